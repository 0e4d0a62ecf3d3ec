/*
 * Document index field configuration object that adds nothing to the behaviour inherited from
 * ConfigurationObject.
 */
package com.lanvono.objects.Document;

import com.lanvono.objects.System.ConfigurationObject;

/**
 * Champ d'index documentaire
 */
public class DocIndexField extends ConfigurationObject {
	private static final long serialVersionUID = 1L;
}
