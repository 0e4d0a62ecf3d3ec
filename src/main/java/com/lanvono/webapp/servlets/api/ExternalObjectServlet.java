package com.lanvono.webapp.servlets.api;

import com.lanvono.util.Grant;
import com.lanvono.util.SystemParameters;
import com.lanvono.webapp.HTMLPage;
import com.lanvono.webapp.servlets.AbstractExternalObjectServlet;
import com.lanvono.webapp.tools.ServletTool;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * RESTful JSON external object servlet.
 */
@WebServlet(
	name="ExternalObjectAPI",
	urlPatterns={"/api/ext/*"}
)
public class ExternalObjectServlet extends AbstractExternalObjectServlet {
	private static final long serialVersionUID = 1L;

	@Override
	protected boolean isEnabled() {
		return SystemParameters.isAPIInterfaceEnable();
	}

	@Override
	protected HTMLPage init(HttpServletRequest request, HttpServletResponse response) throws Exception {
		Grant g = ServletTool.getAPIGrant(request, response);
		HTMLPage p = ServletTool.getPage(g.getSession());
		// A session of API calls alone has no UI page: a page of the grant-level data serves the API grant
		if (p == null || !p.isLoaded(g)) {
			p = new HTMLPage();
			p.init(g, g.getSession());
		}
		return p;
	}
}
