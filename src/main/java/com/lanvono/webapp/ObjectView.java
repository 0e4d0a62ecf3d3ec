/*
 * Builds the HTML for home pages and configured views by expanding each "[AREA:...]" marker in a
 * view's evaluated template into the content of the matching view item. displayHome and
 * displaySimpleView pick the View to show and pass it to display, which walks the markers;
 * getContent then dispatches on the item type to the link, search, graph, crosstab, print-template
 * and external builders. getItemObject and getObjectInstance resolve the ObjectDB instance behind
 * an item, keyed by home or panel and ajax context. Every instance method reads the HTMLPage
 * stored by init, so init must run first.
 */
package com.lanvono.webapp;

import com.lanvono.util.AppLog;
import com.lanvono.util.Grant;
import com.lanvono.util.Link;
import com.lanvono.util.Message;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.PredefinedSearch;
import com.lanvono.util.Tool;
import com.lanvono.util.View;
import com.lanvono.util.exceptions.ScriptException;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.webapp.tools.ServletParameters;
import com.lanvono.webapp.tools.ServletTool;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * {@link View} navigation panel
 */
public class ObjectView implements Serializable {
	private static final long serialVersionUID = 1L;

	/** HTML page */
	protected HTMLPage m_html = null;
	
	/**
	 * Initialization
	 * @param h HTML page
	 */
	public void init(HTMLPage h) {
		// Stores the page whose grant, translations and sub-renderers are used by every instance
		// method; until this runs, m_html is null and those methods fail.
		m_html = h;
	}
	
	/**
	 * Flag indicating if charts (crosstabs, graphs and external items) are used in views
	 * @param params embedding page parameters
	 * @return useCharts flag indicating if charts are used
	 */
	public boolean useCharts(ServletParameters params) {
		// Charts are off unless HTML_CHARTS is set. With no view parameter or an unknown view
		// name, the answer is true, since the view's items cannot be checked.
		if (m_html.getGrant().getFlagParameter("HTML_CHARTS", false)) {
			String vname = params.getParameter("view");
			if (vname == null) return true;
			View view = m_html.getGrant().getView(vname);
			if (view == null) return true;
			boolean found = false;
			List<View.Item> items = view.getItems();
			// Stops at the first crosstab, graph or external item. For example, a view made only
			// of search items gives false.
			for (int i = 0; !found && i < items.size(); i++) {
				char t = items.get(i).getType();
				found = (t == View.VIEW_CROSSTAB || t == View.VIEW_GRAPH || t == View.VIEW_EXTERN);
			}
			return found;
		}
		return false;
	}

	/**
	 * Display home page
	 * @param params embedding page parameters
	 * @param nav navigator
	 * @return String html content
	 */
	public String displayHome(ServletParameters params, Navigator nav) {
		Grant g = m_html.getGrant();

		String content = null;
		String icon = null;
		String title = null;

		// An empty view parameter is treated as absent, so only the default-home attempts below
		// run.
		String view = params.getParameter("view");
		if (Tool.isEmpty(view)) view = null;

		// View try
		if (content == null && view != null) {
			View home = g.getView(view);
			if (home != null) {
				icon = home.getIcon();
				title = home.getDisplay(g.getLang());
				// The railway is reset before the home entry is added, so the path starts over at
				// this view.
				nav.resetRailway(); // Remove previous path if any
				nav.add(Navigator.HOME + "?view=" + view, title);
				content = display(home, null, params, null, nav, true);
			}
		}

		// Default 1st home try
		if (content == null) {
			View home = g.getHome();
			if (home == null) {
				// With no current home, the first listed home page is tried. If changing scope to
				// it succeeds, the page is reloaded from the top frame instead of rendering
				// content, and the later rendering finds content holding only that script.
				List<String> homes = g.getHomePages();
				if (!Tool.isEmpty(homes)) {
					home = g.getView(homes.get(0));
					if (home != null && g.changeScope(home.getName())) content = HTMLTool.jsBlock("getTop().document.location.reload(true);");
				}
			} else {
				nav.resetRailway(); // Remove previous path if any
				nav.add(Navigator.HOME, m_html.T("HOME"));
				content = display(home, null, params, null, nav, true);
				icon = home.getIcon();
				title = home.getDisplay(g.getLang());
			}
		}
		
		// Redirect
		if (content != null && content.startsWith("REDIRECT:")) return content;
		
		// Standard display
		final StringBuilder html = new StringBuilder();
		// The fallback title is set before escaping, so both a view title and the translated HOME
		// label are HTML-escaped.
		if (Tool.isEmpty(title)) title = g.T("HOME");
		title = Tool.toHTML(title);
		html.append(m_html.open(title, null, true, true, true, true, false, true, true, true, useCharts(params), null, HTMLPage.markdownJS(), "work"));
		if (g.getFlagParameter("HOME_TITLE", true)) {
			// Reload button on the bookmarkable home URL
			if (Tool.isEmpty(icon)) icon = "home";
			// The reload button points to the bookmarkable home URL. It carries the view parameter
			// URL-encoded when one was given, otherwise no parameter.
			final String reload = HTMLTool.imageJS("home", "reload", g.T("RELOAD"), HTMLTool.getIconURL(g, "reload"), "document.location.replace('" + HTMLTool.getHomeURL(view != null ? "view=" + encodeParam(view) : "") + "');", 1);
			html.append(HTMLTool.title(g, title + "&nbsp;" + reload, icon, null, null, null));
		}
		if (ServletTool.isIEMaxVersion(params.getUserAgent(), 10))  html.append(HTMLTool.winIEWarning());
		html	.append(content == null ? "" : content)
				.append(HTMLTool.jsBlock(Application.refreshUndoRedo(g)))
				.append(HTMLTool.jsIncludes(HTMLTool.markdownJS()))
				.append(g.getFlagParameter("USE_FILEEDITOR", true) ? HTMLTool.jsIncludes(HTMLTool.aceJS(), "UTF-8") : "")
				.append(m_html.close());
		return html.toString();
	}

	/**
	 * URL-encodes a parameter value as UTF-8, returning an empty string if that encoding is
	 * reported as unsupported.
	 */
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	/**
	 * Display page for simple view
	 * @param params embedding page parameters
	 * @param nav navigator
	 * @return String html content
	 */
	public String displaySimpleView(ServletParameters params, Navigator nav) {
		String vname = params.getParameter("view");
		// Without a view parameter nothing is rendered. An unknown name gives a null view, which
		// display turns into an empty string.
		if (vname == null) return "";
		View view = m_html.getGrant().getSimpleView(vname);
		return display(view, null, params, null, nav, true);
	}

	/**
	 * Display a view
	 * @param view
	 * @param parentId
	 * @param params embedding page parameters
	 * @param parent
	 * @param nav navigator
	 * @param bHome boolean is home
	 * @return String html content
	 */
	public String display(View view, String parentId, ServletParameters params, ObjectDB parent, Navigator nav, boolean bHome) {
		// Starts empty so that a failed template evaluation below leaves no markers to expand and
		// returns only any message.
		String template = "";
		if (view == null) return "";
		// Locks the view because item title visibility is temporarily changed during rendering and
		// must not be seen by another thread rendering the same view.
		synchronized (view) {
			if (!view.isFormEmbedded() && view.isCollapsed()) return "";
			try {
				template = m_html.getGrant().prepareExpression(view.getTemplate(), "", true, false);
			} catch (Exception e) {
				// Expression (VTL or ScriptLet template) evaluation error
				AppLog.error(getClass(), "display", "View " + view.getName() + ": template evaluation error", e, m_html.getGrant());
			}
			
			// Home rendering skips navigation, since displayHome has already built the railway
			// entry.
			if (!bHome) nav.navigation(view, m_html.getGrant(), params);
			
			int idx1 = template.indexOf("[AREA:");
			int idx2 = template.indexOf("]", idx1);
			String content = null;
			while (idx1 >= 0) {
				// The marker body is "zones[:mode]". For example "[AREA:1,2:-]" gives zones "1,2"
				// and mode "-", which is collapsible and collapsed, while "[AREA:3:=]" gives a
				// single zone that is neither collapsible nor collapsed. With no mode, the area is
				// collapsible and expanded.
				String[] zonesdef = template.substring(idx1 + 6, idx2).split(":");
				String zoneslist = zonesdef[0];
				boolean collapsible = zonesdef.length == 1 || (zonesdef.length > 1 && !"=".equals(zonesdef[1]));
				boolean collapsed = zonesdef.length > 1 && "-".equals(zonesdef[1]);
				String[] zones = zoneslist.split(",");
				// Several zones become a tabbed area. For zones "1,2" the area key is "1_2", and
				// item indexes 0 and 1 get div ids built from "1_2_0" and "1_2_1".
				if (zones.length != 1) {
					String[] titles = new String[zones.length];
					String[] contents = new String[zones.length];
					String areas = "";
					for (int i = 0; i < zones.length; i++) areas += (i > 0 ? "_" : "") + zones[i];
					for (int i = 0; i < zones.length; i++) {
						// Zone numbers are 1-based in templates, while items are 0-based.
						int n = Integer.parseInt(zones[i]) - 1;
						String divId = HTMLTool.getFormAreaId(view.getName(), areas + "_" + n);
						View.Item item = view.getItem(n);
						if (item == null) {
							contents[i] = "";
							continue;
						}
						boolean bTitle = item.isTitleVisible();
						try {
							// Tab titles are built here instead, so each item's own title is
							// hidden while its content renders and restored in finally, even on
							// error.
							item.setTitleVisible(false);
							contents[i] = getContent(view, item, n, parentId, params, parent, nav, bHome, divId + "_c");
							// A redirect from any item ends the whole rendering and is passed up
							// as is.
							if (contents[i].startsWith("REDIRECT")) return contents[i];
							if (item.getType() == View.VIEW_SEARCH) contents[i] = "<div id=\"" + divId + "_c\">" + contents[i] + "</div>";
						} finally {
							item.setTitleVisible(bTitle);
						}
						// Tab titles come from the item's object display name. Search tabs use the
						// item display name when its title is visible and add an empty span to
						// hold the row count. Items without an object have a title only for
						// external and index types, and others stay null.
						ObjectDB obj = getItemObject(m_html.m_grant, item, bHome, parent, false);
						if (obj != null) {
							if (item.getType() == View.VIEW_SEARCH) {
								titles[i] = (item.isTitleVisible() ? item.getDisplay(m_html.getGrant().getLang()) : obj.getDisplay());
								titles[i] += "<span id=\"_count_" + divId + "_c\"></span>";
							} else {
								titles[i] = obj.getDisplay();
							}
						} else if (item.getType() == View.VIEW_EXTERN || item.getType() == View.VIEW_INDEX) {
							titles[i] = item.getDisplay(m_html.getGrant().getLang());
						}
					}
					// The selected tab is remembered per view and area in a grant parameter,
					// defaulting to the first tab.
					int currentIndex = m_html.getGrant().getIntParameter("_VIEWTAB_" + HTMLTool.getFormAreaId(view.getName(), areas), 0);
					content =  HTMLTool.multipleArea(m_html.getGrant(), view.getName(), areas, titles, contents, null, currentIndex, collapsible, collapsed, null, 0, parent);
					template = template.substring(0, idx1) + content + template.substring(idx2 + 1);
				} else {
					int n = Integer.parseInt(zones[0]) - 1;
					String zoneNum = String.valueOf(n);
					String divId = HTMLTool.getFormAreaId(view.getName(), zoneNum);
					View.Item item = view.getItem(n);
					if (item != null) {
						content = getContent(view, item, n, parentId, params, parent, nav, bHome, divId);
						
						if (content.startsWith("REDIRECT")) return content;
						if (item.getType() == View.VIEW_SEARCH) content = "<div id=\"" + divId + "\">" + content + "</div>";
							
						// Only search, crosstab, graph, external and print-template items get a
						// titled, collapsible frame. External and print-template frames also
						// target "work". Other types are inserted bare.
						if (item.getType() == View.VIEW_SEARCH || item.getType() == View.VIEW_CROSSTAB || item.getType() == View.VIEW_GRAPH) {
							content = HTMLTool.simpleArea(m_html.getGrant(), view.getName(), zoneNum + "_area", 
									item.isTitleVisible() ? item.getDisplay(m_html.getGrant().getLang()) : null,
									content, collapsible, collapsed, 0, parent, true);
						} else if (item.getType() == View.VIEW_EXTERN || item.getType() == View.VIEW_PRINTTMPL) {
							content = HTMLTool.simpleArea(m_html.getGrant(), view.getName(), zoneNum + "_area", 
									item.isTitleVisible() ? item.getDisplay(m_html.getGrant().getLang()) : null,
									content, collapsible, collapsed, 0, "work", parent, true);
						}
						template = template.substring(0, idx1) + content + template.substring(idx2 + 1);
					} else {
						content = "";
						// A zone with no item is simply removed from the template.
						template = template.substring(0, idx1) + template.substring(idx2 + 1);
					}
				}
				// The next search starts after the inserted content, so "[AREA:" text produced by
				// an item is never expanded again. After a removed zone, content is empty and the
				// search resumes at the same position.
				idx1 = template.indexOf("[AREA:", idx1 + (content != null ? content.length() : 0));
				idx2 = template.indexOf("]", idx1);
			}
		}
		// A message passed in _msgview is decoded into level, code and extra text and shown above
		// the view. The code is translated and the extra text is added after a colon.
		String msg = params.getParameter("_msgview");
		if (!Tool.isEmpty(msg)) {
			String code = Message.getCode(msg);
			char level = Message.getLevel(msg);
			String addMsg = Message.getAdditionalMessage(null, msg);
			msg = HTMLTool.message(level, (!Tool.isEmpty(code) ? m_html.getGrant().T(code) : "") + (!Tool.isEmpty(addMsg) ? ": " + addMsg : ""), m_html.getGrant());
			return msg + template;
		}
		return template;
	}

	/**
	 * Get content to display
	 * @param view
	 * @param item
	 * @param areaIndex
	 * @param parentId
	 * @param params embedding page parameters
	 * @param parent
	 * @param nav
	 * @param bHome
	 * @param divId
	 * @return String html
	 */
	private String getContent(View view, View.Item item, int areaIndex, String parentId, ServletParameters params, ObjectDB parent, Navigator nav, boolean bHome, String divId) {
		// The type dispatch below starts from the item's raw content, so types without a branch,
		// and link items without a parent, return that content unchanged. Errors are logged with
		// the 1-based area number.
		String content = "";
		if (item != null) {
			try {
				char type = item.getType();
				boolean title = item.isTitleVisible();
				content = item.getContent();
				if (type == View.VIEW_LINK && parent != null) {
					ObjectDB child = getItemObject(m_html.m_grant, item, bHome, parent, false);
					content = getLink(child, content, parentId, params, parent, nav, title);
				} else if (type == View.VIEW_IMAGE) {
					// Image content is a URL whose first "[root]" is replaced by the application
					// root, with the grant's disposition appended as the d parameter.
					content = content.replaceFirst("\\[root\\]", HTMLTool.getRoot());
					content = "<img src=\"" + content + "&d=" + m_html.getGrant().getDisposition() + "\"/>";
				} else if (type == View.VIEW_LOGIN) {
					content = Tool.toHTML(m_html.getGrant().getLogin());
				} else if (type == View.VIEW_SEARCH) {
					ObjectDB o = getItemObject(m_html.m_grant, item, bHome, parent, false);
					content = getSearch(o, content, params, nav, title, bHome, divId, item);
				} else if (type == View.VIEW_DATE) {
					try {
						content = Tool.getHumanReadableDatetime(new Date(), m_html.getGrant().getLang());
					} catch (Exception e) {
						content = "";
					}
				} else if (type == View.VIEW_TIME) {
					try {
						content = Tool.getTimeFormat().format(new Date());
					} catch (Exception e) {
						content = "";
					}
				} else if (type == View.VIEW_LOV_CODE) {
					content = Tool.toHTML(m_html.T(content));
				} else if (type == View.VIEW_EXTERN) {
					String url = content;
					// Non-http content is an expression evaluated to an application URL. It gets
					// the parent object and row id unless it already names an object, plus
					// embedded=true, and is then loaded into a block. Absolute http URLs go into
					// an iframe instead.
					if (!url.startsWith("http")) {
						try {
							content = m_html.getGrant().evalURLExpression(url);
						} catch (ScriptException e) {
							AppLog.error(getClass(), "getContent", "URL expression evaluation error", e, m_html.getGrant());
						}
						if (parent != null && content.indexOf("object=") < 0) content = ServletTool.append(content, "object=" + parent.getName() + "&row_id=" + parentId);
						content = ServletTool.append(content, "embedded=true");
						content = content.replaceFirst("\\[root\\]", HTMLTool.getRoot());
						content = HTMLTool.urlBlock(content, divId + "_content", true);
					} else {
						// The search spec holds the iframe size as "width;height". For example
						// "800;300" gives 800 by 300 pixels, and any other shape falls back to 600
						// by 400.
						String[] dim = item.getSearchSpec().split(";");
						if (dim.length != 2) dim = null;
						String w = dim != null ? dim[0] : "600";
						String h = dim != null ? dim[1] : "400";
						content = "<iframe style=\"width: " + w + "px; height: " + h + "px;\" src=\"" + url + "\" frameborder=\"no\"></iframe>";
					}
				} else if (type == View.VIEW_CROSSTAB) {
					content = getCrosstab(item, areaIndex, content, item.getParams(), parent, params, nav, title, bHome, divId);
				} else if (type == View.VIEW_GRAPH) {
					content = getGraph(item, areaIndex, content, parent, params, nav, title, bHome, divId);
				} else if (type == View.VIEW_PRINTTMPL) {
					content = getPrintTmpl(item, content, parent, params, nav, title, bHome, divId);
				} else if (type == View.VIEW_INDEX) {
					// Index items render the object index using the request's search and mode
					// parameters.
					String mode = params.getParameter("mode");
					String search = params.getParameter("search");
					content = m_html.m_objIndex.display(search, mode, title, params, nav);
				}
			} catch (Exception e) {
				AppLog.error(getClass(), "getContent", "View " + view.getName() + ": content error in AREA " + (areaIndex + 1), e, null);
			}
		}
		return content;
	}

	/**
	 * Get the link
	 * @param child
	 * @param link
	 * @param parentId
	 * @param params embedding page parameters
	 * @param parent
	 * @param nav
	 * @param title
	 * @return String html
	 */
	protected String getLink(ObjectDB child, String link, String parentId, ServletParameters params, ObjectDB parent, Navigator nav, boolean title) {
		// The link is "childName;childField", the child object and its field pointing to the
		// parent. The child is locked because its field filters, inputs and context defaults are
		// changed here. Any failure is logged and yields an empty string.
		if (child != null) {
			synchronized (child) {
				try {
					//Building specific search spec
					String[] src = link.split(";");
					String childName = src[0];
					String childField = src[1];
					// An inaccessible child object or a link marked invisible renders nothing.
					if (!parent.getGrant().accessObject(childName)) return "";// No access to the object
					Link lnk = parent.getLink(childName, childField);
					if (lnk != null && !lnk.isVisible()) return "";
					// Both loops start at index 1, so field 0 is left untouched.
					for (int i = 1; i < child.getFields().size(); i++) {
						ObjectField cf = child.getField(i);
						String cdv = cf.getContextDefaultValue();
						if (cf.getType() == ObjectField.TYPE_ID || !Tool.isEmpty(cdv)) cf.resetFilter(); // Reset filters of type 0 fields and of fields with a context default value
					}
					// Context defaults are cleared first, so only the foreign key set below
					// carries a value into new child records.
					for (int i = 1; i < child.getFields().size(); i++) {
						ObjectField cf = child.getField(i);
						cf.setContextDefaultValue("");
						if (childField.equals(cf.getName()) && "row_metaobject_id".equals(childField)) {
							// Specific processing for dynamic reference (row_metaobject_id)
							String key = parent.getName() + ":" + parentId;
							ObjectField metaobject = child.getDBField(cf.getDisplay());
							cf.setRefSearchSpec("t." + metaobject.getColumn() + "='" + key.replace("'", "''") + "'");
							cf.setRefObjectName(parent.getName());
							cf.setRefTable(parent.getTable());
							metaobject.setContextDefaultValue(key);
						} else
							if (childField.equals(cf.getName()) && !cf.isReferenced()) {
							cf.setFilter(parentId);
							cf.setContextDefaultValue(parentId);
						} else
							if (cf.isReferenced()) {
							ObjectField ref = child.getRootField(cf);
							if (ref != null && childField.equals(ref.getName())) {
								// Value from the parameters, else from the parent field
								String param = params.getParameter(cf.getName());
								if (param == null) param = params.getParameter(cf.getInput());  
								if( param == null ){
									ObjectField pf = child.getParentField(parent, cf);
									if( pf != null ) param = pf.getValue();
								}
								if (!Tool.isEmpty(param)) cf.setContextDefaultValue(param);
							}
						}
					}
					// Stores the parent context under the panel prefix for this child link before
					// the child is rendered.
					if (child.isPanelInstance()) {
						ObjectDB.storeParentContext("panel_", parent, childName, childField, null);
						ObjectField fk = child.getField(childField, false);
						View view = parent.getView(link);
						// An inline link inside an embedded form shows the child as one form
						// instead of a list.
						if (fk != null && lnk != null && lnk.isInline() && view.isFormEmbedded()) {
							ObjectField rowId = child.getRowIdField();
							String input = rowId.getInput();
							// Row id and timestamp inputs are prefixed with the child name so they
							// do not collide with the parent form's inputs of the same names. The
							// finally block restores them even if the search or display fails.
							rowId.setInput(child.getName() + "." + input); // Inputs prefixed by the child object name
							if (child.useTimeStamp()) {
								child.getField("created_by").setInput(child.getName() + ".created_by");
								child.getField("created_dt").setInput(child.getName() + ".created_dt");
								child.getField("updated_by").setInput(child.getName() + ".updated_by");
								child.getField("updated_dt").setInput(child.getName() + ".updated_dt");
							}
							try {
								List<String[]> v = child.search(true);
								// The first matching row is edited in update mode. With no match
								// the default row id is used and the form opens in new mode.
								String id = !v.isEmpty() ? v.get(0)[0] : ObjectField.DEFAULT_ROW_ID;
								params.setParameter("row_id", id);
								// The foreign key input is forced to the parent id, so the child
								// form stays attached to this parent.
								params.setParameter(fk.getInput(), parentId); // Force the parent value
								return ObjectForm.display(v.isEmpty() ? "new" : "update", null, params, child, parent, fk, null, m_html);
							} finally {
								rowId.setInput(input);
								if (child.useTimeStamp()) {
									child.getField("created_by").setInput("created_by");
									child.getField("created_dt").setInput("created_dt");
									child.getField("updated_by").setInput("updated_by");
									child.getField("updated_dt").setInput("updated_dt");
								}
							}
						}
					}
					String action = params.getParameter("action");
					// The request action is reused, defaulting to the list display.
					return ObjectList.display(action == null ? "list" : action, params, child, nav, parent, title, null, m_html, null, null, null);
				} catch (Exception e) {
					AppLog.log("ECORED0001", getClass(), "getLink", "Link error", e);
					return "";
				}
			}
		}
		return "";
	}

	/**
	 * Get the search
	 * @param o
	 * @param json
	 * @param params embedding page parameters
	 * @param nav
	 * @param title
	 * @param bHome
	 * @param divId
	 * @param item
	 * @return String html
	 */
	protected String getSearch(ObjectDB o, String json, ServletParameters params, Navigator nav, boolean title, boolean bHome, String divId, View.Item item) {
		String t = "";
		try {
			// The item's predefined filters are applied to the object before listing. The list
			// renders into divId so the view can refresh it and fill in its count.
			PredefinedSearch.apply(o, item.getFilters(o));
			String action = params.getParameter("action");
			if (action == null) action = "list";
			t = ObjectList.display(action, params, o, nav, null, title, divId, m_html, null, null, null);
		} catch (Exception e) {
			t = "";
			AppLog.log("ECORED0001", getClass(), "getSearch", "Build search error", e);
		}
		return t;
	}

	/**
	 * Get the graph
	 * @param item
	 * @param areaIndex
	 * @param content
	 * @param parent
	 * @param params embedding page parameters
	 * @param nav
	 * @param title
	 * @param home
	 * @param divId
	 * @return String html
	 */
	protected String getGraph(View.Item item, int areaIndex, String content, ObjectDB parent, ServletParameters params, Navigator nav, boolean title, boolean home, String divId) {
		try {
			// Content is "graphName;objectName[;filterField]". With a third part and a parent, the
			// child object is filtered on that field by the parent's row id. A bare name is drawn
			// on the parent, and without a parent the content is returned as is.
			String[] spl = content.split(";");
			if (spl.length > 1) {
				ObjectDB child = getItemObject(m_html.m_grant, item, home, parent, false);
				if (spl.length > 2 && parent != null) child.setFieldFilter(spl[2], parent.getRowId()); // Filter on the parent row ID
				content = m_html.m_objGraph.display("display", child, spl[0], nav, params, title, true, divId);
			} else if (parent != null) {
				content = m_html.m_objGraph.display("display", parent, content, nav, params, title, true, divId);
			}
		} catch (Exception e) {
			AppLog.error(getClass(), "getGraph", "Graphic generation error", e, null);
			content = "";
		}
		return content;
	}

	/**
	 * Get the crosstab
	 * @param item
	 * @param areaIndex
	 * @param content
	 * @param p
	 * @param parent
	 * @param params embedding page parameters
	 * @param nav
	 * @param title
	 * @param home
	 * @param divId
	 * @return String html
	 */
	protected String getCrosstab(View.Item item, int areaIndex, String content, Map<String, String> p, ObjectDB parent, ServletParameters params, Navigator nav, boolean title, boolean home, String divId) {
		try {
			// Same layout as graphs, "crosstabName;objectName[;filterField]". The item's
			// parameters are passed through to the crosstab.
			String[] spl = content.split(";");
			if (spl.length > 1) {
				ObjectDB child = getItemObject(m_html.m_grant, item, home, parent, false);
				if (spl.length > 2 && parent != null) child.setFieldFilter(spl[2], parent.getRowId()); // Filter on the parent row ID
				content = m_html.m_objCrosstab.display(child, spl[0], p, null, params, title, home, divId);
			} else if (parent != null) {
				content = m_html.m_objCrosstab.display(parent, content, p, null, params, title, home, divId);
			}
		} catch (Exception e) {
			AppLog.error(getClass(), "getCrosstab", "Crosstab generation error", e, null);
			content = "";
		}
		return content;
	}

	/**
	 * Get the print template
	 * @param item
	 * @param content
	 * @param parent
	 * @param params embedding page parameters
	 * @param nav
	 * @param title
	 * @param home
	 * @param divId
	 * @return String html
	 */
	protected String getPrintTmpl(View.Item item, String content, ObjectDB parent, ServletParameters params, Navigator nav, boolean title, boolean home, String divId) {
		try {
			// Content is "templateName;objectName" printed on that object. A bare template name is
			// printed on the parent.
			String[] spl = content.split(";");
			if (spl.length > 1) {
				ObjectDB child = getItemObject(m_html.m_grant, item, home, parent, false);
				content = m_html.m_objPrint.display(child, spl[0]);
			} else if (parent != null) {
				content = m_html.m_objPrint.display(parent, spl[0]);
			}
		} catch (Exception e) {
			AppLog.error(getClass(), "getPrintTmpl", "PrintTemmplate generation error", e, null);
			content = "";
		}
		return content;
	}

	/**
	 * Get object instance to be used
	 * @param g
	 * @param item
	 * @param bHome
	 * @param parent
	 * @param ajax
	 * @return ObjectDB object to be used
	 */
	public static ObjectDB getItemObject(Grant g, View.Item item, boolean bHome, ObjectDB parent, boolean ajax) {
		ObjectDB obj = null;
		try {
			char type = item.getType();
			String content = item.getContent();
			String subSearch = item.getSearchSpec();
			// Items after the first position get the position as an instance suffix, so two items
			// on the same object in one view use separate instances.
			int pos = item.getPosition();
			String ext = pos > 1 ? String.valueOf(pos) : null;
			if (type == View.VIEW_LINK) {
				String[] src = content.split(";");
				// For a link with a parent, the suffix becomes the link field instead. For example
				// "Obj;parent_id" gives the suffix "parent_id", so each link to the same child
				// object keeps its own filters.
				if (parent != null && src.length > 1) ext = src[1];
				obj = (src.length > 0 ? getObjectInstance(g, bHome, src[0], ext, subSearch, ajax) : null);
			} else if (type == View.VIEW_SEARCH) {
				String object = item.getParameter("object");
				obj = getObjectInstance(g, bHome, object, ext, subSearch, ajax);
			} else if (type == View.VIEW_CROSSTAB) {
				String[] spl = content.split(";");
				obj = (spl.length > 1 ? getObjectInstance(g, bHome, spl[1], ext, subSearch, ajax) : null);
			} else if (type == View.VIEW_GRAPH) {
				String[] spl = content.split(";");
				obj = (spl.length > 1 ? getObjectInstance(g, bHome, spl[1], ext, subSearch, ajax) : null);
			} else if (type == View.VIEW_PRINTTMPL) {
				String[] spl = content.split(";");
				obj = (spl.length > 1 ? getObjectInstance(g, bHome, spl[1], ext, subSearch, ajax) : null);
			}
		} catch (Exception e) {
			AppLog.error(ObjectView.class, "getItemObject", "Unable to find object", e, null);
		}
		return obj;
	}

	/**
	 * Get object instance to be used
	 * @param g
	 * @param home
	 * @param objName
	 * @param ext
	 * @param subSearch
	 * @param ajax
	 * @return ObjectDB object instance
	 * @throws Exception
	 */
	public static ObjectDB getObjectInstance(Grant g, boolean home, String objName, String ext, String subSearch, boolean ajax) throws Exception {
		// The instance name encodes context. For example home true, ajax false, objName "Obj" and
		// ext "2" give "home_Obj_2", while the panel ajax form without ext gives "panel_ajax_Obj".
		String inst = (home ? "home_" : "panel_") + (ajax ? "ajax_" : "") + objName + (ext != null ? "_" + ext : "");
		ObjectDB obj = g.getObject(inst, objName);
		// The item search spec is ANDed with the object's default spec, "(default) and (item)", or
		// used alone in parentheses. It is rebuilt from the default each time, so repeated calls
		// do not stack conditions.
		if (obj != null && subSearch != null && subSearch.length() > 0) {
			String itemSearch = obj.getSearchSpec(subSearch);
			String objSearch = obj.getDefaultSearchSpec();
			if (objSearch != null && objSearch.length() > 0) {
				obj.setSearchSpec("(" + objSearch + ") and (" + itemSearch + ")");
			} else {
				obj.setSearchSpec("("  + itemSearch + ")");
			}
		}
		return obj;
	}

	/**
	 * Returns the homes HTML code
	 * @param g Grant
	 * @param minimize minimize
	 * @return String HTML
	 */
	public static String displayHomePages(Grant g, boolean minimize) {
		// Renders one clickable tile per known home page, and unknown view names are skipped.
		// Minimized mode shows at most nine tiles and adds More and Reset buttons. Otherwise the
		// tiles are wrapped in a full HTML page with icon, title and help.
		List<String> homes = g.getHomePages();
		if (Tool.isEmpty(homes)) return "";
		final StringBuilder h = new StringBuilder();
		h.append("<div class=\"hprow\">");
		int n = 0;
		int max = 9;
		for (String home: homes) {
			View view = g.getView(home);
			if (view == null) continue;
			String scope = view.getScope();
			// A scope starting with "http" is opened directly. Any other scope switches the main
			// page to this home's scope.
			String url = (scope != null && scope.startsWith("http")) ? scope : HTMLTool.getMainURL("scope=" + home);
			String onclick = "onclick=\"Lanvono.UI.showLoading({ callback: function() { getTop().document.location.replace('" + url + "'); } });\"";
			String divId = "h_" + home;
			String icon = view.getIcon();
			// The "cloudapp" icon is used when the view has none.
			if (Tool.isEmpty(icon)) icon="cloudapp";
			String help = view.getHelp(g.getLang());
			if (help == null) help = "";
			if (minimize) {
				h.append("<div id=\"" + divId + "\" class=\"hpm\" " + onclick + ">")
				.append("<img class=\"hpm\" src=\"" + HTMLTool.getResourceIconURL(g, icon) + "\" />")
				.append("<div class=\"hpmt\">").append(Tool.toHTML(view.getDisplay(g.getLang()))).append("</div>")
				.append("</div>");
			} else {
				h.append("<div id=\"" + divId + "\" class=\"hp\" " + onclick + ">")
				.append("<div class=\"hpt\">").append(Tool.toHTML(view.getDisplay(g.getLang()))).append("</div>")
				.append("<div class=\"hpi\"><img class=\"hp\" src=\"" + HTMLTool.getResourceIconURL(g, icon) + "\" /></div>")
				.append("<div class=\"hph\">").append(HTMLTool.prepareURLs(g,help)).append("</div>")
				.append("</div>");
			}
			n++;
			// Only tiles that were actually rendered count toward the limit of nine.
			if (minimize && n >= max) break;
		}
		h.append("</div>");
		if (minimize) {
			h.append("<div class=\"hpb\"><button class=\"button\" onclick=\"openInFrame(getTop(), '" + HTMLTool.getMainURL("scope=all") + "', 'QUIT_SAVE');\">")
			.append(Tool.toHTML(g.T("MORE"))).append("</button>")
			.append("<button class=\"button\" onclick=\"openInFrame(getTop(), '" + HTMLTool.getMainURL("scope=reset") + "', 'QUIT_SAVE');\">")
			.append(Tool.toHTML(g.T("RESET"))).append("</button></div>");
			return h.toString();
		} else {
			return new StringBuilder(HTMLTool.openPage(g, g.T("HOME"), g.getDisposition(), true, false, false, false, false, false, false, false, false, null, null, null, null))
			.append(h).append(HTMLTool.closePage())
			.toString();
		}
	}
}
