/*
 * Renders the keys of the map returned by SocialTool.searchAudit(null) as an HTML list with class
 * audit, escaping each key with Tool.toHTML; the map's values are not shown.
 */
package com.lanvono.extobjects.Interface;

import com.lanvono.util.ExternalObject;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.Parameters;
import com.lanvono.util.tools.SocialTool;

import java.util.Map;

/**
 * External object displaying audit issues as a list
 */
public class AuditIssues extends ExternalObject {
	private static final long serialVersionUID = 1L;

	@Override
	public String display(Parameters params) {
		setDecoration(false);
		String html = "<ul class=\"audit\">";
		Map<String, String> map = SocialTool.searchAudit(null);
		for (Map.Entry<String, String> e : map.entrySet()) {
			html += "<li>" + Tool.toHTML(e.getKey()) + "</li>";
		}
		html += "</ul>";
		return html;
	}
}
