package com.lanvono.util;

import com.lanvono.util.engine.CoreCache;
import com.lanvono.util.engine.Platform;
import com.lanvono.util.tools.FileTool;
import com.lanvono.util.tools.JSONTool;
import com.lanvono.util.tools.SQLTool;
import com.lanvono.util.tools.ServiceMetrics;
import com.lanvono.util.tools.Snapshot;
import com.lanvono.util.tools.SystemTool;
import com.lanvono.webapp.websockets.Events;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;

/**
 * Application logger
 */
public final class AppLog {
	/**
	 * Explain plan enabled flag
	 */
	public static final boolean EXPLAIN_PLAN = false;

	// Application name
	private static final String APP = "LANVONO";
	/**
	 * SEP separates the fields in format and joins the stored parameters in saveLog.
	 */
	private static final String SEP = "|";

	/**
	 * Get the application log file name
	 * @return file name or null
	 */
	public static String getLogFileName() {
		Logger lg = Logger.getRootLogger();
		// The appender is looked up under the configured logger name on the root logger. The
		// result is null when no appender is registered, and the cast throws if it is not a
		// FileAppender.
		FileAppender fa = (FileAppender)lg.getAppender(Globals.getLoggerName());
		return (fa!=null ? fa.getFile() : null);
	}

	/**
	 * Read application log file content
	 * @return file content
	 */
	public static String readLogContent() {
		try {
			// Any read failure, including a null file name, returns null rather than throwing.
			return FileTool.readFile(AppLog.getLogFileName());
		} catch(Exception e) {
			return null;
		}
	}


	/**
	 * Get the administrator grant to be able to access to log events, log objects...
	 */
	private static Grant _getSystemAdmin() {
		// Returns null until the platform is initialized, and callers then skip database-based
		// logging.
		return (Platform.isInitialized() ? Grant.getSystemAdmin() : null);
	}

	/**
	 * Log something in global log file
	 * @param message Message text
	 */
	public static void globalLog(String message) {
		globalLog(message, Level.INFO, null);
	}
	
	/**
	 * Log an exception in global log file
	 * @param message Message text
	 * @param throwable An exception to log
	 */
	public static void globalLog(String message, Throwable throwable) {
		if (throwable != null) {
			globalLog(message, Level.SEVERE, throwable);
		} else if (message != null) {
			globalLog(message, Level.INFO, null);
		}
	}
	
	/**
	 * Log debug message in global log file
	 * @param message Message text
	 */
	public static void globalDebug(String message) {
		globalLog(message, Level.FINE, null);
	}

	/**
	 * Log error message in global log file
	 * @param message Message text
	 */
	public static void globalError(String message) {
		globalLog(message, Level.SEVERE, null);
	}

	/**
	 * Log warning message in global log file
	 * @param message Message text
	 */
	public static void globalWarning(String message) {
		globalLog(message, Level.WARNING, null);
	}

	/**
	 * Internal log message in global log file
	 * @param message Message text
	 * @param level Message level
	 * @param throwable An optional throwable
	 */
	private static void globalLog(String message, Level level, Throwable throwable) {
		// With no message, the throwable's message is used, and with neither the text is empty.
		String msg = message==null ? (throwable==null ? "" : throwable.getMessage()) : message;
		// If java.util.logging throws, severe messages fall back to stderr with the stack trace
		// and the others to stdout. Empty text is not printed.
		try {
			// Use Java logging mechanism
			java.util.logging.Logger.getGlobal().log(level, APP+": "+msg, throwable);
		} catch(Exception ex) {
			// Use the system standard outputs
			if (Level.SEVERE.equals(level)) {
				if (msg.length() > 0) System.err.println(msg);
				if (throwable != null) throwable.printStackTrace();
			} else {
				if (msg.length() > 0) System.out.println(msg);
			}
		}
	}

	/**
	 * Logging
	 * @param code Event code
	 * @param className Var log object Name
	 * @param method Log method
	 * @param rowId Row ID
	 * @param param Parameters
	 * @param e Exception
	 * @param g Grant
	 * @return ID of row in "m_log" table
	 */
	public static String log(String code, Class<?> className, String method, String rowId, String[] param, Throwable e, Grant g) {
		// A null class is logged under the subject "default".
		return log(code, className!=null ? className.getName() : "default", method, rowId, param, e, g);
	}

	/**
     * Logging
	 * @param code Event code
	 * @param className Var log object Name
	 * @param method Log method
	 * @param param Parameters
	 * @param e Exception
	 * @param g Grant
	 * @return ID of row in "m_log" table
	 */
	public static String log(String code, Class<?> className, String method, String [] param, Throwable e, Grant g) {
		return log(code, className!=null ? className.getName() : "default", method, "", param, e, g);
	}
	
	
    /**
     * Logging
     * @param code Event code
     * @param object Object name
     * @param method Method
     * @param rowId Row ID
     * @param param Parameters
     * @param e Exception
     * @param g Grant
     * @return ID of row in "m_log" table
     */
	public static String log(String code, String object, String method, String rowId, String[] param, Throwable e, Grant g) {
		AppLogEvent event = null;
		Grant grant = null;

		// We need an administrative grant to access to log events object.
		Grant admin = _getSystemAdmin();

		// Before the platform is initialized there is no admin grant, so the event stays null and
		// the plain logger path below is used. The event definition is always read through the
		// admin grant, while the caller's grant, or the admin when none is given, decides the
		// level checks.
		if (admin!=null) {
			grant = (g==null ? admin : g);
			event = admin.getLogEvent(code);
		}

		if (event!=null) {
			// A disabled event is dropped everywhere: logger, websocket and database.
			if (!event.isEnabled()) return null;
			switch (event.getLevel()) {
				case AppLogEvent.LEVEL_INFO: return AppLog.info(event, object, method, rowId, param, grant);
				case AppLogEvent.LEVEL_DEBUG: return AppLog.debug(event, object, method, rowId, param, grant);
				case AppLogEvent.LEVEL_WARN: return AppLog.warning(event, object, method, rowId, param, e, grant);
				case AppLogEvent.LEVEL_ERROR: return AppLog.error(event, object, method, rowId, param, e, grant);
				case AppLogEvent.LEVEL_FATAL: return AppLog.fatal(event, object, method, rowId, param, e, grant);
				// An unknown level letter is handled as debug.
				default: return AppLog.debug(event, object, method, rowId, param, grant);
			}
		} else if (!"DEBUG".equals(code)) {
			StringBuilder desc = new StringBuilder();
			if (e!=null)
				desc.append("Exception:" + e.getMessage() + "|");
			if (!Tool.isEmpty(param)) {
				desc.append("Param:");
				for (int i=0; i<param.length; i++)
					desc.append("(" + param[i] + ")");
			}

			Logger logger = Logger.getLogger(object);
			// grant is null on this path, so format falls back to the admin or system login.
			logger.info(AppLog.format(code, object, method, rowId, desc.toString(), grant));
		}
		return null;
	}


	/**
	 * Logging
	 * @param code Event code
	 * @param className Var log object Name
	 * @param method Log method
	 * @param param Parameters
	 * @param g Grant
	 * @return ID of row in "m_log" table
	 */
	public static String log(String code, Class<?> className, String method, String[] param, Grant g) {
		return log(code, className, method, param, null, g);
	}

	/**
	 * Logging
	 * @param code Event code
	 * @param className Var log object Name
	 * @param method Log method
	 * @param param Parameters
	 * @param e Exception
	 * @return ID of row in "m_log" table
	 */
	public static String log(String code, Class<?> className, String method, String[] param, Throwable e) {
		return log(code, className, method, param, e, null);
	}

	/**
     * Logging
     * @param code Event code
     * @param className Var log object Name
     * @param method Log method
     * @param param Parameters
     * @return ID of row in "m_log" table
	 */
	public static String log(String code, Class<?> className, String method, String[] param) {
		return log(code, className, method, param, null, null);
	}

	/**
	 * Logging
	 * @param className Var log object Name
	 * @param method Log method
	 * @param code Event code
	 * @return ID of row in "m_log" table
	 */
	public static String log(String code, Class<?> className, String method) {
		// The String cast selects the single-parameter overload, which turns a null parameter into
		// a null array rather than an array holding null.
		return log(code, className, method, (String)null, null, null);
	}

	/**
	 * Logging
	 * @param className Var log object Name
	 * @param method Log method
	 * @param code Event code
	 * @param g Grant
	 * @return ID of row in "m_log" table
	 */
	public static String log(String code, Class<?> className, String method, Grant g) {
		return log(code, className, method, (String)null, null, g);
	}

	/**
	 * Logging
	 * @param code Event code
	 * @param className Var log object Name
	 * @param method Log method
	 * @param param Parameters
	 * @return ID of row in "m_log" table
	 */
	public static String log(String code, Class<?> className, String method, String param) {
		// A null parameter becomes a null array, while any other value is wrapped as a
		// single-element array.
		return log(code, className, method, param==null ? null : new String[] {param}, null, null);
	}

	/**
	 * Logging
	 * @param code Event code
	 * @param className Var log object Name
	 * @param method Log method
	 * @param param Parameters
	 * @param e Exception
	 * @return ID of row in "m_log" table
	 */
	public static String log(String code, Class<?> className, String method, String param, Throwable e) {
		return log(code, className, method, param==null ? null : new String[] {param}, e, null);
	}

	/**
	 * Logging
	 * @param code Event code
	 * @param className Var log object Name
	 * @param method Log method
	 * @param param Parameters
	 * @param g Grant
	 * @return ID of row in "m_log" table
	 */
	public static String log(String code, Class<?> className, String method, String param, Grant g) {
		return log(code, className, method, param==null ? null : new String[] {param}, null, g);
	}

	/**
	 * Logging
	 * @param code Event code
	 * @param className Var log object Name
	 * @param method Log method
	 * @param g Grant
	 * @param param Parameters
	 * @param e Exception
	 * @return ID of row in "m_log" table
	 */
	public static String log(String code, Class<?> className, String method, String param, Throwable e, Grant g) {
		return log(code, className, method, param==null ? null : new String[] {param}, e, g);
	}


	/**
	 * Debug logging
	 * @param className Var log object Name
	 * @param method Log method
	 * @param str String
	 * @return ID of row in "m_log" table
	 */
	public static String debug(Class<?> className, String method, String str) {
		// str is wrapped even when null, so the event display receives an array holding null.
		return log("DEBUG", className, method, new String[] {str}, null, null);
	}

	/**
	 * Debug logging
	 * @param className Var log object Name
	 * @param method Log method
	 * @param str String
	 * @param g Grant
	 * @return ID of row in "m_log" table
	 */
	public static String debug(Class<?> className, String method, String str, Grant g) {
		return log("DEBUG", className, method, new String[] {str}, null, g);
	}


	/**
	 * Debug logging
     * @param method Method
     * @param rowId Row ID
     * @param param Parameters
	 * @param event Log event
	 * @param object Object name
	 * @param g Grant
	 * @return ID of row in "m_log" table
	 */
	private static String debug(AppLogEvent event, String object, String method, String rowId, String[] param, Grant g) {
		// Each level needs a loaded grant with that level enabled. The display text is built in
		// the grant's language, and nothing is saved when it is null.
		if (event!=null && g!=null && g.isLoaded() && g.logDebug()) {
			String str = event.getDisplay(g.getLang(), param);
			if (event.toLogger()) {
				Logger logger = Logger.getLogger(object);
				logger.debug(format(event.getCode(), object, method, rowId, str, g));
				if (Globals.isWebSocketServer()) {
					// Online logs are enabled in running platform
					Events.pushLog(AppLogEvent.LEVEL_DEBUG, formatAsJSON("DEBUG", event.getCode(), object, method, rowId, str, g, false));
				}
			}
			// Debug and info store the joined parameters. Warning, error and fatal store the
			// exception message instead, as their single parameter.
			return (event.toDB() && str!=null ? saveLog(event, object, method, rowId, str, param, g) : null);
		}
		return null;
	}


	/**
	 * Info logging
	 * @param className Var log object Name
	 * @param method Log method
	 * @param str String
	 * @param g Grant
	 * @return ID of row in "m_log" table
	 */
	public static String info(Class<?> className, String method, String str, Grant g) {
		return log("INFO", className, method, new String[] {str}, null, g);
	}

	/**
	 * Info logging
	 * @param event Event
     * @param method Method
     * @param rowId Row ID
     * @param param Parameters
	 * @param object Object name
	 * @param g Grant
	 * @return ID of row in "m_log" table
	 */
	private static String info(AppLogEvent event, String object, String method, String rowId, String[] param, Grant g) {
		if (event!=null && g!=null && g.isLoaded() && g.logInfo()) {
			String str = event.getDisplay(g.getLang(), param);
			if (event.toLogger()) {
				Logger logger = Logger.getLogger(object);
				String s = format(event.getCode(), object, method, rowId, str, g);
				logger.info(s);
				if (Globals.isWebSocketServer()) {
					// Online logs are enabled in running platform
					Events.pushLog(AppLogEvent.LEVEL_INFO, formatAsJSON("INFO", event.getCode(), object, method, rowId, str, g, true));
				}
			}
			return (event.toDB() && str!=null ? saveLog(event, object, method, rowId, str, param, g) : null);
		}
		return null;
	}


	/**
	 * Warning logging
	 * @param className Var log object Name
	 * @param method Log method
	 * @param str String
	 * @param e Exception
	 * @param g Grant
	 * @return ID of row in "m_log" table
	 */
	public static String warning(Class<?> className, String method, String str, Throwable e, Grant g) {
		return log("WARN", className, method, new String[] {str}, e, g);
	}

	/**
	 * Warning logging
	 * @param event Event
     * @param method Method
     * @param rowId Row ID
     * @param param Parameters
	 * @param e Exception
	 * @param object Object name
	 * @param g Grant
	 * @return ID of row in "m_log" table
	 */
	private static String warning(AppLogEvent event, String object, String method, String rowId, String[] param,
			Throwable e, Grant g) {
		if (event!=null && g!=null && g.isLoaded() && g.logWarning()) {
			String str = event.getDisplay(g.getLang(), param);
			if (event.toLogger()) {
				Logger logger = Logger.getLogger(object);
				logger.warn(format(event.getCode(), object, method, rowId, str, g), e);
				if (Globals.isWebSocketServer()) {
					// Online logs are enabled in running platform
					Events.pushLog(AppLogEvent.LEVEL_WARN, formatAsJSON("WARN", event.getCode(), object, method, rowId, str, g, true));
				}
			}
			// e may be null, and the stored parameter is then an empty string.
			return (event.toDB() && str!=null ? saveLog(g, event, object, method, rowId, str, e) : null);
		}
		return null;
	}


	/**
	 * Error logging
	 * @param className Var log object Name
	 * @param method Log method
	 * @param str String
	 * @param e Exception
	 * @param g Grant
	 * @return ID of row in "m_log" table
	 */
	public static String error(Class<?> className, String method, String str, Throwable e, Grant g) {
		return log("ERROR", className, method, new String[] {str}, e, g);
	}

	/**
	 * Error logging
     * @param method Method
     * @param rowId Row ID
     * @param param Parameters
	 * @param event Log event
	 * @param e Exception
	 * @param object Object name
	 * @param g Grant
	 * @return ID of row in "m_log" table
	 */
	private static String error(AppLogEvent event, String object, String method, String rowId, String[] param,
			Throwable e, Grant g) {
		if (event!=null && g!=null && g.isLoaded() && g.logError()) {
			String str = event.getDisplay(g.getLang(), param);
			if (event.toLogger()) {
				Logger logger = Logger.getLogger(object);
				logger.error(format(event.getCode(), object, method, rowId, str, g), e);
				if (Globals.isWebSocketServer()) {
					// Online logs are enabled in running platform
					Events.pushLog(AppLogEvent.LEVEL_ERROR, formatAsJSON("ERROR", event.getCode(), object, method, rowId, str, g, false));
				}
			}
			return (event.toDB() && str!=null ? saveLog(g, event, object, method, rowId, str, e) : null);
		}
		return null;
	}

	/**
	 * Fatal logging
	 * @param className Var log object Name
	 * @param method Log method
	 * @param str String
	 * @param e Exception
	 * @param g Grant
	 * @return ID of row in "m_log" table
	 */
	public static String fatal(Class<?> className, String method, String str, Throwable e, Grant g) {
		return log("FATAL", className, method, new String[] {str}, e, g);
	}

	/**
	 * Fatal logging
     * @param method Method
     * @param rowId Row ID
     * @param param Parameters
	 * @param event Log event
	 * @param e Exception
	 * @param object Object name
	 * @param g Grant
	 * @return ID of row in "m_log" table
	 */
	private static String fatal(AppLogEvent event, String object, String method, String rowId, String[] param,
			Throwable e, Grant g) {
		if (event!=null && g!=null && g.isLoaded() && g.logFatal()) {
			String str = event.getDisplay(g.getLang(), param);
			if (event.toLogger()) {
				Logger logger = Logger.getLogger(object);
				logger.fatal(format(event.getCode(), object, method, rowId, str, g), e);
				if (Globals.isWebSocketServer()) {
					// Online logs are enabled in running platform
					Events.pushLog(AppLogEvent.LEVEL_FATAL, formatAsJSON("FATAL", event.getCode(), object, method, rowId, str, g, false));
				}
			}
			return (event.toDB() && str!=null ? saveLog(g, event, object, method, rowId, str, e) : null);
		}
		return null;
	}


	/**
	 * Deprecation logging
	 * @param className Var log object Name
	 * @param oldmethod Log old method
	 * @param newmethod Log new method
	 * @param outdated Outdated deprecated method
	 * @return ID of row in "m_log" table
	 */
	public static String deprecation(Class<?> className, String oldmethod, String newmethod, boolean outdated) {
		StringBuilder s = null;
		if (outdated) {
			StackTraceElement[] sts = Thread.currentThread().getStackTrace();
			s = new StringBuilder();
			int k = 0;
			// Walking starts at index 1 to skip the getStackTrace frame itself. At most 25 frames
			// from com.lanvono classes are kept.
			for (int i=1; sts!=null && i<sts.length && k<25; i++)
				if (sts[i].getClassName().startsWith("com.lanvono")) {
					s.append((s.length()!=0 ? "\n " : "") + sts[i].getClassName() + "." + sts[i].getMethodName() + "[" + sts[i].getLineNumber() + "]");
					k++;
				}
		}
		// Outdated deprecations log under the ERROR code and plain ones under WARN, for example
		// "Deprecated method, please use newName".
		return log((outdated ? "ERROR" : "WARN"), className, oldmethod, new String[] {
				(outdated ? "Outdated deprecated":"Deprecated") + " method" +
				(!Tool.isEmpty(newmethod) ? ", please use "+newmethod : "") +
				(s!=null && !Tool.isEmpty(s) ? ", call stack: "+s.toString() : "")
		}, null, null);
	}

	/**
	 * Test if debug is enabled
	 * @return true if debug is enabled
	 */
	public static boolean isDebug() {
		try {
			Grant g = _getSystemAdmin();
			if (g==null) return false;
			return g.logDebug();
		} catch(Exception e) {
			// Never fail at this point
			return false;
		}
	}

	/**
	 * Logging session IN
	 * @param g Grant
	 * @param type Access type
	 */
	public static void logSessionIn(Grant g, String type) {
		if (g!=null && g.logSession()) {
			String s = g.getSessionId();
			// The built-in admin and public sessions are never logged.
			if (!"_SYSTEM_ADMIN_SESSION_".equals(s) && !"_SYSTEM_PUBLIC_SESSION_".equals(s))
				log("SESSION", "Logon", "login ("+type+")", "", new String[] { g.getLogin() + (!Tool.isEmpty(s) ? "/" + s : "") , "0" }, null, g);
		}
	}

	/**
	 * Logging session OUT
	 * @param g Grant
	 * @param dt Session length
	 */
	public static void logSessionOut(Grant g, long dt) {
		// Any failure is swallowed so that logging never blocks a logout.
		try {
			if (g!=null && g.logSession()) {
				String s = g.getSessionId();
				if (!"_SYSTEM_ADMIN_SESSION_".equals(s) && !"_SYSTEM_PUBLIC_SESSION_".equals(s)) {
					String time = Tool.toTime(dt);
					// Logout writes the SESSION event, then a second "audit" row holding the raw
					// duration. That row goes through saveLog directly, so it skips the grant's
					// level checks.
					log("SESSION", "Logon", "logout", "", new String[] { g.getLogin() + (!Tool.isEmpty(s) ? "/" + s : ""), time }, null, g);
					AppLogEvent event = g.getLogEvent("SESSION");
					saveLog(event, "Logon", "audit", "", time, new String[] { String.valueOf(dt) }, g);
				}
			}
		} catch(Exception e) {}
	}

	/**
	 * Logging document upload
	 * @param g Grant
	 * @param path Path
	 * @param size Size
	 */
	public static void logDocumentUpload(Grant g, String path, long size) {
		if (g!=null && g.logDocument())
			log("DOCUMENT", "DBDoc", "upload", "", new String[] { path, Long.toString(size) }, null, g);
	}

	/**
	 * Logging document download
	 * @param g Grant
	 * @param path Path
	 * @param size Size
	 */
	public static void logDocumentDownload(Grant g, String path, long size) {
		if (g!=null && g.logDocument())
			log("DOCUMENT", "DBDoc", "download", "", new String[] { path, Long.toString(size) }, null, g);
	}

	/**
	 * Logging document deleting
	 * @param g Grant
	 * @param path Path
	 */
	public static void logDocumentDelete(Grant g, String path) {
		if (g!=null && g.logDocument())
			log("DOCUMENT", "DBDoc", "delete", "", new String[] { path, "" }, null, g);
	}

	/**
	 * Logging object
	 * @param g Grant
	 * @param object Object
	 * @param method Method
	 * @param rowId Row ID
	 * @param sql SQL string
	 * @param host Host variable fields
	 * @param msg Message
	 */
	public static void logObject(Grant g, ObjectDB object, String method, String rowId, String sql,
			List<ObjectField> host, String msg) {
		// Objects are logged when the grant logs objects or the object sets LOG_SQL_USER. Objects
		// whose name contains AppLogger are always skipped, which keeps log rows from logging
		// their own writes.
		if (g!=null && (g.logObject() || object.getFlagParameter("LOG_SQL_USER") ) &&
				object.getName().indexOf("AppLogger")<0) {
			if (msg==null) msg = "";
			StringBuilder m = new StringBuilder();
			for (int i=0; host!=null && i<host.size(); i++) {
				ObjectField f = host.get(i);
				m.append("[").append(f.getValue()).append("]");
			}
			log("REPOSITORY", object.getName(), method, rowId, new String[] { msg, sql, m.toString() }, null, g);
		}
	}

	/**
	 * Log a SQL query with its host variables
	 * @param login User login (null for system queries)
	 * @param datasource Data source name or null
	 * @param sql SQL string
	 * @param host Host variable fields
	 */
	public static void logSQL(String login, String datasource, String sql, List<ObjectField> host) {
		StringBuilder m = new StringBuilder();
		for (int i=0; host!=null && i<host.size(); i++) {
			ObjectField f = host.get(i);
			m.append("[").append(f.getValue()).append("]");
		}
		// A null login marks a system query and selects SQLSYSTEM; any other login gives SQLUSER.
		String code = (login==null ? "SQLSYSTEM" : "SQLUSER");
		log(code, "DBAccess", "SQL", "query", new String[] { (datasource==null ? "" : datasource+": ") + sql, m.toString() }, null, null);
	}

	/**
	 * Log in internal table M_LOG
	 * @param g Grant
	 * @param event Event
	 * @param object Object name
	 * @param rowId Row ID
	 * @param method Method
	 * @param dump Dump
	 * @param param Parameters
	 * @return ID of row created in M_LOG table
	 */
	private static String saveLog(AppLogEvent event, String object, String method, String rowId, String dump, String[] param, Grant g) {

		if (g!=null && g.isLoaded() && event!=null && event.isEnabled() && event.toDB()) {

			int depth = event.getDepth();
			// A depth of 0 turns off database storage for the event, even when toDB is set.
			if (depth==0) return null;

			// Preserve not null values
			if (object==null) object = "";
			if (rowId==null) rowId = "";
			if (method==null) method = "";
			if (dump==null) dump = "";

			// Filter some things that can not be saved in database
			if (object.indexOf("AppLog")>=0) return null;
			if (object.indexOf("DBAccess")>=0) return null;
			// Dumps that mention AppLog or the m_log table are dropped, except for the pageperf
			// method.
			if (!"pageperf".equals(method)) {
				if (dump.indexOf("AppLog")>=0) return null;
				if (dump.indexOf(" m_log ")>=0) return null;
			}

			// When the grant lacks create rights on AppLogger, the right is added only for this
			// write. The finally block removes it only if it was added here, so a grant that
			// already had the right keeps it.
			boolean bCreate = g.accessCreate("AppLogger");
			if (!bCreate)
				g.addAccessCreate("AppLogger");

			ObjectDB appLogger = g.getTmpObject("AppLogger");
			// Every step from resetValues to create and getRowId must stay inside this block. The
			// temporary AppLogger object is shared, so another thread could overwrite its field
			// values between the reset and the insert.
			synchronized(appLogger) { // avoid concurrent access to one global object
				try {
					StringBuilder p = new StringBuilder();
					for (int i=0; param!=null && i<param.length; i++) {
						// Parameters are joined with SEP, so a parameter that itself contains "|"
						// cannot be told apart when reading log_dump2 back.
						if (i>0) p.append(SEP);
						p.append(param[i]);
					}

					appLogger.resetValues(true, ObjectField.DEFAULT_ROW_ID);
					appLogger.setFieldValue("log_user", g.getLogin());
					appLogger.setFieldValue("log_date", Tool.getCurrentDateTime());
					appLogger.setFieldValue("log_event_id", event.getId());
					appLogger.setFieldValue("log_subject", object);
					appLogger.setFieldValue("log_method", method);
					appLogger.setFieldValue("log_row_id", rowId);
					// log_platform is looked up as optional and is filled only when the field
					// exists.
					ObjectField pf = appLogger.getField("log_platform", false);
					if (pf!=null) pf.setValue(Platform.getEndPointURL());
					ObjectField dump1 = appLogger.getField("log_dump1");
					ObjectField dump2 = appLogger.getField("log_dump2");

					dump1.setValue(dump, dump1.getSize());
					dump2.setValue(p.toString(), dump2.getSize());

					// A job ID is recorded only when the caller runs on a CronJob thread, and
					// never for SESSION events. A null job ID is stored as an empty string.
					Thread thread = Thread.currentThread();
					if (thread instanceof CronJob) {
						ObjectField f = appLogger.getField("log_job_id", false);
						if (f!=null && !"SESSION".equals(event.getCode())) {
							String jobId = ((CronJob)thread).getJobId();
							f.setValue(jobId!=null ? jobId : "");
						}
					}
	
					appLogger.create();

					// Count retention keeps the newest depth rows for this event, assuming row_id
					// grows with insertion order. The IDs are read newest first, so with depth 3
					// and rows 10,9,8,7,6, v.get(3) is 7 and deleting row_id<=7 leaves 10, 9 and
					// 8. With depth rows or fewer, nothing is deleted.
					if (event.isLimitedbyCount()) {
						List<String[]> v = g.query("select row_id from m_log where log_event_id=" + event.getId() + " order by row_id desc");
						if (depth<v.size())
							g.update("delete from m_log where log_event_id=" + event.getId() + " and row_id<=" + v.get(depth)[0]);
					} else if (event.isLimitedByDays()) {
						// Day retention deletes this event's rows dated before midnight of the
						// date given by shifting today by depth days. The date is bound as a host
						// variable, not concatenated into the SQL.
						String dt = Tool.shiftDays(Tool.getCurrentDate(), depth) + " 00:00:00";
						ArrayList<ObjectField> hosts = new ArrayList<>();
						hosts.add(new ObjectField(5, dt));
						g.update("delete from m_log where log_event_id=" + event.getId() + " and log_date<?", hosts);
					}

					return appLogger.getRowId();
				} catch (Exception e) {
					AppLog.globalLog("Unable to save log in table m_log", e);
					return null;
				} finally {
					if (!bCreate)
						g.delAccessCreate("AppLogger");
				}
			}
		}
		return null;
	}

	/**
	 * Log in internal table M_LOG
	 * @param g Grant
	 * @param event Event
	 * @param object Object name
	 * @param rowId Row ID
	 * @param method Method
	 * @param dump Dump
	 * @param e Exception
	 * @return ID of row created in M_LOG table
	 */
	private static String saveLog(Grant g, AppLogEvent event, String object, String method, String rowId, String dump, Throwable e) {
		String p = (e == null ? "" : e.getMessage());
		return saveLog(event, object, method, rowId, dump, new String[] {p}, g);
	}

	/**
	 * Format message to log in document
	 * @param code Event code
	 * @param object Object name
	 * @param method Method
	 * @param rowId Row ID
	 * @param desc Description
	 * @param g Grant
	 * @return Formatted message
	 */
	public static String format(String code, String object, String method, String rowId, String desc, Grant g) {
		Grant admin = _getSystemAdmin();
		String url = Platform.getEndPointURL();
		StringBuilder s = new StringBuilder();
		s.append(AppLog.APP)
			.append(SEP).append(url==null ? "" : url)
			.append(SEP).append(Globals.getContextPath())
			.append(SEP).append(code==null ? "" : code)
			.append(SEP).append(g==null ? (admin==null ? Globals.getSystemLogin() : admin.getLogin()) : g.getLogin())
			.append(SEP).append(object==null ? "" : object)
			.append(SEP).append(method==null ? "" : method)
			.append(SEP).append(rowId==null ? "" : rowId)
			.append(SEP).append(desc==null ? "" : desc);
		return s.toString();
	}

	/**
	 * Format message to log in JSON
	 * @param level Level
	 * @param code Event code
	 * @param object Object name
	 * @param method Method
	 * @param rowId Row ID
	 * @param desc Description
	 * @param g Grant
	 * @param limitSize Limit the description size
	 * @return JSON formatted message
	 */
	public static String formatAsJSON(String level, String code, String object, String method, String rowId, String desc, Grant g, boolean limitSize) {
		StringBuilder s = new StringBuilder();

		if (desc==null) desc = "";
		// Only descriptions longer than max are cut. With limitSize and 2000 characters, the
		// result is the first 1023 characters plus "(...)", 1028 in total.
		final int max = limitSize ? 1024 : 1024*1024;

		if (desc.length()>max)
			desc = desc.substring(0, max-1)+"(...)";
		
		// The level key is always written. Other keys are omitted when empty, and login is written
		// only when a grant is given.
		s.append("{");
		s.append(JSONTool.jsonStringDeclaration("level", level));
		if (!Tool.isEmpty(code))
			s.append(",").append(JSONTool.jsonStringDeclaration("event", code));
		if (g!=null)
			s.append(",").append(JSONTool.jsonStringDeclaration("login", g.getLogin()));
		
		if (!Tool.isEmpty(object))
			s.append(",").append(JSONTool.jsonStringDeclaration("object", object));
		if (!Tool.isEmpty(method))
			s.append(",").append(JSONTool.jsonStringDeclaration("method", method));
		if (!Tool.isEmpty(rowId))
			s.append(",").append(JSONTool.jsonStringDeclaration("rowid", rowId));
		if (!Tool.isEmpty(desc))
			s.append(",").append(JSONTool.jsonStringDeclaration("desc", desc));
		
		s.append("}");
		return s.toString();
	}

	/**
	 * Log with an existing output stream
	 * @param g Grant
	 * @param out Output stream or null
	 * @param code Code of the log
	 * @param lineNumber Line number
	 * @param log Message
	 */
	public static void log(Grant g, PrintWriter out, String code, long lineNumber, String log) {
		if (log==null || out==null || g==null) return;

		AppLogEvent event = g.getLogEvent(code);
		if (event==null || !event.isEnabled()) return;

		char level = event.getLevel();
		// A debug line needs debug on the system admin grant as well as on the caller's grant. The
		// other levels check only the caller's grant.
		if (level==AppLogEvent.LEVEL_DEBUG && !AppLog.isDebug()) return;

		//the level of log is enabled in the Grant Level
		if (level==AppLogEvent.LEVEL_DEBUG && !g.logDebug()) return;
		if (level==AppLogEvent.LEVEL_INFO && !g.logInfo()) return;
		if (level==AppLogEvent.LEVEL_WARN && !g.logWarning()) return;
		if (level==AppLogEvent.LEVEL_ERROR && !g.logError()) return;
		if (level==AppLogEvent.LEVEL_FATAL && !g.logFatal()) return;

		out.println(AppLog.format(level, lineNumber, log));
		out.flush();

		// The event code is passed as the subject and a null row ID, which saveLog stores as an
		// empty string.
		if (event.toDB()) saveLog(event, code, "", null, log, null, g);
	}


	/**
	 * This function creates one SimpleDateFormat instance
	 * @return SimpleDateFormat
	 */
	public static SimpleDateFormat getDatetimeFormat() {
		// A new instance is returned on each call because SimpleDateFormat is not thread-safe and
		// must not be shared.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");
	}

	/**
	 * Format
	 * @param level Level
	 * @param lineNumber Line number
	 * @param log Message
	 * @return Formatted message
	 */
	public static String format(char level, long lineNumber, String log) {
		StringBuilder msg = new StringBuilder();
		msg.append(getDatetimeFormat().format(new Date())).append(" ");

		// Labels are padded to six characters so the columns line up. Any letter other than I, W,
		// E or F prints as DEBUG.
		if (level==AppLogEvent.LEVEL_INFO)
			msg.append("INFO  ");
		else if (level==AppLogEvent.LEVEL_WARN)
			msg.append("WARN  ");
		else if (level==AppLogEvent.LEVEL_ERROR)
			msg.append("ERROR ");
		else if (level==AppLogEvent.LEVEL_FATAL)
			msg.append("FATAL ");
		else
			msg.append("DEBUG ");

		msg.append("[").append(Globals.getContextPath()).append("] ");

		// The line prefix appears only for positive line numbers, so 0 or a negative value omits
		// it.
		if (lineNumber>0) msg.append("line "+lineNumber+": ");
		msg.append(log);

		return msg.toString();
	}

	/**
	 * Log memory usage
	 * @return null
	 */
	public static String logMemory() {
		SystemTool.SystemInfo info = SystemTool.jvmMemory();
		String[] p = new String[] {
			String.valueOf(info.heapFreeSize),
			String.valueOf(info.heapMaxSize),
			String.valueOf(info.heapSize),
			String.valueOf(info.totalFreeMemory)
		};
		log("MEMORY", Tool.class, "logMemory", p);
		return null;
	}

	/**
	 * Log memory cache usage
	 * @return null
	 */
	public static String logMemoryCache() {
		SystemTool.SystemInfo info = SystemTool.cacheInfo();
		if (info == null) return null;
		String[] p = new String[] {
			String.valueOf(info.cacheObject),
			String.valueOf(info.cacheObjectMax),
			String.valueOf(info.cacheGrant),
			String.valueOf(info.cacheGrantMax),
			String.valueOf(info.cacheProcess),
			String.valueOf(info.cacheProcessMax)
		};
		log("MEMCACHE", Tool.class, "logMemoryCache", p);
		return null;
	}

	/**
	 * Log disk usage for data disk
	 * @return null
	 */
	public static String logMemoryDisk() {
		SystemTool.SystemInfo info = SystemTool.diskInfo();
		String[] p = new String[] {
			String.valueOf(info.diskTotal),
			String.valueOf(info.diskFree),
			String.valueOf(info.diskUsable)
		};
		log("MEMDISK", Tool.class, "logMemoryDisk", p);
		return null;
	}

	/**
	 * Log disk usage for documents
	 * @return null
	 */
	public static String logMemoryDoc() {
		SystemTool.SystemInfo info = SystemTool.docInfo();
		String[] p = new String[] {
			"0",
			String.valueOf(info.dirDBDocSize),
			String.valueOf(info.dirBinSize),
			String.valueOf(info.dirIndexSize),
			String.valueOf(info.dirTmpSize)
		};
		log("MEMDOC", Tool.class, "logMemoryDoc", p);
		return null;
	}

	/**
	 * Log session counts
	 * @return null
	 */
	public static String logMemorySession() {
		int auth = Platform.countSessions(false, true);
		int unique = Platform.countUniqueSessions().size();
		int pub = Platform.countSessions(true, false);
		String[] p = new String[] {
			String.valueOf(auth),
			String.valueOf(unique),
			String.valueOf(pub)
		};
		log("MEMSESSION", Tool.class, "logMemorySession", p);
		return null;
	}

	// Thread times
	private static SystemTool.ThreadTimes m_threadTimes = null;

	/**
	 * Log memory usage for system
	 * @return null
	 */
	public static String logSystem() {
		try {
			SystemTool.ThreadTimes times = SystemTool.getThreadTimes();
			// The first call only stores a baseline and logs nothing. Ratios need two samples.
			if (m_threadTimes == null) {
				// Initialization done at first call
				m_threadTimes = times;
				return null;
			}
			// Avoid inconsistent values with concurrent calls
			synchronized(AppLog.class) {
				// The CPU, user and Lanvono figures are deltas divided by the elapsed time. For
				// example, dt 1000 with 250 of CPU time gives 0.25. Negative ratios are clamped to
				// 0.
				long dt = times.time - m_threadTimes.time;
				// With no elapsed time, the baseline is kept and neither the metrics nor the
				// snapshot are updated.
				if (dt <= 0) return null; // To avoid division by 0
				SystemTool.ClassCount cc = SystemTool.getClassCount();
				long dAllCpu = times.allCpuTime - m_threadTimes.allCpuTime;
				long dAllUsr = times.allUserTime - m_threadTimes.allUserTime;
				long dSptUsr = times.lanvonoTime - m_threadTimes.lanvonoTime;
				double cpu = Math.max(0, (double)dAllCpu / (double)dt);
				double usr = Math.max(0, (double)dAllUsr / (double)dt);
				double spt = Math.max(0, (double)dSptUsr / (double)dt);
				String[] p = new String[] {
					String.valueOf(cpu),
					String.valueOf(usr),
					String.valueOf(spt),
					String.valueOf(times.threadsCount),
					String.valueOf(cc.loaded),
					String.valueOf(cc.unloaded)
				};
				// The baseline moves forward only after a successful computation, so each row
				// covers the interval since the previous logged call.
				m_threadTimes = times; // Save times and values
				log("MEMCPU", Tool.class, "logMemoryCPU", p);
			}
			Snapshot.update();
			ServiceMetrics.update();
			return null;
		} catch(Exception e) {
			AppLog.error(Tool.class, "LogSystem", "Error in log", e, null);
			return null;
		}
	}

	/**
	 * Log SQL usage
	 * @return Null
	 */
	public static String logSQL() {
		// Logging SQL metrics
		SQLTool.Metrics m = SQLTool.getMetrics();
		String[] p = new String[] {
			String.valueOf(m.queryPerSec),
			String.valueOf(m.timePerQuery),
			String.valueOf(m.countSelectUser),
			String.valueOf(m.countUpdateUser),
			String.valueOf(m.countSelectSystem),
			String.valueOf(m.countUpdateSystem)
		};
		log("MEMSQL", Tool.class, "logSql", p);
		m.clear();
		// Logging top SQL queries
		List<SQLTool.TopSQL> tops = SQLTool.getTopSQL();
		for (int i = 0; i < tops.size(); i++) {
			SQLTool.TopSQL top = tops.get(i);
			// Each top query is logged once, and the returned row ID marks it as done. When log
			// returns null, for example because the event is not stored, the query is logged again
			// on the next call.
			if (Tool.isEmpty(top.logId)) {
				p = new String[] {
					top.date,
					String.valueOf(top.time),
					top.sql
				};
				top.logId = log("MEMSQLTOP", Tool.class, "logSqlTop", p);
			}
		}
		return null;
	}

	// Clearing API

	/**
	 * Clear logs
	 * @param logCode Event code (log event filtering)
	 * @param platform Platform filter (null means all platforms)
	 */
	public static void clearLogs(String logCode, String platform) {
		Grant g = _getSystemAdmin();
		if (g==null) return;
		String id = null;
		try {
			// A missing cache entry yields null and the getId call throws. That sends the lookup
			// to the m_log_event table.
			id = CoreCache.getInstance().getLogEvents().get(logCode).getId();
		} catch(Exception e) {
			// Event not found in cache: get its ID by running a query
			id = g.simpleQuery("select row_id from m_log_event where lev_code='"+(logCode==null ? null : Tool.toSQL(logCode))+"'");
		}
		// Nothing is deleted when the event ID cannot be resolved.
		if (!Tool.isEmpty(id)) {
			String sql = "delete from m_log where log_event_id="+id;
			if (!Tool.isEmpty(platform)) sql += " and log_platform='"+Tool.toSQL(platform)+"'";
			g.update(sql);
		}
	}

	/**
	 * Clear all logs
	 * @param platform Platform filter (null means all platforms)
	 */
	public static void clearAllLogs(String platform) {
		Grant g = _getSystemAdmin();
		if (g==null) return;
		// Without a platform filter, truncate is tried first and any failure is ignored. The
		// delete below still runs, so rows are removed even when truncate is refused.
		if (Tool.isEmpty(platform)) try { g.update("truncate table m_log"); } catch(Exception e) {} // Optimization
		String sql = "delete from m_log";
		if (!Tool.isEmpty(platform)) sql += " where log_platform='"+Tool.toSQL(platform)+"'";
		g.update(sql);
	}


	// Platforms API

	/**
	 * List logged platforms
	 * @return Platform names or null
	 */
	public static String[] listPlatforms() {
		return listPlatforms(null, null);
	}

	/**
	 * List logged platforms
	 * @param beginDate Begin date (null for no filter)
	 * @param endDate End date (null for no filter)
	 * @return Platform names or null
	 */
	public static String[] listPlatforms(String beginDate, String endDate) {
		Grant g = _getSystemAdmin();
		if (g==null)
			return null;

		ArrayList<ObjectField> h = new ArrayList<>(2);
		String sql = "select distinct log_platform from m_log where ";
		// "1=1" keeps the where clause valid when there is no begin date, so the end-date
		// condition can always start with "and". Both dates are bound as host variables.
		if (!Tool.isEmpty(beginDate)) {
			sql += " log_date>=? ";
			h.add(new ObjectField(5, beginDate));
		} else
			sql += " 1=1 ";
		if (!Tool.isEmpty(endDate)) {
			sql += " and log_date<=? ";
			h.add(new ObjectField(5, endDate));
		}
		sql += " order by log_platform";
		List<String[]> v = g.query(sql, h);
		// No logged platform gives null, not an empty array.
		if (Tool.isEmpty(v)) return null;
		String[] list = new String[v.size()];
		for (int i = 0; i < v.size(); i++)
			list[i] = v.get(i)[0];
		return list;
	}

}
