/*
 * Keeps a BPM state's stored list name and state code in step with its list-code reference, and
 * sends deadline alerts. preValidate rebuilds missing reference inputs from the stored names.
 * manageDeadlineState scans objects whose enumerated field uses a list with an active state that
 * has an alert and a positive timeout. It then sends that alert for records whose deadline has
 * passed.
 */
package com.lanvono.objects.System;

import com.lanvono.bpm.Alert;
import com.lanvono.util.AppLog;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.Tool;

import java.util.Date;
import java.util.List;

/**
 * BPMState
 *
 */
public class BPMState extends ConfigurationObject {
	private static final long serialVersionUID = 1L;

	@Override
	public List<String> preValidate() {
		// Default values
		if(
			getInput("lov_list_id.lov_name").isEmpty() ||
			getInput("sta_state_id.lov_code").isEmpty() ||
			getInput("sta_state_id.lov_list_id").isEmpty() ||
			getInput("sta_state_id").isEmpty()
		) {
			// If any of the four reference inputs is empty, all of them are rebuilt from
			// sta_lovname and sta_state: first the list row id is looked up, then the code row id
			// within that list.
			String lov = getField("sta_lovname").getValue();
			String code = getField("sta_state").getValue();
			
			getInput("lov_list_id.lov_name").setValue(lov);
			getInput("sta_state_id.lov_code").setValue(code);

			String listId = getGrant().simpleQuery("select row_id from m_list where lov_name='" + Tool.toSQL(lov) + "'");
			getInput("sta_state_id.lov_list_id").setValue(listId);
			String stateId = getGrant().simpleQuery("select row_id from m_list_code "
					+ "where lov_list_id='" + Tool.toSQL(listId) + "' and lov_code='" + Tool.toSQL(code) + "'");
			getInput("sta_state_id").setValue(stateId);
		}

		getField("sta_lovname").setValue(getInput("lov_list_id.lov_name").getValue());
		getField("sta_state").setValue(getInput("sta_state_id.lov_code").getValue());
		return super.preValidate();
	}

	/**
	 * Deadline state management
	 * @return null (no error)
	 */
	public String manageDeadlineState() {
		// cron is one hour in milliseconds; an alert repetition fires only if now falls within one
		// hour after its scheduled time.
		long cron = 3600000L;
		long today = (new Date()).getTime();
		try {
			com.lanvono.util.Grant grant = getGrant();
			if (grant == null)
				return null;
			String sql = "select distinct o.obj_name, o.obj_dbtable, f.fld_dbname, s.sta_timeout, s.sta_alert_id, c.lov_code "
					+ "from bpm_state s, m_field f, m_objfield l, m_object o, m_list_code c "
					+ "where s.sta_state_id=c.row_id and f.fld_list_id=c.lov_list_id "
					+ "and f.row_id=l.obf_field_id and o.row_id=l.obf_object_id "
					+ "and f.fld_type='7' and s.sta_activ='1' "
							+ "and s.sta_alert_id is not null and s.sta_timeout>0 "
							+ "and l.obf_ref_field_id is null "
							+ "and o.obj_name not like '%Historic'"; // Exclude historic objects
			for (String[] val : grant.query(sql)) {
				String name = val[0];
				String table = val[1];
				String col = val[2];
				int timeout = Integer.parseInt(val[3]);
				String altId = val[4];
				String state = val[5];

				// Access to the object is added only when missing and removed again in the finally
				// block, even when no alert loads.
				ObjectDB obj = grant.getObject("alert_" + name, name);
				boolean b = grant.accessObject(name);
				if (!b)
					grant.addAccessObject(name);
				try {
				Alert alert = obj.getGrant().getProcessInterface().loadAlert(altId, 2, obj);
				if (alert == null)
					continue;
				int quantity = alert.getQuantity();
				long delay = alert.getDelay() * 60000L;

				sql = "select row_id, updated_dt from " + table + " where " + col + "='" + Tool.toSQL(state) + "' order by updated_dt";
				for (String[] val2 : grant.query(sql)) {
					String id = val2[0];
					String updated_dt = val2[1];
					Date d = obj.getDeadlineDate(id, state, updated_dt, timeout);
					if (d == null)
						continue;
					long expire_dt = d.getTime();
					if (expire_dt > today)
						continue;
					// Example: deadline 10:00, delay 30 minutes and quantity 3 give slots at
					// 10:00, 10:30 and 11:00, each open for an hour. At 10:40 the first slot
					// matches, so the alert is sent once and the loop stops.
					for (int k = 0; k < quantity; k++) {
						long t1 = expire_dt + (k * delay);
						long t2 = t1 + cron;
						if (t1 <= today && today < t2) {
							obj.resetFilters();
							obj.select(id);
							alert.send(obj);
							break;
						}
					}
				}

				} finally {
				if (!b)
					grant.delAccessObject(name);
				}
			}
		} catch (Exception e) {
			// Any failure ends the whole scan and is only logged as a warning; the method still
			// returns null.
			AppLog.log("WARN", getClass(), "manageDeadlineState", "Provisionally stopped. " + e.getMessage());
		}
		return null;
	}
}
