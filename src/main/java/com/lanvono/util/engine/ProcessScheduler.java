package com.lanvono.util.engine;

import com.lanvono.bpm.Activity;
import com.lanvono.bpm.ActivityFile;
import com.lanvono.bpm.Alert;
import com.lanvono.bpm.Processus;
import com.lanvono.util.AppLog;
import com.lanvono.util.Grant;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.Tool;

import java.util.Date;
import java.util.List;

/**
 * Scheduled jobs related to processes
 */
public class ProcessScheduler extends ProcessManager implements com.lanvono.ejbs.ProcessSchedulerEJB {
	/**
	 * Manage deadline expired process related to future activities or alerts (email
	 * or cancel)
	 * 
	 * @throws Exception Failed to manage the process deadline
	 */
	public void manageDeadlineProcess() throws Exception {
		try {
			Grant grant = Grant.getSystemAdmin();
			if (grant == null)
				return;

			ObjectDB o = grant.getObject("alert_BPMProcessFile", "BPMProcessFile");
			if (o != null) {
				// The named object instance is shared, so filters and search run under its lock.
				synchronized (o) {
					o.resetFilters();
					o.setFieldFilter("pcf_end_dt", "is null");
					// Open process files whose deadline has passed, by the clock that wrote the deadline.
					o.setFieldFilter("pcf_deadline_dt", "is not null and <=" + Tool.getCurrentDatetime());
					List<String[]> v = o.search(false);

					AppLog.log("ICORETM004", getClass(), "manageDeadlineProcess", String.valueOf(v.size()));
					for (int i = 0; i < v.size(); i++) {
						String[] val = v.get(i);
						String name = val[o.getFieldIndex("pcs_name")];
						String pid = val[o.getFieldIndex("row_id")];
						String serial = val[o.getFieldIndex("pcf_serial")];
						manageAlertProcess(name, pid, serial);
					}
				}
			}

			// Inside the same try, so a failure during deadline handling also skips this purge.
			deleteOldProcessus();
		} catch (Exception e) {
			// The error is logged as a warning without the exception and is not rethrown.
			AppLog.log("WARN", getClass(), "manageDeadlineProcess", "Provisionally stopped");
		}
	}

	/**
	 * Manage deadline expired activities related to future activities or alerts
	 * (email or cancel)
	 * 
	 * @throws Exception Failed to manage the activity deadline
	 */
	public void manageDeadlineActivity() throws Exception {
		try {
			Grant grant = Grant.getSystemAdmin();
			if (grant == null)
				return;

			ObjectDB o = grant.getObject("alert_BPMActivityFile", "BPMActivityFile");
			if (o == null)
				return;

			synchronized (o) {
				o.resetFilters();
				o.setFieldFilter("acf_end_dt", "is null");
				o.setFieldFilter("acf_deadline_dt", "is not null and <=" + Tool.getCurrentDatetime());
				List<String[]> v = o.search(false);

				AppLog.log("ICORETM005", getClass(), "manageDeadlineActivity", String.valueOf(v.size()));
				for (int i = 0; i < v.size(); i++) {
					String[] val = v.get(i);
					String name = val[o.getFieldIndex("pcs_name")];
					String pcf_id = val[o.getFieldIndex("acf_pcf_id")];
					String serial = val[o.getFieldIndex("pcf_serial")];
					String step = val[o.getFieldIndex("acy_step")];
					String aname = val[o.getFieldIndex("acy_name")];
					String act_id = val[o.getFieldIndex("acf_activity_id")];
					String aserial = val[o.getFieldIndex("acf_serial")];
					manageAlertActivity(name, pcf_id, serial, step, aname, act_id, aserial);
				}
			}
		} catch (Exception e) {
			AppLog.log("WARN", getClass(), "manageDeadlineActivity", "Provisionally stopped");
		}
	}

	/**
	 * Manage alert on deadline process (E-mail, cancellation or compensation)
	 * 
	 * @param processName Process name
	 * @param pid         Process ID
	 * @param serial      Serial number
	 */
	private void manageAlertProcess(String processName, String pid, String serial) {
		try {
			Grant grant = Grant.getSystemAdmin();
			if (grant == null)
				return;

			Processus p = getProcessus(processName, grant);
			if (p == null)
				return;

			Alert alert = p.getAlert();
			if (alert == null)
				return;

			// Cancellation, message and compensation are checked independently, so a cancelled
			// process can still get a message and start its compensation process.
			if (alert.isProcessCancelEnabled()) { // Process cancellation?
				AppLog.log("ICORETM006", getClass(), "manageAlertProcess", new String[] { p.getName(), pid });
				abandon(p);
			}

			// checkSendAlert creates or advances the tracking record before the message goes out.
			if (alert.isMessageEnabled() && checkSendAlert(alert, pid, null))
				alert.send(p, pid, serial, grant);

			if (alert.isCompensationEnabled()) {
				String compProcess = p.getCompensationProcess();
				if (compProcess != null) {
					AppLog.log("ICORETM007", getClass(), "manageAlertProcess", compProcess);
					instantiate(getProcessus(compProcess, grant));
				}
			}
		} catch (Exception e) {
			AppLog.log("WARN", getClass(), "manageAlertProcess", "Provisionally stopped");
		}
	}

	/**
	 * Manage alert on deadline activity (E-mail or cancellation)
	 * 
	 * @param processName Process name
	 * @param pid         Process ID
	 * @param serial      Process serial number
	 * @param step        Activity step
	 * @param actName     Activity name
	 * @param aid         Activity ID
	 * @param actSerial   Activity serial number
	 */
	private void manageAlertActivity(String processName, String pid, String serial, String step, String actName,
			String aid, String actSerial) {
		try {
			Grant grant = Grant.getSystemAdmin();
			Processus p = getProcessus(processName, grant);
			if (p == null)
				return;

			Activity act = p.getActivity(step);
			Alert alert = act.getAlert();
			if (alert == null)
				return;

			if (alert.isActivityCancelEnabled()) { // Cancellation?
				AppLog.log("ICORETM008", getClass(), "manageAlertActivity", new String[] { act.getName(), aid });
				cancel(act, aid);
			}

			if (alert.isMessageEnabled() && checkSendAlert(alert, pid, aid))
				alert.send(p, pid, serial, act, step, actName, aid, actSerial, grant);
		} catch (Exception e) {
			AppLog.log("ECORETM004", getClass(), "manageAlertActivity", actName, e);
		}
	}

	/**
	 * Check whether the alert must be sent now, creating or updating its tracking record
	 * 
	 * @param alert Alert
	 * @param pid   Process ID
	 * @param aid   Activity ID (null for a process alert)
	 * @return true if the alert must be sent
	 */
	private boolean checkSendAlert(Alert alert, String pid, String aid) {
		boolean isOk = false;
		try {
			Grant grant = Grant.getSystemAdmin();
			ObjectDB o = grant.getObject("alert_BPMAlertFile", "BPMAlertFile");
			synchronized (o) {
				Date now = new Date();
				int minutes = alert.getDelay();

				o.resetFilters();
				o.setFieldFilter("alf_pid", pid);
				// Process-level alerts are tracked with activity id "0".
				o.setFieldFilter("alf_aid", aid == null ? "0" : aid);
				List<String[]> v = o.search(false);

				if (v.isEmpty()) { // Not found => we create the alert
					// First occurrence: send now and schedule the next at now plus the delay, e.g.
					// a delay of 15 minutes gives 900 seconds.
					String nextDate = Tool.shiftSeconds(Tool.getDatetimeFormat().format(now), minutes * 60);
					o.resetValues(true, ObjectField.DEFAULT_ROW_ID);
					o.setFieldValue("alf_pid", pid);
					o.setFieldValue("alf_aid", aid == null ? "0" : aid);
					o.setFieldValue("alf_iter", "1");
					o.setFieldValue("alf_next_dt", nextDate);
					o.setFieldValue("alf_alert_id", alert.getId());
					o.create();
					isOk = true;
				} else {
					// Only the first tracking record is used; its first column is the row id.
					String row_id = v.get(0)[0];
					if (!o.select(row_id))
						return false;

					String iter = o.getFieldValue("alf_iter");
					// An empty iteration count is read as 0.
					int cur = iter.length() == 0 ? 0 : Integer.parseInt(iter);
					String dt = o.getFieldValue("alf_next_dt");
					Date effect_dt = Tool.getDatetimeFormat().parse(dt);

					// Nothing is sent before the next date. After it, below the quantity the alert
					// is sent and the next date moves on from the previous scheduled date, not
					// from now; at the quantity the record is kept and nothing more is sent. E.g.
					// quantity 3 sends at iterations 1, 2 and 3.
					if (now.after(effect_dt)) {
						if (cur < alert.getQuantity()) {
							String nextDate = Tool.shiftSeconds(dt, minutes * 60);
							o.setFieldValue("alf_iter", String.valueOf(cur + 1));
							o.setFieldValue("alf_next_dt", nextDate);
							o.update();
							isOk = true;
						}
					}
				}
			}
		} catch (Exception e) {
			AppLog.log("WARN", getClass(), "checkSendAlert", pid, e);
		}
		// Any error leaves false, so no alert is sent.
		return isOk;
	}

	/**
	 * Manage activities script or forms deadlock delay
	 * 
	 * @throws Exception failed to manage deadlocks
	 */
	public void manageDeadlockActivity() throws Exception {
		// Default limit is 3600 seconds. ACTIVITY_LOCK_LIMIT is also in seconds, and a non-numeric
		// value throws.
		int delay = 3600;

		Grant grant = Grant.getSystemAdmin();
		if (grant == null)
			return;

		String limit = grant.getSystemParam("ACTIVITY_LOCK_LIMIT");
		if (limit != null && limit.length() > 0)
			delay = Integer.parseInt(limit);

		AppLog.log("ICORETM009", getClass(), "manageDeadlockActivity", String.valueOf(delay));
		String limit_dt = Tool.shiftSeconds(Tool.getCurrentDateTime(), -delay);

		ObjectDB o = grant.getObject("deadlock_BPMActivityFile", "BPMActivityFile");
		synchronized (o) {
			ObjectField status = o.getField("acf_status", false);
			ObjectField end_dt = o.getField("acf_end_dt", false);
			if (status == null || end_dt == null)
				return;

			o.resetFilters();
			// R is running; matching activities are set to W, waiting.
			status.setFilter(String.valueOf(ActivityFile.STATE_RUNNING)); // Running
			end_dt.setFilter("is null");
			List<String[]> v = o.search(false);
			for (int i = 0; i < v.size(); i++) {
				String[] val = v.get(i);
				String start_dt = val[o.getFieldIndex("acf_start_dt")];

				// String comparison orders the dates correctly only for a fixed-width,
				// most-significant-first datetime format.
				if (start_dt.compareTo(limit_dt) < 0) {
					String id = val[0];

					if (o.select(id)) {
						AppLog.log("ICORETM010", getClass(), "manageDeadlockActivity", id);
						status.setValue(String.valueOf(ActivityFile.STATE_WAITING)); // waiting
						end_dt.setValue("");
						o.update();
					}
				}
			}
		}
	}

	/**
	 * Delete old process in database
	 */
	private void deleteOldProcessus() {
		Grant g = Grant.getSystemAdmin();

		// Locks on the system admin grant while querying and deleting.
		synchronized (g) {
			int count = 0;

			for (String[] val : g.query(
					"select row_id, pcs_persist_depth, pcs_duration_unit from bpm_process where pcs_type = '1' and pcs_persitant = '1'")) {
				String processId = val[0];
				// An empty depth counts as 0, meaning keep all. A positive depth keeps that many
				// most recently ended; a negative depth is an age limit in the unit.
				int depth = val[1].length() > 0 ? Integer.parseInt(val[1]) : 0;
				char unit = val[2].length() > 0 ? val[2].charAt(0) : 'D'; // Default is day

				if (depth == 0) // Unlimited => skip
					continue;

				// One shared instance is reused for every process, so filters and orders are reset
				// each time.
				ObjectDB o = g.getObject("old_BPMProcessFile", "BPMProcessFile");
				o.resetFilters();
				o.resetOrders();
				o.setFieldFilter("pcf_process_id", processId);
				o.setFieldFilter("pcf_end_dt", "is not null");
				o.setSearchSpec("t.pcf_status in ('D','C')");

				if (depth > 0) { // Keep only this number of processes
					o.setFieldOrder("pcf_end_dt", -1); // Descend order
					List<String[]> p = o.search();
					// E.g. depth 5 with 8 ended processes deletes the 3 oldest by end date,
					// indexes 5 to 7.
					for (int j = depth; j < p.size(); j++) {
						o.setValues(p.get(j));
						o.delete();
						count++;
					}
				} else {
					String now = Tool.getCurrentDateTime();
					String dt = now.substring(0, 10); // Date part
					String hr = now.substring(10); // Time part
					String limit = now;

					if (unit == 'D')
						limit = Tool.shiftDays(dt, depth) + hr;
					else if (unit == 'H')
						limit = Tool.shiftSeconds(now, depth * 3600);
					else if (unit == 'I')
						limit = Tool.shiftSeconds(now, depth * 60);
					else if (unit == 'S')
						limit = Tool.shiftSeconds(now, depth);
					else if (unit == 'M')
						limit = Tool.shiftMonths(dt, depth) + hr;
					else if (unit == 'Y')
						limit = Tool.shiftMonths(dt, depth * 12) + hr;

					List<String[]> p = o.search();
					for (int j = 0; j < p.size(); j++) {
						o.setValues(p.get(j));
						String end = o.getFieldValue("pcf_end_dt");
						// The full end date and time is compared with the limit.
						if (end.compareTo(limit) <= 0) {
							o.delete();
							count++;
						}
					}
				}

				// Restores the default search spec so the status spec does not remain on the
				// shared instance.
				o.setSearchSpec(o.getDefaultSearchSpec());
				// The count is cumulative over all processes handled so far.
				AppLog.log("ICORETM004", getClass(), "deleteOldProcessus", String.valueOf(count));
			}
		}
	}
}
