/*
 * Renders business process screens under /ui/bpm/, choosing a view from the last two request path
 * elements and delegating to the page's process list, form, search or help helpers. service first
 * builds the page, grant and navigator, then resolves the process name and checks access. It then
 * either redirects or wraps the helper's HTML between the page's open and close output. The help
 * view prints the helper output alone, without that wrapper. Every path, failures included, ends
 * with the monitoring call in finally.
 */
package com.lanvono.webapp.servlets.ui;

import com.lanvono.util.AppLog;
import com.lanvono.util.Grant;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.webapp.Application;
import com.lanvono.webapp.HTMLPage;
import com.lanvono.webapp.Navigator;
import com.lanvono.webapp.ProcessForm;
import com.lanvono.webapp.ProcessList;
import com.lanvono.webapp.ProcessSearch;
import com.lanvono.webapp.servlets.AbstractServlet;
import com.lanvono.webapp.tools.ServletParameters;
import com.lanvono.webapp.tools.ServletTool;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet rendering BPM processes
 */
@SuppressWarnings("squid:S1948")
@WebServlet(name="BPM", urlPatterns={"/ui/bpm/*"})
public class BPMServlet extends AbstractServlet
{
	private static final long serialVersionUID = 1L;

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// Declared outside the try so the finally block can pass it to monitoring; it is still
		// null there when getPage or the grant lookup throws before it is built.
		ServletParameters params = null;
		Grant g = null;
		try
		{
			// init.
			HTMLPage p = ServletTool.getPage(request, response);
			g = p.getGrant();
 			Navigator n = p.getNavigator();
 			
 			params = new ServletParameters(request, response);
			
			// determine process (URI elements)
			String[] uri = split(request);
			// The last path element is the process and the one before it the view, e.g. elements
			// [form, P1] give type form and process P1, while a single element [P1] gives the list
			// view for P1.
			String type = uri.length > 1 ? uri[uri.length-2] : "list";
			String pcs = uri.length > 0 ? uri[uri.length-1] : null;
			// A trailing "list" element names the view, not a process, so the process falls back
			// to the grant's _FILTER_PROCESS_ parameter below.
			if ("list".equals(pcs)) {
				pcs = null;
				type = "list";
			}
			if (Tool.isEmpty(pcs))
				pcs = g.getParameter("_FILTER_PROCESS_");
			// An empty process, or one the grant does not allow, answers 404 with plain text
			// before any view runs.
			if (Tool.isEmpty(pcs) || !g.accessProcess(pcs))
			{
				send(request, response, MIME_TXT, "Process "+pcs+" not granted", HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			
			// A type that matches none of the branches below writes no body.
			if ("list".equals(type))
			{
				// process list rendering
				String action = params.getParameter("action", "list");
				ProcessList pcsList = p.getProcessList();
				String content = pcsList.display(action, new ServletParameters(request, response), pcs, n);
				// The list helper returns either markup or a form URL; content containing
				// bpm/form/ is used as the redirect target instead of being printed.
				if (content.indexOf("bpm/form/") >= 0)
				{
					// redirect to process (new form)
					redirect(request, response, content);
				}
				else
				{
					// render process list
					ServletTool.setHTTPHeadersForHTML(request, response);
					PrintWriter out = response.getWriter();
					out.println(p.open("Process", null, true, true, true, true, true, true, true, true, false, null, null, "work"));
					out.println(content);
					out.println(p.close());
				}
			}
			else if ("form".equals(type))
			{
				// process form rendering
     			Application.registerTestCaseStep(g, params);
				String step = params.getParameter("step");
				String pid = params.getParameter("pid");
				// The literal text "null" is turned into a real null for both ids before the form
				// sees them.
				if ("null".equals(pid)) pid=null;
				String aid = params.getParameter("aid");
				if ("null".equals(aid)) aid=null;
				String action = params.getParameter("action");
				ProcessForm pcsForm = p.getProcessForm();
				String content = pcsForm.display(pcs, action, step, pid, aid,params);
				// A result starting with the redirect prefix carries a URL after the prefix, and
				// that URL becomes the redirect target.
				if(content.startsWith(HTMLTool.REDIRECT_PREFIX)){
					redirect(request, response, content.substring(HTMLTool.REDIRECT_PREFIX.length()));
				}
				else{
					ServletTool.setHTTPHeadersForHTML(request, response);
					PrintWriter out = response.getWriter();
					out.println(p.open("Process", null, true, true, true, true, true, true, true, true, false, null, null, "work"));
					ServletTool.processContent(content, out, request, response);
					out.println(p.close());
				}
			}
			else if ("search".equals(type))
			{
				// process search rendering
				ServletTool.setHTTPHeadersForHTML(request, response);
				PrintWriter out = response.getWriter();
				ProcessSearch pcsSearch = p.getProcessSearch();
				out.println(p.open("Process", null, true, true, true, false, true, true, true, true, false, null, null, "work"));
				out.println(pcsSearch.display(pcs, n, new ServletParameters(request, response)));
				out.println(p.close());
			}
			else if ("help".equals(type))
			{
				// process help rendering
				ServletTool.setHTTPHeadersForHTML(request, response);
				PrintWriter out = response.getWriter();
				String step = params.getParameter("step");
				// Help output is printed as is, with no page open or close around it, so the
				// helper must produce the whole response body.
				boolean popup = params.getBooleanParameter("popup");
				ProcessForm pcsForm = p.getProcessForm();
				out.println(pcsForm.displayHelp(pcs, step, popup));
			}
			else if ("start".equals(type))
			{
				// process activation action
				String modeldiv = params.getParameter("modeldiv");
				String object = params.getParameter("object");
				String rowId = params.getParameter("row_id");
				ProcessList pcsList = p.getProcessList();
				// The activation result selects the response: null re-renders the list, a pid= or
				// aid= fragment redirects to the form, and any other text is shown as an error
				// inside the page.
				String s =  pcsList.activate(pcs, object, rowId);
				if (s == null)
				{
					// nothing returned by the activation: render the process list
					ServletTool.setHTTPHeadersForHTML(request, response);
					PrintWriter out = response.getWriter();
					out.println(p.open("Process", null, true, true, true, false, true, true, true, true, false, null, null, "work"));
					out.println(pcsList.display("list", new ServletParameters(request, response), pcs, n));
					out.println(p.close());
				}
				else if (s.startsWith("pid="))
				{
					// activation returned a process instance
					redirect(request, response, HTMLTool.getProcessURL("form", pcs, "action=start&"+s+(modeldiv!=null?"&modeldiv="+URLEncoder.encode(modeldiv, "UTF-8"):"")));
				}
				else if (s.startsWith("aid="))
				{
					// activation returned an activity
					redirect(request, response, HTMLTool.getProcessURL("form", pcs, "action=none&"+s+(modeldiv!=null?"&modeldiv="+URLEncoder.encode(modeldiv, "UTF-8"):"")));
				}
				else
				{
					// error when activating the process
					ServletTool.setHTTPHeadersForHTML(request, response);
					PrintWriter out = response.getWriter();
					out.println(p.open("Process", null, true, true, true, false, true, true, true, true, false, null, null, "work"));
					out.println(s);
					out.println(p.close());
				}
			}
		}
		catch (Exception e)
		{
			// Any failure is logged with the grant, which may still be null here, and answered
			// with status 500 and the exception message as plain text.
			AppLog.error(getClass(), "service", e.getMessage(), e, g);
			ServletTool.reset(response, false);
			send(request, response, MIME_TXT, e.getMessage(), HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		finally
		{
			Application.monitoring(params);
		}
	}
}
