package com.lanvono.util;

import java.io.Serializable;

/**
 * Object field constraints in search mode (filters)
 *
 */
public class ObjectFieldSearch implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	/** Filter on a single attribute of instance */ 
	public String filter="%";
	/** Filter minimum on a single attribute of instance */ 
	public String filterDateMin="%";
	/** Filter maximum on a single attribute of instance */ 
	public String filterDateMax="%";
	/** Attribute to order on */
	public int order=0;
	/** Atribut to order on */
	public int initialOrder=0;
	/** Attribute to group on */
	public int groupBy=0;
	/** Atribut to group on */
	public int initialGroupBy=0;

	/**
	 * Empty constructor
	 */
	public ObjectFieldSearch() {
	}
	
	/**
	 * Copy constructor
	 * @param fs copied search spec
	 */
	public ObjectFieldSearch(ObjectFieldSearch fs) {
		// A null source keeps the defaults: "%" filters and zero order and group settings.
		if (fs!=null) {
			this.filter = fs.filter;
			this.filterDateMin = fs.filterDateMin;
			this.filterDateMax = fs.filterDateMax;
			this.order = fs.order;
			this.initialOrder = fs.initialOrder;
			this.groupBy = fs.groupBy;
			this.initialGroupBy = fs.initialGroupBy;
		}
	}
}
