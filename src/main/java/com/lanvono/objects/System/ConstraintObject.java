/*
 * Resets the object's cached constraints on configuration changes and limits where the
 * EditConstraints action is offered.
 */
package com.lanvono.objects.System;

import com.lanvono.util.AppLog;
import com.lanvono.util.tools.SystemTool;

/**
 * Business object ConstraintObject
 */
public class ConstraintObject extends ConfigurationObject {
	private static final long serialVersionUID = 1L;

	@Override
	public boolean isActionEnable(String[] row, String action) {
		if ("EditConstraints".equals(action)) {
			// EditConstraints shows on a panel without a row only under an ObjectInternal parent,
			// and on a main instance only with a row; it is off everywhere else.
			if (this.isPanelInstance() && row == null && this.getParentObject() != null && "ObjectInternal".equals(this.getParentObject().getName()))
				return true;
			else if (this.isMainInstance() && row != null)
				return true;
			else
				return false;
		}
		return super.isActionEnable(row, action);
	}

	@Override
	protected String partialClearCache(boolean deleted) {
		String name = this.getFieldValue("cst_name");
		String obj = this.getFieldValue("obo_name");
		AppLog.info(getClass(), "partialClearCache", "Partial clear cache for constraint " + name, null);
		SystemTool.resetCacheConstraints(obj);
		return null;
	}
}
