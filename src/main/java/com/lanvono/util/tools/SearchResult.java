package com.lanvono.util.tools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Search result
 */
public class SearchResult implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	/** Page number */
	public int pageNum;
	/** Page size */
	public int pageSize;
	/** Total search size */
	public int total;
	/** Result items */
	public List<SearchItem> items;
	
	/**
	 * Search result internal constructor
	 */
	public SearchResult()
	{
		// Starts empty so items can be added without a null check.
		items = new ArrayList<>();
	}
}
