/*
 * Renders the error page at /error, both for direct calls with msg, code, param and status
 * parameters and for the container's error dispatch, which supplies the status code and exception
 * as request attributes. It uses the session page when one exists and the public page otherwise.
 * When no grant is available it falls back to a bare page without translations.
 */
package com.lanvono.webapp.servlets.ui;

import com.lanvono.util.AppLog;
import com.lanvono.util.Grant;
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

/**
 * Error rendering
 */
@SuppressWarnings("squid:S1948")
@WebServlet(name="Error", urlPatterns={"/error"})
public class ErrorServlet extends AbstractServlet
{
	private static final long serialVersionUID = 1L;
	
	// Renders the error page from parameters or container attributes. The status goes inside an
	// HTML comment, the exception to the log only.
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{		
		try
		{
			HTMLPage p = null;
			Grant g = null;
			if(ServletTool.hasPage(request)){
				p = ServletTool.getPage(request, response);
				g = p.getGrant();
			}
			else{
				p = ServletTool.getPublicPage(request, response);
				g = p.getGrant();
			}
			
			// init
			ServletParameters params = new ServletParameters(request, response);
			ServletTool.setHTTPHeadersForHTML(request, response);
			
			PrintWriter out = response.getWriter();
			
			// parameters
			String msg = params.getParameter("msg");
			String code = params.getParameter("code");
			String param = params.getParameter("param");
			// An explicit status parameter wins; 0 means absent and triggers the container
			// attribute lookup below.
			int status = params.getIntParameter("status", 0);
			
			// as set by the servlet container
			if (status == 0)
			{
				Integer c = (Integer)request.getAttribute("javax.servlet.error.status_code");
				status = c != null ? c.intValue() : 0;
			}
			
			// exception
			Throwable exception = (Throwable)request.getAttribute("javax.servlet.error.exception");
			
			// render
			if (g != null)
			{
				String title = p.T("ERROR");
				out.println(p.open(title, null, true, false, false, false, false, false, false, false, false, null, null, "work"));
				out.println(HTMLTool.title(p.getGrant(), Tool.toHTML(title), "error", null, null, null));
			}
			else
			{
				out.println(HTMLTool.openSimplePage("Error", null, null));
			}
			
			// The message is the first available of msg, the code (translated when a grant
			// exists), the exception message, then a generic translated or plain "Error"; e.g.
			// code X without msg shows p.T("X") when a grant exists.
			String err = !Tool.isEmpty(msg) ? msg : !Tool.isEmpty(code) ? (g!=null?p.T(code):code) : 
				exception!=null ? exception.getMessage() : g!=null ? p.T("ERROR") : "Error";
			out.println("<p>"+Tool.toHTML(err)+(!Tool.isEmpty(param)?" ("+Tool.toHTML(param)+")":"")+"</p>");
			// Kept inside an HTML comment so the status is not shown on the page.
			out.println("<!--"+(status!=0?" HTTP status: "+status:""));
			if (exception != null) AppLog.error(getClass(), "doGet", err, exception, g);
			out.println("-->");
			if (g != null)
				out.println(p.close());
			else
				out.println(HTMLTool.closePage());
			
			// HTTP status
			if (status != 0)
				response.setStatus(status);
		}
		catch (Exception e)
		{
			// Failures while rendering the page answer a plain 500.
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	// The container's error dispatch keeps the method of the failing request
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		doGet(request, response);
	}
}
