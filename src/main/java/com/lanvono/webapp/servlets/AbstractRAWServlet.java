package com.lanvono.webapp.servlets;

import com.lanvono.util.AppLog;
import com.lanvono.util.Grant;
import com.lanvono.webapp.WebServicesFactory;
import com.lanvono.webapp.tools.ServletTool;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
* Abstract RAW web service servlet
*/
public abstract class AbstractRAWServlet extends AbstractServlet {
	private static final long serialVersionUID = 1L;

	/**
	 * Get the endpoint
	 * @return endpoint
	 */
	protected abstract int getEndpoint();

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
	 */
	protected abstract Grant initService(HttpServletRequest req, HttpServletResponse res) throws Exception;

	/**
	 * Get web services factory
	 * @param req HTTP servlet request
	 * @param res HTTP servlet response
	 * @return web services factory
	 */
	private WebServicesFactory getWebServicesFactory(HttpServletRequest req, HttpServletResponse res) throws Exception {
		// Any failure here, including a non-null error from initText, is thrown and handled by
		// service as an authentication failure.
		Grant g = this.initService(req, res);
		WebServicesFactory wsf = ServletTool.getWebServicesFactory(g, req, this.getEndpoint());
		String err = wsf.initText(req, res);
		if (err != null) {
			AppLog.error(this.getClass(), "getWebServicesFactory", err, null, null);
			throw new Exception(err);
		}
		return wsf;
	}

	/**
	 * Get the service to execute
	 * @param req HTTP servlet request
	 * @return service to execute
	 */
	private String getService(HttpServletRequest req) throws IOException {
		String[] uri = this.split(req);
		// Lowercasing makes "Data" and "DATA" both select the data service. An empty path gives
		// "".
		return uri.length > 0 ? uri[uri.length - 1].toLowerCase() : ""; // Case-insensitive
	}

	@Override
	public void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		if (!isEnabled()) {
			res.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		// Check authentication
		WebServicesFactory wsf = null;
		try {
			wsf = getWebServicesFactory(req, res);
		} catch(Exception e) {
			if (req.getHeader("X-Lanvono-Authorization") != null) {
				AppLog.error(this.getClass(), "service", "Lanvono authentication error: " + e.getMessage(), null, null);
				// Lanvono authentication is in use - Send a real authentication error in plain text
				ServletTool.reset(res, false);
				// Only the message is written, as plain text; no status is set here.
				res.getWriter().println(e.getMessage());
			} else {
				// No Lanvono authentication but the user is not logged in - Redirect to login page
				AppLog.error(this.getClass(), "service", "Authentication error: " + e.getMessage(), null, null);
				this.unauthorized(res);
			}
			return;
		}

		// Now process the request
		String service = this.getService(req);
		try {
			if ("data".equals(service)) {
				wsf.rawdataservice(req, res);
			} else if ("document".equals(service) || "dbdoc".equals(service)) {
				wsf.rawdbdocservice(req, res);
			} else if ("resource".equals(service)) {
				wsf.rawresourceservice(req, res);
			} else if ("content".equals(service)) {
				wsf.rawcontentservice(req, res);
			} else {
				throw new Exception("Unknow raw service: " + service);
			}
		} catch(Exception e) {
			// Unknown services and handler failures go to the container as ServletException,
			// unlike authentication failures, which are answered here.
			throw new ServletException(e);
		}
	}
}
