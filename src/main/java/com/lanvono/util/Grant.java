package com.lanvono.util;

import com.lanvono.bpm.Processus;
import com.lanvono.objects.System.User;
import com.lanvono.util.engine.CoreCache;
import com.lanvono.util.exceptions.ScriptException;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.util.tools.HashPassword;
import com.lanvono.util.tools.ServiceMetrics;
import com.lanvono.util.tools.StringIntern;
import com.lanvono.webapp.Navigator;
import com.lanvono.webapp.tools.ServletTool;

import java.io.InputStream;
import java.io.Serializable;
import java.sql.DatabaseMetaData;
import java.text.Format;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * Access control class. This class is transient and session based so must not be passed to a
 * client.
 * These grants are functional and can manage the data model through {@link ObjectDB} objects.
 */
public class Grant extends GrantCore {
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 */
	public Grant() {
	}

	/**
	 * Constructor
	 * @param login Login
	 * @param sessionId Session ID
	 * @param web Web grant
	 * @param endpoint Endpoint
	 * @param ws Web service flag (unused)
	 * @param scope View name
	 * @param info Functional session information
	 */
	public Grant(String login, String sessionId, boolean web, int endpoint, boolean ws, String scope, SessionInfo info) {
		init(login, sessionId, endpoint, web, null, Globals.getInterfaceType(), scope, info);
	}

	private GrantInterface getInterface() {
		// The interfaces are created lazily with the global type if nothing set them before.
		if(m_grantInterface == null)
			setInterfaces(Globals.getInterfaceType());
		return m_grantInterface;
	}

	// System grants
	/**
	 * System public grant
	 */
	protected transient static Grant m_publicGrant = null;
	/**
	 * System admin grants (per session)
	 */
	protected transient static Map<String, Grant> m_adminGrants = Collections.synchronizedMap(new HashMap<>());

	/**
	 * HTTP session (if available)
	 */
	protected transient HttpSession m_session = null;
	/**
	 * Get HTTP session
	 */
	public HttpSession getSession() { return m_session; }
	/**
	 * Set HTTP session
	 */
	public void setSession(HttpSession session) { m_session = session; }

	/**
	 * Get grant session timeout (in seconds), returns 0 if N/A
	 */
	public int getSessionTimeout() { return m_session != null ? m_session.getMaxInactiveInterval() : 0; }

	/*
	 * Get functional session information
	 */
	public SessionInfo getSessionInfo() {
		// The HTTP session attribute wins. Without it, the grant's "SESSION_INFO" object parameter
		// is used.
		SessionInfo info = m_session != null ? (SessionInfo)m_session.getAttribute("SESSION_INFO") : null;
		if (info == null)
			// Without HTTP session info, get session info from global parameter if existant
			info = (SessionInfo) getObjectParameter("SESSION_INFO");
		return info;
	}

	/**
	 * Get HTTP session attribute
	 * @param name Attribute name
	 * @param def Default value
	 * @return Object
	 */
	public Object getSessionAttribute(String name, Object def) {
		if(m_session != null) {
			Object val = m_session.getAttribute(name);
			// A null attribute returns the default, the same as having no session.
			return (val == null ? def : val);
		}
		return def;
	}

	/**
	 * Set HTTP session attribute
	 * @param name Attribute name
	 * @param value Object value
	 */
	public void setSessionAttribute(String name, Serializable value) {
		if(m_session != null)
			m_session.setAttribute(name, value);
	}

	/**
	 * Get context path
	 * @return string
	 * @deprecated use <code>Globals.getContextPath()</code>
	 */
	@Deprecated
	public String getContextPath() {
		AppLog.deprecation(getClass(), "getContextPath", "Globals.getContextPath", true);
		return Globals.getContextPath();
	}

	/**
	 * Set context path (does nothing)
	 * @param contextPath Context path
	 * @deprecated do not use
	 */
	@Deprecated
	public void setContextPath(String contextPath) {
		AppLog.deprecation(getClass(), "setContextPath", "ZZZ DO NOT USE (does nothing) ZZZ", true);
	}

	private transient String m_context_url = null;

	/**
	 * Get context URL (contextPath + applicationURL if set)
	 * @return string
	 */
	public String getContextURL() {
		// Without an HTTP session, the application URL wins. Next comes SERVER_URL, which defaults
		// to the context path. The last line is reached only when both are empty.
		if (getSession() == null) { // Without HTTP session, use application URL or SERVER_URL parameter
			String url = Globals.getApplicationURL();
			if(!Tool.isEmpty(url))
				return url;
			else {
				url = getParameter("SERVER_URL", Globals.getContextPath());
				if (!Tool.isEmpty(url))
					return url;
			}
		}
		return m_context_url == null ? Globals.getContextPath() : m_context_url;
	}

	/**
	 * Set context url
	 * @param u URL
	 */
	public void setContextURL(String u) {
		m_context_url = u;
	}

	//Get server URL (context URL without application context path)
	public String getServerURL(){
		// The context URL is cut at the first place the context path appears. An empty context
		// path leaves the URL whole.
		String url=this.getContextURL();
		String cp=Globals.getContextPath();
		if(!Tool.isEmpty(cp)) {
			int pos = url.indexOf(cp);
			if(pos >= 0)
				url=url.substring(0,pos);
		}
		return url;
	}

	/**
	 * Initialize grant
	 * @param login User login
	 * @param sessionId User session ID
	 * @param endpoint Endpoint
	 * @param web Is a web session
	 * @param lang User language
	 * @param interfaceType Interface type to use for this grant (default if null)
	 * @param scope View name
	 * @param info Functional session information
	 */
	public void init(String login, String sessionId, int endpoint, boolean web, String lang, Globals.InterfaceType interfaceType, String scope, SessionInfo info) {
		// Do not re-initialize if already done
		if(!isLoaded()) {
			// Existing grant data is kept. Only a grant without data gets a fresh GrantData.
			if(getData() == null)
				setData(new GrantData(login, sessionId, endpoint, lang));
			setInterfaces(interfaceType != null ? interfaceType : Globals.getInterfaceType());
			// A null interfaceType falls back to the global interface type before the interface is
			// set up.
			getInterface().init(this, login, web, scope, info);
		}
	}

	/**
	 * Initialize grant
	 * @param login Login
	 * @param sessionId Session ID
	 * @param endpoint Endpoint
	 * @param web Is a web session
	 * @param interfaceType Interface type @see #init(String, String, int, boolean, String, Globals.InterfaceType, String, SessionInfo)
	 * @param scope View name
	 * @param info Functional session information
	 */
	public void init(String login, String sessionId, int endpoint, boolean web, Globals.InterfaceType interfaceType, String scope, SessionInfo info) {
		init(login, sessionId, endpoint, web, null, interfaceType, scope, info);
	}

	/**
	 * Initialize grant
	 * @param login Login
	 * @param sessionId Session ID
	 * @param endpoint Endpoint
	 * @param scope View name
	 * @param info Functional session information
	 */
	public void init(String login, String sessionId, int endpoint, String scope, SessionInfo info) {
		init(login, sessionId, endpoint, true, null, null, scope, info);
	}

	/**
	 * Check if user is a technical user (public, designer or system) as opposed to a functional user
	 * @param login Login
	 * @return boolean
	 */
	public static boolean isTechnicalUser(String login) {
		// A null login counts as technical. Designer and system logins are matched by prefix, so
		// any login starting with them counts too.
		return login == null ||
				login.equals(Globals.getPublicLogin()) ||
				login.startsWith(Globals.getDesignerLogin()) ||
				login.startsWith(Globals.getSystemLogin());
	}

	/**
	 * Initialize grant
	 * @param login Login
	 * @param request HTTP servlet request
	 * @param endpoint Endpoint
	 * @return <code>false</code> if user does not exist, else <code>true</code>
	 */
	public boolean init(String login, HttpServletRequest request, int endpoint) {
		HttpSession session = request.getSession();
		// Locking on the HTTP session stops concurrent requests of one session from initializing
		// the same grant twice.
		synchronized (session) {
			// Do not initialize again if already loaded
			if(isLoaded())
				return true;

			String sessionId = session.getId();

			// Retrieve session info (only for functional users)
			SessionInfo info = (SessionInfo)session.getAttribute("SESSION_INFO");
			// Technical users never keep functional session info. Any left in the session is
			// removed.
			if (isTechnicalUser(login)) {
				// Remove existing info
				session.removeAttribute("SESSION_INFO");
				info = null;
			}

			if (info != null)
				info.syncUser(login, false, null);

			// Update session and context URL
			setSession(session);
			setContextURL(ServletTool.getContextURL(request));
			String userAgent = ServletTool.getUserAgent(request);
			setSessionAttribute("USER_AGENT", userAgent);

			// Really init grant
			init(login, sessionId, endpoint, ServletTool.getScopeFromRequest(request), info);

			// Check user existance
			if(!User.exists(login, true)) return false;

			// Store current login in session
			if(ServletTool.isUIRequest(request) && !isPublic())
				session.setAttribute("LOGIN", login);

			// Update user agent count
			ServiceMetrics.countUserAgent(userAgent, login);

			// Set session timeout
			int timeout = getIntParameter("SESSION_TIMEOUT", 0);
			// SESSION_TIMEOUT is in minutes, while the servlet API takes seconds: 30 gives 1800. A
			// value of 0 or less keeps the container default.
			if(timeout > 0)
				session.setMaxInactiveInterval(timeout * 60);

			AppLog.log("ICORED0001", getClass(), "init", getLogin() + " connected" + (!Tool.isEmpty(userAgent) ? " using " + userAgent : "") + ", timeout = " + session.getMaxInactiveInterval() + "s", null, this);
			return true;
		}
	}

	/**
	 * Re-init grant
	 * @param login Login
	 * @param sessionId Session ID
	 * @param endpoint Endpoint
	 * @param web Is a web session
	 * @param scope View name
	 * @param info Functional session information
	 */
	public void reinit(String login, String sessionId, int endpoint, boolean web, String scope, SessionInfo info) {
		// Dropping the data first makes init build a new GrantData from the given login and
		// session.
		setData(null);
		init(login, sessionId, endpoint, web, null, null, scope, info);
	}

	/**
	 * Get the system admin grant
	 */
	public static Grant getSystemAdmin() {
		return getAdmin(null, Globals.getInterfaceType());
	}

	/**
	 * Get admin grant for an existing grant
	 * @param g Functional grant (non admin)
	 */
	public static Grant getAdmin(Grant g) {
		return getAdmin(g, Globals.getInterfaceType());
	}

	/**
	 * Get admin equivalent grant
	 */
	public Grant getAdmin() {
		return getAdmin(this);
	}

	/**
	 * Get admin grant for an existing grant/session ID and given interface type
	 * @param g Existing grant (optional)
	 * @param type Interface type @see {@link GrantInterface}
	 */
	protected static Grant getAdmin(Grant g, Globals.InterfaceType type) {
		// A grant that already holds the admin group is its own admin. Any other grant gets one
		// admin grant per session ID, built on first request and reused afterwards.
		if(g != null && g.hasResponsibility(Globals.getAdminGroup())) return g;
		// With no grant, the shared system admin is stored under a fixed session key and uses
		// endpoint 0.
		String sessionId = g == null ? "_SYSTEM_ADMIN_SESSION_" : g.getSessionId();
		int endpoint =    g == null ? 0   : g.getEndpoint();
		Grant admin = m_adminGrants.get(sessionId);
		if(admin == null) {
			admin = new Grant();
			// The new grant goes into the map before it is initialized. A nested getAdmin call for
			// the same session during init therefore gets this instance rather than building a
			// second one.
			m_adminGrants.put(sessionId, admin);
			String lang = g == null ? null : g.getLang();
			// In unit tests, set the grant data directly without interface initialization
			if(Globals.isUnitTests()) {
				// In unit tests, only the grant data is set, with the system login and the default
				// language. Interface initialization is skipped.
				GrantData d = new GrantData(Globals.getSystemLogin(), sessionId, endpoint, Globals.getDefaultLanguage());
				admin.setData(d);
			}
			else
				admin.init(Globals.getSystemLogin(), sessionId, endpoint, false, lang, type, null, null);
		}
		return admin;
	}

	/**
	 * Get public grant
	 */
	public static Grant getPublic() {
		// The public grant is built once on first use with a fixed session key and endpoint 2, and
		// is shared by all callers.
		if(m_publicGrant == null) {
			m_publicGrant = new Grant();
			m_publicGrant.init(Globals.getPublicLogin(), "_SYSTEM_PUBLIC_SESSION_", 2, true, null, Globals.getInterfaceType(), null, null);
		}
		return m_publicGrant;
	}

	/**
	 * Destroy grant
	 */
	public void destroy() {
		String login = getData() == null ? "unknown" : getLogin();
		try {
			if(getData() != null) {
				String sessionId = getSessionId();
				// The system admin entry is kept in the map. Only per-session admin grants are
				// dropped with their session.
				if(!"_SYSTEM_ADMIN_SESSION_".equals(sessionId))
					m_adminGrants.remove(sessionId);
				clearCacheSession();
			}
		}
		catch(Exception e) {
			AppLog.error(getClass(), "destroy", "Unable to destroy Grant for login "+login, e, null);
		}
		finally {
			// These fields are cleared in finally, so the grant is stripped even when removing it
			// from the cache throws. getInterface rebuilds the grant interface lazily if the grant
			// is used again.
			m_grantInterface = null;
			m_processInterface = null;
			m_objectInterface = null;
			m_scriptInterpreter = null;
			m_cachePath = null;
			m_cacheKey = null;
			m_session = null;
			setData(null);
		}
	}

	/**
	 * Get group informations
	 * @param group Group name
	 * @return {@link GroupDB}
	 */
	public GroupDB getGroup(String group) {
		return getInterface().getGroup(group);
	}

	/**
	 * Get list of groups in an organization (including the parent)
	 * @param group Group
	 * @return List of groups
	 */
	public List<String> getOrganization(String group) {
		// An empty group name gives null. Otherwise the group itself comes first, followed by its
		// children.
		if(Tool.isEmpty(group))
			return null;

		List<String> list = new ArrayList<String>();
		list.add(group);

		List<String> org = getGroupChildren(group);
		if(org != null)
			list.addAll(org);

		return list;
	}

	/**
	 * Get list of parents groups
	 * @param group Group name
	 * @return List of groups
	 */
	public List<String> getGroupParents(String group) {
		return getInterface().getGroupParents(group);
	}

	/**
	 * Get list of children groups
	 * @param group Group name
	 * @return List of groups (<code>null</code> or <code>empty</code> if no children)
	 */
	public List<String> getGroupChildren(String group) {
		return getInterface().getGroupChildren(group);
	}

	/**
	 * Get group resources
	 * @param group Group name
	 * @return List of groups
	 */
	public List<String> getGroupProfile(String group) {
		return getInterface().getGroupProfile(group);
	}

	/**
	 * Get object location
	 * @param name Object name
	 * @return Object location (<code>null</code> if object not externally located)
	 */
	public String getObjectLocation(String name) {
		return getInterface().getObjectLocation(this, name);
	}

	/**
	 * Get external object location
	 * @param name Object name
	 * @return Object location (<code>null</code> if object not externally located)
	 */
	public String getExternalObjectLocation(String name) {
		return getInterface().getExternalObjectLocation(this, name);
	}

	/**
	 * Query database with no search arguments and no limits
	 * @param query SQL query
	 * @return Array of result arrays (a first array with metadata can be generated depending on the Globals#DB_QUERY_RESULT_META system parameter)
	 */
	public List<String[]> query(String query) {
		return query(null, query, null, 0);
	}

	/**
	 * Query database with no search arguments and no limits
	 * @param datasource JNDI or other datasource identifier (null for default database)
	 * @param query SQL query
	 * @return Array of result arrays (a first array with metadata can be generated depending on the Globals#DB_QUERY_RESULT_META system parameter)
	 */
	public List<String[]> query(String datasource, String query) {
		return query(datasource, query, null, 0);
	}

	/**
	 * Query database with search arguments and no limits
	 * @param query SQL query
	 * @param hosts Row containing search terms
	 * @return Array of result arrays (a first array with metadata can be generated depending on the Globals#DB_QUERY_RESULT_META system parameter)
	 */
	public List<String[]> query(String query, List<ObjectField> hosts) {
		return query(null, query, hosts, 0);
	}

	/**
	 * Query database with search arguments and no limits
	 * @param datasource JNDI or other datasource identifier (null for default database)
	 * @param query SQL query
	 * @param hosts Row containing search terms
	 * @return Array of result arrays (a first array with metadata can be generated depending on the Globals#DB_QUERY_RESULT_META system parameter)
	 */
	public List<String[]> query(String datasource, String query, List<ObjectField> hosts) {
		return query(datasource, query, hosts, 0);
	}

	/**
	 * Query database
	 * @param datasource JNDI or other datasource identifier (null for default database)
	 * @param query SQL query
	 * @param hosts Row containing search terms
	 * @param max Limit on number of rows to return (0 for no limit)
	 * @return Array of result arrays (a first array with metadata can be generated depending on the Globals#DB_QUERY_RESULT_META system parameter)
	 */
	public List<String[]> query(String datasource, String query, List<ObjectField> hosts, int max) {
		return getInterface().query(this, datasource, query, hosts, max);
	}

	/**
	 * Query database with no search arguments and no limits and column header
	 * @param query SQL query
	 * @return Array of result arrays
	 * @throws Exception generic exception
	 */
	public List<String[]> queryWithHead(String query) throws Exception {
		return queryWithHead(null, query, null, 0);
	}

	/**
	 * Query database with search arguments and no limits and column header
	 * @param query SQL query
	 * @param host Row containing search terms
	 * @return Array of result arrays
	 * @throws Exception generic exception
	 */
	public List<String[]> queryWithHead(String query, List<ObjectField> host) throws Exception {
		return queryWithHead(null, query, host, 0);
	}

	/**
	 * Query database with no search arguments and no limits and column header
	 * @param datasource JNDI or other datasource identifier (null for default database)
	 * @param query SQL query
	 * @param host Row containing search terms
	 * @return Array of result arrays
	 * @throws Exception generic exception
	 */
	public List<String[]> queryWithHead(String datasource, String query, List<ObjectField> host) throws Exception {
		return queryWithHead(datasource, query, host, 0);
	}

	/**
	 * Query database and return result including columns headers !
	 * WARNING: unlike normal query() methods, this one throws exception !
	 * @param datasource JNDI or other datasource identifier (null for default database)
	 * @param query SQL query
	 * @param host Row containing search terms
	 * @param max Limit on number of rows to return (0 for no limit)
	 * @return Array of result arrays
	 * @throws Exception generic exception
	 */
	public List<String[]> queryWithHead(String datasource, String query, List<ObjectField> host, int max) throws Exception {
		return getInterface().queryWithHead(this, datasource, query, host, max);
	}

	/**
	 * Query database with no search arguments and single result field
	 * @param query SQL query
	 * @return SQL result as a string
	 */
	public String simpleQuery(String query) {
		return simpleQuery(null, query, null);
	}

	/**
	 * Query database with no search arguments and single result field
	 * @param datasource JNDI or other datasource identifier (null for default database)
	 * @param query SQL query
	 * @return SQL result as a string
	 */
	public String simpleQuery(String datasource, String query) {
		return simpleQuery(datasource, query, null);
	}

	/**
	 * Query database with search arguments and single result field
	 * @param query SQL query
	 * @param host Row containing search terms
	 * @return SQL result as a string
	 */
	public String simpleQuery(String query, List<ObjectField> host) {
		return simpleQuery(null, query, host);
	}

	/**
	 * Query database with search arguments and single result field
	 * @param datasource JNDI or other datasource identifier (null for default database)
	 * @param query SQL query
	 * @param host Row containing search terms
	 * @return SQL result as a string
	 */
	public String simpleQuery(String datasource, String query, List<ObjectField> host) {
		return getInterface().simpleQuery(this, datasource, query, host);
	}

	/**
	 * Query database with no search arguments and single result field as a long
	 * @param query SQL query
	 * @return SQL result as a long
	 */
	public long simpleQueryAsLong(String query) {
		return simpleQueryAsLong(null, query);
	}

	/**
	 * Query database with no search arguments and single result field as a long
	 * @param datasource JNDI or other datasource identifier (null for default database)
	 * @param query SQL query
	 * @return SQL result as a long
	 */
	public long simpleQueryAsLong(String datasource, String query) {
		// An empty or non-numeric result gives 0.
		return Tool.parseLong(simpleQuery(datasource, query), 0L);
	}

	/**
	 * Query database with search arguments and single result field as a long
	 * @param query SQL query
	 * @param host Row containing search terms
	 * @return SQL result as a long
	 */
	public long simpleQueryAsLong(String query, List<ObjectField> host) {
		return simpleQueryAsLong(null, query, host);
	}

	/**
	 * Query database with search arguments and single result field as a long
	 * @param datasource JNDI or other datasource identifier (null for default database)
	 * @param query SQL query
	 * @param host Row containing search terms
	 * @return SQL result as a long
	 */
	public long simpleQueryAsLong(String datasource, String query, List<ObjectField> host) {
		return Tool.parseLong(simpleQuery(datasource, query, host), 0L);
	}

	/**
	 * Query database and return result as single array row (<code>null</code> if empty result set)
	 * @param query SQL query
	 * @return Single result row as an array
	 */
	public String[] querySingleRow(String query) {
		return querySingleRow(null, query, null);
	}

	/**
	 * Query database and return result as single array row (<code>null</code> if empty result set)
	 * @param query SQL query
	 * @param datasource JNDI or other datasource identifier (null for default database)
	 * @return Single result row as an array
	 */
	public String[] querySingleRow(String datasource, String query) {
		return querySingleRow(datasource, query, null);
	}

	/**
	 * Query database and return result as single array row (<code>null</code> if empty result set)
	 * @param query SQL query
	 * @param host Row containing search terms
	 * @return Single result row as an array
	 */
	public final String[] querySingleRow(String query, List<ObjectField> host) {
		return querySingleRow(null, query, host);
	}

	/**
	 * Query database and return result as single array row (<code>null</code> if empty result set)
	 * @param query SQL query
	 * @param host Row containing search terms
	 * @param datasource JNDI or other datasource identifier (null for default database)
	 * @return Single result row as an array
	 */
	public String[] querySingleRow(String datasource, String query, List<ObjectField> host) {
		return getInterface().querySingleRow(this, datasource, query, host);
	}

	/**
	 * Get BLOB stream from database with no search arguments (return <code>null</code> if nothing found)
	 * @param query SQL query
	 * @return InputStream
	 * @throws Exception generic exception
	 */
	public final InputStream simpleBlob(String query) throws Exception {
		return simpleBlob(null, query, null, null);
	}

	/**
	 * Get BLOB stream from database (return <code>null</code> if nothing found)
	 * @param query SQL query
	 * @param host Row containing search terms
	 * @param path Path in blob (if ZIP, TAR, ...)
	 * @return InputStream
	 * @throws Exception generic exception
	 */
	public final InputStream simpleBlob(String query, List<ObjectField> host, String path) throws Exception {
		return simpleBlob(null, query, host, path);
	}

	/**
	 * Get BLOB stream from database (return <code>null</code> if nothing found)
	 * @param datasource JNDI or other datasource identifier (null for default database)
	 * @param query SQL query
	 * @param host Row containing search terms
	 * @param path Path in blob (if ZIP, TAR, ...)
	 * @return InputStream
	 * @throws Exception generic exception
	 */
	public InputStream simpleBlob(String datasource, String query, List<ObjectField> host, String path) throws Exception {
		return getInterface().simpleBlob(this, datasource, query, host, path);
	}

	/**
	 * Get table next free ID (max ID +1)
	 * @param table Table name
	 * @return Next table ID
	 */
	public final String getMaxId(String table) {
		return getMaxId(null, table);
	}

	/**
	 * Get table next free ID (max ID +1)
	 * @param datasource JNDI or other datasource identifier (null for default database)
	 * @param table Table name
	 * @return Next table ID
	 */
	public String getMaxId(String datasource, String table) {
		return getInterface().getMaxId(this, datasource, table);
	}

	/**
	 * Get next free column ID (max ID +1)
	 * @param table Table name
	 * @param column Column name
	 * @param where Search constraints
	 * @return Next table ID
	 */
	public final String getMaxIdWhere(String table, String column, String where) {
		return getMaxIdWhere(null, table, column, where);
	}

	/**
	 * Get next free column ID (max ID +1)
	 * @param datasource JNDI or other datasource identifier (null for default database)
	 * @param table Table name
	 * @param column Column name
	 * @param where Search constraints
	 * @return Next table ID
	 */
	public String getMaxIdWhere(String datasource, String table, String column, String where) {
		return getInterface().getMaxIdWhere(this, datasource, table, column, where);
	}

	/**
	 * Get next free column ID (max ID +1)
	 * @param table Table name
	 * @param column Column name
	 * @return Next column value
	 */
	public String getNextIdForColumn(String table, String column) {
		return getNextValueForColumnWhere(null, table, column, null);
	}

	/**
	 * Get next free column ID (max ID +1)
	 * @param datasource JNDI or other datasource identifier (null for default database)
	 * @param table Table name
	 * @param column Column name
	 * @return Next column value
	 */
	public String getNextIdForColumn(String datasource, String table, String column) {
		return getInterface().getNextValueForColumnWhere(this, datasource, table, column, null);
	}

	/**
	 * Get next column value (max+1)
	 * @param table Table name
	 * @param column Column name
	 * @param where Optional search expression
	 * @return Column value
	 */
	public String getNextValueForColumnWhere(String table, String column, String where) {
		return getInterface().getNextValueForColumnWhere(this, null, table, column, where);
	}

	/**
	 * Get next column value (max+1)
	 * @param datasource JNDI or other datasource identifier (null for default database)
	 * @param table Table name
	 * @param column Column name
	 * @param where Optional search expression
	 * @return Column value
	 */
	public String getNextValueForColumnWhere(String datasource, String table, String column, String where) {
		return getInterface().getNextValueForColumnWhere(this, datasource, table, column, where);
	}

	/**
	 * Get formatted now as a string
	 * @param what 0=date/time, 1=date only, 2=time only, 3=year, 4=month, 5=day
	 * @return Formatted now as a string
	 * @deprecated use {@link Tool#getCurrentDate()}, {@link Tool#getCurrentTime()}, {@link Tool#getCurrentDatetime()}
	 */
	@Deprecated
	public final String now(int what) {
		AppLog.deprecation(getClass(), "now", "Tool.getCurrentDate or Tool.getCurentTime or Tool.getCurrentDatetime", false);
		return Tool.now(what);
	}

	/**
	 * Get system parameter value
	 * @param code Parameter code
	 * @return Parameter value
	 */
	public String getSystemParam(String code) {
		return getInterface().getSystemParam(this, code);
	}

	/**
	 * Get system parameter value
	 * @param code Parameter code
	 * @param defaultValue Default value
	 * @return Parameter value
	 * @see #getSystemParam(String)
	 */
	public String getSystemParam(String code, String defaultValue) {
		String val = getInterface().getSystemParam(this, code);
		if(Tool.isEmpty(val))
			val = defaultValue;
		return val;
	}

	/**
	 * Set system parameter value
	 * @param code Parameter code
	 * @param value Parameter value
	 * @return Updated parameter object value
	 */
	public String setSystemParam(String code, String value) {
		return setSystemParam(code, value, false);
	}

	/**
	 * Set system parameter value
	 *
	 * @param code System parameter code
	 * @param value Value
	 * @param priv Private parameter
	 * @return Updated parameter object value
	 */
	public String setSystemParam(String code, String value, boolean priv) {
		// The parameter is set on this grant first, then stored through the interface, whose
		// result is returned.
		setParameter(code, value);
		return getInterface().setSystemParam(this, code, value, priv);
	}

	/**
	 * Get system parameter next value
	 * @param code Parameter code
	 * @return Parameter next value (integer format)
	 */
	public long getNextSystemParamValue(String code) {
		// Incrementing under the system admin lock gives distinct numbers to concurrent callers
		// that share this grant instance. A stored "41" yields and stores 42, and a missing or
		// non-numeric value yields 1.
		Grant sys = getSystemAdmin();
		synchronized(sys) {
			String v = sys.getSystemParam(code);
			long n = Tool.parseLong(v, 0L) + 1;
			sys.setSystemParam(code, String.valueOf(n));
			return n;
		}
	}

	/**
	 * Get system parameter next value
	 * @param code Parameter code
	 * @param fmt Integer format
	 * @return Parameter next value (given format)
	 */
	public String getNextSystemParamValue(String code, Format fmt) {
		return fmt.format(getNextSystemParamValue(code));
	}

	/**
	 * Get database vendor code, vendor code book internal format (usual one is exported otherwise)
	 * @return Vendor code
	 * @see GrantInterface#getDBVendor(Grant, String)
	 */
	public int getDBVendor() {
		GrantData data = getData();
		// 0 means "not yet looked up". The vendor of the default datasource is then cached in the
		// grant data for later calls.
		if(data.m_dbvendor == 0)
			data.m_dbvendor = getDBVendor(null);
		return data.m_dbvendor;
	}

	/**
	 * Get database vendor code, vendor code book internal format (usual one is exported otherwise)
	 * @param datasource JNDI or other datasource identifier (null for default database)
	 * @return Vendor code
	 * @see GrantInterface#getDBVendor(Grant, String)
	 */
	public int getDBVendor(String datasource) {
		return getInterface().getDBVendor(this, datasource);
	}

	/**
	 * Get database vendor name
	 * @return String
	 * @see GrantInterface#getDBVendorName(Grant, String)
	 */
	public String getDBVendorName() {
		GrantData data = getData();
		// A null name means "not yet looked up", and the default datasource's name is cached on
		// first use.
		if(data.m_dbvendorname == null)
			data.m_dbvendorname = getDBVendorName(null);
		return data.m_dbvendorname;
	}

	/**
	 * Get database vendor name
	 * @param datasource JNDI or other datasource identifier (null for default database)
	 * @return String
	 * @see GrantInterface#getDBVendorName(Grant, String)
	 */
	public String getDBVendorName(String datasource) {
		return getInterface().getDBVendorName(this, datasource);
	}

	/**
	 * Get database JDBC related meta-data
	 * @return {@link java.sql.DatabaseMetaData}
	 * @see GrantInterface#getDBMetaData(Grant, String)
	 */
	public DatabaseMetaData getDBMetaData() {
		return getDBMetaData(null);
	}

	/**
	 * Get database meta-data
	 * @param datasource JNDI or other datasource identifier (null for default database)
	 * @return {@link java.sql.DatabaseMetaData}
	 * @see GrantInterface#getDBMetaData(Grant, String)
	 */
	public DatabaseMetaData getDBMetaData(String datasource) {
		return getInterface().getDBMetaData(this, datasource);
	}

	/**
	 * Get database information as a human readable string
	 */
	public String getDBInfo() {
		return getDBInfo(null);
	}

	/**
	 * Get database information as a human readable string
	 * @param datasource JNDI or other datasource identifier (null for default database)
	 */
	public String getDBInfo(String datasource) {
		DatabaseMetaData md = getDBMetaData(datasource);
		String product = null;
		// If meta-data or the product name cannot be read, including when md is null, the
		// datasource name is returned instead. That name is "jdbc/lanvono" for the default
		// datasource.
		try {
			product =  md.getDatabaseProductName();
		}
		catch(Exception e) {
			return datasource == null ? "jdbc/lanvono" : datasource;
		}
		try {
			product += " " + md.getDatabaseProductVersion();
		}
		catch(Exception e) {
			// When no version string is available, major and minor are appended one by one, giving
			// for example "Name 12.4". Each part is skipped if it fails.
			try {
				product += " " + md.getDatabaseMajorVersion();
			}
			catch(Exception ee) {
			}
			try {
				product += "." + md.getDatabaseMinorVersion();
			}
			catch(Exception ee) {
			}
		}
		return product;
	}

	/**
	 * Get database current date/time
	 * @return SQL datetime
	 * @see GrantInterface#getDBNow(Grant, String)
	 * @deprecated use {@link #getDBNow()}
	 */
	@Deprecated
	public final String getNow() {
		AppLog.deprecation(getClass(), "getNow", "getDBNow", false);
		return getDBNow();
	}

	/**
	 * Get database current date (formatted as "YYYYMMDD")
	 * @return SQL date
	 * @see GrantInterface#getDBDate(Grant, String)
	 */
	public String getDBDate() {
		return getDBDate(null);
	}

	/**
	 * Get database current date (formatted as "YYYYMMDD")
	 * @param datasource JNDI or other datasource identifier (null for default database)
	 * @return SQL date
	 * @see GrantInterface#getDBDate(Grant, String)
	 */
	public String getDBDate(String datasource) {
		return getInterface().getDBDate(this, datasource);
	}

	/**
	 * Get database current date/time (formatted as "YYYYMMDDHH24MISS")
	 * @return SQL datetime
	 * @see GrantInterface#getDBNow(Grant, String)
	 */
	public String getDBNow() {
		return getDBNow(null);
	}

	/**
	 * Get database current date/time (formatted as "YYYYMMDDHH24MISS")
	 * @param datasource JNDI or other datasource identifier (null for default database)
	 * @return SQL datetime
	 * @see GrantInterface#getDBNow(Grant, String)
	 */
	public String getDBNow(String datasource) {
		return getInterface().getDBNow(this, datasource);
	}

	/**
	 * Get database specific field type
	 * @param type Type
	 * @param size Length of the data
	 * @param precision Precision of the data (greater than zero only for numbers)
	 * @return SQL type
	 */
	public String getDBColumnType(int type, int size, int precision) {
		return getDBColumnType(null, type, size, precision);
	}

	/**
	 * Get database specific field type
	 * @param datasource JNDI or other datasource identifier (null for default database)
	 * @param type Type
	 * @param size Length of the data
	 * @param precision Precision of the data (greater than zero only for numbers)
	 * @return SQL type
	 */
	public String getDBColumnType(String datasource, int type, int size, int precision) {
		return getInterface().getDBColumnType(this, datasource, type, size, precision);
	}

	/**
	 * Get database specific function to convert a date (DD/MM/YYYY format) to a sql date
	 * @param date Date as a date (dd/MM/yyyy)
	 * @return SQL date
	 */
	public String getDBToDate(String date) {
		return getDBToDate(null, date);
	}

	/**
	 * Get database specific function to convert a date (DD/MM/YYYY format) to a sql date
	 * @param datasource JNDI or other datasource identifier (null for default database)
	 * @param date Date as a date (dd/MM/yyyy)
	 * @return SQL date
	 */
	public String getDBToDate(String datasource, String date) {
		return getInterface().getDBToDate(this, datasource, date);
	}

	/**
	 * Get database specific function to convert a time (HH24:MI:SS format) to a sql time
	 * @param time Time as a string (HH24:MI:SS)
	 * @return SQL time
	 */
	public String getDBToTime(String time) {
		return getDBToTime(null, time);
	}

	/**
	 * Get database specific function to convert a time (HH24:MI:SS format) to a sql time
	 * @param datasource JNDI or other datasource identifier (null for default database)
	 * @param time Time as a string (HH24:MI:SS)
	 * @return SQL time
	 */
	public String getDBToTime(String datasource, String time) {
		return getInterface().getDBToTime(this, datasource, time);
	}

	/**
	 * Get database specific function to convert a datetime (DD/MM/YYYY HH24:MI:SS expected format) to a sql datetime
	 * @param datetime Datetime as a string (DD/MM/YYYY HH24:MI:SS)
	 * @return SQL datetime
	 */
	public String getDBToDatetime(String datetime) {
		return getDBToDatetime(null, datetime);
	}

	/**
	 * Get database specific function to convert a datetime (DD/MM/YYYY HH24:MI:SS expected format) to a sql datetime
	 * @param datasource JNDI or other datasource identifier (null for default database)
	 * @param datetime Datetime as a string (DD/MM/YYYY HH24:MI:SS)
	 * @return SQL datetime
	 */
	public String getDBToDatetime(String datasource, String datetime) {
		return getInterface().getDBToDatetime(this, datasource, datetime);
	}

	/**
	 * Get database specific function to concat 2 columns or values
	 * @param str1 First column or value
	 * @param str2 Second column or value
	 * @return Concatenation SQL filter
	 */
	public String getDBConcat(String str1, String str2) {
		return getDBConcat(null, str1, str2);
	}

	/**
	 * Get database specific function to concat 2 columns or values
	 * @param datasource JNDI or other datasource identifier (null for default database)
	 * @param str1 First column or value
	 * @param str2 Second column or value
	 * @return Concatenation SQL filter
	 */
	public String getDBConcat(String datasource, String str1, String str2) {
		return getInterface().getDBConcat(this, datasource, str1, str2);
	}

	/**
	 * Query the database to update library
	 * @param query SQL query containing possibly multiple commands separated by ;
	 * @return Number of rows impacted
	 * @see #updateAll(List)
	 */
	public int update(String query) {
		return update(null, query);
	}

	/**
	 * Query the database to update library
	 * @param datasource JNDI or other datasource identifier (null for default database)
	 * @param query SQL query containing possibly multiple commands separated by ;
	 * @return Number of rows impacted
	 * @see #updateAll(List)
	 */
	public int update(String datasource, String query) {
		return update(datasource, query, null);
	}

	/**
	 * Query the database to update library
	 * @param query SQL query containing possibly multiple commands separated by ;
	 * @param hosts Simple variable containing search terms
	 * @return Number of rows impacted
	 * @see #updateAll(List)
	 */
	public int update(String query, List<ObjectField> hosts) {
		return update(null, query, hosts);
	}

	/**
	 * Query the database to update library
	 * @param datasource JNDI or other datasource identifier (null for default database)
	 * @param query SQL query containing possibly multiple commands separated by ;
	 * @param hosts Simple variable containing search terms
	 * @return Number of rows impacted (-1 on error)
	 * @see #updateAll(List)
	 */
	public int update(String datasource, String query, List<ObjectField> hosts) {
		// Any exception is swallowed and reported as -1. Use the overload with the silent flag to
		// get the exception.
		try {
			return getInterface().update(this, datasource, query, hosts,  false);
		}
		catch (Exception e) {}
		return -1;
	}

	/**
	 * Query the database to update the library
	 * @param datasource JNDI or other datasource identifier (null for default database)
	 * @param query SQL query containing possibly multiple commands separated by ;
	 * @param hosts Simple variable containing search terms
	 * @param silent no logging
	 * @return Number of rows impacted
	 * @see #updateAll(List)
	 * @throws Exception generic exception
	 */
	public int update(String datasource, String query, List<ObjectField> hosts, boolean silent) throws Exception {
		return getInterface().update(this, datasource, query, hosts,  silent);
	}

	/**
	 * Query the database to update library
	 * @param queries A list of SQL queries
	 * @return Total number of rows impacted
	 * @see #update(String, List)
	 */
	public int updateAll(List<String> queries) {
		return updateAll(null, queries);
	}

	/**
	 * Query the database to update library
	 * @param datasource JNDI or other datasource identifier (null for default database)
	 * @param queries A list of SQL queries
	 * @return Total number of rows impacted
	 * @see #update(String, List)
	 */
	public int updateAll(String datasource, List<String> queries) {
		return getInterface().updateAll(this, datasource, queries);
	}

	/**
	 * Call database procedure
	 * @param datasource JNDI or other datasource identifier (null for default database)
	 * @param procedure Procedure name
	 * @param params Procedure parameters
	 * @return Operation result
	 */
	public boolean callProcedure(String datasource, String procedure, List<ObjectField> params) {
		return getInterface().callProcedure(this, datasource, procedure, params);
	}

	/**
	 * Query database to update library
	 * @param query SQL query, containing possibly multiple commands separated by ;
	 * @param data data to store as a blob
	 * @param src Source InputStream
	 * @return int
	 * @throws Exception generic exception
	 */
	public int updateBlob(String query, byte[] data, InputStream src) throws Exception {
		return getInterface().updateBlob(this, null, query, data, src);
	}

	/**
	 * Query database to update library
	 * @param datasource JNDI or other datasource identifier (null for default database)
	 * @param query SQL query, containing possibly multiple commands separated by ;
	 * @param data data to store as a blob
	 * @param src Source InputStream
	 * @return int
	 * @throws Exception generic exception
	 */
	public int updateBlob(String datasource, String query, byte[] data, InputStream src) throws Exception {
		return getInterface().updateBlob(this, datasource, query, data, src);
	}

	/**
	 * Check table existence (cached)
	 * @param table Table name
	 * @return Table existence
	 */
	public boolean checkTable(String table) {
		return checkTable(null, table);
	}

	/**
	 * Check table existence (cached)
	 * @param datasource JNDI or other datasource identifier (null for default database)
	 * @param table Table name
	 * @return Table existence
	 */
	public boolean checkTable(String datasource, String table) {
		return getInterface().checkTable(this, datasource, table);
	}

	/**
	 * Check column existence (cached)
	 * @param table Table name
	 * @param column Column name
	 * @return Column existence
	 */
	public boolean checkColumn(String table, String column) {
		return checkColumn(null, table, column);
	}

	/**
	 * Check a column existence (cached)
	 * @param datasource JNDI or other datasource identifier (null for default database)
	 * @param table Table name
	 * @param column Column name
	 * @return Column existence
	 */
	public boolean checkColumn(String datasource, String table, String column) {
		return getInterface().checkColumn(this, datasource, table, column);
	}

	/**
	 * Create table in database
	 * @param table Table name
	 * @param rowIdField Row ID target field
	 * @return Operation result (1 - Creation done, 0 - Table already exists, -1 - Creation failed)
	 */
	public int createTable(String table, ObjectField rowIdField) {
		return createTable(null, table, rowIdField);
	}

	/**
	 * Create table in database
	 * @param datasource JNDI or other datasource identifier (null for default database)
	 * @param table Table name
	 * @param rowIdField Row ID target field
	 * @return Operation result (1 - Creation done, 0 - Table already exists, -1 - Creation failed)
	 */
	public int createTable(String datasource, String table, ObjectField rowIdField) {
		return getInterface().createTable(this, datasource, table, rowIdField);
	}

	/**
	 * Rename table in database
	 * @param oldname Old table name
	 * @param newname New table name
	 * @return Operation result (1 - Rename done, 0 -  Table already exists with new name, -1 - Table rename failed)
	 */
	public int renameTable(String oldname, String newname) {
		return renameTable(null, oldname, newname);
	}

	/**
	 * Rename table in database
	 * @param datasource JNDI or other datasource identifier (null for default database)
	 * @param oldname Old table name
	 * @param newname New table name
	 * @return Operation result (1 - Rename done, 0 -  Table already exists with new name, -1 - Table rename failed)
	 */
	public int renameTable(String datasource, String oldname, String newname) {
		return getInterface().renameTable(this, datasource, oldname, newname);
	}

	/**
	 * Add column in database
	 * @param table Table name
	 * @param column Column name
	 * @param type Type
	 * @param size Length of the data
	 * @param precision Precision of the data (greater than zero only for numbers)
	 * @return Operation result (1 - Column added, 0 -  Column already exists, -1 - Adding column failed)
	 */
	public int addColumn(String table, String column, int type, int size, int precision) {
		return addColumn(null, table, column, type, size, precision);
	}

	/**
	 * Add column in database
	 * @param datasource JNDI or other datasource identifier (null for default database)
	 * @param table Table name
	 * @param column Column name
	 * @param type Type
	 * @param size Length of the data
	 * @param precision Precision of the data (greater than zero only for numbers)
	 * @return Operation result (1 - Column added, 0 -  Column already exists, -1 - Adding column failed)
	 */
	public int addColumn(String datasource, String table, String column, int type, int size, int precision) {
		return getInterface().addColumn(this, datasource, table, column, type, size, precision);
	}

	/**
	 * Change column in database
	 * @param table Table name
	 * @param oldcolumn old column name
	 * @param newcolumn new column name
	 * @param type Type
	 * @param size Length of the data
	 * @param precision Precision of the data (greater than zero only for numbers)
	 * @return Operation result (1 - Column changed, 0 -  Column already exists with new name, -1 - Change column failed)
	 */
	public int changeColumn(String table, String oldcolumn, String newcolumn, int type, int size, int precision) {
		return changeColumn(null, table, oldcolumn, newcolumn, type, size, precision);
	}

	/**
	 * Change column in database
	 * @param datasource JNDI or other datasource identifier (null for default database)
	 * @param table Table name
	 * @param oldcolumn old column name
	 * @param newcolumn new column name
	 * @param type Type
	 * @param size Length of the data
	 * @param precision Precision of the data (greater than zero only for numbers)
	 * @return Operation result (1 - Column changed, 0 -  Column already exists with new name, -1 - Change column failed)
	 */
	public int changeColumn(String datasource, String table, String oldcolumn, String newcolumn, int type, int size, int precision) {
		return getInterface().changeColumn(this, datasource, table, oldcolumn, newcolumn, type, size, precision);
	}

	/**
	 * Create an index
	 * @param datasource JNDI or other datasource identifier (null for default database)
	 * @param table Table name
	 * @param indexName Index name
	 * @param column Column name
	 * @return Operation result
	 * @throws Exception generic exception
	 */
	public final String createIndex(String datasource, String table, String indexName, String column) throws Exception{
		// An empty column creates nothing and returns an empty string.
		if(Tool.isEmpty(column))
			return "";
		List<String> c = new ArrayList<String>();
		c.add(column);
		return createIndex(datasource, table, indexName, c, false);
	}

	/**
	 * Create an index
	 * @param datasource JNDI or other datasource identifier (null for default database)
	 * @param table Table name
	 * @param indexName Index name
	 * @param columns Column list
	 * @param uniq Unique index flag
	 * @return Operation result
	 * @throws Exception generic exception
	 */
	public String createIndex(String datasource, String table, String indexName, List<String> columns, boolean uniq) throws Exception{
		return getInterface().createIndex(datasource, table, indexName, columns, uniq);
	}

	/**
	 * Drop an index
	 * @param datasource JNDI or other datasource identifier (null for default database)
	 * @param table Table name
	 * @param indexName Index name
	 * @return Operation result
	 * @throws Exception generic exception
	 */
	public String dropIndex(String datasource, String table, String indexName) throws Exception {
		return getInterface().dropIndex(datasource, table, indexName);
	}

	/**
	 * Get process object
	 * @param name Process name
	 * @param pid Process identifier (optional)
	 * @return Processus object (<code>null</code> if any problem on grant or on process)
	 */
	public Processus getProcessus(String name, String pid){
		Processus p = getProcessInterface().getProcessus(name, this);
		if (p != null) {
			p.setGrant(this);
			if (pid!=null) p.setPID(pid);
		}
		return p;
	}

	/**
	 * Create process object
	 * Is functionally equivalent to a call to {@link #getProcessus(String, String)}.
	 * @param name Process name
	 * @return Processus object (<code>null</code> if any problem on grant or on process)
	 */
	public final Processus createProcessus(String name){
		return getProcessus(name, null);
	}

	/**
	 * Get object field instance by name.
	 * @param name Object field name
	 * @return {@link ObjectField} object instance
	 */
	public final ObjectField getField(String name) {
		return getField(name, null, false);
	}

	/**
	 * Compute an object field instance
	 * @param name Object field name.<br/>
	 * If name is filled, <i>field</i> must be <code>null</code>
	 * @param f Object field instance
	 * @param cache If cached, the object field will be returned from the cache and constraints not considered as a cloned object (faster)
	 * @return {@link ObjectField} object instance
	 */
	public ObjectField getField(String name, ObjectField f, boolean cache) {
		return getInterface().getField(this, name, f, cache);
	}

	/**
	 * Get action
	 * @param actionIdOrName Action ID or name
	 * @return {@link Action}
	 */
	public Action loadAction(String actionIdOrName) {
		return getInterface().loadAction(this, actionIdOrName);
	}

	/**
	 * Get all db object instances
	 * @return List of {@link ObjectDB} objects
	 */
	public final List<ObjectDB> getObjectInstances() {
		return getObjectInstances(null, null, null);
	}

	/**
	 * Get db object instances according to object name
	 * @param name {@link ObjectDB} object name
	 * @return List of {@link ObjectDB} objects
	 */
	public final List<ObjectDB> getObjectInstances(String name) {
		return getObjectInstances(name, null, null);
	}

	/**
	 * Get db object instances according to object name, context parameter and context value
	 * @param name {@link ObjectDB} object name
	 * @param param Context param to be used instead of usual ones
	 * @param value Context value associated to contextParam
	 * @return List of {@link ObjectDB} objects
	 */
	public List<ObjectDB> getObjectInstances(String name, String param, String value) {
		return getInterface().getObjectInstances(this, name, param, value);
	}

	/**
	 * Get db object instance from cache according to instance name and object name.
	 * @param instance Instance used to cache {@link ObjectDB}
	 * @param name {@link ObjectDB} object name
	 * @return {@link ObjectDB} object
	 */
	public ObjectDB getObject(String instance, String name) {
		ObjectDB obj = getInterface().getObject(this, instance, name);
		// Each successful lookup records a usage on the instance.
		if(obj != null)
			obj.lastUsage(true);
		return obj;
	}

	/**
	 * Get external object
	 * @param name External object name
	 */
	public ExternalObject getExternalObject(String name) {
		return getInterface().getExternalObject(this, name);
	}

	/**
	 * Get main object instance by name
	 * @param name {@link ObjectDB} object name
	 * @return {@link ObjectDB} object instance
	 */
	public ObjectDB getMainObject(String name){
		// Each prefix names a separate cached instance of the same object, so uses such as main,
		// panel, reference or batch never share filters or current values.
		return getObject("the_" + name, name);
	}

	/**
	 * Get panel object instance by name
	 * @param name {@link ObjectDB} object name
	 * @param refField Reference Field from the source object
	 * @return {@link ObjectDB} object instance
	 */
	public ObjectDB getPanelObject(String name, String refField){
		// Panel instances are also keyed by reference field, so two panels of one object keep
		// separate state.
		return getObject("panel_"+name+"_"+refField, name);
	}

	/**
	 * Get panel object instance by name
	 * @param name {@link ObjectDB} object name
	 * @deprecated  use {@link #getPanelObject(String, String)}
	 * @return {@link ObjectDB} object instance
	 */
	@Deprecated
	public final ObjectDB getPanelObject(String name){
		AppLog.deprecation(getClass(), "getPanelObject(name)", "getPanelObject(name, refField)", false);
		return getObject("panel_"+name, name);
	}

	/**
	 * Get ref object instance by name
	 * @param name {@link ObjectDB} object name
	 * @return {@link ObjectDB} object instance
	 */
	public ObjectDB getRefObject(String name){
		return getObject("ref_"+name, name);
	}

	/**
	 * Get data map object instance by name
	 * @param name {@link ObjectDB} object name
	 * @return {@link ObjectDB} object instance
	 */
	public ObjectDB getDataMapObject(String name){
		return getObject("datamap_" + name, name);
	}

	/**
	 * Get  home object instance by name
	 * @param name {@link ObjectDB} object name
	 * @return {@link ObjectDB} object instance
	 */
	public ObjectDB getHomeObject(String name){
		return getObject("home_"+name, name);
	}

	/**
	 * Get  batch object instance by name
	 * @param name {@link ObjectDB} object name
	 * @return {@link ObjectDB} object instance
	 */
	public ObjectDB getBatchObject(String name){
		return getObject("eai_"+name, name);
	}

	/**
	 * Get  web service object instance by name
	 * @param name {@link ObjectDB} object name
	 * @return {@link ObjectDB} object instance
	 */
	public ObjectDB getWebServiceObject(String name){
		return getObject("ws_"+name, name);
	}

	/**
	 * Get  Ajax object instance by name
	 * @param name {@link ObjectDB} object name
	 * @return {@link ObjectDB} object instance
	 */
	public ObjectDB getAjaxObject(String name){
		return getObject("the_ajax_"+name, name);
	}

	/**
	 * Get  temporary object instance by name
	 * @param name {@link ObjectDB} object name
	 * @return {@link ObjectDB} object instance
	 */
	public ObjectDB getTmpObject(String name){
		return getObject("tmp_"+name, name);
	}

	/**
	 * Get  isolated object instance by name
	 * @param name {@link ObjectDB} object name
	 * @return {@link ObjectDB} object instance
	 */
	public ObjectDB getIsolatedObject(String name){
		// The millisecond timestamp gives a new instance name on each call, unless two calls fall
		// in the same millisecond.
		return getObject("tmp_"+name+"_"+new Date().getTime(), name);
	}

	/**
	 * Get  process object instance by name
	 * @param name {@link ObjectDB} object name
	 * @return {@link ObjectDB} object instance
	 */
	public ObjectDB getProcessObject(String name){
		return getObject("bpm_"+name, name);
	}

	/**
	 * Get job object instance by name
	 * @param name {@link ObjectDB} object name
	 * @return {@link ObjectDB} object instance
	 */
	public ObjectDB getJobObject(String name){
		return getObject("job_"+name, name);
	}

	/**
	 * Get cron object instance by name
	 * @param name {@link ObjectDB} object name
	 * @return {@link ObjectDB} object instance
	 */
	public ObjectDB getCronObject(String name){
		return getObject("cron_"+name, name);
	}

	/**
	 * Get  treeview object instance by name
	 * @param tree Tree name
	 * @param name {@link ObjectDB} object name
	 * @return {@link ObjectDB} object instance
	 */
	public ObjectDB getTreeviewObject(String tree, String name){
		return getObject("tree_"+tree+"_"+name, name);
	}

	/**
	 * Get  agenda object instance by name
	 * @param name {@link ObjectDB} object name
	 * @return {@link ObjectDB} object instance
	 */
	public ObjectDB getAgendaObject(String name){
		return getObject("agenda_"+name, name);
	}

	/**
	 * Get  model object instance by name
	 * @param name {@link ObjectDB} object name
	 * @return {@link ObjectDB} object instance
	 */
	public ObjectDB getModelObject(String name){
		return getObject("model_"+name, name);
	}

	/**
	 * Get object label
	 * @param name {@link ObjectDB} object name
	 * @return Object label (object name if label not found)
	 */
	public String getObjectLabel(String name) {
		return getObjectLabel(name, false);
	}
	/**
	 * Get object label
	 * @param name {@link ObjectDB} object name
	 * @param plural Return plural label
	 * @return Object label (object name if label not found)
	 */
	public String getObjectLabel(String name, boolean plural) {
		if(name == null)
			return "";

		// Labels are cached per grant data, keyed by object name only.
		if(getData().m_objectLabels == null)
			getData().m_objectLabels = new HashMap<String, String>();

		String label = getData().m_objectLabels.get(name);
		// An empty result is stored but still counts as a miss, so the query runs again on the
		// next call for that name.
		if(Tool.isEmpty(label)) {
			label = simpleQuery("select t.tsl_value from m_translate t, m_object o where o.row_id=t.tsl_id and t.tsl_type in ('E','O') and t.tsl_lang in ('ANY','" + getLang() + "') and o.obj_name='" + Tool.toSQL(name) + "'");
			getData().m_objectLabels.put(name, label);
		}

		if(Tool.isEmpty(label))
			return name;

		// Label format is "singular|plural"
		String parts[] = label.split("[|]");
		// A label "Customer|Customers" gives "Customers" when plural is set and "Customer"
		// otherwise. A label with no '|' is always returned whole.
		return plural && parts.length > 1 ? parts[1] : parts[0];
	}

	/**
	 * Clear all or partial cache
	 * @param memory Includes memory
	 * @param core Includes core
	 * @param preCompile Objects pre-compilation (0=none, 1=pre-load, 2=load, 3=source, 4=prepare)
	 * @see GrantInterface#clearCache(Grant, boolean, boolean, int)
	 */
	public void clearCache(boolean memory, boolean core, int preCompile) {
		getInterface().clearCache(this, memory, core, preCompile);
		// Cached admin and public grants are dropped so that getAdmin and getPublic rebuild them
		// from the cleared cache.
		m_adminGrants.clear();
		m_publicGrant = null;
	}

	/**
	 * Get cache information
	 * @return Cache information as array of integer (null on error) :
	 * <ul>
	 *   <li>Cache size.</li>
	 *   <li>Effective cache size.</li>
	 *   <li>Cache hits.</li>
	 *   <li>Cache misses.</li>
	 *   <li>Cache gets.</li>
	 * </ul>
	 */
	public int[] getCacheInfo() {
		return getInterface().getCacheInfo(this);
	}

	/**
	 * Clear cache for a given user
	 * @param login User login
	 */
	public void clearCache(String login) {
		getInterface().clearCache(this, login);
		Preference.clearCache(this);
	}

	/**
	 * Clear cache for a given object
	 * @param object Object name
	 * @param instance Instance name
	 * @see GrantInterface#clearCache(Grant, String, String)
	 */
	public void clearCache(String object, String instance) {
		getInterface().clearCache(this, object, instance);
		Preference.clearCache(this);
	}

	/**
	 * Clear session cache
	 */
	public void clearCacheSession() {
		getInterface().clearCacheSession(this);
		Preference.clearCache(this);
	}

	/**
	 * Load log
	 */
	public void loadLogEvent() {
		getInterface().loadLogEvent(this);
	}

	/**
	 * Load disposition
	 * @param disp Disposition name
	 */
	public void loadDisposition(String disp) {
		getInterface().loadDisposition(this, disp);
	}

	/**
	 * Load shortcuts
	 */
	public void loadShortcuts() {
		getInterface().loadShortcuts(this);
	}

	/**
	 * Load web zones
	 */
	public void loadWebZones() {
		getInterface().loadWebZones(this);
	}

	/**
	 * Load list of resources
	 * @param obj Object name
	 * @param objId Object id
	 */
	public void loadResources(String obj, String objId) {
		getInterface().loadResources(this, obj, objId);
	}

	/**
	 * Prepare expression
	 * @param content Expression content
	 * @return Prepared expression
	 */
	@Override
	public String prepareExpression(String content) throws ScriptException {
		return prepareExpression(content, "\"", true, false);
	}

	/**
	 * Prepare expression
	 * @param content Expression content
	 * @param sep Separator
	 * @param inlineValues Values must be inlined
	 * @param front Called from front-end context
	 * @return Prepared expression
	 */
	@Override
	public String prepareExpression(String content, String sep, boolean inlineValues, boolean front) throws ScriptException {
		String cnt = super.prepareExpression(content, sep, inlineValues, front);
		// An empty result from the parent class is returned without any tag or URL processing.
		if (cnt.length()==0) return cnt;
		try{
			// Each pass looks for the next '[' after the previous one, in the text as it stands
			// after any replacement. A replaced tag's output is never searched again unless it
			// contains a '['. Tokens are split on ':' and each part is trimmed, so "[ date : -1 ]"
			// behaves like "[date:-1]".
			for(int i = cnt.indexOf('['); i >= 0 ; i = cnt.indexOf("[",i+1)) {
				int j=cnt.indexOf("]",i);
				// If a '[' has no closing ']', j is -1 and substring throws here, outside the
				// inner try. The outer catch then turns this into a ScriptException for the whole
				// call.
				String token = cnt.substring(i+1,j).trim();
				String[] spl=token.split(":");
				for (int k=0 ; k<spl.length ; k++) spl[k]=spl[k].trim();
				try{
					// Order matters here: "datetime" also starts with "date". It must be tested
					// before the date branch, or "[datetime:...]" would be taken as a date tag.
					if (token.toLowerCase().startsWith("datetime")) {
						long offset=0;
						if (spl.length>1) offset=Tool.parseLong(spl[1], 0L);
						// With inlineValues or front, the tag becomes the current value wrapped in
						// sep. Otherwise it becomes script text that computes the value when run.
						// For example, "[DATETIME:5]" gives either sep+value+sep or
						// "Tool.getCurrentDatetime(5)".
						cnt=cnt.substring(0,i)+(
							(inlineValues || front)
							?sep+Tool.getCurrentDateTime(offset)+sep
							:"Tool.getCurrentDatetime("+offset+")"
						)+cnt.substring(j+1,cnt.length());
					}
					else if ("now".equalsIgnoreCase(token) || token.toLowerCase().startsWith("date")) {
						// "now" is treated as a date, not a datetime. An offset that is not an
						// integer is ignored, and offset 0 is used.
						int offset=0;
						try{
							if (spl.length>1) offset=Integer.parseInt(spl[1]);
						}catch(Exception e){}
						cnt=cnt.substring(0,i)+(
							(inlineValues || front)
							?sep+Tool.getCurrentDate(offset)+sep
							:"Tool.getCurrentDate("+offset+")"
						)+cnt.substring(j+1,cnt.length());
					}
					else if (token.toLowerCase().startsWith("time")) {
						long offset=0;
						if (spl.length>1) offset=Tool.parseLong(spl[1], 0L);
						cnt=cnt.substring(0,i)+(
							(inlineValues || front)
							?sep+Tool.getCurrentTime(offset)+sep
							:"Tool.getCurrentTime("+offset+")"
						)+cnt.substring(j+1,cnt.length());
					} else if ("year".equalsIgnoreCase(token)){
						cnt=cnt.substring(0,i)+(
							(inlineValues || front)
							?sep+Tool.getCurrentYear()+sep
							:"Tool.getCurrentYear()"
						)+cnt.substring(j+1,cnt.length());
					} else if ("month".equalsIgnoreCase(token)){
						// Both forms keep the value from index 5 on, so the inlined text and the
						// generated script give the same result.
						cnt=cnt.substring(0,i)+(
							(inlineValues || front)
							?sep+Tool.getCurrentMonth().substring(5)+sep
							:"Tool.getCurrentMonth().substring(5)"
						)+cnt.substring(j+1,cnt.length());
					} else if ("week".equalsIgnoreCase(token)){
						cnt=cnt.substring(0,i)+(
							(inlineValues || front)
							?sep+Tool.getCurrentWeek().substring(5)+sep
							:"Tool.getCurrentWeek().substring(5)"
						)+cnt.substring(j+1,cnt.length());
					} else if (token.toLowerCase().startsWith("lov:") || token.toLowerCase().startsWith("listvalue:")){
						// A lov or listvalue tag needs both list and code, as in
						// "[LOV:LIST:CODE]". A missing part throws, the inner catch logs it, and
						// the tag is left as it was.
						String list=spl[1];
						String code=spl[2];
						cnt=cnt.substring(0,i)+(
							(inlineValues || front)
							?sep+CoreCache.getInstance().getListValue(getLang(), list, code)+sep
							:"CoreCache.getInstance().getListValue(grant.getLang(), \""+list+"\", \""+code+"\")"
						)+cnt.substring(j+1,cnt.length());
					} else if (token.toLowerCase().startsWith("text:")) {
						// Unlike the other tags, text is inlined only when inlineValues is set.
						// The front flag alone still produces the "grant.T(...)" call.
						String code=spl[1];
						cnt=cnt.substring(0,i)+(
							(inlineValues)
							?sep+T(code)+sep
							:"grant.T(\""+code+"\")"
						)+cnt.substring(j+1,cnt.length());
					} else if (token.toLowerCase().startsWith("object:")) {
						// Object tags always become script code, never a value.
						// "[object:Obj:inst]" uses the named instance, and "[object:Obj]" uses the
						// temporary instance.
						if (spl.length>2) {
							cnt=cnt.substring(0,i)+"grant.getObject(\""+spl[2]+"\", \""+spl[1]+"\")"+cnt.substring(j+1,cnt.length());
						} else { 
							cnt=cnt.substring(0,i)+"grant.getTmpObject(\""+spl[1]+"\")"+cnt.substring(j+1,cnt.length());
						}
					}
				}catch (Exception e){
					// A failure on one tag is only logged. The loop goes on with the next '[' and
					// the tag text is left in place.
					AppLog.log("ECORED0001", getClass(), "prepareExpression", "Error preparing expression: " + e.getMessage(), null, this);
				}
			}
			// URL preparation runs only after every bracket tag has been handled.
			return HTMLTool.prepareURLs(this, cnt);
		}
		catch(Exception e) {
			throw new ScriptException(e.getMessage());
		}
	}

	/**
	 * Prepare SQL (managed tags: [NOW], [NOW:n], [list:code])
	 * @param sql Filter
	 * @return String
	 */
	@Override
	public String prepareSQL(String sql) {
		// The parent class's preparation runs first, and the tag passes below work on its result.
		String s = super.prepareSQL(sql);
		if(Tool.isEmpty(s))
			return s;
		// Now tags
		int i = -1, k = 0;
		do {
			// Only "[now" and "[NOW" are matched, so mixed case such as "[Now]" is left alone.
			// When both forms exist, the one found first in the text is taken.
			int lo = s.indexOf("[now", k), up = s.indexOf("[NOW", k);
			i = lo < 0 ? up : (up < 0 ? lo : Math.min(lo, up));
			if(i >= 0) {
				int j = s.indexOf("]",i);
				String[] spl = s.substring(i+1,j).split(":");
				// "[NOW]" becomes the database current datetime. "[NOW:n]" becomes a database date
				// for today shifted by n days, such as -2 for two days ago. A non-numeric n counts
				// as 0.
				if(spl.length < 2)
					s = s.substring(0,i) + getDBNow() + s.substring(j+1,s.length());
				else {
					int dec = 0;
					try {
						dec = Integer.parseInt(spl[1]);
					} catch (Exception e) {}
					s = s.substring(0,i) + getDBToDate(Tool.shiftDays(Tool.getCurrentDate(), dec)) + s.substring(j+1,s.length());
				}
				// The search resumes after the start of the replaced tag, so a value that contains
				// '[' may be scanned again.
				k = i + 1;
			}
		}
		while(i >= 0);
		// List of values tags
		i = -1;
		k = 0;
		do {
			// This pass runs after the now pass, so every bracket still in the text is read as
			// "[list:code]". The code part after ':' must be present.
			i = s.indexOf("[",k);
			if(i >= 0) {
				int j = s.indexOf("]",i);
				String[] spl = s.substring(i+1,j).split(":");
				String liste = spl[0];
				String code = spl[1];
				String lsql = "select lov_value from m_lov where ";
				lsql += "lov_name='" + Tool.toSQL(liste) + "' and ";
				lsql += "lov_code='" + Tool.toSQL(code) + "' and ";
				// Try to find a translated value
				lsql += "lov_lang in ('" + Tool.toSQL(getLang()) + "', '" + "ANY" + "') and ";
				lsql += "lov_order_by>0";
				// The list value is escaped and put in single quotes, so it ends up as an SQL
				// string literal. A translated value for the grant language is looked up along
				// with the 'ANY' one.
				s = s.substring(0,i) + "'" + Tool.toSQL(simpleQuery(null, lsql)) + "'" + s.substring(j+1,s.length());
				k = i + 1;
			}
		}
		while(i >= 0);
		return s;
	}

	/**
	 * Clear list of values from cache
	 */
	public void clearListOfValuesCache() {
		getInterface().clearListOfValuesCache(this);
	}

	/**
	 * Clear list of values from cache
	 * @param name List name
	 */
	public void clearListOfValuesCache(String name) {
		getInterface().clearListOfValuesCache(this, name);
	}

	/**
	 * Load list of values in the cache
	 * @param lov {@link ListOfValues} object
	 * @param lang Language used
	 * @param name List name
	 * @return {@link ListOfValuesData}
	 */
	public ListOfValuesData loadListOfValues(ListOfValues lov, String lang, String name) {
		return getInterface().loadListOfValues(this, lov, lang, name);
	}

	/**
	 * Get list of values in the cache
	 * @param name List name
	 * @return {@link ListOfValues} object
	 */
	public ListOfValues getListOfValues(String name){
		return new ListOfValues(this, name);
	}

	/**
	 * Get languages codes (all declared in the LANG list of values)
	 * @return Language codes
	 */
	public String[] getLangsCodes() {
		List<String> langs = getListOfValues("LANG").getCodes("LANG");
		return langs.toArray(new String[langs.size()]);
	}

	/**
	 * Get languages values (all declared in the LANG list of values)
	 * @return Language values
	 */
	public String[] getLangsValues() {
		List<String> langs = getListOfValues("LANG").getValues("LANG");
		return langs.toArray(new String[langs.size()]);
	}

	/**
	 * Get the translated value of a list of values element
	 * @param name List name
	 * @param code Element code
	 * @return Element value
	 */
	public String getListOfValuesValue(String name, String code){
		return getListOfValues(name).getValue(name, code);
	}

	/**
	 * Get the ISO 639-1 value of a lang code
	 * @param lang Language
	 */
	public String getLang_ISO_639_1(String lang) {
		if(getData() == null)
			return null;
		// The value is cached in the grant data on the first call and returned unchanged
		// afterwards.
		if(getData().m_lang_iso_639_1 == null)
			getData().m_lang_iso_639_1 = getListOfValuesValue("LANG_ISO_639_1", lang);
		return getData().m_lang_iso_639_1;
	}

	/**
	 * Get the ISO 639-1 value of the active lang code
	 */
	public String getLang_ISO_639_1() {
		return getLang_ISO_639_1(getLang());
	}

	/**
	 * Get endpoint
	 */
	public int getEndpoint() {
		// A grant with no data reports endpoint 0, which matches none of the endpoint checks
		// below.
		return getData() == null ? 0 : getData().m_endpoint;
	}

	/**
	 * Check if the grant is issued from the UI
	 */
	public boolean isUIEndpoint() {
		return getEndpoint() == 1;
	}

	/**
	 * Check if the grant is issued from the API
	 */
	public boolean isAPIEndpoint() {
		return getEndpoint() == 4;
	}

	/**
	 * Check if the grant is issued from the I/O endpoint
	 */
	public boolean isIOEndpoint() {
		return getEndpoint() == 5;
	}

	/**
	 * Check if the grant is issued from the Git endpoint
	 */
	public boolean isGitEndpoint() {
		return getEndpoint() == 6;
	}

	/**
	 * Load list of values in the cache
	 * @param lov {@link ListOfValues} object
	 * @param name List name
	 * @param datasource JNDI or other datasource identifier (null for default database)
	 * @param sql SQL query
	 * @return {@link ListOfValuesData}
	 */
	public ListOfValuesData loadListOfValues(ListOfValues lov, String name, String datasource, String sql) {
		return getInterface().loadListOfValues(this, lov, name, datasource, sql);
	}

	/**
	 * Get an anonymous list of values using a SQL query ("CODE|VALUE" format expected)
	 * @param name List name to be used in the object field list of values
	 * @param sql SQL query (select some row_id, some_code||'|'||some_value from some_table where some_filter)
	 * @return {@link ListOfValues} object
	 */
	public ListOfValues getListOfValues(String name, String sql){
		return new ListOfValues(this, name, null, sql);
	}

	/**
	 * Get an anonymous list of values using a SQL query ("CODE|VALUE" format expected)
	 * @param name List name to be used in the object field list of values
	 * @param datasource JNDI or other datasource identifier (null for default database)
	 * @param sql SQL query (select row_id, code||'|'||value from table)
	 * @return {@link ListOfValues} object
	 */
	public ListOfValues getListOfValues(String name, String datasource, String sql){
		return new ListOfValues(this, name, datasource, sql);
	}

	/**
	 * Get the code of a list of values element
	 * @param name List name
	 * @param value Element value
	 * @param lang Language
	 * @return Element code
	 */
	public String getListOfValuesCode(String name, String value, String lang) {
		return getInterface().getListOfValuesCode(this, name, value, lang);
	}

	/**
	 * Get the links from any {@link ObjectField} from the {@link ObjectFieldList} to the code-value list
	 * @param obj Object
	 * @param flist Field list
	 * @return The code (keys) of the field in the list of values and the {@link ObjectFieldList.ListLink} in the list (values)
	 */
	public Map<String, ObjectFieldList.ListLink> getLinkedListsOfValues(ObjectDB obj, ObjectFieldList flist) {
		return getInterface().getLinkedListsOfValues(this, obj, flist);
	}

	/**
	 * Register a meta-object field
	 * @param object Name of the {@link ObjectDB} object as a meta-object
	 * @param input Name of the field used in the meta-object
	 */
	public void registerMetaObjectField(String object, String input) {
		if(!Tool.isEmpty(object) && !Tool.isEmpty(input)) {
			if (getData().m_metaobj_fields==null) {
				getData().m_metaobj_fields=new ArrayList<String>();
			}
            // Keys are stored as "object:input", interned and without duplicates.
            // updateMetaObjects later splits them on ':'.
            String key = object + ":" + input;
            key = StringIntern.getValue(key);
            if (!getData().m_metaobj_fields.contains(key))
            	getData().m_metaobj_fields.add(key);
		}
	}

	/**
	 * Get the meta-object fields
	 * @return list of fields
	 */
	public List<String> getMetaObjectFields() { 
		return getData().m_metaobj_fields;
	}

	/**
	 * Update the meta-objects declared in the session when a link to any object has been deleted, updated or just modified
	 * @param oldObject Name of the previous linked {@link ObjectDB} object
	 * @param oldRowId Previous {@link ObjectDB} object row ID
	 * @param newObject Name of the new linked {@link ObjectDB} object (null if value deleted or just modified)
	 * @param newRowId New {@link ObjectDB} object row ID (null if value deleted or just modified)
	 * @param deleted Value deleted
	 * @param checkOnly Check only remote objects
	 * @return List of generated messages if any
	 * @see #registerMetaObjectField(String, String)
	 */
	public List<String> updateMetaObjects(String oldObject, String oldRowId, String newObject, String newRowId, boolean deleted, boolean checkOnly) {
		// No meta-object registered
		if(getData().m_metaobj_fields == null)
			return null;
		// Built context
		boolean nameChanged = !Tool.isEmpty(oldObject) && !Tool.isEmpty(newObject) && !oldObject.equals(newObject);
		// Nothing to do unless something was deleted, the object name changed, or the row ID
		// changed.
		if (!deleted && !nameChanged && (oldRowId == null || oldRowId.equals(newRowId)))
			return null;
		ArrayList<String> err = new ArrayList<String>();
		// Meta-object values have the form "object:rowid". After a rename, "Old:%" is used as a
		// filter that matches every row of the old object. The new key keeps only "New:", and the
		// old row ID is appended later.
		String oldKey = oldObject + ":" + (nameChanged ? "%" : oldRowId);
		String newKey = newObject + ":" + (nameChanged ? "" : newRowId);
		// Now update all meta-object records
		for(int i = 0; i < getData().m_metaobj_fields.size(); i++) {
			String[] mo = getData().m_metaobj_fields.get(i).split("[:]");
			if(mo.length != 2)
				continue;
			String moName = mo[0], moInput = mo[1];
			ObjectDB meta = null;
			// Full access is granted for the duration of the update, and the finally block
			// restores the previous rights.
			boolean[] oldAccess = changeAccess(moName, true, true, true, true);
			try {
				// Locking the shared "mo_" instance keeps filters, values and saves of this loop
				// from interleaving with other users of it.
				synchronized (meta = getObject("mo_" + moName, moName)) {
					ObjectField mfield = meta.getInput(moInput, false);
					if(mfield == null) continue;
					List<String> limited = mfield.getMetaObjectList();
					// A field limited to a list of objects is skipped when the old object is not
					// one of them.
					if(limited != null && !limited.contains(oldObject)) continue;

					ArrayList<ObjectField> hosts = null;
					if(nameChanged) {
						hosts = new ArrayList<ObjectField>(2);
						hosts.add(mfield);
						hosts.add(meta.getRowIdField());
					}

					meta.resetFilters();
					mfield.setFilter(oldKey);
					List<String[]> v = meta.search();

					for(int j = 0; (v != null ) && (j < v.size()); j++) {
						meta.setValues(v.get(j));
						if(nameChanged && !checkOnly) {
							String[] m = mfield.getValue().split("[:]"); // m[0] should be equal to oldObject
							if(m != null && m.length == 2) {
								// For example, "Old:123" becomes "New:123". The row ID is kept and
								// only the object name changes.
								mfield.setValue(newKey + m[1]);
								update("update " + meta.getDBName() + " set " + mfield.getDBName() + "=? where " + meta.getRowIdField().getDBName() + "=?", hosts);
							}
						}
						else if(deleted) {
							// The record being deleted is never processed as a reference to
							// itself.
							if(!oldObject.equals(meta.getName()) || !oldRowId.equals(meta.getRowId())) {
								String c = simpleQuery("select obf_cascad from m_objfield where obf_object_id=" + meta.getId() + " and obf_field_id=" + mfield.getId());

								// With no cascade code stored, or with code 'Z', a required field
								// cascades the delete ('C') and an optional one is cleared ('N').
								char cascad = Tool.isEmpty(c) ? mfield.isRequired() ? 'C' : 'N' : c.charAt(0);
								if(cascad == 'Z') cascad = mfield.isRequired() ? 'C' : 'N';
								// Restrict and required-field errors are collected without
								// duplicates and returned to the caller. With checkOnly, nothing
								// is deleted or saved.
								if(cascad == 'R') { // restrict
									String error = "ERR_REF:" + meta.getDisplay();
									if (!err.contains(error))
										err.add(error);
								}
								else if(cascad == 'C' && !checkOnly)  // delete records
									meta.delete();
								else if(cascad == 'N' && mfield.isRequired()) {
									String error = "ERR_REQREF:" + meta.getDisplay();
									if (!err.contains(error))
										err.add(error);
								} else if(cascad == 'N' && !mfield.isRequired() && !checkOnly) {
									// The reference is cleared, and the record is saved only if it
									// then validates without errors.
									mfield.setValue("");
									List<String> errors = Message.getErrors(meta.validate());
									if(Tool.isEmpty(errors)) meta.save();
								}
							}
						} else if(!checkOnly && !mfield.getValue().equals(newKey)) {
							mfield.setValue(newKey);
							List<String> errors = Message.getErrors(meta.validate());
							if(Tool.isEmpty(errors)) meta.save();
						}
					}
				}
			}
			catch(Exception e) {
				AppLog.error(getClass(), "updateMetaObjects", "Unable to update the meta-object: " + moName + "." + moInput, e, this);
			} finally {
				changeAccess(moName, oldAccess);
			}
		}
		// The result is null rather than an empty list when there are no errors.
		return !err.isEmpty() ? err : null;
	}

	/**
	 * Check if the cron is running
	 */
	public boolean isCronStarted() {
		return getInterface().isCronStarted();
	}

	/**
	 * Start the cron, lock if specified.
	 * @param lock Lock
	 * @return boolean
	 */
	public boolean startCron(boolean lock) {
		return getInterface().startCron(lock);
	}

	/**
	 * Stop the cron, unlock if specified.
	 * @param unlock Unlock
	 * @return boolean
	 */
	public boolean stopCron(boolean unlock) {
		return getInterface().stopCron(unlock);
	}

	/**
	 * Get view
	 * @param name View name
	 * @return view
	 */
	public View getView(String name) {
		return getInterface().getView(name);
	}

	/**
	 * Set scope
	 * @param view View name
	 * @return True if done
	 */
	public boolean changeScope(String view) {
		return getInterface().changeScope(this, view);
	}

	/**
	 * Get user system parameter
	 * @param login User login
	 * @param param Parameter code
	 * @return Parameter value
	 */
	public String getUserSystemParam(String login, String param){
		return CoreCache.getInstance().getUserParameter(login, param);
	}

	/**
	 * Set user system parameter
	 * @param login User login
	 * @param param Parameter code
	 * @param value Value (if null, parameter is deleted)
	 * @param resetCache Reset user related cache
	 */
	public void setUserSystemParam(String login, String param, String value, boolean resetCache) {
		if(Tool.isEmpty(login) || Tool.isEmpty(param)) return;

		Grant g = getSystemAdmin();
		// Nothing happens unless the system admin may access UserSysParam.
		if(!g.accessObject("UserSysParam")) return;

		synchronized(this) {
			String userId = GroupDB.getUserId(login);
			if(Tool.isEmpty(userId)) return;
			String paramId = g.getParameterId(param);
			// A parameter missing from the system list is first created with the value "empty", so
			// the user record has an ID to point to.
			if(Tool.isEmpty(paramId))
				paramId = g.setSystemParam(param, "empty");

			// Create, read, update and delete rights are opened here. The finally block below restores the
			// previous rights.
			boolean[] b = changeAccess("UserSysParam", true, true, true, true);

			try {
				ObjectDB usp = getTmpObject("UserSysParam");
				synchronized(usp) {
					usp.resetFilters();
					usp.setFieldFilter("usp_user_id", userId);
					usp.setFieldFilter("usp_param_id", paramId);
					// Only the first matching record is used: a null value deletes it, and any
					// other value updates it.
					List<String[]> v = usp.search();

					// Update existing record
					if(v.size() > 0) {
						usp.setValues(v.get(0));
						if(value == null)
							usp.delete();
						else {
							usp.setFieldValue("usp_value", value);
							usp.save(); // FIXME: error messages are dismissed
						}
					}

					// Create new record
					else {
						usp.resetValues(true, ObjectField.DEFAULT_ROW_ID);
						usp.setFieldValue("usp_user_id", userId);
						usp.setFieldValue("usp_user_id.usr_login", login);
						usp.setFieldValue("usp_param_id", paramId);
						usp.setFieldValue("usp_param_id.sys_code", param);
						usp.setFieldValue("row_module_id", GroupDB.getUserModuleId(login));
						usp.setFieldValue("usp_value", value);
						usp.save(); // FIXME: error messages are dismissed
					}
				}
			}
			catch(Exception e) {
				// Any failure here is only logged as a warning, and access rights are still
				// restored in finally.
				AppLog.warning(getClass(), "setUserSystemParam", "UserSysParam unknown", null, null);
			}
			finally {
				changeAccess("UserSysParam", b);
			}

		}

		// Reset user related cache if needed
		if(resetCache)
			getSystemAdmin().clearCache(login);
	}

	/**
	 * Delete user system parameter
	 * @param login User login
	 * @param param Parameter code
	 * @param resetCache Reset user related cache
	 */
	public void removeUserSystemParam(String login, String param, boolean resetCache) {
		if(Tool.isEmpty(login) || Tool.isEmpty(param)) return;

		synchronized(this) {
			String userId = GroupDB.getUserId(login);
			if(Tool.isEmpty(userId)) return;
			String paramId = SystemParameters.getSystemParamId(param);
			if(Tool.isEmpty(paramId)) return;

			// There is no catch here: a failure propagates to the caller after the previous access
			// rights are restored.
			boolean[] b = changeAccess("UserSysParam", true, true, true, true);
			try {
				ObjectDB usp = getTmpObject("UserSysParam");
				usp.resetFilters();
				usp.setFieldFilter("usp_user_id", userId);
				usp.setFieldFilter("usp_param_id", paramId);
				List<String[]> v = usp.search();
				if(!v.isEmpty()) {
					usp.setValues(v.get(0));
					usp.delete();
				}
			} finally {
				changeAccess("UserSysParam", b);
			}
		}

		// Reset user related cache if needed
		if(resetCache)
			getSystemAdmin().clearCache(login);
	}

	/**
	 * Enable/disable responsibility
	 * @param login User login
	 * @param group Group
	 * @param enabled Enabled
	 * @param resetCache Reset user related cache
	 */
	public void setRespEnable(String login, String group, boolean enabled, boolean resetCache) {
		if(Tool.isEmpty(login) || Tool.isEmpty(group)) return;

		String userId = GroupDB.getUserId(login);
		if(Tool.isEmpty(userId)) return;
		String groupId = GroupDB.getGroupId(group);
		if(Tool.isEmpty(groupId)) return;

		// System and designer users can never have the admin group disabled.
		if(GroupDB.isSystemUser(login) && group.equals(Globals.getAdminGroup())) return;
		if(GroupDB.isDesignerUser(login) && group.equals(Globals.getAdminGroup())) return;

		// Disabling sets the end date to yesterday, and enabling clears it.
		String end= enabled ? "" : Tool.shiftDays(Tool.getCurrentDate(), -1);
		List<ObjectField> h = new ArrayList<ObjectField>();
		h.add(new ObjectField(4, end));
		update("update m_resp set rsp_end_dt=? where rsp_login_id="+userId+" and rsp_group_id="+groupId, h);

		// Reset user related cache if needed
		if(resetCache)
			getSystemAdmin().clearCache(login);
	}

	/**
	 * Get list preferences
	 * @param object Object name
	 * @return Preferences
	 */
	public Preference getPreferenceList(String object) {
		return new Preference(object, "LIST_PREFS", this);
	}

	/**
	 * Store list preferences
	 * @param object Object name
	 * @param data Preferences
	 */
	public void setPreferenceList(String object, String data) {
		Preference p = new Preference(object, "LIST_PREFS", data, this);
		// The data "_restore" is passed on to store as the restore flag.
		p.store(this, "_restore".equals(data));
	}

	/**
	 * Get search preferences
	 * @param object Object name
	 * @return Preferences
	 */
	public Preference getPreferenceSearch(String object) {
		return new Preference(object, "SEARCH_PREFS", this);
	}

	/**
	 * Store search preferences
	 * @param object Object name
	 * @param data Preferences
	 */
	public void setPreferenceSearch(String object, String data) {
		Preference p = new Preference(object, "SEARCH_PREFS", data, this);
		p.store(this, "_restore".equals(data));
	}

	/**
	 * Get action preferences
	 * @param object Object name
	 * @return Preferences
	 */
	public Preference getPreferenceAction(String object) {
		return new Preference(object, "ACTION_PREFS", this);
	}

	/**
	 * Store action preferences
	 * @param object Object name
	 * @param data Preferences
	 */
	public void setPreferenceAction(String object, String data) {
		Preference p = new Preference(object, "ACTION_PREFS", data, this);
		p.store(this, "_restore".equals(data));
	}

	/**
	 * Get extra preference
	 * @return Preferences
	 */
	public Preference getPreferenceExtra() {
		String view = getHome() != null ? getHome().getName() : null;
		return new Preference(view, "EXTRA_PREFS", this);
	}

	/**
	 * Store extra preference
	 * @param data Preference
	 */
	public void setPreferenceExtra(String data) {
		String view = getHome() != null ? getHome().getName() : null;
		// Without a home view there is nothing to key the preference on, so nothing is stored.
		if (view!=null){
			Preference p = new Preference(view, "EXTRA_PREFS", data, this);
			p.store(this, "_restore".equals(data));
		}
	}

	/**
	 * Get shortcut preference
	 * @return Preferences
	 */
	public Preference getPreferenceShortcut() {
		return new Preference("HEADER", "SHORTCUT_PREFS", this);
	}

	/**
	 * Store preference (does nothing)
	 * @param param Parameter
	 * @param object Target
	 * @param data Preferences
	 * @deprecated use {@link Preference}'s <code>store()</code> method
	 */
	@Deprecated
	public void setPreference(String param, String object, String data) {
		AppLog.deprecation(getClass(), "setPreference", "Preference.store", true);
	}

	/**
	 * Begin transaction
	 * @see #beginTransaction(String)
	 */
	public final void beginTransaction() {
		beginTransaction(null);
	}

	/**
	 * Begin transaction
	 * <b>Be sure to release the connection with commitTransaction() or rollbackTransaction()!</b>
	 * @param datasource Datasource to use (may be null for default - or same - one)
	 */
	public void beginTransaction(String datasource) {
		getInterface().beginTransaction(datasource);
	}

	/**
	 * Commit transaction
	 * <b>Be sure to call beginTransaction() before</b>
	 */
	public final void commitTransaction() {
		commitTransaction(null);
	}

	/**
	 * Commit transaction
	 * <b>Be sure to call beginTransaction() before</b>
	 */
	public void commitTransaction(String datasource) {
		getInterface().commitTransaction(datasource);
	}

	/**
	 * Rollback transaction
	 * <b>Be sure to call beginTransaction() before</b>
	 */
	public void rollbackTransaction() {
		rollbackTransaction(null);
	}

	/**
	 * Rollback transaction
	 * <b>Be sure to call beginTransaction() before</b>
	 */
	public void rollbackTransaction(String datasource) {
		getInterface().rollbackTransaction(datasource);
	}

	/**
	 * Add a responsibility.
	 * @param userId User row ID (not login)
	 * @param groupName Group name
	 * @param startDate Start date (defaults to today if null)
	 * @param endDate End date (none if null)
	 * @param active Active responsibility
	 * @param module Module name
	 * @return boolean
	 */
	public static boolean addResponsibility(String userId, String groupName, String startDate, String endDate, boolean active, String module) {
		if(Tool.isEmpty(userId))
			return false;

		String groupId = GroupDB.getGroupId(groupName);
		if(Tool.isEmpty(groupId)) return false;

		String moduleId = GroupDB.getModuleId(module);
		if(Tool.isEmpty(moduleId)) return false;

		ObjectDB rsp = getSystemAdmin().getTmpObject("Responsability");
		// The temporary Responsability instance belongs to the shared system admin grant, so it is
		// locked while values are set and saved.
		synchronized(rsp) {
			rsp.resetValues(true, ObjectField.DEFAULT_ROW_ID);
			rsp.setFieldValue("rsp_login_id", userId);
			rsp.setFieldValue("rsp_group_id", groupId);
			rsp.setFieldValue("rsp_start_dt", startDate == null ? Tool.getCurrentDate() : startDate);
			rsp.setFieldValue("rsp_end_dt",   endDate == null ? "" : endDate);
			rsp.setFieldValue("rsp_activ", active);
			rsp.setFieldValue("row_module_id", moduleId);

			// Any validation error, unknown group, unknown module or empty user ID returns false
			// without saving.
			List<String> err = Message.getErrors(rsp.validate());
			if(Tool.isEmpty(err)) {
				String ret = rsp.save();
				return !Message.isError(ret);
			}
			return false;
		}
	}

	/**
	 * Add a responsibility to the grant user.
	 * @param groupName Group name
	 * @param startDate Start date (defaults to today if null)
	 * @param endDate End date (none if null)
	 * @param active Active responsibility
	 * @param module Module name
	 * @return boolean
	 */
	public boolean addResponsibility(String groupName, String startDate, String endDate, boolean active, String module) {
		return addResponsibility(getUserUniqueId(), groupName, startDate, endDate, active, module);
	}

	/**
	 * Remove all responsibilities of a user on a group.
	 * @param userId User row ID (not login)
	 * @param groupName Group name
	 * @return boolean
	 */
	public static boolean removeResponsibility(String userId, String groupName) {
		if(Tool.isEmpty(userId))
			return false;

		String groupId = GroupDB.getGroupId(groupName);
		if(Tool.isEmpty(groupId)) return false;

		ObjectDB rsp = getSystemAdmin().getTmpObject("Responsability");
		synchronized(rsp) {
			rsp.resetFilters();
			rsp.setFieldFilter("rsp_login_id", userId);
			rsp.setFieldFilter("rsp_group_id", groupId);
			List<String[]> v = rsp.search();
			// Deletion stops at the first error and returns false. Earlier deletions are not
			// undone. If nothing matches, the result is true.
			for(int i = 0; i < v.size(); i++) {
				rsp.setValues(v.get(i));
				String ret = rsp.delete();
				if(Message.isError(ret))
					return false;
			}
			return true;
		}
	}

	/**
	 * Remove all responsibilities of the grant user on a group.
	 * @param groupName Group name
	 * @return boolean
	 */
	public boolean removeResponsibility(String groupName) {
		return removeResponsibility(getUserUniqueId(), groupName);
	}

	/**
	 * Change the access password
	 * @param login User login
	 * @param password New password (if none a random new password is generated)
	 * @param forceChange Force user to change its password at next login
	 * @return Password (useful if generated)
	 */
	public String changePassword(String login, String password, boolean forceChange) {
		// An empty login means the grant's own user, and an empty password is replaced by a random
		// 8-character one.
		if(Tool.isEmpty(login))
			login = getLogin();

		if(Tool.isEmpty(password))
			password = getRandomPassword(8);

		// The password hook runs on the clear password before it is hashed.
		ScriptedGrantHooks.validatePassword(this, password);

		String pwd = HashPassword.hash(password, getHashAlgorithm(), getHashEncoding());
		ArrayList<ObjectField> hosts = new ArrayList<ObjectField>();
		hosts.add(new ObjectField(3, pwd));
		hosts.add(new ObjectField(3, login));
		update("update m_user set usr_password=? where usr_login=?", hosts);
		if(forceChange)
			setUserSystemParam(login, "FORCE_CHANGE_PASSWORD", "yes", true);
		else
			removeUserSystemParam(login, "FORCE_CHANGE_PASSWORD", true);
		if(login.equals(getLogin()))
			setPassword(pwd);
		// The clear password is returned so that a generated one can be passed on.
		return password;
	}

	/**
	 * Check if the grant is responsive
	 */
	public boolean isResponsive() {
		return isMobile();
	}

	/**
	 * Check if the grant client is a mobile
	 */
	public boolean isMobile() {
		// The "MOBILE" session attribute must be a String, or this cast fails.
		return Tool.isTrue((String)getSessionAttribute("MOBILE", ""));
	}

	/**
	 * Get user agent
	 */
	public String getUserAgent() {
		return (String)getSessionAttribute("USER_AGENT", "");
	}

	/**
	 * Get picture URL
	 * @return string
	 */
	public String getPictureURL() {
		DocumentDB p = getPicture();
		return Tool.isEmpty(p) ? null : p.getURL("inline");
	}

	/**
	 * Get picture thumbnail URL
	 * @return string
	 */
	public String getPictureThumbnailURL() {
		DocumentDB p = getPicture();
		return Tool.isEmpty(p) ? null : p.getThumbnailURL("inline");
	}


	/**
	 * Get navigator
	 */
	public Navigator getNavigator() {
		return m_session==null ? null : (Navigator) m_session.getAttribute("theNav");
	}

	/**
	 * Set direct scope handling, and return home URL if home requested
	 * Warning: this function do not initialize the navigator, which have to be done after setDirectScope
	 * @param url Initial URL
 	 * @param scope Scope parameter value
 	 * @param mobile Mobile parameter value (Boolean), so that we can know if it has to be set or not
 	 * @return String
	 */
	public String setDirectScope(String url, String scope, Boolean mobile) {

		if (Tool.isEmpty(url)) { // No home URL specified
			url = HTMLTool.getHomeURL();
		}

		// Define default disposition if not already done
		String currentDisp = getParameter("DEFAULT_DISPOSITION","");
		if(Tool.isEmpty(currentDisp))
			setParameter("DEFAULT_DISPOSITION", getDisposition());

		// Define mobile disposition
		String mobileDisp = getParameter("MOBILE_DISPOSITION","");
		// A configured mobile disposition that is not in the cache is dropped.
		if(!Tool.isEmpty(mobileDisp))
			if(CoreCache.getInstance().getDisposition(mobileDisp) == null)
				mobileDisp = null;

		if(Tool.isEmpty(mobileDisp)) {
			// The fallback is "responsive" only when that disposition exists, and the result is
			// stored even if it is null.
			if(CoreCache.getInstance().getDisposition("responsive") != null)
				mobileDisp = "responsive";

			setParameter("MOBILE_DISPOSITION", mobileDisp);
		}

		List<String> homes = getHomePages();

		// Scope parameter
		if( !Tool.isEmpty(scope) && !Tool.isEmpty(homes) ) {

			String grantedScope = getParameter("SCOPE");
			// "all" redirects to the scope list, and "reset" clears the scope. A scope marked
			// NOT_GRANTED is removed and leads to the error page. Any other name is applied only
			// if it is one of the grant's home pages.
			if ( "all".equalsIgnoreCase(scope) ) { // If scope is equal to all
				url = HTMLTool.getScopesURL(null); // Redirect it to getScopesURL to list all available scopes
			} else if ("reset".equalsIgnoreCase(scope) ) { // It is reset
				changeScope(null); // So reset the scope and continue
			} else if ( "NOT_GRANTED".equals(grantedScope) ) { // Else if the scope is not granted
				removeParameter("SCOPE"); // Remove the parameter for further redirections
				url = HTMLTool.getErrorURL("NOT_GRANTED", scope); // Redirect to the error page with the message
			} else if (!scope.equals(grantedScope)) { // If  a new scope is required by name
				for (int i = 0; i < homes.size(); i++){ // Look for the view
					if (scope.equals(homes.get(i))){
						changeScope(scope); // Change the scope to display
					}
				}
			}
		}

		// Mobile parameter
		if (mobile != null) {
			boolean requestMobile = mobile.booleanValue();
			// Switching to mobile happens only from the "default" disposition. Switching back
			// happens only from the mobile one, and then the system admin's disposition is
			// reloaded with its resources.
			if (requestMobile && "default".equals(getDisposition())) { // Switch to mobile while the default disposition is still set
				loadDisposition(mobileDisp); // Toggle the mobile disposition
				loadResources(null, null); // Reload resources for the mobile disposition
			} else if (!requestMobile && getDisposition().equals(mobileDisp)) { // Disable mobile while using the mobile disposition
				loadDisposition(getSystemAdmin().getDisposition()); // Toggle the default disposition
				loadResources(null, null); // Reload default resources
			}
		}
        return url;
	}

	/**
	 * Transform instance to a JSON representation
	 * @return JSONObject
	 */
	@Override
	public JSONObject toJSONObject(boolean resps, boolean sysparams) {
		// The parent JSON gets this grant's endpoint and session ID added.
		return super.toJSONObject(resps, sysparams)
				.put("endpoint", getEndpoint())
				.put("sessionid", getSessionId());
	}
}
