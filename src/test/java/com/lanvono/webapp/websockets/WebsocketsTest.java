/*
 * Runs an embedded Jetty on a loopback port with two plain servlets and the three socket
 * endpoints, and drives them with the JDK HttpClient. Each UISession gets its own HTTP session by
 * calling /login and keeps the cookie. It opens its socket with that cookie, so the endpoint meets
 * the grant stored in that session. Received text goes into a queue that is read with a ten-second
 * timeout. Tests pair an acting session with a watching one. Before using server-side state they
 * poll AbstractWebsocket.getSessions until the server has registered the socket.
 */
package com.lanvono.webapp.websockets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.engine.TestPlatform;
import com.lanvono.webapp.ObjectContextWeb;
import com.lanvono.webapp.ObjectForm;
import com.lanvono.webapp.tools.ServletParameters;
import com.lanvono.webapp.tools.ServletTool;
import com.lanvono.webapp.websockets.ui.Chat;
import com.lanvono.webapp.websockets.ui.Events;
import com.lanvono.webapp.websockets.ui.ModelerEvents;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.websocket.javax.server.config.JavaxWebSocketServletContainerInitializer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The websockets /ui/events, /ui/chat and /ui/modelerevents served by an embedded Jetty's websocket container, each socket
 * opened from an HTTP session that holds the designer's grant as a licensed UI login leaves it there
 * (loaded with Grant.init, behind the licence check).
 */
public class WebsocketsTest {
	/**
	 * Started once in start, shared by every test and stopped in stop.
	 */
	private static Server server;
	/**
	 * Holds no scheme, so "http" and "ws" are both prefixed to the same host, port and context
	 * path.
	 */
	private static String base;

	/** Stands for the licensed UI login: stores the grant of a new HTTP session under "theGrant" */
	public static class BehindTheLicenceCheck extends HttpServlet {
		private static final long serialVersionUID = 1L;
		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
			Grant g = new Grant();
			// Uses the designer's login and this HTTP session's id, which is why the chat test
			// expects messages to carry login designer.
			g.init(Globals.getDesignerLogin(), req.getSession().getId(), 1, null, null);
			// SaveForm reads this attribute back through ServletTool.getGrant on the same session.
			req.getSession().setAttribute("theGrant", g);
		}
	}

	/** Saves a new system parameter of the request's values with the session's grant, as the object form does */
	public static class SaveForm extends HttpServlet {
		private static final long serialVersionUID = 1L;
		@Override
		protected void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {
			ObjectDB o = ServletTool.getGrant(req.getSession()).getTmpObject("SystemParam");
			// Selecting DEFAULT_ROW_ID gives a new record to fill, so each save creates a system
			// parameter.
			o.select(ObjectField.DEFAULT_ROW_ID);
			o.setFieldValue("sys_code", req.getParameter("sys_code"));
			o.setFieldValue("sys_value", req.getParameter("sys_value"));
			ObjectContextWeb ctx = new ObjectContextWeb("objectform", "save", new ServletParameters(req), req.getSession());
			int r = ObjectForm.validateAndSave(o, ctx, null, null, new StringBuilder());
			// Only results 3 and 4 give 200, and the event test requires 200 before it waits for
			// the event.
			res.setStatus(r == 3 || r == 4 ? 200 : 400);
		}
	}

	/** A session of its own: its grant, and the messages its socket receives */
	private static class UISession implements WebSocket.Listener {
		final BlockingQueue<String> received = new LinkedBlockingQueue<>();
		String cookie;
		WebSocket socket;

		UISession() throws Exception {
			// Keeps only the name=value part of Set-Cookie, without attributes such as Path, to
			// send back as the Cookie header.
			cookie = call("/login", null).getHeaderField("Set-Cookie").split(";")[0];
		}

		HttpURLConnection call(String path, String form) throws IOException {
			HttpURLConnection c = (HttpURLConnection) new URL("http" + base + path).openConnection();
			if (cookie != null) c.setRequestProperty("Cookie", cookie);
			if (form != null) {
				c.setDoOutput(true);
				c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
			}
			// Reading the response code sends the request and waits for the answer, so the call
			// has completed when it returns.
			c.getResponseCode();
			return c;
		}

		UISession open(String endpoint) throws Exception {
			// Plain ws: the client's TLS context is never used, and is not the test JVM's default one
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(new KeyManager[0], new TrustManager[0], null);
			// The Cookie header ties the socket's upgrade request to this session's grant; the
			// ten-second wait bounds a failed handshake.
			socket = HttpClient.newBuilder().sslContext(tls).build().newWebSocketBuilder().header("Cookie", cookie).buildAsync(URI.create("ws" + base + endpoint), this).get(10, TimeUnit.SECONDS);
			return this;
		}

		@Override
		public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
			received.add(data.toString());
			// Asks for one more message; without this request the listener gets nothing after the
			// current one.
			ws.request(1);
			return null;
		}

		String next() throws InterruptedException {
			// Gives null when nothing arrives within ten seconds, and the assertions then report
			// it.
			return received.poll(10, TimeUnit.SECONDS);
		}
	}

	@BeforeAll
	public static void start() throws Exception {
		assertTrue(TestPlatform.start());
		// The socket tests need the platform set up as a websocket server.
		assertTrue(Globals.isWebSocketServer());
		// Port 0 picks a free loopback port, which base reads from getURI after the server starts.
		server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		// SESSIONS turns on HTTP sessions, which /login and the sockets share through the cookie.
		ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.SESSIONS);
		ctx.setContextPath(Globals.getContextPath());
		ctx.addServlet(BehindTheLicenceCheck.class, "/login");
		ctx.addServlet(SaveForm.class, "/save");
		JavaxWebSocketServletContainerInitializer.configure(ctx, (servletContext, container) -> {
			container.addEndpoint(Events.class);
			container.addEndpoint(Chat.class);
			container.addEndpoint(ModelerEvents.class);
		});
		server.setHandler(ctx);
		server.start();
		base = "://localhost:" + server.getURI().getPort() + Globals.getContextPath();
	}

	@AfterAll
	public static void stop() throws Exception {
		server.stop();
	}

	@Test
	public void chatMessageSentInOneSessionReachesTheOther() throws Exception {
		UISession two = new UISession().open("/ui/chat");
		// Expected to be empty because no test sends a chat message before this one.
		assertEquals("[]", two.next(), "the last messages on opening");
		UISession one = new UISession().open("/ui/chat");
		// Session one's own opening history is read off first, so the queue holds only what comes
		// later.
		one.next();
		one.socket.sendText("Hello from session one", true).get();
		String m = two.next();
		// Both sessions log in as the designer, so the sender shows as designer.
		assertTrue(m != null && m.contains("message: \"Hello from session one\"") && m.contains("login: \"designer\""), m);
	}

	@Test
	public void objectSavedInOneSessionShowsItsEventOnTheOthersSocket() throws Exception {
		UISession two = new UISession().open("/ui/events");
		two.socket.sendText("bind:createObject", true).get();
		// Polls until some session on /ui/events has TRACK_EVENTS set, because completing sendText
		// does not mean the server has handled the bind.
		while (AbstractWebsocket.getSessions("/ui/events").values().stream().allMatch(gs -> gs.grant.getObjectParameter(Events.TRACK_EVENTS) == null))
			Thread.sleep(50); // the binding is on the grant of session two

		// Session one needs only its HTTP session and cookie; it opens no socket.
		UISession one = new UISession();
		// The save made in session one is expected to reach session two's bound socket as a
		// createObject event.
		assertEquals(200, one.call("/save", "sys_code=TEST_WEBSOCKET_EVENT&sys_value=one").getResponseCode());
		String m = two.next();
		assertTrue(m != null && m.contains("createObject") && m.contains("SystemParam") && m.contains("TEST_WEBSOCKET_EVENT"), m);
	}

	@Test
	public void pendingEditsOfAModelAreReplayedOnlyToItsViewers() throws Exception {
		UISession viewer = new UISession().open("/ui/modelerevents");
		// getSessions can be null before any socket opens on this path, so both null and empty
		// mean the viewer is not registered yet.
		while (AbstractWebsocket.getSessions("/ui/modelerevents") == null || AbstractWebsocket.getSessions("/ui/modelerevents").isEmpty())
			Thread.sleep(50);
		// Only the viewer is open on this path at this point, so the first registered grant is the
		// viewer's.
		Grant g = AbstractWebsocket.getSessions("/ui/modelerevents").values().iterator().next().grant;
		ModelerEvents.startTracking(g, "7002"); // the viewer opened model 7002 only
		UISession editor = new UISession().open("/ui/modelerevents");
		editor.socket.sendText("{\"modelId\":\"7001\",\"topic\":\"change\"}", true).get();
		editor.socket.sendText("{\"modelId\":\"7002\",\"topic\":\"change\"}", true).get();
		// The 7001 edit must not reach the viewer, so the first message it gets is the 7002 one.
		assertTrue(viewer.next().contains("7002"));

		// the edits kept for replay: those of model 7001, which the viewer did not open, are not its
		viewer.socket.sendText("{\"modelId\":\"7001\",\"topic\":\"redo\"}", true).get();
		// The viewer asks for redo on both models, but only the kept edit of the model it tracks
		// is expected back.
		viewer.socket.sendText("{\"modelId\":\"7002\",\"topic\":\"redo\"}", true).get();
		String m = viewer.next();
		// Tracking stops before the assertion, so a failure does not leave model 7002 tracked on
		// the grant.
		ModelerEvents.stopTracking(g, "7002");
		assertEquals("{\"modelId\":\"7002\",\"topic\":\"change\"}", m);
	}
}
