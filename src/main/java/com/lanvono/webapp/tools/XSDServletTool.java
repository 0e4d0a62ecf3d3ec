package com.lanvono.webapp.tools;

import com.lanvono.util.ObjectDB;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.XMLTool;
import com.lanvono.util.tools.XSDTool;

import java.util.List;

/**
 * XSD (object XML schema description) servlet tool.
 */
public final class XSDServletTool {
	
	/**
	 * Execute search and return resulting XML 
	 * @param obj Object
	 * @param params Search parameters
	 * @param xmlns XML namespace
	 * @param ns Namespace
	 * @return String
	 */
	public static String search(ObjectDB obj, ServletParameters params, String xmlns, String ns) { 
		ServletTool.setObjectFiltersFromRequest(obj, params, "__");

		String p = params.getParameter("page");
		// A missing page becomes -1, which searches without paging. Any other value pages, and a
		// non-numeric value throws NumberFormatException.
		if (Tool.isEmpty(p)) p = "-1";

		int page = Integer.parseInt(p);
		obj.setCurrentPage(page);
		List<String[]> res = obj.search(page!=-1);

		// With ns "x", the root is <x:ArrayOfObj xmlns:x="..."> ; with a null ns the namespace is
		// the default one. The closing quote is added when the root is assembled.
		String n = " xmlns" + (ns!=null ? ":" + ns : "") + "=\"" + xmlns;
		String t = (ns!=null ? ns + ":" : "") + "ArrayOf" + obj.getName();

		return
			XMLTool.XML_HEADER +
			"<" + t + n + "\">" +
			XSDTool.listToXsdData(obj, res, ns) +
			"</" + t + ">";
	}
}
