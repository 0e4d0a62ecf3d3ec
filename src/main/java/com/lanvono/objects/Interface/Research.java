/*
 * After an interactive creation, writes one TranslateResearch row per language code of the grant,
 * each seeded with the research name; batch creations skip this step. Cache clearing is overridden
 * to do nothing.
 */
package com.lanvono.objects.Interface;

import com.lanvono.objects.System.ConfigurationObject;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;

/**
 * Research
 */
public class Research extends ConfigurationObject {
	private static final long serialVersionUID = 1L;

	@Override
	public String postCreate() {
		if (!isBatchInstance()) {
			// The create right on TranslateResearch is lent for the loop and withdrawn afterwards,
			// but only if it was missing.
			boolean b = getGrant().accessCreate("TranslateResearch");
			if (!b) getGrant().addAccessCreate("TranslateResearch");
			ObjectDB tsl = getGrant().getTmpObject("TranslateResearch");
			
			String[] langs = getGrant().getLangsCodes();
			for (int i = 0; langs != null && i < langs.length; i++) {
				// Clears the values back to the default row id before each language, so one temp
				// object serves every row.
				tsl.resetValues(true, ObjectField.DEFAULT_ROW_ID);
				tsl.setFieldValue("tsl_typeResearch", "Q");
				tsl.setFieldValue("tsl_id", getRowId());
				tsl.setFieldValue("tsl_lang", langs[i]);
				tsl.setFieldValue("tsl_value", getFieldValue("rch_name"));
				tsl.setFieldValue("row_module_id", getFieldValue("row_module_id"));
				tsl.validate();
				tsl.save();
			}
			
			if (!b) getGrant().delAccessCreate("TranslateResearch");
		}
		return super.postCreate();
	}
	
	@Override
	protected String partialClearCache(boolean deleted) {
		return null;
	}
}
