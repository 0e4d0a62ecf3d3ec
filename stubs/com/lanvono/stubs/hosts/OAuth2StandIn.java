/*
 * Test stand-in, not part of the platform: a plain OAuth2 / OpenID Connect provider on this machine for the
 * platform's generic provider mode (OAuth2Servlet, params OAUTH2_BASE_URL, OAUTH2_CLIENT_ID, OAUTH2_CLIENT_SECRET of the
 * provider). /authorize shows a login form and redirects with a code once the user's password is right, /token
 * exchanges the code of its client for an access token and an (unsigned) id token, /userinfo answers the token's user
 * and its expiry (it serves as the token info URL too).
 */
package com.lanvono.stubs.hosts;

import com.sun.net.httpserver.HttpExchange;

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

	@Override
	protected void handle(HttpExchange x, String path, Map<String, String> p) throws Exception {
		if ("/authorize".equals(path)) {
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
			f.append("<form method=\"post\" action=\"authorize\">");
			for (String k : new String[] { "client_id", "redirect_uri", "state" })
				f.append("<input type=\"hidden\" name=\"" + k + "\" value=\"" + html(p.get(k)) + "\"/>");
			f.append("<input name=\"username\"/><input type=\"password\" name=\"password\"/><input type=\"submit\"/></form></body></html>");
			send(x, 200, "text/html", f.toString());
		} else if ("/token".equals(path)) {
			String login = codes.remove(String.valueOf(p.get("code")));
			if (login == null || !clientId.equals(p.get("client_id")) || !clientSecret.equals(p.get("client_secret"))) {
				send(x, 400, "application/json", "{\"error\":\"invalid_grant\"}");
				return;
			}
			String token = UUID.randomUUID().toString();
			tokens.put(token, login);
			Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
			String idToken = b64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
				+ b64.encodeToString(("{\"sub\":\"" + login + "\",\"aud\":\"" + clientId + "\"}").getBytes(StandardCharsets.UTF_8)) + ".";
			send(x, 200, "application/json", "{\"access_token\":\"" + token + "\",\"id_token\":\"" + idToken + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}");
		} else if ("/userinfo".equals(path)) {
			String auth = x.getRequestHeaders().getFirst("Authorization");
			String login = auth == null ? null : tokens.get(auth.replaceFirst("^Bearer ", ""));
			if (login == null) { send(x, 401, "application/json", "{\"error\":\"invalid_token\"}"); return; }
			String[] u = users.get(login);
			send(x, 200, "application/json", "{\"sub\":\"" + login + "\",\"given_name\":\"" + u[1] + "\",\"family_name\":\"" + u[2] + "\",\"email\":\"" + u[3]
				+ "\",\"exp\":" + (System.currentTimeMillis() / 1000 + 3600) + "}");
		} else send(x, 404, "text/plain", "not found");
	}
}
