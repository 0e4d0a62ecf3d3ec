/*
 * Holds one named value within a group, optionally with an id and the ObjectField it belongs to.
 * Id, group and name are stored as StringIntern handles and unwrapped by the getters, while the
 * value string and field are kept as given. toJSONObject and toString render the whole entry as
 * JSON.
 */
package com.lanvono.bpm;

import com.lanvono.util.ObjectField;
import com.lanvono.util.tools.StringIntern;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Data
 */
public class Data implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Full form, for a value tied to a field; only id, group and name are interned, and the value
	 * is stored unchanged.
	 */
	public Data(String id, String group, String name, String val, ObjectField field){
		m_id = StringIntern.get(id);
		m_group = StringIntern.get(group);
		m_name = StringIntern.get(name);
		m_field = field;
		m_value = val;
	}

	/**
	 * Id and field stay null here, so org.json drops the "id" and "field" keys when toJSONObject
	 * puts null values.
	 */
	public Data(String group, String name, String val){
		m_id = null;
		m_group = StringIntern.get(group);
		m_name = StringIntern.get(name);
		m_value = val;
		m_field = null;
	}
	
	public String getId(){
		return StringIntern.getValue(m_id);
	}
	private StringIntern m_id = null;

	public String getGroup(){
		return StringIntern.getValue(m_group);
	}
	private StringIntern m_group = null;

	public String getName(){
		return StringIntern.getValue(m_name);
	}
	private StringIntern m_name = null;

	public String getValue(){
		return m_value;
	}
	private String m_value = null;

	public ObjectField getField(){
		return m_field;
	}

	private ObjectField m_field = null;

	public JSONObject	toJSONObject() {
		return new JSONObject()
		.put("id", m_id)
		.put("group", m_group)
		.put("name", m_name)
		.put("value", m_value)
		.put("field", m_field == null ? null : m_field.toJSONObject());
	}

	@Override
	public String	toString() {
		return toJSONObject().toString();
	}
}
