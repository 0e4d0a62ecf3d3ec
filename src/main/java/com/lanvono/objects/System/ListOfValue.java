/*
 * Mirrors each saved list-of-values row into three linked records (a list, a code under that list
 * and a language value under that code) and removes the value record on delete. postSave finds or
 * creates the list by name, then the code by name and code, then the value by name, code and
 * language; the order matters because each child stores its parent's row id. Rows named TEXT skip
 * this mirroring; for them partialClearCache updates the in-memory text map instead.
 */
package com.lanvono.objects.System;

import com.lanvono.util.AppLog;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.tools.SystemTool;

/**
 * Business object ListOfValue
 */
public class ListOfValue extends ConfigurationObject
{
	private static final long serialVersionUID = 1L;

	@Override
	public String postSave() {

		if (!isBatchInstance()) {

			com.lanvono.util.Grant g = com.lanvono.util.Grant.getAdmin(getGrant());

			String lov_name = getField("lov_name").getValue();

			// TEXT rows are not mirrored; their effect goes through partialClearCache.
			if ("TEXT".equals(lov_name))
				return super.postSave();

			String lov_code = getFieldValue("lov_code");
			String lov_lang = getFieldValue("lov_lang");
			String lov_value = getFieldValue("lov_value");
			String lov_order_by = getFieldValue("lov_order_by");
			String row_module_id = getFieldValue("row_module_id");

			// list

			ObjectDB list = g.getTmpObject("FieldList");

			// When FieldList is unavailable or lacks lov_name, this returns null without running
			// super.postSave.
			if (list==null || list.getField("lov_name")==null)
				return null;

			list.resetFilters();
			// This object's own lov_name field is the match key; when a row is found, list holds
			// it, so list.getRowId() below is the found id.
			boolean listExist = list.select(new ObjectField[] { getField("lov_name") }, false);

			if (!listExist) {
				// Starts from default values with the default row id so that create inserts a new
				// list and not the row just searched.
				list.resetValues(true, ObjectField.DEFAULT_ROW_ID);
				list.setFieldValue("lov_name",lov_name);
				list.setFieldValue("row_module_id",row_module_id);
				list.create();
			}

			// list code

			ObjectDB code = g.getTmpObject("FieldListCode");

			code.resetFilters();
			boolean codeExist = code.select(new ObjectField[] { getField("lov_name"), getField("lov_code") }, false);

			if (!codeExist) {
				code.resetValues(true, ObjectField.DEFAULT_ROW_ID);
				// list.getRowId() is either the list found above or the one just created, which is
				// why the list step must come first.
				code.setFieldValue("lov_list_id",list.getRowId());
				code.setFieldValue("lov_code",lov_code);
				code.setFieldValue("lov_order_by",lov_order_by);
				code.setFieldValue("row_module_id",row_module_id);
				code.create();
			}

			// list value

			ObjectDB value = g.getTmpObject("FieldListValue");

			value.resetFilters();
			boolean valueExist = value.select(new ObjectField[] { getField("lov_name"), getField("lov_code"), getField("lov_lang") }, false);

			if (!valueExist) {
				value.resetValues(true, ObjectField.DEFAULT_ROW_ID);
				value.setFieldValue("lov_code_id",code.getRowId());
				value.setFieldValue("lov_lang",lov_lang);
				value.setFieldValue("lov_value",lov_value);
				value.setFieldValue("row_module_id",row_module_id);
				value.create();
			} else {
				value.setFieldValue("lov_value",lov_value);
				value.setFieldValue("row_module_id",row_module_id);
				value.update();
			}

		}

		return super.postSave();
	}

	@Override
	protected String partialClearCache(boolean deleted) {
	    String name = getFieldValue("lov_name");
	    String lang = getFieldValue("lov_lang");
		String code = getFieldValue("lov_code");
	    String value = getFieldValue("lov_value");
		// Only TEXT entries in the session's own language touch the text map held by the grant.
		if("TEXT".equals(name) && getGrant().getLang().equals(lang)) {
			AppLog.info(getClass(), "partialClearCache", "Partial clear cache for list of values "+name, null);
	    	SystemTool.resetCacheText();
	    	// On delete the code key is removed; otherwise put replaces the cached text, e.g.
	    	// saving code X with value Hello makes the map return Hello for X.
	    	if(deleted)
	    		getGrant().getText().remove(code);
	    	else
	    		getGrant().getText().put(code, value);
		}
	    return null;
	}

	@Override
	public String postDelete() {

		String lov_name = getField("lov_name").getValue();

		if ("TEXT".equals(lov_name))
			return super.postDelete();

		com.lanvono.util.Grant g = com.lanvono.util.Grant.getAdmin(getGrant());

		// list value

		ObjectDB value = g.getTmpObject("FieldListValue");

		if (value==null || value.getField("lov_name")==null)
			return null;

		value.resetFilters();
		// Only the language value is deleted; the list and code records stay even if no value
		// remains under them.
		boolean valueExist = value.select(new ObjectField[] { getField("lov_name"), getField("lov_code"), getField("lov_lang") }, false);

		if (valueExist)
			value.delete();

		return super.postDelete();
	}
}
