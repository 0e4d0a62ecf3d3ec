/*
 * Translation record for a field type; after a change it logs and resets the cached field type
 * keyed by its flt_code.
 */
package com.lanvono.objects.System;

import com.lanvono.util.AppLog;
import com.lanvono.util.tools.SystemTool;

public class TranslateFieldType extends ConfigurationObject {
	private static final long serialVersionUID = 1L;

	@Override
	protected String partialClearCache(boolean deleted) {
		String type = getFieldValue("flt_code");
		AppLog.info(getClass(), "partialClearCache", "Partial clear cache for field type "+ type, null);
		SystemTool.resetCacheFieldType(type);
		return null;
	}
}
