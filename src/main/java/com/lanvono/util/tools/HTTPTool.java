package com.lanvono.util.tools;

import com.lanvono.util.Globals;
import com.lanvono.util.Tool;
import com.lanvono.util.exceptions.HTTPException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * HTTP utility tool class: URLs, MIME types, user agents and HTTP client calls
 */
public class HTTPTool extends Tool {
	/** Default MIME type */
	public static final String DEFAULT_MIME_TYPE = "application/octet-stream";

	/** Media / MIME type / file extension table (the first media of a MIME type is its media) */
	private static final String[][] MEDIAS = {
		{ "PDF",  "application/pdf", "pdf" },
		{ "XLS",  "application/vnd.ms-excel", "xls" },
		{ "XLSX", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx" },
		{ "DOC",  "application/msword", "doc" },
		{ "DOCX", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx" },
		{ "PPT",  "application/vnd.ms-powerpoint", "ppt" },
		{ "PPTX", "application/vnd.openxmlformats-officedocument.presentationml.presentation", "pptx" },
		{ "ODT",  "application/vnd.oasis.opendocument.text", "odt" },
		{ "ODS",  "application/vnd.oasis.opendocument.spreadsheet", "ods" },
		{ "RTF",  "application/rtf", "rtf" },
		{ "CSV",  "text/csv", "csv" },
		{ "TXT",  "text/plain", "txt" },
		{ "HTML", "text/html", "html" },
		{ "XML",  "text/xml", "xml" },
		{ "JSON", "application/json", "json" },
		{ "YML",  "application/yaml", "yml" },
		{ "MD",   "text/markdown", "md" },
		{ "ZIP",  "application/zip", "zip" },
		{ "ARC",  "application/zip", "zip" },
		{ "PNG",  "image/png", "png" },
		{ "JPG",  "image/jpeg", "jpg" },
		{ "GIF",  "image/gif", "gif" },
		{ "SVG",  "image/svg+xml", "svg" }
	};

	/** Mobile browsers user agent keywords (lower case) */
	private static final Pattern MOBILE = Pattern.compile("mobile|android|iphone|ipod|ipad|blackberry|bb10|opera mini|opera mobi|iemobile|windows phone|windows ce|palm|symbian|kindle|silk/|webos|nokia|fennec");

	/** Internet Explorer versions: MSIE x.y (up to IE 10) or Trident with rv:x.y (IE 11) */
	private static final Pattern IE_MSIE = Pattern.compile("MSIE ([0-9]+)");
	private static final Pattern IE_RV = Pattern.compile("Trident/.*rv:([0-9]+)");

	/** Static tool, only subclassed */
	protected HTTPTool() {
		// Static tool
	}

	//-------------------------------------------------------------------------
	// MIME types and medias
	//-------------------------------------------------------------------------

	/**
	 * Get MIME type with the platform encoding as charset
	 * @param mime MIME type (e.g. text/html)
	 * @return MIME type with charset (e.g. text/html; charset=UTF-8), unchanged if it already has a charset
	 */
	public static String getMimeTypeWithEncoding(String mime)
	{
		if (mime==null) return null;
		if (mime.toLowerCase().contains("charset=")) return mime;
		return mime + "; charset=" + Globals.getPlatformEncoding();
	}

	private static String[] getMediaEntry(String media)
	{
		if (media==null) return null;
		for (String[] m : MEDIAS)
			if (m[0].equalsIgnoreCase(media.trim())) return m;
		return null;
	}

	/**
	 * Get MIME type of an export media
	 * @param media Media (PDF, XLS, CSV, ...)
	 * @return MIME type (application/octet-stream for an unknown media)
	 */
	public static String getMimeTypeFromMedia(String media)
	{
		String[] m = getMediaEntry(media);
		return m==null ? DEFAULT_MIME_TYPE : m[1];
	}

	/**
	 * Get file extension of an export media
	 * @param media Media (PDF, XLS, CSV, ...)
	 * @return File extension without dot (lower case media for an unknown media, bin if none)
	 */
	public static String getExtensionFromMedia(String media)
	{
		String[] m = getMediaEntry(media);
		if (m!=null) return m[2];
		return isEmpty(media) ? "bin" : media.trim().toLowerCase();
	}

	/**
	 * Get export media of a MIME type
	 * @param mime MIME type (parameters such as charset are ignored)
	 * @return Media (PDF, XLS, CSV, ...) or null if unknown
	 */
	public static String getMediaFromMimeType(String mime)
	{
		if (mime==null) return null;
		String t = mime.split(";")[0].trim();
		for (String[] m : MEDIAS)
			if (m[1].equalsIgnoreCase(t)) return m[0];
		return null;
	}

	//-------------------------------------------------------------------------
	// URIs and URLs
	//-------------------------------------------------------------------------

	/**
	 * Clean an URI: path parameters (e.g. ;jsessionid=...) are removed and repeated slashes are merged
	 * @param uri URI
	 * @return Clean URI
	 */
	public static String cleanURI(String uri)
	{
		if (uri==null) return null;
		String u = uri;
		String q = "";
		int i = u.indexOf('?');
		if (i>=0) { q = u.substring(i); u = u.substring(0, i); }
		u = u.replaceAll(";[^/]*", "").replaceAll("/{2,}", "/");
		return u + q;
	}

	/**
	 * Split an URI using '/' as separator, empty parts are ignored
	 * @param uri URI (e.g. /ui/obj/User)
	 * @return Array containing each part of the URI (e.g. [ui, obj, User])
	 */
	public static String[] split(String uri)
	{
		List<String> parts = new ArrayList<String>();
		if (uri!=null) {
			for (String p : uri.split("/"))
				if (p.length()>0) parts.add(p);
		}
		return parts.toArray(new String[0]);
	}

	/**
	 * Base URL (without query string nor anchor)
	 * @param url URL
	 * @return Base URL
	 */
	public static String baseURL(String url)
	{
		if (url==null) return null;
		int i = url.indexOf('?');
		if (i<0) i = url.indexOf('#');
		return i<0 ? url : url.substring(0, i);
	}

	/**
	 * URL-encode a string with the platform encoding
	 * @param s String
	 * @return Encoded string (empty if null)
	 */
	public static String encode(String s)
	{
		return encode(s, Globals.getPlatformEncoding());
	}

	/**
	 * URL-encode a value with the platform encoding
	 * @param o Value (its string form is encoded)
	 * @return Encoded string (empty if null)
	 */
	public static String encode(Object o)
	{
		return encode(o==null ? null : o.toString());
	}

	/**
	 * URL-encode a string
	 * @param s String
	 * @param encoding Encoding (platform encoding if empty)
	 * @return Encoded string (empty if null)
	 */
	public static String encode(String s, String encoding)
	{
		if (s==null) return "";
		try {
			return URLEncoder.encode(s, isEmpty(encoding) ? Globals.getPlatformEncoding() : encoding);
		} catch (Exception e) {
			return URLEncoder.encode(s, StandardCharsets.UTF_8);
		}
	}

	/**
	 * URL-decode a string with the platform encoding
	 * @param s Encoded string
	 * @return Decoded string (null if null)
	 */
	public static String decode(String s)
	{
		if (s==null) return null;
		try {
			return URLDecoder.decode(s, Globals.getPlatformEncoding());
		} catch (Exception e) {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		}
	}

	/**
	 * Append parameters to an URL
	 * @param url URL (with or without parameters)
	 * @param params Encoded parameters (name1=value1&amp;name2=value2...)
	 * @return URL with the parameters
	 */
	public static String append(String url, String params)
	{
		if (url==null) url = "";
		if (isEmpty(params)) return url;
		String p = params;
		while (p.startsWith("?") || p.startsWith("&")) p = p.substring(1);
		if (p.length()==0) return url;
		int i = url.indexOf('?');
		if (i<0) return url + "?" + p;
		if (url.endsWith("?") || url.endsWith("&")) return url + p;
		return url + "&" + p;
	}

	/**
	 * Append a parameter to an URL
	 * @param url URL
	 * @param name Parameter name
	 * @param value Parameter value (encoded here)
	 * @return URL with the parameter
	 */
	public static String append(String url, String name, String value)
	{
		return append(url, name + "=" + encode(value));
	}

	/**
	 * Append parameters to an URL, null values are ignored
	 * @param url URL
	 * @param params Parameters (values are encoded here)
	 * @return URL with the parameters
	 */
	public static String append(String url, Map<String,Object> params)
	{
		if (params==null) return append(url, (String)null);
		StringBuilder p = new StringBuilder();
		for (Map.Entry<String,Object> e : params.entrySet()) {
			if (e.getValue()==null) continue;
			if (p.length()>0) p.append('&');
			p.append(e.getKey()).append('=').append(encode(e.getValue()));
		}
		return append(url, p.toString());
	}

	//-------------------------------------------------------------------------
	// User agents
	//-------------------------------------------------------------------------

	/**
	 * Is the user agent a given browser?
	 * @param ua User agent
	 * @param browser Browser name, found in the user agent ignoring case
	 * @return true if the user agent contains the browser name
	 */
	public static boolean isBrowser(String ua, String browser)
	{
		return ua!=null && browser!=null && ua.toLowerCase().contains(browser.toLowerCase());
	}

	/**
	 * Is the user agent Internet Explorer?
	 * @param ua User agent
	 * @return true for MSIE or Trident (IE 11)
	 */
	public static boolean isIE(String ua)
	{
		return ua!=null && (ua.contains("MSIE ") || ua.contains("Trident/"));
	}

	/**
	 * Is the user agent FireFox?
	 * @param ua User agent
	 * @return true for FireFox
	 */
	public static boolean isFirefox(String ua)
	{
		return ua!=null && ua.contains("Firefox/");
	}

	/**
	 * Is the user agent Google Chrome?
	 * @param ua User agent
	 * @return true for Chrome (desktop or iOS), not Opera nor Edge based on Chromium
	 */
	public static boolean isChrome(String ua)
	{
		return ua!=null && (ua.contains("Chrome/") || ua.contains("CriOS/")) && !isOpera(ua) && !ua.contains("Edg");
	}

	/**
	 * Is the user agent Opera?
	 * @param ua User agent
	 * @return true for Opera (Presto or Chromium based)
	 */
	public static boolean isOpera(String ua)
	{
		return ua!=null && (ua.contains("Opera") || ua.contains("OPR/"));
	}

	/**
	 * Is the user agent Safari (or its mobile version)?
	 * @param ua User agent
	 * @return true for Safari, not the Chromium based browsers which also name Safari
	 */
	public static boolean isSafari(String ua)
	{
		return ua!=null && ua.contains("Safari/") && !ua.contains("Chrome/") && !ua.contains("Chromium/") && !ua.contains("CriOS/") && !ua.contains("Android");
	}

	/**
	 * Get Internet Explorer version
	 * @param ua User agent
	 * @return IE major version, -1 if not IE
	 */
	public static int getIEVersion(String ua)
	{
		if (!isIE(ua)) return -1;
		Matcher m = IE_MSIE.matcher(ua);
		if (m.find()) return Integer.parseInt(m.group(1));
		m = IE_RV.matcher(ua);
		if (m.find()) return Integer.parseInt(m.group(1));
		return -1;
	}

	/**
	 * Is the user agent Internet Explorer up to a max version?
	 * @param ua User agent
	 * @param maxVersion Max IE version
	 * @return true if IE with a version lower or equal to the max version
	 */
	public static boolean isIEMaxVersion(String ua, int maxVersion)
	{
		return isIE(ua) && getIEVersion(ua)<=maxVersion;
	}

	/**
	 * Is the user agent a mobile browser using the Webkit engine?
	 * @param ua User agent
	 * @return true for a Webkit mobile browser
	 */
	public static boolean isMobileWebkit(String ua)
	{
		return ua!=null && ua.contains("AppleWebKit") && isMobileBrowser(ua);
	}

	/**
	 * Is the user agent a mobile browser?
	 * @param ua User agent (any case)
	 * @return true for a mobile browser
	 */
	public static boolean isMobileBrowser(String ua)
	{
		return ua!=null && MOBILE.matcher(ua.toLowerCase()).find();
	}

	//-------------------------------------------------------------------------
	// Basic authentication
	//-------------------------------------------------------------------------

	/**
	 * Basic authentication header value
	 * @param login Login
	 * @param password Password
	 * @return Basic authentication string (Basic base64(login:password))
	 */
	public static String getBasicAuthString(String login, String password)
	{
		String a = (login==null ? "" : login) + ":" + (password==null ? "" : password);
		return "Basic " + Base64Tool.encodeBytes(a.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Get login and password from a basic authentication header value
	 * @param auth Header value (Basic base64(login:password))
	 * @return Login and password as "login" and "password"
	 * @throws Exception if the value is not a basic authentication
	 */
	public static Map<String, Object> getBasicAuthLoginPassword(String auth) throws Exception
	{
		if (auth==null || !auth.trim().regionMatches(true, 0, "Basic ", 0, 6))
			throw new Exception("No basic authentication");
		String a = new String(Base64Tool.decode(auth.trim().substring(6).trim()), StandardCharsets.UTF_8);
		int i = a.indexOf(':');
		if (i<0) throw new Exception("Invalid basic authentication");
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("login", a.substring(0, i));
		m.put("password", a.substring(i+1));
		return m;
	}

	//-------------------------------------------------------------------------
	// HTTP client
	//-------------------------------------------------------------------------

	/**
	 * Open a HTTP connection
	 * @param url URL
	 * @param method Method (GET if null)
	 * @param mime Request content type (none if null)
	 * @param cookies Cookies to send in the Cookie header (none if null)
	 * @param user Basic authentication login (none if null)
	 * @param password Basic authentication password
	 * @param proxy Use the JVM proxy settings? (direct connection if false)
	 * @param timeout Connect and read timeout in milliseconds (default if 0)
	 * @return Connection, not yet connected
	 * @throws IOException
	 */
	public static HttpURLConnection initConnection(String url, String method, String mime, String cookies, String user, String password, boolean proxy, int timeout) throws IOException
	{
		URL u = new URL(url);
		URLConnection uc = proxy ? u.openConnection() : u.openConnection(Proxy.NO_PROXY);
		if (!(uc instanceof HttpURLConnection))
			throw new IOException("Not a HTTP URL: " + url);
		HttpURLConnection c = (HttpURLConnection)uc;
		c.setRequestMethod(isEmpty(method) ? "GET" : method.toUpperCase(Locale.ROOT));
		if (timeout>0) {
			c.setConnectTimeout(timeout);
			c.setReadTimeout(timeout);
		}
		c.setUseCaches(false);
		c.setDoInput(true);
		if (!isEmpty(mime)) c.setRequestProperty("Content-Type", mime);
		if (!isEmpty(cookies)) c.setRequestProperty("Cookie", cookies);
		if (!isEmpty(user)) c.setRequestProperty("Authorization", getBasicAuthString(user, password));
		return c;
	}

	/**
	 * Open a HTTPS connection (see {@link #initConnection(String, String, String, String, String, String, boolean, int)})
	 * @throws IOException if the URL is not a HTTPS URL
	 */
	public static HttpURLConnection initConnectionSSL(String url, String method, String mime, String cookies, String user, String password, boolean proxy, int timeout) throws IOException
	{
		HttpURLConnection c = initConnection(url, method, mime, cookies, user, password, proxy, timeout);
		if (!(c instanceof HttpsURLConnection))
			throw new IOException("Not a HTTPS URL: " + url);
		return c;
	}

	/**
	 * Call a connection with the platform encoding
	 * @see #call(HttpURLConnection, Object, String)
	 */
	public static String[] call(HttpURLConnection c, Object body) throws IOException, HTTPException
	{
		return call(c, body, null);
	}

	/**
	 * Call a connection: send the body (if any) and read the response
	 * @param c Connection (see initConnection)
	 * @param body Body: byte[], input stream, string, or object sent as JSON (maps, collections and others as string); none if null
	 * @param encoding Encoding of a string body and of the response (platform encoding if empty)
	 * @return [response body, received cookies (name=value; ..., null if none)]
	 * @throws HTTPException if the response status is an error (400 and more), its message is the error response
	 */
	public static String[] call(HttpURLConnection c, Object body, String encoding) throws IOException, HTTPException
	{
		String enc = isEmpty(encoding) ? Globals.getPlatformEncoding() : encoding;
		if (body!=null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				if (body instanceof byte[])
					out.write((byte[])body);
				else if (body instanceof InputStream)
					((InputStream)body).transferTo(out);
				else
					out.write(bodyToString(body).getBytes(enc));
				out.flush();
			}
		}
		return readResponse(c, enc, true);
	}

	/** String form of a body: JSON for maps and collections */
	@SuppressWarnings("unchecked")
	private static String bodyToString(Object body)
	{
		if (body instanceof Map) return new JSONObject((Map<String,Object>)body).toString();
		if (body instanceof Collection) return new JSONArray((Collection<Object>)body).toString();
		return body.toString();
	}

	/** Read the response, an error status throws an HTTPException when asked */
	private static String[] readResponse(HttpURLConnection c, String encoding, boolean error) throws IOException, HTTPException
	{
		int status = c.getResponseCode();
		InputStream in = status>=400 ? c.getErrorStream() : c.getInputStream();
		byte[] b = readStreamToByteArray(in);
		String res = b==null ? "" : new String(b, encoding);
		if (error && status>=400)
			throw new HTTPException(status, res);
		return new String[] { res, getCookies(c) };
	}

	/** Received cookies as a Cookie header value (name=value; name=value), null if none (callers keep theirs) */
	private static String getCookies(HttpURLConnection c)
	{
		List<String> sc = null;
		for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet())
			if ("Set-Cookie".equalsIgnoreCase(h.getKey())) sc = h.getValue();
		StringBuilder cookies = new StringBuilder();
		for (int i=0; sc!=null && i<sc.size(); i++) {
			String s = sc.get(i);
			String nv = s.split(";", 2)[0].trim();
			if (nv.length()==0) continue;
			if (cookies.length()>0) cookies.append("; ");
			cookies.append(nv);
		}
		return cookies.length()==0 ? null : cookies.toString();
	}

	/**
	 * Post a multipart/form-data request
	 * @param c Connection (see initConnection, its method should be POST)
	 * @param fields Text part names
	 * @param values Text part values (same order as names)
	 * @param fileFields File part names
	 * @param files Files (same order as names)
	 * @param dataFields Binary part names (also used as file names)
	 * @param data Binary contents (same order as names)
	 * @return HTTP status of the response
	 */
	public static int callMultipart(HttpURLConnection c, String[] fields, String[] values, String[] fileFields, File[] files, String[] dataFields, byte[][] data) throws IOException
	{
		writeMultipart(c, fields, values, fileFields, files, dataFields, data);
		int status = c.getResponseCode();
		InputStream in = status>=400 ? c.getErrorStream() : c.getInputStream();
		if (in!=null) in.close();
		return status;
	}

	/**
	 * Post a multipart/form-data request and read its response (see {@link #callMultipart(HttpURLConnection, String[], String[], String[], File[], String[], byte[][])})
	 * @return [response body, received cookies]
	 * @throws HTTPException if the response status is an error
	 */
	public static String[] callMultipartWithReturn(HttpURLConnection c, String[] fields, String[] values, String[] fileFields, File[] files, String[] dataFields, byte[][] data) throws IOException, HTTPException
	{
		writeMultipart(c, fields, values, fileFields, files, dataFields, data);
		return readResponse(c, Globals.getPlatformEncoding(), true);
	}

	private static void writeMultipart(HttpURLConnection c, String[] fields, String[] values, String[] fileFields, File[] files, String[] dataFields, byte[][] data) throws IOException
	{
		String enc = Globals.getPlatformEncoding();
		String boundary = "----LanvonoBoundary" + Long.toHexString(System.nanoTime()) + Long.toHexString(Double.doubleToLongBits(Math.random()));
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		try (OutputStream out = c.getOutputStream()) {
			for (int i=0; fields!=null && i<fields.length; i++) {
				String v = values!=null && i<values.length && values[i]!=null ? values[i] : "";
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n" +
					"Content-Type: text/plain; charset=" + enc + "\r\n\r\n").getBytes(enc));
				out.write(v.getBytes(enc));
				out.write("\r\n".getBytes(enc));
			}
			for (int i=0; fileFields!=null && i<fileFields.length; i++) {
				if (files==null || i>=files.length || files[i]==null) continue;
				writePart(out, boundary, fileFields[i], files[i].getName(), Files.readAllBytes(files[i].toPath()), enc);
			}
			for (int i=0; dataFields!=null && i<dataFields.length; i++) {
				byte[] d = data!=null && i<data.length && data[i]!=null ? data[i] : new byte[0];
				writePart(out, boundary, dataFields[i], dataFields[i], d, enc);
			}
			out.write(("--" + boundary + "--\r\n").getBytes(enc));
			out.flush();
		}
	}

	private static void writePart(OutputStream out, String boundary, String name, String fileName, byte[] content, String enc) throws IOException
	{
		out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"\r\n" +
			"Content-Type: " + DEFAULT_MIME_TYPE + "\r\n\r\n").getBytes(enc));
		out.write(content);
		out.write("\r\n".getBytes(enc));
	}
}
