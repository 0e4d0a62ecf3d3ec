/*
 * Builds a business-process monitoring page and the JSON data that feeds its charts. display
 * passes request parameters to readParams, which stores them in instance fields. Without an action
 * it renders the tabbed HTML page through getDashboard, getTab and getToolbar; with an action,
 * doAjaxAction answers with JSON from dataActivity, dataProcess or dataStatus. Period, date range,
 * tab list, column count and palette are instance state, so each call starts from what earlier
 * calls left and readParams overrides only what the request supplies. The period field picks the
 * time buckets in getDateKey, incrDate, toDatetime and getPeriodFormat, and the key shapes in
 * these four methods must stay in step.
 */
package com.lanvono.extobjects.Workflow;

import com.lanvono.bpm.Bam;
import com.lanvono.bpm.Bam.BamItem;
import com.lanvono.util.EnumItem;
import com.lanvono.util.ExternalObject;
import com.lanvono.util.Grant;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.util.tools.HTTPTool;
import com.lanvono.util.tools.Parameters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Business Process Monitor
 */
public class BPMDashboard extends ExternalObject
{
	private static final long serialVersionUID = 1L;

	// Local attributes

	private String begDatetime = null;
	/**
	 * Range bounds in service datetime form. readParams fills them when they are empty: the end
	 * defaults to the next day at midnight, and the start to twelve periods before the end date.
	 */
	private String endDatetime = null;
	/**
	 * Holds one of the PERIOD_ constants. readParams accepts any integer, and values outside 1..7
	 * fall through to the year branch of each period method.
	 */
	private int period = PERIOD_DAY;
	/**
	 * Index of the visible tab: 0 is the process tab, 1 the status tab, and custom tab k of
	 * tabsKey is shown as k + 2.
	 */
	private int currentTab = 1;
	/**
	 * Chart columns per row. readParams keeps it within 1..3 and resets anything else to 2.
	 */
	private int nCols = 2;

	/**
	 * Parallel lists: a key is "p" or "o" followed by the id in the second column of a metric row,
	 * and tabsLabel holds its label at the same index. Every add or remove must touch both lists.
	 */
	private List<String> tabsKey = new ArrayList<String>();
	private List<String> tabsLabel = new ArrayList<String>();

	// Períodos
	private static final int PERIOD_HOUR = 1;
	/**
	 * These numbers are written as option values in the toolbar and come back through the period
	 * parameter, so readParams compares them directly.
	 */
	private static final int PERIOD_DAY = 2;
	private static final int PERIOD_WEEK = 3;
	private static final int PERIOD_MONTH = 4;
	private static final int PERIOD_TRIM = 5;
	private static final int PERIOD_SEM = 6;
	private static final int PERIOD_YEAR = 7;

	// Paletas de cores
	private static final String[] PALETTES = {"Base", "Pastel", "Strong", "Light", "Bright", "Mars", "Sea", "Berry", "Fire", "Choco" };
	/**
	 * Must be one of PALETTES, because readParams only accepts values from that array and
	 * getDashboard writes it inside a quoted script argument.
	 */
	private String palette = "Sea";

	/**
	 * True for Internet Explorer 8 or older; getDashboard then leaves charts off.
	 */
	private boolean oldIE = false;
	/**
	 * When set, getDashboard includes the script inline and runs the ready call at once instead of
	 * on page load.
	 */
	private boolean embedded = false;

	@Override
	public String display(Parameters params)
	{
		// Parameters go first because both the page and the JSON builders read the fields
		// readParams sets.
		readParams(params);
		this.oldIE = HTTPTool.isIEMaxVersion(params.getUserAgent(), 8);
		this.embedded = params.getBooleanParameter("embedded", false);
		String action = params.getParameter("action");
		// Unknown actions make doAjaxAction return null.
		return action == null ? getDashboard() : doAjaxAction(action, params);
	}

	/**
	 * Display the dashboard
	 * @return Dashboard HTML
	 */
	private String getDashboard()
	{
		// Get main HTML (the data calls before it on this instance left a JSON type)
		setHTMLMIMEType();
		// The page uses decoration; doAjaxAction turns it off for data answers.
		setDecoration(true);
		if(!oldIE) setUseCharts(true);
		setUseCalendar(true);
	
		StringBuilder html = new StringBuilder();

		// Add the BAM js
		String bam = getRoot() + "/scripts/bam.js";
		// In embedded mode the normal extra-script mechanism is skipped and the include is written
		// into the returned markup instead.
		if(!embedded) addExtraJS(bam);
		else html.append(HTMLTool.jsInclude(bam));

		// CSS
		html.append(HTMLTool.cssBlock(".jqplot-yaxis { width:70px !important; } .jqplot-cursor-tooltip,.jqplot-highlighter-tooltip { border:1px solid #888; font-size:11px; white-space:nowrap; color:#fff; background:rgba(80,80,80,0.5); padding:1px; }"));

		// Builds a JSON array of tab keys, e.g. keys p5 and o2 give ,"p5","o2", and the leading
		// comma is cut to give ["p5","o2"]; with no tabs the result is [].
		String a = "";
		for(int i=0; i<tabsKey.size(); i++) a += ",\"" + tabsKey.get(i) + "\"";
		a = "[" + (tabsKey.isEmpty() ? "" : a.substring(1)) + "]";
		// The script receives the current tab, the tab keys, the column count and the palette. The
		// palette sits inside single quotes, which is why readParams accepts only listed names.
		String js = "Lanvono.BAM.ready(" + this.currentTab + "," + a + "," + this.nCols + ",'" + this.palette + "');";
		html.append(HTMLTool.jsBlock(embedded ? js : HTMLTool.jsOnload(js)));
			
		html.append("<div id=\"tooltip\" style=\"position:absolute;z-index:99;display:none;font-size:12px;color:rgb(15%,15%,15%);padding:2px;background-color:rgba(95%,95%,95%,0.8);\"></div>");

		// Two fixed tabs plus one per custom metric, so three custom tabs give 5.
		int max = tabsKey.size() + 2;
	
		html.append("<table><tr>");
		// The fixed tabs pass a null key because getTab adds the delete icon only for indexes
		// above 1.
		html.append("<td class=\"monitor_head\">").append(getTab("Process", 0, max, null)).append("</td>");
		html.append("<td class=\"monitor_head\">").append(getTab("Status", 1, max, null)).append("</td>");

		// Labels are escaped because they come from the label request parameter stored by
		// readParams.
		for(int i=0; i<tabsKey.size(); i++)
			html.append("<td class=\"monitor_head\">").append(getTab(escapeHTML(tabsLabel.get(i)), i + 2, max, tabsKey.get(i))).append("</td>");

		html.append("<td class=\"monitor_head\">").append(getToolbar()).append("</td>");
		html.append("</tr></table>");

		// Each area is hidden unless its index equals currentTab. The area ids tab_0, tab_1,
		// tab_2… match the indexes getTab uses.
		html.append("<div id=\"tab_0\"" + (this.currentTab!=0 ? " style=\"display:none;\"" : "") + " class=\"monitor_area\">");
		// Four chart containers per area; the monitor_c class suffix carries the column count.
		html.append("<div id=\"bam1\" class=\"monitor_chart monitor_c" + this.nCols + "\"></div>");
		html.append("<div id=\"bam2\" class=\"monitor_chart monitor_c" + this.nCols + "\"></div>");
		html.append("<div id=\"bam3\" class=\"monitor_chart monitor_c" + this.nCols + "\"></div>");
		html.append("<div id=\"bam4\" class=\"monitor_chart monitor_c" + this.nCols + "\"></div>");
		html.append("</div>");
	
		html.append("<div id=\"tab_1\"" + (this.currentTab!=1 ? " style=\"display:none;\"" : "") + " class=\"monitor_area\">");
		html.append("<div id=\"sta1\" class=\"monitor_chart monitor_c" + this.nCols + "\"></div>");
		html.append("<div id=\"sta2\" class=\"monitor_chart monitor_c" + this.nCols + "\"></div>");
		html.append("<div id=\"sta3\" class=\"monitor_chart monitor_c" + this.nCols + "\"></div>");
		html.append("<div id=\"sta4\" class=\"monitor_chart monitor_c" + this.nCols + "\"></div>");
		html.append("</div>");

		for(int i=0; i<tabsKey.size(); i++)
		{
			// Custom areas use index i + 2, the same index getTab receives, and their charts use
			// the suffixes _1 to _4.
			String id = "tab_" + (i + 2);
			html.append("<div id=\"" + id + "\"" + (this.currentTab!=(i + 2) ? " style=\"display:none;\"" : "") + " class=\"monitor_area\">");
			html.append("<div id=\"" + id + "_1\" class=\"monitor_chart monitor_c" + this.nCols + "\"></div>");
			html.append("<div id=\"" + id + "_2\" class=\"monitor_chart monitor_c" + this.nCols + "\"></div>");
			html.append("<div id=\"" + id + "_3\" class=\"monitor_chart monitor_c" + this.nCols + "\"></div>");
			html.append("<div id=\"" + id + "_4\" class=\"monitor_chart monitor_c" + this.nCols + "\"></div>");
			html.append("</div>");
		}
	
		return html.toString();
	}
	
	/**
	 * Get tab HTML
	 * @param title Title
	 * @param i Tab index
	 * @param n Number of tabs
	 * @param key Tab key
	 * @return HTML
	 */
	private String getTab(String title, int i, int n, String key)
	{
		// Each tab is written twice, as an active and an inactive version. Exactly one of them is
		// visible, and both call displayTab with the same index.
		StringBuilder tab = new StringBuilder();
		// Only custom tabs (index 2 and up) get a delete icon, which passes the tab key to delTab.
		if(i>1)
			title += " <img class=\"icon\" src=\"" + HTMLTool.getIconURL(getGrant(), "delete2") + "\" onclick=\"Lanvono.BAM.delTab('" + key + "');\" />";
		// The active version is visible only when this tab is current; the inactive one below uses
		// the opposite test.
		tab.append("<div id=\"tab_" + i + "_on\" class=\"ptr\"" + (this.currentTab!=i ? " style=\"display:none;\"" : ""));
		tab.append(" onclick=\"Lanvono.BAM.displayTab(" + i + ");\">");
		tab.append(HTMLTool.tab("_form", null, title));
		tab.append("</div>");
		tab.append("<div id=\"tab_" + i + "_off\" class=\"ptr\"" + (this.currentTab==i ? " style=\"display:none;\"" : ""));
		tab.append(" onclick=\"Lanvono.BAM.displayTab(" + i + ");\">");
		tab.append(HTMLTool.tab("_form_off", null, title));
		tab.append("</div>");
		return tab.toString();
	}
	
	/**
	 * Get toolbar HTML
	 * @return Toolbar HTML
	 */
	private StringBuilder getToolbar()
	{
		StringBuilder html = new StringBuilder();
		html.append("&nbsp;&nbsp;");

		// Add tab
		List<String[]> mp = Bam.getProcessMetrics(getGrant());
		List<String[]> ms = Bam.getStatusMetrics(getGrant());
		// The add-tab menu appears only when at least one metric exists.
		if(!mp.isEmpty() || !ms.isEmpty())
		{
			html.append("<select id=\"metric\" onchange=\"Lanvono.BAM.addTab();\">");
			html.append("<option value=\"\" disabled selected>Add tab</option>");
			for(int i=0; i<mp.size(); i++)
			{
				String[] val = mp.get(i);
				String key = "p" + val[1];
				// Metrics already open as tabs are left out, so the menu cannot offer a duplicate.
				if(!this.tabsKey.contains(key))
					html.append("<option value=\"" + key + "\">" + val[2] + "</option>");
			}
			for(int i=0; i<ms.size(); i++)
			{
				String[] val = ms.get(i);
				String key = "o" + val[1];
				if(!this.tabsKey.contains(key))
					html.append("<option value=\"" + key + "\">" + val[2] + "</option>");
			}
			html.append("</select> ");
		}

		// Options
		String bdate = Tool.toFormattedDatetime(this.begDatetime, getGrant().getDateFormat());
		String edate = Tool.toFormattedDatetime(this.endDatetime, getGrant().getDateFormat());
		html.append("<input id=\"bdate\" type=\"text\" size=\"19\" value=\"" + bdate + "\" onchange=\"Lanvono.BAM.reload();\">");
		html.append("<a href=\"javascript:new Lanvono.Calendar(null,'bdate','cal',true).display();\"><img class=\"icon\" src=\"" + HTMLTool.getIconURL(getGrant(), "cal") + "\"></a>");
		html.append("<input id=\"edate\" type=\"text\" size=\"19\" value=\"" + edate + "\" onchange=\"Lanvono.BAM.reload();\">");
		html.append("<a href=\"javascript:new Lanvono.Calendar(null,'edate','cal',true).display();\"><img class=\"icon\" src=\"" + HTMLTool.getIconURL(getGrant(), "cal") + "\"></a>");
		// Moving by one period is handled server side when a shift parameter arrives, which
		// readParams applies through shiftPeriod.
		html.append("<input type=\"button\" class=\"button\" value=\"<\" onclick=\"Lanvono.BAM.shiftPeriod(-1);\">");
		html.append("<input type=\"button\" class=\"button\" value=\">\" onclick=\"Lanvono.BAM.shiftPeriod(1);\">");
		html.append("<select id=\"period\" onchange=\"Lanvono.BAM.reload();\">");
		// Either '" selected' or a bare quote closes the value attribute, so with period Day the
		// option reads value="2" selected.
		html.append("<option value=\"" + PERIOD_HOUR + (this.period==PERIOD_HOUR ? "\" selected" : "\"") + ">Hour</option>");
		html.append("<option value=\"" + PERIOD_DAY + (this.period==PERIOD_DAY ? "\" selected" : "\"") + ">Day</option>");
		html.append("<option value=\"" + PERIOD_WEEK + (this.period==PERIOD_WEEK ? "\" selected" : "\"") + ">Week</option>");
		html.append("<option value=\"" + PERIOD_MONTH + (this.period==PERIOD_MONTH ? "\" selected" : "\"") + ">Month</option>");
		html.append("<option value=\"" + PERIOD_TRIM + (this.period==PERIOD_TRIM ? "\" selected" : "\"") + ">Trimester</option>");
		html.append("<option value=\"" + PERIOD_SEM + (this.period==PERIOD_SEM ? "\" selected" : "\"") + ">Semester</option>");
		html.append("<option value=\"" + PERIOD_YEAR + (this.period==PERIOD_YEAR ? "\" selected" : "\"") + ">Year</option>");
		html.append("</select>");
		html.append("<input type=\"button\" class=\"button\" value=\"Reload\" onclick=\"Lanvono.BAM.reload();\">");
		// The button for the current column count gets no class and no handler, so it is inert;
		// the other two switch columns.
		for(int i=1; i<=3; i++)
			html.append("<input type=\"button\" value=\"" + i + "\"" + (this.nCols!=i ? " class=\"button\" onclick=\"Lanvono.BAM.changeCols(" + i + ");\"" : "") + ">");
		html.append("<input id=\"log10\" type=\"button\" class=\"button\" value=\"Linear\" onclick=\"Lanvono.BAM.log10();\">");
		html.append("<select id=\"pal\" onchange=\"Lanvono.BAM.reload();\">");
		for(int i=0; i<PALETTES.length; i++)
		{
			String pal = PALETTES[i];
			html.append("<option value=\"" + pal + (pal.equals(this.palette) ? "\" selected" : "\"") + ">" + pal + "</option>");
		}
		html.append("</select>");

		return html;
	}
	
	/**
	 * Read request parameters
	 * @param param Parameters
	 */
	private void readParams(Parameters param)
	{
		// Parsed without a range check; values outside the known periods act as Year in all period
		// methods.
		String p = param.getParameter("period");
		if(!Tool.isEmpty(p)) this.period = Integer.parseInt(p);

		String dt = param.getParameter("edate");
		if(!Tool.isEmpty(dt))
		{
			// A date-only end (10 characters) is extended to the last second of that day, so the
			// whole day is included.
			if(dt.length()==10) dt += " 23:59:59";
			dt = Tool.toServiceDatetime(dt, getGrant().getDateFormat());
			// If conversion does not yield a valid datetime, the previous bound is kept.
			if(Tool.isDatetime(dt)) this.endDatetime = dt;
		}
		// With no end, the current date plus one day at midnight is used, so today is included in
		// full.
		if(Tool.isEmpty(this.endDatetime)) this.endDatetime = Tool.shiftDays(Tool.getCurrentDate(), 1) + " 00:00:00";

		dt = param.getParameter("bdate");
		if(!Tool.isEmpty(dt))
		{
			if(dt.length()==10) dt += " 00:00:00";
			dt = Tool.toServiceDatetime(dt, getGrant().getDateFormat());
			if(Tool.isDatetime(dt)) this.begDatetime = dt;
		}
		// The end is settled first because the default start is derived from it: twelve periods
		// back from the end's date, e.g. twelve days for Day or twelve months for Month.
		if(Tool.isEmpty(this.begDatetime)) this.begDatetime = incrDate(this.endDatetime.substring(0, 10), -12) + " 00:00:00";

		String s = param.getParameter("shift");
		// Applied after both bounds are set, so shiftPeriod always has non-empty datetimes to
		// move.
		if(!Tool.isEmpty(s)) shiftPeriod(Integer.parseInt(s));

		// Non-numeric tab or column values are silently ignored, keeping the previous setting.
		String tab = param.getParameter("tab");
		if(!Tool.isEmpty(tab))
			try
			{
				this.currentTab = Integer.parseInt(tab);
			}
			catch(Exception e) { }

		String cols = param.getParameter("cols");
		if(!Tool.isEmpty(cols))
			try
			{
				this.nCols = Integer.parseInt(cols);
			}
			catch(Exception e) { }
		if(this.nCols<1 || this.nCols>3) this.nCols = 2;

		// Only known palettes are accepted (the value is written into the page script)
		String pal = param.getParameter("pal");
		// Only names in PALETTES are accepted; anything else keeps the current palette.
		if(!Tool.isEmpty(pal) && Arrays.asList(PALETTES).contains(pal)) this.palette = pal;

		String t = param.getParameter("addtab");
		// Only keys naming an existing metric are accepted. A new key is appended and selected at
		// size + 1, e.g. with two tabs the third gets index 2 and becomes tab 4. A key already
		// open just selects its tab.
		if(!Tool.isEmpty(t) && isMetricKey(t))
		{
			int i = this.tabsKey.indexOf(t);
			if(i<0)
			{
				this.tabsKey.add(t);
				this.tabsLabel.add(param.getParameter("label"));
				this.currentTab = this.tabsKey.size() + 1;
			}
			else this.currentTab = i + 2;
		}

		// Removes the key and its label at the same index to keep the lists parallel. currentTab
		// moves back by one, never below 0.
		t = param.getParameter("deltab");
		if(!Tool.isEmpty(t))
		{
			int i = this.tabsKey.indexOf(t);
			if(i>=0)
			{
				this.tabsKey.remove(i);
				this.tabsLabel.remove(i);
				this.currentTab = Math.max(0, this.currentTab - 1);
			}
		}
	}

	/**
	 * Check that a tab key designates a known process or status metric
	 * @param key Tab key
	 * @return True if the key matches a metric
	 */
	private boolean isMetricKey(String key)
	{
		// Queries both metric lists on every call, using the same prefixes as the toolbar menu.
		for(String[] val : Bam.getProcessMetrics(getGrant()))
			if(key.equals("p" + val[1])) return true;
		for(String[] val : Bam.getStatusMetrics(getGrant()))
			if(key.equals("o" + val[1])) return true;
		return false;
	}

	/**
	 * Encode a plain text for HTML output
	 * @param s Text
	 * @return Encoded text
	 */
	private static String escapeHTML(String s)
	{
		// Null is returned unchanged. The five replaced characters cover both element text and
		// quoted attribute values.
		if(s==null) return s;
		StringBuilder sb = new StringBuilder(s.length());
		for(int i=0; i<s.length(); i++)
		{
			char ch = s.charAt(i);
			switch(ch)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * <p>Action signature based on the ?action=xxx parameter</p>
	 * <p>Parameters : 
	 * <ul>
	 * <li>metric : custom process or object to add (bamMetric action)</li>
	 * </ul>
	 * </p>
	 * @param action metric action
	 * @param param Parameters
	 * @return JSON data
	 */
	private String doAjaxAction(String action, Parameters param)
	{
		// JSON answers are sent without page decoration.
		setDecoration(false);

		// Activities
		if("bamActivity".equals(action)) return dataActivity(null);

		// Process history
		if("bamProcess".equals(action)) return dataProcess();

		// Status history
		if("bamStatus".equals(action)) return dataStatus(null);

		// Custom metric
		if("bamMetric".equals(action))
		{
			// The first character selects the builder: "o" filters status data on the rest of the
			// key, and "p" filters activities on it. Any other prefix falls through to null.
			String m = param.getParameter("metric");
			if(m.startsWith("o")) return dataStatus(m.substring(1));
			if(m.startsWith("p")) return dataActivity(m.substring(1));
		}
	
		return null;
	}

	/**
	 * Activity JSON data generation
	 * @param processus Process
	 * @return JSON data
	 */
	private String dataActivity(String processus)
	{
		// Marks the process tab as current; the page itself is built by getDashboard.
		this.currentTab = 0;
		StringBuilder json = new StringBuilder();
		json.append("{");

		// A null process means all processes; the range bounds come from readParams.
		List<BamItem> items = Bam.getActivities(getGrant(), begDatetime, endDatetime, null, processus);

		// With no items, a placeholder with one empty point per chart is returned so the charts
		// still draw.
		if(!Tool.isEmpty(items))
		{
			Map<String, Long> status = new LinkedHashMap<String, Long>();
			Map<String, Long> owners = new LinkedHashMap<String, Long>();

			// Get the list of status
			ObjectDB acf = Grant.getSystemAdmin().getObject("bam_BPMActivityFile", "BPMActivityFile");
			// Reads the status list through the system administrator grant, not the user's grant.
			List<EnumItem> list = acf.getField("acf_status").getList().getAllItems();
			// Seeds every listed status value at zero in list order, so the pie shows statuses
			// that have no activity.
			for(int i=0; i<list.size();i++)
			{
				status.put(list.get(i).getValue(), 0L);
			}

			// Status pie
			for(int i=0; i<items.size();i++)
			{
				BamItem item = items.get(i);
				// Counts per status label. Owners are counted only when present, so ownerless
				// items appear in the pie but not in the owner chart.
				Long c = status.get(item.getStatus().getLabel());
				status.put(item.getStatus().getLabel(), (c==null ? 1 : c + 1));
				if(!Tool.isEmpty(item.getOwner()))
				{
					c = owners.get(item.getOwner());
					owners.put(item.getOwner(), (c==null ? 1 : c + 1));
				}
			}

			StringBuilder chart = new StringBuilder("[");
			boolean first = true;
			// Gives [["status",count],…] in insertion order.
			for(String state : status.keySet())
			{
				long c = status.get(state);
				if(!first) chart.append(",");
				chart.append("[\"").append(state).append("\",").append(c).append("]");
				first = false;
			}
			chart.append("]");
			json.append("\"status\":").append(chart);

			// Histogramme par individus
			// Select most active owners (max 20 first shown)
			int max = 20;
			List<String> topOwner = new ArrayList<String>(max + 1);

			for(String login : owners.keySet())
			{
				long c = owners.get(login);
				// ordered list
				boolean found = false;
				// Insertion in descending order: a login goes before the first owner with a
				// strictly smaller count, so ties stay in arrival order. For a=3, b=5, c=3 the
				// list becomes [b,a,c]. The tail is trimmed back to 20 after each insert.
				for(int i=0; !found && i<topOwner.size(); i++)
				{
					if(owners.get(topOwner.get(i)) < c) { topOwner.add(i, login); found = true; }
				}
				if(!found) topOwner.add(login);
				while(topOwner.size()>max) topOwner.remove(topOwner.size()-1);
			}

			// Maps each activity label to counts per top owner. Each inner map is pre-filled with
			// every top owner at zero in rank order, so every series has the same length and order
			// as the ticks.
			LinkedHashMap<String, LinkedHashMap<String, Long>> ownerActs = new LinkedHashMap<String, LinkedHashMap<String, Long>>();
			for(int i=0; i<items.size();i++)
			{
				BamItem item = items.get(i);
				if(!Tool.isEmpty(item.getOwner()) && topOwner.contains(item.getOwner()))
				{
					LinkedHashMap<String, Long> a = ownerActs.get(item.getElement().getLabel());
					if(a==null)
					{
						a = new LinkedHashMap<String, Long>();
						ownerActs.put(item.getElement().getLabel(), a);
						for(int j=0; j<topOwner.size(); j++)
							a.put(topOwner.get(j), 0L);
					}
					Long c = a.get(item.getOwner());
					a.put(item.getOwner(), (c==null ? 1 : c + 1));
				}
			}
	
			StringBuilder ticks = new StringBuilder("[");
			for(int i=0; i<topOwner.size();i++)
			{
				String login = topOwner.get(i);
				if(i>0) ticks.append(",");
				ticks.append("\"").append(login).append("\"");
			}
			ticks.append("]");

			// Plusieurs courbes
			first = true;
			chart = new StringBuilder("[");
			StringBuilder series = new StringBuilder("[");
			// series holds activity labels and data holds one count row per activity. Every inner
			// map has at least one owner, so cutting the leading comma is always valid.
			for(String act : ownerActs.keySet())
			{
				if(!first) { chart.append(","); series.append(","); }
				first = false;
				series.append("\"").append(act).append("\"");
				LinkedHashMap<String, Long> a= ownerActs.get(act);
				String line = "";
				for(String login : a.keySet())
				{
					line += "," + a.get(login);
				}
				chart.append("[").append(line.substring(1)).append("]");;
			}
			series.append("]");
			chart.append("]");

			json.append(",\"owners\":{\"series\":").append(series).append(",\"data\":").append(chart).append(",\"ticks\":").append(ticks).append("}");
		}
		else json.append("\"status\":[[\"\",0]],\"owners\":{\"series\":[\"\"],\"data\":[[0]],\"ticks\":[\"\"]}");

		json.append("}");

		setJSONMIMEType();
		return json.toString();
	}

	/**
	 * Process history JSON data generation
	 * @return JSON data
	 */
	private String dataProcess()
	{
		// Marks the process tab as current.
		this.currentTab = 0;
		StringBuilder json = new StringBuilder();
		json.append("{");

		// Filter on process statuses D and C
		String status = "D;C";
		List<BamItem> items = Bam.getProcesses(getGrant(), begDatetime, endDatetime, status);

		if(!Tool.isEmpty(items))
		{
			// Count, duration and time lag per process
			Map<String, Long> count = new HashMap<String, Long>();
			Map<String, Long> times = new HashMap<String, Long>();
			Map<String, Long> lags = new HashMap<String, Long>();
			// Process history count
			Map<String, HashMap<String, Long>> pcs = new LinkedHashMap<String, HashMap<String, Long>>();
			String minDate = null;
			String maxDate = null;

			for(int i=0; i<items.size();i++)
			{
				BamItem item = items.get(i);
				Long c = count.get(item.getScope().getLabel());
				count.put(item.getScope().getLabel(), (c==null ? 1 : c + 1));
				c = times.get(item.getScope().getLabel());
				c = item.getDuration() + (c==null ? 0 : c);
				times.put(item.getScope().getLabel(), c);
				c = lags.get(item.getScope().getLabel());
				c = item.getTimelag() + (c==null ? 0 : c);
				lags.put(item.getScope().getLabel(), c);
					
				// String comparison orders the dates correctly because they use the fixed-width,
				// year-first form that getDateKey's substrings rely on.
				if(minDate==null || minDate.compareTo(item.getDatetime())>0) minDate = item.getDatetime();
				if(maxDate==null || maxDate.compareTo(item.getDatetime())<0) maxDate = item.getDatetime();
				String key = getDateKey(item.getDatetime());

				// Items whose datetime is empty get a null key and are left out of the history but
				// still counted in the bubble chart.
				if(key!=null)
				{
					HashMap<String, Long> h = pcs.get(item.getScope().getLabel());
					if(h==null)
					{
						h = new HashMap<String, Long>();
						pcs.put(item.getScope().getLabel(), h);
					}
					c = h.get(key);
					h.put(key, (c==null ? 1 : c + 1));
				}
			}

			long timeMax = 0;
			long lagMax = 0;
			// Turns sums into integer averages, e.g. three items totalling 7200 s give 2400. Every
			// process was counted at least once, so c is never 0 here.
			for(Map.Entry<String, Long> entry : count.entrySet())
			{
				String process = entry.getKey();
				long c = entry.getValue();
				long t = times.get(process).longValue();
				long l = lags.get(process).longValue();
				long x = c==0 ? 0 : (t / c);
				long y = c==0 ? 0 : (l / c);
				times.put(process, x);		
				lags.put(process, y);
				if(timeMax<x) timeMax = x;
				if(lagMax<y) lagMax = y;
			}

			// The unit follows the largest average: under 60 s seconds, under an hour minutes,
			// under a day hours, otherwise days. For example, timeMax 5400 gives "h" with factor
			// 3600, and an average of 2700 plots as 0.75.
			String xunit = timeMax < 60 ? "s" : timeMax < 3600 ? "m" : timeMax < 86400 ? "h" : "d";
			String yunit = lagMax < 60 ? "s" : lagMax < 3600 ? "m" : lagMax < 86400 ? "h" : "d";
			long xfactor = timeMax < 60 ? 1 : timeMax < 3600 ? 60 : timeMax < 86400 ? 3600 : 86400;
			long yfactor = lagMax < 60 ? 1 : lagMax < 3600 ? 60 : lagMax < 86400 ? 3600 : 86400;
			StringBuilder chart = new StringBuilder("[");
			boolean first = true;
			for(Map.Entry<String, Long> entry : count.entrySet())
			{
				String process = entry.getKey();
				long c = entry.getValue();
				long t = times.get(process).longValue();
				long l = lags.get(process);
				double x = round((double)t / xfactor, 2);
				double y = round((double)l / yfactor, 2);
					
				if(!first) chart.append(",");
				// Each bubble is [average duration, average lag, count, "process"], with both
				// averages rounded to two decimals in their chosen units.
				chart.append("[").append(x).append(",").append(y).append(",").append(c).append(",\"").append(process).append("\"]");
				first = false;
			}
			chart.append("]");
			json.append("\"bubble\":[\"").append(xunit).append("\",\"").append(yunit).append("\",").append(chart).append("]");

			// Historique par process
			boolean comma = false;
			chart = new StringBuilder("[");
			StringBuilder series = new StringBuilder("[");
			// Each process series walks one period at a time from the earliest to the latest item
			// datetime. It emits [bucket start, count], with 0 for empty buckets, so all series
			// share the same time axis.
			for(Map.Entry<String, HashMap<String, Long>> i : pcs.entrySet())
			{
			    String process = i.getKey();
			    HashMap<String, Long> h = i.getValue();

				String line = "";
				String dt = minDate;
				while(dt.compareTo(maxDate)<=0)
				{
					String key = getDateKey(dt);
					if(key!=null)
					{
						Long c = h.get(key);
						line += ",[\"" + toDatetime(key) + "\"," + (c==null ? 0 : c) + "]";
						dt = incrDate(dt,1);
					}
				}
				line = "[" + (line.length()>0 ? line.substring(1) : "") + "]";

				if(comma) { chart.append(","); series.append(","); }
				chart.append(line);
				series.append("\"" + process + "\"");
				comma = true;
			}
			chart.append("]");
			series.append("]");
			// history is [series names, series data, date format for the axis].
			json.append(",\"history\":").append("[").append(series).append(",").append(chart).append(",\"").append(getPeriodFormat()).append("\"]");
		}
		else json.append("\"bubble\":null,\"history\":null");

		json.append("}");

		setJSONMIMEType();
		return json.toString();
	}

	/**
	 * Status JSON data generation
	 * @param object Object name to filter on
	 * @return JSON data
	 */
	private String dataStatus(String object)
	{
		// Marks the status tab as current.
		this.currentTab = 1;
		StringBuilder json = new StringBuilder();
		json.append("{");

		Map<String, Long> pie = new LinkedHashMap<String, Long>();

		// Status pie
		List<BamItem> items = Bam.getStatus(getGrant(), begDatetime, endDatetime, object, false);
		for(int i=0; items!=null && i<items.size();i++)
		{
			BamItem item = items.get(i);
			String subject = object==null ? item.getElement().getLabel() : item.getStatus().getLabel();
			Long c = pie.get(subject);
			pie.put(subject, c==null ? 1 : c + 1);
		}

		// Status history and last status duration
		items = Bam.getStatus(getGrant(), begDatetime, endDatetime, object, true);

		if(!Tool.isEmpty(items))
		{
			json.append("\"objects\":[");
			List<String> objs = new ArrayList<String>();
			Map<String, HashMap<String, Long>> count = new LinkedHashMap<String, HashMap<String, Long>>();		
			Map<String, Long[]> states = new LinkedHashMap<String, Long[]>();		
			Map<String, HashMap<Long, Long>> duration = new LinkedHashMap<String, HashMap<Long, Long>>();		
			long maxDur = 0;
			long maxQuanta = 10;
			String minDate = null;
			String maxDate = null;

			boolean first = true;
			for(int i=0; i<items.size(); i++)
			{
				BamItem item = items.get(i);
				// Collects the distinct elements in first-seen order as [code, label] pairs for
				// the objects array.
				if(!objs.contains(item.getElement().getCode()))
				{
					objs.add(item.getElement().getCode());
					if(!first) json.append(",");
					json.append("[\"" + item.getElement().getCode() + "\",\"" + item.getElement().getLabel() + "\"]");
					first = false;
				}
				String subject = object==null ? item.getElement().getLabel() : item.getStatus().getLabel();

				// Count status history
				HashMap<String, Long> dates = count.get(subject);
				if(dates==null)
				{
					dates = new LinkedHashMap<String, Long>();
					count.put(subject, dates);
				}
				if(minDate==null || minDate.compareTo(item.getDatetime())>0) minDate = item.getDatetime();
				if(maxDate==null || maxDate.compareTo(item.getDatetime())<0) maxDate = item.getDatetime();
	
				String key = getDateKey(item.getDatetime());
				if(key!=null)
				{
					Long c = dates.get(key);
					dates.put(key, (c==null ? 1 : c + 1));
				}

				// Nbr, duration, max and min on each status
				if(item.getDuration()>0)
				{
					Long[] a = states.get(subject);
					if(a==null)
					{
						a = new Long[] {0L, 0L, 0L, Long.MAX_VALUE};
						states.put(subject, a);
					}
					a[0]++;
					a[1] += item.getDuration();
					if(a[2] < item.getDuration()) a[2] = item.getDuration();
					if(a[3] > item.getDuration()) a[3] = item.getDuration();
					if(maxDur < a[2]) maxDur = a[2];
				}
				else if(item.getDuration()<0)
				{
					// Term still in progress, nbr on quanta
					long quanta = -item.getDuration() / 86400;
					if(quanta>maxQuanta) maxQuanta = quanta;
					HashMap<Long, Long> d = duration.get(subject);
					if(d==null)
					{
						d = new HashMap<Long, Long>();
						duration.put(subject, d);
					}
					Long c = d.get(quanta);
					d.put(quanta, (c==null ? 1 : c + 1));
				}
			}
			json.append("]");
	
			first = true;
			StringBuilder chart = new StringBuilder("[");
			for(String status : pie.keySet())
			{
				if(!first) chart.append(",");
				first = false;
				chart.append("[\"").append(status).append("\",").append(pie.get(status)).append("]");
			}
			chart.append("]");
			json.append(",\"pie\":").append(chart);

			// Historique
			first = true;
			chart = new StringBuilder("[");
			StringBuilder series = new StringBuilder("[");
			// Uses the same period walk as the process history, so every subject series covers
			// identical buckets.
			for(String status : count.keySet())
			{
				if(!first){ chart.append(","); series.append(","); }
				first = false;
				series.append("\"").append(status).append("\"");
				HashMap<String, Long> dates = count.get(status);
				String line = "";
				String dt = minDate;
				while(dt.compareTo(maxDate)<=0)
				{
					String key = getDateKey(dt);
					if(key!=null)
					{
						Long c = dates.get(key);
						line += ",[\"" + toDatetime(key) + "\"," + (c==null ? 0 : c) + "]";
						dt = incrDate(dt,1);
					}
				}
				chart.append("[").append(line.length()>0 ? line.substring(1) : "").append("]");
			}
			series.append("]");
			chart.append("]");
			json.append(",\"count\":{\"format\":\"").append(getPeriodFormat()).append("\",\"series\":").append(series).append(",\"data\":").append(chart).append("}");

			// Durée
			String unit = maxDur<60 ? "s" : maxDur < 3600 ? "m" : maxDur < 86400 ? "h" : "d";
			long factor = maxDur<60 ? 1 : maxDur < 3600 ? 60 : maxDur < 86400 ? 3600 : 86400;
	
			first = true;
			StringBuilder ticks = new StringBuilder("[");
			StringBuilder line1 = new StringBuilder("[");
			StringBuilder line2 = new StringBuilder("[");
			StringBuilder line3 = new StringBuilder("[");
			// With no completed durations, a single blank tick with zeros keeps the chart
			// drawable.
			if(states.isEmpty())
			{
				ticks.append("\" \"");
				line1.append("0");
				line2.append("0");
				line3.append("0");
			}
			else
			{
				for(String state : states.keySet())
				{
					if(!first){ chart.append(","); ticks.append(","); line1.append(","); line2.append(","); line3.append(","); }
					first = false;
					ticks.append("\"").append(state).append("\"");
					Long[] a = states.get(state);
					// The three lines are average, maximum and minimum in the chosen unit, e.g.
					// count 4 with sum 720 and factor 60 gives an average of 3.0.
					line1.append(a[0]==0 ? 0 : round((double)a[1] / a[0] / factor, 2));
					line2.append(a[0]==0 ? 0 : round((double)a[2] / factor, 2));
					line3.append(a[0]==0 ? 0 : round((double)a[3] / factor, 2));
				}
			}
			ticks.append("]");
			line1.append("]");
			line2.append("]");
			line3.append("]");
			json.append(",\"duration\":{\"unit\":\"").append(unit).append("\",\"ticks\":").append(ticks).append(",\"data\":[")
				.append(line1).append(",").append(line2).append(",").append(line3).append("]}");

			// Durée en cours
			chart = new StringBuilder("[");
			series = new StringBuilder("[");
			first = true;
			// One series per subject holding [days, count] pairs for days 0 up to maxQuanta - 1,
			// with zeros filling missing days.
			for(String state : duration.keySet())
			{
				if(!first){ chart.append(","); series.append(","); }
				first = false;
				series.append("\"").append(state).append("\"");
				chart.append("[");
				HashMap<Long, Long> d = duration.get(state);
				for(long i=0; i<maxQuanta; i++)
				{
					Long c = d.get(i);
					if(i>0) chart.append(",");
					chart.append("[").append(i).append(",").append(c==null ? 0 : c).append("]");
				}
				chart.append("]");
			}
			chart.append("]");
			series.append("]");
			json.append(",\"term\":{\"series\":").append(series).append(",\"data\":").append(chart).append("}");
		}
		else json.append("\"objects\":null,\"pie\":[[\"\",0]],\"count\":{\"series\":[\"\"],\"data\":[[\"\",0]]},\"duration\":{\"unit\":\"s\",\"ticks\":[\"\"],\"data\":[[0],[0],[0]]},\"term\":{\"series\":[\"\"],\"data\":[[[0,0]]]}");
		json.append("}");

		setJSONMIMEType();
		return json.toString();
	}

	/**
	 * Round a number to a given precision
	 * @param d Number
	 * @param prec Floating precision
	 * @return Round number
	 */
	private double round(double d, int prec)
	{
		// Scales, rounds to the nearest whole number and scales back, e.g. 0.756 with precision 2
		// becomes 75.6, then 76, then 0.76.
		double p = Math.pow(10, prec);
		return Math.round(d * p) / p;
	}

	/**
	 * Get a date key from a datetime
	 * @param dt Datetime
	 * @return Date key
	 */
	private String getDateKey(String dt)
	{
		// Empty datetimes give null, which callers treat as "no bucket".
		if(Tool.isEmpty(dt)) return null;
		// Hour keys keep "yyyy-MM-dd HH" and day keys the date only.
		if(this.period == PERIOD_HOUR) return dt.substring(0, 13);
		if(this.period == PERIOD_DAY) return dt.substring(0, 10);
		if(this.period == PERIOD_WEEK) return dt.substring(0, 4) + "W" + Tool.getCalendarField(dt, Calendar.WEEK_OF_YEAR);
		if(this.period == PERIOD_MONTH) return dt.substring(0, 7);
		// Calendar.MONTH counts from 0, so trimesters run T0..T3 and semesters S0..S1; month index
		// 7 gives T2 and S1.
		if(this.period == PERIOD_TRIM) return dt.substring(0, 4) + "T" + Tool.getCalendarField(dt, Calendar.MONTH)/3;
		if(this.period == PERIOD_SEM) return dt.substring(0, 4) + "S" + Tool.getCalendarField(dt, Calendar.MONTH)/6;
		// année
		return dt.substring(0, 4);
	}

	/**
	 * Shift a datetime
	 * @param d Datetime to shift
	 * @param factor Shift factor (positif or negatif)
	 * @return New datetime
	 */
	private String incrDate(String d, int factor)
	{
		// Moves a datetime by factor periods. readParams calls it with -12 for the default start,
		// and the history walks call it with 1.
		if(this.period == PERIOD_HOUR) return Tool.shiftSeconds(d, 3600 * factor);
		if(this.period == PERIOD_DAY) return Tool.shiftDays(d, factor);
		if(this.period == PERIOD_WEEK) return Tool.shiftDays(d, 7 * factor);
		if(this.period == PERIOD_MONTH) return Tool.shiftMonths(d, factor);
		if(this.period == PERIOD_TRIM) return Tool.shiftMonths(d, 3 * factor);
		if(this.period == PERIOD_SEM) return Tool.shiftMonths(d, 6 * factor);
		// année
		return Tool.shiftMonths(d, 12 * factor);
	}

	/**
	 * Format a datetime
	 * @param key Key
	 * @return Datetime
	 */
	private String toDatetime(String key)
	{
		// Reverses getDateKey to the start of the bucket, e.g. an hour key gets ":00:00" appended.
		if(this.period == PERIOD_HOUR) return key + ":00:00";
		if(this.period == PERIOD_DAY) return key + " 00:00:00";
		if(this.period == PERIOD_WEEK)
		{
			String d = key.substring(0, 4) + "-01-01";
			// A week key goes back to a start date by shifting (week-count - 1) × 7 days from the
			// first of January. Week 3 gives the day 14 days after the first of January.
			int w = Integer.parseInt(key.substring(5));
			return Tool.shiftDays(d, (w - 1) * 7) + " 00:00:00";
		}
		if(this.period == PERIOD_MONTH) return key + "-01 00:00:00";
		if(this.period == PERIOD_TRIM)
		{
			String d = key.substring(0, 4) + "-01-01";
			// The digit after "T" counts from 0, so T2 adds six months to the first of January and
			// gives the first of July.
			int t = Integer.parseInt(key.substring(5));
			return Tool.shiftMonths(d, t * 3) + " 00:00:00";
		}
		if(this.period == PERIOD_SEM)
		{
			String d = key.substring(0, 4) + "-01-01";
			int s = Integer.parseInt(key.substring(5));
			return Tool.shiftMonths(d, s * 6) + " 00:00:00";
		}
		// Année
		return key + "-01-01 00:00:00";
	}
	
	/**
	 * Get the date format adapted to the period
	 * @return Date format
	 */
	private String getPeriodFormat()
	{
		// The format string goes into the JSON with each history so the client can label its date
		// axis.
		if(this.period == PERIOD_HOUR) return "%a %Hh";
		if(this.period == PERIOD_DAY) return "%a %e-%b";
		if(this.period == PERIOD_WEEK) return "%e-%b";
		if(this.period == PERIOD_MONTH) return "%Y-%m";
		if(this.period == PERIOD_TRIM) return "%Y-%m";
		if(this.period == PERIOD_SEM) return "%Y-%m";
		// Année
		return "%Y";
	}

	/**
	 * Shift the current period
	 * @param sign Multipier (positif or negatif)
	 */
	private void shiftPeriod(int sign)
	{
		// Hour, day and week shift by a fixed number of seconds; the longer periods shift by
		// calendar months so month lengths are respected. For Week with sign -1, both bounds move
		// back 604800 seconds.
		int sec = 0;
		int mon = 0;
		if(this.period == PERIOD_HOUR) sec = 3600 * sign;
		else if(this.period == PERIOD_DAY) sec = 86400 * sign;
		else if(this.period == PERIOD_WEEK) sec = 7 * 86400 * sign;
		else if(this.period == PERIOD_MONTH) mon = sign;
		else if(this.period == PERIOD_TRIM) mon = 3 * sign;
		else if(this.period == PERIOD_SEM) mon = 6 * sign;
		else mon = 12 * sign;
		// Both bounds move by the same amount, so the window keeps its width; a sign of 0 leaves
		// both unchanged.
		if(sec!=0)
		{
			this.begDatetime = Tool.shiftSeconds(this.begDatetime, sec);
			this.endDatetime = Tool.shiftSeconds(this.endDatetime, sec);
		}
		else if(mon!=0)
		{
			this.begDatetime = Tool.shiftMonths(this.begDatetime, mon);
			this.endDatetime = Tool.shiftMonths(this.endDatetime, mon);
		}
	}
}
