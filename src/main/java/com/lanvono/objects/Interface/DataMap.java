/*
 * Data map configuration object that only inherits ConfigurationObject behaviour.
 */
package com.lanvono.objects.Interface;

import com.lanvono.objects.System.ConfigurationObject;

/**
 * Data map
 */
public class DataMap extends ConfigurationObject {
	private static final long serialVersionUID = 1L;
}
