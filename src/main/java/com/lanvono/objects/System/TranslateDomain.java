/*
 * Translation record for a domain; after a change it logs and resets the cached domain named by
 * obd_name, passing the current grant.
 */
package com.lanvono.objects.System;

import com.lanvono.util.AppLog;
import com.lanvono.util.tools.SystemTool;

public class TranslateDomain extends ConfigurationObject {
	private static final long serialVersionUID = 1L;

	@Override
	protected String partialClearCache(boolean deleted) {
		String name = getFieldValue("obd_name");
		AppLog.info(getClass(), "partialClearCache", "Partial clear cache for domain "+ name, null);
		SystemTool.resetCacheDomain(getGrant(), name);
		return null;
	}
}
