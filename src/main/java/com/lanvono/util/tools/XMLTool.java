package com.lanvono.util.tools;

import com.lanvono.util.AppLog;
import com.lanvono.util.Globals;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.Tool;
import com.lanvono.util.integration.DataXML;
import com.lanvono.util.integration.FlowXML;
import com.lanvono.util.integration.ObjectXML;
import com.lanvono.util.integration.TagXML;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XML helper class.
 */
public class XMLTool
{
	/** Private constructor, prevent instanciation. */
	private XMLTool()
	{
	}

	/**
	 * Default XML header tag
	 */
	public static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"" + Globals.getPlatformEncoding() + "\"?>" + Globals.LINE_SEPARATOR;

	/**
	 * Escape a string with CDATA. The line ends of the input string are fixed first.
	 * @param text string to escape
	 * @return escaped string
	 * @see Tool#fixCRLF(String)
	 */
	public static String cdata(String text)
	{
		// Line ends are normalised first through Tool.fixCRLF, so the CDATA section holds the
		// fixed text rather than the raw input.
		return "<![CDATA[" + Tool.fixCRLF(text) + "]]>";
	}


	/**
	 * First element from a node on, skipping the text between elements
	 * @param node node
	 * @return element node or null
	 */
	public static Node firstElement(Node node) {
		while (node != null && node.getNodeType() != Node.ELEMENT_NODE)
			node = node.getNextSibling();
		return node;
	}

	/**
	 * Convert any object into an XML stream (UPSERT only)
	 * @param obj object to convert
	 * @return XML string
	 */
	public static String objectToXml(ObjectDB obj)
	{
		FlowXML f = new FlowXML(false);
		// The object is written with the UPSERT action only.
		f.addObject(obj, "UPSERT");
		return f.toString();
	}

	/**
	 * Set object field values from an XML flow source.
	 * The XML must contain exactly one object with one data section; unknown fields are ignored.
	 * Errors are logged, not thrown.
	 * @param obj destination object
	 * @param xml source XML stream
	 */
	public static void xmlToObject(ObjectDB obj, String xml)
	{
		try
		{
			InputStream is = Tool.toInputStream(xml);
			FlowXML f = new FlowXML(is, "XMLTool");
			// The stream is closed right after FlowXML is built, so all parsing must finish in the
			// constructor.
			is.close();

			List<ObjectXML> objects = f.getObjects();
			if (objects.isEmpty())
				throw new Exception("xml contains no object");
			if (objects.size() > 1)
				throw new Exception("xml contains more than one object");

			List<DataXML> dataList = objects.get(0).getData();
			if (dataList.isEmpty())
				throw new Exception("xml contains no data section");
			if (dataList.size() > 1)
				throw new Exception("xml contains more than one data section");

			List<TagXML> tags = dataList.get(0).getTags();
			if (tags.isEmpty())
				throw new Exception("xml contains no input tags");

			// This runs only after every structure check has passed, so rejected XML leaves obj
			// untouched.
			obj.resetFiltersOrdersAndCalcDefaults();

			for (int i = 0; i < tags.size(); i++)
			{
				TagXML tag = tags.get(i);
				String input = tag.getTag();
				// A tag with no matching input is logged and skipped, and the remaining tags are
				// still applied.
				ObjectField field = obj.getInput(input, false);
				if (field == null)
					AppLog.warning(XMLTool.class, "xmlToObject", "Ignore unknown field: " + input, null, null);
				else
				{
					field.setValue(tag.getValue());
					// The old value is taken from the tag as well, not kept from obj.
					field.setOldValue(tag.getOldValue());
				}
			}
		}
		catch(Exception e)
		{
			// Every failure ends here, including the structure checks above, and the caller gets
			// no return value or exception. A failure inside the loop leaves obj partly mapped.
			AppLog.error(XMLTool.class, "xmlToObject", "Mapping objet error", e, null);
		}
	}

	/**
	 * Set object filters from an XML flow source. Currently does nothing.
	 * @param obj destination object
	 * @param xml source XML stream
	 */
	public static void xmlToObjectFilters(ObjectDB obj, String xml)
	{
	}


	/**
	 * Convert an object list item into CSV format. Currently returns an empty string.
	 * @param obj object
	 * @param vals values
	 * @return CSV string
	 */
	public static String objectListItemToCsv(ObjectDB obj, String[] vals)
	{
		return "";
	}

	/**
	 * Pretty print HTML string. If any problem, returns the input string untouched.
	 * @param html input HTML string
	 * @param header add XML header flag
	 * @param indent indentation spaces
	 * @return formated HTML string
	 */
	public static String formatHTML(String html, boolean header, int indent){
		// Empty input gives "" rather than the input itself.
		if (Tool.isEmpty(html))
			return "";
		try
		{
			// The bytes use the platform encoding, which is the same encoding later set as the
			// output ENCODING.
			InputStream stream = new ByteArrayInputStream(html.getBytes(Globals.getPlatformEncoding()));
			return formatXML(stream, header, indent, true);
		}
		catch (Exception e)
		{
			// Parse, configuration and transform errors all come back as the untouched input.
			return html;
		}
	}

	/**
	 * Pretty print XML string. If any problem, returns the input string untouched.
	 * @param xml input XML string
	 * @param header add XML header flag
	 * @param indent indentation spaces
	 * @return formated XML string
	 */
	public static String formatXML(String xml, boolean header, int indent)
	{
		if (Tool.isEmpty(xml))
			return "";
		try
		{
			InputStream stream = new ByteArrayInputStream(xml.getBytes(Globals.getPlatformEncoding()));
			return formatXML(stream, header, indent, false);
		}
		catch (Exception e)
		{
			return xml;
		}
	}

	/**
	 * Pretty print XML stream.
	 * @param stream input XML stream
	 * @param header add XML header flag
	 * @param indent indentation spaces (whitespace-only text nodes are removed when positive)
	 * @param html HTML output method flag
	 * @return formated XML string
	 * @throws Exception error during formating
	 */
	public static String formatXML(InputStream stream, boolean header, int indent, boolean html) throws Exception
	{
		// A null stream gives "" instead of an exception.
		if (stream == null)
			return "";
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setValidating(false);
		// Do not resolve external entities nor load external DTDs
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(stream);
		if (indent > 0)
		{
			XPath xPath = XPathFactory.newInstance().newXPath();
			// This selects empty and whitespace-only text nodes. Removing them means the layout
			// comes only from the transformer's indentation and is not mixed with the source
			// whitespace.
			NodeList nodeList = (NodeList) xPath.evaluate("//text()[normalize-space()='']", doc, XPathConstants.NODESET);
			for (int i = 0; i < nodeList.getLength(); ++i)
			{
				Node node = nodeList.item(i);
				node.getParentNode().removeChild(node);
			}
		}
		Transformer tf = TransformerFactory.newInstance().newTransformer();
		tf.setOutputProperty(OutputKeys.ENCODING, Globals.getPlatformEncoding());
		if (html)
			tf.setOutputProperty(OutputKeys.METHOD, "html");
		if (!header)
			tf.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		if (indent > 0)
		{
			tf.setOutputProperty(OutputKeys.INDENT, "yes");
			// This output key only applies to Apache-based transformers. For example, indent 4 is
			// passed as "4".
			tf.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "" + indent);
		}
		Writer out = new StringWriter();
		tf.transform(new DOMSource(doc), new StreamResult(out));
		String s = out.toString();
		if (html)
		{
			// Browsers read "<div/>" as an open tag, so empty div and span elements are written
			// out in full.
			s = s.replace("<div/>", "<div></div>");
			s = s.replace("<span/>", "<span></span>");
		}
		return s;
	}
}
