package com.lanvono.util;

import com.lanvono.util.exceptions.ScriptException;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.util.tools.StringIntern;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Menu item
 */
public class MenuItem implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Generic object type
	 */
	public static final char ITEM_OBJECT = 'O';
	/**
	 * External URL type
	 */
	public static final char ITEM_EXTERN = 'E';
	/**
	 * Process type
	 */
	public static final char ITEM_PROCESS = '1';
	/**
	 * Workflow type
	 */
	public static final char ITEM_WORKFLOW = '0';
	
	/**
	 * Constructor.
	 * @param itemType item type constant
	 * @param domain domain Id
	 * @param domDisplay domain display title
	 * @param domId domain Id
	 * @param object object Id
	 * @param objDisplay object display title
	 * @param url URL
	 * @param noSearch prohibit search
	 * @param hist historize object
	 * @param view home page name
	 * @param home true if home page
	 * @param icon domain/object icon
	 * @param ext include sub-domains and sub-objects
	 * @param order display order
	 */
	public MenuItem(
			char itemType,
			String domain, String domDisplay, String domId, 
			String object, String objDisplay, String url, 
			boolean noSearch, boolean hist,
			String view, boolean home, 
			String icon,
			boolean ext,
			int order)
	{
		// Text values are wrapped through StringIntern and each getter unwraps them with
		// StringIntern.getValue, so these fields never hold plain strings.
		this.m_itemType = itemType;
		this.m_domain = StringIntern.get(domain);
		this.m_domDisplay = StringIntern.get(domDisplay);
		this.m_domId = StringIntern.get(domId);
		this.m_object = StringIntern.get(object);
		this.m_objDisplay = StringIntern.get(objDisplay);
		
		this.m_homeName = StringIntern.get(view);
		this.m_url = StringIntern.get(url);
		this.m_noSearch = noSearch;
		this.m_hasHistoric = hist;
		this.m_homePage = home;
		this.m_domIcon = StringIntern.get(icon);
		this.m_extend = ext;
		this.m_order = order;
	}
	
	/**
	 * Copy constructor. Text fields share the same StringIntern references, while the accessible
	 * states list gets fresh EnumItem instances, so edits to one item's list do not reach the
	 * other.
	 */
	public MenuItem(MenuItem item)
	{
		this.m_itemType = item.m_itemType;
		this.m_domain = item.m_domain;
		this.m_domDisplay = item.m_domDisplay;
		this.m_domId = item.m_domId;
		this.m_object = item.m_object;
		this.m_objDisplay = item.m_objDisplay;
		
		this.m_homeName = item.m_homeName;
		this.m_url = item.m_url;
		this.m_noSearch = item.m_noSearch;
		this.m_hasHistoric = item.m_hasHistoric;
		this.m_homePage = item.m_homePage;
		this.m_domIcon = item.m_domIcon;
		this.m_extend = item.m_extend;
		this.m_order = item.m_order;
		
		this.m_isDomainOpen = item.m_isDomainOpen;
		this.m_isObjectOpen = item.m_isObjectOpen;
		
		this.m_stateModelField = item.m_stateModelField;
		
		// A null list stays null in the copy, and each state is rebuilt from its code and value
		// only.
		if(item.m_accessibleStates!=null){
			this.m_accessibleStates = new ArrayList<EnumItem>();
			for(EnumItem i : item.m_accessibleStates)
				this.m_accessibleStates.add(new EnumItem(i.getCode(), i.getValue()));
		}
	}
	
	/**
	 * Get the menu item type
	 * @return type constant
	 */
	public char getType()
	{
		return m_itemType;
	}
	/**
	 * Menu item type
	 * @see #ITEM_OBJECT
	 * @see #ITEM_WORKFLOW
	 * @see #ITEM_PROCESS
	 * @see #ITEM_EXTERN
	 */
	private char m_itemType = ITEM_OBJECT;
	
	/**
	 * Is the menu item an object
	 * @return true if it points an object
	 */
	public boolean isObject()
	{
		return m_itemType==ITEM_OBJECT;
	}
	
	/**
	 * Is the menu item an external URL specification
	 * @return true if it points an external URL
	 */
	public boolean isExtern()
	{
		return m_itemType==ITEM_EXTERN;
	}
	
	/**
	 * Is the menu item a process specification
	 * @return true if it points a process
	 */
	public boolean isProcess()
	{
		return m_itemType==ITEM_PROCESS;
	}
	
	/**
	 * Is the menu item a workflow specification
	 * @return true if it points a workflow
	 */
	public boolean isWorkflow()
	{
		return m_itemType==ITEM_WORKFLOW;
	}
	
	/**
	 * Get domain Id
	 * @return domain Id
	 */
	public String getDomain()
	{
		return StringIntern.getValue(m_domain);
	}
	/**
	 * Domain name
	 */
	private StringIntern m_domain = null;
	
	/**
	 * Get domain display
	 * @return domain display label
	 */
	public String getDomainDisplay()
	{
		return StringIntern.getValue(m_domDisplay);
	}
	/**
	 * Domain display
	 */
	private StringIntern m_domDisplay = null;
	
	/**
	 * Get domain icon
	 * @return domain icon
	 */
	public String getDomainIcon()
	{
		return StringIntern.getValue(m_domIcon);
	}
	/**
	 * Domain icon name
	 */
	private StringIntern m_domIcon = null;
	
	/**
	 * Get domain Id
	 * @return domain Id
	 */
	public String getDomainId()
	{
		return StringIntern.getValue(m_domId);
	}
	/**
	 * Domain Id
	 */
	private StringIntern m_domId = null;
	
	/**
	 * Get home page option
	 * @return true if home page
	 */
	public boolean hasHomePage()
	{
		return m_homePage;
	}
	/**
	 * Home page Option
	 */
	private boolean m_homePage = true;
	
	/**
	 * Get home page name
	 * @return home page name
	 */
	public String getHomePageName()
	{
		return StringIntern.getValue(m_homeName);
	}
	/**
	 * Home page name
	 */
	private StringIntern m_homeName = null;
	
	/**
	 * Get object name
	 * @return object name
	 */
	public String getObjectName()
	{
		return StringIntern.getValue(m_object);
	}
	/**
	 * Object name
	 */
	private StringIntern m_object = null;
	
	/**
	 * Get object display
	 * @return object display
	 */
	public String getObjectDisplay()
	{
		return StringIntern.getValue(m_objDisplay);
	}
	/**
	 * Object display name
	 */
	private StringIntern m_objDisplay = null;
	
	/**
	 * Get domain and sub objects extension option
	 * @return true if extended (sub-domains and sub-objects to be retrieved)
	 */
	public boolean isExtended()
	{
		return m_extend;
	}
	/**
	 * Set domain and sub objects extension option
	 * @param ext true if extended (then sub-domains and sub-objects will be retrieved)
	 */
	public void setExtended(boolean ext)
	{
		m_extend = ext;
	}
	/**
	 * Extended option
	 */
	private boolean m_extend = false;
	
	/**
	 * Get display order
	 * @return display order
	 */
	public int getOrder()
	{
		return m_order;
	}
	/**
	 * Set display order
	 * @param order display order
	 */
	public void setOrder(int order)
	{
		m_order = order;
	}
	/**
	 * Display order
	 */
	private int m_order = 0;
	
	/**
	 * Get item URL
	 * @param grant Grant instance
	 * @return URL
	 */
	public String getURL(Grant grant)
	{
		// There are three cases. An external item with no URL gets a URL built from its object
		// name. A non-empty URL is evaluated as an expression for the given grant. An empty URL on
		// any other type is returned as it is, null or empty.
		String url = StringIntern.getValue(m_url);
		if(isExtern() && Tool.isEmpty(url))
			return HTMLTool.getExternalObjectURL(getObjectName());
		else if(!Tool.isEmpty(url))
			try
			{
				// The grant is only used on this branch, so an empty URL never touches it.
				url = grant.evalURLExpression(url);
			}
			catch (ScriptException e)
			{
				// An evaluation failure is logged and turned into an error URL instead of being
				// thrown to the caller.
				AppLog.error(getClass(), "prepareURL", "URL expression evaluation error", e, grant);
				url = HTMLTool.getErrorURL(e);
			}
		return url;
	}
	/**
	 * URL
	 */
	private StringIntern m_url = null;
	
	/**
	 * Get search form prohibition option
	 * @return search form prohibition option
	 */
	public boolean noSearchForm()
	{
		return m_noSearch;
	}
	/**
	 * Search form prohibition option
	 */
	private boolean m_noSearch = false;
	
	/**
	 * Get historization option
	 * @return historization option
	 */
	public boolean hasHistoric()
	{
		return m_hasHistoric;
	}
	/**
	 * Historization option
	 */
	private boolean m_hasHistoric = false;
	
	/**
	 * Is the domain open
	 * @return true if open
	 */
	public boolean isDomainOpen()
	{
		return m_isDomainOpen;
	}
	/**
	 * Set the domain open
	 * @param open is the domain open
	 */
	public void setDomainOpen(boolean open)
	{
		m_isDomainOpen = open;
	}
	/**
	 * Domain open
	 */
	private boolean m_isDomainOpen = false;
	
	/**
	 * Is the object open
	 * @return true if open
	 */
	public boolean isObjectOpen()
	{
		return m_isObjectOpen;
	}
	
	/**
	 * Set the object open
	 * @param open is the object open
	 */
	public void setObjectOpen(boolean open)
	{
		m_isObjectOpen = open;
	}
	/**
	 * Object open
	 */
	private boolean m_isObjectOpen = false;
	
	/**
	 * Get the state model field
	 * @return the state model field
	 */
	public String getStateModelField() {
		return StringIntern.getValue(m_stateModelField); 
	}
	
	/**
	 * Set the state model field
	 * @param field the state model field
	 */
	public void setStateModel(String field) {
		this.m_stateModelField = StringIntern.get(field);
	}
	
	/**
	 * The state model field
	 */
	private StringIntern m_stateModelField = null;
	
	/**
	 * Liste of accessible states
	 * @return liste of accessible states
	 */
	public List<EnumItem> getAccessibleStates(){
		// Returns the stored list itself, not a copy, so a caller changing it changes this item.
		// It is null until it is set or copied.
		return m_accessibleStates;
	}
	
	/**
	 * Set the liste of accessible states
	 * @param accessibleStates liste of accessible states
	 */
	public void setAccessibleStates(List<EnumItem> accessibleStates){
		// Keeps the caller's list by reference.
		this.m_accessibleStates = accessibleStates;
	}
	
	/**
	 * Liste of accessible states
	 */
	private List<EnumItem> m_accessibleStates = null;
}
