/*
 * Configures field areas: after an interactive create it writes one translation per configured
 * language, seeded with the area name, and a cache clear resets only this area's cached
 * definition.
 */
package com.lanvono.objects.System;

import com.lanvono.util.AppLog;
import com.lanvono.util.Message;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.SystemTool;

import java.util.List;

/**
 * Business object ObjectFieldArea
 */
public class ObjectFieldArea extends ConfigurationObject
{
	private static final long serialVersionUID = 1L;

	@Override
	public String postCreate() {
		// Batch instances skip the generated translations.
		if(!isBatchInstance()) {
			ObjectDB tsl = getGrant().getTmpObject("TranslateFieldArea");
			String[] langs = getGrant().getLangsCodes();
			// A null language list produces no translations; each one is saved only when validate
			// reports no errors.
			for (int i=0; langs!=null && i<langs.length; i++) {
				tsl.resetValues(true, ObjectField.DEFAULT_ROW_ID);
				tsl.setFieldValue("tsl_typeFieldArea", "Z");
				tsl.setFieldValue("tsl_id", getRowId());
				tsl.setFieldValue("ofa_name", getFieldValue("ofa_name"));
				tsl.setFieldValue("tsl_lang", langs[i]);
				tsl.setFieldValue("tsl_value", getFieldValue("ofa_name"));
				tsl.setFieldValue("row_module_id", getFieldValue("row_module_id"));
				tsl.setFieldValue("mdl_name", getFieldValue("mdl_name"));
				List<String> err = Message.getErrors(tsl.validate());
				if(Tool.isEmpty(err))
					tsl.save();
			}
		}

		return super.postCreate();
	}

	@Override
	protected String partialClearCache(boolean deleted) {
		String area = getFieldValue("ofa_name");
		AppLog.info(getClass(), "partialClearCache", "Partial clear cache for area "+area, null);
		// Only this area is reset; the deleted flag does not change what is cleared.
		SystemTool.resetCacheFieldArea(area);
		return null;
	}
}
