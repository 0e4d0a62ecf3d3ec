/*
 * Builds a small process straight into the BPM tables, then runs it through the engine and checks
 * the deadline cron and the BAM dashboard against it. The @BeforeAll writes an alert, a process
 * with a zero duration that names that alert, a group grant, three activities (begin, a user step,
 * end) and two transitions chaining them, then clears the cache so the engine reads the new rows.
 * Each test instantiates its own WfLate instance and reads results back by its process id or from
 * the dashboard.
 */
package com.lanvono.util.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvono.bpm.Processus;
import com.lanvono.util.CronJob;
import com.lanvono.util.ExternalObject;
import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.tools.Parameters;
import com.lanvono.util.tools.SystemTool;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A multi-user process instantiated through the engine is filed with its deadline, and the BPM
 * deadline cron raises the process alert once that deadline has passed.
 */
class ProcessSchedulerTest {
	@BeforeAll
	static void start() throws Exception {
		assertTrue(TestPlatform.start());
		Grant g = new Grant();
		g.init(Globals.getDesignerLogin(), "test-deadline", 1, null, null);
		// The alert is written first because the process row refers to it by its id in
		// pcs_alert_id.
		g.update("insert into bpm_alert (row_id,alt_name,alt_action,alt_activ,alt_media,alt_quantity,alt_delay) values (?,?,?,?,?,?,?)", TestPlatform.values(690071, "WfLate", "M", "1", "E", 1, 0));
		// a duration of zero seconds: the deadline is the start
		g.update("insert into bpm_process (row_id,row_module_id,pcs_name,pcs_type,pcs_alert_id,pcs_max_duration,pcs_duration_unit) values (?,?,?,?,?,?,?)", TestPlatform.values(690070, 1, "WfLate", "1", 690071, 0, "S"));
		g.update("insert into bpm_grant_pcs (row_id,row_module_id,gtp_process_id,gtp_group_id,gtp_grant) values (?,?,?,?,?)", TestPlatform.values(690072, 1, 690070, 1, "R;N;C"));
		g.update("insert into bpm_activity (row_id,row_module_id,acy_process_id,acy_step,acy_name,acy_type,acy_user_dlg,acy_reversible) values (?,?,?,?,?,?,?,?)", TestPlatform.values(690073, 1, 690070, "LATE-BEG", "Begin", "B", "0", "N"));
		g.update("insert into bpm_activity (row_id,row_module_id,acy_process_id,acy_step,acy_name,acy_type,acy_user_dlg,acy_reversible) values (?,?,?,?,?,?,?,?)", TestPlatform.values(690074, 1, 690070, "LATE-DO", "Do", "N", "1", "N"));
		g.update("insert into bpm_activity (row_id,row_module_id,acy_process_id,acy_step,acy_name,acy_type,acy_user_dlg,acy_reversible) values (?,?,?,?,?,?,?,?)", TestPlatform.values(690075, 1, 690070, "LATE-END", "End", "E", "0", "N"));
		// The transitions link the begin activity to the user step and that step to the end, by
		// activity ids.
		g.update("insert into bpm_transition (row_id,row_module_id,trs_process_id,trs_from_id,trs_to_id,trs_name) values (?,?,?,?,?,?)", TestPlatform.values(690076, 1, 690070, 690073, 690074, "LATE-BEG-DO"));
		g.update("insert into bpm_transition (row_id,row_module_id,trs_process_id,trs_from_id,trs_to_id,trs_name) values (?,?,?,?,?,?)", TestPlatform.values(690077, 1, 690070, 690074, 690075, "LATE-DO-END"));

		SystemTool.resetCache(true, true, false, false, 0); // the designer's clear cache loads the new alert
	}

	@Test
	void aProcessPastItsDeadlineRaisesItsAlertThroughTheCron() {
		Grant g = new Grant();
		g.init(Globals.getDesignerLogin(), "test-deadline", 1, null, null);
		Processus p = g.getProcessus("WfLate", null);
		p.instantiate();
		String pid = p.getPID();
		// Instantiation files the process with a deadline date, read back from its file row by the
		// process id.
		assertFalse(g.simpleQuery("select pcf_deadline_dt from bpm_process_file where row_id=?", TestPlatform.values(pid)).isEmpty());

		// The BPMDeadlineProcess entry is run once, directly on this thread, instead of waiting
		// for the daemon; its raised alert must then be filed against this process id.
		new CronJob(CronManager.getCrontab().get("BPMDeadlineProcess")).run();
		assertEquals("690071", g.simpleQuery("select alf_alert_id from bpm_alert_file where alf_pid=?", TestPlatform.values(pid)));
	}

	/** The BAM dashboard's activity chart (its Process tab) counts the activity of a running process */
	@Test
	void theDashboardListsARunningProcessActivity() {
		Grant g = new Grant();
		g.init(Globals.getDesignerLogin(), "test-bam", 1, null, null);
		Processus p = g.getProcessus("WfLate", null);
		p.instantiate();
		// Activation starts the instance so it reaches its user step, the activity the chart
		// counts.
		p.activate();
		ExternalObject bam = g.getExternalObject("BPMDashboard");
		Parameters par = new Parameters();
		par.setParameter("action", "bamActivity");
		// display answers the chart data for the bamActivity action; it is taken as text and
		// searched for the Waiting count.
		String json = String.valueOf(bam.display(par));
		assertTrue(json.contains("[\"Waiting\",1]"), json); // its LATE-DO activity waits for its user
	}
}
