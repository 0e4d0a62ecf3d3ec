/*
 * Servlet filter on the UI and JSP paths that lets a request reach the chain only once a login can
 * be found or set up. doFilter first looks for a login from the container or the LOGIN session
 * attribute. If there is one, it resolves the Grant and either shows the forced change-password
 * form or passes the request on. Otherwise it records the mobile, scope and deep-link hints, then
 * tries scripted custom auth, then the user token cookie, then one provider mode: OAuth2, SAML or
 * Crowd. Each method* helper returns true when it has already written or redirected the response,
 * and doFilter must then stop.
 */
package com.lanvono.webapp.filters;

import com.lanvono.util.AppLog;
import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.ScriptedGrantHooks;
import com.lanvono.util.Tool;
import com.lanvono.util.WebZone;
import com.lanvono.util.exceptions.AuthenticationException;
import com.lanvono.util.exceptions.HookException;
import com.lanvono.util.exceptions.InactiveUserException;
import com.lanvono.util.exceptions.MaxSessionsReachedException;
import com.lanvono.util.exceptions.MaxUsersReachedException;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.webapp.servlets.OAuth2Servlet;
import com.lanvono.webapp.servlets.SAMLServlet;
import com.lanvono.webapp.tools.ServletTool;
import com.lanvono.webapp.web.JQueryWebPage;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * App authentication handling filter
 */
@WebFilter({"/ui/*", "/jsp/*"})
public class AuthMethodFilter extends AbstractFilter {
	// Builds a minimal page whose script replaces the top window's location rather than the
	// current frame's. A login page reached inside a frame therefore takes over the whole browser
	// tab.
	private String redirect(String title, String url) {
		StringBuilder p = new StringBuilder();
		p.append(HTMLTool.openSimplePage(title, null, null));
		p.append(HTMLTool.jsBlock("window.top.location.replace('" + url + "');"));
		p.append(HTMLTool.closePage());
		return p.toString();
	}

	// Returns the Grant cached in the session if there is one. Otherwise it resolves a Grant from
	// the request and stores its login as LOGIN, so the next request takes doFilter's
	// already-authenticated branch. On the listed authentication failures it sends a redirect to
	// an error URL and returns null. Every caller must stop processing on null, because the
	// response is already redirected.
	private Grant getGrant(HttpServletRequest request, HttpServletResponse response, HttpSession session) throws IOException {
		Grant g = ServletTool.getGrant(session);
		if (g != null) return g;
		try {
			g = ServletTool.getGrant(request, response, true);
			session.setAttribute("LOGIN", g.getLogin()); // Register auth login for next calls
			return g;
		} catch (InactiveUserException e) {
			response.sendRedirect(HTMLTool.getErrorURL("ERR_INACTIVE_USER"));
			return null;
		} catch (MaxSessionsReachedException e){
			response.sendRedirect(HTMLTool.getErrorURL("ERR_MAX_SESSION"));
			return null;
		} catch (MaxUsersReachedException e){
			response.sendRedirect(HTMLTool.getErrorURL("ERR_MAX_USER"));
			return null;
		} catch (AuthenticationException e) {
			response.sendRedirect(HTMLTool.getErrorURL(e));
			return null;
		}
	}

	@Override
	public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
		// getSession() creates a session when none exists, so every path below can read and set
		// attributes without null checks.
		HttpSession session = request.getSession();
		ServletTool.getClientId(request, response);

		String login = request.getRemoteUser();
		// A container-authenticated remote user takes precedence over the login remembered from an
		// earlier request.
		if (login == null) login = (String)session.getAttribute("LOGIN"); // Already authenticated ?
		if (login != null) {
			// Yes: check if a password change is forced
			Grant g = getGrant(request, response, session);
			// Null means getGrant already redirected to an error page.
			if (g == null) return;
			if (g.isForcedChangePassword()) {
				ServletTool.setHTTPHeadersForHTML(request, response);
				PrintWriter out = response.getWriter();
				// The form posts to the change-password URL. The full request URL is passed so a
				// framed copy reloads the top window at the same address.
				out.write(changePasswordForm(ServletTool.getGrant(session), null, ServletTool.getFullRequestURL(request)));
				out.flush();
			} else
				chain.doFilter(request, response);
			return;
		}

		// Mobile mode
		String v = ServletTool.getMobileFromRequest(request);
		// Empty values leave any earlier attribute untouched, so a hint given once survives the
		// following requests.
		if (!Tool.isEmpty(v)) session.setAttribute("_MOBILE", v);
		
		// Check if it is a deep link / target object access
		v = ServletTool.getScopeFromRequest(request);
		if (!Tool.isEmpty(v)) session.setAttribute("_SCOPE", v);
		v = ServletTool.getDeepLinkFromRequest(request);
		if (!Tool.isEmpty(v)) session.setAttribute("_DEEPLINK", v);
		
		try {
			// Possible custom authentication scripting
			login = ScriptedGrantHooks.customAuth(request, response);
		} catch (Exception e) {
			// Any failure in the scripted hook aborts the request as a ServletException rather
			// than falling back to another auth mode.
			throw new ServletException(new HookException("doFilter", e));
		}
		
		// A scripted login is only recorded as AUTH_LOGIN and the request goes straight to the
		// chain at the end. No Grant is resolved here.
		if (login != null) { // Custom scripted auth
			session.setAttribute("AUTH_LOGIN", login); // Register auth login
		} else {
			// Authentication using user token
			if (Globals.useUserTokens("UI")) {
				// The system admin grant is used here only as the context for the warning log.
				Grant sys = Grant.getSystemAdmin();
				String token = null;
				try {
					token = ServletTool.getCookie(request, "LANVONO_USERTOKEN");
					// When a token cookie is present, the filter returns whether or not the grant
					// resolves. A null grant means the error redirect has already been sent.
					if (!Tool.isEmpty(token)) {
						session.setAttribute("USER_TOKEN", token); // Tell the user will authenticate with her token
						if (getGrant(request, response, session) != null) chain.doFilter(request, response);
						return;
					}
				} catch (Exception e) {
					// An exception from reading the cookie or resolving the grant removes both the
					// cookie and USER_TOKEN, so the next request does not retry the same token.
					// The request then falls through to the provider modes below.
					ServletTool.removeCookie(request, response, "LANVONO_USERTOKEN");
					session.removeAttribute("USER_TOKEN");
					AppLog.warning(AuthMethodFilter.class, "doFilter", "Unable to get grant from token passed in cookie: " + e.getMessage(), null, sys);
				}
			} else ServletTool.removeCookie(request, response, "LANVONO_USERTOKEN");

			// Not authenticated at all: using preferred auth mode
			if (Globals.useOAuth2()) {
				// OAuth2
				if (methodOAuth2(request, response, session)) return;
			}
			else if (Globals.useSAML()) {
				// SAML
				if (methodSAML(request, response, session)) return;
			}
			else if (Globals.useCrowd()) {
				// Crowd
				if (methodCrowd(request, response, session)) return;
			}
			else {
				// With no auth mode configured, OAUTH2_PROVIDER is set to lanvono as a system
				// parameter. Later requests therefore see OAuth2 as configured and take the first
				// branch.
				AppLog.error(AuthMethodFilter.class, "doFilter", "Authentication configuration error: force the OAUTH2 lanvono", null, null);
				Grant.getSystemAdmin().setSystemParam("OAUTH2_PROVIDER", "lanvono");
				if (methodOAuth2(request, response, session)) return;
			}
		}
		// Carry on
		chain.doFilter(request, response);
	}

	//////////////////////////////////////////////////////////////////////////
	// Auth forms
	//////////////////////////////////////////////////////////////////////////

	private static JQueryWebPage authForm(Grant g, String content) {
		// Wraps the given content in the shared sign-in layout. The main div starts hidden
		// (display: none), and the ready scripts show it only when the page is not framed. A
		// configured OAUTH2_LOGO image replaces the bundled logo and drops the default-logo CSS
		// class.
		JQueryWebPage p = new JQueryWebPage(HTMLTool.getRoot(), g.getWindowTitle());
		p.setFavicon(HTMLTool.getFaviconURL(g));
		p.setManifest(HTMLTool.getManifestURL());
		p.appendCSSInclude(HTMLTool.getRoot() + "/images/auth/styles.css");
		String styles = HTMLTool.getResourceCSSURL(g, "OAUTH2_STYLES", null);
		if (styles != null) p.appendCSSInclude(styles);

		String logo = HTMLTool.getResourceImageURL(g, "OAUTH2_LOGO");

		p.append(
			"<div id=\"auth-main\" class=\"auth-signin\" style=\"display: none; text-align: center;\">" +
				"<div class=\"auth-signin-logo" + (logo == null ? " auth-signin-logo-default" : "") + "\" style=\"background-image: url(" + (logo == null ? (HTMLTool.getRoot() + "/images/auth/logo.svg") : logo) + ")\"></div>" +
				"<div class=\"auth-signin-form\">" +
					"<div>" +
						content +
					"</div>" +
					"<div class=\"auth-signin-version\">" +
					Tool.toHTML(Grant.getSystemAdmin().getParameter("VERSION")) +
					"</div>" +
				"</div>" +
			"</div>"
		);

		return p;
	}

	/**
	 * Login form
	 */
	public static String loginForm(Grant g, String action, String login, String pwd, Map<String, String> hiddens, String error, String url) {
		// The j_ prefix gives the fields j_username and j_password, the names the Servlet
		// container's form login expects at j_security_check. Any other action gets plain username
		// and password.
		String internal = "j_security_check".equals(action) ? "j_" : "";
		StringBuilder form = new StringBuilder((error != null ? ("<div class=\"auth-signin-error\">" + Tool.toHTML(g.T(error)) + "</div>") : "") +
			"<form id=\"auth-signin-form\" method=\"post\" action=\"" + action + "\" autocomplete=\"on\" autocapitalize=\"off\" autocorrect=\"off\">" +
				"<input type=\"text\" name=\"" + internal + "username\" id=\"auth-signin-username\" placeholder=\"" + Tool.toHTML(g.T("LOGIN")) + "\" autocomplete=\"username\" value=\"" + Tool.toHTML(login) + "\"/>" +
				"<input type=\"password\" name=\"" + internal + "password\" id=\"auth-signin-password\" placeholder=\"" + Tool.toHTML(g.T("PASSWORD")) + "\"/ autocomplete=\"current-password\" value=\"" + Tool.toHTML(pwd) + "\"/>");
		// Each map entry becomes one hidden input carried along with the posted credentials.
		if (hiddens != null)
			for (Map.Entry<String, String> e: hiddens.entrySet())
				form.append("<input type=\"hidden\" name=\"" + e.getKey() + "\" value=\"" + Tool.toHTML(e.getValue()) + "\"/>");
		form.append(
			"</form>" +
			"<button id=\"auth-signin-submit\">" + Tool.toHTML(g.T("CONNECT")) + "</button>");
		// LOGONADDON zones with non-empty content are appended under the connect button, each in
		// its own add-on div.
		List<WebZone> zones = g.getWebZones("LOGONADDON");
		for (int i = 0; zones!=null && i < zones.size(); i++) {
			WebZone zone = zones.get(i);
			String content = zone.getContent(g);
			if (!Tool.isEmpty(content)) form.append("<div class=\"auth-signin-addon\">" + content + "</div>");
		}
		JQueryWebPage p = authForm(g, form.toString());
		// The submit button sits outside the form, so the form is only submitted by this handler.
		// The handler trims both fields and submits only when both are non-empty, disabling the
		// button to block a double post. Enter in either field triggers the same click.
		p.setReady(
			"if (window.self !== window.top) { window.top.location.replace(\"" + Tool.toJS(url) + "\"); return; } else $(\"#auth-main\").show();" +
			"var $b = $(\"#auth-signin-submit\"), $u = $(\"#auth-signin-username\"), $p = $(\"#auth-signin-password\");" +
			"$b.click(function() {" +
				"var u = $u.val().trim(), p = $p.val().trim();" +
				"$u.val(u);" +
				"$p.val(p);" +
				"if (u && p) {" +
					"$b.prop(\"disabled\", true);" +
					"$(\"#auth-signin-form\").submit();" +
				"}" +
			"});" +
			"$p.keypress(function(e) { if (e.keyCode==13) $b.click(); });" +
			"$u.keypress(function(e) { if (e.keyCode==13) $b.click(); }).focus();"
		);
		return p.toString();
	}

	/**
	 * Change password form
	 */
	public static String changePasswordForm(Grant g, String error, String url) {
		// Posts password1 and password2 to the change-password URL. The quit button disables both
		// buttons and navigates to the logout URL instead of submitting.
		JQueryWebPage p = authForm(g,
			(error != null ? ("<div class=\"auth-signin-error\">" + Tool.toHTML(g.T(error)) + "</div>") : "") +
			"<form id=\"auth-signin-form\" method=\"post\" action=\"" + HTMLTool.getChangePasswordURL() + "\" autocomplete=\"on\" autocapitalize=\"off\" autocorrect=\"off\">" +
				"<input type=\"password\" name=\"password1\" id=\"auth-signin-password1\" placeholder=\"" + Tool.toHTML(g.T("PWD_NEWVAL")) + "\" autocomplete=\"new-password\" value=\"\"/>" +
				"<input type=\"password\" name=\"password2\" id=\"auth-signin-password2\" placeholder=\"" + Tool.toHTML(g.T("PWD_CONFIRM")) + "\"/ autocomplete=\"new-password\" value=\"\"/>" +
			"</form>" +
			"<button id=\"auth-signin-save\">" + Tool.toHTML(g.T("SAVE")) + "</button>" +
			"<button id=\"auth-signin-quit\">" + Tool.toHTML(g.T("QUIT")) + "</button>");
		// Same framing check and trim-then-submit rule as the login form, here requiring both
		// new-password fields.
		p.setReady(
			"if (window.self !== window.top) { window.top.location.replace(\"" + Tool.toJS(url) + "\"); return; } else $(\"#auth-main\").show();" +
			"var $b = $(\"#auth-signin-save\"), $q = $(\"#auth-signin-quit\"); " +
			"$p1 = $(\"#auth-signin-password1\"), $p2 = $(\"#auth-signin-password2\");" +
			"$b.click(function() {;" +
				"var p1 = $p1.val().trim(), p2 = $p2.val().trim();" +
				"$p1.val(p1);" +
				"$p2.val(p2);" +
				"if (p1 && p2) {" +
					"$b.prop(\"disabled\", true);" +
					"$q.prop(\"disabled\", true);" +
					"$(\"#auth-signin-form\").submit();" +
				"}" +
			"});" +
			"$p1.keypress(function(e) { if (e.keyCode==13) $b.click(); }).focus();" +
			"$p2.keypress(function(e) { if (e.keyCode==13) $b.click(); });" +
			"$q.click(function() {" +
				"$b.prop(\"disabled\", true);" +
				"$q.prop(\"disabled\", true);" +
				"document.location.replace(\"" + HTMLTool.getLogoutURL() + "\");" +
			"});"
		);
		return p.toString();
	}

	//////////////////////////////////////////////////////////////////////////
	// OAuth 2 authentication
	//////////////////////////////////////////////////////////////////////////
	private boolean methodOAuth2(HttpServletRequest request, HttpServletResponse response, HttpSession session) throws IOException {
		// Returns true when the response has been handled: a provider choice page, a redirect, an
		// error, or the forced password form. It returns false when the user is authenticated and
		// the chain may run.
		Grant sys = Grant.getSystemAdmin();
		
		AppLog.log("DAUTHCS001", getClass(), "methodOAuth2", "OAuth2 requested URI = [" + request.getRequestURI() + "]");

		// The OAUTH2_LOGIN session attribute is set once the user is authenticated by the provider
		String login = (String)session.getAttribute("OAUTH2_LOGIN");
		// OAUTH2_LOGIN is empty until the provider has authenticated the user in this session.
		if (Tool.isEmpty(login)) {
			ServletTool.reset(response, false);

			String cp = Globals.getContextPath();
			// Example: with context path /app the pattern is ^/app/ui/(json|raw|soap).*$. With the
			// root context / the prefix is dropped, giving ^/ui/(json|raw|soap).*$. Matching
			// service calls get a 401 status instead of HTML.
			boolean service = request.getRequestURI().matches("^" + ("/".equals(cp) ? "" : cp) + "/ui" + "/(json|raw|soap).*$");

			// The provider list is split on commas with surrounding spaces removed, so "a , b"
			// gives [a, b]. The default is the single entry none.
			String[] providers = sys.getParameter("OAUTH2_PROVIDER", "none").trim().split("\\s*,\\s*");

			String provider = request.getParameter("provider");
			// A selection page appears only when the request names no provider and more than one
			// is configured. With a single provider, the provider value stays null and is passed
			// on as such.
			if (Tool.isEmpty(provider) && providers.length > 1) {
				// No provider in request parameters and several ones configured: display a provider selection
				Grant g = ServletTool.getPublicGrant(request, response);
				StringBuilder urls = new StringBuilder();
				for (int i = 0; i < providers.length; i++) {
					// Each link is the current URL plus provider=<name>, so following it returns
					// here and goes straight to the login URL step.
					String url = ServletTool.append(ServletTool.getFullRequestURL(request), "provider=" + providers[i]);
					String img = HTMLTool.getResourceImageURL(g, "OAUTH2_SIGNIN_" + providers[i].toUpperCase(), null);
					// The image is chosen in this order: the configured OAUTH2_SIGNIN_<NAME>
					// resource, then the bundled signin-with-<name>.svg if the servlet context has
					// it, then the generic OpenID image.
					if (img == null) {
						try {
							String n = "/images/auth/signin-with-" + providers[i].toLowerCase() + ".svg";
							if (request.getServletContext().getResource(n) == null) throw new Exception();
							img = HTMLTool.getRoot() + n;
						} catch (Exception e) {
							img = HTMLTool.getRoot() + "/images/auth/signin-with-openid.svg";
						}
					}
					String alt = "Sign in with " + providers[i];
					urls.append("<div id=\"auth-signin-with-" + providers[i].toLowerCase() + "\" class=\"auth-signin-with\"><a href=\"" + Tool.toHTML(url) + "\">");
					urls.append("<img src=\"" + img + "\" title=\"" + alt + "\" alt=\"" + alt + "\"/>");
					urls.append("</a></div>");
				}
				if (Tool.isEmpty(urls)) {
					response.sendError(HttpServletResponse.SC_BAD_REQUEST);
					return true;
				} else if (service) {
					response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
					return true;
				} else {
					ServletTool.setHTTPHeadersForHTML(request, response);
					JQueryWebPage p = authForm(g, urls.toString());
					p.setReady(
						"if (window.self !== window.top) { window.top.location.replace(\"" + Tool.toJS(ServletTool.getFullRequestURL(request)) + "\"); return; } else $(\"#auth-main\").show();"
					);
					PrintWriter out = response.getWriter();
					out.write(p.toString());
					out.flush();
					return true;
				}
			}

			// An empty login URL for the chosen provider is answered with 400 for every caller,
			// services included.
			String url = OAuth2Servlet.getLoginURL(request, provider);
			if (Tool.isEmpty(url)) {
				// No login URL
				response.sendError(HttpServletResponse.SC_BAD_REQUEST);
				return true;
			} else if (service) {
				response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
				return true;
			} else {
				// Redirect to Authentication Server
				ServletTool.setHTTPHeadersForHTML(request, response);
				PrintWriter out = response.getWriter();
				out.write(redirect(sys.getWindowTitle(), url));
				out.flush();
				return true;
			}
		} else {
			AppLog.log("DAUTHCS001", getClass(), "methodOAuth2", "OAuth2 login = [" + login + "]");
			// OAuth2 authenticated user
			Grant g = getGrant(request, response, session);
			// Null means getGrant already sent an error redirect.
			if (g == null) return true;
			// A forced password change stops the request here on every call until the change is
			// made.
			if (g.isForcedChangePassword()) {
				ServletTool.setHTTPHeadersForHTML(request, response);
				PrintWriter out = response.getWriter();
				out.write(changePasswordForm(g, null, ServletTool.getFullRequestURL(request)));
				out.flush();
				return true;
			}
		}
		return false;
	}

	//////////////////////////////////////////////////////////////////////////
	// SAML authentication
	//////////////////////////////////////////////////////////////////////////
	private boolean methodSAML(HttpServletRequest request, HttpServletResponse response, HttpSession session) throws IOException {
		// Any request without SAML_LOGIN in the session is sent through the frame-escaping
		// redirect to the URL built by SAMLServlet.login. Once that attribute is set, the method
		// returns true only when grant resolution failed and redirected.
		Grant sys = Grant.getSystemAdmin();
		
		AppLog.log("DAUTHCS001", getClass(), "doFilter", "SAML requested URI = [" + request.getRequestURI() + "]");

		// The SAML_LOGIN session attribute is set once the user is authenticated by the provider
		String login = (String)session.getAttribute("SAML_LOGIN");
		if (Tool.isEmpty(login)) {
			ServletTool.reset(response, false);
			
			ServletTool.setHTTPHeadersForHTML(request, response);
			PrintWriter out = response.getWriter();
			out.write(redirect(sys.getWindowTitle(), SAMLServlet.login(request)));
			out.flush();
			return true;
		} else {
			AppLog.log("DAUTHCS001", getClass(), "doFilter", "SAML login = [" + login + "]");
			return getGrant(request, response, session) == null;
		}
	}

	//////////////////////////////////////////////////////////////////////////
	// Crowd authentication
	//////////////////////////////////////////////////////////////////////////
	private boolean methodCrowd(HttpServletRequest request, HttpServletResponse response, HttpSession session) throws IOException {
		// Follows the SAML pattern with CROWD_LOGIN as the marker and the context path plus /crowd
		// as the redirect target.
		Grant sys = Grant.getSystemAdmin();
		
		AppLog.log("DAUTHCS001", getClass(), "doFilter", "Crowd requested URI = [" + request.getRequestURI() + "]");

		// The CROWD_LOGIN session attribute is set once the user is authenticated by the provider
		String login = (String)session.getAttribute("CROWD_LOGIN");
		if (Tool.isEmpty(login)) {
			ServletTool.reset(response, false);
			ServletTool.setHTTPHeadersForHTML(request, response);
			PrintWriter out = response.getWriter();
			out.write(redirect(sys.getWindowTitle(), Globals.getContextPath() + "/crowd"));
			out.flush();
			return true;
		} else {
			AppLog.log("DAUTHCS001", getClass(), "doFilter", "SAML login = [" + login + "]");
			return getGrant(request, response, session) == null;
		}
	}
}
