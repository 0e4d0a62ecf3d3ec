/*
 * Authenticates an API caller through ServletTool.getAPIGrant and returns the grant's token. The
 * format is chosen in this order: appended as access_token to a redirect_uri, an OAuth2 token
 * JSON, a JSON of session and user details, or plain text. OAuth2 mode adds checks for an SSL
 * request, a client_id, an unexpired token and an https redirect. Failures answer 400 with an
 * OAuth2 error JSON in OAuth2 mode, and otherwise 401 as JSON or text.
 */
package com.lanvono.webapp.servlets.api;

import com.lanvono.util.Grant;
import com.lanvono.util.SystemParameters;
import com.lanvono.util.Tool;
import com.lanvono.webapp.servlets.AbstractServlet;
import com.lanvono.webapp.tools.ServletTool;

import java.io.IOException;
import java.net.URI;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Login service servlet.
 */
@WebServlet(
	name="LoginAPI",
	urlPatterns={"/api/login"}
)
public class LoginServlet extends AbstractServlet {
	private static final long serialVersionUID = 1L;

	/**
	 * <ul>
	 * <li><code>/api/login</code> &rarr; authentication, token returned as text, JSON, OAuth2 or by redirection on the <code>redirect_uri</code></li>
	 * </ul>
	 */
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// When the API interface is off, the endpoint answers 404 before any authentication.
		if (!SystemParameters.isAPIInterfaceEnable()) { response.sendError(HttpServletResponse.SC_NOT_FOUND); return; }

		// Declared outside the try so the catch can choose the error format; if parameter reading
		// fails first, both stay false and the error is sent as text.
		boolean oauth2 = false;
		boolean json = false;

		// Authentication
		try {
			// Both flags can be true, and OAuth2 then takes precedence in every branch below.
			oauth2 = ServletTool.getBooleanParamValue(request, "_oauth2") || "oauth2".equalsIgnoreCase(ServletTool.getParamValue(request, "_output"));
			json = ServletTool.getBooleanParamValue(request, "_json") || "json".equalsIgnoreCase(ServletTool.getParamValue(request, "_output"));
			if (oauth2 && !request.isSecure()) throw new Exception("This OAuth2 login service has to be called over SSL");
			String client_id = ServletTool.getParamValue(request, "client_id");
			if (oauth2 && Tool.isEmpty(client_id)) throw new Exception("This OAuth2 login service needs the client_id parameter");
			Grant g = ServletTool.getAPIGrant(request, response);
			// Milliseconds left on the token, negative once expired; the OAuth2 reply gives it in
			// whole seconds, e.g. 90500 ms becomes 90.
			long exp = g.getAuthTokenExpiry() - new Date().getTime();
			if (oauth2 && exp<0) throw new Exception("This OAuth2 token is expired");
			String redirect_uri = ServletTool.getParamValue(request, "redirect_uri");
			if (!Tool.isEmpty(redirect_uri)) {
				// Redirection
				URI uri = new URI(redirect_uri);
				// Outside OAuth2 mode any scheme passes this check.
				if (oauth2 && !"https".equals(uri.getScheme())) throw new Exception("HTTPS required for redirect URI");
				// Another host only as the redirect URI registered for this OAuth2 provider (as /oauth2auth checks it)
				Grant sys = Grant.getSystemAdmin();
				// The provider-specific key is tried first, then the generic one.
				String registered = sys.getParameter("OAUTH2_REDIRECT_URI lanvono", sys.getParameter("OAUTH2_REDIRECT_URI", "")).trim();
				// A relative URI (no scheme, no host) passes. Otherwise the host must match the
				// request's server name ignoring case, or the whole redirect_uri must equal the
				// registered value exactly.
				if ((uri.getScheme() != null || uri.getHost() != null) && !request.getServerName().equalsIgnoreCase(uri.getHost()) && !redirect_uri.equals(registered)) throw new Exception("Redirect URI host not allowed");
				redirect(request, response, ServletTool.append(uri.toString(), "access_token="+g.getAuthToken()));
			} else if (oauth2) {
				send(request, response, new JSONObject()
					.put("access_token", g.getAuthToken())
					.put("token_type", "bearer")
					.put("expires_in", exp/1000)
					.put("scope", "null")
				);
			} else if (json) {
				send(request, response, new JSONObject()
					.put("sessionid", g.getSessionId())
					.put("authtoken", g.getAuthToken())
					.put("login", g.getLogin())
					.put("firstname", g.getFirstName())
					.put("lastname", g.getLastName())
					.put("lang", g.getLang())
					.put("langiso", g.getLang_ISO_639_1())
					.put("timezone", Tool.getTimeZone(false))
				);
			} else
				send(request, response, MIME_TXT, g.getAuthToken());
		} catch (Exception e) {
			// Discards any partial output so that only the error body is sent.
			ServletTool.reset(response, false);
			if (oauth2)
				send(request, response, new JSONObject()
					.put("error", "incorrect_client_credentials")
					.put("error_description", e.getMessage())
				, HttpServletResponse.SC_BAD_REQUEST);
			else {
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
}
