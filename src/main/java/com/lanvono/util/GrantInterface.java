/*
 * Declares, as an abstract serializable class, the operations a grant backend must supply: loading
 * session metadata, queries and updates, named transactions, database vendor helpers, schema
 * changes, object and field lookup, cache and list-of-values handling, and cron control. Most
 * methods take the Grant they act for as first argument; group, view, transaction, index and cron
 * methods work by name, URL or flag alone. No method has a body, so subclasses define all
 * behaviour.
 */
package com.lanvono.util;

import java.io.InputStream;
import java.io.Serializable;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * Grant interface
 */
public abstract class GrantInterface implements Serializable {
	/**
	 * Fixed version id, so serialized instances stay compatible while this value is unchanged.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Receives the grant with its language, a flag, a storage cache class name and the session
	 * info; what each means is left to the implementation.
	 */
	public abstract void init(Grant g, String lang, boolean razGlobals, String storageCustomCacheClass, SessionInfo sessionInfo);

	public abstract void loadLogEvent(Grant g);
	public abstract void loadDisposition(Grant g, String name);
	public abstract void loadShortcuts(Grant g);
	public abstract void loadWebZones(Grant g);
	public abstract void loadResources(Grant g, String zoneGroup, String zoneName);
	public abstract void loadSharedScripts(Grant g);
	public abstract View getView(String name);
	public abstract boolean changeScope(Grant g, String scope);
	public abstract GroupDB getGroup(String name);
	public abstract List<String> getGroupParents(String name);
	public abstract List<String> getGroupChildren(String name);
	public abstract List<String> getGroupProfile(String name);
	/**
	 * The three transaction methods take only a name and no Grant, so the same name ties one begin
	 * to its commit or rollback.
	 */
	public abstract void beginTransaction(String name);
	public abstract void commitTransaction(String name);
	public abstract void rollbackTransaction(String name);

	/**
	 * SQL parameters travel as a single string; query also takes a language index and
	 * queryWithHead a row limit, and only the latter throws a checked exception.
	 */
	public abstract List<String[]> query(Grant g, String sql, String params, List<ObjectField> fields, int lang);
	public abstract List<String[]> queryWithHead(Grant g, String sql, String params, List<ObjectField> head, int max) throws Exception;
	public abstract String simpleQuery(Grant g, String sql, String params, List<ObjectField> fields);
	public abstract String[] querySingleRow(Grant g, String sql, String params, List<ObjectField> fields);
	public abstract InputStream simpleBlob(Grant g, String sql, String params, List<ObjectField> fields, String returnParam) throws Exception;
	/**
	 * Takes both a byte array and a stream for the blob content and returns an int count.
	 */
	public abstract int updateBlob(Grant g, String cmd, String params, byte[] blob, InputStream stream) throws Exception;

	/**
	 * The identifier helpers return strings, not numbers, and each takes a default value as well
	 * as its table or connector.
	 */
	public abstract String getMaxId(Grant g, String connector, String defaultValue);
	public abstract String getMaxIdWhere(Grant g, String table, String idField, String whereClause, String defaultValue);
	public abstract String getNextIdForColumn(Grant g, String connector, String defaultId, String idName);
	public abstract String getNextValueForColumnWhere(Grant g, String table, String column, String where, String defaultValue);

	/**
	 * Vendor and metadata lookups are keyed by connector name, so one grant can reach several
	 * databases.
	 */
	public abstract int getDBVendor(Grant g, String connector);
	public abstract String getDBVendorName(Grant g, String connector);
	public abstract DatabaseMetaData getDBMetaData(Grant g, String connector);
	public abstract String getDBDate(Grant g, String d);
	public abstract String getDBNow(Grant g, String d);
	/**
	 * The size, decimal count and varchar cap are passed as ints, separately from the SQL type
	 * name.
	 */
	public abstract String getDBColumnType(Grant g, String sqlType, int size, int dec, int maxVarChar);
	public abstract String getDBToDate(Grant g, String v, String format);
	public abstract String getDBToTime(Grant g, String v, String format);
	public abstract String getDBToDatetime(Grant g, String v, String format);
	public abstract String getDBConcat(Grant g, String field, String key, String maxVarCharSize);

	public abstract String getSystemParam(Grant g, String name);
	public abstract String setSystemParam(Grant g, String name, String value, boolean persistent);

	/**
	 * Only update declares SQLException; updateAll has no checked exception and takes a list of
	 * ids.
	 */
	public abstract int update(Grant g, String address, String id, List<ObjectField> values, boolean relativeField) throws SQLException;
	public abstract int updateAll(Grant g, String address, List<String> id);

	public abstract boolean callProcedure(Grant g, String name, String in, List<ObjectField> out);

	public abstract boolean checkTable(Grant g, String tableName, String connectorName);
	public abstract boolean checkColumn(Grant g, String tableName, String columnName, String connectorName);

	public abstract int createTable(Grant g, String name, String comment, ObjectField idField);
	public abstract int renameTable(Grant g, String oldName, String newName, String comment);
	public abstract int addColumn(Grant g, String table, String column, String dataType, int from, int to, int maxSize);
	public abstract int changeColumn(Grant g, String table, String oldName, String newName, String dataType, int from, int to, int maxSize);

	/**
	 * The index methods take a URL instead of a Grant and may throw any Exception.
	 */
	public abstract String createIndex(String url, String index, String table, List<String> ordo, boolean unique) throws Exception;
	public abstract String dropIndex(String url, String index, String table) throws Exception;

	public abstract List<ObjectDB> getObjectInstances(Grant g, String type, String connectorName, String cls);
	public abstract ObjectDB getObject(Grant grant, String objectName, String connectorName);
	public abstract String getObjectLocation(Grant grant, String objectName);
	public abstract ExternalObject getExternalObject(Grant grant, String objectName);
	public abstract String getExternalObjectLocation(Grant grant, String objectName);
	public abstract ObjectField getField(Grant grant, String objectName, ObjectField ref, boolean deep);
	public abstract Action loadAction(Grant grant, String id);

	/**
	 * Cache information comes back as a bare int array; the clearCache overloads select entries by
	 * flags, by name, or by name plus a metadata string.
	 */
	public abstract int[] getCacheInfo(Grant g);
	public abstract void clearCache(Grant g, boolean ref, boolean ui, int metadata);
	public abstract void clearCache(Grant g, String name);
	public abstract void clearCache(Grant g, String name, String metadata);
	public abstract void clearCacheSession(Grant g);

	public abstract void clearListOfValuesCache(Grant g);
	public abstract void clearListOfValuesCache(Grant g, String id);
	public abstract ListOfValuesData loadListOfValues(Grant g, ListOfValues lov, String sql, String systemSql);
	/**
	 * Same as the previous overload with an added login argument.
	 */
	public abstract ListOfValuesData loadListOfValues(Grant g, ListOfValues lov, String sql, String systemSql, String login);
	public abstract String getListOfValuesCode(Grant g, String connector, String sql, String queryType);
	public abstract Map<String, ObjectFieldList.ListLink> getLinkedListsOfValues(Grant g, ObjectDB object, ObjectFieldList fields);
	/**
	 * The cron start and stop calls return a boolean result and take a force flag.
	 */
	public abstract boolean isCronStarted();
	public abstract boolean startCron(boolean force);
	public abstract boolean stopCron(boolean force);
}
