package com.lanvono.util;

import com.lanvono.util.tools.HTTPTool;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * List of values helper class
 */
public class ListOfValues implements Serializable
{
	private static final long serialVersionUID = 1L;
	private ListOfValuesData m_data = null;

	public ListOfValuesData getData() { return m_data; }
	public List<String> getLists() { return m_data.m_lists; }
	public Map<String, List<String>> getCodes() { return m_data.m_codes; }
	public Map<String, String> getValues() { return m_data.m_lov; }
	public Map<String, String> getDefaultLabels() {return m_data.m_defaultLabels; }

	/**
	 * Current grant
	 */
	private Grant m_grant = null;

	/**
	 * Constructor for Grant and load all lists
	 * @param g Current grant
	 */
	public ListOfValues(Grant g)
	{
		m_grant = g;
		// A null name loads every list.
		init(null);
	}
	
	/**
	 * Constructor for Grant and load one lists
	 * @param g Current grant
	 * @param name List name
	 */
	public ListOfValues(Grant g, String name)
	{
		m_grant = g;
		init(name);
	}
	
	/**
	 * Initialize all lists of values, or only the named one
	 */
	private void init(String name)
	{
		try {
			// The empty holder is set first so that, if loading throws, lookups work on empty
			// collections instead of a null holder.
			m_data = new ListOfValuesData();
			m_data = m_grant.loadListOfValues(this, m_grant.getLang(), name);
		} catch (Exception e) {
			AppLog.log("ECORED0001", getClass(), "init", "Error loading "  + (name == null ? "all standard lists of values" : "one single list of values " + name) + "", e);
		}
	}
	
	/**
	 * Constructor for Grant and load one custom list
	 * @param g Current grant
	 * @param name List name
	 * @param datasource Datasource name
	 * @param sql SQL statement to load list values
	 */
	public ListOfValues(Grant g, String name, String datasource, String sql)
	{
		m_grant = g;
		init(name, datasource, sql);
	}
	
	/**
	 * Initialize one custom list
	 */
	private void init(String name, String datasource, String sql)
	{
		try {
			m_data = new ListOfValuesData();
			m_data = m_grant.loadListOfValues(this, name, datasource, sql);
		} catch (Exception e) {
			AppLog.log("ECORED0001", getClass(), "init", "Error loading custom list of values " +  name + " from SQL statement " + sql, e);
		}
	}
	
	/**
	 * Get list value
	 * @param name List name
	 * @param code List item code
	 * @return List item value
	 */
	public String getValue(String name, String code)
	{
		// Values are keyed "list:code", e.g. list "STATUS" with code "A" gives "STATUS:A".
		String key = name + ":" + code;
		return m_data.m_lov.get(key);
	}
	
	/**
	 * Get list size
	 * @param name List name
	 * @return List size
	 */
	public int size(String name)
	{
		List<String> v = getCodes(name);
		// An unknown list gives 0, whereas getCodes returns null for it.
		return v == null ? 0 : v.size();
	}
	
	/**
	 * Get list of codes
	 * @param name List name
	 * @return List of codes
	 */
	public List<String> getCodes(String name)
	{
		return m_data.m_codes.get(name);
	}
	
	/**
	 * Get default label of list
	 * @param name List name
	 * @return Default label of list
	 */
	public String getDefaultLabel(String name)
	{
		return m_data.m_defaultLabels.get(name);
	}
	
	/**
	 * Get list of codes
	 * @param name List name
	 * @return List of codes
	 */
	public String[] getCodesArray(String name)
	{
		// Requires a known list name: getCodes returns null otherwise.
		List<String> v = getCodes(name);
		String[] a = new String[v.size()];
		for (int i = 0; i < a.length; i++)
			a[i] = v.get(i);
		return a;
	}
	
	/**
	 * Reverse list item value to item code
	 * @param name List name
	 * @param value List item value
	 * @param lang List language
	 * @return List item code
	 */
	public String getCode(String name, String value, String lang)
	{
		String ret = "";
		try {
			// Returns "" when the lookup throws; the error is only logged.
			ret = m_grant.getListOfValuesCode(name, value, lang);
		} catch (Exception e) {
			AppLog.log("ECORED0001", getClass(), "getCode", lang + " " + name, e);
		} 
		return ret;
	}
	
	/**
	 * Find list(s) linked to field
	 * @param obj Object ref
	 * @param flist Object field list
	 * @return Linked list descriptors, null on error
	 */
	public Map<String, ObjectFieldList.ListLink> getLinkedLists(ObjectDB obj, ObjectFieldList flist)
	{
		Map<String, ObjectFieldList.ListLink> ret = null;
		try {
			ret = m_grant.getLinkedListsOfValues(obj, flist);
		} catch (Exception e) {
			AppLog.log("ECORED0001", getClass(), "getLinkedLists", obj.getName() + "/" + flist.getName(), e);
		} 
		return ret;
	}
	
	/**
	 * Get list of values
	 * @param name List name
	 * @return List of values
	 */
	public List<String> getValues(String name)
	{
		List<String> ret = new ArrayList<>();
		List<String> v = getCodes(name);
		// Values follow the code order, and a code without a value adds a null entry. The list
		// name must be known, as in getCodesArray.
		for (int i = 0; i < v.size(); i++) {
			String code = v.get(i);
			ret.add(getValue(name, code));
		}
		return ret;
	}
	
	/**
	 * Get list item values as array
	 * @param name List name
	 * @return List item values as array
	 */
	public String[] getValuesArray(String name)
	{
		List<String> v = getValues(name);
		String[] a = new String[v.size()];
		for (int i = 0; i < a.length; i++)
			a[i] = v.get(i);
		return a;
	}
	
	/**
	 * Convert a list of values to a simple HTML table
	 * @param lov List of values name
	 * @return List of values in HTML
	 */
	public String toHTML(String lov)
	{
		StringWriter sw = new StringWriter();
		PrintWriter out = new PrintWriter(sw);
		toHTML(lov, out);
		return sw.toString();
	}
	
	/**
	 * Convert a list of values to a simple HTML table
	 * @param lov List of values name
	 * @param out Output print writer
	 */
	public void toHTML(String lov, PrintWriter out)
	{
		out.println("<!DOCTYPE html>\n");
		out.println("<html>");
		out.println("<head>");
		out.println("<meta http-equiv=\"Content-Type\" content=\"" + HTTPTool.getMimeTypeWithEncoding("text/html") + "\">");
		out.println("<title>" + Tool.toHTML(lov) + "</title>");
		out.println("</head>");
		out.println("<body>");
		out.println("<table>");
		List<String> codes = getCodes(lov);
		// values is built from the same code list, so index i matches codes.get(i).
		List<String> values = getValues(lov);
		for (int i = 0; i < codes.size(); i++) {
			String code = codes.get(i);
			String value = values.get(i);
			out.println("<tr><td>" + Tool.toHTML(code) + "</td><td>" + Tool.toHTML(value) + "</td></tr>");
			// Flushes at items 1, 1001, 2001 and so on, so large lists are written out in batches
			// of 1000.
			if (i % 1000 == 1)
				out.flush();
		}
		out.println("</table>");
		out.println("</body>");
		out.println("</html>");
		out.flush();
	}
	
}
