/*
 * Exposes the event behaviour of com.lanvono.webapp.websockets.Events at /ui/events. Each
 * annotated callback forwards to the base class's underscore handler, and getGrant supplies the
 * caller's Grant from the HTTP session through ServletTool, so all event logic stays in the base
 * class.
 */
package com.lanvono.webapp.websockets.ui;

import com.lanvono.util.Grant;
import com.lanvono.webapp.tools.ServletTool;
import com.lanvono.webapp.websockets.Configurator;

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
 * Application UI events session standard Lanvono websocket
 */
@ServerEndpoint(value="/ui/events", configurator=Configurator.class)
public class Events extends com.lanvono.webapp.websockets.Events {
	@OnOpen
	public void onOpen(Session session, EndpointConfig config){ super._onOpen(session, config); }
	@OnMessage
	public void onMessage(String message, Session session){ super._onMessage(message, session); }
	@OnClose
	public void onClose(Session session, CloseReason reason){ super._onClose(session, reason); }
	@OnError
	public void onError(Session session, Throwable t){ super._onError(session, t); }

	/**
	 * Resolves the Grant for a connection from its HTTP session; the result is whatever
	 * ServletTool returns.
	 */
	@Override
	protected Grant getGrant(HttpSession session) {
		return ServletTool.getGrant(session);
	}
}
