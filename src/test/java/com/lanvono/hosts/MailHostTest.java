package com.lanvono.hosts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.lanvono.objects.System.User;
import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.ObjectField;
import com.lanvono.util.engine.TestPlatform;

import jakarta.mail.internet.MimeMessage;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Mail host (util/Mail, param MAIL_SERVICE) replaced by a GreenMail SMTP server that the test starts on this machine.
 */
public class MailHostTest {

	@BeforeAll
	public static void start() throws Exception {
		TestPlatform.start();
	}

	@Test
	public void registrationAlertsReachTheNewUserAndTheAdministratorsAndAreReadBack() throws Exception {
		GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		smtp.setUser("mailer", "secret");
		smtp.start();
		Grant sys = Grant.getSystemAdmin();
		String old = sys.getParameter("MAIL_SERVICE", "");
		try {
			sys.setSystemParam("MAIL_SERVICE", new JSONObject().put("mail.smtp.host", "127.0.0.1").put("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()))
				.put("mail.smtp.auth", "true").put("username", "mailer").put("password", "secret").toString());
			sys.update("update m_user set usr_email=? where usr_login=?", TestPlatform.values("designer@example.org", "designer"));

			Grant pub = new Grant();
			pub.init(Globals.getPublicLogin(), "test-mail-register", 2, null, null);
			boolean[] crud = pub.changeAccess("User", true, true, true, false);
			User u = (User) pub.getMainObject("User");
			u.resetValues(true, ObjectField.DEFAULT_ROW_ID);
			u.setFieldValue("usr_login", "mailreg");
			u.setFieldValue("usr_first_name", "Ann");
			u.setFieldValue("usr_last_name", "Lee");
			u.setFieldValue("usr_email", "ann@example.org");
			u.setFieldValue("usr_lang", "ENU");
			assertNull(u.register("Secret123", new String[] { "PUBLIC" }));
			pub.changeAccess("User", crud);

			assertTrue(smtp.waitForIncomingEmail(10000, 2));
			MimeMessage user = to(smtp, "ann@example.org"), admin = to(smtp, "designer@example.org");
			assertEquals("Your registration", user.getSubject());
			assertTrue(GreenMailUtil.getBody(user).contains("Your account mailreg is pending"), GreenMailUtil.getBody(user));
			assertEquals("Registration request", admin.getSubject());
			assertTrue(GreenMailUtil.getBody(admin).contains("Ann Lee (ann@example.org) asks for the account mailreg"), GreenMailUtil.getBody(admin));
		} finally {
			sys.setSystemParam("MAIL_SERVICE", old);
			sys.update("update m_user set usr_email=null where usr_login=?", TestPlatform.values("designer"));
			for (String t : new String[] { "m_resp where rsp_login_id", "m_user_sysparam where usp_user_id", "m_user where row_id" })
				sys.update("delete from " + t + " in (select row_id from m_user where usr_login=?)", TestPlatform.values("mailreg"));
			smtp.stop();
		}
	}

	/** The one message received for an address */
	static MimeMessage to(GreenMail smtp, String address) throws Exception {
		MimeMessage found = null;
		for (MimeMessage m : smtp.getReceivedMessages())
			for (jakarta.mail.Address a : m.getAllRecipients())
				if (a.toString().equals(address)) {
					assertNull(found);
					found = m;
				}
		assertNotNull(found, address);
		return found;
	}
}
