/*
 * Crosstab group configuration object that only inherits ConfigurationObject behaviour.
 */
package com.lanvono.objects.Interface;

import com.lanvono.objects.System.ConfigurationObject;

/**
 * Crosstab group
 */
public class CrosstabGroup extends ConfigurationObject {
	private static final long serialVersionUID = 1L;
}
