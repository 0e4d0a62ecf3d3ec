package com.lanvono.webapp.servlets.ui;

import com.lanvono.util.Grant;
import com.lanvono.webapp.servlets.AbstractSOAPServlet;
import com.lanvono.webapp.tools.ServletTool;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * SOAP endpoint servlet
 */
@WebServlet(name="SOAP", urlPatterns={"/ui/soap/*"})
public class SOAPServlet extends AbstractSOAPServlet {
	private static final long serialVersionUID = 1L;

	@Override
	protected int getEndpoint() {
		return 1;
	}

	@Override
	protected boolean isEnabled() {
		// Always enabled; there is no configuration check.
		return true;
	}

	@Override
	protected Grant initService(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Takes the grant from ServletTool.getGrant rather than a public grant. Any exception
		// propagates to the base class.
		return ServletTool.getGrant(request, response);
	}
}
