package com.lanvono.webapp.web;

import com.lanvono.util.ExternalObject;
import com.lanvono.util.tools.Parameters;

/**
 * External object implementation builder
 */
public abstract class WebPageExternalObject extends ExternalObject
{
	/** Serial version UID */
	private static final long serialVersionUID = 1L;

	/**
	 * Defaults to false.
	 */
	private boolean useajaxlibs = false;
	
	/**
	 * Sets whether global and service web AJAX libraries should be loaded or not.
	 * Default for this method is false.
	 * @param u Yes/no
	 */
	public void setUseAjaxLibs(boolean u) {
		this.useajaxlibs = u;
	}
	
	/**
	 * Says whether global and service web AJAX libraries should be loaded or not
	 * @return Yes/no
	 */
	public boolean useAjaxLibs() { return this.useajaxlibs; }
	
	private WebPage page;
	/**
	 * Null until display has run. Each later call replaces it with a new page.
	 */
	public WebPage getPage() { return this.page; }
	
	@Override
	public final String display(Parameters p) {
		// The page builds its own complete HTML document.
		setDecoration(false);

		// The page is assigned before displayBody runs. This lets a subclass call getPage() there
		// to add includes, CSS or JS, which toString then places in the head.
		this.page = new WebPage(getRoot(), getDisplay());
			
		page.appendHTML(displayBody(p));
		
		return page.toString();
	}
	
	/**
	 * Display external object body
	 * @param p URL parameters (for GET) or form parameters (for POST)
	 * @return body HTML fragment
	 */
	public abstract String displayBody(Parameters p);
}
