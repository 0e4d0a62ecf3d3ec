/*
 * Graph axis configuration object that only inherits ConfigurationObject behaviour.
 */
package com.lanvono.objects.Interface;

import com.lanvono.objects.System.ConfigurationObject;

/**
 * Graph axis
 */
public class GraphAxis extends ConfigurationObject {
	private static final long serialVersionUID = 1L;
}
