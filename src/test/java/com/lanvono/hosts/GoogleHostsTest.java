package com.lanvono.hosts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvono.stubs.hosts.GoogleStandIn;
import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.tools.GoogleFirebaseTool;
import com.lanvono.util.tools.Parameters;
import com.lanvono.util.engine.TestPlatform;
import com.lanvono.webapp.ServletCall;
import com.lanvono.webapp.servlets.ui.MainPublicServlet;

import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Google services whose URLs the code names, against their stand-ins of stubs/ over HTTPS, their host names pointed
 * at this machine by the JVM's hosts file (surefire execution oauth2-providers).
 */
public class GoogleHostsTest {
	private static GoogleStandIn google;

	@BeforeAll
	public static void start() throws Exception {
		assertTrue(TestPlatform.start());
		google = new GoogleStandIn("k1", Map.of("1 Place de la Concorde, Paris", new String[] { "Place de la Concorde, 75008 Paris", "48.8656", "2.3212" }),
			Paths.get(System.getProperty("javax.net.ssl.trustStore")), "device-1");
	}

	@AfterAll
	public static void stop() {
		google.stop();
	}

	@Test
	public void mapOfAnAddressIsCenteredOnItsGeocodedPlace() throws Exception {
		Grant sys = Grant.getSystemAdmin();
		String key = sys.getParameter("GOOGLE_API_KEY", "");
		try {
			sys.setSystemParam("GOOGLE_API_KEY", "k1");
			String map = new ServletCall().call(new MainPublicServlet(), "GET", "/googlemap", null, "address", "place de la concorde", "embedded", "true").body;
			assertTrue(map.contains("new google.maps.LatLng(48.8656,2.3212)"), map);
			// Refused: a wrong key is denied, the map shows the address alone
			sys.setSystemParam("GOOGLE_API_KEY", "bad");
			map = new ServletCall().call(new MainPublicServlet(), "GET", "/googlemap", null, "address", "place de la concorde", "embedded", "true").body;
			assertFalse(map.contains("google.maps.LatLng"), map);
			assertTrue(map.contains(">place de la concorde</div>"), map);
		} finally {
			sys.setSystemParam("GOOGLE_API_KEY", key);
		}
	}

	@Test
	public void pushToAUserReachesTheDeviceHeRegisteredOnceItsServiceAccountIsKnown() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		KeyPair pair = gen.generateKeyPair();
		String pem = "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(pair.getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n";
		String email = "push@p1.iam.gserviceaccount.com";
		Grant sys = Grant.getSystemAdmin();
		String key = sys.getParameter("FIREBASE_PRIVATE_KEY", "");
		sys.setSystemParam("FIREBASE", "true");
		Grant g = new Grant();
		g.init(Globals.getDesignerLogin(), "test-firebase", 1, null, null);
		try {
			sys.setSystemParam("FIREBASE_PRIVATE_KEY", new JSONObject().put("type", "service_account").put("project_id", "p1").put("private_key_id", "k1").put("private_key", pem)
				.put("client_email", email).put("client_id", "1").put("token_uri", "https://oauth2.googleapis.com/token").toString());
			GoogleFirebaseTool.service(g, new JSONObject().put("token", "device-1"));
			assertEquals(List.of("device-1"), GoogleFirebaseTool.getDeviceTokens(g.getLogin()));
			JSONObject push = new JSONObject().put("to", new JSONObject().put("users", new JSONArray().put(g.getLogin()))).put("title", "Hello").put("message", "First push");
			// Refused: the service account is unknown to the token endpoint
			assertThrows(Exception.class, () -> GoogleFirebaseTool.service(g, push));
			assertTrue(google.devices.get("device-1").isEmpty());
			google.accounts.put(email, pair.getPublic());
			GoogleFirebaseTool.service(g, push);
			List<JSONObject> got = google.devices.get("device-1");
			assertEquals(1, got.size());
			assertEquals("First push", got.get(0).getJSONObject("notification").getString("body"));
			// The notification page (SocialNotification, granted by the FIREBASE flag) sends to the users it is given
			Parameters p = new Parameters();
			p.setParameter("action", "send");
			p.setParameter("body", "From the page");
			p.setParameter("target", "U");
			p.setParameters("logins[]", new String[] { g.getLogin() });
			assertEquals("{\"ok\":true}", g.getExternalObject("SocialNotification").display(p));
			assertEquals("From the page", got.get(1).getJSONObject("notification").getString("body"));
		} finally {
			sys.setSystemParam("FIREBASE", "");
			sys.setSystemParam("FIREBASE_PRIVATE_KEY", key);
			GoogleFirebaseTool.removeToken(g.getLogin(), "device-1");
		}
	}
}
