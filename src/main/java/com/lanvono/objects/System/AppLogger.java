/*
 * Bulk removal of application log rows. deleteLogs empties the whole log table when no filter is
 * active, or deletes only the filtered rows in batches. pruneLogs keeps either the newest N logs
 * or only recent days, depending on the sign of PRUNE_LOGS_DEPTH.
 */
package com.lanvono.objects.System;

import com.lanvono.util.AppLog;
import com.lanvono.util.Message;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.SQLTool;

import java.util.ArrayList;
import java.util.List;

/**
 * AppLog management
 */
public class AppLogger extends ObjectDB {
	private static final long serialVersionUID = 1L;

	/**
	 * Delete all logs (except if filtered)
	 * @return info message
	 */
	public String deleteLogs() {
		String msg;
		if (!isFiltered(false)) {
			// A failed truncate is ignored because the following delete removes the rows anyway;
			// the row-id counter entry is then cleared and the sequence rebuilt.
			try {
				this.getGrant().update("truncate table m_log");
			} catch(Exception e) {
				// Ignored, the delete below is done anyway
			}
			this.getGrant().update("delete from m_log");
			this.getGrant().update("delete from m_rowid where rid_table='m_log.row_id'");
			SQLTool.rebuildSequence("jdbc/lanvono", "m_log");
			msg = "All logs deleted";
		} else {
			int n = 0;
			String ids = "";
			List<String[]> v = search(false);
			for (int i = 0; i < v.size(); i++) {
				ids += (n > 0 ? "," : "") + v.get(i)[0];
				// A batch is flushed when n has reached 50, so each in-list holds up to 51 ids;
				// any remainder is deleted after the loop.
				if (n < 50) {
					n++;
				} else {
					this.getGrant().update("delete from m_log where row_id in ("+ids+")");
					ids = "";
					n = 0;
				}
			}
			if (ids.length() > 0)
				this.getGrant().update("delete from m_log where row_id in ("+ids+")");
			msg = v.size() + " log(s) deleted";
		}
		AppLog.info(getClass(), "deleteLogs", msg, this.getGrant());
		return Message.formatSimpleInfo(msg);
	}

	/**
	 * Delete oldest logs (PRUNE_LOGS_DEPTH sysparam value) or older than
	 * -PRUNE_LOGS_DEPTH days if it is negative
	 * @return info message
	 */
	public String pruneLogs() {
		long count = 0;
		int depth = this.getGrant().getIntParameter("PRUNE_LOGS_DEPTH", -30);
		if (depth > 0) { // oldest logs (before last depth ones)
			List<String[]> v = this.getGrant().query("select row_id from m_log order by log_date desc");
			String ids = "";
			// Starting at index depth skips the newest depth rows. Example: depth 100 with 130
			// rows deletes the 30 oldest and reports 30; with fewer rows than depth, count is 0.
			for (int i = depth, n = 0; i < v.size(); i++) {
				ids += (n > 0 ? "," : "") + v.get(i)[0];
				if (n < 50) {
					n++;
				} else {
					this.getGrant().update("delete from m_log where row_id in ("+ids+")");
					ids = "";
					n = 0;
				}
			}
			if (ids.length() > 0)
				this.getGrant().update("delete from m_log where row_id in ("+ids+")");
			count = Math.max(0, v.size() - depth);
		} else if (depth <= 0) { // older than depth days
			// With the default -30, the cutoff is midnight of the date shifted -30 days from
			// today; depth 0 deletes everything before today.
			String dt = Tool.shiftDays(Tool.getCurrentDate(), depth) + " 00:00:00";
			List<ObjectField> h = new ArrayList<ObjectField>();
			h.add(new ObjectField(ObjectField.TYPE_DATETIME, dt));
			count = this.getGrant().simpleQueryAsLong("select count(row_id) from m_log where log_date<?", h);
			if (count > 0) {
				this.getGrant().update("delete from m_log where log_date<?", h);
				SQLTool.rebuildSequence("jdbc/lanvono", "m_log");
			}
		}
		String msg = count + " logs deleted.";
		AppLog.info(getClass(), "pruneLogs", msg, this.getGrant());
		return Message.formatSimpleInfo(msg);
	}

}
