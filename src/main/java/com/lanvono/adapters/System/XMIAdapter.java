/*
 * Hooks SAX event handlers into SimpleSAXParserAdapter for XMI input, but every handler has an
 * empty body. Parsing therefore runs through the whole document without collecting any data or
 * writing output.
 */
package com.lanvono.adapters.System;

import com.lanvono.util.integration.SimpleSAXParserAdapter;

/**
 * Simple XMI files parser
 */
public class XMIAdapter extends SimpleSAXParserAdapter {
	private static final long serialVersionUID = 1L;

	@Override
	public void startProcess() throws Exception, InterruptedException {
	}

	@Override
	public void startTagProcess(String uri, String localName, String qName, String path) throws Exception, InterruptedException {
	}

	@Override
	public void processAttribute(String uri, String localName, String qName, String value, String path) throws Exception, InterruptedException {
	}

	@Override
	public void processValue(String value) throws Exception, InterruptedException {
	}

	@Override
	public void endTagProcess(String uri, String localName, String qName, String path) throws Exception, InterruptedException {
	}

	@Override
	public void endProcess() throws Exception, InterruptedException {
	}
}
