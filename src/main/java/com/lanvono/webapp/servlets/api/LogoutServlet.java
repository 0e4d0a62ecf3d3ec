/*
 * Ends an API session under a lock on the caller's grant. When the grant has a token and the HTTP
 * session holds the apiGrants map, it destroys the grant's web services factory, removes the grant
 * from that map by token, and clears the stored user token when API user tokens are in use. It
 * then destroys the grant and sends an empty JSON or text reply. Errors answer 401.
 */
package com.lanvono.webapp.servlets.api;

import com.lanvono.objects.System.UserToken;
import com.lanvono.util.AppLog;
import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.SystemParameters;
import com.lanvono.webapp.WebServicesFactory;
import com.lanvono.webapp.servlets.AbstractServlet;
import com.lanvono.webapp.tools.ServletTool;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * Logout service servlet.
 */
@WebServlet(
	name="LogoutAPI",
	urlPatterns={"/api/logout"}
)
public class LogoutServlet extends AbstractServlet {
	private static final long serialVersionUID = 1L;

	/**
	 * <ul>
	 * <li><code>/api/logout</code> &rarr; web logout</li>
	 * </ul>
	 */
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if (!SystemParameters.isAPIInterfaceEnable()) { response.sendError(HttpServletResponse.SC_NOT_FOUND); return; }

		boolean json = false;

		try {
			// Unlike LoginServlet, _output must be exactly json here, with case counting.
			json = ServletTool.getBooleanParamValue(request, "_json") || "json".equals(ServletTool.getParamValue(request, "_output"));

			Grant sys = Grant.getSystemAdmin();
			Grant g = ServletTool.getAPIGrant(request, response);

			// Locking the grant keeps concurrent logouts of the same grant from running this
			// teardown at once.
			if (g!=null)
			synchronized(g) {
				// The token is read before destroy because it is the key for removal from
				// apiGrants and for clearing.
				String token = g.getAuthToken();
				if (token!=null) {
					HttpSession session = request.getSession();
					@SuppressWarnings("unchecked")
					ConcurrentHashMap<String, Grant> wsg = (ConcurrentHashMap<String, Grant>)session.getAttribute("apiGrants");
					if (wsg != null) {
						AppLog.log("DCOREWS001", LogoutServlet.class, "service", "Explicit logout for user "+g.getLogin()+" in session "+g.getSessionId());
						// Destroy web services factory if any
						WebServicesFactory f = ServletTool.getWebServicesFactory(g, request, 3);
						// Uses the same value 3 that the RAW, REST and SOAP API servlets return
						// from getEndpoint.
						if (f != null) f.destroy();
						// Destroy user grant if any
						wsg.remove(token);
						// Clear user token if useful
						if (Globals.useUserTokens("API")) {
							// The UserToken object is shared through the system grant, so clearing
							// is serialised on it. Clearing errors are ignored so the logout still
							// completes.
							UserToken utk = (UserToken)sys.getTmpObject("UserToken");
							synchronized(utk) {
								try { utk.clearToken(token); }
								catch (Exception e) { /* Ignore clearing exceptions */ }
							}
						}
						g.destroy();
						if (json)
							send(request, response, new JSONObject());
						else
							send(request, response, MIME_TXT, "");
					}
				}
			}
		} catch (Exception e) {
			ServletTool.reset(response, false);
			// Every failure here is answered with 401, as JSON or text according to the json flag.
			int status = HttpServletResponse.SC_UNAUTHORIZED;
			if (json)
				send(request, response, new JSONObject()
					.put("status", status)
					.put("error", e.getMessage())
				, status);
			else
				send(request, response, MIME_TXT, e.getMessage(), status);
		}
	}
}
