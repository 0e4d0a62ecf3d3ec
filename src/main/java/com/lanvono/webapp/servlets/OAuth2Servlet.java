/*
 * Builds and completes OAuth2 and OpenID Connect logins for several providers, and also serves a
 * local login form that issues its own authorization codes. getLoginURL picks a provider and
 * generates a random state. It records the provider under that state in both the servlet context
 * and the session, then returns the provider's authorize URL. The provider sends the browser back
 * to /oauth2callback, where callback checks the state against both stores, turns the code into a
 * login, and writes OAUTH2_LOGIN and a SessionInfo into the session. logout later reads that
 * SessionInfo to revoke tokens or build a provider logout URL, and every setting can be overridden
 * per provider through getParameter.
 */
package com.lanvono.webapp.servlets;

import com.lanvono.objects.System.User;
import com.lanvono.objects.System.UserToken;
import com.lanvono.util.AppLog;
import com.lanvono.util.Grant;
import com.lanvono.util.ObjectField;
import com.lanvono.util.SessionInfo;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.BusinessObjectTool;
import com.lanvono.util.tools.GoogleAPITool;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.util.tools.HTTPTool;
import com.lanvono.util.tools.LicenseTool;
import com.lanvono.util.tools.MicrosoftAPITool;
import com.lanvono.webapp.filters.AuthMethodFilter;
import com.lanvono.webapp.tools.ServletParameters;
import com.lanvono.webapp.tools.ServletTool;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.ArrayUtils;
import org.json.JSONObject;

/**
 * OAuth2 generic servlet to help handle multiple OAuth2 providers in one callback<br/>
 * <code>
 * OAUTH2_PROVIDER param = comma-separated list of allowed providers
 * OAUTH2_CLIENT_ID param = client ID, can be overloaded with OAUTH2_CLIENT_ID param + provider value
 * OAUTH2_CLIENT_SECRET param = client secret, can be overloaded with OAUTH2_CLIENT_SECRET param + provider value
 * OAUTH2_REDIRECT_URI param = redirect URI, can be overloaded with OAUTH2_REDIRECT_URI param + provider value
 * OAUTH2_SCOPES param = scopes, can be overloaded with OAUTH2_SCOPES param + provider value
 * 
 * Generic OIDC parameters
 * ----------------------------------------------------------------------------
 *
 * OAUTH2_BASE_URL param (optionnal) = base URL of the default endpoints (default https://[provider]/oauth2)
 * OAUTH2_AUTHORIZE_URL param (optionnal) = overwrite the default user authorization URL
 * OAUTH2_TOKEN_URL param (optionnal) = overwrite the default token URL
 * 
 * OAUTH2_USERINFO_URL param (optionnal) =  overwrite the default user infos URL
 * OAUTH2_USERINFO_MAPPINGS params (optionnal) = mappings to map the user infos response elements to login, firstname, lastname, email, etc.
 * 
 * OAUTH2_TOKENINFO_URL param (optionnal) =  URL to check if a token is valid and still active
 * OAUTH2_TOKENINFO_MAPPINGS params (optionnal) = mappings to map the tokeninfo response elements
 *
 * France Connect parameters
 * ----------------------------------------------------------------------------
 *
 * OAUTH2_FRANCECONNECT_URL param (optional) = API URL (default https://fcp.integ01.dev-franceconnect.fr/api/v1)
 *
 * Extra generic parameters
 * ----------------------------------------------------------------------------
 *
 * OAUTH2_LOGIN_REDIRECT param (optional) = main URL for IHM login redirection (by default, same as main URL)
 * OAUTH2_LOGOUT_REDIRECT param (optional) = main URL for IHM logout redirection (by default, same as public main URL)
 * OAUTH2_POST_LOGOUT_REDIRECT_URI param (optional) = extra logout URI (appended to base URL as post logout redirect)
 * </code>
 * Set OAUTH2_PROVIDER to values in the list :<br/>
 * <ul>
 * <li><code>lanvono</code> = local Simplicité authentication</li>
 * <li><code>google</code> = Google social login (uses Google APIs)</li>
 * <li><code>microsoft</code> = Microsoft social login (uses Microsoft APIs)</li>
 * <li><code>franceconnect</code> = French Government identification (uses France Connect APIs, see parameters above)</li>
 * <li><code>linkedin</code> = Linkedin social login (uses Linkedin APIs)</li>
 * </ul>
 * Any other provider with a client ID is handled with the generic OIDC approach
 */
@WebServlet(name="OAuth2Callback",
	urlPatterns={"/oauth2auth", "/oauth2callback"})
public class OAuth2Servlet extends AbstractServlet {
	private static final long serialVersionUID = 1L;

	// Default FranceConnect API base, used for the authorize, token, userinfo and logout endpoints
	// whenever OAUTH2_FRANCECONNECT_URL is not set.
	public static final String FRANCECONNECT_URL_FOR_INDVIDUALS = "https://fcp.integ01.dev-franceconnect.fr/api/v1";
	public static final String FRANCECONNECT_URL_FOR_COMPANIES = "https://fce.integ01.dev-franceconnect.fr/api/v1";

	// LinkedIn OAuth2 base; the code appends /authorization for the login redirect and
	// /accessToken for the code exchange.
	public static final String LINKEDIN_URL = "https://www.linkedin.com/oauth/v2";
		
	// Looks up the provider-specific parameter first, named as the parameter, a space, then the
	// provider, and falls back to the plain parameter and then to def. For provider google,
	// OAUTH2_CLIENT_ID is read from "OAUTH2_CLIENT_ID google", then "OAUTH2_CLIENT_ID". Whatever
	// is found is trimmed, and a null lookup result stays null.
	private static String getParameter(String provider, String param, String def, Grant g) {
		String p = g.getParameter(param + " " + provider, g.getParameter(param, def));
		return p == null ? null : p.trim();
	}

	// With no OAUTH2_BASE_URL configured, the provider name itself is used as the host name, so a
	// generic OIDC provider can be named by its host and get /oauth2 endpoints under it.
	public static String getBaseURL(Grant sys, String provider) {
		return getParameter(provider,"OAUTH2_BASE_URL","https://"+provider+"/oauth2",sys);
	}
	// Defaults to the base URL plus /authorize, so setting only OAUTH2_BASE_URL moves this
	// endpoint as well.
	public static String getAuthorizeURL(Grant sys, String provider) {
		return getParameter(provider,"OAUTH2_AUTHORIZE_URL",getBaseURL(sys,provider)+"/authorize",sys);
	}
	public static String getTokenURL(Grant sys, String provider) {
		return getParameter(provider,"OAUTH2_TOKEN_URL",getBaseURL(sys,provider)+"/token",sys);
	}
	// When def is false and nothing is configured, the result is null rather than a built URL,
	// which lets a caller tell whether the endpoint was set explicitly.
	public static String getUserInfoURL(Grant sys, String provider, boolean def) {
		return getParameter(provider,"OAUTH2_USERINFO_URL",def?getBaseURL(sys,provider)+"/userinfo":null,sys);
	}

	/**
	 * 
	 *The UserInfo Response JSON mappings to get user attributes
	 *
	 * You can write the attributes keys as they appears in the response or map them to the standard OIDC output attributes
	 * @return The user attributes that are returned in the UserInfo Response
	 */
	public static JSONObject getUserInfoMapping(Grant sys, String provider){
		// A missing or unparsable mapping yields an empty object, so callers fall back to their
		// own default claim names instead of failing.
		try{
			return new JSONObject(getParameter(provider, "OAUTH2_USERINFO_MAPPINGS", "{}", sys));
		}
		catch(Exception e){
			return new JSONObject();
		}
	}
	
	// Same lookup pattern as getUserInfoURL: with def false and no OAUTH2_TOKENINFO_URL set, the
	// result is null.
	public static String getTokenInfoURL(Grant sys, String provider, boolean def) {
		return getParameter(provider,"OAUTH2_TOKENINFO_URL",def?getBaseURL(sys,provider)+"/userinfo":null,sys);
	}

	/**
	 * 
	 *The TokenInfo Response JSON mappings
	 *
	 * @return The mappings of the TokenInfo Response attributes (empty if not set or invalid)
	 */
	public static JSONObject getTokenInfoMapping(Grant sys, String provider){
		try{
			return new JSONObject(getParameter(provider, "OAUTH2_TOKENINFO_MAPPINGS", "{}", sys));
		}
		catch(Exception e){
			return new JSONObject();
		}
	}
	
	// Returns the URL to send the browser to, or null when no provider is configured, the provider
	// is not in the allowed list, or it is not a named provider and has no client ID. An empty
	// provider argument selects the first configured one.
	public static String getLoginURL(HttpServletRequest request, String provider) {
		Grant sys = Grant.getSystemAdmin();

		// The allowed list is split on commas with any surrounding spaces, so "google , lanvono"
		// gives two entries; an unset parameter gives the single entry none.
		String providers[] = sys.getParameter("OAUTH2_PROVIDER", "none").trim().split("\\s*,\\s*");

		if (Tool.isEmpty(provider))
			provider = providers[0].trim().toLowerCase();

		if ("none".equals(provider)) {
			AppLog.error(OAuth2Servlet.class, "getLoginURL", "No OAuth2 provider", null, null);
			return null;
		}

		// An explicitly requested provider must match an entry of the configured list exactly.
		if (!ArrayUtils.contains(providers, provider)) {
			AppLog.error(OAuth2Servlet.class, "getLoginURL", "Unauthorized OAuth2 provider " + provider, null, null);
			return null;
		}

		// No check for the ClientId since lanvono auth does not need it

		String callbackURL = getParameter(provider, "OAUTH2_REDIRECT_URI", ServletTool.getBaseRequestURL(request) + "/oauth2callback",sys);
		String clientID = getParameter(provider, "OAUTH2_CLIENT_ID", "", sys);
		String scopes = getParameter(provider, "OAUTH2_SCOPES", "", sys);

		// The 32-character state is stored twice: the servlet context lets doGet and doPost on
		// /oauth2auth find the provider, and the session copy lets callback refuse a state issued
		// to a different session.
		String state = Tool.randomString(32);
		request.getServletContext().setAttribute("OAUTH2_PROVIDER_" + state, provider);
		request.getSession().setAttribute("OAUTH2_PROVIDER_" + state, provider);
		AppLog.log("DAUTHCS001", OAuth2Servlet.class, "getLoginURL", "Requested OAuth2 login URL for provider = [" + provider + "] and state [" + state +"]");

		// The local provider points the browser at this servlet's own /oauth2auth, where doGet
		// renders the login form and doPost issues the code.
		if ("lanvono".equals(provider)) {
			Map<String, Object> p = new HashMap<>();
			p.put("response_type", "code");
			p.put("client_id", clientID);
			p.put("redirect_uri", callbackURL);
			p.put("state", state);

			String url = HTTPTool.append(ServletTool.getBaseRequestURL(request) + "/oauth2auth", p);

			AppLog.log("DAUTHCS001", OAuth2Servlet.class, "getLoginURL", "Redirecting to Lanvono login URL = [" + url + "]");
			return url;
		} else if ("google".equals(provider)) {
			// Google and Microsoft URL building is delegated to their API tools, which receive the
			// same client ID, callback, scopes and state.
			String url = GoogleAPITool.getLoginURL(clientID, callbackURL, scopes, state);

			AppLog.log("DAUTHCS001", OAuth2Servlet.class, "getLoginURL", "Redirecting to Google login URL = [" + url + "]");
			return url;
		} else if ("microsoft".equals(provider)) {
			String url = MicrosoftAPITool.getLiveLoginURL(clientID, callbackURL, scopes, state);

			AppLog.log("DAUTHCS001", OAuth2Servlet.class, "getLoginURL", "Redirecting to Microsoft login URL = [" + url + "]");
			return url;
		} else if ("franceconnect".equals(provider)) {
			Map<String, Object> p = new HashMap<>();
			p.put("response_type", "code");
			p.put("client_id", clientID);
			p.put("redirect_uri", callbackURL);
			// FranceConnect always asks for openid profile birth, with configured scopes appended
			// after a space; the nonce is the current time in milliseconds.
			p.put("scope", "openid profile birth" + (scopes.length() == 0 ? "" : " " + scopes));
			p.put("state", state);
			p.put("nonce", String.valueOf((new Date()).getTime()));

			// Authorize URL precedence is the provider-specific OAUTH2_AUTHORIZE_URL, then the
			// plain OAUTH2_AUTHORIZE_URL, then OAUTH2_FRANCECONNECT_URL plus /authorize, then the
			// built-in default.
			String url = HTTPTool.append(getParameter(provider, "OAUTH2_AUTHORIZE_URL", sys.getParameter("OAUTH2_FRANCECONNECT_URL", FRANCECONNECT_URL_FOR_INDVIDUALS) + "/authorize" , sys), p);

			AppLog.log("DAUTHCS001", OAuth2Servlet.class, "getLoginURL", "Redirecting to FranceConnect login URL = [" + url + "]");
			return url;
		} else if ("linkedin".equals(provider)) {
			Map<String, Object> p = new HashMap<>();
			p.put("response_type", "code");
			p.put("client_id", clientID);
			p.put("redirect_uri", callbackURL);
			// LinkedIn always requests the basic profile and email address scopes so callback can
			// read emailAddress as the login.
			p.put("scope", "r_basicprofile r_emailaddress" + (scopes.length() == 0 ? "" : " " + scopes));
			p.put("state", state);

			String url = HTTPTool.append(LINKEDIN_URL+"/authorization", p);

			AppLog.log("DAUTHCS001", OAuth2Servlet.class, "getLoginURL", "Redirecting to LinkedIn login URL = [" + url + "]");
			return url;
		} else if (!Tool.isEmpty(clientID)) {
			Map<String, Object> p = new HashMap<>();
			p.put("response_type", "code");
			p.put("client_id", clientID);
			p.put("redirect_uri", callbackURL);
			// Generic OIDC always includes openid profile so the userinfo endpoint returns the sub
			// and name claims callback reads.
			p.put("scope", "openid profile" + (scopes.length() == 0 ? "" : " " + scopes));
			p.put("state", state);
			p.put("nonce", String.valueOf((new Date()).getTime()));

			String url = HTTPTool.append(getAuthorizeURL(sys,provider), p);

			AppLog.log("DAUTHCS001", OAuth2Servlet.class, "getLoginURL", "Redirecting to OpenID "+provider+" authorize URL = [" + url + "]");
			return url;
		}
		else {
			AppLog.error(OAuth2Servlet.class, "getLoginURL", "Unhandled OAuth2 provider " + provider, null, null);
			return null;
		}
	}

	// Returns the URL the browser should go to after logout. For FranceConnect this is the
	// provider's logout endpoint; for the other branches it is OAUTH2_LOGOUT_REDIRECT, which
	// defaults to the public main URL. Google and Microsoft tokens are revoked first when present.
	public static String logout(HttpServletRequest request) {
		Grant sys = Grant.getSystemAdmin();

		String provider = null;
		String token = null, id_token = null;

		// SessionInfo is the object callback stores; it is removed here so the session no longer
		// holds the login data. If it is missing, the provider recorded at the start of callback
		// is used, and any exception is swallowed so logout still returns a URL.
		try {
			HttpSession session = request.getSession();
			SessionInfo info = (SessionInfo) session.getAttribute("SESSION_INFO");
			if (info != null) {
				token = info.get("token");
				id_token = info.get("id_token");
				provider = info.get("provider");
				session.removeAttribute("SESSION_INFO");
			}
			if (Tool.isEmpty(provider))
				provider = (String) session.getAttribute("OAUTH2_PROVIDER");
		} catch (Exception ignore) {

		}

		AppLog.log("DAUTHCS001", OAuth2Servlet.class, "logout", "OAuth2 logout for provider = [" + provider + "]" + (token == null ? "" : " with a token"));

		// The client ID is only used to decide whether an unnamed provider counts as generic OIDC;
		// with a null provider the lookup key ends in the word null.
		String clientID = getParameter(provider, "OAUTH2_CLIENT_ID", "", sys);
		if ("lanvono".equals(provider)) {
			// Nothing done
		} else if ("google".equals(provider)) {
			if (token != null)
				GoogleAPITool.revokeToken(token);
		} else if ("microsoft".equals(provider)) {
			if (token != null)
				MicrosoftAPITool.revokeLiveToken(token);
		} else if ("franceconnect".equals(provider)) {
			// The id_token hint is sent only when the session info carried one, while the
			// post-logout target is always the request base URL with the configured extra path
			// appended.
			Map<String, Object> p = new HashMap<>();
			if (id_token != null)
				p.put("id_token_hint", id_token);
			p.put("post_logout_redirect_uri", ServletTool.append(ServletTool.getBaseRequestURL(request), getParameter(provider, "OAUTH2_POST_LOGOUT_REDIRECT_URI", "", sys)));

			// Logout URL precedence mirrors the authorize URL: OAUTH2_LOGOUT_URL for the provider,
			// then OAUTH2_FRANCECONNECT_URL plus /logout, then the built-in default.
			String url = HTTPTool.append(getParameter(provider, "OAUTH2_LOGOUT_URL", sys.getParameter("OAUTH2_FRANCECONNECT_URL", FRANCECONNECT_URL_FOR_INDVIDUALS) + "/logout" , sys), p);

			AppLog.log("DAUTHCS001", OAuth2Servlet.class, "logout", "Redirecting to FranceConnect logout URL = [" + url + "]");
			return url;
		} else if ("linkedin".equals(provider)) {
			//Nothing done
		} else if (!Tool.isEmpty(clientID)) {
			//Nothing done
		} else {
			AppLog.warning(OAuth2Servlet.class, "logout", "Unkown OAuth2 provider " + provider, null, null);
		}

		return getParameter(provider, "OAUTH2_LOGOUT_REDIRECT", HTMLTool.getPublicMainURL(null), sys);
	}

	// Completes the login started by getLoginURL and returns the URL to redirect to. Every failure
	// is thrown, and doGet and doPost turn it into a 500 response. Each branch ends by putting
	// OAUTH2_LOGIN and SESSION_INFO in the session.
	public static String callback(HttpServletRequest request, HttpServletResponse response) throws Exception {
		ObjectField pf;

		String state = request.getParameter("state");
		if (Tool.isEmpty(state))
			throw new Exception("Missing OAuth2 session state");

		ServletContext ctx = request.getServletContext();
		String pkey = "OAUTH2_PROVIDER_" + state;
		// The provider must be known in the servlet context under this state and must equal the
		// copy in the current session; a missing state, an expired entry or another session's
		// state all fail here.
		String provider = (String)ctx.getAttribute(pkey);
		if (Tool.isEmpty(provider) || !provider.equals(request.getSession().getAttribute(pkey)))
			throw new Exception("Unknown OAuth2 session state");
		// Removing the context entry makes each state usable once; a replayed callback with the
		// same state fails the check above.
		ctx.removeAttribute(pkey);
		
		request.changeSessionId(); // The session that logs in does not keep the id it had before
		// The session is fetched again after the id change; it is the same session under a new id,
		// so the state entry still has to be removed from it explicitly.
		HttpSession session = request.getSession();
		session.removeAttribute(pkey);
		AppLog.log("DAUTHCS001", OAuth2Servlet.class, "callback", "OAuth2 callback servlet called for provider = [" + provider + "]");
		// Recorded so logout can still find the provider if SESSION_INFO is absent.
		request.getSession().setAttribute("OAUTH2_PROVIDER", provider);

		Grant sys = Grant.getSystemAdmin();

		String callbackURL = getParameter(provider, "OAUTH2_REDIRECT_URI", ServletTool.getBaseRequestURL(request) + "/oauth2callback",sys);
		String clientID = getParameter(provider, "OAUTH2_CLIENT_ID", "", sys);
		String clientSecret = getParameter(provider, "OAUTH2_CLIENT_SECRET", "", sys);

		// Redirect target after a successful login, defaulting to the main URL; the session values
		// below are added to it as query parameters.
		String mainURL = getParameter(provider, "OAUTH2_LOGIN_REDIRECT", HTMLTool.getMainURL(null), sys);
		
		// Mobile, scope and deep-link hints left in the session before login are each appended
		// once as an encoded query parameter and then removed, so they affect only this login.
		String v = (String)session.getAttribute("_MOBILE");
		if (!Tool.isEmpty(v)) {
			mainURL = ServletTool.append(mainURL, "mobile=" + HTTPTool.encode(v));
			session.removeAttribute("_MOBILE");
		}
		
		v = (String)session.getAttribute("_SCOPE");
		if (!Tool.isEmpty(v)) {
			mainURL = ServletTool.append(mainURL, "scope=" + HTTPTool.encode(v));
			session.removeAttribute("_SCOPE");
		}
		
		v = (String)session.getAttribute("_DEEPLINK");
		if (!Tool.isEmpty(v)) {
			mainURL = ServletTool.append(mainURL, "deeplink=" + HTTPTool.encode(v));
			session.removeAttribute("_DEEPLINK");
		}
		
		if ("lanvono".equals(provider)) {
			AppLog.log("DAUTHCS001", OAuth2Servlet.class, "callback", "Lanvono OAuth2 request = [" + ServletTool.debugHTTPRequest(request, true, true) + "]");

			// The local code is issued by doPost and stored in the session under OAUTH2_CODE_
			// followed by the code, mapped to the login; no token endpoint is called for this
			// provider.
			String code = request.getParameter("code");
			if (Tool.isEmpty(code))
				throw new Exception("No Lanvono OAuth2 code");

			AppLog.log("DAUTHCS001", OAuth2Servlet.class, "callback", "Lanvono OAuth2 code parameter = [" + code + "]");

			String key = "OAUTH2_CODE_" + code;
			String login = (String) session.getAttribute(key);
			if (Tool.isEmpty(login))
				throw new Exception("Unknown Lanvono OAuth2 code");
			session.setAttribute("OAUTH2_LOGIN", login);
			// Removing the code entry makes the code single-use within the session.
			session.removeAttribute(key);

			// For the local provider the token slot of SessionInfo holds the authorization code,
			// since no access token exists.
			session.setAttribute("SESSION_INFO", new SessionInfo(provider, login, code));

			return mainURL;
		} else if ("google".equals(provider)) {
			AppLog.log("DAUTHCS001", OAuth2Servlet.class, "callback", "Google OAuth2 request = [" + ServletTool.debugHTTPRequest(request, true, true) + "]");

			String code = request.getParameter("code");
			if (Tool.isEmpty(code))
				throw new Exception("No Google OAuth2 code");

			AppLog.log("DAUTHCS001", OAuth2Servlet.class, "callback", "Google OAuth2 code parameter = [" + code + "]");

			// The Google tool's token response is expected to carry the email as well as the
			// tokens; a missing access_token, id_token or email each aborts the login.
			JSONObject r = GoogleAPITool.getToken(clientID, clientSecret, callbackURL, code);
			AppLog.log("DAUTHCS001", OAuth2Servlet.class, "callback", "Google OAuth2 token response keys = " + r.keySet());

			String token = r.optString("access_token", "");
			if (Tool.isEmpty(token))
				throw new Exception("No Google OAuth2 access_token");
			AppLog.log("DAUTHCS001", OAuth2Servlet.class, "callback", "Google OAuth2 token received");

			String id_token = r.optString("id_token", "");
			if (Tool.isEmpty(id_token))
				throw new Exception("No Google OAuth2 id_token");
			AppLog.log("DAUTHCS001", OAuth2Servlet.class, "callback", "Google OAuth2 id_token received");

			String login = r.optString("email", "");
			if (Tool.isEmpty(login))
				throw new Exception("No Google OAuth2 login (email)");
			AppLog.log("DAUTHCS001", OAuth2Servlet.class, "callback", "Google OAuth2 login = [" + login + "]");

			// issued_at is in seconds and defaults to now, and expires_in defaults to 3600. With
			// issuedAt 1000 and expiresIn 3600 the expiry is (1000+3600)*1000 ms, computed in long
			// because issuedAt is a long.
			long issuedAt = r.optLong("issued_at", ((new Date()).getTime() / 1000));
			int expiresIn = r.optInt("expires_in", 3600);

			String refresh_token = r.has("refresh_token") ? r.getString("refresh_token") : null;
			if (refresh_token != null)
				AppLog.log("DAUTHCS001", OAuth2Servlet.class, "callback", "Google OAuth2 refresh token received");

			session.setAttribute("OAUTH2_LOGIN", login);

			// Persists the token as a UserToken record, but only when the utk_provider field
			// exists. The object is locked while it is reset and filled so another callback
			// holding the same instance cannot interleave its values. Any storage failure is only
			// logged and the login still succeeds.
			try {
				UserToken utk = (UserToken)sys.getTmpObject("UserToken");
				pf = utk.getField("utk_provider", false);
				if (pf != null) synchronized(utk) {
					utk.resetValues(true);
					utk.setFieldValue("utk_usr_id", User.getUserId(login));
					utk.setFieldValue("utk_usr_id.usr_login", login);
					pf.setValue(provider);
					utk.setFieldValue("utk_type", "UI");
					utk.setFieldValue("utk_clientid", ServletTool.getClientId(request, response));
					utk.setFieldValue("utk_token", token);
					utk.setFieldValue("utk_refreshtoken", refresh_token);
					utk.setFieldValue("utk_creationdate", Tool.toDatetime(new Date(issuedAt*1000)));
					utk.setFieldValue("utk_expirydate", Tool.toDatetime(new Date((issuedAt + expiresIn)*1000)));
					utk.setFieldValue("utk_data", new JSONObject().put("origin", ServletTool.getRemoteAddr(request)).put("useragent", ServletTool.getUserAgent(request)).toString(2));
	
					(new BusinessObjectTool(utk)).validateAndCreate();
				}
			} catch(Exception e) {
				AppLog.warning(OAuth2Servlet.class, "callback", "Unable to store token", e, sys);
			}

			// The access token kept here is the one logout later passes to the Google revocation
			// call.
			SessionInfo info = new SessionInfo(provider, login, token);
			info.put("email", login);

			if (r.has("firstname"))
				info.put("firstname", r.getString("firstname"));
			if (r.has("lastname"))
				info.put("lastname", r.getString("lastname"));
			if (r.has("picture"))
				info.put("picture", r.getString("picture"));

			session.setAttribute("SESSION_INFO", info);

			return mainURL;
		} else if ("microsoft".equals(provider)) {
			AppLog.log("DAUTHCS001", OAuth2Servlet.class, "callback", "Microsoft OAuth2 request = [" + ServletTool.debugHTTPRequest(request, true, true) + "]");

			String code = request.getParameter("code");
			if (Tool.isEmpty(code))
				throw new Exception("No Microsoft OAuth2 code");

			AppLog.log("DAUTHCS001", OAuth2Servlet.class, "callback", "Microsoft OAuth2 code parameter = [" + code + "]");

			// The Microsoft exchange returns tokens only; the identity comes from a second call
			// made with the access token.
			JSONObject r = MicrosoftAPITool.getLiveToken(clientID, clientSecret, callbackURL, code);
			AppLog.log("DAUTHCS001", OAuth2Servlet.class, "callback", "Microsoft OAuth2 token response keys = " + r.keySet());

			if (!r.has("access_token"))
				throw new Exception("No Microsoft OAuth2 access_token");

			String token = r.getString("access_token");
			AppLog.log("DAUTHCS001", OAuth2Servlet.class, "callback", "Microsoft OAuth2 token received");

			long issuedAt = r.optLong("issued_at", ((new Date()).getTime() / 1000));
			int expiresIn = r.optInt("expires_in", 3600);

			String refresh_token = r.has("refresh_token") ? r.getString("refresh_token") : null;
			if (refresh_token != null)
				AppLog.log("DAUTHCS001", OAuth2Servlet.class, "callback", "Microsoft OAuth2 refresh token received");

			// r is reused for the user data response, so every token field must be read before
			// this line.
			r = MicrosoftAPITool.getLiveUserData(token);
			AppLog.log("DAUTHCS001", OAuth2Servlet.class, "callback", "Microsoft OAuth2 user data response = " + r.toString());

			if (!r.has("id"))
				throw new Exception("No Microsoft OAuth2 identifier");

			// The account email is preferred as login; if the emails object or its account entry
			// is missing, the provider's id becomes the login and email stays null.
			String login = null, email =  null;
			try {
				login = r.getJSONObject("emails").getString("account");
				email = login;
			} catch(Exception e) {
				login = r.getString("id");
			}
			AppLog.log("DAUTHCS001", OAuth2Servlet.class, "callback", "Microsoft OAuth2 login = [" + login + "]");
			session.setAttribute("OAUTH2_LOGIN", login);

			try {
				UserToken utk = (UserToken)sys.getTmpObject("UserToken");
				pf = utk.getField("utk_provider", false);
				if (pf != null) synchronized(utk) {
					utk.resetValues(true);
					utk.setFieldValue("utk_usr_id", User.getUserId(login));
					utk.setFieldValue("utk_usr_id.usr_login", login);
					pf.setValue(provider);
					utk.setFieldValue("utk_type", "UI");
					utk.setFieldValue("utk_clientid", ServletTool.getClientId(request, response));
					utk.setFieldValue("utk_token", token);
					utk.setFieldValue("utk_refreshtoken", refresh_token);
					utk.setFieldValue("utk_creationdate", Tool.toDatetime(new Date(issuedAt*1000)));
					utk.setFieldValue("utk_expirydate", Tool.toDatetime(new Date((issuedAt + expiresIn)*1000)));
					utk.setFieldValue("utk_data", new JSONObject().put("origin", ServletTool.getRemoteAddr(request)).put("useragent", ServletTool.getUserAgent(request)).toString(2));
	
					(new BusinessObjectTool(utk)).validateAndCreate();
				}
			} catch(Exception e) {
				AppLog.warning(OAuth2Servlet.class, "callback", "Unable to store token", e, sys);
			}
			
			SessionInfo info = new SessionInfo(provider, login, token);
			info.put("firstname", r.optString("first_name", ""));
			// With no last name in the profile, the login is used so the name shown is never
			// blank.
			info.put("lastname", r.optString("last_name", login));
			info.put("picture", r.optString("picture", ""));
			
			if (email != null)
				info.put("email", email);
			if(r.has("id"))
				info.put("userinfo", r.getString("id"));
			
			AppLog.log("DAUTHCS001", OAuth2Servlet.class, "callback", "Microsoft people name = [" + info.get("firstname") + " " + info.get("lastname") + "]");
			session.setAttribute("SESSION_INFO", info);

			return mainURL;
		} else if ("franceconnect".equals(provider)) {
			AppLog.log("DAUTHCS001", OAuth2Servlet.class, "callback", "FranceConnect OAuth2 request = [" + ServletTool.debugHTTPRequest(request, true, true) + "]");

			String code = request.getParameter("code");
			if (Tool.isEmpty(code))
				throw new Exception("No FranceConnect OAuth2 code");
			AppLog.log("DAUTHCS001", OAuth2Servlet.class, "callback", "FranceConnect OAuth2 code parameter = [" + code + "]");

			// FranceConnect is called directly: the code and client credentials go to the token
			// endpoint through Tool.readUrl as parameters.
			HashMap<String, Object> p = new HashMap<>();
			p.put("code", code);
			p.put("client_id", clientID);
			p.put("client_secret", clientSecret);
			p.put("redirect_uri", callbackURL);
			p.put("grant_type", "authorization_code");

			// Token URL precedence is OAUTH2_TOKEN_URL for the provider, then
			// OAUTH2_FRANCECONNECT_URL plus /token, then the built-in default.
			String tokenURL = getParameter(provider,"OAUTH2_TOKEN_URL",sys.getParameter("OAUTH2_FRANCECONNECT_URL", FRANCECONNECT_URL_FOR_INDVIDUALS) + "/token",sys);
			AppLog.log("DAUTHCS001", OAuth2Servlet.class, "callback", "FranceConnect OAuth2 token service = [" + tokenURL + "] call with parameters = [" + p.keySet() + "]");
			String res = Tool.readUrl(tokenURL, null, null, p, null);
			AppLog.log("DAUTHCS001", OAuth2Servlet.class, "callback", "FranceConnect OAuth2 token response received");
			JSONObject r = new JSONObject(res);

			String token = r.optString("access_token", "");
			if (Tool.isEmpty(token))
				throw new Exception("No FranceConnect OAuth2 access_token");
			AppLog.log("DAUTHCS001", OAuth2Servlet.class, "callback", "FranceConnect OAuth2 token received");

			String id_token = r.optString("id_token", "");
			if (Tool.isEmpty(id_token))
				throw new Exception("No FranceConnect OAuth2 id_token");
			AppLog.log("DAUTHCS001", OAuth2Servlet.class, "callback", "FranceConnect OAuth2 id_token received");

			// The userinfo call adds schema=openid and authenticates with the access token as a
			// Bearer header.
			String userInfoURL = HTTPTool.append(getParameter(provider,"OAUTH2_USERINFO_URL",sys.getParameter("OAUTH2_FRANCECONNECT_URL", FRANCECONNECT_URL_FOR_INDVIDUALS) + "/userinfo",sys),"schema=openid");
			AppLog.log("DAUTHCS001", OAuth2Servlet.class, "callback", "FranceConnect user info service = [" + userInfoURL + "] call");
			res = Tool.readUrl(userInfoURL, null, null, null, new String[] {"Authorization: Bearer " + token});
			AppLog.log("DAUTHCS001", OAuth2Servlet.class, "callback", "FranceConnect user info service response = " + res);
			r = new JSONObject(res);

			// The subject identifier is the login; it is an opaque provider id rather than an
			// email.
			String login = r.optString("sub", "");
			if (Tool.isEmpty(login))
				throw new Exception("No FranceConnect OAuth2 login (sub)");
			AppLog.log("DAUTHCS001", OAuth2Servlet.class, "callback", "FranceConnect user info login = [" + login + "]");

			String firstname = r.optString("given_name", "");
			String lastname = r.optString("family_name", "");
			AppLog.log("DAUTHCS001", OAuth2Servlet.class, "callback", "FranceConnect user info name = [" + firstname + " " + lastname + "]");

			session.setAttribute("OAUTH2_LOGIN", login);
			SessionInfo info = new SessionInfo(provider, login, token);
			info.put("firstname", firstname);
			info.put("lastname", lastname);
			// The raw userinfo JSON is kept whole so later code can read claims not copied into
			// separate keys.
			info.put("userinfo", res); 
			session.setAttribute("SESSION_INFO", info);

			return mainURL;
		} else if ("linkedin".equals(provider)) {
			AppLog.log("DAUTHCS001", OAuth2Servlet.class, "callback", "LinkedIn OAuth2 request = [" + request + "]");

			String code = request.getParameter("code");
			AppLog.log("DAUTHCS001", OAuth2Servlet.class, "callback", "LinkedIn OAuth2 code parameter = [" + code + "]");

			if (Tool.isEmpty(code))
				throw new Exception("No authorization code");

			HashMap<String, Object> p = new HashMap<>();
			p.put("code", code);
			p.put("client_id", clientID);
			p.put("client_secret", clientSecret);
			p.put("redirect_uri", callbackURL);
			p.put("grant_type", "authorization_code");

			// LinkedIn endpoints are fixed and not overridable by parameters, and both LinkedIn
			// calls read the response as UTF-8.
			String tokenURL = LINKEDIN_URL+"/accessToken";
			AppLog.log("DAUTHCS001", OAuth2Servlet.class, "callback", "LinkedIn OAuth2 token service = [" + tokenURL + "] call with parameters = [" + p.keySet() + "]");
			
			String res = Tool.readUrl(tokenURL, null, null, p, null, "UTF-8");
			AppLog.log("DAUTHCS001", OAuth2Servlet.class, "callback", "LinkedIn OAuth2 token response received");
			JSONObject r = new JSONObject(res);

			String token = r.optString("access_token", "");
			if (Tool.isEmpty(token))
				throw new Exception("No LinkedIn OAuth2 id_token");
			AppLog.log("DAUTHCS001", OAuth2Servlet.class, "callback", "LinkedIn OAuth2 token received");

			// expires_in defaults to 3600 seconds when absent and is used only for the stored
			// token's expiry date.
			int expiresIn = r.optInt("expires_in", 3600);
			
			// SessionInfo starts without a login, which is filled in only once the profile call
			// yields an email address.
			SessionInfo info = new SessionInfo(provider, null, token);
			String login = null;
			// Any failure while fetching or reading the profile is logged here and leaves login
			// null, which the check after the block turns into an exception.
			try {
				HashMap<String, String> headers = new HashMap<>();
				headers.put("Authorization", "Bearer " + token);

				// Profile fields are chosen through the URL's field selector and the response is
				// requested as JSON.
				String userInfoURL =  "https://api.linkedin.com/v1/people/~:(id,first-name,last-name,picture-url,email-address)?format=json";
				AppLog.log("DAUTHCS001", OAuth2Servlet.class, "callback", "LinkedIn OAuth2 user info service = [" + userInfoURL + "] call");
				
				res = Tool.readUrl(userInfoURL, null, null, null, headers, "UTF-8");
				AppLog.log("DAUTHCS001", OAuth2Servlet.class, "callback", "LinkedIn OAuth2 user info response = " + res);
				r = new JSONObject(res);

				if(!r.has("emailAddress"))
					throw new Exception("No LinkedIn OAuth2 login (emailAddress)");
				login = r.getString("emailAddress");
				AppLog.log("DAUTHCS001", OAuth2Servlet.class, "callback", "LinkedIn user info login = [" + login + "]");
				info.setLogin(login);
				info.put("email", login);
				session.setAttribute("OAUTH2_LOGIN", login);

				if(r.has("firstName"))
					info.put("firstname", r.getString("firstName"));
				if(r.has("lastName"))
					info.put("lastname", r.getString("lastName"));
				if(r.has("pictureUrl"))
					info.put("picture", r.getString("pictureUrl"));
			}
			catch(Exception e) {
				//login still null so error in this case
				AppLog.error(OAuth2Servlet.class, "callback", "LinkedIn user info error", e, null);
			}

			// Reached both when the profile call failed and when it lacked emailAddress, so the
			// login is aborted either way.
			if (login == null) {
				AppLog.error(OAuth2Servlet.class, "callback", "Unable to get login from " + provider, null, null);
				throw new Exception("Unable to get login from " + provider);
			}

			try {
				UserToken utk = (UserToken)sys.getTmpObject("UserToken");
				pf = utk.getField("utk_provider", false);
				if (pf != null) synchronized(utk) {
					utk.resetValues(true);
					utk.setFieldValue("utk_usr_id", User.getUserId(login));
					utk.setFieldValue("utk_usr_id.usr_login", login);
					utk.setFieldValue("utk_type", "UI");
					utk.setFieldValue("utk_clientid", ServletTool.getClientId(request, response));
					pf.setValue(provider);
					// Creation and expiry use the current time, and expiresIn * 1000L keeps the
					// product in long. For example, 5184000 seconds is 5184000000 ms, which is
					// beyond the int range.
					Date d = new Date();
					utk.setFieldValue("utk_creationdate", Tool.toDatetime(d));
					utk.setFieldValue("utk_expirydate", Tool.toDatetime(new Date(d.getTime() + expiresIn * 1000L)));
					utk.setFieldValue("utk_data", new JSONObject().put("origin", ServletTool.getRemoteAddr(request)).put("useragent", ServletTool.getUserAgent(request)).toString(2));
		
					(new BusinessObjectTool(utk)).validateAndCreate();
				}
			}
			catch(Exception e) {
				AppLog.warning(OAuth2Servlet.class, "callback", "Unable to store token", e, sys);
			}

			session.setAttribute("SESSION_INFO", info);

			return mainURL;
		} else if (!Tool.isEmpty(clientID)) {
			// The generic OIDC flow uses the configurable token and userinfo endpoints and the
			// claim mappings from OAUTH2_USERINFO_MAPPINGS.
			AppLog.log("DAUTHCS001", OAuth2Servlet.class, "callback", "OpenID "+provider+" OAuth2 request = [" + ServletTool.debugHTTPRequest(request, true, true) + "]");

			String code = request.getParameter("code");
			if (Tool.isEmpty(code))
				throw new Exception("No OpenID "+provider+" OAuth2 code");
			AppLog.log("DAUTHCS001", OAuth2Servlet.class, "callback", "OpenID "+provider+" OAuth2 code parameter = [" + code + "]");

			HashMap<String, Object> p = new HashMap<>();
			p.put("code", code);
			p.put("client_id", clientID);
			p.put("client_secret", clientSecret);
			p.put("redirect_uri", callbackURL);
			p.put("grant_type", "authorization_code");

			// Defaults to the base URL plus /token unless OAUTH2_TOKEN_URL is set.
			String tokenURL = getTokenURL(sys,provider);
			AppLog.log("DAUTHCS001", OAuth2Servlet.class, "callback", "OpenID "+provider+" OAuth2 token service = [" + tokenURL + "] call with parameters = [" + p.keySet() + "]");
			String res = Tool.readUrl(tokenURL, null, null, p, null);
			AppLog.log("DAUTHCS001", OAuth2Servlet.class, "callback", "OpenID "+provider+" OAuth2 token response received");
			JSONObject r = new JSONObject(res);

			String token = r.optString("access_token", "");
			if (Tool.isEmpty(token))
				throw new Exception("No OpenID "+provider+" OAuth2 access_token");
			AppLog.log("DAUTHCS001", OAuth2Servlet.class, "callback", "OpenID "+provider+" OAuth2 token received");

			String id_token = r.optString("id_token", "");
			if (Tool.isEmpty(id_token))
				throw new Exception("No OpenID "+provider+" OAuth2 id_token");
			AppLog.log("DAUTHCS001", OAuth2Servlet.class, "callback", "OpenID "+provider+" OAuth2 id_token received");

			// Passing true gives the base URL plus /userinfo when no explicit URL is configured,
			// so this call always has an endpoint.
			String userInfoURL = getUserInfoURL(sys,provider,true);
			AppLog.log("DAUTHCS001", OAuth2Servlet.class, "callback", "OpenID "+provider+" user info service = [" + userInfoURL + "] call");
			res = Tool.readUrl(userInfoURL, null, null, null, new String[] {"Authorization: Bearer " + token});
			AppLog.log("DAUTHCS001", OAuth2Servlet.class, "callback", "OpenID "+provider+" user info service response = " + res);
			r = new JSONObject(res);

			JSONObject fm = getUserInfoMapping(sys,provider);
			// The mapping names the claim to read for each attribute. With
			// {"login":"preferred_username"} the login is that claim; without a mapping it is sub,
			// and if that claim is absent a top-level login value is tried before failing.
			String login = r.optString(fm.optString("login", "sub"), r.optString("login", ""));
			if (Tool.isEmpty(login))
				throw new Exception("No OpenID "+provider+" OAuth2");
			AppLog.log("DAUTHCS001", OAuth2Servlet.class, "callback", "OpenID "+provider+" user info login = [" + login + "]");

			String firstname = r.optString(fm.optString("firstname", "given_name"), r.optString("firstname", ""));
			String lastname = r.optString(fm.optString("lastname", "family_name"), r.optString("lastname", ""));
			String email = r.optString(fm.optString("email", "email"), "");
			String phone = r.optString(fm.optString("phone", "phone_number"), "");
			
			// Locale comes from the mapped claim, defaulting to locale, then language, then en.
			// The prefix picks the language code: fr-FR gives FRA, es gives ESP, de gives GER, and
			// anything else such as it gives ENU.
			String l = r.optString(fm.optString("lang", "locale"), r.optString("language", "en"));
			String lang = (l.startsWith("fr") ? "FRA" : (l.startsWith("es") ? "ESP" : (l.startsWith("de") ? "GER" : "ENU")));

			AppLog.log("DAUTHCS001", OAuth2Servlet.class, "callback", "OpenID "+provider+" user info name = [" + firstname + " " + lastname + "]");

			session.setAttribute("OAUTH2_LOGIN", login);
			SessionInfo info = new SessionInfo(provider, login, token);
			info.put("firstname", firstname);
			info.put("lastname", lastname);
			info.put("email", email);
			info.put("phone", phone);
			info.put("lang", lang);
			// As with FranceConnect, the raw userinfo response is kept alongside the mapped
			// fields.
			info.put("userinfo", res);
			session.setAttribute("SESSION_INFO", info);

			return mainURL;
		}
		else {
			throw new Exception("Unkown OAuth2 provider " + provider);
		}
	}

	// On /oauth2callback the login is completed and the browser redirected. On /oauth2auth the
	// local login form is rendered, but only for a state that getLoginURL issued for the local
	// provider; any failure becomes a plain-text 500 with the exception message.
	@Override 
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			if ("/oauth2callback".equals(request.getServletPath())) {
				redirect(request, response, callback(request, response));
				return;
			}
			String state = request.getParameter("state");
			// A missing state looks up a key ending in the word null, which is not found, so the
			// request is refused.
			if (!"lanvono".equals(request.getServletContext().getAttribute("OAUTH2_PROVIDER_" + state)))
				throw new Exception("Not lanvono OAuth2 provider");

			ServletTool.setHTTPHeadersForHTML(request, response);

			ServletParameters params = new ServletParameters(request, response);
			// doPost sets error when authentication fails and redirects back here, so the form can
			// show the failure with the username filled in.
			String error = params.getParameter("error", null);

			Grant g = ServletTool.getPublicGrant(request, response);
			String action = ServletTool.getBaseRequestURL(request) + "/oauth2auth";
			String login = params.getParameter("username", "");
			String pwd = params.getParameter("password", "");
			// Hidden fields carry client_id, redirect_uri and state through the form so doPost can
			// validate them and finish the flow.
			Map<String, String> hiddens = new HashMap<>();
			hiddens.put("client_id", params.getParameter("client_id", ""));
			hiddens.put("redirect_uri", params.getParameter("redirect_uri", ""));
			hiddens.put("state", state);

			String form = AuthMethodFilter.loginForm(g, action, login, pwd, hiddens, error, ServletTool.getFullRequestURL(request));
			PrintWriter out = response.getWriter();
			out.write(form);
			out.flush();
		} catch (Exception e) {
			AppLog.error(OAuth2Servlet.class, "doGet", "OAuth2 error", e, null);
			send(request, response, "text/plain", e.getMessage(), 500);
		}
	}

	// Handles the callback as doGet does. On /oauth2auth it checks the submitted credentials:
	// success redirects to redirect_uri with a new code and the same state, and failure returns to
	// the form with an error flag.
	@Override 
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			if ("/oauth2callback".equals(request.getServletPath())) {
				redirect(request, response, callback(request, response));
				return;
			}
			String state = request.getParameter("state");
			if (!"lanvono".equals(request.getServletContext().getAttribute("OAUTH2_PROVIDER_" + state)))
				throw new Exception("Not lanvono OAuth2 provider");

			ServletParameters params = new ServletParameters(request, response);
			String login = params.getParameter("username", null);
			String password  = params.getParameter("password", null);
			String client_id = params.getParameter("client_id", "");
			String redirect_uri = params.getParameter("redirect_uri", "");
			// An empty redirect_uri falls back to this application's /oauth2callback.
			String defaultRedirectURI = ServletTool.getBaseRequestURL(request) + "/oauth2callback";
			if(Tool.isEmpty(redirect_uri))
				redirect_uri = defaultRedirectURI;
			String registeredRedirectURI = getParameter("lanvono", "OAUTH2_REDIRECT_URI", defaultRedirectURI, Grant.getSystemAdmin());
			// Only the configured OAUTH2_REDIRECT_URI for the local provider or the default
			// callback is accepted, so a code is never sent to any other address.
			if (!redirect_uri.equals(registeredRedirectURI) && !redirect_uri.equals(defaultRedirectURI))
				throw new Exception("Invalid OAuth2 redirect URI");

			try {
				LicenseTool.localAuthent(login, password); // Throws an exception on error

				// The 50-character code maps to the login in this browser's session; callback
				// reads it from the same session, so the session cookie must survive the redirect.
				String code = Tool.randomString(50);
				request.getSession().setAttribute("OAUTH2_CODE_" + code, login);

				redirect(request, response, HTTPTool.append(redirect_uri, "code=" + code + "&state=" + state));
			} catch(Exception e) {
				// The form is re-entered with the username, client_id, redirect_uri and state but
				// not the password, and error=ERROR triggers the message in doGet.
				Map<String, Object> p = new HashMap<>();
				p.put("username", login);
				p.put("client_id", client_id);
				p.put("redirect_uri", redirect_uri);
				p.put("state", state);
				p.put("error", "ERROR");

				redirect(request, response, HTTPTool.append(ServletTool.getBaseRequestURL(request)  + "/oauth2auth", p));
			}
		} catch (Exception e) {
			AppLog.error(OAuth2Servlet.class, "doPost", "OAuth2 error", e, null);
			send(request, response, "text/plain", e.getMessage(), 500);
		}
	}
}
