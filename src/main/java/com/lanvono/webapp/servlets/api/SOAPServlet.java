package com.lanvono.webapp.servlets.api;

import com.lanvono.util.Grant;
import com.lanvono.util.SystemParameters;
import com.lanvono.webapp.servlets.AbstractSOAPServlet;
import com.lanvono.webapp.tools.ServletTool;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * SOAP service servlet.
 */
@WebServlet(
	name="SOAPAPI",
	urlPatterns={"/api/soap/*"}
)
public class SOAPServlet extends AbstractSOAPServlet {
	private static final long serialVersionUID = 1L;

	@Override
	protected int getEndpoint() {
		// Kept equal to the RAW and REST API servlets and to the value LogoutServlet passes for
		// the web services factory lookup.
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
