/*
 * Runs seeded system cron jobs once each, directly through a new CronJob on their CronDefinition,
 * and checks both the job row left in m_async_job and the job's effect on files, tables or logs.
 * The run helper is the common path: it finds the entry by name, runs it on the calling thread and
 * answers the status of the newest job row of that entry, "T" being what a passing job shows.
 * After each test the MEM log rows and every job row tied to a cron entry are dropped. Tests that
 * switch a system parameter or flag a record put it back in a finally block or at their end.
 */
package com.lanvono.util.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CyclicBarrier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lanvono.adapters.AdaptersTest;
import com.lanvono.util.CronDefinition;
import com.lanvono.util.CronJob;
import com.lanvono.util.Grant;
import com.lanvono.util.Message;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.DocTool;
import com.lanvono.util.tools.Parameters;
import com.lanvono.util.tools.ServiceMetrics;
import com.lanvono.util.tools.SystemTool;

/**
 * The system jobs of the seeded cron table: each entry runs once as its user, is tracked in
 * m_async_job and does its work.
 */
class SystemJobsTest {
	@BeforeAll
	static void start() throws Exception {
		assertTrue(TestPlatform.start());
	}

	@AfterEach
	void dropJobs() {
		Grant g = Grant.getSystemAdmin();
		// Removing the MEM log events keeps the MEMGC count in the garbage collector test at
		// exactly that test's two runs.
		g.update("delete from m_log where log_event_id in (select row_id from m_log_event where lev_code like ?)", TestPlatform.values("MEM%"));
		// Only job rows tied to a cron entry are removed, so the next run's newest row is its own.
		g.update("delete from m_async_job where job_crontab_id in (select row_id from m_crontab)");
	}

	/** Runs the seeded cron entry once and answers the status of its tracked job */
	private static String run(String name) {
		CronDefinition def = CronManager.getCrontab().get(name);
		assertNotNull(def, name);
		// run is called on this thread, so the job has finished when it returns and its row can be
		// read at once.
		new CronJob(def).run();
		// The newest job row of the entry (max row_id) is read, so a row left by an earlier run is
		// not taken.
		return Grant.getSystemAdmin().simpleQuery("select job_status from m_async_job where row_id=(select max(row_id) from m_async_job where job_crontab_id=?)", TestPlatform.values(def.getId()));
	}

	private static File fileIn(String dir) throws Exception {
		File f = new File(dir, "job-test.txt");
		// The directory may not exist yet; mkdirs makes it and any missing parent.
		f.getParentFile().mkdirs();
		// One byte is enough: the tests only check that the file is gone.
		Files.write(f.toPath(), new byte[] { 1 });
		return f;
	}

	@Test
	void directoriesAreEmptied() throws Exception {
		Grant g = Grant.getSystemAdmin();
		File bin = fileIn(g.getRecycleBinDir()), tmp = fileIn(g.getTmpDir()), exp = fileIn(g.getExportDir());
		assertEquals("T", run("ClearRecycleBin"));
		assertEquals("T", run("ClearTempDir"));
		assertEquals("T", run("ClearExportDir"));
		// Each of the three files must be gone after its job.
		assertFalse(bin.exists() || tmp.exists() || exp.exists());
		assertTrue(new File(g.getExportDir()).isDirectory()); // made anew for the next writers
	}

	@Test
	void documentSynchronizationDeletesAnUnusedDocument() {
		Grant g = Grant.getSystemAdmin();
		// a document of the image of the designer, whose record does not name it
		g.update("insert into m_document (row_id,dbd_path,dbd_object_id,dbd_field_id,dbd_row_id) values (?,?,?,?,?)", TestPlatform.values(299201, "User/299201/x.png", 3, 32, 2));
		assertEquals("T", run("SynchronizeDocs"));
		assertEquals("0", g.simpleQuery("select count(*) from m_document where row_id=?", TestPlatform.values(299201)));
	}

	@Test
	void objectIndexIsRebuilt() {
		Grant g = Grant.getSystemAdmin();
		String old = g.getSystemParam("USE_SEARCH_INDEX");
		// The sql index mode is set, and Group with its grp_name field is made indexable, so the
		// rebuild has an object to index.
		g.setSystemParam("USE_SEARCH_INDEX", "sql");
		g.update("update m_object set obj_indexable=? where obj_name=?", TestPlatform.values("1", "Group"));
		g.update("update m_field set fld_indexable=? where fld_name=?", TestPlatform.values("1", "grp_name"));
		g.update("update m_group set updated_dt=?", TestPlatform.values("2020-01-01 00:00:00")); // the rebuild reads records by update time
		// A key that no record yields; the rebuild must drop it.
		g.update("insert into m_index (row_id,idx_key) values (?,?)", TestPlatform.values(299301, "Stale:1"));
		// The Group definition is reloaded so the indexable flags set above are seen.
		SystemTool.resetCacheObject("Group", null);
		try {
			assertEquals("T", run("RebuildObjectIndex"));
			assertEquals("0", g.simpleQuery("select count(*) from m_index where idx_key=?", TestPlatform.values("Stale:1")));
			assertNotEquals("0", g.simpleQuery("select count(*) from m_index where idx_key like ?", TestPlatform.values("Group:%")));
		} finally {
			// Everything is put back, and the Group cache is reloaded last so it drops the flags
			// again.
			g.update("update m_object set obj_indexable=null where obj_name=?", TestPlatform.values("Group"));
			g.update("update m_field set fld_indexable=null where fld_name=?", TestPlatform.values("grp_name"));
			g.update("delete from m_index");
			g.update("update m_group set updated_dt=null");
			g.setSystemParam("USE_SEARCH_INDEX", old);
			SystemTool.resetCacheObject("Group", null);
		}
	}

	@Test
	void documentIndexIsRebuilt() throws Exception {
		Grant g = Grant.getSystemAdmin();
		String old = g.getSystemParam("USE_DOC_INDEX");
		// Document indexing is switched on for the run and set back in finally.
		g.setSystemParam("USE_DOC_INDEX", "yes");
		// a bookshelf on the source files of the import supervisions, holding a text document
		g.update("insert into m_docindex (row_id,din_field_id,din_name) values (?,?,?)", TestPlatform.values(299701, 1037, "Sources"));
		String doc = TestDocuments.document("source.txt", "indexed words");
		// The document is tied to the bookshelf and to one record; after the rebuild its text must
		// be in dbd_index.
		g.update("update m_document set dbd_index_id=?, dbd_object_id=?, dbd_field_id=?, dbd_row_id=? where row_id=?", TestPlatform.values(299701, 1003, 1037, 1, doc));
		// The document cache is cleared before and after, so the changed settings and rows are
		// read anew.
		DocTool.clearCache();
		try {
			assertEquals("T", run("RebuildDocIndex"));
			assertTrue(g.simpleQuery("select dbd_index from m_document where row_id=?", TestPlatform.values(doc)).contains("indexed words"));
		} finally {
			g.setSystemParam("USE_DOC_INDEX", old);
			DocTool.clearCache();
		}
	}

	@Test
	void expiredTokensAreDeleted() {
		Grant g = Grant.getSystemAdmin();
		// Two tokens of the same user, one expiring far in the past and one far in the future;
		// only the first may go.
		g.update("insert into m_user_token (row_id,row_module_id,utk_usr_id,utk_token,utk_type,utk_expirydate) values (?,?,?,?,?,?)", TestPlatform.values(299401, 1, 2, "expired", "UI", "2000-01-01 00:00:00"));
		g.update("insert into m_user_token (row_id,row_module_id,utk_usr_id,utk_token,utk_type,utk_expirydate) values (?,?,?,?,?,?)", TestPlatform.values(299402, 1, 2, "valid", "UI", "2999-01-01 00:00:00"));
		assertEquals("T", run("ClearTokens"));
		assertEquals("299402", g.simpleQuery("select row_id from m_user_token where row_id in (?,?)", TestPlatform.values(299401, 299402)));
		// All tokens are deleted afterwards so none is left for other tests.
		g.update("delete from m_user_token");
	}

	@Test
	void oldJobsAndLogsArePruned() {
		Grant g = Grant.getSystemAdmin();
		// A finished job and a log both dated far in the past, then a log of now that must
		// survive.
		g.update("insert into m_async_job (row_id,job_status,job_end_dt) values (?,?,?)", TestPlatform.values(299801, "T", "2000-01-01 00:00:00"));
		g.update("insert into m_log (row_id,log_date) values (?,?)", TestPlatform.values(299802, "2000-01-01 00:00:00"));
		g.update("insert into m_log (row_id,log_date) values (?,current_timestamp)", TestPlatform.values(299803));
		assertEquals("T", run("PruneJobs"));
		assertEquals("T", run("PruneLogs"));
		assertEquals("0", g.simpleQuery("select count(*) from m_async_job where row_id=?", TestPlatform.values(299801)));
		assertEquals("299803", g.simpleQuery("select row_id from m_log where row_id in (?,?)", TestPlatform.values(299802, 299803))); // older than PRUNE_LOGS_DEPTH (30 days)
		g.update("delete from m_log where row_id=?", TestPlatform.values(299803));
	}

	@Test
	void deferredImportWaitsForItsDateThenItsCronJobImportsIt() throws Exception {
		Grant g = Grant.getSystemAdmin();
		String xsp = deferredImport("code;dmc_name\nDF1;Dee\n");
		// deferredImport answers the supervision id; with tomorrow's effective date, the first
		// ManageImport run must leave the contacts untouched.
		assertFalse(Tool.isEmpty(xsp)); // waiting for its date
		assertEquals("T", run("ManageImport"));
		assertEquals(List.of(), AdaptersTest.rows("DemoContact", "dmc_code", "DF", "dmc_name"));
		g.update("update m_xml set xsp_effect_dt=? where row_id=?", TestPlatform.values("2000-01-01 00:00:00", xsp)); // its date is reached
		assertEquals("T", run("ManageImport"));
		assertEquals(List.of("Dee"), AdaptersTest.rows("DemoContact", "dmc_code", "DF", "dmc_name"));
		// Once imported, the supervision record ends with status T.
		assertEquals("T", g.simpleQuery("select xsp_status from m_xml where row_id=?", TestPlatform.values(xsp)));
	}

	/** A deferred import whose file is gone ends in error on its supervision record, so the job of each minute does not run it again */
	@Test
	void deferredImportWhoseFileIsGoneFails() throws Exception {
		Grant g = Grant.getSystemAdmin();
		String xsp = deferredImport("code;dmc_name\nDG1;Gone\n");
		// The date is moved into the past so the job picks the import up, and its source document
		// is pointed at a path with no file.
		g.update("update m_xml set xsp_effect_dt=? where row_id=?", TestPlatform.values("2000-01-01 00:00:00", xsp));
		g.update("update m_document set dbd_path=? where row_id=(select xsp_file_id from m_xml where row_id=?)", TestPlatform.values("XMLSupervisor/gone.xml", xsp));
		// The job's own status is not checked here; the supervision record must carry the failure
		// as E.
		run("ManageImport");
		assertEquals("E", g.simpleQuery("select xsp_status from m_xml where row_id=?", TestPlatform.values(xsp)));
	}

	/** A CSV import of Demo contacts given tomorrow's effective date: its supervision record, waiting (status I) */
	private static String deferredImport(String csv) throws Exception {
		// The Demo module is needed for its DemoContact object.
		TestPlatform.module("Demo");
		// The CSV goes through the adapter with an effective date one day ahead, mapping dmc_code
		// from the code column.
		AdaptersTest.importADP("CSVAdapter", csv.getBytes(StandardCharsets.UTF_8), "OBJECT_NAME", "DemoContact", "MAPPINGS", "dmc_code:code",
			"EFFECTIVE_DATE", Tool.shiftDays(Tool.getCurrentDate(), 1), "XML_PARSER", "dom");
		// The newest waiting supervision is taken as the one this import made.
		return Grant.getSystemAdmin().simpleQuery("select max(row_id) from m_xml where xsp_status=?", TestPlatform.values("I"));
	}

	@Test
	void moduleExportsAreKeptInItsDocumentWhichTheAutoUpdateJobImports() throws Exception {
		String id = TestPlatform.module("Demo");
		Grant g = Grant.getSystemAdmin();
		ObjectDB mdl = g.getTmpObject("Module");
		synchronized (mdl) {
			mdl.resetFilters();
			// Each action is paired with the document name it must leave on the module: mdl_xml
			// holds the row id of the latest export document, cast to join it to m_document.
			for (String[] a : new String[][] { { "exportData", "Demo_data.xml" }, { "exportToZIP", "Demo_1.0.zip" }, { "exportToXML", "Demo_1.0.xml" } }) {
				// The module is selected again before each action.
				assertTrue(mdl.select(id));
				String msg = mdl.invokeAction(mdl.getAction(a[0]));
				assertFalse(Message.isError(msg), msg);
				assertTrue(msg.startsWith(g.T("DOC_INFO") + ": ") && !g.T("DOC_INFO").equals("DOC_INFO"), msg); // its text is seeded
				assertEquals(a[1], g.simpleQuery("select d.dbd_name from m_document d, m_module m where m.row_id=? and cast(m.mdl_xml as bigint)=d.row_id", TestPlatform.values(id)), a[0]);
			}
		}
		// Auto update is switched on for Demo only for the job run and off again right after.
		g.update("update m_module set mdl_autoupd=? where row_id=?", TestPlatform.values("1", id));
		// logged captures the ICORECM005 lines written while the job runs; exactly one, for Demo
		// with status OK, is expected.
		List<String> done = TestPlatform.logged("ICORECM005", () -> run("AutoUpdateModules"));
		g.update("update m_module set mdl_autoupd=null where row_id=?", TestPlatform.values(id));
		assertTrue(done.size() == 1 && done.get(0).contains("Demo") && done.get(0).contains("Status: OK"), done.toString()); // imported again from its export
	}

	@Test
	void licenceReminderStopsAtTheLicenceCheck() throws Exception {
		// no valid key: the reminder finds the licence refused and sends nothing
		assertFalse(TestPlatform.logged("FCORELI001", () -> run("LicenseReminder")).isEmpty());
	}

	@Test
	void objectGarbageCollectorsRunAtTheirInterval() {
		assertEquals("T", run("ObjectDynGC"));
		assertEquals("T", run("ObjectFullGC"));
		// Each collector run logs one MEMGC row, so two runs give a count of 2 once earlier MEM
		// rows are gone.
		assertEquals("2", Grant.getSystemAdmin().simpleQuery("select count(*) from m_log l, m_log_event e where l.log_event_id=e.row_id and e.lev_code=?", TestPlatform.values("MEMGC")));
	}

	@Test
	void clearCacheOrderedByAnotherNodeIsApplied() {
		Grant g = Grant.getSystemAdmin();
		// another node on the same database orders a full clear cache (SystemTool.resetCache with notify)
		g.update("delete from m_system where sys_code=?", TestPlatform.values("LAST_CLEAR_CACHE"));
		// The job must apply this order and then hold the same value as this node's
		// LAST_CLEAR_CACHE parameter.
		g.update("insert into m_system (row_id,row_module_id,sys_code,sys_value,sys_type) values (?,?,?,?,?)", TestPlatform.values(299501, 1, "LAST_CLEAR_CACHE", "20991231235959", "PRV"));
		assertEquals("T", run("CheckClearCache"));
		assertEquals("20991231235959", g.getParameter("LAST_CLEAR_CACHE"));
	}

	@Test
	void jobsStartedAtOnceByTwoNodesAreEachTracked() throws Exception {
		// each minute two nodes on one database start their jobs at once: both rows take max(row_id)+1
		for (int i = 0; i < 20; i++) {
			// The barrier releases both threads together so the two jobs make their rows at the
			// same moment; twenty rounds make a collision likely.
			CyclicBarrier together = new CyclicBarrier(2);
			String[] ids = new String[2];
			// Each thread writes its own slot of the array; join, before the slots are read, makes
			// the other thread's write visible.
			Thread other = new Thread(() -> ids[1] = startedJob("ManageImport", together));
			other.start();
			ids[0] = startedJob("CheckClearCache", together);
			other.join();
			// Distinct ids and two rows found mean neither insert was lost or merged.
			assertNotEquals(ids[0], ids[1]);
			assertEquals("2", Grant.getSystemAdmin().simpleQuery("select count(*) from m_async_job where row_id in (?,?)", TestPlatform.values(ids[0], ids[1])));
		}
	}

	private static String startedJob(String name, CyclicBarrier together) {
		try {
			// Any barrier failure is rethrown unchecked so the lambda needs no throws clause.
			together.await();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		// The job is built, not run: getJobId answers the id of its tracked row, which the caller
		// expects to find in m_async_job.
		return new CronJob(CronManager.getCrontab().get(name)).getJobId();
	}

	@Test
	void noClearCacheOrderClearsNothing() {
		Grant g = Grant.getSystemAdmin();
		// no node ever ordered a clear (a new database): the job must not clear the cache each minute
		g.update("delete from m_system where sys_code in (?,?)", TestPlatform.values("LAST_CLEAR_CACHE", "CRON_RELOAD"));
		assertEquals("T", run("CheckClearCache"));
		assertSame(g, Grant.getSystemAdmin()); // a full clear would have dropped the admin grant
	}

	@Test
	void monitoringSeriesAreLogged() {
		Grant g = Grant.getSystemAdmin();
		// The seven monitoring jobs run in turn, each named in its failure message; only the
		// MEMORY rows of logMemory are counted after.
		for (String job : new String[] { "LogMemory", "LogCacheMemory", "LogDiskMemory", "LogDocMemory", "LogSession", "LogSystem", "LogSQL" })
			assertEquals("T", run(job), job);
		assertNotEquals("0", g.simpleQuery("select count(*) from m_log l, m_log_event e where l.log_event_id=e.row_id and e.lev_code=? and l.log_method=?", TestPlatform.values("MEMORY", "logMemory")));
	}

	@Test
	void monitoringTabsGetTheDumpsOfTheNode() {
		ServiceMetrics.countUserAgent("TestAgent", "designer"); // a user logged in on this node
		assertEquals("T", run("LogSystem"));
		// the Snapshot, Perfs and Agents tabs of /ui/ext/Monitoring read these rows of m_log
		for (String event : new String[] { "SNAPSHOT", "PAGEPERF", "USERAGENT" })
			assertEquals("1", Grant.getSystemAdmin().simpleQuery("select count(*) from m_log l, m_log_event e where l.log_event_id=e.row_id and e.lev_code=? and l.log_platform=?", TestPlatform.values(event, Platform.getEndPointURL())), event);
	}

	/** The Perfs tab reads back the performances of many pages (their dump was cut at 4000 characters, so none was read) */
	@Test
	void pagePerfsOfManyPagesAreReadBack() {
		// A hundred distinct pages, each recorded once under the perfTest action.
		for (int i = 0; i < 100; i++) {
			Parameters p = new Parameters();
			p.setLocation("/ui/json/obj");
			p.setParameter("object", "PerfPage" + i);
			p.setParameter("action", "perfTest");
			ServiceMetrics.statistics(p, 30);
		}
		// update writes the gathered statistics, which readPagePerfs then reads back for this
		// node.
		ServiceMetrics.update();
		ServiceMetrics.readPagePerfs(Platform.getEndPointURL());
		// prepare is asked for perfTest; the value under key -1 must be 100, one call per page.
		assertEquals(100L, ServiceMetrics.prepare(null, null, "perfTest", 'C', 0).get(-1));
	}
}
