/*
 * Agenda entry configuration object with no behaviour beyond what ConfigurationObject provides.
 */
package com.lanvono.objects.Interface;

import com.lanvono.objects.System.ConfigurationObject;

/**
 * Agenda entry
 */
public class Agenda extends ConfigurationObject {
	private static final long serialVersionUID = 1L;

}
