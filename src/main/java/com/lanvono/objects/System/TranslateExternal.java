/*
 * Translation record for an external object. Its id lookup uses the object type letter 'O', the
 * same as TranslateObject, and a change clears the grant's cache for the object named by obe_name.
 */
package com.lanvono.objects.System;

import com.lanvono.util.AppLog;

public class TranslateExternal extends ConfigurationObject {
	private static final long serialVersionUID = 1L;

	public static String getTranslateExternalId(String rowId, String lang) {
		return Translate.getTranslateId('O', rowId, lang);
	}

	@Override
	protected String partialClearCache(boolean deleted) {
		String name = getFieldValue("obe_name");
		AppLog.info(getClass(), "partialClearCache", "Partial clear cache for object "+ name, null);
		getGrant().clearCache(name, null);
		return null;
	}
}
