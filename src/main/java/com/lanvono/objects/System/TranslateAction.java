/*
 * Translation record for an action; after a change it logs and resets the cached action named by
 * act_name, passing the current grant.
 */
package com.lanvono.objects.System;

import com.lanvono.util.AppLog;
import com.lanvono.util.tools.SystemTool;

public class TranslateAction extends ConfigurationObject {
	private static final long serialVersionUID = 1L;

	@Override
	protected String partialClearCache(boolean deleted) {
		String name = getFieldValue("act_name");
		AppLog.info(getClass(), "partialClearCache", "Partial clear cache for action "+ name, null);
		SystemTool.resetCacheAction(getGrant(), name);
		return null;
	}
}
