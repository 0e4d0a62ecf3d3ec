package com.lanvono.webapp.servlets.api;

import com.lanvono.util.Grant;
import com.lanvono.util.SystemParameters;
import com.lanvono.webapp.servlets.AbstractRAWServlet;
import com.lanvono.webapp.tools.ServletTool;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * RESTful raw data service servlet.
 */
@WebServlet(
	name="RAWAPI",
	urlPatterns={"/api/raw/*"}
)
public class RAWServlet extends AbstractRAWServlet {
	private static final long serialVersionUID = 1L;

	@Override
	protected int getEndpoint() {
		// Same value as the REST and SOAP API servlets and the one LogoutServlet passes when it
		// looks up the web services factory.
		return 3;
	}

	@Override
	protected boolean isEnabled() {
		return SystemParameters.isAPIInterfaceEnable();
	}

	@Override
	protected Grant initService(HttpServletRequest request, HttpServletResponse response) throws Exception {
		return ServletTool.getAPIGrant(request, response);
	}
}
