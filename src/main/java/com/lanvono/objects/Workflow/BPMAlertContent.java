/*
 * BPM alert content object that inherits all behavior from ConfigurationObject unchanged.
 */
package com.lanvono.objects.Workflow;

import com.lanvono.objects.System.ConfigurationObject;

/**
 * BPM process alert content
 */
public class BPMAlertContent extends ConfigurationObject {
	private static final long serialVersionUID = 1L;
}
