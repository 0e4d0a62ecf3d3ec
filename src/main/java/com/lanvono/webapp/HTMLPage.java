package com.lanvono.webapp;

import com.lanvono.objects.System.User;
import com.lanvono.util.Constraint;
import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.Preference;
import com.lanvono.util.Resource;
import com.lanvono.util.Shortcut;
import com.lanvono.util.Tool;
import com.lanvono.util.WebZone;
import com.lanvono.util.tools.ALMTestTool;
import com.lanvono.util.tools.GoogleAPITool;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.util.tools.LicenseTool;
import com.lanvono.webapp.tools.ServletParameters;
import com.lanvono.webapp.tools.ServletTool;
import com.lanvono.webapp.web.WebPage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Generate dynamic HTML main page and util methods
 */
public class HTMLPage extends HTMLTool implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Session
	 */
	private transient HttpSession m_session = null;
	/**
	 * m_session is transient, so after the page is deserialized this returns null until init runs
	 * again.
	 */
	public HttpSession getSession() { return m_session; }
	
	/**
	 * Disposition code
	 */
	private String m_disposition = "";
	/**
	 * Empty for the "default" disposition, never the literal "default", once init has run.
	 */
	public String getDisposition() { return m_disposition; }
	
	/**
	 * Main table width in pixel
	 */
	protected int m_totalWidth = 0;
	
	/**
	 * Main table height in pixel
	 */
	protected int m_totalHeight = 0;
	
	/**
	 * Header height in pixel
	 */
	protected int m_headHeight = 60;
	
	/**
	 * Footer height in pixel
	 */
	protected int m_footHeight = 20;
	
	/**
	 * Left menu width in pixel
	 */
	protected int m_leftWidth = 200;
	
	/**
	 * Right menu width in pixel
	 */
	protected int m_rightWidth = 200;
	
	/**
	 * Top menu height in pixel
	 */
	protected int m_menuHeight = 35;
	
	/**
	 * Top margin in pixel
	 */
	protected int m_topMargin = 0;
	
	/**
	 * Bottom margin in pixel
	 */
	protected int m_bottomMargin = 0;
	
	/**
	 * Left margin in pixel
	 */
	protected int m_leftMargin = 0;
	
	/**
	 * Right margin in pixel
	 */
	protected int m_rightMargin = 0;
	
	/**
	 * Grant
	 */
	protected Grant m_grant = null;
	public Grant getGrant() { return m_grant; }
	/**
	 * This replaces only the grant. Texts, YES/NO, sizes and UI instances stay as they were. A
	 * later init with this same grant and an unchanged disposition is treated as already loaded
	 * and returns early.
	 */
	public void setGrant(Grant g) {m_grant = g; }
	
	/**
	 * Simple search UI instance
	 */
	protected ObjectSearch m_objSearch = null;
	public ObjectSearch getObjectSearch() { return m_objSearch; }
	
	/**
	 * List UI instance
	 */
	protected ObjectList m_objList = null;
	public ObjectList getObjectList() { return m_objList; }
	
	/**
	 * Details View UI instance
	 */
	protected ObjectForm m_objForm = null;
	public ObjectForm getObjectForm() { return m_objForm; }
	
	/**
	 * Update view UI instance
	 */
	protected ObjectUpdate m_objUpdate = null;
	public ObjectUpdate getObjectUpdate() { return m_objUpdate; }
	
	/**
	 * Select view UI instance
	 */
	protected ObjectSelect m_objSelect = null;
	public ObjectSelect getObjectSelect() { return m_objSelect; }
	
	/**
	 * Datamap view UI instance
	 */
	protected ObjectDataMap m_objDataMap = null;
	public ObjectDataMap getObjectDataMap() { return m_objDataMap; }
	
	/**
	 * Crosstab UI instance
	 */
	protected ObjectCrosstab m_objCrosstab = null;
	public ObjectCrosstab getObjectCrosstab() { return m_objCrosstab; }
	
	/**
	 * Graph UI instance
	 */
	protected ObjectGraph m_objGraph = null;
	public ObjectGraph getObjectGraph() { return m_objGraph; }
	
	/**
	 * Print UI instance
	 */
	protected ObjectPrint m_objPrint = null;
	public ObjectPrint getObjectPrint() { return m_objPrint; }
	
	/**
	 * Document UI instance
	 */
	protected ObjectDocument m_objDoc = null;
	public ObjectDocument getObjectDocument() { return m_objDoc; }
	
	/**
	 * View editor UI instance
	 */
	protected ObjectView m_objView = null;
	public ObjectView getObjectView() { return m_objView; }
	
	/**
	 * Index editor UI instance
	 */
	protected ObjectIndex m_objIndex = null;
	public ObjectIndex getObjectIndex() { return m_objIndex; }
	
	/**
	 * Timesheet management UI instance
	 */
	protected ObjectTimesheet m_objTimesheet = null;
	public ObjectTimesheet getObjectTimesheet() { return m_objTimesheet; }
	
	/**
	 * Preferences UI instance
	 */
	protected ObjectPreference m_objPref = null;
	public ObjectPreference getObjectPreferences() { return m_objPref; }
	
	/**
	 * Merge records UI instance
	 */
	protected ObjectMerge m_objMerge = null;
	public ObjectMerge getObjectMerge() { return m_objMerge; }
	
	/**
	 * Place-map view UI instance
	 */
	protected ObjectPlaceMap m_objPlaceMap = null;
	public ObjectPlaceMap getObjectPlaceMap() { return m_objPlaceMap; }

	/**
	 * Import/export UI instance
	 */
	protected ObjectImportExport m_objImpExp = null;
	public ObjectImportExport getObjectImportExport() { return m_objImpExp; }

	/**
	 * Select process UI instance
	 */
	protected ProcessSearch m_pcsSearch = null;
	public ProcessSearch getProcessSearch() { return m_pcsSearch; }
	
	/**
	 * Results process UI instance
	 */
	protected ProcessList m_pcsList = null;
	public ProcessList getProcessList() { return m_pcsList; }
	
	/**
	 * Details process UI instance
	 */
	protected ProcessForm m_pcsForm = null;
	public ProcessForm getProcessForm() { return m_pcsForm; }
	
	/**
	 * Script editor UI instance
	 */
	protected ScriptEditor m_scriptEditor = null;
	public ScriptEditor getScriptEditor() { return m_scriptEditor; }
	
	/**
	 * Process modeler UI instance
	 */
	protected Modeler m_modeler = null;
	public Modeler getModeler() { return m_modeler; }	

	/**
	 * Navigator
	 */
	protected Navigator m_nav = null;
	public Navigator getNavigator() { return m_nav; }
	
	/**
	 * Text list
	 */
	private HashMap<String, String> m_text = null;
	/**
	 * Reads the texts loaded by init. Before init, m_text is null and the lookup is left to
	 * Tool.T.
	 */
	public String T(String code) { return Tool.T(m_text, code); }
	/** @deprecated use T({@link String}) */
	@Deprecated
	public String getText(String code) { return T(code); }
	
	/**
	 * Translation for Yes
	 */
	public String YES = null;
	
	/**
	 * Translation for No
	 */
	public String NO = null;

	/**
	 * Display boolean
	 * @param v value
	 * @return Translated label
	 */
	public String displayBoolean(String v) {
		// Only "1" and "0" are mapped. Any other value, including null, renders as a non-breaking
		// space so the table cell is not empty. YES and NO stay null until init.
		return "1".equals(v) ? YES : "0".equals(v) ? NO : "&nbsp;";
	}

	/**
	 * Is loaded
	 * @param grant Grant
	 * @return Boolean
	 */
	public boolean isLoaded(Grant grant) {
		// The grant is compared by identity, not equality. init stores the "default" disposition
		// as "", so an empty m_disposition counts as loaded only when the grant's disposition is
		// "default". Before any init, m_grant is null and this is always false.
		return m_grant!=null && m_grant==grant && (
				(Tool.isEmpty(m_disposition) &&	"default".equals(grant.getDisposition())) ||
				m_disposition.equals(grant.getDisposition())
		);
	}

	/**
	 * Load grant data for HTML page generation
	 * @param g Grant
	 * @param session HttpSession Http session
	 */
	public void init(Grant g, HttpSession session) {
		// Loads only the grant-level data: texts, disposition and sizes. Every UI slot is set to
		// null, and the license status from the full init is discarded.
		init(g, session, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);

	}

	/**
	 * Load grant data for HTML page generation
	 * @param g Grant
	 * @param session HttpSession Http session
	 * @param objCrosstab Crosstab UI
	 * @param objGraph Graph UI
	 * @param objPrint Print UI
	 * @param objDoc Document UI
	 */
	public void init(Grant g, HttpSession session, ObjectCrosstab objCrosstab, ObjectGraph objGraph,
					ObjectPrint objPrint, ObjectDocument objDoc) {
		// Only the crosstab, graph, print and document UIs are set; every other slot is set to
		// null.
		init(g, session, null, null, null, null, null, null,	null, null, null, objCrosstab, objGraph, objPrint, objDoc,
				null, null, null, null, null, null, null, null, null, null);
		
	}
	
	/**
	 * Load grant data for HTML page generation
	 * @param g Grant
	 * @param session HttpSession Http session
	 * @param objSearch Simple search UI
	 * @param objList Results UI
	 * @param objForm Details UI
	 * @param objUpdate Update UI
	 * @param objSelect Select view UI
	 * @param objDataMap Datamap view UI
	 * @param objView View editor UI
	 * @param objIndex Index editor UI
	 * @param objImpExp Import/export UI
	 * @param objCrosstab Crosstab UI
	 * @param objGraph Graph UI
	 * @param objPrint Print UI
	 * @param objDoc Document UI
	 * @param objTimesheet Timesheet management UI
	 * @param objPref Preferences UI
	 * @param objMerge Merge records UI
	 * @param objPlaceMap Place-map view UI
	 * @param pcsSearch Select process
	 * @param pcsList Results process
	 * @param pcsForm Details process
	 * @param scriptEditor Script editor UI
	 * @param modeler Process modeler UI
	 * @param nav Navigator UI
	 * @return License status
	 */
	public int init(
			Grant g, HttpSession session, ObjectSearch objSearch, ObjectList objList,
			ObjectForm objForm, ObjectUpdate objUpdate, ObjectSelect objSelect,
			ObjectDataMap objDataMap, ObjectView objView, ObjectIndex objIndex,
			ObjectImportExport objImpExp, ObjectCrosstab objCrosstab,
			ObjectGraph objGraph, ObjectPrint objPrint, ObjectDocument objDoc, 
			ObjectTimesheet objTimesheet, ObjectPreference objPref,
			ObjectMerge objMerge, ObjectPlaceMap objPlaceMap,
			ProcessSearch pcsSearch,	ProcessList pcsList, ProcessForm pcsForm,
			ScriptEditor scriptEditor, Modeler modeler, Navigator nav) {
		// Synchronized because init method call all other methods
		synchronized (g) {
			// Holding the grant's lock means two threads cannot load the same grant at once. A
			// second call for the same grant and disposition returns here, so the UI instances
			// passed to it are ignored and the ones from the first call stay in place.
			if (isLoaded(g))
				// Already loaded
				return LicenseTool.getLicenseStatus();
			
			m_grant = g;
			m_text = g.getText();
			YES = T("YES");
			NO = T("NO");
			m_session = session;
			
			m_objSearch = objSearch;
			m_objList = objList;
			m_objForm = objForm;
			m_objUpdate = objUpdate;
			m_objSelect = objSelect;
			m_objDataMap = objDataMap;
			m_objView = objView;
			m_objIndex = objIndex;
			m_objImpExp = objImpExp;
			m_objCrosstab = objCrosstab;
			m_objGraph = objGraph;
			m_objPrint = objPrint;
			m_objDoc = objDoc;
			m_objTimesheet = objTimesheet;
			m_objPref = objPref;
			m_objMerge = objMerge;
			m_objPlaceMap = objPlaceMap;
			m_pcsSearch = pcsSearch;
			m_pcsList = pcsList;
			m_pcsForm = pcsForm;
			m_scriptEditor = scriptEditor;
			m_modeler = modeler;
			m_nav = nav;
			
			// Get disposition additional parameters for page start and for authentication
			m_disposition = g.getDisposition();
			// The "default" disposition is stored as "", so defDisp below is true for it. For the
			// default disposition the four margins are forced to 0 and their parameters are
			// ignored.
			if( "default".equals(m_disposition) )
				m_disposition = "";
			
			boolean defDisp = m_disposition.length()==0;
		
			// MAIN_WIDTH wins over MAINTABLE_WIDTH, which falls back to the current value (0 on a
			// fresh page). The height follows the same rule. A zero width or height selects the
			// fluid layout in the page builders.
			m_totalWidth = m_grant.getIntParameter("MAIN_WIDTH", m_grant.getIntParameter("MAINTABLE_WIDTH", m_totalWidth));
			m_totalHeight = m_grant.getIntParameter("MAIN_HEIGHT", m_grant.getIntParameter("MAINTABLE_HEIGHT", m_totalHeight));
			m_headHeight = m_grant.getIntParameter("HEAD_HEIGHT", m_headHeight);
			m_footHeight = m_grant.getIntParameter("FOOT_HEIGHT", m_footHeight);
			
			m_topMargin = defDisp ? 0 : m_grant.getIntParameter("TOP_MARGIN", m_topMargin);
			m_bottomMargin = defDisp ? 0 : m_grant.getIntParameter("BOTTOM_MARGIN", m_bottomMargin);
			m_leftMargin = defDisp ? 0 : m_grant.getIntParameter("LEFT_MARGIN", m_leftMargin);
			m_rightMargin = defDisp ? 0 : m_grant.getIntParameter("RIGHT_MARGIN", m_rightMargin);
			
			// The UIs are initialised only after every field above is set, since each one receives
			// this page and may read its grant, texts and sizes. Null UIs are skipped. The
			// navigator is given the grant instead of the page.
			if (m_objSearch!=null) m_objSearch.init(this);
			if (m_objList!=null) m_objList.init(this);
			if (m_objForm!=null) m_objForm.init(this);
			if (m_objUpdate!=null) m_objUpdate.init(this);
			if (m_objSelect!=null) m_objSelect.init(this);
			if (m_objDataMap!=null) m_objDataMap.init(this);
			if (m_objView!=null) m_objView.init(this);
			if (m_objIndex!=null) m_objIndex.init(this);
			if (m_objImpExp!=null) m_objImpExp.init(this);
			if (m_objCrosstab!=null) m_objCrosstab.init(this);
			if (m_objGraph!=null) m_objGraph.init(this);
			if (m_objPrint!=null) m_objPrint.init(this);
			if (m_objDoc!=null) m_objDoc.init(this);
			
			// The process UIs are initialised in form, list, search order, which is not the order
			// they are assigned in.
			if (m_pcsForm!=null) m_pcsForm.init(this);
			if (m_pcsList!=null) m_pcsList.init(this);
			if (m_pcsSearch!=null) m_pcsSearch.init(this);
			
			if (m_scriptEditor!=null) m_scriptEditor.init(this);
			if (m_modeler!=null) m_modeler.init(this);
			if (m_nav!=null) m_nav.init(m_grant);

			// The same license status is returned whether the page was loaded now or already
			// loaded.
			return LicenseTool.getLicenseStatus();
		}
	}
	
	// App header
	private String header(String home, String user, String shortcutBar, String addons) {
		StringBuilder h = new StringBuilder();
		h.append("<div id=\"d_head\">");
		h.append(home==null ? "" : home);
		// The header rows are offset by the left column width, which the main page builders set
		// before the header is rendered.
		h.append("<div class=\"head2\" style=\"margin-left: "+m_leftWidth+"px;\">");
		if (!Tool.isEmpty(shortcutBar))
			h.append("<div id=\"shortcuts\" class=\"headsc\">" + shortcutBar + "</div>");
	    // The mobile link is shown unless SHOW_MOBILE reads as false.
	    if (!Tool.isFalse(m_grant.getParameter("SHOW_MOBILE")))
	    	h.append("<div id=\"mobile\" class=\"headsc\">"+
	    			"<a class=\"headsc\" href=\""+getMainURL("mobile=true")+"\">"+Tool.toHTML(m_grant.T("MOBILE_VERSION"))+"</a>"+
	    			"</div>");
		h.append("</div>");
		h.append("<div class=\"head3\" style=\"margin-left: "+m_leftWidth+"px;\">");
		if (user==null)
			user = "";
		if (addons==null)
			addons = "";
	    // Addons are output before the user block, in the same row.
	    if (!Tool.isEmpty(user) || !Tool.isEmpty(addons)) {
	    	if (!Tool.isEmpty(addons))
	    		h.append(addons);
	    	if (!Tool.isEmpty(user))
	    		h.append(user);
	    }
		h.append("</div>");
		h.append("</div>");
		return h.toString();
	}
	
	private String footer(boolean pub) {
		StringBuilder h = new StringBuilder();
		h.append("<div id=\"d_foot\">");

		// The public page uses the PUBFOOT zones, and the back office uses FOOT. URL zones are
		// resolved against the matching base.
		List<WebZone> zones = m_grant.getWebZones(pub ? "PUBFOOT" : "FOOT"); // $NON-NLS-1$
		for (int i = 0; zones!=null && i < zones.size(); i++) {
			WebZone zone = zones.get(i);
			String url = zone.getURL(m_grant);
			if (!Tool.isEmpty(url))
				h.append(urlBlock(getAbsoluteURL(url, pub)));
			else
				h.append(zone.getContent(m_grant));
		}
		
		h.append("</div>"); // $NON-NLS-1$
		return h.toString();
	}
	
	private String getLogo(String disp, boolean goHome) {
		String logoUrl = getResourceImageURL(m_grant, "LOGO", getRoot()+"/images/image/lanvono.svg"); // $NON-NLS-1$
		// Clicking the logo goes home only when that is asked for and the instance is licensed.
		String onclick = goHome && LicenseTool.isLicensed() ? " onclick=\"Lanvono.Menu.goHome();\"" : "";
		return "<div id=\"bhome\" class=\"head1\"><img id=\"logo\" class=\"ptr\" src=\""+logoUrl+"\""+onclick+" title=\""+Tool.toHTML(T("HOME"))+"\"/></div>"; // $NON-NLS-1$ $NON-NLS-2$
	}
	
	// Public header
	protected String displayPublicHeader() {
		StringBuilder s;
		s = new StringBuilder();
		s.append("<ul>");
		s.append("<li><a target=\"frame_work\" class=\"headsc\" href=\""+getPublicHomeURL()+"\">"+Tool.toHTML(m_grant.T("HOME"))+"</a></li>");
		if (!Tool.isFalse(m_grant.getParameter("SHOW_MOBILE"))) {
			s.append("<li><a class=\"headsc\" href=\""+getMainURL("mobile=true")+"\">");
			s.append("<img class=\"button icon\" src=\""+getIconURL(m_grant,"mobile")+"\" title=\""+Tool.toHTML(m_grant.T("MOBILE_VERSION"))+"\"></a></li>");
		}
		s.append("</ul>");
		StringBuilder a = new StringBuilder();
		List<WebZone> zones = m_grant.getWebZones("PUBHEADADDON"); // $NON-NLS-1$
		for (int i = 0; zones!=null && i < zones.size(); i++) {
			WebZone zone = zones.get(i);
			a.append("<div class=\"head4\">");
			String url = zone.getURL(m_grant);
			if (!Tool.isEmpty(url))
				a.append(urlBlock(getAbsoluteURL(url, true)));
			else
				a.append(zone.getContent(m_grant));
			a.append("</div>");
		}
		StringBuilder u = new StringBuilder();
		// A logged-in user gets a profile link and a quit link. The public user gets only a
		// connect link.
		if (!m_grant.isPublic()) {
			u.append("<div class=\"head4\" id=\"userinfo\"><p class=\"head headbig\">");
			u.append("<img class=\"button icon\" src=\""+getIconURL(m_grant,"user")+"\"/>");
			u.append("<a class=\"head\" href=\""+getMainURL(null)+"\">"+Tool.toHTML(m_grant.getFirstName())+"&nbsp;"+Tool.toHTML(m_grant.getLastName())+"</a>&nbsp;");
			u.append("</p></div>");
			u.append("<div class=\"head4\" id=\"quit\"><p class=\"head\">");
			u.append("<a class=\"head\" href=\""+getLogoutURL()+"\">"+Tool.toHTML(m_grant.T("QUIT"))+"</a>&nbsp;");
			u.append("</p></div>");
		} else {
			u.append("<div class=\"head4\" id=\"connect\"><p class=\"head\">");
			u.append("<a class=\"head\" href=\""+getMainURL(null)+"\">"+Tool.toHTML(m_grant.T("CONNECT"))+"</a>&nbsp;");
			u.append("</p></div>");
		}
		return header(getLogo("", true), u.toString(), s.toString(), a.toString());
	}
	
	// Display public footer 
	public String displayPublicFooter() {
		return footer(true);
	}
	
	// Display public left zone 
	public String displayPublicLeftZone() {
		StringBuilder h = new StringBuilder();
		h.append("<div id=\"d_left\">"); // $NON-NLS-1$
		List<WebZone> zones = m_grant.getWebZones("PUBEXTRALEFT"); // $NON-NLS-1$
		StringBuilder js = new StringBuilder();
		for (int i = 0; zones!=null && i < zones.size(); i++) {
			WebZone zone = zones.get(i);
			String title = zone.getTitle(m_grant);
			// An empty title is passed as null, as is an empty icon URL, so openExtraZone gets
			// null instead of "".
			if (title.length()==0)
				title = null;
			String icon = getIconURL(m_grant,zone.getIcon());
			if (Tool.isEmpty(icon))
				icon = null;
			String zoneId = "left_"+zone.getName();
			h.append(openExtraZone(m_grant, icon, title, zoneId, zone.getCollapsible(), zone.getDefaultCollapsed(), zone.getHeight(), null));
			String url = zone.getURL(m_grant);
			// URL
			if (!Tool.isEmpty(url)) {
				// URL zones are filled after page load. The zone id is passed to the zone URL, and
				// nav=hide is added to the load URL. The loading image is shown until the content
				// arrives.
				url = ServletTool.append(url, "zoneid="+zoneId);
				h.append(getLoadingImage());
				js.append(jsOnload("$(\"#"+zoneId+"_content\").load(\""+Tool.toJS(ServletTool.append(getAbsoluteURL(url,true), "nav=hide"))+"\");"));
			}
			// Content
			else
				h.append(zone.getContent(m_grant));
			h.append(closeExtraZone());
		}
		if (js.length()>0) h.append(jsBlock(js.toString()));
		
		// When there is no right menu, display powered by in left menu
		if (m_rightWidth==0) {
			h.append(openExtraZone(m_grant, null, null, "left_poweredby", false, false, 0, "poweredby")+ // $NON-NLS-1$ $NON-NLS-2$
					 getPoweredBy()+
					 closeExtraZone());
		}
		
		h.append("</div>"); // $NON-NLS-1$
		return h.toString();
	}
	
	// Display public right zone 
	public String displayPublicRightZone() {
		StringBuilder h = new StringBuilder();
		h.append("<div id=\"d_right\">"); // $NON-NLS-1$
		List<WebZone> zones = m_grant.getWebZones("PUBEXTRARIGHT"); // $NON-NLS-1$
		StringBuilder js = new StringBuilder();
		for (int i = 0; zones!=null && i < zones.size(); i++) {
			WebZone zone = zones.get(i);
			String title = zone.getTitle(m_grant);
			if (title.length()==0)
				title = null;
			String icon = getIconURL(m_grant,zone.getIcon());
			if (Tool.isEmpty(icon))
				icon = null;
			String zoneId = "right_"+zone.getName();
			h.append(openExtraZone(m_grant, icon, title, zoneId, zone.getCollapsible(), zone.getDefaultCollapsed(), zone.getHeight(), null));
			String url = zone.getURL(m_grant);
			// URL
			if (!Tool.isEmpty(url)) {
				url = ServletTool.append(url, "zoneid="+zoneId);
				h.append(getLoadingImage());
				js.append(jsOnload("$(\"#"+zoneId+"_content\").load(\""+Tool.toJS(ServletTool.append(getAbsoluteURL(url,true), "nav=hide"))+"\");"));
			}
			// Content
			else
				h.append(zone.getContent(m_grant));
			h.append(closeExtraZone());
		}
		if (js.length()>0) h.append(jsBlock(js.toString()));
			
		// Powered by in right menu
		h.append(openExtraZone(m_grant, null, null, "right_poweredby", false, false, 0, "poweredby")+ // $NON-NLS-1$ $NON-NLS-2$
				getPoweredBy()+
				closeExtraZone());
	
		h.append("</div>"); // $NON-NLS-1$
		return h.toString();
	}
	
	// Public main page 
	public String displayPublicMainPage(ServletParameters params) {
		WebPage wp = new WebPage(params.getRoot(), m_grant.getWindowTitle());

		wp.setBodyId("lanvono-ui-public");
		
		// Page head
		String font = GoogleAPITool.getFontName(m_grant);
		wp.appendHEAD(pageIncludes(m_grant,m_disposition,true,true,true,true,true,true,true,false,true,true,
				font!=null ? HTMLTool.cssBlock(GoogleAPITool.getFontCSS(font)) : null,
				font!=null ? new String[]{GoogleAPITool.getFontURL(font)} : null, null, "publicmain"));
		
		wp.setManifest(HTMLTool.getManifestURL());
		
		// Body style
		wp.setBodyCSSClass("main");
		
		String smallScreenCSS = "div.headsc, #userinfo { display: none; }";
		
		// Left menu	
		m_leftWidth = m_grant.getIntParameter("LEFT_WIDTH", m_leftWidth);
		boolean leftVisible = m_leftWidth>0;
	
		// Right menu
		m_rightWidth = m_grant.getIntParameter("RIGHT_WIDTH", m_rightWidth);
		boolean rightVisible = m_rightWidth>0;
	     	
		if (m_totalWidth!=0 && m_totalHeight!=0) {
			// There is a main box
	   	    wp.appendLayout2CSS(m_totalWidth, m_leftWidth, m_rightWidth, m_totalHeight, m_headHeight, 0, m_footHeight);
			// Fixed height
			int mainHeight = m_totalHeight-m_headHeight-m_footHeight;
			wp.appendCSS(
					"#_right, #_left { "+
					"height: "+mainHeight+"px; "+
					"overflow-x: hidden; "+
					"overflow-y: auto; "+
					"}"+
					"#_main { height: "+mainHeight+"px; }"+
					"#_bottom, #_top, #_main { overflow: hidden; }"
					);
			// Full height on tablet
			wp.appendLayout2TabletCSS(m_totalWidth, 60, 20, 20,
					"#_right, #_left { height: auto; }");
			// Full width on mobile phone
			wp.appendLayout2MobileCSS(640, true, true, smallScreenCSS);
		} else {
			// Padding is 3px except on IE <= 8 or mobile browser
			int r = (!ServletTool.isIEMaxVersion(params.getUserAgent(), 8) && !ServletTool.isMobileBrowser(params.getUserAgent())) ? 3 : 0;
			wp.appendLayout1CSS(m_leftWidth, m_rightWidth, m_headHeight, 0, m_footHeight,
								m_leftMargin, m_rightMargin, m_topMargin, m_bottomMargin,
								leftVisible ? r : 0,
								rightVisible ? r : 0);
			wp.appendCSS(
					"#_layout { "+
					"min-width: "+(m_leftWidth+m_rightWidth+50)+"px; "+
					"min-height: "+(m_headHeight+m_footHeight+50)+"px; "+
					"}"+
					"#_right, #_left { "+
					"overflow-x: hidden; "+
					"overflow-y: auto; "+
					"}"+
					"#_bottom, #_top, #_main { overflow: hidden; }"
					);
		}
				
		wp.appendLayoutLeftRightToggleJS();
		wp.appendLayoutLeftRightResizeJS();
		
		// A direct value that is a javascript statement is never used as the frame source; the
		// public home page is used instead.
		String home = params.getParameter("direct", getPublicHomeURL());
		if (isJavascriptStatement(home))
			home = getPublicHomeURL();
		wp.appendLayoutHTML(
				// Main zone content
				"<iframe id=\"_mainframe\" name=\"frame_work\" src=\""+Tool.toHTML(home)+"\" style=\"width: 100%; height: 100%; margin: 0px; padding: 0px; border: none; overflow: auto;\" frameborder=\"no\"></iframe>",
				// Left zone content (menu) 
				leftVisible ? displayPublicLeftZone() : null,
				// Right zone content
				rightVisible ? displayPublicRightZone() : null,
				// Top zone content
				m_headHeight>0 ? displayPublicHeader() : null,
				// Bottom zone content (menu) 
				null,
				// Footer zone content
				m_footHeight>0 ? displayPublicFooter() : null);

		return wp.toString();
	}
	
	// Generate module chooser
	private String moduleChooser() {
		// No chooser is rendered without read access to Module or for a system user.
		if (!m_grant.accessObject("Module"))
			return "";
		
		if (User.isSystemUser(m_grant.getLogin()))
			return "";
		
		String title = m_grant.T("SHOWALL"); /// Tooltip
		synchronized(m_grant) {
			// If the user has no MODULE_FILTER yet, the session value is set to SHOWALL first. A
			// matching user row is created below, but only when the parameter definition exists.
			String list = m_grant.getParameter("MODULE_FILTER");
			if (Tool.isEmpty(list))
				m_grant.setSystemParam("MODULE_FILTER", "SHOWALL");
			// UserSysParam access is widened for the lookup and possible insert below. The
			// previous rights are restored in the finally block, even if search or save throws.
			boolean[] crud = m_grant.changeAccess("UserSysParam", true, true, true, false);
			try {
				ObjectDB usp = m_grant.getTmpObject("UserSysParam");
				usp.resetFilters();
				usp.setFieldFilter("usp_user_id", m_grant.getUserUniqueId());
				usp.setFieldFilter("usp_param_id.sys_code", "MODULE_FILTER");
				List<String[]> v = usp.search();
				if (Tool.isEmpty(v)) {
					String paramId = m_grant.getParameterId("MODULE_FILTER");
					if (!Tool.isEmpty(paramId)) {
						usp.resetValues(true, ObjectField.DEFAULT_ROW_ID);
						usp.setFieldValue("usp_user_id", m_grant.getUserUniqueId());
						usp.setFieldValue("usp_param_id", paramId);
						usp.setFieldValue("usp_value", "SHOWALL");
						usp.setFieldValue("row_module_id", m_grant.getUserModuleId());
						usp.save();
					}
				} else {
					usp.setValues(v.get(0));
					list = usp.getFieldValue("usp_value");
					// The tooltip lists the filtered modules one per line. For example, "A, B"
					// gives "A\nB" after trimming. With SHOWALL it keeps the SHOWALL text.
					if (!"SHOWALL".equals(list)) { // $NON-NLS-1$
						title="";
						String[] mdl = list.split("[,]");
						for (int i=0; mdl!=null && i<mdl.length; i++)
							title += (i>0 ? "\n" : "")+mdl[i].trim();
					}
				}
			} finally {
				m_grant.changeAccess("UserSysParam", crud);
			}
		}

		ObjectDB module = Grant.getSystemAdmin().getMainObject("Module");
		String js = "getTop().Lanvono.UI.popup({ "+ // $NON-NLS-1$ $NON-NLS-2$
			"name:'ui_mdlchooser', "+ // $NON-NLS-1$
			"closeable:true, "+ // $NON-NLS-1$
			"width:450, "+ // $NON-NLS-1$
			"height:400, "+ // $NON-NLS-1$
			"url:'"+Tool.toJS(getModuleChooserURL(null))+"' "+ // $NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$
		"})";
		return "<a href=\"javascript:\" onclick=\""+js+"\" title=\""+Tool.toHTML(title)+"\">"+ // $NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$
		Tool.toHTML(module.getDisplay())+
		"</a>";
	}
	
	// Display simple main page header (top)
	public String displayHeader(boolean simple) {
		String disp = m_grant.getDisposition();
		if( "default".equals(disp) )
			disp = "";
		// Tab indexes from 500 keep the header search controls in their own range; the shortcut
		// bar starts at 600.
		int tab = 500;
			
		StringBuilder a = new StringBuilder();
		if (!simple) {
			List<WebZone> zones = m_grant.getWebZones("HEADADDON"); // $NON-NLS-1$
			for (int i = 0; zones!=null && i < zones.size(); i++) {
				WebZone zone = zones.get(i);
				a.append("<div class=\"head4\">");
				String url = zone.getURL(m_grant);
				if (!Tool.isEmpty(url))
					a.append(urlBlock(getAbsoluteURL(url, false)));
				else
					a.append(zone.getContent(m_grant));
				a.append("</div>");
			}
			
			String searchIndex = m_grant.getParameter("USE_SEARCH_INDEX");
			if ("sql".equals(searchIndex) || "lucene".equals(searchIndex)) { // $NON-NLS-1$ $NON-NLS-2$
				String formname = "isearch";
				a.append("<div class=\"head4\"><div id=\"isearch\">");
				a.append(textInput(formname, "inp_isearch", 30, 255, "", false, "search", tab++));
				a.append(imageJS(formname, "btn_isearch", m_grant.T("SEARCH"), getIconURL(m_grant,"searchby"), "Lanvono.Menu.openIndex()", "search icon", tab++));
				a.append(imageJS(formname, "btn_imenu", m_grant.T("SEARCH_SESSION"), getIconURL(m_grant,"menu"), "Lanvono.Menu.openIndex(null)", "searchmenu icon", tab++));
				a.append("</div></div>"); // $NON-NLS-1$
			}
		
			// Toggle top
			String subHeadHeight = m_grant.getParameter("SUBHEAD_HEIGHT"); // $NON-NLS-1$
			// The subhead toggle is shown only when SUBHEAD_HEIGHT is set and not "0", and the
			// grant enables the subhead.
			boolean sub = (subHeadHeight!=null && !"0".equals(subHeadHeight) && m_grant.getData().m_subhead);
			if (sub) {	
				a.append("<div class=\"head4\">");
				a.append(imageJS(null, "togglesubhead", T("TOGGLESUBHEAD"), getIconURL(m_grant,"toggletop"), "toggleRow('r_subhead')", 0));
				a.append("</div>");
			}
		}
		
	    StringBuilder u = new StringBuilder();
		
	    List<String> homes = m_grant.getHomePages();
		// The home page menu appears only on a full page, with more than one home page, and not
		// for the system login.
		boolean hp = !simple && homes!=null && homes.size()>1 && !m_grant.getLogin().equals(Globals.getSystemLogin());
		if (hp) {
			String apps = ObjectView.displayHomePages(m_grant, true);
			String label = hp && m_grant.getHome()!=null ? m_grant.getHome().getDisplay(m_grant.getLang()) : null;
			String hover = hp ? m_grant.T("HOME_SCOPE") : m_grant.T("PLUS");
			String js = "var m=$('#appmenu'), o=$(this).offset(); "+
						"m.detach().appendTo('body'); "+
						"toggleElement('appmenu'); "+
						"m.css('right','70px').css('top',(o.top+this.offsetHeight+3)+'px');";
			u.append("<div class=\"head4\">");
			u.append(dropdownButton(m_grant, null, "ddapps", label, hover, null,
					js, null, "buttonapps", 1, true, "appmenu", apps, false, false));
			u.append("</div>");
		}

		// User menu
		String content = "";
		String jsProfile = null;
		String objUser = m_grant.getParameter("OBJECT_MANAGEMENT_USER", "User");
		if (objUser != null && m_grant.accessObject(objUser)) {
			String url = getFormURL(objUser, "the_"+objUser, m_grant.getUserUniqueId(), "nav=add");
			jsProfile = "openInFrame(getTop().frame_work,'" + Tool.toJS(url) + "','QUIT_SAVE');";
		}
		// Without a picture on the grant, a bundled default user image is used.
		String pictUrl = m_grant.getPicture()!=null ? m_grant.getPictureThumbnailURL() : getRoot()+"/images/image/user.png";
		content += "<div class=\"userprofile\" " + (jsProfile != null ? " onclick=\"" + jsProfile + "\"" : "") + " title=\"" + m_grant.T("EDIT_PROFILE") + "\">";
		content += "<img src=\"" + pictUrl + "\" style=\"max-width: 75px;\" title=\"" + Tool.toHTML(m_grant.getFullName()) + "\">";
		content += "<div style=\"display:inline-block; margin-left: 10px; vertical-align: middle;\">";
		content += "<div><b>" + Tool.toHTML(m_grant.getFullName()) + "</b>&nbsp;&nbsp;<img src=\"" + getIconURL(m_grant,"lang/"+m_grant.getLang()) + "\"></div>";
		// The login line is shown only when the user has a last name.
		if (!Tool.isEmpty(m_grant.getLastName()))
			content += "<div>Login: " + Tool.toHTML(m_grant.getLogin()) + "</div>";
		if (!Tool.isEmpty(m_grant.getEmail()))
			content += "<div>" + Tool.toHTML(m_grant.getEmail()) + "</div>";
		content += "</div>";
		content += "</div>";
	    // The password link is offered only for auth methods 0 and 1, and only with access to
	    // ChangePassword.
	    boolean pwd = !simple && m_grant.accessObject("ChangePassword") && (m_grant.getAuthMethod()==0 || m_grant.getAuthMethod()==1);
	    boolean mod = !simple && m_grant.accessObject("Module");
	    boolean extra = !simple && m_grant.getData().m_extra;
	    content += "<div class=\"userbar\">";
	    if (pwd) {
	    	String js = "getTop().Lanvono.UI.popup({ width: 350, height: 300, closeable: false, url: '" + Tool.toJS(HTMLTool.getExternalObjectURL("ChangePassword", "popup=true")) + "' });";
			content += "<a href=\"javascript:\" onclick=\"" + js + "\">" + Tool.toGUI(m_grant.T("PASSWORD")) + "</a>";
	    }
	    if (!simple && jsProfile != null) {
	    	// Separators are added only when an earlier link in the user bar was output, so none
	    	// leads the bar.
	    	if (pwd) content += "&nbsp;-&nbsp;";
			content += "<a href=\"javascript:\" onclick=\"" + jsProfile + "\">" + Tool.toHTML(m_grant.T("EDIT_PROFILE")) + "</a>";
	    }
	    if(extra){
	    	if (pwd || jsProfile != null) content += "&nbsp;-&nbsp;";
	    	// Label
	    	String js = "getTop().Lanvono.UI.popup({ "+ // $NON-NLS-1$ $NON-NLS-2$
	    			"name: 'ui_extrapref', "+ // $NON-NLS-1$ 
	    			"closeable: true, "+ // $NON-NLS-1$ 
	    			"width: 375, "+ // $NON-NLS-1$ 
	    			"height: 325, "+ // $NON-NLS-1$ 
	    			"url: '" + Tool.toJS(HTMLTool.getExtraPreferencesURL(null)) + "' "+ // $NON-NLS-1$ $NON-NLS-2$
	    	"})";
	    	content += "<a href=\"javascript:\" onclick=\"" + js + "\">Extra</a>"; // $NON-NLS-1$
	    }
	    if (mod) {
	    	if (pwd || jsProfile !=null || extra) content += "&nbsp;-&nbsp;";
	    	content += moduleChooser();    		    		
	    }
	    content += "</div>";
	    content += "<div style=\"text-align:right;\">";
	    boolean logs = !simple && Globals.isWebSocketServer() && m_grant.getFlagParameter("USE_WEBSOCKET_LOGS");
	    // The logout page is opened only after the event socket and model events are stopped and
	    // all models are saved. If saveAll throws, fn runs directly so logout still happens.
	    String quitJS = "Lanvono.UI.showLoading({callback: function() {"+
	    		// Definition of the function opening the login page
	    		"function fn() { openInFrame(getTop(), '" + getLogoutURL() + "', 'QUIT_SAVE'); } "+
	    		// Try to close the websocket if activated
	    		(logs?"try { Lanvono.EventWebSocket.stop(); } catch(e) { console.error(e); } ":"")+
	    		// Try to close the event model
	    		"try { getTop().Lanvono.Models.event.stop(); } catch(e) {}"+
	    		// Try to save all models before opening the login page
	    		"try { getTop().Lanvono.Models.saveAll(fn); } catch(e) { fn(); }"+
	    		// End of the function opening the login page
	    		"}});";
		content += imageButtonJS(null, "quit", m_grant.T("DISCONNECT"), null, getIconURL(m_grant,"exit"), quitJS, null, true, null, 1);
		content += "</div>";
		
		String js = "var m=$('#usermenu'), o=$(this).offset(); "+
					"m.detach().appendTo('body'); "+
					"toggleElement('usermenu'); "+
					"m.css('right','20px').css('top',(o.top+this.offsetHeight+3)+'px');";
	    u.append("<div class=\"head4\">");
		u.append(dropdownButton(m_grant, null, "dduser", m_grant.getFullName(), m_grant.getLogin(), null,
				js, null, "buttonuser", 1, true, "usermenu", content, false, false));
		u.append("</div>");

	    return header(getLogo(disp, true), u.toString(), !simple ? displayShortcuts() : "", a.toString());
	}
	
	public String displayShortcuts() {
		String scBar = "";
		// The bar is built only on a licensed instance, and only when SHOW_SHORTCUTS is not turned
		// off (it is on by default). Otherwise an empty string is returned.
		if (LicenseTool.isLicensed() && m_grant.getFlagParameter("SHOW_SHORTCUTS", true)) {
			List<String> items = new ArrayList<String>();
			String iconOff = getIconURL(m_grant, "eyeoff");
			String iconOn = getIconURL(m_grant, "eyeon");
			Preference pref = m_grant.getPreferenceShortcut();
			int tab = 600;
			List<Shortcut> scs = m_grant.getShortcuts();
			for (int i=0; i<scs.size(); i++) {
				Shortcut sc = scs.get(i);
				if (!sc.isVisible())
					continue;
				String url = sc.getURL(m_grant);
				if (!Tool.isEmpty(url)) {
					String target = sc.getTarget();
					String icon = compatIcon(m_grant, sc.getIcon(), null);
					String label = sc.getDisplay(m_grant.getLang());
					String onclick = "";
					// The handler depends on the target. A javascript statement runs as is;
					// "_blank" opens a new window; "_popup" opens a popup sized by
					// POPUP_DEFAULT_WIDTH/HEIGHT (default 640x480); any other target opens in a
					// frame.
					if (isJavascriptStatement(url))
						onclick = getScriptFromJavascriptStatement(url);
					else if ("_blank".equals(target))
						onclick = "window.open('" + Tool.toJS(getAbsoluteURL(url, false)) + "');";
					else if (!"_popup".equals(target)) {
						// "_top" means the top window itself. Any other name is resolved as a
						// frame of the top window. nav=add is turned into nav=new for frame
						// targets only.
						target = "_top".equals(target) ? "getTop()" : "getTop()."+target;
						url = Tool.replaceText(url, "nav=add", "nav=new");
						onclick = "openInFrame(" + target + ",'" + Tool.toJS(getAbsoluteURL(url, false)) + "','QUIT_SAVE');";
					} else
						onclick = "Lanvono.UI.popup({ width: "+m_grant.getIntParameter("POPUP_DEFAULT_WIDTH", 640)+", height: "+m_grant.getIntParameter("POPUP_DEFAULT_HEIGHT", 480)+", url: '" + Tool.toJS(getAbsoluteURL(url, false)) + "' });";
					
					// Without a preference listing visible shortcuts, every shortcut except the
					// "plus" ones is shown in the bar. With such a list, only the listed names are
					// shown, whatever their plus flag.
					boolean visible = !sc.isPlus();
					if (pref != null && pref.hasVisible()) {
						List<String> v = pref.getVisible();
						visible = false;
						int p=0;
						while(!visible && p < v.size()) {
							visible = sc.getName().equals(v.get(p));
							p++;
						}
					}
					
					if(visible) {
						scBar += "<li>";
						if(Tool.isEmpty(icon))
							scBar += "<a id=\"sc_"+sc.getName()+"\" class=\"headsc\" href=\"#\" onclick=\""+onclick+"\">"+Tool.toHTML(label)+"</a>";
						else
							scBar += "<img id=\"sc_"+sc.getName()+"\" class=\"button icon\" src=\""+getIconURL(m_grant, icon)+"\" onclick=\""+onclick+"\" title=\""+Tool.toHTML(label)+"\"/>";
						scBar += "</li>";
					}
					
					// Every shortcut with a URL goes into the dropdown, visible in the bar or not.
					// The eye icon shows its current state. The item id uses the index in the full
					// list, so skipped shortcuts leave gaps.
					items.add(dropdownItem("scPlus", null, "sc"+i, getIconURL(m_grant, icon), Tool.toHTML(label), "<img id=\"sci_"+sc.getName()+"\" class=\"button icon\" src=\""+(visible?iconOn:iconOff)+"\"/>", onclick, null, 0, true));
				}
			}
			if (!items.isEmpty()) {
			    String label = m_grant.T("SHORTCUTS");
				String icon = getResourceIconURL(m_grant, "star");
				String js = "var m=$('#scPlus'), o=$(this).offset(); "+
							"m.detach().appendTo('body'); "+
							"toggleElement('scPlus'); "+
							"m.css('right','10px').css('top',(o.top+this.offsetHeight+3)+'px');";
				String scPlus = dropdownButton(m_grant, null, "scbtn", null, label, icon,
						js, null, null, tab++, false, "scPlus", items, null, false, false);
				scBar += "<li>" + scPlus + "</li>";
			}
			
			// The bar is wrapped in a list only if it has at least one item; an empty bar stays
			// "".
			if (scBar.length()>0) scBar = "<ul>"+scBar+"</ul>";
		}
		return scBar;
	}
	
	// Display footer (bottom)
	public String displayFooter() {
		return footer(false);
	}

	// Display main zone menu
	public String displayMenuZone(String style, ServletParameters params) {
		StringBuilder h = new StringBuilder();
		// An empty style falls back to the grant's own menu style.
		if (Tool.isEmpty(style))
			style = m_grant.getMenuStyle();
		// The dropdown and domainnames styles render a top menu, so they get no left-menu title,
		// extra zones or powered-by. The domains style is a left menu but has no title bar.
		boolean leftMenu = !"dropdown".equals(style) && !"domainnames".equals(style); // $NON-NLS-1$ $NON-NLS-2$
		
		if (leftMenu && !"domains".equals(style)) { // $NON-NLS-1$
			h.append("<div id=\"menu_title\"><span>"+Tool.toHTML(m_grant.T("MENU"))+"</span>"); // $NON-NLS-1$ $NON-NLS-2$ 
			h.append("<img class=\"button icon\" src=\""+getIconURL(m_grant,"toggle_menu")+"\" onclick=\"Lanvono.Menu.leftToggle()\" title=\""+Tool.toHTML(m_grant.T("MORE")+"/"+m_grant.T("LESS"))+"\"/>"); // $NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$ $NON-NLS-4$
			h.append("</div>"); // $NON-NLS-1$
		}
		h.append(new Menu(this).display(style, params));
		
		if (leftMenu) {
			List<WebZone> zones = m_grant.getWebZones("MENUEXTRA"); // $NON-NLS-1$
			StringBuilder js = new StringBuilder();
			for (int i = 0; zones!=null && i < zones.size(); i++) {
				WebZone zone = zones.get(i);
				String title = zone.getTitle(m_grant);
				if (title.length()==0)
					title = null;
				String icon = getIconURL(m_grant,zone.getIcon());
				if (Tool.isEmpty(icon))
					icon = null;
				String zoneId = "menuextra_"+zone.getName();
				h.append(openExtraZone(m_grant, icon, title, zoneId, zone.getCollapsible(), zone.getDefaultCollapsed(), zone.getHeight(), null));
				String url = zone.getURL(m_grant);
				// URL
				if (!Tool.isEmpty(url)) {
					url = ServletTool.append(url, "zoneid="+zoneId);
					h.append(getLoadingImage());
					js.append(jsOnload("$(\"#"+zoneId+"_content\").load(\""+Tool.toJS(ServletTool.append(getAbsoluteURL(url,false), "nav=hide"))+"\");"));
				}
				// Content
				else
					h.append(zone.getContent(m_grant));
				h.append(closeExtraZone());
			}
			if (js.length()>0) h.append(jsBlock(js.toString()));
			
			h.append(openExtraZone(m_grant, null, null, "extra_poweredby", false, false, 0, "poweredby")+ // $NON-NLS-1$ $NON-NLS-2$
					 getPoweredBy()+
					 closeExtraZone());
		}
		
		return h.toString();
	}
	
	// Display extra zone
	public String displayExtraZone() {
		StringBuilder h = new StringBuilder();
		h.append("<div id=\"d_extra\">"); // $NON-NLS-1$
		h.append("<div id=\"extra_title\"><span>"+Tool.toHTML(m_grant.T("EXTRA"))+"</span>"); // $NON-NLS-1$ $NON-NLS-2$ 
		h.append("<img class=\"button icon\" src=\""+getIconURL(m_grant,"delete2")+"\" onclick=\"Lanvono.Menu.rightToggle()\" title=\""+Tool.toHTML(m_grant.T("CLOSE"))+"\"/>"); // $NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$
		h.append("</div>"); // $NON-NLS-1$

		StringBuilder js = new StringBuilder();
		List<WebZone> zones = m_grant.getWebZones("EXTRA"); // $NON-NLS-1$
		Preference pref = m_grant.getPreferenceExtra();
		List<String> names = pref.getVisible();
		if(zones != null){
			// With no visibility preference, every EXTRA zone is shown in its configured order.
			// Otherwise only the zones named in the preference are shown, in preference order.
			// Names are trimmed, and names matching no zone are skipped.
			for (int i = 0; (!names.isEmpty() && i < names.size()) || (names.isEmpty() && i < zones.size()); i++) {
				WebZone zone = null;
				if(names.isEmpty())
					zone = zones.get(i);
				else
					for(int j=0; zone == null && j < zones.size(); j++) 
						zone = names.get(i).trim().equals(zones.get(j).getName()) ? zones.get(j) : null;
				
				if(zone != null){
					String title = zone.getTitle(m_grant);
					if(title.length()==0)
						title = null;
					String icon = getIconURL(m_grant, zone.getIcon());
					if(Tool.isEmpty(icon))
						icon = null;
					String zoneId = "extra_"+zone.getName();
					h.append(openExtraZone(m_grant, icon, title, zoneId, zone.getCollapsible(), zone.getDefaultCollapsed(), zone.getHeight(), null));
					String url = zone.getURL(m_grant);
					if(!Tool.isEmpty(url)) {
						url = ServletTool.append(url, "zoneid="+zoneId);
						h.append(getLoadingImage());
						js.append(jsOnload("$(\"#"+zoneId+"_content\").load(\""+Tool.toJS(ServletTool.append(getAbsoluteURL(url,false), "nav=hide"))+"\");"));
					} else {
						h.append(zone.getContent(m_grant));
					}
					h.append(closeExtraZone());
				}
			}
		}
		if (js.length()>0)
			h.append(jsBlock(js.toString()));
		
		// With the dropdown menu style there is no left menu to carry the powered-by block (see
		// displayMenuZone), so it is placed in the extra zone instead.
		if ("dropdown".equals(m_grant.getMenuStyle())) // $NON-NLS-1$
			h.append(openExtraZone(m_grant, null, null, "extra_poweredby", false, false, 0, "poweredby")+ // $NON-NLS-1$ $NON-NLS-2$
					 getPoweredBy()+
					 closeExtraZone());
		h.append("</div>"); // $NON-NLS-1$
		return h.toString();
	}
	
	// Simple main page 
	public String displayMainPage(ServletParameters params) {
		WebPage wp = new WebPage(params.getRoot(), m_grant.getWindowTitle());
		wp.setBodyId("lanvono-ui");
		
		// Simple or full display
		String scope = params.getParameter("scope", "");
		// The simple page, with no menu, extra zone, header addons or test tools, is used only
		// when scope=all and the instance is licensed.
		boolean simple = "all".equals(scope) && LicenseTool.isLicensed();
		
		// Requested scope
		String workURL = m_grant.setDirectScope(params.getParameter("direct", ""), scope, null);
		
		// Box Manager
		boolean menuVisible = false, leftVisible = false, rightVisible = false;
	    // The menu is hidden on the simple page and when the grant disables it.
	    boolean showMenu = !simple && m_grant.getData().m_menu;
		boolean dropDownMenu = false, splitMenu = false;
		String menuStyle = "";
		// The split style uses both a top menu (MENU_HEIGHT) and a left column (MENU_WIDTH).
		// Dropdown uses only a top menu, and any other style only a left column. With no menu both
		// sizes are 0.
		if(showMenu) {
			menuStyle = m_grant.getMenuStyle();
			dropDownMenu = "dropdown".equals(menuStyle); // $NON-NLS-1$
			splitMenu = "split".equals(menuStyle); // $NON-NLS-1$
			if(splitMenu) {
				m_menuHeight = m_grant.getIntParameter("MENU_HEIGHT", m_menuHeight);
				m_leftWidth = m_grant.getIntParameter("MENU_WIDTH", m_leftWidth);
			} else if(dropDownMenu) {
				m_menuHeight = m_grant.getIntParameter("MENU_HEIGHT", m_menuHeight);
				m_leftWidth = 0;
			} else {
				m_menuHeight = 0;
				m_leftWidth = m_grant.getIntParameter("MENU_WIDTH", m_leftWidth);
			}
		} else {
			m_leftWidth = m_menuHeight = 0;
		}
		// The right column exists only on a full page whose grant allows the extra zone; otherwise
		// its width is 0 and the column is hidden.
		m_rightWidth = !simple && m_grant.getData().m_extra ? m_grant.getIntParameter("EXTRA_WIDTH", m_rightWidth) : 0;
		
		menuVisible = showMenu && m_menuHeight>0;
		leftVisible = showMenu && m_leftWidth>0;
		rightVisible = m_rightWidth>0;
		
		// The modeler includes are loaded only on a full page where the modeler is available for
		// this browser.
		boolean modeler = !simple && Modeler.isAvailable(m_grant, params.getUserAgent());

		// Page head
		String font = GoogleAPITool.getFontName(m_grant);
		wp.appendHEAD(pageIncludes(m_grant,m_disposition,true,true,true,true,true,true,true,modeler,true,true,
				font!=null ? HTMLTool.cssBlock(GoogleAPITool.getFontCSS(font)) : null,
				font!=null ? new String[]{GoogleAPITool.getFontURL(font)} : null,
				Globals.isWebSocketServer() ? new String[] { wp.getRoot()+"/scripts/websocket.js" } : null, "main"));
		
		wp.setManifest(HTMLTool.getManifestURL());

		// Body style
		wp.setBodyCSSClass("main");

		String smallScreenCSS = "div.headsc, #userinfo { display: none; }; div.head1 { width: 0px; }";
		
		if (m_totalWidth!=0 && m_totalHeight!=0) {
			// There is a main box
	   	    wp.appendLayout2CSS(m_totalWidth, m_leftWidth, m_rightWidth, m_totalHeight, m_headHeight, m_menuHeight,	m_footHeight);
			// Fixed height
			int mainHeight = m_totalHeight-m_headHeight-m_menuHeight-m_footHeight;
			wp.appendCSS(
					"#_right, #_left { "+
					"height: "+mainHeight+"px; "+
					"overflow-x: hidden; "+
					"overflow-y: auto; "+
					"}"+
					"#_main { height: "+mainHeight+"px; }"+
					"#_bottom, #_top, #_main { overflow: hidden; }"
					);
			// Full height on tablet
			wp.appendLayout2TabletCSS(m_totalWidth, 60, 20, 20,
					"#_right, #_left { height: auto; }");
			// Full width on mobile phone
			wp.appendLayout2MobileCSS(640, true, true, smallScreenCSS);
		} else {
			// Padding is 3px except on IE <= 8 or mobile browser
			int r = (!ServletTool.isIEMaxVersion(params.getUserAgent(), 8) && !ServletTool.isMobileBrowser(params.getUserAgent())) ? 3 : 0;
			wp.appendLayout1CSS(m_leftWidth, m_rightWidth, m_headHeight, m_menuHeight, m_footHeight,
								m_leftMargin, m_rightMargin, m_topMargin, m_bottomMargin,
								leftVisible ? r : 0, rightVisible ? r : 0);
			wp.appendCSS(
					"#_layout { "+
					"min-width: "+(m_leftWidth+m_rightWidth+50)+"px; "+
					"min-height: "+(m_headHeight+m_menuHeight+m_footHeight+50)+"px; "+
					"}"+
					"#_right, #_left { "+
					"overflow-x: hidden; "+
					"overflow-y: auto; "+
					"}"+
					"#_bottom, #_top, #_main { overflow: hidden; }"
					);
		}
		
	    if (!simple) {
			wp.appendLayoutLeftRightToggleJS();
			wp.appendLayoutLeftRightResizeJS();
	    }

		wp.appendLayoutHTML(
				// Main zone content
				"<iframe id=\"i_work\" name=\"frame_work\" src=\""+workURL+"\" style=\"width: 100%; height: 100%; margin: 0px; padding: 0px; border: none; overflow: auto;\" frameborder=\"no\"></iframe>",
				// Left zone content (menu)
				splitMenu ? "<div id=\"d_menu\" class=\"mainmenu_split\">"+displayMenuZone("domains", params)+"</div>" :
					leftVisible ?	"<div id=\"d_menu\">"+displayMenuZone(null, params)+"</div>" :
					null,
				true, // Always allow scrollbars in left column
				splitMenu||leftVisible ? m_grant.T("MENU") : null,
				// Right zone content
				rightVisible ? displayExtraZone() : null,
				true, // Always allow scrollbars in right column
				rightVisible ? m_grant.T("EXTRA") : null,
				// Top zone content
				m_headHeight>0 ? displayHeader(simple) : null,
				// Bottom zone content (menu)
				menuVisible ?	displayMenuZone(splitMenu ? "domainnames" : "dropdown", params) : null,
				// Footer zone content
				m_footHeight>0 ? displayFooter() : null);

	    if (!simple) {
			ALMTestTool.TestCase tc = ALMTestTool.getRecordingTestCase(m_grant);
			// The test bar appears for holders of ALM_TESTER, or whenever a test case is being
			// recorded for this grant. In that case its id is passed to initBar.
			if (m_grant.hasResponsibility("ALM_TESTER") || tc!=null) {
				String sc = HTMLTool.getResourceIconURL(m_grant, "science", HTMLTool.getRoot() + "/images/image/title/science.png");
				wp.appendHTML(
					"<div class=\"testcase\">"+
					"<div id=\"tcasebar\"><table><tr>"+
					"<td class=\"worktool\">"+imageButtonJS(null, "tester_rec", m_grant.T("START"), null, getIconURL(m_grant,"player/rec"), null, null, false, "buttonwhite", 0)+"</td>"+
					"<td class=\"worktool\">"+imageButtonJS(null, "tester_fbk", m_grant.T("FEEDBACK"), null, getIconURL(m_grant,"email"), null, null, false, "buttonwhite", 0)+"</td>"+
					"<td class=\"worktool\">"+imageButtonJS(null, "tester_stop", m_grant.T("STOP"), null, getIconURL(m_grant,"player/stop"), null, null, false, "buttonwhite", 0)+"</td>"+
					"<td class=\"worktool\">"+imageButtonJS(null, "tester_cancel", m_grant.T("CANCEL"), null, null, null, null, false, "buttonwhite", 0)+"</td>"+
						"</tr></table></div>"+
						"<div class=\"tcasetog\" onclick=\"Lanvono.Tester.toggleBar();\" title=\""+Tool.toHTML(m_grant.T("TEST_TOOLS"))+"\"><img src=\""+sc+"\"/></div>"+
					"</div>"
					);
				wp.appendJS("onload_functions.push(function(){ Lanvono.Tester.initBar("+(tc!=null?"'"+tc.caseId+"'":"")+"); });");
			}

			String playCaseId = params.getParameter("playCaseId");
			if (!Tool.isEmpty(playCaseId))
					wp.appendJS("onload_functions.push(function(){ Lanvono.Tester.playTestCase('"+Tool.toJS(playCaseId)+"'); });");

			// The event socket is started on load and stopped before unload. The model event
			// stream follows it only when the modeler is available.
			if (Globals.isWebSocketServer()) {
				wp.appendJS("onload_functions.push(function(){"+
						"try { Lanvono.EventWebSocket.start(\""+HTMLTool.getUIRoot()+"/events\"); } "+
						"catch(e) { console.error(e); }"+
						(modeler?"try { Lanvono.Models.event.start(); } catch(e) { console.error(e); }":"")+
						"});"+
						"function page_beforeunload() {" +
						"try { Lanvono.EventWebSocket.stop(); } catch(e) { console.error(e); }"+
						(modeler?"try { Lanvono.Models.event.stop(); } catch(e) { console.error(e); }":"")+
						"};"
						);
			}
	    }
		
		return wp.toString();
	}

	/**
	 * Open page
	 * @param title Page title
	 * @param obj Source object
	 * @param std Bootstrap
	 * @param calend Calendar
	 * @param calc Calculator
	 * @param color Colorpicker
	 * @param htmledit Editor
	 * @param undoredo Undo/redo
	 * @param treeview Tree view
	 * @param completion Completion
	 * @param extracss Extra CSS URLs list
	 * @param extrajs Extra JS URLs list
	 * @param cls Extra page CSS class names
	 * @return HTTP response
	 */
	public String open(String title, ObjectDB obj, boolean std, boolean calend, boolean calc, boolean color, boolean htmledit, boolean undoredo, boolean treeview,
						boolean completion, boolean charts, String[] extracss, String[] extrajs, String cls) {
		if (obj!=null) {
			// Inherited objects' STYLES and SCRIPT are added before the object's own, so the
			// object's CSS comes later and wins on equal selectors. JS from the constraint
			// resource is added last.
			List<String> h = obj.getInheritedObjects();
			if (h!=null)
				for (String parent : h) {
					ObjectDB p = obj.getGrant().getMainObject(parent);
					String cssUrl = getResourceCSSURL(p, "STYLES");
					if (!Tool.isEmpty(cssUrl)) extracss = Tool.append(extracss, cssUrl);
					String jsUrl = getResourceJSURL(p, "SCRIPT");
					if (!Tool.isEmpty(jsUrl)) extrajs = Tool.append(extrajs, jsUrl);
				}
			String cssUrl = getResourceCSSURL(obj, "STYLES");
			if (!Tool.isEmpty(cssUrl)) extracss = Tool.append(extracss, cssUrl);
			String jsUrl = getResourceJSURL(obj, "SCRIPT");
			if (!Tool.isEmpty(jsUrl)) extrajs = Tool.append(extrajs, jsUrl);
			Constraint cst = obj.getData().def.m_constraint;
			if (cst!=null) {
				Resource r = cst.generateResource(obj);
				if (r!=null) {
					jsUrl = getResourceJSURL(obj, r.getCode());
					if (!Tool.isEmpty(jsUrl)) extrajs = Tool.append(extrajs, jsUrl);
				}
			}
		}
		return openPage(m_grant, title, m_disposition, std, calend, calc, color, htmledit, undoredo, treeview,
						completion, charts, null, extracss, extrajs, cls);
	}
	
	/**
	 * Close page
	 * @return HTTP response
	 */
	public String close() {
		return closePage();
	}
	
	/**
	 * URL HTML link generation
	 * @param formName Form name (null for no form)
	 * @param name Link name or null
	 * @param label Label of the link
	 * @param href Target url
	 * @param cls CSS class name
	 * @param tab Tabulation index
	 * @return HTML
	 */
	public String link(String formName, String name, String label, String href, String cls, int tab) {
		return link(formName, name, label, null, href, false, null, null, cls, tab);
	}
	
	/**
	 * Link with confirm dialog generation
	 * @param formName Form name (null for no form)
	 * @param name Link name or null
	 * @param label Label of the link
	 * @param targetZone Target zone
	 * @param url Target url
	 * @param confirmDialog If true display a confirm dialog before the request is sent
	 * @param actionToConfirm String to concatenate with the confirmation message
	 * @param tab Tabulation index
	 * @return HTML
	 */
	public String link(String formName, String name, String label, String targetZone, String url, boolean confirmDialog, String actionToConfirm, int tab) {
		return link(formName, name, label, targetZone, url, confirmDialog, actionToConfirm, null, null, tab);
	}

	/**
	 * Link with confirm dialog generation
	 * @param formName Form name (null for no form)
	 * @param name Link name or null
	 * @param label Label of the link
	 * @param targetZone Target zone
	 * @param url Target url
	 * @param confirmDialog If true display a confirm dialog before the request is sent
	 * @param actionToConfirm String to concatenate with the confirmation message
	 * @param extraTags Extra tags (can be null)
	 * @param cls CSS class name
	 * @param tab Tabulation index
	 * @return HTML
	 */
	public String link(String formName, String name, String label, String targetZone, String url, boolean confirmDialog, String actionToConfirm, String extraTags, String cls, int tab) {
		String msg = null;
		// A confirmation message is built only when confirmation is requested and an action text
		// is given. Otherwise msg stays null.
		if (confirmDialog && actionToConfirm!=null)
				msg = Tool.T(m_text, "CONFIRM_ACTION") + " ("+Tool.toJS(actionToConfirm)+")&nbsp;?";
		return link(formName, name, label, targetZone, url, msg, extraTags, cls, tab);
	}
	
	/**
	 * Image URL HTML link generation
	 * @param formName Form name (null for no form)
	 * @param name Link name or null
	 * @param label Label of the link
	 * @param src Source URL
	 * @param targetZone Target zone
	 * @param url Target url
	 * @param confirmDialog If true display a confirm dialog before the request is sent
	 * @param actionToConfirm String to concatenate with the confirmation message
	 * @param extraTags Extra tags (can be null)
	 * @param tab Tabulation index
	 * @return HTML
	 */
	public String imageLink(String formName, String name, String label, String src, String targetZone, String url,
							boolean confirmDialog, String actionToConfirm, String extraTags, int tab) {
		return imageLink(formName, name, label, src, targetZone, url, confirmDialog, actionToConfirm, extraTags, null, tab);
	}
	
	/**
	 * Image URL HTML link generation
	 * @param formName Form name (null for no form)
	 * @param name Link name or null
	 * @param label Label of the link
	 * @param src Source URL
	 * @param targetZone Target zone
	 * @param url Target url
	 * @param confirmDialog If true display a confirm dialog before the request is sent
	 * @param actionToConfirm String to concatenate with the confirmation message
	 * @param extraTags Extra tags (can be null)
	 * @param cls CSS class name
	 * @param tab Tabulation index
	 * @return HTML
	 */
	public String imageLink(String formName, String name, String label, String src, String targetZone, String url,
							boolean confirmDialog, String actionToConfirm, String extraTags, String cls, int tab) {
		String al = null;
		// The confirmation text is built whenever an action is given. It is used only when
		// targetZone is set and confirmDialog is true.
		if (actionToConfirm!=null)
			al = "'"+ Tool.T(m_text, "CONFIRM_ACTION") + " ("+Tool.toJS(actionToConfirm)+")&nbsp;?'";
		StringBuilder html = new StringBuilder();
		html.append("<img class=\""+(!Tool.isEmpty(cls) ? cls:"button")+"\" src=\""+src+"\"");
		if (label!=null) html.append(" title=\""+label+"\"");
		html.append(name==null ? "" : " id=\""+getFormLinkId(formName, name)+"\"");
		html.append(tab!=0 ? " tabindex=\""+tab+"\"" : "");
		// Navigation is chosen in this order: open in the target zone's frame, run a javascript
		// statement, or replace the current location, which does not add a history entry.
		if (targetZone!=null) {
			if (confirmDialog)
				html.append(" onclick=\"openInFrame("+getFrameFromZoneCode(targetZone)+",'"+url+"','QUIT_SAVE',"+al+");\"");
			else
				html.append(" onclick=\"openInFrame("+getFrameFromZoneCode(targetZone)+",'"+url+"',null,null);\"");
		} else if (isJavascriptStatement(url))
			html.append(" onclick=\""+getScriptFromJavascriptStatement(url)+";\"");
		else
			html.append(" onclick=\"document.location.replace('"+url+"');\"");
		html.append((extraTags!=null ? " " + extraTags : "")+">");
		return html.toString();
	}
	
	/**
	 * Text div URL HTML link generation
	 * @param formName Form name (null for no form)
	 * @param name Link name or null
	 * @param label Label of the link
	 * @param targetZone Target zone
	 * @param url Target url
	 * @param confirmDialog If true display a confirm dialog before the request is sent
	 * @param actionToConfirm String to concatenate with the confirmation message
	 * @param extraTags Extra tags (can be null)
	 * @param cls CSS class name
	 * @param tab Tabulation index
	 * @return HTML
	 */
	public String textLink(String formName, String name, String label, String targetZone, String url,
			boolean confirmDialog, String actionToConfirm, String extraTags, String cls, int tab) {
		String al = null;
		if (actionToConfirm!=null)
			al = "'"+ Tool.T(m_text, "CONFIRM_ACTION") + " ("+Tool.toJS(actionToConfirm)+")&nbsp;?'";
		StringBuilder html = new StringBuilder();
		html.append("<div class=\"button "+(cls!=null ? cls:"")+"\" ");
		html.append(name==null ? "" : " id=\""+getFormLinkId(formName, name)+"\"");
		html.append(tab!=0 ? " tabindex=\""+tab+"\"" : "");
		if (targetZone!=null) {
			if (confirmDialog)
				html.append(" onclick=\"openInFrame("+getFrameFromZoneCode(targetZone)+",'"+url+"','QUIT_SAVE',"+al+");\"");
			else
				html.append(" onclick=\"openInFrame("+getFrameFromZoneCode(targetZone)+",'"+url+"',null,null);\"");
		} else if (isJavascriptStatement(url))
			html.append(" onclick=\""+getScriptFromJavascriptStatement(url)+";\"");
		else
			html.append(" onclick=\"document.location" +
					" .replace('"+url+"');\"");
		html.append((extraTags!=null ? " " + extraTags : "")+">");
		html.append(Tool.toHTML(label));
		html.append("</div>");
		return html.toString();
	}
	
	/**
	 * Append an html select box 
	 * @param formName Form name (null for no form)
	 * @param name Name of the selection box
	 * @param valueSelected True if the value parameter is selected
	 * @param value Boolean value
	 * @param tab Tabulation index
	 * @return Simple selection box with yes and no
	 */
	public String booleanInputAsSelectBox(String formName, String name, boolean valueSelected, boolean value, int tab) {
		return booleanInputAsSelectBox(formName, name, YES, NO, valueSelected, value, tab);
	}

	/**
	 * Append two radio buttons
	 * @param formName Form name (null for no form)
	 * @param name Name of the radio button
	 * @param valueSelected True if the value parameter is selected
	 * @param value Boolean value
	 * @param tab Tabulation index
	 * @return Two radio buttons with YES and NO values but only one selected 
	 */
	public String booleanInputAsRadioButtons(String formName, String name, boolean valueSelected, boolean value, int tab) {
		return booleanInputAsRadioButtons(formName, name, YES, NO, valueSelected, value, tab);
	}
	
	@Deprecated
	protected String getSimpleAnchor(String frameOrTarget, String url, boolean confirm, String action) {
		if (action!=null)
			action = Tool.T(m_text, "CONFIRM_ACTION") + " ("+action+")&nbsp;?";
		return confirm ? "<a href=\"\" onclick=\"openInFrame("+frameOrTarget+",'"+Tool.toJS(url)+"','QUIT_SAVE','"+action+"');\">"
					   : "<a href=\"\" onclick=\"window.location='"+Tool.toJS(url)+"';\" target=" + frameOrTarget + ">";
	}
	
	@Deprecated
	protected String getPopupAnchor(String formName, String url) {
		return getPopupAnchor(formName, url, 0, 0);
	}
	
	@Deprecated
	protected String getPopupAnchor(String formName, String url, int height, int width) {
		// A 0 height or width is passed to openPopup as null.
		return "<a href=\"\" onclick=\"openPopup('"+Tool.toJS(url)+"', '_blank', "+(height==0 ? "null" : height)+", "+(width==0 ? "null" : width)+");\">";
	}

	// Generate reference select 
	public String selectPopupButton(Grant g, String obj, String formName, String name, String params, int tab) {
		String url = getReferenceSelectURL(obj, null, params);
		// The URL is JS-escaped only when params is given and holds no getFieldValue( call. A
		// params value containing that call, or a null params, leaves the URL as built.
		if (params!=null && params.indexOf("getFieldValue(")<0) url = Tool.toJS(url);
		return imageJS(formName, name, T("SELECT"), getIconURL(g,"link"), "openSelect("+(formName!=null?"'"+formName+"'":"null")+", '"+url+"')", tab);
	}
	
	// Generate meta-object select 
	public String metaObjectPopupButton(Grant g, String obj, String formName, String name, String params, int tab) {
		return imageJS(formName, name, T("SELECT"), getIconURL(g,"link"), "openSelect("+(formName!=null?"'"+formName+"'":"null")+", '"+getObjectRefSelectURL(obj, null, params)+"')", tab);
	}
	
	// Generate datamap select 
	public String datamapPopupButton(Grant g, String obj, String formName, String name, String params, String datamaps, int tab) {
		return imageJS(formName, name, T("SELECT"), getIconURL(g,"link"), "openDataMapSelect("+(formName!=null?"'"+formName+"'":"null")+", '"+getDatamapSelectURL(obj, null, params)+"', new Array("+datamaps+"))", tab);
	}
	
	// Display info message
	public String info(String msg) {
		return info(msg, m_grant);
	}
	
	// Display warning message
	public String warning(String msg) {
		return warning(msg, m_grant);
	}
	
	// Display error message
	public String error(String msg) {
		return error(msg, m_grant);
	}
	
	// Display fatal message
	public String fatal(String msg) {
		return fatal(msg, m_grant);
	}

    /**
     * Return the grant 'poweredby' setting with the proper resource path
     * @return String
     */
	public String getPoweredBy() {
		StringBuilder h = new StringBuilder();
		String p = m_grant.getPoweredBy();
		// Relative "../" paths in the powered-by text are made absolute. For example, with root
		// "/app", "../img/x.png" becomes "/app/img/x.png".
		h.append(p.replace("../", getRoot()+"/"));
		// The version is added when SHOW_VERSION is on (the default), after a line break only if
		// there is powered-by text.
		if(m_grant.getFlagParameter("SHOW_VERSION", true))
			h.append((p.length() > 0 ? "<br/>" : "")+m_grant.getVersion());
		return h.toString();
	}

	// Responsive layout
	
	/**
	 * Is responsive layout on for the HTTP session ?
	 * @param request HTTP request
	 * @param response HTTP response
	 * @return True if the layout is responsive for the HTTP session
	 */
	public boolean isResponsive(HttpServletRequest request, HttpServletResponse response) {
		// This has the same result as isMobile, including its cookie and session side effects.
		return isMobile(request, response);
	}

	/**
	 * Is mobile layout on for the HTTP session ?
	 * @param request HTTP request
	 * @param response HTTP response
	 * @return True if the layout is mobile for the HTTP session
	 */
	public boolean isMobile(HttpServletRequest request, HttpServletResponse response) {
		// The checks run in this order: SHOW_MOBILE "always" or false, then a request override,
		// then the _mobile cookie, then the default or browser detection. The first match decides.
		if (m_grant==null) return false;
		
		HttpSession session = request.getSession();

		String mob = m_grant.getParameter("SHOW_MOBILE");
		boolean def = false;
		
		if ("always".equalsIgnoreCase(mob)) {
			// "always" clears any stored override, so a manual choice does not survive into a
			// later setting.
			ServletTool.removeCookie(request, response, "_mobile");
			session.setAttribute("MOBILE", "true");
			return true;
		}
		if ("default".equalsIgnoreCase(mob))
			def = true;
		else if (Tool.isFalse(mob))
			return false;

		// Manual override in request ?
		String m = ServletTool.getMobileFromRequest(request);
		// A manual choice from the request is kept in the _mobile cookie so later requests keep
		// it.
		if (!Tool.isEmpty(m)) {
			boolean mobile = Tool.isTrue(m);
			ServletTool.setCookie(response, getRoot(), "_mobile", Boolean.toString(mobile));
			session.setAttribute("MOBILE", String.valueOf(mobile));
			return mobile;
		}
		
		// Override stored in cookie ?
		m = ServletTool.getCookie(request, "_mobile");
		if(!Tool.isEmpty(m)) {
			boolean mobile = Tool.isTrue(m);
			session.setAttribute("MOBILE", String.valueOf(mobile));
			return mobile;
		}
		
		// If no override, apply default or detect automatically

		boolean mobile = def || ServletTool.isMobileBrowser(request);

		ServletTool.setCookie(response, getRoot(), "_mobile", Boolean.toString(mobile));
		session.setAttribute("MOBILE", String.valueOf(mobile));

		return mobile;
	}
}
