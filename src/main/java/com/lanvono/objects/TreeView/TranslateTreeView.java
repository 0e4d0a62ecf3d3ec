/*
 * Configuration object that adds only a serial version id to ConfigurationObject.
 */
package com.lanvono.objects.TreeView;

import com.lanvono.objects.System.ConfigurationObject;

/**
 * Business object definition: TranslateTreeView
 */
public class TranslateTreeView extends ConfigurationObject {
	private static final long serialVersionUID = 1L;
	
}
