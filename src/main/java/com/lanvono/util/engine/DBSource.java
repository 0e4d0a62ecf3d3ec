/*
 * Describes one named JDBC data source and the vendor-specific SQL fragments derived from its
 * database product name. init matches the start of the product string against known prefixes and
 * sets a vendor code, a vendor name and SQL templates; toJSONObject and toString expose a summary.
 * The templates carry placeholders such as %DATE%, %DATETIME% and %STRING1% for callers to
 * replace.
 */
package com.lanvono.util.engine;

import com.lanvono.util.AppLog;

import java.sql.DatabaseMetaData;

import javax.sql.DataSource;

import org.json.JSONObject;

/**
 * DB Source
 */
public class DBSource
{
	public String m_name = null;
	public DatabaseMetaData m_metadata = null;
	public DataSource m_datasource = null;
	public int m_dbvendor = 0;
	public String m_dbvendorname = null;
	public String m_dbnow = null;
	public String m_dbtodate = null;
	public String m_dbtotime = null;
	public String m_dbtodatetime = null;
	public String m_datequery = null;
	public String m_dbconcat = null;
	
	public DBSource(String name)
	{
		m_name = name;
	}
	
	/**
	 * Prefix matching is case sensitive, so the product name must already be lower case ("MySQL"
	 * matches no branch); a null product throws NullPointerException at the first startsWith.
	 */
	public void init(String product)
	{
		AppLog.globalLog("Initializing datasource " + m_name + " with database product name = [" + product + "]");
		
		if (product.startsWith("mysql")) {
			m_dbvendor = 2;
			m_dbvendorname = "mysql";
			
			m_dbnow = "now()";
			// This vendor takes date values as quoted literals, while the oracle branch wraps them
			// in to_date with explicit formats.
			m_dbtodate = "'%DATE%'";
			m_dbtotime = "'%TIME%'";
			m_dbtodatetime = "'%DATETIME%'";
			m_datequery = "select now()";
			// With %STRING1% = a and %STRING2% = b this yields concat(a, b); most other vendors
			// use a||b instead.
			m_dbconcat = "concat(%STRING1%, %STRING2%)";
		} else if (product.startsWith("oracle")) {
			m_dbvendor = 4;
			m_dbvendorname = "oracle";
			
			m_dbnow = "sysdate";
			m_dbtodate = "to_date('%DATE%', 'YYYY-MM-DD')";
			m_dbtotime = "to_date('%TIME%', 'HH24:MI:SS')";
			m_dbtodatetime = "to_date('%DATETIME%', 'YYYY-MM-DD HH24:MI:SS')";
			m_datequery = "select sysdate from dual";
			m_dbconcat = "%STRING1%||%STRING2%";
		} else if (product.startsWith("hsql")) {
			m_dbvendor = 1;
			m_dbvendorname = "hsqldb";
			
			m_dbnow = "current_timestamp";
			m_dbtodate = "'%DATE%'";
			m_dbtotime = "'%TIME%'";
			m_dbtodatetime = "'%DATETIME%'";
			// Reads from the m_system table, and distinct collapses its rows into a single
			// timestamp row.
			m_datequery = "select distinct current_timestamp from m_system";
			m_dbconcat = "%STRING1%||%STRING2%";
		} else if (product.startsWith("h2")) {
			m_dbvendor = 6;
			m_dbvendorname = "h2";
			
			m_dbnow = "current_timestamp";
			m_dbtodate = "'%DATE%'";
			m_dbtotime = "'%TIME%'";
			m_dbtodatetime = "'%DATETIME%'";
			m_datequery = "select current_timestamp";
			m_dbconcat = "%STRING1%||%STRING2%";
		} else if (product.startsWith("postgresql")) {
			m_dbvendor = 3;
			m_dbvendorname = "postgresql";
			
			m_dbnow = "current_timestamp";
			m_dbtodate = "'%DATE%'";
			m_dbtotime = "'%TIME%'";
			m_dbtodatetime = "'%DATETIME%'";
			m_datequery = "select current_timestamp";
			m_dbconcat = "%STRING1%||%STRING2%";
		} else if (product.startsWith("apache derby")) {
			m_dbvendor = 7;
			m_dbvendorname = "derby";
			
			m_dbnow = "current_timestamp";
			m_dbtodate = "'%DATE%'";
			m_dbtotime = "'%TIME%'";
			m_dbtodatetime = "'%DATETIME%'";
			m_datequery = "select current_timestamp";
			m_dbconcat = "%STRING1%||%STRING2%";
		} else if (product.startsWith("microsoft sql server")) {
			m_dbvendor = 5;
			m_dbvendorname = "mssql";
			
			m_dbnow = "current_timestamp";
			m_dbtodate = "'%DATE%'";
			m_dbtotime = "'%TIME%'";
			m_dbtodatetime = "'%DATETIME%'";
			m_datequery = "select current_timestamp";
			m_dbconcat = "concat(%STRING1%, %STRING2%)";
		} else {
			AppLog.globalError("Unknow database product: " + product);
		}
	}
	
	public JSONObject toJSONObject()
	{
		// org.json drops a key whose value is null, so vendorname is absent when init matched no
		// product.
		JSONObject json = new JSONObject()
								.put("name", m_name)
								.put("vendor", m_dbvendor)
								.put("vendorname", m_dbvendorname);
		// A null m_metadata or a failing metadata call skips the rest of the chain; if getURL
		// alone fails, driver is kept and url is left out.
		try {
			json.put("driver", m_metadata.getDriverName()).put("url", m_metadata.getURL());
		} catch(Exception e) {
			// Never mind
		}
		return json;
	}
	
	@Override
	public String toString()
	{
		return toJSONObject().toString();
	}
}
