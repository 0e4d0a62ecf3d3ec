/*
 * Writes each row returned by a select to the info log as tab-separated columns; neither selects
 * nor updates produce XML.
 */
package com.lanvono.adapters.System;

import com.lanvono.util.integration.SimpleSQLAdapter;

import java.util.List;

public class SQLScript extends SimpleSQLAdapter {

	private static final long serialVersionUID = 1L;

	@Override
	public String processSelect(String sql, List<String[]> rows) throws Exception {
		for (int i = 0; i < rows.size(); i++) {
			String[] row = rows.get(i);
			StringBuilder l = new StringBuilder();
			for (int j = 0; j < row.length; j++) {
				// For example, a row "a","b" is logged as "a\tb".
				l.append((j == 0 ? "" : "\t") + row[j]);
			}
			appendLog('I', 0, l.toString());
		}
		return null;
	}

	@Override
	public String processUpdate(String sql, int result) throws Exception {
		return null;
	}
}
