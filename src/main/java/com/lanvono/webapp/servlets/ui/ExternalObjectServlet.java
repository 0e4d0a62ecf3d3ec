package com.lanvono.webapp.servlets.ui;

import com.lanvono.webapp.HTMLPage;
import com.lanvono.webapp.servlets.AbstractExternalObjectServlet;
import com.lanvono.webapp.tools.ServletTool;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet for external objects
 */
@SuppressWarnings("squid:S1948")
@WebServlet(
	name="ExternalObject",
	urlPatterns={"/ui/ext/*", "/jsp/ext/*"}
)
public class ExternalObjectServlet extends AbstractExternalObjectServlet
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
		// Uses the session page, unlike the /ext/ variant that builds a public page.
		return ServletTool.getPage(request, response);
	}
}
