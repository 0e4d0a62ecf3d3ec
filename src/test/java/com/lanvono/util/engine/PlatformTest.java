/*
 * Drives the started platform through its public entry points: User records and their validation,
 * password checks, health reports and their servlet, self-registration, XML, CSV and module import
 * and export, index jobs and purges, service calls, and licence checks. Every test shares the one
 * started platform and its data, so tests delete what they add or count rows before and after, as
 * the module history test does. Each object got from getTmpObject is locked while used, and its
 * filters are reset before a search, so no filter or selection left on it changes the result. Most
 * checks read the tables straight through simpleQuery or TestPlatform.value, so they see what was
 * stored, not what the object reports.
 */
package com.lanvono.util.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvono.objects.System.Module;
import com.lanvono.objects.System.User;
import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.Integration;
import com.lanvono.util.Message;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.tools.LicenseTool;
import com.lanvono.webapp.Application;
import com.lanvono.webapp.ServletCall;
import com.lanvono.webapp.servlets.HealthServlet;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The platform started by TestPlatform on the shipped schema and seed (sql/schema.sql, sql/seed.sql) in an
 * in-memory HSQLDB database, reached as DBAccess resolves it: default.database and
 * datasource.NAME system properties.
 */
public class PlatformTest {
	private static boolean initialized;

	@BeforeAll
	public static void start() throws Exception {
		// TestPlatform.start answers whether the platform came up; the value is checked in the
		// first test rather than here.
		initialized = TestPlatform.start();
	}

	@Test
	public void initStartsThePlatformAndRegistersTheNode() {
		assertTrue(initialized);
		assertTrue(Platform.isInitialized());
		// An unfiltered search of PlatformNode must find exactly one row, the entry of this single
		// running node.
		ObjectDB node = Grant.getSystemAdmin().getTmpObject("PlatformNode");
		// Locked while its filters are reset and it searches, as in every other test using a
		// temporary object.
		synchronized (node) {
			node.resetFilters();
			assertEquals(1, node.search().size());
		}
	}

	@Test
	public void userIsCreatedFoundUpdatedAndDeleted() {
		ObjectDB u = Grant.getSystemAdmin().getTmpObject("User");
		synchronized (u) {
			u.resetFilters();
			// newUser creates the user with that login and answers its row id; getting
			// DEFAULT_ROW_ID back would mean no row was made.
			String id = TestPlatform.newUser(u, "jdoe");
			assertNotEquals(ObjectField.DEFAULT_ROW_ID, id);

			// Filters are reset again so the login filter is the only one applied; each search row
			// has the row id in column 0.
			u.resetFilters();
			u.setFieldFilter("usr_login", "jdoe");
			List<String[]> rows = u.search();
			assertEquals(1, rows.size());
			assertEquals(id, rows.get(0)[0]);

			// select loads the record into the object, so the field change and update act on that
			// row; selecting again after the update reads back what was stored.
			assertTrue(u.select(id));
			u.setFieldValue("usr_last_name", "Roe");
			u.update();
			assertTrue(u.select(id));
			assertEquals("Roe", u.getFieldValue("usr_last_name"));

			// delete acts on the row last selected, so select answers false afterwards.
			u.delete();
			assertFalse(u.select(id));
		}
	}

	/** A filter starting with an operator takes what follows as a value, quoted or not: a name with an apostrophe is found */
	@Test
	public void operatorFilterFindsANameWithAnApostrophe() {
		// The user is made and then given a last name holding an apostrophe, the case both filters
		// below must find.
		ObjectDB u = Grant.getSystemAdmin().getTmpObject("User");
		synchronized (u) {
			String id = TestPlatform.newUser(u, "obrien");
			assertTrue(u.select(id));
			u.setFieldValue("usr_last_name", "O'Brien");
			u.update();
			// Two forms are tried: a bare value after '=' that holds a single quote, and an
			// in-list whose quotes are doubled SQL-style; each must find exactly this user.
			for (String filter : new String[] { "= O'Brien", "in ('O''Brien', 'Roe')" }) {
				u.resetFilters();
				u.setFieldFilter("usr_last_name", filter);
				List<String[]> rows = u.search();
				// A null result is mapped to -1, so the failure names the filter instead of
				// throwing on size().
				assertEquals(1, rows == null ? -1 : rows.size(), filter);
				assertEquals(id, rows.get(0)[0]);
			}
			// The user is selected again and deleted, so its login does not stay for other tests.
			assertTrue(u.select(id));
			u.delete();
		}
	}

	@Test
	public void deletePrefsDropsTheSavedPreferencesOfTheUser() throws Exception {
		Grant g = Grant.getSystemAdmin();
		// Two preference parameters are saved for the designer; both codes end in _PREFS, which
		// the LIKE pattern below matches (its underscore is itself a one-character wildcard).
		g.setUserSystemParam("designer", "LIST_PREFS", "{}", false);
		g.setUserSystemParam("designer", "SEARCH_PREFS", "{}", false);
		// prefs joins each user parameter to its system parameter definition and counts those of
		// one user whose code matches the pattern.
		String id = TestPlatform.value("select row_id from m_user where usr_login=?", "designer"), prefs = "select count(*) from m_user_sysparam p, m_system s where p.usp_param_id=s.row_id and p.usp_user_id=? and s.sys_code like ?";
		assertEquals("2", TestPlatform.value(prefs, id, "%_PREFS"));
		ObjectDB u = g.getTmpObject("User");
		synchronized (u) {
			u.resetFilters();
			assertTrue(u.select(id));
			// deletePrefs runs as an action of the selected user; its answer is a message string,
			// checked with Message.isError.
			assertFalse(Message.isError(u.invokeAction(u.getAction("deletePrefs"))));
		}
		// Neither of the two saved parameters is left after the action.
		assertEquals("0", TestPlatform.value(prefs, id, "%_PREFS"));
	}

	@Test
	public void userWithTheLoginOfAnotherIsRejected() {
		ObjectDB u = Grant.getSystemAdmin().getTmpObject("User");
		synchronized (u) {
			// A new record gets the default row id, the login of the existing designer and the
			// other needed fields, so the duplicate login is the only thing validation can reject.
			u.resetValues(true, ObjectField.DEFAULT_ROW_ID);
			u.setFieldValue("usr_login", "designer");
			u.setFieldValue("usr_lang", "ENU");
			u.setFieldValue("usr_active", "1");
			u.setFieldValue("row_module_id", Module.getModuleId("System"));
			// validate answers the error texts without saving; exactly one, coded ERR_USERKEY, is
			// expected.
			List<String> errors = u.validate();
			assertEquals(1, errors.size());
			assertTrue(errors.get(0).startsWith("ERR_USERKEY:"));
		}
	}

	@Test
	public void seededPasswordsAreHashedAsHashPasswordSays() throws Exception {
		// The right password must pass: localAuthent throws on a refused login, which is what the
		// next two asserts rely on.
		LicenseTool.localAuthent("designer", "designer");
		assertThrows(Exception.class, () -> LicenseTool.localAuthent("designer", "wrong"));
		// The system user is kept inactive: it cannot log in
		assertThrows(Exception.class, () -> LicenseTool.localAuthent("system", "system"));
	}

	@Test
	public void healthReportAnswersButTheFullOneNeedsALicence() throws Exception {
		// With the second argument false the basic JSON report is built; its platform.status must
		// read OK.
		String r = Application.healthCheck(Grant.getSystemAdmin(), false, Application.HEALTHCHECK_FORMAT_JSON, "test", "http://localhost/test", null);
		assertEquals("OK", new org.json.JSONObject(r).getJSONObject("platform").getString("status"));
		// Asking for the full report (true) throws while no licence key is seeded, and the exact
		// message is checked.
		Exception e = assertThrows(Exception.class, () -> Application.healthCheck(Grant.getSystemAdmin(), true, Application.HEALTHCHECK_FORMAT_JSON, "test", "http://localhost/test", null));
		assertEquals("Invalid license key", e.getMessage());
	}

	@Test
	public void healthServletGivesTheDebugReportToASessionGrantOnly() throws Exception {
		// ServletCall runs a request against the servlet and exposes the session it uses, so a
		// second call can carry a grant.
		ServletCall c = new ServletCall();
		// The trailing arguments are parameter name and value pairs; with no grant in the session,
		// asking debug=true gives no debug section.
		String r = c.call(new HealthServlet(), "GET", "/health", null, "format", "json", "debug", "true").body;
		assertFalse(new org.json.JSONObject(r).has("debug"), r);
		// Putting the admin grant under theGrant in the session makes the same request return the
		// debug section.
		c.session.put("theGrant", Grant.getSystemAdmin());
		assertTrue(new org.json.JSONObject(c.call(new HealthServlet(), "GET", "/health", null, "format", "json", "debug", "true").body).has("debug"));
	}

	@Test
	public void selfRegistrationMakesAPendingUserOfTheChosenGroupWhoLogsInWithTheChosenPassword() throws Exception {
		Grant pub = new Grant();
		// A grant for the public login, as a visitor who has not logged in would have.
		pub.init(Globals.getPublicLogin(), "test-register", 2, null, null);
		// Access to User is widened for the registration; the former rights come back as an array
		// of flags, which is given back to restore them once register is done.
		boolean[] crud = pub.changeAccess("User", true, true, true, false);
		User u = (User)pub.getMainObject("User");
		assertNotNull(u.getField("usr_lang").getList()); // the registration form lists the languages
		u.resetValues(true, ObjectField.DEFAULT_ROW_ID);
		u.setFieldValue("usr_login", "selfreg");
		u.setFieldValue("usr_email", "selfreg@example.org");
		u.setFieldValue("usr_lang", "FRA");
		// register answers null on success; it takes the chosen password and the names of the
		// groups to give.
		assertNull(u.register("Secret123", new String[] { "PUBLIC" }));
		pub.changeAccess("User", crud);
		Grant sys = Grant.getSystemAdmin();
		// The new user is stored as pending, not active.
		assertEquals(User.PENDING, sys.simpleQuery("select usr_active from m_user where usr_login=?", TestPlatform.values("selfreg")));
		// The chosen group is given in the users' module
		assertEquals("Application", sys.simpleQuery("select m.mdl_name from m_resp r, m_user u, m_group g, m_module m where r.rsp_login_id=u.row_id and r.rsp_group_id=g.row_id and r.row_module_id=m.row_id and u.usr_login=? and g.grp_name=?", TestPlatform.values("selfreg", "PUBLIC")));
		// While pending, the user cannot log in.
		assertThrows(Exception.class, () -> LicenseTool.localAuthent("selfreg", "Secret123"));
		// Once activated, the chosen password (not the generated one) logs in, with no forced change left
		sys.update("update m_user set usr_active=? where usr_login=?", TestPlatform.values("1", "selfreg"));
		LicenseTool.localAuthent("selfreg", "Secret123");
		// Every user parameter of the new user is counted, not one code only, so nothing at all
		// may be left for it.
		assertEquals("0", sys.simpleQuery("select count(*) from m_user_sysparam p, m_user u where p.usp_user_id=u.row_id and u.usr_login=?", TestPlatform.values("selfreg")));
	}

	@Test
	public void publicServicesFindTheSeededTextsAndMIMETypes() {
		Grant pub = new Grant();
		pub.init(Globals.getPublicLogin(), "test-texts", 2, null, null);
		// The public grant's texts in JSON must hold the seeded ERROR text; the MIME lookup goes
		// by file extension.
		assertTrue(com.lanvono.util.tools.JSONTool.jsonTexts(pub).contains("{\"code\":\"ERROR\",\"value\":\"Error\"}"));
		assertEquals("image/png", com.lanvono.util.tools.DocTool.getMIMEType("png"));
	}

	@Test
	public void userExportedAsXMLOrCSVImportsBackWithAChangedValue() {
		Grant g = Grant.getSystemAdmin();
		Integration io = new Integration();
		// The whole User object is exported; replace fills every empty usr_city element, so each
		// exported user with no city gets the new value on import.
		String xml = io.exportObject(g, "User", false).getResultXML().toString();
		assertTrue(io.importXML(g, xml.replace("<usr_city/>", "<usr_city>Lyon</usr_city>"), "test", null).isOk());
		assertTrue(io.exportObject(g, "User", false).getResultXML().toString().contains("<usr_city>Lyon</usr_city>"));
		// The CSV has a header row, ';' as separator and one data row naming the existing designer
		// login with a new city.
		assertTrue(io.importCSV(g, "User", "usr_login;usr_city\ndesigner;Nantes\n", "test", null).isOk());
		assertTrue(io.exportObject(g, "User", false).getResultXML().toString().contains("<usr_city>Nantes</usr_city>"));
	}

	@Test
	public void indexRebuildRunsAsJobsAndPurgesEmptyLogsFinishedJobsAndSupervisions() throws Exception {
		Grant g = Grant.getSystemAdmin();
		Integration io = new Integration();
		io.indexation(g, true); // the object and document index rebuilds run as tracked jobs
		// done counts the finished ("T") jobs of the two rebuild actions; the loop polls every 100
		// ms, 50 times, so for about 5 seconds, until both are there.
		String done = "select count(*) from m_async_job where job_action in (?,?) and job_status=?";
		List<ObjectField> jobs = TestPlatform.values("rebuildObjectIndex", "rebuildIndex", "T");
		for (int i = 0; i < 50 && !"2".equals(g.simpleQuery(done, jobs)); i++) Thread.sleep(100);
		assertEquals("2", g.simpleQuery(done, jobs));
		// One log, one running job (status R) and one supervision row are added, so each purge has
		// a row to act on.
		g.update("insert into m_log (row_id,log_date,log_subject) values (?,current_timestamp,?)", TestPlatform.values(1901, "test"));
		g.update("insert into m_async_job (row_id,job_status,job_action) values (?,?,?)", TestPlatform.values(1902, "R", "test"));
		g.update("insert into m_xml (row_id,xsp_origin) values (?,?)", TestPlatform.values(1901, "test"));
		io.purgeLogs(g);
		io.purgeJobs(g);
		io.purgeSupervisions(g);
		// No log and no supervision row may be left, whatever their age, while the running job is
		// the one job row kept.
		assertEquals("0", g.simpleQuery("select count(*) from m_log"));
		assertEquals("1902", g.simpleQuery("select row_id from m_async_job")); // a running job is kept
		assertEquals("0", g.simpleQuery("select count(*) from m_xml"));
		// The kept running job is deleted so it does not stay in m_async_job for other tests.
		g.update("delete from m_async_job");
	}

	/** A SERVICE flow runs an object's method for a user granted the action that calls it, not for a user who only reads the object */
	@Test
	public void serviceFlowRunsAnObjectMethodOnlyForAUserGrantedItsAction() {
		Grant sys = Grant.getSystemAdmin();
		// A log row that only a caller allowed to run deleteLogs may remove.
		sys.update("insert into m_log (row_id,log_date,log_subject) values (?,current_timestamp,?)", TestPlatform.values(1903, "test"));
		Grant pub = new Grant();
		pub.init(Globals.getPublicLogin(), "test-service", 2, null, null);
		// The public grant may reach AppLogger but holds no action calling deleteLogs, so the
		// service call must leave the row.
		pub.addAccessObject("AppLogger");
		new Integration().serviceManager(pub, "AppLogger", "deleteLogs", (String[]) null);
		assertEquals("1", sys.simpleQuery("select count(*) from m_log where row_id=1903"));
		Grant g = new Grant();
		// The designer grant holds the action, so the same service call now deletes the row.
		g.init(Globals.getDesignerLogin(), "test-service", 1, null, null);
		new Integration().serviceManager(g, "AppLogger", "deleteLogs", (String[]) null); // its action SYS_CLEAR_LOGS
		assertEquals("0", sys.simpleQuery("select count(*) from m_log where row_id=1903"));
	}

	/** The designer's export of the System module imports back unchanged, the system user kept out of it */
	@Test
	public void systemModuleExportedImportsBackUnchanged() {
		Grant g = new Grant();
		g.init(Globals.getDesignerLogin(), "test-module", 1, null, null);
		Integration io = new Integration();
		// The last-update element changes with every export, so it is blanked in both exports
		// before they are compared as strings.
		String xml = io.exportModule(g, "System", false, false, false, false).getResultXML().toString().replaceAll("<mdl_lastupd>.*</mdl_lastupd>", "<mdl_lastupd/>");
		assertFalse(xml.contains("<usr_login>system</usr_login>"));
		// The export is imported back into System as version 1.0; the next export must then match
		// it character for character.
		assertTrue(io.importModuleXML(g, "System", "1.0", new java.io.ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), true).isOk());
		assertEquals(xml, io.exportModule(g, "System", false, false, false, false).getResultXML().toString().replaceAll("<mdl_lastupd>.*</mdl_lastupd>", "<mdl_lastupd/>"));
	}

	/** Each import of a module is kept in its history, a ModuleHistoric row with the version imported, and logs no error */
	@Test
	public void moduleImportIsKeptInItsHistory() throws Exception {
		// TestPlatform.module answers the module's row id; rows counts its history rows at version
		// 1.0.
		String id = TestPlatform.module("Demo"), rows = "select count(*) from m_module_hist where row_ref_id=? and mdl_version=?";
		// The count is taken first, since earlier imports of Demo have already left history rows.
		int before = Integer.parseInt(TestPlatform.value(rows, id, "1.0"));
		// logged runs the import and answers the ERROR lines it wrote; the list must be empty.
		assertEquals(List.of(), TestPlatform.logged("ERROR", () -> new Integration().importModuleXML(Grant.getSystemAdmin(), "Demo", "1.0", TestPlatform.class.getResourceAsStream("/demo/Demo.xml"), true)));
		assertEquals(before + 1, Integer.parseInt(TestPlatform.value(rows, id, "1.0")));
	}

	/** A module's crosstab and timesheet come back whole: Planning's file gives them their fields, its export names the fields again */
	@Test
	public void crosstabAndTimesheetOfAModuleImportWithTheirFieldsAndExportThem() throws Exception {
		TestPlatform.module("Planning");
		// Three crosstab axes of TaskQtyByType must point at fields of PlanningTask once the
		// module is in.
		assertEquals("3", TestPlatform.value("select count(*) from m_crosstab_axis a, m_crosstab c, m_objfield l, m_object o where a.cax_crosstab_id=c.row_id and a.cax_objfield_id=l.row_id and l.obf_object_id=o.row_id and c.ctb_name=? and o.obj_name=?", "TaskQtyByType", "PlanningTask"));
		// The concatenation with a space parameter names the first resource field and the first
		// input field of the Hours timesheet in one value.
		assertEquals("asg_user_id asg_hours", TestPlatform.value("select r.fld_name||?||i.fld_name from m_timesheet t, m_field r, m_field i where t.tsh_res1_id=r.row_id and t.tsh_input1_id=i.row_id and t.tsh_name=?", " ", "Hours"));
		Grant g = new Grant();
		g.init(Globals.getDesignerLogin(), "test-module-planning", 1, null, null);
		String xml = new Integration().exportModule(g, "Planning", false, false, false, false).getResultXML().toString();
		// Each substring starts at that object's section of the export and is cut at its first
		// closing object tag, so the field checks only look inside the CrosstabAxis and Timesheet
		// sections.
		String axes = xml.substring(xml.indexOf("<name>CrosstabAxis</name>")), ts = xml.substring(xml.indexOf("<name>Timesheet</name>"));
		assertTrue(axes.substring(0, axes.indexOf("</object>")).contains("<obf_field_id.fld_name>tsk_qty</obf_field_id.fld_name>"), xml);
		assertTrue(ts.substring(0, ts.indexOf("</object>")).contains("<tsh_res1_id.fld_name>asg_user_id</tsh_res1_id.fld_name>"), xml);
	}

	@Test
	public void unlicensedDesignerKeepsOnlyTheLicenceKeyFormWhichRefusesABogusKey() {
		Grant g = new Grant();
		g.init(Globals.getDesignerLogin(), "test-licensekey", 1, null, null);
		// limitLicenseRights cuts the grant down to what an unlicensed designer keeps.
		g.limitLicenseRights();
		assertFalse(g.accessObject("User")); // the profile form is refused too
		ObjectDB k = g.getMainObject("LicenseKey");
		assertTrue(k.useForm() && k.canListAccessNewForm()); // the list offers the creation form
		k.resetValues(true, ObjectField.DEFAULT_ROW_ID);
		k.setFieldValue("lky_key", "BOGUS");
		k.setFieldValue("lky_owner_name", "Test");
		// A made-up key fails validation with ERR_INVALID_KEY; validate only checks, so nothing is
		// saved.
		assertTrue(k.validate().contains("ERR_INVALID_KEY"));
	}

	@Test
	public void noLicenceKeyIsSeeded() {
		// With no key in the seed, the licence status must be the no-key code.
		assertEquals(LicenseTool.LICENSE_ERR_NOKEY, LicenseTool.getLicenseStatus(true));
	}
}
