package com.lanvono.util;

import com.lanvono.bpm.ProcessusDirect;
import com.lanvono.bpm.ProcessusEJB;
import com.lanvono.bpm.ProcessusInterface;
import com.lanvono.util.engine.CoreCache;
import com.lanvono.util.exceptions.ScriptException;
import com.lanvono.util.tools.HashPassword;
import com.lanvono.util.tools.IndexCore;
import com.lanvono.util.tools.StringIntern;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Session context
 */
public abstract class GrantCore implements Serializable, CacheInterface
{
	/**
	 * Per-session context whose state lives in a GrantData holder. Most accessors dereference data
	 * without a null check, so newData, setData or setSessionId must run before them.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Create function code
	 */
	public static final char FUNCTION_CREATE='C';

	/**
	 * Read function code
	 */
	public static final char FUNCTION_READ='L';

	/**
	 * Update function code
	 */
	public static final char FUNCTION_UPDATE='M';

	/**
	 * Delete function code
	 */
	public static final char FUNCTION_DELETE='S';

	/**
	 * Action function code
	 */
	public static final char FUNCTION_ACTION='A';

	/**
	 * View function code
	 */
	public static final char FUNCTION_VIEW='V';

	/**
	 * User status code: inactive
	 */
	public static final int STATUS_INACTIVE=0;

	/**
	 * User status code: active
	 */
	public static final int STATUS_ACTIVE=1;

	/**
	 * User status code: pending
	 */
	public static final int STATUS_PENDING=2;

	/**
	 * User status code: web services
	 */
	public static final int STATUS_WEBSERVICES=3;
	
	// Grant data
	private GrantData data;
	
	/**
	 * Get grant's internal data
	 * @return grant's internal data
	 */
	public GrantData getData() {
		return data;
	}
	
	/**
	 * Set grant's internal data
	 * @param data grant's internal data
	 */
	public void setData(GrantData data) {
		this.data=data;
	}
	
	/**
	 * Set empty grant's internal data
	 */
	public void newData() {
		this.data=new GrantData();
	}

	// Interfaces
	protected transient ObjectInterface m_objectInterface=null;
	/**
	 * These interfaces are transient, so a deserialized grant has them null until setInterfaces
	 * runs again.
	 */
	protected transient GrantInterface m_grantInterface=null;
	protected transient ProcessusInterface m_processInterface=null;

	/**
	 * System administrator user sesion identifier
	 */
	public static final String SYSTEM_ADMIN_SESSION="_SYSTEM_ADMIN_SESSION_";

	/**
	 * Public user sesion identifier
	 */
	public static final String SYSTEM_PUBLIC_SESSION="_SYSTEM_PUBLIC_SESSION_";

	/**
	 * IO session prefix
	 */
	public static final String IO_SESSION_PREFIX="IO_SESSION_";

	/**
	 * Set interfaces
	 * <p>
	 * <b>Warning</b>: For internal use only
	 * @param m_grantInterface grant interface
	 * @param m_objectInterface object interface
	 * @param m_processInterface process interface
	 */
	public void setInterfaces(GrantInterface m_grantInterface, ObjectInterface m_objectInterface, ProcessusInterface m_processInterface)
	{
		this.m_grantInterface=m_grantInterface;
		this.m_objectInterface=m_objectInterface;
		this.m_processInterface=m_processInterface;
	}

	/**
	 * Set interfaces
	 * <p>
	 * <b>Warning</b>: For internal use only
	 * @param interfaceType interface type
	 */
	public void setInterfaces(Globals.InterfaceType interfaceType)
	{
		try {
			switch (interfaceType)
			{
				// EJB and DIRECT each set all three interfaces together. Any other type leaves the
				// current interfaces as they are.
				case EJB: setInterfaces(new GrantEJB(),new ObjectEJB(),new ProcessusEJB()); break;
				case DIRECT: setInterfaces(new GrantDirect(),new ObjectDirect(),new ProcessusDirect()); break;
				default: break;
			}
		} catch(Exception e) {
			// Instantiation failures are logged as fatal and not rethrown, so the interfaces may
			// remain null afterwards.
			AppLog.fatal(getClass(),"Integration","Unable to instantiate context class",e,null);
		}
	}

	/**
	 * Get object interface
	 * <p>
	 * <b>Warning</b>: cast to {@link ObjectEJB} or {@link ObjectDirect} if needed
	 * @return object interface
	 */
	public ObjectInterface getObjectInterface()
	{
		return m_objectInterface;
	}

	/**
	 * Get grant interface
	 * <p>
	 * <b>Warning</b>: cast to {@link GrantEJB} or {@link GrantDirect} if needed
	 * @return grant interface
	 */
	public GrantInterface getGrantInterface()
	{
		return m_grantInterface;
	}

	/**
	 * Get process interface
	 * <p>
	 * <b>Warning</b>: cast to {@link ProcessusEJB} or {@link ProcessusDirect} if needed
	 * @return process interface
	 */
	public ProcessusInterface getProcessInterface()
	{
		return m_processInterface;
	}

	/**
	 * Set session identifier
	 * @param id session identifier
	 */
	public void setSessionId(String id)
	{
		// This is the only setter that creates the data holder when it is missing. The others
		// throw NullPointerException when data is null.
		if (this.data==null) this.data=new GrantData();
		this.data.m_sessionId=id;
	}

	/**
	 * Get session identifier
	 * @return session identifier
	 */
	public String getSessionId()
	{
		return this.data.m_sessionId;
	}

	/**
	 * Get the script interpreter engine name
	 * @return the script interpreter engine name
	 */
	public String getScriptInterpreterEngineName() {
		return getScriptInterpreter().getEngineName();
	}
	
	/**
	 * Get the script interpreter 
	 * @return the script interpreter 
	 */
	public ScriptInterpreter getScriptInterpreter() {
		// The interpreter is created lazily. Because the field is transient, a deserialized grant
		// builds a fresh Rhino interpreter on first use.
		if (m_scriptInterpreter==null)
			m_scriptInterpreter=new RhinoScriptInterpreter(this);
		return m_scriptInterpreter;
	}
	
	// Expression script interpreter
	protected transient ScriptInterpreter m_scriptInterpreter=null;

	/**
	 * Prepare an expression (with quotes, and use of included values)
	 * @param content expression to prepare
	 * @return prepared expression (with parameters substitution)
	 * @throws ScriptException on preparation error
	 */
	public String prepareExpression(String content) throws ScriptException
	{
		// Default preparation uses double quotes as the string separator, inlines values and is
		// not in frontend mode.
		return prepareExpression(content,"\"",true,false);
	}

	/**
	 * Prepare an expression
	 * @param content expression to prepare
	 * @param sep string separator (mainly to prepare Javascript strings with double or single quotes)
	 * @param inlineValues flag to inline values
	 * @param front frontend flag (used for values inlining, to use only the given separator)
	 * @return prepared expression (with parameters substitution)
	 * @throws ScriptException on preparation error
	 */
	public String prepareExpression(String content, String sep, boolean inlineValues, boolean front) throws ScriptException
	{
		// Prepare expressions (mainly for grant values)
		try
		{
			// The content is trimmed once here, and a blank expression comes back as "" with no
			// substitution. A null content throws inside the try, and the outer catch turns that
			// into a ScriptException.
			String cnt=new String(content.trim());
			if (cnt.length()==0)
				return cnt;

			// The "[EXPR:...]" wrapper is cut down to the text between the prefix and the last
			// closing bracket, so inner tokens survive. For example "[EXPR: [login] ]" becomes
			// "[login]". Index 6 is the length of "[EXPR:".
			if (cnt.startsWith("[EXPR:"))
				cnt=cnt.substring(6,cnt.lastIndexOf(']')).trim();

			// Each pass looks for the next '[' after the current one, in the string as rewritten
			// so far. Tokens that match no rule below stay in place and the scan moves past them.
			for(int i=cnt.indexOf('[');i>=0;i=cnt.indexOf("[",i+1))
			{
				// A '[' with no later ']' gives j=-1. The substring on the next line then throws
				// outside the inner try, and the whole preparation fails with a ScriptException.
				int j = cnt.indexOf("]",i);
				String token=cnt.substring(i+1, j).trim();
				// The token is split on colons and each part is trimmed. A token such as
				// "sysparam:" has no second part, because split drops trailing empty strings. The
				// spl[1] access below then throws, the inner catch logs it, and the token is left
				// untouched.
				String[] spl=token.split(":");
				for (int k=0;k<spl.length;k++) spl[k]=spl[k].trim();

				try
				{
					// Token names match case-insensitively. Application name, encoding, login,
					// user id and language are inlined when either inlineValues or front is set.
					// Otherwise a call expression is written for the script engine to evaluate
					// later.
					if ("application".equalsIgnoreCase(token) || "appname".equalsIgnoreCase(token))
						cnt=cnt.substring(0,i) + (inlineValues || front ? sep+Globals.getApplicationName()+sep : "Globals.getApplicationName()") + cnt.substring(j+1, cnt.length());
					else if ("encoding".equalsIgnoreCase(token))
						cnt=cnt.substring(0,i) + (inlineValues || front ? sep+Globals.getPlatformEncoding()+sep : "Globals.getPlatformEncoding()") + cnt.substring(j+1, cnt.length());
					else if (token.toLowerCase().startsWith("grant"))
						cnt=cnt.substring(0,i) + "grant" + cnt.substring(j+1, cnt.length());
					else if ("login".equalsIgnoreCase(token))
						cnt=cnt.substring(0,i) + (inlineValues || front ? sep+getLogin()+sep : "grant.getLogin()") + cnt.substring(j+1, cnt.length());
					else if ("userid".equalsIgnoreCase(token))
						cnt=cnt.substring(0,i) + (inlineValues || front ? ""+getUserUniqueId() : "grant.getUserUniqueId()") + cnt.substring(j+1, cnt.length());
					else if ("lang".equalsIgnoreCase(token))
						cnt=cnt.substring(0,i) + (inlineValues || front ? sep+getLang()+sep : "grant.getLang()") + cnt.substring(j+1, cnt.length());
					else if (token.toLowerCase().startsWith("hasresp:") || token.toLowerCase().startsWith("hasresponsibility:"))
						cnt=cnt.substring(0,i) + (inlineValues ?hasResponsibility(spl[1]) : "grant.hasResponsibility(\""+spl[1]+"\")") + cnt.substring(j+1, cnt.length());
					else if (token.toLowerCase().startsWith("sysparam:"))
						cnt=cnt.substring(0,i) + (inlineValues ? getParameter(spl[1]) : "grant.getParameter(\""+spl[1]+"\")") + cnt.substring(j+1, cnt.length());
					else if (token.toLowerCase().startsWith("text:"))
						cnt=cnt.substring(0,i) + (inlineValues ? sep+T(spl[1])+sep : "grant.T(\""+spl[1]+"\")") + cnt.substring(j+1, cnt.length());
				}
				catch(Exception e){AppLog.log("ECORED0001",getClass(),"prepareExpression", "Error preparing expression: "+e.getMessage(),null,null);}
			}

			return cnt;
		}
		catch(Exception e) { throw new ScriptException(e.getMessage()); }
	}

	/**
	 * Evaluate an expression
	 * @param expr expresison to evaluate
	 * @return evaluation result
	 * @throws ScriptException on evaluation error
	 */
	public Object evalExpression(String expr) throws ScriptException
	{
		return evalExpression(expr,null,null);
	}

	/**
	 * Evaluate an expression
	 * @param expr expresison to evaluate
	 * @param in input parameters (optional)
	 * @param out output parameters (optional)
	 * @return evaluation result
	 * @throws ScriptException on evaluation error
	 */
	public Object evalExpression(String expr, Map<String,Object> in, Map<String,Object> out) throws ScriptException
	{
		// Every evaluation runs prepareExpression on the raw text first, so the "[EXPR:" wrapper
		// and all tokens are resolved before the interpreter sees it.
		return getScriptInterpreter().eval(prepareExpression(expr),in,out);
	}

	/**
	 * Evaluate a URL expression
	 * @param url URL expression to evaluate
	 * @return evaluated URL 
	 * @throws ScriptException on evaluation error
	 */
	public String evalURLExpression(String url) throws ScriptException
	{
		// If URL is an expression, evaluate it and return the result
		if (url.startsWith("[EXPR:"))
		{
			// Only a String result is accepted as a URL. Any other result, including null, raises
			// a ScriptException. A URL without the "[EXPR:" prefix is returned unchanged.
			Object res=evalExpression(url);
			if (res instanceof String)
				return (String)res;
			throw new ScriptException("Incorrect URL expression");
		}
		return url;
	}
	
	/**
	 * Prepare (substitutes the parameters) an SQL statement
	 * @param sql SQL statement
	 * @return prepared SQL statement
	 */
	public String prepareSQL(String sql)
	{
		// Null or empty SQL is returned as given. Each token kind below has its own loop, which
		// repeats until no occurrence is left. The order is fixed: login, userid, lang, sysparam,
		// text.
		if (Tool.isEmpty(sql)) return sql;

		// Substitution of parameters
		int i=-1;
		do
		{
			// Only the all-lowercase and all-uppercase spellings are recognised, so "[Login]"
			// stays. Math.max takes whichever of the two occurs later, and the loop stops only
			// when both indexOf calls return -1. In "a=[login] or b=[LOGIN]" the second token is
			// replaced first.
			i=Math.max(sql.indexOf("[login]"),sql.indexOf("[LOGIN]"));
			if(i>=0)
			{
				int j=sql.indexOf("]",i);
				// The login is wrapped in single quotes so that it forms an SQL string literal.
				sql = sql.substring(0,i) + "'" + getLogin() + "'" + sql.substring(j+1,sql.length());
			}
		}
		while(i>=0);

		i=-1;
		do
		{
			i=Math.max(sql.indexOf("[userid]"),sql.indexOf("[USERID]"));
			if(i>=0)
			{
				int j=sql.indexOf("]",i);
				// The user id is inserted without quotes, as a bare value.
				sql = sql.substring(0,i) + getUserUniqueId() + sql.substring(j+1,sql.length());
			}
		}
		while(i>=0);

		i=-1;
		do
		{
			i=Math.max(sql.indexOf("[lang]"),sql.indexOf("[LANG]"));
			if(i>=0)
			{
				int j=sql.indexOf("]",i);
				// The language is inserted as a quoted literal. For example [lang] with language
				// ENU becomes 'ENU'.
				sql = sql.substring(0,i) + "'" + getLang() + "'" + sql.substring(j+1,sql.length());
			}
		}
		while(i>=0);

		i=-1;
		do
		{
			i=Math.max(sql.indexOf("[sysparam:"),sql.indexOf("[SYSPARAM:"));
			if(i>=0)
			{
				// i sits on the '[' and the ten characters of "[sysparam:" are skipped. In
				// "x=[sysparam:FOO]", i is 2, j is 15 and the name spans 12 to 15, which gives
				// "FOO". A missing parameter becomes ''.
				int j=sql.indexOf("]",i);
				// Parameter name follows the "[sysparam:" prefix
				sql = sql.substring(0,i) + "'" + Tool.toSQL(getParameter(sql.substring(i+10,j),""))+ "'" + sql.substring(j+1,sql.length());
			}
		}
		while(i>=0);

		i=-1;
		do
		{
			i=Math.max(sql.indexOf("[text:"),sql.indexOf("[TEXT:"));
			if(i>=0)
			{
				// "[text:" is six characters long, so i+6 is the first character of the code. The
				// translation goes through Tool.toSQL before it is single-quoted.
				int j=sql.indexOf("]",i);
				// Text code follows the "[text:" prefix
				sql = sql.substring(0,i) + "'" + Tool.toSQL(T(sql.substring(i+6,j))) + "'" + sql.substring(j+1,sql.length());
			}
		}
		while(i>=0);

		return sql;
	}

	// Cache key
	protected String m_cacheKey=null;
	
	// Cache management fields
	protected String m_cachePath=null;

	@Override
	public String getCacheKey(Grant g) {
		// This has a side effect: the key is also stored in m_cacheKey. It is login and session id
		// joined by a colon, for example "user1:abc123". With g null, this grant's own login and
		// session are used.
		m_cacheKey=g!=null ? g.getLogin()+":"+g.getSessionId() : getLogin()+":"+getSessionId();
		return m_cacheKey;
	}
	
	@Override
	public boolean isJavaImplemented() {
		return false;
	}

	@Override
	public String getName()
	{
		return "Grant";
	}

	@Override
	public void enableGC(boolean gc)
	{
		// Do nothing
	}

	@Override
	public long lastUsage(boolean update)
	{
		// This grant reports no last usage, ignores enableGC and declines garbageCollection.
		return -1;
	}

	@Override
	public boolean garbageCollection()
	{
		// Do nothing
		return false;
	}

	/**
	 * Get menu map
	 * @return menu as a map of item list 
	 */
	public List<List<MenuItem>> getMap()
	{
		return this.data.m_map;
	}

	/**
	 * Get the menu for a domain
	 * @param domain domain
	 * @return list of items in that domain
	 */
	public List<MenuItem> getMapDomain(String domain)
	{
		if(this.data.m_map==null)
			return null;

		for (int i=0; i<this.data.m_map.size();i++)
		{
			List<MenuItem> map=this.data.m_map.get(i);
			// Each menu list is identified by the domain of its first item. Empty lists are
			// skipped, and the first matching list wins.
			if(!map.isEmpty() && map.get(0).getDomain().equals(domain))
				return map;
		}
		return null;
	}

	/**
	 * Get the domain list
	 * @return domain list
	 */
	public List<MenuItem> getDomains()
	{
		if(this.data.m_map==null)
			return null;

		List<MenuItem> v = new ArrayList<>();
		for(int i=0; i<this.data.m_map.size(); i++)
		{
			List<MenuItem> map=this.data.m_map.get(i);
			// Returns the head item of each non-empty menu list, in menu order, in a new list on
			// every call.
			if(!map.isEmpty())
				v.add(map.get(0));
		}

		return v;
	}

	/**
	 * Get home page view
	 * @return view
	 */
	public View getHome()
	{
		return this.data.m_home;
	}

	/**
	 * Set home page view
	 * @param h view
	 */
	public void setHome(View h)
	{
		this.data.m_home=h;
	}

	/**
	 * Get homepages list
	 * @return Homepages list
	 */
	public List<String> getHomePages()
	{
		return this.data.m_homePages;
	}

	/**
	 * Add a homepage to the Homepages list
	 * @param viewName view name
	 */
	public void addHomePage(String viewName)
	{
		// Empty names and names already listed are ignored, so each view appears at most once.
		if (!Tool.isEmpty(viewName) && !this.data.m_homePages.contains(viewName))
			this.data.m_homePages.add(viewName);
	}
	
	/**
	 * Get object views map
	 * @return object views as a map of view list
	 */
	public Map<String,List<View>> getObjectViews()
	{
		return this.data.m_objectViews;
	}

	/**
	 * Get simple view
	 * @param viewName view name
	 * @return view or null if not found
	 */
	public View getSimpleView(String viewName)
	{
		if (viewName!=null && this.data.m_simpleViews!=null)
			return this.data.m_simpleViews.get(viewName);
		return null;
	}

	/**
	 * Get simple views list
	 * @return simple views
	 */
	public Map<String,View> getSimpleViews()
	{
		return this.data.m_simpleViews;
	}

	/**
	 * Get domains map
	 * @return domain map
	 */
	public Map<String,String> getDomain()
	{
		return this.data.m_domain;
	}

	/**
	 * Get objects list
	 * @return object list
	 */
	public List<String> getObjects()
	{
		return this.data.m_object;
	}

	/**
	 * Get locations map
	 * @return locations
	 */
	public Map<String, String> getLocations()
	{
		return this.data.m_location;
	}

	/**
	 * Get the creation permission map
	 * @return the map of objects which can be created
	 * @deprecated Use {@link #getCreatable()}
	 */
	@Deprecated
	public final Map<String,String> getNew()
	{
		AppLog.deprecation(getClass(),"getNew","getCreatable",false);
		return getCreatable();
	}

	/**
	 * Get the creatable permission map
	 * @return the map of objects which can be created
	 */
	public Map<String,String> getCreatable()
	{
		return this.data.m_new;
	}

	/**
	 * Get the updatable permission map
	 * @return the map of objects which can be updated
	 */
	public Map<String,String> getUpdatable()
	{
		return this.data.m_upd;
	}
 	
	/**
	 * Get the deletion permission map
	 * @return the map of objects which can be deleted
	 * @deprecated Use {@link #getDeletable()}
	 */
	@Deprecated
	public final Map<String,String> getDel()
	{
		AppLog.deprecation(getClass(),"getDel","getDeletable",false);
		return getDeletable();
	}

	/**
	 * Get the deletable permission map
	 * @return the map of objects which can be deleted
	 */
	public Map<String,String> getDeletable()
	{
		return this.data.m_del;
	}

	/**
	 * Get object actions map
	 * @return host actions as a map of action list
	 */
	public Map<String,List<Action>> getObjectActions()
	{
		return this.data.m_objectActions;
	}

	/**
	 * Get user login
	 * @return the user account login
	 */
	public String getLogin()
	{
		// Login, password, token and token expiry are the only getters here that tolerate a null
		// data holder.
		return this.data==null ? null : this.data.m_login;
	}

	/**
	 * Set user login (can be used wisely when implementing a login interface)
	 * @param l login
	 */
	public void setLogin(String l)
	{
		this.data.m_login = l;
	}

	/**
	 * Get user's password hash
	 * @return user's password hash
	 */
	public String getPassword()
	{
		return this.data==null ? null : this.data.m_pwd;
	}

	/**
	 * Set user's password
	 * @param p user's password hash
	 */
	public void setPassword(String p)
	{
		this.data.m_pwd=p;
	}

	/**
	 * Get user's authentication token
	 * @return auth token
	 */
	public String getAuthToken()
	{
		return this.data==null ? null : this.data.m_authToken;
	}

	/**
	 * Set user's authentication token (does not update lastest expiry)
	 * @param t auth token
	 */
	public void setAuthToken(String t)
	{
		this.data.m_authToken=t;
	}

	/**
	 * Get user's authentication token expiry
	 * @return auth token expiry in milliseconds (0 if no data)
	 */
	public long getAuthTokenExpiry()
	{
		return this.data==null ? 0L : this.data.m_authTokenExpiry;
	}

	/**
	 * Set user's authentication token expiry
	 * @param t auth token expiry in milliseconds
	 */
	public void setAuthTokenExpiry(long t)
	{
		this.data.m_authTokenExpiry=t;
	}

	/**
	 * Get the default password for a new user
	 * @return default password
	 * @deprecated Not used anymore (kept for backward compatibility)
	 */
	@Deprecated
	public String getDefaultPassword()
	{
		AppLog.deprecation(getClass(),"getDefaultPassword","This method should not be used anymore",true);
		return getParameter("DEFAULT_USER_PASSWORD",Globals.getDefaultPassword());
	}
	
	/**
	 * Get the a random password for a new user
	 * @param len password length 
	 * @return random password
	 */
	public static String getRandomPassword(int len)
	{
		return Tool.randomString(len);
	}

	/**
	 * Set user unique identifier (used when implementing a login interface)
	 * @param id user unique identifier
	 * @deprecated Use {@link #setUserUniqueId(String)}
	 */
	@Deprecated
	public void setUserId(String id)
	{
		AppLog.deprecation(getClass(),"setUserId(String)","setUserUniqueId",false);
		setUserUniqueId(id);
	}

	/**
	 * Set user unique identifier (used when implementing a login interface)
	 * @param id user unique identifier
	 */
	public void setUserUniqueId(String id)
	{
		this.data.m_userId=id;
	}

	/**
	 * Set user identifier (used when implementing a login interface)
	 * @param id user identifier
	 */
	public void setUserId(int id)
	{
		// The int id is stored as its decimal string.
		setUserUniqueId(Integer.toString(id));
	}

	/**
	 * Get user unique identifier
	 * @return user unique identifier
	 */
	public String getUserUniqueId()
	{
		return this.data.m_userId;
	}

	/**
	 * Get user identifier
	 * @return user identifier
	 */
	public int getUserId()
	{
		// The stored string id is parsed, so a null or non-numeric id throws
		// NumberFormatException.
		return Integer.parseInt(getUserUniqueId());
	}

	/**
	 * Set user language
	 * @param lang language code
	 */
	public void setLang(String lang)
	{
		// The language is stored through StringIntern.get and read back with
		// StringIntern.getValue. Keep these two calls paired.
		this.data.m_lang=StringIntern.get(lang);
	}

	/**
	 * Get user language
	 * @return language code
	 */
	public String getLang()
	{
		return StringIntern.getValue(this.data.m_lang);
	}

	/**
	 * Is user's language written right-to-left
	 * @return is user's language written right-to-left
	 */
	public boolean isRightToLeft()
	{
		return this.data.m_rigthToLeft;
	}

	/**
	 * Set module
	 * @param id module identifier
	 */
	public void setUserModuleId(String id)
	{
		this.data.m_moduleId=StringIntern.get(id);
	}

	/**
	 * Get module
	 * @return module identifier
	 */
	public String getUserModuleId()
	{
		return StringIntern.getValue(this.data.m_moduleId);
	}

	/**
	 * Set number minimum of displayed rows to the user
	 * @param p minimum of displayed rows
	 */
	public void setMinRows(int p)
	{
		this.data.m_minRows = p;
	}

	/**
	 * Get number minimum of displayed rows to the user
	 * @return number minimum of displayed rows
	 */
	public int getMinRows()
	{
		return this.data.m_minRows;
	}

	/**
	 * Set number maximum of displayed rows to the user
	 * @param p maximum of displayed rows
	 */
	public void setMaxRows(int p)
	{
		this.data.m_maxRows = p;
	}

	/**
	 * Get number maximum of displayed rows to the user
	 * @return number maximum of displayed rows
	 */
	public int getMaxRows()
	{
		return this.data.m_maxRows;
	}

	/**
	 * Get user groups (aka responsibilities) map
	 * @return user groups map
	 */
	public Map<String,GroupDB> getResp()
	{
		return this.data.m_resp;
	}
  
	/**
	 * Get the list of user's responsibilities
	 * @return the comma separated list of user's responsibilities
	 */
	public String getRespList()
	{
		return this.data.m_resplist;
	}
	
	/**
	 * Set the list of user's responsibilities
	 * @param s the comma separated list of user's responsibilities
	 */
	public void setRespList(String s)
	{
		this.data.m_resplist=s;
	}
	
	/**
	 * Set user first name if defined
	 * @param firstname user first name if defined
	 */
	public void setFirstName(String firstname)
	{
		this.data.m_first_name = firstname;
	}

	/**
	 * Get user first name if defined
	 * @return user first name or null if not defined
	 */
	public String getFirstName()
	{
		return this.data.m_first_name;
	}

	/**
	 * Set user last name if defined
	 * @param lastname user last name if defined
	 */
	public void setLastName(String lastname)
	{
		this.data.m_last_name = lastname;
	}

	/**
	 * Get user last name if defined
	 * @return user last name or null if not defined
	 */
	public String getLastName()
	{
		return this.data.m_last_name;
	}

	/**
	 * Get the user full name (first name + last name, or login if no last name)
	 * @return user's full name
	 */
	public String getFullName()
	{
		// Uses "first last" when both names are set, the last name alone when there is no first
		// name, and the login when there is no last name. A first name alone is never used.
		if(!Tool.isEmpty(getLastName()))
			if(!Tool.isEmpty(getFirstName()))
				return getFirstName()+" "+getLastName();
			else
				return getLastName();
		else
			return getLogin();
	}

  	/**
	 * Set user email
	 * @param email e-mail address
	 */
	public void setEmail(String email)
	{
		this.data.m_email = email;
	}

	/**
	 * Get the user e-mail address
	 * @return e-mail address
	 */
	public String getEmail()
	{
		return this.data.m_email;
	}

	/**
	 * Set user mobile phone number if defined
	 * @param num user mobile phone number if defined
	 */
	public void setMobilePhoneNumber(String num)
	{
		this.data.m_mobilephonenumber = num;
	}

	/**
	 * Get user mobile phone number if defined
	 * @return user mobile phone number or null if not defined
	 */
	public String getMobilePhoneNumber()
	{ 
		return this.data.m_mobilephonenumber;
	}

	/**
	 * Set user picture (can be used when implementing a login interface)
	 * @param i picture
	 */
	public void setPicture(DocumentDB i)
	{
		this.data.m_picture=i;
	}

	/**
	 * Get the user picture
	 * @return the user picture or null
	 */
	public DocumentDB getPicture()
	{
		return this.data.m_picture;
	}

	/**
	 * Set user status
	 * <ul>
	 * <li>0: inactive</li>
	 * <li>1: active</li>
	 * <li>2: pending</li>
	 * <li>3: web services only</li>
	 * @param status user status
	 */
	public void setStatus(int status)
	{
		this.data.m_status=status;
	}

	/**
	 * Get user status
	 * <ul>
	 * <li>0: inactive</li>
	 * <li>1: active</li>
	 * <li>2: pending</li>
	 * <li>3: web services only</li>
	 * @return user status
	 */
	public int getStatus()
	{
		return this.data.m_status; 
	}

	/**
	 * Get user's translation map for labels and messages
	 * @return user's translation map for labels and messages
	 */
	public HashMap<String,String> getText()
	{
		return this.data.m_text;
	}

	/**
	 * Translate a code to the current user language
	 * @param code translation code
	 * @return translated label or message
	 */
	public String T(String code)
	{
		return T(code,code);
	}

	/**
	 * Translate a code to the current user language
	 * @param code translation code
	 * @param def default message
	 * @return translated label or message
	 */
	public String T(String code, String def)
	{
		// The default is returned only when there is no data holder. Otherwise Tool.T decides what
		// an unknown code yields.
		return this.data!=null ? Tool.T(this.data.m_text,code) : def;
	}
	
	/**
	 * Return plural of a code label
	 * @param c translation code
	 * @param plural plural flag
	 * @return label translation
	 */
	public String T(String c, boolean plural)
	{
		// Any lookup failure falls back to the raw code.
		try { return Tool.T(this.data.m_text,c,plural); }
		catch(Exception e) { /*ignore*/ }
		return c;
	}

	/**
	 * Translate the given code in the current user's language
	 * @param code code to lookup
	 * @return translation
	 */
	public final String getText(String code) {
		return T(code);
	}
	
	/**
	 * Add a translation to the user's translation map
	 * @param code code
	 * @param value translation value
	 */
	public void addText(String code, String value)
	{
		// Ignored when there is no data holder.
		if (this.data!=null) this.data.m_text.put(code,value);
	}

	/**
	 * Set user date format in application format
	 * @param df application date format
	 */
	public void setDateFormat(String df)
	{
		this.data.m_dateFormat=StringIntern.get(df);
	}

	/**
	 * Get user date format in application format
	 * @return application date format
	 */
	public String getDateFormat()
	{
		return StringIntern.getValue(this.data.m_dateFormat);
	}

	/**
	 * Get the service date corresponding to a formatted date according to the current user date format
	 * @param formattedDate formatted date constructed according to the current user date format
	 * @return service date
	 */
	public String toServiceDate(String formattedDate)
	{
		return Tool.toServiceDate(formattedDate,getDateFormat());
	}

	/**
	 * Get the formatted date according to the current user date format corresponding to a service date
	 * @param serviceDate service date
	 * @return formatted date according to the current user format
	 */
	public String toFormattedDate(String serviceDate)
	{
		return Tool.toFormattedDate(serviceDate,getDateFormat());
	}

	/**
	 * Get the service time corresponding to a formatted time according to the current user date format
	 * @param formattedTime formatted time constructed according to the current user date format
	 * @return service time
	 */
	public String toServiceTime(String formattedTime)
	{
		return Tool.toServiceTime(formattedTime);
	}

	/**
	 * Get the formatted time according to the current user time format corresponding to a service time
	 * @param serviceTime service time
	 * @return formatted time according to the current user format
	 */
	public String toFormattedTime(String serviceTime)
	{
		return Tool.toFormattedTime(serviceTime);
	}

	/**
	 * Get the service datetime corresponding to a formatted datetime according to the current user date format
	 * @param formattedDatetime formatted datetime constructed according to the current user date format
	 * @return service datetime
	 */
	public String toServiceDatetime(String formattedDatetime)
	{
		return Tool.toServiceDatetime(formattedDatetime,getDateFormat());
	}

	/**
	 * Get the formatted datetime according to the current user datetime format corresponding to a service datetime
	 * @param serviceDatetime service datetime
	 * @return formatted datetime according to the current user format
	 */
	public String toFormattedDatetime(String serviceDatetime)
	{
		return Tool.toFormattedDatetime(serviceDatetime,getDateFormat());
	}

	/**
	 * Get the service float number corresponding to a formatted float number according to the current user locale
	 * @param formattedFloat formatted float number according to the current user locale
	 * @return service float number
	 */
	public String toServiceFloat(String formattedFloat)
	{
		return Tool.toServiceFloat(formattedFloat, getLang());
	}

	/**
	 * Get the formatted float number corresponding to a service float number according to the current user locale
	 * @param serviceFloat service float number
	 * @param integerPartMaxLength integer part length
	 * @param fractionnalPartRequiredLength fractionnal part length
	 * @return formatted float number
	 */
	public String toFormattedFloat(String serviceFloat, int integerPartMaxLength, int fractionnalPartRequiredLength)
	{
		return Tool.toFormattedFloat(serviceFloat, integerPartMaxLength, fractionnalPartRequiredLength, getLang());
	}
	
	/**
	 * Get the formatted float number corresponding to a service float number according to the current user locale
	 * @param serviceFloat service float number
	 * @param integerPartMaxLength integer part length
	 * @param fractionnalPartRequiredLength fractionnal part length
	 * @return formatted float number
	 */
	public String toFormattedFloat(BigDecimal serviceFloat, int integerPartMaxLength, int fractionnalPartRequiredLength)
	{
		return Tool.toFormattedFloat(serviceFloat,integerPartMaxLength,fractionnalPartRequiredLength,getLang());
	}

	/**
	 * Get the formatted boolean according to the current user translation corresponding to a service boolean
	 * @param serviceBoolean service boolean
	 * @return formatted boolean according to the current user format
	 */
	public String toFormattedBoolean(String serviceBoolean)
	{
		// Any value that Tool.isTrue rejects, including null, shows as the NO translation.
		return Tool.isTrue(serviceBoolean) ? T("YES") : T("NO");
	}

	/**
	 * Get the session's parameters map
	 * @return the map of session's parameters
	 */
	public HashMap<String,Serializable> getParameters()
	{
		return this.data.m_parameters;
	}

	/**
	 * Test the existence of parameter in the session
	 * @param name parameter name
	 * @return true if parameter exists and is not null in the session
	 */
	public boolean hasParameter(String name)
	{
		// True only when the stored value is non-null, so an empty string still counts as present.
		return getParameter(name,null)!=null;
	}
	
	/**
	 * Get a parameter from the session as a string
	 * @param name parameter name
	 * @return parameter value (can be null)
	 */
	public String getParameter(String name)
	{
		return getParameter(name,null);
	}

	/**
	 * Get a parameter from the session as a string
	 * @param name parameter name
	 * @param def default value
	 * @return parameter value
	 */
	public String getParameter(String name, String def)
	{
		if(this.data==null || this.data.m_parameters==null) return def;
		Object val=this.data.m_parameters.get(name);
		// Non-String values are rendered through toString, so a stored Integer 5 comes back as
		// "5".
		return val==null ? def : val instanceof String ? (String)val : val.toString();
	}

	/**
	 * Get a parameter value from the session
	 * @param name parameter name
	 * @return parameter value (can be null)
	 */
	public Object getObjectParameter(String name)
	{
		// A null name returns null without querying the map.
		if(this.data==null || this.data.m_parameters==null || name==null) return null;
		return this.data.m_parameters.get(name);
	}

	/**
	 * Get a boolean parameter from the session
	 * @param name parameter name
	 * @return flag value
	 */
	public boolean getFlagParameter(String name)
	{
		return getFlagParameter(name,false);
	}

	/**
	 * Get a boolean parameter from the session
	 * @param name parameter name
	 * @param def default value
	 * @return flag value
	 */
	public boolean getFlagParameter(String name, boolean def)
	{
		return Tool.parseFlag(getObjectParameter(name),def);
	}

	/**
	 * Get a boolean parameter from the session
	 * @param name parameter name
	 * @return boolean value
	 */
	public boolean getBooleanParameter(String name)
	{
		return getBooleanParameter(name,false);
	}

	/**
	 * Get a boolean parameter from the session
	 * @param name parameter name
	 * @param def default value
	 * @return boolean value
	 */
	public boolean getBooleanParameter(String name, boolean def)
	{
		return Tool.parseBoolean(getObjectParameter(name),def,true);
	}

	/**
	 * Get an integer parameter from the session
	 * @param name parameter name
	 * @return integer or 0 if the value cannot be cast to integer
	 */
	public int getIntParameter(String name)
	{
		return getIntParameter(name,0);
	}

	/**
	 * Get an integer parameter from the session
	 * @param name parameter name
	 * @param def default value
	 * @return integer or default value if the value cannot be cast to integer
	 */
	public int getIntParameter(String name, int def)
	{
		return Tool.parseInt(getObjectParameter(name),def);
	}

	/**
	 * Get a long parameter from the session
	 * @param name parameter name
	 * @param def default value
	 * @return long or default value if the value cannot be cast to long
	 */
	public long getLongParameter(String name, long def)
	{
		return Tool.parseLong(getObjectParameter(name),def);
	}

	/**
	 * Get a long parameter from the session
	 * @param name parameter name
	 * @return long or 0 if the value cannot be cast to long
	 */
	public long getLongParameter(String name)
	{
		return getLongParameter(name,0);
	}

	/**
	 * Get a session JSON object parameter
	 * @param name parameter name
	 * @return JSON object
	 */
	public JSONObject getJSONObjectParameter(String name)
	{
		return getJSONObjectParameter(name,(JSONObject)null);
	}

	/**
	 * Get a session JSON object parameter
	 * @param name parameter name
	 * @param def default value
	 * @return JSON object
	 */
	public JSONObject getJSONObjectParameter(String name, String def)
	{
		// A non-empty string default is parsed to a JSON object first; an empty default means
		// null.
		return getJSONObjectParameter(name,!Tool.isEmpty(def)?Tool.parseJSONObject(def):null);
	}

	/**
	 * Get a session JSON object parameter
	 * @param name parameter name
	 * @param def default value
	 * @return JSON object
	 */
	public JSONObject getJSONObjectParameter(String name, JSONObject def)
	{
		// The stored value is read back as a string and then parsed, so the object may be stored
		// either as JSON or as its text.
		return Tool.parseJSONObject(getParameter(name),def);
	}

	/**
	 * Get a session JSON array parameter
	 * @param name parameter name
	 * @return JSON array
	 */
	public JSONArray getJSONArrayParameter(String name)
	{
		return getJSONArrayParameter(name,(JSONArray)null);
	}

	/**
	 * Get a session JSON array parameter
	 * @param name parameter name
	 * @param def default value
	 * @return JSON array
	 */
	public JSONArray getJSONArrayParameter(String name, String def)
	{
		// A non-empty string default is parsed to a JSON array first; an empty default means null.
		return getJSONArrayParameter(name,!Tool.isEmpty(def)?Tool.parseJSONArray(def):null);
	}

	/**
	 * Get a session JSON array parameter
	 * @param name parameter name
	 * @param def default value
	 * @return JSON array
	 */
	public JSONArray getJSONArrayParameter(String name, JSONArray def)
	{
		return Tool.parseJSONArray(getParameter(name),def);
	}
	
	/**
	 * Set a parameter string value in the session
	 * @param name parameter name
	 * @param value parameter value
	 */
	public void setParameter(String name, String value)
	{
		setParameter(name,(Serializable)value);
	}

	/**
	 * Set a parameter value in the session
	 * @param name parameter name
	 * @param obj parameter value (must implement serializable interface)
	 */
	public void setParameter(String name, Serializable obj)
	{
		if(this.data.m_parameters==null)
			this.data.m_parameters=new HashMap<>();
		if(name!=null) {
			// A null value removes the key, so a parameter is never stored as null. A null name
			// changes nothing, although the map is still created.
			if(obj!=null)
				this.data.m_parameters.put(name,obj);
			else
				this.data.m_parameters.remove(name);
		}
	}

	/**
	 * Remove a parameter value from the session
	 * @param name parameter name
	 * @return removed object (can be null)
	 */
	public Serializable removeParameter(String name)
	{
		if(this.data==null || this.data.m_parameters==null || name==null) return null;
		return this.data.m_parameters.remove(name);
	}

	/**
	 * Set a parameter boolean value in the session
	 * <p>
	 * Value is stored as yes/no
	 * @param name parameter name
	 * @param value boolean value
	 */
	public void setFlagParameter(String name, boolean value)
	{
		// Stored as the words "yes" or "no". getParameter returns those words, while
		// getFlagParameter parses them back.
		setParameter(name,value?"yes":"no");
	}

	/**
	 * Get the system parameter ID for a given system parameter code
	 * @param code system parameter code
	 * @return system parameter ID
	 */
	public String getParameterId(String code)
	{
		return SystemParameters.getSystemParamId(code);
	}

	/**
	 * Check if the user is currently logged
	 * @return true if the user is currently logged
	 */
	public boolean isLoaded()
	{
		// A user counts as logged in only when a data holder exists and the user id is set. A
		// login alone is not enough.
		return this.data!=null && this.data.m_userId!=null;
	}

	/**
	 * Check a password validity
	 * @param password Password
	 * @return true, if password equals the hash saved for the current user
	 */
	public boolean checkPwd(String password)
	{
		try
		{
			// The clear password is hashed with the current algorithm and encoding, then compared
			// with the stored hash. Any exception, including one from a missing stored hash, is
			// logged and gives false.
			return getPassword().equals(HashPassword.hash(password,getHashAlgorithm(),getHashEncoding()));
		}
		catch(Exception e){ AppLog.log("ECORED0001",getClass(),"checkPwd",new String[]{"Hash password error"},e,null); }

		return false;
	}

  	/**
	 * Is the current user the public (aka anonymous) user
	 * <p>
	 * Tests if logged user is the platform public user, with login Globals.getPublicLogin()
	 * @return true if public user is logged
	 */
	public boolean isPublic()
	{
		// Calling equals on the platform login means a null user login gives false instead of
		// throwing.
		return Globals.getPublicLogin().equals(getLogin());
	}

	/**
	 * Is the current user the system administrator
	 * <p>
	 * Tests if logged user is the platform system user
	 * @return true if system administrator is logged
	 */
	public boolean isSystemAdmin()
	{
		return Globals.getSystemLogin().equals(getLogin());
	}

	/**
	 * Does the current user have the administrator responsibility or the given responsibility
	 * @param grp responsibility name
	 * @return true if use has the given responsibility
	 * @deprecated Use {@link #hasResponsibility(String)}
	 */
	@Deprecated
	public final boolean hasResponsability(String grp)
	{
		AppLog.deprecation(getClass(),"hasResponsability","hasResponsibility",false);
		return hasResponsibility(grp);
	}

	/**
	 * Does the current user have the administrator responsibility or the given responsibility
	 * @param grp responsibility name
	 * @return true if use has the given responsibility
	 */
	public boolean hasResponsibility(String grp)
	{
		if (Tool.isEmpty(grp)) return false;
		// The admin group is also granted to holders of DESIGNER or APP_DESIGNER. Every other
		// group must be held literally. Null or empty names give false.
		if (grp.equals(Globals.getAdminGroup()))
			return this.data.m_resp.containsKey(grp)
					|| this.data.m_resp.containsKey("DESIGNER")
					|| this.data.m_resp.containsKey("APP_DESIGNER");
		return this.data.m_resp.containsKey(grp);
	}

	/**
	 * Get the list of actions
	 * @param obj object name
	 * @return action list or null if no actions in the object
	 */
	public List<Action> getActions(String obj)
	{
		return this.data.m_objectActions!=null?(this.data.m_objectActions.get(obj)):null;
	}

	/**
	 * Get the list of actions starting with a code
	 * @param obj object name
	 * @param startsWith starting code
	 * @return action list or null if no actions corresponding to the code in the object
	 */
	public List<Action> getActions(String obj, String startsWith)
	{
		if(this.data.m_objectActions!=null)
		{
			List<Action> a = (this.data.m_objectActions.get(obj));
			List<Action> v = new ArrayList<>();
			// Names are matched by prefix, and a missing object leaves the scan empty. An empty
			// result is returned as null, not as an empty list.
			for(int i=0;a!=null && i<a.size();i++)
			{
				Action action=a.get(i);
				if(a!=null && action.getName().startsWith(startsWith))
					v.add(action);
			}
			return v.isEmpty() ? null : v;
		}
		
		return null;
	}

	/**
	 * Get the action associated to a name in an object
	 * @param obj object name
	 * @param name action code
	 * @return action corresponding to the code in the object
	 */
	public Action getAction(String obj, String name)
	{
		if (this.data.m_objectActions==null) return null;
		List<Action> actions=this.data.m_objectActions.get(obj);
		for(int i=0;actions!=null && i<actions.size();i++)
		{
			Action a=actions.get(i);
			// Null entries are skipped, and the first action with exactly this name wins.
			if(a!=null && a.getName().equals(name))
				return a;
		}
		return null;
	}

	/**
	 * Get predefined searches map
	 * @return predefined searches map
	 */
	public Map<String,List<PredefinedSearch>> getPredefinedSearch()
	{
		return this.data.m_search;
	}

	/**
	 * Get predefined searches for an object
	 * @param object object name
	 * @return list of predefined searches for the given object
	 */
	public List<PredefinedSearch> getPredefinedSearch(String object)
	{
		if(this.data.m_search!=null && object!=null)
			return this.data.m_search.get(object);
		return null;
	}

	/**
	 * Add a predefined search to an object in the session context
	 * @param object object name
	 * @param ps predefined search
	 */
	public void addPredefinedSearch(String object, PredefinedSearch ps)
	{
		if(this.data.m_search==null)
			this.data.m_search=new HashMap<>();

		List<PredefinedSearch> list = this.data.m_search.get(object);
		// Each object's list is created on demand. Adding the same search twice keeps both copies.
		if(list==null)
		{
			list = new ArrayList<>();
			this.data.m_search.put(object,list);
		}
		list.add(ps);
	}

	/**
	 * Get a shared script by its unique identifier
	 * @param scrId unique identifier
	 * @return script or null if not found
	 */
	public SharedScript getScriptById(String scrId) {
		if (!Tool.isEmpty(scrId) && this.data.m_scripts!=null) {
			// FIXME Optimize ?
			for(Map.Entry<String, SharedScript> entry : this.data.m_scripts.entrySet()) {
				SharedScript s = entry.getValue();
				// The map is keyed by script name, not id, so this lookup scans every script.
				if(s.getId().equals(scrId))
					return s;
			}
		}
		return null;
	}
	
	/**
	 * Get shared script object
	 * @param name script code
	 * @return shared script
	 */
	public SharedScript getSharedScript(String name)
	{
		if (!Tool.isEmpty(name) && this.data.m_scripts!=null)
			return this.data.m_scripts.get(name);
		return null;
	}

	/**
	 * Add script shared script object to the session context
	 * @param scr script
	 */
	public void addSharedScript(SharedScript scr)
	{
		if(this.data.m_scripts==null)
			this.data.m_scripts=new HashMap<>();

		// Scripts are keyed by name, so a script with the same name replaces the previous one.
		this.data.m_scripts.put(scr.getName(),scr);
	}

	/**
	 * Remove script shared script object from the session context
	 * @param code script code
	 */
	public void removeSharedScript(String code)
	{
		if (!Tool.isEmpty(code) && this.data.m_scripts!=null)
			this.data.m_scripts.remove(code);
	}

	/**
	 * Remove shared script object map
	 */
	public void removeSharedScripts()
	{
		if(this.data.m_scripts==null)
			return;
		this.data.m_scripts.clear();
	}

	/**
	 * Get a resource by given code
	 * @param resId code
	 * @return resource
	 */
	public Resource getResourceById(String resId)
	{
		if (Tool.isEmpty(resId)) return null;
		if (this.data.m_resources==null) return null;

		// FIXME Optimize ?
		for(Map.Entry<String, Resource> entry : this.data.m_resources.entrySet())
		{
			Resource r = entry.getValue();
			// The map is keyed by a composite string, not by id, so this lookup scans every
			// resource.
			if(r.getId().equals(resId))
				return r;
		}

		return null;
	}

	/**
	 * Get a resource from an HTML object
	 * @param type type (or null for image)
	 * @param code code
	 * @return resource
	 */
	public Resource getResource(String type, String code)
	{
		return getResource(type,code,"Disposition",null);
	}

	/**
	 * Get a resource
	 * @param type type (or null for image)
	 * @param code code
	 * @param objectClass object class
	 * @param objectId object ID
	 * @return resource or null if not yet in cache
	 */
	public Resource getResource(String type, String code, String objectClass, String objectId)
	{
		if (this.data!=null && this.data.m_resources!=null)
		{
			// Resource keys have the form class:id:type:code. Type defaults to IMG, class to
			// Disposition and id to "". For example getResource(null,"LOGO") looks up
			// "Disposition::IMG:LOGO". Returns null while no resource map exists.
			if (Tool.isEmpty(type)) type="IMG";
			if (Tool.isEmpty(objectClass)) objectClass="Disposition";
			if (objectId==null) objectId="";
			return this.data.m_resources.get(objectClass+":"+objectId+":"+type+":"+code);
		}
		return null;
	}

	/**
	 * Get resources map
	 * @return map containing the different resource
	 */
	public Map<String,Resource> getResources()
	{
		return this.data.m_resources;
	}

	/**
	 * Get object resources
	 * @param objectClass object class
	 * @param objectId object ID
	 * @return resources
	 */
	public List<Resource> getObjectResources(String objectClass, String objectId)
	{
		if (this.data.m_resources==null) return null;
		if (Tool.isEmpty(objectClass)) objectClass="Disposition";
		if (objectId==null) objectId="";

		List<Resource> res=new ArrayList<>();
		for(Map.Entry<String, Resource> entry : this.data.m_resources.entrySet())
		{
			String k=entry.getKey();
			// Matching on the "class:id:" prefix returns every type and code of that object. The
			// trailing colon keeps id 1 from matching id 12.
			if (k.startsWith(objectClass+":"+objectId+":"))
				res.add(entry.getValue());
		}

		return res;
	}

	/**
	 * Get the codes of the resources of a given type
	 * @param type type (or null for image)
	 * @param objectClass object class
	 * @param objectId object ID
	 * @return codes of the resources
	 */
	public List<String> getResourceCodes(String type, String objectClass, String objectId)
	{
		if (this.data.m_resources==null) return null;
		if (Tool.isEmpty(type)) type="IMG";
		if (Tool.isEmpty(objectClass)) objectClass="Disposition";
		if (objectId==null) objectId="";

		List<String> codes=new ArrayList<>();
		for(Map.Entry<String, Resource> entry : this.data.m_resources.entrySet())
		{
			String k=entry.getKey();
			// The code is the fourth colon-separated part of the key, and the empty id still
			// counts as a part. For example "Disposition::IMG:LOGO" splits into "Disposition", "",
			// "IMG", "LOGO", which gives "LOGO".
			if (k.startsWith(objectClass+":"+objectId+":"+type+":"))
				codes.add(k.split(":")[3]);
		}

		return codes;
	}

	/**
	 * Add a resource
	 * @param res resource
	 * @param objectClass object class
	 * @param objectId object ID
	 */
	public void addResource(Resource res, String objectClass, String objectId)
	{
		if(this.data.m_resources==null)
			this.data.m_resources=new HashMap<>();
		
		// Disposition resources are always stored with an empty object id, which matches the empty
		// id that lookups use by default.
		if ("Disposition".equals(objectClass))
			objectId="";
		
		// FIXME Optimize : use a type indexed map? 
		this.data.m_resources.put(objectClass+":"+objectId+":"+res.getType()+":"+res.getCode(),res);
	}

	/**
	 * Remove object resources and cleans them if asked
	 * @param objectClass object class
	 * @param objectId object ID
	 * @param clear clear cache
	 */
	public void removeResources(String objectClass, String objectId, boolean clear) {
		if(this.data.m_resources==null)
			return;
		
		if ("Disposition".equals(objectClass))
			objectId="";
		
		// Keys are collected first and removed after the loop. Removing entries from the map while
		// iterating its entry set would throw ConcurrentModificationException.
		List<String> keys=new ArrayList<>();
		for(Map.Entry<String, Resource> entry : this.data.m_resources.entrySet())
		{
			String k=entry.getKey();
			if (k.startsWith(objectClass+":"+objectId+":"))
			{
				if (clear) entry.getValue().clearCache();
				keys.add(k);
			}
		}
		
		for(String k:keys)
			this.data.m_resources.remove(k);
	}

	/**
	 * Remove all resources
	 */
	public void removeResources()
	{
		if(this.data.m_resources==null)
			return;

		this.data.m_resources.clear();
	}
	
	/**
	 * Get the tree view object associated with the code
	 * @param name code
	 * @return tree view if found
	 */
	public TreeView getTreeView(String name)
	{
		if (this.data.m_treeview!=null && name!=null)
			return this.data.m_treeview.get(name);
		return null;
	}
	
	/**
	 * Search for a tree view for an object name
	 * @param name object name
	 * @return list of corresponding tree views
	 */
	public List<TreeView> getTreeViewsOfObject(String name)
	{
		if (this.data.m_treeview!=null && name!=null)
		{
			List<TreeView> list = new ArrayList<>(); 
			for(TreeView tv : this.data.m_treeview.values())
			{
				// A tree view is listed when any of its root object names equals the given name.
				// No match gives null rather than an empty list.
				List<String> roots = tv.getRootObjectNames();
				if(roots!=null)
					for(String r : roots)
						if(name.equals(r))
							list.add(tv);
			}
			return list.isEmpty() ? null : list;
		}
		return null;
	}
    
    /*
     * Add or replace a tree view in the cache
     * @param name name of the tree view
     * @param treeview tree view
     */
	public void setTreeView(String name, TreeView treeview)
	{
		if(this.data.m_treeview==null)
			this.data.m_treeview=new HashMap<>();
		
		// Null names or views are ignored, but the map is created in either case.
		if (name!=null && treeview!=null)
			this.data.m_treeview.put(StringIntern.getValue(name),treeview);
	}
	
	/**
	 * Get the tree view objects associated with a grant
	 * @return treeview
	 */
	public Map<String,TreeView> getTreeViews()
	{
		return this.data.m_treeview;
	}

    /**
	 * Clear tree view of the grant
	 */
	public void clearTreeViews()
	{
		if(this.data.m_treeview!=null)
		{
			this.data.m_treeview.clear();
		}
	}
	
	/**
	 * Get the shortcuts map
	 * @return the shortcuts map
	 */
	public List<Shortcut> getShortcuts()
	{
		return this.data.m_shortcuts;
	}

	/**
	 * Set the shortcuts
	 * @param v list of shortcuts
	 */
	public void setShortcuts(List<Shortcut> v)
	{
		this.data.m_shortcuts=v;
	}

	/**
	 * Get shortcut for a name
	 * @param name shortcut name
	 * @return shortcut
	 */
	public Shortcut getShortcut(String name)
	{
		if (this.data.m_shortcuts==null || name==null) return null;

		for(int i=0;i<this.data.m_shortcuts.size();i++)
		{
			Shortcut s=this.data.m_shortcuts.get(i);
			// The first shortcut with exactly this name is returned.
			if(s.getName().equals(name))
				return s;
		}
		return null;
	}

	/**
	 * Can the current user access the shortcut
	 * @param name shortcut name
	 * @return true if user can access the shortcut
	 */
	public boolean accessShortcut(String name)
	{
		Shortcut shc = getShortcut(name);
		// A shortcut is accessible only when it exists for this user and is visible.
		return shc!=null && shc.isVisible();
	}

	/**
	 * Get web zones map
	 * @return web zones
	 */
	public List<WebZone> getWebZones()
	{
		return this.data.m_webzones;
	}

	/**
	 * Set web zones list
	 * @param v web zones
	 */
	public void setWebZones(List<WebZone> v)
	{
		this.data.m_webzones=v;
	}

	/**
	 * Get web zone list for a zone name
	 * @param zone zone name
	 * @return list of web zones
	 */
	public List<WebZone> getWebZones(String zone)
	{
		if (this.data.m_webzones==null || zone==null) return null;
		List<WebZone> zones=new ArrayList<>();
		for(int i=0;i<this.data.m_webzones.size();i++)
		{
			WebZone z=this.data.m_webzones.get(i);
			// Zones are matched by exact name, and duplicates under equals are dropped. When
			// nothing matches the result is empty, not null.
			if(z.getZone().equals(zone) && !zones.contains(z))
				zones.add(z);
		}
		return zones;
	}

	/**
	 * Get web zone for a zone name, web zone name and language
	 * @param zone zone name
	 * @param name web zone name
	 * @param lang language code
	 * @return web zone
	 */
	public WebZone getWebZone(String zone, String name, String lang)
	{
		if (this.data.m_webzones==null || zone==null || name==null || lang==null) return null;
		for(int i=0;i<this.data.m_webzones.size();i++)
		{
			WebZone z=this.data.m_webzones.get(i);
			if(z.getZone().equals(zone) && z.getName().equals(name) && z.getLang().equals(lang))
				return z;
		}
		return null;
	}

	/**
	 * Get web zone for a zone name, order and language
	 * @param zone zone name
	 * @param order order in zone
	 * @param lang language code
	 * @return web zone
	 */
	public WebZone getWebZone(String zone, int order, String lang)
	{
		// A negative order never matches.
		if (this.data.m_webzones==null || zone==null || order<0 || lang==null) return null;
		for(int i=0;i<this.data.m_webzones.size();i++)
		{
			WebZone z=this.data.m_webzones.get(i);
			if(z.getZone().equals(zone) && z.getOrder()==order && z.getLang().equals(lang))
				return z;
		}
		return null;
	}

	/**
	 * Can the current user access a web zone element for a zone name, order and language
	 * @param zone zone name
	 * @param order order in zone
	 * @param lang language code
	 * @return true if the web zone is accessible
	 */
	public boolean accessWebZone(String zone, int order, String lang)
	{
		return getWebZone(zone,order,lang) != null;
	}

	/**
	 * Can access domain
	 * @param domain domain code
	 * @return true if domain is accessible
	 */
	public boolean accessDomain(String domain)
	{
		if(domain==null) return false;
		return this.data.m_domain.containsKey(domain);
	}

	/**
	 * Can access object
	 * @param obj object name
	 * @return true if object can be accessed
	 */
	public boolean accessObject(String obj)
	{
		if(obj==null) return false;
		return this.data.m_object.contains(obj);
	}

	/**
	 * Can access indexed objects
	 * @return object list
	 */
	public List<String> accessIndexedObjects()
	{
		// Computed once from the indexable objects this user can read, then kept. Objects added or
		// removed afterwards do not change it while m_object_index stays set.
		if (this.data.m_object_index==null)
		{
			String[] objects = IndexCore.getIndexableObjects();
			this.data.m_object_index = new ArrayList<>();
			for (int i=0; objects!=null && i<objects.length; i++)
				if (accessObject(objects[i]))
					this.data.m_object_index.add(StringIntern.getValue(objects[i]));
		}
		return this.data.m_object_index;
	}

	/**
	 * Add object to the accessible objects
	 * @param obj object name
	 */
	public void addAccessObject(String obj)
	{
		if(obj==null) return;
		// The membership check keeps each object name at most once in the list.
		if(this.data.m_object.contains(obj))
			return;
		this.data.m_object.add(StringIntern.getValue(obj));
	}

	/**
	 * Add object to the accessible objects
	 * @param obj object name
	 */
	public void addAccessRead(String obj)
	{
		addAccessObject(obj);
	}

	/**
	 * Remove object from the accessible objects
	 * @param obj object name
	 */
	public void delAccessObject(String obj)
	{
		if(obj==null) return;
		this.data.m_object.remove(obj);
	}

	/**
	 * Remove object from the accessible objects
	 * @param obj object name
	 */
	public void removeAccessObject(String obj)
	{
		delAccessObject(obj);
	}

	/**
	 * Remove object from the accessible objects
	 * @param obj object name
	 */
	public void delAccessRead(String obj)
	{
		delAccessObject(obj);
	}

	/**
	 * Remove object from the accessible objects
	 * @param obj object name
	 */
	public void removeAccessRead(String obj)
	{
		delAccessObject(obj);
	}

	/**
	 * Can access process
	 * @return process map
	 */
	public Map<String,String> getProcess()
	{
		return this.data.m_process;
	}

	/**
	 * Can access process
	 * @param process code
	 * @return true if process can be accessed
	 */
	public boolean accessProcess(String process)
	{
		if(process==null) return false;
		return this.data.m_process.containsKey(process);
	}

	/**
	 * Add process to the accessible processes
	 * @param process code
	 */
	public void addAccessProcess(String process)
	{
		if(process==null) return;
		// Process access is stored as a key with the YES marker.
		this.data.m_process.put(StringIntern.getValue(process),StringIntern.YES);
	}

	/**
	 * Remove process from the accessible processes
	 * @param process code
	 */
	public void delAccessProcess(String process)
	{
		if(process==null) return;
		this.data.m_process.remove(process);
	}

	/**
	 * Can access to the action for an object
	 * @param obj object name
	 * @param action action code
	 * @return true if user can access the action for an object
	 */
	public boolean accessAction(String obj, String action)
	{
		if(obj==null || action==null) return false;
		if(this.data.m_objectActions!=null) {
			List<Action> v = this.data.m_objectActions.get(obj);
			if(v==null) return false;
			for(int i=0;i<v.size();i++)
			{
				Action a=v.get(i);
				// The first action with that name decides, through its enabled state.
				if(a!=null && a.getName().equals(action))
					return a.isEnabled();
			}
		}
		return false;
	}

	/**
	 * Enable a given action for an object
	 * @param obj object name
	 * @param action action code
	 */
	public void enableAction(String obj, String action)
	{
		if(obj==null || action==null) return;
		if(this.data.m_objectActions!=null) {
			List<Action> v = this.data.m_objectActions.get(obj);
			if(v==null) return;
			for(int i=0;i<v.size();i++)
			{
				Action a=v.get(i);
				if(a!=null && a.getName().equals(action))
				{
					// Only the first action with that name is enabled. disableAction below behaves
					// the same way.
					a.enable();
					return;
				}
			}
		}
	}
	
	/**
	 * Disable a given action for an object
	 * @param obj object name
	 * @param action action code
	 */
	public void disableAction(String obj, String action)
	{
		if(obj==null || action==null) return;
		if(this.data.m_objectActions!=null) {
			List<Action> v = this.data.m_objectActions.get(obj);
			if(v==null) return;
			for(int i=0;i<v.size();i++)
			{
				Action a=v.get(i);
				if(a!=null && a.getName().equals(action))
				{
					a.disable();
					return;
				}
			}
		}
	}
	
	/**
	 * Is the new action accessible for an object
	 * @param obj object name
	 * @return true if the new action is accessible for the object
	 * @deprecated Use {@link #accessCreate(String)}
	 */
	@Deprecated
	public final boolean accessNew(String obj)
	{
		AppLog.deprecation(getClass(),"accessNew","accessCreate",false);
		return accessCreate(obj);
	}
	
	/**
	 * Is the new action accessible for an object
	 * @param obj object name
	 * @return true if the new action is accessible for the object
	 */
	public boolean accessCreate(String obj)
	{
		// Without a login there is no create right, whatever the map holds, and only the YES
		// marker grants the right. accessUpdate and accessDelete follow the same rule.
		if(this.data.m_login==null || obj==null) return false;
		String val = this.data.m_new.get(obj);
		if(val==null) return false;
		if (val.equals(StringIntern.YES)) return true;
		return false;
	}

	/**
	 * Enable a new action for an object
	 * @param obj object name
	 * @deprecated Use {@link #addAccessCreate(String)}
	 */
	@Deprecated
	public final void addAccessNew(String obj)
	{
		AppLog.deprecation(getClass(),"addAccessNew","addAccessCreate",false);
		addAccessCreate(obj);
	}

	/**
	 * Enable a new action for an object
	 * @param obj object name
	 */
	public void addAccessCreate(String obj)
	{
		if(obj==null) return;
		// The object is stored with the YES marker that accessCreate compares against.
		this.data.m_new.put(StringIntern.getValue(obj),StringIntern.YES);
	}
	
	/**
	 * Disable a new action for an object
	 * @param obj object name
	 * @deprecated Use {@link #delAccessCreate(String)}
	 */
	@Deprecated
	public final void delAccessNew(String obj)
	{
		AppLog.deprecation(getClass(),"delAccessNew","delAccessCreate",false);
		delAccessCreate(obj);
	}
	
	/**
	 * Disable a new action for an object
	 * @param obj object name
	 */
	public void delAccessCreate(String obj)
	{
		if(obj==null) return;
		this.data.m_new.remove(obj);
	}

	/**
	 * Disable an new action for an object
	 * @param obj object name
	 */
	public void removeAccessCreate(String obj)
	{
		delAccessCreate(obj);
	}

	/**
	 * Is the update action accessible for an object
	 * @param obj object name
	 * @return true if the update action is accessible for an object
	 */
	public boolean accessUpdate(String obj)
	{
		if(this.data.m_login==null || obj==null) return false;
		String val = this.data.m_upd.get(obj);
		if(val==null) return false;
		if (val.equals(StringIntern.YES)) return true;
		return false;
	}

	/**
	 * Enable the update action for an object
	 * @param obj object name
	 */
	public void addAccessUpdate(String obj)
	{
		if(obj==null) return;
		this.data.m_upd.put(StringIntern.getValue(obj),StringIntern.YES);
	}
	
	/**
	 * Disable the update action for an object
	 * @param obj object name
	 */
	public void delAccessUpdate(String obj)
	{
		if(obj==null) return;
		this.data.m_upd.remove(obj);
	}

	/**
	 * Disable an update action for an object
	 * @param obj object name
	 */
	public void removeAccessUpdate(String obj)
	{
		delAccessUpdate(obj);
	}

	/**
	 * Is the delete action accessible for an object
	 * @param obj object name
	 * @return true if the delete action is accessible for an object
	 */
	public boolean accessDelete(String obj)
	{
		if(this.data.m_login==null || obj==null) return false;
		String val = this.data.m_del.get(obj);
		if(val==null) return false;
		if (val.equals(StringIntern.YES)) return true;
		return false;
	}

	/**
	 * Remove the delete action for an object
	 * @param obj object name
	 */
	public void delAccessDelete(String obj)
	{
		if(obj==null) return;
		this.data.m_del.remove(obj);
	}
	
	/**
	 * Disable an delete action for an object
	 * @param obj object name
	 */
	public void removeAccessDelete(String obj)
	{
		delAccessDelete(obj);
	}

	/**
	 * Enable the delete action for an object
	 * @param obj object name
	 */
	public void addAccessDelete(String obj)
	{
		if(obj==null) return;
		this.data.m_del.put(StringIntern.getValue(obj),StringIntern.YES);
	}

	/**
	 * Change object permissions
	 * @param obj object name
	 * @param create new status
	 * @param read new status
	 * @param update new status
	 * @param delete new status
	 * @return old CRUD status
	 */
	public boolean[] changeAccess(String obj, boolean create, boolean read, boolean update, boolean delete)
	{
		// Save old value
		boolean c = accessCreate(obj);
		// Read access is membership in the object list, not an entry in a marker map.
		boolean r = accessObject(obj);
		boolean u = accessUpdate(obj);
		boolean d = accessDelete(obj);
		// The previous state, in the order create, read, update, delete. Passing this array back
		// to changeAccess(obj, crud) restores it.
		boolean[] crud = { c, r, u, d };

		// Change access
		if (!c && create) addAccessCreate(obj);
		else if (c && !create) delAccessCreate(obj);

		if (!r && read) addAccessObject(obj);
		else if (r && !read) delAccessObject(obj);

		if (!u && update) addAccessUpdate(obj);
		else if (u && !update) delAccessUpdate(obj);

		if (!d && delete) addAccessDelete(obj);
		else if (d && !delete) delAccessDelete(obj);

		return crud;
	}

	/**
	 * Change object permissions
	 * @param obj object name
	 * @param crud status array (mimic the result of {@link #changeAccess(String,boolean,boolean,boolean,boolean)})
	 * @return old CRUD status
	 */
	public boolean[] changeAccess(String obj, boolean[] crud)
	{
		// Any array other than exactly four flags returns null and changes nothing.
		if (crud==null || crud.length!=4) return null;
		return changeAccess(obj,crud[0],crud[1],crud[2],crud[3]);
	}

	/**
	 * Get visibility
	 * @return visibility
	 */
	public Map<String,List<ObjectVisibility>> getVisibilities()
	{
		return this.data.m_visibility;
	}

	/**
	 * Get visibility
	 * @param object object name
	 * @param type code
	 * @return visibility
	 */
	public List<ObjectVisibility> getVisibility(String object, char type)
	{
		// Visibility keys are the object name, a colon and the function code, so a FUNCTION_READ
		// lookup on "Obj" reads "Obj:L".
		return this.data.m_visibility.get(object+":"+type);
	}

	/**
	 * Get visibility
	 * @param object object name
	 * @param action action
	 * @return visibility
	 */
	public List<ObjectVisibility> getVisibility(String object, String action)
	{
		// Action visibilities append the action name to the action code, for example
		// "Obj:A:myAction".
		return this.data.m_visibility.get(object+":"+FUNCTION_ACTION+":"+action);
	}

	/**
	 * Are sessions to be logged
	 * @return true if sessions are to be logged
	 */
	public boolean logSession()
	{
		return SystemParameters.logSession();
	}

	/**
	 * Set logSession flag
	 * @param b flag
	 */
	public void setLogSession(boolean b)
	{
		SystemParameters.setLogSession(b);
	}

	/**
	 * Is the log mode for the level "debug"
	 * @return true if the log mode for the level "debug"
	 */
	public boolean logDebug()
	{
		return SystemParameters.logDebug();
	}

	/**
	 * Set log mode for the level "debug"
	 * @param b flag
	 */
	public void setLogDebug(boolean b)
	{
		SystemParameters.setLogDebug(b);
	}

	/**
	 * Is the log mode for the level "info"
	 * @return true if the log mode for the level "info"
	 */
	public boolean logInfo()
	{
		return SystemParameters.logInfo();
	}

	/**
	 * Set log mode for the level "info"
	 * @param b flag
	 */
	public void setLogInfo(boolean b)
	{
		SystemParameters.setLogInfo(b);
	}

	/**
	 * Is the log mode activated warning level
	 * @return true if the log mode for warning level is activated
	 */
	public boolean logWarning()
	{
		return SystemParameters.logWarning();
	}

	/**
	 * Set log warning
	 * @param b flag
	 */
	public void setLogWarning(boolean b)
	{
		SystemParameters.setLogWarning(b);
	}

	/**
	 * Is the log mode activated for error level
	 * @return true if the log mode for error level is activated
	 */
	public boolean logError()
	{
		return SystemParameters.logError();
	}

	/**
	 * Set log error
	 * @param b flag
	 */
	public void setLogError(boolean b)
	{
		SystemParameters.setLogError(b);
	}

	/**
	 * Is the log mode activated for fatal level
	 * @return true if the log mode for fatal level is activated
	 */
	public boolean logFatal()
	{
		return SystemParameters.logFatal();
	}

	/**
	 * Set log fatal
	 * @param b flag
	 */
	public void setLogFatal(boolean b)
	{
		SystemParameters.setLogFatal(b);
	}

	/**
	 * Is the log mode for objects
	 * @return true if the log mode for objects
	 */
	public boolean logObject()
	{
		return SystemParameters.logObject();
	}

	/**
	 * Set log mode for objects
	 * @param b flag
	 */
	public void setLogObject(boolean b)
	{
		SystemParameters.setLogObject(b);
	}

	/**
	 * Is the log mode for documents
	 * @return true if the log mode for documents
	 */
	public boolean logDocument()
	{
		return SystemParameters.logDocument();
	}

	/**
	 * Set log mode for documents
	 * @param b flag
	 */
	public void setLogDocument(boolean b)
	{
		SystemParameters.setLogDocument(b);
	}

	/**
	 * Get displayed splash screen's duration in seconds
	 * @return displayed splash screen's duration in seconds
	 */
	public int getRailway()
	{
		return SystemParameters.getRailway();
	}

	/**
	 * Set displayed splash screen's duration in seconds
	 * @param p displayed splash screen's duration in seconds
	 */
	public void setRailway(int p)
	{
		SystemParameters.setRailway(p);
	}

	/**
	 * Show navigator scroll panel
	 * @return true if navigator is shown
	 */
	public boolean showNavigator()
	{
		return SystemParameters.showNavigator();
	}

	/**
	 * Show navigator scroll panel
	 * @param p show navigator scroll panel flag
	 */
	public void setShowNavigator(boolean p)
	{
		SystemParameters.setShowNavigator(p);
	}

	/**
	 * get global object source directory
	 * @return object source directory
	 * @deprecated Use {@link #getSrcDir()}
	 */
	@Deprecated
	public final String getBeanDir()
	{
		AppLog.deprecation(getClass(),"getBeanDir","getSrcDir",false);
		return getSrcDir();
	}

	/**
	 * Set global object source directory
	 * @param d object source directory
	 * @deprecated Use {@link #setSrcDir(String)}
	 */
	@Deprecated
	public final void setBeanDir(String d)
	{
		AppLog.deprecation(getClass(),"setBeanDir","setSrcDir",false);
		setSrcDir(d);
	}

	/**
	 * get global object source directory
	 * @return object source directory
	 */
	public String getSrcDir()
	{
		return SystemParameters.getSrcDir();
	}

	/**
	 * Set global object source directory
	 * @param d object source directory
	 */
	public void setSrcDir(String d)
	{
		SystemParameters.setSrcDir(d);
	}

	/**
	 * get global object binary directory
	 * @return global object binary directory
	 */
	public String getBinDir()
	{
		return SystemParameters.getBinDir();
	}

	/**
	 * Set global object binary directory
	 * @param d global object binary directory
	 */
	public void setBinDir(String d)
	{
		SystemParameters.setBinDir(d);
	}

	/**
	 * get global document directory
	 * @return global document directory
	 */
	public String getDocDir()
	{
		return SystemParameters.getDocDir();
	}

	/**
	 * Set global document directory
	 * @param p global document directory
	 */
	public void setDocDir(String p)
	{
		SystemParameters.setDocDir(p);
	}

	/**
	 * get local document directory
	 * @return local document directory
	 */
	public String getDocLocalDir()
	{
		return SystemParameters.getDocLocalDir();
	}

	/**
	 * Set local document directory
	 * @param p local document directory
	 */
	public void setDocLocalDir(String p)
	{
		SystemParameters.setDocLocalDir(p);
	}

	/**
	 * get recycle bin directory
	 * @return recycle bin directory
	 */
	public String getRecycleBinDir()
	{
		return SystemParameters.getRecycleBinDir();
	}

	/**
	 * Set recycle bin directory
	 * @param p recycle bin directory
	 */
	public void setRecycleBinDir(String p)
	{
		SystemParameters.setRecycleBinDir(p);
	}

	/**
	 * get cache directory for the platform
	 * @return cache directory
	 */
	public String getCacheDir()
	{
		return SystemParameters.getCacheDir();
	}

	/**
	 * Set cache directory for the platform
	 * @param p cache directory for the platform
	 */
	public void setCacheDir(String p)
	{
		SystemParameters.setCacheDir(p);
	}

	/**
	 * get the default application additional sub-package
	 * @return default application additional sub-package
	 */
	public String getSubPackage()
	{
		return SystemParameters.getSubPackage();
	}

	/**
	 * Set the default application additional sub-package
	 * @param sp default application additional sub-package
	 */
	public void setSubPackage(String sp)
	{
		SystemParameters.setSubPackage(sp);
	}

	/**
	 * Get maximum size for an attached file
	 * @return size max
	 */
	public long getDocDirMax()
	{
		return SystemParameters.getDocDirMax();
	}

	/**
	 * Set maximum size for an attached file
	 * @param n size max
	 */
	public void setDocDirMax(long n)
	{
		SystemParameters.setDocDirMax(n);
	}

	/**
	 * Get design project directory
	 * @return design project directory
	 */
	public String getProjectDir()
	{
		return SystemParameters.getProjectDir();
	}

	/**
	 * Set design project directory
	 * @param p design project directory
	 */
	public void setProjectDir(String p)
	{
		SystemParameters.setProjectDir(p);
	}

	/**
	 * Get the flag permitting to access About panel
	 * @return the flag permitting to access About panel
	 */
	public boolean isAboutEnable()
	{
		// Holders of the admin group see the About panel whatever the system setting.
		return SystemParameters.isAboutEnable() || hasResponsibility(Globals.getAdminGroup());
	}

	/**
	 * Set the flag permitting to access About panel
	 * @param b the flag permitting to access About panel
	 */
	public void setAbout(boolean b)
	{
		SystemParameters.setAbout(b);
	}

	/**
	 * Get window title to displays
	 * @return title to displays
	 */
	public String getWindowTitle()
	{
		return SystemParameters.getWindowTitle();
	}

	/**
	 * Set window title to displays
	 * @param p title to displays
	 */
	public void setWindowTitle(String p)
	{
		SystemParameters.setWindowTitle(p);
	}

	/**
	 * Set the flag enable the panels filter ability
	 * @param b flag
	 */
	public void setPanelFilter(boolean b)
	{
		SystemParameters.setPanelFilter(b);
	}

	/**
	 * Get the flag enable the panels filter ability
	 * @return the flag
	 */
	public boolean isPanelFilterEnable()
	{
		return SystemParameters.isPanelFilterEnable();
	}

	/**
	 * Set the maximum of characters in a panel list cell
	 * @param n maximum
	 */
	public void setPanelCharMax(int n)
	{
		SystemParameters.setPanelCharMax(n);
	}

	/**
	 * Get the maximum of characters in a panel list cell
	 * @return maximum
	 */
	public int getPanelCharMax()
	{
		return SystemParameters.getPanelCharMax();
	}

	/**
	 * Get the flag permitting to display HTML Editor
	 * @return the flag permitting to display HTML Editor
	 */
	public boolean isHtmlEditorEnable()
	{
		return getFlagParameter("USE_HTMLEDITOR");
	}

	/**
	 * Set the flag permitting to display HTML Editor
	 * @param b the flag permitting to display HTML Editor
	 */
	public void setHtmlEditor(boolean b)
	{
		setFlagParameter("USE_HTMLEDITOR",b);
	}

	/**
	 * Get the user menu style (default is accordion, a leading underscore is removed)
	 * @return the user menu style
	 */
	public String getMenuStyle()
	{
		String style = getParameter("MENU_STYLE", "accordion");
		// Only one leading underscore is removed: "_tabs" gives "tabs", and "__tabs" gives
		// "_tabs".
		if(style.startsWith("_"))
			return style = style.substring(1);
		else
			return style;
	}

	/**
	 * Get current DB patch level
	 * @return DB patch level (P00 by default)
	 */
	public String getDBPatchLevel()
	{
		return getParameter("PATCH_LEVEL", "P00");
	}

	/**
	 * Get content directory
	 * @return content directory
	 */
	public String getContentDir()
	{
		return SystemParameters.getContentDir();
	}

	/**
	 * Set content directory
	 * @param p content directory
	 */
	public void setContentDir(String p)
	{
		SystemParameters.setContentDir(p);
	}

	/**
	 * Get external documents directory
	 * @return external documents directory
	 */
	public String getExternalDocsDir()
	{
		return SystemParameters.getExternalDocsDir();
	}

	/**
	 * Set external documents directory
	 * @param p external documents directory
	 */
	public void setExternalDocsDir(String p)
	{
		SystemParameters.setExternalDocsDir(p);
	}

	/**
	 * Get import directory
	 * @return import directory
	 */
	public String getImportDir()
	{
		return SystemParameters.getImportDir();
	}

	/**
	 * Set import directory
	 * @param p import directory
	 */
	public void setImportDir(String p)
	{
		SystemParameters.setImportDir(p);
	}

	/**
	 * Get export directory
	 * @return export directory
	 */
	public String getExportDir()
	{
		return SystemParameters.getExportDir();
	}

	/**
	 * Set export directory
	 * @param p export directory
	 */
	public void setExportDir(String p)
	{
		SystemParameters.setExportDir(p);
	}

	/**
	 * Get index directory
	 * @return index directory
	 */
	public String getIndexDir()
	{
		return SystemParameters.getIndexDir();
	}

	/**
	 * Set index directory
	 * @param p index directory
	 */
	public void setIndexDir(String p)
	{
		SystemParameters.setIndexDir(p);
	}

	/**
	 * Get temp directory
	 * @return temp directory
	 */
	public String getTmpDir()
	{
		return SystemParameters.getTmpDir();
	}

	/**
	 * Set temp directory
	 * @param p temp directory
	 */
	public void setTmpDir(String p)
	{
		SystemParameters.setTmpDir(p);
	}

	/**
	 * Get log directory
	 * @return log directory
	 */
	public String getLogDir()
	{
		return SystemParameters.getLogDir();
	}

	/**
	 * Set log directory
	 * @param p log directory
	 */
	public void setLogDir(String p)
	{
		SystemParameters.setLogDir(p);
	}

	/**
	 * Get hash algorithm for stored passwords
	 * @return hash algorithm
	 */
	public String getHashAlgorithm()
	{
		return SystemParameters.getHashAlgorithm();
	}

	/**
	 * Set hash algorithm for stored passwords
	 * @param p hash algorithm
	 */
	public void setHashAlgorithm(String p)
	{
		SystemParameters.setHashAlgorithm(p);
	}

	/**
	 * Get encoding format of passwords hash
	 * @return encoding format
	 * @deprecated Use {@link #getHashEncoding()}
	 */
	@Deprecated
	public String getHashPassword()
	{
		return SystemParameters.getHashEncoding();
	}

	/**
	 * Set encoding format of passwords hash
	 * @param p encoding format
	 * @deprecated Use {@link #setHashEncoding(String)}
	 */
	@Deprecated
	public void setHashPassword(String p)
	{
		SystemParameters.setHashEncoding(p);
	}

	/**
	 * Get encoding format of passwords hash
	 * @return encoding format
	 */
	public String getHashEncoding()
	{
		return SystemParameters.getHashEncoding();
	}

	/**
	 * Set encoding format of passwords hash
	 * @param p encoding format
	 */
	public void setHashEncoding(String p)
	{
		SystemParameters.setHashEncoding(p);
	}

	/**
	 * Get a log event from its code (ie.: "EDOC000123")
	 * @param code event code
	 * @return log event
	 */
	public AppLogEvent getLogEvent(String code)
	{
		// Any failure while reading the cache yields null instead of an exception.
		try { return CoreCache.getInstance().getLogEvents().get(code); }
		catch (Exception e) { return null; }
	}

	/**
	 * Get the whole log events map
	 * @return the whole log events map
	 */
	public ConcurrentMap<String,AppLogEvent> getLogEvents()
	{
		try { return CoreCache.getInstance().getLogEvents(); }
		catch (Exception e) { return null; }
	}

	/**
	 * Is wildcards conversion enabled
	 * @return Flag
	 */
	public boolean isConvertWildcards()
	{
		return SystemParameters.isConvertWildcards();
	}

	/**
	 * Set wildcards conversion flag
	 * @param b Flag
	 */
	public void setConvertWildcards(boolean b)
	{
		SystemParameters.setConvertWildcards(b);
	}

	/**
	 * Register a calculated target for an object field
	 * @param object object name
	 * @param field field name
	 * @param target target
	 * @param refId reference ID
	 */
	public synchronized void addObjectCalculated(String object, String field, String target, String refId)
	{
		// Synchronized, and the nested maps are created on demand.
		if (this.data.m_ref_calc==null)
			this.data.m_ref_calc=new HashMap<>();
		HashMap<String,List<String>> fields = this.data.m_ref_calc.get(object);
		if (fields==null)
		{
			fields = new HashMap<>();
			this.data.m_ref_calc.put(StringIntern.getValue(object),fields);
		}
		List<String> targets = fields.get(field);
		if (targets==null)
		{
			targets = new ArrayList<>();
			fields.put(field,targets);
		}
		// Target and reference id are joined with a colon, for example "T:42". A pair that is
		// already registered is not added again.
		String t=target+":"+refId;
		if (!targets.contains(t)) targets.add(t);
	}

	public Map<String,HashMap<String,List<String>>> getObjectCalculated()
	{
		return this.data.m_ref_calc;
	}

	/**
	 * Get the maximum size for an uploaded file
	 * @return Maximum size for an uploaded file
	 */
	public long getMaxUploadSize()
	{
		return SystemParameters.getMaxUploadSize();
	}
	
	/**
	 * Set the maximum size for an uploaded file
	 * @param s Maximum size for an uploaded file
	 */
	public void setMaxUploadSize(long s)
	{
		SystemParameters.setMaxUploadSize(s);
	}
	
	/**
	 * Is completion enabled ?
	 * @return true if completion is enabled
	 */
	public boolean isCompletionEnable()
	{
		return SystemParameters.isCompletionEnable();
	}

	/**
	 * Set completion
	 * @param b completion flag
	 */
	public void setCompletion(boolean b)
	{
		SystemParameters.setCompletion(b);
	}
	
	/**
	 * IO interface enable ?
	 * @return IO interface
	 */
	public boolean isIOInterfaceEnable()
	{
		return SystemParameters.isIOInterfaceEnable();
	}

	/**
	 * Enable IO interface
	 * @param b IO interface
	 */
	public void setIOInterface(boolean b)
	{
		SystemParameters.setIOInterface(b);
	}
	
	/**
	 * GIT interface enable ?
	 * @return GIT interface
	 */
	public boolean isGITInterfaceEnable()
	{
		return SystemParameters.isGITInterfaceEnable();
	}

	/**
	 * Enable GIT interface
	 * @param b GIT interface
	 */
	public void setGITInterface(boolean b)
	{
		SystemParameters.setGITInterface(b);
	}
	
	/**
	 * API interface enabled ?
	 * @return API Interface
	 */
	public boolean isAPIInterfaceEnable()
	{
		return SystemParameters.isAPIInterfaceEnable();
	}

	/**
	 * Enable API interface
	 * @param b API interface
	 */
	public void setAPIInterface(boolean b)
	{
		SystemParameters.setAPIInterface(b);
	}
	
	/**
	 * Get platform version
	 * @return platform version (overriden by system parameter VERSION if defined)
	 */
	public String getVersion() {
		return getParameter("VERSION",Globals.getPlatformVersion());
	}
	
	/**
	 * Get platform solution's powered by details
	 * @return powered by details (system parameter POWERED_BY, empty if not defined)
	 */
	public String getPoweredBy() {
		return getParameter("POWERED_BY","");
	}
	
	/**
	 * Get current authentication method
	 * @return authentication method
	 */
	public int getAuthMethod() {
		return this.data.m_authMethod;
	}

	/**
	 * Default authentication method?
	 * @return true if current authentication method is default
	 */
	public boolean isDefaultAuthMethod() {
		// Method codes as these tests read them: 0 default, 1 or 2 OAuth2, 3 SAML, 4 custom.
		return getAuthMethod()==0;
	}

	/**
	 * OAuth2 (implicit or code grant) authentication method?
	 * @return true if using an OAuth2 authentication method
	 */
	public boolean isOAuth2AuthMethod() {
		return getAuthMethod()==1 || getAuthMethod()==2;
	}

	/**
	 * SAML authentication method?
	 * @return true if current authentication method is SAML
	 */
	public boolean isSAMLAuthMethod() {
		return getAuthMethod()==3;
	}

	/**
	 * Custom authentication method?
	 * @return true if current authentication method is custom
	 */
	public boolean isCustomAuthMethod() {
		return getAuthMethod()==4;
	}

	/**
	 * Get authentication provider code (either OAuth2 or SAML group code)
	 * @return OAuth2 or SAML group code
	 */
	public String getAuthProvider() {
		return this.data.m_authProvider;
	}
	
	/*
	 * Force user to change is password or not
	 * @return true if user need to change password
	 */
	public boolean isForcedChangePassword() {
		return this.data.m_forcedChangePwd;
	}
	
	/*
	 * Change the forced change password status of a user
	 */
	public void setForcedChangePassword(boolean forcedChangePwd) {
		this.data.m_forcedChangePwd = forcedChangePwd;
	}

	/**
	 * Limit license rights to just LicenseKey creation/update 
	 */
	public void limitLicenseRights() {
		// Read before anything is cleared, because clearing the updatable map removes this very
		// right.
		boolean updateLicense = accessUpdate("LicenseKey");
		// Remove all menu
		getDomains().clear();
		getObjects().clear();
		getCreatable().clear();
		getUpdatable().clear();
		getDeletable().clear();
		getMap().clear();
		getShortcuts().clear();
		setHome(null);
		// Disable extras and menu
		getData().m_menu=false;
		getData().m_extra=false;
		setFlagParameter("SHOW_SHORTCUTS",false);
		setFlagParameter("USE_SEARCH_INDEX",false);
		// Set LicenseKey rights
		if(updateLicense)
		{
			// Full rights on LicenseKey come back only if update was held before the reset.
			this.addAccessObject("LicenseKey");
			addAccessCreate("LicenseKey");
			addAccessUpdate("LicenseKey");
			addAccessDelete("LicenseKey");
		}
	}

	/**
	 * Get the current disposition
	 * @return the name of the current disposition if defined or the disposition parameter or "default"
	 */
	public String getDisposition() {
		String disp = null;
		// The name comes from the current definition, then the DISPOSITION parameter, then
		// "default". An unknown name is logged as a warning but still returned.
		if(this.data.m_disposition!=null)
			disp = this.data.m_disposition.getName();
		if(Tool.isEmpty(disp))
			disp = getParameter("DISPOSITION", "default");
		if(CoreCache.getInstance().getDisposition(disp)==null)
			AppLog.log("WCORED0001",getClass(),"getDisposition","Unable to get disposition "+disp,null,null);
		return disp;
	}
	
	/**
	 * Get the current disposition definition if it exists
	 * @return the current disposition definition (can be null) 
	 */
	public Disposition getDispositionDefinition() {
		return this.data.m_disposition;
	}
	
	/**
	 * Set the current disposition definition
	 * @param d the current disposition definition
	 */
	public void setDispositionDefinition(Disposition d) {
		this.data.m_disposition = d;
	}

	/**
	 * Get the theme name corresponding to the default system parameter value if defined
	 * @return the name of the selected theme or an empty string for the default theme
	 */
	public String getTheme() {
		// Get selected theme parameter
		String theme=getParameter("THEME","default").trim().toLowerCase();
		// Case and surrounding spaces are ignored, so " Default " also gives "".
		return "default".equals(theme) ? "" : theme;
	}

	/**
	 * Is there a registration group ?
	 * @return true if there is at least one registration group
	 */
	public boolean hasRegistration()
	{
		return !getRegistrationGroups().isEmpty();
	}
	
	/**
	 * Get registration groups
	 * @return registration groups
	 */
	public List<GroupDB> getRegistrationGroups()
	{
		// Registration groups are the cached groups of type "R".
		return CoreCache.getInstance().getGroups("R");
	}

	/**
	 * Get easy mode clear cache flag
	 * @return easy mode clear cache flag
	 */
	public boolean isEasyModeClearCache() {
		return getFlagParameter("EASYMODE_CLEARCACHE");
	}

	/**
	 * Set easy mode clear cache flag
	 * @param easyModeClearCache easy mode clear cache flag
	 */
	public void setEasyModeClearCache(boolean easyModeClearCache) {
		setFlagParameter("EASYMODE_CLEARCACHE", easyModeClearCache);
	}

	/**
	 * Get java locale
	 * @return the java locale
	 */
	public Locale getLocale()
	{
		return Tool.getLocale(getLang());
	}
	
	public JSONObject toJSONObject() {
		return toJSONObject(true,false);
	}
	
	public JSONObject toJSONObject(boolean toResponsibilities, boolean toParameters) {
		// userid goes through getUserId, so a non-numeric id throws NumberFormatException out of
		// this method.
		JSONObject json = new JSONObject()
					.put("login", getLogin())
					.put("userid", getUserId())
					.put("firstname", getFirstName())
					.put("lastname", getLastName())
					.put("lang", getLang());
		if(toResponsibilities)
			try {
				// Responsibilities come from the comma-separated list. Any failure, such as a
				// missing list, silently leaves the key out.
				json.put("responsibilities", new JSONArray(getRespList().split(",")));
			} catch (Exception e) {};
		if(toParameters)
			try {
				JSONArray p = new JSONArray();
				Map<String, Serializable> ps = getParameters();
				for(String k : ps.keySet())
					p.put(new JSONObject().put("name", k).put("value",ps.get(k).toString()));
				json.put("sysparams", p);
			} catch (Exception e) {};
		return json;
	}
	
	@Override
	public String toString() {
		// The default text form includes responsibilities but not session parameters.
		return toJSONObject(true,false).toString();
	}
	
	public String toString(boolean toResponsibilities, boolean toParameters) {
		return toJSONObject(toResponsibilities,toParameters).toString();
	}
}
