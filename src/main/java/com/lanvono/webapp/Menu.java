/*
 * Builds the HTML fragment for the main navigation menu from the grant's menu map, a list of
 * domains in which each domain is a list of MenuItem whose first entry supplies the domain's name,
 * icon and home page. display passes to menu, which checks the style string and hands the dropdown
 * style to dropdownMenu. Every other accepted style renders each enabled domain through
 * menuDomain, which builds entries with menuItem and menuSubItem. Every clickable element gets an
 * id from menuItemId and data-url and data-target attributes read by the client-side
 * Lanvono.Menu.itemClick. Visibility goes through ScriptedGrantHooks.isMenuEnable, and processes
 * also need a read grant.
 */
package com.lanvono.webapp;

import com.lanvono.bpm.Activity;
import com.lanvono.bpm.Processus;
import com.lanvono.util.EnumItem;
import com.lanvono.util.Grant;
import com.lanvono.util.MenuItem;
import com.lanvono.util.ScriptedGrantHooks;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.webapp.tools.ServletParameters;

import java.util.List;

/**
 * Menu
 */
public class Menu {
	/**
	 * Source of the grant (rights, menu map, flag parameters, translations) read by every
	 * rendering method, so it must be set before display is called.
	 */
	protected HTMLPage m_html = null;

	/**
	 * Menu
	 * @param p Current HTML page
	 */
	public Menu(HTMLPage p) {
		m_html = p;
	}

	/**
	 * Display menu
	 * @param style Menu style
	 * @param params Servlet parameters
	 * @return HTML menu
	 */
	public String display(String style, ServletParameters params) {
		// The result is either markup or the plain text Unknown menu style when the style is not
		// accepted.
		return menu(style, params);
	}

	/**
	 * No target and no home flag, so the type is dom, giving menu_dom_<domain>.
	 */
	private String menuDomainId(MenuItem item) {
		return menuItemId(item, null, false, null);
	}

	/**
	 * The home flag forces type viw whatever the item type, giving menu_viw_<domain>.
	 */
	private String menuHomeId(MenuItem item) {
		return menuItemId(item, null, true, null);
	}

	/**
	 * Passing the object name as target makes the type follow the item type, e.g. an object item
	 * Order in domain sales gives menu_obj_sales_Order.
	 */
	private String menuTargetId(MenuItem item) {
		return menuItemId(item, item.getObjectName(), false, null);
	}

	/**
	 * The sub-target is appended after the target, e.g. state code D gives menu_obj_sales_Order_D,
	 * and the process start entry "_start" gives menu_pcs_sales_Order__start.
	 */
	private String menuSubTargetId(MenuItem item, String subTarget) {
		return menuItemId(item, item.getObjectName(), false, subTarget);
	}

	/**
	 * Generate menu item ID
	 * @param item Menu item
	 * @param target Optional target
	 * @param homeView Home
	 * @param subTarget Optional sub-target
	 * @return Left menu item ID (starts with "menu_")
	 */
	private String menuItemId(MenuItem item, String target, boolean homeView, String subTarget) {
		// The home flag wins over everything, and a null target then means a domain id; only
		// otherwise does the item type pick the prefix.
		String type = homeView ? "viw" : null;
		if(type == null && target == null) type = "dom";
		// Workflow and process items share pcs. An item type outside the four cases leaves type
		// null, which concatenation writes as the text null.
		if(type == null)
		switch(item.getType()) {
		case MenuItem.ITEM_OBJECT:
			type = "obj";
			break;
		case MenuItem.ITEM_WORKFLOW:
		case MenuItem.ITEM_PROCESS:
			type = "pcs";
			break;
		case MenuItem.ITEM_EXTERN:
			type = "ext";
			break;
		}
		return "menu_"+type+"_"+item.getDomain() + (target == null ? "" : "_"+target) + (subTarget == null ? "" : "_"+subTarget);
	}

	/********************************************************************************
	 * Menu
	 */

	/** Standard menu style */
	@Deprecated
	public static final String MENU_STANDARD = "standard";
	/** Accordion menu style */
	@Deprecated
	public static final String MENU_ACCORDION = "accordion";
	/** Simple menu style */
	@Deprecated
	public static final String MENU_SIMPLE = "simple";
	/** Dropdown menu style */
	@Deprecated
	public static final String MENU_DROPDOWN = "dropdown";
	/** Split menu style */
	@Deprecated
	public static final String MENU_SPLIT = "split";
	/** Domain names menu style */
	@Deprecated
	public static final String MENU_DOMAINNAMES = "domainnames";
	/** Domains menu style */
	@Deprecated
	public static final String MENU_DOMAINS = "domains";
	/** Single domain menu style */
	@Deprecated
	public static final String MENU_SINGLEDOMAIN = "singledomain";
	
	/**
	 * style must be non-null, since it reaches startsWith. An empty defaultdomain means no domain
	 * is named, and the first map index is then treated as selected by the split styles.
	 */
	protected String menu(String style, ServletParameters params) {
		Grant g = m_html.getGrant();
		boolean collapsed = params.getBooleanParameter("collapsed", false);
		String defDomain = params.getParameter("defaultdomain", "");
		// A single-domain style must carry the domain name after a colon, e.g. singledomain:sales.
		if(!MENU_STANDARD.equals(style) && !MENU_ACCORDION.equals(style) && !MENU_SIMPLE.equals(style) && !MENU_DROPDOWN.equals(style) && !MENU_DOMAINNAMES.equals(style) && !MENU_DOMAINS.equals(style) && !style.startsWith(MENU_SINGLEDOMAIN+":")) return "Unknown menu style";
		// The dropdown returns its own markup and never emits the domain script.
		if(MENU_DROPDOWN.equals(style)) return this.dropdownMenu();

		// Markup and script are collected separately so the script can be appended after all
		// domains, with one assignment per map index.
		StringBuilder html = new StringBuilder();
		StringBuilder js = new StringBuilder();
		if(MENU_DOMAINNAMES.equals(style))
			html.append("<div id=\"mainmenu_split_domainnames\">");
		else if(MENU_DOMAINS.equals(style))
			html.append("<div id=\"mainmenu_split_domains\">");
		// A Home entry needs this flag, which defaults to true, and the domain's hasHomePage.
		boolean homes = g.getFlagParameter("USE_DOMAIN_HOMES", true);
		List<List<MenuItem>> map = g.getMap();
		for(int i=0; i<map.size(); i++) {
			List<MenuItem> items = map.get(i);
			// Every index gets an assignment, so the client array lines up with the d_menu_<i>
			// panel ids.
			js.append("Lanvono.Menu.domains["+i+"] = ");
			// split(":")[1] takes the name after the colon, e.g. sales from singledomain:sales;
			// only a matching enabled domain is rendered and marked true.
			if(style.startsWith(MENU_SINGLEDOMAIN+":") && !items.isEmpty()) {
				MenuItem domain = items.get(0);
				if(!domain.getDomain().equals(style.split(":")[1]) || !ScriptedGrantHooks.isMenuEnable(g, domain.getDomain(), null)) {
					js.append("false;");
					continue;
				}
				// This domain is shown expanded only when it is the default domain and the
				// collapsed parameter is false.
				html.append(menuDomain(domain, style, i, items, collapsed || !defDomain.equals(domain.getDomain()), homes && domain.hasHomePage()));
				js.append("true;");
				// Skips the trailing false assignment, which would otherwise overwrite true.
				continue;
			}
			// Empty domain lists produce no markup but still get a false entry.
			if(!items.isEmpty()) {
				MenuItem domain = items.get(0);
				boolean enable = ScriptedGrantHooks.isMenuEnable(g, domain.getDomain(), null);
				// The domain-names style renders only clickable names. The selected suffix goes to
				// the default domain or, with no default, to index 0.
				if(enable && MENU_DOMAINNAMES.equals(style)) {
					html.append("<div id=\"d_menudomain_"+i+"\" class=\"menu_domain_split"+(defDomain.equals(domain.getDomain()) || (defDomain.length() == 0 && i == 0) ? "_selected" : "")+"\">");
					html.append("<div id=\""+menuDomainId(domain)+"\" onclick=\"Lanvono.Menu.domainToggle("+i+");\">" + domain.getDomainDisplay() + "</div>");
					html.append("</div>");
				} else if(enable && MENU_DOMAINS.equals(style)) {
					// Same selection rule as the names style: only the selected domain's panel
					// starts visible.
					html.append(menuDomain(domain, style, i, items, collapsed || (!defDomain.equals(domain.getDomain()) && !(defDomain.length() == 0 && i == 0)), homes && domain.hasHomePage()));
				} else if(enable) {
					html.append("<div class=\"menu\">");
					html.append("<div id=\""+menuDomainId(domain)+"\" class=\"menu_domain\" onclick=\"Lanvono.Menu.domainToggle("+i+");\">");
					String icon = domain.getDomainIcon();
					// A domain icon is resolved as a resource URL; without one a generic icon with
					// id d_menu_<i>_img is used.
					icon = (icon == null ? null : com.lanvono.util.tools.HTMLTool.getResourceIconURL(g, icon));
					if(icon != null)
						html.append("<img class=\"icon\" src=\""+icon+"\"/>");
					else
						html.append("<img class=\"icon\" id=\"d_menu_"+i+"_img\" src=\""+com.lanvono.util.tools.HTMLTool.getIconURL(g, "menu/domain_off")+"\">");
					html.append("<span class=\"menu_title\">" + Tool.toHTML(domain.getDomainDisplay()) + "</span>");
					html.append("</div>");
					// Accordion collapses every non-default domain when there is more than one,
					// while standard and simple collapse only on the collapsed parameter.
					html.append(menuDomain(domain, style, i, items, collapsed || (MENU_ACCORDION.equals(style) && map.size() > 1 && !defDomain.equals(domain.getDomain())), homes && domain.hasHomePage()));
					html.append("</div>");
				}
			}
			// In the styles other than single-domain, every index is set to false, rendered or
			// not.
			js.append("false;");
		}
		// Only the domain-names style closes its wrapper and returns without the script.
		if(MENU_DOMAINNAMES.equals(style))
			html.append("</div>");
		else {
			if(MENU_DOMAINS.equals(style))
				html.append("</div>");
			// The script sets the domain count, then resets Lanvono.Menu.domains to an empty
			// array, and only then appends the per-domain entries. The domain-names style returns
			// without this script.
			html.append("<script type=\"text/javascript\">");
			html.append("Lanvono.Menu.nbDomains = " + map.size() + ";");
			html.append("Lanvono.Menu.domains = [];");
			html.append(js);
			html.append("</script>");
		}

		return html.toString();
	}

	private String menuItemOnclick(String url, String target) {
		// The click is handled client-side from the data attributes rather than an href; url and
		// target are written into the attributes as given.
		return "data-target=\""+target+"\" data-url=\""+url+"\" onclick=\"Lanvono.Menu.itemClick(this, event)\"";
	}

	/**
	 * An itemIndex below zero marks the Home entry and becomes home in the submenu ids. The label
	 * is written as given, so callers escape it when needed.
	 */
	private String menuItem(String id, String url, String target, String icon, String label, String subItems, int domainIndex, int itemIndex, String clsSuffix) {
		StringBuilder html = new StringBuilder();

		html.append("<div class=\"menu_item" + clsSuffix + "\" " + (id != null ? "id=\"" + id + "\" " : "") + menuItemOnclick(url, target) + ">");
		// With sub-items, a plus button toggles a hidden container d_submenu_<domain>_<item>, e.g.
		// domain 2 item 3 gives d_submenu_2_3.
		if(subItems != null)
			html.append("<img id=\"d_submenu_" + domainIndex + "_" + (itemIndex < 0 ? "home" : Integer.toString(itemIndex)) + "_img\" src=\"" + com.lanvono.util.tools.HTMLTool.getIconURL(m_html.getGrant(), "btn_plus") + "\" data-submenu=\"d_submenu_" + domainIndex + "_" + itemIndex + "\" onclick=\"Lanvono.Menu.submenuToggle(this, event);\">&nbsp;");
		html.append(label);
		if(subItems != null) {
			html.append("<div id=\"d_submenu_" + domainIndex + "_" + (itemIndex < 0 ? "home" : Integer.toString(itemIndex)) + "\" style=\"display: none;\">");
			html.append(subItems);
			html.append("</div>");
		}
		html.append("</div>");
		return html.toString();
	}

	/**
	 * The panel id d_menu_<domainIndex> is what the client toggles. Collapsed panels start hidden
	 * through an inline style.
	 */
	private String menuDomain(MenuItem domain, String style, int domainIndex, List<MenuItem> items, boolean collapsed, boolean home) {
		Grant g = m_html.getGrant();
		StringBuilder html = new StringBuilder();
		// The _split class suffix applies only to the domains style and is passed down to every
		// entry.
		String clsSuffix = MENU_DOMAINS.equals(style) ? "_split" : "";
		html.append("<div id=\"d_menu_"+domainIndex+"\" class=\"menu_toggle"+clsSuffix+"\""+(collapsed ? " style=\"display:none;\"" : "")+">");
		if(home) {
			// A named home page opens that view; otherwise the home runs an index search on the
			// domain name.
			String url = (domain.getHomePageName() != null ? com.lanvono.util.tools.HTMLTool.getHomeURL("view="+domain.getHomePageName()+"&nav="+"new") : com.lanvono.util.tools.HTMLTool.getIndexSearchURL("mode=domain&search="+Tool.toHTTP(domain.getDomain())));
			html.append(menuItem(menuHomeId(domain), url, "_work", "home", Tool.toHTML(m_html.getGrant().T("HOME")), null, domainIndex, -1, clsSuffix));
		}
		// The loop starts at 0, so the first item, which also names the domain, is listed as an
		// entry too, each entry checked by its own object name.
		for(int j=0; j<items.size(); j++) {
			MenuItem item = items.get(j);
			if(ScriptedGrantHooks.isMenuEnable(g, domain.getDomain(), item.getObjectName())) {
				if(item.isObject()) {
					StringBuilder states = null;
					// A state submenu needs accessible states and a style other than simple. Each
					// sub-entry lists the object filtered by state field equals state code.
					boolean stateModel = (item.getAccessibleStates() != null && !item.getAccessibleStates().isEmpty());
					if(stateModel && !MENU_SIMPLE.equals(style)) {
						states = new StringBuilder();
						states.append("<div class=\"menu_subtoggle"+clsSuffix+"\">");
						for(int k=0; k<item.getAccessibleStates().size(); k++) {
							EnumItem state = item.getAccessibleStates().get(k);
							String u = com.lanvono.util.tools.HTMLTool.getListURL(item.getObjectName(), null, "action=search&nav=new&"+item.getStateModelField()+"="+state.getCode());
							states.append(menuSubItem(menuSubTargetId(item, state.getCode()), u, "_work", "menu/status", state.getValue(), domainIndex, j, k, clsSuffix));
						}
						states.append("</div>");
					}
					String url, icon;
					// Objects without a search form open their list directly; others open a search
					// form named the_ plus the object name.
					if(item.noSearchForm()) {
						url = HTMLPage.getListURL(item.getObjectName(), null, "nav=new");
						icon = "object";
					} else {
						url = HTMLPage.getSearchURL(item.getObjectName(), "the_"+item.getObjectName(), null);
						icon = "search";
					}
					html.append(menuItem(menuTargetId(item), url, "_work", icon, item.getObjectDisplay(), (states != null ? states.toString() : null), domainIndex, j, clsSuffix));
				} else if(item.isProcess()) {
					Processus p = null;
					// Any failure to load the process is swallowed and the entry is then left out.
					try { p = m_html.getGrant().getProcessus(item.getObjectName(), null); }
					catch(Exception e) { p = null; }
					if(p != null && p.isReadGranted(m_html.getGrant())) {
						StringBuilder acts = null;
						// Outside the simple style the submenu container is always built, even
						// when it ends up empty, so the toggle button is always shown.
						if(!MENU_SIMPLE.equals(style)) {
							acts = new StringBuilder();
							acts.append("<div class=\"menu_subtoggle"+clsSuffix+"\">");
							if(p.isNewGranted(m_html.getGrant())) {
								String u = com.lanvono.util.tools.HTMLTool.getProcessStartURL(item.getObjectName());
								// The start entry takes sub-index 0, so activities use i+1 to stay
								// distinct.
								acts.append(menuSubItem(menuSubTargetId(item, "_start"), u, "_work", "activity", m_html.T("START"), domainIndex, j, 0, clsSuffix));
							}
							List<Activity> v = p.getActivities();
							for(int i=0; i<v.size(); i++) {
								Activity a = v.get(i);
								// Begin and end activities are not listed
								if(a.isReadGranted(m_html.getGrant()) && a.isUserDialog() && a.getType() != 'B' && a.getType() != 'E') {
									// Lists the process instances filtered on the activity step.
									String u = com.lanvono.util.tools.HTMLTool.getProcessURL("list", item.getObjectName(), "action=search&nav=new&acf_activity_id.acy_step="+a.getStep());
									acts.append(menuSubItem(menuSubTargetId(item, a.getStep()), u, "_work", "activity", a.getDisplay(), domainIndex, j, i+1, clsSuffix));
								}
							}
							acts.append("</div>");
						}
						html.append(menuItem(menuTargetId(item), com.lanvono.util.tools.HTMLTool.getProcessURL("search", item.getObjectName(), null), "_work", "process", item.getObjectDisplay(), (acts != null ? acts.toString() : null), domainIndex, j, clsSuffix));
					}
				} else if(item.isWorkflow())
					html.append(menuItem(menuTargetId(item), com.lanvono.util.tools.HTMLTool.getProcessStartURL(item.getObjectName()), "_work", "process", item.getObjectDisplay(), null, domainIndex, j, clsSuffix));
				else {
					// The item's destination is split into href and target, so external entries
					// may open in a target other than _work.
					String dest = item.getURL(g);
					html.append(menuItem(menuTargetId(item), com.lanvono.util.tools.HTMLTool.extractHref(dest), com.lanvono.util.tools.HTMLTool.extractTarget(dest), "extobject", item.getObjectDisplay(), null, domainIndex, j, clsSuffix));
				}
			}
		}
		html.append("</div>");
		return html.toString();
	}

	/**
	 * Sub-entries use the same client-side click handling as entries. The label is written as
	 * given.
	 */
	private String menuSubItem(String id, String url, String target, String icon, String label, int domainIndex, int itemIndex, int subItemIndex, String clsSuffix) {
		StringBuilder html = new StringBuilder();

		html.append("<div " + (id != null ? "id=\"" + id + "\" " : "") + "class=\"menu_subitem" + clsSuffix + "\" " + menuItemOnclick(url, target) + ">");
		html.append(label);
		html.append("</div>");
		return html.toString();
	}

	/**
	 * Renders the menu as nested lists with the same visibility and grant checks as menuDomain,
	 * but with no collapse state and no domain script.
	 */
	private String dropdownMenu() {
		Grant g = m_html.getGrant();
		StringBuilder m = new StringBuilder();
		m.append("<div id=\"mainmenu_dropdown\">");
		m.append("<ul id=\"ddmenu\">");

		boolean homes = g.getFlagParameter("USE_DOMAIN_HOMES", true);
		List<List<MenuItem>> map = g.getMap();
		for(int i=0; i<map.size(); i++) {
			List<MenuItem> items = map.get(i);
			if(!items.isEmpty()) {
				MenuItem domain = items.get(0);
				if(ScriptedGrantHooks.isMenuEnable(g, domain.getDomain(), null)) {
					m.append("<li>");
					m.append("<a id=\""+menuDomainId(domain)+"\" href=\"#\">");
					m.append(domain.getDomainDisplay());
					m.append("</a>");
					m.append("<ul>");
					// Home uses the same URL choice as in menuDomain.
					if(homes && domain.hasHomePage()) {
						String url = (domain.getHomePageName() != null ? com.lanvono.util.tools.HTMLTool.getHomeURL("view="+domain.getHomePageName()+"&nav="+"new") : com.lanvono.util.tools.HTMLTool.getIndexSearchURL("mode=domain&search="+Tool.toHTTP(domain.getDomain())));
						m.append("<li>");
						m.append("<a id=\""+menuHomeId(domain)+"\" href=\"#\" "+menuItemOnclick(url, "_work")+">");
						m.append("&nbsp;" + Tool.toHTML(g.T("HOME")));
						m.append("</a>");
						m.append("</li>");
					}
					for(int j=0; j<items.size(); j++) {
						MenuItem item = items.get(j);
						if(ScriptedGrantHooks.isMenuEnable(g, domain.getDomain(), item.getObjectName())) {
							m.append("<li>");
							if(item.isObject()) {
								boolean stateModel = (item.getAccessibleStates() != null && !item.getAccessibleStates().isEmpty());
								String url;
								if(item.noSearchForm())
									url = com.lanvono.util.tools.HTMLTool.getListURL(item.getObjectName(), null, "nav=new");
								else
									url = com.lanvono.util.tools.HTMLTool.getSearchURL(item.getObjectName(), "the_"+item.getObjectName(), null);
								m.append("<a id=\""+menuTargetId(item)+"\" href=\"#\" "+menuItemOnclick(url, "_work")+">");
								// (+) marks an object that has a state sublist.
								m.append("&nbsp;" + item.getObjectDisplay() + (stateModel ? "&nbsp;(+)" : ""));
								m.append("</a>");
								if(stateModel) {
									m.append("<ul>");
									for(int k=0; k<item.getAccessibleStates().size(); k++) {
										EnumItem state = item.getAccessibleStates().get(k);
										url = com.lanvono.util.tools.HTMLTool.getListURL(item.getObjectName(), null, "action=search&nav=new&"+item.getStateModelField()+"="+state.getCode());
										m.append("<li>");
										m.append("<a id=\""+menuSubTargetId(item, state.getCode())+"\" href=\"#\" "+menuItemOnclick(url, "_work")+">");
										// State labels are HTML-escaped here before being written.
										m.append("&nbsp;" + Tool.toHTML(state.getValue()));
										m.append("</a>");
										m.append("</li>");
									}
									m.append("</ul>");
								}
							} else if(item.isProcess()) {
								Processus p = null;
								try { p = g.getProcessus(item.getObjectName(), null); }
								catch(Exception e) { p = null; }
								// A readable process always gets a (+) marker and a sublist, even
								// when no start or activity entry ends up in it.
								if(p != null && p.isReadGranted(m_html.getGrant())) {
									m.append("<a id=\""+menuTargetId(item)+"\" href=\"#\" "+menuItemOnclick(com.lanvono.util.tools.HTMLTool.getProcessURL("search", item.getObjectName(), null), "_work")+">");
									m.append("&nbsp;" + item.getObjectDisplay() + "&nbsp;(+)");
									m.append("</a>");
									m.append("<ul>");
									if(p.isNewGranted(g)) {
										String u = com.lanvono.util.tools.HTMLTool.getProcessStartURL(item.getObjectName());
										m.append("<li>");
										m.append("<a id=\""+menuSubTargetId(item, "_start")+"\" href=\"#\" "+menuItemOnclick(u, "_work")+">");
										m.append("&nbsp;" + Tool.toHTML(m_html.T("START")));
										m.append("</a>");
										m.append("</li>");
									}
									List<Activity> v = p.getActivities();
									for(int k=0; k<v.size(); k++) {
										Activity a = v.get(k);
										// Begin and end activities are not listed
										if(a.isReadGranted(g) && a.isUserDialog() && a.getType() != 'B' && a.getType() != 'E') {
											String u = com.lanvono.util.tools.HTMLTool.getProcessURL("list", item.getObjectName(), "action=search&nav=new&acf_activity_id.acy_step="+a.getStep());
											m.append("<li>");
											m.append("<a id=\""+menuSubTargetId(item, a.getStep())+"\" href=\"#\" "+menuItemOnclick(u, "_work")+">");
											m.append("&nbsp;" + Tool.toHTML(a.getDisplay()));
											m.append("</a>");
											m.append("</li>");
										}
									}
									m.append("</ul>");
								}
							} else if(item.isWorkflow()){
								m.append("<a id=\""+menuTargetId(item)+"\" href=\"#\" "+menuItemOnclick(com.lanvono.util.tools.HTMLTool.getProcessStartURL(item.getObjectName()), "_work")+">");
								m.append("&nbsp;" + item.getObjectDisplay());
								m.append("</a>");
							} else {
								String dest = item.getURL(g);
								// External entries take their href and target from the item's
								// destination, as in menuDomain.
								m.append("<a id=\""+menuTargetId(item)+"\" href=\"#\" "+menuItemOnclick(com.lanvono.util.tools.HTMLTool.extractHref(dest), com.lanvono.util.tools.HTMLTool.extractTarget(dest))+">");
								m.append("&nbsp;" + item.getObjectDisplay());
								m.append("</a>");
							}
							m.append("</li>");
						}
					}
					m.append("</ul>");
					m.append("</li>");
				}
			}
		}
		m.append("</ul>");
		m.append("</div>");

		return m.toString();
	}
}
