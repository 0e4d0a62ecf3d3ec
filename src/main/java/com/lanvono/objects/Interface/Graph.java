/*
 * After a graph is created outside batch mode, adds one TranslateGraph row per configured
 * language, each seeded with the graph name as its translated value and carrying the graph's
 * module, then runs the inherited post-create step.
 */
package com.lanvono.objects.Interface;

import com.lanvono.objects.System.ConfigurationObject;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;

/**
 * Graph
 */
public class Graph extends ConfigurationObject {
	private static final long serialVersionUID = 1L;

	@Override
	public String postCreate() { 
		// Translations are not created for batch instances
		if (!isBatchInstance()) {
			
			// One temporary object serves every language; its values and row id are reset at the
			// start of each pass.
			ObjectDB tsl = getGrant().getTmpObject("TranslateGraph");

			String[] langs = getGrant().getLangsCodes();
			// A null language list creates no translations.
			for (int i=0; langs!=null && i<langs.length; i++) {
				// Insertion dans la table de traduction
				tsl.resetValues(true, ObjectField.DEFAULT_ROW_ID);
				tsl.setFieldValue("tsl_typeGraph","G");
				tsl.setFieldValue("tsl_id",getRowId());
				tsl.setFieldValue("gph_name", getFieldValue("gph_name"));
				tsl.setFieldValue("tsl_lang", langs[i]);
				tsl.setFieldValue("tsl_value", getFieldValue("gph_name"));
				tsl.setFieldValue("row_module_id", getFieldValue("row_module_id"));
				tsl.setFieldValue("mdl_name", getFieldValue("mdl_name"));
				tsl.validate();
				tsl.save();
			}		
		}
		
		return super.postCreate();
	}
}
