/*
 * Holds one user session's data as public fields that callers read and write directly. The
 * four-argument constructor creates empty collections for domains, objects, rights, menu map,
 * parameters, actions, views, processes, visibility, home pages, resources and scripts; other
 * collections such as shortcuts, web zones, searches, tree views and texts stay null until
 * assigned, and the no-argument constructor leaves every collection null.
 */
package com.lanvono.util;

import com.lanvono.util.tools.StringIntern;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GrantData implements Serializable
{
	private static final long serialVersionUID = 1L;

	public GrantData()
	{
		super();
	}
	
	/**
	 * Only the language is interned; login and session id are stored as given.
	 */
	public GrantData(String login, String sessionId, int endpoint, String lang)
	{
		m_login=login;
		m_sessionId=sessionId;
		m_endpoint=endpoint;
		m_lang=StringIntern.get(lang);

		// Domains, objects and rights
		m_domain=new HashMap<>();
		m_object=new ArrayList<>();
		m_resp=new HashMap<>();
		m_location=new HashMap<>();
		m_new=new HashMap<>();
		m_upd=new HashMap<>();
		m_del=new HashMap<>();

		// Full menu
		m_map=new ArrayList<>();

		// Parameters, actions and views
		m_parameters=new HashMap<>();
		m_objectActions=new HashMap<>();
		m_objectViews=new HashMap<>();
		m_simpleViews=new HashMap<>();

		// Processes
		m_process=new HashMap<>();

		// Object visibility
		m_visibility=new HashMap<>();

		// Home pages
		m_homePages = new ArrayList<>(1);

		m_resources=new HashMap<>();
		m_scripts=new HashMap<>();
	}
	
	// Session
	
	public String m_sessionId=null;

	// Access situation

	public int m_endpoint=0;

	// DB data
	
	public int m_dbvendor=0;
	public String m_dbvendorname=null;
	
	// Format
	
	public StringIntern m_dateFormat=null;
	
	// Disposition
	
	public Disposition m_disposition=null;
	
	// Menu
	
	public List<List<MenuItem>> m_map=null; // Full menu map
	public List<Shortcut> m_shortcuts=null; // Shortcuts
	public List<WebZone> m_webzones=null;
	public HashMap<String, List<PredefinedSearch>> m_search=null;
	
	// Home page

	public View m_home=null;
	/**
	 * The constructor sizes this list for one entry.
	 */
	public List<String> m_homePages = null;
	
	// Objects/Types
	
	public HashMap<String, List<View>> m_objectViews=null;
	public HashMap<String, View> m_simpleViews=null;
	public HashMap<String, String> m_domain=null; // Domains
	public List<String> m_object=null;
	public HashMap<String, String> m_objectLabels=null;
	public List<String> m_object_index=null;
	public HashMap<String, String> m_process=null; // Processes
	public HashMap<String, String> m_location=null; // External component location paths
	
	public HashMap<String, String> m_new=null;
	public HashMap<String, String> m_upd=null;
	public HashMap<String, String> m_del=null;

	// Object actions
	public HashMap<String, List<Action>> m_objectActions=null;
	
	// Tree Content
	
	public HashMap<String, TreeView> m_treeview=null;
	
	// User data 

	public String m_login=null;
	public String m_pwd=null;
	/**
	 * Defaults to -1, unlike the other int fields, which start at 0.
	 */
	public int m_authMethod=-1;
	public String m_authProvider=null;
	public String m_authToken=null;
	public long m_authTokenExpiry=0L;
	
	public boolean m_forcedChangePwd=false;

	public String m_userId=null;
	public StringIntern m_lang=null;
	public boolean m_rigthToLeft=false;
	public StringIntern m_moduleId=null;

	/**
	 * Row limits default to 10 and 50.
	 */
	public int m_minRows=10;
	public int m_maxRows=50;
	
	public HashMap<String, GroupDB> m_resp=null;
	/**
	 * Not set by the constructor, unlike m_resp.
	 */
	public String m_resplist=null;

	public String m_first_name=null;
	public String m_last_name=null;
	public String m_email=null;
	public String m_mobilephonenumber=null;
	public DocumentDB m_picture=null;

	// UI state
	
	public int m_status=0;
	public boolean m_menu=true;
	public boolean m_menu_defhidden=true;
	public boolean m_menu_defcollapsed=true;
	public long m_menu_defdomain_id = 0;
	public boolean m_extra=true;
	public boolean m_subhead=true;
	
	// Configuration
	
	public HashMap<String, String> m_text=null;
	
	/**
	 * Values are Serializable so the map can be serialized with the session.
	 */
	public HashMap<String, Serializable> m_parameters=null;
	public HashMap<String, Resource> m_resources=null;
	public HashMap<String, SharedScript> m_scripts=null;

	// Calculated fields
	
	public HashMap<String, HashMap<String, List<String>>> m_ref_calc=null;

	// Meta object fields
	public List<String> m_metaobj_fields=null;

	// Object visibilities
	public HashMap<String, List<ObjectVisibility>> m_visibility=null;
	
	// Lang iso
	public String m_lang_iso_639_1=null;
}
