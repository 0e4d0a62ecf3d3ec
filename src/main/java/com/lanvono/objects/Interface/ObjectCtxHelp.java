/*
 * ConfigurationObject subclass with no behaviour beyond the inherited one and its serial version.
 */
package com.lanvono.objects.Interface;

import com.lanvono.objects.System.ConfigurationObject;

/**
 * Object Help Context
 */
public class ObjectCtxHelp extends ConfigurationObject {
	private static final long serialVersionUID = 1L;
}
