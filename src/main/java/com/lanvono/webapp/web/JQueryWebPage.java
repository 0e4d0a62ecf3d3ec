package com.lanvono.webapp.web;

/**
 * Lanvono web page with JQuery support
 */
public class JQueryWebPage extends WebPage {
	private static final long serialVersionUID = 1L;

	public JQueryWebPage(String root, String title) {
		super(root, title);
		// jQuery is appended before anything a subclass adds.
		appendJQuery();
	}

	/**
	 * Set a "document ready" function code as a JavaScript function
	 * @param ready Function code
	 */
	public void setReady(String ready) {
		// Each call adds another ready handler; earlier ones are kept.
		appendJS("jQuery(document).ready(function() { "+ready+" });");
	}
}
