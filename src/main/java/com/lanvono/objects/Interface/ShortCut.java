/*
 * After an interactive creation, writes one TranslateShortcut row per language code of the grant,
 * each seeded with the shortcut name and module; batch creations skip this step.
 */
package com.lanvono.objects.Interface;

import com.lanvono.objects.System.ConfigurationObject;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;

/**
 * Short cut
 */
public class ShortCut extends ConfigurationObject {
	private static final long serialVersionUID = 1L;

	@Override
	public String postCreate() {
		if (!isBatchInstance()) {
			ObjectDB tsl = getGrant().getTmpObject("TranslateShortcut");
			
			String[] langs = getGrant().getLangsCodes();
			for (int i = 0; langs != null && i < langs.length; i++) {
				// Resets the single temp object to the default row id before each language, so it
				// can be reused for every row.
				tsl.resetValues(true, ObjectField.DEFAULT_ROW_ID);
				tsl.setFieldValue("tsl_typeShortcut", "S");
				tsl.setFieldValue("tsl_id", getRowId());
				tsl.setFieldValue("shc_name", getFieldValue("shc_name"));
				tsl.setFieldValue("tsl_lang", langs[i]);
				tsl.setFieldValue("tsl_value", getFieldValue("shc_name"));
				tsl.setFieldValue("row_module_id", getFieldValue("row_module_id"));
				tsl.setFieldValue("mdl_name", getFieldValue("mdl_name"));
				tsl.validate();
				tsl.save();
			}
		}
		return super.postCreate();
	}
}
