/*
 * Shows the application log file to users whose grant allows "LogsAccess", in one of three modes
 * picked by request parameters. With "download" set, the file is sent as a plain-text attachment;
 * with "raw" set, the whole file is written as text. Otherwise an HTML page is built with
 * download, reload and lock buttons and a filter form, followed by the filtered log lines.
 * Consecutive entries are shown in reverse of the order they are read, and continuation lines are
 * grouped under their entry. A script resubmits the form on a timer unless the page is locked.
 */
package com.lanvono.webapp.servlets.ui;

import com.lanvono.util.AppLog;
import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.FileTool;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.webapp.HTMLPage;
import com.lanvono.webapp.servlets.AbstractServlet;
import com.lanvono.webapp.tools.ServletParameters;
import com.lanvono.webapp.tools.ServletTool;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Logs servlet
 */
@WebServlet(name = "Logs", urlPatterns = "/ui/logs")
public class LogsServlet extends AbstractServlet {
	private static final long serialVersionUID = 1L;

	protected void service(HttpServletRequest request, HttpServletResponse response)
				throws ServletException, IOException {
		ServletParameters params = null;
		Grant grant = null;
		try {
			HTMLPage page = ServletTool.getPage(request, response);
			grant = page.getGrant();
			// A refused grant throws, so the outer catch logs it and answers with status 500 and
			// the message as plain text.
			if (!grant.accessObject("LogsAccess")) throw new Exception("NOT_GRANTED");
			params = new ServletParameters(request, response);
			
			boolean download = params.getBooleanParameter("download");
			if (!download) {
				boolean raw = params.getBooleanParameter("raw");
				if (!raw) {
					ServletTool.setHTTPHeadersForHTML(request, response);
					String filter = params.getParameter("filter", "").trim();
					// The filter is made into a whole-line regular expression, so plain text
					// matches anywhere: "error" becomes "^.*error.*$", and an empty filter becomes
					// "^.*.*$", which matches every line.
					if (!filter.startsWith("^")) filter = "^.*" + filter;
					if (!filter.endsWith("$")) filter = filter + ".*$";
					
					String title = "System logs";
					
					String formName = "logs";
					String formId = HTMLTool.getFormId(formName);
					PrintWriter out = response.getWriter();
					out.println(page.open(title, null, true, false, false, false, false, false, false, false, false, null, null, "work"));
					
					// Download button
					String downloadButton = HTMLTool.imageJS(formName, "logs_download", grant.T("DOWNLOAD"), HTMLTool.getIconURL(grant, "download"), "document.location.replace('"+HTMLTool.getLogsURL("download=true")+"');", 0);
					// Refresh and lock buttons
					String refreshButton = HTMLTool.imageJS(formName, "logs_refresh", grant.T("RELOAD"), HTMLTool.getIconURL(grant, "reload"), "$('#"+formId+"').submit();", 0);
					// The lock flag toggled here is read by the auto-refresh script, so a locked
					// page stops resubmitting itself.
					String lockButton = HTMLTool.imageJS(formName, "logs_lock", grant.T("LOCK"), HTMLTool.getIconURL(grant, "unlock"), "lock = !lock; this.title = lock?'"+grant.T("UNLOCK")+"':'"+grant.T("LOCK")+"'; this.src = lock?'../images/icon/lock.png':'../images/icon/unlock.png'", 0);
					
					// Filter form
					String filterForm = HTMLTool.openForm(formName, params.getLocation(), "POST", false, "onsubmit=\"Lanvono.UI.showLoading();\"")
					+ "<input type=\"text\" class=\"normal\" name=\"filter\" value=\""+Tool.toHTML(filter)+"\" onfocus=\"clearTimeout(t);\" onblur=\"auto_refresh();\">"
					+ "<input type=\"submit\" class=\"button\" value=\""+grant.T("OK")+"\">"
					+ HTMLTool.closeForm(formName);
					
					out.println(HTMLTool.title(grant, Tool.toHTML(title) + "&nbsp;" + downloadButton + "&nbsp;" + refreshButton + "&nbsp;" + lockButton + "&nbsp;" + filterForm, "computer", null, null, null));
					
					try {
						// Only lines matching the filter regex are read, so continuation lines
						// that do not match are dropped before grouping.
						List<String> logs = FileTool.readFileByLine(AppLog.getLogFileName(), filter, -1000, Globals.getPlatformEncoding());
						out.println("<div class=\"worklogs\">");
						// Continuation lines (not starting with a date) collected while reading backwards
						List<String> st = null;
						// Walking backwards means continuation lines, which follow their entry in
						// the list, are met before that entry and must be buffered in st.
						for (int i=logs.size()-1; i>=0; i--) {
							String log = logs.get(i);
							// A line starting with "2" counts as a new entry; every other line is
							// treated as a continuation of the entry read before it.
							if (log.startsWith("2")) {
								String level = "debug";
								// The first level word found wins, in the order INFO, WARN, ERROR,
								// FATAL, and "debug" is the fallback; because the test is "> 0", a
								// word at the very start of the line is not matched.
								if (log.indexOf("INFO") > 0)
									level = "info";
								else if (log.indexOf("WARN") > 0)
									level = "warning";
								else if (log.indexOf("ERROR") > 0)
									level = "error";
								else if (log.indexOf("FATAL") > 0)
									level = "fatal";
								out.println("<div class=\"worklog_"+level+"\">" + Tool.toHTML(log));
								if (st != null) {
									for (int k=0; k<st.size(); k++)
										out.println("<br/>&nbsp;&nbsp;&nbsp;&nbsp;" + Tool.toHTML(st.get(k)));
									st = null;
								}
								out.println("</div>");
							} else {
								if (st == null) st = new ArrayList<>();
								// Inserting at index 0 puts the buffered lines back in their list
								// order, because they are collected backwards.
								st.add(0, log);
							}
						}
						out.println("</div>");
					} catch (Exception e) {
						// A read failure is shown inside the page rather than failing the request,
						// so the auto-refresh script and page footer are still written.
						out.println("<div class=\"workerror\">" + Tool.toHTML(e.getMessage()) + "</div>");
					}
					// The refresh interval is read from the grant parameter LOG_REFRESH_INTERVAL
					// in seconds, defaulting to 30, so the timer waits 30 * 1000 ms; focusing the
					// filter field clears the timer and leaving it restarts it.
					out.println(HTMLTool.jsBlock("var t, lock=false; function auto_refresh() { t = setTimeout(function() { if (!lock) $(\"#"+formId+"\").submit(); }, "+grant.getIntParameter("LOG_REFRESH_INTERVAL", 30)+" * 1000); }"+ "function page_loaded() { auto_refresh(); }"));
					out.println(page.close());
					out.flush();
				} else {
					ServletTool.setHTTPHeadersForTXT(request, response);
					PrintWriter out = response.getWriter();
					response.getWriter().println(FileTool.readFile(AppLog.getLogFileName()));
					out.flush();
				}
			} else
				page.getObjectDocument().displayFile(AppLog.getLogFileName(), "text/plain", "attachment", 0, request, response);
		} catch (Exception e) {
			AppLog.error(getClass(), "service", e.getMessage(), e, grant);
			ServletTool.reset(response, false);
			send(request, response, MIME_TXT, e.getMessage(), 500);
		}
	}
}
