/*
 * Converts a semicolon-separated, sectioned text format into XML fragments that describe
 * application metadata, one input line at a time. Lines starting with "/" switch the current
 * section or set the application code and module. Those values stay in fields until they are
 * changed again. Every other line that is not a comment goes to the parser for the current
 * section. Each parser checks its field count, puts the application code in front of its codes,
 * and builds XML through SystemXML, often several elements per line: a definition, access
 * functions and grants. Any exception becomes an error log entry for that line and produces no
 * output.
 */
package com.lanvono.adapters.System;

import com.lanvono.util.Crosstab;
import com.lanvono.util.Grant;
import com.lanvono.util.GrantCore;
import com.lanvono.util.SystemParameters;
import com.lanvono.util.Tool;
import com.lanvono.util.integration.DataXML;
import com.lanvono.util.integration.LineBasedAdapter;
import com.lanvono.util.integration.ObjectXML;
import com.lanvono.util.integration.SystemXML;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class EasyModeAdapter extends LineBasedAdapter {

	private static final long serialVersionUID = 1L;

	/**
	 * Application code placed in front of generated codes. It comes from the grant default in
	 * init, an /APPCODE line, or the third field of a section line.
	 */
	private String m_appcode;
	/**
	 * Module name passed to every SystemXML call. It comes from the grant default, a /MODULE line,
	 * or the second field of a section line.
	 */
	private String m_module;
	/**
	 * One of the SECTION_ constants, choosing which parser receives data lines. It stays in force
	 * until the next section line.
	 */
	private int m_section;

	/**
	 * SECTION_NONE means no section line has been read yet, so data lines are rejected.
	 */
	private static final int SECTION_NONE           =  0;
	private static final int SECTION_SYSPARAMS      =  1;
	private static final int SECTION_EVENTS         =  2;
	private static final int SECTION_TEXTS          =  3;
	private static final int SECTION_ERRORS         =  4;
	private static final int SECTION_FIELDTYPES     =  5;
	private static final int SECTION_GROUPS         =  6;
	private static final int SECTION_DOMAINS        =  7;
	private static final int SECTION_OBJECTS        =  8;
	private static final int SECTION_TEMPLATES      =  9;
	private static final int SECTION_LISTOFVALUES   = 10;
	private static final int SECTION_STATEMODELS    = 11;
	private static final int SECTION_FIELDS         = 12;
	private static final int SECTION_FIELDSTYLES    = 13;
	private static final int SECTION_CONSTRAINTS    = 14;
	private static final int SECTION_ACTIONS        = 15;
	private static final int SECTION_PRINTTEMPLATES = 16;
	private static final int SECTION_CROSSTABS      = 17;
	private static final int SECTION_GRAPHS         = 18;
	private static final int SECTION_EXTOBJECTS     = 19;
	private static final int SECTION_SHORTCUTS      = 20;
	private static final int SECTION_HOMEPAGES      = 21;
	private static final int SECTION_HOMEPAGEZONES  = 22;
	private static final int SECTION_PROCESSES      = 23;
	private static final int SECTION_ACTIVITIES     = 24;
	private static final int SECTION_TRANSITIONS    = 25;
	private static final int SECTION_ACTIVITYDATAS  = 26;

	// -- Init ------------------------------------------------------------------

	@Override
	public void init(String name, Grant grant, InputStream inStream, OutputStream outStream, OutputStream errStream, OutputStream logStream, Map<String, Object> params, String trackId, String origin) {
		super.init(name, grant, inStream, outStream, errStream, logStream, params, trackId, origin);
		// Default application code and module
		m_appcode = getGrant().getParameter(SystemParameters.EASYMODE_DEFAULTAPPCODE, "").trim();
		// Both defaults fall back to an empty string when the parameter is unset. Data lines then
		// fail until an /APPCODE or /MODULE line, or fields on a section line, supply a value.
		m_module = getGrant().getParameter(SystemParameters.EASYMODE_DEFAULTMODULENAME, "").trim();
		// Starting with no section makes any data line before the first section line fail with
		// "Statement out of any section".
		m_section = SECTION_NONE;
	}

	// -- ProcessLine ------------------------------------------------------------------

	@Override
	public String processLine(long lineNumber, String line) {
		// Process one XML equivalent line on the input stream
		try {
			// Lines whose first non-blank character is '#', and lines holding only spaces and
			// tabs, produce no output.
			if (line.matches("^[ \t]*#.*$") || line.matches("^[ \t]*$")) return null; // Comment or empty line
			
			// String.split drops trailing empty fields before the trim below runs, so an empty
			// last field counts only when it holds whitespace. For example, "a;b;" gives 2 items,
			// but "a;b; " gives 3 with the last one "".
			String items[] = line.split(";");
			for (int i = 0; i < items.length; i++) items[i] = items[i].trim(); // Auto-trim items
			
			// Section statements are matched by prefix, so "/OBJECTS" and "/OBJECTSX" select the
			// same section.
			if (items[0].startsWith("/")) { // Section statement
				if (items[0].startsWith("/APPCODE")) {
					// "/APPCODE;APP" must carry exactly one value. It changes the code for all
					// later data lines, across section changes; /MODULE below works the same way.
					if (items.length != 2) throw new Exception("Invalid application code statement");
					m_appcode = items[1];
					return null; // No XML data
				}
				if (items[0].startsWith("/MODULE")) {
					if (items.length != 2) throw new Exception("Invalid module statement");
					m_module = items[1];
					return null; // No XML data
				}
				// Order matters where one keyword is a prefix of another. "/FIELDSTYLES" is tested
				// before "/FIELDS" because "/FIELDSTYLES".startsWith("/FIELDS") is true and would
				// otherwise select the fields section.
				if      (items[0].startsWith("/SYSPARAMS"))      m_section = SECTION_SYSPARAMS;
				else if (items[0].startsWith("/EVENTS"))         m_section = SECTION_EVENTS;
				else if (items[0].startsWith("/TEXTS"))          m_section = SECTION_TEXTS;
				else if (items[0].startsWith("/ERRORS"))         m_section = SECTION_ERRORS;
				else if (items[0].startsWith("/FIELDTYPES"))     m_section = SECTION_FIELDTYPES;
				else if (items[0].startsWith("/GROUPS"))         m_section = SECTION_GROUPS;
				else if (items[0].startsWith("/DOMAINS"))        m_section = SECTION_DOMAINS;
				else if (items[0].startsWith("/OBJECTS"))        m_section = SECTION_OBJECTS;
				else if (items[0].startsWith("/TEMPLATES"))      m_section = SECTION_TEMPLATES;
				else if (items[0].startsWith("/LISTOFVALUES") || items[0].startsWith("/LOVS"))           m_section = SECTION_LISTOFVALUES;
				else if (items[0].startsWith("/STATEMODELS") || items[0].startsWith("/LOVMODELS"))       m_section = SECTION_STATEMODELS;
				else if (items[0].startsWith("/FIELDSTYLES"))    m_section = SECTION_FIELDSTYLES;
				else if (items[0].startsWith("/FIELDS"))         m_section = SECTION_FIELDS;
				else if (items[0].startsWith("/CONSTRAINTS"))    m_section = SECTION_CONSTRAINTS;
				else if (items[0].startsWith("/ACTIONS"))        m_section = SECTION_ACTIONS;
				else if (items[0].startsWith("/PRINTTEMPLATES")) m_section = SECTION_PRINTTEMPLATES;
				else if (items[0].startsWith("/CROSSTABS"))      m_section = SECTION_CROSSTABS;
				else if (items[0].startsWith("/GRAPHS"))         m_section = SECTION_GRAPHS;
				else if (items[0].startsWith("/EXTOBJECTS"))     m_section = SECTION_EXTOBJECTS;
				else if (items[0].startsWith("/SHORTCUTS"))      m_section = SECTION_SHORTCUTS;
				else if (items[0].startsWith("/HOMEPAGES"))      m_section = SECTION_HOMEPAGES;
				else if (items[0].startsWith("/HOMEPAGEZONES"))  m_section = SECTION_HOMEPAGEZONES;
				else if (items[0].startsWith("/PROCESSES"))      m_section = SECTION_PROCESSES;
				else if (items[0].startsWith("/ACTIVITIES"))     m_section = SECTION_ACTIVITIES;
				else if (items[0].startsWith("/TRANSITIONS"))    m_section = SECTION_TRANSITIONS;
				else if (items[0].startsWith("/ACTIVITYDATAS"))  m_section = SECTION_ACTIVITYDATAS;
				else throw new Exception("Unknown section statement");
				// A section line may also carry the module, then the application code. For
				// example, "/OBJECTS;Sales;APP" sets module "Sales" and code "APP", while a bare
				// "/OBJECTS" keeps both. These values persist past the section.
				if (items.length == 2 || items.length == 3) m_module = items[1].trim(); // Can override default module
				if (items.length == 3) m_appcode = items[2].trim(); // Can override default appcode
				return null; // No XML data
			}

			// Data line information
			if (Tool.isEmpty(m_appcode)) throw new Exception("Missing application code");
			if (Tool.isEmpty(m_module)) throw new Exception("Missing module");

			// Call right section parser
			if      (m_section == SECTION_SYSPARAMS)      return sysparam(items);
			else if (m_section == SECTION_EVENTS)         return event(items);
			else if (m_section == SECTION_TEXTS || m_section == SECTION_ERRORS) return text(items, m_section == SECTION_ERRORS);
			else if (m_section == SECTION_FIELDTYPES)     return fieldtype(items);
			else if (m_section == SECTION_GROUPS)         return group(items);
			else if (m_section == SECTION_DOMAINS)        return domain(items);
			else if (m_section == SECTION_OBJECTS)        return object(items);
			else if (m_section == SECTION_TEMPLATES)      return template(items);
			else if (m_section == SECTION_LISTOFVALUES)   return listofvalues(items);
			else if (m_section == SECTION_STATEMODELS)    return statemodel(items);
			else if (m_section == SECTION_FIELDS)         return field(items);
			else if (m_section == SECTION_FIELDSTYLES)    return fieldstyle(items);
			else if (m_section == SECTION_CONSTRAINTS)    return constraint(items);
			else if (m_section == SECTION_ACTIONS)        return action(items);
			else if (m_section == SECTION_PRINTTEMPLATES) return printtemplate(items);
			else if (m_section == SECTION_CROSSTABS)      return crosstab(items);
			else if (m_section == SECTION_GRAPHS)         return graph(items);	
			else if (m_section == SECTION_EXTOBJECTS)     return extobject(items);	
			else if (m_section == SECTION_SHORTCUTS)      return shortcut(items);	
			else if (m_section == SECTION_HOMEPAGES)      return homepage(items);	
			else if (m_section == SECTION_HOMEPAGEZONES)  return homepagezone(items);
			else if (m_section == SECTION_PROCESSES)      return process(items);	
			else if (m_section == SECTION_ACTIVITIES)     return activity(items);	
			else if (m_section == SECTION_TRANSITIONS)    return transition(items);	
			else if (m_section == SECTION_ACTIVITYDATAS)  return activitydata(items);	

			// Reached only while m_section is still SECTION_NONE, since every other value returns
			// above.
			throw new Exception("Statement out of any section");
		} catch (Exception e) {
			// Any failure, including number-format errors from integer fields, is logged as an
			// error against this line number, and the line yields no XML.
			appendLog('E', lineNumber, e.getMessage());
			return null;
		}
	}

	// -- getTranslationsMap ---------------------------------------------------

	private Map<String, String> getTranslationsMap(String item) {
		// Parses comma-separated "lang:value" entries; an entry without a colon uses the grant's
		// language. Escapes are decoded after splitting so values can contain the delimiters:
		// "en:Yes%CM% sir,Oui" gives en="Yes, sir" plus "Oui" under the grant language. An entry
		// like "a:b:c" stores "a" under the grant language. A repeated language keeps its last
		// value.
		Map<String, String> ts = new HashMap<String, String>();
		String trans[] = item.split(",");
		for (int i = 0; i < trans.length; i++) {
			String t[] = trans[i].split(":");
			String l = t.length == 2 ? t[0] : getGrant().getLang();
			String v = t.length == 2 ? t[1] : t[0];
			v = v.replaceAll("%CL%", ":");
			v = v.replaceAll("%CM%", ",");
			v = v.replaceAll("%SC%", ";");
			v = v.replaceAll("%CR%", "\n");
			ts.put(l, v);
		}
		return ts;
	}

	// -- Sections parsers ------------------------------------------------------

	private String sysparam(String items[]) throws Exception {
		// Takes a name, a value and an optional third field passed on as is. That third argument
		// is null unless the line has exactly three fields, and any fields beyond the third are
		// ignored.
		if (items.length < 2) throw new Exception("Invalid system parameter statement");
		return SystemXML.getSysParam(items[0], items[1], m_appcode, items.length == 3 ? items[2] : null, m_module);
	}

	private String event(String items[]) throws Exception {
		// TODO
		return "";
	}

	private String text(String items[], boolean error) throws Exception {
		if (items.length != 2) throw new Exception("Invalid " + (error ? "error" : "text") + " statement");
		// With code APP, "HELLO;en:Hi" gives APP_HELLO, or ERR_APP_HELLO under /ERRORS.
		return SystemXML.getText((error ? "ERR_" : "") + m_appcode + "_" + items[0], getTranslationsMap(items[1]), m_module);
	}

	private String group(String items[]) throws Exception {
		// The first field is "name" or "name:other". The part after the colon and an optional
		// second field are passed on, each null when absent. With APP, "USERS:ADMIN" gives group
		// APP_USERS with "ADMIN" as second argument, while "a:b:c" passes null.
		String grps[] = items[0].split(":");
		return SystemXML.getGroup(m_appcode + "_" + grps[0], grps.length == 2 ? grps[1] : null, items.length == 2 ? items[1] : null, null, m_module);
	}

	private String domain(String items[]) throws Exception {
		// Takes the domain code, a function suffix, translations and comma-separated groups. With
		// APP, "MAIN;M;en:Main;USERS,ADMIN" yields domain Domain_APP_MAIN, a read function APP-M-D
		// on it, and grants of that function to APP_USERS and APP_ADMIN.
		if (items.length != 4) throw new Exception("Invalid domain statement");
		StringBuilder xml = new StringBuilder();
		// Domain
		String domain = "Domain_" + m_appcode + "_" + items[0];
		xml.append(SystemXML.getDomain(domain, getTranslationsMap(items[2]), m_module));
		// List access function
		String function = m_appcode + "-" + items[1] + "-D";
		xml.append(SystemXML.getFunction(function, domain, Character.toString(GrantCore.FUNCTION_READ), null, null, m_module));
		// Grants
		if (!"".equals(items[3])) {
			// A whitespace-only fourth field creates the function without any grants.
			String gs[] = items[3].split(",");
			for (int i = 0; i < gs.length; i++) {
				xml.append(SystemXML.getGrant(m_appcode + "_" + gs[i], function, true, m_module));
			}
		}
		return xml.toString();
	}

	private String object(String items[]) throws Exception {
		// Takes the object name with flags, a value passed to getObject, translations, a domain
		// code, an integer passed to the domain map, and grants.
		if (items.length != 6) throw new Exception("Invalid object statement");
		StringBuilder xml = new StringBuilder();
		// Object
		String tmp[] = items[0].split(":");
		// The name may end in ":value"; the part after the colon is passed separately, and is null
		// when absent.
		String o = tmp[0];
		String fo = tmp.length == 2 ? tmp[1] : null;
		// Flag characters are removed from the name, first occurrence only: '*' sets nosearch, '!'
		// marks the object historic, and any '-' turns the timestamp off. "Order*!" becomes
		// "Order" with nosearch and historic set, and "My-Obj" becomes "MyObj" without a
		// timestamp.
		int k = o.indexOf('*');
		boolean nosearch = false;
		if (k != -1) {
			o = o.replaceFirst("\\*", "");
			nosearch = true;
		}
		k = o.indexOf('!');
		boolean historic = false;
		if (k != -1) {
			o = o.replaceFirst("!", "");
			historic = true;
		}
		k = o.indexOf('-');
		boolean timestamp = true;
		if (k != -1) {
			o = o.replaceFirst("-", "");
			timestamp = false;
		}
		xml.append(SystemXML.getObject(o, fo, items[1], "Base", timestamp, false, nosearch, true, true, true, true, true, true, false, historic, null, getTranslationsMap(items[2]), m_module));
		// Map
		xml.append(SystemXML.getMap("Domain_" + m_appcode + "_" + items[3], o, null, Integer.parseInt(items[4]), m_module));
		// Access function
		xml.append(SystemXML.getFunction(o + "-" + Character.toString(GrantCore.FUNCTION_READ), o, Character.toString(GrantCore.FUNCTION_READ), null, null, m_module));
		// With the read function above, four functions are created, named after the object plus
		// its rights letters: read, update, create+update and create+update+delete. Grant rights
		// below must match one of these suffixes.
		xml.append(SystemXML.getFunction(o + "-" + Character.toString(GrantCore.FUNCTION_UPDATE), o, Character.toString(GrantCore.FUNCTION_UPDATE), null, null, m_module));
		xml.append(SystemXML.getFunction(o + "-" + Character.toString(GrantCore.FUNCTION_CREATE) + Character.toString(GrantCore.FUNCTION_UPDATE), o, Character.toString(GrantCore.FUNCTION_CREATE) + Character.toString(GrantCore.FUNCTION_UPDATE), null, null, m_module));
		xml.append(SystemXML.getFunction(o + "-" + Character.toString(GrantCore.FUNCTION_CREATE) + Character.toString(GrantCore.FUNCTION_UPDATE) + Character.toString(GrantCore.FUNCTION_DELETE), o, Character.toString(GrantCore.FUNCTION_CREATE) + Character.toString(GrantCore.FUNCTION_UPDATE) + Character.toString(GrantCore.FUNCTION_DELETE), null, null, m_module));
		// Historic functions
		if (historic) {
			// A historic object also gets read and update functions on its "<name>Historic"
			// object, named with "-H" before the rights letter.
			xml.append(SystemXML.getFunction(o + "-H" + Character.toString(GrantCore.FUNCTION_READ), o + "Historic", Character.toString(GrantCore.FUNCTION_READ), null, null, m_module));
			xml.append(SystemXML.getFunction(o + "-H" + Character.toString(GrantCore.FUNCTION_UPDATE), o + "Historic", Character.toString(GrantCore.FUNCTION_UPDATE), null, null, m_module));
		}
		// Grants
		if (!"".equals(items[5])) {
			// Each grant is "group:rights". The function name "<name>-<rights>" is built from the
			// rights as given.
			String gs[] = items[5].split(",");
			for (int i = 0; i < gs.length; i++) {
				// Each entry must have the form group:rights.
				String g[] = gs[i].split(":");
				
				// Historic
				k = g[0].indexOf('!');
				// A group written with '!' also gets a historic function: the update one when its
				// rights contain the update letter, otherwise the read one.
				if (k != -1) {
					g[0] = g[0].replaceFirst("!", "");
					xml.append(SystemXML.getGrant(m_appcode + "_" + g[0], o + "-H" + (g[1].indexOf(GrantCore.FUNCTION_UPDATE) == -1 ? GrantCore.FUNCTION_READ : GrantCore.FUNCTION_UPDATE), true, m_module));
				}
				
				xml.append(SystemXML.getGrant(m_appcode + "_" + g[0], o + "-" + g[1], true, m_module));
			}
		}
		return xml.toString();
	}
	
	private String template(String items[]) throws Exception {
		// Takes the template name followed by one translation map per area.
		if (items.length < 2) throw new Exception("Invalid template statement");
		StringBuilder xml = new StringBuilder();
		// Template
		StringBuilder tmpl = new StringBuilder("<table>");
		// Areas are numbered from 1. For example, "Tpl;en:Head;en:Body" creates areas Tpl1 and
		// Tpl2 and a table with rows [AREA:1] and [AREA:2].
		for (int n = 1; n < items.length; n++) {
			xml.append(SystemXML.getFieldArea(items[0] + n, n, getTranslationsMap(items[n]), m_module));
			tmpl.append("<tr><td class=\"area\">[AREA:" + n + "]</td></tr>");
		}
		tmpl.append("</table>");
		xml.append(SystemXML.getTemplate(items[0], tmpl.toString(), m_module));
		// Link template to object
		ObjectXML obj = new ObjectXML("ObjectInternal", ObjectXML.ACTION_UPDATE);
		DataXML data = new DataXML();
		data.add("obo_name", items[0]);
		data.add("obo_template_id.tpl_name", items[0]);
		obj.addData(data);
		xml.append(obj.toString());
		return xml.toString();
	}

	private String listofvalues(String items[]) throws Exception {
		// Takes a list code, where a '*' marks a state model, plus a value code, translations and
		// an integer. With APP, "STATUS*;OPEN;en:Open;1" adds value OPEN to list APP_STATUS.
		// Because of the '*', it also adds a state OPEN labelled "State OPEN".
		if (items.length != 4) throw new Exception("Invalid list of values statement");
		int k = items[0].indexOf('*');
		boolean statemodel = false;
		if (k != -1) {
			// The star is removed from items[0] itself, so every code built below omits it.
			items[0] = items[0].replaceFirst("\\*", "");
			statemodel = true;
		}
		String lov = m_appcode + "_" + items[0];
		StringBuilder xml = new StringBuilder();
		xml.append(SystemXML.getListOfValue(lov, items[1], Integer.parseInt(items[3]), getTranslationsMap(items[2]), m_module));
		// State model
		if (statemodel) xml.append(SystemXML.getBPMState(m_appcode + "_" + items[0], items[1], "State " + items[1], true, m_module));
		return xml.toString();
	}

	private String statemodel(String items[]) throws Exception{
		// TODO
		return "";
	}
	private String fieldtype(String items[]) throws Exception {
		// Takes three fields with no count check. The two codes are used as given, without the
		// application-code prefix.
		return SystemXML.getFieldType(items[0], items[1], getTranslationsMap(items[2]), m_module);
	}
	private String field(String items[]) throws Exception{
		// TODO
		return "";
	}
	private String fieldstyle(String items[]) throws Exception{
		// TODO
		return "";
	}
	private String constraint(String items[]) throws Exception{
		// TODO
		return "";
	}
	private String action(String items[]) throws Exception{
		// TODO
		return "";
	}
	private String printtemplate(String items[]) throws Exception{
		// TODO
		return "";
	}

	private String crosstab(String items[]) throws Exception{
		// Takes an object, a code, a type of which only the first character is used, translations,
		// column, line and value axes, and optional groups. A '*' in the code hides the crosstab.
		// Each axis field is a comma list of "field:int:int" entries.
		if (items.length < 7) throw new Exception("Invalid cross table statement");	
		StringBuilder xml = new StringBuilder();
		String code = items[1];
		boolean visible = true;
		if(code.indexOf('*')!=-1){
			visible = false;
			code = code.replaceFirst("\\*", "");
		}
		// Grants apply only with exactly eight fields and a non-empty eighth; with more than eight
		// fields, none are created.
		boolean grantable = items.length == 8 && !"".equals(items[7]);
		// Named "<object>-<code>", for example "Order-BYMONTH".
		String crosstab = items[0] + "-" + code;
		xml.append(SystemXML.getCrosstab(crosstab, items[0], items[2].charAt(0), grantable, visible, getTranslationsMap(items[3]), m_module));
		// Columns are parsed even when the field is empty, unlike lines and values, so the column
		// field must hold at least one entry.
		String cs[] = items[4].split(",");
		for(int i = 0; i < cs.length; i++) {
			String a[] = cs[i].split(":");
			xml.append(SystemXML.getCrosstabAxis(crosstab, items[0], a[0], Integer.parseInt(a[1]), Crosstab.Axis.AXIS_COLUMN, Integer.parseInt(a[2]), m_module));
		}
		String ls[] = items[5].split(",");
		// An empty line or value field simply adds no axis of that kind.
		if(!"".equals(items[5])) {
			for(int i = 0; i < ls.length; i++) {
				String a[] = ls[i].split(":");
				xml.append(SystemXML.getCrosstabAxis(crosstab, items[0], a[0], Integer.parseInt(a[1]), Crosstab.Axis.AXIS_LINE, Integer.parseInt(a[2]), m_module));
			}
		}
		String vs[] = items[6].split(",");
		if(!"".equals(items[6])) {
			for(int i = 0; i < vs.length; i++) {
				String a[] = vs[i].split(":");
				xml.append(SystemXML.getCrosstabAxis(crosstab, items[0], a[0], Integer.parseInt(a[1]), Crosstab.Axis.AXIS_VALUE, Integer.parseInt(a[2]), m_module));
			}
		}
		//grants
		if (grantable) {
			String groups[] = items[7].split(",");
			for(int i = 0; i < groups.length; i++) {	
				// Group codes get the application-code prefix, but the crosstab name does not.
				xml.append(SystemXML.getCrosstabGroup(crosstab, m_appcode+"_"+groups[i],m_module));
			}
			
		}
		return xml.toString();
	}
	private String graph(String items[]) throws Exception{
		// TODO
		return "";
	}
	private String extobject(String items[]) throws Exception {
		// Takes a name, URL, target, function suffix, translations, domain code, integer for the
		// domain map, and groups. The URL and target are turned into an opening anchor tag.
		if (items.length != 8) throw new Exception("Invalid external object statement");
		StringBuilder xml = new StringBuilder();
		// External object
		xml.append(SystemXML.getExternalObject(items[0], "<a href=\"" + items[1] + "\" target=\"" + items[2] + "\">", getTranslationsMap(items[4]), m_module));
		// D Map selection
		xml.append(SystemXML.getMap("Domain_" + m_appcode + "_" + items[5], items[0], null, Integer.parseInt(items[6]), m_module));
		// Access function
		String function = m_appcode + "-" + items[3] + "-" + Character.toString(GrantCore.FUNCTION_READ);
		// With APP and suffix EXT, the read function is APP-EXT plus the read letter, and it is
		// granted to each listed group.
		xml.append(SystemXML.getFunction(function, items[0], Character.toString(GrantCore.FUNCTION_READ), null, null,m_module));
		// Grants
		if (!"".equals(items[7])) {
			String gs[] = items[7].split(",");
			for (int i = 0; i < gs.length; i++) {
				xml.append(SystemXML.getGrant(m_appcode + "_" + gs[i], function, true,m_module));
			}
		}
		return xml.toString();
	}
	private String shortcut(String items[]) throws Exception{
		// TODO
		return "";
	}
	private String  homepage(String items[]) throws Exception{
		// TODO
		return "";
	}
	private String  homepagezone(String items[]) throws Exception{
		// TODO
		return "";
	}
	private String  process(String items[]) throws Exception{
		// TODO
		return "";
	}
	private String  activity(String items[]) throws Exception{
		// TODO
		return "";
	}
	private String  transition(String items[]) throws Exception{
		// TODO
		return "";
	}
	private String  activitydata(String items[]) throws Exception{
		// TODO
		return "";
	}
}
