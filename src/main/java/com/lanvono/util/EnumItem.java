package com.lanvono.util;

import com.lanvono.util.tools.StringIntern;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Restricted list of values item
 */
public class EnumItem implements Serializable
{
	/**
	 * Keep this fixed so that serialized items stay readable across builds.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Code getter
	 * @return code
	 */
	public String getCode() { return StringIntern.getValue(m_code); }
	
	/**
	 * Code setter
	 * @param code code
	 */
	public void setCode(String code) { m_code=StringIntern.get(code); }
	
	private StringIntern m_code;

	/**
	 * Value getter
	 * @return value
	 */
	public String getValue() { return StringIntern.getValue(m_value); }
	
	/**
	 * Value setter
	 * @param value value
	 */
	public void setValue(String value) { m_value=StringIntern.get(value); }
	
	private StringIntern m_value;

	/**
	 * Enabled indicator getter
	 * @return indicator
	 */
	public boolean isEnabled() { return m_enabled; }
	
	/**
	 * Enabled indicator setter
	 * @param enabled indicator
	 */
	public void setEnabled(boolean enabled) { m_enabled=enabled; }
	
	private boolean m_enabled;

	/**
	 * State id getter
	 * @return state id
	 */
	public String getStateId() { return StringIntern.getValue(m_stateId); }

	/**
	 * State id setter
	 * @param id state id
	 */
	public void setStateId(String id) { m_stateId=StringIntern.get(id); }

	private StringIntern m_stateId;
	
	/**
	 * Transition to go to this enum item getter
	 * @return transition
	 */
	public FieldStateTransition getTransition() { return m_transition; }

	/**
	 * Terminal state indicator getter
	 * @return terminal state indicator
	 */
	public boolean isTerminal() { return m_terminal; }

	/**
	 * Terminal state indicator setter
	 * @param t true if the state is terminal
	 */
	public void setTerminal(boolean t) { m_terminal = t; }
	
	private boolean m_terminal = false;
	
	/**
	 * Read-only indicator getter
	 * @return read-only indicator
	 */
	public boolean isReadOnlyFields() { return m_readOnly; }

	/**
	 * Read-only indicator setter
	 * @param b read-only indicator
	 */
	public void setReadOnlyFields(boolean b) { m_readOnly=b; }
	
	private boolean m_readOnly = false;

	private FieldStateTransition m_transition;
	
	/**
	 * Constructor
	 * @param code code
	 * @param value value
	 */
	public EnumItem(String code, String value) { this(code, value, true); }
	
	/**
	 * Constructor
	 * @param code code
	 * @param value value
	 * @param enabled enabled indicator
	 */
	public EnumItem(String code, String value, boolean enabled) {
		// Code and value go through the setters so that they are stored as StringIntern like the
		// other text fields.
		setCode(code);
		setValue(value);
		m_enabled = enabled;
	}
	
	/**
	 * Constructor build a new enum item from another one dedicated
	 * to a target state.
	 * @param item enum item
	 * @param tran target field state transition
	 */
	public EnumItem(EnumItem item, FieldStateTransition tran) {
		// Shares the source's StringIntern references. It forces enabled to true whatever the
		// source had, and uses the given transition instead of the source's.
		m_code=item.m_code;
		m_readOnly=item.m_readOnly;
		m_stateId=item.m_stateId;
		m_terminal=item.m_terminal;
		m_value=item.m_value;
		m_transition=tran;
		m_enabled=true;
	}

	/**
	 * Checks if the item is in the provided enum list
	 * @param list enum list
	 * @return true if it exists in the provided list
	 */
	public boolean exists(String[] list) {
		// A null list or null code gives false. Matching is exact and case-sensitive, and null
		// entries in the list never match.
		if (list != null && m_code != null) {
			for(int i=0; i<list.length; i++)
				if (m_code.getValue().equals(list[i]))
					return true;
			return false;
		} else {
			return false;
		}
	}
	
	/**
	 * @return the item as a JSON object
	 */
	public JSONObject toJSONObject() {
		// State ID, terminal flag and transition are not part of the JSON form.
		return new JSONObject()
			.put("code", m_code)
			.put("value", m_value)
			.put("enabled", m_enabled)
			.put("readonly", m_readOnly);
	}
	
	@Override
	public String toString() {
		return toJSONObject().toString();
	}
}
