package com.lanvono.webapp.servlets.ui;

import com.lanvono.util.Grant;
import com.lanvono.webapp.servlets.AbstractRAWServlet;
import com.lanvono.webapp.tools.ServletTool;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * RAW public servlet
 */
@WebServlet(name = "RAWPublic", urlPatterns = "/raw/*")
public class RAWPublicServlet extends AbstractRAWServlet {
	private static final long serialVersionUID = 1L;

	@Override
	protected int getEndpoint() { return 1; }

	@Override
	protected boolean isEnabled() { return true; }

	@Override
	protected Grant initService(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Differs from RAWServlet only here and in its URL mapping: the grant comes from
		// getPublicGrant, not getGrant, and any exception it throws passes on to the caller.
		return ServletTool.getPublicGrant(request, response);
	}
}
