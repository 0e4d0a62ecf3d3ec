/*
 * Exercises CaptchaServlet without a container, through proxied session, request and response
 * objects. The session proxy keeps its attributes in a map that the test can read, so the captcha
 * the servlet stores under SESSION_ATTRIBUTE can be inspected. The request proxy answers only the
 * path, the session and the parameters. The response proxy captures written text, written bytes
 * and the sendError code. The single test must start a captcha before it fetches images or
 * validates, because both work on the captcha in the session.
 */
package com.lanvono.webapp.servlets.ui.captcha;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class CaptchaServletTest {
	/**
	 * Lives for the whole test, so each start replaces the captcha that the later assertions read.
	 */
	final Map<String, Object> attributes = new HashMap<>();
	final HttpSession session = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpSession.class }, (p, m, a) -> {
		switch (m.getName()) {
			case "getAttribute": return attributes.get(a[0]);
			case "setAttribute": attributes.put((String) a[0], a[1]); return null;
			case "removeAttribute": attributes.remove(a[0]); return null;
			// Other session methods answer null; the servlet is expected to need only these three.
			default: return null;
		}
	});

	/**
	 * getPathInfo gives the servlet's sub-path, such as /start/4 or /image/3; validate is given a
	 * null path, because these tests pass it only parameters.
	 */
	HttpServletRequest request(String path, Map<String, String> params) {
		return (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> {
			switch (m.getName()) {
				case "getPathInfo": return path;
				case "getSession": return session;
				case "getParameter": return params.get(a[0]);
				default: return null;
			}
		});
	}

	/** Response capturing its status, text and bytes */
	HttpServletResponse response(int[] status, StringWriter text, ByteArrayOutputStream bytes) {
		// Collects the image bytes; overriding write(int) is enough, because OutputStream's array
		// writes fall back to it.
		ServletOutputStream out = new ServletOutputStream() {
			@Override public void write(int b) { bytes.write(b); }
			@Override public boolean isReady() { return true; }
			@Override public void setWriteListener(WriteListener l) { }
		};
		return (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletResponse.class }, (p, m, a) -> {
			switch (m.getName()) {
				// A new auto-flushing PrintWriter on each call, so text reaches the StringWriter
				// without a flush or close.
				case "getWriter": return new PrintWriter(text, true);
				case "getOutputStream": return out;
				// Only sendError changes the status, so status[0] keeps the 200 set by the test
				// unless the servlet reports an error.
				case "sendError": status[0] = (Integer) a[0]; return null;
				default: return null;
			}
		});
	}

	@Test
	void startImageAndValidate() throws Exception {
		CaptchaServlet s = new CaptchaServlet();
		// A one-element array, so the lambda inside the response proxy can change it.
		int[] status = { 200 };
		StringWriter text = new StringWriter();
		s.doGet(request("/start/4", new HashMap<>()), response(status, text, new ByteArrayOutputStream()));
		JSONObject start = new JSONObject(text.toString());
		// /start/4 asks for four choices, so the JSON lists four values.
		assertEquals(4, start.getJSONArray("values").length());

		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// With retina set, the image at index 3 is expected to decode as a PNG that is 64 pixels
		// wide.
		s.doGet(request("/image/3", Map.of("retina", "1")), response(status, new StringWriter(), png));
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(png.toByteArray()));
		assertEquals(64, img.getWidth());
		// Index 4 is one past the last of the four choices, so the servlet must answer 404.
		s.doGet(request("/image/4", new HashMap<>()), response(status, new StringWriter(), new ByteArrayOutputStream()));
		assertEquals(404, status[0]);

		// The value of the image named imageName is the answer
		CaptchaServlet.Captcha c = (CaptchaServlet.Captcha) attributes.get(CaptchaServlet.SESSION_ATTRIBUTE);
		// The answer's position in values indexes shapes, and that shape indexes NAMES, which
		// gives the name the start JSON shows.
		int answer = c.values.indexOf(c.answer);
		assertEquals(start.getString("imageName"), CaptchaServlet.NAMES[c.shapes.get(answer)]);
		// The next index modulo 4 is always a value other than the answer; e.g. an answer at index
		// 3 takes index 0.
		String wrong = c.values.get((answer + 1) % 4);
		assertFalse(CaptchaServlet.validate(request(null, Map.of(start.getString("imageFieldName"), wrong))));
		// A captcha is checked once: the right answer after a wrong one fails too
		assertFalse(CaptchaServlet.validate(request(null, Map.of(start.getString("imageFieldName"), c.answer))));

		// A new start replaces the spent captcha, and a fresh StringWriter keeps the old JSON out
		// of the text that is parsed.
		s.doGet(request("/start/4", new HashMap<>()), response(status, text = new StringWriter(), new ByteArrayOutputStream()));
		start = new JSONObject(text.toString());
		c = (CaptchaServlet.Captcha) attributes.get(CaptchaServlet.SESSION_ATTRIBUTE);
		assertTrue(CaptchaServlet.validate(request(null, Map.of(start.getString("imageFieldName"), c.answer))));
	}
}
