/*
 * Wraps system parameter records: hides private parameters from public grants, reports the
 * version, and clears caches either fully or for one parameter after a change.
 */
package com.lanvono.objects.System;

import com.lanvono.util.AppLog;
import com.lanvono.util.Message;
import com.lanvono.util.SystemParameters;
import com.lanvono.util.tools.SystemTool;

/**
 * System parameter
 */
public class SystemParam extends ConfigurationObject {
	private static final long serialVersionUID = 1L;

	@Override
	public void postLoad() {
		super.postLoad();
		// Public sessions get an extra condition so parameters of type PRV are never listed.
		if (getGrant().isPublic()) setSearchSpec(getSearchSpec()+" and sys_type <> 'PRV'");
	}

	public String getVersion() {
		return Message.formatEvent(null, getGrant().getVersion(), Message.INFO, null);
	}

	public static String getSystemParamId(String code) {
		return SystemParameters.getSystemParamId(code);
	}

	/** Clear caches */
	public String clearCache() {
		if (SystemTool.resetCache(true, true, false, true, 2))
			return Message.formatEvent(null, "Clear cache OK", Message.INFO, null);
		else
			return Message.formatEvent(null, "Clear cache ERROR", Message.ERROR, null);
	}

	@Override
	protected String partialClearCache(boolean deleted) {
		String code = getFieldValue("sys_code");
		// The LAST_CLEAR_CACHE parameter is skipped; for any other parameter the cached value is
		// reset, or cleared with null when deleted.
		if (!SystemParameters.LAST_CLEAR_CACHE.equals(code)) {
			String value = getFieldValue("sys_value");
			AppLog.info(this.getClass(), "partialClearCache", "Partial clear cache for sysparam "+code+"="+value, null);
			SystemTool.resetCacheSysParam(code, deleted?null:value, null);
		}
		return null;
	}
}
