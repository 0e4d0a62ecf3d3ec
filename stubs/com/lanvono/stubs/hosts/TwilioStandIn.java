/*
 * Test stand-in, not part of the platform: the Twilio messages host that SMSTool posts to (api.twilio.com, written in
 * the code), over HTTPS on port 443 of this machine (name pointed at 127.0.0.1 by the JVM's hosts file, certificate
 * trusted through the trust store it writes, as OAuth2ProvidersStandIn). It takes the form of a message (To, From,
 * Body) posted to /2010-04-01/Accounts/{account}/Messages.json with the basic authentication of an account its
 * starter gives (account SID, auth token), keeps each message in memory and answers its reference; any other
 * credentials are refused.
 * Run alone: java -cp <class path> com.lanvono.stubs.hosts.TwilioStandIn <trust store> <account SID:auth token>...: it prints each message.
 */
package com.lanvono.stubs.hosts;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class TwilioStandIn extends StandIn {
	/** Messages sent */
	public final List<JSONObject> messages = new CopyOnWriteArrayList<>();
	/** Accounts: SID -> auth token */
	private final Map<String, String> accounts;

	private static final Pattern MESSAGES = Pattern.compile("/2010-04-01/Accounts/([^/]+)/Messages\\.json");

	public TwilioStandIn(Map<String, String> accounts, Path trustStore) throws Exception {
		super(Map.of(), OAuth2ProvidersStandIn.https(trustStore, "api.twilio.com"));
		this.accounts = accounts;
	}

	@Override
	protected void handle(HttpExchange x, String path, Map<String, String> params) throws Exception {
		Matcher m = MESSAGES.matcher(path);
		if (!m.matches() || !"POST".equals(x.getRequestMethod())) {
			send(x, 404, "application/json", "{\"code\":20404,\"message\":\"The requested resource " + path + " was not found\",\"status\":404}");
			return;
		}
		String auth = x.getRequestHeaders().getFirst("Authorization");
		String[] cred = auth == null || !auth.startsWith("Basic ") ? new String[0] : new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
		if (cred.length != 2 || !cred[0].equals(m.group(1)) || !cred[1].equals(accounts.get(cred[0]))) {
			send(x, 401, "application/json", "{\"code\":20003,\"message\":\"Authenticate\",\"status\":401}");
			return;
		}
		for (String f : new String[] { "To", "From", "Body" }) {
			if (params.getOrDefault(f, "").isEmpty()) {
				send(x, 400, "application/json", "{\"code\":21604,\"message\":\"A '" + f + "' parameter is required.\",\"status\":400}");
				return;
			}
		}
		JSONObject msg = new JSONObject().put("sid", "SM" + UUID.randomUUID().toString().replace("-", "")).put("account_sid", cred[0]).put("to", params.get("To"))
			.put("from", params.get("From")).put("body", params.get("Body")).put("status", "queued").put("error_code", JSONObject.NULL).put("error_message", JSONObject.NULL);
		messages.add(msg);
		send(x, 201, "application/json", msg.toString());
	}

	public static void main(String[] a) throws Exception {
		Map<String, String> accounts = new HashMap<>();
		fields(a, 1).forEach((sid, token) -> accounts.put(sid, token[0]));
		TwilioStandIn s = new TwilioStandIn(accounts, Paths.get(a[0]));
		for (int n = 0;; Thread.sleep(500))
			while (n < s.messages.size()) System.out.println(s.messages.get(n++));
	}
}
