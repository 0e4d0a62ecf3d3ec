/*
 * Defines the configuration record for a business object: its database table, parent object,
 * template, search spec and script, and keeps the physical schema and related metadata in step
 * with that record. Before a save, postValidate checks the table name and walks the parent chain
 * for cycles. After the save, postCreate, postUpdate and postDelete create or rename tables, add
 * missing columns, refresh metadata file locations and create translations, functions, grants and
 * domain mappings, all through temporary instances from getTmpObject. Every change to CoreCache
 * object locations runs while holding the lock on the system admin grant. An obo_dbtable value
 * equal to "select" or starting with "service" skips table and column work, since it has no
 * physical table. Other methods serve as on-demand actions: cache clearing, table import, index
 * generation, unit tests, the historic companion object and script skeletons.
 */
package com.lanvono.objects.System;

import com.lanvono.util.AppLog;
import com.lanvono.util.DocumentDB;
import com.lanvono.util.Globals;
import com.lanvono.util.GrantCore;
import com.lanvono.util.Message;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.ObjectVisibility;
import com.lanvono.util.Tool;
import com.lanvono.util.engine.CoreCache;
import com.lanvono.util.tools.JavaTool;
import com.lanvono.util.tools.SQLTool;
import com.lanvono.util.tools.SystemTool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Business object definition
 */
public class ObjectInternal extends ConfigurationObject {
	private static final long serialVersionUID = 1L;

	/**
	 * Adds two checks to the inherited messages. The table name part of obo_dbtable must be a
	 * usable SQL name that is not a reserved word, and must fit the alias length limit when the
	 * vendor is DB_ORACLE. A changed parent must not lead back to this record.
	 */
	@Override
	public List<String> postValidate() {
		List<String> msgs = super.postValidate();

		// Table name check (system or not)
		ObjectField dbtable = getField("obo_dbtable");
		String table = dbtable.getValue();
		if (!dbtable.isEmpty()) {
			// The name is trimmed and upper-cased before every test, so "  my_tbl " is checked as
			// "MY_TBL".
			String t = table.trim().toUpperCase();
			// Query-based objects ("select" in any case) and service-based objects ("service..."
			// prefix) have no table whose name needs checking.
			if ("select".equalsIgnoreCase(t) || t.toLowerCase().startsWith("service")) {
				// "select" or services can get around
			} else {
				// Splitting "DS1;MY_TBL" gives ["DS1","MY_TBL"] and the second element is checked.
				// A plain "MY_TBL" gives one element, checked at index 0. "MY_TBL;" also gives one
				// element, because String.split drops trailing empty strings.
				String tn, ts[] = t.split(";");
				// Table name is either T_NAME or DS;T_NAME
				tn = ts[ts.length > 1 ? 1 : 0];
				if (Globals.isSuitableSQLName(tn) && !Globals.isSQLReservedWord(tn)) {
					// Oracle database vendor
					if (getGrant().getDBVendor() == DB_ORACLE) {
						// ORACLE_ALIAS_LENGTH defaults to 30, so with the default a 31-character
						// name adds ERR_FIELD_SIZE while a 30-character name passes.
						int length = getGrant().getIntParameter("ORACLE_ALIAS_LENGTH", 30);
						if (tn.length() > length) {
							msgs = Message.concat(msgs, Message.formatError("ERR_FIELD_SIZE", "Oracle is limited to " + length + " characters.", tn));
						}
					}
				} else msgs = Message.concat(msgs, Message.formatError("ERR_OBJ_TABLE_NAME", null, tn));
			}
		}

		// Check inheritance is not looping
		ObjectField extId = getField("obo_extend_id");
		// The walk runs only when the parent was edited in this save, so cycles are not re-checked
		// for records whose parent is unchanged.
		if (!extId.isEmpty() && extId.hasChanged()) {
			String rowId = getRowId();
			String extendId = extId.getValue();
			boolean cont = true;
			// Starting at the new parent, each pass reads that object's own obj_extend_id. The
			// walk stops with an error on reaching this row id, and stops silently at an empty or
			// non-digit id. Example: this row is 12, the parent is 15 and 15 extends 12; the first
			// pass fetches "12", and the second pass matches rowId and reports the loop.
			while (extendId.length() > 0 && cont) {
				if (extendId.equals(rowId)) { // Loop detected
					msgs = Message.concat(msgs, Message.formatSimpleError("Inifinite loop detected in object inheritance."));
					cont = false; // To leave the while loop
				} else if (isNumericRowId(extendId)) {
					// The digit-only test above means that only numeric ids are concatenated into
					// this query.
					extendId = getGrant().simpleQuery("select obj_extend_id from m_object where row_id=" + extendId);
				} else cont = false;
			}
		}
		
		return msgs;
	}

	/**
	 * Delegates the module lookup for an object id to ObjectDB.
	 */
	public static String getModuleId(String id) {
		return ObjectDB.getModuleId(id);
	}

	/**
	 * True only for a string of one or more digits 0-9; null and "" both give false.
	 */
	private static boolean isNumericRowId(String id) {
		return id != null && id.matches("\\d+");
	}

	/**
	 * Reloads this record by its row id and passes it to TableImport, returning that loader's
	 * message. An empty or default row id, or an id that is no longer found, returns a plain text
	 * message instead.
	 */
	public String importTable() {
		String id = getRowId();
		if (id.length() == 0 || id.equals(ObjectField.DEFAULT_ROW_ID)) {
			return "No row id !";
		} else {
			if (select(id)) {
				return new TableImport().load(this);
			} else {
				return "Object not found !";
			}
		}
	}

	@Override
	public String postSave() {
		// Build the historic table if needed
		ObjectField f = getField("obo_historic");
		// Historic generation fires only on the save where obo_historic turns true. A true flag
		// left unchanged, or a change to false, does nothing. It runs before the inherited
		// postSave.
		if (f.getBoolean(false) && f.hasChanged()) buildHistoric();
		return super.postSave();
	}

	/**
	 * Turns the error string from partialClearCache into a message: null or empty becomes an "OK"
	 * info, anything else an error.
	 */
	public String clearCache() {
		String err = partialClearCache(false);
		return Tool.isEmpty(err) ? Message.formatSimpleInfo("OK") : Message.formatSimpleError(err);
	}

	/**
	 * Recompiles and loads the object's Java class first. A compilation error is returned as is,
	 * and the cached object is not reset. On success, the object named by obo_name is dropped from
	 * the cache and null is returned.
	 */
	@Override
	protected String partialClearCache(boolean deleted) {
		String name = getFieldValue("obo_name");
		String err = JavaTool.compileAndLoadClass(this, true);
		if (err != null) return err;
		AppLog.info(getClass(), "partialClearCache", "Partial clear cache for object " + name, getGrant());
		SystemTool.resetCacheObject(name, null);
		return null;
	}

	/**
	 * Creates a companion object "<name>Historic" on table "<obo_dbtable>_hist". It carries a
	 * reference back to this object, an index column, two history stamp fields, a copy of each
	 * non-timestamp field and a read function. Example: object Customer on table "cust" yields
	 * CustomerHistoric on "cust_hist"; with "DS1;cust" the datasource prefix is kept, giving
	 * "DS1;cust_hist". Only a failure to create the historic object itself ends the method. Each
	 * later sub-record that fails validation or save is skipped, and the next one is still
	 * attempted.
	 */
	private void buildHistoric() {
		// Be careful of recursivity !
		if (isBatchInstance()) return;

		// Values
		String objId = getRowId();
		String objName = getFieldValue("obo_name");
		String histName = objName + "Historic";
		String histDBName = getFieldValue("obo_dbtable") + "_hist";
		String moduleId = getFieldValue("row_module_id");
		String moduleName = getFieldValue("mdl_name");

		// Historic object
		ObjectDB obo = getGrant().getTmpObject("ObjectInternal");
		// Starts from a blank record with the default row id. Every attribute is then set
		// explicitly, with no parent object.
		obo.resetValues(true, ObjectField.DEFAULT_ROW_ID);
		obo.setFieldValue("obo_name", histName);
		obo.setFieldValue("obo_dbtable", histDBName);
		obo.setFieldValue("obo_usets", "1");
		obo.setFieldValue("obo_nosearch", "0");
		obo.setFieldValue("obo_comment", "");
		obo.setFieldValue("obo_type", "O");
		obo.setFieldValue("obo_searchspec", "");
		obo.setFieldValue("obo_delspec", "");
		obo.setFieldValue("obo_distinct", "0");
		obo.setFieldValue("obo_dfltref", "");
		obo.setFieldValue("obo_template_id", getFieldValue("obo_template_id"));
		obo.setFieldValue("tpl_name", getFieldValue("tpl_name"));
		obo.setFieldValue("obo_cache", "D");
		obo.setFieldValue("obo_srh_predef", "0");
		obo.setFieldValue("obo_export", "1");
		obo.setFieldValue("obo_copy", "0");
		obo.setFieldValue("obo_useform", "1");
		obo.setFieldValue("obo_updall", "0");
		obo.setFieldValue("obo_title", "");
		obo.setFieldValue("obo_pagine", "1");
		// obo_historic is set to "0" so that the historic object does not itself request a
		// history.
		obo.setFieldValue("obo_historic", "0");
		obo.setFieldValue("obo_extend_id", "");
		obo.setFieldValue("row_module_id", moduleId);
		obo.setFieldValue("row_module_id.mdl_name", moduleName);
		List<String> msg = obo.validate();
		// Validation errors, or an error message from save, abandon everything, because every
		// later record needs histId.
		if (Message.getErrors(msg) != null) return;
		String err = obo.save();
		if (err != null && err.length() > 0 && Message.isError(err)) return;
		String histId = obo.getRowId();

		// Ref only
		String idRef = ObjectField.getFieldId("row_ref_id");
		// A single ObjectFieldSystem temp instance is reused for all the field records below, and
		// each is reset to a blank record before filling.
		ObjectDB obf = getGrant().getTmpObject("ObjectFieldSystem");
		obf.resetValues(true, ObjectField.DEFAULT_ROW_ID);
		obf.setFieldValue("obf_object_id", histId);
		obf.setFieldValue("obf_object_id.obo_name", histName);
		obf.setFieldValue("obf_field_id", idRef);
		obf.setFieldValue("obf_field_id.fld_name", "row_ref_id");
		obf.setFieldValue("obf_order", 1);
		obf.setFieldValue("obf_dfault_order", 1);
		obf.setFieldValue("obf_ref_field_id", "");
		// row_ref_id points back to the source object, with cascade "C" set on this reference.
		obf.setFieldValue("obf_ref_object_id", objId);
		obf.setFieldValue("obf_ref_object_id.obo_name", objName);
		obf.setFieldValue("obf_cascad", "C");
		obf.setFieldValue("obf_area_id", "");
		obf.setFieldValue("row_module_id", moduleId);
		obf.setFieldValue("row_module_id.mdl_name", moduleName);
		// linkId stays null when this reference record fails, which later skips the link settings
		// step.
		String linkId = null;
		msg = obf.validate();
		if (Message.getErrors(msg) == null) {
			err = obf.save();
			// A non-empty save result that is not an error still counts as success and keeps the
			// new row id.
			if (err == null || err.length() == 0 || !Message.isError(err)) linkId = obf.getRowId();
		}
	
		// Ref index
		String idIdx = ObjectField.getFieldId("row_idx");
		// The fixed fields take orders 1 to 4, leaving 10 onwards for the copied fields.
		obf.resetValues(true, ObjectField.DEFAULT_ROW_ID);
		obf.setFieldValue("obf_object_id", histId);
		obf.setFieldValue("obf_object_id.obo_name", histName);
		obf.setFieldValue("obf_field_id", idIdx);
		obf.setFieldValue("obf_field_id.fld_name", "row_idx");
		obf.setFieldValue("obf_order", 2);
		obf.setFieldValue("obf_dfault_order", 2);
		obf.setFieldValue("obf_ref_field_id", "");
		obf.setFieldValue("obf_ref_object_id", "");
		obf.setFieldValue("obf_ref_object_id.obo_name", "");
		obf.setFieldValue("obf_cascad", "");
		obf.setFieldValue("obf_area_id", "");
		obf.setFieldValue("row_module_id", moduleId);
		obf.setFieldValue("row_module_id.mdl_name", moduleName);
		msg = obf.validate();
		if (Message.getErrors(msg) == null) obf.save();

		// Created by
		String idBy = ObjectField.getFieldId("created_by_hist");
		obf.resetValues(true, ObjectField.DEFAULT_ROW_ID);
		obf.setFieldValue("obf_object_id", histId);
		obf.setFieldValue("obf_object_id.obo_name", histName);
		obf.setFieldValue("obf_field_id", idBy);
		obf.setFieldValue("obf_field_id.fld_name", "created_by_hist");
		obf.setFieldValue("obf_order", 3);
		// Unlike the first two fixed fields, the stamp fields get no default sort order.
		obf.setFieldValue("obf_dfault_order", "");
		obf.setFieldValue("obf_ref_field_id", "");
		obf.setFieldValue("obf_ref_object_id", "");
		obf.setFieldValue("obf_ref_object_id.obo_name", "");
		obf.setFieldValue("obf_cascad", "");
		obf.setFieldValue("obf_area_id", "");
		obf.setFieldValue("row_module_id", moduleId);
		obf.setFieldValue("row_module_id.mdl_name", moduleName);
		msg = obf.validate();
		if (Message.getErrors(msg) == null) obf.save();

		// Created dt
		String idDt = ObjectField.getFieldId("created_dt_hist");
		obf.resetValues(true, ObjectField.DEFAULT_ROW_ID);
		obf.setFieldValue("obf_object_id", histId);
		obf.setFieldValue("obf_object_id.obo_name", histName);
		obf.setFieldValue("obf_field_id", idDt);
		obf.setFieldValue("obf_field_id.fld_name", "created_dt_hist");
		obf.setFieldValue("obf_order", 4);
		obf.setFieldValue("obf_dfault_order", "");
		obf.setFieldValue("obf_ref_field_id", "");
		obf.setFieldValue("obf_ref_object_id", "");
		obf.setFieldValue("obf_ref_object_id.obo_name", "");
		obf.setFieldValue("obf_cascad", "");
		obf.setFieldValue("obf_area_id", "");
		obf.setFieldValue("row_module_id", moduleId);
		obf.setFieldValue("row_module_id.mdl_name", moduleName);
		msg = obf.validate();
		if (Message.getErrors(msg) == null) obf.save();

		// Copy original fields
		obf.resetFilters();
		// Lists the field records of the source object. The list is read once, so the copies
		// inserted below onto histId do not show up in it.
		obf.setFieldFilter("obf_object_id", objId);
		List<String[]> v = obf.search(false);
		// Copies are ordered 10, 20, 30 and so on. ord advances only for copied fields, so a
		// skipped timestamp field leaves no gap.
		int ord = 10;
		for (int i = 0; i < v.size(); i++) {
			String[] val = v.get(i);
			String fld = val[obf.getFieldIndex("fld_name")];
			if (!Tool.isTimestampField(fld)) {
				// Each copy reloads the source record by its row id (column 0) into obf, then
				// clears the row id so that save stores a new record on the historic object. All
				// other attributes keep the source values.
				obf.select(val[0]);
				obf.setRowId(ObjectField.DEFAULT_ROW_ID);
				obf.setFieldValue("obf_object_id", histId);
				obf.setFieldValue("obf_object_id.obo_name", histName);
				obf.setFieldValue("obf_order", String.valueOf(ord));
				obf.setFieldValue("obf_dfault_order", "");
				obf.setFieldValue("row_module_id", moduleId);
				obf.setFieldValue("row_module_id.mdl_name", moduleName);
				msg = obf.validate();
				if (Message.getErrors(msg) == null) obf.save();
				ord += 10;
			}
		}

		// Link
		if (linkId != null) {
			// A "Link" instance reopens the row_ref_id record to set its link attributes: visible,
			// cardinality "0,n" and reference order 99990.
			ObjectDB lnk = getGrant().getTmpObject("Link");
			lnk.select(linkId);
			lnk.setFieldValue("obf_visible", "1");
			lnk.setFieldValue("obf_card", "0,n");
			lnk.setFieldValue("obf_ref_export", "1");
			lnk.setFieldValue("obf_copy", "0");
			lnk.setFieldValue("obf_query", "");
			lnk.setFieldValue("obf_ref_order", 99990);
			lnk.setFieldValue("obf_ref_export", "0");
			msg = lnk.validate();
			if (Message.getErrors(msg) == null) lnk.save();
		}
		
		// Function
		ObjectDB fct = getGrant().getTmpObject("Function");
		// The function gives read-only access to the historic object and is named "<name>-H".
		fct.resetValues(true, ObjectField.DEFAULT_ROW_ID);
		fct.setFieldValue("fct_name", objName + "-H");
		fct.setFieldValue("fct_object_id", histId);
		fct.setFieldValue("fct_object_id.obj_name", histName);
		fct.setFieldValue("fct_function", GrantCore.FUNCTION_READ);
		fct.setFieldValue("fct_action_id", "");
		fct.setFieldValue("fct_view_id", "");
		fct.setFieldValue("row_module_id", moduleId);
		fct.setFieldValue("row_module_id.mdl_name", moduleName);
		msg = fct.validate();
		if (Message.getErrors(msg) == null) fct.save();

	}

	/**
	 * Defaults a new record to the template named by Globals.getDefaultTemplateName, setting both
	 * its id and its displayed name. Shows the search spec as a 40 by 4 SQL editor.
	 */
	@Override
	public void initCreate() {
		super.initCreate();

		// Default template
		setFieldValue("obo_template_id", CoreCache.getInstance().getTemplateId(Globals.getDefaultTemplateName()));
		setFieldValue("obo_template_id.tpl_name", Globals.getDefaultTemplateName());

		getField("obo_rowid_id").setUpdatable(true);

		ObjectField searchspec = getField("obo_searchspec");
		searchspec.setRendering(ObjectField.RENDERING_SQL);
		searchspec.setMetrics("w=40 h=4");
	}

	/**
	 * Adapts the search spec editor to the kind of object. On the main instance, it also warns
	 * when the saved object has no functional key.
	 */
	@Override
	public void initUpdate() {
		super.initUpdate();

		getField("obo_rowid_id").setUpdatable(true);

		String table = getFieldValue("obo_dbtable");
		// The kind of object is read from the whole obo_dbtable value.
		boolean query = "select".equalsIgnoreCase(table);
		boolean service = table.toLowerCase().startsWith("service");
		ObjectField searchspec = getField("obo_searchspec");
		// Table objects get SQL rendering at 40 by 4 with setMore; query objects get SQL rendering
		// in the larger editor without setMore; service objects get JSON rendering in the larger
		// editor without setMore.
		searchspec.setRendering(service ? ObjectField.RENDERING_JSON : ObjectField.RENDERING_SQL);
		searchspec.setMetrics(!service && !query ? "w=40 h=4" : "w=50 hl=5 hf=10");
		searchspec.setMore(!query && !service);

		// Check that business key can be found
		if (this.isMainInstance()) {
			String name = getFieldValue("obo_name");
			// changeAccess grants all four rights on the object and returns the previous rights.
			// The finally block restores them even if loading the definition throws.
			boolean[] b = getGrant().changeAccess(name, true, true, true, true);
			try {
				ObjectDB tmp = (ObjectDB) CoreCache.getInstance().getObjectDefinition(name, getGrant().getLang(), true, false);
				List<ObjectField> uk = tmp.getFunctId();
				// The warning applies only to table-based objects with at least one field; query,
				// service and field-less objects are exempt.
				if (!tmp.isQuerySpecific() && !tmp.isServiceSpecific() && !tmp.getFields().isEmpty() && Tool.isEmpty(uk))
					getContext().addMessage(this, "NO_USERKEY#WARNING", getGrant());
			} finally {
				getGrant().changeAccess(name, b);
			}
		}
	}

	/**
	 * Two actions have custom rules. Every other action, and OBJ_ADD_STM on a row without a
	 * digit-only id, falls back to the inherited check.
	 */
	@Override
	public boolean isActionEnable(String[] row, String action) {
		// Template preview is enabled only when the user interface is not responsive.
		if ("OBJ_TMPL_PREVIEW".equals(action)) return !getGrant().isResponsive();

		// The row id in column 0 must be digits only, because it is concatenated into the SQL
		// below.
		if (!Tool.isEmpty(row) && !Tool.isEmpty(row[0]) && isNumericRowId(row[0])) {
			if ("OBJ_ADD_STM".equals(action)) {
				// Adding a state model is refused when the object already has a direct field of
				// type '7' whose list has codes used as bpm_state states.
				String id = getGrant().simpleQuery("select o.row_id from m_list l, m_list_code c, bpm_state s,"
						+ " m_field f, m_objfield o where s.sta_state_id=c.row_id and c.lov_list_id=l.row_id and"
						+ " l.row_id=f.fld_list_id and f.fld_type='7'"
						+ " and f.row_id=o.obf_field_id and o.obf_ref_field_id is null and o.obf_object_id=" + row[0]);
				if (id.length() > 0) return false;

				// Otherwise the action is enabled only if the object has at least one field of
				// type '7'; with none, id is empty and the action is off.
				id = getGrant().simpleQuery("select f.row_id from m_field f, m_objfield o where f.row_id=o.obf_field_id and"
						+ " f.fld_type='7' and o.obf_object_id=" + row[0]);
				return id.length() > 0;
			}
		}

		return super.isActionEnable(row, action);
	}

	/**
	 * Creates the physical table without columns and adds the parent's columns. Outside batch mode
	 * it adds label translations per language. In easy mode it also creates read, update and
	 * create-update-delete functions, grants the last one to the default group and maps the object
	 * to the default domain.
	 */
	@Override
	public String postCreate() {
		String name = getField("obo_name").getValue();

		// Load metadata files locations, synchronized on system admin
		synchronized (com.lanvono.util.Grant.getSystemAdmin()) {
			// Holding the system admin lock serialises location loading with postUpdate and
			// postDelete.
			CoreCache.getInstance().loadObjectLocations(name);
		}

		String dbtable = getField("obo_dbtable").getValue();
		if (!"select".equalsIgnoreCase(dbtable) && !dbtable.toLowerCase().startsWith("service")) {
			// This instantiate the object on the tmp cache
			ObjectDB obj = getGrant().getTmpObject(name);

			// Create table (without fields !)
			createTable(obj, false);

			// Clear the cache (the tmp one) of objects (but don't clear RSS cache)
			SystemTool.resetCacheObject(name, "tmp_" + name);

			// Create inherited fields if needed
			if (!isBatchInstance()) {
				String parentName = getInput("obo_extend_id.obj_name").getValue();
				if (parentName != null && !"".equals(parentName)) {
					ObjectDB parent = getGrant().getTmpObject(parentName);
					if (!parent.getTable().equalsIgnoreCase(getTable())) { // don't do that if child and parent have the same DB table (TPH)
						// Starts at index 1, so the parent's field at index 0 is not copied.
						// Referenced fields, fields without a column and timestamp fields are also
						// skipped. Each remaining column is added with the parent's type, size,
						// precision and required flag.
						for (int i = 1; i < parent.getFields().size(); i++) {
							ObjectField f = parent.getField(i);
							if (!f.isReferenced() && !"".equals(f.getDBName()) && !Tool.isTimestampField(f.getName())) {
								ObjectFieldSystem.alterDBColumn(getGrant(), ObjectFieldSystem.ADD, name, f.getDBName(), f.getDBName(), f.getType(), f.getSize(), f.getFloatPrecision(), f.isRequired());
							}
						}
					}
				}
			}
		}

		// Batch instances get no translations, functions, grants or domain mapping.
		if (!this.isBatchInstance()) {
			// Default label built from the object name
			String label = Tool.toLabel(name);

			// Add the object name label translation
			ObjectDB tsl = getGrant().getTmpObject("TranslateObject");
			// Adds one translation record per language code, each with the same label from
			// Tool.toLabel(name); a null language list adds none.
			String[] langs = getGrant().getLangsCodes();
			for (int i = 0; langs != null && i < langs.length; i++) {
				tsl.resetValues(true, ObjectField.DEFAULT_ROW_ID);
				tsl.setFieldValue("tsl_typeObject", "O");
				tsl.setFieldValue("tsl_id", getRowId());
				tsl.setFieldValue("tsl_id.obo_name", name);
				tsl.setFieldValue("tsl_lang", langs[i]);
				tsl.setFieldValue("tsl_value", label);
				tsl.setFieldValue("tsl_help", "");
				tsl.setFieldValue("row_module_id", getFieldValue("row_module_id"));
				tsl.setFieldValue("row_module_id.mdl_name", getFieldValue("row_module_id.mdl_name"));
				// Validation results and save messages are not checked, so one failing language
				// does not stop the loop.
				tsl.validate();
				tsl.save();
			}
		}
		// end translation

		if (!this.isBatchInstance() && this.isEasyMode()) {
			ObjectDB fct = getGrant().getTmpObject("Function");
			fct.resetValues(true, ObjectField.DEFAULT_ROW_ID);
			// With name Customer, the three functions are named "Customer-" followed by the read
			// letter, the update letter, and the create, update and delete letters together, using
			// the GrantCore constants.
			fct.setFieldValue("fct_name", name + "-" + GrantCore.FUNCTION_READ);
			fct.setFieldValue("fct_object_id", this.getRowId());
			fct.setFieldValue("obj_name", name);
			fct.setFieldValue("fct_function", GrantCore.FUNCTION_READ);
			fct.setFieldValue("fct_action_id", "");
			fct.setFieldValue("fct_view_id", "");
			fct.setFieldValue("row_module_id", getFieldValue("row_module_id"));
			fct.setFieldValue("row_module_id.mdl_name", getFieldValue("row_module_id.mdl_name"));
			fct.validate();
			fct.save();
			fct.resetValues(true, ObjectField.DEFAULT_ROW_ID);
			fct.setFieldValue("fct_name", name + "-" + GrantCore.FUNCTION_UPDATE);
			fct.setFieldValue("fct_object_id", this.getRowId());
			fct.setFieldValue("obj_name", name);
			fct.setFieldValue("fct_function", GrantCore.FUNCTION_UPDATE);
			fct.setFieldValue("fct_action_id", "");
			fct.setFieldValue("fct_view_id", "");
			fct.setFieldValue("row_module_id", getFieldValue("row_module_id"));
			fct.setFieldValue("row_module_id.mdl_name", getFieldValue("row_module_id.mdl_name"));
			fct.validate();
			fct.save();
			fct.resetValues(true, ObjectField.DEFAULT_ROW_ID);
			// Because name + "-" is already a String, each char constant is appended as a
			// character. The fct_function value below uses Character.toString for the same reason,
			// since adding the chars directly would sum their codes.
			fct.setFieldValue("fct_name", name + "-" + GrantCore.FUNCTION_CREATE + GrantCore.FUNCTION_UPDATE + GrantCore.FUNCTION_DELETE);
			fct.setFieldValue("fct_object_id", this.getRowId());
			fct.setFieldValue("obj_name", name);
			fct.setFieldValue("fct_function", Character.toString(GrantCore.FUNCTION_CREATE) + Character.toString(GrantCore.FUNCTION_UPDATE) + Character.toString(GrantCore.FUNCTION_DELETE));
			fct.setFieldValue("fct_action_id", "");
			fct.setFieldValue("fct_view_id", "");
			fct.setFieldValue("row_module_id", getFieldValue("row_module_id"));
			fct.setFieldValue("row_module_id.mdl_name", getFieldValue("row_module_id.mdl_name"));
			fct.validate();
			fct.save();
			// Grant the last function to the default group
			String defaultGroup = getDefaultGroup();
			// An empty default group skips the grant, just as an empty default domain skips the
			// mapping below.
			if (!"".equals(defaultGroup)) {
				ObjectDB grt = getGrant().getTmpObject("Grant");
				grt.resetValues(true, ObjectField.DEFAULT_ROW_ID);
				grt.setFieldValue("grt_group_id", getDefaultGroupId());
				grt.setFieldValue("grp_name", defaultGroup);
				grt.setFieldValue("grt_function_id", fct.getRowId());
				grt.setFieldValue("fct_name", fct.getFieldValue("fct_name"));
				grt.setFieldValue("obj_name", name);
				grt.setFieldValue("grt_activ", "1");
				grt.setFieldValue("row_module_id", getFieldValue("row_module_id"));
				grt.setFieldValue("row_module_id.mdl_name", getFieldValue("row_module_id.mdl_name"));
				grt.validate();
				grt.save();
			}
			String defaultDomain = getDefaultDomain();
			if (!"".equals(defaultDomain)) {
				ObjectDB map = getGrant().getTmpObject("Map");
				map.resetValues(true, ObjectField.DEFAULT_ROW_ID);
				map.setFieldValue("map_domain_id", getDefaultDomainId());
				map.setFieldValue("obd_name", defaultDomain);
				map.setFieldValue("map_object_id", getRowId());
				map.setFieldValue("obj_name", name);
				// The mapping takes the next free order in the default domain.
				map.setFieldValue("map_order", getDefaultDomainNextOrder());
				map.setFieldValue("row_module_id", getFieldValue("row_module_id"));
				map.setFieldValue("row_module_id.mdl_name", getFieldValue("row_module_id.mdl_name"));
				map.validate();
				map.save();
			}
		}
		return super.postCreate();
	}

	// The given object must be instantiated !
	private static String createTable(ObjectDB obj, boolean full) {
		// Creates the object's table if it does not exist, with the row id column, plus the four
		// timestamp columns when the object uses them. When full is true, it also adds a column
		// for each non-referenced, non-technical field. The object must already be instantiated.
		// Empty table names and query or service objects return at once. Errors are logged, not
		// thrown.
		com.lanvono.util.Grant g = obj.getGrant();
		String dbtable = obj.getTable();
		String datasource = parseDataSourceName(dbtable);
		String table = parseTableName(dbtable);
		String sql = "";
		try {
			if (Tool.isEmpty(table)) {
				// No table
				return "";
			} else if ("select".equals(table) || table.startsWith("service")) {
				// A select or a service based object, no table
				return "";
			} else if (!g.checkTable(datasource, table)) {
				// Create the table
				obj.getGrant().createTable(datasource, table, obj.getRowIdField());

				// Add updated_by and created_by
				if (obj.useTimeStamp()) {
					addTimestampColumns(g, datasource, table);
				}

				// Add the fields (only for full, ie, create and fill action)
				if (full) {
					for (ObjectField f : obj.getFields()) {
						String column = f.getColumn();
						if (!f.isReferenced() && !Tool.isTechnicalField(column))
							g.addColumn(datasource, table, column, f.getType(), f.getSize(), f.getFloatPrecision());
					}
				}
			}
			// Reached both after creating a table and when it already existed, so the sequence is
			// rebuilt on every call that concerns a physical table.
			SQLTool.rebuildSequence(datasource, table);
		} catch (Exception e) {
			AppLog.log("ECORED0001", ObjectInternal.class, "createTable", "Error on table " + table, e, g);
			sql = "";
		}
		return sql;
	}

	/**
	 * Keeps the schema and metadata in step with an edited record. On a rename, the old location
	 * is dropped, and references are updated after the lock is released.
	 */
	@Override
	public String postUpdate() {
		ObjectField n = getField("obo_name");
		String oldName = n.getOldValue();
		String name = n.getValue();
		// Reload metadata files locations, synchronized on system admin

		synchronized (com.lanvono.util.Grant.getSystemAdmin()) {
			if (n.hasChanged() && !Tool.isEmpty(oldName))
				CoreCache.getInstance().removeObjectLocation(oldName);
			CoreCache.getInstance().loadObjectLocations(name);

			ObjectField dbtable = getField("obo_dbtable");
			String datasource = parseDataSourceName(dbtable.getValue());
			String table = parseTableName(dbtable.getValue());
			if (!"select".equalsIgnoreCase(table) && !table.toLowerCase().startsWith("service")) {
				try { // tries to rename table if needed
					// The rename runs before the existence check, so a table renamed here is found
					// under its new name and is not created again. A failed rename is only logged,
					// and an empty table is then created under the new name.
					renameTable();
				} catch (Exception e) {
					AppLog.warning(getClass(), "postUpdate", "Unable to rename table", e, getGrant());
				}
				if (!getGrant().checkTable(datasource, table)) { // No table
					// Instantiate (on the tmp cache)
					ObjectDB obj = getGrant().getTmpObject(name);
					// Create table
					createTable(obj, false);
					// Clear the cache (the tmp one) of objects (but not RSS cache)
					SystemTool.resetCacheObject(name, "tmp_" + name);
				}
				ObjectField usets = getField("obo_usets");
				// Timestamp columns are added only when obo_usets is "1"; columns already present
				// are left alone.
				if ("1".equals(usets.getValue())) {
					// Add updated_by and created_by
					addTimestampColumns(getGrant(), datasource, table);
				}
				// Check all fields
				ObjectDB obf = com.lanvono.util.Grant.getSystemAdmin().getTmpObject("ObjectFieldSystem");
				obf.resetFilters();
				obf.setFieldFilter("obo_name", name);
				List<String[]> v = obf.search();
				ObjectDB field = com.lanvono.util.Grant.getSystemAdmin().getTmpObject("Field");
				field.resetFilters();
				for (int i = 0; v != null && i < v.size(); i++) {
					// setValues loads each search row into obf so that its field values can be
					// read.
					obf.setValues(v.get(i));
					// No physical field
					if (obf.getFieldValue("obf_ref_field_id").length() > 0) continue;
					String fieldId = obf.getFieldValue("obf_field_id");
					if (field.select(fieldId)) {
						String column = field.getFieldValue("fld_dbname");
						// A column is added only for a field that has a DB name, is not a
						// timestamp field and is not yet in the table. Existing columns are never
						// altered or dropped here.
						if (column.length() > 0 && !Tool.isTimestampField(field.getFieldValue("fld_name")) && !getGrant().checkColumn(datasource, table, column))
							// Column does'nt exist : add it
							ObjectFieldSystem.alterDBColumn(getGrant(), ObjectFieldSystem.ADD, name, column, column, field.getField("fld_type").getInt(), field.getField("fld_size").getInt(), field.getField("fld_precision").getInt(), false);
					}
				}
			}
		}
		if (n.hasChanged() && !Tool.isEmpty(oldName))
			getGrant().updateMetaObjects(oldName, null, name, null, false, false);
		return super.postUpdate();
	}

	/**
	 * Renames the table only when obo_dbtable changed and both the old and new values give a table
	 * name; otherwise it returns silently. A move between datasources, or an old table with the
	 * "m_" or "bpm_" prefix, throws. A query or service value on either side is a no-op.
	 */
	private void renameTable() throws Exception {
		ObjectField dbtable = getField("obo_dbtable");
		if (!dbtable.hasChanged()) return;

		String oldDataSource = parseDataSourceName(dbtable.getOldValue());
		String oldTable = parseTableName(dbtable.getOldValue());
		if (Tool.isEmpty(oldTable)) return;

		String newDataSource = parseDataSourceName(dbtable.getValue());
		String newTable = parseTableName(dbtable.getValue());
		if (Tool.isEmpty(newTable)) return;

		if (!oldDataSource.equals(newDataSource))
			throw new Exception("It is not possible to rename a table accross different datasources");

		if (oldTable.startsWith("m_") || oldTable.startsWith("bpm_"))
			throw new Exception("It is not possible to rename a system table");

		if ("select".equals(oldTable) || oldTable.startsWith("service") || "select".equals(newTable) || newTable.startsWith("service"))
			return;

		getGrant().renameTable(oldTable, newTable);
	}

	/**
	 * Adds created_dt, created_by, updated_dt and updated_by where they are missing, so repeated
	 * calls add nothing. The two login columns take the size of the system usr_login field,
	 * falling back to 100 when that size is 0 or negative.
	 */
	private static void addTimestampColumns(com.lanvono.util.Grant g, String datasource, String table) {
		// Login column size, 100 by default
		int loginLength = com.lanvono.util.Grant.getSystemAdmin().getField("usr_login", null, true).getSize();
		if (loginLength <= 0) loginLength = 100;
		if (!g.checkColumn(datasource, table, "created_dt")) g.addColumn(datasource, table, "created_dt", ObjectField.TYPE_DATETIME, 0, 0);
		if (!g.checkColumn(datasource, table, "created_by")) g.addColumn(datasource, table, "created_by", ObjectField.TYPE_STRING, loginLength, 0);
		if (!g.checkColumn(datasource, table, "updated_dt")) g.addColumn(datasource, table, "updated_dt", ObjectField.TYPE_DATETIME, 0, 0);
		if (!g.checkColumn(datasource, table, "updated_by")) g.addColumn(datasource, table, "updated_by", ObjectField.TYPE_STRING, loginLength, 0);
	}

	/**
	 * Deletes every domain mapping that points at this object, one at a time, then drops its
	 * metadata location under the system admin lock.
	 */
	@Override
	public String postDelete() {
		// Delete children domains mapping
		ObjectDB map = getGrant().getTmpObject("Map");
		map.resetFilters();
		map.setFieldFilter("map_object_id", getRowId());
		List<String[]> v = map.search();
		for (String[] row : v) {
			map.setValues(row);
			map.delete();
		}
		synchronized (com.lanvono.util.Grant.getSystemAdmin()) {
			// Clear map file
			CoreCache.getInstance().removeObjectLocation(getFieldValue("obo_name"));
		}
		return super.postDelete();
	}

	/**
	 * Generate all system indexes !
	 */
	public String generateAllIndexes() {
		// Collects index scripts for each object returned by this instance's current search,
		// separated by newlines and wrapped in one PROPOSED_INDEXES message. Each object is loaded
		// into the tmp cache and removed again after use.
		StringBuilder buf = new StringBuilder();
		List<String[]> res = search(false);
		for (int i = 0; res != null && i < res.size(); i++) {
			String[] vals = res.get(i);
			String name = vals[getFieldIndex("obo_name")];
			// This instantiate the object on the tmp cache
			ObjectDB obj = getGrant().getTmpObject(name);
			buf.append(generateIndexes(obj) + "\n");
			// Clear the cache (the tmp one) of objects
			SystemTool.resetCacheObject(name, "tmp_" + name);
		}
		return Message.formatInfo("PROPOSED_INDEXES", "<div class=\"worktextblock mono\">" + buf.toString() + "</div>", null);
	}

	/**
	 * Does the same for this record's object only.
	 */
	public String generateIndexes() {
		String name = getField("obo_name").getValue();
		// This instantiate the object on the tmp cache
		ObjectDB obj = getGrant().getTmpObject(name);
		String m = Message.formatInfo("PROPOSED_INDEXES", "<div class=\"worktextblock mono\">" + generateIndexes(obj) + "</div>", null);
		// Clear the cache (the tmp one) of objects
		SystemTool.resetCacheObject(name, "tmp_" + name);
		return m;
	}

	/**
	 * Returns SQL text for the object's indexes: first the output of createTable(o, true), then
	 * the user key index, then the single-column indexes. For table "cust", a searchable string
	 * field cus_name gives "cust_cus_name_idx". A foreign key column cus_cmp_id gives
	 * "cust_cus_cmp_id_fk", and that test does not check the DB name or the referenced flag. Read
	 * visibility rules add "cust_cdt" on created_by.
	 */
	private static String generateIndexes(ObjectDB o) {
		String table = parseTableName(o.getTable());
		if ("select".equalsIgnoreCase(table) || table.toLowerCase().startsWith("service"))
			return "";
		StringBuilder buf = new StringBuilder();
		StringBuilder idx = new StringBuilder();
		buf.append(createTable(o, true) + "\n\n");
		List<String> userKey = new ArrayList<>();
		for (ObjectField f : o.getFields()) {
			if (f.getDBName().length() > 0 && !f.isReferenced()) {
				// Functional key columns go into one composite index rather than single ones,
				// unless they are also marked indexable.
				if (f.isFunctId())
					userKey.add(f.getDBName());
				if ((!f.isFunctId() && f.getSearch() != ObjectField.SEARCH_NONE && f.getType() == ObjectField.TYPE_STRING) || f.isIndexable())
					idx.append(buildIndex(o, table + "_" + f.getDBName() + "_idx", f.getDBName()) + "\n");
			}
			if (f.isForeignKey())
				idx.append(buildIndex(o, table + "_" + f.getDBName() + "_fk", f.getDBName()) + "\n");
		}
		List<ObjectVisibility> vis = o.getGrant().getVisibility(o.getName(), GrantCore.FUNCTION_READ);
		if (vis != null && !vis.isEmpty())
			idx.append(buildIndex(o, table + "_cdt", "created_by") + "\n");
		if (!userKey.isEmpty()) {
			buf.append(buildUserKeyIndex(o, userKey) + "\n");
		}
		if (idx.length() > 0) {
			buf.append(idx);
		}
		return buf.toString();
	}

	/**
	 * Drops and then creates a single-column index. Each step's SQL is logged with ";\n" only if
	 * that step succeeds, so a missing index or a failed create is left out of the log.
	 */
	private static String buildIndex(ObjectDB obj, String indexName, String col) {
		String log = "";
		String table = parseTableName(obj.getTable());
		// Drop first
		try {
			String sql = obj.getGrant().dropIndex(obj.getDataSource(), table, indexName);
			log += sql + ";\n";
		} catch (Exception e) {
			// nothing to do, index did not exist
		}
		try { // Try to create the index
			String sql = obj.getGrant().createIndex(obj.getDataSource(), table, indexName, col);
			log += sql + ";\n";
		} catch (Exception e) {
			// nothing to do, index cannot be created
		}
		return log;
	}

	/**
	 * Builds the composite user key index, named "<table>_uk", or "<table>_duk" for distinct
	 * objects. The index is unique except for distinct objects. If creation fails, it retries once
	 * as non-unique; if that also fails, the result holds only the drop statement, if there was
	 * one.
	 */
	private static String buildUserKeyIndex(ObjectDB obj, List<String> cols) {
		String log = "";
		String table = parseTableName(obj.getTable());
		String indexName = table + (obj.isDistinct() ? "_duk" : "_uk");
		// Drop first
		try {
			String sql = obj.getGrant().dropIndex(obj.getDataSource(), table, indexName);
			log += sql + ";\n";
		} catch (Exception e) {
			// nothing to do, index did not exist
		}
		try { // Try to create the index, if not, try a non unique one
			String sql = obj.getGrant().createIndex(obj.getDataSource(), table, indexName, cols, !obj.isDistinct());
			log += sql + ";\n";
		} catch (Exception e) {
			try {
				String sql = obj.getGrant().createIndex(obj.getDataSource(), table, indexName, cols, false);
				log += sql + ";\n";
			} catch (Exception e1) {
				// nothing to do, index cannot be created
			}
		}
		return log;
	}

	@Override
	public String getMappedFilePath(ObjectField f) {
		// Maps only a non-empty obo_script_id to a specific path. Java source goes under "src/" at
		// the path given by JavaTool.getSourcePath; anything else goes to
		// "<getName()>/<obo_name>.js", for example ".../Customer.js" for obo_name Customer. Other
		// fields use the inherited mapping.
		if (! "obo_script_id".equals(f.getName()) || f.isEmpty()) return super.getMappedFilePath(f);
		if (JavaTool.isJavaSource(f.getDocument(getGrant())))
			return "src/" + JavaTool.getSourcePath(this);
		else
			return getName() + "/" + getFieldValue("obo_name") + ".js";
	}

	/**
	 * Run the unit tests for this object
	 * @return output log
	 */
	public String runUnitTests() {
		// Runs the tests on an instance named "test_<name>". Any exception becomes the translated
		// ERROR text plus the exception message, and a null result gives an empty block.
		com.lanvono.util.Grant g = getGrant();
		StringBuilder res = new StringBuilder();
		String name = getFieldValue("obo_name");
		res.append("<h3>Unit tests for " + name + "</h3>");
		String r = null;
		try {
			ObjectDB obj = g.getObject("test_" + name, name);
			r = obj.unitTests();
		} catch(Exception e) {
			r = g.T("ERROR") + ": " + e.getMessage();
		}
		res.append("<div class=\"worktextblock mono\">" + (r != null ? r : "") + "</div>");
		return Message.formatSimpleText(res.toString());
	}

	/**
	 * Populate the code document with a skeleton
	 * @return message
	 */
	public String editCode(Map<String, String> params) {
		// A null params map does nothing. JAVA gives an empty class named after obo_name,
		// extending ObjectDB, in package com.lanvono.objects.<module name>. RHINO gives a script
		// with tracing switched off and an empty postLoad hook. Any other value creates no
		// document. The document is attached to obo_script_id and the record is saved; the return
		// value is always null.
		if (params != null) {
			DocumentDB doc = null;
			String lang = params.get("code_language");
			String name = getFieldValue("obo_name");

			if ("JAVA".equals(lang)) {
				String module = getFieldValue("row_module_id.mdl_name");

				// Java class skeleton
				String src = "package com.lanvono.objects." + module + ";\n" +
					"\n" +
					"import java.util.*;\n" +
					"import com.lanvono.util.*;\n" +
					"import com.lanvono.util.tools.*;\n" +
					"\n" +
					"/**\n" +
					" * Business object " + name + "\n" +
					" */\n" +
					"public class " + name + " extends ObjectDB {\n" +
					"\tprivate static final long serialVersionUID = 1L;\n" +
					"\t\n" +
					"\t\n" +
					"}\n";

				// The document gets id "0", and the source is encoded with the platform default
				// charset by String.getBytes().
				doc = new DocumentDB("0", name + ".java", src.getBytes(), name, "obo_script_id", getRowId());
			} else if ("RHINO".equals(lang)) {
				// JS skeleton
				String src = "/**\n" +
					" * Business object " + name + "\n" +
					" */\n" +
					"console.traceHooks(false, false, false);\n" +
					"console.traceObject(false);\n" +
					"\n" +
					name + ".postLoad = function() {\n" +
					"\n" +
					"};\n";

				doc = new DocumentDB("0", name + ".js", src.getBytes(), name, "obo_script_id", getRowId());
			}

			if (doc != null) {
				// Set the document and save
				getField("obo_script_id").setDocument(doc);
				save();
			}
		}
		return null;
	}

}
