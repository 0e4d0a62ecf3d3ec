/*
 * Test stand-in, not part of the platform: a plain OAuth2 / OpenID Connect provider on this machine for the
 * platform's generic provider mode (OAuth2Servlet, params OAUTH2_BASE_URL, OAUTH2_CLIENT_ID, OAUTH2_CLIENT_SECRET of the
 * provider) and its FranceConnect mode (OAUTH2_FRANCECONNECT_URL). /authorize shows a login form and posts it back to
 * itself, redirecting with a code once the user's password is right, /token exchanges the code of its client for an
 * access token and an (unsigned) id token, /userinfo answers the user of the token (bearer or parameter) and its
 * expiry (it serves as the token info URL too).
 * Run alone: java -cp <class path> com.lanvono.stubs.hosts.OAuth2StandIn <client id> <client secret> <login:password:first name:last name:email>...
 */
package com.lanvono.stubs.hosts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class OAuth2StandIn extends StandIn {
	private final String clientId, clientSecret;
	private final Map<String, String> codes = new ConcurrentHashMap<>(), tokens = new ConcurrentHashMap<>();

	public OAuth2StandIn(String clientId, String clientSecret, Map<String, String[]> users) throws IOException {
		super(users);
		this.clientId = clientId;
		this.clientSecret = clientSecret;
	}

	protected OAuth2StandIn(String clientId, String clientSecret, Map<String, String[]> users, HttpServer server) {
		super(users, server);
		this.clientId = clientId;
		this.clientSecret = clientSecret;
	}

	/** @return what a path serves: authorize, token or userinfo */
	protected String role(String path) {
		return path.substring(1);
	}

	/** @return the user info answer that a path gives for a user */
	protected String userInfo(String path, String login, String[] u) {
		return "{\"sub\":\"" + login + "\",\"given_name\":\"" + u[1] + "\",\"family_name\":\"" + u[2] + "\",\"email\":\"" + u[3]
			+ "\",\"exp\":" + (System.currentTimeMillis() / 1000 + 3600) + "}";
	}

	@Override
	protected void handle(HttpExchange x, String path, Map<String, String> p) throws Exception {
		String role = role(path);
		if ("authorize".equals(role)) {
			if (!clientId.equals(p.get("client_id"))) { send(x, 400, "text/plain", "unknown client"); return; }
			String login = p.get("username");
			if ("POST".equals(x.getRequestMethod()) && check(login, p.get("password")) != null) {
				String code = UUID.randomUUID().toString();
				codes.put(code, login);
				redirect(x, p.get("redirect_uri") + (p.get("redirect_uri").contains("?") ? "&" : "?") + "code=" + code + "&state=" + p.get("state"));
				return;
			}
			StringBuilder f = new StringBuilder("<html><body>");
			if (login != null) f.append("<p id=\"error\">Wrong login or password</p>");
			f.append("<form method=\"post\" action=\"" + html(path) + "\">");
			for (String k : new String[] { "client_id", "redirect_uri", "state" })
				f.append("<input type=\"hidden\" name=\"" + k + "\" value=\"" + html(p.get(k)) + "\"/>");
			f.append("<input name=\"username\"/><input type=\"password\" name=\"password\"/><input type=\"submit\"/></form></body></html>");
			send(x, 200, "text/html", f.toString());
		} else if ("token".equals(role)) {
			String login = codes.remove(String.valueOf(p.get("code")));
			if (login == null || !clientId.equals(p.get("client_id")) || !clientSecret.equals(p.get("client_secret"))) {
				send(x, 400, "application/json", "{\"error\":\"invalid_grant\"}");
				return;
			}
			String token = UUID.randomUUID().toString();
			Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
			String idToken = b64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
				+ b64.encodeToString(("{\"sub\":\"" + login + "\",\"aud\":\"" + clientId + "\"}").getBytes(StandardCharsets.UTF_8)) + ".";
			tokens.put(token, login);
			tokens.put(idToken, login);
			send(x, 200, "application/json", "{\"access_token\":\"" + token + "\",\"id_token\":\"" + idToken + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}");
		} else if ("userinfo".equals(role)) {
			// the token as a bearer, else as the access_token or id_token parameter
			String t = bearer(x);
			if (t.isEmpty()) t = p.containsKey("access_token") ? p.get("access_token") : p.get("id_token");
			String login = t == null ? null : tokens.get(t);
			if (login == null) { send(x, 401, "application/json", "{\"error\":\"invalid_token\"}"); return; }
			send(x, 200, "application/json", userInfo(path, login, users.get(login)));
		} else send(x, 404, "text/plain", "not found");
	}

	public static void main(String[] a) throws Exception {
		System.out.println("OAUTH2_BASE_URL <provider>: " + new OAuth2StandIn(a[0], a[1], fields(a, 2)).getURL());
	}
}
