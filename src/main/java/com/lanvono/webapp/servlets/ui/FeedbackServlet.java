/*
 * Serves the feedback screen: a request without a known action gets a title and the form markup,
 * while the client script calls back with action=infos for a JSON summary of user, application,
 * platform, server, Java and OS details, and with action=send or action=save to record a feedback.
 * Saving fills a temporary Feedback object from request parameters or live environment values
 * under a lock on that object, then stores it locally with access briefly widened. Sending posts
 * the same fields and screenshot as multipart data to a parent I/O service when FEEDBACK_URL is an
 * http address, and saves locally otherwise. Send and save both answer with a one-key JSON object.
 */
package com.lanvono.webapp.servlets.ui;

import com.lanvono.util.AppLog;
import com.lanvono.util.DocumentDB;
import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.Message;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.Base64Tool;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.util.tools.HTTPTool;
import com.lanvono.util.tools.JSONTool;
import com.lanvono.util.tools.Parameters;
import com.lanvono.webapp.servlets.AbstractServlet;
import com.lanvono.webapp.tools.ServletParameters;
import com.lanvono.webapp.tools.ServletTool;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Feedback servlet */
@WebServlet(name="Feedback", urlPatterns={"/ui/feedback"})
public class FeedbackServlet extends AbstractServlet {
	private static final long serialVersionUID = 1L;

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			ServletParameters params = new ServletParameters(request, response);
			Grant g = ServletTool.getGrant(request, response);
			ServletTool.setHTTPHeaders(request, response);
			PrintWriter out = response.getWriter();

			// Access is checked before any action, so infos, send and save all need the grant to
			// reach the Feedback object; denial answers 403 and writes nothing.
			if (!g.accessObject("Feedback")) {
				response.sendError(HttpServletResponse.SC_FORBIDDEN);
				return;
			}

			// The action comes from the raw request, and a missing or unknown action falls through
			// to the form.
			String action = request.getParameter("action");

			if ("infos".equals(action))  {
				out.println(getServerInfos(g));
				return;
			}

			if ("send".equals(action)) {
				out.println(send(g, params));
				return;
			}

			// With dflt true, any field the client leaves out is filled from the grant or the
			// environment.
			if ("save".equals(action)) {
				out.println(save(g, params, true));
				return;
			}

			out.println(HTMLTool.title(g, g.T("FEEDBACK"), "message", null, null, null));
			out.println(display(g));
		} catch (Exception e) {
			// Log and send text error (no HTML)
			AppLog.error(getClass(), "doGet", e.getMessage(), e, null);
			// The inherited send overload, not the private send(Grant, ...) below, answers in
			// plain text with status 500.
			send(request, response, "text/plain", e.getMessage(), HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// POST runs the same dispatch as GET, which is how multipart sends that carry a screenshot
		// reach it.
		doGet(request, response);
	}

	// Builds the form markup. The buttons call Lanvono.Feedback functions, and every translated
	// label and the user email pass through Tool.toHTML.
	private static String display(Grant g) {
		StringBuilder html = new StringBuilder();

		// User part
		html.append("<div class=\"fbk\">");
		html.append("<div class=\"fbkusr\">");
			html.append("<table>");
				html.append("<tr>");
					html.append("<td>").append(Tool.toHTML(g.T("FBK_EMAIL"))).append("</td>");
					html.append("<td><input type=\"text\" name=\"email\" value=\"").append(Tool.toHTML(g.getEmail())).append("\"size=\"50\"></td>");
					html.append("<td rowspan=\"3\"><textarea rows=\"7\" cols=\"60\" name=\"context\" class=\"readonly\" readonly=\"readonly\"></textarea></td>");
				html.append("</tr>");
				html.append("<tr><td>");
					// The radio values Q, R, D and F become fbk_type; Q is checked here and is
					// also the default type in setValues.
					html.append("<input type=\"radio\" name=\"type\" value=\"Q\" checked>").append(Tool.toHTML(g.T("FBK_QUESTION"))).append("<br/>");
					html.append("<input type=\"radio\" name=\"type\" value=\"R\">").append(Tool.toHTML(g.T("FBK_CHANGE"))).append("<br/>");
					html.append("<input type=\"radio\" name=\"type\" value=\"D\">").append(Tool.toHTML(g.T("FBK_DEFECT"))).append("<br/>");
					html.append("<input type=\"radio\" name=\"type\" value=\"F\">").append(Tool.toHTML(g.T("FBK_FATAL"))).append("<br/>");
				html.append("</td><td>");
					html.append("<textarea rows=\"5\" cols=\"70\" name=\"desc\"></textarea>");
				html.append("</td></tr>");
			html.append("</table>");
		html.append("</div>");

		// Info part
		html.append("<div class=\"fbkinfo\">");
		html.append("</div>");
		html.append("</div>");

		// Toolbar 1 (action buttons)
		html.append("<div class=\"fbkbtn\" id=\"fbkbar1\">");
		html.append("<ul>");
		html.append("<li><input type=\"button\" class=\"buttonaction\" onclick=\"Lanvono.Feedback.send()\" value=\"").append(Tool.toHTML(g.T("SEND"))).append("\"/></li>");
		html.append("<li><input type=\"button\" class=\"button\" onclick=\"Lanvono.Feedback.close()\" value=\"").append(Tool.toHTML(g.T("CANCEL"))).append("\"/></li>");
		html.append("</ul>");
		html.append("</div>");

		// Toolbar 2 (action buttons)
		html.append("<div class=\"fbkbtn fbkbtr\" id=\"fbkbar2\">");
		html.append("<ul>");
		html.append("<li><input type=\"button\" class=\"button\" id=\"fbkcrop\" onclick=\"Lanvono.Feedback.crop()\" value=\"").append(Tool.toHTML(g.T("FBK_CROP"))).append("\"/></li>");
		html.append("<li><input type=\"button\" class=\"button\" id=\"fbklight\" onclick=\"Lanvono.Feedback.light()\" value=\"").append(Tool.toHTML(g.T("FBK_HIGHLIGHT"))).append("\"/></li>");
		html.append("<li><input type=\"button\" class=\"button\" id=\"fbkmask\" onclick=\"Lanvono.Feedback.mask()\" value=\"").append(Tool.toHTML(g.T("FBK_MASK"))).append("\"/></li>");
		html.append("<li><input type=\"button\" class=\"button\" id=\"fbkreset\" onclick=\"Lanvono.Feedback.reset()\" value=\"").append(Tool.toHTML(g.T("RESET"))).append("\"/></li>");
		html.append("<li><input type=\"button\" class=\"button\" id=\"fbkhide\" onclick=\"Lanvono.Feedback.hide()\" value=\"").append(Tool.toHTML(g.T("FBK_HIDE_SCREEN"))).append("\"/></li>");
		html.append("</ul>");
		html.append("</div>");

		// Form for screenshot
		html.append("<canvas id=\"sc_work\" style=\"border: dashed 1px #606060; margin: 5px; cursor: crosshair;\"></canvas>");
		html.append("<div id=\"fbkpaste\" contenteditable=\"true\" style=\"display: none; position: relative; left: 5px; padding: 10px;\">").append(Tool.toHTML(g.T("FBK_PASTE"))).append("</div>");
		html.append("<img id=\"sc_origin\" src=\"\" style=\"display: none;\" />");
		html.append("<canvas id=\"sc_final\" style=\"display: none;\"></canvas>");

		return html.toString();
	}

	// Each block's first pair has no leading comma and every later pair brings its own. Skipping
	// the dbdriver pair when the database metadata fails therefore still leaves valid JSON.
	private static String getServerInfos(Grant g) {
		StringBuilder json = new StringBuilder();

		json.append("{\"user\": {");
		json.append(JSONTool.jsonStringDeclaration("login", g.getLogin()));
		json.append(","+JSONTool.jsonStringDeclaration("email", g.getEmail()));
		json.append(","+JSONTool.jsonStringDeclaration("lang", g.getLang()));
		json.append(","+JSONTool.jsonStringDeclaration("resp", g.getRespList()));
		json.append("},\"app\": {");
		json.append(JSONTool.jsonStringDeclaration("name", Globals.getApplicationName()));
		json.append(","+JSONTool.jsonStringDeclaration("version", g.getVersion()));
		json.append("},\"platform\": {");
		json.append(JSONTool.jsonStringDeclaration("name", Globals.getPlatformName()));
		// Version and patch level are joined with a dot, so a version of 5.2 with patch level 7
		// gives "5.2.7".
		json.append(","+JSONTool.jsonStringDeclaration("version", Globals.getPlatformVersion()+"."+Globals.getPlatformPatchLevel()));
		String rev = Globals.getPlatformRevision();
		// Build date and time are joined by a space, and the " (revision X)" suffix is added only
		// when the revision is not empty.
		json.append(","+JSONTool.jsonStringDeclaration("build", Globals.getPlatformBuildDate()+" "+Globals.getPlatformBuildTime() + (!Tool.isEmpty(rev) ? " (revision "+rev+")" : "")));
		json.append(","+JSONTool.jsonStringDeclaration("encoding", Globals.getPlatformEncoding()));
		json.append("},\"server\": {");
		json.append(JSONTool.jsonStringDeclaration("vendor", Globals.getServerVendor()));
		json.append(","+JSONTool.jsonStringDeclaration("version", Globals.getServerVersion()));
		try {
			json.append(","+JSONTool.jsonStringDeclaration("dbdriver", g.getDBMetaData(null).getDriverVersion()));
		} catch (Exception e) { /* ignore */ }
		json.append(","+JSONTool.jsonStringDeclaration("date", Tool.getCurrentDateTime()));
		json.append("},\"java\": {");
		json.append(JSONTool.jsonStringDeclaration("vendor", System.getProperty("java.vendor")));
		json.append(","+JSONTool.jsonStringDeclaration("version", System.getProperty("java.version")));
		json.append("},\"os\": {");
		json.append(JSONTool.jsonStringDeclaration("name", System.getProperty("os.name")));
		json.append(","+JSONTool.jsonStringDeclaration("version", System.getProperty("os.version")));
		json.append(","+JSONTool.jsonStringDeclaration("archi", System.getProperty("os.arch")));
		json.append("}}");

		return json.toString();
	}

	// The request parameter named after the field sets that field, and dflt is the fallback passed
	// along with it.
	private static void setValue(ObjectDB fbk, ServletParameters params, String name, String dflt) {
		fbk.setFieldValue(name, params.getParameter(name, dflt));
	}

	// Values are reset first so that nothing left from an earlier use of the temporary object
	// leaks into this record. With dflt false, only client values are used and absent ones are
	// passed as null.
	private static void setValues(Grant g, ServletParameters params, ObjectDB fbk, boolean dflt) throws Exception {
		// Initialize field values
		fbk.resetValues(true, ObjectField.DEFAULT_ROW_ID);

		// Get client values
		setValue(fbk, params, "fbk_date", dflt ? Tool.getCurrentDateTime() : null);
		setValue(fbk, params, "fbk_type", dflt ? "Q" : null);
		setValue(fbk, params, "fbk_desc", null);
		// User and responsibilities skip setValue: with dflt true they always come from the grant
		// and ignore any client value.
		fbk.setFieldValue("fbk_user", dflt ? g.getLogin() : params.getParameter("fbk_user", null));
		setValue(fbk, params, "fbk_lang", dflt ? g.getLang() : null);
		fbk.setFieldValue("fbk_resp", dflt ? g.getRespList() : params.getParameter("fbk_resp", null));
		setValue(fbk, params, "fbk_email", dflt ? g.getEmail() : null);
		try {
			// A failing user-agent lookup is swallowed and leaves the reset value.
			setValue(fbk, params, "fbk_user_agent", dflt ? g.getUserAgent() : null);
		} catch (Exception e) { /* ignore */ }
		setValue(fbk, params, "fbk_platform_name", dflt ? Globals.getPlatformName() : null);
		setValue(fbk, params, "fbk_platform_version", dflt ? Globals.getPlatformVersion()+"."+Globals.getPlatformPatchLevel() : null);
		String buildDate = Globals.getPlatformBuildDate();
		// A build date that Tool.isDate rejects is stored as an empty string.
		if (!Tool.isDate(buildDate))
			buildDate = "";
		setValue(fbk, params, "fbk_platform_build", dflt ? buildDate : null);
		setValue(fbk, params, "fbk_encoding", dflt ? Globals.getPlatformEncoding() : null);
		// The default is the application name with a leading "/"; send replaces it with the server
		// URL.
		setValue(fbk, params, "fbk_app_name", dflt ? "/"+Globals.getApplicationName() : null);
		setValue(fbk, params, "fbk_app_version", dflt ? g.getVersion() : null);
		setValue(fbk, params, "fbk_server_vendor", dflt ? Globals.getServerVendor() : null);
		setValue(fbk, params, "fbk_server_version", dflt ? Globals.getServerVersion() : null);
		try {
			setValue(fbk, params, "fbk_db_driver", dflt ? g.getDBMetaData(null).getDriverVersion() : null);
		} catch (Exception e) { /* ignore */ }
		setValue(fbk, params, "fbk_java_vendor", dflt ? System.getProperty("java.vendor") : null);
		setValue(fbk, params, "fbk_java_version", dflt ? System.getProperty("java.version") : null);
		setValue(fbk, params, "fbk_os_name", dflt ? System.getProperty("os.name") : null);
		setValue(fbk, params, "fbk_os_version", dflt ? System.getProperty("os.version") : null);
		setValue(fbk, params, "fbk_os_archi", dflt ? System.getProperty("os.arch") : null);

		// Decode base64 (raw or mapped to pseudo document)
		String screenParam = params.getParameter("screen");
		byte[] img = Tool.isEmpty(screenParam) ? null : Base64Tool.decode(screenParam);
		if (img == null) {
			Parameters.DocParam screenDoc = params.getDocument("screen");
			if (screenDoc != null)
				img = screenDoc.data;
		}
		if (!Tool.isEmpty(img))
			fbk.getField("fbk_screen_id").setDocument(fbk, "screenshot.png", img);
	}

	/**
	 * Save feedback.
	 * @param g Grant
	 * @param params Parameters
	 * @param dflt Auto get default values ?
	 * @return Response
	 */
	public static String save(Grant g, ServletParameters params, boolean dflt) {
		// Activate create, read and update accesses
		boolean[] crud = g.changeAccess("Feedback", true, true, true, false);

		// Load temporary object instance
		ObjectDB fbk = g.getTmpObject("Feedback");
		// Holding the object's lock stops another thread using the same instance from changing its
		// fields between setValues and save.
		synchronized(fbk) {
			try {
				setValues(g, params, fbk, dflt);
				String err = fbk.save();
				// A non-null save message fails only if Message.isError accepts it; other messages
				// still count as success.
				if (err != null && Message.isError(err)) {
					throw new Exception(err);
				}
			} catch (Exception e) {
				// A failure still uses the "msg" key, while send reports failures under "err".
				return "{"
				+JSONTool.jsonStringDeclaration("msg", g.T("FBK_SEND_KO")+": "+e.getMessage())
				+"}";
			} finally {
				// The access flags captured before the change are restored on both paths,
				// including the early return in the catch.
				g.changeAccess("Feedback", crud);
			}
			return "{"
			+JSONTool.jsonStringDeclaration("msg", g.T("FBK_SEND_OK"))
			+"}";
		}
	}

	private String send(Grant g, ServletParameters params) {
		// Get feedback URL (for parent use, may be suffixed by "/jsp/feedback" or "/")
		String url = g.getParameter("FEEDBACK_URL");

		// Without an http-prefixed FEEDBACK_URL, the feedback is saved locally with defaults.
		// Otherwise a trailing /jsp/feedback and then one trailing slash are stripped, so a base
		// ending in either becomes base/io?service=FEEDBACK.
		if (Tool.isEmpty(url) || !url.startsWith("http"))
			return save(g, params, true);

		// Call parent URL
		try {
			// Parent feedback I/O service URL
			url = url.replaceFirst("\\/jsp\\/feedback$", "").replaceFirst("\\/$", "") + "/io" + "?service=" + "FEEDBACK";

			// Create HTTP/HTTPS connection
			String user = g.getParameter("FEEDBACK_USER");
			String pwd = g.getParameter("FEEDBACK_PWD");
			// The timeout defaults to 0 and the proxy flag to false when they are not configured.
			int timeout = g.getIntParameter("FEEDBACK_TIMEOUT", 0);
			boolean proxy = g.getBooleanParameter("FEEDBACK_PROXY", false);
			HttpURLConnection conn = url.startsWith("https://") ?
				HTTPTool.initConnectionSSL(url, "POST", null, null, user, pwd, proxy, timeout)
			:
				HTTPTool.initConnection(url, "POST", null, null, user, pwd, proxy, timeout);

			// Send form
			ObjectDB fbk = g.getTmpObject("Feedback");
			synchronized(fbk) {
				setValues(g, params, fbk, true);
				// This server's URL overrides the "/name" default set by setValues.
				fbk.setFieldValue("fbk_app_name", g.getServerURL());

				// Both loops use the same filter, which leaves out technical fields and the
				// screenshot field. The count from the first pass therefore sizes the arrays that
				// the second pass fills.
				int n = 0;
				for (ObjectField f : fbk.getFields()) {
					if (!f.isTechnicalField() && !"fbk_screen_id".equals(f.getName()))
						n++;
				}
				int i = 0;
				String[] fields = new String[n];
				String[] values = new String[n];
				for (ObjectField f : fbk.getFields()) {
					if (!f.isTechnicalField() && !"fbk_screen_id".equals(f.getName())) {
						fields[i] = f.getName();
						values[i] = f.getValue();
						i++;
					}
				}
				// The image goes as a binary part named "screen", the same name setValues reads.
				// It is sent as an empty byte array when there is no document or no bytes.
				String[] dataFields = { "screen" };
				byte[][] data = new byte[1][];
				data[0] = new byte[0];
				DocumentDB dimg = fbk.getField("fbk_screen_id").getDocument();
				if( dimg != null ){
					byte[] img = fbk.getField("fbk_screen_id").getDocument().getBytes();
					if( img != null )
						data[0] = img;
				}

				AppLog.info(getClass(), "send", "Send feedback to "+url+" from "+fbk.getFieldValue("fbk_email"), g);

				// Any status other than 200 becomes an exception whose message is "(http N)", so a
				// 401 reply ends as the translated failure text followed by "(http 401)".
				int ret = HTTPTool.callMultipart(conn, fields, values, null, null, dataFields, data);
				if (ret != HttpServletResponse.SC_OK)
					throw new Exception("(http " + ret + ")");
			}
		} catch (Exception ex) {
			// Connection, encoding and status failures are all logged as warnings and returned
			// under "err".
			AppLog.warning(getClass(), "send", "Send feedback error", ex, g);
			return "{"
			+JSONTool.jsonStringDeclaration("err", g.T("FBK_SEND_KO")+" "+ex.getMessage())
			+"}";
		}

		return "{"
		+JSONTool.jsonStringDeclaration("msg", g.T("FBK_SEND_OK"))
		+"}";
	}
}
