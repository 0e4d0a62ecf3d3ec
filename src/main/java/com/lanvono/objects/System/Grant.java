/*
 * Holds a grant of a function to a group; any change resets the function cache for that function's
 * object, action and view.
 */
package com.lanvono.objects.System;

import com.lanvono.util.AppLog;
import com.lanvono.util.tools.SystemTool;

public class Grant extends ConfigurationObject {
	private static final long serialVersionUID = 1L;

	@Override
	protected String partialClearCache(boolean deleted){
		String group = getFieldValue("grp_name");
		String function = getFieldValue("fct_name");
		String obj = getFieldValue("obj_name");
		String action = getFieldValue("act_name");
		// The view is looked up through this grant's function and its fct_view_id. It is empty
		// when the function has no view.
		String view=getGrant().simpleQuery("select v.viw_name from m_view v, m_function f, m_grant g where v.row_id=f.fct_view_id and f.row_id=g.grt_function_id and g.row_id="+this.getRowId());

		AppLog.info(getClass(), "partialClearCache", "Partial clear cache for grant "+group+"/"+function, null);

		SystemTool.resetCacheFunction(obj, action, view, getGrant());

		return null;
	}
}
