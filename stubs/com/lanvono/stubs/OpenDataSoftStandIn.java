// Stand-in for an OpenDataSoft portal (no such server is served by a package registry): the two calls of its
// API 1.0 that ObjectServiceOpenDataSoft makes, on an in-memory dataset given by the caller. GET
// /datasets/1.0/{name} answers the dataset's fields; GET /records/1.0/search?dataset=&rows=&start=&q= answers
// nhits and the records matching q ("recordid:\"id\"", or "field=value" clauses joined by " AND ", * and ?
// as wildcards). The object service reaches it through its base_url setting.
// Run alone for a try: java -cp target/classes:<org.json jar> com.lanvono.stubs.OpenDataSoftStandIn <port> <name> <dataset.json>
// where dataset.json is {"fields":[{"name","type","label"}...],"records":[{"recordid","fields":{...}}...]}.
package com.lanvono.stubs;

import com.lanvono.stubs.hosts.StandIn;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class OpenDataSoftStandIn extends StandIn {
	private final String name;
	private final JSONObject dataset;

	public OpenDataSoftStandIn(int port, String name, JSONObject dataset) throws IOException {
		super(Map.of(), HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0));
		this.name = name;
		this.dataset = dataset;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private static boolean matches(JSONObject rec, String q) {
		if (q == null || q.isEmpty()) return true;
		if (q.startsWith("recordid:")) return q.substring(9).replace("\"", "").equals(rec.getString("recordid"));
		for (String clause : q.split(" AND ")) {
			String[] fv = clause.split("=", 2);
			Object v = rec.getJSONObject("fields").opt(fv[0].trim());
			String glob = fv.length > 1 ? fv[1].trim() : "";
			String re = Pattern.quote(glob).replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q");
			if (v == null || !Pattern.compile(re, Pattern.CASE_INSENSITIVE).matcher(String.valueOf(v)).matches()) return false;
		}
		return true;
	}

	@Override
	protected void handle(HttpExchange x, String path, Map<String, String> p) throws IOException {
		int status = 200;
		JSONObject res;
		if (path.endsWith("/datasets/1.0/" + name)) {
			res = new JSONObject().put("datasetid", name).put("fields", dataset.getJSONArray("fields"));
		} else if (path.endsWith("/records/1.0/search") && name.equals(p.get("dataset"))) {
			JSONArray all = dataset.getJSONArray("records"), hits = new JSONArray();
			for (int i = 0; i < all.length(); i++)
				if (matches(all.getJSONObject(i), p.get("q"))) hits.put(all.getJSONObject(i));
			int start = Integer.parseInt(p.getOrDefault("start", "0")), rows = Integer.parseInt(p.getOrDefault("rows", "10"));
			JSONArray page = new JSONArray();
			for (int i = start; i < hits.length() && i < start + rows; i++) page.put(hits.get(i));
			res = new JSONObject().put("nhits", hits.length()).put("records", page);
		} else {
			status = 404;
			res = new JSONObject().put("error", "Unknown dataset");
		}
		send(x, status, "application/json", res.toString());
	}

	public static void main(String[] args) throws IOException {
		new OpenDataSoftStandIn(Integer.parseInt(args[0]), args[1], new JSONObject(new String(Files.readAllBytes(Paths.get(args[2])), StandardCharsets.UTF_8)));
	}
}
