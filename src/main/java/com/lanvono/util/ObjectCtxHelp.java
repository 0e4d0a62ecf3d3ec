package com.lanvono.util;

import com.lanvono.util.tools.StringIntern;

import java.io.Serializable;

/**
 * This class is used to manage the contextual help described on object.
 *
 */
public class ObjectCtxHelp implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * List u.i. code
	 */
	public static final String CTXHELP_LIST = "L";

	/**
	 * Search u.i. code
	 */
	public static final String CTXHELP_SEARCH = "S";

	/**
	 * Create u.i. code
	 */
	public static final String CTXHELP_CREATE = "C";

	/**
	 * Update u.i. code
	 */
	public static final String CTXHELP_UPDATE = "U";

	/**
	 * Delete u.i. code
	 */
	public static final String CTXHELP_DELETE = "D";

	/**
	 * Read only u.i. code
	 */
	public static final String CTXHELP_READONLY = "R";

	/**
	 * Reference select u.i. code
	 */
	public static final String CTXHELP_SELECT = "X";

	/**
	 * Data map u.i. code
	 */
	public static final String CTXHELP_DATAMAP = "M";

	/**
	 * Panel list u.i. code
	 */
	public static final String CTXHELP_PANELLIST = "P";

	/**
	 * Update all u.i. code
	 */
	public static final String CTXHELP_UPDATEALL = "A";

	private StringIntern m_object = null;
	private String[] m_contexts = null;
	private StringIntern m_help = null;

	/**
	 * Constructor
	 * @param object object name
	 * @param contexts array of u.i. code
	 * @param help inline help text
	 */
	public ObjectCtxHelp(String object, String[] contexts, String help) {
		m_object = StringIntern.get(object);
		m_help = StringIntern.get(help);
		m_contexts = contexts;
	}

	/**
	 * Get object name
	 * @return object name
	 */
	public String getObject() {
		return StringIntern.getValue(m_object);
	}

	/**
	 * Get array of u.i. code
	 * @return array of u.i. code
	 */
	public String[] getContexts() {
		// Returns the array passed to the constructor, not a copy.
		return m_contexts;
	}

	/**
	 * Test if a specified u.i. code is in the array
	 * @param context u.i. code
	 * @return true if context is found in the array
	 */
	public boolean hasContext(String context) {
		// A null array matches nothing. The comparison is exact and case-sensitive.
		for (int i=0; m_contexts!=null && i<m_contexts.length; i++)
			if (m_contexts[i].equals(context))
				return true;

		return false;
	}

	/**
	 * Get inline help text
	 * @return inline help text
	 */
	public String getHelp() {
		return StringIntern.getValue(m_help);
	}

	/**
	 * Get u.i. code depending of context (search, list, create, update...)
	 * @param obj current object (used particulary to know if an update is in read mode or not)
	 * @param context current operation context
	 * @return u.i. code
	 */
	public static String getContext(ObjectDB obj, int context) {
		// The cases are the codes from ObjectContext.get(). Copy (4) shares the create help. Codes
		// with no case, such as 0, 7, 8, 9, 16 and 18, return null. obj is dereferenced only for
		// update, so it may be null for other codes.
		switch (context) {
			case 10: // Bulk update
				return CTXHELP_UPDATEALL;
			case 5: // Update
				return obj.isReadOnly() ? CTXHELP_READONLY : CTXHELP_UPDATE;
			case 3: // Create and copy
			case 4:
				return CTXHELP_CREATE;
			case 6: // Delete
				return CTXHELP_DELETE;
			case 2: // List
				return CTXHELP_LIST;
			case 11: // Reference select
				return CTXHELP_SELECT;
			case 12: // Data map
				return CTXHELP_DATAMAP;
			case 1: // Search form
				return CTXHELP_SEARCH;
			case 19: // Panel list
				return CTXHELP_PANELLIST;
		}

		return null;
	}
}
