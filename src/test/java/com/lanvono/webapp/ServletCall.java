/*
 * Acts as the servlet container in tests. call wraps a path and name/value parameters in proxy
 * request and response objects, runs the servlet's service method, and stores the status, headers
 * and body in public fields for the test to read. The session map, the session proxy and the
 * context proxy belong to the instance, so successive calls on one ServletCall share session
 * attributes. Request attributes and parameters are new on each call. A file set before a call is
 * sent as a multipart body on that call and on every later one until it is cleared. Proxy methods
 * with no answer return null, or zero, false or an empty Enumeration where the return type needs
 * one.
 */
package com.lanvono.webapp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Test helper: calls a servlet as the container would, on a request of a path and parameters
 * whose session is kept from call to call, and keeps the answer (status, headers, body).
 * The webapp files are read from the folders the build serves.
 */
public class ServletCall {
	/** Folders of the webapp files, as the war and jetty:run serve them */
	public static final String[] WEBAPP = { "src/main/webapp", "target/webjars", "stubs/webapp" };

	/**
	 * Backs the session proxy, so a test can seed attributes before a call or read them
	 * afterwards.
	 */
	public final Map<String, Object> session = new HashMap<>();
	/**
	 * Reset to 200 at the start of every call, then changed only by setStatus, sendError or
	 * sendRedirect.
	 */
	public int status;
	/**
	 * Cleared at the start of each call; holds only the last value set for each header name.
	 */
	public final Map<String, String> headers = new HashMap<>();
	/**
	 * The writer's text followed by the output stream's bytes decoded as UTF-8.
	 */
	public String body;
	/** File that the next calls upload as the "file" part of a multipart body, as the import forms send it, and its name */
	public byte[] file;
	/**
	 * Inserted as is inside the quoted filename of the part's Content-Disposition line.
	 */
	public String fileName;

	/** Webapp file of a URL path, or null */
	public static File webFile(String path) {
		// Folders are tried in WEBAPP order, so a file under src/main/webapp hides one with the
		// same path in the later folders.
		for (String d : WEBAPP) {
			File f = new File(d, path);
			if (f.isFile()) return f;
		}
		return null;
	}

	/**
	 * A proxy handler that returns null for a primitive return type fails on unboxing, so int,
	 * long and boolean get 0, 0L and false. Enumeration gets an empty one, so loops over names end
	 * at once.
	 */
	private static Object none(Class<?> t) {
		if (t == int.class || t == long.class) return t == int.class ? (Object) 0 : (Object) 0L;
		if (t == boolean.class) return false;
		if (t == java.util.Enumeration.class) return Collections.emptyEnumeration();
		return null;
	}

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, java.util.function.BiFunction<String, Object[], Object> answer) {
		// Answers by method name only, so all overloads of a name share one answer. A null answer
		// falls back to none for the declared return type.
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
			Object r = answer.apply(m.getName(), a);
			return r != null ? r : none(m.getReturnType());
		});
	}

	final ServletContext context = proxy(ServletContext.class, (m, a) -> {
		switch (m) {
			case "getContextPath": return "";
			// Always resolves inside the first folder, whether or not the file exists there.
			case "getRealPath": return new File(WEBAPP[0], (String) a[0]).getAbsolutePath();
			// Unlike getRealPath, searches every folder and gives null when the path is not found
			// or the URL cannot be built.
			case "getResource": try { File f = webFile((String) a[0]); return f == null ? null : f.toURI().toURL(); } catch (Exception e) { return null; }
			case "getResourceAsStream": try { File f = webFile((String) a[0]); return f == null ? null : new FileInputStream(f); } catch (Exception e) { return null; }
			case "getResourcePaths": return Collections.emptySet();
			default: return null;
		}
	});

	/**
	 * Every method works on the instance's session map, so attributes persist across calls.
	 */
	final HttpSession httpSession = proxy(HttpSession.class, (m, a) -> {
		switch (m) {
			case "getAttribute": return session.get(a[0]);
			case "setAttribute": session.put((String) a[0], a[1]); return null;
			case "removeAttribute": session.remove(a[0]); return null;
			case "getAttributeNames": return Collections.enumeration(session.keySet());
			// Derived from the identity of the session map, so the ID stays the same for every
			// call on this instance.
			case "getId": return "test-" + Integer.toHexString(System.identityHashCode(session));
			case "getServletContext": return context;
			default: return null;
		}
	});

	/**
	 * Call a servlet
	 * @param servlet Servlet
	 * @param method GET or POST
	 * @param servletPath Servlet path (e.g. /web)
	 * @param pathInfo Path info or null
	 * @param params Parameters (name, value pairs)
	 * @return this, with the answer
	 */
	public ServletCall call(HttpServlet servlet, String method, String servletPath, String pathInfo, String... params) throws Exception {
		// Takes params two at a time, so a trailing name without a value is dropped. A repeated
		// name keeps only its last value, wrapped in a one-element array. LinkedHashMap keeps the
		// names in their given order for getParameterNames.
		Map<String, String[]> p = new LinkedHashMap<>();
		for (int i = 0; i + 1 < params.length; i += 2) p.put(params[i], new String[] { params[i + 1] });
		// For example, root "/app", servletPath "/web" and pathInfo "/list" give the URI
		// "/app/web/list". The request reports root as its context path, while the context proxy
		// answers "".
		String root = com.lanvono.util.tools.HTMLTool.getRoot(), uri = root + servletPath + (pathInfo == null ? "" : pathInfo);
		Map<String, Object> attributes = new HashMap<>();
		ByteArrayOutputStream form = new ByteArrayOutputStream();
		// Writes one part under the fixed boundary B: the file bytes go unchanged between the part
		// header and the closing boundary, with no part Content-Type. Without a file the body
		// stays empty, and the content length is 0.
		if (file != null) {
			form.write(("--B\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			form.write(file);
			form.write("\r\n--B--\r\n".getBytes(StandardCharsets.UTF_8));
		}
		// Created once per call. Each getInputStream returns a new wrapper over this same stream,
		// so a second reader continues where the first stopped.
		ByteArrayInputStream in = new ByteArrayInputStream(form.toByteArray());
		HttpServletRequest req = proxy(HttpServletRequest.class, (m, a) -> {
			switch (m) {
				case "getMethod": return method;
				case "getSession": return httpSession;
				case "getServletContext": return context;
				case "getContextPath": return root;
				case "getServletPath": return servletPath;
				case "getPathInfo": return pathInfo;
				case "getRequestURI": return uri;
				case "getRequestURL": return new StringBuffer("http://localhost" + uri);
				case "getScheme": return "http";
				case "getServerName": return "localhost";
				case "getServerPort": return 80;
				case "getRemoteAddr": return "127.0.0.1";
				case "getProtocol": return "HTTP/1.1";
				case "getCharacterEncoding": return "UTF-8";
				// Advertises the boundary B used above, and only when a file is sent.
				case "getContentType": return file == null ? null : "multipart/form-data; boundary=B";
				case "getContentLength": return form.size();
				case "getInputStream": return new ServletInputStream() {
					@Override public int read() { return in.read(); }
					@Override public boolean isFinished() { return in.available() == 0; }
					@Override public boolean isReady() { return true; }
					@Override public void setReadListener(ReadListener l) { }
				};
				// Gives the first value, which is the only one, since each name holds a
				// one-element array.
				case "getParameter": { String[] v = p.get(a[0]); return v == null ? null : v[0]; }
				case "getParameterValues": return p.get(a[0]);
				case "getParameterMap": return p;
				case "getParameterNames": return Collections.enumeration(p.keySet());
				// The request has no headers, and getHeader falls to the default null.
				case "getHeaderNames": return Collections.emptyEnumeration();
				case "getHeaders": return Collections.emptyEnumeration();
				case "getLocale": return java.util.Locale.ENGLISH;
				case "getAttribute": return attributes.get(a[0]);
				case "setAttribute": attributes.put((String) a[0], a[1]); return null;
				case "getAttributeNames": return Collections.enumeration(attributes.keySet());
				default: return null;
			}
		});
		// Both are reset so that a previous call's status and headers on this instance cannot leak
		// into the new answer.
		status = 200;
		headers.clear();
		// Writer output and stream output are captured apart and joined only when the servlet
		// returns.
		StringWriter text = new StringWriter();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ServletOutputStream out = new ServletOutputStream() {
			@Override public void write(int b) { bytes.write(b); }
			@Override public boolean isReady() { return true; }
			@Override public void setWriteListener(WriteListener l) { }
		};
		HttpServletResponse res = proxy(HttpServletResponse.class, (m, a) -> {
			switch (m) {
				// Each getWriter builds a new PrintWriter over the same StringWriter, so text
				// written through any of them lands in one buffer.
				case "getWriter": return new PrintWriter(text, true);
				case "getOutputStream": return out;
				// sendError keeps only its code; an error message is not placed in the body.
				case "setStatus": case "sendError": status = (Integer) a[0]; return null;
				// Records the Location exactly as passed, without making it absolute.
				case "sendRedirect": status = 302; headers.put("Location", (String) a[0]); return null;
				// addHeader replaces rather than adds, so a repeated header keeps its last value.
				case "setHeader": case "addHeader": headers.put((String) a[0], (String) a[1]); return null;
				case "setDateHeader": headers.put((String) a[0], String.valueOf(a[1])); return null;
				case "setContentType": headers.put("Content-Type", (String) a[0]); return null;
				case "getStatus": return status;
				case "getCharacterEncoding": return "UTF-8";
				case "encodeURL": case "encodeRedirectURL": return a[0];
				// Clears the captured body only; status and headers set so far are kept.
				case "reset": case "resetBuffer": text.getBuffer().setLength(0); bytes.reset(); return null;
				default: return null;
			}
		});
		// Calls init only while the servlet has no config, so a servlet object reused across calls
		// is initialised once. The config proxy answers only getServletContext, so init parameters
		// come back null.
		if (servlet.getServletConfig() == null)
			servlet.init(proxy(javax.servlet.ServletConfig.class, (m, a) -> "getServletContext".equals(m) ? context : null));
		servlet.service(req, res);
		// Writer text comes before stream bytes, so output that mixes both is not in the order it
		// was written.
		body = text.toString() + bytes.toString(StandardCharsets.UTF_8.name());
		return this;
	}
}
