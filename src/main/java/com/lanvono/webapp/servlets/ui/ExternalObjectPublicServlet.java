package com.lanvono.webapp.servlets.ui;

import com.lanvono.webapp.HTMLPage;
import com.lanvono.webapp.servlets.AbstractExternalObjectServlet;
import com.lanvono.webapp.tools.ServletTool;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet for public external objects
 */
@SuppressWarnings("squid:S1948")
@WebServlet(
	name="ExternalObjectPublic",
	urlPatterns={"/ext/*"}
)
public class ExternalObjectPublicServlet extends AbstractExternalObjectServlet
{
	private static final long serialVersionUID = 1L;

	@Override
	protected boolean isEnabled()
	{
		return true;
	}

	@Override
	protected HTMLPage init(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// Built from the public page, unlike the /ui/ext/ variant that uses the session page.
		return ServletTool.getPublicPage(request, response);
	}
}
