/*
 * Holds one code of a list of values. An interactive create seeds one label per configured
 * language, and every change resets that list's cache.
 */
package com.lanvono.objects.System;

import com.lanvono.util.AppLog;
import com.lanvono.util.Message;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.SystemTool;

import java.util.List;

public class FieldListCode extends ConfigurationObject {
	private static final long serialVersionUID = 1L;

	@Override
	public String postCreate() {
		// Batch creates skip the seeding, so imported codes get no automatic labels.
		if (!isBatchInstance()) {
			ObjectDB val = getGrant().getTmpObject("FieldListValue" ) ;
			String[] langs = getGrant().getLangsCodes();
			for (int i = 0; langs != null && i < langs.length; i++){
				val.resetValues(true, ObjectField.DEFAULT_ROW_ID) ;
				val.setFieldValue("lov_code_id",this.getRowId()) ;
				val.setFieldValue("lov_lang",langs[i]) ;
				// Each label starts as a copy of the code itself.
				val.setFieldValue("lov_value",getFieldValue("lov_code")) ;
				val.setFieldValue("row_module_id",getFieldValue("row_module_id")) ;
				val.setFieldValue("mdl_name",getFieldValue("mdl_name")) ;
				// A label is saved only when validation returns no errors. A failing language is
				// skipped silently and does not stop the others.
				List<String> err = Message.getErrors(val.validate());
				if (Tool.isEmpty(err))
					val.save();
			}
		}
		return super.postCreate();
	}

	@Override
	protected String partialClearCache(boolean deleted){
		String name = getFieldValue("lov_name");

		AppLog.info(getClass(), "partialClearCache", "Partial clear cache for FieldList "+name, null);

		SystemTool.resetCacheList(name);

		return null;
	}
}
