/*
 * Test stand-in, not part of the platform: the OAuth2 stand-in under the paths of the providers whose URLs the
 * platform's code names (Google, Microsoft Live, LinkedIn), served over HTTPS on port 443 of this machine. The JVM's
 * host-name setting (-Djdk.net.hosts.file) points those host names at 127.0.0.1 and its trust store
 * (-Djavax.net.ssl.trustStore) is the file this stand-in writes: the certificate that keytool makes at its start.
 * Each provider's user info has that provider's shape; the users are the ones its starter gives.
 * Run alone: java -cp <class path> com.lanvono.stubs.hosts.OAuth2ProvidersStandIn <trust store> <client id> <client secret> <login:password:first name:last name:email>...
 */
package com.lanvono.stubs.hosts;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class OAuth2ProvidersStandIn extends OAuth2StandIn {
	public static final String[] HOSTS = { "accounts.google.com", "www.googleapis.com", "login.live.com", "apis.live.net", "www.linkedin.com", "api.linkedin.com" };

	/** @param trustStore file written with the stand-in's certificate (password "standin") */
	public OAuth2ProvidersStandIn(String clientId, String clientSecret, Map<String, String[]> users, Path trustStore) throws Exception {
		super(clientId, clientSecret, users, https(trustStore, HOSTS));
	}

	/** HTTPS server on port 443 of this machine with a new certificate of the host names, written to the trust store */
	static HttpsServer https(Path trustStore, String... hosts) throws Exception {
		char[] pw = "standin".toCharArray();
		Path ks = Files.createTempFile("providers", ".p12");
		Files.delete(ks);
		Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "providers",
			"-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + hosts[0], "-ext", "SAN=dns:" + String.join(",dns:", hosts), "-validity", "2",
			"-storetype", "PKCS12", "-keystore", ks.toString(), "-storepass", "standin", "-keypass", "standin").redirectErrorStream(true).start();
		p.getInputStream().readAllBytes();
		if (p.waitFor() != 0) throw new IOException("keytool failed");
		KeyStore k = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(ks.toFile())) { k.load(in, pw); }
		Files.delete(ks);
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, pw);
		trust.setCertificateEntry("providers", k.getCertificate("providers"));
		try (OutputStream out = new FileOutputStream(trustStore.toFile())) { trust.store(out, pw); }
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(k, pw);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		System.out.println("https://" + String.join(", https://", hosts) + " on 127.0.0.1:443, certificate in " + trustStore);
		return server;
	}

	@Override
	protected String role(String path) {
		switch (path) {
		case "/o/oauth2/v2/auth": case "/oauth20_authorize.srf": case "/oauth/v2/authorization": return "authorize";
		case "/oauth2/v4/token": case "/oauth20_token.srf": case "/oauth/v2/accessToken": return "token";
		case "/oauth2/v3/tokeninfo": case "/oauth2/v3/userinfo": case "/v5.0/me": return "userinfo";
		default: return path.startsWith("/v1/people/") ? "userinfo" : path;
		}
	}

	@Override
	protected String userInfo(String path, String login, String[] u) {
		if ("/v5.0/me".equals(path))
			return "{\"id\":\"" + login + "\",\"emails\":{\"account\":\"" + u[3] + "\"},\"first_name\":\"" + u[1] + "\",\"last_name\":\"" + u[2] + "\"}";
		if (path.startsWith("/v1/people/"))
			return "{\"id\":\"" + login + "\",\"emailAddress\":\"" + u[3] + "\",\"firstName\":\"" + u[1] + "\",\"lastName\":\"" + u[2] + "\"}";
		return super.userInfo(path, login, u);
	}

	public static void main(String[] a) throws Exception {
		new OAuth2ProvidersStandIn(a[1], a[2], fields(a, 3), Paths.get(a[0]));
	}
}
