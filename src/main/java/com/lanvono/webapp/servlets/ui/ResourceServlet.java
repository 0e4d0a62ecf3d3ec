/*
 * Streams a resource for GET /resource. It takes the grant from the request's page when there is
 * one, otherwise from a public page, and passes it to WebServicesFactory.streamResource. Any
 * failure is logged and answered with 404.
 */
package com.lanvono.webapp.servlets.ui;

import com.lanvono.util.AppLog;
import com.lanvono.util.Grant;
import com.lanvono.webapp.HTMLPage;
import com.lanvono.webapp.WebServicesFactory;
import com.lanvono.webapp.servlets.AbstractServlet;
import com.lanvono.webapp.tools.ServletTool;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Resource servlet
 */
@WebServlet(name="Resource", urlPatterns={"/resource"})
public class ResourceServlet extends AbstractServlet {
	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		// The grant is declared outside the try, so the error log can include it. It is null if
		// resolving the page failed.
		Grant g = null;
		try {
			if (ServletTool.hasPage(request)) {
				HTMLPage p = ServletTool.getPage(request, response);
				g = p.getGrant();
			} else {
				HTMLPage p = ServletTool.getPublicPage(request, response);
				g = p.getGrant();
			}
			WebServicesFactory.streamResource(g, request, response);
		}
		catch(Exception e) {
			AppLog.error(getClass(), "doGet", "Get resource error: " + e.getMessage(), e, g);
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		}

	}

}
