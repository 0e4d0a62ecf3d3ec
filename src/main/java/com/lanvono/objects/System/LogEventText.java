/*
 * Reloads log events through the grant after every save or delete of a log event text.
 */
package com.lanvono.objects.System;

/**
 * Business object LogEventText
 */
public class LogEventText extends ConfigurationObject
{
	private static final long serialVersionUID = 1L;

	@Override
	public String postSave() {
		getGrant().loadLogEvent();
		return super.postSave();
	}

	@Override
	public String postDelete() {
		getGrant().loadLogEvent();
		return super.postDelete();
	}
}
