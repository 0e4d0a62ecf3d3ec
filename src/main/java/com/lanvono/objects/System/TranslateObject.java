/*
 * Translation record for an object. getDisplay hands off to ObjectCore, and getTranslateObjectId
 * finds the translation row with type 'O'. A change clears the grant's cache for the object named
 * by obo_name.
 */
package com.lanvono.objects.System;

import com.lanvono.util.AppLog;
import com.lanvono.util.ObjectCore;

public class TranslateObject extends ConfigurationObject {
	private static final long serialVersionUID = 1L;

	public static String getDisplay(String obj, String lang) {
		return ObjectCore.getDisplay(obj, lang);
	}

	public static String getTranslateObjectId(String rowId, String lang) {
		return Translate.getTranslateId('O', rowId, lang);
	}

	@Override
	protected String partialClearCache(boolean deleted) {
		String name = getFieldValue("obo_name");
		AppLog.info(getClass(), "partialClearCache", "Partial clear cache for object "+ name, null);
		getGrant().clearCache(name, null);
		return null;
	}
}
