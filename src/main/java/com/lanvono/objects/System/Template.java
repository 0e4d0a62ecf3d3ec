/*
 * Resets the cached template named in tpl_name whenever a template record changes or is deleted,
 * logging the template's name first.
 */
package com.lanvono.objects.System;

import com.lanvono.util.AppLog;
import com.lanvono.util.tools.SystemTool;

/**
 * Template
 */
public class Template extends ConfigurationObject {
	private static final long serialVersionUID = 1L;

	@Override
	protected String partialClearCache(boolean deleted) {
		String name = getFieldValue("tpl_name");
		AppLog.info(this.getClass(), "partialClearCache", "Partial clear cache for template " + name, null);
		SystemTool.resetCacheTemplate(getGrant(), name);
		return null;
	}
}
