/*
 * Relays chat lines between open connections of the /ui/chat endpoint and keeps a rolling history
 * of recent lines. The annotated callbacks pass straight to the AbstractWebsocket underscore
 * handlers, which hand a GrantSession to the overrides below. onOpenMessage renders the shared
 * static history. The onMessage override formats each line, stores it in that history and forwards
 * it to every other session.
 */
package com.lanvono.webapp.websockets.ui;

import com.lanvono.util.Grant;
import com.lanvono.util.Tool;
import com.lanvono.webapp.tools.ServletTool;
import com.lanvono.webapp.websockets.AbstractWebsocket;
import com.lanvono.webapp.websockets.Configurator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpSession;
import javax.websocket.CloseReason;
import javax.websocket.EndpointConfig;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

/**
 * Application UI chat session standard websocket
 */
@ServerEndpoint(value="/ui/chat", configurator=Configurator.class)
public class Chat extends AbstractWebsocket {
	public static final int MAX_MESSAGES = 50;
	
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

	/**
	 * Shared by all connections, oldest entry first, and capped at MAX_MESSAGES formatted entries.
	 */
	private static ArrayList<String> messages = new ArrayList<>();
	
	@Override
	protected String onOpenMessage(GrantSession gs) {
		// Joins stored entries with commas inside brackets, so an empty history gives "[]" and two
		// entries give "[a,b]".
		StringBuilder m = new StringBuilder();
		for (int i=0; i<messages.size(); i++) {
			if (m.length()!=0) m.append(",");
			m.append(messages.get(i));
		}
		return "["+m+"]";
	}
	
	@Override
	public void onMessage(String message, GrantSession gs, Map<String,GrantSession> sessions) {
		log("onMessage","Got chat message:"+message+" for "+gs.grant.getLogin(),null);
		
		// Builds an object literal with unquoted keys; text fields go through Tool.toJS inside
		// double quotes, and time is epoch milliseconds.
		String m = "{ "+
			"login: \""+Tool.toJS(gs.grant.getLogin())+"\", "+
			"name: \""+Tool.toJS(gs.grant.getFullName())+"\", "+
			"time: "+new Date().getTime()+", "+
			"message: \""+Tool.toJS(message)+"\""+
		" }";
		
		for (Map.Entry<String,GrantSession> e : sessions.entrySet()) {
			GrantSession togs = e.getValue();
			// The sender gets no copy; its line goes into the history instead. At 50 entries the
			// oldest is dropped first, so the size stays at 50.
			if (gs==togs) {
				if (messages.size()==MAX_MESSAGES)
					messages.remove(0);
				messages.add(m);
			} else {
				try {
					togs.session.getBasicRemote().sendText("["+m+"]");
				} catch (IOException e1) {
				}
			}
		}
	}
}
