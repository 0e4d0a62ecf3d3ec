package com.lanvono.webapp.servlets.ui;

import com.lanvono.util.Grant;
import com.lanvono.webapp.servlets.AbstractJSONServlet;
import com.lanvono.webapp.tools.ServletTool;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** JSON servlet */
@WebServlet(name="JSON", urlPatterns={"/ui/json/*"})
public class JSONServlet extends AbstractJSONServlet {
	private static final long serialVersionUID = 1L;

	@Override
	protected boolean isEnabled() {
		return true;
	}

	@Override
	protected Grant initService(HttpServletRequest request, HttpServletResponse response) throws Exception {
		return ServletTool.getGrant(request, response);
	}
}
