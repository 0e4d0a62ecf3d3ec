/*
 * Base class for the application's servlets, holding content-type constants and static helpers
 * that hand off to ServletTool. Each MIME constant is built once, at class load, with the encoding
 * that ServletTool adds. The send overloads fix the status at 200 unless one is given, and the
 * JSON ones serialize with toString and use MIME_JSON. split breaks the request path into
 * segments, which subclasses use for routing, as the SOAP servlet does with the last segment.
 */
package com.lanvono.webapp.servlets;

import com.lanvono.webapp.tools.ServletTool;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Abstract servlet implementation
 */
public abstract class AbstractServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	protected static final String MIME_TXT = ServletTool.getMimeTypeWithEncoding("text/plain");
	protected static final String MIME_HTML = ServletTool.getMimeTypeWithEncoding("text/html");
	protected static final String MIME_MD = ServletTool.getMimeTypeWithEncoding("text/x-markdown");
	protected static final String MIME_JSON = ServletTool.getMimeTypeWithEncoding("application/json");
	protected static final String MIME_YML = ServletTool.getMimeTypeWithEncoding("application/yaml");
	protected static final String MIME_XML = ServletTool.getMimeTypeWithEncoding("text/xml");

	/**
	 * Drops everything from the first ';' (path parameters such as a session id), collapses
	 * repeated slashes, and trims one leading and one trailing slash before splitting. Example:
	 * "/app/ws//soap/;jsessionid=x" becomes "/app/ws//soap/", then "/app/ws/soap/", then
	 * "app/ws/soap", giving ["app","ws","soap"]; "/" yields a single empty string, not an empty
	 * array.
	 */
	protected static String[] split(HttpServletRequest request) {
		return request.getRequestURI().replaceFirst(";.*$", "").replaceAll("\\/+", "/").replaceFirst("^\\/", "").replaceFirst("\\/$", "").split("/");
	}

	protected static void javascript(HttpServletRequest request, HttpServletResponse response, String script, String title, String icon, String help, String html, String[] css, String[] js) {
		ServletTool.javascript(request, response, script, title, icon, help, html, css, js, null);
	}

	protected static void redirect(HttpServletRequest request, HttpServletResponse response, String url) {
		redirect(request, response, url, false);
	}

	/**
	 * Mobile callers get a JSON redirect instead of an HTTP one.
	 */
	protected static void redirect(HttpServletRequest request, HttpServletResponse response, String url, boolean mobile) {
		ServletTool.redirect(request, response, url, mobile ? ServletTool.REDIRECT_TYPE_JSON : ServletTool.REDIRECT_TYPE_HTTP);
	}

	/**
	 * Sends the redirect as a script for the browser to run, not as an HTTP redirect.
	 */
	protected static void redirectJS(HttpServletRequest request, HttpServletResponse response, String url) {
		ServletTool.redirect(request, response, url, ServletTool.REDIRECT_TYPE_JS);
	}

	protected static void unauthorized(HttpServletResponse response) {
		ServletTool.unauthorized(null, response, null, true);
	}

	/**
	 * Status is always 200, whatever the data holds, including error bodies such as SOAP faults.
	 */
	protected static final void send(HttpServletRequest request, HttpServletResponse response, String mime, String data) {
		ServletTool.send(request, response, mime, data, HttpServletResponse.SC_OK);
	}

	protected static final void send(HttpServletRequest request, HttpServletResponse response, org.json.JSONObject json) {
		ServletTool.send(request, response, MIME_JSON, json.toString(), HttpServletResponse.SC_OK);
	}

	protected static final void send(HttpServletRequest request, HttpServletResponse response, org.json.JSONObject json, int status) {
		ServletTool.send(request, response, MIME_JSON, json.toString(), status);
	}

	protected static final void send(HttpServletRequest request, HttpServletResponse response, org.json.JSONArray json) {
		ServletTool.send(request, response, MIME_JSON, json.toString(), HttpServletResponse.SC_OK);
	}

	protected static final void send(HttpServletRequest request, HttpServletResponse response, org.json.JSONArray json, int status) {
		ServletTool.send(request, response, MIME_JSON, json.toString(), status);
	}

	/**
	 * Unlike the other send overloads this one is not final, so subclasses may override it.
	 */
	protected static void send(HttpServletRequest request, HttpServletResponse response, String mime, String data, int status) {
		ServletTool.send(request, response, mime, data, status);
	}
}
