package com.lanvono.util.integration;

import com.lanvono.util.AppLog;
import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.Tool;
import com.lanvono.util.engine.Platform;
import com.lanvono.util.tools.FileTool;
import com.lanvono.util.tools.XMLTool;
import com.lanvono.util.tools.ZIPTool;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XML flow: the list of objects (with their data) that imports, exports, undo/redo and module diffs read and write.
 * The XML form is a <code>lanvono</code> root element holding <code>object</code> elements
 * (see {@link ObjectXML}, {@link DataXML} and {@link TagXML}).
 */
public class FlowXML implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** Root element of a flow */
	public static final String ROOT = "lanvono";

	/** Objects of the flow */
	private List<ObjectXML> m_objects = new ArrayList<>();

	/** Atomic flow (one transaction) */
	private boolean m_atomic = false;

	/** Effective date (delayed import) */
	private Date m_effective = null;

	/** Clear cache: before, after or both */
	private String m_clearCache = null;

	/** External resources directory */
	private String m_extDir = null;

	/** Temporary directory where a ZIP flow is extracted */
	private String m_tempDir = null;

	/**
	 * Empty flow (not atomic)
	 */
	public FlowXML()
	{
		this(false);
	}

	/**
	 * Empty flow
	 * @param atomic Atomic flow (imported in one transaction)
	 */
	public FlowXML(boolean atomic)
	{
		m_atomic = atomic;
	}

	/**
	 * Flow read from a ZIP stream: the top level XML files are read in name order, the other files stay
	 * in a temporary directory (see {@link #getTempDir()}) as the documents of the flow.
	 * @param zip ZIP stream
	 * @throws Exception Extraction or parsing error
	 */
	public FlowXML(InputStream zip) throws Exception
	{
		m_tempDir = Platform.getTmpDir()+"/flowxml-"+System.currentTimeMillis()+"-"+Tool.randomString(20);
		try
		{
			File[] files = ZIPTool.extractXMLFiles(zip, m_tempDir);
			for (int i=0; files!=null && i<files.length; i++)
			{
				try (InputStream in = new java.io.FileInputStream(files[i]))
				{
					parse(in, files[i].getName(), i==0);
				}
			}
		}
		catch (Exception e)
		{
			removeTempDir();
			throw e;
		}
	}

	/**
	 * Flow read from an XML stream
	 * @param xml XML stream
	 * @param origin Origin of the data (for error messages)
	 * @throws Exception Parsing error
	 */
	public FlowXML(InputStream xml, String origin) throws Exception
	{
		parse(xml, origin, true);
	}

	/**
	 * Parse an XML flow and append its objects
	 * @param xml XML stream
	 * @param origin Origin of the data
	 * @param header Take the root attributes (atomic, effective date...)
	 */
	private void parse(InputStream xml, String origin, boolean header) throws Exception
	{
		Document doc;
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setXIncludeAware(false);
			doc = dbf.newDocumentBuilder().parse(xml);
		}
		catch (Exception e)
		{
			throw new Exception("Unable to parse XML flow "+origin+": "+e.getMessage(), e);
		}
		Element root = doc.getDocumentElement();
		if (header)
		{
			m_atomic = Tool.isTrue(root.getAttribute("atomic"));
			String effective = root.getAttribute("effective");
			m_effective = Tool.isEmpty(effective) ? null : Tool.fromDateTime(effective);
			m_clearCache = Tool.isEmpty(root.getAttribute("clearcache")) ? null : root.getAttribute("clearcache");
			m_extDir = Tool.isEmpty(root.getAttribute("extdir")) ? null : root.getAttribute("extdir");
		}
		// A single object may also be sent without the root element
		if ("object".equals(root.getTagName()))
			m_objects.add(parseObject(root));
		else
			for (Element e : children(root))
				if ("object".equals(e.getTagName()))
					m_objects.add(parseObject(e));
	}

	/**
	 * Parse an object or oldobject element
	 */
	private static ObjectXML parseObject(Element e)
	{
		ObjectXML o = new ObjectXML();
		o.setOld("oldobject".equals(e.getTagName()));
		for (Element c : children(e))
		{
			String n = c.getTagName();
			if ("name".equals(n))
				o.setName(c.getTextContent().trim());
			else if ("action".equals(n))
			{
				o.setAction(c.getTextContent().trim());
				if (c.hasAttribute("if"))
					o.setIfExists(c.getAttribute("if"));
			}
			else if ("mode".equals(n))
				o.setMode(c.getTextContent().trim());
			else if ("data".equals(n))
				o.addData(parseData(c));
		}
		return o;
	}

	/**
	 * Parse a data element: one tag per field, object links hold nested object/oldobject elements
	 */
	private static DataXML parseData(Element e)
	{
		DataXML d = new DataXML();
		for (Element t : children(e))
		{
			String n = t.getTagName();
			if ("_source_".equals(n))
			{
				d.setSource(t.getTextContent().trim());
				continue;
			}
			ObjectXML obj = null, old = null;
			for (Element c : children(t))
			{
				if ("object".equals(c.getTagName()))
					obj = parseObject(c);
				else if ("oldobject".equals(c.getTagName()))
					old = parseObject(c);
			}
			TagXML tag;
			if (obj != null || old != null)
			{
				tag = d.add(n, "", obj, false, null);
				tag.setOldObject(old);
			}
			else
			{
				// CDATA content is kept as is and written back as CDATA, plain text is trimmed
				boolean cdata = false;
				for (Node c = t.getFirstChild(); c != null; c = c.getNextSibling())
					if (c.getNodeType() == Node.CDATA_SECTION_NODE)
						cdata = true;
				String v = t.getTextContent();
				tag = d.add(n, cdata ? v : v.trim(), false, null, cdata ? ObjectField.TYPE_LONG_STRING : ObjectField.TYPE_STRING, null, null);
			}
			if (t.hasAttribute("oldvalue"))
				tag.setOldValue(t.getAttribute("oldvalue"));
		}
		return d;
	}

	/**
	 * Child elements of an element
	 */
	private static List<Element> children(Element e)
	{
		List<Element> l = new ArrayList<>();
		NodeList nl = e.getChildNodes();
		for (int i=0; i<nl.getLength(); i++)
			if (nl.item(i).getNodeType() == Node.ELEMENT_NODE)
				l.add((Element)nl.item(i));
		return l;
	}

	/**
	 * XML header of a flow (XML declaration and root element)
	 * @return Header
	 */
	public static String xmlHeader()
	{
		return xmlHeader(false, null, null);
	}

	/**
	 * XML header of a flow (XML declaration and root element)
	 * @param atomic Atomic flow
	 * @param effective Effective date (null for an immediate import)
	 * @param clearCache Clear cache before, after or both (null for none)
	 * @return Header
	 */
	public static String xmlHeader(boolean atomic, Date effective, String clearCache)
	{
		StringBuilder h = new StringBuilder(XMLTool.XML_HEADER);
		h.append("<").append(ROOT);
		if (atomic)
			h.append(" atomic=\"yes\"");
		if (effective != null)
			h.append(" effective=\"").append(Tool.toDateTime(effective)).append("\"");
		if (!Tool.isEmpty(clearCache))
			h.append(" clearcache=\"").append(Tool.toXML(clearCache)).append("\"");
		h.append(">");
		return h.toString();
	}

	/**
	 * XML footer of a flow (end of the root element)
	 * @return Footer
	 */
	public static String xmlFooter()
	{
		return "</"+ROOT+">";
	}

	/**
	 * XML result element
	 * @param res Result text
	 * @return XML
	 */
	public static String result(String res)
	{
		return "<result>"+XMLTool.cdata(res == null ? "" : res)+"</result>";
	}

	/**
	 * Get objects (the list itself, changes apply to the flow)
	 * @return Objects
	 */
	public List<ObjectXML> getObjects()
	{
		return m_objects;
	}

	/**
	 * Get the number of objects
	 * @return Size
	 */
	public int getSize()
	{
		return m_objects.size();
	}

	/**
	 * Get an object
	 * @param i Index
	 * @return Object
	 */
	public ObjectXML getObject(int i)
	{
		return m_objects.get(i);
	}

	/**
	 * Get the last object
	 * @return Last object or null if the flow is empty
	 */
	public ObjectXML getLastObject()
	{
		return m_objects.isEmpty() ? null : m_objects.get(m_objects.size()-1);
	}

	/**
	 * Remove all objects
	 */
	public void clear()
	{
		m_objects.clear();
	}

	/**
	 * Add an object at the end
	 * @param obj Object
	 */
	public void addObject(ObjectXML obj)
	{
		m_objects.add(obj);
	}

	/**
	 * Insert an object
	 * @param obj Object
	 * @param index Index
	 */
	public void insertObject(ObjectXML obj, int index)
	{
		m_objects.add(index, obj);
	}

	/**
	 * Add the current record of a business object
	 * @param obj Business object
	 * @param action Action (insert, update, upsert, delete)
	 */
	public void addObject(ObjectDB obj, String action)
	{
		addObject(obj, action, false, false);
	}

	/**
	 * Add the current record of a business object
	 * @param obj Business object
	 * @param action Action (insert, update, upsert, delete)
	 * @param timestamp Include the timestamp fields
	 * @param inline Inline the documents
	 */
	public void addObject(ObjectDB obj, String action, boolean timestamp, boolean inline)
	{
		addObject(new ObjectXML(obj, action, timestamp, inline));
	}

	/**
	 * Is the flow atomic
	 * @return true if atomic
	 */
	public boolean isAtomic()
	{
		return m_atomic;
	}

	/**
	 * Get the effective date
	 * @return Effective date or null
	 */
	public Date getEffectiveDate()
	{
		return m_effective;
	}

	/**
	 * Get the clear cache mode
	 * @return before, after, both or null
	 */
	public String getClearCache()
	{
		return m_clearCache;
	}

	/**
	 * Get the external resources directory
	 * @return Directory or null
	 */
	public String getExternalDir()
	{
		return m_extDir;
	}

	/**
	 * Get the temporary directory of a ZIP flow
	 * @return Directory or null
	 */
	public String getTempDir()
	{
		return m_tempDir;
	}

	/**
	 * Remove the temporary directory of a ZIP flow
	 */
	public void removeTempDir()
	{
		if (m_tempDir != null)
		{
			FileTool.deleteFileOrDir(m_tempDir);
			m_tempDir = null;
		}
	}

	/**
	 * XML form
	 */
	@Override
	public String toString()
	{
		return toXML().toString();
	}

	/**
	 * XML form, tab indented
	 * @return XML
	 */
	public StringBuilder toXML()
	{
		return toXML("\t");
	}

	/**
	 * XML form
	 * @param tab Indentation unit
	 * @return XML
	 */
	public StringBuilder toXML(String tab)
	{
		StringBuilder xml = new StringBuilder(xmlHeader(m_atomic, m_effective, m_clearCache));
		xml.append(Globals.LINE_SEPARATOR);
		for (int i=0; i<m_objects.size(); i++)
			xml.append(m_objects.get(i).toXML(tab, tab));
		xml.append(xmlFooter()).append(Globals.LINE_SEPARATOR);
		return xml;
	}

	/**
	 * XML form as a stream
	 * @return Stream
	 */
	public InputStream getInputStream()
	{
		return new ByteArrayInputStream(toString().getBytes(Charset.forName(Globals.getPlatformEncoding())));
	}

	/**
	 * Write the XML form in a file (errors are logged)
	 * @param path File path
	 */
	public void toFile(String path)
	{
		try
		{
			FileTool.writeFile(path, toString());
		}
		catch (Exception e)
		{
			AppLog.error(getClass(), "toFile", "Unable to write flow to "+path, e, null);
		}
	}

	/**
	 * Build a ZIP of the flow: <code>name.xml</code> and the documents of the flow (document values become their path in the ZIP)
	 * @param name Archive name (without extension)
	 * @return ZIP file (in a temporary directory, to be deleted by the caller)
	 * @throws Exception Error building the ZIP
	 */
	public File toZIP(String name) throws Exception
	{
		String root = Platform.getTmpDir()+"/flowzip-"+System.currentTimeMillis()+"-"+Tool.randomString(20);
		new File(root).mkdirs();
		try
		{
			Map<String, String> docs = new HashMap<>();
			for (int i=0; i<m_objects.size(); i++)
				docs = m_objects.get(i).attachTo(root, docs);
			FileTool.writeFile(root+"/"+name+".xml", toString());
			List<String> files = new ArrayList<>();
			files.add(name+".xml");
			files.addAll(docs.values());
			File zip = File.createTempFile(name+"-", ".zip", new File(Platform.getTmpDir()));
			return ZIPTool.build(root, zip.getAbsolutePath(), files);
		}
		finally
		{
			FileTool.deleteFileOrDir(root);
		}
	}

	/**
	 * Compare this flow (target) with an origin flow. Records are matched per object on their functional keys.
	 * @param g Grant (gives the functional keys of the objects)
	 * @param origin Origin flow
	 * @param patch Flow receiving the patch from origin to target (upserts of new and changed records, deletes of removed ones)
	 * @param title1 Title of the origin
	 * @param title2 Title of the target
	 * @return HTML table of the differences
	 */
	public String compare(Grant g, FlowXML origin, FlowXML patch, String title1, String title2)
	{
		// Functional keys are looked up once per object name for both flows
		Map<String, List<String>> keys = new HashMap<>();
		Map<String, Map<String, DataXML>> org = index(g, origin, keys);
		Map<String, Map<String, DataXML>> tgt = index(g, this, keys);
		StringBuilder rows = new StringBuilder();
		int added = 0, removed = 0, changed = 0;
		for (Map.Entry<String, Map<String, DataXML>> e : tgt.entrySet())
		{
			String name = e.getKey();
			Map<String, DataXML> o = org.containsKey(name) ? org.get(name) : new HashMap<>();
			ObjectXML upsert = new ObjectXML(name, ObjectXML.ACTION_UPSERT);
			for (Map.Entry<String, DataXML> d : e.getValue().entrySet())
			{
				DataXML od = o.get(d.getKey());
				if (od == null)
				{
					added++;
					rows.append(diffRow(name, d.getKey(), null, d.getValue(), "ADD"));
				}
				else if (od.compare(d.getValue()) != 2)
				{
					changed++;
					rows.append(diffRow(name, d.getKey(), od, d.getValue(), "UPDATE"));
				}
				else
					continue;
				upsert.getData().add(d.getValue());
			}
			if (!upsert.getData().isEmpty())
				patch.addObject(upsert);
		}
		for (Map.Entry<String, Map<String, DataXML>> e : org.entrySet())
		{
			String name = e.getKey();
			Map<String, DataXML> t = tgt.containsKey(name) ? tgt.get(name) : new HashMap<>();
			ObjectXML delete = new ObjectXML(name, ObjectXML.ACTION_DELETE);
			for (Map.Entry<String, DataXML> d : e.getValue().entrySet())
			{
				if (t.containsKey(d.getKey()))
					continue;
				removed++;
				rows.append(diffRow(name, d.getKey(), d.getValue(), null, "DELETE"));
				delete.getData().add(d.getValue());
			}
			if (!delete.getData().isEmpty())
				patch.addObject(delete);
		}
		StringBuilder html = new StringBuilder();
		html.append("<p>").append(added).append(" added, ").append(changed).append(" changed, ").append(removed).append(" removed</p>");
		html.append("<table class=\"worklist\"><tr>");
		html.append("<th class=\"workheadfieldname\">Object</th>");
		html.append("<th class=\"workheadfieldname\">Key</th>");
		html.append("<th class=\"workheadfieldname\">Change</th>");
		html.append("<th class=\"workheadfieldname\">").append(title1 == null ? "" : title1).append("</th>");
		html.append("<th class=\"workheadfieldname\">").append(title2 == null ? "" : title2).append("</th>");
		html.append("</tr>").append(rows).append("</table>");
		return html.toString();
	}

	/**
	 * Index the records of a flow by object name and functional key
	 * @param keys Functional keys per object name, completed with the names of this flow
	 */
	private static Map<String, Map<String, DataXML>> index(Grant g, FlowXML flow, Map<String, List<String>> keys)
	{
		Map<String, Map<String, DataXML>> idx = new LinkedHashMap<>();
		for (int i=0; flow!=null && i<flow.getSize(); i++)
		{
			ObjectXML o = flow.getObject(i);
			String name = o.getName();
			if (!keys.containsKey(name))
				keys.put(name, functKeys(g, name));
			Map<String, DataXML> m = idx.get(name);
			if (m == null)
			{
				m = new LinkedHashMap<>();
				idx.put(name, m);
			}
			for (DataXML d : o.getData())
				m.put(key(d, keys.get(name)), d);
		}
		return idx;
	}

	/**
	 * Functional key inputs of a business object (null if unknown)
	 */
	private static List<String> functKeys(Grant g, String name)
	{
		if (g == null || Tool.isEmpty(name))
			return null;
		try
		{
			boolean read = g.accessObject(name);
			if (!read)
				g.addAccessObject(name);
			ObjectDB obj = g.getBatchObject(name);
			if (!read)
				g.delAccessObject(name);
			if (obj == null)
				return null;
			List<String> l = new ArrayList<>();
			for (ObjectField f : obj.getFunctId())
				l.add(f.getInput());
			return l.isEmpty() ? null : l;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Key of a record: its functional key values, or its functional key tags, or all its content
	 */
	private static String key(DataXML d, List<String> keys)
	{
		StringBuilder k = new StringBuilder();
		if (keys != null)
		{
			for (String input : keys)
				k.append(k.length() > 0 ? " / " : "").append(tagKey(d.getTag(input)));
		}
		else
		{
			for (TagXML t : d.getTags())
				if (t.isFunctKey())
					k.append(k.length() > 0 ? " / " : "").append(tagKey(t));
			if (k.length() == 0)
				for (TagXML t : d.getTags())
					if (!Tool.isTimestampField(t.getTag()))
						k.append(k.length() > 0 ? " / " : "").append(tagKey(t));
		}
		return k.toString();
	}

	/**
	 * Key value of one tag (the key of the linked record for object links)
	 */
	private static String tagKey(TagXML t)
	{
		if (t == null)
			return "";
		if (t.getObject() != null)
		{
			ObjectXML o = t.getObject();
			return o.getName()+"("+(o.getData().isEmpty() ? "" : key(o.getData().get(0), null))+")";
		}
		return t.getValue() == null ? "" : t.getValue();
	}

	/**
	 * One row of the comparison table
	 */
	private static String diffRow(String name, String key, DataXML d1, DataXML d2, String change)
	{
		StringBuilder r = new StringBuilder("<tr>");
		r.append("<td>").append(Tool.toHTML(name)).append("</td>");
		r.append("<td>").append(Tool.toHTML(key)).append("</td>");
		r.append("<td>").append(change).append("</td>");
		r.append("<td>").append(dataCell(d1, d2)).append("</td>");
		r.append("<td>").append(dataCell(d2, d1)).append("</td>");
		return r.append("</tr>").toString();
	}

	/**
	 * Tags of a record, the ones that differ from the other record in bold
	 */
	private static String dataCell(DataXML d, DataXML other)
	{
		if (d == null)
			return "";
		StringBuilder c = new StringBuilder();
		for (TagXML t : d.getTags())
		{
			if (Tool.isTimestampField(t.getTag()))
				continue;
			String v = tagKey(t);
			TagXML ot = other == null ? null : other.getTag(t.getTag());
			boolean diff = other != null && (ot == null || DataXML.compareValues(v, tagKey(ot)));
			String line = Tool.toHTML(t.getTag())+" = "+Tool.toHTML(v.length() > 200 ? v.substring(0, 200)+"..." : v);
			c.append(diff ? "<b>"+line+"</b>" : line).append("<br/>");
		}
		return c.toString();
	}
}
