/*
 * Runs a local Crowd server from CrowdStandIn and a SignInServer whose parameters point CROWD_URL
 * at it. The first test drives a browser through the Crowd sign-in form, and the second runs the
 * Group action crowdSync and reads group membership in the database. Each test deletes its users
 * and stops the Crowd server in a finally block, so cleanup runs even when an assertion fails.
 */
package com.lanvono.hosts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvono.stubs.hosts.CrowdStandIn;
import com.lanvono.util.Grant;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.engine.TestPlatform;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Crowd host (CrowdServlet, CrowdTool, param CROWD_URL) replaced by the Crowd stand-in of stubs/ on this machine.
 */
public class CrowdHostTest {

	@Test
	public void loginThroughCrowdEndsOnTheUIAsThatUserAndAWrongPasswordIsRefused() throws Exception {
		CrowdStandIn crowd = new CrowdStandIn("platform", "apppw", Map.of("asmith", new String[] { "pw2", "Ann", "Smith", "asmith@example.org" }),
			Map.of("asmith", new String[] { "Staff" }));
		// With OAUTH2_PROVIDER set to none, an anonymous request to /ui lands on the Crowd form,
		// as the next assertion checks.
		try (SignInServer s = new SignInServer(Map.of("OAUTH2_PROVIDER", "none", "CROWD_URL", crowd.getURL() + CrowdStandIn.PATH,
				"CROWD_APP_NAME", "platform", "CROWD_APP_PWD", "apppw"))) {
			SignInServer.user("asmith");
			SignInServer.Browser b = new SignInServer.Browser();
			HttpResponse<String> form = b.follow(b.get(s.base + "/ui"));
			assertEquals(s.base + "/crowd", form.uri().toString());

			HttpResponse<String> refused = b.follow(b.post(s.base + "/crowd", "username=asmith&password=wrong"));
			assertTrue(refused.uri().toString().contains("error=ERROR"), refused.uri().toString());

			HttpResponse<String> ui = b.follow(b.post(s.base + "/crowd", "username=asmith&password=pw2"));
			assertEquals(200, ui.statusCode());
			// Query, fragment and trailing slash are stripped so only the path is compared, e.g.
			// base/ui/?x=1 becomes base/ui.
			assertEquals(s.base + "/ui", ui.uri().toString().replaceFirst("[?#].*", "").replaceFirst("/$", ""));
			assertEquals("asmith", b.login(s.base));

			b.follow(b.get(s.base + "/logout"));
			// After logout the session no longer signs the user in, so /ui again ends on the Crowd
			// form.
			assertEquals(s.base + "/crowd", b.follow(b.get(s.base + "/ui")).uri().toString());
		} finally {
			SignInServer.deleteUser("asmith");
			crowd.stop();
		}
	}

	@Test
	public void crowdSyncGivesTheMembersOfTheSyncedGroupsItsPlatformGroup() throws Exception {
		CrowdStandIn crowd = new CrowdStandIn("platform", "apppw", Map.of("bjones", new String[] { "pw3", "Bob", "Jones", "bjones@example.org" }, "cdoe", new String[] { "pw4", "Cy", "Doe", "cdoe@example.org" }),
			Map.of("bjones", new String[] { "Sales" }, "cdoe", new String[] { "Staff" }));
		// Only Sales is listed in CROWD_SYNC_GROUPS, so cdoe's Staff group is not imported and one
		// group is reported.
		try (SignInServer s = new SignInServer(Map.of("CROWD_URL", crowd.getURL() + CrowdStandIn.PATH, "CROWD_APP_NAME", "platform", "CROWD_APP_PWD", "apppw", "CROWD_SYNC_GROUPS", "[\"Sales\"]"))) {
			ObjectDB grp = Grant.getSystemAdmin().getTmpObject("Group");
			synchronized (grp) { // its list action crowdSync
				assertEquals("CROWD Imported 1 groups.#INFO", grp.invokeAction(grp.getAction("crowdSync")).replaceFirst("^INFO:", ""));
			}
			String members = "select u.usr_login from m_resp r, m_user u, m_group g where r.rsp_login_id=u.row_id and r.rsp_group_id=g.row_id and g.grp_name=?";
			// The platform group takes the Crowd group name prefixed with CROWD_.
			assertEquals("bjones", TestPlatform.value(members, "CROWD_Sales"));
		} finally {
			SignInServer.deleteUser("bjones");
			crowd.stop();
		}
	}
}
