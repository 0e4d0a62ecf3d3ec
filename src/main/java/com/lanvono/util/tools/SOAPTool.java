package com.lanvono.util.tools;

import com.lanvono.util.ObjectDB;
import com.lanvono.util.Tool;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.json.XML;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
* SOAP functions tools
*/
public class SOAPTool {
	/** SOAP namespace */
	public static final String SOAP_NS = "soap";
	/** WS-Security namespace */
	public static final String WSSE_NS = "wsse";
	/** WS-Security utility namespace */
	public static final String WSU_NS = "wsu";
	
	/** @exclude */
	private SOAPTool() {
		// Not instanciable
	}

	/**
	* WSSE Security header for SOAP header
	* @param securityTokenId security token ID
	* @param user user
	* @param password password
	* @param hashedPassword <code>true</code> if password is cryptographically hashed
	* @param certificateType Certificate type
	* @param certificate certificate
	* @return WSSE Security header
	*/
	public static String soapWSSEHeader(String securityTokenId, String user, String password, boolean hashedPassword, String certificateType, String certificate) {
		// A non-null certificate takes precedence: a BinarySecurityToken is written and user,
		// password and hashedPassword are ignored. All values are concatenated verbatim, so they
		// must already be valid XML text. The soap, wsse and wsu prefixes used here must be
		// declared by the enclosing envelope, as soapHeader does when wsse is true.
		StringBuilder xml = new StringBuilder();
		xml.append("<wsse:Security soap:mustUnderstand=\"1\">");
		if (certificate != null) {
			xml.append("<wsse:BinarySecurityToken wsu:Id=\"" + securityTokenId + "\" ValueType=\"wsse:" + certificateType + "\" EncodingType=\"wsse:Base64Binary\">");
			xml.append(certificate);
			xml.append("</wsse:BinarySecurityToken>");
		} else {
		  xml.append("<wsse:UsernameToken wsu:Id=\"" + securityTokenId + "\">");
		  if (user!=null) {
		    xml.append("<wsse:Username>" + user + "</wsse:Username>");
		  }
		  if (password!=null) {
		    // The flag only selects the Type attribute; the password is written as given, so the
		    // caller supplies any digest.
		    xml.append("<wsse:Password Type=\"wsse:" + (hashedPassword?"PasswordDigest":"PasswordText") + "\">" + password + "</wsse:Password>");
		  }
		  xml.append("</wsse:UsernameToken>");
		}

		xml.append("</wsse:Security>");
		return xml.toString();
	}

	/**
	* Standard SOAP header with no additionnal namespace
	* @return SOAP header
	*/
	public static String soapHeader() {
		return soapHeader((String[])null, (String[])null, null, false);
	}

	/**
	* Standard SOAP header with an additional namespace
	* @param namespacePrefix namespace prefix for added namespace
	* @param namespace namespace for added namespace
	* @return SOAP header
	*/
	public static String soapHeader(String namespacePrefix, String namespace) {
		String[] prefixes = {namespacePrefix};
		String[] namespaces = {namespace};
		return soapHeader(prefixes, namespaces, null, false);
	}
	
	/**
	* Standard SOAP header with WSSE
	* @param securityTokenId security token ID
	* @param user user
	* @param password password
	* @param hashedPassword <code>true</code> if password is cryptographically hashed
	* @return SOAP header
	*/
	public static String soapHeader(String securityTokenId, String user, String password, boolean hashedPassword) {
		// wsse is true so the wsse and wsu prefixes used by the security header are declared on
		// the envelope.
		return soapHeader((String[])null, (String[])null, soapWSSEHeader(securityTokenId, user, password, hashedPassword, null, null), true);
	}
	
	/**
	* Standard SOAP header with WSSE
	* @param securityTokenId security token ID
	* @param certificateType certificate type
	* @param certificate certificate
	* @return SOAP header
	*/
	public static String soapHeader(String securityTokenId, String certificateType, String certificate) {
		return soapHeader((String[])null, (String[])null, soapWSSEHeader(securityTokenId, null, null, false, certificateType, certificate), true);
	}

	/**
	* Standard SOAP header
	* @param namespacePrefixes array of namespace prefixes for added namespaces
	* @param namespaces array of namespaces for added namespaces
	* @param header additionnal SOAP headers
	* @param wsse WSSE namespaces will be declared if <code>true</code>
	* @return SOAP header
	*/
	public static String soapHeader(String[] namespacePrefixes, String[] namespaces, String header, boolean wsse) {
		// The result is an unclosed envelope that ends with the opened Body; soapFooter must
		// follow the body content to close both elements.
		StringBuilder xml = new StringBuilder();

		xml.append("<" + SOAP_NS + ":Envelope");
		xml.append(" xmlns:" + SOAP_NS + "=\"http://schemas.xmlsoap.org/soap/envelope/\"");
		if (wsse) {
			xml.append(" xmlns:" + WSSE_NS + "=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\"");
			xml.append(" xmlns:" + WSU_NS + "=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\"");
		}
		xml.append(" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"");
		xml.append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");

		// Prefixes and namespaces are paired by index, and the loop runs over the namespaces
		// length, so the prefixes array must be at least as long. If either array is null, no
		// extra namespace is declared.
		for (int i = 0; namespacePrefixes != null && namespaces != null && i < namespaces.length; i++) {
			xml.append(" xmlns:" + namespacePrefixes[i] + "=\"" + namespaces[i] + "\"");
		}
		xml.append(">");

		// With a null header the Header element is left out entirely.
		if (header != null) {
			xml.append("<" + SOAP_NS + ":Header>");
			xml.append(header);
			xml.append("</" + SOAP_NS + ":Header>");
		}

		xml.append("<" + SOAP_NS + ":Body>");
		return xml.toString();
	}

	/**
	* Standard SOAP footer
	* @return SOAP footer
	*/
	public static String soapFooter() {
		StringBuilder xml = new StringBuilder();

		xml.append("</" + SOAP_NS + ":Body>");
		xml.append("</" + SOAP_NS + ":Envelope>");

		return xml.toString();
	}

	/**
	* Standard WSDL header
	* @param tns target namespace
	* @param xsdns XSD namespace
	* @return WSDL header
	*/
	public static String wsdlHeader(String tns, String xsdns) {
		StringBuilder xml = new StringBuilder();

		xml.append("<wsdl:definitions");
		xml.append(" targetNamespace=\"" + tns + "\"");
		xml.append(" xmlns:tns=\"" + tns + "\"");
		xml.append(" xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\"");
		xml.append(" xmlns:wsdlsoap=\"http://schemas.xmlsoap.org/wsdl/soap/\"");
		xml.append(" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"");
		xml.append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
		xml.append(">");

		return xml.toString();
	}

	/**
	* Standard WSDL footer
	* @return WSDL footer
	*/
	public static String wsdlFooter() {
		return "</wsdl:definitions>";
	}

	/**
	* Standard WSDL messages
	* @param method method name
	* @return WSDL messages
	*/
	public static String wsdlMessages(String method) {
		StringBuilder xml = new StringBuilder();

		xml.append("<wsdl:message name=\"" + method + "Request\">");
		xml.append("<wsdl:part element=\"tns:" + method + "Input\" name=\"" + method + "Input\"/>");
		xml.append("</wsdl:message>");
		xml.append("<wsdl:message name=\"" + method + "Response\">");
		xml.append("<wsdl:part element=\"tns:" + method + "Output\" name=\"" + method + "Output\"/>");
		xml.append("</wsdl:message>");

		return xml.toString();
	}

	/**
	* Standard WSDL operation (port type)
	* @param method method name
	* @return WSDL operation
	*/
	public static String wsdlOperation(String method) {
		StringBuilder xml = new StringBuilder();

		xml.append("<wsdl:operation name=\"" + method + "\">");
		xml.append("<wsdl:input message=\"tns:" + method + "Request\" name=\"" + method + "Request\"/>");
		xml.append("<wsdl:output message=\"tns:" + method + "Response\" name=\"" + method + "Response\"/>");
		xml.append("</wsdl:operation>");

		return xml.toString();
	}

	/**
	* Standard WSDL operation (binding)
	* @param method method name
	* @return WSDL operation
	*/
	public static String wsdlOperationBinding(String method) {
		StringBuilder xml = new StringBuilder();

		xml.append("<wsdl:operation name=\"" + method + "\">");
		xml.append("<wsdlsoap:operation soapAction=\"\"/>");
		xml.append("<wsdl:input name=\"" + method + "Request\">");
		xml.append("<wsdlsoap:body use=\"literal\"/>");
		xml.append("</wsdl:input>");
		xml.append("<wsdl:output name=\"" + method + "Response\">");
		xml.append("<wsdlsoap:body use=\"literal\"/>");
		xml.append("</wsdl:output>");
		xml.append("</wsdl:operation>");

		return xml.toString();
	}

	/**
	* Standard SOAP fault
	* @param message error message
	* @param url SOAP end point URL
	* @return SOAP fault
	*/
	public static String soapFault(String message, String url) {
		StringBuilder xml = new StringBuilder();

		// The fault goes directly inside a Body that has no Header. Only the message passes
		// through XMLTool.cdata; the URL is written as is.
		xml.append(soapHeader());
		xml.append("<" + SOAP_NS + ":Fault>");
		xml.append("<faultcode>ERROR</faultcode>");
		xml.append("<faultstring>" + XMLTool.cdata(message) + "</faultstring>");
		xml.append("<faultactor>" + url + "</faultactor>");
		xml.append("</" + SOAP_NS + ":Fault>");
		xml.append(soapFooter());

		return xml.toString();
	}
	
	/**
	* Get full SOAP request
	* @param namespacePrefix namespace prefix
	* @param namespace namespace, can be <code>null</code>
	* @param method SOAP method to call
	* @param header SOAP header, can be <code>null</code>
	* @param request small request
	* @return generated request
	* @throws Exception request generation error
	*/
	public static String getSoapRequest(String namespacePrefix, String namespace, String method, String header, String request) throws Exception {
		StringBuilder req = new StringBuilder();
		// WSSE namespaces are not declared here, so a header built with soapWSSEHeader has no wsse
		// or wsu declarations in this envelope.
		req.append(soapHeader(namespace == null ? null : new String[]{namespacePrefix}, namespace == null ? null : new String[]{namespace}, header, false));
		if (request != null) {
			req.append("<" + namespacePrefix + ":" + method + ">");
			req.append(request);
			req.append("</" + namespacePrefix + ":" + method + ">");
		} else {
			// A null request produces an empty self-closing method element.
			req.append("<" + namespacePrefix + ":" + method + "/>");
		}
		req.append(soapFooter());
		return req.toString();
	}
	
	/**
	* Call SOAP method with POST method. Data sent as <code>"text/xml"</code>
	* @param namespacePrefix prefix of namespace
	* @param namespace namespace, can be <code>null</code>
	* @param method SOAP method to call
	* @param header SOAP header, can be <code>null</code>
	* @param request small request that will be setup in body with namespace
	* @param endpointURL url called
	* @param timeout read timeout of the connection in seconds, not used if <= 0
	* @param username if basic authentication is requiered
	* @param password if basic authentication is requiered
	* @throws Exception write request error
	* @return response of the service called
	*/
	public static String simpleSoapRequest(String namespacePrefix, String namespace, String method, String header, String request, String endpointURL, String username, String password, int timeout) throws Exception {
		String mime = HTTPTool.getMimeTypeWithEncoding("text/xml");
		String soapRequest = SOAPTool.getSoapRequest(namespacePrefix, namespace, method, header, request);
		// The timeout is given in seconds and passed on in milliseconds: 30 becomes 30000, and any
		// value of zero or below becomes 0.
		HttpURLConnection connection = HTTPTool.initConnection(endpointURL, "POST", mime, null, username, password, false, (timeout <= 0 ? 0 : timeout * 1000));
		connection.setRequestProperty("SOAPAction", !Tool.isEmpty(namespace) && !Tool.isEmpty(method) ? namespace + "/" + method : "");
		// Only the first element returned by the call is used as the response.
		return HTTPTool.call(connection, soapRequest)[0];
	}
	
	/**
	* Get response body as NodeList
	* @param soapResponse SOAP response as String
	* @param encoding response encoding used to read properly special chars
	* @return body elements as NodeList, can be <code>null</code>
	* @throws Exception error parsing XML
	*/
	public static NodeList getSoapResponse(String soapResponse, String encoding) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// SOAP messages carry no DTD: refuse doctypes and external entities
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		factory.setXIncludeAware(false);
		factory.setExpandEntityReferences(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document document = builder.parse(new ByteArrayInputStream(soapResponse.getBytes(encoding)));
		// The envelope prefix is read from the root tag so that any prefix works. For example,
		// "SOAP-ENV:Envelope" gives "SOAP-ENV", and the Body is then looked up as "SOAP-ENV:Body".
		String soapns = document.getDocumentElement().getTagName().replaceFirst(":Envelope", "");
		NodeList rt = document.getElementsByTagName(soapns + ":Body");
		// Any count of Body elements other than exactly one gives null.
		if (rt.getLength() == 1) { // SOAP Body
			Node body = rt.item(0);
			Node message = XMLTool.firstElement(body.getFirstChild());
			if (message == null) {
				return body.getChildNodes();
			}
			// A fault is detected by the first element child's name and turned into an exception built
			// from the unprefixed faultcode and faultstring children. Either part stays empty if
			// absent.
			if (message.getNodeName().equals(soapns + ":Fault")) { // Fault
				String code = "";
				String faultString = "";
				NodeList nl = message.getChildNodes();
				for (int k = 0; nl != null && k < nl.getLength(); k++) {
					Node n = nl.item(k);
					if ("faultcode".equals(n.getNodeName())) {
						code = n.getTextContent();
					} else if ("faultstring".equals(n.getNodeName())) {
						faultString = n.getTextContent();
					}
				}
				throw new Exception("SOAP Fault : " + code + " [" + faultString + "]");
			}
			// Returns the children of the first element inside the Body, not the Body's own
			// children.
			return message.getChildNodes();
		}
		return null;
	}
	
	/**
	* Convert a SOAP response to JSONObject
	* @param soapResponse SOAP response
	* @return Response as JSONObject
	**/
	public static JSONObject getSoapResponseAsJSONObject(String soapResponse) {
		// The converted JSON keeps prefixed element names as keys, so any envelope prefix matches.
		// The first matching Body is returned, or null if there is none.
		JSONObject root = XML.toJSONObject(soapResponse);
		for (String envelopeKey : root.keySet()) {
			if (envelopeKey.matches(".*:Envelope")) {
				JSONObject envelope = root.getJSONObject(envelopeKey);
				for (String bodyKey : envelope.keySet()) {
					if (bodyKey.matches(".*:Body")) {
						return envelope.getJSONObject(bodyKey);
					}
				}
			}
		}
		return null;
	}
	
	/**
	* Do a SOAP request to an object
	* @param obj the object on which the request will be done
	* @param method SOAP method to call
	* @param request small request that will be setup in body
	* @param username if basic authentication is requiered
	* @param password if basic authentication is requiered
	* @throws Exception write request error
	* @return response of the service called
	**/
	public static String objectSoapRequest(ObjectDB obj, String method, String request, String username, String password) throws Exception {
		String namespacePrefix = "q0";
		String namespace = obj.getGrant().getContextURL() + obj.getName();
		String endpointURL = obj.getGrant().getContextURL() + "api/soap?object=" + obj.getName();
		// HTTPCALL_TIMEOUT is read in seconds and defaults to 30, which simpleSoapRequest turns
		// into 30000 ms.
		int timeout = obj.getGrant().getIntParameter("HTTPCALL_TIMEOUT", 30);
		return simpleSoapRequest(namespacePrefix, namespace, method, null, request, endpointURL, username, password, timeout);
	}
}
