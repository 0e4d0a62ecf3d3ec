package com.lanvono.util.integration;

import java.util.List;

/**
 * An adapter to execute a set of SQL statements in a file (each terminated by a semicolon)<br/>
 * The SQL statements may be imperatively or conditionally coded in the adapter sub-class.
 * A select statement will be processed by processSelect which can return a result (usually data)
 * Any other statement is processed by processUpdate which can return a result (usually OK or an error message)
 * In both cases the returned result will be written onto the adapter output stream.
 */
public abstract class SQLAdapter extends SimpleSQLAdapter {
	private static final long serialVersionUID = 1L;

	/**
	 * Get the SQL statement executed by this adapter
	 * @return SQL statement
	 */
	public final String getSQL() {
		return m_sql;
	}

	/**
	 * Set the SQL statement executed by this adapter<br/>
	 * May be imperatively set in the subclass constructor for example
	 * @param sql SQL statement
	 */
	public final void setSQL(String sql) {
		m_sql = sql;
	}
	
	/**
	 * SQL
	 */
	private String m_sql = null;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void process() throws InterruptedException {
		// A statement set with setSQL runs on its own and the input stream is never read. Without
		// one, the parent parses the input for semicolon-terminated statements.
		if (getSQL() != null) {
			processStatement(getSQL());
		} else {
			super.process();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final String processSelect(String sql, List<String[]> rows) throws Exception, InterruptedException {
		long n = 0, nl = 0;
		final int pc = this.getProcessCount();
		for (int i = 0; rows != null && i < rows.size(); i++) {
			String[] row = rows.get(i);
			n++;
			// Row 0 from queryWithHead is the head. Because n is incremented first, processRow
			// receives line numbers starting at 2 for the first data row.
			String res = i == 0 ? processHead(row) : processRow(n, row);
			if (res != null) {
				setStatus('I');
				getOutputWriter().println(res);
				nl++;
				// Every pc written results trigger an intermediate import. For example, pc=100
				// with 250 results imports at 100 and 200.
				if (pc > 0 && nl > 0 && nl % pc == 0) this.directProcess();
			}
		}
		// This imports the remainder, 50 in that example. It is skipped when nl is an exact
		// multiple of pc or zero.
		if (pc > 0 && nl % pc != 0) this.directProcess();
		// Results were already written row by row, so processStatement has nothing more to append.
		return null;
	}

	/**
	 * Process head (if applicable)
	 * @param head head data
	 * @return direct result message if applicable, null otherwise
	 * @throws Exception if an error occurred
	 */
	public String processHead(String[] head) throws Exception {
		return null;
	}

	/**
	 * Process row
	 * @param lineNumber line number (not row number) in input
	 * @param row SQL returned row
	 * @return direct result message if applicable, null otherwise
	 * @throws Exception if an error occurred
	 * @throws InterruptedException if interrupted
	 */
	public abstract String processRow(long lineNumber, String[] row) throws Exception, InterruptedException;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String processUpdate(String sql, int result) throws Exception {
		return null;
	}
}
