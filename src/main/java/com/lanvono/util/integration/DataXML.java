package com.lanvono.util.integration;

import com.lanvono.util.AppLog;
import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.DocTool;
import com.lanvono.util.tools.FileTool;
import com.lanvono.util.tools.XMLTool;

import java.io.File;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
* XML data
*/
public class DataXML implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Tags keep insertion order and may repeat a name; lookups by name return the first match.
	 */
	private ArrayList<TagXML> m_tags = new ArrayList<TagXML>();
	/**
	 * Functional keys by tag name hold a String value, or an ObjectXML for object tags. A repeated
	 * name overwrites the earlier entry.
	 */
	private HashMap<String,Object> m_fkey = new HashMap<String,Object>();
	
	private String m_src = null;
	
	private ObjectXML m_parent = null;
	
	/**
	 * Get parent XML object definition
	 * @return Parent object definition
	 */
	public ObjectXML getParent() { return m_parent; }
	
	/**
	 * Set parent XML object definition
	 * @param parent Parent object definition
	 */
	public void setParent(ObjectXML parent) { m_parent=parent; }

	/**
	 * Get tags
	 * @return Tags
	 */
	public List<TagXML> getTags() { return m_tags; }
	/**
	 * Get functional keys
	 * @return Functional keys
	 */
	public Map<String,Object> getFunctKeys() { return m_fkey; }
	
	/**
	 * Get data src
	 * @return source
	 */
	public String getSource() { return m_src; }
	
	/**
	 * Set data src
	 * @param src
	 */
	public void setSource(String src) { m_src = src; }
	
	/**
	 * Add a tag
	 * @param tag Tag (ignored if null)
	 */
	public void add(TagXML tag)
	{
		if (tag != null) m_tags.add(tag);
	}
	
	/**
	 * Add a tag
	 * @param tag Tag name
	 * @param value Tag value
	 * @return The created tag
	 */	
	public TagXML add(String tag, String value)
	{
		return add(tag, value, false, null, ObjectField.TYPE_STRING, null);
	}

	/**
	 * Add a tag
	 * @param tag Tag name
	 * @param value Tag value
	 * @return The created tag
	 */
	public TagXML add(String tag,char value)
	{
		return add(tag, String.valueOf(value), false, null, ObjectField.TYPE_STRING, null);
	}

	/**
	 * Add a tag
	 * @param tag Tag name
	 * @param value Tag value
	 * @param cdata true if CDATA section needed
	 * @return The created tag
	 */
	public TagXML add(String tag, String value, boolean cdata)
	{
		return add(tag, value, false, null, (cdata ? ObjectField.TYPE_LONG_STRING : ObjectField.TYPE_STRING), null);
	}

	/**
	 * Add a tag
	 * @param tag Tag name
	 * @param value Tag value
	 * @return The created tag
	 */
	public TagXML add(String tag, StringBuilder value)
	{
		// StringBuilder values get the same type code as add(tag, value, true).
		return add(tag, value.toString(), false, null, ObjectField.TYPE_LONG_STRING, null);
	}

	/**
	 * Add a tag
	 * @param tag Tag name
	 * @param value Tag value
	 * @return The created tag
	 */
	public TagXML add(String tag, boolean value)
	{
		return add(tag, value?"1":"0", false, null, ObjectField.TYPE_BOOLEAN, null);
	}

	/**
	 * Add a tag
	 * @param tag Tag name
	 * @param value Tag value
	 * @return The created tag
	 */
	public TagXML add(String tag, int value)
	{
		return add(tag, Integer.toString(value), false, null, ObjectField.TYPE_INT, null);
	}
	
	/**
	 * Add a tag
	 * @param tag Tag name
	 * @param value Tag value
	 * @return The created tag
	 */
	public TagXML add(String tag, long value)
	{
		return add(tag, Long.toString(value), false, null, ObjectField.TYPE_INT, null);
	}
	
	/**
	 * Add a tag
	 * @param tag Tag name
	 * @param value Tag value
	 * @return The created tag
	 */
	public TagXML add(String tag, float value)
	{
		return add(tag, Float.toString(value), false, null, ObjectField.TYPE_FLOAT, null);
	}
	
	/**
	 * Add a tag
	 * @param tag Tag name
	 * @param value Tag value
	 * @return The created tag
	 */
	public TagXML add(String tag, double value)
	{
		return add(tag, Double.toString(value), false, null, ObjectField.TYPE_FLOAT, null);
	}

	/**
	 * Add a tag
	 * @param tag Tag name
	 * @param value Tag value
	 * @return The created tag
	 */
	public TagXML add(String tag, BigDecimal value)
	{
		// BigDecimal.toString may use exponent form, e.g. new BigDecimal("1E+3") gives "1E+3", not
		// "1000".
		return add(tag, value.toString(), false, null, ObjectField.TYPE_BIGDECIMAL, null);
	}
	
	/**
	 * Add a tag
	 * @param tag Tag name
	 * @param value Tag value
	 * @return The created tag
	 */
	public TagXML add(String tag, Date value)
	{
		return add(tag, Tool.toDate(value), false, null, ObjectField.TYPE_DATE, null);
	}

	/**
	 * Add a tag
	 * @param tag Tag name
	 * @param value Tag value
	 * @return The created tag
	 */
	public TagXML add(String tag, Object value)
	{
		if(value == null)
			return add(tag, "");
		if(value instanceof Boolean)
			return add(tag, (boolean)value);
		if(value instanceof Integer)
			return add(tag, (int)value);
		if(value instanceof Long)
			return add(tag, (long)value);
		if(value instanceof Float)
			return add(tag, (float)value);
		if(value instanceof Double)
			return add(tag, (double)value);
		if(value instanceof Date)
			return add(tag, (Date)value);
		if(value instanceof Character)
			return add(tag, (char)value);
		if(value instanceof StringBuilder)
			return add(tag, (StringBuilder)value);
		if(value instanceof String)
			return add(tag, (String)value);
		if(value instanceof String[])
			return add(tag, (String[])value);
		// Types not listed above, including a BigDecimal passed as Object, are logged and add no
		// tag.
		AppLog.error(getClass(), "add", "Unsupported value: " + value, null, null);
		return null;
	}
	
	/**
	 * Add a tag
	 * @param tag Tag name
	 * @param values Tag values array
	 * @return The created tag
	 */
	public TagXML add(String tag, String[] values)
	{
		String val = "";
		// Joined with ';': {"a","b"} gives "a;b"; a null or empty array gives "".
		for (int i=0;values!=null && i<values.length;i++)	val += (i>0?";":"") + values[i];
		return add(tag, val, ObjectField.TYPE_ENUM_MULTI);
	}

	/**
	 * Add a tag
	 * @param tag Tag name
	 * @param value Tag value
	 * @return The created tag
	 */
	public TagXML add(String tag, Date value, int type)
	{
		return add(tag, Tool.toDate(value), false, null, type, null);
	}

	/**
	 * Add a tag
	 * @param tag Tag name
	 * @param value Tag value
	 * @return The created tag
	 */
	public TagXML add(String tag, String value, int type)
	{
		return add(tag, value, false, null, type, null);
	}

	/**
	 * Add a tag
	 * @param tag Tag name
	 * @param value Tag value
	 * @return The created tag
	 */
	public TagXML add(String tag, String value, boolean fkey, String oldvalue, int type, String doc)
	{
		return add(tag, value, fkey, oldvalue, type, doc, null);
	}
	/**
	 * Add a tag
	 * @param tag Tag name
	 * @param value Tag value
	 * @return The created tag
	 */
	public TagXML add(String tag, String value, boolean fkey, String oldvalue, int type, String doc, String docMap)
	{
		TagXML t = new TagXML(tag, value, fkey, oldvalue, type, doc, docMap);
		add(t);
		
		// The functional key is recorded even when value is null.
		if (fkey) m_fkey.put(tag, value);
		return t;
	}

	/**
	 * Add a tag
	 * @param tag Tag name
	 * @param value Tag value
	 * @return The created tag
	 */
	public TagXML add(String tag, String value, ObjectXML object, boolean fkey, ObjectXML oldObject)
	{
		TagXML t = new TagXML(tag, value, object, fkey, oldObject);
		
		add(t);
		
		// A key tag with a null object goes into the tags but not the functional keys, which
		// changes the size check in compare.
		if (fkey && object!=null) m_fkey.put(tag, object);
		return t;
	}
	/**
	 * Populate the given object with the tag values (and old values if any)
	 * @param obj Object to populate
	 */
	public void populateObject(ObjectDB obj)
	{
		// Values are reset first; then only tags naming an input of obj are applied, and other
		// tags are skipped.
		obj.resetValues();

		for (int i=0;i<getTags().size();i++)
		{
			TagXML t = getTags().get(i);
			ObjectField f = obj.getInput(t.getTag());
			if (f != null)
			{
				f.setValue(t.getValue());
				
				String oldvalue = t.getOldValue();
				if (oldvalue != null) f.setOldValue(oldvalue);
			}
		}
	}
	
	/**
	 * Get the value of a tag
	 * @param tag
	 * @return the value
	 */
	public String getTagValue(String tag)
	{
		TagXML t = getTag(tag);
		return t == null ? null : t.getValue();
	}

	/**
	 * Get the tag
	 * @param tag
	 * @return the tag
	 */
	public TagXML getTag(String tag)
	{
		for (int i=0;i<getTags().size();i++)
		{
			TagXML t = getTags().get(i);
			if (t.getTag().equals(tag)) return t;
		}
		
		return null;
	}
	
	/**
	 * Get the tag
	 * @return the last tag
	 */
	public TagXML getLastTag()
	{
		if(Tool.isEmpty(m_tags))
			return null;
		return m_tags.get(m_tags.size() - 1);
	}

	/**
	 * Remove a tag
	 * @param tag
	 * @return the tag
	 */
	public TagXML removeTag(String tag)
	{
		TagXML t = getTag(tag);
		// Only the tag list changes; a functional key with the same name stays in the map.
		if (t != null) m_tags.remove(t);
		return t;
	}
	
	/**
	 * Search the associated record id
	 * @return the rowId
	 */
	public String searchRowId(Grant g)
	{
		// Null when there is no parent or the grant cannot access the parent object.
		if (m_parent != null && g.accessObject(m_parent.getName()))
		{
			ObjectDB obj = g.getMainObject(m_parent.getName());
			populateObject(obj);
			// Order: populate, complete foreign keys, then search the row id.
			obj.completeForeignKeys();
			return obj.searchRowId(ObjectField.DEFAULT_ROW_ID);
		}
		else
			return null;
	}
	
	/**
	 * XML String representation of a given data
	 * @return the String
	 */
	@Override
	public String toString()
	{
		return toXML().toString();
	}
	
	public StringBuilder toXML()
	{
		return toXML("\t", "");
	}

	public StringBuilder toXML(String tab, String s)
	{
		StringBuilder xml = new StringBuilder();
		xml.append(s).append("<data>").append(Globals.LINE_SEPARATOR);
		
		if (m_src != null && m_src.length() > 0)
		{
			String _s = null;
			try
			{
				// Round trip through the platform encoding: characters it cannot represent come
				// back as replacement characters, and the bytes are decoded with the same
				// encoding.
				_s = new String(m_src.getBytes(Globals.getPlatformEncoding()), Globals.getPlatformEncoding()); // Permet de réencoder tous les caractères
			}
			// gestion des exceptions d'encodage
			catch (Exception e)
			{
				// On an encoding error the _source_ element is left out.
				System.err.println("PB ENCODING " + m_src); 
			}
			if (_s != null) {
				xml.append(s + tab).append("<_source_>").append(XMLTool.cdata(_s)).append("</_source_>").append(Globals.LINE_SEPARATOR);
			}
		}

		for (int i=0;i<m_tags.size();i++)
		{
			TagXML t = m_tags.get(i);
			xml.append(t.toXML(tab, s + tab));
		}
		
		xml.append(s).append("</data>").append(Globals.LINE_SEPARATOR);
		
		return xml;
	}

	public StringBuilder toJSON()
	{
		StringBuilder json = new StringBuilder("{");

		for (int i=0;i<m_tags.size();i++)
		{
			// Comma only between entries; no tags gives "{}".
			if(i>0) json.append(",");
			 
			TagXML t = m_tags.get(i);
			json.append(t.toJSON());
		}
		
		json.append("}");
		
		return json;
	}
	
	public Map<String,String> attachTo(final String root, final Map<String,String> files)
	{
		for (int i=0;i<m_tags.size();i++)
		{
			TagXML t = m_tags.get(i);
			if (t.isDocument())
			{
				String doc = t.getDoc();
				String docmap = t.getDocMap();

				// Empty docs, DATA: values and docs already in files are skipped, so a doc shared
				// by several tags is written once.
				if (!Tool.isEmpty(doc) && !doc.startsWith("DATA:") && !files.containsKey(doc))
				{							
					// Written to root/docmap, creating parent directories.
					File file = new File(root + "/" + docmap);
					file.getParentFile().mkdirs();

					try {
						FileTool.writeFile(DocTool.readFile(doc), file);
						files.put(doc, docmap);
						t.setValue(docmap);
					} catch (Exception e) {
						// Trying to add an empty file
						AppLog.error(getClass(), "attachTo", "Unable to attach document "+doc+" as "+docmap, e, null);
						// If reading or writing fails, an empty file stands in and the mapping is
						// still recorded.
						try {
							FileTool.writeFile(file, "");
							files.put(doc, docmap);
							t.setValue(docmap);
						} catch (Exception e2) {
							AppLog.error(getClass(), "attachTo", "Unable to attach empty file "+docmap, e2, null);
						}
					}
				}
			}
		}
		
		// files is updated in place and also returned; it maps doc to docmap.
		return files;
	}

	/**
	 * Compare two values
	 * @param v1
	 * @param v2
	 * @return true if 2 strings are different
	 */
	public static boolean compareValues(final String v1, final String v2)
	{
		// Suppression eventuelle des préfixes des documents
		return !v1.replaceFirst("DATA:(.*):", "").equals(v2.replaceFirst("DATA:(.*):", ""));
	}

	/**
	 * Compare data
	 * @param data
	 * @return 2 if equivalent, 1 if functional keys equivalent but content not equivalent, 0 if functional keys differ, -1 if data is null
	 */
	public int compare(DataXML data)
	{		
		if (data == null) return -1;
		
		try
		{
			// Compare function keys
			if (m_fkey.size() != data.getFunctKeys().size()) return 0;
			// Key sets must match by size and name; Strings compare by equals, ObjectXML by their
			// first data needing 2; any other pairing gives 0.
			for (Map.Entry<String, Object> entry : m_fkey.entrySet())
			{
				String tag = entry.getKey();
				if (!data.getFunctKeys().containsKey(tag)) return 0;
	
				Object o1 = entry.getValue();
				Object o2 = data.getFunctKeys().get(tag);
				if (o1 instanceof String && o2 instanceof String)
				{
					final String d1 = (String)o1;
					final String d2 = (String)o2;
					if (!d1.equals(d2)) return 0;					
				}
				else if (o1 instanceof ObjectXML && o2 instanceof ObjectXML)
				{
					// Only the first data of each object is compared; an empty list throws and the
					// catch returns 0.
					DataXML d1 = ((ObjectXML)o1).getData().get(0);
					DataXML d2 = ((ObjectXML)o2).getData().get(0); 

					if (d1.compare(d2) != 2)	return 0;
				}
				else
					return 0;
			}
			
			// Compare contents
			if (m_tags.size() != data.getTags().size()) return 1;
			
			// n counts own tags that match; timestamp fields count without comparison.
			int n = 0;

			for (int i=0; i<m_tags.size(); i++)
			{
				TagXML tag1 = m_tags.get(i);
				// Ces champs ne doivent pas être comparés on les enlèves du calcul
				if (Tool.isTimestampField(tag1.getTag()))
					n++;
				else
				{
					for (int j=0, m=n; j<data.getTags().size() && n==m; j++)
					{
						TagXML tag2 = data.getTags().get(j);
						if (tag1.getTag().equals(tag2.getTag()))
						{						
							// Other tags use compareValues, which returns true when values differ
							// and strips the first DATA:...: up to the last colon, so "DATA:a:b:x"
							// and "x" are equal.
							if (tag1.isObject() && tag2.isObject())
							{
								// If only one object is null, getData throws and the whole result
								// becomes 0, not 1.
								if (tag1.getObject() == null && tag2.getObject() == null)
									n++;
								else
								{
									DataXML d1 = tag1.getObject().getData().get(0);
									DataXML d2 = tag2.getObject().getData().get(0); 
									if (d1.compare(d2) == 2) n++;
								}
							}
							else if (!compareValues(tag1.getValue(), tag2.getValue()))		n++;
						}
					}
				}			
			}

			if (m_tags.size() != n) return 1;
			
			// OK
			return 2;
		}
		catch(Exception e)
		{
			// Any exception is reported as 0, the same as differing keys.
			return 0;
		}
	}
}
