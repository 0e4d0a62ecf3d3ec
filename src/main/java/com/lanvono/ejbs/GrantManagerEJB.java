package com.lanvono.ejbs;

import com.lanvono.util.Action;
import com.lanvono.util.ExternalObject;
import com.lanvono.util.Grant;
import com.lanvono.util.GrantData;
import com.lanvono.util.GroupDB;
import com.lanvono.util.ListOfValues;
import com.lanvono.util.ListOfValuesData;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.ObjectFieldList;
import com.lanvono.util.SessionInfo;
import com.lanvono.util.View;

import java.io.InputStream;
import java.sql.DatabaseMetaData;
import java.util.List;
import java.util.Map;

/**
 * Grant manager EJB local interface
 * <p>Methods that <code>GrantManager</code> offers to the EJB front-ends.
 */
public interface GrantManagerEJB {
	/** @see com.lanvono.util.engine.GrantManager#addColumn */
	public int addColumn(String datasource, String table, String column, int type, int size, int prec) throws Exception;
	/** @see com.lanvono.util.engine.GrantManager#callProcedure */
	public boolean callProcedure(String datasource, String login, String procedure, List<ObjectField> params) throws Exception;
	/** @see com.lanvono.util.engine.GrantManager#changeColumn */
	public int changeColumn(String datasource, String table, String oldname, String newname, int type, int size, int prec) throws Exception;
	/** @see com.lanvono.util.engine.GrantManager#changeScope */
	public boolean changeScope(Grant g, String view) throws Exception;
	/** @see com.lanvono.util.engine.GrantManager#checkColumn */
	public boolean checkColumn(String datasource, String table, String column) throws Exception;
	/** @see com.lanvono.util.engine.GrantManager#checkTable */
	public boolean checkTable(String datasource, String table) throws Exception;
	/** @see com.lanvono.util.engine.GrantManager#clearCache */
	public void clearCache(String login) throws Exception;
	/** @see com.lanvono.util.engine.GrantManager#clearCache */
	public void clearCache(String object, String instance) throws Exception;
	/** @see com.lanvono.util.engine.GrantManager#clearCache */
	public void clearCache(Grant g, boolean clearEmptyInstance, boolean checkpoint, int pcl) throws Exception;
	/** @see com.lanvono.util.engine.GrantManager#clearCacheSession */
	public void clearCacheSession(String login, String sessionId) throws Exception;
	/** @see com.lanvono.util.engine.GrantManager#clearListCache */
	public void clearListCache() throws Exception;
	/** @see com.lanvono.util.engine.GrantManager#clearListCache */
	public void clearListCache(String list) throws Exception;
	/** @see com.lanvono.util.engine.GrantManager#createIndex */
	public String createIndex(String datasource, String table, String indexName, List<String> columns, boolean unique) throws Exception;
	/** @see com.lanvono.util.engine.GrantManager#createTable */
	public int createTable(String datasource, String table, ObjectField rowIdField) throws Exception;
	/** @see com.lanvono.util.engine.GrantManager#dropIndex */
	public String dropIndex(String datasource, String table, String indexName) throws Exception;
	/** @see com.lanvono.util.engine.GrantManager#getCacheInfo */
	public int[] getCacheInfo() throws Exception;
	/** @see com.lanvono.util.engine.GrantManager#getDBColumnType */
	public String getDBColumnType(String datasource, int type, int size, int prec) throws Exception;
	/** @see com.lanvono.util.engine.GrantManager#getDBConcat */
	public String getDBConcat(String datasource, String str1, String str2) throws Exception;
	/** @see com.lanvono.util.engine.GrantManager#getDBDate */
	public String getDBDate(String datasource) throws Exception;
	/** @see com.lanvono.util.engine.GrantManager#getDBMetaData */
	public DatabaseMetaData getDBMetaData(String datasource) throws Exception;
	/** @see com.lanvono.util.engine.GrantManager#getDBNow */
	public String getDBNow(String datasource) throws Exception;
	/** @see com.lanvono.util.engine.GrantManager#getDBToDate */
	public String getDBToDate(String datasource, String date) throws Exception;
	/** @see com.lanvono.util.engine.GrantManager#getDBToDatetime */
	public String getDBToDatetime(String datasource, String datetime) throws Exception;
	/** @see com.lanvono.util.engine.GrantManager#getDBToTime */
	public String getDBToTime(String datasource, String time) throws Exception;
	/** @see com.lanvono.util.engine.GrantManager#getDBVendor */
	public int getDBVendor(String datasource) throws Exception;
	/** @see com.lanvono.util.engine.GrantManager#getDBVendorName */
	public String getDBVendorName(String datasource) throws Exception;
	/** @see com.lanvono.util.engine.GrantManager#getExternalObject */
	public ExternalObject getExternalObject(Grant g, String objName) throws Exception;
	/** @see com.lanvono.util.engine.GrantManager#getExternalObjectLocation */
	public String getExternalObjectLocation(Grant g, String name) throws Exception;
	/** @see com.lanvono.util.engine.GrantManager#getField */
	public ObjectField getField(Grant g, String name, ObjectField f, boolean priv) throws Exception;
	/** @see com.lanvono.util.engine.GrantManager#getGroup */
	public GroupDB getGroup(String name);
	/** @see com.lanvono.util.engine.GrantManager#getGroupChildren */
	public void getGroupChildren(String key, List<String> nameList);
	/** @see com.lanvono.util.engine.GrantManager#getGroupParents */
	public void getGroupParents(String key, List<String> nameList);
	/** @see com.lanvono.util.engine.GrantManager#getGroupProfile */
	public void getGroupProfile(String key, List<String> nameList);
	/** @see com.lanvono.util.engine.GrantManager#getLinkedLists */
	public Map<String, ObjectFieldList.ListLink> getLinkedLists(ObjectDB obj, ObjectFieldList fld) throws Exception;
	/** @see com.lanvono.util.engine.GrantManager#getListCode */
	public String getListCode(String list, String value, String lang) throws Exception;
	/** @see com.lanvono.util.engine.GrantManager#getMaxId */
	public String getMaxId(String datasource, String table) throws Exception;
	/** @see com.lanvono.util.engine.GrantManager#getMaxIdWhere */
	public String getMaxIdWhere(String datasource, String table, String column, String where) throws Exception;
	/** @see com.lanvono.util.engine.GrantManager#getNextIdForColumn */
	public String getNextIdForColumn(String datasource, String table, String column) throws Exception;
	/** @see com.lanvono.util.engine.GrantManager#getNextValueForColumnWhere */
	public String getNextValueForColumnWhere(String datasource, String table, String column, String where) throws Exception;
	/** @see com.lanvono.util.engine.GrantManager#getObject */
	public ObjectDB getObject(Grant g, String instName, String objName) throws Exception;
	/** @see com.lanvono.util.engine.GrantManager#getObjectInstances */
	public List<ObjectDB> getObjectInstances(Grant g, String name, String param, String value);
	/** @see com.lanvono.util.engine.GrantManager#getObjectLocation */
	public String getObjectLocation(Grant g, String name) throws Exception;
	/** @see com.lanvono.util.engine.GrantManager#getSystemParam */
	public String getSystemParam(String code) throws Exception;
	/** @see com.lanvono.util.engine.GrantManager#getView */
	public View getView(String name);
	/** @see com.lanvono.util.engine.GrantManager#loadAction */
	public Action loadAction(String actionIdOrName) throws Exception;
	/** @see com.lanvono.util.engine.GrantManager#loadDisposition */
	public void loadDisposition(Grant g, String d);
	/** @see com.lanvono.util.engine.GrantManager#loadGrant */
	public GrantData loadGrant(Grant g, String login, boolean web, String scope, SessionInfo info) throws Exception;
	/** @see com.lanvono.util.engine.GrantManager#loadList */
	public ListOfValuesData loadList(ListOfValues lov, String lang, String name) throws Exception;
	/** @see com.lanvono.util.engine.GrantManager#loadList */
	public ListOfValuesData loadList(ListOfValues lov, String name, String datasource, String sql) throws Exception;
	/** @see com.lanvono.util.engine.GrantManager#loadLogEvent */
	public void loadLogEvent(Grant g) throws Exception;
	/** @see com.lanvono.util.engine.GrantManager#loadResources */
	public void loadResources(Grant g, String obj, String objId);
	/** @see com.lanvono.util.engine.GrantManager#loadSharedScripts */
	public void loadSharedScripts(Grant g);
	/** @see com.lanvono.util.engine.GrantManager#loadShortcuts */
	public void loadShortcuts() throws Exception;
	/** @see com.lanvono.util.engine.GrantManager#loadWebZones */
	public void loadWebZones() throws Exception;
	/** @see com.lanvono.util.engine.GrantManager#query */
	public List<String[]> query(String datasource, String login, String query, List<ObjectField> host, int start, int nb, int limit) throws Exception;
	/** @see com.lanvono.util.engine.GrantManager#querySingleRow */
	public String[] querySingleRow(String datasource, String login, String query, List<ObjectField> host) throws Exception;
	/** @see com.lanvono.util.engine.GrantManager#queryWithHead */
	public List<String[]> queryWithHead(String datasource, String login, String query, List<ObjectField> host, int limit) throws Exception;
	/** @see com.lanvono.util.engine.GrantManager#renameTable */
	public int renameTable(String datasource, String oldname, String newname) throws Exception;
	/** @see com.lanvono.util.engine.GrantManager#setSystemParam */
	public String setSystemParam(String code, String value, boolean priv) throws Exception;
	/** @see com.lanvono.util.engine.GrantManager#simpleBlob */
	public InputStream simpleBlob(String datasource, String login, String query, List<ObjectField> host, String path) throws Exception;
	/** @see com.lanvono.util.engine.GrantManager#simpleQuery */
	public String simpleQuery(String datasource, String login, String query, List<ObjectField> host) throws Exception;
	/** @see com.lanvono.util.engine.GrantManager#update */
	public int update(String datasource, String login, String query, List<ObjectField> host, boolean silent) throws Exception;
	/** @see com.lanvono.util.engine.GrantManager#updateAll */
	public int updateAll(String datasource, String login, List<String> queries) throws Exception;
	/** @see com.lanvono.util.engine.GrantManager#updateBlob */
	public int updateBlob(String datasource, String login, String query, byte[] data, InputStream stream) throws Exception;
}
