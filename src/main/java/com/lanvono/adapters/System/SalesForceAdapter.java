/*
 * Builds application field definitions from the metadata of a Salesforce object named by the NAME
 * parameter, read through SalesForceAPITool. For each field in the metadata it creates or updates
 * a Field record. It also refreshes the label and help of translations that already exist for each
 * system language. Then it creates or reselects the matching object field on the target object,
 * which is the OBJECT parameter or "SF_" plus NAME. Three temporary business objects are reused
 * across the loop, each saved through its own BusinessObjectTool, and any exception stops the
 * whole run, is logged and clears the API tool.
 */
package com.lanvono.adapters.System;

import com.lanvono.objects.System.Field;
import com.lanvono.objects.System.ObjectFieldSystem;
import com.lanvono.objects.System.TranslateField;
import com.lanvono.util.AppLog;
import com.lanvono.util.Grant;
import com.lanvono.util.ObjectField;
import com.lanvono.util.Tool;
import com.lanvono.util.integration.SimpleAdapter;
import com.lanvono.util.tools.BusinessObjectTool;
import com.lanvono.util.tools.SalesForceAPITool;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Simple SalesForce based adapter base class example
 */
public abstract class SalesForceAdapter extends SimpleAdapter {
	private static final long serialVersionUID = 1L;

	/**
	 * Created at the start of each process call and set back to null when that call fails.
	 */
	private SalesForceAPITool sf = null;

	@Override
	public void process() throws InterruptedException {
		try {
			this.sf = new SalesForceAPITool(getGrant(), "{ credentials: \"SF_CREDENTIALS\" }");
			String name = getParameter("NAME").toString();
			if (Tool.isEmpty(name)) throw new Exception("OBJECT parameter empty");
			String obj = getParameter("OBJECT").toString();
			// An empty OBJECT falls back to a prefixed name, e.g. NAME "Account" gives the target
			// object "SF_Account".
			if (Tool.isEmpty(obj)) obj = "SF_" + name;
			JSONObject md = this.sf.metadata(name);

			// Generate fields for custom object
			Field fld = (Field)getGrant().getTmpObject("Field");
			BusinessObjectTool fldt = new BusinessObjectTool(fld);
			TranslateField tsf = (TranslateField)getGrant().getTmpObject("TranslateField");
			BusinessObjectTool tsft = new BusinessObjectTool(tsf);
			ObjectFieldSystem obf = (ObjectFieldSystem)getGrant().getTmpObject("ObjectFieldSystem");
			BusinessObjectTool obft = new BusinessObjectTool(obf);
			JSONArray fs = md.getJSONArray("fields");
			for (int i = 0; i < fs.length(); i++) {
				JSONObject fmd = fs.getJSONObject(i);
				String n = SalesForceAPITool.getFieldName(fmd);
				// The field name joins the adapter name and the Salesforce field name, e.g.
				// adapter "sfa" and field "Industry" give "sf_sfa_Industry", so a later run looks
				// up the same Field by this name.
				String fn = "sf_" + getName() + "_" + fmd.getString("name");
				AppLog.log("ICORESV001", this.getClass(), "process", "Create field " + fn + " and object field " + obj + "." + fn, getGrant());
				// Field
				String fldId = ObjectField.getFieldId(fn);
				// An unknown field name resets the temporary object to a fresh row, while a known
				// one loads the existing record so the save below updates it.
				if (Tool.isEmpty(fldId)) fld.resetValues(true, ObjectField.DEFAULT_ROW_ID);
				else fld.select(fldId);
				fld.setFieldValue("fld_name", fn);
				fld.setFieldValue("fld_column", "sf_" + n.toLowerCase());
				int type = SalesForceAPITool.getFieldType(fmd);
				fld.setFieldValue("fld_type", type);
				fld.setFieldValue("fld_size", SalesForceAPITool.getFieldSize(fmd, type));
				fldt.validateAndSave();
				// Translated fields
				String[] langs = Grant.getSystemAdmin().getLangsCodes();
				// Only translation rows that already exist are updated; none are created here.
				for (int k = 0; langs != null && k < langs.length; k++) {
					String tsfId = TranslateField.getTranslateFieldId(fldId, langs[k]);
					if (!Tool.isEmpty(tsfId)) {
						tsf.select(tsfId);
						tsf.setFieldValue("tsl_value", SalesForceAPITool.getFieldLabel(fmd));
						tsf.setFieldValue("tsl_help", SalesForceAPITool.getFieldHelp(fmd));
						tsft.validateAndSave();
					}
				}
				// Object Field
				String obfId = ObjectField.getObjectFieldId(obj, fn);
				// As for fields, the object field starts from a fresh row when absent and is
				// reloaded when present before it is saved.
				if (Tool.isEmpty(obfId)) obf.resetValues(true, ObjectField.DEFAULT_ROW_ID);
				else obf.select(obfId);
				obft.validateAndSave();
			}
		} catch (Exception e) {
			AppLog.log("ECORESV001", this.getClass(), "process", e.getMessage(), null, getGrant());
			appendLog('E', 0, e.getMessage());
			this.sf = null;
		}
	}
}
