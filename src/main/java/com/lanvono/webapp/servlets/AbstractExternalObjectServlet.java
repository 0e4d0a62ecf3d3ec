/*
 * Serves a named external object through a servlet whose subclasses decide whether it is enabled
 * and supply the initial HTML page carrying the grant. The request is authenticated through init,
 * the object name is taken from the last split path part and checked against the grant, then the
 * object either redirects to its URL or is displayed. Display output is either raw bytes, a
 * redirect or script directive, or text optionally wrapped in page decoration and passed through
 * link processing. Failures after authentication become plain-text 500 responses.
 */
package com.lanvono.webapp.servlets;

import com.lanvono.util.AppLog;
import com.lanvono.util.ExternalObject;
import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.util.tools.HTTPTool;
import com.lanvono.webapp.Application;
import com.lanvono.webapp.HTMLPage;
import com.lanvono.webapp.Navigator;
import com.lanvono.webapp.tools.ServletParameters;
import com.lanvono.webapp.tools.ServletTool;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
* Abstract external object servlet
*/
public abstract class AbstractExternalObjectServlet extends AbstractServlet {
	private static final long serialVersionUID = 1L;

	/**
	 * Is enabled
	 * @return true if enabled
	 */
	protected abstract boolean isEnabled();

	/**
	 * Get the HTML page to initialize the Navigator
	 * @param req HTTP servlet request
	 * @param res HTTP servlet response
	 * @return HTML page
	 * @throws Exception Initialization error
	 */
	protected abstract HTMLPage init(HttpServletRequest req, HttpServletResponse res) throws Exception;

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		// Disabled subclasses answer 404 before any authentication is attempted.
		if (!isEnabled()) {
			res.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		
		HTMLPage page = null;
		Grant g = null;
		try {
			// Any exception here, including one from init, is handled as an authentication
			// failure.
			page = this.init(req, res);
			g = page.getGrant();
		} catch(Exception e) {
			// The presence of the X-Lanvono-Authorization header alone chooses between a
			// plain-text 401 with the error message and the unauthorized() handling.
			if (req.getHeader("X-Lanvono-Authorization") != null) {
				AppLog.error(this.getClass(), "service", "Lanvono authentication error: " + e.getMessage(), null, null);
				// Lanvono authentication is in use - Send a real authentication error in plain text
				ServletTool.reset(res, false);
				this.send(req, res, MIME_TXT, e.getMessage(), HttpServletResponse.SC_UNAUTHORIZED);
			} else {
				// No Lanvono authentication but the user is not logged in - Redirect to login page
				AppLog.error(this.getClass(), "service", "Authentication error: " + e.getMessage(), null, null);
				this.unauthorized(res);
			}
			return;
		}

		// Get the external object name
		String[] uri = this.split(req);
		// The name is the last split part, so at least two parts with a non-empty second one are
		// required; otherwise a 404 "No external object name" is sent.
		if (uri.length >= 2 && !Tool.isEmpty(uri[1])) {
			String name = uri[uri.length - 1];
			if (!g.accessObject(name)) {
				this.send(req, res, MIME_TXT, "External object " + name + " not granted", HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			
			// Display external object
			try {
				ServletParameters params = new ServletParameters(req, res);
				ExternalObject ext = g.getExternalObject(name);
				// Public objects get no navigator, so they skip navigation processing and never
				// show a navigation bar in the title.
				Navigator nav = ext.isPublic() ? null : page.getNavigator();

				// Process navigation
				if (nav != null) nav.navigation(ext, params);
				// A non-empty URL short-circuits display: the request query string is appended and
				// the client is redirected, without monitoring.
				String url = ext.getURL();
				if (!Tool.isEmpty(url)) {
					// Add query string on the fly if necessary
					String qs = params.getQueryString();
					if (!Tool.isEmpty(qs)) url = HTTPTool.append(url, qs);
					if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("/")) {
						this.redirect(req, res, url);
					} else {
						// Relative URLs resolve under the context path, inside ui/ only for
						// non-public objects; for example url "page.jsp" on a private object
						// becomes contextPath + "/ui/page.jsp".
						this.redirect(req, res, Globals.getContextPath() + "/" + (ext.isPublic() ? "" : "ui/") + url);
					}
					return;
				}

				// Public flag and root are set from the grant and request only after the URL
				// check, just before display.
				ext.setPublic(g.isPublic());
				ext.setRoot(params.getRoot());
				Object result = ext.display(params);
				if (result == null) throw new Exception("Null content returned by display method");

				// Return result content
				String mime = ext.getMIMEType();
				ServletTool.setHTTPHeaders(req, res, mime, ext.getMaxAge());

				res.setHeader("X-Lanvono-SessionID", req.getSession().getId());

				if (ext.getHTTPStatus() > 0) res.setStatus(ext.getHTTPStatus());

				// Set the content disposition if it's specified
				String cdisp = ext.getContentDisposition();
				if (cdisp != null) res.setHeader("Content-Disposition", cdisp);

				// Binary results are written as they are, bypassing decoration, link processing
				// and monitoring.
				if (result instanceof byte[]) {
					res.getOutputStream().write((byte[])result);
					return;
				} 
				if (!(result instanceof String)) result = result.toString();
				boolean isResponsive = ext.getGrant().isResponsive();
				// Only this trimmed copy is tested for the directives below; when neither matches,
				// the untrimmed result is what gets written.
				String content = ((String)result).replaceFirst("^[\n\r\t ]*", ""); // Remove leading whitespaces for next pattern matching
				// With a responsive grant an empty result is replaced by the ext.javascript("")
				// output before the checks.
				if (isResponsive && Tool.isEmpty(content)) content = ext.javascript("");
				// A result whose first nine characters match HTMLTool.REDIRECT_PREFIX, ignoring
				// case, redirects to the trimmed remainder; an empty remainder sends nothing.
				if (content.length() >= 9 && HTMLTool.REDIRECT_PREFIX.equalsIgnoreCase(content.substring(0, 9))) {
					url = content.substring(9).trim();
					if (!Tool.isEmpty(url)) this.redirect(req, res, url, isResponsive);
					return;
				} else if (content.length() >= 11 && "JAVASCRIPT:".equalsIgnoreCase(content.substring(0, 11))) {
					String script = content.substring(11).trim();
					StringBuilder html = new StringBuilder(ext.getHTML());
					if (ext.hasResources())
						for (String code : ext.getHTMLResources())
							html.append(ext.getResourceHTMLContent(code));
					// Responsive grants hand the script to javascript() with title, icon and help
					// only when the object is decorated and titled, plus resource CSS and JS URLs
					// merged with the extra ones, and stop here.
					if (isResponsive) {
						// Inject external resources
						ArrayList<String> css = new ArrayList<>();
						if (ext.hasResources())
							for (String code : ext.getCSSResources())
								css.add(ext.getResourceCSSURL(code));
						ArrayList<String> jss = new ArrayList<>();
						if (ext.hasResources())
							for (String code : ext.getJSResources())
								jss.add(ext.getResourceJSURL(code));
						this.javascript(req, res, script,
							ext.hasDecoration() && ext.hasTitle() ? ext.getDisplay() : null,
							ext.hasDecoration() && ext.hasTitle() ? ext.getIconCode() : null,
							ext.hasDecoration() && ext.hasTitle() ? ext.getHelp()     : null,
							html.toString(),
							Tool.merge(css.toArray(new String[css.size()]), ext.getExtraCSS(), true),
							Tool.merge(jss.toArray(new String[jss.size()]), ext.getExtraJS(),  true)
						);
						return;
					}
					else result = (Tool.isEmpty(html) ? "" : html) + HTMLTool.jsBlock("(function() {" + script + "})();");
				}

				PrintWriter out = res.getWriter();

				// Embedded flag
				boolean embedded = params.getBooleanParameter("embedded");

				// Decoration flag
				boolean decoration = (page != null && mime.startsWith("text/html") && ext.hasDecoration() && !params.getBooleanParameter("embedded"));

				if (decoration) {
					String icon = ext.getIconCode();
					if (Tool.isEmpty(icon)) icon = "extobject"; // Force icon in case of empty icon
					// Non-embedded pages link resource CSS and JS through the extra lists given to
					// page.open; embedded pages get them after the content instead.
					if (ext.hasResources() && !embedded) {
						for (String code : ext.getCSSResources()) ext.addExtraCSS(HTMLTool.getResourceCSSURL(ext, code));
						for (String code : ext.getJSResources()) ext.addExtraJS(HTMLTool.getResourceJSURL(ext, code));
					}
					String title = ext.getDisplay();
					out.println(page.open(
						title,
						null,
						true,
						ext.useCalendar(),
						ext.useCalculator(),
						false,
						ext.useHTMLEditor(),
						false,
						ext.useTreeview(),
						ext.useCompletion(),
						ext.useCharts(),
						ext.getExtraCSS(),
						ext.getExtraJS(),
						"work"
					));
					if (ext.hasTitle()) {
						String def = null;
						// The define button appears only on non-public objects for users holding
						// the admin group responsibility; responsive UIs open the form in the
						// parent window, others replace the current location with the form URL.
						if (!ext.isPublic() && g.hasResponsibility(Globals.getAdminGroup())) {
							// Create link to edit the object in metadata
							String js = isResponsive
									? "window.parent.$ui.displayForm(null, 'ObjectExternal', " + ext.getId() + ")"
									: "document.location.replace('" + Tool.toJS(HTMLTool.getFormURL("ObjectExternal", null, ext.getId(), "nav=add")) + "')";
							def = "<img class=\"button icon\" src=\"" + HTMLTool.getIconURL(g, "define") + "\" title=\"" + Tool.toHTML(g.T("DEFINE")) + "\" onclick=\"" + js + "\">";
						}
						out.println(HTMLTool.title(
							g,
							title + (Tool.isEmpty(def) ? "" : "&nbsp;" + def),
							icon,
							null,
							nav != null && !isResponsive ? nav.display(g) : null,
							HTMLTool.prepareURLs(g, ext.getHelp())
						));
					}
				}
				// Process links and return content
				ServletTool.processContent(result instanceof String ? (String)result : result.toString(), out, req, res);
				// Decoration closes after the content with the object HTML, HTML resources,
				// optional JS globals and parameter variables, and inline resources for embedded
				// pages, then page.close().
				if (decoration) {
					if (ext.getHTML() != null) out.println(ext.getHTML());
					if (ext.hasResources()) for (String code : ext.getHTMLResources()) out.println(HTMLTool.getResourceHTMLContent(ext, code));
					if (ext.hasJSGlobals()) out.println(HTMLTool.jsBlock(HTMLTool.jsGlobals(g)));
					if (ext.hasJSParameters()) {
						String back = params.getBackLocation();
						out.println(HTMLTool.jsBlock("var ROOT = \"" + params.getRoot() + "\";" +
							"var LOCATION = \"" + params.getLocation() + "\";" +
							(Tool.isEmpty(back) ? "" : "var BACK = \"" + Tool.toJS(back) + "\";") +
							"var PARAMETERS = " + params.toJSON() + ";"));
					}
					if (ext.hasResources() && embedded) {
						for (String code : ext.getCSSResources()) out.println(HTMLTool.cssBlock(HTMLTool.getResourceCSSContent(ext, code)));
						for (String code : ext.getJSResources()) out.println(HTMLTool.jsInclude(HTMLTool.getResourceJSURL(ext, code)));
					}
					out.println(page.close());
				}

				out.flush();

				// Monitoring is recorded only for responses that reach this point.
				Application.monitoring(params);
			} catch(Exception e) {
				// Any failure after authentication is logged with the grant and answered as a
				// plain-text 500 carrying the exception message.
				AppLog.error(this.getClass(), "service", e.getMessage(), e, g);
				ServletTool.reset(res, false);
				this.send(req, res, MIME_TXT, e.getMessage(), HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		} else {
			this.send(req, res, MIME_TXT, "No external object name", HttpServletResponse.SC_NOT_FOUND);
		}
	}
}
