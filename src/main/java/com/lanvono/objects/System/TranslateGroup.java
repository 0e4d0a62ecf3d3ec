/*
 * Translation record for a group; rather than resetting a cache, a change writes the translated
 * label straight into the cached group.
 */
package com.lanvono.objects.System;

import com.lanvono.util.AppLog;
import com.lanvono.util.GroupDB;
import com.lanvono.util.engine.CoreCache;

public class TranslateGroup extends ConfigurationObject {
	private static final long serialVersionUID = 1L;

	@Override
	protected String partialClearCache(boolean deleted) {
		String group = getFieldValue("grp_name");
		AppLog.info(getClass(), "partialClearCache", "Partial clear cache for group "+ group, null);
		CoreCache cc = CoreCache.getInstance();
		GroupDB grp = cc.getGroup(group);
		// Sets the display for lov_lang to lov_value; a group absent from the cache is skipped.
		if (grp != null) grp.setDisplay(getFieldValue("lov_lang"),getFieldValue("lov_value"));
		return null;
	}
}
