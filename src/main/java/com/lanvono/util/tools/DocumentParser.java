/*
 * Extracts the plain body text of an in-memory document with Tika's auto-detecting parser, passing
 * the file path as the resource name so format detection can also use the name, then logs a
 * preview and returns the text.
 */
package com.lanvono.util.tools;

import com.lanvono.util.AppLog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.sax.BodyContentHandler;
import org.xml.sax.ContentHandler;

/**
* Document parsing class
*/
public class DocumentParser {
	/**
	* Parse a document
	* @param path File path
	* @param data File data
	* @return document content as string
	*/
	public String parse(String path, byte[] data) {
		String content = "";

		InputStream input = null;
		Metadata metadata = null;
		ContentHandler handler = null;
		Parser parser = null;
		ParseContext context = null;
		try {
			input = new ByteArrayInputStream(data);
			metadata = new Metadata();
			metadata.set("resourceName", path);
			// A limit of -1 lifts the character cap, so the whole body text is collected rather
			// than stopping partway.
			handler = new BodyContentHandler(-1);
			parser = new AutoDetectParser();
			context = new ParseContext();
			parser.parse(input, handler, metadata, context);
		} catch(Exception e) {
			AppLog.error(getClass(), "parse", "Error during TIKA parsing", e, null);
			// The error is logged first, then rethrown unchecked with the path added so callers
			// can tell which file failed.
			throw new RuntimeException("Error during TIKA parsing of " + path, e);
		} finally {
			if(handler!=null) content = handler.toString();
			if(input != null) try { input.close(); } catch(Exception e) {}
		}
		// The logged preview is capped at 1000 characters; a 2500-character text logs its first
		// 1000 followed by "...".
		AppLog.info(getClass(), "parse", "File "+path+" parsed by TIKA size="+content.length()+" chars: "+(content.length()>1000 ? content.substring(0, 1000) + "..." : content), null);
		return content;
	}
}
