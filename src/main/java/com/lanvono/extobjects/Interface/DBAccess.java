/*
 * Runs SQL typed into a form against the default or a named datasource and shows the results below
 * the form. Statements that end a line with a semicolon run one by one. SELECT results render as
 * tables, and other statements as a number. Each distinct SELECT, prefixed with its datasource
 * when that is not the default, is kept in a history list stored as the grant parameter SYSDB_SQL.
 * That list feeds a drop-down that reloads the page with idx to recall an entry.
 */
package com.lanvono.extobjects.Interface;

import com.lanvono.util.ExternalObject;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.util.tools.HTTPTool;
import com.lanvono.util.tools.Parameters;

import java.util.ArrayList;
import java.util.List;

/**
 * External object to execute SQL commands.
 */
public class DBAccess extends ExternalObject {
	private static final long serialVersionUID = 1L;

	@Override
	public String display(Parameters params) {
		@SuppressWarnings("unchecked")
		List<String> list = (ArrayList<String>) getGrant().getObjectParameter("SYSDB_SQL");
		if (list == null) list = new ArrayList<>();
		String datasource = params.getParameter("datasource", null);
		// An empty name or "default" in any case means the default datasource, which is passed on
		// as null.
		if (Tool.isEmpty(datasource) || "default".equalsIgnoreCase(datasource)) datasource = null;
		String sql = params.getParameter("sql");
		sql = (sql == null ? "" : sql.trim());

		try {
			String idx = params.getParameter("idx");
			// idx comes from the drop-down's selectedIndex, and position 0 there is the blank
			// option, so idx 1 maps to list entry 0. An entry like "crm;select 1" splits into
			// datasource crm and the query; without a word-and-semicolon prefix the default
			// datasource is used. A bad or out-of-range idx is swallowed and the posted sql is
			// kept.
			if (idx != null) {
				sql = list.get(Integer.parseInt(idx) - 1);
				if (sql.matches("(?s)^\\w+;.*$")) {
					String[] s = sql.split(";", 2);
					datasource = s[0];
					sql = s[1];
				} else {
					datasource = null;
				}
			}
		} catch (Exception e) { }

		StringBuilder results = new StringBuilder();
		if (sql.length() > 0) {
			results.append("<br/>");
			String query = null;
			try {
				// Splitting on a semicolon followed by optional spaces and a newline keeps a
				// semicolon inside a line as part of the query; a trailing semicolon on the last
				// statement is stripped below.
				String[] s = sql.split(";\\s*\\n");
				for (int i = 0; s != null && i < s.length; i++) {
					query = s[i].trim().replaceFirst(";$", "");
					
					results.append("<div class=\"worktext mono\">" + Tool.toHTML(query) + "</div>");
					// Row 0 of the result holds the column headers and later rows hold values; for
					// a non-SELECT statement the first cell holds a number.
					List<String[]> v = getGrant().queryWithHead(datasource, query, null);
					if (query.toLowerCase().startsWith("select")) {
						String q = (datasource != null ? datasource +";" : "") + query;
						if (!list.contains(q)) list.add(0, q);
						if (!v.isEmpty()) {
							results.append("<table class=\"worklist\">");
							results.append("<tr>");
							String[] col = v.get(0);
							for (int j = 0; j < col.length; j++) {
								String text = Tool.toHTML(col[j]);
								if (text.length() == 0) text = "&nbsp;";
								results.append("<td class=\"workheadfieldname\"><div class=\"workheadfieldname\">" + text + "</div></td>");
							}
							results.append("</tr>");
							for (int k = 1; k < v.size(); k++) {
								// Even rows (k = 2, 4, ...) get the worklistalt class for
								// striping.
								results.append("<tr class=\"worklist" + ((k % 2 == 0) ? "alt" : "") + "\">");
								String[] val = v.get(k);
								for (int l = 0; l < val.length; l++) {
									// Non-empty values in columns whose header ends with " (doc)"
									// are shown as <blob> instead of their content.
									if (val[l].length() > 0 && col[l].endsWith(" (doc)")) val[l] = "<blob>";
									String text = Tool.toHTML(val[l]);
									if (text.length() == 0) text = "&nbsp;";
									results.append("<td class=\"worklist\"><div class=\"worklist\">" + text + "</div></td>");
								}
								results.append("</tr>");
							}
							results.append("</table>");
						}
					} else {
						int r = Integer.parseInt(v.get(0)[0]);
						results.append("<div class=\"workinfo\">Result: " + r + "</div>");
					}
				}
			} catch (Exception e) {
				results.append("<div class=\"workerror\">Error: " + Tool.toHTML(e.getMessage()) + "</div>");
			}
			getGrant().setParameter("SYSDB_SQL", (ArrayList<String>) list);
		}
		
		

		StringBuilder html = new StringBuilder();
		String form = "sqlform";
		String defField = "sql";
		String defButton = "exec";
		int tab = 1;

		// Generate the form
		html.append(HTMLTool.openSimpleForm(form, params.getBaseLocation(), "POST"));
		html.append("<table class=\"workform\">");
		html.append("<tr><td class=\"workfieldname\"><div class=\"workfieldname\">&nbsp;</td><td class=\"workfield\"><div class=\"workfield\">");
		html.append("<input type=\"text\" name=\"datasource\" placeholder=\"Datasource name\" value=\"" + (datasource == null ? "" : Tool.toHTML(datasource)) + "\" tabindex=\"" + (tab++) + "\"/>");
		if (!list.isEmpty()) {
			html.append("&nbsp;<select name=\"list\" onchange=\"document.location.replace('" + HTTPTool.append(params.getBaseLocation(),"idx=") + "'+this.selectedIndex);\" tabindex=\"" + (tab++) + "\">");
			html.append("<option value=\"\"></option>");
			for (int i = 0; i < list.size(); i++) {
				String s = list.get(i);
				if (s.length() > 128) s = s.substring(0, 128) + "...";
				html.append("<option value=\"" + i + "\">" + Tool.toHTML(s) + "</option>");
			}
			html.append("</select>");
		}
		html.append("</div></td></tr>");
		html.append("<tr>");
		html.append("<td class=\"workfieldname\"><div class=\"workfieldname\">SQL</div></td>");
		html.append("<td class=\"workfield\">");
		html.append(HTMLTool.textareaInput(form, defField, 120, 8, false, sql, "mono", tab++));
		html.append("</td></tr>");
		html.append("<tr><td colspan=\"2\" class=\"worksubmit\">");
		html.append(HTMLTool.submit(form, defButton, "Execute SQL", null, null, tab++));
		html.append("</td></tr>");
		html.append("</table>");
		html.append("<br/>" + results.toString());
		html.append(HTMLTool.closeForm(form, defField, defButton));

		return HTMLTool.border(html.toString());
	}
}
