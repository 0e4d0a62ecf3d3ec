/*
 * Test stand-in, not part of the platform: the geocoding service of the maps host whose URL the platform's code names
 * (GMapTool, /googlemap), served over HTTPS on port 443 of this machine, its host name pointed at 127.0.0.1 by the JVM's
 * hosts file (-Djdk.net.hosts.file) and its certificate trusted through the trust store it writes. It geocodes the
 * addresses its starter gives, for the API key its starter gives: any other key is denied.
 */
package com.lanvono.stubs.hosts;

import com.sun.net.httpserver.HttpExchange;

import java.nio.file.Path;
import java.util.Map;

public class GoogleMapsStandIn extends StandIn {
	private final String key;
	/** Places: address -> { formatted address, latitude, longitude } */
	private final Map<String, String[]> places;

	public GoogleMapsStandIn(String key, Map<String, String[]> places, Path trustStore) throws Exception {
		super(Map.of(), OAuth2ProvidersStandIn.https(trustStore, "maps.googleapis.com"));
		this.key = key;
		this.places = places;
	}

	@Override
	protected void handle(HttpExchange x, String path, Map<String, String> params) throws Exception {
		if (!"/maps/api/geocode/json".equals(path)) {
			send(x, 404, "text/plain", "Not found");
			return;
		}
		if (!key.equals(params.get("key"))) {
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
}
