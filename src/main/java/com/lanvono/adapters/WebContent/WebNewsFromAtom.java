/*
 * Converts an Atom feed into one upsert ObjectXML for the WebNews object, with one record per
 * entry element, and prints it when parsing ends. Inside an entry, the title, summary and updated
 * elements fill nws_title, nws_description and nws_date, the date converted from RFC 3339 text.
 */
package com.lanvono.adapters.WebContent;

import com.lanvono.util.Tool;
import com.lanvono.util.integration.DataXML;
import com.lanvono.util.integration.ObjectXML;
import com.lanvono.util.integration.SimpleSAXParserAdapter;

/**
 * Simple Atom feed parser
 */
public class WebNewsFromAtom extends SimpleSAXParserAdapter {
	private static final long serialVersionUID = 1L;

	private ObjectXML obj;
	
	private DataXML data;
	private boolean inEntry;
	private String entryTag;

	@Override
	public void startProcess() throws Exception, InterruptedException {
		obj = new ObjectXML("WebNews", ObjectXML.ACTION_UPSERT);
	}

	@Override
	public void startTagProcess(String uri, String localName, String qName, String path) throws Exception, InterruptedException {
		if ("entry".equals(localName)) {
			data = new DataXML();
			inEntry = true;
		}
		// Only the most recently opened element inside an entry is tracked, so text of nested
		// elements such as an author's name matches none of the mapped names.
		entryTag = inEntry ? localName : null;
	}

	@Override
	public void processAttribute(String uri, String localName, String qName, String value, String path) throws Exception, InterruptedException {
	}

	@Override
	public void processValue(String value) throws Exception, InterruptedException {
		if (inEntry && entryTag != null) {
			if ("title".equals(entryTag)) {
				data.add("nws_title", value);
			} else if ("summary".equals(entryTag)) {
				data.add("nws_description", value);
			} else if ("updated".equals(entryTag)) {
				data.add("nws_date", Tool.fromRFC3339(value));
			}
		}
	}

	@Override
	public void endTagProcess(String uri, String localName, String qName, String path) throws Exception, InterruptedException {
		if ("entry".equals(localName)) {
			obj.addData(data);
			inEntry = false;
		}
		// Cleared at every end tag, so text that follows a closing child tag is not credited to
		// the enclosing element.
		entryTag = null;
	}

	@Override
	public void endProcess() throws Exception, InterruptedException {
		out.println(obj.toString());
	}
}
