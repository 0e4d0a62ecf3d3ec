package com.lanvono.util.tools;

import com.lanvono.objects.System.Module;
import com.lanvono.util.AppLog;
import com.lanvono.util.CronJob;
import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.GroupDB;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.SessionInfo;
import com.lanvono.util.Tool;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Atlassian Crowd integration
 */
public class CrowdTool {
	/**
	 * Get CROWD URL
	 * @return URL
	 */
	public static String getURL() {
		return Grant.getSystemAdmin().getParameter("CROWD_URL");
	}

	/**
	 * SSO enable
	 * @return SSO enable
	 */
	public static boolean useSSO() {
		return Grant.getSystemAdmin().getFlagParameter("CROWD_USE_SSO", false);
	}

	/**
	 * Debug enable
	 * @return Debug enable
	 */
	public static boolean debug() {
		return Grant.getSystemAdmin().getFlagParameter("CROWD_DEBUG", false);
	}

	/**
	 * Get CROWD token key name
	 * @return Token key name
	 */
	public static String getTokenKey() {
		return Grant.getSystemAdmin().getParameter("CROWD_TOKENKEY", "crowd.token_key");
	}

	/**
	 * Use local authentication
	 * @return Flag
	 */
	public static boolean useLocalAuth() {
		return Grant.getSystemAdmin().getParameter("CROWD_FALLBACK", "").equals("local");
	}

	/**
	 * Fall back URL
	 * @return URL
	 */
	public static String fallBackURL() {
		String url = Grant.getSystemAdmin().getParameter("CROWD_FALLBACK", "");
		// Only values starting with "http" or "/" count as a URL; "local" and any other value give
		// null here, and "local" is detected by useLocalAuth instead.
		return (url.startsWith("http") || url.startsWith("/")) ? url : null;
	}

	/**
	 * Invalidate on logout
	 * @return Flag
	 */
	public static boolean invalidateOnLogout() {
		return Grant.getSystemAdmin().getFlagParameter("CROWD_LOGOUT_INVALIDATE", true);
	}

	/**
	 * Get logout URL
	 * @return URL
	 */
	public static String logoutURL() {
		return Grant.getSystemAdmin().getParameter("CROWD_LOGOUT_URL", HTMLTool.getPublicMainURL(null));
	}

	/**
	 * Call a CROWD service
	 * @param service service URI
	 * @param method HTTP method
	 * @param params content data (sent as JSON)
	 * @return response
	 */
	public static String call(String service, String method, Map<String,String> params) {
		Grant g = Grant.getSystemAdmin();
		// The service is appended unchanged, so it must start with "/".
		String addr = getURL()+service;
		String enc =  g.getParameter("CROWD_ENCODING", "utf-8");
		String user = g.getParameter("CROWD_APP_NAME");
		String pwd = g.getParameter("CROWD_APP_PWD");

		try {
			String json = (params != null) ? JSONTool.mapToJSON(params) : null;
			String[] headers = { "Content-Type: application/json", "Accept: application/json" };

			boolean debug = debug();
			// Request body may hold credentials, so it is not logged
			if (debug) AppLog.info(CrowdTool.class, "call", "CROWD service="+service+" method="+method+" json="+(json != null ? "[hidden]" : null), null);
			String resp = Tool.readUrl(addr, user, pwd, method, json, headers, enc);
			if (debug) AppLog.info(CrowdTool.class, "call", "CROWD response="+resp, null);
			return resp;
		} catch (Exception e) {
			AppLog.error(CrowdTool.class, "call", "service fault: "+service, e, g);
		}
		// Any fault yields null, so callers must handle a missing response.
		return null;
	}

	/**
	 * Authentication
	 * @param login login
	 * @param pwd password
	 * @throws Exception
	 */
	public static void authent(String login, String pwd) throws Exception {
		Map<String,String> p = new HashMap<String,String>();
		p.put("value", pwd);
		String json = call("/authentication?username="+HTTPTool.encode(login), "POST", p);

		// call returns null on any fault, so parsing fails here and the exception reaches the
		// caller.
		JSONObject o = new JSONObject(json);
		// A "reason" key marks an error response from Crowd.
		if (o.has("reason"))
			throw new Exception(o.getString("reason"));
	}

	/**
	 * Validate a session
	 * @param token Session token
	 * @return login
	 * @throws Exception
	 */
	public static String validateSession(String token) throws Exception {
		Map<String,String> p = new HashMap<String,String>();
		// The token is wrapped in braces before URL encoding.
		String service = "/session/"+HTTPTool.encode("{"+token+"}");
		String json = call(service, "POST", p);

		JSONObject o = new JSONObject(json);
		if (o.has("reason"))
			throw new Exception(o.getString("reason"));
		return o.getJSONObject("user").getString("name");
	}

	/**
	 * Create a new session
	 * @param login Login
	 * @param pwd Password
	 * @return CROWD token
	 * @throws Exception
	 */
	public static String createSession(String login, String pwd) throws Exception {
		// "username" : "testUser", "password":"testPassword",
		Map<String,String> p = new HashMap<String,String>();
		p.put("username", login);
		p.put("password", pwd);
		String json = call("/session", "POST", p);

		JSONObject o = new JSONObject(json);
		if (o.has("reason"))
			throw new Exception(o.getString("reason"));
		// Returns an empty string if the response has no token.
		return o.optString("token");
	}

	/**
	 * Invalidate a session
	 * @param token Session token
	 */
	public static void invalidateSession(String token) {
		if (!Tool.isEmpty(token)) {
			String service = "/session/"+HTTPTool.encode("{"+token+"}");
			call(service, "DELETE", null);
		}
	}
	
	/**
	 * Get the list of all CROWD users in a group
	 * @param group CROWD group
	 * @param nested Also search child groups
	 * @param limit Maximum count limit
	 * @return List of logins
	 */
	public static List<String> getUsers(String group, boolean nested, int limit){
		String mode = nested ? "nested" : "direct";
		String service = "/group/user/"+mode+"?groupname="+HTTPTool.encode(group);
		// A limit of zero or less sends no max-results, leaving the server default.
		if(limit > 0)
			service += "&max-results=" + limit;

		// Stays null when the response is empty; a response without "users" throws.
		List<String> list = null;
		String json = call(service, "GET", null);
		if(!Tool.isEmpty(json)){
			list = new ArrayList<String>();
			JSONObject o = new JSONObject(json);
			JSONArray users = o.getJSONArray("users");
			for(int i=0; i < users.length(); i++){
				o = users.getJSONObject(i);
				String name = o.getString("name");
				list.add(name);
			}
		}
		return list;
	}
	
	/**
	 * Fetch the values of a CROWD user by login
	 * @param login CROWD login
	 * @return JSON of attributes
	 */
	public static String getUserAttributes(String login) {
		return call("/user?expand=attributes&username="+HTTPTool.encode(login), "GET", null);
	}

	/**
	 * Get user groups
	 * @param login CROWD login
	 * @param nested Also search child groups
	 * @return List of group names
	 */
	public static List<String> getUserGroups(String login, boolean nested) {
		String mode = nested ? "nested" : "direct";
		String service = "/user/group/"+mode+"?username="+HTTPTool.encode(login);
		List<String> list = null;
		String json = call(service, "GET", null);
		if(!Tool.isEmpty(json)){
			list = new ArrayList<String>();
			JSONObject o = new JSONObject(json);
			JSONArray groups = o.getJSONArray("groups");
			for(int i=0; i < groups.length(); i++){
				o = groups.getJSONObject(i);
				String group = o.getString("name");
				list.add(group);
			}
		}
		return list;
	}
	
	public static class CrowdUser {
		private String login;
		private JSONObject attributes;
		private List<String> groups;
		
		public CrowdUser(String login) {
			this.login = login;
			// Throws if the attribute call fails; getUser turns that into a null result.
			this.attributes = new JSONObject(getUserAttributes(login));
			this.groups = getUserGroups(this.login, true);
		}
		
		public String getLogin() { return login; }
		public JSONObject getAttributes() { return attributes; }
		public List<String> getGroups() { return groups; }
	}
	
	/**
	 * Get CROWD user
	 * @param login CROWD login
	 * @return CROWD user or <code>null</code>
	 */
	public static CrowdUser getUser(String login) {
		try {
			return new CrowdUser(login);
		} catch(Exception e) {
			AppLog.error(CrowdTool.class, "getUser", "Unable to get user info from Crowd", e, null);
			return null;
		}
	}

	/**
	 * Set user in SessionInfo
	 * @param login Login
	 * @param info AppServer session info
	 */
	public static void setUser(String login, SessionInfo info) {

		if (info == null || Tool.isEmpty(login)) return;

		CrowdUser crowdUser = getUser(login);
		if(crowdUser == null) return;
		// Groups may be null when the group call returned nothing.
		info.setGroups(crowdUser.groups);
		if(crowdUser.attributes != null){
			for(String key : crowdUser.attributes.keySet()) {
				// Custom attributes come as an array nested under "attributes"; entries may be
				// wrapped in MultiValuedAttributeEntity, and only the first value is kept.
				if("attributes".equals(key)){
					JSONArray attributes = crowdUser.attributes.getJSONObject(key).optJSONArray("attributes");
					for(int i=0; attributes != null && i < attributes.length(); i++) {
						JSONObject attribute = attributes.optJSONObject(i);
						if(attribute != null) {
							String attrKey = null; JSONArray attrValues = null;
							JSONObject att = attribute.optJSONObject("MultiValuedAttributeEntity");
							if (att != null) {
								attrKey = att.optString("name"); attrValues = att.optJSONArray("values");
							} else {
								attrKey = attribute.optString("name"); attrValues = attribute.optJSONArray("values");
							}
							if (!Tool.isEmpty(attrKey) && attrValues != null && attrValues.length() > 0) {
								Object attrVal = attrValues.get(0);
								info.put(attrKey, attrVal == null ? "" : attrVal.toString());
							}
						}
					}
				}else {
					Object o = crowdUser.attributes.get(key);
					if(o==null) {
						info.put(key, "");
					} else {
						// At the top level only string values are copied; Crowd names first-name
						// and last-name are mapped to firstname and lastname.
						if (o instanceof String) {
							String value = (String) o;
							if("first-name".equals(key))
								info.put("firstname", value);
							else if("last-name".equals(key))
								info.put("lastname", value);
							else if("email".equals(key))
								info.put("email", value);
							else
								info.put(key, value);
						}
					}
				}
			}
		}
		// The login is set only once the Crowd user was loaded; an early return leaves info
		// untouched.
		info.setLogin(login);
	}
	
	/**
	 * Get child group list
	 * @param parent parent group
	 * @return List of child group names
	 */
	public static List<String> getChildGroups(String parent){
		String service = "/group/child-group/direct?groupname="+HTTPTool.encode(parent);
		List<String> list = null;
		String json = call(service, "GET", null);
		if(!Tool.isEmpty(json)){
			list = new ArrayList<String>();
			JSONObject o = new JSONObject(json);
			JSONArray groups = o.getJSONArray("groups");
			for(int i=0; i < groups.length(); i++){
				o = groups.getJSONObject(i);
				String child = o.getString("name");
				list.add(child);
			}
		}
		return list;
	}
	
	/**
	 * Search users
	 * @param filter Filter
	 * @return JSON of attributes (null if unsuccessfull)
	 */
	public static String searchUsers(String filter){
		// The filter is matched against first name, last name or email, and the whole restriction
		// is encoded once.
		String req = HTTPTool.encode("firstName=" + filter + " or lastName=" + filter + " or email=" + filter);
		String service = "/search?entity-type=user&expand=user&restriction=" + req;
		return call(service, "GET", null);
	}

	/**
	 * Synchronization groups to Simplicité
	 * @param group ObjectDB
	 * @return message with the number of imported groups
	 */
	public static String syncGroups(ObjectDB group){
		Grant g = Grant.getSystemAdmin();
		JSONArray groups = g.getJSONArrayParameter("CROWD_SYNC_GROUPS", "[]");
		for(int i=0; i < groups.length(); i++){
			String grp = groups.getString(i);
			syncGroup(grp, true, group);
		}
		// The count is of configured groups, not users; each group is synced including nested
		// groups.
		return "CROWD Imported " + groups.length() + " groups.";
	}

	/**
	 * Synchronization group to Simplicité
	 * @param group CROWD group
	 * @param nested Also search child groups
	 * @param obj ObjectDB
	 */
	public static void syncGroup(String group, boolean nested, ObjectDB obj){
		// Local groups are named with a "CROWD_" prefix, created in the sync module on first sync,
		// then the id is read again.
		String localGroup = "CROWD_" + group;
		String moduleId = Module.getModuleId(SessionInfo.getSyncModule());
		String groupId = GroupDB.getGroupId(localGroup);
		if(Tool.isEmpty(groupId)){
			SessionInfo.createGroup(localGroup, moduleId);
			groupId = GroupDB.getGroupId(localGroup);
		}
		// At most 10000 users are synced per group.
		List<String> names = getUsers(group, nested, 10000);
		if(names != null && !names.isEmpty()){
			int n = names.size();
			
			Grant admin = Grant.getSystemAdmin();
			ObjectDB resp = admin.getObject("session_Responsability", "Responsability");
			// Concurrent syncs that get this same responsibility object run one at a time.
			synchronized(resp){
				try {
					AppLog.log("ICROWD", CrowdTool.class, "syncGroup", new String[]{"Start sync of group "+group+": "+n+" user(s)"});
					
					// stats
					double min = 0, rate = 0;
					long duration = 0;
					long t0 = new Date().getTime();
					
					for (int i = 0; i < n; i++) {
						String login = names.get(i);
						AppLog.info(CrowdTool.class, "syncGroup", "Sync user "+login+" ("+(i + 1)+"/"+n+")", null);
						
						// Runs every 20 users after the first batch, e.g. i=40 with 120000 ms
						// elapsed gives min=2 and rate=20/min; for n=100 the projected end is t0 +
						// 100*120000/40 ms, i.e. 5 minutes after start.
						if (i % 20 == 0 && i > 0) { // every 20 users
							// Interruption is only checked here, so a stop request takes effect at
							// most 20 users later, and only when a job object is passed.
							if(obj!=null) CronJob.checkForInterruptAndStop(obj);
							duration = new Date().getTime() - t0;
							min = (double)duration/60000;
							rate = min>0 ? i/min : 0;
							// duration is a long, so n*duration/i uses long arithmetic and i is
							// never 0 here.
							String end = Tool.toDateTime(new Date(t0 + (n*duration/i)));
							AppLog.info(CrowdTool.class, "syncGroup", "Sync user perf - duration="+Math.round(min)+"min - rate="+Math.round(rate)+"/min - end="+end, null);
						}
	
						SessionInfo info = new SessionInfo("crowd", login, null);
						setUser(login, info);
	
						// On realise la synchronisation des informations
						info.syncUser(login, true, null);
	
						// On cree une fausse connexion
						Grant g = new Grant();
						// Opens a pseudo session for the user, with a session id derived from the
						// login; it is destroyed once the responsibility is created.
						g.init(login, "_session_synch_crowd_"+login, 0, false, null, Globals.getInterfaceType(), null, info);
	
						// On ajoute les habilitations
						String userId = GroupDB.getUserId(login);
						SessionInfo.createResponsibility(resp, groupId, userId, moduleId);
						
						g.destroy();
					}
					AppLog.log("ICROWD", CrowdTool.class, "syncGroup", new String[]{"Terminated sync of group "+group+": "+n+" user(s)."+(min>0?" Duration="+Math.round(min)+"min.":"")+(rate>0?" Rate="+Math.round(rate)+"/min":"")});
				} catch (InterruptedException e) {
					AppLog.log("ICROWD", CrowdTool.class, "syncGroup", new String[]{"Job has been interrupted for group "+group});
					// Restores the interrupt flag that was cleared when the exception was caught,
					// so callers can still see it.
					Thread.currentThread().interrupt();
				}
			}
		} else {
			AppLog.log("ICROWD", CrowdTool.class, "syncGroup", new String[]{"No user found in group "+group});
		}
	}
}
