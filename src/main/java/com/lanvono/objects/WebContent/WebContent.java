/*
 * Inherits all behavior from ConfigurationObject and adds only a serialization version id.
 */
package com.lanvono.objects.WebContent;

import com.lanvono.objects.System.ConfigurationObject;

/**
 * Web content management
 */
public class WebContent extends ConfigurationObject {
	private static final long serialVersionUID = 1L;
}
