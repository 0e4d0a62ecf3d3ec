package com.lanvono.webapp.servlets.api;

import com.lanvono.util.Grant;
import com.lanvono.util.SystemParameters;
import com.lanvono.webapp.servlets.AbstractJSONServlet;
import com.lanvono.webapp.tools.ServletTool;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * RESTful JSON service servlet.
 */
@WebServlet(
	name="JSONAPI",
	urlPatterns={"/api/json/*"}
)
public class JSONServlet extends AbstractJSONServlet {
	private static final long serialVersionUID = 1L;

	@Override
	protected boolean isEnabled() {
		return SystemParameters.isAPIInterfaceEnable();
	}

	@Override
	protected Grant initService(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Any exception from grant resolution propagates to the base class.
		return ServletTool.getAPIGrant(request, response);
	}
}
