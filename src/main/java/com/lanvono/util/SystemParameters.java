package com.lanvono.util;

import com.lanvono.util.tools.DocuSignTool;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

/**
 * This class stores system parameters i.e. parameters that are shared by all connected users (same as system environment variables but widely
 * extended to Business Objects and their properties). It is a singleton
 */
public class SystemParameters
{
	//EasyMode
	public static final String		EASYMODE						 = "EASYMODE";
	public static final String		EASYMODE_PATCHES                 = "EASYMODE_PATCHES";
	public static final String		EASYMODE_DEFAULTAPPCODE          = "EASYMODE_DEFAULTAPPCODE";
	public static final String		EASYMODE_DEFAULTMODULENAME       = "EASYMODE_DEFAULTMODULENAME";
	public static final String		EASYMODE_DEFAULTGROUPNAME        = "EASYMODE_DEFAULTGROUPNAME";
	public static final String		EASYMODE_DEFAULTDOMAINNAME       = "EASYMODE_DEFAULTDOMAINNAME";
	public static final String		EASYMODE_CLEARCACHE              = "EASYMODE_CLEARCACHE";

	//Side MenuGroup
	public static final String		MODULE_FILTER					= "MODULE_FILTER";
	/**
	 * This is a value for MODULE_FILTER, not a key. The string differs from the constant name, so
	 * compare against the constant rather than a literal.
	 */
	public static final String		MODULE_FILTER_ALL				= "SHOWALL";

	//somes users Preferences
	public static final String		USE_OBJECT_PREFS				= "USE_OBJECT_PREFS";
	public static final String		LIST_PREFS						= "LIST_PREFS";
	public static final String		SEARCH_PREFS					= "SEARCH_PREFS";
	public static final String		ACTION_PREFS					= "ACTION_PREFS";
	public static final String		EXTRA_PREFS						= "EXTRA_PREFS";
	public static final String		SCOPE_PREFS						= "SCOPE_PREFS";
	public static final String		EDITOR_PREFS					= "EDITOR_PREFS";
	public static final String		SHORTCUT_PREFS					= "SHORTCUT_PREFS";

	//history and undo/redo
	public static final String		HISTORY							= "HISTORY";
	public static final String		MENU_TREEVIEW					= "MENU_TREEVIEW";
	public static final String		USE_UNDO_REDO					= "USE_UNDO_REDO";
	public static final String		UNDOREDO_USER					= "_UNDO_REDO_";
	public static final String		UNDOREDO_USER_POOL				= "_UNDO_REDO_POOL_";
	/**
	 * Passed by UndoRedo.undoAll and redoAll as the import name when a whole undo or redo flow is
	 * imported as one XML document.
	 */
	public static final String		UNDOREDO_PATCH					= "_UNDO_REDO_PATCH_XML_";

	//Message after Editlist or Delete Data
	public static final String		DELETELIST_MSG					= "DELETELISTMSG";
	public static final String		EDITLIST_MSG					= "EDITLISTMSG";
	public static final String		EDITLIST_DATA					= "EDITLISTDATA";

	//Message after Embedded Object Mass Update
	public static final String		EMBEDDEDOBJ_MSG					= "EMBOBJMSG";
	public static final String		EMBEDDEDOBJ_DATA				= "EMBOBJDATA";

	// For CRON Execution
	public static final String		CRON_LOCK						= "CRON_LOCK";
	public static final String		CRON_RELOAD						= "CRON_RELOAD";

	// To know when the last clearCache was execute
	public static final String		LAST_CLEAR_CACHE				= "LAST_CLEAR_CACHE";
	public static final String		USER_CLEAR_CACHE				= "USER_CLEAR_CACHE";

	// For Firebase token
	public static final String		FIREBASE_TOKENS					= "FIREBASE_TOKENS";
	

	/**
	 * All fields below are static, so every instance and every caller shares the same values.
	 * Setters store what they are given, with no range or null check.
	 */
	private static int				m_railway						= 10;

	private static boolean			m_showNavigator					= true;

	/**
	 * Directory paths stay null until their setters are called, so the matching getters can return
	 * null before setup.
	 */
	private static String			m_srcDir						= null;
	private static String			m_binDir						= null;
	private static String			m_logDir						= null;
	private static String			m_tmpDir						= null;
	private static String			m_docDir						= null;
	private static String			m_docLocalDir					= null;
	private static String			m_recyclebinDir					= null;

	private static String			m_subPackage					= null;
	/**
	 * This is the default until setDocDirMax is called. The setter accepts any long, including
	 * zero or a negative value.
	 */
	private static long				m_docDirMax						= 31998;
	private static long				m_maxUploadSize					= 100;

	private static String			m_projectDir					= null;

	private static boolean			m_useAbout						= false;
	private static String			m_windowTitle					= null;
	private static boolean			m_usePanelFilter				= false;
	private static int				m_panelCharMax					= 80;
	/**
	 * This field is still read and written by the deprecated html editor accessors. Nothing else
	 * in this class uses it.
	 */
	@Deprecated
	private static boolean			m_useHtmlEditor					= false;
	private static boolean			m_useCompletion					= false;
	private static boolean			m_useIOInterface				= true;
	private static boolean			m_useGITInterface				= true;
	private static boolean			m_useAPIInterface				= true;

	private static String			m_cacheDir						= null;
	private static String			m_contentDir					= null;
	private static String			m_externalDocsDir				= null;
	private static String			m_importDir						= null;
	private static String			m_exportDir						= null;
	private static String			m_extDocDir						= null;
	private static String			m_indexDir						= null;

	private static String			m_hashAlgorithm					= null;
	/**
	 * The deprecated getHashPassword and setHashPassword read and write this same field.
	 */
	private static String			m_hashEncoding					= null;

	private static boolean			m_logSession					= false;
	private static boolean			m_logDebug						= false;
	private static boolean			m_logInfo						= false;
	private static boolean			m_logWarn						= false;
	private static boolean			m_logError						= false;
	private static boolean			m_logFatal						= false;
	private static boolean			m_logObject						= false;
	private static boolean			m_logDocument					= false;

	private static boolean			m_convertWildCards				= false;

	/**
	 * Singleton design pattern behaviour
	 */
	private static SystemParameters	instance						= null;

	/**
	 * Constructor
	 */
	protected SystemParameters()
	{
		// Empty on purpose
	}

	/**
	 * Singleton accessor
	 * 
	 * @return Singleton instance
	 */
	public static SystemParameters getInstance()
	{
		// The instance is created on first call. All state lives in static fields, so the instance
		// carries no data and the static accessors work without it.
		if (instance == null)
		{
			instance = new SystemParameters();
		}
		return instance;
	}

	/**
	 * @deprecated Set context path (do not use)
	 * @param p Context path
	 */
	@Deprecated
	public static void setContextPath(String p)
	{
		// This only logs the deprecation. No context path is stored in this class, so
		// getContextPath always returns null.
		AppLog.deprecation(SystemParameters.class, "setContextPath", "ZZZ DO NOT USE (does nothing) ZZZ", true);
	}

	/**
	 * @deprecated Get context path (do not use)
	 * @return Context path
	 */
	@Deprecated
	public static String getContextPath()
	{
		AppLog.deprecation(SystemParameters.class, "getContextPath", "ZZZ DO NOT USE (returns null) ZZZ", true);
		return null;
	}

	/**
	 * @deprecated Set context URL (do not use)
	 * @param u Context URL
	 */
	@Deprecated
	public static void setContextURL(String u)
	{
		// This only logs; the URL passed in is discarded.
		AppLog.deprecation(SystemParameters.class, "setContextURL", "ZZZ DO NOT USE (does nothing) ZZZ", true);
	}

	/**
	 * @deprecated Get context URL (do not use)
	 * @return Context URL
	 */
	@Deprecated
	public static String getContextURL()
	{
		AppLog.deprecation(SystemParameters.class, "getContextURL", "ZZZ DO NOT USE (returns null) ZZZ", true);
		return null;
	}

	/**
	 * Get railway line Y coordinate
	 * @return Y coordinate
	 */
	public static int getRailway()
	{
		return m_railway;
	}

	/**
	 * Set railway line Y coordinate
	 * @param p Y coordinate of the railway line
	 */
	public static void setRailway(int p)
	{
		m_railway = p;
	}

	/**
	 * Get the show navigator flag
	 * @return show navigator
	 */
	public static boolean showNavigator()
	{
		return m_showNavigator;
	}

	/**
	 * Set the show navigator flag
	 * @param p show navigator
	 */
	public static void setShowNavigator(boolean p)
	{
		m_showNavigator = p;
	}

	/**
	 * Get the bean directory
	 * @return beans directory
	 * @deprecated Use getSrcDir() instead
	 */
	@Deprecated
	public static String getBeanDir()
	{
		// Bean and source directories are one value: this reads m_srcDir, and setBeanDir writes
		// it.
		AppLog.deprecation(SystemParameters.class, "getBeanDir", "getSrcDir", true);
		return getSrcDir();
	}

	/**
	 * Set the beans directory
	 * @param dir beans directory
	 * @deprecated Use setSrcDir() instead
	 */
	@Deprecated
	public static void setBeanDir(String dir)
	{
		AppLog.deprecation(SystemParameters.class, "setBeanDir", "setSrcDir", true);
		setSrcDir(dir);
	}

	/**
	 * Get the source directory
	 * @return source directory
	 */
	public static String getSrcDir()
	{
		return m_srcDir;
	}

	/**
	 * Set the source directory
	 * @param dir source directory
	 */
	public static void setSrcDir(String dir)
	{
		m_srcDir = dir;
	}

	/**
	 * Get the bin directory
	 * @return bin directory
	 */
	public static String getBinDir()
	{
		return m_binDir;
	}

	/**
	 * Set the bin directory
	 * @param dir bin directory
	 */
	public static void setBinDir(String dir)
	{
		m_binDir = dir;
	}

	/**
	 * Get the document directory
	 * @return document directory
	 */
	public static String getDocDir()
	{
		return m_docDir;
	}

	/**
	 * Set the document directory
	 * @param dir document directory
	 */
	public static void setDocDir(String dir)
	{
		m_docDir = dir;
	}

	/**
	 * Get the local document directory
	 * @return document directory
	 */
	public static String getDocLocalDir()
	{
		return m_docLocalDir;
	}

	/**
	 * Set the local document directory
	 * @param dir document directory
	 */
	public static void setDocLocalDir(String dir)
	{
		m_docLocalDir = dir;
	}

	/**
	 * Get the document maximun size
	 * @return size
	 */
	public static long getDocDirMax()
	{
		return m_docDirMax;
	}

	/**
	 * Set the document maximun size
	 * @param n size
	 */
	public static void setDocDirMax(long n)
	{
		m_docDirMax = n;
	}

	/**
	 * Get the document recycle bin directory
	 * @return recycle bin directory
	 */
	public static String getRecycleBinDir()
	{
		return m_recyclebinDir;
	}

	/**
	 * Set the document recycle bin directory
	 * @param dir recycle bin directory
	 */
	public static void setRecycleBinDir(String dir)
	{
		m_recyclebinDir = dir;
	}

	/**
	 * Get the cache directory
	 * @return cache directory
	 */
	public static String getCacheDir()
	{
		return m_cacheDir;
	}

	/**
	 * Set the cache directory
	 * @param dir cache directory
	 */
	public static void setCacheDir(String dir)
	{
		m_cacheDir = dir;
	}

	/**
	 * Get the business object subpackage
	 * @return subpackage
	 */
	public static String getSubPackage()
	{
		return m_subPackage;
	}

	/**
	 * Set the business object subpackage
	 * @param sp subpackage
	 */
	public static void setSubPackage(String sp)
	{
		// An empty value is stored as "", and anything else gets a trailing dot so a class name
		// can be appended directly: "sample" gives "sample.". Before the first call, getSubPackage
		// returns null.
		m_subPackage = Tool.isEmpty(sp) ? "" : sp + ".";
	}

	/**
	 * Get the application project directory
	 * @return project directory
	 */
	public static String getProjectDir()
	{
		return m_projectDir;
	}

	/**
	 * Set the application project directory
	 * @param dir project directory
	 */
	public static void setProjectDir(String dir)
	{
		m_projectDir = dir;
	}

	/**
	 * Get the about display setting
	 * @return about display
	 */
	public static boolean isAboutEnable()
	{
		return m_useAbout;
	}

	/**
	 * Set the about display setting
	 * @param b about display
	 */
	public static void setAbout(boolean b)
	{
		m_useAbout = b;
	}

	/**
	 * Set the window title
	 * @param t title
	 */
	public static void setWindowTitle(String t)
	{
		m_windowTitle = t;
	}

	/**
	 * Get the window title
	 * @return title
	 */
	public static String getWindowTitle()
	{
		return (m_windowTitle);
	}

	/**
	 * Get the searchbar display setting
	 * @return searchbar display
	 */
	public static boolean isPanelFilterEnable()
	{
		return m_usePanelFilter;
	}

	/**
	 * Set the searchbar display setting
	 * @param b searchbar display
	 */
	public static void setPanelFilter(boolean b)
	{
		m_usePanelFilter = b;
	}

	/**
	 * Get the panel list max characters
	 * @return maximum characters
	 */
	public static int getPanelCharMax()
	{
		return m_panelCharMax;
	}

	/**
	 * Set the panel list max characters
	 * @param n max number of characters
	 */
	public static void setPanelCharMax(int n)
	{
		m_panelCharMax = n;
	}

	/**
	 * Get the html editor display setting
	 * @return html editor display
	 * @deprecated
	 */
	@Deprecated
	public static boolean isHtmlEditorEnable()
	{
		return m_useHtmlEditor;
	}

	/**
	 * Set the html editor display setting
	 * @param b html editor display
	 * @deprecated
	 */
	@Deprecated
	public static void setHtmlEditor(boolean b)
	{
		m_useHtmlEditor = b;
	}

	/**
	 * Get the auto completion setting
	 * @return auto completion
	 */
	public static boolean isCompletionEnable()
	{
		return m_useCompletion;
	}

	/**
	 * Set the auto completion setting
	 * @param b auto completion
	 */
	public static void setCompletion(boolean b)
	{
		m_useCompletion = b;
	}

	/**
	 * Get the IO interface setting
	 * @return TRUE if IO interface is enabled
	 */
	public static boolean isIOInterfaceEnable()
	{
		return m_useIOInterface;
	}

	/**
	 * Set the IO interface setting
	 * @param b IO interface enabled
	 */
	public static void setIOInterface(boolean b)
	{
		m_useIOInterface = b;
	}

	/**
	 * Get the GIT interface setting
	 * @return TRUE if GIT interface is enabled
	 */
	public static boolean isGITInterfaceEnable()
	{
		return m_useGITInterface;
	}

	/**
	 * Set the GIT interface setting
	 * @param b GIT interface enabled
	 */
	public static void setGITInterface(boolean b)
	{
		m_useGITInterface = b;
	}

	/**
	 * Get the API interface setting
	 * @return TRUE if API interface is enabled
	 */
	public static boolean isAPIInterfaceEnable()
	{
		return m_useAPIInterface;
	}

	/**
	 * Set the API interface setting
	 * @param b API interface enabled
	 */
	public static void setAPIInterface(boolean b)
	{
		m_useAPIInterface = b;
	}

	/**
	 * Get the content directory
	 * @return content directory
	 */
	public static String getContentDir()
	{
		return m_contentDir;
	}

	/**
	 * Set the content directory
	 * @param d Content directory
	 */
	public static void setContentDir(String d)
	{
		m_contentDir = d;
	}

	/**
	 * Get the external documents directory
	 * @return External documents directory
	 */
	public static String getExternalDocsDir()
	{
		return m_externalDocsDir;
	}

	/**
	 * Set the external documents directory
	 * @param d External documents directory
	 */
	public static void setExternalDocsDir(String d)
	{
		m_externalDocsDir = d;
	}

	/**
	 * Get the import directory
	 * @return import directory
	 */
	public static String getImportDir()
	{
		return m_importDir;
	}

	/**
	 * Set the import directory
	 * @param p import directory
	 */
	public static void setImportDir(String p)
	{
		m_importDir = p;
	}

	/**
	 * Get the export directory
	 * @return export directory
	 */
	public static String getExportDir()
	{
		return m_exportDir;
	}

	/**
	 * Set the export directory
	 * @param d export directory
	 */
	public static void setExportDir(String d)
	{
		m_exportDir = d;
	}

	/**
	 * Get the extended docs directory
	 * @return extended docs directory
	 */
	public static String getExtDocDir()
	{
		return m_extDocDir;
	}

	/**
	 * Set the extended docs directory
	 * @param d extended docs directory
	 */
	public static void setExtDocDir(String d)
	{
		m_extDocDir = d;
	}

	/**
	 * Get the index directory
	 * @return index directory
	 */
	public static String getIndexDir()
	{
		return m_indexDir;
	}

	/**
	 * Set the index directory
	 * @param d index directory
	 */
	public static void setIndexDir(String d)
	{
		m_indexDir = d;
	}

	/**
	 * Get the temp directory
	 * @return temp directory
	 */
	public static String getTmpDir()
	{
		return m_tmpDir;
	}

	/**
	 * Set the temp directory
	 * @param d temp directory
	 */
	public static void setTmpDir(String d)
	{
		m_tmpDir = d;
	}

	/**
	 * Get the log directory
	 * @return log directory
	 */
	public static String getLogDir()
	{
		return m_logDir;
	}

	/**
	 * Set the log directory
	 * @param d log directory
	 */
	public static void setLogDir(String d)
	{
		m_logDir = d;
	}

	/**
	 * Get the max upload size
	 * @return max upload size
	 */
	public static long getMaxUploadSize()
	{
		return m_maxUploadSize;
	}

	/**
	 * Set the max upload size
	 * @param s max upload size
	 */
	public static void setMaxUploadSize(long s)
	{
		m_maxUploadSize = s;
	}

	/**
	 * @return the m_hashEncoding
	 * @deprecated
	 */
	@Deprecated
	public static String getHashPassword()
	{
		// This logs the deprecation, then returns the same value as getHashEncoding.
		AppLog.deprecation(SystemParameters.class, "getHashPassword", "getHashEncoding", true);
		return m_hashEncoding;
	}

	/**
	 * @param p the m_hashEncoding to set
	 * @deprecated
	 */
	@Deprecated
	public static void setHashPassword(String p)
	{
		AppLog.deprecation(SystemParameters.class, "setHashPassword", "setHashEncoding", true);
		m_hashEncoding = p;
	}
	
	/**
	 * @return the m_hashAlgorithm
	 */
	public static String getHashAlgorithm()
	{
		return m_hashAlgorithm;
	}

	/**
	 * @param a the m_hashAlgorithm to set
	 */
	public static void setHashAlgorithm(String a)
	{
		m_hashAlgorithm = a;
	}

	/**
	 * @return the m_hashEncoding
	 */
	public static String getHashEncoding()
	{
		return m_hashEncoding;
	}

	/**
	 * @param e the m_hashEncoding to set
	 */
	public static void setHashEncoding(String e)
	{
		m_hashEncoding = e;
	}
	
	/**
	 * Get log application settings
	 * @return log session
	 */
	public static boolean logSession()
	{
		return m_logSession;
	}

	/**
	 * Set log application settings
	 * @param b log session
	 */
	public static void setLogSession(boolean b)
	{
		m_logSession = b;
	}

	/**
	 * Get log debug messages settings
	 * @return log debug messages
	 */
	public static boolean logDebug()
	{
		return m_logDebug;
	}

	/**
	 * Set log debug messages settings
	 * @param b log debug messages
	 */
	public static void setLogDebug(boolean b)
	{
		m_logDebug = b;
	}

	/**
	 * Get log info messages settings
	 * @return log info messages
	 */
	public static boolean logInfo()
	{
		return m_logInfo;
	}

	/**
	 * Set log info messages settings
	 * @param b log info messages
	 */
	public static void setLogInfo(boolean b)
	{
		m_logInfo = b;
	}

	/**
	 * Get log warning messages settings
	 * @return log warning messages
	 */
	public static boolean logWarning()
	{
		return m_logWarn;
	}

	/**
	 * Set log warning messages settings
	 * @param b log warning messages
	 */
	public static void setLogWarning(boolean b)
	{
		m_logWarn = b;
	}

	/**
	 * Get log error messages settings
	 * @return log error messages
	 */
	public static boolean logError()
	{
		return m_logError;
	}

	/**
	 * Set log error messages settings
	 * @param b log error messages
	 */
	public static void setLogError(boolean b)
	{
		m_logError = b;
	}

	/**
	 * Get log fatal messages settings
	 * @return log fatal messages
	 */
	public static boolean logFatal()
	{
		return m_logFatal;
	}

	/**
	 * Set log fatal messages settings
	 * @param b log fatal messages
	 */
	public static void setLogFatal(boolean b)
	{
		m_logFatal = b;
	}

	/**
	 * Get log object operations settings
	 * @return log object operations
	 */
	public static boolean logObject()
	{
		return m_logObject;
	}

	/**
	 * Set log object operations settings
	 * @param b log object operations
	 */
	public static void setLogObject(boolean b)
	{
		m_logObject = b;
	}

	/**
	 * Get log document operations settings
	 * @return log document operations
	 */
	public static boolean logDocument()
	{
		return m_logDocument;
	}

	/**
	 * Set log document operations settings
	 * @param b log document operations
	 */
	public static void setLogDocument(boolean b)
	{
		m_logDocument = b;
	}

	/**
	 * Get the wildcard conversion setting
	 * @return TRUE if wildcards operation enabled
	 */
	public static boolean isConvertWildcards()
	{
		return m_convertWildCards;
	}

	/**
	 * Set the convert wildcards setting
	 * @param b convert wildcards
	 */
	public static void setConvertWildcards(boolean b)
	{
		m_convertWildCards = b;
	}

	/**
	 * Get system parameter object id (avoids piece of code duplication in each object)
	 * @param code Parameter code
	 * @return Parameter object ID or null if not found
	 */
	public static String getSystemParamId(String code)
	{
		// An empty code returns null without querying.
		if (Tool.isEmpty(code)) return null;
		// A cached id skips the database round trip.
		String id = m_paramIds.get(code);
		if (id == null)
		{
			// The lookup runs as system admin, so the result does not depend on the caller's
			// rights. Single quotes are doubled to keep the code inside the SQL literal: O'X
			// becomes O''X.
			id = Grant.getSystemAdmin().simpleQuery("select row_id from m_system where sys_code = '"+code.replace("'", "''")+"'");
			// Only non-empty results are cached, so an unknown code is queried again on every
			// call.
			if (!Tool.isEmpty(id)) m_paramIds.put(code, id);
		}
		return id;
	}
	/**
	 * Maps parameter code to row id. It is filled by getSystemParamId and emptied by clearCache.
	 */
	private static Map<String, String> m_paramIds = new ConcurrentHashMap<String, String>();

	/**
	 * Reset the internal cache
	 */
	public static void clearCache()
	{
		// Dropping the cached ids makes parameters added, renamed or removed since then get looked
		// up again. The DocuSign cache is reset in the same call.
		m_paramIds.clear();
		DocuSignTool.clearCache();
	}
}
