/*
 * Runs SAML single sign-on and single logout for this application against an identity provider set
 * up through system parameters. Each request rebuilds the SAML library settings from those
 * parameters. GET either starts a login, starts a logout, or handles the identity provider's
 * logout reply. POST takes the login assertion, checks it, opens a fresh HTTP session holding the
 * name ID under SAML_LOGIN plus a SessionInfo filled from mapped attributes, and redirects to the
 * main page. Because GET tests SAML_LOGIN, a session that has been through POST does not start a
 * second login.
 */
package com.lanvono.webapp.servlets;

import com.onelogin.saml2.Auth;
import com.onelogin.saml2.settings.Saml2Settings;
import com.onelogin.saml2.settings.SettingsBuilder;
import com.lanvono.util.AppLog;
import com.lanvono.util.Grant;
import com.lanvono.util.SessionInfo;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.webapp.tools.ServletTool;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * SAML service servlet<br/>
 * Use this servlet if you need to use SAML for server side authentication.
 */
@WebServlet(
	urlPatterns={"/saml"}
)
public class SAMLServlet extends AbstractServlet {
	private static final long serialVersionUID = 1L;

	// Default base for the service provider URLs below, so without explicit parameters they follow
	// the host the request came through.
	private static String getBaseURL(HttpServletRequest request) {
		return ServletTool.getBaseRequestURL(request);
	}

	public static String getEntityID(HttpServletRequest request) {
		Grant sys = Grant.getSystemAdmin();
		// The SAML_SP_ENTITY_ID parameter wins; otherwise the entity ID is the request's base URL.
		return sys.getParameter("SAML_SP_ENTITY_ID", getBaseURL(request));
	}

	public static String getACSURL(HttpServletRequest request) {
		Grant sys = Grant.getSystemAdmin();
		// The default points back at this servlet, where doPost takes the assertion: a base URL B
		// gives B/saml.
		return sys.getParameter("SAML_SP_ACS_URL", getBaseURL(request) + "/saml");
	}

	public static String getSLOURL(HttpServletRequest request) {
		Grant sys = Grant.getSystemAdmin();
		// The default adds logout=true so that the identity provider's reply lands in doGet's
		// logout branch.
		return sys.getParameter("SAML_SP_SLO_URL", getBaseURL(request) + "/saml?logout=true");
	}

	/**
	 * Get the SAML login response URL
	 * @param request HTTP request
	 * @return SAML login response URL
	 */
	public static String login(HttpServletRequest request) {
		// Delegates to getACSURL, so SAML_SP_ACS_URL governs this value too.
		return getACSURL(request);
	}

	/**
	 * Get the SAML logout response URL
	 * @param request HTTP request
	 * @return SAML logout response URL
	 */
	public static String logout(HttpServletRequest request) {
		return getSLOURL(request);
	}

	// Called once per request, so parameter changes apply on the next request. Throws when the
	// identity provider's entity ID or SSO URL is unset. The logout URL and certificate are added
	// only when present.
	private static Saml2Settings getSettings(HttpServletRequest request) throws Exception {
		Grant sys = Grant.getSystemAdmin();
		String spEntityId   = getEntityID(request);
		String spACSUrl     = getACSURL(request);
		String spSLOUrl     = getSLOURL(request);

		String idpEntityID   = sys.getParameter("SAML_IDP_ENTITY_ID", null);
		if (idpEntityID==null)
			throw new Exception("Missing system parameter SAML_IDP_ENTITY_ID");

		String idpSSOUrl = sys.getParameter("SAML_IDP_SSO_URL", null);
		if (idpSSOUrl==null)
			throw new Exception("Missing system parameter SAML_IDP_SSO_URL");

		// Optional; when unset, doGet's logout branch redirects to the public main page instead of
		// going to the identity provider.
		String idpSLOUrl = sys.getParameter("SAML_IDP_SLO_URL", null);

		String idpCertificate = sys.getParameter("SAML_IDP_CERTIFICATE", null);

		// Logs only whether a certificate is configured, never its content.
		AppLog.log("DAUTHCS001", SAMLServlet.class, "doGet", "SAML: IDP Entity ID = ["+idpEntityID+"], IDP SSO URL = ["+idpSSOUrl+"], IDP certificate = ["+(idpCertificate!=null)+"]");

		Map<String, Object> vals = new HashMap<String, Object>();
		vals.put("onelogin.saml2.strict", new Boolean(true));
		vals.put("onelogin.saml2.debug", new Boolean(AppLog.isDebug()));
		vals.put("onelogin.saml2.sp.entityid", spEntityId);
		// An invalid URL parameter throws here, and the caller's catch reports it as a 500.
		vals.put("onelogin.saml2.sp.assertion_consumer_service.url", new URL(spACSUrl));
		vals.put("onelogin.saml2.sp.single_logout_service.url", new URL(spSLOUrl));
		vals.put("onelogin.saml2.idp.entityid", idpEntityID);
		vals.put("onelogin.saml2.idp.single_sign_on_service.url", new URL(idpSSOUrl));
		if (idpSLOUrl!=null) vals.put("onelogin.saml2.idp.single_logout_service.url", new URL(idpSLOUrl));
		if (idpCertificate!=null) vals.put("onelogin.saml2.idp.x509cert", idpCertificate);
		vals.put("onelogin.saml2.security.want_xml_validation", false);

		return new SettingsBuilder().fromValues(vals).build();
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			Saml2Settings settings = getSettings(request);
			Auth auth = new Auth(settings, request, response);
			// Any non-empty logout parameter selects the logout flow, whatever its value.
			if (!Tool.isEmpty(ServletTool.getParamValue(request, "logout"))) {
				// SLO
				if (request.getParameter("SAMLResponse")!=null) {
					// Strict mode would compare the response's destination (the SLO URL, ?logout=true) with the URL without its query
					settings.setStrict(false);
					// Errors reported by the library are joined into one message and surface
					// through the catch as a plain-text 500.
					auth.processSLO();
					List<String> errors = auth.getErrors();
					if (!errors.isEmpty())
						throw new Exception(StringUtils.join(errors, ", "));
					redirect(request, response, HTMLTool.getPublicMainURL(null));
				} else if (settings.getIdpSingleLogoutServiceUrl()!=null)
					auth.logout();
				else
					redirect(request, response, HTMLTool.getPublicMainURL(null));
			} else {
				// Login
				if (Tool.isEmpty(request.getSession().getAttribute("SAML_LOGIN")))
					auth.login();
				// Response management in POST
			}
		} catch (Exception e) {
			// Every failure, missing configuration included, is answered as a plain-text 500
			// carrying the exception message.
			AppLog.error(getClass(), "doGet", e.getMessage(), e, null);
			send(request, response, "text/plain", e.getMessage(), HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Get the SAML user info mapping.
	 * @return The mapping JSON between SAML fields and Lanvono user info
	 */
	public static JSONObject getUserInfoMapping() {
		Grant sys = Grant.getSystemAdmin();
		try {
			// A missing parameter yields an empty mapping, and so does unparsable JSON through the
			// catch. In both cases each field reads the attribute of its own name. For example
			// {"email":"mail"} reads attribute mail for email and keeps firstname, lastname and
			// phone as they are.
			return new JSONObject(sys.getParameter("SAML_USERINFO_MAPPINGS", "{}"));
		} catch (Exception e) {
			return new JSONObject();
		}
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			Auth auth = new Auth(getSettings(request), request, response);
			// Reads the SAMLResponse posted by the identity provider; authentication is checked
			// before the error list.
			auth.processResponse();
			if (!auth.isAuthenticated())
				throw new Exception("Not authenticated");

			List<String> errors = auth.getErrors();
			if (!errors.isEmpty())
				throw new Exception(StringUtils.join(errors, ", "));

			String login = auth.getNameId();
			AppLog.log("DAUTHCS001", getClass(), "doPost", "SAML login = ["+login+"]");
			// Invalidating before creating gives the user a new session ID and drops attributes
			// from before login. SAML_LOGIN then marks the new session for doGet.
			request.getSession().invalidate();
			request.getSession(true).setAttribute("SAML_LOGIN", login);

			// Create session info objet
			SessionInfo info = new SessionInfo("saml", login, null);

			// Build user info
			Map<String,List<String>> attrs = auth.getAttributes();
			JSONObject mappings = getUserInfoMapping();
			// Only the first value of each attribute is used. A missing attribute (null list) or
			// an empty list throws, the exception is ignored, and that field is simply left unset.
			try { info.put("firstname", attrs.get(mappings.optString("firstname", "firstname")).get(0)); } catch (Exception e) {}
			try { info.put("lastname", attrs.get(mappings.optString("lastname", "lastname")).get(0)); } catch (Exception e) {}
			try { info.put("email", attrs.get(mappings.optString("email", "email")).get(0)); } catch (Exception e) {}
			try { info.put("phone", attrs.get(mappings.optString("phone", "phone")).get(0)); } catch (Exception e) {}

			request.getSession().setAttribute("SESSION_INFO", info);
			// A successful login goes to the main URL, while logout paths use the public main URL.
			redirect(request, response, HTMLTool.getMainURL(null));
		} catch (Exception e) {
			AppLog.error(getClass(), "doPost", e.getMessage(), e, null);
			send(request, response, "text/plain", e.getMessage(), HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
}
