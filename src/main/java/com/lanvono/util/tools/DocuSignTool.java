package com.lanvono.util.tools;

import com.docusign.esign.api.AuthenticationApi;
import com.docusign.esign.api.EnvelopesApi;
import com.docusign.esign.client.ApiClient;
import com.docusign.esign.client.Configuration;
import com.docusign.esign.client.auth.OAuth;
import com.docusign.esign.model.Document;
import com.docusign.esign.model.EmailSettings;
import com.docusign.esign.model.Envelope;
import com.docusign.esign.model.EnvelopeDefinition;
import com.docusign.esign.model.EnvelopeDocument;
import com.docusign.esign.model.EnvelopeDocumentsResult;
import com.docusign.esign.model.EnvelopeEvent;
import com.docusign.esign.model.EnvelopeSummary;
import com.docusign.esign.model.EventNotification;
import com.docusign.esign.model.InitialHere;
import com.docusign.esign.model.LoginAccount;
import com.docusign.esign.model.LoginInformation;
import com.docusign.esign.model.NameValue;
import com.docusign.esign.model.RecipientEvent;
import com.docusign.esign.model.Recipients;
import com.docusign.esign.model.SignHere;
import com.docusign.esign.model.Signer;
import com.docusign.esign.model.Tabs;
import com.lanvono.util.AppLog;
import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.Resource;
import com.lanvono.util.Tool;
import com.lanvono.util.engine.CoreCache;
import com.lanvono.webapp.servlets.DocuSignServlet;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DocuSign Tool<br>
 * A helper tool to send and get documents on DocuSign
 * Config is stored in JSON parameter DOCUSIGN_API
 * with format {"config": "sandbox", "sandbox": { "userId": "xx", "integratorKey":
 * "xx", "webhookUrl": "xx", "baseUrl": "https://demo.docusign.net/restapi" },
 * "production": { "userId": "toto", "integratorKey": "toto", "webhookUrl":
 * "toto", "baseUrl": "https://na4.docusign.net/restapi" (obtenue à partir du
 * login, donc dépend de l'intégrateur) }}
 * Private key is read from parameter DOCUSIGN_PRIVATE_KEY if defined, otherwise from
 * resource DOCUSIGN_PRIVATE_KEY
 */
public class DocuSignTool {
	private static final String DEMO_URL = "https://demo.docusign.net/restapi";

	private static final int AUTH_DURATION = 3600; // seconds

	private static String userId = null;
	private static String integratorKey = null;
	private static String baseUrl = DEMO_URL;
	private static String webhookUrl = null;
	private static String replyToEmail = null;
	private static String replyToName = null;
	private static byte[] privateKey = null;

	public static final String[][] ENVELOPE_EVENTS = { { "1", "sent", "false" }, { "1", "delivered", "false" },
			{ "1", "completed", "true" }, { "1", "declined", "true" }, { "1", "voided", "false" } };

	public static final String[][] RECIPIENT_EVENTS = { { "0", "Delivered", "false" },
			{ "0", "Completed", "false" }, { "1", "Declined", "false" },
			{ "0", "AuthenticationFailed", "false" }, { "0", "AutoResponded", "false" } };

	public static final String STATUS_SENT = "Sent";
	public static final String STATUS_DELIVERED = "Delivered";
	public static final String STATUS_SIGNED = "Signed";
	public static final String STATUS_COMPLETED = "Completed";
	public static final String STATUS_DECLINED = "Declined";
	public static final String STATUS_AVOIDED = "Voided";

	public static class DocuSignStatus {
		public String envelopeId;
		public String status;
		public String date;
		public String reason;
		public String object;
		public List<byte[]> documents;
		public List<String> documentNames;
		public byte[] certificate;
		public String xml;

		public DocuSignStatus(String id, String status, String date, String reason, String object, String xml) {
			this.envelopeId = id;
			this.status = status;
			this.date = date;
			this.reason = reason;
			this.object = object;
			this.xml = xml;
		}

		public void setCertificate(byte[] certif) {
			this.certificate = certif;
		}

		public void addDocument(String name, byte[] doc) {
			if (name == null || doc == null)
				return;
			if (this.documentNames == null) this.documentNames = new ArrayList<>();
			this.documentNames.add(name);
			if (this.documents == null) this.documents = new ArrayList<>();
			this.documents.add(doc);
		}
	}

	/**
	 * Send document to DocuSign
	 * 
	 * @param accountId account ID from authentication
	 * @param subject subject of envelope in DocuSign
	 * @param pdfPath local path to pdf file
	 * @param pdfName filename of pdf (without path)
	 * @param signerEmail signer's email
	 * @param signerName signer's name
	 * @param signerAnchor anchor to locate signature in pdf
	 * @param object object name referenced by the document
	 * @return DocuSign enveloppe ID
	 */
	public static String sendEnvelope(String accountId, String subject, String pdfPath, String pdfName,
			String signerEmail, String signerName, String signerAnchor, String object) {
		return sendEnvelope(accountId, subject, new String[] { pdfPath }, new String[] { pdfName },
				new String[] { signerEmail }, new String[] { signerName }, new String[][] { { signerAnchor } }, (String[][]) null, object);
	}

	/**
	 * Send document to DocuSign
	 * 
	 * @param accountId account ID from authentication
	 * @param subject subject of envelope in DocuSign
	 * @param pdfPaths local paths to pdfs file
	 * @param pdfNames filenames of pdfs (without path)
	 * @param signerEmails signers' emails
	 * @param signerNames signers' names
	 * @param signerAnchors anchors to locate signature in pdfs (only for documents
	 * which need a signature)
	 * @param object object name referenced by all documents
	 * @return DocuSign enveloppe ID
	 */
	public static String sendEnvelope(String accountId, String subject, String[] pdfPaths, String[] pdfNames,
			String[] signerEmails, String[] signerNames, String[][] signerAnchors, String[][] initialAnchors, String object) {

		try {
			byte[] fileBytes;
			// Création enveloppe dans DocuSign, ajout destinataire et documents
			EnvelopeDefinition envDef = new EnvelopeDefinition();
			envDef.setEmailSubject(subject);

			// Personnalise la réponse au mail d'invite à signer
			if (replyToEmail != null && replyToName != null) {
				EmailSettings es = new EmailSettings();
				es.setReplyEmailAddressOverride(replyToEmail);
				es.setReplyEmailNameOverride(replyToName);
				envDef.setEmailSettings(es);
			}

			// Add documents to sign
			List<Document> docs = new ArrayList<>();
			for (int i = 0; pdfPaths != null && i < pdfPaths.length; i++) {
				fileBytes = Files.readAllBytes(Paths.get(pdfPaths[i]));
				Document doc = new Document();
				String base64Doc = Base64.getEncoder().encodeToString(fileBytes);

				doc.setDocumentBase64(base64Doc);
				doc.setName(pdfNames[i]);
				doc.setFileExtension(".pdf");
				doc.setDocumentId("" + (i + 1));

				// Transformation du PDF pour récupérer les champs de formulaire
				doc.setTransformPdfFields("true");
				docs.add(doc);

				// Ajout du nom de l'objet pour la logique docuSign dans l'objet
				if (object != null) {
					NameValue nv = new NameValue();
					nv.setName("_object_");
					nv.setValue(object);

					doc.addDocumentFieldsItem(nv);
				}
			}

			envDef.setDocuments(docs);

			// Add email addresses for recipient(s), aka signer(s).
			envDef.setRecipients(new Recipients());
			envDef.getRecipients().setSigners(new ArrayList<>());
			for (int i = 0; signerEmails != null && i < signerEmails.length; i++) {
				String recipId = "" + (i + 1);
				Signer signer = new Signer();
				signer.setEmail(signerEmails[i]);
				signer.setName(signerNames[i]);
				signer.setRecipientId(recipId);
				envDef.getRecipients().getSigners().add(signer);

				Tabs tabs = new Tabs();
				signer.setTabs(tabs);
				List<SignHere> signHereTabs = null;
				if (signerAnchors != null) {
					signHereTabs = new ArrayList<>();
					tabs.setSignHereTabs(signHereTabs);
				}

				List<InitialHere> initialHereTabs = null;
				if (initialAnchors != null) {
					initialHereTabs = new ArrayList<>();
					tabs.setInitialHereTabs(initialHereTabs);
				}

				// Add SignHere and InitialHere tabs for each document
				for (int j = 0; pdfPaths != null && j < pdfPaths.length; j++) {
					String docId = "" + (j + 1);

					String anchor;

					// anchors to locate signature in pdfs and initials
					// (only for documents which need a signature)
					anchor = null;
					try { anchor = signerAnchors[j][i]; } catch (Exception e) { /* ignore */ }
					if (anchor != null) {
						SignHere signHere = new SignHere();
						signHere.setDocumentId(docId);
						signHere.setRecipientId(recipId);
						signHere.setAnchorString(anchor);
						signHere.setAnchorHorizontalAlignment("left");
						signHere.setAnchorXOffset("0");
						signHere.setAnchorYOffset("20");
						signHereTabs.add(signHere);
					}

					anchor = null;
					try { anchor = initialAnchors[j][i]; } catch (Exception e) { /* ignore */ }
					if (anchor != null) {
						InitialHere initialHere = new InitialHere();
						initialHere.setDocumentId(docId);
						initialHere.setRecipientId(recipId);
						initialHere.setAnchorString(anchor);
						initialHere.setAnchorHorizontalAlignment("left");
						initialHere.setAnchorXOffset("0");
						initialHere.setAnchorYOffset("20");
						initialHereTabs.add(initialHere);
					}
				}
			}

			// Activation du webhook
			if (webhookUrl != null) {
				EventNotification eventNotif = new EventNotification();

				// Abonnements aux évènements 'Enveloppe'
				List<EnvelopeEvent> envelopeEvents = new ArrayList<>();
				eventNotif.setEnvelopeEvents(envelopeEvents);
				for (int i = 0; i < ENVELOPE_EVENTS.length; i++) {
					if ("1".equals(ENVELOPE_EVENTS[i][0])) {
						EnvelopeEvent ee = new EnvelopeEvent();
						ee.setEnvelopeEventStatusCode(ENVELOPE_EVENTS[i][1]);
						ee.setIncludeDocuments(ENVELOPE_EVENTS[i][2]);
						envelopeEvents.add(ee);
					}
				}

				// Abonnement aux évènements pour chaque destinataire de l'enveloppe
				List<RecipientEvent> recipientEvents = new ArrayList<>();
				eventNotif.setRecipientEvents(recipientEvents);
				for (int i = 0; i < RECIPIENT_EVENTS.length; i++) {
					if ("1".equals(RECIPIENT_EVENTS[i][0])) {
						RecipientEvent re = new RecipientEvent();
						re.setRecipientEventStatusCode(RECIPIENT_EVENTS[i][1]);
						re.setIncludeDocuments(RECIPIENT_EVENTS[i][2]);
						recipientEvents.add(re);
					}
				}

				eventNotif.setUrl(webhookUrl); // URL du point d'entrée du webhook
				eventNotif.setLoggingEnabled("true"); // On log les requêtes/réponses pour le webhook
				eventNotif.setRequireAcknowledgment("true"); // Chaque requête au webhook requiert une réponse du
																													// webhook
				eventNotif.setUseSoapInterface("false"); // On n'utilise pas l'API SOAP
				eventNotif.setIncludeCertificateWithSoap("false"); // N/A, uniquement pour SOAP
				eventNotif.setSignMessageWithX509Cert("false"); // N/A
				eventNotif.setIncludeDocuments("false"); // Pas de doc, il s'agit de notifications
				eventNotif.setIncludeEnvelopeVoidReason("true");
				eventNotif.setIncludeTimeZone("true");
				eventNotif.setIncludeSenderAccountAsCustomField("true");
				eventNotif.setIncludeDocumentFields("true");
				eventNotif.setIncludeCertificateOfCompletion("true");

				envDef.setEventNotification(eventNotif);

				// Log les informations du webhook
				AppLog.info(DocuSignTool.class, "sendEnvelope", "DocuSign webhook URL = " + eventNotif.getUrl(), null);
			}

			// requests that the envelope be created and sent.
			envDef.setStatus("sent");

			EnvelopesApi envelopesApi = new EnvelopesApi();
			EnvelopeSummary envelopeSummary = envelopesApi.createEnvelope(accountId, envDef);
			String envelopeId = envelopeSummary.getEnvelopeId();
			AppLog.debug(DocuSignTool.class, "sendEnvelope", "EnvelopeSummary: " + envelopeSummary);
			AppLog.info(DocuSignTool.class, "sendEnvelope", "DocuSign sent = " + envelopeId, null);
			return envelopeId; // retourne id pour references futures
		} catch (Exception e) {
			AppLog.warning(DocuSignTool.class, "sendEnvelope", "Unable to send document to DocuSign", e, null);
			return null;
		}
	}

	/**
	 * Webhook API
	 * 
	 * @param in XML string input stream
	 */
	public static void webhook(InputStream in) throws Exception {
		DocuSignStatus doc = parse(in);
		webhook(doc);
	}

	/**
	 * Webhook API
	 * 
	 * @param doc DocuSign status object
	 */
	public static void webhook(DocuSignStatus doc) {
		if (doc == null) {
			AppLog.warning(DocuSignTool.class, "webhook", "Webhook: no document in message", null, null);
			return;
		}

		if (Tool.isEmpty(doc.envelopeId) || Tool.isEmpty(doc.status)) {
			AppLog.warning(DocuSignTool.class, "webhook", "Webhook: no envoloppe ID or status defined in message", null, null);
			return;
		}

		if (Tool.isEmpty(doc.object)) {
			AppLog.warning(DocuSignTool.class, "webhook", "Webhook: no target object defined in message", null, null);
			return;
		}

		Grant g = Grant.getPublic();

		if (CoreCache.getInstance().getObjectDefinition(doc.object, g.getLang(), true, true) == null) {
			AppLog.warning(DocuSignTool.class, "webhook", "Webhook: object " + doc.object + " not exists", null, null);
			return;
		}
		
		boolean[] old = g.changeAccess(doc.object, true, true, true, true);

		try {
			ObjectDB o = g.getObject("docusign_" + doc.object, doc.object);
			synchronized (o) {
				o.docuSign(doc);
			}
		} catch (Exception e) {
			AppLog.warning(DocuSignTool.class, "webhook", "Webhook: error calling docuSign hook of object " + doc.object, e, null);
		} finally {
			g.changeAccess(doc.object, old);
		}
	}

	/**
	 * Get a document associated with envelope (signatures,certif)
	 * 
	 * @param envelopeId the envelope identifier
	 * @param withDocs if true will add the documents contents + certificate to the result
	 * @return envelope status, or null on error
	 */
	public static DocuSignStatus getDocument(String envelopeId, boolean withDocs) {
		return getDocument(null, envelopeId, withDocs);
	}

	/**
	 * Get a document associated with envelope (signatures,certif)
	 * 
	 * @param g grant
	 * @param envelopeId the envelope identifier
	 * @param withDocs if true will add the documents contents + certificate to the result
	 * @return envelope status, or null on error
	 */
	public static DocuSignStatus getDocument(Grant g, String envelopeId, boolean withDocs) {
		String accountId = authentJWT(g);
		if (accountId != null) {
			try {
				EnvelopesApi envelopesApi = new EnvelopesApi();

				// Infos sur le statut
				Envelope env = envelopesApi.getEnvelope(accountId, envelopeId);
				String status = env.getStatus();
				String date = env.getStatusChangedDateTime();
				String reason = env.getVoidedReason();
				String object = null;

				// Liste des documents
				List<String> docIds = new ArrayList<>();
				List<String> docNames = new ArrayList<>();

				EnvelopeDocumentsResult docsList = envelopesApi.listDocuments(accountId, envelopeId);
				if (docsList != null) {
					List<EnvelopeDocument> list = docsList.getEnvelopeDocuments();
					if (!Tool.isEmpty(list)) {
						for (EnvelopeDocument d : list) {
							docIds.add(d.getDocumentId());
							docNames.add(d.getName());
							if (object == null) {
								List<NameValue> lnv = d.getDocumentFields();
								for (int i = 0; lnv != null && i < lnv.size(); i++) {
									NameValue nv = lnv.get(i);
									if ("_object_".equals(nv.getName())) {
										object = nv.getValue();
									}
								}
							}
						}
					}
				}

				AppLog.debug(DocuSignTool.class, "SingleDoc", "EnvolopeInformation: " + env);

				DocuSignStatus dss = new DocuSignStatus(envelopeId, status, date, reason, object, null);

				// Enregistre les documents et certificats associés à l'enveloppe.
				for (int i = 0; withDocs && i < docIds.size(); i++) {
					try {
						byte[] doc = envelopesApi.getDocument(accountId, envelopeId, docIds.get(i));
						String name = docNames.get(i);
						if (doc != null && name != null) {
							if (name.startsWith("CertificateOfCompletion")) {
								dss.setCertificate(doc);
							} else {
								dss.addDocument(name, doc);
							}
						}
					} catch (Exception e) { /* ignore */ }
				}

				return dss;
			} catch (Exception e) {
				AppLog.warning(DocuSignTool.class, "checkStatus", "Unable to get envelope status", e, null);
			}
		}

		return null;
	}

	/**
	 * Loads the configuration from DOCUSIGN_API parameter and the private key
	 * 
	 * @param g grant (system admin if null)
	 */
	private static void config(Grant g) {
		if (g == null)
			g = Grant.getSystemAdmin();

		if (integratorKey == null) {
			String json = g.getParameter("DOCUSIGN_API");

			if (Tool.isEmpty(json)) {
				AppLog.error(DocuSignTool.class, "config", "missing config DOCUSIGN_API", null, null);
				return;
			}

			JSONObject obj = new JSONObject(json);
			String config = obj.optString("config", "test");
			JSONObject conf = obj.optJSONObject(config);
			if (conf == null) {
				AppLog.error(DocuSignTool.class, "config", "unknown config " + config, null, null);
				return;
			}

			// DocuSign user ID
			userId = conf.optString("userId");

			// The ID of the Integrator Key
			integratorKey = conf.optString("integratorKey");

			// The base URI to which your API calls will be sent. For developer accounts
			// this would be
			// https://demo.docusign.net/restapi
			baseUrl = conf.optString("baseUrl", DEMO_URL);

			// WEBHOOK : CONFIG
			webhookUrl = conf.optString("webhookUrl");

			// Personnalise la réponse au mail d'invite à signer
			replyToEmail = conf.optString("replyToEmail", "no-reply@sender.example");
			replyToName = conf.optString("replyToName", "sender");

			// Private key
			String key = g.getParameter("DOCUSIGN_PRIVATE_KEY");
			if (key == null) {
				// Private key resource
				Resource priv = g.getResource("OTHER", "DOCUSIGN_PRIVATE_KEY");
				if (priv != null) {
					try {
						privateKey = priv.getDocument(g).getBytes(true);
					} catch (Exception e) {
						AppLog.error(DocuSignTool.class, "config", "Unable to read private key resource", e, null);
					}
				}
			} else {
				privateKey = key.getBytes();
			}
		}
	}

	/**
	 * Config DocuSign API from DOCUSIGN_API JSON parameter and build ApiClient from
	 * private key
	 * 
	 * @return accountId needed for many calls
	 */
	public static String authentJWT() {
		return authentJWT(null);
	}

	/**
	 * Config DocuSign API from DOCUSIGN_API JSON parameter and build ApiClient from
	 * private key
	 * 
	 * @param g grant
	 * @return accountId needed for many calls
	 */
	public static String authentJWT(Grant g) {
		try {
			// CONFIG API
			config(g);

			// AUTHENT API
			ApiClient apiClient = new ApiClient(baseUrl);
			List<String> scopes = new ArrayList<>();
			scopes.add("signature"); // Scopes requested for the JWT.
			OAuth.OAuthToken oAuthToken = apiClient.requestJWTUserToken(integratorKey, userId, scopes, privateKey, AUTH_DURATION);
			apiClient.setAccessToken(oAuthToken.getAccessToken(), oAuthToken.getExpiresIn());

			Configuration.setDefaultApiClient(apiClient);
			AuthenticationApi authApi = new AuthenticationApi();
			AuthenticationApi.LoginOptions loginOps = authApi.new LoginOptions();
			loginOps.setApiPassword("true");
			loginOps.setIncludeAccountIdGuid("true");
			LoginInformation loginInfo = authApi.login(loginOps);
			List<LoginAccount> loginAccounts = loginInfo.getLoginAccounts();
			String accountId = loginAccounts.get(0).getAccountId();
			// To follow u need to split baseUrl again
			String[] accountDomain = loginInfo.getLoginAccounts().get(0).getBaseUrl().split("/v2");

			// Below code required for production, no effect in demo (same domain)
			apiClient.setBasePath(accountDomain[0]);
			Configuration.setDefaultApiClient(apiClient);

			// Login information holds the API password, only the accounts are logged
			AppLog.debug(DocuSignTool.class, "authentJWT", "LoginAccounts: " + loginAccounts);
			return accountId;
		} catch (Exception e) {
			AppLog.error(DocuSignTool.class, "authentJWT", "Unable to authent", e, null);
		}
		return null;
	}

	/**
	 * Clear config cache
	 */
	public static void clearCache() {
		userId = null;
		integratorKey = null;
		baseUrl = DEMO_URL;
		webhookUrl = null;
		privateKey = null;
	}

	private static DocuSignStatus parse(InputStream in) throws Exception {
		String envelopeID = null, status = null, sent = null, delivered = null, signed = null, completed = null, avoided = null, declined = null;
		String reason = null, certifBase64 = null, object = null;
		List<String> docBase64 = new ArrayList<>(), docNames = new ArrayList<>();

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// No DTD in webhook messages: prevents external entity resolution
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		String data = Tool.readStream(in, Globals.getPlatformEncoding());
		org.w3c.dom.Document xml = builder.parse(Tool.toInputStream(data));
		Node info = xml.getFirstChild(); // ignore Result node

		NodeList list = info.getChildNodes();
		Node envelopeStatus = null, documentPDFs = null;
		for (int i = 0; i < list.getLength(); i++) {
			Node n = list.item(i);
			String name = n.getNodeName();
			if (name.equals("EnvelopeStatus"))
				envelopeStatus = n;
			else if (name.equals("DocumentPDFs"))
				documentPDFs = n;
		}

		// Données de l'enveloppe
		Node recipientStatuses = null;
		if (envelopeStatus != null) {
			list = envelopeStatus.getChildNodes();
			for (int i = 0; i < list.getLength(); i++) {
				Node n = list.item(i);
				String name = n.getNodeName();
				if (name.equals("EnvelopeID"))
					envelopeID = n.getTextContent();
				else if (name.equals("Status"))
					status = n.getTextContent();
				else if (name.equals("Sent"))
					sent = n.getTextContent();
				else if (name.equals("Delivered"))
					delivered = n.getTextContent();
				else if (name.equals("Signed"))
					signed = n.getTextContent();
				else if (name.equals("Completed"))
					completed = n.getTextContent();
				else if (name.equals(STATUS_AVOIDED))
					avoided = n.getTextContent();
				else if (name.equals("Declined"))
					declined = n.getTextContent();
				else if (name.equals("DocumentStatuses")) {
					Node d = XMLTool.firstElement(n.getFirstChild());
					if (d != null)
						object = readObject(d);
				}
				else if (name.equals("RecipientStatuses"))
					recipientStatuses = n;
			}
		}

		// Status refusé
		if (recipientStatuses != null) {
			list = recipientStatuses.getChildNodes();
			for (int i = 0; i < list.getLength(); i++) {
				Node n = list.item(i);
				String name = n.getNodeName();
				if (name.equals("RecipientStatus")) {
					String userName = null;
					String declineReason = null;

					NodeList nl = n.getChildNodes();
					for (int j = 0; j < nl.getLength(); j++) {
						Node a = nl.item(j);
						if (a.getNodeName().equals("DeclineReason")) {
							declineReason = a.getTextContent();
						} else if (a.getNodeName().equals("UserName")) {
							userName = a.getTextContent();
						}
					}

					// Si le document a été refusé
					if (!Tool.isEmpty(declineReason) && !Tool.isEmpty(userName)) {
						if (reason == null)
							reason = "";
						reason += (reason.length() > 0 ? "\n" : "") + userName + ": " + declineReason;
					}
				}
			}
		}

		// Doc Base64
		if (documentPDFs != null) {
			NodeList docs = documentPDFs.getChildNodes();
			for (int i = 0; i < docs.getLength(); i++) {
				Node doc = docs.item(i);
				list = doc.getChildNodes();
				String fileName = null, pdfBytes = null;
				for (int j = 0; j < list.getLength(); j++) {
					Node n = list.item(j);
					if (n.getNodeName().equals("Name"))
						fileName = n.getTextContent();
					else if (n.getNodeName().equals("PDFBytes"))
						pdfBytes = n.getTextContent();
				}
				if (!Tool.isEmpty(pdfBytes)) {
					if (fileName != null && fileName.startsWith("CertificateOfCompletion"))
						certifBase64 = pdfBytes;
					else {
						docBase64.add(pdfBytes);
						docNames.add(fileName);
					}
				}
			}
		}

		// Convert date
		String date = null;
		if (STATUS_SENT.equals(status))
			date = sent;
		else if (STATUS_DELIVERED.equals(status))
			date = delivered;
		else if (STATUS_SIGNED.equals(status))
			date = signed;
		else if (STATUS_COMPLETED.equals(status))
			date = completed;
		else if (STATUS_DECLINED.equals(status))
			date = declined;
		else if (STATUS_AVOIDED.equals(status))
			date = avoided;

		if (date != null && date.length() >= 19) {
			date = date.substring(0, 10) + " " + date.substring(11, 19);
			date = Tool.convertDateUTC2Local(date);
		}

		DocuSignStatus dss = new DocuSignStatus(envelopeID, status, date, reason, object, data);

		// Decode certificate
		byte[] certif = certifBase64 != null ? Base64Tool.decode(certifBase64) : null;
		dss.setCertificate(certif);

		// Decode documents
		String files = "";
		for (int i = 0; i < docNames.size(); i++) {
			String name = docNames.get(i);
			try {
				byte[] docu = docBase64 != null ? Base64Tool.decode(docBase64.get(i)) : null;
				dss.addDocument(name, docu);
				files += (files.length() > 0 ? " + " : "") + name + " (" + (docu.length / 1024) + "Kb)";
			} catch (Exception e) {
				AppLog.warning(DocuSignTool.class, "parse", "Base64 error in attached document " + name, null, null);
			}
		}

		AppLog.info(DocuSignServlet.class, "doPost", "Received envelope:\n" + "... envolopeId = " + envelopeID
				+ "\n" + "...     status = " + status + "\n" + "...       date = " + date + "\n" + "...     reason = "
				+ reason + "\n" + "...     object = " + object + "\n" + "...  documents = " + files + "\n"
				+ "...     certif = (" + (certif != null ? certif.length / 1024 + "ko)" : "null"), null);
		AppLog.debug(DocuSignServlet.class, "doPost", "DEBUG:" + data, null);

		return dss;
	}

	private static String readObject(Node node) {
		String object = null;

		NodeList list = node.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node n = list.item(i);
			if (n.getNodeName().equals("DocumentFields")) {
				NodeList df = n.getChildNodes();
				for (int j = 0; j < df.getLength(); j++) {
					Node f = df.item(j);
					if (f.getNodeName().equals("DocumentField")) {
						NodeList atts = f.getChildNodes();
						for (int k = 0; k < atts.getLength(); k++) {
							Node att = atts.item(k);
							if (att.getNodeName().equals("Name") && "_object_".equals(att.getTextContent())) {
								Node v = XMLTool.firstElement(att.getNextSibling());
								if (v != null)
									object = v.getTextContent();
							}
						}
					}
				}
			}
		}

		return object;
	}
}
