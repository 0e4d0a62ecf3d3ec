/*
 * Puts scripts into the platform tables as the designer screens save them, reloads the caches
 * those screens reload, then checks that each script runs where the platform calls it. start gives
 * DemoContact a script whose preValidate fills the email through shared script DemoShared and
 * refuses ages over 150, followed by the resource's action; end detaches it. The other tests
 * insert a cron entry, a grant hooks script, a disposition and a process. Each is deleted in
 * finally.
 */
package com.lanvono.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvono.bpm.Processus;
import com.lanvono.bpm.ScriptedProcessus;
import com.lanvono.util.engine.CoreCache;
import com.lanvono.util.engine.TestDocuments;
import com.lanvono.util.engine.TestPlatform;
import com.lanvono.util.tools.SystemTool;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Scripts saved by the designer run where the platform calls them: the hooks and action of DemoContact (with a
 * shared script), a cron entry running that action, the grant hooks, a disposition and a process run by their scripts.
 */
public class ScriptingTest {
	/**
	 * Row id of module Demo, used as row_module_id of every inserted row.
	 */
	private static String demo;

	@BeforeAll
	public static void start() throws Exception {
		assertTrue(TestPlatform.start());
		demo = TestPlatform.module("Demo");
		Grant sys = Grant.getSystemAdmin();
		// Shared script DemoShared, used by DemoContact (script usage ObjectInternal:<id>)
		long scr = TestDocuments.nextId("m_script");
		sys.update("insert into m_script (row_id,row_module_id,scr_code,scr_file,scr_type) values (?,?,?,?,?)", TestPlatform.values(scr, demo, "DemoShared", TestDocuments.document("DemoShared.js", "function demoEmail(code) { return String(code).toLowerCase() + '@example.com'; }"), "JS"));
		// The usage row reuses the script id as its own row id and ties the script to DemoContact
		// by the key ObjectInternal: followed by the object's row id.
		sys.update("insert into m_script_usage (row_id,row_module_id,scu_object,scu_script_id) values (?,?,?,?)",
			TestPlatform.values(scr, demo, "ObjectInternal:" + TestPlatform.value("select row_id from m_object where obj_name=?", "DemoContact"), scr));
		// As the Script screen does on save
		CoreCache.getInstance().loadSharedScripts("DemoShared");
		// Makes the loaded shared script known to the system grant, as a save on the Script screen
		// does.
		sys.addSharedScript(CoreCache.getInstance().getSharedScript(String.valueOf(scr)));
		// The object's script is the hooks written here followed by the resource file, which
		// supplies countContacts and the DEMO_COUNT action. The age check returns an error
		// message, which validate hands back.
		String doc = TestDocuments.document("DemoContact.js",
				"DemoContact.preValidate = function() {\n"
				+ "  if (this.getFieldValue('dmc_email') == '') this.setFieldValue('dmc_email', demoEmail(this.getFieldValue('dmc_code')));\n"
				+ "  if (this.getField('dmc_age').getInt(0) > 150) return Message.formatSimpleError('Age ' + this.getFieldValue('dmc_age') + ' is over 150');\n"
				+ "};\n"
				+ new String(ScriptingTest.class.getResourceAsStream("/demo/DemoContact.js").readAllBytes(), StandardCharsets.UTF_8)); // its countContacts, README's DEMO_COUNT
		// The object's script column points at the stored document; reload then rebuilds the
		// cached object so that getTmpObject gives the scripted kind.
		sys.update("update m_object set obj_script_id=? where obj_name=?", TestPlatform.values(doc, "DemoContact"));
		reload();
	}

	/** As the ObjectInternal screen does on save */
	static void reload() {
		CoreCache.getInstance().loadObjectLocations("DemoContact");
		SystemTool.resetCacheObject("DemoContact", "tmp_DemoContact");
	}

	@AfterAll
	public static void end() {
		// Detaching the script and reloading turns DemoContact back into an unscripted object for
		// the tests that follow.
		Grant.getSystemAdmin().update("update m_object set obj_script_id=null where obj_name=?", TestPlatform.values("DemoContact"));
		reload();
	}

	/**
	 * Answers null once the record is created, or the validation errors joined by spaces when the
	 * hooks refuse it; in that case create is never called.
	 */
	static String create(ObjectDB o, String code, String age) {
		o.resetValues();
		o.setFieldValue("dmc_code", code);
		o.setFieldValue("dmc_name", code);
		o.setFieldValue("dmc_age", age);
		List<String> errs = o.validate();
		if (errs != null && !errs.isEmpty()) return String.join(" ", errs);
		o.create();
		return null;
	}

	@Test
	public void objectHookSetsAValueOnSaveAndRefusesABadOne() {
		ObjectDB o = Grant.getSystemAdmin().getTmpObject("DemoContact");
		// Filters and values are state held by this object, so the steps run under its lock.
		synchronized (o) {
			assertTrue(o instanceof ScriptedObjectDB);
			assertNull(create(o, "HK1", "40"));
			// Reading the row back shows that the value preValidate set was saved, not only held
			// in memory.
			assertTrue(o.select(o.getRowId()));
			assertEquals("hk1@example.com", o.getFieldValue("dmc_email"));
			// Age 151 is over the limit, so validate returns the script's message and the search
			// below finds no HK2 row.
			String err = create(o, "HK2", "151");
			assertNotNull(err);
			assertTrue(err.contains("Age 151 is over 150"), err);
			o.resetFilters();
			o.setFieldFilter("dmc_code", "HK2");
			assertEquals(0, o.search().size());
		}
	}

	@Test
	public void cronEntryRunsTheScriptedAction() throws Exception {
		ObjectDB o = Grant.getSystemAdmin().getTmpObject("DemoContact");
		synchronized (o) {
			// Ensures at least one contact exists, so the count the action writes cannot start
			// with 0.
			assertNull(create(o, "HK3", "3"));
			assertEquals("Count contacts", o.getAction("DEMO_COUNT").getDisplay("ENU")); // the module's own label of its button
		}
		// An hourly entry runs function DemoContact-DEMO_COUNT as user row id 2; here it is only
		// run once by hand.
		Grant.getSystemAdmin().update("insert into m_crontab (row_id,row_module_id,crn_name,crn_cronexpr,crn_enabled,crn_function_id,crn_runas_id,crn_unique) values (?,?,?,?,?,?,?,?)",
			TestPlatform.values(TestDocuments.nextId("m_crontab"), demo, "DemoCount", "0 0 * * * ?", "1", TestPlatform.value("select row_id from m_function where fct_name=?", "DemoContact-DEMO_COUNT"), 2, "0"));
		CoreCache.getInstance().loadCrontab();
		// Crontab entries are keyed by crn_name, so the entry is found under DemoCount.
		CronDefinition def = CoreCache.getInstance().getCrontab().get("DemoCount");
		assertNotNull(def);
		try {
			// Runs the job in this thread; the finally deletes the entry and reloads, so the
			// schedule does not fire it later.
			new CronJob(def).run();
		} finally {
			Grant.getSystemAdmin().update("delete from m_crontab where crn_name=?", TestPlatform.values("DemoCount"));
			CoreCache.getInstance().loadCrontab();
		}
		synchronized (o) {
			o.resetFilters();
			// The action's effect is a single contact whose code starts with CRON and whose name
			// ends with contacts.
			o.setFieldFilter("dmc_code", "CRON%");
			List<String[]> rows = o.search();
			assertEquals(1, rows.size());
			o.setValues(rows.get(0));
			assertTrue(o.getFieldValue("dmc_name").endsWith(" contacts"));
			assertFalse(o.getFieldValue("dmc_name").startsWith("0 "));
		}
	}

	@Test
	public void grantHooksScriptChecksPasswords() throws Exception {
		Grant sys = Grant.getSystemAdmin();
		long id = TestDocuments.nextId("m_script");
		// validatePassword answers a list with one message when the password is under 10
		// characters, and null otherwise; length() is called as a Java String method.
		sys.update("insert into m_script (row_id,row_module_id,scr_code,scr_file,scr_type) values (?,?,?,?,?)", TestPlatform.values(id, demo, "GrantHooks", TestDocuments.document("GrantHooks.js", "GrantHooks.validatePassword = function(g, pwd) { return pwd.length() < 10 ? ['Password of ' + g.getLogin() + ' too short'] : null; };"), "JS"));
		// Cleared so the hooks are read again and the new script is picked up; cleared again after
		// the script is deleted.
		ScriptedGrantHooks.clear();
		try {
			List<String> errs = ScriptedGrantHooks.validatePassword(sys, "short");
			// The system grant's login is system, so the message names it; "short" has five
			// characters.
			assertTrue(errs != null && errs.contains("Password of system too short"), String.valueOf(errs));
			errs = ScriptedGrantHooks.validatePassword(sys, "long enough password");
			// Other checks may still answer errors, so only this script's message has to be
			// absent.
			assertTrue(errs == null || !errs.contains("Password of system too short"), String.valueOf(errs));
		} finally {
			sys.update("delete from m_script where row_id=?", TestPlatform.values(id));
			ScriptedGrantHooks.clear();
		}
	}

	@Test
	public void dispositionScriptDisplaysThePage() throws Exception {
		Grant sys = Grant.getSystemAdmin();
		long id = TestDocuments.nextId("m_disposition");
		sys.update("insert into m_disposition (row_id,row_module_id,dis_code,dis_script_id) values (?,?,?,?)", TestPlatform.values(id, demo, "DemoDisp", TestDocuments.document("DemoDisp.js", "DemoDisp.display = function(params) { return 'Home of ' + this.getGrant().getLogin(); };")));
		try {
			CoreCache.getInstance().loadDispositions("DemoDisp");
			Grant g = new Grant();
			g.init(Globals.getDesignerLogin(), "test-disposition", 1, null, null);
			// As the mobile toggle does, then the main page asks the disposition for its HTML
			g.loadDisposition("DemoDisp");
			Disposition disp = g.getDispositionDefinition();
			assertTrue(disp instanceof ScriptedDisposition);
			assertEquals("Home of " + Globals.getDesignerLogin(), disp.display(null));
		} finally {
			sys.update("delete from m_disposition where row_id=?", TestPlatform.values(id));
			CoreCache.getInstance().loadDispositions("DemoDisp");
		}
	}

	@Test
	public void processScriptRefusesItsActivation() throws Exception {
		Grant sys = Grant.getSystemAdmin();
		long id = TestDocuments.nextId("bpm_process");
		// Process of type 0 whose preActivate always answers an error.
		sys.update("insert into bpm_process (row_id,row_module_id,pcs_name,pcs_type,pcs_script_id) values (?,?,?,?,?)", TestPlatform.values(id, demo, "DemoProc", "0", TestDocuments.document("DemoProc.js", "DemoProc.preActivate = function() { return Message.formatSimpleError('DemoProc is closed'); };")));
		try {
			Processus p = sys.getProcessus("DemoProc", null);
			assertTrue(p instanceof ScriptedProcessus);
			// instantiate comes before activate, whose not-ok Message carries the text returned by
			// preActivate.
			p.instantiate();
			Message m = p.activate();
			assertFalse(m.isOk());
			assertTrue(m.toString().contains("DemoProc is closed"), m.toString());
		} finally {
			sys.update("delete from bpm_process where row_id=?", TestPlatform.values(id));
		}
	}
}
