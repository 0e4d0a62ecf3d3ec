package com.lanvono.util.engine;

import com.lanvono.bpm.Alert;
import com.lanvono.bpm.Processus;
import com.lanvono.util.Action;
import com.lanvono.util.AppLog;
import com.lanvono.util.AppLogEvent;
import com.lanvono.util.CacheInterface;
import com.lanvono.util.Constraint;
import com.lanvono.util.CronDefinition;
import com.lanvono.util.Disposition;
import com.lanvono.util.DocumentDB;
import com.lanvono.util.EnumItem;
import com.lanvono.util.ExternalObject;
import com.lanvono.util.FieldStateTransition;
import com.lanvono.util.FieldStyle;
import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.GroupDB;
import com.lanvono.util.ListOfValuesData;
import com.lanvono.util.MenuItem;
import com.lanvono.util.ObjectCore;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.ObjectFieldList;
import com.lanvono.util.ObjectLocation;
import com.lanvono.util.ObjectVisibility;
import com.lanvono.util.Resource;
import com.lanvono.util.ScriptedDisposition;
import com.lanvono.util.SharedScript;
import com.lanvono.util.Shortcut;
import com.lanvono.util.Template;
import com.lanvono.util.Tool;
import com.lanvono.util.View;
import com.lanvono.util.WebZone;
import com.lanvono.util.tools.AuditTool;
import com.lanvono.util.tools.FileTool;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.util.tools.HTTPTool;
import com.lanvono.util.tools.JavaTool;
import com.lanvono.util.tools.StringIntern;
import com.lanvono.util.tools.ZIPTool;

import java.beans.Beans;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.json.JSONObject;

/**
 * Core cache
 */
public class CoreCache {
	//---------------------------------------------------------------------
	// Properties
	//---------------------------------------------------------------------

	/**
	 * Unique instance
	 */
	private static CoreCache INSTANCE = null;

	/**
	 * Get instance
	 * @return instance
	 */
	public static CoreCache getInstance() { return INSTANCE; }

	/**
	 * Set instance
	 */
	public static void setInstance() {
		INSTANCE = new CoreCache();
		INSTANCE.init();
	}

	/**
	 * Set instance
	 * @param d data
	 */
	public static void setInstance(CoreCacheData d) {
		INSTANCE = new CoreCache();
		INSTANCE.setData(d);
	}

	private CoreCacheData m_data = null;
	public CoreCacheData getData() { return m_data; }
	public void setData(CoreCacheData d) { m_data = d; }

	private MemoryCache m_objectCache = null;
	private MemoryCache m_processCache = null;

	private DynamicClassLoader m_classLoader = null;

	private static final String CACHE_PATH = "cache/core.ser";
	private static final String DYNAMIC_JAR = "dynamic.jar";

	//---------------------------------------------------------------------
	// Initialization
	//---------------------------------------------------------------------

	/**
	 * Initialization
	 */
	private void init() {
		try {
			Platform.lockAccess(true);
			m_data = new CoreCacheData();
			load();
		} finally { Platform.lockAccess(false); }
	}

	/**
	 * Reload
	 * @param preCompile 0=no precompile, 1=precompile, 2=full precompile
	 */
	public void reload(int preCompile) {
		try {
			Platform.lockAccess(true);
			getCacheFile().delete();
			load();
			if (preCompile > 0) // Precompile
				preCompile(preCompile > 1); // Full precompile
			else
				serialize();
		} finally { Platform.lockAccess(false); }
	}

	/**
	 * Load data, serialize it if not already serialized
	 */
	private synchronized void load() {
		try {
			initObjectCache(); // Initialize object cache first because of deserialization
			initProcessCache(); // Initialize process cache first because of deserialization
			CoreCacheData d = deserialize(); // Try deserialization
			if (d != null) { // Cache deserialized
				m_data = d;
			} else { // Must regenerate and serialize data
				// System parameters
				loadPrivateSysParams(null);
				// Templates
				loadTemplates(null);
				// Model objects
				loadModelObjects();
				// Initialize lists
				loadLists(null);
				// Initialize fields
				m_data.m_moduleChildren = null;
				m_data.m_visibilities = null;
				m_data.m_fields.clear();
				this.loadFields(null);
				// Fields styles
				loadFieldStyles();
				// Initialize list linked to other list field
				loadLinkedLists();
				// Delete cascad
				loadDeleteCascad(null);
				// Constraints
				loadConstraints(null);
				// Crontab
				loadCrontab();
				// Log events
				loadLogEvents();
				// Date format
				loadDateFormat();
				// Groups and administration domains
				loadGroups();
				// Texts
				loadTexts();
				loadDomains((String)null);
				// Initialize objects
				loadObjects((String)null);
				// Initialize processes
				loadProcess((String)null);
				// Initialize actions and object-action relation
				this.loadActions(null);
				// Transitions
				loadTransitions(null);
				// Alerts cache
				loadAlerts();
				// Initialize views
				loadViews(null);
				// Initialize common shortcuts
				loadShortcuts();
				// WebZones
				loadWebZones();
				// Associates
				loadAssociates(null);
				// Initialize meta objects
				this.loadMetaObjects();
				// Initialize document scripts
				resetDocScripts(null);
				// Initialize shared scripts
				loadSharedScripts(null);
				// Initialize dispositions
				loadDispositions(null);
				// Resources and icons
				loadResources(null);
				// Home menu
				loadMenu();
				// Compile sources
				m_data.m_sharedLibURLs = null;
				compileAll(true, false);
			}
		} catch(Exception e) {
			AppLog.error(CoreCache.class, "load", "Core cache error", e, null);
		}
	}

	/**
	 * Get cache file
	 * @return file
	 */
	private File getCacheFile() {
		return new File(Platform.getDocLocalDir() + "/" + CACHE_PATH);
	}

	/**
	 * Deserialize core cache
	 * @return deserialized core cache data
	 */
	private CoreCacheData deserialize() {
		CoreCacheData data = null;
		File file = getCacheFile();
		if(file.exists()) {
			try {
				data = (CoreCacheData)Tool.fileToObject(file);
				m_objectCache.setDefinitions(data.m_objects); // Re-inject object definitions in cache
				m_processCache.setDefinitions(data.m_processes); // Re-inject process definitions in cache
				AppLog.info(CoreCache.class, "deserialize", "Deserialization success from dbdoc/"+CACHE_PATH, null);
			} catch(Exception e) {
				AppLog.warning(CoreCache.class, "deserialize", "Deserialization fault, rebuild the cache...", null, null);
			}
		}
		return data;
	}

	/**
	 * Serialize core cache
	 */
	private void serialize() {
		try {
			m_data.m_objects = m_objectCache.getDefinitions(); // Extract object cache for serialization
			m_data.m_processes = m_processCache.getDefinitions(); // Extract process cache for serialization
			Tool.objectToFile(m_data, getCacheFile());
			AppLog.info(CoreCache.class, "serialize", "Serialization success into dbdoc/"+CACHE_PATH, null);
		} catch(Exception e) {
			AppLog.warning(CoreCache.class, "serialize", "Serialization fault into dbdoc/"+CACHE_PATH, null, null);
		}
	}

	/**
	 * Pre-compile
	 * @param async asynchronous pre-compile ?
	 */
	public void preCompile(boolean async) {
		
		final Runnable r = new Runnable() {
			public void run() {
				// First pass: extract object and process names
				List<String> internals = new ArrayList<String>();
				List<String> externals = new ArrayList<String>();
				List<String> processes = new ArrayList<String>();
				for(GroupDB item: m_data.m_groups.values()) {
					// Objects
					Map<String, GroupDB.ObjectDefinition> objects = item.getObjects();
					if(!Tool.isEmpty(objects)) {
						for(GroupDB.ObjectDefinition def: objects.values()) {
							if(def.internal && !internals.contains(def.name)) // Internal objects
								internals.add(def.name); // Register in internals object list
							if(!def.internal && !externals.contains(def.name)) // External objects
								externals.add(def.name); // Register in externals object list
						}
					}
					// Processes
					List<String> pcs = item.getProcesses();
					if(!Tool.isEmpty(pcs))
						for(String name: pcs)
							if(!processes.contains(name))
								processes.add(name); // Register in processes list
				}
				// Second pass: pre-compile in cache
				for(String name: internals) preCompileObject(name, true); // Pre-compile internal object
				for(String name: externals) preCompileObject(name, false); // Pre-compile external objects
				for(String name: processes) preCompileProcess(name); // Pre-compile processes
				// Serialize when done
				serialize();
			}
		};
		
		if(async) {
			String app = Globals.getApplicationName();
			JobQueue.push("Lanvono-precompile" + (Tool.isEmpty(app) ? "" : "-"+app), r);
		} else
			r.run();
	}

	/**
	 * Pre-compile an object
	 * @param name object name
	 * @param internal true if internal, false if external
	 */
	private void preCompileObject(String name, boolean internal) {
		Grant g = Grant.getSystemAdmin();
		// Set temporarily the whole access to be able to query everything
		boolean[] b = g.changeAccess(name, true, true, true, true);
		try {
			String k = getObjectCacheKey(g, name, internal ? name : null);
			m_objectCache.remove(k);
			m_objectCache.clearDefinition(name);
			if (internal) getObject(g, name, name); else getExternalObject(g, name);
			m_objectCache.remove(k);
		} catch(Exception e) {
			AppLog.warning(CoreCache.class, "preCompileObject", "Unable to load object "+name, e, g);
		} finally {
			// Restore previous access rights
			g.changeAccess(name, b);
		}
	}

	/**
	 * Pre-compile a process
	 * @param name process name
	 */
	private void preCompileProcess(String name) {
		// Simulate a grant that allows accessing the process
		Grant g = Grant.getSystemAdmin();
		boolean b = g.accessProcess(name);
		if(!b) g.addAccessProcess(name);
		try {
			String k = getProcessCacheKey(g, name);
			m_processCache.remove(k);
			g.getProcessus(name, null);
			m_processCache.remove(k);
		} catch(Exception e) {
			AppLog.warning(CoreCache.class, "preCompileProcess", "Unable to load process "+name, e, g);
		} finally {
			if(!b) g.delAccessProcess(name);
		}
	}

	/**
	 * Load log events list
	 */
	public void loadLogEvents() {
		m_data.m_logEvents = new ConcurrentHashMap<String, AppLogEvent>();
		for(String[] val: Grant.getSystemAdmin().query("select e.row_id, e.lev_code, e.lev_type, e.lev_level, e.lev_canal, e.lev_enabled, e.lev_depth, l.lov_lang, l.lov_value from m_log_event e left outer join m_lov l on e.row_id=l.lov_event_id and l.lov_name='TEXT'")) {
			String id = val[0];
			String code = val[1];
			char type = val[2].charAt(0);
			char level = val[3].charAt(0);
			// Canals
			String[] c = val[4].split(";");
			char[] canal = new char[c.length];
			for (int i=0; i<c.length; i++) canal[i] = c[i].charAt(0);
			boolean enabled = "1".equals(val[5]);
			int depth = Tool.parseInt(val[6], Integer.MAX_VALUE);
			String lang = !Tool.isEmpty(val[7]) ? val[7] : "ANY";
			String label = !Tool.isEmpty(val[8]) ? val[8] : "[1]";
			AppLogEvent e = m_data.m_logEvents.get(code);
			if (e==null) {
				e = new AppLogEvent(id, code, type, level, canal, null, enabled, depth);
				m_data.m_logEvents.put(code, e);
			}
			e.setDisplay(lang, label);
		}
	}

	/**
	 * Get log events list
	 * @return events
	 */
	public ConcurrentMap<String, AppLogEvent> getLogEvents() { return m_data.m_logEvents; }

	private void loadDateFormat() {
		m_data.m_dateFormat = new ConcurrentHashMap<String, String>();
		for(String[] val: Grant.getSystemAdmin().query("select v.lov_lang, v.lov_value from m_list l, m_list_code c, m_list_value v where l.row_id=c.lov_list_id and c.row_id=v.lov_code_id and l.lov_name='DATE' and c.lov_code='FORMAT'")) {
			String lang = StringIntern.getValue(val[0]);
			String format = StringIntern.getValue(val[1]);
			m_data.m_dateFormat.put(lang, format);
		}
	}

	public String loadDateFormat(Grant g) {
		String format = m_data.m_dateFormat.get(g.getLang());
		if (format==null) {
			format = m_data.m_dateFormat.get("ANY");
		}
		g.setDateFormat(format);
		return format;
	}

	/**
	 * Load group definitions
	 */
	public void loadGroups() {
		m_data.m_groups = new ConcurrentHashMap<String, GroupDB>();

		List<String[]> v = Grant.getSystemAdmin().query("select g.row_id, g.grp_name, p.grp_name, v.viw_name, pg.grp_name, t.tsl_lang, t.tsl_value, t.tsl_help, g.grp_type from m_group g left outer join m_group p on (g.grp_parent_id=p.row_id) left outer join m_profile pf on (pf.prf_profile_id=g.row_id) left outer join m_group pg on (pf.prf_group_id=pg.row_id) left outer join m_view v on (g.grp_home_id=v.row_id) left outer join m_translate t on (g.row_id=t.tsl_id and t.tsl_type='U')");

		// First pass: create groups
		for(String[] val: v) {
			String name = StringIntern.getValue(val[1]);
			GroupDB group = m_data.m_groups.get(name);
			if(group == null) {
				group = new GroupDB(val[0], name, val[8]);
				m_data.m_groups.put(name, group);
			}
		}
		// Second pass: add values
		for(String[] val: v) {
			GroupDB group = m_data.m_groups.get(val[1]);
			group.setParent(m_data.m_groups.get(val[2]));
			group.setHomePage(val[3]);
			if(val[4].length() > 0)
				group.addProfile(m_data.m_groups.get(val[4]));
			group.setDisplay(val[5], val[6]);
			group.setHelp(val[5], val[7]);
		}

		AppLog.debug(CoreCache.class, "loadGroups", m_data.m_groups.size() + " groups loaded into cache");
	}

	/**
	 * Get a group
	 * @param group group name
	 * @return group or null if none
	 */
	public GroupDB getGroup(String group) {
		return group != null ? m_data.m_groups.get(group) : null;
	}

	/**
	 * Get parents of a group
	 * @param group group name
	 * @param list empty list to save parents in
	 */
	public void getGroupParents(String group, List<String> list) {
		for(GroupDB item: m_data.m_groups.values())
			if(item.getName().equals(group) && item.getParent() != null) {
				String parent = item.getParent().getName();
				list.add(parent);
				getGroupParents(parent, list);
			}
	}

	/**
	 * Get children of a group
	 * @param group group name
	 * @param list empty list to save children in
	 */
	public void getGroupChildren(String group, List<String> list) {
		for(GroupDB item: m_data.m_groups.values())
			if(item.getName().equals(group) && item.getChildren() != null)
				for(GroupDB c: item.getChildren()) {
					String child = c.getName();
					if(!list.contains(child)) {
						list.add(child);
						getGroupChildren(child, list);
					}
				}
	}

	/**
	 * Get group profiles
	 * @param group group name
	 * @param list empty list to save profiles in
	 */
	public void getGroupProfile(String group, List<String> list) {
		for(GroupDB item: m_data.m_groups.values())
			if(item.getName().equals(group) && item.getProfile() != null)
				for(GroupDB c: item.getProfile()) {
					String child = c.getName();
					if(!list.contains(child)) {
						list.add(child);
						getGroupProfile(child, list);
					}
				}
	}

	/**
	 * Get all groups of a specified type
	 * @param type type (or <code>null</code> for all groups)
	 * @return list of groups
	 */
	public List<GroupDB> getGroups(String type) {
		List<GroupDB> list = new ArrayList<GroupDB>();
		for(GroupDB item: m_data.m_groups.values())
			if(type != null && !item.hasType(type))
				continue;
			else
				list.add(item);
		return list;
	}

	/**
	 * Load private system parameters or reload one if one specified
	 * @param oneParam one parameter name only if reload
	 */
	public void loadPrivateSysParams(String oneParam) {
		if(oneParam == null)
			m_data.m_privateSysParams = new ArrayList<String>();
		else
			m_data.m_privateSysParams.remove(oneParam);
		for(String[] val: Grant.getSystemAdmin().query("select sys_code from m_system where sys_type='PRV'" + (oneParam != null ? " and sys_code='" + oneParam + "'" : "")))
			m_data.m_privateSysParams.add(val[0]);
	}

	/**
	 * Is this system parameter private
	 * @param name system parameter name
	 * @return true if private
	 */
	public boolean isSysParamPrivate(String name) {
		return name != null ? m_data.m_privateSysParams.contains(name) : false;
	}

	/**
	 * Load texts
	 */
	private void loadTexts() {
		m_data.m_texts = new ConcurrentHashMap<String, HashMap<String, String>>();
		for(String[] val: Grant.getSystemAdmin().query("select lov_lang, lov_code, lov_value from m_lov where lov_name='TEXT'")) {
			String lang = StringIntern.getValue(val[0]);
			String code = StringIntern.getValue(val[1]);
			String value = StringIntern.getValue(val[2]);
			HashMap<String, String> text = m_data.m_texts.get(lang);
			if(text == null) {
				text = new HashMap<String, String>();
				m_data.m_texts.put(lang, text);
			}
			text.put(code, value);
		}
		HashMap<String, String> any = m_data.m_texts.get("ANY");
		m_data.m_texts.remove("ANY");
		if(any != null)
			for(String lang: m_data.m_texts.keySet()) {
				HashMap<String, String> text = m_data.m_texts.get(lang);
				for(Entry<String, String> e: any.entrySet())
					if(!text.containsKey(e.getKey())) text.put(e.getKey(), e.getValue());
			}
	}

	/**
	 * Get languages
	 * @return languages as strings
	 */
	public List<String> getLangs() { return m_data.m_langs; }

	/**
	 * Get text
	 * @param lang language
	 * @param code code
	 * @return text
	 */
	private String getText(String lang, String code) {
		if(m_data.m_texts == null)
			loadTexts();
		if(Tool.isEmpty(lang))
			lang = Globals.getDefaultLanguage();
		Map<String, String> m = m_data.m_texts.get(lang);
		String t = null;
		if(m != null) {
			t = m.get(code);
			if(t != null) return t;
		}
		for(String l: m_data.m_langs) {
			m = m_data.m_texts.get(l);
			if(m != null) {
				t = m.get(code);
				if(t != null) return t;
			}
		}
		return code;
	}

	/**
	 * Load text for a grant
	 * @param g grant
	 */
	public void loadText(Grant g) {
		g.getData().m_text = m_data.m_texts.get(g.getLang());
		if(g.getData().m_text != null) return;
		for(String l: m_data.m_langs) {
			g.getData().m_text = m_data.m_texts.get(l);
			if(g.getData().m_text != null) return;
		}
	}

	/**
	 * Load domains or reload one if one specified
	 * @param oneDomain one domain name only if reload
	 */
	public void loadDomains(String oneDomain) {
		String sql = "select distinct g.grp_name,o.obj_name "+
					"from m_group g,m_grant n,m_function f,m_object o "+
					"where g.row_id = n.grt_group_id "+
					"and n.grt_function_id = f.row_id "+
					"and f.fct_object_id = o.row_id "+
					"and o.obj_type = 'D' "+
					"and n.grt_activ = '1'";
		if(oneDomain != null) {
			sql += " and o.obj_name='"+oneDomain+"'";
			for(Entry<String, GroupDB> entry: m_data.m_groups.entrySet()) {
				GroupDB group = entry.getValue();
				List<String> list = group.getDomains();
				if(list != null)
					list.remove(oneDomain);
			}
		}
		for (String[] val: Grant.getSystemAdmin().query(sql)) {
			GroupDB group = getGroup(val[0]);
			String domain = StringIntern.getValue(val[1]);
			group.addDomain(domain);
		}
	}

	/**
	 * Load domains for a grant
	 * @param g grant
	 */
	public void loadDomains(Grant g) {
		g.getDomain().clear(); // No domain
		// First pass => groups
		for(Entry<String, GroupDB> entry: g.getResp().entrySet()) {
			GroupDB group = entry.getValue();
			List<String> list = group.getDomains();
			// Second pass => domains in groups
			for(int i=0; list != null && i<list.size(); i++)
				g.getDomain().put(list.get(i), StringIntern.YES);
		}
	}

	/**
	 * Load object locations by class
	 * @param oneObject one object name only if reload
	 */
	public void loadObjectLocations(String oneObject) {
		if(oneObject == null)
			m_data.m_locations = new ConcurrentHashMap<String, ObjectLocation>();
		else
			m_data.m_locations.remove(oneObject);
		for(String[] val: Grant.getSystemAdmin().query("select o.obj_name, o.obj_type, m.row_id, m.mdl_name, o.obj_class, o.obj_dbtable, o.obj_script_id, p.obj_name, p.obj_script_id from m_object o inner join m_module m on (o.row_module_id=m.row_id) left outer join m_object p on (o.obj_extend_id=p.row_id)" + (oneObject != null ? " where o.obj_name='" + oneObject + "'" : ""))) {
			String name = "";
			try {
				name = val[0];
				String type = val[1];
				String moduleId = val[2];
				String moduleName = val[3];
				String datasource = ObjectCore.parseDataSourceName(val[5]);
				String table = ObjectCore.parseTableName(val[5]);
				String scriptId = val[6];
				String parentName = val[7];
				String parentScriptId = val[8];
				String className = val[4];
				if(Tool.isEmpty(className))
					className = "O".equals(type) ? getObjectLocation(name, moduleName, null, scriptId, table) : getExternalObjectLocation(name, moduleName, null, scriptId);
				setObjectLocation(name, new ObjectLocation(name, type, moduleId, moduleName, className, datasource, table, scriptId, parentName, parentScriptId));
			} catch(Exception e) {
				AppLog.error(CoreCache.class, "loadObjectLocations", "Definition error in def " + name, e, null);
			}
		}
	}

	/**
	 * Get an object location
	 * @param object object name
	 * @return current location (or null if none)
	 */
	public ObjectLocation getObjectLocation(String object) {
		return m_data.m_locations.get(object);
	}

	/**
	 * Set an object location
	 * @param name object name
	 * @param loc object location
	 */
	public void setObjectLocation(String name, ObjectLocation loc) {
		m_data.m_locations.put(name, loc);
	}

	/**
	 * Remove an object location
	 * @param name object name
	 */
	public void removeObjectLocation(String name) {
		m_data.m_locations.remove(name);
	}

	/**
	 * Load object definitions or reload one if one specified
	 * @param oneObject one object name only if reload
	 */
	public void loadObjects(String oneObject) {
		loadObjectLocations(oneObject);
		Grant g = Grant.getSystemAdmin();
		String sql = "select distinct g.grp_name,o.obj_name,o.obj_type,o.obj_class," +
							"o.obj_script_id,o.obj_dbtable,m.mdl_name,f.fct_function,f.row_id " +
				"from m_group g,m_grant n,m_function f," +
					"m_object o,m_module m " +
				"where g.row_id = n.grt_group_id " +
				"and n.grt_function_id = f.row_id " +
				"and f.fct_object_id = o.row_id " +
				"and o.obj_type in ('O','E') " +
				"and n.grt_activ = '1' " +
				"and o.row_module_id = m.row_id "+
				(oneObject != null ? "and o.obj_name='"+oneObject+"' " : "") +
				"order by g.grp_name, o.obj_name";
		if(oneObject != null)
			for(GroupDB group: m_data.m_groups.values()) {
				if(group.getObjects() != null)
					group.getObjects().remove(oneObject);
			}
		for(String[] val: g.query(sql)) {
			String object = "";
			try {
				GroupDB group = getGroup(val[0]);
				object = StringIntern.getValue(val[1]);
				String type = val[2];
				String className = val[3];
				String scriptId = val[4];
				String table = val[5];
				String moduleName = val[6];
				String function = val[7];
				String fctId = val[8];
				GroupDB.ObjectDefinition def = group.getObject(object);
				if(def == null) {
					ObjectLocation l = getObjectLocation(object);
					String loc = l == null ? getObjectLocation(object, moduleName, className, scriptId, table) : l.getClassName();
					def = group.addObject(object, "O".equals(type), moduleName, scriptId, table, loc);
				}
				loadVisibility(def, fctId, 'L', null);
				for(int j=0; j<function.length(); j++) {
					switch(function.charAt(j)) {
					case 'C':
						def.create = true;
						loadVisibility(def, fctId, 'C', null);
						break;
					case 'M':
						def.update = true;
						loadVisibility(def, fctId, 'M', null);
						break;
					case 'S':
						def.delete = true;
						loadVisibility(def, fctId, 'S', null);
						break;
					}
				}
			} catch(Exception e) {
				AppLog.error(CoreCache.class, "loadObjects", "Definition error in object "+object, e, null);
			}
		}
	}

	public String getObjectLocation(String objName, String moduleName, String className, String scriptId, String table) {
		if("service".equalsIgnoreCase(table))
			return "com.lanvono.util.ObjectService";
		if("service-lanvono".equalsIgnoreCase(table))
			return "com.lanvono.util.ObjectServiceLanvono";
		if("service-ldap".equalsIgnoreCase(table))
			return "com.lanvono.util.ObjectServiceLDAP";
		if("service-opendatasoft".equalsIgnoreCase(table))
			return "com.lanvono.util.ObjectServiceOpenDataSoft";
		if("service-salesforce".equalsIgnoreCase(table))
			return "com.lanvono.util.ObjectServiceSalesForce";
		if(Tool.isEmpty(moduleName))
			return "com.lanvono.util.ObjectDB";

		Grant admin = Grant.getSystemAdmin();
		String pkg = "com.lanvono.objects." + moduleName.replace(" ", "") + ".";

		if(!Tool.isEmpty(scriptId)) {
			try {
				DocumentDB doc = JavaTool.getJavaDocument(admin, scriptId);
				if(doc != null)
					return pkg + objName;
			} catch(Exception e) {}
		}

		try {
			try {
				String cls = (className == null ? "_none_" : className);
				if(cls.indexOf('.') == -1) cls = pkg + cls;
				Class.forName(cls);
				return cls;
			} catch(ClassNotFoundException e1) {
				try {
					String cls = pkg + admin.getSubPackage() + objName;
					Class.forName(cls);
					return cls;
				} catch(ClassNotFoundException e2) {
					String cls = pkg + objName;
					Class.forName(cls);
					return cls;
				}
			}
		} catch(ClassNotFoundException e) {

			// Default -> search in inheritence
			String name = objName;
			while(name != null) {
				List<String[]> parent = admin.query("select p.obj_name, m.mdl_name, p.obj_class from m_object o, m_object p, m_module m where o.obj_extend_id = p.row_id and p.row_module_id = m.row_id and o.obj_name='" + name + "'");
				if(parent.size() == 0) {
					name = null;
					continue;
				}

				String[] val = parent.get(0);
				name = val[0];
				String module = val[1];
				String cls = val[2];
				String ppkg = "com.lanvono.objects." + Tool.replaceText(module, " ", "") + ".";

				try {
					try {
						String pcls = (cls.length() == 0 ? "_none_" : cls);
						if(pcls.indexOf('.') == -1) pcls = ppkg + pcls;
						Class.forName(pcls);
						return pcls;
					} catch(ClassNotFoundException e1) {
						try {
							String pcls = ppkg + admin.getSubPackage() + name;
							Class.forName(pcls);
							return pcls;
						} catch(ClassNotFoundException e2) {
							String pcls = ppkg + name;
							Class.forName(pcls);
							return pcls;
						}
					}
				} catch(ClassNotFoundException e1) {}
			}

			return "com.lanvono.util.ScriptedObjectDB";
		}
	}

	public String getExternalObjectLocation(String objName, String module, String className, String scriptId) {
		if(Tool.isEmpty(module))
			return "com.lanvono.util.ExternalObject";

		Grant admin = Grant.getSystemAdmin();
		String pkg = "com.lanvono.extobjects." + module.replace(" ", "") + ".";

		if(!Tool.isEmpty(scriptId)) {
			try {
				DocumentDB doc = JavaTool.getJavaDocument(admin, scriptId);
				if(doc != null)
					return pkg + objName;
			} catch(Exception e) {}
		}

		try {
			String cls = (className == null ? "_none_" : className);
			Class.forName(cls);
			return cls;
		} catch(ClassNotFoundException e1) {
			try {
				String cls = pkg + Grant.getSystemAdmin().getSubPackage() + objName;
				Class.forName(cls);
				return cls;
			} catch(ClassNotFoundException e2) {
				try {
					String cls = pkg + objName;
					Class.forName(cls);
					return cls;
				} catch(ClassNotFoundException e3) {
					boolean hasScript = !Tool.isEmpty(scriptId) && !scriptId.equals(ObjectField.DEFAULT_ROW_ID);
					return hasScript ? "com.lanvono.util.ScriptedExternalObject" : "com.lanvono.util.ExternalObject";
				}
			}
		}
	}

	/**
	 * Clears visibility list
	 */
	public void clearVisibility() {
		m_data.m_visibilities = null;
	}

	/**
	 * Load visibility
	 * @param def actual object definition to put visibility in
	 * @param functionId visibility function id
	 * @param type UI access: 'A'=Action(Link), 'C'=Create, 'M'=Update or Edit, 'S'=Delete or 'L'=View(List)
	 * @param action action name (<code>null</code> or UI actions)
	 */
	private void loadVisibility(GroupDB.ObjectDefinition def, String functionId, char type, String action) {
		if(m_data.m_visibilities == null) {
			// Lazy loading
			m_data.m_visibilities = new ConcurrentHashMap<String, List<ObjectVisibility>>();
			for(String[] val: Grant.getSystemAdmin().query("select v.row_id, v.fcv_function_id, v.fcv_type, v.fcv_owner, v.fcv_group, v.fcv_sql, v.fcv_bsh, v.fcv_method, g.grp_name from m_function_vis v left outer join m_group g on (g.row_id=v.fcv_org_id)")) {
				String visId = val[0];
				String visFunctId = val[1];
				String visType = val[2];
				boolean visOwner = "1".equals(val[3]);
				boolean visGroup = "1".equals(val[4]);
				// Empty values as null
				String visSQL = val[5].length() == 0 ? null : val[5];
				String visExpr = val[6].length() == 0 ? null : val[6];
				String visMethod = val[7].length() == 0 ? null : val[7];
				String visOrg = val[8].length() == 0 ? null : val[8];
				ObjectVisibility vis = new ObjectVisibility(visId, visType.charAt(0), visOwner, visGroup, visOrg, visExpr, visMethod, visSQL);
				String key = visType + ":" + visFunctId;
				List<ObjectVisibility> list = m_data.m_visibilities.get(key);
				if(list == null) {
					list = new ArrayList<ObjectVisibility>();
					m_data.m_visibilities.put(key, list);
				}
				list.add(vis);
			}
		}

		List<ObjectVisibility> list = m_data.m_visibilities.get(type + ":" + functionId);
		if(list != null)
			for(ObjectVisibility vis: list)
				def.addVisibility(type, action, vis);
	}

	/**
	 * Load objects for a grant
	 * @param g grant
	 */
	public void loadObjects(Grant g) {
		g.getObjects().clear();
		g.getLocations().clear();
		g.getVisibilities().clear();
		// First pass => groups
		for(Entry<String, GroupDB> entry: g.getResp().entrySet()) {
			GroupDB grp = entry.getValue();
			GroupDB group = getGroup(grp.getName());
			Map<String, GroupDB.ObjectDefinition> objects = group.getObjects();
			// Second pass => objects in groups
			if (objects != null) {
				for(String object: objects.keySet()) {
					if(!g.getObjects().contains(object))
						g.getObjects().add(object);
					GroupDB.ObjectDefinition def = objects.get(object);
					if(def == null || def.location == null) {
						loadObjects((String)null);
						def = objects.get(object);
					}
					g.getLocations().put(object, def.location);
					if(g.accessObject(object)) {
						if(def.visibilities != null) {
							List<ObjectVisibility> vis = def.visibilities.get(Character.toString(ObjectVisibility.TYPE_READ));
							if(vis != null)
								g.getVisibilities().put(object + ":" + ObjectVisibility.TYPE_READ, vis);
						}
					}
				}
			}
		}
	}

	/**
	 * Load actions and object-action relation
	 * @param oneAction one action name only if reload
	 */
	public void loadActions(String oneAction) {
		Grant g = Grant.getSystemAdmin();
		// Load actions
		if(oneAction == null)
			m_data.m_actions = new ConcurrentHashMap<String, Action>();
		else
			m_data.m_actions.remove(oneAction);
		String sql = "select a.row_id,a.act_name,a.act_type,a.act_method,"+
							"a.act_script,a.act_url,a.act_image,"+
							"a.act_confirm,a.act_plus,a.act_async,a.act_job_depth,"+
							"t.tsl_lang,t.tsl_value,t.tsl_help,"+
							"a.act_confirm_ui,a.act_confirm_expr,"+
							"a.act_count "+
				"from m_action a left outer join m_translate t on (t.tsl_id=a.row_id and t.tsl_type='A') "+
					(oneAction != null ? "where a.act_name='"+oneAction+"' " : "") +
				"order by a.act_name asc";
		for(String[] val: g.query(sql)) {
			String action = "";
			try {
				String id = val[0];
				action = val[1];
				String type = val[2];
				String method = val[3];
				String script = val[4];
				String url = val[5];
				String image = val[6];
				String confirm = val[7];
				String plus = val[8];
				int async = Tool.parseInt(val[9], 0);
				int asyncDepth = Tool.parseInt(val[10], Integer.MAX_VALUE);
				String lang = val[11];
				String disp = val[12];
				String help = val[13];
				String confirmUI = val[14];
				String confirmExpr = val[15];
				int countRows = Tool.parseInt(val[16], 0);
				Action a = m_data.m_actions.get(action);
				if(a == null) {
					Map<String, String> display = new HashMap<String, String>();
					Map<String, String> helps = new HashMap<String, String>();
					a = new Action(id, action, type.charAt(0), display, helps, method, script, url, image, "1".equals(confirm), "1".equals(plus), async, asyncDepth, confirmUI, confirmExpr, countRows);
					m_data.m_actions.put(action, a);
				}
				a.setDisplay(lang, disp.length() > 0 ? disp : action);
				a.setHelp(lang, help);
				// Load action field for confirmation
				for(String[] field: g.query("select f.fld_name, af.afd_order from m_act_field af, m_field f where af.afd_field_id = f.row_id and af.afd_action_id = " + id + " and af.afd_order > 0 order by af.afd_order asc"))
					a.addConfirmField(field[0]);
			} catch(Exception e) {
				AppLog.error(CoreCache.class, "loadActions", "Definition error in action " + action, e, null);
			}
		}
		// Load object-action relations and visibilities
		sql = "select distinct g.grp_name,o.obj_name,a.act_name,f.row_id "+
				"from m_group g,m_grant n,m_function f,m_action a,m_object o "+
				"where g.row_id = n.grt_group_id "+
				"and n.grt_function_id = f.row_id "+
				"and f.fct_object_id = o.row_id "+
				"and f.fct_function = 'A' "+
				"and f.fct_action_id = a.row_id "+
				"and n.grt_activ = '1' " +
				(oneAction != null ? "and a.act_name='"+oneAction+"' " : "") +
				"order by a.act_name";
		for(String[] val: g.query(sql)) {
			GroupDB group = getGroup(val[0]);
			String object = val[1];
			String action = val[2];
			String fctId = val[3];
			GroupDB.ObjectDefinition def = group.getObject(object);
			if(def == null) continue; // May happen
			if(oneAction != null) def.removeAction(oneAction);
			def.addAction(m_data.m_actions.get(action));
			loadVisibility(def, fctId, 'A', action);
		}
	}

	/**
	 * Get an action by name or id
	 * @param nameOrId action name or id
	 * @return action or <em>null</em> if none
	 */
	public Action getAction(String nameOrId) {
		Action a = m_data.m_actions.get(nameOrId);
		if (a!=null) return a; // Found by name
		// Search by id when not found by name
		for(Action i: m_data.m_actions.values())
			if(i.getId().equals(nameOrId))
				return i;
		// Not found
		return null;
	}

	/**
	 * Load internal actions for a grant
	 * @param g grant
	 */
	public void loadActionIntern(Grant g) {
		g.getCreatable().clear();
		g.getUpdatable().clear();
		g.getDeletable().clear();
		// First pass => groups
		for(Entry<String, GroupDB> entry: g.getResp().entrySet()) {
			GroupDB group = entry.getValue();
			Map<String, GroupDB.ObjectDefinition> objects = group.getObjects();
			if(objects != null) {
				// Second pass => objects in groups
				for(String object: objects.keySet()) {
					GroupDB.ObjectDefinition def = objects.get(object);
					if(!g.accessCreate(object))
						g.getCreatable().put(object, def.create ? StringIntern.YES : StringIntern.NO);
					if(!g.accessUpdate(object))
						g.getUpdatable().put(object, def.update ? StringIntern.YES : StringIntern.NO);
					if(!g.accessDelete(object))
						g.getDeletable().put(object, def.delete ? StringIntern.YES : StringIntern.NO);
					if(def.visibilities == null) continue;
					// Visibilities
					if(g.accessCreate(object)) {
						List<ObjectVisibility> vis = def.visibilities.get(Character.toString(ObjectVisibility.TYPE_CREATE));
						if(vis != null)
							g.getVisibilities().put(object + ":" + ObjectVisibility.TYPE_CREATE, vis);
					}
					if(g.accessUpdate(object)) {
						List<ObjectVisibility> vis = def.visibilities.get(Character.toString(ObjectVisibility.TYPE_UPDATE));
						if(vis != null)
							g.getVisibilities().put(object + ":" + ObjectVisibility.TYPE_UPDATE, vis);
					}
					if(g.accessDelete(object)) {
						List<ObjectVisibility> vis = def.visibilities.get(Character.toString(ObjectVisibility.TYPE_DELETE));
						if(vis != null)
							g.getVisibilities().put(object + ":" + ObjectVisibility.TYPE_DELETE, vis);
					}
				}
			}
		}
	}

	/**
	 * Load external actions for a grant
	 * @param g grant
	 */
	public void loadActionExtern(Grant g) {
		Map<String, List<Action>> map = g.getObjectActions();
		for(Entry<String, List<Action>> e: map.entrySet()) {
			List<Action> list = e.getValue();
			for(int i=0; list != null && i<list.size(); i++) {
				Action a = list.get(i);
				if(a.isCustom()) {
					list.remove(i);
					i--;
				}
			}
		}
		// First pass => groups
		for(Entry<String, GroupDB> entry: g.getResp().entrySet()) {
			GroupDB group = entry.getValue();
			Map<String, GroupDB.ObjectDefinition> objects = group.getObjects();
			if(objects != null) {
				// Second pass => objects in groups
				for(String object: objects.keySet()) {
					GroupDB.ObjectDefinition def = objects.get(object);
					List<Action> act = def.actions;
					List<Action> union = g.getObjectActions().get(object);
					if(union == null) {
						union = new ArrayList<Action>();
						g.getObjectActions().put(object, union);
					}
					int position = 100;
					for(int j=0; act != null && j<act.size(); j++) {
						Action a = act.get(j);
						boolean found = false;
						int i = 0;
						for(; !found && i<union.size(); i++)
							found = union.get(i).getName().equals(a.getName());
						if(!found)
							union.add(new Action(a, position++));
						if(def.visibilities != null) {
							List<ObjectVisibility> vis = def.visibilities.get("A:" + a.getName());
							if(vis != null)
								g.getVisibilities().put(object + ":" + ObjectVisibility.TYPE_ACTION + ":" + a.getName(), vis);
						}
					}
				}	
			}
		}
	}

	/**
	 * Load views and object-views and group-views relation
	 * @param oneView one view name only if reload
	 */
	public void loadViews(String oneView) {
		if (oneView==null) m_data.m_views = new ConcurrentHashMap<String, View>();
		else m_data.m_views.remove(oneView);
		
		// Load views
		String sql =	"select v.viw_name,v.viw_template,v.viw_order,"+
							"i.vwi_type,r.rch_request,i.vwi_lov_code,"+
							"i.vwi_url,i.vwi_image,i.vwi_show,g.gph_name,"+
							"x.ctb_name,i.vwi_search_spec,i.vwi_title," +
							"v.row_id,i.vwi_position," +
							"p.prt_name,v.viw_icon,d.dis_code, " +
							"v.viw_scope,l.tsl_lang,l.tsl_value,l.tsl_help," +
							"lr.tsl_value,lg.tsl_value,lc.tsl_value," +
							"p.prt_translation,v.viw_ui," +
							"m.thm_logo_id,m.thm_logo2_id,m.thm_css_doc," +
							"i.row_id,r.row_id,r.rch_object_id," +
							"m.thm_iconset,m.thm_name,r.rch_name," +
							"m.thm_favicon_id,m.thm_font " +
						"from m_view v left outer join m_translate l on "+
							"(l.tsl_id=v.row_id and l.tsl_type='V') "+
						"left outer join m_view_item i on "+
							"(v.row_id=i.vwi_view_id) "+
						"left outer join m_disposition d on "+
							"(v.viw_disp_id=d.row_id) "+
						"left outer join m_theme m on "+
							"(v.viw_theme_id=m.row_id) "+
						"left outer join m_research r on "+
							"(i.vwi_research_id=r.row_id) "+
						"left outer join m_translate lr on "+
							"(lr.tsl_id=r.row_id and lr.tsl_type='Q' "+
							"and (lr.tsl_lang=l.tsl_lang or lr.tsl_lang='ANY')) "+
						"left outer join m_graph g on "+
							"(i.vwi_graph_id=g.row_id) "+
						"left outer join m_translate lg on "+
							"(lg.tsl_id=g.row_id and lg.tsl_type='G' "+
							"and (lg.tsl_lang=l.tsl_lang or lg.tsl_lang='ANY')) "+
						"left outer join m_crosstab x on "+
							"(i.vwi_crosstab_id=x.row_id) "+
						"left outer join m_translate lc on "+
							"(lc.tsl_id=x.row_id and lc.tsl_type='C' "+
							"and (lc.tsl_lang=l.tsl_lang or lc.tsl_lang='ANY')) "+
						"left outer join m_printtemplate p on "+
							"(i.vwi_printtmpl_id=p.row_id and (p.prt_lang=l.tsl_lang or p.prt_lang='ANY')) "+
						(oneView != null ? "where v.viw_name='"+oneView+"' " : "")+
						" order by v.viw_name asc, i.vwi_position asc";
		
		Grant sys = Grant.getSystemAdmin();
		for(String[] val: sys.query(sql)) {
			String name = "";
			try {
				name = StringIntern.getValue(val[0]);
				String id = val[13];
				int pos = Tool.parseInt(val[14], 1);
				View view = m_data.m_views.get(name);
				if(view == null) {
					view = new View(id);
					view.setName(name);
					view.setTemplate(val[1]);
					view.setUITemplate(val[26]);
					view.setOrder(Tool.parseInt(val[2], 1));
					view.setIcon(val[16]);
					view.setDisposition(val[17]);
					view.setScope(val[18]);
					view.setHeaderLogo(val[27]);
					view.setLogo(val[28]);
					view.setStyles(val[29]);
					view.setIconSet(val[33]);
					view.setTheme(val[34]);
					view.setFavicon(val[36]);
					view.setFont(val[37]);
					m_data.m_views.put(name, view);
				}
				String lang = val[19];
				String disp = val[20];
				String help = val[21];
				view.setDisplay(lang, disp, help);
				if(val[3].length() == 0)
					continue;
				char type = val[3].charAt(0);
				boolean title = "1".equals(val[12]);
				String itemId = val[30];
				View.Item item = view.getItemAtPos(pos);
				Map<String,String> params = null;
				switch(type) {
				case 'C':
					if(item == null)
						view.addItem(itemId, pos, type, val[5], null, null, title, null);
					break;
				case 'I':
					if(item == null)
						view.addItem(itemId, pos, type, val[7], null, null, title, null);
					break;
				case 'E':
				{ 
					String url = val[6];
					params = new HashMap<String,String>();
					if(item == null)
						item = view.addItem(itemId, pos, type, url, params, val[11], title, null);
					setExternalItemDisplay(item, url); // Fill item display with the external object display
					break;
				}
				case 'S':
				{ 
					params = new HashMap<String,String>();
					if(Tool.isEmpty(val[32])) {
						String err = "Missing object in search "+val[35]+" of view "+name;
						AuditTool.configIssue(AuditTool.LEVEL_ERROR, err, "ViewItem", itemId);
					} else {
						params.put("object", ObjectDB.getObjectName(val[32]));
						params.put("searchId", val[31]);
						params.put("searchName", val[35]);
						if(item == null)
							item = view.addItem(itemId, pos, type, val[4], params, val[11], title, null);
						item.setDisplay(lang, val[22]);
					}
					break;
				}
				case 'X':
				{ 
					if(item == null) {
						params = new HashMap<String,String>();
						String[] ps = val[6].split("\\&");
						for(int j=0; j<ps.length; j++) {
							String[] p = ps[j].split("=");
							if(p.length == 2)
								params.put(p[0], HTTPTool.decode(p[1]));
						}
						item = view.addItem(itemId, pos, type, val[10] + ";" + val[8], params, val[11], title, null);
					}
					item.setDisplay(lang, val[24]);
					break;
				}
				case 'Z':
				{ 
					if(item == null)
						item = view.addItem(itemId, pos, type, val[15] + ";" + val[8], null, val[11], title, null);
					item.setDisplay(lang, val[25]);
					break;
				}
				case 'G':
					if(item == null)
						item = view.addItem(itemId, pos, type, val[9] + ";" + val[8], null, val[11], title, null);
					item.setDisplay(lang, val[23]);
					break;
				case 'P':
					if(item == null)
						view.addItem(itemId, pos, type, val[8], null, val[11], title, null);
					break;
				case 'N':
					if(item == null)
						item = view.addItem(itemId, pos, type, null, null, null, title, null);
					item.setDisplay(lang, getText(lang, "SEARCH"));
					break;
				default:
					if(item == null)
						view.addItem(itemId, pos, type, null, null, null, title, null);
				}
			} catch(Exception e) {
				AppLog.error(CoreCache.class, "loadViews", "Definition error in view " + name, e, null);
			}
		}
		
		// Load views groups relations
		sql = "select v.viw_name, g.grp_name from m_view v, m_group g, m_view_group a where a.vig_view_id=v.row_id and a.vig_group_id=g.row_id";
		if(oneView != null) {
			sql += " and v.viw_name='" + oneView + "'";
			try {
				m_data.m_views.get(oneView).getGroups().clear();
			} catch(Exception e) {}
		}
		for(String[] val: sys.query(sql))
			m_data.m_views.get(val[0]).addGroup(val[1]);
		
		// Load object-views relations
		sql =	"select distinct g.grp_name,o.obj_name,v.viw_name "+
				"from m_group g,m_grant n,m_function f,m_view v,m_object o "+
				"where g.row_id = n.grt_group_id "+
				"and n.grt_function_id = f.row_id "+
				"and f.fct_object_id = o.row_id "+
				"and f.fct_function = 'V' "+
				"and f.fct_view_id = v.row_id "+
				"and "+(oneView != null ? "v.viw_name='"+oneView+"' and " : "")+"n.grt_activ = '1'";
		for(String[] val: sys.query(sql)) {
			GroupDB group = getGroup(val[0]);
			String object = val[1];
			String view = val[2];
			GroupDB.ObjectDefinition def = group.getObject(object);
			if (def != null) {
				if(oneView != null) def.removeView(oneView);
				def.addView(m_data.m_views.get(view));
			}
		}
		
		// Load simple views relations
		sql =	"select distinct g.grp_name,v.viw_name "+
				"from m_group g,m_grant n,m_function f,m_view v "+
				"where g.row_id = n.grt_group_id "+
				"and n.grt_function_id = f.row_id "+
				"and f.fct_object_id is null "+
				"and f.fct_function = 'V' "+
				"and f.fct_view_id = v.row_id "+
				"and "+(oneView != null ? "v.viw_name='"+oneView+"' and " : "")+
				"n.grt_activ = '1'";
		for(String[] val: sys.query(sql))
			m_data.m_groups.get(val[0]).addSimpleView(m_data.m_views.get(val[1]));
	}

	private void setExternalItemDisplay(View.Item item, String url) {
		String extobj = HTMLTool.getExternalObjectNameFromURL(url);
		if(extobj == null) {
			int i = url.indexOf(".getExternalObjectURL(\""); // Maybe dynamic so extract from Java call
			if(i >= 0) {
				extobj = url.substring(i+".getExternalObjectURL(\"".length());
				int j = extobj.indexOf('"');
				extobj = j > 0 ? extobj.substring(0, j) : null;
			}
		}
		if(extobj == null) { // Still null -> can't retrieve the object name
			item.setDisplay("ANY", "");
			return;
		}
		item.getParams().put("extobject", extobj);
		String sql = "select l.tsl_lang, l.tsl_value from m_object o, m_translate l where l.tsl_id=o.row_id and l.tsl_type='O' and o.obj_name='" + Tool.toSQL(extobj) + "'";
		List<String[]> v = Grant.getSystemAdmin().query(sql);
		if(Tool.isEmpty(v))
			item.setDisplay("ANY", "");
		else // Set display for each language found
			for(String[] val: v)
				item.setDisplay(val[0], val[1]);
	}

	/**
	 * Get a view
	 * @param name view name
	 * @return view or <em>null</em> if none
	 */
	public View getView(String name) {
		return m_data.m_views.get(name);
	}

	/**
	 * Load object views for a grant
	 * @param g grant
	 */
	public void loadObjectViews(Grant g) {
		try {
			g.getObjectViews().clear();
			for(Entry<String, GroupDB> entry: g.getResp().entrySet()) {
				// First pass => groups
				GroupDB group = entry.getValue();
				Map<String, GroupDB.ObjectDefinition> objects = group.getObjects();
				if(objects != null) {
					// Second pass => objects in groups
					for(String object: objects.keySet()) {
						GroupDB.ObjectDefinition def = objects.get(object);
						List<View> views = def.views;
						if(views != null) {
							List<View> union = new ArrayList<View>();
							for(int j=0; j<views.size(); j++) {
								View v = views.get(j);
								if(v != null) {
									boolean found = false;
									int i = 0;
									for(; !found && i<union.size(); i++)
										found = union.get(i).getName().equals(v.getName());
									if(!found)
										union.add(new View(v));
								}
							}
							// Third pass => views in objects
							g.getObjectViews().put(object, union);
						}
					}
				}
			}
		} catch (Exception e) {
			AppLog.error(getClass(), "loadObjectViews", "load object views error", e, null);
		}
	}

	/**
	 * Load simple views for a grant
	 * @param g grant
	 */
	public void loadSimpleViews(Grant g) {
		try {
			// First pass => groups
			for(Entry<String, GroupDB> entry: g.getResp().entrySet()) {
				GroupDB group = entry.getValue();
				List<View> views = group.getSimpleViews();
				// Second pass => simple views in groups
				for(int j=0; views != null && j<views.size(); j++) {
					View v = views.get(j);
					g.getSimpleViews().put(v.getName(), new View(v));
				}
			}
		} catch (Exception e) {
			AppLog.error(getClass(), "loadSimpleViews", "load simple views error", e, null);
		}
	}

	/**
	 * Load process definitions or reload one if one specified
	 * @param oneProcess one process name only if reload
	 */
	public void loadProcess(String oneProcess) {
		String sql = "select distinct g.grp_name,p.pcs_name "+
				"from m_group g,bpm_grant_pcs n,bpm_process p "+
				"where g.row_id = n.gtp_group_id "+
				"and n.gtp_process_id = p.row_id";
		if(oneProcess != null) {
			sql += " and p.pcs_name='"+oneProcess+"'";
			for (GroupDB group: m_data.m_groups.values()) {
				if (group.getProcesses() != null)
					group.getProcesses().remove(oneProcess);
			}
		}
		for (String[] val: Grant.getSystemAdmin().query(sql)) {
			GroupDB group = getGroup(val[0]);
			String process = StringIntern.getValue(val[1]);
			group.addProcess(process);
		}
	}

	/**
	 * Load business processes for a grant
	 * @param g grant
	 */
	public void loadProcess(Grant g) {
		g.getProcess().clear(); // No process
		// First pass => groups
		for(Entry<String, GroupDB> entry: g.getResp().entrySet()) {
			GroupDB group = entry.getValue();
			List<String> list = group.getProcesses();
			// Second pass => processes in groups
			for(int i=0; list != null && i<list.size(); i++)
				g.getProcess().put(list.get(i), StringIntern.YES);
		}
	}

	/**
	 * Load shortcuts
	 */
	private void loadShortcuts() {
		Grant g = Grant.getSystemAdmin();
		m_data.m_shortcuts = new ConcurrentHashMap<String, Shortcut>();
		// Shortcuts
		String sql = "select s.shc_name,s.shc_url,s.shc_target,s.shc_order,"+
							"l.tsl_lang,l.tsl_value,s.shc_visible,s.shc_icon,s.shc_keys "+
				"from m_shortcut s left join m_translate l on (l.tsl_id=s.row_id and l.tsl_type = 'S')";
		for(String[] val: g.query(sql)) {
			String name = val[0];
			Shortcut shc = m_data.m_shortcuts.get(name);
			if(shc == null) {
				shc = new Shortcut();
				shc.setName(name);
				shc.setURL(val[1]);
				shc.setTarget(val[2]);
				shc.setOrder(Tool.parseInt(val[3], 1));
				shc.setVisible(!"0".equals(val[6]));
				shc.setPlus("P".equals(val[6]));
				shc.setIcon(val[7]);
				shc.setKeys(val[8]);
				m_data.m_shortcuts.put(name, shc);
			}
			shc.setDisplay(val[4], val[5]);
		}
		// Group shortcuts
		sql = "select s.shc_name, s.shc_order, g.grp_name "+
				"from m_shortcut s left join m_shortcut_group h on (h.shg_shortcut_id=s.row_id and h.shg_activ='1') "+
					"left join m_group g on (h.shg_group_id=g.row_id) "+
					"order by shc_order asc";
		for(String[] val: g.query(sql)) {
			Shortcut shc = m_data.m_shortcuts.get(val[0]);
			String grp = val[2];
			if(grp.length() > 0)
				m_data.m_groups.get(grp).addShortcut(shc);
			else
				for(GroupDB group: m_data.m_groups.values())
					group.addShortcut(shc);
		}
	}

	/**
	 * Reload shortcuts
	 */
	public void reloadShortcuts() {
		for(GroupDB group: m_data.m_groups.values())
			group.clearShortcuts();
		loadShortcuts();
	}

	/**
	 * Load shortcuts for a grant
	 * @param g grant
	 */
	public void loadShortcuts(Grant g) {
		boolean showMobile = !Tool.isFalse(g.getParameter("SHOW_MOBILE"));
		List<Shortcut> v = new ArrayList<Shortcut>();
		// First pass => groups
		for(Entry<String, GroupDB> entry: g.getResp().entrySet()) {
			GroupDB group = entry.getValue();
			List<Shortcut> list = group.getShortcuts();
			// Second pass => shortcuts in groups
			for(int i=0; list != null && i<list.size(); i++) {
				Shortcut shc = list.get(i);
				if (!showMobile && "Mobile".equals(shc.getName()))
					continue;
				// Rule: order by shortcut order
				if(!v.contains(shc))
					for(int j=0; j<v.size(); j++) {
						Shortcut s = v.get(j);
						if(shc.getOrder() < s.getOrder()) {
							v.add(j, shc);
							break;
						}
					}
				if(!v.contains(shc))
					v.add(shc);
			}
		}
		g.setShortcuts(v);
	}

	/**
	 * Load webzones
	 */
	private void loadWebZones() {
		Grant g = Grant.getSystemAdmin();
		m_data.m_webzones = new ConcurrentHashMap<String, WebZone>();
		String sql = "select z.wzn_zone, z.wzn_order, z.wzn_lang, "+
							"z.wzn_title, z.wzn_url, z.wzn_content, "+
							"z.wzn_icon, z.wzn_collapsible, z.wzn_defcollapsed, "+
							"z.wzn_height, z.wzn_name, g.grp_name "+
				"from web_zone z left join web_zone_group h on (h.wzg_webzone_id=z.row_id) "+
					"left join m_group g on (h.wzg_group_id=g.row_id) "+
					"where z.wzn_order>0 "+
					"order by z.wzn_zone, z.wzn_order, z.wzn_lang";
		for(String[] val: g.query(sql)) {
			String zone = "";
			try {
				zone = val[0];
				int order = Tool.parseInt(val[1], 1);
				String lang = val[2];
				String name = val[10];
				String grp = val[11];
				String wznkey = zone+":"+order+":"+lang;
				WebZone wzn = m_data.m_webzones.get(wznkey);
				if(wzn == null) {
					wzn = new WebZone(name, zone, order, lang);
					wzn.setTitle(val[3]);
					wzn.setURL(val[4]);
					wzn.setContent(val[5]);
					wzn.setIcon(val[6]);
					wzn.setCollapsible(Tool.isTrue(val[7]));
					wzn.setDefaultCollapsed(Tool.isTrue(val[8]));
					if (!Tool.isEmpty(val[9]))
						wzn.setHeight(Tool.parseInt(val[9], 100));
					m_data.m_webzones.put(wznkey, wzn);
				}
				// Group relations
				if(grp.length() > 0)
					m_data.m_groups.get(grp).addWebZone(wzn);
				else
					for(GroupDB group: m_data.m_groups.values())
						group.addWebZone(wzn);
			} catch(Exception e) {
				AppLog.error(CoreCache.class, "loadWebZones", "Definition error in zone " + zone, e, null);
			}
		}
	}

	/**
	 * Reload webzones
	 */
	public void reloadWebZones() {
		for(GroupDB group: m_data.m_groups.values())
			group.clearWebZones();
		loadWebZones();
	}

	/**
	 * Load webzones for a grant
	 * @param g grant
	 */
	public void loadWebZones(Grant g) {
		boolean extra = false;
		List<WebZone> v = new ArrayList<WebZone>();
		// First pass => groups
		for(Entry<String, GroupDB> entry: g.getResp().entrySet()) {
			GroupDB group = entry.getValue();
			List<WebZone> list = group.getWebZones();
			// Second pass => webzones in groups
			for(int i=0; list != null && i<list.size(); i++) {
				WebZone wzn = list.get(i);
				if (wzn.getLang().equals(g.getLang()) || "ANY".equals(wzn.getLang())) {
					// Detect if a zone EXTRA is displayed
					if("EXTRA".equals(wzn.getZone()))
						extra = true;
					// Rule: order by webzone order
					if(!v.contains(wzn))
						for(int j=0; j<v.size(); j++) {
							WebZone s = v.get(j);
							if(wzn.getOrder() < s.getOrder()) {
								v.add(j, wzn);
								break;
							}
						}
					if(!v.contains(wzn))
						v.add(wzn);
				}
			}
		}
		g.setWebZones(v);
		g.getData().m_extra &= extra;
	}

	/**
	 * Get a shared script
	 * @param id script id
	 * @return script or null if none
	 */
	public SharedScript getSharedScript(String id) {
		return m_data.m_sharedScripts.get(id);
	}

	/**
	 * Get shared scripts
	 * @return scripts
	 */
	public Collection<SharedScript> getSharedScripts() {
		return m_data.m_sharedScripts.values();
	}

	/**
	 * Load shared scripts or reload one if one specified
	 * @param oneScript one script name only if reload
	 */
	public void loadSharedScripts(String oneScript) {
		Grant g = Grant.getSystemAdmin();
		if(g.getDocDir() == null) g.setDocDir(Platform.getDocDir());
		if(g.getDocLocalDir() == null) g.setDocLocalDir(Platform.getDocLocalDir());
		
		if(oneScript == null)
			m_data.m_sharedScripts = new ConcurrentHashMap<String, SharedScript>();
			
		String sql = "select s.row_id, s.scr_code, s.scr_file, m.row_id, m.mdl_name from m_script s, m_module m where s.row_module_id = m.row_id and s.scr_type<>'LIB'";
		if(oneScript != null)
			sql += " and s.scr_code='"+oneScript+"'";
		for(String[] val: g.query(sql)) {
			String id = val[0];
			String code = val[1];
			String file = val[2];
			String mdlId = val[3];
			String mdlName = val[4];
			SharedScript script = new SharedScript(id, code, mdlId, mdlName, file);
			script.getSource(g);
			addSharedScript(id, script);
		}
	}

	/**
	 * Add a shared script to cache
	 * @param id script id
	 * @param script script
	 */
	public void addSharedScript(String id, SharedScript script) {
		m_data.m_sharedScripts.put(id, script);
	}

	/**
	 * Reset documentation scripts
	 * @param oneDocId one documentation script ID to reset or <code>null</code> for all
	 */
	public void resetDocScripts(String oneDocId) {
		if(m_data.m_objectScripts == null)
			m_data.m_objectScripts = new ConcurrentHashMap<String, SharedScript>();
		else if(oneDocId != null)
			m_data.m_objectScripts.remove(oneDocId);
		else
			m_data.m_objectScripts.clear();
	}

	/**
	 * Get documentation script
	 * @param docId documentation script ID
	 * @return script
	 */
	public SharedScript getDocScript(String docId) {
		SharedScript script = m_data.m_objectScripts.get(docId);
		if(script == null) {
			Grant g = Grant.getSystemAdmin();
			if(g.getDocDir() == null) g.setDocDir(Platform.getDocDir());
			script = new SharedScript(docId);
			script.getSource(g);
			m_data.m_objectScripts.put(docId, script);			
		}
		return script;
	}

	/**
	 * Get a disposition
	 * @param name disposition name
	 * @return disposition or null if none
	 */
	public Disposition getDisposition(String name) {
		return m_data.m_dispositions.get(name);
	}

	/**
	 * Load dispositions
	 * @param oneDisp one disposition name only if reload
	 */
	public void loadDispositions(String oneDisp) {
		Grant g = Grant.getSystemAdmin();
		if(m_data.m_dispositions == null)
			m_data.m_dispositions = new ConcurrentHashMap<String, Disposition>();
		if(oneDisp != null)	
			m_data.m_dispositions.remove(oneDisp);
		else
			m_data.m_dispositions.clear();
		ClassLoader cl = getClassLoader();
		for(String[] val: g.query("select d.row_id,d.dis_code,d.dis_class,d.dis_script_id,m.row_id,m.mdl_name,s.row_id,s.scr_code from m_disposition d inner join m_module m on (d.row_module_id = m.row_id) left join m_script_usage u on (u.scu_object=("+g.getDBConcat("'Disposition:'", "d.row_id")+")) left join m_script s on (s.row_id=u.scu_script_id) "+(oneDisp != null ? "where d.dis_code='" + oneDisp + "' " : "")+"order by d.row_id asc, s.scr_code asc")) {
			String code = "";
			try {
				String id = val[0];
				code = val[1];
				String className = val[2];
				String scriptId = val[3];
				String moduleId = val[4];
				String moduleName = val[5];
				String usageId = val[6];
				Disposition disp = m_data.m_dispositions.get(code);
				if(disp == null) {
					if(Tool.isEmpty(className))
						className = "com.lanvono.dispositions." + moduleName + "." + code;
					try {
						try
						{
							disp = (Disposition)Beans.instantiate(cl, className);
						} catch(java.lang.ClassNotFoundException e) {
							if(Tool.isEmpty(scriptId))
								disp = (Disposition)Beans.instantiate(cl, "com.lanvono.util.Disposition");
							else
								disp = (ScriptedDisposition)Beans.instantiate(cl, "com.lanvono.util.ScriptedDisposition");
						}
					} catch(Exception ex) {
						AppLog.error(CoreCache.class, "loadDispositions", "Class loading error",ex,g);
					}
					if(disp != null) {
						disp.setId(id);
						disp.setName(code);
						disp.setScriptId(scriptId);
						disp.setModuleId(moduleId);
						disp.setModuleName(moduleName);
						disp.setClassName(className);
						m_data.m_dispositions.put(code, disp);
					}
				}
				if(disp != null && usageId.length() > 0) {
					SharedScript s = getSharedScript(usageId);
					if(s != null)
						disp.addSharedScript(s);
				}
			} catch(Exception e) {
				AppLog.error(CoreCache.class, "loadDispositions", "Definition error in displosition " + code, e, null);
			}
		}
	}

	/**
	 * Get resource by object, type and lang
	 * @param obj object name
	 * @param code resource code
	 * @param lang lang
	 * @return resource (or null if none)
	 */
	public Resource getResource(String obj, String code, String lang) {
		Resource r = m_data.m_resources.get(lang+":"+obj+":"+code);
		if (r!=null) return r;
		r = m_data.m_resources.get("ANY:"+obj+":"+code);
		if (r!=null) return r;
		for (String l: m_data.m_langs) {
			r = m_data.m_resources.get(l+":"+obj+":"+code);
			if (r!=null) return r;
		}
		return null;
	}

	/**
	 * Add resource for a given object and lang
	 * @param obj object name
	 * @param code resource code
	 * @param lang lang
	 * @param r resource
	 */
	public void addResource(String obj, String code, String lang, Resource r) {
		if (r!=null) m_data.m_resources.put(lang+":"+obj+":"+code, r);
	}

	/**
	 * Load resources or reload one if one specified
	 * @param oneObject one object name only if reload
	 */
	public synchronized void loadResources(String oneObject) {
		Grant g = Grant.getSystemAdmin();
		if(g.getTmpDir() == null) g.setTmpDir(Platform.getTmpDir());
		if(g.getContentDir() == null) g.setContentDir(Platform.getContentDir());
		if(oneObject == null)
			m_data.m_resources = new ConcurrentHashMap<String, Resource>();
		for(String[] val: g.query("select row_id, res_type, res_code, res_file, res_image, res_cached, res_object, res_lang, res_file_compiled from m_resource" + (oneObject != null ? " where res_object='" + oneObject + "'" : ""))) {
			String id = val[0];
			String type = val[1];
			String code = val[2];
			String docId;
			if(!Tool.isEmpty(val[8])) {
				docId = val[8];
			} else if(!Tool.isEmpty(val[3])) {
				docId = val[3];
			} else {
				docId = val[4];
			}
			boolean cached = Tool.isTrue(val[5]);
			String obj = val[6];
			String lang = val[7].length() > 0 ? val[7] : "ANY";
			if(oneObject != null)
				m_data.m_resources.remove(lang+":"+obj+":"+code);
			Resource res = new Resource(id, code, type, docId, cached);
			addResource(obj, code, lang, res);
			if(!Tool.isEmpty(docId) && ("SET".equals(type)) && obj.startsWith("Disposition:")) {
				if(code != null && code.toUpperCase().startsWith("ICONS")) {
					File dir = new File(g.getTmpDir()+"/icons-"+obj.replace(":", "-"));
					try {
						DocumentDB doc = DocumentDB.getDocument(docId, g);
						ZIPTool.extract(doc.getInputStream(), dir);
						loadIconsRec(dir, res, "");
					} catch (Exception e) {
						AppLog.error(CoreCache.class, "loadResources", "Icon set extraction error", e, g);
					} finally {
						FileTool.deleteFileOrDir(dir);
					}
				} else if(code != null && code.toUpperCase().startsWith("IMAGES_")) {
					String set = code.substring(7).toLowerCase(); // IMAGES_DARK => dark
					File dir = new File(g.getContentDir()+"/images/set/"+set);
					try {
						DocumentDB doc = DocumentDB.getDocument(docId, g);
						ZIPTool.extract(doc.getInputStream(), dir);
					} catch (Exception e) {
						AppLog.error(CoreCache.class, "loadResources", "Image set extraction error", e, g);
					}
				} else if("CONTENT".equals(code)) {
					// Content is extracted to the file system
					String name = Disposition.getDispositionName(obj.replace("Disposition:", ""));
					File dir = new File(g.getContentDir()+"/"+name);
					try {
						DocumentDB doc = DocumentDB.getDocument(docId, g);
						ZIPTool.extract(doc.getInputStream(), dir);
					} catch (Exception e) {
						AppLog.error(CoreCache.class, "loadResources", "Content extraction error", e, g);
					}
				}
			}
		}
	}

	private void loadIconsRec(File dir, Resource res, String path) throws Exception {
		String code = res.getCode();
		String root = "ICONS".equals(code) ? "icon/" : "icon/"+code.substring(6).toLowerCase()+"/";
		File[] list = dir.listFiles();
		for(File f: list) {
			if(f.isDirectory()) {
				loadIconsRec(f, res, path+f.getName()+"/");
			}
			else if(f.isFile()) {
				String name = root+path+f.getName();
				int idx = name.lastIndexOf('.');
				if(idx > 0)
					name = name.substring(0, idx);
				if(name.length() > 0) {
					Resource r = new Resource(name, name, "ICO", FileTool.readFileAsBytes(f), true);
					res.addResource(r);
				}
			}
		}
	}

	/**
	 * Clone a field for the field name and language
	 * @param name field name
	 * @param lang language
	 * @param fld
	 * @return A field Object
	 */
	public ObjectField cloneField(String name, String lang, ObjectField fld) {
		ObjectField f = getField(name, lang);
		return (f == null ? fld : f.clone(fld));
	}

	/**
	 * Get the default field object for the field name and language
	 * @param name field name
	 * @param lang language
	 * @return field object or null if none
	 */
	public ObjectField getField(String name, String lang) {
		if(Tool.isEmpty(lang))
			lang = "ANY";
		ObjectField f = m_data.m_fields.get(name + ":" + lang);
		if(f != null)
			return f;
		f = m_data.m_fields.get(name + ":" + "ANY");
		if(f != null)
			return f;
		for(String lg: m_data.m_langs) {
			f = m_data.m_fields.get(name + ":" + lg);
			if(f != null) {
				String msg = "Language "+lang+" not found for field "+name+": use existing language "+lg;
				AuditTool.runtimeIssue(AuditTool.LEVEL_WARN, msg, "Field", ObjectField.getFieldId(name), 0);
				AppLog.warning(getClass(), "getField", msg, null, null);
				return f;
			}
		}
		String msg = "Language "+lang+" not found for field "+name;
		AuditTool.runtimeIssue(AuditTool.LEVEL_ERROR, msg, "Field", ObjectField.getFieldId(name), 0);
		AppLog.error(getClass(), "getField", msg, null, null);
		return null;
	}

	/**
	 * Load general field definitions, may reuse by cloning
	 * @param oneField
	 */
	public void loadFields(String oneField) {
		String sql = "select f.fld_name,f.fld_dbname,f.fld_visible,f.fld_updatable,"+
							"f.fld_required,f.fld_fonctid,f.fld_research,f.fld_more,f.fld_size,"+
							"f.fld_precision,f.fld_type,f.fld_list_id,f.fld_dfault,t.tsl_value,t.tsl_help,"+
							"f.fld_type_id,f.fld_listsum,f.fld_copy,f.fld_case,f.row_id,"+
							"f.fld_indexable, f.fld_righttoleft, f.fld_rendering,"+
							"f.fld_calc,f.fld_researchreq, f.fld_minsize, f.fld_updall, f.fld_listmore,"+
							"f.fld_objlist,t.tsl_short_value,f.fld_autocomp,t.tsl_lang,l.lov_name,"+
							"ft.flt_regexp,ft.flt_method,tt.tsl_value,ft.flt_code,d.din_name,"+
							"t.tsl_placeholder,f.fld_groupby,f.fld_classification "+
				"from m_field f "+
					"left outer join m_translate t on (t.tsl_id=f.row_id and t.tsl_type='F') "+
					"left outer join m_list l on (l.row_id=f.fld_list_id) "+
					"left outer join m_field_type ft on (ft.row_id=f.fld_type_id or (f.fld_type='12' and ft.flt_code='EMAIL') or (f.fld_type='22' and ft.flt_code='PHONENUM') or (f.fld_type='23' and ft.flt_code='COLOR') or (f.fld_type='25' and ft.flt_code='GEOCOORDS'))"+
					"left outer join m_translate tt on (tt.tsl_id=ft.row_id and tt.tsl_type='R' and (tt.tsl_lang=t.tsl_lang or tt.tsl_lang='ANY')) "+
					"left outer join m_docindex d on (f.row_id=d.din_field_id)";
		if(oneField != null)
			sql += " where f.fld_name='"+oneField+"'";
		Grant g = Grant.getSystemAdmin();
		for(String[] val: g.query(sql)) {
			try {
				ObjectField f = new ObjectField();
				// id
				f.setId(val[19]);
				String lang = val[31].length() == 0 ? "ANY" : val[31];
				oneField = val[0];
				f.setName(oneField);
				f.setDBName(val[1]);
				int visible = Tool.parseInt(val[2], 0);
				f.setVisibility(visible);
				f.setVisibilityDefault(visible);
				int updatable = Tool.parseInt(val[3], 0);
				f.setUpdatable(updatable);
				f.setUpdatableDefault(updatable);
				boolean required = Tool.isTrue(val[4]);
				f.setRequired(required);
				f.setRequiredDefault(required); // Default
				f.setFunctId(Tool.isTrue(val[5]));
				// Grid fields
				f.setMore(Tool.isTrue(val[7]));
				f.setListMore(Tool.isTrue(val[27]));
				f.setListMoreDefault(f.isListMore());
				f.setSize(Tool.parseInt(val[8], 0));
				f.setRendering(val[22]);
				f.setRenderingDefault(val[22]); // Default
				int type = Tool.parseInt(val[10], 0);
				f.setType(type);
				if(type != ObjectField.TYPE_FLOAT && type != ObjectField.TYPE_BIGDECIMAL)
					f.setMetrics(val[9]);
				else
					f.setFloatPrecision(Tool.parseInt(val[9], 0));
				if(type == ObjectField.TYPE_OBJECT) {
					if("mdi_target".equals(f.getName()))
						f.setMetaObjectList(getModelObjects());
					else
						f.setMetaObjectList(val[28]);
				}
				if(type == ObjectField.TYPE_PASSWORD || type == ObjectField.TYPE_DOC || type == ObjectField.TYPE_IMAGE || type == ObjectField.TYPE_HTML || f.getDBName().length() == 0) {
					f.setSearch(ObjectField.SEARCH_NONE);
					f.setSearchDefault(ObjectField.SEARCH_NONE); // No search default
					f.setSearchRequired(ObjectField.SEARCHREQ_NOT);
					f.setSearchRequiredDefault(ObjectField.SEARCHREQ_NOT); // No search default
				} else {
					int s = Tool.parseInt(val[6], 0);
					f.setSearch(s);
					f.setSearchDefault(s);
					// Search required
					int sr = Tool.parseInt(val[24], 0);
					f.setSearchRequired(sr);
					f.setSearchRequiredDefault(sr);
				}
				if(f.getType() == ObjectField.TYPE_ENUM || f.getType() == ObjectField.TYPE_ENUM_MULTI) {
					String list = val[32];
					ObjectFieldList l = new ObjectFieldList(f);
					l.setName(list);
					f.setList(l);
				}
				f.setDefault(val[12]);
				if(Tool.isEmpty(f.getDisplay())) // May exist at object level
					f.setDisplay(val[13].length() > 0 ? val[13] : val[0]);
				if(Tool.isEmpty(f.getHelp())) // May exist at object level
					f.setHelp(val[14]);
				if(Tool.isEmpty(f.getShortDisplay())) // May exist at object level
					f.setShortDisplay(val[29]);
				if(Tool.isEmpty(f.getPlaceholder()) && val[38].length() > 0)
					f.setPlaceholder(val[38]);
				// Validation
				if(val[36].length() > 0) {
					f.setRegExp(val[33]);
					f.setRegExpMethod(val[34]);
					// If empty message use regexp name
					f.setRegExpMsg(val[35].length() > 0 ? val[35] : val[36]);
					// Keep the regexp name (interesting for UI to detect specific behaviours)
					f.setRegName(val[36]);
				} else if(type == ObjectField.TYPE_EMAIL) {
					f.setRegExp("^\\w+([\\.-]?\\w+)*@\\w+([\\.-]?\\w+)*(\\.\\w{2,})+$"); // Default email reg
					f.setRegExpMsg(g.T("ERR_EMAIL")); // Default email reg message
					f.setRegName("EMAIL"); // Keep the regexp name (interesting for UI to detect specific behaviours)
				} else if(type == ObjectField.TYPE_PHONENUM) {
					f.setRegExp("^\\+?[0-9 ]+$"); // Default phone number reg
					f.setRegExpMsg(g.T("ERR_PHONENUM")); // Default phone number reg message
					f.setRegName("PHONENUM"); // Keep the regexp name (interesting for UI to detect specific behaviours)
				}
				f.setListOperator(Tool.parseInt(val[16], 0));
				f.setCopy(Tool.isTrue(val[17]));
				{ char c = Tool.parseChar(val[18], 'N'); f.setCase(c); }
				f.setIndexable("1".equals(val[20]));
				f.setAutoComplete("1".equals(val[30]));
				f.setGroupBy("1".equals(val[39]));
				f.setClassification(val[40]);
				f.setRightToLeft("1".equals(val[21])); // Direction
				f.setCalcExpr(val[23]);
				int min = Tool.parseInt(val[25], 0);
				f.setMinSize(min);
				f.setUpdateAll(Tool.isTrue(val[26]));
				if(f.getType() == ObjectField.TYPE_DOC)
					f.setSimpleDoc(val[37].length() == 0);
				else
					f.setSimpleDoc(f.getType() == ObjectField.TYPE_IMAGE);
				m_data.m_fields.put(f.getName() + ":" + lang, f);	
			} catch(Exception e) {
				AppLog.error(CoreCache.class, "loadFields", "Definition error in field " + oneField, e, null);
			}
		}
	}

	/**
	 * Load field styles definitions
	 */
	public void loadFieldStyles() {
		m_data.m_fieldStyles =  new ConcurrentHashMap<String, List<FieldStyle>>();
		String sql = "select sty_object, sty_field, sty_value, sty_style, sty_image, sty_vmin, sty_vmax from m_style";
		List<String[]> v = Grant.getSystemAdmin().query(sql);
		for(String[] val: v) {
			String key = val[0] + ":" + val[1];
			FieldStyle style = new FieldStyle();
			style.m_value = val[2];
			style.m_style = val[3];
			style.m_icon = val[4];
			style.m_minValue = val[5].length() > 0 ? val[5] : null;
			style.m_maxValue = val[6].length() > 0 ? val[6] : null;
			List<FieldStyle> list = m_data.m_fieldStyles.get(key);
			if(list == null) {
				list = new ArrayList<FieldStyle>();
				m_data.m_fieldStyles.put(key, list);
			}
			list.add(style);
		}
	}

	/**
	 * Get field styles
	 * @param object object name
	 * @param field field name
	 * @return list of styles or null if none
	 */
	public List<FieldStyle> getFieldStyles(String object, String field) {
		return object != null && field != null ? m_data.m_fieldStyles.get(object + ":" + field) : null;
	}

	/**
	 * Load menu options
	 */
	public void loadMenu() {
		// Load static menu item
		Map<String, List<String[]>> sm = new HashMap<String, List<String[]>>();
		String sql = "select o.obj_name, f.fld_name, c.lov_code, v.lov_value, m.sta_access, v.lov_lang, c.lov_order_by from m_field f, m_object o, m_objfield l, bpm_state m, m_list_code c, m_list_value v where f.fld_type = '7' and l.obf_object_id = o.row_id and l.obf_field_id = f.row_id and l.obf_ref_field_id is null and l.obf_ref_object_id is null and m.sta_activ = '1' and m.sta_access = '1' and m.sta_state_id = c.row_id and f.fld_list_id = c.lov_list_id and v.lov_code_id = c.row_id order by c.lov_order_by asc";
		List<String[]> v = Grant.getSystemAdmin().query(sql);
		for (String[] val: v) {
			String obj = val[0];
			String lang = val[5];
			String key = obj + ":" + lang;
			List<String[]> list = sm.get(key);
			if(list == null) {
				list = new ArrayList<String[]>();
				sm.put(key, list);
			}
			list.add(val);
		}
		// Load menu from domains
		sql = "select d.obj_name,ld.tsl_value,o.obj_name,lo.tsl_value,o.obj_type,"+
					"o.obj_searchspec,o.obj_nosearch,o.obj_historic,v.viw_name,"+
					"d.obj_nohome,d.obj_icon,d.row_id,"+
					"ld.tsl_lang,m.map_ext,m.map_order as o "+
				"from m_map m inner join m_object d on (m.map_domain_id = d.row_id and d.obj_type = 'D') "+
					"inner join m_object o on (m.map_object_id = o.row_id and o.obj_type in ('O','E')) "+
					"left outer join m_view v on (v.row_id=d.obj_view_id) "+
					"left outer join m_translate ld on (ld.tsl_type='O' and ld.tsl_id=d.row_id) "+
					"left outer join m_translate lo on (lo.tsl_type='O' and "+
						"(lo.tsl_lang=ld.tsl_lang or ld.tsl_lang='ANY') and lo.tsl_id=o.row_id) "+
					"where m.map_order>0 "+
				"union "+
				"select d.obj_name,ld.tsl_value,p.pcs_name,lp.tsl_value,p.pcs_type,"+
					"null,null,null,v.viw_name,"+
					"d.obj_nohome,d.obj_icon,d.row_id,"+
					"ld.tsl_lang,m.map_ext,m.map_order as o "+
				"from m_map m inner join m_object d on (m.map_domain_id = d.row_id and d.obj_type = 'D') "+
					"inner join bpm_process p on (m.map_process_id = p.row_id) "+
					"left outer join m_view v on (v.row_id=d.obj_view_id) "+
					"left outer join m_translate ld on (ld.tsl_type='O' and ld.tsl_id=d.row_id) "+
					"left outer join m_translate lp on (lp.tsl_type='P' and "+
						"(lp.tsl_lang=ld.tsl_lang or ld.tsl_lang='ANY') and lp.tsl_id=p.row_id) "+
					"where m.map_order>0 "+
				"order by o asc";
		m_data.m_menu = new ConcurrentHashMap<String, List<MenuItem>>();
		v = Grant.getSystemAdmin().query(sql);
		for(String[] val: v) {
			String obj_name = "";
			try {
				String dom_name = val[0];
				String dom_display = val[1].length() > 0 ? val[1] : val[0];
				obj_name = val[2];
				String[] otsl = val[3].split("[|]");
				String obj_display = (otsl.length > 1 && otsl[1].length() > 0 ? otsl[1] : (otsl.length > 0 && otsl[0].length() > 0 ? otsl[0] : val[2]));
				char obj_type = val[4].charAt(0);
				String searchSpec = val[5];
				boolean noSearch = "1".equals(val[6]);
				boolean hist = "1".equals(val[7]);
				String view = val[8].length() > 0 ? val[8] : null;
				boolean noHome = "1".equals(val[9]);
				String dom_icon = val[10].length() > 0 ? val[10] : null;
				String dom_id = val[11];
				String dom_lang = StringIntern.getValue(val[12]);
				boolean ext = "1".equals(val[13]);
				int order = Tool.parseInt(val[14]);
				MenuItem item = new MenuItem(obj_type, dom_name, dom_display, dom_id, obj_name, obj_display, searchSpec, noSearch, hist, view, !noHome, dom_icon, ext, order);
				if("ANY".equals(dom_lang)) {
					for(String lg: m_data.m_langs)
						addMenuItem(lg, item, sm);
				} else
					addMenuItem(dom_lang, item, sm);
			} catch(Exception e) {
				AppLog.error(CoreCache.class, "loadMenu", "Definition error in menu " + obj_name, e, null);
			}
		}
		sm.clear();
		v.clear();
	}

	private void addMenuItem(String lang, MenuItem item, Map<String, List<String[]>> sm) {
		List<MenuItem> list = m_data.m_menu.get(lang);
		if(list == null) {
			list = new ArrayList<MenuItem>();
			m_data.m_menu.put(lang, list);
		}
		list.add(item); // Add item in lang list
		if(item.isObject()) { // Only for objects
			List<String[]> codes = sm.get(item.getObjectName() + ":" + lang);
			if(Tool.isEmpty(codes)) { // Check if this object extends another one
				ObjectLocation loc = m_data.m_locations.get(item.getObjectName());
				if(loc != null)
					codes = sm.get(loc.getParentName() + ":" + lang);
			}
			if(!Tool.isEmpty(codes)) {
				item.setStateModel(codes.get(0)[1]);
				List<EnumItem> states = new ArrayList<EnumItem>(); // Only accessible states for the model
				for(String[] vals : codes) {
					if("1".equals(vals[4])) states.add(new EnumItem(vals[2], vals[3])); 
				}
				item.setAccessibleStates(states);
			}
		}
	}
	
	/**
	 * Get menu items
	 * @return menu items or null if none
	 */
	public List<MenuItem> getMenu(String lang) {
		return m_data.m_menu.get(lang);
	}

	//---------------------------------------------------------------------
	// Objects cache management and instantiation
	//---------------------------------------------------------------------

	/**
	 * Get cache
	 * @return A Cache object
	 */
	public MemoryCache getObjectCache() {
		return m_objectCache;
	}

	/**
	 * Get an object definition from cache
	 * @param name object name
	 * @param lang lang
	 * @return the object definition or null if none
	 */
	public Object getObjectDefinition(String name, String lang, boolean internal, boolean fromCache) {
		if(fromCache) {
			if(Tool.isEmpty(lang))
				lang = "ANY";
			try {
				Object o = m_objectCache.cloneDefinition(name, lang);
				if(o != null) return o;
				o = m_objectCache.cloneDefinition(name, "ANY");
				if(o != null) return o;
				for(String lg: m_data.m_langs) {
					o = m_objectCache.cloneDefinition(name, lg);
					if(o != null)
						return o;
				}
			} catch(Exception e) {}
			return null;
		} else {
			// Initialize the cache if definition does not exists
			preCompileObject(name, internal);
			return getObjectDefinition(name, lang, internal, true);
		}
	}

	/**
	 * Get a object cache key for a grant, an object, an optional instance name, and a session id
	 * Key format: <login>:<language>:<objName>:<instName>:<sessionId>
	 * @param g grant
	 * @param name object name
	 * @param instance optional instance name
	 */
	private String getObjectCacheKey(Grant g, String name, String instance) {
		if(g == null)
			return null;
		StringBuilder b = new StringBuilder();
		b.append(g.getLogin()).append(":").append(g.getLang()).append(":").append(name).append(":").append(instance != null ? instance : "").append(":").append(g.getSessionId());
		return b.toString();
	}

	/**
	 * Get object instance and save it in cache
	 * @param g grant
	 * @param objName the object name
	 * @param instName the optional instance name
	 */
	public ObjectDB getObject(Grant g, String objName, String instName) {
		String key = getObjectCacheKey(g, objName, instName);
		if(key == null)
			return null;
		ObjectDB obj = (ObjectDB)m_objectCache.get(key);
		if(obj == null) {
			obj = instantiateObject(g, objName, instName);

			if(obj != null && obj.isLoaded()) {
				try {
					putObject(obj, g, null);
					obj.genCommonActions();
				} catch(Exception e) {
					AppLog.warning(getClass(), "getObject", e.getMessage(), null, null);
				}
			}
		}

		if(obj != null && obj.isLoaded())
			obj.setGrant(g);

		return obj;
	}

	private ObjectDB instantiateObject(Grant g, String objName, String instName) {
		ObjectDB obj = null;
		try {
			String c = g.getObjectLocation(objName);
			obj = (ObjectDB)Beans.instantiate(getClassLoader(), c);
			obj.setName(objName);
			obj.setInstanceName(instName);
			obj = obj.load(g);

			// Check if this is a Java object
			try {
				DocumentDB doc = JavaTool.getJavaDocument(Grant.getSystemAdmin(), obj.getScriptId());
				obj.getData().def.m_java = (doc != null);
			} catch(Exception e) {}
		} catch(ClassNotFoundException e) {
			AppLog.error(getClass(), "instantiateObject", "ClassNotFoundException " + objName + ": checks definition and script compilation.", null, g);
			if(g.accessObject("ObjectInternal")) {
				AppLog.warning(getClass(), "instantiateObject", "Designer can fix temporarily the object as a simple ObjectDB.", null, g);
				obj = new ObjectDB();
				obj.setName(objName);
				obj.setInstanceName(instName);
				obj = obj.load(g);
			} else
				obj = null;
		} catch(Exception e) {
			AppLog.log("ECOREGT002", getClass(), "instantiateObject", new String[] { objName }, e, g);
			obj = null;
		}

		if(obj != null && obj.isLoaded())
			obj.setGrant(g);

		return obj;
	}

	/**
	 * Get an external object
	 * @param g grant
	 * @param name name of the external object
	 * @return the external object
	 */
	public ExternalObject getExternalObject(Grant g, String name) {
		String key = getObjectCacheKey(g, name, null);
		if(key == null)
			return null;
		ExternalObject ext = (ExternalObject)m_objectCache.get(key);
		Grant admin = Grant.getSystemAdmin();

		if(ext == null) {
			try {
				// Try a clone definition
				ext = (ExternalObject)m_objectCache.cloneDefinition(name, g.getLang());
				if(ext == null) {
					// Create it
					ext = instantiateExternalObject(g, name);
					// Load it
					String sql = "select o.obj_name,o.row_id,o.obj_searchspec,o.obj_icon,o.obj_script_id,m.row_id,m.mdl_name,t.tsl_value,t.tsl_help " +
							"from m_object o inner join m_module m on (o.row_module_id = m.row_id) " +
							"left outer join m_translate t on (t.tsl_id=o.row_id and t.tsl_type='O' and (t.tsl_lang='" + Tool.toSQL(g.getLang()) + "' or t.tsl_lang='" + "ANY" + "')) " +
							"where o.obj_name='" + Tool.toSQL(name) + "' and o.obj_type='E'";
					List<String[]> v = admin.query(sql);
					if(v.isEmpty()) {
						AppLog.error(getClass(), "getExternalObject", "External object " + name + " not found in repository", null, g);
						v.clear();
						return null;
					}
					String[] val = v.get(0);
					if(!name.equals(val[0])) {
						AppLog.error(getClass(), "getExternalObject", "External object " + name + " not found in repository", null, g);
						v.clear();
						return null;
					}
					ext.setId(val[1]);
					ext.setURL(val[2]);
					ext.setIconCode(val[3]);
					ext.setScriptId(val[4]);
					ext.setModuleId(val[5]);
					ext.setModuleName(val[6]);
					ext.setDisplay(val[7]);
					ext.setHelp(val[8]);
					v.clear();
					if(!Tool.isEmpty(ext.getScriptId())) {
						// Check if this is a Java object
						try {
							DocumentDB doc = JavaTool.getJavaDocument(admin, ext.getScriptId());
							ext.setJavaImplemented(doc != null);
						} catch(Exception e) {}

						// Load scripts dependencies
						sql = "select s.row_id from m_object o, m_script_usage u, m_script s where o.obj_name='" + Tool.toSQL(name) + "' and u.scu_object='ObjectExternal:" + Tool.toSQL(ext.getId()) + "' and s.row_id=u.scu_script_id order by s.scr_code asc";
						v = admin.query(null, sql);
						for(int i=0; i<v.size(); i++) {
							String id = v.get(i)[0];
							SharedScript script = getSharedScript(id);
							if(script != null)
								ext.addSharedScript(script);
						}
					}
					ext.setGrant(null);
					// Store it
					m_objectCache.addDefinition(name, g.getLang(), ext);
					ext = (ExternalObject)m_objectCache.cloneDefinition(name, g.getLang());
				}
				if(ext != null)
					m_objectCache.put(ext, g, null);
			} catch(Exception e) {
				AppLog.error(getClass(), "getExternalObject", "Unable to get external object " + name, e, g);
			}
		}

		if(ext != null)
			ext.setGrant(g);

		return ext;
	}

	private ExternalObject instantiateExternalObject(Grant g, String name) throws Exception {
		ClassLoader cl = getClassLoader();
		ExternalObject ext = null;
		try {
			String cn = g.getExternalObjectLocation(name);
			ext = (ExternalObject)Beans.instantiate(cl, cn);
			ext.setName(name);
			ext.setClassName(cn);
			ext.setGrant(g);
		} catch(ClassNotFoundException e) {
			AppLog.log("ECOREGT002", getClass(), "instantiateExternalObject", new String[] { name }, e, g);
			String cn = "com.lanvono.util.ScriptedExternalObject";
			ext = (ExternalObject)Beans.instantiate(cl, cn);
			ext.setName(name);
			ext.setClassName(cn);
			ext.setGrant(g);
		}
		return ext;
	}

	/**
	 * Get object instances with an optional parameter an optional value
	 * @param g grant
	 * @param name optional object name (if null, all objects)
	 * @param param optional parameter name (if null, no param check)
	 * @param value optional parameter value (if null, no value check)
	 * @return list
	 */
	public List<ObjectDB> getObjectInstances(Grant g, String name, String param, String value) {
		List<ObjectDB> list = new ArrayList<ObjectDB>();

		String key = g.getLogin() + ":" + g.getLang() + ":";
		key += (!Tool.isEmpty(name) ? name + ":*:" : "*:*:");
		key += g.getSessionId();

		List<CacheInterface> l = m_objectCache.search(key);
		for(CacheInterface i : l) {
			if(i instanceof ObjectDB) {
				ObjectDB o = (ObjectDB)i;
				if(param == null) {
					list.add(o);
				} else {
					String val = o.getParameter(param);
					if(val != null && (value == null || value.equals(val))) {
						list.add(o);
					}
				}
			}
		}

		return list;
	}

	/**
	 * Put an object in cache
	 * @param obj object
	 * @param g grant key
	 * @param path path
	 */
	public void putObject(ObjectDB obj, Grant g, String path) throws Exception {
		m_objectCache.put(obj, g, path);
	}

	/**
	 * Initialize object cache
	 */
	public void initObjectCache() {
		int max = 10000;
		try {
			max = Tool.parseInt(Grant.getSystemAdmin().getSystemParam("OBJECT_CACHE_SIZE"), max);
		} catch (Exception e) {
			AppLog.warning(getClass(), "initObjectCache", "Param OBJECT_CACHE_SIZE is not set", null, null);
		}
		AppLog.info(getClass(), "initObjectCache", "OBJECT_CACHE_SIZE=" + max, null);
		m_objectCache = new MemoryCache(max);
	}

	//---------------------------------------------------------------------
	// Process cache management
	//---------------------------------------------------------------------

	/**
	 * Get cache
	 * @return A Cache object
	 */
	public MemoryCache getProcessCache() {
		return m_processCache;
	}

	/**
	 * Get a process definition from cache
	 * @param name the process name
	 * @param lang lang
	 * @return the process definition or null if none
	 */
	public Processus getProcessusDefinition(String name, String lang) {
		try {
			return (Processus)m_processCache.cloneDefinition(name, lang);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Get a process cache key for a grant and a name
	 * @param g grant
	 * @param name process name
	 */
	private String getProcessCacheKey(Grant g, String name) {
		return g.getLogin() + ":" + g.getSessionId() + ":" + g.getLang() + ":" + name;
	}

	/**
	 * Get a process
	 * @param g grant
	 * @param name process name
	 * @return the process or null if none
	 */
	public Processus getProcess(Grant g, String name) {
		String key = getProcessCacheKey(g, name);
		return (Processus)m_processCache.get(key);
	}
	
	/**
	 * Put a process in cache
	 * @param p process
	 * @param g grant
	 * @param path
	 */
	public void putProcess(Processus p, Grant g, String path) throws Exception {
		m_processCache.put(p, g, path);  
	}

	/**
	 * Initialize process cache
	 */
	public void initProcessCache() {
		int max = 10000;
		try {
			max = Integer.parseInt(Grant.getSystemAdmin().getSystemParam("PROCESS_CACHE_SIZE"));
		} catch (Exception e) {
			AppLog.warning(getClass(), "initProcessCache", "Param PROCESS_CACHE_SIZE is not set", null, null);
		}
		AppLog.info(getClass(), "initProcessCache", "PROCESS_CACHE_SIZE=" + max, null);
		m_processCache = new MemoryCache(max);
	}

	/**
	 * Get a list
	 * @param lang language
	 * @param list list name
	 * @return list object
	 */
	public ListOfValuesData getList(String lang, String list) {
		ListOfValuesData lov = m_data.m_langLists.get(lang);
		if(lov == null || !lov.m_lists.contains(list)) {
			// List is not loaded in memory first time or reload
			loadLists(list);
			lov = m_data.m_langLists.get(lang);
		}
		return lov;
	}

	/**
	 * Get list value
	 * @param lang language
	 * @param list list name
	 * @param code list code
	 * @return list value or <code>null</code> if not found
	 */
	public String getListValue(String lang, String list, String code) {
		if("TEXT".equals(list)) {
			AppLog.warning(CoreCache.class, "getListValue", "[LOV:TEXT:code] is deprecated, use [TEXT:code] directly", null, null);
			return getText(lang, code);
		}
		ListOfValuesData lov = getList(lang, list);
		return lov != null ? lov.m_lov.get(list + ":" + code) : null;
	}

	/**
	 * Clone a list
	 * @param lang language
	 * @param list list name
	 * @return list copy
	 */
	public ListOfValuesData cloneList(String lang, String list) {
		// Lang
		if(Tool.isEmpty(lang))
			lang = Globals.getDefaultLanguage(); // default when empty
		// Collection name and code
		if(m_data.m_langLists == null)
			this.loadLists(null);
		ListOfValuesData lov = m_data.m_langLists.get(lang);
		if(lov == null || lov.m_lists == null || lov.m_codes == null || !lov.m_lists.contains(list)) {
			loadLists(list);
			lov = m_data.m_langLists.get(lang);
			for (String lg: m_data.m_langs) { // Try with other language if same list not already loaded
				if (lov == null || lov.m_lists == null || lov.m_codes == null || !lov.m_lists.contains(list)) {
					lov = m_data.m_langLists.get(lg);
				} else break;
			}
		}
		ListOfValuesData clone = new ListOfValuesData();
		clone.m_lists.add(list);
		List<String> codes = new ArrayList<String>();
		clone.m_codes.put(list, codes);
		if(lov != null && lov.m_codes != null) {
			List<String> c = lov.m_codes.get(list);
			if(c != null)
				for(String code: c) {
					codes.add(code);
					String key = list + ":" + code;
					String val = lov.m_lov != null ? lov.m_lov.get(key) : null;
					clone.m_lov.put(key, val != null ? val : "unknown");
				}
		}
		if(lov != null && lov.m_defaultLabels != null) {
			String dflt = lov.m_defaultLabels.get(list);
			if(dflt != null)
				clone.m_defaultLabels.put(list, dflt);
		}
		return clone;
	}

	/**
	 * Load simple lists
	 * @param oneList one list name only if reload
	 */
	public void loadLists(String oneList) {
		if(oneList == null) {
			// Landing
			m_data.m_langLists.clear();
		} else {
			// Reload
			clearList(oneList);
		}
		Grant sys = Grant.getSystemAdmin();
		// Lang
		m_data.m_langs = new ArrayList<String>();
		m_data.m_langs.add(Globals.getDefaultLanguage()); // default
		for (String[] val: sys.query("select distinct lov_lang from m_list_value order by lov_lang asc")) {
			if (!"ANY".equals(val[0]) && !m_data.m_langs.contains(val[0])) m_data.m_langs.add(val[0]);
		}
		
		// Collection name and code
		String sql = "select l.lov_name, c.lov_code, c.lov_order_by, v.lov_lang, v.lov_value from m_list l left outer join m_list_code c on (l.row_id=c.lov_list_id and c.lov_order_by>=0) left outer join m_list_value v on (c.row_id=v.lov_code_id)";
		if(oneList != null)
			sql += " where l.lov_name='"+oneList+"'";
		sql += " order by l.lov_name asc, c.lov_order_by asc";
		
		for(String[] val : sys.query(sql)) {
			String name = StringIntern.getValue(val[0]);
			String code = StringIntern.getValue(val[1]);
			String order = val[2];
			String lang = StringIntern.getValue(val[3]);
			String value = StringIntern.getValue(val[4]);
			if("ANY".equals(lang)) {
				for(String lg: m_data.m_langs)
					addListValue(lg, name, code, order, value);
			} else
				addListValue(lang, name, code, order, value);
		}
	}

	private void addListValue(String lang, String name, String code, String order, String value) {
		ListOfValuesData lov = m_data.m_langLists.get(lang);
		if(lov == null) {
			lov = new ListOfValuesData();
			m_data.m_langLists.put(lang, lov);
		}
		if(!lov.m_lists.contains(name))
			lov.m_lists.add(name);
		List<String> codes = lov.m_codes.get(name);
		if(codes == null) {
			codes = new ArrayList<String>();
			lov.m_codes.put(name, codes);
		}
		if(!codes.contains(code))
			codes.add(code);
		lov.m_lov.put(name + ":" + code, value);
		if("0".equals(order))
			lov.m_defaultLabels.put(name, value);
	}

	/**
	 * Clear lists and linked lists
	 */
	public void clearLists() {
		m_data.m_langLists.clear(); // Clear lists
		m_data.m_linkedLists.clear(); // Clear field lists linked to other lists
	}

	/**
	 * Clear a simple list
	 * @param list list name
	 */
	public void clearList(String list) {
		if("TEXT".equals(list)) {
			loadTexts();
		} else {
			for(String lang: m_data.m_langLists.keySet()) {
				ListOfValuesData lov = m_data.m_langLists.get(lang);
				if(lov.m_lists.contains(list)) {
					lov.m_lists.remove(list);
					for(String code: lov.m_codes.get(list))
						lov.m_lov.remove(list + ":" + code);
					lov.m_codes.remove(list);
					lov.m_defaultLabels.remove(list);
				}
			}
		}
	}

	//---------------------------------------------------------------------
	// List linked to other list
	//---------------------------------------------------------------------

	/**
	 * Get a list linked to other list
	 * @param obj object
	 * @param flist object field list
	 * @return the list
	 */
	public Map<String, ObjectFieldList.ListLink> getLinkedLists(ObjectDB obj, ObjectFieldList flist) {
		if(flist.getField().getType() != ObjectField.TYPE_ENUM)
			return null;
		String key = obj.getId() + ":" + flist.getField().getId();
		List<String[]> ll = m_data.m_linkedLists.get(key);
		if(ll == null)
			return null;
		Map<String, ObjectFieldList.ListLink> links = new HashMap<String, ObjectFieldList.ListLink>();
		for(String[] val : ll) {
			String object = StringIntern.getValue(val[2]);
			String lfield = StringIntern.getValue(val[3]);
			String input = StringIntern.getValue(val[4]);
			String code = StringIntern.getValue(val[5]);
			String list = StringIntern.getValue(val[6]);
			String refn = StringIntern.getValue(val[7]);
			if(input.length() == 0)
				input = refn.length() > 0 ? refn : lfield;
			String key2 = object + ":" + input;
			ObjectFieldList.ListLink l = links.get(key2);
			if(l == null) {
				l = flist.new ListLink();
				links.put(key2, l);
			}
			l.addMap(code, list);
			ObjectField f = obj.getInput(input);
			if(f != null && f.getType() == ObjectField.TYPE_ENUM) {
				f.loadList(obj, list, obj.getGrant());
				f.getList().setParentField(flist.getField());
			}
		}
		return links;
	}

	/**
	 * Load list linked to other lists definitions
	 */
	public void loadLinkedLists() {
		m_data.m_linkedLists.clear();
		String sql = "select a.obf_object_id, a.obf_field_id, o.obj_name, f.fld_name, b.obf_input, c.lov_code, l.lov_name, i.fld_name from m_list_link x inner join m_objfield a on (x.fll_objfield_id = a.row_id) inner join m_list l on (x.fll_list_id = l.row_id) inner join m_list_code c on (x.fll_code_id = c.row_id) inner join m_objfield b on (x.fll_linked_id = b.row_id) inner join m_object o on (b.obf_object_id = o.row_id) inner join m_field f on (b.obf_field_id = f.row_id) left outer join m_field i on (i.row_id = b.obf_ref_field_id)";
		for(String[] val : Grant.getSystemAdmin().query(sql)) {
			String objId = val[0];
			String fldId = val[1];
			String key = objId + ":" + fldId;
			List<String[]> links = m_data.m_linkedLists.get(key);
			if(links == null) {
				links = new ArrayList<String[]>();
				m_data.m_linkedLists.put(key, links);
			}
			links.add(val);
		}
	}

	private void loadMetaObjects() {
		m_data.m_metaObjectFields = new ArrayList<String>();
		String sql = "select distinct o.obj_name, f.fld_name from m_object o, m_field f, m_objfield l where o.row_id=l.obf_object_id and f.row_id=l.obf_field_id and l.obf_ref_field_id is null and f.fld_type='24'";
		for(String[] val : Grant.getSystemAdmin().query(sql)) {
			String object = val[0];
			String field = val[1];
			String key = StringIntern.getValue(object + ":" + field);
			m_data.m_metaObjectFields.add(key);
		}
	}

	private void loadModelObjects() {
		m_data.m_modelObjects = new ArrayList<String>();
		// Template objects
		String sql = "select distinct o.obj_name from m_object o, m_model_tplobj t where o.row_id=t.mto_object_id";
		for(String[] val : Grant.getSystemAdmin().query(sql)) {
			String object = val[0];
			m_data.m_modelObjects.add(object);
		}
		// Template contents
		sql = "select distinct o.obj_name from m_object o, m_model_tplcon t where o.row_id=t.mtc_content_id";
		for(String[] val : Grant.getSystemAdmin().query(sql)) {
			String object = val[0];
			if(!m_data.m_modelObjects.contains(object))
				m_data.m_modelObjects.add(object);
		}
		// Template links
		sql = "select distinct o.obj_name from m_object o, m_model_tpllnk t where o.row_id=t.mtl_fromobj_id or o.row_id=t.mtl_toobj_id";
		for(String[] val : Grant.getSystemAdmin().query(sql)) {
			String object = val[0];
			if(!m_data.m_modelObjects.contains(object))
				m_data.m_modelObjects.add(object);
		}
	}

	public boolean isModelObjects(String obj) {
		return m_data.m_modelObjects != null && m_data.m_modelObjects.contains(obj);
	}

	public String getModelObjects() {
		if(m_data.m_modelObjects == null)
			return "";
		String list = "";
		for(int i=0; i<m_data.m_modelObjects.size(); i++)
			list += (i > 0 ? ";" : "") + m_data.m_modelObjects.get(i);
		return list;
	}

	/**
	 * Load constraints definitions or reload one if one specified
	 * @param oneObject one object name only if reload
	 */
	public void loadConstraints(String oneObject) {
		if(oneObject != null)
			m_data.m_constraints.remove(oneObject);
		else
			m_data.m_constraints = new ConcurrentHashMap<String, Constraint>();

		Grant g = Grant.getSystemAdmin();

		HashMap<String, List<String>> restrict = new HashMap<String, List<String>>();
		String sql = "select c.csg_const_id, g.grp_name from m_group g, m_const_group c "+
			"where g.row_id = c.csg_group_id and c.csg_activ='1'";
		for(String[] val: g.query(sql)) {
			String constId = val[0];
			String groupName = val[1];
			List<String> r = restrict.get(constId);
			if(r == null) {
				r = new ArrayList<String>();
				restrict.put(constId, r);
			}
			r.add(groupName);
		}

		HashMap<String, List<String[]>> imp = new HashMap<String, List<String[]>>();
		sql = "select csi_const_id, csi_expr, csi_object_prop, csi_field_prop, csi_target, csi_objfield_id, csi_order from m_const_impact where csi_order > 0 order by csi_const_id asc, csi_order asc";
		for(String[] val: g.query(sql)) {
			String constId = val[0];
			List<String[]> i = imp.get(constId);
			if(i == null) {
				i = new ArrayList<String[]>();
				imp.put(constId, i);
			}
			i.add(val);
		}

		sql = "select o.obj_name, c.row_id, cst_name, c.cst_type, c.cst_method, c.cst_expr, f.fld_name, c.cst_effects, c.cst_order from m_constraint c inner join m_object o on (c.cst_object_id = o.row_id) left outer join m_field f on (c.cst_field_id = f.row_id) where c.cst_order > 0 "+
				(oneObject != null ? "and o.obj_name='"+oneObject+"' " : "")+
				"order by o.obj_name asc, c.cst_order asc";
		for(String[] val: g.query(sql)) {
			String obj = val[0];
			String id = val[1];
			String name = val[2];
			char type = val[3].charAt(0);
			String method = val[4];
			String expr = val[5];
			String field = val[6];
			String effect = val[7];

			Constraint c = m_data.m_constraints.get(obj);
			if(c == null) {
				c = new Constraint();
				m_data.m_constraints.put(obj, c);
			}
			Constraint.Rule rule = c.addRule(name, type, field, expr, method, restrict.get(id), effect);

			List<String[]> impacts = imp.get(id);
			if(impacts != null) {
				for(String[] impact: impacts) {
					String impExpr = impact[1];
					char impObjectProp = impact[2].length() > 0 ? impact[2].charAt(0) : '\0';
					char impFieldProp = impact[3].length() > 0 ? impact[3].charAt(0) : '\0';
					String impTarget = impact[4];
					String objFieldId = impact[5];
					String order = impact[6];

					if(objFieldId.length() > 0)
						c.addImpactField(rule, impExpr, impFieldProp, objFieldId);
					else if(impTarget.length() > 0) {
						String impTargetName = Constraint.getTargetName(impTarget);
						c.addImpactTarget(rule, impExpr, impTarget, impTargetName);
					} else if(impObjectProp > '\0')
						c.addImpactObject(rule, impExpr, impObjectProp);
					else {
						String msg = "Impact ("+order+") needs a target, checks the definition of constraint="+name+".";
						AuditTool.runtimeIssue(AuditTool.LEVEL_WARN, msg, "Constraint", id, 0);
						AppLog.error(getClass(), "loadConstraints", msg, null, null);
					}
				}
			}
		}
		imp.clear();
		restrict.clear();
	}

	/**
	 * Get a constraint
	 * @param obj object name
	 * @return constraint or null if none
	 */
	public Constraint getConstraint(String obj) {
		return m_data.m_constraints.get(obj);
	}

	/**
	 * Load templates or reload one if one specified
	 * @param oneTemplate one template name only if reload
	 */
	public void loadTemplates(String oneTemplate) {
		if(oneTemplate == null) {
			m_data.m_templateIds = new ConcurrentHashMap<String, String>();
			m_data.m_templates = new ConcurrentHashMap<String, Template>();
		} else {
			String id = m_data.m_templateIds.remove(oneTemplate);
			if(id != null)
				m_data.m_templates.remove(id);
		}

		for(String[] val: Grant.getSystemAdmin().query("select row_id, tpl_name, tpl_form, tpl_ui, tpl_min from m_template" + (oneTemplate != null ? " where tpl_name='"+oneTemplate+"'" : ""))) {
			String id = val[0];
			String name = StringIntern.getValue(val[1]);
			String tmpl = StringIntern.getValue(val[2]);
			String ui = StringIntern.getValue(val[3]);
			String mini = StringIntern.getValue(val[4]);
			m_data.m_templateIds.put(name, id);
			m_data.m_templates.put(id, new Template(tmpl, ui, mini));
		}
	}

	/**
	 * Get a template id
	 * @param name template name
	 * @return template id
	 */
	public String getTemplateId(String name) {
		if(m_data.m_templateIds == null)
			loadTemplates(null);
		return name != null ? m_data.m_templateIds.get(name) : null;
	}

	/**
	 * Get a template
	 * @param id template id
	 * @param useDefault indicates if default should be used
	 * @param ui get the UI version of the template
	 * @param miniature get the miniture version of the template
	 * @return A string
	 */
	public String getTemplateById(String id, boolean useDefault, boolean ui, boolean miniature) {
		if(m_data.m_templates == null)
			loadTemplates(null);
		Template t = id != null ? m_data.m_templates.get(id) : null;
		if (ui && miniature) {
			return t == null ? null : t.getMiniature();
		} else {
			// Si UI, on ne met pas de gabarit par défaut dans le UITemplate
			String tmpl = (t == null ? null : t.getForm(ui));
			if (ui && Tool.isEmpty(tmpl)) return "";
			if (useDefault && Tool.isEmpty(tmpl)) { // Use default template
				id = getTemplateId(Globals.getDefaultTemplateName());
				t = id != null ? m_data.m_templates.get(id) : null;
				tmpl = (t == null ? null : t.getForm(false));
			}
			if (useDefault && Tool.isEmpty(tmpl)) { // Use an absolute default template
				return "[AREA:1:=]";
			}
			return tmpl;
		}
	}

	/**
	 * Get a template by its name
	 * @param name template name
	 * @param useDefault indicates if default should be used
	 * @param ui get the UI version of the template
	 * @param miniature get the miniture version of the template
	 * @return A string
	 */
	public String getTemplateByName(String name, boolean useDefault, boolean ui, boolean miniature) {
		String id = getTemplateId(name);
		return getTemplateById(id, useDefault, ui, miniature);
	}

	/**
	 * Load meta objects for a grant
	 * @param g grant
	 */
	public void loadMetaObjects(Grant g) {
		for(String key : m_data.m_metaObjectFields) {
			String[] k = key.split(":");
			g.registerMetaObjectField(k[0], k[1]);
		}
	}

	/**
	 * Load associate visibility for buttons
	 * @param oneObject one object name only if reload (field or reference)
	 */
	public void loadAssociates(String oneObject) {
		if(oneObject == null)
			m_data.m_associate = new ConcurrentHashMap<String, Character>();
		for (String[] val: Grant.getSystemAdmin().query("select o.obj_name, f.fld_name, r.obj_name, l.obf_associate from m_objfield l, m_object o, m_field f, m_object r where l.obf_object_id = o.row_id and l.obf_field_id = f.row_id and l.obf_ref_object_id = r.row_id and l.obf_ref_field_id is null and l.obf_associate is not null"+(oneObject != null ? " and (o.obj_name='"+oneObject+"' or r.obj_name='"+oneObject+"')" : ""))) {
			m_data.m_associate.put(val[0]+":"+val[1]+":"+val[2], Action.getButtonVisibility(val[3], 'H'));
		}
	}

	/**
	 * Can a object have children objects with a specific foreign key ?
	 * @param child child object
	 * @param fk foreign key field name of the the given object
	 * @param parent parent object
	 * @return visibility char (see Action class constants)
	 */
	public char canAssociate(String child, String fk, String parent) {
		Character b = m_data.m_associate.get(child+":"+fk+":"+parent);
		return b == null ? 'H' : b.charValue();
	}

	/**
	 * Load transitions or reload one if one specified
	 * @param oneObject one object name only if reload
	 */
	public void loadTransitions(String oneObject) {
		Grant g = Grant.getSystemAdmin();
		
		if(m_data.m_transitions == null || oneObject == null)
			m_data.m_transitions = new ConcurrentHashMap<String, List<FieldStateTransition>>();
		
		for(String lang: m_data.m_langLists.keySet()) {
			String sql = "select c1.lov_code, c2.lov_code, t.row_id, t.stm_callback, t.stm_notif_id, t.stm_action_id, "+
								"v1.lov_value, v2.lov_value, "+
								"c1.lov_order_by, c2.lov_order_by, "+
								"s1.sta_terminal, s2.sta_terminal, s1.sta_read, s2.sta_read, "+
								"s1.row_id, s2.row_id, l.lov_name, t.stm_callbackscript, t.stm_condition, "+
								"o.obj_name, g.grp_name, t.stm_name "+
					"from m_list l inner join m_list_code c1 on (c1.lov_list_id=l.row_id and c1.lov_order_by>0) "+
					"inner join m_list_code c2 on (c2.lov_list_id=l.row_id and c2.lov_order_by>0) "+
					"inner join bpm_state s1 on (s1.sta_state_id=c1.row_id and s1.sta_activ='1') "+
					"inner join bpm_state s2 on (s2.sta_state_id=c2.row_id and s2.sta_activ='1') "+
					"inner join bpm_statetran t on (t.stm_from_id=s1.row_id and t.stm_to_id=s2.row_id and t.stm_activ='1') "+
					"inner join m_list_value v1 on (v1.lov_code_id=c1.row_id and (v1.lov_lang='"+lang+"' or v1.lov_lang='"+"ANY"+"')) "+
					"inner join m_list_value v2 on (v2.lov_code_id=c2.row_id and (v2.lov_lang='"+lang+"' or v2.lov_lang='"+"ANY"+"')) "+
					"left outer join bpm_statetran_grp m on (m.stg_transition_id=t.row_id and m.stg_activ='1') "+
					"left outer join m_object o on (m.stg_object_id=o.row_id) "+
					"left outer join m_group g on (m.stg_group_id=g.row_id) "+
					(oneObject != null ? "where l.row_id in (select c3.lov_list_id from m_list_code c3, bpm_state s3, bpm_statetran t3, bpm_statetran_grp m3, m_object o3 " +
						"where s3.sta_state_id=c3.row_id and t3.stm_from_id=s3.row_id and m3.stg_transition_id=t3.row_id and m3.stg_object_id=o3.row_id and o3.obj_name='" + oneObject + "') " : "") +
					"order by l.lov_name asc, c1.lov_order_by asc, c2.lov_order_by asc";
			List<String> reinit = new ArrayList<String>();
			for(String[] val: g.query(sql)) {
				try {
					String tranId = val[2];
					String list = val[16];
					List<FieldStateTransition> t = m_data.m_transitions.get(lang + ":" + list);
					if(t == null || (oneObject != null && !reinit.contains(list))) {
						t = new ArrayList<FieldStateTransition>();
						m_data.m_transitions.put(lang + ":" + list, t);
						reinit.add(list);
					}
					FieldStateTransition tran = null;
					for(int i=0; tran == null && i<t.size(); i++)
						if(t.get(i).getId().equals(tranId))
							tran = t.get(i);
					if(tran == null) {
						tran = new FieldStateTransition();
						tran.setId(tranId);
						tran.setName(val[21]);
						tran.setFromState(val[0]);
						tran.setToState(val[1]);
						tran.setCallbackMethod(val[3]);
						tran.setAlertId(val[4]);
						tran.setActionId(val[5]); // Add action
						tran.setFromValue(val[6]);
						tran.setToValue(val[7]);
						tran.setFromTerminal(Tool.isTrue(val[10]));
						tran.setFromReadOnly(Tool.isTrue(val[12]));
						tran.setFromStateId(val[14]);
						tran.setToTerminal(Tool.isTrue(val[11]));
						tran.setToReadOnly(Tool.isTrue(val[13]));
						tran.setToStateId(val[15]);
						if (!Tool.isEmpty(tran.getActionId())) tran.setAction(getAction(tran.getActionId()));
						tran.setCallbackScript(val[17]); // Add callback script
						tran.setCondition(val[18]); // Conditional expression add in transition
						t.add(tran);
					}
					// Authorized groups
					String object = val[19];
					String group = val[20];
					if(!Tool.isEmpty(object) && !Tool.isEmpty(group))
						tran.addGroup(object + ":" + group);
				} catch(Exception e) {
					AppLog.error(CoreCache.class, "loadTransitions", "Definition error in transition " + val[0] + " => " + val[1], e, null);
				}

			}
		}
	}

	/**
	 * Get transitions
	 * @param list list
	 * @return transitions or null if none
	 */
	public List<FieldStateTransition> getTransitions(String lang, String list) {
		return m_data.m_transitions.get(lang + ":" + list);
	}

	/**
	 * Load alerts
	 */
	private void loadAlerts() {
		m_data.m_alerts = new ConcurrentHashMap<String, Alert>();
		m_data.m_alertIds = new ConcurrentHashMap<String, String>();
		for(String[] val: Grant.getSystemAdmin().query("select a.row_id, a.alt_name, a.alt_media, a.alt_quantity, a.alt_delay, a.alt_action, c.atc_lang, c.atc_subject, c.atc_message from bpm_alert a left outer join bpm_alert_content c on (c.atc_alert_id=a.row_id) where a.alt_activ = '1'")) {
			String name = "";
			try {
				String id = val[0];
				name = val[1];
				String[] media = val[2].split(";");
				int qtty = val[3].length() > 0 ? Integer.parseInt(val[3]) : 1;
				int delay = val[4].length() > 0 ? Integer.parseInt(val[4]) : 0;
				String action = val[5];
				String lang = val[6];
				String subject = val[7];
				String content = val[8];
				Alert a = m_data.m_alerts.get(id);
				if(a == null) {
					a = new Alert(id, name, qtty, delay, action, 1);
					for(int i=0; i<media.length; i++)
						a.addMedia(media[i].charAt(0));
					m_data.m_alerts.put(id, a);
					m_data.m_alertIds.put(name, id);
				}
				if(!Tool.isEmpty(lang))
					a.addContent(lang, subject, content);
			} catch(Exception e) {
				AppLog.error(CoreCache.class, "loadAlerts", "Definition error in alert " + name, e, null);
			}
		}
	}

	/**
	 * Get an alert by name
	 * @param name alert name
	 * @return A alert object
	 */
	public Alert getAlertByName(String name) {
		if(m_data.m_alertIds == null)
			loadAlerts();
		String id = name != null ? m_data.m_alertIds.get(name) : null;
		return getAlertById(id);
	}

	/**
	 * Get an alert by id
	 * @param id alert id
	 * @return A alert object
	 */
	public Alert getAlertById(String id) {
		if(id == null)
			return null;
		if(m_data.m_alerts == null)
			loadAlerts();
		Alert a = m_data.m_alerts.get(id);
		if(a == null)
			return null;
		return (Alert)Tool.clone(a);
	}

	/**
	 * Load scheduler
	 */
	public void loadCrontab() {
		m_data.m_crontab = new ConcurrentHashMap<String, CronDefinition>();
		String sql = "select c.row_id, c.crn_name, o.obj_name, a.act_name, c.crn_cronexpr, u.usr_login, c.crn_unique, c.crn_enabled, c.crn_job_depth from m_crontab c inner join m_function f on (c.crn_function_id=f.row_id) inner join m_object o on (f.fct_object_id=o.row_id) inner join m_action a on (f.fct_action_id=a.row_id) left outer join m_user u on (u.row_id=c.crn_runas_id)";
		for(String[] val: Grant.getSystemAdmin().query(sql)) {
			CronDefinition def = new CronDefinition();
			def.setId(val[0]);
			def.setName(val[1]);
			def.setObject(val[2]);
			def.setAction(val[3]);
			def.setCronExpr(val[4]);
			def.setRunAs(val[5].length() > 0 ? val[5] : null);
			def.setUnique("1".equals(val[6]));
			def.setEnabled("1".equals(val[7]));
			def.setLogDepth(val[8].length() == 0 ? Integer.MAX_VALUE : Integer.parseInt(val[8])); // Change to Int.Max when void
			m_data.m_crontab.put(def.getName(), def);
		}
	}

	/**
	 * Get the crontab
	 * @return crontab
	 */
	public ConcurrentMap<String, CronDefinition> getCrontab() { return m_data.m_crontab; }

	/**
	 * Load delete cascad or reload one if one specified
	 * @param oneObject one object name only if reload
	 */
	public void loadDeleteCascad(String oneObject) {
		if(oneObject == null) {
			// Landing
			m_data.m_cascad = new ConcurrentHashMap<String, List<String[]>>();
		} else {
			// Clean lang key on reload
			for(String lg: m_data.m_langs)
				m_data.m_cascad.remove(oneObject + ":" + lg);
		}
		String sql = "select distinct obj.obj_name,t.tsl_value,fld.fld_dbname,"+
							"obf.obf_cascad,obj.obj_dbtable,fld.fld_required,"+
							"obj.obj_delspec,fld.fld_name,"+
							"ref.obj_name,t.tsl_lang "+
				"from m_object ref inner join m_objfield obf on "+
					"(ref.row_id = obf.obf_ref_object_id and obf.obf_ref_field_id is null) "+
				"inner join m_object obj on (obj.row_id = obf.obf_object_id) "+
				"inner join m_field fld on (fld.row_id = obf.obf_field_id) "+
				"left outer join m_translate t on (t.tsl_id = obj.row_id "+
					"and t.tsl_type = 'O')";
		if(oneObject != null)
			sql += " where ref.obj_name='"+oneObject+"'";
		for(String[] val: Grant.getSystemAdmin().query(sql)) {
			String parent = val[8];
			String lang = val[9];
			if(lang.length() == 0 || "ANY".equals(lang)) {
				for(String lg: m_data.m_langs)
					addDeleteCascad(parent, lg, val);
			} else
				addDeleteCascad(parent, lang, val);
		}
	}

	private void addDeleteCascad(String object, String lang, String[] val) {
		String key = object + ":" + lang;
		List<String[]> list = m_data.m_cascad.get(key);
		if(list == null) {
			list = new ArrayList<String[]>();
			m_data.m_cascad.put(key, list);
		}
		list.add(val);
	}

	/**
	 * Get delete cascad
	 * @param object object name
	 * @param lang language
	 * @return list or <code>null</code> if none
	 */
	public List<String[]> getDeleteCascad(String object, String lang) {
		return m_data.m_cascad.get(object + ":" + lang);
	}

	/**
	 * Get module children
	 * @param module module name
	 * @return children as a map or null if none
	 */
	public ConcurrentHashMap<String, String> getModuleChildren(String module) {
		if(module == null)
			return null;
		if(m_data.m_moduleChildren == null)
			loadModuleDependencies();
		return m_data.m_moduleChildren.get(module);
	}

	/**
	 * Is a module a child (direct or indirect) of another
	 * @param module module name
	 * @param child child module name
	 * @return relation (cascad code), null if no relation
	 */
	public String isModuleChild(String module, String child) {
		if(module == null || child == null || module.equals(child))
			return null;
		ConcurrentMap<String, String> c = getModuleChildren(module);
		if(c == null)
			return null;
		for(Entry<String, String> entry: c.entrySet()) {
			String key = entry.getKey();
			if(key.equals(child))
				return entry.getValue();
			String rule = isModuleChild(key, child);
			if(rule != null)
				return rule;
		}
		return null;
	}

	/**
	 * Load module dependencies definitions
	 */
	public void loadModuleDependencies() {
		m_data.m_moduleChildren = new ConcurrentHashMap<String, ConcurrentHashMap<String, String>>();
		ObjectDB o = Grant.getSystemAdmin().getTmpObject("ModuleLink");
		o.resetFilters();
		List<String[]> v = o.search();
		for (String[] val: v) {
			o.setValues(val);
			String module = o.getFieldValue("row_module_id.mdl_name");
			String parent = o.getFieldValue("mdk_parent_id.mdl_name");
			String cascad = o.getFieldValue("mdk_cascad");
			ConcurrentHashMap<String, String> child = getModuleChildren(parent);
			if(child == null) {
				child = new ConcurrentHashMap<String, String>();
				m_data.m_moduleChildren.put(parent, child);
			}
			child.put(module, cascad);
		}
	}

	/**
	 * Get a user system parameter
	 * @param login user login
	 * @param code parameter code
	 * @return value or null if none
	 */
	public String getUserParameter(String login, String code) {
		return Grant.getSystemAdmin().simpleQuery("select p.usp_value from m_system s, m_user_sysparam p, m_user u where s.row_id = p.usp_param_id and p.usp_user_id = u.row_id and s.sys_code = '" + Tool.toSQL(code) + "' and u.usr_login = '" + Tool.toSQL(login) + "'");
	}

	//---------------------------------------------------------------------
	// Java beans and classes
	//---------------------------------------------------------------------

	/**
	 * Get common class loader
	 * @return the shared java class loader
	 */
	public ClassLoader getClassLoader() {
		if(m_classLoader == null) {
			try {
				File file = new File(JavaTool.getJarPath(DYNAMIC_JAR));
				if(!file.exists()) throw new Exception();
				m_classLoader = new DynamicClassLoader(getSharedLibs(file), CoreCache.class.getClassLoader());
				AppLog.info(CoreCache.class, "getClassLoader", "Loaded dynamic JAR "+file.getPath(), null);
			} catch(Exception e) {
				m_classLoader = new DynamicClassLoader(getSharedLibs(null), CoreCache.class.getClassLoader());
			}
		}
		return m_classLoader;
	}

	private URL[] getSharedLibs(File dynamicJar) {
		if (m_data.m_sharedLibURLs==null) {
			m_data.m_sharedLibURLs = new ArrayList<URL>();
			Grant g = Grant.getSystemAdmin();
			String dir = JavaTool.getJarDir();
			for (String[] lib: Grant.getSystemAdmin().query("select scr_file from m_script where scr_type='LIB'")) {
				try {
					DocumentDB jar = DocumentDB.getDocument(lib[0], g);
					jar.copyToDir(dir);
					String path = JavaTool.getJarPath(jar.getName());
					URL url = new File(path).toURI().toURL();
					m_data.m_sharedLibURLs.add(url);
					AppLog.info(CoreCache.class, "getSharedLibs", "Add shared lib "+jar.getName(), g);
				} catch(Exception e) {
					AppLog.error(CoreCache.class, "getSharedLibs", "Unable to add shared lib "+lib[0], e, g);
				}
			}
		}
		URL[] urls = new URL[m_data.m_sharedLibURLs.size() + (dynamicJar == null ? 0 : 1)];
		for (int i=0; i<m_data.m_sharedLibURLs.size(); i++) 
			urls[i] = m_data.m_sharedLibURLs.get(i);
		if (dynamicJar != null) {
			try {
				urls[urls.length-1] = dynamicJar.toURI().toURL();
			} catch (Exception e) {
				// Do nothing
			}
		}
		return urls;
	}
	
	/**
	 * Build the dynamic JAR and load it in a new class loader
	 */
	private void loadDynamicJar() {
		String path = JavaTool.buildJar(JavaTool.getBinDir(), DYNAMIC_JAR);
		try {
			if(path != null) {
				m_classLoader = new DynamicClassLoader(getSharedLibs(new File(path)), CoreCache.class.getClassLoader());
				AppLog.info(CoreCache.class, "loadDynamicJar", "Loaded dynamic JAR "+path, null);
			}
		} catch(Exception e) {
			AppLog.error(CoreCache.class, "loadDynamicJar", "Unable to load dynamic JAR "+path, e, null);
		}
	}

	/**
	 * Compile all sources
	 * @param force true to force complete compilation, false to incremental
	 * @param validation true to only compile without loading
	 * @return compilation errors or <em>null</em> if success
	 */
	public String compileAll(boolean force, boolean validation) {
		String err = DynamicClassLoader.compile(force, validation);
		if(err == null && !validation) loadDynamicJar();
		return err;
	}
	
	/**
	 * Reload to add a specified class
	 * @param cls canonical name of the class to add
	 * @return java.lang.Class object
	 */
	public Class<?> addClass(String cls) {
		m_objectCache.removeJavaImplemented();
		m_processCache.removeJavaImplemented();
		loadDynamicJar();
		return getClass(cls);
	}
	
	/**
	 * Get a class by its name
	 * @param cls class name
	 * @return java.lang.Class object
	 */
	public Class<?> getClass(String cls) {
		try {
			return Class.forName(cls, false, getClassLoader());
		} catch(ClassNotFoundException e) {
			return null;
		}
	}

	//---------------------------------------------------------------------
	// JSON and display
	//---------------------------------------------------------------------

	public JSONObject toJSONObject() {
		return new JSONObject()
			.put("docdir", Platform.getDocDir())
			.put("doclocaldir", Platform.getDocLocalDir())
			.put("langs", m_data.m_langs);
	}

	@Override
	public String toString() {
		return toJSONObject().toString(2);
	}
}
