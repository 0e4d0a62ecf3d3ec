package com.lanvono.util.integration;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Simple SAX parser adapter which produces the current XPath at processing time
 */
public abstract class SimpleSAXParserAdapter extends SAXParserAdapter {
	private static final long serialVersionUID = 1L;

	/**
	 * Simple handler
	 */
	private class SimpleSAXParserHandler extends SAXParserAdapter.SAXParserHandler {

		/**
		 * Current path
		 */
		private ArrayList<String> path;
		
		/**
		 * Constructor
		 */
		public SimpleSAXParserHandler() {
			// The path is a stack of local names from the root down to the current element.
			this.path = new ArrayList<String>();
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void startDocument() throws SAXException {
			try {
				// SAX callbacks may only throw SAXException, so subclass exceptions are wrapped
				// here and in every callback below.
				startProcess();
			} catch (Exception e) {
				throw new SAXException(e);
			}
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void endDocument() throws SAXException {
			try {
				endProcess();
			} catch (Exception e) {
				throw new SAXException(e);
			}
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
			try {
				flush();
				// The element is pushed before the path is joined, so the path includes it. For
				// example, <b> inside <a> gives "a/b".
				path.add(localName);
				// localName can be empty when the parser does not process namespaces, which leaves
				// empty segments in the path.
				String p = StringUtils.join(path, "/");
				startTagProcess(uri, localName, qName, p);
				for (int i = 0; attrs != null && i < attrs.getLength(); i++) {
					// Attributes are handed over after startTagProcess and carry the same path as
					// their element.
					processAttribute(attrs.getURI(i), attrs.getLocalName(i), attrs.getQName(i), attrs.getValue(i), p);
				}
			} catch (Exception e) {
				throw new SAXException(e);
			}
		}
	
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			try {
				// SAX may split one text node over several calls (at entities, buffer ends): the
				// text is handed to processValue whole at the next tag. Whitespace between
				// elements is handed over too.
				text.append(ch, start, length);
			} catch (Exception e) {
				throw new SAXException(e);
			}
		}

		private final StringBuilder text = new StringBuilder();

		private void flush() throws Exception {
			if (text.length() == 0) return;
			String v = text.toString();
			text.setLength(0);
			processValue(v);
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			try {
				flush();
				// The path still includes the closing element here, so startTagProcess and
				// endTagProcess see the same path. Popping must come after the call.
				endTagProcess(uri, localName, qName, StringUtils.join(path, "/"));
				path.remove(path.size() - 1);
			} catch (Exception e) {
				throw new SAXException(e);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void process() throws InterruptedException {
		// Each process call installs a fresh handler with an empty path.
		setParser(new SimpleSAXParserHandler());
		super.process();
	}

	/**
	 * Start process
	 * @throws Exception in case of error during process
	 * @throws InterruptedException if the process is interrupted
	 */
	public abstract void startProcess() throws Exception, InterruptedException;

	/**
	 * Start tag process
	 * @param uri tag uri 
	 * @param localName tag name without namespace 
	 * @param qName tag qualified name including namespace 
	 * @param path XPath
	 * @throws Exception in case of error during process
	 * @throws InterruptedException if the process is interrupted
	 */
	public abstract void startTagProcess(String uri, String localName, String qName, String path) throws Exception, InterruptedException;

	/**
	 * Process attribute
	 * @param uri attribute uri 
	 * @param localName attribute name 
	 * @param qName attribute qualified name 
	 * @param value attribute value
	 * @param path XPath
	 * @throws Exception in case of error during process
	 * @throws InterruptedException if the process is interrupted
	 */
	public abstract void processAttribute(String uri, String localName, String qName, String value, String path) throws Exception, InterruptedException;

	/**
	 * Process value
	 * @param value value to process
	 * @throws Exception in case of error during process
	 * @throws InterruptedException if the process is interrupted
	 */
	public abstract void processValue(String value) throws Exception, InterruptedException;

	/**
	 * End tag process
	 * @param uri tag uri 
	 * @param localName tag name without namespace 
	 * @param qName tag qualified name including namespace 
	 * @param path current path
	 * @throws Exception in case of error during process
	 * @throws InterruptedException if the process is interrupted
	 */
	public abstract void endTagProcess(String uri, String localName, String qName, String path) throws Exception, InterruptedException;

	/**
	 * End process
	 * @throws Exception in case of error during process
	 * @throws InterruptedException if the process is interrupted
	 */
	public abstract void endProcess() throws Exception, InterruptedException;

}
