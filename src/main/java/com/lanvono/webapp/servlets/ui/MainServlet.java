/*
 * Serves the pieces of the web user interface: the main page, its header, footer, menu and side
 * zones, plus utility pages such as the module chooser, extra-zone preferences, news, calculator,
 * index search, about page and javadoc lookup. Every request goes through service, which resolves
 * the page and the user's Grant, takes the last URI segment as the component type, and runs the
 * branch for that type. Most branches set HTML headers and then print HTML strings built by the
 * page, the grant or the helper tools. Session and licence exceptions become redirects to error
 * pages. Other failures are logged and answered with a plain-text 404 or 500, and monitoring runs
 * on every exit.
 */
package com.lanvono.webapp.servlets.ui;

import com.lanvono.util.AppLog;
import com.lanvono.util.Disposition;
import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.ScriptInterpreter;
import com.lanvono.util.SystemParameters;
import com.lanvono.util.Tool;
import com.lanvono.util.exceptions.InactiveUserException;
import com.lanvono.util.exceptions.MaxSessionsReachedException;
import com.lanvono.util.exceptions.MaxUsersReachedException;
import com.lanvono.util.exceptions.NotFoundException;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.util.tools.HTTPTool;
import com.lanvono.webapp.Application;
import com.lanvono.webapp.HTMLPage;
import com.lanvono.webapp.ObjectView;
import com.lanvono.webapp.servlets.AbstractServlet;
import com.lanvono.webapp.tools.License;
import com.lanvono.webapp.tools.ObjectUndoRedo;
import com.lanvono.webapp.tools.ServletParameters;
import com.lanvono.webapp.tools.ServletTool;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Servlet processing HTML pages
 */
@WebServlet(name="Main", urlPatterns={"/ui", "/ui/", "/ui/main", "/ui/header", "/ui/subheader", "/ui/scopes", "/ui/shortcuts", "/ui/modulechooser", "/ui/menu", "/ui/extra", "/ui/extrapreferences", "/ui/footer", "/ui/zone", "/ui/home", "/ui/view", "/ui/editor", "/ui/indexsearch", "/ui/treeview", "/ui/undoredo", "/ui/news", "/ui/javadoc", "/ui/calculator", "/ui/about"})
public class MainServlet extends AbstractServlet
{
	private static final long serialVersionUID = 1L;

	/**
	 * Documentation names are package or class names, they never hold path separators
	 */
	private static boolean isDocName(String doc)
	{
		// Rejects any name holding a slash, backslash, NUL or "..", so it can only name a file
		// directly under docs/. For example "package-com.app" passes, while "../conf" and "a/b"
		// fail.
		return doc.indexOf('/') < 0 && doc.indexOf('\\') < 0 && doc.indexOf('\0') < 0 && !doc.contains("..");
	}

	// Overrides service rather than doGet or doPost, so every HTTP method reaches the same
	// dispatch on the component type.
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// Both start as null and are declared outside the try so the catch blocks and the finally
		// can still use them. They stay null if resolving the page throws first.
		ServletParameters params = null;
		Grant g = null;
		try
		{
			HTMLPage p = ServletTool.getPage(request, response);
			g = p.getGrant();
			
			// Servlet parameters
			params = new ServletParameters(request, response);
			
			// The last URI element selects the component. For example "/ui/zone" gives "zone", and
			// "ui" or "main" both select the main page.
			String[] uri = split(request);
			String type = uri[uri.length-1];
			boolean isResponsive = p.isResponsive(request, response);
			boolean isUI = "ui".equals(type) || "main".equals(type);
			boolean isEditor = "editor".equals(type);
			boolean isJavadoc = "javadoc".equals(type);
			boolean isAbout = "about".equals(type);
			
			// ***** NOTE ******
			// Dispatch responsive mode if UI not asked specifically
			if (isResponsive && !isEditor && !isUI && !isJavadoc && !isAbout) return;
			
			if (isUI)
			{
				// Scope set on command line ?
				g.setDirectScope(null, params.getParameter("scope"), isResponsive);
				
				// Custom dispositions
				Disposition disp = g.getDispositionDefinition();
				// A custom disposition can replace the whole main page. With no disposition, or an
				// empty output, the default main page below is rendered instead.
				String html = disp!=null ? disp.display(params) : null;
				if (!Tool.isEmpty(html))
				{					
					if (html.startsWith(HTMLTool.REDIRECT_PREFIX))
					{
						// Output starting with the redirect prefix is sent as a redirect to the
						// text after its first nine characters.
						redirect(request, response, html.substring(9));
						return;
					}
					
					ServletTool.setHTTPHeadersForHTML(request, response);
					response.getWriter().println(html);
					return;
				}

				ServletTool.setHTTPHeadersForHTML(request, response);
				// Unlike the plain println branches, the main page goes through processContent
				// before it reaches the writer.
				ServletTool.processContent(p.displayMainPage(params), response.getWriter(), request, response);
			}
			else if (isEditor)
			{
				ServletTool.setHTTPHeadersForHTML(request, response);
				response.getWriter().println(p.getScriptEditor().display(params));
			}
			else if ("header".equals(type))
			{
				ServletTool.setHTTPHeadersForHTML(request, response);
				response.getWriter().println(p.displayHeader(false));
			}
			else if ("subheader".equals(type))
			{
				ServletTool.setHTTPHeadersForHTML(request, response);
				
				PrintWriter out = response.getWriter();
				// Each SUBHEAD zone is written in list order. A zone with a URL is emitted as a
				// URL block, and its inline content is used only when the URL is empty. A null
				// zone list writes nothing.
				List<com.lanvono.util.WebZone> zones = g.getWebZones("SUBHEAD");
				for (int i=0; zones!=null && i<zones.size(); i++)
				{
					com.lanvono.util.WebZone zone = zones.get(i);
					String url = zone.getURL(g);
					if (!Tool.isEmpty(url)) out.println(HTMLTool.urlBlock(url));
					else out.println(zone.getContent(g));
				}
			}
			else if ("scopes".equals(type))
			{
				ServletTool.setHTTPHeadersForHTML(request, response);
				response.getWriter().println(ObjectView.displayHomePages(g, false));
			}
			else if ("shortcuts".equals(type))
			{
				ServletTool.setHTTPHeadersForHTML(request, response);
				response.getWriter().println(p.displayShortcuts());
			}
			else if ("modulechooser".equals(type))
			{
				ServletTool.setHTTPHeadersForHTML(request, response);

				PrintWriter out = response.getWriter();
		
				// The Module object comes from the system admin grant and can be shared across
				// requests. Because of this, both the filter reset plus search and the later row
				// walk hold its monitor.
				ObjectDB module = Grant.getSystemAdmin().getTmpObject("Module");
				List<String[]> v = null;
				synchronized(module)
				{
					module.resetFilters();
					v = module.search();
				}
				
				String list = g.getParameter(SystemParameters.MODULE_FILTER);
				// An empty filter, or one equal to the "all" value in any letter case, is turned
				// into null so that every module is listed as visible.
				if (Tool.isEmpty(list) || SystemParameters.MODULE_FILTER_ALL.equalsIgnoreCase(list)) list = null;
				// The filter is a comma list whose entries are trimmed only when compared. For
				// "Sales, Stock" the names "Sales" and "Stock" become visible and all others
				// hidden.
				String[] names = list==null ? null : list.split("[,]");
			
				String visible = "";
				String hidden = "";
				ObjectField fname = module.getField("mdl_name");
				synchronized(module)
				{
					for (int i=0; i<v.size(); i++)
					{
						// setValues loads one search row into the object's fields, so fname reads
						// the name of that row. This is why the loop must stay inside the
						// synchronized block.
						module.setValues(v.get(i));
						String name = fname.getValue();
						boolean found = list==null;
						for (int j=0; !found && names!=null && j<names.length; j++)
							found = name.equals(names[j].trim());
						String option = "<option value=\"" + name + "\">" + name + "</option>";
						if (found)
							visible += option;
						else
							hidden += option;
					}
				}

				out.println(p.open("Module", module, true, false, false, false, false, false, false, false, false, null, null, "work"));
				out.println(HTMLTool.title(g, module.getDisplay(), module.getIconCode(), null, null, null));
				// The client script moves options between the two lists and keeps each list
				// sorted. On save it stores either the visible names joined by commas or "SHOWALL"
				// when nothing is hidden. It writes that value into the current user's
				// UserSysParam row for the module filter parameter, then updates the link title in
				// the top window and closes the popup.
				out.println(HTMLTool.jsBlock(
"function sortSelect(sel) {" +
  "var a = [];" +
  "for (var i=0; i<sel.options.length; i++) {" +
	"a[i] = [];" +
	"a[i][0] = sel.options[i].value;" +
	"a[i][1] = sel.options[i].text;" +
	"a[i][2] = sel.options[i].selected;" +
  "}" +
  "a.sort();" +
  "for (var i=0; i<sel.options.length; i++)  {" +
	"sel.options[i].value = a[i][0];" +
	"sel.options[i].text = a[i][1];" +
	"sel.options[i].selected = a[i][2];" +
  "}" +
"}" +
"function mdlChooserClick(hide, all) {" +
  "var a = hide ? $(\"#hid\")[0] : $(\"#vis\")[0], b = hide ? $(\"#vis\")[0] : $(\"#hid\")[0];" +
  "for (var i=0; i<b.options.length; i++) {" +
	"if (all || b.options[i].selected) {" +
	  "var o = document.createElement('option');" +
	  "o.text = b.options[i].text;" +
	  "o.value = b.options[i].value;" +
	  "a.options[a.options.length] = o;" +
	  "b.remove(i--);" +
	"}" +
  "}" +
  "sortSelect(a);" +
"}" +
"function mdlChooserSave() {" +
  "var v = $(\"#vis\")[0], h = $(\"#hid\")[0], list=\"\", title=\"\";" +
  "if (h.options.length==0) {" +
	"list = \"SHOWALL\";" +
	"title = \"" + g.T("SHOWALL") + "\";" +
  "}" +
  "else for (var i=0; i<v.options.length; i++) {" +
	"if (i>0) { list += \",\"; title += \"\\n\"; }" +
	"list  += v.options[i].value;" +
	"title += v.options[i].value;" +
  "}" +
  "var p = Lanvono.Application.getBusinessObject(\"UserSysParam\", \"web_UserSysParam\");" +
  "p.search(function() {" +
	"if (p.list.length>0) {" +
	  "var item = p.list[0];" +
	  "item.usp_value = list;" +
	  "p.update(function() {" +
		"var a = getTop().$('#a_mdlchooser')[0];" +
		"if (a) a.title = title;" +
		"mdlChooserClose();" +
	  "}, item);" +
	"}" +
  "},{usp_user_id: " + g.getUserUniqueId() + ",usp_param_id__sys_code: \"" + SystemParameters.MODULE_FILTER + "\"});" +
"}" +
"function mdlChooserClose() {" +
  "getTop().Lanvono.UI.popupClose(null,null,'ui_mdlchooser');" +
"}" +
"function mdlChooserReload() {" +
  "document.location.reload(true);" +
"}"));
				// "vis" and "hid" are the element ids that the script above looks up, so renaming
				// them here breaks the chooser buttons.
				out.println("<table><tr><td><p>" + g.T("SHOW") + "</p><select multiple size=\"12\" id=\"vis\" style=\"width:150px\">" + visible + "</select></td>" +
					"<td style=\"text-align:center; width:40px; vertical-align:middle;\"><p>&nbsp;</p>" +
					"<img class=\"button\" src=\"" + HTMLTool.getIconURL(g, "player/right") + "\" onclick=\"mdlChooserClick(true,false);\" /><br/>" +
					"<img class=\"button\" src=\"" + HTMLTool.getIconURL(g, "player/left") + "\" onclick=\"mdlChooserClick(false,false);\" /><br/><br/>" +
					"<img class=\"button\" src=\"" + HTMLTool.getIconURL(g, "player/right2") + "\" onclick=\"mdlChooserClick(true,true);\" /><br/>" +
					"<img class=\"button\" src=\"" + HTMLTool.getIconURL(g, "player/left2") + "\" onclick=\"mdlChooserClick(false,true);\" /><br/>" +
					"</td><td><p>" + g.T("HIDE") + "</p><select multiple size=\"12\" id=\"hid\" style=\"width:150px\">" + hidden + "</select></td></tr>" +
					"<tr><td colspan=\"3\" style=\"text-align:center;\">" +
					"<input class=\"button\" type=\"button\" value=\"" + g.T("SAVE") + "\" onclick=\"mdlChooserSave();\" />&nbsp;" +
					"<input class=\"button\" type=\"button\" value=\"" + g.T("RELOAD") + "\" onclick=\"mdlChooserReload();\" />&nbsp;" +
					"<input class=\"button\" type=\"button\" value=\"" + g.T("CLOSE") + "\" onclick=\"mdlChooserClose();\" /></td></tr>" +
					"</table>");
			
				out.println(p.close());
			}
			else if ("footer".equals(type))
			{
				ServletTool.setHTTPHeadersForHTML(request, response);
				response.getWriter().println(p.displayFooter());
			}
			else if ("menu".equals(type))
			{
				ServletTool.setHTTPHeadersForHTML(request, response);
				response.getWriter().println(p.displayMenuZone(params.getParameter("style"), params));
			}
			else if ("extra".equals(type))
			{
				ServletTool.setHTTPHeadersForHTML(request, response);
				response.getWriter().println(p.displayExtraZone());
			}
			else if ("extrapreferences".equals(type))
			{
				ServletTool.setHTTPHeadersForHTML(request, response);
				PrintWriter out = response.getWriter();
				// With reload=true the branch returns the refreshed extra zone followed by a call
				// that runs its onload functions. No chooser is rendered in that case.
				if (params.getBooleanParameter("reload", false))
				{
					ServletTool.processContent(p.displayExtraZone()+HTMLTool.jsBlock("run_onload_functions();"), out, request, response);
					return;
				}
				// When the user's data has m_extra false, nothing is written after the headers.
				if (!g.getData().m_extra) return;
				List<com.lanvono.util.WebZone> zones = g.getWebZones("EXTRA");
				if (zones != null)
				{
					String pref = params.getParameter("pref");
					String save = params.getParameter("save");
					// pref=extra stores the posted list as the extra-zone preference, but only
					// when the grant has a home. That request writes no HTML.
					if ("extra".equals(pref) && g.getHome()!=null)
						g.setPreferenceExtra(save);
					else
					{
						List<String> prefs = g.getPreferenceExtra().getVisible();
			
						String visible = "";
						String hidden  = "";
						// With no saved preferences, every EXTRA zone is shown in its declared
						// order and the hidden list stays empty.
						if (Tool.isEmpty(prefs))
						{
							for (int i=0; i<zones.size(); i++)
							{
								com.lanvono.util.WebZone zone = zones.get(i);
								visible += "<option value=\"" + zone.getName() + "\">" + zone.getTitle(g) + "</option>";
							}
						}
						else
						{
							// Saved names set the order of the visible list. A trimmed name that
							// matches no zone is skipped.
							for (int i=0; i<prefs.size(); i++)
							{
								String name = prefs.get(i).trim();
								com.lanvono.util.WebZone zone = null;
								for (int j=0; zone==null && j<zones.size(); j++)
									if (zones.get(j).getName().equals(name)) zone = zones.get(j);
								if (zone!=null) visible += "<option value=\"" + zone.getName() + "\">" + zone.getTitle(g) + "</option>";
							}
							// A zone whose name is not in the preferences goes to the hidden list.
							// Each zone therefore lands in exactly one of the two lists.
							for (int i=0; i<zones.size(); i++)
							{
								com.lanvono.util.WebZone zone = zones.get(i);
								boolean found = false;
								for (int j=0; !found && j<prefs.size(); j++)
									found = prefs.get(j).trim().equals(zone.getName());
								if (!found) hidden += "<option value=\"" + zone.getName() + "\">" + zone.getTitle(g) + "</option>";
							}
						}
			
						String[] js = { HTMLTool.getRoot()+"/scripts/extraprefs.js" };
						out.println(p.open("Extra", null, true, false, false, false, false, false, false, false, false, null, js, "work"));
						out.println(HTMLTool.title(g, "Extra", "wkfform", null, null, null));
						
						// extraPrefsURL and the chooser functions wired to the buttons are used by
						// the extraprefs.js script loaded through the page open call above.
						out.println(HTMLTool.jsBlock("var extraPrefsURL = \"" + HTMLTool.getExtraPreferencesURL(null) + "\";") +
							"<table><tr><td><p>" + g.T("SHOW") + "</p><select multiple size=\"12\" id=\"vis\" style=\"width:150px\">" + visible + "</select></td>" +
							"<td style=\"text-align:center; width:40px; vertical-align:middle;\"><p>&nbsp;</p>" +
							"<img class=\"button\" src=\"" + HTMLTool.getIconURL(g, "player/right") + "\" onclick=\"chooserClick(true,false);\" /><br/>" +
							"<img class=\"button\" src=\"" + HTMLTool.getIconURL(g, "player/left") + "\" onclick=\"chooserClick(false,false);\" /><br/><br/>" +
							"<img class=\"button\" src=\"" + HTMLTool.getIconURL(g, "player/right2") + "\" onclick=\"chooserClick(true,true);\" /><br/>" +
							"<img class=\"button\" src=\"" + HTMLTool.getIconURL(g, "player/left2") + "\" onclick=\"chooserClick(false,true);\" /><br/><br/>" +
							"<img class=\"button\" src=\"" + HTMLTool.getIconURL(g, "player/up") + "\" onclick=\"chooserUpDown(-1);\" /><br/>" +
							"<img class=\"button\" src=\"" + HTMLTool.getIconURL(g, "player/down") + "\" onclick=\"chooserUpDown(1);\" /></td>" +
							"<td><p>" + g.T("HIDE") + "</p><select multiple size=\"12\" id=\"hid\" style=\"width:150px\">" + hidden + "</select></td></tr>" +
							"<tr><td colspan=\"3\" style=\"text-align:center;\">" +
							"<input class=\"buttonaction\" type=\"button\" value=\"" + g.T("SAVE") + "\" onclick=\"chooserSave();\" />&nbsp;" +
							"<input class=\"button\" type=\"button\" value=\"" + g.T("RELOAD") + "\" onclick=\"chooserReload();\" />&nbsp;" +
							"<input class=\"button\" type=\"button\" value=\"" + g.T("RESTORE") + "\" onclick=\"chooserSave(true);\" />&nbsp;" +
							"<input class=\"button\" type=\"button\" value=\"" + g.T("CLOSE") + "\" onclick=\"chooserClose();\" /></td></tr>" +
							"</table>");
			
						out.println(p.close());
					}
				}
			}
			else if ("home".equals(type))
			{
				// Without a valid licence the home page is replaced by the licence error page.
				if (License.isLicensed())
				{
					Application.registerTestCaseStep(g, params);
					
					// Scope set on command line?
					String direct = params.getParameter("direct");
					// A non-empty direct parameter short-circuits everything else with a redirect
					// to that value.
					if (!Tool.isEmpty(direct)) { redirect(request, response, direct); return; }

					// Custom dispositions
					Disposition disp = g.getDispositionDefinition();
					String content = disp != null ? disp.displayHome(params) : null;
					if (!Tool.isEmpty(content))
					{		
						// "REDIRECT:" is nine characters long, so substring(9) keeps only the
						// target. For example "REDIRECT:/ui/view" redirects to "/ui/view".
						if (content.startsWith("REDIRECT:"))
						{
							redirect(request, response, content.substring(9));
							return;
						}
						
						ServletTool.setHTTPHeadersForHTML(request, response);
						response.getWriter().println(content);
						return;
					}

					// The default home content can also ask for a redirect with the same prefix.
					// That check happens before any header is written.
					content = p.getObjectView().displayHome(params, p.getNavigator());
					
					if (content.startsWith("REDIRECT:"))
					{
						redirect(request, response, content.substring(9));
						return;
					}

					ServletTool.setHTTPHeadersForHTML(request, response);
					PrintWriter out = response.getWriter();
					ServletTool.processContent(content, out, request, response);
				}
				else
				{
					ServletTool.setHTTPHeadersForHTML(request, response);
					response.getWriter().println(License.errorPage(g));
				}
			}
			else if ("view".equals(type))
			{
				Application.registerTestCaseStep(g, params);
				
				ServletTool.setHTTPHeadersForHTML(request, response);
				
				PrintWriter out = response.getWriter();
				// The view page opens with every optional feature flag set, and chart support is
				// enabled only when the object view reports that these parameters use charts.
				out.println(p.open("View", null, true, true, true, true, true, true, true, true, p.getObjectView().useCharts(params), null, null, "work"));

				String content = p.getObjectView().displaySimpleView(params, p.getNavigator());
				ServletTool.processContent(content, out, request, response);
				out.println(p.close());
			}
			else if ("zone".equals(type))
			{
				ServletTool.setHTTPHeadersForHTML(request, response);
				
				PrintWriter out = response.getWriter();
				// Every OTHER zone whose order equals the order parameter (default 0) is rendered,
				// so two zones sharing an order are both written.
				int order = params.getIntParameter("order", 0);
				boolean embedded = params.getBooleanParameter("embedded", false);
				
				List<com.lanvono.util.WebZone> zones = g.getWebZones("OTHER");
				for (int i=0; zones!=null && i<zones.size(); i++)
				{
					com.lanvono.util.WebZone zone = zones.get(i);
					if (order==zone.getOrder())
					{					
						String title = zone.getTitle(g);
						// An empty title is treated as absent, so no title bar is drawn. The icon
						// falls back to "url" when the zone's icon URL is empty.
						if (title.length() == 0) title = null;
	
						String icon = HTMLTool.getIconURL(g, zone.getIcon());
						if (Tool.isEmpty(icon)) icon = null;
						
						// A standalone zone gets a full page wrapper. An embedded zone is wrapped
						// in a collapsible area with the id "other_" plus the zone name, using the
						// zone's collapse settings.
						if (!embedded)
						{
							out.println(p.open(title, null, true, false, false, false, false, false, false, false, false, null, null, "work"));
							if (title!=null) out.println(HTMLTool.title(g, Tool.toHTML(title), icon!=null ? icon : "url", null, null, null));
						}
						else
						{
							out.println(HTMLTool.openSimpleArea(g, null, "other_"+zone.getName(), title, zone.getCollapsible(), zone.getDefaultCollapsed(), 0, null, true)+"<p>");
						}

						String url = zone.getURL(g);
						if (!Tool.isEmpty(url)) out.println(HTMLTool.urlBlock(url));
						else out.println(zone.getContent(g));

						if (!embedded)
						{
							out.println(p.close());
						}
						else
						{
							out.println("</p>" + HTMLTool.closeSimpleArea());
						}
					}
				}
			}
			else if ("indexsearch".equals(type))
			{
				Application.registerTestCaseStep(g, params);
				
				ServletTool.setHTTPHeadersForHTML(request, response);
				PrintWriter out = response.getWriter();
				String mode = params.getParameter("mode");
				String search = params.getParameter("search");
				String title = params.getParameter("title");
				// The page wrapper is added when the title parameter is missing or true. Any other
				// value returns the bare index output so it can be inserted into another page.
				boolean btitle = Tool.isEmpty(title) || Tool.isTrue(title);
				String t = p.getObjectIndex().display(search, mode, btitle, params, p.getNavigator());
				if (btitle)
				{
					out.println(p.open("Index", null, true, false, false, false, false, false, false, false, false, null, null, "work"));
					out.println(t);
					out.println(p.close());
				}
				else
				{
					out.println(t);
				}
			}
			else if ("treeview".equals(type))
			{
				ServletTool.setHTTPHeadersForHTML(request, response);
				response.getWriter().println(ServletTool.getTreeview(request, response).display(params));
			}
			else if ("undoredo".equals(type))
			{
				ServletTool.setHTTPHeadersForHTML(request, response);
				PrintWriter out = response.getWriter();
				// patch=true returns the gadget form built from the request. Otherwise the full
				// undo/redo display for the grant is returned.
				if (params.getBooleanParameter("patch", false))
					out.print(ObjectUndoRedo.displayGadget(g, request));
				else
					out.print(ObjectUndoRedo.display(g));
			}
			else if ("news".equals(type))
			{
				ServletTool.setHTTPHeadersForHTML(request, response);
				PrintWriter out = response.getWriter();
				String output = params.getParameter("output");
				if (Tool.isEmpty(output))
				{
					// Without an output parameter, a client-side ticker is emitted, and it loads
					// the news asynchronously. zoneid defaults to a random ten-character string.
					String zoneId = params.getParameter("zoneid", Tool.randomString(10));
					// The zone id is written into JS and HTML, keep only identifier characters
					if (zoneId != null) zoneId = zoneId.replaceAll("[^\\w-]", "");
					
					out.println(HTMLTool.jsBlock(
"Lanvono.Application.getNews(function(n) {" +
  "var c = $(\"#news_" + zoneId + "\");" +
  "if (n && n.length > 0) {" +
	"var t = new Lanvono.UI.ticker(c, 5000);" +
	"for (var i = 0; i < n.length; i++) t.append(Lanvono.UI.news(n[i]));" +
	"t.start();" +
  "} else {" +
	"c.append($(\"<p/>\").append(\"" + Tool.toJS(g.T("NO_DATA")) + "\"));" +
  "}" +
"}, { inlineImages: true });") + 
					"<div id=\"news_" + zoneId + "\" class=\"news\"></div>" +
					"<div class=\"newsrss\"><a href=\"" + HTMLTool.getRSSURL(null) + "\" target=\"_blank\"><img class=\"icon\" src=\"" + HTMLTool.getIconURL(g, "rss") + "\"></a></div>");
				}
				else
				{
					// Access to WebNews is granted for this request only when the user lacks it,
					// and removed at the end of the branch. This leaves the user's rights as they
					// were.
					boolean access = g.accessObject("WebNews");
					if (!access) g.addAccessObject("WebNews");
					ObjectDB news = g.getObject("web_WebNews", "WebNews");
					if (news != null)
					{
						news.resetFilters();
						// The two filters keep only items already published (date at or before
						// now) and not yet expired (expiry at or after now).
						String now = Tool.getCurrentDateTime();
						news.getField("nws_date").setFilterDateMax(now);
						news.getField("nws_expdate").setFilterDateMin(now);
						// The search is run here so that the object's toRSS or toHTML method,
						// called through invokeMethod, renders the current rows.
						news.search(false);
						try
						{
							if ("rss".equals(output))
							{
								// output=rss switches the headers to XML. Any other non-empty
								// output value produces HTML.
								ServletTool.setHTTPHeadersForXML(request, response);
								String rss = (String)news.invokeMethod("toRSS", null, null);
								if (rss!=null) out.println(rss);
							}
							else
							{
								String html = (String)news.invokeMethod("toHTML", null, null);
								if (html!=null) out.println(html);
							}
						}
						catch (Exception e)
						{
							// Any failure of the rendering method prints the translated NO_DATA
							// text instead of an error.
							out.println(g.T("NO_DATA"));
						}
					}
					if (!access) g.delAccessObject("WebNews");
				}
			}
			else if ("calculator".equals(type))
			{
				ServletTool.setHTTPHeadersForHTML(request, response);
				PrintWriter out = response.getWriter();

				// The initial value defaults to "0" and is converted from the user's language
				// format into the service number format before it fills the result field.
				String value = params.getParameter("value", "0");
				value = Tool.toServiceFloat(value, g.getLang());
				
				out.println(p.open("", null, true, false, false, false, false, false, false, false, false, null, null, "work"));
				
				// The calculator id is written into JS code, keep only word characters
				out.println(HTMLTool.jsBlock(
"var calculator = (window.parent ? window.parent.Lanvono.calculators[" + String.valueOf(params.getParameter("id", "0")).replaceAll("\\W", "") + "] : null);" +
"function default_escpressed() {" +
  "if (calculator) window.parent.closePopupDiv(getFormPopupId(calculator.form_name, calculator.popup_name));" +
"}" +
"function set_target_value(bClose) {" +
  "if (calculator) window.parent.setFieldValue(calculator.target_name, document.calc_form.RESULT.value, calculator.form_name);" +
  "if (bClose) default_escpressed();" +
"}") +
"<form name=\"calc_form\"/><table><tr>" +
"<td colspan=\"5\"><input type=\"text\" name=\"RESULT\" size=\"25\" value=\"" + value + "\"></td></tr>" +
"<tr><td><input type=\"button\" class=\"button\" value=\" 7 \" onclick=\"document.calc_form.RESULT.value += '7'\"></td><td><input type=\"button\" class=\"button\" value=\" 8 \" oncLick=\"document.calc_form.RESULT.value += '8'\"></td><td><input type=\"button\" class=\"button\" value=\" 9 \" onclick=\"document.calc_form.RESULT.value += '9'\"></td><td><input type=\"button\" class=\"button\" value=\" C \" onclick=\"document.calc_form.RESULT.value = ''\"></td><td><input type=\"button\" class=\"button\" value=\"Ok\"  onclick=\"document.calc_form.RESULT.value = eval(document.calc_form.RESULT.value); set_target_value(true);\"></td></tr>" +
"<tr><td><input type=\"button\" class=\"button\" value=\" 4 \" onclick=\"document.calc_form.RESULT.value += '4'\"></td><td><input type=\"button\" class=\"button\" value=\" 5 \" oncLick=\"document.calc_form.RESULT.value += '5'\"></td><td><input type=\"button\" class=\"button\" value=\" 6 \" onclick=\"document.calc_form.RESULT.value += '6'\"></td><td><input type=\"button\" class=\"button\" value=\" + \" onclick=\"document.calc_form.RESULT.value += '+'\"></td><td><input type=\"button\" class=\"button\" value=\" - \" onclick=\"document.calc_form.RESULT.value += '-'\"></td></tr>" +
"<tr><td><input type=\"button\" class=\"button\" value=\" 1 \" onclick=\"document.calc_form.RESULT.value += '1'\"></td><td><input type=\"button\" class=\"button\" value=\" 2 \" oncLick=\"document.calc_form.RESULT.value += '2'\"></td><td><input type=\"button\" class=\"button\" value=\" 3 \" onclick=\"document.calc_form.RESULT.value += '3'\"></td><td><input type=\"button\" class=\"button\" value=\" * \" onclick=\"document.calc_form.RESULT.value += '*'\"></td><td><input type=\"button\" class=\"button\" value=\" / \" onclick=\"document.calc_form.RESULT.value += '/'\"></td></tr>" +
"<tr><td><input type=\"button\" class=\"button\" value=\" 0 \" onclick=\"document.calc_form.RESULT.value += '0'\"></td><td><input type=\"button\" class=\"button\" value=\" . \" onclick=\"document.calc_form.RESULT.value += '.'\"></td><td><input type=\"button\" class=\"button\" value=\" = \" onclick=\"document.calc_form.RESULT.value = eval(document.calc_form.RESULT.value)\"></td><td><input type=\"button\" class=\"button\" value= \"(\" onclick=\"document.calc_form.RESULT.value += '('\"></td><td><input type=\"button\" class=\"button\" value= \")\" onclick=\"document.calc_form.RESULT.value += ')'\"></td></tr>" +
"</table></form>");
				out.println(p.close());
			}
			else if ("javadoc".equals(type))
			{
				// The format defaults to json, and any other value leads to the redirect branch
				// below.
				String fmt = params.getParameter("format", "json").toLowerCase();
				String cls = params.getParameter("class");
				String pkg = params.getParameter("package");
		
				if ("json".equals(fmt))
				{
					ServletTool.setHTTPHeadersForJSON(request, response);
					ServletOutputStream out = response.getOutputStream();
					// The document name is "pkg.cls" when both are given, "package-pkg" for a
					// package alone, the class name alone, or "packages" when neither parameter is
					// present.
					String doc = "packages";
					if (pkg != null && cls != null) doc = pkg + "." + cls;
					else if (pkg != null) doc = "package-" + pkg;
					else if (cls != null) doc = cls;
					byte[] info = isDocName(doc) ? Tool.readStaticResource("docs/" + doc + ".json") : null;
					// An invalid name, a missing resource or an empty resource all produce a JSON
					// object with an "error" member. Because of this the response stays valid
					// JSON.
					if (info == null || Tool.isEmpty(info))
					{
						out.write((new JSONObject()).put("error", "Unable to get information for "+doc).toString().getBytes());
					}
					else
						out.write(info);
					out.flush();
				}
				else
				{
					ServletTool.setHTTPHeaders(request, response);
					// Given both values, they are merged into one qualified class name. A lone
					// class name is resolved through the script interpreter, and the resolved
					// class's full name is used when a class is found.
					if (!Tool.isEmpty(cls) && !Tool.isEmpty(pkg))
					{
						cls = pkg+"."+cls;
						pkg = null;
					}
					else if (!Tool.isEmpty(cls))
					{
						Class<?> c = ScriptInterpreter.findClass(cls);
						if (c != null) cls = c.getName();
					}
					HashMap<String, Object> jp = new HashMap<String, Object>();
					if (!Tool.isEmpty(cls)) jp.put("class", cls);
					if (!Tool.isEmpty(pkg)) jp.put("package", pkg);
					jp.put("nav", "hide");
					// The redirect carries the class and package only when they are non-empty, and
					// always adds nav=hide.
					response.sendRedirect(HTTPTool.append(HTMLTool.getExternalObjectURL("Javadoc"), jp));
				}
			}
			else if (isAbout)
			{
				ServletTool.setHTTPHeadersForHTML(request, response);			
				PrintWriter out = response.getWriter();	
				out.println(p.open("Simplicit&eacute;&reg;", null, true, false, false, false, false, false, false, false, false, null, null, "work"));
				
				// Pressing escape closes the about window.
				out.println(HTMLTool.jsBlock("function default_escpressed() { window.close(); }"));
				out.println("" +
					"<p style=\"text-align: center;\">" +
						"<img src=\"" + HTMLTool.getRoot() + "/images/image/lanvono.png\" style=\"max-width: 100%;\"/><br/><br/>" +
						"<span style=\"font-size: 20px;\">Simplicit&eacute;&reg; version&nbsp;" + Globals.getPlatformVersion() + "</span><br/><br/>" +
						"<img class=\"icon\" src=\"" + HTMLTool.getIconURL(g, "url") + "\">&nbsp;" +
						"<a href=\"http://www.vendor.example\" target=\"_blank\">www.vendor.example</a><br/>" +
						"<img class=\"icon\" src=\"" + HTMLTool.getIconURL(g, "email") + "\">&nbsp;" +
						"<a href=\"mailto:contact@vendor.example\" target=\"_blank\">contact@vendor.example</a><br/><br/>" +
						"By using Simplicit&eacute;&reg; you agree with the <a href=\"https://www.vendor.example/resources/license.md\" target=\"_blank\">Simplicit&eacute;&reg; General Licence Terms</a> completed by your Special Terms ." +
						"<br/><br/>By using the Simplicit&eacute;&reg; evaluation sandbox service you also agree with these specific <a href=\"https://www.vendor.example/resources/sandbox/termsandconditions.md\" target=\"_blank\">terms and conditions</a>." +
						"<br/><br/>&copy; Copyright Acme Vendor 2006 - 2016. All rights reserved.<br/>" +
						"Simplicit&eacute; and the Simplicit&eacute; logo are trademarks of <b>Acme Vendor</b>.<br/>" +
						"Other names may be trademarks of their respective owners.<br/><br/>" +
						"Simplicit&eacute;&reg; includes third party components, please refer to this <a href=\"https://www.vendor.example/resources/thirdparty/index.md\" target=\"_blank\">this document</a> for details." +
					"</p>"
				);

				out.println(p.close());
			}
			else
			{
				// An unknown component ends in the NotFoundException handler below and is answered
				// with 404.
				throw new NotFoundException("Unkown component: "+type);
			}
		}
		catch (InactiveUserException e)
		{
			// The three session and licence-limit errors are not logged. Each one redirects to its
			// own error page.
			redirect(request, response, HTMLTool.getErrorURL("ERR_INACTIVE_USER"));
		}
		catch (MaxSessionsReachedException e)
		{
			redirect(request, response, HTMLTool.getErrorURL("ERR_MAX_SESSION"));
		}
		catch (MaxUsersReachedException e)
		{
			redirect(request, response, HTMLTool.getErrorURL("ERR_MAX_USER"));
		}
		catch (NotFoundException e)
		{
			AppLog.error(getClass(), "service", e.getMessage(), e, g);
			// The response is reset before the plain-text error is sent, so partial HTML already
			// buffered is discarded. Content already committed to the client cannot be taken back.
			ServletTool.reset(response, false);
			send(request, response, MIME_TXT, e.getMessage(), 404);	
		}
		catch (Exception e)
		{
			AppLog.error(getClass(), "service", e.getMessage(), e, g);
			ServletTool.reset(response, false);
			// Any other failure becomes a 500 whose body is the exception message.
			send(request, response, MIME_TXT, e.getMessage(), 500);
		}
		finally
		{
			// Monitoring runs on every exit, including early returns and errors. params is null
			// here when the failure happened before the parameters were built.
			Application.monitoring(params);
		}
	}
}
