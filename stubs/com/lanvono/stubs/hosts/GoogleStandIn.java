/*
 * Test stand-in, not part of the platform: the Google hosts whose URLs the platform's code or its Google libraries
 * name, over HTTPS on port 443 of this machine (host names pointed at 127.0.0.1 by the JVM's hosts file, certificate
 * trusted through the trust store it writes; a JVM trusts the first one it reads, so one stand-in serves them all):
 * - the geocoding of maps.googleapis.com (GMapTool, /googlemap): the places its starter gives, for its API key; any
 *   other key is denied;
 * - push messaging (GoogleFirebaseTool): the service account token endpoint (the key's token_uri on
 *   oauth2.googleapis.com), the message send of fcm.googleapis.com and the topic subscriptions of iid.googleapis.com.
 *   A token is given to a service account whose signed assertion checks with the public key registered in
 *   `accounts`; messages go to the devices its starter gives, directly or through their topics, and are kept in memory.
 * Run alone: java -cp <class path> com.lanvono.stubs.hosts.GoogleStandIn <trust store> <maps API key> <device token,...> <address:formatted address:latitude:longitude>...
 * (it prints the FIREBASE_PRIVATE_KEY of a service account it knows).
 */
package com.lanvono.stubs.hosts;

import com.sun.net.httpserver.HttpExchange;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoogleStandIn extends StandIn {
	/** Service accounts: client email -> public key */
	public final Map<String, PublicKey> accounts = new ConcurrentHashMap<>();
	/** Messages received by each device token */
	public final Map<String, List<JSONObject>> devices = new ConcurrentHashMap<>();
	private final Map<String, Set<String>> topics = new ConcurrentHashMap<>();
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();

	private final String mapsKey;
	/** Places: address -> { formatted address, latitude, longitude } */
	private final Map<String, String[]> places;

	public GoogleStandIn(String mapsKey, Map<String, String[]> places, Path trustStore, String... deviceTokens) throws Exception {
		super(Map.of(), OAuth2ProvidersStandIn.https(trustStore, "maps.googleapis.com", "fcm.googleapis.com", "iid.googleapis.com", "oauth2.googleapis.com"));
		this.mapsKey = mapsKey;
		this.places = places;
		for (String d : deviceTokens) devices.put(d, new ArrayList<>());
	}

	@Override
	protected void handle(HttpExchange x, String path, Map<String, String> params) throws Exception {
		if ("/maps/api/geocode/json".equals(path)) geocode(x, params);
		else push(x, path, params);
	}

	private void geocode(HttpExchange x, Map<String, String> params) throws Exception {
		if (!mapsKey.equals(params.get("key"))) {
			send(x, 200, "application/json", "{\"status\":\"REQUEST_DENIED\",\"error_message\":\"The provided API key is invalid.\",\"results\":[]}");
			return;
		}
		String a = params.getOrDefault("address", "").trim().toLowerCase();
		StringBuilder r = new StringBuilder();
		for (Map.Entry<String, String[]> p : places.entrySet()) {
			if (a.isEmpty() || !p.getKey().toLowerCase().contains(a)) continue;
			String[] v = p.getValue();
			r.append(r.length() == 0 ? "" : ",").append("{\"formatted_address\":\"").append(v[0]).append("\",\"geometry\":{\"location\":{\"lat\":")
				.append(v[1]).append(",\"lng\":").append(v[2]).append("}}}");
		}
		send(x, 200, "application/json", "{\"status\":\"" + (r.length() == 0 ? "ZERO_RESULTS" : "OK") + "\",\"results\":[" + r + "]}");
	}

	private void push(HttpExchange x, String path, Map<String, String> params) throws Exception {
		if ("/token".equals(path)) {
			if (signedClaims(params.get("assertion"), accounts) == null) {
				send(x, 400, "application/json", "{\"error\":\"invalid_grant\",\"error_description\":\"Invalid JWT Signature.\"}");
				return;
			}
			String t = UUID.randomUUID().toString();
			tokens.add(t);
			send(x, 200, "application/json", "{\"access_token\":\"" + t + "\",\"expires_in\":3600,\"token_type\":\"Bearer\"}");
			return;
		}
		if (!tokens.contains(bearer(x))) {
			send(x, 401, "application/json", "{\"error\":{\"code\":401,\"message\":\"Request had invalid authentication credentials.\",\"status\":\"UNAUTHENTICATED\"}}");
			return;
		}
		JSONObject body = new JSONObject(params.get("_body"));
		if (path.startsWith("/iid/v1:batch")) {
			Set<String> topic = topics.computeIfAbsent(body.getString("to").replaceFirst("^/topics/", ""), k -> ConcurrentHashMap.newKeySet());
			JSONArray results = new JSONArray();
			for (Object d : body.getJSONArray("registration_tokens")) {
				if (!devices.containsKey(d)) results.put(new JSONObject().put("error", "NOT_FOUND"));
				else {
					results.put(new JSONObject());
					if (path.endsWith("Add")) topic.add((String) d);
					else topic.remove(d);
				}
			}
			send(x, 200, "application/json", new JSONObject().put("results", results).toString());
		} else if (path.matches("/v1/projects/[^/]+/messages:send")) {
			JSONObject m = body.getJSONObject("message");
			List<String> to = new ArrayList<>();
			if (m.has("topic")) to.addAll(topics.getOrDefault(m.getString("topic"), Set.of()));
			else if (devices.containsKey(m.optString("token"))) to.add(m.getString("token"));
			else {
				send(x, 404, "application/json", "{\"error\":{\"code\":404,\"message\":\"Requested entity was not found.\",\"status\":\"NOT_FOUND\",\"details\":"
					+ "[{\"@type\":\"type.googleapis.com/google.firebase.fcm.v1.FcmError\",\"errorCode\":\"UNREGISTERED\"}]}}");
				return;
			}
			for (String d : to) devices.get(d).add(m);
			send(x, 200, "application/json", "{\"name\":\"" + path.substring(4, path.indexOf("/messages")) + "/messages/" + UUID.randomUUID() + "\"}");
		} else send(x, 404, "text/plain", "Not found");
	}

	public static void main(String[] a) throws Exception {
		GoogleStandIn s = new GoogleStandIn(a[1], fields(a, 3), Paths.get(a[0]), a[2].split(","));
		String email = "push@standin.iam.gserviceaccount.com";
		System.out.println("FIREBASE_PRIVATE_KEY: " + new JSONObject().put("type", "service_account").put("project_id", "standin").put("private_key_id", "1")
			.put("private_key", keyPair(s.accounts, email)).put("client_email", email).put("client_id", "1").put("token_uri", "https://oauth2.googleapis.com/token"));
	}
}
