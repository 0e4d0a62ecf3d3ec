/*
 * Graph group configuration object that only inherits ConfigurationObject behaviour.
 */
package com.lanvono.objects.Interface;

import com.lanvono.objects.System.ConfigurationObject;

/**
 * Graph group
 */
public class GraphGroup extends ConfigurationObject {
	private static final long serialVersionUID = 1L;
}
