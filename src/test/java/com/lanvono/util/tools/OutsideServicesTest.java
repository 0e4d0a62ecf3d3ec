/*
 * Tests the tools that reach outside servers against local replacements. A JDK HTTP server on a
 * loopback port serves RSS and Atom feeds, a REST item store behind Basic auth and a SOAP add
 * operation. S3Proxy over jclouds' in-memory store, and stub classes for an SMS gateway and an
 * open-data portal, are started inside their own tests. The platform starts once before all tests.
 * The HTTP server, its item map and its id counter are shared by every test until the class ends.
 */
package com.lanvono.util.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvono.objects.System.Module;
import com.lanvono.stubs.OpenDataSoftStandIn;
import com.lanvono.stubs.SMSGatewayStandIn;
import com.lanvono.adapters.AdaptersTest;
import com.lanvono.util.Grant;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.Tool;
import com.lanvono.util.engine.TestDocuments;
import com.lanvono.util.engine.TestPlatform;
import com.lanvono.util.exceptions.HTTPException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The tools that talk to outside servers, each against a replacement on this machine: S3Proxy on jclouds' in-memory blob
 * store, and a JDK HTTP server serving feeds, keeping REST items in memory and adding numbers over SOAP.
 */
public class OutsideServicesTest {
	private static HttpServer server;
	private static String base;
	/**
	 * Item JSON by id. The map is concurrent because the server handles exchanges on its own
	 * threads.
	 */
	private static final Map<String, String> items = new ConcurrentHashMap<>();
	/**
	 * The last id handed out. POST increments it first, so ids start at 1.
	 */
	private static final AtomicInteger ids = new AtomicInteger();

	@BeforeAll
	public static void start() throws Exception {
		assertTrue(TestPlatform.start());
		// Port 0 picks a free port, and base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/items", OutsideServicesTest::items);
		server.createContext("/soap", OutsideServicesTest::soap);
		// A path ending in .atom gets ATOM, and any other path under /feeds gets RSS.
		server.createContext("/feeds", x -> answer(x, 200, "application/xml", x.getRequestURI().getPath().endsWith(".atom") ? ATOM : RSS));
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
		// An empty body is sent with length -1, which tells the JDK server there is no response
		// body. Otherwise the exact byte length is sent.
		x.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
		// Closing the body stream ends the exchange.
		try (OutputStream o = x.getResponseBody()) { o.write(b); }
	}

	/** REST items in memory, basic auth demo:demo */
	static void items(HttpExchange x) throws IOException {
		// A request without exactly the expected Basic header gets 401 before its body is read.
		String auth = x.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.equals("Basic " + Base64.getEncoder().encodeToString("demo:demo".getBytes()))) {
			answer(x, 401, "application/json", "{\"error\":\"unauthorized\"}");
			return;
		}
		String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		// The id is whatever follows /items/, and is empty for /items itself.
		String id = x.getRequestURI().getPath().replaceFirst("^/items/?", "");
		switch (x.getRequestMethod()) {
			case "POST":
				// POST ignores any id in the path and assigns the next one. The stored JSON gets
				// an id field and is echoed back with 201.
				id = String.valueOf(ids.incrementAndGet());
				items.put(id, new JSONObject(body).put("id", id).toString());
				answer(x, 201, "application/json", items.get(id));
				break;
			// PUT replaces the whole item at the path id, and creates it if it is absent.
			case "PUT":
				items.put(id, new JSONObject(body).put("id", id).toString());
				answer(x, 200, "application/json", items.get(id));
				break;
			case "DELETE":
				// DELETE answers 200 if the item existed and 404 otherwise.
				answer(x, items.remove(id) != null ? 200 : 404, "application/json", "{}");
				break;
			// Any other method, GET included, reads the item.
			default:
				if (items.containsKey(id)) answer(x, 200, "application/json", items.get(id));
				else answer(x, 404, "application/json", "{\"error\":\"not found\"}");
		}
	}

	/** SOAP operation add(a, b) */
	static void soap(HttpExchange x) throws IOException {
		String req = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		// Takes the first <a> and <b> integers, which may be negative.
		Matcher a = Pattern.compile("<a>(-?\\d+)</a>").matcher(req), b = Pattern.compile("<b>(-?\\d+)</b>").matcher(req);
		// If either is missing, the answer is a SOAP fault with status 500, which the client test
		// expects as an HTTPException.
		if (!a.find() || !b.find()) {
			answer(x, 500, "text/xml", SOAPTool.soapFault("a and b are required", base + "/soap"));
			return;
		}
		// In the client test, 2 + 40 gives 42.
		long sum = Long.parseLong(a.group(1)) + Long.parseLong(b.group(1));
		answer(x, 200, "text/xml", "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><d:addResponse xmlns:d=\"urn:demo\"><sum>"
				+ sum + "</sum></d:addResponse></soap:Body></soap:Envelope>");
	}

	/**
	 * The second item has no title, and the third has no pubDate.
	 */
	static final String RSS = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Demo</title>"
			+ "<item><title>RSS first</title><description>One</description><pubDate>Mon, 07 Dec 2026 10:00:00 GMT</pubDate></item>"
			+ "<item><description>No title</description></item>"
			+ "<item><title>RSS second</title><description>Two</description></item></channel></rss>";
	static final String ATOM = "<?xml version=\"1.0\"?><feed xmlns=\"http://www.w3.org/2005/Atom\"><title>Demo</title>"
			+ "<entry><title>Atom first</title><summary>One</summary><updated>2026-12-07T10:00:00Z</updated></entry>"
			+ "<entry><summary>No title</summary></entry></feed>";

	/**
	 * WebNews rows whose title starts with the prefix, each formatted as title:description:date as
	 * the expected strings show.
	 */
	static List<String> news(String prefix) {
		return AdaptersTest.rows("WebNews", "nws_title", prefix, "nws_title", "nws_description", "nws_date");
	}

	/** As /io?service=IMPORTADP&url=... reads the feed and runs the adapter */
	@Test
	public void feedsImportAsNews() throws Exception {
		// The feed is read over HTTP and then handed to the adapter. The untitled item does not
		// appear among the news rows.
		assertFalse(AdaptersTest.importADP("WebNewsFromRSS", Tool.readUrlAsByteArray(base + "/feeds/news.rss", true)).isOk());
		// Only the date part of pubDate is kept, and the item without a pubDate ends with an empty
		// date.
		assertEquals(List.of("RSS first:One:2026-12-07", "RSS second:Two:"), news("RSS"));
		assertFalse(AdaptersTest.importADP("WebNewsFromAtom", Tool.readUrlAsByteArray(base + "/feeds/news.atom", true)).isOk());
		assertEquals(List.of("Atom first:One:2026-12-07"), news("Atom"));
	}

	@Test
	public void cloudStoragePutsAndReadsBackAFile() throws Exception {
		// aws-s3 on S3Proxy, which serves the S3 API on jclouds' in-memory store, as the README starts it
		BlobStoreContext memory = ContextBuilder.newBuilder("transient").buildView(BlobStoreContext.class);
		// Port 0 in the endpoint lets S3Proxy pick a free port, which getPort gives once it has
		// started.
		S3Proxy s3 = S3Proxy.builder().blobStore(memory.getBlobStore()).endpoint(URI.create("http://127.0.0.1:0"))
			.awsAuthentication(AuthenticationType.AWS_V2_OR_V4, "demo", "demosecret").build();
		s3.start();
		// Its endpoint for the provider and for the region the provider looks buckets up in
		System.setProperty("aws-s3.endpoint", "http://127.0.0.1:" + s3.getPort());
		System.setProperty("jclouds.region.us-standard.endpoint", "http://127.0.0.1:" + s3.getPort());
		System.setProperty("jclouds.s3.virtual-host-buckets", "false");
		// createBucket is set because the in-memory store starts empty.
		JSONObject cfg = new JSONObject().put("provider", CloudStorageTool.AWS_S3).put("accessKeyId", "demo").put("secretAccessKey", "demosecret").put("bucket", "demo").put("createBucket", true);
		try (CloudStorageTool cs = new CloudStorageTool(Grant.getSystemAdmin(), cfg)) {
			assertTrue(cs.put(new JSONObject().put("name", "notes/a.txt").put("content", "Hello cloud").put("mime", "text/plain")).length() > 0);
			// The result carries the content as a byte array, its size in bytes (11 for "Hello
			// cloud") and its MIME type.
			JSONObject f = cs.get("notes/a.txt", true);
			assertEquals("Hello cloud", new String((byte[]) f.get("content"), StandardCharsets.UTF_8));
			assertEquals(11, f.getLong("size"));
			assertEquals("text/plain", f.getString("mime"));
			// The blob is checked directly in the backing store, not only through the tool.
			assertTrue(memory.getBlobStore().blobExists("demo", "notes/a.txt"));
		} finally {
			// Stopped in finally so a failed assertion does not leave the proxy and its store
			// running.
			s3.stop();
			memory.close();
		}
		// A jclouds store that is none of the four providers is refused
		Exception e = assertThrows(Exception.class, () -> new CloudStorageTool(Grant.getSystemAdmin(), new JSONObject().put("provider", "transient").put("container", "c")));
		assertEquals("Unknown provider: transient", e.getMessage());
	}

	@Test
	public void restClientCreatesReadsUpdatesAndDeletes() throws Exception {
		// post returns the response body, in which the server has added the new id.
		JSONObject created = new JSONObject(RESTTool.post(new JSONObject().put("name", "Ann"), base + "/items", "demo", "demo"));
		String url = base + "/items/" + created.getString("id");
		assertEquals("Ann", new JSONObject(RESTTool.get(url, "demo", "demo")).getString("name"));
		RESTTool.put(new JSONObject().put("name", "Anna"), url, "demo", "demo");
		assertEquals("Anna", new JSONObject(RESTTool.get(url, "demo", "demo")).getString("name"));
		RESTTool.delete(url, "demo", "demo");
		// After the delete, the server answers 404, which get raises as an HTTPException carrying
		// that status.
		HTTPException e = assertThrows(HTTPException.class, () -> RESTTool.get(url, "demo", "demo"));
		assertEquals(404, e.getStatus());
		// A wrong password makes the server answer 401.
		e = assertThrows(HTTPException.class, () -> RESTTool.get(url, "demo", "wrong"));
		assertTrue(e.isUnauthorized());
	}

	@Test
	public void soapClientCallsAnOperation() throws Exception {
		String res = SOAPTool.simpleSoapRequest("d", "urn:demo", "add", null, "<a>2</a><b>40</b>", base + "/soap", null, null, 10);
		// The response is parsed into JSON keyed by the prefixed element name, so the sum is read
		// under d:addResponse.
		assertEquals(42, SOAPTool.getSoapResponseAsJSONObject(res).getJSONObject("d:addResponse").getInt("sum"));
		// Without <b>, the server answers a fault with status 500, raised as an HTTPException.
		HTTPException e = assertThrows(HTTPException.class, () -> SOAPTool.simpleSoapRequest("d", "urn:demo", "add", null, "<a>2</a>", base + "/soap", null, null, 10));
		assertEquals(500, e.getStatus());
	}

	@Test
	public void smsOfANewUserReachesTheGateway() throws Exception {
		// Port 0 picks a free port. The gateway accepts only the email and key given here.
		SMSGatewayStandIn gw = new SMSGatewayStandIn(0, "demo@example.com", "k1");
		// The JVM reaches the gateway's host through its HTTP proxy setting: the stand-in
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(gw.getPort()));
		Grant sys = Grant.getSystemAdmin();
		try {
			sys.setParameter("SMS_SERVICE", "{\"provider\":\"smsenvoi\",\"email\":\"demo@example.com\",\"apikey\":\"k1\"}");
			// The temporary object is shared, so fields are set and the record is created while
			// holding its lock.
			ObjectDB u = sys.getTmpObject("User");
			synchronized (u) {
				u.resetValues();
				u.setFieldValue("usr_login", "smsdemo");
				u.setFieldValue("usr_last_name", "Demo");
				u.setFieldValue("usr_lang", "ENU");
				u.setFieldValue("usr_active", "1");
				u.setFieldValue("usr_cell_num", "+33612345678");
				u.setFieldValue("row_module_id", Module.getModuleId("System"));
				// Creating this active user with a cell number sends an SMS to the gateway.
				u.create();
			}
			assertEquals(1, gw.messages.size());
			Map<String, String> m = gw.messages.get(0);
			assertEquals("+33612345678", m.get("message[recipients]"));
			// The text is followed by at least six non-space characters.
			assertTrue(m.get("message[content]").matches("Password changed: \\S{6,}"), m.get("message[content]"));
			// Refused: the gateway answers no message number
			sys.setParameter("SMS_SERVICE", "{\"provider\":\"smsenvoi\",\"email\":\"demo@example.com\",\"apikey\":\"bad\"}");
			// With the wrong key, sendSMS returns "0" and the gateway records nothing new.
			assertEquals("0", SMSTool.sendSMS(sys, "+33612345678", "Hello"));
			assertEquals(1, gw.messages.size());
			synchronized (u) {
				u.delete();
			}
		} finally {
			// The proxy settings are cleared and SMS_SERVICE is reset in finally, so later tests
			// neither go through the gateway's port nor try to send.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			sys.setParameter("SMS_SERVICE", "{\"provider\":\"none\"}");
			gw.stop();
		}
	}

	@Test
	public void openDataSoftObjectListsAndReads() throws Exception {
		// A field schema and three records keyed by recordid, in the form the portal object reads.
		JSONObject ds = new JSONObject("{\"fields\":[{\"name\":\"town\",\"type\":\"text\",\"label\":\"Town\"},{\"name\":\"population\",\"type\":\"int\",\"label\":\"Population\"}],"
				+ "\"records\":[{\"recordid\":\"r1\",\"fields\":{\"town\":\"Lyon\",\"population\":522000}},{\"recordid\":\"r2\",\"fields\":{\"town\":\"Lille\",\"population\":236000}},"
				+ "{\"recordid\":\"r3\",\"fields\":{\"town\":\"Nice\",\"population\":342000}}]}");
		// Port 0 picks a free port. The dataset is served under the name towns.
		OpenDataSoftStandIn ods = new OpenDataSoftStandIn(0, "towns", ds);
		Grant sys = Grant.getSystemAdmin();
		try {
			// An object on the portal's dataset, its address in the base_url setting, granted to ADMIN as the designer saves it
			TestDocuments.serviceObject("DemoTowns", "service-opendatasoft", "{\"name\":\"towns\",\"base_url\":\"http://localhost:" + ods.getPort() + "/ods\"}");
			ObjectDB o = sys.getTmpObject("DemoTowns");
			synchronized (o) {
				o.resetFilters();
				// L% matches Lyon and Lille, so two rows are found.
				o.setFieldFilter("town", "L%");
				List<String[]> rows = o.search();
				assertEquals(2, rows.size());
				// The count agrees with the number of rows the search returned.
				assertEquals(2, o.getCount());
				// Records are selected by their recordid. r9 is not in the dataset, so select
				// returns false.
				assertTrue(o.select("r3"));
				assertEquals("Nice", o.getFieldValue("town"));
				// The int field is read back as a string.
				assertEquals("342000", o.getFieldValue("population"));
				assertFalse(o.select("r9"));
			}
		} finally {
			// In finally, the portal server is stopped and the service object removed even if an
			// assertion failed.
			ods.stop();
			TestDocuments.removeServiceObject("DemoTowns");
		}
	}
}
