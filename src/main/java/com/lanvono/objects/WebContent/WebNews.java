/*
 * Renders the current list of news rows, fetched through the ObjectDB superclass, as either an RSS
 * 2.0 channel or nested HTML divs. Both renderers read each row's title, description and date
 * through one helper that turns null cells into empty strings, and each call rebuilds its output
 * from getCurrentList.
 */
package com.lanvono.objects.WebContent;

import java.util.List;

import com.lanvono.util.ObjectDB;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.util.tools.XMLTool;

/**
 * News: the news pages (/news, /ui/news) show the current list as RSS or HTML
 */
public class WebNews extends ObjectDB {
	private static final long serialVersionUID = 1L;

	/**
	 * Null cells become empty strings, so a row without a date or title still emits its tags.
	 */
	private String value(String[] row, String field) {
		String v = row[getFieldIndex(field)];
		return v == null ? "" : v;
	}

	/**
	 * Current list as an RSS 2.0 feed
	 * @return RSS document
	 */
	public String toRSS() {
		StringBuilder rss = new StringBuilder(XMLTool.XML_HEADER);
		rss.append("<rss version=\"2.0\"><channel>");
		rss.append("<title>").append(Tool.toHTML(getGrant().T("NEWS"))).append("</title>");
		rss.append("<link>").append(Tool.toHTML(HTMLTool.getPublicNewsURL(null))).append("</link>");
		rss.append("<description>").append(Tool.toHTML(getGrant().T("NEWS"))).append("</description>");
		List<String[]> list = getCurrentList();
		// A null or empty list yields a channel holding only its title, link and description, with
		// no items.
		for (int i = 0; list != null && i < list.size(); i++) {
			String[] row = list.get(i);
			rss.append("<item><title>").append(Tool.toHTML(value(row, "nws_title"))).append("</title>");
			rss.append("<description>").append(Tool.toHTML(value(row, "nws_description"))).append("</description>");
			// The stored date string is parsed by Tool.fromDate, then reformatted as RFC 822, the
			// date form RSS pubDate uses.
			rss.append("<pubDate>").append(Tool.toHTML(Tool.toRFC822(Tool.fromDate(value(row, "nws_date"))))).append("</pubDate></item>");
		}
		return rss.append("</channel></rss>").toString();
	}

	/**
	 * Current list as HTML
	 * @return HTML
	 */
	public String toHTML() {
		StringBuilder html = new StringBuilder("<div class=\"news\">");
		List<String[]> list = getCurrentList();
		for (int i = 0; list != null && i < list.size(); i++) {
			String[] row = list.get(i);
			html.append("<div class=\"newsitem\"><div class=\"newsdate\">").append(Tool.toHTML(value(row, "nws_date"))).append("</div>");
			html.append("<div class=\"newstitle\">").append(Tool.toHTML(value(row, "nws_title"))).append("</div>");
			// Unlike the date and title, the description is appended unescaped, so its stored
			// markup renders as HTML.
			html.append("<div class=\"newscontent\">").append(value(row, "nws_description")).append("</div></div>");
		}
		return html.append("</div>").toString();
	}
}
