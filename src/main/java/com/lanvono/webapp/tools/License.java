/*
 * Builds the HTML error page shown for an invalid license. Users allowed to update LicenseKey get
 * the status-specific message, support text and a link to the LicenseKey list; everyone else gets
 * only the administrator message.
 */
package com.lanvono.webapp.tools;

import com.lanvono.util.Grant;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.util.tools.LicenseTool;
import com.lanvono.webapp.HTMLPage;

/**
 * License tool
 */

public class License extends LicenseTool {

	/**
	 * Display error page (additional licensing info)
	 * @param g Grant
	 * @return String html
	 */
	public static String errorPage(Grant g) {
		StringBuilder html = new StringBuilder();
		html.append(HTMLPage.openPage(g , "License", null,
				true, false, false, false, false, false, false, false, false, null, null, null, "work"));
		html.append(HTMLTool.title(g, g.T("ERR_LICENSE_INVALID"), "error", 
				null, null, null));

		int error = getLicenseStatus();
		boolean updateLicense = g.accessUpdate("LicenseKey");
		if (updateLicense) {
			// The status number is appended to the message key, so a status of 2 looks up
			// ERR_LICENSE_2.
			html.append("<p>" + Tool.toHTML(g.T("ERR_LICENSE_" + error)) + "</p>");
			html.append("<p>" + Tool.toHTML(g.T("ERR_LICENSE_SUPPORT")) + "</p>");
			String url = HTMLPage.getListURL("LicenseKey", "the_LicenseKey", null);
			html.append("<p><a href=\"" + url + "\">" + g.T("OPEN") + "...</a></p>");
		} else {
			html.append("<p>" + Tool.toHTML(g.T("ERR_LICENSE_ADMIN")) + "</p>");
		}
	
		html.append(HTMLPage.closePage());

		return html.toString();
	}
	
}
