package com.lanvono.webapp.websockets;

import com.lanvono.util.AppLog;
import com.lanvono.util.Grant;
import com.lanvono.util.tools.HTMLTool;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;
import javax.websocket.CloseReason;
import javax.websocket.EndpointConfig;
import javax.websocket.Session;

/**
 * Abstract Websocket 
 */
public abstract class AbstractWebsocket  {
	
	public static final boolean debug = false; // Debug mode

	public AbstractWebsocket() { super(); }
	
	/*** Local classes ***/
	
	protected class GrantSession {
		/**
		 * One entry per open socket: the grant, the socket, and per-socket parameters set by
		 * messages. Events drops entries whose grant is null.
		 */
		public Grant grant;
		public Session session;
		public Map<String, Object> params;
	}
	
	/*** Local attributes ***/
	
	// by endpoint and session ID
	protected static ConcurrentHashMap<String, ConcurrentHashMap<String, GrantSession>> sessions = new ConcurrentHashMap<>();

	/*** Callbacks ***/
	
	/**
	 * Open callback, only logs by default
	 * @param gs Grant and session
	 */
	protected void onOpen(GrantSession gs) {
		log("onOpen", "Open websocket for " + gs.grant.getLogin(), null);
	}

	/**
	 * Close callback, only logs by default
	 * @param gs Grant and session
	 * @param reason Close reason
	 */
	protected void onClose(GrantSession gs, CloseReason reason) {
		log("onClose", "Close websocket for " + gs.grant.getLogin(), null);
	}
	
	/**
	 * Error callback
	 * @param gs Grant and session
	 * @param t Throwable
	 */
	protected void onError(GrantSession gs, Throwable t) {
		log("onError", "Websocket error for " + gs.grant.getLogin(), t);
	}

	/**
	 * Open message callback, null by default. 
	 * When overriden, get a message string after opening (e.g. confirm connection ...)
	 * can be null to avoid send the return message
	 * @param gs Grant and session
	 * @return String message
	 */
	protected String onOpenMessage(GrantSession gs) {
		// Returning null sends nothing after the socket opens.
		return null;
	}
	
	/**
	 * Message callback, do nothing by default
	 * @param message Message
	 * @param gs Grant and session
	 * @param sessions Sessions of the endpoint
	 */
	protected void onMessage(String message, GrantSession gs, Map<String, GrantSession> sessions) {
		
	}

	/** 
	 * Abstract get grant method
	 * This must be implemented
	 * @param httpSession HTTP session object
	 * @return Grant
	 */
	protected abstract Grant getGrant(HttpSession httpSession);
		
	/*** Internal callbacks for endpoint ***/

	/**
	 * Internal open callback
	 * @param session Session
	 * @param config Endpoint configuration
	 */
	protected void _onOpen(Session session, EndpointConfig config) {
		// Register the session for the current endpoint
		String id = session.getId();
	
		// Entries are keyed by the full request path, root included. getSessions adds
		// HTMLTool.getRoot() so callers can pass the short endpoint name.
		String endpoint = session.getRequestURI().getPath();
		
		GrantSession gs = new GrantSession();
		gs.session = session;
		HttpSession httpSession = (HttpSession)config.getUserProperties().get(HttpSession.class.getName()); // Get the current HTTP session from config
		gs.grant = getGrant(httpSession);
		gs.params = new HashMap<>();

		// One map per endpoint, created when the first socket opens.
		ConcurrentHashMap<String, GrantSession> map = sessions.get(endpoint);
		if (map == null) {
			map = new ConcurrentHashMap<>();
			ConcurrentHashMap<String, GrantSession> prev = sessions.putIfAbsent(endpoint, map);
			if (prev != null) map = prev;
		}
	 	if (map != null){
			// Registration, the open callback and the open message all run under the endpoint
			// map's lock. Pushes lock the same map, so they wait until the open message has gone
			// out.
			synchronized (map) {
				map.put(id, gs);
				// In the javax.websocket API a negative timeout means the socket never closes for
				// idleness.
				session.setMaxIdleTimeout(-1);
				onOpen(gs);
				try {
					String m = onOpenMessage(gs);
					// A failed send goes to onError and does not fail the open. The session stays
					// registered.
					if (m!=null) session.getBasicRemote().sendText(m);
				} catch (IOException e) { 
					onError(gs, e);
				}
			}
		}
	}
	
	/**
	 * Internal message callback
	 * @param message Message
	 * @param session Session
	 */
	protected void _onMessage(String message, Session session) {
		String endpoint = session.getRequestURI().getPath();
		ConcurrentHashMap<String, GrantSession> map = sessions.get(endpoint);
	 	if (map != null) {
			synchronized (map) {
				// gs is null when the socket is not in the map. The callback gets the whole
				// endpoint map under its lock so it can answer other sockets.
				GrantSession gs = map.get(session.getId());
				onMessage(message, gs, map);
			}
		}
	}
	
	/**
	 * Get close reason description from code
	 * @param c Code
	 * @return String reason
	 */
	private String getReason(int c) {
		// Describes standard WebSocket close codes. Anything not listed, 1012 for example, gives
		// "Unknown reason".
		String r= "Unknown reason";
		if (c == 1000) {
			r = "Normal closure, meaning that the purpose for which the connection was established has been fulfilled.";
		} else if (c == 1001) {
			r = "An endpoint is \"going away\", such as a server going down or a browser having navigated away from a page.";
		} else if (c == 1002) {
			r = "An endpoint is terminating the connection due to a protocol error";
		} else if (c == 1003) {
			r = "An endpoint is terminating the connection because it has received a type of data it cannot accept (e.g., an endpoint that understands only text data MAY send this if it receives a binary message).";
		} else if (c == 1004) {
			r = "Reserved. The specific meaning might be defined in the future.";
		} else if (c == 1005) {
			r = "No status code was actually present.";
		} else if (c == 1006) {
			r = "The connection was closed abnormally, e.g., without sending or receiving a Close control frame";
		} else if (c == 1007) {
			r = "An endpoint is terminating the connection because it has received data within a message that was not consistent with the type of the message (e.g., non-UTF-8 [http://tools.ietf.org/html/rfc3629] data within a text message).";
		} else if (c == 1008) {
			r = "An endpoint is terminating the connection because it has received a message that \"violates its policy\". This reason is given either if there is no other sutible reason, or if there is a need to hide specific details about the policy.";
		} else if (c == 1009) {
			r = "An endpoint is terminating the connection because it has received a message that is too big for it to process.";
		} else if (c == 1010) {
			r = "An endpoint (client) is terminating the connection because it has expected the server to negotiate one or more extension, but the server didn't return them in the response message of the WebSocket handshake.";
		} else if (c == 1011) {
			r = "A server is terminating the connection because it encountered an unexpected condition that prevented it from fulfilling the request.";
		} else if (c == 1015) {
			r = "The connection was closed due to a failure to perform a TLS handshake (e.g., the server certificate can't be verified).";
		}	
		return r;
	}
	
	/**
	 * Internal close callback
	 * @param session Session
	 * @param reason Code
	 */
	protected void _onClose(Session session, CloseReason reason) {
		CloseReason.CloseCode cc = (reason != null ? reason.getCloseCode() : null);
		
		String endpoint = session.getRequestURI().getPath();
		ConcurrentHashMap<String, GrantSession> map = sessions.get(endpoint);
		String id = session.getId();
	 	if (map != null) {
			synchronized (map) {
				// onClose runs before removal, so the callback still finds this socket in the map.
				GrantSession gs = map.get(id); 
				onClose(gs, reason);
				map.remove(id);
			}
		}
	}
	
	/**
	 * Internal error callback
	 * @param session Session
	 * @param t Throwable
	 */
	protected void _onError(Session session, Throwable t) {
		String endpoint = session.getRequestURI().getPath();
		ConcurrentHashMap<String, GrantSession> map = sessions.get(endpoint);
	 	if (map != null) {
			synchronized (map) {
				GrantSession gs = map.get(session.getId());
				onError(gs, t);
			}
		}
	}
		
	/**
	 * Logger
	 * @param meth Method
	 * @param msg Message
	 * @param t Throwable
	 */
	protected void log(String meth, String msg, Throwable t) {
		AppLog.log("WEBSOCKET", this.getClass(), meth, msg, t);
	}
	
	/*** Helpers ***/
	
	/**
	 * Get grant session 
	 * @param g Grant
	 * @param endpoint Endpoint name
	 * @return GrantSession
	 */
	protected static GrantSession getGrantSession(Grant g, String endpoint) {
		// Matches by Grant instance identity, not equality, and returns the first socket found.
		// Returns null when the endpoint has no map or no socket uses this grant.
		Map<String, GrantSession> map = getSessions(endpoint);
	 	if (map != null) {
			synchronized(map) {
				for (Map.Entry<String, GrantSession> e : map.entrySet()) {
					GrantSession gs = e.getValue();
					if (gs.grant == g) 
						return gs;
				}
			}
		}	 	
		return null;
	}

	/**
	 * Get sessions
	 * @param endpoint Endpoint
	 * @return ConcurrentHashMap<String, GrantSession> sessions
	 */
	protected static ConcurrentHashMap<String, GrantSession> getSessions(String endpoint) {
		// "ui/events" and "/ui/events" resolve alike. With a root of "/app" both would look up
		// "/app/ui/events".
		if (endpoint == null) return null;	
		if (!endpoint.startsWith("/")) 
			endpoint = "/" + endpoint;
		
	 	return sessions.get(HTMLTool.getRoot() + endpoint);
	}
	
}
