/*
 * Resets the cached action whenever one of its fields changes, naming the action through the
 * field's action reference; it always returns null.
 */
package com.lanvono.objects.System;

import com.lanvono.util.AppLog;
import com.lanvono.util.tools.SystemTool;

/**
 * Action field
 *
 */
public class ActionField extends ConfigurationObject {
	private static final long serialVersionUID = 1L;

	@Override
	protected String partialClearCache(boolean deleted) {
		String name = getFieldValue("afd_action_id.act_name");
		AppLog.info(getClass(), "partialClearCache", "Partial clear cache for action " + name, null);
		SystemTool.resetCacheAction(getGrant(), name);
		return null;
	}
}
