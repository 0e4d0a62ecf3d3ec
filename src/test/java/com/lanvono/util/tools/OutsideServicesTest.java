package com.lanvono.util.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvono.util.Grant;
import com.lanvono.util.engine.TestPlatform;
import com.lanvono.util.exceptions.HTTPException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The tools that talk to outside servers, each against a replacement on this machine: jclouds' own in-memory blob
 * store, and a JDK HTTP server keeping REST items in memory and adding numbers over SOAP.
 */
public class OutsideServicesTest {
	private static HttpServer server;
	private static String base;
	private static final Map<String, String> items = new ConcurrentHashMap<>();
	private static final AtomicInteger ids = new AtomicInteger();

	@BeforeAll
	public static void start() throws Exception {
		assertTrue(TestPlatform.start());
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/items", OutsideServicesTest::items);
		server.createContext("/soap", OutsideServicesTest::soap);
		server.start();
		base = "http://localhost:" + server.getAddress().getPort();
	}

	@AfterAll
	public static void stop() {
		server.stop(0);
	}

	static void answer(HttpExchange x, int status, String type, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
		try (OutputStream o = x.getResponseBody()) { o.write(b); }
	}

	/** REST items in memory, basic auth demo:demo */
	static void items(HttpExchange x) throws IOException {
		String auth = x.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.equals("Basic " + Base64.getEncoder().encodeToString("demo:demo".getBytes()))) {
			answer(x, 401, "application/json", "{\"error\":\"unauthorized\"}");
			return;
		}
		String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String id = x.getRequestURI().getPath().replaceFirst("^/items/?", "");
		switch (x.getRequestMethod()) {
			case "POST":
				id = String.valueOf(ids.incrementAndGet());
				items.put(id, new JSONObject(body).put("id", id).toString());
				answer(x, 201, "application/json", items.get(id));
				break;
			case "PUT":
				items.put(id, new JSONObject(body).put("id", id).toString());
				answer(x, 200, "application/json", items.get(id));
				break;
			case "DELETE":
				answer(x, items.remove(id) != null ? 200 : 404, "application/json", "{}");
				break;
			default:
				if (items.containsKey(id)) answer(x, 200, "application/json", items.get(id));
				else answer(x, 404, "application/json", "{\"error\":\"not found\"}");
		}
	}

	/** SOAP operation add(a, b) */
	static void soap(HttpExchange x) throws IOException {
		String req = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Matcher a = Pattern.compile("<a>(-?\\d+)</a>").matcher(req), b = Pattern.compile("<b>(-?\\d+)</b>").matcher(req);
		if (!a.find() || !b.find()) {
			answer(x, 500, "text/xml", SOAPTool.soapFault("a and b are required", base + "/soap"));
			return;
		}
		long sum = Long.parseLong(a.group(1)) + Long.parseLong(b.group(1));
		answer(x, 200, "text/xml", "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><d:addResponse xmlns:d=\"urn:demo\"><sum>"
				+ sum + "</sum></d:addResponse></soap:Body></soap:Envelope>");
	}

	@Test
	public void cloudStoragePutsAndReadsBackAFile() throws Exception {
		JSONObject cfg = new JSONObject().put("provider", "transient").put("container", "demo").put("createContainer", true);
		try (CloudStorageTool cs = new CloudStorageTool(Grant.getSystemAdmin(), cfg)) {
			assertTrue(cs.put(new JSONObject().put("name", "notes/a.txt").put("content", "Hello cloud").put("mime", "text/plain")).length() > 0);
			JSONObject f = cs.get("notes/a.txt", true);
			assertEquals("Hello cloud", new String((byte[]) f.get("content"), StandardCharsets.UTF_8));
			assertEquals(11, f.getLong("size"));
			assertEquals("text/plain", f.getString("mime"));
		}
		assertThrows(Exception.class, () -> new CloudStorageTool(Grant.getSystemAdmin(), new JSONObject().put("provider", "nosuchcloud").put("container", "c")));
	}

	@Test
	public void restClientCreatesReadsUpdatesAndDeletes() throws Exception {
		JSONObject created = new JSONObject(RESTTool.post(new JSONObject().put("name", "Ann"), base + "/items", "demo", "demo"));
		String url = base + "/items/" + created.getString("id");
		assertEquals("Ann", new JSONObject(RESTTool.get(url, "demo", "demo")).getString("name"));
		RESTTool.put(new JSONObject().put("name", "Anna"), url, "demo", "demo");
		assertEquals("Anna", new JSONObject(RESTTool.get(url, "demo", "demo")).getString("name"));
		RESTTool.delete(url, "demo", "demo");
		HTTPException e = assertThrows(HTTPException.class, () -> RESTTool.get(url, "demo", "demo"));
		assertEquals(404, e.getStatus());
		e = assertThrows(HTTPException.class, () -> RESTTool.get(url, "demo", "wrong"));
		assertTrue(e.isUnauthorized());
	}

	@Test
	public void soapClientCallsAnOperation() throws Exception {
		String res = SOAPTool.simpleSoapRequest("d", "urn:demo", "add", null, "<a>2</a><b>40</b>", base + "/soap", null, null, 10);
		assertEquals(42, SOAPTool.getSoapResponseAsJSONObject(res).getJSONObject("d:addResponse").getInt("sum"));
		HTTPException e = assertThrows(HTTPException.class, () -> SOAPTool.simpleSoapRequest("d", "urn:demo", "add", null, "<a>2</a>", base + "/soap", null, null, 10));
		assertEquals(500, e.getStatus());
	}
}
