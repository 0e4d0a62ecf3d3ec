/*
 * Implements the grant API by handing each call to one static GrantManager shared by every
 * instance; cron calls go to a shared static CronManager. Most methods wrap the delegate call in a
 * try/catch, log failures through AppLog with an error code and context, and return a fallback
 * (empty string, empty list, null, 0 or false), so callers cannot tell a failure from an empty
 * result without the log. queryWithHead, simpleBlob, updateBlob, createIndex and dropIndex instead
 * let the exception reach the caller. Calls made for a user read the login from g.getData(), so
 * init must have filled the grant data first. Object locations are cached per grant in the grant
 * data's location map.
 */
package com.lanvono.util;

import com.lanvono.util.engine.CronManager;
import com.lanvono.util.engine.GrantManager;
import com.lanvono.util.tools.StringIntern;

import java.io.InputStream;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Class implementing the grant API with direct connection to database.
 */
public class GrantDirect extends GrantInterface
{
	private static final long serialVersionUID = 1L;
	/**
	 * One static manager serves every GrantDirect instance, so any state it keeps is shared by all
	 * grants in the JVM.
	 */
	private static final GrantManager GRANT_MANAGER = new GrantManager();
	/**
	 * Used only by the cron methods isCronStarted, startCron and stopCron.
	 */
	private static final CronManager CRON_MANAGER = new CronManager();

	/**
	 * Loads the grant data for the login and stores it on g; the session-in log entry is written
	 * only if the load and setData succeed. On failure the error is logged with the login and
	 * session id, and g keeps whatever data it had before, which later calls that read
	 * g.getData().m_login rely on.
	 */
	@Override
	public void init(Grant g, String login, boolean web, String scope, SessionInfo info)
	{
		try
		{
			g.setData(GRANT_MANAGER.loadGrant(g, login, web, scope, info));
			AppLog.logSessionIn(g, "direct");
		}
		catch(Exception e)
		{
			AppLog.log("FCOREGR002", getClass(), "init", new String[]{login, g.getSessionId()}, e, g);
		}
	}

	@Override
	public GroupDB getGroup(String group)
	{
		return GRANT_MANAGER.getGroup(group);
	}
	@Override
	public List<String> getGroupParents(String group)
	{
		// A new list is built on every call and the manager appends the parents into it, so each
		// caller gets its own list.
		List<String> list = new ArrayList<>();
		GRANT_MANAGER.getGroupParents(group, list);
		return list;
	}
	@Override
	public List<String> getGroupChildren(String group)
	{
		// Same pattern as getGroupParents: the manager fills a list created here for this call.
		List<String> list = new ArrayList<>();
		GRANT_MANAGER.getGroupChildren(group, list);
		return list;
	}
	@Override
	public List<String> getGroupProfile(String group)
	{
		// Same pattern again, with the manager adding the group's profile entries.
		List<String> list = new ArrayList<>();
		GRANT_MANAGER.getGroupProfile(group, list);
		return list;
	}

	@Override
	public List<String[]> query(Grant g, String datasource, String query, List<ObjectField> host, int limit)
	{
		try
		{
			// The two zero arguments are fixed here and callers cannot set them through this
			// method; only the limit is passed on. On any failure an empty list is returned, so an
			// empty result can mean no rows or a logged error.
			return GRANT_MANAGER.query(datasource, g.getData().m_login, query, host, 0, 0, limit);
		}
		catch(Exception e)
		{
			AppLog.log("ECOREDB001", getClass(), "query", query, e, g);
			return new ArrayList<>();
		}
	}
	@Override
	public List<String[]> queryWithHead(Grant g, String datasource, String query, List<ObjectField> host, int limit) throws Exception
	{
		// No catch here, so any exception from the manager reaches the caller without being logged
		// by this class.
		return GRANT_MANAGER.queryWithHead(datasource, g.getData().m_login, query, host, limit);
	}
	@Override
	public String simpleQuery(Grant g, String datasource, String query, List<ObjectField> host)
	{
		try
		{
			// An empty string is returned on failure, the same value a query with an empty result
			// may give.
			return GRANT_MANAGER.simpleQuery(datasource, g.getData().m_login, query, host);
		}
		catch(Exception e)
		{
			AppLog.log("ECOREDB001", getClass(), "simpleQuery", query, e, g);
			return "";
		}
	}
	@Override
	public String[] querySingleRow(Grant g, String datasource, String query, List<ObjectField> host)
	{
		try
		{
			// Returns null on failure, so callers must null-check before indexing the row.
			return GRANT_MANAGER.querySingleRow(datasource, g.getData().m_login, query, host);
		}
		catch(Exception e)
		{
			AppLog.log("ECOREDB001", getClass(), "querySingleRow", query, e, g);
			return null;
		}
	}
	@Override
	public String getMaxId(Grant g, String datasource, String table)
	{
		try
		{
			// Unlike the query methods, no login is passed; g serves only as logging context.
			return GRANT_MANAGER.getMaxId(datasource, table);
		}
		catch(Exception e)
		{
			AppLog.log("ECOREDB001", getClass(), "getMaxId", table, e, g);
			return "";
		}
	}
	@Override
	public String getMaxIdWhere(Grant g, String datasource, String table, String column, String where)
	{
		try
		{
			return GRANT_MANAGER.getMaxIdWhere(datasource, table, column, where);
		}
		catch(Exception e)
		{
			AppLog.log("ECOREDB001", getClass(), "getMaxIdWhere", table, e, g);
			return "";
		}
	}
	@Override
	public String getNextIdForColumn(Grant g, String datasource, String table, String column)
	{
		try
		{
			return GRANT_MANAGER.getNextIdForColumn(datasource, table, column);
		}
		catch(Exception e)
		{
			AppLog.log("ECOREDB001", getClass(), "getNextIdForColumn", table, e, g);
			return "";
		}
	}
	@Override
	public String getNextValueForColumnWhere(Grant g, String datasource, String table, String column, String where)
	{
		try
		{
			// The "where" text goes to the manager unchanged alongside table and column.
			return GRANT_MANAGER.getNextValueForColumnWhere(datasource, table, column, where);
		}
		catch(Exception e)
		{
			AppLog.log("ECOREDB001", getClass(), "getNextIdForColumn", table, e, g);
			return "";
		}
	}
	@Override
	public int getDBVendor(Grant g, String datasource)
	{
		try
		{
			// Returns 0 when the vendor cannot be determined, so 0 also marks a failed lookup.
			return GRANT_MANAGER.getDBVendor(datasource);
		}
		catch(Exception e)
		{
			AppLog.log("ECORED0001", getClass(), "getDBVendor", "Error getting DB vendor", e, g);
			return 0;
		}
	}
	@Override
	public String getDBVendorName(Grant g, String datasource)
	{
		try
		{
			return GRANT_MANAGER.getDBVendorName(datasource);
		}
		catch(Exception e)
		{
			AppLog.log("ECORED0001", getClass(), "getDBVendor", "Error getting DB vendor name", e, g);
			return null;
		}
	}
	@Override
	public DatabaseMetaData getDBMetaData(Grant g, String datasource)
	{
		try
		{
			// Returns null on failure; callers must check before reading metadata.
			return GRANT_MANAGER.getDBMetaData(datasource);
		}
		catch(Exception e)
		{
			AppLog.log("ECORED0001", getClass(), "getMetaData", "Error getting DB metadata", e, g);
			return null;
		}
	}
	@Override
	public String getDBDate(Grant g, String datasource)
	{
		try
		{
			return GRANT_MANAGER.getDBDate(datasource);
		}
		catch(Exception e)
		{
			AppLog.log("ECORED0001", getClass(), "getDBDate", "Error getting DB date", e, g);
			return "";
		}
	}
	@Override
	public String getDBNow(Grant g, String datasource)
	{
		try
		{
			return GRANT_MANAGER.getDBNow(datasource);
		}
		catch(Exception e)
		{
			AppLog.log("ECORED0001", getClass(), "getDBNow", "Error getting DB now", e, g);
			return "";
		}
	}
	@Override
	public String getDBColumnType(Grant g, String datasource, int type, int size, int prec)
	{
		try
		{
			// The type, size and precision are passed unchanged to the manager, which builds the
			// column type text for the datasource.
			return GRANT_MANAGER.getDBColumnType(datasource, type, size, prec);
		}
		catch(Exception e)
		{
			AppLog.log("ECORED0001", getClass(), "getDBNow", "Error getting DB column type", e, g);
			return "";
		}
	}
	@Override
	public String getDBToDate(Grant g, String datasource, String datum)
	{
		try
		{
			// The datum text is passed through for the manager to wrap in the datasource's date
			// conversion; an empty string signals failure.
			return GRANT_MANAGER.getDBToDate(datasource, datum);			
		}
		catch(Exception e)
		{
			AppLog.log("ECORED0001", getClass(), "getDBToDate", "Error getting DB date", e, g);
			return "";
		}
	}
	@Override
	public String getDBToTime(Grant g, String datasource, String datum)
	{
		try
		{
			return GRANT_MANAGER.getDBToTime(datasource, datum);			
		}
		catch(Exception e)
		{
			AppLog.log("ECORED0001", getClass(), "getDBToTime", "Error getting DB date", e, g);
			return "";
		}
	}
	@Override
	public String getDBToDatetime(Grant g, String datasource, String datum)
	{
		try
		{
			return GRANT_MANAGER.getDBToDatetime(datasource, datum);			
		}
		catch(Exception e)
		{
			AppLog.log("ECORED0001", getClass(), "getDBToDatetime", "Error getting DB datetime", e, g);
			return "";
		}
	}
	@Override
	public String getDBConcat(Grant g, String datasource, String segment, String concat)
	{
		try
		{
			return GRANT_MANAGER.getDBConcat(datasource, segment, concat);			
		}
		catch(Exception e)
		{
			AppLog.log("ECORED0001", getClass(), "getDBConcat", "Error getting DB concatenation", e, g);
			return "";
		}
	}
	@Override
	public String getSystemParam(Grant g, String code)
	{
		try
		{
			// An empty string is returned both for errors and possibly for unset params; the code
			// is added to the logged message.
			return GRANT_MANAGER.getSystemParam(code);
		}
		catch(Exception e)
		{
			AppLog.log("ECORED0001", getClass(), "getSystemParam", "Error giving system param:" + code, e, g);
			return "";
		}
	}
	@Override
	public String setSystemParam(Grant g, String code, String value, boolean priv)
	{
		try
		{
			// Returns null on failure, which lets callers tell a failed write apart from any
			// string the manager returns.
			return GRANT_MANAGER.setSystemParam(code, value, priv);
		}
		catch(Exception e)
		{
			// Private parameter values are not written to the log
			AppLog.log("ECORED0001", getClass(), "setSystemParam", "Error setting " + (priv ? "private " : "") + "system param " + code + "=" + (priv ? "***" : value), e, g);
			return null;
		}
	}
	@Override
	public int update(Grant g, String datasource, String query, List<ObjectField> host, boolean silent) throws SQLException
	{
		// ret stays 0 unless the manager returns, so every failure path below yields 0.
		int ret = 0;
		try
		{
			ret = GRANT_MANAGER.update(datasource, g.getData().m_login, query, host, silent);
		}
		catch(SQLException e)
		{
			// With silent set, the SQLException goes to the caller unlogged; without it, the
			// exception is dropped and 0 is returned. Other exception types are logged whatever
			// silent is.
			if(silent) throw e;
			// Else silently return 0
		}
		catch(Exception e)
		{
			AppLog.log("ECOREDB001", getClass(), "update", query, e, g);
		}
		return ret;
	}
	@Override
	public int updateAll(Grant g, String datasource, List<String> queries)
	{
		try
		{
			// The whole list goes to the manager in one call; on failure the list's text is logged
			// and 0 is returned.
			return GRANT_MANAGER.updateAll(datasource, g.getData().m_login, queries);
		}
		catch(Exception e)
		{
			AppLog.log("ECOREDB001", getClass(), "updateAll", queries.toString(), e, g);
			return 0;
		}
	}
	@Override
	public boolean callProcedure(Grant g, String datasource, String procedure, List<ObjectField> params)
	{
		try
		{
			// Returns false on failure; the procedure name is what gets logged.
			return GRANT_MANAGER.callProcedure(datasource, g.getData().m_login, procedure, params);
		}
		catch(Exception e)
		{
			AppLog.log("ECOREDB001", getClass(), "callProcedure", procedure, e, g);
			return false;
		}
	}
	@Override
	public InputStream simpleBlob(Grant g, String datasource, String query, List<ObjectField> hosts, String path) throws Exception
	{
		try
		{
			// Failures are logged here and then rethrown, so the caller still sees the exception.
			return GRANT_MANAGER.simpleBlob(datasource, g.getData().m_login, query, hosts, path);
		}
		catch(Exception e)
		{
			AppLog.log("ECOREDB001", getClass(), "simpleBlob", query, e, g);
			throw e;
		}
	}
	@Override
	public int updateBlob(Grant g, String datasource, String query, byte[] data, InputStream src) throws Exception
	{
		try
		{
			// Either the byte array or the stream is handed on with the query; errors are logged
			// and rethrown as in simpleBlob.
			return GRANT_MANAGER.updateBlob(datasource, g.getData().m_login, query, data, src);
		}
		catch(Exception e)
		{
			AppLog.log("ECOREDB001", getClass(), "updateBlob", query, e, g);
			throw e;
		}
	}
	
	
	/*
	 * DATA DEFINITION STATEMENTS (DDL)
	 */

	@Override
	public boolean checkTable(Grant g, String datasource, String table)
	{
		try
		{
			// False is returned both when the table is absent and when the check itself fails.
			return GRANT_MANAGER.checkTable(datasource, table);
		}
		catch(Exception e)
		{
			AppLog.log("ECORED0001", getClass(), "checkTable", "Unable to check table " + table, e, g);
			return false;
		}
	}
	
	@Override
	public boolean checkColumn(Grant g, String datasource, String table, String column)
	{
		try
		{
			// As with checkTable, false covers both a missing column and a failed check.
			return GRANT_MANAGER.checkColumn(datasource, table, column);
		}
		catch(Exception e)
		{
			AppLog.log("ECORED0001", getClass(), "checkColumn", "Unable to check column " + table + "." + column, e, g);
			return false;
		}
	}

	@Override
	public int createTable(Grant g, String datasource, String table, ObjectField row_id)
	{
		try
		{
			// Returns 0 on failure; row_id is passed unchanged to the manager.
			return GRANT_MANAGER.createTable(datasource, table, row_id);
		}
		catch(Exception e)
		{
			AppLog.log("ECORED0001", getClass(), "createTable", "Unable to create table " + table, e, g);
			return 0;
		}
	}
	
	@Override
	public int renameTable(Grant g, String datasource, String old_name, String new_name)
	{
		try
		{
			return GRANT_MANAGER.renameTable(datasource, old_name, new_name);
		}
		catch(Exception e)
		{
			AppLog.log("ECORED0001", getClass(), "renameTable", "Unable to rename table " + old_name + " to " + new_name, e, g);
			return 0;
		}
	}
	
	@Override
	public int addColumn(Grant g, String datasource, String table, String column, int type, int size, int precision)
	{
		try
		{
			// Returns 0 on failure; type, size and precision go straight to the manager.
			return GRANT_MANAGER.addColumn(datasource, table, column, type, size, precision);
		}
		catch(Exception e)
		{
			AppLog.log("ECORED0001", getClass(), "addColumn", "Unable to add column " + table + "." + column, e, g);
			return 0;
		}
	}
	
	@Override
	public int changeColumn(Grant g, String datasource, String table, String oldcolumn, String newcolumn, int type, int size, int precision)
	{
		try
		{
			// Renaming and retyping are one manager call; 0 is returned on failure.
			return GRANT_MANAGER.changeColumn(datasource, table, oldcolumn, newcolumn, type, size, precision);
		}
		catch(Exception e)
		{
			AppLog.log("ECORED0001", getClass(), "changeColumn",
					"Unable to change column " + table + "." + oldcolumn + " to " + table + "." + newcolumn, e, g);
			return 0;
		}
	}
	
	@Override
	public String createIndex(String datasource, String table, String name, List<String> columns, boolean unique) throws Exception
	{
		try
		{
			// There is no Grant parameter, so the log entry has no grant context; the exception is
			// then rethrown.
			return GRANT_MANAGER.createIndex(datasource, table, name, columns, unique);
		}
		catch(Exception e)
		{
			AppLog.log("ECORED0001", getClass(), "createIndex", "Unable to create index " + name, e, null);
			throw e;
		}
	}

	@Override
	public String dropIndex(String datasource, String table, String name) throws Exception
	{
		try
		{
			// Same as createIndex: logged without grant context, then rethrown.
			return GRANT_MANAGER.dropIndex(datasource, table, name);
		}
		catch(Exception e)
		{
			AppLog.log("ECORED0001", getClass(), "dropIndex", "Unable to drop index " + name, e, null);
			throw e;
		}
	}
	
	
	/*
	 * METAMODEL
	 */
	
	@Override
	public Action loadAction(Grant g, String name)
	{
		try
		{
			// Only the name is used; the failure is logged with null as the grant.
			return GRANT_MANAGER.loadAction(name);
		}
		catch(Exception e)
		{
			AppLog.log("ECORED0001", getClass(), "loadAction", "Unable to get action " + name, e, null);
			return null;
		}
	}
	
	@Override
	public ObjectField getField(Grant g, String name, ObjectField field, boolean cache)
	{
		try
		{
			// g and the cache flag go to the manager, which decides whether a cached field may be
			// used.
			return GRANT_MANAGER.getField(g, name, field, cache);
		}
		catch(Exception e)
		{
			AppLog.log("ECORED0001", getClass(), "getField", "Unable to get field " + name, e, g);
			return null;
		}
	}
	
	@Override
	public List<ObjectDB> getObjectInstances(Grant g, String name, String filter, String value)
	{
		try
		{
			// Returns null on failure, not an empty list, so callers must null-check.
			return GRANT_MANAGER.getObjectInstances(g, name, filter, value);
		}
		catch(Exception e)
		{
			AppLog.log("ECORED0001", getClass(), "getObjectInstances", "Unable to get instances", e, g);
			return null;
		}
	}
	
	@Override
	public ObjectDB getObject(Grant g, String instance, String name)
	{
		try
		{
			return GRANT_MANAGER.getObject(g, instance, name);
		}
		catch(Exception e)
		{
			AppLog.log("ECORED0001", getClass(), "getObject", "Unable to get object " + name + " instance " + instance, e, g);
			return null;
		}
	}
	
	@Override
	public String getObjectLocation(Grant g, String name)
	{
		// A grant with no login gets an empty string at once, without using the cache or the
		// manager.
		if(g.getData().m_login == null)
			return "";

		// Per-grant cache: for a name not yet seen, the manager is asked once and the result
		// stored, and later calls for that name return the stored value. The same map is used by
		// getExternalObjectLocation, keyed by name alone.
		String loc = g.getData().m_location.get(name);
		if(loc == null)
		{
			try
			{
				loc = GRANT_MANAGER.getObjectLocation(g, name);
				g.getData().m_location.put(StringIntern.getValue(name), StringIntern.getValue(loc));
			}
			catch(Exception e)
			{
				// On failure nothing is logged or cached, so the next call for the same name asks
				// the manager again.
				loc = "";
			}
		}
		return loc;	
	}
	
	@Override
	public ExternalObject getExternalObject(Grant g, String name)
	{
		try
		{
			return GRANT_MANAGER.getExternalObject(g, name);
		}
		catch(Exception e)
		{
			AppLog.log("ECORED0001", getClass(), "getObject", "Unable to get external object " + name, e, g);
			return null;
		}
	}
	
	@Override
	public String getExternalObjectLocation(Grant g, String name)
	{
		if(g.getData().m_login == null)
			return "";

		// Shares the m_location map with getObjectLocation, so an entry cached by either method is
		// returned by both for the same name.
		String loc = g.getData().m_location.get(name);
		if(loc == null)
		{
			try
			{
				loc = GRANT_MANAGER.getExternalObjectLocation(g, name);
				g.getData().m_location.put(StringIntern.getValue(name), StringIntern.getValue(loc));
			}
			catch(Exception e)
			{
				// As in getObjectLocation, a failure returns an empty string and leaves the map
				// unchanged.
				loc = "";
			}
		}
		return loc;	
	}
	
	@Override
	public void clearCache(Grant g, boolean memory, boolean serialized, int preCompile)
	{
		try
		{
			// The memory, serialized and preCompile settings are passed unchanged to the manager
			// together with g.
			GRANT_MANAGER.clearCache(g, memory, serialized, preCompile);
		}
		catch(Exception e)
		{
			AppLog.log("ECORED0001", getClass(), "clearCache", "Unable to clear cache", e, g);
		}
	}

	@Override
	public void clearCacheSession(Grant g)
	{
		try
		{
			// Only the login and session id from g are passed, so the manager clears entries for
			// this one session.
			GRANT_MANAGER.clearCacheSession(g.getLogin(), g.getSessionId());
		}
		catch(Exception e)
		{
			AppLog.log("ECORED0001", getClass(), "clearCache", "Unable to clear cache", e, g);
		}
	}

	@Override
	public int[] getCacheInfo(Grant g)
	{
		try
		{
			// Returns null on failure; the failure is logged without grant context.
			return GRANT_MANAGER.getCacheInfo();
		}
		catch(Exception e)
		{
			AppLog.log("ECORED0001", getClass(), "getCacheInfo", "Unable to get cache info", e, null);
			return null;
		}
	}

	@Override
	public void clearCache(Grant g, String login)
	{
		try
		{
			// Clears cached data for the given login, which need not be the login of g.
			GRANT_MANAGER.clearCache(login);
		}
		catch(Exception e)
		{
			AppLog.log("ECORED0001", getClass(), "clearCache", "Unable to clear cache for user " + login, e, g);
		}
	}
	
	@Override
	public void clearCache(Grant g, String object, String instance)
	{
		try
		{
			// Clears one object and instance pair from the cache.
			GRANT_MANAGER.clearCache(object, instance);
		}
		catch(Exception e)
		{
			AppLog.log("ECORED0001", getClass(), "clearCache", "Unable to clear " + object + " object from cache", e, g);
		}
	}
	
	@Override
	public void loadLogEvent(Grant g)
	{
		try
		{
			// Errors are logged and swallowed, so a failed reload leaves the caller unaware.
			GRANT_MANAGER.loadLogEvent(g);
		}
		catch(Exception e)
		{
			AppLog.log("ECORED0001", getClass(), "loadLogEvent", "Unable to (re)load log event", e, g);
		}
	}
	@Override
	public void loadDisposition(Grant g, String disp)
	{
		try
		{
			GRANT_MANAGER.loadDisposition(g, disp);
		}
		catch(Exception e)
		{
			AppLog.log("ECORED0001", getClass(), "loadDisposition", "Unable to (re)load disposition " + disp, e, g);
		}
	}
	@Override
	public void loadShortcuts(Grant g)
	{
		try
		{
			// The manager call takes no grant; g is used only for logging.
			GRANT_MANAGER.loadShortcuts();
		}
		catch(Exception e)
		{
			AppLog.log("ECORED0001", getClass(), "loadShortcuts", "Unable to (re)load shortcuts", e, g);
		}
	}
	@Override
	public void loadWebZones(Grant g)
	{
		try
		{
			// Like loadShortcuts, g serves only as logging context.
			GRANT_MANAGER.loadWebZones();
		}
		catch(Exception e)
		{
			AppLog.log("ECORED0001", getClass(), "loadWebZones", "Unable to (re)load web zones", e, g);
		}
	}
	@Override
	public void loadResources(Grant g, String type, String id)
	{
		try
		{
			// The type and id pick what the manager reloads; failures are only logged.
			GRANT_MANAGER.loadResources(g, type, id);
		}
		catch(Exception e)
		{
			AppLog.log("ECORED0001", getClass(), "loadResources", "Unable to (re)load resources", e, g);
		}
	}
	@Override
	public void loadSharedScripts(Grant g)
	{
		try
		{
			GRANT_MANAGER.loadSharedScripts(g);
		}
		catch(Exception e)
		{
			AppLog.log("ECORED0001", getClass(), "loadResources", "Unable to (re)load shared scripts", e, g);
		}
	}
	
	@Override
	public void clearListOfValuesCache(Grant g)
	{
		try
		{
			// With no list name, the manager clears the list cache as a whole.
			GRANT_MANAGER.clearListCache();
		}
		catch(Exception e)
		{
			AppLog.log("ECORED0001", getClass(), "clearListCache", "Unable to clear list cache", e, g);
		}
	}
	@Override
	public void clearListOfValuesCache(Grant g, String list)
	{
		try
		{
			// Clears a single list by name.
			GRANT_MANAGER.clearListCache(list);
		}
		catch(Exception e)
		{
			AppLog.log("ECORED0001", getClass(), "clearListCache", "Unable to clear list cache for list " + list, e, g);
		}
	}
	@Override
	public ListOfValuesData loadListOfValues(Grant g, ListOfValues lov, String lang, String obj)
	{
		try
		{
			// Returns null on failure; obj is the value named in the log message.
			return GRANT_MANAGER.loadList(lov, lang, obj);
		}
		catch(Exception e)
		{
			AppLog.log("ECORED0001", getClass(), "loadList", "Unable to load list " + obj, e, g);
			return null;
		}
	}
	@Override
	public ListOfValuesData loadListOfValues(Grant g, ListOfValues lov, String name, String datasource, String sql)
	{
		try
		{
			// Builds the list from the given datasource and SQL; null on failure.
			return GRANT_MANAGER.loadList(lov, name, datasource, sql);
		}
		catch(Exception e)
		{
			AppLog.log("ECORED0001", getClass(), "loadList", "Unable to load list " + name, e, g);
			return null;
		}
	}
	@Override
	public String getListOfValuesCode(Grant g, String list, String value, String lang)
	{
		try
		{
			// Returns null on failure, not an empty string.
			return GRANT_MANAGER.getListCode(list, value, lang);
		}
		catch(Exception e)
		{
			AppLog.log("ECORED0001", getClass(), "getListCode", "Unable to load list " + list + " and value " + value, e, g);
			return null;
		}
	}
	@Override
	public Map<String, ObjectFieldList.ListLink> getLinkedListsOfValues(Grant g, ObjectDB o, ObjectFieldList fl)
	{
		try
		{
			// The catch reads o.getName() to build its message.
			return GRANT_MANAGER.getLinkedLists(o, fl);
		}
		catch(Exception e)
		{
			AppLog.log("ECORED0001", getClass(), "getLinkedLists", "Unable to get linked lists for object " + o.getName(), e, g);
			return null;
		}
	}
	
	@Override
	public boolean isCronStarted()
	{
		try
		{
			// A failed check is reported as not started.
			return CRON_MANAGER.isStarted();
		}
		catch(Exception e)
		{
			AppLog.log("ECORED0001", getClass(), "isCronStarted", "Unable to check if cron is started", e, null);
			return false;
		}
	}
	@Override
	public boolean startCron(boolean lock)
	{
		try
		{
			// true means only that start returned without throwing; lock is passed through
			// unchanged.
			CRON_MANAGER.start(lock);
			return true;
		}
		catch(Exception e)
		{
			AppLog.log("ECORED0001", getClass(), "startCron", "Unable to start cron", e, null);
			return false;
		}
	}
	@Override
	public boolean stopCron(boolean unlock)
	{
		try
		{
			// As with startCron, true means stop returned without throwing.
			CRON_MANAGER.stop(unlock);
			return true;
		}
		catch(Exception e)
		{
			AppLog.log("ECORED0001", getClass(), "stopCron", "Unable to stop cron", e, null);
			return false;
		}
	}
	
	@Override
	public View getView(String name)
	{
		// No catch, so exceptions from the manager reach the caller.
		return GRANT_MANAGER.getView(name);
	}
	
	@Override
	public boolean changeScope(Grant g, String view)
	{
		try
		{
			// g is passed to the manager, which changes the user's scope to the given view; false
			// on failure, with login and view logged.
			return GRANT_MANAGER.changeScope(g, view);
		}
		catch(Exception e)
		{
			AppLog.log("ECORED0001", getClass(), "changeScope", "Unable to change user scope: Login=" + g.getLogin() + " Home=" + view, e, g);
			return false;
		}
	}

	@Override
	public void beginTransaction(String datasource)
	{
		// Unlike most methods here, the transaction calls have no catch and no logging, so manager
		// exceptions propagate directly.
		GRANT_MANAGER.beginTransaction(datasource);
	}
	
	@Override
	public void commitTransaction(String datasource)
	{
		// Delegates straight to the manager for the same datasource name.
		GRANT_MANAGER.commitTransaction(datasource);
	}
	
	@Override
	public void rollbackTransaction(String datasource)
	{
		// Delegates straight to the manager, with no catch.
		GRANT_MANAGER.rollbackTransaction(datasource);
	}
}
