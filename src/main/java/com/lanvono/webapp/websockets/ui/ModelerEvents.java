/*
 * Shares live modeler edits between /ui/modelerevents connections that track the same model, keeps
 * a replay list per model, and periodically asks one tracking client to save. Incoming JSON either
 * requests a replay (topic redo) or is forwarded to other sessions tracking its modelId while
 * being appended to that model's redo list. startTracking and stopTracking maintain two views of
 * one link: the TRACK_MODELS list on each Grant and the static usage map from model to sessions.
 * The first tracked model starts SaveDaemon and the last one untracked stops it.
 */
package com.lanvono.webapp.websockets.ui;

import com.lanvono.util.AppLog;
import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.Tool;
import com.lanvono.webapp.tools.ServletTool;
import com.lanvono.webapp.websockets.AbstractWebsocket;
import com.lanvono.webapp.websockets.Configurator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;
import javax.websocket.CloseReason;
import javax.websocket.EndpointConfig;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.json.JSONObject;

/**
 * Application UI modeler events session standard Lanvono events websocket
 */
@ServerEndpoint(value="/ui/modelerevents", configurator=Configurator.class)
public class ModelerEvents extends AbstractWebsocket {
	@OnOpen
	public void onOpen(Session session, EndpointConfig config){ super._onOpen(session, config); }
	@OnMessage
	public void onMessage(String message, Session session){ super._onMessage(message, session); }
	@OnClose
	public void onClose(Session session, CloseReason reason){ super._onClose(session, reason); }
	@OnError
	public void onError(Session session, Throwable t){ super._onError(session, t); }

	@Override
	protected Grant getGrant(HttpSession session) {
		return ServletTool.getGrant(session);
	}

	@Override
	public void onMessage(String message, GrantSession emitter, Map<String,GrantSession> sessions) {
		JSONObject m = new JSONObject(message);
		// org.json's optString gives an empty string for an absent key, so modelId is never null
		// and every non-redo message reaches the loop below.
		String modelId = m.optString("modelId");
		String topic = m.optString("topic");
		if ("redo".equals(topic)) {
			if (isTracking(emitter.grant, modelId))
				sendRedo(emitter, modelId);
		}
		else if (modelId!=null) {
			for (Map.Entry<String,GrantSession> e : sessions.entrySet()) {
				GrantSession gs = e.getValue();
				if (emitter!=gs) {
					if (isTracking(gs.grant, modelId))
						try {
							gs.session.getBasicRemote().sendText(message);
						} catch (IOException e1) {
						}
				} else {
					// The emitter's own message is kept for replay rather than echoed back.
					addRedo(modelId, message);
				}
			}
		}
	}
	
	@Override
	protected void onClose(GrantSession gs, CloseReason reason) {
		// Drops every model the closing connection's grant was tracking.
		stopTracking(gs.grant);
	}


	public static final String TRACK_MODELS = "TRACK_MODELS";

	/**
	 * Maps a model id to the sessions tracking it; synchronizing on this map also guards each
	 * Grant's TRACK_MODELS list.
	 */
	private static Map<String, List<GrantSession>> usage = new ConcurrentHashMap<>(); 
	/**
	 * Maps a model id to the messages received since its last successful save request, replayed in
	 * order by sendRedo.
	 */
	private static Map<String, List<String>> redo = new ConcurrentHashMap<>();

	private static boolean isTracking(Grant g, String modelId) {
		synchronized (usage) {
			@SuppressWarnings("unchecked")
			ArrayList<String> models = (ArrayList<String>)g.getObjectParameter(TRACK_MODELS);
			return models!=null && modelId!=null && models.contains(modelId);
		}
	}

	private void addRedo(String modelId, String msg) {
		synchronized (redo) {
			List<String> list = redo.get(modelId);
			if (list==null) {
				list = new ArrayList<>();
				redo.put(modelId, list);
			}
			list.add(msg);
		}
	}
	
	private void sendRedo(GrantSession gs, String modelId) {
		synchronized (redo) {
			List<String> list = redo.get(modelId);
			if (list==null) return;
			for (String msg : list) {
				try {
					gs.session.getBasicRemote().sendText(msg);
				} catch (IOException e) {
				}
			}
		}
	}
	
	public static void startTracking(Grant g, String modelId) {
		GrantSession gs = getGrantSession(g, "/ui/modelerevents");
		if (gs==null) return;
		synchronized (usage) {
			// Checked before adding, so the daemon starts only when the first model becomes
			// tracked.
			if (usage.isEmpty()) startSaveDeamon(g);
			@SuppressWarnings("unchecked")
			ArrayList<String> models = (ArrayList<String>)g.getObjectParameter(TRACK_MODELS);
			if (models==null) {
				models = new ArrayList<>();
				g.setParameter(TRACK_MODELS, models);
			}
			if (!models.contains(modelId)) models.add(modelId);
			
			List<GrantSession> list = usage.get(modelId);
			if (list==null) {
				list = new ArrayList<>();
				usage.put(modelId, list);
			}
			if (!list.contains(gs)) list.add(gs);
		}
	}
	public static void stopTracking(Grant g, String modelId) {
		@SuppressWarnings("unchecked")
		ArrayList<String> models = (ArrayList<String>)g.getObjectParameter(TRACK_MODELS);
		synchronized (usage) {
			if (models!=null) models.remove(modelId);
		}

		GrantSession gs = getGrantSession(g, "/ui/modelerevents");
		if (gs==null) return;
		
		synchronized (usage) {
			List<GrantSession> list = usage.get(modelId);
			if (list!=null) {
				list.remove(gs);
				if (list.isEmpty())
					usage.remove(modelId);
			}
			if (usage.isEmpty()) 
				stopSaveDeamon();
		}
	}
	public static void stopTracking(Grant g) {
		@SuppressWarnings("unchecked")
		ArrayList<String> models = (ArrayList<String>)g.removeParameter(TRACK_MODELS);
		if (!Tool.isEmpty(models)) {
			Object[] ids = models.toArray();
			for (Object id : ids)
				stopTracking(g, (String)id);
		}
	}
	
	public static void saveAll() {
		synchronized (usage) {
			for (String modelId : usage.keySet())
				saveRequest(modelId);
		}
	}
	public static void saveRequest(String modelId) {
		synchronized (usage) {
			List<GrantSession> list = usage.get(modelId);
			if (!Tool.isEmpty(list)) {
				// Picks one tracking session at random: with 3 sessions, Math.random()*3 truncates
				// to 0, 1 or 2.
				int n = (int)(Math.random()*list.size());
				saveRequest(modelId, list.get(n));
			}
		}
	}
	public static void saveRequest(String modelId, GrantSession gs) {
		// Called from saveAll with usage already held, so the lock order is usage, then redo.
		synchronized (redo) {
			AppLog.info(ModelerEvents.class, "saveRequest", "save requested modelId="+modelId+" sessionId="+gs.session.getId(), gs.grant);

			try {
				// modelId is inserted without quotes, so id 42 yields
				// {"modelId":42,"topic":"save"}. The redo list is cleared only after the send
				// succeeds.
				gs.session.getBasicRemote().sendText("{\"modelId\":"+modelId+",\"topic\":\"save\"}");
				List<String> list = redo.get(modelId);
				if (list!=null) list.clear();
			} catch (IOException e) {
			}
		}
	}

	
	/**
	 * Simple save daemon
	 */
	public class SaveDaemon extends Thread {
		int period;
		public SaveDaemon(int period) {
			this.period = period;
			setName("Lanvono-Modeler-SaveDaemon-"+Globals.getApplicationName());
		}
		@Override
		public void run() {
			try {
				// Sleeps period milliseconds between saveAll passes; an interrupt from
				// stopSaveDeamon ends the loop.
				while (period>0) {
					sleep(period);
					saveAll();
				}
			} catch (InterruptedException e) {
			}
		}
	}
	private static SaveDaemon daemon = null;
	
	private static void startSaveDeamon(Grant g) {
		// MODELER_AUTOSAVE is in seconds, and the default of 30 gives 30000 ms; zero or less
		// starts no daemon.
		int period = g.getIntParameter("MODELER_AUTOSAVE", 30) * 1000;
		if (daemon==null && period>0) {
			// SaveDaemon is an inner class, so a throwaway ModelerEvents instance is needed to
			// construct it.
			daemon = (new ModelerEvents()).new SaveDaemon(period);
			daemon.start();
		}
	}
	private static void stopSaveDeamon() {
		if (daemon!=null) {
			daemon.interrupt();
			daemon = null;
		}
	}
}
