/*
 * Field definitions are managed here: column name, type, size, list link, default and calculated
 * expressions. The validate hooks first set dependent values (list code, required flags, search
 * settings, forced sizes) and then check names, sizes and expressions. After a create, a label is
 * added for every language. After an update, the physical columns of every object using the field
 * are altered, login sizes are carried to the user columns, and template markup is rewritten on
 * rename. applyDefaultValue and applyCalculation write data back into existing tables while the
 * grant's access is widened, and isActionEnable decides when those two actions are offered.
 */
package com.lanvono.objects.System;

import com.lanvono.util.AppLog;
import com.lanvono.util.CronJob;
import com.lanvono.util.Globals;
import com.lanvono.util.GrantCore;
import com.lanvono.util.Message;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.ObjectVisibility;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.SystemTool;

import java.util.ArrayList;
import java.util.List;

/**
 * Database field
 */
public class Field extends ConfigurationObject {
	private static final long serialVersionUID = 1L;

	@Override
	public List<String> preValidate() {
		int type = getField("fld_type").getInt();

		// Control if Field list has changed and update lov code
		ObjectField f = getField("fld_list_id", false);
		if (f != null) {
			ObjectField l = getField("fld_enumlist");
			// Field list empty => init lov code
			if (f.isEmpty() && f.hasChanged()) l.setValue("");
			// Lov code is not null and Field not => update Field
			else if (!l.isEmpty() && f.isEmpty()) f.setValue(getGrant().simpleQuery("select row_id from m_list where lov_name = '" + l.getValue().replace("'", "''") + "'"));
			// Lov code null and Field not => updsate lov code
			else if (l.isEmpty() && !f.isEmpty()) l.setValue(getInput("fld_list_id.lov_name").getValue()); // Refresh must have occured
		}

		// List or link object depending on field type
		if (f != null && !isProcessInstance()) {
			// Outside process instances, the list link is required only for the enum and
			// multi-enum types; every other type gets setMore(true) instead.
			f.setRequired(type == ObjectField.TYPE_ENUM || type == ObjectField.TYPE_ENUM_MULTI);
			f.setMore(type != ObjectField.TYPE_ENUM && type != ObjectField.TYPE_ENUM_MULTI);
		}

		// Parameter depend on field type
		f = getField("fld_type_id", false);
		if (f != null) {
			// The type parameter follows the same pattern, required only for the
			// regular-expression type.
			f.setRequired(type == ObjectField.TYPE_REGEXP);
			f.setMore(type != ObjectField.TYPE_REGEXP);
		}

		// Reset search settings for these field types
		if (type==ObjectField.TYPE_HTML || type==ObjectField.TYPE_DOC || type==ObjectField.TYPE_IMAGE || type==ObjectField.TYPE_EXTFILE || type==ObjectField.TYPE_PASSWORD) {
			// HTML, document, image, external file and password fields have both search settings
			// blanked, whatever the user entered.
			getField("fld_research").setValue("");
			getField("fld_researchreq").setValue("");
		}

		// The parent validation runs last, so it sees the values adjusted above.
		return super.preValidate();
	}

	@Override
	public List<String> postValidate() {
		// Parent messages come first, and each check below appends with Message.concat rather than
		// returning early, so all errors are reported together.
		List<String> msgs = super.postValidate();

		// Check column name
		ObjectField dbname = getField("fld_dbname");
		if (!dbname.isEmpty()) {
			// Only a trimmed, upper-cased copy is checked against SQL naming rules and reserved
			// words; the stored value is left as entered.
			String v = dbname.getValue().trim().toUpperCase();
			if (!Globals.isSuitableSQLName(v) || Globals.isSQLReservedWord(v)) {				
				msgs = Message.concat(msgs, Message.formatError("ERR_FIELD_COLUMN_NAME", null, dbname.getInput()));
			}
		}

		// Check Field size
		ObjectField size = getField("fld_size");
		// These types get a fixed size that overwrites any user input; types not listed keep the
		// entered size, which the next check must accept.
		switch (getField("fld_type").getInt()) {
		case ObjectField.TYPE_ID:
		case ObjectField.TYPE_DOC:
		case ObjectField.TYPE_IMAGE: size.setValue(11); break;
		case ObjectField.TYPE_BOOLEAN: size.setValue(1); break;
		case ObjectField.TYPE_TIME: size.setValue(8); break;
		case ObjectField.TYPE_DATE: size.setValue(10); break;
		case ObjectField.TYPE_DATETIME: size.setValue(19); break;
		case ObjectField.TYPE_OBJECT: size.setValue(100); break;
		case ObjectField.TYPE_GEOCOORDS: size.setValue(50); break;
		}
		// A size that reads as 0 or less is rejected, for example a string field saved with size
		// 0.
		if (size.getInt(0) <= 0) {
			msgs = Message.concat(msgs, Message.formatError("ERR_FIELD_SIZE", null, size.getInput()));
		}

		// Control of deletion of certain fields
		ObjectField name = getField("fld_name");
		// A technical field name is refused only when the record is also protected.
		if (Tool.isTechnicalField(name.getValue()) && isProtected(null)) {
			msgs = Message.concat(msgs, Message.formatError("ERR_TECHNICAL_FIELD", name.getValue(), name.getInput()));
		}		

		// Batch instances skip the default and calculation expression prechecks.
		if (!isBatchInstance()) {
			// Check default value expression
			msgs = Message.concat(msgs, precheckExpression(getField("fld_dfault")));
			// Check calculation value expression
			msgs = Message.concat(msgs, precheckExpression(getField("fld_calc")));
		}
		
		// Control of the size of the physical name for Oracle database
		if (getGrant().getDBVendor() == DB_ORACLE) {
			// The limit comes from the ORACLE_ALIAS_LENGTH parameter, default 30; a 31-character
			// column name then fails, and the untrimmed value is what gets measured.
			int length = getGrant().getIntParameter("ORACLE_ALIAS_LENGTH", 30);
			if (!dbname.isEmpty() && dbname.getValue().length() > length) {
				msgs = Message.concat(msgs, Message.formatError("ERR_FIELD_SIZE", "Oracle is limited to " + length + " characters.", dbname.getInput()));
			}
		}

		return msgs;
	}

	@Override
	public String postCreate() {
		if (!isBatchInstance()) {
			// Create labels in all languages for object localization
			com.lanvono.util.Grant admin = com.lanvono.util.Grant.getSystemAdmin();
			String name = getField("fld_name").getValue();
			String label = Tool.toLabel(name);
			ObjectDB tsl = admin.getTmpObject("TranslateField");
			// The loop condition also covers a null language list, in which case no label is
			// created.
			String[] langs = admin.getLangsCodes();
			for (int i=0; langs!=null && i<langs.length; i++) {
				// The same temporary object is reused for each language, so it is reset first to
				// stop the previous row's values carrying over.
				tsl.resetValues(true, ObjectField.DEFAULT_ROW_ID);
				tsl.setFieldValue("tsl_typeField", "F");
				tsl.setFieldValue("tsl_id", getRowId());
				tsl.setFieldValue("fld_name", name);
				tsl.setFieldValue("tsl_lang", langs[i]);
				tsl.setFieldValue("tsl_value", label);
				tsl.setFieldValue("row_module_id", getFieldValue("row_module_id"));
				tsl.setFieldValue("mdl_name", getFieldValue("mdl_name"));
				// A label is saved only if validation returns no errors; a failed language is
				// skipped without a message.
				List<String> err = Message.getErrors(tsl.validate());
				if (Tool.isEmpty(err)) tsl.save();
			}
		}
		return super.postCreate();
	}

	@Override
	public String postUpdate() {
		com.lanvono.util.Grant admin = com.lanvono.util.Grant.getSystemAdmin();

		// Correct related objects data types
		ObjectField dbname = getField("fld_dbname");
		// Each flag is true when its value is unchanged; columns are altered only if at least one
		// of the five changed.
		boolean bdbname = !dbname.hasChanged();
		ObjectField type = getField("fld_type");
		boolean btype = !type.hasChanged();
		ObjectField size = getField("fld_size");
		boolean bsize = !size.hasChanged();
		ObjectField prec = getField("fld_precision");
		boolean bprec = !prec.hasChanged();
		ObjectField requ = getField("fld_required");
		boolean brequ = !requ.hasChanged();
		if (!bdbname || !btype || !bsize || !bprec || !brequ) {
			ObjectDB o = admin.getTmpObject("ObjectFieldSystem");
			o.resetFilters();
			o.setFieldFilter("obf_field_id", getRowId());
			List<String[]> v = o.search();
			int iObj = o.getFieldIndex("obo_name");
			int typ = type.getInt();
			int siz = size.getInt();
			int pre = 0;
			// A precision that is not a number falls back to 0.
			try {
				pre = prec.getInt();
			} catch (Exception e) {
				// Not a number
			}
			boolean req = "1".equals(requ.getValue());
			for (int i=0; i<v.size(); i++) {
				String obj = v.get(i)[iObj];
				// An empty old column name means the column never existed, so it is added;
				// otherwise it is changed from the old name to the new one, for example from
				// cust_code to cust_ref.
				ObjectFieldSystem.alterDBColumn(admin, dbname.getOldValue().length()==0 ? ObjectFieldSystem.ADD : ObjectFieldSystem.CHANGE, obj, dbname.getOldValue(), dbname.getValue(), typ, siz, pre, req);
			}
		}

		// Particular case: changing size of login
		ObjectField fldName = getField("fld_name");
		String name = fldName.getValue();
		// Changing the size of usr_login also resizes the created_by, updated_by and log_user
		// fields to match.
		if ("usr_login".equals(name)) {
			ObjectDB field = admin.getTmpObject("Field");
			field.resetFilters();
			// The filter value is an SQL fragment, so all three column names are matched in one
			// search.
			field.setFieldFilter("fld_dbname", "in ('created_by','updated_by','log_user')");
			List<String[]> v = field.search();
			for (String[] val : v) {
				field.setValues(val);
				field.setFieldValue("fld_size", size.getValue());
				field.save();
			}
		}

		// Particular case: creation/update user columns
		if ("created_by".equals(name) || "updated_by".equals(name)) {
			// Change data type in tables
			ObjectDB o = admin.getTmpObject("ObjectInternal");
			o.resetFilters();
			o.setFieldFilter("obo_usets", "1");
			List<String[]> v = o.search();
			// Several objects can share one table, so each table is altered only once; two objects
			// on the same table produce a single change.
			List<String> tables = new ArrayList<>(); // Retrieve each table only once
			for (String[] val : v) {
				o.setValues(val);
				String table = o.getFieldValue("obo_dbtable");
				if (!Tool.isEmpty(table) && !tables.contains(table)) {
					// These user columns are always altered as required string columns at the
					// field's new size.
					ObjectFieldSystem.alterDBColumn(admin, ObjectFieldSystem.CHANGE, o.getFieldValue("obo_name"), name, name, ObjectField.TYPE_STRING, size.getInt(), 0, true);
					tables.add(table);
				}
			}
		}

		// Updating references if field name changed
		updateTemplate(fldName);

		return super.postUpdate();
	}

	private void updateTemplate(ObjectField fldName) {
		// Rename only: the UI markup refers to the field by name through the data-field attribute.
		if (!fldName.hasChanged()) return;
		String oldData = "data-field=\"" + fldName.getOldValue() + "\"";
		String newData = "data-field=\"" + fldName.getValue() + "\"";
		com.lanvono.util.Grant admin = com.lanvono.util.Grant.getSystemAdmin();

		List<String[]> list = ObjectField.getRelatedObjects(fldName.getValue());
		if (!Tool.isEmpty(list)) {
			ObjectDB tpl = admin.getTmpObject("Template");
			// The admin grant's temporary object is shared, so its filters and selection are
			// guarded while it is iterated.
			synchronized(tpl) {
				tpl.resetFilters();
				for (int i=0; i<list.size(); i++) {
					String object = list.get(i)[1];
					String tplId = ObjectDB.getTemplateId(object);
					if (!Tool.isEmpty(tplId) && tpl.select(tplId)) {
						String ui = tpl.getFieldValue("tpl_ui");
						// A template is saved only when the old marker actually occurs in it.
						if (ui != null && ui.indexOf(oldData) >= 0) {
							ui = ui.replace(oldData, newData);
							tpl.setFieldValue("tpl_ui", ui);
							tpl.save();
						}
					}
				}
			}
		}

		list = ObjectField.getRelatedAreas(fldName.getValue());
		if (!Tool.isEmpty(list)) {
			ObjectDB fa = admin.getTmpObject("ObjectFieldArea");
			synchronized(fa) {
				fa.resetFilters();
				for (int i=0; i<list.size(); i++) {
					// Here column 0 holds the area id, whereas the template loop above read the
					// object name from column 1.
					String areaId = list.get(i)[0];
					if (!Tool.isEmpty(areaId) && fa.select(areaId)) {
						String ui = fa.getFieldValue("ofa_ui");
						if (ui != null && ui.indexOf(oldData) >= 0) {
							ui = ui.replace(oldData, newData);
							fa.setFieldValue("ofa_ui", ui);
							fa.save();
						}
					}
				}
			}
		}
	}

	@Override
	protected String partialClearCache(boolean deleted) {
		// Only this field's cache entries are reset, and null signals no message.
		String name = getFieldValue("fld_name");
		AppLog.info(getClass(), "partialClearCache", "Partial clear cache for field " + name, null);
		SystemTool.resetCacheField(name);
		return null;
	}

	@Override
	public boolean isActionEnable(String[] row, String action) {
		// The recalculation action needs a calculated expression and a database column in the row.
		if ("FIELD_CALC".equals(action) && row!=null) {
			ObjectField calc = getField("fld_calc", false);
			if (calc!=null && !Tool.isEmpty(row[getFieldIndex("fld_calc")])) {
				if (Tool.isEmpty(row[getFieldIndex("fld_dbname")])) return false;
				return true;
			}
			return false;
		} else if ("FIELD_DFLT".equals(action) && row!=null) {
			ObjectField dflt = getField("fld_dfault", false);
			if (dflt!=null && !Tool.isEmpty(row[getFieldIndex("fld_dfault")])) {
				String column = row[getFieldIndex("fld_dbname")];
				if (Tool.isEmpty(column)) return false;
				// The default action is offered only if some table still has a null in the column;
				// counting stops at the first table that has one.
				List<String[]> v = listObjects(row[0]);
				for (int i=0; i<v.size(); i++) {
					String table = v.get(i)[1];
					if (getGrant().simpleQueryAsLong("select count(*) from " + table + " where " + column + " is null") > 0) return true;
				}
				return false;
			}
			return false;
		}
		return super.isActionEnable(row, action);
	}

	private List<String[]> listObjects(String fieldId) {
		// Only direct uses of the field (no referenced field) on objects with a table count; each
		// row is the object name followed by the table name.
		return getGrant().query("select distinct o.obj_name, o.obj_dbtable from m_object o, m_objfield l where o.row_id = l.obf_object_id and l.obf_field_id = " + fieldId + " and l.obf_ref_field_id is null and o.obj_dbtable is not null");
	}

	/**
	 * Apply default value
	 * @return Info or error message, null if nothing to do
	 */
	public String applyDefaultValue() {
		String fieldId = getRowId();
		ObjectField dflt = getField("fld_dfault", false);
		if (dflt!=null && !dflt.isEmpty()) {
			String column = getFieldValue("fld_dbname");
			if (column.isEmpty()) return null;
			List<String[]> v = listObjects(fieldId);
			long count = 0;
			ObjectField f = null;
			for (int i=0; i<v.size(); i++) {
				String[] row = v.get(i);
				String obj = row[0];
				String table = row[1];
				ObjectDB o = null;
				// Full CRUD rights are granted for the object, and the previous rights returned
				// here are restored in finally.
				boolean[] crud = getGrant().changeAccess(obj, true, true, true, true);
				try {
					// The cache is cleared so the temporary object reloads its current definition,
					// including the new default.
					SystemTool.resetCacheObject(obj, "tmp_" + obj);
					o = getGrant().getTmpObject(obj);
					f = o.getField(getFieldValue("fld_name"));
					// The default is evaluated once per object and bound as the single parameter
					// of the update.
					f.setValue(f.evalDefault(o));
					List<ObjectField> h = new ArrayList<>();
					h.add(f);
					// Nulls are counted before the update so the message reports how many rows
					// were filled across all tables.
					count += getGrant().simpleQueryAsLong("select count(*) from " + table + " where " + column + " is null");
					getGrant().update("update " + table + " set " + column + "=? where " + column + " is null", h);
				} catch (Exception e) {
					AppLog.error(getClass(), "applyDefaultValue", "Unable to update column " + column, e, getGrant());
					// The first failure stops the remaining objects; tables already updated keep
					// their values.
					return Message.formatSimpleError("Unable to update column " + column + ": " + e.getMessage());
				} finally {
					getGrant().changeAccess(obj, crud);
				}
			}
			// The value shown is the default evaluated for the last object processed.
			return Message.formatSimpleInfo(count + " values have been updated to " + (f!=null ? f.getValue() : "null"));
		}
		return null;
	}

	/**
	 * Apply calculation
	 * @return Info message, null if nothing to do
	 */
	public String applyCalculation() {
		String fieldId = getRowId();
		ObjectField calc = getField("fld_calc", false);
		if (calc!=null && !calc.isEmpty()) {
			ObjectField dbname = getField("fld_dbname");
			if (dbname.isEmpty()) return null;
			List<String[]> v = listObjects(fieldId);
			long count = 0, total = 0;
			// Rows are read in pages of 200 to bound memory.
			int max = 200;
			for (int i=0; i<v.size(); i++) {
				String[] row = v.get(i);
				String obj = row[0];
				String table = row[1];
				ObjectDB o = null;
				boolean[] crud = getGrant().changeAccess(obj, true, true, true, true); // Force for save
				// The read visibility is taken out of the grant so the search covers every row,
				// and it is put back in finally.
				List<ObjectVisibility> vis = getGrant().getVisibility(obj, GrantCore.FUNCTION_READ); // Force for save
				try {
					// The total counts all table rows; count only adds rows actually selected and
					// updated, which gives the count/total message.
					total += getGrant().simpleQueryAsLong("select count(*) from " + table);
					if (vis!=null) getGrant().getVisibilities().remove(obj + ":" + GrantCore.FUNCTION_READ);
					SystemTool.resetCacheObject(obj, "tmp_" + obj);
					o = getGrant().getTmpObject(obj);
					o.setSearchSpec("1=1"); // Search all rows
					o.resetFilters();
					long n = 0;
					long nbRows = o.getCount();
					o.preparePagination(nbRows, max);
					// Pages run from 0 up to and including getMaxPage, with an interruption check
					// before each page.
					for (int p = 0; p <= o.getMaxPage(); p++) {
						CronJob.checkForInterruptAndStop(this);
						o.setCurrentPage(p);
						List<String[]> ids = o.search(true, max);
						for (int j = 0; j < ids.size(); j++) {
							String id = ids.get(j)[0];
							if (o.select(id)) {
								// Each row is re-saved through the object so its save logic runs;
								// n counts only rows whose select succeeded.
								o.update();
								n++;
							}
						}
						ids.clear();
					}
					AppLog.log("JOBLOG", getClass(), "applyCalculation", "Calcultation of object " + obj + " = " + n + " rows updated", getGrant());
					count += n;
				} catch (InterruptedException e) {
					// After an interrupt the flag is set again and the next object is still
					// attempted.
					AppLog.info(getClass(), "applyCalculation", "Calcultation has been interrupted for object " + obj, getGrant());
					Thread.currentThread().interrupt();
				} catch (Exception e) {
					AppLog.error(getClass(), "applyCalculation", "Unable to calculate object " + obj, e, getGrant());
				} finally {
					if (o != null) { // Reset search spec
						// The cached temporary object gets its default search spec back so later
						// users are not left searching all rows.
						o.setSearchSpec(o.getDefaultSearchSpec());
					}
					if (vis!=null) getGrant().getVisibilities().put(obj + ":" + GrantCore.FUNCTION_READ, vis); // Reset access
					getGrant().changeAccess(obj, crud); // Reset access
				}
			}
			return Message.formatSimpleInfo(count + "/" + total + " objects have been updated.");
		}
		return null;
	}

	// Allows to reference in OCM notices field referenced in objects
	@Override
	public boolean canReference(String object, String field) {
		// OCM notices may reference only document or image fields; a field with no type cannot be
		// referenced.
		if ("DocumentSystem".equals(object)) { // OCM notices
			ObjectField f = getField("fld_type");
			if (f.isEmpty()) return false;
			int t = f.getInt();
			return t==ObjectField.TYPE_DOC || t==ObjectField.TYPE_IMAGE;
		}
		return super.canReference(object, field);
	}

	@Override
	public String preDelete() {
		String name = getField("fld_name").getValue();
		// Technical fields can't be deleted; the error code is returned with the field name after
		// a colon.
		if (Tool.isTechnicalField(name)) return "ERR_TECHNICAL_FIELD:" + name;
		return super.preDelete();
	}
}
