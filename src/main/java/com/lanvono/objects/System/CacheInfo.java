/*
 * Keeps a table of cache size metrics: calculateSizes empties m_cache_info and writes one record
 * per metric, and postSearch turns each row's size into its share of the table's total.
 */
package com.lanvono.objects.System;

import com.lanvono.util.Message;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.SizeOfTool;

import java.util.List;

/**
 * Business object CacheInfo
 */
public class CacheInfo extends ObjectDB {
	private static final long serialVersionUID = 1L;

	@Override
	public List<String[]> postSearch(List<String[]> rows) {
		int iSize = getFieldIndex("cin_size");
		int iPrct = getFieldIndex("cin_prct");
		long total = getGrant().simpleQueryAsLong("select sum(cin_size) from m_cache_info");
		for (int i = 0; i < rows.size(); i++) {
			String[] val = rows.get(i);
			// The total covers the whole table, not just the returned rows: a size of 250 out of
			// 1000 gives 25, and an unparsable size counts as 0.
			long prct = Math.round(100.0 * Tool.parseDouble(val[iSize], 0.0) / total);
			val[iPrct] = String.valueOf(prct);
		}
		return rows;
	}

	public synchronized String calculateSizes() {
		int limit = this.getGrant().getIntParameter("CACHE_INFO_LIMIT", 0);
		List<SizeOfTool.CacheMetric> metrics = SizeOfTool.getMetrics(limit,true);
		// Create access is granted only for this run, and it is removed afterwards only if it was
		// not held before.
		boolean hadAccess = this.getGrant().accessCreate(this.getName());
		if (!hadAccess)
			this.getGrant().addAccessCreate(this.getName());
		this.getGrant().update("delete from m_cache_info");
		for (int i = 0; i < metrics.size(); i++) {
			SizeOfTool.CacheMetric cm = metrics.get(i);
			// Each metric gets the default row id so that create inserts a new record.
			this.setRowId(ObjectField.DEFAULT_ROW_ID);
			this.getField("cin_login").setValue(cm.login);
			this.getField("cin_session_id").setValue(cm.sessionId);
			this.getField("cin_lang").setValue(cm.lang);
			this.getField("cin_object").setValue(cm.object);
			this.getField("cin_inst").setValue(cm.instance);
			this.getField("cin_class").setValue(cm.className);
			this.getField("cin_size").setValue(cm.size);
			this.create();
		}
		if (!hadAccess)
			this.getGrant().delAccessCreate(this.getName());
		return Message.formatInfo("OK", null, null);
	}
}
