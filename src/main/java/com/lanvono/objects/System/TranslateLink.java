/*
 * Translation record for an object-field link; a change clears the grant's cache for the owning
 * object, whose name is read through the link's object reference.
 */
package com.lanvono.objects.System;

import com.lanvono.util.AppLog;

public class TranslateLink extends ConfigurationObject {
	private static final long serialVersionUID = 1L;

	@Override
	protected String partialClearCache(boolean deleted) {
		String obj = getFieldValue("obf_object_id.obj_name");
		AppLog.info(getClass(), "partialClearCache", "Partial clear cache for object "+ obj, null);
		getGrant().clearCache(obj, null);
		return null;
	}
}
