package com.lanvono.util;

import com.lanvono.objects.System.Module;
import com.lanvono.objects.System.User;
import com.lanvono.util.tools.SystemTool;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Information shared between session creation hook and the session itself
 */
public class SessionInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String provider;
	private String token;
	private String login;
	private Map<String, String> attributes = null;
	private List<String> groups = null;

	/**
	 * Default constructor
	 * @param provider Authentication provider
	 * @param login User login
	 * @param token Security token
	 */
	public SessionInfo(String provider, String login, String token) {
		this.provider = provider;
		this.token = token;
		this.login = login;
	}

	/**
	 * Put an attribute in the property bag
	 * @param attribute Attribute name
	 * @param value Attribute value
	 */
	public void put(String attribute, String value) {
		if(Tool.isEmpty(attribute)) return;
		if(this.attributes == null) this.attributes = new HashMap<>();
		this.attributes.put(attribute, Tool.isEmpty(value) ? "" : value);
	}

	/**
	 * Get an attribute from the property bag
	 * @param attribute Attribute name
	 * @return Attribute value
	 */
	public String get(String attribute) {
		if(Tool.isEmpty(attribute) || this.attributes == null) return null;
		if("provider".equals(attribute)) return this.provider;
		if("login".equals(attribute)) return this.login;
		return this.attributes.get(attribute);
	}

	/**
	 * Get an attribute from the property bag
	 * @param attribute Attribute name
	 * @param dflt Default value
	 * @return Attribute value
	 */
	public String get(String attribute, String dflt) {
		String val = get(attribute);
		return val==null ? dflt : val;
	}

	/**
	 * Get the provider
	 * @return Provider
	 */
	public String getProvider() {
		return this.provider;
	}

	/**
	 * Set the provider
	 * @param provider Provider
	 */
	public void setProvider(String provider) {
		this.provider = provider;
	}

	/**
	 * Get the security token
	 * @return Security token
	 */
	public String getToken() {
		return this.token;
	}

	/**
	 * Set the security token
	 * @param token Security token
	 */
	public void setToken(String token) {
		this.token = token;
	}

	/**
	 * Get the login after provider authentication
	 * @return User login
	 */
	public String getLogin() {
		return this.login;
	}

	/**
	 * Set the login
	 * @param login User login
	 */
	public void setLogin(String login) {
		this.login = login;
	}

	/**
	 * Get the map of attributes
	 * @return Attributes map
	 */
	public Map<String, String> getAttributes() {
		return this.attributes;
	}

	/**
	 * Get the user groups after provider authentication
	 * @return User authentication groups
	 */
	public List<String> getGroups() {
		return this.groups;
	}

	/**
	 * Set the user groups after authentication
	 * @param list User authentication groups
	 */
	public void setGroups(List<String> list) {
		this.groups = list;
	}

	/**
	 * Check if user synchronization is enabled
	 */
	public boolean useSyncUser() {
		return Grant.getSystemAdmin().getFlagParameter("USER_SYNC", true)
			&& !"lanvono".equals(this.provider);
	}

	/**
	 * Get the user synchronization module
	 * @return The module parameter (USER_SYNC_MODULE)
	 */
	public static String getSyncModule() {
		return Grant.getSystemAdmin().getParameter("USER_SYNC_MODULE", "");
	}

	/**
	 * Get the user default field values
	 * @return defaults
	 */
	public Map<String, String> getUserDefaults() {
		Map<String, String> map = null;
		String json = Grant.getSystemAdmin().getParameter("USER_SYNC_DEFAULTS");
		if(!Tool.isEmpty(json)) {
			JSONObject o = new JSONObject(json);
			if(o.length()>0) {
				map = new HashMap<>();
				for(String key : o.keySet()) {
					String value = o.optString(key);
					map.put(key, value==null ? "" : value);
				}
			}
		}
		return map;
	}

	public static List<String> syncUserGroups(String prop) {
		List<String> list = null;
		String inc = Grant.getSystemAdmin().getParameter(prop);
		if(!Tool.isEmpty(inc)) {
			JSONArray a = new JSONArray(inc);
			if(a.length()>0) {
				list = new ArrayList<>();
				for(int i=0; i<a.length(); i++)
					list.add(a.getString(i));
			}
		}
		return list;
	}

	private boolean canSyncGroup(String group, List<String> include, List<String> exclude) {
		boolean ok = true;
		if(!Tool.isEmpty(include)) {
			ok = false;
			for(String g : include) {
				if(g.equals(group) || group.matches(g.replace("*", "\\w*"))) {
					ok = true;
					break;
				}
			}
		}
		if(!Tool.isEmpty(exclude)) {
			for(String g : exclude) {
				if(g.equals(group) || group.matches(g.replace("*", "\\w*"))) {
					ok = false;
					break;
				}
			}
		}
		return ok;
	}

	private static final String[][] MAP_FIELDS = {
		// Session attribute to user field map
		{ "firstname", "usr_first_name" },
		{ "lastname", "usr_last_name" },
		{ "email", "usr_email" },
		{ "phone", "usr_work_num" },
		{ "mobile", "usr_cell_num" },
		{ "phone", "usr_work_num" },
		{ "lang", "usr_lang" }
	};

	/**
	 * User synchronization
	 * @param login Login
	 * @param force Force synchronization
	 * @param module Default module
	 */
	public void syncUser(String login, boolean force, String module) {
		if(Tool.isEmpty(login)) return;
		if(!force && !useSyncUser()) return;

		String userId = null;
		if(Tool.isEmpty(module))
			module = getSyncModule();
		String moduleId = Module.getModuleId(module);

		// User synchronization (creation and or update)
		ObjectDB user = Grant.getSystemAdmin().getObject("session_User", "User");
		synchronized(user) {
			user.resetFilters();
			user.setFieldValue("usr_login", login);
			if(user.select(new ObjectField[] { user.getField("usr_login") }, false))
				userId = user.getRowId();
			else {
				user.resetValues(true, ObjectField.DEFAULT_ROW_ID);
				user.setFieldValue("usr_login", login);
				user.setFieldValue("row_module_id", moduleId);
				user.setFieldValue("row_module_id.mdl_name", module);
				Map<String, String> map = getUserDefaults();
				if(map != null)
					for(Map.Entry<String, String> e : map.entrySet()) {
						ObjectField f = user.getField(e.getKey());
						if(f!=null)
							f.setValue(e.getValue());
					}
				user.completeForeignKeys();
			}
			for(String[] map : MAP_FIELDS) {
				String val = get(map[0]);
				if(val != null)
					user.setFieldValue(map[1], val);
			}
			String url = get("picture");
			if(url != null) {
				try {
					if(url.length()>0) {
						byte[] bytes = Tool.readUrlAsByteArray(url, true);
						if(bytes.length > 0)
							user.getField("usr_image_id").setDocument(user, "picture.jpg", Tool.readUrlAsByteArray(url, true));
					} else
						user.setFieldValue("usr_image_id", "");
				} catch(Exception e) {
					// Ignored
				}
			}
			user.setFieldValue("usr_active", Tool.isFalse(get("active")) ? User.INACTIVE : User.ACTIVE);
			List<String> msg = user.validate();
			List<String> err = Message.getErrors(msg);
			if(Tool.isEmpty(err)) {
				if(user.isNew() || user.hasChanged(false)) {
					String ret = user.save();
					if(ret != null && Message.isError(ret)) {
						AppLog.error(SessionInfo.class, "syncUser", "Unable to update user "+login+": "+ret, null, null);
					} else
						userId = user.getRowId();
				}
			} else
				for(int i=0; i<err.size(); i++)
					AppLog.error(SessionInfo.class, "syncUser", "Unable to update user "+login+": "+err.get(i), null, null);
		}

		// Group synchronization
		if(userId != null && this.groups != null) {
			List<String> include = syncUserGroups("USER_SYNC_GROUPS_INCLUDE");
			List<String> exclude = syncUserGroups("USER_SYNC_GROUPS_EXCLUDE");
			List<String> forced = syncUserGroups("USER_SYNC_GROUPS_FORCED");
			boolean clearCache = false;

			ObjectDB resp = Grant.getSystemAdmin().getObject("session_Responsability", "Responsability");
			synchronized(resp) {
				resp.resetFilters();
				resp.setFieldFilter("rsp_login_id", userId);
				List<String[]> list = resp.search();
				List<String> exists = new ArrayList<>();
				for(String[] row : list) {
					resp.setValues(row);
					String group = resp.getFieldValue("grp_name");
					boolean auth = this.groups.contains(group);
					if(auth) {
						exists.add(group);
					} else if(canSyncGroup(group, include, exclude)) {
						if(forced==null || !forced.contains(group)) {
							String ret = resp.delete();
							if(ret != null && Message.isError(ret))
								AppLog.error(SessionInfo.class, "syncUser", "Unable to delete resp: "+ret, null, null);
							clearCache = true;
						}
					}
				}
				for(String group : this.groups) {
					if(!exists.contains(group) && canSyncGroup(group, include, exclude)) {
						String groupId = GroupDB.getGroupId(group);
						if(Tool.isEmpty(groupId)) {
							// Create the group if it doesn't exist yet
							createGroup(group, moduleId);
							groupId = GroupDB.getGroupId(group);
						}
						if(Tool.isEmpty(groupId)) {
							// Log a warning if the group is still unknown locally
							AppLog.warning(SessionInfo.class, "syncUser", "Unable to create resp: unknown local group "+group, null, null);
							continue;
						}
						createResponsibility(resp, groupId, userId, moduleId);
						clearCache = true;
					}
				}
				if(forced != null) {
					for(String group : forced) {
						String groupId = GroupDB.getGroupId(group);
						if(Tool.isEmpty(groupId)) continue;
						createResponsibility(resp, groupId, userId, moduleId);
					}
				}
				if(clearCache)
					SystemTool.resetCache(login, false, false);
			}
		}
	}

	public static void createResponsibility(ObjectDB resp, String groupId, String userId, String moduleId) {
		String respId = resp.getGrant().simpleQuery("select row_id from m_resp where rsp_login_id="+userId+" and rsp_group_id="+groupId);
		if(respId.length() > 0)
			return;
		resp.resetValues(true, ObjectField.DEFAULT_ROW_ID);
		resp.setFieldValue("rsp_group_id", groupId);
		resp.setFieldValue("rsp_login_id", userId);
		resp.setFieldValue("rsp_start_dt", Tool.getCurrentDate());
		resp.setFieldValue("rsp_activ", "1");
		resp.setFieldValue("row_module_id", moduleId);
		List<String> msg = resp.validate();
		List<String> err = Message.getErrors(msg);
		if(Tool.isEmpty(err)) {
			String ret = resp.create();
			if(ret != null && Message.isError(ret))
				AppLog.error(SessionInfo.class, "createResponsibility", "Unable to create responsibility: "+ret, null, null);
		} else {
			for(int i=0; i<err.size(); i++)
				AppLog.error(SessionInfo.class, "createResponsibility", "Unable to create responsibility: "+err.get(i), null, null);
		}
	}

	public static void createGroup(String name, String moduleId) {
		ObjectDB group = Grant.getSystemAdmin().getObject("session_Group", "Group");
		synchronized(group) {
			group.resetValues(true, ObjectField.DEFAULT_ROW_ID);
			group.setFieldValue("grp_name", name);
			group.setFieldValue("grp_type", "G");
			group.setFieldValue("row_module_id", moduleId);
			group.create();
		}
	}
}
