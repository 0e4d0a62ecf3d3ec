package com.lanvono.util.tools;

import com.google.auth.oauth2.GoogleCredentials;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.AndroidConfig;
import com.google.firebase.messaging.AndroidNotification;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingException;
import com.google.firebase.messaging.Message;
import com.google.firebase.messaging.Notification;
import com.lanvono.util.AppLog;
import com.lanvono.util.Grant;
import com.lanvono.util.GroupDB;
import com.lanvono.util.Tool;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoogleFirebaseTool {
	// Topic for all users
	public static final String ALL_USERS_TOPIC = "_ALL_USERS_";

	// System parameter for tokens
	public static final String FIREBASE_TOKENS = "FIREBASE_TOKENS";

	// Default time to live in ms
	public static final long TIME_TO_LIVE = 24 * 3600 * 1000;

	private static FirebaseApp app = null;

	private GoogleFirebaseTool() {}

	public static void service(Grant g, JSONObject data) throws Exception {
		if(g == null || data == null)
			return;
		synchronized(g) {
	 		if(data.has("to"))
	 			sendMessage(g, data);
	 		if(data.has("token"))
	 			refreshToken(g, data.optString("token"), data.optString("oldtoken"));
	 	}
	}

	public static void refreshToken(Grant g, String token, String oldToken){
		if(g == null || Tool.isEmpty(token))
			return;
		String p = g.getParameter(FIREBASE_TOKENS);
		if(Tool.isEmpty(p) || !p.startsWith("["))
			p = "[]";

		JSONArray tokens = new JSONArray(p);
		int itok = -1, iold = -1;
		for(int i = 0; i < tokens.length(); i++){
			JSONObject t = tokens.optJSONObject(i);
			String tok = t != null ? t.optString("token", "") : "";
			if(tok.equals(oldToken))
				iold = i;
			if(tok.equals(token))
				itok = i;
		}
		if(iold >= 0 && iold != itok)
			tokens.remove(iold);
		if(itok < 0 || (iold >= 0 && iold != itok)){ // Not found, add a new one, or old one removed
			if(itok < 0)
				tokens.put(new JSONObject().put("token", token).put("agent", g.getUserAgent()));

			p = tokens.toString(1);
			g.setUserSystemParam(g.getLogin(), FIREBASE_TOKENS, p, false);
			g.setParameter(FIREBASE_TOKENS, p); // Keep the session parameter in sync

			init(); // Initialize in case not done before
			syncTopics(g.getLogin());
		}
	}
						
	public static void removeToken(String login, String token) {
		if(Tool.isEmpty(login) || Tool.isEmpty(token))
			return;
		Grant g = Grant.getSystemAdmin();
		String p = g.getUserSystemParam(login, FIREBASE_TOKENS);
		if(Tool.isEmpty(p) || !p.startsWith("["))
			p = "[]";
		JSONArray tokens = new JSONArray(p);
		int itok = -1;
		for(int i = 0; i < tokens.length(); i++) {
			JSONObject t = tokens.optJSONObject(i);
			if(t != null && t.optString("token", "").equals(token)) {
				itok = i;
			}
		}
		if(itok >= 0) {
			tokens.remove(itok);
			p = tokens.toString(1);
			g.setUserSystemParam(login, FIREBASE_TOKENS, p, false);
		}
	}

	/**
	 * FIREBASE_PRIVATE_KEY : JSON of the Firebase service account key
	 * @return <code>true</code> if the API is properly set
	 */
	public static synchronized boolean init() {
		if(app != null) // Initialization already done
			return true;
		
		Grant admin = Grant.getSystemAdmin();
		try {
			String key = admin.getParameter("FIREBASE_PRIVATE_KEY");			
			if(Tool.isEmpty(key)) {
				AppLog.info(GoogleFirebaseTool.class, "init", "FIREBASE_PRIVATE_KEY not set, Firebase service is disabled", admin);
				return false;
			}

			JSONObject config = new JSONObject(key);
			String projectId = config.optString("project_id");
			if(Tool.isEmpty(projectId)) {
				AppLog.error(GoogleFirebaseTool.class, "init", "Missing project_id in FIREBASE_PRIVATE_KEY", null, admin);
				return false;
			}
			AppLog.info(GoogleFirebaseTool.class, "init", "initializeApp " + projectId + "...", admin);
			String databaseURL = "https://" + projectId + ".firebaseio.com";
			try(InputStream in = new ByteArrayInputStream(key.getBytes())){
				FirebaseOptions options = new FirebaseOptions.Builder()
					.setCredentials(GoogleCredentials.fromStream(in))
					.setDatabaseUrl(databaseURL)
					.build();
				
				app = FirebaseApp.initializeApp(options);
			}
			return true;
		} catch (Exception e) {
			AppLog.error(GoogleFirebaseTool.class, "init", "Unable to connect firebase with system parameter FIREBASE_PRIVATE_KEY", e, admin);
			return false;
		}
	}

	/**
	 * Get all device token for a login
	 * @param login the user login
	 * @return list
	 */
	public static List<String> getDeviceTokens(String login){
		List<String> list = new ArrayList<>();
		String p = Grant.getSystemAdmin().getUserSystemParam(login, FIREBASE_TOKENS);
		if(Tool.isEmpty(p))
			return list;

		JSONArray a = new JSONArray(p);
		for(int i = 0; i < a.length(); i++)
			list.add(a.getJSONObject(i).getString("token"));
		return list;
	}
	
	/**
	 * Get all device token for all login or only one login if not null
	 * @param oneLogin to filter with a login otherwise null to have all login
	 * @return Map
	 */	
	public static Map<String, List<String>> getAllDeviceTokens(String oneLogin){
		Map<String, List<String>> map = new HashMap<>();
		String sql = "select u.usr_login, p.usp_value from m_user u, m_user_sysparam p, m_system s where u.row_id = p.usp_user_id and p.usp_param_id = s.row_id and s.sys_code = \'" + FIREBASE_TOKENS + "\'";
		// Filter on one login
		if(oneLogin != null)
			sql += " and u.usr_login = \'" + Tool.toSQL(oneLogin) + "\'";
		Grant admin = Grant.getSystemAdmin();
		List<String[]> users = admin.query(sql);
		
		for(String u[] : users) {
			String login = u[0];
			try {
				JSONArray tokens = new JSONArray(u[1]);
				List<String> t = new ArrayList<>();
				for(int i = 0; i < tokens.length(); i++)
					t.add(tokens.getJSONObject(i).getString("token"));
				map.put(login, t);
	
			} catch(Exception e) {
				AppLog.error(GoogleFirebaseTool.class, "getAllDeviceTokens", "Unable to parse FIREBASE_TOKENS of user " + login, e, admin);
			}
			
		}
		return map;
	}
	
	public static void sendMessage(Grant g, JSONObject data) throws Exception {
		String title = data.optString("title");
		String body = data.optString("message", "");
		String icon = data.optString("icon");
		String object = data.optString("object");
		String rowId = data.optString("rowId");
		boolean allUsers = false;
		List<String> logins = null;
		List<String> groups = null;
		String all = data.optString("to");
		if("all".equalsIgnoreCase(all))
			allUsers = true;
		else{
			JSONObject to = data.optJSONObject("to");
			if(to != null){
				JSONArray users = to.optJSONArray("users");
				if(users != null){
					logins = new ArrayList<>();
					for(int i = 0; i < users.length(); i ++)
						logins.add(users.getString(i));
				}
				JSONArray grps = to.optJSONArray("groups");
				if(grps != null){
					groups = new ArrayList<>();
					for(int i = 0; i < grps.length(); i ++)
						groups.add(grps.getString(i));
				}
			}
		}
		sendMessage(g, title, body, icon, allUsers, logins, groups, object, rowId);
	}
	
	
	/**
	 * Send Firebase notification
	 * @param g grant
	 * @param title notification title (optional)
	 * @param body notification body (optional)
	 * @param icon the icon shown in the notification (optional, must be in the app)
	 * @param allUsers if true all users otherwise 2 below if not null
	 * @param logins list of login
	 * @param groups list of group
	 * @param object object name added to the data (optional)
	 * @param rowId row ID added to the data (optional)
	 * 
	 */
	public static void sendMessage(Grant g, String title, String body, String icon, boolean allUsers, List<String> logins, List<String> groups, String object, String rowId) throws Exception {
		// Init firebase
		if(!init())
			return;
		Map<String, String> map = new HashMap<>();
		if(object != null)
			map.put("object", object);
		if(rowId != null)
			map.put("rowId", rowId);
		String error = null;
		if(allUsers)
			sendToAllUsers(title, body, icon, map);
		else if(!Tool.isEmpty(logins)) {
			for(String login : logins) {
				List<String> tokens = getDeviceTokens(login);
				for(int j=0; tokens != null && j < tokens.size() ;j++) {
					 try {
						sendToUser(login, tokens.get(j), title, body, icon, map);
					} catch(Exception e) {
						error = e.getMessage();
						// Continue if an error occurred
					}
				}
			}
		}else if(!Tool.isEmpty(groups)) {
			for(String group : groups) {
				 try {
					sendToTopic(group, title, body, icon, map);
				} catch(Exception e) {
					error = e.getMessage();
					// Continue if an error occurred
				}
		 	}
		}
		if(!Tool.isEmpty(error))
			throw new Exception(error);
	}
	
	/**
	 * Send Firebase notification to all users
	 * @param title notification title (optional)
	 * @param body notification body (optional)
	 * @param icon the icon shown in the notification (optional, must be in the app)
	 */
	public static String sendToAllUsers(String title, String body, String icon, Map<String, String> map) throws Exception {
		// Init firebase
		if(!init())
			return null;
		return sendToTopic(GoogleFirebaseTool.ALL_USERS_TOPIC, title, body, icon, map);
	  }

	private static Message.Builder getNotifBuilder(String title, String body, String icon, Map<String, String> map){
		final String defaultIcon = "notification_icon";
		Message.Builder b = Message.builder();
		b.setNotification(new Notification(title, body));
		b.setAndroidConfig(AndroidConfig.builder()
				.setTtl(GoogleFirebaseTool.TIME_TO_LIVE)
				.setNotification(AndroidNotification.builder()
						.setIcon(Tool.isEmpty(icon) ? defaultIcon : icon)
						.build())
				.build());
		if(map != null)
			b.putAllData(map);
		return b;
	}
	
	/**
	 * Send Firebase notication to one user
	 * @param title notification title (optional)
	 * @param body notification body (optional)
	 * @param icon the icon shown in the notification (optional, must be in the app)
	 */
	public static String sendToUser(String login, String token, String title, String body, String icon, Map<String, String> map) throws Exception {
		// Init firebase
		if(!init())
			return null;
		try {
			Message message = getNotifBuilder(title, body, icon, map).setToken(token).build();
			return FirebaseMessaging.getInstance(app).send(message);
		} catch (FirebaseMessagingException e) {
			if(GoogleFirebaseTool.ERR_UNREGISTERED.equals(e.getErrorCode())) { 
				removeToken(login, token);
			} else {			
				AppLog.error(GoogleFirebaseTool.class, "sendToUser", "FirebaseMessagingException code=" + e.getErrorCode() + " message=" + e.getMessage() + " on token=" + token, e, null);
				throw new Exception("Send error: " + e.getErrorCode() + " = " + e.getMessage());
			}
			return null;
		}
	}
	
	/**
	 * Send Firebase notication to a topic
	 * @param title notification title (optional)
	 * @param body notification body (optional)
	 * @param icon the icon shown in the notification (optional, must be in the app)
	 */
	public static String sendToTopic(String topic, String title, String body, String icon, Map<String, String> map) throws Exception {
		// Init firebase
		if(!init())
			return null;
		try {
			Message message = getNotifBuilder(title, body, icon, map).setTopic(topic).build();
			return FirebaseMessaging.getInstance(app).send(message);
		} catch (FirebaseMessagingException e) {
			AppLog.error(GoogleFirebaseTool.class, "sendToTopic", "FirebaseMessagingException code=" + e.getErrorCode() + " message=" + e.getMessage() + " on topic=" + topic, null, null);
			throw new Exception("Send error: " + e.getErrorCode() + " = " + e.getMessage());
		}
	}

	public static void syncTopics(String oneLogin) {
		Grant admin = Grant.getSystemAdmin();
		String today = Tool.getCurrentDate();
		Map<String, List<String>> map = getAllDeviceTokens(oneLogin); // get all before
		List<String[]> groups = GroupDB.getGroups("N", null);
		List<String> sub = new ArrayList<>();
		List<String> unsub = new ArrayList<>();
		for(String[] group : groups){
			List<String> u = GroupDB.getUsers(group[0], today, true);
			// For each login, fill tokens to subscribe or unsubscribe
			for(String login : map.keySet()) {
				List<String> tokens = map.get(login) ;
				if(u.contains(login))
					sub.addAll(tokens);
				else
					unsub.addAll(tokens);
			}
			// Do a call outside the for on login
			try{
				subscribeToTopic(sub, group[0]);
				unsubscribeFromTopic(unsub, group[0]);				
			}catch(FirebaseMessagingException e){
				AppLog.error(GoogleFirebaseTool.class, "syncTopics", "Unable to synchronize group "+ group[0], e, admin);				
			}
			// Reset and reuse lists
			sub.clear();
			unsub.clear();
		}
		try{
			List<String> all = new ArrayList<>();
			for(List<String> tokens : map.values())
				all.addAll(tokens);
			subscribeToTopic(all, GoogleFirebaseTool.ALL_USERS_TOPIC);
		}catch(FirebaseMessagingException e){
			AppLog.error(GoogleFirebaseTool.class, "syncTopics", "Unable to synchronize " + GoogleFirebaseTool.ALL_USERS_TOPIC, e, admin);
		}
	}

	public static void subscribeToTopic(List<String> tokens, String topic) throws FirebaseMessagingException {
		if(Tool.isEmpty(tokens) || !init())
			return;
		FirebaseMessaging fm = FirebaseMessaging.getInstance(app);
		List<String> packet = null;
		if(tokens.size() < 1000) // Batches of 1000 tokens at most
			packet = tokens;
		else{
			packet = new ArrayList<>();
			for(String t : tokens){
				packet.add(t);
				if(packet.size() == 1000){
					fm.subscribeToTopic(packet, topic);
					packet.clear();
				}
			}
		}
		if(packet.size() > 0)
			fm.subscribeToTopic(packet, topic);
	}

	public static void unsubscribeFromTopic(List<String> tokens, String topic) throws FirebaseMessagingException {
		if(Tool.isEmpty(tokens) || !init())
			return;
		FirebaseMessaging fm = FirebaseMessaging.getInstance(app);
		List<String> packet = null;
		if(tokens.size() < 1000)
			packet = tokens;
		else{
			packet = new ArrayList<>();
			for(String t : tokens){
				packet.add(t);
				if(packet.size() == 1000){
					fm.unsubscribeFromTopic(packet, topic);
					packet.clear();
				}
			}
		}
		if(packet.size() > 0)
			fm.unsubscribeFromTopic(packet, topic);
	}

	/*
	 * Firebase messaging error codes.
	 * An unregistered token refers to a device that is no longer registered:
	 * the token is removed from the FIREBASE_TOKENS system parameter
	 */

	public static final String ERR_NOT_FOUND = "registration-token-not-registered";
	public static final String ERR_PERMISSION_DENIED = "mismatched-credential";
	public static final String ERR_RESOURCE_EXHAUSTED = "message-rate-exceeded";
	public static final String ERR_UNAUTHENTICATED = "invalid-apns-credentials";
	public static final String ERR_APNS_AUTH_ERROR = "invalid-apns-credentials";
	public static final String ERR_INTERNAL = "internal-error";
	public static final String ERR_INVALID_ARGUMENT = "invalid-argument";
	public static final String ERR_QUOTA_EXCEEDED = "message-rate-exceeded";
	public static final String ERR_SENDER_ID_MISMATCH = "mismatched-credential";
	public static final String ERR_UNAVAILABLE = "server-unavailable";
	public static final String ERR_UNREGISTERED = "registration-token-not-registered";


}
