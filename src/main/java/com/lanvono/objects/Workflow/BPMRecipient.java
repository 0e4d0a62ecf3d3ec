/*
 * Workflow recipient object inheriting all behavior from ConfigurationObject unchanged.
 */
package com.lanvono.objects.Workflow;

import com.lanvono.objects.System.ConfigurationObject;

/**
 * BPMRecipient business object
 */
public class BPMRecipient extends ConfigurationObject {
	private static final long serialVersionUID = 1L;
}
