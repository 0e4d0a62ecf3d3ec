/*
 * Routes import and export requests to the page's object import/export helper. action=import needs
 * ImportXML access: a POST runs the file import and redirects when that yields a URL, and
 * otherwise the helper's display output is written as HTML. action=importcsv needs ImportCSV
 * access and only displays. Any other request names an object, checked for access, whose instance
 * and row id go to the same display call. Any exception answers 500 with no detail.
 */
package com.lanvono.webapp.servlets.ui;

import com.lanvono.util.Grant;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.webapp.HTMLPage;
import com.lanvono.webapp.servlets.AbstractServlet;
import com.lanvono.webapp.tools.ServletParameters;
import com.lanvono.webapp.tools.ServletTool;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Object import/export servlet */
@WebServlet(name="ImportExport", urlPatterns={"/ui/importexport"})
public class ImportExportServlet extends AbstractServlet {
	private static final long serialVersionUID = 1L;

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			HTMLPage p = ServletTool.getPage(request, response);
			Grant g = p.getGrant();
			ServletParameters params = new ServletParameters(request, response);

			// Import XML case
			String action = params.getParameter("action");
			if ("import".equals(action)) {
				// A denied grant is redirected to an error URL that names the missing right.
				if (!g.accessObject("ImportXML")) {
					redirect(request, response, HTMLTool.getErrorURL("NOT_GRANTED", "ImportXML"));
					return;
				}
				// Only a POST runs the import; other methods, or an import that returns an empty
				// URL, fall through to the form display.
				if (params.isPOST()) {
					String url = p.getObjectImportExport().importFile(params);
					if (!Tool.isEmpty(url)) {
						ServletTool.setHTTPHeaders(request, response);
						redirect(request, response, url);
						return;
					}
				}
				String res = p.getObjectImportExport().display(params, request, response, null, null);
				// A null result is turned into an empty string so that println never writes
				// "null".
				if (res == null)
					res = "";
				ServletTool.setHTTPHeadersForHTML(request, response);
				PrintWriter out = response.getWriter();
				out.println(res);
				out.flush();
				return;
			}

			// Import CSV case
			if ("importcsv".equals(action)) {
				if (!g.accessObject("ImportCSV")) {
					redirect(request, response, HTMLTool.getErrorURL("NOT_GRANTED", "ImportCSV"));
					return;
				}
				String res = p.getObjectImportExport().display(params, request, response, null, null);
				if (res == null)
					res = "";
				ServletTool.setHTTPHeadersForHTML(request, response);
				PrintWriter out = response.getWriter();
				out.println(res);
				out.flush();
				return;
			}

			// Object case
			String object = ServletTool.getParamValue(request, "object");
			// An empty object name is also redirected as not granted, with that empty name in the
			// error URL.
			if (Tool.isEmpty(object) || !g.accessObject(object)) {
				redirect(request, response, HTMLTool.getErrorURL("NOT_GRANTED", object));
				return;
			}
			String inst = params.getParameter("inst");
			// With no inst parameter, the instance name defaults to "the_" plus the object name,
			// so object Foo uses the_Foo.
			if (Tool.isEmpty(inst))
				inst = "the_"+object;
			ObjectDB obj = g.getObject(inst, object);
			String rowId = ServletTool.getRowIdFromRequest(obj, request);
			String res = p.getObjectImportExport().display(params, request, response, obj, rowId);
			if (res == null)
				res = "";

			// Display the result only if no binary exported
			if(!"binary".equals(res)) {
				// HTML headers are set and output written only when the helper's result is not
				// exactly "binary".
				ServletTool.setHTTPHeadersForHTML(request, response);
				PrintWriter out = response.getWriter();
				out.println(res);
				out.flush();
			}
		} catch (Exception e) {
			// No message or log is produced here; the client gets only the status.
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
}
