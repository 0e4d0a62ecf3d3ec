package com.lanvono.util;

import com.lanvono.util.tools.HTMLTool;
import com.lanvono.util.tools.HTTPTool;
import com.lanvono.util.tools.StringIntern;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Simplicité object print template management class
 */
public class PrintTemplate implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** Print template type (default generated HTML template) */
	public static final String TYPE_DEFAULT = "DEFAULT";

	/**	File type (binary document) */
	public static final String TYPE_FILE = "FILE";

	/**	Template type (text document) */
	public static final String TYPE_TMPL = "TMPL";

	/**	Method type (text document) */
	public static final String TYPE_METH = "METH";

	/** Print template usage for object */
	public static final char USAGE_OBJECT = 'O';

	/** Print template usage for list */
	public static final char USAGE_LIST = 'L';

	/** Print template usage for mailings */
	public static final char USAGE_MAILING = 'M';

	/** Print template usage for exports */
	public static final char USAGE_EXPORT = 'E';

	/** Print template usage for other use */
	public static final char USAGE_OTHER = 'X';

	/**
	 * Constructor
	 * @param object object (may be null if the template is not bound to a specific object)
	 * @param name print template name
	 * @param display print template label
	 * @param type print template type
	 * @param usage object, list, mailing, other
	 * @param method method name for TYPE_METH
	 * @param template template raw data
	 * @param docId document ID
	 * @param mimeType document MIME type
	 * @param fileName document file name
	 * @param grantable grantable template
	 * @param visible visible template
	 */
	public PrintTemplate(ObjectDB object, String name, String display, String type, String usage, String method, String template, String docId, String mimeType, String fileName, boolean grantable, char visible)
	{
		m_object = object;
		m_name = StringIntern.get(name);
		m_type = StringIntern.get(type);
		m_display = StringIntern.get(display);
		m_usage = StringIntern.get(usage);
		m_method = StringIntern.get(method);
		m_template = template;
		m_docId = StringIntern.get(docId);
		m_fileName = StringIntern.get(fileName);
		m_grantable = grantable;
		m_visible = visible;

		// An empty MIME type becomes text/html with the platform encoding, whatever the type.
		boolean noMime = Tool.isEmpty(mimeType);
		if (noMime && PrintTemplate.TYPE_DEFAULT.equals(type))
			m_mimeType = StringIntern.get(HTTPTool.getMimeTypeWithEncoding("text/html"));
		else
			m_mimeType = StringIntern.get(noMime ? HTTPTool.getMimeTypeWithEncoding("text/html") : mimeType);

		// Checks if the template encoding is found in the template
		// define the template encoding to the current value
		// if not default : text/html and Globals.getPlatformEncoding()
		m_encoding = StringIntern.get(Globals.getPlatformEncoding());
		// The DEFAULT type always keeps the platform encoding. Other types take the first
		// encoding="..." attribute, upper-cased. "encoding=\"" is 10 characters, so '<?xml ...
		// encoding="utf-8"?>' gives "UTF-8".
		if (!PrintTemplate.TYPE_DEFAULT.equals(type) && !Tool.isEmpty(m_template)) {
			int i = m_template.indexOf("encoding=\"");
			if (i != -1) {
				int j = m_template.indexOf('\"',i+10);
				m_encoding = StringIntern.get(m_template.substring(i+10,j).toUpperCase());
			}
		}

		// This runs last because it reads the name, usage and visibility set above to generate the
		// print actions on the object.
		setEnabled(true);
	}

	protected ObjectDB m_object = null;

	/**
	 * Get object
	 * @return object
	 */
	public ObjectDB getObject()
	{
		return m_object;
	}

	protected StringIntern m_name = null;

	/**
	 * Get print template name
	 * @return PrintTemplate name
	 */
	public String getName()
	{
		return m_name.getValue();
	}

	protected StringIntern m_display = null;

	/**
	 * Get print template display label
	 * @return print template display label
	 */
	public String getDisplay()
	{
		return m_display.getValue();
	}

	/**
	 * Get print template label
	 * @return PrintTemplate label
	 */
	public String getLabel() {
		return getDisplay();
	}

	protected StringIntern m_type = null;

	/**
	 * Get template type
	 * @return template type (DEFAULT, FILE, TMPL, METH)
	 */
	public String getType()
	{
		return m_type.getValue();
	}

	/** Print template usage */
	protected StringIntern m_usage = null;

	/**
	 * Get print template usage
	 * @return print template usage
	 */
	public String getUsage()
	{
		return m_usage.getValue();
	}

	/** Print template method name */
	protected StringIntern m_method = null;

	/**
	 * Get print template method name
	 * @return print template method name
	 */
	public String getMethod()
	{
		return m_method.getValue();
	}

	/**
	 * Get print template id
	 * @param name print template
	 * @param lang language
	 * @return template id
	 */
	public static String getPrintTemplateId(String name, String lang)
	{
		Grant g = Grant.getSystemAdmin();
		// Quotes are doubled before the value enters the literal. For example, O'Neil becomes
		// O''Neil.
		String sql = "select row_id from m_printtemplate where prt_name = '"+sqlQuote(name)+"' and prt_lang";
		String id = g.simpleQuery(sql+" = '"+sqlQuote(lang)+"'");
		// When there is no row for the exact language, the lookup falls back to the ANY, ENU or
		// FRA rows.
		if (Tool.isEmpty(id))
			id = g.simpleQuery(sql+" in ('ANY','ENU','FRA')");
		return id;
	}

	/**
	 * Escapes single quotes for use in an SQL string literal
	 * @param s value (may be null)
	 * @return escaped value
	 */
	private static String sqlQuote(String s)
	{
		return s == null ? null : s.replace("'", "''");
	}

	private boolean m_grantable = false;

	/**
	 * Is grantable ?
	 * @return true if the print template is grantable
	 */
	public boolean isGrantable() {
		return m_grantable;
	}
	
	/**
	 * Set apt to be granted
	 * @param b grantable flag
	 */
	public void setGrantable(boolean b)
	{
		m_grantable = b;
	}
	
	/** list granted group */
	private ArrayList<String> m_grantedGroups = null;
	
	/**
	 * Get granted groups
	 * @return grantedGroups
	 */
	public List<String> getGrantedGroups()
	{
		return m_grantedGroups;
	}
	
	/**
	 * add group to grantedGroups
	 * @param group group name
	 */
	public void addGrantedGroup(String group)
	{
		if (m_grantedGroups == null)
			m_grantedGroups = new ArrayList<>();
		m_grantedGroups.add(group);
	}
	
	/**
	 * remove group from granted groups
	 * @param group group name
	 */
	public void removeGrantedGroup(String group)
	{
		if (m_grantedGroups != null)
			m_grantedGroups.remove(group);
	}
	
	/**
	 * is granted in argument
	 * @param g grant
	 * @return true if the print template is granted to one of the user's groups
	 */
	public boolean isGranted(Grant g) {
		// If print list/ mailing not grantable return true
		if (!m_grantable || m_grantedGroups == null || g == null)
			return true;

		for (Map.Entry<String, GroupDB> entry : g.getResp().entrySet()) {
			String group = entry.getKey();
			if (this.m_grantedGroups.contains(group)) // if a group of the user is in the list return true
				return true;
		}

		return false;
	}

	/**
	 * Is for usage ?
	 * @return true if the print template is used for the given usage
	 */
	public boolean isForUsage(char usage)
	{
		// The usage string may hold several codes. For example, "OL" is for both object and list
		// usage.
		return getUsage().indexOf(usage)>=0;
	}

	/**
	 * Is for object usage ?
	 * @return print template used for the object view
	 */
	public boolean isForObjectUsage()
	{
		return isForUsage(PrintTemplate.USAGE_OBJECT);
	}

	/**
	 * Is for list usage ?
	 * @return print template used for the object list view
	 */
	public boolean isForListUsage()
	{
		return isForUsage(PrintTemplate.USAGE_LIST);
	}

	/**
	 * Is for mailing usage ?
	 * @return print template used for mailings
	 */
	public boolean isForMailingUsage()
	{
		return isForUsage(PrintTemplate.USAGE_MAILING);
	}

	/**
	 * Is for export usage ?
	 * @return print template used for exports
	 */
	public boolean isForExportUsage()
	{
		return isForUsage(PrintTemplate.USAGE_EXPORT);
	}

	/**
	 * Is for other usage ?
	 * @return print template used for other usage
	 */
	public boolean isForOtherUsage()
	{
		return isForUsage(PrintTemplate.USAGE_OTHER);
	}

	/** Print template enabled condition */
	protected boolean m_enabled = true;

	/**
	 * Is enabled ?
	 * @return true if the print template is enabled
	 */
	public boolean isEnabled()
	{
		return m_enabled;
	}

	/**
	 * Set enabled
	 * @param enabled enabled flag
	 */
	public void setEnabled(boolean enabled)
	{
		m_enabled = enabled;
		if (m_object==null)
			return;

		// A hidden template ('H') generates no action.
		if (!isVisible())
			return;

		Grant g = m_object.getGrant();
		// Visibility 'P' marks the template as a plus action. An existing explicit action with the
		// same plus flag suppresses the generated default.
		boolean plus = getVisibility()=='P';
		// On responsive views the explicit actions are not checked, so the default actions are
		// always generated.
		if (!g.isResponsive()) { // Don't disable print template for responsive view
			// In case of explicit exclusive print actions, the default print actions are not activated
			if (isForListUsage()) {
				List<Action> v = g.getActions(m_object.getName(), "printlist_");
				if (v != null)
					for (Action a : v)
						if (a.isPlus() && plus || !a.isPlus() && !plus)
							return;
			}
			if (isForMailingUsage()) {
				List<Action> v = g.getActions(m_object.getName(), "mailing_");
				if (v != null)
					for (Action a : v)
						if (a.isPlus() && plus || !a.isPlus() && !plus)
							return;
			}
			if (isForObjectUsage()) {
				List<Action> v = g.getActions(m_object.getName(), "print_");
				if (v != null)
					for (Action a : v)
						if (a.isPlus() && plus || !a.isPlus() && !plus)
							return;
			}
		}

		// A template with both list and mailing usage gets one action, named, iconed and labelled
		// as a list print.
		if (isForListUsage() || isForMailingUsage()) {
			String name = (isForListUsage() ? "printlist_" : "mailing_") + getName();
			String icon = isForListUsage() ? "printer" : "mailing";
			String label = isForListUsage() ? g.T("PRINTLIST") : g.T("MAILING");
			m_object.genAction(name, Action.ACTION_LIST, label, icon, 60, enabled, plus, Action.LIST_COUNT_SEL_OR_ALL);
		}

		if (isForObjectUsage()) {
			String name = "print_" + getName();
			m_object.genAction(name, Action.ACTION_FORM, g.T("PRINT"), "printer", 60, enabled, plus, Action.LIST_COUNT_NONE);
		}
	}
	
	public boolean isVisible()
	{
		return m_visible != 'H';
	}
	
	protected char m_visible = 'A';
	
	
	public char getVisibility()
	{
		return m_visible;
	}
	
	public void setVisible(boolean b)
	{
		setVisible(b ? 'A' : 'H');
	}

	public void setVisible(char vis)
	{
		m_visible = vis;
		// Re-runs action generation so the object's actions follow the new visibility.
		setEnabled(m_enabled);
	}
	
	/** Template document ID */
	protected StringIntern m_docId = null;

	/**
	 * Get document ID
	 * @return document ID
	 */
	public String getDocId()
	{
		return m_docId.getValue();
	}

	/**
	 * Load document
	 * @param g grant
	 * @return document
	 */
	public DocumentDB getDocument(Grant g)
	{
		return DocumentDB.getDocument(getDocId(), g);
	}
	
	/**
	 * Set document ID
	 * @param docId document ID
	 */
	public void setDocId(String docId)
	{
		m_docId = StringIntern.get(docId);
	}

	/** Actual template */
	protected String m_template = null;

	/**
	 * Get actual template
	 * @param g unused
	 * @return actual template text/html
	 */
	@Deprecated
	public String getTemplate(Grant g)
	{
		AppLog.deprecation(getClass(), "getTemplate(Grant g)", "getTemplate()", false);
		return getTemplate();
	}

	/**
	 * Get actual template
	 * @return actual template text/html
	 */
	public String getTemplate()
	{
		// A document id takes precedence over the inline template.
		if (!Tool.isEmpty(getDocId()))
			return DocumentDB.toString(getDocId());

		// The default template is generated on first use and cached in m_template. If generation
		// fails, the error is logged and the cached value stays unset.
		if (Tool.isEmpty(m_template) && PrintTemplate.TYPE_DEFAULT.equals(getType())) {
			try {
				m_template = PrintTemplate.generateDefaultTemplate(m_object);
			} catch(Exception e) {
				AppLog.log("ECORED0001", getClass(), "getTemplate", "PrintTemplate definition error for object " + m_object.getName() + " (print template name " + getName() + ")", e);
			}
		}

		return m_template;
	}

	/**
	 * Set actual template
	 * @param template actual template text/html
	 */
	public void setTemplate(String template)
	{
		m_template = template;
	}

	/** Mime Type */
	protected StringIntern m_mimeType = null;

	/**
	 * Get template MIME type
	 * @return template mime type
	 */
	@Deprecated
	public String getMimeType() {
		return getMIMEType();
	}

	/**
	 * Get template MIME type
	 * @return template mime type
	 */
	public String getMIMEType() {
		return m_mimeType.getValue();
	}

	/**
	 * Set mime type
	 * @param mimeType mime type
	 */
	@Deprecated
	public void setMimeType(String mimeType) {
		setMIMEType(mimeType);
	}

	/**
	 * Set mime type
	 * @param mimeType mime type
	 */
	public void setMIMEType(String mimeType) {
		m_mimeType = StringIntern.get(mimeType);
	}

	/** File name */
	protected StringIntern m_fileName = null;

	/**
	 * Get template file name
	 * @return template file name
	 */
	public String getFilename()
	{
		return m_fileName.getValue();
	}

	/**
	 * Set template file name
	 * @param filename template file name
	 */
	public void setFilename(String filename)
	{
		m_fileName = StringIntern.get(filename);
	}

	/**	Template encoding */
	protected StringIntern m_encoding = null;

	/**
	 * Generate default subtemplate
	 * @param obj
	 * @return subtemplate
	 * @throws Exception
	 */
	public static String generateDefaultSubTemplate(ObjectDB obj) throws Exception
	{
		List<Link> links = obj.getLinks();
		StringBuilder tmpl = new StringBuilder();
		for (int i=0; i<links.size(); i++) {
			Link link = links.get(i);
			// Only links whose object the grant can access and reference are printed. A link to
			// the same object reuses obj rather than a new instance.
			if (obj.getGrant().accessObject(link.getObjectName()) && obj.canReference(link.getObjectName(), link.getFieldName())) {
				tmpl.append("<p class=\"printtitle2\">[LABEL:" + link.getObjectName() + "]</p>");
				ObjectDB subobj = link.getObjectName().equals(obj.getName()) ? obj : obj.getGrant().getObject("print_" + link.getObjectName(), link.getObjectName());
				List<ObjectField> $subobjFields = subobj.getFields();
				StringBuilder $subtmpltitles = new StringBuilder();
				StringBuilder $subtmpl = new StringBuilder();
				for(int j = 0; j < $subobjFields.size(); j++) {
					ObjectField field = $subobjFields.get(j);
					// Document fields are left out of the sub-object tables.
					if (subobj.isFieldVisible(field, true, true) && !field.isDocument()) {
						$subtmpltitles.append("<td class=\"printheadfieldname\"><p class=\"printheadfieldname\">[LABEL:" + link.getObjectName() + ":" + field.getInput() + "]</p></td>");
						$subtmpl.append("<td class=\"printlistfield\"><p class=\"printlistfield\">[VALUE:" + field.getInput() + "]&nbsp;</p></td>");
					}
				}
				tmpl.append("<table class=\"print\">");
				tmpl.append("<tr>" + $subtmpltitles + "</tr>");
				// The [BEGIN:obj:field]...[END:obj] block is expanded by fillTemplate into one
				// table row per linked record.
				tmpl.append("[BEGIN:" + link.getObjectName() + ":" + link.getFieldName() + "]");
				tmpl.append("<tr>" + $subtmpl + "</tr>");
				tmpl.append("[END:" + link.getObjectName() + "]");
				tmpl.append("</table>");
			}
		}
		return tmpl.toString();
	}

	public static String generateDefaultTemplate(ObjectDB obj) throws Exception
	{
		StringBuilder tmpl = new StringBuilder("<!DOCTYPE html>\n");
		tmpl.append("<html>\n");
		tmpl.append("<body>\n");
		// [BEGIN]/[END] around the body let a list print repeat the whole record for each row.
		tmpl.append("[BEGIN]");
		tmpl.append("<p class=\"printtitle1\">[LABEL:" + obj.getName() + "]</p>");
		tmpl.append("<table class=\"print\">");
		List<ObjectField> fields = obj.getFields();
		for (int i=0; i<fields.size(); i++) {
			ObjectField field = fields.get(i);
			if (obj.isFieldVisible(field, true, false)) {
				// Non-referenced fields that are required or part of the functional id get the
				// extra printrequired class.
				tmpl.append("<tr><td class=\"printfieldname\"><p class=\""+((!field.isReferenced() && (field.isFunctId() || field.isRequired())) ?"printrequired ":"")+"printfieldname\">[LABEL:"+ obj.getName() + ":" + field.getInput() + "]</p></td>");
				tmpl.append("<td class=\"printfield\"><p class=\"printfield\">[VALUE:" + field.getInput() + "]&nbsp;</p></tr>");
			}
		}
		tmpl.append("</table>");
		tmpl.append(generateDefaultSubTemplate(obj));
		tmpl.append("[END]");
		tmpl.append("\n</body>\n");
		tmpl.append("</html>");
		return tmpl.toString();
	}

	/** Resources types */
	public static final String[] RESOURCES_TYPES = { "HTML", "CSS", "JS", "MD", "IMG", "ICO" };

	/**
	 * Substitute resources
	 * @param template template
	 * @param obj object
	 * @return template
	 * @throws Exception
	 */
	public static String substituteResources(String template, ObjectDB obj) throws Exception
	{
		for (int i = 0; i < PrintTemplate.RESOURCES_TYPES.length; i++) {
			String type = PrintTemplate.RESOURCES_TYPES[i];
			boolean img = "IMG".equals(type) || "ICO".equals(type);
			for (int idx = template.indexOf("[" + type + "RESOURCE:"); idx >= 0; idx = template.indexOf("[" + type + "RESOURCE:", idx + 1)) {
				int j = template.indexOf("]", idx);
				// The tag prefix "[" + type + "RESOURCE:" is 10 + type length characters. For
				// example, "[CSSRESOURCE:main]" gives the code "main".
				String code = template.substring(idx + 10 + type.length(), j);
				Resource res = null;
				byte[] val = null;
				try {
					// The object-scoped resource is tried first, then the unscoped one. A missing
					// resource or a load failure replaces the tag with an empty string.
					res = obj.getGrant().getResource(type, code, "ObjectInternal", obj.getId());
					// Falls back to the resource without object scope
					if (res == null)
						res = obj.getGrant().getResource(type, code);
					if (res != null)
						val = res.getDocumentContent(obj.getGrant());
				} catch (Exception e) { AppLog.error(PrintTemplate.class, "substituteResources", "Unable to substitute resource " + code, e, obj.getGrant()); }
				// Images and icons are inlined as data URLs; other resources are inserted as text.
				String v = (res != null && val != null) ? img ? HTMLTool.getDataURL(res.getType(), val) : new String(val) : "";
				template = template.substring(0, idx) + v + template.substring(j + 1);
			}
		}
		return template;
	}

	/**
	 * Translates text for current encoding
	 * @param template template
	 * @param encoding current encoding
	 * @param g grant
	 * @return filled template
	 * @throws Exception
	 */
	public static String substituteTexts(String template, String encoding, Grant g) throws Exception
	{
		for (int idx = template.indexOf("[TEXT:"); idx >= 0; idx = template.indexOf("[TEXT:", idx + 1)) {
			int j = template.indexOf("]", idx);
			String code = template.substring(idx + 6, j);
			String val = g.T(code);
			// When the template encoding differs from the platform one, the text is re-encoded. A
			// conversion failure leaves the value unchanged.
			if (!encoding.equals(Globals.getPlatformEncoding())) {
				try {
					val = new String(val.getBytes(encoding));
				} catch (Exception e) {}
			}
			template = template.substring(0, idx) + val + template.substring(j + 1);
		}

		return template;
	}

	/**
	 * Translates labels for current encoding
	 * @param template template
	 * @param encoding current encoding
	 * @param obj current object
	 * @return filled template
	 * @throws Exception
	 */
	public static String substituteLabels(String template, String encoding, ObjectDB obj) throws Exception
	{
		int idx = template.indexOf("[LABEL:");
		while(idx != -1) {
			// Because the substring starts after '[', part 0 is always "LABEL". For example,
			// "[LABEL:User:usr_login]" takes the field of User, while "[LABEL:usr_login]" takes it
			// from obj.
			String label = template.substring(idx + 1, template.indexOf("]", idx));
			String[] labelparams = label.split(":");
			if(labelparams.length < 2) {
				idx = template.indexOf("[LABEL:", idx + 1);
				continue;
			}
			String objname = labelparams.length >= 3 ? labelparams[1] : obj.getName();
			String fieldname = labelparams.length >= 3 ? labelparams[2] : labelparams[1];
			String val = "";
			// An object the grant cannot access yields an empty label. The value is HTML-escaped
			// before insertion.
			if(obj.getGrant().accessObject(objname)) {
				ObjectDB o;
				if (objname.equals(obj.getName()))
					o = obj;
				else
					o = obj.getGrant().getObject("print_"+objname, objname);
				if (fieldname == null)
					val = o.getDisplay();
				else {
					ObjectField f = o.getField(fieldname);
					val = (f == null ? "" : f.getDisplay());
				}
			}
			if (!encoding.equals(Globals.getPlatformEncoding())) {
				try {
					val = new String(val.getBytes(encoding));
				} catch (Exception e) {}
			}
			template = template.replaceFirst("\\[" + label + "\\]", Matcher.quoteReplacement(Tool.toHTML(val)));
			idx = template.indexOf("[LABEL:");
		}

		return template;
	}

	/**
	 * Translates filters for current encoding
	 * @param template template
	 * @param encoding current encoding
	 * @param obj current object
	 * @return filled template
	 * @throws Exception
	 */
	public static String substituteFilters(String template, String encoding, ObjectDB obj) throws Exception
	{
		int idx = template.indexOf("[FILTER:");
		while(idx != -1) {
			String filter = template.substring(idx + 1, template.indexOf("]", idx));
			String[] labelparams = filter.split(":");
			// "[FILTER:obj:field]" reads the field of obj, while "[FILTER:field]" takes it from obj;
			// an object without access yields an empty value.
			String objname = labelparams.length >= 3 ? labelparams[1] : obj.getName();
			String fieldname = labelparams.length >= 3 ? labelparams[2] : labelparams[1];
			String val = "";
			if(obj.getGrant().accessObject(objname)) {
				ObjectDB o;
				if (objname.equals(obj.getName()))
					o = obj;
				else
					o = obj.getGrant().getObject("print_"+objname, objname);
				val = o.getField(fieldname).getFilter();
			}

			if (!encoding.equals(Globals.getPlatformEncoding())) {
				try {
					val = new String(val.getBytes(encoding));
				} catch (Exception e) {}
			}
			template = template.replaceFirst("\\[" + filter + "\\]", Matcher.quoteReplacement(Tool.toHTML(val)));
			idx = template.indexOf("[FILTER:");
		}

		return template;
	}

	/**
	 * Substitutes [EXPRESSIONS]
	 * @param template template
	 * @param encoding encoding to translates
	 * @param obj object on wich expression ir parsed
	 * @param row_id row ID to select before parsing (may be null)
	 *
	 * @return filled template
	 */
	public static String subsituteExprs(String template, String encoding, ObjectDB obj, String row_id)
	{
		// select row in object instance
		if (row_id != null)
			obj.select(row_id);

		// The object is selected first so that expressions see that record. Text between tags is
		// copied verbatim, and an expression that fails contributes nothing.
		int idx1 = template.indexOf("[EXPR:");
		StringBuilder tmp = new StringBuilder();
		tmp.append(template.substring(0,idx1));
		while(idx1 != -1) {
			int idx2 = template.indexOf("]",idx1);
			String expr = template.substring(idx1+6,idx2);
			try {
				Object res = obj.evalExpression(expr,ObjectCore.CONTEXT_PRINTTMPL);
				if (res instanceof String) {
					if (!encoding.equals(Globals.getPlatformEncoding())) {
						try {
							res = new String(((String) res).getBytes(encoding));
						} catch (Exception e) {}
					}
					tmp.append(res);
				} else
					tmp.append(res.toString());
			} catch(Exception e) {
				AppLog.log("ECORED0001", PrintTemplate.class, "subsituteExprs", "Error parsing expression: " + expr + " for object " + obj.getName() + " (row id : " + row_id + ")", e, obj.getGrant());
			}
			idx1 = template.indexOf("[EXPR:",idx2+1);
			if (idx1 != -1)
				tmp.append(template.substring(idx2+1,idx1));
			else
				tmp.append(template.substring(idx2+1));
		}
		return tmp.toString();
	}

	/**
	 * Substitutes [FIELD]...
	 * @param template template
	 * @param encoding current template encoding
	 * @param obj object
	 * @param row object line
	 * @return filled template
	 */
	public static String substituteFields(String template, String encoding, ObjectDB obj, String[] row)
	{
		String tmp = new String(template);

		// select row in object instance
		if (!Tool.isEmpty(row))
			obj.setValues(row);

		List<ObjectField> fields = obj.getFields();
		for (int i=0; i<fields.size(); i++) {
			ObjectField field = fields.get(i);
			// Tokens are tried from the most specific name to the bare [input] form, and only the
			// first one found for a field is replaced. With a null row the tokens are left in the
			// template.
			String token = "[VALUE:" + field.getFullInput() + "]";
			int idx1 = tmp.indexOf(token);
			if (idx1 < 0) {
				token = "[VALUE:" + field.getInput() + "]";
				idx1 = tmp.indexOf(token);
			}
			if (idx1 < 0) {
				token = "[VALUE:" + field.getName() + "]";
				idx1 = tmp.indexOf(token);
			}
			if (idx1 < 0) {
				token = "["+field.getInput()+"]";
				idx1 = tmp.indexOf(token);
			}
			if (idx1 >= 0 && row != null) {
				String val = row[field.getIndex(obj)];

				// Depending on the type of field we replace the contents of the tag
				// by the value of the field corresponding to the current line

				if (field.getType()==ObjectField.TYPE_ENUM && val!=null && !"".equals(val)) {
					ListOfValues lov = obj.getGrant().getListOfValues(field.getListName());
					val = lov.getValue(field.getListName(), val);
					if (val == null)
						val = field.getValue(); // To avoid error
				} else if (field.getType()==ObjectField.TYPE_ENUM_MULTI && val!=null && !"".equals(val)) {
					// Multi-valued codes separated by ';' become their labels joined by " / ", and
					// the trailing separator is cut. For example, "A;B" gives "labelA / labelB".
					// Unknown codes are skipped.
					String[] mv = val.split(";");
					String lib = "";
					for(int k=0; k< mv.length; k++) {
						EnumItem item = field.getList().getItem(mv[k], true);
						if(item != null)
							lib += item.getValue() + " / ";
					}
					if(lib.length() > 2)
						lib = lib.substring(0, lib.length() - 3);
					val = lib;
				} else if (field.getType()==ObjectField.TYPE_BOOLEAN && val!=null && !"".equals(val)) {
					// Only "1" is rendered as the YES text; any other non-empty value gives NO.
					val = obj.getGrant().T("1".equals(val) ? "YES" : "NO");
				} else if (field.getType()==ObjectField.TYPE_DOC && val!=null && !"".equals(val)) {
					val = obj.getFileName(val);
				} else if (field.getType()==ObjectField.TYPE_HTML) {
					// Password values are left as is
				// If an image field is requested we replace the default value by
				// the binary coded in Base 64
				} else if (field.getType()!=ObjectField.TYPE_DOC && field.getType()!=ObjectField.TYPE_IMAGE) {
						val = Tool.toHTML(obj.convertServiceToGui(field, val));
				} else { // Image or signature
					try {
						if (Tool.isEmpty(val))
							val = field.getType()==ObjectField.TYPE_DOC ? "data:null" : "data:image/gif;base64,R0lGODlhAQABAAAAACH5BAEKAAEALAAAAAABAAEAAAICTAEAOw==";
						else {
							DocumentDB doc = DocumentDB.getDocument(val, obj.getGrant());
							val = doc!=null ? HTMLTool.getDataURL(doc.getMIME(), doc.getBytes(true)) : field.getType()==ObjectField.TYPE_DOC ? "data:null" : "data:image/gif;base64,R0lGODlhAQABAAAAACH5BAEKAAEALAAAAAABAAEAAAICTAEAOw==";
						}
					} catch(Exception e) {
						AppLog.warning(PrintTemplate.class, "substituteFields", "Unable to substitute data URL for image field " + field.getFullInput() + " in object " + obj.getName(), e, obj.getGrant());
					}
				}
				// Types 17 and 20 hold data URLs, so they are not re-encoded.
				if (!encoding.equals(Globals.getPlatformEncoding()) && field.getType() != ObjectField.TYPE_DOC && field.getType() != ObjectField.TYPE_IMAGE) {
					try {
						val = new String(val.getBytes(encoding));
					} catch (Exception e) {}
				}
				tmp = Tool.replaceText(tmp,token,val);
			}
		}

		// Post evaluate the [EXPRs]
		if (tmp.indexOf("[EXPR:")!=-1)
			return PrintTemplate.subsituteExprs(tmp,encoding, obj, row != null ? row[0] : null);

		return tmp.toString();
	}

	/**
	 * Substitutes the keyword [DIRECTURL] of a given text
	 *
	 * @param text, text in which the URL must be evaluated
	 * @param obj, object on which the URL is generated
	 * @return text with URL replaced
	 */
	public static String substituteDirectURL(String text, ObjectDB obj) {
		return (text != null && obj != null) ? text.replace("[DIRECTURL]", HTMLTool.getDirectURL(obj, true)) : "";
	}

	/**
	 * Fill template with list
	 * @param obj object
	 * @param template template
	 * @param rows object selected rows
	 * @return filled template
	 * @throws Exception
	 */
	protected String fillTemplate(ObjectDB obj, String template, List<String[]> rows) throws Exception
	{
		synchronized (once4Each) {
			once4Each.clear();
			return fillTemplate(obj, template, m_encoding.getValue(),rows);
		}
	}

	/**
	 * Fill template with list
	 * @param obj object
	 * @param template template
	 * @param encoding current template encoding
	 * @param rows object selected rows
	 * @return filled template
	 * @throws Exception
	 */
	public static String fillTemplate(ObjectDB obj, String template, String encoding, List<String[]> rows) throws Exception
	{
		// Find first [BEGIN] tag
		int idx1 = template.indexOf("[BEGIN]");
		// Without a [BEGIN]/[END] pair the template is returned unfilled, and [EXPR:] tags are not
		// evaluated.
		if (idx1 < 0)
			return template; // Nothing to do
		int idx2 = template.indexOf("[END]",idx1<0?0:idx1); // Find first [END] tag
		if (idx2 < 0)
			return template;  // Nothing to do

		// Get repeated template
		String repeatTemplate = template.substring(idx1+7,idx2);

		// Build list template
		StringBuilder tmpl = new StringBuilder(template.substring(0,idx1));
		for (int i=0; i<rows.size(); i++)
			tmpl.append(fillTemplate(obj, repeatTemplate, encoding, rows.get(i)));
		tmpl.append(template.substring(idx2+5));

		// Post evaluate the [EXPRs]
		if (tmpl.indexOf("[EXPR:")!=-1)
			return PrintTemplate.subsituteExprs(tmpl.toString(), encoding, obj, null);

		return tmpl.toString();
	}

	/**
	 * Holds the filled content of each [BEGIN_ONCE_FOR_EACH] group, keyed by the tag's field list
	 * followed by that record's values. A key that is already present makes later records append
	 * to the stored content instead of emitting the group again. The map is static, so its entries
	 * are shared across calls and kept after a fill returns.
	 */
	static Map<String, String> once4Each = new HashMap<>();
	

	/**
	 * Fill template with current object
	 * @param obj object
	 * @param template template
	 * @param row line values
	 * @return filled template
	 * @throws Exception
	 */
	protected String fillTemplate(ObjectDB obj, String template, String[] row) throws Exception
	{
		synchronized (once4Each) {
			once4Each.clear();
			return fillTemplate(obj, template, m_encoding.getValue(), row);
		}
	}

	/**
	 * Fill template with current object
	 * @param obj object
	 * @param template template
	 * @param encoding template encoding
	 * @param row line values
	 * @return filled template
	 * @throws Exception
	 */
	public static String fillTemplate(ObjectDB obj, String template, String encoding, String[] row) throws Exception
	{
		// Substitutes repeated values in the current record
		int nmax = 0; // Avoid infinite loop: exit after 1000 sub-objects
		int idx1;
		// Each pass expands the first [BEGIN:...] tag. The counter caps the loop at 1000 passes so
		// that a tag that stays in the template cannot loop forever. Accepted forms are
		// [BEGIN:obj], [BEGIN:obj:field], [BEGIN:obj:condition] and [BEGIN:obj:field:conditions],
		// with conditions separated by commas.
		while(nmax++ < 1000 && (idx1 = template.indexOf("[BEGIN:")) != -1) {
			String subobjname = "";
			String subobjid = "";
			String flt = "";
			String[] filters = null;

			int tmpidx1 = template.indexOf(":", idx1);
			int tmpidx2 = template.indexOf("]", tmpidx1);
			String o = template.substring(tmpidx1+1,tmpidx2);
			String[] ot = o.split(":");

			if (ot.length==0)
				continue;
			if (ot.length==1)
				subobjname = ot[0];
			if (ot.length==2) {
				subobjname = ot[0];
				// Sub object id OR filter ?
				if(ot[1].indexOf('=') >= 1 || ot[1].toUpperCase().indexOf(" IN ") >= 0 || ot[1].toUpperCase().indexOf(" BETWEEN ") >= 0 || ot[1].toUpperCase().indexOf(" IS ") >= 0 || ot[1].toUpperCase().indexOf(" > ") >= 0 || ot[1].toUpperCase().indexOf(" < ") >= 0) {
					// Filter Sub Object
					filters = ot[1].split(",");
					flt = ot[1];
				} else // Sub Object Id
					subobjid = ot[1];
			}
			if (ot.length >2) {
				subobjname = ot[0];
				subobjid = ot[1];
				filters = ot[2].split(",");
				flt = ot[2];
			}

			int idx2 = template.indexOf("[END:"+subobjname+"]",idx1);
			String subtemplate = idx2==-1 ? "" : template.substring(tmpidx2+1,idx2);
			if (!obj.getGrant().accessObject(subobjname)) {
				template = template.substring(0,idx1) + template.substring(idx2==-1 ? tmpidx2+1 : idx2+6+subobjname.length());
				continue;
			}
			ObjectDB subobj = obj.getGrant().getObject("print_"+subobjname, subobjname);

			// Stores the current selected parent in the sub object processes
			ObjectDB.storeParentContext("print_", obj, subobjname, subobjid, row);

			subobj.resetFilters();
			// Look for subobjid filed
			ObjectField f = subobj.getField(subobjid, false);
			if (f != null || "".equals(subobjid)) {
				if (!"".equals(subobjid))
					f.setFilter(row[0]);
				// Filters on et filds from sub object
				if (filters != null) {
					for (int i = 0; i < filters.length; i++) {
						String[] filter = null; // separator : '=' or <' or '>'
						// The two-character operators are tested before the bare '=', '<' and '>'.
						// Otherwise "a=>5" would split on '=' and give a value of ">5" without the
						// operator. The operator is put back in front of the value, so "a=>5"
						// becomes name "a" and value " =>5".
						if (filters[i].indexOf("=>") > -1) { // '>X and <Y'
							filter = filters[i].split("=>");
							filter[1] = " =>" + filter[1];
						} else if (filters[i].indexOf("=<") > -1) { // '>X and <Y'
							filter = filters[i].split("=<");
							filter[1] = " =<" + filter[1];
						} else if (filters[i].indexOf('=') > -1) {
							filter = filters[i].split("=");
						} else if (filters[i].indexOf('<') > -1) {
							filter = filters[i].split("<");
							filter[1] = " <" + filter[1];
						} else if (filters[i].indexOf('>') > -1) {
							filter = filters[i].split(">");
							filter[1] = " >" + filter[1];
						} else if (filters[i].toUpperCase().indexOf(" NOT IN") > -1) { // Not in a liste
							filters[i] = filters[i].replace(" not in ", " NOT IN ");
							filter = filters[i].split(" NOT IN");
							filter[1] = " NOT IN" + filter[1].replace(";", ",");
						} else if (filters[i].toUpperCase().indexOf(" IN") > -1) { // In a list
							filters[i] = filters[i].replace(" in ", " IN ");
							filter = filters[i].split(" IN");
							filter[1] = " IN" + filter[1].replace(";", ",");
						} else if (filters[i].toUpperCase().indexOf(" IS ") > -1) {
							filters[i] = filters[i].replace(" is ", " IS ");
							filter = filters[i].split(" IS");
							filter[1] = " IS" + filter[1];
						} else if (filters[i].toUpperCase().indexOf(" BETWEEN ") > -1) {
							filters[i] = filters[i].replace(" between ", " BETWEEN ");
							filter = filters[i].split(" BETWEEN");
							filter[1] = " BETWEEN" + filter[1];
						}
						if (filter != null && filter.length == 2) {
							String filtername = filter[0].trim();
							String filtervalue = filter[1].trim();

							// Transformation of the "BETWEEN AND" to a search ">& <"
							if (filtervalue.toUpperCase().indexOf("BETWEEN") > -1) {

								String[] between = filtervalue.substring(filtervalue.toUpperCase().indexOf("BETWEEN") + 7).trim().split("(?i)\\s+(AND\\s+)?");
								if (between.length == 2) {

									switch (subobj.getField(filtername).getType()) {
									case ObjectField.TYPE_FLOAT:
									case ObjectField.TYPE_BIGDECIMAL:
										subobj.setFieldFilter(filtername, " >= " + between[0] + " and <= " + between[1]);
										break;
									case ObjectField.TYPE_DATE:
										subobj.getField(filtername).setFilterDateMin(between[0]);
										subobj.getField(filtername).setFilterDateMax(between[1]);
										break;
									case ObjectField.TYPE_DATETIME:
										subobj.getField(filtername).setFilterDateMin(between[0]);
										subobj.getField(filtername).setFilterDateMax(between[1]);
										break;
									case ObjectField.TYPE_TIME:
										subobj.getField(filtername).setFilterDateMin(between[0]);
										subobj.getField(filtername).setFilterDateMax(between[1]);
										break;
									default:
										subobj.setFieldFilter(filtername, " >= " + between[0] + " and <= " + between[1]);
										break;
									}
								}

								// Transformation of a filter with current_year to a between min and max current year
							} else if (filtervalue.toUpperCase().indexOf("CURRENTYEAR") > -1) {
								// Calculate the current year
								GregorianCalendar cal = new GregorianCalendar();
								cal.setTime(new Date());
								filtervalue = Integer.toString(cal.get(GregorianCalendar.YEAR));
								if (filtername.indexOf(';') > -1) {
									String[] fields = filtername.split(";");
									if (fields.length == 2) {
										subobj.getField(fields[0]).setFilterDateMax("" + filtervalue + "-12-31 OR IS NULL");
										subobj.getField(fields[1]).setFilterDateMin("" + filtervalue + "-01-01 OR IS NULL");
									}
								} else {
									subobj.getField(filtername).setFilterDateMin("" + filtervalue + "-01-01");
									subobj.getField(filtername).setFilterDateMax("" + filtervalue + "-12-31");
								}

								// Transformation of a filter with YEAR(field) to a between min and max current year defined by the field date
							} else if(filtervalue.toUpperCase().indexOf("YEAR") > -1) {
								// "YEAR(" is 5 characters, so fld is the parent field named
								// between the parentheses. For example, "YEAR(ord_date)" reads the
								// year from the parent's ord_date.
								int idx1_l = filtervalue.toUpperCase().indexOf("YEAR(");
								int idx2_l = filtervalue.indexOf(')');
								String fld = filtervalue.substring(idx1_l+5,idx2_l);
								// Calculate the year of the field date
								GregorianCalendar cal = new GregorianCalendar();
								cal.setTime(obj.getField(fld).getDate());
								filtervalue = Integer.toString(cal.get(GregorianCalendar.YEAR));
								if (filtername.indexOf(';') > -1) {
									String[] fields = filtername.split(";");
									if (fields.length == 2) {
										subobj.getField(fields[0]).setFilterDateMax("" + filtervalue + "-12-31 OR IS NULL");
										subobj.getField(fields[1]).setFilterDateMin("" + filtervalue + "-01-01 OR IS NULL");
									}
								} else {
									subobj.getField(filtername).setFilterDateMin("" + filtervalue + "-01-01");
									subobj.getField(filtername).setFilterDateMax("" + filtervalue + "-12-31");
								}

							} else
								subobj.setFieldFilter(filtername, filtervalue);
						}
					}
				}

				// Gestion of the [BEGIN_ONCE_FOR_EACH: tags
				// Sets the ordering fields BEGIN_ONCE_FOR_EACH
				int idxOrder = subtemplate.indexOf("[BEGIN_ONCE_FOR_EACH");
				int order = 1;
				int idxOrderTmpidx2 = 0;
				if (idxOrder != -1)
					subobj.resetOrders();
				while (idxOrder != -1) {
					if (isForEachValidForBegin(subtemplate, idxOrder)) {
						int idxOrderTmpidx1 = subtemplate.indexOf(":", idxOrder);
						idxOrderTmpidx2 = subtemplate.indexOf("]", idxOrderTmpidx1);
						String key = subtemplate.substring(idxOrderTmpidx1 + 1, idxOrderTmpidx2);
						String[] keys = key.split(":");
						for (int k = 0; k < keys.length; k++)
							if (subobj.getField(keys[k]) != null)
								subobj.setFieldOrder(keys[k], order++);
					} else
						idxOrderTmpidx2 = idxOrder + 1;
					// Searches the next occurrence of [BEGIN_ONCE_FOR_EACH
					idxOrder = subtemplate.indexOf("[BEGIN_ONCE_FOR_EACH", idxOrderTmpidx2+1);
				}
				List<String[]> subrows = subobj.search(false);

				// Supports the [BEGIN_ONCE] tag in case of a condenser printing
				// (a [BEGIN]...[END] print is transformed into a pseudo list print
				// template at runtime)
				String once = "";
				// [BEGIN_ONCE]...[END_ONCE] is filled once with no row. It is swapped for a
				// [ZZZ_ONCE_ZZZ] marker before the per-row loop, so the content is not repeated
				// for each row. "[BEGIN_ONCE]" is 12 characters and "[END_ONCE]" is 10.
				int onceidx1 = subtemplate.indexOf("[BEGIN_ONCE]");
				if (onceidx1 != -1) {
					int onceidx2 = subtemplate.indexOf("[END_ONCE]",onceidx1);
					String oncetemplate = subtemplate.substring(onceidx1 + 12,onceidx2);
					once = substituteFields(oncetemplate, encoding, subobj, null);
					subtemplate = subtemplate.substring(0, onceidx1) + "[ZZZ_ONCE_ZZZ]" + subtemplate.substring(onceidx2 + 10);
				}

				// Processes the sub-template for each line
				// of the sub-object's search results
				StringBuilder subtemplates = new StringBuilder();
				for (int i=0; i<subrows.size(); i++) {
					String[] subrow = subrows.get(i);
					String subtemplatefilled;
					if (subtemplate.indexOf("[BEGIN:")!=-1)
						subtemplatefilled = fillTemplate(subobj, subtemplate, encoding, subrow);
					else if (subtemplate.indexOf("[BEGIN_ONCE_FOR_EACH:") != -1) {
						subtemplatefilled = fillTemplate(subobj, subtemplate, encoding, subrow);
					} else
						subtemplatefilled = subtemplate;
					subtemplates.append(substituteFields(subtemplatefilled, encoding, subobj, subrow));
				}
				// The offset 6 + name length skips "[END:" + name + "]". For example,
				// "[END:Order]" is 11 characters.
				template = template.substring(0,idx1) + subtemplates.toString() + template.substring(idx2+6+subobjname.length());
				// 1. Remplace les [ZZZ_ONCE_FOR_EACH-...]
				Set<String> keys = once4Each.keySet();
				Iterator<String> it = keys.iterator();
				while (it.hasNext()){
					String key = it.next();
					String val = once4Each.get(key);
					// Only the first marker of each group receives the stored content. Later
					// copies come from records sharing the key and are removed.
					template = template.replaceFirst(Pattern.quote("[ZZZ_ONCE_FOR_EACH-" + key + "-ZZZ]"), Matcher.quoteReplacement(val));
					template = template.replace("[ZZZ_ONCE_FOR_EACH-" + key + "-ZZZ]", "");
				}
				// 2. Remplace les [ZZZ_ONCE_ZZZ]
				template = template.replaceFirst("\\[ZZZ_ONCE_ZZZ\\]", Matcher.quoteReplacement(once));
				template = template.replaceAll("\\[ZZZ_ONCE_ZZZ\\]", "");
				// [COUNT:...] tags for this sub-object become the number of rows found. Both the
				// obj:id form and the full form with its filter are replaced.
				template = template.replaceAll("\\[COUNT:" + subobjname + ":" + subobjid + "\\]", String.valueOf(subrows.size()));
				template = template.replace("[COUNT:" + subobjname + ("".equals(subobjid) ? "" : ":" + subobjid) + ("".equals(flt) ? "" : ":" + flt) + "]", String.valueOf(subrows.size()));
			} else {
				AppLog.warning(PrintTemplate.class, "fillTemplate", "Unable to find field " + subobjid + " in object " + subobj.getName(), null, obj.getGrant());
				template = template.substring(0,idx1) + template.substring(idx2==-1 ? tmpidx2+1 : idx2+6+subobjname.length());
			}
		}

		// Processes the [BEGIN_ONCE_FOR_EACH: tags
		// This tag is evaluated on the parent object
		int once4EachIdx1 = template.indexOf("[BEGIN_ONCE_FOR_EACH");
		while (once4EachIdx1 > -1) {
			int once4Eachidx2 = 0;
			String idx = ""; // Index key usiong values of params
			String key = ""; // Index using params name
			if (isForEachValidForBegin(template, once4EachIdx1)) {
				int once4EachTmpidx1 = template.indexOf(":", once4EachIdx1);
				int once4EachTmpidx2 = template.indexOf("]", once4EachTmpidx1);
				key = template.substring(once4EachTmpidx1 + 1, once4EachTmpidx2);
				String[] keys = key.split(":");
				idx=key;
				// The group key is the tag's field list followed by each non-empty value, joined
				// by '-'; a missing value adds a bare '-'. For example, key "cat" with value "A"
				// gives "cat-A".
				for (int k = 0; k < keys.length; k++)
					if (obj.getField(keys[k]) != null) {
						int idxField = obj.getField(keys[k]).getIndex(obj);
						if (idxField > -1 && !Tool.isEmpty(row[idxField]))
							idx += ("".equals(idx) ? "" : "-") + row[idxField];
						else
							idx += "-";
					}
				// "[END_ONCE_FOR_EACH:" is 19 characters, so the end of the block is this index +
				// key length + 20, counting the closing ']'.
				once4Eachidx2 = template.indexOf("[END_ONCE_FOR_EACH:" + key + "]", once4EachIdx1);

				// content must be treated for each key once
				if (!once4Each.containsKey(idx)) {
					// Generates the sub-template...
					// ... by removing other sub-templates
					String oncetemplate = getSubEach(obj, template, row, true);

					// If sub-templates are left
					// They are generated and added to the current line
					once4Each.put(idx, ""); // init
					if (oncetemplate.indexOf("[BEGIN_ONCE_FOR") >  -1) {
						// gets and deletes sub-template
						String sousEach = getSubEach(obj, oncetemplate, row, false);

						// Generates this sub-tempalte
						// and Adds the result as the finest template
						oncetemplate = oncetemplate.replace(sousEach,
						fillTemplate(obj, sousEach, encoding, row));
						once4Each.put(idx, fillTemplate(obj, oncetemplate, encoding, row));
					} else {
						once4Each.put(idx, fillTemplate(obj, oncetemplate, encoding, row));
					}

				} else {
					// Generates the sub-template...
					// ... by removing other sub-templates
					String oncetemplate = getSubEach(obj, template, row, true);

					// Si il reste des sous templates, on les génère et on les ajouter l'occurence de valeur la plus fine
					int idxSousEach = oncetemplate.indexOf("[BEGIN_ONCE_FOR");
					while (idxSousEach > -1) {
						String sousEach = getSubEach(obj, oncetemplate, row, false);

						String sousEachfilled = fillTemplate(obj, sousEach, encoding, row);
						String once4 = once4Each.get(idx);
						int pos1 = sousEachfilled.indexOf("[ZZZ_ONCE_FOR_EACH-");
						if (pos1 > -1) {
							// "[ZZZ_ONCE_FOR_EACH-" is 19 characters, so the search for the next
							// '-' starts past the first character of the key. The filled nested
							// group is inserted right after the last marker with that prefix in
							// the stored content.
							int pos2 = sousEachfilled.indexOf("-", pos1 + 20);
							String keyObj = sousEachfilled.substring(pos1, pos2);			
							int posToAdd = once4.lastIndexOf(keyObj);
							posToAdd =  once4.indexOf("]", posToAdd + 1);
							if (posToAdd > -1)
								once4 = once4.substring(0, posToAdd + 1) + sousEachfilled + once4.substring(posToAdd + 1);
						}
						once4Each.put(idx, once4);
						oncetemplate = oncetemplate.replace(sousEach, sousEachfilled);

						idxSousEach = oncetemplate.indexOf("[BEGIN_ONCE_FOR", idxSousEach + 10);
					}

				}

				// Remplace le template BEGIN_ONCE_FOR_EACH par un tag
				template = template.substring(0, once4EachIdx1) + "[ZZZ_ONCE_FOR_EACH-" + idx + "-ZZZ]" + template.substring(once4Eachidx2 + key.length() + 20);
			}

			// searches for the next occurence of [BEGIN_ONCE_FOR_EACH
			once4EachIdx1 = template.indexOf("[BEGIN_ONCE_FOR_EACH", once4EachIdx1+10);
		}

		// Bare [BEGIN]/[END] markers are dropped only here, after sub-objects and groups are
		// expanded. The field tags that remain then take this row's values.
		return substituteFields(template.replaceAll("\\[BEGIN\\]", "").replaceAll("\\[END\\]", ""), encoding, obj, row);
	}

	/**
	 * When there is no group tag, or the first one lies inside a [BEGIN:] block, the template is
	 * returned as is.
	 */
	private static String getSubEach(ObjectDB obj, String template, String[] row, boolean strict) {
		int pos1 = template.indexOf("[BEGIN_ONCE_FOR");
		if (pos1 < 0)
			return template;

		if (isForEachValidForBegin(template, pos1)) {
			int once4EachTmpidx1 = template.indexOf(":", pos1);
			int once4EachTmpidx2 = template.indexOf("]", once4EachTmpidx1);
			String key = template.substring(once4EachTmpidx1 + 1, once4EachTmpidx2);
			String[] keys = key.split(":");
			String idx = key;
			for (int k = 0; k < keys.length; k++)
				if (obj.getField(keys[k]) != null) {
					int idxField = obj.getField(keys[k]).getIndex(obj);
					if (idxField > -1 && !Tool.isEmpty(row[idxField]))
						idx += ("".equals(idx) ? "" : "-") + row[idxField];
					else
						idx += "-";
				}
			int once4Eachidx2 = template.indexOf("[END_ONCE_FOR_EACH:" + key + "]", once4EachTmpidx2);
			// Strict mode returns only the content between the tags. Otherwise the whole block is
			// returned, tags included, so the caller can replace it in place.
			if (strict)
				return template.substring(once4EachTmpidx2+1, once4Eachidx2);
			return template.substring(pos1, once4Eachidx2 + key.length() + 20);
		} else
			return template;
	}

	/**
	 * Check [BEGIN_ONCE_FOR_EACH:objcode:fieldcode] position relative to BEGIN templates
	 * return false if its within a begin template
	 * @param template template
	 * @param pos position fo BEGIN_ONCE_FOR_EACH tag
	 * @return true if once_for_each must be treated
	 */
	private static boolean isForEachValidForBegin(String template, int pos) {
		// Returns false when pos falls between any [BEGIN:x] and its matching [END:x]. Such tags
		// belong to the sub-object and are handled when that sub-template is filled for each
		// sub-row.
		int posNextBegin = template.indexOf("[BEGIN:", 0); // Next closest BEGIN tag
		int posNextEnd;
		while (posNextBegin > -1) {
			int tmpidx1 = template.indexOf(":", posNextBegin);
			int tmpidx2 = template.indexOf("]", tmpidx1);
			String o = template.substring(tmpidx1 + 1, tmpidx2);
			String[] ot = o.split(":");
			if (ot.length != 0) {
				String subobjname = ot[0];
				posNextEnd = template.indexOf("[END:" + subobjname + "]", tmpidx2) + ("[END:" + subobjname + "]").length();
				if (posNextBegin < pos && pos < posNextEnd)
					// Si dans un begin, on ignore
					return false;
			}
			// Sinon on continue
			posNextBegin = template.indexOf("[BEGIN:", posNextBegin + 1);
		}
		return true;
	}

	/**
	 * Fill template with current object
	 * @param obj object
	 * @return filled template
	 * @throws Exception
	 */
	public Object fillWithCurrentObject(ObjectDB obj) throws Exception
	{
		if (!PrintTemplate.TYPE_METH.equals(getType())) {
			String t = getTemplate();
			String e = m_encoding.getValue();
			// Resources come first, so included HTML or CSS can carry [TEXT:], [LABEL:] and
			// [FILTER:] tags that the later steps replace. Fields are filled last.
			t = substituteResources(t, obj);
			t = substituteTexts(t, e, obj.getGrant());
			t = substituteLabels(t, e, obj);
			t = substituteFilters(t, e, obj);
			return fillTemplate(obj, t, obj.getValues());
		} else {
			// Method templates bypass all substitution; the object's print method produces the
			// result.
			return obj.invokePrint(this);
		}
	}
	
	public List<String[]> getCurrentList(ObjectDB obj)
	{
		List<String[]> list = null;
		// Selected ids take precedence over a full search. Ids that can no longer be selected are
		// skipped, so the list may be shorter than the selection.
		if (obj.canSelectRow()) {
			List<String> selectIds = obj.getSelectedIds();
			if (selectIds == null || selectIds.isEmpty())
				list = obj.search(false);
			else if (!selectIds.isEmpty()) {
				list = new ArrayList<>();
				for (int i=0; i<selectIds.size(); i++) {
					String rowID = selectIds.get(i);
					if (obj.select(rowID))
						list.add(obj.getValues());
				}
			}
		} else // Nécessaire pour getCurrentList (liste des ids contenus dans l'url)
			list = obj.getCurrentList();
		return list;
	}

	/**
	 * Fill template with current list
	 * @param obj object
	 * @return filled template
	 * @throws Exception
	 */
	public Object fillWithCurrentList(ObjectDB obj) throws Exception
	{
		if (!PrintTemplate.TYPE_METH.equals(getType())) {
			String t = getTemplate();
			String e = m_encoding.getValue();
			t = substituteResources(t, obj);
			t = substituteTexts(t, e, obj.getGrant());
			t = substituteLabels(t, e, obj);
			t = substituteFilters(t, e, obj);

			List<String[]> list = getCurrentList(obj);

			// A null list means no rows could be obtained. An empty list still prints with the
			// repeated part omitted.
			if (list == null)
				throw new Exception("Unable to retreive list");

			return fillTemplate(obj, t, list);
		} else {
			return obj.invokePrint(this);
		}
	}
}
