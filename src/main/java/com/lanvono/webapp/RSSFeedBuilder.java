/*
 * Builds an RSS 2.0 document for a named channel from channel and item records read through the
 * grant. display looks up the channel by rsc_name and writes its title, description, link and ttl
 * from the first matching row. It then appends one item for each RSSItem row found with the same
 * rsc_name filter. Each field value passes through Tool.toHTML before it is placed between tags.
 */
package com.lanvono.webapp;

import com.lanvono.util.Grant;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.XMLTool;

import java.util.List;

/**
 * RSS feed builder
 */
public class RSSFeedBuilder
{
	/** Grant */
	private Grant m_grant = null;

	/**
	 * Constructor
	 * @param g Grant
	 */
	public RSSFeedBuilder(Grant g)
	{
		m_grant = g;
	}

	/**
	 * Display channel feed
	 * @param channel channel name
	 * @return RSS response
	 */
	public String display(String channel)
	{
		ObjectDB rssChannel = m_grant.getTmpObject("RSSChannel");
        // The filters are reset, so only the channel name filter applies to this search.
        rssChannel.resetFilters();
        rssChannel.setFieldFilter("rsc_name", channel);
        List<String[]> v = rssChannel.search(false);
		// When several rows share the name, only the first is used. When none match, the plain
		// text "Page unknown" is returned instead of XML.
		if(!v.isEmpty())
		{
            String[] val = v.get(0);

			StringBuilder rss = new StringBuilder();
			rss.append(XMLTool.XML_HEADER);

			rss.append("<rss version=\"2.0\">");
			rss.append("<channel>");
			// Column positions are looked up with getFieldIndex, so values in each row array are
			// found by field name.
			rss.append("<title>" + Tool.toHTML(val[rssChannel.getFieldIndex("rsc_name")]) + "</title>");
			rss.append("<description>" + Tool.toHTML(val[rssChannel.getFieldIndex("rsc_description")]) + "</description>");
			rss.append("<link>" + Tool.toHTML(val[rssChannel.getFieldIndex("rsc_link")]) + "</link>");
			rss.append("<generator>Lanvono(R)</generator>");
			rss.append("<ttl>" + Tool.toHTML(val[rssChannel.getFieldIndex("rsc_ttl")]) + "</ttl>");

			rss.append(this.displayItems(channel));

			rss.append("</channel>");
			rss.append("</rss>");

			return rss.toString();
		}

		return "Page unknown";
	}

	/**
	 * Display all items related to the channel
	 * @param channel channel name
	 * @return items list
	 */
	private String displayItems(String channel)
	{
		ObjectDB rssItem = m_grant.getTmpObject("RSSItem");
        rssItem.resetFilters();
        rssItem.setFieldFilter("rsc_name", channel);
		StringBuilder items = new StringBuilder();
        List<String[]> v = rssItem.search(false);
		// When no items match, the result is an empty string and the channel has no item elements.
		for(int i=0; i<v.size(); i++)
		{
	        String[] val = v.get(i);
            items.append("<item>");
            items.append("<title>" + Tool.toHTML(val[rssItem.getFieldIndex("rsi_name")]) + "</title>");
            items.append("<description>" + Tool.toHTML(val[rssItem.getFieldIndex("rsi_description")]) + "</description>");
            items.append("<link>" + Tool.toHTML(val[rssItem.getFieldIndex("rsi_link")]) + "</link>");
            // Author and pubDate take the record's updated_by and updated_dt values as stored.
            items.append("<author>" + Tool.toHTML(val[rssItem.getFieldIndex("updated_by")]) + "</author>");
            items.append("<pubDate>" + Tool.toHTML(val[rssItem.getFieldIndex("updated_dt")]) + "</pubDate>");
            items.append("</item>");
		}
		return items.toString();
	}
}
