package com.lanvono.hosts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvono.objects.System.User;
import com.lanvono.stubs.hosts.TwilioStandIn;
import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.engine.TestPlatform;
import com.lanvono.util.tools.SMSTool;

import java.nio.file.Paths;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * SMS by Twilio (SMSTool) against the Twilio stand-in of stubs/ over HTTPS, its host name pointed at this machine by
 * the JVM's hosts file (surefire execution oauth2-providers).
 */
public class TwilioHostTest {

	@Test
	public void resetPasswordReachesTheUserBySMSThroughTwilio() throws Exception {
		assertTrue(TestPlatform.start());
		TwilioStandIn twilio = new TwilioStandIn(Map.of("AC1", "t1"), Paths.get(System.getProperty("javax.net.ssl.trustStore")));
		Grant sys = Grant.getSystemAdmin();
		JSONObject settings = new JSONObject().put("provider", "twilio").put("account_sid", "AC1").put("from_number", "+33100000000");
		try {
			sys.setParameter("SMS_SERVICE", settings.put("auth_token", "t1").toString());
			// The password reset of a user with a cell phone number (also run at his creation)
			User u = (User) sys.getTmpObject("User");
			synchronized (u) {
				assertTrue(u.select(sys.simpleQuery("select row_id from m_user where usr_login=?", TestPlatform.values(Globals.getDesignerLogin()))));
				u.setFieldValue("usr_cell_num", "+33612345678");
				u.resetPassword();
			}
			assertEquals(1, twilio.messages.size());
			JSONObject m = twilio.messages.get(0);
			assertEquals("+33612345678", m.getString("to"));
			assertEquals("+33100000000", m.getString("from"));
			assertTrue(m.getString("body").matches(Pattern.quote(sys.T("PWD_CHG_OK")) + ": \\S{6,}"), m.getString("body"));
			// Refused: a wrong auth token, no message reference
			sys.setParameter("SMS_SERVICE", settings.put("auth_token", "bad").toString());
			assertNull(SMSTool.sendSMS(sys, "+33612345678", "Hello"));
			assertEquals(1, twilio.messages.size());
		} finally {
			sys.setParameter("SMS_SERVICE", "{\"provider\":\"none\"}");
			twilio.stop();
		}
	}
}
