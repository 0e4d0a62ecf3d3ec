package com.lanvono.webapp.servlets;

import com.lanvono.util.AppLog;
import com.lanvono.util.Grant;
import com.lanvono.webapp.Application;
import com.lanvono.webapp.tools.JSONServletTool;
import com.lanvono.webapp.tools.ServletParameters;
import com.lanvono.webapp.tools.ServletTool;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
* Abstract JSON web service servlet
*/
public abstract class AbstractJSONServlet extends AbstractServlet {
	private static final long serialVersionUID = 1L;

	/**
	 * Is enabled
	 * @return true if enabled
	 */
	protected abstract boolean isEnabled();

	/**
	 * Service initialization
	 * @param req HTTP servlet request
	 * @param res HTTP servlet response
	 * @return grant if initialized
	 * @throws Exception Initialization error
	 */
	protected abstract Grant initService(HttpServletRequest req, HttpServletResponse res) throws Exception;

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		if (!isEnabled()) {
			res.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		Grant g = null;
		try {
			g = initService(req, res);
		} catch(Exception e) {
			// Auth failures on API calls come back as a JSON error body, not as a redirect.
			if (req.getHeader("X-Lanvono-Authorization") != null) {
				AppLog.error(this.getClass(), "service", "Lanvono authentication error: " + e.getMessage(), null, null);
				// Lanvono authentication is in use - Send a real authentication error
				this.send(req, res, MIME_JSON, JSONServletTool.error(e.getMessage(), JSONServletTool.ERRLEVEL_ERROR));
			} else {
				// No Lanvono authentication but the user is not logged in - Redirect to login page
				AppLog.error(this.getClass(), "service", "Authentication error: " + e.getMessage(), null, null);
				this.unauthorized(res);
			}
			return;
		}

		String json = "";
		ServletParameters params = null;
		try {
			params = new ServletParameters(req, res);
			AppLog.log("DCOREWS001", this.getClass(), "service", "HTTP request: " + ServletTool.debugHTTPRequest(req, true), g);
			ServletTool.setHTTPHeadersForJSON(req, res);
			res.setHeader("X-Lanvono-SessionID", req.getSession().getId());
			String[] uri = split(req);
			// The service type is the last path segment: "obj", "app" or "pcs". Anything else,
			// including an empty path, becomes a JSON error.
			String serviceType = uri.length > 0 ? uri[uri.length - 1] : "";
			if ("obj".equals(serviceType))
				json = JSONServletTool.businessObjectService(params, g);
			else if ("app".equals(serviceType))
				json = JSONServletTool.applicationService(params, g);
			else if ("pcs".equals(serviceType))
				json = JSONServletTool.businessProcessService(params, g);
			else
				throw new Exception("Unknow service type (" + serviceType + ")");
		} catch(Exception e) {
			AppLog.warning(this.getClass(), "service", "Service error", e, null);
			json = JSONServletTool.error(e.getMessage(), JSONServletTool.ERRLEVEL_ERROR);
		} finally {
			// The finally block means every request, failed or not, gets a JSON reply. Monitoring
			// runs only if the parameters were built.
			this.send(req, res, MIME_JSON, json);
			if (params != null) Application.monitoring(params);
		}
	}
}
