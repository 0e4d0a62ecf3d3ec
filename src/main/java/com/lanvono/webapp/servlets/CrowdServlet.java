/*
 * Handles login at /crowd against Crowd through CrowdTool, with optional single sign-on and a
 * local fallback. GET first tries to log in from an SSO token cookie when SSO is on, and otherwise
 * writes the login form. POST checks technical users locally and checks everyone else against
 * Crowd, either by creating an SSO session and storing its token in a cookie or by plain
 * authentication. When Crowd refuses, local authentication is tried if enabled, and otherwise
 * denied sends the browser back with an error. authorized replaces the HTTP session, stores the
 * login and redirects to the main URL. logout is static so other code can end the SSO session and
 * get the URL to go to.
 */
package com.lanvono.webapp.servlets;

import com.lanvono.util.AppLog;
import com.lanvono.util.Grant;
import com.lanvono.util.SessionInfo;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.CrowdTool;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.util.tools.HTTPTool;
import com.lanvono.util.tools.LicenseTool;
import com.lanvono.webapp.filters.AuthMethodFilter;
import com.lanvono.webapp.tools.ServletParameters;
import com.lanvono.webapp.tools.ServletTool;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

@WebServlet({ "/crowd" })
public class CrowdServlet extends AbstractServlet {
	private static final long serialVersionUID = 1L;

	// The token lives in a cookie whose name comes from CrowdTool, so these three helpers must use
	// the same key.
	public static String getSSOToken(HttpServletRequest request) { return ServletTool.getCookie(request, CrowdTool.getTokenKey()); }
	public static void setSSOToken(HttpServletResponse response, String token) { ServletTool.setCookie(response, "/", CrowdTool.getTokenKey(), token); }
	public static void removeSSOToken(HttpServletRequest request, HttpServletResponse response) { ServletTool.removeCookie(request, response, CrowdTool.getTokenKey()); }

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			boolean debug = CrowdTool.debug();
			if (CrowdTool.useSSO()) {
				if (debug) AppLog.info(CrowdServlet.class, "doGet", "Search Crowd SSO token...", null);
				String token = getSSOToken(request);
				// With no token cookie the request falls through to the login form.
				if (!Tool.isEmpty(token)) {
					try {
						if (debug) AppLog.info(CrowdServlet.class, "doGet", "Validating crowd token", null);
						// Any exception from validation counts as an invalid or expired token, and
						// the form is shown instead.
						String login = CrowdTool.validateSession(token);
						authorized(login, request, response);
						return;
					} catch (Exception eCrowd) {
						// Invalid or expirated token
						if (debug) AppLog.info(CrowdServlet.class, "doGet", "Expirated or unknown token", null);
					}
				}
			}
			if (debug) AppLog.info(CrowdServlet.class, "doGet", "Logon form", null);

			ServletTool.setHTTPHeadersForHTML(request, response);

			ServletParameters params = new ServletParameters(request, response);
			// The error and username parameters are the ones denied appends, so after a failed
			// login the form shows the error and keeps the login.
			String error = params.getParameter("error", null);
			Grant g = ServletTool.getPublicGrant(request, response);
			String action = ServletTool.getBaseRequestURL(request) + "/crowd";
			String login = params.getParameter("username", "");
			String pwd = params.getParameter("password", "");
			String form = AuthMethodFilter.loginForm(g, action, login, pwd, null, error, ServletTool.getFullRequestURL(request));
			PrintWriter out = response.getWriter();
			out.write(form);
			out.flush();
		} catch (Exception e) {
			AppLog.error(CrowdServlet.class, "doGet", "Servlet error", e, null);
			// Failures answer 500 with the raw message as plain text.
			send(request, response, "text/plain", e.getMessage(), 500);
		}
	}

	private void authorized(String login, HttpServletRequest request, HttpServletResponse response) {
		// The earlier session is invalidated before a new one is created, so nothing stored before
		// login survives into the authenticated session.
		HttpSession previous = request.getSession(false);
		if (previous != null) previous.invalidate();
		HttpSession session = request.getSession();
		synchronized(session) {
			boolean debug = CrowdTool.debug();
			if (debug) AppLog.info(CrowdServlet.class, "authorized", "Authorized login = " + login, null);
			session.setAttribute("CROWD_LOGIN", login);
			// Technical users get only CROWD_LOGIN; no SessionInfo is stored or registered with
			// CrowdTool for them.
			if (!Grant.isTechnicalUser(login)) {
				SessionInfo info = new SessionInfo("crowd", login, null);
				session.setAttribute("SESSION_INFO", info);
				CrowdTool.setUser(login, info);
			}
		}
		redirect(request, response, HTMLTool.getMainURL(null));
	}

	// Clears both login attributes and redirects to the fallback URL with username and error=ERROR
	// added. With no fallback configured, the URL is "/crowd", made absolute with the base request
	// URL, so the browser comes back to this servlet's login form.
	private void denied(String login, HttpServletRequest request, HttpServletResponse response) {
		boolean debug = CrowdTool.debug();
		if (debug) AppLog.info(CrowdServlet.class, "denied", "Unauthorized login = " + login, null);
		HttpSession session = request.getSession();
		synchronized(session) {
			session.removeAttribute("CROWD_LOGIN");
			session.removeAttribute("SESSION_INFO");
		}
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("username", login);
		p.put("error", "ERROR");
		String url = CrowdTool.fallBackURL();
		if (url == null) url = "/crowd";
		if (url.startsWith("/")) url = ServletTool.getBaseRequestURL(request) + url;
		redirect(request, response, HTTPTool.append(url, p));
	}

	// LicenseTool.localAuthent signals failure by throwing, which leads to denied; true means the
	// user was authorized and redirected.
	private boolean localAuthent(String login, String password, HttpServletRequest request, HttpServletResponse response) {
		try {
			LicenseTool.localAuthent(login, password);
			authorized(login, request, response);
			return true;
		} catch (Exception eAuth) {
			denied(login, request, response);
			return false;
		}
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			ServletParameters params = new ServletParameters(request, response);
			String login = params.getParameter("username", null);
			String password = params.getParameter("password", null);
			boolean debug = CrowdTool.debug();
			if (debug) AppLog.info(CrowdServlet.class, "doPost", "Authent = " + login, null);
			try {
				// Technical users never reach Crowd, and their local result (authorized or denied)
				// ends the request here.
				if (Grant.isTechnicalUser(login)) {
					if (debug) AppLog.info(CrowdServlet.class, "doPost", "local authent of technical user", null);
					localAuthent(login, password, request, response);
					return;
				} else if (CrowdTool.useSSO()) { // SSO if not technical user
					if (debug) AppLog.info(CrowdServlet.class, "doPost", "new CROWD SSO session", null);
					String token = CrowdTool.createSession(login, password);
					// The SSO cookie is added before authorized redirects, so it goes out with the
					// redirect response.
					setSSOToken(response, token);
				} else {
					if (debug) AppLog.info(CrowdServlet.class, "doPost", "simple CROWD authentication", null);
					CrowdTool.authent(login, password);
				}
				authorized(login, request, response);
			} catch (Exception e) {
				if (debug) AppLog.info(CrowdServlet.class, "doPost", "Access denied by CROWD", null);
				if (CrowdTool.useLocalAuth()) {
					localAuthent(login, password, request, response);
					return;
				} else {
					denied(login, request, response);
				}
			}
		} catch (Exception e) {
			AppLog.error(CrowdServlet.class, "doPost", "Servlet error", e, null);
			send(request, response, "text/plain", e.getMessage(), 500);
		}
	}

	// The Crowd session is invalidated and the cookie removed only when both SSO and
	// invalidate-on-logout are on. The logout URL is returned in every case, and the HTTP session
	// is not touched here.
	public static String logout(HttpServletRequest request, HttpServletResponse response) {
		if (CrowdTool.useSSO() && CrowdTool.invalidateOnLogout()) {
			String token = getSSOToken(request);
			boolean debug = CrowdTool.debug();
			if (debug) AppLog.info(CrowdServlet.class, "logout", "logout SSO token", null);
			CrowdTool.invalidateSession(token);
			removeSSOToken(request, response);
		}
		return CrowdTool.logoutURL();
	}
}
