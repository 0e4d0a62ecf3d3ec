/*
 * Translation record for an object field; a change clears the grant's cache for the whole object
 * named by obo_name.
 */
package com.lanvono.objects.System;

import com.lanvono.util.AppLog;

public class TranslateObjectField extends ConfigurationObject {
	private static final long serialVersionUID = 1L;

	@Override
	protected String partialClearCache(boolean deleted) {
		String name = getFieldValue("obo_name");
		AppLog.info(getClass(), "partialClearCache", "Partial clear cache for object "+ name, null);
		getGrant().clearCache(name, null);
		return null;
	}
}
