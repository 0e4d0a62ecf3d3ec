/*
 * Test stand-in, not part of the platform: a plain SAML 2.0 identity provider on this machine for SAMLServlet (params
 * SAML_IDP_ENTITY_ID, SAML_IDP_SSO_URL, SAML_IDP_SLO_URL, SAML_IDP_CERTIFICATE). /sso reads the authentication request
 * of the redirect binding, shows a login form and, once the user's password is right, posts to the service provider's
 * consumer URL a Response for that request, signed with the toolkit's own utilities (java-saml Util.addSign) by a key
 * pair that keytool makes when the stand-in starts. /slo signs out.
 * Run alone: java -cp <class path> com.lanvono.stubs.hosts.SAMLStandIn <login:password:first name:last name:email>...
 */
package com.lanvono.stubs.hosts;

import com.onelogin.saml2.util.Constants;
import com.onelogin.saml2.util.Util;
import com.sun.net.httpserver.HttpExchange;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

import org.w3c.dom.Element;

public class SAMLStandIn extends StandIn {
	private final PrivateKey key;
	private final X509Certificate cert;

	public SAMLStandIn(Map<String, String[]> users) throws Exception {
		super(users);
		Path ks = Files.createTempFile("saml-standin", ".p12");
		Files.delete(ks);
		char[] pw = "standin".toCharArray();
		Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "idp",
			"-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=saml-standin", "-validity", "2", "-storetype", "PKCS12",
			"-keystore", ks.toString(), "-storepass", "standin", "-keypass", "standin").redirectErrorStream(true).start();
		p.getInputStream().readAllBytes();
		if (p.waitFor() != 0) throw new IOException("keytool failed");
		KeyStore k = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(ks.toFile())) { k.load(in, pw); }
		Files.delete(ks);
		key = (PrivateKey) k.getKey("idp", pw);
		cert = (X509Certificate) k.getCertificate("idp");
	}

	public String getEntityID() {
		return getURL() + "/idp";
	}

	/** @return the certificate (base64 of its DER form) that signs the answers */
	public String getCertificate() throws Exception {
		return Base64.getEncoder().encodeToString(cert.getEncoded());
	}

	@Override
	protected void handle(HttpExchange x, String path, Map<String, String> p) throws Exception {
		if ("/slo".equals(path)) {
			send(x, 200, "text/html", "<html><body><p>Signed out</p></body></html>");
			return;
		}
		if (!"/sso".equals(path) || p.get("SAMLRequest") == null) { send(x, 404, "text/plain", "not found"); return; }
		Element req = Util.loadXML(Util.base64decodedInflated(p.get("SAMLRequest"))).getDocumentElement();
		String login = p.get("username");
		String[] u = "POST".equals(x.getRequestMethod()) ? check(login, p.get("password")) : null;
		if (u == null) {
			send(x, 200, "text/html", "<html><body>" + (login == null ? "" : "<p id=\"error\">Wrong login or password</p>")
				+ "<form method=\"post\" action=\"sso\"><input type=\"hidden\" name=\"SAMLRequest\" value=\"" + html(p.get("SAMLRequest")) + "\"/>"
				+ "<input type=\"hidden\" name=\"RelayState\" value=\"" + html(p.get("RelayState")) + "\"/>"
				+ "<input name=\"username\"/><input type=\"password\" name=\"password\"/><input type=\"submit\"/></form></body></html>");
			return;
		}
		String acs = req.getAttribute("AssertionConsumerServiceURL"), id = req.getAttribute("ID");
		String sp = req.getElementsByTagNameNS(Constants.NS_SAML, "Issuer").item(0).getTextContent();
		long now = System.currentTimeMillis();
		String issuer = "<saml:Issuer>" + getEntityID() + "</saml:Issuer>";
		String xml = "<samlp:Response xmlns:samlp=\"" + Constants.NS_SAMLP + "\" xmlns:saml=\"" + Constants.NS_SAML + "\" ID=\"_" + UUID.randomUUID()
			+ "\" Version=\"2.0\" IssueInstant=\"" + Util.formatDateTime(now) + "\" Destination=\"" + html(acs) + "\" InResponseTo=\"" + html(id) + "\">" + issuer
			+ "<samlp:Status><samlp:StatusCode Value=\"" + Constants.STATUS_SUCCESS + "\"/></samlp:Status>"
			+ "<saml:Assertion ID=\"_" + UUID.randomUUID() + "\" Version=\"2.0\" IssueInstant=\"" + Util.formatDateTime(now) + "\">" + issuer
			+ "<saml:Subject><saml:NameID Format=\"" + Constants.NAMEID_UNSPECIFIED + "\">" + html(login) + "</saml:NameID>"
			+ "<saml:SubjectConfirmation Method=\"" + Constants.CM_BEARER + "\"><saml:SubjectConfirmationData NotOnOrAfter=\"" + Util.formatDateTime(now + 300000)
			+ "\" Recipient=\"" + html(acs) + "\" InResponseTo=\"" + html(id) + "\"/></saml:SubjectConfirmation></saml:Subject>"
			+ "<saml:Conditions NotBefore=\"" + Util.formatDateTime(now - 60000) + "\" NotOnOrAfter=\"" + Util.formatDateTime(now + 300000) + "\">"
			+ "<saml:AudienceRestriction><saml:Audience>" + html(sp) + "</saml:Audience></saml:AudienceRestriction></saml:Conditions>"
			+ "<saml:AuthnStatement AuthnInstant=\"" + Util.formatDateTime(now) + "\" SessionIndex=\"_" + UUID.randomUUID() + "\"><saml:AuthnContext>"
			+ "<saml:AuthnContextClassRef>" + Constants.AC_PASSWORD + "</saml:AuthnContextClassRef></saml:AuthnContext></saml:AuthnStatement>"
			+ "<saml:AttributeStatement>" + attribute("firstname", u[1]) + attribute("lastname", u[2]) + attribute("email", u[3]) + "</saml:AttributeStatement>"
			+ "</saml:Assertion></samlp:Response>";
		String signed = Util.addSign(Util.loadXML(xml), key, cert, Constants.RSA_SHA256);
		send(x, 200, "text/html", "<html><body onload=\"document.forms[0].submit()\"><form method=\"post\" action=\"" + html(acs) + "\">"
			+ "<input type=\"hidden\" name=\"SAMLResponse\" value=\"" + Util.base64encoder(signed) + "\"/>"
			+ "<input type=\"hidden\" name=\"RelayState\" value=\"" + html(p.get("RelayState")) + "\"/></form></body></html>");
	}

	private static String attribute(String name, String value) {
		return "<saml:Attribute Name=\"" + name + "\"><saml:AttributeValue>" + html(value) + "</saml:AttributeValue></saml:Attribute>";
	}

	public static void main(String[] a) throws Exception {
		SAMLStandIn s = new SAMLStandIn(fields(a, 0));
		System.out.println("SAML_IDP_ENTITY_ID: " + s.getEntityID() + "\nSAML_IDP_SSO_URL: " + s.getURL() + "/sso\nSAML_IDP_SLO_URL: " + s.getURL() + "/slo\nSAML_IDP_CERTIFICATE: "
			+ s.getCertificate());
	}
}
