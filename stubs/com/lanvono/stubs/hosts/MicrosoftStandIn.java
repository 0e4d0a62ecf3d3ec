/*
 * Test stand-in, not part of the platform: the Microsoft hosts that MicrosoftAPITool names for Azure AD and Graph
 * (login.microsoftonline.com, graph.microsoft.com), over HTTPS on port 443 of this machine (names pointed at 127.0.0.1
 * by the JVM's hosts file, certificate trusted through the trust store it writes, as OAuth2ProvidersStandIn):
 * - /{tenant}/oauth2/token: the client credentials grant of the application its starter gives in its tenant, a token
 *   for the resource asked;
 * - /v1.0/users/{id} (user principal name or mail): with a token for Graph, the users its starter gives; /v1.0/me needs
 *   a signed-in user, which an application token is not.
 * Run alone: java -cp <class path> com.lanvono.stubs.hosts.MicrosoftStandIn <trust store> <tenant> <client id> <client secret> <user principal name:password:first name:last name:mail>...
 */
package com.lanvono.stubs.hosts;

import com.sun.net.httpserver.HttpExchange;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class MicrosoftStandIn extends StandIn {
	public static final String GRAPH = "https://graph.microsoft.com";
	private final String tenant, clientId, clientSecret;
	/** Tokens given: token -> resource */
	private final Map<String, String> tokens = new ConcurrentHashMap<>();

	/** @param users login (user principal name) -> { password, first name, last name, email } */
	public MicrosoftStandIn(String tenant, String clientId, String clientSecret, Map<String, String[]> users, Path trustStore) throws Exception {
		super(users, OAuth2ProvidersStandIn.https(trustStore, "login.microsoftonline.com", "graph.microsoft.com"));
		this.tenant = tenant;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
	}

	@Override
	protected void handle(HttpExchange x, String path, Map<String, String> params) throws Exception {
		if (path.endsWith("/oauth2/token")) {
			if (!path.equals("/" + tenant + "/oauth2/token"))
				send(x, 400, "application/json", "{\"error\":\"invalid_request\",\"error_description\":\"AADSTS90002: Tenant '" + path.split("/")[1] + "' not found.\"}");
			else if (!"client_credentials".equals(params.get("grant_type")) || params.getOrDefault("resource", "").isEmpty())
				send(x, 400, "application/json", "{\"error\":\"invalid_request\",\"error_description\":\"AADSTS900144: The request body must contain the grant_type and resource.\"}");
			else if (!clientId.equals(params.get("client_id")) || !clientSecret.equals(params.get("client_secret")))
				send(x, 401, "application/json", "{\"error\":\"invalid_client\",\"error_description\":\"AADSTS7000215: Invalid client secret provided.\"}");
			else {
				String t = UUID.randomUUID().toString(), exp = String.valueOf(System.currentTimeMillis() / 1000 + 3599);
				tokens.put(t, params.get("resource").replaceFirst("/$", ""));
				send(x, 200, "application/json", new JSONObject().put("token_type", "Bearer").put("expires_in", "3599").put("expires_on", exp)
					.put("resource", params.get("resource")).put("access_token", t).toString());
			}
			return;
		}
		if (!GRAPH.equals(tokens.get(bearer(x))))
			send(x, 401, "application/json", error("InvalidAuthenticationToken", "Access token validation failure."));
		else if ("/v1.0/me".equals(path))
			send(x, 400, "application/json", error("BadRequest", "/me request is only valid with delegated authentication flow."));
		else if (path.startsWith("/v1.0/users/")) {
			String id = path.substring(12);
			for (Map.Entry<String, String[]> e : users.entrySet()) {
				String[] u = e.getValue();
				if (!id.equals(e.getKey()) && !id.equals(u[3])) continue;
				send(x, 200, "application/json", new JSONObject().put("id", e.getKey()).put("userPrincipalName", e.getKey()).put("displayName", u[1] + " " + u[2])
					.put("givenName", u[1]).put("surname", u[2]).put("mail", u[3]).toString());
				return;
			}
			send(x, 404, "application/json", error("Request_ResourceNotFound", "Resource '" + id + "' does not exist."));
		} else send(x, 404, "application/json", error("UnknownError", "Not found"));
	}

	private static String error(String code, String message) {
		return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)).toString();
	}

	public static void main(String[] a) throws Exception {
		new MicrosoftStandIn(a[1], a[2], a[3], fields(a, 4), Paths.get(a[0]));
	}
}
