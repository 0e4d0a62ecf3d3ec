/*
 * Tests the SystemTool and Platform calls that reach another node. This JVM's own platform, served
 * by embedded Jetty, plays that node, so the caller and the remote read the same database. A
 * filter on /io queues each request's query string after the servlet has handled it, and the cache
 * test polls that queue. The platform, the Demo module and the server are set up once for the
 * class.
 */
package com.lanvono.util.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.engine.Platform;
import com.lanvono.util.engine.TestDocuments;
import com.lanvono.util.engine.TestPlatform;
import com.lanvono.util.exceptions.HTTPException;
import com.lanvono.webapp.servlets.IOServlet;
import com.lanvono.webapp.servlets.api.LoginServlet;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Calls to another node of the platform: this test's platform served by an embedded Jetty (its I/O service and
 * API login, as under jetty:run) plays the remote instance; the I/O calls it receives are recorded.
 */
public class RemotePlatformTest {
	private static Server server;
	private static String base;
	/**
	 * A blocking queue lets the test thread wait, with a timeout, for calls that arrive on Jetty's
	 * threads.
	 */
	private static final LinkedBlockingQueue<String> calls = new LinkedBlockingQueue<>();

	@BeforeAll
	public static void start() throws Exception {
		assertTrue(TestPlatform.start());
		TestPlatform.module("Demo");
		ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.SESSIONS);
		ctx.addServlet(IOServlet.class, "/io");
		ctx.addServlet(LoginServlet.class, "/api/login");
		Filter record = (req, res, chain) -> {
			// The query string is recorded after the chain, so a call is queued only once the
			// servlet has handled it.
			chain.doFilter(req, res);
			calls.add(((HttpServletRequest) req).getQueryString());
		};
		ctx.addFilter(new FilterHolder(record), "/io", EnumSet.of(DispatcherType.REQUEST));
		server = TestPlatform.serve(ctx);
		base = TestPlatform.base(server);
	}

	@AfterAll
	public static void stop() throws Exception {
		server.stop();
	}

	@Test
	public void remoteNodeExportsAModuleAndCountsSessions() throws Exception {
		// The module is exported with the designer credentials, and its XML names DemoContact.
		String xml = new String(SystemTool.getModuleFromURL(base, "designer", "designer", "Demo"), StandardCharsets.UTF_8);
		assertTrue(xml.contains("DemoContact"), xml.length() > 500 ? xml.substring(0, 500) : xml);
		assertEquals(0, SystemTool.countSessionsToURL(base, null, false, "designer", "designer")); // no UI session open there
		// A wrong password is refused with an HTTPException.
		assertThrows(HTTPException.class, () -> SystemTool.getModuleFromURL(base, "designer", "wrong", "Demo"));
	}

	@Test
	public void plainFormImportKeepsItsAccents() throws Exception {
		// README's curl --data-urlencode data@params.xml: a form post that names no charset
		String xml = "<lanvono><object><name>SystemParam</name><action>upsert</action><data><sys_code>FORM_ACCENTS</sys_code>"
			+ "<sys_value>Caf\u00e9 ok</sys_value><sys_type>APP</sys_type><row_module_id.mdl_name>System</row_module_id.mdl_name></data></object></lanvono>";
		HttpURLConnection c = (HttpURLConnection) new URL(base + "/io?service=IMPORTXML").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		// The XML is URL-encoded as UTF-8 and sent as ASCII bytes with no charset in the
		// Content-Type. The é survives only if the server decodes the percent escapes as UTF-8.
		c.getOutputStream().write(("login=designer&password=designer&data=" + URLEncoder.encode(xml, "UTF-8")).getBytes(StandardCharsets.US_ASCII));
		assertEquals("OK", new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim());
		// The value is read from the database that the import wrote to.
		assertEquals("Caf\u00e9 ok", TestPlatform.value("select sys_value from m_system where sys_code=?", "FORM_ACCENTS"));
	}

	@Test
	public void remoteObjectRefusedByTheRemoteLoginListsNothing() throws Exception {
		// The remote API login answers 401 (no licence key): the object service reports it and lists nothing
		assertEquals(0, remoteRows("{\"url\":\"" + base + "\",\"username\":\"designer\",\"password\":\"designer\"}"));
		// The credentials parameter still holds the password, so no token was written over it.
		assertTrue(Grant.getSystemAdmin().getParameter("DEMO_REMOTE").contains("\"password\""), "no token kept");
	}

	@Test
	public void remoteObjectWhoseTokenIsRefusedListsNothing() throws Exception {
		// A token kept from an earlier login, refused by the remote: the object logs in once more (refused too) and gives up
		assertEquals(0, remoteRows("{\"url\":\"" + base + "\",\"access_token\":\"old\",\"cookie\":\"\"}"));
	}

	/** Rows listed by an object of the remote platform's DemoContact, reached with these credentials */
	private static int remoteRows(String credentials) throws Exception {
		// The credentials go into a system parameter that the object's configuration names.
		Grant sys = Grant.getSystemAdmin();
		sys.setParameter("DEMO_REMOTE", credentials);
		TestDocuments.serviceObject("DemoRemote", "service-lanvono", "{\"name\":\"DemoContact\",\"credentials\":\"DEMO_REMOTE\"}");
		try {
			ObjectDB o = sys.getTmpObject("DemoRemote");
			synchronized (o) {
				o.resetFilters();
				// The row count is read while holding the lock on the shared temporary object. The
				// service object is removed in finally.
				return o.search().size();
			}
		} finally {
			TestDocuments.removeServiceObject("DemoRemote");
			sys.removeParameter("DemoRemote-CONFIG");
		}
	}

	private static boolean registered(String endpoint) {
		// Searches PlatformNode rows for this endpoint, resetting the filters afterwards so the
		// shared object is left unfiltered.
		ObjectDB node = Grant.getSystemAdmin().getTmpObject("PlatformNode");
		synchronized (node) {
			node.resetFilters();
			node.setFieldFilter("ptf_endpoint", endpoint);
			List<String[]> v = node.search();
			node.resetFilters();
			return !v.isEmpty();
		}
	}

	@Test
	public void cacheClearOfAUserReachesTheOtherNode() throws Exception {
		// Credentials for the designer login, used for the node calls.
		Grant.getSystemAdmin().setSystemParam("EAI " + Globals.getDesignerLogin(), "designer:designer");
		Platform.addNode(base);
		// Emptied so that only the calls made after this point are checked.
		calls.clear();
		try {
			assertTrue(SystemTool.resetCache("nodeuser", false, true));
			// Waits up to 60 seconds for the call to reach the filter on a server thread.
			String call = calls.poll(60, TimeUnit.SECONDS);
			assertTrue(call != null && call.startsWith("service=CLEARCACHE") && call.contains("who=nodeuser"), call);
			assertTrue(registered(base), "a node that answers stays registered");
		} finally {
			Platform.removeNode(base);
		}
	}

	@Test
	public void aNodeThatDoesNotAnswerIsRemoved() throws Exception {
		Grant.getSystemAdmin().setSystemParam("EAI " + Globals.getDesignerLogin(), "designer:designer");
		// The same server has no servlet under /gone, so calls to this node fail.
		String gone = base + "/gone"; // no I/O service there
		Platform.addNode(gone);
		try {
			// The node whose notification fails is removed from PlatformNode.
			Platform.notifyNodes("CLEARCACHE", null, false);
			assertTrue(!registered(gone));
		} finally {
			// Removed in finally in case the notification left it registered.
			Platform.removeNode(gone);
		}
	}
}
