/*
 * BPM activity grant object. Its partial cache clear logs the process name from pcs_name and
 * resets only that process's cache through SystemTool, returning null.
 */
package com.lanvono.objects.Workflow;

import com.lanvono.objects.System.ConfigurationObject;
import com.lanvono.util.AppLog;
import com.lanvono.util.tools.SystemTool;

/**
 * BPM activity grant
 */
public class BPMGrantActivity extends ConfigurationObject {
	private static final long serialVersionUID = 1L;

	@Override
	protected String partialClearCache(boolean deleted) {
		// Partial clear cache
		String pcs = getFieldValue("pcs_name");
		AppLog.info(getClass(), "partialClearCache", "Partial clear cache for process " + pcs, null);
		SystemTool.resetCacheProcess(getGrant(), pcs);
		return null;
	}
}
