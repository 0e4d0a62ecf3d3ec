/*
 * Holds one language label of a list code; any change resets that list's cache.
 */
package com.lanvono.objects.System;

import com.lanvono.util.AppLog;
import com.lanvono.util.tools.SystemTool;

public class FieldListValue extends ConfigurationObject {
	private static final long serialVersionUID = 1L;

	@Override
	protected String partialClearCache(boolean deleted){
		String name = getFieldValue("lov_name");

		AppLog.info(getClass(), "partialClearCache", "Partial clear cache for FieldList "+name, null);

		SystemTool.resetCacheList(name);

		return null;
	}
}
