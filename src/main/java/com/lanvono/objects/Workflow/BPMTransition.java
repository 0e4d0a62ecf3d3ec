/*
 * Workflow transition object whose partial cache clear resets the cached definition of the process
 * named in pcs_name.
 */
package com.lanvono.objects.Workflow;

import com.lanvono.objects.System.ConfigurationObject;
import com.lanvono.util.AppLog;
import com.lanvono.util.tools.SystemTool;

/**
 * BPMTransition business object
 */
public class BPMTransition extends ConfigurationObject {
	private static final long serialVersionUID = 1L;

	@Override
	protected String partialClearCache(boolean deleted) {
		final String pcs = getFieldValue("pcs_name");
		AppLog.info(getClass(), "partialClearCache", "Partial clear cache for process " + pcs, null);
		SystemTool.resetCacheProcess(getGrant(), pcs);
		return null;
	}

	@Override
	public String getUserKeyLabel(String [] row) {
		// In a tree view a transition is labelled by its end steps, e.g. "ORD-BEG -> ORD-END";
		// elsewhere the parent's label is used.
		if (this.isTreeviewInstance()) {
			return getFieldValue("trs_from_id.acy_step", row) + " -> " + getFieldValue("trs_to_id.acy_step", row);
		} else {
			return super.getUserKeyLabel(row);
		}
	}

}
