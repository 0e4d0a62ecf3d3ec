package com.lanvono.util;

import com.lanvono.util.tools.JSONTool;
import com.lanvono.util.tools.StringIntern;

import java.io.Serializable;

/**
 * Place on map
 */
public class PlaceMap implements Serializable {
	private static final long serialVersionUID = 1L;
	
	// Parent object
	private ObjectDB m_object = null;

	// Name
	private StringIntern m_name = null;
	/**
	 * Get placemap name 
	 * @return String
	 */
	public String getName() { return StringIntern.getValue(m_name); }
	
	// Coordinates field
	private StringIntern m_coordsField = null;
	/**
	 * Get coordinates field name 
	 * @return String
	 */
	public String getCoordinatesFieldName()  { return StringIntern.getValue(m_coordsField); }
	
	// Address/label fields
	private StringIntern m_addressField = null;
	/**
	 * Get address field name
	 * @return String
	 */
	public String getAddressFieldName()     { return StringIntern.getValue(m_addressField); }
	private StringIntern m_label1Field = null;
	/**
	 * Get first label field name
	 * @return String
	 */
	public String getLabel1FieldName() { return StringIntern.getValue(m_label1Field); }
	private StringIntern m_label2Field = null;
	/**
	 * Get second label field name
	 * @return String
	 */
	public String getLabel2FieldName() { return StringIntern.getValue(m_label2Field); }
	private StringIntern m_label3Field = null;
	/**
	 * Get third label field name
	 * @return String
	 */
	public String getLabel3FieldName() { return StringIntern.getValue(m_label3Field); }
	
	/**
	 * Creates place map
	 * @param obj Parent object
	 * @param name Name/code
	 * @param coordsField Coordinates field name
	 * @param addressField Address field name
	 * @param label1Field First label field name
	 * @param label2Field Second label field name
	 * @param label3Field Third label field name
	 */
	public PlaceMap(ObjectDB obj, String name, String coordsField, String addressField, String label1Field, String label2Field, String label3Field) {
		// Fields are set before setEnabled, which builds the action name from getName and needs
		// m_object.
		m_object = obj;
		m_name = StringIntern.get(name);
		m_coordsField = StringIntern.get(coordsField);
		m_addressField = StringIntern.get(addressField);
		m_label1Field = StringIntern.get(label1Field);
		m_label2Field = StringIntern.get(label2Field);
		m_label3Field = StringIntern.get(label3Field);
		// Declares the map action as soon as the place map exists.
		setEnabled(true);
	}
	
	private boolean m_enabled = true;
	/**
	 * Test place map is enabled
	 * @return boolean
	 */
	public boolean isEnabled() { return m_enabled; }
	/**
	 * Set place map enabled state
	 * @param enabled Enabled state
	 */
	public void setEnabled(boolean enabled) {
		m_enabled = enabled;
		// Every call regenerates the action "placemap_" plus the name, so m_object must not be
		// null.
		Grant g = m_object.getGrant();
		String name= "placemap_" + getName();		
		m_object.genAction(name, Action.ACTION_LIST, g.T("MAP"), "map" ,75 , enabled, false, Action.LIST_COUNT_NONE);
	}
	
	/**
	 * Check if place map contains a field
	 * @param field Field 
	 * @return true if place map contains a field
	 */
	public boolean contains(ObjectField field) {
		// field must not be null.
		return contains(field.getName());
	}
	
	/**
	 * Check if place map contains a field
	 * @param fieldName Field name
	 * @return true if place map contains a field
	 */
	public boolean contains(String fieldName) {
		// fieldName must not be null. Unset field names never match, because equals with null is
		// false.
		if(fieldName.equals(getCoordinatesFieldName()) || fieldName.equals(getAddressFieldName()) || fieldName.equals(getLabel1FieldName()) || fieldName.equals(getLabel2FieldName()) || fieldName.equals(getLabel3FieldName()) ) {
			return true;
		}else {
			return false;
		}
	}
	
	@Override
	public String toString() {
		return "PLACEMAP: name="+getName()+", coordinates field name="+getCoordinatesFieldName(); 
	}
	
	/**
	 * Uses the obj argument, not the owner object. A key is omitted when its field name is empty
	 * or not found in obj. Dots in input names become "__", so "a.b" becomes "a__b".
	 */
	public String toJSON(ObjectDB obj) {
		StringBuilder json = new StringBuilder();
		json.append("{").append(JSONTool.jsonStringDeclaration("name", getName()));
		json.append(",").append(JSONTool.jsonDeclaration("enabled", isEnabled()));
		
		if(!Tool.isEmpty(getCoordinatesFieldName())) {
			ObjectField f = obj.getField(getCoordinatesFieldName(), false);
			if(f != null) { 
				json.append(",").append(JSONTool.jsonStringDeclaration("coord", f.getFullInput().replace(".", "__"))); 
			}
		}
		
		if(!Tool.isEmpty(getAddressFieldName())) {
			ObjectField f = obj.getField(getAddressFieldName(), false);
			if(f != null) { 
				json.append(",").append(JSONTool.jsonStringDeclaration("address", f.getFullInput().replace(".", "__"))); 
			}
		}
		
		if(!Tool.isEmpty(getLabel1FieldName())) {
			ObjectField f = obj.getField(getLabel1FieldName(), false);
			if(f != null) { 
				json.append(",").append(JSONTool.jsonStringDeclaration("label1", f.getFullInput().replace(".", "__"))); 
			}
		}
		if(!Tool.isEmpty(getLabel2FieldName())) {
			ObjectField f = obj.getField(getLabel2FieldName(), false);
			if(f != null) { 
				json.append(",").append(JSONTool.jsonStringDeclaration("label2", f.getFullInput().replace(".", "__"))); 
			}
		}
		if(!Tool.isEmpty(getLabel3FieldName())) {
			ObjectField f = obj.getField(getLabel3FieldName(), false);
			if(f != null) { 
				json.append(",").append(JSONTool.jsonStringDeclaration("label3", f.getFullInput().replace(".", "__"))); 
			}
		}
		
		return json.append("}").toString();
	}
}
