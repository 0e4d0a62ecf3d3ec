/*
 * Serves the public, pre-login pages of the web UI from one servlet by picking a branch on the
 * last segment of the request path. Most branches build the public page first and take its grant,
 * which supplies translations, parameters, zones and the disposition. Main, home, login and logout
 * first ask that disposition for replacement output and fall back to built-in markup when it
 * returns nothing. Login and connect share credentials through session attributes. Any exception
 * becomes a plain-text 404 or 500 reply.
 */
package com.lanvono.webapp.servlets.ui;

import com.lanvono.objects.System.UserToken;
import com.lanvono.util.AppLog;
import com.lanvono.util.Disposition;
import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ScriptedGrantHooks;
import com.lanvono.util.Tool;
import com.lanvono.util.View;
import com.lanvono.util.WebZone;
import com.lanvono.util.exceptions.NotFoundException;
import com.lanvono.util.tools.FileTool;
import com.lanvono.util.tools.GMapTool;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.webapp.HTMLPage;
import com.lanvono.webapp.filters.AuthMethodFilter;
import com.lanvono.webapp.servlets.AbstractServlet;
import com.lanvono.webapp.servlets.CrowdServlet;
import com.lanvono.webapp.servlets.OAuth2Servlet;
import com.lanvono.webapp.servlets.SAMLServlet;
import com.lanvono.webapp.tools.ServletParameters;
import com.lanvono.webapp.tools.ServletTool;
import com.lanvono.webapp.web.WebPage;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Main public servlet
 */
@WebServlet(
		name = "MainPublic",
		urlPatterns = {
				"/main",
				"/home",
				"/zone",
				"/login",
				"/logon",
				"/signin",
				"/logout",
				"/logoff",
				"/signout",
				"/chgpwd",
				"/connect",
				"/news",
				"/rss",
				"/map",
				"/media",
				"/googlecalendar",
				"/googlemap",
				"/manifest.json",
				"/blank",
				"/blank.html"
		}
)
public class MainPublicServlet extends AbstractServlet {
	private static final long serialVersionUID = 1L;

	private static String toJSString(String s) {
		return Tool.toJS(s).replace("<", "\\u003c").replace(">", "\\u003e");
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Both locals are declared outside the try so the catch blocks can use the grant for
		// logging. It is still null when the failure happens before the public page is built.
		ServletParameters params = null;
		Grant g = null;
		try {
			String[] uri = split(request);
			// The last path segment selects the branch. For example, a split of ["ctx", "news"]
			// gives "news", and an empty split gives "", which is handled as the main page.
			String type = uri.length==0 ? "" : uri[uri.length - 1];

			// Empty page
			if ( type.startsWith("blank") ) {
				// The blank page returns before the public page is built, so it needs no grant or
				// parameters.
				ServletTool.setHTTPHeadersForHTML(request, response);
				response.getWriter().print("");
				return;
			}

			HTMLPage p = ServletTool.getPublicPage(request, response);
			g = p.getGrant();

			params = new ServletParameters(request, response);

			// The context-path test catches requests to the bare context root. There the last
			// segment is the context name itself, for example "app" when the context path is
			// "/app".
			if (
				"".equals(type) ||
				"main".equals(type) ||
				Globals.getContextPath().equals("/" + type)
			) {
				// When the PUBLIC_PAGES system flag is off, there is no public main page. The
				// visitor goes to the configured LOGIN_PAGE, or to the main URL when that
				// parameter is empty.
				if ( ! Grant.getSystemAdmin().getFlagParameter("PUBLIC_PAGES") ) {
					// Redirect to login page
					String loginPage = Grant.getSystemAdmin().getParameter("LOGIN_PAGE", "");
					redirect(request, response, loginPage.length()>0 ? loginPage : HTMLTool.getMainURL(null));
					return;
				}

				// A disposition may replace the whole public main page. Its text is either sent
				// as-is, or treated as a redirect target when it starts with the redirect prefix.
				// Only an empty or null result falls through to the responsive check and the
				// desktop page.
				Disposition disp = g.getDispositionDefinition();
				String html = disp!=null ? disp.displayPublic(params) : null;
				if ( ! Tool.isEmpty(html) ) {
					if ( html.startsWith(HTMLTool.REDIRECT_PREFIX) ) { redirect(request, response, html.substring(9)); }
					else {
						ServletTool.setHTTPHeadersForHTML(request, response);
						response.getWriter().println(html);
					}
					return;
				}

				// Redirect to the responsive UI when applicable
				if ( p.isResponsive(request, response) ) {
					 redirect(request, response, HTMLTool.getMainURL(null));
					 return;
				}

				// Main desktop page
				ServletTool.setHTTPHeadersForHTML(request, response);
				ServletTool.processContent(p.displayPublicMainPage(params), response.getWriter(), request, response);
			}
			else if ("home".equals(type)) {
				// The disposition override works the same as on the main page. The built-in home
				// page is used only when the disposition is absent or returns empty text.
				Disposition disp = g.getDispositionDefinition();
				String html = disp!=null ? disp.displayPublicHome(params) : null;
				if ( ! Tool.isEmpty(html) ) {
					if ( html.startsWith(HTMLTool.REDIRECT_PREFIX) ) { redirect(request, response, html.substring(9)); }
					else {
						ServletTool.setHTTPHeadersForHTML(request, response);
						response.getWriter().println(html);
					}
					return;
				}

				ServletTool.setHTTPHeadersForHTML(request, response);
				PrintWriter out = response.getWriter();

				out.println(p.open(g.T("HOME"), null, true, false, false, false, false, false, false, false, false, null, null, "work"));

				// Get public zones and display them all
				List<WebZone> zones = g.getWebZones("PUBHOME");
				for (int i=0; zones!=null && i<zones.size(); i++) {
					WebZone zone = zones.get(i);
					String title = zone.getTitle(g);
					if (title.length()==0) title = null;
					String icon = HTMLTool.getIconURL(g, zone.getIcon());
					if (Tool.isEmpty(icon)) icon = null;
					out.println(HTMLTool.title(g, Tool.toHTML(title), icon!=null ? icon : "url", null, null, null));
					// Check if IE < 11
					if (ServletTool.isIEMaxVersion(request, 10)) out.println(HTMLTool.winIEWarning());
					String url = zone.getURL(g);
					if(!Tool.isEmpty(url))
						out.println(HTMLTool.urlBlock(url));
					else
						out.println(zone.getContent(g));
				}

				out.println(p.close());
			}
			else if ("zone".equals(type)) {
				ServletTool.setHTTPHeadersForHTML(request, response);
				PrintWriter out = response.getWriter();

				// Order 0 is the default. Every OTHER zone whose order equals the requested value
				// is written, so two zones sharing an order are both output.
				int order = params.getIntParameter("order", 0);
				boolean embedded = params.getBooleanParameter("embedded", false);

				// Get other zones
				List<WebZone> zones = g.getWebZones("OTHER");
				for (int i = 0; zones != null && i < zones.size(); i++) {
					WebZone zone = zones.get(i);
					if (order == zone.getOrder()) {
						String title = zone.getTitle(g);
						if (title.length()==0) title = null;

						String icon = HTMLTool.getIconURL(g, zone.getIcon());
						if (icon.length()==0) icon = null;

						// Without embedded, each matching zone gets a full page wrapper. With
						// embedded=true, it gets a collapsible area named after the zone, meant
						// for insertion into another page.
						if (!embedded) {	
							out.println(p.open(title, null, true, false, false, false, false, false, false, false, false, null, null, "work"));
							if (title!=null) out.println(HTMLTool.title(g, Tool.toHTML(title), icon!=null ? icon : "url", null, null, null));
						} else {	
							out.println(HTMLTool.openSimpleArea(g, null, "other_"+zone.getName(), title, zone.getCollapsible(), zone.getDefaultCollapsed(), 0, null, true) + "<p>");
						}
						
						String url = zone.getURL(g);
						if (!Tool.isEmpty(url)) {
							out.println(HTMLTool.urlBlock(url));
						} else {
							out.println(zone.getContent(g));
						}
						
						if (!embedded) {
							out.println(p.close());
						} else {	
							out.println("</p>" + HTMLTool.closeSimpleArea());
						}
					}
				}
			}
			else if ("connect".equals(type)) {
				HttpSession session = request.getSession();

				// When OAuth2 or SAML handles authentication, no password form is shown, only a
				// link to the main URL, which starts the external login.
				if ( Globals.useOAuth2() || Globals.useSAML() ) {
					ServletTool.setHTTPHeadersForHTML(request, response);
					response.getWriter().println("<a href=\"" + HTMLTool.getMainURL(null) + "\">"+g.T("CONNECT")+"</a>");
				} else {
					String login = params.getParameter("login");
					String pwd = params.getParameter("pwd");
					// Credentials posted here are not checked at this point. They are parked in
					// the session under j_username and j_password, and the browser is sent to the
					// main URL. The login branch later reads these attributes back.
					if ( ! Tool.isEmpty(login) && ! Tool.isEmpty(pwd) ) {
						session.setAttribute("j_username", login);
						session.setAttribute("j_password", pwd);
						redirect(request, response, HTMLTool.getMainURL(null));
					}
					else {
						ServletTool.setHTTPHeadersForHTML(request, response);
						PrintWriter out = response.getWriter();
						// A visitor who already has a page in the session sees their login name
						// and a quit link instead of the form.
						if ( ServletTool.hasPage(request) ) {
							out.println("<a href=\"" + HTMLTool.getMainURL(null) + "\">" + ServletTool.getGrant(request, response).getLogin() + "</a>&nbsp;(<a href=\"" + HTMLTool.getLogoutURL() + "\">" + g.T("QUIT") + "</a>)");
						}
						else {
							String form = "logonform";
							out.println(
								HTMLTool.openForm(form, ServletTool.getBaseRequestURL(request) + "/connect", "POST", false, "autocomplete=\"on\" autocapitalize=\"off\" autocorrect=\"off\"") +
								"<table class=\"logonform\"><tr><td class=\"logonform1\">" + g.T("LOGIN") + "</td><td class=\"logonform2\">" + HTMLTool.textInput("logonform", "login", 12, 100, "", false, "normal logonlo", 1) + "</td></tr>" +
								"<tr><td class=\"logonform1\">" + g.T("PASSWORD") + "</td><td class=\"logonform2\">" + HTMLTool.passwordInput("logonform", "pwd", 12, 100, "", false, "normal logonpw", 2) + "</td></tr>" +
								"<tr><td class=\"logonform2\">&nbsp;</td>" +
								"<td class=\"logonform1\">" +
									RegisterServlet.getButton(g) + "" +
									HTMLTool.jsBlock("var submitDone = false;") +
									HTMLTool.buttonJS(
										"logonform", "ok", " " + g.T("OK") + " ", "if (!submitDone && default_logon_check('login', 'pwd')) {submitDone = true;Lanvono.UI.showLoading({ callback: function() { document.getElementById('"+HTMLTool.getFormId("logonform")+"').submit(); } });}", "buttonaction", 3
									) +
								"</td></tr>" +
								"</table>" +
								HTMLTool.closeForm(form, "login", "ok")
							);
						}
					}
				}
			}
			else if ("login".equals(type) || "logon".equals(type) || "signin".equals(type)) {
				ServletTool.setHTTPHeadersForHTML(request, response);
				PrintWriter out = response.getWriter();

				HttpSession session = request.getSession();

				Disposition disp = g.getDispositionDefinition();
				// As with the other pages, a disposition can supply its own logon page or a
				// redirect. The two returns keep the built-in form from being appended after it.
				String html = disp!=null ? disp.displayLogon(params) : null;
				if ( ! Tool.isEmpty(html) ) {
					if ( html.startsWith(HTMLTool.REDIRECT_PREFIX) ) { redirect(request, response, html.substring(9)); return; }

					ServletTool.setHTTPHeadersForHTML(request, response);
					response.getWriter().println(html);
					return;
				}

				// The error parameter only toggles a fixed "Error" message in the form. The auto
				// parameter marks a request produced by the auto-submit below, which then shows
				// the form instead of posting again.
				boolean error = params.getBooleanParameter("error");
				String errmsg = "Error";
				boolean auto = !Tool.isEmpty(params.getParameter("auto"));

				String j_username = params.getParameter("login");
				String j_password = "";

				// Session reads and removals are synchronized on the session so that concurrent
				// requests in one session cannot both consume the parked credentials. The username
				// comes from the login parameter, then the session attribute (removed once read),
				// then the j_username parameter. A password is looked up only when a username
				// exists and the request is not an auto one.
				synchronized(session) {
					if (Tool.isEmpty(j_username)) {
						j_username = (String) session.getAttribute("j_username");
						if (j_username==null) j_username = params.getParameter("j_username");
						else session.removeAttribute("j_username");
					}
					if (j_username==null) j_username = "";
					if (j_username.length()>0 && !auto) {
						j_password = params.getParameter("pwd");
						if (Tool.isEmpty(j_password)) {
							j_password = (String) session.getAttribute("j_password");
						} else {
							session.removeAttribute("j_password");
						}
					}
					if (j_password==null) j_password = "";
				}

				// With both values known, a hidden form posts them to j_security_check and carries
				// auto=yes. If that post comes back to this page, the auto flag stops it from
				// looping. Otherwise the standard login form is shown, prefilled with whatever was
				// found.
				if (j_username.length()>0 && j_password.length()>0 && !auto) {
					WebPage wp = new WebPage(params.getRoot(), "Logon");
					// Auto-submit login form
					String form = "logonform";
					wp.append(HTMLTool.openForm(form, "j_security_check", "POST", false, null));
					wp.append(HTMLTool.hiddenInput(form, "j_username", j_username));
					wp.append(HTMLTool.hiddenInput(form, "j_password", j_password));
					wp.append(HTMLTool.hiddenInput(form, "auto", "yes"));
					wp.append(HTMLTool.closeForm(form, null, null));
					wp.append(HTMLTool.jsBlock("document." + form + ".submit();"));
					out.println(wp.toString());
				}
				else {
					out.println(AuthMethodFilter.loginForm(g, "j_security_check", j_username, j_password, null, (error ? errmsg : null), "/ui"));
				}
			}
			else if ("logout".equals(type) || "logoff".equals(type) || "signoff".equals(type) || "signout".equals(type)) {
				HttpSession session = request.getSession();

				// User-token logout removes the browser cookie, clears the token from the shared
				// UserToken object while holding its lock, and drops the session attribute.
				// Failures while clearing are ignored so that logout always continues.
				if ( Globals.useUserTokens("UI") ) {
					ServletTool.removeCookie(request, response, "LANVONO_USERTOKEN");
					try {
						UserToken t = (UserToken)Grant.getSystemAdmin().getTmpObject("UserToken");
						synchronized(t) { t.clearToken((String)session.getAttribute("USER_TOKEN")); }
					} catch (Exception e) { /* Nothing ! NOSONAR */ }
					session.removeAttribute("USER_TOKEN");
				}

				// Only one provider logout applies, chosen in this order: OAuth2, SAML, Crowd,
				// then the disposition or public main page. Each provider call returns the URL to
				// redirect to.
				if ( Globals.useOAuth2() ) {
					// Redirect to OAuth2 provider logout page
					redirect(request, response, OAuth2Servlet.logout(request));
				}
				else
				if ( Globals.useSAML() ) {
					// Redirect to SAML provider logout page
					redirect(request, response, SAMLServlet.logout(request));
				}
				else if ( Globals.useCrowd() ) {
					redirect(request, response, CrowdServlet.logout(request, response));
				}
				else {
					Disposition disp = g.getDispositionDefinition();
					String html = disp!=null ? disp.displayLogout(params) : null;
					if ( ! Tool.isEmpty(html) ) {
						if ( html.startsWith(HTMLTool.REDIRECT_PREFIX) ) { redirect(request, response, html.substring(9)); }
						else {
							ServletTool.setHTTPHeadersForHTML(request, response);
							response.getWriter().println(html);
						}
					} else {
						// Redirect to public main page
						redirect(request, response, HTMLTool.getPublicMainURL(null)); // NOSONAR
					}
				}
				// The session is invalidated last, after the provider logout calls have read from
				// the request.
				session.invalidate();
			}
			else if ("chgpwd".equals(type)) {
				HttpSession session = request.getSession();
				// Only a session that already holds a grant may change its password. Anyone else
				// is sent to the public main page.
				Grant pg = ServletTool.getGrant(session);
				if (pg == null) {
					redirect(request, response, HTMLTool.getPublicMainURL(null));
				} else {
					String error = "PWD_CHG_ERR";
					String p1 = params.getParameter("password1");
					String p2 = params.getParameter("password2");
					// The two entries must be non-empty and equal before the scripted validation
					// hook runs. A mismatch keeps the generic PWD_CHG_ERR message.
					if (!Tool.isEmpty(p1) && !Tool.isEmpty(p2) && p1.equals(p2)) {
						List<String> errs = null;
						try {
							errs = ScriptedGrantHooks.validatePassword(pg, p1);
						} catch (Exception e) {
							AppLog.log("ECORED0001", this.getClass(), "service", "Error in validatePassword grant hook", e);
						}
						// An empty or null error list lets the change through. The login is passed
						// as the owner, the forced-change flag is cleared, and the user goes to
						// the main URL. Otherwise the form is shown again with the hook's first
						// error.
						if (Tool.isEmpty(errs)) {
							pg.changePassword(pg.getLogin(), p1, false);
							pg.setForcedChangePassword(false);
							redirect(request, response, HTMLTool.getMainURL(null));
							return;
						}
						error = errs.get(0);
					}
					ServletTool.setHTTPHeadersForHTML(request, response);
					PrintWriter out = response.getWriter();
					out.println(AuthMethodFilter.changePasswordForm(pg, error, ServletTool.getFullRequestURL(request)));
				}
			}
			else if ("news".equals(type)) {
				ServletTool.setHTTPHeadersForHTML(request, response);
				PrintWriter out = response.getWriter();

				String output = params.getParameter("output");
				// Without an output parameter, the page returns an empty container and a script
				// that loads news on the client. Items rotate every 5000 ms, or a no-data message
				// is shown. The zone id defaults to a random 10-character string so that several
				// gadgets on one page get distinct element ids.
				if (Tool.isEmpty(output)) {
					String zoneId = params.getParameter("zoneid", Tool.randomString(10));
					out.println(
						HTMLTool.jsBlock(
							"Lanvono.Application.getNews(function(n) {" +
							"var c = $(\"#news_" + toJSString(zoneId) + "\");" +
							"if (n && n.length > 0) {" +
							"var t = new Lanvono.UI.ticker(c, 5000);" +
							"for (var i = 0; i < n.length; i++) t.append(Lanvono.UI.news(n[i]));t.start();" +
							"} else {" +
							"c.append($(\"<p/>\").append(\"" + Tool.toJS(g.T("NO_DATA")) + "\"));" +
							"}}, { inlineImages: true });"
						) +
						"<div id=\"news_" + Tool.toHTML(zoneId) + "\" class=\"news\"></div>" +
						"<div class=\"newsrss\"><a href=\"" + HTMLTool.getRSSURL(null) + "\" target=\"_blank\"><img class=\"icon\" src=\"" + HTMLTool.getIconURL(g, "rss") + "\"></a></div>"
					);
				} else {
					// Access to WebNews is granted for the duration of the query and then removed
					// again, but only when the grant did not already have it. An existing right is
					// therefore left untouched.
					boolean access = g.accessObject("WebNews");
					if (!access) g.addAccessObject("WebNews");
					ObjectDB news = g.getObject("web_WebNews", "WebNews");
					if (news != null) {
						news.resetFilters();
						String now = Tool.getCurrentDateTime();
						// The filters keep news already published and not yet expired: the
						// publication date is at most now and the expiry date at least now.
						news.getField("nws_date").setFilterDateMax(now);
						news.getField("nws_expdate").setFilterDateMin(now);
						news.search(false);
						try {
							if ("rss".equals(output)) {
								// The XML headers are set after the HTML ones, so the RSS output
								// goes out with an XML content type. If either render method
								// fails, the output is just the no-data text.
								ServletTool.setHTTPHeadersForXML(request, response);
								String rss = (String)news.invokeMethod("toRSS", null, null);
								if (rss!=null) out.println(rss);
							} else {
								String html = (String)news.invokeMethod("toHTML", null, null);
								if (html!=null) out.println(html);
							}
						} catch (Exception e) {
							out.println(g.T("NO_DATA"));
						}
					}
					if (!access) g.delAccessObject("WebNews");
				}
			}
			else if ("rss".equals(type)) {
				String url = params.getParameter("url");
				// Without a url parameter, the feed is the configured RSS_URL, whose default is
				// this servlet's own news RSS output. Only that configured case sends cookies and
				// inserts the item description as markup. A caller-supplied URL, for example
				// ?url=..., gets configured=false, so the description is added through text() and
				// shown literally.
				boolean configured = Tool.isEmpty(url);
				if (configured) url = g.getParameter("RSS_URL", HTMLTool.getPublicNewsURL("output=rss"));

				String zoneId = params.getParameter("zoneid", Tool.randomString(10));

				ServletTool.setHTTPHeadersForHTML(request, response);
				PrintWriter out = response.getWriter();

				out.println("<div id=\"rss_" + Tool.toHTML(zoneId) + "\" class=\"rss\"></div>");

				out.println(HTMLTool.jsBlock("var nd = \"" + g.T("NO_DATA") + "\";" +
				"var r = $(\"#rss_" + toJSString(zoneId) + "\");" +
				"$.ajax({ url: \"" + toJSString(HTMLTool.getAbsoluteURL(url)) + "\", xhrFields: { withCredentials: " + configured + " }, dataType: \"xml\" }).done(function(xml) {" +
				"try {" +
				"$(xml).find(\"channel\").each(function() {" +
				"$(this).find(\"item\").each(function() {" +
				"var i = $(this);" +
				"r.append($(\"<p/>\").append($(\"<b/>\").text(i.find(\"title\").text())).append(\"<br/>\").append($(\"<i/>\").text(i.find(\"pubDate\").text())).append(\"<br/>\").append(" + (configured ? "i.find(\"description\").text()" : "$(\"<span/>\").text(i.find(\"description\").text())") + ").append(\"<br/>&nbsp;\"));" +
				"});});} catch (e) {r.text(nd);}}).fail(function() {r.text(nd);});"));
			}
			else if ("map".equals(type)) {
				ServletTool.setHTTPHeadersForHTML(request, response);
				PrintWriter out = response.getWriter();
				// Missing or unparsable parameters fall back to fixed coordinates, zoom 13 and a
				// 200×125 static image. The image is a static map URL, not an interactive map.
				double lat = Tool.parseDouble(params.getParameter("lat"), 48.8566667);
				double lng = Tool.parseDouble(params.getParameter("lng"), 2.3509871);
				int zoom = Tool.parseInt(params.getParameter("zoom"), 13);
				int width = Tool.parseInt(params.getParameter("width"), 200);
				int height = Tool.parseInt(params.getParameter("height"), 125);
				boolean embedded = params.getBooleanParameter("embedded", true);
				String info = params.getParameter("info", "");
				String zoneId = params.getParameter("zoneid", Tool.randomString(10));
				String url = GMapTool.staticMapURL(lat, lng, zoom, width, height, true);
				// Embedded is true by default, which gives a bare div. With embedded=false, the
				// div is wrapped in a minimal document whose title is the info text, when one is
				// given.
				if (!embedded) {
					out.println("<!DOCTYPE html>\n<head>"+ (info.length()>0 ? "<title>"+Tool.toHTML(info)+"</title>" : "") + "</head><body style=\"margin: 0; overflow: hidden;\">");
				}
				out.println("<div id=\"gmap_"+Tool.toHTML(zoneId)+"\" class=\"gmap\"><img id=\"gmap_"+Tool.toHTML(zoneId)+"_img\" src=\""+url+"\"/></div>");
				if (!embedded) {
					out.println("</body>");
			    }
			}
			else if ("media".equals(type)) {
				ServletTool.setHTTPHeadersForHTML(request, response);
				PrintWriter out = response.getWriter();
				String media = params.getParameter("media");
				if (!Tool.isEmpty(media)) {
					String mime = params.getParameter("mime");
					// Without an explicit MIME type, one is derived from the media name's file
					// extension through the document object.
					if (Tool.isEmpty(mime)) mime = p.getObjectDocument().getMIMEType(FileTool.getExtension(media));
					int width = params.getIntParameter("width", 0);
					// Non-positive sizes are replaced: a width of 0 or less becomes 0, and a
					// height of 0 or less becomes 120. For example, height=-5 gives a height of
					// 120.
					if (width<=0) width=0;
					int height = params.getIntParameter("height", 120);
					if (height<=0) height=120;
					out.println(HTMLTool.video("mediaGadget", "media", new String[] { Tool.toHTML(mime) }, new String[] { Tool.toHTML(media) }, width, height));
				} else {
					out.println(p.T("ERR_NO_MEDIA"));
				}
			}
			else if ("googlecalendar".equals(type)) {
				ServletTool.setHTTPHeadersForHTML(request, response);
				PrintWriter out = response.getWriter();

				int width = params.getIntParameter("width", 600);
				int height = params.getIntParameter("height", 400);
				String id = params.getParameter("id", "");
				// A missing calendar id throws a plain exception, which the handler below turns
				// into a 500 reply carrying that message.
				if (id.length() == 0) throw new Exception("No Google calendar ID");
				String div = params.getParameter("div", "").trim();
				if (div.length() == 0) div = "googlecalendar";
				boolean embedded = params.getBooleanParameter("embedded", false);

				if (!embedded) {
					String title = g.T("CALENDAR");
					out.println(p.open(title, null, true, false, false, false, false, false, false, false, false, null, null, "work"));
					out.println(HTMLTool.title(g, Tool.toHTML(title), "calendar", null, null, null));
				}

				if (!Tool.isEmpty(id)) {
					// The id is HTML-escaped and placed before the group-calendar domain suffix in
					// the embed URL. Width and height are used as pixel sizes with defaults of 600
					// and 400.
					out.println("<iframe src=\"http://www.google.com/calendar/embed?showTitle=0&showCalendars=0&wkst=2&src=" + Tool.toHTML(id) + "%40group.calendar.google.com\" style=\"width: " + width + "px; height: " + height + "px;\" frameborder=\"no\" scrolling=\"no\"></iframe>");
				} else {
					out.println("No calendard ID");
				}

				if (!embedded) {
					out.println(p.close());
				}
			}
			else if ("googlemap".equals(type)) {
				ServletTool.setHTTPHeadersForHTML(request, response);
				PrintWriter out = response.getWriter();

				int width = params.getIntParameter("width", 600);
				int height = params.getIntParameter("height", 400);
				int zoom = params.getIntParameter("zoom", 13);
				String div = params.getParameter("div", "").trim();
				if (div.length() == 0) div = "googlemap";
				String info = params.getParameter("info", "").trim();
				if (info.length() == 0) info = null;
				boolean embedded = params.getBooleanParameter("embedded", false);

				if (!embedded) {
					boolean t = params.getBooleanParameter("title", false);
					String title = g.T("MAP");
					// For the standalone page, the title parameter picks the layout: with a title
					// it uses the "work" area and a title bar, and without one it uses "workfull".
					out.println(p.open(title, null, true, false, false, false, false, false, false, false, false, null, null, t ? "work" : "workfull"));
					if (t) out.println(HTMLTool.title(g, Tool.toHTML(title), "map", null, null, null));
				}

				String address = params.getParameter("address", "").trim();
				// A non-blank address is passed to the address-based map helper. Otherwise
				// latitude and longitude are parsed with fixed fallback coordinates and passed to
				// the coordinate-based helper.
				if (address.length() != 0) {
					// address
					out.println(HTMLTool.simplePlaceMap(g, null, div, width, height, address, zoom, info));
				} else {
					// lat, lng
					float lat = Tool.parseFloat(params.getParameter("lat"), 48.856667F);
					float lng = Tool.parseFloat(params.getParameter("lng"), 2.3509872F);
					out.println(HTMLTool.simplePlaceMap(null, div, width, height, lat, lng, zoom, info));
				}

				if (!embedded) {
					out.println(HTMLTool.closePage());
				}
			}
			else if ("manifest.json".equals(type)) {
				// The web app manifest uses the window title as name, short name and the start of
				// the description. It is sent with a max-age argument of 0.
				ServletTool.setHTTPHeaders(request, response, "application/manifest+json", 0);
				PrintWriter out = response.getWriter();
				JSONObject m = new JSONObject();
				String n = Grant.getSystemAdmin().getWindowTitle();
				m.put("name", n);
				m.put("short_name", n);
				m.put("description", n + " powered by " + Globals.getPlatformName() + " " + Globals.getPlatformVersion());
				m.put("display", "fullscreen");
				m.put("background_color", "#707070");
				m.put("start_url", ".");
				JSONArray icons = new JSONArray();
				View home = g.getHome();
				// One icon entry is written per size in View.ICON_SIZES. The home view's favicon
				// URL is used when present; otherwise a bundled path is used, so a size of 192
				// would give images/icon/manifest/icon192.png with sizes "192x192".
				for (int size : View.ICON_SIZES) {
					String url = home!=null ? home.getFaviconURL(size) : null;
					if (Tool.isEmpty(url)) url = "images/icon/manifest/icon" + size + ".png";
					icons.put((new JSONObject())
						.put("src", url)
						.put("sizes", ""+size+"x"+size)
						.put("type", "image/png")
					);
				}
				m.put("icons", icons);
				m.put("related_applications", new JSONArray().put((new JSONObject()).put("platform", "web")));
				out.println(m.toString(2));
			}
			else throw new NotFoundException("Unkown component: "+type);
		} catch (NotFoundException e) {
			// An unknown path segment ends here as a 404, and any other failure as a 500. In both
			// cases the error is logged with the grant (which may be null), the response is reset
			// through ServletTool.reset, and the exception message is sent as plain text.
			AppLog.error(getClass(), "service", e.getMessage(), e, g);
			ServletTool.reset(response, false);
			send(request, response, MIME_TXT, e.getMessage(), HttpServletResponse.SC_NOT_FOUND);
		} catch (Exception e) {
			AppLog.error(getClass(), "service", e.getMessage(), e, g);
			ServletTool.reset(response, false);
			send(request, response, MIME_TXT, e.getMessage(), HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
}
