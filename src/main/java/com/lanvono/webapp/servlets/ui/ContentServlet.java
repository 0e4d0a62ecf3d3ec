/*
 * Serves files from the grant's content directory, either at /content/<path> or through the older
 * file parameter. It uses the logged-in page when one exists and the public page otherwise. The
 * path is resolved against the content directory, its extension picks the MIME type, and the
 * object document writes the file. A missing path, one containing "..", or a file the document
 * reports as not found answers 404, and any exception answers 500.
 */
package com.lanvono.webapp.servlets.ui;

import com.lanvono.util.AppLog;
import com.lanvono.util.Grant;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.HTMLTool;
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
 * Static contents from objects content directories
 */
@SuppressWarnings("squid:S1948")
@WebServlet(
	name="Content",
	urlPatterns={"/content", "/content/*"}
)
public class ContentServlet extends AbstractServlet
{
	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		try
		{
			ObjectDocument d = null;
			Grant g = null;
			if(ServletTool.hasPage(request)){
				HTMLPage p = ServletTool.getPage(request, response);
				g = p.getGrant();
				d = p.getObjectDocument();
			}
			else{
				HTMLPage p = ServletTool.getPublicPage(request, response);
				g = p.getGrant();
				d = p.getObjectDocument();
			}
			boolean found = false;
			String file = ServletTool.getParamValue(request, "file");
			if (Tool.isEmpty(file))
			{
				// New style
				try
				{
					// With root "/app/", the URI "/app/content/img/a.png" gives "img/a.png" (decoded). A URI
					// with no path after the prefix gives null, which leads to 404.
					file = request.getPathInfo().substring(1);
				}
				catch (Exception e)
				{
					file = null;
				}
			}
			else
			{
				// Old style
				AppLog.deprecation(getClass(), "content?file=<path>", "content/<path>", false);
			}
			// Paths containing ".." are refused and fall through to the 404 below.
			if (!Tool.isEmpty(file) && file.indexOf("..") < 0)
			{
				String maxage = ServletTool.getParamValue(request, "maxage");
				// A maxage parameter overrides the grant's cache age; a non-numeric value throws
				// and ends in the 500 handler.
				int cacheMaxAge = Tool.isEmpty(maxage) ? ServletTool.getCacheMaxAge(g) : Integer.parseInt(maxage);
				// The text after the last dot is the extension, e.g. img/a.png gives png; with no
				// dot lastIndexOf returns -1, so the whole path is used.
				String ext = file.substring(file.lastIndexOf('.')+1);
				String path = g.getContentDir()+"/"+file;
				found = d.displayFile(path, d.getMIMEType(ext), "inline", cacheMaxAge, request, response);
			}
			if (!found) response.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
		catch (Exception e)
		{
			AppLog.error(getClass(), "doGet", "Unable to get content", e, null);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
}
