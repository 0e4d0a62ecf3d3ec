/*
 * Serves public web content, using the last path segment to choose between a page built from site,
 * page and language, a raw page file, or an RSS channel; any other segment gets a plain-text 404.
 * All failures are logged with the grant, the buffered response is reset, and the message goes out
 * as a plain-text 500.
 */
package com.lanvono.webapp.servlets.ui;

import com.lanvono.util.AppLog;
import com.lanvono.util.Grant;
import com.lanvono.util.Tool;
import com.lanvono.webapp.HTMLPage;
import com.lanvono.webapp.PageBuilder;
import com.lanvono.webapp.RSSFeedBuilder;
import com.lanvono.webapp.servlets.AbstractServlet;
import com.lanvono.webapp.tools.ServletParameters;
import com.lanvono.webapp.tools.ServletTool;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

@WebServlet(name="WebContent", urlPatterns={"/web/*"})
public class WebContentServlet extends AbstractServlet {
	private static final long serialVersionUID = 1L;

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		ServletParameters params = null;
		Grant g = null;
		try {
			String[] argv = split(req);
			// An empty path gives "" and so a 404; segments {"x", "rss"} give "rss".
			String type = argv.length==0 ? "" : argv[argv.length - 1];
	
			HTMLPage p = ServletTool.getPublicPage(req, resp);
			g = p.getGrant();
	
			// Parameters
			params = new ServletParameters(req, resp);
	
			if("web".equals(type) || "main".equals(type)) {
				ServletTool.setHTTPHeadersForHTML(req, resp);
	
				HttpSession session = req.getSession();
				String cur_site = params.getParameter("site");
				// The site is remembered in the session: an explicit parameter replaces the stored
				// one, and without one the last stored site is used.
				if (Tool.isEmpty(cur_site)) {
					cur_site = (String) session.getAttribute("cur_site");
				} else {
					session.setAttribute("cur_site", cur_site);
				}
				// A missing site, page or language ends the request with an empty body, since the
				// headers are already set.
				if (Tool.isEmpty(cur_site)) return;
	
				String cur_page = params.getParameter("page");
				if (Tool.isEmpty(cur_page)) return;
	
				String cur_lang = params.getParameter("lang");
				if (Tool.isEmpty(cur_lang)) return;
	
				PageBuilder pb = new PageBuilder(req, g);
				String flux = pb.display(cur_site, cur_page, cur_lang);
				resp.getWriter().println(flux);
	
			} else if("page".equals(type)) {
				ServletTool.setHTTPHeadersForHTML(req, resp);
				String file = params.getParameter("file");
				if (!Tool.isEmpty(file)) {
					String content = new PageBuilder(req, g).getPage(file);
					resp.getWriter().println(content);
				}
	
			} else if("rss".equals(type)) {
				ServletTool.setHTTPHeadersForRSS(req, resp);
				String channel = params.getParameter("channel", "");
				if (Tool.isEmpty(channel)) {
					throw new Exception("No RSS channel");
				}
				// The channel name becomes the download file name, so a channel "news" is served
				// as news.xml.
				resp.setHeader("Content-Disposition", "inline; filename=" + channel + ".xml");
				String content = new RSSFeedBuilder(g).display(channel);
				ServletTool.setContentLength(resp, content);
				resp.getWriter().println(content);
	
			} else {
				send(req, resp, AbstractServlet.MIME_TXT, "Not found", 404);
			}
		} catch(Exception e) {
			AppLog.error(this.getClass(), "service", e.getMessage(), e, g);
			// The reset discards partly written output so the error text is not mixed into an
			// earlier body.
			ServletTool.reset(resp, false);
			send(req, resp, AbstractServlet.MIME_TXT, e.getMessage(), 500);
		}
	}
}
