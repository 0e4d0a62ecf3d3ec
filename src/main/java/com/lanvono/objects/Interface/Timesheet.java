/*
 * Generates the metadata for a timesheet business object from this configuration record.
 * generate() derives an object name and table name, creates the object, then adds its fields in a
 * fixed order and a function granted to the admin group. It returns an HTML info message linking
 * to the new object, or an error message. postValidate first moves a lone third input into the
 * second slot. Each create helper searches through the system admin's temporary object before
 * saving, so running generate again reuses existing records. Fields and the function both need the
 * object id that createTimesheet returns.
 */
package com.lanvono.objects.Interface;

import com.lanvono.objects.System.ConfigurationObject;
import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.Message;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.HTMLTool;

import java.util.List;

/**
 * Timesheet business object
 */
public class Timesheet extends ConfigurationObject {
	private static final long serialVersionUID = 1L;

	@Override
	public List<String> postValidate() {
		// Vérification input2 et input3
		String input2 = getField("tsh_input2_id").getValue();
		String input3 = getField("tsh_input3_id").getValue();

		// Only the case "second empty, third set" is shifted: input2 "" and input3 "X" become "X"
		// and "". If both are empty or both are set, nothing changes.
		if (input2.length() == 0 && input3.length() > 0) {
			// Décalage input3 dans input2
			getField("tsh_input2_id").setValue(input3);
			getField("tsh_input3_id").setValue("");
		}

		// The parent validation runs after the shift, so it checks the moved values.
		return super.postValidate();
	}

	/**
	 * Failures come back as a formatted error message string rather than an exception; success
	 * returns an info message with a link.
	 */
	public String generate() {
		String name = getField("tsh_name").getValue();
		String assign = getField("obo_name").getValue();

		// Récupération table
		String table = getGrant().simpleQuery("select obj_dbtable from m_object where obj_name='" + Tool.toSQL(assign) + "'");

		// An empty result means no object row was found for the assigned name, so generation stops
		// before anything is created.
		if (table.length() == 0) {
			return Message.formatError("ERROR", "No table specified in object " + assign, null);
		}

		String moduleId = getField("row_module_id").getValue();

		// Nom limité à 50 characters
		String tsName = assign + name;
		// The name is the assigned object name joined to the timesheet name with no separator. For
		// example, 30 + 25 characters gives 55, which is cut to the first 50.
		if (tsName.length() > 50) {
			tsName = tsName.substring(0, 50);
		}

		// Nom de la table limité à 30 characters
		table += "_" + name.toLowerCase();
		// Only the table suffix is lowercased. For example, "my_table" and name "Hours" give
		// "my_table_hours", which is then cut to at most 30 characters.
		if (table.length() > 30) {
			table = table.substring(0, 30);
		}

		// Creating the timesheet with its default fields
		String tsId = createTimesheet(tsName, table, moduleId);

		// Without an object id, no fields or function are created.
		if (tsId == null || tsId.length() == 0) {
			return Message.formatError("ERROR", "Generation error for object " + assign, null);
		}

		// The parent field gets a reference to the assigned object with no reference field, which
		// makes it a hidden 0,n cascading link. Orders are spaced (10, 50, 60, 70, 100…) so the
		// optional fields keep their slots.
		createTimesheetField(tsId, tsName, "tsh_parent_id", 10, moduleId, null, assign);
		createTimesheetField(tsId, tsName, "tsh_year", 50, moduleId, null, null);
		createTimesheetField(tsId, tsName, "tsh_month", 60, moduleId, null, null);
		// The status field name is read from a joined input value, and that field is added at
		// order 70 only when one is given.
		String status = getInput("tsh_status_id.fld_name").getValue();
		if (status.length() > 0) {
			createTimesheetField(tsId, tsName, status, 70, moduleId, null, null);
		}
		createTimesheetField(tsId, tsName, "tsh_input1", 100, moduleId, null, null);
		createTimesheetField(tsId, tsName, "tsh_total1", 110, moduleId, null, null);
		// Each extra input/total pair is added only when its id field is set. The shift in
		// postValidate means input3 alone ends up created as the second pair.
		if (getField("tsh_input2_id").getValue().length() > 0) {
			createTimesheetField(tsId, tsName, "tsh_input2", 120, moduleId, null, null);
			createTimesheetField(tsId, tsName, "tsh_total2", 130, moduleId, null, null);
		}
		if (getField("tsh_input3_id").getValue().length() > 0) {
			createTimesheetField(tsId, tsName, "tsh_input3", 140, moduleId, null, null);
			createTimesheetField(tsId, tsName, "tsh_total3", 150, moduleId, null, null);
		}

		// Ajout du droit
		createFunction(tsId, tsName, moduleId);

		// The link opens the new object's form in add mode.
		String url = HTMLTool.getFormURL("ObjectInternal", null, tsId, "nav=add");
		return Message.formatInfo("INFO", "Object generated <a href=\"" + url + "\">" + tsName + "</a>", null);
	}

	/**
	 * Looks up an existing object by name and returns the row id in slot 0 of the first match.
	 * Otherwise it saves a new one and returns its id.
	 */
	private String createTimesheet(String name, String table, String moduleId) {
		ObjectDB obj = Grant.getSystemAdmin().getTmpObject("ObjectInternal");

		obj.resetFilters();
		obj.setFieldFilter("obo_name", name);
		List<String[]> v = obj.search();
		if (!v.isEmpty()) {
			return v.get(0)[0];
		}

		// Prepare creating the object
		obj.resetValues(true, ObjectField.DEFAULT_ROW_ID);
		obj.setFieldValue("obo_name", name);
		obj.setFieldValue("obo_dbtable", table);
		obj.setFieldValue("row_module_id", moduleId);
		obj.setFieldValue("obo_type", "O");
		obj.setFieldValue("obo_comment", "Timesheet of " + name);
		obj.setFieldValue("obo_copy", false);
		obj.setFieldValue("obo_delall", true);
		obj.setFieldValue("obo_export", true);
		obj.setFieldValue("obo_followlink", true);
		obj.setFieldValue("obo_historic", false);
		obj.setFieldValue("obo_icon", "calendar");
		obj.setFieldValue("obo_indexable", false);
		obj.setFieldValue("obo_list_edit", false);
		obj.setFieldValue("obo_listsearch", false);
		obj.setFieldValue("obo_nosearch", false);
		obj.setFieldValue("obo_pagine", true);
		obj.setFieldValue("obo_printable", false);
		obj.setFieldValue("obo_refcount", false);
		obj.setFieldValue("obo_selrow", true);
		obj.setFieldValue("obo_srh_predef", false);
		obj.setFieldValue("obo_template_id", "1");
		obj.setFieldValue("obo_updall", false);
		obj.setFieldValue("obo_useform", false);
		obj.setFieldValue("obo_usets", true);

		obj.save();
		return obj.getRowId();
	}

	/**
	 * The match uses object, field and order together, so the same field at another order is
	 * created again. generate ignores the returned row id.
	 */
	private String createTimesheetField(String objId, String objName, String field, int order, String moduleId, String refField, String refObject) {
		ObjectDB obf = Grant.getSystemAdmin().getTmpObject("ObjectFieldSystem");
		
		obf.resetFilters();
		String fldId = ObjectField.getFieldId(field);
		obf.setFieldFilter("obf_object_id", objId);
		obf.setFieldFilter("obf_field_id", fldId);
		obf.setFieldFilter("obf_order", order);
		List<String[]> v = obf.search();
		if (!v.isEmpty()) {
			return v.get(0)[0];
		}

		// Prepare creating the object field
		obf.resetValues(true, ObjectField.DEFAULT_ROW_ID);
		obf.setFieldValue("obf_object_id", objId);
		obf.setFieldValue("obo_name", objName);
		obf.setFieldValue("obf_field_id", fldId);
		obf.setFieldValue("obf_order", order);
		obf.setFieldValue("row_module_id", moduleId);
		// With no reference object, the field is plain. With no reference field, the link is
		// hidden with 0,n cardinality and cascade "C". Otherwise only the two reference ids are
		// set.
		if (refObject != null) {
			// Relation value
			final String refObjectId = getGrant().simpleQuery("select row_id from m_object where obj_name='" + Tool.toSQL(refObject) + "'");
			if (refField == null) {
				obf.setFieldValue("obf_ref_field_id", "");
				obf.setFieldValue("obf_ref_object_id", refObjectId);
				obf.setFieldValue("obf_card", "0,n");
				obf.setFieldValue("obf_cascad", "C");
				obf.setFieldValue("obf_copy", false);
				obf.setFieldValue("obf_visible", false);
				obf.setFieldValue("obf_ref_export", false);
			} else {
				final String refFieldId = ObjectField.getFieldId(refField);
				obf.setFieldValue("obf_ref_field_id", refFieldId);
				obf.setFieldValue("obf_ref_object_id", refObjectId);
			}
		}
		obf.save();
		return obf.getRowId();
	}

	/**
	 * The function is searched by its "-CUD" name only, so an existing one is reused even if it
	 * points at another object.
	 */
	private String createFunction(String id, String name, String moduleId) {
		// Creating the CRUD function and its grant for the admin group
		ObjectDB fct = Grant.getSystemAdmin().getTmpObject("Function");
		
		fct.resetFilters();
		String fctId = null;
		fct.setFieldFilter("fct_name", name + "-CUD");
		List<String[]> v = fct.search();
		if (v.isEmpty()) {
			// Needs the creation of the function
			fct.resetValues(true, ObjectField.DEFAULT_ROW_ID);	
			fct.setFieldValue("fct_name", name + "-CUD");
			fct.setFieldValue("fct_object_id", id);
			fct.setFieldValue("fct_function", "CMS");
			fct.setFieldValue("row_module_id", moduleId);
			fct.save();
			fctId = fct.getRowId();
		} else {
			fctId = v.get(0)[0];
		}

		// The admin group id is looked up each time, and the grant is searched by group and
		// function.
		final String grpId = getGrant().simpleQuery("select row_id from m_group where grp_name='" + Globals.getAdminGroup() + "'");
		ObjectDB grt = Grant.getSystemAdmin().getTmpObject("Grant");
		grt.resetFilters();
		grt.setFieldFilter("grt_group_id", grpId);
		grt.setFieldFilter("grt_function_id", fctId);
		v = grt.search();
		// A grant is created active only when none exists. An existing grant is left unchanged.
		if (v.isEmpty()) {
			// Needs the creation of the grant
			grt.resetValues(true, ObjectField.DEFAULT_ROW_ID);
			grt.setFieldValue("grt_group_id", grpId);
			grt.setFieldValue("grt_function_id", fctId);
			grt.setFieldValue("grt_activ", true);
			grt.setFieldValue("row_module_id", moduleId);
			grt.save();
		}

		return fctId;
	}
}
