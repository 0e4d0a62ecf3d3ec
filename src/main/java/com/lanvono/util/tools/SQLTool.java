package com.lanvono.util.tools;

import com.lanvono.objects.System.RowId;
import com.lanvono.util.AppLog;
import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.ObjectField;
import com.lanvono.util.Tool;

import java.io.BufferedReader;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

/**
 * SQL utility class
 */
public class SQLTool
{
	/** Private constructor */
	private SQLTool() {}

	/**
	 * Convert SQL Object field type to String
	 * @param rs Result set
	 * @param sqlType SQL type
	 * @param i Index (starting from 1)
	 * @return String
	 */
	public static String getString(ResultSet rs, int sqlType, int i)
	{
		// SQL NULL and any exception during reading or formatting both give an empty string,
		// because the catch below swallows every exception.
		String s = "";
		try {
			try ( Formatter formatter = new Formatter(Locale.US) ) {
				// Checked first because getLong and getBoolean return 0 and false for SQL NULL,
				// which would otherwise come out as "0".
				if (rs.getObject(i) != null) {
					switch (sqlType) {
					case Types.LONGVARCHAR:
					case Types.VARCHAR:
					case Types.CHAR:
						s = rs.getString(i);
						break;
					case Types.CLOB:
						Clob clob = rs.getClob(i);
						StringBuilder strOut = new StringBuilder();
						char[] buf = new char[1024];
						int len;
						// Reads the CLOB in 1024-character chunks until read returns -1, so the
						// value's length is not limited by the buffer.
						try (BufferedReader br = new BufferedReader(clob.getCharacterStream())) {
							while ((len = br.read(buf)) != -1)
								strOut.append(buf, 0, len);
						}
						s = strOut.toString();
						break;
					case Types.NUMERIC:
					case Types.DECIMAL:
					case Types.DOUBLE:
					case Types.FLOAT:
					case Types.REAL:
						// A US locale keeps the dot as decimal separator. The value is rounded to
						// 32 decimals, then trailing zeros and a dangling dot are stripped: 12.5
						// gives "12.5" and 3 gives "3".
						s = formatter.format("%.32f", rs.getBigDecimal(i))
						             .toString()
						             .replaceFirst("[0]+$", "")
						             .replaceFirst("\\.$", "");
						break;
					case Types.BIT:
					case Types.BOOLEAN:
						// Booleans are rendered as "1" or "0", not "true" or "false".
						s = rs.getBoolean(i) ? "1" : "0";
						break;
					case Types.ROWID:
					case Types.TINYINT:
					case Types.SMALLINT:
					case Types.INTEGER:
					case Types.BIGINT:
						// ROWID is read as a long together with the integer types.
						s = Long.toString(rs.getLong(i));
						break;
					case Types.DATE:
						s = Tool.getDateFormat().format(rs.getDate(i));
						break;
					case Types.TIMESTAMP:
						s = Tool.getDatetimeFormat().format(rs.getTimestamp(i));
						break;
					case Types.TIME:
						s = Tool.getTimeFormat().format(rs.getTime(i));
						break;
					default:
						// Unlisted types fall back to the driver's own string conversion.
						s = rs.getString(i);
					}
				}
			}
		} catch (Exception e) {}
		return s;
	}

	/**
	 * Top SQL query
	 */
	public class TopSQL
	{
		/** Date */
		public String date;
		/** SQL query */
		public String sql;
		/** Duration in ms */
		public long time;
		/** Log identifier */
		public String logId;
		
		/**
		 * Internal constructor
		 * @param date Date
		 * @param sql SQL query
		 * @param time Duration in ms
		 */
		public TopSQL(Date date, String sql, long time)
		{
			// The date is stored already formatted by Tool.toDatetime, and no log identifier is
			// set.
			this(Tool.toDatetime(date), sql, time, null);
		}
	
		/**
		 * Internal constructor
		 * @param date Date
		 * @param sql SQL query
		 * @param time Duration in ms
		 * @param logId Log identifier
		 */
		public TopSQL(String date, String sql, long time, String logId)
		{
			this.date = date;
			this.sql = sql;
			this.time = time;
			this.logId = logId;
		}
	}

	/** Max queries in the top */
	private static int m_topSize = 10;
	/** Top queries */
	private static List<TopSQL> m_tops = new ArrayList<>(m_topSize + 1);
	
	/**
	 * Change top list maximum size (min 0)
	 * @param size Max top size
	 */
	public static void setTopSize(int size)
	{
		// Negative sizes are clamped to 0. Existing entries are not trimmed here; statistics trims
		// the list only when it inserts at a ranked position.
		m_topSize = size < 0 ? 0 : size;
	}
	
	/**
	 * Get top list size
	 * @return top size
	 */
	public static int getTopSize()
	{
		return m_topSize;
	}
	
	/**
	 * Get top SQL queries (slowest)
	 * @return list of top SQL queries
	 */
	public static List<TopSQL> getTopSQL()
	{
		// Returns the live list, not a copy. Writers lock on this list, so iterating it without
		// that lock can see concurrent changes.
		return m_tops;
	}

	/** SQL statistics metrics */
	public class Metrics
	{
		/** Number of queries in total */
		public long count = 0L;
		/** Overall duration of queries in ms */
		public long duration = 0L;
		/** Total user SELECT queries */
		public long countSelectUser = 0L;
		/** Total system SELECT queries */
		public long countSelectSystem = 0L;
		/** Total user UPDATE queries */
		public long countUpdateUser = 0L;
		/** Total system UPDATE queries */
		public long countUpdateSystem = 0L;
		/** Number of queries per second */
		public long queryPerSec = 0L;
 		/** Average time to execute a query in ms */
		public long timePerQuery = 0L;
		/** Clear values */
		public void clear()
		{
			count = 0L;
			duration = 0L;
			countSelectUser = 0L;
			countSelectSystem = 0L;
			countUpdateUser = 0L;
			countUpdateSystem = 0L;
			queryPerSec = 0L;
			timePerQuery = 0L;
		}
	}

	/** SQL statistics metrics singleton */
	private static SQLTool INSTANCE = new SQLTool();
	/** SQL statistics metrics */
	private static Metrics m_metrics = INSTANCE.new Metrics();
	/** Number of queries in total (historical) */
	private static long m_countTotal = 0L;
	/** Average time to execute a query in ms (historical) */
	private static double m_avgTime = 0.0;

	/**
	 * Get total number of queries executed since the application started
	 * @return total
	 */
	public static long getCountTotal()
	{
		return m_countTotal;
	}
	
	/**
	 * Get overall average time to execute a query since the application started
	 * @return average time in ms
	 */
	public static double getAvgTime()
	{
		return m_avgTime;
	}

	/**
	 * Get approximate total query time since the application started
	 * @return total time in ms
	 */
	public static double getTotalTime()
	{
		// Approximate because m_avgTime is a running double mean: an average of 2.5 ms over 4
		// queries gives 10.0.
		return m_avgTime * m_countTotal;
	}

	/**
	 * Get current metrics
	 * @return metrics
	 */
	public static Metrics getMetrics()
	{
		synchronized(m_metrics) {
			// The per-second rate assumes count spans one LogSQL cron interval; an interval of 0
			// gives 0. With integer division, 25 queries over 10 gives 2. The shared instance is
			// returned, so its fields can change after the lock is released.
			int period = SystemTool.getCronInterval("LogSQL", 0);
			m_metrics.queryPerSec = period > 0 ? m_metrics.count / period : 0L;
			// Integer average: 7 ms over 3 queries gives 2.
			m_metrics.timePerQuery = m_metrics.count > 0L ? m_metrics.duration / m_metrics.count : 0L;
			return m_metrics;
		}
	}

	/**
	 * Compute query statistics and save query in top if needed
	 * @param sql Query
	 * @param begin Beginning time (in ms and generated by <code>System.currentTimeMillis()</code>)
	 * @param login Current login
	 */
	public static void statistics(String sql, long begin, String login)
	{
		statistics(sql, null, begin, login);
	}

	/**
	 * Compute query statistics and save query in top if needed
	 * @param sql Query
	 * @param host Host object
	 * @param begin Beginning time (in ms and generated by <code>System.currentTimeMillis()</code>)
	 * @param login Current login
	 */
	public static void statistics(String sql, List<ObjectField> host, long begin, String login)
	{
		// A negative duration, for instance after the clock moved back, is ignored along with a
		// null query.
		long ms = System.currentTimeMillis() - begin;
		if (sql==null || ms<0L) return;
		
		try {
			// Metrics
			synchronized(m_metrics) {
				m_metrics.count++;
				m_metrics.duration += ms;
				// A null login is counted as a system query.
				boolean system = (login==null || login.equals(Globals.getSystemLogin()));
				// Only text that starts with "select" (any case, no leading blanks) and is longer
				// than 6 characters counts as a select; everything else counts as an update.
				if (sql.length()>6 && "select".equalsIgnoreCase(sql.substring(0, 6)))
					if (system)
						m_metrics.countSelectSystem++;
					else
						m_metrics.countSelectUser++;
				else
					if (system)
						m_metrics.countUpdateSystem++;
					else
						m_metrics.countUpdateUser++;
			}

			// Statistics
			synchronized(m_tops) {
				// Incremental mean computed before the count is bumped: an average of 10 over 4
				// queries plus a 20 ms query gives (40+20)/5 = 12.
				m_avgTime = (m_avgTime * m_countTotal + ms) / (m_countTotal + 1L);
				m_countTotal++;
				// Both values reset together so the mean formula never uses a count that has
				// reached its limit.
				if (m_countTotal == Long.MAX_VALUE) { // Reset on overflow
					m_avgTime = 0.0;
					m_countTotal = 0L;
				}
				// Compute index in top
				int index = -1;
				// The list is kept slowest first; index is the first entry strictly faster than
				// this query, so ties rank after existing equal entries.
				for (int i = 0; index < 0 && i < m_tops.size(); i++) {
					double d = m_tops.get(i).time;
					if (ms > d) index = i;
				}
				// Added when it outranks an entry, or appended while the list has room.
				if ((index < 0 && m_tops.size() < m_topSize) || (index >= 0)) {
					// Create and append host values to SQL query
					StringBuilder msg = new StringBuilder(sql);
					// Host values are appended in brackets, e.g. "select ... [42] [abc]".
					if (host != null)
						for (int i = 0; i < host.size(); i++)
							msg.append(" [").append(host.get(i).getValue()).append("]");
					
					// Insert SQL query in list
					TopSQL top = INSTANCE.new TopSQL(new Date(), msg.toString(), ms);
					if (index >= 0) {
						m_tops.add(index, top);
						while (m_tops.size() > m_topSize) m_tops.remove(m_tops.size() - 1);
					} else
						m_tops.add(top);
				}
			}
		} catch (Exception e) {
			// Don't stop the server because of this but log the issue
			AppLog.error(SQLTool.class, "statistic", "Stats error", e, null);
		}
	}
	
	/**
	 * Insert top SQL
	 * @param index Index to insert SQL log
	 * @param date Date
	 * @param sql SQL query
	 * @param ms Duration
	 * @param logId Log identifier
	 */
	public static void insertTopSQL(int index, String date, String sql, long ms, String logId)
	{
		synchronized(m_tops) {
			TopSQL top = INSTANCE.new TopSQL(date, sql, ms, logId);
			// An in-range index replaces that entry; otherwise the entry is appended only while
			// below m_topSize. No ordering is checked, yet statistics relies on slowest-first
			// order.
			if (index >= 0 && index < m_tops.size())
				m_tops.set(index, top);
			else
				if (m_tops.size() < m_topSize) m_tops.add(top);
		}
	}
	
	/**
	 * Clear statistics
	 */
	public static void clearStatistics()
	{
		synchronized(m_tops) {
			m_tops.clear();
			m_countTotal = 0L;
			m_avgTime = 0.0;
			synchronized(m_metrics) { m_metrics.clear(); }
			// The in-memory MEMSQL and MEMSQLTOP logs are cleared along with the counters.
			AppLog.clearLogs("MEMSQL", null);
			AppLog.clearLogs("MEMSQLTOP", null);
		}
	}
	
	/**
	 * Get table sequence name
	 * @param dbvendor database vendor
	 * @param table table
	 * @param col column
	 * @return sequence name
	 */
	public static String getSequenceName(int dbvendor, String table, String col)
	{
		String seq = null;
		// Names are cut to 26 characters so that, with "_seq", they stay within 30: a 30-character
		// table yields its first 26 characters plus "_seq".
		if (dbvendor == 4) { // Oracle
			// A null column or row_id uses the table name; any other column uses the column name
			// alone, so equal column names in two tables share one name.
			if (col == null || "row_id".equals(col))
				seq = table.length() <= 26 ? table + "_seq" : table.substring(0, 26) + "_seq";
			else
				seq = col.length() <= 26 ? col + "_seq" : col.substring(0, 26) + "_seq";
		} else if (dbvendor == 3) { // PostgreSQL
			// Gives e.g. "orders_row_id_seq". Any other vendor gets null.
			seq = table + "_" + col + "_seq";
		}
		return seq;
	}
	
	/**
	 * Rebuild sequence
	 * @param datasource datasource
	 * @param table table
	 * @return success
	 */
	public static synchronized boolean rebuildSequence(String datasource, String table)
	{
		// Runs as system admin. The method is synchronized so that two rebuilds cannot interleave
		// their drop, create and restart steps.
		Grant grant = Grant.getSystemAdmin();
		int vendor = grant.getDBVendor(datasource);
		
		// Nothing is rebuilt, and false is returned, unless the vendor's flag parameter is set.
		if (vendor == 4 && grant.getFlagParameter("USE_ORACLE_SEQUENCE")) {
			AppLog.info(RowId.class, "rebuildSequence", "Rebuild Oracle sequence: table " + table, grant);
			ArrayList<ObjectField> hosts = new ArrayList<>(3);
			// The procedure receives three type-3 hosts: an empty value, the table and "row_id".
			hosts.add(new ObjectField(ObjectField.TYPE_STRING, ""));
			hosts.add(new ObjectField(ObjectField.TYPE_STRING, table));
			hosts.add(new ObjectField(ObjectField.TYPE_STRING, "row_id"));
			return grant.callProcedure(datasource, "lanvono_sequence", hosts);
		} else if (vendor == 3 && grant.getFlagParameter("USE_POSTGRESQL_SEQUENCE")) {
			AppLog.info(RowId.class, "rebuildSequence", "Rebuild PostgreSQL sequence: table " + table, grant);
			String seq = getSequenceName(3, table, "row_id");
			
			try {
				// A failed drop is only logged as a warning and treated as a missing sequence, so
				// the create still runs.
				grant.update(datasource, "DROP SEQUENCE " + seq, null, true);
			} catch (Exception e) {
				AppLog.warning(SQLTool.class, "rebuildSequence", seq + " does not exist.", null, null);
			}
			try {
				grant.update(datasource, "CREATE SEQUENCE " + seq, null, true);
				AppLog.info(SQLTool.class, "rebuildSequence", seq + " has been created.", null);
				String max = grant.simpleQuery(datasource, "select max(row_id) from "+table);
				// Restarts after the highest row_id (max 41 gives 42), or at 1 for an empty table.
				// A non-numeric max throws and returns false.
				long next = Tool.isEmpty(max) ? 1L : Long.parseLong(max) + 1L;
				// Any non-negative update count counts as success.
				return grant.update(datasource, "ALTER SEQUENCE " + seq + " RESTART WITH " + next, null, true) >= 0;
			} catch (Exception e) {
				AppLog.error(SQLTool.class, "rebuildSequence", seq + " is not created", e, null);
				return false;
			}
		}
		
		return false;
	}
}
