package com.lanvono.util.integration;

import com.lanvono.util.ObjectField;
import com.lanvono.util.Tool;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * XML generation static helper class
 * Only for data that can be imported into the platform through the <code>SystemSync</code> object.
 */
public class SystemXML implements Serializable
{
	/**
	 * Every builder emits "upsert" records tied to the given module. Reference fields are written
	 * as a path such as obf_object_id.obo_name, naming the target record rather than an id.
	 * Builders taking translations still emit the translation object when the map is empty, and
	 * fail on a null map.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Build a map of translations
	 * @param lang Language
	 * @param translation Translation
	 * @return Map of translations
	 */
	public static Map<String, String> getTranslationMap(String lang, String translation)
	{
		// Returns a mutable HashMap, so callers can put further languages before passing it on.
		Map<String, String> ts = new HashMap<String, String>();
		ts.put(lang, translation);
		return ts;
	}

	/**
	 * Build a list of XML system parameters
	 * @param codes List of codes
	 * @param values List of values
	 * @param types List of types
	 * @param descs List of descriptions
	 * @param module Module
	 * @return XML
	 * @throws Exception Error
	 */
	public static String getSysParams(String[] codes, String[] values, String[] types, String[] descs, String module) throws Exception
	{
		// Only codes and values are length-checked. A non-null types or descs array shorter than
		// codes throws ArrayIndexOutOfBoundsException inside the loop. Empty codes give an object
		// with no records.
		if(codes.length != values.length) throw new Exception("Inconsistent system parameter codes and values");
		ObjectXML obj = new ObjectXML("SystemParam", ObjectXML.ACTION_UPSERT);
		for(int i=0; i<codes.length; i++) {
			DataXML data = new DataXML();
			data.add("sys_code", codes[i]);
			data.add("sys_value", values[i], 13);
			// A null types array gives every parameter the type "APP". A null descs array omits
			// sys_desc entirely.
			data.add("sys_type", types!=null ? types[i] : "APP");
			if(descs!=null) data.add("sys_desc", descs[i], 13);
			data.add("row_module_id.mdl_name", module);
			obj.addData(data);
		}
		return obj.toString();
	}

	/**
	 * Build XML for one system parameter
	 * @param code System parameter code
	 * @param value System parameter value
	 * @param type System parameter type
	 * @param desc System parameter description
	 * @param module Module
	 * @return XML
	 * @throws Exception Error
	 */
	public static String getSysParam(String code, String value, String type, String desc, String module) throws Exception
	{
		String[] codes = { code };
		String[] values = { value };
		// A null type or desc stays a null array, so getSysParams applies its defaults instead of
		// receiving an array holding null.
		String[] types = null;
		if(type!=null) {
			types = new String[1];
			types[0] = type;
		}
		String[] descs = null;
		if(desc!=null) {
			descs = new String[1];
			descs[0] = desc;
		}
		return getSysParams(codes, values, types, descs, module);
	}

	/**
	 * Build a list of XML of values
	 * @param name List name
	 * @param codes List of codes
	 * @param orders List of orders
	 * @param translations List of translations
	 * @param module Module
	 * @return XML
	 * @throws Exception Error
	 */
	public static String getListOfValues(String name, String[] codes, int[] orders, Map<String, String>[] translations, String module) throws Exception
	{
		// orders may be null but translations may not. Both are checked against codes before any
		// XML is built.
		if(orders != null && codes.length != orders.length) throw new Exception("Inconsistent list of values codes and orders");
		if(codes.length != translations.length) throw new Exception("Inconsistent list of values codes and translations");
		// Records are concatenated in reference order: the list first, then for each code its
		// FieldListCode followed by its FieldListValue entries. Each record therefore comes after
		// the one it names.
		String xml = "";
		ObjectXML obj = new ObjectXML("FieldList", ObjectXML.ACTION_UPSERT);
		DataXML data = new DataXML();
		data.add("lov_name", name);
		data.add("row_module_id.mdl_name", module);
		obj.addData(data);
		xml += obj.toString();
		for(int i=0; i<codes.length; i++) {
			obj = new ObjectXML("FieldListCode", ObjectXML.ACTION_UPSERT);
			data = new DataXML();
			data.add("lov_list_id.lov_name", name);
			data.add("lov_code", codes[i]);
			// Without orders, the position in codes becomes the order: codes {"A","B"} get 0 and
			// 1.
			data.add("lov_order_by", orders!=null ? orders[i] : i);
			data.add("row_module_id.mdl_name", module);
			obj.addData(data);
			xml += obj.toString();
			// A code whose translation map is empty still produces a FieldListValue object, with
			// no records in it.
			obj = new ObjectXML("FieldListValue", ObjectXML.ACTION_UPSERT);
			for(Map.Entry<String, String> entry: translations[i].entrySet()) {
				data = new DataXML();
				data.add("lov_list_id.lov_name", name);
				data.add("lov_code_id.lov_code", codes[i]);
				data.add("lov_lang", entry.getKey());
				data.add("lov_value", entry.getValue(), 13);
				data.add("row_module_id.mdl_name", module);
				obj.addData(data);
			}
			xml += obj.toString();
		}
		return xml;
	}

	/**
	 * Build XML of a list of values
	 * @param name List name
	 * @param code List code
	 * @param order List order
	 * @param translations List translations
	 * @param module Module
	 * @return XML
	 * @throws Exception Error
	 */
	public static String getListOfValue(String name, String code, int order, Map<String, String> translations, String module) throws Exception
	{
		String[] codes = { code };
		int[] orders = { order };
		// This is a raw Map array because a generic array cannot be created directly. Its single
		// entry matches the one-element codes and orders.
		Map[] translationsArray = { translations };
		return getListOfValues(name, codes, orders, translationsArray, module);
	}

	/**
	 * Build an XML of text
	 * @param code Text code
	 * @param translations List translations
	 * @param module Module
	 * @return XML
	 * @throws Exception Error
	 */
	public static String getText(String code, Map<String, String> translations, String module) throws Exception
	{
		// Texts are rows of the fixed list TEXT, one per language, all with the order "1". An
		// empty map yields an object with no records.
		ObjectXML obj = new ObjectXML("ListOfValue", ObjectXML.ACTION_UPSERT);
		for(Map.Entry<String, String> entry: translations.entrySet()) {
			DataXML data = new DataXML();
			data.add("lov_name", "TEXT");
			data.add("lov_code", code);
			data.add("lov_order_by","1");
			data.add("lov_lang", entry.getKey());
			data.add("lov_value", entry.getValue(), 13);
			data.add("row_module_id.mdl_name", module);
			obj.addData(data);
		}	
		return obj.toString();
	}

	/**
	 * Build XML of domain
	 * @param name Domain name
	 * @param translations List translations
	 * @param module Module
	 * @return XML
	 * @throws Exception Error
	 */
	public static String getDomain(String name, Map<String, String> translations, String module) throws Exception
	{
		StringBuilder xml = new StringBuilder();
		// The domain record comes first, then its translations, which reference it by obd_name.
		ObjectXML obj = new ObjectXML("Domain", ObjectXML.ACTION_UPSERT);
		DataXML data = new DataXML();
		data.add("obd_name", name);
		data.add("obd_type", "D");
		data.add("row_module_id.mdl_name", module);
		obj.addData(data);
		xml.append(obj.toString());
		obj = new ObjectXML("TranslateDomain", ObjectXML.ACTION_UPSERT);
		for(Map.Entry<String, String> entry: translations.entrySet()) {
			data = new DataXML();
			data.add("tsl_typeObject", "O");
			data.add("tsl_id.obd_name", name);
			data.add("tsl_lang", entry.getKey());
			data.add("tsl_value", entry.getValue(), 13);
			data.add("row_module_id.mdl_name", module);
			obj.addData(data);
		}
		xml.append(obj.toString());
		return xml.toString();
	}

	/**
	 * Build XML of template
	 * @param name Template name
	 * @param html Template HTML
	 * @param module Module
	 * @return XML
	 * @throws Exception Error
	 */
	public static String getTemplate(String name, String html, String module) throws Exception
	{
		ObjectXML obj = new ObjectXML("Template", ObjectXML.ACTION_UPSERT);
		DataXML data = new DataXML();
		data.add("tpl_name", name);
		data.add("tpl_form", html, 13);
		data.add("row_module_id.mdl_name", module);
		obj.addData(data);
		return obj.toString();
	}

	/**
	 * Build XML of a business object
	 * @param name Business object name
	 * @param father Business object parent name
	 * @param table Business object database table
	 * @param template Business object template name
	 * @param timestamp Business object has timestamp
	 * @param distinct Business object has no duplicates
	 * @param nosearch Business object does not have search object
	 * @param export Business object export authorized
	 * @param copy Business object copy enabled
	 * @param pagine Business object pagination enabled
	 * @param predefsearch Business object predefined search
	 * @param updall Business object global update enabled
	 * @param useform Business object uses a form
	 * @param refcount Business object counter
	 * @param historic Business object has an historic
	 * @param defpanel Business object default panel
	 * @param translations List translations
	 * @param module Module
	 * @return XML
	 * @throws Exception Error
	 */
	public static String getObject(String name , String father, String table, String template, boolean timestamp, boolean distinct, boolean nosearch, boolean export, boolean copy, boolean pagine, boolean predefsearch, boolean updall, boolean useform, boolean refcount, boolean historic, String defpanel, Map<String, String> translations, String module) throws Exception
	{
		// The object record comes first, then every translation row in a single TranslateObject.
		StringBuilder xml = new StringBuilder();
		ObjectXML obj = new ObjectXML("ObjectInternal", ObjectXML.ACTION_UPSERT);
		DataXML data = new DataXML();
		data.add("obo_name", name);
		data.add("obo_dbtable", table);
		data.add("obo_template_id.tpl_name", template);
		// The parent link is written only when a parent is given.
		if(father!= null) data.add("obo_extend_id.obj_name", father);
		data.add("obo_usets", timestamp);
		data.add("obo_distinct", distinct);
		data.add("obo_nosearch", nosearch);
		data.add("obo_export", export);
		data.add("obo_copy", copy);
		data.add("obo_pagine", pagine);
		data.add("obo_srh_predef", predefsearch);
		data.add("obo_updall", updall);
		data.add("obo_useform", useform);
		data.add("obo_refcount", refcount);
		data.add("obo_historic", historic);
		// An explicit defpanel always wins, historic or not. Otherwise a historic object defaults
		// to its history panel: name "Order" gives "OrderHistoric;row_ref_id". With neither,
		// obo_dfltref is not written.
		if(historic && defpanel == null) {
			data.add("obo_dfltref", name+"Historic;row_ref_id");
		} else if(defpanel!=null) {
			data.add("obo_dfltref", defpanel);
		}
		// The cache mode is always "S", whatever the arguments.
		data.add("obo_cache", "S");
		data.add("row_module_id.mdl_name", module);
		obj.addData(data);
		xml.append(obj.toString());
		obj = new ObjectXML("TranslateObject", ObjectXML.ACTION_UPSERT);
		for(Map.Entry<String, String> entry: translations.entrySet()) {
			data = new DataXML();
			data.add("tsl_typeObject", "O");
			data.add("tsl_id.obo_name", name);
			data.add("tsl_lang", entry.getKey());
			data.add("tsl_value", entry.getValue(), 13);
			data.add("row_module_id.mdl_name", module);
			obj.addData(data);
			// A historic object gets a second translation row per language for name+"Historic",
			// with a suffix added: "Orders" becomes "Orders (hist.)".
			if(historic) {
				data = new DataXML();
				data.add("tsl_typeObject", "O");
				data.add("tsl_id.obo_name", name+"Historic");
				data.add("tsl_lang", entry.getKey());
				data.add("tsl_value", entry.getValue()+" (hist.)", 13);
				data.add("row_module_id.mdl_name", module);
				obj.addData(data);
			}
		}
		xml.append(obj.toString());
		return xml.toString();
	}

	/**
	 * Build XML of a regexp field type
	 * @param code regexp field type code
	 * @param regexp regexp field type regular expression
	 * @param translations List translations
	 * @param module Module
	 * @return XML
	 * @throws Exception Error
	 */
	public static String getFieldType(String code, String regexp, Map<String, String> translations, String module) throws Exception
	{
		StringBuilder xml = new StringBuilder();
		ObjectXML obj = new ObjectXML("FieldType", ObjectXML.ACTION_UPSERT);
		DataXML data = new DataXML();
		data.add("flt_code", code);
		data.add("flt_regexp", regexp);
		data.add("row_module_id.mdl_name", module);
		obj.addData(data);
		xml.append(obj.toString());
		obj = new ObjectXML("TranslateFieldType", ObjectXML.ACTION_UPSERT);
		for(Map.Entry<String, String> entry: translations.entrySet()) {
			data = new DataXML();
			data.add("tsl_typeObject", "R");
			data.add("tsl_id.flt_code", code);
			data.add("tsl_lang", entry.getKey());
			data.add("tsl_value", entry.getValue(), 13);
			data.add("row_module_id.mdl_name", module);
			obj.addData(data);
		}
		xml.append(obj.toString());
		return xml.toString();
	}

	/**
	 * Build XML of a field
	 * @param name Field name
	 * @param column Field database column
	 * @param type Field type (see Field values)
	 * @param typeParam Field type parameter (checkbox/sql list name or regexp type code)
	 * @param size Field size
	 * @param precision Field precision
	 * @param fctkey Field function key
	 * @param required Field required
	 * @param search Field search
	 * @param visible Field visible (see Field values)
	 * @param more Field more
	 * @param listmore Field list more
	 * @param casetf Field case to lower or upper ('L' or 'U')
	 * @param defValue Field default value
	 * @param translations List translations
	 * @param module Module
	 * @return XML
	 * @throws Exception Error
	 */
	public static String getField(String name , String column, int type, String typeParam, int size, int precision, boolean fctkey, boolean required, int search, int visible, boolean more, boolean listmore, char casetf, String defValue, Map<String, String> translations, String module) throws Exception
	{
		StringBuilder xml = new StringBuilder();
		ObjectXML obj = new ObjectXML("Field", ObjectXML.ACTION_UPSERT);
		DataXML data = new DataXML();
		data.add("fld_name", name);
		// The column and the default value are optional and are left out when null.
		if(column!=null) data.add("fld_dbname", column);
		data.add("fld_type", type);
		// List-based types reference a list of values, type 15 references a regexp field type
		if(type==ObjectField.TYPE_ENUM || type==ObjectField.TYPE_ENUM_MULTI)
			data.add("fld_list_id.lov_name", typeParam);
		else if(type==ObjectField.TYPE_REGEXP)
			data.add("fld_type_id.flt_code", typeParam);
		data.add("fld_size", size);
		data.add("fld_precision", precision);
		// Fields built here are always written as not updatable.
		data.add("fld_updatable", false);
		data.add("fld_fonctid", fctkey);
		// A functional-key field is always written as required, even when required is false.
		data.add("fld_required", (fctkey || required));
		data.add("fld_research", search);
		data.add("fld_visible", visible);
		data.add("fld_more", more);
		data.add("fld_listmore", listmore);
		data.add("fld_case", casetf);
		if(defValue!=null) data.add("fld_dfault", defValue);
		data.add("row_module_id.mdl_name", module);
		obj.addData(data);
		xml.append(obj.toString());
		obj = new ObjectXML("TranslateField", ObjectXML.ACTION_UPSERT);
		for(Map.Entry<String, String> entry: translations.entrySet()) {
			String key = entry.getKey();
			data = new DataXML();
			data.add("tsl_typeField", "F");
			data.add("tsl_id.fld_name", name);
			data.add("tsl_lang", key);
			data.add("tsl_value", entry.getValue(), 13);
			data.add("row_module_id.mdl_name", module);
			obj.addData(data);
		}
		xml.append(obj.toString());
		return xml.toString();
	}

	/**
	 * Build XML of a field area
	 * @param name Field area name
	 * @param order Field area order
	 * @param translations List translations
	 * @param module Module
	 * @return XML
	 * @throws Exception Error
	 */
	public static String getFieldArea(String name, int order, Map<String, String> translations, String module) throws Exception
	{
		StringBuilder xml = new StringBuilder();

		// Field Area
		ObjectXML obj = new ObjectXML("ObjectFieldArea", ObjectXML.ACTION_UPSERT);
		DataXML data = new DataXML();
		data.add("ofa_name", name);
		data.add("ofa_position", order);
		data.add("row_module_id.mdl_name", module);
		obj.addData(data);
		xml.append(obj.toString());

		obj = new ObjectXML("TranslateFieldArea", ObjectXML.ACTION_UPSERT);
		for(Map.Entry<String, String> entry: translations.entrySet()) {
			data = new DataXML();
			data.add("tsl_typeFieldArea", "Z");
			data.add("tsl_id.ofa_name", name);
			data.add("tsl_lang", entry.getKey());
			data.add("tsl_value", entry.getValue(), 13);
			data.add("row_module_id.mdl_name", module);
			obj.addData(data);
		}
		xml.append(obj.toString());
		return xml.toString();
	}

	/**
	 * Build XML of a field for an object
	 * @param object Field object name
	 * @param field Field name
	 * @param order Field order
	 * @param refObject Field external object reference name
	 * @param refField Field external field reference name
	 * @param refDelMode Field external reference delete mode
	 * @param fieldArea Field area
	 * @param translations List translations
	 * @param module Module
	 * @return XML
	 * @throws Exception Error
	 */
	public static String getObjectField(String object, String field, int order, String refObject, String refField, String refDelMode, String fieldArea, Map<String, String> translations, String module) throws Exception
	{
		StringBuilder xml = new StringBuilder();

		// Object Field
		ObjectXML obj = new ObjectXML("ObjectFieldSystem", ObjectXML.ACTION_UPSERT);
		DataXML data = new DataXML();
		data.add("obf_object_id.obo_name", object);
		data.add("obf_field_id.fld_name", field);
		data.add("obf_order", order);
		// The delete mode is written only when refObject is set and refField is null. When
		// refField is given, no delete mode is written.
		if(refObject != null) {
			data.add("obf_ref_object_id.obo_name", refObject);
			if(refField == null) data.add("obf_cascad", refDelMode);
		}
		// refField is written whether or not refObject is given.
		if(refField != null)
			data.add("obf_ref_field_id.fld_name", refField);
		data.add("obf_area_id.ofa_name", fieldArea);
		data.add("row_module_id.mdl_name", module);
		obj.addData(data);
		xml.append(obj.toString());

		// Translate Label
		obj = new ObjectXML("TranslateObjectField", ObjectXML.ACTION_UPSERT);
		// Translations identify the object field by object, field and order together, so order
		// must match the value written above.
		for(Map.Entry<String, String> entry: translations.entrySet()) {
			String key = entry.getKey();
			data = new DataXML();
			data.add("tsl_typeObjectField", "L");
			data.add("obf_object_id.obj_name", object);
			data.add("obf_field_id.fld_name", field);
			data.add("tsl_id.obf_order", order);
			data.add("tsl_lang", key);
			data.add("tsl_value", entry.getValue(), 13);
			data.add("row_module_id.mdl_name", module);
			obj.addData(data);
		}
		xml.append(obj.toString());
		return xml.toString();
	}

	/**
	 * Build XML of a group
	 * @param name Group name
	 * @param parent Parent group name
	 * @param comment Group comment
	 * @param modes Group connecion authorized (see Group values)
	 * @param module Module
	 * @return XML
	 * @throws Exception Error
	 */
	public static String getGroup(String name, String parent, String comment, String[] modes, String module) throws Exception
	{
		// These modes are used when modes is null and go through Tool.arrayToEnum the same way
		// caller modes do.
		String[] defModes = { "G", "D", "W"};
	
		ObjectXML obj = new ObjectXML("Group", ObjectXML.ACTION_UPSERT);
		DataXML data = new DataXML();
		data.add("grp_name", name);
		if(parent!=null) data.add("grp_parent_id.grp_name", parent);
		if(comment!=null) data.add("grp_comment", comment, 13);
		// The group type always gets a value, either the caller's modes or the three defaults.
		data.add("grp_type", Tool.arrayToEnum(modes==null ? defModes : modes));
		data.add("row_module_id.mdl_name", module);
		obj.addData(data);
		return obj.toString();
	}

	/**
	 * Build Xml of a function
	 * @param name Function name
	 * @param object Function object name
	 * @param function Function type (see Function values)
	 * @param action Function action name 
	 * @param view Function view name
	 * @param module Module
	 * @return XML
	 * @throws Exception Error
	 */
	public static String getFunction(String name, String object, String function, String action, String view, String module) throws Exception
	{
		ObjectXML obj = new ObjectXML("Function", ObjectXML.ACTION_UPSERT);
		DataXML data = new DataXML();
		data.add("fct_name", name);
		data.add("fct_object_id.obj_name", object);
		data.add("fct_function", function);
		// Action and view are optional references and are omitted when null.
		if(action!=null) data.add("fct_action_id.act_name", action);
		if(view!=null) data.add("fct_view_id.viw_name", view);
		data.add("row_module_id.mdl_name", module);
		obj.addData(data);
		return obj.toString();
	}

	/**
	 * Build XML of a grant
	 * @param group Grant group name
	 * @param function Grant function name
	 * @param activ Grant active
	 * @param module Module
	 * @return XML
	 * @throws Exception Error
	 */
	public static String getGrant(String group, String function, boolean activ, String module) throws Exception
	{
		ObjectXML obj = new ObjectXML("Grant", ObjectXML.ACTION_UPSERT);
		DataXML data = new DataXML();
		data.add("grt_group_id.grp_name", group);
		data.add("grt_function_id.fct_name", function);
		data.add("grt_activ", activ);
		data.add("row_module_id.mdl_name", module);
		obj.addData(data);
		return obj.toString();
	}

	/**
	 * Build XML of a field mapping
	 * @param domain Domain name
	 * @param object Object name
	 * @param process Process name
	 * @param order Mapping order
	 * @param module Module
	 * @return String
	 * @throws Exception Error
	 */
	public static String getMap(String domain, String object, String process, int order, String module) throws Exception
	{
		// MAP
		ObjectXML obj = new ObjectXML("Map", ObjectXML.ACTION_UPSERT);
		DataXML data = new DataXML();
		data.add("map_domain_id.obd_name", domain);
		// Object and process are each optional, so a mapping may carry neither, only the domain
		// and order.
		if(object != null) data.add("map_object_id.obj_name", object);
		if(process != null) data.add("map_process_id.pcs_name", process);
		data.add("map_order", order);
		data.add("row_module_id.mdl_name", module);
		obj.addData(data);
		return obj.toString();
	}
	
	/**
	 * Build XML of a crosstab
	 * @param name Crosstab name
	 * @param object Crosstab object name
	 * @param function Crosstab function (see Crosstab values)
	 * @param grantable Crosstab appears in menu
	 * @param visible Crosstab visible
	 * @param translations List translations
	 * @param module Module
	 * @return XML
	 * @throws Exception Error
	 */
	public static String getCrosstab(String name, String object, char function, boolean grantable, boolean visible, Map<String, String> translations, String module) throws Exception
	{
		StringBuilder xml = new StringBuilder();
		ObjectXML obj = new ObjectXML("Crosstab", ObjectXML.ACTION_UPSERT);
		DataXML data = new DataXML();
		data.add("ctb_name", name);
		data.add("ctb_object_id.obo_name", object);
		data.add("ctb_function", function);
		data.add("ctb_grantable", grantable);
		data.add("ctb_visible", visible);
		data.add("row_module_id.mdl_name", module);
		obj.addData(data);
		xml.append(obj.toString());
		obj = new ObjectXML("TranslateCrosstab", ObjectXML.ACTION_UPSERT);
		for(Map.Entry<String, String> entry: translations.entrySet()) {
			data = new DataXML();
			data.add("tsl_typeCrosstab", "C");
			data.add("tsl_id.ctb_name", name);
			data.add("tsl_lang", entry.getKey());
			data.add("tsl_value", entry.getValue(), 13);
			data.add("row_module_id.mdl_name", module);
			obj.addData(data);
		}
		xml.append(obj.toString());
		return xml.toString();
	}
	
	/**
	 * Build XML of an crosstab axis
	 * @param crosstab crosstab name
	 * @param object Axis object name
	 * @param objectField Axis field object name
	 * @param objectFieldOrder Axis field object order
	 * @param type Axis type (see Crosstab axis values)
	 * @param order Axis order
	 * @param module Module
	 * @return XML
	 * @throws Exception Error
	 */
	public static String getCrosstabAxis(String crosstab, String object, String objectField, int objectFieldOrder, char type, int order, String module) throws Exception
	{
		// AXE
		ObjectXML obj = new ObjectXML("CrosstabAxis", ObjectXML.ACTION_UPSERT);
		DataXML data = new DataXML();
		data.add("cax_crosstab_id.ctb_name", crosstab);
		// The axis field is identified by object, field name and order together, the same triple
		// getObjectField writes.
		data.add("obf_object_id.obo_name", object);
		data.add("cax_objfield_id.obf_order", objectFieldOrder);
		data.add("obf_field_id.fld_name", objectField);
		data.add("cax_type", type);
		data.add("cax_order", order);
		data.add("row_module_id.mdl_name", module);
		obj.addData(data);
		return obj.toString();
	}
	
	/**
	 * Build XML of  group connect to a crosstab
	 * @param crosstab Crosstab name
	 * @param group Group name
	 * @param module Module
	 * @return XML
	 * @throws Exception Error
	 */
	public static String getCrosstabGroup(String crosstab, String group, String module) throws Exception
	{
		ObjectXML obj = new ObjectXML("CrosstabGroup", ObjectXML.ACTION_UPSERT);
		DataXML data = new DataXML();
		data.add("ctg_crosstab_id.ctb_name", crosstab);
		data.add("ctg_group_id.grp_name", group);
		data.add("row_module_id.mdl_name", module);
		obj.addData(data);
		return obj.toString();
	}

	/**
	 * Build XML of an external object
	 * @param name External object name
	 * @param url Object URL
	 * @param translations List of translations
	 * @param module Module
	 * @return XML
	 * @throws Exception Error
	 */
	public static String getExternalObject(String name , String url, Map<String, String> translations, String module) throws Exception
	{
		StringBuilder xml = new StringBuilder();
		ObjectXML obj = new ObjectXML("ObjectExternal", ObjectXML.ACTION_UPSERT);
		DataXML data = new DataXML();
		data.add("obe_name", name);
		data.add("obe_type", "E");
		data.add("obe_url", url);
		data.add("row_module_id.mdl_name", module);
		obj.addData(data);
		xml.append(obj.toString());
		obj = new ObjectXML("TranslateExternal", ObjectXML.ACTION_UPSERT);
		for(Map.Entry<String, String> entry: translations.entrySet()) {
			data = new DataXML();
			data.add("tsl_typeObject", "O");
			data.add("tsl_id.obe_name", name);
			data.add("tsl_lang", entry.getKey());
			data.add("tsl_value", entry.getValue(), 13);
			data.add("row_module_id.mdl_name", module);
			obj.addData(data);
		}
		xml.append(obj.toString());
		return xml.toString();
	}

	/**
	 * Build XML of a view
	 * @param name View name
	 * @param html View template (html)
	 * @param order View order
	 * @param translations List of translations
	 * @param module Module
	 * @return XML
	 * @throws Exception Error
	 */
	public static String getView(String name, String html, int order, Map<String, String> translations, String module) throws Exception
	{
		StringBuilder xml = new StringBuilder();
		ObjectXML obj = new ObjectXML("View", ObjectXML.ACTION_UPSERT);
		DataXML data = new DataXML();
		data.add("viw_name", name);
		data.add("viw_order", order);
		data.add("viw_template", html, 13);
		data.add("row_module_id.mdl_name", module);
		obj.addData(data);
		xml.append(obj.toString());
		obj = new ObjectXML("TranslateView", ObjectXML.ACTION_UPSERT);
		for(Map.Entry<String, String> entry: translations.entrySet()) {
			String key = entry.getKey();
			data = new DataXML();
			data.add("tsl_typeView", "V");
			data.add("tsl_id.viw_name", name);
			data.add("tsl_lang", key);
			data.add("tsl_value", entry.getValue(), 13);
			data.add("row_module_id.mdl_name", module);
			obj.addData(data);
		}
		xml.append(obj.toString());
		return xml.toString();
	}

	/**
	 * Build XML of an item of the view
	 * @param view View name
	 * @param position View item position
	 * @param type View item type
	 * @param titled Title
	 * @param showInfo External object name of <code>null</code>
	 * @param searchSpec Search spec for the selected view item type
	 * @param searchName Research name for the selected view item type
	 * @param crosstabName Crosstab name for the selected view item type
	 * @param graphName Graph name for the selected view item type
	 * @param printTemplateName Print template name for the selected view item type
	 * @param lovCode List of values code for the selected view item type
	 * @param url URL for the selected view item type
	 * @param image Image for the selected view item type
	 * @param translations Translations
	 * @param module Module
	 * @return XML
	 * @throws Exception Error
	 */
	public static String getViewItem(String view, int position, char type, boolean titled,
									 String showInfo, 
									 String searchSpec, 
									 String searchName, 
									 String crosstabName, 
									 String graphName, 
									 String printTemplateName, 
									 String lovCode, 
									 String url, 
									 String image, 
									 Map<String, String> translations, String module) throws Exception
	{
		ObjectXML obj = new ObjectXML("ViewItem", ObjectXML.ACTION_UPSERT);
		DataXML data = new DataXML();
		data.add("vwi_view_id.viw_name", view);
		data.add("vwi_position", position);
		data.add("vwi_type", type);
		data.add("vwi_title", titled);
		// Only non-null item references are written. Callers pass null for those that do not apply
		// to the chosen item type.
		if(showInfo!=null) data.add("vwi_show", showInfo);
		if(searchSpec!=null) data.add("vwi_search_spec", searchSpec);
		if(searchName!=null) data.add("vwi_research_id.rch_name", searchName);
		if(crosstabName!=null) data.add("vwi_crosstab_id.ctb_name", crosstabName);
		if(graphName!=null) data.add("vwi_graph_id.gph_name", graphName);
		if(printTemplateName!=null) data.add("vwi_printtmpl_id.prt_name", printTemplateName);
		if(lovCode!=null) data.add("vwi_lov_code", lovCode);
		if(url!=null) data.add("vwi_url", url);
		if(image!=null) data.add("vwi_image", image);
		data.add("row_module_id.mdl_name", module);
		obj.addData(data);
		return obj.toString();
	}

	/**
	 * Build XML of a BPM state
	 * @param listOfValues List of values name related to the business process category
	 * @param state Business process state code
	 * @param label Business process state label
	 * @param activ Business process state activ
	 * @param module Module
	 * @return XML
	 * @throws Exception Error
	 */
	public static String getBPMState(String listOfValues, String state, String label, boolean activ, String module) throws Exception
	{
		ObjectXML obj = new ObjectXML("BPMState", ObjectXML.ACTION_UPSERT);
		DataXML data = new DataXML();
		// state is a code of the list named listOfValues, and both are written as name paths.
		data.add("lov_list_id.lov_name", listOfValues);
		data.add("sta_state_id.lov_code", state);
		data.add("sta_label", label);
		data.add("sta_activ", activ);
		data.add("row_module_id.mdl_name", module);
		obj.addData(data);
		return obj.toString();
	}
}
