package com.lanvono.hosts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvono.stubs.hosts.MicrosoftStandIn;
import com.lanvono.util.engine.TestPlatform;
import com.lanvono.util.tools.MicrosoftAPITool;

import java.nio.file.Paths;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Azure AD and Graph (MicrosoftAPITool) against the Microsoft stand-in of stubs/ over HTTPS, their host names pointed
 * at this machine by the JVM's hosts file (surefire execution oauth2-providers).
 */
public class MicrosoftHostsTest {

	@Test
	public void azureADTokenOfAnApplicationReadsAGraphUser() throws Exception {
		assertTrue(TestPlatform.start());
		MicrosoftStandIn ms = new MicrosoftStandIn("t1", "app1", "s1", Map.of("jdoe@contoso.example", new String[] { "pw", "John", "Doe", "john.doe@contoso.example" }),
			Paths.get(System.getProperty("javax.net.ssl.trustStore")));
		try {
			JSONObject token = MicrosoftAPITool.getAzureADToken("t1", "app1", "s1", MicrosoftStandIn.GRAPH);
			JSONObject user = MicrosoftAPITool.getGraphUser(token.getString("access_token"), "john.doe@contoso.example");
			assertEquals("John Doe", user.getString("displayName"));
			assertEquals("jdoe@contoso.example", user.getString("userPrincipalName"));
			// Refused: a wrong client secret gets no token
			assertNull(MicrosoftAPITool.getAzureADToken("t1", "app1", "bad", MicrosoftStandIn.GRAPH));
		} finally {
			ms.stop();
		}
	}
}
