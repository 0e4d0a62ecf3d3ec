package com.lanvono.util;

import com.lanvono.util.tools.StringIntern;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Bookshelf data structure
 */
public class Bookshelf implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Grant to download files
	 */
	public static final char GRANT_DOWNLOAD = 'D';
	/**
	 * Grant to upload files
	 */
	public static final char GRANT_UPLOAD = 'U';
	/**
	 * Grant to modify metadata
	 */
	public static final char GRANT_METADATA = 'M';
	/**
	 * Grant to manage grants
	 */
	public static final char GRANT_GRANTS = 'G';
	/**
	 * Grant to delete scratch files
	 */
	public static final char GRANT_SCRATCH = 'S';
	
	/**
	 * getGrants hands out a copy, so callers cannot alter this shared array.
	 */
	private static final char GRANTS[] = { GRANT_DOWNLOAD, GRANT_UPLOAD, GRANT_METADATA, GRANT_GRANTS, GRANT_SCRATCH };
	public static char[] getGrants()
	{
		return Arrays.copyOf(GRANTS, GRANTS.length);
	}
	
	private HashMap<String,String> m_display = null;
	private StringIntern m_id = null;
	private StringIntern m_name = null;
	private boolean m_granted = true;
	private StringIntern m_object = null;
	/**
	 * Resolved fields are grouped by the language code of the grant that added them. The map is
	 * created on the first addField call.
	 */
	private HashMap<String, List<ObjectField>> m_fields = null;
	
	public void addField(Grant g, String name)
	{
		if(m_fields == null)
			m_fields = new HashMap<>();
		// A name that the grant does not resolve to a field is skipped without error.
		ObjectField f = g.getField(name, null, true);
		if(f != null)
		{
			List<ObjectField> list = m_fields.get(g.getLang());
			if(list == null)
			{
				list = new ArrayList<>();
				m_fields.put(g.getLang(), list);
			}
			list.add(f);
		}
	}
	
	public List<ObjectField> getFields(Grant g)
	{
		// Returns null when no field was ever added.
		if(Tool.isEmpty(m_fields))
			return null;
		
		List<ObjectField> list = m_fields.get(g.getLang());
		// When nothing exists yet for this grant's language, the list is rebuilt from the field
		// names of whichever language the HashMap yields first. If none of those names resolve,
		// the result stays null.
		if(list == null)
		{
			String lang = m_fields.keySet().iterator().next();
			list = m_fields.get(lang);
			for(int i=0; i<list.size(); i++)
				addField(g, list.get(i).getName());
			list = m_fields.get(g.getLang());
		}
		
		return list;
	}
	
	/**
	 * Constructor
	 * @param id Bookshelf ID
	 * @param name Bookshelf name
	 * @param display Bookshelf labels, maps keys are language codes and values are labels for these languages
	 * @param granted Access is granted on this bookshelf
	 * @param objName Name of the object of attached to the bookshelf, or null is it is standalone
	 */
	public Bookshelf(String id, String name, Map<String, String> display, boolean granted, String objName)
	{
		m_id = StringIntern.get(id);
		m_name = StringIntern.get(name);
		// The map is kept by reference and must be a HashMap, or the cast throws.
		m_display = (HashMap<String, String>)display;
		m_granted = granted;
		m_object = StringIntern.get(objName);
	}
	
	/**
	 * Get the ID
	 * @return spring ID
	 */
	public String getId()
	{
		return StringIntern.getValue(m_id);
	}
	/**
	 * Get the name
	 * @return name
	 */
	public String getName()
	{
		return StringIntern.getValue(m_name);
	}
	/**
	 * Get the object name
	 * @return object name
	 */
	public String getObjectName()
	{
		return StringIntern.getValue(m_object);
	}
	/**
	 * Determine if the bookshelf is standalone or attached to an object
	 * @return boolean True if it is standalone, false if it is object attached
	 */
	public boolean isStandalone() {
		// A bookshelf counts as standalone when it has no object name.
		return Tool.isEmpty(m_object);
	}
	
	/**
	 * Get the label
	 * @param lang Requested language code
	 * @return string label
	 */
	public String getDisplay(String lang)
	{
		return m_display.get(lang);
	}
	/**
	 * @see #getDisplay(String)
	 * @param lang Requested language code
	 * @return string label
	 */
	public String getLabel(String lang)
	{
		return getDisplay(lang);
	}
	/**
	 * Is access granted on this bookshelf
	 * @return boolean True if access is granted
	 */
	public boolean isGranted()
	{
		return m_granted;
	}
}
