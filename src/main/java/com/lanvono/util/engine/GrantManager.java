package com.lanvono.util.engine;

import com.lanvono.bpm.Processus;
import com.lanvono.util.Action;
import com.lanvono.util.AppLog;
import com.lanvono.util.CronJob;
import com.lanvono.util.Disposition;
import com.lanvono.util.DocumentDB;
import com.lanvono.util.ExternalObject;
import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.GrantData;
import com.lanvono.util.GroupDB;
import com.lanvono.util.Integration;
import com.lanvono.util.ListOfValues;
import com.lanvono.util.ListOfValuesData;
import com.lanvono.util.MenuItem;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.ObjectFieldList;
import com.lanvono.util.ObjectLocation;
import com.lanvono.util.PredefinedSearch;
import com.lanvono.util.Resource;
import com.lanvono.util.ScriptedGrantHooks;
import com.lanvono.util.SessionInfo;
import com.lanvono.util.SharedScript;
import com.lanvono.util.SystemParameters;
import com.lanvono.util.Tool;
import com.lanvono.util.TreeView;
import com.lanvono.util.View;
import com.lanvono.util.tools.ALMTestTool;
import com.lanvono.util.tools.DocTool;
import com.lanvono.util.tools.SizeOfTool;
import com.lanvono.util.tools.StringIntern;
import com.lanvono.util.tools.SystemTool;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Grant manager
 */
public class GrantManager extends DBAccess implements com.lanvono.ejbs.GrantManagerEJB {
	// Core cache
	public static CoreCache getCoreCache() { return CoreCache.getInstance(); }

	// Object cache
	public static MemoryCache getObjectCache() { return CoreCache.getInstance().getObjectCache(); }

	// Grant cache
	private static MemoryCache m_grantCache = null;
	/**
	 * Null until initGrantCache runs, which loadGrant and getCacheInfo trigger lazily.
	 */
	public static MemoryCache getGrantCache() { return m_grantCache; }

	/**
	 * Get object instance
	 * @param g Grant
	 * @param instName Instance name
	 * @param objName Object name
	 * @return Object instance
	 */
	public ObjectDB getObject(Grant g, String instName, String objName) throws Exception {
		return getCoreCache().getObject(g, objName, instName);
	}

	/**
	 * Get external object instance
	 * @param g Grant
	 * @param objName Object name
	 * @return External object instance
	 */
	public ExternalObject getExternalObject(Grant g, String objName) throws Exception {
		return getCoreCache().getExternalObject(g, objName);
	}

	/**
	 * Get object instances from cache
	 * @param g Grant
	 * @param name Object name wildcard
	 * @param param Param to search (class name or instance name)
	 * @param value Param value to search
	 * @return Object instance list
	 */
	public List<ObjectDB> getObjectInstances(Grant g, String name, String param, String value) {
		return getCoreCache().getObjectInstances(g, name, param, value);
	}

	/**
	 * Get a (private) copy of a field form the cache
	 * @param g Grant
	 * @param name Field id
	 * @param f Field
	 * @param priv Cache?
	 * @return Clone object field
	 */
	public ObjectField getField(Grant g, String name, ObjectField f, boolean priv) throws Exception {
		// Unless private, the field definitions are loaded into the core cache before the copy is
		// made.
		if(!priv) getCoreCache().loadFields(name);
		return getCoreCache().cloneField(name, g.getLang(), f);
	}
	
	/**
	 * Get action
	 * @param actionIdOrName Action id or action name
	 * @return Action
	 */
	public Action loadAction(String actionIdOrName) throws Exception {
		// Returns null when the core cache is not set or no id or name is given.
		if(getCoreCache()==null || Tool.isEmpty(actionIdOrName)) return null;
		return getCoreCache().getAction(actionIdOrName);
	}
	
	/**
	 * Clear all grants and data in cache
	 * @param g Grant
	 * @param clearEmptyInstance Full memory clearing (also reloads system params and core cache)
	 * @param checkpoint Passed to the caches clearing
	 * @param pcl Pre-compilation mode of the core cache reload
	 */
	public void clearCache(Grant g, boolean clearEmptyInstance, boolean checkpoint, int pcl) throws Exception {
		AppLog.log("ICORED0001", getClass(), "clearCache", "begin");
		try {
			// Maintenance system mode
			Platform.lockAccess(true);
			
			// HSQLDB
			if(g.getDBVendor()==1) {
				// Defrag memory
				int res = g.update("checkpoint defrag");
				AppLog.info(getClass(), "clearCache", "Checkpoint on HSQLDB database, result = "+res, null);
			}
			
			// The cron is stopped for the duration of the clearing and restarted only if it was
			// running before. The restart sits on the normal path, so after an exception the cron
			// stays stopped.
			boolean bCronStarted = SystemTool.isCronStarted();
			
			if(bCronStarted) SystemTool.stopCron(false);
	
			if(clearEmptyInstance) {
				StringIntern.clear();
				new Integration().clear(g);
				CronJob.clearCache();
				ScriptedGrantHooks.clear();
				SystemParameters.clearCache();
				SystemTool.clearTempDir();
				SystemTool.cleanSrcAndBinDirs(); // clean src/bin directories
				clearListCache();
			}
			
			/* Object cache cleaning */
			AppLog.info(getClass(), "clearCache", "Clean object cache...", null);
			if(getCoreCache()!=null) getCoreCache().getObjectCache().clear(clearEmptyInstance, checkpoint);
	
			/* Grant cache cleaning */
			AppLog.info(getClass(), "clearCache", "Clean grant cache...", null);
			if(m_grantCache!=null) m_grantCache.clear(clearEmptyInstance, checkpoint);
			// Builds a new grant cache, which re-reads GRANT_CACHE_SIZE and the platform
			// directories. This must come before loadSystem, which copies those directories into
			// the grant.
			initGrantCache();
			
			/* Cleaning cache in processes loader */
			AppLog.info(getClass(), "clearCache", "Clean Process loader cache...", null);
			g.getProcessInterface().clearCache(clearEmptyInstance, checkpoint);
			
			if(clearEmptyInstance) {
				// Re-Load system params
				AppLog.info(getClass(), "clearCache", "Reload system params...", null);
				loadSystem(g);
	
				/* Cleaning cache in DocTool */
				AppLog.info(getClass(), "clearCache", "Clean Doc cache...", null);
				DocTool.clearCache();
	
				/* Cleaning cache in ObjectLoader and ObjectManager */
				AppLog.info(getClass(), "clearCache", "Clean ObjectLoader and ObjectManager cache...", null);
				g.getObjectInterface().clearCache();
	
				/* Recompiling CSS and JS resources */
				AppLog.info(getClass(), "clearCache", "Compile resources CSS and JS...", null);
				SystemTool.compileResources();
	
				// Reloading core cache definition
				AppLog.info(getClass(), "clearCache", "Reload core cache...", null);
				// The core cache is reloaded last, after parameters, doc, object and resource
				// caches have been reset.
				getCoreCache().reload(pcl);
			}
			
			if(bCronStarted) SystemTool.startCron(false);
		} finally {
			// End of maintenance
			Platform.lockAccess(false);
		}
		AppLog.log("ICORED0001", getClass(), "clearCache", "end");
	}
	
	/**
	 * Clear cache for passed login
	 * @param login Login or null
	 */
	public void clearCache(String login) throws Exception {
		// Clear object cache for passed login
		if(getCoreCache()!=null) {
			// Object cache keys have five parts, "login:?:object:instance:sessionId". A null login
			// clears every login.
			String keymask = (login!=null ? login:"*") + ":*:*:*:*";
			getCoreCache().getObjectCache().clear(keymask);
		}
		
		// Clear grant cache for passed login
		if(m_grantCache!=null) {
			// Grant cache keys are "login:sessionId". A null login clears all grants.
			String keymask = (login!=null ? login:"*") + ":*";
			m_grantCache.clear(keymask);
		}
		
		// Clear cache from process interface
		Grant.getSystemAdmin().getProcessInterface().clearCache(login,null);
	}

	/**
	 * Clear cache for passed object and instance
	 * @param object Object name or * for all
	 * @param instance Instance name or * for all
	 */
	public void clearCache(String object, String instance) throws Exception {
		CoreCache cc = getCoreCache();

		// Normalize args if needed
		if("*".equals(object)) object = null;
		if("*".equals(instance)) instance = null;

		// Clear object cache
		String keymask = "*:*:" + (object==null ? "*" : object) + ":" + (instance==null ? "*":instance) + ":*";
		cc.getObjectCache().clear(keymask);

		// Clear definition cache
		if(object==null) cc.getObjectCache().clearDefinitions();
		else cc.getObjectCache().clearDefinition(object);

		// Lists of values linked to this object are cleared only when a single object is targeted.
		// The full case relies on a later reload.
		if(object!=null) {
			// Clear links list cache for concerned object
			List<String[]> v = ObjectFieldList.getObjectLov(object);
			for(int i=0; v!=null && i<v.size(); i++)
				clearListCache(v.get(i)[0]);
		}

		if(object!=null) {
			// Reload concerned fields for object
			for(String[] fld: Grant.getSystemAdmin().query("select distinct f.fld_name from m_field f, m_objfield l, m_object o where f.row_id = l.obf_field_id and l.obf_object_id = o.row_id and o.obj_name = '"+Tool.toSQL(object)+"'"))
				cc.loadFields(fld[0]);
		} else {
			// Reload all fields
			cc.loadFields(null);
		}

		// Reload relations for concerned object
		cc.loadAssociates(object);

		// Reload transitions for concerned object
		cc.loadTransitions(object);

		// Reload delete cascade for concerned object
		cc.loadDeleteCascad(object);

		// Reload templates for concerned object
		cc.loadTemplates(object!=null ? ObjectDB.getTemplateName(object) : null);
		
		if(object!=null) {
			// Reset document scripts for concerned object
			String[] ids = Grant.getSystemAdmin().querySingleRow("select row_id, obj_script_id from m_object where obj_name='"+Tool.toSQL(object)+"'");
			// Stops when the object has no row. Document scripts are reset only when the object
			// has a script id.
			if(ids!=null) {
				if(!Tool.isEmpty(ids[1]))
					cc.resetDocScripts(ids[1]);

				// Reload shared scripts for concerned objects (internal and external)
				for(String[] s: Grant.getSystemAdmin().query("select s.scr_code from m_script s, m_script_usage u where s.row_id = u.scu_script_id and (u.scu_object = 'ObjectInternal:"+ids[0]+"' or u.scu_object = 'ObjectExternal:"+ids[0]+"')"))
					cc.loadSharedScripts(s[0]);
			}
		} else {
			// Reset all document scripts
			cc.resetDocScripts(null);
			// Reload all shared scripts
			cc.loadSharedScripts(null);
		}
		
		// Reload constraints scripts for concerned object or all
		cc.loadConstraints(object);
	}

	/**
	 * Clear cache for passed login and sessionId
	 * @param login Login or null
	 * @param sessionId SessionId or null
	 */
	public void clearCacheSession(String login, String sessionId) throws Exception {
		// A null session id clears every session of the login.
		if(sessionId==null) sessionId = "*";
		
		// Clear grant cache data for passed login and session
		if(getCoreCache()!=null) {
			String keymask = login + ":*:*:*:" + sessionId;
			getCoreCache().getObjectCache().clear(keymask);
		}
		
		if(m_grantCache!=null) {
			String keymask = login + ":" + sessionId;
			m_grantCache.clear(keymask);
		}
		
		// Entries for the system, designer and public logins under the same session id are cleared
		// too. This is skipped for the system admin session.
		if(!"_SYSTEM_ADMIN_SESSION_".equals(sessionId)) {
			// delete also guest session of System, Designer and Public User
			if(getCoreCache()!=null) {
				String keymask = Globals.getSystemLogin() + ":*:*:*:" + sessionId;
				getCoreCache().getObjectCache().clear(keymask);
				
				keymask = Globals.getDesignerLogin() + ":*:*:*:" + sessionId;
				getCoreCache().getObjectCache().clear(keymask);
				
				keymask = Globals.getPublicLogin() + ":*:*:*:" + sessionId;
				getCoreCache().getObjectCache().clear(keymask);
			}
			
			if(m_grantCache!=null) {
				String keymask = Globals.getSystemLogin() + ":" + sessionId;
				m_grantCache.clear(keymask);
				
				keymask = Globals.getDesignerLogin() + ":" + sessionId;
				m_grantCache.clear(keymask);
				
				keymask = Globals.getPublicLogin() + ":" + sessionId;
				m_grantCache.clear(keymask);
			}
		}
		
		// Clear cache from process interface
		Grant.getSystemAdmin().getProcessInterface().clearCacheSession(login,sessionId);
	}

	/** Init grant cache */
	private void initGrantCache() throws Exception {
		// Prepare grant
		Platform.start();

		// Project location
		String projectDir = getSystemParam("PROJECT_DIR", "default");
		// "default" (trimmed, any case) means a folder named after the application. The result is
		// resolved against the data directory.
		if("default".equalsIgnoreCase(projectDir.trim())) projectDir = Globals.getApplicationName();
		projectDir = Tool.checkDir(projectDir, Globals.getDataDir());

		// Database document location
		String docDir = getSystemParam("DOC_DIR", "dbdoc"); // "BLOB" = database BLOB storage
		String docLocalDir;
		// With DOC_DIR set to "BLOB", documents are kept in the database. DOC_LOCAL_DIR then gives
		// the local folder, resolved under the project directory.
		if("BLOB".equals(docDir)) docLocalDir = Tool.checkDir(getSystemParam("DOC_LOCAL_DIR", "dbdoc"), projectDir);
		else {
			docDir = Tool.checkDir(docDir, projectDir);
			// For file storage the local document folder is the document folder itself.
			docLocalDir = docDir;
		}

		// Project temporary location
		String tmpDir = Tool.checkDir(getSystemParam("TMP_DIR", "tmp"), projectDir);

		// Content store location
		String contentDir = Tool.checkDir(getSystemParam("CONTENT_DIR", "dbdoc/content"), projectDir);

		// Setting the grant's locations
		Platform.setProjectDir(projectDir);
		Platform.setDocDir(docDir);
		Platform.setDocLocalDir(docLocalDir);
		Platform.setTmpDir(tmpDir);
		Platform.setContentDir(contentDir);

		// Object cache
		if(getCoreCache()==null) CoreCache.setInstance();

		// Grant cache
		int max = 1000;
		// Falls back to 1000 entries when GRANT_CACHE_SIZE is absent.
		try { max = Tool.parseInt(getSystemParam("GRANT_CACHE_SIZE"), max); }
		catch(Exception e) { AppLog.warning(getClass(), "initGrantCache", "Param GRANT_CACHE_SIZE is not set", null, null); }
		AppLog.info(getClass(), "initObjectCache", "GRANT_CACHE_SIZE="+max, null);
		m_grantCache = new MemoryCache(max);

		// Grant prepared
		Platform.started();
	}

	private void loadProfileCache(Grant g, boolean load, boolean web) {
		final boolean debug = false;
		
		// Disposition in first
		loadDisposition(g, g.getDisposition());

		// Texts
		try {
			long t1 = new Date().getTime();
			getCoreCache().loadText(g);
			if(debug) {
				long t2 = new Date().getTime();
				System.err.println("Load texts from cache = "+(t2-t1)+" ms for "+g.getLogin()+"/"+g.getSessionId());
			}
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "loadProfileCache", "Error during texts loading from cache", e);
		}

		// Domains
		try {
			long t1 = new Date().getTime();
			getCoreCache().loadDomains(g);
			if(debug) {
				long t2 = new Date().getTime();
				System.err.println("Load domains from cache = "+(t2-t1)+" ms for "+g.getLogin()+"/"+g.getSessionId());
			}
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "loadProfileCache", "Error during domains loading from cache", e);
		}

		// Objects loading (after texts)
		try {
			long t1 = new Date().getTime();
			getCoreCache().loadObjects(g);
			if(debug) {
				long t2 = new Date().getTime();
				System.err.println("Load objects from cache = "+(t2-t1)+" ms for "+g.getLogin()+"/"+g.getSessionId());
			}
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "loadProfileCache", "Error during objects loading from cache", e);
		}

		// Processes
		try {
			long t1 = new Date().getTime();
			getCoreCache().loadProcess(g);
			if(debug) {
				long t2 = new Date().getTime();
				System.err.println("Load processes from cache = "+(t2-t1)+" ms for "+g.getLogin()+"/"+g.getSessionId());
			}
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "loadProfileCache", "Error during processes loading from cache", e);
		}

		// Actions
		try {
			long t1 = new Date().getTime();
			getCoreCache().loadActionIntern(g);
			getCoreCache().loadActionExtern(g);
			if(debug) {
				long t2 = new Date().getTime();
				System.err.println("Load actions from cache = "+(t2-t1)+" ms for "+g.getLogin()+"/"+g.getSessionId());
			}
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "loadProfileCache", "Error during actions loading from cache", e);
		}

		// Meta objects
		try {
			// Meta objects, scripts, resources, menu, home and tree views are loaded only when
			// load is true. Views, shortcuts, web zones and predefined searches are loaded
			// whenever web is true.
			if(load) {
				long t1 = new Date().getTime();
				loadMetaObjects(g);
				if(debug) {
					long t2 = new Date().getTime();
					System.err.println("Load meta objects = "+(t2-t1)+" ms for "+g.getLogin()+"/"+g.getSessionId());
				}
			}
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "loadProfileCache", "Error during meta objects loading from cache", e);
		}

		// Scripts
		try {
			if(load) {
				long t1 = new Date().getTime();
				loadSharedScripts(g);
				if(debug) {
					long t2 = new Date().getTime();
					System.err.println("Load scripts = "+(t2-t1)+" ms for "+g.getLogin()+"/"+g.getSessionId());
				}
			}
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "loadProfileCache", "Error during scripts loading", e);
		}

		// Resources
		try {
			if(load) {
				long t1 = new Date().getTime();
				loadResources(g, null, null);
				if(debug) {
					long t2 = new Date().getTime();
					System.err.println("Load resources = "+(t2-t1)+" ms for "+g.getLogin()+"/"+g.getSessionId());
				}
			}
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "loadProfileCache", "Error during resources loading", e);
		}

		// Web UI caches
		if(web) {
			try {
				if(load) {
					long t1 = new Date().getTime();
					loadMenu(g);
					if(debug) {
						long t2 = new Date().getTime();
						System.err.println("Load menu = "+(t2-t1)+" ms for "+g.getLogin()+"/"+g.getSessionId());
					}
				}
			} catch(Exception e) {
				AppLog.log("ECORED0001", getClass(), "loadProfileCache", "Error during menu loading", e);
			}
	
			try {
				if(load) {
					long t1 = new Date().getTime();
					loadHome(g);
					if(debug) {
						long t2 = new Date().getTime();
						System.err.println("Load home page = "+(t2-t1)+" ms for "+g.getLogin()+"/"+g.getSessionId());
					}
				}
			} catch(Exception e) {
				AppLog.log("ECORED0001", getClass(), "loadProfileCache", "Error during home page loading", e);
			}
	
			try {
				long t1 = new Date().getTime();
				getCoreCache().loadObjectViews(g);
				if(debug) {
					long t2 = new Date().getTime();
					System.err.println("Load object views from cache = "+(t2-t1)+" ms for "+g.getLogin()+"/"+g.getSessionId());
				}
			} catch(Exception e) {
				AppLog.log("ECORED0001", getClass(), "loadProfileCache", "Error during object views loading", e);
			}
	
			try {
				long t1 = new Date().getTime();
				getCoreCache().loadSimpleViews(g);
				if(debug) {
					long t2 = new Date().getTime();
					System.err.println("Load simple views from cache = "+(t2-t1)+" ms for "+g.getLogin()+"/"+g.getSessionId());
				}
			} catch(Exception e) {
				AppLog.log("ECORED0001", getClass(), "loadProfileCache", "Error during simple views loading", e);
			}
	
			try {
				long t1 = new Date().getTime();
				getCoreCache().loadShortcuts(g);
				if(debug) {
					long t2 = new Date().getTime();
					System.err.println("Load shortcuts from cache = "+(t2-t1)+" ms for "+g.getLogin()+"/"+g.getSessionId());
				}
			} catch(Exception e) {
				AppLog.log("ECORED0001", getClass(), "loadProfileCache", "Error during shortcuts loading", e);
			}
			
			try {
				long t1 = new Date().getTime();
				getCoreCache().loadWebZones(g);
				if(debug) {
					long t2 = new Date().getTime();
					System.err.println("Load webzones from cache = "+(t2-t1)+" ms for "+g.getLogin()+"/"+g.getSessionId());
				}
			} catch(Exception e) {
				AppLog.log("ECORED0001", getClass(), "loadProfileCache", "Error during web zones loading", e);
			}
	
			try {
				if(load) {
					long t1 = new Date().getTime();
					loadTreeviews(g);
					if(debug) {
						long t2 = new Date().getTime();
						System.err.println("Load treeviews = "+(t2-t1)+" ms for "+g.getLogin()+"/"+g.getSessionId());
					}
				}
			} catch(Exception e) {
				AppLog.log("ECORED0001", getClass(), "loadProfileCache", "Error during tree views loading", e);
			}
	
			try {
				long t1 = new Date().getTime();
				loadPredefinedSearch(g);
				if(debug) {
					long t2 = new Date().getTime();
					System.err.println("Load predefined search = "+(t2-t1)+" ms for "+g.getLogin()+"/"+g.getSessionId());
				}
			} catch(Exception e) {
				AppLog.log("ECORED0001", getClass(), "loadProfileCache", "Error during predefined search loading", e);
			}
		} else {
			// Unset some web parameters
			g.removeParameter("_UNDO_REDO_");
			g.setParameter("USE_UNDO_REDO", "no");
			g.setHome(null);
			if(g.getTreeViews()!=null) g.getTreeViews().clear();
			if(g.getMap()!=null) g.getMap().clear();
			if(g.getShortcuts()!=null) g.getShortcuts().clear();
			if(g.getWebZones()!=null) g.getWebZones().clear();
			if(g.getObjectViews()!=null) g.getObjectViews().clear();
			if(g.getSimpleViews()!=null) g.getSimpleViews().clear();
		}
	}

	/**
	 * Load grant and data from cache or database for the given user and sessionId
	 * @param g Grant
	 * @param login Login
	 * @param web Use web metadata caching
	 * @param scope Preferred scope
	 * @param info Authentication session info
	 * @return Grant data
	 */
	public GrantData loadGrant(Grant g, String login, boolean web, String scope, SessionInfo info) throws Exception {
		// Grant cache initialization
		if(m_grantCache==null) initGrantCache();

		// Search grant in cache
		String sessionId = g.getSessionId();
		// Grant cache keys are "login:sessionId". The clearCache(login) and clearCacheSession
		// masks rely on this format, so they must be changed together with it. A cached entry is
		// returned as is, with no reload and no hooks.
		String key = login+":"+sessionId;
		Grant cache = (Grant)m_grantCache.get(key);
		if(cache!=null && cache.getData()!=null) return cache.getData();

		// Grant loading
		synchronized(g) {
			// While an ALM test case is recording or running on this grant, its login and session
			// are left unchanged.
			if(ALMTestTool.getRecordingTestCase(g)==null && ALMTestTool.getRun(g)==null) {
				g.setLogin(login);
				g.setSessionId(sessionId);
			}
			
			// Authentication method from provider
			String provider = info!=null ? info.getProvider() : "";
			g.getData().m_authProvider = provider;
			if("custom".equals(provider))
				g.getData().m_authMethod = 4;
			else if("saml".equals(provider))
				g.getData().m_authMethod = 3;
			else if("crowd".equals(provider))
				g.getData().m_authMethod = 5;
			else if("lanvono".equals(provider))
				g.getData().m_authMethod = 1;
			else if(!Tool.isEmpty(provider))
				g.getData().m_authMethod = 2;
			else
				g.getData().m_authMethod = 0;

			/* Pre hook */
			try {
				ScriptedGrantHooks.preLoadGrant(g);
			} catch(Exception e) {
				AppLog.log("ECORED0001", getClass(), "loadGrant", "Error in preLoadGrant grant hook", e);
			}

			// System loading
			loadSystem(g);

			// Profile loading
			String lang = info!=null ? info.get("lang") : null;
			if(!Tool.isEmpty(lang)) g.setLang(lang);
			loadProfile(g, login, g.getLang());
			
			// System user not in the database?
			if(Tool.isEmpty(g.getUserUniqueId()) && login.equals(Globals.getSystemLogin())) {
				AppLog.warning(getClass(), "loadGrant", "User 'system' has not been created.", null, null);
				return loadGrant(g, Globals.getDesignerLogin(), web, null, null);
			}
			
			// Profile dependent loading
			loadProfileCache(g, true, web);

			// Administrators granted by default
			if(login.equals(Globals.getSystemLogin()) || login.equals(Globals.getDesignerLogin()))
				g.setParameter("ADMIN_SYSTEM", "yes");
			
			// Set session info in grant
			if(info!=null) g.setParameter("SESSION_INFO", info);
			
			// Hacking access rights for BPMActivityFile
			g.addAccessObject("BPMActivityFile");
			
			if(!g.getFlagParameter("FIREBASE")) g.delAccessObject("SocialNotification");
			
			// Scope management
			List<String> homes = g.getHomePages();
			// If Home is not granted, set the first granted view as the new home
			if(!Tool.isEmpty(homes)) {
				if(homes.size()==1) {
					if(changeScope(g, homes.get(0)))
						g.setParameter("SCOPE", homes.get(0));
				} else {
					View found = null;
					View current = g.getHome();
					// Every home page is checked and a later match overwrites an earlier one. A
					// view matching the requested scope is kept only if changeScope accepts it.
					// Otherwise the view that is already the current home is kept.
					for(String name : homes) {
						View view = g.getView(name);
						if(view==null) continue;
						if(scope!=null && (scope.equals(view.getName()) || scope.equals(view.getScope()))) {
							if(changeScope(g, view.getName())) found = view;
						} else if(current!=null && current.getId().equals(view.getId())) found = view;
					}
					// If still not found, get the default one
					if(found==null) {
						View view = g.getView(homes.get(0));
						if(view!=null && changeScope(g, view.getName())) found = view;
					}
					// SCOPE is set to NOT_GRANTED when no home page was accepted. With a single
					// home page, SCOPE stays unset if changeScope refuses, which it always does
					// for system users.
					g.setParameter("SCOPE", found!=null ? found.getName() : "NOT_GRANTED");
				}
			}

			/* Post hook */
			try {
				ScriptedGrantHooks.postLoadGrant(g);
			} catch(Exception e) {
				AppLog.log("ECORED0001", getClass(), "loadGrant", "Error in postLoadGrant grant hook", e);
			}
			try {
				// A failed cache put is only logged. The grant is still returned and is rebuilt on
				// the next call.
				m_grantCache.put(g, g, null);
			} catch(Exception e) {
				AppLog.warning(getClass(), "loadGrant", e.getMessage(), null, null);
			}

			return g.getData();
		}
	}

	/**
	 * Load profile for the given login
	 * @param g Grant
	 * @param login Login
	 * @param lang Language
	 */
	protected void loadProfile(Grant g, String login, String lang) throws Exception {
		ArrayList<ObjectField> hosts = new ArrayList<ObjectField>(2);
		// Login bind value. The same field is reused for both login placeholders of the
		// responsibilities query.
		ObjectField f = new ObjectField(ObjectField.TYPE_STRING, login);
		List<String[]> v;

		/* Hook entry */
		try {
			ScriptedGrantHooks.preLoadProfile(g);
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "loadProfile", "Error in preLoadUser grant hook", e);
		}

		// User loading
		String sql = "select row_id,usr_lang,usr_minrows,usr_maxrows,usr_password,usr_first_name,usr_last_name,usr_email,usr_image_id,"+
			"usr_menu,usr_extra,usr_menu_defhidden,usr_menu_defcollapsed,usr_menu_defdomain_id,usr_subhead,usr_active,usr_logout,row_module_id from m_user where usr_login=?";
		hosts.add(f);
		v = query(null, null, sql, hosts);
		// An unknown login leaves the user fields of the grant untouched, including an empty
		// unique id, which loadGrant checks.
		if(!v.isEmpty()) {
			String[] val = v.get(0);
			g.setUserUniqueId(val[0]);
			g.setLang(Tool.isEmpty(lang) ? val[1] : lang);
			// Non-numeric row limits fall back to 10 minimum and 20 maximum rows.
			g.setMinRows(Tool.parseInt(val[2], 10));
			g.setMaxRows(Tool.parseInt(val[3], 20));
			g.setPassword(val[4]);
			g.setFirstName(val[5]);
			g.setLastName(val[6]);
			g.setEmail(val[7]);
			g.setPicture(DocumentDB.getDocument(val[8],g));
			// These flags are true only for the exact value "1".
			g.getData().m_menu = val[9]!=null && "1".equals(val[9]);
			g.getData().m_extra = val[10]!=null && "1".equals(val[10]);
			g.getData().m_menu_defhidden = val[11]!=null && "1".equals(val[11]);
			g.getData().m_menu_defcollapsed = val[12]!=null && "1".equals(val[12]);
			g.getData().m_menu_defdomain_id = Tool.parseLong(val[13], 0L);
			g.getData().m_subhead = val[14]!=null && "1".equals(val[14]);
			g.setStatus(Tool.parseInt(val[15], 0));
			g.setParameter("USER_CLEAR_CACHE", val[16]);
			g.setUserModuleId(val[17]);
		}
		v.clear();

		// Format loading
		getCoreCache().loadDateFormat(g);

		/* Hook exit */
		try {
			ScriptedGrantHooks.postLoadProfile(g);
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "loadProfile", "Error in postLoadUser grant hook", e);
		}

		// Responsibilities profile loading

		/* Hook entry */
		try {
			ScriptedGrantHooks.preLoadResponsibilities(g);
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "loadProfile", "Error in preLoadResponsibilities grant hook", e);
		}

		String now = Tool.getCurrentDate();
		ObjectField dnow = new ObjectField(ObjectField.TYPE_DATE, now);
		sql = "select distinct g.grp_name as grp,r.rsp_activ as activ from m_user u,m_resp r,m_group g "+
			"where u.usr_login=? and u.row_id = r.rsp_login_id "+
			"and r.rsp_group_id = g.row_id "+
			"and r.rsp_start_dt <= ? "+
			"and (r.rsp_end_dt is null or r.rsp_end_dt >= ?) ";
		// The second branch adds delegated responsibilities. Both the delegation and the delegated
		// responsibility must be valid on the current date.
		sql += "union select distinct g.grp_name as grp,r.rsp_activ as activ from m_user u,m_resp r,m_resp_delegate d,m_group g "+
			"where u.usr_login=? and u.row_id = d.rsd_usr_id "+
			"and d.rsd_resp_id = r.row_id "+
			"and d.rsd_start_dt <= ? "+
			"and (d.rsd_end_dt is null or d.rsd_end_dt >= ?) "+
			"and r.rsp_group_id = g.row_id "+
			"and r.rsp_start_dt <= ? "+
			"and (r.rsp_end_dt is null or r.rsp_end_dt >= ?) "+
			" order by grp";
		Map<String, GroupDB> resp = g.getResp();
		resp.clear();
		g.getHomePages().clear();
		List<String> list = new ArrayList<String>();
		// Bind order must follow the placeholders: login, now, now for the direct part, then login
		// and four times now for the delegated part.
		hosts.clear();
		hosts.add(f);
		hosts.add(dnow);
		hosts.add(dnow);
		hosts.add(f);
		hosts.add(dnow);
		hosts.add(dnow);
		hosts.add(dnow);
		hosts.add(dnow);
		String sessionId = g.getSessionId();
		// Sessions whose id starts with IO_SESSION_ treat every responsibility as active.
		boolean io = (sessionId!=null && sessionId.startsWith("IO_SESSION_"));
		v = query(null, null, sql, hosts);
		for(String[] val: v) {
			GroupDB item = getGroup(val[0]);
			if(item==null) continue;
						
			// Inactive responsibilities only give home pages (all are active in IO sessions)
			boolean activ = io || Tool.isTrue(val[1]);
			String grp = item.getName();
			if(activ) resp.put(grp, item);
			// Home pages are collected from inactive responsibilities too. Parent and profile
			// groups are added only for active ones.
			g.addHomePage(item.getHomePage());
			list.clear();
			getGroupParents(grp, list);
			getGroupProfile(grp, list);
			for(int j=0; j<list.size(); j++) {
				GroupDB p = getGroup(list.get(j));
				if(p!=null && activ) {
					resp.put(p.getName(), p);
				}
			}
		}
		v.clear();

		// Sort home pages by view order
		List<String> homes = g.getHomePages();
		// Sorts home pages by view order in place. Entries with no cached view are skipped and
		// keep their position. Example: with order values A=3 and B=1, [A,B] becomes [B,A].
		for(int i=0; i<homes.size(); i++) {
			View a = g.getView(homes.get(i));
			if(a==null) continue;
			for(int j=i+1; j<homes.size(); j++) {
				View b = g.getView(homes.get(j));
				if(b==null) continue;
				if(a.getOrder()>b.getOrder()) {
					View tmp = a;
					a = b;
					b = tmp;
					homes.set(i, a.getName());
					homes.set(j, b.getName());
				}
			}
		}

		// Sort home pages based on stored scope preferences
		String pref = g.getParameter("SCOPE_PREFS");
		if(pref!=null) {
			String[] p = pref.split(",");
			// Walks the preferences from last to first and moves each one found to the front, so
			// the final order follows the preference order. Example: homes [A,B,C] with prefs
			// "C,A" become [C,A,B]. Names not in homes are ignored.
			for(int i=p.length-1; i>=0; i--) {
				String home = p[i];
				if(Tool.isEmpty(home)) continue;
				boolean exist = homes.remove(home);
				if(exist) homes.add(0, home);
			}
		}

		/* Post scope hook */
		homes = ScriptedGrantHooks.postLoadScope(g, homes);

		// List of responsibilities
		String text = "";
		// The comma-separated list follows the key order of the responsibility map.
		List<String> r = new ArrayList<>(resp.keySet());
		for(int i=0; i<r.size(); i++) {
			if(i>0) text += ",";
			text += r.get(i);
		}
		g.setRespList(text);
		r.clear();

		/* Hook exit */
		try {
			ScriptedGrantHooks.postLoadResponsibilities(g);
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "loadProfile", "Error in postLoadResponsibilities grant hook", e);
		}
	}

	/**
	 * Get group from cache
	 * @param name Group name or id
	 * @return Group
	 */
	public GroupDB getGroup(String name) { return getCoreCache()==null ? null : getCoreCache().getGroup(name); }
	
	/**
	 * Get all the parent names of the passed group from cache
	 * @param key Group name or id
	 * @param nameList Names list
	 */
	public void getGroupParents(String key, List<String> nameList) {
		if(getCoreCache()!=null) getCoreCache().getGroupParents(key,nameList);
	}

	/**
	 * Get all the children names of the passed group from cache
	 * @param key Group name or id
	 * @param nameList Names list
	 */
	public void getGroupChildren(String key, List<String> nameList) {
		if(getCoreCache()!=null) getCoreCache().getGroupChildren(key,nameList);
	}
	
	/**
	 * Get the profile group names of the passed group from cache
	 * @param key Group name or id
	 * @param nameList Names list
	 */
	public void getGroupProfile(String key, List<String> nameList) {
		if(getCoreCache()!=null) getCoreCache().getGroupProfile(key,nameList);
	}

	/**
	 * Get object location class name
	 * @param g Grant
	 * @param name Object name
	 * @return Object location class name
	 */
	public String getObjectLocation(Grant g, String name) throws Exception {
		// Grant specific locations if any
		if(g!=null) {
			// A location set on the grant takes precedence over the one from the core cache.
			String loc = g.getLocations().get(name);
			if(!Tool.isEmpty(loc)) return loc;
		}
		 // Normal loading from database
		ObjectLocation loc = getCoreCache().getObjectLocation(name);
		// Objects with no stored location use the scripted object class.
		if(loc!=null) return loc.getClassName();
		// Custom object
		return "com.lanvono.util.ScriptedObjectDB";
	}

	/**
	 * Get external object location class name
	 * @param g Grant
	 * @param name Object name
	 * @return Object location class name
	 */
	public String getExternalObjectLocation(Grant g, String name) throws Exception {
		// Normal loading from database
		ObjectLocation loc = getCoreCache().getObjectLocation(name);
		if(loc!=null) return loc.getClassName();
		// Custom object
		return "com.lanvono.util.ScriptedExternalObject";
	}

	/**
	 * Load home page for the given user
	 * @param g Grant used to load home page
	 */
	protected void loadHome(Grant g) throws Exception {
		try {
			ScriptedGrantHooks.preLoadHome(g);
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "loadHome", "Error in preLoadHome grant hook", e);
		}

		String sql = "select h.viw_name from m_view h, m_user u where h.row_id = u.usr_home_id and u.usr_login = '"+Tool.toSQL(g.getLogin())+"'";
		String name = simpleQuery(null, null, sql);
		try {
			// The hook may replace the home view name. A null or unknown name leaves the grant
			// without a home.
			name = ScriptedGrantHooks.postLoadHome(g, name);
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "loadHome", "Error in postLoadHome grant hook", e);
		}
		View home = getView(name);
		g.setHome(home);
		String disp = home!=null ? home.getDisposition() : null;
		// The home's disposition is stored as a user parameter. Without one, the user parameter is
		// removed and the system admin disposition applies.
		if(!Tool.isEmpty(disp)) {
			g.setUserSystemParam(g.getLogin(), "DISPOSITION", disp, false);
			g.setParameter("DISPOSITION", disp);
		} else {
			g.removeUserSystemParam(g.getLogin(), "DISPOSITION", false);
			g.setParameter("DISPOSITION", Grant.getSystemAdmin().getDisposition());
		}
		g.loadDisposition(disp);
	}
	
	/**
	 * Get view
	 * @param name Name
	 * @return View
	 */
	public View getView(String name) { return name == null || getCoreCache()==null ? null : getCoreCache().getView(name); }
	
	/**
	 * Load menu for the given user
	 * @param g Grant used to load menu
	 */
	protected void loadMenu(Grant g) throws Exception {
		try {
			ScriptedGrantHooks.preLoadMenu(g);
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "loadMenu", "Error in preLoadMenu grant hook", e);
		}

		g.getMap().clear();
		List<MenuItem> list = getCoreCache().getMenu(g.getLang());
		List<MenuItem> menu;
		MenuItem item;
		if(list!=null)
			for(int i=0; i<list.size(); i++) {
				item = list.get(i);
				// Check for access to domain, object or workflow if any
				if(
					g.accessDomain(item.getDomain()) &&
					(!item.isProcess() || g.accessProcess(item.getObjectName())) &&
					(!item.isWorkflow() || g.accessProcess(item.getObjectName())) &&
					(!item.isObject() || g.accessObject(item.getObjectName())) &&
					(!item.isExtern() || g.accessObject(item.getObjectName()))
				) {
					// Items are grouped per domain. A domain's list is created on its first
					// granted item, so domain order follows the first appearance in the cached
					// menu.
					menu = g.getMapDomain(item.getDomain());
					if(menu==null) {
						menu = new ArrayList<MenuItem>();
						g.getMap().add(menu);
					}
					// Each grant gets its own copy of the cached menu item.
					menu.add(new MenuItem(item));
				}
			}
		try {
			ScriptedGrantHooks.postLoadMenu(g);
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "loadMenu", "Error in postLoadMenu grant hook", e);
		}
	}

	/**
	 * Load system params for grant
	 * @param g Grant
	 */
	public void loadSystem(Grant g) throws Exception {
		// System parameters
		g.setProjectDir(Platform.getProjectDir());
		g.setDocDir(Platform.getDocDir());
		g.setDocLocalDir(Platform.getDocLocalDir());
		g.setTmpDir(Platform.getTmpDir());
		g.setContentDir(Platform.getContentDir());

		// Default system params
		loadSystemParams(g);

		// Directories
		String dir = Platform.getProjectDir();
		// These directories are resolved under the project directory set in initGrantCache, so
		// loadSystem must run after it.
		g.setSrcDir(Tool.checkDir(g.getParameter("SRC_DIR", "src"), dir));
		g.setBinDir(Tool.checkDir(g.getParameter("BIN_DIR", "bin"), dir));
		g.setLogDir(Tool.checkDir(g.getParameter("LOG_DIR", "log"), dir));
		g.setCacheDir(Tool.checkDir(g.getParameter("CACHE_DIR", "dbdoc/cache"), dir));
		g.setExternalDocsDir(Tool.checkDir(g.getParameter("EXTERNALDOCS_DIR", "dbdoc/doc"), dir));
		g.setImportDir(Tool.checkDir(g.getParameter("IMPORT_DIR", "dbdoc/import"), dir));
		g.setExportDir(Tool.checkDir(g.getParameter("EXPORT_DIR", "dbdoc/export"), dir));
		g.setIndexDir(Tool.checkDir(g.getParameter("INDEX_DIR", "dbdoc/index"), dir));
		g.setRecycleBinDir(Tool.checkDir(g.getParameter("RECYCLEBIN_DIR", "dbdoc/recyclebin"), dir));
		
		// Other params
		g.setDocDirMax(g.getIntParameter("DOC_DIR_MAX", 31998));
		g.setMaxUploadSize(g.getIntParameter("MAX_UPLOAD_SIZE", 100));
		g.setSubPackage(g.getParameter("SUB_PACKAGE"));

		// Password hashing
		String[] h = g.getParameter("HASH_PASSWORD", "none").toUpperCase().split(":");
		if(h.length > 0 && !"NONE".equals(h[0])) {
			if(h.length==1) {
				g.setHashAlgorithm("MD5");
				g.setHashEncoding(h[0]);
			} else {
				g.setHashAlgorithm(h[0]);
				g.setHashEncoding(h[1]);
			}
		}

		// Other parameters
		g.setWindowTitle(g.getParameter("WINDOW_TITLE", Globals.getPlatformName()));
		g.setAbout(g.getFlagParameter("USE_ABOUT", true));
		g.setPanelFilter(g.getFlagParameter("PANEL_FILTER", false));
		g.setCompletion(g.getFlagParameter("USE_COMPLETION", true));
		g.setIOInterface(g.getFlagParameter("USE_IO", true));
		// Git needs the flag, the JGit library and a Git base directory all at once.
		g.setGITInterface(g.getFlagParameter("USE_GIT", true) && Globals.jgitLibAvailable() && Globals.getGitBaseDir()!=null);
		g.setAPIInterface(g.getFlagParameter("USE_API", true));
		g.setLogDebug(g.getFlagParameter("LOG_DEBUG", false));
		g.setLogInfo(g.getFlagParameter("LOG_INFO", true));
		g.setLogWarning(g.getFlagParameter("LOG_WARN", true));
		g.setLogError(g.getFlagParameter("LOG_ERROR", true));
		g.setLogFatal(g.getFlagParameter("LOG_FATAL", true));
		g.setLogSession(g.getFlagParameter("LOG_SESSION", true));
		g.setLogObject(g.getFlagParameter("LOG_OBJECT", false));
		g.setLogDocument(g.getFlagParameter("LOG_DOCUMENT", false));
		g.setConvertWildcards(g.getFlagParameter("CONVERT_WILDCARDS", true));
		g.setRailway(g.getIntParameter("RAILWAY", 5));
		g.setShowNavigator(g.getFlagParameter("SHOW_NAVIGATOR", true));
		g.setPanelCharMax(g.getIntParameter("PANEL_CHAR_MAX", 80));

		// Load log events
		loadLogEvent(g);
	}

	/**
	 * Load disposition
	 * @param g Grant
	 * @param d Disposition name
	 */
	public void loadDisposition(Grant g, String d) {
		// Default disposition if none
		if(Tool.isEmpty(d)) d = "default";
		// Empty, "default" and "_default" all select the default disposition. An unknown name also
		// falls back to it.
		if("_default".equals(d)) d = "default"; // allow _default as internal key for default

		// Get from cache
		Disposition disp = getCoreCache().getDisposition(d);
		if(disp==null) disp = getCoreCache().getDisposition("default"); // Defaults to default just in case

		// Clone for grant
		if(disp!=null) {
			Disposition cd = (Disposition)Tool.clone(disp);
			// The grant reference is set again on the clone.
			cd.setGrant(g); // reassign due to clone
			g.setDispositionDefinition(cd);
		}
	}

	/**
	 * Load system params
	 * @param g Grant
	 */
	private void loadSystemParams(Grant g) throws Exception {
		String[] params;

		/* Hook entry */
		try {
			ScriptedGrantHooks.preLoadSystemParams(g);
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "loadSystemParams", "Error in preLoadSystemParams grant hook", e);
		}

		String sql = "select sys_code, sys_value from m_system";
		List<String[]> res = query(null, null, sql);
		for(int i=0; res!=null && i<res.size(); i++) {
			params = res.get(i);
			// Global parameters do not overwrite values already on the grant. Disposition
			// parameters, then user parameters, are applied afterwards and always overwrite.
			if(!g.hasParameter(params[0]))
				g.setParameter(params[0], params[1]);
		}

		// User disposition parameter
		String disp = CoreCache.getInstance().getUserParameter(g.getLogin(), "DISPOSITION");
		// Otherwise current disposition
		if(Tool.isEmpty(disp)) disp = g.getDisposition();
		if(!Tool.isEmpty(disp)) {
			sql = "select s.sys_code, p.dsp_value from m_system s, m_disp_sysparam p, m_disposition d "+
				"where s.row_id = p.dsp_param_id and d.row_id = p.dsp_disp_id and d.dis_code = ?";
			ArrayList<ObjectField> dhosts = new ArrayList<ObjectField>(1);
			dhosts.add(new ObjectField(ObjectField.TYPE_STRING, disp));
			res = query(null, null, sql, dhosts);
			for(int i=0; res!=null && i<res.size(); i++) {
				params = res.get(i);
				g.setParameter(params[0], params[1]);
			}
		}

		sql = "select s.sys_code, p.usp_value from m_system s, m_user_sysparam p, m_user u "+
			"where s.row_id = p.usp_param_id and p.usp_user_id = u.row_id and u.usr_login = ?";
		ArrayList<ObjectField> uhosts = new ArrayList<ObjectField>(1);
		uhosts.add(new ObjectField(ObjectField.TYPE_STRING, g.getLogin()));
		res = query(null, null, sql, uhosts);
		for(int i=0; res!=null && i<res.size(); i++) {
			params = res.get(i);
			g.setParameter(params[0], params[1]);
		}
		
		/* Hook exit */
		try {
			ScriptedGrantHooks.postLoadSystemParams(g);
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "loadSystemParams", "Error in postLoadSystemParams grant hook", e);
		}
	}

	/**
	 * Load log events
	 * @param g Grant
	 */
	public void loadLogEvent(Grant g) throws Exception {
		try {
			ScriptedGrantHooks.preLoadLogEvents(g);
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "loadLogEvent", "Error in preLoadLogEvents grant hook", e);
		}

		try {
			ScriptedGrantHooks.postLoadLogEvents(g);
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "loadLogEvent", "Error in postLoadLogEvents grant hook", e);
		}
	}

	/**
	 * Set/update system parameter
	 * @param code Code
	 * @param value Value (empty deletes the parameter)
	 * @param priv Is private ? If false, type is kept unchanged
	 * @return Params row ID
	 */
	public String setSystemParam(String code, String value, boolean priv) throws Exception {
		if(Tool.isEmpty(code)) return null;
		Grant g = Grant.getSystemAdmin();
		ObjectDB sys = g.getTmpObject("SystemParam");
		// The temporary SystemParam object is shared, and its filters and values are instance
		// state, so calls are serialized on it.
		synchronized(sys) {
			sys.resetFilters();
			sys.setFieldFilter("sys_code", code);
			List<String[]> v = sys.search();
			if(!v.isEmpty()) {
				sys.setValues(v.get(0));
				// An empty value deletes an existing parameter. If no parameter exists, null is
				// returned and nothing is written.
				if(Tool.isEmpty(value))
					sys.delete();
				else {
					sys.setFieldValue("sys_value", value);
					// Without priv, the stored type of an existing row stays unchanged.
					if(priv)
						sys.setFieldValue("sys_type", "PRV");
					sys.save();
				}
			} else if(!Tool.isEmpty(value)) {
				sys.resetValues(true, ObjectField.DEFAULT_ROW_ID); // nocopy, default
				sys.setFieldValue("sys_code", code);
				sys.setFieldValue("sys_value", value);
				if(priv)
					sys.setFieldValue("sys_type", "PRV");
				// New parameters are attached to the system admin's module.
				sys.setFieldValue("row_module_id", g.getUserModuleId());
				sys.save();
			} else return null;
			return sys.getRowId();
		}
	}

	/**
	 * Reload shortcuts into cache
	 */
	public void loadShortcuts() throws Exception {
		getCoreCache().reloadShortcuts();
	}

	/**
	 * Reload web zones into cache
	 */
	public void loadWebZones() throws Exception {
		getCoreCache().reloadWebZones();
	}

	/**
	 * Get grant cache information
	 * @return Caches information : objCacheSize, objCacheMax, grantcacheSize, grantCacheMax
	 */
	public int[] getCacheInfo() throws Exception {
		// Grant cache initialization
		if(m_grantCache==null) initGrantCache();

		// Retrieve information
		return new int[]{getCoreCache().getObjectCache().getSize(), getCoreCache().getObjectCache().getMaxSize(),
							m_grantCache.getSize(), m_grantCache.getMaxSize()};
	}

	/**
	 * Load meta objects
	 * @param g Grant
	 */
	private void loadMetaObjects(Grant g) {
		getCoreCache().loadMetaObjects(g);
	}

	/**
	 * Load shared scripts
	 * @param g Grant
	 */
	public void loadSharedScripts(Grant g) {
		for(SharedScript s : getCoreCache().getSharedScripts())
			g.addSharedScript(s);
	}

	/**
	 * Load resources
	 * @param g Grant
	 * @param obj Object
	 * @param objId Object ID
	 */
	public void loadResources(Grant g, String obj, String objId) {
		// With no object and no id, all of the grant's resources are rebuilt. Otherwise only
		// resources bound to "obj:objId" are replaced.
		boolean full = obj==null && objId==null;
		try {
			String lang = g.getLang();
			// Load first resources linked with the default disposition
			if(full) {
				g.removeResources();
				String sql = "select r.res_object, r.res_code from m_resource r where r.res_object = 'Disposition:"+Disposition.getDispositionId("default")+"'";
				for(String[] val: g.query(sql)) {
					Resource res = getCoreCache().getResource(val[0], val[1], lang);
					// On a cache miss the whole resource cache is reloaded, then looked up once
					// more. A resource still missing is skipped.
					if(res == null) {
						getCoreCache().loadResources(null);
						res = getCoreCache().getResource(val[0], val[1], lang);
					}
					if(res!=null) {
						g.addResource(res, "Disposition", "");
						List<Resource> list = res.getResources();
						if(list!=null) {
							for(Resource r : list)
								g.addResource(r, "Disposition", ""); // Sub-resources: Object=Disposition and ID=""
						}
					}
				}
			} else
				g.removeResources(obj, objId, true);

			// Load and apply resources matching page context + disposition resources if requested
			String sql = "select r.res_object, r.res_code from m_resource r where "+(full ? "r.res_object not like 'Disposition:%'" : "r.res_object='"+Tool.toSQL(obj+":"+objId)+"'");
			// Resources of the current disposition are added only with DISPOSITION_RESOURCES
			// enabled and a disposition definition present.
			if(full && g.getFlagParameter("DISPOSITION_RESOURCES", false) && g.getDispositionDefinition() != null)
				sql += " or r.res_object = 'Disposition:"+g.getDispositionDefinition().getId()+"'";
			for(String[] val: g.query(sql)) {
				Resource res = getCoreCache().getResource(val[0], val[1], lang);
				if(res == null) {
					getCoreCache().loadResources(null);
					res = getCoreCache().getResource(val[0], val[1], lang);
				}
				String[] object = val[0].split(":");
				// res_object must be of the form "Object:id". Values with more or fewer parts are
				// ignored.
				if(res!=null && object!=null && object.length==2) {
					g.addResource(res, object[0], object[1]);
					List<Resource> list = res.getResources();
					if(list!=null) {
						for(Resource r : list)
							g.addResource(r, "Disposition", ""); // Sub-resources: Object=Disposition and ID=""
					}
				}
			}
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "loadResources", "Error during resources loading", e);
		}
	}

	/**
	 * Load predefined search for the given user
	 * @param g Grant
	 */
	private void loadPredefinedSearch(Grant g) {
		// Clear all predefined search
		if(g.getPredefinedSearch()!=null) g.getPredefinedSearch().clear();

		// Set locale predefined search
		String sql = new StringBuilder()
			.append("select r.row_id,l.tsl_value,r.rch_request,r.rch_public,o.obj_name")
			.append(" from m_object o inner join m_research r on (r.rch_object_id=o.row_id and (r.rch_user_id=")
				.append(g.getUserUniqueId()).append(" or r.rch_public='").append("1").append("'))")
			.append(" left outer join m_translate l on (l.tsl_id=r.row_id and l.tsl_type='Q' and (l.tsl_lang='")
				.append(Tool.toSQL(g.getLang())).append("' or l.tsl_lang='").append("ANY").append("'))")
			.append(" order by o.obj_name asc, l.tsl_value asc")
			.toString();
		try
		{
			for(String[] val : Grant.getSystemAdmin().query(sql))
			{
				PredefinedSearch ps = new PredefinedSearch(val[0], val[1], Tool.isFalse(val[3]));
				ps.setFilters(val[2]);
				String object = StringIntern.getValue(val[4]);
				g.addPredefinedSearch(object,ps);
			}
		}
		catch(Exception e)
		{
			// Any error stops the loading; searches already added stay on the grant.
			AppLog.log("ECORED0001",getClass(),"loadPredefinedSearch","Unable to load predefined search");
		}
	}
	
	/**
	 * Load treeviews for the given user
	 * @param g Grant
	 */
	protected void loadTreeviews(Grant g) {
		try {
			// Load treeviews with labels in the grant language
			String sql = new StringBuilder()
				.append("select t.row_id, t.trv_name, t.trv_autosearch, x.tsl_value from m_treeview t")
				.append(" left outer join m_translate x on (x.tsl_id=t.row_id and x.tsl_type='W' and (x.tsl_lang='")
					.append(Tool.toSQL(g.getLang())).append("' or x.tsl_lang='").append("ANY").append("'))")
				.append(" order by t.trv_name")
				.toString();
			for(String[] val : g.query(sql)) {
				String treeId = val[0];
				String name = val[1];
				int mode = Tool.parseInt(val[2]);
				// A treeview with no translation uses its name as label.
				String label = Tool.isEmpty(val[3]) ? name : val[3];
				loadTreeview(g, treeId, name, mode, label);
			}
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "loadTreeviews", "Error during treeviews loading", e);
		}
	}
	
	/**
	 * Load treeview for the given user
	 * @param g Grant
	 * @param treeId Treeview ID
	 * @param name Treeview name
	 * @param mode Search mode
	 * @param label Treeview label
	 * @return Treeview
	 */
	protected TreeView loadTreeview(Grant g, String treeId, String name, int mode, String label) {
		// A treeview already on the grant is reused. This also lets a subtree be shared between
		// trees.
		TreeView tv = g.getTreeView(name);
		if(tv != null) return tv;
		tv = new TreeView(g, treeId, name, mode, label);
		String sql = new StringBuilder()
			.append("select o.row_id, o.trv_level, o.trv_parent_id, a.obj_name, f.fld_name, o.trv_external_id, o.trv_action_id, o.trv_shortcut_id, p.pcs_name, o.trv_subtree_id, o.trv_open, o.trv_pagine, o.trv_onclick, t.trv_name, t.trv_autosearch, x.tsl_value, e.obj_searchspec, e.obj_name, y.tsl_value, s.shc_url, s.shc_name")
				.append(" from m_treeviewobj o")
				.append(" left outer join m_object a on (a.row_id = o.trv_object_id)")
				.append(" left outer join m_field f on (f.row_id = o.trv_field_id)")
				.append(" left outer join m_treeview t on (t.row_id = o.trv_subtree_id)")
				.append(" left outer join bpm_process p on (p.row_id = o.trv_process_id)")
				.append(" left outer join m_object e on (e.row_id = o.trv_external_id)")
				.append(" left outer join m_translate x on (x.tsl_id=e.row_id and x.tsl_type='O' and (x.tsl_lang='")
					.append(Tool.toSQL(g.getLang())).append("' or x.tsl_lang='").append("ANY").append("'))")
				.append(" left outer join m_shortcut s on (s.row_id = o.trv_shortcut_id)")
				.append(" left outer join m_translate y on (y.tsl_id=s.row_id and y.tsl_type='S'")
					.append(" and (y.tsl_lang='").append(Tool.toSQL(g.getLang())).append("' or y.tsl_lang='").append("ANY").append("'))")
				.append(" where o.trv_tree_id=").append(treeId)
				.append(" order by o.trv_level")
				.toString();
		for(String[] val : g.query(sql)) {
			try {
				String nodeId = val[0];
				String level = val[1];
				// Empty columns become null.
				String parentId = val[2].length() > 0 ? val[2] : null;
				String object = val[3].length() > 0 ? val[3] : null;
				String field = val[4].length() > 0 ? val[4] : null;
				String externId = val[5].length() > 0 ? val[5] : null;
				String actionId = val[6].length() > 0 ? val[6] : null;
				String shortId = val[7].length() > 0 ? val[7] : null;
				String process = val[8].length() > 0 ? val[8] : null;
				String subtreeId = val[9].length() > 0 ? val[9] : null;
				boolean open = Tool.isTrue(val[10]);
				
				boolean pagine = Tool.isTrue(val[11]);
				String onclick = val[12].length() > 0 ? val[12] : null;
				String subtreeName = val[13];
				String subtreeMode = val[14];
				// External
				String extDisp = val[15];
				String extSearch = val[16];
				String extName = val[17];
				// Shortcut
				String shcDisp = val[18];
				String shcUrl = val[19];
				String shcName = val[20];
				TreeView.TreeViewNode parent = tv.getRoot().search(parentId);
				// A node is dropped when its parent was not built, for example a parent dropped
				// for lack of access, or when its object is not granted. Its descendants are
				// dropped with it.
				if((parentId != null && parent == null) || (!Tool.isEmpty(object) && !g.accessObject(object))) continue;
				if(subtreeId != null) {
					TreeView subtv = g.getTreeView(subtreeName);
					// Subtrees are loaded recursively with an empty label and stored on the grant
					// before being attached.
					if(subtv == null) subtv = loadTreeview(g, subtreeId, subtreeName, Tool.parseInt(subtreeMode), "");
					parent.addChild(subtv, object, field);
				} else if((externId == null || g.accessObject(extName)) && (shortId == null || g.accessShortcut(shcName))) {
					Action action = null;
					if(actionId != null) {
						action = g.loadAction(actionId);
						if(action==null || !g.accessAction(object, action.getName())) continue;
						// Only form actions on search nodes are supported
						if(action != null && (parent.getType() != TreeView.ITEM_OBJECT || !action.isFormVisible())) {
							AppLog.error(getClass(), "loadTreeview", "Design error: Treeview action ignored "+action.getName()+". Only Form action are supported.", null, g);
							continue;
						}
						// Outside the responsive UI an action node also needs an action URL.
						if(!g.isResponsive() && Tool.isEmpty(action.getURL())) continue; // Non responsive UI requires an action URL
					}
					Processus pcs = null;
					if(process != null) {
						if(!g.accessProcess(process)) continue;
						pcs = g.getProcessus(process, null);
					}
					tv.new TreeViewNode(tv, parent, nodeId, level, open, pagine, object, field,
						extDisp!=null ? extDisp : null, extSearch!=null ? extSearch : null,
						shcDisp!=null ? shcDisp : null, shcUrl!=null ? shcUrl : null,
						action, pcs, onclick);
					// Top-level nodes with an object register that object as a root object of the
					// tree.
					if(Tool.isEmpty(parentId) && !Tool.isEmpty(object))
						tv.addRootObject(object);
				}
			}
			catch(Exception e) { AppLog.error(getClass(), "loadTreeview", "Load node error", e, g); }
		}
		g.setTreeView(name, tv);
		return tv;
	}

	/**
	 * Clear list cache
	 */
	public void clearListCache() throws Exception {
		getCoreCache().clearLists();
		super.clearCache();
	}
	
	/**
	 * Clear list cache
	 * @param list List name
	 */
	public void clearListCache(String list) throws Exception {
		getCoreCache().clearList(list);
	}
	
	/**
	 * Load list of values from memory cache
	 * The list is loaded if necessary
	 * @param lov List of values
	 * @param lang Language
	 * @param name List of values name
	 * @return Def
	 */
	public ListOfValuesData loadList(ListOfValues lov, String lang, String name) throws Exception {
		return getCoreCache().cloneList(lang, name);
	}

	/**
	 * Load list of values from database
	 * Replace the list cache if necessary
	 * @param lov List of values
	 * @param name List of values name
	 * @param datasource Data source
	 * @param sql Code and values SQL query which must return two columns i.e. code and value
	 * @return Def
	 */
	public ListOfValuesData loadList(ListOfValues lov, String name, String datasource, String sql) throws Exception {
		// Load list
		List<String[]> res = query(null, datasource, sql);

		List<String> codes = new ArrayList<String>();
		for(int i=0; res!=null && i<res.size(); i++) {
			String[] vals = res.get(i);
			String code = vals[0];
			codes.add(code);
			// Values are keyed "listName:code". Example: list COLOR with code R gives key
			// "COLOR:R". Codes keep the query order.
			String key = name+":"+code;
			String value = vals[1];
			lov.getValues().put(key, value);
		}
		lov.getLists().add(name);
		lov.getCodes().put(name, codes);

		return lov.getData();
	}

	/**
	 * Get list code from an enum value
	 * @param list List name
	 * @param value Value
	 * @param lang Language
	 * @return List code
	 */
	public String getListCode(String list, String value, String lang) throws Exception {
		// Returns the first code by order whose value starts with the given text, ignoring codes
		// with order 0 or below. Empty text or no match gives "".
		if(Tool.isEmpty(value)) return "";
		String sql = new StringBuilder()
			.append("select c.lov_code from m_list l, m_list_code c, m_list_value v")
				.append(" where l.row_id=c.lov_list_id and c.row_id=v.lov_code_id and v.lov_lang")
				.append(" in ('").append(Tool.toSQL(lang)).append("', '").append("ANY").append("') and c.lov_order_by>0 and")
				.append(" l.lov_name='").append(Tool.toSQL(list))
				.append("' and v.lov_value like '").append(Tool.toSQL(value)).append("%' order by lov_order_by asc")
				.toString();
		List<String[]> v = query(null, null, sql);
		if(!v.isEmpty())
			return v.get(0)[0];
		else
			return "";
	}

	/**
	 * Get list linked to an object field
	 * @param obj Object
	 * @param fld Field list
	 * @return List linked
	 */
	public Map<String, ObjectFieldList.ListLink> getLinkedLists(ObjectDB obj, ObjectFieldList fld) throws Exception {
		return getCoreCache().getLinkedLists(obj, fld);
	}

	/**
	 * Get object cache metrics
	 * @param limit Maximum lines
	 * @param fast Fast or accurate scanning
	 * @param metrics Optional metrics accumulator
	 * @return Metrics
	 */
	public static List<SizeOfTool.CacheMetric> getObjectMetrics(long limit, boolean fast, List<SizeOfTool.CacheMetric> metrics) {
		return SizeOfTool.getMetrics(getCoreCache().getObjectCache(), limit, fast, metrics);
	}

	/**
	 * Get grant cache metrics
	 * @param limit Maximum lines
	 * @param fast Fast or accurate scanning
	 * @param metrics Optional metrics accumulator
	 * @return Metrics
	 */
	public static List<SizeOfTool.CacheMetric> getGrantMetrics(long limit, boolean fast, List<SizeOfTool.CacheMetric> metrics) {
		return SizeOfTool.getMetrics(m_grantCache, limit, fast, metrics);
	}

	/**
	 * Object cache garbage collector
	 * @param delay Delay
	 * @param clear Full collection
	 * @param g Grant
	 * @return Number of removed entries
	 */
	public static int gcObject(long delay, boolean clear, Grant g) {
		// Returns 0 when the object cache does not exist yet.
		return (getCoreCache()==null || getCoreCache().getObjectCache()==null) ? 0 : getCoreCache().getObjectCache().gc(delay, clear, g);
	}

	/**
	 * Grant cache garbage collector
	 * @param delay Delay
	 * @param clear Full collection
	 * @param g Grant
	 * @return Number of removed entries
	 */
	public static int gcGrant(long delay, boolean clear, Grant g) {
		// Returns 0 when the grant cache has not been initialised.
		return m_grantCache==null ? 0 : m_grantCache.gc(delay, clear, g);
	}
	
	/**
	 * Change scope (home page and active responsibilities), then reload user profile if accepted
	 * @param g Grant
	 * @param view Scope to change grants and home
	 * @return Result of the change scope hook (false for system users)
	 */
	public boolean changeScope(Grant g, String view) throws Exception
	{
		// System users never change scope.
		if(GroupDB.isSystemUser(g.getLogin())) return false;
		List<String> groups = null;
		String userId = g.getUserUniqueId();
		View home = getView(view);
		// With an unknown view the scope preferences are removed and every responsibility of the
		// user is activated.
		if(home==null)	g.removeUserSystemParam(g.getLogin(), "SCOPE_PREFS", true);
		else
		{
			// Choosing the current home returns true at once, with no change to responsibilities
			// and no hook call.
			if(g.getHome()!=null && home.getId().equals(g.getHome().getId())) return true;
			update(null, null, "update m_user set usr_home_id="+home.getId()+" where row_id="+userId);
			g.setHome(home);
			String p = home.getName();
			// New preferences put the chosen home first, then the previous preferences that are
			// still home pages. Example: home A with prefs "B,C" where only B is a home page gives
			// "A,B".
			String[] pref = g.getParameter("SCOPE_PREFS", "").split(",");
			for(int i=0; i<pref.length; i++)
			{
				if(!home.getName().equals(pref[i]) && g.getHomePages().contains(pref[i]))
					p += "," + pref[i];
			}
			g.setUserSystemParam(g.getLogin(), "SCOPE_PREFS", p, false);
			
			String disp = home.getDisposition();
			if(!Tool.isEmpty(disp))	g.setUserSystemParam(g.getLogin(), "DISPOSITION", disp, false);
			
			groups = home.getGroups();
		}
		boolean empty = groups==null || groups.isEmpty();
		// A view with groups first deactivates every responsibility, then reactivates only those
		// groups. A view without groups activates them all.
		update(null, null, "update m_resp set rsp_activ='"+(empty ? "1" : "0")+"' where rsp_login_id="+userId);
		if(!empty)
		{
			String list = "";
			for(int i=0; i<groups.size(); i++)
			{
				list += (i>0 ? "," : "") + "'" + Tool.toSQL(groups.get(i)) + "'";
			}
			update(null, null, "update m_resp set rsp_activ='1' where rsp_login_id="+userId+" and rsp_group_id in (select g.row_id from m_group g where g.grp_name in ("+list+"))");
		}
		boolean ret = ScriptedGrantHooks.changeScope(g, home);
		// The user's cache is cleared and the grant rebuilt only when the hook accepts the change.
		// The responsibility updates are kept either way.
		if(ret)
		{
			String login = g.getLogin();
			Grant.getSystemAdmin().clearCache(login);
			g.reinit(login, g.getSessionId(), g.getEndpoint(), true, null, null);
		}
		return ret;
	}
}
