package com.lanvono.webapp;

import com.lanvono.objects.System.User;
import com.lanvono.util.AppLog;
import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.ScriptInterpreter;
import com.lanvono.util.Tool;
import com.lanvono.util.engine.Platform;
import com.lanvono.util.tools.ALMTestTool;
import com.lanvono.util.tools.JSONTool;
import com.lanvono.util.tools.LicenseTool;
import com.lanvono.util.tools.Parameters;
import com.lanvono.util.tools.ServiceMetrics;
import com.lanvono.util.tools.SystemTool;
import com.lanvono.webapp.servlets.GitServlet;
import com.lanvono.webapp.servlets.IOServlet;
import com.lanvono.webapp.tools.ServletParameters;
import com.lanvono.webapp.tools.ServletTool;

import java.sql.DatabaseMetaData;
import java.util.Date;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

/**
 * Static helpers for cache resets, the health check report, and JavaScript snippets that the web
 * pages run.
 */
public class Application {

	
	public static final int HEALTHCHECK_FORMAT_TEXT =	0;
	public static final int HEALTHCHECK_FORMAT_JSON =	1;
	public static final int HEALTHCHECK_FORMAT_HTML =	2;

	/**
	 * Reset system cache
	 * @param session Sesion
	 * @param invalidateSessions Invalidate sessions
	 * @param memory Release memory
	 * @param core Clear core cache
	 */
	public static void resetCache(HttpSession session, boolean invalidateSessions, boolean memory, boolean core) {
		if (session != null) {				// If session specified
			Enumeration<String> att = session.getAttributeNames();
			while (att.hasMoreElements()) {
				String key = att.nextElement();
				Object o = session.getAttribute(key);
				// Database objects are dropped from the session; index and treeview objects are
				// kept and only their caches are cleared.
				if (o instanceof ObjectDB) // Object not refreshable => remove from the session
					session.removeAttribute(key);
				else if (o instanceof ObjectIndex)
					((ObjectIndex)o).clearCache();
				else if (o instanceof ObjectTreeview)
					((ObjectTreeview)o).clearCache();
				// Others objects get refreshed by the reinit
			}
			// Reset nav
			session.removeAttribute("theNav");
		}

		// Runs before the grant reinits below, so those grants are rebuilt after the system caches
		// are cleared.
		SystemTool.resetCache(memory, core, invalidateSessions, true, 2); // resets even if invalidating all sessions

		// When all sessions are invalidated, the current session's grants are not reinitialised.
		if (!invalidateSessions && session != null) {
			Grant g = ServletTool.getGrant(session);
			if (g != null)
				g.reinit(g.getLogin(), g.getSessionId(), g.getEndpoint(), true, null, null);
			Grant p = ServletTool.getPublicGrant(session);
			if (p != null)
				p.reinit(p.getLogin(), p.getSessionId(), p.getEndpoint(), true, null, null);
			// The io and git grants pass false as the fourth reinit argument, unlike the
			// main, public and API grants.
			Grant io = (Grant)session.getAttribute(IOServlet.GRANT_ATTRIBUTE_NAME);
			if (io != null)
				io.reinit(io.getLogin(), io.getSessionId(), io.getEndpoint(), false, null, null);
			Grant git = (Grant)session.getAttribute(GitServlet.GRANT_ATTRIBUTE_NAME);
			if (git != null)
				git.reinit(git.getLogin(), git.getSessionId(), git.getEndpoint(), false, null, null);
			@SuppressWarnings("unchecked")
			ConcurrentHashMap<String, Grant> wsg = (ConcurrentHashMap<String, Grant>) session.getAttribute("apiGrants");
			if (wsg != null)
				for (String t : wsg.keySet()) {
					Grant api = wsg.get(t);
					if (api != null)
						api.reinit(api.getLogin(), api.getSessionId(), api.getEndpoint(), true, null, null);
				}
			HTMLPage p2 = ServletTool.getPage(session);
			if (p2 != null) p2.setGrant(null); // Reset grant link in page to avoid various context issues
		}
	}

	/**
	 * Reset system cache for specified grant
	 * @param g Grant
	 */
	public static void resetCache(Grant g) {
		// A null grant is ignored.
		if (g == null) return;

		// Locks the grant so a concurrent request on it does not run during the clear and reinit.
		synchronized (g) {
			String login = g.getLogin();
			// These attributes are cleared by login, for the user of this grant.
			Platform.clearAttribute("theIndex", login); // Grant index object
			Platform.clearAttribute("theTreeview", login); // Grant treeview object
			Platform.clearAttribute("theNav", login); // Grant nav tree model

			SystemTool.resetCache(login, false, true); // Reset grant cache
			g.reinit(login, g.getSessionId(), g.getEndpoint(), true, null, null); // Reinit grant

			if (g instanceof Grant) {
				HttpSession session = g.getSession(); // Session attach to grant
				HTMLPage p = ServletTool.getPage(session); // Page attach to session
				if (p != null) p.setGrant(null); // Reset grant link in page to avoid various context issues
			}
		}
	}

	/**
	 * Reset system cache for specified object
	 * @param objectName Object name
	 */
	public static void resetCache(String objectName) {
		// An empty or null object name is a no-op.
		if (Tool.isEmpty(objectName)) return;
		SystemTool.resetCacheObject(objectName, null);
	}

	/**
	 * Get client grant
	 * @return Grant
	 */
	@Deprecated
	public static Grant getClientGrant(String login, String pwd, boolean mustAuthenticate) {
		// Always returns null; the arguments are ignored.
		AppLog.deprecation(Application.class, "getClientGrant", "none", true);
		return null;
	}

	/**
	 * Refresh Undo/Redo in view
	 * @param g Grant
	 * @return JS
	 */
	public static String refreshUndoRedo(Grant g) {
		// Returns "" when g is null or nothing needs refreshing.
		String js = "";
		if (g != null && "gadget".equals(g.getParameter("EASYMODE_PATCHES")))
			js += "window.parent.$('#refreshpatch').click(); ";
		if (g != null && g.getObjectParameter("_UNDO_REDO_") != null) {
			js += "try { Lanvono.UndoRedo.refreshUI(); } catch (e) {}; ";
			// The flag is removed once the script is produced, so the undo/redo refresh runs only
			// once.
			g.removeParameter("_UNDO_REDO_");
		}
		return js;
	}

	/**
	 * Get format constant from string
	 * @param format String
	 * @return Format
	 */
	public static int heathCheckFormat(String format) {
		int f = HEALTHCHECK_FORMAT_TEXT;
		if (format == null) format = "";
		format = format.trim().toLowerCase();
		// Maps to HTML for "html" or any value Tool.isTrue accepts, and to JSON for "json". Null,
		// empty or anything else gives TEXT. Case and surrounding spaces are ignored, so " JSON "
		// gives JSON.
		if (Tool.isTrue(format) || "html".equals(format))
			f = HEALTHCHECK_FORMAT_HTML;
		else if ("json".equals(format))
			f = HEALTHCHECK_FORMAT_JSON;
		return f;
	}

	/**
	 * Generate health check report
	 * @param g Grant
	 * @param full Full report (license check and extra information)
	 * @param format Format
	 * @param serverInfo Server info
	 * @param contextURL Context URL
	 * @param debug Debug info
	 * @return String
	 */
	public static String healthCheck(Grant g, boolean full, int format, String serverInfo, String contextURL, String debug) throws Exception {
		StringBuilder t = new StringBuilder();
		// Start time is taken before the database queries, so Elapsed Time includes them.
		long t1 = new Date().getTime();

		// DB checks
		String sd = Tool.getCurrentDateTime();
		String dd = g.getDBDate();
		String users = g.simpleQuery("select count(*) from m_user");
		// An empty count result stops the check with an exception before any output is built.
		if (users.length() == 0)
			throw new Exception("Database access fault");

		// License check
		int nl = User.getNbLicensedUsers();
		// The license is only enforced for a full report; the licensed user count is read in both
		// cases.
		if (full && !LicenseTool.isLicensed())
			throw new Exception("Invalid license key");

		// System info (also gives in-memory cache info)
		SystemTool.SystemInfo system = SystemTool.getInfo(true, true, full, true);

		// Result generation
		if (format == HEALTHCHECK_FORMAT_HTML) { // HTML
			t.append("<h1>Status: OK</h1>");
			t.append("<table>");
		} else
		if (format == HEALTHCHECK_FORMAT_JSON) // JSON
			t.append("{");

		// Separator written after every entry except the last of each group, so JSON groups never
		// end with a trailing comma. It is empty for text and HTML, where entries end themselves.
		String s = format == HEALTHCHECK_FORMAT_JSON ? "," : "";

		// The debug group closes with "},", so it must come before the other groups; every JSON
		// group except the final one ends that way.
		if (debug != null) {
			t.append(formatTitle("Debug", format));
			if (format == HEALTHCHECK_FORMAT_JSON) t.append(":{");
			t.append(formatInfo("Debug", debug, format, null));
			if (format == HEALTHCHECK_FORMAT_JSON) t.append("},");
		}

		t.append(formatTitle("Platform", format));
		if (format == HEALTHCHECK_FORMAT_JSON) t.append(":{");
		t.append(formatInfo("Status", "OK", format, null) + s);
		t.append(formatInfo("Version", Globals.getPlatformVersion()+"."+Globals.getPlatformPatchLevel(), format, null) + s);
		String rev = Globals.getPlatformRevision();
		t.append(formatInfo("Built On", Globals.getPlatformBuildDate()+" "+Globals.getPlatformBuildTime()+(!Tool.isEmpty(rev) ? " (revision " + rev + ")" : ""), format, null) + s);
		t.append(formatInfo("Encoding", Globals.getPlatformEncoding(), format, null) + s);
		t.append(formatInfo("Endpoint IP", Platform.getEndpointHostIP(), format, null) + s);
		t.append(formatInfo("Endpoint URL", Platform.getEndPointURL(), format, null) + s);
		t.append(formatInfo("Time Zone", Globals.getDefaultTimezone(), format, null) + s);
		t.append(formatInfo("System Date", sd, format, null));
		if (format == HEALTHCHECK_FORMAT_JSON) t.append("},");

		t.append(formatTitle("Application", format));
		if (format == HEALTHCHECK_FORMAT_JSON) t.append(":{");
		t.append(formatInfo("Application Version", g.getVersion() ,format, null) + s);
		t.append(formatInfo("Context Path", Globals.getContextPath() ,format, null) + s);
		t.append(formatInfo("Context URL", contextURL ,format, null) + s);
		// Session details are omitted for system admins.
		if (!g.isSystemAdmin()) {
			t.append(formatInfo("Session Login", g.getLogin(), format, null) + s);
			t.append(formatInfo("Session ID", g.getSessionId(), format, null) + s);
			t.append(formatInfo("Session User Agent", g.getUserAgent(), format, null) + s);
		}
		t.append(formatInfo("Active Sessions", Long.valueOf(Platform.countSessions()), format, null) + s);
		t.append(formatInfo("Enabled Users", Long.valueOf(nl), format, null) + s);
		// The count is returned as a string and parsed here, so it is emitted as a JSON number.
		t.append(formatInfo("Total Users", Long.valueOf(users), format, null) + s);
		String ll = g.simpleQuery("select max(l.log_date) from m_log l, m_log_event e where l.log_event_id = e.row_id and e.lev_code = 'SESSION' and l.log_subject = 'Logon' and l.log_method like 'login%';");
		t.append(formatInfo("Last Login Date", ll, format, null));
		if (format == HEALTHCHECK_FORMAT_JSON) t.append("},");

		t.append(formatTitle("Server", format));
		if (format == HEALTHCHECK_FORMAT_JSON) t.append(":{");
		t.append(formatInfo("Server Info", serverInfo, format, null) + s);
		t.append(formatInfo("Server Type", Globals.getServerType(), format, null) + s);
		t.append(formatInfo("User", System.getProperty("user.name"), format, null));
		if (format == HEALTHCHECK_FORMAT_JSON) t.append("},");

		t.append(formatTitle("OS", format));
		if (format == HEALTHCHECK_FORMAT_JSON) t.append(":{");
		t.append(formatInfo("Name", System.getProperty("os.name"), format, null) + s);
		t.append(formatInfo("Architecture", System.getProperty("os.arch"), format, null) + s);
		t.append(formatInfo("Version", System.getProperty("os.version"), format, null) + s);
		t.append(formatInfo("System Encoding", Globals.DEFAULT_SYSTEM_ENCODING, format, null));
		if (format == HEALTHCHECK_FORMAT_JSON) t.append("},");

		t.append(formatTitle("Disk", format));
		if (format == HEALTHCHECK_FORMAT_JSON) t.append(":{");
		t.append(formatInfo("Disk Free", Long.valueOf(system.diskFree), format, "Mb") + s);
		t.append(formatInfo("Disk Usable", Long.valueOf(system.diskUsable), format, "Mb") + s);
		t.append(formatInfo("Disk Total", Long.valueOf(system.diskTotal), format, "Mb"));
		if (format == HEALTHCHECK_FORMAT_JSON) t.append("},");

		t.append(formatTitle("Java VM", format));
		if (format == HEALTHCHECK_FORMAT_JSON) t.append(":{");
		t.append(formatInfo("Version", System.getProperty("java.version"), format, null) + s);
		t.append(formatInfo("Vendor", System.getProperty("java.vendor"), format, null) + s);
		t.append(formatInfo("VM Name", System.getProperty("java.vm.name"), format, null) + s);
		t.append(formatInfo("VM Version", System.getProperty("java.vm.version"), format, null) + s);

		// Script engine info
		ScriptInterpreter scr = g == null ? null : g.getScriptInterpreter();
		if (scr != null) {
			t.append(formatInfo("Script Engine", scr.getEngineName(), format, null) + s);
			t.append(formatInfo("Script Engine Version", scr.getEngineVersion(), format, null) + s);
		}

		t.append(formatInfo("Heap Free", Long.valueOf(system.heapFreeSize), format, "Kb") + s);
		t.append(formatInfo("Heap Size", Long.valueOf(system.heapSize), format, "Kb") + s);
		t.append(formatInfo("Heap Max Size", Long.valueOf(system.heapMaxSize), format, "Kb") + s);
		t.append(formatInfo("Total Free Size", Long.valueOf(system.totalFreeMemory), format, "Kb"));
		if (format == HEALTHCHECK_FORMAT_JSON) t.append("},");

		t.append(formatTitle("Cache", format));
		if (format == HEALTHCHECK_FORMAT_JSON) t.append(":{");
		t.append(formatInfo("Grant Cache", Long.valueOf(system.cacheGrant), format, null) + s);
		t.append(formatInfo("Grant Cache Max", Long.valueOf(system.cacheGrantMax), format, null) + s);
		t.append(formatInfo("Grant Cache Ratio", Long.valueOf(system.cacheGrantPrct), format, "%") + s);
		t.append(formatInfo("Object Cache", Long.valueOf(system.cacheObject), format, null) + s);
		t.append(formatInfo("Object Cache Max", Long.valueOf(system.cacheObjectMax), format, null) + s);
		t.append(formatInfo("Object Cache Ratio", Long.valueOf(system.cacheObjectPrct), format, "%") + s);
		t.append(formatInfo("Process Cache", Long.valueOf(system.cacheProcess), format, null) + s);
		t.append(formatInfo("Process Cache Max", Long.valueOf(system.cacheProcessMax), format, null) + s);
		t.append(formatInfo("Process Cache Ratio", Long.valueOf(system.cacheProcessPrct), format, "%"));
		if (format == HEALTHCHECK_FORMAT_JSON) t.append("},");

		if (full) {
			t.append(formatTitle("Dirs", format));
			if (format == HEALTHCHECK_FORMAT_JSON) t.append(":{");
			t.append(formatInfo("Project Dir", g.getProjectDir(), format, null) + s);
			t.append(formatInfo("DBDoc Dir", g.getDocDir(), format, null) + s);
			t.append(formatInfo("Index Dir", g.getIndexDir(), format, null) + s);
			t.append(formatInfo("RecycleBin Dir", g.getRecycleBinDir(), format, null) + s);
			t.append(formatInfo("Content Dir", g.getContentDir(), format, null) + s);
			t.append(formatInfo("Import Dir", g.getImportDir(), format, null) + s);
			t.append(formatInfo("Export Dir", g.getExportDir(), format, null) + s);
			t.append(formatInfo("Temporary Dir", g.getTmpDir(), format, null) + s);
			t.append(formatInfo("Log Dir", g.getLogDir(), format, null));
			if (format == HEALTHCHECK_FORMAT_JSON) t.append("},");

			t.append(formatTitle("DBDoc", format));
			if (format == HEALTHCHECK_FORMAT_JSON) t.append(":{");
			t.append(formatInfo("RecycleBin Size", Long.valueOf(system.dirBinSize), format, "Mb") + s);
			t.append(formatInfo("Temp Size", Long.valueOf(system.dirTmpSize), format, "Mb") + s);
			t.append(formatInfo("DBDoc Size", Long.valueOf(system.dirDBDocSize), format, "Mb") + s);
			t.append(formatInfo("Index Size", Long.valueOf(system.dirIndexSize), format, "Mb"));
			if (format == HEALTHCHECK_FORMAT_JSON) t.append("},");
		}

		// If md is null, every md call below throws and is caught, so those entries are left out
		// rather than failing the report.
		DatabaseMetaData md = g.getDBMetaData(null);
		t.append(formatTitle("Database", format));
		if (format == HEALTHCHECK_FORMAT_JSON) t.append(":{");
		// Each database item has its own try, so a failing driver call only drops that entry.
		// Nothing is appended unless formatInfo returns, and each dropped entry still leaves DB
		// Date after it, so the commas stay valid.
		try { t.append(formatInfo("Vendor", Long.valueOf(g.getDBVendor()), format, null) + s); } catch(Exception e) {}
		try { t.append(formatInfo("Product Name", md.getDatabaseProductName(), format, null) + s); } catch(Exception e) {}
		try { t.append(formatInfo("Product Version", md.getDatabaseProductVersion(), format, null) + s); } catch(Exception e) {}
		if (full) try { t.append(formatInfo("Major Version", Long.valueOf(md.getDatabaseMajorVersion()), format, null) + s); } catch(Exception e) {}
		if (full) try { t.append(formatInfo("Minor Version", Long.valueOf(md.getDatabaseMinorVersion()), format, null) + s); } catch(Exception e) {}
		try { t.append(formatInfo("Driver Name", md.getDriverName(), format, null) + s); } catch(Exception e) {}
		try { t.append(formatInfo("Driver Version", md.getDriverVersion(), format, null) + s); } catch(Exception e) {}
		if (full) try { t.append(formatInfo("Driver Major Version", Long.valueOf(md.getDriverMajorVersion()), format, null) + s); } catch(Exception e) {}
		if (full) try { t.append(formatInfo("Driver Minor Version", Long.valueOf(md.getDriverMinorVersion()), format, null) + s); } catch(Exception e) {}
		if (full) try { t.append(formatInfo("JDBC Major Version", Long.valueOf(md.getJDBCMajorVersion()), format, null) + s); } catch(Exception e) {}
		if (full) try { t.append(formatInfo("JDBC Minor Version", Long.valueOf(md.getJDBCMinorVersion()), format, null) + s); } catch(Exception e) {}
		if (full) try { t.append(formatInfo("URL", md.getURL(), format, null) + s); } catch(Exception e) {}
		if (full) try { t.append(formatInfo("User Name", md.getUserName(), format, null) + s); } catch(Exception e) {}
		if (full) try { t.append(formatInfo("Max Connections", Long.valueOf(md.getMaxConnections()), format, null) + s); } catch(Exception e) {}
		t.append(formatInfo("DB Date", dd, format, null) + s);
		// Offset in seconds between the server and database dates, both taken at the start, before
		// the slower checks.
		t.append(formatInfo("DB Date Offset", Long.valueOf(Tool.diffDatetime(sd, dd)), format, "s") + s);
		t.append(formatInfo("DB Patch Level", g.getDBPatchLevel(), format, null) + s);
		// True only when the doc dir setting is the literal "BLOB".
		t.append(formatInfo("Using BLOBs", Boolean.valueOf("BLOB".equals(g.getDocDir())), format, null));
		if (format == HEALTHCHECK_FORMAT_JSON) t.append("},");

		long t2 = new Date().getTime();
		t.append(formatTitle("Health check", format));
		if (format == HEALTHCHECK_FORMAT_JSON) t.append(":{");
		t.append(formatInfo("Date", Tool.getCurrentDateTime(), format, null) + s);
		t.append(formatInfo("Elapsed Time", Long.valueOf(t2 - t1), format, "ms"));
		// The last group closes without a comma; any group added after it must move this brace and
		// give this group a "},".
		if (format == HEALTHCHECK_FORMAT_JSON) t.append("}");

		if (format == HEALTHCHECK_FORMAT_HTML)
			t.append("</table>");
		else if (format == HEALTHCHECK_FORMAT_JSON)
			t.append("}");

		return t.toString();
	}

	/**
	 * Format title depnding on output format
	 * @param label Label to output as a title
	 * @param f Format, one of <code>HEALTHCHECK_FORMAT</code>-<em>@</em> constants
	 * @return The formatted title
	 */
	private static String formatTitle(String label, int f) {
		if (f == HEALTHCHECK_FORMAT_HTML) {
			// JSON titles drop spaces and are lowercased ("Java VM" gives "javavm"). Text titles
			// only drop spaces ("\n[JavaVM]\n").
			return "<tr><td colspan=\"2\" class=\"workheadfieldname\"><p class=\"workheadfieldname\">"+Tool.toHTML(label)+"</p></td></tr>";
		}
		else if (f == HEALTHCHECK_FORMAT_JSON)
			return "\""+JSONTool.jsonString(label.replaceAll(" ", "").toLowerCase())+"\"";
		else
			return "\n["+label.replaceAll(" ", "")+"]\n";
	}

	/**
	 * Format information depending on output format (the text format ends with \n, HTML and text include the unit if given)
	 * @param label Information label
	 * @param value Information or value (converted to String for text and HTML format, numbers and booleans sent "as is" in JSON format)
	 * @param f Format, one of <code>HEALTHCHECK_FORMAT</code>-<em>@</em> constants
	 * @param unit Optional unit to append
	 * @return The formatted information
	 */
	private static String formatInfo(String label, Object value, int f, String unit) {
		// Null becomes an empty string, so JSON writes "" for it rather than a bare value.
		if (value == null) value = new String(""); // Forces String for non JSON output
		if (f == HEALTHCHECK_FORMAT_HTML) {
			// The value and unit are HTML-escaped together, for example "120 Mb".
			return "<tr><td class=\"workfieldname\"><div class=\"workfieldname\">"+label+"</div></td><td class=\"workfield\"><div class=\"workfield\">"+Tool.toHTML(String.valueOf(value)+(unit != null ? " "+unit : ""))+"</div></td></tr>";
		}
		else if (f == HEALTHCHECK_FORMAT_JSON) {
			// Only boxed numbers and booleans are written unquoted; that is why callers wrap
			// counts with Long.valueOf.
			if (value instanceof Long || value instanceof Integer || value instanceof Boolean || value instanceof Float || value instanceof Double)
				return JSONTool.jsonDeclaration(label.replaceAll(" ", "").toLowerCase(), value);
			else
				return JSONTool.jsonStringDeclaration(label.replaceAll(" ", "").toLowerCase(), String.valueOf(value));
		} else
			return label.replaceAll(" ", "")+"="+value+"\n";
	}

	/**
	 * Register step in a test case and record it in a TestRun
	 * @param g Grant
	 * @param params Params
	 */
	public static void registerTestCaseStep(Grant g, ServletParameters params) {
		try {
			// Grant is synchronized in order to handle concurrent
			// browsers sharing the HTTP session and grant
			synchronized (g) {
				// Record the test case
				ALMTestTool.TestCase tc = ALMTestTool.getRecordingTestCase(g);
				// tc is reused: first the recording test case, then the run that receives the same
				// step.
				ALMTestTool.registerStep(g, tc, params);
				// Record the step to the run
				tc = ALMTestTool.getRun(g);
				ALMTestTool.addRunStep(g, tc, params);
			}
		} catch (Exception e) {
			// Recording errors are logged and not rethrown, so the request still completes.
			AppLog.error(Application.class, "registerTestCaseStep", "Test recording fault", e, null);
		}
	}

	/**
	 * Escape a value to be inserted in a single-quoted JS string
	 * @param s Value
	 * @return Escaped value
	 */
	private static String escapeJS(String s) {
		// Backslashes must be doubled first; otherwise the backslash added before a quote would be
		// doubled too. For example a'b becomes a\'b. "<" becomes \x3C so a value such as
		// "</script>" cannot close an enclosing script block.
		return s == null ? null : s.replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\x3C");
	}

	/**
	 * Update modelers
	 * @param g Grant
	 * @param obj object name
	 * @param id row id
	 * @param ctx ObjectContextWeb
	 * @return JS
	 */
	public static String updateModelers(Grant g, String obj, String id, ObjectContextWeb ctx) {
		try {
			// Early return: no access => no update
			if (!g.accessUpdate("Model")) return "";
			// Force model reload
			String modelReload = ctx != null ? ctx.params.getParameter("modelreload") : null;
			// An explicit model reload request wins over every other parameter.
			if (modelReload != null) return "try { getTop().Lanvono.Models.reload('"+escapeJS(modelReload)+"'); } catch (e) {}; ";
			// Determine more accurately if we have a new object
			boolean isNew = ctx != null && ObjectField.DEFAULT_ROW_ID.equals(ctx.params.getParameter("row_id"));
			// Model div id
			String divId = ctx != null && isNew ? ctx.params.getParameter("modeldiv") : null;
			// After a delete no div id is passed, even for a new row.
			if (ctx != null && ctx.deleteAction) divId = null; // if deleting we cannot use any div id
			// Becomes either the JS literal null or a quoted, escaped string.
			divId = divId == null ? "null" : "'"+escapeJS(divId)+"'";
			// Main object
			String targetObj, targetId = null;
			// Subnode / template
			String modelnode = ctx != null ? ctx.params.getParameter("modelnode") : null;
			if (modelnode != null) {
				// Expected as "object;id" or "object;id;template". With fewer than two parts, n[1]
				// throws and the outer catch returns "".
				String[] n = modelnode.split(";");
				targetObj = "'"+escapeJS(n[0])+"'";
				targetId = "'"+escapeJS(n[1])+"'";
				// Adding from a template needs a new form, a saved row (the id is no longer the
				// default), and a third part.
				if (isNew && !ObjectField.DEFAULT_ROW_ID.equals(id) && n.length > 2) {
					// Was this subnode created from a template?
					String template = n[2];
					return "try { getTop().Lanvono.Models.get("+divId+").addNodeContent('"+escapeJS(obj)+"','"+escapeJS(id)+"','"+escapeJS(template)+"'); } catch (e) {}; ";
				}
				// A subnode update is never reported as a new object.
				isNew = false;
			} else {
				targetObj = Tool.isEmpty(obj) ? "null" : "'"+escapeJS(obj)+"'";
				// The default row ID is sent as null, like an empty id.
				targetId = !Tool.isEmpty(id) && !id.equals(ObjectField.DEFAULT_ROW_ID) ? "'"+escapeJS(id)+"'" : "null";
			}
			return "try { getTop().Lanvono.Models.update("+targetObj+","+targetId+","+divId+","+isNew+"); } catch (e) {}; ";
		} catch (Exception e) {
			AppLog.error(Application.class, "updateModelers", "Unable to update modelers", e, g);
			return "";
		}
	}

	/**
	 * Fire an application event
	 * @param name Event name
	 * @param obj Main object
	 * @param action Action if any
	 * @param rowId Main row ID if any
	 * @return JS
	 *
	 * @deprecated Please use Events.pushObject method
	 */
	@Deprecated // Please use Events.pushObject method
	public static String fireEvent(String name, ObjectDB obj, String action, String rowId) {
		try {
			AppLog.deprecation(Application.class, "Application.fireEvent", "Events.pushObject", false);

			// A null object or event name gives an empty script.
			if (obj == null || name == null) return "";

			StringBuilder emitter = new StringBuilder();
			emitter.append("{").append(JSONTool.jsonStringDeclaration("object", obj.getName())).append(",").append(JSONTool.jsonStringDeclaration("inst", obj.getInstanceName()));
			if (action != null) emitter.append(",").append(JSONTool.jsonStringDeclaration("action", action));
			if (rowId != null) emitter.append(",").append(JSONTool.jsonStringDeclaration("id", rowId));
			emitter.append("}");

			String data = "null";
			// A "list" event carries the filters, other events carry the fields only when a row ID
			// is given, and otherwise the literal null.
			if ("list".equals(name)) {
				// Filters
				data = JSONTool.filtersToJson(obj, false, false);
			} else
			if (!Tool.isEmpty(rowId)) {
				// Object fields
				data = JSONTool.fieldsToJson(obj);
			}
			// Angle brackets in the data become HTML entities before the data is put into the
			// script.
			data = data.replaceAll("[<]", "&lt;").replaceAll("[>]", "&gt;");

			return "try { getTop().Lanvono.EventListener.fire('"+name+"',"+emitter+","+data+"); }"
			+ " catch (e) { Lanvono.Tools.error('EventListener.fire',e); }; ";
		} catch (Exception e) {
			AppLog.error(Application.class, "fireEvent", null, e, null);
			return "";
		}
	}

	/**
	 * Observe service call
	 * @param params Parameters
	 */
	public static void monitoring(Parameters params) {
		// Metrics are recorded only when params is given and server monitoring is on.
		if (params != null && SystemTool.useServerMonitoring())
			ServiceMetrics.statistics(params, params.getElapsedTime());
	}
}
