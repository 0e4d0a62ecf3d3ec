/*
 * Configuration record for a view whose partial cache clear logs the view name and resets only
 * that view's cache.
 */
package com.lanvono.objects.Interface;

import com.lanvono.objects.System.ConfigurationObject;
import com.lanvono.util.AppLog;
import com.lanvono.util.tools.SystemTool;

/**
 * ViewItem business object
 */
public class ViewItem extends ConfigurationObject {
	private static final long serialVersionUID = 1L;

	@Override
	protected String partialClearCache(boolean deleted) {
		// The deleted flag is ignored; the same reset runs either way.
		String name = getFieldValue("viw_name");
		AppLog.info(getClass(), "partialClearCache", "Partial clear cache for view " + name, null);
		SystemTool.resetCacheView(getGrant(), name);
		return null;
	}
}
