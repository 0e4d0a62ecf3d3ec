package com.lanvono.util;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Platform global values
 * <p>Identity of the platform, built-in names, directories and flags.
 * <p>Settings are read, in this order, from the system property <code>platform.xxx</code>,
 * the environment variable <code>PLATFORM_XXX</code> and the JNDI environment entry
 * <code>java:comp/env/platform.xxx</code>; every setting has a default, so none is required.
 */
public class Globals {
	/** Interface type of the engine */
	public enum InterfaceType {
		/** Engine reached through EJB lookups */
		EJB,
		/** Engine running inside the webapp */
		DIRECT
	}

	/** System (JVM) encoding */
	public static final String DEFAULT_SYSTEM_ENCODING = Charset.defaultCharset().name();
	/** System line separator */
	public static final String LINE_SEPARATOR = System.lineSeparator();
	/** System temporary directory */
	public static final String SYSTEM_TMP_DIR = System.getProperty("java.io.tmpdir");
	/**
	 * Search filter keywords (lower case): a filter starting with one of them is a condition on the
	 * column whose values (quoted with '' for a quote, or plain) are bound. Longer keywords come first,
	 * so they are masked before their parts.
	 */
	public static final String[] SEARCH_KEYWORDS = new String[] {
		"is not null", "is null", "not between ", "between ", "not like ", "like ", "not in ", "in (",
		"<>", "!=", "<=", ">=", "=", "<", ">" };

	private static final String PLATFORM_NAME = "Lanvono";
	private static final String PLATFORM_VENDOR = "Lanvono";
	private static final String PLATFORM_VERSION = "1.0";
	private static final String PLATFORM_PATCH_LEVEL = "P01";
	private static final String PLATFORM_ENCODING = "UTF-8";

	private static final String SYSTEM_LOGIN = "system";
	private static final String DESIGNER_LOGIN = "designer";
	private static final String WEB_DESIGNER_LOGIN = "website";
	private static final String PUBLIC_LOGIN = "public";
	private static final String ADMIN_GROUP = "ADMIN";
	private static final String GRANT_ADMIN_GROUP = "GRANT_ADMIN";
	private static final String USER_ADMIN_GROUP = "USER_ADMIN";
	private static final String PUBLIC_GROUP = "PUBLIC";
	private static final String SYSTEM_MODULE_NAME = "System";
	private static final String DEFAULT_TEMPLATE_NAME = "Default";
	private static final String DEFAULT_LANGUAGE = "ENU";
	private static final String DEFAULT_PASSWORD = "lanvono";
	private static final String DEFAULT_DATASOURCE_FACTORY = "org.apache.tomcat.jdbc.pool.DataSource";

	/** Libraries module developers compile against (group, artifact, version) */
	private static final String[][] DEV_DEPENDENCIES = new String[][] {
		{ "javax.servlet", "javax.servlet-api", "4.0.1" },
		{ "org.json", "json", "20260814" } };

	/** Loaded values (null until first use; read without lock by the getters) */
	private static volatile Values m_values = null;
	/** Loaded by loadGlobals (rather than on first use) */
	private static boolean m_loaded = false;
	/** Shared JNDI context */
	private static InitialContext m_context = null;
	/** Context path given to loadGlobals (kept by clear for the reload) */
	private static String m_contextPath = null;

	private static class Values {
		String contextPath;
		String applicationName;
		String applicationURL;
		String dataDir;
		String gitBaseDir;
		InterfaceType interfaceType;
		String datasourceFactory;
		boolean autoSetup;
		boolean autoUpgrade;
		boolean webSocket;
		boolean unitTests;
		String loggerName;
		String timezone;
		String defaultPassword;
		String serverInfo;
		String buildDate;
		String buildTime;
	}

	/**
	 * Load the global values
	 * @param contextPath webapp context path ("" for the root context)
	 * @param force reload even if already loaded
	 */
	public static synchronized void loadGlobals(String contextPath, boolean force) {
		if (m_loaded && !force) return;
		m_contextPath = contextPath;
		m_values = load(contextPath);
		m_loaded = true;
	}

	/**
	 * Clear the global values (reloaded on next use)
	 */
	public static synchronized void clear() {
		m_values = null;
		m_loaded = false;
		m_context = null;
	}

	/** Loaded values: the getters run on every request and log line, the lock is only taken to load them */
	private static Values get() {
		Values v = m_values;
		if (v != null) return v;
		synchronized (Globals.class) {
			if (m_values == null) m_values = load(m_contextPath);
			return m_values;
		}
	}

	private static Values load(String contextPath) {
		Values v = new Values();
		v.contextPath = contextPath == null ? "" : contextPath.replaceFirst("/$", "");
		String name = v.contextPath.replaceFirst("^/", "").replace('/', '#');
		v.applicationName = getSetting("platform.appname", name.length() == 0 ? "ROOT" : name);
		v.applicationURL = getSetting("platform.appurl", null);
		v.dataDir = dataDir(getSetting("platform.datadir", null));
		v.gitBaseDir = getSetting("platform.gitbasedir", new File(v.dataDir, v.applicationName + "/git").getAbsolutePath());
		v.interfaceType = "EJB".equalsIgnoreCase(getSetting("platform.interface", null)) ? InterfaceType.EJB : InterfaceType.DIRECT;
		v.datasourceFactory = getSetting("platform.datasourcefactory", DEFAULT_DATASOURCE_FACTORY);
		v.autoSetup = isTrue(getSetting("platform.autosetup", null));
		v.autoUpgrade = isTrue(getSetting("platform.autoupgrade", null));
		String ws = getSetting("platform.websocket", null);
		v.webSocket = ws == null ? classAvailable("javax.websocket.server.ServerContainer") : isTrue(ws);
		v.unitTests = isTrue(getSetting("platform.unittests", null));
		v.loggerName = getSetting("platform.logger", "LANVONO");
		v.timezone = getSetting("platform.timezone", TimeZone.getDefault().getID());
		v.defaultPassword = getSetting("platform.defaultpassword", DEFAULT_PASSWORD);
		v.serverInfo = serverInfo();
		// Build date and time: when this class was compiled
		long t = 0;
		try {
			URL u = Globals.class.getResource("Globals.class");
			if (u != null) t = u.openConnection().getLastModified();
		} catch (Exception e) { /* unknown */ }
		Date d = new Date(t > 0 ? t : System.currentTimeMillis());
		v.buildDate = new SimpleDateFormat("yyyy-MM-dd").format(d);
		v.buildTime = new SimpleDateFormat("HH:mm:ss").format(d);
		return v;
	}

	/**
	 * Get a setting from system property, environment variable or JNDI environment entry
	 * @param name setting name (e.g. <code>platform.datadir</code>)
	 * @param def default value
	 * @return value, or default when absent or empty
	 */
	private static String getSetting(String name, String def) {
		String v = System.getProperty(name);
		if (v == null || v.trim().isEmpty())
			v = System.getenv(name.toUpperCase().replace('.', '_'));
		if (v == null || v.trim().isEmpty()) {
			try {
				InitialContext c = new InitialContext();
				try {
					Object o = c.lookup("java:comp/env/" + name);
					v = o == null ? null : o.toString();
				} finally {
					c.close();
				}
			} catch (Exception e) {
				v = null;
			}
		}
		return v == null || v.trim().isEmpty() ? def : v.trim();
	}

	/**
	 * Data directory: the given one, else one under the user's home, else under the
	 * temporary directory; created if absent
	 */
	private static String dataDir(String dir) {
		String[] dirs = dir != null ? new String[] { dir } :
			new String[] { System.getProperty("user.home") + "/lanvono", SYSTEM_TMP_DIR + "/lanvono" };
		for (String d : dirs) {
			File f = new File(d);
			if ((f.isDirectory() || f.mkdirs()) && f.canWrite())
				return f.getAbsolutePath();
		}
		return dirs[0];
	}

	private static boolean isTrue(String v) {
		return v != null && ("true".equalsIgnoreCase(v) || "yes".equalsIgnoreCase(v) || "1".equals(v));
	}

	private static boolean classAvailable(String name) {
		try {
			Class.forName(name, false, Globals.class.getClassLoader());
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * Server info from the container ("name/version"): Tomcat's JMX server bean, Tomcat's or
	 * Jetty's version class
	 */
	private static String serverInfo() {
		try {
			MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
			for (ObjectName on : mbs.queryNames(new ObjectName("*:type=Server"), null)) {
				Object i = mbs.getAttribute(on, "serverInfo");
				if (i != null) return i.toString();
			}
		} catch (Exception e) { /* next */ }
		try {
			return (String)Class.forName("org.apache.catalina.util.ServerInfo").getMethod("getServerInfo").invoke(null);
		} catch (Throwable e) { /* next */ }
		try {
			// Jetty hides its own classes from the webapp class loader: asked of the loader above it
			return "Jetty/" + Class.forName("org.eclipse.jetty.util.Jetty", false, Globals.class.getClassLoader().getParent()).getField("VERSION").get(null);
		} catch (Throwable e) { /* next */ }
		return "unknown";
	}

	/**
	 * Initialize the JNDI context used by lookups
	 */
	public static synchronized void initLookups() {
		try {
			m_context = new InitialContext();
		} catch (NamingException e) {
			m_context = null;
		}
	}

	/**
	 * JNDI lookup
	 * @param name JNDI name (e.g. <code>java:comp/env/jdbc/lanvono</code>)
	 * @return object bound to the name
	 * @throws NamingException if the name is not bound or no JNDI is available
	 */
	public static Object lookup(String name) throws NamingException {
		InitialContext ctx = m_context;
		if (ctx == null) ctx = new InitialContext();
		return ctx.lookup(name);
	}

	/** @return platform name */
	public static String getPlatformName() { return PLATFORM_NAME; }
	/** @return platform vendor */
	public static String getPlatformVendor() { return PLATFORM_VENDOR; }
	/** @return platform version */
	public static String getPlatformVersion() { return PLATFORM_VERSION; }
	/** @return platform patch level (Pnn) */
	public static String getPlatformPatchLevel() { return PLATFORM_PATCH_LEVEL; }
	/** @return platform revision (empty: this build records none) */
	public static String getPlatformRevision() { return ""; }
	/** @return platform build date (yyyy-MM-dd) */
	public static String getPlatformBuildDate() { return get().buildDate; }
	/** @return platform build time (HH:mm:ss) */
	public static String getPlatformBuildTime() { return get().buildTime; }
	/** @return platform encoding */
	public static String getPlatformEncoding() { return PLATFORM_ENCODING; }

	/** @return application name (context path without slash, ROOT for the root context) */
	public static String getApplicationName() { return get().applicationName; }
	/** @return webapp context path */
	public static String getContextPath() { return get().contextPath; }
	/** @return configured application URL or null */
	public static String getApplicationURL() { return get().applicationURL; }

	/** @return server type (container family, e.g. tomcat) */
	public static String getServerType() {
		String v = getServerVendor().toLowerCase();
		return v.contains("tomcat") ? "tomcat" : v.contains("jetty") ? "jetty" : v;
	}
	/** @return server vendor (e.g. Apache Tomcat) */
	public static String getServerVendor() {
		String i = get().serverInfo;
		int p = i.indexOf('/');
		return p < 0 ? i : i.substring(0, p);
	}
	/** @return server version */
	public static String getServerVersion() {
		String i = get().serverInfo;
		int p = i.indexOf('/');
		return p < 0 ? "" : i.substring(p + 1).split(" ")[0];
	}

	/** @return base data directory (exists and is writable unless it could not be created) */
	public static String getDataDir() { return get().dataDir; }
	/** @return Git repositories base directory (default: git in the project directory) */
	public static String getGitBaseDir() { return get().gitBaseDir; }
	/** @return log4j file appender name */
	public static String getLoggerName() { return get().loggerName; }
	/** @return development dependencies (group, artifact, version) of module projects */
	public static String[][] getDevDependencies() { return DEV_DEPENDENCIES; }

	/** @return system user login */
	public static String getSystemLogin() { return SYSTEM_LOGIN; }
	/** @return designer login */
	public static String getDesignerLogin() { return DESIGNER_LOGIN; }
	/** @return web designer login */
	public static String getWebDesignerLogin() { return WEB_DESIGNER_LOGIN; }
	/** @return public user login */
	public static String getPublicLogin() { return PUBLIC_LOGIN; }
	/** @return administrators group */
	public static String getAdminGroup() { return ADMIN_GROUP; }
	/** @return rights administrators group */
	public static String getGrantAdminGroup() { return GRANT_ADMIN_GROUP; }
	/** @return users administrators group */
	public static String getUserAdminGroup() { return USER_ADMIN_GROUP; }
	/** @return public group */
	public static String getPublicGroup() { return PUBLIC_GROUP; }
	/** @return default password of new users */
	public static String getDefaultPassword() { return get().defaultPassword; }
	/** @return system module name */
	public static String getSystemModuleName() { return SYSTEM_MODULE_NAME; }
	/** @return default template name */
	public static String getDefaultTemplateName() { return DEFAULT_TEMPLATE_NAME; }
	/** @return default language code */
	public static String getDefaultLanguage() { return DEFAULT_LANGUAGE; }
	/** @return default time zone ID */
	public static String getDefaultTimezone() { return get().timezone; }
	/** @return default Excel export format: binary with POI, else html */
	public static String getDefaultExcelFormat() { return poiLibAvailable() ? "binary" : "html"; }

	/** @return interface type (DIRECT unless configured) */
	public static InterfaceType getInterfaceType() { return get().interfaceType; }
	/** @return datasource pool class name */
	public static String getDatasourceFactory() { return get().datasourceFactory; }
	/** @return whether the database may be set up at start */
	public static boolean getPlatformAutoSetup() { return get().autoSetup; }
	/** @return whether database and configuration patches are applied at start */
	public static boolean getPlatformAutoUpgrade() { return get().autoUpgrade; }
	/** @return whether the container serves websockets */
	public static boolean isWebSocketServer() { return get().webSocket; }
	/** @return whether running unit tests (no engine) */
	public static boolean isUnitTests() { return get().unitTests; }

	private static String getSystemParam(String name, String def) {
		return Grant.getSystemAdmin().getParameter(name, def);
	}

	/**
	 * Are user tokens used for a type of access
	 * <p>System parameter USE_USERTOKENS: yes/true for all types, or a list of types (e.g. UI,API)
	 * @param type access type (UI or API)
	 * @return true if used
	 */
	public static boolean useUserTokens(String type) {
		String p = getSystemParam("USE_USERTOKENS", "no").trim();
		if (isTrue(p)) return true;
		for (String t : p.split("[,; ]+"))
			if (t.equalsIgnoreCase(type)) return true;
		return false;
	}
	/** @return whether an OAuth2 provider is configured (OAUTH2_PROVIDER) */
	public static boolean useOAuth2() {
		String p = getSystemParam("OAUTH2_PROVIDER", "none").trim();
		return !p.isEmpty() && !"none".equalsIgnoreCase(p);
	}
	/** @return whether a SAML identity provider is configured (SAML_IDP_ENTITY_ID) */
	public static boolean useSAML() { return !getSystemParam("SAML_IDP_ENTITY_ID", "").trim().isEmpty(); }
	/** @return whether Crowd is configured (CROWD_URL) */
	public static boolean useCrowd() { return !getSystemParam("CROWD_URL", "").trim().isEmpty(); }
	/** @return whether an LDAP server is configured (LDAP_URL) */
	public static boolean useLDAP() { return !getSystemParam("LDAP_URL", "").trim().isEmpty(); }

	/** @return whether Apache POI is available */
	public static boolean poiLibAvailable() { return classAvailable("org.apache.poi.ss.usermodel.Workbook"); }
	/** @return whether JGit is available */
	public static boolean jgitLibAvailable() { return classAvailable("org.eclipse.jgit.api.Git"); }
	/** @return whether Apache Tika is available */
	public static boolean tikaLibAvailable() { return classAvailable("org.apache.tika.Tika"); }
	/** @return whether Apache jclouds is available */
	public static boolean jcloudsLibAvailable() { return classAvailable("org.jclouds.ContextBuilder"); }
	/** @return whether the Google APIs client is available */
	public static boolean googleapisLibAvailable() { return classAvailable("com.google.api.client.googleapis.auth.oauth2.GoogleCredential"); }
	/** @return whether the Firebase admin SDK is available */
	public static boolean googleapisFirebaseLibAvailable() { return classAvailable("com.google.firebase.FirebaseApp"); }
	/** @return whether docx4j is available */
	public static boolean docx4jLibAvailable() { return classAvailable("org.docx4j.openpackaging.packages.WordprocessingMLPackage"); }

	/**
	 * Is a name usable as an SQL table or column name: a letter then letters, digits or underscores
	 * @param name name
	 * @return true if suitable
	 */
	public static boolean isSuitableSQLName(String name) {
		return name != null && name.matches("[A-Za-z][A-Za-z0-9_]*");
	}

	private static final Set<String> SQL_RESERVED_WORDS = new HashSet<>(Arrays.asList(
		"ADD", "ALL", "ALTER", "AND", "ANY", "AS", "ASC", "BETWEEN", "BY", "CASE", "CAST", "CHECK",
		"COLUMN", "COMMENT", "CONSTRAINT", "CREATE", "CROSS", "CURRENT", "CURRENT_DATE", "CURRENT_TIME",
		"CURRENT_TIMESTAMP", "CURRENT_USER", "DATABASE", "DATE", "DEFAULT", "DELETE", "DESC", "DISTINCT",
		"DROP", "ELSE", "END", "EXCEPT", "EXISTS", "FALSE", "FETCH", "FOR", "FOREIGN", "FROM", "FULL",
		"GRANT", "GROUP", "HAVING", "IN", "INDEX", "INNER", "INSERT", "INTERSECT", "INTO", "IS", "JOIN",
		"KEY", "LEFT", "LEVEL", "LIKE", "LIMIT", "MINUS", "NATURAL", "NOT", "NULL", "NUMBER", "OF", "OFFSET",
		"ON", "OR", "ORDER", "OUTER", "PRIMARY", "REFERENCES", "REVOKE", "RIGHT", "ROW", "ROWID", "ROWNUM",
		"ROWS", "SELECT", "SESSION", "SET", "SIZE", "SYSDATE", "TABLE", "THEN", "TO", "TRIGGER", "TRUE",
		"UNION", "UNIQUE", "UPDATE", "USER", "USING", "VALUES", "VIEW", "WHEN", "WHERE", "WITH"));

	/**
	 * Is a name an SQL reserved word (of the standard or of a supported database)
	 * @param name name (any case)
	 * @return true if reserved
	 */
	public static boolean isSQLReservedWord(String name) {
		return name != null && SQL_RESERVED_WORDS.contains(name.trim().toUpperCase());
	}
}
