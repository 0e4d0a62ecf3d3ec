/*
 * Checks the object servlet's LicenseKey pages for a designer's session. The list shows its new
 * button and a search echoes its value. Saving the creation form with a made-up key answers the
 * form again with the invalid-key error, and saving it with an empty key answers the
 * required-field error. One ServletCall carries the session through every call, so the form is
 * opened before it is saved.
 */
package com.lanvono.webapp.servlets.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.engine.TestPlatform;
import com.lanvono.webapp.ServletCall;

class BusinessObjectServletTest {
	@BeforeAll
	static void start() throws Exception {
		// If the platform does not start, JUnit fails every test of the class.
		assertTrue(TestPlatform.start());
	}

	/** The unlicensed designer's LicenseKey list, search and creation form: a made-up key is refused in the form, an empty one is asked for */
	@Test
	void licenceKeyListSearchAndFormRefuseAMadeUpKeyAndAskForAnEmptyOne() throws Exception {
		Grant g = new Grant();
		g.init(Globals.getDesignerLogin(), "test-licencekey-form", 1, null, null);
		ServletCall c = new ServletCall();
		// Every later call through c sees this grant in its session.
		c.session.put("theGrant", g);
		BusinessObjectServlet s = new BusinessObjectServlet();
		assertTrue(c.call(s, "GET", "/ui/obj", "/list/LicenseKey", "inst", "the_LicenseKey").body.contains("the_LicenseKey_list_btn_new"));
		assertTrue(c.call(s, "POST", "/ui/obj", "/list/LicenseKey", "inst", "the_LicenseKey", "action", "search", "lky_key", "NONE").body.contains("NONE"));
		// Row id 0 opens the empty creation form that the saves below post to.
		c.call(s, "GET", "/ui/obj", "/form/LicenseKey", "inst", "the_LicenseKey", "row_id", "0");
		String made = c.call(s, "POST", "/ui/obj", "/form/LicenseKey", "inst", "the_LicenseKey", "row_id", "0", "action", "save", "lky_key", "MADE-UP-KEY-1234").body;
		// The form's id shows the page stayed on the form instead of leaving it.
		assertTrue(made.contains(g.T("ERR_INVALID_KEY")) && made.contains("id=\"f_objectform\""), made);
		String empty = c.call(s, "POST", "/ui/obj", "/form/LicenseKey", "inst", "the_LicenseKey", "row_id", "0", "action", "save", "lky_key", "").body;
		assertTrue(empty.contains(g.T("ERR_REQUIRED")), empty);
	}
}
