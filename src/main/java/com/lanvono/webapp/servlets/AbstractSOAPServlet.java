/*
 * Serves a SOAP endpoint for every HTTP method, with subclasses deciding whether it is enabled,
 * which endpoint number it is, and how the caller becomes a Grant. service answers 404 when the
 * endpoint is disabled, then authenticates, then builds a web services factory for that grant and
 * endpoint. It lets the factory set up SOAP and picks a factory method from the last URI segment
 * and the xsd or wsdl parameters. Any failure after authentication is turned into a SOAP fault,
 * and every reply goes out as text/xml through send.
 */
package com.lanvono.webapp.servlets;

import com.lanvono.util.AppLog;
import com.lanvono.util.Grant;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.SOAPTool;
import com.lanvono.webapp.WebServicesFactory;
import com.lanvono.webapp.tools.ServletTool;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AbstractSOAPServlet extends AbstractServlet {
	private static final long serialVersionUID = 1L;

	protected abstract int getEndpoint();
	
	protected abstract boolean isEnabled();
	
	protected abstract Grant initService(HttpServletRequest request, HttpServletResponse response) throws Exception;

	/**
	 * Overriding service instead of doGet or doPost routes every HTTP method through this one
	 * dispatch.
	 */
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if(!isEnabled()){
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		
		Grant g = null;
		
		String res ="";
		try{
			g=initService(request, response);
		} catch (Exception e) {
			// An authentication failure is answered in one of two ways: callers sending the
			// X-Lanvono-Authorization header get a SOAP fault body, and all others get the
			// response from unauthorized.
			if(request.getHeader("X-Lanvono-Authorization")!=null) { // Server-side auth header present
				AppLog.error(getClass(), "service", "Lanvono authentication error: "+e.getMessage(), null, null);
				send(request, response, MIME_XML, SOAPTool.soapFault(e.getMessage(), request.getRequestURI()));				
			} else { // Try HTTP basic auth
				AppLog.error(getClass(), "service", "Authentication error: "+e.getMessage(), null, null);
				unauthorized(response);
			}
			return;
		}
				
		try {
			WebServicesFactory wsf = ServletTool.getWebServicesFactory(g, request, getEndpoint());
			String wsse = ServletTool.getParamValue(request, "wsse");
			boolean useWSSE = !Tool.isEmpty(wsse);
			
			// A non-null value is the SOAP fault of the initialization error, answered as it is.
			String err = wsf.initSoap(request,response, useWSSE);
			if(err!=null) {
				send(request, response, ServletTool.getMimeTypeWithEncoding("text/xml"), err);
				return;
			}
			
			// The service type is the last path segment, so "/ctx/ws/app" gives "app"; a bare "/"
			// splits to one empty segment and so gives "", which is handled as "soap".
			String[] uri = AbstractServlet.split(request);
			String serviceType = uri.length>0? uri[uri.length-1] : "";
			
			String xsd = ServletTool.getParamValue(request, "xsd");
			boolean isXsd = !Tool.isEmpty(xsd);
			String wsdl = ServletTool.getParamValue(request, "wsdl");
			boolean isWsdl = !Tool.isEmpty(wsdl);
									
			// For plain SOAP an xsd request wins over a wsdl request when both parameters are
			// present, and a request with neither calls the service itself.
			if("soap".equals(serviceType) || Tool.isEmpty(serviceType)){
				if(isXsd)
					res=wsf.xsd(request);
				else if(isWsdl)
					res=wsf.wsdl(request);
				else 
					res=wsf.service(request);
			} else if("app".equals(serviceType)){
				if(isWsdl)
					res=wsf.appwsdl();
				else
					res=wsf.appservice(request);
			} else if("dbdoc".equals(serviceType)){
				if(isWsdl)
					res=wsf.dbdocwsdl();
				else
					res=wsf.dbdocservice(request);
			} else if("import".equals(serviceType)){
				if(isWsdl)
					res=wsf.importwsdl(request);
				else
					res=wsf.importservice(request);
			} else if("disco".equals(serviceType)){
				res=wsf.disco(request);
			} else {
				// Unknown types are thrown here so that the catch below returns them as a SOAP
				// fault rather than an HTTP error.
				throw new Exception("Unknow service type ("+serviceType+")");
			}			

		} catch (Exception e) {
			// Errors become a fault body that is sent by the send call below, which always uses
			// status 200.
			res=SOAPTool.soapFault(e.getMessage(), request.getRequestURI());
		}	
		send(request, response, ServletTool.getMimeTypeWithEncoding("text/xml"), res);
	}
}
