package com.lanvono.hosts;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvono.stubs.hosts.GoogleMapsStandIn;
import com.lanvono.util.Grant;
import com.lanvono.util.engine.TestPlatform;
import com.lanvono.webapp.ServletCall;
import com.lanvono.webapp.servlets.ui.MainPublicServlet;

import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Google services whose URLs the code names, against their stand-ins of stubs/ over HTTPS, their host names pointed
 * at this machine by the JVM's hosts file (surefire execution oauth2-providers).
 */
public class GoogleHostsTest {
	private static GoogleMapsStandIn maps;

	@BeforeAll
	public static void start() throws Exception {
		assertTrue(TestPlatform.start());
		maps = new GoogleMapsStandIn("k1", Map.of("1 Place de la Concorde, Paris", new String[] { "Place de la Concorde, 75008 Paris", "48.8656", "2.3212" }),
			Paths.get(System.getProperty("javax.net.ssl.trustStore")));
	}

	@AfterAll
	public static void stop() {
		maps.stop();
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
}
