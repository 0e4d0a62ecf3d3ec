package com.lanvono.util;

import com.lanvono.util.tools.FileTool;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.util.tools.ImageTool;
import com.lanvono.util.tools.StringIntern;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Object view (description) which is a configurable set of object items (fields and
 * actions)
 */
public class View implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** View type login (object loaded + prompt for login on action if needed) */
	public static final char VIEW_LOGIN = 'L';
	/** View type date (displayed as a date picker) */
	public static final char VIEW_DATE = 'D';
	/** View type time (displayed as a time picker) */
	public static final char VIEW_TIME = 'T';
	/** View inline creation of instances */
	public static final char VIEW_LOV_CODE = 'C';
	/** View search result */
	public static final char VIEW_SEARCH = 'S';
	/** View external content (shortcut to load object and add external action) */
	public static final char VIEW_EXTERN = 'E';
	/** View type image */
	public static final char VIEW_IMAGE = 'I';
	/** View charts views (list displayed as charts)  */
	public static final char VIEW_GRAPH = 'G';
	/** View type crosstab */
	public static final char VIEW_CROSSTAB = 'X';
	/** View link (for dynamic or multi-business) */
	public static final char VIEW_LINK = 'P';
	/** View print template */
	public static final char VIEW_PRINTTMPL = 'Z';
	/** View type index */
	public static final char VIEW_INDEX = 'N';

	/**
	 * View item
	 */
	public class Item implements Serializable
	{
		private static final long serialVersionUID = 1L;

		/**
		 * Constructor
		 * @param id Item identifier (field name or action name) 
		 * @param pos Item position in view (HTML horizontal position)
		 * @param type Item type
		 * @param content Item content
		 * @param params Parameters
		 * @param searchSpec Item search spec
		 * @param title Item title shown in view flag
		 * @param display Item label
		 */
		public Item(String id, int pos, char type, String content, Map<String, String> params, String searchSpec, boolean title, HashMap<String, String> display)
		{
			// Strings are interned. The params and display maps are kept as the same instances
			// that were passed in.
			m_id= StringIntern.get(id);
			m_position=pos;
			m_type=type;
			m_content=StringIntern.get(content);
			m_searchSpec=StringIntern.get(searchSpec);
			m_params=params;
			m_title=title;
			m_display=display;
		}
	
		/**
		 * Copy constructor
		 * @param item View item
		 */
		public Item(Item item)
		{
			m_id=item.m_id;
			m_position=item.m_position;
			m_type=item.m_type;
			m_content=item.m_content;
			m_searchSpec=item.m_searchSpec;
			m_title=item.m_title;
			// The maps are copied, so changing them on the copy leaves the source item unchanged.
			// The cached filters are not copied and are rebuilt on demand.
			m_params=(item.m_params==null ? null : new HashMap<>(item.m_params));
			m_display=(item.m_display==null ? null : new HashMap<>(item.m_display));
		}
	
		private char m_type=0;
		/** Get the item type*/
		public char getType(){return m_type;}
		/** Set the item type*/
		public void setType(char c){m_type=c;}

		private int m_position=0;
		/** Get the item position in view (HTML horizontal position) */
		public int getPosition(){return m_position;}
	
		private StringIntern m_id=null;
		/** Get the item identifier (field name or action name) */
		public String getId(){return StringIntern.getValue(m_id);}
	
		private StringIntern m_content=null;
		/** Get the item content (for description view only) */
		public String getContent(){return StringIntern.getValue(m_content);}
		/** Set the item content (for description view only)*/
		public void setContent(String c){m_content=StringIntern.get(c);}
	
		private StringIntern m_searchSpec=null;
		/** Get the item search specification (for search view only) */
		public String getSearchSpec(){return StringIntern.getValue(m_searchSpec);}
		/** Set the item search specification (for search view only)*/
		public void setSearchSpec(String s){m_searchSpec=StringIntern.get(s);}

		private Map<String, String> m_params = null;
		/** Get the item parameters*/
		public Map<String, String> getParams() { return m_params; }
		/** Get a specific parameter*/
		public String getParameter(String name) { return m_params!=null && name!=null ? m_params.get(name) : null; }
	
		protected HashMap<String, String> m_display=null;
		/** Set display */
		public void setDisplay(HashMap<String, String> h) { m_display=h; }
		/** Get display for a particular language */
		public String getDisplay(String lang)
		{
			if (m_display==null) return "";
			// Falls back to the "ANY" entry, then to "".
			String d=m_display.get(lang); if (d==null) d=m_display.get("ANY");
			return d==null ? "" : d;
		}
		/** Get label for a particular language */
		public String getLabel(String lang)
		{
			return getDisplay(lang);
		}
		/** Set display for a particular language */
		public void setDisplay(String lang, String disp)
		{
			// An empty display is ignored, so this cannot clear an entry.
			if (Tool.isEmpty(disp))
				return;
			if (m_display==null)
				m_display = new HashMap<>();
			m_display.put(lang, disp);
		}
		/** Set display for a particular language */
		public void setLabel(String lang, String disp)
		{
			setDisplay(lang, disp);
		}

		private boolean m_title=false;
		/** Is the item title visible in view */
		public boolean isTitleVisible() { return m_title; }
		/** Set the item title visible in view */
		public void setTitleVisible(boolean b){ m_title=b; }
		
		/**
		 * Transient, so it is null after deserialization and is rebuilt from the content on the
		 * next call.
		 */
		private transient JSONObject m_filters = null;
		
		/**
		 * Get list view select filters
		 * @param o ObjectDB instance
		 * @return filters JSON object
		 */
		public JSONObject getFilters(ObjectDB o) {
			// The first result is cached. Later calls to setContent do not change the filters that
			// are returned.
			if (m_filters == null) { 
				String json = getContent();
				// Fall back to "{}", no filters
				if (Tool.isEmpty(json)) 
					json = "{}";
				// Predefined search ID, use this search and save as new filters
				if (!Tool.isEmpty(json) && !json.startsWith("{")) {
					json = PredefinedSearch.fixSearch(json, o, getParameter("searchId"));
					setContent(json); // Set fixed filters
				}
				// Parse
				try {
					m_filters = new JSONObject(json);
				} catch (Exception e) {
					// On a parse failure m_filters stays null: this call returns null and the next
					// call tries to parse again.
					AppLog.error(getClass(), "getFilters", "Unable to parse JSON filters: " + json, e, null);
				}
			}
			return m_filters;
		}
	}

	/**
	 * Constructor
	 */
	public View()
	{
		// The cast makes this call the String constructor rather than the copy constructor.
		this((String) null);
	}

	/**
	 * Constructor with identifier
	 * @param id view identifier 
	 */
	public View(String id)
	{
		m_id=StringIntern.get(id);
		m_items=new ArrayList<>();
	}

	/**
	 * Copy constructor
	 * @param view Object view
	 */
	public View(View view){
		// Logos, styles, groups, theme, font, icon set, favicons and the embedded flag are not
		// copied; the new view keeps their default values.
		m_id=view.m_id;
		m_name=view.m_name;
		m_order=view.m_order;
		m_template=view.m_template;
		m_ui_template=view.m_ui_template;
		m_visible=view.m_visible;
		m_collapsed=view.m_collapsed;
		m_icon=view.m_icon;
		m_disposition=view.m_disposition;
		m_scope=view.m_scope;
		
		m_viewDisplay=(view.m_viewDisplay==null ? null : new HashMap<>(view.m_viewDisplay));
		m_viewHelp=(view.m_viewHelp==null ? null : new HashMap<>(view.m_viewHelp));
		m_items=new ArrayList<>();
		// Items are copied one by one, so edits to the items of the copy do not reach the source
		// view.
		for(int i=0; i<view.m_items.size(); i++)
			m_items.add(new Item(view.m_items.get(i)));
	}

	/**
	 * Get view identifier
	 * @return identifier of this view
	 */
	public String getId(){return StringIntern.getValue(m_id);}
	protected StringIntern m_id=null;

	/**
	 * Get the view identifier for the given name
	 * @param name view name
	 * @return view identifier or null if none
	 */
	public static String getViewId(String name) {
		// The name is escaped with Tool.toSQL and the query runs as the system admin.
		return Grant.getSystemAdmin().simpleQuery("select row_id from m_view where viw_name='"+Tool.toSQL(name)+"'");
	}

	/**
	 * Get view name (internal unique identifier)
	 * @return name of the view 
	 */
	public String getName(){return StringIntern.getValue(m_name);}
	/**
	 * Set the name of the view 
	 * This name should be unique on the application
	 */
	public void setName(String d){m_name=StringIntern.get(d);}
	protected StringIntern m_name=null;
	
	/**
	 * Get view target object
	 * @return name of the target object, null if none
	 */
	public String getTarget() {
		// The name has the form "object;field". For "Customer;name", the target is "Customer" and
		// the reference is "name".
		String[] s = getName().split(";");
		return s!=null && s.length>0 ? s[0] : null;
	}


	/**
	 * Get view reference (searched field for a view search)
	 * @return name reference field, null if none
	 */
	public String getReference() {
		String[] s = getName().split(";");
		return s!=null && s.length>1 ? s[1] : null;
	}

	/**
	 * Get display for a particular language
	 * @param lang language
	 * @return String
	 */
	public String getDisplay(String lang)
	{
		if (m_viewDisplay==null) return "";
		// Falls back to the "ANY" entry, then to "".
		String d=m_viewDisplay.get(lang); if (d==null) d=m_viewDisplay.get("ANY");
		return d==null ? "" : d;
	}
	/** Set view display (object used internally to manage internationalized displays)*/
	public void setDisplay(HashMap<String, String> h){m_viewDisplay=h;}
	protected HashMap<String, String> m_viewDisplay=null;

	/**
	 * Get view help for a particular language
	 * @param lang language
	 * @return String
	 */
	public String getHelp(String lang)
	{
		if (m_viewHelp==null) return "";
		// Falls back to the "ANY" entry, then to "".
		String d=m_viewHelp.get(lang); if (d==null) d=m_viewHelp.get("ANY");
		return d==null ? "" : d;
	}
	/** Set view help (object used internally to manage internationalized displays) 
	 * @param h hash map of view help*/
	public void setHelp(HashMap<String, String> h){m_viewHelp=h;}
	protected HashMap<String, String> m_viewHelp=null;

	/** Set view display and help for a particular language (object used internally to manage internationalized displays)
	 * @param lang view language
	 * @param disp view display
	 * @param help view help*/
	public void setDisplay(String lang, String disp, String help)
	{
		// Display and help are each stored only when non-empty, and each is handled on its own.
		if (!Tool.isEmpty(disp)) {
			if (m_viewDisplay==null)
				m_viewDisplay = new HashMap<>();
			m_viewDisplay.put(lang, disp);
		}
		if (!Tool.isEmpty(help)) {
			if (m_viewHelp==null)
				m_viewHelp = new HashMap<>();
			m_viewHelp.put(lang, help);
		}
	}

	/**
	 * Get the view order (position of the view in the list of the views)
	 * @return view order
	 */
	public int getOrder(){return m_order;}
	/** Set the view order (position of the view in the list of the views)
	 * @param i integer*/
	public void setOrder(int i){m_order=i;}
	protected int m_order=0;

	/**
	 * Get the associated template name (HTML+<i>mustache</i>)
	 * @return template name
	 */
	public String getTemplate(){return StringIntern.getValue(m_template);}
	public void setTemplate(String t){m_template=StringIntern.get(t);}
	protected StringIntern m_template=null;

	/**
	 * Get the associated UI template name (HTML+<i>mustache</i>)
	 * @return template name
	 */
	public String getUITemplate(){return m_ui_template==null ? "" : StringIntern.getValue(m_ui_template);}
	
	/**
	 * The getter returns "" when this is unset, while getTemplate returns the stored value as is.
	 */
	public void setUITemplate(String t){m_ui_template=StringIntern.get(t);}
	protected StringIntern m_ui_template=null;
	
	/**
	 * Get the header logo (i.e. the logo displayed in the object header)
	 * @return Header logo document
	 */
	public DocumentDB getHeaderLogo(){
		return m_header_logo;
	}
	
	/**
	 * Set the header logo (i.e. the logo displayed in the object header)
	 * @param docId Header logo document ID
	 */
	public void setHeaderLogo(String docId){
		// Loaded as the system admin. On failure the error is logged and the previous logo is
		// kept.
		try {
			m_header_logo= DocumentDB.getDocument(docId, Grant.getSystemAdmin());
		} catch (Exception e) {
			AppLog.error(View.class, "setHeaderLogo", "Unable to set the logo from docId="+docId, e, null);
		}
 	}
	
	protected DocumentDB m_header_logo=null;
	
	/**
	 * Get the logo
	 * @return Logo document
	 */
	public DocumentDB getLogo(){
		return m_logo;
	}
	
	/**
	 * Set the logo
	 * @param docId Logo document ID
	 */
	public void setLogo(String docId){
		// Loaded as the system admin. On failure the error is logged and the previous logo is
		// kept.
		try {
			m_logo= DocumentDB.getDocument(docId, Grant.getSystemAdmin());
		} catch (Exception e) {
			AppLog.error(View.class, "setLogo", "Unable to set the logo from docId="+docId, e, null);
		}
 	}
	
	private DocumentDB m_logo=null;
	
	/**
	 * Get the logo or header logo source
	 * @param header true for the header logo
	 * @return Logo (or Header logo) source
	 */
	public String getLogo(boolean header) {
		try {
			DocumentDB doc = header ? m_header_logo : m_logo;
			if (doc == null) return null;
			// The document bytes are embedded as a data URL. The method returns null when no logo
			// is set or on any error.
			byte[] b = doc.getBytes(true);
			return HTMLTool.getDataURL(doc.getMIME(), b);	
		} catch (Exception e) {
			AppLog.error(View.class, "getLogoSrc", "Unable to get the logo source", e, null);
			return null;
		}
	}

	/**
	 * Get the styles
	 * @return Styles document
	 */
	public DocumentDB getStyles(){
		return m_styles;
	}
	
	/**
	 * Set the styles
	 * @param docId Styles document ID
	 */
	public void setStyles(String docId){
		// Loaded as the system admin. On failure the error is logged and the previous styles are
		// kept.
		try {
			m_styles= DocumentDB.getDocument(docId, Grant.getSystemAdmin());
		} catch (Exception e) {
			AppLog.error(View.class, "setStyles", "Unable to set the styles from docId="+docId, e, null);
		}
	}

	private DocumentDB m_styles=null;

	/** Items of the view */ 
	protected List<Item> m_items=null;

	/**
	 * Add an item in this view
	 * @param id field or action identifier
	 * @param pos order inside view (multiplied by 10)
	 * @param type view type
	 * @param content item content (for description view only) 
	 * @param params parameters (map) (for action view only)
	 * @param searchSpec search specification (for search view only)
	 * @param title visible in view flag
	 * @param display display hash map
	 * @return item
	 */
	public Item addItem(String id, int pos, char type, String content, Map<String, String> params, String searchSpec, boolean title, HashMap<String, String> display)
	{
		Item item=new Item(id, pos, type, content, params, searchSpec, title, display);
		m_items.add(item);
		return item;
	}

	/**
	 * Get the item of the view by its index in the items list
	 * @param i index in the items list
	 * @return ViewItem, null if there is none at that index
	 */
	public Item getItem(int i){return i>=0 && i<m_items.size() ? m_items.get(i) : null;}
	/**
	 * Get the item of the view by its position (HTML horizontal position)
	 * @param pos position in the view
	 * @return ViewItem
	 */
	public Item getItemAtPos(int pos)
	{
		// Returns the first item at that position, or null if there is none.
		for(Item item:m_items)
			if (item.getPosition()==pos)
				return item;
		return null;
	}

	/**
	 * Get the items of the view
	 * @return list of ViewItem
	 */
	public List<Item> getItems(){return m_items;}

	/** Is this view shown */
	public boolean isVisible() { return m_visible; }
	/** Set whether this view is shown */
	public void setVisible(boolean vis) { m_visible=vis; }
	private boolean m_visible=true;

	/** Is this view collapsed */
	public boolean isCollapsed() { return m_collapsed; }
	/** Is this view expanded (utility method) */
	public boolean isExtended() { return !m_collapsed; }
	/**
	 * Collapse or expand this view
	 * @param obj object to manage collapse or extend on other views
	 * @param collapse collapse flag
	 */
	public void setCollapsed(ObjectDB obj, boolean collapse) {
		m_collapsed=collapse;
		// Case expand and accordion, collapse other views
		if (obj!=null && !collapse && obj.getViewMode()==ObjectCore.VIEW_MODE_ACCORDION) {
			List<View> views = obj.getViews();
			for(int i=0; i<views.size(); i++) {
				View v = views.get(i);
				if (v!=this) // not this view
					v.m_collapsed=true;
			}
		}
	}
	/** Collapse (utility method) */
	public void collapse(ObjectDB obj) { setCollapsed(obj, true); }
	/** Expand (utility method) */
	public void extend(ObjectDB obj) { setCollapsed(obj, false); }
	private boolean m_collapsed=false;
	
	/** Icon name (for tab or accordion title)*/
	public String getIcon() { return StringIntern.getValue(m_icon); }
	/**
	 * Set the icon name (for tab or accordion title)
	 * @param icon icon name (simple icon name or public resource content name)
	 */
	public void setIcon(String icon) { m_icon = Tool.isEmpty(icon) ? null : StringIntern.get(icon); }
	private StringIntern m_icon = null;
	/**
	 * Get the icon URL (for tab or accordion title)
	 * @param g Grant
	 * @param defaultIcon Default simple icon name for example "puzzle-piece" 
	 * @return Icon URL 
	 */
	public String getIconURL(Grant g, String defaultIcon) {
		String icon = getIcon();
		if (Tool.isEmpty(icon))
			icon = defaultIcon;
		// Returns null when neither this view nor the caller gives an icon.
		return Tool.isEmpty(icon) ? null : HTMLTool.getResourceIconURL(g, icon);
	}
	
	/** Is the form embedded in its parent form? */
	public boolean isFormEmbedded() { return m_embedded; }
	/** Set or remove embedded form */
	public void setFormEmbedded(boolean b) { m_embedded = b; }
	private boolean m_embedded = false;
	
	/**
	 * Display disposition
	 * "top" or null (default): top table columns
	 * "left": left table columns (no viewItem)
	 * "bottom": bottom table columns
	 */
	public String getDisposition() { return StringIntern.getValue(m_disposition); }
	/**
	 * Set display disposition
	 * @param disp Disposition "top", "left" or "bottom" (null for default)
	 */
	public void setDisposition(String disp) { m_disposition = Tool.isEmpty(disp)?null:StringIntern.get(disp); }
	private StringIntern m_disposition=null;

	/**
	 * Get groups where view can be used
	 * @return groups (null means all groups are allowed to see this view)
	 */
	public List<String> getGroups() { return m_groups; };
	/**
	 * Add a group allowed to see this view
	 * @param group Group to add
	 */
	public void addGroup(String group) {
		if (Tool.isEmpty(group)) return;
		// The list is created on first use, so a null list means all groups may see the view.
		// Duplicate groups are skipped.
		if (m_groups==null) m_groups = new ArrayList<>(); // sparse
		group = StringIntern.getValue(group);
		if (!m_groups.contains(group))
			m_groups.add(group);
	}
	private List<String> m_groups = null;
	
	/** Set view scope */
	public void setScope(String scope) { m_scope = Tool.isEmpty(scope) ? null : StringIntern.get(scope); }
	/** Get view scope */
	public String getScope() { return StringIntern.getValue(m_scope); }
	private StringIntern m_scope = null;
	
	/** Set desired UI theme on view object (oriented design)
	 * @param name view UI theme name */
	public void setTheme(String name) { m_theme = Tool.isEmpty(name) ? null : StringIntern.get(name); }
	/** Get desired UI theme on view object (oriented design)
	 * @return view UI theme name */
	public String getTheme() { return StringIntern.getValue(m_theme); }
	private StringIntern m_theme = null;
	
	/**
	 * Set desired font on view (oriented design)
	 * @param name View font name 
	 */
	public void setFont(String name) { m_font = Tool.isEmpty(name) ? null : StringIntern.get(name); }
	/**
	 * Get desired font on view (oriented design)
	 * @return View font name
	 */
	public String getFont() { return StringIntern.getValue(m_font); }
	private StringIntern m_font = null;
	
	/**
	 * Set desired icon set on view (oriented design)
	 * @param name View icon set name 
	 */
	public void setIconSet(String name) { m_iconset = Tool.isEmpty(name) ? null : StringIntern.get(name); }
	/**
	 * Get desired icon set on view (oriented design)
	 * @return View icon set name
	 */
	public String getIconSet() { return StringIntern.getValue(m_iconset); }
	private StringIntern m_iconset = null;
	
	
	/**
	 * Pixel sizes of the PNG files that setFavicon generates.
	 */
	public final static int[] ICON_SIZES = { 16, 32, 48, 64, 96, 128, 144, 192, 256 };
	
	/**
	 * Get favicon URL (useful when the view as a favicon)
	 * @param size Favicon size
	 * @return Favicon URL or null if none
	 */
	public String getFaviconURL(int size) { return m_favicons.get(size); }
	
	/**
	 * Set favicon URL (useful when the view as a favicon)
	 * @param size Favicon size
	 * @param url Favicon URL
	 */
	public void setFaviconURL(int size, String url) { if (url != null) m_favicons.put(size, url); }
	/**
	 * Keyed by pixel size.
	 */
	private Map<Integer, String> m_favicons = new HashMap<>();
	
	/**
	 * Set favicon (useful when the view as a favicon), will store resized PNG icons in the
	 * "favicon" folder of the contents directory (named after the theme if any)
	 * @param docId Document ID of the icon original file
	 */
	public void setFavicon(String docId) {
		// An empty document ID removes all favicon URLs.
		if (Tool.isEmpty(docId)) {
			m_favicons.clear(); // remove favicons
			return;
		}
		Grant g = Grant.getSystemAdmin();
		byte[] source = null;
		
		try { source = DocumentDB.getDocument(docId, g).getBytes(true); }
		catch (Exception e) { AppLog.error(View.class, "setFavicon", "Unable to read the favicon from docId=" + docId, e, null); }
		
		// If the read failed, nothing is written and the current favicon URLs are kept.
		if (source != null) {
			String theme = getTheme();
			// The theme must be set before this call to name the files. With theme "dark" and size
			// 32 the file is favicon/dark_32.png; with no theme it is favicon/favicon_32.png.
			String prefix = "favicon/" + (Tool.isEmpty(theme) ? "favicon" : theme);
			for (int size: ICON_SIZES) {
				try {
					// Each size is handled on its own, so a failure skips only that size.
					byte[] png = ImageTool.resizeToPNG(source, size);
					String file = prefix  + "_" + size + ".png";
					FileTool.writeFile(g.getContentDir() + "/" + file, png);
					m_favicons.put(size, HTMLTool.getStaticContentURL(file));
				} catch (Exception e) { AppLog.error(View.class, "setFavicon", "Unable to resize image to " + size, e, null); }
			}
		}
	}
}
