package com.lanvono.hosts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvono.stubs.hosts.OAuth2ProvidersStandIn;
import com.lanvono.stubs.hosts.OAuth2StandIn;

import java.net.http.HttpResponse;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The OAuth2 provider modes whose URLs the code names (Google, Microsoft, LinkedIn) against the providers' stand-in
 * of stubs/ over HTTPS, their host names pointed at this machine by the JVM's hosts file (own surefire execution), and
 * FranceConnect against the OAuth2 stand-in through OAUTH2_FRANCECONNECT_URL.
 */
public class OAuth2ProvidersHostTest {
	private static final Map<String, String[]> USERS = Map.of("jdoe", new String[] { "pw1", "John", "Doe", "jdoe@example.org" });
	private static OAuth2ProvidersStandIn providers;

	@BeforeAll
	public static void start() throws Exception {
		providers = new OAuth2ProvidersStandIn("platform", "s3cret", USERS, Paths.get(System.getProperty("javax.net.ssl.trustStore")));
	}

	@AfterAll
	public static void stop() {
		providers.stop();
	}

	/** Logs in at the provider through /ui and answers the browser, on /ui as the user */
	private static SignInServer.Browser login(SignInServer s, String authorizeURL, String login) throws Exception {
		SignInServer.user(login);
		SignInServer.Browser b = new SignInServer.Browser();
		HttpResponse<String> form = b.follow(b.get(s.base + "/ui"));
		assertTrue(form.uri().toString().startsWith(authorizeURL + "?"), form.uri().toString());
		assertTrue(b.submit(form, "username", "jdoe", "password", "wrong").body().contains("Wrong login or password"));
		HttpResponse<String> ui = b.follow(b.submit(form, "username", "jdoe", "password", "pw1"));
		assertEquals(s.base + "/ui", ui.uri().toString().replaceFirst("[?#].*", "").replaceFirst("/$", ""));
		assertEquals(login, b.login(s.base));
		return b;
	}

	private static Map<String, String> params(String provider) {
		Map<String, String> p = new HashMap<>();
		p.put("OAUTH2_PROVIDER", provider);
		p.put("OAUTH2_CLIENT_ID " + provider, "platform");
		p.put("OAUTH2_CLIENT_SECRET " + provider, "s3cret");
		return p;
	}

	/** Logs in through a provider of the stand-in over HTTPS: the platform's login is the user's email */
	private static void loginAtProvider(String provider, String authorizeURL) throws Exception {
		try (SignInServer s = new SignInServer(params(provider))) {
			login(s, authorizeURL, "jdoe@example.org");
		} finally {
			SignInServer.deleteUser("jdoe@example.org");
		}
	}

	@Test
	public void googleLoginEndsOnTheUIAsTheEmailOfItsTokenInfo() throws Exception {
		loginAtProvider("google", "https://accounts.google.com/o/oauth2/v2/auth");
	}

	@Test
	public void microsoftLoginEndsOnTheUIAsTheAccountOfItsUserData() throws Exception {
		loginAtProvider("microsoft", "https://login.live.com/oauth20_authorize.srf");
	}

	@Test
	public void linkedInLoginEndsOnTheUIAsTheEmailAddressOfItsProfile() throws Exception {
		loginAtProvider("linkedin", "https://www.linkedin.com/oauth/v2/authorization");
	}

	@Test
	public void franceConnectLoginEndsOnTheUIAsTheSubjectAndLogoutGoesToTheProvider() throws Exception {
		OAuth2StandIn fc = new OAuth2StandIn("platform", "s3cret", USERS);
		Map<String, String> p = params("franceconnect");
		p.put("OAUTH2_FRANCECONNECT_URL", fc.getURL());
		try (SignInServer s = new SignInServer(p)) {
			SignInServer.Browser b = login(s, fc.getURL() + "/authorize", "jdoe");
			String logout = b.get(s.base + "/logout").headers().firstValue("Location").orElse("");
			assertTrue(logout.startsWith(fc.getURL() + "/logout?"), logout);
		} finally {
			SignInServer.deleteUser("jdoe");
			fc.stop();
		}
	}
}
