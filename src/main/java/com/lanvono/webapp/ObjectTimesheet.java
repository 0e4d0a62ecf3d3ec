/*
 * Renders an editable timesheet page for an assignments object and handles the form it posts back.
 * The page has a header toolbar with period navigation, a grid split into fixed resource and total
 * columns beside a period grid, and placeholders that script fills later with a resource chart and
 * a Gantt chart. display is the entry point: init binds the page, assignments, timesheet and
 * request; the posted action (save, swap, print, showall) is applied; the period is rebuilt or
 * fitted; the data is reloaded when no errors occurred; then the HTML is assembled. Cell names
 * such as f0c3l2, status names and colour names written while rendering are the names save reads
 * back on the next post. Rendering and saving must therefore walk lines, fields and period columns
 * in the same order. displayResourceChart and displayPDF use the timesheet and grant that init
 * stores.
 */
package com.lanvono.webapp;

import com.lanvono.util.AppLog;
import com.lanvono.util.FieldValidation;
import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.Graphic;
import com.lanvono.util.Message;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.Timesheet;
import com.lanvono.util.Timesheet.GanttBlock;
import com.lanvono.util.Timesheet.GanttNode;
import com.lanvono.util.Timesheet.TimesheetLine;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.HTMLChartDataTool;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.util.tools.HTTPTool;
import com.lanvono.webapp.tools.ServletParameters;
import com.lanvono.webapp.tools.ServletTool;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Timesheet object display and manipulation
 */
public class ObjectTimesheet
{
	/** Page */
	protected HTMLPage m_html = null;

	/** Grant */
	private Grant m_grant = null;
	
	/** Assignments */
	private ObjectDB m_assign = null;

	/** Timesheet */
	private Timesheet m_timesheet = null;
	
	/** Context */
	private ObjectContextWeb m_ctx = null;
	
	/** Total floats */
	private double[] m_sums = null;

	/** Display messages */
	private List<String> m_msg = null;
	
	/**
	 * Base URL of the current view with "nav=add", the selected resource and the Gantt mode.
	 * Navigation, swap and chart links append their own parameters to it so the current selection
	 * survives the reload.
	 */
	private String m_baseUrl = null;
	
	/**
	 * Set when the mode parameter is "gantt": the grid, the resource chart and the saving of cell
	 * values are skipped, and only the Gantt view and its updates are handled.
	 */
	private boolean m_isGanttOnly = false;
	
	/**
	 * Getter on timesheet
	 * @return Timesheet
	 */
	public Timesheet getTimesheet() { return m_timesheet; }
	
	/**
	 * Initialize the timesheet display
	 * @param p Page
	 * @param assign Assignments object DB
	 * @param ts Timesheet
	 * @param params HTTP parameters
	 */
	private void init(HTMLPage p, ObjectDB assign, Timesheet ts, ServletParameters params)
	{
		// Must run before any other work in display, since every other method reads these fields.
		// The context is rebuilt for each request from the session, flagged for update and bound
		// to the form named tsform.
		m_html = p;
		m_assign = assign;
		m_grant = assign.getGrant();
		m_timesheet = ts;
		m_ctx = new ObjectContextWeb(params.getRequest().getSession());
		m_ctx.params = params;
		m_ctx.update = true;
		m_ctx.formName = "tsform";
		m_ctx.apply(assign);

		// Reset so that only the messages produced by this request's action are shown.
		m_msg = null;

		String mode = m_ctx.params.getParameter("mode");
		m_isGanttOnly = "gantt".equals(mode);
		
		String r1 = m_ctx.params.getParameter("resid1");
		String r2 = m_ctx.params.getParameter("resid2");
		// resid1 wins when both are present. With neither parameter both selections are cleared,
		// so a request without them shows every resource.
		if(r1!=null) { m_timesheet.setCurrentResource1(r1); m_timesheet.setCurrentResource2(null); }
		else if(r2!=null) { m_timesheet.setCurrentResource1(null); m_timesheet.setCurrentResource2(r2); }
		else { m_timesheet.setCurrentResource1(null); m_timesheet.setCurrentResource2(null); }
		
		m_baseUrl = HTMLTool.getTimesheetURL(m_timesheet.getObjectAssign().getName(), m_timesheet.getObjectAssign().getInstanceName(), m_timesheet.getName(), "nav=add");
		// Example: resid1=42 appends "&resid1=42&" plus the resource-1 field's input name and
		// "=42". This keeps the selection and also pre-filters on the resource field.
		if(m_timesheet.getCurrentResource1() != null) m_baseUrl += "&resid1=" + HTTPTool.encode(m_timesheet.getCurrentResource1()) + "&" + m_timesheet.getFieldResource1().getInput() + "=" + HTTPTool.encode(m_timesheet.getCurrentResource1());
		if(m_timesheet.getCurrentResource2() != null) m_baseUrl += "&resid2=" + HTTPTool.encode(m_timesheet.getCurrentResource2()) + "&" + m_timesheet.getFieldResource2().getInput() + "=" + HTTPTool.encode(m_timesheet.getCurrentResource2());
		if(m_isGanttOnly) m_baseUrl += "&mode=gantt";
	}
	
	/**
	 * Display timesheet
	 * @param p Page
	 * @param assign Assignements object DB
	 * @param ts Timesheet
	 * @param params HTTP parameters
	 * @param nav Navigator
	 * @return display
	 */
	public String display(HTMLPage p, ObjectDB assign, Timesheet ts, ServletParameters params, Navigator nav)
	{
		// Without an assignments object there is nothing to display.
		if(assign==null) return "";
		
		// Runs under the assignments object's monitor so that requests locking the same object do
		// not interleave init, save and rendering.
		synchronized(assign) {
			StringBuilder t = new StringBuilder();
			
			init(p, assign, ts, params);

			// Apply actions
			String action = m_ctx.params.getParameter("action");
			// save runs before buildCurrentPeriod below. Posted cell names are therefore mapped
			// against the lines and period that m_timesheet holds at this point, not against the
			// new period.
			if("save".equals(action)) {
				m_msg = save();
			} else if("swap".equals(action)) {
				// Pending values are saved before the layout is swapped, so edits made in the old
				// orientation are not lost.
				m_msg = save();
				m_timesheet.swapResourceAndInput();
			} else if("print".equals(action)) {
				// The PDF is generated from the saved data, and a popup opens the timesheet URL
				// with print=<path>, which the page serves through displayPDF.
				m_msg = save();
				ObjectTimesheetPrint to = new ObjectTimesheetPrint(this, m_grant);
				String path = to.generatePDF();
				t.append(HTMLTool.jsBlock(
					"openPopup('" + HTMLTool.getTimesheetURL(assign.getName(), assign.getInstanceName(), ts.getName(), "print=" + HTTPTool.encode(path)) + "', 'print', 300, 400, 100);"
				));
			}

			// Navigation action
			boolean tsLoaded = false;
			// The period is fitted to the Gantt assignments or to the existing inputs. tsLoaded
			// then skips the explicit reload below.
			if("showall".equals(action)) {
				m_msg = save();
				if(m_isGanttOnly) m_timesheet.fitPeriodToAssignments(null);
				else              m_timesheet.fitPeriodToInputs();
				tsLoaded = true;
			} else {
				// Both bounds are converted from the user's date format to the internal format
				// before the period is rebuilt.
				String start = Tool.toServiceDate(m_ctx.params.getParameter("start"), m_grant.getDateFormat());
				String end   = Tool.toServiceDate(m_ctx.params.getParameter("end"), m_grant.getDateFormat());
				m_timesheet.buildCurrentPeriod(start, end);
				if(!m_isGanttOnly) m_timesheet.filterParams(m_assign, params);
			}

			if(!tsLoaded && m_timesheet.isTimesheetEnabled() && !m_isGanttOnly) {
				// Just load or reload
				if(Message.getErrors(m_msg)==null) {
					m_timesheet.getTimesheet(false, true);
					m_sums = new double[m_timesheet.getCurrentPeriod().size()];
				}
			}

			// Reading mode
			if(nav!=null) nav.navigation(m_timesheet, m_assign, params, m_isGanttOnly);
			m_timesheet.getObjectTimesheet().initUpdate();
			// noAction is true when the timesheet object is read-only or the user has no update
			// right on it. It hides the action buttons and status selectors and turns input cells
			// into plain text.
			m_ctx.noAction = m_timesheet.getObjectTimesheet().isReadOnly() || !m_grant.accessUpdate(m_timesheet.getObjectTimesheet().getName());

			String js = getJavaScript(params);
			// The header is built before the sheet, so its links take the first tab indexes from
			// m_ctx.tab.
			String header = getHeader();
			t.append(HTMLTool.openSimpleForm(m_ctx.formName, HTMLTool.getTimesheetURL(m_assign.getName(), m_assign.getInstanceName(), m_timesheet.getName(), null), "POST"));
			
			// doAction fills this hidden field before submitting. The resid and mode fields keep
			// the selection across the post, and pgantt carries the Gantt edits that save applies.
			t.append("<input type=\"hidden\" id=\"tsaction\" name=\"action\" value=\"\"/>");
			if(m_timesheet.getCurrentResource1() != null) t.append("<input type=\"hidden\" id=\"tsresid1\" name=\"resid1\" value=\"" + Tool.toHTML(m_timesheet.getCurrentResource1()) + "\"/>");
			if(m_timesheet.getCurrentResource2() != null) t.append("<input type=\"hidden\" id=\"tsresid2\" name=\"resid2\" value=\"" + Tool.toHTML(m_timesheet.getCurrentResource2()) + "\"/>");
			if(m_isGanttOnly)                             t.append("<input type=\"hidden\" id=\"tsmode\" name=\"mode\" value=\"gantt\"/>");
			if(m_timesheet.isGanttEnabled())              t.append("<input type=\"hidden\" id=\"tspgantt\" name=\"pgantt\" value=\"\"/>");
			t.append(header);
			
			// Display messages
			if(m_msg != null && !m_msg.isEmpty()) {
				// Each message is registered in the context, then shown as one block at the head.
				// Without messages only a spacer is written.
				for(int i=0; i<m_msg.size(); i++) m_ctx.addMessage(m_assign, m_msg.get(i), m_grant);
				t.append(ObjectFormTemplate.displayMessages(m_assign, m_ctx, false, "HEAD"));
			} else {
				t.append("<br/>");
			}
			if(m_timesheet.isTimesheetEnabled() && !m_isGanttOnly) t.append(getSheet());
			if(m_timesheet.isChartEnabled()     && !m_isGanttOnly) {
				t.append("<div id=\"tsresourcechart\"></div>");
				t.append(HTMLTool.htmlPopup(m_html.getGrant(), m_ctx.formName, "ccpopup", null, m_html.T("COLOR"), true, ""));
			}
			t.append(HTMLTool.closeForm(m_ctx.formName));

			StringBuilder html = new StringBuilder();
			String pnav = params.getParameter("nav");
			String title = m_timesheet.getObjectTimesheet().getDisplay();
			// Loads timesheet.js, which provides the Lanvono.Timesheet functions called by the
			// generated handlers.
			html.append(m_html.open("Timesheet", null, true, true, false, true, false, true, false, false, true, null, new String[] { HTMLTool.getRoot()+"/scripts/timesheet.js" }, "work"));
			// The navigator is left out when nav=hide is posted or no navigator was given.
			html.append(HTMLTool.title(m_grant, Tool.toHTML(title), "timesheet", null, pnav!=null && "hide".equals(pnav) || nav==null ? null : nav.display(m_grant), null));
			html.append(HTMLTool.border(t.toString(), HTMLTool.getIconURL(m_grant, "timesheet"), null, "timesheet"));
			html.append(HTMLTool.urlPopup(m_html.getGrant(), m_ctx.formName, "cal", HTMLTool.getIconURL(m_grant, "cal"), "&nbsp;", true, null));
			// Empty container that Lanvono.Timesheet.ganttChart fills after loading.
			if(m_timesheet.isGanttEnabled()) html.append("<div id=\"tsganttchart\"></div>");
			html.append(js);
			html.append(m_html.close());

			return html.toString();
		}
	}

	/** Get timesheet display */
	private String getSheet()
	{
		// The fixed columns and the period grid sit in adjacent cells, and their rows line up one
		// for one. Both emit two header rows, then one row per line and field in the same order,
		// then one totals row per field.
		StringBuilder t = new StringBuilder();
		String sheet = getSheetGrid();
		String fixed = getFixedColumns();
		t.append(HTMLTool.openBorder() + "<table><tr>");
		t.append("<td><div id=\"tsfixed\">").append(fixed).append("</div></td>");
		t.append("<td><div id=\"tswrap\">").append(sheet).append("</div></td>");
		t.append("</tr></table>" + HTMLTool.closeBorder());
		return t.toString();
	}

	/** Get header toolbar */
	private String getHeader()
	{
		String formId = HTMLTool.getFormId(m_ctx.formName);
		String title = "";
		String url = null;
		// With one resource selected and at least one line, the title is that resource's label,
		// taken from the first line and linked to its form. Otherwise the title is the assignments
		// object's display name.
		List<TimesheetLine> lines = m_timesheet.getCurrentLines();
		if(m_timesheet.getCurrentResource1() != null && lines != null && !lines.isEmpty()) {
			title = lines.get(0).resourceLabel1;
			url = HTMLTool.getFormURL(m_timesheet.getObjectResource1(m_grant), lines.get(0).resourceId1, "nav=add");
		} else if(m_timesheet.getCurrentResource2() != null && lines != null && !lines.isEmpty()) {
			title = lines.get(0).resourceLabel2;
			url = HTMLTool.getFormURL(m_timesheet.getObjectResource2(m_grant), lines.get(0).resourceId2, "nav=add");
		} else {
			title = m_timesheet.getObjectAssign().getDisplay();
		}

		StringBuilder t = new StringBuilder();
		t.append("<table id=\"tsnav\" class=\"tsnav\"><tr>");

		t.append("<td class=\"tsnav\"><p class=\"tsnav\">");
		if(url != null) {
			t.append(HTMLTool.link(m_ctx.formName, "title", Tool.toHTML(title), "_work", url, null, null, null, m_ctx.tab++));
		} else {
			t.append(Tool.toHTML(title));
		}
		t.append("</p></td>");
		
		t.append("<td class=\"tsnav\">");
		// Jumps to a view starting on the current date, keeping the base URL's selection.
		t.append("<input type=\"button\" class=\"button\" value=\"" + Tool.toHTML(m_grant.T("TODAY")) + "\" onclick=\"Lanvono.Timesheet.gotoView('" + m_baseUrl + "&start=" + Tool.getCurrentDate() + "','QUIT_SAVE');\"/>&nbsp;");
		// Posts the form with action showall, so pending edits are saved before the period is
		// fitted.
		String confirm = "onclick=\"Lanvono.Timesheet.doAction('showall','" + formId + "');\"";
		t.append("&nbsp;<input type=\"button\" name=\"showall\" class=\"button\" value=\"" + m_grant.T("SHOWALL") + "\" " + confirm + ">");
		if(m_timesheet.isGanttEnabled() && m_isGanttOnly)
			t.append("&nbsp;<img src=\"" + HTMLTool.getIconURL(m_grant, "searchby") + "\" class=\"button icon\" title=\"" + m_grant.T("SEARCH") + "\" onclick=\"toggleDiv('d_ganttfilters')\">");
		t.append("</td>");
		
		t.append("<td class=\"tsnav\"><table><tr>");
		
		// Periods navigation
		t.append("<td class=\"tsnav\">").append(getPeriodButton(m_baseUrl, -1, true,  false)).append("</td>");
		t.append("<td class=\"tsnav\">").append(getPeriodButton(m_baseUrl,  1, false, true) );
		t.append("<br/>")               .append(getPeriodButton(m_baseUrl, -1, false, true) ).append("</td>");
		t.append("<td class=\"tsnav\"><p>");
		ObjectField begin = m_timesheet.getCurrentStartDate();
		t.append(ObjectFormTemplate.displayField(m_assign, begin, begin.getInput(), begin.getValue(), m_ctx, m_html, true));
		t.append(ObjectFormTemplate.displayFieldButtons(m_assign, begin, m_ctx, m_html, null, null, true));
		t.append("&nbsp;");
		ObjectField end = m_timesheet.getCurrentEndDate();
		t.append(ObjectFormTemplate.displayField(m_assign, end, end.getName(), end.getValue(), m_ctx, m_html, true));
		t.append(ObjectFormTemplate.displayFieldButtons(m_assign, end, m_ctx, m_html, null, null, true));
		t.append("</p></td>");
		t.append("<td class=\"tsnav\">").append(getPeriodButton(m_baseUrl,  1, false, false));
		t.append("<br/>")               .append(getPeriodButton(m_baseUrl, -1, false, false)).append("</td>");
		t.append("<td class=\"tsnav\">").append(getPeriodButton(m_baseUrl,  1, true,  false)).append("</td>");

		t.append("</tr></table></td>");
		t.append("<td class=\"tsnav\">");
		
		// Actions
		if(!m_ctx.noAction) {
			// Save and print appear only when noAction is false, and print only in the grid view
			// with the timesheet enabled.
			confirm = "onclick=\"Lanvono.Timesheet.doAction('save','" + formId + "');\"";
			t.append("&nbsp;<input id=\"btnsave\" type=\"button\" name=\"save\" class=\"button\" value=\"" + m_grant.T("SAVE") + "\" " + confirm + ">");
			if(!m_isGanttOnly && m_timesheet.isTimesheetEnabled())
				t.append("&nbsp;<a href=\"#\" onclick=\"Lanvono.Timesheet.doAction('print','" + formId + "');\"><img class=\"icon\" src=\"" + HTMLTool.getIconURL(m_grant, "printer") + "\" title=\"" + Tool.toHTML(m_grant.T("PRINT")) + "\"></a>");
		}
		if(m_timesheet.isChartEnabled() && !m_isGanttOnly)
			t.append("&nbsp;<img class=\"button icon\" id=\"btnres\" onclick=\"Lanvono.Timesheet.resourceChart('" + m_baseUrl + "&chart=1'); return false;\" src=\"" + HTMLTool.getIconURL(m_grant, "graph_bar") + "\" title=\"" + Tool.toHTML(m_grant.T("RESOURCE_CHART")) + "\"/>");
		if(m_timesheet.isGanttEnabled() && !m_isGanttOnly) {
			// showGanttInTimesheet 1 loads the chart into the page's tsganttchart container. 2
			// links to the Gantt-only page. Any other value shows no Gantt button.
			if(m_timesheet.showGanttInTimesheet()==1) {
				String u = m_baseUrl + "&gantt=1";
				t.append("&nbsp;<img class=\"button icon\" id=\"btngantt\" onclick=\"Lanvono.Timesheet.ganttChart('" + u + "'); return false;\" src=\"" + HTMLTool.getIconURL(m_grant, "gantt") + "\" title=\"" + Tool.toHTML(m_grant.T("GANTT")) + "\"/>");
			} else if(m_timesheet.showGanttInTimesheet()==2) {
				String u = HTMLTool.getTimesheetURL(m_timesheet.getObjectAssign().getName(), m_timesheet.getObjectAssign().getInstanceName(), m_timesheet.getName(), "mode=gantt&nav=add");
				t.append("&nbsp;<img class=\"button icon\" id=\"btngantt\" onclick=\"Lanvono.Timesheet.gotoView('" + u + "','QUIT_SAVE'); return false;\" src=\"" + HTMLTool.getIconURL(m_grant, "gantt") + "\" title=\"" + Tool.toHTML(m_grant.T("GANTT")) + "\"/>");
			}
		}
		// The link to the timesheet definition form is offered only to holders of the admin
		// responsibility.
		if(m_grant.hasResponsibility(Globals.getAdminGroup()))
			t.append("&nbsp;" + m_html.link(m_ctx.formName, "define", "<img class=\"icon\" src=\"" + HTMLTool.getIconURL(m_grant, "define") + "\" title=\"" + Tool.toHTML(m_html.T("DEFINE")) + "\"/>", "_work", HTMLTool.getFormURL("Timesheet", null, m_timesheet.getId(), "nav=add"), m_ctx.parent != null, null, m_ctx.tab++));
		
		t.append("</td>");

		t.append("</tr></table>");
		return t.toString();
	}
	
	/** Get a period navigation button (shift, extend or reduce the period) */
	private String getPeriodButton(String url, int sign, boolean shift, boolean left)
	{
		// The step depends on the period type: 7 days for day view, 28 days for week view, 3
		// months for month view; other types leave both bounds unchanged. A shift moves both
		// bounds by sign times the step. Otherwise left moves only the start and !left moves only
		// the end. Example: day view, sign -1, shift false, left true gives a start seven days
		// earlier, an unchanged end and the btn_minus icon.
		char type = m_timesheet.getType();
		String begin = m_timesheet.getCurrentStartDate().getValue();
		String end = m_timesheet.getCurrentEndDate().getValue();
		if(type==Timesheet.TYPE_DAY) {
			if(shift || left) begin = Tool.shiftDays(begin, sign * 7);
			if(shift || !left) end = Tool.shiftDays(end, sign * 7);
		} else if(type==Timesheet.TYPE_WEEK) {
			if(shift || left) begin = Tool.shiftDays(begin, sign * 28);
			if(shift || !left) end = Tool.shiftDays(end, sign * 28);
		} else if(type==Timesheet.TYPE_MONTH) {
			if(shift || left) begin = Tool.shiftMonths(begin, sign * 3);
			if(shift || !left) end = Tool.shiftMonths(end, sign * 3);
		}
		// Shift buttons get next/back icons by sign; resize buttons get btn_plus or btn_minus.
		String icon = shift && sign > 0 ? "next" : shift && sign < 0 ? "back" : sign < 0 ? "btn_minus" : "btn_plus";
		String title = shift && sign > 0 ? "NEXT" : shift && sign < 0 ? "BACK" : sign < 0 ? "MINUS" : "PLUS";
		return "<a href=\"#\" onclick=\"Lanvono.Timesheet.gotoView('" + url + "&start=" + begin + "&end=" + end + "','QUIT_SAVE');\"><img class=\"icon\" src=\"" + HTMLTool.getIconURL(m_grant, icon) + "\" title=\"" + Tool.toHTML(m_grant.T(title)) + "\"></a>";
	}
	
	/** Get the page JavaScript (sums update, charts loading) */
	private String getJavaScript(ServletParameters params)
	{
		StringBuilder js = new StringBuilder();
		// Called when a field changes so that line, column and grand totals are recomputed in the
		// browser.
		js.append("function field_changed(f) {");
		js.append("Lanvono.Timesheet.updateSums(f);");
		js.append("};");
		js.append("onload_functions.push(function() {");
		js.append("setDefaultForm(\"" + m_ctx.formName + "\");");
		// Binds the default form and calls toggle twice on load.
		js.append("Lanvono.Timesheet.toggle(); Lanvono.Timesheet.toggle();");

		// The resource chart is requested on load only when it is enabled and marked visible, and
		// never in Gantt-only mode.
		if(m_timesheet.isChartEnabled() && m_timesheet.isChartVisible() && !m_isGanttOnly) {
			js.append("Lanvono.Timesheet.resourceChart('" + m_baseUrl + "&chart=0');");
		}
		
		// The Gantt chart is loaded when it is shown inline and visible, or always in Gantt-only
		// mode. Every posted parameter that names a field of the assignments object is copied into
		// its URL, with each value of a multi-valued parameter repeated, so the chart is filtered
		// like the form. Example: p=A and p=B give "&p=A&p=B".
		if(m_timesheet.isGanttEnabled() && (m_timesheet.isGanttVisible() && m_timesheet.showGanttInTimesheet()==1 || m_isGanttOnly)) {
			String url = m_baseUrl + "&gantt=0";
			for(String p : params.getMultiParameters().keySet()) {
				ObjectField f = m_assign.getField(p, false);
				if(f!=null) {
					String[] v = params.getParameters(p);
					for(int i=0; v!=null && i<v.length; i++)
						url += "&" + p + "=" + Tool.toHTTP(v[i]);
				}
			}
			js.append("Lanvono.Timesheet.ganttChart('" + url + "');");
		}

		js.append("});");
		js.append("function page_unloaded() {");
		js.append("};");
		return HTMLTool.jsBlock(js.toString());
	}

	/** Get the fixed side (resources and totals) of the sheet */
	private String getFixedColumns()
	{
		StringBuilder t = new StringBuilder();
		StringBuilder js = new StringBuilder();
		js.append("Lanvono.Timesheet.sums = [];");
		js.append("Lanvono.Timesheet.maxs = [];");
		// Per-cell maximum checks apply only when a single resource-1 is shown, matching the
		// tssumko test in getInputCell.
		js.append("Lanvono.Timesheet.maxByCell = " + (m_timesheet.getCurrentResource1() != null) + ";");
		List<ObjectField> inputs = m_timesheet.getInputFields();
		// Grand total per input field, accumulated over all lines for the TOTAL rows.
		double[] total = new double[inputs.size()];

		t.append("<table id=\"tsfixed\">");
		// These two header rows match the two rows from getPeriodLine. In week view the extra
		// break matches the taller bottom header, which holds a label and a date.
		t.append("<tr><td class=\"tsday0\" colspan=\"3\"><p class=\"tsday0\">&nbsp;</p></td></tr>");
		t.append("<tr><td class=\"tsday0\" colspan=\"3\"><p class=\"tsday0\">&nbsp;");
		t.append(m_timesheet.getType()==Timesheet.TYPE_WEEK ? "<br/>&nbsp;" : "");
		t.append("</p></td></tr>");
		
		int nLines = m_timesheet.getCurrentLines().size();
		
		// Swapped layout: one block per input field, with one row per line inside it. The field
		// cell spans all those rows.
		if(m_timesheet.isResourceAndInputSwapped()) {
			for(int k=0; k<inputs.size(); k++) {
				t.append("<tr>");
				ObjectField f = inputs.get(k);
				t.append( getInputFieldCell(f) );
				for(int i=0; i<nLines; i++) {
					TimesheetLine line = m_timesheet.getCurrentLines().get(i);
					if(m_timesheet.getCurrentResource1() != null) t.append( getResourceCell(line, 2) );
					else                                          t.append( getResourceCell(line, 1) );
					if(k==0) {
						// maxs and sums for a field are seeded once, on its first row. The maximum
						// is the field default parsed as an integer, and anything that fails to
						// parse leaves 0.
						int max = 0; try { max = Integer.parseInt(f.getDefault()); } catch(Exception e) {}
						js.append("Lanvono.Timesheet.maxs[" + k + "] = " + max + ";");
						js.append("Lanvono.Timesheet.sums[" + k + "] = [];");
					}
					double lineTotal = line.lineTotal!=null ? line.lineTotal[k] : 0d;
					t.append("<td id=\"lt_" + k + "_" + i + "\" class=\"tssumli\"><p class=\"tssum\">");
					// Only +0.0 has all-zero raw bits, so a zero total is shown as a blank cell
					// instead of a formatted 0.
					t.append(Double.doubleToRawLongBits(lineTotal)==0 ? "&nbsp;" : Tool.toFormattedFloat(lineTotal, 5, f.getFloatPrecision(), m_grant.getLang()));
					t.append("</p></td>");
					js.append("Lanvono.Timesheet.sums[" + k + "][" + i + "]=" + lineTotal + ";");
					total[k] += lineTotal;
					// The first row of a block opens with the spanning cell, so row breaks are
					// emitted only between the rows that follow.
					if(i<nLines-1) t.append("</tr><tr>");
				}
				t.append("</tr>");
			}
		} else {
			// Normal layout: one block per line, with one row per input field. The resource cell
			// spans all those rows.
			for(int i=0; i<nLines; i++) {
				TimesheetLine line = m_timesheet.getCurrentLines().get(i);
				t.append("<tr>");
				if(m_timesheet.getCurrentResource1() != null) t.append( getResourceCell(line, 2) );
				else                                          t.append( getResourceCell(line, 1) );
				for(int k=0; k<inputs.size(); k++) {
					ObjectField f = inputs.get(k);
					t.append( getInputFieldCell(f) );
					if(i==0) {
						int max = 0; try { max = Integer.parseInt(f.getDefault()); } catch(Exception e) {}
						js.append("Lanvono.Timesheet.maxs[" + k + "] = " + max + ";");
						js.append("Lanvono.Timesheet.sums[" + k + "] = [];");
					}
					double lineTotal = line.lineTotal!=null ? line.lineTotal[k] : 0d;
					// Cell id lt_<field>_<line> and the JS sums entry let the script update this
					// total in place.
					t.append("<td id=\"lt_" + k + "_" + i + "\" class=\"tssumli\"><p class=\"tsres1\">");
					t.append(Double.doubleToRawLongBits(lineTotal)==0 ? "&nbsp;" : Tool.toFormattedFloat(lineTotal, 5, f.getFloatPrecision(), m_grant.getLang()));
					t.append("</p></td>");
					js.append("Lanvono.Timesheet.sums[" + k + "][" + i + "]=" + lineTotal + ";");
					total[k] += lineTotal;
					if(k<inputs.size()-1) t.append("</tr><tr>");
				}
				t.append("</tr>");
			}
		}
		
		for(int k=0; k<inputs.size(); k++) {
			ObjectField f = inputs.get(k);
			t.append("<tr>");
			if(k==0) {
				// The TOTAL label spans the resource and field columns and, with several fields,
				// every totals row.
				t.append("<td colspan=\"2\"" + (inputs.size()>1 ? " rowspan=\"" + inputs.size() + "\"" : "") + " class=\"tsday0\"><p class=\"tsday0\">");
				t.append(Tool.toHTML(m_grant.T("TOTAL")));
				t.append("</p></td>");
			}
			// tt_<field> holds the grand total that the script updates.
			t.append("<td id=\"tt_" + k + "\" class=\"tssumto\"><p class=\"tssum\">");
			t.append(Tool.toFormattedFloat(total[k], 5, f.getFloatPrecision(), m_grant.getLang()));
			t.append("</p></td>");
			t.append("</tr>");
		}
		
		t.append("<tr><td class=\"tsday0\" colspan=\"3\">");
		// Swapping only makes sense with more than one input field. The toggle icon is always
		// shown.
		if(m_timesheet.getInputFields().size() > 1) {
			String url = m_baseUrl + "&action=swap";
			t.append("<img title=\"" + Tool.toHTML(m_grant.T("SWAP")) + "\" class=\"button icon\"");
			t.append(" onclick=\"Lanvono.Timesheet.gotoView('" + url + "','QUIT_SAVE');\" src=\"" + HTMLTool.getIconURL(m_grant, "toggleleft") + "\"/>&nbsp;");
		}
		t.append("<img title=\"" + Tool.toHTML(m_grant.T("EXPEND")) + "\" class=\"button icon\"");
		t.append(" onclick=\"Lanvono.Timesheet.toggle();\" src=\"" + HTMLTool.getIconURL(m_grant, "toggleright") + "\"/>");
		t.append("</td></tr>");
		t.append("</table>");
		t.append(HTMLTool.jsBlock(js.toString()));
		return t.toString();
	}

	private String getStatusSelector(TimesheetLine line, int resource)
	{
		// No selector is shown when the form is read-only or the timesheet has no status field.
		if(m_ctx.noAction) return "";
		ObjectField status = m_timesheet.getFieldStatus();
		if(status==null) return "";
		ObjectDB tsh = m_timesheet.getObjectTimesheet();
		// The same status field object serves every line, so its value is set to this line's
		// status just before rendering.
		status.setValue(line.status);
		if(status.getType()==ObjectField.TYPE_ENUM) status.getList().initList(tsh, false);
		// The input name is the status input plus "." plus the shown resource id, the name save
		// reads back for the line.
		String input = status.getInput() + "." + (resource==1 ? line.resourceId1 : line.resourceId2);
		return "&nbsp;" + ObjectFormTemplate.displayField(tsh, status, input, status.getValue(), m_ctx, m_html, true, null, null);
		
	}
	
	/** Get the whole period sheet. */
	private String getSheetGrid()
	{
		StringBuilder t = new StringBuilder();
		List<String[]> period = m_timesheet.getCurrentPeriod();
		// Column totals indexed by period column, then by input field, filled by buildLine.
		double[][] sums = new double[period.size()][m_timesheet.getInputFields().size()];
		StringBuilder styles = new StringBuilder();
		styles.append("Lanvono.Timesheet.styles = new Array("); // unknown size
		t.append("<table>");
		t.append( getPeriodLine(period) );

		// Same nesting as getFixedColumns so that grid rows line up with the fixed rows.
		if(m_timesheet.isResourceAndInputSwapped()) {
			for(int f=0; f<m_timesheet.getInputFields().size(); f++) {
				ObjectField field = m_timesheet.getInputFields().get(f);
				for(int i=0; i<m_timesheet.getCurrentLines().size(); i++) {
					TimesheetLine line = m_timesheet.getCurrentLines().get(i);
					buildLine(t, line, field, period, i, f, sums, styles);
				}
			}
		} else {
			for(int i=0; i<m_timesheet.getCurrentLines().size(); i++) {
				TimesheetLine line = m_timesheet.getCurrentLines().get(i);
				for(int f=0; f<m_timesheet.getInputFields().size(); f++) {
					ObjectField field = m_timesheet.getInputFields().get(f);
					buildLine(t, line, field, period, i, f, sums, styles);
				}
			}
		}

		for(int f=0; f<m_timesheet.getInputFields().size(); f++) {
			ObjectField field = m_timesheet.getInputFields().get(f);
			double max = 0d; try { max = Double.parseDouble(field.getDefault()); } catch(Exception e) {}
			t.append("<tr>");
			for(int j=0; j<period.size(); j++) {
				double d = sums[j][f];
				// Column totals are coloured only when a single resource-2 is shown and the field
				// default is positive. Example: max 7 gives tssumko for 8, tssumok for 7 and tssum
				// for 6.
				String style = m_timesheet.getCurrentResource2() != null ? (max > 0d && d > max ? "tssumko" : (max > 0d && Double.compare(d, max)==0 ? "tssumok" : "tssum")) : "tssum";
				t.append("<td id=\"ct_" + f + "_" + j + "\" class=\"" + style + "\"><p class=\"tsum\">");
				// A zero or negative column total is shown blank.
				t.append(d > 0d ? Tool.toFormattedFloat(d, 5, field.getFloatPrecision(), m_grant.getLang()) : "&nbsp;");
				t.append("</p></td>");
			}
			t.append("</tr>");
		}

		t.append("</table>");
		// The closing '' element ends the list after the trailing comma left by each styled cell
		// name.
		styles.append("'');");
		t.append(HTMLTool.jsBlock(styles.toString()));
		return t.toString();
	}

	private void buildLine(StringBuilder t, TimesheetLine line, ObjectField field, List<String[]> period, int i, int f, double[][] sums, StringBuilder styles)
	{
		// The per-cell maximum is the field default parsed as a double; 0 when it is missing or
		// not numeric.
		double max = 0d; try { max = Double.parseDouble(field.getDefault()); } catch(Exception e) {}

		t.append("<tr>");
		for(int j=0; j<period.size(); j++) {
			String date = period.get(j)[0];
			String key = period.get(j)[1];
			// A missing period key or field slot leaves the cell empty.
			String value = ""; try { value = line.inputs.get(key)[f]; } catch(Exception e) {}
			// Name pattern f<field>c<column>l<line>, rebuilt in save to read the posted value.
			String input = "f" + f + "c" + j + "l" + i;
			t.append( getInputCell(line, field, key, date, value, input, max, styles) );

			// Sums
			double c = 0d; try { c = value.length()>0 ? Double.parseDouble(value) : 0d; } catch(Exception e) {}
			sums[j][f] += c;
			// m_sums is only allocated after a reload in display; otherwise this accumulation is
			// skipped.
			if(m_sums != null) m_sums[f] += c;
		}
		t.append("</tr>");
	}

	public String getPeriodLine(List<String[]> period)
	{
		StringBuilder t = new StringBuilder();
		char type = m_timesheet.getType();
		// The month-and-year formatter is needed only for day-view headers.
		SimpleDateFormat sdf = type==Timesheet.TYPE_DAY ? new SimpleDateFormat("MMM yyyy") : null;
		
		// Upper line
		t.append("<tr>");
		// Consecutive columns with the same top label are merged into one cell. n counts the extra
		// columns in the current group. Example: labels A, A, B give A with colspan 2 when B is
		// reached, then B with colspan 1 after the loop.
		int n = -1;
		String cur = null;
		for(int j=0; j<period.size(); j++) {
			String[] d = period.get(j);
			// Day view shows month and year from the date. Other views use the first four
			// characters of the key, or the first seven when formatting fails.
			String top = null; try { top = type==Timesheet.TYPE_DAY ? sdf.format(Tool.getDateFormat().parse(d[0])) : d[1].substring(0, 4); } catch(Exception e) { top = d[1].substring(0, 7); }
			if(cur != null && !cur.equals(top)) {
				t.append("<td class=\"tsday1\" colspan=\"" + (n+1) + "\"><p class=\"tsday1\">" + cur + "</p></td>");
				n = 0;
			} else {
				n++;
			}
			cur = top;
		}
		t.append("<td class=\"tsday1\" colspan=\"" + (n+1) + "\"><p class=\"tsday1\">" + cur + "</p></td>");
		t.append("</tr>");
		
		// Bottom line
		t.append("<tr>");
		for(int j=0; j<period.size(); j++) {
			String[] d = period.get(j);

			// Week-days are only computed for day view periods
			int dow = 0;
			if(type==Timesheet.TYPE_DAY) {
				dow = Tool.getCalendarField(d[0], Calendar.DAY_OF_WEEK);
				// Remaps Calendar.DAY_OF_WEEK (Sunday 1 to Saturday 7) to Monday 1 to Sunday 7.
				dow = dow<2 ? 7 : dow-1;
			}
			
			// The bottom label is the last '-'-separated part of the key. Week view adds the
			// formatted date below it.
			String bottom = d[1].substring(d[1].lastIndexOf('-')+1);
			if(type==Timesheet.TYPE_WEEK) bottom += "<br/>" + Tool.toFormattedDate(d[0], m_grant.getDateFormat());
			// Weekdays 1 to 5 and non-day views (dow 0) use tsday1. Saturday and Sunday use
			// tsday2.
			if(dow < 6) {
				t.append("<td class=\"tsday1\"><p class=\"tsday1\">" + bottom + "</p></td>");
			} else {
				t.append("<td class=\"tsday2\"><p class=\"tsday2\">" + bottom + "</p></td>");
			}
		}
		t.append("</tr>");
		return t.toString();
	}
	
	/** Get a resource line cell */
	public String getResourceCell(TimesheetLine line, int resource)
	{
		int n = m_timesheet.getInputFields().size();
		StringBuilder t = new StringBuilder();
		// In the normal layout the resource cell spans one row per input field.
		String rowspan = !m_timesheet.isResourceAndInputSwapped() && n>1 ? " rowspan=\"" + n + "\"" : "";
		String url = HTMLTool.getTimesheetURL(m_timesheet.getObjectAssign().getName(), m_timesheet.getObjectAssign().getInstanceName(), m_timesheet.getName(), "nav=add");
		t.append("<td class=\"tsres1\"" + rowspan + "><p class=\"tsres1\">");
		if(resource==1) {
			// Links to this timesheet filtered on the resource, so clicking a line narrows the
			// view to it.
			url += "&resid1=" + line.resourceId1;
			t.append(HTMLTool.link(m_ctx.formName, "ref" + line.resourceId1, Tool.toHTML(line.resourceLabel1), "_work", url, null, null, null, m_ctx.tab++));
		} else {
			url += "&resid2=" + line.resourceId2;
			t.append(HTMLTool.link(m_ctx.formName, "ref" + line.resourceId2, Tool.toHTML(line.resourceLabel2), "_work", url, null, null, null, m_ctx.tab++));
		}
		t.append(getStatusSelector(line, resource));
		t.append("</p></td>");
		return t.toString();
	}
	
	/** Get a resource input field header cell */
	public String getInputFieldCell(ObjectField field)
	{
		int n = m_timesheet.getCurrentLines().size();
		StringBuilder t = new StringBuilder();
		// In the swapped layout the field cell spans one row per line.
		String rowspan = m_timesheet.isResourceAndInputSwapped() && n > 1 ? " rowspan=\"" + n + "\"" : "";
		t.append("<td class=\"tsres2\"" + rowspan + "><p class=\"tsres2\">");
		// With a single input field no label is needed, so the cell stays blank.
		if(m_timesheet.getInputFields().size() > 1)
			t.append(Tool.toHTML(field.getDisplay()));
		else
			t.append("&nbsp;");
		t.append("</p></td>");
		return t.toString();
	}

	/** Get an input cell for a field of a resource line */
	public String getInputCell(TimesheetLine line, ObjectField field, String key, String date, String value, String input, double max, StringBuilder styles)
	{
		ObjectDB tsh = m_timesheet.getObjectTimesheet();
		int dw = -1;
		if(m_timesheet.getType() == Timesheet.TYPE_DAY) {
			dw = Tool.getCalendarField(key, Calendar.DAY_OF_WEEK);
			// For example Sunday (1) becomes 7 and Monday (2) becomes 1.
			dw = dw<2 ? 7 : dw-1; // value of DAY_OF_WEEK is from 1 (sunday) to 7 (saturday)
		}
		// A cell lies inside the line's range when its key is within beginKey and endKey by string
		// comparison. A null bound leaves that side open, and two null bounds make every cell
		// inside.
		boolean inside = (line.beginKey != null && line.endKey != null && key.compareTo(line.beginKey) >= 0 && key.compareTo(line.endKey) <= 0)
						|| (line.beginKey != null && line.endKey == null && key.compareTo(line.beginKey) >= 0)
						|| (line.beginKey == null && line.endKey != null && key.compareTo(line.endKey) <= 0)
						|| (line.beginKey == null && line.endKey == null);
		String style = "tsfield1";

		// In day view the cell is greyed as tsfield2 for Saturday, Sunday or outside the range. In
		// other views it is greyed only outside the range. Greyed cell names are added to the
		// styles list for the script.
		if((dw < 0 || dw >= 6 || !inside) && (dw >= 0 || !inside)) { // dw < 0 means not day view period so cannot detect "weekends"
			style = "tsfield2";
			styles.append("'" + input + "',");
		}
		// When one resource-1 is shown, a value above the field maximum overrides the style with
		// tssumko. Example: max 7 and value 8.
		if(m_timesheet.getCurrentResource1()!=null && max>0d) try { if(Double.parseDouble(value)>max) style = "tssumko"; } catch(Exception e) {}
		StringBuilder t = new StringBuilder();
		t.append("<td class=\"" + style + "\"><p class=\"tsfield\">");
		// Read-only pages print the raw value without an input.
		if(m_ctx.noAction) {
			t.append(value);
		} else {
			// The input is editable only where the timesheet allows entry for this key, assignment
			// and resource pair.
			boolean upd = m_timesheet.isInputAllowed(key, line.assignId, line.resourceId1, line.resourceId2);
			t.append(ObjectFormTemplate.displayField(tsh, field, input, value, m_ctx, m_html, upd, null, null));
		}
		t.append("</p></td>");
		return t.toString();
	}
	
	/** Save computed form. Returns null when there are no errors */
	private List<String> save()
	{
		// Reads back every posted cell for the lines and period currently held, validates the
		// cells, then stores them.
		List<String> msg = new ArrayList<>();
		List<TimesheetLine> lines = m_timesheet.getCurrentLines();
		// Gantt-only pages post no cells, so value saving is skipped, but Gantt updates below
		// still apply.
		if(lines != null && !m_isGanttOnly) {
			int nf = m_timesheet.getInputFields().size();
			List<String[]> period = m_timesheet.getCurrentPeriod();
			ObjectField status = m_timesheet.getFieldStatus();
			for(int l=0; lines != null && l<lines.size(); l++) {
				TimesheetLine line = lines.get(l);

				if(m_timesheet.isChartEnabled() && m_timesheet.isChartVisible()) {
					// The colour parameter uses the id of the resource shown in the line, the same
					// cc_ id that colorChooser writes.
					String ccId = "cc_" + (m_timesheet.getCurrentResource1() != null ? line.resourceId2 : line.resourceId1);
					String color = m_ctx.params.getParameter(ccId);
					if(color != null) {
						String label = m_timesheet.getCurrentResource1() != null ? line.resourceLabel2 : line.resourceLabel1;
						m_timesheet.setCurrentColor(label, color);
					}
				}
				
				if(status != null) {
					// Overwrites the line status with the posted code. An absent parameter gives
					// null.
					String param = status.getInput() + "." + (m_timesheet.getCurrentResource1() != null ? line.resourceId2 : line.resourceId1);
					String code = m_ctx.params.getParameter(param);
					line.status = code;
				}
				
				for(int c=0; c<period.size(); c++) {
					String key = period.get(c)[1];
					String[] values = line.inputs.get(key);
					// A column with no stored values gets a fresh array sized to the field count.
					if(values==null) values = new String[nf];

					for(int f=0; f<nf; f++) {
						ObjectField field = m_timesheet.getInputFields().get(f);
						// An absent cell is treated as empty.
						String val = m_ctx.params.getParameter("f" + f + "c" + c + "l" + l);
						if(val==null) val = "";
						if(val.length()>0) {
							// The value is converted from the user's number format to the internal
							// one before type validation.
							val = Tool.toServiceFloat(val, m_grant.getLang());
							List<String> v = FieldValidation.validateType(field, val, m_timesheet.getObjectTimesheet(), null);
							for(int i=0; v!=null && i<v.size(); i++) {
								String m = v.get(i);
								// Validation messages are cut at their last '#' and added once
								// each.
								m = m.substring(0, m.lastIndexOf('#'));
								if(!msg.contains(m)) msg.add(m);
							}
						}
						// Values are stored even when invalid, so a failed save shows them again.
						values[f] = val;
					}
					line.inputs.put(key, values);
				}
			}
			
			// The timesheet is written only when every cell passed validation. Its own messages
			// are returned as errors.
			if(msg.isEmpty()) {
				List<String> m = m_timesheet.save();
				if(m!=null && !m.isEmpty()) msg.addAll(m);
			}
		}

		// Gantt edits are applied only when nothing above failed.
		if(msg.isEmpty()) {
			// Process Gantt updates
			String pgantt = m_ctx.params.getParameter("pgantt");
			if(!Tool.isEmpty(pgantt)) {
				GanttNode root = m_timesheet.getGanttData();
				// pgantt is a list of entries split by ':', with fields split by ';'. An "m" entry
				// is id;offset;size. A "b" entry adds the resource-1 and resource-2 ids. Example:
				// "m12;3;5" updates the resource-1 node 12 with offset 3 and size 5.
				String[] p = pgantt.split("[:]");
				String object1 = m_timesheet.getObjectResource1(m_grant).getName();
				String object2 = m_timesheet.getObjectResource2(m_grant).getName();
				for(int i=0; i<p.length; i++) {
					String[] q = p[i].split(";");
					String id = q[0];
					double offset = Double.parseDouble(q[1]);
					double size = Double.parseDouble(q[2]);
					if(id.startsWith("m")) {
						String resId1 = id.substring(1);
						GanttNode res1 = root.findChild(object1, resId1, true);
						if(res1!=null) {
							List<String> m = res1.update(offset, size);
							if(m!=null && !m.isEmpty()) msg.addAll(m);
						}
					} else if(id.startsWith("b")) {
						String assId = id.substring(1);
						String resId1 = q[3];
						String resId2 = q[4];
						GanttNode res1 = root.findChild(object1, resId1, true);
						GanttNode res2 = res1!=null ? res1.findChild(object2, resId2, false) : null;
						boolean cont = res2!=null;
						for(int b=0; cont && res2.blocks!=null && b<res2.blocks.size(); b++) {
							GanttBlock block = res2.blocks.get(b);
							if(block.assignId.equals(assId)) {
								List<String> m = block.update(offset, size, resId1, resId2);
								if(m!=null && !m.isEmpty()) msg.addAll(m);
								cont = false;
							}
						}
					}
				}
			}
		}

		return msg.isEmpty() ? null : msg;
	}

	/** 
	 * Send a PDF file
	 * @param path File path
	 * @param request Request
	 * @param response Response
	 */
	public void displayPDF(String path, HttpServletRequest request, HttpServletResponse response)
	{
		// Nothing is written when the file does not exist.
		File file = new File(path);
		if(file.exists()) {
			try(FileInputStream input = new FileInputStream(file)) {
				try(ServletOutputStream out = response.getOutputStream()) {
					String name = file.getName();

					// The response is reset before the PDF headers are set.
					ServletTool.reset(response, false);

					ServletTool.setHTTPHeaders(request, response, "application/pdf", 0);
					response.setHeader("Content-Disposition", "inline; filename=\"" + name + "\"");
					// The declared length comes from the file size cast to int.
					response.setContentLength((int)file.length()); // so HTTP headers displays file size
					
					// Copies in 4 KiB chunks and counts the bytes for the download log.
					byte[] data = new byte[4096];
					int size = 0, len;
					while((len = input.read(data)) != -1) {
						out.write(data, 0, len);
						size += len;
					}
					out.flush();
					

					// Log document download
					AppLog.logDocumentDownload(m_grant, path, size);
				}
			} catch(Exception e) {
				// Read and write failures are logged, not rethrown. Both streams are closed by
				// try-with-resources.
				AppLog.log("ECORED0001", this.getClass(), "displayPDF", new String[] { "Write stream error" }, e, m_grant);
			}
		}
	}

	/** Color chooser. */
	private String colorChooser()
	{
		StringBuilder cc = new StringBuilder();
		cc.append("<br/><table>");
		// One row per line: a hidden cc_<id> input holding the colour, which save reads, and a
		// swatch button that opens the colour picker popup on that input.
		for(int i=0; i<m_timesheet.getCurrentLines().size(); i++) {
			TimesheetLine line = m_timesheet.getCurrentLines().get(i);
			String label = m_timesheet.getCurrentResource1() != null ? line.resourceLabel2 : line.resourceLabel1;
			String ccId = "cc_" + (m_timesheet.getCurrentResource1() != null ? line.resourceId2 : line.resourceId1);
			String color = m_timesheet.getCurrentColor(label);
			cc.append("<tr>");
			cc.append("<td><p>");
			cc.append("<input id=\"" + ccId + "\" type=\"hidden\" name=\"" + ccId + "\" value=\"" + Tool.toHTML(color) + "\"/>");
			cc.append("<input id=\"" + ccId + "_btn\" type=\"button\" class=\"button2\" value=\"   \" style=\"background-color:" + Tool.toHTML(color) + ";\"");
			cc.append(" onclick=\"Lanvono.ColorPicker.open('" + HTMLTool.getFormPopupId(m_ctx.formName, "ccpopup") + "', '" + ccId + "')\"/>");
			cc.append("</p></td>");
			cc.append("<td class=\"tstext\"><p class=\"tstext\">").append(Tool.toHTML(label)).append("</p></td>");
			cc.append("</tr>");
		}
		cc.append("</table>");
		return cc.toString();
	}

	/** Generate work repartition graphics. */
	private Graphic generateGraphic(int width, int height)
	{
		ObjectDB assign = m_timesheet.getObjectAssign();
		ObjectField field = m_timesheet.getInputFields().get(0);
		// Server-side chart of the first input field, registered on the assignments object under
		// gen_ts_<name> so that the chart URL can render it.
		Graphic g = new Graphic(assign, "gen_ts_" + m_timesheet.getName(), field.getDisplay(), width, height, true, false);
		assign.addGraph(g);
		g.addAxis("x", 'X', Graphic.METHOD_SUM, Graphic.CHART_BAR_CLUSTER, "", null);
		int n = m_timesheet.getCurrentLines().size();
		Graphic.Axis y = g.addAxis("", 'Y', Graphic.METHOD_SUM, Graphic.CHART_BAR_STACK, field.getDisplay(), field.getName());
		// One stacked series per line, keyed by the shown resource id and coloured by its label's
		// chosen colour.
		for(int i=0; i<n; i++) {
			TimesheetLine line = m_timesheet.getCurrentLines().get(i);
			String key = m_timesheet.getCurrentResource1()!=null ? line.resourceId2 : line.resourceId1;
			String label = m_timesheet.getCurrentResource1()!=null ? line.resourceLabel2 : line.resourceLabel1;
			String color = m_timesheet.getCurrentColor(label);
			y.addSerie(key, label, Tool.toColor(color), false);
		}
		// A red max line is added only when a single resource-2 is shown and the field default is
		// positive.
		if(m_timesheet.getCurrentResource2()!=null) {
			double max = 0d; try { max = Double.parseDouble(m_timesheet.getInputFields().get(0).getDefault()); } catch(Exception e) {}
			if(max>0d) {
				y = g.addAxis("max", 'Y', Graphic.METHOD_SUM, Graphic.CHART_LINE, "max", null);
				y.addSerie("max", "max", Color.RED, false);
			}
		}
		return g;
	}

	private String getChartJson()
	{
		List<String> types = new ArrayList<>(2);
		List<String[]> labels = new ArrayList<>(2);
		List<BigDecimal[][]> vals = new ArrayList<>(2);
		List<String[]> vcolors = new ArrayList<>(2);

		List<String[]> p = m_timesheet.getCurrentPeriod();
			
		String[] xlabels = new String[p.size()];
		// X labels are the period keys.
		for(int i=0; i<p.size(); i++) xlabels[i] = p.get(i)[1];

		types.add("bar_stack");
		int n = m_timesheet.getCurrentLines().size();
		String[] vlabels = new String[n], colors = new String[n];
		for(int i=0; i<n; i++) {
			TimesheetLine line = m_timesheet.getCurrentLines().get(i);
			vlabels[i] = m_timesheet.getCurrentResource1()!=null ? line.resourceLabel2 : line.resourceLabel1;
			colors[i] = m_timesheet.getCurrentColor(vlabels[i]);
		}
		labels.add(vlabels);
		vcolors.add(colors);
		
		ObjectField f = m_timesheet.getInputFields().get(0);
		// Each value is the first input field scaled by the field's workload factor.
		BigDecimal factor = BigDecimal.valueOf(m_timesheet.getResourceWorkloadFactor(f.getName()));
		
		BigDecimal ymax = BigDecimal.ZERO;
		BigDecimal[][] values = new BigDecimal[n][p.size()];
		for(int j=0; j<p.size(); j++) {
			String key = p.get(j)[1];
			BigDecimal sum = BigDecimal.ZERO;
			for(int i=0; i<m_timesheet.getCurrentLines().size(); i++) {
				TimesheetLine line = m_timesheet.getCurrentLines().get(i);
				BigDecimal val = BigDecimal.ZERO;
				// A missing or non-numeric value plots as 0.
				try { val = new BigDecimal(line.inputs.get(key)[0]).multiply(factor); } catch(Exception e) {}
				values[i][j] = val;
				sum = sum.add(val);
			}
			if(ymax.compareTo(sum) < 0) ymax = sum;
		}
		vals.add(values);

		// With a single resource-2 and a positive scaled maximum, a constant red line series is
		// added at that value.
		if(m_timesheet.getCurrentResource2()!=null) {
			BigDecimal max = BigDecimal.ZERO;
			try { max = new BigDecimal(f.getDefault()).multiply(factor); } catch(Exception e) {}
			if(max.signum()>0) {
				types.add("line");
				labels.add(new String[] { "max" });
				vcolors.add(new String[] { "#FF0000" });
				BigDecimal[][] m = new BigDecimal[1][p.size()];
				for(int j=0; j<p.size(); j++) m[0][j] = max;
				vals.add(m);
				if(ymax.compareTo(max) < 0) ymax = max;
			}
		}
		
		double tmp = ymax.doubleValue();
		if(Double.doubleToRawLongBits(tmp)==0) tmp = 1d;
		double pow = Math.pow(10, (int)Math.log10(tmp));
		tmp = (((int)(tmp/pow))+1)*pow;
		ymax = BigDecimal.valueOf(tmp);

		// Example: 30 columns give 45, 90 or more give 90, and 10 columns give 45 + (-20*45/60) =
		// 30.
		int rotate = 45 + Math.min(45, (p.size()-30)*45/60); // Label rotation grows with the number of columns, capped at 90

		return HTMLChartDataTool.getChartMultiple(m_grant, "", null, xlabels, null, null, null, rotate, null, BigDecimal.ZERO, null, null, BigDecimal.ZERO, null, types, labels, vals, vcolors, null, null, false);
	}
	
	private boolean useHtmlCharts()
	{
		// The HTML_CHARTS flag parameter, false when it is not set.
		return m_grant.getFlagParameter("HTML_CHARTS", false);
	}
	
	public String displayResourceChart() { return displayResourceChart(useHtmlCharts()); }
	public String displayResourceChart(boolean htmlCharts)
	{
		int width = 1280;
		int height = 250;

		String html = null, js = null;
		// HTML charts return a JSON object with the markup and the plot call. The image chart
		// returns plain HTML, so callers must handle both forms.
		if(htmlCharts) { // HTML Charts
			String data = getChartJson();
			html = "<div id=\"resourcechart0\" style=\"width:" + width + "px; height:" + height + "px\"></div>";
			js = "Lanvono.Chart.plot('resourcechart0'," + data + ");";
		} else {
			generateGraphic(width, height);
			ObjectDB assign = m_timesheet.getObjectAssign();
			// The timestamp in nocache changes on every call, giving each image request a distinct
			// URL.
			String url = HTMLTool.getChartURL(assign.getName(), assign.getInstanceName(), "timesheet=" + HTTPTool.encode(m_timesheet.getName()) + "&nocache=" + (new Date()).getTime());
			html = "<img src=\"" + Tool.toJS(url) + "\">";
		}

		// The colour chooser sits to the left of the chart in both modes.
		html = "<table><tr><td>" + colorChooser() + "</td><td>" + html + "</td></tr></table>";

		if(js==null) return html;
		return new JSONObject().put("html", html).put("js", js).toString();
	}
}
