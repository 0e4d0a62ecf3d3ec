/*
 * Declares a configuration object that adds nothing to its parent beyond a serial version.
 */
package com.lanvono.objects.System;

/**
 * Script usage
 */
public class ScriptUsage extends ConfigurationObject {
	private static final long serialVersionUID = 1L;
}
