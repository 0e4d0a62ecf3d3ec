package com.lanvono.util.integration;

import com.lanvono.util.AppLog;
import com.lanvono.util.Globals;
import com.lanvono.util.ObjectField;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.JSONTool;
import com.lanvono.util.tools.XMLTool;

import java.io.Serializable;
import java.util.Date;

/**
 * Data Tag
 */
public class TagXML implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String m_tag = null, m_value = null, m_oldvalue = null;
	private boolean m_fkey = false;
	/**
	 * Tag type code. isObject tests 24, isDocument tests 17 or 20, and toXML writes 10, 11, 13 and
	 * 21 as CDATA.
	 */
	private int m_type = 0;
	private String m_doc = null, m_docmap = null;
	private ObjectXML m_object = null, m_oldObject = null;
	
	/**
	 * Empty constructor
	 */
	public TagXML() { }
	/**
	 * Constructor
	 * @param tag Tag code
	 * @param value Tag value
	 * @param fkey Function key
	 * @param oldvalue Tag old value
	 * @param type Tag type
	 * @param doc Document loader
	 * @param docmap Document mapping
	 */
	public TagXML(String tag, String value, boolean fkey, String oldvalue, int type, String doc, String docmap)
	{
		m_tag = tag;
		m_value = value;
		m_fkey = fkey;
		// The old value is kept only for function keys. Otherwise it stays null, so neither toXML
		// nor toJSON ever emits an oldvalue for this tag.
		if (m_fkey) { m_oldvalue = oldvalue; }
		m_type = type;
		m_doc = doc;
		// An empty mapping falls back to the loader value, so toXML writes the document as-is
		// unless a distinct mapping is given.
		m_docmap = Tool.isEmpty(docmap) ? doc : docmap;
	}
	
	/**
	 * Constructor
	 * @param tag Tag code
	 * @param value Tag value (object reference)
	 * @param object Object value (new)
	 * @param fkey Function key
	 * @param oldObject Object value (old)
	 */
	public TagXML(String tag, String value, ObjectXML object, boolean fkey, ObjectXML oldObject)
	{
		m_tag = tag;
		m_value = value;
		m_object = object;
		m_fkey = fkey;
		// As with the string constructor, the old object is dropped unless the tag is a function
		// key.
		if (m_fkey) { m_oldObject = oldObject; }
		// Object type
		m_type = ObjectField.TYPE_OBJECT;
	}
	
	/**
	 * Set tag name
	 * @param tag Name 
	 */
	public void setTag(String tag) { m_tag = tag; }
	
	/**
	 * Get tag name
	 * @return name 
	 */
	public String getTag() { return m_tag; }
	
	/**
	 * Get value
	 * @return value
	 */
	public String getValue() { return m_value; }

	/**
	 * Get old value
	 * @return old value
	 */
	public String getOldValue() { return m_oldvalue; }
	
	/**
	 * Set value
	 * @param val New value
	 */
	public void setValue(String val) { m_value = val==null ? "" : val; }
	
	/**
	 * Set value
	 * @param value New value
	 */
	public void setValue(char value) { setValue(String.valueOf(value)); }
	
	/**
	 * Set value
	 * @param value New value
	 */
	public void setValue(StringBuilder value) { setValue(value==null ? "" : value.toString()); }
	
	/**
	 * Set value
	 * @param value New value
	 */
	public void setValue(boolean value) { setValue(value ? "1" : "0"); }
	
	/**
	 * Set value
	 * @param value New value
	 */
	public void setValue(int value) { setValue(Integer.toString(value)); }
	
	/**
	 * Set value
	 * @param value New value
	 */
	public void setValue(long value) { setValue(Long.toString(value)); }
	
	/**
	 * Set value
	 * @param value New value
	 */
	public void setValue(float value) { setValue(Float.toString(value)); }

	/**
	 * Set value
	 * @param value New value
	 */
	public void setValue(double value) { setValue(Double.toString(value)); }
	
	/**
	 * Set value
	 * @param value New value
	 */
	public void setValue(Date value) { setValue(value==null ? "" : Tool.toDate(value)); }
	
	/**
	 * Set value
	 * @param values New values
	 */
	public void setValue(String[] values)
	{
		// Array items are joined with ";". For example, {"a","b"} gives "a;b", and a null or empty
		// array gives "". A null item is written as "null".
		String val = "";
		for(int i=0; values!=null && i<values.length; i++)
			val += (i>0 ? ";" : "") + values[i];
		setValue(val);
	}

	/**
	 * Set value
	 * @param value New value
	 */
	public void setValue(Object value)
	{
		// Null becomes "". An unsupported type is logged and leaves the current value unchanged.
		if(value==null) { setValue(""); }
		else if(value instanceof String) { setValue((String)value); }
		else if(value instanceof Boolean) { setValue(((Boolean)value).booleanValue()); }
		else if(value instanceof Integer) { setValue(((Integer)value).intValue()); }
		else if(value instanceof Long) { setValue(((Long)value).longValue()); }
		else if(value instanceof Float) { setValue(((Float)value).floatValue()); }
		else if(value instanceof Double) { setValue(((Double)value).doubleValue()); }
		else if(value instanceof Date) { setValue((Date)value); }
		else if(value instanceof Character) { setValue(((Character)value).charValue()); }
		else if(value instanceof StringBuilder) { setValue((StringBuilder)value); }
		else if(value instanceof String[]) { setValue((String[])value); }
		else { AppLog.error(getClass(), "setValue", "Unsupported value: "+value, null, null); }
	}

	/**
	 * Set old value (use for function keys)
	 * @param val New value
	 */
	public void setOldValue(String val) { m_oldvalue = val==null ? "" : val; }

	/**
	 * Set old value (use for function keys)
	 * @param value New old value
	 */
	public void setOldValue(char value) { setOldValue(String.valueOf(value)); }

	/**
	 * Set old value (use for function keys)
	 * @param value New old value
	 */
	public void setOldValue(StringBuilder value) { setOldValue(value==null ? "" : value.toString()); }

	/**
	 * Set old value (use for function keys)
	 * @param value New old value
	 */
	public void setOldValue(boolean value) { setOldValue(value ? "1" : "0"); }

	/**
	 * Set old value (use for function keys)
	 * @param value New old value
	 */
	public void setOldValue(int value) { setOldValue(Integer.toString(value)); }

	/**
	 * Set old value (use for function keys)
	 * @param value New old value
	 */
	public void setOldValue(long value) { setOldValue(Long.toString(value)); }

	/**
	 * Set old value (use for function keys)
	 * @param value New old value
	 */
	public void setOldValue(float value) { setOldValue(Float.toString(value)); }

	/**
	 * Set old value (use for function keys)
	 * @param value New old value
	 */
	public void setOldValue(double value) { setOldValue(Double.toString(value)); }
	
	/**
	 * Set old value (use for function keys)
	 * @param value New old value
	 */
	public void setOldValue(Date value) { setOldValue(value==null ? "" : Tool.toDate(value)); }
	
	/**
	 * Set old value (use for function keys)
	 * @param values New old values
	 */
	public void setOldValue(String[] values)
	{
		// Same ";" joining as setValue(String[]).
		String val = "";
		for(int i=0; values!=null && i<values.length; i++)
			val += (i>0 ? ";" : "") + values[i];
		setOldValue(val);
	}

	/**
	 * Set old value (use for function keys)
	 * @param value New old value
	 */
	public void setOldValue(Object value)
	{
		// Same dispatch as setValue(Object), applied to the old value.
		if(value==null) { setOldValue(""); }
		else if(value instanceof String) { setOldValue((String)value); }
		else if(value instanceof Boolean) { setOldValue(((Boolean)value).booleanValue()); }
		else if(value instanceof Integer) { setOldValue(((Integer)value).intValue()); }
		else if(value instanceof Long) { setOldValue(((Long)value).longValue()); }
		else if(value instanceof Float) { setOldValue(((Float)value).floatValue()); }
		else if(value instanceof Double) { setOldValue(((Double)value).doubleValue()); }
		else if(value instanceof Date) { setOldValue((Date)value); }
		else if(value instanceof Character) { setOldValue(((Character)value).charValue()); }
		else if(value instanceof StringBuilder) { setOldValue((StringBuilder)value); }
		else if(value instanceof String[]) { setOldValue((String[])value); }
		else { AppLog.error(getClass(), "setOldValue", "Unsupported value: "+value, null, null); }
	}

	/**
	 * Is function key
	 * @return true if function key
	 */
	public boolean isFunctKey() { return m_fkey; }

	/**
	 * Set is function key
	 * @param b True if function key
	 */
	public void setFunctKey(boolean b) { m_fkey = b; }
	
	/**
	 * Get value of document (not the value if type id document)
	 */
	public String getDoc() { return m_doc; }

	/**
	 * Set value of document field (not the value if type id document)
	 */
	public void setDoc(String d) { m_doc = d; }

	/**
	 * Get document mapping
	 */
	public String getDocMap() { return m_docmap; }
	
	/**
	 * Set document mapping
	 */
	public void setDocMap(String d) { m_docmap = d; }
	
	/**
	 * Is a document
	 */
	public boolean isDocument() { return m_type==ObjectField.TYPE_DOC || m_type==ObjectField.TYPE_IMAGE; }
	
	/**
	 * Get object value
	 * @return Object value
	 */
	public ObjectXML getObject() { return m_object; }
	
	/**
	 * Get old object value (can be null)
	 * @return Old object value
	 */
	public ObjectXML getOldObject() { return m_oldObject; }
	
	/**
	 * Set object value
	 * @param obj Object value
	 */
	public void setObject(ObjectXML obj) { m_object = obj; }
	
	/**
	 * Set old object value
	 * @param old Old object value
	 */
	public void setOldObject(ObjectXML old) { m_oldObject = old; }
	
	/**
	 * Is object type
	 * @return true if object type
	 */
	public boolean isObject() { return m_type==ObjectField.TYPE_OBJECT; }
	
	/**
	 * Returns the full XML form, indented with tabs from column zero.
	 */
	@Override
	public String toString() { return toXML().toString(); }

	/**
	 * To XML for import/export
	 * @return XML string
	 */
	public StringBuilder toXML() { return toXML("\t",""); }
	
	/**
	 * To XML
	 * @param tab Indentation unit
	 * @param spacer Current indentation
	 * @return XML string
	 */
	public StringBuilder toXML(String tab, String spacer)
	{
		StringBuilder xml = new StringBuilder();

		if(isObject())
		{
			if(m_object==null && m_oldObject==null) {
				// An object tag with neither a new nor an old object is written as an empty
				// element.
				xml.append(spacer).append("<").append(m_tag).append("/>").append(Globals.LINE_SEPARATOR);
			} else {
				xml.append(spacer).append("<").append(m_tag).append(">").append(Globals.LINE_SEPARATOR);
				// The new object is written before the old one, both nested one level deeper.
				if(m_object!=null)
					xml.append(m_object.toXML(tab, spacer+tab));
				if(m_oldObject!=null)
					xml.append(m_oldObject.toXML(tab, spacer+tab));
				xml.append(spacer).append("</").append(m_tag).append(">").append(Globals.LINE_SEPARATOR);
			}
		}
		else
		{
			// An empty value still gets a full element when the old value differs. For example,
			// old "x" and new "" give <tag oldvalue="x"></tag>.
			boolean isEmpty = (m_value==null || m_value.length()==0);
			// A null old value means "no old value", while an empty old value compared with a
			// non-empty value counts as a change.
			boolean changed = (m_oldvalue!=null && !m_oldvalue.equals(m_value));
			if(isEmpty && !changed) {
				xml.append(spacer).append("<").append(m_tag).append("/>").append(Globals.LINE_SEPARATOR);
			} else {
				xml.append(spacer).append("<").append(m_tag);
				String v = null;
				if(changed) {
					v = m_oldvalue;
					// If the platform encoding conversion throws, the unconverted old value is
					// written and only a message is printed.
					try { v = new String(m_oldvalue.getBytes(Globals.getPlatformEncoding())); }
					catch(Exception e) { System.err.println("PB ENCODING "+m_oldvalue); }
					xml.append(" oldvalue=\"").append(toXMLAttribute(v)).append("\">");
				} else {
					xml.append(">");
				}
				// Document types write their document or mapping in place of the value.
				if(!isDocument()) {
					v = m_value;
					try { v = new String(m_value.getBytes(Globals.getPlatformEncoding())); }
					catch(Exception e) { System.err.println("PB ENCODING "+m_value); }
					// These types are written as CDATA
					if(m_type==ObjectField.TYPE_LONG_STRING || m_type==ObjectField.TYPE_HTML || m_type==ObjectField.TYPE_NOTEPAD || m_type==ObjectField.TYPE_URL)
						xml.append(XMLTool.cdata(v));
					else
						xml.append(Tool.toXML(v));
				} else {
					// Side effect: serializing a document tag with no document but a value copies
					// the value into m_doc, so later calls and getDoc() see it.
					if(Tool.isEmpty(m_doc) && !Tool.isEmpty(m_value))
						m_doc = m_value;
					// A document starting with "DATA:" is written raw inside CDATA. Any other
					// document is escaped, and its mapping wins over it when the mapping is not
					// empty.
					xml.append(m_doc == null ? "" : m_doc.startsWith("DATA:") ? XMLTool.cdata(m_doc) : Tool.toXML(Tool.isEmpty(m_docmap) ? m_doc : m_docmap));
				}
				xml.append("</").append(m_tag).append(">").append(Globals.LINE_SEPARATOR);
			}
		}
		return xml;
	}
	
	/**
	 * Escapes the five XML special characters so the value fits inside the double-quoted oldvalue
	 * attribute.
	 */
	private static String toXMLAttribute(String s)
	{
		if(s==null) return "";
		StringBuilder sb = new StringBuilder(s.length());
		for(int i=0; i<s.length(); i++) {
			char c = s.charAt(i);
			switch(c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Convert to JSON
	 * @return JSON string
	 */
	public String toJSON()
	{
		// Unlike toXML, a missing new object yields JSON null even when an old object exists.
		if(isObject())
		{
			if(m_object==null)
				return JSONTool.jsonDeclaration(m_tag, (String) null);
			else {
				// The old object is wrapped with the new one only when present. Otherwise the new
				// object's JSON is emitted directly, without a wrapper.
				if(m_oldObject!=null) {
            return JSONTool.jsonDeclaration(m_tag, "{"
                    + JSONTool.jsonDeclaration("value", m_object.toJSON()) + ","
                    + JSONTool.jsonDeclaration("oldvalue", m_oldObject.toJSON()) + "}");
        } else {
					return JSONTool.jsonDeclaration(m_tag, m_object.toJSON());
        }
      }
		}
		else
		{
			// A null value (possible only when set by a constructor, since the setters turn null
			// into "") gives JSON null.
			if(m_value==null)
				return JSONTool.jsonDeclaration(m_tag, (String) null);
			else {
				// A changed value becomes {"value":..., "oldvalue":...}, while an unchanged or
				// absent old value gives a plain string.
				if(m_oldvalue!=null && !m_oldvalue.equals(m_value)) {
					return JSONTool.jsonDeclaration(m_tag, "{"
				+ JSONTool.jsonStringDeclaration("value", m_value) + ","
				+ JSONTool.jsonStringDeclaration("oldvalue", m_oldvalue) + "}");
			} else {
				return JSONTool.jsonStringDeclaration(m_tag, m_value);
      }
			}
		}
	}
}
