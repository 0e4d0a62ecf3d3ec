/*
 * System parameter configuration object whose partial cache clear logs the dis_code value and
 * resets that disposition's cache through SystemTool, always reporting no error.
 */
package com.lanvono.objects.Interface;

import com.lanvono.objects.System.ConfigurationObject;
import com.lanvono.util.AppLog;
import com.lanvono.util.tools.SystemTool;

/**
 * System Parameters
 */
public class DispSysParam extends ConfigurationObject {
	private static final long serialVersionUID = 1L;

	@Override
	protected String partialClearCache(boolean deleted) {
		String code = this.getFieldValue("dis_code");
		AppLog.info(getClass(), "partialClearCache", "Partial clear cache for disposition " + code, null);
		SystemTool.resetCacheDisp(this.getGrant(), code);
		return null;
	}
}
