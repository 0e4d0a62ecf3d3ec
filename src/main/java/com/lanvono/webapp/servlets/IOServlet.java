/*
 * Exposes integration services over HTTP at /io. A GET renders an HTML form for the chosen
 * service, and a POST authenticates the caller and runs that service. Both paths resolve the
 * service through getService, so the form's hidden service field posts back the canonical name. A
 * POST gets its grant from an API authorization header, from the session, or from credentials in a
 * Basic Authorization header or request parameters; a password-based grant is cached in the
 * session under GRANT_ATTRIBUTE_NAME. Each service reads its input from getData, an upload or a
 * URL, calls Integration, and replies through sendResponse or streams export content directly.
 */
package com.lanvono.webapp.servlets;

import com.lanvono.util.AppLog;
import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.Integration;
import com.lanvono.util.Message;
import com.lanvono.util.SystemParameters;
import com.lanvono.util.Tool;
import com.lanvono.util.engine.Platform;
import com.lanvono.util.exceptions.GrantException;
import com.lanvono.util.integration.FlowXML;
import com.lanvono.util.tools.Base64Tool;
import com.lanvono.util.tools.FileTool;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.util.tools.Parameters;
import com.lanvono.util.tools.SystemTool;
import com.lanvono.webapp.Application;
import com.lanvono.webapp.servlets.ui.FeedbackServlet;
import com.lanvono.webapp.tools.ServletParameters;
import com.lanvono.webapp.tools.ServletTool;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Both handlers answer 404 while the I/O interface is switched off, but each reads that switch
 * from a different place.
 */
@WebServlet(name = "IO", urlPatterns = { "/io" })
public class IOServlet extends AbstractServlet {
	private static final long serialVersionUID = 1L;

	// Session attribute that holds the Grant obtained by password authentication in doPost; doGet
	// reads it to show who is connected instead of the login fields. Grants from the API header
	// are not stored under it.
	public static final String GRANT_ATTRIBUTE_NAME = "ioGrant";

	// Decoded Basic credentials win: the regex removes everything from the first colon on, so
	// "ann:se:cret" gives "ann". If that is empty, the login, username and user parameters are
	// tried in that order, and null comes back when none is set.
	private String getLogin(ServletParameters params, String auth) {
		String login = null;
		if (auth != null) login = auth.replaceFirst(":.*$", "");
		if (Tool.isEmpty(login)) login = params.getParameter("login");
		if (Tool.isEmpty(login)) login = params.getParameter("username");
		if (Tool.isEmpty(login)) login = params.getParameter("user");
		return login;
	}

	// The password is everything after the first colon, because '^[^:]*:' strips only the login
	// and one colon, so "ann:se:cret" gives "se:cret". If that is empty, the password, pwd and
	// passwd parameters are tried in order.
	private String getPassword(ServletParameters params, String auth) {
		String pwd = null;
		if (auth != null) pwd = auth.replaceFirst("^[^:]*:", "");
		if (Tool.isEmpty(pwd)) pwd = params.getParameter("password");
		if (Tool.isEmpty(pwd)) pwd = params.getParameter("pwd");
		if (Tool.isEmpty(pwd)) pwd = params.getParameter("passwd");
		return pwd;
	}

	// Looks up service, then srv, then svc, and defaults to IMPORTXML. The name is upper-cased and
	// object-first aliases are mapped to the verb-first form, so "csvimport" becomes "CSVIMPORT"
	// and then "IMPORTCSV".
	private String getService(ServletParameters params) {		
		String service = params.getParameter("service");
		if (Tool.isEmpty(service)) service = params.getParameter("srv");
		if (Tool.isEmpty(service)) service = params.getParameter("svc");
		if (Tool.isEmpty(service)) service = "IMPORTXML";
		service = service.toUpperCase();
		if ("XMLIMPORT".equals(service))              service = "IMPORTXML";
		else if ("CSVIMPORT".equals(service))         service = "IMPORTCSV";
		else if ("JSONIMPORT".equals(service))        service = "IMPORTJSON";
		else if ("ADPIMPORT".equals(service))         service = "IMPORTADP";
		else if ("ZIPIMPORT".equals(service))         service = "IMPORTZIP";
		else if ("MODULEIMPORT".equals(service))      service = "IMPORTMODULE";
		else if ("XMLEXPORT".equals(service))         service = "EXPORTXML";
		else if ("CSVEXPORT".equals(service))         service = "EXPORTCSV";
		else if ("JSONEXPORT".equals(service))        service = "EXPORTJSON";
		else if ("ZIPEXPORT".equals(service))         service = "EXPORTZIP";
		else if ("MODULEEXPORT".equals(service))      service = "EXPORTMODULE";
		else if ("MODULEEXPORTDATA".equals(service))  service = "EXPORTMODULEDATA";
		else if ("MODULECOMMIT".equals(service))      service = "COMMITMODULE";
		else if ("MODULEDELETE".equals(service))      service = "DELETEMODULE";
		// Names outside the alias list come back upper-cased as sent, which lets doPost echo them
		// in its unknown-service reply.
		return service;
	}

	// Escapes the five characters that carry meaning in HTML text and attribute values. It works
	// one character at a time, so an existing entity has its ampersand escaped once and nothing is
	// escaped twice. Null yields an empty string.
	private static String escapeHTML(String s) {
		if (s == null) return "";
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	// Searches for inline content in this order: the data or msg text parameter, then an uploaded
	// document named data or msg decoded with the platform encoding, then the raw request body.
	// Only null moves the search on, so an empty data parameter stops it.
	private String getData(ServletParameters params) throws Exception {
		String data = params.getParameter("data");
		if (data == null) data = params.getParameter("msg");
		if (data == null) {
			Parameters.DocParam d = params.getDocument("data");
			if (d == null) d = params.getDocument("msg");
			if (d != null) data = new String(d.data, Globals.getPlatformEncoding());
		}
		if (data == null) {
			try {
				// The body is decoded with the JVM default charset, not the platform encoding used
				// for uploads. A read failure leaves data null, and callers treat null as no
				// inline content.
				data = new String(params.getBody());
			} catch (Exception e) {
				// Do nothing
			}
		}
		return data;
	}

	// Renders a multipart form that posts back to this servlet with the resolved service and
	// output=xml as hidden fields, showing only the inputs that doPost reads for that service. The
	// tab counter gives each input the next tab index in printing order.
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		ServletParameters params = null;
		PrintWriter out = null;
		try {
			params = new ServletParameters(request, response);
			AppLog.debug(getClass(), "doGet", params.toString());

			// This check runs before a session is created or any HTML is written, so a disabled
			// interface yields a bare 404.
			if (!SystemParameters.isIOInterfaceEnable()) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}

			// Creating the session here means the session ID header below and the grant lookup
			// always have a session to work with.
			HttpSession session = request.getSession(true);

			ServletTool.setHTTPHeadersForHTML(request, response);
			response.setHeader("X-Lanvono-SessionID", request.getSession().getId());

			out = response.getWriter();
			out.println(HTMLTool.openSimplePage("Integration services", new String[] { HTMLTool.getRoot() + "/images/ui.css" }, null));
			out.println("<div class=\"ui_clean\">");

			String service = getService(params);
			String form = "io";
			int tab = 1;
			out.println(HTMLTool.openSimpleMultipartForm(form, "io"));
			out.println("<h1>Service: " + escapeHTML(service) + "</h1>");
			out.println(HTMLTool.hiddenInput(form, "service", service));
			// output=xml makes doPost wrap its reply in the XML envelope, so replies to this form
			// come back as XML.
			out.println(HTMLTool.hiddenInput(form, "output", "xml"));

			// A grant cached by an earlier POST in this session replaces the credential fields,
			// and the form then authenticates through the session.
			Grant g = (Grant) session.getAttribute(GRANT_ATTRIBUTE_NAME);
			if (g != null) {
				out.println("<p>Connected as <strong>" + g.getLogin() + "</strong></p>");
			} else {
				out.println("<p>Login:<br/>");
				// The login field is prefilled from the user parameter only, not from login or
				// username.
				out.println(HTMLTool.textInput(form, "login", 30, params.getParameter("user"), tab++) + "</p>");
				out.println("<p>Password :<br/>");
				out.println(HTMLTool.passwordInput(form, "pwd", 30, null, tab++) + "</p>");
			}

			if ("IMPORTXML".equals(service)) {
				out.println("<p>Optional param:<br/>");
				out.println(HTMLTool.textInput(form, "param", 100, params.getParameter("param"), tab++) + "</p>");
			}
			if ("IMPORTMODULE".equals(service)) {
				out.println("<h2>Module:</h2>");
				out.println("<p>Name:<br/>");
				out.println(HTMLTool.textInput(form, "module", 50, params.getParameter("module"), tab++) + "</p>");
				out.println("<p>Version:<br/>");
				out.println(HTMLTool.textInput(form, "version", 30, params.getParameter("version"), tab++) + "</p>");
				out.println("<p>Diff mode:<br/>");
				// Shows the diff flag as the text true or false; doPost reads that text back
				// through Tool.isTrue.
				out.println(HTMLTool.textInput(form, "diff", 10, Boolean.toString(params.getBooleanParameter("diff")), tab++) + "</p>");
			}
			// Services that take inline content get a data textarea prefilled from getData. Only
			// IMPORTXML falls back to an empty XML envelope when nothing was sent.
			if ("IMPORTXML".equals(service) || "IMPORTCSV".equals(service) || "IMPORTJSON".equals(service) || "IMPORTADP".equals(service) || "IMPORTMODULE".equals(service) || "SQLSCRIPT".equals(service)) {
				String data = getData(params);
				out.println("<h2>Data:</h2>");
				if ("IMPORTADP".equals(service)) {
					out.println("<p>Adapter:<br/>");
					// When content was sent, the adapter and data areas both show it; with none,
					// the adapter area gets an empty XML envelope and the data area gets null.
					out.println(HTMLTool.textareaInput(form, "adapter", 100, 15, data == null ? FlowXML.xmlHeader() + FlowXML.xmlFooter() : data, tab++) + "</p>");
					out.println("<p>Data:<br/>");
				}
				out.println("<p>" + HTMLTool.textareaInput(form, "data", 100, 15, data == null && "IMPORTXML".equals(service) ? FlowXML.xmlHeader() + FlowXML.xmlFooter() : data, tab++) + "</p>");
			}
			// Export services only need the name of the business object, which doPost reads from
			// the object parameter.
			if ("EXPORTXML".equals(service) || "EXPORTJSON".equals(service) || "EXPORTCSV".equals(service) || "EXPORTZIP".equals(service)) {
				out.println("<h2>Business object:</h2>");
				out.println("<p>Name:<br/>");
				out.println(HTMLTool.textInput(form, "object", 50, params.getParameter("object"), tab++) + "</p>");
			}

			out.println(HTMLTool.submit(form, "ok", "OK", null, null, tab++));
			out.println(HTMLTool.closeForm(form));
		} catch (Exception e) {
			if (out != null) {
				out.println("<p class=\"ui_error\">Error: " + e.getMessage() + "</p>");
				out.println("<!--");
				e.printStackTrace(out);
				out.println("-->");
			}
		} finally {
			// Closes the wrapper div and page whenever the writer was opened, including after an
			// error, so the page markup stays balanced.
			if (out != null) {
				out.println("</div>");
				out.println(HTMLTool.closePage());
			}
			// Runs on every exit path, including the 404 return; params is still null if building
			// ServletParameters failed.
			Application.monitoring(params);
		}
	}

	// Maps ok to 200 and not ok to 202, so the status stays 2xx either way and the body text, OK
	// or an ERROR: prefix, carries the outcome.
	private void sendResponse(HttpServletRequest request, HttpServletResponse response, String res, boolean wrapInXML, boolean ok) throws IOException {
		sendResponse(request, response, res, wrapInXML, ok ? HttpServletResponse.SC_OK : HttpServletResponse.SC_ACCEPTED);
	}

	// Sets the headers and status before getting the writer, since they cannot change once the
	// body is committed. With wrapInXML the text goes into FlowXML's result element between the
	// XML header and footer; otherwise it is written as plain text followed by a line break.
	private void sendResponse(HttpServletRequest request, HttpServletResponse response, String res, boolean wrapInXML, int status) throws IOException {
		// Send response depending on the expected ouput format
		if (wrapInXML) {
			ServletTool.setHTTPHeadersForXML(request, response);
			response.setStatus(status);
			response.setHeader("X-Lanvono-SessionID", request.getSession().getId());
			PrintWriter out = response.getWriter();
			out.println(FlowXML.xmlHeader());
			out.println(FlowXML.result(res));
			out.println(FlowXML.xmlFooter());
		} else {
			ServletTool.setHTTPHeadersForTXT(request, response);
			response.setStatus(status);
			response.setHeader("X-Lanvono-SessionID", request.getSession().getId());
			response.getWriter().println(res);
		}		
	}

	// Runs a single service per request while holding a lock on the session. wrapInXML and
	// xmlExport are declared outside the try so that the catch blocks can format their error reply
	// in the same way the service branch would have.
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		ServletParameters params = null;

		boolean wrapInXML = false;
		boolean xmlExport = false;

		Grant g = null;
		try {
			params = new ServletParameters(request, response);
			AppLog.debug(getClass(), "doPost", params.toString());

			// The switch is read from the system admin grant here, while doGet reads it from
			// SystemParameters.
			if (!Grant.getSystemAdmin().isIOInterfaceEnable()) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}

			// The session is both the store for the cached grant and the lock below, so posts that
			// receive the same session object run one after another.
			HttpSession session = request.getSession(true);

			// Synchronize session against other i/o
			synchronized (session) {
				// Get expected output format
				String output = params.getParameter("output");
				// Only an output value of xml, in any case, selects the XML envelope; any other
				// value, or none, gives plain text.
				wrapInXML = output != null && "xml".equalsIgnoreCase(output);

				// Get service
				String service = getService(params);

				// One Integration instance handles both authentication and the service call for
				// this request.
				Integration io = new Integration();
				// A non-empty API authorization header takes precedence over the session and over
				// password checks, and the grant it yields is not cached in the session.
				if (!Tool.isEmpty(request.getHeader("X-Lanvono-Authorization"))) {
					// API Authentication
					g = ServletTool.getAPIGrant(request, response);
					AppLog.info(getClass(), "doPost", "Using API grant", g);
				} else {
					// Simple Authentication
					g = (Grant) session.getAttribute(GRANT_ATTRIBUTE_NAME);
					// Credentials are checked only while the session holds no grant; after one is
					// stored, later posts in the session reuse it without rechecking.
					if (g == null) {
						String auth = request.getHeader("Authorization");
						if (auth != null) {
							// Strips the Basic prefix and decodes the rest; for example, the
							// encoding of "ann:pw" yields login ann and password pw. A decoded
							// value without a colon is dropped, so both getters fall back to
							// request parameters.
							auth = Base64Tool.decodeString(auth.replaceFirst("^Basic ", ""));
							if (auth.indexOf(':') == -1) auth = null;
						}
						String login = getLogin(params, auth);
						String pwd = getPassword(params, auth);
						g = io.authenticate(login, pwd, 5);
						// Fallback to default password for module import
						if (g == null && !Globals.getDefaultPassword().equals(pwd) && "IMPORTMODULE".equals(service)) {
							// Only for module import, a failed login is retried with the
							// configured default password, unless that password was the one just
							// tried.
							g = io.authenticate(login, Globals.getDefaultPassword(), 5);
						}
						// Thrown as GrantException so the handler below answers 401 rather than
						// 500, and nothing is stored in the session when it fails.
						if (g == null) throw new GrantException("Authentication failure for user " + login);
						session.setAttribute(GRANT_ATTRIBUTE_NAME, g);
					}
					AppLog.info(getClass(), "doPost", "Using I/O grant", g);
				}

				// Other parameters
				String param = params.getParameter("param");
				Parameters.DocParam file = params.getDocument("file");
				String url = params.getParameter("url");
				boolean log = params.getBooleanParameter("log");
				// Each import branch below decides for itself whether an upload or a URL may
				// replace this inline content.
				String data = getData(params);

				// Execute service
				if ("IMPORTXML".equalsIgnoreCase(service)) { 
					// When param is set, it is the only entry passed to the XML import; otherwise
					// the map stays null.
					Map<String, String> p = null;
					if (!Tool.isEmpty(param)) {
						p = new HashMap<String, String>();
						p.put("param", param);
					}
					// For XML the sources are tried in this order: inline data, then the upload
					// decoded with the platform encoding, then the URL content. Each step runs
					// only when the earlier steps left data empty.
					if (Tool.isEmpty(data) && file != null && !Tool.isEmpty(file.data)) data = new String(file.data, Globals.getPlatformEncoding());
					if (Tool.isEmpty(data) && !Tool.isEmpty(url)) data = Tool.readUrl(url);
					// path names the source for the log and the origin, taking the file path
					// first, then the URL, then an empty string. It is appended directly after the
					// origin prefix with no separator.
					String path = (file != null && file.path != null) ? file.path : (! Tool.isEmpty(url) ? url : "");							
					AppLog.info(getClass(), "doPost", "I/O service " + service + " path=" + path + "...", g);
					// Empty input gets a WARN reply with status 200 and no import is attempted.
					if (Tool.isEmpty(data)) {
						AppLog.warning(getClass(), "doPost", "Empty data", null, g);
						sendResponse(request, response, "WARN: Empty data", wrapInXML, true);
						return;
					}
					String origin = "I/O XML import" + path;
					Message m = io.importXML(g, data, origin, p);
					boolean ok = m.isOk();
					// With log=true the import's result log is returned whatever the outcome;
					// otherwise the reply is a bare OK or the error text.
					String res = log ? m.getResultLog() : (ok ? "OK" : "ERROR: " + m.getError());
					sendResponse(request, response, res, wrapInXML, ok);
				} else if ("IMPORTCSV".equals(service)) {
					// Unlike the XML and JSON imports, an upload here replaces inline data even
					// when data was sent, and the URL is read only when both are empty.
					if (file != null && !Tool.isEmpty(file.data)) data = new String(file.data, Globals.getPlatformEncoding());
					if (Tool.isEmpty(data) && !Tool.isEmpty(url)) data = Tool.readUrl(url);
					String path = (file != null && file.path != null) ? file.path : (! Tool.isEmpty(url) ? url : "");							
					AppLog.info(getClass(), "doPost", "I/O service " + service + " path=" + path + "...", g);
					if (Tool.isEmpty(data)) {
						AppLog.warning(getClass(), "doPost", "Empty data", null, g);
						sendResponse(request, response, "WARN: Empty data", wrapInXML, true);
						return;
					}
					String origin = "I/O CSV import" + path;
					HashMap<String, Object> p = new HashMap<String, Object>();
					// Separator and quote are passed only when they were sent, under upper-case
					// keys.
					if(params.has("separator")) p.put("SEPARATOR", params.getParameter("separator"));
					if(params.has("quote"))  p.put("QUOTE", params.getParameter("quote"));
					// The target business object comes from the object parameter and is passed as
					// sent, with no emptiness check.
					Message m = io.importCSV(g, params.getParameter("object"), data, origin, p);
					boolean ok = m.isOk();
					String res = log ? m.getResultLog() : (ok ? "OK" : "ERROR: " + m.getError());
					sendResponse(request, response, res, wrapInXML, ok);
				} else if ("IMPORTJSON".equals(service)) {
					if (Tool.isEmpty(data) && file != null && !Tool.isEmpty(file.data)) data = new String(file.data, Globals.getPlatformEncoding());
					if (Tool.isEmpty(data) && !Tool.isEmpty(url)) data = Tool.readUrl(url);
					String path = (file != null && file.path != null) ? file.path : (! Tool.isEmpty(url) ? url : "");							
					AppLog.info(getClass(), "doPost", "I/O service " + service + " path=" + path + "...", g);
					if (Tool.isEmpty(data)) {
						AppLog.warning(getClass(), "doPost", "Empty data", null, g);
						sendResponse(request, response, "WARN: Empty data", wrapInXML, true);
						return;
					}
					String origin = "I/O JSON import" + path;
					// Same source order as XML; the JSON import receives no options map.
					Message m = io.importJSON(g, data, origin, null);
					boolean ok = m.isOk();
					String res = log ? m.getResultLog() : (ok ? "OK" : "ERROR: " + m.getError());
					sendResponse(request, response, res, wrapInXML, ok);
				} else if ("IMPORTADP".equals(service)) {
					// A file is handed on as its bytes: binary formats (XLS, XLSX) go through unchanged
					byte[] b = !Tool.isEmpty(data) ? data.getBytes(Globals.getPlatformEncoding()) : file != null && !Tool.isEmpty(file.data) ? file.data : null;
					// Inline text is turned back into bytes with the platform encoding and takes
					// precedence over the upload; the URL is read only when both give nothing.
					if (Tool.isEmpty(b) && !Tool.isEmpty(url)) b = Tool.readUrlAsByteArray(url, true);
					String path = (file != null && file.path != null) ? file.path : (! Tool.isEmpty(url) ? url : "");							
					AppLog.info(getClass(), "doPost", "I/O service " + service + " path=" + path + "...", g);
					if (Tool.isEmpty(b)) {
						AppLog.warning(getClass(), "doPost", "Empty data", null, g);
						sendResponse(request, response, "WARN: Empty data", wrapInXML, true);
						return;
					}
					String origin = "I/O ADP import" + path;
					// The adapter definition comes from the adapter field, and the content is
					// handed over as a stream over the bytes.
					Message m = io.importADP(g, params.getParameter("adapter"), new ByteArrayInputStream(b), origin, null);
					boolean ok = m.isOk();
					// In log mode the adapter log is placed before the result log.
					String res = log ? m.getAdapterLog() + m.getResultLog() :  (ok ? "OK" : "ERROR: " + m.getError());
					sendResponse(request, response, res, wrapInXML, ok);
				} else if ("IMPORTZIP".equals(service)) {
					// Same source order as IMPORTADP: inline text as bytes first, then the upload,
					// then the URL.
					byte[] b = null;
					if (!Tool.isEmpty(data)) {
						b = data.getBytes(Globals.getPlatformEncoding());
					} else if (file != null && !Tool.isEmpty(file.data)) {
						b = file.data;
					}
					if (Tool.isEmpty(b) && !Tool.isEmpty(url)) b = Tool.readUrlAsByteArray(url, true);
					String path = (file != null && file.path != null) ? file.path : (! Tool.isEmpty(url) ? url : "");							
					AppLog.info(getClass(), "doPost", "I/O service " + service + " path=" + path + "...", g);
					if (Tool.isEmpty(b)) {
						AppLog.warning(getClass(), "doPost", "Empty data", null, g);
						sendResponse(request, response, "WARN: Empty data", wrapInXML, true);
						return;
					}
					String origin = "I/O ZIP import" + path;
					Message m = io.importZIP(g, b, origin, null);
					boolean ok = m.isOk();
					String res = log ? m.getResultLog() : (ok ? "OK" : "ERROR: " + m.getError());
					sendResponse(request, response, res, wrapInXML, ok);
				} else if ("IMPORTMODULE".equals(service)) {
					byte[] b = null;
					if (!Tool.isEmpty(data)) {
						b = data.getBytes(Globals.getPlatformEncoding());
					} else if (file != null && !Tool.isEmpty(file.data)) {
						b = file.data;
					}
					if (Tool.isEmpty(b) && !Tool.isEmpty(url)) b = Tool.readUrlAsByteArray(url);
					// The empty-content check runs before module and version are checked, so a
					// post without content gets a WARN reply even when those are missing.
					if (Tool.isEmpty(b)) {
						AppLog.warning(getClass(), "doPost", "Empty data", null, g);
						sendResponse(request, response, "WARN: Empty data", wrapInXML, true);
						return;
					}				
					String module = params.getParameter("module");
					if (Tool.isEmpty(module)) throw new Exception("Missing module name");
					String version = params.getParameter("version");
					if (Tool.isEmpty(version)) throw new Exception("Missing module version");
					String d = params.getParameter("diff");
					// A missing diff parameter means true; any value that is sent goes through
					// Tool.isTrue, so diff=false switches diff mode off.
					boolean diff = d == null || Tool.isTrue(d);  // true by default
					boolean zip = params.getBooleanParameter("zip");
					
					String path = (file != null && file.path != null) ? file.path : (! Tool.isEmpty(url) ? url : "");							
					AppLog.info(getClass(), "doPost", "I/O service " + service + " module=" + module + " version=" + version + " diff=" + diff + " path=" + path + "...", g);
					// zip chooses between the module ZIP and module XML imports, and both receive
					// the same bytes as a stream.
					Message m = zip ? io.importModuleZIP(g, module, version, new ByteArrayInputStream(b), diff) : io.importModuleXML(g, module, version, new ByteArrayInputStream(b), diff);
					boolean ok = m.isOk();
					String res = log ? m.getResultLog() :  (ok ? "OK" : "ERROR: " + m.getError());
					sendResponse(request, response, res, wrapInXML, ok);
				} else if ("DELETEMODULE".equals(service)) {
					String module = params.getParameter("module");
					if (Tool.isEmpty(module)) throw new Exception("Missing module name");
					AppLog.info(getClass(), "doPost", "I/O service " + service + " module=" + module + "...", g);
					Message m = io.deleteModule(g, module);
					boolean ok = m.isOk();
					// Deletion ignores the log flag and replies only with OK or the error.
					String res = ok ?  "OK" : "ERROR: " + m.getError();
					sendResponse(request, response, res, wrapInXML, ok);
				} else if ("EXPORTXML".equals(service) || "EXPORTZIP".equals(service)) {
					String object = params.getParameter("object");
					if (Tool.isEmpty(object)) throw new Exception("Missing object name");
					// EXPORTZIP and EXPORTXML share exportObject and differ only in this flag.
					boolean zip = "EXPORTZIP".equals(service);
					AppLog.info(getClass(), "doPost", "I/O service " + service + " object=" + object + " zip=" + zip + "...", g);
					Message m = io.exportObject(g, object, zip);
					boolean ok = m.isOk();
					// On success the content is written directly with its own headers and the
					// default status rather than through sendResponse, so the output parameter has
					// no effect on it.
					if (ok) {
						if (zip) {
							ServletTool.setHTTPHeadersForZIP(request, response);
							response.setHeader("X-Lanvono-SessionID", request.getSession().getId());
							// The try-with-resources closes the stream around the result ZIP once
							// it has been copied to the response, including when the copy fails.
							try (FileTool.DeleteOnCloseInputStream z = new FileTool.DeleteOnCloseInputStream(m.getResultZIP())) {
								z.transferTo(response.getOutputStream());
							}
						} else {
							ServletTool.setHTTPHeadersForXML(request, response);
							response.setHeader("X-Lanvono-SessionID", request.getSession().getId());
							response.getWriter().println(m.getResultXML().toString());
						}
					} else {
						// xmlExport is set just before the error reply; if sendResponse then
						// throws, the catch below places the message inside an XML comment.
						xmlExport = true;
						sendResponse(request, response, "ERROR: " + m.getError(), wrapInXML, false);
					}
				} else if ("EXPORTCSV".equals(service) || "EXPORTJSON".equals(service)) {
					boolean csv = "EXPORTCSV".equals(service);
					String object = params.getParameter("object");
					if (Tool.isEmpty(object)) throw new Exception("Missing object name");
					AppLog.info(getClass(), "doPost", "I/O service " + service + " object=" + object + "...", g);
					Map<String,Object> p = new HashMap<String,Object>();
					p.put("OBJECT_NAME", object);
					// CSV and JSON export go through the generic process call with the service
					// name, no input stream and the object name under OBJECT_NAME, plus a label
					// string.
					Message m = io.process(g, service, (InputStream)null, p, (csv ? "CSV" : "JSON") + " export thru I/O");
					if(m.isOk()) {
						if(csv)
							ServletTool.setHTTPHeadersForCSV(request, response);
						else
							ServletTool.setHTTPHeadersForJSON(request, response);
						response.setHeader("X-Lanvono-SessionID", request.getSession().getId());
						// The result data is printed as the body under CSV or JSON headers, and
						// the output parameter is ignored.
						response.getWriter().println(m.getResultData());
					} else {
						sendResponse(request, response, "ERROR: " + m.getError(), wrapInXML, false);
					}
				} else if ("EXPORTMODULE".equals(service)) {
					String module = params.getParameter("module");
					if (Tool.isEmpty(module)) throw new Exception("Missing module name");
					boolean zip = params.getBooleanParameter("zip");
					// exportModule receives the negation of excludetimestamps, so it gets true
					// unless excludetimestamps=true was sent.
					boolean excl = params.getBooleanParameter("excludetimestamps");
					boolean docs = params.getBooleanParameter("inlinedocs");
					boolean hist = params.getBooleanParameter("historize");
					AppLog.info(getClass(), "doPost", "I/O service " + service + " module=" + module + " zip=" + zip + " excl=" + excl + " docs=" + docs + " hist=" + hist + "...", g);
					Message m = io.exportModule(g, module, zip, !excl, docs, hist);
					if (m.isOk()) {
						if (zip) {
							ServletTool.setHTTPHeadersForZIP(request, response);
							response.setHeader("X-Lanvono-SessionID", request.getSession().getId());
							try (FileTool.DeleteOnCloseInputStream z = new FileTool.DeleteOnCloseInputStream(m.getResultZIP())) {
								z.transferTo(response.getOutputStream());
							}
						} else {
							ServletTool.setHTTPHeadersForXML(request, response);
							response.setHeader("X-Lanvono-SessionID", request.getSession().getId());
							// Same reply pattern as the object export: stream the ZIP or print the
							// XML on success, otherwise send the error through sendResponse.
							response.getWriter().println(m.getResultXML().toString());
						}
					} else {
						xmlExport = true;
						sendResponse(request, response, "ERROR: " + m.getError(), wrapInXML, false);
					}
				} else if ("EXPORTMODULEDATA".equals(service)) {
					String module = params.getParameter("module");
					if (Tool.isEmpty(module)) throw new Exception("Missing module name");
					boolean zip = params.getBooleanParameter("zip");
					AppLog.info(getClass(), "doPost", "I/O service " + service + " module=" + module + " zip=" + zip, g);
					Message m = io.exportModuleData(g, module, zip, false);
					if (m.isOk()) {
						if (zip) {
							ServletTool.setHTTPHeadersForZIP(request, response);
							response.setHeader("X-Lanvono-SessionID", request.getSession().getId());
							try (FileTool.DeleteOnCloseInputStream z = new FileTool.DeleteOnCloseInputStream(m.getResultZIP())) {
								z.transferTo(response.getOutputStream());
							}
						} else {
							ServletTool.setHTTPHeadersForXML(request, response);
							response.setHeader("X-Lanvono-SessionID", request.getSession().getId());
							response.getWriter().println(m.getResultXML().toString());
						}
					} else {
						xmlExport = true;
						sendResponse(request, response, "ERROR: " + m.getError(), wrapInXML, false);
					}
				} else if ("COMMITMODULE".equals(service)) {
					String module = params.getParameter("module");
					if (Tool.isEmpty(module)) throw new Exception("Missing module name");
					String message = params.getParameter("message");
					AppLog.info(getClass(), "doPost", "I/O service " + service + " module=" + module + "...", g);
					Message m = io.commitModule(g, module, message);
					if (m.isOk()) {
						// On success a commit replies with its result log regardless of the log
						// flag.
						sendResponse(request, response, m.getResultLog(), wrapInXML, true);
					} else {
						sendResponse(request, response, "ERROR: " + m.getError(), wrapInXML, false);
					}
				} else if ("SQLSCRIPT".equals(service)) {
					// As with CSV, an upload replaces inline data, and scripts have no URL source.
					if (file != null && !Tool.isEmpty(file.data)) data = new String(file.data, Globals.getPlatformEncoding());
					if (Tool.isEmpty(data)) {
						AppLog.warning(getClass(), "doPost", "Empty data", null, g);
						sendResponse(request, response, "WARN: Empty data", wrapInXML, true);
						return;
					}
					// Here path already carries a ": " prefix, unlike the paths in the import
					// branches.
					String path = (file != null && file.path != null ) ? ": " + file.path: "";
					AppLog.info(getClass(), "doPost", "I/O service " + service + path + "...", g);
					String origin = "I/O SQL script" + path;
					// The target data source is taken from the datasource parameter and passed as
					// sent.
					Message m = io.runSQLScript(g, params.getParameter("datasource"), data, origin, null);
					boolean ok = m.isOk();
					String res = log ? m.getAdapterLog() + m.getResultLog() : (ok ? "OK" : "ERROR: " + m.getError());
					sendResponse(request, response, res, wrapInXML, ok);
				} else if ("BUILDINDEX".equals(service)) {
					// param also serves as the reset flag: an empty value means true, otherwise
					// Tool.isTrue decides, so param=false passes reset=false to indexation.
					boolean reset = Tool.isEmpty(param) ? true : Tool.isTrue(param);
					AppLog.info(getClass(), "doPost", "I/O service " + service + " reset=" + reset + "...", g);
					io.indexation(g, reset);
					sendResponse(request, response, "OK", wrapInXML, true);
				} else if ("FEEDBACK".equals(service)) {
					sendResponse(request, response, FeedbackServlet.save(g, params, false), wrapInXML, true);
				} else if ("CLEARCACHE".equals(service)) {
					// logout and notify default to true and precompile to false; precompile is
					// passed on as 1 or 0.
					boolean logout = params.getBooleanParameter("logout", true);
					boolean notify = params.getBooleanParameter("notify", true);
					boolean preCompile = params.getBooleanParameter("precompile", false);
					String who = params.getParameter("who");
					if (Tool.isEmpty(who)) {
						AppLog.info(getClass(), "doPost", "I/O service " + service + " logout=" + logout + " notify=" + notify + " precompile=" + preCompile + "...", g);
						// Without who, the whole cache is cleared and the grant used by this
						// request is then destroyed.
						io.clearCache(g, logout, notify, preCompile ? 1 : 0);
						g.destroy();
					} else {
						AppLog.info(getClass(), "doPost", "I/O service " + service + " logout=" + logout + " notify=" + notify + " who=" + who + "...", g);
						// With who, only the cache of that user is cleared, and the caller's grant
						// is kept.
						io.clearUserCache(g, who, logout, notify);
					}
					sendResponse(request, response, "OK", wrapInXML, true);
				} else if ("COUNTSESSIONS".equals(service)) {
					boolean unique = params.getBooleanParameter("uniq", true);
					String who = params.getParameter("who");
					// uniq defaults to true and who may be null; the count is sent back as the
					// reply text.
					int count = Platform.countSessions(true, who, unique);
					AppLog.info(getClass(), "doPost", "I/O service " + service + " uniq=" + unique + (who != null ? " who=" + who : "") + " : count=" + count, g);
					sendResponse(request, response, Integer.toString(count), wrapInXML, true);
				} else if ("RESTARTCRON".equals(service)) {
					boolean notify = params.getBooleanParameter("notify", true);
					AppLog.info(getClass(), "doPost", "I/O service " + service + " notify=" + notify + "...", g);
					// This restart does not take the grant, so any authenticated caller reaches
					// it.
					SystemTool.restartCron(false, notify);
					sendResponse(request, response, "OK", wrapInXML, true);
				} else if ("PURGELOGS".equals(service)) {
					AppLog.info(getClass(), "doPost", "I/O service " + service + "...", g);
					// Each purge service logs, calls the matching Integration method with the
					// grant and replies OK; any exception it throws goes to the 500 handler.
					io.purgeLogs(g);
					sendResponse(request, response, "OK", wrapInXML, true);
				} else if ("PURGEJOBS".equals(service)) {
					AppLog.info(getClass(), "doPost", "I/O service " + service + "...", g);
					io.purgeJobs(g);
					sendResponse(request, response, "OK", wrapInXML, true);
				} else if ("PURGESUPERVISIONS".equals(service)) {
					AppLog.info(getClass(), "doPost", "I/O service " + service + "...", g);
					io.purgeSupervisions(g);
					sendResponse(request, response, "OK", wrapInXML, true);
				} else if ("PURGERECYCLEBIN".equals(service)) {
					AppLog.info(getClass(), "doPost", "I/O service " + service + "...", g);
					io.purgeRecycleBin(g);
					sendResponse(request, response, "OK", wrapInXML, true);
				} else if ("PURGEEXPORTS".equals(service)) {
					AppLog.info(getClass(), "doPost", "I/O service " + service + "...", g);
					io.purgeExports(g);
					sendResponse(request, response, "OK", wrapInXML, true);
				} else if ("PURGETEMPFILES".equals(service)) {
					AppLog.info(getClass(), "doPost", "I/O service " + service + "...", g);
					io.purgeTempFiles(g);
					sendResponse(request, response, "OK", wrapInXML, true);
				}  else if ("SYNCDOCS".equals(service)) {
					AppLog.info(getClass(), "doPost", "I/O service " + service + "...", g);
					// The synchronization result string becomes the reply body as it is returned.
					sendResponse(request, response, io.synchronizeDocs(g), wrapInXML, true);
				} else {
					// Unknown names get a 400 reply that echoes the upper-cased name.
					sendResponse(request, response, "Unknown service " + service, wrapInXML, HttpServletResponse.SC_BAD_REQUEST);
				}
			}
		}
		catch (GrantException e) {
			// Authentication and grant failures answer 401, and the message is wrapped in an XML
			// comment only when an export error reply was already under way.
			AppLog.error(IOServlet.class, "doPost", e.getMessage(), null, null);
			String err = xmlExport ? "<!-- " + e.getMessage() + " -->" : e.getMessage();
			sendResponse(request, response, err, wrapInXML, HttpServletResponse.SC_UNAUTHORIZED);
		} catch (Exception e) {
			// Any other failure, including a missing module or object name, answers 500 with the
			// exception message.
			AppLog.error(IOServlet.class, "doPost", e.getMessage(), null, null);
			String err = xmlExport ? "<!-- " + e.getMessage() + " -->" : e.getMessage();
			sendResponse(request, response, err, wrapInXML, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} finally {
			// Runs on every exit path, including the early 404 and WARN returns.
			Application.monitoring(params);
		}
	}
}
