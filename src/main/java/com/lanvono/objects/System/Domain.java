/*
 * Configuration object that looks up an object's row id by name, seeds related records after
 * creation and resets the domain cache. After a non-batch creation it saves one TranslateDomain
 * record for each of the grant's language codes. In easy mode it also saves a read Function, and a
 * Grant linking the default group to that function when a default group is set. Each record is
 * saved only when its validate() call yields no errors. A record that fails validation is skipped
 * without stopping the rest.
 */
package com.lanvono.objects.System;

import com.lanvono.util.AppLog;
import com.lanvono.util.Grant;
import com.lanvono.util.GrantCore;
import com.lanvono.util.Message;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.SystemTool;

import java.util.List;

public class Domain extends ConfigurationObject {
	private static final long serialVersionUID = 1L;

	public Domain() {
	}

	/**
	 * Runs a system-admin query for the row_id in m_object whose obj_name matches; a null name
	 * ends up as the quoted text null.
	 */
	public static String getDomainId(String name) {
		// Escape single quotes to keep the literal intact
		String escaped = name == null ? null : name.replace("'", "''");
		return Grant.getSystemAdmin().simpleQuery("select row_id from m_object where obj_name = '" + escaped + "'");
	}

	@Override
	public String postCreate() {
		// Batch instances skip all seeding and only run the parent's postCreate.
		if(isBatchInstance()) return super.postCreate();

		// On cree l'enregistrement de traduction qui va bien
		ObjectDB tsl = getGrant().getTmpObject("TranslateDomain");
		String[] langs = getGrant().getLangsCodes();
		for (int i = 0; langs != null && i < langs.length; i++) {
			// The same temporary object is filled and saved once per language, so its values are
			// reset at the start of each pass.
			tsl.resetValues(true, ObjectField.DEFAULT_ROW_ID);
			tsl.setFieldValue("tsl_typeObject","O");
			tsl.setFieldValue("tsl_id",getRowId());
			tsl.setFieldValue("obd_name",getFieldValue("obd_name"));
			tsl.setFieldValue("tsl_lang",langs[i]);
			// The translation text starts out as the domain name itself, with an empty help text.
			tsl.setFieldValue("tsl_value",getFieldValue("obd_name"));
			tsl.setFieldValue("tsl_help","");
			tsl.setFieldValue("row_module_id",getFieldValue("row_module_id"));
			tsl.setFieldValue("row_module_id.mdl_name",getFieldValue("row_module_id.mdl_name"));
			List<String> err = Message.getErrors(tsl.validate());
			if (Tool.isEmpty(err)) tsl.save();
		}

		if(isEasyMode()) {
			// For a domain named Sales, the function is named Sales-D.
			String fctName = getField("obd_name").getValue() + "-D";
			ObjectDB fct = getGrant().getTmpObject("Function");
			fct.resetValues(true, ObjectField.DEFAULT_ROW_ID);
			fct.setFieldValue("fct_name", fctName);
			fct.setFieldValue("fct_object_id", getRowId());
			fct.setFieldValue("obj_name", getFieldValue("obd_name"));
			fct.setFieldValue("fct_function", GrantCore.FUNCTION_READ);
			fct.setFieldValue("fct_action_id","");
			fct.setFieldValue("fct_view_id","");
			fct.setFieldValue("row_module_id", getFieldValue("row_module_id"));
			fct.setFieldValue("row_module_id.mdl_name",getFieldValue("row_module_id.mdl_name"));
			List<String> err = Message.getErrors(fct.validate());
			if (Tool.isEmpty(err)) fct.save();
		
			String defaultGroup = getDefaultGroup();
			if (!"".equals(defaultGroup) ) {
				ObjectDB grt = getGrant().getTmpObject("Grant");
				grt.resetValues(true, ObjectField.DEFAULT_ROW_ID);
				// grt_function_id takes fct.getRowId(), which is read after the function's save.
				grt.setFieldValue("grt_group_id", getDefaultGroupId());
				grt.setFieldValue("grt_function_id", fct.getRowId());
				grt.setFieldValue("grt_function_id.fct_name", fctName);
				grt.setFieldValue("grt_activ", "1");
				grt.setFieldValue("row_module_id", getFieldValue("row_module_id"));
				grt.setFieldValue("row_module_id.mdl_name", getFieldValue("row_module_id.mdl_name"));
				err = Message.getErrors(grt.validate());
				if (Tool.isEmpty(err)) grt.save();
			}
		}
		
		return super.postCreate();
	}

	@Override
	protected String partialClearCache(boolean deleted) {
		// Resets the cache for this domain's obd_name using the current grant; the deleted flag is
		// ignored and no error is returned.
		String name = getFieldValue("obd_name");		
		AppLog.info(getClass(), "partialClearCache", "Partial clear cache for domain " + name, null);
		SystemTool.resetCacheDomain(getGrant(), name);
		return null;
	}
}
