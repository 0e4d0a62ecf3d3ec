package com.lanvono.util.tools;

import com.lanvono.bpm.Processus;
import com.lanvono.util.AppLog;
import com.lanvono.util.CronDefinition;
import com.lanvono.util.CronJob;
import com.lanvono.util.Disposition;
import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.Message;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.ObjectFieldList;
import com.lanvono.util.Tool;
import com.lanvono.util.engine.CoreCache;
import com.lanvono.util.engine.CronManager;
import com.lanvono.util.engine.DBAccess;
import com.lanvono.util.engine.GrantManager;
import com.lanvono.util.engine.Platform;
import com.lanvono.util.engine.ProcessLoader;

import java.io.File;
import java.io.InputStream;
import java.lang.management.ClassLoadingMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.SystemUtils;

/**
 * Tool to manage system
 */
@SuppressWarnings("restriction")
public class SystemTool {
	/**
	 * Force GC and log it
	 */
	public static void forceGC() {
		System.gc();
		AppLog.info(SystemTool.class, "forceGC", "GC forced", null);
	}


	/**
	 * Object GC
	 * @param full Purge grants system
	 */
	public static int objectGC(boolean full) {
		// A missing cron entry gives interval 0, which disables the purge: nothing is collected
		// and 0 is returned.
		int interval = getCronInterval(full?"ObjectFullGC":"ObjectDynGC", 0);
		if (interval == 0) { return 0; }
		Grant g = Grant.getSystemAdmin();
		int total = GrantManager.gcObject(interval, full, g);
		total += GrantManager.gcGrant(interval, full, g);
		total += ProcessLoader.gcProcess(interval, full, g);
		// Dynamic and full counts go in separate slots, with the other slot set to 0. Example: a
		// full run of 12 logs ["0","12"].
		AppLog.log("MEMGC", SystemTool.class, "objectGC",
				   new String[]{String.valueOf(full?0:total),String.valueOf(full?total:0)});
		return total;
	}

	/**
	 * Clear recycle bin
	 * @return Log message
	 */
	public static String clearRecycleBin() {
		// The directory is recreated right after deletion so later writers find it in place.
		String dir = Grant.getSystemAdmin().getRecycleBinDir();
		FileTool.deleteFileOrDir(dir);
		(new File(dir)).mkdirs();
		String res = "Recycle bin cleared";
		AppLog.info(SystemTool.class, "clearRecycleBin", res + ": " + dir, null);
		return res;
	}

	/**
	 * Clear exports
	 * @return Log message
	 */
	public static String clearExportDir() {
		// Deleted and recreated, as for the recycle bin.
		String dir = Grant.getSystemAdmin().getExportDir();
		FileTool.deleteFileOrDir(dir);
		(new File(dir)).mkdirs();
		String res = "Export dir cleared";
		AppLog.info(SystemTool.class, "clearExportDir", res + ": " + dir, null);
		return res;
	}

	/**
	 * Clear temporary files
	 * @return Log message
	 */
	public static String clearTempDir() {
		// Deleted and recreated, as for the recycle bin.
		String dir = Grant.getSystemAdmin().getTmpDir();
		FileTool.deleteFileOrDir(dir);
		(new File(dir)).mkdirs();
		String res = "Temporary dir cleared";
		AppLog.info(SystemTool.class, "clearTempDir", res + ": " + dir, null);
		return res;
	}

	/**
	 * Clean both source and binaries dirs
	 * @return Log message
	 */
	public static String cleanSrcAndBinDirs() {
		JavaTool.cleanSrcAndBinDirs();
		String res = "Sources and binaries dirs cleared";
		AppLog.info(SystemTool.class, "clearTempDir", res + ": " + res, null);
		return res;
	}

	/**
	 * Erase dead docs
	 * @return Log message
	 * @deprecated Replaced by synchronizeDocs
	 */
	@Deprecated
	public static String eraseDeadDoc() {
		AppLog.deprecation(SystemTool.class, "eraseDeadDoc", "synchronizeDocs", false);
		return synchronizeDocs();
	}

	/**
	 * Synchronize document disk storage and remove dead docs
	 * @return Log message
	 */
	public static String synchronizeDocs() {
		// Errors are logged and turned into a formatted error message; nothing is thrown to the
		// caller.
		String ret = "";
		try {
			ret = Message.formatSimpleText(DocTool.synchronize());
		} catch (Exception e) {
			AppLog.log("ECORED0001", SystemTool.class, "synchronizeDocs", new String[]{"Documents synchronization error"}, e, null);
			ret = Message.formatSimpleError("ERR_SYNC_DOC");
		}
		return ret;
	}

	/**
	 * Rebuild index
	 */
	public static String rebuildIndex() {
		Grant g = Grant.getSystemAdmin();
		ObjectDB doc = g.getTmpObject("DocumentSystem");
		try {
			return doc.invokeAction("rebuildIndex");
		} catch(Exception e) {
			return "Rebuild documents index error: " + e.getMessage();
		}
	}

	/**
	 * Rebuild object index
	 */
	public static String rebuildObjectIndex() {
		Grant g = Grant.getSystemAdmin();
		ObjectDB idx = g.getMainObject("ObjectIndex");
		try {
			return idx.invokeAction("rebuildObjectIndex");
		} catch(Exception e) {
			return "Rebuild document error: " + e.getMessage();
		}
	}

	/**
	 * Clear cache for all users
	 * @param memory Set user memory params (to update user parameters)
	 * @param core Clear also core cache
	 * @param invalidateSessions Force session expires on all nodes
	 * @param notify Notify all nodes
	 * @param preCompile Flag to precompile objects
	 */
	public static boolean resetCache(boolean memory, boolean core, boolean invalidateSessions, boolean notify, int preCompile) {
		try {
			Grant g = Grant.getSystemAdmin();
			// Other nodes learn of the clear through LAST_CLEAR_CACHE. Its value is the current
			// timestamp, followed by ";logout" when sessions are also invalidated.
			if (notify) {
				String last = Tool.getCurrentTimestamp();
				if (invalidateSessions)
					last += ";logout";
				g.setSystemParam("LAST_CLEAR_CACHE", last);
				Platform.notifyNodes("CLEARCACHE", null, true);
			}
			AppLog.info(SystemTool.class, "resetCache", "Rebuild themes...", null);
			// Themes are rebuilt before the caches are cleared.
			compileThemes();
			if (invalidateSessions)
				Platform.invalidateAllSessions();
			g.clearCache(memory, core, preCompile);
			return true;
		} catch(Exception e) {
			// Any failure is logged and reported as false rather than thrown.
			AppLog.log("ECORED0001", Tool.class, "resetCache", "Reset cache error", e);
			return false;
		}
	}

	/**
	 * Clear cache for user
	 * @param login
	 * @param invalidateSessions Force session expires on all nodes
	 * @param notify Notify all nodes
	 */
	public static boolean resetCache(String login, boolean invalidateSessions, boolean notify) {
		// An empty login returns false without touching anything.
		if(Tool.isEmpty(login)) { return false; }
		try {
			Grant g = Grant.getSystemAdmin();
			if (notify) {
				ArrayList<ObjectField> fields = new ArrayList<ObjectField>();
				// The bound values follow the placeholders in order: logout time first, then
				// login.
				fields.add(new ObjectField(5, Tool.getCurrentDateTime()));
				fields.add(new ObjectField(3, login));
				g.update("update m_user set usr_logout=? where usr_login=?", fields);
				Platform.notifyNodes("CLEARCACHE", login, true);
			}
			if (invalidateSessions)
				Platform.invalidateSessions(login);
			g.clearCache(login);
			return true;
		} catch(Exception e) {
			AppLog.log("ECORED0001", Tool.class, "resetCache", "Reset cache error for user: " + login, e);
			return false;
		}
	}

	/**
	 * Reset object cache
	 * @param object Clear object definition cache
	 * @param instance Clear object instance cache (optional)
	 * @return true if OK
	 * @deprecated Replaced by resetCacheObject
	 */
	@Deprecated
	public static boolean resetCache(String object, String instance) {
		AppLog.deprecation(SystemTool.class, "resetCache(obj,inst)", "resetCacheObject(obj,inst)", false);
		return resetCacheObject(object, instance);
	}

	/**
	 * Reset object cache
	 * @param object Clear object definition cache
	 * @param instance Clear object instance cache (optional)
	 * @return true if OK
	 */
	public static boolean resetCacheObject(String object, String instance) {
		try {
			Grant.getSystemAdmin().clearCache(object, instance);
			return true;
		} catch(Exception e) {
			AppLog.log("ECORED0001", Tool.class, "resetCacheObject", "Reset cache error", e);
			return false;
		}
	}

	/**
	 * Reset system parameters cache
	 * @param code code
	 */
	public static void resetCacheSysParam(String code, String value, Grant g) {
		// Reloads the cached private value first, then sets it on the system admin grant so it
		// applies without a restart.
		CoreCache.getInstance().loadPrivateSysParams(code);

		// Dynamic SQL logs management
		Grant.getSystemAdmin().setParameter(code, value);
		// The two SQL log switches take effect immediately in DBAccess.
		if ("LOG_SQL_SYSTEM".equals(code))
			DBAccess.logSQLSystem(Tool.isTrue(value));
		else if ("LOG_SQL_USER".equals(code))
			DBAccess.logSQLUser(Tool.isTrue(value));

		// Reload the user grant
		if (g != null) {
			// The user cache is cleared before reinit so the grant reloads from fresh definitions.
			resetCache(g.getLogin(), false, false);
			g.reinit(g.getLogin(), g.getSessionId(), g.getEndpoint(), true, null, null);
		}
	}

	/**
	 * Reset list cache
	 * @param lovName List of values name
	 * @return True if success
	 */
	public static boolean resetCacheList(String lovName) {
		try {
			// Reload lists of values
			CoreCache.getInstance().loadLists(lovName);
			// Reset objects related to list
			List<String[]> obj = ObjectFieldList.getListObjects(lovName);
			// A null list from getListObjects skips the loop; column 0 is the object name.
			for (int i=0; obj!=null && i<obj.size(); i++)
				resetCacheObject(obj.get(i)[0], null);
			return true;
		} catch(Exception e) {
			AppLog.log("ECORED0001", Tool.class, "resetCacheList", "Reset cache list error", e);
			return false;
		}
	}

	/**
	 * Reset text cache
	 */
	public static void resetCacheText() {
		CoreCache.getInstance().clearList("TEXT");
	}

	/**
	 * Reset disposition
	 * @param g Grant for which to reload the disposition and parameters
	 * @param disp Disposition to reset
	 */
	public static boolean resetCacheDisp(Grant g, String disp) {
		try {
			CoreCache cc = CoreCache.getInstance();
			cc.loadResources(null);
			cc.loadDispositions(disp);

			// The grant is rebuilt only when the reset disposition is the one it currently uses.
			if(disp != null && g != null && disp.equals(g.getDisposition())) {
				resetCache(g.getLogin(), false, false);
				g.reinit(g.getLogin(), g.getSessionId(), g.getEndpoint(), true, null, null);
			}
			return true;
		} catch(Exception e) {
			AppLog.log("ECORED0001", Tool.class, "resetCacheDisp", "Reset cache error", e);
			return false;
		}
	}

	/**
	 * Reset external resources cache
	 */
	public static void resetCacheResource(Grant g, String object, String rowId) {
		CoreCache cc = CoreCache.getInstance();
		// Not disposition
		if (!"Disposition".equals(object)) {
			cc.loadResources(object+":"+rowId);
			resetCacheObject(object, null);
			if (g != null)
				g.loadResources(object, rowId);
		} else
			resetCacheDisp(g, Disposition.getDispositionName(rowId));
	}

	/**
	 * Reset process cache
	 * @param pcs Process name to reset
	 */
	public static void resetCacheProcess(Grant g, String pcs) {
		CoreCache cc = CoreCache.getInstance();
		// The definition is dropped before reloading so loadProcess does not reuse the old one.
		cc.getProcessCache().clearDefinition(pcs);
		// Reload process cache
		cc.loadProcess(pcs);
		if(g != null) {
			g.getProcessInterface().clearCache(g.getLogin(), pcs);
			cc.loadProcess(g);
		}
	}

	/**
	 * Reset view cache
	 * @param view Name of the view to reset
	 */
	public static void resetCacheView(Grant g, String view) {
		CoreCache cc = CoreCache.getInstance();
		cc.loadViews(view);
		if(g != null) {
			cc.loadObjectViews(g);
			cc.loadSimpleViews(g);
		}
	}

	/**
	 * Reset cache for views of a theme
	 * @param theme Name of the theme to reset
	 */
	public static void resetCacheTheme(Grant g, String theme) {
		List<String[]> list = Grant.getSystemAdmin().query("select distinct v.viw_name from m_view v, m_theme t where t.row_id=v.viw_theme_id and t.thm_name='" + sqlString(theme) + "'");
		for(String[] row : list)
			resetCacheView(g,row[0]);
	}

	/**
	 * Quote doubling for a value inside an SQL string literal
	 * @param value Value
	 * @return Value with single quotes doubled
	 */
	private static String sqlString(String value) {
		// Doubles single quotes so the value stays inside one SQL literal: O'Neil becomes O''Neil.
		// Null stays null.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Compile themes
	 */
	@SuppressWarnings("deprecation")
	public static void compileThemes() {
		try	{
			Grant g = Grant.getSystemAdmin();
			ObjectDB theme = g.accessObject("Theme") ? g.getMainObject("Theme") : null;
			// Without access to Theme or without a row id field, themes are silently left as they
			// are.
			if(theme==null || theme.getRowIdField()==null) { return; }
			// setValues and invokeAction change the state of the shared main object, so the lock
			// keeps other users of it from seeing values mixed between themes.
			synchronized(theme) {
				try {
					theme.resetFilters();
					List<String[]> list = theme.search();
					for(String[] row : list) {
						try {
							theme.setValues(row);
							// A failure on one theme is ignored so the remaining themes still
							// compile.
							theme.invokeAction("ThemeCompile");
						} catch(Exception e) {}
					}
				} catch(Exception e) {
					AppLog.warning(SystemTool.class, "compileThemes", "Unable to compile themes", e, null);
				}
			}
		} catch(Exception e) {
			AppLog.warning(SystemTool.class, "compileThemes", "Unable to compile themes", e, null);
		}
	}

	/**
	 * Re-save JS and CSS to trigger auto-compile if enabled
	 */
	@SuppressWarnings("deprecation")
	public static void compileResources() {
		try	{
			Grant g = Grant.getSystemAdmin();
			if(g.accessObject("Resource")) {
				ObjectDB r = g.getBatchObject("Resource");
				synchronized(r) {
					r.resetFilters();
					// Only JS and CSS resources are rewritten.
					r.setFieldFilter("res_type","in ('JS','CSS')");
					List<String[]> list = r.search();				
					for(String[] row : list) {
						r.setValues(row);
						// Saving unchanged rows is what triggers the compile step, per the method
						// doc.
						r.save();
					}
				}
			}
		} catch(Exception e) {
			AppLog.warning(SystemTool.class, "compileResources", "Unable to compile JS+CSS", e, null);
		}
	}

	/**
	 * Reset action cache
	 * @param action Name of the action to reset
	 */
	public static void resetCacheAction(Grant g, String action) {
		CoreCache cc = CoreCache.getInstance();
		cc.loadActions(action);
		// Finds objects whose own (non-referenced) field uses a list that holds a state with a
		// transition on this action. Their definitions embed the action, so each one is reset.
		List<String[]> list = Grant.getSystemAdmin().query("select distinct o.obj_name from m_action a, bpm_statetran t, bpm_state s, m_field f, m_objfield l, m_object o, m_list_code c where o.row_id=l.obf_object_id and f.row_id=l.obf_field_id and l.obf_ref_object_id is null and c.row_id=s.sta_state_id and c.lov_list_id=f.fld_list_id and t.stm_from_id=s.row_id and t.stm_action_id=a.row_id and a.act_name='" + sqlString(action) + "'");
		for(String[] val : list)
			resetCacheObject(val[0], null);
		if(g != null)
			cc.loadActionExtern(g);
	}

	/**
	 * Reset domain cache
	 * @param domain Domain to reset
	 */
	public static void resetCacheDomain(Grant g, String domain) {
		CoreCache cc = CoreCache.getInstance();
		cc.loadDomains(domain);
		if(g != null)
			cc.loadDomains(g);
	}

	/**
	 * Reset constraints
	 * @param obj Object to reset
	 */
	public static void resetCacheConstraints(String obj) {
		CoreCache.getInstance().loadConstraints(obj);
		resetCacheObject(obj, null);
	}

	/**
	 * Reset field from cache
	 * @param field Field to reset from cache
	 */
	public static void resetCacheField(String field) {
		CoreCache.getInstance().loadFields(field);
		Grant g = Grant.getSystemAdmin();
		List<String[]> list = ObjectField.getRelatedObjects(field);
		for(int i=0; list!=null && i<list.size(); i++) {
			// Column 1 holds the object name.
			String obj = list.get(i)[1];
			g.clearCache(obj, null);
		}
	}

	/**
	 * Reset object fields by field type from cache
	 * @param type Field type to reset
	 */
	public static void resetCacheFieldType(String type) {
		Grant g = Grant.getSystemAdmin();
		List<String[]> rows = g.query("select distinct f.fld_name from m_field f, m_field_type t where t.row_id=f.fld_type_id and t.flt_code='" + sqlString(type) + "'");
		for(int i=0; i<rows.size(); i++) {
			String fld = rows.get(i)[0];
			resetCacheField(fld);
		}
	}

	/**
	 * Reset object fields by field area from cache
	 * @param area Field area to reset
	 */
	public static void resetCacheFieldArea(String area) {
		Grant g = Grant.getSystemAdmin();
		List<String[]> rows = g.query("select distinct o.obj_name from m_object o, m_objfield l, m_objfield_area a where o.row_id=l.obf_object_id and l.obf_area_id=a.row_id and a.ofa_name='" + sqlString(area) + "'");
		for(int i=0; i<rows.size(); i++) {
			String obj = rows.get(i)[0];
			g.clearCache(obj, null);
		}
	}

	/**
	 * Reset object,action,view or domain and all related caches
	 * @param obj Object
	 * @param action Action
	 * @param view View
	 */
	public static void resetCacheFunction(String obj, String action, String view, Grant g) {
		CoreCache cc = CoreCache.getInstance();
		// Precedence is action, then view, then object. An object whose type is "D" is reloaded as
		// a domain. g is used without a null check on every path.
		if(!Tool.isEmpty(action)) {
			cc.loadActions(action);
			cc.loadActionExtern(g);
		} else if(!Tool.isEmpty(view)) {
			cc.loadViews(view);
			cc.loadObjectViews(g);
			cc.loadSimpleViews(g);
		} else {
			String type = g.simpleQuery("select obj_type from m_object where obj_name='" + sqlString(obj) + "'");
			if("D".equals(type)) {
				cc.loadDomains(obj);
				cc.loadDomains(g);
			} else {
				cc.loadObjects(obj);
				cc.loadObjects(g);
				cc.loadActionIntern(g);
			}
		}
	}

	/**
	 * Reset all accessible objects
	 * @param g Grant to reset, null for all (application-wide)
	 */
	public static void resetCacheGroups(Grant g) {
		CoreCache cc = CoreCache.getInstance();
		cc.loadGroups();
		// A null name reloads every entry of that kind.
		cc.loadDomains((String)null);
		cc.loadObjects((String)null);
		cc.loadProcess((String)null);
		cc.loadActions(null);
		cc.reloadShortcuts();
		cc.reloadWebZones();
		if(g != null) {
			// All domains and objects to access
			cc.loadDomains(g);
			cc.loadObjects(g);
			// All process to access
			cc.loadProcess(g);
			// Actions
			cc.loadActionIntern(g);
			cc.loadActionExtern(g);
			// Object views
			cc.loadObjectViews(g);
			// Simple views
			cc.loadSimpleViews(g);
			// Shortcuts
			cc.loadShortcuts(g);
			// Web service accesses
			cc.loadWebZones(g);
		}
	}

	/**
	 * Reset cache definitions linked to a template.
	 * @param g Grant currently in use
	 * @param name Template name
	 */
	public static void resetCacheTemplate(Grant g, String name) {
		// Template reset
		CoreCache cc = CoreCache.getInstance();
		cc.loadTemplates(name);

		// Objects built on the template get their definitions cleared.
		List<String[]> objs = g.query("select o.obj_name from m_object o, m_template t where o.obj_template_id = t.row_id and t.tpl_name = '"+sqlString(name)+"'");
		for (String[] obj : objs) {
			g.clearCache(obj[0], null);
		}

		// Processes whose activity Data group has a Template entry naming this template.
		List<String[]> pcsList = g.query("select distinct p.pcs_name from bpm_data d, bpm_activity a, bpm_process p"+
				" where p.row_id = a.acy_process_id and a.row_id = d.dta_activity_id and d.dta_group = 'Data' and d.dta_name = 'Template'"+
				" and d.dta_value = '"+sqlString(name)+"'"
				);

		for (String[] pcs : pcsList) {
			cc.getProcessCache().clearDefinition(pcs[0]);
			// Clear user process cache
			g.getProcessInterface().clearCache(g.getLogin(), pcs[0]);
		}
	}


	/**
	 * Is CRON started
	 * @return true if started
	 */
	public static boolean isCronStarted() {
		return Grant.getSystemAdmin().isCronStarted();
	}

	/**
	 * Start CRON
	 * @param lock lock errors
	 * @return false if an error occurred during the operation
	 */
	public static boolean startCron(boolean lock) {
		return Grant.getSystemAdmin().startCron(lock);
	}

	/**
	 * Stop CRON
	 * @param unlock unlock errors
	 * @return false if an error occurred during the operation
	 */
	public static boolean stopCron(boolean unlock) {
		// Cached cron jobs are dropped before the scheduler stops.
		CronJob.clearCache();
		return Grant.getSystemAdmin().stopCron(unlock);
	}

	/**
	 * Restart CRON
	 * @param lock lock errors on start
	 * @param notify Notify all nodes
	 * @return false if an error occurred during the operation
	 */
	public static boolean restartCron(boolean lock, boolean notify) {
		Grant g = Grant.getSystemAdmin();
		// With notify, a new CRON_RELOAD marker is stored and the other nodes are told to restart.
		// Without it, the in-memory parameter is aligned with the stored marker.
		if (notify) {
			String last = Tool.getCurrentTimestamp();
			g.setSystemParam("CRON_RELOAD", last);
			Platform.notifyNodes("RESTARTCRON", null, true);
		} else {
			String lastdb = g.getSystemParam("CRON_RELOAD");
			g.setParameter("CRON_RELOAD", lastdb);
		}

		// The crontab is reloaded before stop and start so the restarted scheduler uses the new
		// definitions.
		CoreCache.getInstance().loadCrontab();

		// Stops without unlocking errors, whatever lock is given for the start.
		stopCron(false);
		return startCron(lock);
	}


	public class SystemInfo {
		//Java Virtual Machine Memory
		public long heapFreeSize;
		public long heapMaxSize;
		public long heapSize;
		public long totalFreeMemory;

		//Caches
		public int cacheObject;
		public int cacheObjectMax;
		public int cacheObjectPrct;

		public int cacheProcess;
		public int cacheProcessMax;
		public int cacheProcessPrct;

		public int cacheGrant;
		public int cacheGrantMax;
		public int cacheGrantPrct;

		//Document directories
		public long dirDBDocSize;
		public long dirBinSize;
		public long dirExportsSize;
		public long dirTmpSize;
		public long dirIndexSize;

		public long diskTotal;
		public long diskFree;
		public long diskUsable;
	}

	/**
	 * @return a SystemInfo object containing system information
	 */
	public static SystemInfo getInfo(boolean jvm, boolean cache, boolean doc, boolean disk) {
		// SystemInfo is a non-static inner class, so it needs an enclosing instance; INSTANCE
		// serves as that for every inner-class object here.
		SystemInfo info = INSTANCE.new SystemInfo();

		if (jvm) jvmMemory(info);
		if (cache) cacheInfo(info);
		if (doc) docInfo(info);
		if (disk) diskInfo(info);

		return info;
	}

	public static SystemInfo getInfo() {
		return getInfo(true, true, true, true);
	}

	public static final SystemTool INSTANCE = new SystemTool();

	public static final long KB = 1024;
	public static final long MB = 1024 * 1024;

	/**
	 * @return a SystemInfo containing JVM memory usage
	 */
	public static SystemInfo jvmMemory() {
		SystemInfo info = INSTANCE.new SystemInfo();
		return jvmMemory(info);
	}
	public static SystemInfo jvmMemory(SystemInfo info) {
		Runtime runtime = Runtime.getRuntime();

		info.heapSize = runtime.totalMemory() / KB; // current heap allocated
		info.heapMaxSize = runtime.maxMemory() / KB; // max heap allocation
		info.heapFreeSize = runtime.freeMemory() / KB; // free space within the current heap
		// Free space within the current heap plus heap not yet allocated up to the maximum, in KB.
		// Example: heap 1048576, max 4194304, free 262144 gives 262144 + 4194304 - 1048576 =
		// 3407872 KB.
		info.totalFreeMemory = info.heapFreeSize + info.heapMaxSize - info.heapSize; // free space within the max heap

		return info;
	}

	/**
	 * @return a SystemInfo containing document directories sizes
	 */
	public static SystemInfo docInfo() {
		SystemInfo info = INSTANCE.new SystemInfo();
		return docInfo(info);
	}
	public static SystemInfo docInfo(SystemInfo info) {
		Grant g = Grant.getSystemAdmin();
		info.dirDBDocSize = FileTool.sizeOfDirectory(g.getDocDir()) / MB;
		info.dirBinSize = FileTool.sizeOfDirectory(g.getRecycleBinDir()) / MB;
		info.dirExportsSize = FileTool.sizeOfDirectory(g.getExportDir()) / MB;
		info.dirTmpSize = FileTool.sizeOfDirectory(g.getTmpDir()) / MB;
		info.dirIndexSize = FileTool.sizeOfDirectory(g.getIndexDir()) / MB;
		return info;
	}

	/**
	 * @return a SystemInfo containing cache usage
	 */
	public static SystemInfo cacheInfo() {
		SystemInfo info = INSTANCE.new SystemInfo();
		return cacheInfo(info);
	}
	public static SystemInfo cacheInfo(SystemInfo info) {
		Grant g = Grant.getSystemAdmin();
		int[] cache = g.getCacheInfo();
		info.cacheObject = cache[0];
		info.cacheObjectMax = cache[1];
		// Multiplying before dividing keeps integer precision: 450 of 600 gives 75, not 0. A zero
		// maximum reports 0 percent instead of dividing by zero.
		info.cacheObjectPrct = cache[1]!=0 ? 100 * cache[0] / cache[1] : 0;
		info.cacheGrant = cache[2];
		info.cacheGrantMax = cache[3];
		info.cacheGrantPrct = cache[3]!=0 ? 100 * cache[2] / cache[3] : 0;

		Processus p = new Processus(g);
		cache = p.getCacheInfo();
		info.cacheProcess = cache[0];
		info.cacheProcessMax = cache[1];
		info.cacheProcessPrct = cache[1]!=0 ? 100 * cache[0] / cache[1] : 0;

		return info;
	}

	/**
	 * @return a SystemInfo containing disk size and space usage
	 */
	public static SystemInfo diskInfo() {
		SystemInfo info = INSTANCE.new SystemInfo();
		return diskInfo(info);
	}

	public static SystemInfo diskInfo(SystemInfo info) {
		// Totals are reset because they are accumulated with += below and the info object may be
		// reused.
		info.diskUsable = 0;	// Amount of available free space in bytes
		info.diskTotal = 0; // Total size of the file system
		info.diskFree = 0; // Number of unallocated bytes in the partition

		for(File root : File.listRoots()) {
			// Unreadable roots are left out of all three totals.
			if(root.canRead()) {
				info.diskTotal += root.getTotalSpace();
				info.diskFree += root.getFreeSpace();
				info.diskUsable += root.getUsableSpace();
			}
		}
		// Sums are kept in bytes over all roots and converted once, so sub-MB remainders of each
		// root are not lost.
		info.diskTotal /= MB;
		info.diskFree /= MB;
		info.diskUsable /= MB;
		return info;
	}

	////////////////////////////////
	// JVM monitoring
	////////////////////////////////
	public static final String PARAM_LOG_MEMORY = "LOG_MEMORY";
	public static final String PARAM_LOG_UI = "LOG_UI";

	/**
	 * Is server monitoring used
	 * @return true/false
	 */
	public static boolean useServerMonitoring() {
		return Grant.getSystemAdmin().getFlagParameter(PARAM_LOG_MEMORY, false);
	}

	/**
	 * Start/stop server monitoring
	 * @return "Started" or "Stopped", or the error message
	 */
	public static String monitoring(boolean start) {
		// Grant
		Grant g = Grant.getSystemAdmin();
		// Locked on the system admin grant so concurrent start and stop calls do not interleave
		// their parameter and crontab writes. Errors are returned as text rather than thrown.
		synchronized(g) {
			try {
				// System Parameters
				g.setSystemParam(PARAM_LOG_MEMORY, start?"yes":"no");
				g.setParameter(PARAM_LOG_MEMORY, start?"yes":"no");
				// crontab
				cronMonitoring("crn_enabled", start?"1":"0");
			} catch(Exception e) {
				return e.getMessage();
			}
			return start?"Started":"Stopped";
		}
	}

	/**
	 * Is client monitoring used
	 * @return true/false
	 */
	public static boolean useClientMonitoring() {
		return Grant.getSystemAdmin().getFlagParameter(PARAM_LOG_UI, false);
	}

	/**
	 * Activate/De-activate monitoring cron
	 * @param column column
	 * @param value	  value
	 */
	public static void cronMonitoring(String column, String value) {
		// Only the value is quoted; the column name is inserted as given. The update touches only
		// the listed monitoring jobs.
		String sql = "update m_crontab set " + column + "='" + sqlString(value) + "'" +
				" where crn_name in ('LogCacheMemory','LogDiskMemory','LogDocMemory','LogMemory','LogSession','LogSystem','LogSQL')";
		Grant.getSystemAdmin().update(sql);
		// Restarts with notify so every node picks up the enabled flag.
		restartCron(true, true);
	}


	/**
	 * Get java machine memory pool usage
	 * @param name Pool name (case insensitive, part of), e.g.: "survivor space" or "eden" etc.
	 * @param peak Peak usage flag
	 * @return Memory usage
	 */
	public static MemoryUsage memoryUsage(String name, boolean peak) {
		if(name==null) { return null; }
		// Case-insensitive substring match, and the first pool that matches wins. "eden" matches
		// pools such as "G1 Eden Space".
		name = name.toLowerCase();
		try {
			for(MemoryPoolMXBean item : ManagementFactory.getMemoryPoolMXBeans())
				if(item.getName().toLowerCase().indexOf(name)>=0)
					return peak ? item.getPeakUsage() : item.getUsage();
		} catch(Exception e) {
			AppLog.warning(SystemTool.class, "memoryUsage", "MemoryPoolMXBean not supported", e, null);
		}
		return null;
	}

	/**
	 * Get java machine memory used for each java heap space
	 * @param peak Peak usage flag
	 * @return Memory usage for each java heap space
	 */
	public static Map<String, MemoryUsage> memoryUsage(boolean peak) {
		try {
			// LinkedHashMap keeps the pools in the order the JVM reports them.
			LinkedHashMap<String, MemoryUsage> map = new LinkedHashMap<String, MemoryUsage>();
			for(MemoryPoolMXBean item : ManagementFactory.getMemoryPoolMXBeans()) {
				String name = item.getName();
				MemoryUsage mu = peak ? item.getPeakUsage() : item.getUsage();
				map.put(name, mu);
			}
			return map;
		} catch(Exception e) {
			AppLog.warning(SystemTool.class, "memoryUsage", "MemoryPoolMXBean not supported", e, null);
		}
		return null;
	}

	/**
	 * Thread info
	 */
	public class ThreadInfos {
		public ThreadInfo info;
		public long id = 0;
		public long userTime = 0;
		public long cpuTime = 0;
		public StackTraceElement[] stack;
	}

	/**
	 * Dump heap
	 */
	public static String dumpHeap() {
		try {
			// The timestamp plus random suffix keeps dumps requested in the same millisecond
			// apart.
			String path = Grant.getSystemAdmin().getTmpDir() + "/heapdump-" + System.currentTimeMillis() + "-" + Tool.randomString(10) + ".bin";
			String pid = getPID();
			if(pid == null) return null;
			// jmap must be on the PATH. The process is not waited for, so the returned path may
			// not exist yet, or at all if jmap fails.
			String[] cmd = new String[] {"jmap", "-dump:file=" + path, pid};
			Process process = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
			process.getOutputStream().close();
			return path;
		} catch(Exception e) {
			AppLog.warning(SystemTool.class, "dumpHeap", "RuntimeMXBean not supported", e, null);
			return null;
		}
	}

	/**
	 * Thread user and cpu time and state
	 * @param maxDepth Max stack depth
	 * @param sort Sort by descending CPU time
	 * @param filter Simplicité related threads only
	 * @return List of ThreadInfos
	 */
	public static List<ThreadInfos> threadInfos(int maxDepth, boolean sort, boolean filter) {
		try {
			ThreadMXBean bean = ManagementFactory.getThreadMXBean();
			long[] ids = bean.getAllThreadIds();
			List<ThreadInfos> list = new ArrayList<ThreadInfos>(ids.length);
			for (int i=0; i<ids.length; i++) {
				long id = ids[i];
				// When filtering, the full stack is fetched because isThreadLanvono scans every
				// frame, so maxDepth is ignored in that mode. A thread that ended after
				// getAllThreadIds yields null info; filtering then drops it, while the unfiltered
				// path keeps it with null info.
				ThreadInfo info = bean.getThreadInfo(id, filter?Integer.MAX_VALUE:maxDepth);
				if (filter && isThreadLanvono(info)==false) continue;
				ThreadInfos infos = INSTANCE.new ThreadInfos();
				infos.id = id;
				infos.info = info;
				infos.userTime = bean.getThreadUserTime(id);
				infos.cpuTime = bean.getThreadCpuTime(id);

				if (sort) {
					boolean found = false;
					// Insertion keeps the list in descending CPU time. A new entry goes before the
					// first entry with a strictly smaller time, so equal times stay in arrival
					// order. Example: with [9,5,2], a new 5 is inserted at index 2. A -1 time
					// (measurement unavailable) sinks to the end.
					for (int j=0; found==false && j<list.size(); j++) {
						long otherCpuTime = list.get(j).cpuTime;
						if (infos.cpuTime>otherCpuTime) {
							list.add(j, infos);
							found = true;
						}
					}
					if (found==false) list.add(infos);
				} else
					list.add(infos);
			}
			return list;
		} catch(Exception e) {
			AppLog.warning(SystemTool.class, "threadInfos", "ThreadMXBean not supported", e, null);
			return null;
		}
	}

	/**
	 * Is thread Simplicité related (by name or by stacktrace)
	 * @param info Thread info
	 * @return true if related to Lanvono
	 */
	private static boolean isThreadLanvono(ThreadInfo info) {
		if (info==null)
			return false;
		else if (info.getThreadName().toLowerCase().indexOf("lanvono")>=0)
			return true;
		else {
			StackTraceElement[] elts = info.getStackTrace();
			for (int i=0; i<elts.length; i++)
				if (elts[i].getClassName().indexOf("com.lanvono.")>=0)
					return true;
		}
		return false;
	}

	public static class ExecResult {
		private int status = 0;
		private byte[] stdout = null;
		private byte[] stderr = null;
		private File dir = null;
		private long duration = 0;

		public ExecResult(int status, byte[] stdout, byte[] stderr, File dir, long duration) {
			this.status = status;
			this.stdout = stdout;
			this.stderr = stderr;
			this.dir = dir;
			this.duration = duration;
		}

		public int getStatus() {
			return status;
		}

		public byte[] getStdout() {
			return stdout;
		}

		public String getStdoutAsString() {
			// Decoded with the platform default charset; null output reads as an empty string.
			return stdout==null ? "" : new String(stdout);
		}

		public byte[] getStderr() {
			return stderr;
		}

		public String getStderrAsString() {
			return stderr==null ? "" : new String(stderr);
		}

		public File getDir() {
			return dir;
		}

		public String getDirPath() {
			return dir.getAbsolutePath();
		}

		public long getDuration() {
			return duration;
		}
	}

	/**
	 * Execute a command
	 * @param cmd Command
	 * @param args Arguments
	 * @param dir Working directory
	 * @return Result
	 */
	public static ExecResult exec(String cmd, List<String> args, String dir) {
		InputStream outStream = null;
		InputStream errStream = null;
		// An empty or null dir runs the command in the JVM's current working directory.
		File dirFile = new File(Tool.isEmpty(dir) ? "." : dir);
		try {
			long start = (new Date()).getTime();
			// Slot 0 holds the command and the arguments follow in order. Example: cmd "ls" with
			// args ["-l","/tmp"] gives ["ls","-l","/tmp"]. No shell is involved, so nothing is
			// split or expanded.
			String[] argv = new String[1 + (args!=null ? args.size() : 0)];
			argv[0] = cmd;
			if(args!=null)
				for(int i=0; i<args.size(); i++)
					argv[i+1] = args.get(i);
			Process process = Runtime.getRuntime().exec(argv, null, dirFile);
			outStream = process.getInputStream();
			errStream = process.getErrorStream();
			// Both output streams are read while the process runs, then it is waited for.
			final InputStream err = errStream;
			final byte[][] errBytes = new byte[1][];
			Thread errReader = new Thread() {
				@Override
				public void run() {
					try { errBytes[0] = Tool.readStreamToByteArray(err); } catch(Exception e) { /* NOOP */ }
				}
			};
			errReader.start();
			byte[] outBytes = Tool.readStreamToByteArray(outStream);
			errReader.join();
			int status = process.waitFor();
			long duration = (new Date()).getTime() - start;
			return new ExecResult(status, outBytes, errBytes[0], dirFile, duration);
		} catch(Exception e) {
			AppLog.error(SystemTool.class, "exec", "Exec error", e, null);
			// Failure result: status -1, no stdout, the exception message in stderr, zero
			// duration.
			return new ExecResult(-1, null, e.getMessage().getBytes(), dirFile, 0);
		} finally {
			if(outStream!=null) try { outStream.close(); } catch(Exception e) { /* NOOP */ }
			if(errStream!=null) try { errStream.close(); } catch(Exception e) { /* NOOP */ }
		}
	}

	/**
	 * Execute a command script
	 * @param script Script as byte array
	 * @param interpreter Interpreter (Bash, Python, etc.) to force a specific one
	 * @param args Arguments
	 * @return Result
	 */
	public static ExecResult execScript(byte[] script, String interpreter, List<String> args, boolean keepDir) {
		// The bytes are decoded with the platform default charset.
		return execScript(script==null ? null : new String(script), interpreter, args, keepDir);
	}

	/**
	 * Execute a command script
	 * @param script Script
	 * @param interpreter Interpreter (Bash, Python, etc.) to force a specific one
	 * @param args Arguments
	 * @return Result
	 */
	public static ExecResult execScript(String script, String interpreter, List<String> args, boolean keepDir) {
		// A per-call directory under the system temp dir; the millisecond stamp plus a random
		// suffix keeps concurrent calls apart.
		String dir = Globals.SYSTEM_TMP_DIR + "/exec-" + System.currentTimeMillis() + "-" + Tool.randomString(10);
		File dirFile = new File(dir);
		try {
			dirFile.mkdir();
			File scriptFile = new File(dir + "/script");
			FileTool.writeFile(scriptFile, script==null ? "" : script);
			// The script file needs the execute bit only when it is run directly. With an
			// interpreter, its absolute path is passed as the interpreter's first argument
			// instead.
			scriptFile.setExecutable(true);
			if(interpreter != null) {
				List<String> cmdArgs = new ArrayList<String>();
				cmdArgs.add(scriptFile.getAbsolutePath());
				if(args != null) cmdArgs.addAll(args);
				return exec(interpreter, cmdArgs, dirFile.getAbsolutePath());
			} else {
				return exec(scriptFile.getAbsolutePath(), args, dirFile.getAbsolutePath());
			}
		} catch(Exception e) {
			AppLog.error(SystemTool.class, "exec", "Exec error", e, null);
			return new ExecResult(-1, null, e.getMessage().getBytes(), dirFile, 0);
		} finally {
			// Runs after the return value is built, so without keepDir the ExecResult's dir points
			// to a directory that has already been deleted.
			if(!keepDir) {
				FileTool.deleteFileOrDir(dir);
			}
		}
	}

	/**
	 * All threads time (user, cpu and nano)
	 */
	public class ThreadTimes {
		public long time;
		public long threadsCount;
		public long allUserTime = 0;
		public long allCpuTime = 0;
		public long lanvonoTime = 0;
	}

	/**
	 * Thread user and CPU time
	 * @return Thread times info
	 */
	public static ThreadTimes getThreadTimes() {
		try {
			ThreadMXBean bean = ManagementFactory.getThreadMXBean();
			ThreadTimes infos = INSTANCE.new ThreadTimes();
			long[] ids = bean.getAllThreadIds();
			if (ids==null) return null;
			long pollingThread = Thread.currentThread().getId();
			// The count excludes only the polling thread. Threads skipped below for negative times
			// are still counted.
			infos.threadsCount = ids.length-1;
			for (int i=0; i<ids.length; i++) {
				long id = ids[i];
				if (id==pollingThread) continue;
				long user = bean.getThreadUserTime(id);
				long cpu = bean.getThreadCpuTime(id);
				// The bean returns -1 for a dead thread or when time measurement is off. Such
				// threads are skipped so they cannot lower the sums.
				if (user<0 || cpu<0) continue;
				ThreadInfo info = bean.getThreadInfo(id, Integer.MAX_VALUE);
				infos.allUserTime += user;
				infos.allCpuTime += cpu;
				// The Simplicité share adds user time only, not CPU time, so compare it with
				// allUserTime.
				if (isThreadLanvono(info)) infos.lanvonoTime += user;
			}
			// nanoTime has no fixed origin. Only the difference between two ThreadTimes samples is
			// meaningful, for example as the divisor of a CPU time delta.
			infos.time = System.nanoTime();
			return infos;
		} catch(Exception e) {
			AppLog.warning(SystemTool.class, "getThreadTimes", "ThreadMXBean not supported", e, null);
			return null;
		}
	}

	/**
	 * Get all java threads, whether or not created by Simplicité, running or not
	 * @return Threads
	 */
	public static Thread[] getAllThreads() {
		try {
			// Walking up to the root group lets the recursive enumerate below reach every thread,
			// not just the current group.
			ThreadGroup root = Thread.currentThread().getThreadGroup();
			while(root.getParent() != null)
				root = root.getParent();
			ThreadMXBean bean = ManagementFactory.getThreadMXBean();
			int nAlloc = bean.getThreadCount(), n = 0;
			Thread[] threads;
			do {
				// enumerate() fills at most the array length and drops any further threads, so a
				// full array means threads may be missing. The size is doubled before the first
				// try, and the loop retries until the result is short. Example: 40 live threads
				// give a first array of 80; if all 80 slots come back filled, it retries with 160.
				nAlloc *= 2;
				threads = new Thread[nAlloc];
				n = root.enumerate(threads, true);
			} while (n == nAlloc);
			return Arrays.copyOf(threads, n);
		} catch(Exception e) {
			AppLog.warning(SystemTool.class, "getAllThreads", "ThreadMXBean not supported", e, null);
			return null;
		}
	}

	/**
	 * Find a java thread by identifier or name
	 * @param id Identifier (if > 0)
	 * @param name Name (if not null), beware names are not unique!
	 * @return Thread
	 */
	public static Thread getThread(long id, String name) {
		Thread[] threads = getAllThreads();
		if(threads==null) return null;
		for(Thread thread : threads) {
			// The first thread that matches either the id or the name is returned. A name match on
			// an earlier thread wins over an id match on a later one.
			if(id > 0 && thread.getId() == id) return thread;
			if(name != null && thread.getName().equals(name)) return thread;
		}
		return null;
	}

	/**
	 * Dump a thread identified by it's id
	 * @param id Thread id
	 * @return Thread infos
	 */
	public static ThreadInfos threadDump(long id, int maxDepth) {
		try {
			ThreadMXBean bean = ManagementFactory.getThreadMXBean();
			// null means the thread is no longer alive or the id is unknown.
			ThreadInfo info =  bean.getThreadInfo(id, maxDepth);
			if(info == null) return null;
			ThreadInfos infos = INSTANCE.new ThreadInfos();
			infos.id = id;
			infos.info = info;
			infos.userTime = bean.getThreadUserTime(id);
			infos.cpuTime = bean.getThreadCpuTime(id);
			infos.stack = info.getStackTrace();
			return infos;
		} catch(Exception e) {
			AppLog.warning(SystemTool.class, "threadDump", "ThreadMXBean not supported", e, null);
			return null;
		}
	}


	/** Get PID
	 * @return the JVM current PID
	 */
	public static String getPID() {
		try {
			String name = ManagementFactory.getRuntimeMXBean().getName();
			// The runtime name has the form pid@host on common JVMs, so "12345@node1" yields
			// "12345". A name without '@' makes substring throw, which ends in the null return.
			return name.substring(0, name.indexOf('@'));
		} catch(Exception e) {
			AppLog.warning(SystemTool.class, "getPID", "Unable to get JVM process id", e, null);
			return null;
		}
	}

	/**
	 * Get system load average on the last minute
	 * @return Load average
	 */
	public static double getSystemLoadAverage() {
		try {
			OperatingSystemMXBean bean = ManagementFactory.getOperatingSystemMXBean();
			// The bean returns a negative value when no load average is available. Failure here
			// reports 0.
			return bean.getSystemLoadAverage();
		} catch(Exception e) {
			AppLog.warning(SystemTool.class, "getSystemLoadAverage", "OperatingSystemMXBean not supported", e, null);
			return 0;
		}
	}

	/**
	 * Class count
	 */
	public class ClassCount {
		public long loaded;
		public long unloaded;
		public long total;
	}

	/**
	 * Get class count since last JVM start
	 * @return Class count info
	 */
	public static ClassCount getClassCount() {
		try {
			ClassLoadingMXBean bean = ManagementFactory.getClassLoadingMXBean();
			ClassCount cc = INSTANCE.new ClassCount();
			cc.loaded = bean.getLoadedClassCount();
			cc.total = bean.getTotalLoadedClassCount();
			cc.unloaded = bean.getUnloadedClassCount();
			return cc;
		} catch(Exception e) {
			AppLog.warning(SystemTool.class, "getClassCount", "ClassLoadingMXBean not supported", e, null);
			return null;
		}
	}

	/**
	 * Get cron interval
	 * @param name Cron name
	 * @param def Default interval (if not found)
	 * @return Interval in seconds if found
	 */
	public static int getCronInterval(String name, int def) {
		CronDefinition d = CronManager.getCrontab().get(name);
		// Frequency in seconds; an unknown name falls back to def.
		return d != null ? d.getFrequency() : def;
	}

	/**
	 * Get cron expression
	 * @param sec Seconds interval
	 * @return a valid Cron expression
	 */
	public static String getCronExpr(int sec) {
		return CronDefinition.getCronExpr(sec);
	}

	/**
	 * Returns the http(s) URL for server IO (adds /io if needed)
	 * @param url URL to check
	 * @return the same URL with protocol and path specifics checked
	 */
	private static String getIOURL(String url) {
		if (!url.startsWith("http"))
			url = "http://" + url;
		if (!url.endsWith("/io"))
			url = url + "/io";
		return url;
	}

	/**
	 * Returns HttpURLConnection for server IO (adds /io if needed)
	 * @param url Target Simplicité URL
	 * @param params Query parameters
	 * @param login Admin login
	 * @param pwd Admin password
	 * @return the HttpURLConnection that can be used in IO calls
	 */
	private static HttpURLConnection getIOConnection(String url, String params, String login, String pwd) throws Exception {
		// POST with a text/xml body and a 5*60*1000 = 300000 ms (five minutes) timeout.
		return HTTPTool.initConnection(getIOURL(url)+(params!=null ? "?"+params : ""), "POST", HTTPTool.getMimeTypeWithEncoding("text/xml"), null, login, pwd, false, 5*60*1000);
	}

	/**
	 * Get a module export from an URL platform
	 * @param url Platform URL
	 * @param login Admin login
	 * @param pwd Admin password
	 * @param module Module name
	 * @return Service call result
	 */
	public static byte[] getModuleFromURL(String url, String login, String pwd, String module) throws Exception {
		try {
			if(Tool.isEmpty(url)) throw new Exception("No URL");
			// Documents are exported inline
			if(url.endsWith(".xml") || url.endsWith(".zip") || Tool.isEmpty(login) || Tool.isEmpty(pwd))
				return Tool.readUrlAsByteArray(url, Tool.isEmpty(login) ? null : login, Tool.isEmpty(pwd) ? null : pwd, null, null, null);
			else {
				// Requests an unzipped export with documents inlined and no history.
				HttpURLConnection conn = getIOConnection(url, "service=EXPORTMODULE&module="+HTTPTool.encode(module)+"&zip=false&inlinedocs=true&historize=false", login, pwd);
				return HTTPTool.call(conn, null)[0].getBytes();
			}
		} catch (Exception e) {
			AppLog.error(SystemTool.class, "getModuleFromURL", "HTTP call error", e, null);
			throw e;
		}
	}

	/**
	 * Call IO to import a module XML on an URL platform
	 * @param url Platform URL
	 * @param login Admin login
	 * @param pwd Admin password
	 * @param module Module name
	 * @param xml XML definition
	 * @param log Log flag
	 * @return Service call result
	 */
	public static String installModuleToURL(String url, String login, String pwd, String module, String xml, boolean log) throws Exception {
		try {
			HttpURLConnection conn = getIOConnection(url, null, login, pwd);
			// Part names and values are paired by position: version "0", zip "false", diff "true".
			return HTTPTool.callMultipartWithReturn(conn,
													new String[]{ "service", "log", "output", "module", "version", "zip", "diff" },
													new String[]{ "IMPORTMODULE", log ? "true" : "false", "txt", module, "0", "false", "true" },
													null, null,
													new String[]{ "file" },
													new byte[][] { Tool.toByteArray(xml) }
													)[0];
		} catch (Exception e) {
			AppLog.error(SystemTool.class, "installModuleToURL", "HTTP Call error", e, null);
			throw e;
		}
	}

	/**
	 * Call IO to delete a module XML on an URL platform
	 * @param url Platform URL
	 * @param login Admin login
	 * @param pwd Admin password
	 * @param module Module name
	 * @return Service call result
	 */
	public static String deleteModuleToURL(String url, String login, String pwd, String module) throws Exception{
		try {
			HttpURLConnection conn = getIOConnection(url, "service=DELETEMODULE&module="+HTTPTool.encode(module), login, pwd);
			return HTTPTool.call(conn, null)[0];
		} catch (Exception e) {
			AppLog.error(SystemTool.class, "deleteModuleToURL", "HTTP Call error", e, null);
			throw e;
		}

	}

	/**
	 * Apply a patch file on an URL platform
	 * @param url Platform URL
	 * @param login Admin login
	 * @param pwd Admin password
	 * @param patch Patch file
	 * @param log Log param
	 */
	public static String applyPatch(String url, String login, String pwd, String patch, boolean log) throws Exception {
		try {
			HttpURLConnection conn = getIOConnection(url, null, login, pwd);
			return HTTPTool.callMultipartWithReturn(conn,
					new String[]{ "service", "log", "output" },
					new String[]{ "IMPORTXML", log ? "true" : "false", "txt" },
					null, null,
					new String[]{ "file" },
					new byte[][] { Tool.toByteArray(patch) }
					)[0];
		} catch (Exception e) {
			AppLog.error(SystemTool.class, "applyPatch", "HTTP Call error", e, null);
			throw e;
		}
	}

	/**
	 * Clear all cache on the URL platform
	 * @param url Platform URL
	 * @param login Admin login
	 * @param pwd Admin password
	 * @throws Exception en cas d'erreur
	 */
	public static void clearCacheToURL(String url, String login, String pwd) throws Exception {
		// Clears the cache for all users, with logout, without notifying other nodes.
		clearCacheToURL(url, null, true, false, login, pwd);
	}

	/**
	 * Clear cache for the specified user on the URL platform
	 * @param url Platform URL
	 * @param user User login
	 * @param logout Logout flag
	 * @param notify Notify flag
	 * @param login Admin login
	 * @param pwd Admin password
	 * @throws Exception en cas d'erreur
	 */
	public static void clearCacheToURL(String url, String user, boolean logout, boolean notify, String login, String pwd) throws Exception {
		try {
			HttpURLConnection conn = getIOConnection(url, "service=CLEARCACHE"+
													 "&logout="+logout+
													 "&notify="+notify+
													 (user!=null ? "&who="+HTTPTool.encode(user) : ""), login, pwd);
			HTTPTool.call(conn, null);
		} catch (Exception e) {
			AppLog.error(SystemTool.class, "clearCacheToURL", "HTTP Call error", e, null);
			throw e;
		}
	}

	/**
	 * Restart cron on the URL platform
	 * @param url Platform URL
	 * @param notify Notify flag
	 * @param login Admin login
	 * @param pwd Admin password
	 * @throws Exception en cas d'erreur
	 */
	public static void restartCronToURL(String url, boolean notify, String login, String pwd) throws Exception {
		try {
			HttpURLConnection conn = getIOConnection(url, "service=RESTARTCRON&notify="+notify, login, pwd);
			HTTPTool.call(conn, null);
		} catch (Exception e) {
			AppLog.error(SystemTool.class, "restartCronToURL", "HTTP Call error", e, null);
			throw e;
		}
	}

	/**
	 * Count sessions
	 * @param url Platform URL
	 * @param user User (login or null for all)
	 * @param uniq Unique sesssions flag
	 * @param login Admin login
	 * @param pwd Admin password
	 * @return the number of sessions
	 * @throws Exception en cas d'erreur
	 */
	public static int countSessionsToURL(String url, String user, boolean uniq, String login, String pwd) throws Exception {
		try {
			HttpURLConnection conn = getIOConnection(url, "service=COUNTSESSIONS"+
													 "&uniq="+uniq+
													 (user!=null ? "&who="+HTTPTool.encode(user) : ""), login, pwd);
			// Only the first response element is parsed. Non-numeric text throws
			// NumberFormatException, which is logged and rethrown.
			// The I/O service answers the number on a line of its own
			return Integer.parseInt(HTTPTool.call(conn, null)[0].trim());
		} catch (Exception e) {
			AppLog.error(SystemTool.class, "countSessions", "HTTP Call error", e, null);
			throw e;
		}
	}

	/**
	 * Is current OS windows
	 * @return true/false
	 */
	public static boolean isWindows() { return SystemUtils.IS_OS_WINDOWS; }

	/**
	 * Is current OS linux
	 * @return true/false
	 */
	public static boolean isLinux() { return SystemUtils.IS_OS_LINUX; }

	/**
	 * Is current OS unix
	 * @return true/false
	 */
	public static boolean isUnix() { return SystemUtils.IS_OS_UNIX; }

	/**
	 * Is current OS mac
	 * @return true/false
	 */
	public static boolean isMac() { return SystemUtils.IS_OS_MAC; }
}
