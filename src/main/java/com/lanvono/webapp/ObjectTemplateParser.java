/*
 * Renders a business object's form as HTML by walking a parsed template tree. apply resets the
 * per-render state and renders field area 0 first. applyRec then passes each top-level node to
 * every apply* handler, and each handler acts only on its own tags. Hidden inputs gathered along
 * the way go in front of the visible markup. Fields, panels and buttons placed by the template are
 * recorded in lists. Field areas rendered later skip fields already placed, and the
 * caller-supplied panel and button lists show what the template has already put on the form.
 */
package com.lanvono.webapp;

import com.lanvono.util.Action;
import com.lanvono.util.AppLog;
import com.lanvono.util.EnumItem;
import com.lanvono.util.FieldArea;
import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.Link;
import com.lanvono.util.ObjectCore;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.ObjectTemplate;
import com.lanvono.util.PlaceMap;
import com.lanvono.util.Tool;
import com.lanvono.util.View;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.webapp.tools.ServletTool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * <b>Object template parser</b>
 */
public class ObjectTemplateParser {
	/**
	 * The object whose fields, grant, views, areas and actions every handler reads; set once in
	 * the constructor and shared by all renders of this parser.
	 */
	private ObjectDB object = null;

	/**
	 * Object template parser constructor
	 * @param obj Object
	 */
	public ObjectTemplateParser(ObjectDB obj) { object = obj; }

	/**
	 * Reset to an empty list on each apply and passed to displayField and displayFieldButtons for
	 * every rendered input.
	 */
	private List<String> refButtons; // Reference buttons list
	private ObjectContextWeb ctx; // Object instance context
	private HTMLPage page; // Page
	private Navigator nav; // Navigation context
	/**
	 * Collects hidden inputs from position-0 field areas and the delete-mode row_id input; apply
	 * puts it before the visible content in the returned HTML.
	 */
	private StringBuilder hiddens; // Hidden fields
	/**
	 * Set from the object's form layout; when true, CSS classes get a "compact" suffix and
	 * LABELINPUT wraps its label and input in a nested table cell.
	 */
	private boolean onTab; // Compact layout indicator
	/**
	 * When true, applyAction and applyButton return at once, so action and button nodes produce no
	 * HTML and add nothing to movedButtons.
	 */
	private boolean inhibButtons; // Inhibit buttons from template directives
	/**
	 * Computed in apply from the grant's access to the "Field" object; when true, field labels
	 * become links to that field's edit form.
	 */
	private boolean adminField; // Field admin access indicator
	/** Tabindex dedicated to panels */
	public int panelTabindex = 0;
	/**
	 * Incremented by every ZONE and OPENZONE node; used as the name only when the content holds
	 * nothing but colons, because split then returns an empty array.
	 */
	private int zoneCount; // Zone counter
	/**
	 * Used to emit the place-map includes before the first map that is actually rendered.
	 */
	private int placeMapCount; // PlaceMap counter
	/**
	 * Numbers tab groups as "tab_0", "tab_1" and so on; shared by applyArea and applyPanel and
	 * reset to zero on each apply.
	 */
	private int tabCount;

	// Moved elements lists
	private Map<String, String> movedPanels;
	/**
	 * Caller-owned list, possibly null, that receives the name of each button or action the
	 * template places; null turns the recording off.
	 */
	private List<String> movedButtons;
	/**
	 * Fields placed one by one through VALUE, INPUT or LABELINPUT; applySimpleArea skips them in
	 * any area it renders after the placement.
	 */
	private List<ObjectField> movedFields;

	/**
	 * Apply template parsing (whole object)
	 * @param root Root node
	 * @param ctx Instance context
	 * @param page Page
	 * @param nav Navigation state
	 * @param panels List of panels
	 * @param buttons List of buttons
	 * @param inhibButtons Inhibit buttons from template directives
	 * @return HTML code
	 */
	public String apply(ObjectTemplate.Node root, ObjectContextWeb ctx, HTMLPage page, Navigator nav, Map<String, String> panels, List<String> buttons, boolean inhibButtons) {
		// Per-call state is kept in fields, so two concurrent apply calls on one instance would
		// overwrite each other's context.
		this.ctx = ctx;
		this.page = page;
		this.nav = nav;
		this.movedPanels = panels;
		this.movedButtons = buttons;
		this.inhibButtons = inhibButtons;

		// Starts empty so hidden inputs from a previous render are not repeated.
		this.hiddens = new StringBuilder();

		// Counters restart each render, so generated ids such as "tab_0" and "map_x" stay stable
		// between renders of the same template.
		this.panelTabindex = 0;
		this.tabCount = 0;
		this.placeMapCount = 0;
		this.zoneCount = 0;
		this.refButtons = new ArrayList<>();
		this.movedFields = new ArrayList<>();

		this.adminField = object.getGrant().accessObject("Field");

		// Compact layout indicator
		this.onTab = object.getFormLayout() == ObjectCore.FORM_LAYOUT_COMPACT;
		// Clears the embedded flag on every view; applyPanelContent sets it again only for panels
		// placed while movedPanels is non-null.
		for (int i = 0; i < object.getViews().size(); i++) object.getViews().get(i).setFormEmbedded(false);

		HTMLTool.Area main = new HTMLTool.Area();
		// Area 0 is rendered before any template node, so its fields come first in the output and
		// movedFields is still empty when they are checked.
		applySimpleArea(object.getFieldArea(0), main); // Add main area fields

		// Template output is appended to the same area, after the main area's field table.
		applyRec(root, main);

		// Hidden inputs come before the visible markup in the returned string.
		return hiddens + main.content.toString();
	}

	// Apply template parsing
	private void applyRec(ObjectTemplate.Node node, HTMLTool.Area area) {
		if (node == null) return;

		if (!"ROOT".equals(node.tag)) {
			applySimple(node, area);
			applyField(node, area);
			applyAction(node, area);
			applyButton(node, area);
			applyZone(node, area);
			applyPlaceMap(node, area);
			applyTimesheet(node, area);
			applyAgenda(node, area);
			applyArea(node, area);
			applyFieldArea(node, area);
			applyPanel(node, area);
		}

		if (node.children != null && "ROOT".equals(node.tag)) {
			for (int i = 0; i < node.children.size(); i++) applyRec(node.children.get(i), area);
		}
	}

	// Apply simple
	private void applySimple(ObjectTemplate.Node node, HTMLTool.Area area) {
		// STRING content goes out as written, while TEXT content is first translated through the
		// page.
		if ("STRING".equals(node.tag)) area.append(node.content, false);
		else if ("TEXT".equals(node.tag)) area.append(page.T(node.content), false);
		else if ("SYSPARAM".equals(node.tag)) {
			// Without a grant, the directive's own content is output (escaped) in place of the
			// parameter value.
			Grant g = object.getGrant();
			area.append(Tool.toHTML(g == null ? node.content : g.getParameter(node.content)),true);
		} else if ("APPNAME".equals(node.tag)) {
			area.append(Globals.getApplicationName(),true);
		} else if ("HOMEURL".equals(node.tag)) {
			area.append(Tool.toHTML(HTMLTool.getHomeURL()),true);
		} else if ("EXTOBJECTURL".equals(node.tag)) {
			area.append(Tool.toHTML(HTMLTool.getExternalObjectURL(node.content)), true);
		} else if ("EXTOBJECTPUBLICURL".equals(node.tag)) {
			area.append(Tool.toHTML(HTMLTool.getPublicExternalObjectURL(node.content)), true);
		} else if ("CONTENTURL".equals(node.tag)) {
			area.append(Tool.toHTML(HTMLTool.getStaticContentURL(node.content)), true);
		} else if ("RESOURCEURL".equals(node.tag)) {
			// The lookup order is image, icon, JS, CSS, HTML, Markdown, then PDF; each type tries
			// the object's resources before the grant's, the first non-null URL wins, and nothing
			// is appended if all lookups fail.
			String url = HTMLTool.getResourceImageURL(object, node.content);
			if (url == null) url = HTMLTool.getResourceImageURL(object.getGrant(), node.content);
			if (url == null) url = HTMLTool.getResourceIconURL(object, node.content);
			if (url == null) url = HTMLTool.getResourceIconURL(object.getGrant(), node.content);
			if (url == null) url = HTMLTool.getResourceJSURL(object, node.content);
			if (url == null) url = HTMLTool.getResourceJSURL(object.getGrant(), node.content);
			if (url == null) url = HTMLTool.getResourceCSSURL(object, node.content);
			if (url == null) url = HTMLTool.getResourceCSSURL(object.getGrant(), node.content);
			if (url == null) url = HTMLTool.getResourceHTMLURL(object, node.content);
			if (url == null) url = HTMLTool.getResourceHTMLURL(object.getGrant(), node.content);
			if (url == null) url = HTMLTool.getResourceMarkdownURL(object, node.content);
			if (url == null) url = HTMLTool.getResourceMarkdownURL(object.getGrant(), node.content);
			if (url == null) url = HTMLTool.getResourcePDFURL(object, node.content);
			if (url == null) url = HTMLTool.getResourcePDFURL(object.getGrant(), node.content);
			if (url != null) area.append(url, true);
		} else if ("IMAGERESOURCEURL".equals(node.tag)) {
			String url = HTMLTool.getResourceImageURL(object, node.content);
			if (url == null) url = HTMLTool.getResourceImageURL(object.getGrant(), node.content);
			if (url != null) area.append(url, true);
		} else if ("ICONRESOURCEURL".equals(node.tag)) {
			String url = HTMLTool.getResourceIconURL(object, node.content);
			if (url == null) url = HTMLTool.getResourceIconURL(object.getGrant(), node.content);
			if (url != null) area.append(url, true);
		} else if ("CSSRESOURCEURL".equals(node.tag)) {
			String url = HTMLTool.getResourceCSSURL(object, node.content);
			if (url == null) url = HTMLTool.getResourceCSSURL(object.getGrant(), node.content);
			if (url != null) area.append(url, true);
		} else if ("JSRESOURCEURL".equals(node.tag)) {
			String url = HTMLTool.getResourceJSURL(object, node.content);
			if (url == null) url = HTMLTool.getResourceJSURL(object.getGrant(), node.content);
			if (url != null) area.append(url, true);
		} else if ("HTMLRESOURCEURL".equals(node.tag)) {
			String url = HTMLTool.getResourceHTMLURL(object, node.content);
			if (url == null) url = HTMLTool.getResourceHTMLURL(object.getGrant(), node.content);
			if (url != null) area.append(url, true);
		} else if ("MDRESOURCEURL".equals(node.tag)) {
			String url = HTMLTool.getResourceMarkdownURL(object, node.content);
			if (url == null) url = HTMLTool.getResourceMarkdownURL(object.getGrant(), node.content);
			if (url != null) area.append(url, true);
		} else if ("PDFRESOURCEURL".equals(node.tag)) {
			String url = HTMLTool.getResourcePDFURL(object, node.content);
			if (url == null) url = HTMLTool.getResourcePDFURL(object.getGrant(), node.content);
			if (url != null) area.append(url, true);
		} else if ("OBJNAME".equals(node.tag)) {
			// OBJNAME, OBJINST and PARAM values are appended as returned, while OBJLABEL passes
			// through Tool.toHTML.
			area.append(object.getName(),true);
		} else if ("OBJINST".equals(node.tag)) {
			area.append(object.getInstanceName(),true);
		} else if ("OBJLABEL".equals(node.tag)) {
			area.append(Tool.toHTML(object.getDisplay()),true);
		} else if ("PARAM".equals(node.tag)) {
			area.append(object.getParameter(node.content),true);		
		}
	}

	// Apply field area
	private void applyFieldArea(ObjectTemplate.Node node, HTMLTool.Area area) {
		// Children are rendered before the area's table, so fields they place through VALUE or
		// INPUT are already in movedFields and get left out of the table.
		if (!"ELTAREA".equals(node.tag)) return;

		if (node.children != null && !node.children.isEmpty()) {
			for (int i = 0; i < node.children.size(); i++) applyRec(node.children.get(i), area);
		}

		// The content must be an integer area number; anything else makes parseInt throw
		// NumberFormatException.
		int n = Integer.parseInt(node.content);
		FieldArea fa = object.getFieldArea(n);

		// Mark area as hidden if not visible
		if (fa != null && !fa.isVisible()) area.visible = false;

		// applySimpleArea sets area.visible to true only for a visible FieldArea, so an area
		// marked hidden above stays hidden; a null area adds nothing.
		applySimpleArea(fa, area);
	}

	// Apply areas
	private void applyArea(ObjectTemplate.Node node, HTMLTool.Area area) {
		if (!"AREA".equals(node.tag)) return;

		// One child -> field area
		if (node.children != null && node.children.size() == 1) {
			// The single child must be an ELTAREA with a known area number; otherwise fa stays
			// null and only an error is logged.
			int n = 0;
			FieldArea fa = null;
			ObjectTemplate.Node zone = node.children.get(0);
			if ("ELTAREA".equals(zone.tag)) {
				n = Integer.parseInt(zone.content);
				fa = object.getFieldArea(n);
			}

			if (fa != null) {
				// The id is stored on the FieldArea and is also the key for the saved collapsed
				// state in getCollapsed.
				String areaId = HTMLTool.getFormAreaId(this.ctx.formName, "area_" + n);

				fa.setAreaId(areaId);
				// The title is shown only when the area's title is visible, unlike the tabbed case
				// below, which always passes the display name.
				HTMLTool.Area a =  new HTMLTool.Area(areaId, fa.isTitleVisible() ? Tool.toHTML(fa.getDisplay()) : null, "", object, false, fa);
				a.name = HTMLTool.getFormAreaId(this.ctx.formName, "area_" + fa.getName());
				a.iconURL = HTMLTool.getResourceIconURL(object.getGrant(), fa.getIcon());

				applyFieldArea(zone, a);

				// a.visible has been set by applyFieldArea and applySimpleArea, so an area with no
				// visible field is appended as not visible.
				area.append(HTMLTool.simpleArea(object.getGrant(), a, node.collapsible, getCollapsed(node, areaId), 0), a.visible);
			} else AppLog.error(getClass(), "applyArea", "Simple [AREA:n] must contain only one FieldArea number", null, null);
		}

		// Multiple children -> field areas, divs or panels as tabs
		else if (node.children != null && node.children.size() > 1) {
			// Post-increment, so the first tab group in a render is "tab_0"; all tabs of the group
			// share this areaId, and ELTAREA tabs record their position via setTab.
			String tabName = "tab_" + tabCount++;
			List<HTMLTool.Area> areas = new ArrayList<>(node.children.size());
			String areaId = HTMLTool.getFormAreaId(this.ctx.formName, tabName);
			// Becomes true if at least one tab is visible; the whole group is appended with this
			// flag.
			boolean visible = false;

			for(int i = 0; i < node.children.size(); i++) {
				ObjectTemplate.Node zone = node.children.get(i);
				HTMLTool.Area a = null;

				// ELTAREA
				if ("ELTAREA".equals(zone.tag)) {
					int n = Integer.parseInt(zone.content);
					FieldArea fa = object.getFieldArea(n);
					if (fa != null) {
						fa.setTab(areaId, i);
						a = new HTMLTool.Area(areaId, Tool.toHTML(fa.getDisplay()), "", object, false, fa);
						a.name = HTMLTool.getFormAreaId(this.ctx.formName, "area_" + fa.getName());
						a.iconURL = HTMLTool.getResourceIconURL(object.getGrant(), fa.getIcon());
						applyFieldArea(zone, a);
					}
				}
				// ELTDIV
				else if ("ELTDIV".equals(zone.tag)) {
					// ELTDIV content is "divId;title;url", for example "notes;NOTES;/x/notes.jsp":
					// the div gets id "notes", a translated title and the included page with
					// row_id appended; an empty or missing title becomes null and later "INFO".
					String[] z = zone.content.split(";");
					if (z == null || z.length == 0) {
						AppLog.error(getClass(), "applyArea", "AREA div is empty: " + zone.content, null, null);
						continue;
					}
					String divId = z[0];
					a = new HTMLTool.Area(areaId, z.length > 1 && !"".equals(z[1]) ? Tool.toHTML(page.T(z[1])) : null, "", object, true, null);
					String url = z.length > 2 ? z[2] : null;
					// Appends the current row id as a row_id parameter to the included URL.
					if (url != null) url = ServletTool.append(url, "row_id", object.getRowId());
					a.append("<div id=\"" + divId + "\">" + (url == null ? "" : ServletTool.jspInclude(url)) + "</div>", true);
				}
				// PANEL
				else if ("PANEL".equals(zone.tag)) {
					if (zone.children != null && zone.children.size() == 1) {
						// The single child's content is a view spec such as "Object;field",
						// resolved by applyPanelContent with index -1.
						String view = zone.children.get(0).content;
						String[] pc = applyPanelContent(view, -1);
						if (pc != null) {
							String title = Tool.toHTML(pc[0]);
							String div = pc[1];
							String script = pc[3];
							// A panel tab is visible only when it has a load script, which
							// applyPanelContent produces only if the object can reference that
							// view.
							boolean visib = script != null;
							a = new HTMLTool.Area(areaId, title, div, object, visib, null);
							a.name = HTMLTool.getFormAreaId(this.ctx.formName, "panel_" + view);
							a.iconURL = getIconURL(view);
							a.append(visib ? HTMLTool.jsBlock(script) : "", visib);
						}
					} else AppLog.error(getClass(), "applyArea", "In AREA tab, a PANEL must contains only one child " + zone.content, null, null);
				}

				if (a != null) {
					// Tabs without a title, such as ELTDIV with an empty title part, get the
					// translated "INFO" label.
					if (a.title == null) a.title = page.T("INFO");
					if (a.visible) visible = true;
					areas.add(a);
				}
			}

			// The tab index last saved in the context for this group's id is passed so the same
			// tab shows as selected.
			area.append(HTMLTool.multipleArea(object.getGrant(), areas, this.ctx.getTabIndex(object, areaId), node.collapsible, getCollapsed(node, areaId), null, 0), visible);
		}
	}

	// Apply panel interpreting all the panel's children
	private void applyPanel(ObjectTemplate.Node node, HTMLTool.Area area) {
		if (!"PANEL".equals(node.tag)) return;
		if (Tool.isEmpty(node.children)) return;

		// One child gives a standalone area; index -1 makes the panel's div id end with
		// "_content".
		if (node.children.size() == 1) {
			String view = node.children.get(0).content;
			String[] pc = applyPanelContent(view, -1);

			if (pc != null) {
				String title = Tool.toHTML(pc[0]);
				String div = pc[1];
				String divId = pc[2];
				String script = pc[3];
				// The area id is built from the raw view spec, while a.name uses the "panel_"
				// prefix.
				String areaId = HTMLTool.getFormAreaId(this.ctx.formName, view);

				boolean visib = script != null;
				HTMLTool.Area a = new HTMLTool.Area(areaId, title, div, object, visib, null);
				a.name = HTMLTool.getFormAreaId(this.ctx.formName, "panel_" + view);
				a.iconURL = getIconURL(view);

				// Collapsed state for a single panel is looked up by the content div id, not by
				// the area id.
				area.append(HTMLTool.simpleArea(object.getGrant(), a, node.collapsible, getCollapsed(node, divId), 0), visib);
				area.append(visib ? HTMLTool.jsBlock(script) : "", visib);
			}
		} else {
			// Generating a tab for each panel and adding them in 'areas'
			String tabName = "tab_" + tabCount++;
			List<HTMLTool.Area> areas = new ArrayList<>(node.children.size());
			String areaId = HTMLTool.getFormAreaId(this.ctx.formName, tabName);
			String scripts = "";
			boolean visible = false;

			for (int i=0; i<node.children.size(); i++) {
				String view = node.children.get(i).content;
				String[] pc = applyPanelContent(view, i);
				if (pc != null) {
					String title = Tool.toHTML(pc[0]);
					String div = pc[1];
					String script = pc[3];
					boolean visib = script != null;
					if (visib) {
						visible = true;
						// Load scripts from all visible tabs are concatenated and emitted as one
						// JS block after the group, and only if at least one exists.
						scripts += script;
					}
					HTMLTool.Area a = new HTMLTool.Area(areaId, title, div, object, visib, null);
					a.name = HTMLTool.getFormAreaId(this.ctx.formName, "panel_" + view);
					a.iconURL = getIconURL(view);
					areas.add(a);
				}
			}

			area.append(HTMLTool.multipleArea(object.getGrant(), areas, this.ctx.getTabIndex(object, areaId), node.collapsible, getCollapsed(node, areaId), null, 0) + (scripts.length() > 0 ? HTMLTool.jsBlock(scripts) : ""), visible);
		}
	}

	// Apply panel content
	private String[] applyPanelContent(String view, int index) {
		// The view spec is "Object;field", for example "Order;ordCliId"; with no ";" the field
		// name is null. The result is {title, wrapper HTML, divId, load script or null}, or null
		// when no panel applies.
		String[] viewParams = view.split(";");
		String viewObjectName = viewParams[0];
		String viewFieldName = viewParams.length > 1 ? viewParams[1] : null;

		// In create, copy or delete mode, only an inline link still yields a panel; otherwise the
		// method returns null.
		boolean noPanel = ctx.create || ctx.copy || ctx.delete;
		Link link = object.getLink(viewObjectName, viewFieldName);
		if (noPanel && (link == null || !link.isInline())) return null;

		View v = object.getView(view);
		if (v == null) return null;
		ObjectDB.storeParentContext("panel_", object, viewObjectName, viewFieldName, null);
		String title = v.getDisplay(object.getGrant().getLang());
		// With reference counting on and a field given, the count is appended, for example "Orders
		// (3)".
		if (object.isRefCount() && !Tool.isEmpty(viewFieldName)) title += " (" + object.getRefCount(viewObjectName, viewFieldName) +  ")";
		String fId = HTMLTool.getFormAreaId(this.ctx.formName, "panel_" + view);
		// For "Order;ordCliId" with index -1 the suffix is "Order_ordCliId_content"; with index 2
		// it is "Order_ordCliId_2"; without a field, string concatenation gives
		// "Order_null_content".
		String divId = HTMLTool.getFormAreaId(this.ctx.formName, viewObjectName + "_" + viewFieldName + "_" + (index < 0 ? "content" : Integer.valueOf(index)));
		String content = "<div id=\"" + fId + "\"><div id=\"" + divId + "\"></div></div>";
		String script = null;
		// Without reference rights the div stays empty and the script stays null, so the callers
		// mark the panel not visible.
		if (object.canReference(viewObjectName, viewFieldName)) {
			panelTabindex += 5000;
			script = "fillDivWithURL('" + divId + "','" + HTMLTool.getPanelURL(object, "view=" + view + "&divid=" + divId + "&tabindex=" + panelTabindex + "&parentform=" + this.ctx.formName + "&process=" + this.ctx.process) + "', true);";
		}
		// The caller's map learns which div holds each view, and the view is flagged as embedded
		// in the form.
		if (this.movedPanels != null) {
			this.movedPanels.put(view, divId);
			object.getView(view).setFormEmbedded(true);
		}

		return new String[] { title, content, divId, script };
	}

	// Apply zones
	private void applyZone(ObjectTemplate.Node node, HTMLTool.Area area) {
		// OPENZONE content is "name:title"; it opens an area and a content div that a later
		// CLOSEZONE node must close, since CLOSEZONE writes the closing tags with no check that
		// they match.
		if ("OPENZONE".equals(node.tag)) {
			zoneCount++;
			String[] params = node.content.split(":");
			String name = params.length > 0 ? params[0] : "zone" + zoneCount;
			String title = params.length > 1 ? params[1] : null;
			String divId = HTMLTool.getFormDivId(this.ctx.formName, name + "_content");
			HTMLTool.Area a = new HTMLTool.Area(this.ctx.formName, name, !Tool.isEmpty(title) ? Tool.toHTML(page.T(title)) : null, "", object, true, null);
			area.append(HTMLTool.openSimpleArea(object.getGrant(), a, node.collapsible, getCollapsed(node, divId), 0, 0, 0, null) + "<div id=\"" + divId + "\">", true);
		} else if ("CLOSEZONE".equals(node.tag)) area.append("</div>" + HTMLTool.closeSimpleArea(), true); // Zone end
		else if ("ZONE".equals(node.tag)) {
			zoneCount++;
			String[] params = node.content.split(":");
			String name = params.length > 0 ? params[0] : "zone" + zoneCount;
			String title = params.length > 1 ? params[1] : null;
			String divId = HTMLTool.getFormDivId(this.ctx.formName, name + "_content");
			HTMLTool.Area a = new HTMLTool.Area(this.ctx.formName, name, !Tool.isEmpty(title) ? Tool.toHTML(page.T(title)) : null, "<div id=\"" + divId + "\"></div>", object, true, null);
			area.append(HTMLTool.simpleArea(object.getGrant(), a, node.collapsible, getCollapsed(node, divId), 0), true);
		}
	}

	// Apply agenda
	private void applyAgenda(ObjectTemplate.Node node, HTMLTool.Area area) {
		// Content is "agenda:object:instance[:display[:filter]]"; display defaults to MONTH and
		// filter to true, so "A:Event:Ev" gives a filtered month view; if any of the first three
		// parts is missing, nothing is output.
		if ("AGENDA".equals(node.tag)) {
			String[] ps = node.content.split(":");
			if (Tool.isEmpty(ps)) return;
			String agenda = ps.length > 0 ? ps[0] : null;
			String obj = ps.length > 1 ? ps[1] : null;
			String inst = ps.length > 2 ? ps[2] : null;
			if (agenda == null || obj == null || inst == null) return;
			String disp = ps.length > 3 ? ps[3] : "MONTH";
			boolean filter = ps.length > 4 ? Tool.isTrue(ps[4]) : true;

			String url = HTMLTool.getAgendaURL(obj, inst, agenda, disp, filter);
			area.append(ServletTool.jspInclude(url), true);
		}
	}

	// Apply timesheet
	private void applyTimesheet(ObjectTemplate.Node node, HTMLTool.Area area) {
		// Content is "timesheet:object:instance"; nothing is output unless all three parts are
		// present.
		if ("TIMESHEET".equals(node.tag)) {
			String[] ps = node.content.split(":");
			if (Tool.isEmpty(ps)) return;
			String timesheet = ps.length > 0 ? ps[0] : null;
			String obj = ps.length > 1 ? ps[1] : null;
			String inst = ps.length > 2 ? ps[2] : null;
			if (timesheet == null || obj == null || inst == null) return;

			String url = HTMLTool.getTimesheetURL(obj, inst, timesheet, null);
			area.append(ServletTool.jspInclude(url), true);
		}
	}

	// Apply place map
	private void applyPlaceMap(ObjectTemplate.Node node, HTMLTool.Area area) {
		// Content is "name:width:height:title"; a zero, missing or unparsable size falls back to
		// 350 by 250, so "site:400" gives a 400x250 map with no title; an unknown map name outputs
		// nothing.
		if ("MAP".equals(node.tag)) { // Apply map
			String[] ps = node.content.split(":");

			String name = ps[0];
			int w = 0; try { if (ps.length>1) w = Integer.parseInt(ps[1]); } catch (Exception e) { /* default width */ }
			if (w==0) w = 350;
			int h = 0; try { if (ps.length>2) h = Integer.parseInt(ps[2]); } catch (Exception e) { /* default height */ }
			if (h==0) h = 250;
			String title = ps.length>3 ? page.T(ps[3]) : null;

			PlaceMap p = object.getPlaceMap(name);
			if (p != null) {
				// Counted only for maps that exist, so the includes come with the first rendered
				// map.
				placeMapCount++;
				String id = HTMLTool.getFormAreaId(this.ctx.formName, "map_" + name);
				String coords = object.getInput(p.getCoordinatesFieldName()).getValue();
				// The coordinates value is "latitude;longitude", for example "48.85;2.35". With an
				// empty value, or one that is not two numbers, no map script is emitted.
				String[] c = HTMLTemplate.mapCoordinates(coords);
				// Every map is shown at zoom level 14.
				String zoom = "14";
				String info = "";
				// The popup text is label 1 in bold, label 2 in italics, then label 3, joined by
				// <br/> and each escaped.
				if (p.getLabel1FieldName()!=null) info += "<b>" + Tool.toHTML(object.getInput(p.getLabel1FieldName()).getValue()) + "</b>";
				if (p.getLabel2FieldName()!=null) info += ("".equals(info) ? "" : "<br/>") + "<i>" + Tool.toHTML(object.getInput(p.getLabel2FieldName()).getValue()) + "</i>";
				if (p.getLabel3FieldName()!=null) info += ("".equals(info) ? "" : "<br/>") + Tool.toHTML(object.getInput(p.getLabel3FieldName()).getValue());

				area.append(
					(placeMapCount == 1 ? HTMLTool.placeMapIncludes() : "") +
					(title != null ? HTMLTool.openSimpleArea(object.getGrant(), this.ctx.formName, "map_container_" + name, title, true, false, 0, null, object, true) : "") + 
					"<div id=\"" + id + "\" style=\"width: " + w + "px; height: " + h + "px;\"></div>" +
					(title != null ? HTMLTool.closeSimpleArea() : "") +
					(c==null ? "" : HTMLTool.jsBlock("Lanvono.Gmap.simpleDisplay(\"" + id + "\", " + c[0] + ", " + c[1] + ", " + zoom + ", null, \"<p>" + info + "</p>\");")),
					true
				);
			}
		}
	}

	// Apply action
	private void applyAction(ObjectTemplate.Node node, HTMLTool.Area area) {
		if (inhibButtons) return;

		// The name is first tried as a state transition of the status field, then as an ordinary
		// action.
		if ("ACTION".equals(node.tag)) {
			ObjectField state = object.getStatusField();
			Action a = state != null ? state.getStateTransitionAction(node.content) : null;
			if (a == null) {
				a = object.getAction(node.content);

				// The action name is recorded before the button is built, so it is recorded even
				// when the button comes out empty.
				if (movedButtons != null) movedButtons.add(node.content);

				String button = ObjectForm.getActionButton(object, ctx, a);
				if (!Tool.isEmpty(button)) area.append(button, true);
			} else {
				// Add state button
				List<EnumItem> items = state.getList().getItems();
				if (items == null || items.size()<2) return;
				for (int i=1; i<items.size(); i++) {
					EnumItem item = items.get(i);
					Action action = item.getTransition()!=null ? item.getTransition().getAction() : null;
					if (action == a) {
						if (movedButtons != null) movedButtons.add(node.content);
						String button = ObjectForm.getStateButton(object, ctx, a);
						if (!Tool.isEmpty(button)) area.append(button, true);
					}
				}
			}
		}
	}

	// Apply button
	private void applyButton(ObjectTemplate.Node node, HTMLTool.Area area) {
		if (inhibButtons) return;

		// Each recognized tag is recorded in movedButtons before its button is built, even if the
		// button is empty; a non-empty button is followed by &nbsp;.
		if ("SAVE".equals(node.tag)) {
			if (this.movedButtons != null) this.movedButtons.add("SAVE");
			String button = ObjectForm.getSaveButton(object, ctx, page);
			if (!Tool.isEmpty(button)) area.append(button + "&nbsp;", true);
		}
		else if ("SAVECLOSE".equals(node.tag)) {
			if (movedButtons != null) movedButtons.add("SAVECLOSE");
			String button = ObjectForm.getSaveAndCloseButton(object, ctx, page);
			if (!Tool.isEmpty(button)) area.append(button + "&nbsp;", true);
		}
		else if ("CLOSE".equals(node.tag)) {
			if (movedButtons != null) movedButtons.add("CLOSE");
			String button = ObjectForm.getCloseButton(object, ctx, page, nav);
			if (!Tool.isEmpty(button)) area.append(button + "&nbsp;", true);
		}
		else if ("CONFIRM".equals(node.tag)) {
			if (movedButtons != null) movedButtons.add("CONFIRM");
			String button = ObjectForm.getConfirmDeleteButton(ctx, page);
			if (!Tool.isEmpty(button)) area.append(button + "&nbsp;", true);
		}
		else if ("ICONS".equals(node.tag)) {
			// Add plus button
			if (movedButtons != null) movedButtons.add("ICONS");
			String button = ObjectForm.getPlusButton(object, ctx, page);
			if (!Tool.isEmpty(button)) area.append(button + "&nbsp;", true);
		}
		else if ("NAVBAR".equals(node.tag)) {
			// Add navigation bar
			if (movedButtons != null) movedButtons.add("NAVBAR");
			String button = ObjectForm.getNavBar(object, ctx, page, nav);
			if (!Tool.isEmpty(button)) area.append(button + "&nbsp;", true);
		}
	}

	// Apply field
	private void applyField(ObjectTemplate.Node node, HTMLTool.Area area) {
		// LABEL does not add the field to movedFields, so the field still appears in the table of
		// any area rendered later; unknown or forbidden fields produce nothing.
		if ("LABEL".equals(node.tag)) { // Apply label
			ObjectField f = object.getInput(node.content, false);
			if (f != null && !object.isFieldForbidden(f)) {
				boolean visible = ctx.isFieldVisible(object, f, false);
				String id = HTMLTool.getFormInputId(this.ctx.formName, f.getInput()) + "_label";
				area.append(HTMLTemplate.standardBlock(Tool.toHTML(f.getDisplay()), "workfieldname", id, visible), visible);
			}
		} else if ("VALUE".equals(node.tag)) { // Apply value
			ObjectField f = object.getInput(node.content, false);
			if (f != null && !object.isFieldForbidden(f)) {
				// Recorded so applySimpleArea leaves this field out of any field area rendered
				// afterwards.
				movedFields.add(f);
				boolean visible = ctx.isFieldVisible(object, f, false);
				String id = HTMLTool.getFormInputId(this.ctx.formName, f.getInput()) + "_value";
				String val;
				// Boolean fields show the translated YES or NO; for document fields, the document
				// is fetched through the grant when it is not already loaded.
				if (f.getType() == ObjectField.TYPE_BOOLEAN) val = object.getGrant().T(f.getBoolean() ? "YES" : "NO"); // Boolean field
				else if (f.isDocument()) val = f.getDocument() == null ? f.getDocument(object.getGrant()).getName() : f.getDocument().getName();
				else val = f.getDisplayValue();
				area.append(HTMLTemplate.standardBlock(Tool.toHTML(val), "workfield", id, visible), visible);
			}
		} else if ("INPUT".equals(node.tag)) { // Apply input
			ObjectField f = object.getInput(node.content, false);
			if (f != null && !object.isFieldForbidden(f)) {
				movedFields.add(f);
				boolean visible = ctx.isFieldVisible(object, f, false);
				// Element ids end in _label, _value or _input; LABELINPUT uses the bare input id.
				String id = HTMLTool.getFormInputId(this.ctx.formName, f.getInput()) + "_input";
				area.append(HTMLTemplate.standardBlock(getInput(f), getStyle(f), id, visible), visible);
			}
		} else if ("LABELINPUT".equals(node.tag)) { // Apply label + input
			ObjectField f = object.getInput(node.content, false);
			if (f != null && !object.isFieldForbidden(f)) {
				movedFields.add(f);
				boolean visible = ctx.isFieldVisible(object, f, false);
				String id = HTMLTool.getFormInputId(this.ctx.formName, f.getInput());
				String label = getLabelCell(f, id, visible);
				String cell = getInputCell(f, id, visible);
				// In compact layout the label and input share a nested table inside one cell;
				// otherwise they are appended as two cells.
				String td = onTab ? "<td><table>" + HTMLTemplate.standardFieldBlock(label, cell, true, id, visible) + "</table></td>"  : label + cell; 
				area.append(td, visible);
			}
		}
	}

	// Get label cell
	private String getLabelCell(ObjectField f, String id, boolean visible) {
		// For admins, the label links to the Field form; the link name replaces dots with "__", so
		// "Order.ordName" gives "Order__ordName_edit"; any exception leaves the plain label.
		String label = Tool.toHTML(f.getDisplay());
		if (adminField) {
			try {
				String url = HTMLTool.getFormURL("Field", null, f.getId(), "nav=add");
				label = HTMLTool.link(null, f.getFullInput().replaceAll("\\.","__") + "_edit", label, "_work", url, null, null, "def", 0);
			} catch (Exception e) { /* silent fail */ }
		}

		// A compact, required, non-referenced field gets "workfieldnamecompact
		// workrequiredcompact".
		String cls = "workfieldname" + (this.onTab ? "compact" : "")
		+ (f.isRequired(object) ? " workrequired" + (this.onTab ? "compact" : "") : "")
		+ (f.isReferenced() ? " workreference" + (onTab ? "compact" : "") : "");
		return HTMLTemplate.standardFieldnameCell(label, adminField ? page.T("OPEN") + " " + f.getFullInput() : null, cls, id, visible);
	}

	// Get input
	private String getInput(ObjectField f) {
		// In delete mode, when this is the row-id field under a name other than "row_id", a hidden
		// row_id input carrying its GUI-converted value is also emitted.
		if (this.ctx.delete && object.getRowIdField().getName().equals(f.getName()) && !"row_id".equals(f.getName())) {
			// Include row ID as hidden input
			this.hiddens.append("<input type=\"hidden\" name=\"row_id\" value=\"" + Tool.toHTML(object.convertServiceToGui(f, f.getValue())) + "\">");
		}
		String s = ObjectFormTemplate.displayField(object, f, f.getInput(), f.getValue(), ctx, page, f.isUpdatableOnForm(), refButtons, null);
		// The context tab counter moves past this field by its list item count plus 5; for
		// example, a field with a 3-item list adds 8.
		this.ctx.tab += (f.getList()==null?0:f.getList().getItems().size()) + 5;
		return s + ObjectFormTemplate.displayFieldButtons(object, f, ctx, page, refButtons, null, null);
	}

	// Get style
	private String getStyle(ObjectField f) {
		// An empty object style gives the default class; a "+" prefix adds to the default ("+hot"
		// gives "workfield hot"); any other style replaces the default, and required fields then
		// get " workrequired" without a compact suffix.
		String cls = object.getStyle(f, f.getValue());
		String def = this.onTab ? "workfieldcompact" : "workfield";
		cls = (Tool.isEmpty(cls) ? def : (cls.startsWith("+") ? def + " " + cls.substring(1) : cls));
		if (f.isRequired(object)) cls += " workrequired";
		return cls;
	}

	// Get input cell
	private String getInputCell(ObjectField f, String id, boolean visible) {
		return HTMLTemplate.openStandardFieldCell(this.getStyle(f), id, visible) + this.getInput(f) + HTMLTemplate.closeStandardFieldCell();
	}

	// Apply area
	private void applySimpleArea(FieldArea fa, HTMLTool.Area area) {
		// Does nothing if either argument is null.
		if (fa == null || area == null) return;

		// A position-0 area becomes hidden inputs only, with no check against movedFields or
		// forbidden fields.
		if (fa.getPosition() == 0) { // Hidden area
			for (int i=0; i<fa.getNbFields(); i++) {
				ObjectField f = fa.getField(i, true);
				// Null values are replaced by "" on the field itself, so they stay empty strings
				// after rendering.
				if (f.getValue() == null) f.setValue(""); // Remove null values
				this.hiddens.append(HTMLTool.hiddenInput(ctx.formName, f.getInput(), f.getValue()));
			}
			return;
		}

		area.append("<table class=\"workform\">", false);

		// Each table row must contain the fields pairs (label/input)
		for (int i=0; i<fa.getNbFields(); i++) {
			ObjectField f = fa.getField(i, true);

			if (f.getValue() == null) f.setValue(""); // Remove null values

			// Fields already placed by the template and forbidden fields are left out of the
			// table.
			if (this.movedFields.contains(f) || object.isFieldForbidden(f)) continue;

			boolean visible = ctx.isFieldVisible(object, f, false);

			String id = HTMLTool.getFormInputId(this.ctx.formName, f.getInput());
			String label = getLabelCell(f, id, visible);
			String cell = getInputCell(f, id, visible);

			area.append(HTMLTemplate.standardFieldBlock(label, cell, onTab, id, visible), false);

			// Visibility is only ever raised here: one visible field in a visible area is enough,
			// and nothing resets it to false.
			if (visible && fa.isVisible()) area.visible = true;
		}

		area.append("</table>", false);
	}

	// Get collapsed state
	private boolean getCollapsed(ObjectTemplate.Node node, String areaId) {
		// A collapsed state saved in the context wins; otherwise the node is collapsed if marked
		// collapsed, or marked morecollapsed while the object is not showing "more" on the form.
		Boolean b = this.ctx.getCollapsed(object, areaId);
		return b != null ? b : node.collapsed || (node.morecollapsed && !object.isMoreOnForm());
	}

	// Get view icon URL
	private String getIconURL(String view) {
		// Returns null when the view spec matches no view.
		View v = object.getView(view);
		return v == null ? null : v.getIconURL(object.getGrant(), null);
	}
}
