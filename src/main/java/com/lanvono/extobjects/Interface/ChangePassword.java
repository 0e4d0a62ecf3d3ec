/*
 * Shows a password-change form and applies the submitted change. display works out an outcome
 * level from the posted fields and the user's rights, then askForm renders the messages and,
 * unless the change succeeded, the form, which posts back to this same external object. Members of
 * the admin, grant-admin or user-admin groups may name another login and skip the old password;
 * other users can change only their own. The new password must pass the grant's validatePassword
 * hook, is saved through the UserPwd object, and is then applied with changePassword on the grant.
 */
package com.lanvono.extobjects.Interface;

import com.lanvono.util.AppLog;
import com.lanvono.util.ExternalObject;
import com.lanvono.util.Globals;
import com.lanvono.util.GroupDB;
import com.lanvono.util.Message;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ScriptedGrantHooks;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.util.tools.HashPassword;
import com.lanvono.util.tools.Parameters;

import java.util.ArrayList;
import java.util.List;

/**
 * External object to ask for and check new password.
 * Also performs a check of the new password with the grant hook validate password.
 */
public class ChangePassword extends ExternalObject {
	private static final long serialVersionUID = 1L;

	/**
	 * Level 0 renders the empty form. Level 1 adds the generic failure message and then each
	 * translated hook or save error. Level 2 shows the success message and no form. The popup and
	 * forced flags go into hidden inputs so they survive the post.
	 */
	private String askForm(int level, boolean bAdmin, String login, List<String> errs, Parameters params) {
		String form = "changepwd";
		String defButton = "ok";
		boolean forced = params.getBooleanParameter("forced");
		boolean popup = params.getBooleanParameter("popup");
		StringBuilder html = new StringBuilder();

		int tab = 1;

		if (level == 1) {
			html.append(HTMLTool.error(getGrant().T("PWD_CHG_ERR"), getGrant()));
			if (errs != null) {
				for (int i = 0; i < errs.size(); i++) {
					html.append(HTMLTool.error(getGrant().T(errs.get(i)), getGrant()));
				}
			}
		} else if (level == 2) {
			html.append(HTMLTool.info(getGrant().T("PWD_CHG_OK"), getGrant()));
			if (popup) {
				html.append("<table><tr><td colspan=\"2\" class=\"worksubmit\">" + HTMLTool.buttonJS(form, "close", getGrant().T("CLOSE"), "window.parent.Lanvono.UI.popupClose();", "buttonaction", tab++) + "</td></tr></table>");
				html.append(HTMLTool.jsBlock(HTMLTool.jsOnload("$(\"#" + HTMLTool.getFormButtonId(form, "close") + "\").focus();")));
			}
		}

		if (level < 2) {
			html.append(HTMLTool.openSimpleForm(form, HTMLTool.getExternalObjectURL("ChangePassword"), "POST"));
			if (popup) html.append(HTMLTool.hiddenInput(form, "popup", "true"));
			if (forced) html.append(HTMLTool.hiddenInput(form, "forced", "true"));
			html.append("<table>");
			html.append("<tr><td>");
			html.append("<table class=\"workform\">");

			// The login field appears only for administrators outside a forced change, so a forced
			// change always targets the current user.
			if (bAdmin && !forced) {
				html.append("<tr><td class=\"workfieldname\"><div class=\"workfieldname workrequired\">" + getGrant().T("LOGIN") + "</div></td>");
				html.append("<td class=\"workfield\"><div class=\"workfield\">" + HTMLTool.textInput(form, "login", 20, 100, login, false, "normal", tab++) + "</div></td></tr>");
			}

			// Administrators get an empty hidden oldpwd so that display still receives all three
			// fields and treats the post as a submission.
			if (bAdmin) html.append(HTMLTool.hiddenInput(form, "oldpwd", ""));
			else {
				html.append("<tr><td class=\"workfieldname\"><div class=\"workfieldname workrequired\">" + getGrant().T("PWD_OLDVAL") + "</div></td>");
				html.append("<td class=\"workfield\"><div class=\"workfield\">" + HTMLTool.passwordInput(form, "oldpwd", 20, 100, "", true, "normal", tab++) + "</div></td></tr>");
			}

			html.append("<tr><td class=\"workfieldname\"><div class=\"workfieldname workrequired\">" + getGrant().T("PWD_NEWVAL") + "</div></td>");
			html.append("<td class=\"workfield\"><div class=\"workfield\">" + HTMLTool.passwordInput(form, "newpwd", 20, 100, "", true, "normal", tab++) + "</div></td></tr>");

			html.append("<tr><td class=\"workfieldname\"><div class=\"workfieldname workrequired\">" + getGrant().T("PWD_CONFIRM") + "</div></td>");
			html.append("<td class=\"workfield\"><div class=\"workfield\">" + HTMLTool.passwordInput(form, "newpwdc", 20, 100, "", true, "normal", tab++) + "</div></td></tr>");

			html.append("<tr><td colspan=\"2\" class=\"worksubmit\">");
			html.append(HTMLTool.submit(form, defButton, getGrant().T("SAVE"), null, "buttonaction", tab++));
			if (forced) html.append("&nbsp;" + HTMLTool.buttonJS(form, "quit", getGrant().T("QUIT"), "getTop().location.href = '"+HTMLTool.getLogoutURL()+"';", null, tab++));
			else if (popup) html.append("&nbsp;" + HTMLTool.buttonJS(form, "close", getGrant().T("CLOSE"), "window.parent.Lanvono.UI.popupClose();", null, tab++));
			html.append("</table>");
			html.append("</td></tr>");
			html.append("</table>");
			// Sets the initial focus: login for an admin choosing a user, newpwd for a forced
			// admin, oldpwd for everyone else.
			html.append(HTMLTool.closeForm(form, (bAdmin && !forced) ? "login" : (bAdmin ? "newpwd" : "oldpwd"), defButton));
		}

		return html.toString();
	}

	@Override
	public String display(Parameters params) {
		boolean bAdmin = getGrant().hasResponsibility(Globals.getAdminGroup()) || getGrant().hasResponsibility(Globals.getGrantAdminGroup()) || getGrant().hasResponsibility(Globals.getUserAdminGroup());
		if (params.getBooleanParameter("popup")) params.setParameter("nav", "hide");
		int level = 0;
		List<String> errs = null;

		// Get current login
		String login = params.getParameter("login");
		// Non-administrators always act on their own login, whatever login was posted.
		if (login == null || !bAdmin) login = getGrant().getLogin();

		// Get values
		String oldpwd = params.getParameter("oldpwd");
		String newpwd = params.getParameter("newpwd");
		String newpwdc = params.getParameter("newpwdc");

		// All three fields must be present for the request to count as a submission, so a first
		// visit stays at level 0.
		if (oldpwd != null && newpwd != null && newpwdc != null) {

			// check form
			if (!bAdmin && (oldpwd.length() == 0 || newpwd.length() == 0 || newpwdc.length() == 0)) level = 1;
			else if (bAdmin && (newpwd.length() == 0 || newpwdc.length() == 0)) level = 1;
			else if (!newpwd.equals(newpwdc)) level = 1;
			else if (!bAdmin && !HashPassword.hash(oldpwd, getGrant().getHashAlgorithm(), getGrant().getHashEncoding()).equals(getGrant().getPassword())) level = 1;
			else if (!bAdmin && !getGrant().getLogin().equals(login)) level = 1;
			else {
				// Custom password test
				try {
					// A non-empty returned list rejects the password. If the hook throws, the
					// error is logged and errs stays null, which Tool.isEmpty treats the same as
					// no errors.
					errs = ScriptedGrantHooks.validatePassword(getGrant(),newpwd);
				} catch (Exception e) {
					AppLog.log("ECORED0001", getClass(), "display", "Error in validatePassword grant hook", e);
				}

				if (Tool.isEmpty(errs)) {
					ObjectDB pwd = getGrant().getMainObject("UserPwd");
					String userId = null;
					// An admin changing someone else's password looks up that login's user id;
					// otherwise the current user's id is used. If no id is found or the select
					// fails, level stays 0 and the form reappears without a message.
					if (bAdmin && !getGrant().getLogin().equals(login)) userId = GroupDB.getUserId(login);
					else userId = getGrant().getUserUniqueId();
					if (!Tool.isEmpty(userId) && pwd.select(userId)) {
						pwd.setFieldValue("usr_password", newpwd);
						String err = pwd.save();
						// Only a message that Message.isError classifies as an error fails the
						// change; other returned text is ignored.
						if (err != null && err.length() > 0 && Message.isError(err)) {
							errs = new ArrayList<>();
							errs.add(err);
							level = 1;
						}
						else {
							getGrant().changePassword(login, newpwd, false);
							level = 2;
						}
					}
				}
				else level = 1;
			}
		}
		else level = 0;

		boolean embedded = params.getBooleanParameter("embedded");
		String html = askForm(level, bAdmin, login, errs, params);

		// Embedded callers get the raw HTML; otherwise the HTML is wrapped by HTMLTool.border.
		return (embedded ? html : HTMLTool.border(html));
	}
}
