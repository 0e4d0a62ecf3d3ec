package com.lanvono.hosts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvono.stubs.hosts.OAuth2StandIn;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * External OAuth2 provider (OAuth2Servlet, generic OpenID mode) replaced by the OAuth2 stand-in of stubs/ on this
 * machine; user tokens (USE_USERTOKENS) log a returning browser in, /logout ends the session and clears the token.
 */
public class OAuth2HostTest {

	@Test
	public void loginAtTheProviderEndsOnTheUIAsThatUserAndTheTokenLogsTheReturningBrowserIn() throws Exception {
		OAuth2StandIn idp = new OAuth2StandIn("platform", "s3cret", Map.of("jdoe", new String[] { "pw1", "John", "Doe", "jdoe@example.org" }));
		try (SignInServer s = new SignInServer(Map.of("OAUTH2_PROVIDER", "idp", "OAUTH2_CLIENT_ID idp", "platform", "OAUTH2_CLIENT_SECRET idp", "s3cret",
				"OAUTH2_BASE_URL idp", idp.getURL(), "USE_USERTOKENS", "UI"))) {
			SignInServer.user("jdoe");
			SignInServer.Browser b = new SignInServer.Browser();
			HttpResponse<String> form = b.follow(b.get(s.base + "/ui"));
			assertTrue(form.uri().toString().startsWith(idp.getURL() + "/authorize"), form.uri().toString());

			HttpResponse<String> refused = b.submit(form, "username", "jdoe", "password", "wrong");
			assertEquals(200, refused.statusCode());
			assertTrue(refused.body().contains("Wrong login or password"));

			HttpResponse<String> ui = b.follow(b.submit(form, "username", "jdoe", "password", "pw1"));
			assertEquals(200, ui.statusCode());
			assertEquals(s.base + "/ui", ui.uri().toString().replaceFirst("[?#].*", "").replaceFirst("/$", ""));
			assertEquals("jdoe", b.login(s.base));

			// A returning browser brings only the user token cookie
			SignInServer.Browser back = new SignInServer.Browser();
			b.cookies.getCookieStore().getCookies().stream().filter(c -> "LANVONO_USERTOKEN".equals(c.getName()))
				.forEach(c -> back.cookies.getCookieStore().add(ui.uri(), c));
			assertEquals(1, back.cookies.getCookieStore().getCookies().size());
			assertEquals(200, back.follow(back.get(s.base + "/ui")).statusCode());
			assertEquals("jdoe", back.login(s.base));

			// Logout ends the session and clears the user token: the UI asks the provider again
			back.follow(back.get(s.base + "/logout"));
			assertTrue(back.follow(back.get(s.base + "/ui")).uri().toString().startsWith(idp.getURL() + "/authorize"));
		} finally {
			SignInServer.deleteUser("jdoe");
			idp.stop();
		}
	}

	@Test
	public void apiBearerTokenIsCheckedAtTheProviderBeforeTheLicence() throws Exception {
		OAuth2StandIn idp = new OAuth2StandIn("platform", "s3cret", Map.of("jdoe", new String[] { "pw1", "John", "Doe", "jdoe@example.org" }));
		try (SignInServer s = new SignInServer(Map.of("OAUTH2_PROVIDER", "lanvono,idp", "OAUTH2_CLIENT_ID idp", "platform", "OAUTH2_CLIENT_SECRET idp", "s3cret",
				"OAUTH2_BASE_URL idp", idp.getURL(), "OAUTH2_TOKENINFO_URL idp", idp.getURL() + "/userinfo", "OAUTH2_TOKENINFO_MAPPINGS idp", "{\"login\":\"sub\"}"))) {
			SignInServer.user("jdoe");
			SignInServer.Browser b = new SignInServer.Browser();
			String code = b.post(idp.getURL() + "/authorize", "client_id=platform&redirect_uri=http://localhost/cb&state=s&username=jdoe&password=pw1")
				.headers().firstValue("Location").get().replaceFirst(".*code=([^&]*).*", "$1");
			String token = new org.json.JSONObject(b.post(idp.getURL() + "/token", "grant_type=authorization_code&client_id=platform&client_secret=s3cret&code=" + code).body()).getString("access_token");
			// A token the provider knows passes the token check and meets the licence check; another is refused
			HttpResponse<String> r = b.http(s.base + "/api/rest/User", "Authorization", "Bearer " + token);
			assertEquals(401, r.statusCode());
			assertTrue(r.body().contains("Invalid license"), r.body());
			r = b.http(s.base + "/api/rest/User", "Authorization", "Bearer bogus");
			assertTrue(r.body().contains("Invalid token"), r.body());
		} finally {
			SignInServer.deleteUser("jdoe");
			idp.stop();
		}
	}
}
