/*
 * Translation record for a field: getTranslateFieldId finds the translation row with type 'F', and
 * a change resets the cached field named by fld_name through a reset that takes no grant.
 */
package com.lanvono.objects.System;

import com.lanvono.util.AppLog;
import com.lanvono.util.tools.SystemTool;

public class TranslateField extends ConfigurationObject {
	private static final long serialVersionUID = 1L;

	public static String getTranslateFieldId(String rowId, String lang) {
		return Translate.getTranslateId('F', rowId, lang);
	}
	
	@Override
	protected String partialClearCache(boolean deleted) {
		String name = getFieldValue("fld_name");
		AppLog.info(getClass(), "partialClearCache", "Partial clear cache for field "+ name, null);
		SystemTool.resetCacheField(name);
		return null;
	}
}
