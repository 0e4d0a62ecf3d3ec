package com.lanvono.util.integration;

import com.lanvono.util.AppLog;

import java.util.List;

/**
 * Simple abstract SQL adapter<br/>
 * This adapters reads its input for SQL statements and returns a simple flux on its output
 */
public abstract class SimpleSQLAdapter extends SimpleAdapter {
	private static final long serialVersionUID = 1L;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String preProcess() {
		// The name gets a "java:" prefix. For example, "jdbc/db" becomes "java:jdbc/db".
		String datasource = (String) this.getParameter("DATASOURCE_NAME");
		if (datasource != null) {
			this.appendLog('I', 0L, "Integration.PARAM_DATASOURCE_NAME = " + datasource);
			this.setDataSource("java:" + datasource);
		}
		return super.preProcess();
	}

	/**
	 * Data source
	 */
	private String m_datasource = null;

	/**
	 * Get the data source
	 * @return data source
	 */
	public final String getDataSource() {
		return m_datasource;
	}

	/**
	 * Set the data source
	 * @param datasource data source
	 */
	public final void setDataSource(String datasource) {
		m_datasource = datasource;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void process() throws InterruptedException {
		// Status starts at 'T' and becomes 'L' on any failure here or in processStatement.
		this.setStatus('T');
		try {
			// Create stream
			StringBuilder sql = new StringBuilder();
			// Get lines
			String l;
			while ((l = this.getInputReader().readLine()) != null) {
				// Clean line
				l = l.replace("\t", " ").replaceFirst("--.*$", "").trim();
				// Some SQL
				if (l.length() > 0) sql.append(" " + l);
				// Ok
				if (l.endsWith(";")) {
					this.processStatement(sql.toString());
					sql = new StringBuilder();
				}
			}
			// Rest
			if (sql.length() > 0) this.processStatement(sql.toString());
		} catch (Exception e) {
			AppLog.error(getClass(), "process", "Error during SQL processing", e, getGrant());
			this.setStatus('L');
		}
	}

	/**
	 * Process a SQL statement<br/>
	 * Note: the terminating semicolon of the statement is automatically removed if present
	 * @param sql SQL statement
	 */
	protected final void processStatement(String sql) {
		try {
			// Only one trailing semicolon is removed.
			String s = sql.trim().replaceFirst(";$", "");
			// Repport message
			this.appendLog('I', -1L, "SQL statement: " + s);
			// Query
			List<String[]> rows = getGrant().queryWithHead(this.getDataSource(), s, null);
			if (s.toLowerCase().startsWith("select")) {
				// Repport
				this.appendLog('I', -1L, "Nb. lines returned by select statement: "
						+ (rows == null || rows.isEmpty() ? 0 : rows.size() - 1));
				// Select statement
				String r = this.processSelect(s, rows);
				if (r != null) this.append(r);
			} else {
				// Update result
				int res = Integer.parseInt(rows.get(0)[0]);
				// Repport result message
				this.appendLog('I', -1L, "Result returned by update statement: " + res);
				// Update statement
				String r = this.processUpdate(s, res);
				if (r != null) this.append(r);
			}
		} catch (Exception e) {
			// A failing statement is logged, copied to the error stream and flagged. The process
			// loop still goes on with later statements.
			this.appendLog('E', -1L, "Error during SQL statement processing: " +
					e.getMessage());
			this.appendError(sql);
			this.setStatus('L');
		}
	}

	/**
	 * Process SQL select statements
	 * @param sql SQL statements
	 * @param rows rows
	 * @return one or more results to be appened to the output stream if required
	 * @throws Exception if an error occurred
	 */
	public abstract String processSelect(String sql, List<String[]> rows) throws Exception;

	/**
	 * Process SQL update statements
	 * @param sql SQL statements
	 * @param result update result
	 * @return one or more results to be appened to the output stream if required
	 * @throws Exception if an error occurred
	 */
	public abstract String processUpdate(String sql, int result) throws Exception;
}
