// Stand-in for the SMS gateways SMSTool calls (SMSEnvoi's HTTP API; no SMS gateway is served by a package
// registry): an HTTP server of this machine that the JVM reaches as its HTTP proxy (setting http.proxyHost and
// http.proxyPort), so the gateway URL written in SMSTool stays as it is. It takes the form SMSTool posts to
// /httpapi/sendsms, checks the account, keeps each message in memory and answers its number, as the gateway does.
// Run alone for a try: java -cp target/classes com.lanvono.stubs.SMSGatewayStandIn <port> <email> <apikey>
package com.lanvono.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class SMSGatewayStandIn {
	/** Messages sent: the posted form fields of each */
	public final List<Map<String, String>> messages = new CopyOnWriteArrayList<>();
	private final HttpServer server;
	private final String email, apikey;

	public SMSGatewayStandIn(int port, String email, String apikey) throws IOException {
		this.email = email;
		this.apikey = apikey;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange x) throws IOException {
		String answer;
		int status = 200;
		if (!"POST".equals(x.getRequestMethod()) || !x.getRequestURI().getPath().equals("/httpapi/sendsms")) {
			status = 404;
			answer = "{\"error\":\"unknown service\"}";
		} else {
			Map<String, String> form = new HashMap<>();
			for (String kv : new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				String[] p = kv.split("=", 2);
				if (p.length == 2) form.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), URLDecoder.decode(p[1], StandardCharsets.UTF_8));
			}
			if (!email.equals(form.get("email")) || !apikey.equals(form.get("apikey")))
				answer = "{\"success\":0,\"message\":\"Invalid credentials\"}";
			else if (form.get("message[recipients]") == null || form.get("message[content]") == null)
				answer = "{\"success\":0,\"message\":\"Missing recipients or content\"}";
			else {
				messages.add(form);
				answer = "{\"success\":1,\"message_id\":" + messages.size() + "}";
			}
		}
		byte[] b = answer.getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", "application/json");
		x.sendResponseHeaders(status, b.length);
		try (OutputStream o = x.getResponseBody()) { o.write(b); }
	}

	public static void main(String[] args) throws IOException {
		new SMSGatewayStandIn(Integer.parseInt(args[0]), args[1], args[2]);
	}
}
