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
			case ObjectCore.CONTEXT_UPDATEALL: // Bulk update
				return CTXHELP_UPDATEALL;
			case ObjectCore.CONTEXT_UPDATE: // Update
				return obj.isReadOnly() ? CTXHELP_READONLY : CTXHELP_UPDATE;
			case ObjectCore.CONTEXT_CREATE: // Create and copy
			case ObjectCore.CONTEXT_COPY:
				return CTXHELP_CREATE;
			case ObjectCore.CONTEXT_DELETE: // Delete
				return CTXHELP_DELETE;
			case ObjectCore.CONTEXT_LIST: // List
				return CTXHELP_LIST;
			case ObjectCore.CONTEXT_REFSELECT: // Reference select
				return CTXHELP_SELECT;
			case ObjectCore.CONTEXT_DATAMAPSELECT: // Data map
				return CTXHELP_DATAMAP;
			case ObjectCore.CONTEXT_SEARCH: // Search form
				return CTXHELP_SEARCH;
			case ObjectCore.CONTEXT_PANELLIST: // Panel list
				return CTXHELP_PANELLIST;
		}

		return null;
	}
}
