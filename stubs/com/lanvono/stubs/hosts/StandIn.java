/*
 * Test stand-in, not part of the platform: the plain HTTP server under the stand-ins of stubs/ (sign-in, outside hosts,
 * SMS gateway, OpenDataSoft portal), bound to this machine (127.0.0.1). Its users, their
 * passwords and attributes are the ones its starter gives: it knows no user of its own.
 */
package com.lanvono.stubs.hosts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class StandIn {
	/** Users: login -> { password, first name, last name, email } */
	protected final Map<String, String[]> users;
	protected final HttpServer server;

	protected StandIn(Map<String, String[]> users) throws IOException {
		this(users, HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0));
	}

	/** Serves on the given server (HTTP or HTTPS) */
	protected StandIn(Map<String, String[]> users, HttpServer server) {
		this.users = users;
		this.server = server;
		server.createContext("/", x -> {
			try {
				handle(x, x.getRequestURI().getPath(), form(x));
			} catch (Exception e) {
				send(x, 500, "text/plain", String.valueOf(e.getMessage()));
			}
		});
		server.start();
	}

	/** Answers one request: path and parameters (query string and form body) */
	protected abstract void handle(HttpExchange x, String path, Map<String, String> params) throws Exception;

	/** @return base URL of the stand-in */
	public String getURL() {
		return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** @return the user's attributes when the password is his, else null */
	protected String[] check(String login, String password) {
		String[] u = login == null ? null : users.get(login);
		return u != null && u[0].equals(password) ? u : null;
	}

	/** @return the claims of a JWT assertion signed (RS256) by the key registered for its issuer, else null */
	protected static JSONObject signedClaims(String assertion, Map<String, PublicKey> keys) throws Exception {
		String[] jwt = assertion == null ? new String[0] : assertion.split("\\.");
		JSONObject claims = jwt.length == 3 ? new JSONObject(new String(Base64.getUrlDecoder().decode(jwt[1]), StandardCharsets.UTF_8)) : new JSONObject();
		PublicKey key = keys.get(claims.optString("iss"));
		if (key == null) return null;
		Signature s = Signature.getInstance("SHA256withRSA");
		s.initVerify(key);
		s.update((jwt[0] + "." + jwt[1]).getBytes(StandardCharsets.US_ASCII));
		return s.verify(Base64.getUrlDecoder().decode(jwt[2])) ? claims : null;
	}

	/** A stand-in's main: its arguments from the given one, each key:value:value..., as key -> values (users: login:password:first name:last name:email) */
	protected static Map<String, String[]> fields(String[] args, int from) {
		Map<String, String[]> m = new LinkedHashMap<>();
		for (String a : Arrays.copyOfRange(args, from, args.length)) {
			String[] f = a.split(":", -1);
			m.put(f[0], Arrays.copyOfRange(f, 1, f.length));
		}
		return m;
	}

	/** A stand-in's main: registers under an id the public key of a new RSA key pair, @return its private key (PEM) */
	protected static String keyPair(Map<String, PublicKey> keys, String id) throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		KeyPair pair = gen.generateKeyPair();
		keys.put(id, pair.getPublic());
		return "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(pair.getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n";
	}

	protected static Map<String, String> form(HttpExchange x) throws IOException {
		Map<String, String> p = new HashMap<>();
		String q = x.getRequestURI().getRawQuery();
		String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String ct = x.getRequestHeaders().getFirst("Content-Type");
		if (ct != null && ct.startsWith("application/x-www-form-urlencoded")) q = q == null ? body : q + "&" + body;
		else p.put("_body", body);
		for (String kv : q == null ? new String[0] : q.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) p.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
		}
		return p;
	}

	/** @return the bearer token of the request's Authorization header, "" without one */
	protected static String bearer(HttpExchange x) {
		String auth = x.getRequestHeaders().getFirst("Authorization");
		return auth == null ? "" : auth.replaceFirst("^Bearer ", "");
	}

	protected static void send(HttpExchange x, int status, String type, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		x.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
		try (OutputStream out = x.getResponseBody()) { out.write(b); }
	}

	protected static void redirect(HttpExchange x, String url) throws IOException {
		x.getResponseHeaders().set("Location", url);
		x.sendResponseHeaders(302, -1);
		x.close();
	}

	protected static String html(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}
}
