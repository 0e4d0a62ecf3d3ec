/*
 * Process translation object whose partial cache clear logs and resets the cache of the process
 * named in pcs_name, returning null to report no error.
 */
package com.lanvono.objects.Workflow;

import com.lanvono.objects.System.ConfigurationObject;
import com.lanvono.util.AppLog;
import com.lanvono.util.tools.SystemTool;

/**
 * TranslateProcess business object
 */
public class TranslateProcess extends ConfigurationObject {
	private static final long serialVersionUID = 1L;
	
	@Override
	protected String partialClearCache(boolean deleted) {
		final String pcs = getFieldValue("pcs_name");
		AppLog.info(getClass(), "partialClearCache", "Partial clear cache for process " + pcs, null);
		SystemTool.resetCacheProcess(getGrant(), pcs);
		return null;
	}

}
