package com.lanvono.util.engine;

import com.lanvono.util.AppLog;
import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.Integration;
import com.lanvono.util.Message;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.ScriptedGrantHooks;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.BusinessObjectTool;
import com.lanvono.util.tools.FileTool;
import com.lanvono.util.tools.SystemTool;
import com.lanvono.webapp.Navigator;
import com.lanvono.webapp.listeners.SessionListener;
import com.lanvono.webapp.tools.ServletTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.Query;
import javax.servlet.http.HttpSession;

/**
 * Platform techonology management utilities
 */
public class Platform {
	/** Start time */
	private static long startTime = new Date().getTime();
	/**
	 * Remembered by init so that stop only stops the cron when init started it.
	 */
	private static boolean useCron = true;

	/** System admin grant used for internal purposes */
	private static Grant admin = null;

	/**
	 * Get the initialized state
	 * @return true if the platform is initialized
	 */
	public static boolean isInitialized() {
		// admin is set only after the data directory and the database setup both succeed, so a
		// failed init leaves this false.
		return (admin != null);
	}

	/**
	 * Initialize the platform when the servlet is initalizing on a given context path
	 * @param contextPath Context path on which the platform is initalizing
	 * @param useCron Whether to allow the crontab or not
	 * @return true in case of success, false otherwise
	 */
	public static boolean init(String contextPath, boolean useCron) {
		startTime = new Date().getTime();
		// Order matters. Globals must be loaded before initEndPoint, which reads the context path.
		// The endpoint URL must exist before addNode registers it. Patches run after the database
		// upgrade and before the cron starts.
		AppLog.globalLog(	"\n" +
							" ___ _            _ _    _ _    __\n" +
							"/ __(_)_ __  _ __| (_)__(_) |_ /_/\n" +
							"\\__ \\ | '  \\| '_ \\ | / _| |  _/ -_)\n" +
							"|___/_|_|_|_| .__/_|_\\__|_|\\__\\___|\n" +
							"            |_|");
		AppLog.globalLog("Webapp for context path [" + contextPath + "] is initializing...");
		// Get global parameters if they were not initialized yet
		Globals.loadGlobals(contextPath, false);
		Globals.initLookups();
		// Initialize the API enpoint
		initEndPoint();
		// Data directory initialization
		if(dataDirSetup()) {
			// Database initialization and upgrade if required
			if(databaseSetup()) {
				// Get an administrator
				admin = Grant.getSystemAdmin();
				// Add the node to the platform
				addNode();
				// Apply patches
				applyPatches();
				// Activate the cron if asked too
				Platform.useCron = useCron;
				if (useCron)
					// Start the cron
					SystemTool.startCron(false);
				// Precompile themes
				SystemTool.compileThemes();
				// End initialization
				AppLog.globalLog("Webapp for context path [" + contextPath + "] initialized in " + Tool.toTimeMillis(new Date().getTime() - startTime));
				return true;
			}
		}
		// Reached when the data directory or database setup fails, or when either has already been
		// done.
		AppLog.globalError("Webapp for context path [" + contextPath + "] initialization failed");
		return false;
	}

	/**
	 * Start platform
	 */
	public static void start() {
		// start and started must be called in pairs, since each adds or removes one unit of the
		// lock counter.
		AppLog.log("PLATFORM", Platform.class, "start", "Platform on endpoint ["+m_endpoint_url+"] is starting...");
		// Lock until all is initialized
		lockAccess(true);
	}

	/**
	 * Platform started
	 */
	public static void started() {
		// Release lock access
		lockAccess(false);
		AppLog.log("PLATFORM", Platform.class, "started", "Platform on endpoint "+m_endpoint_url+" started");
	}

	private static int m_dbPatchLevel = -1, m_platformPatchLevel = -1;
	private static int fromPatchLevel(String pl, int def) {
		// Normalizes a patch level string to its number: "P05b" becomes "p05b", the regex drops
		// the leading "p" and one trailing "b", leaving "05", which parses to 5. Anything that
		// does not parse returns def.
		return Tool.parseInt(pl.toLowerCase().trim().replaceFirst("^p([0-9]+)b?", "$1"), def);
	}
	private static String toPatchLevel(int pl) {
		// Inverse of fromPatchLevel, padded to two digits: 5 gives "P05", 12 gives "P12".
		return "P" + Tool.lpadString(Integer.valueOf(pl).toString(), '0', 2);
	}

	private static void applyDatabasePatch(DBAccess db, String sql) {
		// Each statement runs on its own, and a failure is only logged at debug level, so one
		// failing statement does not stop the rest of the patch file.
		try {
			int r = db.update(null, null, sql, null, true);
			AppLog.globalDebug("SQL request =" + sql + ", result = " + r);
		} catch (Exception ue) {
			AppLog.globalDebug("SQL request =" + sql + ", error = " + ue.getMessage());
		}
	}

	private static boolean m_dataDirSetupDone = false;
	private static boolean dataDirSetup() {
		// Runs once per JVM. A second call returns false, so calling init again logs a failure and
		// leaves the platform state as it is.
		if (m_dataDirSetupDone)
			return false;
		try {
			String dataDir = Globals.getDataDir();
			File dir = new File(dataDir).getCanonicalFile();
			if (!dir.isDirectory() || !dir.canWrite())
				throw new IOException("Base data directory " + dir.getAbsolutePath() + " is not a directory or is not writeable");
			// m_projectDir must be set here, because databaseSetup and applyPatches build their
			// sql and patches paths from it.
			m_projectDir = Tool.checkDir(Globals.getApplicationName(), dataDir);
			m_dataDirSetupDone = true;
			return true;
		} catch(Exception e) {
			AppLog.globalLog(null, e);
			return false;
		}
	}

	private static boolean m_databaseSetupDone = false;
	private static boolean databaseSetup() {
		// Runs once, like dataDirSetup. A second call returns false and makes init fail.
		if (m_databaseSetupDone)
			return false;
		try {
			DBAccess db = new DBAccess();
			// Database not initialized
			if (!db.checkTable(null, "m_system")) {
				if (!Globals.getPlatformAutoSetup())
					throw new SQLException("System parameters table is not available, database is not properly setup");
				File sqlDir = new File(m_projectDir + "/sql");
				if (sqlDir.isDirectory()) { // Initial setup
					AppLog.globalLog("Database initial setup not implemented yet");
				}
			} else
				AppLog.globalLog("Database is ready");
			// Database upgrade
			if (Globals.getPlatformAutoUpgrade()) {
				File patchesDir = new File(m_projectDir + "/patches");
				if (patchesDir.isDirectory()) {
					String pl = db.simpleQuery(null, null, "select sys_value from m_system where sys_code = 'PATCH_LEVEL'");
					// A missing or unparsable stored level gives -1. The method then returns true
					// without upgrading and without marking setup done. m_platformPatchLevel stays
					// -1, so the applyPatches loop runs no level.
					m_dbPatchLevel = fromPatchLevel(pl, -1);
					if (m_dbPatchLevel < 0) {
						AppLog.globalLog("Unable to parse current patch level [" + pl + "]");
						return true;
					}
					AppLog.globalLog("Current patch level = " + m_dbPatchLevel);
					// Falls back to 1 when the platform patch level cannot be parsed.
					m_platformPatchLevel = fromPatchLevel(Globals.getPlatformPatchLevel(), 1);
					AppLog.globalLog("Platform patch level = " + m_platformPatchLevel);
					if (m_dbPatchLevel == m_platformPatchLevel) { // Nothing to patch, exiting
						AppLog.globalLog("Platform is up-to-date to patch level " + pl);
						return true;
					}
					// Applies every level after the stored one up to the platform level,
					// inclusive. Stored 3 and platform 5 gives P04 then P05. Levels with no
					// directory or no vendor script are skipped silently.
					for(int i=m_dbPatchLevel+1; i<=m_platformPatchLevel; i++) {
						String p = toPatchLevel(i);
						File patchDir = new File(patchesDir, "V" + Globals.getPlatformVersion() + "/" + p);
						if (patchDir.isDirectory()) {
							File upgradeDB = new File(patchDir, "upgradedb_" + db.getDBVendorName(null) + ".sql");
							if (upgradeDB.exists()) {
								List<String> ls = FileTool.readFileByLine(upgradeDB);
								StringBuilder s = new StringBuilder();
								for(String l : ls) {
									// Removes SQL comments and tabs
									l = l.replace("\t", " ").replaceFirst("--.*$", "").trim();
									if (l.length() > 0) s.append(" " + l);
									// At the end of a statement, does the update
									if (l.endsWith(";")) {
										applyDatabasePatch(db, s.toString());
										s = new StringBuilder();
									}
								}
								// Last statement without final ";"
								if (s.length() > 0)
									applyDatabasePatch(db, s.toString());
								AppLog.globalLog("Database patch " + p + " applied");
							}
						}
					}
				}
			}
			// Reached only after the upgrade loop, or when auto-upgrade is off or the patches
			// directory is absent. In those last cases both patch levels stay -1.
			m_databaseSetupDone = true;
			return true;
		} catch(Exception e) {
			AppLog.globalLog(null, e);
			return false;
		}
	}

	private static void applyPatches() {
		if (!Globals.getPlatformAutoUpgrade())
			return;
		try {
			Grant sys = Grant.getSystemAdmin();
			Integration io = new Integration();
			String origin = "auto-upgrade";
			Message res = null;
			String p = null;
			// Uses the levels left by databaseSetup, so it must run after it. Within one level the
			// order is patch.xml, then patch-<lang>.xml for each language, then the remaining xml
			// and sql files. Nothing else in a level runs unless patch.xml exists.
			for(int i=m_dbPatchLevel+1; i<=m_platformPatchLevel; i++) {
				p = toPatchLevel(i);
				File patchDir = new File(m_projectDir + "/patches/V" + Globals.getPlatformVersion() + "/" + p);
				if (patchDir.isDirectory()){
					File file = new File(patchDir, "patch.xml");
					if (file.exists()) {
						res = io.importXML(sys, new FileInputStream(file), origin, null, null);
						AppLog.log("PLATFORM", Platform.class, "applyPatches", "Configuration patch " + p + "/" + file.getName() + " applied (status = " + res.getStatus() + ")");
						String[] langs = sys.getLangsCodes();
						for(int j=0; j<langs.length; j++)  {
							file = new File(patchDir, "patch-" + langs[j] + ".xml");
							if (file.exists()) {
								res = io.importXML(sys, new FileInputStream(file), origin, null, null);
								AppLog.log("PLATFORM", Platform.class, "applyPatches", "Configuration patch " + p + "/" + file.getName() + " applied (status = " + res.getStatus() + ")");
							}
						}
						File[] files = patchDir.listFiles(new FilenameFilter() {
							@Override
							public boolean accept(File dir, String name) {
								// Keeps only the extra xml and sql files. It excludes the database
								// scripts already run by databaseSetup, patch.xml, and the
								// language files (three capital letters) imported just above.
								return (name.endsWith(".xml") || name.endsWith(".sql")) &&
										!name.startsWith("upgradedb_") &&
										!name.equals("patch.xml") &&
										!name.matches("^patch-[A-Z]{3}.xml$");
							}
						});
						if (files.length > 0) {
							// The cache is cleared and a new system admin grant is taken before
							// the extra files run, so they run against the configuration just
							// imported. The same is done after each later cache clear.
							io.clearCache(sys, false, false, 0); // make sure everything is clean
							sys = Grant.getSystemAdmin(); // Fresh system admin
							// Files run in file name order, so a numeric prefix controls execution
							// order.
							Arrays.sort(files);
							for(int j=0; j<files.length; j++) {
								file = files[j];
								if (file.getName().endsWith("xml")) {
									res = io.importXML(sys, new FileInputStream(file), origin, null, null);
									AppLog.log("PLATFORM", Platform.class, "applyPatches", "Configuration patch " + p + "/" + file.getName() + " applied (status = " + res.getStatus() + ")");
								} else if (file.getName().endsWith("sql")) {
									res = io.runSQLScript(sys, null, new FileInputStream(file), origin, null);
									AppLog.log("PLATFORM", Platform.class, "applyPatches", "Configuration patch " + p + "/" + file.getName() + " applied");
								}
							}
							io.clearCache(sys, false, true, 2); // make auto import
							sys = Grant.getSystemAdmin(); // Fresh system admin
						} else {
							io.clearCache(sys, false, false, 2); // make auto import (if any)
							sys = Grant.getSystemAdmin(); // Fresh system admin
						}
						AppLog.globalLog("Configuration patch " + p + " applied");
					}
				}
			}
			String pl = Globals.getPlatformPatchLevel();
			// A platform level ending in "b" or "c" records one level lower. "P05b" stores "P04",
			// so level 5 is applied again on the next start.
			if (m_platformPatchLevel >= 0)
				sys.setSystemParam("PATCH_LEVEL", (pl.endsWith("b") || pl.endsWith("c")) ? toPatchLevel(m_platformPatchLevel - 1) : toPatchLevel(m_platformPatchLevel));
		} catch(Exception e) {
			AppLog.log("PLATFORM", Platform.class, "applyPatches", "Unable to apply patches", e, null);
		}
	}

	/**
	 * Stop platform
	 */
	public static void stop() {
		// Each step has its own try block, so a failure in one does not skip the others. The node
		// is removed first, while Globals is still loaded.
		AppLog.log("PLATFORM", Platform.class, "stop", "System is stopping on endpoint " + m_endpoint_url + " (" + Globals.getPlatformName() + " " + Globals.getPlatformVersion() + "." + Globals.getPlatformPatchLevel() + ")");
		// Remove node from the platform
		removeNode();
		// Stop all
		try {
			if (useCron)
				// Stop cron
				SystemTool.stopCron(true);
		} catch(Exception e) { }
		try {
			// Stop threads in job queue
			JobQueue.interruptAllThreads();
		} catch(Exception e) { }
		try {
			// Clear all sessions
			clearSessions();
		} catch(Exception e) { }
		try {
			// Clear all globals
			Globals.clear();
		} catch(Exception e) { }
	}

	/** Access locking counter */
	private static int m_lockAccess = 0;

	/**
	 * Lock or unlock platform access (useful in maintenance tasks or staring stopping)
	 * @param lock Lock or unlock access
	 */
	public static void lockAccess(boolean lock) {
		// Locks nest. Each lock needs a matching unlock. Extra unlocks are clamped at zero, so
		// they cannot leave a negative count that a later lock would fail to raise above zero.
		m_lockAccess += (lock) ? 1 : -1;
		if (m_lockAccess < 0)
			m_lockAccess = 0;
	}

	/**
	 * Is the platform locked?
	 * @return true if the platform is locked
	 */
	public static boolean isLocked() {
		return m_lockAccess > 0;
	}

	/**
	 * Wait for the platform locking state
	 */
	public static void waitAccess() {
		try {
			// Waits at most 150 times 2 s, which is 5 minutes. It then returns even if the
			// platform is still locked.
			for(int i=0; isLocked() && i<150; i++)
				Thread.sleep(2000);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers can still see the interruption.
			Thread.currentThread().interrupt();
		}
	}

	//
	// End point management functions
	//

	/** Endpoint information */
	private static String m_endpoint_scheme = null;
	private static String m_endpoint_hostip = null;
	private static String m_endpoint_hostname = null;
	private static String m_endpoint_canonicalhostname = null;
	private static String m_endpoint_port = null;
	private static String m_endpoint_url = null;

	/**
	 * Get endpoint scheme (http by default)
	 * @return Scheme
	 */
	public static String getEndpointScheme() {
		return m_endpoint_scheme;
	}

	/**
	 * Endpoint host IP (like 127.0.0.1)
	 * @return Host IP
	 */
	public static String getEndpointHostIP() {
		return m_endpoint_hostip;

	}

	/**
	 * Endpoint host name
	 * @return Host name
	 */
	public static String getEndpointHostName() {
		return m_endpoint_hostname;
	}
	/**
	 * Alias of getEndpointHostName.
	 */
	public static String getEndpointHostname() {
		return m_endpoint_hostname;
	}
	/**
	 * Endpoint canonical host name (like 127.0.0.1)
	 * @return Canonical host name
	 */
	public static String getEndpointCanonicalHostName() {
		return m_endpoint_canonicalhostname;

	}

	/**
	 * Endpoint port (like 8080)
	 * @return Port
	 */
	public static String getEndpointPort() {
		return m_endpoint_port;
	}

	/**
	 * Endpoint URL (like http://localhost:8080/context)
	 * @return URL
	 */
	public static String getEndPointURL() {
		return m_endpoint_url;
	}

	private static void initEndPoint() {
		try {
			// Get informations from the MBean Server
			MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
			// Only HTTP/1.1 connectors are read. If several match, the last one iterated sets the
			// scheme and port.
			Set<ObjectName> objs = mbs.queryNames(new ObjectName("*:type=Connector,*"), Query.match(Query.attr("protocol"), Query.value("HTTP/1.1")));
			for (ObjectName obj : objs) {
				m_endpoint_scheme = mbs.getAttribute(obj, "scheme").toString();
				m_endpoint_port = obj.getKeyProperty("port");
			}
		} catch(Exception e) {
			AppLog.globalLog("Warning: Unable to get the enpoint scheme and port", e);
		}
		// Some checks about the scheme and port
		if (Tool.isEmpty(m_endpoint_scheme))
			// Set by default to HTTP
			m_endpoint_scheme = "http";
		if (Tool.isEmpty(m_endpoint_port))
			// No Tomcat connector: the port Jetty's mvn jetty:run listens on (jetty.http.port)
			m_endpoint_port = System.getProperty("jetty.http.port");
		if (Tool.isEmpty(m_endpoint_port))
			// Default to port 80
			m_endpoint_port = "80";
		// Get informations directly from code
		try {
			InetAddress ia = InetAddress.getLocalHost();
			m_endpoint_hostip = ia.getHostAddress();
			m_endpoint_hostname = ia.getHostName();
			m_endpoint_canonicalhostname = ia.getCanonicalHostName();
		} catch(UnknownHostException e) {
			AppLog.globalLog("Warning: Unable to get the enpoint IP address and hostname", e);
		}
		// Some checks about local IP and host name
		if (Tool.isEmpty(m_endpoint_hostip))
			m_endpoint_hostip = "127.0.0.1";
		if (Tool.isEmpty(m_endpoint_hostname)) {
			// The host name falls back to the HOSTNAME environment variable, then COMPUTERNAME,
			// then "localhost".
			m_endpoint_hostname = System.getenv("HOSTNAME");
			if (Tool.isEmpty(m_endpoint_hostname))
				m_endpoint_hostname = System.getenv("COMPUTERNAME");
			if (Tool.isEmpty(m_endpoint_hostname))
				m_endpoint_hostname = "localhost";
		}
		if (Tool.isEmpty(m_endpoint_canonicalhostname))
			m_endpoint_canonicalhostname = m_endpoint_hostname;
		// Build the endpoint URL
		m_endpoint_url = m_endpoint_scheme + "://" + m_endpoint_hostname + ":" + m_endpoint_port + Globals.getContextPath();
		// Local log
		AppLog.globalLog("Endpoint: IP=" + m_endpoint_hostip + ", URL=" + m_endpoint_url);
	}

	//
	// Node registry management functions
	//
	public static void addNode() {
		addNode(m_endpoint_url);
	}

	/**
	 * Add a node to the platform
	 * @param endpoint Node endpoint
	 */
	public static void addNode(String endpoint) {
		if (Tool.isEmpty(endpoint)) {
			AppLog.log("PLATFORM", Platform.class, "addNode", "Unable to register node for empty endpoint", null, null);
			return;
		}
		// The temporary object is a shared instance, so it is locked for the whole filter, search
		// and save sequence.
		ObjectDB node = Grant.getSystemAdmin().getTmpObject("PlatformNode");
		if (node != null) {
			synchronized(node) {
				ObjectField pf = node.getField("ptf_endpoint", false);
				if (pf != null) {
					node.resetFilters();
					pf.setFilter(endpoint);
					List<String[]> v = node.search();
					// The filter is cleared right after the search so it does not stay on the
					// shared object.
					pf.resetFilter();
					// A node is inserted only when no row already has this endpoint, which makes
					// repeated registration harmless.
					if (Tool.isEmpty(v)) {
						node.resetValues(true, ObjectField.DEFAULT_ROW_ID);
						pf.setValue(endpoint);
						try {
							new BusinessObjectTool(node).validateAndSave();
							AppLog.log("PLATFORM", Platform.class, "addNode", "Registered node = " + endpoint);
						} catch(Exception e) {
							AppLog.log("PLATFORM", Platform.class, "addNode", "Unable to register node = " + endpoint);
						}
					} else {
						AppLog.log("PLATFORM", Platform.class, "addNode", "Node = " + endpoint + " already registered");
					}
				}
			}
		} else {
			AppLog.fatal(Platform.class, "addNode", "PlatformNode absent or not granted to system", null, null);
		}
	}

	public static void removeNode() {
		removeNode(m_endpoint_url);
	}

	/**
	 * Remove a node from the platform
	 * @param endpoint Node endpoint
	 */
	public static void removeNode(String endpoint) {
		if (Tool.isEmpty(endpoint))
			return;
		ObjectDB node = Grant.getSystemAdmin().getTmpObject("PlatformNode");
		if (node != null) {
			synchronized(node) {
				node.resetFilters();
				node.setFieldFilter("ptf_endpoint", endpoint);
				List<String[]> v = node.search();
				if (!v.isEmpty()) {
					// Only the first matching row is deleted.
					node.setValues(v.get(0));
					try {
						new BusinessObjectTool(node).delete();
						AppLog.log("PLATFORM", Platform.class, "removeNode", "Unregistered node = " + endpoint);
					} catch(Exception e) {
						AppLog.log("PLATFORM", Platform.class, "removeNode", "Unable to unregister node = " + endpoint);
					}
				}
			}
		} else {
			AppLog.fatal(Platform.class, "addNode", "PlatformNode absent or not granted to system", null, null);
		}
	}

	public static void removeAllNodes() {
		ObjectDB node = Grant.getSystemAdmin().getTmpObject("PlatformNode");
		if (node != null) {
			synchronized(node) {
				node.resetFilters();
				List<String[]> v = node.search();
				if (!v.isEmpty()) {
					BusinessObjectTool nodet = new BusinessObjectTool(node);
					for(int i=0; i<v.size(); i++) {
						node.setValues(v.get(i));
						String endpoint = node.getFieldValue("ptf_endpoint");
						try {
							nodet.delete();
							AppLog.log("PLATFORM", Platform.class, "removeAllNodes", "Unregistered node  = " + endpoint);
						} catch(Exception e) {
							AppLog.log("PLATFORM", Platform.class, "removeAllNodes", "Unable to unregister node = " + endpoint);
						}
					}
				}
			}
		} else {
			AppLog.fatal(Platform.class, "addNode", "PlatformNode absent or not granted to system", null, null);
		}
	}

	//
	// Notification management functions
	//
	private static String[] getIOCredentials() {
		String param = "EAI "+Globals.getDesignerLogin();
		try {
			// Expects a value of the form "login:password" in the parameter named "EAI " followed
			// by the designer login. A missing parameter, a missing part or an empty part gives
			// null, and a warning is logged.
			String[] val = Grant.getSystemAdmin().getSystemParam(param).split(":");
			String login = val[0], pwd = val[1];
			if (Tool.isEmpty(login) || Tool.isEmpty(pwd))
				throw new Exception();
			return new String[] { login, pwd };
		}
		catch(Exception e) {
			AppLog.warning(Platform.class, "notifyNodes", "Credentials are not set in parameter "+param, null, null);
			return null;
		}
	}

	/**
	 * Notify nodes
	 * @param service Service to notify
	 * @param user Selected for clear cache
	 * @param async Asynchronous call
	 */
	public static void notifyNodes(String service, String user, boolean async) {
		try {
			String[] credentials = getIOCredentials();
			if (credentials==null) return;
			final String login = credentials[0], pwd = credentials[1];
			final ObjectDB node = Grant.getSystemAdmin().getTmpObject("PlatformNode");

			synchronized(node) {
				node.resetFilters();
				List<String[]> v = node.search();
				// With fewer than two registered nodes, no other node can be reached.
				if (v.size() < 2)
					return; // Nothing to notify
				for(int i=0; i<v.size(); i++) {
					node.setValues(v.get(i));
					final String endpoint = node.getFieldValue("ptf_endpoint");
					// The current node is recognized by an exact match with its own endpoint URL.
					if (!endpoint.equals(m_endpoint_url)) {
						final String url = endpoint; // the endpoint holds the context path
						Runnable r = new Runnable() {
							@Override
							public void run() {
								try {
									notifyNodes(url, login, pwd, service, user);
								} catch (Exception e) {
									AppLog.warning(Platform.class, "notifyNodes", "Notify "+service+" fault to " + url + ". Remove node.", null, null);
									// A node that fails to answer is deleted from the registry.
									removeNode(url);
								}
							}
						};
						if (async) {
							String app = Globals.getApplicationName();
							// Each job gets its own queue name built from the loop index and the
							// application name.
							JobQueue.push("Lanvono-notify"+i+(Tool.isEmpty(app)?"":"-"+app), r);
						} else
							r.run();
					}
				}
			}
		} catch(Exception e) {
			AppLog.warning(Platform.class, "notifyNodes", "Unable to call endpoints", null, null);
		}
	}

	/**
	 * Call the server hosted on a specified endpoint.
	 * @param url Node URL
	 * @param login Login on the node
	 * @param pwd Password on the node
	 * @param service Service to call (CLEARCACHE or RESTARTCRON)
	 * @param user User concerned by the clear cache
	 * @throws Exception if the call fails
	 */
	private static void notifyNodes(String url, String login, String pwd, String service, String user) throws Exception {
		AppLog.log("PLATFORM", Platform.class, "notifyNodes", "Notify "+service+" to "+url+(user!=null ? " for user "+user : ""));
		if("CLEARCACHE".equals(service)) SystemTool.clearCacheToURL(url, user, true, false, login, pwd);
		else if("RESTARTCRON".equals(service)) SystemTool.restartCronToURL(url, false, login, pwd);
	}


	/**
	 * Count authenticated sessions
	 * @param local Local or global
	 * @param user Consider only this user
	 * @param unique Unique sessions by login
	 * @return Count
	 */
	public static int countSessions(boolean local, String user, boolean unique) {
		int count = 0;
		List<String> list = new ArrayList<String>();
		synchronized(m_sessions) {
			Iterator<HttpSession> s = m_sessions.iterator();
			while(s.hasNext()) {
				HttpSession session = null;
				try {
					session = s.next();
					if(session==null) continue;
					Grant g = getGrant(session,false);
					if(g!=null && g.getData()!=null) {
						String login = g.getLogin();
						if(user==null || user.equals(login)) {
							// The list holds logins for both modes. In non-unique mode duplicates
							// are added too, so its size is the session count.
							if(!unique || !list.contains(login)) {
								list.add(login);
							} else
								continue;
						} else
							continue;
					} else
						continue;
				} catch (IllegalStateException e) { }
			}
		}
		count += list.size();
		list = null; // Release

		// Only local required
		if(local)
			return count;

		// Get endpoint nodes passwords
		String[] credentials = getIOCredentials();
		if (credentials==null) return count;
		final String login = credentials[0], pwd = credentials[1];

		// Iterate over nodes to count the global number of unique sessions.
		try {
			ObjectDB node = Grant.getSystemAdmin().getTmpObject("PlatformNode");
			synchronized(node) {
				node.resetFilters();
				List<String[]> v = node.search();
				// When this node is the only one, the local count is returned.
				if(v.size()<2) return count; // No other node
				for(int i=0; i<v.size(); i++) {
					node.setValues(v.get(i));
					String endpoint = node.getFieldValue("ptf_endpoint");
					if(!endpoint.equals(m_endpoint_url)) {
						try {
							count += SystemTool.countSessionsToURL(endpoint,user,unique,login,pwd); // the endpoint holds the context path
						} catch(Exception e) {
							// As in notifyNodes, a node that cannot be reached is removed from the
							// registry.
							node.delete();
						}
					}
				}
			}
		} catch(Exception e) {
			AppLog.warning(Platform.class, "countAuthUsers", "Unable to call endpoints", null, null);
		}

		return count;
	}

	//
	// Sessions management functions
	//

	public static String getProjectDir() {
		return m_projectDir;
	}
	public static void setProjectDir(String dir) {
		m_projectDir = dir;
	}
	private static String m_projectDir = null;

	public static String getDocDir() {
		return m_docDir;
	}
	public static void setDocDir(String dir) {
		m_docDir = dir;
	}
	private static String m_docDir = null;

	public static String getDocLocalDir() {
		return m_docLocalDir;
	}
	public static void setDocLocalDir(String dir) {
		m_docLocalDir = dir;
	}
	private static String m_docLocalDir = null;

	public static String getTmpDir() {
		return m_tmpDir;
	}
	public static void setTmpDir(String dir) {
		m_tmpDir = dir;
	}
	private static String m_tmpDir = null;

	public static String getContentDir() {
		return m_contentDir;
	}
	public static void setContentDir(String dir) {
		m_contentDir = dir;
	}
	private static String m_contentDir = null;

	// Walked by many readers while sessions come and go (an invalid session met during a walk is removed):
	// each walk goes over a snapshot
	private static List<HttpSession> m_sessions = new java.util.concurrent.CopyOnWriteArrayList<HttpSession>();
	private static Date m_peak_date = null;
	private static int m_peak_count = 0;

	/**
	 * Add a session to the registry
	 * @param session Session
	 */
	public static void addSession(HttpSession session) {
		if(session==null) return;
		synchronized(m_sessions) {
			// A session already registered is not added twice, but the peak is still checked.
			int recycled = m_sessions.indexOf(session);
			if(recycled<0) m_sessions.add(session);
			if(m_sessions.size()>m_peak_count) {
				m_peak_count = m_sessions.size();
				m_peak_date = new Date();
			}
		}
	}

	/**
	 * Remove a session from the registry
	 * @param session Session
	 */
	public static void removeSession(HttpSession session) {
		if(session==null) return;
		try {
			// The session is dropped from the registry before its grants are destroyed.
			// cleanUnknownSessions then also drops other sessions that no longer have any loaded
			// grant.
			m_sessions.remove(session);
			cleanUnknownSessions();
			// Session duration in seconds, used by the logout logs.
			long dt = (session.getLastAccessedTime() - session.getCreationTime()) / 1000;

			try {
				// Serialize navigator if available
				Navigator nav = (Navigator)session.getAttribute("theNav");
				// The navigator is serialized before the grants are destroyed.
				if (nav!=null) nav.serialize();

				// Logging
				Grant priv = ServletTool.getGrant(session), publ = ServletTool.getPublicGrant(session);
				if(priv!=null || publ!=null) {
					// The logout hook runs only for a private grant. The log uses the private
					// grant when there is one, otherwise the public one.
					synchronized(priv==null ? publ : priv) {
						if(priv!=null) ScriptedGrantHooks.logout(priv);
						AppLog.logSessionOut(priv==null ? publ : priv, dt);
						if(priv!=null) priv.destroy();
						if(publ!=null) publ.destroy();
					}
				}
			} catch (Exception e) { } // Session not available anymore

			// Other APIs like webservices, IDE, EAI
			ConcurrentHashMap<String, Grant> wsg = (ConcurrentHashMap<String, Grant>)session.getAttribute("apiGrants");
			if (wsg!=null) {
				// API grants kept in the session are logged out and destroyed too. A failure on
				// one grant does not stop the others.
				for (String t : wsg.keySet()) {
					try {
						Grant g = wsg.get(t);
						if (g!=null && g.isLoaded()) {
							AppLog.log("DCOREWS001", Platform.class, "removeSession", "Session listener destroying API token = "+g.getAuthToken()+" for user "+g.getLogin()+" in session "+g.getSessionId());
							AppLog.logSessionOut(g, dt);
							g.destroy();
						}
					} catch (Exception e) {
						// Ignored, grant could not be destroyed
					}
				}
			}

			// Destroy attributes
			Enumeration<String> e = session.getAttributeNames();
			while(e.hasMoreElements())
				session.removeAttribute(e.nextElement());
		} catch (Exception e) {
			AppLog.warning(SessionListener.class, "removeSession", e.getMessage()+" / session ID = " + session.getId(), e, null);
		}
	}

	/**
	 * Clean unknowns sessions from the registry
	 */
	private static void cleanUnknownSessions() {
		for(int i=0; i<m_sessions.size(); i++) {
			try {
				HttpSession s = m_sessions.get(i);
				Grant g = ServletTool.getGrant(s);
				if(g==null || g.getData()==null)
					g = ServletTool.getPublicGrant(s);
				if(g==null || g.getData()==null)
					throw new Exception();
			} catch(Exception e) {
				// Stepping back keeps the element that moved into slot i from being skipped.
				m_sessions.remove(i);
				i--;
			}
		}
	}

	/**
	 * Get a session private or public grant
	 * @param session Session
	 * @param pub Public or not
	 * @return Grant
	 */
	public static Grant getSessionGrant(HttpSession session, boolean pub) {
		try {
			if(session==null)
				return null;
			return pub ? ServletTool.getPublicGrant(session) : ServletTool.getGrant(session);
		} catch(IllegalStateException e) {
			// An IllegalStateException means the session is already invalidated, so it is dropped
			// from the registry.
			removeSession(session);
			return null;
		}
	}

	public static Grant getGrant(HttpSession session, boolean defaultsToPublic) throws IllegalStateException {
		if(session==null) return null;
		Grant g = ServletTool.getGrant(session);
		// The public grant is used only when asked for and when there is no loaded private grant.
		if(defaultsToPublic && (g==null || !g.isLoaded())) g = ServletTool.getPublicGrant(session);
		return g;
	}

	/**
	 * Invalidate a given session (and remove from registry)
	 * @param sessionId Session ID
	 */
	public static void invalidateSession(String sessionId) {
		if(sessionId==null) return;
		synchronized(m_sessions) {
			HttpSession session = null;
			try {
				session = getSession(sessionId);
				if(session!=null) {
					// The session leaves the registry before it is invalidated.
					m_sessions.remove(session);
					session.invalidate();
				}
			} catch(IllegalStateException e) {
				removeSession(session);
			}
		}
	}

	/**
	 * Invalidate a given user sessions
	 * @param login User login or null for all
	 */
	public static void invalidateSessions(String login) {
		synchronized(m_sessions) {
			List<HttpSession> l = getSessions(login);
			// getSessions returns null, not an empty list, when nothing matches.
			if(l==null) return;
			for(HttpSession session : l) {
				try {
					session.invalidate();
				} catch(IllegalStateException e){
					removeSession(session);
				}
			}
		}
	}

	/**
	 * Invalidate all sessions (and clear registry)
	 */
	public static void invalidateAllSessions() {
		invalidateSessions(null);
		clearSessions();
	}

	/**
	 * Clear a given attribute for all sessions
	 * @param name Attribute name
	 */
	public static void clearAttribute(String name) {
		clearAttribute(name, null);
	}

	/**
	 * Clear a given attribute for all sessions for a given user
	 * @param name Attribute name
	 * @param login User login or null for all
	 */
	public static void clearAttribute(String name, String login) {
		Iterator<HttpSession> s = m_sessions.iterator();
		while(s.hasNext()) {
			HttpSession session = null;
			try {
				session = s.next();
				if(session!=null) {
					Grant g = getGrant(session, true);
					// Sessions without a loaded grant are cleared even when a login is given.
					if(login==null || g==null || !g.isLoaded() || login.equals(g.getLogin()))
						session.removeAttribute(name);
				}
			} catch(IllegalStateException e) {
				removeSession(session);
			}
		}
	}

	/**
	 * Get a given session
	 * @param sessionId Session ID
	 * @return Session
	 */
	public static HttpSession getSession(String sessionId) {
		for(int i=0; i<m_sessions.size(); i++) {
			HttpSession s = m_sessions.get(i);
			if(s!=null && s.getId().equals(sessionId))
				return s;
		}
		return null;
	}

	/**
	 * Get all sessions for a given user
	 * @param login User login
	 * @return List of sessions
	 */
	public static List<HttpSession> getSessions(String login) {
		synchronized(m_sessions) {
			List<HttpSession> l = new ArrayList<HttpSession>();
			Iterator<HttpSession> s = m_sessions.iterator();
			while(s.hasNext()) {
				HttpSession session = null;
				try {
					session = s.next();
					if(session==null)
						continue;
					Grant g = getGrant(session,false);
					if(login==null || (g!=null && g.getData()!=null && g.getLogin().equals(login)))
						l.add(session);
				} catch(IllegalStateException e) {
					continue;
				}
			}
			// Returns null rather than an empty list, so callers must check for null.
			return l.isEmpty() ? null : l;
		}
	}

	/**
	 * Clear registry
	 */
	public static void clearSessions() {
		m_sessions.clear();
	}

	/**
	 * Count registered sessions
	 * @return Number of sessions
	 */
	public static int countSessions() {
		return m_sessions.size();
	}

	/**
	 * Count current sessions
	 * @param pub Unauthenticated users (on guest)
	 * @param auth Authenticated users
	 * @return Number of sessions
	 */
	public static int countSessions(boolean pub, boolean auth) {
		if (m_sessions.isEmpty())
			return 0;

		int countAuth=0, countUAuth=0;
		Iterator<HttpSession> s = m_sessions.iterator();
		while(s.hasNext()) {
			HttpSession session = null;
			try {
				session = s.next();
				if(session==null)	continue;
				Grant priv = getSessionGrant(session, false);
				Grant publ = getSessionGrant(session, true);
				if(auth && priv!=null && priv.getData() != null) countAuth++;
				// A session counts as public only when it has no loaded private grant, so no
				// session is counted twice.
				if(pub && publ!=null && publ.getData() != null && (priv==null || priv.getData() == null)) countUAuth++;
			} catch(IllegalStateException e) {
				removeSession(session);
			}
		}

		return countAuth+countUAuth;
	}

	/**
	 * Count unique sessions (by authenticated login only)
	 * @return Map of unique sessions authenticated uesrs and associated sessions count
	 */
	public static Map<String,Integer> countUniqueSessions() {
		Map<String,Integer> count = new HashMap<String,Integer>();

		if (m_sessions.isEmpty())
			return count;

		Iterator<HttpSession> s = m_sessions.iterator();
		while(s.hasNext()) {
			HttpSession session = null;
			try {
				session = s.next();
				if(session==null) continue;
				Grant g = getGrant(session,false);
				if(g!=null && g.getData()!=null) {
					String login = g.getLogin();
					if(login!=null) {
						Integer c = count.get(login);
						count.put(login, c==null ? 1 : c+1);
					}
				} else
					continue;
			} catch(IllegalStateException e) {
				removeSession(session);
			}
		}

		return count;
	}

	/**
	 * Get all sessions
	 * @return Sessions
	 */
	public static Iterator<HttpSession> getSessions() {
		return m_sessions.iterator();
	}

	/**
	 * Get the date and max number of sessions
	 * @return Date and max sessions
	 */
	public static String getPeakDate() {
		if(m_peak_date==null) return "";
		return Tool.toDatetime(m_peak_date) + " (" + m_peak_count + ")";
	}

	/**
	 * Get the top authenticated users for their total session time
	 * @param limit Limit
	 * @return Top users (login > list of session times)
	 */
	public static Map<String,List<Long>> getAuthSessions(int limit) {
		Map<String,List<Long>> top = new LinkedHashMap<String,List<Long>>();

		if (m_sessions.isEmpty())
			return top;

		Map<String,List<Long>> h = new HashMap<String,List<Long>>();
		Map<String,Long> tmax = new HashMap<String,Long>();
		Iterator<HttpSession> s = m_sessions.iterator();
		while(s.hasNext()) {
			HttpSession session = null;
			try {
				session = s.next();
				if(session==null) continue;
				Grant g = getGrant(session,false);
				if(g!=null && g.getData()!=null) {
					List<Long> l = h.get(g.getLogin());
					if(l==null) {
						l = new ArrayList<Long>();
						h.put(g.getLogin(), l);
						tmax.put(g.getLogin(), 0L);
					}
					long dt = (session.getLastAccessedTime() - session.getCreationTime()) / 1000;
					l.add(dt);
					// tmax holds each login's total session time in seconds, the sum of its
					// sessions' durations.
					tmax.put(g.getLogin(), tmax.get(g.getLogin())+dt);
				}
			} catch (IllegalStateException e) {
				removeSession(session);
			}
		}
		// Each round takes every login tied at the current highest total and removes it from tmax.
		// Logins whose total is 0 tie at the starting max of 0 and are taken as well.
		for(int i=0; i<limit; i++) {
			long max = 0;
			List<String> a = new ArrayList<String>();
			for(Map.Entry<String,Long> entry : tmax.entrySet())	{
				String login = entry.getKey();
				long m = (long)entry.getValue();
				if(max<m) {
					max = m;
					a.clear();
					a.add(login);
				} else if(max==m) {
					a.add(login);
				}
			}
			for(int j=0; j<a.size(); j++) {
				String login = a.get(j);
				if(top.size() < limit)
					top.put(login, h.get(login));
				tmax.remove(login);
			}
		}
		tmax.clear();
		h.clear();
		return top;
	}

	/**
	 * Get the authenticated user with the most sessions
	 * @return Login and number of sessions
	 */
	public static String getAuthMaxSessions() {
		if (m_sessions.isEmpty())
			return "";
		Map<String,Integer> h = new HashMap<String,Integer>();
		String login=null;
		int max=0;
		Iterator<HttpSession> s = m_sessions.iterator();
		while(s.hasNext()) {
			HttpSession session = null;
			try {
				session = s.next();
				if(session==null) continue;
				Grant g = getGrant(session,false);
				if(g!=null && g.getData()!=null) {
					Integer m = h.get(g.getLogin());
					m = m==null ? 1 : m+1;
					h.put(g.getLogin(), m);
					// On a tie the login that first reached the higher count is kept.
					if(max<m) {
						max = m;
						login = g.getLogin();
					}
				}
			} catch (IllegalStateException e) {
				removeSession(session);
			}
		}
		if(login==null) return "";
		return login + " (" + max + " sessions)";
	}

	/**
	 * Get the authenticated user with the longest session
	 * @return Session time and login
	 */
	public static String getAuthMaxTime() {
		if (m_sessions.isEmpty())
			return "";
		String login=null;
		long max=0;
		Iterator<HttpSession> s = m_sessions.iterator();
		while(s.hasNext()) {
			HttpSession session = null;
			try {
				session = s.next();
				if(session==null) continue;
				Grant g = getGrant(session,false);
				if(g!=null && g.getData()!=null) {
					long dt = (session.getLastAccessedTime() - session.getCreationTime()) / 1000;
					// Strictly greater, so on a tie the first session found keeps the place.
					if(max<dt)
					{
						max = dt;
						login = g.getLogin();
					}
				}
			} catch (IllegalStateException e) {
				removeSession(session);
			}
		}
		if(login==null) return "";
		return Tool.toTime(max) + " (" + login + ")";
	}
}
