package com.lanvono.util.tools;

import com.lanvono.util.AppLog;
import com.lanvono.util.Tool;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Microsoft API utility (Live, Azure AD, ...)
 */
public class MicrosoftAPITool {

	private MicrosoftAPITool() {
		super();
	}
	
	/**
	 * Get the Microsoft live login URL to redirect or frame to.
	 * @param client_id Application client ID on Microsoft site
	 * @param redirect_uri Redirect URI, must have been configured as such for the application
	 * @param scopes Space-separated additional scopes list
	 * @param state State to be forwarded back after authentication
	 * @return Microsoft live URL
	 */
	public static String getLiveLoginURL(String client_id, String redirect_uri, String scopes, String state) {
		Map<String, Object> p = new HashMap<>();
		p.put("response_type", "code");
		p.put("client_id", client_id);
		p.put("redirect_uri", redirect_uri);
		p.put("scope", "wl.basic wl.emails" + (Tool.isEmpty(scopes) ? "" : " " + scopes));
		p.put("state", state);
		String url = HTTPTool.append("https://login.live.com/oauth20_authorize.srf", p);
		AppLog.debug(MicrosoftAPITool.class, "getLiveLoginURL", "Login URL = " + url);
		return url;
	}

	/**
	 * Get a Microsoft Live token after successful login
	 * @param client_id Application client ID on Microsoft site
	 * @param client_secret Application client secret on Microsoft site
	 * @param redirect_uri Redirect URI, must have been configured as such for the application
	 * @param code Code returned back by the authentication process on redirection
	 * @return JSON containing the actual token (or an empty JSON if error)
	 */
	public static JSONObject getLiveToken(String client_id, String client_secret, String redirect_uri, String code) { 
		try {
			Map<String, Object> p = new HashMap<>();
			p.put("code", code);
			p.put("client_id", client_id);
			p.put("client_secret", client_secret);
			p.put("redirect_uri", redirect_uri);
			p.put("grant_type", "authorization_code");
			String tokenURL = "https://login.live.com/oauth20_token.srf";
			AppLog.debug(MicrosoftAPITool.class, "getLiveToken", "Token URL = " + tokenURL);
			String res = Tool.readUrl(tokenURL, null, null, p, null);
			if(Tool.isEmpty(res))
				throw new Exception("Empty response from token URL");
			AppLog.debug(MicrosoftAPITool.class, "getLiveToken", "Token response received");
			return new JSONObject(res);
		} catch(Exception e) {
			AppLog.warning(MicrosoftAPITool.class, "getLiveToken", "Unable to get token", e, null);
			return new JSONObject();
		}
	}

	/**
	 * Get a Microsoft Live user data using a previously retrieved token
	 * @param token Token previously retrieved using <code>getLiveToken()</code> (see above)
	 * @return JSON containing the Live user data (or null if error)
	 */
	public static JSONObject getLiveUserData(String token) {
		try {
			String url = "https://apis.live.net/v5.0/me?access_token=" + token;
			AppLog.debug(MicrosoftAPITool.class, "getLiveUserData", "User data URL = https://apis.live.net/v5.0/me");
			String res = Tool.readUrl(url, null, null, null, null);
			AppLog.debug(MicrosoftAPITool.class, "getLiveUserData", "User data response = " + res);
			JSONObject r = new JSONObject(res);
			// URL to get the user picture
			r.put("picture", "https://apis.live.net/v5.0/me/picture?access_token=" + token);
			return r;
		} catch(Exception e) {
			AppLog.warning(MicrosoftAPITool.class, "getLiveUserData", "Unable to get user data", e, null);
			return null;
		}
	}

	/**
	 * Refresh a Microsoft access token using a previously retrieved refresh token
	 * @param client_id Application client ID on Microsoft site
	 * @param client_secret Application client secret on Microsoft site
	 * @param refresh_token Refresh token previously retrieved using <code>getLiveToken()</code> (see above)
	 * @return JSON containing the new token (or an empty JSON if error)
	 */
	public static JSONObject refreshLiveToken(String client_id, String client_secret, String refresh_token) {
		try {
			Map<String, Object> p = new HashMap<>();
			p.put("client_id", client_id);
			p.put("client_secret", client_secret);
			p.put("refresh_token", refresh_token);
			p.put("grant_type", "refresh_token");
			String refreshTokenURL = "https://login.live.com/oauth20_token.srf";
			AppLog.debug(MicrosoftAPITool.class, "refreshLiveToken", "Refresh token URL= " + refreshTokenURL);
			String res = Tool.readUrl(refreshTokenURL, null, null, p, null);
			AppLog.debug(MicrosoftAPITool.class, "refreshLiveToken", "Refresh token response received");
			JSONObject r = new JSONObject(res);
			if(Tool.isEmpty(r.optString("access_token", "")))
				throw new Exception("Empty access_token");
			return r;
		} catch(Exception e) {
			AppLog.warning(MicrosoftAPITool.class, "refreshLiveToken", "Unable to get refresh Live token", e, null);
			return new JSONObject();
		}
	}

	/**
	 * Revoke a Microsoft Live token (not implemented)
	 * @param token Token
	 * @return Always true
	 */
	public static boolean revokeLiveToken(String token) {
		return true;
	}

	/**
	 * Get an Office viewer URL to display Office documents (Word, Excel, Powerpoint) in a browser
	 * @param docURL URL to display (must be public)
	 * @return Microsoft Office viewer URL
	 */
	public static String getOfficeViewerURL(String docURL) {
		return "https://view.officeapps.live.com/op/view.aspx?src=" + HTTPTool.encode(docURL);
	}
	
	/**
	 * Get Azure AD token (using a confidential client)
	 * @param tenantID Azure AD tenant ID
	 * @param clientID Azure AD client ID
	 * @param clientSecret Azure AD client secret
	 * @param resource Azure AD resource
	 * @return JSON containing the actual Azure AD token response or null if error
	 */
	public static JSONObject getAzureADToken(String tenantID, String clientID, String clientSecret, String resource) {
		try {
			String url = "https://login.microsoftonline.com/" + tenantID + "/oauth2/token";
			HashMap<String, String> p = new HashMap<>();
			p.put("grant_type", "client_credentials");
			p.put("client_id", clientID);
			p.put("client_secret", clientSecret);
			p.put("resource", resource);
			String res = Tool.readUrl(url, p);
			AppLog.debug(MicrosoftAPITool.class, "getAzureADToken", "Azure AD token response received");
			return new JSONObject(res);
		} catch(Exception e) {
			AppLog.error(MicrosoftAPITool.class, "getAzureADToken", "Unable to get Azure AD token", e, null);
			return null;
		}
	}

	/**
	 * Get AD/Graph user attributes
	 * @param token Azure AD token response
	 * @param userID Azure AD user ID
	 * @return JSON containing the actual Graph user attributes or null if error
	 */
	public static JSONObject getGraphUser(String token, String userID) {
		try {
			String url = "https://graph.microsoft.com/v1.0/" + ("me".equals(userID) ? "me" : "users/" + userID);
			return new JSONObject(RESTTool.get(url, token, null));
		} catch(Exception e) {
			AppLog.error(MicrosoftAPITool.class, "getGraphUser", "Unable to get Azure AD token", e, null);
			return null;
		}
	}
}
