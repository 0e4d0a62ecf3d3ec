/*
 * Declares a ConfigurationObject subclass that adds no behaviour beyond its serial version.
 */
package com.lanvono.objects.Interface;

import com.lanvono.objects.System.ConfigurationObject;

/**
 * Place map
 */
public class PlaceMap extends ConfigurationObject {
	private static final long serialVersionUID = 1L;
}
