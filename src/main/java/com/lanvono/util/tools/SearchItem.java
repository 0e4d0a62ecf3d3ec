package com.lanvono.util.tools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Item found in a search result corresponding to a found search term
 */
public class SearchItem implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	/** Object name */
	public String object;
	/** ID */
	public String row_id;
	/** Usual key */
	public String ukey;
	/** 2nd search data */
	public String data;
	/** Score */
	public String score;

	// Additional unstructured data
	public List<String> values;
	// Highlighted key
	public String key;
	
	/**
	 * Set value
	 * @param val Value
	 */
	public void setValue(String val)
	{
		// Replaces any previous values with a single-entry list.
		values = new ArrayList<>();
		values.add(val);
	}
	
	/**
	 * Set values
	 * @param val Values
	 */
	public void setValues(String [] val)
	{
		values = new ArrayList<>();
		// A null array yields an empty list rather than null.
		for(int i=0; val!=null && i<val.length; i++)
			values.add(val[i]);
	}

}
