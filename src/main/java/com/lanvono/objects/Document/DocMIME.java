/*
 * MIME type configuration object that relies only on behaviour inherited from ConfigurationObject.
 */
package com.lanvono.objects.Document;

import com.lanvono.objects.System.ConfigurationObject;

/**
 * MIME Type
 */
public class DocMIME extends ConfigurationObject {
	private static final long serialVersionUID = 1L;
}
