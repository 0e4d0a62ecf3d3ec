/*
 * Serves the API servlets through an embedded Jetty context with APIAuthFilter and the test's
 * BehindTheLicenceCheck filter, then drives them over HTTP. Before that it imports ApiItem from a
 * classpath XML and marks api_name as its functional key. Calls without a stored grant answer 401
 * for the licence, as the first test checks. behind therefore adds X-Test-Behind, so the filter
 * puts a designer API grant and a BehindFactory into the session. Tests create their own ApiItem
 * records under distinct names, so a name filter finds only that test's record. stop shuts the
 * server and deletes the ApiItem and ApiInfo definitions.
 */
package com.lanvono.webapp.servlets.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.Integration;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.Tool;
import com.lanvono.util.engine.CoreCache;
import com.lanvono.util.engine.TestPlatform;
import com.lanvono.util.exceptions.HTTPException;
import com.lanvono.util.tools.APITool;
import com.lanvono.util.tools.SystemTool;
import com.lanvono.webapp.WebServicesFactory;
import com.lanvono.webapp.filters.APIAuthFilter;
import com.lanvono.webapp.listeners.SessionListener;
import com.lanvono.webapp.tools.ServletTool;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.EnumSet;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The API servlets (/api/*) served by an embedded Jetty with APIAuthFilter, on an object of the test's own
 * (ApiItem, imported from api/ApiItem.xml) and an external object. Calls marked "behind the licence check"
 * find in their HTTP session the API grant that a licensed login stores there, loaded with Grant.init.
 */
public class APIServletsTest {
	/**
	 * Set by start and used by stop; shared by all tests.
	 */
	private static Server server;
	/**
	 * Base URL of the running server that call prefixes to every path.
	 */
	private static String base;
	/**
	 * The Basic header for designer:designer, compared character for character in the filter.
	 */
	private static final String DESIGNER = "Basic " + Base64.getEncoder().encodeToString("designer:designer".getBytes(StandardCharsets.UTF_8));

	/** Web services factory of a session whose first call passed the licence check: that check alone is let through */
	public static class BehindFactory extends WebServicesFactory {
		/**
		 * Ignores only an exception whose message is exactly "Invalid license". Any other failure,
		 * a wrong login for instance, is still thrown.
		 */
		@Override
		public void init(String login, String password, String sessionId, HttpServletRequest request, boolean wsSecurity) throws Exception {
			try {
				super.init(login, password, sessionId, request, wsSecurity);
			} catch (Exception e) {
				if (!"Invalid license".equals(e.getMessage())) throw e;
			}
		}
	}

	/**
	 * Stores in the session of calls that ask for it and carry no token what a licensed API login leaves there:
	 * a designer API grant loaded with Grant.init and its web services factory. The API client tool's login
	 * (basic authentication with the designer's password) asks for it.
	 */
	public static class BehindTheLicenceCheck implements Filter {
		@Override
		public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
			HttpServletRequest r = (HttpServletRequest) req;
			// APITool logs in on /api/login with the designer's Basic header and cannot send
			// X-Test-Behind, so this exact header is treated as asking for a grant.
			boolean toolLogin = r.getRequestURI().endsWith("/api/login") && DESIGNER.equals(r.getHeader("Authorization"));
			// Skipped when the request already carries an API token. Token calls are then checked
			// as they are, which the user-agent and logout tests depend on.
			if ((r.getHeader("X-Test-Behind") != null || toolLogin) && ServletTool.getAPIAuthToken(r) == null) {
				HttpSession s = r.getSession();
				Grant g = new Grant();
				// Loads the designer's grant from this request, as Grant.init does for a login.
				g.init(Globals.getDesignerLogin(), r, 4);
				// A random 50-character token that expires one hour (3600000 ms) from now.
				g.setAuthToken(Tool.randomString(50));
				g.setAuthTokenExpiry(System.currentTimeMillis() + 3600000L);
				// Both session maps are keyed by the same token and replace any maps already in
				// the session, so the grant and its factory stay paired.
				ConcurrentHashMap<String, Grant> grants = new ConcurrentHashMap<>();
				grants.put(g.getAuthToken(), g);
				s.setAttribute("apiGrants", grants);
				WebServicesFactory wsf = new BehindFactory();
				wsf.setEndpoint(WebServicesFactory.ENDPOINT_API);
				wsf.setGrant(g);
				ConcurrentHashMap<String, WebServicesFactory> factories = new ConcurrentHashMap<>();
				factories.put(g.getAuthToken(), wsf);
				s.setAttribute("apiFactories", factories);
			}
			// The chain always continues, whether or not the session was filled.
			chain.doFilter(req, res);
		}
	}

	@BeforeAll
	public static void start() throws Exception {
		// The result is not asserted here; a failed start shows up in the import that follows.
		TestPlatform.start();
		Grant sys = Grant.getSystemAdmin();
		String xml = new String(APIServletsTest.class.getResourceAsStream("/api/ApiItem.xml").readAllBytes(), StandardCharsets.UTF_8);
		// The import must report success, or every test depending on ApiItem would fail later for
		// unclear reasons.
		assertTrue(new Integration().importXML(sys, xml, "test", null).isOk());
		sys.update("update m_field set fld_fonctid=? where fld_name=?", TestPlatform.values("1", "api_name")); // the functional key
		// The update above goes straight to m_field, so the three fields and then the two objects
		// are reloaded before the server starts.
		for (String f : new String[] { "api_name", "api_qty", "api_doc" }) CoreCache.getInstance().loadFields(f);
		SystemTool.resetCacheObject("ApiItem", null);
		CoreCache.getInstance().loadObjects("ApiItem");
		CoreCache.getInstance().loadObjects("ApiInfo");

		// Sessions are enabled because the grants and factories live in the HTTP session.
		ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.SESSIONS);
		ctx.addEventListener(new SessionListener());
		ctx.addFilter(APIAuthFilter.class, "/api/*", EnumSet.of(DispatcherType.REQUEST));
		ctx.addFilter(BehindTheLicenceCheck.class, "/api/*", EnumSet.of(DispatcherType.REQUEST));
		ctx.addServlet(RESTServlet.class, "/api/rest/*");
		ctx.addServlet(JSONServlet.class, "/api/json/*");
		ctx.addServlet(SOAPServlet.class, "/api/soap/*");
		ctx.addServlet(RAWServlet.class, "/api/raw/*");
		ctx.addServlet(ExternalObjectServlet.class, "/api/ext/*");
		ctx.addServlet(LoginServlet.class, "/api/login");
		ctx.addServlet(LogoutServlet.class, "/api/logout");
		// TestPlatform starts the server, and base gives the URL that call builds on.
		server = TestPlatform.serve(ctx);
		base = TestPlatform.base(server);
	}

	@AfterAll
	public static void stop() throws Exception {
		// The server is stopped first, then the object definitions made for the test are deleted.
		server.stop();
		removeObject("ApiItem");
		removeObject("ApiInfo");
	}

	/** Deletes an object a test made, as the designer does */
	public static void removeObject(String name) {
		// A name may be defined as an internal or an external object, so both designer objects are
		// searched. Every record matching the name is deleted.
		for (String[] d : new String[][] { { "ObjectInternal", "obo_name" }, { "ObjectExternal", "obe_name" } }) {
			ObjectDB o = Grant.getSystemAdmin().getTmpObject(d[0]);
			// Locks the shared temporary object while its filters are reset, set and used for the
			// search and deletes.
			synchronized (o) {
				o.resetFilters();
				o.setFieldFilter(d[1], name);
				// r[0] of each search row is the row ID passed to select.
				for (String[] r : o.search()) if (o.select(r[0])) o.delete();
			}
		}
	}

	/** HTTP call: status, body, session cookie */
	static String[] call(String method, String path, String body, String... headers) throws IOException {
		// Redirects are not followed, so a 302 answer reaches the test with its own code.
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		c.setRequestMethod(method);
		c.setInstanceFollowRedirects(false);
		// headers are name/value pairs taken two at a time.
		for (int i = 0; i < headers.length; i += 2) c.setRequestProperty(headers[i], headers[i + 1]);
		if (body != null) {
			c.setDoOutput(true);
			// JSON is the default body type, unless the headers already set one; the SOAP calls
			// pass text/xml.
			if (c.getRequestProperty("Content-Type") == null) c.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = c.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
		}
		int status = c.getResponseCode();
		// Bodies of error answers are read from the error stream, so their messages can be
		// asserted; a missing stream gives "".
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		String res = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		String cookie = null;
		// Keeps only the JSESSIONID pair, e.g. "JSESSIONID=abc; Path=/" becomes "JSESSIONID=abc",
		// ready to send back as a Cookie header. It stays null when no session cookie is set.
		for (String h : c.getHeaderFields().getOrDefault("Set-Cookie", java.util.List.of()))
			if (h.startsWith("JSESSIONID=")) cookie = h.replaceFirst(";.*", "");
		return new String[] { String.valueOf(status), res, cookie };
	}

	/** Call behind the licence check as the designer */
	static String[] behind(String method, String path, String body) throws IOException {
		// Adds login=designer with '?' or '&' as the path needs, e.g.
		// "/api/rest/ApiItem?api_name=bolt" becomes
		// "/api/rest/ApiItem?api_name=bolt&login=designer".
		return call(method, path + (path.contains("?") ? "&" : "?") + "login=designer", body, "X-Test-Behind", "1");
	}

	/**
	 * Posts to row ID 0 to create a record. An optional document goes in as a JSON object with id
	 * "0", name note.txt and base64 content. Returns the row_id of the answer.
	 */
	static String create(String name, int qty, String doc) throws IOException {
		JSONObject o = new JSONObject().put("api_name", name).put("api_qty", qty);
		if (doc != null) o.put("api_doc", new JSONObject().put("id", "0").put("name", "note.txt").put("content", Base64.getEncoder().encodeToString(doc.getBytes(StandardCharsets.UTF_8))));
		String[] r = behind("POST", "/api/rest/ApiItem/0", o.toString());
		assertEquals("200", r[0], r[1]);
		return new JSONObject(r[1]).getString("row_id");
	}

	@Test
	public void withoutALicenceRESTAndLoginAnswer401() throws Exception {
		// Without the test header the filter stores nothing, so the designer's own credentials
		// meet the licence refusal on both REST and login.
		String[] r = call("GET", "/api/rest/User", null, "Authorization", DESIGNER);
		assertEquals("401", r[0]);
		assertTrue(r[1].contains("Invalid license"), r[1]);
		r = call("GET", "/api/login?login=designer&password=designer", null);
		assertEquals("401", r[0]);
		assertEquals("Invalid license", r[1]);
	}

	@Test
	public void recordIsCreatedReadListedWithAFilterUpdatedAndDeletedThroughREST() throws Exception {
		// The "nut" record gives the api_name=bolt filter something to exclude, so exactly one
		// match must come back.
		String id = create("bolt", 5, null);
		create("nut", 9, null);
		String[] r = behind("GET", "/api/rest/ApiItem/" + id, null);
		assertEquals("bolt", new JSONObject(r[1]).getString("api_name"));
		r = behind("GET", "/api/rest/ApiItem?api_name=bolt", null);
		JSONArray list = new JSONArray(r[1]);
		assertEquals(1, list.length(), r[1]);
		assertEquals(id, list.getJSONObject(0).getString("row_id"));
		r = behind("PUT", "/api/rest/ApiItem/" + id, new JSONObject().put("api_qty", 7).toString());
		assertEquals("200", r[0], r[1]);
		assertEquals("7", new JSONObject(behind("GET", "/api/rest/ApiItem/" + id, null)[1]).get("api_qty").toString());
		// A POST carrying _method=DELETE deletes the record; reading it afterwards must give 404.
		r = behind("POST", "/api/rest/ApiItem/" + id + "?_method=DELETE", "{}");
		assertEquals("200", r[0], r[1]);
		assertEquals("404", behind("GET", "/api/rest/ApiItem/" + id, null)[0]);
	}

	@Test
	public void apiClientToolLogsInCreatesListsAndReadsARecord() throws Exception {
		// Uses the real client login path, let through by the filter's toolLogin case.
		APITool api = new APITool(base, "designer", "designer", null);
		String id = api.create("ApiItem", new JSONObject().put("api_name", "rivet").put("api_qty", 2)).getString("row_id");
		JSONArray list = api.search("ApiItem", new JSONObject().put("api_name", "rivet"));
		assertEquals(1, list.length(), list.toString());
		assertEquals("2", api.get("ApiItem", id).get("api_qty").toString());
		api.logout();
		// Refused: a wrong password, answered 401 before the licence check
		HTTPException e = assertThrows(HTTPException.class, () -> new APITool(base, "designer", "wrong", null));
		assertTrue(e.isUnauthorized() && e.getMessage().contains("Invalid login or password"), e.getMessage());
	}

	@Test
	public void actionRunsThroughREST() throws Exception {
		Grant sys = Grant.getSystemAdmin();
		// Inserts a marker log row with the fixed ID 700002, which the SYS_CLEAR_LOGS action must
		// remove.
		sys.update("insert into m_log (row_id,log_date,log_subject) values (?,current_timestamp,?)", TestPlatform.values(700002, "test"));
		String[] r = behind("GET", "/api/rest/AppLogger?_action=SYS_CLEAR_LOGS", null);
		assertEquals("200", r[0], r[1]);
		assertEquals("0", sys.simpleQuery("select count(*) from m_log where row_id=?", TestPlatform.values(700002)));
	}

	@Test
	public void openAPIDocumentIsGenerated() throws Exception {
		// The answer must be YAML text with an openapi key that lists the ApiItem path and its
		// api_name field.
		String[] r = behind("GET", "/api/rest/ApiItem?_doc=openapi", null);
		assertEquals("200", r[0], r[1]);
		assertTrue(r[1].contains("openapi:") && r[1].contains("/ApiItem") && r[1].contains("api_name"), r[1]);
	}

	@Test
	public void soapGetAnswersTheRecordAndTheWSDLDescribesTheObject() throws Exception {
		String id = create("washer", 3, null);
		String[] r = behind("GET", "/api/soap?object=ApiItem&wsdl=1", null);
		assertTrue(r[1].contains("definitions") && r[1].contains("getInput"), r[1]);
		String env = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body><getInput><row_id>" + id + "</row_id></getInput></soapenv:Body></soapenv:Envelope>";
		// Uses call rather than behind so that Content-Type can be text/xml instead of the JSON
		// default.
		r = call("POST", "/api/soap?object=ApiItem&login=designer", env, "X-Test-Behind", "1", "Content-Type", "text/xml");
		assertEquals("200", r[0], r[1]);
		assertTrue(r[1].contains("getOutput") && r[1].contains("washer"), r[1]);
	}

	@Test
	public void soapUpdateStoresTheNewValueBesideItsOldValue() throws Exception {
		String id = create("spring", 3, null);
		// The oldvalue attribute 3 equals the stored quantity set by create, and 8 is the new
		// value read back through REST.
		String env = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body><updateInput><row_id>" + id + "</row_id><api_qty oldvalue=\"3\">8</api_qty></updateInput></soapenv:Body></soapenv:Envelope>";
		String[] r = call("POST", "/api/soap?object=ApiItem&login=designer", env, "X-Test-Behind", "1", "Content-Type", "text/xml");
		assertEquals("200", r[0], r[1]);
		assertEquals("8", new JSONObject(behind("GET", "/api/rest/ApiItem/" + id, null)[1]).get("api_qty").toString());
	}

	@Test
	public void jsonObjSearchFindsTheRecord() throws Exception {
		create("screw", 4, null);
		String[] r = behind("GET", "/api/json/obj?object=ApiItem&action=search&api_name=screw", null);
		assertEquals("200", r[0], r[1]);
		assertTrue(r[1].contains("screw"), r[1]);
	}

	@Test
	public void rawDocumentIsRead() throws Exception {
		String id = create("plan", 1, "hello document");
		// The REST record gives api_doc as the stored document's ID, which the raw document call
		// asks for.
		String docId = new JSONObject(behind("GET", "/api/rest/ApiItem/" + id, null)[1]).get("api_doc").toString();
		String[] r = behind("GET", "/api/raw/document?object=ApiItem&field=api_doc&row_id=" + id + "&doc_id=" + docId, null);
		assertEquals("200", r[0], r[1]);
		assertEquals("hello document", r[1]);
	}

	@Test
	public void soapDiscoveryAndAnIndentedDocumentRequestAreAnswered() throws Exception {
		String[] r = behind("GET", "/api/soap/disco?application=true", null);
		// The discovery answer must reference the application WSDL by an absolute URL built on
		// base.
		assertTrue(r[1].contains(" ref=\"" + base + "/api/soap/app?wsdl=true\""), r[1]);
		String id = create("sheet", 1, "soap document");
		String docId = new JSONObject(behind("GET", "/api/rest/ApiItem/" + id, null)[1]).get("api_doc").toString();
		// The document ID stands alone inside getInput, with newlines and indentation around the
		// body elements, and the answer must still name note.txt.
		String env = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">\n <soapenv:Body>\n  <getInput>" + docId + "</getInput>\n </soapenv:Body>\n</soapenv:Envelope>";
		r = call("POST", "/api/soap/dbdoc?login=designer", env, "X-Test-Behind", "1", "Content-Type", "text/xml");
		assertTrue(r[1].contains("<name>note.txt</name>"), r[1]);
	}

	/** A document asked by its ID is refused to a user who cannot read the record it belongs to */
	@Test
	public void soapDocumentIsRefusedToAUserWhoCannotReadItsObject() throws Exception {
		String id = create("memo", 1, "private document");
		String docId = new JSONObject(behind("GET", "/api/rest/ApiItem/" + id, null)[1]).get("api_doc").toString();
		// Builds a public-login grant and calls the factory directly, with no HTTP. The refusal
		// must read exactly like a document that does not exist.
		Grant pub = new Grant();
		pub.init(Globals.getPublicLogin(), "test-dbdoc", 4, null, null);
		WebServicesFactory wsf = new WebServicesFactory();
		wsf.setGrant(pub);
		String env = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body><getInput>" + docId + "</getInput></soapenv:Body></soapenv:Envelope>";
		assertEquals("Document not found for id " + docId, assertThrows(Exception.class, () -> wsf.dbdocservice(env)).getMessage());
	}

	@Test
	public void listOfValuesIsReadThroughRawData() throws Exception {
		// The LANG list of values is expected as an HTML table with an English cell.
		String[] r = behind("GET", "/api/raw/data?lov=LANG", null);
		assertTrue(r[1].contains("<td>English</td>"), r[1]);
	}

	@Test
	public void externalObjectAnswers() throws Exception {
		String[] r = behind("GET", "/api/ext/ApiInfo", null);
		assertEquals("200", r[0], r[1]);
		// The external object's answer must include the platform's context path.
		assertTrue(r[1].contains(Globals.getContextPath()), r[1]);
	}

	@Test
	public void tokenBoundByAPIAuthFilterIsRefusedFromAnotherUserAgent() throws Exception {
		// This login answers the token as plain text, trimmed below; login[2] holds the session
		// cookie that the next call sends back.
		String[] login = call("GET", "/api/login?login=designer", null, "X-Test-Behind", "1", "User-Agent", "agent-A");
		assertEquals("200", login[0], login[1]);
		String bearer = "Bearer " + login[1].trim();
		// the first call with the token and the session cookie binds the token, IP and user agent to the session
		assertEquals("200", call("GET", "/api/rest/ApiItem", null, "Authorization", bearer, "User-Agent", "agent-A", "Cookie", login[2])[0]);
		// After the binding, the same token from the same user agent passes even without the
		// cookie. From another agent it is refused with 401.
		String[] r = call("GET", "/api/rest/ApiItem", null, "Authorization", bearer, "User-Agent", "agent-A");
		assertEquals("200", r[0], r[1]);
		r = call("GET", "/api/rest/ApiItem", null, "Authorization", bearer, "User-Agent", "agent-B");
		assertEquals("401", r[0], r[1]);
	}

	@Test
	public void logoutEndsTheToken() throws Exception {
		// With _json=true the login answers a JSON object whose authtoken field holds the token.
		String[] login = call("GET", "/api/login?login=designer&_json=true", null, "X-Test-Behind", "1");
		String bearer = "Bearer " + new JSONObject(login[1]).getString("authtoken");
		assertEquals("200", call("GET", "/api/logout", null, "Authorization", bearer, "Cookie", login[2])[0]);
		// The same token and cookie that passed before logout must now get 401.
		assertEquals("401", call("GET", "/api/rest/ApiItem", null, "Authorization", bearer, "Cookie", login[2])[0]);
	}

	@Test
	public void loginRedirectsTheTokenToThisHostOrTheRegisteredRedirectURIOnly() throws Exception {
		// A redirect to a relative path on this host is allowed. This external URI is refused
		// until it equals the OAUTH2_REDIRECT_URI parameter, which finally clears again so that
		// other tests see none set.
		String other = "/api/login?login=designer&redirect_uri=http://app.example/cb";
		assertEquals("302", call("GET", "/api/login?login=designer&redirect_uri=/ui", null, "X-Test-Behind", "1")[0]);
		assertEquals("401", call("GET", other, null, "X-Test-Behind", "1")[0]);
		Grant.getSystemAdmin().setParameter("OAUTH2_REDIRECT_URI", "http://app.example/cb");
		try {
			assertEquals("302", call("GET", other, null, "X-Test-Behind", "1")[0]);
		} finally {
			Grant.getSystemAdmin().setParameter("OAUTH2_REDIRECT_URI", null);
		}
	}

	@Test
	public void unknownObjectAndWrongFieldAreAnsweredWithTheCodesError() throws Exception {
		// An unknown object gets 404 with its message. A new ApiItem without api_name, its
		// functional key, gets 400.
		String[] r = behind("GET", "/api/rest/NoSuchObject", null);
		assertEquals("404", r[0]);
		assertTrue(r[1].contains("Object not found or not granted"), r[1]);
		r = behind("POST", "/api/rest/ApiItem/0", new JSONObject().put("api_qty", 2).toString());
		assertEquals("400", r[0], r[1]);
	}
}
