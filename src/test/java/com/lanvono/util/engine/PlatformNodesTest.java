package com.lanvono.util.engine;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.tools.SystemTool;
import com.lanvono.webapp.servlets.IOServlet;

import java.net.InetAddress;
import java.net.InetSocketAddress;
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
 * Nodes of one database: a cache clear on this node reaches the other registered node through its I/O service.
 * This test's platform served by an embedded Jetty plays the other node; the calls it receives are recorded.
 */
public class PlatformNodesTest {
	private static Server server;
	private static String other;
	private static final LinkedBlockingQueue<String> calls = new LinkedBlockingQueue<>();

	@BeforeAll
	public static void start() throws Exception {
		assertTrue(TestPlatform.start());
		server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.SESSIONS);
		ctx.setContextPath(Globals.getContextPath());
		ctx.addServlet(IOServlet.class, "/io");
		Filter record = (req, res, chain) -> {
			chain.doFilter(req, res);
			calls.add(((HttpServletRequest) req).getQueryString());
		};
		ctx.addFilter(new FilterHolder(record), "/io", EnumSet.of(DispatcherType.REQUEST));
		server.setHandler(ctx);
		server.start();
		other = "http://localhost:" + server.getURI().getPort() + Globals.getContextPath();
	}

	@AfterAll
	public static void stop() throws Exception {
		server.stop();
	}

	private static boolean registered(String endpoint) {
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
		Grant.getSystemAdmin().setSystemParam("EAI " + Globals.getDesignerLogin(), "designer:designer");
		Platform.addNode(other);
		try {
			assertTrue(SystemTool.resetCache("designer", false, true));
			String call = calls.poll(60, TimeUnit.SECONDS);
			assertTrue(call != null && call.startsWith("service=CLEARCACHE") && call.contains("who=designer"), call);
			assertTrue(registered(other), "a node that answers stays registered");
		} finally {
			Platform.removeNode(other);
		}
	}

	@Test
	public void aNodeThatDoesNotAnswerIsRemoved() throws Exception {
		Grant.getSystemAdmin().setSystemParam("EAI " + Globals.getDesignerLogin(), "designer:designer");
		String gone = other + "/gone"; // no I/O service there
		Platform.addNode(gone);
		try {
			Platform.notifyNodes("CLEARCACHE", null, false);
			assertTrue(!registered(gone));
		} finally {
			Platform.removeNode(gone);
		}
	}
}
