package com.lanvono.webapp.tools;

import com.lanvono.objects.System.UserToken;
import com.lanvono.util.AppLog;
import com.lanvono.util.DocumentDB;
import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.ObjectCore;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.ScriptedGrantHooks;
import com.lanvono.util.SessionInfo;
import com.lanvono.util.Tool;
import com.lanvono.util.engine.Platform;
import com.lanvono.util.exceptions.AuthenticationException;
import com.lanvono.util.exceptions.FileSizeException;
import com.lanvono.util.exceptions.GetException;
import com.lanvono.util.exceptions.GrantException;
import com.lanvono.util.exceptions.InactiveUserException;
import com.lanvono.util.exceptions.MaxSessionsReachedException;
import com.lanvono.util.exceptions.MaxUsersReachedException;
import com.lanvono.util.tools.Base64Tool;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.util.tools.HTTPTool;
import com.lanvono.util.tools.HashPassword;
import com.lanvono.util.tools.JSONTool;
import com.lanvono.util.tools.LicenseTool;
import com.lanvono.util.tools.Parameters;
import com.lanvono.webapp.HTMLPage;
import com.lanvono.webapp.Modeler;
import com.lanvono.webapp.Navigator;
import com.lanvono.webapp.ObjectCrosstab;
import com.lanvono.webapp.ObjectDataMap;
import com.lanvono.webapp.ObjectDocument;
import com.lanvono.webapp.ObjectForm;
import com.lanvono.webapp.ObjectGraph;
import com.lanvono.webapp.ObjectImportExport;
import com.lanvono.webapp.ObjectIndex;
import com.lanvono.webapp.ObjectList;
import com.lanvono.webapp.ObjectMerge;
import com.lanvono.webapp.ObjectPlaceMap;
import com.lanvono.webapp.ObjectPreference;
import com.lanvono.webapp.ObjectPrint;
import com.lanvono.webapp.ObjectSearch;
import com.lanvono.webapp.ObjectSelect;
import com.lanvono.webapp.ObjectTimesheet;
import com.lanvono.webapp.ObjectTreeview;
import com.lanvono.webapp.ObjectUpdate;
import com.lanvono.webapp.ObjectView;
import com.lanvono.webapp.ProcessForm;
import com.lanvono.webapp.ProcessList;
import com.lanvono.webapp.ProcessSearch;
import com.lanvono.webapp.ScriptEditor;
import com.lanvono.webapp.WebServicesFactory;
import com.lanvono.webapp.servlets.OAuth2Servlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.security.Principal;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Servlet utility tool class
 */
public final class ServletTool extends HTTPTool {
	/** Plain HTTP redirection type */
	public static final int REDIRECT_TYPE_HTTP = 0;
	/** JSON redirection type */
	public static final int REDIRECT_TYPE_JSON = 1;
	/** JavaScript redirection type */
	public static final int REDIRECT_TYPE_JS   = 2;
	
	/**
	 * Get request remote address from its attached request
	 * @param request HTTP request
	 * @return IP address
	 */
	public static String getRemoteAddr(HttpServletRequest request)
	{
		String ip = request.getHeader("X-Real-IP");
		return ip==null ? request.getRemoteAddr() : ip;
	}

	/** 
	 * Get HTTP cache max age
	 * @param g Grant
	 * @return Cache max age in seconds
	 */
	public static int getCacheMaxAge(Grant g)
	{
		return g.getIntParameter("CACHE_MAXAGE", 3600);
	}

	/**
	 * Set HTTP cache headers in response object
	 * @param response HTTP response
	 * @param maxAge Max cache age
	 * @deprecated
	 */
	@Deprecated
	public static void setHTTPCacheHeaders(HttpServletResponse response, int maxAge)
	{
		setHTTPCacheHeaders(null, response, maxAge);
	}

	/**
	 * Set HTTP cache headers in response object
	 * @param request HTTP request
	 * @param response HTTP response
	 * @param maxAge Max age
	 */
	public static void setHTTPCacheHeaders(HttpServletRequest request, HttpServletResponse response, int maxAge)
	{
		long d = System.currentTimeMillis();
		response.setDateHeader("Date", d);
		response.setDateHeader("Last-Modified", d);
		
		if (maxAge<=0) {
			response.setDateHeader("Expires", 0);
			if (request!=null && !request.isSecure()) {
				// Cache control headers are only set for non secure requests
				response.setHeader("Cache-Control", "private, max-age=0, no-cache, no-store, no-transform");
				response.setHeader("Pragma", "no-cache");
			}
		} else {
			// Fixed expiration date
			response.setDateHeader("Expires", d + 1000L*maxAge);
			if (request!=null && !request.isSecure()) {
				// Cache control headers are only set for non secure requests
				response.setHeader("Cache-Control", "private, max-age="+maxAge+", no-transform");
			}
		}
	}

	/**
	 * Set global HTTP headers
	 * @param request HTTP request
	 * @param response HTTP response
	 */
	public static void setHTTPHeaders(HttpServletRequest request, HttpServletResponse response)
	{
		setHTTPHeaders(request, response, null, 0);
	}

	/**
	 * Set HTTP headers for HTML
	 * @param request HTTP request
	 * @param response HTTP response
	 */
	public static void setHTTPHeadersForHTML(HttpServletRequest request, HttpServletResponse response)
	{
		setHTTPHeaders(request, response, getMimeTypeWithEncoding("text/html"), 0);
	}

	/**
	 * Set HTTP headers for JSON
	 * @param request HTTP request
	 * @param response HTTP response
	 */
	public static void setHTTPHeadersForJSON(HttpServletRequest request, HttpServletResponse response)
	{
		setHTTPHeaders(request, response, getMimeTypeWithEncoding("application/json"), 0);
	}

	/**
	 * Set HTTP headers for XML
	 * @param request HTTP request
	 * @param response HTTP response
	 */
	public static void setHTTPHeadersForXML(HttpServletRequest request, HttpServletResponse response)
	{
		setHTTPHeaders(request, response, getMimeTypeWithEncoding("text/xml"), 0);
	}

	/**
	 * Set HTTP headers for CSV
	 * @param request HTTP request
	 * @param response HTTP response
	 */
	public static void setHTTPHeadersForCSV(HttpServletRequest request, HttpServletResponse response)
	{
		setHTTPHeaders(request, response, getMimeTypeWithEncoding("text/csv"), 0);
	}

	/**
	 * Set HTTP headers for text
	 * @param request HTTP request
	 * @param response HTTP response
	 */
	public static void setHTTPHeadersForTXT(HttpServletRequest request, HttpServletResponse response)
	{
		setHTTPHeaders(request, response, getMimeTypeWithEncoding("text/plain"), 0);
	}

	/**
	 * Set HTTP headers for RSS
	 * @param request HTTP request
	 * @param response HTTP response
	 */
	public static void setHTTPHeadersForRSS(HttpServletRequest request, HttpServletResponse response)
	{
		setHTTPHeaders(request, response, getMimeTypeWithEncoding("application/rss+xml"), 0);
	}

	/**
	 * Set HTTP headers for JavaScript
	 * @param request HTTP request
	 * @param response HTTP response
	 * @param maxAge Max age
	 */
	public static void setHTTPHeadersForJS(HttpServletRequest request, HttpServletResponse response, int maxAge)
	{
		setHTTPHeaders(request, response, getMimeTypeWithEncoding("text/javascript"), maxAge);
	}
	
	/**
	 * Set HTTP headers for HTML cascading stylesheet
	 * @param request HTTP request
	 * @param response HTTP response
	 * @param maxAge Max age
	 */
	public static void setHTTPHeadersForCSS(HttpServletRequest request, HttpServletResponse response, int maxAge)
	{
		setHTTPHeaders(request, response, getMimeTypeWithEncoding("text/css"), maxAge);
	}

	/**
	 * Set HTTP headers for ZIP archive
	 * @param request HTTP request
	 * @param response HTTP response
	 */
	public static void setHTTPHeadersForZIP(HttpServletRequest request, HttpServletResponse response)
	{
		setHTTPHeaders(request, response, "application/zip", 0);
	}

	/**
	 * Set HTTP headers for PNG picture
	 * @param request HTTP request
	 * @param response HTTP response
	 * @param maxAge Max age
	 */
	public static void setHTTPHeadersForPNG(HttpServletRequest request, HttpServletResponse response, int maxAge)
	{
		setHTTPHeaders(request, response, "image/png", maxAge);
	}

	/**
	 * Set HTTP headers for JPG picture
	 * @param request HTTP request
	 * @param response HTTP response
	 * @param maxAge Max age
	 */
	public static void setHTTPHeadersForJPG(HttpServletRequest request, HttpServletResponse response, int maxAge)
	{
		setHTTPHeaders(request, response, "image/jpeg", maxAge);
	}

	/**
	 * Get HTTP method for request. Returns overriden method from X-HTTP-Method-Override header if found, real request method otherwise.
	 * @param request HTTP request
	 * @return Method name
	 */
	public static String getMethod(HttpServletRequest request) {
		String m = request.getHeader("X-HTTP-Method-Override");		
		return m == null ? request.getMethod() : m;
	}
	
	/**
	 * Clean the request URI (see {@link HTTPTool#cleanURI(String)})
	 * @param request HTTP request
	 * @return A clean URI
	 */
	public static String cleanURI(HttpServletRequest request)
	{
		return cleanURI(request.getRequestURI());
	}

	/**
	 * Convenient method to split a URI using '/' as separator (see {@link HTTPTool#split(String)})
	 * @param request HTTP request
	 * @return Array containing each part of the URI
	 */
	public static String[] split(HttpServletRequest request)
	{
		return split(request.getRequestURI());
	}

	/**
	 * Set global HTTP headers for various resources given their MIME type
	 * @param request HTTP request
	 * @param response HTTP response
	 * @param mimeType MIME type (not set if null)
	 * @param maxAge Max age (no cache headers if negative)
	 */
	public static void setHTTPHeaders(HttpServletRequest request, HttpServletResponse response, String mimeType, int maxAge)
	{
		AppLog.debug(ServletTool.class, "setHTTPHeaders", "[REQUEST] method "+getMethod(request)+" on "+request.getRequestURI()+" from "+getRemoteAddr(request)+" with session "+request.getSession().getId()+", [RESPONSE] "+(mimeType==null?"":" MIME type: " + mimeType)+ " max age: "+maxAge+" seconds");

		try {
			String encoding = request.getCharacterEncoding();
			if (Tool.isEmpty(encoding)) {
				// No character encoding: use the platform encoding to get input parameters
				request.setCharacterEncoding(Globals.getPlatformEncoding());
			}
			// Set the character encoding for the response
			response.setCharacterEncoding(Globals.getPlatformEncoding());
		} catch (Exception e) {
			AppLog.error(ServletTool.class, "setHTTPHeader", e.getMessage(), null, null);
		}

		if (maxAge>=0) {
			setHTTPCacheHeaders(request, response, maxAge);
		}

		// Content type is not set if no MIME type
		if (mimeType==null) return;

		response.setContentType(mimeType);
	}

	//-------------------------------------------------------------------------
	// Content length management
	//-------------------------------------------------------------------------

	/** 
	 * Set content length in HTTP response from bytes
	 * @param response HTTP response
	 * @param content Content
	 */
	public static void setContentLength(HttpServletResponse response, byte[] content)
	{
		try { response.setContentLength(content.length); } catch (Exception e) {}
	}

	/**
	 * Set content length in HTTP response from encoded string
	 * @param response HTTP response
	 * @param content Content
	 * @param encoding Encoding
	 * @see #setContentLength(HttpServletResponse, byte[])
	 */
	public static void setContentLength(HttpServletResponse response, String content, String encoding)
	{
		try { setContentLength(response, content.getBytes(encoding)); } catch (Exception e) {}
	}

	/**
	 * Set content length in HTTP response from string
	 * @param response HTTP response
	 * @param content Content
	 * @see #setContentLength(HttpServletResponse, String, String)
	 */
	public static void setContentLength(HttpServletResponse response, String content)
	{
		setContentLength(response, content, Globals.getPlatformEncoding());
	}

	//-------------------------------------
	// General information
	//-------------------------------------
	
	/**
	 * Get context path
	 * @param request HTTP request
	 * @return Context path
	 * @deprecated
	 */
	@Deprecated
	public static String getContextPath(HttpServletRequest request)
	{
		AppLog.deprecation(ServletTool.class, "getContextPath", "Globals.getContextPath", true);
		return Globals.getContextPath();
	}
	
	/**
	 * Is this a UI request
	 * @param request HTTP request
	 * @return True if the request is a UI request
	 */
	public static boolean isUIRequest(HttpServletRequest request)
	{
		String cp = Globals.getContextPath();
		return request.getRequestURI().startsWith(("/".equals(cp)?"":cp) + "/ui");
	}
	
	/**
	 * Is this an API request
	 * @param request HTTP request
	 * @return True if the request is an API request
	 */
	public static boolean isAPIRequest(HttpServletRequest request)
	{
		String cp = Globals.getContextPath();
		return request.getRequestURI().startsWith(("/".equals(cp)?"":cp) + "/api");
	}
	
	/**
	 * Is this a IO request
	 * @param request HTTP request
	 * @return True if the request is an IO request
	 */
	public static boolean isIORequest(HttpServletRequest request)
	{
		String cp = Globals.getContextPath();
		return request.getRequestURI().startsWith(("/".equals(cp)?"":cp) + "/io");
	}
	
	/**
	 * Is this a GIT request
	 * @param request HTTP request
	 * @return True if the request is a GIT request
	 */
	public static boolean isGitRequest(HttpServletRequest request) {
		String cp = Globals.getContextPath();
		return request.getRequestURI().startsWith(("/".equals(cp)?"":cp) + "/git");
	}
	
	/**
	 * Build base URL (server and context) of a servlet request
	 * @param request HTTP request
	 * @return Full URL
	 */
	public static String getBaseRequestURL(HttpServletRequest request)
	{
		String url = request.getRequestURL().toString();
		return url.substring(0, url.length() - request.getRequestURI().length()) + Globals.getContextPath();
	}

	/**
	 * Build full URL of a servlet request
	 * @param request HTTP request
	 * @return Full URL
	 */
	public static String getFullRequestURL(HttpServletRequest request)
	{
		String url = request.getRequestURL().toString();
		String qs = request.getQueryString();
		return qs!=null ? append(url, qs) : url; 
	}

	/**
	 * Build service URL from an servlet request
	 * @param request HTTP request
	 * @return server URL
	 */
	private static String buildServerURL(HttpServletRequest request)
	{
		// Try from global parameter
		String url = Globals.getApplicationURL();
		if (Tool.isEmpty(url)) {
			// Fallback on servlet request
			int port = request.getServerPort();
			String scheme = request.getScheme();
			url = scheme+"://"+request.getServerName() +
				((("http".equals(scheme) && port==80) || ("https".equals(scheme) && port==443)) ? "" : (":"+port));
		}
		return url;
	}
	
	/** 
	 * Get cached service URL (either from platform parameter or HTTP request)
	 * @param request HTTP request
	 * @return Server URL
	 */
	public static String getServerURL(HttpServletRequest request)
	{
		HttpSession session = request.getSession(false);
		if (session!=null) {
			String url = (String)session.getAttribute("SERVER_URL");
			if (url==null) {
				url = buildServerURL(request);
				session.setAttribute("SERVER_URL", url);
			}
			return url;
		} else {
			return buildServerURL(request);
		}
	}

	/** 
	 * Get cached context URL (either from platform parameter or HTTP request)
	 * @param request HTTP request
	 * @return Context URL
	 */
	public static String getContextURL(HttpServletRequest request)
	{
		HttpSession session = request.getSession(false);
		if (session!=null) {
			String url = (String)session.getAttribute("CONTEXT_URL");
			if (url==null) {
				url = getServerURL(request) + Globals.getContextPath();
				session.setAttribute("CONTEXT_URL", url);
			}
			return url;
		} else {
			return getServerURL(request) + Globals.getContextPath();
		}
	}

	/**
	 * Get request content type
	 * @param request HTTP request
	 * @return Mime type
	 */
	public static String getContentType(HttpServletRequest request)
	{
		String c = request.getContentType();
		if (Tool.isEmpty(c)) return "application/octet-stream";
		String[] cc = c.split(";");
		if (cc.length>1) return cc[0].toLowerCase().trim();
		return c.toLowerCase().trim();
	}
	
	/**
	 * Get request character set
	 * @param request HTTP request
	 * @return Character set
	 */
	public static String getCharset(HttpServletRequest request)
	{
		String c = request.getCharacterEncoding();
		if (!Tool.isEmpty(c)) return c.toUpperCase().trim();
		c = request.getContentType();
		if (Tool.isEmpty(c)) return "";
		String[] cc = c.split(";");
		for (int i=0; i<cc.length; i++)
			if (cc[i].toLowerCase().indexOf("charset")>=0)
				return cc[i].toUpperCase().trim();
		return "";
	}

	/**
	 * Set HTTP headers for export file
	 * @param response HTTP response
	 * @param media Media type (pdf, xls, doc)
	 * @param fileName Export file name
	 */
	public static void setHTTPExportMimeType(HttpServletResponse response, String media, String fileName)
	{
		// Default content-type
		response.setContentType(getMimeTypeFromMedia(media));
		// Default filename
		String f = fileName;
		if (f==null) f = "export";
		if (f.indexOf('.')==-1) f += "."+getExtensionFromMedia(media);
		// Attachement with filename
		response.setHeader("Content-Disposition", "attachment; filename=" + f);
	}

	/**
	 * Is SOAP request ?
	 * @param request HTTP servlet request
	 * @return true if the current request is an SOAP request
	 */
	public static boolean isSOAP(HttpServletRequest request)
	{
		return (request.getHeader("soapaction")!=null);
	}

	/**
	 * Is ajax request ?
	 * @param request HTTP servlet request
	 * @return true if the current request is an AJAX request
	 */
	public static boolean isAjax(HttpServletRequest request)
	{
		String r = request.getHeader("X-Requested-With");
		return (r!=null && ("XMLHttpRequest".equalsIgnoreCase(r) || "ajax".equalsIgnoreCase(r)));
	}

	/**
	 * Get user agent
	 * @param request HTTP servlet request
	 * @return Request user agent
	 */
	public static String getUserAgent(HttpServletRequest request)
	{
		String ua = request.getHeader("User-Agent");
		return ua==null ? "" : ua;
	}

	/**
	 * Is request from a browser ?
	 * @param request HTTP servlet request
	 * @param browser Requested browser
	 * @return true if the request is from the given browser
	 */
	public static boolean isBrowser(HttpServletRequest request, String browser)
	{
		return isBrowser(getUserAgent(request), browser);
	}
	
	/**
	 * Is request from Internet Explorer ?
	 * @param request HTTP servlet request
	 * @return true if the request is from Internet Explorer
	 */
	public static boolean isIE(HttpServletRequest request)
	{
		return isIE(getUserAgent(request));
	}

	/**
	 * Is request from FireFox ?
	 * @param request HTTP servlet request
	 * @return true if the request is from FireFox
	 */
	public static boolean isFirefox(HttpServletRequest request)
	{
		return isFirefox(getUserAgent(request));
	}

	/**
	 * Is request from Google Chrome ?
	 * @param request HTTP servlet request
	 * @return true if the request is from Google Chrome
	 */
	public static boolean isChrome(HttpServletRequest request)
	{
		return isChrome(getUserAgent(request));
	}

	/**
	 * Is request from Opera ?
	 * @param request HTTP servlet request
	 * @return true if the request is from Opera
	 */
	public static boolean isOpera(HttpServletRequest request)
	{
		return isOpera(getUserAgent(request));
	}

	/**
	 * Is request from Safari (or its mobile version) ?
	 * @param request HTTP servlet request
	 * @return true if the request is from Safari (or its mobile version)
	 */
	public static boolean isSafari(HttpServletRequest request)
	{
		return isSafari(getUserAgent(request));
	}

	/**
	 * Get Internet Explorer version for current request
	 * @param request HTTP servlet request
	 * @return IE version
	 */
	public static int getIEVersion(HttpServletRequest request)
	{
		return getIEVersion(getUserAgent(request));
	}

	/**
	 * Is max Internet Explorer version ?
	 * @param request HTTP servlet request
	 * @param maxVersion Max IE version
	 * @return true if the request is from not compatible with the given IE version
	 */
	public static boolean isIEMaxVersion(HttpServletRequest request, int maxVersion)
	{
		return isIEMaxVersion(getUserAgent(request), maxVersion);
	}

	/**
	 * Is request from a mobile browser using Webkit engine ?
	 * @param request HTTP servlet request
	 * @return true if the request is from a mobile browser using Webkit engine
	 */
	public static boolean isMobileWebkit(HttpServletRequest request)
	{
		return isMobileWebkit(getUserAgent(request));
	}

	/**
	 * Is request from a mobile browser (based on user agent) ?
	 * @param request HTTP servlet request
	 * @return true if the request is from a mobile browser
	 */
	public static boolean isMobileBrowser(HttpServletRequest request)
	{
		return isMobileBrowser(getUserAgent(request).toLowerCase());
	}

	//-------------------------------------------------------------------------
	// Request parameters raw access
	//-------------------------------------------------------------------------

	/**
	 * Get raw request parameter value. 
	 * An empty value is returned if no parameter is found or if the value is null (same answer for both situations)
	 * @param request HTTP servlet request
	 * @param name Parameter name
	 * @return Parameter value (empty when missing or null)
	 */
	public static String getParamValue(HttpServletRequest request, String name)
	{
		return getParamValue(request, name, "");
	}

	/**
	 * Get raw request parameter value using a default value when absent.
	 * @param request HTTP servlet request
	 * @param name Parameter name
	 * @param def Default value (when missing or null)
	 * @return Parameter value
	 */
	public static String getParamValue(HttpServletRequest request, String name, String def)
	{
		String val = request.getParameter(name);
		if(val == null) return def;

		// Correct encoding problems if encoding is not set
		if ("application/x-www-form-urlencoded".equalsIgnoreCase(request.getContentType()) && request.getCharacterEncoding()==null) {
			try {
				val = new String(val.getBytes("ISO-8859-1"), Globals.getPlatformEncoding());
			} catch (Exception e) {
				val = "";
			}
		}

		return val;
	}
	
	/**
	 * Get request parameter boolean value
	 * @param request HTTP servlet request
	 * @param name Parameter name
	 * @return Parameter value
	 */
	public static boolean getBooleanParamValue(HttpServletRequest request, String name)
	{
		return Tool.isTrue(getParamValue(request, name));
	}
	
	/**
	 * Get request parameter int value
	 * @param request HTTP servlet request
	 * @param name Parameter name
	 * @return Parameter value
	 */
	public static int getIntParamValue(HttpServletRequest request, String name)
	{
		return Tool.parseInt(getParamValue(request, name), 0);
	}
	
	/**
	 * Get request parameter long value
	 * @param request HTTP servlet request
	 * @param name Parameter name
	 * @return Parameter value
	 */
	public static long getLongParamValue(HttpServletRequest request, String name)
	{
		return Tool.parseLong(getParamValue(request, name), 0l);
	}
	
	/**
	 * Get request parameter float value
	 * @param request HTTP servlet request
	 * @param name Parameter name
	 * @return Parameter value
	 */
	public static float getFloatParamValue(HttpServletRequest request, String name)
	{
		return Tool.parseFloat(getParamValue(request, name), 0f);
	}
	
	/**
	 * Get request parameter double value
	 * @param request HTTP servlet request
	 * @param name Parameter name
	 * @return Parameter value
	 */
	public static double getDoubleParamValue(HttpServletRequest request, String name)
	{
		return Tool.parseDouble(getParamValue(request, name), 0.);
	}
	
	/**
	 * Get request parameter values
	 * @param request HTTP servlet request
	 * @param name Parameter name
	 * @return Parameter value
	 */
	public static String[] getParamValues(HttpServletRequest request, String name)
	{
		String[] vals =  request.getParameterValues(name);
		if(vals == null) vals = new String[0];
		
		// Correct encoding problems if encoding is not set
		if ("application/x-www-form-urlencoded".equalsIgnoreCase(request.getContentType()) && request.getCharacterEncoding()==null) {
			for(int i = 0; i < vals.length ; i++) {
				try {
					vals[i] = new String(vals[i].getBytes("ISO-8859-1"), Globals.getPlatformEncoding());
				} catch (Exception e) {}
			}
		}
		
		return vals;
	}

	/**
	 * Get request body
	 * @param request HTTP servlet request
	 * @return Body string
	 * @throws Exception
	 */
	public static String getRequestBody(HttpServletRequest request) throws Exception {
		return Tool.readStream(request.getInputStream(), Globals.getPlatformEncoding());
	}

	/**
	 * Get request body
	 * @param request HTTP servlet request
	 * @return Body byte array
	 * @throws Exception
	 */
	public static byte[] getRequestBodyAsByteArray(HttpServletRequest request) throws Exception {
		return Tool.readStreamToByteArray(request.getInputStream());
	}
	
	/**
	 * Get a cookie value
	 * @param request HTTP servlet request
	 * @param name Parameter name
	 * @return Cookie value
	 */
	public static String getCookieValue(HttpServletRequest request, String name)
	{
		Cookie[] cookies = request.getCookies();
		for(int i = 0; cookies != null && i < cookies.length; i++) {
			Cookie cookie = cookies[i];
			if(name.equals(cookie.getName()))
				return cookie.getValue();
		}
		return null;
	}
	
	/**
	 * Get mobile value from request
	 * The value is either from the mobile or _mobile parameters
	 * @param request HTTP servlet request
	 * @return The mobile value (empty or null if not specified)
	 */
	public static String getMobileFromRequest(HttpServletRequest request)
	{
		String mobile = getParamValue(request, "mobile");
		return Tool.isEmpty(mobile) ? getParamValue(request, "_mobile") : mobile;
	}

	/**
	 * Get scope value from request
	 * The value is either from the scope or _scope parameters
	 * @param request HTTP servlet request
	 * @return The scope value (empty or null if not specified)
	 */
	public static String getScopeFromRequest(HttpServletRequest request)
	{
		String scope = getParamValue(request, "scope");
		return Tool.isEmpty(scope) ? getParamValue(request, "_scope") : scope;
	}

	/**
	 * Get deeplink value from request
	 * The value is either from the deeplink or _deeplink parameters
	 * @param request HTTP servlet request
	 * @return The deeplink value (empty or null if not specified)
	 */
	public static String getDeepLinkFromRequest(HttpServletRequest request)
	{
		String deeplink = getParamValue(request, "deeplink");
		return Tool.isEmpty(deeplink) ? getParamValue(request, "_deeplink") : deeplink;
	}

	// Debug //
	/**
	 * Debug servlet HTTP request
	 * @param request HTTP servlet request
	 * @return Request debug string
	 */
	public static String debugHTTPRequest(HttpServletRequest request)
	{
		return debugHTTPRequest(request, true, false);
	}
	/**
	 * Debug servlet HTTP request
	 * @param request HTTP servlet request
	 * @param parameters Debug parameters
	 * @return Request debug string
	 */
	public static String debugHTTPRequest(HttpServletRequest request, boolean parameters)
	{
		return debugHTTPRequest(request, parameters, false);
	}
	/**
	 * Debug servlet HTTP request
	 * @param request HTTP servlet request
	 * @param parameters Debug parameters
	 * @param attributes Debug session attributes
	 * @return Request debug string
	 */
	public static String debugHTTPRequest(HttpServletRequest request, boolean parameters, boolean attributes)
	{
		StringBuilder dbg = new StringBuilder();
		
		dbg.append("Scheme : ["+request.getScheme()+"]\n");
		
		dbg.append("Port : ["+request.getServerPort()+"]\n");
		dbg.append("Hostname : ["+request.getServerName()+"]\n");
		
		dbg.append("Context path : ["+request.getContextPath()+"]\n");
		dbg.append("Request URI : ["+request.getRequestURI()+"]\n");
		dbg.append("Request URL : ["+request.getRequestURL()+"]\n");

		dbg.append("Query string : ["+request.getQueryString()+"]\n");
		dbg.append("Full URL : ["+getFullRequestURL(request)+"]\n");
		dbg.append("Base URL : ["+getBaseRequestURL(request)+"]\n");
		
		dbg.append("Method : ["+request.getMethod()+"]\n");
		
		dbg.append("Request encoding : ["+request.getCharacterEncoding()+"]\n");
		dbg.append("Request content type : ["+request.getContentType()+"]\n");
		dbg.append("Request content length : ["+request.getContentLength()+"]\n");

		dbg.append("Remote address : ["+request.getRemoteAddr()+"]\n");
		dbg.append("Remote host : ["+request.getRemoteHost()+"]\n");
		if (ServletTool.isUIRequest(request)) {
			dbg.append("Authentication type : ["+request.getAuthType()+"]\n");
			dbg.append("User login : ["+getLoginFromRequest(request, false)+"]\n");
			Principal p = request.getUserPrincipal();
			if (p!=null)
				dbg.append("User principal : ["+p.getName()+"]\n");
		}

		HttpSession s = request.getSession(false);
		dbg.append("Session : ["+(s!=null?s.getId():"")+"]\n");
		
		dbg.append("Cookies :\n");
		Cookie[] cookies = request.getCookies();
		for (int i=0; cookies!=null && i<cookies.length; i++)
			dbg.append("\t"+cookies[i].getName()+" = ["+cookies[i].getValue()+"]\n");
		
		dbg.append("Headers :\n");
		@SuppressWarnings("unchecked")
		Enumeration<String> headers = request.getHeaderNames();
		List<String> h = Collections.list(headers);
		Collections.sort(h);
		for (Iterator<String> ith = h.iterator(); ith.hasNext(); ) {
			String header = ith.next();
			@SuppressWarnings("unchecked")
			Enumeration<String> hv = request.getHeaders(header);
			List<String> hvl = Collections.list(hv);
			for (Iterator<String> itl = hvl.iterator(); itl.hasNext(); ) {
				dbg.append("\t"+header+" = ["+itl.next()+"]\n");
			}
		}
		if (parameters) {
			dbg.append("Parameters :\n");
			@SuppressWarnings("unchecked")
			Enumeration<String> params = request.getParameterNames();
			List<String> l = Collections.list(params);
			Collections.sort(l);
			for (Iterator<String> it = l.iterator(); it.hasNext(); ) {
				String param = it.next();
				String[] values = getParamValues(request, param);
				for(int i = 0; i < values .length; i++)
					dbg.append("\t"+param+"["+i+"] = ["+(values[i].length()>255 ? values[i].substring(0,254)+" (...)" : values[i])+"]\n");
			}
		}
		if (attributes) {
			HttpSession session = request.getSession(false);
			if(session != null) {
				dbg.append("Session attributes :\n");
				@SuppressWarnings("unchecked")
				Enumeration<String> attrs = session.getAttributeNames();
				List<String> l = Collections.list(attrs);
				Collections.sort(l);
				for(Iterator<String> it = l.iterator(); it.hasNext(); ) {
					String attr = it.next();
					Object value = session.getAttribute(attr);
					dbg.append("\t"+attr+" = ["+(value == null ? "null" : (value instanceof String ? value : "<"+value.getClass().getName()+">"))+"]\n" );
				}
			}
		}
		return dbg.toString();
	}

	//-------------------------------------------------------------------------
	// Cookies
	//-------------------------------------------------------------------------

	/**
	 * Get cookie value
	 * @param request HTTP servlet request
	 * @param name Cookie name
	 * @return Cookie value
	 */
	public static String getCookie(HttpServletRequest request, String name)
	{
		Cookie[] cookies = request.getCookies();
		for(int i = 0; cookies!=null && i < cookies.length ; i++)
			if(cookies[i].getName().equals(name))
				return cookies[i].getValue();
		return null;
	}

	/**
	 * Set cookie in HTTP response
	 * @param response HTTP response
	 * @param path Path
	 * @param name Name
	 * @param value Value
	 */
	public static void setCookie(HttpServletResponse response, String path, String name, String value)
	{
		setCookie(response, path, name, value, 365*24*60*60); // 1 year
	}	

	/**
	 * Set cookie in HTTP response
	 * @param response HTTP response
	 * @param path Path
	 * @param name Name
	 * @param value Value
	 * @param maxAge Max age
	 */
	public static void setCookie(HttpServletResponse response, String path, String name, String value, int maxAge)
	{
		setCookie(response, null, path, name, value, maxAge);
	}	

	/**
	 * Set cookie in HTTP response
	 * @param response HTTP response
	 * @param domain Domain
	 * @param path Path
	 * @param name Name
	 * @param value Value
	 * @param maxAge Max age
	 */
	public static void setCookie(HttpServletResponse response, String domain, String path, String name, String value, int maxAge)
	{
		Cookie cookie = new Cookie(name, value);
		cookie.setMaxAge(maxAge);
		cookie.setPath(Tool.isEmpty(path)?"/":path);
		if(domain != null && !Tool.isEmpty(domain)) {
			cookie.setDomain((domain.startsWith(".") ? "" : ".") + domain);
		}
		response.addCookie(cookie);
	}	

	/**
	 * Remove cookie from HTTP response
	 * @param request HTTP request
	 * @param response HTTP response
	 * @param name Name
	 */
	public static void removeCookie(HttpServletRequest request, HttpServletResponse response, String name)
	{
		Cookie[] cookies = request.getCookies();
		for(int i = 0; cookies != null && i < cookies.length; i++) {
			Cookie cookie = cookies[i];
			if(cookie.getName().equals(name)) {
				cookie.setValue("");
				cookie.setDomain("");
				cookie.setPath("/");
				cookie.setMaxAge(0);
				response.addCookie(cookie);
			}
		}
	}

	/**
	 * Get client ID for current session (either from session or create client ID cookie)
	 * @param request HTTP request
	 * @param response HTTP response
	 * @return Client ID
	 */
	public static String getClientId(HttpServletRequest request, HttpServletResponse response)
	{
		HttpSession session = request.getSession();
		String id = (String) session.getAttribute( "CLIENTID" );
		if ( id == null ) {
			// Get from cookie
			id = ServletTool.getCookie(request, "_clientid");
			if ( id == null ) {
				// Not here, creates it
				id = Tool.randomString(20, true) + "_" + new java.util.Date().getTime();
				ServletTool.setCookie(response, null, "_clientid", id);
			}
			session.setAttribute("CLIENTID", id);
		}
		return id;
	}
	//-------------------------------------------------------------------------
	// Object specific request management
	//-------------------------------------------------------------------------

	/**
	 * Sets object filters given a servlet request and servlet parameters
	 * @param obj object
	 * @param params request parameters
	 */
	public static void setObjectFiltersFromRequest(ObjectDB obj, ServletParameters params)
	{
		setObjectFiltersFromRequest(obj, params, null);
	}

	/**
	 * Sets object filters given a servlet request and servlet parameters
	 * @param obj object
	 * @param params request parameters
	 * @param dotReplacement alternate dot replacement (internal for composite foreign keys)
	 */
	public static void setObjectFiltersFromRequest(ObjectDB obj, ServletParameters params, String dotReplacement)
	{
		obj.resetFilters();
		obj.resetGroupBy(params.hasPrefixParameters("group__"), params.hasPrefixParameters("order__"));

		for(int i = 0; i < obj.getFields().size(); i++) {
			ObjectField f = obj.getField(i);
			String name = null;
			if (dotReplacement!=null) {
				String n = f.getFullInput().replace(".", dotReplacement);
				if (params.hasFilterParam(n))
					name = n;
			}
			if (name==null && params.hasFilterParam(f.getFullInput()))
				name = f.getFullInput();
			if (name!=null)
				setObjectFilterFromRequest(obj, params, f, name);
		}
	}

	/**
	 * Sets a field filter given servlet parameters
	 * @param obj object
	 * @param params request parameters
	 * @param field field
	 * @param fieldParamName field param name
 	 */
	private static void setObjectFilterFromRequest(ObjectDB obj, ServletParameters params, ObjectField field, String fieldParamName)
	{
		if(field.getType() == ObjectField.TYPE_ENUM || field.getType() == ObjectField.TYPE_ENUM_MULTI) {
			String[] filters = params.getParameters(fieldParamName);
			if(Tool.isEmpty(filters)) {
				String filter = params.getParameter(fieldParamName);
				if(!Tool.isEmpty(filter)) {
					try {
						JSONArray a = new JSONArray(filter);
						String f = "";
						for(int k = 0; k < a.length(); k++)
							f += (k > 0 ? ";" : "") + a.getString(k);
						field.setFilter(f);
					} catch (Exception e) {
						field.setFilter(filter);
					}
				}
			} else if(filters.length == 1 && ("is null".equals(filters[0]) || "is not null".equals(filters[0]))) {
				// Null enum
				field.setFilter(filters[0]);
			} else {
				// Multi-filter
				field.setMultiFilter(filters);
			}
		} else if(field.getType() == ObjectField.TYPE_DATE || field.getType() == ObjectField.TYPE_DATETIME || field.getType() == ObjectField.TYPE_TIME) {
			// Date/time filter as single value or min,max range
			String d = params.getParameter(fieldParamName);
			
			field.setFilter("%");
			if(!Tool.isEmpty(d)) {
				d = d.replace(';', ',');
				if(d.indexOf(',') >= 0) {
					String[] ds = d.split(",");
					if(!Tool.isEmpty(ds[0])) field.setFilterDateMin(Tool.isEmpty(ds[0]) ? "%" : ds[0]);
					if(ds.length > 1 && !Tool.isEmpty(ds[1])) field.setFilterDateMax(Tool.isEmpty(ds[1]) ? "%" : ds[1]);
				} else {
					field.setFilterDateMin(d);
					field.setFilterDateMax(d);
				}
			} else {
				String dmin = params.getParameter("dmin__" + fieldParamName);
				if(!Tool.isEmpty(dmin)) field.setFilterDateMin(dmin);
				String dmax = params.getParameter("dmax__" + fieldParamName);
				if(!Tool.isEmpty(dmax)) field.setFilterDateMax(dmax);
			}
		} else if(field.getType() == ObjectField.TYPE_BOOLEAN) {
			String filter = params.getParameter(fieldParamName);
			if(!Tool.isEmpty(filter)) field.setFilter(Tool.isTrue(filter) ? "1" : "0");
		} else if(field.getType() == ObjectField.TYPE_GEOCOORDS) {
			String filter = params.getParameter(fieldParamName);
			if(!Tool.isEmpty(filter)) field.setFilter(filter.replace(",", ";"));
		} else {
			// Standard filter
			String filter = params.getParameter(fieldParamName);
			if(!Tool.isEmpty(filter)) field.setFilter(filter);
		}
		
		String o = params.getParameter("order__" + fieldParamName);
		if(o != null) {
			int order = Tool.parseInt(o, 0);
			boolean desc = params.getBooleanParameter("desc__" + fieldParamName);
			field.setOrder( desc ? -order : order);
		}
		
		String g = params.getParameter("group__" + fieldParamName);
		if(g != null)  {
			//Update field group by order (and group by order for others fields)
			field.setGroupByOrder(Tool.parseInt(g, 0), obj);
		}
	}

	/**
	 * Get row ID from request
	 * For backward compatibility the 'row_id' value will always be checked (and returned)
	 * @param obj Object
	 * @param request HTTP request
	 * @return Row ID (primary key)
	 */
	public static String getRowIdFromRequest(ObjectDB obj, HttpServletRequest request)
	{
		String rowId = null;
		if (obj!=null)
			rowId = getParamValue(request, obj.getRowIdField().getName());
		if (Tool.isEmpty(rowId))
			rowId = getParamValue(request, "row_id");
		return rowId;
	}
	/**
	 * Get row ID from request
	 * For backward compatibility the 'row_id' value will always be checked (and returned)
	 * @param obj Object
	 * @param params Servlet parameters
	 * @return Row ID (primary key)
	 */
	public static String getRowIdFromParameters(ObjectDB obj, Parameters params)
	{
		String rowId = null;
		if (obj!=null)
			rowId = params.getParameter(obj.getRowIdField().getName());
		if (Tool.isEmpty(rowId))
			rowId = params.getParameter("row_id");
		return rowId;
	}

	/**
	 * Select object with specified row ID
	 * @param obj Object to select
	 * @param rowId Row ID
 	 * @param context Selection context
 	 * @throws GetException if the object cannot be selected
	 */
	public static void selectObjectContext(ObjectDB obj, String rowId, int context) throws GetException
	{
		String previousRowId = obj.getRowId();
		if(Tool.isEmpty(rowId)) rowId = obj.getRowId();
		if(Tool.isEmpty(rowId)) rowId = ObjectField.DEFAULT_ROW_ID;
		// reset row if empty or changed
		if (Tool.isEmpty(previousRowId) || !previousRowId.equals(rowId)) {
			if (!obj.selectWithoutFilters(rowId, false))
				throw new GetException("Unable to get row ID "+rowId+" for object "+obj.getName());
				JSONTool.initWebService(obj, context, null, true, null); // Set related fields (includes foreign keys)
		}
	}

	/**
	 * Set object fields values from servlet parameters.
	 * Warning alert will not get the new values (new/update/etc.) and will then not work properly if object row is not selectd.
	 * @param obj Object
	 * @param params Servlet parameters
	 * @param dotReplacement Dot replacement
	 * @throws GetException if the object cannot be get
	 */
	public static void setObjectFieldsFromParameters(ObjectDB obj, Parameters params, String dotReplacement) throws GetException
	{
		int context = params.getIntParameter("context");
		boolean ctxList = (context==ObjectCore.CONTEXT_LIST || context==ObjectCore.CONTEXT_PANELLIST);
		
		// First step: foreign key
		for (int i=0; i<obj.getFields().size(); i++) {
			ObjectField f = obj.getField(i);
			if (f.isForeignKey()) {
				String n = dotReplacement==null ? f.getFullInput() : f.getFullInput().replaceAll("\\.", dotReplacement);
				String[] v = params.getParameters(n);
				String id = v==null ? null : (v.length>0 ? v[0] : "");
				if (f.isForbidden()
				||  !obj.isFieldUpdatable(f, ctxList, true)
				|| ((id!=null) && !obj.populateForeignKey(f.getName(), id, true, id.length()==0)))
					params.remove(n); // Ignore FK field or invalid foreign key
			}
		}

		// Second step: value
		for (int i=0; i<obj.getFields().size(); i++) {
			ObjectField f = obj.getField(i);
			if(obj.isFieldForbidden(f)) continue;

			if (!obj.isFieldUpdatable(f, ctxList, true) && !f.isTimestampField() && f.getStateModel()==null) continue;

			String n = dotReplacement==null ? f.getFullInput() : f.getFullInput().replaceAll("\\.", dotReplacement);
			String[] v = params.getParameters(n);
			Parameters.DocParam doc = params.getDocument(n);
			if (v!=null && doc==null && f.isDocument() && v.length>0 && v[0].startsWith("id|")) {
				// A file object of a REST JSON body: id|<id>|name|<name>|content|<base64>
				String[] d = v[0].split("\\|", 6);
				if (d.length==6) {
					v = new String[] { d[1] };
					params.setParameter(n, d[1]);
					try {
						doc = params.setDocument(n, d[3], Base64Tool.decode(d[5]), null);
					} catch (FileSizeException e) {
						doc = null;
					}
				}
			}
			if (v==null) {
				if (f.isDocument()) {
					// Support documents values in <id, name, content>
					String id = params.getParameter(n+"[id]");
					String name = params.getParameter(n+"[name]");
					if (id!=null && name!=null) {
						String content = params.getParameter(n+"[content]");
						v = new String[] { id };
						params.setParameter(n, id);
						try {
							doc = params.setDocument(n, name, Base64Tool.decode(content), null);
						} catch (FileSizeException e) {
							doc = null;
						}
					}
				} else if (f.getType()==ObjectField.TYPE_OBJECT) {
					// Support values in <object, row_id>
					String object = params.getParameter(n+"[object]");
					String row_id = params.getParameter(n+"[row_id]");
					if (object!=null && row_id!=null)
						v = new String[] { "object|" + object.trim() + "|row_id|" + row_id.trim() };
				}
			}
			if(v != null)
				setObjectField(obj, f, v, doc);
		}
	}

	/**
	 * Set object field value from servlet parameters
	 * Warning alert will not get the new values (new/update/etc.) and will then not work properly if object row is not selectd.
	 * @param obj Object
	 * @param field Field
	 * @param vals Values
	 * @param doc Documents
	 */
	private static void setObjectField(ObjectDB obj, ObjectField field, String[] vals, Parameters.DocParam doc)
	{
		if(Tool.isEmpty(vals)) return;
		String val = vals[0];

		if(field.getType() == ObjectField.TYPE_NOTEPAD) {
			//Notepad handling
			String notepad = field.getValue();
			if(!Tool.isEmpty(val)) {
				if ( !Tool.isEmpty(notepad) && val.length()>notepad.length() && val.endsWith(notepad) )
					field.setValue(val);
				else
					field.addNotepad(obj.getGrant().getFullName(), val);
			}
		} else if(Tool.isEmpty(val)) {
			//Everything should be treated as a String in an user request
			field.setValue("");
		} else if(field.getType() == ObjectField.TYPE_DATE) {
			val = Tool.toServiceDate(val, obj.getGrant().getDateFormat());
			field.setValue(val);
		} else if(field.getType() == ObjectField.TYPE_DATETIME) {
			val = Tool.toServiceDatetime(val, obj.getGrant().getDateFormat());
			field.setValue(val);
		} else if(field.getType() == ObjectField.TYPE_BOOLEAN) {
			if(val != null && val.length() > 0) val = Tool.isTrue( val ) ? "1" : "0" ;
			field.setValue(val);
		} else if(field.getType() == ObjectField.TYPE_ENUM_MULTI) {
			try {
				// JSON array of values joined as a list of ";" separated values
				JSONArray a = new JSONArray(vals[0]);
				val = "";
				for(int k = 0; k < a.length(); k++)
					val += (k == 0 ? "" : ";") + a.getString(k);
				field.setValue(val);
			} catch (Exception e) {
				// Not a JSON array: join the non empty values with ";"
				val = "";
				for(int k = 0; k < vals.length; k++)
					if(!Tool.isEmpty(vals[k])) val += (val.length() == 0 ? "" : ";") + vals[k];
				field.setValue(val);
			}
		} else if(field.getType() == ObjectField.TYPE_OBJECT) {
			// Check if input value is a string in the form "object|x_object|row_id|xxxxxxxxxx|"
			if(val.indexOf('|') > 0) {
				String[] v = val.split("\\|", -1);
				String objectName = "";
				String rowId = "";
				for(int k = 0; k < v .length; k += 2) {
					if ("object".equals(v[k])) objectName = v[k+1];
					else if("row_id".equals(v[k]) || "id".equals(v[k])) rowId = v[k+1];
				}
				field.setValue(objectName+":"+rowId);
			} else field.setValue(val);
		} else if(field.getType() == ObjectField.TYPE_LONG_STRING && ObjectField.RENDERING_JSON.equals(field.getRendering())) {
			// JSON object or array
			try {
				 field.setValue(new JSONObject(val).toString(4));
			} catch (Exception e) {
				 try {
					 field.setValue(new JSONArray(val).toString(4));
				 } catch (Exception e2) {
					 field.setValue(val);
				 }
			}
		} else if(field.isDocument()) {
			if ( doc != null ) {
				if ( Tool.isEmpty(doc.path) ) {
					field.setValue("");
				} else {
					DocumentDB d;
					if (doc.tmpFile!=null)
						d = new DocumentDB(val, doc.path, doc.tmpFile, obj.getName(), field.getName(), obj.getRowId());
					else
						d = new DocumentDB(val, doc.path, doc.data, obj.getName(), field.getName(), obj.getRowId());
					field.setValue(val);
					field.setDocument(d);
					if (doc.error!=null)
						d.setError(doc.error);
				}
			} else {
				field.setValue(val);
			}
		} else if(field.getType() == ObjectField.TYPE_GEOCOORDS) {
			field.setValue(val.replace(",", ";"));
		} else field.setValue(val);
	}

	/**
	 * Get login from HTTP request
	 * @param request HTTP request
	 * @param force Force determination without looking at session
	 * @return login or null if no login found
	 */
	public static String getLoginFromRequest(HttpServletRequest request, boolean force)
	{
		HttpSession session = request.getSession();
		String login = null;
		boolean uiRequest = isUIRequest(request);
		
		if (uiRequest) {
			// Force determination
			if (force) session.removeAttribute( "LOGIN" );
			// Get current login from session if any
			login = (String)session.getAttribute("LOGIN");
			if ( !Tool.isEmpty( login ) ) return login;
		}

		// Logged by servlet container
		login = request.getRemoteUser();
		if ( !Tool.isEmpty( login ) ) return login;

		if (uiRequest) {
			// User token
			String token = (String) session.getAttribute("USER_TOKEN");
			if ( !Tool.isEmpty(token)) {
				String expiry = null;
				UserToken utk = (UserToken)Grant.getSystemAdmin().getTmpObject("UserToken");
				synchronized(utk) {
				try {
					if (utk.selectFromToken(token, "UI")) {
						expiry = utk.getFieldValue("utk_expirydate");
						login = utk.getFieldValue("utk_usr_id.usr_login");
						if (Tool.isEmpty(login) || Tool.isEmpty(expiry) || Tool.diffDatetime(Tool.getCurrentDateTime(),expiry)<0)
							throw new Exception("Invalid or expired user token"); 
						AppLog.log("ICORED0001", ServletTool.class, "getLoginFromRequest", "Got login " + login + " from valid and non expired user token");
					} else {
						throw new Exception("User token not found"); 
					}
				} catch (Exception err) {
					session.removeAttribute("USER_TOKEN");
					try { utk.clearToken(token); } catch (Exception ignored) {}
					login = null;
					AppLog.log("WCORED0001", ServletTool.class, "getLoginFromRequest", err.getMessage(), (Exception) null);
				}
				}
			}
			if ( !Tool.isEmpty(login) ) return login;
		}
		
		// Logged by servlet application (if any)
		Object l = session.getAttribute("AUTH_LOGIN");
		login = l!=null ? l.toString() : null;
	
		// Logged by OAuth2
		if (Tool.isEmpty(login) && Globals.useOAuth2()) {
			l = session.getAttribute("OAUTH2_LOGIN");
			login = l!=null ? l.toString() : null;
		}
		
		// Logged by SAML
		if (Tool.isEmpty(login) && Globals.useSAML()) {
			l = session.getAttribute("SAML_LOGIN");
			login = l!=null ? l.toString() : null;
		}
		
		// Logged through LDAP (if any)
		if (Tool.isEmpty(login) && Globals.useLDAP()) {
			l = session.getAttribute("LDAP_LOGIN");
			login = l!=null ? l.toString() : null;
		}
		
		// Logged through Crowd (if any)
		if (Tool.isEmpty(login) && Globals.useCrowd()) {
			l = session.getAttribute("CROWD_LOGIN");
			login = l!=null ? l.toString() : null;
		}
		
		// Call grant hook
		if (!Tool.isEmpty(login)) {
			try {
				login = ScriptedGrantHooks.parseAuth(Grant.getSystemAdmin(), login);
			} catch (Exception e) {
				AppLog.log("ECORED0001", ServletTool.class, "getLoginFromRequest", "Error in parseAuth grant hook", e);
			}
		}
		
		return login;
	}
	
	//-------------------------------------------------------------------------
	// Content include
	//-------------------------------------------------------------------------

	/**
	 * Generate JSP include directive string to be included in the code by the {@link #processContent(String, Writer, HttpServletRequest, HttpServletResponse)} method
	 * @param url Included URL
	 * @return Template String
	 */
	public static String jspInclude(String url)
	{
		 return "[jspinclude:" + url + "]\n";
	}

	/**
	 * Parse content string and replace jsp include directives (see {@link #jspInclude(String)}) to produce the final content
	 * @param content Content string
	 * @param out Output writer
	 * @param request HTTP request
	 * @param response HTTP response
	 * @throws Exception
	 */
	public static void processContent(String content, Writer out, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		int i  = content.indexOf("[jspinclude:");
		if (i>=0) {
			int start = 0;
			while (i>=0) {
				int sep = content.indexOf(":", i) + 1;
				int end = content.indexOf("]", i);

				out.write(content.substring(start, i));
				out.flush();

				String include = content.substring(sep, end);
				try {
					request.getRequestDispatcher(include).include(request, response);
					out.flush();
				} catch (Exception e) {
					out.write("<!-- Include error for "+include+": "+Tool.toHTML(e.getMessage())+" -->");
				}

				start = end+1;
				i = content.indexOf("[jspinclude:", start);

				if(i < 0) {
					out.write(content.substring(start));
					out.flush();
				}
			}
		} else {
			out.write(content);
			out.flush();
		}
	}

	//-------------------------------------------------------------------------
	// Session objects initialization (grant and pages)
	//-------------------------------------------------------------------------

	/**
	 * Get user token data (request origin and user agent)
	 * @param request HTTP request
	 * @param response HTTP response
	 * @return Token data
	 */
	public static JSONObject getTokenData(HttpServletRequest request, HttpServletResponse response) {
		return new JSONObject().put("origin", getRemoteAddr(request)).put("useragent", getUserAgent(request));
	}
	
	/**
	 * Get current user grant from servlet objects (even the session or create it)
	 * @param request HTTP request
	 * @param response HTTP response
	 * @return User grant
	 * @throws Exception
	 */
	public static Grant getGrant(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		return getGrant(request, response, true);
	}
	public static Grant getGrant(HttpServletRequest request, HttpServletResponse response, boolean create) throws AuthenticationException, InactiveUserException, MaxSessionsReachedException, MaxUsersReachedException
	{
		Grant g = null;
		HttpSession session = request.getSession();
		synchronized (session) { // Prevent race conditions in AJAX requests
			g = getGrant(session);
			if (create) {
				if(g == null) g = new Grant();
				if (!g.isLoaded()) {
					String login = getLoginFromRequest(request, true);
					if ( Tool.isEmpty( login ) ) {
						session.removeAttribute("theGrant");
						throw new AuthenticationException( "Unable to get login from request" );
					}
					if (!g.init(login, request, 1) || g.getStatus()!=1)
						throw new InactiveUserException(login);

					// Check max sessions for specific rights 
					int max = g.getIntParameter("MAX_SESSIONS_USER",0);
					if (max > 0) {
						int nb = Platform.countSessions(false, g.getLogin(), false);
						if (nb > max) throw new MaxSessionsReachedException(g.getLogin(), max);
					}
					// Check floating license
					if (!LicenseTool.checkFloatingLicense(g)) throw new MaxUsersReachedException();
					
					if (Globals.useUserTokens("UI") && session.getAttribute("USER_TOKEN")==null) {
						Grant sys = Grant.getSystemAdmin();
						try {
							UserToken utk = (UserToken)sys.getTmpObject("UserToken");
							String token;
							synchronized(utk) { token = utk.createTokenForLogin(login, "UI", getTokenData(request, response)); }
							session.setAttribute("USER_TOKEN", token);
							setCookie(response, HTMLTool.getRoot(), "LANVONO_USERTOKEN", token);
						} catch (Exception err) {
							AppLog.warning(ServletTool.class, "getGrant", err.getMessage(), null, sys);
							session.removeAttribute("USER_TOKEN");
							removeCookie(request, response, "LANVONO_USERTOKEN");
						}
					}
					int authMeth = g.getAuthMethod();
					g.setForcedChangePassword((authMeth==0 || authMeth==1) && g.getFlagParameter("FORCE_CHANGE_PASSWORD"));
					session.setAttribute("theGrant", g); // Set grant in session only when init completed
				} else {
					if (!LicenseTool.isLicensed()) g.limitLicenseRights();
				}
			}
		}

		return g;
	}

	/**
	 * Get user grant from session (or null if no grant)
	 * @param session HTTP session
	 * @return User grant or null if no grant
	 */
	public static Grant getGrant(HttpSession session)
	{
		return (Grant)session.getAttribute("theGrant");
	}

	/**
	 * Get current public (anonymous) user grant from servlet objects (even the session or create it)
	 * @param request HTTP request
	 * @param response HTTP response
	 * @return Public user grant
	 */
	public static Grant getPublicGrant(HttpServletRequest request, HttpServletResponse response)
	{
		return getPublicGrant(request, response, true);
	}
	public static Grant getPublicGrant(HttpServletRequest request, HttpServletResponse response, boolean create)
	{

		Grant g = null;
		HttpSession session = request.getSession();
		synchronized (session) { // Prevent race conditions in AJAX requests
			g = getPublicGrant(session);
			if(create) {
				if(g == null) g = new Grant();
				if(!g.isLoaded()) g.init(Globals.getPublicLogin(), request, 2);
				session.setAttribute("thePublicGrant", g);
			}
		}

		return g;
	}

	/**
	 * Get public grant from session (or null if no grant)
	 * @param session HTTP session
	 * @return Public grant or null if no grant
	 */
	public static Grant getPublicGrant(HttpSession session)
	{
		return (Grant)session.getAttribute("thePublicGrant");
	}

	/**
	 * Get current treeview object from session
	 * @param request HTTP request
	 * @param response HTTP response
	 * @return Treeview instance
	 * @throws Exception
	 */
	public static com.lanvono.webapp.ObjectTreeview getTreeview(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		ObjectTreeview otv = null;
		HttpSession session = request.getSession();
		synchronized (session) { // Prevent race conditions in AJAX requests
			otv = (ObjectTreeview)session.getAttribute("theTreeview");
			if (otv==null) {
				otv = new ObjectTreeview();
				otv.init(getGrant(request, response));
				session.setAttribute("theTreeview", otv);
			}
		}
		return otv;
	}

	/**
	 * Has HTML page in session ?
	 * @param request HTTP request
	 * @return Session has a page ?
	 */
	public static boolean hasPage(HttpServletRequest request)
	{
		HTMLPage p = getPage(request.getSession());
		return (p!=null && p.getGrant()!=null);
	}

	/**
	 * Get HTML page from servlet objects (even the session or create it)
	 * @param request HTTP request
	 * @param response HTTP response
	 * @return Current page
	 * @throws Exception
	 */
	public static HTMLPage getPage(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		return getPage(request, response, true, true);
	}
	public static HTMLPage getPage(HttpServletRequest request, HttpServletResponse response, boolean load, boolean full) throws AuthenticationException, InactiveUserException, MaxSessionsReachedException, MaxUsersReachedException
	{
		Platform.waitAccess();

		HTMLPage p = null;
		HttpSession session = request.getSession();
		synchronized(session) { // Prevent race conditions in AJAX requests
			Grant g = getGrant(session);
			if(g == null) g = getGrant(request, response, true);
			p = getPage(session);
			if ( load && (p==null || !p.isLoaded(g)) ) {
				//If null or wrong Grant (ie login changed) then force new page
				p = new HTMLPage();
				session.setAttribute("thePage", p);
				
				ObjectCrosstab objCrosstab = new ObjectCrosstab();
				session.setAttribute("theCrosstab", objCrosstab);
				ObjectGraph objGraph = new ObjectGraph();
				session.setAttribute("theGraph", objGraph);
				ObjectPrint objPrint  = new ObjectPrint();
				session.setAttribute("thePrint", objPrint);
				ObjectDocument objDoc = new ObjectDocument();
				session.setAttribute("theDoc", objDoc);

				if (full) {
					ObjectSearch objSearch  = new ObjectSearch();
					session.setAttribute("theSearch", objSearch);
					ObjectList objList  = new ObjectList();
					session.setAttribute("theList", objList);
					ObjectForm objForm  = new ObjectForm();
					session.setAttribute("theForm", objForm);
					ObjectUpdate objUpdate  = new ObjectUpdate();
					session.setAttribute("theUpdate", objUpdate);
					ObjectSelect objSelect  = new ObjectSelect();
					session.setAttribute("theSelect",objSelect);
					ObjectDataMap objDataMap  = new ObjectDataMap();
					session.setAttribute("theDataMap", objDataMap);
					ObjectView objView  = new ObjectView();
					session.setAttribute("theView", objView);
					ObjectIndex objIndex  = new ObjectIndex();
					session.setAttribute("theIndex", objIndex);
					ObjectImportExport objImpExp  = new ObjectImportExport();
					session.setAttribute("theImpExp", objImpExp);
					ObjectTimesheet objTimesheet = new ObjectTimesheet();
					session.setAttribute("theTimesheet", objTimesheet);
					ObjectPreference objPref = new ObjectPreference();
					session.setAttribute("theObjPref", objPref);
					ObjectMerge objMerge  = new ObjectMerge();
					session.setAttribute("theMerge", objMerge);
					ObjectPlaceMap objPlaceMap = new ObjectPlaceMap();
					session.setAttribute("thePlaceMap", objPlaceMap);
					
					ProcessSearch pcsSearch = new ProcessSearch();
					session.setAttribute("pcsSearch", pcsSearch);
					ProcessList pcsList = new ProcessList();
					session.setAttribute("pcsList", pcsList);
					ProcessForm pcsForm = new ProcessForm();
					session.setAttribute("pcsForm", pcsForm);
					
					ScriptEditor scriptEditor = new ScriptEditor();
					session.setAttribute("theScriptEditor", scriptEditor);
	
					Modeler modeler = new Modeler();
					session.setAttribute("theModeler", modeler);
	
					Navigator nav = new Navigator();
					session.setAttribute("theNav", nav);
										
					p.init( g, session, objSearch, objList, objForm, objUpdate, objSelect, objDataMap, objView, objIndex, objImpExp, objCrosstab, objGraph, objPrint, objDoc, objTimesheet, objPref, objMerge, objPlaceMap, pcsSearch, pcsList, pcsForm, scriptEditor, modeler, nav );
					
					nav.unserialize();
				} else {
					p.init( g, session, objCrosstab, objGraph, objPrint, objDoc );
				}
			}
		}
		return p;
	}

	/**
	 * Get HTML page from session (or null if none)
	 * @param session HTTP session
	 * @return Page or null if no page
	 */
	public static HTMLPage getPage( HttpSession session )
	{
		return (HTMLPage)session.getAttribute("thePage");
	}

	/**
	 * Has Public HTML page in session ?
	 * @param request HTTP request
	 * @return Session has a public page ?
	 */
	public static boolean hasPublicPage(HttpServletRequest request)
	{
		HTMLPage p = getPublicPage(request.getSession());
		return (p!=null && p.getGrant()!=null);
	}
	
	/**
	 * Get public HTML page from servlet objects (even the session or create it)
	 * @param request HTTP request
	 * @param response HTTP response
	 * @return Current page
	 */
	public static HTMLPage getPublicPage(HttpServletRequest request, HttpServletResponse response)
	{
		return getPublicPage(request, response, true);
	}
	public static HTMLPage getPublicPage(HttpServletRequest request, HttpServletResponse response, boolean load)
	{
		Platform.waitAccess();

		HttpSession session = request.getSession();
		synchronized(session) { // Prevent race conditions in AJAX requests
			Grant g = getPublicGrant(request, response, true);
			HTMLPage p = getPublicPage(session);
			if ( load && (p==null || !p.isLoaded(g)) )
			{
				p = new HTMLPage();
				session.setAttribute("thePublicPage", p);

				ObjectCrosstab objCrosstab = new ObjectCrosstab();
				session.setAttribute("thePublicCrosstab", objCrosstab);
				ObjectGraph objGraph = new ObjectGraph();
				session.setAttribute("thePublicGraph", objGraph);
				ObjectPrint objPrint = new ObjectPrint();
				session.setAttribute("thePublicPrint", objPrint);
				ObjectDocument objDoc = new ObjectDocument();
				session.setAttribute("thePublicDoc", objDoc);
				
				p.init( g, session, objCrosstab, objGraph, objPrint, objDoc );
			}
			return p;
		}
	}

	/**
	 * Get public HTML page from session (or null if none)
	 * @param session HTTP session
	 * @return Page or null if no page
	 */
	public static HTMLPage getPublicPage( HttpSession session )
	{
		return (HTMLPage)session.getAttribute("thePublicPage");
	}

	/**
	 * Send HTTP bad request (400) response
	 * @param request HTTP servlet request
	 * @param response HTTP servlet response
	 * @param data Content to serve to the client
	 */
	public static void badRequest(HttpServletRequest request, HttpServletResponse response, Object data)
	{
		responseWithStatus(request, response, data, HttpServletResponse.SC_BAD_REQUEST, null);
	}
	
	/**
	 * Send HTTP unauthorized (401) response
	 * @param request HTTP servlet request
	 * @param response HTTP servlet response
	 * @param data Content to serve to the client
	 * @param requestAuthentication Request (Basic) authentication
	 */
	public static void unauthorized(HttpServletRequest request, HttpServletResponse response, Object data, boolean requestAuthentication)
	{
		HashMap<String, String> headers = null;
		if (requestAuthentication) {
			headers = new HashMap<String, String>();
			String app = Globals.getApplicationName();
			headers.put("WWW-Authenticate", "Basic realm=\"" + (Tool.isEmpty(app) ? "lanvono" : app) + "\"");
		}
		responseWithStatus(request, response, data, HttpServletResponse.SC_UNAUTHORIZED, headers);
	}
	
	/**
	 * Send HTTP forbidden (403) response
	 * @param request HTTP servlet request
	 * @param response HTTP servlet response
	 * @param data Content to serve to the client
	 */
	public static void forbidden(HttpServletRequest request, HttpServletResponse response, Object data)
	{
		responseWithStatus(request, response, data, HttpServletResponse.SC_FORBIDDEN, null);
	}
	
	/**
	 * Send HTTP not found (404) response
	 * @param request HTTP servlet request
	 * @param response HTTP servlet response
	 * @param data Content to serve to the client
	 */
	public static void notFound(HttpServletRequest request, HttpServletResponse response, Object data)
	{
		responseWithStatus(request, response, data, HttpServletResponse.SC_NOT_FOUND, null);
	}
	
	/**
	 * Send HTTP internal server error (500) response
	 * @param request HTTP servlet request
	 * @param response HTTP servlet response
	 * @param data Content to serve to the client
	 */
	public static void internalServerError(HttpServletRequest request, HttpServletResponse response, Object data)
	{
		responseWithStatus(request, response, data, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, null);
	}
	
	/**
	 * Send HTTP response with specified status code (and potentially with headers).
	 * Data are the message content (and the MIME type is text/plain or application/json
	 *  if data are a JSONObject or a JSONArray)
	 * @param request HTTP servlet request
	 * @param response HTTP servlet response
	 * @param data Content to serve to the client
	 * @param status HTTP response status code
	 * @param headers HTTP response headers
	 */
	private static void responseWithStatus(HttpServletRequest request, HttpServletResponse response, Object data, int status, HashMap<String, String> headers)
	{
		if (data!=null) {
			send(request, response, data instanceof JSONObject || data instanceof JSONArray ? "application/json" : "text/plain", Tool.toString(data), status, headers);
		} else {
			try {
				reset(response, true);
				addHeaders(response, headers);
				response.sendError(status);
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * Send HTTP plain redirect response
	 * @param request HTTP request
	 * @param response HTTP response
	 * @param url Redirect URL
	 */
	public static void redirect(HttpServletRequest request, HttpServletResponse response, String url)
	{
		redirect(request, response, url, REDIRECT_TYPE_HTTP);
	}

	/**
	 * Send HTTP/JSON/JS redirect response
	 * @param request HTTP request			
	 * @param response HTTP response
	 * @param url Redirect URL
	 * @param type Redirect type
	 */
	public static void redirect(HttpServletRequest request, HttpServletResponse response, String url, int type)
	{
		try {
			if(type == REDIRECT_TYPE_JSON) {
				ServletTool.setHTTPHeadersForJSON(request, response);
				PrintWriter out = response.getWriter();
				out.print(new JSONObject().put("type", "redirect").put("url", url));
				out.flush();
			} else if(type == REDIRECT_TYPE_JS) {
				ServletTool.setHTTPHeadersForHTML(request, response);
				PrintWriter out = response.getWriter();
				out.print(HTMLTool.jsBlock(HTMLTool.redirectJS(url)));
				out.flush();
			} else {
				ServletTool.setHTTPCacheHeaders(request, response, 0);
				response.sendRedirect(url);
			}
		} catch (IOException ignored) {
		}
	}

	/**
	 * Send HTTP response with specified script for modal form
	 * @param request HTTP request			
	 * @param response HTTP response
	 * @param script Script
	 * @param title Title
	 * @param icon Icon
	 * @param help Help
	 * @param html HTML content
	 * @param css CSS files to include
	 * @param js JavaScript files to include
	 * @param metadata Metadata
	 */
	public static void javascript(HttpServletRequest request, HttpServletResponse response, String script, String title, String icon, String help, String html, String[] css, String[] js, JSONObject metadata)
	{
		JSONObject json = new JSONObject().put("type", "javascript");
		if (!Tool.isEmpty(script)) json.put("script", script);
		if (!Tool.isEmpty(css)) {
			JSONArray a = new JSONArray();
			for (String s : css) a.put(s);
			json.put("css", a);
		}
		if (!Tool.isEmpty(js)) {
			JSONArray a = new JSONArray();
			for (String s : js) a.put(s);
			json.put("js", a);
		}
		if (!Tool.isEmpty(title)) json.put("title", title);
		if (!Tool.isEmpty(icon)) json.put("icon", icon);
		if (!Tool.isEmpty(help)) json.put("help", help);
		if (!Tool.isEmpty(html)) json.put("html", html);
		if (metadata!=null) json.put("metadata", metadata);
		setHTTPHeadersForJSON(request, response);
		send(request, response, "application/json", json.toString());
	}

	/**
	 * Send HTTP response (HTTP code 200) with specified mime type and content.
	 * @param request HTTP request
	 * @param response HTTP response
	 * @param mime MIME type
	 * @param data Content to serve to the client
	 */
	public static final void send(HttpServletRequest request, HttpServletResponse response, String mime, Object data)
	{
		send(request, response, mime, data, HttpServletResponse.SC_OK, null);
	}

	/**
	 * Send HTTP response with specified mime type, content and status code
	 * @param request HTTP request
	 * @param response HTTP response
	 * @param mime MIME type
	 * @param data Content to serve to the client
	 * @param status HTTP response status code
	 */
	public static void send(HttpServletRequest request, HttpServletResponse response, String mime, Object data, int status)
	{
		send(request, response, mime, data, status, null);
	}

	/**
	 * Send HTTP response with specified mime type, content, status code and response headers.
	 * @param request HTTP request
	 * @param response HTTP response
	 * @param mime MIME type
	 * @param data Content to serve to the client
	 * @param status HTTP response status code
	 * @param headers HTTP response headers
	 */
	public static void send(HttpServletRequest request, HttpServletResponse response, String mime, Object data, int status, Map<String, String> headers)
	{
		try {
			// Set response status and headers
			if (status!=HttpServletResponse.SC_OK && status!=HttpServletResponse.SC_CREATED && status!=HttpServletResponse.SC_ACCEPTED)
				reset(response, false); // reset buffer for non successful status
			setHTTPHeaders(request, response, mime, -1); // no cache headers
			response.setHeader("X-Lanvono-SessionID", request.getSession().getId());
			addHeaders(response, headers);
			// Write data to the response output stream
			byte[] d = Tool.getBytes(data);
			setContentLength(response, d);
			response.setStatus(status);
			response.getOutputStream().write(d);
		} catch (Exception e) {
			// Internal server error in case of an exception
			try {
				reset(response, false);
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Add headers to response
	 * The set method is used to avoid potential side effects for headers which can have multiple values
	 * @param response HTTP response
	 * @param headers headers
	 */
	public static void addHeaders(HttpServletResponse response, Map<String, String> headers)
	{
		if (headers!=null)
			for(String header : headers.keySet())
				response.setHeader(header, headers.get(header));
	}

	/**
	 * Get login and password from a request basic authentication header
	 * @param request HTTP servlet request
	 * @param header HTTP request authentication header name (default "Authorization")
	 * @return Login and password
	 * @throws Exception
	 */
	public static Map<String, Object> getBasicAuthLoginPassword(HttpServletRequest request, String header) throws Exception
	{
		String auth = request.getHeader(Tool.isEmpty(header) ? "Authorization" : header);
		if (Tool.isEmpty(auth)) throw new Exception(Grant.getSystemAdmin().T("ERR_AUTHORIZATION_HEADER"));
		return getBasicAuthLoginPassword(auth);
	}

	/**
	 * Get API authorization token
	 * @param request HTTP request
	 * @return Authorization token
	 */
	public static String getAPIAuthToken(HttpServletRequest request)
	{
		// Get X-Lanvono-Authorization header
		String auth = request.getHeader("X-Lanvono-Authorization");
		if (auth==null) {
			// Will get Authorization header if X-Lanvono-Authorization header is not found
			auth = request.getHeader("Authorization");
		}
		if (auth!=null) {
			auth = auth.trim();
			if (auth.startsWith("Bearer ")) return auth.substring(7).trim();
		}
		// X-Lanvono-Authorization parameter
		auth = request.getParameter('_'+"X-Lanvono-Authorization".toLowerCase().replace('-','_')+'_');
		return auth !=null ? auth.trim() : null;
	}

	/**
	 * Get web service grant from servlet objects
	 * @param request HTTP request
	 * @param response HTTP response
	 * @return Web Service Grant
	 * @throws GrantException
	 */
	public static Grant getAPIGrant(HttpServletRequest request, HttpServletResponse response) throws GrantException
	{
		Grant g = null;
		Grant sys = Grant.getSystemAdmin();
		// Get grants map
		HttpSession session = request.getSession();
		ConcurrentHashMap<String, Grant> wsg = (ConcurrentHashMap<String, Grant>) session.getAttribute("apiGrants");
		if (wsg==null) {
			wsg = new ConcurrentHashMap<String, Grant>();
			session.setAttribute("apiGrants", wsg);
		}
		UserToken utk = Globals.useUserTokens("API") ? (UserToken)sys.getTmpObject("UserToken") : null;
		String token = getAPIAuthToken(request);
		String tokenExpiry = null;
		String login = null;
		if (token!=null) {
			g = wsg.get(token);
			if (g==null) {
				// Get OAuth2 provider if any
				String[] providers = sys.getParameter("OAUTH2_PROVIDER", "none").trim().toLowerCase().split(",");
				boolean multiProviders = providers.length>1 || !("none".equals(providers[0].trim()) || "lanvono".equals(providers[0].trim()));
				// Check if this token is in the user tokens table
				if (utk!=null && utk!=null) {
					synchronized(utk) {
						if (utk.selectFromToken(token, "API")) {
							tokenExpiry = utk.getFieldValue("utk_expirydate");
							if (Tool.isEmpty(tokenExpiry) || Tool.diffDatetime(Tool.getCurrentDateTime(),tokenExpiry)<0)
								throw new GrantException(sys.T("ERR_EXPIRED_TOKEN"));
							login = utk.getFieldValue("utk_usr_id.usr_login");
						} else {
							// Unknown token: error unless other providers may validate it
							if (!multiProviders) throw new GrantException(sys.T("ERR_INVALID_TOKEN"));
						}
					}
				}
				// Check if this token is valid for an OAuth2 provider (if parameter is set)
				if (Tool.isEmpty(login) && multiProviders) {
					// Tries each provider one by one
					boolean valid = false;
					for (int i=0; !valid && i<providers.length; i++) {
						String provider = providers[i].trim();
						if ("lanvono".equals(provider)) continue;
						String url = OAuth2Servlet.getTokenInfoURL(sys, provider, false);
						if (!Tool.isEmpty(url)) {
							JSONObject r = null;
							// Call OAuth2 token info service using the access token
							try {
								r = new JSONObject(Tool.readUrl(url, null, null, null, "Authorization: Bearer "+token));
								if (r.has("error")) throw new Exception(r.getString("error"));
							} catch (Exception err) {
								AppLog.log("WCORED0001", ServletTool.class, "getAPIGrant", "Error calling token info "+url, err);
								r = null;
							}
							if (r!=null) {
								JSONObject fm = OAuth2Servlet.getTokenInfoMapping(sys, provider);
								// Get token initial (max) expiry date (if any)
								long expiry = r.optLong(fm.optString("expiry","exp"), 0);
								if (expiry!=0)
									tokenExpiry = Tool.toDateTime(new Date(expiry*1000));
								else {
									// If no expiry set the expiry date to expires_in
									int expiresIn = r.optInt(fm.optString("expires_in","expires_in"), 0);
									tokenExpiry = Tool.getCurrentDatetime(expiresIn*1000L);
								}
								if (Tool.diffDatetime(Tool.getCurrentDateTime(),tokenExpiry)>=0) {
									// Retrieve username to get corresponding login
									login = r.getString(fm.optString("login","username"));
									if (login!=null) {
										// Create user access token for this OAuth2 access token
										JSONObject tokeninfo = new JSONObject().put("provider",provider).put("token",token).put("expirydate",tokenExpiry);
										try {
											if (utk!=null) {
												synchronized(utk) {
													utk.createTokenForLogin(login, "API", tokeninfo);
												}
											}
											valid = true;
										} catch (Exception err) {
											AppLog.log("WCORED0001", ServletTool.class, "getAPIGrant", "Unable to create user token for login "+login, err);
										}
									} else {
										AppLog.log("WCORED0001", ServletTool.class, "getAPIGrant", "Token is expired");
									}
								}
							}
						}
					}
					if (!valid) throw new GrantException(sys.T("ERR_INVALID_TOKEN")); // No provider validated the token
				}
			}
		}

		if (g==null) {
			// Auth request
			Map<String, Object> auth = null;
			boolean customAuth = false;
			if (token==null) {
				// X-Lanvono-Authorization header
				try {
					auth = getBasicAuthLoginPassword(request, "X-Lanvono-Authorization");
				} catch (Exception e) {
					// Authorization header
					try {
						auth = getBasicAuthLoginPassword(request, null);
					} catch (Exception e2) {
						// Authorization custom header parameter
						try {
							String h = sys.getParameter("WS_AUTH_HEADER", "");
							if (Tool.isEmpty(h)) throw new Exception();
							auth = getBasicAuthLoginPassword(request, h);
						} catch (Exception e3) {
							auth = new HashMap<>();
							String l = request.getParameter("login");
							if (l==null) l = request.getParameter("username");
							auth.put("login", l!=null ? l : request.getParameter("user"));
							String p = request.getParameter("password");
							if (p==null) p = request.getParameter("pwd");
							auth.put("password", p!=null ? p : request.getParameter("passwd"));
						}
					}
				}
				login = (String) auth.get("login");
				// Check auth through grant hook if no login
				if (Tool.isEmpty(login)) {
					try {
						login = ScriptedGrantHooks.customAuth(request, response);
					} catch (Exception err) {
						AppLog.log("ECORED0001", ServletTool.class, "getAPIGrant", "Error in customAuth grant hook", err);
					}
					if (!Tool.isEmpty(login)) {
						customAuth = true;
						SessionInfo info = new SessionInfo("custom", login, null);
						session.setAttribute("SESSION_INFO", info);
					}
				}
				if (Tool.isEmpty(login)) throw new GrantException(sys.T("ERR_NO_LOGIN"));
				// Check if existing grant
				for (String t : wsg.keySet()) {
					Grant gt = wsg.get(t);
					if (gt.getLogin().equals(login)) {
						g = gt;
						AppLog.log("DAUTHCS001", ServletTool.class, "getAPIGrant", "Found grant for login [" + g.getLogin() + "] in session ID = [" + g.getSessionId() + "]");
						break;
					}
				}
			}
			
			if (g==null) {
				synchronized(session) {
					g = new Grant();
					if (token==null) {
						AppLog.log("DAUTHCS001", ServletTool.class, "getAPIGrant", "Checking credentials for login = [" + login + "]");
						// Check credentials (password must be set in user table)
						String p = sys.simpleQuery("select usr_password from m_user where usr_login = '"+login.replace("'", "''")+"'");
						if (Tool.isEmpty(p)) throw new GrantException(sys.T("ERR_INVALID_USER"));
						if (!customAuth && !p.equals(HashPassword.hash((String)auth.get("password"), sys.getHashAlgorithm(), sys.getHashEncoding()))) throw new GrantException(sys.T("ERR_INVALID_USER"));
					} else if (utk!=null) {
						login = utk.getFieldValue("utk_usr_id.usr_login");
					}
					if (login==null) throw new GrantException(sys.T("ERR_NO_LOGIN"));
					// Init authorizations
					g.init(login, request, 4);
					if (!LicenseTool.isLicensed()) {
						g.destroy();
						throw new GrantException(sys.T("ERR_INVALID_LICENSE"));
					}
					// Set session timeout if necessary (in minutes) only when no UI login is set in session
					int timeout = g.getIntParameter("WEBSERVICE_TIMEOUT", 0);
					if (session.getAttribute("LOGIN")==null && timeout>0) {
						int inactiveInterval = timeout * 60;
						AppLog.log("DAUTHCS001", ServletTool.class, "getAPIGrant", "Forced session timeout = ["+inactiveInterval+"] seconds for login = ["+g.getLogin()+"]");
						session.setMaxInactiveInterval(inactiveInterval);
					}
					// Create access token if none
					if (token==null) {
						if (utk!=null) {
							try {
								utk.createTokenForLogin(g.getLogin(),"API",getTokenData(request, response));
								token = utk.getFieldValue("utk_token");
								tokenExpiry = utk.getFieldValue("utk_expirydate");
								AppLog.log("DAUTHCS001", ServletTool.class, "getAPIGrant", "Created user token for login = [" + g.getLogin() + "]");
							} catch(Exception err) {
								throw new GrantException(err);
							}
						} else {
							token = Tool.randomString(50);
							tokenExpiry = Tool.getCurrentDateTime(timeout>0 ? timeout*60*1000 : 0L);
						}
					}
					// Store token in grant object
					g.setAuthToken(token);
					g.setAuthTokenExpiry(Tool.fromDateTime(tokenExpiry).getTime());
					// Store direct scope if any
					try {
						g.setDirectScope(null, getParamValue(request, "scope"), true);
					} catch(Exception e) {
						// Ignored (not a direct scope)
					}
				}
			}
		
			// Check grant is still active and register it on success
			if (g.getStatus()==1 || g.getStatus()==3)
				wsg.put(g.getAuthToken(), g);
			else
				throw new GrantException(sys.T("ERR_REJECTED_USER")+login);
		}
		
		return g;
	}

	/**
	 * Get Web Services Factory from servlet objects (even the session or create it)
	 * @param g Grant
	 * @param request HTTP request
	 * @param endpoint Web Services endpoint
	 * @return WebServicesFactory instance
	 */
	public static WebServicesFactory getWebServicesFactory(Grant g, HttpServletRequest request, int endpoint)
	{
		String token = getAPIAuthToken(request);
		// If no token but a grant use the corresponding auth token
		if (g!=null && token==null) token = g.getAuthToken();
		if (token!=null) {
			// Token found
			HttpSession session = request.getSession();
			ConcurrentHashMap<String, WebServicesFactory> wsfs = (ConcurrentHashMap<String, WebServicesFactory>) session.getAttribute("apiFactories");
			if (wsfs==null) {
				wsfs = new ConcurrentHashMap<String, com.lanvono.webapp.WebServicesFactory>();
				session.setAttribute("apiFactories", wsfs);
			}
			WebServicesFactory wsf = wsfs.get(token);
			if (wsf==null) {
				wsf = new WebServicesFactory();
				wsf.setEndpoint(endpoint);
				wsf.setGrant(g);
				wsfs.put(token, wsf);
			}
			return wsf;
		} else {
			// No token: get a session based WS
			HttpSession session = request.getSession();
			WebServicesFactory wsf = (WebServicesFactory)session.getAttribute("wsf");
			if (wsf==null) {
				wsf = new WebServicesFactory();
				wsf.setEndpoint(endpoint);
				wsf.setGrant(g);
				session.setAttribute("wsf", wsf);
			}
			return wsf;
		}
	}

	/**
	 * Write a stream to HTTP response
	 * @param in Stream to write to response
	 * @param name Name the client will see
	 * @param contentType Content Type
	 * @param contentDisposition Content Disposition
	 * @param maxAge Max age (if <=0 set to 1 second for IE<=8)
	 * @param request HTTP request
	 * @param response HTTP response
	 * @return Size
	 * @throws Exception
	 */
	public static int writeStream(InputStream in, String name, String contentType, String contentDisposition, int maxAge, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		reset(response, false);

		response.setContentType(contentType);
	
		// Minimal max age for IE<=8
		if(maxAge <= 0 && isIEMaxVersion(request, 8)) maxAge = 1;

		ServletTool.setHTTPCacheHeaders(request, response, maxAge);
	
		response.setHeader("Content-Disposition", contentDisposition+";filename=\"" + name + "\"");
	
		try {
			ServletOutputStream out = response.getOutputStream();
			int size = 0;
			byte[] data = new byte[4096];
			int len;
			while ((len = in.read(data))!=-1) {
				out.write(data,0,len);
				size += len;
			}
			try {out.flush();} catch(Exception e) {}
			response.setContentLength(size);
			return size;
		} finally {
			try {in.close();} catch (Exception e) {}
		}
	}
	
	/**
	 * Reset response (for example when a forward is made)
	 * @param response Response
	 * @param all Resets everything (including headers) or only the buffer
	 */
	public static void reset(HttpServletResponse response, boolean all)
	{
		try {
			if (all) response.reset();
			else response.resetBuffer();
		} catch (Exception ignored) {
		}
	}
}
