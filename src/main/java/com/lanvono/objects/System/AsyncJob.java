/*
 * Manages asynchronous job records. The job_status code decides which rows may be deleted and
 * which may receive interrupt, pause and resume actions. Jobs in statuses T, S and E can be
 * bulk-deleted or pruned by age together with their log rows. The three request methods write a
 * new status through CronJob.updateStatus.
 */
package com.lanvono.objects.System;

import com.lanvono.util.AppLog;
import com.lanvono.util.CronJob;
import com.lanvono.util.Message;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.SQLTool;

import java.util.ArrayList;
import java.util.List;

/**
 * Asynchronous job
 *
 */
public class AsyncJob extends ObjectDB {
	private static final long serialVersionUID = 1L;

	@Override
	public boolean isDeleteEnable(String[] row) {
		// Cannot delete running jobs
		if("R".equals(row[this.getFieldIndex("job_status")]))
			return false;
		
		return super.isDeleteEnable(row);
	}

	@Override
	public boolean isActionEnable(String[] row, String action) {
		if(row != null) {
			String status = row[this.getFieldIndex("job_status")];
			// Interrupt is offered for statuses R, L, M and P, pause only for R, and resume only
			// for L; a null row or any other action uses the inherited rule.
			if("interruptRequest".equals(action)) // Interruption request
				return "R".equals(status) || "L".equals(status) || "M".equals(status) || "P".equals(status);
			else if("pauseRequest".equals(action)) // Pause request
				return "R".equals(status);
			else if("resumeRequest".equals(action)) // Resume request
				return "L".equals(status);
		}
		return super.isActionEnable(row, action);
	}

	/**
	 * Delete finished jobs (except if filtered)
	 * @return info message
	 */
	public String deleteJobs() {
		String msg = null;
		if (!isFiltered(false)) {
			// Logs are deleted before their jobs, because the log delete finds them through
			// m_async_job rows; both sequences are then rebuilt.
			String s = "'T', 'S', 'E'";
			this.getGrant().update("delete from m_log l"
					+ " where exists (select 1 from m_async_job j where l.log_job_id = j.row_id and j.job_status in (" + s + "))");
			SQLTool.rebuildSequence("jdbc/lanvono", "m_log");
			this.getGrant().update("delete from m_async_job where job_status in (" + s + ")");
			SQLTool.rebuildSequence("jdbc/lanvono", "m_async_job");
			msg = "All jobs deleted";
		} else {
			List<String[]> v = search(false);
			for (int i = 0; i < v.size(); i++) {
				setValues(v.get(i));
				delete();
			}
			msg = v.size() + " job(s) deleted";
		}
		AppLog.info(getClass(), "deleteJobs", msg, this.getGrant());
		return Message.formatSimpleInfo(msg);
	}

	/**
	 * Delete finished jobs older than -PRUNE_JOBS_DEPTH days if it is negative
	 * @return info message
	 */
	public String pruneJobs() {
		int depth = this.getGrant().getIntParameter("PRUNE_JOBS_DEPTH", -30);
		long count = 0;
		// A positive PRUNE_JOBS_DEPTH deletes nothing and reports 0. Example: the default -30
		// removes T, S and E jobs that ended before midnight 30 days back.
		if (depth <= 0) { // older than depth days
			String dt = Tool.shiftDays(Tool.getCurrentDate(), depth) + " 00:00:00";
			List<ObjectField> h = new ArrayList<ObjectField>();
			h.add(new ObjectField(ObjectField.TYPE_DATETIME, dt));
			count = this.getGrant().simpleQueryAsLong("select count(row_id) from m_async_job where job_status in ('T', 'S', 'E') and job_end_dt<?", h);
			// The deletes and sequence rebuilds run only when the count is positive; the log
			// delete again precedes the job delete.
			if (count > 0) {
				String s = "'T', 'S', 'E'";
				this.getGrant().update("delete from m_log l"
						+ " where exists (select 1 from m_async_job j"
						+ " where l.log_job_id = j.row_id and j.job_status in (" + s + ") and j.job_end_dt<?)", h);
				SQLTool.rebuildSequence("jdbc/lanvono", "m_log");
				this.getGrant().update("delete from m_async_job where job_status in (" + s + ") and job_end_dt<?", h);
				SQLTool.rebuildSequence("jdbc/lanvono", "m_async_job");
			}
		}
		String msg = count + " jobs deleted";
		AppLog.info(getClass(), "pruneJobs", msg, this.getGrant());
		return Message.formatSimpleInfo(msg);
	}

	/**
	 * Request job interruption
	 * @return error message (if needed)
	 */
	public String interruptRequest() {
		// Each request only writes a status code (Z here, P for pause, M for resume) and returns
		// null.
		CronJob.updateStatus(this.getGrant(), this.getRowId(), "Z");
		return null;
	}

	/**
	 * Request job pause
	 * @return error message (if needed)
	 */
	public String pauseRequest() {
		CronJob.updateStatus(this.getGrant(), this.getRowId(), "P");
		return null;
	}
	
	/**
	 * Request job resume
	 * @return error message (if needed)
	 */
	public String resumeRequest() {
		CronJob.updateStatus(this.getGrant(), this.getRowId(), "M");
		return null;
	}
}
