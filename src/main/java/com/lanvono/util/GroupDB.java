package com.lanvono.util;

import com.lanvono.util.engine.CoreCache;
import com.lanvono.util.tools.StringIntern;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Group metadata cache
 */
public class GroupDB implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 * @param id Group ID
	 * @param name Group name
	 * @param type Group type
	 */
	public GroupDB(String id, String name, String type)
	{
		m_id	= id;
		// The name is held as a StringIntern and read back through getValue.
		m_name	= StringIntern.get(name);
		setType(type);
	}

	/** Group ID */
	private String m_id = null;

	/**
	 * Get group ID
	 * @return Group ID
	 */
	public String getId()
	{
		return m_id;
	}

	/** Group name */
	private StringIntern m_name = null;

	/**
	 * Get group name
	 * @return Group name
	 */
	public String getName()
	{
		return StringIntern.getValue(m_name);
	}

	/**
	 * Get displayed group name
	 * @param lang Language code
	 * @return Name
	 */
	public String getDisplay(String lang)
	{
		if(m_display == null)
			return getName();
		// Fallback order is the requested language, then ANY, then ENU, then FRA, then the raw
		// group name. A null language starts directly at ANY.
		String label = lang==null ? null : m_display.get(lang);
		if(Tool.isEmpty(label))
			label = m_display.get("ANY");
		if(Tool.isEmpty(label))
			label = m_display.get("ENU");
		if(Tool.isEmpty(label))
			label = m_display.get("FRA");
		return Tool.isEmpty(label) ? getName() : label;
	}

	/**
	 * Set displayed group name
	 * @param lang Language code
	 * @param label Group displayed name
	 */
	public void setDisplay(String lang, String label)
	{
		// Empty languages or labels are ignored, so the map never holds empty values. A null map
		// means no label was ever set.
		if(Tool.isEmpty(lang) || Tool.isEmpty(label))
			return;
		if(m_display == null)
			m_display = new HashMap<>();
		m_display.put(StringIntern.getValue(lang), StringIntern.getValue(label));
	}

	/** Group displayed names */
	private HashMap<String, String> m_display = null;
		
	/**
	 * Get displayed group help
	 * @param lang Language code
	 * @return Help
	 */
	public String getHelp(String lang)
	{
		if(m_help == null)
			return null;
		// Unlike the display name, help only falls back to ANY and yields null rather than the
		// group name.
		String help = lang==null ? null : m_help.get(lang);
		if(Tool.isEmpty(help))
			help = m_help.get("ANY");
		return Tool.isEmpty(help) ? null : help;
	}

	/**
	 * Set displayed group help
	 * @param lang Language code
	 * @param help Group help
	 */
	public void setHelp(String lang, String help)
	{
		if(Tool.isEmpty(lang) || Tool.isEmpty(help))
			return;
		if(m_help == null)
			m_help = new HashMap<>();
		m_help.put(StringIntern.getValue(lang), StringIntern.getValue(help));
	}

	/** Group helps */
	private HashMap<String, String> m_help = null;

	/** Types */
	public static final String TYPE_GRANT			= "G";
	public static final String TYPE_DOCUMENT		= "D";
	public static final String TYPE_WORKFLOW		= "W";
	public static final String TYPE_REGISTRY		= "R";
	public static final String TYPE_NOTIFICATION	= "N";

	/** Grant type */
	private boolean m_typeGrant = false;
	/** Document(s) type */
	private boolean m_typeDocument = false;
	/** Workflow type */
	private boolean m_typeWorkflow = false;
	/** Registry type */
	private boolean m_typeRegister = false;

	/**
	 * Set type
	 * @param type The type
	 */
	public void setType(String type)
	{
		if(type==null) return;
		// Matching is by substring, so a type may combine several codes: "GD" sets both grant and
		// document. A null type leaves the flags unchanged, which are all false after
		// construction.
		m_typeGrant		= type.indexOf(TYPE_GRANT) >= 0;
		m_typeDocument	= type.indexOf(TYPE_DOCUMENT) >= 0;
		m_typeWorkflow	= type.indexOf(TYPE_WORKFLOW) >= 0;
		m_typeRegister	= type.indexOf(TYPE_REGISTRY) >= 0;
	}

	/**
	 * Is the group of the given type
	 * @param type Group type
	 * @return True if group of given type
	 */
	public boolean hasType(String type)
	{
		// Only a single code is recognised here. A combined value such as "GD" returns false.
		if(TYPE_GRANT.equals(type))
			return m_typeGrant;
		if(TYPE_DOCUMENT.equals(type))
			return m_typeDocument;
		if(TYPE_WORKFLOW.equals(type))
			return m_typeWorkflow;
		if(TYPE_REGISTRY.equals(type))
			return m_typeRegister;
		return false;
	}

	/** Parent group */
	private GroupDB m_parent = null;
	/** Child groups */
	private ArrayList<GroupDB> m_children = null;
	/** Profile groups */
	private ArrayList<GroupDB> m_profile = null;

	/**
	 * Get parent group
	 * @return GroupDB
	 */
	public GroupDB getParent()
	{
		return m_parent;
	}

	/**
	 * Set parent group
	 * @param group Parent
	 */
	public void setParent(GroupDB group)
	{
		// Unlink old parent
		if(m_parent!=null) m_parent.removeChild(this);
		// Link new parent
		m_parent = group;
		// The group is detached from the old parent before being attached to the new one, so it is
		// never listed under two parents. A null parent only detaches it. addChild alone does not
		// set the child's parent, so the two-way link is kept only through this method.
		if(m_parent!=null) m_parent.addChild(this);
	}

	/**
	 * Get children groups
	 * @return Children list or null if no children
	 */
	public List<GroupDB> getChildren()
	{
		return m_children;
	}

	/**
	 * Add a child group
	 * @param group Child
	 */
	public void addChild(GroupDB group)
	{
		// The list is created even when the argument is null, so getChildren may return an empty
		// list rather than null. The returned list is the internal one.
		if(m_children==null)
			m_children = new ArrayList<>();
		if(group!=null && !m_children.contains(group))
			m_children.add(group);
	}

	/**
	 * Remove a child group
	 * @param group Child to remove
	 */
	public void removeChild(GroupDB group)
	{
		if(group!=null && m_children!=null)
			m_children.remove(group);
	}

	/**
	 * Get profile groups
	 * @return Profile list or null if no profile
	 */
	public List<GroupDB> getProfile()
	{
		return m_profile;
	}

	/**
	 * Add a profile group
	 * @param group Profile
	 */
	public void addProfile(GroupDB group)
	{
		// As with children, the list is created before the null check, so an empty list is
		// possible.
		if(m_profile==null)
			m_profile = new ArrayList<>();
		if(group!=null && !m_profile.contains(group))
			m_profile.add(group);
	}

	/**
	 * Remove a profile group
	 * @param group Profile to remove
	 */
	public void removeProfile(GroupDB group)
	{
		if(group!=null && m_profile!=null)
			m_profile.remove(group);
	}

	/** Home view */
	private StringIntern m_home = null;

	/**
	 * Get home page
	 * @return Home page
	 */
	public String getHomePage()
	{
		return StringIntern.getValue(m_home);
	}

	/**
	 * Set home page
	 * @param viewName Home page
	 */
	public void setHomePage(String viewName)
	{
		m_home = StringIntern.get(viewName);
	}
	
	/** Domains */
	private ArrayList<String> m_domains = null;
	
	/**
	 * Get domains
	 * @return Domain list or null if no domain
	 */
	public List<String> getDomains()
	{
		return m_domains;
	}
	
	/**
	 * Add a domain
	 * @param domain Domain
	 */
	public void addDomain(String domain)
	{
		// Same lazy creation as above, so getDomains may return an empty list.
		if(m_domains==null)
			m_domains = new ArrayList<>();
		if(domain!=null && !m_domains.contains(domain))
			m_domains.add(domain);
	}

	/**
	 * Object definition
	 */
	public class ObjectDefinition implements Serializable
	{
		/**
		 * ObjectDefinition is an inner (non-static) class, so each instance holds its enclosing
		 * GroupDB, and serializing a definition also serializes the group.
		 */
		private static final long serialVersionUID = 1L;

		/** Name */
		public String name;
		/** Internal object flag */
		public boolean internal;
		/** Module */
		public String module;
		/** Script file identifier */
		public String scriptId;
		/** Data source */
		public String datasource;
		/** Table */
		public String table;
		/** Location */
		public String location;
		/** Visibilities by type and optional action */
		public HashMap<String, List<ObjectVisibility>> visibilities;
		/** Group actions */
		public List<Action> actions;
		/** All views */
		public List<View> views;
		/** Create access */
		public boolean create = false;
		/** Updates access */
		public boolean update = false;
		/** Delete access */
		public boolean delete = false;
	
		/**
		 * Add an object visibility
		 * @param type Visibility type
		 * @param action Optional action
		 * @param vis Visibility
		 */
		public void addVisibility(char type, String action, ObjectVisibility vis)
		{
			if(vis==null) return;
			if(visibilities==null) visibilities = new HashMap<String, List<ObjectVisibility>>();
			// The key is the type character followed by ":" and the action when one is given, so
			// type 'R' with action "save" gives "R:save" and with no action gives "R". Because the
			// right operand is always a String, this is concatenation and never char arithmetic.
			String key = type+(action!=null?":"+action:"");
			List<ObjectVisibility> list = visibilities.get(key);
			if(list==null)
			{
				list = new ArrayList<ObjectVisibility>();
				visibilities.put(key, list);
			}
			boolean found = false;
			// Duplicates are detected by ID, not by equals, so the first visibility registered
			// under a key is kept. Every listed element must have a non-null ID.
			for(int i=0; !found && i<list.size(); i++)
				found = list.get(i).getId().equals(vis.getId());
			if(!found) list.add(vis);
		}
	
		/**
		 * Add an action
		 * @param action Action
		 */
		public void addAction(Action action)
		{
			if(action==null) return;
			if(actions==null) actions = new ArrayList<Action>();
			boolean found = false;
			for(int i=0; !found && i<actions.size(); i++)
				found = actions.get(i).getId().equals(action.getId());
			if(!found) actions.add(action);
		}
		/**
		 * Remove an action
		 * @param action Action
		 */
		public void removeAction(String action)
		{
			if(action==null || actions==null) return;
			for(int i=0; i<actions.size(); i++)
			{
				if(actions.get(i).getName().equals(action))
				{
					// Only the first entry with this name is removed.
					actions.remove(i);
					return;
				}
			}
		}

		/**
		 * Add a view
		 * @param view View
		 */
		public void addView(View view)
		{
			if(view==null) return;
			if(views==null) views = new ArrayList<View>();
			boolean found = false;
			for(int i=0; !found && i<views.size(); i++)
				found = views.get(i).getId().equals(view.getId());
			if(!found) views.add(view);
		}
		/**
		 * Remove a view
		 * @param view View
		 */
		public void removeView(String view)
		{
			if(view==null || views==null) return;
			for(int i=0; i<views.size(); i++)
			{
				if(views.get(i).getName().equals(view))
				{
					views.remove(i);
					return;
				}
			}
		}
	}

	/**
	 * Get objects
	 * @return Map of object name to object definition
	 */
	public Map<String, ObjectDefinition> getObjects()
	{
		return m_objects;
	}

	/**
	 * Get object
	 * @param object Object name
	 * @return Object definition or null
	 */
	public ObjectDefinition getObject(String object)
	{
		// Null-safe: returns null when no object was added or the name is null.
		return m_objects==null || object==null ? null : m_objects.get(object);
	}

	/**
	 * Add an object
	 * @param object Object name
	 * @param intern Internal object flag
	 * @param module Module
	 * @param scriptId Script file identifier
	 * @param dbtable DB table
	 * @param location Location
	 * @return Object definition
	 */
	public ObjectDefinition addObject(String object, boolean intern, String module, String scriptId, String dbtable, String location)
	{
		ObjectDefinition def = new ObjectDefinition();
		def.name = object;
		def.internal = intern;
		def.module = module;
		def.scriptId = scriptId;
		// Data source and table are both derived from the same dbtable string.
		def.datasource = ObjectCore.parseDataSourceName(dbtable);
		def.table = ObjectCore.parseTableName(dbtable);
		def.location = location;
		if(m_objects==null) m_objects = new HashMap<>();
		// An existing definition with the same name is replaced, dropping its visibilities,
		// actions and views.
		m_objects.put(object, def);
		return def;
	}

	/** Objects */
	private HashMap<String, ObjectDefinition> m_objects = null;

	/**
	 * Get simple views
	 * @return Simple view list or null if none
	 */
	public List<View> getSimpleViews()
	{
		return m_simpleViews;
	}

	/**
	 * Add a simple view
	 * @param view View
	 */
	public void addSimpleView(View view)
	{
		if(view==null)
			return;
		if(m_simpleViews==null)
			m_simpleViews = new ArrayList<>();
		// Duplicates are detected with equals, unlike the ID-based checks inside ObjectDefinition.
		if(!m_simpleViews.contains(view))
			m_simpleViews.add(view);
	}

	/** Simple views */
	private ArrayList<View> m_simpleViews = null;

	/**
	 * Get process names
	 * @return Process names or null if no processes
	 */
	public List<String> getProcesses()
	{
		return m_processes;
	}

	/**
	 * Add a process
	 * @param proc Process name
	 */
	public void addProcess(String proc)
	{
		if(proc==null)
			return;
		if(m_processes==null)
			m_processes = new ArrayList<>();
		if(!m_processes.contains(proc))
			m_processes.add(proc);
	}
	
	/** Processes */
	private ArrayList<String> m_processes = null;

	public List<Shortcut> getShortcuts()
	{
		return m_shortcuts;
	}

	public void clearShortcuts()
	{
		// Clearing resets to null, so getShortcuts returns null afterwards, not an empty list.
		m_shortcuts = null;
	}

	public void addShortcut(Shortcut sc)
	{
		if(sc==null)
			return;
		if(m_shortcuts==null)
			m_shortcuts = new ArrayList<>();
		if(!m_shortcuts.contains(sc))
			m_shortcuts.add(sc);
	}
	
	/** Shortcuts */
	private ArrayList<Shortcut> m_shortcuts = null;

	public List<WebZone> getWebZones()
	{
		return m_webzones;
	}

	public void clearWebZones()
	{
		// Same as shortcuts: getWebZones returns null after clearing.
		m_webzones = null;
	}

	public void addWebZone(WebZone wz)
	{
		if(wz==null)
			return;
		if(m_webzones==null)
			m_webzones = new ArrayList<>();
		if(!m_webzones.contains(wz))
			m_webzones.add(wz);
	}
	
	/** Web zones */
	private ArrayList<WebZone> m_webzones = null;

	/**
	 * Is a group a system one
	 * @param name Group name
	 * @return True if system group
	 */
	public static boolean isSystemGroup(String name)
	{
		// The name must not be null, since equals is called on it.
		return name.equals(Globals.getPublicGroup()) || name.equals(Globals.getAdminGroup());
	}

	/**
	 * Get group ID
	 * @param name Group name
	 * @return Group ID or null if non existent group
	 */
	public static String getGroupId(String name)
	{
		if(Tool.isEmpty(name))
			return null;
		// The cache is consulted first, and the database is queried only for groups absent from
		// it.
		GroupDB g = CoreCache.getInstance().getGroup(name);
		if(g!=null)
			return g.getId();
		return Grant.getSystemAdmin().simpleQuery("select row_id from m_group where grp_name = '"+Tool.toSQL(name)+"'");
	}

	/**
	 * Get module ID
	 * @param name Module name
	 * @return Module ID or null if non existent module
	 */
	public static String getModuleId(String name)
	{
		if(Tool.isEmpty(name))
			return null;
		return Grant.getSystemAdmin().simpleQuery("select row_id from m_module where mdl_name = '"+Tool.toSQL(name)+"'");
	}

	/**
	 * Is a user the system one
	 * @param usr Login
	 * @return True if system user
	 */
	public static boolean isSystemUser(String usr)
	{
		// The login must not be null.
		return usr.equals(Globals.getSystemLogin());
	}

	/**
	 * Is a user the public one
	 * @param usr Login
	 * @return True if public user
	 */
	public static boolean isPublicUser(String usr)
	{
		return usr.equals(Globals.getPublicLogin());
	}

	/**
	 * Is a user a designer one
	 * @param usr Login
	 * @return True if designer user
	 */
	public static boolean isDesignerUser(String usr)
	{
		return usr.equals(Globals.getDesignerLogin()) || usr.equals(Globals.getPublicLogin());
	}

	/**
	 * Get user login
	 * @param userId User ID
	 * @return User login or null if non existent user
	 */
	public static String getUserLogin(String userId)
	{
		if(Tool.isEmpty(userId))
			return null;
		return Grant.getSystemAdmin().simpleQuery("select usr_login from m_user where row_id = '"+Tool.toSQL(userId)+"'");
	}

	/**
	 * Get user ID
	 * @param login User login
	 * @return User ID or null if non existent user
	 */
	public static String getUserId(String login)
	{
		if(Tool.isEmpty(login))
			return null;
		return Grant.getSystemAdmin().simpleQuery("select row_id from m_user where usr_login = '"+Tool.toSQL(login)+"'");
	}

	/**
	 * Get user module ID
	 * @param login User login
	 * @return User module ID or null if non existent user
	 */
	public static String getUserModuleId(String login)
	{
		if(Tool.isEmpty(login))
			return null;
		return Grant.getSystemAdmin().simpleQuery("select row_module_id from m_user where usr_login = '"+Tool.toSQL(login)+"'");
	}

	/**
	 * Get group users list
	 * @param group Group name
	 * @param date Optional date
	 * @param activ Activ condition
	 * @return List of logins
	 */
	public static List<String> getUsers(String group, String date, Boolean activ)
	{
		String sql = "select distinct u.usr_login from m_user u, m_resp r, m_group g"
						+" where u.row_id=r.rsp_login_id"
						+" and r.rsp_group_id=g.row_id"
						+" and g.grp_name='"+Tool.toSQL(group)+"'";
		// Capacity 2 covers the two date placeholders.
		ArrayList<ObjectField> hosts = new ArrayList<ObjectField>(2);
		if(date!=null)
		{
			sql += " and r.rsp_start_dt<=? and (r.rsp_end_dt is null or r.rsp_end_dt>=?)";
			// Date-typed bound parameter
			ObjectField d = new ObjectField(4, date);
			// The same date fills both placeholders, so a responsibility matches when it started
			// on or before that date and has no end or ends on or after it.
			hosts.add(d);
			hosts.add(d);
		}
		if(activ!=null)
			sql += " and r.rsp_activ='"+(activ ? "1" : "0")+"'";
		sql += " order by u.usr_login asc";
		List<String[]> r = Grant.getSystemAdmin().query(sql, hosts);
		List<String> logins = new ArrayList<String>();
		for(String[] s : r)
			logins.add(s[0]);
		return logins;
	}

	/**
	 * Get groups list by type and with labels if lang is specified
	 * @param type Type
	 * @param lang Language code
	 * @return List of [group, label] arrays
	 */
	public static List<String[]> getGroups(String type, String lang)
	{
		Grant g = Grant.getSystemAdmin();
		String sql = "select grp_name from m_group";
		if(!Tool.isEmpty(type))
			sql += " where grp_type like '%"+Tool.toSQL(type)+"%'";
		sql += " order by grp_name asc";
		List<String[]> groups = new ArrayList<String[]>();
		List<String[]> list = g.query(sql);
		for(int i=0; i<list.size(); i++)
		{
			String grp = list.get(i)[0];
			String label = grp;
			sql = "select t.tsl_value from m_group g, m_translate t"
					+" where g.row_id=t.tsl_id"
					+" and t.tsl_type='U' and t.tsl_lang='[LANG]' and g.grp_name='"+Tool.toSQL(grp)+"'";
			// Without a language no translation is queried and the label is the group name.
			if(lang!=null)
			{
				// Falls back through ANY, ENU and FRA like getDisplay, issuing up to four queries
				// per group.
				label = g.simpleQuery(sql.replace("[LANG]", Tool.toSQL(lang)));
				if(Tool.isEmpty(label))
					label = g.simpleQuery(sql.replace("[LANG]", "ANY"));
				if(Tool.isEmpty(label))
					label = g.simpleQuery(sql.replace("[LANG]", "ENU"));
				if(Tool.isEmpty(label))
					label = g.simpleQuery(sql.replace("[LANG]", "FRA"));
				if(Tool.isEmpty(label))
					label = grp;
			}
			groups.add(new String[]{ grp, label });
		}
		return groups;
	}

	/**
	 * @return String representation of the group with parent
	 */
	@Override
	public String toString()
	{
		StringBuilder s = new StringBuilder();
		s.append("Group="+m_name+", Parent="+(m_parent==null ? null : m_parent.getName())+", Home="+m_home);
		if(m_children!=null)
		{
			s.append(", Children=");
			for( GroupDB g : m_children )
				s.append(g.getName()).append(" ");
		}
		if(m_profile!=null)
		{
			s.append(", Profile=");
			for( GroupDB g : m_profile )
				s.append(g.getName()).append(" ");
		}
		return s.toString();
	}
}
