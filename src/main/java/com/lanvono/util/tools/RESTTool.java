package com.lanvono.util.tools;

import com.lanvono.util.AppLog;
import com.lanvono.util.Tool;
import com.lanvono.util.exceptions.HTTPException;

import java.net.HttpURLConnection;
import java.util.Map;

/**
 * Basic REST protocol client tool
 */
public class RESTTool
{
	/**
	 * Default timeout in second: 30s
	 * @deprecated
	 */
	@Deprecated
	public static final int DEFAULT_TIMEOUT = 30;
	
	/**
	 * Static tool only, but protected so that subclasses can reach request with cookies.
	 */
	protected RESTTool() { /* Static tool only not to be instantiated */ }
	
	/**
	 * Executes a REST call
	 * @param body Request body (byte[], input stream or object that will be converted to JSON)
	 * @param mime MIME type to send in the Content-Type header (JSON if null or empty)
	 * @param url Service end point URL (contact URL if null or empty)
	 * @param method Request method (GET if null or empty)
	 * @param cookies Cookies to add in the Cookie header
	 * @param usernameOrBearerToken Can be a basic authentication username or an OAuth2 Bearer token (if no password specified)
	 * @param password Basic authentication password (used only if username specified)
	 * @param headers Additional headers to send
	 * @param timeout Timeout in seconds (uses default timeout if 0)
	 */
	protected static String[] request(Object body, String mime, String url, String method, String cookies, String usernameOrBearerToken, String password, Map<String,Object> headers, int timeout) throws Exception
	{
		// JSON is assumed when mime is empty or starts with application/json, in any case or with
		// surrounding spaces. The given value is then replaced by the JSON type with the encoding
		// from HTTPTool.
		boolean json = Tool.isEmpty(mime) || mime.toLowerCase().trim().startsWith("application/json");
		if(json) mime = HTTPTool.getMimeTypeWithEncoding("application/json");

		String bearer = null;
		// A username without a password is treated as a Bearer token. It is cleared so that
		// initConnection does not also set basic authentication. An empty password still means
		// basic authentication.
		if(usernameOrBearerToken!=null && password==null) {
			bearer = "Bearer "+usernameOrBearerToken;
			usernameOrBearerToken = null;	
		}
		
		String methodOverride = null;
		// A null method becomes GET. Other values are upper-cased and trimmed.
		method = method==null ? "GET" : method.toUpperCase().trim();
		// HttpURLConnection rejects PATCH as a request method, so PATCH is sent as POST and the
		// real method goes in X-HTTP-Method-Override.
		if("PATCH".equalsIgnoreCase(method)) { methodOverride = method; method = "POST"; }

		// The timeout is given in seconds and converted to milliseconds, e.g. 30 becomes 30000.
		// Zero or negative values are passed as 0.
		HttpURLConnection c = HTTPTool.initConnection(url, method, mime, cookies, usernameOrBearerToken, password, false, (timeout<=0 ? 0 : timeout * 1000));
		if(methodOverride!=null) c.setRequestProperty("X-HTTP-Method-Override", methodOverride);
		
		// If request is in JSON, we need to ask a JSON response
		if(json) c.setRequestProperty("Accept", "application/json");
		// Adds Bearer token if any
		if(bearer!=null) c.setRequestProperty("Authorization", bearer);
		// Adds additional headers if any
		if(headers!=null){
			for(String k : headers.keySet()){
				// Extra headers are set after Accept and Authorization, so a header with the same
				// name replaces them. Each value is sent via toString, so a null value throws.
				c.setRequestProperty(k, headers.get(k).toString());
			}
		}

		try {
			// HTTPTool.call returns several strings; the public overload keeps only element 0. On
			// an HTTP error status the status and response are logged before the exception is
			// rethrown.
			return HTTPTool.call(c, body);
		} catch(HTTPException e) {
			AppLog.warning(RESTTool.class, "request", "HTTP status: "+e.getStatus()+", response: "+e.getMessage(), null, null);
			throw e;
		}
	}

	/**
	 * Executes a REST call
	 * @param body Request body (byte[], input stream or object that will be converted to JSON)
	 * @param mime MIME type to send in the Content-Type header (JSON if null or empty)
	 * @param url Service end point URL (contact URL if null or empty)
	 * @param method Request method (GET if null or empty)
	 * @param usernameOrBearerToken Can be a basic authentication username or an OAuth2 Bearer token (if no password specified)
	 * @param password Basic authentication password (used only if username specified)
	 * @param headers Additional headers to send
	 * @param timeout Timeout in seconds (uses default timeout if 0)
	 * @return Full response with headers:
	 * 1. binary response if response is not binary
	 * 2. error if any (HTTP status code >= 400)
	 */
	public static String request(Object body, String mime, String url, String method, String usernameOrBearerToken, String password, Map<String,Object> headers, int timeout) throws Exception
	{
		// No cookies are sent from this overload, and only the first element of the response array
		// is returned.
		return request(body, mime, url, method, null, usernameOrBearerToken, password, headers, timeout)[0];
	}

	/**
	 * Executes a GET REST call
	 * @param url Service end point URL
	 * @return Full JSON response with headers: [binary response if response is not binary, error if statusCode >= 400]
	 */
	public static String get(String url) throws Exception
	{
		return get(url, null, null);
	}

	/**
	 * Executes a GET REST call
	 * @param url Service end point URL
	 * @param usernameOrBearerToken Can be a basic authentication username or an OAuth2 Bearer token (if no password specified)
	 * @param password Basic authentication password (used only if username specified)
	 * @return Full JSON response with headers: [binary response if response is not binary, error if statusCode >= 400]
	 */
	public static String get(String url, String usernameOrBearerToken, String password) throws Exception
	{
		// Every shortcut below uses DEFAULT_TIMEOUT, i.e. 30 seconds, and no extra headers.
		return request(null, null, url, "GET", usernameOrBearerToken, password, null, DEFAULT_TIMEOUT);
	}

	/**
	 * Executes a POST REST call
	 * @param body Data body
	 * @param url Service end point URL
	 * @return Full JSON response with headers: [binary response if response is not binary, error if statusCode >= 400]
	 */
	public static String post(Object body, String url) throws Exception
	{
		return post(body, null, url, null, null);
	}

	/**
	 * Executes a POST REST call
	 * @param body Data body
	 * @param url Service end point URL
	 * @param usernameOrBearerToken Can be a basic authentication username or an OAuth2 Bearer token (if no password specified)
	 * @param password Basic authentication password (used only if username specified)
	 * @return Full JSON response with headers: [binary response if response is not binary, error if statusCode >= 400]
	 */
	public static String post(Object body, String url, String usernameOrBearerToken, String password) throws Exception
	{
		return request(body, null, url, "POST", usernameOrBearerToken, password, null, DEFAULT_TIMEOUT);
	}

	/**
	 * Executes a POST REST call
	 * @param body Data body
	 * @param mime MIME type
	 * @param url Service end point URL
	 * @return Full JSON response with headers: [binary response if response is not binary, error if statusCode >= 400]
	 */
	public static String post(Object body, String mime, String url) throws Exception
	{
		return post(body, mime, url, null, null);
	}

	/**
	 * Executes a POST REST call
	 * @param body Data body
	 * @param mime MIME type
	 * @param url Service end point URL
	 * @param usernameOrBearerToken Can be a basic authentication username or an OAuth2 Bearer token (if no password specified)
	 * @param password Basic authentication password (used only if username specified)
	 * @return Full JSON response with headers: [binary response if response is not binary, error if statusCode >= 400]
	 */
	public static String post(Object body, String mime, String url, String usernameOrBearerToken, String password) throws Exception
	{
		return request(body, mime, url, "POST", usernameOrBearerToken, password, null, DEFAULT_TIMEOUT);
	}

	/**
	 * Executes a PUT REST call
	 * @param body Data body
	 * @param url Service end point URL
	 * @return Full JSON response with headers: [binary response if response is not binary, error if statusCode >= 400]
	 */
	public static String put(Object body, String url) throws Exception
	{
		return put(body, null, url, null, null);
	}

	/**
	 * Executes a PUT REST call
	 * @param body Data body
	 * @param url Service end point URL
	 * @param usernameOrBearerToken Can be a basic authentication username or an OAuth2 Bearer token (if no password specified)
	 * @param password Basic authentication password (used only if username specified)
	 * @return Full JSON response with headers: [binary response if response is not binary, error if statusCode >= 400]
	 */
	public static String put(Object body, String url, String usernameOrBearerToken, String password) throws Exception
	{
		return request(body, null, url, "PUT", usernameOrBearerToken, password, null, DEFAULT_TIMEOUT);
	}

	/**
	 * Executes a PUT REST call
	 * @param body Data body
	 * @param mime MIME type
	 * @param url Service end point URL
	 * @return Full JSON response with headers: [binary response if response is not binary, error if statusCode >= 400]
	 */
	public static String put(Object body, String mime, String url) throws Exception
	{
		return put(body, mime, url, null, null);
	}

	/**
	 * Executes a PUT REST call
	 * @param body Data body
	 * @param mime MIME type
	 * @param url Service end point URL
	 * @param usernameOrBearerToken Can be a basic authentication username or an OAuth2 Bearer token (if no password specified)
	 * @param password Basic authentication password (used only if username specified)
	 * @return Full JSON response with headers: [binary response if response is not binary, error if statusCode >= 400]
	 */
	public static String put(Object body, String mime, String url, String usernameOrBearerToken, String password) throws Exception
	{
		return request(body, mime, url, "PUT", usernameOrBearerToken, password, null, DEFAULT_TIMEOUT);
	}

	/**
	 * Executes a PATCH REST call
	 * @param body Data body
	 * @param url Service end point URL
	 * @return Full JSON response with headers: [binary response if response is not binary, error if statusCode >= 400]
	 */
	public static String patch(Object body, String url) throws Exception
	{
		return patch(body, null, url, null, null);
	}

	/**
	 * Executes a PATCH REST call
	 * @param body Data body
	 * @param url Service end point URL
	 * @param usernameOrBearerToken Can be a basic authentication username or an OAuth2 Bearer token (if no password specified)
	 * @param password Basic authentication password (used only if username specified)
	 * @return Full JSON response with headers: [binary response if response is not binary, error if statusCode >= 400]
	 */
	public static String patch(Object body, String url, String usernameOrBearerToken, String password) throws Exception
	{
		// Sent as POST with X-HTTP-Method-Override: PATCH by request.
		return request(body, null, url, "PATCH", usernameOrBearerToken, password, null, DEFAULT_TIMEOUT);
	}

	/**
	 * Executes a PATCH REST call
	 * @param body Data body
	 * @param mime MIME type
	 * @param url Service end point URL
	 * @return Full JSON response with headers: [binary response if response is not binary, error if statusCode >= 400]
	 */
	public static String patch(Object body, String mime, String url) throws Exception
	{
		return patch(body, mime, url, null, null);
	}

	/**
	 * Executes a PATCH REST call
	 * @param body Data body
	 * @param mime MIME type
	 * @param url Service end point URL
	 * @param usernameOrBearerToken Can be a basic authentication username or an OAuth2 Bearer token (if no password specified)
	 * @param password Basic authentication password (used only if username specified)
	 * @return Full JSON response with headers: [binary response if response is not binary, error if statusCode >= 400]
	 */
	public static String patch(Object body, String mime, String url, String usernameOrBearerToken, String password) throws Exception
	{
		return request(body, mime, url, "PATCH", usernameOrBearerToken, password, null, DEFAULT_TIMEOUT);
	}

	/**
	 * Executes a DELETE REST call
	 * @param url Service end point URL
	 * @return Full JSON response with headers: [binary response if response is not binary, error if statusCode >= 400]
	 */
	public static String del(String url) throws Exception
	{
		// Alias of delete(url).
		return delete(url, null, null);
	}

	/**
	 * Executes a DELETE REST call
	 * @param url Service end point URL
	 * @return Full JSON response with headers: [binary response if response is not binary, error if statusCode >= 400]
	 */
	public static String delete(String url) throws Exception
	{
		return delete(url, null, null);
	}

	/**
	 * Executes a DELETE REST call
	 * @param url Service end point URL
	 * @param usernameOrBearerToken Can be a basic authentication username or an OAuth2 Bearer token (if no password specified)
	 * @param password Basic authentication password (used only if username specified)
	 * @return Full JSON response with headers: [binary response if response is not binary, error if statusCode >= 400]
	 */
	public static String del(String url, String usernameOrBearerToken, String password) throws Exception
	{
		return delete(url, usernameOrBearerToken, password);
	}
	/**
	 * Executes a DELETE REST call
	 * @param url Service end point URL
	 * @param usernameOrBearerToken Can be a basic authentication username or an OAuth2 Bearer token (if no password specified)
	 * @param password Basic authentication password (used only if username specified)
	 * @return Full JSON response with headers: [binary response if response is not binary, error if statusCode >= 400]
	 */
	public static String delete(String url, String usernameOrBearerToken, String password) throws Exception
	{
		return request(null, null, url, "DELETE", usernameOrBearerToken, password, null, DEFAULT_TIMEOUT);
	}
}
