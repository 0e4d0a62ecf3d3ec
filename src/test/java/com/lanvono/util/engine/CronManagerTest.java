package com.lanvono.util.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lanvono.util.CronDefinition;
import com.lanvono.util.Grant;
import com.lanvono.util.tools.SystemTool;

/**
 * The cron table: an entry made in m_crontab runs its action on time as its user and is tracked in
 * m_async_job; a unique entry runs only on the node holding CRON_LOCK.
 */
class CronManagerTest {
	private static final String LOG_PURGE = "1011"; // function AppLogger-SYS_CLEAR_LOGS

	@BeforeAll
	static void start() throws Exception {
		assertTrue(TestPlatform.start());
	}

	@AfterEach
	void stopCron() throws InterruptedException {
		Grant g = Grant.getSystemAdmin();
		g.update("delete from m_crontab where row_id between ? and ?", TestPlatform.values(299001, 299009));
		CoreCache.getInstance().loadCrontab();
		Thread.sleep(1500); // the daemon goes to sleep: it is stopped between two runs, not inside one
		SystemTool.stopCron(false);
		g.update("delete from m_async_job where job_crontab_id between ? and ?", TestPlatform.values(299001, 299009));
		g.setSystemParam("CRON_LOCK", null);
	}

	private static void addEntry(Grant g, String id, String unique) {
		g.update("insert into m_crontab (row_id,row_module_id,crn_name,crn_cronexpr,crn_function_id,crn_runas_id,crn_unique,crn_enabled,crn_job_depth) "
				+ "values (?,?,?,?,?,?,?,?,?)", TestPlatform.values(id, 1, "Test" + id, "* * * * * ?", LOG_PURGE, 1, unique, "1", 10));
	}

	private static String waitForJob(Grant g, String id, long ms) throws InterruptedException {
		String sql = "select job_status from m_async_job where job_crontab_id=? and job_status=?";
		for (long t = 0; t < ms && g.simpleQuery(sql, TestPlatform.values(id, "T")).isEmpty(); t += 200)
			Thread.sleep(200);
		return g.simpleQuery(sql, TestPlatform.values(id, "T"));
	}

	@Test
	void entryRunsItsActionOnTimeAndIsTracked() throws Exception {
		Grant g = Grant.getSystemAdmin();
		g.update("insert into m_log (row_id,log_date,log_subject) values (?,current_timestamp,?)", TestPlatform.values(299101, "cron test"));
		addEntry(g, "299001", "0");
		assertTrue(SystemTool.restartCron(false, false));
		assertEquals("T", waitForJob(g, "299001", 10000));
		assertEquals("0", g.simpleQuery("select count(*) from m_log where row_id=?", TestPlatform.values(299101)));
		assertEquals("SYS_CLEAR_LOGS", g.simpleQuery("select max(job_action) from m_async_job where job_crontab_id=?", TestPlatform.values(299001)));
	}

	@Test
	void uniqueEntryRunsOnlyOnTheNodeHoldingTheLock() throws Exception {
		Grant g = Grant.getSystemAdmin();
		g.setSystemParam("CRON_LOCK", "http://other-node:8080/-1-1");
		addEntry(g, "299002", "1");
		addEntry(g, "299003", "0");
		assertTrue(SystemTool.restartCron(false, false));
		assertEquals("T", waitForJob(g, "299003", 10000)); // the plain entry runs on every node
		assertEquals("", waitForJob(g, "299002", 2500)); // the unique one waits for the lock
		g.setSystemParam("CRON_LOCK", null); // the other node let it go: this node claims it
		assertEquals("T", waitForJob(g, "299002", 10000));
	}

	@Test
	void entryWithNoRunLeftKeepsTheOthersScheduled() throws Exception {
		Grant g = Grant.getSystemAdmin();
		addEntry(g, "299004", "0");
		g.update("update m_crontab set crn_cronexpr=? where row_id=?", TestPlatform.values("0 0 0 1 1 ? 2000", 299004)); // its only year is past
		assertTrue(SystemTool.restartCron(false, false));
		for (CronDefinition def : CronManager.getCrontab().values())
			if (def.isEnabled() && !"Test299004".equals(def.getName()))
				assertNotNull(def.getTrigger(), def.getName());
	}
}
