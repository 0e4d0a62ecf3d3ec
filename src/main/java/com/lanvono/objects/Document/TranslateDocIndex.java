package com.lanvono.objects.Document;

import com.lanvono.objects.System.ConfigurationObject;

/**
 * Traduction de objet index documentaire
 */
public class TranslateDocIndex extends ConfigurationObject {
	/**
	 * Rows are created by DocIndex.postCreate, one per language code.
	 */
	private static final long serialVersionUID = 1L;
}
