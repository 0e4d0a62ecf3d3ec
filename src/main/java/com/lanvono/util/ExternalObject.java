package com.lanvono.util;

import com.lanvono.util.exceptions.ActionException;
import com.lanvono.util.exceptions.GrantException;
import com.lanvono.util.exceptions.MethodException;
import com.lanvono.util.exceptions.ScriptException;
import com.lanvono.util.tools.AuditTool;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.util.tools.HTTPTool;
import com.lanvono.util.tools.Parameters;
import com.lanvono.util.tools.StringIntern;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * External objects framework may be used to integrate outside content or to expose internal content to an external party (agent, browser...)<br/>
 * An external object define an URL which can be dynamically generated. The framework will then map HTTP requests to the object:<br/>
 * - for url-implemented objects, the user will be redirected to the given URL<br/>
 * - for java-implemented objects, the matching getter will be called to dynamically build the resource<br/>
 * - for script-implemented objects, the matching script will be interpreted to dynamically build the resource
 */
public class ExternalObject implements Serializable, CacheInterface {
	private static final long serialVersionUID = 1L;

	/**
	 * Row ID
	 */
	private StringIntern m_id = null;
	public void setId(String id) { m_id = StringIntern.get(id); }
	public String getId() { return StringIntern.getValue(m_id); }

	/**
	 * Name
	 */
	private StringIntern m_name = null;
	public void setName(String n) { m_name = StringIntern.get(n); }
	@Override
	public String getName() { return StringIntern.getValue(m_name); }

	/**
	 * Module ID
	 */
	private StringIntern m_moduleid = null;
	public void setModuleId(String id) { m_moduleid = StringIntern.get(id); }
	public String getModuleId() { return StringIntern.getValue(m_moduleid); }

	/**
	 * Module name
	 */
	private StringIntern m_modulename = null;
	public void setModuleName(String mdl) { m_modulename = StringIntern.get(mdl); }
	public String getModuleName() { return StringIntern.getValue(m_modulename); }

	/**
	 * Java class name
	 */
	private StringIntern m_classname = null;
	public void setClassName(String cls) { m_classname = StringIntern.get(cls); }
	public String getClassName() { return StringIntern.getValue(m_classname); }

	/**
	 * Java implemented
	 */
	@Override
	public boolean isJavaImplemented() { return m_java; }
	public void setJavaImplemented(boolean b) { m_java = b; }
	private boolean m_java = false;

	/**
	 * Context bound console
	 */
	protected transient Console console = null;
	/**
	 * Get the bound console
	 * @return context bound console
	 */
	public Console getConsole() { return console; }	
	/**
	 *	Set the context bound console
	 * @param console console bound to the context
	 */
	public void setConsole(Console console) { this.console = console; }

	/**
	 * Display
	 */
	private StringIntern m_display = null;
	public void setDisplay(String d) { m_display = StringIntern.get(d); }
	/**
	 * Label
	 * @param d label
	 */
	public void setLabel(String d) { setDisplay(d); }
	public String getDisplay() { return StringIntern.getValue(m_display); }
	/**
	 * Get the label
	 * @return label
	 */
	public String getLabel() { return getDisplay(); }

	/**
	 * Help
	 */
	private StringIntern m_help = null;
	public void setHelp(String h) { m_help = StringIntern.get(h); }
	public String getHelp() { return StringIntern.getValue(m_help); }

	/**
	 * Icon code
	 */
	private StringIntern m_icon_code = null;
	public void setIconCode(String i) { m_icon_code = StringIntern.get(i); }
	public String getIconCode() { return StringIntern.getValue(m_icon_code); }

	/**
	 * Script ID
	 */
	private StringIntern m_script_id = null;
	/**
	 * Script
	 */
	private StringIntern m_script = null;
	/**
	 * Set script ID
	 * @param id script ID
	 */
	public void setScriptId(String id) { m_script_id = StringIntern.get(id); }
	/**
	 * Get script ID
	 * @return script ID
	 */
	public String getScriptId() { return StringIntern.getValue(m_script_id); }
	/**
	 * Read script
	 * @param force re-read script (if DB has changed)
	 * @return script
	 */
	public String readScript(boolean force) {
		// The script is read again when it was never loaded, when the interned value is null, or
		// when a reload is forced. Otherwise the cached text is returned.
		if(m_script==null || m_script.getValue()==null || force) {
			String id = getScriptId();
			// An empty ID or the default row ID yields an empty script, so no document read is
			// attempted.
			m_script = StringIntern.get(!Tool.isEmpty(id) && !id.equals(ObjectField.DEFAULT_ROW_ID) ? DocumentDB.toString(id) : "");
		}
		return StringIntern.getValue(m_script);
	}
	
	/**
	 * Shared scripts
	 */
	private List<SharedScript> m_sharedScripts = null;

	/**
	 * Get shared scripts
	 * @return shared scripts
	 */
	public List<SharedScript> getSharedScripts() { return m_sharedScripts; }

	/**
	 * Add shared script
	 * @param s script
	 */
	public void addSharedScript(SharedScript s) {
		if(m_sharedScripts==null)
			m_sharedScripts = new ArrayList<>();
		m_sharedScripts.add(s);
	}
	
	/**
	 * Target URL
	 */
	private StringIntern m_url = null;
	public void setURL(String u) { m_url = StringIntern.get(u); }
	public String getURL() { return StringIntern.getValue(m_url); }

	/**
	 * Target
	 */
	protected StringIntern m_target = null;
	public void setTarget(String t) { m_target = StringIntern.get(t); }
	public String getTarget() { return StringIntern.getValue(m_target); }

	/**
	 * Public object
	 */
	private boolean m_public = false;
	public void setPublic(boolean p) { m_public = p; }
	public boolean isPublic() { return m_public; }

	/**
	 * Root URL
	 */
	private StringIntern m_root = null;
	public void setRoot(String r) { m_root = StringIntern.get(r); }
	public String getRoot() { return StringIntern.getValue(m_root); }

	/**
	 * Grant
	 */
	private Grant m_grant = null;
	/**
	 * Set external object grant
	 * @param g grant
	 */
	public void setGrant(Grant g) { m_grant = g; }
	/**
	 * Get external object grant
	 * @return grant
	 */
	public Grant getGrant() { return m_grant; }
	
	/**
	 * Cache key
	 */
	private transient String m_cacheKey = null;
	
	/**
	 * Get cache key
	 * @param g Grant
	 * @return cache key
	 */
	@Override
	public String getCacheKey(Grant g) {
		// The key is built once and then kept. Later calls return it whatever grant is passed,
		// until the object is deserialized, because the field is transient.
		if(m_cacheKey!=null)
			return m_cacheKey;
		try {
			// With no grant and no key built yet, the result is null. Any error while building the
			// key is logged, and null is returned.
			if(g==null) {
				return null;
			}
			// Format is login:lang:name::session. For example, with login "u", lang "ENU", name
			// "Ext" and session "s1", the key is "u:ENU:Ext::s1".
			StringBuilder b = new StringBuilder();
			b.append(g.getLogin()).append(":");
			b.append(g.getLang()).append(":");
			b.append(getName()).append(":");
			b.append(":");
			b.append(g.getSessionId());
			m_cacheKey = b.toString();
		} catch (Exception e) {
			AppLog.log("ECORED0001", getClass(), "getCacheKey", new String[]{"Error building object key"}, e, null);
		}
		return m_cacheKey;
	}
	/**
	 * Enable analysis garbage collection from request
	 * @param enabled activate or deactivate this object in GC
	 */
	@Override
	public void enableGC(boolean enabled) {}
	/**
	 * Last time object was used - to remove it from cache if not used for a while
	 * @param update update last usage to now
	 * @return last time object was used in seconds
	 */
	@Override
	public long lastUsage(boolean update) { return -1; }
	/**
	 * Collect is called from the request
	 * @return true if we need to remove the object from cache
	 */
	@Override
	public boolean garbageCollection() { return false; }	
	
	/**
	 * Default HTTP content type (MIME type)
	 */
	public static final String DEFAUT_MIME_TYPE = HTTPTool.getMimeTypeWithEncoding("text/html");

	/**
	 * HTTP content type (MIME type)
	 */
	private StringIntern m_mimetype = StringIntern.get(DEFAUT_MIME_TYPE);
	/**
	 * Set HTTP content type (MIME type)<br/>
	 * Kept for compatibility - please use setMIMEType()
	 * @param m HTTP content type (MIME type)
	 */
	@Deprecated
	public final void setMimeType(String m) {
		// This logs a deprecation notice on every call before delegating. It is final so that
		// overrides go through setMIMEType.
		AppLog.deprecation(getClass(), "setMimeType", "setMIMEType", false);
		setMIMEType(m);
	}
	/**
	 * Set HTTP content type (MIME type)
	 * @param m HTTP content type (MIME type)
	 */
	public void setMIMEType(String m) { m_mimetype = StringIntern.get(m); }

	/**
	 * Get HTTP content type (MIME type)<br/>
	 * Kept for compatibility - please use getMIMEType()
	 * @return HTTP content type (MIME type)
	 */
	@Deprecated
	public final String getMimeType() {
		// This logs a deprecation notice on every call before delegating.
		AppLog.deprecation(getClass(), "getMimeType", "getMIMEType", false);
		return getMIMEType();
	}
	/**
	 * Get HTTP content type (MIME type)
	 * @return HTTP content type (MIME type)
	 */
	public String getMIMEType() { return StringIntern.getValue(m_mimetype); }
	/**
	 * The text types get the encoding appended by HTTPTool. The binary types below are set without
	 * an encoding.
	 */
	public void setHTMLMIMEType() { setMIMEType(DEFAUT_MIME_TYPE); }
	public void setJSONMIMEType() { setMIMEType(HTTPTool.getMimeTypeWithEncoding("application/json")); }
	public void setXMLMIMEType() { setMIMEType(HTTPTool.getMimeTypeWithEncoding("text/xml")); }
	public void setTextMIMEType() { setMIMEType(HTTPTool.getMimeTypeWithEncoding("text/plain")); }
	public void setCSVMIMEType() { setMIMEType(HTTPTool.getMimeTypeWithEncoding("text/csv")); }
	public void setTSVMIMEType() { setMIMEType(HTTPTool.getMimeTypeWithEncoding("text/tab-separated-values")); }
	public void setPDFMIMEType() { setMIMEType("application/pdf"); }
	public void setMSExcelMIMEType() { setMIMEType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"); }
	public void setMSWordMIMEType() { setMIMEType("application/vnd.openxmlformats-officedocument.wordprocessingml.document"); }

	/**
	 * HTTP content disposition (for dowloadable objects)
	 */
	private StringIntern m_contentdisposition = null;
	/**
	 * Set HTTP content disposition (for dowloadable objects)
	 * @param disp disposition header value
	 * @param filename default file name
	 */
	public void setContentDisposition(String disp, String filename) {
		// A null disposition clears the header, and the filename is then ignored. For example,
		// ("attachment", "a.pdf") gives attachment; filename="a.pdf".
		if(disp==null)
			m_contentdisposition = StringIntern.get(null);
		else
			m_contentdisposition = StringIntern.get(disp+(filename!=null ? "; filename=\""+filename+"\"" : ""));
	}
	/**
	 * Get HTTP content disposition (for dowloadable objects)
	 * @return disposition header value
	 */
	public String getContentDisposition() { return StringIntern.getValue(m_contentdisposition); }

	/**
	 * Max age in seconds (for cacheable objects)
	 */
	private int m_maxage = 0;
	/**
	 * Set max age in seconds (for cacheable objects)
	 * @param m max age in seconds
	 */
	public void setMaxAge(int m) { m_maxage = m; }
	/**
	 * Get max age in seconds (for cacheable objects)
	 * @return max age in seconds
	 */
	public int getMaxAge() { return m_maxage; }

	/**
	 * HTTP status code
	 */
	private int m_httpstatus = 0;
	/**
	 * Set HTTP status code
	 * @param s HTTP status code
	 */
	public void setHTTPStatus(int s) { m_httpstatus = s; }
	/**
	 * Get HTTP status code
	 * @return HTTP status code
	 */
	public int getHTTPStatus() { return m_httpstatus; }

	/**
	 * Page decoration (HTML only)
	 **/
	private boolean m_decoration = true;
	/**
	 * Set page decoration (HTML only)
	 * @param d with or withour decoration (menu, sub-menu) for HTML pages 
	 */
	public void setDecoration(boolean d) { m_decoration = d; }
	/**
	 * Get page decoration (HTML only)
	 * @return with or withour decoration (menu, sub-menu) for HTML pages
	 */
	public boolean hasDecoration() { return m_decoration; }

	/**
	 * Page resources (HTML only)
	 */
	private boolean m_resources = true;
	/**
	 * Set page resources (HTML only)
	 * @param d with or withour resources for HTML pages 
	 */
	public void setResources(boolean d) { m_resources = d; }
	/**
	 * Get page resources (HTML only)
	 * @return with or withour resources for HTML pages
	 */
	public boolean hasResources() { return m_resources; }

	/**
	 * Page title (HTML only)
	 */
	private boolean m_title = true;
	/**
	 * Set page title (HTML only)
	 * @param t HTML page with or without title
	 */
	public void setTitle(boolean t) { m_title = t; }
	/**
	 * Has page title (HTML only)
	 * @return HTML page with or without title
	 */
	public boolean hasTitle() { return m_title; }

	/**
	 * Page javascript global variables
	 */
	private boolean m_jsglobals = false;
	/**
	 * Set page javascript globals
	 * @param g with or without globals for HTML pages 
	 */
	public void setJSGlobals(boolean g) { m_jsglobals = g; }
	/**
	 * Has page javascript globals
	 * @return with or without globals for HTML pages
	 */
	public boolean hasJSGlobals() { return m_jsglobals; }

	/**
	 * Page parameters'name javascript variables
	 */
	private boolean m_jsparameters = false;
	/**
	 * Set page javascript parameters
	 * @param p with or without parameters for HTML pages 
	 */
	public void setJSParameters(boolean p) { m_jsparameters = p; }
	/**
	 * Has page javascript parameters
	 * @return with or without parameters for HTML pages
	 */
	public boolean hasJSParameters() { return m_jsparameters; }

	/**
	 * Extra JavaScripts (HTML only)
	 */
	private List<String> m_extrajs = null;
	/**
	 * Add extra JavaScript (HTML only)
	 * @param extrajs JS URL
	 */
	public void addExtraJS(String extrajs) {
		// The list is created on first use. Duplicate URLs are ignored, and the insertion order is
		// kept, so scripts are included in the order they were added.
		if(m_extrajs==null)
			m_extrajs = new ArrayList<>();
		if(!m_extrajs.contains(extrajs))
			m_extrajs.add(extrajs);
	}
	/**
	 * Add JS including code. Only HTML not editable on interface
	 * @param extrajs JavaScript URL
	 */
	public void appendJSInclude(String extrajs) {
		addExtraJS(extrajs);
	}
	/**
	 * Add extra JavaScript (HTML only)
	 * @param extrajs JS URLs
	 */
	public void addExtraJS(String[] extrajs) {
		// A null array is accepted and adds nothing.
		for(int i=0; extrajs!=null && i<extrajs.length; i++)
			addExtraJS(extrajs[i]);
	}
	/**
	 * Add JS including code. Only HTML not editable on interface
	 * @param extrajs JavaScript URLs
	 */
	public void appendJSIncludes(String[] extrajs) {
		addExtraJS(extrajs);
	}
	/**
	 * Get extra JavaScripts (HTML only)
	 * @return JS URLs
	 */
	public String[] getExtraJS() {
		// This returns null rather than an empty array when nothing was added.
		return Tool.isEmpty(m_extrajs) ? null : m_extrajs.toArray(new String[m_extrajs.size()]);
	}

	/**
	 * Use calendar
	 */
	private boolean m_usecalendar = false;
	/**
	 * Set to use calendar
	 * @param u true/false
	 */
	public void setUseCalendar(boolean u) { m_usecalendar = u; }
	/**
	 * Flag to add calendar scripts to html code
	 * @return true/false
	 */
	public boolean useCalendar() { return m_usecalendar; }

	/**
	 * Use calculator
	 */
	private boolean m_usecalculator = false;
	/**
	 * Set to use calculator
	 * @param u true/false
	 */
	public void setUseCalculator(boolean u) { m_usecalculator = u; }
	/**
	 * Flag to add calculator scripts to html code
	 * @return true/false
	 */
	public boolean useCalculator() { return m_usecalculator; }

	/**
	 * Use HTML editor
	 */
	private boolean m_usehtmleditor = false;
	/**
	 * Set to use HTML editor
	 * @param u true/false
	 */
	public void setUseHTMLEditor(boolean u) { m_usehtmleditor = u; }
	/**
	 * Flag to add HTML editor scripts to html code
	 * @return true/false
	 */
	public boolean useHTMLEditor() { return m_usehtmleditor; }

	/**
	 * Use Treeview
	 */
	private boolean m_usetreeview = false;
	/**
	 * Set to use Treeview
	 * @param u true/false
	 */
	public void setUseTreeview(boolean u) { m_usetreeview = u; }
	/**
	 * Flag to add Treeview scripts to html code
	 * @return true/false
	 */
	public boolean useTreeview() { return m_usetreeview; }

	/**
	 * Use Completion
	 */
	private boolean m_usecompletion = false;
	/**
	 * Set to use Completion
	 * @param u true/false
	 */
	public void setUseCompletion(boolean u) { m_usecompletion = u; }
	/**
	 * Flag to add Completion scripts to html code
	 * @return true/false
	 */
	public boolean useCompletion() { return m_usecompletion; }

	/**
	 * Use Charts
	 */
	private boolean m_usecharts = false;
	/**
	 * Set to use Charts
	 * @param u true/false
	 */
	public void setUseCharts(boolean u) { m_usecharts = u; }
	/**
	 * Flag to add Charts scripts to html code
	 * @return true/false
	 */
	public boolean useCharts() { return m_usecharts; }

	/**
	 * Extra CSS (HTML only)
	 */
	private List<String> m_extracss = null;
	/**
	 * Add extra CSS (HTML only)
	 * @param extracss CSS URL
	 */
	public void addExtraCSS(String extracss) {
		// The list is created on first use. Duplicate URLs are ignored, and the first insertion
		// order is kept.
		if(m_extracss==null)
			m_extracss = new ArrayList<>();
		if(!m_extracss.contains(extracss))
			m_extracss.add(extracss);
	}
	/**
	 * Add CSS including code. Only HTML not editable on interface
	 * @param extracss CSS URL
	 */
	public void appendCSSInclude(String extracss) {
		addExtraCSS(extracss);
	}
	/**
	 * Add extra CSS (HTML only)
	 * @param extracss CSS URLs
	 */
	public void addExtraCSS(String[] extracss) {
		// A null array is accepted and adds nothing.
		for(int i=0; extracss!=null && i<extracss.length; i++)
			addExtraCSS(extracss[i]);
	}
	/**
	 * Add CSS including code. Only HTML not editable on interface
	 * @param extracss CSS URLs
	 */
	public void appendCSSIncludes(String[] extracss) {
		addExtraCSS(extracss);
	}
	/**
	 * Get extra CSS (HTML only)
	 * @return CSS URLs
	 */
	public String[] getExtraCSS() {
		// This returns null rather than an empty array when nothing was added.
		return Tool.isEmpty(m_extracss) ? null : m_extracss.toArray(new String[m_extracss.size()]);
	}
	/**
	 * Use Markdown
	 */
	public void addMarkdown() {
		// Both the stylesheet and the script are added. Because duplicates are skipped, calling
		// this twice adds nothing more.
		addExtraCSS(HTMLTool.markdownCSS());
		addExtraJS(HTMLTool.markdownJS());
	}
	/**
	 * Add Markdown resources including code
	 */
	public void appendMarkdown() {
		addMarkdown();
	}
	/**
	 * Add Mustache
	 */
	public void addMustache() {
		addExtraJS(HTMLTool.mustacheJS());
	}
	/**
	 * Add Mustache resources including code
	 */
	public void appendMustache() {
		addMustache();
	}
	/**
	 * Add JQPlot
	 */
	public void addJQPlot() {
		addExtraCSS(HTMLTool.jqplotCSS());
		addExtraJS(HTMLTool.jqplotJS());
	}
	/**
	 * Add JQPlot resources including code
	 */
	public void appendJQPlot() {
		addJQPlot();
	}
	/**
	 * Add Chartjs
	 */
	public void addChartjs() {
		addExtraJS(HTMLTool.chartJS());
	}
	/**
	 * Add Chartjs resources including code
	 */
	public void appendChartjs() {
		addChartjs();
	}
	/**
	 * Add full calendar
	 * @param lang Language
	 */
	public void addFullCalendart(String lang) {
		// The script URL depends on the language. Calling this with two languages adds both
		// scripts, while the stylesheet is added only once.
		addExtraCSS(HTMLTool.fullcalendarCSS());
		addExtraJS(HTMLTool.fullcalendarJS(lang));
	}
	/**
	 * Add full calendar resources including code
	 * @param lang Language
	 */
	public void apendFullCalendart(String lang) {
		addFullCalendart(lang);
	}	

	/**
	 * HTML body (server side generated, only HTML not editable on interface)
	 */
	private String m_html = null;
	/**
	 * Set HTML body (server side generated, only HTML not editable on interface)
	 * @param html HTML body
	 */
	public void setHTML(String html) { m_html = html; }
	/**
	 * Get HTML body (server side generated, only HTML not editable on interface)
	 * @return HTML body
	 */
	public String getHTML() { return m_html==null ? "" : m_html; }

	/**
	 * Code to be executed for external object display. May lead to redirection 
	 * @param params Parameters
	 * @return if external object redirects don't return anything, otherwise it should return a HTML code
	 */
	public Object display(Parameters params) {
		// The default produces an empty body. Java-implemented objects override this to build
		// their content or a redirection.
		return "";
	}

	// Generic
	/**
	 * Get a resource URL by object and type
	 * @param type the type of resource to get(HTML, JS, CSS)
	 * @param code the code of the resource to get
	 * @return the URL for the specified resource
	 */
	public String getResourceURL(String type, String code) {
		return HTMLTool.getResourceURL(this, type, code, null);
	}
	/**
	 * Get a resource content by object and type
	 * @param type the type of resource to get(HTML, JS, CSS)
	 * @param code the code of the resource to get
	 * @return the content for the specified resource
	 */
	public byte[] getResourceContent(String type, String code) {
		return HTMLTool.getResourceContent(this, type, code);
	}
	/**
	 * Get HTML resource URL for current object
	 * @param code the code of the resource to get
	 * @return the URL for the specified HTML resource
	 */
	public String getResourceHTMLURL(String code) {
		return HTMLTool.getResourceHTMLURL(this, code);
	}
	/**
	 * Get HTML resource for current object
	 * @param code the code of the resource to get
	 * @return the content for the specified HTML resource
	 */
	public String getResourceHTMLContent(String code) {
		return HTMLTool.getResourceHTMLContent(this, code);
	}
	/**
	 * Get JavaScript resource URL for current object
	 * @param code the code of the resource to get
	 * @return the URL for the specified JavaScript resource
	 */
	public String getResourceJSURL(String code) {
		return HTMLTool.getResourceJSURL(this, code);
	}
	/**
	 * Get JavaScript resource for current object
	 * @param code the code of the resource to get
	 * @return the content for the specified JavaScript resource
	 */
	public String getResourceJSContent(String code) {
		return HTMLTool.getResourceJSContent(this, code);
	}
	/**
	 * Get CSS resource URL for current object
	 * @param code the code of the resource to get
	 * @return the URL for the specified CSS resource
	 */
	public String getResourceCSSURL(String code) {
		return HTMLTool.getResourceCSSURL(this, code);
	}
	/**
	 * Get CSS resource for current object
	 * @param code the code of the resource to get
	 * @return the content for the specified CSS resource
	 */
	public String getResourceCSSContent(String code) {
		return HTMLTool.getResourceCSSContent(this, code);
	}
	/**
	 * Get PDF resource URL for current object
	 * @param code the code of the resource to get
	 * @return the URL for the specified PDF resource
	 */
	public String getResourcePDFURL(String code) {
		return HTMLTool.getResourcePDFURL(this, code);
	}
	/**
	 * Get PDF resource content for current object
	 * @param code the code of the resource to get
	 * @return the content for the specified PDF resource
	 */
	public byte[] getResourcePDFContent(String code) {
		return HTMLTool.getResourcePDFContent(this, code);
	}

	/**
	 * Build redirection HTML statement
	 * @param url URL
	 * @return redirection code
	 */
	public String sendRedirect(String url) {
		// This returns markup to be sent as the body. It does not issue an HTTP redirect itself.
		return HTMLTool.redirectStatement(url);
	}

	/**
	 * Build redirection HTML statement
	 * @param url URL
	 * @return redirection code
	 */
	public String redirect(String url) {
		return sendRedirect(url);
	}

	/**
	 * Build JavaScript execution HTML statement
	 * @param js JavaScript
	 * @return JavaScript execution code
	 */
	public String sendJavaScript(String js) {
		return HTMLTool.javascriptStatement(js);
	}

	/**
	 * Build JavaScript execution HTML statement
	 * @param js JavaScript
	 * @return JavaScript execution code
	 */
	public String javascript(String js) {
		return sendJavaScript(js);
	}

	/**
	 * Parameters
	 */
	protected HashMap<String, Object> m_parameters = null;

	/**
	 * Set a parameter as boolean
	 * 
	 * @param name
	 *            the name of the parameter to set
	 * @param b
	 *            the value
	 */
	public void setParameter(String name, boolean b) {
		setParameter(name, Boolean.valueOf(b));
	}

	/**
	 * Set a parameter as integer
	 * 
	 * @param name
	 *            the name of the parameter to set
	 * @param i
	 *            the value
	 */
	public void setParameter(String name, int i) {
		setParameter(name, Integer.valueOf(i));
	}

	/**
	 * Stored as a Long, so getParameter returns its decimal text.
	 */
	public void setParameter(String name, long l) {
		setParameter(name, Long.valueOf(l));
	}

	/**
	 * A float is widened and stored as a Double. For example, 1.1f is stored as 1.100000023841858,
	 * and that is what getParameter and getDoubleParameter return.
	 */
	public void setParameter(String name, float f) {
		setParameter(name, Double.valueOf(f));
	}

	public void setParameter(String name, double d) {
		setParameter(name, Double.valueOf(d));
	}

	/**
	 * Set a parameter as a general object
	 * 
	 * @param name
	 *            the parameter name
	 * @param value
	 *            the parameter value can be any object or nil to remove it
	 */
	public void setParameter(String name, Object value) {
		// A null name is ignored. A null value removes the entry instead of storing null. The map
		// is created on first use.
		if (name == null)
			return;
		if (m_parameters == null)
			m_parameters = new HashMap<String, Object>();
		if (value != null)
			m_parameters.put(name, value);
		else
			m_parameters.remove(name);
	}

	/**
	 * Remove a parameter
	 * 
	 * @param name the name of the parameter to remove
	 */
	public void removeParameter(String name) {
		if (m_parameters != null && name != null)
			m_parameters.remove(name);
	}

	/**
	 * Remove all paremeters starting by "prefix"
	 * 
	 * @param prefix
	 *            the prefix to remove
	 */
	public void removeParameters(String prefix) {
		// An empty prefix matches every key and removes all parameters.
		if (m_parameters != null && prefix != null) {
			m_parameters.keySet().removeIf(key -> key.startsWith(prefix));
		}
	}

	/**
	 * Get the string value of a parameter
	 * 
	 * @param name
	 *            the name of the parameter to get
	 * @return the value or null if not found
	 */
	public String getParameter(String name) {
		return getParameter(name, null);
	}

	/**
	 * Get the string value of a parameter
	 * 
	 * @param name
	 *            the name of the parameter to get
	 * @param def
	 *            the default value
	 * @return the value or default if not found
	 */
	public String getParameter(String name, String def) {
		// Non-string values are returned through toString(). For example, Integer 5 gives "5", and
		// Boolean true gives "true".
		Object value = getObjectParameter(name);
		return value != null ? value.toString() : def;
	}

	/**
	 * Get the object value of a parameter
	 * 
	 * @param name
	 *            the name of the parameter to get
	 * @return the object value or null if not found
	 */
	public Object getObjectParameter(String name) {
		return (m_parameters != null && name != null) ? m_parameters.get(name) : null;
	}

	/**
	 * Get the int value of a parameter
	 * @param name
	 *            the name of the parameter to get
	 * @param def
	 *            def the default value (if not found or not numeric)
	 * @return the value or default if not found or not an integer
	 */
	public int getIntParameter(String name, int def) {
		// Stored objects of any type go through the Tool parser. A missing or unparsable value
		// yields def.
		return Tool.parseInt(getObjectParameter(name), def);
	}

	/**
	 * Get the long value of a parameter
	 * @param name
	 *            the name of the parameter to get
	 * @param def
	 *            def the default value (if not found or not numeric)
	 * @return the value or default if not found or not a long
	 */
	public long getLongParameter(String name, long def) {
		return Tool.parseLong(getObjectParameter(name), def);
	}

	/**
	 * Get the float value of a parameter
	 * @param name
	 *            the name of the parameter to get
	 * @param def
	 *            def the default value (if not found or not numeric)
	 * @return the value or default if not found or not a float
	 */
	public float getFloatParameter(String name, float def) {
		return Tool.parseFloat(getObjectParameter(name), def);
	}

	/**
	 * Get the double value of a parameter
	 * @param name
	 *            the name of the parameter to get
	 * @param def
	 *            def the default value (if not found or not numeric)
	 * @return the value or default if not found or not a double
	 */
	public double getDoubleParameter(String name, double def) {
		return Tool.parseDouble(getObjectParameter(name), def);
	}

	/**
	 * Get the boolean value of a parameter
	 * @param name
	 *            the name of the parameter to get
	 * @param def
	 *            def the default value (if not found or not an boolean)
	 * @return the value or default if not found or not a boolean
	 */
	public boolean getBooleanParameter(String name, boolean def) {
		return Tool.parseBoolean(getObjectParameter(name), def);
	}

	/**
	 * Get the flag value of a parameter - kept for compatibilities
	 * @param name the name of the parameter to get
	 * @return the value or false if not found or not a flag
	 */
	public boolean getFlagParameter(String name) {
		// The default is always false.
		return Tool.parseFlag(getObjectParameter(name), false);
	}
	
	/**
	 * Evaluate expression with scripting engine. This method will interpret shortcuts [...]
	 * @param expr expression
	 * @param in Variables (IN)
	 * @param out Variables (OUT)
	 * @return expression result
	 * @throws ScriptException
	 */
	public Object evalExpression(String expr, Map<String,Object> in, Map<String,Object> out) throws ScriptException {
		// The object itself is passed to the interpreter, and the prepared expression refers to it
		// as "obj". This needs a grant to be set.
		return getGrant().getScriptInterpreter().eval(this, prepareExpression(expr), in, out);
	}
	
	/**
	 * Prepare expression to be evaluated. This will interpret shortcuts [...] and delegate at grant level
	 * @param expr expression
	 * @return Prepared expression
	 * @throws ScriptException
	 */
	public String prepareExpression(String expr) throws ScriptException {
		// The grant applies its own shortcuts first, and this method then handles the object-level
		// ones. Because of this, a grant must be set before calling.
		String scr = getGrant().prepareExpression(expr);
		// An empty result from the grant is returned as it is, without scanning.
		if(scr.length()==0)
			return scr;
		// Each [token] is replaced in place by the matching accessor call on "obj", with names
		// compared case-insensitively. For example, "[param:code] + [objectid]" becomes
		// "obj.getObjectParameter(\"code\") + obj.getId()". Unknown tokens are left untouched.
		int i = scr.indexOf('[');
		while(i>=0) {
			int j = scr.indexOf("]", i);
			if(j<0)
				break;
			String token = scr.substring(i+1, j).trim();
			// Only the first segment after "param:" is used, so "[param:a:b]" reads parameter "a".
			// A bare "[param:]" splits into one element, and the resulting index error is caught
			// and logged below, leaving the token as it was.
			String[] spl = token.split(":");
			for(int k=0; k<spl.length; k++)
				spl[k] = spl[k].trim();

			try {
				if("objectid".equalsIgnoreCase(token))
					scr = scr.substring(0, i) + "obj.getId()" + scr.substring(j+1, scr.length());
				else if("object".equalsIgnoreCase(token))
					scr = scr.substring(0, i) + "obj" + scr.substring(j+1, scr.length());
				else if("objectname".equalsIgnoreCase(token) || "objname".equalsIgnoreCase(token))
					scr = scr.substring(0, i) + "obj.getName()" + scr.substring(j+1, scr.length());
				else if("objectlabel".equalsIgnoreCase(token) || "objlabel".equalsIgnoreCase(token))
					scr = scr.substring(0, i) + "obj.getDisplay()" + scr.substring(j+1, scr.length());
				else if(token.toLowerCase().startsWith("param:")) // Parameter [param:<name>]
					scr = scr.substring(0, i) + "obj.getObjectParameter(\"" + spl[1] + "\")" + scr.substring(j+1, scr.length());
			} catch(Exception e) {
				AppLog.log("ECORED0001", getClass(), "prepareExpression", "Error preparing expression: "+e.getMessage(), null, getGrant());
			}

			// The search resumes just after the opening bracket. Inserted text holds no '[', so it
			// is not rescanned, and an unknown token is skipped rather than looping forever.
			i = scr.indexOf("[", i+1);
		}
		return scr;
	}

	/**
	 * Action invocation
	 * @param actionName action name
	 * @return action result
	 * @throws Exception
	 */
	public final String invokeAction(String actionName) throws Exception {
		return invokeAction(actionName, null);
	}

	/**
	 * Action invocation
	 * @param actionName action name
	 * @param params action parameters
	 * @return action result
	 * @throws Exception
	 */
	public final String invokeAction(String actionName, Map<String, String> params) throws Exception {
		Action action = getGrant().getAction(getName(), actionName);
		// An unknown action name is audited and logged, and this overload returns null. The
		// overload that takes an Action object throws a GrantException for a null action instead.
		if(action == null) {
			String msg = "Action " + actionName + " unavailable for object " + getName();
			AuditTool.runtimeIssue("E", msg, "ObjectInternal", getId(),10);
			AppLog.error(getClass(), "invokeAction", msg, null, getGrant());
			return null;
		}
		return invokeAction(action, params);
	}

	/**
	 * Action invocation
	 * @param action Action to invoke
	 * @return result
	 * @throws GrantException If grant denied
	 * @throws ActionException If cannot perform this action
	 */
	public final String invokeAction(Action action) throws GrantException, ActionException {
		return invokeAction(action, null);
	}

	/**
	 * Action invocation
	 * @param action Action to invoke
	 * @param params action parameters
	 * @return action result
	 * @throws GrantException If grant denied
	 * @throws ActionException If cannot perform this action
	 */
	public String invokeAction(Action action, Map<String, String> params) throws GrantException, ActionException {
		// Checks run in a fixed order: the action must exist, the grant must allow it on this
		// object, and it must be enabled. Only then are synchronous server-side actions run. Async
		// or client-side actions always end in an ActionException.
		if(action == null)
			throw new GrantException("No action");
		
		if(!getGrant().accessAction(getName(), action.getName()))
			throw new GrantException("Access denied to action " + action.getName());
		
		if(!action.isEnabled())
			throw new ActionException("Action disabled " + action.getName());

		String ret = null;

		if(action.getAsync()==0) {
			if(action.isServerSide()) {
				String expr = action.getExpression();
				String method = action.getMethod();
				
				try {					
					StringBuilder res = new StringBuilder();
					if(!Tool.isEmpty(expr)) {
						Object r = getGrant().evalExpression(expr);
						if(r != null) {
							if(r instanceof String)
								res.append((String)r);
							else
								res.append(r.toString());
						}
						ret = res.toString();
					}
					if(!Tool.isEmpty(method)) {
						try {
							Method m = getClass().getMethod(method);
							ret = (String)m.invoke(this);							
						} catch(NoSuchMethodException e) {
							// No method defined
						} catch(Exception e) {
							throw new MethodException(e.getMessage());
						}
					}					
				} catch(MethodException e) {
					ret = e.getMessage();
				} catch(Exception e) {
					AppLog.log("ECORED0001", getClass(), "invokeAction", getName(), e);
					throw new ActionException(e.getMessage());
				}
			} else {
				throw new ActionException("Non method or script action " + action.getName());
			}
		} else {
			throw new ActionException("Non synchronous action " + action.getName());
		}				

		return ret;
	}

	/**
	 * Resources
	 */
	// Image resources
	private List<String> m_imagesResources = null;
	// Returns image resources
	public List<String> getImageResources() {
		// Loaded from the grant on first call and then kept for the life of this instance. A null
		// result is fetched again on the next call. A grant must be set.
		if(m_imagesResources==null)
			m_imagesResources = getGrant().getResourceCodes("IMG", "ObjectExternal", getId());
		return m_imagesResources;
	}

	// JS codes resources
	private List<String> m_jsResources = null;

	// Returns JS codes resources
	public List<String> getJSResources() {
		// Loaded once per instance from the grant, like the image list.
		if(m_jsResources==null)
			m_jsResources = getGrant().getResourceCodes("JS", "ObjectExternal", getId());
		return m_jsResources;
	}

	// CSS resources
	private List<String> m_cssResources = null;

	// Returns css resources
	public List<String> getCSSResources() {
		// Loaded once per instance from the grant.
		if(m_cssResources==null)
			m_cssResources = getGrant().getResourceCodes("CSS", "ObjectExternal", getId());
		return m_cssResources;
	}

	// HTML resources
	private List<String> m_htmlResources = null;

	// Returns html resources
	public List<String> getHTMLResources() {
		// Loaded once per instance from the grant.
		if(m_htmlResources==null)
			m_htmlResources = getGrant().getResourceCodes("HTML", "ObjectExternal", getId());
		return m_htmlResources;
	}

	// All resources
	private List<Resource> m_allResources = null;

	// Returns resources
	public List<Resource> getResources() {
		// Loaded once per instance from the grant. Later changes to the resources are not seen by
		// this instance.
		if(m_allResources==null)
			m_allResources = getGrant().getObjectResources("ObjectExternal", getId());
		return m_allResources;
	}

	// Common methods

	public String unitTests() {
		return null;
	}

	public JSONObject toJSONObject() {
		JSONObject json = new JSONObject()
		.put("id", m_id)
		.put("name", m_name)
		.put("label", m_display)
		.put("mime", m_mimetype)
		.put("public", m_public);

		// The URL is written only when it is set, so java- and script-implemented objects omit it.
		if (!Tool.isEmpty(m_url))
			json.put("url", m_url);

		return json;
	}
	@Override
	public String toString() {
		// The JSON form is used as the text form, so any change to toJSONObject also changes log
		// and debug output.
		return toJSONObject().toString();
	}
}
