package com.lanvono.webapp.servlets.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.engine.TestPlatform;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.webapp.ServletCall;

class MainServletTest {
	@BeforeAll
	static void start() throws Exception {
		assertTrue(TestPlatform.start());
	}

	/** After login the main frame and its home (the licence page) name only client files that the webapp serves */
	@Test
	void mainFrameAndHomeNameOnlyServedClientFiles() throws Exception {
		Grant g = new Grant();
		g.init(Globals.getDesignerLogin(), "test-mainframe", 1, null, null);
		ServletCall c = new ServletCall();
		c.session.put("theGrant", g);
		String main = c.call(new MainServlet(), "GET", "/ui", null).body;
		assertTrue(main.contains("name=\"frame_work\""), main);
		assertTrue(main.contains("id=\"usermenu\""));
		String home = c.call(new MainServlet(), "GET", "/ui/home", null).body;
		assertTrue(home.contains("/ui/obj/list/LicenseKey"), home);

		List<String> missing = new ArrayList<>();
		Matcher m = Pattern.compile("(?:src|href)=\"(/[^\"]*)\"").matcher(main + home);
		while (m.find()) {
			String url = m.group(1).replace("&amp;", "&").replaceFirst("^" + HTMLTool.getRoot() + "/", "/"), path = url.replaceFirst("\\?.*", "");
			if (url.startsWith("/resource?type=ICO&code="))
				path = "/images/icon/" + URLDecoder.decode(url.substring(24), StandardCharsets.UTF_8).toLowerCase() + ".png";
			boolean found = path.startsWith("/webjars/") ? getClass().getResource("/META-INF/resources" + path) != null
				: !path.matches("/(scripts|styles|images)/.*|/favicon.ico") || path.equals("/scripts/core.js") || ServletCall.webFile(path) != null;
			if (!found) missing.add(url);
		}
		assertEquals(List.of(), missing);
	}

	/** The menu lists the external pages no other screen opens and the import pages; opened from it, each is a page with its scripts */
	@Test
	void menuOpensTheExternalPagesWithTheirScripts() throws Exception {
		ServletCall c = DesignerToolsTest.designer();
		String main = c.call(new MainServlet(), "GET", "/ui", null).body;
		for (String ext : new String[] { "Operation_SystemInfo", "Operation_BPMDashboard", "Design_AuditIssues", "Design_HomeModels" })
			assertTrue(main.contains("id=\"menu_ext_" + ext + "\""), ext);
		String info = c.call(new ExternalObjectServlet(), "GET", "/ui/ext", "/SystemInfo").body;
		assertTrue(info.contains("/scripts/ui/ui.js") && info.contains("url: '" + HTMLTool.getUIRoot() + "/health'"), info);
		// the Model list as a page of its own (its rows open with openObj of the page scripts)
		c.call(new ExternalObjectServlet(), "GET", "/ui/ext", "/HomeModels");
		assertTrue(c.headers.get("Location").contains("inst=the_Model"), c.headers.toString());
		// the import pages, external objects of URL gating them
		for (String imp : new String[] { "ImportXML\"[^>]*data-url=\"/ui/importexport\\?action=import\"[^<]*XML import<", "ImportCSV\"[^>]*data-url=\"/ui/importexport\\?action=importcsv\"[^<]*CSV import<" })
			assertTrue(main.matches("(?s).*id=\"menu_ext_Operation_" + imp + ".*"), imp);
	}

	/** The Design menu lists the processes and starts the assistants */
	@Test
	void designMenuStartsTheAssistants() throws Exception {
		String main = DesignerToolsTest.designer().call(new MainServlet(), "GET", "/ui", null).body;
		assertTrue(main.contains("id=\"menu_obj_Design_BPMProcess\""), main);
		for (String pcs : new String[] { "CreateModule", "CreateObject", "CreateObjectField", "CreateObjectLink", "CreateStateModel", "CreateUser", "ModuleDiff" })
			assertTrue(main.matches("(?s).*id=\"menu_pcs_Design_" + pcs + "\"[^>]*/ui/bpm/start/" + pcs + "\".*"), pcs);
	}
}
