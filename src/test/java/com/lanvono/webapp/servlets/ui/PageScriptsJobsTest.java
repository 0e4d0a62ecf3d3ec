package com.lanvono.webapp.servlets.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lanvono.util.ExternalObject;
import com.lanvono.util.Grant;
import com.lanvono.util.engine.TestPlatform;
import com.lanvono.util.tools.Parameters;
import com.lanvono.webapp.Application;
import com.lanvono.webapp.ServletCall;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

/**
 * The server side of the page scripts (calendar, charts, crosstab, timesheet, dashboards, object
 * preferences, events) on the Planning module of the test resources, called as the scripts call it.
 */
class PageScriptsJobsTest {
	@BeforeAll
	static void start() throws Exception {
		assertTrue(TestPlatform.start());
		TestPlatform.module("Planning");
	}

	private static String task(String name) {
		return DesignerToolsTest.task(name);
	}

	private static ServletCall designer() throws Exception {
		return DesignerToolsTest.designer();
	}

	private static Grant grant() throws Exception {
		return (Grant) designer().session.get("theGrant");
	}

	private static String obj(ServletCall c, String method, String page, String... params) throws Exception {
		return c.call(new BusinessObjectServlet(), method, "/ui/obj", page, params).body;
	}

	private static JSONObject json(ServletCall c, String... params) throws Exception {
		return new JSONObject(c.call(new JSONServlet(), "POST", "/ui/json", "/obj", params).body);
	}

	private static String sql(String q, Object... values) {
		return Grant.getSystemAdmin().simpleQuery(q, TestPlatform.values(values));
	}

	/** The calendar lists the records with their date; an event moved is saved with its new date */
	@Test
	void calendarEventMovedIsSaved() throws Exception {
		ServletCall c = designer();
		String page = obj(c, "GET", "/calendar/PlanningTask", "field", "tsk_date");
		assertTrue(page.contains("/scripts/calendar.js") && page.contains("Lanvono.Calendar.display({object: \"PlanningTask\",field: \"tsk_date\"})"), page);
		JSONArray list = json(c, "object", "PlanningTask", "inst", "cal_PlanningTask", "action", "search").getJSONObject("response").getJSONArray("list");
		assertEquals(6, list.length());
		String id = task("Support"), support = null;
		for (int i = 0; i < list.length(); i++)
			if (id.equals(list.getJSONObject(i).getString("row_id"))) support = list.getJSONObject(i).getString("tsk_date");
		assertEquals("2026-12-21", support);
		JSONObject r = json(c, "object", "PlanningTask", "inst", "cal_PlanningTask", "action", "update", "row_id", id, "tsk_date", "2026-12-23");
		assertEquals("update", r.getString("type"), r.toString());
		assertTrue(TestPlatform.value("select tsk_date from pln_task where row_id=?", id).startsWith("2026-12-23"));
	}

	/** A bar and a pie graph are drawn in the page from the sums by type, with the chart script */
	@Test
	void graphsAreDrawnInThePage() throws Exception {
		ServletCall c = designer();
		String bar = obj(c, "GET", "/graph/PlanningTask", "graph", "TaskQtyBar");
		assertTrue(bar.contains("/scripts/charts.js"), bar);
		assertTrue(bar.contains("Lanvono.UI.barChart(") && bar.contains("labels: [\"Meeting\",\"Work\",\"Delivery\"]"), bar);
		String pie = obj(c, "GET", "/graph/PlanningTask", "graph", "TaskQtyPie");
		assertTrue(pie.contains("Lanvono.UI.pieChart(") && pie.contains("values: [10.5,29.0,2.0]"), pie);
	}

	/** The graph offers its series' methods and chart types, and is drawn again with the ones chosen */
	@Test
	void graphIsDrawnAgainWithTheMethodAndChartChosen() throws Exception {
		ServletCall c = designer();
		String page = obj(c, "GET", "/graph/PlanningTask", "graph", "TaskQtyBar");
		assertTrue(page.contains("<option value=\"S\" selected>Sum</option>") && page.contains("<option value=\"C\" selected>Bars</option>"), page);
		String line = obj(c, "POST", "/graph/PlanningTask", "graph", "TaskQtyBar", "action", "display", "sx", "600", "sy", "300", "m0", "A", "c0", "L");
		assertTrue(line.contains("Lanvono.UI.lineChart(") && line.contains("values: [[5.25,9.666666666666666,2.0]]"), line);
	}

	/** An axis dragged from the columns to the lines is applied: the chart's series become the types */
	@Test
	void crosstabAxisDraggedToTheLinesIsApplied() throws Exception {
		ServletCall c = designer();
		String before = obj(c, "GET", "/crosstab/PlanningTask", "crosstab", "TaskQtyByType").replace("&quot;", "\"");
		assertTrue(before.contains("/scripts/crosstab.js") && before.contains("\"label\":\"Build\""), before);
		String after = obj(c, "POST", "/crosstab/PlanningTask", "crosstab", "TaskQtyByType", "action", "option",
			"axis_tsk_type", "L", "axisorder_tsk_type", "1", "axis_tsk_name", "C", "axisorder_tsk_name", "1", "axis_tsk_qty", "V", "axisorder_tsk_qty", "1", "axismethod_tsk_qty", "S").replace("&quot;", "\"");
		assertTrue(after.contains("\"label\":\"Work\"") && !after.contains("\"label\":\"Build\""), after);
	}

	/** The crosstab offers the methods of its values and names the method in a value's label */
	@Test
	void crosstabOffersItsValueMethods() throws Exception {
		String page = obj(designer(), "GET", "/crosstab/PlanningTask", "crosstab", "TaskQtyByType").replace("&quot;", "\"");
		assertTrue(page.contains("\"label\":\"Sum (tsk_qty)\"") && page.contains("<option value=\"A\">Average</option>"), page);
	}

	/** The crosstab print is a PDF document, with its header and footer images */
	@Test
	void crosstabPrintIsAPDF() throws Exception {
		ServletCall c = designer();
		obj(c, "GET", "/crosstab/PlanningTask", "crosstab", "TaskQtyByType");
		// the crosstab's chart is drawn in the PDF as an image, beside its header and footer
		assertEquals(3, assertPDF(obj(c, "GET", "/crosstab/PlanningTask", "crosstab", "TaskQtyByType", "action", "print")).split("/Subtype/Image", -1).length - 1);
	}

	/** The print a page opens is a PDF document, returned as text */
	private static String assertPDF(String page) throws Exception {
		String pdf = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(path(page))), "ISO-8859-1");
		assertTrue(pdf.startsWith("%PDF"), page);
		return pdf;
	}

	/** The file of the print a page opens */
	private static String path(String page) throws Exception {
		return java.net.URLDecoder.decode(page.replaceAll("(?s).*print=([^'&]*)'.*", "$1"), "UTF-8");
	}

	/** A timesheet input is saved in its assignment's month with the month's total; the Gantt data lists the assignments */
	@Test
	void timesheetInputIsSavedWithItsMonthTotal() throws Exception {
		ServletCall c = designer();
		String page = obj(c, "GET", "/timesheet/PlanningAssign", "ts", "Hours", "start", "2026-12-01", "end", "2026-12-31");
		assertTrue(page.contains("/scripts/timesheet.js") && page.contains("Lanvono.Timesheet.sums[0][1]=9.0;"), page);
		// line 1 is the assignment to the tests (9 hours in December); column 19 is 2026-12-20
		obj(c, "POST", "/timesheet/PlanningAssign", "ts", "Hours", "action", "save", "f0c6l0", "4", "f0c7l0", "8", "f0c8l0", "8", "f0c9l0", "6",
			"f0c10l0", "5", "f0c14l0", "4", "f0c14l1", "3", "f0c15l1", "6", "f0c19l1", "2");
		String tests = TestPlatform.value("select row_id from pln_assign where asg_task_id=?", task("Tests"));
		assertTrue(TestPlatform.value("select tsh_input1 from pln_hours where tsh_parent_id=?", tests).startsWith(";;;;;;;;;;;;;;3;6;;;;2;"));
		assertTrue(TestPlatform.value("select tsh_total1 from pln_hours where tsh_parent_id=?", tests).startsWith("11"));
		JSONObject gantt = new JSONObject(obj(c, "GET", "/timesheet/PlanningAssign", "ts", "Hours", "gantt", "0"));
		assertEquals("designer", gantt.getJSONObject("data").getJSONArray("children").getJSONObject(0).getString("label"));
		String chart = obj(c, "GET", "/timesheet/PlanningAssign", "ts", "Hours", "chart", "0");
		assertTrue(new JSONObject(chart).getString("js").startsWith("Lanvono.Chart.plot('resourcechart0',"), chart);
		String print = obj(c, "POST", "/timesheet/PlanningAssign", "ts", "Hours", "action", "print");
		assertPDF(print); // its print, with its header and footer images
		assertTrue(new PdfTextExtractor(new PdfReader(path(print))).getTextFromPage(1).contains("Tue 01")); // its days by their name (2026-12-01 is a Tuesday)
	}

	/** An assignment of 3 days dragged 2 days later on the Gantt page keeps its 3 days */
	@Test
	void ganttBlockMovedKeepsItsLength() throws Exception {
		String release = task("Release");
		Grant.getSystemAdmin().update("insert into pln_assign (row_id,asg_user_id,asg_task_id,asg_begin,asg_end,asg_workload) values (?,?,?,?,?,?)", TestPlatform.values(299701, 2, release, "2026-12-21", "2026-12-23", 3));
		try {
			ServletCall c = designer();
			obj(c, "GET", "/timesheet/PlanningAssign", "ts", "Hours", "mode", "gantt", "start", "2026-12-01", "end", "2026-12-31");
			obj(c, "GET", "/timesheet/PlanningAssign", "ts", "Hours", "mode", "gantt", "gantt", "0"); // the Gantt data the drag is made on
			obj(c, "POST", "/timesheet/PlanningAssign", "ts", "Hours", "mode", "gantt", "action", "save", "pgantt", "b299701;22;3;2;" + release);
			assertEquals("2026-12-23 2026-12-25", sql("select asg_begin||?||asg_end from pln_assign where row_id=?", " ", 299701));
		} finally {
			Grant.getSystemAdmin().update("delete from pln_assign where row_id=?", TestPlatform.values(299701));
		}
	}

	private static String display(ExternalObject ext, String... params) {
		Parameters p = new Parameters();
		for (int i = 0; i < params.length; i += 2) p.setParameter(params[i], params[i + 1]);
		return String.valueOf(ext.display(p));
	}

	/** The BAM dashboard answers its charts' data, then is a page again when reloaded */
	@Test
	void bamDashboardIsAPageAfterItsDataCalls() throws Exception {
		ExternalObject bam = grant().getExternalObject("BPMDashboard");
		JSONObject status = new JSONObject(display(bam, "action", "bamStatus"));
		assertTrue(status.has("pie") && status.has("count"), status.toString());
		String page = display(bam, "period", "2", "tab", "1", "cols", "3");
		assertTrue(page.contains("Lanvono.BAM.ready(1,[],3,") && page.contains("monitor_c3"), page);
		assertEquals("text/html", bam.getMIMEType().split(";")[0]);
	}

	/** The monitoring lists the threads with their states, and shows the stack of one */
	@Test
	void monitoringShowsThreadsAndAStack() throws Exception {
		ExternalObject mon = grant().getExternalObject("Monitoring");
		JSONArray threads = new JSONArray(display(mon, "action", "thread", "tfilter", "false"));
		assertEquals("RUNNABLE", threads.getJSONArray(0).getJSONArray(1).getString(0));
		assertTrue(threads.getString(1).contains("Lanvono.Monitor.displayStack(" + Thread.currentThread().getId() + ")"));
		String stack = display(mon, "action", "stack", "threadId", String.valueOf(Thread.currentThread().getId()));
		assertTrue(stack.contains(Thread.currentThread().getName()) && stack.contains("Lanvono.Monitor.interrupt("), stack);
	}

	/** The list preference chosen on the preferences page is stored for the user in the chosen order */
	@Test
	void listPreferenceIsSaved() throws Exception {
		ServletCall c = designer();
		String page = obj(c, "GET", "/preferences/PlanningTask");
		assertTrue(page.contains("/scripts/objprefs.js") && page.contains("listClick(true,false)"), page);
		obj(c, "POST", "/preferences/PlanningTask", "pref", "list", "save", "tsk_date,tsk_name:tsk_qty,tsk_type");
		assertEquals("PlanningTask:tsk_date,tsk_name:tsk_qty,tsk_type", sql("select p.usp_value from m_user_sysparam p, m_system s where p.usp_param_id=s.row_id and s.sys_code=? and p.usp_user_id=?", "LIST_PREFS", 2));
	}

	/** Without a websocket, a saved record fires the page's event bus with the record */
	@Test
	void recordEventIsFiredToThePage() throws Exception {
		com.lanvono.util.ObjectDB t = grant().getTmpObject("PlanningTask");
		assertTrue(t.select(task("Kick-off")));
		String js = Application.fireEvent("update", t, null, t.getRowId());
		assertTrue(js.contains("Lanvono.EventListener.fire('update',{\"object\":\"PlanningTask\""), js);
	}
}
