/*
 * Tests HTTPTool's connection calls against a JDK HTTP server on a loopback port, along with its
 * network-free helpers for MIME types, URL building and encoding, user-agent checks and Basic
 * auth. The server lives only inside the first test and is stopped in its finally block. The
 * user-agent constants are sample strings that the browser checks are run on.
 */
package com.lanvono.util.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvono.util.exceptions.HTTPException;
import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class HTTPToolTest {
	/**
	 * IE8 carries an MSIE token, while IE11 has only Trident and rv:11.0. EDGE is CHROME with an
	 * Edg suffix, which the Chrome check must reject.
	 */
	static final String IE8 = "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1; Trident/4.0)";
	static final String IE11 = "Mozilla/5.0 (Windows NT 10.0; Trident/7.0; rv:11.0) like Gecko";
	static final String CHROME = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36";
	static final String EDGE = CHROME + " Edg/120.0";
	static final String IPHONE = "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.0 Mobile/15E148 Safari/604.1";

	@Test
	void callSendsBodyAndAuthAndReadsCookies() throws Exception {
		// Port 0 lets the system pick a free port, which is read back for the base URL.
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Echoes the Authorization header and the body joined by "|", and sets a cookie, so one
		// call checks auth, body and cookie handling.
		s.createContext("/echo", ex -> {
			byte[] b = (ex.getRequestHeaders().getFirst("Authorization") + "|" + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().add("Set-Cookie", "sid=42; Path=/; HttpOnly");
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		// Answers 401 with a body, to check how an error status is mapped to an exception.
		s.createContext("/denied", ex -> {
			byte[] b = "no token".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(401, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		s.start();
		try {
			String base = "http://127.0.0.1:" + s.getAddress().getPort();
			Map<String, Object> body = new LinkedHashMap<>();
			body.put("a", 1);
			// The method is given in lower case. It is a JSON post with login u and password p.
			HttpURLConnection c = HTTPTool.initConnection(base + "/echo", "post", "application/json", null, "u", "p", false, 5000);
			// The result holds the response body at index 0 and, at index 1, the cookie as
			// name=value without its Path and HttpOnly attributes.
			String[] r = HTTPTool.call(c, body);
			assertEquals("Basic dTpw|{\"a\":1}", r[0]);
			assertEquals("sid=42", r[1]);

			// A 401 becomes an HTTPException carrying the status, with the response body as its
			// message.
			HTTPException e = assertThrows(HTTPException.class,
				() -> HTTPTool.call(HTTPTool.initConnection(base + "/denied", "GET", null, "sid=42", null, null, false, 5000), null));
			assertTrue(e.isUnauthorized());
			assertFalse(e.isForbidden());
			assertEquals("no token", e.getMessage());

			// An SSL connection on a plain http URL fails with an IOException.
			assertThrows(java.io.IOException.class, () -> HTTPTool.initConnectionSSL(base + "/echo", "GET", null, null, null, null, false, 0));
		} finally {
			s.stop(0);
		}
	}

	@Test
	void mimeTypesAndMedias() {
		// The charset UTF-8 is added when absent and kept when present.
		assertEquals("text/html; charset=UTF-8", HTTPTool.getMimeTypeWithEncoding("text/html"));
		assertEquals("text/xml; charset=ISO-8859-1", HTTPTool.getMimeTypeWithEncoding("text/xml; charset=ISO-8859-1"));
		// Parameters after ";" are ignored when the media is looked up.
		assertEquals("PDF", HTTPTool.getMediaFromMimeType("application/pdf; name=x.pdf"));
		// application/zip is ZIP, not the ARC media that shares it
		assertEquals("ZIP", HTTPTool.getMediaFromMimeType("application/zip"));
		assertEquals(null, HTTPTool.getMediaFromMimeType("application/x-unknown"));
		assertEquals("application/vnd.ms-excel", HTTPTool.getMimeTypeFromMedia("xls"));
		assertEquals("zip", HTTPTool.getExtensionFromMedia("ARC"));
		// An unknown media gives the default MIME type, its extension is the media lower-cased,
		// and null gives "bin".
		assertEquals(HTTPTool.DEFAULT_MIME_TYPE, HTTPTool.getMimeTypeFromMedia("foo"));
		assertEquals("foo", HTTPTool.getExtensionFromMedia("FOO"));
		assertEquals("bin", HTTPTool.getExtensionFromMedia(null));
	}

	@Test
	void urls() {
		// The join uses & or ? depending on the existing query. A leading ? on the parameter is
		// not doubled, and an empty parameter leaves the URL unchanged.
		assertEquals("/ui?a=1&b=2", HTTPTool.append("/ui?a=1", "b=2"));
		assertEquals("/ui?b=2", HTTPTool.append("/ui", "?b=2"));
		assertEquals("/ui?a=1", HTTPTool.append("/ui?a=1", ""));
		// The value is form-encoded as UTF-8, so é becomes two percent-escaped bytes.
		assertEquals("/ui?q=a+b%26c%C3%A9", HTTPTool.append("/ui", "q", "a b&c\u00e9"));
		Map<String, Object> p = new LinkedHashMap<>();
		p.put("x", 1);
		p.put("skip", null);
		p.put("y", "a/b");
		// Null values are skipped, and the map's insertion order is kept. The slash is encoded.
		assertEquals("/ui?x=1&y=a%2Fb", HTTPTool.append("/ui", p));
		assertEquals("a b&c\u00e9", HTTPTool.decode(HTTPTool.encode("a b&c\u00e9")));
		assertEquals("", HTTPTool.encode(null));
		assertEquals("/ui/obj", HTTPTool.baseURL("/ui/obj?a=1"));
		// The empty segments from the double and trailing slashes are dropped.
		assertArrayEquals(new String[] { "ui", "obj", "User" }, HTTPTool.split("/ui//obj/User/"));
		// The double slash collapses and the ;jsessionid path parameter is removed, while the
		// query stays.
		assertEquals("/app/ui/x?a=1", HTTPTool.cleanURI("/app//ui/x;jsessionid=ABC?a=1"));
	}

	@Test
	void userAgents() {
		assertTrue(HTTPTool.isIE(IE8));
		assertEquals(8, HTTPTool.getIEVersion(IE8));
		assertTrue(HTTPTool.isIEMaxVersion(IE8, 8));
		assertEquals(11, HTTPTool.getIEVersion(IE11));
		assertFalse(HTTPTool.isIEMaxVersion(IE11, 10));
		// A non-IE agent gives -1, and isIEMaxVersion is false for it even with a high maximum.
		assertEquals(-1, HTTPTool.getIEVersion(CHROME));
		assertFalse(HTTPTool.isIEMaxVersion(CHROME, 100));

		assertTrue(HTTPTool.isChrome(CHROME));
		assertFalse(HTTPTool.isSafari(CHROME));
		assertFalse(HTTPTool.isChrome(EDGE));
		assertFalse(HTTPTool.isMobileBrowser(CHROME));

		assertTrue(HTTPTool.isSafari(IPHONE));
		assertTrue(HTTPTool.isMobileBrowser(IPHONE));
		assertTrue(HTTPTool.isMobileWebkit(IPHONE));
		// The token is matched regardless of case, since the agent spells iPhone.
		assertTrue(HTTPTool.isBrowser(IPHONE, "iphone"));
		assertFalse(HTTPTool.isFirefox(IPHONE));
	}

	@Test
	void basicAuth() throws Exception {
		// Round trip with a colon and a non-ASCII letter in the password. Only the first colon
		// splits the login from the password.
		Map<String, Object> a = HTTPTool.getBasicAuthLoginPassword(HTTPTool.getBasicAuthString("jdoe", "p:w\u00e9"));
		assertEquals("jdoe", a.get("login"));
		assertEquals("p:w\u00e9", a.get("password"));
		// A Bearer header is not Basic, so decoding it throws.
		assertThrows(Exception.class, () -> HTTPTool.getBasicAuthLoginPassword("Bearer abc"));
	}
}
