/*
 * On configuration changes, resets the cached constraints of the object that owns the constraint
 * in csg_const_id, found with a query on m_object and m_constraint.
 */
package com.lanvono.objects.System;

import com.lanvono.util.AppLog;
import com.lanvono.util.tools.SystemTool;

/**
 * Business object ConstraintGroup
 */
public class ConstraintGroup extends ConfigurationObject {
	private static final long serialVersionUID = 1L;

	///////////////////////////////////////////////////////////////////////////
	// OVERRIDDEN METHODS
	///////////////////////////////////////////////////////////////////////////

	@Override
	protected String partialClearCache(boolean deleted) {
		String name = this.getFieldValue("cst_name");
		String constId = this.getFieldValue("csg_const_id");
		// A null or non-numeric id skips the query and resets with an empty object name.
		String obj = constId != null && constId.matches("\\d+")
			? this.getGrant().simpleQuery("select o.obj_name from m_object o, m_constraint c where o.row_id=c.cst_object_id and c.row_id=" + constId)
			: "";
		AppLog.info(getClass(), "partialClearCache", "Partial clear cache for constraint " + name, null);
		SystemTool.resetCacheConstraints(obj);
		return null;
	}

}
