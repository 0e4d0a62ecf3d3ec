/*
 * Serves one endpoint whose "action" parameter picks a step in recording or replaying an ALM test
 * case, after first requiring that the grant can access ALMTestCase. With no known action it shows
 * a form listing the ALM applications. Recording runs begin, then any number of screen and event
 * calls, then stop or cancel. Playback runs playTestCase, runTestCase, then closeTestCase. begin
 * and playTestCase switch the user's profile to a run-as login and reset the application cache,
 * and stop and closeTestCase restore the profile, so the switched profile lasts across requests
 * until one of those ends it.
 */
package com.lanvono.webapp.servlets.ui;

import com.lanvono.util.Grant;
import com.lanvono.util.GroupDB;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.ALMTestTool;
import com.lanvono.util.tools.Base64Tool;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.util.tools.JSONTool;
import com.lanvono.webapp.Application;
import com.lanvono.webapp.HTMLPage;
import com.lanvono.webapp.servlets.AbstractServlet;
import com.lanvono.webapp.tools.ServletTool;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet to record/play a test case
 */
@WebServlet(name="TestCase",urlPatterns={"/ui/testcase"})
public class TestCaseServlet extends AbstractServlet {
	private static final long serialVersionUID = 1L;

	/**
	 * GET entry point
	 * @param req HTTP servlet request
	 * @param resp HTTP servlet response
	 * @throws ServletException, IOException
	 */
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Every failure, including one from getGrant, lands in the catch below, which sends a 500
		// only while the response is uncommitted, because sendError on a committed response throws
		// IllegalStateException.
		try {
			Grant grant = ServletTool.getGrant(req, resp);
			ServletTool.setHTTPHeaders(req, resp);
			// The access check comes before getWriter, so a refused user gets a bare 403 and no
			// body.
			if(!grant.accessObject("ALMTestCase")) {
				resp.sendError(HttpServletResponse.SC_FORBIDDEN);
				return;
			}

			PrintWriter out = resp.getWriter();
			// A missing action is null, no equals test matches it, and the request falls through
			// to the form.
			String action = req.getParameter("action");
			if("begin".equals(action)) {
				out.println(begin(grant, req));
			} else if("stop".equals(action)) {
				out.println(stop(grant));
			} else if("cancel".equals(action)) {
				out.println(cancel(grant));
			} else if("screen".equals(action)) {
				out.println(updateScreen(grant, req));
			} else if("event".equals(action)) {
				out.println(addEvent(grant, req));
			} else if("playTestCase".equals(action)) {
				out.println(player(grant, req));
			} else if("runTestCase".equals(action)) {
				out.println(runTest(grant, req));
			} else if("closeTestCase".equals(action)) {
				out.println((closeTest(grant, req)));
			} else {
				out.println(HTMLTool.title(grant, grant.T("TEST_CASE"), "science", null, null, null));
				out.println(display(grant));
			}
		} catch(Exception e) {
			// Report the failure to the client
			e.printStackTrace();
			if(!resp.isCommitted())
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	// POST requests go through exactly the same dispatch as GET.
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doGet(req, resp);
	}

	private String display(Grant grant) {
		ObjectDB app = grant.getTmpObject("ALMApplication");
		// The temporary object keeps filters between uses, so they are cleared to make the search
		// list every application.
		app.resetFilters();
		List<String[]> list = app.search();
		if(list.isEmpty())
			return "You need at least one ALM Application to start a test case.";
		String apps = "<select name=\"testapp\">";
		for(int i=0; i<list.size(); i++) {
			// setValues loads each result row into the object so that getRowId and getFieldValue
			// read that row; each option's value is the row id and its label is the escaped
			// application name.
			app.setValues(list.get(i));
			apps += "<option value=\""+app.getRowId()+"\">"+Tool.toHTML(app.getFieldValue("ALMAppName"))+"</option>";
		}
		apps += "</select>";
		ObjectDB tc = grant.getTmpObject("ALMTestCase");

		StringBuilder html = new StringBuilder();
		String start = "Lanvono.Tester.beginRecorder();";
		String close = "$('#ui_popupclose').click();";

		html.append("<table>");
		html.append("<tr>");
		// Labels come from the ALMTestCase field definitions, so they follow that object's display
		// names.
		html.append("<td class=\"workfieldname\">" + Tool.toHTML(tc.getField("ALMTestCaseName").getDisplay()) + "</td>");
		html.append("<td class=\"workfield\"><input type=\"text\" size=\"50\" name=\"testname\"></td>");
		html.append("</tr>");
		html.append("<tr>");
		html.append("<td class=\"workfieldname\">" + Tool.toHTML(tc.getField("ALMAppName").getDisplay()) + "</td>");
		html.append("<td class=\"workfield\">"+apps+"</td>");
		html.append("</tr>");
		html.append("<tr>");
		html.append("<td class=\"workfieldname\">" + Tool.toHTML(tc.getField("usr_login").getDisplay()) + "</td>");
		// The run-as login defaults to the current user's login.
		html.append("<td class=\"workfield\"><input type=\"text\" size=\"50\" name=\"testrunas\" value=\"" + Tool.toHTML(grant.getLogin()) + "\"></td>");
		html.append("</tr>");
		html.append("<tr>");
		html.append("<td class=\"workfieldname\">" + Tool.toHTML(tc.getField("ALMTestCaseDesc").getDisplay()) + "</td>");
		html.append("<td class=\"workfield\"><textarea cols=\"50\" rows=\"5\" name=\"testdesc\"></textarea></td>");
		html.append("</tr>");
		html.append("<tr>");
		html.append("<td>&nbsp;</td>");
		html.append("<td><table><tr>");
		html.append("<td class=\"worktool\"><input type=\"button\" class=\"buttonaction\" onclick=\"" + start + "\" value=\"" + Tool.toHTML(grant.T("START")) + "\" tabindex=\"100\"></td>");
		html.append("<td class=\"worktool\"><input type=\"button\" class=\"button\" onclick=\"" + close +"\" value=\"" + Tool.toHTML(grant.T("CANCEL")) + "\" tabindex=\"101\"></td>");
		html.append("</tr></table></td>");
		html.append("</tr>");
		html.append("</table>");
		return html.toString();
	}

	// Resolves the runAs login to a user id and stops with a JSON "err" if none is found, before
	// anything is created. A creation failure returns its message as "err". Only after a test case
	// exists are the cache reset, the recorder started on the new id and the profile switched, and
	// the reply is {"testId": id}.
	private String begin(Grant grant, HttpServletRequest req) {
		String name = req.getParameter("name");
		String runAs = req.getParameter("runAs");
		String appId = req.getParameter("appId");
		String desc = req.getParameter("desc");
		String userId = GroupDB.getUserId(runAs);
		if(Tool.isEmpty(userId))
			return "{" + JSONTool.jsonStringDeclaration("err", "User not found") + "}";
		String testId = null;
		try {
			testId = ALMTestTool.createTestCase(grant, appId, name, desc, userId);
		} catch(Exception e) {
			return "{" + JSONTool.jsonStringDeclaration("err", e.getMessage()) + "}";
		}
		Application.resetCache(grant);
		ALMTestTool.startRecorder(grant, testId);
		ALMTestTool.changeProfile(grant, runAs);
		return "{" + JSONTool.jsonStringDeclaration("testId", testId) + "}";
	}

	// Stops the recorder, then restores the profile, then resets the cache, and replies "{}"
	// whether or not anything was recording.
	private String stop(Grant grant) {
		ALMTestTool.stopRecorder(grant);
		ALMTestTool.restoreProfile(grant);
		Application.resetCache(grant);
		return "{}";
	}

	private String cancel(Grant grant) {
		ALMTestTool.TestCase c = ALMTestTool.getRecordingTestCase(grant);
		if(c != null) {
			// The case id is read before stop, which ends the recording and may clear what
			// getRecordingTestCase returns, and the case is deleted only after recording has
			// stopped.
			String testId = c.caseId;
			stop(grant);
			ALMTestTool.deleteTestCase(grant, testId);
		}
		return "{}";
	}

	private String updateScreen(Grant grant, HttpServletRequest req) {
		String screen = req.getParameter("screen");
		// An empty screen parameter makes this a no-op; otherwise the base64 payload is decoded to
		// its raw form and stored under the given test id and number.
		if(!Tool.isEmpty(screen)) {
			String testId = req.getParameter("id");
			String num = req.getParameter("num");
			ALMTestTool.updateScreen(grant, testId, num, Base64Tool.decode(screen));
		}
		return "{}";
	}

	private String addEvent(Grant grant, HttpServletRequest req) {
		String type = ServletTool.getParamValue(req, "type");
		String target = ServletTool.getParamValue(req, "target");
		String form = ServletTool.getParamValue(req, "form");
		String value = ServletTool.getParamValue(req, "value");
		// "top" becomes a boolean through Tool.isTrue, while x and y are passed on as strings.
		boolean top = Tool.isTrue(ServletTool.getParamValue(req, "top"));
		String x = ServletTool.getParamValue(req, "x");
		String y = ServletTool.getParamValue(req, "y");
		ALMTestTool.addEvent(grant, type, target, form, value, top, x, y);
		return "{}";
	}

	private String player(Grant grant, HttpServletRequest req) {
		String testId = req.getParameter("row_id");
		// A missing row_id or an unknown id yields an empty body.
		if(Tool.isEmpty(testId)) return "";
		ObjectDB tc = grant.getTmpObject("ALMTestCase");

		// The temporary object's filters and selected row can change, so locking it keeps
		// resetFilters, select and the field reads from interleaving with another thread that
		// locks the same object.
		synchronized(tc) {
			String html = "";
			tc.resetFilters();
			if(tc.select(testId)) {
				HTMLPage page = ServletTool.getPage(req.getSession());
				html = page.open(tc.getDisplay(), null, true, false, false, false, false, false, false, false, false, null, null, "work");
				// Once loaded, the page replaces the top window's location with the main URL
				// carrying playCaseId, so the popup page leaves no history entry.
				html += HTMLTool.jsBlock("function page_loaded() {getTop().document.location.replace('"+HTMLTool.getMainURL("playCaseId=" + tc.getRowId())+"');}");
				html += page.close();
				Application.resetCache(grant);
				// The profile switches to the login stored on the test case, after the cache
				// reset.
				ALMTestTool.changeProfile(grant, tc.getField("usr_login").getValue());
			}
			return html;
		}
	}

	private String runTest(Grant grant, HttpServletRequest req) {
		String testId = req.getParameter("row_id");
		if(Tool.isEmpty(testId)) return "";
		ObjectDB tc = grant.getTmpObject("ALMTestCase");

		synchronized(tc) {
			String html = "";
			tc.resetFilters();
			if(tc.select(testId)) {
				String delay = tc.getField("ALMTestCaseDelay").getValue();
				// startRun opens a run for the selected case and gives back its id, which the page
				// passes to the client runner.
				String runId = ALMTestTool.startRun(tc).runId;
				HTMLPage page = ServletTool.getPage(req.getSession());
				html += page.open(tc.getDisplay(), null, true, false, false, false, false, false, false, false, false, null, null, "work");
				html += HTMLPage.title(grant, tc.getDisplay(), "science", null, null, null);
				// After a 1000 ms wait the client calls runTestCase(rowId, runId, delay); the
				// values are put into the script unquoted, so a delay of 500 gives
				// runTestCase(12,34,500) for row 12 and run 34.
				html += HTMLTool.jsBlock("function page_loaded() { setTimeout(function() { Lanvono.Tester.runTestCase("+tc.getRowId()+","+runId+","+delay+"); }, 1000); }");
				html += page.close();
			}
			return html;
		}
	}

	private String closeTest(Grant grant, HttpServletRequest req) {
		String status = req.getParameter("status");
		ObjectDB tc = grant.getTmpObject("ALMTestCase");
		// A missing status counts as STATUS_OK. The object is passed as it is, with no row
		// selected here.
		ALMTestTool.stopRun(tc, status==null ? ALMTestTool.STATUS_OK : status);
		ALMTestTool.restoreProfile(grant);
		Application.resetCache(grant);
		return "";
	}
}
