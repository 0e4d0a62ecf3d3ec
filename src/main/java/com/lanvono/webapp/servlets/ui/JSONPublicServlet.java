package com.lanvono.webapp.servlets.ui;

import com.lanvono.util.Grant;
import com.lanvono.webapp.servlets.AbstractJSONServlet;
import com.lanvono.webapp.tools.ServletTool;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Public JSON servlet */
@WebServlet(name="JSONPublic", urlPatterns={"/json/*"})
public class JSONPublicServlet extends AbstractJSONServlet {
	private static final long serialVersionUID = 1L;

	@Override
	protected boolean isEnabled() {
		return true;
	}

	@Override
	protected Grant initService(HttpServletRequest request, HttpServletResponse response) throws Exception {
		return ServletTool.getPublicGrant(request, response);
	}
}
