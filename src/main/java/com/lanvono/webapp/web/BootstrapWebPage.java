package com.lanvono.webapp.web;

import com.lanvono.util.AppLog;
import com.lanvono.util.Tool;

import java.util.Map;

/**
 * Lanvono web page with Bootstrap/JQuery support and a default container
 */
public class BootstrapWebPage extends JQueryWebPage {
	private static final long serialVersionUID = 1L;
	
	public BootstrapWebPage(String root, String title, boolean theme) {
		// true maps to the "theme" theme, false to null.
		this(root, title, theme?"theme":null, false, null);
	}

	public BootstrapWebPage(String root, String title, String theme) {
		this(root, title, theme, false, null);
	}
	
	public BootstrapWebPage(String root, String title, String theme, boolean datetimepicker, String lang) {
		super(root, title);
		appendBootstrap(theme, datetimepicker, lang);
	}

	// Default container
	private boolean defaultContainer = true;
	public boolean hasDefaultContainer() {
		return defaultContainer;
	}
	public void setDefaultContainer(boolean dc) {
		defaultContainer = dc;
	}
	
	// Fluid or not
	private boolean fluid = false;
	/**
	 * Is the default cointainer fluid ?
	 * @return fluid
	 */
	public boolean isFluid() {
		return fluid;
	}
	/**
	 * Set the default container fluid or not
	 * @param f fluid
	 */
	public void setFluid(boolean f) {
		fluid = f;
	}
	
	@Override
	public String start() {
		StringBuilder html = new StringBuilder(super.start());
		// Menu and side menu are emitted only inside the default container; with it turned off,
		// start() outputs neither.
		if (defaultContainer) {
			boolean sm = sidemenu.length()>0;
			html.append(menu);
			// The bs-main id goes on this container only without a side menu; with one, it moves
			// to the inner column div. The 75px top margin applies only for a fixed (non-static)
			// navbar, so the first content is not hidden under it.
			html.append("<div"+(sm?"":" id=\"bs-main\"")+" class=\"container"+(fluid?"-fluid":"")+"\""+(!menustat && menu.length()>0?" style=\"margin-top: 75px;\"":"")+">");
			if (sidemenu.length()>0) {
				html.append("<div class=\"row\">");
				html.append("<div class=\"col-md-2\">"+sidemenu+"</div>");
				html.append("<div id = \"bs-main\" class=\"col-md-10\">");
			}
		}
		return html.toString();
	}
	
	@Override
	public String end() {
		// Closing divs are emitted only when hasDefaultContainer() is true, matching start(). The
		// flag must not change between start() and end().
		return (defaultContainer ? (sidemenu.length()>0?"</div></div>":"")+"</div>" : "") + super.end();
	}
	
	private String menu = "";
	private boolean menustat = false;
	
	/**
	 * @deprecated Use setMenu(String, String, Map, boolean, boolean, boolean). 
	 */
	@Deprecated
	public void setMenu(String brandId, String brand, Map<String,String> menu, boolean inverse) {
		AppLog.deprecation(getClass(), "setMenu", "setMenu with additional parameters", false);
		setMenu(brandId, brand, menu, inverse, false, false);
	}
	
	/**
	 * Set menu entries
	 * @param entries Map of menu entries (key is HTML id, value is full HTML content)
	 */
	public void setMenu(String brandId, String brand, Map<String,String> entries, boolean inverse, boolean right, boolean stat) {
		StringBuilder m = new StringBuilder();
		
		// start() reads this flag, so setMenu must run before start() to affect the top margin.
		menustat = stat;
		
		m.append("<div class=\"navbar"+(inverse?" navbar-inverse":" navbar-default")+" navbar-"+(stat?"static":"fixed")+"-top\">");
		m.append("<div class=\"container\">");
		m.append("<div class=\"navbar-header\">");
		m.append("<button type=\"button\" type=\"button\" class=\"navbar-toggle\" data-toggle=\"collapse\" data-target=\".navbar-collapse\">");
		m.append("<span class=\"icon-bar\"></span>");
		m.append("<span class=\"icon-bar\"></span>");
		m.append("<span class=\"icon-bar\"></span>");
		m.append("</button>");
		// The brand link is written only for a non-empty brand. Its id is added only when brandId
		// is non-empty.
		if (!Tool.isEmpty(brand))
			m.append("<a class=\"brand\""+(!Tool.isEmpty(brandId)?" id=\""+brandId+"\"":"")+" href=\"#\">"+brand+"</a>");
		m.append("</div>");
		
		m.append("<div class=\"collapse navbar-collapse\">");
		m.append("<ul id=\"bs-menu\" class=\"nav navbar-nav"+(right?" navbar-right":"")+"\">");
		if (entries!=null) {
			for (String id: entries.keySet()) {
				String entry = entries.get(id);
				// Values starting with "<li" (such as subMenu output) are inserted as is. Other
				// values are wrapped in a link whose id is the map key. A null value throws here.
				// The map's iteration order sets the entry order.
				if (entry.startsWith("<li")) {
					m.append(entry);
				} else {
					m.append("<li><a id=\""+id+"\" href=\"#\">"+entry+"</a></li>");
				}
			}
		}
		m.append("</ul>");
		m.append("</div>");
		
		m.append("</div>");
		m.append("</div>");
		
		// Each call replaces any previous menu.
		menu = m.toString();
	}
	
	/**
	 * Get a sub menu entry as HTML (display it inside a menu entry)
	 * @param id Menu entry ID
	 * @param entry Menu entry content
	 * @param entries Map of sub entries
	 * @return String HTML code of the menu entry, to be inserted inside setMenu
	 */
	public String subMenu(String id, String entry, Map<String,String> entries) {
		StringBuilder html = new StringBuilder();
		
		html.append("<li class=\"dropdown\">");
		html.append("<a id=\""+id+"\" class=\"dropdown-toggle\" data-toggle=\"dropdown\">"+entry+" <b class=\"caret\"></b></a>"); 
		html.append("<ul class=\"dropdown-menu\">");
		if (entries!=null) {
			for (String subid: entries.keySet()) {
				html.append("<li><a id=\""+subid+"\" href=\"#\">"+entries.get(subid)+"</a></li>");
			}
		}
		html.append("</ul>");
		html.append("</li>");
		
		return html.toString();
	}

	private String sidemenu = "";

	/**
	 * Set side menu entries
	 * @param entries HTML entries
	 */
	public void setSideMenu(Map<String,String> entries) {
		StringBuilder html = new StringBuilder();
		
		html.append("<div class=\"navbar-default sidebar\" role=\"navigation\">");
		html.append("<div class=\"sidebar-nav navbar-collapse\">");
		html.append("<ul id=\"bs-sidemenu\" class=\"nav\">");
		if (entries!=null) {
			for (String id : entries.keySet()) {
				html.append("<li><a id=\"" + id + "\" href=\"#\">" + entries.get(id) + "</a></li>");
			}
		}
		html.append("</ul>");
		html.append("</div>");
		html.append("</div>");

		// Each call replaces any previous side menu. A null map gives an empty list.
		sidemenu = html.toString();
	}
}
