/*
 * Configuration object with no behaviour of its own; everything comes from ConfigurationObject.
 */
package com.lanvono.objects.Interface;

import com.lanvono.objects.System.ConfigurationObject;

/**
 * TranslateResearch business object
 */
public class TranslateResearch extends ConfigurationObject {
	private static final long serialVersionUID = 1L;
}
