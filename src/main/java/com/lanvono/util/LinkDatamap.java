package com.lanvono.util;

import com.lanvono.util.tools.JSONTool;
import com.lanvono.util.tools.StringIntern;

import java.io.Serializable;

/**
 * Datamap link definition (metadata for object <-> panel datamap link)
 */
public class LinkDatamap implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	public static final char LDTM_IN = '1';

	//Main object
	private StringIntern m_mainObject = null;
	//Panel object
	private StringIntern m_panelObject = null;
	//Foreign key
	private StringIntern m_foreignKey = null;
	//Panel object field (name ot the field in the object that triggers the action)
	private StringIntern m_panelField = null;
	//Value
	private StringIntern m_value = null;
	//Main objection field (on main object) that is populated by the action
	private StringIntern m_mainField = null;
	//Main objection field (column of main object) that is populated by the action
	private StringIntern m_mainColumn = null;
	
	/**
	 * Parameter order differs from the field order: mainField and mainColumn come before
	 * panelField.
	 */
	public LinkDatamap(String mainObject, String panelObject, String fk, String mainField, String mainColumn, String panelField, String value)
	{
		m_mainObject = StringIntern.get(mainObject);
		m_panelObject = StringIntern.get(panelObject);
		m_foreignKey = StringIntern.get(fk);
		m_mainField = StringIntern.get(mainField);
		m_mainColumn = StringIntern.get(mainColumn);
		m_panelField = StringIntern.get(panelField);
		m_value = StringIntern.get(value);
	}
	
	public String getMainObject() {
		return StringIntern.getValue(m_mainObject);
	}
	
	public String getPanelObject() {
		return StringIntern.getValue(m_panelObject);
	}

	public String getForeignKey() {
		return StringIntern.getValue(m_foreignKey);
	}
	
	public String getMainField() {
		return StringIntern.getValue(m_mainField);
	}
	
	public String getMainColumn() {
		return StringIntern.getValue(m_mainColumn);
	}

	public String getPanelField() {
		return StringIntern.getValue(m_panelField);
	}
	
	public String getValue() {
		return StringIntern.getValue(m_value);
	}

	/**
	 * Builds a two-member JSON object: "target" from the main field, then "value" when a fixed
	 * value is set, otherwise "host" from the panel field. Dots become "__", e.g. "a.b" gives
	 * "a__b".
	 */
	public String toJSON() {
		return "{"+
				JSONTool.jsonStringDeclaration("target", getMainField().replace(".", "__")) +","+ // replace dot is needed for extended field names
				(Tool.isEmpty(getValue()) ? JSONTool.jsonStringDeclaration("host", getPanelField().replace(".", "__")) : JSONTool.jsonStringDeclaration("value", getValue()))+
			   "}";
	}
}
