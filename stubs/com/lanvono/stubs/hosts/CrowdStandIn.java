/*
 * Test stand-in, not part of the platform: a plain Crowd server on this machine answering the REST calls of
 * CrowdTool under /crowd/rest/usermanagement/1 (param CROWD_URL), for the application whose name and password it is
 * given: authentication, SSO sessions, the user's attributes and groups, and the members of a group.
 * Run alone: java -cp <class path> com.lanvono.stubs.hosts.CrowdStandIn <application> <password> <login:password:first name:last name:email:group,...>...
 */
package com.lanvono.stubs.hosts;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CrowdStandIn extends StandIn {
	public static final String PATH = "/crowd/rest/usermanagement/1";
	private final String app;
	private final Map<String, String> sessions = new ConcurrentHashMap<>();
	private final Map<String, String[]> groups;

	/** @param groups login -> group names */
	public CrowdStandIn(String appName, String appPassword, Map<String, String[]> users, Map<String, String[]> groups) throws IOException {
		super(users);
		this.app = "Basic " + Base64.getEncoder().encodeToString((appName + ":" + appPassword).getBytes(StandardCharsets.UTF_8));
		this.groups = groups;
	}

	private static JSONObject reason(String r) {
		return new JSONObject().put("reason", r).put("message", r);
	}

	@Override
	protected void handle(HttpExchange x, String path, Map<String, String> p) throws Exception {
		if (!app.equals(x.getRequestHeaders().getFirst("Authorization"))) { send(x, 401, "application/json", reason("APPLICATION_ACCESS_DENIED").toString()); return; }
		path = path.startsWith(PATH) ? path.substring(PATH.length()) : path;
		String m = x.getRequestMethod();
		JSONObject body = p.get("_body").isEmpty() ? new JSONObject() : new JSONObject(p.get("_body"));
		if ("/authentication".equals(path)) {
			String login = p.get("username");
			if (check(login, body.optString("value")) == null) send(x, 400, "application/json", reason("INVALID_USER_AUTHENTICATION").toString());
			else send(x, 200, "application/json", user(login).toString());
		} else if ("/session".equals(path)) {
			String login = body.optString("username");
			if (check(login, body.optString("password")) == null) { send(x, 400, "application/json", reason("INVALID_USER_AUTHENTICATION").toString()); return; }
			String token = UUID.randomUUID().toString();
			// Sessions here never expire and any validation factors in the request body are
			// ignored, unlike Crowd, whose SSO sessions time out and are matched against their
			// validation factors.
			sessions.put(token, login);
			send(x, 201, "application/json", new JSONObject().put("token", token).put("user", new JSONObject().put("name", login)).toString());
		} else if (path.startsWith("/session/")) {
			String token = path.substring(9).replaceAll("[{}]", "");
			String login = "DELETE".equals(m) ? sessions.remove(token) : sessions.get(token);
			if (login == null) send(x, 404, "application/json", reason("INVALID_SSO_TOKEN").toString());
			else if ("DELETE".equals(m)) send(x, 204, "application/json", "");
			else send(x, 200, "application/json", new JSONObject().put("token", token).put("user", new JSONObject().put("name", login)).toString());
		} else if ("/user".equals(path) && users.containsKey(p.get("username"))) {
			// This stub always answers an empty attributes list, whereas Crowd gives the user's
			// stored attributes when they are asked for with expand=attributes.
			send(x, 200, "application/json", user(p.get("username")).put("attributes", new JSONObject().put("attributes", new JSONArray())).toString());
		} else if (path.startsWith("/user/group/") && users.containsKey(p.get("username"))) {
			JSONArray a = new JSONArray();
			for (String g : groups.getOrDefault(p.get("username"), new String[0])) a.put(new JSONObject().put("name", g));
			send(x, 200, "application/json", new JSONObject().put("groups", a).toString());
		} else if (path.startsWith("/group/user/")) { // direct or nested members: one level of groups here
			JSONArray a = new JSONArray();
			groups.forEach((login, g) -> { if (Arrays.asList(g).contains(p.get("groupname"))) a.put(new JSONObject().put("name", login)); });
			send(x, 200, "application/json", new JSONObject().put("users", a).toString());
		} else send(x, 404, "application/json", reason("USER_NOT_FOUND").toString());
	}

	private JSONObject user(String login) {
		String[] u = users.get(login);
		return new JSONObject().put("name", login).put("first-name", u[1]).put("last-name", u[2]).put("email", u[3]).put("active", true);
	}

	public static void main(String[] a) throws IOException {
		Map<String, String[]> users = fields(a, 2), groups = new HashMap<>();
		users.forEach((login, u) -> groups.put(login, u.length > 4 ? u[4].split(",") : new String[0]));
		System.out.println("CROWD_URL: " + new CrowdStandIn(a[0], a[1], users, groups).getURL() + PATH);
	}
}
