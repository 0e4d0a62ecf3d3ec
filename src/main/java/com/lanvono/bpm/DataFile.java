/*
 * Pairs a Data descriptor with an ordered list of string values and a flag recording whether that
 * list has been edited since construction. Name and group are read through the descriptor. Values
 * can be appended, removed or overwritten by index, and null input is always stored as an empty
 * string. toJSONObject exposes the descriptor, the flag and the values together.
 */
package com.lanvono.bpm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Data file
 */
public class DataFile implements Serializable {
	private static final long serialVersionUID = 1L;

	//--------------------------------------------------
	// private members
	//--------------------------------------------------
	
	// Data description
	private Data m_data = null;
	public Data getData() {
		return m_data;
	}
	
	public String getName() {
		return m_data.getName();
	}

	public String getGroup() {
		return m_data.getGroup();
	}

	// Values
	private ArrayList<String> m_values = null;
	public int size() {
		return m_values==null ? 0 : m_values.size();
	}
	/**
	 * An index outside 0..size-1 gives null rather than an exception; e.g. with two values,
	 * getValue(2) returns null.
	 */
	public String getValue(int i) {
		return (i>=0 && i<m_values.size()) ? m_values.get(i) : null;
	}
	/**
	 * An empty list yields null, not an empty array; otherwise a new array is filled, so writing
	 * into it does not change the list.
	 */
	public String[] getValues() {
		if(m_values.isEmpty())
			return null;
		String[] val = new String[m_values.size()];
		for(int i=0; i<val.length; i++)
			val[i] = m_values.get(i);
		return val;
	}
	
	// Has changed
	private boolean m_hasChanged = false;
	public boolean hasChanged() {
		return m_hasChanged;
	}

	//--------------------------------------------------
	// Constructors
	//--------------------------------------------------
	public DataFile(Data data) {
		m_data = data;
		m_values = new ArrayList<String>();
		m_hasChanged = false;
	}
	
	//--------------------------------------------------
	// Public methods
	//--------------------------------------------------
	public void	setData(Data data) {
		m_data = data;
	}

	/**
	 * Duplicates are allowed, and the flag is set on every add even when the same value is already
	 * present.
	 */
	public void	addValue(String value) {
		if(value==null) value="";
		m_values.add(value);
		m_hasChanged = true;
	}

	public void	addValues(String[] values) {
		if(values==null)
			return;
		for(int i=0; i<values.length; i++)	
			addValue(values[i]);
	}

	/**
	 * Removes every matching entry; the index steps back after each removal so the element that
	 * shifts into slot i is still checked. The flag is set even when nothing matched.
	 */
	public void	removeValue(String value) {
		if(value==null) value="";
		for(int i=0; i<m_values.size(); i++){
			if(value.equals(m_values.get(i))){
				m_values.remove(i);
				i--;
			}
		}
		m_hasChanged = true;
	}

	public void	removeValues(String[] values) {
		if(values==null)
			return;
		for(int i=0; i<values.length; i++)	
			removeValue(values[i]);
	}

	/**
	 * Within range, the flag is set only if the new value differs. An index at or past the end
	 * appends instead, e.g. with one value, setValue(5,"x") stores "x" at index 1.
	 */
	public void	setValue(int i, String value) {
		if(value==null) value="";
		if(i<m_values.size()){
			if(!value.equals(m_values.get(i)))
				m_hasChanged = true;
			m_values.set(i, value);
		}
		else
			addValue(value);
	}

	/**
	 * Overwrites positions from 0 upward and keeps any older entries beyond the input length, e.g.
	 * [a,b,c] with [x] becomes [x,b,c].
	 */
	public void	setValues(List<String> values) {
		for(int i=0; (values!=null && i<values.size()); i++)
			setValue(i, values.get(i));
	}

	public void	setValues(String[] values) {
		for(int i=0; (values!=null && i<values.length); i++)
			setValue(i, values[i]);
	}

	/**
	 * Clearing does not set the change flag.
	 */
	public void	clearValues() {
		if(m_values!=null)
			m_values.clear();
	}

	public JSONObject	toJSONObject() {
		return new JSONObject()
		.put("pid", m_data.toJSONObject())
		.put("haschanged", m_hasChanged)
		.put("values", m_values);
	}

	@Override
	public String toString() {
		return toJSONObject().toString();
	}
}
