/*
 * Serves documents at /document and /dbdoc, using the session grant when it is loaded and the
 * public grant otherwise. A public grant selects the public page and any other grant the session
 * page, and the page's object document then writes the output.
 */
package com.lanvono.webapp.servlets.ui;

import com.lanvono.util.Grant;
import com.lanvono.webapp.HTMLPage;
import com.lanvono.webapp.ObjectDocument;
import com.lanvono.webapp.servlets.AbstractServlet;
import com.lanvono.webapp.tools.ServletTool;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Document content servlet for the online database doc 
 */
@SuppressWarnings("squid:S1948")
@WebServlet(
	name="DocumentPublic",
	urlPatterns={"/document", "/dbdoc"}
)
public class DocumentPublicServlet extends AbstractServlet
{
	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		try
		{
			Grant g = ServletTool.getGrant(request, response, false);
			if(g == null || !g.isLoaded()){
				g = ServletTool.getPublicGrant(request, response);
			}
 			HTMLPage p;
 			if(g.isPublic()){
 				p = ServletTool.getPublicPage(request, response);
 			}
 			else{
 				p = ServletTool.getPage(request, response);
 			}
			ObjectDocument d = p.getObjectDocument();
			String data = d.display(request, response);
			// Only a "binary" result, where the document helper has written the response itself,
			// counts as success; null, HTML or any other result is turned into 404 through the
			// catch.
			if (data == null || !"binary".equals(data))
				throw new Exception();
		}
		catch (Exception e)
		{
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
	}
}
