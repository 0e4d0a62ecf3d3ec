/*
 * Tests ServletParameters against requests built as proxies. The tests cover multipart uploads,
 * the upload size limit, query parameters and URL parts, the re-decoding of form values, and JSON
 * bodies. Multipart bodies are not written by hand. multipart posts a form through HTTPTool to a
 * loopback HTTP server and keeps the content type and bytes it received, and these are fed to a
 * proxy request. Each ServletParameters is built from such a request and read back through its
 * getters.
 */
package com.lanvono.webapp.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvono.util.SystemParameters;
import com.lanvono.util.tools.HTTPTool;
import com.lanvono.util.tools.Parameters;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

class ServletParametersTest {

	/** Minimal request built with a dynamic proxy: other methods answer null, false or 0 */
	static HttpServletRequest request(String method, String query, String contentType, Map<String, String[]> params, byte[] body) {
		// A null body becomes an empty stream, so getInputStream still returns something readable.
		ByteArrayInputStream in = new ByteArrayInputStream(body == null ? new byte[0] : body);
		ServletInputStream sis = new ServletInputStream() {
			@Override public int read() { return in.read(); }
			@Override public int read(byte[] b, int off, int len) { return in.read(b, off, len); }
			// available on a ByteArrayInputStream counts the unread bytes, so the stream is
			// finished once all of them are read.
			@Override public boolean isFinished() { return in.available() == 0; }
			@Override public boolean isReady() { return true; }
			@Override public void setReadListener(ReadListener l) { }
		};
		Map<String, String> headers = new HashMap<>();
		// Headers are stored under lower-case names and looked up lower-cased, so User-Agent and
		// user-agent both match.
		headers.put("content-type", contentType);
		headers.put("user-agent", USER_AGENT);
		Map<String, Object> attributes = new HashMap<>();
		return (HttpServletRequest) Proxy.newProxyInstance(ServletParametersTest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> {
			switch (m.getName()) {
				case "getMethod": return method;
				case "getRequestURI": return "/app/ui/obj";
				case "getQueryString": return query;
				case "getContextPath": return "/app";
				case "getContentType": return contentType;
				case "getHeader": return headers.get(((String) a[0]).toLowerCase());
				// Without a map the servlet sees no parameters at all instead of null.
				case "getParameterMap": return params == null ? Collections.emptyMap() : params;
				case "getInputStream": return sis;
				// Attributes are kept per proxy and shared by every ServletParameters built on the
				// same request.
				case "getAttribute": return attributes.get(a[0]);
				case "setAttribute": attributes.put((String) a[0], a[1]); return null;
				// -1 is the servlet convention for an unknown length, used when there is no body.
				case "getContentLength": return body == null ? -1 : body.length;
				case "getContentLengthLong": return body == null ? -1L : (long) body.length;
				default:
					// A handler cannot answer null for a primitive return type, since the proxy
					// would fail to unbox it, so zero or false is returned instead.
					if (m.getReturnType() == boolean.class) return false;
					if (m.getReturnType() == int.class) return 0;
					if (m.getReturnType() == long.class) return 0L;
					return null;
			}
		});
	}

	static final String USER_AGENT = "Mozilla/5.0 (iPhone) AppleWebKit/605.1.15 Mobile Safari/604.1";

	/** Multipart body as HTTPTool sends it, captured by a loopback server: [content type, body] */
	static Object[] multipart(byte[] file) throws Exception {
		Object[] captured = new Object[2];
		// Port 0 lets the system pick a free port, which is read back through getAddress.
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/io", ex -> {
			// The content type is kept because it carries the multipart boundary that splits the
			// captured body.
			captured[0] = ex.getRequestHeaders().getFirst("Content-Type");
			captured[1] = ex.getRequestBody().readAllBytes();
			// A length of 2 matches the "ok" written next, which callMultipartWithReturn must hand
			// back as r[0].
			ex.sendResponseHeaders(200, 2);
			ex.getResponseBody().write("ok".getBytes());
			ex.close();
		});
		s.start();
		try {
			HttpURLConnection c = HTTPTool.initConnection("http://127.0.0.1:" + s.getAddress().getPort() + "/io", "POST", null, null, null, null, false, 5000);
			// Two parts share the name tag, and the service value has accented letters, so
			// repeated names and the body's character encoding are both exercised.
			String[] r = HTTPTool.callMultipartWithReturn(c, new String[] { "service", "tag", "tag" }, new String[] { "IMPORT \u00e9t\u00e9", "x", "y" },
				null, null, new String[] { "file" }, new byte[][] { file });
			assertEquals("ok", r[0]);
		} finally {
			// The body was captured in the handler before the call returned, so stopping at once
			// loses nothing.
			s.stop(0);
		}
		return captured;
	}

	@Test
	void multipartFromHTTPTool() throws Exception {
		Object[] mp = multipart("<xml/>".getBytes(StandardCharsets.UTF_8));
		Map<String, String[]> query = new HashMap<>();
		query.put("tag", new String[] { "q" });
		// The query map repeats tag=q as a container parses it from the query string, apart from
		// the multipart body.
		HttpServletRequest r = request("POST", "tag=q", (String) mp[0], query, (byte[]) mp[1]);
		ServletParameters p = new ServletParameters(r, null);

		assertEquals("IMPORT \u00e9t\u00e9", p.getParameter("service"));
		// Query values first, then the form parts of the same name
		assertArrayEquals(new String[] { "q", "x", "y" }, p.getParameters("tag"));
		Parameters.DocParam d = p.getDocument("file");
		// The uploaded document's path is expected to equal its part name.
		assertEquals("file", d.path);
		assertEquals("<xml/>", new String(d.data, StandardCharsets.UTF_8));
		assertNull(d.error);
		assertTrue(p.isPOST());

		// Built again from the same request (its body is read): same parameters
		ServletParameters again = new ServletParameters(r, null);
		assertArrayEquals(new String[] { "q", "x", "y" }, again.getParameters("tag"));
		assertEquals("<xml/>", new String(again.getDocument("file").data, StandardCharsets.UTF_8));
	}

	@Test
	void oversizeUploadKeepsAnError() throws Exception {
		long max = SystemParameters.getMaxUploadSize();
		SystemParameters.setMaxUploadSize(1); // 1 MB
		try {
			// One byte over 1024 × 1024, just past the 1 MB limit set above.
			Object[] mp = multipart(new byte[1024 * 1024 + 1]);
			ServletParameters p = new ServletParameters(request("POST", null, (String) mp[0], null, (byte[]) mp[1]), null);
			Parameters.DocParam d = p.getDocument("file");
			assertNull(d.data);
			assertTrue(d.error.contains("ERR_MAX_UPLOAD_SIZE"), d.error);
			// The other parts are still read
			assertEquals("IMPORT \u00e9t\u00e9", p.getParameter("service"));
		} finally {
			// Restored in finally, so a failed assertion does not leave the 1 MB limit for other
			// tests.
			SystemParameters.setMaxUploadSize(max);
		}
	}

	@Test
	void queryParametersAndLocation() {
		Map<String, String[]> params = new HashMap<>();
		params.put("x", new String[] { "1" });
		params.put("order__name", new String[] { "2" });
		params.put("tag", new String[] { "a", "b" });
		// params mirrors the query string, which getLocationURL is expected to append to the
		// location after a question mark.
		ServletParameters p = new ServletParameters(request("GET", "x=1&order__name=2&tag=a&tag=b", null, params, null));

		assertEquals(1, p.getIntParameter("x"));
		// Single-valued parameters are simple parameters too, multi-valued ones are not
		assertEquals("1", p.getParameters().get("x"));
		assertNull(p.getParameters().get("tag"));
		assertEquals("a", p.getParameter("tag"));
		// The only parameter here that has the order__ prefix or names a field is order__name, so
		// this check and hasFilterParam("name") both rest on it.
		assertTrue(p.hasPrefixParameters("order__"));
		assertEquals("dflt", p.getParameter("y", "dflt"));
		assertTrue(p.hasFilterParam("name"));
		// The root is the proxy's context path and the location is its request URI.
		assertEquals("/app", p.getRoot());
		assertEquals("/app/ui/obj", p.getLocation());
		assertEquals("/app/ui/obj?x=1&order__name=2&tag=a&tag=b", p.getLocationURL());
		assertEquals(USER_AGENT, p.getUserAgent());
	}

	@Test
	void formValuesWithoutEncodingAreRedecoded() {
		// "été" sent in UTF-8 and read by the container as ISO-8859-1
		String raw = new String("\u00e9t\u00e9".getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
		Map<String, String[]> params = new HashMap<>();
		params.put("v", new String[] { raw });
		// A form POST turns the value that was misread as ISO-8859-1 back into its UTF-8 text,
		// while the GET below leaves the value as received.
		assertEquals("\u00e9t\u00e9", new ServletParameters(request("POST", null, "application/x-www-form-urlencoded", params, null)).getParameter("v"));
		assertEquals(raw, new ServletParameters(request("GET", null, null, params, null)).getParameter("v"));
	}

	@Test
	void jsonBody() throws Exception {
		ServletParameters p = new ServletParameters(request("POST", null, "application/json", null, "{\"a\": 1}".getBytes(StandardCharsets.UTF_8)));
		assertEquals(1, p.getJSONObject().getInt("a"));
		// The raw body stays available after the JSON object has been parsed from it.
		assertEquals("{\"a\": 1}", new String(p.getBody(), StandardCharsets.UTF_8));
		// With a text/plain type and an array body, getJSONObject is expected to give null.
		assertNull(new ServletParameters(request("POST", null, "text/plain", null, "[1]".getBytes(StandardCharsets.UTF_8))).getJSONObject());
	}
}
