/*
 * Configuration object for BPM alerts with no behavior beyond ConfigurationObject.
 */
package com.lanvono.objects.System;

/**
 * BPMAlert
 *
 */
public class BPMAlert extends ConfigurationObject {
	private static final long serialVersionUID = 1L;
}
