/*
 * A client for a remote REST API that keeps one logged-in session. The constructor logs in once
 * and stores the returned token and cookies. Every other method builds a path under /api/rest or
 * /api, sends it through call, and parses the reply as a JSON object or array. Create the instance
 * first, make calls with it, then call logout last.
 */
package com.lanvono.util.tools;

import com.lanvono.util.Globals;
import com.lanvono.util.ObjectField;
import com.lanvono.util.Tool;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * REST API access tool
 */
public class APITool extends RESTTool
{
	/**
	 * Log in via API
	 * @param baseURL base URL without trailing /
	 * @param login login
	 * @param password password
	 * @param encoding encoding (platform encoding if null)
	 * @throws Exception if the login request fails
	 */
	public APITool(String baseURL, String login, String password, String encoding) throws Exception
	{
		this.baseURL = baseURL;
		this.encoding = encoding != null ? encoding : Globals.getPlatformEncoding();
		// The login request sends no session cookies, only the credentials. The first element of
		// the reply is kept as the auth token and the second as the session cookies. If the
		// request throws, no instance is built.
		String[] res = request(null, null, baseURL + "/api/login", "GET", null, login, password, null, 30);
		this.login = login;
		this.authToken = res[0];
		this.sessionCookies = res[1];
	}
	
	private String login = null;
	/** Get login */
	public String getLogin() { return this.login; }
	
	private String baseURL = null;
	/** Get base URL */
	public String getBaseURL() { return this.baseURL; }
	
	private String encoding = null;
	/** Get encoding */
	public String getEncoding() { return this.encoding; }
	
	private String authToken = null;
	/** Get authentication token */
	public String getAuthToken() { return this.authToken; }
	
	private String sessionCookies = null;
	/** Get session cookies */
	public String getSessionCookies() { return this.sessionCookies; }
	
	/**
	 * Each request sends the current cookies and token, and here the first element of the reply is
	 * the response body. Cookies are replaced only when the reply carries a non-null second
	 * element, so a reply without cookies keeps the old session.
	 */
	private String call(String path, String method, JSONObject data) throws Exception
	{
		String[] res = request(data, null, baseURL + path, method, sessionCookies, authToken, null, null, 30);
		if (res[1] != null) sessionCookies = res[1];
		return res[0];
	}
	
	public JSONObject getApplication(boolean texts) throws Exception
	{
		return new JSONObject(call("/api/rest" + (texts ? "?_texts=true" : ""), "GET", null));
	}
	
	public JSONObject getSession() throws Exception
	{
		return new JSONObject(call("/api/rest?_userinfo=true", "GET", null));
	}
	
	public JSONArray indexSearch(String query) throws Exception
	{
		return new JSONArray(call("/api/rest?_indexsearch=" + HTTPTool.encode(query), "GET", null));
	}
	
	public JSONObject metadata(String object, int context) throws Exception
	{
		// The object name is put into the path as it is, while the row IDs in the methods below go
		// through HTTPTool.encode.
		return new JSONObject(call("/api/rest/" + object +"?_metadata=true&_metadatacontext=" + context, "GET", null));
	}
	
	public JSONArray search(String object, JSONObject filters) throws Exception
	{
		StringBuilder f = new StringBuilder();
		// Only filters with non-empty values become query parameters. The first one is prefixed
		// with "?" and the rest with "&", so {status:"A", code:""} gives "?status=A".
		if (filters != null && filters.length() > 0)
		{
			for (String n: JSONObject.getNames(filters))
			{
				String v = filters.optString(n);
				if (!Tool.isEmpty(v)) f.append(f.length() == 0 ? "?" : "&").append(HTTPTool.encode(n)).append("=").append(HTTPTool.encode(v));
			}
		}
		return new JSONArray(call("/api/rest/" + object + f.toString(), "GET", null));
	}
	
	public JSONObject create(String object, JSONObject fields) throws Exception
	{
		// New records are posted to the default row ID path, not to a real row ID.
		return new JSONObject(call("/api/rest/" + object +"/" + ObjectField.DEFAULT_ROW_ID, "POST", fields));
	}
	
	public JSONObject get(String object, String rowId) throws Exception
	{
		return new JSONObject(call("/api/rest/" + object +"/" + HTTPTool.encode(rowId), "GET", null));
	}
	
	public JSONObject action(String object, String rowId, String action, Map<String, String> values) throws Exception
	{
		// With an empty rowId the action targets the object itself. Values, when present, go in a
		// JSON body even though the method is GET.
		String url = "/api/rest/" + object + (Tool.isEmpty(rowId) ? "" : "/" + HTTPTool.encode(rowId));
		return new JSONObject(call(url + "?_action=" + HTTPTool.encode(action), "GET", Tool.isEmpty(values) ? null : new JSONObject(values)));
	}
	
	public JSONObject crosstab(String object, String rowId, String crosstab, boolean cubes, Map<String, String> values) throws Exception
	{
		String url = "/api/rest/" + object + (Tool.isEmpty(rowId) ? "" : "/" + HTTPTool.encode(rowId));
		return new JSONObject(call(url + "?_crosstab=" + HTTPTool.encode(crosstab) + "&_crosstabcubes=" + cubes, "GET", Tool.isEmpty(values) ? null : new JSONObject(values)));
	}
	
	public JSONObject update(String object, String rowId, JSONObject fields) throws Exception
	{
		return new JSONObject(call("/api/rest/" + object + "/" + HTTPTool.encode(rowId), "PUT", fields));
	}
	
	public JSONObject del(String object, String rowId) throws Exception
	{
		// Same as delete, under a shorter name.
		return delete(object, rowId);
	}
	
	public JSONObject delete(String object, String rowId) throws Exception
	{
		return new JSONObject(call("/api/rest/" + object + "/" + HTTPTool.encode(rowId), "DELETE", null));
	}
	
	public void logout() throws Exception
	{
		call("/api/logout", "GET", null);
	}
	
}
