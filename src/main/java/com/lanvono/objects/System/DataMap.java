/*
 * Configuration object with no behavior beyond its parent's; it has only a no-argument
 * constructor.
 */
package com.lanvono.objects.System;

public class DataMap extends ConfigurationObject {
private static final long serialVersionUID = 1L;

	public DataMap() {
	}

}
