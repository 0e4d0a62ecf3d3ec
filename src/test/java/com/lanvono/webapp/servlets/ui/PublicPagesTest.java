/*
 * Public pages are checked as a visitor with no login, against a small web site that the
 * designer's module defines. start() builds one XML document with the data() and content()
 * helpers, imports it once through Integration.importXML and reloads the cached web zones. Each
 * test then drives one servlet through ServletCall and asserts on its status, headers or body.
 * Tests that change shared state (the PUBLIC_PAGES parameter and files in the content directory)
 * either reset it in a finally block or only add new files. The PNG bytes are also reused by
 * ObjectUIViewsTest as an uploaded user photo.
 */
package com.lanvono.webapp.servlets.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lanvono.util.Grant;
import com.lanvono.util.Integration;
import com.lanvono.util.engine.CoreCache;
import com.lanvono.util.engine.TestPlatform;
import com.lanvono.webapp.PageBuilder;
import com.lanvono.webapp.ServletCall;
import com.lanvono.webapp.WebServicesFactory;

/** The public routes as a visitor with no login, on a web site of two pages, a zone, a feed and news made by the designer */
class PublicPagesTest {
	/**
	 * Decoded once when the class loads, then used both as the news image in the import and as the
	 * bytes the /document route must return.
	 */
	static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
	/**
	 * Appended to every row except the feed rows, so each imported row names its module through
	 * the referenced module's name.
	 */
	static final String M = "<row_module_id.mdl_name>WebContent</row_module_id.mdl_name>";

	/**
	 * Wraps the rows in one object element with the upsert action, adding one data element per
	 * row. Rows are raw XML fragments inserted as they are, and no rows gives an object with no
	 * data.
	 */
	static String data(String object, String... rows) {
		StringBuilder x = new StringBuilder("<object><name>" + object + "</name><action>upsert</action>");
		for (String r : rows) x.append("<data>").append(r).append("</data>");
		return x.append("</object>").toString();
	}

	static String content(String name, String html) {
		// The HTML goes into a CDATA section, so its tags stay text of wco_content and are not
		// read as elements of the import.
		return "<wco_name>" + name + "</wco_name><wco_lang>ENU</wco_lang><wco_content><![CDATA[" + html + "]]></wco_content>" + M;
	}

	@BeforeAll
	static void start() throws Exception {
		assertTrue(TestPlatform.start());
		// Rows point at other rows by name (for example wpa_site_id.wsi_name), and each named row
		// appears earlier in the document. The about page only gets area 1, and the second news
		// item's expiry date is already past; later tests rely on both facts.
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><lanvono>"
			+ data("Template", "<tpl_name>TestSitePage</tpl_name><tpl_form><![CDATA[<html><body><header>[AREA:1]</header><main>[AREA:2]</main></body></html>]]></tpl_form>" + M)
			+ data("WebSite", "<wsi_name>test</wsi_name><wsi_start_dt>2020-01-01 00:00:00</wsi_start_dt>" + M)
			+ data("WebPage", "<wpa_name>home</wpa_name><wpa_site_id.wsi_name>test</wpa_site_id.wsi_name><wpa_template_id.tpl_name>TestSitePage</wpa_template_id.tpl_name>" + M,
				"<wpa_name>about</wpa_name><wpa_site_id.wsi_name>test</wpa_site_id.wsi_name><wpa_template_id.tpl_name>TestSitePage</wpa_template_id.tpl_name>" + M)
			+ data("WebContent", content("home-title", "<h1>Home page</h1>"), content("home-body", "<p>Welcome</p>"), content("about-title", "<h1>About us</h1>"))
			+ data("WebPageContent", "<wpc_page_id.wpa_name>home</wpc_page_id.wpa_name><wpc_content_id.wco_name>home-title</wpc_content_id.wco_name><wpc_area>1</wpc_area>" + M,
				"<wpc_page_id.wpa_name>home</wpc_page_id.wpa_name><wpc_content_id.wco_name>home-body</wpc_content_id.wco_name><wpc_area>2</wpc_area>" + M,
				"<wpc_page_id.wpa_name>about</wpc_page_id.wpa_name><wpc_content_id.wco_name>about-title</wpc_content_id.wco_name><wpc_area>1</wpc_area>" + M)
			+ data("WebZone", "<wzn_name>test-welcome</wzn_name><wzn_zone>PUBHOME</wzn_zone><wzn_order>1</wzn_order><wzn_lang>ANY</wzn_lang><wzn_content>Welcome zone of the test site</wzn_content>" + M)
			+ data("RSSChannel", "<rsc_name>test</rsc_name><rsc_description>Test feed</rsc_description><rsc_link>http://localhost/web/web?site=test&amp;page=home</rsc_link>")
			+ data("RSSItem", "<rsi_channel_id.rsc_name>test</rsi_channel_id.rsc_name><rsi_name>Site opened</rsi_name><rsi_description>Two pages</rsi_description>")
			+ data("WebNews", "<nws_title>Opening</nws_title><nws_date>2024-01-01</nws_date><nws_description>Our pages are online</nws_description><nws_image>DATA:opening.png:base64:"
				+ Base64.getEncoder().encodeToString(PNG) + "</nws_image>", "<nws_title>Expired</nws_title><nws_date>2020-01-01</nws_date><nws_expdate>2020-01-31</nws_expdate>")
			+ "</lanvono>";
		assertTrue(new Integration().importXML(Grant.getSystemAdmin(), new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), "test", null, null).isOk());
		// The imported zone is in the database, and this reload makes the PUBHOME zone visible to
		// /home in mainAndItsZonesRenderOnlyWithPublicPages.
		CoreCache.getInstance().reloadWebZones();
	}

	@Test
	void webServesTheSitePagesWithTheirAreasAndItsFeed() throws Exception {
		ServletCall c = new ServletCall();
		// The template's [AREA:1] becomes the header and [AREA:2] the main, so home-title fills
		// the header and home-body fills the main.
		String home = c.call(new WebContentServlet(), "GET", "/web", "/web", "site", "test", "page", "home", "lang", "ENU").body;
		assertTrue(home.contains("<header><h1>Home page</h1></header><main><p>Welcome</p></main>"), home);
		// The about page has nothing in area 2, so its main comes out empty rather than failing.
		assertTrue(c.call(new WebContentServlet(), "GET", "/web", "/web", "site", "test", "page", "about", "lang", "ENU").body.contains("<main></main>"));
		// An unknown page name is answered with a page saying so, not with an error status.
		assertTrue(c.call(new WebContentServlet(), "GET", "/web", "/web", "site", "test", "page", "none", "lang", "ENU").body.contains("Page unknown"));
		String rss = c.call(new WebContentServlet(), "GET", "/web", "/rss", "channel", "test").body;
		assertTrue(rss.contains("<link>http://localhost/web/web?site=test&amp;page=home</link>") && rss.contains("<title>Site opened</title>"), rss);
		// Paths of this servlet other than /web, /rss and /page are answered with 404.
		assertEquals(404, c.call(new WebContentServlet(), "GET", "/web", "/other").status);
	}

	/** A file of the content directory whose accented letter straddles its first 4 KB is served whole by /web/page */
	@Test
	void webPageServesAFileWithItsAccents() throws Exception {
		// 4095 one-byte letters and then "é", which takes two bytes in UTF-8, so the 4096-byte
		// boundary falls inside that letter. Decoding chunk by chunk would break it.
		String text = "a".repeat(4095) + "été";
		Files.write(new File(Grant.getSystemAdmin().getContentDir(), "summer.html").toPath(), text.getBytes(StandardCharsets.UTF_8));
		assertEquals(text, new ServletCall().call(new WebContentServlet(), "GET", "/web", "/page", "file", "/summer.html").body.trim());
	}

	@Test
	void newsShowsTheCurrentNewsOnly() throws Exception {
		ServletCall c = new ServletCall();
		// The news date 2024-01-01 must come back in the RFC 822 form used by RSS, in GMT.
		String rss = c.call(new MainPublicServlet(), "GET", "/news", null, "output", "rss").body;
		assertTrue(rss.contains("<title>Opening</title>") && rss.contains("<pubDate>Mon, 01 Jan 2024 00:00:00 GMT</pubDate>"), rss);
		// The second news item's expiry date, 2020-01-31, has passed, so it must not be listed.
		assertFalse(rss.contains("Expired"));
		assertTrue(c.call(new MainPublicServlet(), "GET", "/rss", null).body.contains("/news?output=rss"));
		String json = c.call(new JSONPublicServlet(), "GET", "/json", "/app", "action", "news").body;
		assertTrue(json.contains("\"title\":\"Opening\"") && !json.contains("Expired"), json);
	}

	/** The page metrics of all sessions are read by a session granted the monitoring, not by a visitor */
	@Test
	void monitoringMetricsAreForTheMonitoringOnly() throws Exception {
		// The visitor is refused through the public JSON servlet, while the designer's session
		// gets the metrics through the logged-in one.
		assertTrue(new ServletCall().call(new JSONPublicServlet(), "GET", "/json", "/app", "action", "mon", "m", "perf").body.contains("not granted"));
		assertTrue(ObjectUIJobsTest.designer().call(new JSONServlet(), "GET", "/ui/json", "/app", "action", "mon", "m", "perf").body.startsWith("{\"type\":\"mon\""));
	}

	/** A page area of an object is filled from the record whose id the request gives */
	@Test
	void pageAreaOfAnObjectShowsTheRecordOfItsId() throws Exception {
		String id = Grant.getSystemAdmin().simpleQuery("select row_id from web_news where nws_title=?", TestPlatform.values("Opening"));
		// A one-element array lets the anonymous servlet hand its result back, since a captured
		// local variable cannot be reassigned.
		String[] area = new String[1];
		new ServletCall().call(new HttpServlet() {
			private static final long serialVersionUID = 1L;
			@Override protected void service(HttpServletRequest req, HttpServletResponse res) {
				// PageBuilder is built inside a real request so that it can read WebNews_id from
				// the request parameters.
				area[0] = new PageBuilder(req, Grant.getSystemAdmin()).getPrintTemplate("WebNews", "ENU", "<h2>[VALUE:nws_title]</h2>");
			}
		}, "GET", "/web", "/web", "WebNews_id", id);
		assertEquals("<h2>Opening</h2>", area[0]);
	}

	@Test
	void mainAndItsZonesRenderOnlyWithPublicPages() throws Exception {
		Grant sys = Grant.getSystemAdmin();
		// While PUBLIC_PAGES is off, /main is answered with a redirect.
		assertEquals(302, new ServletCall().call(new MainPublicServlet(), "GET", "/main", null).status);
		sys.setParameter("PUBLIC_PAGES", "yes");
		try {
			ServletCall c = new ServletCall();
			String main = c.call(new MainPublicServlet(), "GET", "/main", null).body;
			assertTrue(main.contains("frame_work"), main);
			assertTrue(c.call(new MainPublicServlet(), "GET", "/home", null).body.contains("Welcome zone of the test site"));
		} finally {
			// Resets the global parameter to no even if an assertion failed, so other tests see
			// public pages off.
			sys.setParameter("PUBLIC_PAGES", "no");
		}
	}

	@Test
	void contentServesFilesOfTheContentDirectoryOnly() throws Exception {
		File f = new File(Grant.getSystemAdmin().getContentDir(), "hello.html");
		Files.write(f.toPath(), "<p>Hello</p>".getBytes(StandardCharsets.UTF_8));
		ServletCall c = new ServletCall();
		assertEquals("<p>Hello</p>", c.call(new ContentServlet(), "GET", "/content", "/hello.html").body);
		// 2592000 seconds is 30 days. The Expires header is read back as epoch milliseconds, so it
		// must be later than now.
		c.call(new ContentServlet(), "GET", "/content", "/hello.html", "maxage", "2592000"); // 30 days
		assertTrue(Long.parseLong(c.headers.get("Expires")) > System.currentTimeMillis(), c.headers.get("Expires"));
		// A path climbing out of the content directory is answered with 404, even though the file
		// exists one level up.
		assertEquals(404, c.call(new ContentServlet(), "GET", "/content", "/../hello.html").status);
	}

	@Test
	void documentServesTheImageOfAPublicNews() throws Exception {
		String id = Grant.getSystemAdmin().simpleQuery("select row_id from web_news where nws_title=?", TestPlatform.values("Opening"));
		ServletCall c = new ServletCall();
		c.call(new DocumentPublicServlet(), "GET", "/document", null, "object", "WebNews", "field", "nws_image", "row_id", id);
		assertEquals("image/png", c.headers.get("Content-Type"));
		// Both sides turn the same bytes into a String the same way, so equal bytes give equal
		// strings.
		assertEquals(new String(PNG, StandardCharsets.UTF_8), c.body);
		// A user's photo is not public, so the same route answers 404.
		assertEquals(404, c.call(new DocumentPublicServlet(), "GET", "/document", null, "object", "User", "field", "usr_image_id", "row_id", "2").status);
	}

	@Test
	void jsonAndRawAnswerForAnObjectOfThePublicGroupOnly() throws Exception {
		ServletCall c = new ServletCall();
		assertTrue(c.call(new JSONPublicServlet(), "GET", "/json", "/obj", "object", "WebNews", "action", "search").body.contains("\"nws_title\":\"Opening\""));
		assertTrue(c.call(new JSONPublicServlet(), "GET", "/json", "/obj", "object", "User", "action", "search").body.contains("Object User not granted"));
		// /raw needs a licence: the raw data service is called with the public grant as behind the check
		Grant pub = new Grant();
		// The public login is initialised into a fresh grant, so the raw service sees what a
		// visitor behind the licence check would see.
		pub.init(com.lanvono.util.Globals.getPublicLogin(), "test-raw", 1, null, null);
		WebServicesFactory wsf = new WebServicesFactory();
		wsf.setGrant(pub);
		HttpServlet raw = new HttpServlet() {
			private static final long serialVersionUID = 1L;
			@Override protected void service(HttpServletRequest req, HttpServletResponse res) {
				// service declares no checked exceptions here, so any failure of the raw service
				// is rethrown unchecked and fails the test.
				try { wsf.rawdataservice(req, res); } catch (Exception e) { throw new IllegalStateException(e); }
			}
		};
		assertTrue(c.call(raw, "GET", "/raw", "/data", "object", "WebNews").body.contains("Opening"));
		assertTrue(c.call(raw, "GET", "/raw", "/data", "object", "User").body.contains("ERROR: Object User not granted"));
	}

	@Test
	void extRefusesAnExternalObjectNotGrantedToThePublic() throws Exception {
		// call returns the ServletCall itself, so its status and body can be read from the result.
		ServletCall c = new ServletCall().call(new ExternalObjectPublicServlet(), "GET", "/ext", "/SystemInfo");
		assertEquals(404, c.status);
		assertTrue(c.body.contains("External object SystemInfo not granted"), c.body);
	}

	@Test
	void anUnknownPageGivesTheErrorPage() throws Exception {
		// The deployment descriptor must send error pages to /error; the servlet is then called
		// directly with the status the container would pass.
		assertTrue(new String(Files.readAllBytes(new File("src/main/webapp/WEB-INF/web.xml").toPath()), StandardCharsets.UTF_8).contains("<location>/error</location>"));
		ServletCall c = new ServletCall().call(new ErrorServlet(), "GET", "/error", null, "status", "404");
		assertEquals(404, c.status);
		assertTrue(c.body.contains("class=\"ui_title\""), c.body);
	}

	@Test
	void aFailingPostGivesTheErrorPage() throws Exception {
		ServletCall c = new ServletCall().call(new ErrorServlet(), "POST", "/error", null, "status", "500");
		assertEquals(500, c.status);
		assertTrue(c.body.contains("class=\"ui_title\""), c.body);
	}

	@Test
	void aFailedRequestShowsItsMessageAndLogsItsException() throws Exception {
		HttpServlet failed = new ErrorServlet() {
			private static final long serialVersionUID = 1L;
			@Override protected void doGet(HttpServletRequest req, HttpServletResponse res) throws javax.servlet.ServletException, java.io.IOException {
				// Sets the error exception the way the container does for a failed request, before
				// the base handler builds the page.
				req.setAttribute("javax.servlet.error.exception", new IllegalStateException("Unable to parse URI query"));
				super.doGet(req, res);
			}
		};
		ServletCall c = new ServletCall();
		// Lines logged with the ERROR| prefix during the call are captured and must hold the
		// message, while the page shows that message without the exception's class name.
		assertTrue(TestPlatform.logged("ERROR|", () -> c.call(failed, "GET", "/error", null, "status", "400")).toString().contains("Unable to parse URI query"));
		assertTrue(c.body.contains("<p>Unable to parse URI query</p>") && !c.body.contains("IllegalStateException"), c.body);
	}
}
