/*
 * Renders the modeler screen for a logged-in user. It needs a session grant that is present and
 * loaded, then writes whatever the Modeler object kept in the session returns for the request
 * parameters. Errors are logged and answered with status 500 as plain text.
 */
package com.lanvono.webapp.servlets.ui;

import com.lanvono.util.AppLog;
import com.lanvono.util.Grant;
import com.lanvono.webapp.Application;
import com.lanvono.webapp.Modeler;
import com.lanvono.webapp.servlets.AbstractServlet;
import com.lanvono.webapp.tools.ServletParameters;
import com.lanvono.webapp.tools.ServletTool;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Modeler servlet
 */
@WebServlet(name = "Modeler", urlPatterns = "/ui/modeler/*")
public class ModelerServlet extends AbstractServlet {
	private static final long serialVersionUID = 1L;

	protected void service(HttpServletRequest request, HttpServletResponse response)
				throws ServletException, IOException {
		ServletParameters params = null;
		Grant grant = null;
		try {
			params = new ServletParameters(request, response);
			ServletTool.setHTTPHeaders(request, response);
			HttpSession session = request.getSession();
			grant = ServletTool.getGrant(session);
			if (grant == null || !grant.isLoaded()) throw new Exception("Not granted");
			
			PrintWriter out = response.getWriter();
			// The Modeler must already be stored in the session under "theModeler"; if it is not,
			// the resulting exception takes the 500 path.
			Modeler theModeler = (Modeler) session.getAttribute("theModeler");
			out.print(theModeler.display(params));
			out.flush();
		} catch (Exception e) {
			AppLog.error(getClass(), "service", e.getMessage(), e, grant);
			ServletTool.reset(response, false);
			send(request, response, MIME_TXT, e.getMessage(), 500);
		} finally {
			// Monitoring runs on success and on failure, and gets null when the ServletParameters
			// constructor itself threw.
			Application.monitoring(params);
		}
	}
}
