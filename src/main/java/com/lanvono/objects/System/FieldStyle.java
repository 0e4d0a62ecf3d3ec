/*
 * Holds a field style. On change, all field styles are reloaded and the cached definition of the
 * styled object is reset.
 */
package com.lanvono.objects.System;

import com.lanvono.util.AppLog;
import com.lanvono.util.engine.CoreCache;
import com.lanvono.util.tools.SystemTool;

public class FieldStyle extends ConfigurationObject {
	private static final long serialVersionUID = 1L;

	@Override
	protected String partialClearCache(boolean deleted){
		String obj = getFieldValue("sty_object");
		String fld = getFieldValue("sty_field");

		AppLog.info(getClass(), "partialClearCache", "Partial clear cache for field style "+obj+":"+fld, null);

		CoreCache.getInstance().loadFieldStyles();

		// An object of "*" is passed as null, so a wildcard style resets every object rather than
		// one named "*".
		SystemTool.resetCacheObject("*".equals(obj) ? null : obj, null);

		return null;
	}
}
