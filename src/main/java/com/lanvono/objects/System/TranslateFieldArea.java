/*
 * Translation record for a field area; after a change it logs and resets the cached area named by
 * ofa_name, without passing a grant.
 */
package com.lanvono.objects.System;

import com.lanvono.util.AppLog;
import com.lanvono.util.tools.SystemTool;

public class TranslateFieldArea extends ConfigurationObject {
	private static final long serialVersionUID = 1L;

	@Override
	protected String partialClearCache(boolean deleted) {
		String area = getFieldValue("ofa_name");
		AppLog.info(getClass(), "partialClearCache", "Partial clear cache for area "+ area, null);
		SystemTool.resetCacheFieldArea(area);
		return null;
	}
}
