/*
 * On change, reloads all linked lists into the core cache and then resets the cache of the named
 * list.
 */
package com.lanvono.objects.System;

import com.lanvono.util.AppLog;
import com.lanvono.util.engine.CoreCache;
import com.lanvono.util.tools.SystemTool;

public class FieldListLink extends ConfigurationObject {
	private static final long serialVersionUID = 1L;

	@Override
	protected String partialClearCache(boolean deleted){
		String lov = getFieldValue("lov_name");

		AppLog.info(getClass(), "partialClearCache", "Partial clear cache for FieldListLink "+lov, null);

		CoreCache.getInstance().loadLinkedLists();

		SystemTool.resetCacheList(lov);

		return null;
	}
}
