package com.lanvono.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * List of values data holder
 */
public class ListOfValuesData implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * List of values
	 */
	public HashMap<String, String> m_lov = null;

	/**
	 * List of values codes 
	 */
	public HashMap<String, List<String>> m_codes = null;
	
	/**
	 * List of list of values
	 */
	public List<String> m_lists = null;
	
	/**
	 * List of default labels
	 */
	public HashMap<String, String> m_defaultLabels = null;
	
	/**
	 * Every collection is created here, so a new holder is empty rather than null. ListOfValues
	 * returns these public collections directly, so callers share and can change them.
	 */
	public ListOfValuesData() 
	{
		// Keyed "list:code", as built by ListOfValues.getValue.
		m_lov = new HashMap<>();
		m_codes = new HashMap<>();
		m_lists = new ArrayList<>();
		m_defaultLabels = new HashMap<>();
	}
}
