/*
 * Implements GrantInterface mostly by forwarding each call to a GrantManagerEJB, and the cron
 * calls to a CronManagerEJB, with both looked up by JNDI name on every call. Most methods catch
 * any exception, log it through AppLog and return a fallback such as null, an empty string, an
 * empty list, 0 or false, so callers cannot always tell a failure from a real result. Query and
 * update methods pass the login held in the grant's data, which init stores. Object location
 * lookups cache their answers in the grant data's m_location map, and the three transaction
 * methods do nothing.
 */
package com.lanvono.util;

import com.lanvono.ejbs.CronManagerEJB;
import com.lanvono.ejbs.GrantManagerEJB;
import com.lanvono.util.tools.StringIntern;

import java.io.InputStream;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Default grant EJB remote interface implementation
 */
public class GrantEJB extends GrantInterface {
	private static final long serialVersionUID = 1L;

	/**
	 * The bean is looked up in the module's JNDI namespace on every call and no reference is kept
	 * in a field. A failed lookup is logged with the JNDI name and rethrown, so each caller's own
	 * catch block handles it and returns that caller's fallback value.
	 */
	private GrantManagerEJB getGrantManager() throws Exception {
		try {
			return (GrantManagerEJB)Globals.lookup("java:module/ejbGrantManager");
		} catch(Exception e) {
			AppLog.log("FCOREGR001", GrantEJB.class, "getGrantManager", new String[]{ "java:module/ejbGrantManager" }, e);
			throw e;
		}
	}
	
	/**
	 * The grant data is stored in g first and the session is logged in only after that. If
	 * loadGrant or the lookup throws, setData is skipped, g keeps whatever data it had, and the
	 * failure is logged with the login and session id. Later query and update methods read m_login
	 * from this data.
	 */
	@Override
	public void init(Grant g, String login, boolean web, String scope, SessionInfo info) {
		try {
			g.setData(getGrantManager().loadGrant(g, login, web, scope, info));
			AppLog.logSessionIn(g, "EJB");
		} catch(Exception e) {
			AppLog.log("FCOREGR002", getClass(), "init", new String[] { login, g.getSessionId() }, e, g);
		}
	}

	/**
	 * Returns null when the lookup or the manager call fails, the same value a caller would see
	 * for a group that cannot be loaded.
	 */
	@Override
	public GroupDB getGroup(String group) {
		try {
			return getGrantManager().getGroup(group);
		} catch(Exception e) {
			AppLog.log("ECOREDB001", getClass(), "getGroup", group, e, null);
		}
		return null;
	}

	/**
	 * The manager fills the list passed in instead of returning one. If it throws partway, the
	 * caller gets whatever entries were already added, which may be none, but never null.
	 */
	@Override
	public List<String> getGroupParents(String group) {
		List<String> v = new ArrayList<>();
		try {
			getGrantManager().getGroupParents(group, v);
		} catch(Exception e) {
			AppLog.log("ECOREDB001", getClass(), "getGroupParents", group, e, null);
		}
		return v;
	}

	/**
	 * Uses the same fill-in pattern as getGroupParents, so a failure yields an empty or partly
	 * filled list.
	 */
	@Override
	public List<String> getGroupChildren(String group) {
		List<String> v = new ArrayList<>();
		try {
			getGrantManager().getGroupChildren(group, v);
		} catch(Exception e) {
			AppLog.log("ECOREDB001", getClass(), "getGroupChildren", group, e, null);
		}
		return v;
	}

	/**
	 * Uses the same fill-in pattern as well, so the profile list is never null even when the
	 * manager call fails.
	 */
	@Override
	public List<String> getGroupProfile(String group) {
		List<String> v = new ArrayList<>();
		try {
			getGrantManager().getGroupProfile(group, v);
		} catch(Exception e) {
			AppLog.log("ECOREDB001", getClass(), "getGroupProfile", group, e, null);
		}
		return v;
	}

	@Override
	public List<String[]> query(Grant g, String datasource, String query, List<ObjectField> host, int limit) {
		try {
			return getGrantManager().query(datasource, g.getData().m_login, query, host, 0, 0, limit);
		} catch(Exception e) {
			AppLog.log("ECOREDB001", getClass(), "query", query, e, g);
		}
		return new ArrayList<>();
	}

	@Override
	public List<String[]> queryWithHead(Grant g, String datasource, String query, List<ObjectField> host, int limit) throws Exception {
		return getGrantManager().queryWithHead(datasource, g.getData().m_login, query, host, limit);
	}

	@Override
	public String simpleQuery(Grant g, String datasource, String query, List<ObjectField> host) {
		try {
			return getGrantManager().simpleQuery(datasource, g.getData().m_login, query, host);
		} catch(Exception e) {
			AppLog.log("ECOREDB001", getClass(), "simpleQuery", query, e, g);
		}
		return "";
	}

	@Override
	public String[] querySingleRow(Grant g, String datasource, String query, List<ObjectField> host) {
		try {
			return getGrantManager().querySingleRow(datasource, g.getData().m_login, query, host);
		} catch(Exception e) {
			AppLog.log("ECOREDB001", getClass(), "querySingleRow", query, e, g);
		}
		return null;
	}

	@Override
	public InputStream simpleBlob(Grant g, String datasource, String query, List<ObjectField> hosts, String path) {
		try {
			return getGrantManager().simpleBlob(datasource, g.getData().m_login, query, hosts, path);
		} catch(Exception e) {
			AppLog.log("ECOREDB001", getClass(), "simpleBlob", query, e, g);
		}
		return null;
	}

	/**
	 * Unlike the query methods, no login is passed to the manager. The grant is used only to tag
	 * the log entry.
	 */
	@Override
	public String getMaxId(Grant g, String datasource, String table) {
		try {
			return getGrantManager().getMaxId(datasource, table);
		} catch(Exception e) {
			AppLog.log("ECOREDB001", getClass(), "getMaxId", table, e, g);
		}
		return "";
	}

	@Override
	public String getMaxIdWhere(Grant g, String datasource, String table, String column, String where) {
		try {
			return getGrantManager().getMaxIdWhere(datasource, table, column, where);
		} catch(Exception e) {
			AppLog.log("ECOREDB001", getClass(), "getMaxIdWhere", table, e, g);
		}
	    return "";
	}

	/**
	 * Returns an empty string on failure, so callers building a new id from the result must check
	 * for "" before using it.
	 */
	@Override
	public String getNextIdForColumn(Grant g, String datasource, String table, String column) {
		try {
			return getGrantManager().getNextIdForColumn(datasource, table, column);
		} catch(Exception e) {
			AppLog.log("ECOREDB001", getClass(), "getNextIdForColumn", table, e, g);
		}
		return "";
	}

	@Override
	public String getNextValueForColumnWhere(Grant g, String datasource, String table, String column, String where) {
		try {
			return getGrantManager().getNextValueForColumnWhere(datasource, table, column, where);
		} catch(Exception e) {
			AppLog.log("ECOREDB001", getClass(), "getNextIdForColumn", table, e, g);
		}
		return "";
	}

	/**
	 * When the lookup or the manager fails, 0 is returned as the vendor code.
	 */
	@Override
	public int getDBVendor(Grant g, String datasource) {
		try {
			return getGrantManager().getDBVendor(datasource);
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "getDBVendor", "Error getting DB vendor", e, g);
			return 0;
		}
	}

	/**
	 * Returns null on failure, whereas the date and text helpers below return an empty string.
	 */
	@Override
	public String getDBVendorName(Grant g, String datasource) {
		try {
			return getGrantManager().getDBVendorName(datasource);
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "getDBVendor", "Error getting DB vendor name", e, g);
			return null;
		}
	}

	/**
	 * The metadata object is returned directly from the manager; null means the lookup or the call
	 * failed.
	 */
	@Override
	public DatabaseMetaData getDBMetaData(Grant g, String datasource) {
		try {
			return getGrantManager().getDBMetaData(datasource);
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "getMetaData", "Error getting DB metadata", e, g);
		    return null;
		}
	}

	@Override
	public String getDBDate(Grant g, String datasource) {
		try {
			return getGrantManager().getDBDate(datasource);
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "getDBDate", "Error getting DB date", e, g);
		    return "";
		}
	}

	@Override
	public String getDBNow(Grant g, String datasource) {
		try {
			return getGrantManager().getDBNow(datasource);
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "getDBNow", "Error getting DB now", e, g);
		    return "";
		}
	}

	/**
	 * The type, size and precision values pass through unchanged, and an empty string is returned
	 * if the manager cannot map them.
	 */
	@Override
	public String getDBColumnType(Grant g, String datasource, int type, int size, int prec) {
		try {
			return getGrantManager().getDBColumnType(datasource, type, size, prec);
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "getDBColumnType", "Error getting DB column type", e, g);
		    return "";
		}
	}

	@Override
	public String getDBToDate(Grant g, String datasource, String date) {
		try {
			return getGrantManager().getDBToDate(datasource, date);
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "getDBToDate", "Error getting DB date", e, g);
		    return "";
		}
	}

	@Override
	public String getDBToTime(Grant g, String datasource, String time) {
		try {
			return getGrantManager().getDBToTime(datasource, time);
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "getDBToTime", "Error getting DB date", e, g);
		    return "";
		}
	}

	@Override
	public String getDBToDatetime(Grant g, String datasource, String datetime) {
		try {
			return getGrantManager().getDBToDatetime(datasource, datetime);
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "getDBToDatetime", "Error getting DB datetime", e, g);
		    return "";
		}
	}

	@Override
	public String getDBConcat(Grant g, String datasource, String str1, String str2) {
		try {
			return getGrantManager().getDBConcat(datasource, str1, str2);
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "getDBConcat", "Error getting DB concatenation", e, g);
		    return "";
		}
	}

	/**
	 * An empty string is returned on failure, the same value a caller might get for an unset
	 * parameter.
	 */
	@Override
	public String getSystemParam(Grant g, String code) {
		try {
			return getGrantManager().getSystemParam(code);
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "getSystemParam", "Error giving system param:" + code, e, g);
			return "";
		}
	}

	/**
	 * Returns null on failure, unlike getSystemParam, which returns an empty string, so callers
	 * can tell a failed write apart.
	 */
	@Override
	public String setSystemParam(Grant g, String code, String value, boolean priv) {
		try {
			return getGrantManager().setSystemParam(code, value, priv);
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "setSystemParam", "Error setting "+(priv?"private ":"")+"system param " + code + "=" + value, e, g);
			return null;
		}
	}

	/**
	 * The SQLException catch must come before the general one, because Java rejects a catch that
	 * an earlier Exception catch makes unreachable. A SQL error is rethrown unless silent is set;
	 * with silent=true a constraint violation simply yields 0 and is not logged here. Any other
	 * exception, such as a failed lookup, is logged and yields 0 whatever silent is.
	 */
	@Override
	public int update(Grant g, String datasource, String query, List<ObjectField> host, boolean silent) throws SQLException {
		try {
			return getGrantManager().update(datasource, g.getData().m_login, query, host, silent);
		} catch(SQLException e) {
			if(!silent)	throw e;
			return 0;
		} catch(Exception e) {
			AppLog.log("ECOREDB001", getClass(), "update", query, e, g);
			return 0;
		}
	}

	/**
	 * The log entry holds the whole list of statements via toString. A failure yields 0, the same
	 * as a batch that changed no rows.
	 */
	@Override
	public int updateAll(Grant g, String datasource, List<String> queries) {
		try {
			return getGrantManager().updateAll(datasource, g.getData().m_login, queries);
		} catch(Exception e) {
			AppLog.log("ECOREDB001", getClass(), "updateAll", queries.toString(), e, g);
			return 0;
		}
	}

	@Override
	public boolean callProcedure(Grant g, String datasource, String procedure, List<ObjectField> params) {
		try {
			return getGrantManager().callProcedure(datasource, g.getData().m_login, procedure, params);
		} catch(Exception e) {
			AppLog.log("ECOREDB001", getClass(), "callProcedure", procedure, e, g);
			return false;
		}
	}

	/**
	 * Both the byte array and the stream are passed to the manager, which decides which one to
	 * use.
	 */
	@Override
	public int updateBlob(Grant g, String datasource, String query, byte[] data, InputStream src) {
		try {
			return getGrantManager().updateBlob(datasource, g.getData().m_login, query, data, src);
		} catch(Exception e) {
			AppLog.log("ECOREDB001", getClass(), "updateBlob", query, e, g);
			return 0;
		}
	}

	/**
	 * Returns false on failure, so a failed check looks the same as a table that does not exist.
	 */
	@Override
	public boolean checkTable(Grant g, String datasource, String table) {
		try {
			return getGrantManager().checkTable(datasource, table);
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "checkTable", "Unable to check table " + table, e, g);
			return false;
		}
	}

	@Override
	public boolean checkColumn(Grant g, String datasource, String table, String column) {
		try {
			return getGrantManager().checkColumn(datasource, table, column);
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "checkColumn", "Unable to check column " + table+"."+column, e, g);
			return false;
		}
	}

	/**
	 * Returns 0 on failure. The schema methods down to changeColumn all follow this pattern and
	 * log the table name involved.
	 */
	@Override
	public int createTable(Grant g, String datasource, String table, ObjectField rowIdField) {
		try {
			return getGrantManager().createTable(datasource, table, rowIdField);
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "createTable", "Unable to create table " + table, e, g);
			return 0;
		}
	}

	@Override
	public int renameTable(Grant g, String datasource, String oldname, String newname) {
		try {
			return getGrantManager().renameTable(datasource, oldname, newname);
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "renameTable", "Unable to rename table " + oldname + " to " + newname, e, g);
			return 0;
		}
	}

	@Override
	public int addColumn(Grant g, String datasource, String table, String column, int type, int size, int prec) {
		try {
			return getGrantManager().addColumn(datasource, table, column, type, size, prec);
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "addColumn", "Unable to add column " + table + "." + column, e, g);
			return 0;
		}
	}

	@Override
	public int changeColumn(Grant g, String datasource, String table, String oldcolumn, String newcolumn, int type, int size, int prec) {
		try {
			return getGrantManager().changeColumn(datasource, table, oldcolumn, newcolumn, type, size, prec);
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "changeColumn", "Unable to change column " + table + "." + oldcolumn+ " to " + table + "." + newcolumn, e, g);
			return 0;
		}
	}

	/**
	 * Unlike the schema methods above, createIndex and dropIndex log the failure and then rethrow
	 * it. They take no grant, so the log entry carries null instead.
	 */
	@Override
	public String createIndex(String datasource, String table, String indexName, List<String> columns, boolean uniq) throws Exception {
		try {
			return getGrantManager().createIndex(datasource, table, indexName, columns, uniq);
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "createIndex", "Unable to create index " + indexName, e, null);
			throw e;
		}
	}

	@Override
	public String dropIndex(String datasource, String table, String indexName) throws Exception {
		try {
			return getGrantManager().dropIndex(datasource, table, indexName);
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "dropIndex", "Unable to drop index " + indexName, e, null);
			throw e;
		}
	}

	/**
	 * The grant is not passed to the manager, and the failure is logged without it.
	 */
	@Override
	public Action loadAction(Grant g, String actionIdOrName) {
		try {
			return getGrantManager().loadAction(actionIdOrName);
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "loadAction", "Unable to get action " + actionIdOrName, e, null);
			return null;
		}
	}

	/**
	 * The cache flag passes through to the manager, which decides whether to use its cached copy
	 * of the field.
	 */
	@Override
	public ObjectField getField(Grant g, String name, ObjectField f, boolean cache) {
		try {
			return getGrantManager().getField(g, name, f, cache);
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "getField", "Unable to get field " + name, e, g);
			return null;
		}
	}

	@Override
	public List<ObjectDB> getObjectInstances(Grant g, String name, String param, String value) {
		try {
			return getGrantManager().getObjectInstances(g, name, param, value);
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "getObjectInstances", "Unable to get instances", e, g);
			return null;
		}

	}
	@Override
	public ObjectDB getObject(Grant g, String instance, String name) {
		try {
			return getGrantManager().getObject(g, instance, name);
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "getObject", "Unable to get object " + name + " instance " + instance, e, g);
			return null;
		}
	}

	/**
	 * Without a login this returns "" and skips both the cache and the manager. A cached location
	 * is returned directly. Otherwise the manager is asked and the name and location are stored
	 * interned through StringIntern.
	 */
	@Override
	public String getObjectLocation(Grant g, String name) {
		if(g.getData().m_login==null)	return "";
		String loc = g.getData().m_location.get(name);
		if(loc==null) {
			try {
				loc = getGrantManager().getObjectLocation(g, name);
				// The map entry is written only after the manager call succeeds. On an exception
				// nothing is cached and the next call asks the manager again.
				g.getData().m_location.put(StringIntern.getValue(name), StringIntern.getValue(loc));
			} catch(Exception e) {
				// This path does not log the exception, and the empty string becomes the result.
				loc = "";
			}
		}
		return loc;
	}
	@Override
	public ExternalObject getExternalObject(Grant g, String name) {
		try{
			return getGrantManager().getExternalObject(g, name);
		} catch(Exception e){
			AppLog.log("ECORED0001", getClass(), "getObject", "Unable to get external object " + name, e, g);
			return null;
		}
	}

	@Override
	public String getExternalObjectLocation(Grant g, String name) {
		if(g.getData().m_login==null)	return "";
		String loc = g.getData().m_location.get(name);
		if(loc==null) {
			try{
				loc = getGrantManager().getExternalObjectLocation(g, name);
				g.getData().m_location.put(StringIntern.getValue(name), StringIntern.getValue(loc));
			} catch(Exception e){
				loc = "";
			}
		}
		return loc;
	}

	@Override
	public void clearCache(Grant g, boolean memory, boolean serialized, int preCompile) {
		try {
			getGrantManager().clearCache(g, memory, serialized, preCompile);
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "clearCache", "Unable to clear cache", e, g);
		}
	}
	
	@Override
	public void clearCacheSession(Grant g) {
		try {
			getGrantManager().clearCacheSession(g.getLogin(), g.getSessionId());
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "clearCache", "Unable to clear cache", e, g);
		}
	}
	
	@Override
	public int[] getCacheInfo(Grant g) {
		try {
			return getGrantManager().getCacheInfo();
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "getCacheInfo", "Unable to get cache info", e, null);
			return null;
		}
	}

	@Override
	public void clearCache(Grant g, String login) {
		try {
			getGrantManager().clearCache(login);
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "clearCache", "Unable to clear cache for user " + login, e, g);
		}
	}

	@Override
	public void clearCache(Grant g, String object, String instance) {
		try {
			GrantManagerEJB gm = getGrantManager();
			gm.clearCache(object,instance);
			gm.loadSharedScripts(g);
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "clearCache", "Unable to clear " + object + " object from cache", e, g);
		}
	}

	@Override
	public void loadLogEvent(Grant g) {
		try {
			getGrantManager().loadLogEvent(g);
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "loadLogEvent", "Unable to (re)load log event", e, g);
		}
	}

	@Override
	public void loadDisposition(Grant g, String disp) {
		try {
			getGrantManager().loadDisposition(g, disp);
			AppLog.logSessionIn(g, "EJB");
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "loadDisposition", "Unable to (re)load disposition "+disp, e, g);
		}
	}

	@Override
	public void loadShortcuts(Grant g) {
		try {
			getGrantManager().loadShortcuts();
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "loadShortcuts", "Unable to (re)load shortcuts", e, g);
		}
	}

	@Override
	public void loadWebZones(Grant g) {
		try {
			getGrantManager().loadWebZones();
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "loadWebZones", "Unable to (re)load web zones", e, g);
		}
	}

	@Override
	public void loadResources(Grant g, String obj, String objId) {
		try {
			getGrantManager().loadResources(g,obj,objId);
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "loadResources", "Unable to (re)load resources", e, g);
		}
	}

	@Override
	public void loadSharedScripts(Grant g) {
		try {
			getGrantManager().loadSharedScripts(g);
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "loadResources", "Unable to (re)load shared scripts", e, g);
		}
	}

	@Override
	public void clearListOfValuesCache(Grant g) {
		try {
			getGrantManager().clearListCache();
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "clearListCache", "Unable to clear list cache", e, g);
		}
	}

	@Override
	public void clearListOfValuesCache(Grant g, String list) {
		try {
			getGrantManager().clearListCache(list);
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "clearListCache", "Unable to clear list cache for list " + list, e, g);
		}
	}

	@Override
	public ListOfValuesData loadListOfValues(Grant g, ListOfValues lov, String lang, String name) {
		try {
			return getGrantManager().loadList(lov, lang, name);
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "loadList", "Unable to load list "+name, e, g);
			return null;
		}
	}

	@Override
	public ListOfValuesData loadListOfValues(Grant g, ListOfValues lov, String name, String datasource, String sql) {
		try {
			return getGrantManager().loadList(lov, name, datasource, sql);
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "loadList", "Unable to load list "+name, e, g);
			return null;
		}
	}

	@Override
	public String getListOfValuesCode(Grant g, String list, String value, String lang) {
		try {
			return getGrantManager().getListCode(list, value, lang);
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "getListCode", "Unable to load list " + list + " and value " + value, e, g);
			return null;
		}
	}

	@Override
	public Map<String,ObjectFieldList.ListLink> getLinkedListsOfValues(Grant g, ObjectDB obj, ObjectFieldList flist) {		
		try {
			return getGrantManager().getLinkedLists(obj, flist);
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "getLinkedLists", "Unable to get linked lists for object "+obj.getName(), e, g);
			return null;
		}
	}

	@Override
	public View getView(String name) {
		try {
			return getGrantManager().getView(name);
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "getView", "Unable to get view " + name, e, null);
			return null;
		}
	}

	@Override
	public boolean changeScope(Grant g, String view) {
		try {
			return getGrantManager().changeScope(g, view);
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "changeScope", "Unable to change user scope: Login="+g.getLogin()+" Home="+view, e, g);
			return false;
		}
	}

	/**
	 * This method and the two below do nothing, so statements sent through update or updateAll
	 * between a begin and a commit are not grouped into one transaction here.
	 */
	@Override
	public void beginTransaction(String datasource) {
		// Dummy implementation
	}

	@Override
	public void commitTransaction(String datasource) {
		// Dummy implementation
	}

	@Override
	public void rollbackTransaction(String datasource) {
		// Dummy implementation
	}
	
	// Cron management wrapper

	private CronManagerEJB getCronManager() throws Exception {
		// Uses the same lookup-and-rethrow pattern as getGrantManager, with the cron manager's
		// JNDI name in the log entry.
		try {
			return (CronManagerEJB)Globals.lookup("java:module/ejbCronManager");
		} catch(Exception e) {
			AppLog.log("FCOREGR001", GrantEJB.class, "createCronManager", new String[]{ "java:module/ejbCronManager" }, e);
			throw e;
		}
	}

	@Override
	public boolean isCronStarted() {
		try {
			return getCronManager().isStarted();
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "isCronStarted", "Unable to check if cron is started", e, null);
			return false;
		}
	}

	@Override
	public boolean startCron(boolean lock) {
		try {
			getCronManager().start(lock);
			return true;
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "startCron", "Unable to start cron", e, null);
			return false;
		}
	}

	@Override
	public boolean stopCron(boolean unlock) {
		try {
			getCronManager().stop(unlock);
			return true;
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "stopCron", "Unable to stop cron", e, null);
			return false;
		}
	}
}
