/*
 * Serves a monitoring dashboard over HTTP: a request without an "action" parameter builds the full
 * HTML page, with six tabs, a toolbar and empty chart containers, and the page script then calls
 * back with an action to fill each container. Every request goes through display, which first runs
 * readParams to store the period, tab, column count, filters and performance settings in instance
 * fields; the page builder and every AJAX builder then read those fields. Snapshot actions format
 * static Snapshot values, thread actions inspect the local JVM, and performance actions query
 * ServiceMetrics. Any other action is taken as a log method name: it is searched through a cached
 * AppLoggerMemory and turned into date-stamped chart series. The shared state is the computed
 * begin and end datetimes, the platform filter and the column indexes set by the last logger load,
 * so readParams and getLogger must run before the chart builders.
 */
package com.lanvono.extobjects.Interface;

import com.lanvono.objects.Interface.AppLoggerMemory;
import com.lanvono.util.AppLog;
import com.lanvono.util.ExternalObject;
import com.lanvono.util.Grant;
import com.lanvono.util.ObjectField;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.util.tools.HTTPTool;
import com.lanvono.util.tools.JSONTool;
import com.lanvono.util.tools.Parameters;
import com.lanvono.util.tools.SQLTool;
import com.lanvono.util.tools.ServiceMetrics;
import com.lanvono.util.tools.Snapshot;
import com.lanvono.util.tools.SystemTool;
import com.lanvono.webapp.HTMLTemplate;
import com.lanvono.webapp.ObjectFormTemplate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Monitoring page controller
 */
public class Monitoring extends ExternalObject
{
	/**
	 * Fixed serialization id for this ExternalObject subclass.
	 */
	private static final long serialVersionUID = 1L;

	// Parameters
	private String date = null;
	/**
	 * Start of the log period as a service datetime string, computed by readParams and used as the
	 * lower log date filter and as "min" in prepareData. It stays null until the first readParams,
	 * and readParams uses that null to pick a shorter default period.
	 */
	private String begDatetime = null;
	/**
	 * End of the log period, computed by readParams just after the chosen end time; used as the
	 * upper log date filter and as "max" in every prepareData answer.
	 */
	private String endDatetime = null;
	/**
	 * Period length in hours. The toolbar select only offers the HOURS values, but readParams
	 * accepts any integer from the "hours" parameter and forces at least 24 for days other than
	 * today.
	 */
	private int nHours = 24;
	/**
	 * Thread chosen for the stack and interrupt actions, replaced from the "threadId" parameter on
	 * every request; zero means no thread and makes both actions return at once.
	 */
	private long threadId = 0l;
	/**
	 * Thread list filter passed to SystemTool.threadInfos and shown as the filter button label; it
	 * only changes when the request carries a "tfilter" parameter.
	 */
	private boolean tfilter = false;

	// Charts parameters
	private int currentTab = 0;
	/**
	 * Chart column count, kept between 1 and 3 by readParams and appended to the "monitor_c" CSS
	 * class of each chart container; for example, cols=3 gives "monitor_c3".
	 */
	private int nCols = 2;
	/**
	 * Percentage of request volume kept by the performance histogram in dataPerfs. readParams
	 * clamps it to 5..100, while the page range input offers only 50..100.
	 */
	private int perfSlider = 98;
	/**
	 * Letter of the series that ranks the top pages table, one of C, M, P, A or X, matching the
	 * Count, Min, Peak, Avg and Max headers built in dataPerfsTop.
	 */
	private char perfTopSeries = 'C';
	/**
	 * Service from the last dataPerfs request that named one. Only non-null parameters overwrite
	 * it, so the row highlight in dataPerfsTop follows the most recent chart selection.
	 */
	private String perfService =null;
	/**
	 * Target of the last performance chart selection, compared with equals against each top page
	 * row in dataPerfsTop.
	 */
	private String perfTarget =null;
	/**
	 * Action of the last performance chart selection, compared with equals against each top page
	 * row in dataPerfsTop.
	 */
	private String perfAction =null;
	/**
	 * Platform filter; null means all platforms, and loggerProvider turns it into the "%" match.
	 * An "all" parameter resets it to null.
	 */
	private String platform = null;
	/**
	 * Platforms listed for the period when the page is built. dataThread also reads it to tell the
	 * user that thread data covers the local JVM only when more than one platform exists.
	 */
	private String[] platforms  = null;

	// Hours list
	private static final String[][] HOURS = {
		{ "1", "1 hour" },
		{ "2", "2 hours" },
		{ "6", "6 hours" },
		{ "12", "12 hours" },
		{ "24", "1 day" },
		{ "48", "2 days" },
		{ "72", "3 days" },
		{ "168", "1 week" },
		{ "336", "2 weeks" },
		{ "672", "4 weeks" }
	};

	// Browser version
	private boolean oldIE = false;

	// Embedded display
	private boolean embedded = false;

	/**
	 * Entry point of every request. The order matters: responsive grants get "embedded" forced to
	 * false before readParams and the embedded read, so those later steps see the override. The
	 * user agent is then checked, and the presence of "action" picks between the whole page and
	 * one AJAX answer.
	 */
	@Override
	public String display(Parameters params)
	{
		setHTMLMIMEType();

		if (getGrant().isResponsive())
			params.setParameter("embedded", "false");

		// readParams must run before either branch below, since both the page and every AJAX
		// builder read the fields it sets (date, period, tab, columns, platform).
		readParams(params);

		embedded = params.getBooleanParameter("embedded", false);
		// Internet Explorer 8 and older are flagged so that getDashboard does not turn on chart
		// support.
		oldIE = HTTPTool.isIEMaxVersion(params.getUserAgent(), 8);

		String action = params.getParameter("action");
		// Any non-null action, including an unknown one, goes to doAjaxAction; unknown names end
		// in loggerProvider's "Unknown action" text.
		return (action == null) ? getDashboard() : doAjaxAction(action, params);
	}

	// Get HTML page
	private String getDashboard()
	{
		// Decorated page with calendar support; chart libraries are requested only when the
		// browser is not an old IE.
		setHTMLMIMEType();
		setDecoration(true);
		if (!oldIE) setUseCharts(true);
		setUseCalendar(true);

		final StringBuilder html = new StringBuilder();

		// External library
		final String monitor = getRoot() + "/scripts/monitor.js";
		// An embedded page is inserted into another page, so the monitor script is included
		// inline; otherwise it is registered as an extra script of the decorated page.
		if (!embedded)
			addExtraJS(monitor);
		else
			html.append(HTMLTool.jsInclude(monitor));

		// Extra CSS
		html.append(HTMLTool.cssBlock(
			".jqplot-yaxis { width:70px !important; } " +
			".jqplot-meterGauge-label { font-size: 12px; color: #363636; } " +
			".jqplot-cursor-tooltip,.jqplot-highlighter-tooltip { border:1px solid #888; font-size:11px; white-space:nowrap; color:#fff; background:rgba(80,80,80,0.5); padding:1px; }"
		));

		// Document ready or onload script
		final boolean isRunning = SystemTool.useServerMonitoring();
		// The current polling interval is passed to the client ready call and also shown in the
		// toolbar delay box by getToolbar.
		final int delay = AppLoggerMemory.getPollingInterval();
		// The platform goes through jsStringContent because it is placed inside a single-quoted
		// JavaScript string; an empty or null platform becomes 'all'. For example, monitoring
		// running, a 30 second delay, tab 2 and no platform give
		// Lanvono.Monitor.ready(true,30,2,'all');.
		final String js = "Lanvono.Monitor.ready("+isRunning+","+delay+","+currentTab+",'"+jsStringContent(Tool.isEmpty(platform)?"all":platform)+"');";
		// Embedded output runs the ready call directly in its script block; the full page defers
		// it through HTMLTool.jsOnload.
		html.append(HTMLTool.jsBlock(embedded ? js : HTMLTool.jsOnload(js)));

		// Platforms
		platforms = AppLog.listPlatforms(begDatetime, endDatetime);

		// One header row holds six tab switches, each rendered by getTab in an on and an off
		// version, followed by the toolbar.
		html.append("<table><tr>");
		html.append("<td class=\"monitor_head\">").append(getTab("Snapshot", 0, 6)).append("</td>");
		html.append("<td class=\"monitor_head\">").append(getTab("History", 1, 6)).append("</td>");
		html.append("<td class=\"monitor_head\">").append(getTab("Data", 2, 6)).append("</td>");
		html.append("<td class=\"monitor_head\">").append(getTab("Thread", 3, 6)).append("</td>");
		html.append("<td class=\"monitor_head\">").append(getTab("Perfs", 4, 6)).append("</td>");
		html.append("<td class=\"monitor_head\">").append(getTab("Agents", 5, 6)).append("</td>");
		// isRunning picks the Start or Stop button, and delay fills the polling interval box.
		html.append("<td class=\"monitor_head\">").append(getToolbar(isRunning, delay)).append("</td>");
		html.append("</tr></table>");

		// *** Tab 0 ***
		html.append("<div id=\"tab_0\"").append(currentTab!=0 ? " style=\"display:none;\"" : "").append(" class=\"monitor_area\">");

		// Platform filters
		html.append("<div>").append(getPlatformButtons(0, platforms)).append("</div>");

		// Gauges
		html.append("<div id=\"gauges\" class=\"monitor_chart monitor_c").append(nCols).append("\">");
		// Gauge containers start empty; the client fills them from the six value/max pairs
		// returned by the "gauge" action.
		html.append("<div id=\"mgobject\" class=\"monitor_gauge\"></div>");
		html.append("<div id=\"mggrant\" class=\"monitor_gauge\"></div>");
		html.append("<div id=\"mgprocess\" class=\"monitor_gauge\"></div>");
		html.append("<div id=\"mgheap\" class=\"monitor_gauge\"></div>");
		html.append("<div id=\"mgdisk\" class=\"monitor_gauge\"></div>");
		html.append("<div id=\"mgsql\" class=\"monitor_gauge\"></div>");
		html.append("</div>");

		// User memory usage chart
		html.append("<div id=\"mcmem\" class=\"monitor_chart monitor_c").append(nCols).append("\"></div>");
		// Top login times chart
		html.append("<div id=\"mctopuser\" class=\"monitor_chart monitor_c").append(nCols).append("\"></div>");

		// Infos (init empty)
		html.append("<div id=\"infos\" class=\"monitor_chart monitor_c").append(nCols).append("\"></div>");

		// Each tab div above and below is hidden unless its index equals currentTab, so the page
		// opens on the tab given by the "tab" parameter.
		html.append("</div>");

		// *** Tab 1 ***
		html.append("<div id=\"tab_1\"").append((currentTab!=1 ? " style=\"display:none;\"" : "")).append(" class=\"monitor_area\">");

		// Platform filters
		html.append("<div>").append(getPlatformButtons(1, platforms)).append("</div>");

		// Session chart
		html.append("<div id=\"mcsession\" class=\"monitor_chart monitor_c").append(nCols).append("\"></div>");
		// Memory chart
		html.append("<div id=\"mcheap\" class=\"monitor_chart monitor_c").append(nCols).append("\"></div>");
		// Cache chart
		html.append("<div id=\"mccache\" class=\"monitor_chart monitor_c").append(nCols).append("\"></div>");
		// CPU chart
		html.append("<div id=\"mccpu\" class=\"monitor_chart monitor_c").append(nCols).append("\"></div>");
		// Objects GC chart
		html.append("<div id=\"mcgc\" class=\"monitor_chart monitor_c").append(nCols).append("\"></div>");
		// Classes loading chart
		html.append("<div id=\"mcclass\" class=\"monitor_chart monitor_c").append(nCols).append("\"></div>");

		// Closes the history tab; its containers are filled by log method actions answered through
		// loggerProvider.
		html.append("</div>");

		// *** Tab 2 ***
		html.append("<div id=\"tab_2\"").append((currentTab!=2 ? " style=\"display:none;\"" : "")).append(" class=\"monitor_area\">");

		// Platform filters
		html.append("<div>").append(getPlatformButtons(2, platforms)).append("</div>");

		// Disk volume chart
		html.append("<div id=\"mcdisk\" class=\"monitor_chart monitor_c").append(nCols).append("\"></div>");
		// DB doc volume chart
		html.append("<div id=\"mcdbdoc\" class=\"monitor_chart monitor_c").append(nCols).append("\"></div>");
		// SQL size chart
		html.append("<div id=\"sqlcount\" class=\"monitor_chart monitor_c").append(nCols).append("\"></div>");
		// SQL times chart
		html.append("<div id=\"sqltime\" class=\"monitor_chart monitor_c").append(nCols).append("\"></div>");
		// Top SQL (init empty)
		html.append("<div id=\"topsql\"></div>");

		// Closes the data tab; the "topsql" container is filled with the HTML table built by
		// getTopSQL for the "logSqlTop" action.
		html.append("</div>");

		// *** Tab 3 ***
		html.append("<div id=\"tab_3\"").append((currentTab!=3 ? " style=\"display:none;\"" : "")).append(" class=\"monitor_area\">");

		// Platform filters
		html.append("<div>").append(getPlatformButtons(3, platforms)).append("</div>");

		// Thread chart
		html.append("<div id=\"mcthread\" class=\"monitor_chart monitor_c").append(nCols).append("\"></div>");
		// Thread states pie
		html.append("<div id=\"threadpie\" class=\"monitor_chart monitor_c").append(nCols).append("\"></div>");
		// Thread list (init empty)
		html.append("<div id=\"threadlist\" class=\"monitor_text monitor_c").append(nCols).append("\"></div>");
		// Thread stack dump  (init empty)
		html.append("<div id=\"threadstack\" class=\"monitor_text monitor_c").append(nCols).append("\"></div>");

		// Closes the thread tab; the list and stack containers are filled by the "thread" and
		// "stack" actions.
		html.append("</div>");

		// *** Tab 4 ***
		html.append("<div id=\"tab_4\"").append((currentTab!=4 ? " style=\"display:none;\"" : "")).append(" class=\"monitor_area\">");

		// Platform filters
		html.append("<div>").append(getPlatformButtons(4, platforms)).append("</div>");

		// Page performance main chart
		html.append("<div id=\"mcpage\" class=\"monitor_chart monitor_c").append(nCols).append("\"></div>");
		// Page performance serie chart
		html.append("<div id=\"mcform\" class=\"monitor_chart monitor_c").append(nCols).append("\"></div>");
		// Perf top (init no data)
		html.append("<div class=\"monitor_c").append(nCols).append("\">");
		// The slider starts at perfSlider and sends its value to the client pageSlider call. The
		// server "pageSlider" action itself only returns empty text, so the value reaches
		// perfSlider through the "slider" parameter that readParams parses on each request.
		html.append("<input type=\"range\" min=\"50\" max=\"100\" step=\"1\" value=\"").append(perfSlider).append("\" ");
		html.append("onchange=\"$('#mcpsl').html(this.value+'% of pages'); Lanvono.Monitor.pageSlider(this.value);\" />&nbsp;");
		html.append("<span id=\"mcpsl\">").append(perfSlider).append("% of pages</span>&nbsp;");
		// Clear calls the "pageClear" action, which resets the service metrics of the current
		// platform filter only.
		html.append("<input type=\"button\" class=\"button\" value=\"Clear\" onclick=\"Lanvono.Monitor.pageClear();\"/>");
		// Filled with the ranked pages table from the "perfsTop" action.
		html.append("<br/><div id=\"mcptop\" class=\"monitor_text\"></div>");
		html.append("</div>");
		// Perf list (init empty)
		html.append("<div id=\"mclist\" class=\"monitor_chart monitor_c").append(nCols).append("\"></div>");
		// Perf target details (init empty)
		html.append("<div id=\"mcperf\" class=\"monitor_chart monitor_c").append(nCols).append("\"></div>");

		// Closes the performance tab; the user agent tab that follows uses single-column
		// containers whatever nCols is.
		html.append("</div>");

		// *** Tab 5 ***
		html.append("<div id=\"tab_5\"").append((currentTab!=5 ? " style=\"display:none;\"" : "")).append(" class=\"monitor_area\">");

		// Platform filters
		html.append("<div>").append(getPlatformButtons(5, platforms)).append("</div>");

		// Chart (init empty)
		html.append("<div id=\"muagpie\" class=\"monitor_chart monitor_c1\"></div>");
		// List (init empty)
		html.append("<div id=\"muaglist\" class=\"monitor_chart monitor_c1\"></div>");

		html.append("</div>");

		// The result is the page body only; decoration, scripts and CSS flags were set on this
		// object at the start of the method.
		return html.toString();
	}

	// Escape a value for use inside a quoted JavaScript string
	private static String jsStringContent(String s)
	{
		final StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray())
		{
			// Character.isLetterOrDigit accepts any Unicode letter or digit, so accented and
			// non-Latin letters pass through unchanged.
			if (Character.isLetterOrDigit(c) || c=='_' || c=='-' || c=='.' || c==' ')
				sb.append(c);
			else
				sb.append(String.format("\\u%04x", (int)c));
		}
		// A null argument would fail at toCharArray; the only caller replaces an empty platform
		// with "all" first.
		return sb.toString();
	}

	/**
	 * Renders one tab switch as two divs, "tab_i_on" and "tab_i_off", with exactly one shown,
	 * depending on whether i equals currentTab; both call displayTab(i) so the client can swap
	 * them. For example, with currentTab 1 and i 1, tab_1_on is visible and tab_1_off is hidden.
	 */
	private String getTab(String title, int i, int n)
	{
		final StringBuilder tab = new StringBuilder();
		tab.append("<div id=\"tab_").append(i).append("_on\" class=\"ptr\"").append((currentTab!=i ? " style=\"display:none;\"" : ""));
		tab.append(" onclick=\"Lanvono.Monitor.displayTab(").append(i).append(");\">");
		// The "_form" and "_form_off" styles give the active and inactive look of the same title.
		tab.append(HTMLTool.tab("_form", null, title));
		tab.append("</div>");
		tab.append("<div id=\"tab_").append(i).append("_off\" class=\"ptr\"").append((currentTab==i ? " style=\"display:none;\"" : ""));
		tab.append(" onclick=\"Lanvono.Monitor.displayTab(").append(i).append(");\">");
		tab.append(HTMLTool.tab("_form_off", null, title));
		tab.append("</div>");
		return tab.toString();
	}

	// Get toolbar HTML
	private StringBuilder getToolbar(boolean isRunning, int delay)
	{
		// Builds the toolbar: a start or stop button, day navigation around the date field, the
		// period select, the polling delay box, column buttons, the scale toggle and Clear all.
		final StringBuilder html = new StringBuilder();
		html.append("&nbsp;&nbsp;");
		if (isRunning)
			html.append("<input type=\"button\" class=\"buttonred\" value=\"").append(getGrant().T("STOP")).append("\" onclick=\"Lanvono.Monitor.stop();\"> ");
		else
			html.append("<input type=\"button\" class=\"buttongreen\" value=\"").append(getGrant().T("START")).append("\" onclick=\"Lanvono.Monitor.start();\"> ");

		html.append("&nbsp;&nbsp;");
		// date holds the service format; the text box shows it in the user's format, and
		// readParams converts it back when it is posted as "date".
		final String fdate = Tool.toFormattedDate(date, getGrant().getDateFormat());
		// The arrow buttons carry the service-format date shifted back or forward by one day, so
		// the client can post it back without conversion.
		html.append("<input type=\"button\" class=\"button\" value=\"<\" onclick=\"Lanvono.Monitor.changeDate('").append(Tool.shiftDays(date, -1)).append("');\">");
		html.append("<input id=\"mdate\" type=\"text\" size=\"10\" value=\"").append(fdate).append("\">");
		html.append("<input type=\"button\" class=\"button\" value=\">\" onclick=\"Lanvono.Monitor.changeDate('").append(Tool.shiftDays(date, 1)).append("');\"> ");
		html.append("<select id=\"hours\" name=\"hours\" onchange=\"Lanvono.Monitor.reload();\">");
		// Only the option whose value equals nHours is marked selected; a period not in HOURS,
		// such as 5, leaves no option selected.
		for (int i=0; i<HOURS.length; i++)
		{
			// Values are parsed from the table so that the option value and the comparison with
			// nHours use the same integer.
			final int h = Integer.parseInt(HOURS[i][0]);
			html.append("<option value=\"").append(h).append("\"").append(nHours==h ? " selected" : "").append(">").append(HOURS[i][1]).append("</option>");
		}
		html.append("</select>");
		// The delay is shown with a "sec" suffix; readParams strips every non-digit when it is
		// posted back, so "30sec" becomes 30.
		html.append("<input id=\"mdelay\" type=\"text\" size=\"6\" value=\"").append(delay).append("sec\">");
		html.append("<input type=\"button\" class=\"button\" value=\"Reload\" onclick=\"Lanvono.Monitor.reload();\">");

		// Renders buttons 1 to 3. The button of the current column count has no class and no
		// onclick, so it is inert, and the others call changeCols with their number.
		for (int i=1; i<=3; i++)
			html.append("<input type=\"button\" value=\"").append(i).append("\"").append(nCols!=i ? " class=\"button\" onclick=\"Lanvono.Monitor.changeCols("+i+");\"" : "").append(">");
		html.append("<input id=\"log10\" type=\"button\" class=\"button\" value=\"Linear\" onclick=\"Lanvono.Monitor.log10();\">");

		html.append("&nbsp;&nbsp;");
		html.append("<input type=\"button\" class=\"button\" value=\"Clear all\" onclick=\"Lanvono.Monitor.clear();\">");

		return html;
	}

	// Read parameters
	private void readParams(Parameters param)
	{
		// Reads the request into instance fields. Missing or invalid values keep what the fields
		// already hold, except the date, which falls back to today, and the period, which is
		// recomputed on every call.
		final String today = Tool.getCurrentDate();

		// The date is converted from the user's display format to the service format and kept only
		// if Tool.isDate accepts the result.
		String dt = param.getParameter("date");
		if (!Tool.isEmpty(dt))
		{
			dt = Tool.toServiceDate(dt, getGrant().getDateFormat());
			if (Tool.isDate(dt))
				this.date = dt;
		}
		// With no valid date so far, the period ends today.
		if (this.date == null) this.date = today;
		// While no period has been computed yet, the default length drops from 24 to 6 hours; an
		// "hours" parameter below still overrides it.
		if (this.begDatetime == null || this.endDatetime == null) this.nHours = 6; // Shorter default period when no period is known yet

		String h = param.getParameter("hours");
		// An "hours" value that cannot be parsed becomes 24.
		if (!Tool.isEmpty(h)) this.nHours = Tool.parseInt(h, 24);
		// Periods under a day are only kept for today; for another date they widen to 24 hours so
		// the whole day is shown. For example, hours=6 with a past date gives 24.
		if (this.nHours < 24 && !date.equals(today)) this.nHours = 24;

		// A sub-day period ends at the current time of the selected date, a longer one at 23:59:59
		// of that date.
		this.endDatetime = date + " " + (this.nHours < 24 ? Tool.getCurrentTime() : "23:59:59");
		// One second is added to the end and the start is the end minus nHours*3600 seconds. For
		// example, 24 hours on day D end at midnight after D and start at D 00:00:00.
		this.endDatetime = Tool.shiftSeconds(this.endDatetime, 1);
		this.begDatetime = Tool.shiftSeconds(this.endDatetime, -this.nHours * 3600);

		try
		{
			String d = param.getParameter("delay");
			// Keeps only the digits of the delay text, so "30sec" gives 30. A missing parameter
			// fails on replaceAll and a value with no digits fails in parseInt; both are caught
			// below and leave the interval unchanged.
			int t = Integer.parseInt(d.replaceAll("\\D+",""));
			// changeCronInterval is called on the class, not on a logger instance.
			AppLoggerMemory.changeCronInterval(t);
		}
		catch (Exception e) { /* ignore */ }

		String tab = param.getParameter("tab");
		// A missing or non-numeric tab keeps the previous currentTab.
		try { this.currentTab = Integer.parseInt(tab); } catch (Exception e) {}

		String cols = param.getParameter("cols");
		try { this.nCols = Integer.parseInt(cols); } catch (Exception e) {}
		// Values outside 1..3 become 1 rather than the nearest bound, so cols=5 and cols=0 both
		// give one column.
		if (this.nCols < 1 || this.nCols > 3) this.nCols = 1;

		String tf = param.getParameter("tfilter");
		// tfilter only changes when the parameter is present.
		if (tf!=null) this.tfilter = Tool.isTrue(tf);

		// Replaced from "threadId" on every request, so the stack and interrupt actions each need
		// the id in their own request.
		this.threadId = param.getLongParameter("threadId");

		String slider = param.getParameter("slider");
		if (slider!=null)
		{
			try
			{
				// Numeric values are clamped to 5..100; a non-numeric value is caught below and
				// keeps the previous slider.
				perfSlider = Integer.parseInt(slider);
				if (perfSlider < 5) perfSlider = 5;
				else if (perfSlider > 100) perfSlider = 100;
			}
			catch (Exception e) { /* ignore */ }
		}

		String tops = param.getParameter("tops");
		// Only the first char of "tops" is kept as the ranking series letter.
		if (!Tool.isEmpty(tops)) this.perfTopSeries = tops.charAt(0);

		String pf = param.getParameter("platform");
		// "all" clears the filter; an empty value leaves the current platform as it is.
		if (!Tool.isEmpty(pf))
			this.platform = "all".equals(pf) ? null : pf;
	}

	// Get platform filter buttons
	private String getPlatformButtons(int tab, String[] l)
	{
		// With fewer than two platforms no filter is offered and an empty string is returned.
		if (l==null || l.length<2) return "";

	    String html = "<ul class=\"monitor\">";
       	// The "show all" button posts 'all', which readParams turns into a null platform.
       	html += "<li><input id=\"pf_all_"+tab+"\" type=\"button\" class=\"button\" value=\""+ getGrant().T("SHOWALL") + "\" onclick=\"Lanvono.Monitor.displayTab("+tab+",'all');\"/></li>";

	    for (int i=0;i<l.length;i++)
	    {
	    	String pf = l[i];
	       	// An empty platform name is labelled "empty", but the id and the click argument use
	       	// the name as it is.
	       	String val = Tool.isEmpty(pf) ? "empty" : pf;
	       	// Button ids follow pf_<platform>_<tab>, one set per tab, so the client can address
	       	// the buttons of each tab on its own.
	       	html += "<li><input id=\"pf_"+pf+"_"+tab+"\" type=\"button\" class=\"button\" value=\""+val+"\" onclick=\"Lanvono.Monitor.displayTab("+tab+",'"+pf+"');\"/></li>";
	    }
	    html += "</ul>";

	    return html;
    }

	// AJAX actions
	private String doAjaxAction(String action, Parameters params)
	{
		// No decorated html
		setDecoration(false);

		// ---------------- Snapshot -------------

		// Tab 0 informations
		if ("infos".equals(action)) return globalInfos();

		// Tab 0 gauges
		if ("gauge".equals(action)) return dataGauge();

		// Tab 0 session chart
		if ("session".equals(action)) return dataTopUser();

		// Tab 0 memory chart
		if ("memory".equals(action)) return dataMemoryUsage();

		// ---------------- Perfs ---------------

		final int limitTop = 20;

		// Performance actions: "perfs" returns the histogram JSON, with 20 as the top limit passed
		// to ServiceMetrics.prepare, and "perfsTop" returns the ranked table HTML.
		if ("perfs".equals(action)) return dataPerfs(params, limitTop);
		if ("perfsTop".equals(action)) return dataPerfsTop();

		// Page perf slider
		if ("pageSlider".equals(action))
		{
			// Returns empty text; the slider value has already been stored by readParams.
			setTextMIMEType();
			return "";
		}
		// Page perf clear
		if ("pageClear".equals(action))
		{
			setTextMIMEType();
			// Resets metrics for the current platform filter only, whereas "clear" below passes
			// null.
			ServiceMetrics.reset(platform);
			return "";
		}

		// ---------------- Threads -------------

		if ("agents".equals(action)) return dataUserAgent();
		// "thread" returns the thread pie and list, "stack" the dump of threadId and "interrupt"
		// interrupts it; all three use threadId or tfilter as set by readParams.
		if ("thread".equals(action)) return dataThread();
		if ("stack".equals(action)) return dataThreadStack();
		if ("interrupt".equals(action)) return threadInterrupt();
		if ("forceGC".equals(action))
		{
			setTextMIMEType();
			// Runs SystemTool.forceGC and answers with empty text.
			SystemTool.forceGC();
			return "";
		}
		if ("heapdump".equals(action))
		{
			setTextMIMEType();
			// Returns whatever text SystemTool.dumpHeap gives as the plain text body.
			return SystemTool.dumpHeap();
		}

		// ----------- Log data providers -------

		final AppLoggerMemory log = getLogger(action);

		// Every action reaching this point has already been used by getLogger as an object name,
		// so "start" and "stop" invoke their logger actions on the logger cached under that name.
		// A failure is logged and answered with the text "false" instead of an error.
		if ("start".equals(action))
		{
			try
			{
				setTextMIMEType();
				log.invokeAction("LoggerMemoryStart");
				return "true";
			}
			catch (Exception e)
			{
				setTextMIMEType();
				AppLog.error(getClass(), "display", "Unable to start events", e, null);
				return "false";
			}
		}

		// Same pattern as start, invoking LoggerMemoryStop and answering "true" or "false".
		if ("stop".equals(action))
		{
			try
			{
				setTextMIMEType();
				log.invokeAction("LoggerMemoryStop");
				return "true";
			}
			catch (Exception e)
			{
				setTextMIMEType();
				AppLog.error(getClass(), "display", "Unable to stop events", e, null);
				return "false";
			}
		}

		// Clears SQL statistics, the memory logs and the service metrics for every platform (null
		// arguments), then answers "true".
		if ("clear".equals(action))
		{
			setTextMIMEType();
			SQLTool.clearStatistics();
			AppLoggerMemory.clearLogs(null);
			ServiceMetrics.reset(null);
			return "true";
		}

		// Clears only the SQL statistics; sent by the "Clear list" button of the top SQL table.
		if ("clearSQL".equals(action))
		{
			setTextMIMEType();
			SQLTool.clearStatistics();
			return "true";
		}

		// Any remaining action is treated as a log method name and answered by loggerProvider with
		// the current platform filter.
		return loggerProvider(log, action, platform);
	}

	// ---------------- Snapshot -----------------

	// Get global informations
	private String globalInfos()
	{
		// Refreshes Snapshot and reads it for the platform before the four info builders run,
		// because they read static Snapshot fields and would otherwise show older values.
		setHTMLMIMEType();
		currentTab = 0; // Tab 0

		Snapshot.update();
		Snapshot.read(platform);

		final StringBuilder html = new StringBuilder();
		html.append("<table class=\"monitor\">");
		html.append("<tr>");
		html.append("<td class=\"monitor\">").append(infoSessions()).append("</td>");
		html.append("<td class=\"monitor\">").append(infoMemory(getGrant())).append("</td>");
		html.append("</tr><tr>");
		html.append("<td class=\"monitor\">").append(infoDocs(getGrant())).append("</td>");
		html.append("<td class=\"monitor\">").append(infoCache(getGrant())).append("</td>");
		html.append("</tr>");
		html.append("</table>");

		return html.toString();
	}

	/**
	 * Renders public and private session counts and the peak date as a form table. It reads static
	 * Snapshot fields directly, so a Snapshot.read must come first.
	 */
	public static String infoSessions()
	{
		final StringBuilder html = new StringBuilder();
		html.append("<table class=\"workform\">");
		html.append("<tr>");
		html.append(HTMLTemplate.standardFieldnameCell("Public", null, "workfieldname", null, true));
		html.append(HTMLTemplate.standardFieldCell(Snapshot.sessionPublic + " sessions", "workfield", null, true));
		html.append("</tr>");
		html.append("<tr>");
		html.append(HTMLTemplate.standardFieldnameCell("Private", null, "workfieldname", null, true));
		html.append(HTMLTemplate.standardFieldCell(Snapshot.sessionPrivate + " sessions", "workfield", null, true));
		html.append("</tr>");
		html.append("<tr>");
		html.append(HTMLTemplate.standardFieldnameCell("Peak", null, "workfieldname", null, true));
		html.append(HTMLTemplate.standardFieldCell(Snapshot.peakDate, "workfield", null, true));
		html.append("</tr>");
		html.append("</table>");
		return html.toString();
	}

	/**
	 * Renders heap figures; each size is divided by 1024 before the "Mb" label, and the Force GC
	 * and Heap dump buttons call the "forceGC" and "heapdump" actions.
	 */
	public static String infoMemory(Grant g)
	{
		final StringBuilder html = new StringBuilder();
		// The progress bar is skipped when the maximum is zero, which avoids a division by zero;
		// the percent uses integer division, so 300 of 1200 gives 25.
		final String pbarMem = Snapshot.heapMaxSize > 0 ? ObjectFormTemplate.getProgressBar(g, 100 * Snapshot.heapSize / Snapshot.heapMaxSize) : "";
		html.append("<table class=\"workform\">");
		html.append("<tr>");
		html.append(HTMLTemplate.standardFieldnameCell("Max heap", null, "workfieldname", null, true));
		html.append(HTMLTemplate.standardFieldCell(pbarMem+"&nbsp;"+(Snapshot.heapMaxSize / 1024L)+" Mb", "workfield", null, true));
		html.append("</tr>");
		html.append("<tr>");
		html.append(HTMLTemplate.standardFieldnameCell("Free heap", null, "workfieldname", null, true));
		html.append(HTMLTemplate.standardFieldCell((Snapshot.heapFree / 1024L)+" Mb", "workfield", null, true));
		html.append("</tr>");
		html.append("<tr>");
		html.append(HTMLTemplate.standardFieldnameCell("Allocated", null, "workfieldname", null, true));
		html.append(HTMLTemplate.standardFieldCell((Snapshot.heapSize / 1024L)+" Mb&nbsp;<input type=\"button\" class=\"button\" value=\"Force GC\" onclick=\"Lanvono.Monitor.forceGC();\"/>&nbsp;<input type=\"button\" class=\"button\" value=\"Heap dump\" onclick=\"Lanvono.Monitor.dumpHeap();\"/>", "workfield", null, true));
		html.append("</tr>");
		html.append("</table>");
		return html.toString();
	}

	/**
	 * Renders storage sizes as Snapshot holds them, each followed by "Mb" with no conversion,
	 * unlike infoMemory.
	 */
	public static String infoDocs(Grant g)
	{
		final StringBuilder html = new StringBuilder();
		html.append("<table class=\"workform\">");
		html.append("<tr>");
		html.append(HTMLTemplate.standardFieldnameCell("DBDoc", null, "workfieldname", null, true));
		html.append(HTMLTemplate.standardFieldCell(Snapshot.dbdocSize+" Mb", "workfield", null, true));
		html.append("</tr>");
		html.append("<tr>");
		html.append(HTMLTemplate.standardFieldnameCell("Recycle bin", null, "workfieldname", null, true));
		html.append(HTMLTemplate.standardFieldCell(Snapshot.recbinSize+" Mb", "workfield", null, true));
		html.append("</tr>");
		html.append("<tr>");
		html.append(HTMLTemplate.standardFieldnameCell("Export dir", null, "workfieldname", null, true));
		html.append(HTMLTemplate.standardFieldCell(Snapshot.exportDirSize+" Mb", "workfield", null, true));
		html.append("</tr>");
		html.append("<tr>");
		html.append(HTMLTemplate.standardFieldnameCell("Temp dir", null, "workfieldname", null, true));
		html.append(HTMLTemplate.standardFieldCell(Snapshot.tmpDirSize+" Mb", "workfield", null, true));
		html.append("</tr>");
		html.append("<tr>");
		html.append(HTMLTemplate.standardFieldnameCell("Doc indexes", null, "workfieldname", null, true));
		html.append(HTMLTemplate.standardFieldCell(Snapshot.indexDirSize+" Mb", "workfield", null, true));
		html.append("</tr>");
		html.append("</table>");
		return html.toString();
	}

	public static String infoCache(Grant g)
	{
		final StringBuilder html = new StringBuilder();
		// Each cache bar is 0 when its maximum is zero, otherwise 100*used/max with integer
		// division; for example, 50 of 200 objects gives 25.
		final String pbarGrant = ObjectFormTemplate.getProgressBar(g, Snapshot.cacheGrantMax > 0 ? (100 * Snapshot.cacheGrant / Snapshot.cacheGrantMax) : 0);
		final String pbarObject = ObjectFormTemplate.getProgressBar(g, Snapshot.cacheObjectMax > 0 ? (100 * Snapshot.cacheObject / Snapshot.cacheObjectMax) : 0);
		final String pbarProcess = ObjectFormTemplate.getProgressBar(g, Snapshot.cacheProcessMax > 0 ? (100 * Snapshot.cacheProcess / Snapshot.cacheProcessMax) : 0);
		html.append("<table class=\"workform\">");
		html.append("<tr>");
		html.append(HTMLTemplate.standardFieldnameCell("Objects", null, "workfieldname", null, true));
		html.append(HTMLTemplate.standardFieldCell(pbarObject+" "+Snapshot.cacheObject+"/"+Snapshot.cacheObjectMax, "workfield", null, true));
		html.append("</tr>");
		html.append("<tr>");
		html.append(HTMLTemplate.standardFieldnameCell("Grants", null, "workfieldname", null, true));
		html.append(HTMLTemplate.standardFieldCell(pbarGrant+" "+Snapshot.cacheGrant+"/"+Snapshot.cacheGrantMax, "workfield", null, true));
		html.append("</tr>");
		html.append("<tr>");
		html.append(HTMLTemplate.standardFieldnameCell("Processes", null, "workfieldname", null, true));
		html.append(HTMLTemplate.standardFieldCell(pbarProcess+" "+Snapshot.cacheProcess+"/"+Snapshot.cacheProcessMax, "workfield", null, true));
		html.append("</tr>");
		html.append("</table>");
		return html.toString();
	}

	/**
	 * Turns the top SQL log rows into a table sorted by time. It also writes each kept row back
	 * with SQLTool.insertTopSQL and deletes the rows ranked beyond SQLTool.getTopSize from m_log.
	 * Column indexes come from the logger loaded for "logSqlTop".
	 */
	private String getTopSQL(List<String[]> v)
	{
		setHTMLMIMEType();

		final StringBuilder html = new StringBuilder();
		// An empty list returns a non-breaking space and leaves m_log untouched.
		if (Tool.isEmpty(v)) return "&nbsp;";

		// Sort by descending time
		for (int i=0; i<v.size(); i++)
		{
			// The nested loops are an in-place exchange sort: any later row with a larger serie2
			// time is swapped into place i, giving descending order, and unparseable times count
			// as 0. For example, times 5,9,7 become 9,5,7 after i=0 and 9,7,5 after i=1.
			String[] val1 = v.get(i);
			for (int j=i+1; j<v.size(); j++)
			{
				String[] val2 = v.get(j);
				if (Tool.parseLong(val2[serie2], 0) > Tool.parseLong(val1[serie2], 0))
				{
					v.set(i,val2);
					v.set(j,val1);
					// val1 must follow the swapped-in row so the later comparisons for position i
					// use the new largest value.
					val1 = val2;
				}
			}
		}
		html.append("<input type=\"button\" class=\"button\" value=\"Clear list\" onclick=\"Lanvono.Monitor.clearSQL();\">");
		html.append("<table class=\"worklist\">");
		html.append("<tr>");
		html.append(HTMLTemplate.standardFieldnameCell("Top", null, "workheadfieldname", null, true));
		html.append(HTMLTemplate.standardFieldnameCell("Time", null, "workheadfieldname", null, true));
		html.append(HTMLTemplate.standardFieldnameCell("Date", null, "workheadfieldname", null, true));
		html.append(HTMLTemplate.standardFieldnameCell("SQL", null, "workheadfieldname", null, true));
		html.append("</tr>");
		String in = "";
		// Rows with an index below this size are shown and written back; the rest are collected
		// for deletion.
		final int max = SQLTool.getTopSize();
		for (int i=0; i<v.size(); i++)
		{
			final String[] val = v.get(i);
			if (i<max)
			{
				final String date = val[serie1];
				final long time = Tool.parseLong(val[serie2], 0);
				final String sql = val[serie3];
				html.append("<tr class=\"worklist\">");
				html.append(HTMLTemplate.standardFieldCell(Integer.toString(i+1), "worklist", null, true));
				html.append(HTMLTemplate.standardFieldCell(Tool.toTimeMillis(time), "worklist", null, true));
				html.append(HTMLTemplate.standardFieldCell(date, "worklist", null, true));
				html.append("<td class=\"worklist\"><div class=\"worklist\" style=\"white-space:normal;\">").append(Tool.toHTML(sql)).append("</div></td>");
				html.append("</tr>");
				// Writes the row back with its rank i, date, SQL text, time and its column-0
				// value, which is also the row id used for deletion.
				SQLTool.insertTopSQL(i, date, sql, time, val[0]);
			}
			else
			{
				in += (in.length()==0 ? "" : ",") + val[0];
			}
		}
		// After the table is closed, every row ranked beyond the top size is removed from m_log in
		// a single delete keyed on row_id.
		html.append("</table>");

		// Remove the entries beyond the top size
		if (in.length()>0) Grant.getSystemAdmin().update("delete from m_log where row_id in ("+in+")");

		return html.toString();
	}

	// ---------------- Gauges -----------------

	private String dataGauge()
	{
		// Returns six [value,max] pairs: grant, object and process caches, heap in use (max minus
		// free), disk, and average SQL time against a fixed 5000. It does not refresh Snapshot
		// itself, so the values are those from the last update.
		setJSONMIMEType();
		currentTab = 0; // Tab 0

		StringBuilder json = new StringBuilder();

		json.append("[");
		// For example, 40 cached grants out of 100 give [40,100].
		json.append("[").append(Snapshot.cacheGrant).append(",").append(Snapshot.cacheGrantMax).append("],");
		json.append("[").append(Snapshot.cacheObject).append(",").append(Snapshot.cacheObjectMax).append("],");
		json.append("[").append(Snapshot.cacheProcess).append(",").append(Snapshot.cacheProcessMax).append("],");
		// Heap in use is derived as heapMaxSize minus heapFree rather than taken from heapSize.
		json.append("[").append(Snapshot.heapMaxSize - Snapshot.heapFree).append(",").append(Snapshot.heapMaxSize).append("],");
		json.append("[").append(Snapshot.diskSize).append(",").append(Snapshot.diskMaxSize).append("],");
		json.append("[").append(Snapshot.avgSQL).append(",").append(5000).append("]");
		json.append("]");
		return json.toString();
	}

	// ---------------- Top user -----------------

	private String dataTopUser()
	{
		// Builds [ticks, series] for a stacked bar chart: the ticks are the top logins, and series
		// i holds the i-th time of each login, or 0 where a login has fewer. For example, a with
		// [5,3] and b with [7] give [["a","b"],[[5,7],[3,0]]]; no logins give [[""],[[0]]].
		setJSONMIMEType();
		currentTab = 0; // Tab 0

		StringBuilder json = new StringBuilder();
		json.append("[");

		final List<String> top = Snapshot.topLogins;
		if (top==null || top.isEmpty())
			json.append("[\"\"],[[0]]");
		else
		{
			String ticks = "";
			int max = 0;
			for (int j=0; j<top.size(); j++)
			{
				String login = top.get(j);
				ticks += ",\""+login+"\"";
				// max ends as the length of the longest time list, which is the number of series
				// built below.
				int m = Snapshot.topTimes.get(login).size();
				if (max < m) max = m;
			}
			json.append("["+ticks.substring(1)+"],[");
			for (int i=0; i<max; i++)
			{
				StringBuilder serie = new StringBuilder();
				for (int j=0; j<top.size(); j++)
				{
					String login = top.get(j);
					List<Integer> times = Snapshot.topTimes.get(login);
					// Logins with fewer entries, or none in the map, contribute 0 to the later
					// series.
					long minutes = (times!=null && i<times.size() ? times.get(i) : 0);
					serie.append(",").append(minutes);
				}
				if (i>0) json.append(",");
				json.append("["+serie.substring(1)+"]");
			}
			json.append("]");
		}
		json.append("]");
		return json.toString();
	}

	// ---------------- Memory -----------------

	private String dataMemoryUsage()
	{
		// Builds [names, [used, remaining], max] for each memory entry. Names and values are
		// prepended, so both lists come out reversed but stay aligned. For example, x 10/50 and y
		// 30/60 give [["y","x"],[[30,10],[30,40]],60]; an empty list gives a placeholder with max
		// 100.
		setJSONMIMEType();
		currentTab = 0; // Tab 0

		StringBuilder json = new StringBuilder();
		json.append("[");

		final List<String> mem = Snapshot.mem;
		if (mem==null || mem.isEmpty())
			json.append("[\"\"],[[0]],100");
		else
		{
			long max = 0;
			String ticks = "";
			for (int j=0; j<mem.size(); j++)
			{
				String name = mem.get(j);
				ticks = ",\""+name+"\""+ticks;
			}
			json.append("["+ticks.substring(1)+"],[");
			for (int i=0; i<2; i++)
			{
				String serie = "";
				for (int j=0; j<mem.size(); j++)
				{
					String name = mem.get(j);
					long v=0, m=0;
					// A missing size or maximum leaves 0, and the catch keeps the loop going;
					// intValue truncates the stored number.
					try { v = Snapshot.memSize.get(name).intValue(); } catch (Exception e) {} // NPE
					try { m = Snapshot.memMax.get(name).intValue(); } catch (Exception e) {} // NPE
					// Series 0 is the used size and series 1 is max minus used, so the two stacked
					// bars add up to the maximum.
					long value = i==0 ? v : m-v;
					serie = "," + value + serie;
					if (max<m) max=m;
				}
				if (i>0) json.append(",");
				json.append("["+serie.substring(1)+"]");
			}
			// The largest maximum of all entries follows the series as the third element.
			json.append("],").append(max);
		}
		json.append("]");
		return json.toString();
	}

	// ---------------- Thread -----------------

	// Get thread
	private String dataThread()
	{
		// Returns [pie, html] for the threads of the local JVM: the pie counts threads per state
		// and the HTML table lists id, name, state and CPU and user times, each row opening its
		// stack dump. With no threads the answer is [[["",0]],""].
		setJSONMIMEType();
		currentTab = 3; // Tab 3

		StringBuilder json = new StringBuilder();
		json.append("[");
		final List<SystemTool.ThreadInfos> infos = SystemTool.threadInfos(0, true, tfilter);
		if (!Tool.isEmpty(infos))
		{
			StringBuilder html = new StringBuilder();
			html.append("<table class=\"worklist\">");
			// The header shows the filter toggle, labelled from tfilter, and the thread total;
			// with more than one platform known it notes that only the local JVM is listed.
			html.append("<tr><td class=\"monitor_head\" colspan=\"6\">")
				.append("<input id=\"tfilter\" type=\"button\" class=\"button\" value=\"").append(tfilter ? "Lanvono" : "All threads").append("\"").append(" onclick=\"Lanvono.Monitor.threadFilter();\">")
				.append(" Total ").append(infos.size()).append(platforms!=null && platforms.length>1 ? " (on local JVM only)":"").append("</td></tr>");
			html.append("<tr>");
			html.append(HTMLTemplate.standardFieldnameCell("Stack", null, "workheadfieldname", null, true));
			html.append(HTMLTemplate.standardFieldnameCell("Id", null, "workheadfieldname", null, true));
			html.append(HTMLTemplate.standardFieldnameCell("Name", null, "workheadfieldname", null, true));
			html.append(HTMLTemplate.standardFieldnameCell("State", null, "workheadfieldname", null, true));
			html.append(HTMLTemplate.standardFieldnameCell("CPU", null, "workheadfieldname", null, true));
			html.append(HTMLTemplate.standardFieldnameCell("User", null, "workheadfieldname", null, true));
			html.append("</tr>");

			// Init pie
			Map<Thread.State, Integer> count = new HashMap<Thread.State, Integer>();
			// Every Thread.State starts at zero so the increment below never reads a missing
			// count.
			for (int i=0; i<Thread.State.values().length; i++)
				count.put(Thread.State.values()[i], 0);

			for (int i=0; i<infos.size(); i++)
			{
				SystemTool.ThreadInfos info = infos.get(i);
				long id = info.info.getThreadId();
				String name = info.info.getThreadName();
				Thread.State state = info.info.getThreadState();
				// Pie is for all threads
				count.put(state, count.get(state)+1);

				// The row and its "?" button both call displayStack with the thread id; the answer
				// then depends on that id being posted as threadId.
				String js = "Lanvono.Monitor.displayStack("+id+");";
				String btn = "<input class=\"button\" type=\"button\" value=\"?\" onclick=\""+js+"\">";
				html.append("<tr class=\"worklist\" onclick=\""+js+"\">");
				html.append(HTMLTemplate.standardFieldCell(btn , "worklist", null, true));
				html.append(HTMLTemplate.standardFieldCell(Long.toString(id), "worklist", null, true));
				html.append(HTMLTemplate.standardFieldCell(name, "worklist", null, true));
				html.append(HTMLTemplate.standardFieldCell(state.toString(), "worklist", null, true));
				// CPU and user times are divided by 1,000,000 before formatting with
				// Tool.toTimeMillis.
				html.append(HTMLTemplate.standardFieldCell(Tool.toTimeMillis(info.cpuTime / 1000000L), "worklist", null, true));
				html.append(HTMLTemplate.standardFieldCell(Tool.toTimeMillis(info.userTime / 1000000L), "worklist", null, true));
				html.append("</tr>");
			}
			html.append("</table>");

			// Pie
			StringBuilder pie = new StringBuilder("[");
			// The pie lists the six states in a fixed order, including those with a zero count.
			pie.append("[\"").append("NEW").append("\",").append(count.get(Thread.State.NEW)).append("],");
			pie.append("[\"").append("RUNNABLE").append("\",").append(count.get(Thread.State.RUNNABLE)).append("],");
			pie.append("[\"").append("BLOCKED").append("\",").append(count.get(Thread.State.BLOCKED)).append("],");
			pie.append("[\"").append("WAITING").append("\",").append(count.get(Thread.State.WAITING)).append("],");
			pie.append("[\"").append("TIMED_WAITING").append("\",").append(count.get(Thread.State.TIMED_WAITING)).append("],");
			pie.append("[\"").append("TERMINATED").append("\",").append(count.get(Thread.State.TERMINATED)).append("]");
			pie.append("]");

			// The table HTML is escaped with JSONTool.jsonString so it can travel as the second
			// element of the JSON array.
			json.append(pie).append(",\"").append(JSONTool.jsonString(html)).append("\"");
		}
		else
			json.append("[[\"\",0]],\"\"");

		json.append("]");
		return json.toString();
	}

	// Get thread stack
	private String dataThreadStack()
	{
		// Renders the full stack of threadId as HTML lines: time taken, name and id with an
		// Interrupt button, state, then one line per frame. Frames whose text contains
		// "com.lanvono." get the monitor_stack2 class so application frames stand out.
		setHTMLMIMEType();

		if (threadId==0l) return "";

		StringBuilder html = new StringBuilder();
		// Integer.MAX_VALUE is passed as the depth argument of SystemTool.threadDump.
		SystemTool.ThreadInfos info = SystemTool.threadDump(threadId, Integer.MAX_VALUE);
		// When the thread is no longer found, the selection is cleared and the answer is empty.
		if (info==null) { threadId=0l; return ""; }
		String js = "Lanvono.Monitor.interrupt("+threadId+");";
		String btn = " <input class=\"button\" type=\"button\" value=\"Interrupt\" onclick=\""+js+"\">";
		html.append("<div class=\"monitor_info\">").append(Tool.getCurrentDateTime()).append("</div>");
		html.append("<div class=\"monitor_info\">").append("\""+info.info.getThreadName()+"\" Thread "+info.id).append(btn).append("</div>");
		html.append("<div class=\"monitor_info\">").append("- State: "+info.info.getThreadState()).append("</div>");
		for (int i=0; i<info.stack.length; i++)
		{
			StackTraceElement s = info.stack[i];
			String trace = s.toString();
			String cls = trace.indexOf("com.lanvono.")>=0 ? "monitor_stack2" : "monitor_stack";
			html.append("<div class=\""+cls+"\">").append(trace).append("</div>");
		}
		return html.toString();
	}

	// Interrupt thread
	private String threadInterrupt()
	{
		// Interrupts the selected thread if SystemTool.getThread finds it and answers a
		// non-breaking space in every case.
		setHTMLMIMEType();

		if (threadId==0l) return "&nbsp;";

		try
		{
			Thread t = SystemTool.getThread(threadId, null);
			if (t!=null) t.interrupt();
			// The selection is cleared only when the lookup did not throw; any exception is
			// swallowed and keeps threadId.
			threadId=0l;
		}
		catch (Exception e) { /* Ignore */ }

		return "&nbsp;";
	}

	// -------- User agents --------

	private String dataUserAgent()
	{
		// Returns [pie, html] for user agents sorted by ServiceMetrics.sortUserAgents. The first
		// 10 agents become pie slices and table rows, and past 10 the last ones are added as rows
		// too. For example, 25 agents give rows 0-9, a "..." row and rows 15-24; 15 agents give
		// rows 0-14 with no gap row.
		setJSONMIMEType();
		currentTab = 5; // Tab 5

		StringBuilder json = new StringBuilder();
		json.append("[");

		Map<String, List<String>> agents = ServiceMetrics.readUserAgents(platform);
		if (Tool.isEmpty(agents))
			json.append("[[\"\",0]],\"&nbsp;\"");
		else
		{
			List<String> sort = ServiceMetrics.sortUserAgents(agents);

			// Pie + table
			StringBuilder html = new StringBuilder();
			StringBuilder pie = new StringBuilder("[");
			html.append("<table class=\"worklist\">");
			html.append("<tr>");
			html.append(HTMLTemplate.standardFieldnameCell("User-agent", null, "workheadfieldname", null, true));
			html.append(HTMLTemplate.standardFieldnameCell("Count", null, "workheadfieldname", null, true));
			html.append(HTMLTemplate.standardFieldnameCell("Logins", null, "workheadfieldname", null, true));
			html.append("</tr>");

			// The limit of 10 applies to the pie, to the head of the table and to its tail.
			int max = 10;
			for (int i=0; i<sort.size() && i<max; i++)
			{
				String agent = sort.get(i);
				List<String> logins = agents.get(agent);
				addUserAgentLine(agent, logins, html);
				if (i>0) pie.append(",");
				// Each slice is sized by the number of logins seen with that agent.
				pie.append("[\"").append(JSONTool.jsonString(agent)).append("\",").append(logins.size()).append("]");
			}
			if (sort.size() > max)
			{
				// The ellipsis row is added only when more than 20 agents exist, that is, when the
				// head and tail do not join.
				if (sort.size() > 2 * max)
				{
					html.append("<tr class=\"worklist\">");
					html.append("<td class=\"worklist\"><div class=\"worklist\" style=\"white-space:normal;\">...</div></td>");
					html.append(HTMLTemplate.standardFieldCell("...", "worklist workinteger", null, true));
					html.append("<td class=\"worklist\"><div class=\"worklist\" style=\"white-space:normal;\">...</div></td>");
					html.append("</tr>");
				}
				// The tail starts at 10 or at size-10, whichever is larger, so no agent of the
				// head is listed twice.
				for (int i=Math.max(max, sort.size() - max); i<sort.size(); i++)
				{
					String agent = sort.get(i);
					List<String> logins = agents.get(agent);
					addUserAgentLine(agent, logins, html);
				}
			}

			html.append("</table>");

			pie.append("]");

			json.append(pie).append(",\"").append(JSONTool.jsonString(html)).append("\"");
		}

		json.append("]");
		return json.toString();
	}

	/**
	 * Adds one table row: the escaped agent, its full login count, and at most 20 logins joined by
	 * commas, with "..." when there are more.
	 */
	private void addUserAgentLine(String agent, List<String> logins, StringBuilder html)
	{
		int count = logins.size();
		String list = "";
		int max = 20;
		for (int j=0; j<logins.size() && j<max; j++) list += (j>0?", ":"")+logins.get(j);
		if (logins.size() > 20)	list += "...";
		html.append("<tr class=\"worklist\">");
		html.append("<td class=\"worklist\"><div class=\"worklist\" style=\"white-space:normal;\">").append(Tool.toHTML(agent)).append("</div></td>");
		html.append(HTMLTemplate.standardFieldCell(Integer.toString(count), "worklist workinteger", null, true));
		html.append("<td class=\"worklist\"><div class=\"worklist\" style=\"white-space:normal;\">").append(Tool.toHTML(list)).append("</div></td>");
		html.append("</tr>");
	}
	// ------------------------------------------------- Logger -----------------------------------------------

	private final HashMap<String, AppLoggerMemory> logger = new HashMap<String, AppLoggerMemory>();
	/**
	 * Column indexes into the rows returned by log.search(). getLogger writes them only when it
	 * loads a logger, and every chart builder and getTopSQL reads them.
	 */
	private int idate, serie1, serie2, serie3, serie4, serie5, serie6;

	// Get logger BO
	private AppLoggerMemory getLogger(String action)
	{
		// Looks up the logger cached under the action name, under a lock on the map. A logger is
		// loaded, its column indexes read and its filters and order set only when it is absent or
		// no longer loaded. The grant is reset on every call.
		synchronized (logger)
		{
			AppLoggerMemory log = logger.get(action);
			if ((log == null) || (!log.isLoaded()))
			{
				// The action string is used as the object name when the AppLoggerMemory instance
				// is obtained from the grant.
				log = (AppLoggerMemory)getGrant().getObject(action, "AppLoggerMemory");
				log.enableGC(false);
				idate = log.getFieldIndex("log_date");
				serie1 = log.getFieldIndex("log_serie1");
				serie2 = log.getFieldIndex("log_serie2");
				serie3 = log.getFieldIndex("log_serie3");
				serie4 = log.getFieldIndex("log_serie4");
				serie5 = log.getFieldIndex("log_serie5");
				serie6 = log.getFieldIndex("log_serie6");
				log.resetFilters();
				// "threads" and "classes" read rows logged by logMemoryCPU, which is why
				// dataThread and dataClass read columns of CPU rows; every other logger filters on
				// its own action name.
				if ("threads".equals(action) || "classes".equals(action))
					log.setFieldFilter("log_method", "logMemoryCPU");
				else
					log.setFieldFilter("log_method", action);
				log.resetOrders();
				// Results are ordered on log_date so each series lists its points in date order.
				log.setFieldOrder("log_date", 1);
				logger.put(action, log);
			}
			// The cached logger is given the grant of the current request on every call, not only
			// when it is loaded.
			log.setGrant(getGrant());
			return log;
		}
	}

	// Get logger log data using logger and action
	private String loggerProvider(AppLoggerMemory log, String action, String platform)
	{
		// Locks the logger because its date and platform filters are changed just before the
		// search. Most actions are limited to the readParams period, while "logSqlTop" uses "%"
		// for both bounds.
		synchronized (log)
		{
			boolean inPeriod = !"logSqlTop".equals(action);
			final ObjectField fdate = log.getField("log_date");
			fdate.setFilterDateMin(inPeriod ? begDatetime : "%");
			fdate.setFilterDateMax(inPeriod ? endDatetime : "%");

			// An empty platform filter becomes "%", the same value used for an open date bound
			// above.
			log.setFieldFilter("log_platform", Tool.isEmpty(platform) ? "%" : platform);
			// Each row is a String[]; the builders below read it through the stored indexes, and
			// getTopSQL also uses column 0 as the row id.
			List<String[]> v = log.search();

			// Each chart builder's JSON is wrapped by prepareData with the period bounds; only
			// "logSqlTop" returns HTML directly.
			if ("logMemorySession".equals(action)) return prepareData(dataSession(v));
			else if ("logMemory".equals(action)) return prepareData(dataHeap(v));
			else if ("logMemoryCache".equals(action)) return prepareData(dataCache(v));
			else if ("logMemoryCPU".equals(action)) return prepareData(dataCPU(v));
			else if ("objectGC".equals(action)) return prepareData(dataObjectGC(v));
			else if ("classes".equals(action)) return prepareData(dataClass(v));
			else if ("logMemoryDisk".equals(action)) return prepareData(dataDisk(v));
			else if ("logMemoryDoc".equals(action)) return prepareData(dataDoc(v));
			else if ("threads".equals(action)) return prepareData(dataThread(v));
			else if ("logSqlTop".equals(action)) return getTopSQL(v);
			else if ("logSql".equals(action)) return prepareData(dataSql(v));
		}
		// Reached only when no name above matched; the search has still been run.
		setTextMIMEType();
		return "Unknown action: " + action;
	}

	// Prepare data
	private String prepareData(String data)
	{
		// Wraps series data as {"min":begin,"max":end,"data":...} so the client can draw the axis
		// over the whole period even where data is sparse.
		setJSONMIMEType();
		return "{\"min\":\""+begDatetime+"\",\"max\":\""+endDatetime+"\",\"data\":"+data+"}";
	}

	// ----------------- History charts ------------------
	// Memory heap chart
	private String dataHeap(List<String[]> v)
	{
		// Builds [max, allocated, used] heap series, each value divided by 1024, with used =
		// allocated minus free. For example, free 204800, max 1048576 and allocated 409600 give
		// 1024, 400 and 200. An empty result gives one point at the period start.
		currentTab = 1; // Tab 1

		StringBuilder maxi = new StringBuilder();
		StringBuilder size = new StringBuilder();
		StringBuilder used = new StringBuilder();

		maxi.append("[");
		size.append("[");
		used.append("[");
		if (v.isEmpty())
		{
			maxi.append("[\"" + this.begDatetime + "\",1]");
			size.append("[\"" + this.begDatetime + "\",0]");
			used.append("[\"" + this.begDatetime + "\",0]");
		}
		else
		{
			for (int i = 0; i < v.size(); i++)
			{
				if (i > 0)
				{
					maxi.append(",");
					size.append(",");
					used.append(",");
				}
				String[] val = v.get(i);
				try
				{
					String time = val[this.idate];
					// serie1 holds the free heap, serie2 the maximum and serie3 the allocated
					// size; text that Tool.parseFloat cannot read counts as 0.
					long free = (long)(Tool.parseFloat(val[this.serie1], 0) / 1024);
					long max = (long)(Tool.parseFloat(val[this.serie2], 0) / 1024);
					long alloc = (long)(Tool.parseFloat(val[this.serie3], 0) / 1024);
					maxi.append("[\"" + time + "\"," + max + "]");
					used.append("[\"" + time + "\"," + (alloc - free) + "]");
					size.append("[\"" + time + "\"," + alloc + "]");
				}
				catch (Exception e)
				{
					// Ignore
				}
			}
		}
		maxi.append("]");
		size.append("]");
		used.append("]");

		StringBuilder data = new StringBuilder();
		data.append("[").append(maxi).append(",").append(size).append(",").append(used).append("]");
		return data.toString();
	}

	// Cache heap chart
	private String dataCache(List<String[]> v)
	{
		// Builds three cache count series from serie1 (objects), serie3 (grants) and serie5
		// (processes); serie2, serie4 and serie6 are not read here.
		currentTab = 1; // Tab 1

		StringBuilder obj = new StringBuilder();
		StringBuilder grt = new StringBuilder();
		StringBuilder pcs = new StringBuilder();

		obj.append("[");
		grt.append("[");
		pcs.append("[");
		if (v.isEmpty())
		{
			obj.append("[\"" + this.begDatetime + "\",1]");
			grt.append("[\"" + this.begDatetime + "\",1]");
			pcs.append("[\"" + this.begDatetime + "\",0]");
		}
		else
		{
			for (int i = 0; i < v.size(); i++)
			{
				if (i > 0)
				{
					obj.append(",");
					grt.append(",");
					pcs.append(",");
				}
				String[] val = v.get(i);
				try
				{
					String time = val[this.idate];
					obj.append("[\"" + time + "\"," + (long)Tool.parseFloat(val[this.serie1], 0) + "]");
					grt.append("[\"" + time + "\"," + (long)Tool.parseFloat(val[this.serie3], 0) + "]");
					pcs.append("[\"" + time + "\"," + (long)Tool.parseFloat(val[this.serie5], 0) + "]");
				}
				catch (Exception e)
				{
					// Ignore
				}
			}
		}
		obj.append("]");
		grt.append("]");
		pcs.append("]");

		StringBuilder data = new StringBuilder();
		data.append("[").append(obj).append(",").append(grt).append(",").append(pcs).append("]");
		return data.toString();
	}

	// AppDoc chart
	private String dataDoc(List<String[]> v)
	{
		// Builds four document storage series from serie2 to serie5; the output order is dbdoc,
		// recycle bin, temp, index, which differs from the build order, and the client reads them
		// in the output order.
		currentTab = 2; // Tab 2

		StringBuilder dbdoc = new StringBuilder();
		StringBuilder recBin = new StringBuilder();
		StringBuilder index = new StringBuilder();
		StringBuilder tmpBin = new StringBuilder();

		dbdoc.append("[");
		recBin.append("[");
		index.append("[");
		tmpBin.append("[");
		if (v.isEmpty())
		{
			dbdoc.append("[\"" + this.begDatetime + "\",1]");
			recBin.append("[\"" + this.begDatetime + "\",0]");
			index.append("[\"" + this.begDatetime + "\",1]");
			tmpBin.append("[\"" + this.begDatetime + "\",0]");
		}
		else
		{
			for (int i = 0; i < v.size(); i++)
			{
				if (i > 0)
				{
					dbdoc.append(",");
					recBin.append(",");
					index.append(",");
					tmpBin.append(",");
				}
				String[] val = v.get(i);
				try
				{
					String time = val[this.idate];
					dbdoc.append("[\"" + time + "\"," + (long)Tool.parseFloat(val[this.serie2], 0) + "]");
					recBin.append("[\"" + time + "\"," + (long)Tool.parseFloat(val[this.serie3], 0) + "]");
					index.append("[\"" + time + "\"," + (long)Tool.parseFloat(val[this.serie4], 0) + "]");
					tmpBin.append("[\"" + time + "\"," + (long)Tool.parseFloat(val[this.serie5], 0) + "]");
				}
				catch (Exception e)
				{
					// Ignore
				}
			}
		}
		dbdoc.append("]");
		recBin.append("]");
		index.append("]");
		tmpBin.append("]");

		StringBuilder data = new StringBuilder();
		data.append("[").append(dbdoc).append(",").append(recBin).append(",").append(tmpBin).append(",")
				.append(index).append("]");
		return data.toString();
	}

	// Disk volume
	private String dataDisk(List<String[]> v)
	{
		// Builds total and free disk series from serie1 and serie2, each divided by 1024. An empty
		// result gives a point at "00:00:00", not at the period start.
		currentTab = 2; // Tab 2

		StringBuilder total = new StringBuilder();
		StringBuilder free = new StringBuilder();

		total.append("[");
		free.append("[");
		if (v.isEmpty())
		{
			total.append("[\"00:00:00\",0]");
			free.append("[\"00:00:00\",1]");
		}
		else
		{
			for (int i = 0; i < v.size(); i++)
			{
				if (i > 0)
				{
					total.append(",");
					free.append(",");
				}
				String[] val = v.get(i);
				try
				{
					String time = val[this.idate];
					long t = (long)(Tool.parseFloat(val[this.serie1], 0) / 1024);
					long f = (long)(Tool.parseFloat(val[this.serie2], 0) / 1024);
					total.append("[\"" + time + "\"," + t + "]");
					free.append("[\"" + time + "\"," + f + "]");
				}
				catch (Exception e)
				{
					// Ignore
				}
			}
		}
		total.append("]");
		free.append("]");

		StringBuilder data = new StringBuilder();
		data.append("[").append(total).append(",").append(free).append("]");
		return data.toString();
	}

	// SQL count/time chart
	private String dataSql(List<String[]> v)
	{
		// Builds six SQL series, count, time and the user and system selects and updates, from
		// serie1 to serie6. The values are copied as stored, unparsed, unlike the other builders.
		currentTab = 2; // Tab 2

		StringBuilder count = new StringBuilder();
		StringBuilder times = new StringBuilder();
		StringBuilder selectUsr = new StringBuilder();
		StringBuilder updateUsr = new StringBuilder();
		StringBuilder selectSys = new StringBuilder();
		StringBuilder updateSys = new StringBuilder();

		count.append("[");
		times.append("[");
		selectUsr.append("[");
		updateUsr.append("[");
		selectSys.append("[");
		updateSys.append("[");

		if (v.isEmpty())
		{
			count.append("[\"00:00:00\",0]");
			times.append("[\"00:00:00\",0]");
			selectUsr.append("[\"00:00:00\",0]");
			updateUsr.append("[\"00:00:00\",0]");
			selectSys.append("[\"00:00:00\",0]");
			updateSys.append("[\"00:00:00\",0]");
		}
		else
		{
			for (int i = 0; i < v.size(); i++)
			{
				if (i > 0)
				{
					count.append(",");
					times.append(",");
					selectUsr.append(",");
					updateUsr.append(",");
					selectSys.append(",");
					updateSys.append(",");
				}
				String[] val = v.get(i);
				try
				{
					String time = val[this.idate];
					count.append("[\"" + time + "\"," + val[this.serie1] + "]");
					times.append("[\"" + time + "\"," + val[this.serie2] + "]");
					selectUsr.append("[\"" + time + "\"," + val[this.serie3] + "]");
					updateUsr.append("[\"" + time + "\"," + val[this.serie4] + "]");
					selectSys.append("[\"" + time + "\"," + val[this.serie5] + "]");
					updateSys.append("[\"" + time + "\"," + val[this.serie6] + "]");
				}
				catch (Exception e)
				{
					// Ignore
				}
			}
		}
		count.append("]");
		times.append("]");
		selectUsr.append("]");
		updateUsr.append("]");
		selectSys.append("]");
		updateSys.append("]");

		StringBuilder data = new StringBuilder();
		data.append("[").append(count)
		.append(",").append(times)
		.append(",").append(selectUsr)
		.append(",").append(updateUsr)
		.append(",").append(selectSys)
		.append(",").append(updateSys)
		.append("]");
		return data.toString();
	}

	// Session chart
	private String dataSession(List<String[]> v)
	{
		// Builds three session series from serie1 to serie3, each value truncated to a whole
		// number; an empty result gives a point of 1 at the period start.
		currentTab = 1; // Tab 1

		StringBuilder auth = new StringBuilder();
		StringBuilder uniq = new StringBuilder();
		StringBuilder publ = new StringBuilder();

		auth.append("[");
		uniq.append("[");
		publ.append("[");
		if (v.isEmpty())
		{
			auth.append("[\"" + this.begDatetime + "\",1]");
			uniq.append("[\"" + this.begDatetime + "\",1]");
			publ.append("[\"" + this.begDatetime + "\",1]");
		}
		else
		{
			for (int i = 0; i < v.size(); i++)
			{
				if (i > 0)
				{
					auth.append(",");
					uniq.append(",");
					publ.append(",");
				}
				String[] val = v.get(i);
				try
				{
					String time = val[this.idate];
					auth.append("[\"" + time + "\"," + (long)Tool.parseFloat(val[this.serie1], 0) + "]");
					uniq.append("[\"" + time + "\"," + (long)Tool.parseFloat(val[this.serie2], 0) + "]");
					publ.append("[\"" + time + "\"," + (long)Tool.parseFloat(val[this.serie3], 0) + "]");
				}
				catch (Exception e)
				{
					// Ignore
				}
			}
		}
		auth.append("]");
		uniq.append("]");
		publ.append("]");

		StringBuilder data = new StringBuilder();
		data.append("[").append(auth).append(",").append(uniq).append(",").append(publ).append("]");
		return data.toString();
	}

	// CPU chart
	private String dataCPU(List<String[]> v)
	{
		// Builds total, user and third CPU series from fractions scaled by 100 and clamped to
		// 0..100. For example, 0.456 gives 45, 1.3 gives 100 and -0.2 gives 0.
		currentTab = 1; // Tab 1

		StringBuilder allcpu = new StringBuilder();
		StringBuilder usrcpu = new StringBuilder();
		StringBuilder sptcpu = new StringBuilder();

		allcpu.append("[");
		usrcpu.append("[");
		sptcpu.append("[");
		if (v.isEmpty())
		{
			allcpu.append("[\"" + this.begDatetime + "\",1]");
			usrcpu.append("[\"" + this.begDatetime + "\",1]");
			sptcpu.append("[\"" + this.begDatetime + "\",0]");
		}
		else
		{
			for (int i = 0; i < v.size(); i++)
			{
				if (i > 0)
				{
					allcpu.append(",");
					usrcpu.append(",");
					sptcpu.append(",");
				}
				String[] val = v.get(i);
				try
				{
					String time = val[this.idate];
					int all = Math.max(0, Math.min(100, (int)(Tool.parseDouble(val[this.serie1], 0) * 100)));
					int usr = Math.max(0, Math.min(100, (int)(Tool.parseDouble(val[this.serie2], 0) * 100)));
					int spt = Math.max(0, Math.min(100, (int)(Tool.parseDouble(val[this.serie3], 0) * 100)));
					allcpu.append("[\"" + time + "\"," + all + "]");
					usrcpu.append("[\"" + time + "\"," + usr + "]");
					sptcpu.append("[\"" + time + "\"," + spt + "]");
				}
				catch (Exception e)
				{
					// Ignore
				}
			}
		}

		allcpu.append("]");
		usrcpu.append("]");
		sptcpu.append("]");

		StringBuilder data = new StringBuilder();
		data.append("[").append(allcpu).append(",").append(usrcpu).append(",").append(sptcpu).append("]");
		return data.toString();
	}

	// Thread chart
	private String dataThread(List<String[]> v)
	{
		// Builds one thread count series from serie4 of the logMemoryCPU rows that getLogger
		// selects for the "threads" action.
		currentTab = 3; // Tab 3

		StringBuilder count = new StringBuilder();

		count.append("[");
		if (v.isEmpty())
		{
			count.append("[\"00:00:00\",0]");
		}
		else
		{
			for (int i = 0; i < v.size(); i++)
			{
				if (i > 0)
				{
					count.append(",");
				}
				String[] val = v.get(i);
				try
				{
					String time = val[this.idate];
					// The stored value is truncated to a whole number of threads.
					long n = (long)Tool.parseFloat(val[this.serie4], 0);
					count.append("[\"" + time + "\"," + n + "]");
				}
				catch (Exception e)
				{
					// Ignore
				}
			}
		}
		count.append("]");

		StringBuilder data = new StringBuilder();
		data.append("[").append(count).append("]");
		return data.toString();
	}

	// Objects GC chart
	private String dataObjectGC(List<String[]> v)
	{
		// Builds two GC series that keep only rows with a positive count, each with its own
		// separator flag. For example, counts 0,3,0,2 keep the second and fourth rows; a series
		// with no positive value gets one zero point at the period start.
		currentTab = 1; // Tab 1

		StringBuilder dyn = new StringBuilder();
		StringBuilder ful = new StringBuilder();

		dyn.append("[");
		ful.append("[");
		boolean sepDyn = false;
		boolean sepFul = false;
		if (v.isEmpty())
		{
			dyn.append("[\"" + this.begDatetime + "\",0]");
			ful.append("[\"" + this.begDatetime + "\",0]");
		}
		else
		{
			for (int i = 0; i < v.size(); i++)
			{
				String[] val = v.get(i);
				try
				{
					String time = val[this.idate];
					int d = (int)Tool.parseFloat(val[this.serie1], 0);
					if (d > 0)
					{
						if (sepDyn) dyn.append(",");
						dyn.append("[\"" + time + "\"," + d + "]");
						sepDyn = true;
					}
					int f = (int)Tool.parseFloat(val[this.serie2], 0);
					if (f > 0)
					{
						if (sepFul) ful.append(",");
						ful.append("[\"" + time + "\"," + f + "]");
						sepFul = true;
					}
				}
				catch (Exception e)
				{
					// Ignore
				}
			}
			// Keeps each series valid and non-empty when every row was zero or failed to parse.
			if (!sepDyn) dyn.append("[\"" + this.begDatetime + "\",0]");
			if (!sepFul) ful.append("[\"" + this.begDatetime + "\",0]");
		}
		dyn.append("]");
		ful.append("]");

		StringBuilder data = new StringBuilder();
		data.append("[").append(dyn).append(",").append(ful).append("]");
		return data.toString();
	}

	// Classes loading chart
	private String dataClass(List<String[]> v)
	{
		// Builds loaded and unloaded class series from serie5 and serie6 of the logMemoryCPU rows
		// selected for the "classes" action.
		currentTab = 1; // Tab 1

		StringBuilder loaded = new StringBuilder();
		StringBuilder unload = new StringBuilder();

		loaded.append("[");
		unload.append("[");
		if (v.isEmpty())
		{
			loaded.append("[\"" + this.begDatetime + "\",0]");
			unload.append("[\"" + this.begDatetime + "\",0]");
		}
		else
		{
			for (int i = 0; i < v.size(); i++)
			{
				String[] val = v.get(i);
				if (i > 0)
				{
					loaded.append(",");
					unload.append(",");
				}
				try
				{
					String time = val[this.idate];
					long l = (long)Tool.parseFloat(val[this.serie5], 0);
					long u = (long)Tool.parseFloat(val[this.serie6], 0);
					loaded.append("[\"" + time + "\"," + l + "]");
					unload.append("[\"" + time + "\"," + u + "]");
				}
				catch (Exception e)
				{
					// Ignore
				}
			}
		}
		loaded.append("]");
		unload.append("]");

		StringBuilder data = new StringBuilder();
		data.append("[").append(loaded).append(",").append(unload).append("]");
		return data.toString();
	}

	// ------------------- Performance page charts -------------------

	private String dataPerfs(Parameters param, int limitTop)
	{
		// Returns {"title":...,"data":[[[0,0],...]]}, a cumulative-cut histogram of request times
		// in 25 ms buckets, under a lock on the grant. Service, target and act are remembered when
		// present; with none of them, the title is "All services" and the page metrics are reread
		// for the platform first.
		setJSONMIMEType();
		currentTab = 4;
		final StringBuilder json = new StringBuilder();
		json.append("[[");

		String title = "";

		synchronized (getGrant())
		{
			// The first point is always [0,0], so the series starts at the origin even when
			// nothing follows.
			json.append("[0,0]");
			String service = param.getParameter("service");
			if (service!=null) perfService = service;
			String target = param.getParameter("target");
			if (target!=null) perfTarget = target;
			String act = param.getParameter("act");
			if (act!=null) perfAction = act;

			if (service==null && target==null && act==null)
			{
				title = "All services";
				ServiceMetrics.readPagePerfs(platform);
			}
			else
			{
				title = (service!=null ? service : "");
				if (target!=null) title += (title.length()>0 ? " - " : "")+target;
				if (act!=null) title += (title.length()>0 ? " - " : "")+act;
			}

			// Keys -1 and -2 hold the total count and the max time
			Map<Integer, Long> h = ServiceMetrics.prepare(service, target, act, perfTopSeries, limitTop);
			// Keys -1 and -2 are removed before the loop so that only bucket keys (0, 25, 50, ...)
			// remain in the map.
			long bigTotal = h.remove(-1);
			long globalMaxTime = h.remove(-2);

			if (bigTotal>0)
			{
				long volume = 0;
				// Walks the buckets in 25 ms steps up to the maximum time and adds each count to a
				// running volume. The walk stops before appending the bucket that takes the volume
				// past perfSlider percent of the total; for example, with total 200 and slider 98
				// it stops once the volume exceeds 196.
				for (int time=0; time<=globalMaxTime; time+=25)
				{
					Long c = h.get(time);
					// An empty bucket becomes a zero point and does not change the volume.
					if (c==null) c = 0l;
					else volume += c;
					if (volume*100 > perfSlider*bigTotal) break;
					// The x value is the bucket's upper bound in seconds; bucket 0 is drawn at
					// 0.025.
					json.append(",[").append((time + 25) / 1000.0).append(",").append(c).append("]");
				}
			}
		}

		json.append("]]");
		// The title is built from the parameters and inserted between quotes as it is.
		return "{\"title\":\""+title+"\",\"data\":"+json.toString()+"}";
	}

	/**
	 * Renders the ranked pages table from ServiceMetrics.getTopPages under the grant lock. The
	 * active ranking column is shaded blackbg, and every other column header has an icon that
	 * calls pageTop with its letter. Clicking a row asks for that page's histogram through
	 * displayPerfs.
	 */
	private String dataPerfsTop()
	{
		setHTMLMIMEType();

		currentTab = 4;
		StringBuilder html = new StringBuilder();

		synchronized (getGrant())
		{
			html.append("<table class=\"worklist\" style=\"width:100%\">");
			String icon = HTMLTool.getIconURL(getGrant(),"searchby");
			String btn1 = perfTopSeries!='C' ? "&nbsp;<img src=\""+icon+"\" class=\"button icon\" onclick=\"Lanvono.Monitor.pageTop('C');\">" : "";
			String btn2 = perfTopSeries!='M' ? "&nbsp;<img src=\""+icon+"\" class=\"button icon\" onclick=\"Lanvono.Monitor.pageTop('M');\">" : "";
			String btn3 = perfTopSeries!='P' ? "&nbsp;<img src=\""+icon+"\" class=\"button icon\" onclick=\"Lanvono.Monitor.pageTop('P');\">" : "";
			String btn4 = perfTopSeries!='A' ? "&nbsp;<img src=\""+icon+"\" class=\"button icon\" onclick=\"Lanvono.Monitor.pageTop('A');\">" : "";
			String btn5 = perfTopSeries!='X' ? "&nbsp;<img src=\""+icon+"\" class=\"button icon\" onclick=\"Lanvono.Monitor.pageTop('X');\">" : "";
			String color1 = perfTopSeries=='C' ? "blackbg" : "workheadfieldname";
			String color2 = perfTopSeries=='M' ? "blackbg" : "workheadfieldname";
			String color3 = perfTopSeries=='P' ? "blackbg" : "workheadfieldname";
			String color4 = perfTopSeries=='A' ? "blackbg" : "workheadfieldname";
			String color5 = perfTopSeries=='X' ? "blackbg" : "workheadfieldname";
			html.append("<tr>");
			html.append(HTMLTemplate.standardFieldnameCell("&nbsp;", null, "workheadfieldname", null, true));
			html.append(HTMLTemplate.standardFieldnameCell("Service", null, "workheadfieldname", null, true));
			html.append(HTMLTemplate.standardFieldnameCell("Target", null, "workheadfieldname", null, true));
			html.append(HTMLTemplate.standardFieldnameCell("Action", null, "workheadfieldname", null, true));
			html.append(HTMLTemplate.standardFieldnameCell("Count"+btn1, null, color1, null, true));
			html.append(HTMLTemplate.standardFieldnameCell("Min"+btn2, null, color2, null, true));
			html.append(HTMLTemplate.standardFieldnameCell("Peak"+btn3, null, color3, null, true));
			html.append(HTMLTemplate.standardFieldnameCell("Avg"+btn4, null, color4, null, true));
			html.append(HTMLTemplate.standardFieldnameCell("Max"+btn5, null, color5, null, true));
			html.append("</tr>");

			List<ServiceMetrics.Item> top = ServiceMetrics.getTopPages();
			for (ServiceMetrics.Item i: top)
			{
				String js = "Lanvono.Monitor.displayPerfs('"+i.service+"','"+i.target+"','"+i.action+"');";
				html.append("<tr class=\"worklist ptr\" onclick=\""+js+"\" title=\"Show chart\">");
				String btn = "<img class=\"button icon\" src=\""+HTMLTool.getIconURL(getGrant(),"graph_area")+"\" title=\"Show chart\">";
				html.append(HTMLTemplate.standardFieldCell(btn , "worklist", null, true));
				// A row is highlighted when its service ends with the remembered service and its
				// target and action are equal to the remembered ones.
				String cls = perfService!=null && i.service.endsWith(perfService) && i.target.equals(perfTarget) && i.action.equals(perfAction) ? "worklist workrequired" : "worklist";
				html.append(HTMLTemplate.standardFieldCell(i.service, cls, null, true));
				html.append(HTMLTemplate.standardFieldCell(i.target, cls, null, true));
				html.append(HTMLTemplate.standardFieldCell(i.action, cls, null, true));
				html.append(HTMLTemplate.standardFieldCell(""+i.count, "worklist", null, true));
				// Each time cell is coloured by getPerfColor from its millisecond value.
				html.append(HTMLTemplate.standardFieldCell(Tool.toTimeMillis(i.minTime), getPerfColor(i.minTime), null, true));
				html.append(HTMLTemplate.standardFieldCell(Tool.toTimeMillis(i.peakTime), getPerfColor(i.peakTime), null, true));
				html.append(HTMLTemplate.standardFieldCell(Tool.toTimeMillis(i.avgTime), getPerfColor(i.avgTime), null, true));
				html.append(HTMLTemplate.standardFieldCell(Tool.toTimeMillis(i.maxTime), getPerfColor(i.maxTime), null, true));
				html.append("</tr>");
			}
			html.append("</table>");
		}
		setHTMLMIMEType();
		return html.toString();
    }

	/**
	 * Maps a millisecond time to a cell class: above 30000 red, above 10000 orange, above 2000
	 * yellow, else the plain list class. For example, 2000 stays plain and 2001 is yellow.
	 */
	private String getPerfColor(int ms)
	{
		if (ms>30000) return "redbg";
		if (ms>10000) return "orangebg";
		if (ms>2000) return "yellowbg";
		return "worklist";
	}
}
