package com.lanvono.objects.System;

import com.lanvono.util.AppLog;
import com.lanvono.util.tools.SystemTool;

/**
 * Business object definition: ViewGroup
 */


public class ViewGroup extends ConfigurationObject {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Cache management  
	 * @param deleted 
	 * @return error message
	 */
	protected String partialClearCache(boolean deleted) {
		// Resets the cached view named by the viw_name value; the null return means no error.
		String name = getFieldValue("viw_name");
		AppLog.info(getClass(), "partialClearCache", "Partial clear cache for view " + name, null);
		SystemTool.resetCacheView(getGrant(), name);
		return null;
	}
	
}
