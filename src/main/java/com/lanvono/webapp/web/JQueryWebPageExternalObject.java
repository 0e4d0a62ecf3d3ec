package com.lanvono.webapp.web;

import com.lanvono.util.ExternalObject;
import com.lanvono.util.tools.Parameters;

/**
 * External object super-class allowing using JQueryWebPage
 * It is possible to activate optional external libraries to be included (jQuery is always included)
 */
public abstract class JQueryWebPageExternalObject	extends ExternalObject {
	private static final long serialVersionUID = 1L;

	private JQueryWebPage page;
	public JQueryWebPage getPage() {
		return page;
	}

	private boolean useajax = false;
	/**
	 * Use Ajax or not
	 * @param u Use Ajax
	 */
	public void setUseAjax(boolean u) {
		useajax = u;
	}
	public boolean useAjax() {
		return useajax;
	}

	private boolean useui = false;
	/**
	 * Use UI or not
	 * @param u Use UI
	 */
	public void setUseUI(boolean u) {
		useui = u;
	}
	public boolean useUI() {
		return useui;
	}

	private boolean usejqplot = false;
	/**
	 * Use JQPlot or not
	 * @param u Use JQPlot
	 */
	public void setUseJQPlot(boolean u) {
		usejqplot = u;
	}
	public boolean useJQPlot() {
		return usejqplot;
	}

	private boolean usegmap = false;
	/**
	 * Use GMap or not
	 * @param u Use GMap
	 */
	public void setUseGmap(boolean u) {
		usegmap = u;
	}
	public boolean useGmap() {
		return usegmap;
	}

	private boolean usefullcalendar = false;
	/**
	 * Use Fullcalendar or not
	 * @param u Use Fullcalendar
	 */
	public void setUseFullcalendar(boolean u) {
		usefullcalendar = u;
	}
	public boolean useFullcalendar() {
		return usefullcalendar;
	}
	
	@Override
	public final String display(Parameters params) {
		setDecoration(false);
		// A new page is built on every call, so getPage() returns null before the first display
		// and afterwards the latest page.
		page = new JQueryWebPage(getRoot(), getDisplay());
		// The body is appended before the optional libraries. The use* flags are read now and must
		// be set before display().
		page.appendHTML(displayBody(params));
		if (useajax)
			page.appendAjax();
		if (useui)
			page.appendUI();
		if (usejqplot)
			page.appendJQPlot();
		if (usegmap)
			page.appendGmap();
		if (usefullcalendar)
			page.appendFullcalendar(getGrant().getLang());
		return page.toString();
	}
	
	public abstract String displayBody(Parameters params);
	
}
