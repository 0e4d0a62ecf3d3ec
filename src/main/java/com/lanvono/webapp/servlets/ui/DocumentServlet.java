/*
 * Serves documents under /ui/document and /ui/dbdoc for logged-in pages, handling every HTTP
 * method through service. The document helper's result decides the response: binary output it has
 * already written, a 404, or HTML wrapped in the page frame.
 */
package com.lanvono.webapp.servlets.ui;

import com.lanvono.util.tools.HTMLTool;
import com.lanvono.webapp.HTMLPage;
import com.lanvono.webapp.ObjectDocument;
import com.lanvono.webapp.servlets.AbstractServlet;
import com.lanvono.webapp.tools.ServletTool;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Document content servlet
 */
@SuppressWarnings("squid:S1948")
@WebServlet(
	name="Document",
	urlPatterns={"/ui/document", "/ui/dbdoc"}
)
public class DocumentServlet extends AbstractServlet
{
	private static final long serialVersionUID = 1L;

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		try
		{
			// init.
			HTMLPage p = ServletTool.getPage(request, response);
 			
			ObjectDocument d = p.getObjectDocument();
			String data = d.display(request, response);
			// A null result becomes a script block that closes the browser window, which is then
			// rendered like any other HTML.
			if (data == null)
				data = HTMLTool.jsBlock("window.close();");
			
			// "binary" means the helper already wrote the response, so nothing more is written
			// here.
			if ("binary".equals(data))
				return;
			
			// "notfound" and any exception both end as 404 in the catch.
			if ("notfound".equals(data))
				throw new Exception();
			
			ServletTool.setHTTPHeadersForHTML(request, response);
			PrintWriter out = response.getWriter();
			out.println(p.open("Document", null, true, true, false, false, false, false, false, false, false, null, null, "work"));
			out.println(data);
			out.println(p.close());
			out.flush();
		}
		catch (Exception e)
		{
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
	}
}
