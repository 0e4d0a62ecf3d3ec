package com.lanvono.webapp.filters;

import com.lanvono.util.AppLog;
import com.lanvono.util.engine.Platform;
import com.lanvono.webapp.tools.ServletTool;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Binds API calls that carry an auth token to one HTTP session, so a client sending no session
 * cookie still reuses the session its earlier calls created.
 */
public class APIAuthFilter extends AbstractFilter {
	private int timeout = 60;
	public void setTimeout(String t) { timeout = Integer.parseInt(t); }
	public void setTimeout(int t) { timeout = t; }

	/**
	 * Shared by all concurrent requests through this filter instance, hence a concurrent map; an
	 * entry is removed when a lookup finds its session gone, and entries whose sessions are gone
	 * are purged when a keyed call stores a new mapping.
	 */
	private final Map<String, String> sessionIds = new ConcurrentHashMap<String, String>(); // Auth key / HTTP session ID associations

	@Override
	public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
		String sessionId = null;
		String key = null;
		HttpSession bound = null; // Session bound to the key, for a request that brings no session ID

		ServletTool.getClientId(request, response);

		sessionId = request.getRequestedSessionId(); // Before anything else : is there a requested session id ?
		if (sessionId != null)  AppLog.debug(getClass(), "doFilter", "Requested session ID is [" + sessionId +"]");
		else  AppLog.debug(getClass(), "doFilter", "No requested session ID");
		if (sessionId != null) { // Is the requested session id still valid ?
			if (request.getSession(false) == null) {
				AppLog.debug(getClass(), "doFilter", "Session ID [" + sessionId + "] is unknown or expired, requested session ID set to null");
				sessionId = null; // No further use of the expired requested session id !
			} else
				AppLog.debug(getClass(), "doFilter", "Session ID [" + sessionId + "] exists and is not expired");
		}

		String auth = ServletTool.getAPIAuthToken(request); // Extract the API authentication token from the request, if any
		String ip = ServletTool.getRemoteAddr(request); // Get the origin IP
		if (ip == null) ip = "<unknown IP>";
		String userAgent = request.getHeader("User-Agent");
		if (userAgent == null) userAgent = "<unknown user agent>";
		AppLog.debug(getClass(), "doFilter", "Passed auth header [" + (auth != null ? "***" : null) + "] from IP [" + ip + "] using [" + userAgent + "]");

		if (auth != null) key = auth = auth + "|" + ip + "|" + userAgent; // "Full" authentication : token + IP + user-agent

		if (key != null) { // There is a (full) key ?
			String id = sessionIds.get(key); // Get the session id associated to this key, if any

			if ((id != null) && (sessionId == null)) { // There is a session id for this key and no requested session id
				sessionId = id;
				AppLog.debug(getClass(), "doFilter", "Session ID [" + sessionId + "] associated to key for IP [" + ip + "] using [" + userAgent + "] set as requested session ID");
				bound = Platform.getSession(sessionId);
				if (bound == null) { // But is it still valid ?
					AppLog.debug(getClass(), "doFilter", "Session ID [" + sessionId + "] is unknown or expired, requested session ID set to null");
					sessionIds.remove(key); // Remove the expired session id
					sessionId = null; // No further use of the expired session id !
				}
			}
		}

		// Process request, in the session bound to the key when the request brings none
		if (bound != null) {
			HttpSession b = bound;
			request = new HttpServletRequestWrapper(request) {
				@Override public HttpSession getSession(boolean create) { try { b.getCreationTime(); return b; } catch (IllegalStateException e) { return super.getSession(create); } }
				@Override public HttpSession getSession() { return getSession(true); }
			};
		}
		chain.doFilter(request, response);

		if (key != null && (!response.isCommitted() || request.getSession(false) != null)) { // There is a (full) key ?
			// getSession() creates a session when none exists, so every keyed call whose response is
			// not yet committed ends with a mapping, replacing any earlier one for the same key.
			HttpSession session = request.getSession(); // The current session
			sessionId = session.getId(); // Store the session id associated to this key in the sessionIds Map
			if (!sessionId.equals(sessionIds.get(key))) sessionIds.values().removeIf(v -> Platform.getSession(v) == null);
			sessionIds.put(key, sessionId);
			AppLog.debug(getClass(), "doFilter", "Session ID [" + sessionId + "] is associated to key for IP [" + ip + "] using [" + userAgent + "]");

			// Only new sessions get the timeout (seconds, default 60); an existing session keeps
			// its interval.
			if (session.isNew()) {
				session.setMaxInactiveInterval(timeout); // Delegate the expiration to the servlet container
				AppLog.debug(getClass(), "doFilter", "Timeout set to " + timeout + " seconds for session ID [" + sessionId + "]");
			}
		}
	}
}
