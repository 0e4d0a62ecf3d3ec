/*
 * Converts an RSS feed into one upsert ObjectXML for the WebNews object, with one record per item
 * element, and prints it when parsing ends. Inside an item, the title, description and pubDate
 * elements fill nws_title, nws_description and nws_date, the date converted from RFC 822 text.
 */
package com.lanvono.adapters.WebContent;

import com.lanvono.util.Tool;
import com.lanvono.util.integration.DataXML;
import com.lanvono.util.integration.ObjectXML;
import com.lanvono.util.integration.SimpleSAXParserAdapter;

/**
 * Simple RSS feed parser
 */
public class WebNewsFromRSS extends SimpleSAXParserAdapter {
	private static final long serialVersionUID = 1L;

	private ObjectXML obj;

	private DataXML data;
	private boolean inItem;
	private String itemTag;

	@Override
	public void startProcess() throws Exception, InterruptedException {
		obj = new ObjectXML("WebNews", ObjectXML.ACTION_UPSERT);
	}

	@Override
	public void startTagProcess(String uri, String localName, String qName, String path) throws Exception, InterruptedException {
		if ("item".equals(localName)) {
			data = new DataXML();
			inItem = true;
		}
		// Only the most recently opened element inside an item is tracked, so text of nested or
		// unmapped elements such as link or guid is ignored.
		itemTag = inItem ? localName : null;
	}

	@Override
	public void processAttribute(String uri, String localName, String qName, String value, String path) throws Exception, InterruptedException {
	}

	@Override
	public void processValue(String value) throws Exception, InterruptedException {
		if (inItem && itemTag != null) {
			if ("title".equals(itemTag)) {
				data.add("nws_title", value);
			} else if ("description".equals(itemTag)) {
				data.add("nws_description", value);
			} else if ("pubDate".equals(itemTag)) {
				data.add("nws_date", Tool.fromRFC822(value));
			}
		}
	}

	@Override
	public void endTagProcess(String uri, String localName, String qName, String path) throws Exception, InterruptedException {
		if ("item".equals(localName)) {
			obj.addData(data);
			inItem = false;
		}
		// Cleared at every end tag, so text that follows a closing child tag is not credited to
		// the enclosing element.
		itemTag = null;
	}

	@Override
	public void endProcess() throws Exception, InterruptedException {
		out.println(obj.toString());
	}
}
