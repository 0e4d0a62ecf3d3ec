/*
 * Test stand-in, not part of the platform: the Salesforce hosts that SalesForceAPITool reaches (its login URL on
 * login.salesforce.com, written in the code, and the instance na1.salesforce.com that the login answers), over HTTPS on
 * port 443 of this machine (names pointed at 127.0.0.1 by the JVM's hosts file, certificate trusted through the trust
 * store it writes, as OAuth2ProvidersStandIn):
 * - /services/oauth2/token: the password grant of its connected app for the users its starter gives;
 * - /services/data/vXX.X: with the token, an object's description, a record by its id and SOQL queries, answered from
 *   the in-memory records its starter gives. A query is SELECT fields FROM object [WHERE condition], the condition made
 *   of comparisons (=, <>, <, >, <=, >=, LIKE, IN) joined by AND / OR with parentheses, as the platform builds them.
 * Run alone: java -cp <class path> com.lanvono.stubs.hosts.SalesForceStandIn <trust store> <client id> <client secret> <objects.json> <login:password>...
 * where objects.json is {"<object>":{"fields":[<its description's fields>],"records":[{"Id":...}...]}...}.
 */
package com.lanvono.stubs.hosts;

import com.sun.net.httpserver.HttpExchange;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class SalesForceStandIn extends StandIn {
	public static final String INSTANCE = "https://na1.salesforce.com";
	/** Object descriptions by object name */
	public final Map<String, JSONObject> objects = new ConcurrentHashMap<>();
	/** Records by object name, then by id */
	public final Map<String, Map<String, JSONObject>> records = new ConcurrentHashMap<>();
	private final String clientId, clientSecret;
	private final Map<String, String> tokens = new ConcurrentHashMap<>();

	private static final Pattern SOBJECT = Pattern.compile("/services/data/v[0-9.]+/sobjects/([^/]+)/([^/]+)/?");
	private static final Pattern TOKEN = Pattern.compile("'(?:\\\\.|[^'\\\\])*'|[(),]|<>|>=|<=|!=|[=<>]|[^\\s(),=<>!']+");

	public SalesForceStandIn(String clientId, String clientSecret, Map<String, String[]> users, Path trustStore) throws Exception {
		super(users, OAuth2ProvidersStandIn.https(trustStore, "login.salesforce.com", "na1.salesforce.com"));
		this.clientId = clientId;
		this.clientSecret = clientSecret;
	}

	@Override
	protected void handle(HttpExchange x, String path, Map<String, String> params) throws Exception {
		if ("/services/oauth2/token".equals(path)) {
			if (!"password".equals(params.get("grant_type")) || !clientId.equals(params.get("client_id")) || !clientSecret.equals(params.get("client_secret")))
				send(x, 400, "application/json", "{\"error\":\"invalid_client\",\"error_description\":\"invalid client credentials\"}");
			else if (check(params.get("username"), params.get("password")) == null)
				send(x, 400, "application/json", "{\"error\":\"invalid_grant\",\"error_description\":\"authentication failure\"}");
			else {
				String t = UUID.randomUUID().toString();
				tokens.put(t, params.get("username"));
				send(x, 200, "application/json", new JSONObject().put("access_token", t).put("instance_url", INSTANCE).put("token_type", "Bearer")
					.put("issued_at", String.valueOf(System.currentTimeMillis())).toString());
			}
			return;
		}
		if (!tokens.containsKey(bearer(x))) {
			error(x, 401, "INVALID_SESSION_ID", "Session expired or invalid");
			return;
		}
		Matcher m = SOBJECT.matcher(path);
		if (path.matches("/services/data/v[0-9.]+/query/?")) query(x, params.getOrDefault("q", ""));
		else if (!m.matches() || !objects.containsKey(m.group(1))) error(x, 404, "NOT_FOUND", "The requested resource does not exist");
		else if ("describe".equals(m.group(2))) send(x, 200, "application/json", objects.get(m.group(1)).toString());
		else {
			JSONObject r = records.getOrDefault(m.group(1), Map.of()).get(m.group(2));
			if (r == null) error(x, 404, "NOT_FOUND", "The requested resource does not exist");
			else send(x, 200, "application/json", new JSONObject(r.toString()).put("attributes", attributes(m.group(1), m.group(2))).toString());
		}
	}

	private static void error(HttpExchange x, int status, String code, String message) throws Exception {
		send(x, status, "application/json", new JSONArray().put(new JSONObject().put("errorCode", code).put("message", message)).toString());
	}

	private static JSONObject attributes(String object, String id) {
		return new JSONObject().put("type", object).put("url", "/services/data/v20.0/sobjects/" + object + "/" + id);
	}

	private void query(HttpExchange x, String q) throws Exception {
		List<String> tk = new ArrayList<>();
		Matcher m = TOKEN.matcher(q);
		while (m.find()) tk.add(m.group());
		int[] pos = { 1 };
		List<String> fields = new ArrayList<>();
		while (pos[0] < tk.size() && !"FROM".equalsIgnoreCase(tk.get(pos[0]))) {
			if (!",".equals(tk.get(pos[0]))) fields.add(tk.get(pos[0]));
			pos[0]++;
		}
		String object = pos[0] + 1 < tk.size() ? tk.get(pos[0] + 1) : "";
		pos[0] += 2;
		if (!"SELECT".equalsIgnoreCase(tk.get(0)) || fields.isEmpty() || !objects.containsKey(object)) {
			error(x, 400, "MALFORMED_QUERY", "unexpected token or unknown object in: " + q);
			return;
		}
		List<String> known = new ArrayList<>();
		for (Object f : objects.get(object).getJSONArray("fields")) known.add(((JSONObject) f).getString("name"));
		Predicate<JSONObject> where = r -> true;
		try {
			if (pos[0] < tk.size() && "WHERE".equalsIgnoreCase(tk.get(pos[0]))) {
				pos[0]++;
				where = join(tk, pos, known, true);
			}
			for (String f : fields) if (!known.contains(f)) throw new IllegalArgumentException("No such column '" + f + "' on entity '" + object + "'");
			if (pos[0] < tk.size()) throw new IllegalArgumentException("unexpected token: " + tk.get(pos[0]));
		} catch (RuntimeException e) {
			error(x, 400, "MALFORMED_QUERY", e.getMessage());
			return;
		}
		JSONArray found = new JSONArray();
		for (JSONObject r : records.getOrDefault(object, Map.of()).values()) {
			if (!where.test(r)) continue;
			JSONObject row = new JSONObject().put("attributes", attributes(object, r.getString("Id")));
			for (String f : fields) row.put(f, r.opt(f) == null ? JSONObject.NULL : r.get(f));
			found.put(row);
		}
		send(x, 200, "application/json", new JSONObject().put("totalSize", found.length()).put("done", true).put("records", found).toString());
	}

	/** Comparisons joined by OR (or by AND) */
	private static Predicate<JSONObject> join(List<String> tk, int[] pos, List<String> known, boolean or) {
		Predicate<JSONObject> p = or ? join(tk, pos, known, false) : comparison(tk, pos, known);
		while (pos[0] < tk.size() && (or ? "OR" : "AND").equalsIgnoreCase(tk.get(pos[0]))) {
			pos[0]++;
			Predicate<JSONObject> q = or ? join(tk, pos, known, false) : comparison(tk, pos, known);
			p = or ? p.or(q) : p.and(q);
		}
		return p;
	}

	private static Predicate<JSONObject> comparison(List<String> tk, int[] pos, List<String> known) {
		if ("(".equals(tk.get(pos[0]))) {
			pos[0]++;
			Predicate<JSONObject> p = join(tk, pos, known, true);
			if (!")".equals(tk.get(pos[0]++))) throw new IllegalArgumentException("missing )");
			return p;
		}
		String field = tk.get(pos[0]++), op = tk.get(pos[0]++).toUpperCase();
		if (!known.contains(field)) throw new IllegalArgumentException("No such column '" + field + "'");
		List<String> values = new ArrayList<>();
		if ("IN".equals(op)) {
			pos[0]++;
			while (!")".equals(tk.get(pos[0]))) if (!",".equals(tk.get(pos[0]++))) values.add(literal(tk.get(pos[0] - 1)));
			pos[0]++;
		} else values.add(literal(tk.get(pos[0]++)));
		String v = values.get(0);
		return r -> {
			String s = r.opt(field) == null || r.isNull(field) ? "" : String.valueOf(r.get(field));
			switch (op) {
			case "=": return compare(s, v) == 0;
			case "<>": case "!=": return compare(s, v) != 0;
			case "<": return compare(s, v) < 0;
			case ">": return compare(s, v) > 0;
			case "<=": return compare(s, v) <= 0;
			case ">=": return compare(s, v) >= 0;
			case "IN": return values.stream().anyMatch(w -> compare(s, w) == 0);
			case "LIKE": return s.toLowerCase().matches(("\\Q" + v.toLowerCase() + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"));
			default: throw new IllegalArgumentException("unexpected operator: " + op);
			}
		};
	}

	/** Value of a literal: a quoted string unescaped, else as written (number, boolean, date) */
	private static String literal(String t) {
		if (!t.startsWith("'")) return "null".equalsIgnoreCase(t) ? "" : t;
		return t.substring(1, t.length() - 1).replaceAll("\\\\(.)", "$1");
	}

	/** Compares numbers as numbers, other values as text without case */
	private static int compare(String a, String b) {
		try {
			return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
		} catch (NumberFormatException e) {
			return a.compareToIgnoreCase(b);
		}
	}

	public static void main(String[] a) throws Exception {
		SalesForceStandIn s = new SalesForceStandIn(a[1], a[2], fields(a, 4), Paths.get(a[0]));
		JSONObject objects = new JSONObject(Files.readString(Paths.get(a[3])));
		for (String name : objects.keySet()) {
			s.objects.put(name, new JSONObject().put("name", name).put("fields", objects.getJSONObject(name).getJSONArray("fields")));
			Map<String, JSONObject> r = new ConcurrentHashMap<>();
			for (Object o : objects.getJSONObject(name).getJSONArray("records")) r.put(((JSONObject) o).getString("Id"), (JSONObject) o);
			s.records.put(name, r);
		}
	}
}
