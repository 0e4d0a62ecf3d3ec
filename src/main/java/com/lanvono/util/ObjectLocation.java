package com.lanvono.util;

import com.lanvono.util.tools.StringIntern;

import java.io.Serializable;

/**
 * Object description (not for javadoc access)
 *
 */
public class ObjectLocation implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** Object name */
	private StringIntern m_name=null;
	/** Type */
	private StringIntern m_type=null;
	/** Module identifier */
	private StringIntern m_moduleId=null;
	/** Module Code name */
	private StringIntern m_modulename=null;
	/** Class name */
	private StringIntern m_className=null;
	/** Datasource name */
	private StringIntern m_datasource=null;
	/** Database table name */
	private StringIntern m_table=null;
	/** Script identifier */
	private StringIntern m_scriptId=null;
	/** Parent object name */
	private StringIntern m_parentName=null;
	/** Parent script identifier */
	private StringIntern m_parentScriptId=null;

	/**
	 * Every value is interned. Empty parent name and parent script id are stored as null instead,
	 * so an absent parent stays distinct from the other fields, which keep empty values.
	 */
	public ObjectLocation(String name, String type,String moduleId, String moduleName, String className, String datasource, String table, String scriptId, String parentName, String parentScriptId) {
		m_name=StringIntern.get(name);
		m_type=StringIntern.get(type);
		m_moduleId=StringIntern.get(moduleId);
		m_modulename=StringIntern.get(moduleName);
		m_className=StringIntern.get(className);
		m_datasource=StringIntern.get(datasource);
		m_table=StringIntern.get(table);
		m_scriptId=StringIntern.get(scriptId);
		m_parentName=Tool.isEmpty(parentName)?null:StringIntern.get(parentName);
		m_parentScriptId=Tool.isEmpty(parentScriptId)?null:StringIntern.get(parentScriptId);
	}
	
	/**
	 * Returns associated object name
	 * @return associated object name
	 */
	public String getName() {
		return StringIntern.getValue(m_name);
	}
	/**
	 * Set associated object name
	 * @param name associated object name
	 */
	public void setName(String name) {
		m_name=StringIntern.get(name);
	}
	/**
	 * Returns associated object type
	 * @return associated object tye
	 */
	public String getType() {
		return StringIntern.getValue(m_type);
	}
	/**
	 * Set associated object type
	 * @param type associated object type
	 */
	public void setType(String type) {
		m_type=StringIntern.get(type);
	}
	/**
	 * Returns associated module identifier
	 * @return associated module identifier
	 */
	public String getModuleId() {
		return StringIntern.getValue(m_moduleId);
	}
	/**
	 * Set associated module identifier
	 * @param id module identifier
	 */
	public void setModuleId(String id) {
		m_moduleId=StringIntern.get(id);
	}
	/**
	 * Returns associated module name
	 * @return associated module name
	 */
	public String getModuleName() {
		return StringIntern.getValue(m_modulename);
	}
	/**
	 * Set associated module name
	 * @param moduleName module name
	 */
	public void setModuleName(String moduleName) {
		m_modulename=StringIntern.get(moduleName);
	}
	/**
	 * Returns java class associated name
	 * @return java class associated name
	 */
	public String getClassName() {
		return StringIntern.getValue(m_className);
	}
	/**
	 * Set java class associated name
	 * @param className java class associated name
	 */
	public void setClassName(String className) {
		m_className=StringIntern.get(className);
	}
	/**
	 * Returns datasource name
	 * @return datasource name
	 */
	public String getDataSource() {
		return StringIntern.getValue(m_datasource);
	}
	/**
	 * Set datasource name
	 * @param datasource datasource name
	 */
	public void setDatasource(String datasource) {
		m_datasource=StringIntern.get(datasource);
	}
	/**
	 * Returns table name
	 * @return table name
	 */
	public String getTable() {
		return StringIntern.getValue(m_table);
	}
	/**
	 * Set table name
	 * @param table table name
	 */
	public void setTable(String table) {
		m_table=StringIntern.get(table);
	}
	/**
	 * Returns script identifier
	 * @return script identifier
	 */
	public String getScriptId() {
		return StringIntern.getValue(m_scriptId);
	}
	/**
	 * Set script identifier
	 * @param id script identifier
	 */
	public void setScriptId(String id) {
		m_scriptId=StringIntern.get(id);
	}
	/**
	 * Returns parent associated name
	 * @return parent associated name
	 */
	public String getParentName() {
		return StringIntern.getValue(m_parentName);
	}
	/**
	 * Set parent associated name
	 * @param parentName parent associated name
	 */
	public void setParentName(String parentName) {
		// Unlike the constructor, this setter does not turn an empty name into null.
		m_parentName=StringIntern.get(parentName);
	}
	/**
	 * Returns parent script identifier
	 * @return parent script identifier
	 */
	public String getParentScriptId() {
		return StringIntern.getValue(m_parentScriptId);
	}
	/**
	 * Set parent script identifier
	 * @param id parent script identifier
	 */
	public void setParentScriptId(String id) {
		// Unlike the constructor, this setter does not turn an empty identifier into null.
		m_parentScriptId=StringIntern.get(id);
	}
}
