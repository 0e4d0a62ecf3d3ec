/*
 * Answers health checks on three paths with the report from Application.healthCheck, in text, JSON
 * or HTML. A caller with neither a session Grant nor a public Grant is marked anonymous but served
 * with the system admin Grant. The full report and the request debug dump are honoured only for
 * callers who are not anonymous.
 */
package com.lanvono.webapp.servlets;

import com.lanvono.util.Grant;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.webapp.Application;
import com.lanvono.webapp.HTMLPage;
import com.lanvono.webapp.tools.ServletTool;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Health", urlPatterns = { "/health", "/ui/health", "/api/health" })
public class HealthServlet extends AbstractServlet {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Get the health report
	 * @param request HTTP request
	 * @param response HTTP response
	 * @throws ServletException servlet error
	 * @throws IOException network error
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			Grant g = ServletTool.getGrant(request.getSession());
			if (g == null) g = ServletTool.getPublicGrant(request.getSession());
			boolean anonymous = g == null;
			if (anonymous) g = Grant.getSystemAdmin();

			// Requests that resolve to the same Grant object build their reports one at a time.
			synchronized(g) {
				String f = ServletTool.getParamValue(request, "format");
				// format takes precedence; _output is read only when format is absent or empty.
				if (Tool.isEmpty(f)) f = ServletTool.getParamValue(request, "_output");
				// Format: 0 = text, 1 = JSON, 2 = HTML (HTML only under /ui/)
				int format = Application.heathCheckFormat(f);
				// An HTML request on any path outside /ui/, such as /api/health, is answered as
				// plain text instead.
				if (format == Application.HEALTHCHECK_FORMAT_HTML && !request.getServletPath().startsWith("/ui/")) format = Application.HEALTHCHECK_FORMAT_TEXT;

				HTMLPage p = null;
				if (format == Application.HEALTHCHECK_FORMAT_HTML) {
					ServletTool.setHTTPHeaders(request, response);
					// Only the HTML format needs a page object; p stays null otherwise and is used
					// only behind the same format test.
					p = ServletTool.getPage(request.getSession());
				} else if (format == Application.HEALTHCHECK_FORMAT_JSON) {
					ServletTool.setHTTPHeadersForJSON(request, response);
				} else {
					ServletTool.setHTTPHeadersForTXT(request, response);
				}
				response.setHeader("X-Lanvono-SessionID", request.getSession().getId());

				PrintWriter out = response.getWriter();
				if (format == Application.HEALTHCHECK_FORMAT_HTML) {
					String title = "Health check";
					out.println(p.open(title, null, true, false, false, false, false, false, false, false, false, null, null, "work"));
					out.println(HTMLTool.title(g, Tool.toHTML(title), "computer", null, null, null));
				}
				
				String serverInfo = "unknown";
				// If the server info cannot be read, the failure is ignored and the report shows
				// "unknown".
				try { serverInfo = request.getSession().getServletContext().getServerInfo(); } catch (Exception e) { }
				// Anonymous callers who ask for debug or full output get the basic report, with no
				// debug text.
				String debug = !anonymous && ServletTool.getBooleanParamValue(request, "debug") ? ServletTool.debugHTTPRequest(request, true, true) : null;
				out.println(Application.healthCheck(g, !anonymous && ServletTool.getBooleanParamValue(request, "full"), format, serverInfo, ServletTool.getContextURL(request), debug));

				if (format == Application.HEALTHCHECK_FORMAT_HTML) out.println(p.close());
			}
		} catch (Exception e) {
			// Any failure is answered with its message as plain text and status 500.
			send(request, response, MIME_TXT, e.getMessage(), 500); // Unhandled runtime error
		}
	}
}
