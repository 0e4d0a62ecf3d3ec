/*
 * After an interactive (non-batch) View is created, one TranslateView row is saved for each
 * configured language code, each seeded with the view name as its translated value. The class also
 * looks up a view's row id by its name and clears that view's cached definition by name.
 */
package com.lanvono.objects.System;

import com.lanvono.util.AppLog;
import com.lanvono.util.Grant;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.tools.SystemTool;

/**
 * Business object definition: View
 */
public class View extends ConfigurationObject {
	private static final long serialVersionUID = 1L;
	
	@Override
	public String postCreate() {
if (!isBatchInstance()) {
ObjectDB tsl = getGrant().getTmpObject("TranslateView");
String[] langs = getGrant().getLangsCodes();
// The null check on langs skips the loop when no language codes are configured, so creation still
// reaches super.postCreate().
for (int i = 0; langs != null && i < langs.length; i++) {
	tsl.resetValues(true, ObjectField.DEFAULT_ROW_ID);
	tsl.setFieldValue("tsl_typeView", "V");
	tsl.setFieldValue("tsl_id", getRowId());
	tsl.setFieldValue("viw_name", getFieldValue("viw_name"));
	tsl.setFieldValue("tsl_lang", langs[i]);
	tsl.setFieldValue("tsl_value", getFieldValue("viw_name"));
	tsl.setFieldValue("row_module_id", getFieldValue("row_module_id"));
	tsl.setFieldValue("mdl_name", getFieldValue("mdl_name"));
	tsl.validate();
	tsl.save();
}
}
		return super.postCreate();
	}
	public static String getViewId(String viewName) {
		// Single quotes are doubled, so O'Brien becomes O''Brien inside the SQL literal; a null
		// name is turned into the text "null" by String.valueOf.
		return Grant.getSystemAdmin().simpleQuery("select row_id from m_view where viw_name = '"+String.valueOf(viewName).replace("'", "''")+"'");
	}
	
	/**
	 * Cache management  
	 * @param deleted 
	 * @return error message
	 */
	protected String partialClearCache(boolean deleted) {
		String name = getFieldValue("viw_name");
		AppLog.info(getClass(), "partialClearCache", "Partial clear cache for view " + name, null);
		SystemTool.resetCacheView(getGrant(), name);
		// Null means no error message.
		return null;
	}

	
}
