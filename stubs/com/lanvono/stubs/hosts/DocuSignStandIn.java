/*
 * Test stand-in, not part of the platform: the DocuSign hosts that DocuSignTool reaches through the docusign-esign SDK
 * with its demo base URL, over HTTPS on port 443 of this machine (names pointed at 127.0.0.1 by the JVM's hosts file,
 * certificate trusted through the trust store it writes, as OAuth2ProvidersStandIn):
 * - account-d.docusign.com /oauth/token: the JWT grant; a token is given when the assertion is signed by the public
 *   key registered for its integrator key (issuer) in `apps`, for the demo audience and not expired;
 * - demo.docusign.net /restapi/v2.1: the login information of the token's user (one account per user), and the
 *   envelopes of that account: created envelopes are kept in memory with their documents, read back with their
 *   documents list and each document's bytes.
 * `complete` ends an envelope as its signers would and posts its Connect XML message to its notification URL.
 * Run alone: java -cp <class path> com.lanvono.stubs.hosts.DocuSignStandIn <trust store> <integrator key>: it prints the
 * DOCUSIGN_PRIVATE_KEY of that integrator key, then completes each envelope whose id is typed on its input.
 */
package com.lanvono.stubs.hosts;

import com.sun.net.httpserver.HttpExchange;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.PublicKey;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class DocuSignStandIn extends StandIn {
	/** Integrator keys -> public key of their RSA key pair */
	public final Map<String, PublicKey> apps = new ConcurrentHashMap<>();
	/** Envelopes by id, as created (plus accountId, status and statusChangedDateTime) */
	public final Map<String, JSONObject> envelopes = new ConcurrentHashMap<>();
	/** Access tokens -> user id */
	private final Map<String, String> tokens = new ConcurrentHashMap<>();

	private static final Pattern ENVELOPES = Pattern.compile("/restapi/v2\\.1/accounts/([^/]+)/envelopes(?:/([^/]+)(/documents(?:/([^/]+))?)?)?");

	public DocuSignStandIn(Path trustStore) throws Exception {
		super(Map.of(), OAuth2ProvidersStandIn.https(trustStore, "account-d.docusign.com", "demo.docusign.net"));
	}

	@Override
	protected void handle(HttpExchange x, String path, Map<String, String> params) throws Exception {
		if ("/oauth/token".equals(path)) {
			token(x, params);
			return;
		}
		String user = tokens.get(bearer(x));
		if (user == null) {
			send(x, 401, "application/json", "{\"errorCode\":\"USER_AUTHENTICATION_FAILED\",\"message\":\"One or both of Username and Password are invalid.\"}");
			return;
		}
		String account = "acc-" + user;
		if ("/restapi/v2.1/login_information".equals(path)) {
			send(x, 200, "application/json", new JSONObject().put("loginAccounts", new JSONArray().put(new JSONObject().put("accountId", account).put("userId", user)
				.put("isDefault", "true").put("baseUrl", "https://demo.docusign.net/restapi/v2.1/accounts/" + account))).toString());
			return;
		}
		Matcher m = ENVELOPES.matcher(path);
		if (!m.matches() || !account.equals(m.group(1))) {
			send(x, 404, "application/json", "{\"errorCode\":\"INVALID_REQUEST_PARAMETER\",\"message\":\"The request contained at least one invalid parameter.\"}");
			return;
		}
		if (m.group(2) == null) {
			JSONObject e = new JSONObject(params.get("_body"));
			String id = UUID.randomUUID().toString();
			envelopes.put(id, e.put("envelopeId", id).put("accountId", account).put("statusChangedDateTime", Instant.now().toString()));
			send(x, 201, "application/json", new JSONObject().put("envelopeId", id).put("status", e.optString("status", "created"))
				.put("statusDateTime", e.getString("statusChangedDateTime")).put("uri", "/envelopes/" + id).toString());
			return;
		}
		JSONObject e = envelopes.get(m.group(2));
		if (e == null || !account.equals(e.getString("accountId"))) {
			send(x, 400, "application/json", "{\"errorCode\":\"ENVELOPE_DOES_NOT_EXIST\",\"message\":\"The envelope specified either does not exist or you have no rights to it.\"}");
			return;
		}
		JSONArray docs = e.optJSONArray("documents") == null ? new JSONArray() : e.getJSONArray("documents");
		if (m.group(3) == null) {
			send(x, 200, "application/json", new JSONObject().put("envelopeId", m.group(2)).put("status", e.getString("status")).put("emailSubject", e.optString("emailSubject"))
				.put("statusChangedDateTime", e.getString("statusChangedDateTime")).toString());
		} else if (m.group(4) == null) {
			JSONArray list = new JSONArray();
			for (Object o : docs) {
				JSONObject d = (JSONObject) o;
				list.put(new JSONObject().put("documentId", d.getString("documentId")).put("name", d.optString("name")).put("type", "content")
					.put("documentFields", d.optJSONArray("documentFields") == null ? new JSONArray() : d.getJSONArray("documentFields")));
			}
			send(x, 200, "application/json", new JSONObject().put("envelopeId", m.group(2)).put("envelopeDocuments", list).toString());
		} else {
			for (Object o : docs) {
				JSONObject d = (JSONObject) o;
				if (!d.getString("documentId").equals(m.group(4))) continue;
				byte[] b = Base64.getDecoder().decode(d.getString("documentBase64"));
				x.getResponseHeaders().set("Content-Type", "application/pdf");
				x.sendResponseHeaders(200, b.length);
				try (OutputStream out = x.getResponseBody()) { out.write(b); }
				return;
			}
			send(x, 404, "application/json", "{\"errorCode\":\"DOCUMENT_DOES_NOT_EXIST\",\"message\":\"The document specified does not exist.\"}");
		}
	}

	private void token(HttpExchange x, Map<String, String> params) throws Exception {
		JSONObject claims = signedClaims(params.get("assertion"), apps);
		boolean ok = claims != null && "urn:ietf:params:oauth:grant-type:jwt-bearer".equals(params.get("grant_type")) && "account-d.docusign.com".equals(claims.optString("aud"))
			&& claims.optLong("exp") > Instant.now().getEpochSecond() && !claims.optString("sub").isEmpty();
		if (!ok) {
			send(x, 400, "application/json", "{\"error\":\"invalid_grant\",\"error_description\":\"no_valid_keys_or_signatures\"}");
			return;
		}
		String t = UUID.randomUUID().toString();
		tokens.put(t, claims.getString("sub"));
		send(x, 200, "application/json", "{\"access_token\":\"" + t + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}");
	}

	/**
	 * Completes an envelope and posts its Connect message (status, document fields, documents) to its notification URL
	 * @return HTTP status of the listener's answer
	 */
	public int complete(String envelopeId) throws Exception {
		JSONObject e = envelopes.get(envelopeId);
		String now = Instant.now().toString().substring(0, 19);
		e.put("status", "completed").put("statusChangedDateTime", now);
		StringBuilder status = new StringBuilder(), pdfs = new StringBuilder();
		for (Object o : e.getJSONArray("documents")) {
			JSONObject d = (JSONObject) o;
			status.append("<DocumentStatus><ID>").append(d.getString("documentId")).append("</ID><Name>").append(html(d.optString("name"))).append("</Name><DocumentFields>");
			for (Object f : d.optJSONArray("documentFields") == null ? new JSONArray() : d.getJSONArray("documentFields"))
				status.append("<DocumentField><Name>").append(html(((JSONObject) f).getString("name"))).append("</Name><Value>").append(html(((JSONObject) f).getString("value")))
					.append("</Value></DocumentField>");
			status.append("</DocumentFields></DocumentStatus>");
			pdfs.append("<DocumentPDF><Name>").append(html(d.optString("name"))).append("</Name><PDFBytes>").append(d.getString("documentBase64"))
				.append("</PDFBytes><DocumentType>CONTENT</DocumentType></DocumentPDF>");
		}
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><DocuSignEnvelopeInformation xmlns=\"http://www.docusign.net/API/3.0\"><EnvelopeStatus><EnvelopeID>" + envelopeId
			+ "</EnvelopeID><Subject>" + html(e.optString("emailSubject")) + "</Subject><Status>Completed</Status><Sent>" + now + "</Sent><Completed>" + now
			+ "</Completed><DocumentStatuses>" + status + "</DocumentStatuses></EnvelopeStatus><DocumentPDFs>" + pdfs + "</DocumentPDFs></DocuSignEnvelopeInformation>";
		HttpURLConnection c = (HttpURLConnection) new URL(e.getJSONObject("eventNotification").getString("url")).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		try (OutputStream out = c.getOutputStream()) { out.write(xml.getBytes(StandardCharsets.UTF_8)); }
		return c.getResponseCode();
	}

	public static void main(String[] a) throws Exception {
		DocuSignStandIn s = new DocuSignStandIn(Paths.get(a[0]));
		System.out.print("DOCUSIGN_PRIVATE_KEY:\n" + keyPair(s.apps, a[1]));
		for (Scanner in = new Scanner(System.in); in.hasNextLine();) {
			String id = in.nextLine().trim();
			System.out.println(s.envelopes.containsKey(id) ? "Completed, Connect message answered " + s.complete(id) : "No envelope " + id);
		}
	}
}
