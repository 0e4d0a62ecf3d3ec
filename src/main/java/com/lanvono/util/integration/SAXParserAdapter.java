/*
 * Runs a SAX parse of the adapter's input stream and sends content, error, DTD and entity
 * callbacks to one SAXParserHandler that a subclass sets through setParser. process sets status
 * 'T' before parsing. If the parse is interrupted, it sets 'C' and rethrows; any other exception,
 * including a missing handler, is logged and gives status 'L'. Validation and namespaces are on
 * and external entities are off.
 */
package com.lanvono.util.integration;

import com.lanvono.util.AppLog;

import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Simple SAX parser class
 */
public abstract class SAXParserAdapter extends SimpleAdapter {
	private static final long serialVersionUID = 1L;

	/**
	 * SAX parser handler base class
	 */
	public static class SAXParserHandler extends DefaultHandler {
	}

	/** Default handler */
	private transient SAXParserHandler parser = null;

	protected SAXParserHandler getParser() {
		return parser;
	}

	protected void setParser(SAXParserHandler parser) {
		this.parser = parser;
	}

	/**
	 * Parse the input stream with the handler
	 */
	@Override
	public void process() throws InterruptedException {
		try {
			// Throwing here sends a missing handler to the generic catch, so the caller sees
			// status 'L' and no exception.
			if (parser == null)
				throw new Exception("No default handler");
			setStatus('T');
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setValidating(true);
			factory.setNamespaceAware(true);
			// No external general or parameter entities resolution
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			SAXParser p = factory.newSAXParser();
			XMLReader reader = p.getXMLReader();
			reader.setContentHandler(parser);
			reader.setErrorHandler(parser);
			reader.setDTDHandler(parser);
			// Any entity the handler returns null for is read as empty text.
			reader.setEntityResolver((publicId, systemId) -> {
				InputSource src = parser.resolveEntity(publicId, systemId);
				return src != null ? src : new InputSource(new StringReader(""));
			});
			reader.parse(new InputSource(getInputStream()));
		} catch (InterruptedException e) {
			AppLog.info(getClass(), "process", "Interrupted !", getGrant());
			setStatus('C');
			// Rethrown after logging so the caller can stop its own work.
			throw e;
		} catch (Exception e) {
			AppLog.error(getClass(), "process", "Error during XML processing", e, getGrant());
			setStatus('L');
		}
	}
}
