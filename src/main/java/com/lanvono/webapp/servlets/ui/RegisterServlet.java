/*
 * Shows a self-registration form for new users and handles its submission. GET and POST both go
 * through doGet. doGet locks the public grant and briefly gives it create, read and update access
 * on User. When action is "register" it runs save, which fills the grant's main User object from
 * the request, validates it and registers the user. If save returns no message, the page gets a
 * script that closes the popup and shows a confirmation. Otherwise display builds the form again
 * from the same User object, with the error shown and the captcha widget from getCaptcha.
 * getButton gives other pages a button that opens this servlet in a popup.
 */
package com.lanvono.webapp.servlets.ui;

import com.lanvono.objects.System.User;
import com.lanvono.util.EnumItem;
import com.lanvono.util.Grant;
import com.lanvono.util.GroupDB;
import com.lanvono.util.Message;
import com.lanvono.util.ObjectField;
import com.lanvono.util.ScriptedGrantHooks;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.webapp.HTMLPage;
import com.lanvono.webapp.ObjectContextWeb;
import com.lanvono.webapp.servlets.AbstractServlet;
import com.lanvono.webapp.servlets.ui.captcha.CaptchaServlet;
import com.lanvono.webapp.tools.ServletTool;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Registration servlet
 */
@WebServlet(name="Register", urlPatterns={"/register", "/signup"})
public class RegisterServlet extends AbstractServlet {
	private static final long serialVersionUID = 1L;

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Re-route to GET
		this.doGet(request, response);
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		Grant grant = ServletTool.getPublicGrant(request, response);
		// Concurrent requests on the same grant are serialized, so they can't interleave the
		// temporary access change with the shared main User object that save writes and display
		// reads.
		synchronized(grant) {
			// Set temporary CRUD access
			boolean[] crud = grant.changeAccess("User", true, true, true, false);

			try {
				ServletTool.setHTTPHeaders(request, response);
				PrintWriter out = response.getWriter();

				// This one object carries the posted values from save into display. That is how a
				// failed submission gets its fields back.
				User user = (User)grant.getMainObject("User");
				ObjectContextWeb ctx = new ObjectContextWeb();
				ctx.tab = 5000;
				// The form name is the prefix for input and button ids. display and getCaptcha
				// must use the same value so the captcha script finds the register button.
				ctx.formName = "regform";
				ctx.update = true;

				String action = ServletTool.getParamValue(request, "action");
				String pwd = ServletTool.getParamValue(request, "pwd1");
				// These are the names of the ticked service checkboxes. The value may be null when
				// none are ticked; save rejects that and display uses it to keep the boxes
				// checked.
				String[] groups = ServletTool.getParamValues(request, "grp");
				String content = null;
				String msg = null;

				if ("register".equals(action)) {
					msg = save(request, grant, user, pwd, groups);
					// An empty message means success. For example, a complete valid submission
					// gets null from save, so only the popup-closing script is sent and the form
					// is not rendered.
					if (Tool.isEmpty(msg))
						content = HTMLPage.jsBlock("getTop().Lanvono.UI.popupClose(); getTop().Lanvono.UI.okDialog(\"" + Tool.toJS(grant.T("REGISTERED")) + "\"); ");
				}

				// content is still null when the action is not "register" or when save returned a
				// message. In both cases the form is rendered.
				if (content==null)
					content = display(ctx, grant, user, groups, msg);

				String[] css = new String[]{
					HTMLPage.getRoot() + "/scripts/visualcaptcha/visualcaptcha.css"
				};
				String[] js = new String[]{
					HTMLTool.getRoot() + "/scripts/visualcaptcha/visualcaptcha.js"
				};

				// The page shell wraps the content and adds the captcha stylesheet and script that
				// the widget from getCaptcha needs.
				out.println(
					HTMLTool.openPage(
						grant, "register",
						null, true, false, false,
						false, false, false, false, false, false,
						null, css, js, "work"
					)
				);
				out.println(content);
				out.println(HTMLTool.closePage());
			} finally {
				// Restore CRUD access
				grant.changeAccess("User", crud);
			}
		}
	}

	// Returns an empty string when there is no grant or registration is off, so callers can append
	// the result without checking.
	public static String getButton(Grant g) {
		if (g!=null && g.hasRegistration()) {
			// Opens /register in a popup that cannot be closed, then widens it to 90% of the
			// window.
			String js = "Lanvono.UI.popup({ url:'" + HTMLTool.getRoot() + "/register', closeable:false, width:900, height:600 }); $('#ui_popup').width('90%').css('left','5%');";
			return HTMLTool.buttonJS(null, "btnreg", g.T("REGISTER"), js, "button", 0);
		}
		return "";
	}

	// Returns null on success, otherwise a message key or text. The first four checks return their
	// key directly. Later failures throw, and the catch turns the exception message into the
	// result.
	private String save(HttpServletRequest request, Grant g, User user, String pwd, String[] groups) {
		String msg = null;
		try {
			// Starts from reset values on the default row id, so only the fields posted in this
			// request are set on the shared object.
			user.resetValues(true, ObjectField.DEFAULT_ROW_ID);
			user.setFieldValue("usr_login", ServletTool.getParamValue(request, "usr_login"));
			user.setFieldValue("usr_email", ServletTool.getParamValue(request, "usr_email"));
			user.setFieldValue("usr_first_name", ServletTool.getParamValue(request, "usr_first_name"));
			user.setFieldValue("usr_last_name", ServletTool.getParamValue(request, "usr_last_name"));
			user.setFieldValue("usr_work_num", ServletTool.getParamValue(request, "usr_work_num"));
			user.setFieldValue("usr_lang", ServletTool.getParamValue(request, "usr_lang"));

			// Validation
			if (user.getField("usr_login").isEmpty())
				return "ERR_INVALID_LOGIN";
			if (Tool.isEmpty(pwd))
				return "ERR_INVALID_PWD";
			if (user.getField("usr_email").isEmpty())
				return "ERR_INVALID_EMAIL";
			if (Tool.isEmpty(groups))
				return "ERR_INVALID_SERVICE";
			// Filters left from earlier searches on the shared object are cleared first, so the
			// lookup matches on login alone. Any row found means the login is taken.
			user.resetFilters();
			user.setFieldFilter("usr_login", user.getFieldValue("usr_login"));
			if (!user.search().isEmpty())
				return "ERR_LOGIN_EXISTS";
			String pwd2 = ServletTool.getParamValue(request, "pwd2");
			// The two passwords must match exactly. For example, "abc" and "abc " fail with
			// ERR_INVALID_PWD.
			if (Tool.isEmpty(pwd) || Tool.isEmpty(pwd2) || !pwd.equals(pwd2))
				throw new Exception("ERR_INVALID_PWD");
			// The password policy hook returns a list of problems. Only the first one is reported.
			List<String> v = ScriptedGrantHooks.validatePassword(g, pwd);
			if (!Tool.isEmpty(v))
				throw new Exception(v.get(0));
			// The captcha is checked on the server after the field checks, independently of the
			// client-side check in getCaptcha.
			if (!CaptchaServlet.validate(request))
				throw new Exception("ERR_CAPTCHA");

			// Register
			String e = user.register(pwd, groups);
			if (!Tool.isEmpty(e))
				throw new Exception(e);
		} catch(Exception e) {
			// When an exception has no message, toString is used, so the result is never empty for
			// a caught failure.
			msg = Tool.isEmpty(e.getMessage()) ? e.toString() : e.getMessage();
		}
		return msg;
	}

	// Reads every field value back from the User object and HTML-escapes it, so a failed
	// submission shows what the user typed. The one exception is the passwords, which are never
	// echoed.
	private String display(ObjectContextWeb ctx, Grant g, User user, String[] groups, String msg) {
		StringBuilder html = new StringBuilder();

		String title = g.T("REGISTER");
		html.append(HTMLTool.title(g, Tool.toHTML(title), "edit", null, null, null));

		// msg may be a key or a raw text. Message.getDisplay resolves it for the grant before it
		// is escaped.
		if (!Tool.isEmpty(msg)) {
			html.append("<div class=\"alert alert-warning\">" + Tool.toHTML(Message.getDisplay(g, msg)) + "</div>");
		}

		// The form posts to /register with action=register, which sends doGet into the save
		// branch.
		html.append(HTMLTool.openSimpleForm(ctx.formName, HTMLTool.getRoot() + "/register", "POST"));
		html.append(HTMLTool.hiddenInput(ctx.formName, "action", "register"));

		html.append("<div class=\"container-fluid\">");
		html.append("<div class=\"row\">");

		html.append("<div class=\"col-lg-4\">");
		html.append("<div class=\"panel panel-default\">");
		html.append("<div class=\"panel-heading\"><span class=\"glyphicon glyphicon-user\" aria-hidden=\"true\"></span>&nbsp;" + Tool.toHTML(user.getDisplay()) + "</div>");
		html.append("<div class=\"panel-body\">");
		String email = user.getFieldValue("usr_email");
		html.append("<div class=\"form-group\">");
		html.append("<label for=\"usr_email\">" + Tool.toHTML(user.getField("usr_email").getDisplay()) + "*</label>");
		html.append("<input type=\"text\" class=\"form-control\" id=\"usr_email\" name=\"usr_email\" value=\"" + (email!=null ? Tool.toHTML(email) : "") + "\">");
		html.append("</div>");
		String lastname = user.getFieldValue("usr_last_name");
		html.append("<div class=\"form-group\">");
		html.append("<label for=\"usr_last_name\">" + Tool.toHTML(user.getField("usr_last_name").getDisplay()) + "</label>");
		html.append("<input type=\"text\" class=\"form-control\" id=\"usr_last_name\" name=\"usr_last_name\" value=\"" + (lastname!=null ? Tool.toHTML(lastname) : "") + "\">");
		html.append("</div>");
		String firstname = user.getFieldValue("usr_first_name");
		html.append("<div class=\"form-group\">");
		html.append("<label for=\"usr_first_name\">" + Tool.toHTML(user.getField("usr_first_name").getDisplay()) + "</label>");
		html.append("<input type=\"text\" class=\"form-control\" id=\"usr_first_name\" name=\"usr_first_name\" value=\"" + (firstname!=null ? Tool.toHTML(firstname) : "") + "\">");
		html.append("</div>");
		String lang = user.getFieldValue("usr_lang");
		html.append("<div class=\"form-group\">");
		html.append("<label for=\"usr_lang\">" + Tool.toHTML(user.getField("usr_lang").getDisplay()) + "</label>");
		html.append("<select class=\"form-control\" id=\"usr_lang\" name=\"usr_lang\">");
		List<EnumItem> langs = user.getField("usr_lang").getList().getItems();
		for (EnumItem item : langs) {
			// An option is preselected only when its code equals the current language. A null
			// language selects none, because equals(null) is false.
			html.append("<option value=\"" + item.getCode() + "\"" + (item.getCode().equals(lang) ? " selected" : "") + ">");
			html.append(Tool.toHTML(item.getValue()));
			html.append("</option>");
		}
		html.append("</select>");
		html.append("</div>");
		String phonenum = user.getFieldValue("usr_work_num");
		html.append("<div class=\"form-group\">");
		html.append("<label for=\"usr_work_num\">" + Tool.toHTML(user.getField("usr_work_num").getDisplay()) + "</label>");
		html.append("<input type=\"text\" class=\"form-control\" id=\"usr_work_num\" name=\"usr_work_num\" value=\"" + (phonenum!=null ? Tool.toHTML(phonenum) : "") + "\">");
		html.append("</div>");
		html.append("</div>");
		html.append("</div>");
		html.append("</div>");

		html.append("<div class=\"col-lg-4\">");
		html.append("<div class=\"panel panel-default\">");
		html.append("<div class=\"panel-heading\"><span class=\"glyphicon glyphicon-lock\" aria-hidden=\"true\"></span>&nbsp;" + Tool.toHTML(g.T("PASSWORD")) + "</div>");
		html.append("<div class=\"panel-body\">");
		String login = user.getFieldValue("usr_login");
		html.append("<div class=\"form-group\">");
		// The login input uses the form-scoped id scheme, like the register button that getCaptcha
		// binds to.
		html.append("<label for=\"" + HTMLTool.getFormInputId(ctx.formName, "login") + "\">" + Tool.toHTML(user.getField("usr_login").getDisplay()) + "*</label>");
		html.append("<input type=\"text\" class=\"form-control\" id=\"" + HTMLTool.getFormInputId(ctx.formName, "login") + "\" name=\"usr_login\" value=\"" + (login!=null ? Tool.toHTML(login) : "") + "\">");
		html.append("</div>");
		html.append("<div class=\"form-group\">");
		html.append("<label for=\"pwd1\">" + Tool.toHTML(g.T("PASSWORD")) + "*</label>");
		html.append("<input type=\"password\" class=\"form-control\" id=\"pwd1\" name=\"pwd1\">");
		html.append("</div>");
		html.append("<div class=\"form-group\">");
		html.append("<label for=\"pwd2\">" + Tool.toHTML(g.T("CONFIRM") + " " + g.T("PASSWORD")) + "*</label>");
		html.append("<input type=\"password\" class=\"form-control\" id=\"pwd2\" name=\"pwd2\">");
		html.append("</div>");
		// Asks for six images. getCaptcha never sends fewer than three.
		html.append(getCaptcha(g, ctx.formName, 6));
		html.append("</div>");
		html.append("</div>");
		html.append("</div>");

		html.append("<div class=\"col-lg-4\">");
		// The services panel appears only when the grant offers registration groups.
		List<GroupDB> list = g.getRegistrationGroups();
		if (!Tool.isEmpty(list)) {
			html.append("<div class=\"panel panel-default\">");
			html.append("<div class=\"panel-heading\"><span class=\"glyphicon glyphicon-briefcase\" aria-hidden=\"true\"></span>&nbsp;" + Tool.toHTML(g.T("SELECT_SERVICES")) + "</div>");
			html.append("<div class=\"panel-body\">");
			for (GroupDB group : list) {
				// A single offered group is always pre-checked. Otherwise a group is checked when
				// its name is among the posted ones; for example, posted ["a"] with groups a and b
				// checks only a.
				boolean checked = list.size()==1;
				for (int i=0; !checked && groups!=null && i<groups.length; i++)
					checked = group.getName().equals(groups[i]);
				html.append("<div class=\"checkbox\">");
				html.append("<label>");
				html.append("<input type=\"checkbox\" name=\"grp\" value=\"" + group.getName() + "\"" + (checked ? " checked" : "") + ">");
				html.append(Tool.toHTML(group.getDisplay(g.getLang())));
				html.append("</label>");
				html.append("</div>");
			}
			html.append("</div>");
			html.append("</div>");
		}
		// submitDone is set by the register button's inline handler on its first click. The
		// captcha script in getCaptcha binds a click handler to that same button, and that handler
		// decides whether the form is submitted.
		html.append(HTMLTool.jsBlock("var submitDone = false;"));
		String js = "if (submitDone) { return false; } else { submitDone = true; return true; }";
		html.append("<button id=\"" + HTMLTool.getFormButtonId(ctx.formName, "reg") + "\" type=\"button\" class=\"btn btn-primary\" onclick=\"" + js + "\">");
		html.append(Tool.toHTML(g.T("REGISTER")));
		html.append("</button>");
		// Closes the popup without submitting anything.
		html.append("<button id=\"btnclose\" type=\"button\" class=\"btn btn-default pull-right\" onclick=\"getTop().Lanvono.UI.popupClose();\">");
		html.append(Tool.toHTML(g.T("CLOSE")));
		html.append("</button>");
		html.append("</div>");
		html.append("</div>");
		html.append("</div>");

		html.append(HTMLTool.closeForm(ctx.formName ,"login", "reg"));

		return html.toString();
	}

	// Adds placeholders for the visualCaptcha widget and a jQuery script that loads it from
	// /vcaptcha. On a click of the register button, the script cancels the default action. It
	// submits only when the widget reports valid data; otherwise it writes the translated error
	// into the status div. The image count is raised to at least three, so 6 stays 6 and 1 would
	// become 3.
	private String getCaptcha(Grant g, String formName, int numberOfImages) {
		StringBuilder html = new StringBuilder();
		html.append("<div class=\"form-group\">");
		html.append("<div id=\"vcaptcha-status\"></div>");
		html.append("<div id=\"vcaptcha\"></div>");
		html.append("</div>");
		String imgPath = HTMLTool.getRoot() + "/scripts/visualcaptcha/img/";
		String url = HTMLTool.getRoot() + "/vcaptcha";
		// Each translated string passes through Tool.toJS before it is placed inside a
		// single-quoted JavaScript literal in the script below.
		String explanation = g.T("CAPTCHA") + " <strong>ANSWER</strong>";
		String refresh = g.T("CAPTCHA_REFRESH");
		String accessibilityTitle = g.T("CAPTCHA_ACCESS_TITLE");
		String accessibilityDesc = g.T("CAPTCHA_ACCESS_DESC");
		String error = g.T("ERR_CAPTCHA");
		html.append(HTMLTool.jsBlock("(function($) { $(function() { var vc = $('#vcaptcha').visualCaptcha({ imgPath: '" + imgPath + "', captcha: { url: '" + url + "', numberOfImages: " + Math.max(3, numberOfImages) + "}, language: { accessibilityAlt: 'Sound', accessibilityTitle: '" + Tool.toJS(accessibilityTitle) + "', accessibilityDescription: '" + Tool.toJS(accessibilityDesc) + "', explanation: '" + Tool.toJS(explanation) + "', refreshAlt: 'Reload', refreshTitle: '" + Tool.toJS(refresh) + "'} }); var captcha = vc.data('captcha'); $('#" + HTMLTool.getFormButtonId(formName, "reg") + "').on('click.app', function(e) { e.preventDefault(); if (captcha.getCaptchaData().valid) $('form').submit(); else $('#vcaptcha-status').html($('<div class=\"alert alert-warning\"/>').text('" + Tool.toJS(error) + "')); }); }); }(jQuery));"));
		return html.toString();
	}

}
