/*
 * Drives RegisterServlet and CaptchaServlet through one ServletCall whose session carries over
 * from call to call, so the captcha started by one call is the one the next registration post is
 * checked against. A post with a wrong captcha value must show the form again and leave no
 * usr_active value for visitor1. A post with the answer, read from the session's captcha object,
 * must store that user as pending. The rows it made are then deleted.
 */
package com.lanvono.webapp.servlets.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lanvono.objects.System.User;
import com.lanvono.util.Grant;
import com.lanvono.util.engine.TestPlatform;
import com.lanvono.webapp.ServletCall;
import com.lanvono.webapp.servlets.ui.captcha.CaptchaServlet;

class RegisterServletTest {
	@BeforeAll
	static void start() throws Exception {
		// Every call below reads the platform's database, so the whole class fails here if the
		// platform does not start.
		assertTrue(TestPlatform.start());
	}

	/** /register offers the registration group; posted with the captcha's answer it makes a pending user, with a wrong one it shows the form again */
	@Test
	void registerFormWithTheCaptchaAnswerMakesAPendingUser() throws Exception {
		ServletCall c = new ServletCall();
		// The GET form must carry the hidden grp field set to VISITOR, the same value the posts
		// send.
		assertTrue(c.call(new RegisterServlet(), "GET", "/register", null).body.contains("name=\"grp\" value=\"VISITOR\""));
		String[] fields = { "action", "register", "usr_login", "visitor1", "usr_email", "visitor1@example.org", "usr_last_name", "Visitor",
			"usr_lang", "ENU", "pwd1", "Secret#2026", "pwd2", "Secret#2026", "grp", "VISITOR" };

		// Each /start/6 call puts a new captcha in the session; its JSON names the form field that
		// the answer is posted under, and that pair is appended after the fixed register fields.
		JSONObject start = new JSONObject(c.call(new CaptchaServlet(), "GET", "/vcaptcha", "/start/6").body);
		String wrong = c.call(new RegisterServlet(), "POST", "/register", null, concat(fields, start.getString("imageFieldName"), "wrong")).body;
		assertTrue(wrong.contains("id=\"f_regform\""), wrong);
		assertEquals("", Grant.getSystemAdmin().simpleQuery("select usr_active from m_user where usr_login=?", TestPlatform.values("visitor1")));

		// A second captcha is started because a captcha is checked only once, and the wrong
		// attempt has already spent the first.
		start = new JSONObject(c.call(new CaptchaServlet(), "GET", "/vcaptcha", "/start/6").body);
		Object captcha = c.session.get(CaptchaServlet.SESSION_ATTRIBUTE);
		// Captcha's answer field is reachable only from its own package, so from here it is read
		// by reflection on the object stored in the session.
		Field answer = captcha.getClass().getDeclaredField("answer");
		answer.setAccessible(true);
		String done = c.call(new RegisterServlet(), "POST", "/register", null, concat(fields, start.getString("imageFieldName"), (String) answer.get(captcha))).body;
		// Success shows as a call to Lanvono.UI.okDialog in the returned page.
		assertTrue(done.contains("Lanvono.UI.okDialog"), done);
		assertEquals(User.PENDING, Grant.getSystemAdmin().simpleQuery("select usr_active from m_user where usr_login=?", TestPlatform.values("visitor1")));
		// other tests count the users
		Grant.getSystemAdmin().update("delete from m_resp where rsp_login_id in (select row_id from m_user where usr_login=?)", TestPlatform.values("visitor1"));
		// The m_resp rows go first because their subquery finds the user by login through this
		// m_user row, which must still exist at that point.
		Grant.getSystemAdmin().update("delete from m_user where usr_login=?", TestPlatform.values("visitor1"));
	}

	/**
	 * Returns a new array holding a and then b, and leaves a unchanged, so fields can be reused
	 * for both posts; e.g. 16 fields plus the 2 captcha values give 18 entries.
	 */
	private static String[] concat(String[] a, String... b) {
		String[] r = java.util.Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}
}
