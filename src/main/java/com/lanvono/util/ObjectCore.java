package com.lanvono.util;

import com.lanvono.util.engine.CoreCache;
import com.lanvono.util.exceptions.ScriptException;
import com.lanvono.util.tools.AuditTool;
import com.lanvono.util.tools.CSVTool;
import com.lanvono.util.tools.HTTPTool;
import com.lanvono.util.tools.JSONTool;
import com.lanvono.util.tools.Parameters;
import com.lanvono.util.tools.StringIntern;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Core object definition and access
 */
public abstract class ObjectCore
  implements Serializable, CacheInterface
{
	private static final long serialVersionUID = 1L;

	/**
	 * Object type "Query"
	 */
	public static final String TYPE_QUERY = "select";
	/**
	 * Object type "Service"
	 */
	public static final String TYPE_SERVICE = "service";
	
	/**
	 * Object type "Lanvono service"
	 */
	public static final String TYPE_SERVICE_LANVONO = "service-lanvono";
	/**
	 * Object type "LDAP service"
	 */
	public static final String TYPE_SERVICE_LDAP = "service-ldap";
	/**
	 * Object type "Opendatasoft service"
	 */
	public static final String TYPE_SERVICE_OPENDATASOFT = "service-opendatasoft";
	/**
	 * Object type "Salesforce service"
	 */
	public static final String TYPE_SERVICE_SALESFORCE = "service-salesforce";
	
	/**
	 * Unknown DB vendor
	 * @deprecated
	 */
	@Deprecated
	public static final int DB_UNKNOWN = 0;
	/**
	 * MySQL DB vendor
	 * @deprecated
	 */
	@Deprecated
	public static final int DB_MYSQL = 2;
	/**
	 * Oracle DB vendor
	 * @deprecated
	 */
	@Deprecated
	public static final int DB_ORACLE = 4;
	/**
	 * HSQLDB vendor
	 * @deprecated
	 */
	@Deprecated
	public static final int DB_HSQLDB = 1;
	/**
	 * PostgreSQL DB vendor
	 * @deprecated
	 */
	@Deprecated
	public static final int DB_POSTGRESQL = 3;
	/**
	 * MSSQL DB vendor
	 * @deprecated
	 */
	@Deprecated
	public static final int DB_MSSQL = 5;
	/**
	 * H2 DB vendor
	 * @deprecated
	 */
	@Deprecated
	public static final int DB_H2 = 6;
	/**
	 * Derby/Java DB vendor
	 * @deprecated
	 */
	@Deprecated
	public static final int DB_DERBY = 7;

	/**
	 * Restrict delete sub-requests
	 */
	public static final char DEL_RESTRICT = 'R';
	/**
	 * On delete set null sub-requests
	 */
	public static final char DEL_NULL = 'N';
	/**
	 * Cascade delete constraints
	 */
	public static final char DEL_CASCAD = 'C';
	/**
	 * Delete with constraint violation error, equivalent to DEL_RESTRICT
	 */
	public static final char DEL_IGNORE = 'Z';

	/**
	 * Access context backward compatibility
	 */
	public static final int CONTEXT_NONE         = 0;

	/**
	 * Search access context
	 */
	public static final int CONTEXT_SEARCH       = 1;
	/**
	 * List access context
	 */
	public static final int CONTEXT_LIST         = 2;
	/**
	 * Create access context
	 */
	public static final int CONTEXT_CREATE       = 3;
	/**
	 * Copy access context
	 */
	public static final int CONTEXT_COPY         = 4;
	/**
	 * Update access context
	 */
	public static final int CONTEXT_UPDATE       = 5;
	/**
	 * Delete access context
	 */
	public static final int CONTEXT_DELETE       = 6;
	/**
	 * Graph access context
	 */
	public static final int CONTEXT_GRAPH        = 7;
	/**
	 * Crosstab access context
	 */
	public static final int CONTEXT_CROSSTAB     = 8;
	/**
	 * Print access context
	 */
	public static final int CONTEXT_PRINTTMPL    = 9;
	/**
	 * Update all access context 
	 */
	public static final int CONTEXT_UPDATEALL    = 10;
	/**
	 * Reference select access context
	 */
	public static final int CONTEXT_REFSELECT    = 11;
	/**
	 * Data map select access context
	 */
	public static final int CONTEXT_DATAMAPSELECT = 12;
	/**
	 * Pre-validate access context
	 */
	public static final int CONTEXT_PREVALIDATE  = 13;
	/**
	 * Post-validate access context
	 */
	public static final int CONTEXT_POSTVALIDATE = 14;
	/**
	 * State transition access context
	 */
	public static final int CONTEXT_STATETRANSITION = 15;
	/**
	 * Export access context
	 */
	public static final int CONTEXT_EXPORT       = 16;
	/**
	 * Import access context
	 */
	public static final int CONTEXT_IMPORT       = 17;
	/**
	 * Link association access context
	 */
	public static final int CONTEXT_ASSOCIATE    = 18;
	/**
	 * Link association panel list access context
	 */
	public static final int CONTEXT_PANELLIST    = 19;
	/**
	 * Action access context
	 */
	public static final int CONTEXT_ACTION       = 20;
	/**
	 * Agenda access context
	 */
	public static final int CONTEXT_AGENDA       = 21;
	/**
	 * Place map access context
	 */
	public static final int CONTEXT_PLACEMAP     = 22;
	
	/**
	 * Read-only list edit mode
	 * @see #getListEditMode()
	 */
	public static final int LIST_READ = 0;
	/**
	 * Editable list edit mode
	 * @see #getListEditMode()
	 */
	public static final int LIST_EDIT = 1;
	/**
	 * Editable and creatable list edit mode
	 * @see #getListEditMode()
	 */
	public static final int LIST_ADD = 2;

	/**
	 * Tabs display in collapsed reference fields
	 */
	public static final char VIEW_MODE_TABS = 'T';
	/**
	 * Collapsed display all tabs in collapsed reference fields
	 */
	public static final char VIEW_MODE_COLLAPSED = 'C';

	/**
	 * Extended display in collapsed reference fields (closed by default)
	 */
	public static final char VIEW_MODE_EXTENDED = 'E';
	/**
	 * Extended display in collapsed reference fields (default choice, reload from server)
	 */
	public static final char VIEW_MODE_ACCORDION = 'A';

	/**
	 * Data get method
	 * @return Data
	 */
	public ObjectData getData()
	{
		return m_data;
	}

	/**
	 * Data set method
	 * @param d data
	 */
	public void setData(ObjectData d)
	{
		m_data = d;
	}

	/**
	 * Holds the definition (def), the session state (dyn) and the grant. It is null until loaded,
	 * and most accessors below dereference it without a check, so they need isLoaded() to be true.
	 */
	private ObjectData m_data = null;

	/**
	 * Context get method
	 * @return ObjectContext
	 */
	public ObjectContext getContext()
	{
		// m_context is transient. After deserialization it is null, and a fresh context is created
		// on first access.
		if (m_context == null)
			m_context = new ObjectContext();

		return m_context;
	}
	
	/**
	 * Context set method
	 * @param ctx object context
	 */
	public void setContext(ObjectContext ctx)
	{
		m_context = ctx;
	}
	
	private transient ObjectContext m_context = null;

	/**
	 * Is object loaded (i.e. definition loaded from db) ?
	 * @return true if loaded
	 */
	public boolean isLoaded()
	{
		return m_data != null;
	}

	private String m_name = null;
	private String m_instance = null;
	/**
	 * 0 until first use, -1 once GC is disabled by enableGC(false).
	 */
	private long m_lastUsage = 0;

	/**
	 * Object name get method
	 * @return object name
	 */
	@Override
	public String getName()
	{
		return m_name;
	}

	/**
	 * Object name set method
	 * @param n object name
	 */
	public void setName(String n)
	{
		m_name = n;
	}
	
	/**
	 * Object instance name get method
	 * @return object instance name
	 */
	public String getInstanceName()
	{
		return m_instance;
	}

	/**
	 * Object instance name set method
	 * @param s object instance name
	 */
	public void setInstanceName(String s)
	{
		m_instance = s;
	}

	/**
	 * Destroy this object and reset object cache
	 */
	public void destroy()
	{
    Grant g = getGrant();
    if (g != null && g.isLoaded())
    {
      // The mask follows the getCacheKey layout login:lang:name:instance:session. It clears this
      // object instance for every login, language and session.
      String keymask = "*:*:"+getName()+":"+getInstanceName()+":*";
  		CoreCache.getInstance().getObjectCache().clear(keymask);
	  }
	}
	
	public String[] getTargetObject(String rowId, String[] row)
	{
		return new String[]{ getName(), getInstanceName(), rowId };
	}

	private transient String m_cacheKey = null;

	/**
	 * Default form layout
	 */
	public static final int FORM_LAYOUT_DEFAULT = 0;
	/**
	 * Compact form layout
	 */
	public static final int FORM_LAYOUT_COMPACT = 1;

	@Override
	public String getCacheKey(Grant g)
	{
		// The key is built once and kept, so a later change of login, language or instance name
		// does not change it. m_cacheKey is transient and rebuilt after deserialization.
		if (m_cacheKey != null) return m_cacheKey;
		try {
			// A null grant returns null without caching, so a later call with a grant still builds
			// the key.
			if(g == null) { return null; }
			StringBuilder b = new StringBuilder();
			// Example key "user1:ENG:Customer:the_Customer:ABC123". destroy relies on this field
			// order.
			b.append(g.getLogin()).append(":").append(g.getLang()).append(":").append(getName()).append(":").append(getInstanceName()).append(":").append(g.getSessionId());
			m_cacheKey = b.toString();
		} catch (Exception e) {
			AppLog.log("ECORED0001", getClass(), "getCacheKey", new String[]{"Error building object key"}, e, null);
		}
		return m_cacheKey;
	}
	
	@Override
	public long lastUsage(boolean update)
	{
		// A disabled object (-1) is never stamped, so it stays exempt from collection. Stamping
		// also refreshes the grant's own usage.
		if (m_lastUsage >= 0 && update) {
			m_lastUsage = System.currentTimeMillis();
			if (getGrant() != null) getGrant().lastUsage(true);
		}
		return m_lastUsage;
	}
	
	@Override
	public boolean garbageCollection()
	{
		// Only objects whose grant is a system user are asked to collect. All others report false.
		return m_data != null && m_data.grant != null && GroupDB.isSystemUser(m_data.grant.getLogin()) ? m_data.gc() : false;
	}
	
	@Override
	public void enableGC(boolean enabled) {
		m_lastUsage = enabled ? System.currentTimeMillis() : -1;
	}

	@Override
	public boolean isJavaImplemented()
	{
		return m_data != null ? m_data.def.m_java : false;
	}

	public void setId(String id)
	{
		m_data.def.m_id = StringIntern.get(id);
	}
	public String getId()
	{
		return StringIntern.getValue(m_data.def.m_id);
	}
	
	public ObjectLocation getObjectLocation() {
		// The location is looked up by object name on every call; this instance does not hold it.
		return CoreCache.getInstance().getObjectLocation(getName());
	}

	public void setModuleId(String id) {
		this.getObjectLocation().setModuleId(id);
	}
	public String getModuleId() {
		return this.getObjectLocation().getModuleId();
	}

	public void setModuleName(String m) {
		this.getObjectLocation().setModuleName(m);
	}
	public String getModuleName() {
		return this.getObjectLocation().getModuleName();
	}

	public void setClassName(String cn) {
		this.getObjectLocation().setClassName(cn);
	}
	public String getClassName() {
		return this.getObjectLocation().getClassName();
	}

	public void setScriptId(String id) {
		this.getObjectLocation().setScriptId(id);
	}
	public String getScriptId() {
		return this.getObjectLocation().getScriptId();
	}
	
	/**
	 * Get module id from an object id
	 * @param id object id
	 * @return module id
	 */
	public static String getModuleId(String id)
	{
		// These lookups run with the system admin grant whatever the caller. IDs are inlined
		// unquoted and names inside quotes, both after Tool.toSQL.
		return Grant.getSystemAdmin().simpleQuery("select row_module_id from m_object where row_id=" + Tool.toSQL(id));
	}
	
	/**
	 * Get module id from an object name
	 * @param name object name
	 * @return module id
	 */
	public static String getModuleIdByName(String name)
	{
		return Grant.getSystemAdmin().simpleQuery("select row_module_id from m_object where obj_name='" + Tool.toSQL(name) + "'");
	}
	
	/**
	 * Get object id from an object name
	 * @param name object name
	 * @return object id
	 */
	public static String getObjectId(String name)
	{
		return Grant.getSystemAdmin().simpleQuery("select row_id from m_object where obj_name='" + Tool.toSQL(name) + "'");
	}
	
	/**
	 * Get object name from an object id
	 * @param rowId row ID
	 * @return object name
	 */
	public static String getObjectName(String rowId)
	{
		return Grant.getSystemAdmin().simpleQuery("select obj_name from m_object where row_id=" + Tool.toSQL(rowId));
	}

	/**
	 * Get template name from an object name
	 * @param objName object name
	 * @return template name
	 */
	public static String getTemplateName(String objName)
	{
		return Grant.getSystemAdmin().simpleQuery("select t.tpl_name from m_object o, m_template t where o.obj_name='" + Tool.toSQL(objName) + "' and t.row_id=o.obj_template_id");
	}

	/**
	 * Get template id from an object name
	 * @param objName object name
	 * @return template id
	 */
	public static String getTemplateId(String objName)
	{
		return Grant.getSystemAdmin().simpleQuery("select t.row_id from m_object o, m_template t where o.obj_name='" + Tool.toSQL(objName) + "' and t.row_id=o.obj_template_id");
	}

	/**
	 * Display name get method
	 * @return display name
	 */
	public String getDisplay()
	{
		return StringIntern.getValue(m_data.def.m_display);
	}

	/**
	 * Label get method
	 * @return label
	 */
	public String getLabel()
	{
		return getDisplay();
	}

	/**
	 * Display name set method
	 * @param d display name
	 */
	public void setDisplay(String d)
	{
		m_data.def.m_display = StringIntern.get(d);
	}

	/**
	 * Label set method
	 * @param d label
	 */
	public void setLabel(String d)
	{
		setDisplay(d);
	}

	/**
	 * Plural display get method
	 * @return plural display
	 */
	public String getPluralDisplay()
	{
		return StringIntern.getValue(m_data.def.m_pluraldisplay);
	}

	/**
	 * Plural label get method
	 * @return plural label
	 */
	public String getPluralLabel()
	{
		return getPluralDisplay();
	}

	/**
	 * Plural display set method
	 * @param d plural display
	 */
	public void setPluralDisplay(String d)
	{
		m_data.def.m_pluraldisplay = StringIntern.get(d);
	}

	/**
	 * Plural label set method
	 * @param d plural label
	 */
	public void setPluralLabel(String d)
	{
		setPluralDisplay(d);
	}

	/**
	 * Get translation of an object. If one is to keep the default language name
	 * (the second part after the separator |), a translation must be given matching the name.
	 * <br/>ie. an object name = 'MyObject1' and display = 'MyObject 1|MyObject1'
	 * @param obj name of the object
	 * @param lang language for the translation
	 * @return display name or object name if not found
	 */
	public static String getDisplay(String obj, String lang)
	{
		return getDisplay(obj, lang, false);
	}

	/**
	 * Get translation of an object. If one is to keep the default language name
	 * (the second part after the separator |), a translation must be given matching the name.
	 * <br/>ie. an object name = 'MyObject1' and display = 'MyObject 1|MyObject1'
	 * @param obj name of the object
	 * @param lang language for the translation
	 * @param plural true for plural
	 * @return display name or object name if not found
	 */
	public static String getDisplay(String obj, String lang, boolean plural)
	{
 		String disp = null;
		try {
			// Any failure of the cached definition lookup is swallowed. The translation table is
			// then queried instead.
			ObjectDB o = (ObjectDB) (CoreCache.getInstance().getObjectDefinition(obj, lang, true, true));
			if (o != null)
				disp = plural ? o.getPluralDisplay() : o.getDisplay();
		} catch (Exception e) {}
		
		// Second source: the object translation for the given language or for "ANY".
		if (disp == null)
			disp = Grant.getSystemAdmin().simpleQuery("select t.tsl_value from m_translate t, m_object o " +
																								"where t.tsl_id=o.row_id " +
                                                "and t.tsl_type='O' " +
																								"and o.obj_name='" + Tool.toSQL(obj) + "' " +
																								"and tsl_lang in ('" + Tool.toSQL(lang) + "','"+"ANY"+"')");
		
		// With no translation anywhere the object name itself is returned.
		if (disp == null)
		  return obj;
		
		// Translations hold "singular|plural". "Customer|Customers" gives "Customers" for plural.
		// Without '|' both forms give the whole text.
		String[] s = disp.split("[|]");
		return plural && (s.length > 1) ? s[1] : s[0];
	}

	/**
	 * Parse datasource name part from 'db table' DB_TABLE property
	 * @param dbtable 'db table' DB_TABLE property
	 * @return datasource name
	 */
  public static String parseDataSourceName(String dbtable)
  {
    // DB_TABLE has the form "datasource;table". A null value or one with no ';' uses the default
    // datasource.
    if (dbtable == null)
    	return "jdbc/lanvono";

  	dbtable = dbtable.trim();
    int n = dbtable.indexOf(';');
    // "jdbc/other ; my_table" gives "jdbc/other".
    return n != -1 ? dbtable.substring(0, n).trim() : "jdbc/lanvono";
  }

	/**
	 * Parse datasource table part from 'db table' DB_TABLE property
	 * @param dbtable 'db table' DB_TABLE property
	 * @return table name
	 */
  public static String parseTableName(String dbtable)
  {
  	if (dbtable == null)
    	return "";

  	dbtable = dbtable.trim();
    int n = dbtable.indexOf(';');
    // With no ';' n is -1 and substring(0) keeps the whole trimmed text. So "my_table" gives
    // "my_table" and "jdbc/other; my_table" gives "my_table".
    return !Tool.isEmpty(dbtable) ? dbtable.substring(n + 1).trim() : "";
  }

  /**
	 * Datasource name get method (DB_TABLE part)
	 * @return datasource name
	 */
  public String getDataSource()
  {
    return StringIntern.getValue(m_data.def.m_datasource);
  }

	/**
	 * Datasource name set method (DB_TABLE part)
	 * @param ds datasource name
	 */
  public void setDataSource(String ds)
  {
    m_data.def.m_datasource = StringIntern.get(ds);
  }

	/**
	 * Datasource vendor name get method
	 * @return datasource vendor name
   * @see ObjectCore#DB_HSQLDB
   * @see ObjectCore#DB_MYSQL
   * @see ObjectCore#DB_ORACLE
   * @see ObjectCore#DB_POSTGRESQL
   * @see ObjectCore#DB_MSSQL
   * @see ObjectCore#DB_DERBY
   * @see ObjectCore#DB_H2
	 */
  public int getDataSourceVendor()
  {
    return m_data.def.m_datasourcevendor;
  }

	/**
	 * Datasource vendor name set method
	 * @param v datasource vendor name
	 * @see ObjectCore#DB_HSQLDB
   * @see ObjectCore#DB_MYSQL
   * @see ObjectCore#DB_ORACLE
   * @see ObjectCore#DB_POSTGRESQL
   * @see ObjectCore#DB_MSSQL
   * @see ObjectCore#DB_DERBY
   * @see ObjectCore#DB_H2
	 */
  public void setDataSourceVendor(int v)
  {
    m_data.def.m_datasourcevendor = v;
  }

  /**
	 * Table name get method
	 * @return table name
	 */
  public String getTable()
  {
    return StringIntern.getValue(m_data.def.m_table);
  }

  /**
	 * Table name get method alias
	 * @return table name
	 */
  public final String getDBName()
  {
    return getTable();
  }

  /**
   * Is this object a query (or "R&eacute;quete" in french ERP terms)
   * @return true if a query (i.e. a DB object based entirely on getQuerySelect() and getQueryFrom() to build the main select request)
   */
  public boolean isQuerySpecific()
  {
    return m_data.def.m_is_query;
  }

	/**
	 * Table name set method
	 * @param t table name
	 */
  public void setTable(String t)
  {
  	if (t == null)
    	t = "";
    m_data.def.m_table = StringIntern.get(t);
    // Only the exact value "select" (any case) marks a query object.
    m_data.def.m_is_query = TYPE_QUERY.equalsIgnoreCase(t);
    // Any table starting with "service" (any case) marks a service, which covers "service-ldap"
    // and the other service-* types.
    m_data.def.m_is_service = t.toLowerCase().startsWith("service");
  }

  /**
	 * Table name set method alias
	 * @param t table name
	 */
  public final void setDBName(String t)
  {
    setTable(t);
  }

  /**
	 * Fields get method
	 * @return fields list
	 */
  public List<ObjectField> getFields()
  {
    return m_data.def.m_field;
  }

	/**
	 * Fields set method
	 * @param fields fields list
	 */
  public void setFields(ArrayList<ObjectField> fields)
  {
    m_data.def.m_field = fields;
  }

	/**
	 * Field get method for a given index
	 * @param index field index
	 * @return null if not found
	 */
  public ObjectField getField(int index)
  {
    // Out-of-range indexes, negative ones included, give null.
    return index >= 0 && index < m_data.def.m_field.size() ? m_data.def.m_field.get(index) : null;
  }

	/**
	 * Get search filter for a field by name
	 * @param name field name
	 * @return filter
	 */
  public final String getFieldFilter(String name)
  {
		ObjectField f = getField(name, true);
		return f != null ? f.getFilter() : null;
  }

	/**
	 * Get field input value by field name
	 * @param name field name
	 * @return input value
	 */
	public final String getFieldValue(String name)
	{
		ObjectField f = getField(name, true);
		return f != null ? f.getValue() : null;
	}

	/**
	 * Get field input value by field name from a given row
	 * @param name field name
	 * @param row given row
	 * @return input value
	 */
	public final String getFieldValue(String name, String[] row)
	{
		// An empty row falls back to the field's current value. Otherwise the row is read at this
		// field's position.
		if (Tool.isEmpty(row)) return getFieldValue(name);
		ObjectField f = getField(name, true);
		return f != null ? row[f.getIndex(this)] : null;
	}

	/**
	 * Get field old input value by field name
	 * @param name field name
	 * @return input old value
	 */
	public final String getFieldOldValue(String name)
	{
		ObjectField f = getField(name, true);
		return f != null ? f.getOldValue() : null;
	}

	/**
	 * Get display value of a field by name
	 * @param name field name
	 * @return display value
	 */
  public final String getFieldDisplayValue(String name)
  {
		ObjectField f = getField(name, true);
		return f != null ? f.getDisplayValue(getGrant()) : null;
  }

	/**
	 * Get display value of a field by name from a given row
	 * @param name field name
	 * @param row given row
	 * @return display value
	 */
	public final String getFieldDisplayValue(String name, String[] row)
	{
		if (Tool.isEmpty(row))
		{
			return getFieldDisplayValue(name);
		}
		ObjectField f = getField(name, true);
		return f != null ? f.getDisplayValue(getGrant(), row[f.getIndex(this)]) : null;
	}

  /**
	 * Get display old value of a field by name
	 * @param name field name
	 * @return display old value
	 */
  public final String getFieldDisplayOldValue(String name)
  {
		ObjectField f = getField(name, true);
		return f != null ? f.getDisplayValue(getGrant(), f.getOldValue()) : null;
  }

	/**
	 * Set filter value by a given name
	 * @param name field name
	 * @param filter filter value
	 */
  public final void setFieldFilter(String name, Object filter)
  {
		ObjectField f = getField(name, true);
		if (f == null) return;
    // Check field type, must be OK
		if (filter == null) f.setFilter(""); // Allowed value
		else if (filter instanceof String) f.setFilter((String) filter);
    else if (filter instanceof Boolean) f.setFilter((Boolean) filter);
    else if (filter instanceof Integer) f.setFilter((Integer) filter);
    else if (filter instanceof Float) f.setFilter((Float) filter);
    else if (filter instanceof Double) f.setFilter((Double) filter);
    else if (filter instanceof Character) f.setFilter("" + filter);
    else if (filter instanceof Date) f.setFilter((Date) filter);
		else if (filter instanceof JSONArray) f.setFilter((JSONArray) filter);
    else f.setFilter(filter.toString()); // Try and see
  }

	/**
	 * Set field value by a given name
	 * @param name field name
	 * @param value filter value
	 */
  public final void setFieldValue(String name, Object value)
  {
		ObjectField f = getField(name, true);
		if (f == null) return;
    // Check field type, must be OK
		if (value == null) f.setValue(""); // Allowed value
		else if (value instanceof String) f.setValue((String) value);
    else if (value instanceof Boolean) f.setValue((Boolean) value);
		else if (value instanceof Character) f.setValue("" + value);
    else if (value instanceof Integer) f.setValue((Integer) value);
    else if (value instanceof Float) f.setValue((Float) value);
    else if (value instanceof Double) f.setValue((Double) value);
    else if (value instanceof Date) f.setValue((Date) value);
    else f.setValue(value.toString()); // Try and see
  }

	/**
	 * Set field old value by a given name
	 * @param name field name
	 * @param value old value
	 */
  public final void setFieldOldValue(String name, String value)
  {
		ObjectField f = getField(name, true);
		if (f != null)
			f.setOldValue(value);
  }
  
	/**
	 * Get order value for a field by name
	 * @param name field name
	 * @return order
	 */
  public final int getFieldOrder(String name)
  {
		ObjectField f = getField(name, true);
		return f == null ? 0 : f.getOrder();
  }

	/**
	 * Set order value for a field by name
	 * @param name field name
	 * @param ord order
	 */
  public final void setFieldOrder(String name, int ord)
  {
		ObjectField f = getField(name, true);
		if (f != null)
			f.setOrder(ord);
  }

	public List<ObjectField> getFields(String[] fields)
	{
		List<ObjectField> fs = new ArrayList<ObjectField>();
		for(int i=0; (fields!= null) && (i<fields.length); i++) {
			// "__" is read as ".", matching the keys written by toJSON(row, ...). So "ref__code"
			// finds full input "ref.code". Unknown names are skipped without logging, and a null
			// array gives an empty list.
			ObjectField f = getField(fields[i].replaceAll("__", "."), false);
			if (f != null) fs.add(f);
		}
		return fs;
	}

	/**
	 * Has any field changed since loaded value set ?
	 * @param timestamp include timestamp fields too
	 * @return true if some field has changed
	 */
  public boolean hasChanged(boolean timestamp)
  {
    for (int j = 0; j < getFields().size(); j++) {
      ObjectField f = getFields().get(j);
      // Timestamp fields are ignored unless timestamp is true, so an update that only touched
      // timestamps counts as unchanged.
      if (!timestamp && Tool.isTimestampField(f.getName()))
        continue;
      if (f.hasChanged())
        return true;
    }

    return false;
  }

  /**
	 * Document fields on this object
	 * @return document fields, or null
	 */
  public List<ObjectField> getDocFields()
  {
    // Returns null, not an empty list, when there is no document field.
    List<ObjectField> list = null;
    
    for (int i = 0; i < m_data.def.m_field.size(); i++) {
      ObjectField f = m_data.def.m_field.get(i);
      if (f.isDocument()) {
        if (list == null)
          list = new ArrayList<ObjectField>();
        list.add(f);
      }
    }
      
    return list;
  }

	/**
	 * Remove a field
	 * @param field name of the field to remove
	 */
  public void removeField(String field)
  {
    ObjectField f = getField(field, false);
    if (f == null)
      return;
    // Remove from field areas
    for (int i = 0; i < getFieldAreas().size(); i++) {
      // The field is taken out of its areas before the list, while getField can still find it.
      getFieldAreas().get(i).removeField(f);
    }
    getFields().remove(f);
    // Force indexes init
    m_data.def.m_hIndexes = null;
    
    // Update template if ObjectDB
    if (this instanceof ObjectDB) {
      // For ObjectDB the field's LABEL, VALUE, INPUT and LABELINPUT tags are removed from the
      // template, which is then prepared again.
      String template = getTemplate();
      // Remove from template
      template = Tool.replaceText(template, "[LABEL:" + f.getInput() + "]", "");
      template = Tool.replaceText(template, "[VALUE:" + f.getInput() + "]", "");
      template = Tool.replaceText(template, "[INPUT:" + f.getInput() + "]", "");
      template = Tool.replaceText(template, "[LABELINPUT:" + f.getInput() + "]", "");
      setTemplate(template);
      ((ObjectDB) this).prepareTemplate();
    }
  }

	/**
	 * Row ID field
	 * @return row ID field (default ones)
	 */
  public ObjectField getRowIdField()
  {
    // Field 0 is always the row ID field; null only when the object has no fields.
    return m_data.def.m_field.size() > 0 ? m_data.def.m_field.get(0) : null;
  }
  
	/**
	 * Row ID field index
	 * @return row ID field index (default ones)
	 */
  public int getRowIdFieldIndex()
  {
    ObjectField f = getRowIdField();
    return f != null ? f.getIndex(this) : 0;
  }

	/**
	 * Row primary key value get method
	 * @return primary key
	 */
  public String getRowId()
  {
    ObjectField f = getRowIdField();
    return f != null ? f.getValue() : "";
  }

  /**
	 * Row primary key value set method
	 * @param id primary key
	 */
  public void setRowId(String id)
  {
    ObjectField f = getRowIdField();
    if (f != null) {
      // Setting an ID always clears the old value.
      f.setValue((id == null) ? "" : id);
      f.setOldValue("");
      // For a new row (null, empty or DEFAULT_ROW_ID) with a non-internal row ID, the value
      // becomes "" and DEFAULT_ROW_ID moves to the old value, which is what isNew reads.
      if ((id == null) || id.equals(ObjectField.DEFAULT_ROW_ID) || (id.length() == 0)) {
      	if (!f.isInternalRowId()) {
      		f.setValue("");
      		f.setOldValue(ObjectField.DEFAULT_ROW_ID);
      	}
      }
    }
  }
  
  /**
	 * Row primary key value get method
	 * @param row current row
	 * @return rowId
	 */
  public String getRowId(String row[]) {
  	// An empty row gives the current row ID.
  	return Tool.isEmpty(row) ? getRowId() : row[getRowIdFieldIndex()];
  }

	/**
	 * Row creation date value get method
	 * @return creation date ISO format
	 */
  public String getCreatedDate()
  {
    // These timestamp getters need the created/updated fields to exist whenever timestamps are on.
    // They give "" when timestamps are off.
    return useTimeStamp() ? getField("created_dt").getValue() : "";
  }

	/**
	 * Row last update date value get method
	 * @return last update date ISO format
	 */
  public String getLastUpdatedDate()
  {
    return useTimeStamp() ? getField("updated_dt").getValue() : "";
  }

	/**
	 * Row creator field value get method
	 * @return creator name
	 */
  public String getCreatedBy()
  {
    return useTimeStamp() ? getField("created_by").getValue() : "";
  }

	/**
	 * Row last updator field value get method
	 * @return last updator name
	 */
  public String getLastUpdatedBy()
  {
    return useTimeStamp() ? getField("updated_by").getValue() : "";
  }

	/**
	 * Field areas get method
	 * @return field areas
	 */
  public FieldAreas getFieldAreas()
  {
    return m_data.def.m_areas;
  }

	/**
	 * Field area for a given position
	 * @param position position
	 * @return null if not found
	 */
	public FieldArea getFieldArea(int position)
	{
		for (int i = 0; i < m_data.def.m_areas.size(); i++)
		{
			FieldArea fa = m_data.def.m_areas.get(i);
			if (fa.getPosition() == position)
				return fa;
		}
		return null;
	}

	/**
	 * Field area for a given name
	 * @param name field area name
	 * @return field area, null if not found
	 */
	public FieldArea getFieldArea(String name)
	{
		if(Tool.isEmpty(name)) { return null; }
		for (int i = 0; i < m_data.def.m_areas.size(); i++) {
			FieldArea fa = m_data.def.m_areas.get(i);
			if (name.equals(fa.getName()))
				return fa;
		}
		return null;
	}

	/**
	 * First image (binary) field in field list (non hidden and non forbidden)
	 * @return first image field found, or null
	 */
	public ObjectField getImageField()
	{
		// Search for first image field
		if (m_data.def.m_fieldImage==null)
		{
			// Finds the first visible, non-forbidden image field (type 20) and caches it. A cached
			// field is not re-checked if visibility changes later. When none exists nothing is
			// cached and the scan runs again.
			for (int i=0; m_data.def.m_fieldImage==null && i<m_data.def.m_field.size(); i++)
			{
				ObjectField f = m_data.def.m_field.get(i);
				if (f.getType() == ObjectField.TYPE_IMAGE &&
						!f.isHidden() && !f.isForbidden())
					m_data.def.m_fieldImage = f;
			}
		}
		return m_data.def.m_fieldImage;
	}

  /**
	 * Default search specification get method
	 * @return default search specification (the one defined in the object definition)
	 */
  public String getDefaultSearchSpec()
  {
    return StringIntern.getValue(m_data.def.m_defaultSearchSpec);
  }

  /**
	 * Default search specification set method
	 * @param s default search specification
	 */
  public void setDefaultSearchSpec(String s)
  {
		m_data.def.m_defaultSearchSpec = StringIntern.get(s);
		// Setting the default also makes it the current search spec.
		m_data.def.m_searchSpec = s;
  }

  /**
	 * Search specification get method
	 * @return search specification (could redifined by user)
	 */
  public String getSearchSpec()
  {
    return m_data.def.m_searchSpec;
  }

	/**
	 * Search specification set method
	 * @param s search specification
	 * @see #setSearchSpec(String, boolean)
	 */
  public void setSearchSpec(String s)
  {
  	setSearchSpec(s,false);
  }

	/**
	 * Search specification set method
	 * @param s search specification
   * @param def true to save as default search spector
	 */
  public void setSearchSpec(String s, boolean def)
  {
  	if (def)
  		setDefaultSearchSpec(s);
    m_data.def.m_searchSpec = s;
  }

  /**
	 * Context help get method for a given id
	 * @param helpContext help context
	 * @return help content for a given id or null if not found
	 */
  public String getCtxHelp(String helpContext)
  {
    for (int i = 0; m_data.def.m_ctxhelps != null && i < m_data.def.m_ctxhelps.size(); i++) {
      ObjectCtxHelp ch = m_data.def.m_ctxhelps.get(i);
      if (ch.hasContext(helpContext))
        return ch.getHelp();
    }
    return null;
  }

  /**
	 * Context help get method for all ids
	 * @return list of objects' context help
	 */
  public List<ObjectCtxHelp> getCtxHelps()
  {
    return m_data.def.m_ctxhelps;
  }

  /**
   * Set the list of objects' context help
	 * @param ctxhelps list of context help objects
   */
  public void setCtxHelps(List<ObjectCtxHelp> ctxhelps)
  {
    m_data.def.m_ctxhelps = ctxhelps;
  }

  /**
	 * Help content get method
	 * @return help content
	 */
  public String getHelp()
  {
    return StringIntern.getValue(m_data.def.m_help);
  }

  /**
	 * Help content set method
	 * @param h help content
	 */
  public void setHelp(String h)
  {
    m_data.def.m_help = StringIntern.get(h);
  }

  /**
   * Historic. If historic is enabled, a shadow {@link ObjectDB} object is generated automatically (non modifiable
   * and non creatable), matching the object itself (a field for each object field). Subclass of the original
   * object, its name is suffixed by 'Historic'. For instance for the 'MyObject' user object, the generated shadow
   * object would be called 'MyObjectHistoric'. Historic table name is suffixed by '_hist' using the table name
   * of the original object.
   * @return true if historic
   */
  public boolean isHistoric()
  {
    return m_data.def.m_historic;
  }

  /**
   * Historic setter
   * @param b true if historic
   */
  public void setHistoric(boolean b)
  {
    m_data.def.m_historic = b;
  }
  
  /**
   * Historic name. If historic is enabled, the name of the generated shadow
   * {@link ObjectDB} object, matching this object itself (a field for each object field).
   * Suffixed by 'Historic', using the name of the original object.
   * For instance for the 'MyObject' user object, the generated shadow
   * object would be called 'MyObjectHistoric'.
   * @return object name or null
   * @see #isHistoric()
   * @see #getHistoricDBName()
   */
  public String getHistoricName()
  {
    return m_data.def.m_historic ? getName() + "Historic" : null;
  }

  /**
   * Historic DB name. If historic is enabled, this is the sql table name used for
   * generated shadow historic object defined by {@link #getHistoricName()} getter.
   * Suffixed by '_hist', using the table name of the original object.
   * @return table name or null
   * @see #isHistoric()
   * @see #getHistoricName()
   */
  public String getHistoricDBName()
  {
    return m_data.def.m_historic ? getTable() + "_hist" : null;
  }

  /**
   * Time stamp. If time stamps are enabled, every row will handle date and user both on insert and update. The
   * following fields must exist :
   * <ul>
   *  <li>created_by
   *  <li>created_dt
   *  <li>updated_by
   *  <li>updated_dt
   * </ul>
   * On insert, time stamps fields are automatically set.<br>
   * On update, time stamps fields are automatically set, but also the previous values are saved in history, if
   * enabled (int historic updated_by and updated_dt fields).
   * @return true if using time stamp
   * @see #isHistoric()
   */
  public boolean useTimeStamp()
  {
    return m_data.def.m_useTimeStamp;
  }

  /**
   * Time stamp set method
   * @param b useTimeStamp
   */
  public void setTimeStamp(boolean b)
  {
    m_data.def.m_useTimeStamp = b;
  }

  /**
   * Displays More on the search?
   * @return true if more on the search
   */
  public boolean isMoreSearch()
  {
    return m_data.dyn.m_isMoreSearch;
  }

  /**
   * More on search field positioning
   * @param b isMoreSearch
   */
  public void setMoreSearch(boolean b)
  {
    m_data.dyn.m_isMoreSearch = b;
  }
  
  /**
   * Has a more on the search?
   * @return true if has more on the search
   */
  public boolean hasMoreOnSearch()
  {
    for (ObjectField f:getFields())
      if (f.getSearch()!=ObjectField.SEARCH_NONE && f.getSearchRequired()==ObjectField.SEARCHREQ_EXT)
        return true;
    return false;
  }

  /**
   * Show search fields in menu ?
   * @return true if show search field in menu
   */
  public boolean isMenuSearch()
  {
    return m_data.def.m_menuSearch;
  }

  /**
   * Set the show search fields in menu
   * @param b true if show search fields in menu
   */
  public void setMenuSearch(boolean b)
  {
    m_data.def.m_menuSearch = b;
  }

  /**
   * Show search fields in list ?
   * @return true if show search fields in list
   */
  public boolean isListSearch()
  {
    return m_data.def.m_listSearch;
  }

  /**
   * Set the show search fields in list
   * @param b true if show search fields in list
   */
  public void setListSearch(boolean b)
  {
    m_data.def.m_listSearch = b;
  }

	/**
	 * Is list search form visible by default, i.e. parameter _UILF_ 
	 * @return boolean
	 */
	public boolean isListSearchVisible()
	{
		return getFlagParameter("_UILF_");
	}

	/**
	 * Set List search visibilty parameter _UILF_
	 * @param b boolean
	 */
	public void setListSearchVisible(boolean b)
	{
		setParameter("_UILF_", b ? "1" : "0");
	}

  /**
   * @return true if more on the form
   * @see #isMoreForm()
	 * @deprecated Use {@link #isMoreOnForm()}
   */
	@Deprecated
  public final boolean isMoreFormEnable()
  {
  	return isMoreForm();
  }

  /**
   * @return true if more on the form
   * @see #isMoreFormEnable()
	 * @deprecated Use {@link #isMoreOnForm()}
   */
	@Deprecated
  public final boolean isMoreForm()
  {
    return isMoreOnForm();
  }

  /**
   * Set the show more on the form
   * @param b haveMoreForm
   * @see #isMoreForm()
	 * @deprecated Use {@link #setMoreOnForm(boolean)}
   */
	@Deprecated
  public final void setMoreForm(boolean b)
  {
    setMoreOnForm(b);
  }

  /**
   * @return true if more on the form
   * @see #isMoreFormEnable()
   */
  public boolean isMoreOnForm()
  {
    return m_data.dyn.m_isMoreOnForm;
  }

  /**
   * Set the show more on the form
   * @param b isMoreForm
   * @see #isMoreForm()
   */
  public void setMoreOnForm(boolean b)
  {
    m_data.dyn.m_isMoreOnForm = b;
  }
  
  /**
	 * Has a more on the form?
	 * @return true if has more on the form
	 * @deprecated Use {@link #hasMoreOnForm()} instead
	 */
	@Deprecated
  public final boolean haveMore()
  {
		return hasMoreOnForm();
  }
  
  /**
   * Set to have more (more is visible on the form), does nothing
   * @param b haveMore
	 * @deprecated
   */
	@Deprecated
  public final void setHaveMore(boolean b)
  {
  }
  
  /**
	 * Has a more on the form?
	 * @return true if has more on the form
	 */
  public boolean hasMoreOnForm()
  {
    // Search more
    for (ObjectField f:getFields())
      if (f.isMore() && isFieldVisible(f, true, false))
        return true;
    return false;
  }

  /**
   * @return true if more on the list
   */
  public boolean isMoreOnList()
  {
    return m_data.dyn.m_isMoreOnList;
  }

  /**
   * More on the list column positioning
   * @param b isMoreList
   */
  public void setMoreOnList(boolean b)
  {
    m_data.dyn.m_isMoreOnList = b;
  }

	/**
	 * Has a more on list?
	 * @return true if has more on list
	 */
	public boolean hasMoreOnList()
	{
		// Search more
		for (ObjectField f: getFields()) {
			if(f.isListMore() && isFieldVisible(f, true, true))
				return true;
		}
		return false;
	}

  /**
   * Is the table lists more rows ?
   * @return true if more rows
	 * @deprecated Use {@link #isMoreRows()}
   */
	@Deprecated
  public boolean isMoreListEnable()
  {
    return isMoreRows();
  }

  /**
   * Is the table lists more rows ?
   * @return true if more rows
   */
  public boolean isMoreRows()
  {
    return m_data.dyn.m_isMoreRows;
  }

  /**
   * Set table lists more rows
   * @param b list more rows
   */
  public void setMoreRows(boolean b)
  {
    // Only a real change resizes the list. The size switches between the grant's max rows (more
    // rows) and min rows.
    if (m_data.dyn.m_isMoreRows != b) {
      m_data.dyn.m_isMoreRows = b;
      setListSize(b ? getGrant().getMaxRows() : getGrant().getMinRows());
    }
  }

	/**
	 * Get creation or update status
	 * @return true if creation
	 */
  public boolean isNew()
  {
  	ObjectField f = getRowIdField();
  	// Internal row IDs keep DEFAULT_ROW_ID in the value. Other row IDs keep it in the old value,
  	// as set by setRowId. Assumes the row ID field exists.
  	String rowId = f.isInternalRowId() ? f.getValue() : f.getOldValue();
    return ObjectField.DEFAULT_ROW_ID.equals(rowId);
  }

	/**
	 * Is SQL DISTINCT
	 * @return SQL DISTINCT
	 * @see #setDistinct(boolean)
	 */
  public boolean isDistinct()
  {
    return m_data.def.m_distinct;
  }

	/**
	 * Set SQL DISTINCT
	 * @param b SQL distinct
	 * @see #isDistinct()
	 */
  public void setDistinct(boolean b)
  {
    m_data.def.m_distinct = b;
  }

  /**
   * Obtient la liste des objets dont cet objet hérite (si jamais il en hérite)
   * ex : Collaborator hérite de Account
   * @return List<String> la liste des objets dont celui ci hérite, ou null si aucun objet n'est hérité
   */
  public List<String> getInheritedObjects()
  {
    return m_data.def.m_inherited;
  }
  
  /**
   * Ajout un objet Hérité
   * @param obj l'objet hérité
   */
  public void setInheritedObject(String obj)
  {
    if (m_data.def.m_inherited == null)
      m_data.def.m_inherited = new ArrayList<String>();
    // Each new inherited object is put first, so the list runs from the last added to the first.
    if (m_data.def.m_inherited.isEmpty())
      m_data.def.m_inherited.add(StringIntern.getValue(obj));
    else
      m_data.def.m_inherited.add(0, StringIntern.getValue(obj));
  }

  /**
   * Test if an object is an instance of another one (equals or inherits)
   * @param name the object name to test with
   * @return true if this object is or inherits the named object
   */
  public boolean isInstanceOf(String name)
  {
    if (getName().equals(name))
      return true;

    if (m_data.def.m_inherited == null)
      return false;

    for( int i = 0; i < m_data.def.m_inherited.size(); i++){
      if (m_data.def.m_inherited.get(i).equals(name))
        return true;
    }
    return false;
  }
  
  /**
	 * Utilise Form
	 * @return true si l'objet utilise la form
	 */
  public boolean useForm()
  {
    return m_data.def.m_useform;
  }

	/**
	 * Set in Form
	 * @param b Form
	 */
  public void setForm(boolean b)
  {
    m_data.def.m_useform = b;
  }
  
  /**
   * Use limit records number.
   * @return true if use limit records
   * @deprecated Use {@link #useLimit()}
   */
	@Deprecated
  public final boolean isLimit()
  {
    return useLimit();
  }

  /**
   * Use limit records number.
   * @return true if use limit records
   * @see #setLimit(boolean)
   */
  public boolean useLimit()
  {
    return m_data.def.m_limit;
  }

  /**
   * Is the limit number of records in list
   * @param b limit the number of records
   * @see #useLimit()
   */
  public void setLimit(boolean b)
  {
    m_data.def.m_limit = b;
  }

	/**
	 * Predefined searches
	 * @return predefined searches flag
	 */
  public boolean isPredefSearch()
  {
    return m_data.def.m_predefSearch;
  }

  /**
   * Is predefined searches
   * @param b Predefined searches
   */
  public void setPredefSearch(boolean b)
  {
    m_data.def.m_predefSearch = b;
  }

  /**
   * Set this object as a query specific object (R&eacute;quetes in french ERP terms)
   */
	public void setQuerySpecific()
	{
    setTable(TYPE_QUERY);
	}

  /**
   * Is this object a service
   * @return true if a service, that is, a DB object which table name is prefixed 'service' ({@link #TYPE_SERVICE})
   * or 'service-*'
   */
  public boolean isServiceSpecific()
  {
    return m_data.def.m_is_service;
  }

  /**
   * Set this object as a service specific object
   */
	public void setServiceSpecific()
	{
    setTable(TYPE_SERVICE);
	}
  
	/**
	 * Object is exportable ?
	 * @return true if exportable
   * @see #setExport(boolean)
	 * @deprecated Use {@link #canExport()}
	 */
	@Deprecated
	public final boolean isExport()
	{
		return canExport();
	}

	/**
	 * Object is exportable ?
	 * @return true if exportable
   * @see #setExport(boolean)
	 */
	public boolean canExport()
	{
		return m_data.def.m_export;
	}

	/**
	 * Enable/disable predefined action button Export
	 * @param enabled enabled
   * @see #canExport()
	 */
	public void setExport(boolean enabled)
	{
		setExport(enabled, m_data.def.m_btn_export == 'P');
	}

	/**
	 * Enable/disable predefined action button Export
	 * @param enabled enabled
	 * @param plus plus
   * @see #canExport()
	 */
	public void setExport(boolean enabled, boolean plus)
	{
		m_data.def.m_export = enabled;
		// Button codes: 'P' is enabled with plus, 'A' is enabled, 'H' is hidden. The one-argument
		// setters read 'P' back to keep the current plus state.
		m_data.def.m_btn_export = enabled ? (plus ? 'P' : 'A'): 'H';
		genAction("export", Action.ACTION_ALL, getGrant().T("EXPORT"), "export", 5, enabled, plus, Action.LIST_COUNT_SEL_OR_ALL);
	}

	/**
	 * Generate action button
	 * @param name action name
	 * @param type action type
	 * @param label action label
	 * @param img action image
	 * @param pos action position
	 * @param enabled true to add button
	 * @param plus true to hide label
	 * @param count type returns selected or created instance count given as type (0 = no count)
	 * @return the action, or null if the grant has no actions for this object
	 */
	public Action genAction(String name, char type, String label, String img, int pos, boolean enabled, boolean plus, int count)
	{
		// Only adds or removes. An action that already exists keeps its label, image, position and
		// plus flag when called again with enabled true.
		Grant g = getGrant();
		List<Action> actions = g.getActions(getName());
		// A grant with no action list for this object gets no action and a null return.
		if (actions == null) return null;
		Action a = getAction(name);
		if (!enabled && a != null)
		{
			actions.remove(a);
		}
		else if (enabled && a == null)
		{
			Map<String, String> display = new HashMap<String, String>();
			display.put(g.getLang(), label);
			// The label is stored for the grant's current language only.
			a = new Action(name, type, display, img, pos, plus, count);
			actions.add(a);
		}
		return a;
	}

	/**
	 * Prepare common actions depending on object flags
	 */
	public void genCommonActions()
	{
		// The presence of "reload" marks that common actions were already generated for this
		// grant's action list, so the rest runs once.
		if(getAction("reload") != null) return;
		Grant g = getGrant();
		genAction("reload", Action.ACTION_LIST_FORM, g.T("RELOAD"), "reload", 1, m_data.def.m_btn_reload != 'H', m_data.def.m_btn_reload == 'P', Action.LIST_COUNT_NONE);
		if(g.getFlagParameter("USE_OBJECT_PREFS")) genAction("prefs", Action.ACTION_LIST_FORM, g.T("LISTPREF"), "listpref", 2, m_data.def.m_btn_prefs != 'H', m_data.def.m_btn_prefs == 'P', Action.LIST_COUNT_NONE);
		if(g.hasResponsibility(Globals.getAdminGroup())) genAction("exportxml", Action.ACTION_ALL, g.T("EXPORT_XML"), "xml", 4, true, true, Action.LIST_COUNT_NONE);
		genAction("delete", Action.ACTION_FORM, g.T("DELETE"), "delete", 19, m_data.def.m_btn_del != 'H', m_data.def.m_btn_del == 'P', Action.LIST_COUNT_NONE);
		// Actual actions
		setCopy(canCopy(), m_data.def.m_btn_copy == 'P');
		// Each flag is set to its current value again only so that its action button is added or
		// removed to match.
		setExport(canExport(), m_data.def.m_btn_export == 'P');
		setDeleteAll(canDeleteAll());
		setMergeable(isMergeable());
		setUpdateAll(canUpdateAll());
		setListEditable(isListEditable(), m_data.def.m_btn_listedit == 'P');
		// Ends with the association actions, which cast this to ObjectDB; the method assumes an
		// ObjectDB.
		setListAccessNewLine(canListAccessNewLine(), canListAccessNewLoop(), m_data.def.m_btn_listadd == 'P');
		// Object sub-elements
		Map<String, PrintTemplate> pt = getPrintTemplates();
		if (!Tool.isEmpty(pt))
			for(Map.Entry<String, PrintTemplate> e : pt.entrySet())
			{
				PrintTemplate t = e.getValue();
				// Setting enabled to its own value has the sub-element apply its enabled state
				// again.
				t.setEnabled(t.isEnabled());
			}
		Map<String, Crosstab> ct = getCrosstabs();
		if (!Tool.isEmpty(ct))
			for(Map.Entry<String, Crosstab> e : ct.entrySet())
			{
				Crosstab c = e.getValue();
				c.setEnabled(c.isEnabled());
			}
		Map<String, Graphic> gr = getGraphs();
		if (!Tool.isEmpty(gr))
			for(Map.Entry<String, Graphic> e : gr.entrySet())
			{
				Graphic c = e.getValue();
				c.setEnabled(c.isEnabled());
			}
		Map<String, Timesheet> ts = getTimesheets();
		if (!Tool.isEmpty(ts)) {
			for(Map.Entry<String, Timesheet> e : ts.entrySet()) {
				Timesheet c = e.getValue();
				c.setTimesheetEnabled(c.isTimesheetEnabled());
				c.setGanttEnabled(c.isGanttEnabled());
			}
		}
		Map<String, PlaceMap> pm = getPlaceMaps();
		if (!Tool.isEmpty(pm))
			for(Map.Entry<String, PlaceMap> e : pm.entrySet())
			{
				PlaceMap c = e.getValue();
				c.setEnabled(c.isEnabled());
			}
		Map<String, Agenda> ag = getAgendas();
		if (!Tool.isEmpty(ag))
			for(Map.Entry<String, Agenda> e : ag.entrySet())
			{
				Agenda c = e.getValue();
				c.setEnabled(c.isEnabled());
			}
		// Assocs
		Link.genAssocActions((ObjectDB)this);
	}

	/**
	 * Can access on new form action from list
	 * @return true or false
	 * @see #setListAccessNewForm(boolean)
	 */
	public boolean canListAccessNewForm()
	{
		return !m_data.dyn.m_readOnly && m_data.def.m_listAddForm;
	}

	/**
	 * Can access a new line action from list
	 * @return true or false
	 * @see #setListAccessNewLine(boolean)
	 */
	public boolean canListAccessNewLine()
	{
		return !m_data.dyn.m_readOnly && (m_data.def.m_listAddListSingle || m_data.def.m_listAddListLoop);
	}

	/**
	 * Can access a new iterated line from list
	 * @return true or false
	 * @see #setListAccessNewLine(boolean)
	 */
	public boolean canListAccessNewLoop()
	{
		return !m_data.dyn.m_readOnly && m_data.def.m_listAddListLoop;
	}

	/**
	 * Is the list editable
	 * @return true if editable
	 * @see #setListEditable(boolean)
	 */
	public boolean isListEditable()
	{
		return !m_data.dyn.m_readOnly && m_data.def.m_listEdit;
	}

	/**
	 * Set List edition
	 * @param edit list edition codes separated by ';' (N, L, I, E)
	 * @see #setListEditable(boolean)
	 */
  public void setListEdit(String edit)
  {
  	setListEdit(edit, m_data.def.m_btn_listadd == 'P', m_data.def.m_btn_listedit == 'P');
  }
	/**
	 * Set List edition
	 * @param edit list edition codes separated by ';' (N, L, I, E)
	 * @param plusAddList plus for add on list
	 * @param plusEditList plus for edit list
	 * @see #setListEditable(boolean)
	 */
  public void setListEdit(String edit, boolean plusAddList, boolean plusEditList)
  {
		// All list access modes are cleared first, so codes missing from the string end up
		// disabled.
		setListAccessNewForm(false);
		setListAccessNewLine(false, false, false);
		setListEditable(false, false);
		if (Tool.isEmpty(edit)) return;
		// Codes are ';' separated. For example "N;E" enables the new-form access and list editing.
		// Unknown codes are ignored.
		String[] s = edit.split(";");
		for (int i=0; s != null && i<s.length; i++)
		{
			if ("N".equals(s[i]))
				setListAccessNewForm(true);
			else if ("L".equals(s[i]))
				setListAccessNewLine(true, true, plusAddList);
			else if ("I".equals(s[i]))
				setListAccessNewLine(true, false, plusAddList);
			else if ("E".equals(s[i]))
				setListEditable(true, plusEditList);
		}
  }

	/**
	 * Set the list editable
	 * @param b true if editable
	 * @see #canListAccessNewForm()
	 */
	public void setListEditable(boolean b)
	{
		setListEditable(b, false);
	}

	/**
	 * Set the list editable
	 * @param b true if editable
	 * @param plus plus
	 * @see #canListAccessNewForm()
	 */
	public void setListEditable(boolean b, boolean plus)
	{
		m_data.def.m_listEdit = b;
		genAction("listedit", Action.ACTION_LIST, getGrant().T("EDIT_LIST"), "listedit", 11, b, plus, Action.LIST_COUNT_NONE);
	}

	/**
	 * Can access on new form action from list
	 * @param b true if allow new form access from list
	 * @see #canListAccessNewForm()
	 */
	public void setListAccessNewForm(boolean b)
	{
		m_data.def.m_listAddForm = b;
	}

	/**
	 * Is the loop access activated
	 * @param b list access
	 */
	public void setListAccessNewLine(boolean b)
	{
		setListAccessNewLine(b, true, false);
	}

	/**
	 * Is the loop access activated
	 * @param b list access or accessLoop
	 * @param loop (if enabled)
	 * @param plus plus
	 */
	public void setListAccessNewLine(boolean b, boolean loop, boolean plus)
	{
		// Single and loop line creation are mutually exclusive. When b is false both are off.
		m_data.def.m_listAddListSingle = b && !loop;
		m_data.def.m_listAddListLoop = b && loop;
		genAction("addlist", Action.ACTION_LIST, getGrant().T("CREATE_ON_LIST"), "listadd", 10, b, plus, Action.LIST_COUNT_NONE);
	}

  /**
   * Going through the ListTree, with or without the ability to modify, add, etc. 
   * @return la teneur du paramètre
   * LIST_READ=0; LIST_EDIT=1; LIST_ADD=2;
   */
  public int getListEditMode()
  {
    return m_data.dyn.m_list_mode;
  }

  /**
   * Change the editing mode of the list as follows:
   * Read only, add option, edit option, etc. ...
   * @param m the mode to use
   * LIST_READ=0; LIST_EDIT=1; LIST_ADD=2;
   */
  public void setListEditMode(int m)
  {
    m_data.dyn.m_list_mode = m;
  }

  /**
	 * Object printable ?
	 * @return true if printable
	 */
  public boolean canPrint()
  {
    return m_data.def.m_print;
  }

	/**
	 * Set the print procedure
	 * @param b print (is the object printable ?)
	 */
  public void setPrint(boolean b)
  {
    m_data.def.m_print = b;
  }

	/**
	 * Object copiable ?
	 * @return true if copyable
	 * @deprecated Use {@link #canCopy()}
	 */
	@Deprecated
	public final boolean isCopy()
	{
		return canCopy();
	}

	/**
	 * Object copiable ?
	 * @return true if copyable
	 */
  public boolean canCopy()
  {
    return m_data.def.m_copy;
  }

	/**
	 * Enable/disable predefined action button Copy
	 * @param enabled enabled
	 */
	public void setCopy(boolean enabled)
	{
		setCopy(enabled, m_data.def.m_btn_copy == 'P');
	}
	/**
	 * Enable/disable predefined action button Copy
	 * @param enabled enabled
	 * @param plus plus
	 */
	public void setCopy(boolean enabled, boolean plus)
	{
		m_data.def.m_copy = enabled;
		m_data.def.m_btn_copy = enabled ? (plus ? 'P' : 'A'): 'H';
		genAction("copy", Action.ACTION_FORM, getGrant().T("COPY"), "copy", 3, enabled, plus, Action.LIST_COUNT_NONE);
	}

  /**
	 * Retourne si le bouton SAVE doit être actionnable.
	 * @return boolean
	 */
  public boolean canSave()
  {
    return m_data.def.m_btn_save;
  }

	/**
	 * Positionne le bouton SAVE en actionnable.
	 * @param b actionnable ou non
	 */
  public void setSave(boolean b)
  {
    m_data.def.m_btn_save = b;
  }

  /**
	 * Retourne si le bouton CLOSE doit être actionnable.
	 * @return boolean
	 */
  public boolean canClose()
  {
    return m_data.def.m_btn_close;
  }

	/**
	 * Positionne le bouton CLOSE en actionnable.
	 * @param b actionnable ou non
	 */
  public void setClose(boolean b)
  {
    m_data.def.m_btn_close = b;
  }
  
	/**
	 * Retourne si le bouton SAVEANDCLOSE doit être actionnable.
	 * @return boolean
	 */
  public boolean canSaveAndClose()
  {
    return m_data.def.m_btn_saveClose;
  }

	/**
	 * Positionne le bouton SAVEANDCLOSE en actionnable.
	 * @param b actionnable ou non
	 */
  public void setSaveAndClose(boolean b)
  {
    m_data.def.m_btn_saveClose = b;
  }
  
	/**
	 * Retourne si le bouton SAVEANDNEW doit être actionnable.
	 * @return boolean
	 */
  public boolean canSaveAndNew()
  {
    return m_data.def.m_btn_saveNew;
  }

	/**
	 * Positionne le bouton SAVEANDNEW en actionnable.
	 * @param b actionnable ou non
	 */
  public void setSaveAndNew(boolean b)
  {
    m_data.def.m_btn_saveNew = b;
  }

	/**
	 * Retourne si le bouton SAVEANDCOPY doit être actionnable.
	 * @return boolean
	 */
  public boolean canSaveAndCopy()
  {
    return m_data.def.m_btn_saveCopy;
  }

	/**
	 * Positionne le bouton SAVEANDCOPY en actionnable.
	 * @param b actionnable ou non
	 */
  public void setSaveAndCopy(boolean b)
  {
    m_data.def.m_btn_saveCopy = b;
  }

	/**
	 * Object update all ?
	 * @return true if update all
   * @see #setUpdateAll(boolean)
	 * @deprecated Use {@link #canUpdateAll()}
	 */
	@Deprecated
  public boolean isUpdateAll()
  {
    return canUpdateAll();
  }

	/**
	 * Object update all ? by grant
	 * @return true if update all
   * @see #setUpdateAll(boolean)
	 * @see #setUpdateAll(boolean,boolean)
	 */
  public boolean canUpdateAll()
  {
    return !m_data.dyn.m_readOnly && m_data.def.m_updall;
  }

	/**
	 * Enable/disable predefined action button UpdateAll
	 * @param enabled enabled
   * @see #canUpdateAll()
	 */
	public void setUpdateAll(boolean enabled)
	{
		setUpdateAll(enabled, m_data.def.m_btn_updall == 'P');
	}

	/**
	 * Enable/disable predefined action button UpdateAll
	 * @param enabled enabled
	 * @param plus plus
   * @see #canUpdateAll()
	 */
	public void setUpdateAll(boolean enabled, boolean plus)
	{
		m_data.def.m_updall = enabled;
		m_data.def.m_btn_updall = enabled ? (plus ? 'P' : 'A') : 'H';
		genAction("updall", Action.ACTION_LIST, getGrant().T("UPDALL"), "update", 15, enabled, plus, Action.LIST_COUNT_SELECTED);
	}

	/**
	 * Retourne si l'objet accepte la suppression multiple par grant.
	 * @return boolean
	 */
  public boolean canDeleteAll()
  {
    return !m_data.dyn.m_readOnly && m_data.def.m_delall;
  }

	/**
	 * Enable/disable predefined action button DeleteAll 
	 * @param enabled enabled
   */
	public void setDeleteAll(boolean enabled)
	{
		setDeleteAll(enabled, m_data.def.m_btn_delall == 'P');
	}

	/**
	 * Enable/disable predefined action button DeleteAll
	 * @param enabled  enabled
	 * @param plus plus
	 */
	public void setDeleteAll(boolean enabled, boolean plus)
	{
		m_data.def.m_delall = enabled;
		m_data.def.m_btn_delall = enabled ? (plus ? 'P' : 'A') : 'H';
		genAction("delall", Action.ACTION_LIST, getGrant().T("DELETEALL"), "deleteall", 17, enabled, plus, Action.LIST_COUNT_SELECTED);
	}

	/**
	 * Can follow foreign key links
	 * @return true if possible
   * @see #setFollowLinks(boolean)
	 */
	public boolean canFollowLinks()
	{
		return m_data.def.m_followLinks;
	}
	
	/**
	 * Activer/dectiver le suivi automatique des liens sur cet objet
	 * @param b true/false
   * @see #canFollowLinks()
	 */
	public void setFollowLinks(boolean b)
	{
		m_data.def.m_followLinks = b;
	}
	
	/**
	 * Grant follow link
	 * @param refField reference field
	 * @return boolean
	 */
	public boolean canFollowLink(ObjectField refField)
	{
		return true;
	}

	/**
	 * Grant follow link
	 * @param inlineObject inline or referenced object
	 * @return boolean
	 */
	public boolean canFollowLink(ObjectDB inlineObject)
	{
		return true;
	}

	public boolean canCreateOnLinks()
	{
		return m_data.def.m_createOnLinks;
	}
	
	public void setCreateOnLinks(boolean b)
	{
		m_data.def.m_createOnLinks = b;
	}
	
	/**
	 * Can Create on links
	 * @param refField reference field
	 * @return boolean
	 */
	public boolean canCreateOnLink(ObjectField refField)
	{
		return true;
	}

  /**
	 * Id de l'objet ayant été copié.
	 * @return id
	 */
  public String getCopyId()
  {
    return m_data.dyn.m_copyId;
  }
 
	/**
	 * Positionne le Id de l'objet ayant été copié.
	 * @param b id
	 */
  public void setCopyId(String b)
  {
    m_data.dyn.m_copyId = b;
  }
  
  /**
   * Tells if this object is a copy.
   * @return true if copy
   */
  public boolean isCopied() {
  	return !Tool.isEmpty(m_data.dyn.m_copyId);
  }

	/**
	 * Is this object read only grant
	 * @return boolean
	 */
	public boolean isReadOnly() {
		return m_data.dyn.m_readOnly;
	}

	/**
    * Set object to be read only
	 * @param b read only
	 */
	public void setReadOnly(boolean b)
	{
		m_data.dyn.m_readOnly = b;
	}

	/**
	 * Is object with read only fields by status
	 * @return true if read-only on status
	 */
	public boolean isReadOnlyFields()
	{
		ObjectField status = getStatusField();
		// Read-only by status comes from the list item of the current status value. No status, or
		// a value not in the list, means not read-only.
		if (status!=null && !status.isEmpty()) {
			EnumItem item = status.getList().getItem(status.getValue(),true);
			if (item!=null) return item.isReadOnlyFields();
		}
		return false;
	}
	
	/**
	 * Retourne le nombre maximum d'éléments retournés lors d'une recherche.
	 * @return le nombre maximum d'éléments
	 */
	public int getSearchLimit()
	{
		return m_data.def.m_searchLimit;
	}
	/**
	 * Positionne le nombre maximum d'éléments retournés lors d'une recherche.
	 * @param n le nombre maximum d'éléments
	 */
	public void setSearchLimit(int n)
	{
		m_data.def.m_searchLimit = n;
	}
	/**
	 * Retourne si une erreur (true) ou un warning (false) s'affiche lorsque la
	 * limite de recherche est atteinte.
	 * @return boolean
	 */
	public boolean hasSearchLimitError()
	{
		return m_data.def.m_searchLimitError;
	}
	/**
	 * Positionne si une erreur (true) ou un warning (false) s'affiche lorsque la
	 * limite de recherche est atteinte.
	 * @param b boolean
	 */
	public void setSearchLimitError(boolean b)
	{
		m_data.def.m_searchLimitError = b;
	}
	
	/**
	 * Have a main instance
	 * @return true if main instance
	 */
	public boolean isMainInstance()
	{
		return m_instance != null && m_instance.startsWith("the_");
	}

	/**
	 * Have a panel instance
	 * @return true if panel instance
	 */
	public boolean isPanelInstance()
	{
		return m_instance != null && m_instance.startsWith("panel_");
	}

	/**
	 * Have a reference instance
	 * @return true if reference instance
	 */
	public boolean isRefInstance()
	{
		return m_instance != null && m_instance.startsWith("ref_");
	}

	/**
	 * Have a data map instance
	 * @return true if data map instance
	 */
	public boolean isDataMapInstance()
	{
		return m_instance != null && m_instance.startsWith("map_");
	}

	/**
	 * Have a home instance
	 * @return true if home instance
	 */
	public boolean isHomeInstance()
	{
		return m_instance != null && m_instance.startsWith("home_");
	}

	/**
	 * Have a batch instance
	 * @return true if batch instance
	 */
	public boolean isBatchInstance()
	{
		return m_instance != null && m_instance.startsWith("eai_");
	}

	/**
	 * Have a web service (rest or soap) instance
	 * @return true if web service instance
	 */
	public boolean isWebServiceInstance()
	{
		return m_instance != null && (m_instance.startsWith("ws_") || m_instance.startsWith("soap_") || m_instance.startsWith("rest_"));
	}

	/**
	 * Have an ajax instance
	 * @return true if ajax instance
	 */
	public boolean isAjaxInstance()
	{
		// Unlike the other prefixes, "ajax_" may appear anywhere, so an instance can be both ajax
		// and e.g. main.
		return m_instance != null && m_instance.indexOf("ajax_") >= 0;
	}

	/**
	 * Have a temporary instance
	 * @return true if temporary instance
	 */
	public boolean isTmpInstance()
	{
		return m_instance != null && m_instance.startsWith("tmp_");
	}
	
	/**
	 * Has a business process instance
	 * @return true if business process instance
	 */
	public boolean isProcessInstance()
	{
		return m_instance != null && m_instance.startsWith("bpm_");
	}
	
	/**
	 * Has a treeview instance
	 * @return true if treeview instance
	 */
	public boolean isTreeviewInstance()
	{
		return m_instance != null && m_instance.startsWith("tree_");
	}
	
	/**
	 * Has an agenda instance
	 * @return true if agenda instance
	 */
	public boolean isAgendaInstance()
	{
		return m_instance != null && m_instance.startsWith("agenda_");
	}
	
	/**
	 * Has a modeler instance
	 * @return true if modeler instance
	 */
	public boolean isModelerInstance()
	{
		return m_instance != null && m_instance.startsWith("model_");
	}
	
	/**
	 * Has a cron instance
	 * @return true if cron instance
	 */
	public boolean isCronInstance()
	{
		return m_instance != null && m_instance.startsWith("cron_");
	}

	/**
	 * Is a ui instance
	 * @return true if ui instance
	 */
	public boolean isUIInstance()
	{
		// Batch, web service, temporary and cron instances are not UI instances.
		return isMainInstance() || isPanelInstance() || isAjaxInstance() || isRefInstance() || isDataMapInstance()
		       || isHomeInstance() || isProcessInstance() || isTreeviewInstance() || isAgendaInstance() || isModelerInstance();
	}
	
	/**
	 * Check if instance can generate undo/redo operations
	 * @return true if undoable instance
	 */
	public boolean isUndoableInstance()
	{
		// Excludes non-interactive instances and system objects: logs, index, row ID, historic
		// copies, BPM file objects and the document system.
		return !isBatchInstance() && !isWebServiceInstance() && !isCronInstance() &&
		!getName().startsWith("AppLog") && !"ObjectIndex".equals(getName()) && !"RowId".equals(getName()) &&
		!getName().endsWith("Historic") && !(getName().startsWith("BPM") && getName().endsWith("File"))
		&& !"DocumentSystem".equals(getName());
	}

	/**
	 * Root parent field
	 * @param f reference field
	 * @return field, null if it hasn't
	 */
	public ObjectField getRootField(ObjectField f)
	{
		return f != null ? f.getRootField() : null;
	}

	/**
	 * Get parent field from child
	 * @param parent parent object
	 * @param childField child field
	 * @return found parent field
	 */
	public ObjectField getParentField(ObjectCore parent, ObjectField childField)
	{
		// Matches the child's full input as a suffix of a parent field's full input. Failing that,
		// both sides are compared with the last segment replaced by the DB name. "ref.fld" with DB
		// name "col" is compared as "ref.col".
		ObjectField parentField=null;
		String input=childField.getFullInput(), inputdb=input;
		int idx = inputdb.lastIndexOf('.');
		if (idx>0) inputdb = inputdb.substring(0,idx+1)+childField.getDBName();
		else inputdb = childField.getDBName();
		// Starts at 1 to skip the parent's row ID field and stops at the first match.
		for (int j=1;parentField==null && j<parent.getFields().size(); j++)
		{
			ObjectField pf = parent.getField(j);
			String full = pf.getFullInput();
			if (full.endsWith(input)) parentField = pf;
			else
			{
				String fulldb = full;
				idx = fulldb.lastIndexOf('.');
				if (idx>0) fulldb = fulldb.substring(0,idx+1)+pf.getDBName();
				else fulldb = pf.getDBName();
				if (inputdb.endsWith(fulldb)) parentField = pf;
			}
		}
		return parentField;
	}

	/**
	 * Get reference field from reference field name
	 * @param f referenced field
	 * @return reference field, null if can't found
	 */
	public ObjectField getRefField(ObjectField f)
	{
		if (f == null) { return null; }
		String refField = f.getRefFieldName();
		if (refField == null || refField.length() == 0) { return null; }
		int index = getFields().indexOf(f);
		if (index < 0) { return null; }
		// Looks backwards first, so the nearest preceding field with that name wins. Only then are
		// the following fields checked.
		for (int i=index-1; i>=0; i--)
		{
			ObjectField parent = getFields().get(i);
			if (refField.equals(parent.getName())) { return parent; }
		}
		for (int i=index+1; i<getFields().size(); i++)
		{
			ObjectField parent = getFields().get(i);
			if (refField.equals(parent.getName())) { return parent; }
		}
		return null;
	}

  /**
   * Title set method
   * @param d title in html format
   */
  public void setTitle(String d)
  {
    m_data.def.m_title = StringIntern.get(d);
  }

  /**
   * Title getter combining all the words in the form [field] as
   * long as the word is encapsulated in the brackets [] is surely
   * the name of the field, the getter will replace the [field] by
   * its value.
   * @return the label built from its components
   */
  public String getTitle()
  {
  	return getTitle(null);
  }
  
  /**
   * Title getter combining all the words in the form [field] as
   * long as the word is encapsulated in the brackets [] is surely
   * the name of the field, the getter will replace the [field] by
   * its value.
	 * @param row current row
   * @return the label built from its components
   */
  public String getTitle(String[] row)
  {
		String title = new String(m_data.def.m_title.getValue());
		if (Tool.isEmpty(title))
			return "";
		else
		{
			// Each pass replaces the first remaining '[' ... ']'. "[name] ([code])" gives "Blue
			// (B1)".
			for (int i=title.indexOf('['); i>=0; i=title.indexOf('['))
			{
				int j = title.indexOf("]", i);
				// A '[' with no ']' abandons the whole title, returning "" after an audit warning.
				if (j<0) { // Missing ]
					String msg = "Missing bracket in title of object "+getName()+": "+m_data.def.m_title.getValue();
					AuditTool.runtimeIssue("W", msg, "ObjectInternal", getId(), 0);
					AppLog.error(getClass(), "getTitle", msg, null, null);
					return "";
				}
				String field = title.substring(i+1, j).trim();
				// "[VALUE:code]" is accepted as "[code]". The prefix is cut by length, so its case
				// does not matter.
				if (field.toUpperCase().startsWith("VALUE:"))
					field = field.substring("value:".length()); // remove VALUE thus inputs can be parsed
				// The token is looked up as an input name first, then as a simple field name.
				ObjectField f = getInput(field, false);
				if (f==null) f = getField(field, false); // try getting real field if no input found
				String value="";
				if (f==null)
				{
					String msg = "Unknown field "+field+" in title of object "+getName()+": "+m_data.def.m_title.getValue();
					AuditTool.runtimeIssue("W", msg, "ObjectInternal", getId(), 0);
					AppLog.error(getClass(), "getTitle", msg, null, null);
				}
				else
				if (!isFieldForbidden(f))
					value = f.getDisplayValue(getGrant(), row!=null?row[f.getIndex(this)]:f.getValue());
				// Unknown and forbidden fields are replaced by "", so the token still disappears.
				if (j+1<title.length())
					title = title.substring(0,i)+value+title.substring(j+1);
				else
					title = title.substring(0,i)+value;
			}
			return title.trim();
		}
  }

  /**
   * Title for a given context, prefixed by the context action label
   * @param context context
   * @return context title
   */
	public String getContextTitle(int context)
	{
		Grant g = getGrant();
  	String action = null;
  	String title = null;
  	switch (context) {
		case ObjectCore.CONTEXT_CREATE:
			action = g.T("CREATE");
			break;
		case ObjectCore.CONTEXT_COPY:
			action = g.T("COPY");
			break;
		case ObjectCore.CONTEXT_UPDATE:
    	title = this instanceof ObjectDB ? ((ObjectDB) this).getUserKeyLabel(null) : getTitle();
			action = g.T("UPDATE");
			break;
		case ObjectCore.CONTEXT_DELETE:
    	title = this instanceof ObjectDB ? ((ObjectDB) this).getUserKeyLabel(null) : getTitle();
			action = g.T("DELETE");
			break;
		}
  	// Example: "Update Customer : C001" in update context, or just "Customer" in a context without
  	// an action.
  	return ((action != null ? action + " " : "") + getDisplay() + (title != null ? " : " + title : ""));
	}

  /**
   * Links get method
	 * Note: links must be loaded first with {@link Link#all(ObjectDB, Grant)}
	 * @return object links
   * @see Link#all(ObjectDB, Grant)
   * @see #getLink(String, String)
   */
  public List<Link> getLinks()
  {
    return m_data.def.m_links;
  }

  /**
   * Link get method
	 * Note: links must be loaded first with {@link Link#all(ObjectDB, Grant)}
   * @return object link, or null
   * @see Link#all(ObjectDB, Grant)
   * @see #getLinks()
   */
  public Link getLink(String targetObject, String refField)
  {
    if (getLinks() == null || refField == null || targetObject == null)
      return null;
    for (Link link : getLinks())
    	if (refField.equals(link.getFieldName()) && targetObject.equals(link.getObjectName()))
    		return link;
    return null;
  }

  /**
	 * Liste des champs : utilisé seulement pour les queries (les R&eacute;quetes).
	 * @return the fields
	 * @deprecated Use {@link #getFunctId()} instead
	 */
	@Deprecated
  public List<ObjectField> getFonctId()
  {
    return m_data.def.m_functId;
  }

  /**
	 * Liste des champs : utilisé seulement pour les queries (les R&eacute;quetes).
	 * @return the fields
   */
  public List<ObjectField> getFunctId()
  {
    return m_data.def.m_functId;
  }

  /**
   * Grant get method.
   * @return grant
   */
  public Grant getGrant()
  {
    return m_data == null ? null : m_data.grant;
  }

  /**
   * Grant set method.
   * @param g grant
   */
  public void setGrant(Grant g)
  {
    m_data.grant = g;
  }

  /**
   * Actions getter
   * @return all object actions
   */
	public List<Action> getActions()
	{
		return getGrant().getActions(getName());
	}

  /**
   * Action getter
	 * @param name name
   * @return the action
   */
	public Action getAction(String name)
	{
		return getGrant().getAction(getName(), name);
	}

  /**
   * Current action getter
   * @return the action pressed, if any, or null,
	 * so the last pressed button is saved in data
   */
  public String getCurrentAction()
  {
    return m_data.dyn.m_currentAction;
  }

  /**
   * Current action setter
   * @param a last button pressed
   */
  public void setCurrentAction(String a)
  {
    m_data.dyn.m_currentAction = a;
  }
  
  /**
   * Current transition getter
   * @return the transition pressed, if any
   */
  public FieldStateTransition getCurrentTransition()
  {
    return (FieldStateTransition) getObjectParameter("_transition_");
  }

  /**
   * Current transition setter
   * @param t last transition pressed
   */
  public void setCurrentTransition(FieldStateTransition t)
  {
    setParameter("_transition_", t);
  }
  
  public List<ObjectField> getListOperationFields()
  {
    return m_data.def.m_listOpeFields;
  }
  
  public void addListOperationField(ObjectField f)
  {
    if (m_data.def.m_listOpeFields == null)
      m_data.def.m_listOpeFields = new ArrayList<ObjectField>();
    // A field is listed once even if added several times.
    if (!m_data.def.m_listOpeFields.contains(f))
      m_data.def.m_listOpeFields.add(f);
  }

  /**
   * Current page number (for lists)
   * @return the current page number
   */
  public int getCurrentPage()
  {
    return m_data.dyn.m_idxCurrentPage;
  }

  /**
	 * Current page setter
	 * @param i page number
	 */
  public void setCurrentPage(int i)
  {
    m_data.dyn.m_idxCurrentPage = i;
  }

  /**
   * Max page number (for lists)
   * @return max page number
   */
  public int getMaxPage()
  {
    return m_data.dyn.m_maxPage;
  }

	/**
	 * Max page setter
	 * @param m number of page
	 */
  public void setMaxPage(int m)
  {
    m_data.dyn.m_maxPage = m;
    // The current page is clamped into 0..m, so shrinking the result never leaves it past the last
    // page.
    if (m_data.dyn.m_idxCurrentPage > m)
      m_data.dyn.m_idxCurrentPage = m;
    if (m_data.dyn.m_idxCurrentPage < 0)
      m_data.dyn.m_idxCurrentPage = 0;
  }

  /**
	 * Current list getter
	 * @return the data list
	 * @see #getCurrentItem()
	 * @see List
	 */
  public List<String[]> getCurrentList()
	{
		return m_data.dyn.m_currentList;
	}

	/**
	 * Set the current list. The list contains string arrays. To avoid a null value, this method
	 * initializes an empty list. Selection lists and tabs are not updated.
	 * @param v the list contains row values
	 * @see List
	 * @see ArrayList
	 */

  public void setCurrentList(List<String[]> v)
  {
    if (v == null)
      v = new ArrayList<String[]>();
    m_data.dyn.m_currentList = v;
  }

  /**
   * Number of lines displayed.
	 * @return The numbers of lines
   */
  public int getListSize()
  {
    // A list size of 0 means unset and is filled lazily from the grant's min or max rows.
    if (m_data.def.m_listSize == 0) // can be 0 due to JSON
    	m_data.def.m_listSize = isMoreRows() ? getGrant().getMaxRows() : getGrant().getMinRows();
    return m_data.def.m_listSize;
  }

	/**
	 * Set Number of lines displayed.
	 * @param size The numbers of lines
	 */
  public void setListSize(int size)
  {
  	// Negative sizes are stored as 0, which getListSize then treats as unset.
  	m_data.def.m_listSize = Math.max(size, 0);
		int min = getGrant().getMinRows();
		int max = getGrant().getMaxRows();
		int cur = getCurrentPage();
  	setCurrentPage(cur * (isMoreRows() ? min / max : max / min));
  }

  /**
   * Compute the number of pages based on the number of rows.
   * @param nbRows number of rows
	 * @param maxRows max rows
   */
  public final void preparePagination(long nbRows, int maxRows)
  {
    // recompute number of page
    if (maxRows == 0) {
      // maxRows 0 means use the grant's page size for the current more-rows mode, and store it as
      // the list size.
      maxRows = isMoreRows() ? getGrant().getMaxRows() : getGrant().getMinRows();
      setListSize(maxRows);
    }
    if (maxRows > 0 && nbRows != 0) {
      if (getSearchLimit() > 0) {
        // Max page is zero-based and the search limit caps the row count. For 45 rows at 20 per
        // page, (45-1)/20 = 2, so pages 0..2. With a limit of 30, (30-1)/20 = 1.
        setMaxPage((int) ((Math.min(nbRows, getSearchLimit()) - 1) / maxRows));
      } else {
        setMaxPage((int) ((nbRows - 1) / maxRows));
      }
    } else {
      // No rows, or a negative page size, gives a single page 0.
      setMaxPage(0);
    }
  }

  /**
	 * Selected ids returns all rows selected
	 * @return the selected id
	 */
  public List<String> getSelectedIds()
  {
    return m_data.dyn.m_selectedIds;
  }

  /**
	 * Reset all IDs selected
	 */
  public void resetSelectedIds()
  {
    listUnselectAll();
  }

  /**
	 * Select or unselect an id
	 * @param id the id to select or unselect
	 * @return if selected
	 */
  public boolean listSelectId(String id)
  {
    if (m_data.dyn.m_selectedIds == null)
      m_data.dyn.m_selectedIds = new ArrayList<String>();
    // Toggles the selection. The return value is true when the ID was just selected and false when
    // it was just unselected.
    boolean exist = m_data.dyn.m_selectedIds.contains(id);
    if (exist) {
      listUnselectId(id);
    } else {
      m_data.dyn.m_selectedIds.add(id);
    }
    return !exist;
  }

  /**
	 * Select all lines in the view
	 */
  public void listSelectPage()
  {
    if (m_data.dyn.m_selectedIds == null)
    	m_data.dyn.m_selectedIds = new ArrayList<String>();
    for (int i = 0; m_data.dyn.m_currentList != null && i < m_data.dyn.m_currentList.size(); i++) {
      // Column 0 of each list row holds the row ID. IDs already selected are not added twice.
      String id = m_data.dyn.m_currentList.get(i)[0];
      if (!m_data.dyn.m_selectedIds.contains(id))
      	m_data.dyn.m_selectedIds.add(id);
    }
  }

  /**
	 * Select all affected entries in the search, that is, all rows if no selection, and the current list otherwise
	 */
  public void listSelectAll()
  {
    // A null list means "all rows of the search". listUnselectAll keeps a non-null empty list,
    // which means "none"; the two must not be confused.
    m_data.dyn.m_selectedIds = null;
  }

  /**
	 * Deselect an id
	 * @param id the id to unselect
	 */
  public void listUnselectId(String id)
  {
    if (m_data.dyn.m_selectedIds != null)
    	m_data.dyn.m_selectedIds.remove(id);
  }

  /**
	 * Deselect all entries
	 */
  public void listUnselectAll()
  {
    // Leaves an empty, non-null list so "nothing selected" stays distinct from the null "select
    // all" state.
    if (m_data.dyn.m_selectedIds != null)
    	m_data.dyn.m_selectedIds.clear();
    else
    	m_data.dyn.m_selectedIds = new ArrayList<String>();
  }

  /**
   * Object can select row (display a checkbox on each list row)
   * @return true if can select rows
   */
  public boolean canSelectRow()
  {
    return m_data.def.m_selectRow;
  }

	/**
	 * Object can select row (display a checkbox on each list row)
	 * @param b true/false
	 */
  public void setSelectRow(boolean b)
  {
    m_data.def.m_selectRow = b;
  }

  /**
   * Object is mergeable ? 
	 * @return true if mergeable
   */
  public boolean isMergeable()
  {
    return m_data.def.m_mergeable;
  }

	/**
	 * Enable/disable predefined action button Merge
	 * @param enabled enabled
   */
	public void setMergeable(boolean enabled)
	{
		setMergeable(enabled, m_data.def.m_btn_merge == 'P');
	}

	/**
	 * Enable/disable predefined action button Merge
	 * @param enabled enabled
	 * @param plus plus
	 */
	public void setMergeable(boolean enabled, boolean plus)
	{
		// requires row selection and both update and delete rights
		enabled = enabled && canSelectRow() && getGrant().accessUpdate(m_name) && getGrant().accessDelete(m_name);
		// The requested flag is already reduced by row selection and update/delete rights, so
		// setMergeable(true) can still store false.
		m_data.def.m_mergeable = enabled;
		m_data.def.m_btn_merge = enabled ? (plus ? 'P' : 'A') : 'H';
		genAction("merge", Action.ACTION_LIST, getGrant().T("MERGE"), "merge", 16, enabled, plus, Action.LIST_COUNT_SELECTED);
	}
	
	/**
	 * Retourne si l'objet est social
	 * @return social
	 */
	public boolean isSocial()
	{
		// Social features also need the grant-level USE_SOCIAL flag.
		return getGrant().getFlagParameter("USE_SOCIAL", false) && (m_data.def.m_socialPopup || m_data.def.m_socialInline || m_data.def.m_socialShare);
	}

	public boolean isSocialPopup()
	{
		return m_data.def.m_socialPopup;
	}

	public boolean isSocialInline()
	{
		return m_data.def.m_socialInline;
	}

	public boolean isSocialShare()
	{
		return m_data.def.m_socialShare;
	}

	/**
	 * Set both social feature (popup & share)
	 * @param b enabled
	 */
	public void setSocial(boolean b)
	{
		// The one-argument form never enables inline.
		setSocial(b,false,b);
	}

	/**
	 * Set the social features
	 * @param popup popup access
	 * @param inline inline access
	 * @param share share access
	 */
	public void setSocial(boolean popup, boolean inline, boolean share)
	{
		m_data.def.m_socialPopup = popup;
		m_data.def.m_socialInline = inline;
		m_data.def.m_socialShare = share;
	}

	/**
	 * Set current pointer position
	 * This is the position in the list
	 * Note: the current object must be loaded from the list first
	 * @param i position index
	 */
	public void setCurrentPos(int i)
	{
		m_data.dyn.m_currentListPos = i;
	}

	/**
	 * Set current pointer position
	 * This set the index to the position corresponding to the row_id
	 * Note: the current object must be loaded from the list first
	 * @param row_id id
	 */
	public void setCurrentPos(String row_id)
	{
		if (m_data.dyn.m_currentList == null) return;
		for (int i = 0; i < m_data.dyn.m_currentList.size(); i++)
		{
			String[] val = m_data.dyn.m_currentList.get(i);
			if (val[0].equals(row_id))
			{
				m_data.dyn.m_currentListPos = i;
				return;
			}
		}
		// An unknown row ID resets the position to 0.
		m_data.dyn.m_currentListPos = 0;
	}

	/**
	 * Current pointer position getter
	 * @return the current position index
	 */
	public int getCurrentPos()
	{
		return m_data.dyn.m_currentListPos;
	}

	/**
	 * Get a value returns from the table entries indicated by the index. If no current list or no items in the
	 * current list, the current value is returned
	 * Note: the current object must be loaded from the list first
	 * @return current item fiedls values
	 */
	public String[] getCurrentItem()
	{
		// Falls back to the current field values when there is no list or the position is past its
		// end.
		if (m_data.dyn.m_currentList != null && m_data.dyn.m_currentList.size() > m_data.dyn.m_currentListPos) return m_data.dyn.m_currentList.get(m_data.dyn.m_currentListPos);
		return getValues();
	}

	/**
	 * Set selected item
	 * Note: the current object must be loaded from the list first
	 * @param pos position of item index to be selected
	 */
	public void selectItemFromList(int pos)
	{
		String[] item = null;
		if (m_data.dyn.m_currentList != null && m_data.dyn.m_currentList.size() > pos)
			item = m_data.dyn.m_currentList.get(pos);
		// Fields are always cleared first. An out-of-range position passes null, which setValues
		// ignores, so all fields stay empty.
		resetValues();
		setValues(item);
	}

	/**
	 * Set current item
	 * Note: the current object must be loaded from the list first
	 */
	public void selectCurrentItemFromList()
	{
		selectItemFromList(m_data.dyn.m_currentListPos);
	}
	
	/**
	 * Row ID of current item
	 * Note: the current object must be loaded from the list first
	 * @return row ID
	 */
	public String getCurrentRowId()
	{
    	if (m_data.dyn.m_currentList != null && m_data.dyn.m_currentList.size() > m_data.dyn.m_currentListPos)
    	{
    		String[] val = m_data.dyn.m_currentList.get(m_data.dyn.m_currentListPos);
			return val[0];
    	}

		return getRowId();
	}

	/**
	 * Is list tree displayed
	 * @return list tree
	 */
	public boolean isListTree()
	{
		return m_data.def.m_isListTree;
	}

	/**
	 * Set list tree
	 * @param b list tree
	 */
	public void setListTree(boolean b)
	{
		m_data.def.m_isListTree = b;
	}

	/**
	 * Get ListTree for the current list if exists, or create a new one
	 * @return current ListTree
	 */
	public ObjectNode getListTree()
	{
		ObjectNode root = m_data.dyn.m_listTree;
		if (root == null)
		{
			root = new ObjectNode("R");
			m_data.dyn.m_listTree = root;
		}
		return root;
	}

	/**
	 * Set Listtree as null, thus freeing memory
	 */
	public void freeListTree()
	{
		m_data.dyn.m_listTree = null;
	}

	/**
	 * Get link data map to display value other then link field value
	 * @return link data map
	 * @deprecated Use getDataMap() instead
	 */
	@Deprecated
	public List<LinkDatamap> getLinkDataMap() {
		AppLog.deprecation(getClass(), "getLinkDataMap", "", true);
		return null;
	}

	/**
	 * Add a map of data
	 * @param map
	 * @deprecated Use addDataMap(List<Datamap> map) instead
	 */
	@Deprecated
	public void addLinkDataMap(LinkDatamap map) {
		AppLog.deprecation(getClass(), "addLinkDataMap", "", true);
	}

	/**
	 * Get data maps
	 * @return data map
	 */
	public List<List<Datamap>> getDataMap() {
		return m_data.def.m_datamap;
	}

	/**
	 * Add a map of data
	 * @param map
	 */
	public void addDataMap(List<Datamap> map) {
		if (m_data.def.m_datamap == null)
			m_data.def.m_datamap = new ArrayList<List<Datamap>>();
		m_data.def.m_datamap.add(map);
	}

	/**
	 * Result template get method
	 * @return result template
	 */
	public String getTemplate()
	{
		return StringIntern.getValue(m_data.def.m_template);
	}

	/**
	 * Result template set method
	 * @param t result template
	 */
	public void setTemplate(String t)
	{
		m_data.def.m_template = StringIntern.get(t);
	}

	public String getUITemplate()
	{
		return StringIntern.getValue(m_data.def.m_ui_template);
	}

	public void setUITemplate(String t)
	{
		m_data.def.m_ui_template = StringIntern.get(t);
	}
	
	public String getUIMiniature()
	{
		return StringIntern.getValue(m_data.def.m_ui_miniature);
	}

	public void setUIMiniature(String t)
	{
		m_data.def.m_ui_miniature = StringIntern.get(t);
	}

  /**
	 * Views getter
   * @return available views / links
   */
	public List<View> getViews()
	{
		return m_data.def.m_view;
	}
	
	/**
	 * Views getter
	 * @return available views / links
	 * @deprecated Use {@link #getViews()} instead
	 */
	@Deprecated
	public List<View> getView()
	{
		return getViews();
	}

	/**
	 * View for a given name : "instance view ids".
	 * @param name name of the view
	 * @return null if not found
	 */
	public View getView(String name)
	{
		for (int i=0; i<m_data.def.m_view.size(); i++) {
			View v = m_data.def.m_view.get(i);
			if (v.m_name.getValue().equals(name))
				return v;
		}
		return null;
	}

  /**
	 * View mode: TABS, COLLAPSED or EXTENDED ID
	 * @return view mode
   * @see #setViewMode(char)
   * @see #getDefaultLink()
   * @see #getCurrentView()
   */
  public char getViewMode()
  {
    return m_data.def.m_viewMode;
  }

  /**
   * View mode setter
   * @param mode view mode: TABS, COLLAPSED or EXTENDED ID
   * @see #setViewMode(char)
   * @see #getDefaultLink()
   * @see #getCurrentView()
   */
  public void setViewMode(char mode)
  {
    m_data.def.m_viewMode = mode;
    
    if (this instanceof ObjectDB) { // Fix reference views to respect mode
    	ObjectDB o = (ObjectDB)this;
	    // Accordion with a default view only expands the default one and leaves the other views as
	    // they are.
	    if (mode==VIEW_MODE_ACCORDION && !Tool.isEmpty(getDefaultLink())) {
	  		// Accordion (only open default)
	      View v = o.getView(getDefaultLink());
	      if (v!=null) v.setCollapsed(o,false);
	    } else {
		    for (int i=0; i<getViews().size(); i++) {
			    View v = getViews().get(i);
			    boolean isDefaultView = v.getName().equals(getDefaultLink());
			    // Otherwise, collapsed and accordion modes collapse every view except the default.
			    // Tabs and extended modes expand all views.
			    boolean collapse     = !isDefaultView   && (mode == VIEW_MODE_COLLAPSED || mode == VIEW_MODE_ACCORDION);
			    v.setCollapsed(o,collapse);
			  }
		  }
	  }
  }

  /**
	 * Return the default view (link)
	 * @return default view
   * @see #setDefaultLink(String)
   */
  public String getDefaultLink()
  {
    return StringIntern.getValue(m_data.def.m_defaultLink);
  }

  /**
	 * Default view (link) setter
	 * @param view view
   * @see #getDefaultLink()
   */
  public void setDefaultLink(String view)
  {
    if (view == null) {
    	view = "";
    }
    m_data.def.m_defaultLink = StringIntern.get(view);
    // The default view also becomes the current view, without the reference check.
    setCurrentView(view, false);
  }

  /**
   * Set current view
   * @param view the view
   * @param checkRef check if view is valid
	 * @see #getCurrentView()
   */
  public void setCurrentView(String view, boolean checkRef)
  {
  	if (Tool.isEmpty(view)) {
  		m_data.dyn.m_currentView = StringIntern.EMPTY;
    }
  	else {
      // The reference check applies to ObjectDB only. The view is "object;field" or "object".
      checkRef = checkRef && view.length() > 0 && this instanceof ObjectDB;
      if (checkRef) {
        String[] p = view.split(";");
        // When the check fails the current view is left unchanged, not cleared.
        if ((p.length == 2 && p[0].length() > 0 && p[1].length() > 0 && ((ObjectDB) this).canReference(p[0], p[1])) ||
          (p.length == 1 && p[0].length() > 0 && ((ObjectDB) this).canReference(p[0], null))) m_data.dyn.m_currentView = StringIntern.get(view);
      } else
        m_data.dyn.m_currentView = StringIntern.get(view);
    }
	}

  /**
   * Get current view
   * @return the current view
   */
  public String getCurrentView()
  {
  	return StringIntern.getValue(m_data.dyn.m_currentView);
  }

  /**
   * Predefined searches getter
   * @return the predefined searches
	 * @see #addPredefinedSearch(PredefinedSearch)
   * @see #getPredefinedSearchIndex()
   */
  public List<PredefinedSearch> getPredefinedSearch()
  {
    return getGrant() != null ? getGrant().getPredefinedSearch(getName()) : null;
  }

  /**
	 * Add a predefined search
	 * @param ps predefined search
	 * @see #getPredefinedSearchIndex()
   * @see #getPredefinedSearch()
	 */
  public void addPredefinedSearch(PredefinedSearch ps)
  {
    if (getGrant() != null)
      getGrant().addPredefinedSearch(getName(), ps);
  }

  /**
   * Predefined searches getter
   * @return the index of the predefined search
	 * @see #setPredefinedSearchIndex(int)
   * @see #getPredefinedSearch()
   */
  public int getPredefinedSearchIndex()
  {
    return m_data.dyn.m_searchIdx;
  }

  /**
	 * Predefined searches setter
	 * @param i index of the predefined search
	 * @see #getPredefinedSearchIndex()
   * @see #getPredefinedSearch()
	 */
  public void setPredefinedSearchIndex(int i)
  {
    m_data.dyn.m_searchIdx = i;
  }

	/**
	 * Set the cache request select
	 * @param req request
	 */
	public void setCacheSelect(String req)
	{
		m_data.def.m_req_select = StringIntern.get(req);
	}
	
	/**
	 * Cache request select
	 * @return request select as declared in object definition
	 */
	public String getCacheSelect() {
		return StringIntern.getValue(m_data.def.m_req_select);
	}

	/**
	 * Set the cache request from
	 * @param req request
	 */
	public void setCacheFrom(String req)
	{
		m_data.def.m_req_from = StringIntern.get(req);
	}
	
	/**
	 * Cache request from
	 * @return request from as declared in object definition
	 */
	public String getCacheFrom() {
		return StringIntern.getValue(m_data.def.m_req_from);
	}

	/**
	 * Parent object for references
	 * @param obj parent object
   * @see #getParentObject()
	 */
	public void setParentObject(ObjectCore obj)
	{
		m_data.dyn.m_parent = obj;
	}

	/**
	 * Parent object for references
	 * @return parent object
   * @see #setParentObject(ObjectCore)
	 */
	public ObjectCore getParentObject()
	{
		return m_data.dyn.m_parent;
	}

	/**
	 * Is child of a parent objcet
	 * @param parentName name of the parent object to search
	 * @return true if child of the object
	 */
	public boolean isChildOf(String parentName)
	{
		return m_data.dyn.m_parent!=null && m_data.dyn.m_parent.getName().equals(parentName);
	}

	/**
	 * Is child of a parent objcet by field search
	 * @param parentName name of the parent object to search
	 * @param parentRefField parent reference field
	 * @return true if child of the object
	 */
	public boolean isChildOf(String parentName, String parentRefField)
	{
		return isChildOf(parentName) && m_data.dyn.m_parentRefField!=null && m_data.dyn.m_parentRefField.equals(parentRefField);
	}

	/**
	 * Is instance of a panel
	 * @param parentName name of the object to search
	 * @return true if child of this panel
	 */
	public boolean isPanelOf(String parentName)
	{
		return isPanelInstance() && isChildOf(parentName);
	}

	/**
	 * Is instance of a panel from a parent object by field search
	 * @param parentName name of the object to search
	 * @param parentRefField reference field to search
	 * @return true if child of this panel
	 */
	public boolean isPanelOf(String parentName, String parentRefField)
	{
		return isPanelInstance() && isChildOf(parentName, parentRefField);
	}

	/**
	 * Is instance of a reference from a parent object
	 * @param objectName name of the object to search
	 * @return true if referenced from this object
	 */
	public boolean isReferencedFrom(String objectName)
	{
		return isRefInstance() && isChildOf(objectName);
	}

	/**
	 * Is instance of a reference from a parent object by field search
	 * @param objectName name of the object to search
	 * @param refField reference field
	 * @return true if referenced from this object
	 */
	public boolean isReferencedFrom(String objectName, String refField)
	{
		return isRefInstance() && isChildOf(objectName, refField);
	}

	/**
	 * Is instance of a data map from a parent object
	 * @param objectName name of the object to search
	 * @return true if data mapped from this object
	 */
	public boolean isDataMappedFrom(String objectName)
	{
		return isDataMapInstance() && isChildOf(objectName);
	}

	/**
	 * Parent object reference field
	 * @param field referenced field name
   * @see #getParentObjectRefField()
	 */
	public void setParentObjectRefField(String field)
	{
		m_data.dyn.m_parentRefField = field;
	}

	/**
	 * Parent object reference field
	 * @return referenced field name
   * @see #setParentObjectRefField(String)
	 */
	public String getParentObjectRefField()
	{
		return m_data.dyn.m_parentRefField;
	}

	/**
	 * Parent object current values (for references)
	 * @param values parent object values
   * @see #getParentValues()
	 */
	public void setParentValues(String[] values)
	{
		m_data.dyn.m_parentValues = values;
	}

	public String[] getParentValues()
	{
		return m_data.dyn.m_parentValues;
	}

	/**
	 * Object graphs
	 * @return graphs
	 */
	public Map<String, Graphic> getGraphs()
	{
		return m_data.def.m_graph;
	}

  /**
	 * Object graph for a name
   * @param gph name of the graph
	 * @return null if not found
	 */
  public Graphic getGraph(String gph)
  {
    return m_data.def.m_graph!=null ? m_data.def.m_graph.get(gph) : null;
  }

	/**
	 * Add new graphic
	 * @param gph new graphic
	 */
	public void addGraph(Graphic gph)
	{
		if (m_data.def.m_graph == null)
			m_data.def.m_graph = new ConcurrentHashMap<String, Graphic>();
		// ConcurrentHashMap rejects null keys and values, so the graph must have a name. The same
		// holds for crosstabs and print templates.
		m_data.def.m_graph.put(gph.getName(), gph);
	}

	/**
	 * Set crosstab visibility (default or runtime modifier)
	 * @param v crosstab visibility
	 */
	public void setCrosstabVisibility(boolean v) {
		m_data.def.m_crosstab_visibility = v;
	}

	/**
	 * Object crosstabs
	 * @return crosstabs
	 */
	public Map<String, Crosstab> getCrosstabs()
	{
		// A hidden crosstab set returns null, as does getPrintTemplates when hidden. Callers must
		// handle null as well as an empty map.
		return m_data.def.m_crosstab_visibility ? m_data.def.m_crosstab : null;
	}

  /**
	 * Object crosstab for a name
   * @param ctb name of the crosstab
	 * @return null if object crosstab not found or not visible
	 */
  public Crosstab getCrosstab(String ctb)
  {
    return m_data.def.m_crosstab!=null && m_data.def.m_crosstab_visibility ? m_data.def.m_crosstab.get(ctb) : null;
  }

	/**
	 * Add new crosstab
	 * @param ctb new crosstab
	 */
	public void addCrosstab(Crosstab ctb)
	{
		if (m_data.def.m_crosstab == null)
			m_data.def.m_crosstab = new ConcurrentHashMap<String, Crosstab>();
		m_data.def.m_crosstab.put(ctb.getName(), ctb);
	}

	/**
	 * Set print template visibility (default or runtime modifier)
	 * @param v print template visibility
	 */
	public void setPrintTemplateVisibility(boolean v) {
		m_data.def.m_prttmpl_visibility = v;
	}

	/**
	 * Object print templs
	 * @return print templs, null if not visible
	 */
	public Map<String, PrintTemplate> getPrintTemplates()
	{
		return m_data.def.m_prttmpl_visibility ? m_data.def.m_prttmpl : null;
	}

  /**
	 * Object print template for a name (null if not found or not visible)
   * @param prt name of the print template
	 * @return print template, null if not found or not visible
	 */
  public PrintTemplate getPrintTemplate(String prt)
  {
    return m_data.def.m_prttmpl!=null && m_data.def.m_prttmpl_visibility ? m_data.def.m_prttmpl.get(prt) : null;
  }

	/**
	 * Add new print template for this object
	 * @param prt new print template
	 */
	public void addPrintTemplate(PrintTemplate prt)
	{
		if (m_data.def.m_prttmpl == null)
			m_data.def.m_prttmpl = new ConcurrentHashMap<String, PrintTemplate>();
		m_data.def.m_prttmpl.put(prt.getName(), prt);
	}

	/**
	 * Retourne le code d'une liste de valeur depuis la valeur d'affichage.
	 * @param field field name
	 * @param displayValue display value
	 * @return le code
	 */
	public String getCode(String field, String displayValue)
	{
		String[] spl = field.split("[.]");
		// "Object.field" is reduced to "field". A name with more than one dot is used as given.
		if (spl.length == 2) field = spl[1];
		String list = getField(field).getListName();
		ListOfValues l = m_data.grant.getListOfValues(list);
		return l.getCode(list, displayValue, m_data.grant.getLang());
	}
	
	/**
	 * @return tableau des codes des champs de type liste
	 * @deprecated superseeded by {@link #getValues()}
	 */
	@Deprecated
	public String[] getCodes()
	{
		return getValues();
	}

	/**
	 * Return a field from the field list for a given name. 
	 * A null field is returned if no corresponding field found in the name can be parametized
	 * Note : This method is computationally more expensive for large numbers of fields because the method prohibition is never 
	 * loaded in the field and requires the resolution of the name to each access. 
	 * The use of the method fast getField (a digital simple) is highly recommended since field indexes.
	 * @param name name of object
	 * @return object field, null if not found
	 */
	public final ObjectField getField(String name)
	{
		return getField(name, true);
	}

  /**
	 * Return a field from the field list for a given name. 
	 * A null field is returned if no corresponding field found in the name can be parametized
	 * Note : This method is computationally more expensive for large numbers of fields because the method prohibition is never 
	 * loaded in the field and requires the resolution of the name to each access. 
	 * The use of the method fast getField (a digital simple) is highly recommended since field indexes.
	 * @param name name of object
	 * @param err display error if not found
	 * @return object field, null if not found
	 */
  public ObjectField getField(String name, boolean err)
  {
    int idx = getFieldIndex(name, false);
    if (idx < 0 && err) {
    	String msg = "Object "+m_name+": unknown field "+name+".";
      // Unknown names are reported both as a runtime audit issue and in the log.
      AuditTool.runtimeIssue("W",msg,"ObjectInternal",getId(),10);
    	AppLog.log("ECORED0001",getClass(),"getField",msg);
    }
    
    return idx < 0 ? null : m_data.def.m_field.get(idx);
  }

	/**
	 * Has a field
	 * @param name name of object
	 * @return true if found
	 */
	public boolean hasField(String name)
	{
		return getField(name, false)!=null;
	}

	/**
	 * Field type checker
	 * @param type a field type
	 * @param rendering rendering
	 * @return true if found
	 */
	public boolean hasFieldType(int type, String rendering)
	{
		// Init cache
		if (m_data.def.m_hTypes == null)
			m_data.def.m_hTypes = new HashMap<String,Boolean>();
		// Found in cache ?
		String key = String.valueOf(type);
		// Cache key is the type alone or "type:rendering", e.g. "7" or "7:R". The answer is cached
		// for the life of the definition, including negative answers.
		if (!Tool.isEmpty(rendering)) key += ":"+rendering;
		Boolean b = m_data.def.m_hTypes.get(key);
		if (b != null) return b;
		// Not found, check and cache
		b = false;
		for (int i=0; !b && i<getFields().size(); i++)
		{
			ObjectField f = getField(i);
			b = f.getType() == type && (Tool.isEmpty(rendering) || rendering.equals(f.getRendering()));
		}
		m_data.def.m_hTypes.put(key, b);
		return b;
	}

	/**
	 * Return a field from the field list for a given translation. 
	 * A null field is returned if no corresponding field found in the name can be parametized
	 * Note : This method is computationally more expensive for large numbers of fields because the method prohibition is never 
	 * loaded in the field and requires the resolution of the name to each access. 
	 * @param display display name
	 * @param err display error if not found
	 * @return object field, null if not found
	 */
	public ObjectField getFieldByTranslation(String display, boolean err)
	{
		for (int i=0; i<m_data.def.m_field.size(); i++) {
			ObjectField f = m_data.def.m_field.get(i);
			// The first field whose display or short display matches wins.
			if (f.getDisplay().equals(display))
				return f;
			if (f.getShortDisplay().equals(display))
				return f;
		}
		if (err)
			AppLog.log("ECORED0001",getClass(),"getFieldByTranslation",m_name+": Field for translation "+display+" unknown");
		return null;
	}
	
	/**
	 * Return a field from the field list for a given input name
	 * A null field is returned if no corresponding field found in the name can be parametized
	 * @param name name of object
	 * @return object field, null if not found
	 */
  public final ObjectField getInput(String name)
  {
    return getInput(name, true);
  }
  
	/**
	 * Return a field from the field list for a given input name
	 * A null field is returned if no corresponding field found in the name can be parametized
	 * @param name name of object
	 * @param err display error if not found
	 * @return object field, null if not found
	 */
  public ObjectField getInput(String name, boolean err)
	{
    ObjectField f = Tool.getFieldFromInput(m_data.def.m_field, name);
    if (f!=null) return f;
  	if (err) AppLog.log("ECORED0001",getClass(),"getInput",m_name+": Field for input name "+name+" unknown");
		return null;
	}
	
	/**
	 * Has a field by input name
	 * @param name name of object
	 * @return true if found
	 */
	public boolean hasInput(String name)
	{
		return getInput(name, false)!=null;
	}
	
  /**
	 * Return a field from the field list for a given full input name
	 * A null field is returned if no corresponding field found in the name can be parametized
	 * @param name name of object
	 * @return object field, null if not found
	 */
  public final ObjectField getFullInput(String name)
  {
    return getFullInput(name, true);
  }
  
	/**
	 * Return a field from the field list for a given full input name
	 * A null field is returned if no corresponding field found in the name can be parametized
	 * @param name name of object
	 * @param err display error if not found
	 * @return object field, null if not found
	 */
  public ObjectField getFullInput(String name, boolean err)
	{
    ObjectField f = Tool.getFieldFromFullInput(m_data.def.m_field, name);
    if (f!=null) return f;

  	if (err) AppLog.log("ECORED0001",getClass(),"getFullInput",m_name+": Field for full input name "+name+" unknown");
		return null;
	}
	
	/**
	 * Has a field by full input name
	 * @param name name of object
	 * @return true if found
	 */
	public boolean hasFullInput(String name)
	{
		return getFullInput(name, false)!=null;
	}

	/**
	 * Return a field for a given field DB name
	 * @param dbname name of the DB object
	 * @return object field, null if not found
	 * @deprecated Use {@link #getDBField(String)} instead
	 */
	@Deprecated
	public final ObjectField getDbField(String dbname)
	{
		return getDBField(dbname);
	}
	
	/**
	 * Return a field for a given field DB name
	 * @param dbname name of the DB object
	 * @return object field, null if not found
	 */
	public ObjectField getDBField(String dbname)
	{
		for (int i=0; i<m_data.def.m_field.size(); i++) {
			ObjectField f = m_data.def.m_field.get(i);
			if (f.getDBName().equals(dbname))
				return f;
		}
		// Unlike getField, DB name lookups always log a miss.
		AppLog.log("ECORED0001",getClass(),"getDBField",m_name+": DB Field "+dbname+" unknown");
		return null;
	}
	
	/**
	 * Fast index getter for a field
	 * @param name name of index in a table field
	 * @return index field, -1 if not found
   * @deprecated Use {@link #getFieldIndex(String)} instead
	 */
	@Deprecated
  public final int getIndex(String name)
  {
    return getFieldIndex(name, true);
  }
  
	/**
	 * Fast index getter for a field
	 * @param name name of index in a table field
	 * @param err display error if not found
	 * @return index field, -1 if not found
	 * @deprecated Use {@link #getFieldIndex(String, boolean)} instead
	 */
  @Deprecated
	public final int getIndex(String name, boolean err)
	{
    return getFieldIndex(name, err);
	}
	
	/**
	 * Fast index getter for a field
	 * @param name name of index in a table field
	 * @return index field, -1 if not found
	 */
	public final int getFieldIndex(String name)
	{
		return getFieldIndex(name, true);
	}
	
	/**
	 * Fast index getter for a field
	 * @param name name of index in a table field
	 * @param err display error if not found
	 * @return index field, -1 if not found
	 */
	public int getFieldIndex(String name, boolean err)
	{
		// Cache of name to field index. A cached hit is re-checked against the field's input,
		// simple name and full input, because the field list can change under a stable name. Any
		// mismatch drops the entry and the name is resolved again. Misses are never cached, so an
		// unknown name rescans the whole list on every call.
		if (m_data.def.m_hIndexes==null)
			m_data.def.m_hIndexes = new HashMap<String,Integer>();
	
		Integer idx = m_data.def.m_hIndexes.get(name);
		if (idx!=null) {
			// A cached index only counts if the field now at that position still answers to this
			// name. Otherwise idx is cleared and the full lookup below runs.
			if (idx>=0) { // Sanity check on cache (name could be buggy and field could have changed...)
				ObjectField f = m_data.def.m_field.get(idx);
				if (f.getInput().equals(name)) return idx; // input
				else if (f.getName().equals(name)) return idx; // simple name
				else if (f.getFullInput().equals(name)) return idx; // full name
			}
			idx = null;
		}
		// The number of dots picks the lookup. "code" (no dot) is a simple name, "ref.code" (one
		// dot) an input name, and "ref1.ref2.code" (two or more) a full input name.
		int n1=name.indexOf('.');
		if (n1<0)
		{ // Simple
			// First pass: an input match wins, and so does a simple-name match on a non-referenced
			// field. A local field therefore beats a referenced field of the same name.
			for (int i = 0; idx == null && i < m_data.def.m_field.size(); i++) {
				ObjectField f = m_data.def.m_field.get(i);
				if (name.equals(f.getInput()) || (name.equals(f.getName()) && !f.isReferenced())) {
					// Field for non-referenced field is added even if adding non-addable referenced field
					idx = i;
				}
			}
			// Field for referenced field is added if no non-referenced input found (non-addable referenced for context expression, ...)
			for (int i = 0; idx == null && i < m_data.def.m_field.size(); i++) {
				ObjectField f = m_data.def.m_field.get(i);
				if (name.equals(f.getName())) {
					idx = i;
				}
			}
		}
		else
		{
			int n2=name.lastIndexOf('.');
			// n1==n2 means exactly one dot. For example "a.b" has n1=n2=1 and goes to
			// getInputIndex, while "a.b.c" has n1=1 and n2=3 and goes to getFullInputIndex.
			idx = n1==n2 ? getInputIndex(name, err) : getFullInputIndex(name, err);
		}
		
		// ERR
		if (idx == null && err) {
			AppLog.log("ECORED0001",getClass(),"getFieldIndex",m_name+": Field for simple name "+name+" unknown");
		}
		 
		if (idx != null) {
			// Only successful lookups are stored. removeField nulls this map because removing a
			// field shifts every later index.
			m_data.def.m_hIndexes.put(name, idx);
			return idx;
		}
		else
			return -1;
	}
	
	 
	/**
	 * Fast index getter for a field
	 * @param name name of index in a table field
	 * @return index field, -1 if not found
	 */
	public final int getInputIndex(String name)
	{
		return getInputIndex(name, true);
	}
	
	/**
	 * Fast index getter for a field
	 * @param name name of index in a table field
	 * @param err display error if not found
	 * @return index field, -1 if not found
	 */
	public int getInputIndex(String name, boolean err)
	{
		for (int i=0; i<m_data.def.m_field.size(); i++) {
			ObjectField f = m_data.def.m_field.get(i);
			if (f.getInput().equals(name))
				return i;
		}
		if (err) {
			AppLog.log("ECORED0001",getClass(),"getInputIndex",m_name+": Field for input name "+name+" unknown");
		}
		 
		return -1;
	}
	
	/**
	 * Fast index getter for a field
	 * @param name name of index in a table field
	 * @return index field, -1 if not found
	 */
	public final int getFullInputIndex(String name)
	{
		return getFullInputIndex(name, true);
	}
	
	/**
	 * Fast index getter for a field
	 * @param name name of index in a table field
	 * @param err display error if not found
	 * @return index field, -1 if not found
	 */
	public int getFullInputIndex(String name, boolean err)
	{
		for (int i=0; i<m_data.def.m_field.size(); i++) {
			ObjectField f = m_data.def.m_field.get(i);
			if (f.getFullInput().equals(name))
				return i;
		}
		if (err) {
			AppLog.log("ECORED0001",getClass(),"getFullInputIndex",m_name+": Field for full input name "+name+" unknown");
		}
		 
		return -1;
	}

	/**
	 * Returns object field for a corresponding object field (OBF) ID. null returns if OBF ID is null
	 * @param obfId object field id
	 * @return object field, null if not found
	 */
	public ObjectField getFieldByObjectFieldId(String obfId)
	{
		if(obfId == null) return null;
		for (int i=0; i<m_data.def.m_field.size(); i++) {
			ObjectField f = m_data.def.m_field.get(i);
			if (obfId.equals(f.getObjectFieldId())) return f;
		}
		return null;
	}
	
	/**
	 * Return a field from a given index
	 * @param index field index
	 * @return object field, null if not found
	 * @deprecated Use {@link #getField(int)} or {@link #getField(String)} instead
	 */
	@Deprecated
	public ObjectField getFieldAtIndex(int index)
	{
		return getField(index);
	}

	/**
	 * Return a field from a given input index
	 * @param index index field
	 * @return object field, null if not found
	 * @see #getField(int)
	 * @deprecated Use {@link #getField(int)} instead
	 */
	@Deprecated
	public ObjectField getInputAtIndex(int index)
	{
		return getField(index);
	}

	/**
	 * Fast index getter for a field by DBName
	 * @param dbname name of DB index in a table field
	 * @return index field, -1 if not found
	 * @deprecated Use {@link #getDBIndex(String)} instead
	 */
	@Deprecated
	public final int getDbIndex(String dbname)
	{
		return getDBIndex(dbname);
	}

	/**
	 * Fast index getter for a field by DBName
	 * @param dbname name of DB index in a table field
	 * @return index field, -1 if not found
	 */
	public int getDBIndex(String dbname)
	{
		for (int i=0; i<m_data.def.m_field.size(); i++) {
			ObjectField f = m_data.def.m_field.get(i);
			if (f.getDBName().equals(dbname))
				return i;
		}
		
		AppLog.log("ECORED0001",getClass(),"getDBIndex","DB Field "+dbname+" unknown");
		return -1;
	}

	/**
	 * Fast index getter for the referenced field dependent
	 * @return parent index
	 */
	public int getParentIdx()
	{
		// Starts at 1 to skip the row ID. Returns the first foreign key field (no ref DB name)
		// that points back to this same object.
		for (int i = 1; i < m_data.def.m_field.size(); i++)
		{
			ObjectField f = m_data.def.m_field.get(i);
			if ((f.getRefFieldDBName() == null || f.getRefFieldDBName().length() == 0)) {
				if (f.getRefObjectName() != null && f.getRefObjectName().equals(m_name))
					return i;
			}
		}
		// 0 means not found, since index 0 is the row ID and never a parent reference.
		return 0;
	}

  /**
	 * Positionne la liste des champs : utilisé seulement pour les queries (les R&eacute;quetes).
	 */
  public void setFunctId()
  {
    m_data.def.m_functId.clear();
    // ajout des champs qui ont la propriété fonctional id
    for (int i = 0; i < m_data.def.m_field.size(); i++) {
      ObjectField f = m_data.def.m_field.get(i);
      // reprise des champs qui ne sont pas référence
      // et dont le champ original est la clef fonctionnelle
      if (f.isFunctId()) {
        // A referenced field counts only when its root field is itself a functional ID.
        if (f.isReferenced()) {
        	ObjectField ref = getRootField(f);
          if (ref != null && ref.isFunctId())
            m_data.def.m_functId.add(f);
        } else {
          m_data.def.m_functId.add(f);
        }
      }
    }
  }

  /**
   * Mock fonction utilisant celle de Tool
	 * @param JJ day 
	 * @param MM month
	 * @param AAAA year
	 * @return true if a valid date (using Tool.isDate method with date format)
   */
  public boolean isDate(String JJ, String MM, String AAAA)
  {
    return Tool.isDate(JJ, MM, AAAA);
  }

	/**
	 * Function to convert field date from GUI display format to service/DB format
	 * @param f field
	 * @param value GUI display value
	 * @return date in ISO format (YYYY-MM-DD, YYYY-MM-DD HH:MI:SS, HH:MI:SS) or current value
	 */
	public String convertGuiToService(ObjectField f, String value)
	{
		return Tool.convertGuiToService(f, value, m_data.grant.getDateFormat(), m_data.grant.getLang());
	}

	/**
	 * Function to convert field date filter from GUI display format to service/DB format
	 * @param f field
	 * @param filter GUI display filter
	 * @return date filter in ISO format (YYYY-MM-DD, YYYY-MM-DD HH:MI:SS, HH:MI:SS) or current filter,
	 * wildcards may be converted by Grant convert wildcards flag
	 */
	public String convertFilterToService(ObjectField f, String filter)
	{
		// The translated NULL/NOTNULL labels typed in a filter become "is null"/"is not null".
		// convertServiceToFilter maps them back.
		if(getGrant().T("NULL").equalsIgnoreCase(filter)) filter="is null";
		else if(getGrant().T("NOTNULL").equalsIgnoreCase(filter)) filter="is not null";
		return Tool.convertFilterToService(f, filter, m_data.grant.getDateFormat(), m_data.grant.getLang(), m_data.grant.isConvertWildcards());
	}

	/**
	 * Function to convert field date from service/DB format to GUI display format
	 * @param f field
	 * @param value service/DB value
	 * @return date in display format using application locale (see Grant.getDateFormat()) or raw value
	 */
	public String convertServiceToGui(ObjectField f, String value)
	{
		return Tool.convertServiceToGui(f, value, m_data.grant.getDateFormat(), m_data.grant.getLang());
	}

	/**
	 * Function to convert field date filter from service/DB format to GUI display format
	 * @param f field
	 * @param filter service/DB filter
	 * @return date in display filter using application locale (see Grant.getDateFormat()) or raw filter,
	 * wildcards may be converted by Grant convert wildcards flag
	 */
	public String convertServiceToFilter(ObjectField f, String filter)
	{
		if("is null".equalsIgnoreCase(filter)) filter=getGrant().T("NULL");
		else if("is not null".equalsIgnoreCase(filter)) filter=getGrant().T("NOTNULL");
		return Tool.convertServiceToFilter(f, filter, m_data.grant.getDateFormat(), m_data.grant.getLang(), m_data.grant.isConvertWildcards());
	}

  /**
   * Other references call this one
   * @return true if referenced to this other
   * @deprecated Use {@link #isRefCount()} instead
   * @see #setRefCount(boolean)
   */
	@Deprecated
  public final boolean isRefCountEnable()
  {
    return isRefCount();
  }

  /**
   * Other references call this one
   * @return true if referenced to this other
   * @see #setRefCount(boolean)
   */
  public boolean isRefCount()
  {
    return m_data.def.m_refCount;
  }

  /**
   * Check constraints from other references
   * @param b true if can check
   * @see #isRefCount()
   */
  public void setRefCount(boolean b)
  {
    m_data.def.m_refCount = b;
  }

  /**
	 * Font icon code setter
	 * @param i icon code
	 */
  public void setIconCode(String i)
  {
    // Empty codes are stored as null rather than an empty handle.
    m_data.def.m_icon_code = Tool.isEmpty(i) ? null : StringIntern.get(i);
  }
  
	/**
	 * Font icon code getter
	 * @return icon code
	 */
  public String getIconCode()
  {
		return StringIntern.getValue(m_data.def.m_icon_code);
  }
  
	/**
	 * Form layout getter
	 * @return the form layout used
	 */
	public int getFormLayout()
	{
		return m_data.def.m_form_layout;
	}

	/**
	 * Form layout setter
	 * @param fl layout to setup
	 */
	public void setFormLayout(int fl)
	{
		m_data.def.m_form_layout = fl;
	}

  /**
	 * Status getter if the object has statuses 
	 * @return a status
	 */
  public ObjectField getStatusField()
  {
    return m_data.def.m_statusField;
  }

	/**
	 * Status setter
	 * @param f status
	 */
  public void setStatusField(ObjectField f)
  {
    m_data.def.m_statusField = f;
  }
  
	/**
	 * Retourne l'index de la colonne statut
	 * @return l'index ou -1 si pas de liste
	 */
	 public int getStatusIndex()
	 {
		 return m_data.def.m_statusField == null?-1:m_data.def.m_statusField.getIndex(this);
	 }

  /**
	 * Update the object status 
	 * @param status
	 */
  public void setStatus(String status)
  {
    if (m_data.def.m_statusField != null)
      m_data.def.m_statusField.setValue(status);
  }

  /**
	 * Update the object status 
	 * @param status
	 */
  public void setStatus(char status)
  {
    setStatus(Character.toString(status));
  }

  /**
	 * Update the object status 
	 * @param status
	 */
  public void setStatus(int status)
  {
    setStatus(Integer.toString(status));
  }

	/**
	 * Previous object status 
	 * @return status
	 */
  public String getOldStatus()
  {
  	return m_data.def.m_statusField == null ? null : m_data.def.m_statusField.getOldValue();
  }

	/**
	 * Current object status 
	 * @return current status
	 */
  public String getStatus()
  {
    return m_data.def.m_statusField == null ? null : m_data.def.m_statusField.getValue();
  }
  
  /**
   * Current object status of a row
   * @param row row
   * @return current status
   */
  public String getStatus(String[] row)
  {
  	if (Tool.isEmpty(row))
  		return getStatus();
  	else {
  		int idx = getStatusIndex();
  		// A row read needs a status field; -1 gives null instead of indexing the row.
  		return idx<0?null:row[idx];
  	}
  }

	/**
	 * Set all field updatable (useful for import)
	 * @param b update (true to allow update)
	 * @deprecated use {@link #setAllFieldsUpdatable(boolean)}
	 */
	@Deprecated
  public final void setAllFieldUpdatable(boolean b)
  {
    setAllFieldsUpdatable(b);
  }

	/**
	 * Set all field updatable (useful for import)
	 * @param b update (true to allow update)
	 */
  public void setAllFieldsUpdatable(boolean b)
  {
    for (int i = 0; i < m_data.def.m_field.size(); i++) {
      ObjectField f = m_data.def.m_field.get(i);
      // Timestamp fields are left out of all these bulk resets so their own rules stay in force.
      if (!Tool.isTimestampField(f.getInput()))
        f.setUpdatable(b);
    }
  }

	/**
	 * Reset all field updatables (useful for import)
	 */
  public void resetAllFieldsUpdatable()
  {
    for (int i = 0; i < m_data.def.m_field.size(); i++) {
      ObjectField f = m_data.def.m_field.get(i);
      if (!Tool.isTimestampField(f.getInput()))
        f.setUpdatable(f.getUpdatableDefault());
    }
  }

	/**
	 * Reset all field requireds (useful for import)
	 */
  public void resetAllFieldsRequired()
  {
    for (int i = 0; i < m_data.def.m_field.size(); i++) {
      ObjectField f = m_data.def.m_field.get(i);
      if (!Tool.isTimestampField(f.getInput()))
        f.setRequired(f.getRequiredDefault());
    }
  }

  /**
	 * Reset all field searchable
	 */
  public void resetAllFieldsSearch()
  {
    for (int i = 0; i < m_data.def.m_field.size(); i++) {
      ObjectField f = m_data.def.m_field.get(i);
      if (!Tool.isTimestampField(f.getInput()))
        f.setSearch(f.getSearchDefault());
    }
  }

  /**
	 * Reset all field search required
	 */
  public void resetAllFieldsSearchRequired()
  {
    for (int i = 0; i < m_data.def.m_field.size(); i++) {
      ObjectField f = m_data.def.m_field.get(i);
      if (!Tool.isTimestampField(f.getInput()))
        f.setSearchRequired(f.getSearchRequiredDefault());
    }
  }

  /**
   * Indexable query object ?
   * @return true if indexable
	 * @see #setIndexable(boolean)
   */
  public boolean isIndexable()
  {
    return m_data.def.m_isIndexable;
  }

	/**
	 * Indexable object ?
	 * @param b true/false
	 * @see #isIndexable()
	 */
  public void setIndexable(boolean b)
  {
    m_data.def.m_isIndexable = b;
  }

  /**
   * Group by ?
   * @return true if can group by
   */
  public boolean canGroupByFields()
  {
    return m_data.def.m_canGroupBy;
  }

	/**
	 * Group by fields ?
	 * @param b group by fields
	 */
	public void setGroupByFields(boolean b)
  {
    m_data.def.m_canGroupBy = b;
  }

	/**
	 * Object must be added in quick menu
   * @return true if menu tray
   * @see #setMenuTray(boolean)
   */
  public boolean hasMenuTray()
  {
    return m_data.def.m_menuTray;
  }

  /**
	 * Object must be added in quick menu
	 * @param b the boolean 
   * @see #hasMenuTray()
   */
  public void setMenuTray(boolean b)
  {
    m_data.def.m_menuTray = b;
  }

	/**
	 * @return true if dashboard
   * @see #setMenuDashboard(boolean)
   */
  public boolean hasMenuDashboard()
  {
    return m_data.def.m_menuDashboard;
  }

	/**
	 * Object must be added in dashboard
	 * @param b the boolean 
   * @see #hasMenuDashboard()
   */
  public void setMenuDashboard(boolean b)
  {
    m_data.def.m_menuDashboard = b;
  }

  /**
	 * Objects' scripts getter
	 * @return list of scripts
	 * @see #isScripted()
   */
  public List<SharedScript> getScripts()
  {
    return m_data.def.m_scripts;
  }

  /**
	 * Has object scripts ?
	 * @return true if scripts
   */
  public boolean isScripted()
  {
    return !Tool.isEmpty(m_data.def.m_scripts) || !Tool.isEmpty(m_data.def.m_sharedScripts);
  }

  /**
	 * Add a new object script
	 * @param s objects scripts
   */
  public void addScript(SharedScript s)
  {
  	if (s==null) return;
    if (m_data.def.m_scripts == null) {
      m_data.def.m_scripts = new ArrayList<SharedScript>();
    }
    m_data.def.m_scripts.add(s);
  }

	/**
	 * Object script name getter
	 * @param name name of objects'script
	 * @return the script
   */
  public SharedScript getScript(String name)
  {
    if (name == null || m_data.def.m_scripts == null)
      return null;
    for (int i = 0; i < m_data.def.m_scripts.size(); i++) {
      SharedScript s = m_data.def.m_scripts.get(i);
      if (s.getName().equals(name))
        return s;
    }
    return null;
  }
  
  /**
   * Objects' shared scripts getter
   * @return list of scripts
   * @see #isScripted()
   */
  public List<SharedScript> getSharedScripts()
  {
    return m_data.def.m_sharedScripts;
  }

  /**
   * Add a new shared script of an object
   * @param s objects scripts
   */
  public void addSharedScript(SharedScript s)
  {
  	if (s==null) return;
    if (m_data.def.m_sharedScripts == null) {
      m_data.def.m_sharedScripts = new ArrayList<SharedScript>();
    }
	  // Override an existing script with the same name
		for (int i = 0; i < m_data.def.m_sharedScripts.size(); i++) {
			SharedScript scr = m_data.def.m_sharedScripts.get(i);
			if (scr.getName().equals(s.getName())) {
				// A shared script with the same name is replaced at its current position rather
				// than added again.
				m_data.def.m_sharedScripts.set(i, s);
				return;
			}
		}
    m_data.def.m_sharedScripts.add(s);
  }

  /**
   * Object shared script getter
   * @param name name of objects' script
   * @return null if not script found
   */
  public SharedScript getSharedScript(String name)
  {
    if (name == null || m_data.def.m_sharedScripts == null)
      return null;
    for (int i = 0; i < m_data.def.m_sharedScripts.size(); i++) {
      SharedScript s = m_data.def.m_sharedScripts.get(i);
      if (s.getName().equals(name))
        return s;
    }
    return null;
  }

	/**
	 * Objects' resources getter
	 * @param reload force reload
	 * @return list of resources
	 */
	public List<Resource> getResources(boolean reload)
	{
		// The resource list is fetched once and cached in the definition until reload is
		// requested.
		if (getData().def.m_resources==null || reload)
			getData().def.m_resources = getGrant().getObjectResources("ObjectInternal", getId());
		return getData().def.m_resources;
	}

	/**
	 * Reset prohibited all filters of all object fields
	 * @deprecated Use {@link #resetFilters()} instead
	 */
	@Deprecated
  public final void resetFilter()
  {
    resetFilters();
  }

	/**
	 * Reset prohibited all filters of all object fields
	 */
  public void resetFilters()
  {
		resetFilters(true);
  }

	/**
	 * Reset prohibited all filters of all object fields
	 * @param ignoreParent ignore parent ref field
	 */
  public void resetFilters(boolean ignoreParent)
  {
    for (int i = 0; i < m_data.def.m_field.size(); i++) {
    	ObjectField f = m_data.def.m_field.get(i);
    	// With ignoreParent false and a parent set, the parent reference field keeps its filter. A
    	// panel list thus stays tied to its parent row.
    	if (ignoreParent || getParentObject() == null || !f.getName().equals(getParentObjectRefField()))
    		m_data.def.m_field.get(i).resetFilter();
    }
  }

	/**
	 * Is any field filtered
	 * @param ignoreParent ignore parent ref field
	 * @return true if is filtered
	 */
  public boolean isFiltered(boolean ignoreParent)
  {
    for (int i = 0; i < m_data.def.m_field.size(); i++) {
    	ObjectField f = m_data.def.m_field.get(i);
    	if ((ignoreParent || getParentObject() == null || !f.getName().equals(getParentObjectRefField())) && f.isFiltered())
    		return true;
    }
    return false;
  }

	/**
	 * Retourne si la liste est triée
	 * @return boolean
	 */
  public boolean isOrdered()
  {
    for (int i = 0; i < m_data.def.m_field.size(); i++) {
      ObjectField f = m_data.def.m_field.get(i);
  		if (f.isOrdered())
        return true;
    }
    return false;
  }

  /**
	 * Reset prohibited all order of all object fields
	 * @deprecated Use {@link #resetOrders()} instead
	 */
	@Deprecated
  public final void resetOrder()
  {
    resetOrders(true);
  }
  
  /**
	 * Reset prohibited all order of all object fields
	 */
  public final void resetOrders()
  {
    resetOrders(true);
  }

	/**
	 * Reset prohibited all order of all object fields
	 * @param clear clear all clear orders (true to clear / false to use default)
	 * @deprecated Use {@link #resetOrders(boolean)} instead
	 */
	@Deprecated
  public final void resetOrder(boolean clear)
  {
		resetOrders(clear);
  }

	/**
	 * Reset prohibited all order of all object fields
	 * @param clear clear all clear orders (true to clear / false to use default)
	 */
	public void resetOrders(boolean clear)
  {
    for (int i = 0; i < m_data.def.m_field.size(); i++) {
      ObjectField f = m_data.def.m_field.get(i);
      // clear sets order 0 (no order). Otherwise the field's default order is restored.
      f.setOrder(clear ? 0 : f.getOrderDefault());
    }
  }

	/**
	 * Reset group by and order
	 * @param clearGroup clear group by (true) or use default (false)
	 * @param clearOrder clear order (true) or use default (false)
	 */
	public void resetGroupBy(boolean clearGroup, boolean clearOrder)
	{
    for (int i = 0; i < m_data.def.m_field.size(); i++) {
      ObjectField f = m_data.def.m_field.get(i);
      f.setOrder(clearOrder ? 0 : f.getOrderDefault());
      f.setGroupByOrder(clearGroup ? 0 : f.getGroupByDefault(), this);
    }
	}
	
	/**
	 * Get group by fields
	 * @return groupBy fields
	 */
  public List<ObjectField> getGroupByFields()
  {
		List<ObjectField> list = m_data.def.m_groupBy;
		// Builds the group-by list once and caches it in the definition. Fields with group-by
		// order > 0 are kept, sorted by that order by insertion. The strict < keeps equal orders
		// in field order: orders A=2, B=1, C=2 give B, A, C.
		if (list == null) {
			list = new ArrayList<ObjectField>();
			List<Integer> sort = new ArrayList<Integer>();
			for (int i = 0; i < m_data.def.m_field.size(); i++) {
				ObjectField f = m_data.def.m_field.get(i);
				int g = f.getGroupByOrder();
				if (g > 0) {
					boolean found = false;
					for (int j = 0; !found && j < sort.size(); j++) {
						if (g < sort.get(j)) {
							sort.add(j, g);
							list.add(j, f);
							found = true;
						}
					}
					if (!found) {
						sort.add(g);
						list.add(f);
					}
				}
			}
			m_data.def.m_groupBy = list;
		}
		// An empty list is cached but returned as null.
		return Tool.isEmpty(list) ? null : list;
  }
  
	/**
	 * Reset all context defaults
	 */
	public void resetContextDefaultValues()
	{
    for (int i = 0; i < m_data.def.m_field.size(); i++) {
      ObjectField f = m_data.def.m_field.get(i);
      f.setContextDefaultValue("");
    }
	}

	/**
	 * Reset all fields
	 * @deprecated Use {@link #resetFiltersOrdersAndCalcDefaults()} instead
	 */
	@Deprecated
  public final void resetAllFields()
  {
    resetFiltersOrdersAndCalcDefaults();
  }

	/**
	 * Reset all fields
	 */
  public void resetFiltersOrdersAndCalcDefaults()
  {
    for (int i = 0; i < m_data.def.m_field.size(); i++) {
      ObjectField f = m_data.def.m_field.get(i);
      // "%" is the match-all filter, used for the value and both date bounds.
      f.setFilter("%");
      f.setFilterDateMin("%");
      f.setFilterDateMax("%");
      f.setOrder(f.getOrderDefault());
      f.setContextDefaultValue("");
    }
  }

	/**
	 * Reset all prohibited values of object fields
	 */
	public final void resetValues()
	{
		resetValues(false, null);
	}
	
	/**
	 * Reset all prohibited values of object fields
	 * @param defaultValues use default values
	 */
	public void resetValues(boolean defaultValues)
	{
		resetValues(defaultValues, null);
	}

	/**
	 * Reset all prohibited values of object fields
	 * @param defaultValues use default values
	 * @param rowId row ID
	 */
	public void resetValues(boolean defaultValues, String rowId)
	{
		// An object with no fields is left as it is.
		if (m_data.def.m_field.isEmpty()) return;
		if (rowId != null) setRowId(rowId);
		// Clear Row
		String[] values = new String[m_data.def.m_field.size()];
		for (int i = 0; i < m_data.def.m_field.size(); i++)
		{
			ObjectField f = m_data.def.m_field.get(i);
			// Referenced fields never get defaults; they start empty.
			values[i] = defaultValues ? (f.isReferenced()?"":f.evalDefault(this)) : "";
		}
		setValues(this, values, false, false); // also init lists if any associated
		// setValues overwrites the row ID field, so the requested ID is applied again afterwards.
		if (rowId != null) setRowId(rowId); // May have been overriden by setValues
	}

	/**
	 * Add default values for empty fields
	 */
	public void addDefaultValues()
	{
		for (int k = 0; k < m_data.def.m_field.size(); k++)
		{
			ObjectField f = m_data.def.m_field.get(k);
			// Default if requested & empty
			if (f.isEmpty())
				f.setValue(f.evalDefault(this));
		}
	}

	/**
	 * Return the evaluation of an expression (check, readOnly, default, ...)
	 * @see #evalExpression(String, int, String[], Map, Map)
	 */
	public final Object evalExpression(String expr, int context) throws ScriptException
	{
		return evalExpression(expr, context, null, null, null);
	}

	/**
	 * Return the evaluation of an expression (check, readOnly, default, ...)
	 * @see #evalExpression(String, int, String[], Map, Map)
	 */
	public final Object evalExpression(String expr, int context, String[] row) throws ScriptException
	{
		// An empty expression short-circuits to "" before the full evaluator is called.
		if (Tool.isEmpty(expr)) return "";
		// expr = [VALUE:Field]==value or [VALUE:Field]
		Map<String, Object> r = new HashMap<String, Object>();
		r.put("result", null);
		Object res = evalExpression(expr, context, row, null, null);
		return res == null ? r.get("result") : res;
	}

	/**
	 * Return the evaluation of an expression (check, readOnly, default, ...)
	 * @param expr expression
	 * @param context current context
	 * @param in input values
	 * @param out output values
	 * @return expression's evaluation
	 */
  public final Object evalExpression(String expr, int context, Map<String, Object> in, Map<String, Object> out) throws ScriptException
  {
    return evalExpression(expr, context, null, in, out);
  }
  
	/**
	 * Return the evaluation of an expression (check, readOnly, default, ...)
	 * @param expr expression to evaluate
	 * @param context context for execution
	 * @param row given row
	 * @param in input parameter values
	 * @param out output return values
	 * @return Evaluation of the expression
	 */
  public Object evalExpression(String expr, int context, String[] row,
	                             Map<String, Object> in, Map<String, Object> out) throws ScriptException
  {
    // Cheap cases avoid the interpreter. Empty or "null" gives "", and "true"/"false" give
    // Booleans. ObjectField visibility and search constant names map to their ints. Optional minus
    // plus digits is returned as the same text ("-12" gives "-12"), while decimals such as "1.5"
    // fall through. A double-quoted word of letters, digits, '_' or '-' is returned unquoted
    // ("\"abc_1\"" gives abc_1). Anything else is prepared and evaluated.
    if (Tool.isEmpty(expr) || "null".equals(expr)) return "";
		
		if ("true".equals(expr)) return true;
		if ("false".equals(expr)) return false;
		// Trap constant expressions (visibility and search constants)
    if (expr.startsWith("ObjectField.")) {
      // VIS_NOT and VIS_HIDDEN both map to 0.
      if ("ObjectField.VIS_NOT".equals(expr)) return 0;
      if ("ObjectField.VIS_HIDDEN".equals(expr)) return 0;
      if ("ObjectField.VIS_FORBIDDEN".equals(expr)) return 4;
      if ("ObjectField.VIS_FORM".equals(expr)) return 2;
      if ("ObjectField.VIS_LIST".equals(expr)) return 1;
      if ("ObjectField.VIS_BOTH".equals(expr)) return 3;
      if ("ObjectField.SEARCH_NONE".equals(expr)) return 0;
      if ("ObjectField.SEARCH_MONO".equals(expr)) return 1;
      if ("ObjectField.SEARCH_MULTI_CHECK".equals(expr)) return 2;
      if ("ObjectField.SEARCH_MULTI_LIST".equals(expr)) return 3;
      if ("ObjectField.SEARCH_PERIOD".equals(expr)) return 4;
    }
		// Trap numeric expressions
    if (expr.matches("[-]{0,1}[0-9]*")) return new String(expr);
		// Trap constant expressions
    if (expr.matches("\"[a-zA-Z0-9_-]*\"")) return new String(expr.substring(1, expr.length() - 1));
		// Not trapped, use interpreter
		return getGrant().getScriptInterpreter().eval(this, row, context, prepareExpression(expr, row, true, false), in, out);
  }
    
	public void addAgenda(Agenda a) {
		if (m_data.def.m_agenda==null) m_data.def.m_agenda = new HashMap<String, Agenda>();
		m_data.def.m_agenda.put(a.getName(), a);
	}

	public Agenda getAgenda(String a) {
		return m_data.def.m_agenda != null ? m_data.def.m_agenda.get(a) : null;
	}

	public Map<String, Agenda> getAgendas() {
		return m_data.def.m_agenda;
	}
	
	public void addPlaceMap(PlaceMap p) {
		if (m_data.def.m_placemap==null) m_data.def.m_placemap = new HashMap<String, PlaceMap>();
		m_data.def.m_placemap.put(p.getName(), p);
  }
	
	public PlaceMap getPlaceMap(String p) {
		return m_data.def.m_placemap != null ? m_data.def.m_placemap.get(p) : null;
  }

	public Map<String, PlaceMap> getPlaceMaps() {
		return m_data.def.m_placemap;
  }
  
	public void addTimesheet(Timesheet t) {
		if (m_data.def.m_timesheet==null) m_data.def.m_timesheet = new HashMap<String,Timesheet>();
		m_data.def.m_timesheet.put(t.getName(), t);
 }
	
	public Timesheet getTimesheet(String t) {
		return m_data.def.m_timesheet != null ? m_data.def.m_timesheet.get(t) : null;
  }

	public Map<String, Timesheet> getTimesheets() {
		return m_data.def.m_timesheet;
  }

	/**
	 * Generate the "insert" statements for the given rows (or the current values) of this object
	 * @param dbvendor DB vendor constant
	 * @param rows rows to import
	 * @return sql like "insert into Table (field1,field2) values ('val1','val2');"
	 */
	public String buildInsertSQL(int dbvendor, List<String[]> rows)
	{
		StringBuilder sql = new StringBuilder();
		// Emits one insert per row, or a single insert from the current values when rows is null.
		// Fields with no DB name and referenced fields (having a ref DB name) are left out of both
		// columns and values.
		String cols = "";

		for (int i=0; i<getFields().size(); i++)
		{
			ObjectField f = getField(i);
			String col = f.getDBName();
			if (col != null && col.length() > 0 && f.getRefFieldDBName() == null)
				cols = cols + "," + col;
		}
	
		// Drops the leading comma. ",row_id,name" becomes " (row_id,name)".
		cols = " (" + cols.substring(1) + ")";
		// Values
		for (int i = 0; rows == null && i == 0 || rows != null && i < rows.size(); i++) {
			String vals = "";
			// Row values are used as given. Current values are cut to the field size before use.
			String[] val = rows != null ? rows.get(i) : null;

			for (int j=0; j<getFields().size(); j++)
			{
				ObjectField f = getFields().get(j);
				String col = f.getDBName();
				// Value from rows parameter or the object's current value
	      String value = val != null ? val[j] : 
	      	(f.getValue().length() > f.getSize() ? f.getValue().substring(0, f.getSize()) : f.getValue());
				if (col != null && col.length() > 0 && f.getRefFieldDBName() == null) {
					// Empty values are written as SQL null, whatever the field type.
					if (value.length()==0)
						vals = vals +",null";
					else {
						switch (f.getType()) {
							// Text values
							case ObjectField.TYPE_ID:
							case ObjectField.TYPE_STRING:
							case ObjectField.TYPE_HTML:
							case ObjectField.TYPE_LONG_STRING:
							case ObjectField.TYPE_NOTEPAD:
								// Single quotes are doubled for every vendor. The vendor branches
								// below only differ in control characters and backslashes.
								String txt = value.replaceAll("'","''");
								if (dbvendor == ObjectCore.DB_MYSQL)
								{
									// MySQL treats backslash as an escape inside literals, so
									// backslashes are doubled before \r, \n and \t are written as
									// escapes.
									txt = txt.replace("\\", "\\\\");
									txt = txt.replaceAll("\r", "\\\\r");
									txt = txt.replaceAll("\n", "\\\\n");
									txt = txt.replaceAll("\t", "\\\\t");
									vals = vals +",'"+txt+"'";
								}
								else if (dbvendor == ObjectCore.DB_ORACLE)
								{
									txt = txt.replaceAll("\r\n", "'||chr(13)||chr(10)||'");
									txt = txt.replaceAll("\r", "'||chr(13)||'");
									txt = txt.replaceAll("\n", "'||chr(10)||'");
									txt = txt.replaceAll("\t", "'||chr(9)||'");
									vals = vals +",'"+txt+"'";
								}
								else if (dbvendor == ObjectCore.DB_POSTGRESQL)
								{
									// A PostgreSQL literal with doubled backslashes needs the E''
									// prefix to be read as escapes. The check is made before
									// doubling.
									boolean b = txt.indexOf('\\')>=0;
									txt = txt.replace("\\","\\\\");
									txt = txt.replaceAll("\r\n", "'||chr(13)||chr(10)||'");
									txt = txt.replaceAll("\r", "'||chr(13)||'");
									txt = txt.replaceAll("\n", "'||chr(10)||'");
									txt = txt.replaceAll("\t", "'||chr(9)||'");
									if (b)
										vals = vals +",E'"+txt+"'";
									else
										vals = vals +",'"+txt+"'";
								}
								else if (dbvendor == ObjectCore.DB_MSSQL)
								{
									// CRLF pairs are replaced before lone CR or LF, so a pair is
									// turned into one concatenation rather than two.
									txt = txt.replaceAll("\r\n", "'+char(13)+char(10)+'");
									txt = txt.replaceAll("\r", "'+char(13)+'");
									txt = txt.replaceAll("\n", "'+char(10)+'");
									txt = txt.replaceAll("\t", "'+char(9)+'");
									vals = vals +",'"+txt+"'";
								}
								else if (dbvendor == ObjectCore.DB_HSQLDB || dbvendor == ObjectCore.DB_H2 || dbvendor == ObjectCore.DB_DERBY)
								{
									txt = txt.replaceAll("\r\n", "'||char(13)||char(10)||'");
									txt = txt.replaceAll("\r", "'||char(13)||'");
									txt = txt.replaceAll("\n", "'||char(10)||'");
									txt = txt.replaceAll("\t", "'||char(9)||'");
									vals = vals +",'"+txt+"'";
								}
								break;
							// Numeric values
							case ObjectField.TYPE_INT:
							case ObjectField.TYPE_FLOAT:
							case ObjectField.TYPE_BIGDECIMAL:
								// Numeric types are inlined bare.
								vals = vals +","+value;
								break;
							// Date
							case ObjectField.TYPE_DATE:
								// Oracle needs to_date on the ISO date text. Other vendors accept
								// the quoted ISO text.
								if (dbvendor == ObjectCore.DB_ORACLE)
									vals = vals +",to_date('"+value+"','YYYY-MM-DD')";
								else
									vals = vals +",'"+value+"'";
								break;
							// Date and time
							case ObjectField.TYPE_DATETIME:
								if (dbvendor == ObjectCore.DB_ORACLE)
									vals = vals +",to_date('"+value+"','YYYY-MM-DD HH24:MI:SS')";
								else
									vals = vals +",'"+value+"'";
								break;
							default :
								vals = vals +",'"+Tool.toSQL(value)+"'";
						}
					}
				}
			}
	
			// Example result: "insert into t_x (row_id,name) values (1,'A');\n".
			vals = "(" + vals.substring(1) + ");\n";
			sql.append("insert into ").append(getTable()).append(cols).append(" values ").append(vals);
		}
		
		return sql.toString();
	}

	public final String evalInputValue(String input, String[] row)
	{
		return evalFieldValue(input, row, false, false);
	}
	
	public final String evalInputOldValue(String input)
	{
		return evalFieldValue(input, null, true, false);
	}
	
	public final String evalInputDisplayValue(String input, String[] row)
	{
		return evalFieldValue(input, row, false, true);
	}
	
	public final String evalInputDisplayOldValue(String input)
	{
		return evalFieldValue(input, null, true, true);
	}
	
	private String evalFieldValue(String name, String[] row, boolean oldValue, boolean display)
	{
		ObjectField f = getField(name, true);
		if (f == null) return null;
		
		int idx = f.getIndex(this);
		
		// Builds a script literal for a field value. Numeric types give bare digits with empty
		// read as "0", so "[value:qty]>1" stays valid when qty is blank.
		switch (f.getType()) {
			// Numeric values
			case ObjectField.TYPE_INT:
			case ObjectField.TYPE_FLOAT:
			case ObjectField.TYPE_BIGDECIMAL:
				String val = row==null ? (oldValue ? f.getOldValue() : f.getValue()) :row[idx];
				if (Tool.isEmpty(val))
					val = "0";
				return val;
			// Boolean
			case ObjectField.TYPE_BOOLEAN:
				// Booleans become true/false, or in display mode the quoted translation of YES/NO.
				boolean b = row == null ? (oldValue ? f.getOldBoolean() : f.getBoolean()) : Tool.isTrue(row[idx]);
				return display ? "\""+getGrant().T(b ? "YES" : "NO")+"\"" : String.valueOf(b);
			default :
      	// Every other type is wrapped in double quotes, and an empty value gives "".
      	val = row==null ? (oldValue ? (display ? f.getDisplayOldValue() : f.getOldValue()) : (display ? f.getDisplayValue() : f.getValue())) : (display ? f.getDisplayValue(row[idx]) : row[idx]);
				return "\"" + (Tool.isEmpty(val)?"":val.replace("\\", "\\\\").replace("\"", "\\\"")) + "\"";
		}
	}

	/**
	 * Check an expression
	 * @param expr expression
	 * @throws ScriptException error
	 */
	public void checkExpression(String expr) throws ScriptException
	{
		// The sentinel is kept when prepareExpression itself throws, so the rethrown message shows
		// "_unpreparable_" instead of a half-prepared string.
		String s = "_unpreparable_";
		try {
			s = prepareExpression(expr, null, false, false);
			getGrant().getScriptInterpreter().check(s);
		} catch (ScriptException e) {
			throw new ScriptException(e.getMessage()+", prepared expression: ["+s+"]");
		}
	}

	/**
	 * Expression preparation
	 * @param expr expression
	 * @param row values
	 * @param inlineValues if value inlined ?
	 * @param front is from front (browser)
	 * @return prepared expression
	 * @throws ScriptException error
	 */
	public String prepareExpression(String expr, String[] row, boolean inlineValues, boolean front) throws ScriptException
	{
    // The grant pre-processes the expression first, using '"' as the quote character. An empty
    // result is returned at once without resolving the row.
    String scr = getGrant().prepareExpression(expr, "\"", inlineValues, front);
		if (scr.length() == 0) return scr;
		// Prepare values
		if (row==null) row = getValues();
		// Process the [*] tags
		// TODO Non greedy [value:field1] / condition [value:field2]==field3
    for (int i = scr.indexOf('['); i >= 0; i = scr.indexOf("[", i + 1)) {
      // Each [token] is replaced in place. The next search starts at i+1 in the modified string,
      // so a token that is not replaced is skipped rather than matched again.
      int j = scr.indexOf("]", i);
      String token = scr.substring(i + 1, j).trim();
      // The token is split on ':' and each part trimmed. For example "[ value : code ]" gives spl
      // = {"value","code"} and token = "value : code".
      String[] spl = token.split(":");
      for (int k=0; k<spl.length; k++)
      	spl[k] = spl[k].trim();

      try {
      	// TODO : use tokenizer instead and replace previous indexOf calls

	      if (token.toLowerCase().startsWith("context:")) {
	        String context = spl[1];
	        // Front-end expressions refer to the JavaScript constant holder, server ones to
	        // ObjectCore. For example [context:UPDATE] becomes
	        // "(context==ObjectCore.CONTEXT_UPDATE)" on the server.
	        scr = scr.substring(0, i) + (front ? "(context==Lanvono.CONTEXT_"+context+")" : "(context==ObjectCore.CONTEXT_"+context+")") + scr.substring(j + 1, scr.length());
	      } else if (token.toLowerCase().startsWith("field:")) {
	        scr = scr.substring(0, i) + "obj.getField(\"" + spl[1] + "\")" + scr.substring(j + 1, scr.length());
	      } else if (token.toLowerCase().startsWith("column:")) {
	      	// Columns and table names are never exposed to front-end expressions. A placeholder
	      	// string is inlined instead.
	      	if (front) // no column for UI (private property)
	      		scr = scr.substring(0, i) + "\"*** private property ***\"" + scr.substring(j + 1, scr.length());
	      	else
	      		scr = scr.substring(0, i) + "obj.getField(\"" + spl[1] + "\").getColumn()" + scr.substring(j + 1, scr.length());
	      } else if (token.toLowerCase().startsWith("label:")) {
	        scr = scr.substring(0, i) + "obj.getField(\"" + spl[1] + "\").getDisplay()" + scr.substring(j + 1, scr.length());
				} else if ("isnew".equalsIgnoreCase(token)) {
					scr = scr.substring(0, i) + "obj.isNew()" + scr.substring(j + 1, scr.length());
				} else if ("iscopied".equalsIgnoreCase(token)) {
					scr = scr.substring(0, i) + "obj.isCopied()" + scr.substring(j + 1, scr.length());
				} else if ("rowid".equalsIgnoreCase(token)) {
					String v = null;
					if (inlineValues) {
						v = evalInputValue(getRowIdField().getName(),row);
					}
					// With inlined values, the row ID comes from the row (or the current values).
					// An empty ID is replaced by DEFAULT_ROW_ID so the literal is never empty.
					scr = scr.substring(0, i) + (inlineValues ? Tool.isEmpty(v) ? ObjectField.DEFAULT_ROW_ID : v : "obj.getRowId()") + scr.substring(j + 1, scr.length());
				} else if (token.toLowerCase().startsWith("value:")) {
					// inlineValues chooses between substituting a literal now (see evalFieldValue)
					// and emitting an accessor call evaluated later by the interpreter.
					scr = scr.substring(0, i) + (inlineValues ? evalInputValue(spl[1],row) : "obj.getFieldValue(\""+spl[1]+"\")") + scr.substring(j + 1, scr.length());
				} else if (token.toLowerCase().startsWith("oldvalue:")) {
					scr = scr.substring(0, i) + (inlineValues ? evalInputOldValue(spl[1]) : "obj.getFieldOldValue(\""+spl[1]+"\")") + scr.substring(j + 1, scr.length());
				} else if (token.toLowerCase().startsWith("displayvalue:")) {
					scr = scr.substring(0, i) + (inlineValues ? evalInputDisplayValue(spl[1],row) : "obj.getFieldDisplayValue(\""+spl[1]+"\")") + scr.substring(j + 1, scr.length());
				} else if (token.toLowerCase().startsWith("displayoldvalue:")) {
					scr = scr.substring(0, i) + (inlineValues ? evalInputDisplayOldValue(spl[1]) : "obj.getFieldDisplayOldValue(\""+spl[1]+"\")") + scr.substring(j + 1, scr.length());
				} else if ("objectid".equalsIgnoreCase(token)) {
					scr = scr.substring(0, i) + "obj.getId()" + scr.substring(j + 1, scr.length());
				} else if ("object".equalsIgnoreCase(token) || "obj".equalsIgnoreCase(token)) {
					scr = scr.substring(0, i) + "obj" + scr.substring(j + 1, scr.length());
				} else if ("table".equalsIgnoreCase(token)) {
	      	if (front) // no table for UI (private property)
	      		scr = scr.substring(0, i) + "\"*** private property ***\"" + scr.substring(j + 1, scr.length());
	      	else
	      		scr = scr.substring(0, i) + "obj.getTable()" + scr.substring(j + 1, scr.length());
				} else if ("objectname".equalsIgnoreCase(token) || "objname".equalsIgnoreCase(token)) {
					scr = scr.substring(0, i) + "obj.getName()" + scr.substring(j + 1, scr.length());
				} else if ("objectlabel".equalsIgnoreCase(token) || "objlabel".equalsIgnoreCase(token)) {
					scr = scr.substring(0, i) + "obj.getDisplay()" + scr.substring(j + 1, scr.length());
				} else if ("objectinstancename".equalsIgnoreCase(token) || "objinst".equalsIgnoreCase(token)) {
					scr = scr.substring(0, i) + "obj.getInstanceName()" + scr.substring(j + 1, scr.length());
				} else if ("parentobject".equalsIgnoreCase(token) || "parent".equalsIgnoreCase(token)) {
					scr = scr.substring(0, i) + "obj.getParentObject()" + scr.substring(j + 1, scr.length());
				} else if ("parentobjectname".equalsIgnoreCase(token) || "parentname".equalsIgnoreCase(token)) {
					// The "!obj.getParentObject()" guard is evaluated script-side. It yields ""
					// instead of failing when there is no parent.
					scr = scr.substring(0, i) + "(!obj.getParentObject() ? \"\" : obj.getParentObject().getName())" + scr.substring(j + 1, scr.length());
				} else if ("parentobjectlabel".equalsIgnoreCase(token) || "parentlabel".equalsIgnoreCase(token)) {
					scr = scr.substring(0, i) + "(!obj.getParentObject() ? \"\" : obj.getParentObject().getDisplay())" + scr.substring(j + 1, scr.length());
				} else if ("parentobjectinstancename".equalsIgnoreCase(token) || "parentinstancename".equalsIgnoreCase(token) || "parentinst".equalsIgnoreCase(token)) {
					scr = scr.substring(0, i) + "(!obj.getParentObject() ? \"\" : obj.getParentObject().getInstanceName())" + scr.substring(j + 1, scr.length());
				} else if (token.toLowerCase().startsWith("childof:")) {
					// An optional third part is passed as the reference field. For example
					// [childof:Order:ord_cust_id] gives obj.isChildOf("Order", "ord_cust_id").
					scr = scr.substring(0, i) + "obj.isChildOf(\""+spl[1]+"\""+(spl.length>2?", \""+spl[2]+"\"":"")+")" + scr.substring(j + 1, scr.length());
				} else if (token.toLowerCase().startsWith("panelof:")) {
					scr = scr.substring(0, i) + "obj.isPanelOf(\""+spl[1]+"\""+(spl.length>2?", \""+spl[2]+"\"":"")+")" + scr.substring(j + 1, scr.length());
				} else if (token.toLowerCase().startsWith("reffrom:") || token.toLowerCase().startsWith("referencedfrom:")) {
					scr = scr.substring(0, i) + "obj.isReferencedFrom(\""+spl[1]+"\""+(spl.length>2?", \""+spl[2]+"\"":"")+")" + scr.substring(j + 1, scr.length());
				} else if (token.toLowerCase().startsWith("datamapfrom:") || token.toLowerCase().startsWith("datamappedfrom:")) {
					scr = scr.substring(0, i) + "obj.isDataMappedFrom(\""+spl[1]+"\")" + scr.substring(j + 1, scr.length());
				} else if ("objectstatus".equalsIgnoreCase(token) || "status".equalsIgnoreCase(token)) {
					scr = scr.substring(0, i) + (getStatusField() == null ? "\"\"" : inlineValues ? evalInputValue(getStatusField().getName(),row) : "obj.getStatusField().getValue()") + scr.substring(j + 1, scr.length());
				} else if ("objectoldstatus".equalsIgnoreCase(token) || "oldstatus".equalsIgnoreCase(token)) {
					scr = scr.substring(0, i) + (getStatusField() == null ? "\"\"" : inlineValues ? evalInputOldValue(getStatusField().getName()) : "obj.getStatusField().getOldValue()") + scr.substring(j + 1, scr.length());
				} else if ("objectstatuschanged".equalsIgnoreCase(token) || "statuschanged".equalsIgnoreCase(token)) {
					// Without a status field, Boolean false is concatenated as the literal text
					// "false".
					scr = scr.substring(0, i) + (getStatusField() == null ? Boolean.valueOf(false) : "obj.getStatusField().hasChanged()") + scr.substring(j + 1, scr.length());
				} else if (token.toLowerCase().startsWith("param:")) {
					scr = scr.substring(0, i) + "obj.getObjectParameter(\""+spl[1]+"\")" + scr.substring(j + 1, scr.length());
				} else if (token.toLowerCase().startsWith("obfid:")) {
						// [obfid:x] is replaced by the field's full input name, not its value, and
						// by nothing when no field has that object field ID.
						ObjectField f = getFieldByObjectFieldId(spl[1]);
					scr = scr.substring(0, i) + (f==null?"":f.getFullInput()) + scr.substring(j + 1, scr.length());
      	} else if (spl[0].length() > 0) { // default
      		// The bare [name] form is only treated as a field when it is not a non-negative
      		// integer. Array indexes such as "[0]" in the script are left alone.
      		int n = -1;
      		try {
      			n = Integer.parseInt(spl[0]);
      		} catch (Exception e) {}
					if (n<0 && getField(spl[0], false)!=null) {
						AppLog.deprecation(getClass(), "[<field name>] syntax in expressions", null, true);
						// The bare [field] syntax is still honoured but logs a deprecation every
						// time it is used.
						scr = scr.substring(0, i) + (inlineValues ? evalInputValue(spl[0],row) : "obj.getFieldValue(\""+spl[0]+"\")") + scr.substring(j + 1, scr.length());
      		}
        }

      } catch (Exception e) {
				// Do not allow bad syntax
        AppLog.log("ECORED0001",getClass(),"prepareExpression","Error preparing expression: " + e.getMessage(),null,getGrant());
      }
    }
    return scr;
  }
    
	/**
	 * Transform an SQL query by substituting tag [ ] by the value of the field of the same name
	 * @param sql SQL expression
	 * @return prepared SQL expression
	 */
	public String prepareSQL(String sql)
	{
		// Tags are replaced in a fixed order: [table], [column:x], [rowid], [login], [userid],
		// [value:x], then the generic [x]. The specific tags must go first. Otherwise the generic
		// pass would look them up as field input names, and a field named "table" or "rowid" would
		// inject its value instead.
		String s = sql;
		if(Tool.isEmpty(s)) { return s; }

		int i = -1;
		int k = 0;
		do  {
			// Only the all-lowercase or all-uppercase tag form is recognised. A mixed-case form
			// such as "[Table]" is left for the generic pass.
			i = Math.max(s.indexOf("[table]",k), s.indexOf("[TABLE]",k));
			if (i >= 0) {
				int j = s.indexOf("]", i);
				s = s.substring(0, i) + getTable() + s.substring(j + 1, s.length());
				// Resuming at i+1 is needed because a tag that is not replaced stays in the
				// string. Rescanning from 0 would match it again forever.
				k = i+1;
			}
		} while (i >= 0);

		i = -1;
		k = 0;
		do  {
			i = Math.max(s.indexOf("[column:",k), s.indexOf("[COLUMN:",k));
			if (i >= 0) {
				int j = s.indexOf("]", i);
				// i+8 skips the 8 characters of "[column:". In "[column:code]" the input name is
				// the text from there up to the closing bracket, here "code".
				ObjectField f = getInput(s.substring(i+8, j), false);
				if (f != null) {
					s = s.substring(0, i) + f.getColumn() + s.substring(j + 1, s.length());
				}
				k = i+1;
			}
		} while (i >= 0);

		i = -1;
		k = 0;
		do  {
			i = Math.max(s.indexOf("[rowid]",k), s.indexOf("[ROWID]",k));
			if (i >= 0) {
				int j = s.indexOf("]", i);
				// The row ID is inlined without quotes, while [login] and [value:x] are quoted and
				// passed through Tool.toSQL.
				s = s.substring(0, i) + getRowId() + s.substring(j + 1, s.length());
				k = i+1;
			}
		} while (i >= 0);

		i = -1;
		k = 0;
		do  {
			i = Math.max(s.indexOf("[login]",k), s.indexOf("[LOGIN]",k));
			if (i >= 0) {
				int j = s.indexOf("]", i);
				s = s.substring(0, i) + "'" + Tool.toSQL(getGrant().getLogin()) + "'" + s.substring(j + 1, s.length());
				k = i+1;
			}
		} while (i >= 0);

		i = -1;
		k = 0;
		do  {
			i = Math.max(s.indexOf("[userid]",k), s.indexOf("[USERID]",k));
			if (i >= 0) {
				int j = s.indexOf("]", i);
				s = s.substring(0, i) + getGrant().getUserUniqueId() + s.substring(j + 1, s.length());
				k = i+1;
			}
		} while (i >= 0);

		i = -1;
		k = 0;
		do  {
			i = Math.max(s.indexOf("[value:",k), s.indexOf("[VALUE:",k));
			if (i >= 0) {
				int j = s.indexOf("]", i);
				// i+7 skips the 7 characters of "[value:". The field's current value, not a row
				// value, is inlined in single quotes.
				ObjectField f = getInput(s.substring(i+7, j), false);
				if (f != null) {
					s = s.substring(0, i) + "'" + Tool.toSQL(f.getValue()) + "'" + s.substring(j + 1, s.length());
				}
				k = i+1;
			}
		} while (i >= 0);

		i = -1;
		k = 0;
		do  {
			i = s.indexOf("[", k);
			if (i >= 0) {
				int j = s.indexOf("]", i);
				// Generic [x]: any remaining bracketed text naming a field input becomes that
				// field's quoted value. Brackets naming no field are left untouched.
				ObjectField f = getInput(s.substring(i+1, j), false);
				if (f != null) {
					s = s.substring(0, i) + "'" + Tool.toSQL(f.getValue()) + "'" + s.substring(j + 1, s.length());
				}
				k = i+1;
			}
		} while (i >= 0);

		// The grant gets the last pass, after all object-level tags are substituted.
		return getGrant().prepareSQL(s);
	}

  /**
	 * Filters getter
	 * @return fields ObjectFieldSearch objects for filters
   * @see ObjectFieldSearch
   * @see #setFilters(ObjectFieldSearch[])
   */
  public ObjectFieldSearch[] getFilters()
  {
    return getFilters(this);
  }
  
  /**
	 * Filters getter from an object
	 * @param obj object
	 * @return filters
   * @see ObjectFieldSearch
   * @see #setFilters(ObjectFieldSearch[])
   */
	public static ObjectFieldSearch[] getFilters(ObjectCore obj)
	{
		// The array is aligned with the field indexes. setFilters expects an array at least that
		// long.
		ObjectFieldSearch[] filters = new ObjectFieldSearch[obj.getFields().size()];
		for (int i=0; i<obj.getFields().size(); i++) {
			ObjectField f = obj.getField(i);
			filters[i] = f.getFilterSearch();
		}

		return filters;
	}

  /**
   * Filters setter by ObjectFieldSearch object and load these
   * search criteria for the object.
   * @param filters the objectFieldSearch object
   * @see #getFilters()
   */
	public final void setFilters(ObjectFieldSearch[] filters)
	{
		setFilters(this, filters);
	}

  /**
   * Filters setter from a List&lt;ObjectFieldSearch&gt;
	 * @param filters the objectFieldSearch object list
   */
	public final void setFilters(List<ObjectFieldSearch> filters)
	{
		setFilters(this, filters.toArray(new ObjectFieldSearch[filters.size()]));
	}
	
  /**
   * Filters setter from an array of ObjectField{Search} objects 
	 * @param obj object on which fields apply 
   * @param filters the objectFieldSearch object list
   */
	public static void setFilters(ObjectCore obj, ObjectFieldSearch[] filters)
	{
		for (int i=0; i<obj.getFields().size(); i++) {
			ObjectField f = obj.getField(i);
			f.setFilter(filters[i]);
		}
	}

  /**
   * Old field values as a row, one value per field
	 * @return old row values
	 * @see ObjectField#getOldValue()
   * @deprecated Use {@link #getOldValues()} instead
   */
	@Deprecated
  public final String[] oldFieldsToListRow()
  {
    return getOldValues(this);
  }

  /**
   * Old field values as a row, one value per field
	 * @return old row values
	 * @see ObjectField#getOldValue()
   */
  public String[] getOldValues()
  {
    return getOldValues(this);
  }

  /**
   * Old field values of an object as a row, one value per field
	 * @param obj object on which fields apply 
	 * @return old row values
	 * @see ObjectField#getOldValue()
   * @deprecated Use {@link #getOldValues(ObjectCore)} instead
   */
	@Deprecated
  public static String[] oldFieldsToListRow(ObjectCore obj)
  {
    return getOldValues(obj);
  }

  /**
   * Old field values of an object as a row, one value per field
	 * @param obj object on which fields apply 
	 * @return old row values
	 * @see ObjectField#getOldValue()
   */
  public static String[] getOldValues(ObjectCore obj)
  {
    String[] oldvalues = new String[obj.getFields().size()];
    for (int i = 0; i < obj.getFields().size(); i++) {
      ObjectField f = obj.getField(i);
      oldvalues[i] = f.getOldValue();
    }
    return oldvalues;
  }

	/**
	 * Set old field values
	 * @param oldvalues the values to set
	 * @see #setValues(String[], boolean)
	 */
	public final void setOldValues(String[] oldvalues)
	{
		setOldValues(this, oldvalues);
	}

  /**
   * Set old field values from list row
	 * @param oldvalues the values to set
	 * @see #setValues(String[], boolean)
   */
  public final void setOldValues(List<String> oldvalues)
  {
    setOldValues(this, oldvalues.toArray(new String[oldvalues.size()]));
  }

  /**
   * Set old field values from list row of an object
	 * @param obj the obj in which set the values
	 * @param oldvalues the values
	 * @see #setValues(ObjectCore, String[], boolean)
   */
	public static void setOldValues(ObjectCore obj, String[] oldvalues)
	{
		for (int i = 0; i < obj.getFields().size(); i++) {
			ObjectField f = obj.getField(i);
			f.setOldValue(oldvalues[i]);
		}
	}

	/**
	 * Field values as a row, one value per field (code values for list fields)
	 * @return the field value
	 * @see ObjectField#getValue()
   * @deprecated Use {@link #getValues()} instead
	 */
	@Deprecated
  public final String[] fieldsToListRow()
  {
    return getValues(this);
  }

  /**
   * Field values as a row, one value per field (code values for list fields)
   * @return the field value
   * @see ObjectField#getValue()
   */
  public String[] getValues()
  {
    return getValues(this);
  }

  /**
	 * Field values of an object as a row, one value per field (code values for list fields)
	 * @param obj object on which fields apply 
	 * @return the field value
	 * @see ObjectField#getValue()
   * @deprecated Use {@link #getValues(ObjectCore)} instead
	 */
	@Deprecated
  public static String[] fieldsToListRow(ObjectCore obj)
  {
    return getValues(obj);
  }

  /**
   * Field values of an object as a row, one value per field (code values for list fields)
   * @param obj object on which fields apply 
   * @return the field value
   * @see ObjectField#getValue()
   */
  public static String[] getValues(ObjectCore obj)
	{
    String[] values = new String[obj.getFields().size()];
    for (int i = 0; i < obj.getFields().size(); i++) {
    	ObjectField f = obj.getField(i);
      values[i] = f.getValue();
    }
    return values;
  }
  
  public String[] getFieldValues(List<String[]> rows, ObjectField f) {
  	return getFieldValues(this,rows,f);
  }
  
  public static String[] getFieldValues(ObjectCore obj, List<String[]> rows, ObjectField f) {
  	String[] vals = new String[rows.size()];
  	// Every row must be long enough to hold this field's index.
  	int i = f.getIndex(obj);
  	for(int k=0; k<rows.size(); k++) {
    	String[] row = rows.get(k);
    	vals[k] = row[i];
  	}
  	return vals;
  }

	/**
	 * Advanced : set the input of the object by the values of the columns in the row in the database
	 * values can be encrypted
	 * @param row the row data
	 * @deprecated Use {@link #setValues(String[])} instead
	 */
	@Deprecated
	public final void listRowToFields(String[] row)
	{
		setValues(row);
	}

	/**
	 * Advanced : set the input of the object by the values of the columns in the row in the database
	 * values can be encrypted
	 * @param row the row data
	 */
	public final void setValues(String[] row)
	{
		setValues(row, false, false);
	}

	/**
	 * Advanced : set the input of the object by the values of the columns in the row in the database
	 * values can be encrypted
	 * @param row the row data
	 * @param initOldValues true if the method must also initialize old values for update checks
	 */
	public final void setValues(String[] row, boolean initOldValues)
	{
		setValues(row, initOldValues, false);
	}

	/**
	 * Advanced : set the input of the object by the values of the columns in the row in the database
	 * values can be encrypted
	 * @param row the row data
	 * @param initOldValues true if the method must also initialize old values for update checks
	 * @param loadDocument to load documents
	 */
	public final void setValues(String[] row, boolean initOldValues, boolean loadDocument)
	{
		setValues(this, row, initOldValues, loadDocument);
	}

	/**
	 * Advanced : set the input of the object by the values of the columns in the row in the database
	 * values can be encrypted
	 * @param row the row data
   * @deprecated Use {@link #setValues(List)} instead
	 */
	@Deprecated
	public final void listRowToFields(List<String> row)
	{
    setValues(row);
	}

  /**
	 * Advanced : set the input of the object by the values of the columns in the row in the database
	 * values can be encrypted
	 * @param row the row data
	 */
  public final void setValues(List<String> row)
  {
    setValues(row, false, false);
  }

  /**
   * Advanced : set the input of the object by the values of the columns in the row in the database
   * values can be encrypted
   * @param row the row data
   * @param initOldValues true if the method must also initialize old values for update checks
   */
  public final void setValues(List<String> row, boolean initOldValues)
  {
    setValues(row, initOldValues, false);
  }

  /**
   * Advanced : set the input of the object by the values of the columns in the row in the database
   * values can be encrypted
   * @param row the row data
   * @param initOldValues true if the method must also initialize old values for update checks
   * @param loadDocument to load documents
   */
  public final void setValues(List<String> row, boolean initOldValues, boolean loadDocument)
  {
    setValues(this, row.toArray(new String[row.size()]), initOldValues, loadDocument);
  }
  
	/**
	 * Advanced : set the input of the object by the values of the columns in the row in the database
	 * values can be encrypted
	 * @param obj object on which fields apply
	 * @param row the row data
   * @deprecated Use {@link #setValues(ObjectCore, String[], boolean)} instead
	 */
	@Deprecated
	public static void listRowToFields(ObjectDB obj, String[] row)
	{
		setValues(obj, row, false);
	}

	/**
	 * Advanced : set the input of the object by the values of the columns in the row in the database
	 * values can be encrypted
	 * @param obj object on which fields apply 
	 * @param row the row data
	 * @param initOldValues the boolean (true to initialize old values too)
	 */
	public static void setValues(ObjectCore obj, String[] row, boolean initOldValues)
	{
		setValues(obj, row, initOldValues, false);
	}

	/**
	 * Advanced : set the input of the object by the values of the columns in the row in the database
	 * values can be encrypted
	 * @param obj object on which fields apply 
	 * @param row the row data
	 * @param initOldValues the boolean (true to initialize old values too)
	 * @param loadDocument to load documents
	 */
	public static void setValues(ObjectCore obj, String[] row, boolean initOldValues, boolean loadDocument)
	{
		// An empty row leaves fields, old values and lists untouched. Otherwise the row needs one
		// value per field in field order.
		if (Tool.isEmpty(row)) return;

		for (int i = 0; i < obj.getFields().size(); i++) {
			ObjectField f = obj.getField(i);
			f.setValue(row[i]);
			// Old values equal the new ones only when initOldValues is set. Otherwise they are
			// cleared, so hasChanged compares against "".
			f.setOldValue(initOldValues?f.getValue():"");
			// Documents
			if(f.isDocument()) {
				// Document fields either load their document from the grant (keeping it as the old
				// document when initOldValues) or have both documents cleared. Stale documents
				// never survive a row change.
				if(loadDocument) {
					DocumentDB doc = f.getDocument(obj.getGrant());
					f.setDocument(doc);
					f.setOldDocument(initOldValues ? doc : null);
				} else {
					f.setDocument(null);
					f.setOldDocument(null);
				}
			}
		}
		
		// Creation is detected from the first value (the row ID) being DEFAULT_ROW_ID. Lists are
		// initialised accordingly.
		boolean creation = ObjectField.DEFAULT_ROW_ID.equals(row[0]);
		initLists(obj, creation);
	}
	
	public static void initLists(ObjectCore obj, boolean creation) {
		// Only ObjectDB instances have their enumerated lists initialised; any other object
		// returns here.
		ObjectDB o = obj instanceof ObjectDB ? (ObjectDB)obj : null;
		if(o == null) { return; }
		for (int i=0; i<obj.getFields().size(); i++)
		{
			ObjectField f = obj.getField(i);
			// Link from list fields to other fields
			if (obj!=null && f.getType() == ObjectField.TYPE_ENUM) {
				// List fields (type 7) initialise their list for the current row, then every
				// linked field.
				f.getList().initList(o,creation);
				// Alter all linked field (even if broken)
				Iterator<String> e = f.getList().getLinkedFields();
				while (e!=null && e.hasNext()) {
					// Linked field entries are "a:b" strings. Only the second part is used as the
					// linked field name.
					String[] p = e.next().split(":");
					f.getList().initLinkedField(o, p[1], f.getValue());
				}
				// If value not in list
				if (!f.isEmpty() && f.getStateModel()!=null && !f.getList().containsCode(f.getValue(), false)) {
					// Only fields with a state model are checked against their list here. An
					// unknown code is replaced by the default when it is in the list, else by the
					// first code when the field is required, else by "".
					String code = "";
					// Set to default or first code if field is required
					if (f.isRequired()){
						code = f.getDefault();
						if(Tool.isEmpty(code) || (!f.getList().containsCode(code, false))) {
							EnumItem item = f.getList().getItem(0);
							if(item != null) { code = item.getCode(); }
						}
					}
					f.setValue(code);
					// The list is initialised again because the value it was built from has just
					// changed.
					f.getList().initList(o, creation);
				}
			}
		}
	}	
	
	/**
	 * Advanced : set the input of the object by the values of the columns in the json object
	 * @param values the json object
	 * @param oldValues old values flag
	 */
	public void setValuesFromJSONObject(JSONObject values, boolean oldValues)
	{
		setValuesFromJSONObject(this, values, oldValues);
	}
	
	public static void setValuesFromJSONObject(ObjectCore obj, JSONObject values, boolean oldValues)
	{
		for (Iterator<String> keys = values.keys(); keys.hasNext();)
		{
			String name = keys.next();
			// Each JSON key is taken as a field name, and unknown names are logged by
			// the field lookup.
			if (oldValues) obj.setFieldOldValue(name, values.getString(name));
			else obj.setFieldValue(name, values.getString(name));
		}
	}

	/**
	 * Set object parameter
	 * @param name parameter name
	 * @param b parameter value
   * @see #setParameter(String, Serializable)
	 */
	public void setParameter(String name, boolean b)
	{
		setParameter(name, Boolean.valueOf(b));
	}

	/**
	 * Set object parameter
	 * @param name parameter name
	 * @param i parameter value
   * @see #setParameter(String, Serializable)
	 */
	public void setParameter(String name, int i)
	{
		setParameter(name, Integer.valueOf(i));
	}

	/**
	 * Set object parameter
	 * @param name parameter name
	 * @param l parameter value
   * @see #setParameter(String, Serializable)
	 */
	public void setParameter(String name, long l)
	{
		setParameter(name, Long.valueOf(l));
	}

	/**
	 * Set object parameter
	 * @param name parameter name
	 * @param f parameter value
   * @see #setParameter(String, Serializable)
	 */
	public void setParameter(String name, float f)
	{
		// Floats are stored as Double, so getObjectParameter returns a Double for them too.
		setParameter(name, Double.valueOf(f));
	}

	/**
	 * Set object parameter
	 * @param name parameter name
	 * @param d parameter value
   * @see #setParameter(String, Serializable)
	 */
	public void setParameter(String name, double d)
	{
		setParameter(name, Double.valueOf(d));
	}

	/**
	 * Set object parameter
	 * @param name parameter name
	 * @param value parameter value
	 */
	public void setParameter(String name, Serializable value)
	{
		// A null name is ignored and a null value removes the parameter.
		if (name == null)
			return;
		// Create hashmap if not created
		if (m_data.def.m_parameters == null)
			m_data.def.m_parameters = new HashMap<String, Serializable>();
		// Put the new parameter (or remove if empty...)
		if (value != null) {
			// "_UILS_" is not stored; it is applied as the list size. A non-String or non-numeric
			// value is dropped without notice.
			if ("_UILS_".equals(name)) {
				// List size parameter is applied as list size
				try {
					setListSize(Integer.parseInt((String) value));
				} catch (Exception e) {
				}
			} else {
				m_data.def.m_parameters.put(name, value);
			}
		} else
			m_data.def.m_parameters.remove(name);
	}

	/**
	 * Remove a parameter
	 * @param name parameter name
	 */
	public void removeParameter(String name)
	{
		if (m_data==null || m_data.def.m_parameters == null || name == null) return; 
		m_data.def.m_parameters.remove(name);
	}

	/**
	 * Remove multiple parameters
	 * @param prefix the prefix of the parameter name
	 */
	public void removeParameters(String prefix)
	{
		if (m_data==null || m_data.def.m_parameters == null || prefix == null) return; 
		// Removes through the iterator; removing from the map while iterating its entry set would
		// fail.
		Iterator<Map.Entry<String, Serializable>> it = m_data.def.m_parameters.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Serializable> entry = it.next();
			String key = entry.getKey();
			if (key.startsWith(prefix)) {
				it.remove();
			}
		}
	}

	/**
	 * Get object parameter as String
	 * @param name name of parameter value to get
	 * @return parameter value
	 */
	public String getParameter(String name)
	{
		return getParameter(name, null);
	}

	/**
	 * Get object parameter as String with default String
	 * @param name name of parameter value to get
	 * @param def default value
	 * @return parameter value
	 */
	public String getParameter(String name, String def)
	{
		if (m_data == null || m_data.def.m_parameters == null || name == null)
			return def;
		// Assumes the stored value is a String. Use getObjectParameter for other types.
		String val = (String) m_data.def.m_parameters.get(name);
		return val == null ? def : val;
	}
	
	/**
	 * Get object parameter as Object
	 * @param name name of parameter value to get
	 * @return parameter value
	 */
	public Object getObjectParameter(String name)
	{
		if (m_data == null || m_data.def.m_parameters == null || name == null)
			return null;
		return m_data.def.m_parameters.get(name);
	}

	/**
	 * Get object parameter as int
	 * @param name name of parameter value to get
	 * @param def default value
	 * @return parameter value as in
	 */
	public int getIntParameter(String name, int def)
	{
		try {
			// The long is narrowed to int, so values outside the int range wrap.
			return (int) Tool.parseLong(getObjectParameter(name), def);
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * Get object parameter as long
	 * @param name name of parameter value to get
	 * @param def default value
	 * @return parameter value as long
	 */
	public long getLongParameter(String name, long def)
	{
		return Tool.parseLong(getObjectParameter(name), def);
	}

	/**
	 * Get object parameter as float
	 * @param name name of parameter value to get
	 * @param def default value
	 * @return parameter value as float
	 */
	public float getFloatParameter(String name, float def)
	{
		try {
			return Tool.parseFloat(getObjectParameter(name), def);
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * Get object parameter as double
	 * @param name name of parameter value to get
	 * @param def default value
	 * @return parameter value as double
	 */
	public double getDoubleParameter(String name, double def)
	{
		return Tool.parseDouble(getObjectParameter(name), def);
	}

	/**
	 * Get object parameter as boolean
	 * @param name name of parameter value to get
	 * @param def default value
	 * @return parameter value as boolean
	 */
	public boolean getBooleanParameter(String name, boolean def)
	{
		return Tool.parseBoolean(getObjectParameter(name), def);
	}

	/**
	 * Get object flag parameter
	 * @param name name of parameter value to get
	 * @return parameter value as flag (false by default)
	 */
	public boolean getFlagParameter(String name)
	{
		return Tool.parseFlag(getObjectParameter(name), false);
	}

	/**
	 * To force refresh of field visibilities form default value
	 */
	public final void resetVisibilities() {
		for (ObjectField f : getFields()) {
			f.setVisibility(f.getVisibilityDefault());
		}
	}

	/**
	 * To force refresh of field searchables from default value
	 */
	public final void resetSearchables() {
		for (ObjectField f : getFields()) {
    	f.setSearch(f.getSearchDefault());
    	f.setSearchRequired(f.getSearchRequiredDefault());
    }
	}

	/**
	 * To force refresh of field updatables from default value
	 */
	public final void resetUpdatables() {
		for (ObjectField f : getFields()) {
			f.setUpdatable(f.getUpdatableDefault());
		}
	}

	/**
	 * To force refresh of field requireds from default value
	 */
	public final void resetRequireds() {
		for (ObjectField f : getFields()) {
			f.setRequired(f.getRequiredDefault());
		}
	}

	/**
	 * Get foreign keys
	 * @return fields, or null if none
	 */
	public final List<ObjectField> getForeignKeys() {
		List<ObjectField> fk = new ArrayList<ObjectField>();
		for (int j=0; j<getFields().size(); j++)
		{
			ObjectField f = getField(j);
			if (f.isForeignKey())
				fk.add(f);
		}
		// Returns null, not an empty list, when there is no foreign key.
		return !fk.isEmpty() ? fk : null;
	}

	/** 
	 * Check if a field is updatable
	 * @param f the field
	 * @param list true for use updatable on list or false use updatable on form
	 * @param checkRef check also reference if exists
	 * @return boolean
	 */
	public boolean isFieldUpdatable(ObjectField f, boolean list, boolean checkRef)
	{
		if (f==null) return false;
		ObjectField fk = getRootField(f);
		// With checkRef false, a referenced field is judged by its root field's flags instead of
		// its own. A read-only object or read-only status always makes it non-updatable.
		if (!checkRef && fk != null) f = fk;
		return !isReadOnly() && !isReadOnlyFields() && (list ? f.isUpdatableOnList() : f.isUpdatableOnForm()) &&
		(fk == null || (list ? fk.isUpdatableOnList() : fk.isUpdatableOnForm()));
	}

	/** 
	 * Is field visible
	 * @param f the field
	 * @param ignoreMore ignore if is more
	 * @param list true for use field visibility on list
	 * @return boolean
	 */
	public boolean isFieldVisible(ObjectField f, boolean ignoreMore, boolean list)
	{
		if (f == null) return false;
		ObjectField fk = getRootField(f);
		// Both the field and its root must be visible. Type 0 fields whose ref row ID is "row_id"
		// are hidden. More-fields are shown only when ignoreMore is set or the more panel is on.
		return (list ? f.isVisibleOnList() : f.isVisibleOnForm()) &&
			(fk == null || (list ? fk.isVisibleOnList() : fk.isVisibleOnForm())) &&
			(f.getType() != ObjectField.TYPE_ID || !"row_id".equals(f.getRefRowId())) &&
			(ignoreMore || (list ? (!f.isListMore() || isMoreOnList()) : (!f.isMore() || isMoreOnForm())));
	}

	/**
	 * Is field forbidden to the grant
	 * @param f the field
	 * @return boolean
	 */
	public boolean isFieldForbidden(ObjectField f)
	{
		if (f == null) return false;
		if (f.isForbidden()) return true;
		ObjectField fk = getRootField(f);
		return (fk != null && fk.isForbidden());
	}

	/**
	 * Is fieldArea visible (eg. at least one of its field should be visible)
	 * @param fa Field Area
	 * @param all ignore More
	 * @param list if true, test on visibleOnList see ObjectField#isVisibleOnList()
	 * @return boolean
	 */
	public boolean isAreaVisible(FieldArea fa, boolean all, boolean list) {
		for (int i=0; i<fa.getNbFields(); i++) {
			if (isFieldVisible(fa.getField(i),all,list)) return true;
		}
		return false;
	}

	/** 
	 * Is field searchable
	 * @param f the field
	 * @return 0 if not searchable, 3 if search required mode is 2, 2 if search required mode is 1, 1 otherwise
	 */
	public int isFieldSearchable(ObjectField f)
	{
		ObjectField fk = getRootField(f);
		// A referenced field without a root is not searchable. The root's search requirement
		// counts as the field's own.
		if ((f.isReferenced() && fk==null) || (f.getSearch() == ObjectField.SEARCH_NONE)) return 0;
		if (f.getSearchRequired() == ObjectField.SEARCHREQ_REQ ||
				(f.isReferenced() && fk.getSearchRequired() == ObjectField.SEARCHREQ_REQ))
			return 3;
		else if (f.getSearchRequired() == ObjectField.SEARCHREQ_SEMI ||
				(f.isReferenced() && fk.getSearchRequired() == ObjectField.SEARCHREQ_SEMI))
			return 2;
		return 1;
	}

	/** 
	 * Is field visible in REST service JSON
	 * @param f the field
	 * @return true if field is visible
	 */
	public boolean isFieldVisibleJSON(ObjectField f)
	{
		if(isFieldForbidden(f)) { return false; }
		// Forbidden fields are always excluded. After that, a field is kept if it is an object
		// reference ID, visible on lists, the row ID, part of the constraint, or used by a place
		// map.
		if(f.getType() == ObjectField.TYPE_ID && !Tool.isEmpty(f.getRefObjectName())) { return true; }
		if(isFieldVisible(f, true, true)) { return true; }
		if(getRowIdField() == f) { return true; }
		
		Constraint c = getData().def.m_constraint;
		if(c != null && c.contains(f)) { return true; }
		
		if(getPlaceMaps() != null) {
			for(Map.Entry<String,PlaceMap> e : getPlaceMaps().entrySet()) {
				if(e.getValue().contains(f)) { return true; }
			}
		}
		
		return false;
	}

	/**
	 * Get the table alias
	 * @param f field
	 * @return table alias
	 */
	public String getTableAlias(ObjectField f) {
		// Non-referenced fields always use the main table alias "t". A referenced field gets "t_"
		// plus the last segment of its foreign key input, e.g. "t_ord_cust_id". When another field
		// reaches a foreign key of the same name by a different path, the whole full input is used
		// with dots as underscores, e.g. "t_ord_cust_id_cust_country_id".
		String alias = null;
		if(f.isReferenced()) {
		  ObjectField fk = f.getParentField();
		  // Alias already created for link to the same field ?
		  for(ObjectField f2 : getFields()) {
		  	if(f2 != f && f2.isReferenced()) {
		      ObjectField fk2 = f2.getParentField();
		      // f2 != f keeps a field from matching itself. Two paths to the same foreign key name
		      // must get different aliases.
		      if(fk2.getName().equals(fk.getName()) && !fk2.getFullInput().equals(fk.getFullInput())) {
		        alias = "t_"+fk.getFullInput().replace(".", "_");
		        break;
		      }
			  }
		  }
		  if(alias == null) {
		  	String[] s = fk.getInput().split("[.]");
		    alias = "t_"+s[s.length-1];
		  }
		  // Oracle table aliases (limited length)
		  if(getGrant().getDBVendor() == ObjectCore.DB_ORACLE) {
				// Oracle aliases are capped in length. Each long alias is mapped once, and the
				// mapping is kept as an object parameter so every later call for the same alias
				// returns the same short form.
				@SuppressWarnings("unchecked") HashMap<String,String> map = (HashMap<String,String>)getObjectParameter("_ORACLE_TABLE_ALIAS_");
				if(map == null) { map = new HashMap<String,String>(); setParameter("_ORACLE_TABLE_ALIAS_",map); }
				String shortAlias = map.get(alias);
				if(shortAlias == null) {
					// The cap defaults to 30 characters.
					int length = getGrant().getIntParameter("ORACLE_ALIAS_LENGTH", 30);
					if(alias.length() > length) {
						int index = 1;
						shortAlias = alias.substring(0,length);
						// Collisions get a numeric suffix that replaces the last characters. With
						// a 30 cap, a 35-character alias becomes its first 30 characters; if that
						// is taken, the first 29 plus "1", then the first 29 plus "2", and at 10
						// the first 28 plus "10".
						while(map.containsValue(shortAlias)) {
							String postfix = ""+index;
							shortAlias = alias.substring(0,length-postfix.length())+postfix;
							index++;
						}
					} else {
						shortAlias = alias;
					}
					map.put(alias, shortAlias);
				}
				alias = shortAlias;
		  }
		  return alias;
		} else {
		  return "t";
		}
	}

  /**
	 * Convert the given rows into an HTML table
	 * Some fields are not generated (ids, documents and images)
	 * @param rows data
	 * @return HTML string
	 */
  public String toHTML(List<String[]> rows)
  {
    StringWriter sw = new StringWriter();
    PrintWriter out = new PrintWriter(sw);
    toHTML(rows, out);
    return sw.toString();
  }

  /**
	 * Convert the current values into an HTML table
	 * Some fields are not generated (ids, documents and images)
	 * @return HTML string
	 */
  public String toHTML()
  {
    StringWriter sw = new StringWriter();
    PrintWriter out = new PrintWriter(sw);
    ArrayList<String[]> rows = new ArrayList<String[]>();
    rows.add(this.getValues());
    toHTML(rows, out);
    return sw.toString();
  }

  /**
	 * Convert the given rows into HTML table rows and cells, some fields are not generated
   * (ids, documents, images and timestamps)
	 * @param rows data
	 * @param out writer
	 */
  public void toHTML(List<String[]> rows, PrintWriter out)
  {
    out.println("<!DOCTYPE html>\n");
    out.println("<html>");
    out.println("<head>");
    out.println("<meta http-equiv=\"Content-Type\" content=\"" + HTTPTool.getMimeTypeWithEncoding("text/html") + "\">");
    out.println("<title>" + Tool.toHTML(getDisplay()) + "</title>");
    out.println("</head>");
    out.println("<body>");
    
    // Index -1 is returned when a timestamp field is absent, and it never matches a column.
    int k1 = this.getFieldIndex("created_by");
    int k2 = this.getFieldIndex("created_dt");
    int k3 = this.getFieldIndex("updated_by");
    int k4 = this.getFieldIndex("updated_dt");
    
    out.println("<table>");
    out.print("<tr>");
    // Starts at 1 to skip the row ID. Timestamp columns and fields of types 0, 17 and 20 are left
    // out, in both header and cells.
    for (int j = 1; j < getFields().size(); j++) {
      if (j != k1 && j != k2 && j != k3 && j != k4) {
        ObjectField f = getField(j);
        if (f.getType() != ObjectField.TYPE_ID && f.getType() != ObjectField.TYPE_DOC &&
          f.getType() != ObjectField.TYPE_IMAGE)
          out.print("<th>" + Tool.toHTML(f.getDisplay()) + "</th>");
      }
    }
    out.println("</tr>");
    for (int i = 0; i < rows.size(); i++) {
      String[] row = rows.get(i);
      out.print("<tr>");
      for (int j = 1; j < row.length; j++) {
        if (j != k1 && j != k2 && j != k3 && j != k4) {
          ObjectField f = getField(j);
          if (f.getType() != ObjectField.TYPE_ID && f.getType() != ObjectField.TYPE_DOC &&
            f.getType() != ObjectField.TYPE_IMAGE)
            out.print("<td>" + Tool.toHTML(f.getDisplayValue(getGrant(), row[j])) + "</td>");
        }
      }
      out.println("</tr>");
      // Flushes at rows 1, 1001, 2001, ... so long outputs reach the writer in chunks.
      if (i % 1000 == 1)
        out.flush();
    }
    out.println("</table>");

		out.println("</body>");	
    out.println("</html>");

    out.flush();
  }

  /**
	 * Convert the given rows to a string in CSV format
	 * @param rows data
	 * @return CSV string
   * @see #toCSV(List, PrintWriter)
	 */
  public String toCSV(List<String[]> rows)
  {
    StringWriter sw = new StringWriter();
    PrintWriter out = new PrintWriter(sw);
    toCSV(rows, out);
    return sw.toString();
  }

  /**
	 * Write the given rows in CSV format in the PrintWriter
   * @param rows data
	 * @param out writer
   * @see #toCSV(List)
	 */
  public void toCSV(List<String[]> rows, PrintWriter out)
  {
		out.write(CSVTool.objectToCSV(this, rows, null, null, null, false));
  }

  /**
	 * Convert the given rows to a string in TSV format (tabulation separated)
	 * @param rows data
	 * @return TSV string
   * @see #toTSV(List, PrintWriter)
	 */
  public String toTSV(List<String[]> rows)
  {
    StringWriter sw = new StringWriter();
    PrintWriter out = new PrintWriter(sw);
    toTSV(rows, out);
    return sw.toString();
  }

  /**
	 * Write the given rows in TSV format (tabulation separated) in the PrintWriter
   * @param rows data
	 * @param out writer
   * @see #toTSV(List)
	 */
  public void toTSV(List<String[]> rows, PrintWriter out)
  {
		out.write(CSVTool.objectToCSV(this, rows, null, "\t", null, false));
  }

	/**
	 * Convert this object to a string in JSON format
	 * @return JSON string
	 * @see #toJSON(Parameters.InlineParam, List, boolean, boolean, String)
	 */
  public String toJSON()
  {
		return toJSON(null, null, false);
  }
  
	/**
	 * Convert this object to a string in JSON format
	 * @param inlines inline parm (see {@link Parameters.InlineParam})
	 * @return JSON as string
	 * @see #toJSON(Parameters.InlineParam, List, boolean, boolean, String)
	 */
  public String toJSON(Parameters.InlineParam inlines)
  {
		return toJSON(inlines, null, false);
  }

	/**
	 * Convert this object to a string in JSON format
	 * @param inlines inline parameters (see {@link Parameters.InlineParam})
	 * @param fields fields to get
	 * @param onlyFunctIds only functional ids
	 * @return JSON as string
	 * @see #toJSON(Parameters.InlineParam, List, boolean, boolean, String)
	 */
  public String toJSON(Parameters.InlineParam inlines, List<ObjectField> fields, boolean onlyFunctIds)
  {
		return toJSON(inlines, fields, onlyFunctIds, false, "");
  }

	/**
	 * Convert this object to a string in JSON format
	 * @param inlineDocs inline documents
	 * @param inlineThumbs inline thumbnails
	 * @param inlineObjs inline objects
	 * @param fields fields
	 * @param onlyFunctIds only functional ids
	 * @param timestamps include timestamps
	 * @param separator separator to use in Json
	 * @return JSON string
 	 * @deprecated Use {@link #toJSON(Parameters.InlineParam, List, boolean, boolean, String)} instead
	 */
	@Deprecated
  public String toJSON(boolean inlineDocs, boolean inlineThumbs, boolean inlineObjs, List<ObjectField> fields, boolean onlyFunctIds, boolean timestamps, String separator)
  {
  	AppLog.deprecation(ObjectDB.class,"toJSON", "toJSON with InlineParam", false);
  	return toJSON(new Parameters.InlineParam(inlineDocs, inlineThumbs, inlineObjs), fields, onlyFunctIds, timestamps, separator);
  }
  
	/**
	 * Convert this object to a string in JSON format. Forbidden fields are not generated.
	 * @param inlines inline parameters (see {@link Parameters.InlineParam})
	 * @param fields fields
	 * @param onlyFunctIds only functional ids
	 * @param timestamps include timestamps
	 * @param separator separator to use in Json
	 * @return JSON string
	 */
	public String toJSON(Parameters.InlineParam inlines, List<ObjectField> fields, boolean onlyFunctIds, boolean timestamps, String separator)
	{
		StringBuilder json = new StringBuilder();
		List<ObjectField> functIds = onlyFunctIds ? getFunctId() : null;
		boolean comma=false;
		// The separator goes after '{' and between fields, so "\n" gives one field per line and ""
		// compact output.
		json.append("{").append(separator);
		for (int i=0; i<getFields().size(); i++)
		{
			ObjectField field = getField(i);
	    // Field 0 (row ID) is always kept, even when a field list is given, unless it is forbidden
	    // or dropped as a timestamp.
	    if (!isFieldForbidden(field) && (timestamps || !field.isTimestampField()) && (i<=0 || (Tool.isEmpty(fields) || fields.contains(field)))) {
	    	if (onlyFunctIds) {
	    		boolean found=false;
	    		// Functional-id mode keeps only fields in getFunctId() that are not of type 0.
	    		for (int j=0; !found && j<functIds.size(); j++)
	    			found = functIds.get(j)==field && field.getType()!=ObjectField.TYPE_ID;
	    		if (!found) // ignore other fields for functional ids
	    			continue;
	    	}
				if (comma) json.append(",").append(separator);
				comma=true;
				json.append(field.toJSON(getGrant(), inlines, isCopied()));
      }
		}
		json.append(separator).append("}");
		return json.toString();
	}

	/**
	 * Convert a row to a string in JSON format, all the fields are named by their full input name.
	 * @param row data row
	 * @param inlineDocs inline documents
	 * @param inlineThumbs inline thumbnails
	 * @param inlineObjs inline objects
	 * @param timestamps include timestamps
	 * @param visibleOnly visible fields only for export
	 * @return JSON string
     * @deprecated Use {@link #toJSON(String[], Parameters.InlineParam, boolean, boolean)} instead
	 */
    @Deprecated
	public String toJSON(String[] row, boolean inlineDocs, boolean inlineThumbs, boolean inlineObjs, boolean timestamps, boolean visibleOnly)
	{
    	AppLog.deprecation(ObjectDB.class,"toJSON", "toJSON with InlineParam", false);
    	return toJSON(row, new Parameters.InlineParam(inlineDocs, inlineThumbs, inlineObjs), timestamps, visibleOnly);
	}
    
	/**
	 * Convert a row to a string in JSON format, all the fields are named by their full input name.
	 * Forbidden fields are not generated.
	 * @param row data row
	 * @param inlines Inline parameters (see {@link Parameters.InlineParam})
	 * @param timestamps include timestamps
	 * @param visibleOnly visible fields only for export
	 * @return JSON string
	 */
	public String toJSON(String[] row, Parameters.InlineParam inlines, boolean timestamps, boolean visibleOnly)
	{
	    StringBuilder json = new StringBuilder();
	    for (ObjectField f : getFields()) {
	      if (!isFieldForbidden(f) && (timestamps || !f.isTimestampField()) && (!visibleOnly || isFieldVisibleJSON(f))) {
					// The row is indexed by the field's input position. Rows must use this
					// object's field order.
					String val = row[getInputIndex(f.getInput())]; 
					if (json.length()>0) json.append(",");
					// JSON keys use "__" for ".", because dots are avoided in keys.
					// getFields(String[]) reverses this.
					json.append("\""+f.getFullInput().replace(".","__")+"\":");
					int doc = inlines!=null ? inlines.containsDoc(f.getFullInput()) : 0;
					int img = inlines!=null ? inlines.containsImage(f.getFullInput()) : 0; 
					boolean thumb = inlines!=null ? inlines.containsThumb(f.getFullInput()) : false;
					if ((img!=0 || thumb) && f.isImage() && !Tool.isEmpty(val)) {
				    // Add image as JSON document
						DocumentDB d = DocumentDB.getDocument(val, getGrant());
						json.append(JSONTool.jsonDocument(getGrant(), d, img==1, thumb, false));
					} else if (doc!=0 && f.isDocument() && !Tool.isEmpty(val)) {
						DocumentDB d = DocumentDB.getDocument(val, getGrant());
						json.append(JSONTool.jsonDocument(getGrant(), d, (doc==1), false, false));
					} else if (f.getType()==ObjectField.TYPE_OBJECT) {
						json.append(JSONTool.jsonMetaObject(getGrant(), val, inlines));
					} else {
						json.append(JSONTool.fieldValue(f, val));
					}
      	}
	    }
	    return "{"+json.toString()+"}";
	}

	/**
	 * Convert rows to a string in JSON format (array of row objects).
	 * @param rows list of rows
	 * @param inlineDocs inline documents
	 * @param inlineThumbs inline thumbnails
	 * @param inlineObjs inline objects
	 * @param timestamp include timestamps
	 * @param visibleOnly visible
	 * @return JSON string
 	 * @deprecated Use {@link #toJSON(List, Parameters.InlineParam, boolean, boolean)} instead
	 */
	@Deprecated
  public String toJSON(List<String[]> rows, boolean inlineDocs, boolean inlineThumbs, boolean inlineObjs, boolean timestamp, boolean visibleOnly)
  {
  	AppLog.deprecation(ObjectDB.class,"toJSON", "toJSON with InlineParam", false);
  	return toJSON(rows, new Parameters.InlineParam(inlineDocs, inlineThumbs, inlineObjs), timestamp, visibleOnly);
  }

	/**
	 * Convert rows to a string in JSON format (array of row objects).
	 * @param rows list of rows
	 * @param inlines inline parameters (see {@link Parameters.InlineParam})
	 * @param timestamp include timestamps
	 * @param visibleOnly visible
	 * @return JSON string
     * @see #toJSON(String[], Parameters.InlineParam, boolean, boolean)
	 */
	public String toJSON(List<String[]> rows, Parameters.InlineParam inlines, boolean timestamp, boolean visibleOnly)
	{
		StringBuilder json = new StringBuilder("[");
		// A null or empty list gives "[]".
		for (int i=0; rows!=null && i<rows.size(); i++) {
			if (i>0) json.append(",");
			json.append(toJSON(rows.get(i), inlines, timestamp, visibleOnly));
		}
		return json.append("]").toString();
	}

	/**
	 * For test purpose (init pseudo random data for the object fields) 
	 */
	public void testData()
	{
		testData(null, false, true);
	}
	/**
	 * For test purpose (init pseudo random data for the object fields) 
	 * @param rowId row ID to use (a default test row ID if empty)
	 * @param random use random values
	 * @param refs also set reference fields
	 */
	public void testData(String rowId, boolean random, boolean refs)
	{
    // When no row ID is given a fixed test ID is used, and default values are filled first.
    resetValues(true, Tool.isEmpty(rowId)?"9999999999":rowId); // init default value
		for (int i=1; i<getFields().size(); i++)
		{
			ObjectField f = getField(i);
			// Only empty fields are filled unless random is set. Referenced fields are filled only
			// when refs is true.
			if((random || f.isEmpty()) && (refs || !f.isReferenced())) {
				switch(f.getType())
				{
					case ObjectField.TYPE_ID: // id
								if(refs)  f.setValue("1234");
								break;
					case ObjectField.TYPE_INT: // integer
								f.setValue(testNumber(f, 0)); break;
					case ObjectField.TYPE_FLOAT:
					case ObjectField.TYPE_BIGDECIMAL: // decimals
								f.setValue(testNumber(f, f.getFloatPrecision())); break;
					case ObjectField.TYPE_STRING: // short text
								f.setValue(random ? Tool.randomString(Math.min(50,f.getSize())) : testString(f)); break;
					case ObjectField.TYPE_DATE: // date
								f.setValue(random ? Tool.randomDate(2000) : Tool.getCurrentDate()); break;
					case ObjectField.TYPE_TIME: // time
								f.setValue(Tool.getCurrentTime()); break;
					case ObjectField.TYPE_BOOLEAN: // boolean
								f.setValue(random ? Tool.randomBoolean() : "1"); break;
					case ObjectField.TYPE_DATETIME: // date and time
								f.setValue(random ? Tool.randomDateTime(2000) : Tool.getCurrentDateTime()); break;
					case ObjectField.TYPE_ENUM: // list
								String[] c = f.getList().getCodes(true);
								f.setValue(Tool.isEmpty(c) ? "" : c[random ? Tool.randomInt(0, c.length-1) : 0]); break;
					case ObjectField.TYPE_PASSWORD: // password
								f.setValue(random ? Tool.randomString(10) : "password"); break;
					case ObjectField.TYPE_URL: // URL
								f.setValue("https://www."+(random ? Tool.randomString(10) : "acme")+".example"); break;
					case ObjectField.TYPE_LONG_STRING: // long text
								f.setValue(random ? Tool.randomString(Math.min(256,f.getSize())) : "Lorem ipsum dolor sit amet, consectetur adipiscing elit, sed do eiusmod tempor incididunt ut labore et dolore magna aliqua. Ut enim ad minim veniam, quis nostrud exercitation ullamco laboris nisi ut aliquip ex ea commodo consequat. Duis aute irure dolor in reprehenderit in voluptate velit esse cillum dolore eu fugiat nulla pariatur. Excepteur sint occaecat cupidatat non proident, sunt in culpa qui officia deserunt mollit anim id est laborum"); break;
					case ObjectField.TYPE_EMAIL: // email
								f.setValue("contact@"+(random ? Tool.randomString(10) : "acme")+".example"); break;
					case ObjectField.TYPE_HTML: // HTML
								f.setValue("<html><body>"+(random ? Tool.randomString(Math.min(256,f.getSize())) : "Lorem ipsum dolor sit amet, consectetur adipiscing elit, sed do eiusmod tempor incididunt ut labore et dolore magna aliqua. Ut enim ad minim veniam, quis nostrud exercitation ullamco laboris nisi ut aliquip ex ea commodo consequat. Duis aute irure dolor in reprehenderit in voluptate velit esse cillum dolore eu fugiat nulla pariatur. Excepteur sint occaecat cupidatat non proident, sunt in culpa qui officia deserunt mollit anim id est laborum")+"</body></html>"); break;
					case ObjectField.TYPE_NOTEPAD: // notepad
								f.setValue("[John Smith]\n"+(random ? Tool.randomString(Math.min(256,f.getSize())) : "Lorem ipsum dolor sit amet, consectetur adipiscing elit, sed do eiusmod tempor incididunt ut labore et dolore magna aliqua. Ut enim ad minim veniam, quis nostrud exercitation ullamco laboris nisi ut aliquip ex ea commodo consequat. Duis aute irure dolor in reprehenderit in voluptate velit esse cillum dolore eu fugiat nulla pariatur. Excepteur sint occaecat cupidatat non proident, sunt in culpa qui officia deserunt mollit anim id est laborum")); break;
					case ObjectField.TYPE_ENUM_MULTI: // multiple list
								c = f.getList().getCodes(true);
								String val="";
								for(int j=0 ; c!=null && j<(random? c.length : Math.min(3, c.length)); j++) {
									if(!random || Tool.randomBool()) {
										val += (val.length()>0?";":"")+c[j];
									}
								}
								f.setValue(val); break;
					case ObjectField.TYPE_DOC: // document
								try {
									byte[] data = (random ? Tool.randomString(256) : "Lorem ipsum dolor sit amet, consectetur adipiscing elit, sed do eiusmod tempor incididunt ut labore et dolore magna aliqua. Ut enim ad minim veniam, quis nostrud exercitation ullamco laboris nisi ut aliquip ex ea commodo consequat. Duis aute irure dolor in reprehenderit in voluptate velit esse cillum dolore eu fugiat nulla pariatur. Excepteur sint occaecat cupidatat non proident, sunt in culpa qui officia deserunt mollit anim id est laborum").getBytes();
									DocumentDB doc = new DocumentDB(null, "document_test.txt", data, getName(), f.getInput(), getRowId());
									f.setDocument(doc);
								} catch (Exception e) {
									// Nothing
								}
								break;
					case ObjectField.TYPE_EXTFILE: // external file
								f.setValue("/home/user/"+(random ? Tool.randomString(10) : "file")+".txt"); break;
					case ObjectField.TYPE_IMAGE: // image
								try {
									String image = "iVBORw0KGgoAAAANSUhEUgAAADIAAAAyCAYAAAAeP4ixAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAAadJREFUeNrsmT9OwzAUxl8sDuAjhBOQG7QZYO6QA7RjtzBEjIURMYSNMRwgUiXGdkg5AKLcgIkVbmCeI1eKoiaNE+cfvE96rWVLyfvFn/2cFoBEIpHGJMvzPNH2TeI4bh2E/ZUZIZCh6azA09bA8xZkLQLpc42U6WkLHL98jMnLG8DXN+yxffdxDz+jAVEQCYaT6Z7KuLgBt08YXWv5OYiDZF84pjUyKRmz/99iD4SPEfYJ8loy9lkRQs7cKrVpIKZ9gTxi7I/0y0V+XfEaawyu2hHC8M5Blpdpwq4C2ql4xjivtGMF4ja3WRxmp533kVbOWoGQAO8Foy48WLthnbU2uIg3wslBcGWpIjW2GDMMEalas8Z2NrHVie25scWYQQjp/3kmsSSFCcRMwZ0utg12MWYIYn7kiTrqOBNpXKm2xZgBiFlJsk5mq62i2hZjDSEczScObVmMNYCwlXU4mJe2xVhNCJ6r0KalbTFWEyIpOM73ZrE6MxJ2AKFtMaY5G1GmVnQhu2IN0nxnv7IW+LmgX1EIhEDGJ/qjh6xFICQSiUQaoH4FGACFlHlLR2I5TwAAAABJRU5ErkJggg==";
									byte[] data = Base64.decodeBase64(image);
									DocumentDB doc = new DocumentDB(null, "image_test.png", data, getName(), f.getInput(), getRowId());
									f.setDocument(doc);
								} catch (Exception e) {
									// Nothing
								}
								break;
					case ObjectField.TYPE_GEOCOORDS: // geographical coordinates
								f.setValue("48."+(random ? Tool.randomNumber(6) : "853346")+";2."+(random ? Tool.randomNumber(6) : "3466343")); break;
					case ObjectField.TYPE_COLOR: // color
								f.setValue(random ? "#"+Tool.randomNumber(6) : "#336699"); break;
					case ObjectField.TYPE_PHONENUM: // phone number
								f.setValue(random ? "+33 "+Tool.randomNumber(9) : "+33 123456789"); break;
					case ObjectField.TYPE_OBJECT: // object reference
								if(refs) { f.setValue(random ? "User:"+Tool.randomNumber(4) : "User:1234"); } 
								break;
					default:
								f.setValue(random ? Tool.randomString(Math.min(20,f.getSize())) : testString(f)); break;
				}
			}
		}
	}

	/**
	 * Return test string or empty string if exception
	 * @param f field
	 * @return value
	 */
	private static String testString(ObjectField f)
	{
		try {
			String text = "T("+f.getSize()+")";
			// "T(n)" is used when it fits in the size. Otherwise the alphabet is cut to the size:
			// size 3 gives "abc" and size 0 gives "".
			if (text.length() <= f.getSize())
				return text;
			else
				return "abcdefghijklmnopqrstuvwxyz".substring(0, f.getSize());
		} catch (Exception e) {
			return "";
		}
	}

	private static String testNumber(ObjectField f, int prec)
	{
		// Builds digits from the position counters. Size 5 with precision 2 gives fraction ".01",
		// then integer digits 0,1,2 are prepended, giving "210.01".
		String text = "";
		for (int i=0; i<prec; i++)
			text += i;
		if (prec>0) text = "."+text;
		for (int i=0; i<f.getSize()-prec; i++)
			text = i+text;
		return text;
	}
	
	public JSONObject toJSONObject() {
		return toJSONObject(false);
	}
	
	public JSONObject toJSONObject(boolean params) {
		JSONObject json = new JSONObject()
			.put("name", m_name)
			.put("instance", m_instance)
			.put("label", getDisplay())
		;
		long lastUsage = lastUsage(false);
		// lastusage is the elapsed time since last use. It is omitted while GC is disabled
		// (negative).
		if(lastUsage >= 0) { json.put("lastusage", Tool.toTimeMillis(System.currentTimeMillis() - lastUsage)); }
		// Fields
		JSONArray fields = new JSONArray();
		for(ObjectField f : getFields()) {
			fields.put(f.toJSONObject());
		}
		json.put("fields", fields);
		// Parameters
		if(params && m_data.def.m_parameters != null) { 
			JSONObject ps = new JSONObject();
			for(String p : m_data.def.m_parameters.keySet()) {
				ps.put(p, m_data.def.m_parameters.get(p).toString());
			}
			json.put("params", ps);
		}
		return json;
	}
	
	@Override
	public String toString() {
		return toJSONObject().toString();
	}
	
	public String toString(boolean params) {
		return toJSONObject(params).toString();
	}
}
