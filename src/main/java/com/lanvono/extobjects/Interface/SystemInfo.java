/*
 * Builds a system status page for administrators and operators and runs the maintenance action
 * named by the "action" request parameter. display first checks the grant and settles the
 * object-index "last scan" datetime, which is kept as a system parameter. It then runs doAction,
 * gathers the system figures and renders them, so the figures show the state after the action. A
 * responsive UI gets a JSON document from data(); otherwise tabbed HTML panels are built, wrapped
 * in a #sysstatus div. The page's own script replaces that div with the undecorated answer to each
 * action request. A "cache" action draws a reduced variant with only the cache and tools tabs.
 */
package com.lanvono.extobjects.Interface;

import com.lanvono.util.ExternalObject;
import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.Message;
import com.lanvono.util.ScriptInterpreter;
import com.lanvono.util.Tool;
import com.lanvono.util.engine.Platform;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.util.tools.IndexTool;
import com.lanvono.util.tools.JSONTool;
import com.lanvono.util.tools.Parameters;
import com.lanvono.util.tools.SystemTool;
import com.lanvono.webapp.HTMLTemplate;
import com.lanvono.webapp.ObjectFormTemplate;

/**
 * External object showing system information and running maintenance actions
 */
public class SystemInfo extends ExternalObject {
	private static final long serialVersionUID = 1L;

	/**
	 * Returns translated refusal text, a JSON string or an HTML fragment, depending on the grant,
	 * the UI mode and the action. The order matters: the objdt parameter is saved, then the action
	 * runs, and only then are the figures read. That way an answer replacing #sysstatus shows
	 * sizes and counts as they are after the action.
	 */
	@Override
	public String display(Parameters params) {
		// Head and footer (with the page scripts) only for the page itself: an action's answer replaces
		// #sysstatus, and the cache page is loaded into SystemCache
		this.setDecoration(Tool.isEmpty(params.getParameter("action")));

		// Initialize HTML string builder
		StringBuilder html = new StringBuilder();

		// Only members of the admin group or holders of the OPERATOR responsibility get past this
		// point; anyone else receives the translated NOT_GRANTED text instead of a page.
		Grant g = this.getGrant();
		if (!g.hasResponsibility(Globals.getAdminGroup()) && !g.hasResponsibility("OPERATOR"))
			return g.T("NOT_GRANTED");
		
		// Resolves the object-index last scan date. When the parameter is absent, the stored
		// system parameter is shown. When it is present, it is saved back. A malformed value such
		// as "abc" is first replaced by IndexTool.ORIGIN, so only a datetime or the origin value
		// is ever stored.
		String objdt = params.getParameter("objdt");
		if (Tool.isEmpty(objdt)) {
			objdt = g.getSystemParam(IndexTool.INDEX_LAST_SCAN);
		} else {
			if (!Tool.isDatetime(objdt)) // Date par défaut
				objdt = IndexTool.ORIGIN;
			// This runs before doAction, so a "ro" request, which carries the objdt field, has
			// already written its date into the system parameter when the rebuild is started.
			g.setSystemParam(IndexTool.INDEX_LAST_SCAN, objdt);
		}
		
		
		String action = params.getParameter("action");
		// doAction returns null for a null, empty or unknown action, so no message block or "msg"
		// member is produced in that case.
		String msg = doAction(action);
		// "cache" has no branch in doAction. It only switches to the reduced layout, which drops
		// the version banner, the server information and the Documents tab.
		boolean cachePage = "cache".equals(action);

		// The last two flags are turned off for the cache page.
		SystemTool.SystemInfo info = SystemTool.getInfo(true, true, !cachePage, !cachePage);
		
		/*
		*  Server information
		*/
		String serverInfo = null;
		// Server information comes from the servlet context through the session. Any exception on
		// that path, for instance when there is no session, falls back to a fixed text. On the
		// cache page it stays null and is not used, because both the banner and data() are skipped
		// there.
		if (!cachePage) {
			try {
				serverInfo = g.getSession().getServletContext().getServerInfo();
			} catch (Exception e) {
				serverInfo = "No server information available";
			}
		}
		
		// The responsive UI receives JSON instead of HTML. The cache page is excluded, so it
		// always falls through to the HTML rendering.
		if (g.isResponsive() && !cachePage)
			return this.data(g, info, serverInfo, msg, objdt);
		
		// The outermost element must keep the id "sysstatus": _sysact replaces exactly this
		// element with the answer of an action request.
		html.append("<div id=\"sysstatus\">");
		if (!cachePage) {
			String r = Globals.getPlatformRevision();
			ScriptInterpreter scr = g.getScriptInterpreter();
			// The version banner joins platform, OS, server, database, JVM, script engine,
			// optional library and URL details. The script engine part is added only when an
			// interpreter exists, and the revision only when it is not empty.
			html.append(HTMLTool.help(
				"<b>Simplicit&eacute;&reg;</b> version " + Globals.getPlatformVersion() + " patch level " + Globals.getPlatformPatchLevel() + " (database patch level " + g.getDBPatchLevel() + "), " +
				"built on " + Globals.getPlatformBuildDate() + " " + Globals.getPlatformBuildTime() + (!Tool.isEmpty(r) ? " (revision " + r + ")" : "") + " for " + Globals.getServerVendor() + " " + Globals.getServerVersion() + ", " +
				"encoding " + Globals.getPlatformEncoding() + " (system encoding " + Globals.DEFAULT_SYSTEM_ENCODING + ")" + "<br/>" +
				"<b>OS</b>: " + System.getProperty("os.name") + " " + System.getProperty("os.arch") + " " + System.getProperty("os.version") + ", " +
				"<b>Server</b>: " + serverInfo + " of type " + Globals.getServerType() + " run by user " + System.getProperty("user.name") + ", " +
				"<b>Database</b> " + g.getDBInfo() + ("BLOB".equals(g.getDocDir()) ? " using BLOBs" : "") + "<br/>" +
				"<b>JVM</b>: " + System.getProperty("java.version") + " " + System.getProperty("java.vendor") + " " + System.getProperty("java.vm.name") + " " + System.getProperty("java.vm.version") + (scr != null ? ", <b>Script engine</b>: " + scr.getEngineName() + " " + scr.getEngineVersion() : "") + ", <b>Optional libs</b>: " + getAvailableLibs() + "<br/>" +
				"<b>Application name</b>: " + Globals.getApplicationName() + ", <b>Context URL</b>: " + g.getContextURL() + ", <b>Endpoint URL</b>: " + Platform.getEndPointURL() + ", <b>Time zone</b>: " + Globals.getDefaultTimezone()
			));
		}
		// The raw result string of the action is turned into a displayable message through
		// Message.getDisplay before it is shown as text.
		if (msg != null)
			html.append(HTMLTool.text(Message.getDisplay(g, msg), g));
		
		// _sysact(a) requests this same external object with action=a and credentials, showing a
		// loading indicator meanwhile. Because the action parameter is present, the answer is
		// undecorated and can replace #sysstatus directly. A failed call hides the indicator and
		// shows an error popup with the HTTP status. _sysurl uses location.replace, so the current
		// page does not stay in the browser history.
		html.append(HTMLTool.jsBlock(
			"function _sysact(a) {" +
				"Lanvono.UI.showLoading();" +
				"jQuery.ajax({" +
					"url:'" + HTMLTool.getExternalObjectURL("SystemInfo") + "?action='+a," +
					"xhrFields: { withCredentials: true }" +
				"}).done(function(t) {" +
					"Lanvono.UI.hideLoading();" +
					"jQuery('#sysstatus').replaceWith(t);" +
				"}).fail(function(xhr, status, err) {" +
					"Lanvono.UI.hideLoading();" +
					"Lanvono.UI.errorPopup('Call action HTTP status: ' + status);" +
				"});" +
			"}" +
			"function _sysurl(url) {" +
				"document.location.replace(url);" +
			"}"
		));

		// The clear-cache button navigates to the SystemCache object instead of calling _sysact,
		// and it is left out on the cache page itself.
		String btnCC = cachePage ? "" : ("<input type=\"button\" class=\"button\" value=\"" + g.T("SYS_CLEAR_CACHE") + "...\" onclick=\"_sysurl('" + HTMLTool.getExternalObjectURL("SystemCache") + "');\"/>");
		String btnRB = "<input type=\"button\" class=\"button\" value=\"" + g.T("SYS_CLEAR_RECBIN") + "\" onclick=\"_sysact('rb');\"/>";
		String btnEX = "<input type=\"button\" class=\"button\" value=\"" + g.T("SYS_CLEAR_EXPORTS") + "\" onclick=\"_sysact('ex');\"/>";
		String btnRT = "<input type=\"button\" class=\"button\" value=\"" + g.T("SYS_CLEAR_TMP") + "\" onclick=\"_sysact('ct');\"/>";
		String btnSD = "<input type=\"button\" class=\"button\" value=\"" + g.T("SYS_SYNC_DBDOC") + "\" onclick=\"_sysact('sd');\"/>";
		String btnRI = "<input type=\"button\" class=\"button\" value=\"" + g.T("SYS_REBUILD_INDEX") + "\" onclick=\"_sysact('ri');\"/>";
		// This button reads the current value of the #objdt input and sends it URL-encoded with
		// action "ro". The request comes back through the objdt handling at the start of display.
		String btnRO = "<input type=\"button\" class=\"button\" value=\"" + g.T("SYS_REBUILD_INDEX") + "\" onclick=\"_sysact('ro&objdt='+encodeURIComponent(jQuery('#objdt').val()));\"/>";
		// The health check popup size comes from the POPUP_DEFAULT_WIDTH and POPUP_DEFAULT_HEIGHT
		// parameters, defaulting to 640 by 480.
		String btnHC = "<input type=\"button\" class=\"button\" value=\"Health check\" onclick=\"Lanvono.UI.popup({ width: " + g.getIntParameter("POPUP_DEFAULT_WIDTH", 640) + ", height: " + g.getIntParameter("POPUP_DEFAULT_HEIGHT", 480) + ", url: '" + HTMLTool.getUIRoot() + "/health' });\">";
		// Each tool button is produced only when the grant can access the matching object;
		// otherwise a non-breaking space keeps the tools cell filled.
		String btnLO = g.accessObject("LogsAccess") ? ("<input type=\"button\" class=\"button\" value=\"Logs access\" onclick=\"Lanvono.UI.popupWindow({ url: '" + HTMLTool.getLogsURL(null) + "', width: 800, height: 600 });\">") : "&nbsp;";
		String btnDB = g.accessObject("DBAccess") ? ("<input type=\"button\" class=\"button\" value=\"Database access\" onclick=\"_sysurl('" + HTMLTool.getExternalObjectURL("DBAccess") + "');\">") : "&nbsp;";
		String btnFB = g.accessObject("DBDocAccess") ? ("<input type=\"button\" class=\"button\" value=\"DBDoc browser\" onclick=\"_sysurl('" + HTMLTool.getExternalObjectURL("DBDocAccess") + "');\">") : "&nbsp;";
		String btnRC = "<input type=\"button\" class=\"button\" value=\"" + g.T("RESTART") + "\" onclick=\"_sysact('rc');\">";

		// The log threshold selector is added only when the server runs websockets and the
		// USE_WEBSOCKET_LOGS flag is set.
		boolean logs = Globals.isWebSocketServer() && g.getFlagParameter("USE_WEBSOCKET_LOGS");
		if (logs) {
			btnLO += " Threshold: ";
			// Each option value is a string of level letters shown with its label. Choosing one
			// sends "LOGTHRESHOLD:" followed by the letters over the event websocket, and any
			// script error in that handler is swallowed.
			btnLO += HTMLTool.singleListInputAsSelectBox(null, "logs_threshold", new String[] { "F", "EF", "WEF", "IWEF", "DIWEF" }, new String[] { "Fatals", "Errors", "Warning", "Info", "Debug" }, -1, null, 0);
			btnLO += HTMLTool.jsBlock(
				"jQuery(\"#logs_threshold\").change(function() {" +
					" try {" +
						" var t = jQuery(\"#logs_threshold\").val();" +
						" Lanvono.EventWebSocket.send(\"LOGTHRESHOLD:\" + t);" +
					" } catch(e) {}" +
				" });"
			);
		}

		// The heap usage percentage is computed in long arithmetic so that 100 times the size
		// cannot overflow an int, then cast back. For example, 524288 Kb allocated of 1048576 Kb
		// max gives 52428800 / 1048576 = 50. When the maximum is zero or negative, no bar is
		// drawn, which also avoids a division by zero.
		String pbarMem = (info.heapMaxSize > 0) ? ObjectFormTemplate.getProgressBar(g, (int)(100L * info.heapSize / info.heapMaxSize)) : "";
		String pbarGrant = ObjectFormTemplate.getProgressBar(g, info.cacheGrantPrct);
		String pbarObject = ObjectFormTemplate.getProgressBar(g, info.cacheObjectPrct);
		String pbarProcess = ObjectFormTemplate.getProgressBar(g, info.cacheProcessPrct);

		// The layout is a single table row with three cells: the Java VM figures, the session
		// counts, and a tabbed area holding the cache, documents and tools panels.
		html.append("<div id=\"sysinfo\">");
		html.append(HTMLTool.openBorder());
		html.append("<table class=\"area\">");
		html.append("<tr>");
		html.append("<td class=\"area\">");
		html.append(HTMLTool.openSimpleArea(g, null, "sysinfo_javavm", "Java VM", false, false, 0, null, true));
		html.append("<table class=\"workinfo\">");
		html.append("<tr>");
		html.append("<td class=\"workfieldinfoname\">").append(HTMLTemplate.standardBlock("Max heap", "workfieldinfoname", null, true)).append("</td>");
		html.append("<td class=\"workfieldinfo workinteger\">").append(HTMLTemplate.standardBlock((info.heapMaxSize) + " Kb", "workfieldinfo workinteger", null, true)).append("</td>");
		html.append("<td class=\"workfieldinfo\">").append(pbarMem).append("</td>");
		html.append("</tr>");
		html.append("<tr>");
		html.append("<td class=\"workfieldinfoname\">").append(HTMLTemplate.standardBlock("Free heap", "workfieldinfoname", null, true)).append("</td>");
		html.append("<td class=\"workfieldinfo workinteger\">").append(HTMLTemplate.standardBlock(info.heapFreeSize + " Kb", "workfieldinfo workinteger", null, true)).append("</td>");
		html.append("<td class=\"workfieldinfo\">&nbsp;</td>");
		html.append("</tr>");
		html.append("<tr>");
		html.append("<td class=\"workfieldinfoname\">").append(HTMLTemplate.standardBlock("Allocated", "workfieldinfoname", null, true)).append("</td>");
		html.append("<td class=\"workfieldinfo workinteger\">").append(HTMLTemplate.standardBlock(info.heapSize + " Kb", "workfieldinfo workinteger", null, true)).append("</td>");
		html.append("<td class=\"workfieldinfo\">&nbsp;</td>");
		html.append("</tr>");
		html.append("<tr>");
		html.append("<td class=\"workfieldinfoname\">").append(HTMLTemplate.standardBlock("Free memory", "workfieldinfoname", null, true)).append("</td>");
		html.append("<td class=\"workfieldinfo workinteger\">").append(HTMLTemplate.standardBlock(info.totalFreeMemory + " Kb", "workfieldinfo workinteger", null, true)).append("</td>");
		html.append("<td class=\"workfieldinfo\">&nbsp;</td>");
		html.append("</tr>");
		html.append("</table>");
		html.append(HTMLTool.closeSimpleArea());
		html.append("</td>");
		html.append("<td class=\"area\">");
		html.append(HTMLTool.openSimpleArea(g, null, "sysinfo_session", "Sessions", false, false, 0, null, true));
		html.append("<table class=\"workinfo\">");
		html.append("<tr>");
		html.append("<td class=\"workfieldinfoname\">").append(HTMLTemplate.standardBlock("Public", "workfieldinfoname", null, true)).append("</td>");
		// Public and private counts use opposite flag pairs: (true, false) for the public row and
		// (false, true) for the private row.
		html.append("<td class=\"workfieldinfo\">").append(HTMLTemplate.standardBlock(Integer.toString(Platform.countSessions(true, false)), "workfieldinfo", null, true)).append("</td>");
		html.append("</tr>");
		html.append("<tr>");
		html.append("<td class=\"workfieldinfoname\">").append(HTMLTemplate.standardBlock("Private", "workfieldinfoname", null, true)).append("</td>");
		html.append("<td class=\"workfieldinfo\">").append(HTMLTemplate.standardBlock(Integer.toString(Platform.countSessions(false, true)), "workfieldinfo", null, true)).append("</td>");
		html.append("</tr>");
		html.append("<tr>");
		html.append("<td class=\"workfieldinfoname\">").append(HTMLTemplate.standardBlock("Peak", "workfieldinfoname", null, true)).append("</td>");
		html.append("<td class=\"workfieldinfo\">").append(HTMLTemplate.standardBlock(Platform.getPeakDate(), "workfieldinfo", null, true)).append("</td>");
		html.append("</tr>");
		html.append("<tr>");
		html.append("<td class=\"workfieldinfoname\">").append(HTMLTemplate.standardBlock("Max sessions", "workfieldinfoname", null, true)).append("</td>");
		html.append("<td class=\"workfieldinfo\">").append(HTMLTemplate.standardBlock(Platform.getAuthMaxSessions(), "workfieldinfo", null, true)).append("</td>");
		html.append("</tr>");
		html.append("<tr>");
		html.append("<td class=\"workfieldinfoname\">").append(HTMLTemplate.standardBlock("Max time", "workfieldinfoname", null, true)).append("</td>");
		html.append("<td class=\"workfieldinfo\">").append(HTMLTemplate.standardBlock(Platform.getAuthMaxTime(), "workfieldinfo", null, true)).append("</td>");
		html.append("</tr>");
		html.append("</table>");
		html.append(HTMLTool.closeSimpleArea());
		html.append("</td>");
		html.append("<td class=\"area\">");
		
		// Each cache row shows a progress bar from the percentage computed by SystemTool, then the
		// current and maximum entry counts as "n / max".
		String cache = 
			"<table class=\"workinfo\">" +
			"<tr><td class=\"workfieldinfoname\">" + HTMLTemplate.standardBlock("Objects", "workfieldinfoname", null, true) + "</td><td class=\"workfieldinfo\">" + HTMLTemplate.standardBlock(pbarObject, "workfieldinfo", null, true) + "</td><td class=\"workfieldinfo\">" + HTMLTemplate.standardBlock((info.cacheObject + " / " + info.cacheObjectMax), "workfieldinfo", null, true) + "</td></tr>" +
			"<tr><td class=\"workfieldinfoname\">" + HTMLTemplate.standardBlock("Grants", "workfieldinfoname", null, true) + "</td><td class=\"workfieldinfo\">" + HTMLTemplate.standardBlock(pbarGrant, "workfieldinfo", null, true) + "</td><td class=\"workfieldinfo\">" + HTMLTemplate.standardBlock((info.cacheGrant + " / " + info.cacheGrantMax), "workfieldinfo", null, true) + "</td></tr>" +
			"<tr><td class=\"workfieldinfoname\">" + HTMLTemplate.standardBlock("Processes", "workfieldinfoname", null, true) + "</td><td class=\"workfieldinfo\">" + HTMLTemplate.standardBlock(pbarProcess, "workfieldinfo", null, true) + "</td><td class=\"workfieldinfo\">" + HTMLTemplate.standardBlock((info.cacheProcess + " / " + info.cacheProcessMax), "workfieldinfo", null, true) + "</td></tr>" +
			"<tr><td class=\"workfieldinfoname\">&nbsp;</td><td class=\"workfieldinfo\">" + btnCC + "</td><td class=\"workfieldinfo\">&nbsp;</td></tr>" +
			"</table>";
		
		// Stays null on the cache page, where it is also left out of the tab contents, so a null
		// panel is never passed on.
		String docs = null;
		if (!cachePage) {
			docs =
				"<table class=\"workinfo\">" +
				"<tr><td class=\"workfieldinfoname\">"	+ HTMLTemplate.standardBlock("DBDocs", "workfieldinfoname", null, true)			+ "</td><td class=\"workfieldinfo workinteger\">" + HTMLTemplate.standardBlock(info.dirDBDocSize + " Mb", "workfieldinfo workinteger", null, true)	+ "</td><td class=\"workfieldinfo\">" + btnSD + "</td></tr>" +
				"<tr><td class=\"workfieldinfoname\">"	+ HTMLTemplate.standardBlock("Recycle bin", "workfieldinfoname", null, true)	+ "</td><td class=\"workfieldinfo workinteger\">" + HTMLTemplate.standardBlock(info.dirBinSize	 + " Mb", "workfieldinfo workinteger", null, true)	+ "</td><td class=\"workfieldinfo\">" + btnRB + "</td></tr>" +
				"<tr><td class=\"workfieldinfoname\">"	+ HTMLTemplate.standardBlock("Exports", "workfieldinfoname", null, true)		+ "</td><td class=\"workfieldinfo workinteger\">" + HTMLTemplate.standardBlock(info.dirExportsSize	 + " Mb", "workfieldinfo workinteger", null, true)	+ "</td><td class=\"workfieldinfo\">" + btnEX + "</td></tr>" +
				"<tr><td class=\"workfieldinfoname\">"	+ HTMLTemplate.standardBlock("Temporary files", "workfieldinfoname", null, true)	+ "</td><td class=\"workfieldinfo workinteger\">" + HTMLTemplate.standardBlock(info.dirTmpSize + " Mb", "workfieldinfo workinteger", null, true)					+ "</td><td class=\"workfieldinfo\">" + btnRT + "</td></tr>" +
				"<tr><td class=\"workfieldinfoname\">"	+ HTMLTemplate.standardBlock("Doc indexes", "workfieldinfoname", null, true)	+ "</td><td class=\"workfieldinfo workinteger\">" + HTMLTemplate.standardBlock(info.dirIndexSize	 + " Mb", "workfieldinfo workinteger", null, true)	+ "</td><td class=\"workfieldinfo\">" + btnRI + "</td></tr>" +
				"<tr><td class=\"workfieldinfoname\" rowspan=\"2\">"	+ HTMLTemplate.standardBlock("Object indexes", "workfieldinfoname", null, true)	+ "</td><td class=\"workfieldinfo\">&nbsp;</td><td class=\"workfieldinfo\">" + btnRO + "</td></tr>" +
				"<tr><td class=\"workfieldinfo\" colspan=\"2\">" +
				"<div class=\"workfieldinfo\">Last scan <input id=\"objdt\" name=\"objdt\" size=\"19\" maxlength=\"19\" value=\"" + objdt + "\"></div>" +
				"</td></tr>" +
				"</table>";
		}
		// Holds the tool buttons and the cron restart button; this panel appears in both layouts.
		String others =
			"<table class=\"workinfo\">" +
			"<tr><td class=\"workfieldinfoname\">"	+ HTMLTemplate.standardBlock("Tools", "workfieldinfoname", null, true)		+ "</td><td class=\"workfieldinfo\"><div class=\"workfieldinfo\">" + btnHC + "<br/>" + btnLO + "<br/>" + btnDB + "<br/>" + btnFB + "</div></td></tr>" +
			"<tr><td class=\"workfieldinfoname\">"	+ HTMLTemplate.standardBlock("Cron", "workfieldinfoname", null, true)		+ "</td><td class=\"workfieldinfo\"><div class=\"workfieldinfo\">" + btnRC + "</div></td></tr>" +
			"</table>";
		
		// titles and contents are parallel arrays and must keep the same length and order, since
		// the tab index below refers to both.
		String[] titles = cachePage ? new String[] { "Cache", "Others" } : new String[] { "Cache", "Documents", "Others" };
		String[] contents = cachePage ? new String[] { cache, others } : new String[] { cache, docs, others };
		// Chooses the tab to open after an action. Document actions open tab 1, the Documents tab,
		// and "rc" opens tab 2, the Others tab. On the cache page the action is "cache", so the
		// first tab is opened.
		int idx = 0;
		if ("sd".equals(action) || "rb".equals(action) || "ex".equals(action) || "ct".equals(action) || "ri".equals(action) || "ro".equals(action))
			idx = 1;
		else if ("rc".equals(action))
			idx = 2;
		html.append(HTMLTool.multipleArea(g, null, "sysinfo_cache", titles, contents, null, idx, false, false, null, 0, null));
		html.append("</td>");
		html.append("</tr>");
		html.append("</table>");
		html.append(HTMLTool.closeBorder());
		html.append("</div>");
		html.append("</div>");
	
		return html.toString();
	}

	/**
	 * Lists the optional libraries detected by Globals, comma separated in a fixed order. For
	 * example, if only POI and JGit are detected, the result is "Apache POI, JGit", and with none
	 * detected it is "None". The separator is added only when the builder already holds a name.
	 */
	private String getAvailableLibs() {
		StringBuilder libs = new StringBuilder();
		
		if (Globals.poiLibAvailable())
			libs.append((libs.length() == 0 ? "" : ", ") + "Apache POI");
		
		if (Globals.docx4jLibAvailable())
			libs.append((libs.length() == 0 ? "" : ", ") + "Docx4j");
		
		if (Globals.tikaLibAvailable())
			libs.append((libs.length() == 0 ? "" : ", ") + "Apache Tika");
		
		if (Globals.jgitLibAvailable())
			libs.append((libs.length() == 0 ? "" : ", ") + "JGit");
		
		if (Globals.jcloudsLibAvailable())
			libs.append((libs.length() == 0 ? "" : ", ") + "Apache JClouds");
		
		if (Globals.googleapisLibAvailable())
			libs.append((libs.length() == 0 ? "" : ", ") + "Google APIs");
		
		if (Globals.googleapisFirebaseLibAvailable())
			libs.append((libs.length() == 0 ? "" : ", ") + "Google APIs Firebase");

		return libs.length() == 0 ? "None" : libs.toString();
	}

	/**
	 * Writes one JSON member keyed by name, with label and value strings. A percentage is added
	 * only when prct is not null, and an action code only when action is not null. The name is
	 * written between quotes as given, so callers pass plain keys.
	 */
	private String dataVal(String name, String label, String value, Integer prct, String action) {
		return "\"" + name + "\":{" + 
			JSONTool.jsonStringDeclaration("label", label) + "," +
			JSONTool.jsonStringDeclaration("value", value) +
			(prct != null ? ("," + JSONTool.jsonDeclaration("prct", prct)) : "") +
			(action != null ? ("," + JSONTool.jsonStringDeclaration("action", action)) : "") +
		"}";
	}

	/**
	 * Writes a JSON member holding only a label, used for the entries of the "actions" group.
	 */
	private String dataAction(String name, String label) {
		return "\"" + name + "\":{" + 
			JSONTool.jsonStringDeclaration("label", label) +
		"}";
	}
	
	/**
	 * Builds the JSON for the responsive UI as one root object. It holds the groups infos, jvm,
	 * session, cache, docs and actions, plus "msg" when present. Inside each group the first
	 * member is written without a comma and every following one is prefixed with a comma, which
	 * keeps the output valid when optional members are skipped.
	 */
	private String data(Grant g, SystemTool.SystemInfo info, String serverInfo, String msg, String objdt) {
		StringBuilder data = new StringBuilder();

		data.append("{\"infos\":");
			data.append("{").append(dataVal("version", "Simplicité version", Globals.getPlatformVersion() + " patch level " + Globals.getPlatformPatchLevel() + " (database patch level " + g.getDBPatchLevel() + ")", null, null));
				String r = Globals.getPlatformRevision();
				data.append(",").append(dataVal("build", "Built on", Globals.getPlatformBuildDate() + " " + Globals.getPlatformBuildTime() + (!Tool.isEmpty(r) ? " (revision " + r + ")" : "") + " for " + Globals.getServerVendor() + " " + Globals.getServerVersion(), null, null));
				data.append(",").append(dataVal("encoding", "Encoding", Globals.getPlatformEncoding() + " (system encoding " + Globals.DEFAULT_SYSTEM_ENCODING + ")", null, null));
				data.append(",").append(dataVal("user", "User", System.getProperty("user.name"), null, null));
				data.append(",").append(dataVal("os", "OS", System.getProperty("os.name") + " " + System.getProperty("os.arch") + " " + System.getProperty("os.version"), null, null));
				data.append(",").append(dataVal("server", "Server", serverInfo + " of type " + Globals.getServerType(), null, null));
				data.append(",").append(dataVal("database", "Database", g.getDBInfo() + ("BLOB".equals(g.getDocDir()) ? " using BLOBs" : ""), null, null));
				data.append(",").append(dataVal("jvm", "JVM", System.getProperty("java.version") + " " + System.getProperty("java.vendor") + " " + System.getProperty("java.vm.name") + " " + System.getProperty("java.vm.version"), null, null));
				data.append(",").append(dataVal("libs", "Optional libs", getAvailableLibs(), null, null));
				ScriptInterpreter scr = g.getScriptInterpreter();
				// The script engine entry is included only when the grant has an interpreter.
				if (scr != null)
					data.append(",").append(dataVal("scriptengine", "Script engine", scr.getEngineName() + " " + scr.getEngineVersion(), null, null));
				data.append(",").append(dataVal("appname", "Application name", Globals.getApplicationName(), null, null));
				data.append(",").append(dataVal("contexturl", "Context URL", g.getContextURL(), null, null));
				data.append(",").append(dataVal("endpoint", "End-point", Platform.getEndPointURL(), null, null));
				data.append(",").append(dataVal("timezone", "Time zone", Globals.getDefaultTimezone(), null, null));
			data.append("}");
			data.append(",\"jvm\":");
			// The same long-arithmetic percentage as the HTML bar is used here. A zero or negative
			// maximum passes null, so the "prct" key is simply left out.
			data.append("{").append(dataVal("maxheap", "Max heap", info.heapMaxSize + " Kb", info.heapMaxSize > 0 ? Integer.valueOf((int)(100L * info.heapSize / info.heapMaxSize)) : null, null));
				data.append(",").append(dataVal("freeheap", "Free heap", info.heapFreeSize + " Kb", null, null));
				data.append(",").append(dataVal("alloc", "Allocated", info.heapSize + " Kb", null, null));
				data.append(",").append(dataVal("free", "Free memory", info.totalFreeMemory + " Kb", null, null));
			data.append("}");
			data.append(",\"session\":");
			data.append("{").append(dataVal("pub", "Public", "" + Platform.countSessions(true, false), null, null));
				data.append(",").append(dataVal("priv", "Private", "" + Platform.countSessions(false, true), null, null));
				data.append(",").append(dataVal("peak", "Peak", Platform.getPeakDate(), null, null));
				data.append(",").append(dataVal("max", "Max sessions", Platform.getAuthMaxSessions(), null, null));
				data.append(",").append(dataVal("time", "Max time", Platform.getAuthMaxTime(), null, null));
			data.append("}");
			data.append(",\"cache\":");
			data.append("{").append(dataVal("obj", "Objects", info.cacheObject + " / " + info.cacheObjectMax, info.cacheObjectPrct, null));
				data.append(",").append(dataVal("grt", "Grants", info.cacheGrant + " / " + info.cacheGrantMax, info.cacheGrantPrct, null));
				data.append(",").append(dataVal("pcs", "Processes", info.cacheProcess + " / " + info.cacheProcessMax, info.cacheProcessPrct, null));
			data.append("}");
			data.append(",\"docs\":");
			// Each document entry carries the action code that doAction understands, so the client
			// can send it back as the action parameter.
			data.append("{").append(dataVal("size", "DBDocs", info.dirDBDocSize + " Mb", null, "sd"));
				data.append(",").append(dataVal("bin", "Recycle bin", info.dirBinSize + " Mb", null, "rb"));
				data.append(",").append(dataVal("exp", "Exports", info.dirExportsSize + " Mb", null, "ex"));
				data.append(",").append(dataVal("temp", "Temp files", info.dirTmpSize + " Mb", null, "ct"));
				data.append(",").append(dataVal("index", "Doc indexes", info.dirIndexSize + " Mb", null, "ri"));
				// The last scan entry reports the objdt resolved at the start of display, that is
				// the stored or just saved datetime.
				data.append(",").append(dataVal("objdt", "Object last scan", objdt, null, "ro"));
			data.append("}");
			data.append(",\"actions\":");
			// The three cache entries share one label; of their codes, only "gc" has a branch in
			// doAction.
			data.append("{").append(dataAction("dc", g.T("SYS_CLEAR_CACHE")));
				data.append(",").append(dataAction("cc", g.T("SYS_CLEAR_CACHE")));
				data.append(",").append(dataAction("gc", g.T("SYS_CLEAR_CACHE")));
				data.append(",").append(dataAction("rb", g.T("SYS_CLEAR_RECBIN")));
				data.append(",").append(dataAction("ex", g.T("SYS_CLEAR_EXPORTS")));
				data.append(",").append(dataAction("ct", g.T("SYS_CLEAR_TMP")));
				data.append(",").append(dataAction("sd", g.T("SYS_SYNC_DBDOC")));
				data.append(",").append(dataAction("ri", g.T("SYS_REBUILD_INDEX")));
				data.append(",").append(dataAction("ro", "Run"));
				data.append(",").append(dataAction("rc", g.T("RESTART") + " CRON"));
				data.append(",").append(dataAction("hc", "Health check"));
				data.append(",").append(dataAction("lo", "Logs access"));
				// The database and DBDoc entries are listed only when the grant can access those
				// objects.
				if (g.accessObject("DBAccess"))
					data.append(",").append(dataAction("db", "Database access"));
				if (g.accessObject("DBDocAccess"))
					data.append(",").append(dataAction("fb", "DBDoc browser"));
			data.append("}");
			// The message is added only when it is non-empty, as a properly declared JSON string.
			if (!Tool.isEmpty(msg))
				data.append(",").append(JSONTool.jsonStringDeclaration("msg", msg));
		// This closing brace ends the root object opened with the "infos" group.
		return data.append("}").toString();
	}
	
	/**
	 * Maps an action code to one SystemTool call and returns its result text. A null or unmatched
	 * code returns null, "gc" always returns "OK", and "rc" turns the boolean result of
	 * restartCron into "OK" or "KO". The other codes return whatever string the tool call
	 * produces, and display then shows that string as the message.
	 */
	public String doAction(String action) {
		
		String	res = null;
		
		// A forced garbage collection has no result of its own, so "OK" is reported
		// unconditionally.
		if ("gc".equals(action)) {
			SystemTool.forceGC();
			res = "OK";
		}
		
		else if ("rb".equals(action))
			res = SystemTool.clearRecycleBin();
		else if ("ex".equals(action))
			res = SystemTool.clearExportDir();
		else if ("ct".equals(action))
			res = SystemTool.clearTempDir();
		else if ("sd".equals(action))
			res = SystemTool.synchronizeDocs();
		else if ("ri".equals(action))
			res = SystemTool.rebuildIndex();
		else if ("ro".equals(action))
			res = SystemTool.rebuildObjectIndex();
		else if("rc".equals(action)) 
			res = SystemTool.restartCron(true, true) ? "OK" : "KO";
	
		// Returns null when no branch matched, which display and data treat as "no message".
		return res;	
	}
}
