// Stand-in for the SMS gateways SMSTool calls (SMSEnvoi's HTTP API; no SMS gateway is served by a package
// registry): an HTTP server of this machine that the JVM reaches as its HTTP proxy (setting http.proxyHost and
// http.proxyPort), so the gateway URL written in SMSTool stays as it is. It takes the form SMSTool posts to
// /httpapi/sendsms, checks the account, keeps each message in memory and answers its number, as the gateway does.
// Run alone for a try: java -cp target/classes com.lanvono.stubs.SMSGatewayStandIn <port> <email> <apikey>
package com.lanvono.stubs;

import com.lanvono.stubs.hosts.StandIn;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class SMSGatewayStandIn extends StandIn {
	/** Messages sent: the posted form fields of each */
	public final List<Map<String, String>> messages = new CopyOnWriteArrayList<>();
	private final String email, apikey;

	public SMSGatewayStandIn(int port, String email, String apikey) throws IOException {
		super(Map.of(), HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0));
		this.email = email;
		this.apikey = apikey;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	@Override
	protected void handle(HttpExchange x, String path, Map<String, String> form) throws IOException {
		String answer;
		int status = 200;
		if (!"POST".equals(x.getRequestMethod()) || !path.equals("/httpapi/sendsms")) {
			status = 404;
			answer = "{\"error\":\"unknown service\"}";
		} else if (!email.equals(form.get("email")) || !apikey.equals(form.get("apikey")))
			answer = "{\"success\":0,\"message\":\"Invalid credentials\"}";
		else if (form.get("message[recipients]") == null || form.get("message[content]") == null)
			answer = "{\"success\":0,\"message\":\"Missing recipients or content\"}";
		else {
			messages.add(form);
			answer = "{\"success\":1,\"message_id\":" + messages.size() + "}";
		}
		send(x, status, "application/json", answer);
	}

	public static void main(String[] args) throws IOException {
		new SMSGatewayStandIn(Integer.parseInt(args[0]), args[1], args[2]);
	}
}
