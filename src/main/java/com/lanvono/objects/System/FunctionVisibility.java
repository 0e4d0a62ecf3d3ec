/*
 * Holds a function visibility rule. Any change clears all visibility and reloads every action and
 * object; the names are used only in the log.
 */
package com.lanvono.objects.System;

import com.lanvono.util.AppLog;
import com.lanvono.util.engine.CoreCache;

public class FunctionVisibility extends ConfigurationObject {
	private static final long serialVersionUID = 1L;

	@Override
	protected String partialClearCache(boolean deleted){
		String function = getFieldValue("fct_name");
		String name = getFieldValue("fcv_name");

		AppLog.info(getClass(), "partialClearCache", "Partial clear cache for visibility "+function+"/"+name, null);

		CoreCache cc = CoreCache.getInstance();
		// Visibility is cleared before actions and objects are reloaded.
		cc.clearVisibility();
		cc.loadActions(null);
		cc.loadObjects((String)null);

		return null;
	}
}
