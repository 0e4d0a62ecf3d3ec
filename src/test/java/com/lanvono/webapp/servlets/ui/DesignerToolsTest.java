package com.lanvono.webapp.servlets.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lanvono.util.AppLog;
import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.engine.TestPlatform;
import com.lanvono.webapp.ServletCall;
import com.sun.net.httpserver.HttpServer;

/** The designer tools as their pages call them: modeler, template editor, script editor, import/export, logs, test cases, feedback */
class DesignerToolsTest {
	@BeforeAll
	static void start() throws Exception {
		assertTrue(TestPlatform.start());
		TestPlatform.module("Planning");
	}

	static String task(String name) {
		return TestPlatform.value("select row_id from pln_task where tsk_name=?", name);
	}

	/** The designer's session, behind the licence check, as a login through a request gives it */
	static ServletCall designer() throws Exception {
		ObjectPagesTest.DesignerGrant g = new ObjectPagesTest.DesignerGrant();
		g.init(Globals.getDesignerLogin(), "test-tools-" + System.nanoTime(), 1, null, null);
		ServletCall c = new ServletCall();
		c.session.put("theGrant", g);
		java.lang.reflect.Field s = ServletCall.class.getDeclaredField("httpSession");
		s.setAccessible(true);
		g.setSession((javax.servlet.http.HttpSession) s.get(c));
		return c;
	}

	private static JSONObject json(ServletCall c, String svc, String... params) throws Exception {
		return new JSONObject(c.call(new JSONServlet(), "POST", "/ui/json", "/" + svc, params).body);
	}

	private static String b64(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	private static String sql(String q, Object... values) {
		return Grant.getSystemAdmin().simpleQuery(q, TestPlatform.values(values));
	}

	/** A model of a task and a user is drawn from its template, saved as its document and opened again */
	@Test
	void modelOfTwoObjectsIsSavedAndOpenedAgain() throws Exception {
		ServletCall c = designer();
		c.call(new LogsServlet(), "GET", "/ui/logs", null);
		String model = TestPlatform.value("select row_id from m_model where mod_name=?", "PlanningDiagram"), build = task("Build");
		String page = c.call(new ModelerServlet(), "GET", "/ui/modeler", null, "object", "Model", "row_id", model, "popup", "true").body;
		assertTrue(page.contains("/scripts/modeler/modeler.js") && page.contains("Lanvono.Models.open(\"popupModel" + model + "\",\"" + model + "\",window);"), page);
		JSONObject tpl = new JSONObject(c.call(new ModelerServlet(), "GET", "/ui/modeler", null, "action", "template", "id", model).body);
		assertEquals("PlanningTask", tpl.getJSONObject("nodes").getJSONObject("Task").getString("object"));
		JSONObject task = new JSONObject(c.call(new ModelerServlet(), "GET", "/ui/modeler", null, "action", "node", "id", model, "name", "PlanningTask", "rowid", build, "template", "Task").body);
		JSONObject user = new JSONObject(c.call(new ModelerServlet(), "GET", "/ui/modeler", null, "action", "node", "id", model, "name", "User", "rowid", "2", "template", "User").body);
		assertEquals("Build", task.getString("label"));
		String data = "{\"nodes\":[{\"object\":\"PlanningTask\",\"id\":\"" + build + "\",\"x\":20,\"y\":40},{\"object\":\"User\",\"id\":\"2\",\"label\":\"" + user.getString("label") + "\",\"x\":240,\"y\":180}],\"links\":[{\"from\":0,\"to\":1}]}";
		JSONObject r = json(c, "obj", "object", "Model", "inst", "mdl_Model", "action", "update", "row_id", model, "mod_doc", "id|0|name|model.json|content|" + b64(data));
		assertEquals("update", r.getString("type"), r.toString());
		assertEquals(data, c.call(new ModelerServlet(), "GET", "/ui/modeler", null, "action", "open", "id", model).body);
	}

	/** The modeler gadget of a zone writes the zone id as the div's id and as the string of its script */
	@Test
	void modelerGadgetKeepsItsZoneIdInTheDivAndTheScript() throws Exception {
		ServletCall c = designer();
		c.call(new LogsServlet(), "GET", "/ui/logs", null);
		String page = c.call(new ModelerServlet(), "GET", "/ui/modeler", null, "zoneid", "z\"<b>").body;
		assertTrue(page.contains("<div id=\"gdgmdlz&quot;&lt;b&gt;\"></div>") && page.contains("Lanvono.Models.add(\"gdgmdlz\\\"\\x3Cb>\").open(null);"), page);
	}

	/** An N-N link made in the modeler whose function the database refuses answers the error, not the new object; its table has its key columns */
	@Test
	void linkOfTwoObjectsAnswersTheErrorOfItsFunction() throws Exception {
		ServletCall c = designer();
		c.call(new LogsServlet(), "GET", "/ui/logs", null);
		try (Connection con = DriverManager.getConnection("jdbc:hsqldb:mem:" + TestPlatform.DB, "SA", ""); Statement db = con.createStatement()) {
			db.execute("alter table m_function add constraint no_crud check (fct_name <> 'AppPlanningTaskPlanningAssign-CRUD')");
			try {
				assertEquals("{\"error\":\"Error creating function AppPlanningTaskPlanningAssign-CRUD\"}", c.call(new ModelerServlet(), "POST", "/ui/modeler", null, "action", "linknn",
					"fromid", sql("select row_id from m_object where obj_name=?", "PlanningTask"), "toid", sql("select row_id from m_object where obj_name=?", "PlanningAssign")).body);
			} finally {
				db.execute("alter table m_function drop constraint no_crud");
			}
			// the link's table has the key columns of its two objects
			assertEquals("2", sql("select count(*) from information_schema.columns where table_name='APP_PLANNINGTASK_PLANNINGASSIGN' and column_name like 'APP_PLANNING%_FK'"));
		}
	}

	/** A text of the template edited through the template editor is seen on the form */
	@Test
	void constraintOfAnObjectIsEditedAndSavedOnItsPage() throws Exception {
		ServletCall c = designer();
		String page = c.call(new ExternalObjectServlet(), "GET", "/ui/ext", "/EditConstraints", "object", "ConstraintObject", "inst", "the_ajax_ConstraintObject", "row_id", "675001").body;
		assertTrue(page.contains("name=\"cst_order.675001\"") && page.contains("ChatMessageGiven"), page);
		// its expression's editor gets a JavaScript name (an input name.id is no name)
		assertTrue(page.contains("name=\"cst_expr.675001\"") && page.contains("objectform_cst_expr_675001_edit = ace.edit("), page);
		c.call(new ExternalObjectServlet(), "POST", "/ui/ext", "/EditConstraints", "object", "ConstraintObject", "inst", "the_ajax_ConstraintObject", "row_id", "675001",
			"action", "save", "cst_name.675001", "ChatMessageGiven", "cst_order.675001", "20", "cst_expr.675001", "false");
		assertEquals("20", sql("select cst_order from m_constraint where row_id=?", 675001));
		assertEquals("false", sql("select cst_expr from m_constraint where row_id=?", 675001));
	}

	/** The impacts' field targets are listed (was "Index 1 out of bounds" on the object's built-in actions), and each reset icon empties inputs of the page */
	@Test
	void constraintFieldTargetsAreListedAndResetIconsReachTheirInputs() throws Exception {
		ServletCall c = designer();
		c.call(new ExternalObjectServlet(), "GET", "/ui/ext", "/EditConstraints", "object", "ConstraintObject", "inst", "the_ajax_ConstraintObject", "row_id", "675001");
		c.call(new ExternalObjectServlet(), "POST", "/ui/ext", "/EditConstraints", "object", "ConstraintObject", "inst", "the_ajax_ConstraintObject", "row_id", "675001", "action", "togconst");
		String page = c.call(new ExternalObjectServlet(), "POST", "/ui/ext", "/EditConstraints", "object", "ConstraintObject", "inst", "the_ajax_ConstraintObject", "row_id", "675001", "action", "togfield").body;
		assertTrue(page.contains("chtTimestamp") && page.contains("name=\"csi_order.0.1.675001\""), page);
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\$\\('#([^']+)'\\)\\.val\\(''\\)").matcher(page);
		int n = 0;
		for (; m.find(); n++) {
			String id = m.group(1).replace("\\\\", ""); // the selector escapes the dots that an id keeps
			assertTrue(page.contains("id=\"" + id + "\""), id);
		}
		assertTrue(n > 10, page);
	}

	/** A theme compiled from its form gives its colours to the page parts of a user whose home view has it */
	@Test
	void themeCompiledColoursThePagesOfItsHomeView() throws Exception {
		ServletCall c = designer();
		String theme = json(c, "obj", "object", "Theme", "action", "create", "thm_name", "ocean", "thm_base", "default", "thm_color2", "#003366", "thm_text2", "#ffcc00", "thm_active", "#aa0000")
			.getJSONObject("response").getString("row_id");
		c.call(new BusinessObjectServlet(), "GET", "/ui/obj", "/form/Theme", "row_id", theme);
		c.call(new BusinessObjectServlet(), "POST", "/ui/obj", "/form/Theme", "row_id", theme, "thm_name", "ocean", "thm_base", "default", "action", "custom", "actName", "ThemeCompile");
		String css = new String(com.lanvono.util.DocumentDB.getDocument(sql("select thm_css_doc from m_theme where row_id=?", theme), Grant.getSystemAdmin()).getBytes(true), StandardCharsets.UTF_8);
		assertTrue(css.contains("#_top{background:#003366;color:#ffcc00;}") && css.contains("color:#aa0000;"), css);
		String view = json(c, "obj", "object", "View", "action", "create", "viw_name", "OceanHome", "viw_order", "10", "viw_template", "[AREA:1]", "viw_theme_id", theme)
			.getJSONObject("response").getString("row_id");
		Grant.getSystemAdmin().update("update m_user set usr_home_id=? where usr_login=?", TestPlatform.values(view, Globals.getDesignerLogin()));
		try {
			String page = designer().call(new BusinessObjectServlet(), "GET", "/ui/obj", "/list/PlanningTask").body;
			assertTrue(page.contains("/resource?type=CSS&code=THEME\""), page);
		} finally {
			Grant.getSystemAdmin().update("update m_user set usr_home_id=null where usr_login=?", TestPlatform.values(Globals.getDesignerLogin()));
		}
	}

	@Test
	void templateTextEditedIsSeenOnTheForm() throws Exception {
		ServletCall c = designer();
		String form = c.call(new BusinessObjectServlet(), "GET", "/ui/obj", "/form/PlanningTask", "row_id", task("Design review"), "nav", "add").body;
		assertTrue(form.contains("<p class=\"planhead\">PLANNING_TASK_HEADER</p>"), form);
		String r = c.call(new EditTemplateServlet(), "POST", "/ui/edittmpl", null, "entity", "ObjectInternal", "object", "PlanningTask", "action", "text",
			"code", "PLANNING_TASK_HEADER", "value", "Task of the plan", "moduleId", TestPlatform.module("Planning"), "uiTemplate", "<p>[TEXT:PLANNING_TASK_HEADER]</p>").body;
		assertTrue(r.startsWith("{") && new JSONObject(r).has("meta"), c.status + " " + r);
		assertEquals("<p>[TEXT:PLANNING_TASK_HEADER]</p>", sql("select tpl_ui from m_template where tpl_name=?", "PlanningTask").trim());
		form = c.call(new BusinessObjectServlet(), "GET", "/ui/obj", "/form/PlanningTask", "row_id", task("Design review"), "nav", "add").body;
		assertTrue(form.contains("<p class=\"planhead\">Task of the plan</p>"), form);
		// the editor's undo takes the edit back
		r = c.call(new EditTemplateServlet(), "POST", "/ui/edittmpl", null, "entity", "ObjectInternal", "object", "PlanningTask", "action", "undo").body;
		assertTrue(r.startsWith("{") && new JSONObject(r).has("redo"), c.status + " " + r);
		assertEquals("", sql("select lov_value from m_lov where lov_name='TEXT' and lov_code=?", "PLANNING_TASK_HEADER"));
	}

	/** A script saved from the editor is compiled: a syntax error is told, the corrected script is saved without error */
	@Test
	void scriptSavedIsCompiledAndItsErrorTold() throws Exception {
		ServletCall c = designer();
		((Grant) c.session.get("theGrant")).setEasyModeClearCache(true);
		String id = json(c, "obj", "object", "Script", "inst", "the_Script", "action", "create", "scr_code", "EditorTry", "scr_type", "JSR", "row_module_id", TestPlatform.module("Planning")).getJSONObject("response").getString("row_id");
		String src = "package com.lanvono.commons.Planning;\npublic class EditorTry {\n\tpublic static int twice(int x) { return 2 * x%s }\n}\n";
		JSONObject r = json(c, "obj", "object", "Script", "inst", "the_Script", "action", "update", "row_id", id, "scr_file", "id|0|name|EditorTry.java|content|" + b64(String.format(src, "")));
		assertEquals("error", r.getString("type"));
		assertTrue(r.getJSONObject("response").getString("message").contains("';' expected"), r.toString());
		String doc = sql("select scr_file from m_script where row_id=?", id);
		r = json(c, "obj", "object", "Script", "inst", "the_Script", "action", "update", "row_id", id, "scr_file", "id|" + doc + "|name|EditorTry.java|content|" + b64(String.format(src, ";")));
		assertEquals("update", r.getString("type"), r.toString());
		String page = c.call(new MainServlet(), "GET", "/ui/editor", null, "object", "Script", "field", "scr_file", "row_id", id).body;
		assertTrue(page.contains("/scripts/editor.js") && page.contains("Lanvono.Editor.add({ key:\"Script.scr_file." + id + "\""), page);
		assertTrue(page.contains("/resource?type=ICO&code=filetypes%2Fjava"), page); // the tab's icon, served
		assertEquals(200, c.call(new ResourceServlet(), "GET", "/resource", null, "type", "ICO", "code", "filetypes/java").status);
		// the shared code of the try is not left to the other compilations
		assertEquals("delete", json(c, "obj", "object", "Script", "inst", "the_Script", "action", "delete", "row_id", id).getString("type"));
	}

	/** The edit action of a markdown resource not given its file yet opens the editor on it */
	@Test
	void resourceWithoutItsFileOpensInTheEditor() throws Exception {
		ServletCall c = designer();
		String id = json(c, "obj", "object", "Resource", "inst", "the_Resource", "action", "create", "res_code", "EditorNote", "res_type", "MD", "res_lang", "ANY", "res_object", "ObjectInternal:" + sql("select row_id from m_object where obj_name=?", "User"), "row_module_id", TestPlatform.module("Planning")).getJSONObject("response").getString("row_id");
		String page = c.call(new MainServlet(), "GET", "/ui/editor", null, "object", "Resource", "field", "res_file", "row_id", id).body;
		assertTrue(page.contains("Lanvono.Editor.add({ key:\"Resource.res_file." + id + "\""), page);
		assertEquals("delete", json(c, "obj", "object", "Resource", "inst", "the_Resource", "action", "delete", "row_id", id).getString("type"));
	}

	/** The index action of an object's form answers its proposed indexes in words, as the block of lines that the message carries */
	@Test
	void indexActionOfAnObjectShowsItsProposedIndexes() throws Exception {
		ServletCall c = designer();
		String user = sql("select row_id from m_object where obj_name=?", "User");
		c.call(new BusinessObjectServlet(), "GET", "/ui/obj", "/form/ObjectInternal", "row_id", user, "action", "update");
		String form = c.call(new BusinessObjectServlet(), "POST", "/ui/obj", "/form/ObjectInternal", "row_id", user, "action", "custom", "actName", "generateIndexes").body;
		assertTrue(form.contains("<span>Proposed indexes: <div class=\"worktextblock mono\">"), form);
		assertTrue(form.contains("\nCREATE UNIQUE INDEX m_user_uk ON m_user (usr_login);\n"), form);
	}

	/** The module's tasks exported to XML from the import/export screen are imported back on its import page, its adapter left as the page offers it */
	@Test
	void tasksExportedToXmlAreImportedBack() throws Exception {
		ServletCall c = designer();
		String xml = c.call(new ImportExportServlet(), "GET", "/ui/importexport", null, "object", "PlanningTask", "mode", "all", "media", "XML").body;
		assertTrue(xml.contains("<name>PlanningTask</name>") && xml.contains("<tsk_name>Release</tsk_name>"), xml);
		Grant.getSystemAdmin().update("delete from pln_task where tsk_name=?", TestPlatform.values("Release"));
		String page = c.call(new ImportExportServlet(), "GET", "/ui/importexport", null, "action", "import").body;
		Matcher adapter = Pattern.compile("name=\"adapter\"[^>]*><option value=\"([^\"]*)\"").matcher(page);
		assertTrue(adapter.find(), page);
		String result = c.call(new ImportExportServlet(), "POST", "/ui/importexport", null, "action", "import", "adapter", adapter.group(1), "data", xml).body;
		assertEquals("2", sql("select tsk_qty from pln_task where tsk_name=?", "Release").replaceAll("\\.0*$", ""), result);
	}

	/** An XML import asked with its supervisor sends the page on to the supervisor's record of it */
	@Test
	void importWithSupervisorGoesToItsRecord() throws Exception {
		ServletCall c = designer();
		String xml = c.call(new ImportExportServlet(), "GET", "/ui/importexport", null, "object", "PlanningTask", "mode", "all", "media", "XML").body;
		String page = c.call(new ImportExportServlet(), "POST", "/ui/importexport", null, "action", "import", "sup", "on", "data", xml).body;
		assertTrue(page.matches("(?s).*document\\.location\\.replace\\('[^']*/obj/form/XMLSupervisor\\?row_id=\\d+.*"), page);
	}

	/** The logs page reads the current log; a wrong filter is told */
	@Test
	void logsPageReadsTheCurrentLog() throws Exception {
		ServletCall c = designer();
		AppLog.info(getClass(), "logsPageReadsTheCurrentLog", "marker of the logs page test", null);
		String page = c.call(new LogsServlet(), "GET", "/ui/logs", null).body;
		assertTrue(page.contains("marker of the logs page test"), page);
		// a filter that is no regular expression is told, as text
		page = c.call(new LogsServlet(), "GET", "/ui/logs", null, "filter", "<b>(").body;
		assertTrue(page.contains("workerror") && !page.contains("<b>("), page);
	}

	/** A test case is recorded (its steps and events) then played */
	@Test
	void testCaseIsRecordedAndPlayed() throws Exception {
		ServletCall c = designer();
		String b = c.call(new TestCaseServlet(), "POST", "/ui/testcase", null, "action", "begin", "name", "Open the tasks", "appId", "500000", "runAs", "designer", "desc", "").body;
		assertTrue(b.startsWith("{"), c.status + " " + b);
		JSONObject begin = new JSONObject(b);
		String id = begin.getString("testId");
		c.call(new BusinessObjectServlet(), "GET", "/ui/obj", "/list/PlanningTask");
		c.call(new TestCaseServlet(), "POST", "/ui/testcase", null, "action", "event", "type", "change", "target", "#objectform_tsk_type", "form", "f_objectform", "value", "Testing");
		c.call(new TestCaseServlet(), "POST", "/ui/testcase", null, "action", "stop");
		assertTrue(sql("select alm_ts_location from alm_teststep where alm_ts_case_id=?", id).endsWith("/ui/obj/list/PlanningTask"));
		assertTrue(sql("select alm_ts_events from alm_teststep where alm_ts_case_id=?", id).contains("\"value\":\"Testing\""));
		String play = c.call(new TestCaseServlet(), "GET", "/ui/testcase", null, "action", "playTestCase", "row_id", id).body;
		assertTrue(play.contains("playCaseId=" + id), play);
	}

	/** A feedback is saved locally; with FEEDBACK_URL it is sent to the parent platform's I/O service */
	@Test
	void feedbackIsSavedThenSentToTheParent() throws Exception {
		ServletCall c = designer();
		String r = c.call(new FeedbackServlet(), "POST", "/ui/feedback", null, "action", "send", "fbk_type", "D", "fbk_desc", "Saved here").body;
		assertTrue(r.contains("Your feedback has been sent"), r);
		assertEquals("D", sql("select fbk_type from m_feedback where fbk_desc=?", "Saved here"));
		StringBuilder received = new StringBuilder();
		HttpServer parent = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		parent.createContext("/io", x -> {
			received.append(x.getRequestURI()).append(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			x.sendResponseHeaders(200, -1);
			x.close();
		});
		parent.start();
		try {
			((Grant) c.session.get("theGrant")).setParameter("FEEDBACK_URL", "http://localhost:" + parent.getAddress().getPort() + "/");
			r = c.call(new FeedbackServlet(), "POST", "/ui/feedback", null, "action", "send", "fbk_type", "Q", "fbk_desc", "Sent to the parent").body;
		} finally {
			parent.stop(0);
		}
		assertTrue(r.contains("Your feedback has been sent"), r);
		assertTrue(received.toString().startsWith("/io?service=FEEDBACK") && received.toString().contains("Sent to the parent"), received.toString());
		assertEquals("0", sql("select count(*) from m_feedback where fbk_desc=?", "Sent to the parent"));
	}

	/** The server cache cleared from the SystemCache page leaves the designer's own session its menu and pages */
	@Test
	void serverCacheClearKeepsTheSessionGranted() throws Exception {
		ServletCall c = designer();
		c.call(new ExternalObjectServlet(), "GET", "/ui/ext", "/SystemCache", "confirm", "cc");
		String list = c.call(new BusinessObjectServlet(), "GET", "/ui/obj", "/list/User", "inst", "the_User").body;
		assertTrue(list.contains("the_User_list_btn_new"), list);
	}
}
