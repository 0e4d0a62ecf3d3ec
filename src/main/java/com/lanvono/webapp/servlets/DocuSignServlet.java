/*
 * Receives DocuSign Connect status messages posted as XML, turns each into a
 * DocuSignTool.DocuSignStatus and passes it to DocuSignTool.webhook. doPost hands the request body
 * to parse, which walks the DOM in separate passes. The top-level children locate EnvelopeStatus
 * and DocumentPDFs. The envelope status supplies the id, status, per-status timestamps, recipient
 * decline reasons and the "_object_" document field (through readObject). The PDF list yields the
 * completion certificate and the other documents. A null result from parse, which covers every
 * exception it meets, becomes a 400 reply. main runs parse on a built-in sample envelope.
 */
package com.lanvono.webapp.servlets;

import com.docusign.esign.client.ApiException;
import com.lanvono.util.AppLog;
import com.lanvono.util.Globals;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.Base64Tool;
import com.lanvono.util.tools.DocuSignTool;
import com.lanvono.util.tools.XMLTool;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DocuSign servlet
 */
@WebServlet("/docusign")
public class DocuSignServlet extends AbstractServlet {
	private static final long serialVersionUID = 1L;

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		AppLog.info(DocuSignServlet.class, "doPost", "Incoming DocuSign envelope...", null);
		// parse catches all of its own exceptions and reports failure only by returning null.
		DocuSignTool.DocuSignStatus doc = parse(request.getInputStream());
		if (doc == null) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		// Nothing is written to the response after the webhook call.
		DocuSignTool.webhook(doc);
	}

	/**
	 * Builds the status object from the raw Connect XML and logs a summary of it. Any exception
	 * during reading, parsing or base64 decoding is logged and turned into null. The full body
	 * text is kept and passed as the last constructor argument of the status.
	 */
	private static DocuSignTool.DocuSignStatus parse(InputStream in) {
		try {
		  String envelopeID =  null;
		  String status =  null;
		  String sent =  null;
		  String delivered =  null;
		  String signed =  null;
		  String completed =  null;
		  String avoided =  null;
		  String declined = null;
		  String reason = null;
		  String certifBase64 =  null;
		  String object = null;
		  // Parallel lists: index i of docBase64 holds the encoded content of the document whose
		  // name is at index i of docNames.
		  List<String> docBase64 = new ArrayList<>();
		  List<String> docNames = new ArrayList<>();
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Reject DTDs to prevent external entity resolution
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// The body is read fully into a string first because the same text is reused after
			// parsing, in the status object and in the debug log.
			String data = Tool.readStream(in, Globals.getPlatformEncoding());
			Document xml = builder.parse(Tool.toInputStream(data));
			// The document's first child is treated as the envelope information element whose
			// children are scanned below.
			Node info = xml.getFirstChild();
			NodeList list = info.getChildNodes();
			
			Node envelopeStatus = null;
			Node documentPDFs = null;
			// Children with other names, including whitespace text nodes, are ignored; if a name
			// repeats, the last occurrence wins.
			for (int i = 0; i < list.getLength(); i++) {
				Node n = list.item(i);
				String name = n.getNodeName();
				if (name.equals("EnvelopeStatus")) {
					envelopeStatus = n;
				} else if (name.equals("DocumentPDFs")) {
					documentPDFs = n;
				}
			}
			
			Node recipientStatuses = null;
			if (envelopeStatus != null) {
				list = envelopeStatus.getChildNodes();
				for (int i = 0; i < list.getLength(); i++) {
					Node n = list.item(i);
				  String name = n.getNodeName();
					if (name.equals("EnvelopeID")) {
						envelopeID = n.getTextContent();
					} else if (name.equals("Status")) {
						status = n.getTextContent();						
					} else if (name.equals("Sent")) {
						sent = n.getTextContent();						
					} else if (name.equals("Delivered")) {
						delivered = n.getTextContent();						
					} else if (name.equals("Signed")) {
						signed = n.getTextContent();						
					} else if (name.equals("Completed")) {
						completed = n.getTextContent();						
					} else if (name.equals(DocuSignTool.STATUS_AVOIDED)) {
						avoided = n.getTextContent();						
					} else if (name.equals("Declined")) {
						declined = n.getTextContent();						
					} else if (name.equals("DocumentStatuses")) {
						// Only the node that XMLTool.firstElement returns, starting from the first
						// child, is passed to readObject; any later document statuses are not
						// searched for the object field.
						Node d = XMLTool.firstElement(n.getFirstChild());
						if (d != null) object = readObject(d);
					} else if (name.equals("RecipientStatuses")) {
						recipientStatuses = n;
					}
				}
			}
			
			// Recipients are handled after the envelope pass, so their position among the envelope
			// fields does not matter.
			if (recipientStatuses != null) {
				list = recipientStatuses.getChildNodes();
				for (int i = 0; i < list.getLength(); i++) {
					Node n = list.item(i);
					if (n.getNodeName().equals("RecipientStatus")) {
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
						// A recipient contributes only when both the decline reason and the user
						// name are non-empty, and entries are joined by newlines. For example, two
						// decliners A and B give "A: r1\nB: r2".
						if (!Tool.isEmpty(declineReason) && !Tool.isEmpty(userName)) {
							// reason starts as null and becomes a string only at the first
							// contributing recipient, so it stays null when nobody declined.
							if (reason == null) reason = "";
							reason += (reason.length() > 0 ? "\n": "") + userName + ": " + declineReason; 
						}
					}
				}
			}
			
			if (documentPDFs != null) {
				NodeList docs = documentPDFs.getChildNodes();
				for (int i = 0; i < docs.getLength(); i++) {
					Node doc = docs.item(i);
					list = doc.getChildNodes();
					String fileName = null;
					String pdfBytes = null;
					for (int j = 0; j < list.getLength(); j++) {
						Node n = list.item(j);
						if (n.getNodeName().equals("Name")) {
							fileName = n.getTextContent();
						} else if (n.getNodeName().equals("PDFBytes")) {
							pdfBytes = n.getTextContent();
						}
					}
					
					// Entries with empty PDFBytes are dropped, so no name is recorded without
					// content.
					if (!Tool.isEmpty(pdfBytes)) {
						// A PDF whose name starts with CertificateOfCompletion is kept apart as
						// the certificate; if several match, the last one wins. Every other PDF,
						// even one with no name, goes into the document lists.
						if (fileName != null && fileName.startsWith("CertificateOfCompletion")) {
							certifBase64 = pdfBytes;
						} else {
							docBase64.add(pdfBytes);
							docNames.add(fileName);
						}
					}
				}
			}
			
			// The reported date is the timestamp that matches the current status; a status outside
			// these six leaves it null.
			String date = null;
			if (DocuSignTool.STATUS_SENT.equals(status)) {
				date = sent;
			} else if (DocuSignTool.STATUS_DELIVERED.equals(status)) {
				date = delivered;
			} else if (DocuSignTool.STATUS_SIGNED.equals(status)) {
				date = signed;
			} else if (DocuSignTool.STATUS_COMPLETED.equals(status)) {
				date = completed;
			} else if (DocuSignTool.STATUS_DECLINED.equals(status)) {
				date = declined;
			} else if (DocuSignTool.STATUS_AVOIDED.equals(status)) {
				date = avoided;
			}
			// A timestamp such as 2018-03-25T12:50:35.123 is cut to its first 19 characters with
			// the T replaced by a space, giving "2018-03-25 12:50:35", and then converted from UTC
			// to local time. Values shorter than 19 characters are kept exactly as received.
			if (!Tool.isEmpty(date) && date.length() >= 19) {
				date = date.substring(0, 10) + " " + date.substring(11, 19);
				date = Tool.convertDateUTC2Local(date);
			}
			
			DocuSignTool.DocuSignStatus dss = new DocuSignTool.DocuSignStatus(envelopeID, status, date, reason, object, data);
			
			// The certificate is decoded on its own and stays null when no certificate PDF was
			// present.
			byte[] certif = (certifBase64 != null ? Base64Tool.decode(certifBase64) : null);
			dss.setCertificate(certif);
			
			// files is only used for the log. It joins names with " + " and adds each decoded size
			// in whole kilobytes. Because of integer division, a 3000-byte file shows as 2ko.
			String files = "";
			for (int i = 0; i < docNames.size(); i++) {
				String name = docNames.get(i);
				byte[] docu = (docBase64 != null ? Base64Tool.decode(docBase64.get(i)) : null);
				dss.addDocument(name, docu);
				files += (files.length() > 0 ? " + " : "") + name + " (" + docu.length / 1024 + "ko)";
			}
			
			AppLog.info(DocuSignServlet.class, "doPost",
					"Received envelope:" +
							"\n... envolopeId = " + envelopeID +
							"\n...     status = " +  status +
							"\n...       date = " +  date +
							"\n...     reason = " +  reason +
							"\n...     object = " +  object +
							"\n...  documents = " +  files +
							"\n...     certif = (" + (certif != null ? certif.length / 1024 + "ko)" : "null"),
					null);
			// The whole raw body, including the base64 PDF content, goes to the debug log.
			AppLog.debug(DocuSignServlet.class, "doPost", "DEBUG:" + data, null);
			
			return dss;
		} catch (Exception e) {
			AppLog.error(DocuSignServlet.class, "doPost", "Error reading envelope", e, null);
			return null;
		}
	}

	/**
	 * Returns the value that belongs to the DocumentField whose Name text is exactly "_object_".
	 * The search for it starts at that Name node's next sibling and goes through
	 * XMLTool.firstElement. If several fields match, the last one wins; if none match, the result
	 * is null.
	 */
	private static String readObject(Node n) {
		String object = null;
		NodeList list = n.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node n2 = list.item(i);
			if (n2.getNodeName().equals("DocumentFields")) {
				NodeList df = n2.getChildNodes();
				for (int j = 0; j < df.getLength(); j++) {
					Node f = df.item(j);
					if (f.getNodeName().equals("DocumentField")) {
						NodeList atts = f.getChildNodes();
						for (int k = 0; k < atts.getLength(); k++) {
							Node att = atts.item(k);
							if (att.getNodeName().equals("Name") && "_object_".equals(att.getTextContent())) {
								Node v = XMLTool.firstElement(att.getNextSibling());
								if (v != null) object = v.getTextContent();
							}
						}
					}
				}
			}
		}
		return object;
	}
	
	/**
	 * Parses a built-in sample envelope and discards the result, so only the log output shows what
	 * was read.
	 */
	public static void main(String[] args) throws IOException, ApiException {
		String test = "<?xml version=\"1.0\" encoding=\"utf-8\"?><DocuSignEnvelopeInformation xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns=\"http://www.docusign.net/API/3.0\"><EnvelopeStatus><RecipientStatuses><RecipientStatus><Type>Signer</Type><Email>signer@mail.example</Email><UserName>Jane Signer</UserName><RoutingOrder>1</RoutingOrder><Sent>2018-03-25T12:49:21.77</Sent><Delivered>2018-03-25T12:50:29.657</Delivered><Signed>2018-03-25T12:50:35</Signed><DeclineReason xsi:nil=\"true\" /><Status>Completed</Status><RecipientIPAddress>203.0.113.15</RecipientIPAddress><CustomFields /><TabStatuses><TabStatus><TabType>SignHere</TabType><Status>Signed</Status><XPosition>760</XPosition><YPosition>1068</YPosition><TabLabel>Sign Here</TabLabel><TabName>SignHere</TabName><TabValue /><DocumentID>1</DocumentID><PageNumber>1</PageNumber></TabStatus></TabStatuses><AccountStatus>Active</AccountStatus><RecipientId>3f3ca53e-512e-4039-824d-3a8888c0557d</RecipientId></RecipientStatus></RecipientStatuses><TimeGenerated>2018-03-25T12:50:49.9182478</TimeGenerated><EnvelopeID>455349cb-2ad3-4da8-84a2-b52965469c90</EnvelopeID><Subject>Merci de signer votre devis !</Subject><UserName>John Sender</UserName><Email>jsender@mail.example</Email><Status>Completed</Status><Created>2018-03-25T12:49:21.363</Created><Sent>2018-03-25T12:49:21.833</Sent><Delivered>2018-03-25T12:50:29.83</Delivered><Signed>2018-03-25T12:50:35</Signed><Completed>2018-03-25T12:50:35</Completed><ACStatus>Original</ACStatus><ACStatusDate>2018-03-25T12:49:21.363</ACStatusDate><ACHolder>John Sender</ACHolder><ACHolderEmail>jsender@mail.example</ACHolderEmail><ACHolderLocation>DocuSign</ACHolderLocation><SigningLocation>Online</SigningLocation><SenderIPAddress>203.0.113.15  </SenderIPAddress><EnvelopePDFHash /><CustomFields><CustomField><Name>AccountId</Name><Show>false</Show><Required>false</Required><Value>ACCOUNT_ID</Value><CustomFieldType>Text</CustomFieldType></CustomField><CustomField><Name>AccountName</Name><Show>false</Show><Required>false</Required><Value>Sample Company</Value><CustomFieldType>Text</CustomFieldType></CustomField><CustomField><Name>AccountSite</Name><Show>false</Show><Required>false</Required><Value>demo</Value><CustomFieldType>Text</CustomFieldType></CustomField></CustomFields><AutoNavigation>true</AutoNavigation><EnvelopeIdStamping>true</EnvelopeIdStamping><AuthoritativeCopy>false</AuthoritativeCopy><DocumentStatuses><DocumentStatus><ID>1</ID><Name>Devis client n\u00b094920</Name><TemplateName /><Sequence>1</Sequence><DocumentFields><DocumentField><Name>_object_</Name><Value>Testobject</Value></DocumentField><DocumentField><Name>rowid</Name><Value>12345</Value></DocumentField></DocumentFields></DocumentStatus></DocumentStatuses></EnvelopeStatus><DocumentPDFs><DocumentPDF><Name>Devis client n\u00b094920</Name><PDFBytes>JVBERi0xLjcKVFT0YK....</PDFBytes><DocumentType>SUMMARY</DocumentType></DocumentPDF></DocumentPDFs><TimeZone>Pacific Standard Time</TimeZone><TimeZoneOffset>-7</TimeZoneOffset></DocuSignEnvelopeInformation>";
		InputStream in = new ByteArrayInputStream(test.getBytes("utf-8"));
		parse(in);
	}
}
