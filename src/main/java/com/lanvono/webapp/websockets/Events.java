package com.lanvono.webapp.websockets;

import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.JSONTool;
import com.lanvono.webapp.Application;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Abstract Events
 * 
 * Manage Lanvono JS-UI and server events
 * Send notifications and data to the client
 */
public abstract class Events extends AbstractWebsocket {
	public static final String PARAM_LOG_THRESHOLD = "LOGTHRESHOLD";
	public static final String TRACK_EVENTS = "TRACK_EVENTS";

	public static final String EVENT_OPEN = "open";
	public static final String EVENT_LIST = "list";
	public static final String EVENT_CREATE = "create";
	public static final String EVENT_UPDATE = "update";
	public static final String EVENT_DELETE = "delete";
	public static final String EVENT_ACTION = "action";

	/**
	 * Open callback override to initialize params used for this session
	 * @param gs Grant and session
	 */
	@Override
	protected void onOpen(GrantSession gs) {
		super.onOpen(gs);

		// An empty threshold makes pushLog send every level.
		gs.params.put(PARAM_LOG_THRESHOLD, "");
	}
	
	
	/**
	 * Message callback override to (un)bind events
	 * @param message Message
	 * @param gs Grant and session
	 * @param sessions Sessions of the endpoint
	 */
	@Override
	protected void onMessage(String message, GrantSession gs, Map<String, GrantSession> sessions) {

		// Bindings live on the Grant, not on the socket, so every socket of the same grant shares
		// them. Binding the same event twice stores it once.
		if (message.startsWith("bind:")){
			@SuppressWarnings("unchecked")
			ArrayList<String> list = (ArrayList<String>) gs.grant.getObjectParameter(TRACK_EVENTS);
			if (list == null) {
				list = new ArrayList<String>();
				gs.grant.setParameter(TRACK_EVENTS, list);
			}
			
			String event = message.substring(5);
			if (!list.contains(event))
				list.add(event);
			
		} else if (message.startsWith("unbind:")){
			@SuppressWarnings("unchecked")
			ArrayList<String> list = (ArrayList<String>) gs.grant.getObjectParameter(TRACK_EVENTS);
			if (list != null) {
				// Dropping the last binding removes the parameter altogether, so isBinded finds
				// null.
				String event = message.substring(7);
				list.remove(event);
				if (list.isEmpty())
					gs.grant.removeParameter(TRACK_EVENTS);
			}
		} else {
			// Any other "key:value" message is stored in the socket's params: "LOGTHRESHOLD:EW"
			// sets the log threshold. For "a:b:c" only a→b is kept, and a message without ':' is
			// ignored.
			String[] m = message.split(":");
			if (m.length > 1)
				gs.params.put(m[0],  m[1]);
		}
	}
	

	/**
	 * Has the grant binded this event
	 * @param g Grant
	 * @param event Event
	 * @return boolean binded
	 */
	private static boolean isBinded(Grant g, String event) {
		if (g == null) return false;
		@SuppressWarnings("unchecked")
		ArrayList<String> list = (ArrayList<String>) g.getObjectParameter(TRACK_EVENTS);
		return list != null && list.contains(event);
	}
	
	/**
	 * Send a notification
	 * @param message Message
	 */
	public static void pushNotification(String message) {
		ConcurrentHashMap<String, GrantSession> map = getSessions("/ui/events");
	 	if (map == null) return;
		synchronized(map) {
			// Entries with no grant are pruned during the loop, which ConcurrentHashMap iteration
			// tolerates. A failed send is swallowed so the other sockets still get the message.
			for (String id : map.keySet()) { 
				try {
					GrantSession gs = map.get(id);
					Grant g = gs.grant;
					if (g == null) {
						map.remove(id);
						continue;
					}
		
					// The message is JSON-escaped and quoted, so it arrives as a JSON string.
					if (isBinded(g, "notification")) 
					   gs.session.getBasicRemote().sendText(JSONTool.jsonResponse("notification", "\"" + JSONTool.jsonString(message) + "\""));
				} catch (IOException e) {}
			}
		} 		
	}
	
	/**
	 * Push news, does nothing
	 * @param news News
	 */
	public static void pushNews(String news) {
		
	}
	
	/**
	 * Push social data, does nothing
	 * @param social Social data
	 */
	public static void pushSocial(String social) {
		
	}
	
	/**
	 * Send some log to the client 
	 * If the session contains a log threashold it is checked first
	 * @param level Log level
	 * @param log Log data
	 */
	public static void pushLog(char level, String log) {
		ConcurrentHashMap<String, GrantSession> map = getSessions("/ui/events");
	 	if (map == null) return;
		synchronized(map) {
			Grant g = null;
			for (String id : map.keySet()) { 
				GrantSession gs = map.get(id);
				g = gs.grant;
				if (g == null) {
					map.remove(id);
					continue;
				}
				
				// A log is sent only when the grant has USE_WEBSOCKET_LOGS set and the socket has
				// bound "log".
				if (g.getFlagParameter("USE_WEBSOCKET_LOGS", false) && isBinded(g, "log")){
					try {
						String threashold = (String)gs.params.get(PARAM_LOG_THRESHOLD);
						// The threshold is a set of level characters. With "EW", level 'E' is sent
						// and level 'I' is skipped.
						if (!Tool.isEmpty(threashold) && threashold.indexOf(level) == -1) continue;
						gs.session.getBasicRemote().sendText(JSONTool.jsonResponse("log", log));
					} catch (IOException e) {}
				}
			}	
		}
	}
	
	/**
	 * Fire an object event
	 * @param event Event
	 * @param object Object
	 * @param action Action
	 * @param rowId Row ID
	 * @return javascript
	 */
	public static String pushObject(String event, ObjectDB object, String action, String rowId) {
		if (object == null || event == null) return "";
		// Without a WebSocket server, this returns the JavaScript from Application.fireEvent for
		// the caller to run. Otherwise it pushes to sockets and returns "".
		if (!Globals.isWebSocketServer())
			return Application.fireEvent(event, object, action, rowId);
				
		ConcurrentHashMap<String, GrantSession> map = getSessions("/ui/events");
	 	if (map == null) return "";
	 	synchronized(map) {
			String msg = null;
			// Clients subscribe with the event name plus "Object": "bind:updateObject" for update
			// events.
			String eventObject = event + "Object";
			for (String id : map.keySet()) { 
				try {
					GrantSession gs = map.get(id);
					Grant g = gs.grant;
					// A removed entry still falls through, but isBinded returns false for a null
					// grant, so nothing is sent.
					if (g == null) map.remove(id);
			
					if (isBinded(g, eventObject)) {
						// The JSON is built only once at least one socket is bound, then reused
						// for every later socket.
						if (msg == null) {
							StringBuilder json = new StringBuilder();
							json.append("{").append(JSONTool.jsonStringDeclaration("object", object.getName()));
							json.append(",").append(JSONTool.jsonStringDeclaration("inst", object.getInstanceName()));
							if (!Tool.isEmpty(rowId)) json.append(",").append(JSONTool.jsonStringDeclaration("id", rowId));
							if (!Tool.isEmpty(action)) json.append(",").append(JSONTool.jsonStringDeclaration("action", action));
							// List events carry the current filters, and every other event carries
							// the record as JSON.
							if (EVENT_LIST.equals(event)) {
								// Filters
								json.append(",").append(JSONTool.jsonDeclaration("filters", JSONTool.filtersToJson(object, false, false)));
							} else {
								json.append(",").append(JSONTool.jsonDeclaration("data", object.toJSON()));
							}							
							json.append("}");
							msg = JSONTool.jsonResponse(eventObject, json.toString());
						}
																                
						gs.session.getBasicRemote().sendText(msg);
					}
				} catch (IOException e) {}
			}
	 	}
		return "";
	}
}
