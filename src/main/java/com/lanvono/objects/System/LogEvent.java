/*
 * Lets a user action reload the log event definitions into the core cache and answer with an OK
 * message.
 */
package com.lanvono.objects.System;

import com.lanvono.util.Message;
import com.lanvono.util.engine.CoreCache;

/**
 * Business object LogEvent
 */
public class LogEvent extends ConfigurationObject
{
	private static final long serialVersionUID = 1L;

	// Reload log events
	public String reloadLogEvent() {
		CoreCache.getInstance().loadLogEvents();
		return Message.formatSimpleInfo("OK");
  	}
}
