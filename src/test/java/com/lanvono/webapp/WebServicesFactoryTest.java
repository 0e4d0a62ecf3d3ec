/*
 * Checks WebServicesFactory.readStaticImage against a temporary folder that the context gives as
 * the webapp's real path. A missing image must throw FileNotFoundException before the response's
 * output stream is asked for. A present image must be copied to that stream byte for byte. Each
 * proxy answers a single method and returns null for all others.
 */
package com.lanvono.webapp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BiFunction;

import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

class WebServicesFactoryTest {

	/** Dynamic proxy answering by method name (null for the others) */
	@SuppressWarnings("unchecked")
	static <T> T proxy(Class<T> type, BiFunction<String, Object[], Object> answer) {
		// Returns null for every method the answer does not handle, with no default for primitive
		// return types.
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> answer.apply(m.getName(), a));
	}

	/** A missing static image fails before the response is taken, so /resource can still answer 404; a present one is streamed */
	@Test
	void staticImageIsStreamedOrLeavesTheResponseOpen() throws Exception {
		// The file is named ok.png while the call below asks for "OK", so the test expects the
		// lookup to match the name in lower case under images/image.
		Path root = Files.createTempDirectory("webapp");
		Files.createDirectories(root.resolve("images/image"));
		Files.write(root.resolve("images/image/ok.png"), new byte[] { 1, 2, 3 });
		// Gives the temporary root for any path asked, so the image is looked up under it.
		ServletContext ctx = proxy(ServletContext.class, (m, a) -> "getRealPath".equals(m) ? root.toString() : null);
		HttpServletRequest req = proxy(HttpServletRequest.class, (m, a) -> "getServletContext".equals(m) ? ctx : null);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// A one-element array so that the response lambda can record that getOutputStream was
		// called.
		boolean[] taken = new boolean[1];
		ServletOutputStream out = new ServletOutputStream() {
			@Override public void write(int b) { body.write(b); }
			@Override public boolean isReady() { return true; }
			@Override public void setWriteListener(WriteListener l) { }
		};
		HttpServletResponse res = proxy(HttpServletResponse.class, (m, a) -> {
			if (!"getOutputStream".equals(m)) return null;
			taken[0] = true;
			return out;
		});

		assertThrows(FileNotFoundException.class, () -> WebServicesFactory.readStaticImage(null, "missing", "image", req, res));
		// The output stream was never requested, so the response is still free for the caller to
		// answer 404.
		assertFalse(taken[0]);

		WebServicesFactory.readStaticImage(null, "OK", "image", req, res);
		// The whole file content arrived unchanged on the output stream.
		assertArrayEquals(new byte[] { 1, 2, 3 }, body.toByteArray());
	}
}
