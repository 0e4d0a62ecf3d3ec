package com.lanvono.util.engine;

import com.lanvono.objects.System.ObjectFieldSystem;
import com.lanvono.util.AppLog;
import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.ObjectField;
import com.lanvono.util.Tool;
import com.lanvono.util.exceptions.GetException;
import com.lanvono.util.exceptions.UpdateException;
import com.lanvono.util.tools.FileTool;
import com.lanvono.util.tools.SQLTool;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLDataException;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Database access
 */
public class DBAccess {

	private static Map<String, DBSource> m_datasources= new HashMap<String, DBSource>();

	protected DBSource getDBSource(String datasource) throws SQLException {

		if(datasource==null)
			datasource= "jdbc/lanvono";

		// Get or initialize the datasource
		DBSource source= null;
		synchronized(m_datasources) {
			source= m_datasources.get(datasource);
			if(source==null) {
				source= new DBSource(datasource);
				m_datasources.put(datasource, source);
				try {
					initDataSource(source);
				} catch(SQLException e) {
					m_datasources.remove(datasource);
					throw e;
				}
				if(source.m_datasource==null)
					m_datasources.remove(datasource);
			}
		}

		return source;
	}

	public static final String HSQLDB_DRIVER= "org.hsqldb.jdbcDriver";
	public static final String MYSQL_DRIVER= "com.mysql.jdbc.Driver";
	public static final String POSTGRESQL_DRIVER= "org.postgresql.Driver";
	public static final String ORACLE_DRIVER= "oracle.jdbc.driver.OracleDriver";
	public static final String MSSQL_DRIVER= "com.microsoft.sqlserver.jdbc.SQLServerDriver";
	public static final String H2_DRIVER= "org.h2.Driver";
	public static final String DERBY_DRIVER= "org.apache.derby.jdbc.ClientDriver";

	private static final HashMap<String,String> JDBC_DRIVERS= new HashMap<String,String>();
	static {
		JDBC_DRIVERS.put("hsqldb", HSQLDB_DRIVER);
		JDBC_DRIVERS.put("mysql", MYSQL_DRIVER);
		JDBC_DRIVERS.put("cleardb", MYSQL_DRIVER);
		JDBC_DRIVERS.put("postgres", POSTGRESQL_DRIVER);
		JDBC_DRIVERS.put("postgresql", POSTGRESQL_DRIVER);
		JDBC_DRIVERS.put("elephantsql", POSTGRESQL_DRIVER);
		JDBC_DRIVERS.put("oracle", ORACLE_DRIVER);
		JDBC_DRIVERS.put("mssql", MSSQL_DRIVER);
		JDBC_DRIVERS.put("h2", H2_DRIVER);
		JDBC_DRIVERS.put("derby", DERBY_DRIVER);
	}

	private void initDataSource(DBSource source) throws SQLException {

		Connection conn= null;
		try { 
			try {
				// Standard JNDI lookup
				InitialContext ctx= new InitialContext();
				if(source.m_name.startsWith("java:")) { // JNDI lookup
					source.m_datasource= (DataSource)ctx.lookup(source.m_name);
				} else { // Default (java:comp/env)
					source.m_datasource= (DataSource)Globals.lookup("java:comp/env/"+source.m_name);
				}
				if(source.m_datasource==null)
					throw new NamingException();
			} catch(NamingException ne) { // Try dynamic datasources
				// Resolve the default name if needed
				String name= null;
				if("jdbc/lanvono".equals(source.m_name)) { // Default datasource
					name= System.getProperty("default.database");
					if(Tool.isEmpty(name))
						name= System.getenv("DEFAULT_DATABASE");
					if(Tool.isEmpty(name))
						throw new Exception("No default datasource definition (nor as JNDI name jdbc/lanvono, nor default.database system property, nor DEFAULT_DATABASE environment variable)");
				} else { // Other datasources
					name= source.m_name;
				}
				// Parse the datasource name (environment variable or system parameter configuration name and optional sub-name for VCAP services)
				String[] n= name.split("\\|");
				String factory= Globals.getDatasourceFactory(); // Get the factory to use or use the default one
				String driver= null;
				String username= null;
				String password= null;
				String url= null;
				int initialsize= 5; // Default is 5
				int maxactive= 100; // Default is 100
				int nbidle= 5; // Default is 5
				String validquery= "select 1"; // Default is "select 1"
				int validinterval= 60000; // Default is 1 min
				int validquerytimeout= 30; // Default is 30 sec
				if("VCAP_SERVICES".equals(n[0])) { 
					// CF like
					try {
						// 0 : name of the environment variable
						// 1 : service type
						// 2 : service name
						if(n.length!=3)
							throw new Exception("Malformed VCAP_SERVICES service description");
						JSONObject env= new JSONObject(System.getenv(n[0])); // RAW JSON VCAP_SERVICES
						JSONArray services= env.optJSONArray(n[1]);
						if(services==null)
							throw new Exception("Unknown VCAP service name: "+n[1]);
						for(int i=0; i<services.length(); i++) {
							JSONObject service= services.getJSONObject(i);
							if(service.optString("name","").equals(n[2])) {
								JSONObject credentials= service.getJSONObject("credentials");
								driver= JDBC_DRIVERS.get(n[1]);
								url= credentials.optString("uri",""); 
							}
						}
					} catch(Exception e) {
						throw new Exception("Unable to parse datasource VCAP_SERVICES from environment variable", e);
					}
				} else if("DATABASE_URL".equals(n[0])) { 
					// Heroku like
					try {
						URI uri= new URI(System.getenv(n[0])); // RAW JDBC DATABASE_URL
						String scheme= uri.getScheme();
						driver= JDBC_DRIVERS.get(scheme);
						String[] userinfo= uri.getUserInfo().split(":");
						username= userinfo[0];
						password= userinfo[1];
						// Fix incorrect scheme for the postgresql driver and add driver specific parameters
						boolean postgresql= "postgres".equals(scheme);
						boolean mysql= "mysql".equals(scheme);
						String query= postgresql ? "ssl=true&sslfactory=org.postgresql.ssl.NonValidatingFactory" :
										mysql ? "autoReconnect=true&useSSL=false&characterEncoding=utf8&characterResultSets=utf8" : null;
						url= new URI(postgresql ? "postgresql" : scheme,
										 null, uri.getHost(), uri.getPort(), uri.getPath(),
										 query, null).toString();
					} catch(Exception e) {
						throw new Exception("Unable to parse datasource DATABASE_URL from environment variable", e);
					}
				} else { 
					// Everwise user configuration as JSON in a system parameter (system or environment), allows to erase the default parameters
					String p= System.getProperty("datasource."+n[0], System.getenv(n[0]));
					if(Tool.isEmpty(p) && !"jdbc/lanvono".equals(source.m_name)) // Not for the default datasource
						p= Grant.getSystemAdmin().getParameter(n[0]);
					if(Tool.isEmpty(p))
						throw new Exception("Unknown environment variable or system parameter: "+n[0]);
					try { // Parse JSON datasource configuration
						JSONObject params= new JSONObject(p);
						factory= params.optString("factory", factory); // Factory can also be overriden
						driver= params.optString("driver");
						username= params.optString("username");
						password= params.optString("password");
						url= params.optString("url");
						maxactive= params.optInt("max_active", maxactive);
						nbidle= params.optInt("nb_idle", nbidle);
						validquery= params.optString("validation_query", validquery);
						validinterval= params.optInt("validation_interval", validinterval);
						validquerytimeout= params.optInt("validation_query_timeout", validquerytimeout);
					} catch(Exception e) {
						throw new Exception("Unable to parse datasource "+n[0]+" configuration from environment variable or system parameter", e);
					}
				}
				// Create the dynamic datasource of the given factory type
				try {
					Class<?> dsfc= Class.forName(factory);
					Object dsf= dsfc.newInstance();
					dsfc.getMethod("setDriverClassName", String.class).invoke(dsf, driver);
					if(username!=null)
						dsfc.getMethod("setUsername", String.class).invoke(dsf, username);
					if(password!=null)
						dsfc.getMethod("setPassword", String.class).invoke(dsf, password);
					dsfc.getMethod("setUrl", String.class).invoke(dsf, "jdbc:"+url);
					try { dsfc.getMethod("setInitialSize", int.class).invoke(dsf, initialsize); } catch(NoSuchMethodException mse) {} // Ignored
					try { dsfc.getMethod("setMaxActive", int.class).invoke(dsf, maxactive); } catch(NoSuchMethodException mse) {} // Ignored
					try { dsfc.getMethod("setMinIdle", int.class).invoke(dsf, nbidle); } catch(NoSuchMethodException mse) {} // Ignored
					try { dsfc.getMethod("setMaxIdle", int.class).invoke(dsf, nbidle); } catch(NoSuchMethodException mse) {} // Ignored
					if(!Tool.isEmpty(validquery)) { // Validation (optional)
						try { dsfc.getMethod("setValidationQuery", String.class).invoke(dsf, validquery); } catch(NoSuchMethodException mse) {} // Ignored
						try { dsfc.getMethod("setValidationInterval", int.class).invoke(dsf, validinterval); } catch(NoSuchMethodException mse) {} // Ignored
						try { dsfc.getMethod("setValidationQueryTimeout", int.class).invoke(dsf, validquerytimeout); } catch(NoSuchMethodException mse) {} // Ignored
					}
					try { dsfc.getMethod("createPool").invoke(dsf); } catch(NoSuchMethodException mse) {} // Ignored
					// Final assignation
					source.m_datasource= (DataSource)dsf;
				} catch(Exception e) {
					throw new Exception("Unable to create dynamic datasource of type "+factory+" from environment or system parameter "+n[0], e);
				}
			}

			if(source.m_datasource==null)
				throw new Exception("Unable to get datasource");
			
			// Get metadata

			conn= source.m_datasource.getConnection();
			source.m_metadata= conn.getMetaData();

			String product= source.m_metadata.getDatabaseProductName().toLowerCase();

			source.init(product);
			
		} catch(Exception e) { 
			// Log global fatal error thas impact the whole platform
			AppLog.globalLog(null, e); 
			// Rethrow the exception as SQL exception
			throw (e instanceof SQLException) ? (SQLException)e : new SQLException(e.getMessage());
		} finally { 
			// Always close the initialization connection
			try { if(conn!=null) conn.close(); } catch(Exception e) {}
			// Always clear the sytemm params cache !
			try { if(source.m_datasource!=null) clearCache(); } catch(Exception e) {}
		}
	}

	/**
	 * No SQL logs for system queries ?
	 */
	private static boolean m_noLogSystem= true;
	/**
	 * No SQL logs for user queries ?
	 */
	private static boolean m_noLogUser= true;

	/**
	 * Use Oracle sequence ?
	 */
	private static boolean m_useOracleSeq= false;
	/**
	 * Use PostgreSQL sequence ?
	 */
	private static boolean m_usePostgreSeq= false;
	/**
	 * Use ROWId table ?
	 */
	private static boolean m_useRowIdTable= false;

	/**
	 * System parameters loaded ?
	 */
	private static boolean m_prefLoaded= false;

	/**
	 * Transactions connections by thread
	 */
	private static Map<String,Connection> m_transactions= new ConcurrentHashMap<String,Connection>();

	/**
	 * Log SQL system queries ?
	 * @param log SQL logs for system queries ?
	 */
	public static void logSQLSystem(boolean log) {
		m_noLogSystem= !log;
	}

	/**
	 * Log SQL user queries ?
	 * @param log SQL logs for user queries ?
	 */
	public static void logSQLUser(boolean log) {
		m_noLogUser= !log;
	}

	/**
	 * Drop all cached items. Reset metadata and all parameters cache
	 * @throws Exception error
	 */
	public void clearCache() throws Exception {
		m_prefLoaded= false;
 		loadPreferences();
		update(null, null, "delete from m_rowid");
	}

	/**
	 * Get database local system parameter
	 * @param code Parameter name
	 * @return Parameter value or blank or null if not found
	 * @throws Exception error
	 */
	public String getSystemParam(String code) throws Exception {
		String sql= "select sys_value from m_system where sys_code=?";
		String val= "";
		long begin= System.currentTimeMillis();
		Connection conn= null;
		try {
			conn= getConnection(null);
			try (PreparedStatement stmt= conn.prepareStatement(sql)) {
				stmt.setString(1, code);
				logSQL(null, null, sql, null);
				try (ResultSet rst= stmt.executeQuery()) {
					if(rst!=null && rst.next())
						val= SQLTool.getString(rst, rst.getMetaData().getColumnType(1), 1);
				}
			}
		} catch(Exception e) {
			val= "";
			AppLog.log("ECOREDB001", this.getClass(), "getSystemParam", sql, e);
		} finally {
			closeConnection(null, conn);
		}
		SQLTool.statistics(sql, begin, null);
		return val;
	}

	/**
	 * Get database local system parameter with default
	 * @param code Parameter name
	 * @return Parameter value
	 * @throws Exception error
	 */
	public String getSystemParam(String code, String defaultValue) throws Exception {
		String val= getSystemParam(code);
		return Tool.isEmpty(val) ? defaultValue : val;
	}

	/**
	 * Load preferences
	 */
	protected void loadPreferences() {

		if(m_prefLoaded)
			return;

		try {
			m_noLogSystem= !Tool.isTrue(getSystemParam("LOG_SQL_SYSTEM", "no"));
			m_noLogUser= !Tool.isTrue(getSystemParam("LOG_SQL_USER", "no"));
			m_useOracleSeq= Tool.isTrue(getSystemParam("USE_ORACLE_SEQUENCE", "no"));
			m_usePostgreSeq= Tool.isTrue(getSystemParam("USE_POSTGRESQL_SEQUENCE", "no"));
			m_useRowIdTable= Tool.isTrue(getSystemParam("USE_ROWID_TABLE", "no"));
		} catch(Exception e) {
			m_noLogSystem= true;
			m_noLogUser= true;
			m_useOracleSeq= false;
			m_usePostgreSeq= false;
			m_useRowIdTable= false;
		}

		m_prefLoaded= true;
	}

	/**
	 * Get connection to database
	 * @param datasource Optional datasource JNDI name (default or null for default one)
	 * @return Connection to the database
	 * @throws SQLException error
	 */
	private Connection getConnection(String datasource) throws SQLException {
		DBSource ds= getDBSource(datasource);
		Connection conn= getTransaction();
		if(conn==null) {
			conn= ds.m_datasource.getConnection();
			// Try to use the read committed isolation level
		    	try { conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED); } catch(Exception e) {} // ignore
			// Try to set autoCommit to false
		    	try { conn.setAutoCommit(false); } catch(Exception e) {} // ignore
		}
		return conn;
	}

	/**
	 * Commit a connection
	 * @param conn JDBC connection
	 */
	private void commitConnection(Connection conn) {
		try {
			if(conn!=null && getTransaction()==null) {
				conn.commit();
			}
		} catch(Exception e) {}
	}

	/**
	 * Rollback a connection
	 * @param conn JDBC connection
	 */
	private void rollbackConnection(Connection conn) {
		try {
			if(conn!=null && getTransaction()==null) {
				conn.rollback();
			}
		} catch(Exception e) {}
	}

	/**
	 * Close a connection
	 * @param datasource Optional datasource JNDI name (default or null for default one)
	 * @param conn JDBC connection
	 */
	private void closeConnection(String datasource, Connection conn) {
		// Close connection only if there is no transaction being executed
		if(conn!=null && getTransaction()==null) {
			// The pooled connection goes back with no transaction open: a read (not committed by its
			// caller) would otherwise keep one, which table creations wait for (HSQLDB in MVCC mode)
			try { conn.commit(); } catch(Exception e) {} // ignore
			try {
				int vendor= getDBVendor(datasource);
				if(vendor==2) // MySQL
					conn.setAutoCommit(true);
			} catch(Exception e) {} // ignore
			try { conn.close(); }
			catch(SQLException e) { AppLog.log("ECOREDB001", this.getClass(), "closeConnection", (datasource==null?"":datasource+": ")+"Connection close error", e); }
		}
		conn= null;
	}


	/************************************************************************
	 * Transactions                                                         *
	 ************************************************************************/

	/**
	 * Get transaction connection for the current thread
	 * @return connection object or null if no transaction (autocommit mode)
	 */
	public Connection getTransaction() {
		String tid= String.valueOf(Thread.currentThread().getId());
		Connection conn= (tid==null) ? null : m_transactions.get(tid);
		// Safe check that the connection has not been closed
		if(conn!=null) {
			try {
				if(conn.isClosed()) {
					m_transactions.remove(tid);
					try { conn.close(); } catch(Exception e) {} // ignore
					conn= null;
				}
			} catch(Exception e) {} // ignore
		}
		return conn;
	}

	/**
	 * Begin a new transaction of get current one
	 * @param datasource Optional datasource JNDI name (default or null for default one)
	 */
	public void beginTransaction(String datasource) {
		try {
			String tid= String.valueOf(Thread.currentThread().getId());
			Connection conn= m_transactions.get(tid);
			if(conn==null) {
				conn= getConnection(datasource);
				m_transactions.put(tid, conn);
			}
		} catch(SQLException e) {
			AppLog.log("ECOREDB001", this.getClass(), "beginTransaction", (datasource==null?"":datasource+": ")+"New connection error", e);
		}
	}

	/**
	 * Commit and close current transaction
	 * @param datasource Optional datasource JNDI name (default or null for default one)
	 */
	public void commitTransaction(String datasource) {
		String tid= String.valueOf(Thread.currentThread().getId());
		Connection conn= m_transactions.remove(tid);
		if(conn==null)
			return;
		try {
			commitConnection(conn);
		} finally {
			closeConnection(datasource, conn);
		}
	}

	/**
	 * Rollback and close current transaction
	 * @param datasource Optional datasource JNDI name (default or null for default one)
	 */
	public void rollbackTransaction(String datasource) {
		String tid= String.valueOf(Thread.currentThread().getId());
		Connection conn= m_transactions.remove(tid);
		if(conn==null)
			return;
		try {
			rollbackConnection(conn);
		} finally {
			closeConnection(datasource, conn);
		}
	}


	/************************************************************************
	 * Queries                                                              *
	 ************************************************************************/

	/**
	 * Make a query
	 * @param datasource Optional datasource JNDI name (default or null for default one)
	 * @param login Login of the user executing the request
	 * @param query Query (withoujt limlit clause, or limit is set to 0 and all rows will be returned)
	 * @return List of rows as list of string arrays
	 * @throws Exception error
	 */
	public List<String[]> query(String datasource, String login, String query) throws Exception {
		return query(datasource, login, query, null, 0, 0, 0, null, false, false);
	}

	/**
	 * Make a query
	 * @param datasource Optional datasource JNDI name (default or null for default one)
	 * @param login Login of the user executing the request
	 * @param query Query (withoujt limlit clause, or limit is set to 0 and all rows will be returned)
	 * @param limit Max rows (0 = unlimited rows)
	 * @return List of rows as list of string arrays
	 * @throws Exception error
	 */
	public List<String[]> query(String datasource, String login, String query, int limit) throws Exception {
		return query(datasource, login, query, null, 0, 0, limit, null, false, false);
	}

	/**
	 * Make a query
	 * @param datasource Optional datasource JNDI name (default or null for default one)
	 * @param login Login of the user executing the request
	 * @param query Query (withoujt limlit clause, or limit is set to 0 and all rows will be returned)
	 * @param host Host variables as a list of ObjectField
	 * @return List of rows as list of string arrays
	 * @throws Exception error
	 */
	public List<String[]> query(String datasource, String login, String query, List<ObjectField> host) throws Exception {
		return query(datasource, login, query, host, 0, 0, 0, null, false, false);
	}

	/**
	 * Make a query
	 * @param datasource Optional datasource JNDI name (default or null for default one)
	 * @param login Login of the user executing the request
	 * @param query Query (withoujt limlit clause, or limit is set to 0 and all rows will be returned)
	 * @param host Host variables as a list of ObjectField
	 * @param limit Max rows (0 = unlimited rows)
	 * @return List of rows as list of string arrays
	 * @throws Exception error
	 */
	public List<String[]> query(String datasource, String login, String query, List<ObjectField> host, int limit) throws Exception {
		return query(datasource, login, query, host, 0, 0, limit, null, false, false);
	}

	/**
	 * Make a query
	 * @param datasource Optional datasource JNDI name (default or null for default one)
	 * @param login Login of the user executing the request
	 * @param query Query (withoujt limlit clause, or limit is set to 0 and all rows will be returned)
	 * @param host Host variables as a list of ObjectField
	 * @param start Start row offset
	 * @param nb Number of rows to return (0 = all rows, use this to get all the rows from the start offset, or limit later on)
	 * @param limit Max rows (0 = unlimited rows)
	 * @return List of rows as list of string arrays
	 * @throws Exception error
	 */
	public List<String[]> query(String datasource, String login, String query, List<ObjectField> host, int start, int nb, int limit) throws Exception {
		return query(datasource, login, query, host, start, nb, limit, null, false, false);
	}

	/**
	 * Set a host value in statement
	 * @param stmt Prepared statement
	 * @param index Variable index
	 * @param f Host field
	 * @throws Exception error
	 */
	private void setHost(PreparedStatement stmt, int index, ObjectField f) throws Exception {
		String val= f.getValue();
		int type= f.getType();
		if(type==ObjectField.TYPE_ID && f.getRefObjectRowIdType()!=-1) // Special case of simple list prompt (id field select)
			type= f.getRefObjectRowIdType();
		switch(type) {
			// IDs and numeric integer
			case ObjectField.TYPE_ID:
			case ObjectField.TYPE_INT:
			case ObjectField.TYPE_DOC:
			case ObjectField.TYPE_IMAGE:
				try {
					if(val.length()==0)
						stmt.setNull(index, Types.BIGINT);
					else
						stmt.setLong(index, Long.parseLong(val));
				} catch(Exception ex) {
					stmt.setNull(index, Types.BIGINT);
				}
				break;
			// Numeric decimal and currency
			case ObjectField.TYPE_FLOAT:
			case ObjectField.TYPE_BIGDECIMAL:
				try {
					if(val.length()==0)
						stmt.setNull(index, Types.DECIMAL);
					else
						stmt.setBigDecimal(index, new BigDecimal(val));
				} catch(Exception ex) {
					stmt.setNull(index, Types.DECIMAL);
				}
				break;
			// Dates
			case ObjectField.TYPE_DATE:
				Date d= (val.length()==0) ? null : new Date(Tool.getDateFormat().parse(val).getTime());
				stmt.setDate(index, d);
				break;
			case ObjectField.TYPE_DATETIME:
				Timestamp ts= (val.length()==0) ? null : new Timestamp(Tool.getDatetimeFormat().parse(val).getTime());
				stmt.setTimestamp(index, ts);
				break;
			case ObjectField.TYPE_TIME:
				Time t= (val.length()==0) ? null : new Time(Tool.getTimeFormat().parse(val).getTime());
				stmt.setTime(index, t);
				break;
			// All other chars (text, char, enum, binary...)
			default:
				try {
					stmt.setString(index, val);
				} catch(Exception ex) {
					stmt.setNull(index, Types.VARCHAR);
				}
		}
	}

	/**
	 * Make a query
	 * @param datasource Optional datasource JNDI name (default or null for default one)
	 * @param login Login of the user executing the request
	 * @param query Query (withoujt limlit clause, or limit is set to 0 and all rows will be returned)
	 * @param host Host variables as a list of ObjectField
	 * @param start Start row offset
	 * @param nb Number of rows to return (0 = all rows, use this to get all the rows from the start offset, or limit later on)
	 * @param limit Max rows (0 = unlimited rows)
	 * @param fields Reference to output of fields type
	 * @param rowNum Use and row_id pseudo field as first item (used to build datatable in tools screens)
	 * @param silent Silently log SQL errors (throws a SQL exception)
	 * @return List of rows as list of string arrays
	 * @throws Exception error
	 */
	@SuppressWarnings({ "deprecation", "resource" })
	public List<String[]> query(String datasource, String login, String query, List<ObjectField> host, int start, int nb, int limit, List<ObjectField> fields, boolean rowNum, boolean silent) throws Exception {
		List<String[]> v= new ArrayList<String[]>();

		// Log query and host parameters
		if(AppLog.isDebug()) {
			AppLog.log("DCOREDB001", this.getClass(), "query", ((datasource==null) ? "" : datasource+": ") + query);
			for(int i=0; host!=null && i<host.size(); i++) {
				ObjectField f= host.get(i);
				AppLog.log("DCOREDB002", this.getClass(), "query", new String[]{f.getName(), f.getValue()});
			}
		}
		
		long begin= System.currentTimeMillis();
		Connection conn= null;
		try {
			conn= getConnection(datasource);
			
			// Should we use simple limit query ? (PostgreSQL, MySQL, HSQL)
			int vendor= getDBVendor(datasource);
			boolean pagine= (nb>0) && (vendor==2 || vendor==3 || vendor==1);
			if(pagine) {
				query+= " limit "+nb+((start>0) ? " offset "+start : "");
				start= 0;
				nb= 0;
			}

			try (PreparedStatement stmt= conn.prepareStatement(query, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE)) {
				for(int i=0; host!=null && i<host.size(); i++) {
					setHost(stmt, (i+1), host.get(i));
				}
				logSQL(login, datasource, query, host);

				// Set max row
				if(!pagine && limit>0)
					stmt.setMaxRows(limit);

				// Run query
				try (ResultSet rst= stmt.executeQuery()) {
					// Generate fields ?
					boolean genFields= (fields!=null && fields.isEmpty());
					if(genFields && rowNum) { // Add a row number field if needed
						ObjectField genId= new ObjectField(ObjectField.TYPE_ID);
						genId.setName("row_id");
						genId.setInput("row_id");
						genId.setFunctId(true);
						genId.setVisibilityDefault(3);
						genId.setVisibility(ObjectField.VIS_BOTH);
						genId.setDisplay("ID");
						genId.setUpdatableDefault(ObjectField.UPD_READ_ONLY);
						genId.setUpdatable(ObjectField.UPD_READ_ONLY);
						fields.add(genId);
					}
					if(rst!=null) {
						// Prepare ResultSet for parsing
						ResultSetMetaData rsmd= rst.getMetaData();
						int n= rsmd.getColumnCount();

						// Generate execution context fields if fields list is empty
						if(genFields) {
							Pattern p= Pattern.compile("^[a-zA-Z0-9_-]+$");
							for(int i=1; i<=n; i++) {
								ObjectField f= new ObjectField();
								if(mapType(rsmd.getColumnType(i), rsmd.getPrecision(i), rsmd.getScale(i), f)) {
									String something= rsmd.getColumnName(i);
									String alias= rsmd.getColumnLabel(i);
									if(Tool.isEmpty(alias))
										alias= something;

									f.setDisplay(f.isDocument() ? (alias+" (doc)") : alias);
	
									// Ensure that the name is WEB Ok
									if(!p.matcher(alias).matches())
										alias= "C"+i;
									f.setName(alias);
	
									f.setInput(alias);
									f.setDBName(alias); // We don't know the table name
									f.setUpdatable(ObjectField.UPD_READ_ONLY);
									f.setUpdatableDefault(ObjectField.UPD_READ_ONLY);
									f.setRequired(false);
									f.setFunctId(false);
									f.setOrderInObject(i*10);
									f.setVisibility(ObjectField.VIS_BOTH);
									f.setVisibilityDefault(3);
									f.setSearch(ObjectField.SEARCH_MONO);
	
									fields.add(f);
								}
							}
						}

						// Set the fetch size
						if(nb>0)
							rst.setFetchSize(nb);

						// Fill up output and check row count
						boolean isRecord= rst.absolute(start+1);
						int count= 0;
						while(isRecord && (nb==0 || count<nb)) {
							String val;
							String[] r= rowNum ? new String[n+1] : new String[n];
							if(rowNum)
								r[0]= String.valueOf(start+count+1);
							for(int i=1; i<=n; i++) {
								val= SQLTool.getString(rst, rsmd.getColumnType(i), i);
								r[rowNum ? i : i-1]= val;
							}
							v.add(r);
							isRecord= rst.next();
							count++;
						}
					}
				}
			}
		} catch(Exception e) {
			v.clear();
			if(silent)
				throw e;
			AppLog.log("ECOREDB001", this.getClass(), "query", (datasource==null?"":datasource+": ")+query, e);
		} finally {
			closeConnection(datasource, conn);
		}

		// Log execution time
		SQLTool.statistics(query, host, begin, login);

		return v;
	}

	/**
	 * Make a query or an update statement
	 * @param datasource Optional datasource JNDI name (default or null for default one)
	 * @param login Login of the user executing the request
	 * @param query Query (withoujt limlit clause, or limit is set to 0 and all rows will be returned)
	 * @param host Host variables as a list of ObjectField
	 * @return List of rows as a list of string arrays including the head line
	 * @throws Exception error
	 */
	public List<String[]> queryWithHead(String datasource, String login, String query, List<ObjectField> host) throws Exception {
		return queryWithHead(datasource, login, query, host, 0);
	}

	/**
	 * Make a query or an update statement
	 * @param datasource Optional datasource JNDI name (default or null for default one)
	 * @param login Login of the user executing the request
	 * @param query Query (withoujt limlit clause, or limit is set to 0 and all rows will be returned)
	 * @param host Host variables as a list of ObjectField
	 * @param limit Max rows (0 = unlimited rows)
	 * @return List of rows as a list of string arrays including the head line
	 * @throws Exception error
	 */
	public List<String[]> queryWithHead(String datasource, String login, String query, List<ObjectField> host, int limit) throws Exception {
		List<String[]> v;
		if(query.trim().toLowerCase().startsWith("select")) {
			List<ObjectField> fields= new ArrayList<ObjectField>();
			v= query(datasource, login, query, host, 0, 0, 0, fields, false, true);
			// If we have fields, use them to create a head line
			if(!fields.isEmpty()) {
				String[] head= new String[fields.size()];
				for(int i=0; i<fields.size(); i++) {
					ObjectField f= fields.get(i);
					head[i]= f.getDisplay();
				}
				v.add(0, head); // Add the head line
			}
		} else { // Consider a "non select" query as an update statement
			v= new ArrayList<String[]>();
			// Hack to get affected rows
			int ret= update(datasource, login, query, host, true);
			v.add(new String[] { Integer.toString(ret) });
		}

		return v;
	}

	/**
	 * Make a simple query
	 * @param datasource Optional datasource JNDI name (default or null for default one)
	 * @param login Login of the user executing the request
	 * @param query Query (withoujt limlit clause, or limit is set to 0 and all rows will be returned)
	 * @return First element of the first row ot the query
	 * @throws Exception error
	 */
	public String simpleQuery(String datasource, String login, String query) throws Exception  {
		return simpleQuery(datasource, login, query, null);
	}

	/**
	 * Make a simple query
	 * @param datasource Optional datasource JNDI name (default or null for default one)
	 * @param login Login of the user executing the request
	 * @param query Query (withoujt limlit clause, or limit is set to 0 and all rows will be returned)
	 * @param host Host variables as a list of ObjectField
	 * @return First element of the first row ot the query
	 * @throws Exception error
	 */
	public String simpleQuery(String datasource, String login, String query, List<ObjectField> host) throws Exception  {
		List<String[]> v= query(datasource, login, query, host, 0);
		return (v.isEmpty()) ? "" : v.get(0)[0];
	}

	/**
	 * Make a single row query
	 * @param datasource Optional datasource JNDI name (default or null for default one)
	 * @param login Login of the user executing the request
	 * @param query Query (withoujt limlit clause, or limit is set to 0 and all rows will be returned)
	 * @param host Host variables as a list of ObjectField
	 * @return First row or null if none
	 * @throws Exception error
	 */
	public String[] querySingleRow(String datasource, String login, String query, List<ObjectField> host) throws Exception {
		List<String[]> v = query(datasource, login, query, host, 0);
		return Tool.isEmpty(v) ? null : v.get(0);
	}

	/**
	 * Query for BLOB stream value and copy it to file
	 * @param datasource Optional datasource JNDI name (default or null for default one)
	 * @param login Login of the user executing the request
	 * @param query Query (withoujt limlit clause, or limit is set to 0 and all rows will be returned)
	 * @param host Host variables as a list of ObjectField
	 * @param path File path
	 * @return BLOB stream or null
	 * @throws Exception error
	 */
	@SuppressWarnings("resource")
	public InputStream simpleBlob(String datasource, String login, String query, List<ObjectField> host, String path) throws Exception {
		Connection conn= null;
		ResultSet rst= null;
		InputStream stream= null;
	        try {
	            	conn= getConnection(datasource);
		        try {
				try (PreparedStatement stmt= conn.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY)) {
					// Use streaming for big blobs on MySQL
					if(getDBVendor(datasource)==2)
						stmt.setFetchSize(Integer.MIN_VALUE);
					for(int i=0; host!=null && i<host.size(); i++) {
						setHost(stmt, (i+1), host.get(i));
					}
					logSQL(login, datasource, query, host);
					rst= stmt.executeQuery();
					if(rst!=null && rst.next()) {
						stream= rst.getBinaryStream(1);
					}
					// Write stream to file ?
					Grant g= Grant.getSystemAdmin();
					if(path!=null) {
						File file= new File(g.getDocLocalDir()+'/'+path);
						FileTool.writeFile(stream, file);
						return new FileInputStream(file);
					} else {
						// Write to a unique temp file
						File tmp= null;
						int max= 1000;
						do {
							tmp= new File(g.getTmpDir()+'/'+Tool.randomString(64));
						} while(tmp.exists() && --max>0);
						FileTool.writeFile(stream, tmp);
						// Finally return an auto cleanup stream
						return new FileTool.DeleteOnCloseInputStream(tmp);
					}
				}
			} catch(SQLException e) {
				throw e;
			} catch(OutOfMemoryError e) {
				throw new GetException("OUTOFMEMORY");
			}
		} finally {
			try {
				if(rst!=null) {
					try { rst.close(); } catch(SQLException e) {}
					rst= null;
				}
			} finally {
				if(conn!=null)
					closeConnection(datasource, conn);
			}
		}
	}

	/**
	 * Get MAX row id from table
	 * @param datasource Optional datasource JNDI name (default or null for default one)
	 * @param table Table name
	 * @return Max ID as a string
	 * @throws Exception error
	 */
	public String getMaxId(String datasource, String table) throws Exception {
		return getMaxIdWhere(datasource, table, "row_id", null);
	}

	/**
	 * Get MAX of a column row id from table
	 * @param datasource Optional datasource JNDI name (default or null for default one)
	 * @param table Table name
	 * @param column Column name
	 * @param where Optional where clause
	 * @return Max ID as a string
	 * @throws Exception error
	 */
	public String getMaxIdWhere(String datasource, String table, String column, String where) throws Exception {
		String m= simpleQuery(datasource, null, "select max(" + column + ") from "+table+" t"+(Tool.isEmpty(where)?"":" where "+where));
		if(m==null || m.length()==0)
			m= "0";
		return m;
	}


	/************************************************************************
	 * Tables                                                               *
	 ************************************************************************/

	/**
	 * Check table or view existance
	 * @param datasource Optional datasource JNDI name (default or null for default one)
	 * @param table Table  name
	 * @return true if table know (exists)
	 */
	public boolean checkTable(String datasource, String table) throws Exception {
		Connection conn= null;

		try {
			
			conn= getConnection(datasource);

			try (Statement stmt= conn.createStatement()) {
				stmt.setMaxRows(1);
				try (ResultSet rst= stmt.executeQuery("select 'x' from "+table)) {
					return true;
				}
			}
		} catch(SQLException e) {
			return false;
		} finally {
			closeConnection(datasource, conn);
		}
	}

	/**
	 * Create a table
	 * @param datasource Optional datasource JNDI name (default or null for default one)
	 * @param table Table name
	 * @param rowIdField Optional row id object field (row_id by default)
	 * @return Number of affected rows
	 * @throws Exception error
	 */
	public int createTable(String datasource, String table, ObjectField rowIdField) throws Exception {
		int vendor= getDBVendor(datasource);
		String rowIdColumn= rowIdField==null ? "row_id" : rowIdField.getColumn();
		int rowIdType= rowIdField==null ? 0 : rowIdField.getType();
		int rowIdSize= rowIdField==null ? 0 : rowIdField.getSize();
		int rowIdPrec= rowIdField==null ? 0 : rowIdField.getFloatPrecision();
		
		StringBuilder sql= new StringBuilder()
			.append("CREATE TABLE ")
			.append(table)
			.append(" (")
			.append(rowIdColumn)
			.append(" ")
			.append(getDBColumnType(datasource, rowIdType, rowIdSize, rowIdPrec))
			.append(" NOT NULL")
			.append(", PRIMARY KEY (")
			.append(rowIdColumn)
			.append("))");
		if(vendor==2)
			// Set default MySQL engine at table creation
			sql.append(" ENGINE="+Grant.getSystemAdmin().getParameter("MYSQL_ENGINE", "InnoDB"));

		return update(datasource, null, sql.toString());
	}

	/**
	 * Rename a table
	 * @param datasource Optional datasource JNDI name (default or null for default one)
	 * @param oldname Current table name
	 * @param newname Future name
	 * @return Number of affected rows
	 * @throws Exception error
	 */
	public int renameTable(String datasource, String oldname, String newname) throws Exception {
		switch(getDBVendor(datasource)) {
			case 1:
			case 3:
			case 4:
			case 6:
			case 7:

				return update(datasource, null, "ALTER TABLE "+oldname+" RENAME TO "+newname);
			case 2: // MySQL

				return update(datasource, null, "RENAME TABLE "+oldname+" TO "+newname);
			case 5: // MSSQL

				return update(datasource, null, "EXEC sp_rename '"+oldname+"', '"+newname+"'");
		}
		return 0;
	}


	/************************************************************************
	 * Columns                                                              *
	 ************************************************************************/

	/**
	 * Check column existance
	 * @param datasource Optional datasource JNDI name (default or null for default one)
	 * @param table Table name
	 * @param column Column name
	 * @return true if column exists
	 */
	public boolean checkColumn(String datasource, String table, String column) throws Exception {
		Connection conn= null;

		try {

			conn= getConnection(datasource);

			try (Statement stmt= conn.createStatement()) {
				stmt.setMaxRows(1);
				try (ResultSet rst= stmt.executeQuery("select "+column+" from "+table)) {
					return true;
				}
			}
		} catch(SQLException e) {
			return false;
		} finally {
			closeConnection(datasource, conn);
		}
	}

	/**
	 * Get normalized database column type
	 * @param datasource Optional datasource JNDI name (default or null for default one)
	 * @param type Field type
	 * @param size Field size
	 * @param prec Field precision
	 * @return DB type name or null if unknown
	 * @throws Exception error
	 */
	public String getDBColumnType(String datasource, int type, int size, int prec) throws Exception {
		
		int vendor= getDBVendor(datasource);

		if(vendor==1 || vendor==6 || vendor==7) {
			if(type==ObjectField.TYPE_BOOLEAN) return "char(1)";
			if(type==ObjectField.TYPE_DATE) return "date";
			if(type==ObjectField.TYPE_DATETIME) return "timestamp";
			if(type==ObjectField.TYPE_TIME) return "time";
			if(type==ObjectField.TYPE_INT) return "bigint";
			if(type==ObjectField.TYPE_DOC) return "integer";
			if(type==ObjectField.TYPE_IMAGE) return "integer";
			if(type==ObjectField.TYPE_ID) return "integer";
			if(type==ObjectField.TYPE_FLOAT) return "decimal("+size+","+prec+")";
			if(type==ObjectField.TYPE_BIGDECIMAL) return "decimal("+size+","+prec+")";
			if(type==ObjectField.TYPE_LONG_STRING) return "longvarchar";
			if(type==ObjectField.TYPE_NOTEPAD) return "longvarchar";
			if(type==ObjectField.TYPE_HTML) return "longvarchar";
			return "varchar("+size+")";
		} else if(vendor==2) { // MySQL
			if(type==ObjectField.TYPE_BOOLEAN) return "char(1)";
			if(type==ObjectField.TYPE_DATE) return "date";
			if(type==ObjectField.TYPE_DATETIME) return "datetime";
			if(type==ObjectField.TYPE_TIME) return "time";
			if(type==ObjectField.TYPE_INT) return "bigint";
			if(type==ObjectField.TYPE_DOC) return "int(11)";
			if(type==ObjectField.TYPE_IMAGE) return "int(11)";
			if(type==ObjectField.TYPE_ID) return "int(11)";
			// MySQL allows at most 65 digits
			if(type==ObjectField.TYPE_FLOAT) return "decimal("+Math.min(size, 65)+","+prec+")";
			if(type==ObjectField.TYPE_BIGDECIMAL) return "decimal("+Math.min(size, 65)+","+prec+")";
			if(type==ObjectField.TYPE_LONG_STRING) return "longtext";
			if(type==ObjectField.TYPE_NOTEPAD) return "longtext";
			if(type==ObjectField.TYPE_HTML) return "longtext";
			return "varchar("+size+")";
		} else if(vendor==3) { // PostgreSQL
			if(type==ObjectField.TYPE_BOOLEAN) return "char(1)";
			if(type==ObjectField.TYPE_DATE) return "date";
			if(type==ObjectField.TYPE_DATETIME) return "timestamp";
			if(type==ObjectField.TYPE_TIME) return "time";
			if(type==ObjectField.TYPE_INT) return "bigint";
			if(type==ObjectField.TYPE_DOC) return "integer";
			if(type==ObjectField.TYPE_IMAGE) return "integer";
			if(type==ObjectField.TYPE_ID) return "integer";
			if(type==ObjectField.TYPE_FLOAT) return "numeric("+size+","+prec+")";
			if(type==ObjectField.TYPE_BIGDECIMAL) return "numeric("+size+","+prec+")";
			if(type==ObjectField.TYPE_LONG_STRING) return "text";
			if(type==ObjectField.TYPE_NOTEPAD) return "text";
			if(type==ObjectField.TYPE_HTML) return "text";
			return "varchar("+size+")";
		} else if(vendor==4) { // Oracle
			if(type==ObjectField.TYPE_BOOLEAN) return "char(1)";
			if(type==ObjectField.TYPE_DATE) return "date";
			if(type==ObjectField.TYPE_DATETIME) return "timestamp";
			if(type==ObjectField.TYPE_TIME) return "timestamp";
			if(type==ObjectField.TYPE_INT) return "number("+size+")";
			if(type==ObjectField.TYPE_DOC) return "integer";
			if(type==ObjectField.TYPE_IMAGE) return "integer";
			if(type==ObjectField.TYPE_ID) return "integer";
			if(type==ObjectField.TYPE_FLOAT) return "decimal("+size+","+prec+")";
			if(type==ObjectField.TYPE_BIGDECIMAL) return "decimal("+size+","+prec+")";
			if(type==ObjectField.TYPE_LONG_STRING && size > 4000) return "clob";
			if(type==ObjectField.TYPE_NOTEPAD && size > 4000) return "clob";
			if(type==ObjectField.TYPE_HTML && size > 4000) return "clob";
			return "varchar2("+size+")";
		} else if(vendor==5) { // MSSQL
			if(type==ObjectField.TYPE_BOOLEAN) return "char(1)";
			if(type==ObjectField.TYPE_DATE) return "datetime";
			if(type==ObjectField.TYPE_DATETIME) return "datetime";
			if(type==ObjectField.TYPE_TIME) return "time";
			if(type==ObjectField.TYPE_INT) return "bigint";
			if(type==ObjectField.TYPE_DOC) return "integer";
			if(type==ObjectField.TYPE_IMAGE) return "integer";
			if(type==ObjectField.TYPE_ID) return "integer";
			if(type==ObjectField.TYPE_FLOAT) return "decimal("+size+","+prec+")";
			if(type==ObjectField.TYPE_BIGDECIMAL) return "decimal("+size+","+prec+")";
			if(type==ObjectField.TYPE_LONG_STRING) return "varchar(max)";
			if(type==ObjectField.TYPE_NOTEPAD) return "varchar(max)";
			if(type==ObjectField.TYPE_HTML) return "varchar(max)";
			return "varchar("+size+")";
		}

		return null;
	}

	/**
	 * Add a column to table
	 * @param datasource Optional datasource JNDI name (default or null for default one)
	 * @param table Table name
	 * @param column Column name
	 * @param type Field type
	 * @param size Field size
	 * @param prec Field precision
	 * @return Number of affected rows
	 * @throws Exception error
	 */
	public int addColumn(String datasource, String table, String column, int type, int size, int prec) throws Exception {
		// Nothing to do if column already exists
		if(checkColumn(datasource, table, column))
			return 0;
		String sql= "ALTER TABLE "+table+" ADD "+column +" "+getDBColumnType(datasource, type, size, prec);
		AppLog.log("ICORED0001", this.getClass(), "addColumn", sql);
		return update(datasource, null, sql);
	}

	/**
	 * Change column
	 * @param datasource Optional datasource JNDI name (default or null for default one)
	 * @param table Table name
	 * @param oldname Current column name
	 * @param newname New column name
	 * @param type New field type
	 * @param size New field size
	 * @param prec New field precision
	 * @return Number of affected rows
	 * @throws Exception error
	 */
	public int changeColumn(String datasource, String table, String oldname, String newname, int type, int size, int prec) throws Exception {
		// Check if column does not exists
		if (!checkColumn(datasource, table, oldname)) {
			return 0;
		}

		int vendor= getDBVendor(datasource);

		if (vendor==1 || vendor==6 || vendor==7) {
			if (oldname != null && !oldname.equalsIgnoreCase(newname)) {
				String sql= "ALTER TABLE "+table+" ALTER COLUMN "+oldname+" RENAME TO "+newname;
				update(datasource, null, sql);
			}
			String sql= "ALTER TABLE "+table+" ALTER COLUMN "+newname+" "+getDBColumnType(datasource, type, size, prec);
			AppLog.log("ICORED0001", ObjectFieldSystem.class, "alterDBColumn", sql);
			return update(datasource, null, sql);
		} else if(vendor==2) { // MySQL
			String sql= "ALTER TABLE "+table+" CHANGE "+oldname+" "+newname+" "+getDBColumnType(datasource, type, size, prec);
			AppLog.log("ICORED0001", ObjectFieldSystem.class, "alterDBColumn", sql);
			return update(datasource, null, sql);
		} else if(vendor==3) { // PostgreSQL
			if (oldname != null && !oldname.equalsIgnoreCase(newname)) {
				String sql= "ALTER TABLE "+table+" RENAME COLUMN "+oldname+" TO "+newname;
				update(datasource, null, sql);
			}
			String sql= "ALTER TABLE "+table+" ALTER COLUMN "+newname+" TYPE "+getDBColumnType(datasource, type, size, prec);
			AppLog.log("ICORED0001", ObjectFieldSystem.class, "alterDBColumn", sql);
			return update(datasource, null, sql);
		} else if(vendor==4) { // Oracle
			if (oldname != null && !oldname.equalsIgnoreCase(newname)) {
				String sql= "ALTER TABLE "+table+" RENAME COLUMN "+oldname+" TO "+newname;
				update(datasource, null, sql);
			}
			String sql= "ALTER TABLE "+table+" MODIFY ("+newname+" "+getDBColumnType(datasource, type, size, prec);
			sql+= ")";
			AppLog.log("ICORED0001", ObjectFieldSystem.class, "alterDBColumn", sql);
			return update(datasource, null, sql);
		} else if(vendor==5) { // MSSQL
			if (oldname != null && !oldname.equalsIgnoreCase(newname)) {
				String sql= "EXEC sp_rename '"+table+"."+oldname+"', '"+newname+"', 'column'";
				update(datasource, null, sql);
			}
			String sql= "ALTER TABLE "+table+" ALTER COLUMN "+newname+" "+getDBColumnType(datasource, type, size, prec);
			AppLog.log("ICORED0001", ObjectFieldSystem.class, "alterDBColumn", sql);
			return update(datasource, null, sql);
		}
		return 0;
	}


	/************************************************************************
	 * Get id                                                               *
	 ************************************************************************/

	/**
	 * Get the next ID value for a column in a table WHERE ...
	 * <br/>This is not secure for concurrent accesses. Use wisely !
	 * @param datasource Optional datasource JNDI name (default or null for default one)
	 * @param table Table name
	 * @param column Column name
	 * @param where Constraining WHERE (without the WHERE word)
	 * @return Next ID as a string
	 * @throws Exception error
	 */
	public String getNextValueForColumnWhere(String datasource, String table, String column, String where) throws Exception {
		String result;
		synchronized(this) {
			long next = Tool.parseLong(getMaxIdWhere(datasource, table, column, where), 0) + 1;
			result = String.valueOf(next);
		}
		return result;
	}

	/**
	 * Get the next ID value for a table
	 * @param datasource Optional datasource JNDI name (default or null for default one)
	 * @param table Table name
	 * @return Next ID as a string
	 * @throws Exception error
	 */
	public String getNextId(String datasource, String table) throws Exception {
		return getNextIdFromDB(datasource, table, "row_id");
	}

	/**
	 * Get the next ID value for a column in a table
	 * @param datasource Optional datasource JNDI name (default or null for default one)
	 * @param table Table name
	 * @param column Column name
	 * @return Next ID as a string
	 * @throws Exception error
	 */
	public String getNextIdForColumn(String datasource, String table, String column) throws Exception {
		return getNextIdFromDB(datasource, table, column);
	}

	/**
	 * Get the next ID value from database for a column in a table
	 * @param datasource Optional datasource JNDI name (default or null for default one)
	 * @param table Table name
	 * @param column Column name (pseudo column 'row_id' for the main table id)
	 * @return Next ID as a string
	 * @throws Exception error
	 */
	private String getNextIdFromDB(String datasource, String table, String column) throws Exception {
		String sqlNextVal= null;
		if(m_usePostgreSeq && getDBVendor(datasource)==3) { // PostgreSQL
			String seq= SQLTool.getSequenceName(3, table, column);
			sqlNextVal= "select nextval('"+seq+"')";
		} else if(m_useOracleSeq && getDBVendor(datasource)==4) { // Oracle
			String seq= SQLTool.getSequenceName(4, table, column);
			sqlNextVal= "select "+seq+".nextval from dual";
		}
		if(sqlNextVal!=null) {
			String next= null;
			try {
				List<String[]> r= query(datasource, null, sqlNextVal, null, 0, 1, 0, null, false, true);
				next= r.get(0)[0];
			} catch(Exception e) { // Ignored, the sequence is rebuilt below
			}
			if(Tool.isEmpty(next)) {
				if(SQLTool.rebuildSequence(datasource, table)) { // If resync is OK (table not locked), retry
					next= getNextIdFromDB(datasource, table, column);
				} else { // Otherwise retrieve from DB by max + 1
					next= getSimpleNextIdFromDB(datasource, table, column);
				}
			}
			return next;
		}
		if(!m_useRowIdTable)
			return getSimpleNextIdFromDB(datasource, table, column);
		String key= table+'.'+column;
		String next= null;
		int max= 1000; // 1000 times is the max (ensure to never block the thread)
		synchronized(this) {
			while(next==null && max>=0) {
				max--;
				String curval= simpleQuery(null, null, "select rid_curval from m_rowid where rid_table='"+key+"'");
				long nxt;
				int ret;
				if(curval.length()>0) {
					long cur= Tool.parseLong(curval, 0);
					nxt= cur + 1;
					ret= update(null, null, "update m_rowid set rid_curval="+nxt+" where rid_table='"+key+"' and rid_curval="+cur);
				} else {
					long id= Tool.parseLong(getMaxId(null, "m_rowid"), 0) + 1;
					long cur= Tool.parseLong(getMaxIdWhere(datasource, table, column, null), 0);
					nxt= cur + 1;
					ret= update(null, null, "insert into m_rowid (row_id,rid_table,rid_curval) values ("+id+",'"+key+"',"+nxt+")");
				}
				if(ret==1)
					next= String.valueOf(nxt);
			}
		}
		if(max<0) {
			AppLog.warning(this.getClass(), "getNextIdFromDB", (datasource==null?"":datasource+": ")+"Unable to access to m_rowid for "+key+". Calculate a max+1.", null, null);
			return getSimpleNextIdFromDB(datasource, table, column);
		}
		return next;
	}

	private String getSimpleNextIdFromDB(String datasource, String table, String column) throws Exception  {
		String sql= "select max("+column+")+1 from "+table;
		String val= simpleQuery(datasource, null, sql);
		if(Tool.isEmpty(val))
			val= "1";
		try {
			Long.parseLong(val); // Check if num
			return val;
		} catch(Exception e) {
			AppLog.error(getClass(), "getNextIdFromDB", (datasource==null?"":datasource+": ")+" "+table+'.'+column+" is not numeric, max+1 fault. Change the field/column to integer.", null, null);
			return "1";
		}
	}


	/************************************************************************
	 * Updates                                                              *
	 ************************************************************************/

	/**
	 * Update data in database
	 * @param datasource Optional datasource JNDI name (default or null for default one)
	 * @param login Login of the user executing the request
	 * @param query SQL query
	 * @return Number of affected rows or negative value for error
	 * @throws Exception error
	 */
	public int update(String datasource, String login, String query) throws Exception {
		return update(datasource, login, query, null, false);
	}

	/**
	 * Update data in database using host variables
	 * @param datasource Optional datasource JNDI name (default or null for default one)
	 * @param login Login of the user executing the request
	 * @param query SQL query
	 * @param host Host variables as a list of ObjectField
	 * @return Number of affected rows or negative value for error
	 * @throws Exception error
	 */
	public int update(String datasource, String login, String query, List<ObjectField> host) throws Exception {
		return update(datasource, login, query, host, false);
	}

	/**
	 * Update data in database using host variables
	 * @param datasource Optional datasource JNDI name (default or null for default one)
	 * @param login Login of the user executing the request
	 * @param query SQL query
	 * @param host Host variables as a list of ObjectField
	 * @param silent Silent error logging
	 * @return Number of affected rows or negative value for error
	 * @throws Exception error
	 */
	public int update(String datasource, String login, String query, List<ObjectField> host, boolean silent) throws Exception {
		
		int ret= 0;
		PreparedStatement stmt= null;
		Connection conn= null;

		// Log query and host parameters
		if(AppLog.isDebug()) {
			AppLog.log("DCOREDB001", this.getClass(), "update", ((datasource==null) ? "" : datasource+": ")+query);
			for(int i=0; host!=null && i<host.size(); i++) {
				ObjectField f= host.get(i);
				AppLog.log("DCOREDB002", this.getClass(), "update", new String[] { f.getName(), f.getValue() });
			}
		}

		long begin= System.currentTimeMillis();
		try {
			conn= getConnection(datasource);
			stmt= conn.prepareStatement(query);
			for(int i=0; host!=null && i<host.size(); i++) {
				setHost(stmt, (i+1), host.get(i));
			}
			ret= stmt.executeUpdate();
			commitConnection(conn);
			logSQL(login, datasource, query, host);
		} catch(SQLException e) {
			ret= -1;
			rollbackConnection(conn);
			if(silent)
				throw e;
			AppLog.log("ECOREDB001", this.getClass(), "update", (datasource==null?"":datasource+": ")+query, e);
		} finally {
			if(stmt!=null) try { stmt.close(); } catch(SQLException e) { if(!silent) AppLog.log("ECOREDB001", this.getClass(), "update", (datasource==null?"":datasource+": ")+query, e); }
			stmt= null;
			closeConnection(datasource, conn);
		}

		// Log execution time
		SQLTool.statistics(query, host, begin, login);

		return ret;
	}

	/**
	 * Update data in database multi queries
	 * @param datasource Optional datasource JNDI name (default or null for default one)
	 * @param login Login of the user executing the request
	 * @param queries List of SQL queries
	 * @return Number of affected rows for last query or negative value for error
	 * @throws Exception error
	 */
	public int updateAll(String datasource, String login, List<String> queries) throws Exception {
		
		int ret= 0;
		Statement stmt= null;
		Connection conn= null;
		String query= null;
	
		try {
			conn= getConnection(datasource);
			stmt= conn.createStatement();
			for(int i=0; queries!=null && i<queries.size(); i++) {
				query= queries.get(i);
				if(AppLog.isDebug())
					AppLog.log("DCOREDB001", this.getClass(), "updateAll", (datasource==null ? "" : datasource+": ")+query);
				long begin= System.currentTimeMillis();
				ret= stmt.executeUpdate(query);
				// Log execution time
				SQLTool.statistics(query, begin, login);
			}
			commitConnection(conn);
			logSQL(login, datasource, queries);
		} catch(SQLException e) {
			ret= -1;
			AppLog.log("ECOREDB001", this.getClass(), "updateAll", (datasource==null?"":datasource+": ")+query, e);
			rollbackConnection(conn);
			return ret;
		} finally {
			if(stmt!=null) try { stmt.close(); } catch(SQLException e) { AppLog.log("ECOREDB001", this.getClass(), "updateAll", (datasource==null?"":datasource+": ")+query, e); }
			stmt= null;
			closeConnection(datasource, conn);
		}

		return ret;
	}

	/**
	 * Update BLOB data in database
	 * @param datasource Optional datasource JNDI name (default or null for default one)
	 * @param login Login of the user
	 * @param query Update query
	 * @param data Data to put in BLOB as array of bytes or null to use stream
	 * @param stream Input stream to get data from as an alternative to data or null to
	 * @return Number of affected rows or negative value for error
	 * @throws Exception error
	 */
	public int updateBlob(String datasource, String login, String query, byte[] data, InputStream stream) throws Exception {
		int ret= 0;
		PreparedStatement stmt= null;
		Connection conn= null;
		BufferedInputStream bis= null;
		try {
			conn= getConnection(datasource);
			stmt= conn.prepareStatement(query);
			if(data!=null)
				stmt.setBytes(1, data);
			else if(stream!=null) {
				bis= new BufferedInputStream(stream, 131072);
				stmt.setBinaryStream(1, bis);
			}
			ret= stmt.executeUpdate();
			commitConnection(conn);
			logSQL(login, datasource, query, null);
		} catch(SQLDataException e) {
			//Trying to insert an "abnormaly" long content silently fails and does nothing here
		} catch(SQLException e) {
			ret= -1;
			rollbackConnection(conn);
			throw e;
		} catch(OutOfMemoryError e) {
			ret= -1;
			rollbackConnection(conn);
			throw new UpdateException("OUTOFMEMORY");
		} finally {
			if(bis!=null)
				try { bis.close(); } catch(IOException e) { }
			bis= null;
			if(stream!=null)
				try { stream.close(); } catch(IOException e) { }
			stream= null;
			if(stmt!=null)
				try { stmt.close(); } catch(SQLException e) { }
			stmt= null;
			closeConnection(datasource, conn);
		}
		return ret;
	}


	/************************************************************************
	 * Infos                                                                *
	 ************************************************************************/

	/**
	 * Get database vendor code
	 * @param datasource Optional datasource JNDI name (default or null for default one)
	 * @return Database vendor code (0 if no datasource)
	 * @throws Exception error
	 */
	public int getDBVendor(String datasource) throws Exception {
		DBSource ds= getDBSource(datasource);
		return (ds!=null) ? ds.m_dbvendor : 0;
	}

	/**
	 * Get database vendor name
	 * @param datasource Optional datasource JNDI name (default or null for default one)
	 * @return Vendor name
	 * @throws Exception error
	 */
	public String getDBVendorName(String datasource) throws Exception {
		DBSource ds= getDBSource(datasource);
		return (ds!=null) ? ds.m_dbvendorname : null;
	}

	/**
	 * Get database metadata
	 * @param datasource Optional datasource JNDI name (default or null for default one)
	 * @return Database metadata
	 * @throws Exception error
	 */
	public DatabaseMetaData getDBMetaData(String datasource) throws Exception {
		DBSource ds= getDBSource(datasource);
		return (ds!=null) ? ds.m_metadata : null;
	}

	/**
	 * Get current date of the database
	 * @param datasource Optional datasource JNDI name (default or null for default one)
	 * @return Date as a string in the database date format
	 * @throws Exception error
	 */
	public String getDBDate(String datasource) throws Exception {
		DBSource ds= getDBSource(datasource);
		return ds!=null ? simpleQuery(datasource, null, ds.m_datequery) : null;
	}

	/**
	 * Get now SQL function
	 * @param datasource Optional datasource JNDI name (default or null for default one)
	 * @return SQL function expression
	 * @throws Exception error
	 */
	public String getDBNow(String datasource) throws Exception {
		DBSource ds= getDBSource(datasource);
		return (ds!=null) ? ds.m_dbnow : null;
	}

	/**
	 * Get to-date SQL function
	 * @param datasource Optional datasource JNDI name (default or null for default one)
	 * @param date JDBC date representation
	 * @return SQL function expression or date
	 * @throws Exception error
	 */
	public String getDBToDate(String datasource, String date) throws Exception {
		DBSource ds= getDBSource(datasource);
		return (ds!=null) ? ds.m_dbtodate.replaceFirst("%DATE%", date) : null;
	}

	/**
	 * Get to-time SQL function
	 * @param datasource Optional datasource JNDI name (default or null for default one)
	 * @param time JDBC time representation
	 * @return SQL function expression or time
	 * @throws Exception error
	 */
	public String getDBToTime(String datasource, String time) throws Exception {
		DBSource ds= getDBSource(datasource);
		return (ds!=null) ? ds.m_dbtotime.replaceFirst("%TIME%", time) : null;
	}

	/**
	 * Get to-datetime SQL function
	 * @param datasource Optional datasource JNDI name (default or null for default one)
	 * @param datetime JDBC datetime representation
	 * @return SQL function expression or datetime
	 * @throws Exception error
	 */
	public String getDBToDatetime(String datasource, String datetime) throws Exception {
		DBSource ds= getDBSource(datasource);
		return (ds!=null) ? ds.m_dbtodatetime.replaceFirst("%DATETIME%", datetime) : null;
	}

	/**
	 * Get concat SQL function or operation for two strings
	 * @param datasource Optional datasource JNDI name (default or null for default one)
	 * @param str1 String 1 or expression
	 * @param str2 String 2 or expression
	 * @return SQL function expression or operation
	 * @throws Exception error
	 */
	public String getDBConcat(String datasource, String str1, String str2) throws Exception {
		DBSource ds= getDBSource(datasource);
		return (ds!=null) ? ds.m_dbconcat.replaceFirst("%STRING1%", str1).replaceFirst("%STRING2%", str2) : null;
	}

	/**
	 * Display a query explain plan
	 * @param datasource Optional datasource JNDI name (default or null for default one)
	 * @param query Query
	 */
	protected void explainPlan(String datasource, String query) {
		AppLog.log("DCOREDB001", this.getClass(), "explainPlan", (datasource==null?"":datasource+": ")+"table\ttype\tpossible_keys\tkey\tkey_len\tref\trows\tExtra");
		Connection conn= null;
		try {
			conn= getConnection(datasource);
			
			try (Statement stmt = conn.createStatement()) {
				try (ResultSet rst= stmt.executeQuery("explain " + query)) {
					if(rst!=null) {
						while(rst.next()) {
							String r = "";
							for(int i=0; i<8; i++) {
								r += rst.getString(i+1) + "\t";
							}
							AppLog.log("DCOREDB002", this.getClass(), "explainPlan", (datasource==null?"":datasource+": ")+r);
						}
					}
				}
			}
		} catch(SQLException e) {
			AppLog.log("ECOREDB001", this.getClass(), "explainPlan", (datasource==null?"":datasource+": ")+e.getMessage(), e);
		} finally {
			closeConnection(datasource, conn);
		}
	}


	/************************************************************************
	 * SQL                                                                  *
	 ************************************************************************/

	/**
	 * Log SQL queries by session
	 * @param login Login
	 * @param datasource Datasource JNDI name
	 * @param sql SQL request
	 * @param host Host variables as a list of ObjectField
	 */
	private void logSQL(String login, String datasource, String sql, List<ObjectField> host) {
		if(login==null && m_noLogSystem)
			return;
		if(login!=null && m_noLogUser)
			return;
		if(sql==null)
			return;
		if(sql.indexOf(" m_log ")>0)
			return;
		AppLog.logSQL(login, datasource, sql, host);
	}

	/**
	 * Log SQL queries by session
	 * @param login Login
	 * @param datasource Datasource JNDI name
	 * @param queries SQL queries list
	 */
	private void logSQL(String login, String datasource, List<String> queries) {
		if(queries==null)
			return;
		if(login==null && m_noLogSystem)
			return;
		if(login!=null && m_noLogUser)
			return;
		for(int i=0; i<queries.size(); i++) {
			logSQL(login, datasource, queries.get(i), null);
		}
	}


	/************************************************************************
	 * Schema                                                               *
	 ************************************************************************/

	/**
	 * Describe a table
	 * @param datasource Optional datasource JNDI name (default or null for default one)
	 * @param table Table name
	 * @return List of fields
	 * @throws Exception error
	 */
	public List<ObjectField> descTable(String datasource, String table) throws Exception {
		List<ObjectField> fields= new ArrayList<ObjectField>();
		Connection conn= null;

		try {
			conn= getConnection(datasource);

			DatabaseMetaData dbmdt= conn.getMetaData();

			// Table name (upper case for HSQL)
			if(getDBVendor(datasource)==1)
				table= table.toUpperCase();

			// For each column
			try (ResultSet rs= dbmdt.getColumns(conn.getCatalog(), null, table, null)) {
				while(rs.next()) {
					String COLUMN_NAME= rs.getString("COLUMN_NAME");
					int DATA_TYPE= rs.getInt("DATA_TYPE");
					int COLUMN_SIZE= rs.getInt("COLUMN_SIZE");
					int DECIMAL_DIGITS= rs.getInt("DECIMAL_DIGITS");
					String COLUMN_DEF= rs.getString("COLUMN_DEF");
					int ORDINAL_POSITION= rs.getInt("ORDINAL_POSITION");
					String IS_NULLABLE= rs.getString("IS_NULLABLE");

					// Skip columns already returned by the metadata
					boolean found= false;
					for(int i=0; !found && i<fields.size(); i++) {
						found= fields.get(i).getDBName().equals(COLUMN_NAME);
					}
					if(found) {
						AppLog.warning(this.getClass(), "descTable", (datasource==null?"":datasource+": ")+"Duplicate column in metadata (ignore): "+COLUMN_NAME, null, null);
						continue;
					}

					// Create object field
					ObjectField f= new ObjectField();
					String name= table+'_'+COLUMN_NAME;
					f.setName(name);
					f.setInput(name);
					f.setDisplay(name);
					f.setDBName(COLUMN_NAME);
					f.setRequired("NO".equals(IS_NULLABLE));
					f.setOrder(ORDINAL_POSITION*10);
					f.setDefault((COLUMN_DEF==null) ? "" : COLUMN_DEF);
					f.setVisibility(ObjectField.VIS_BOTH);
					f.setVisibilityDefault(3);
					f.setSearch(ObjectField.SEARCH_NONE);
					f.setUpdatable(ObjectField.UPD_ALWAYS);
					f.setUpdatableDefault(ObjectField.UPD_ALWAYS);

					mapType(DATA_TYPE, COLUMN_SIZE, DECIMAL_DIGITS, f);

					AppLog.info(this.getClass(), "descTable", (datasource==null?"":datasource+": ")+"Found column: "+COLUMN_NAME, null);
					fields.add(f);
				}
			}
		} catch(SQLException e) {
			AppLog.log("ECOREDB001", this.getClass(), "descTable", (datasource==null?"":datasource+": ")+"Error", e);
			fields= null;
		} finally {
			closeConnection(datasource, conn);
		}

		return fields;
	}

	private boolean mapType(int sqlType, int size, int prec, ObjectField f) {
		// Set type
		switch(sqlType) {
			// Long texts
			case Types.LONGNVARCHAR:
			case Types.LONGVARCHAR:
			case Types.CLOB:
			case Types.NCLOB:
				f.setType((size<256) ? ObjectField.TYPE_STRING : ObjectField.TYPE_LONG_STRING);
				f.setSize(size>0 ? size : 255);
				break;
			// Strings
			case Types.NCHAR:
			case Types.NVARCHAR:
			case Types.CHAR:
			case Types.VARCHAR:
				f.setType((size<256) ? ObjectField.TYPE_STRING : ObjectField.TYPE_LONG_STRING);
				f.setSize(size>0 ? size : 50);
				break;
			// Integers
			case Types.ROWID:
			case Types.TINYINT:
			case Types.BIGINT:
			case Types.INTEGER:
			case Types.SMALLINT:
				f.setType(ObjectField.TYPE_INT);
				f.setSize(size>0 ? size : 11);
				break;
			// Booleans
			case Types.BIT:
			case Types.BOOLEAN:
				f.setType(ObjectField.TYPE_BOOLEAN);
				f.setSize(1);
				break;
			// Binaries
			case Types.LONGVARBINARY:
			case Types.VARBINARY:
			case Types.BINARY:
			case Types.BLOB:
				f.setType(ObjectField.TYPE_DOC);
				f.setSize(11);
				break;
			// Decimals
			case Types.NUMERIC:
			case Types.DECIMAL:
				f.setType(ObjectField.TYPE_BIGDECIMAL);
				f.setSize(size>0 ? size : 11);
				f.setFloatPrecision(prec>0 ? prec : 2);
				break;
			// Floats
			case Types.FLOAT:
			case Types.REAL:
			case Types.DOUBLE:
				f.setType(ObjectField.TYPE_FLOAT);
				f.setSize(size>0 ? size : 11);
				f.setFloatPrecision(prec>0 ? prec : 2);
				break;
			// Date
			case Types.DATE:
				f.setType(ObjectField.TYPE_DATE);
				f.setSize(10);
				break;
			// Time
			case Types.TIME:
				f.setType(ObjectField.TYPE_TIME);
				f.setSize(8);
				break;
			// Datetime
			case Types.TIMESTAMP:
				f.setType(ObjectField.TYPE_DATETIME);
				f.setSize(19);
				break;
			// Other
			default:
				AppLog.error(this.getClass(), "setType", f.getName()+": Unable to map SQL type "+sqlType, null, null);
				return false;
		}
		return true;
	}

	/**
	 * Describe primary keys of a table
	 * @param datasource Optional datasource JNDI name (default or null for default one)
	 * @param table Table name
	 * @return List of primary key columns
	 * @throws Exception error
	 */
	public List<String> descPrimaryKey(String datasource, String table) throws Exception {
		List<String> cols= new ArrayList<String>();
		Connection conn= null;

		try {
			conn= getConnection(datasource);

			DatabaseMetaData dbmdt= conn.getMetaData();

			// Table name (upper case for HSQL)
			if(getDBVendor(datasource)==1)
				table= table.toUpperCase();

			// For each primary key column
			int vendor= getDBVendor(datasource);
			try (ResultSet pkey= dbmdt.getPrimaryKeys(conn.getCatalog(), null, (vendor==2 || vendor==3) ? table.trim() : table.trim().toUpperCase())) {
				Map<Short, String> pk= new HashMap<Short, String>();
				while(pkey.next()) {
					String COLUMN_NAME= pkey.getString("COLUMN_NAME");
					short KEY_SEQ= pkey.getShort("KEY_SEQ");
					pk.put(KEY_SEQ, COLUMN_NAME);
				}
				if(pk.isEmpty()) {
					AppLog.warning(this.getClass(), "descPrimaryKey", (datasource==null?"":datasource+": ")+"No primary key in table: "+table, null, null);
				} else {
					AppLog.info(this.getClass(), "descPrimaryKey", (datasource==null?"":datasource+": ")+"Found "+pk.size()+" primary key(s) in table: "+table, null);
					for(Short k : pk.keySet())
						cols.add(pk.get(k));
				}
			}
		} catch(SQLException e) {
			AppLog.log("ECOREDB001", this.getClass(), "descPrimaryKey", (datasource==null?"":datasource+": ")+"Error finding primary key(s) in table: "+table, e);
			cols= null;
		} finally {
			closeConnection(datasource, conn);
		}

		return cols;
	}

	/**
	 * Describe unique indexes of a table (can return false unique indexes)
	 * @param datasource Optional datasource JNDI name (default or null for default one)
	 * @param table Table name
	 * @return List of unique index columns (list of list of columns per index)
	 * @throws Exception error
	 */
	public List<List<String>> descUniqueIndexes(String datasource, String table) throws Exception {
		List<List<String>> list= new ArrayList<List<String>>();
		Connection conn= null;

		try {
			conn= getConnection(datasource);

			DatabaseMetaData dbmdt= conn.getMetaData();

			// Table name (upper case for HSQL)
			if(getDBVendor(datasource)==1)
				table= table.toUpperCase();

			// Values indexed by index name and ordinal position (supports composite multi columns unique indexes)
			Map<String, HashMap<Short, String>> uk= new HashMap<String, HashMap<Short, String>>();

			// For each unique index column
			try (ResultSet ukey= dbmdt.getIndexInfo(conn.getCatalog(), null, table, true, false)) {
				while(ukey.next()) {
					String INDEX_NAME= ukey.getString("INDEX_NAME");
					String COLUMN_NAME= ukey.getString("COLUMN_NAME");
					short ORDINAL_POSITION= ukey.getShort("ORDINAL_POSITION");

					if(INDEX_NAME!=null && ORDINAL_POSITION>0) { // Exclude false unique indexes
						HashMap<Short, String> u= uk.get(INDEX_NAME);
						if(u==null) { // New index
							u= new HashMap<Short, String>();
							uk.put(INDEX_NAME, u);
						}
						u.put(ORDINAL_POSITION, COLUMN_NAME);
					}
				}

				// For each unique index
				for(Map.Entry<String, HashMap<Short, String>> entry : uk.entrySet()) {
					String key= entry.getKey();
					AppLog.info(this.getClass(), "descUniqueIndexes", (datasource==null?"":datasource+": ")+"Found Unique Index: "+key, null);
					List<String> idx= new ArrayList<String>();
					HashMap<Short, String> u= entry.getValue();
					for(short i=0; i<u.size(); i++) {
						String col= u.get((short)(i+1));
						AppLog.info(this.getClass(), "descUniqueIndexes", (datasource==null?"":datasource+": ")+"Indexed field: "+col, null);
						idx.add(col);
					}
					list.add(idx);
				}
			}
		} catch(SQLException e) {
			AppLog.log("ECOREDB001", this.getClass(), "descUniqueIndexes", (datasource==null?"":datasource+": ")+"Error", e);
			list= null;
		} finally {
			closeConnection(datasource, conn);
		}

		return list;
	}

	/**
	 * Describe indexes of a table
	 * @param datasource Optional datasource JNDI name (default or null for default one)
	 * @param table Table name
	 * @return List of indexed columns
	 * @throws Exception error
	 */
	public List<String> descIndexes(String datasource, String table) throws Exception {
		List<String> list= new ArrayList<String>();
		Connection conn= null;

		try {
			conn= getConnection(datasource);

			DatabaseMetaData dbmdt= conn.getMetaData();

			// Table name (upper case for HSQL)
			if(getDBVendor(datasource)==1)
				table= table.toUpperCase();

			// For each index column
			try (ResultSet idx= dbmdt.getIndexInfo(conn.getCatalog(), null, table, false, false)) {
				while(idx.next()) {
					String COLUMN_NAME= idx.getString("COLUMN_NAME");
					AppLog.info(this.getClass(), "descIndexes", (datasource==null?"":datasource+": ")+"Simple indexed field: "+COLUMN_NAME, null);
					list.add(COLUMN_NAME);
				}
			}
		} catch(SQLException e) {
			AppLog.log("ECOREDB001", this.getClass(), "descIndexes", (datasource==null?"":datasource+": ")+"Error", e);
			list= null;
		} finally {
			closeConnection(datasource, conn);
		}

		return list;
	}

	/**
	 * Describe foreign keys of a table
	 * @param datasource Optional datasource JNDI name (default or null for default one)
	 * @param table Table name
	 * @return Foreign keys columns (Map[tablename, list of (primary column, foreign column)]
	 * @throws Exception error
	 */
	public Map<String,ArrayList<String[]>> descForeignKeys(String datasource, String table) throws Exception {
		Map<String,ArrayList<String[]>> h= new HashMap<String,ArrayList<String[]>>();
		Connection conn= null;

		try {
			conn= getConnection(datasource);

			DatabaseMetaData dbmdt= conn.getMetaData();

			// Table name (upper case for HSQL)
			if(getDBVendor(datasource)==1)
				table= table.toUpperCase();

			// Values indexed by foreign table name and key sequence (supports composite values)
			// TODO: two foreign keys on the same table pair are merged
			Map<String, HashMap<Short, String[]>> fk= new HashMap<String, HashMap<Short, String[]>>();

			// For each foreign key column
			try (ResultSet fkey= dbmdt.getExportedKeys(conn.getCatalog(), null, table)) {
				while(fkey.next()) {
					String PKCOLUMN_NAME= fkey.getString("PKCOLUMN_NAME");
					String FKTABLE_NAME= fkey.getString("FKTABLE_NAME");
					String FKCOLUMN_NAME= fkey.getString("FKCOLUMN_NAME");
					short KEY_SEQ= fkey.getShort("KEY_SEQ");

					String key= FKTABLE_NAME;
					HashMap<Short, String[]> k= fk.get(key);
					if(k==null) { // New link
						k= new HashMap<Short, String[]>();
						fk.put(key, k);
					}
					k.put(KEY_SEQ, new String[] { PKCOLUMN_NAME, FKCOLUMN_NAME });
				}

				// For each link
				for(Map.Entry<String, HashMap<Short, String[]>> entry : fk.entrySet()) {
					String key= entry.getKey();
					AppLog.info(this.getClass(), "descForeignKeys", (datasource==null?"":datasource+": ")+"Found Foreign Key: "+key, null);
					ArrayList<String[]> v= new ArrayList<String[]>();
					HashMap<Short, String[]> k= entry.getValue();
					for(short i=0; i<k.size(); i++) {
						String[] cols= k.get((short)(i+1));
						AppLog.info(this.getClass(), "descForeignKeys", datasource+" Between columns "+cols[0]+" and "+cols[1], null);
						v.add(cols);
					}
					h.put(key, v);
				}
			}
		} catch(SQLException e) {
			AppLog.log("ECOREDB001", this.getClass(), "descForeignKeys", (datasource==null?"":datasource+": ")+"Error", e);
			h= null;
		} finally {
			closeConnection(datasource, conn);
		}

		return h;
	}


	/************************************************************************
	 * Procedures                                                           *
	 ************************************************************************/

	/**
	 * <p>Call database procedure</p>
	 * @param datasource Optional datasource JNDI name (default or null for default one)
	 * @param login Login of the user executing the request
	 * @param procedure Procedure call (name)
	 * @param params Procedure parameter
	 * @return Execution status
	 * @throws Exception error
	 */
	public boolean callProcedure(String datasource, String login, String procedure, List<ObjectField> params) throws Exception {
	
		boolean ret= true;
	
		// Log query and host parameters
		if(AppLog.isDebug()) {
			AppLog.log("DCOREDB001", this.getClass(), "callProcedure", (datasource==null ? "" : datasource+": ")+procedure);
			for(int i=0; params!=null && i<params.size(); i++) {
				ObjectField f= params.get(i);
				AppLog.log("DCOREDB002", this.getClass(), "callProcedure", new String[] { f.getName(), f.getValue() });
			}
		}

		// Prepare JDBC call
		String sql= "call "+procedure;
		Connection conn= null;
		try {
			// Add params
			if(params!=null && !params.isEmpty()) {
				sql+= "(";
				for(int i=0; i<params.size(); i++) 
					sql+= (i>0?",":"")+"?";
				sql+= ")";
			}
			conn= getConnection(datasource);
			try (CallableStatement stmt= conn.prepareCall("{ "+sql+" }")) {
				// Set params
				for(int i=0; params!=null && i<params.size(); i++)
					setHost(stmt, (i+1), params.get(i));
				// Run call
				if(stmt.execute()) {
					// TODO get the rsultset but what to do with it ?
				}
				commitConnection(conn);
				logSQL(login, datasource, sql, params);
			}
		} catch(SQLException e) {
			ret= false;
			AppLog.log("ECOREDB001", this.getClass(), "callProcedure", (datasource==null?"":datasource+": ")+sql, e);
			rollbackConnection(conn);
		} finally {
			closeConnection(datasource, conn);
		}

		return ret;
	}


	/************************************************************************
	 * Database scripts                                                     *
	 ************************************************************************/	

	/**
	 * Drop index
	 * @param datasource Optional datasource JNDI name (default or null for default one)
	 * @param table The name of the table containing the index
	 * @param indexName The name of the index to drop
	 * @return Executed SQL query
	 * @throws Exception error
	 */
	public String dropIndex(String datasource, String table, String indexName) throws Exception {
		if(!Tool.isEmpty(table) && !Tool.isEmpty(indexName)) {
			String sql= "";
			int vendor= getDBVendor(datasource);
			if(vendor==1 || vendor==6 || vendor==7) {
				sql= "DROP INDEX "+indexName+" IF EXISTS";
			} else if(vendor==2) { // MySQL
				sql= "DROP INDEX "+indexName+" ON "+table;
			} else if(vendor==3) { // PostgreSQL
				sql= "DROP INDEX IF EXISTS "+indexName;
			} else if(vendor==4) { // Oracle
				int length = Grant.getSystemAdmin().getIntParameter("ORACLE_ALIAS_LENGTH", 30);
				if (indexName.length() > length) {
					indexName = indexName.substring(indexName.length()-length);
				}
				sql= "DROP INDEX "+indexName;
			} else if(vendor==5) { // MSSQL
				sql= "DROP INDEX "+table+"."+indexName;
			} else {
				sql= "DROP INDEX "+indexName;
			}

			update(datasource, null, sql);
			return sql;
		}
		return "";
	}

	/**
	 * Create index
	 * @param datasource Optional datasource JNDI name (default or null for default one)
	 * @param table The table on which the index will be created
	 * @param indexName The name of the index
	 * @param columns The columns contained in the index
	 * @param unique Should the index be unique
	 * @return Executed SQL query
	 * @throws Exception error
	 */
	public String createIndex(String datasource, String table, String indexName, List<String> columns, boolean unique) throws Exception {
		// If an argument is missing, do nothing
		if(!Tool.isEmpty(table) && !Tool.isEmpty(indexName) && !Tool.isEmpty(columns)) {
			int vendor= getDBVendor(datasource);

			if (vendor == 4) { // Oracle
				int length = Grant.getSystemAdmin().getIntParameter("ORACLE_ALIAS_LENGTH", 30);
				if (indexName.length() > length) {
					indexName = indexName.substring(indexName.length()-length);
				}
			}

			String sql= "CREATE"+(unique?" UNIQUE":"")+" INDEX "+indexName+" ON "+table+" (";

			for(int i=0; i<columns.size(); i++) {
				sql+= (i>0?",":"")+columns.get(i);
			}
			sql+= ")";

			update(datasource, null, sql);
			return sql;
		}
		return "";
	}
}
