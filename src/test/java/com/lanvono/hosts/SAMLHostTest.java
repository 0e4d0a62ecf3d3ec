package com.lanvono.hosts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvono.stubs.hosts.SAMLStandIn;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * SAML identity provider (SAMLServlet, params SAML_IDP_*) replaced by the SAML stand-in of stubs/ on this machine.
 */
public class SAMLHostTest {

	@Test
	public void loginAtTheIdentityProviderEndsOnTheUIAsThatUserAndAWrongPasswordIsRefused() throws Exception {
		SAMLStandIn idp = new SAMLStandIn(Map.of("bwong", new String[] { "pw3", "Bo", "Wong", "bwong@example.org" }));
		try (SignInServer s = new SignInServer(Map.of("OAUTH2_PROVIDER", "none", "SAML_IDP_ENTITY_ID", idp.getEntityID(), "SAML_IDP_SSO_URL", idp.getURL() + "/sso",
				"SAML_IDP_SLO_URL", idp.getURL() + "/slo", "SAML_IDP_CERTIFICATE", idp.getCertificate()))) {
			SignInServer.user("bwong");
			SignInServer.Browser b = new SignInServer.Browser();
			HttpResponse<String> form = b.follow(b.get(s.base + "/ui"));
			assertTrue(form.uri().toString().startsWith(idp.getURL() + "/sso?SAMLRequest="), form.uri().toString());

			HttpResponse<String> refused = b.submit(form, "username", "bwong", "password", "wrong");
			assertTrue(refused.body().contains("Wrong login or password"));

			HttpResponse<String> answer = b.submit(form, "username", "bwong", "password", "pw3");
			assertTrue(answer.body().contains("SAMLResponse"), answer.body());
			HttpResponse<String> ui = b.follow(b.submit(answer));
			assertEquals(200, ui.statusCode(), ui.body());
			assertEquals(s.base + "/ui", ui.uri().toString().replaceFirst("[?#].*", "").replaceFirst("/$", ""));
			assertEquals("bwong", b.login(s.base));

			assertEquals(idp.getURL() + "/slo", b.follow(b.get(s.base + "/logout")).uri().toString().replaceFirst("\\?.*", ""));
			assertTrue(b.follow(b.get(s.base + "/ui")).uri().toString().startsWith(idp.getURL() + "/sso?SAMLRequest="));
		} finally {
			SignInServer.deleteUser("bwong");
			idp.stop();
		}
	}
}
