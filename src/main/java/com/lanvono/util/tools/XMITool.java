package com.lanvono.util.tools;

import com.lanvono.util.Grant;

/**
 * XMI service to generate xmi file to import in UML editors
 */

public class XMITool {

	/**
	 * Utility class, not meant to be instantiated.
	 */
	private XMITool() {}
	
	//Lanvono prefix in XMI file
	private static final String PREFIX = "S-";
	
	//Array of Lanvono type
	private static final String[] types = {"ID", "integer", "decimal",
			"string", "date", "datetime", "time", "enum", "boolean",
			"password", "url", "html", "email", "text", "multienum",
			"regexp", "undefined", "document", "simpledecimal", "extfile",
			"picture", "notepad", "phone"};

	/**
	 * Generate XMI Type xml element
	 * @param i Type array index
	 * @return xmi text added to export
	 */
	private static String generateXMIType(int i) {

		StringBuilder tag = new StringBuilder();
		tag.append("<UML:DataType xmi.id=\"").append(PREFIX).append(types[i]);
		tag.append("\" name=\"").append(PREFIX).append(types[i]);
		tag.append("\" isSpecification=\"false\" isRoot=\"false\" isLeaf=\"false\" isAbstract=\"false\"/>\n");

		return tag.toString();
	}

	/**
	 * Build the xmi types definition
	 * @return xmi text added to export
	 */
	public static String generateXMITypes() {

		StringBuilder xmi = new StringBuilder();
		// Writes one DataType per entry in array order, with each id and name prefixed by "S-".
		for(int i=0; i < types.length; i++)
			xmi.append(generateXMIType(i));

		return xmi.toString();
	}

	/** 
	 * Get a XMI type from the Lanvono field 
	 * @param field Lanvono field
	 * @param g grant
	 * @return Stereotype type for xmi file, ex: S-string
	 */
	public static String getXMIType(String field, Grant g) {
		
			// Single quotes are doubled before the name goes into the SQL literal; a null field
			// queries for the name 'null'.
			String type = g.simpleQuery("select fld_type from m_field where fld_name = '"+(field==null ? null : field.replace("'", "''"))+"'");
			int i;
			// A non-numeric or missing result falls back to index 16.
			try {
				i = Integer.parseInt(type);
			} catch(Exception e) {
				i = 16; // undefined 
			}
		
		// The stored fld_type is used as an index into types, so the array order must match those
		// codes. A code outside 0–22 throws ArrayIndexOutOfBoundsException.
		return PREFIX + types[i];
	}
	
	/** 
	 * Get a XMI multiplicty from the Lanvono link
	 * @param mult Lanvono link
	 * @return Multiplicty max or -1
	 */
	public static String getXMIMultiplicty(String mult) {
		
		// mult is "min,max". "0,n", or a value with no comma, gives "-1" for unbounded, while
		// "1,1" gives "1". A null mult throws.
		String[] m = mult.split(",");
		if(m == null || m.length < 2 || "n".equals(m[1])) 
			return "-1";
		else
			return m[1];
	}
	
}
