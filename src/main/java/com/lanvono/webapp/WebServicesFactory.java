/*
 * Answers one HTTP session's SOAP, raw-file and HTML data requests for business objects, BPM
 * processes and treeviews, acting with one user grant. init has to run first: under the session
 * lock it creates the grant once, derives every contract and service URL from the request's
 * context URL and the endpoint, checks user status and license, then sets the loaded flag. SOAP
 * requests are parsed into a DOM and dispatched on the local name of the first Body element minus
 * its Input suffix, and replies are envelope strings built by hand. Request-level entry points
 * turn errors into SOAP faults, 404s or an ERROR line.
 */
package com.lanvono.webapp;

import com.lanvono.bpm.Activity;
import com.lanvono.bpm.ActivityFile;
import com.lanvono.bpm.Processus;
import com.lanvono.util.Action;
import com.lanvono.util.AppLog;
import com.lanvono.util.Bookshelf;
import com.lanvono.util.Crosstab;
import com.lanvono.util.DocumentDB;
import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.GrantCore;
import com.lanvono.util.ListOfValues;
import com.lanvono.util.MenuItem;
import com.lanvono.util.Message;
import com.lanvono.util.ObjectCore;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.Resource;
import com.lanvono.util.ScriptedGrantHooks;
import com.lanvono.util.Tool;
import com.lanvono.util.TreeView;
import com.lanvono.util.View;
import com.lanvono.util.exceptions.ActionException;
import com.lanvono.util.exceptions.CreateException;
import com.lanvono.util.exceptions.CrosstabException;
import com.lanvono.util.exceptions.DeleteException;
import com.lanvono.util.exceptions.GenericException;
import com.lanvono.util.exceptions.GetException;
import com.lanvono.util.exceptions.SaveException;
import com.lanvono.util.exceptions.UpdateException;
import com.lanvono.util.exceptions.ValidateException;
import com.lanvono.util.tools.Base64Tool;
import com.lanvono.util.tools.DocTool;
import com.lanvono.util.tools.LicenseTool;
import com.lanvono.util.tools.SOAPTool;
import com.lanvono.util.tools.XMLTool;
import com.lanvono.util.tools.XSDTool;
import com.lanvono.webapp.tools.JSONServletTool;
import com.lanvono.webapp.tools.ServletParameters;
import com.lanvono.webapp.tools.ServletTool;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Main business class for all web services
 * Used as a factory by JSP, Servlet, REST API, etc.
 */
public class WebServicesFactory implements Serializable
{
	private static final long serialVersionUID = 1L;

	//---------------------------------------------------------------------------
	// Session initialization
	//---------------------------------------------------------------------------
	
	/**
	 * Loaded flag
	 */
	private boolean m_loaded = false;
	
	/**
	 * Grant associated to the service client
	 */
	private Grant m_grant = null;
	public Grant getGrant()
	{
		return m_grant;
	}
	/**
	 * Setting a grant before init makes init skip grant creation, because init only builds one
	 * while m_grant is null; the URL setup and the status and license checks still run until
	 * m_loaded is set.
	 */
	public void setGrant(Grant g)
	{
		m_grant = g;
	}
	
	/**
	 * Endpoint: any
	 * @deprecated
	 */
	@Deprecated
	public static final int ENDPOINT_ANY = 0;
	
	/**
	 * Endpoint: user interface
	 * @deprecated
	 */
	@Deprecated
	public static final int ENDPOINT_UI = 1;
	
	/**
	 * Endpoint: normal web service
	 * @deprecated
	 */
	@Deprecated
	public static final int ENDPOINT_WS = 2;
	
	/**
	 * Endpoint: REST API
	 * @deprecated
	 */
	@Deprecated
	public static final int ENDPOINT_API = 3;
	
	/**
	 * Endpoint (UI, web service or API)
	 */
	private int m_endpoint = ENDPOINT_ANY;
	public int getEndpoint()
	{
		return m_endpoint;
	}
	/**
	 * Must be set before the first init: init indexes ENDPOINT_SOAP_BASE with this value to build
	 * every service URL and passes it to the new grant, and once m_loaded is true a later change
	 * is not picked up by either.
	 */
	public void setEndpoint(int endpoint)
	{
		m_endpoint = endpoint;
	}
	
	/**
	 * Endpoint to SOAP service mapping
	 */
	public static String[] ENDPOINT_SOAP_BASE = { null, "/jsp/soap", "/soap", "/api/soap" };
	
	/**
	 * SOAP namespace base (store here to avoid passing the request object)
	 */
	private String m_baseNamespace = null;
	public String getBaseNamespace()
	{
		return m_baseNamespace;
	}
	public void setBaseNamespace(String baseNamespace)
	{
		m_baseNamespace = baseNamespace;
	}
	
	/**
	 * SOAP service base location (store here to avoid passing the request object)
	 */
	private String m_baseLocation = null;
	public String getBaseLocation()
	{
		return m_baseLocation;
	}
	public void setBaseLocation(String baseLocation)
	{
		m_baseLocation = baseLocation;
	}
	
	/**
	 * XSD schema URL (store here to avoid passing the request object)
	 */
	private String m_xsdUrl = null;
	public String getXsdUrl()
	{
		return m_xsdUrl;
	}
	public void setXsdUrl(String xsdUrl)
	{
		m_xsdUrl = xsdUrl;
	}
	
	/**
	 * WSDL contract URL (store here to avoid passing the request object)
	 */
	private String m_wsdlUrl = null;
	public String getWsdlUrl()
	{
		return m_wsdlUrl;
	}
	public void setWsdlUrl(String wsdlUrl)
	{
		m_wsdlUrl = wsdlUrl;
	}
	
	/**
	 * Service URL (store here to avoid passing the request object)
	 */
	private String m_serviceUrl = null;
	public String getServiceUrl()
	{
		return m_serviceUrl;
	}
	public void setServiceUrl(String serviceUrl)
	{
		m_serviceUrl = serviceUrl;
	}
	
	/**
	 * Application WSDL contract URL (store here to avoid passing the request object)
	 */
	private String m_appWsdlUrl = null;
	public String getAppWsdlUrl()
	{
		return m_appWsdlUrl;
	}
	public void setAppWsdlUrl(String appWsdlUrl)
	{
		m_appWsdlUrl = appWsdlUrl;
	}
	
	/**
	 * Application service URL (store here to avoid passing the request object)
	 */
	private String m_appServiceUrl = null;
	public String getAppServiceUrl()
	{
		return m_appServiceUrl;
	}
	public void setAppServiceUrl(String appServiceUrl)
	{
		m_appServiceUrl = appServiceUrl;
	}
	
	/**
	 * Dbdoc meta data service WSDL contract URL (store here to avoid passing the request object)
	 */
	private String m_dbdocWsdlUrl = null;
	public String getDbdocWsdlUrl()
	{
		return m_dbdocWsdlUrl;
	}
	public void setDbdocWsdlUrl(String dbdocWsdlUrl)
	{
		m_dbdocWsdlUrl = dbdocWsdlUrl;
	}
	
	/**
	 * Dbdoc meta data service URL (store here to avoid passing the request object)
	 */
	private String m_dbdocServiceUrl = null;
	public String getDbdocServiceUrl()
	{
		return m_dbdocServiceUrl;
	}
	public void setDbdocServiceUrl(String dbdocServiceUrl)
	{
		m_dbdocServiceUrl = dbdocServiceUrl;
	}
	
	/**
	 * Import WSDL contract URL (store here to avoid passing the request object)
	 */
	private String m_importWsdlUrl = null;
	public String getImportWsdlUrl()
	{
		return m_importWsdlUrl;
	}
	public void setImportWsdlUrl(String importWsdlUrl)
	{
		m_importWsdlUrl = importWsdlUrl;
	}
	
	/**
	 * Import service URL (store here to avoid passing the request object)
	 */
	private String m_importServiceUrl = null;
	public String getImportServiceUrl()
	{
		return m_importServiceUrl;
	}
	public void setImportServiceUrl(String importServiceUrl)
	{
		m_importServiceUrl = importServiceUrl;
	}
	
	/**
	 * Discovery service URL (store here to avoid passing the request object)
	 */
	private String m_discoUrl = null;
	public String getDiscoUrl()
	{
		return m_discoUrl;
	}
	public void setDiscoUrl(String discoUrl)
	{
		m_discoUrl = discoUrl;
	}
	
	/**
	 * Service initialization with the authentication information
	 * The grant is only created if not already set
	 * @param login User login
	 * @param password User password (only if WS-Security)
	 * @param sessionId Session ID (only if WS-Security)
	 * @param request Servlet request
	 * @param wsSecurity true if WS-Security configuration is expected (only from JSP or servlet endpoints)
	 * @throws Exception Exception
	 */
	public void init(String login, String password, String sessionId, HttpServletRequest request, boolean wsSecurity) throws Exception
	{
		// Concurrent init calls that obtain the same session object wait for each other here, so
		// they cannot both see m_grant as null and build two grants, or interleave the URL setup.
		HttpSession session = request.getSession();
		synchronized(session)
		{
			// Set only when this call creates the grant, so the REST API timeout below is applied
			// once per grant and not on every request.
			boolean init = false;
			if(m_grant==null)
			{
				// First time grant setup
				if(login==null) login = ServletTool.getLoginFromRequest(request, true);
				// An empty or null session ID falls back to the HTTP session ID, so the grant is
				// keyed to the servlet session unless WS-Security passed a token ID.
				if(Tool.isEmpty(sessionId)) sessionId = session.getId();
				
				// Grant initialization
				m_grant = new Grant();
				m_grant.init(login, sessionId, getEndpoint(), null, null);
				init = true;
			}
			
			// Runs until it completes once: if any check below throws, m_loaded stays false and
			// the next call repeats the URL setup and the checks, while the grant built above
			// stays in m_grant.
			if(!m_loaded)
			{
				// First time setup
				String contextURL = ServletTool.getContextURL(request).replaceFirst("\\/$", "");
				// The trailing slash is removed first so each suffix below adds exactly one slash.
				// Example: with ENDPOINT_API (3) and context URL C, soapBase is C plus /api/soap,
				// the WSDL URL is that plus ?wsdl=true, and the import service URL is C plus
				// /api/soap/import.
				setBaseLocation(contextURL);
				m_grant.setContextURL(contextURL);
				String soapBase = contextURL+ENDPOINT_SOAP_BASE[getEndpoint()];
				setXsdUrl(soapBase+"?xsd=true");
				setWsdlUrl(soapBase+"?wsdl=true");
				setServiceUrl(soapBase);
				setAppWsdlUrl(soapBase+"/app?wsdl=true");
				setAppServiceUrl(soapBase+"/app");
				setDbdocWsdlUrl(soapBase+"/dbdoc?wsdl=true");
				setDbdocServiceUrl(soapBase+"/dbdoc");
				setImportWsdlUrl(soapBase+"/import?wsdl=true");
				setImportServiceUrl(soapBase+"/import");
				setDiscoUrl(soapBase+"/disco");
			
				// Namespace
				String contextPath = Globals.getContextPath().replaceFirst("\\/$", "").replaceFirst("ws$", "");
				setBaseNamespace("http://"+(contextPath.length()==0 ? (Globals.getApplicationName().length()>0 ? Globals.getApplicationName() : "lanvono") : contextPath.substring(1))+"/");
	
				// WS-Security
				if(wsSecurity)
				{
					// Only the schema, WSDL and service URLs get the wsse=true flag; the app,
					// dbdoc, import and discovery URLs keep their plain form.
					setXsdUrl(ServletTool.append(getXsdUrl(), "wsse=true"));
					setWsdlUrl(ServletTool.append(getWsdlUrl(), "wsse=true"));
					setServiceUrl(ServletTool.append(getServiceUrl(), "wsse=true"));
				}
	
				// User password check (if WS-Security)
				if(wsSecurity && password!=null && !m_grant.checkPwd(password))				
					throw new Exception("WS-Security authentication failure");
				
				// Status check
				if(m_grant.getStatus()!=GrantCore.STATUS_ACTIVE && m_grant.getStatus()!=GrantCore.STATUS_WEBSERVICES)
					throw new Exception("Invalid user status");
				
				// Check license
				if(!checkLicense(false))
					throw new Exception("Invalid license");
				
				// Reached only after the password, status and license checks have all passed.
				m_loaded = true;
			}
			
			if(init && getEndpoint()==ENDPOINT_API)
			{
				// Automatic REST API session timeout
				int timeout = m_grant.getIntParameter("WEBSERVICE_TIMEOUT", 0);
				// WEBSERVICE_TIMEOUT is in minutes while the servlet API takes seconds: 30 gives
				// 1800; 0 or a negative value leaves the container's default timeout.
				if(timeout>0) session.setMaxInactiveInterval(timeout*60);
			}
		}
	}
	
	/**
	 * Service destroy
	 */
	public void destroy()
	{
		// Clearing the grant and the loaded flag makes the next init build a new grant and
		// recompute every URL; the URL fields other than namespace and base location keep their
		// old values until then.
		this.m_grant = null;
		this.m_loaded = false;
		setBaseNamespace(null);
		setBaseLocation(null);
	}
	
	/**
	 * SOAP service initialization test
	 * @param request Servlet request
	 * @param response Servlet response
	 * @param ws true if WS-Security
	 * @return SOAP error if any
	 */
	public String initSoap(HttpServletRequest request, HttpServletResponse response, boolean ws)
	{
		// Headers are set before init so that a fault string returned to the caller goes out with
		// the XML content type.
		ServletTool.setHTTPHeadersForXML(request, response);
		try
		{	
			// All nulls: init reads the login from the request and uses the HTTP session ID, and
			// WS-Security is off.
			init(null, null, null, request, ws);
			return null;
		}
		catch(Exception e)
		{
			return SOAPTool.soapFault(e.getMessage(), request.getRequestURI());
		}
	}
	
	/**
	 * JSON service initialization test
	 * @param request Servlet request
	 * @param response Servlet response
	 * @return JSON error if any
	 */
	public String initJson(HttpServletRequest request, HttpServletResponse response)
	{
		ServletTool.setHTTPHeadersForJSON(request, response);
		try
		{	
			init(null, null, null, request, false);
			return null;
		}
		catch(Exception e)
		{
			return JSONServletTool.error(e.getMessage(), 1);
		}
	}
	
	/**
	 * XML service initialization test
	 * @param request Servlet request
	 * @param response Servlet response
	 * @return XML error if any
	 */
	public String initXml(HttpServletRequest request, HttpServletResponse response)
	{
		ServletTool.setHTTPHeadersForXML(request, response);
		try
		{	
			init(null, null, null, request, false);
			return null;
		}
		catch(Exception e)
		{
			// The message is wrapped in CDATA so markup characters in it don't break the error
			// element.
			return XMLTool.XML_HEADER+"<error>"+XMLTool.cdata(e.getMessage())+"</error>";
		}
	}
	
	/**
	 * CSV service initialization test
	 * @param request Servlet request
	 * @param response Servlet response
	 * @return CSV error if any
	 */
	public String initCsv(HttpServletRequest request, HttpServletResponse response)
	{
		ServletTool.setHTTPHeadersForCSV(request, response);
		try
		{	
			init(null, null, null, request, false);
			return null;
		}
		catch(Exception e)
		{
			// CSV and text callers get the bare exception message with no wrapper.
			return e.getMessage();
		}
	}
	
	/**
	 * Text service initialization test
	 * @param request Servlet request
	 * @param response Servlet response
	 * @return Text error if any
	 */
	public String initText(HttpServletRequest request, HttpServletResponse response)
	{
		ServletTool.setHTTPHeadersForTXT(request, response);
		try
		{	
			init(null, null, null, request, false);
			return null;
		}
		catch(Exception e)
		{
			return e.getMessage();
		}
	}
	
	/**
	 * HTML service initialization test
	 * @param request Servlet request
	 * @param response Servlet response
	 * @throws Exception Exception
	 */
	public void initHtml(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// Unlike the other init variants, a failure is not turned into a string: the exception
		// reaches the caller.
		ServletTool.setHTTPHeaders(request, response);
		init(null, null, null, request, false);
	}
	
	/**
	 * Static, so shared by every instance loaded by the same class loader: true means the license
	 * still has to be checked; after a successful check it becomes false and later unforced calls
	 * return true without asking LicenseTool.
	 */
	private static boolean checkLicense = true;
	/**
	 * Check license (cache first)
	 * @param force true to force the check
	 * @return Valid license or warning flag set
	 */
	public static boolean checkLicense(boolean force)
	{
		if(!force && !checkLicense) return true;
		if(LicenseTool.isLicensed())
		{
			checkLicense = false;
			return true;
		}
		// A failed check leaves the flag true, so every later call checks and logs again until one
		// succeeds.
		AppLog.log("FCORELI001", WebServicesFactory.class, "checkLicense");
		return false;
	}

	//---------------------------------------------------------------------------
	// Web services api
	//---------------------------------------------------------------------------
	
	/**
	 * Generate SOAP XSD for specific web service
	 * @param request Servlet request
	 * @return SOAP error or XSD
	 * @throws Exception contract construction failed
	 */
	public String xsd(HttpServletRequest request) throws Exception
	{
		// The request is only formatted for the log when debug logging is on.
		if(AppLog.isDebug()) AppLog.debug(getClass(), "xsd", ServletTool.debugHTTPRequest(request));
		try
		{
			// Try to use the grant associated to this instance, or generate an admin grant to generate the schema
			Grant g = m_grant!=null ? m_grant : Grant.getSystemAdmin();
			// The first non-empty parameter wins, in the order object, process, treeview; a
			// request naming both an object and a process gets the object schema.
			if(!Tool.isEmpty(ServletTool.getParamValue(request, "object"))) return xsd(getObject(g, request), null);
			if(!Tool.isEmpty(ServletTool.getParamValue(request, "process"))) return xsd(getProcessus(g, request), null);
			if(!Tool.isEmpty(ServletTool.getParamValue(request, "treeview"))) return xsd(getTreeView(g, request), null);
			throw new Exception("No target specified: object, process or treeview");
		}
		catch(Exception e)
		{
			AppLog.log("ECORED0001", getClass(), "xsd", "Service error", e, m_grant);
			// Any failure, including a request with no target, is logged and returned as a SOAP
			// fault string instead of being thrown.
			return SOAPTool.soapFault(e.getMessage(), request.getRequestURI());
		}
	}
	
	/**
	 * Generate SOAP XSD for object
	 * @param obj Object
	 * @param extraTypes Types extending the current schema imported from outside (optional, keep null for inside this very schema)
	 * @return SOAP XSD
	 * @throws Exception contract construction failed
	 */
	public String xsd(ObjectDB obj, String extraTypes) throws Exception
	{
		// With extraTypes set the schema is embedded in a WSDL types section, so no XML header is
		// written and the tns prefix is not declared on the schema element; a standalone schema
		// gets both.
		StringBuilder xsd = new StringBuilder(extraTypes!=null ? "" : XMLTool.XML_HEADER);
		xsd.append("<xsd:schema elementFormDefault=\"qualified\"");
		xsd.append(" targetNamespace=\""+getBaseNamespace()+(obj==null ? "Unknown" : obj.getName())+"\"");
		if(extraTypes==null) xsd.append(" xmlns:tns=\""+getBaseNamespace()+(obj==null ? "Unknown" : obj.getName())+"\"");
		xsd.append(" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"");
		xsd.append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
		xsd.append(">");
		if(obj!=null)
		{
			// The document schema is added only when the object has document fields; the value
			// schemas are always added.
			if(obj.getDocFields()!=null) xsd.append(XSDTool.xsdDbdocSchema());
			xsd.append(XSDTool.xsdValueSchemas());
			
			// The object's schema is written twice, with the second flag false then true, followed
			// by its meta data and context types, and the crosstab types only when it declares
			// crosstabs.
			xsd.append(XSDTool.xsdSchema(obj, false, false, null));
			xsd.append(XSDTool.xsdSchema(obj, true, false, null));
			xsd.append(XSDTool.xsdMetaDataSchema(obj));
			xsd.append(XSDTool.xsdContextSchema(obj));

			if(!Tool.isEmpty(obj.getCrosstabs())) xsd.append(XSDTool.xsdCrosstabSchema(obj));
			
			// Extra elements go last, inside the same schema element, so they share its target
			// namespace.
			if(extraTypes!=null) xsd.append(extraTypes);
		}
		xsd.append("</xsd:schema>");
		return xsd.toString();
	}
	
	/**
	 * Generate SOAP XSD for process
	 * @param pcs Process
	 * @param extraTypes Types extending the current schema imported from outside (optional, keep null for inside this very schema)
	 * @return SOAP XSD
	 * @throws Exception contract construction failed
	 */
	public String xsd(Processus pcs, String extraTypes) throws Exception
	{
		StringBuilder xsd = new StringBuilder(extraTypes!=null ? "" : XMLTool.XML_HEADER);
		xsd.append("<xsd:schema elementFormDefault=\"qualified\"");
		xsd.append(" targetNamespace=\""+getBaseNamespace()+(pcs==null ? "Unknown" : pcs.getName())+"\"");
		if(extraTypes==null) xsd.append(" xmlns:tns=\""+getBaseNamespace()+(pcs==null ? "Unknown" : pcs.getName())+"\"");
		xsd.append(" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"");
		xsd.append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
		xsd.append(">");
		if(pcs!=null)
		{
			xsd.append(XSDTool.xsdSchema(pcs));
			
			if(extraTypes!=null) xsd.append(extraTypes);
		}
		xsd.append("</xsd:schema>");
		return xsd.toString();
	}

	/**
	 * Generate SOAP XSD for treeview
	 * @param tv Treeview
	 * @param extraTypes Types extending the current schema imported from outside (optional, keep null for inside this very schema)
	 * @return SOAP XSD
	 * @throws Exception contract construction failed
	 */
	public String xsd(TreeView tv, String extraTypes) throws Exception
	{
		StringBuilder xsd = new StringBuilder(extraTypes!=null ? "" : XMLTool.XML_HEADER);
		xsd.append("<xsd:schema elementFormDefault=\"qualified\"");
		xsd.append(" targetNamespace=\""+getBaseNamespace()+(tv==null ? "Unknown" : tv.getName())+"\"");
		if(extraTypes==null) xsd.append(" xmlns:tns=\""+getBaseNamespace()+(tv==null ? "Unknown" : tv.getName())+"\"");
		xsd.append(" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"");
		xsd.append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
		xsd.append(">");
		if(tv!=null)
		{
			// Unlike the object variant, a treeview always gets the document schema, whatever
			// fields its objects have.
			xsd.append(XSDTool.xsdDbdocSchema());
			xsd.append(XSDTool.xsdValueSchemas());
						
			xsd.append(XSDTool.xsdSchema(tv));
			
			if(extraTypes!=null) xsd.append(extraTypes);
		}
		xsd.append("</xsd:schema>");
		return xsd.toString();
	}

	/**
	 * Generate SOAP WSDL contract for specific web service
	 * @param request Servlet request
	 * @return SOAP fault or WSDL contract
	 * @throws Exception contract construction failed
	 */
	public String wsdl(HttpServletRequest request) throws Exception
	{
		// Same target order and grant fallback as xsd(request), returning the WSDL instead of the
		// schema.
		if(AppLog.isDebug()) AppLog.debug(getClass(), "wsdl", ServletTool.debugHTTPRequest(request));
		try
		{
			// Try to use the grant associated to this instance, or generate an admin grant to generate the schema
			Grant g = m_grant!=null ? m_grant : Grant.getSystemAdmin();
			if(!Tool.isEmpty(ServletTool.getParamValue(request, "object"))) return wsdl(getObject(g, request));
			if(!Tool.isEmpty(ServletTool.getParamValue(request, "process"))) return wsdl(getProcessus(g, request));
			if(!Tool.isEmpty(ServletTool.getParamValue(request, "treeview"))) return wsdl(getTreeView(g, request));
			throw new Exception("No target specified: object, process or treeview");
		}
		catch(Exception e)
		{
			AppLog.log("ECORED0001", getClass(), "wsdl", "Service error", e, m_grant);
			return SOAPTool.soapFault(e.getMessage(), request.getRequestURI());
		}
	}

	/**
	 * Generate SOAP WSDL contract for specific web service
	 * @param obj Object
	 * @return SOAP fault or WSDL contract
	 * @throws Exception contract construction failed
	 */
	public String wsdl(ObjectDB obj) throws Exception
	{
		StringBuilder wsdl = new StringBuilder(XMLTool.XML_HEADER);
		// The header's schema location is the XSD URL with object=Name appended, so the contract
		// and its schema come from the same endpoint.
		wsdl.append(SOAPTool.wsdlHeader(getBaseNamespace()+(obj==null ? "Unknown" : obj.getName()), ServletTool.append(getXsdUrl(),"object="+obj.getName())));
		
		if(obj!=null)
		{
			wsdl.append("<wsdl:types>");

			// Build extra types
			StringBuilder extraTypes = new StringBuilder();
			extraTypes.append("<xsd:element name=\"getMetaDataInput\" type=\"xsd:boolean\"/>");
			extraTypes.append("<xsd:element name=\"getMetaDataOutput\" type=\"tns:"+obj.getName()+"MetaData\"/>");
			extraTypes.append("<xsd:element name=\"getMetaDataForContextInput\" type=\"tns:"+obj.getName()+"Context\"/>");
			extraTypes.append("<xsd:element name=\"getMetaDataForContextOutput\" type=\"tns:"+obj.getName()+"MetaData\"/>");
			extraTypes.append("<xsd:element name=\"getInput\" type=\"xsd:int\"/>");
			extraTypes.append("<xsd:element name=\"getOutput\" type=\"tns:"+obj.getName()+"\"/>");
			extraTypes.append("<xsd:element name=\"getWithDocInput\" type=\"xsd:int\"/>");
			extraTypes.append("<xsd:element name=\"getWithDocOutput\" type=\"tns:"+obj.getName()+"\"/>");
			extraTypes.append("<xsd:element name=\"searchInput\" type=\"tns:"+obj.getName()+"Filter\"/>");
			extraTypes.append("<xsd:element name=\"searchOutput\" type=\"tns:ArrayOf"+obj.getName()+"\"/>");
			extraTypes.append("<xsd:element name=\"countInput\" type=\"tns:"+obj.getName()+"Filter\"/>");
			extraTypes.append("<xsd:element name=\"countOutput\" type=\"tns:ArrayOf"+obj.getName()+"\"/>");
			extraTypes.append("<xsd:element name=\"createInput\" type=\"tns:"+obj.getName()+"\"/>");
			extraTypes.append("<xsd:element name=\"createOutput\" type=\"tns:"+obj.getName()+"\"/>");
			extraTypes.append("<xsd:element name=\"updateInput\" type=\"tns:"+obj.getName()+"\"/>");
			extraTypes.append("<xsd:element name=\"updateOutput\" type=\"tns:"+obj.getName()+"\"/>");
			extraTypes.append("<xsd:element name=\"saveInput\" type=\"tns:"+obj.getName()+"\"/>");
			extraTypes.append("<xsd:element name=\"saveOutput\" type=\"tns:"+obj.getName()+"\"/>");
			extraTypes.append("<xsd:element name=\"deleteInput\" type=\"tns:"+obj.getName()+"\"/>");
			extraTypes.append("<xsd:element name=\"deleteOutput\" type=\"xsd:string\"/>");
			// Actions come from the object's own grant, not m_grant; the same list feeds the
			// element, message, operation and binding loops below.
			List<Action> actions = obj.getGrant().getActions(obj.getName());
			for(int i=0; actions!=null && i<actions.size(); i++)
			{
				Action action = actions.get(i);
				// Disabled actions and actions with neither a method nor an expression are left
				// out. The same test is repeated in each loop below and matches the checks
				// service(ObjectDB) makes before invoking, so it has to stay identical in all
				// places.
				if(!action.isEnabled() || (Tool.isEmpty(action.getMethod()) && Tool.isEmpty(action.getExpression()))) continue;
				// Form actions take a whole record as input and list actions a filter, matching
				// how service(ObjectDB) loads the message before invoking: fields for form
				// actions, filters for list actions. Both answer with the action's message as a
				// string.
				if(action.isFormVisible())
				{
					extraTypes.append("<xsd:element name=\""+action.getName()+"Input\" type=\"tns:"+obj.getName()+"\"/>");
					extraTypes.append("<xsd:element name=\""+action.getName()+"Output\" type=\"xsd:string\"/>");
				}
				else
				if(action.isListVisible())
				{
					extraTypes.append("<xsd:element name=\""+action.getName()+"Input\" type=\"tns:"+obj.getName()+"Filter\"/>");
					extraTypes.append("<xsd:element name=\""+action.getName()+"Output\" type=\"xsd:string\"/>");
				}
			}
			// Crosstab elements, messages, operation and binding are added only when the object
			// declares crosstabs, consistently in all four sections.
			if(!Tool.isEmpty(obj.getCrosstabs()))
			{
				extraTypes.append("<xsd:element name=\"getCrosstabInput\" type=\"tns:"+obj.getName()+"CrosstabFilter\"/>");
				extraTypes.append("<xsd:element name=\"getCrosstabOutput\" type=\"tns:Crosstab\"/>");
			}

			// Build schema for this object (element/type) mixed with the extra types
			wsdl.append(xsd(obj, extraTypes.toString()));
			
			wsdl.append("</wsdl:types>");
			
			// Messages, port type and binding each list the same fixed operation names in the same
			// order, so the three sections of the contract agree.
			wsdl.append(SOAPTool.wsdlMessages("getMetaData"));
			wsdl.append(SOAPTool.wsdlMessages("getMetaDataForContext"));
			wsdl.append(SOAPTool.wsdlMessages("get"));
			wsdl.append(SOAPTool.wsdlMessages("getWithDoc"));
			wsdl.append(SOAPTool.wsdlMessages("search"));
			wsdl.append(SOAPTool.wsdlMessages("count"));
			wsdl.append(SOAPTool.wsdlMessages("create"));
			wsdl.append(SOAPTool.wsdlMessages("update"));
			wsdl.append(SOAPTool.wsdlMessages("save"));
			wsdl.append(SOAPTool.wsdlMessages("delete"));
			for(int i=0; actions!=null && i<actions.size(); i++)
			{
				Action action = actions.get(i);
				if(!action.isEnabled() || (Tool.isEmpty(action.getMethod()) && Tool.isEmpty(action.getExpression()))) continue;
				wsdl.append(SOAPTool.wsdlMessages(action.getName()));
			}
			if(!Tool.isEmpty(obj.getCrosstabs()))
			{
				wsdl.append(SOAPTool.wsdlMessages("getCrosstab"));
			}
			
			wsdl.append("<wsdl:portType name=\""+obj.getName()+"Type\">");
			wsdl.append(SOAPTool.wsdlOperation("getMetaData"));
			wsdl.append(SOAPTool.wsdlOperation("getMetaDataForContext"));
			wsdl.append(SOAPTool.wsdlOperation("get"));
			wsdl.append(SOAPTool.wsdlOperation("getWithDoc"));
			wsdl.append(SOAPTool.wsdlOperation("search"));
			wsdl.append(SOAPTool.wsdlOperation("count"));
			wsdl.append(SOAPTool.wsdlOperation("create"));
			wsdl.append(SOAPTool.wsdlOperation("update"));
			wsdl.append(SOAPTool.wsdlOperation("save"));
			wsdl.append(SOAPTool.wsdlOperation("delete"));
			for(int i=0; actions!=null && i<actions.size(); i++)
			{
				Action action = actions.get(i);
				if(!action.isEnabled() || (Tool.isEmpty(action.getMethod()) && Tool.isEmpty(action.getExpression()))) continue;
				wsdl.append(SOAPTool.wsdlOperation(action.getName()));
			}
			if(!Tool.isEmpty(obj.getCrosstabs()))
			{
				wsdl.append(SOAPTool.wsdlOperation("getCrosstab"));
			}
			wsdl.append("</wsdl:portType>");
			
			// Every operation is bound document-style over the SOAP HTTP transport.
			wsdl.append("<wsdl:binding name=\""+obj.getName()+"Binding\" type=\"tns:"+obj.getName()+"Type\">");
			wsdl.append("<wsdlsoap:binding style=\"document\" transport=\"http://schemas.xmlsoap.org/soap/http\"/>");
			wsdl.append(SOAPTool.wsdlOperationBinding("getMetaData"));
			wsdl.append(SOAPTool.wsdlOperationBinding("getMetaDataForContext"));
			wsdl.append(SOAPTool.wsdlOperationBinding("get"));
			wsdl.append(SOAPTool.wsdlOperationBinding("getWithDoc"));
			wsdl.append(SOAPTool.wsdlOperationBinding("search"));
			wsdl.append(SOAPTool.wsdlOperationBinding("count"));
			wsdl.append(SOAPTool.wsdlOperationBinding("create"));
			wsdl.append(SOAPTool.wsdlOperationBinding("update"));
			wsdl.append(SOAPTool.wsdlOperationBinding("save"));
			wsdl.append(SOAPTool.wsdlOperationBinding("delete"));
			for(int i=0; actions!=null && i<actions.size(); i++)
			{
				Action action = actions.get(i);
				if(!action.isEnabled() || (Tool.isEmpty(action.getMethod()) && Tool.isEmpty(action.getExpression()))) continue;
				wsdl.append(SOAPTool.wsdlOperationBinding(action.getName()));
			}
			if(!Tool.isEmpty(obj.getCrosstabs()))
			{
				wsdl.append(SOAPTool.wsdlOperationBinding("getCrosstab"));
			}
			wsdl.append("</wsdl:binding>");
			
			wsdl.append("<wsdl:service name=\""+obj.getName()+"Service\">");
			wsdl.append("<wsdl:port binding=\"tns:"+obj.getName()+"Binding\" name=\""+obj.getName()+"Port\">");
			// The instance name is added after a semicolon only when it differs from the default
			// ws_Name: object Foo held as instance x gives object=Foo;x, which getObject splits
			// back into name and instance.
			wsdl.append("<wsdlsoap:address location=\""+ServletTool.append(getServiceUrl(), "object="+obj.getName()+(!obj.getInstanceName().equals("ws_"+obj.getName()) ? ";"+obj.getInstanceName() : ""))+"\"/>");
			wsdl.append("</wsdl:port>");
			wsdl.append("</wsdl:service>");
		}
		
		wsdl.append(SOAPTool.wsdlFooter());
		
		// Each contract built is logged in full with the session grant.
		AppLog.log("DCOREWS001", getClass(), "wsdl", "Object WSDL contract : "+wsdl.toString(), m_grant);
		return wsdl.toString();
	}
	
	/**
	 * Main service entry point
	 * @param request servlet request
	 * @return SOAP response
	 * @throws Exception WS-Security failed
	 */
	public String service(HttpServletRequest request) throws Exception
	{
		if(AppLog.isDebug()) AppLog.debug(getClass(), "service", ServletTool.debugHTTPRequest(request));
		try
		{
			// The raw body is read once and logged before parsing.
			String xmlRequest = ServletTool.getRequestBody(request);
			AppLog.log("DCOREWS001", getClass(), "service", "XML Request : "+xmlRequest, m_grant);
			
			// Parser
			if(Tool.isEmpty(xmlRequest)) return SOAPTool.soapFault("No SOAP request", request.getRequestURI());
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// The parser refuses any DOCTYPE declaration, which keeps DTDs and entity declarations
			// out of request parsing.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder1 = factory.newDocumentBuilder();
			// The body string is turned into bytes with the platform encoding from Globals before
			// the parser reads it.
			Document document = builder1.parse(new ByteArrayInputStream(xmlRequest.getBytes(Globals.getPlatformEncoding())));
			Element envelope = document.getDocumentElement();
			// The SOAP prefix is the envelope tag up to the colon, e.g. soapenv:Envelope gives
			// soapenv; Body is matched with this prefix. An unprefixed envelope yields Envelope,
			// no Body matches, and the request ends in the No SOAP request fault.
			String soapns = envelope.getNodeName().replaceFirst(":.*", "");
			
			// WS-Security
			Node body = null;
			String tokenId = null;
			String user = null;
			String password = null;
			NodeList ec = envelope.getChildNodes();
			for(int i = 0; i<ec.getLength(); i++)
			{
				Node c = ec.item(i);
				// Header, Security and UsernameToken are matched on local name only, whatever
				// their prefixes, searching three levels down from the envelope.
				if("Header".equals(c.getNodeName().replaceFirst(".*:", "")))
				{
					NodeList hcs = c.getChildNodes();
					for(int j=0; j<hcs.getLength(); j++)
					{
						Node hc = hcs.item(j);
						if("Security".equals(hc.getNodeName().replaceFirst(".*:", "")))
						{
							NodeList scs = hc.getChildNodes();
							for(int k=0; k<scs.getLength(); k++)
							{
								Node sc = scs.item(k);
								if("UsernameToken".equals(sc.getNodeName().replaceFirst(".*:", "")))
								{
									// Username and Password must carry the same prefix as their
									// UsernameToken, e.g. wsse:UsernameToken with wsse:Username;
									// children with another prefix are not read.
									String wssens = sc.getNodeName().replaceFirst(":.*", "");
									NodeList utcs = sc.getChildNodes();
									for(int l=0; l<utcs.getLength(); l++)
									{
										Node utc = utcs.item(l);
										if(utc.getNodeName().equals(wssens+":Username"))
											user = Tool.cleanString(utc.getTextContent());
										else
										if(utc.getNodeName().equals(wssens+":Password"))
											password = Tool.cleanString(utc.getTextContent());
									}
									// Token ID
									tokenId = request.getSession().getId();
									// The token ID defaults to the HTTP session ID and is replaced
									// by an Id attribute on the token, whatever that attribute's
									// prefix.
									NamedNodeMap as = sc.getAttributes();
									for(int m=0; m<as.getLength(); m++)
									{
										Node a = as.item(m);
										if("Id".equals(a.getNodeName().replaceFirst(".*:", "")))
											tokenId = Tool.cleanString(a.getTextContent());
									}
								}
								else
								if("BinarySecurityToken".equals(c.getNodeName().replaceFirst(".*:", "")))
								{
									// Not implemented yet
								}
							}
						}
					}
				}
				else
				if(c.getNodeName().equals(soapns+":Body"))
					body = c;
			}
			
			// Authentication context initialization (if any)
			if(tokenId!=null)
			{
				// A token without both a username and a password is logged but does not call init,
				// so the request runs with whatever grant this instance already holds.
				AppLog.debug(getClass(), "service", "WS security : token ID = "+tokenId);
				if(user!=null && password!=null)
				{
					AppLog.debug(getClass(), "service", "WS security : username = "+user);
					init(user, password, tokenId, request, true);
				}
			}
			
			// Service request
			if(body!=null)
			{
				String xmlResponse = "";
				// Dispatch passes m_grant, so a prior init, from this header or an init entry
				// point, must have set it. The parameter order is object, process, treeview, as in
				// the contract methods.
				if(ServletTool.getParamValue(request, "object").length()>0)
					xmlResponse = service(getObject(m_grant, request), body, tokenId);
				else
				if(ServletTool.getParamValue(request, "process").length()>0)
					xmlResponse = service(getProcessus(m_grant, request), body, tokenId);
				else
				if(ServletTool.getParamValue(request, "treeview").length()>0)
					xmlResponse = service(getTreeView(m_grant, request), body, tokenId);
				else
					xmlResponse = SOAPTool.soapFault("No service target (object nor process)", request.getRequestURI());
				
				AppLog.log("DCOREWS001", getClass(), "service", "XML Response : "+xmlResponse.toString(), m_grant);
				return xmlResponse;
			}
			else return SOAPTool.soapFault("No SOAP request", request.getRequestURI());
		}
		catch(GetException e)
		{
			// Get fault
			AppLog.info(getClass(), "service", "Get fault: "+e.getMessage(), m_grant);
			// The typed business exceptions are logged at info level with their message only; the
			// generic catch at the end logs as an error with the exception. Every branch answers
			// with a SOAP fault string rather than throwing.
			return SOAPTool.soapFault(e.getMessage(), request.getRequestURI());
		}
		catch(ValidateException e)
		{
			// Validation fault
			AppLog.info(getClass(), "service", "Validation fault: "+e.getMessage(), m_grant);
			return SOAPTool.soapFault(e.getMessage(), request.getRequestURI());
		}
		catch(CreateException e)
		{
			// Creation fault
			AppLog.info(getClass(), "service", "Create fault: "+e.getMessage(), m_grant);
			return SOAPTool.soapFault(e.getMessage(), request.getRequestURI());
		}
		catch(UpdateException e)
		{
			// Update fault
			AppLog.info(getClass(), "service", "Update fault: "+e.getMessage(), m_grant);
			return SOAPTool.soapFault(e.getMessage(), request.getRequestURI());
		}
		catch(SaveException e)
		{
			// Save (upsert) fault
			AppLog.info(getClass(), "service", "Save (upsert) fault: "+e.getMessage(), m_grant);
			return SOAPTool.soapFault(e.getMessage(), request.getRequestURI());
		}
		catch(DeleteException e)
		{
			// Deletion fault
			AppLog.info(getClass(), "service", "Delete fault: "+e.getMessage(), m_grant);
			return SOAPTool.soapFault(e.getMessage(), request.getRequestURI());
		}
		catch(ActionException e)
		{
			// Action call fault
			AppLog.info(getClass(), "service", "Action fault: "+e.getMessage(), m_grant);
			return SOAPTool.soapFault(e.getMessage(), request.getRequestURI());
		}
		catch(Exception e)
		{
			// Generic errors fault (java exceptions, etc)
			AppLog.log("ECORED0001", getClass(), "service", "Service error", e, m_grant);
			return SOAPTool.soapFault(e.getMessage(), request.getRequestURI());
		}
	}
	
	/**
	 * Get next XML child node (no empty text)
	 * @param node XML node
	 * @return XML next non-empty child element
	 */
	private Node getNextChild(Node node)
	{
		// Text, comment and other non-element children are skipped; only direct children are
		// examined, and null comes back when none is an element.
		NodeList children = node.getChildNodes();
		for(int i=0; i<children.getLength(); i++)
		{
			Node n = children.item(i);
			if(n.getNodeType()==Node.ELEMENT_NODE) return n;
		}
		return null;
	}
	
	/**
	 * Service on an object (data object)
	 * @param obj Object
	 * @param body SOAP request body top node
	 * @param wsSecurityTokenId Token ID for WS_Security (optional)
	 * @return SOAP response
	 * @throws GetException Data not accessible
	 * @throws ValidateException Data not valid
	 * @throws CreateException Data not created (inserted)
	 * @throws UpdateException Data not updated
	 * @throws SaveException Data not saved (upserted)
	 * @throws DeleteException Data not deleted
	 * @throws ActionException Action call failed
	 * @throws Exception Internal error
	 */
	public String service(ObjectDB obj, Node body, String wsSecurityTokenId) throws GetException, ValidateException, CreateException, UpdateException, SaveException, DeleteException, ActionException, Exception
	{
		// Header first, then one output element named after the input, then the footer appended at
		// the end; each branch below writes only the output element.
		StringBuilder xmlResponse = new StringBuilder(XMLTool.XML_HEADER);
		xmlResponse.append(SOAPTool.soapHeader());
		// Only the first element child of Body is processed; any later elements are ignored.
		Node message = getNextChild(body);
		
		// The prefix is dropped and then the first occurrence of Input replaced: ns:searchInput
		// gives input searchInput, output searchOutput and service search.
		String input = message.getNodeName().replaceFirst(".*:", "");
		String output = input.replaceFirst("Input", "Output");
		String service = input.replaceFirst("Input", "");
				
		if("getMetaData".equals(service))
		{
			Node fieldsn = message.getFirstChild();
			// With no child node the flag is false; otherwise the cleaned text is parsed with
			// false as the default.
			boolean fieldsMetaData = (fieldsn==null ? false : Tool.parseBoolean(Tool.cleanString(fieldsn.getTextContent()), false));
			ObjectContextWeb ctx = new ObjectContextWeb();
			ctx.initWebService(obj, ObjectCore.CONTEXT_NONE, null);
			ctx.apply(obj); // force instance specific application
			xmlResponse.append("<"+output+" xmlns=\""+getBaseNamespace()+obj.getName()+"\">");
			xmlResponse.append(XSDTool.objectXsdMetaData(obj, fieldsMetaData, null));
			xmlResponse.append("</"+output+">");
		}
		else
		if("getMetaDataForContext".equals(service))
		{
			// Context 0 is used when no context element is given; non-numeric text fails with
			// NumberFormatException and ends as a generic SOAP fault.
			int context = 0;
			List<String> params = new ArrayList<String>();
			NodeList attributes = message.getChildNodes();
			for(int i=0; attributes!=null && i<attributes.getLength(); i++)
			{
				Node attribute = attributes.item(i);
				if(attribute.getNodeType()==Node.ELEMENT_NODE)
				{
					// A parent value is inserted at index 0 and params are appended, so the parent
					// comes first whatever the element order: param a, parent p, param b gives p,
					// a, b.
					String name = XSDTool.fromXsdName(attribute.getNodeName());
					if("context".equals(name))
						context = Integer.parseInt(attribute.getTextContent());
					else if("parent".equals(name))
						params.add(0, attribute.getTextContent());
					else if("param".equals(name))
						params.add(attribute.getTextContent());
				}
			}
			ObjectContextWeb ctx = new ObjectContextWeb();
			// The object goes through initWebService with this context and these parameters before
			// its meta data is written; field meta data is always included in this reply.
			ctx.initWebService(obj, context, params.toArray(new String[params.size()]));
			xmlResponse.append("<"+output+" xmlns=\""+getBaseNamespace()+obj.getName()+"\">");
			xmlResponse.append(XSDTool.objectXsdMetaData(obj, true, null));
			xmlResponse.append("</"+output+">");
		}
		else
		if("get".equals(service) || "getWithDoc".equals(service))
		{
			Node idn = message.getFirstChild();
			// Without a child node the default row ID is used; otherwise the cleaned text is taken
			// as the ID.
			String id = idn==null ? ObjectField.DEFAULT_ROW_ID : Tool.cleanString(idn.getTextContent());
			// Filters left on this object instance by earlier calls are cleared before selecting
			// by ID.
			obj.resetFilters();
			if(!obj.select(id)) throw new GetException("Object not found for id = "+id);
			xmlResponse.append("<"+output+" xmlns=\""+getBaseNamespace()+obj.getName()+"\">");
			// The third argument adds documents only for getWithDoc; that is the only difference
			// between get and getWithDoc.
			xmlResponse.append(XSDTool.fieldsToXsdData(obj, null, "getWithDoc".equals(service), false));
			xmlResponse.append("</"+output+">");
		}
		else
		if("search".equals(service))
		{
			// The message's filter elements are loaded into the object; the return value tells
			// whether paging was requested, which also controls the page fields in the reply.
			boolean pagineSearch = XSDTool.xsdDataToFilters(obj, message);
			checkErrors(obj.validateSearch()); // check only errors
			// The count is taken before the search, and the reply reports the larger of the count
			// and the rows returned: count 0 with 3 rows gives _count_ 3.
			long count = obj.getCount();
			List<String[]> rows = obj.search(pagineSearch);
			xmlResponse.append("<"+output+" xmlns=\""+getBaseNamespace()+obj.getName()+"\">");
			xmlResponse.append(XSDTool.simpleXmlField("_count_", String.valueOf(Math.max(count, rows.size()))));
			if(pagineSearch)
			{
				xmlResponse.append(XSDTool.simpleXmlField("_num_page_", String.valueOf(obj.getCurrentPage())));
				xmlResponse.append(XSDTool.simpleXmlField("_max_page_", String.valueOf(obj.getMaxPage())));
			}
			for(int i=0; i<rows.size(); i++)
				xmlResponse.append("<item>").append(XSDTool.listItemToXsdData(obj, rows.get(i), null)).append("</item>");
			xmlResponse.append("</"+output+">");
		}
		else
		if("count".equals(service))
		{
			// Same filter loading and validation as search, but no rows are fetched and _count_ is
			// the raw count.
			boolean pagineSearch = XSDTool.xsdDataToFilters(obj, message);
			checkErrors(obj.validateSearch()); // check only errors
			long count = obj.getCount();
			xmlResponse.append("<"+output+" xmlns=\""+getBaseNamespace()+obj.getName()+"\">");
			xmlResponse.append(XSDTool.simpleXmlField("_count_", String.valueOf(count)));
			if(pagineSearch)
			{
				xmlResponse.append(XSDTool.simpleXmlField("_num_page_", String.valueOf(obj.getCurrentPage())));
				xmlResponse.append(XSDTool.simpleXmlField("_max_page_", String.valueOf(obj.getMaxPage())));
			}
			xmlResponse.append("</"+output+">");
		}
		else
		if("create".equals(service))
		{
			XSDTool.xsdDataToFields(obj, message);
			// The row ID is forced to the default after the fields are loaded, so any row ID in
			// the message is discarded before validation and save.
			obj.setRowId(ObjectField.DEFAULT_ROW_ID);
			checkErrors(obj.validate()); // check only errors
			String err = obj.save();
			// save returns a message string; only a non-empty one that Message.isError classes as
			// an error fails the call, so warnings still give a normal reply with the saved
			// fields.
			if(err!=null && err.length()>0 && Message.isError(err))
				throw new CreateException(err);
			xmlResponse.append("<"+output+" xmlns=\""+getBaseNamespace()+obj.getName()+"\">"+XSDTool.fieldsToXsdData(obj, null)+"</"+output+">");
		}
		else
		if("update".equals(service))
		{
			XSDTool.xsdDataToFields(obj, message);
			// An update whose message carries no row ID keeps the default one and is refused with
			// NOT_GRANTED before any validation.
			if(ObjectField.DEFAULT_ROW_ID.equals(obj.getRowId())) throw new UpdateException("NOT_GRANTED"); // no rowid specified
			checkErrors(obj.validate()); // check only errors
			String err = obj.save();
			if(err!=null && err.length()>0 && Message.isError(err))
				throw new UpdateException(err);
			xmlResponse.append("<"+output+" xmlns=\""+getBaseNamespace()+obj.getName()+"\">"+XSDTool.fieldsToXsdData(obj, null)+"</"+output+">");
		}
		else
		if("save".equals(service))
		{
			// Unlike create and update, the row ID from the message is neither reset nor required
			// here.
			XSDTool.xsdDataToFields(obj, message);
			checkErrors(obj.validate()); // check only errors
			String err = obj.save();
			if(err!=null && err.length()>0 && Message.isError(err))
				throw new SaveException(err);
			xmlResponse.append("<"+output+" xmlns=\""+getBaseNamespace()+obj.getName()+"\">"+XSDTool.fieldsToXsdData(obj, null)+"</"+output+">");
		}
		else
		if("delete".equals(service))
		{
			// Only the fields are loaded, with no validation, and a successful delete answers the
			// literal OK.
			XSDTool.xsdDataToFields(obj, message);
			String err = obj.delete();
			if(err!=null && err.length()>0 && Message.isError(err))
				throw new DeleteException(err);
			xmlResponse.append("<"+output+" xmlns=\""+getBaseNamespace()+obj.getName()+"\">OK</"+output+">");
		}
		else
		if("getCrosstab".equals(service))
		{
			// The crosstab is chosen from the message; a null result fails the call with
			// UNKNOWN_CROSSTAB.
			Crosstab crosstab = XSDTool.xsdDataToCrosstab(obj, message);
			if(crosstab==null) throw new CrosstabException("UNKNOWN_CROSSTAB");
			xmlResponse.append("<"+output+" xmlns=\""+getBaseNamespace()+obj.getName()+"\">"+XSDTool.crosstabToXsdData(obj, crosstab)+"</"+output+">");
		}
		else
		{
			// Action
			Action action = obj.getAction(service);
			// Any other operation name is treated as an action. The checks run in this order:
			// known action, granted, enabled, has a method or expression; the first one failing
			// decides the fault text.
			if(action==null) throw new ActionException("Method "+service+" unknown");
			if(!m_grant.accessAction(obj.getName(), service)) throw new ActionException("Action "+service+" not allowed");
			if(!action.isEnabled()) throw new ActionException("Action "+service+" is disabled");
			if(Tool.isEmpty(action.getMethod()) && Tool.isEmpty(action.getExpression())) throw new ActionException("Action "+service+" has no method or expression to call");
			
			// An action that is neither form- nor list-visible gets no data from the message and
			// runs on the object as it stands.
			if(action.isFormVisible())
			{
				// Action on form
				XSDTool.xsdDataToFields(obj, message);
			}
			else
			if(action.isListVisible())
			{
				// Action on list
				XSDTool.xsdDataToFilters(obj, message);
				// Paging is reset and the search runs unpaged, so a list action works on every
				// matching row rather than one page.
				obj.setCurrentPage(0);
				obj.setMaxPage(0);
				obj.search(false);
			}
			String msg = null;
			
			try
			{
				msg = obj.invokeAction(action);
			}
			catch(Exception e)
			{
				// Any exception from the action is rethrown as ActionException carrying only its
				// message, so the caller's action fault branch reports it.
				throw new ActionException("Action "+service+" invocation error : "+e.getMessage());
			}
			// The action's message is escaped with toHTML before it is placed inside the XML
			// output element.
			xmlResponse.append("<"+output+" xmlns=\""+getBaseNamespace()+obj.getName()+"\">"+Tool.toHTML(msg)+"</"+output+">");
		}
		xmlResponse.append(SOAPTool.soapFooter());
		return xmlResponse.toString();
	}
	
	/**
	 * Service on a process
	 * @param p Process
	 * @param body SOAP request body top node
	 * @param wsSecurityTokenId Token ID for WS_Security (optional)
	 * @return SOAP response
	 * @throws GenericException Process service failed
	 * @throws Exception Internal error
	 */
	public String service(Processus p, Node body, String wsSecurityTokenId) throws GenericException, Exception
	{
		StringBuilder xmlResponse = new StringBuilder(XMLTool.XML_HEADER);
		xmlResponse.append(SOAPTool.soapHeader());
		Node message = getNextChild(body);
		
		String input = message.getNodeName().replaceFirst(".*:", "");
		String output = input.replaceFirst("Input", "Output");
		String service = input.replaceFirst("Input", "");
				
		if("getMetaData".equals(service))
		{
			Node asn = message.getFirstChild();
			boolean activities = asn==null ? false : Tool.parseBoolean(Tool.cleanString(asn.getTextContent()), false);
			xmlResponse.append("<"+output+" xmlns=\""+getBaseNamespace()+p.getName()+"\">");
			xmlResponse.append(XSDTool.processXsdMetaData(p, activities, false, null));
			xmlResponse.append("</"+output+">");
		}
		else
		if("instantiate".equals(service))
		{
			// The process name is read from the first child; a name other than this process's
			// appends nothing, so the reply has an empty body rather than a fault.
			String name = Tool.cleanString(message.getFirstChild().getTextContent());
			if(p.getName().equals(name))
			{
				p.instantiate();
				xmlResponse.append("<"+output+" xmlns=\""+getBaseNamespace()+p.getName()+"\">");
				xmlResponse.append(XSDTool.processXsdMetaData(p, false, true, null));
				xmlResponse.append("</"+output+">");
			}
		}
		else
		if("terminate".equals(service))
		{
			// terminate, abandon and activate read only a PID from the first child, fail with PID
			// not specified when it is empty, and turn a result Message that is not OK into a
			// GenericException.
			String pid = Tool.cleanString(message.getFirstChild().getTextContent());
			if(pid==null || pid.length()==0) throw new GenericException("PID not specified");
			p.setPID(pid);
			Message m = p.terminate();
			if(!m.isOk()) throw new GenericException(m);
			xmlResponse.append("<"+output+" xmlns=\""+getBaseNamespace()+p.getName()+"\">");
			xmlResponse.append("OK");
			xmlResponse.append("</"+output+">");
		}
		else
		if("abandon".equals(service))
		{
			String pid = Tool.cleanString(message.getFirstChild().getTextContent());
			if(pid==null || pid.length()==0) throw new GenericException("PID not specified");
			p.setPID(pid);
			Message m = p.abandon();
			if(!m.isOk()) throw new GenericException(m);
			xmlResponse.append("<"+output+" xmlns=\""+getBaseNamespace()+p.getName()+"\">");
			xmlResponse.append("OK");
			xmlResponse.append("</"+output+">");
		}
		else
		if("activate".equals(service))
		{
			String pid = Tool.cleanString(message.getFirstChild().getTextContent());
			if(pid==null || pid.length()==0) throw new GenericException("PID not specified");
			p.setPID(pid);
			Message m = p.activate();
			if(!m.isOk()) throw new GenericException(m);
			// activate returns the new activity file inside the Message under the key Activity;
			// when it is missing the call fails with No activity.
			ActivityFile af = (ActivityFile)m.get("Activity");
			if(af==null) throw new GenericException("No activity");
			Activity a = af.getActivity();
			xmlResponse.append("<"+output+" xmlns=\""+getBaseNamespace()+p.getName()+"\">");
			xmlResponse.append(XSDTool.activityXsdMetaData(a, af, true, null));
			xmlResponse.append("</"+output+">");
		}
		else
		if("lock".equals(service) || "unlock".equals(service) || "cancel".equals(service))
		{
			NodeList attributes = message.getChildNodes();
			String[] c = XSDTool.xsdReadContext(attributes);
			// The context is read as PID, step, activity ID but checked step first, then activity
			// ID, then PID, so a request missing all three reports STEP not specified.
			String pid = c[0], step = c[1], aid = c[2];
			if(step==null || step.length()==0) throw new GenericException("STEP not specified");
			if(aid==null || aid.length()==0) throw new GenericException("AID not specified");
			if(pid==null || pid.length()==0) throw new GenericException("PID not specified");
			p.setPID(pid);
			Activity a = p.getActivity(step);
			if(a==null) throw new GenericException("STEP unknown");
			// One branch serves three operations: the call is chosen by name, and cancel takes the
			// activity file from the result Message while lock and unlock reload it with
			// getContext.
			Message m = "lock".equals(service) ? p.lock(a, aid) : "unlock".equals(service) ? p.unlock(a, aid) : p.cancel(a, aid);
			if(!m.isOk()) throw new GenericException(m);
			ActivityFile af = "cancel".equals(service) ? (ActivityFile)m.get("Activity") : p.getContext(a, aid);
			xmlResponse.append("<"+output+" xmlns=\""+getBaseNamespace()+p.getName()+"\">");
			xmlResponse.append(XSDTool.activityXsdMetaData(a, af, true, null));
			xmlResponse.append("</"+output+">");		
		}
		else
		if("validate".equals(service))
		{
			String pid = null, step = null, aid = null;
			NodeList attributes = message.getChildNodes();
			NodeList data = null;
			// Children are matched on their unprefixed node names, context and data; a later data
			// element replaces an earlier one.
			for(int i=0; i<attributes.getLength(); i++)
			{
				Node n = attributes.item(i);
				if("context".equals(n.getNodeName()))
				{
					String[] c = XSDTool.xsdReadContext(attributes);
					pid = c[0]; step = c[1]; aid = c[2];
				}
				else if("data".equals(n.getNodeName())) data = n.getChildNodes();
			}
			if(step==null || step.length()==0) throw new GenericException("STEP not specified");
			if(aid==null || aid.length()==0) throw new GenericException("AID not specified");
			if(pid==null || pid.length()==0) throw new GenericException("PID not specified");
			p.setPID(pid);
			Activity a = p.getActivity(step);
			if(a==null) throw new GenericException("STEP unknown");
			// The stored context is loaded, overwritten with the data element's values and then
			// validated; the reply reads the context again so it shows the state after validation.
			ActivityFile context = p.getContext(a, aid);
			XSDTool.xsdDataToContext(context, data);
			Message m = p.validate(context, null);
			if(!m.isOk()) throw new GenericException(m);
			ActivityFile af = p.getContext(a, aid); // refresh
			xmlResponse.append("<"+output+" xmlns=\""+getBaseNamespace()+p.getName()+"\">");
			xmlResponse.append(XSDTool.activityXsdMetaData(a, af, true, null));
			xmlResponse.append("</"+output+">");	
		}
		else
		if("get".equals(service))
		{
			NodeList attributes = message.getChildNodes();
			String[] c = XSDTool.xsdReadContext(attributes);
			String pid = c[0], step = c[1], aid = c[2];
			if(step==null || step.length()==0) throw new GenericException("STEP not specified");
			if(aid==null || aid.length()==0) throw new GenericException("AID not specified");
			if(pid==null || pid.length()==0) throw new GenericException("PID not specified");
			p.setPID(pid);
			Activity a = p.getActivity(step);
			if(a==null) throw new GenericException("STEP unknown");
			ActivityFile af = p.getContext(a, aid);
			// get is the only branch here that fails explicitly when the activity has no context
			// for this activity ID.
			if(af==null) throw new GenericException("Unknown activity context");
			xmlResponse.append("<"+output+" xmlns=\""+getBaseNamespace()+p.getName()+"\">");
			xmlResponse.append(XSDTool.activityXsdMetaData(a, af, true, null));
			xmlResponse.append("</"+output+">");
		}
		else
		if("store".equals(service))
		{
			String pid = null, step = null, aid = null;
			NodeList attributes = message.getChildNodes();
			NodeList data = null;
			for(int i=0; i<attributes.getLength(); i++)
			{
				Node n = attributes.item(i);
				if("context".equals(n.getNodeName()))
				{
					String[] c = XSDTool.xsdReadContext(attributes);
					pid = c[0]; step = c[1]; aid = c[2];
				}
				else if("data".equals(n.getNodeName())) data = n.getChildNodes();
			}
			if(step==null || step.length()==0) throw new GenericException("STEP not specified");
			if(aid==null || aid.length()==0) throw new GenericException("AID not specified");
			if(pid==null || pid.length()==0) throw new GenericException("PID not specified");
			p.setPID(pid);
			Activity a = p.getActivity(step);
			if(a==null) throw new GenericException("STEP unknown");
			ActivityFile context = p.getContext(a, aid);
			XSDTool.xsdDataToContext(context, data);
			// store saves the merged context without validating it, and the reply is built from
			// the in-memory context rather than a reloaded one.
			p.storeContext(context);
			xmlResponse.append("<"+output+" xmlns=\""+getBaseNamespace()+p.getName()+"\">");
			xmlResponse.append(XSDTool.activityXsdMetaData(a, context, true, null));
			xmlResponse.append("</"+output+">");
		}
		// An operation matched by no branch reaches here with nothing appended, so it gets an
		// envelope with an empty body rather than a fault.
		xmlResponse.append(SOAPTool.soapFooter());
		return xmlResponse.toString();
	}

	/**
	 * Service on a treeview
	 * @param tv TreeView
	 * @param body SOAP request body top node
	 * @param wsSecurityTokenId Token ID for WS_Security (optional)
	 * @return SOAP response
	 * @throws GetException Data not accessible
	 * @throws ValidateException Data not valid
	 */
	public String service(TreeView tv, Node body, String wsSecurityTokenId) throws GetException, ValidateException
	{
		StringBuilder xmlResponse = new StringBuilder(XMLTool.XML_HEADER);
		xmlResponse.append(SOAPTool.soapHeader());
		Node message = getNextChild(body);
		
		String input = message.getNodeName().replaceFirst(".*:", "");
		String output = input.replaceFirst("Input", "Output");
		String service = input.replaceFirst("Input", "");
				
		// id stays null for any operation other than get, getWithDoc and save, which ends in the
		// Not found GetException below.
		String id = null;
		if("get".equals(service) || "getWithDoc".equals(service))
		{
			Node idn = message.getFirstChild();
			id = idn==null ? ObjectField.DEFAULT_ROW_ID : Tool.cleanString(idn.getTextContent());
		}
		else
		if("save".equals(service))
		{
			ArrayList<String> errors = new ArrayList<String>();
			// The whole tree is walked from the root before any error is reported; saves that
			// succeeded before an error are not undone by this method.
			treeviewSaveRecur(tv.getRootObject(null), message, errors);
			if(!errors.isEmpty()) throw new ValidateException(errors);
			// The reply reads the tree back from the row ID that the root save left on the root
			// object.
			id = tv.getRootObject(null).getObject().getRowId();
		}

		if(id!=null) 
		{
			xmlResponse.append("<"+output+" xmlns=\""+getBaseNamespace()+tv.getName()+"\">");
			xmlResponse.append(XSDTool.treeviewToXsdData(tv, id, "getWithDoc".equals(service)));
			xmlResponse.append("</"+output+">");
			xmlResponse.append(SOAPTool.soapFooter());
			return xmlResponse.toString();
		}
		throw new GetException("Not found");
	}
	
	// Recursion terminal case
	private static void treeviewSave(ObjectDB obj, Node message, ArrayList<String> errors)
	{
		// A node without an object contributes nothing.
		if(obj==null) return;
		try
		{
			// xsdDataToFields returns the per-node action named in the message; only create,
			// update, save and delete write anything, so a node with no action or another one is
			// loaded but not written.
			String action = XSDTool.xsdDataToFields(obj, message);
			boolean create = "create".equals(action); 
			if(create || "update".equals(action) || "save".equals(action))
			{
				// Creation clears the row ID so any ID carried in the message is ignored.
				if(create)
				{
					// Creation case
					obj.setRowId(ObjectField.DEFAULT_ROW_ID);
				}
				AppLog.info(WebServicesFactory.class, "treeviewSave", action+" "+obj.getName()+": "+obj.getUserKeyLabel(null), null);
				// Errors are collected rather than thrown so sibling and child nodes are still
				// processed: validation errors arrive through the catch below, save and delete
				// errors from the returned message.
				checkErrors(obj.validate()); // check only errors
				String err = obj.save();
				if(err!=null && err.length()>0 && Message.isError(err)) errors.add(err);
			}
			else if("delete".equals(action))
			{
				// Deletion case
				AppLog.info(WebServicesFactory.class, "treeviewSave", action+" "+obj.getName()+": "+obj.getUserKeyLabel(null), null);
				String err = obj.delete();
				if(err!=null && err.length()>0 && Message.isError(err)) errors.add(err);
			}
		}
		catch(ValidateException ve)
		{
			// Validation fault
			String[] m = ve.getMessages();
			for(int i=0; i<m.length; i++) errors.add(m[i]);
		}
	}
	
	// Recursion step case
	private static void treeviewSaveRecur(TreeView.TreeViewNode node, Node message, ArrayList<String> errors)
	{
		// message is the XML element for this node: the whole request message for the root, then
		// each item element for a child.
		if(node==null) return;
		
		ObjectDB obj = node.getObject();
		List<TreeView.TreeViewNode> children = node.getChildren();
		
		NodeList childNodes = message.getChildNodes();

		// Save each parent-child sub-tree, the parent being saved only once
		boolean parentSaved = false;
		// Only children declared in the treeview are looked for in the message; child elements
		// that match no child node are ignored.
		for(int i=0; childNodes!=null && !Tool.isEmpty(children) && i<children.size(); i++)
		{
			TreeView.TreeViewNode child = children.get(i);
			// Children without an object, or with neither join field, are skipped and never saved.
			if(child.getObject()==null || (child.getJoinField()==null && child.getJoinParentField()==null)) continue;

			for(int j=0; j<childNodes.getLength(); j++)
			{
				Node childNode = childNodes.item(j);

				// e.g. parent Obj1, child Obj2, node name should be "child_Obj2"
				if(childNode.getNodeName().equals("child_"+child.getObject().getName()))
				{
					AppLog.debug(WebServicesFactory.class, "treeviewSaveRecur", "children="+childNode.getNodeName());

					NodeList items = childNode.getChildNodes();
					for(int k=0; items!=null && k<items.getLength(); k++)
					{
						Node item = items.item(k);
						if("item".equals(item.getNodeName()))
						{
							AppLog.debug(WebServicesFactory.class, "treeviewSaveRecur", "child="+item.getTextContent());
							// The join side decides the order. Example: root A, child B with its
							// join field set, and child_B holding two item elements: A is saved,
							// then B from item one, then B from item two. With only the join
							// parent field set the order is B item one, A, B item two.
							if(child.getJoinField()!=null)
							{
								// Parent saved before this sub-tree
								if(!parentSaved)
								{
									treeviewSave(obj, message, errors);
									parentSaved = true;
								}
								treeviewSaveRecur(child, item, errors);
							}
							else
							{
								// Parent saved after this sub-tree
								treeviewSaveRecur(child, item, errors);
								if(!parentSaved)
								{
									treeviewSave(obj, message, errors);
									parentSaved = true;
								}
							}
						}
					}
				}
			}
		}

		// No matching children: save the node itself
		if(!parentSaved)
		{
			// A node with no children, or no matching child elements in the message, is saved here
			// on its own.
			treeviewSave(obj, message, errors);
		}
	}

	/**
	 * Web services error handling (internal)
	 * @param msg Message list
	 * @throws ValidateException contains only errors
	 */
	public static void checkErrors(List<String> msg) throws ValidateException
	{
		// Only error messages count: warnings and other messages are dropped, and a list without
		// errors returns normally.
		List<String> err = Message.getErrors(msg);
		if(err!=null && !err.isEmpty())
			throw new ValidateException(err);
	}

	/**
	 * Generate SOAP WSDL contract for specific process
	 * @param pcs Process
	 * @return SOAP fault or WSDL contract
	 * @throws Exception contract construction failed
	 */
	public String wsdl(Processus pcs) throws Exception
	{
		StringBuilder wsdl = new StringBuilder(XMLTool.XML_HEADER);
		wsdl.append(SOAPTool.wsdlHeader(getBaseNamespace()+(pcs==null ? "Unknown" : pcs.getName()), ServletTool.append(getXsdUrl(),"process="+pcs.getName())));
		
		if(pcs!=null)
		{
			wsdl.append("<wsdl:types>");
			
			// Build extra types
			StringBuilder extraTypes = new StringBuilder();
			// Three grant checks gate operations: read adds getMetaData and terminate, new adds
			// instantiate and activate, cancel adds abandon, while lock, unlock, cancel, validate,
			// get and store are always listed. The same checks repeat for messages, port type and
			// binding, so a change must be made in all four places.
			if(pcs.isReadGranted(pcs.getGrant()))
			{
				extraTypes.append("<xsd:element name=\"getMetaDataInput\" type=\"xsd:boolean\"/>");
				extraTypes.append("<xsd:element name=\"getMetaDataOutput\" type=\"tns:BPMProcess\"/>");
				extraTypes.append("<xsd:element name=\"terminateInput\" type=\"xsd:string\"/>");
				extraTypes.append("<xsd:element name=\"terminateOutput\" type=\"xsd:string\"/>");
			}
			if(pcs.isNewGranted(pcs.getGrant()))
			{
				extraTypes.append("<xsd:element name=\"instantiateInput\" type=\"xsd:string\"/>");
				extraTypes.append("<xsd:element name=\"instantiateOutput\" type=\"tns:BPMProcess\"/>");
				extraTypes.append("<xsd:element name=\"activateInput\" type=\"xsd:string\"/>");
				extraTypes.append("<xsd:element name=\"activateOutput\" type=\"tns:BPMActivity\"/>");
			}
			if(pcs.isCancelGranted(pcs.getGrant()))
			{
				extraTypes.append("<xsd:element name=\"abandonInput\" type=\"xsd:string\"/>");
				extraTypes.append("<xsd:element name=\"abandonOutput\" type=\"xsd:string\"/>");
			}
			extraTypes.append("<xsd:element name=\"lockInput\" type=\"tns:BPMContext\"/>");
			extraTypes.append("<xsd:element name=\"lockOutput\" type=\"tns:BPMActivity\"/>");
			extraTypes.append("<xsd:element name=\"unlockInput\" type=\"tns:BPMContext\"/>");
			extraTypes.append("<xsd:element name=\"unlockOutput\" type=\"tns:BPMActivity\"/>");
			extraTypes.append("<xsd:element name=\"cancelInput\" type=\"tns:BPMContext\"/>");
			extraTypes.append("<xsd:element name=\"cancelOutput\" type=\"tns:BPMActivity\"/>");
			extraTypes.append("<xsd:element name=\"validateInput\" type=\"tns:BPMActivity\"/>");
			extraTypes.append("<xsd:element name=\"validateOutput\" type=\"tns:BPMActivity\"/>");
			extraTypes.append("<xsd:element name=\"getInput\" type=\"tns:BPMContext\"/>");
			extraTypes.append("<xsd:element name=\"getOutput\" type=\"tns:BPMActivity\"/>");
			extraTypes.append("<xsd:element name=\"storeInput\" type=\"tns:BPMActivity\"/>");
			extraTypes.append("<xsd:element name=\"storeOutput\" type=\"tns:BPMActivity\"/>");

			// Build schema for this process (element/type) mixed with the extra types
			wsdl.append(xsd(pcs, extraTypes.toString()));

			wsdl.append("</wsdl:types>");
			
			if(pcs.isReadGranted(pcs.getGrant()))
			{
				wsdl.append(SOAPTool.wsdlMessages("getMetaData"));
				wsdl.append(SOAPTool.wsdlMessages("terminate"));
			}
			if(pcs.isNewGranted(pcs.getGrant()))
			{
				wsdl.append(SOAPTool.wsdlMessages("instantiate"));
				wsdl.append(SOAPTool.wsdlMessages("activate"));
			}
			if(pcs.isCancelGranted(pcs.getGrant()))
			{
				wsdl.append(SOAPTool.wsdlMessages("abandon"));
			}
			wsdl.append(SOAPTool.wsdlMessages("lock"));
			wsdl.append(SOAPTool.wsdlMessages("unlock"));
			wsdl.append(SOAPTool.wsdlMessages("cancel"));
			wsdl.append(SOAPTool.wsdlMessages("validate"));
			wsdl.append(SOAPTool.wsdlMessages("get"));
			wsdl.append(SOAPTool.wsdlMessages("store"));
			
			wsdl.append("<wsdl:portType name=\""+pcs.getName()+"Type\">");
			if(pcs.isReadGranted(pcs.getGrant()))
			{
				wsdl.append(SOAPTool.wsdlOperation("getMetaData"));
				wsdl.append(SOAPTool.wsdlOperation("terminate"));
			}
			if(pcs.isNewGranted(pcs.getGrant()))
			{
				wsdl.append(SOAPTool.wsdlOperation("instantiate"));
				wsdl.append(SOAPTool.wsdlOperation("activate"));
			}
			if(pcs.isCancelGranted(pcs.getGrant()))
			{
				wsdl.append(SOAPTool.wsdlOperation("abandon"));
			}
			wsdl.append(SOAPTool.wsdlOperation("lock"));
			wsdl.append(SOAPTool.wsdlOperation("unlock"));
			wsdl.append(SOAPTool.wsdlOperation("cancel"));
			wsdl.append(SOAPTool.wsdlOperation("validate"));
			wsdl.append(SOAPTool.wsdlOperation("get"));
			wsdl.append(SOAPTool.wsdlOperation("store"));
			wsdl.append("</wsdl:portType>");
			
			wsdl.append("<wsdl:binding name=\""+pcs.getName()+"Binding\" type=\"tns:"+pcs.getName()+"Type\">");
			wsdl.append("<wsdlsoap:binding style=\"document\" transport=\"http://schemas.xmlsoap.org/soap/http\"/>");
			if(pcs.isReadGranted(pcs.getGrant()))
			{
				wsdl.append(SOAPTool.wsdlOperationBinding("getMetaData"));
				wsdl.append(SOAPTool.wsdlOperationBinding("terminate"));
			}
			if(pcs.isNewGranted(pcs.getGrant()))
			{
				wsdl.append(SOAPTool.wsdlOperationBinding("instantiate"));
				wsdl.append(SOAPTool.wsdlOperationBinding("activate"));
			}
			if(pcs.isCancelGranted(pcs.getGrant()))
			{
				wsdl.append(SOAPTool.wsdlOperationBinding("abandon"));
			}
			wsdl.append(SOAPTool.wsdlOperationBinding("lock"));
			wsdl.append(SOAPTool.wsdlOperationBinding("unlock"));
			wsdl.append(SOAPTool.wsdlOperationBinding("cancel"));
			wsdl.append(SOAPTool.wsdlOperationBinding("validate"));
			wsdl.append(SOAPTool.wsdlOperationBinding("get"));
			wsdl.append(SOAPTool.wsdlOperationBinding("store"));
			wsdl.append("</wsdl:binding>");
			
			wsdl.append("<wsdl:service name=\""+pcs.getName()+"Service\">");
			wsdl.append("<wsdl:port binding=\"tns:"+pcs.getName()+"Binding\" name=\""+pcs.getName()+"Port\">");
			wsdl.append("<wsdlsoap:address location=\""+ServletTool.append(getServiceUrl(),"process="+pcs.getName())+"\"/>");
			wsdl.append("</wsdl:port>");
			wsdl.append("</wsdl:service>");
		}
		
		wsdl.append(SOAPTool.wsdlFooter());
		
		// Logged with the process's own grant, not m_grant.
		AppLog.log("DCOREWS001", getClass(), "wsdl", "Processus WSDL contract : "+wsdl.toString(), pcs.getGrant());
		return wsdl.toString();
	}
	
	/**
	 * Generate SOAP WSDL contract for specific treeview
	 * @param tv TreeView
	 * @return SOAP fault or WSDL contract
	 * @throws Exception contract construction failed
	 */
	public String wsdl(TreeView tv) throws Exception
	{
		StringBuilder wsdl = new StringBuilder(XMLTool.XML_HEADER);
		wsdl.append(SOAPTool.wsdlHeader(getBaseNamespace()+(tv==null ? "Unknown" : tv.getName()), ServletTool.append(getXsdUrl(),"treeview="+tv.getName())));
		
		if(tv!=null)
		{
			// Element types use the root object's name, while port type, binding and service use
			// the treeview's name.
			ObjectDB rootObject = tv.getRootObject(null).getObject();

			wsdl.append("<wsdl:types>");
			
			// Build extra types
			StringBuilder extraTypes = new StringBuilder();
			extraTypes.append("<xsd:element name=\"getInput\" type=\"xsd:int\"/>");
			extraTypes.append("<xsd:element name=\"getOutput\" type=\"tns:"+rootObject.getName()+"\"/>");
			extraTypes.append("<xsd:element name=\"getWithDocInput\" type=\"xsd:int\"/>");
			extraTypes.append("<xsd:element name=\"getWithDocOutput\" type=\"tns:"+rootObject.getName()+"\"/>");
			extraTypes.append("<xsd:element name=\"saveInput\" type=\"tns:"+rootObject.getName()+"\"/>");
			extraTypes.append("<xsd:element name=\"saveOutput\" type=\"tns:"+rootObject.getName()+"\"/>");

			// Build schema for this treeview (element/type) mixed with the extra types
			wsdl.append(xsd(tv, extraTypes.toString()));
	
			wsdl.append("</wsdl:types>");
				
			wsdl.append(SOAPTool.wsdlMessages("get"));
			wsdl.append(SOAPTool.wsdlMessages("getWithDoc"));
			wsdl.append(SOAPTool.wsdlMessages("save"));
			
			wsdl.append("<wsdl:portType name=\""+tv.getName()+"Type\">");
			wsdl.append(SOAPTool.wsdlOperation("get"));
			wsdl.append(SOAPTool.wsdlOperation("getWithDoc"));
			wsdl.append(SOAPTool.wsdlOperation("save"));
			wsdl.append("</wsdl:portType>");
			
			wsdl.append("<wsdl:binding name=\""+tv.getName()+"Binding\" type=\"tns:"+tv.getName()+"Type\">");
			wsdl.append("<wsdlsoap:binding style=\"document\" transport=\"http://schemas.xmlsoap.org/soap/http\"/>");
			wsdl.append(SOAPTool.wsdlOperationBinding("get"));
			wsdl.append(SOAPTool.wsdlOperationBinding("getWithDoc"));
			wsdl.append(SOAPTool.wsdlOperationBinding("save"));
			wsdl.append("</wsdl:binding>");
			
			wsdl.append("<wsdl:service name=\""+tv.getName()+"Service\">");
			wsdl.append("<wsdl:port binding=\"tns:"+tv.getName()+"Binding\" name=\""+tv.getName()+"Port\">");
			wsdl.append("<wsdlsoap:address location=\""+ServletTool.append(getServiceUrl(),"treeview="+tv.getName())+"\"/>");
			wsdl.append("</wsdl:port>");
			wsdl.append("</wsdl:service>");
		}
		
		wsdl.append(SOAPTool.wsdlFooter());
		
		AppLog.log("DCOREWS001", getClass(), "wsdl", "TreeView WSDL contract : "+wsdl.toString(), m_grant);
		return wsdl.toString();
	}
	
	/**
	 * Generate SOAP application WSDL contract
	 * @return WSDL contract
	 */
	public String appwsdl()
	{
		StringBuilder wsdl = new StringBuilder(XMLTool.XML_HEADER);
		// The header here takes the base location, and the schema is written inline below instead
		// of coming from xsd().
		wsdl.append(SOAPTool.wsdlHeader(getBaseNamespace()+"Application", getBaseLocation()));
		
		wsdl.append("<wsdl:types>");
		
		wsdl.append("<xsd:schema elementFormDefault=\"qualified\"");
		wsdl.append(" targetNamespace=\""+getBaseNamespace()+"Application\"");
		wsdl.append(" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"");
		wsdl.append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
		wsdl.append(">");
		// MenuDomain holds a name, a display label and an ArrayOfMenuItem; appservice's getMenu
		// writes exactly these element names.
		wsdl.append("<xsd:complexType name=\"MenuItem\">");
			wsdl.append("<xsd:sequence>");
				wsdl.append("<xsd:element name=\"name\" nillable=\"true\" type=\"xsd:string\"/>");
				wsdl.append("<xsd:element name=\"type\" nillable=\"true\" type=\"xsd:string\"/>");
				wsdl.append("<xsd:element name=\"display\" nillable=\"true\" type=\"xsd:string\"/>");
			wsdl.append("</xsd:sequence>");
		wsdl.append("</xsd:complexType>");
		wsdl.append("<xsd:complexType name=\"ArrayOfMenuItem\">");
			wsdl.append("<xsd:sequence>");
				wsdl.append("<xsd:element name=\"item\" type=\"tns:MenuItem\" minOccurs=\"0\" maxOccurs=\"unbounded\"/>");
			wsdl.append("</xsd:sequence>");
		wsdl.append("</xsd:complexType>");
		wsdl.append("<xsd:complexType name=\"MenuDomain\">");
			wsdl.append("<xsd:sequence>");
				wsdl.append("<xsd:element name=\"name\" nillable=\"true\" type=\"xsd:string\"/>");
				wsdl.append("<xsd:element name=\"display\" nillable=\"true\" type=\"xsd:string\"/>");
				wsdl.append("<xsd:element name=\"menuitems\" nillable=\"true\" type=\"tns:ArrayOfMenuItem\"/>");
			wsdl.append("</xsd:sequence>");
		wsdl.append("</xsd:complexType>");
		wsdl.append("<xsd:complexType name=\"ArrayOfMenuDomain\">");
			wsdl.append("<xsd:sequence>");
				wsdl.append("<xsd:element name=\"item\" type=\"tns:MenuDomain\" minOccurs=\"0\" maxOccurs=\"unbounded\"/>");
			wsdl.append("</xsd:sequence>");
		wsdl.append("</xsd:complexType>");
		wsdl.append("<xsd:complexType name=\"ListOfValuesItem\">");
			wsdl.append("<xsd:sequence>");
				wsdl.append("<xsd:element name=\"name\" nillable=\"true\" type=\"xsd:string\"/>");
				wsdl.append("<xsd:element name=\"code\" nillable=\"true\" type=\"xsd:string\"/>");
				wsdl.append("<xsd:element name=\"value\" nillable=\"true\" type=\"xsd:string\"/>");
				wsdl.append("<xsd:element name=\"index\" nillable=\"true\" type=\"xsd:int\"/>");
			wsdl.append("</xsd:sequence>");
		wsdl.append("</xsd:complexType>");
		wsdl.append("<xsd:complexType name=\"ArrayOfListOfValuesItem\">");
			wsdl.append("<xsd:sequence>");
				wsdl.append("<xsd:element name=\"item\" type=\"tns:ListOfValuesItem\" minOccurs=\"0\" maxOccurs=\"unbounded\"/>");
			wsdl.append("</xsd:sequence>");
		wsdl.append("</xsd:complexType>");
		
		// Element names follow the operationInput and operationOutput pattern that appservice uses
		// to find the operation and name its reply.
		wsdl.append("<xsd:element name=\"getSystemParameterInput\" type=\"xsd:string\"/>"); 
		wsdl.append("<xsd:element name=\"getSystemParameterOutput\" type=\"xsd:string\"/>");
		wsdl.append("<xsd:element name=\"getMenuInput\" type=\"xsd:boolean\"/>");	
		wsdl.append("<xsd:element name=\"getMenuOutput\" type=\"tns:ArrayOfMenuDomain\"/>");
		wsdl.append("<xsd:element name=\"getListOfValuesInput\" type=\"xsd:string\"/>");	
		wsdl.append("<xsd:element name=\"getListOfValuesOutput\" type=\"tns:ArrayOfListOfValuesItem\"/>");
		
		wsdl.append("</xsd:schema>");
		
		wsdl.append("</wsdl:types>");
		
		wsdl.append(SOAPTool.wsdlMessages("getSystemParameter"));
		wsdl.append(SOAPTool.wsdlMessages("getMenu"));
		wsdl.append(SOAPTool.wsdlMessages("getListOfValues"));
		
		wsdl.append("<wsdl:portType name=\"ApplicationType\">");
		wsdl.append(SOAPTool.wsdlOperation("getSystemParameter"));
		wsdl.append(SOAPTool.wsdlOperation("getMenu"));
		wsdl.append(SOAPTool.wsdlOperation("getListOfValues"));
		wsdl.append("</wsdl:portType>");
		
		wsdl.append("<wsdl:binding name=\"ApplicationBinding\" type=\"tns:ApplicationType\">");
		wsdl.append("<wsdlsoap:binding style=\"document\" transport=\"http://schemas.xmlsoap.org/soap/http\"/>");
		wsdl.append(SOAPTool.wsdlOperationBinding("getSystemParameter"));
		wsdl.append(SOAPTool.wsdlOperationBinding("getMenu"));
		wsdl.append(SOAPTool.wsdlOperationBinding("getListOfValues"));
		wsdl.append("</wsdl:binding>");
		
		wsdl.append("<wsdl:service name=\"ApplicationService\">");
		wsdl.append("<wsdl:port binding=\"tns:ApplicationBinding\" name=\"ApplicationPort\">");
		wsdl.append("<wsdlsoap:address location=\""+getAppServiceUrl()+"\"/>");
		wsdl.append("</wsdl:port>");
		wsdl.append("</wsdl:service>");
		
		wsdl.append(SOAPTool.wsdlFooter());
		
		AppLog.log("DCOREWS001", getClass(), "wsdl", "Application WSDL contract : "+wsdl.toString(), m_grant);
		return wsdl.toString();
	}
	
	/**
	 * Application SOAP service entry point
	 * @param request servlet request
	 * @return SOAP response
	 */
	public String appservice(HttpServletRequest request)
	{
		if(AppLog.isDebug()) AppLog.debug(getClass(), "appservice", ServletTool.debugHTTPRequest(request));
		try
		{
			// Parsing and dispatch errors from the string variant are logged and returned as a
			// SOAP fault.
			return appservice(ServletTool.getRequestBody(request));
		}
		catch(Exception e)
		{
			AppLog.log("ECORED0001", getClass(), "appservice", "Service error", e, m_grant);
			return SOAPTool.soapFault(e.getMessage(), request.getRequestURI());
		}
	}

	/**
	 * Application SOAP service
	 * @param xmlRequest SOAP request
	 * @return SOAP response
	 * @throws Exception internal error
	 */
	public String appservice(String xmlRequest) throws Exception
	{
		AppLog.log("DCOREWS001", getClass(), "wsdl", "Application SOAP request : "+xmlRequest, m_grant);
		StringBuilder xmlResponse = new StringBuilder(XMLTool.XML_HEADER);
		xmlResponse.append(SOAPTool.soapHeader());
		
		// Parser
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder builder1 = factory.newDocumentBuilder();
		Document document = builder1.parse(new ByteArrayInputStream(xmlRequest.getBytes(Globals.getPlatformEncoding())));
		// The prefix comes from removing :Envelope from the root tag, so an unprefixed Envelope
		// leaves Envelope, no Body element matches, and the call fails with XML Body not found.
		String soapns = document.getDocumentElement().getTagName().replaceFirst(":Envelope", "");
		NodeList rt = document.getElementsByTagName(soapns+":Body");
		// Exactly one Body element is required; zero or several fail.
		if(rt.getLength()==1)
		{			
			Node body = rt.item(0);			
			Node message = getNextChild(body);
			
			String input = message.getNodeName().replaceFirst(".*:", "");
			String output = input.replaceFirst("Input", "Output");
			String method = input.replaceFirst("Input", "");
			
			if("getSystemParameter".equals(method))
			{
				Node node = message.getFirstChild();
				String name = (node==null ? null : Tool.cleanString(node.getTextContent()));
				
				// Uses m_grant, so init must have run. A missing name gives an empty value, and a
				// null result from the grant is turned into an empty string as well.
				String value = (name==null ? "" : m_grant.getSystemParam(name));
				value = value==null?"":value;
				
				xmlResponse.append("<"+output+" xmlns=\""+getBaseNamespace()+"Application\">");
				xmlResponse.append(Tool.toXML(value));
				xmlResponse.append("</"+output+">");
			}
			else
			if("getMenu".equals(method))
			{	
				xmlResponse.append("<"+output+" xmlns=\""+getBaseNamespace()+"Application\">");
				// Each inner list is one menu domain whose name and display label come from its
				// first item, which is why an empty list is skipped.
				List<List<MenuItem>> menu = m_grant.getMap();
				for(int i=0; i< menu.size(); i++)
				{
					List<MenuItem> menuitems = menu.get(i);
					if(menuitems.isEmpty()) continue;
					
					xmlResponse.append("<item>");
					xmlResponse.append(XSDTool.simpleXmlField("name", menuitems.get(0).getDomain()));
					xmlResponse.append(XSDTool.simpleXmlField("display", menuitems.get(0).getDomainDisplay()));
					xmlResponse.append("<menuitems>");
					
					for(int j=0; j< menuitems.size(); j++)
					{
						MenuItem menuitem = menuitems.get(j);
						
						xmlResponse.append("<item>");							
							xmlResponse.append(XSDTool.simpleXmlField("name", menuitem.getObjectName()));
							xmlResponse.append(XSDTool.simpleXmlField("type", String.valueOf(menuitem.getType())));
							xmlResponse.append(XSDTool.simpleXmlField("display", menuitem.getObjectDisplay()));
						xmlResponse.append("</item>");
					}
					xmlResponse.append("</menuitems>");
					xmlResponse.append("</item>");
				}
				xmlResponse.append("</"+output+">");
			}
			else
			if("getListOfValues".equals(method))
			{
				Node node = message.getFirstChild();
				String name = (node==null ? null : Tool.cleanString(node.getTextContent()));
				// An empty name is passed on as null, the same as a missing one.
				if("".equals(name)) name = null;
				
				ListOfValues lov = m_grant.getListOfValues(name);
				
				xmlResponse.append("<"+output+" xmlns=\""+getBaseNamespace()+"Application\">");
				List<String> lists = lov.getLists();
				for(int i=0; i< lists.size(); i++)
				{
					List<String> items = lov.getCodes(lists.get(i));
					for(int j=0; j< items.size(); j++)
					{
						String code = items.get(j);
						
						xmlResponse.append("<item>");
						xmlResponse.append(XSDTool.simpleXmlField("name", lists.get(i)));
						xmlResponse.append(XSDTool.simpleXmlField("code", code));
						xmlResponse.append(XSDTool.simpleXmlField("value", lov.getValue(lists.get(i), code)));
						// index is the code's zero-based position within its list and restarts at
						// 0 for each list.
						xmlResponse.append(XSDTool.simpleXmlField("index", Integer.toString(j)));
						xmlResponse.append("</item>");
					}
				}	
				xmlResponse.append("</"+output+">");
			}
			else throw new Exception("Method "+method+" unknown");
		}
		else throw new Exception("XML Body not found");
		xmlResponse.append(SOAPTool.soapFooter());

		AppLog.log("DCOREWS001", getClass(), "appservice", "Application SOAP response : " + xmlResponse.toString(), m_grant);
		return xmlResponse.toString();
	}
	
	/**
	 * Import SOAP service WSDL contracts
	 * @param request Servlet request
	 * @return SOAP fault or WSDL contract
	 * @throws Exception internal error
	 */
	public String importwsdl(HttpServletRequest request) throws Exception
	{
		if(AppLog.isDebug()) AppLog.debug(getClass(), "importwsdl", ServletTool.debugHTTPRequest(request));
		try
		{
			// Objects
			String[] objectNames = ServletTool.getParamValues(request, "object");
			// object may be repeated, and at least one value is required.
			if(objectNames.length==0) throw new Exception("No object names");
			
			// Check objects names
			ObjectDB[] objs = new ObjectDB[objectNames.length];
			for(int i=0; i<objectNames.length; i++)
			{
				// Each object is checked for access before its instance is fetched; the first
				// refused or unknown name fails the whole contract.
				if(!m_grant.accessObject(objectNames[i])) throw new Exception("Object "+objectNames[i]+" not granted");
				// Instances are named wsimport_ plus the object name, kept apart from the ws_
				// instances used by the per-object service.
				objs[i] = m_grant.getObject("wsimport_"+objectNames[i], objectNames[i]);
				if(objs[i]==null) throw new Exception("Object "+objectNames[i]+" not found");
			}
			
			return importwsdl(objs);
		}
		catch(Exception e)
		{
			AppLog.log("ECORED0001", getClass(), "importwsdl", "Service error", e, m_grant);
			return SOAPTool.soapFault(e.getMessage(), request.getRequestURI());
		}
	}
	
	/**
	 * Import SOAP service WSDL contracts
	 * @param objs Objects array
	 * @return WSDL contract
	 * @throws Exception internal error
	 */
	public String importwsdl(ObjectDB[] objs) throws Exception
	{
		StringBuilder wsdl = new StringBuilder(XMLTool.XML_HEADER);
		wsdl.append(SOAPTool.wsdlHeader(getBaseNamespace()+"Import", getBaseLocation()));
		
		wsdl.append("<wsdl:types>");
		wsdl.append("<xsd:schema elementFormDefault=\"qualified\"");
		wsdl.append(" targetNamespace=\""+getBaseNamespace()+"Import\"");
		wsdl.append(" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"");
		wsdl.append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
		wsdl.append(">");

		// Generate schemas (sub-class one per object) and message (one per object)
		StringBuilder input = new StringBuilder();
		StringBuilder message = new StringBuilder();
		for(int i=0; objs!=null && i<objs.length; i++)
		{
			// Per object: its schema built with the third flag true, one importInputName element
			// typed ArrayOfName and one message part; objects A and B give importInputA and
			// importInputB, both parts of the single importRequest message.
			wsdl.append(XSDTool.xsdSchema(objs[i], false, true, null));
			input.append("<xsd:element name=\"importInput"+objs[i].getName()+"\" type=\"tns:ArrayOf"+objs[i].getName()+"\"/>");
			// WSDL messages to import
			message.append("<wsdl:part element=\"tns:importInput"+objs[i].getName()+"\" name=\"importInput"+objs[i].getName()+"\"/>");
		}
		// The transactional flag element is declared before the per-object elements and is the
		// first part of the request message.
		wsdl.append("<xsd:element name=\"importInputTransactional\" type=\"xsd:boolean\"/>");
		wsdl.append(input);
		wsdl.append("<xsd:element name=\"importOutput\" type=\"xsd:string\"/>");
		wsdl.append("</xsd:schema>");
		wsdl.append("</wsdl:types>");

		wsdl.append("<wsdl:message name=\"importRequest\">");
		wsdl.append("<wsdl:part element=\"tns:importInputTransactional\" name=\"importInputTransactional\"/>");
		wsdl.append(message);
		wsdl.append("</wsdl:message>");
		wsdl.append("<wsdl:message name=\"importResponse\">");
		wsdl.append("<wsdl:part element=\"tns:importOutput\" name=\"importOutput\"/>");
		wsdl.append("</wsdl:message>");

		wsdl.append("<wsdl:portType name=\"ImportType\">");
		wsdl.append(SOAPTool.wsdlOperation("import"));
		wsdl.append("</wsdl:portType>");

		wsdl.append("<wsdl:binding name=\"ImportBinding\" type=\"tns:ImportType\">");
		wsdl.append("<wsdlsoap:binding style=\"document\" transport=\"http://schemas.xmlsoap.org/soap/http\"/>");
		wsdl.append(SOAPTool.wsdlOperationBinding("import"));
		wsdl.append("</wsdl:binding>");
		
		wsdl.append("<wsdl:service name=\"ImportService\">");
		wsdl.append("<wsdl:port binding=\"tns:ImportBinding\" name=\"ImportPort\">");
		wsdl.append("<wsdlsoap:address location=\""+getImportServiceUrl()+"\"/>");
		wsdl.append("</wsdl:port>");
		wsdl.append("</wsdl:service>");
		wsdl.append(SOAPTool.wsdlFooter());
		AppLog.log("DCOREWS001", getClass(), "importwsdl", "Import WSDL contract : "+wsdl.toString(), m_grant);
		return wsdl.toString();
	}
	
	/**
	 * Import SOAP service entry point
	 * @param request servlet request
	 * @return SOAP response
	 * @throws Exception internal error
	 */
	public String importservice(HttpServletRequest request) throws Exception
	{
		if(AppLog.isDebug()) AppLog.debug(getClass(), "importservice", ServletTool.debugHTTPRequest(request));
		try
		{
			return importservice(ServletTool.getRequestBody(request));
		}
		catch(Exception e)
		{
			AppLog.log("ECORED0001", getClass(), "importservice", "Service error", e, m_grant);
			return SOAPTool.soapFault(e.getMessage(), request.getRequestURI());
		}
	}
	
	/**
	 * Import service
	 * @param xmlRequest SOAP request
	 * @return SOAP response
	 * @throws Exception internal error
	 */
	public String importservice(String xmlRequest) throws Exception
	{
		AppLog.log("DCOREWS001", getClass(), "appservice", "XML Request : "+xmlRequest, m_grant);
		StringBuilder xmlResponse = new StringBuilder(XMLTool.XML_HEADER);
		xmlResponse.append(SOAPTool.soapHeader());
		
		// Parser
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder builder1 = factory.newDocumentBuilder();
		Document document = builder1.parse(new ByteArrayInputStream(xmlRequest.getBytes(Globals.getPlatformEncoding())));
		// Same prefix and single-Body rule as appservice.
		String soapns = document.getDocumentElement().getTagName().replaceFirst(":Envelope", "");
		NodeList rt = document.getElementsByTagName(soapns+":Body");

		if(rt.getLength()==1)
		{			
			Node body = rt.item(0);			
			// Only checks that each body part is an import input
			Node message = body.getFirstChild();
			// Walks every sibling under Body. Each element local name must start with importInput, or the
			// call fails with Unknown method. The response is an envelope with an empty body.
			for(String input = message.getNodeName().replaceFirst(".*:", ""); input!=null; input = (message!=null ? message.getNodeName().replaceFirst(".*:", "") : null))
			{
				// Non-element siblings such as whitespace text pass without a check.
				if(message.getNodeType()==Node.ELEMENT_NODE && !input.startsWith("importInput")) throw new Exception("Unknown method");
				message = message.getNextSibling();
			}
		}
		else throw new Exception("XML body not found");
		xmlResponse.append(SOAPTool.soapFooter());

		AppLog.log("DCOREWS001", getClass(), "importservice", "XML Response : " + xmlResponse.toString(), m_grant);
		return xmlResponse.toString();	
	}

	/**
	 * Dbdoc meta data SOAP contract service
	 * @return WSDL contract
	 * @throws Exception service error
	 */
	public String dbdocwsdl() throws Exception
	{
		// A fixed contract with a single get operation taking an integer document ID and answering
		// with the Dbdoc type from xsdDbdocSchema.
		StringBuilder wsdl = new StringBuilder(XMLTool.XML_HEADER);
		wsdl.append(SOAPTool.wsdlHeader(getBaseNamespace()+"Dbdoc", getBaseLocation()));
		
		wsdl.append("<wsdl:types>");
		wsdl.append("<xsd:schema elementFormDefault=\"qualified\"");
		wsdl.append(" targetNamespace=\""+getBaseNamespace()+"Dbdoc\"");
		wsdl.append(" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"");
		wsdl.append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
		wsdl.append(">");
		wsdl.append(XSDTool.xsdDbdocSchema());
		wsdl.append("<xsd:element name=\"getInput\" type=\"xsd:int\"/>");
		wsdl.append("<xsd:element name=\"getOutput\" type=\"tns:Dbdoc\"/>");
		wsdl.append("</xsd:schema>");
		wsdl.append("</wsdl:types>");
		wsdl.append("<wsdl:message name=\"getRequest\">");
		wsdl.append("<wsdl:part element=\"tns:getInput\" name=\"getInput\"/>");
		wsdl.append("</wsdl:message>");
		wsdl.append("<wsdl:message name=\"getResponse\">");
		wsdl.append("<wsdl:part element=\"tns:getOutput\" name=\"getOutput\"/>");
		wsdl.append("</wsdl:message>");
		wsdl.append("<wsdl:portType name=\"DbdocType\">");
		wsdl.append(SOAPTool.wsdlOperation("get"));
		wsdl.append("</wsdl:portType>");
		wsdl.append("<wsdl:binding name=\"DbdocBinding\" type=\"tns:DbdocType\">");
		wsdl.append("<wsdlsoap:binding style=\"document\" transport=\"http://schemas.xmlsoap.org/soap/http\"/>");
		wsdl.append(SOAPTool.wsdlOperationBinding("get"));
		wsdl.append("</wsdl:binding>");
		wsdl.append("<wsdl:service name=\"DbdocService\">");
		wsdl.append("<wsdl:port binding=\"tns:DbdocBinding\" name=\"DbdocPort\">");
		wsdl.append("<wsdlsoap:address location=\""+getDbdocServiceUrl()+"\"/>");
		wsdl.append("</wsdl:port>");
		wsdl.append("</wsdl:service>");
		wsdl.append(SOAPTool.wsdlFooter());
		
		AppLog.log("DCOREWS001", getClass(), "dbdocwsdl", "Dbdoc WSDL contract : "+wsdl.toString(), m_grant);
		return wsdl.toString();
	}
	
	/**
	 * Dbdoc meta data SOAP service entry point
	 * @param request Servlet request
	 * @return SOAP response
	 * @throws Exception Internal error
	 */
	public String dbdocservice(HttpServletRequest request) throws Exception
	{
		if(AppLog.isDebug()) AppLog.debug(getClass(), "dbdocservice", ServletTool.debugHTTPRequest(request));
		try
		{
			return dbdocservice(ServletTool.getRequestBody(request));
		}
		catch(Exception e)
		{
			AppLog.log("ECORED0001", getClass(), "dbdocservice", "Service error", e, m_grant);
			return SOAPTool.soapFault(e.getMessage(), request.getRequestURI());
		}
	}
	

	/**
	 * Dbdoc meta data SOAP service
	 * @param xmlRequest SOAP request
	 * @return SOAP response
	 * @throws Exception Internal error
	 */
	public String dbdocservice(String xmlRequest) throws Exception
	{		
		AppLog.log("DCOREWS001", getClass(), "dbdocservice", "XML Request : "+xmlRequest, m_grant);
		StringBuilder xmlResponse = new StringBuilder(XMLTool.XML_HEADER);
		xmlResponse.append(SOAPTool.soapHeader());
		
		// Parser
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document document = builder.parse(new ByteArrayInputStream(xmlRequest.getBytes(Globals.getPlatformEncoding())));
		String soapns = document.getDocumentElement().getTagName().replaceFirst(":Envelope", "");
		NodeList rt = document.getElementsByTagName(soapns+":Body");

		// Unlike appservice, a request with zero or several Body elements is not refused: it gets
		// an envelope with an empty body.
		if(rt.getLength()==1)
		{			
			Node body = rt.item(0);			
			Node message = getNextChild(body);
			
			String input = message.getNodeName().replaceFirst(".*:", "");
			String output = input.replaceFirst("Input", "Output");

			// The ID is the whole cleaned text content of the first element under Body.
			String row_id = Tool.cleanString(message.getTextContent());			
			if(Tool.isEmpty(row_id)) throw new Exception("No document id");
			// Row ID is concatenated in the query, only digits are accepted
			if(!row_id.matches("\\d+")) throw new Exception("Invalid document id");
			// The row's columns are read back by position: name, path, MIME type.
			List<String[]> res = m_grant.query("select dbd_name, dbd_path, dbd_mime from m_document where row_id = "+ row_id);
			if(Tool.isEmpty(res)) throw new Exception("Document not found for id "+row_id);
			// Served as the UI's document servlet serves it: with the download right on the document and, unless
			// its bookshelf stands alone, as the value of its field on a record of its object that the user reads
			DocumentDB doc = DocumentDB.getDocument(row_id, m_grant);
			Bookshelf bs = doc==null ? null : DocTool.getBookshelf(doc.getBookshelfName());
			// Every refusal gives the same message as a missing row, whichever check failed.
			if(doc==null || DocTool.getDocGrant(m_grant, row_id)[0]!=1
				|| ((bs==null || !bs.isStandalone()) && !row_id.equals(DocumentDB.getDocumentId(m_grant, doc.getObjectRef(), doc.getFieldRef(), doc.getRowIdRef()))))
				throw new Exception("Document not found for id "+row_id);
			String[] vals = res.get(0);
			xmlResponse.append("<"+output+" xmlns=\""+getBaseNamespace()+"Dbdoc\">");
			xmlResponse.append(XSDTool.simpleXmlField("name", vals[0]));
			xmlResponse.append(XSDTool.simpleXmlField("path", vals[1]));
			xmlResponse.append(XSDTool.simpleXmlField("mime", vals[2]));
			// The file is read from the grant's document directory joined with the stored path and
			// returned Base64-encoded in the data element.
			xmlResponse.append(XSDTool.simpleXmlField("data", Base64Tool.encodeFile(m_grant.getDocDir()+"/"+vals[1])));
			xmlResponse.append("</"+output+">");
		}
		xmlResponse.append(SOAPTool.soapFooter());
		AppLog.log("DCOREWS001", getClass(), "dbdocservice", "XML Response : "+xmlResponse.toString(), m_grant);
		return xmlResponse.toString();
	}
	
	//---------------------------------------------------------------------------
	// Web services raw resources
	//---------------------------------------------------------------------------
	
	public void rawuploadservice(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
	}

	/**
	 * Get stream file into response
	 * @param request HTTP request
	 * @param response HTTP response
	 * @param name Stream name
	 * @param path File path
	 * @param contentType MIME type
	 * @param cdisp Content disposition
	 * @return Written size
	 * @throws Exception error
	 */
	private static int streamFile(HttpServletRequest request, HttpServletResponse response, String name, String path, String contentType, String cdisp) throws Exception
	{
		// An empty content disposition becomes inline.
		return ServletTool.writeStream(DocTool.readFileAsStream(path), name, contentType, Tool.isEmpty(cdisp) ? "inline" : cdisp, -1, request, response);
	}

	/**
	 * Raw dbdoc service
	 * @param request HTTP request
	 * @param response HTTP response
	 * @throws Exception error
	 */
	public void rawdbdocservice(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		Grant g = null;
		try
		{
			// Two modes: without a code the document is located through the object, field, row ID
			// and doc_id parameters and checked against the record; with a code the document ID
			// comes from a servlet context attribute stored under that code.
			String code = ServletTool.getParamValue(request, "code");
			boolean hasCode = !Tool.isEmpty(code);

			String object = null;
			String inst = null;

			String docId = null;

			if(!hasCode)
			{
				object = ServletTool.getParamValue(request,"object");
				if(!m_grant.accessObject(object)) throw new Exception("Object "+object+" not granted");
	
				inst = ServletTool.getParamValue(request,"inst");
				g = m_grant;
			}
			else
			{
				// The code parameter is Base64-decoded first, and the attribute name is document:
				// followed by the decoded code.
				code = Base64Tool.decodeString(code);
				String auth = (String)request.getServletContext().getAttribute("document:"+code);
				if(auth==null) throw new Exception("Invalid document code");
				request.getServletContext().removeAttribute("document:"+code); // Use only once
				// The part of the decoded code before the first colon picks the grant: preview
				// uses the system admin grant, any other value m_grant.
				String t = code.split(":")[0];
				g = "preview".equals(t) ? Grant.getSystemAdmin() : m_grant;

				// The attribute value holds the object name and the document ID separated by a
				// colon.
				String[] d = auth.split(":");
				object = d[0];
				docId = d[1];
			}

			DocumentDB doc = null;
			if(!hasCode)
			{
				// Field names arrive with double underscores standing for dots, e.g. a__b becomes
				// a.b.
				String field = ServletTool.getParamValue(request,"field").replace("__",".");
				String rowId = ServletTool.getRowIdFromRequest(null, request);
				docId = ServletTool.getParamValue(request,"doc_id");

				// Default instance raw_ plus the object name, as in rawdataservice.
				if(Tool.isEmpty(inst)) inst = "raw_"+object;
				
				// Check the document belongs to the object field
				ObjectDB obj = g.getObject(inst, object);
				// The lookup on the record runs while holding the object instance's lock.
				synchronized(obj)
				{
					// doc_id must equal the document ID stored on the record's field; a default
					// row ID result or any other value fails before anything is streamed.
					String docIdVerif = DocumentDB.getDocumentId(obj, field, rowId);
					if(ObjectField.DEFAULT_ROW_ID.equals(docIdVerif) || !docId.equals(docIdVerif))
						throw new Exception("Unable to find document for object "+object+", field "+field+", row ID "+rowId+", doc ID "+docId);	
				}
				
				doc = DocumentDB.getDocument(docId, g);
			}
			else
			{
				// Doc ID given by the stored document code
				doc = DocumentDB.getDocument(docId, g);
			}

			// thumbnail streams the file at the thumbnail path derived from the document path
			// instead of the document itself.
			boolean thumbnail = ServletTool.getBooleanParamValue(request, "thumbnail");
			String cdisp = ServletTool.getParamValue(request, "cdisp");

			int size = streamFile(request, response, doc.getName(), thumbnail ? DocTool.getThumbnailPath(doc.getPath()) : doc.getPath(), doc.getMIME(), cdisp);

			// The download hook and the download log run only in parameter mode; downloads by code
			// skip both.
			if(!hasCode)
			{
				ScriptedGrantHooks.downloadDocument(g, doc);
				AppLog.logDocumentDownload(g, doc.getName(), size);
			}
		}
		catch(Exception e)
		{
			// Any failure, an unknown document included, is logged with the grant used and
			// answered with 404 after the response is reset.
			AppLog.log("ECORED0001", getClass(), "rawdbdocservice", e.getMessage(), g);
			ServletTool.reset(response, false);
			response.sendError(404);
		}
	}

	/**
	 * Raw content service
	 * @param request HTTP request
	 * @param response HTTP response
	 * @throws Exception error
	 */
	public void rawcontentservice(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		try
		{
			String file = ServletTool.getParamValue(request,"file");
			if(Tool.isEmpty(file)) throw new Exception("No content file specified");
			// The file name is taken relative to the grant's content directory; a name such as
			// ../other resolves outside it and is refused by isInsideDir.
			String base = m_grant.getContentDir()+"/";
			String path = base+file;
			if(!isInsideDir(base, path)) throw new Exception("Invalid content file "+file);
			String cdisp = ServletTool.getParamValue(request, "cdisp");
			// The content type is derived from the file name, and the stream is named with the
			// parameter as given.
			streamFile(request, response, file, path, DocumentDB.getContentType(file), cdisp);
		}
		catch(Exception e)
		{
			AppLog.log("ECORED0001", getClass(), "rawcontentservice", e.getMessage(), m_grant);
			ServletTool.reset(response, false);
			response.sendError(404);
		}
	}
	
	/**
	 * Check that a path resolves inside a base directory
	 * @param base Base directory
	 * @param path Path to check
	 * @return true if the path is the base directory or below it
	 * @throws IOException path resolution error
	 */
	private static boolean isInsideDir(String base, String path) throws IOException
	{
		File b = new File(base).getCanonicalFile();
		File f = new File(path).getCanonicalFile();
		// Both paths are made canonical, so .. segments and symbolic links are resolved first;
		// Path.startsWith compares whole name elements, so /data/contentx is not inside
		// /data/content.
		return f.toPath().startsWith(b.toPath());
	}

	/**
	 * Raw resource service
	 * @param request HTTP request
	 * @param response HTTP response
	 * @throws Exception error
	 */
	public void rawresourceservice(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		try
		{
			streamResource(m_grant, request, response);
		}
		catch(Exception e)
		{
			AppLog.log("ECORED0001", getClass(), "rawresourceservice", e.getMessage(), m_grant);
			ServletTool.reset(response, false);
			response.sendError(404);
		}
	}

	/**
	 * Get a resource as file tool
	 * @param g Grant
	 * @param request HTTP request
	 * @param response HTTP response
	 * @throws Exception when resource is not found
	 */
	public static void streamResource(Grant g, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		Resource res = null;
		// A row ID in the request selects a resource directly; otherwise type and code select it,
		// with IMG as the default type.
		String rowId = ServletTool.getRowIdFromRequest(null, request);
		String code = null;
		if(Tool.isEmpty(rowId))
		{
			code = ServletTool.getParamValue(request, "code");
			String type = ServletTool.getParamValue(request, "type");
			if(Tool.isEmpty(type)) type = "IMG"; // image as default type
 
			// Home view logo
			if(type.equals("IMG") && "LOGO".equals(code))
			{
				// The LOGO image and THEME stylesheet come from the grant's home view when it has
				// one; otherwise the lookup falls through to the ordinary resource search below.
				View home = g.getHome();
				DocumentDB logo = (home!=null ? home.getHeaderLogo() : null);
				if(logo!=null)
				{
					InputStream in = null;
					byte[] b = logo.getBytes();
					// When the document holds no bytes, getBytes(true) is tried instead; the theme
					// and CSS branches use the same fallback.
					if(b==null) b = logo.getBytes(true);
					in = new ByteArrayInputStream(b);
					ServletTool.writeStream(in, logo.getName(), logo.getContentType(), "inline", 0, request, response);					
					return;
				}		
			}
			// Home view styles
			if(type.equals("CSS") && "THEME".equals(code))
			{
				View home = g.getHome();
				DocumentDB theme = (home!=null ? home.getStyles() : null);
				if(theme!=null)
				{
					InputStream in = null;
					byte[] b = theme.getBytes();
					if(b==null) b = theme.getBytes(true);
					in = new ByteArrayInputStream(b);
					ServletTool.writeStream(in, theme.getName(), theme.getContentType(), "inline", 0, request, response);
					return;
				}		
			}
				
			String object = ServletTool.getParamValue(request, "object");
			String objid = ServletTool.getParamValue(request, "objid");
			// When no resource matches, ICO is looked up through readIcon, IMG is streamed from
			// the static images, and any other type ends in the Resource not found exception.
			res = g.getResource(type, code, object, objid);
			if(res==null)
			{
				if("ICO".equals(type))
				{
					res = readIcon(g, type, code, object, objid, request, response);
					if(res==null) return; // static icon already streamed
				}
				else
				if("IMG".equals(type)) // unknown images may be found on disk
				{
					readImage(g, code, request, response);
					return;
				}
			}
		}
		else
		{
			res = g.getResourceById(rowId);
		}

		if(res!=null)
		{
			DocumentDB file = res.getDocument(g);
			String cdisp = ServletTool.getParamValue(request, "cdisp");

			// Only cached resources get a browser cache max age
			int maxAge = res.getCached() ? ServletTool.getCacheMaxAge(g) : 0;

			if(file!=null)
			{
				InputStream in = null;
				// CSS text is decoded with the platform encoding and passed through the grant's
				// expression preparation before streaming; other types are streamed from the
				// document as stored.
				String type = res.getType();
				if("CSS".equals(type))
				{
					byte[] b = file.getBytes();
					if(b==null) b = file.getBytes(true);
					String s = g.prepareExpression(new String(b, Globals.getPlatformEncoding()));
					in = new ByteArrayInputStream(s.getBytes());
				}
				else in = file.getInputStream();
				ServletTool.writeStream(in, file.getName(), file.getContentType(), Tool.isEmpty(cdisp) ? "inline" : cdisp, maxAge, request, response);
			}
			// A resource without a document returns here without writing anything and without an
			// error.
			return;
		}
		
		throw new Exception("Resource not found"+(Tool.isEmpty(code) ? "" : " for code "+code));
	}

	
	/**
	 * List static images
	 * @param g Grant
	 * @param folder folder
	 * @param request Servlet HTTP request
	 * @return images
	 */
	public static List<String> listStaticImages(Grant g, String folder, HttpServletRequest request)
	{
		List<String> list = new ArrayList<String>();
		ServletContext ctx = request.getServletContext();
		String path = "/images/"+folder;
		Set<String> paths = ctx.getResourcePaths(path);
		// Paths come back as /images/folder/name, so the folder path length plus one for the slash
		// is cut off: folder icon with /images/icon/save.png gives save.png. A path too short to
		// cut is skipped.
		int length = path.length()+1;
		for(String p : paths)
		{
			try { list.add(p.substring(length)); } catch(Exception e) {}
		}
		return list;
	}
	
	/**
	 * Read a static image (default resource if not found in custom directory, e.g. picto, logo, etc.)
	 * @param g Grant
	 * @param code Image code
	 * @param folder folder
	 * @param request Servlet HTTP request
	 * @param response Servlet HTTP response
	 * @throws Exception error
	 */
	public static void readStaticImage(Grant g, String code, String folder, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		InputStream in = null;
		try
		{
			boolean logo = "logo".equalsIgnoreCase(code);
			ServletContext ctx = request.getServletContext();
			// logo, in any case, maps to lanvono.svg; other codes map to their lower-case PNG,
			// e.g. Save gives /images/image/save.png.
			String path = "/images/"+folder+"/"+(logo ? "lanvono.svg" : code.toLowerCase()+".png");
			in = ctx.getResourceAsStream(path);
			// The servlet context resource is tried first; the file under the web root on disk is
			// opened only when that is missing.
			if(in==null)
			{
				// Fallback to the real path on disk
				String root = ctx.getRealPath("/");
				// The disk path must stay inside the images folder of the web root; a code such as
				// ../x resolves above it and is refused with FileNotFoundException.
				if(!isInsideDir(root+"/images/"+folder, root+path)) throw new FileNotFoundException(path);
				in = new FileInputStream(root+path);
			}
			if(in!=null)
			{
				ServletTool.reset(response, false);
				response.setContentType(logo ? "image/svg+xml" : "image/png");
				// Taken only once the image is found: a missing image leaves the response open for the caller's 404
				ServletOutputStream out = response.getOutputStream();

				// Copy the image stream through a buffer
				int len;
				// Copied in 4096-byte chunks, with size counting the bytes written for the content
				// length.
				byte data[] = new byte[4096];
				int size = 0;
				while((len=in.read(data))!=-1)
				{
					out.write(data, 0, len);
					size += len;
				}
				try { out.flush(); } catch(Exception e) {}
				response.setContentLength(size);
			}
		}
		finally
		{
			// The stream is closed whatever happens, and errors while closing are ignored.
			if(in!=null) try { in.close(); } catch(Exception ie) {}
		}
	}
	
	/**
	 * Read an image (default resource if not found in custom directory, e.g. picto, logo, etc.)
	 * @param g Grant
	 * @param code Image code
	 * @param request Servlet HTTP request
	 * @param response Servlet HTTP response
	 * @throws Exception error
	 */
	public static void readImage(Grant g, String code, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		readStaticImage(g, code, "image", request, response);
	}
	
	/**
	 * Read an icon from the custom resources, or the static icons if not found
	 * @param g Grant
	 * @param type Resource type
	 * @param code Icon code
	 * @param object Object name
	 * @param objid Object ID
	 * @param request Servlet HTTP request
	 * @param response Servlet HTTP response
	 * @return resource, or null if a static image has been streamed
	 * @throws Exception error
	 */
	public static Resource readIcon(Grant g, String type, String code, String object, String objid, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// A code starting with img/ names a static image in the image/set folder: img/star is
		// streamed from /images/image/set/star.png and null is returned.
		if(code.indexOf("img/")==0)
		{
			readStaticImage(g, code.substring(4), "image/set", request, response);
			return null;
		}

		// The file extension is dropped, e.g. save.svg becomes save; a dot at position 0 is kept,
		// so .hidden stays as it is.
		int i = code.lastIndexOf('.');
		if(i>0) code = code.substring(0, i);

		// Lookup order: the home view's icon set as icon/set/code, then icon/code, then the static
		// icon folder; the first hit wins.
		View home = g.getHome();
		if(home!=null)
		{
			String set = home.getIconSet();
			if(set!=null)
			{
				Resource res = g.getResource(type, "icon/"+set+"/"+code, object, objid);
				if(res!=null) return res;
			}
		}
		Resource res = g.getResource(type, "icon/"+code, object, objid); // no icon set prefix
		if(res!=null) return res;
		readStaticImage(g, code, "icon", request, response);
		return null;
	}
	
	/**
	 * Raw HTML data service (object list, crosstab or list of values)
	 * @param request HTTP servlet request
	 * @param response HTTP servlet response
	 * @throws Exception Technical error
	 */
	public void rawdataservice(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		try
		{ 
			// The HTML headers are set before anything else; on error the response is reset and a
			// plain ERROR line written instead.
			ServletTool.setHTTPHeadersForHTML(request, response);
			PrintWriter out = response.getWriter();

			ServletParameters params = new ServletParameters(request, response);
			String object = params.getParameter("object");
			// Object access is checked before the object branch; a list of values alone names no object.
			if(!Tool.isEmpty(object) && !m_grant.accessObject(object)) throw new Exception("Object "+object+" not granted");
			String inst = ServletTool.getParamValue(request, "inst");
			// The default instance raw_ plus the object name is built even without an object, but
			// it is only used in the object branch.
			if(Tool.isEmpty(inst)) inst = "raw_"+object;
			String crosstab = params.getParameter("crosstab");
			String lov = params.getParameter("lov");
			if(!Tool.isEmpty(object))
			{
				// Object data printing
				ObjectDB obj = m_grant.getObject(inst, object);
				
				// Filters come from the request parameters and the search runs unpaged, so the
				// HTML covers every matching row.
				ServletTool.setObjectFiltersFromRequest(obj, params);
				List<String[]> rows = obj.search(false);
				if(!Tool.isEmpty(crosstab))
				{
					// Crosstab
					Crosstab c = obj.getCrosstab(crosstab);
					if(c==null) throw new Exception("Unknown crosstab");
					// The crosstab is built from the filtered object before rendering, and the
					// cubes parameter, false by default, is passed to its HTML output.
					c.build(obj);
					c.toHTML(m_grant, params.getBooleanParameter("cubes", false), out);
				}
				else obj.toHTML(rows, out);
			}
			else
			if(!Tool.isEmpty(lov))
			{
				// List of values
				ListOfValues l = m_grant.getListOfValues(lov);
				l.toHTML(lov, out);
			}
			else throw new Exception("Incorrect data request");
		}
		catch(Exception e)
		{
			// Errors are written as an ERROR line in the body, not as an HTTP error status.
			ServletTool.reset(response, false);
			response.getWriter().println("ERROR: "+e.getMessage());
		}
	}

	/**
	 * Discovery service WSDL contract
	 * @param request HTTP request
	 * @return SOAP error or disco contract
	 */
	public String disco(HttpServletRequest request)
	{
		if(AppLog.isDebug()) AppLog.debug(getClass(), "disco", ServletTool.debugHTTPRequest(request));
		try
		{
			String[] objects = ServletTool.getParamValues(request, "object");
			String module = ServletTool.getParamValue(request, "module"); 
			boolean application = ServletTool.getBooleanParamValue(request, "application");
			boolean document = ServletTool.getBooleanParamValue(request, "document");

			// object may repeat; module narrows the list, while application and document add the
			// application and dbdoc contracts.
			return disco(objects, module, application, document);
		}
		catch(Exception e)
		{
			AppLog.log("ECORED0001", getClass(), "disco", "Service error", e, m_grant);
			return SOAPTool.soapFault(e.getMessage(), request.getRequestURI());
		}
	}

	/**
	 * Discovery service WSDL contract
	 * @param objects Object names (optional)
	 * @param moduleName Module name (optional)
	 * @param application Include application service contract
	 * @param document Include document service contract
	 * @return WSDL contract
	 * @throws Exception Exception
	 */
	public String disco(String[] objects, String moduleName, boolean application, boolean document) throws Exception
	{
		// The map serves as a set of wanted names; a null array means every object found is
		// listed.
		Map<String, String> objNames = null;
		if(objects!=null)
		{
			objNames = new HashMap<String, String>();
			for(int i=0; i<objects.length; i++)
				objNames.put(objects[i], objects[i]);
		}
		
		// Object names come from the ObjectInternal object through a disco_ instance, so the
		// caller needs access to it even to list other objects.
		if(!m_grant.accessObject("ObjectInternal")) throw new Exception("Object internal not granted");
		ObjectDB obj = m_grant.getObject("disco_ObjectInternal", "ObjectInternal");
		if(obj==null) throw new Exception("Object internal not found");
		
		StringBuilder disco = new StringBuilder(XMLTool.XML_HEADER);
		disco.append("<disco:discovery ");
		disco.append(" xmlns:disco=\"http://schemas.xmlsoap.org/disco/\"");
		disco.append(" xmlns:scl=\"http://schemas.xmlsoap.org/disco/scl/\">");
		
		// Filters are reset first; a module name other than the empty string restricts the search
		// to that module through the row_module_id.mdl_name filter.
		obj.resetFilters();
		if(!"".equals(moduleName))
			obj.getInput("row_module_id.mdl_name").setFilter(moduleName);
		List<String[]> objs = obj.search(false);
		for(int i=0; i<objs.size(); i++)
		{
			// The object name column is found by its input index rather than a fixed position in
			// the row.
			String objName = objs.get(i)[obj.getInputIndex("obo_name")];
			if((objNames==null) || (objNames.containsKey(objName)))
			{
				disco.append("<scl:contractRef");			
				disco.append(" ref=\""+ServletTool.append(getWsdlUrl(), "object="+objName)+"\"/>");
			}
		}
		// The application and document contracts are appended after the object contracts, each
		// only when requested.
		if(application)
		{
			disco.append("<scl:contractRef");			
			disco.append(" ref=\""+getAppWsdlUrl()+"\"/>");
		}
		if(document)
		{
			disco.append("<scl:contractRef");			
			disco.append(" ref=\""+getDbdocWsdlUrl()+"\"/>");
		}
		disco.append("</disco:discovery>");
		return disco.toString();
	}

	//---------------------------------------------------------------------------
	// Tooling
	//---------------------------------------------------------------------------
	
	/**
	 * Get object from specific service request
	 * @param g Grant
	 * @param request Servlet request
	 * @return ObjectDB object
	 * @throws Exception Exception
	 */
	private static ObjectDB getObject(Grant g, HttpServletRequest request) throws Exception
	{
		// Potential object instance name, either in the object name parameter or sent in the path
		String objectName = ServletTool.getParamValue(request,"object");
		String objectInstName = null;
		if(Tool.isEmpty(objectName))
		{
			// Without an object parameter the name comes from the URI after the context path and
			// /soap/: a path ending in /soap/Foo/inst gives object Foo and instance inst.
			String[] path = request.getRequestURI().replaceFirst("^"+Globals.getContextPath()+"/soap/", "").split("/");
			objectName = path[0];
			objectInstName = path.length>1 ? path[1] : null;
		}
		else
		{
			// A suffix matching the metadata pattern is stripped first, then Name;inst is split as
			// wsdl(ObjectDB) writes it; without a semicolon the inst parameter gives the instance.
			objectName = objectName.replaceFirst("[/].[$].metadata", "");
			if(objectName.indexOf(';')!=-1)
			{
				String[] tmp = objectName.split(";");
				objectName = tmp[0];
				objectInstName = tmp[1];
			}
			else
				objectInstName = ServletTool.getParamValue(request, "inst");
		}
		
		if(Tool.isEmpty(objectName)) throw new Exception("No object name");

		// Default instance name (to avoid conflicts with forms instances)
		if(Tool.isEmpty(objectInstName)) objectInstName = "ws_"+objectName;
		
		// Access is checked on the object name before the instance is fetched with the given
		// grant; a null instance fails with not found.
		if(!g.accessObject(objectName)) throw new Exception("Object "+objectName+" not granted");
		ObjectDB obj = g.getObject(objectInstName, objectName);
		if(obj==null) throw new Exception("Object "+objectName+" not found");
		
		return obj;
	}
	
	/**
	 * Get process from specific service request
	 * @param g Grant
	 * @param request Servlet request
	 * @return Process process
	 * @throws Exception Exception
	 */
	private static Processus getProcessus(Grant g, HttpServletRequest request) throws Exception
	{
		String processName = ServletTool.getParamValue(request, "process");
		
		// Unlike getObject, the process name has no path or instance form and comes only from the
		// process parameter.
		if(processName.length()==0) throw new Exception("No process name");

		processName = processName.replaceFirst("[/].[$].metadata", "");
		if(!g.accessProcess(processName)) throw new Exception("Process "+processName+" not granted");
		Processus p = g.getProcessus(processName, null);
		if(p==null) throw new Exception("Process "+processName+" not found");
		
		return p;
	}
	
	/**
	 * Get treeview from specific service request
	 * @param g Grant
	 * @param request Servlet request
	 * @return Treeview treeview
	 * @throws Exception Exception
	 */
	private static TreeView getTreeView(Grant g, HttpServletRequest request) throws Exception
	{
		String name = ServletTool.getParamValue(request, "treeview");
		if(name.length()==0) throw new Exception("No treeview name");
		// The treeview is looked up by name through the grant, and an unknown name fails with not
		// found.
		TreeView tv = g.getTreeView(name);
		if(tv==null) throw new Exception("TreeView "+name+" not found");
		return tv;
	}
}
