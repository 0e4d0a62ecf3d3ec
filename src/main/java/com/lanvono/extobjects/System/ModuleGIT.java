/*
 * Shows and drives a Git repository linked to one Module record, with all work done while holding
 * the lock on the session grant. display loads the module by row_id into the grant's temporary
 * Module object and creates its repository if none exists. With a commit parameter and no action,
 * it returns one of three diff views: the raw Git diff, the module at that commit compared with
 * its predecessor, or that commit compared with a fresh export of the live module. Otherwise it
 * runs a named action (commit, pull, fetch, checkout, push or delete) into a result text, then
 * builds a toolbar form and a table of commits whose links reopen this object as diff popups. Any
 * exception becomes an error page.
 */
package com.lanvono.extobjects.System;

import com.lanvono.objects.System.Module;
import com.lanvono.util.ExternalObject;
import com.lanvono.util.Grant;
import com.lanvono.util.Integration;
import com.lanvono.util.Message;
import com.lanvono.util.Tool;
import com.lanvono.util.integration.FlowXML;
import com.lanvono.util.tools.FileTool;
import com.lanvono.util.tools.GitTool;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.util.tools.HTTPTool;
import com.lanvono.util.tools.MarkdownTool;
import com.lanvono.util.tools.Parameters;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * External object for GIT 
 */
public class ModuleGIT extends ExternalObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * Same query encoding helper: null becomes the text null, and an unavailable charset yields an
	 * empty string.
	 */
	private static String urlParam(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	/**
	 * Non-responsive clients navigate to the back location, while responsive clients ask the
	 * parent frame's navigator to go back.
	 */
	private String closeJS(Parameters params) {
		return !getGrant().isResponsive() ? "document.location.replace('" + Tool.toJS(params.getBackLocation()) + "');" : "window.parent.$ui.getNav().navBack();";
	}
	
	@Override
	public String display(Parameters params)
	{
		StringBuilder html = new StringBuilder();
		Grant g = getGrant();
		synchronized(g) {
			try {
				// The exception text is shown by the outer catch as the whole page.
				if(!getGrant().isGITInterfaceEnable())
					throw new Exception(g.T("ERR_GIT_NOT_ENABLED"));
				Module mdl = (Module)g.getTmpObject("Module");
				String mdlId = params.getParameter("row_id");
				// Filters are cleared before select because the temporary object comes from the
				// grant and may carry filters from earlier use.
				mdl.resetFilters();
				mdl.select(mdlId);
				// Created on first use so the branch, remote and commit lookups below always find
				// a repository.
				if(!GitTool.repositoryExists(mdl))
					GitTool.create(GitTool.getRepositoryDir(mdl));
				String name = mdl.getFieldValue("mdl_name");
				String branch = GitTool.getCurrentBranchName(mdl);
				String action = params.getParameter("action");
				String res = null;
				// No action and no commit falls through to the main page with res still null, so
				// no result box is shown.
				if(Tool.isEmpty(action)) {
					String commit = params.getParameter("commit");
					if(!Tool.isEmpty(commit)) {
						appendCSSInclude(HTMLTool.highlightCSS());
						appendJSInclude(HTMLTool.highlightJS());
						setHelp("");
						// The type defaults to git, the raw diff; the module and current types
						// come from the diff links in the commit table.
						String diffType = params.getParameter("type", "git");
						if("module".equals(diffType)) {
							// getModuleZIP reads the working tree left by the latest checkout, so
							// the previous commit is checked out and read, then the target commit,
							// and finally the current branch is checked out with no commit id
							// before comparing.
							String prevCommit = GitTool.getPrevCommitId(mdl, commit);
							// A commit with no predecessor has nothing to compare with.
							if(prevCommit == null) {
								setDisplay(name + ": " + commit);
								return HTMLTool.border("No previous commit");
							}
							setDisplay(name + ": " + prevCommit + " / " + commit);
							GitTool.checkout(mdl, branch, false, prevCommit);
							FlowXML prevModule = new FlowXML(GitTool.getModuleZIP(mdl));
							GitTool.checkout(mdl, branch, false, commit);
							FlowXML module = new FlowXML(GitTool.getModuleZIP(mdl));
							GitTool.checkout(mdl, branch, false, null);
							FlowXML patch = new FlowXML();
							// Sides are labelled commit@branch, for example a1b2c3@master against
							// d4e5f6@master.
							res = "<div class=\"worklistborder\">" + module.compare(getGrant(), prevModule, patch, prevCommit + "@" + branch, commit + "@" + branch) + "</div>";
						} else if("current".equals(diffType)) {
							setDisplay(name + ": " + commit + " / current");
							// The live module is exported to a ZIP and read through
							// try-with-resources, so the stream is closed once the comparison is
							// built.
							Integration intg = new Integration();
							Message msg = intg.exportModule(getGrant(), name, true, false, false, false);
							try(FileTool.DeleteOnCloseInputStream zip = new FileTool.DeleteOnCloseInputStream(msg.getResultZIP())) {
								FlowXML currentModule = new FlowXML(zip);
								GitTool.checkout(mdl, branch, false, commit);
								FlowXML module = new FlowXML(GitTool.getModuleZIP(mdl));
								GitTool.checkout(mdl, branch, false, null);
								FlowXML patch = new FlowXML();
								res = "<div class=\"worklistborder\">" + currentModule.compare(getGrant(), module, patch, commit + "@" + branch, "current") + "</div>";
							}
						} else {
							setDisplay(name + ": " + commit);
							res = HTMLTool.border("<pre><code class=\"diff\">" + Tool.toHTML(GitTool.getRawDiff(mdl, commit)) + "</code></pre>");
						}
						// The highlight script runs on load and styles the code blocks in every
						// diff variant.
						return res + HTMLTool.jsBlock("hljs.initHighlightingOnLoad();");
					}
				} else if("commit".equals(action)) {
					try {
						// The message comes from the form's comments field, and a failure is
						// reported in the result box instead of aborting the page.
						String id = GitTool.commitModule(mdl, params.getParameter("comments"));
						res = "Committed to revison: " + id;
					} catch(Exception e) {
						res = "Error committing: " + e.getMessage();
					}
				} else if("pull".equals(action)) {
					String r = params.getParameter("remote");
					if(!Tool.isEmpty(r)) {
						// Credentials are looked up by remote name in the module's remotes
						// configuration; with no entry, null is passed, and a missing key gives an
						// empty string.
						JSONObject rc = mdl.getRemotesConfiguration().optJSONObject(r);
						// Pull and fetch have no local catch, so their failures reach the outer
						// catch and replace the page with an error.
						GitTool.pull(GitTool.getRepositoryDir(mdl), rc != null ? rc.optString("username") : null, rc != null ? rc.optString("password") : null, r);
						res = "Pulled from " + r;
					} else res = "No remote specified for pull";
				} else if("fetch".equals(action)) {
					String r = params.getParameter("remote");
					if(!Tool.isEmpty(r)) {
						JSONObject rc = mdl.getRemotesConfiguration().optJSONObject(r);
						GitTool.fetch(GitTool.getRepositoryDir(mdl), rc != null ? rc.optString("username") : null, rc != null ? rc.optString("password") : null, r);
						res = "Fetch from " + r;
					} else res = "No remote specified for fetch";
				} else if("checkout".equals(action)) {
					String b = params.getParameter("branch");
					if(!Tool.isEmpty(b)) {
						try {
							GitTool.checkout(mdl, b, false, null);
							// branch is updated so the branch selector below preselects the branch
							// just checked out.
							branch = b;
							res = "Branch " + b + " checkouted";
						} catch(Exception e) {
							res = "Error checking out branch " + b + ": " + e.getMessage();
						}
					} else res = "No branch specified for checkout";
				} else if("push".equals(action)) {
					String r = params.getParameter("remote");
					if(!Tool.isEmpty(r)) {
						try {
							JSONObject rc = mdl.getRemotesConfiguration().optJSONObject(r);
							GitTool.push(GitTool.getRepositoryDir(mdl), rc != null ? rc.optString("username") : null, rc != null ? rc.optString("password") : null, r);
							res = "Pushed to remote " + r;
						} catch(Exception e) {
							res = "Error pushing to remote " + r + ": " + e.getMessage();
						}
					} else res = "No remote specified for push";
				} else if("delete".equals(action)) {
					try {
						// The repository directory is moved, not removed, into the recycle bin
						// under Git-name-millis; on success the view closes at once instead of
						// redrawing.
						File dir = GitTool.getRepositoryDir(mdl);
						File bak = new File(getGrant().getRecycleBinDir() + "/Git-" + name + "-" + new Date().getTime());
						FileUtils.moveDirectory(dir, bak);
						return HTMLTool.jsBlock(HTMLTool.jsOnload(closeJS(params)));
					} catch(Exception e) {
						res = "Error deleting repository: " + e.getMessage();
					}
				} else res = g.T("UNKNOWN") + " (action = " + action + ")";
				// The base URL for every toolbar button; each button appends its own action and
				// parameters.
				String ext = HTMLTool.getExternalObjectURL(getName(), "nav=none&row_id=" + urlParam(mdlId));
				setDisplay(name);
				String desc = mdl.getFieldValue("mdl_comment");
				// The help panel shows the Git URI as context URL + /git/ + module name, plus the
				// module comment rendered as Markdown when present.
				setHelp(MarkdownTool.toHTML(
						"<p class=\"mono\"><b>URI</b>: " + getGrant().getContextURL() + "/git" + "/" + name + "</p>" +
						(!Tool.isEmpty(desc) ? "<div class=\"worktextblock ui_clean\" style=\"max-height: 200px; overflow: auto;\">" + MarkdownTool.toHTML(desc) + "</div>" : "")));
				String message = params.getParameter("message");
				if(!Tool.isEmpty(message))
					html.append("<div class=\"worktext\"><pre>" + Tool.toHTML(message) + "</pre></div>");
				if(!Tool.isEmpty(res))
					html.append("<div class=\"worktext\"><pre>" + Tool.toHTML(res) + "</pre></div>");
				html.append("<div class=\"worklistborder\">");
				html.append("<table class=\"worklist\">");
				String form = "gitform";
				// tab increments once per focusable element, so the tab order follows the append
				// order, continuing into the commit links.
				int tab = 1;
				html.append("<tr>");
				html.append("<td class=\"worktools\" colspan=\"3\">");
				html.append(HTMLTool.openSimpleForm(form, null, null));
				html.append(HTMLTool.textInput(form, "comments", 20, 255, "", "Commit message", false, null, null, tab++));
				// Serializing the form adds comments=... to the commit request.
				html.append(HTMLTool.buttonJS(form, "commit", "Commit", "Lanvono.UI.showLoading(); document.location.replace('" + Tool.toJS(HTTPTool.append(ext, "action=commit")) + "&' + $('#" + HTMLTool.getFormId(form) + "').serialize())", "buttongreen", tab++));
				html.append(HTMLTool.closeForm(form, "comments", "commit"));
				List<String> remotes = GitTool.getRemoteNames(mdl);
				List<String> branches = GitTool.getBranchNames(mdl, true, false);
				// The branch selector and Checkout button appear only when there is more than one
				// branch to switch to.
				if(branches.size() > 1) {
					String[] bs = branches.toArray(new String[branches.size()]);
					html.append(HTMLTool.singleListInputAsSelectBox(form, "branch", false, bs, bs, branch, null, null, tab++));
					html.append(HTMLTool.buttonJS(form, "checkout", "Checkout", "Lanvono.UI.showLoading(); var b = $('#" + HTMLTool.getFormInputId(form, "branch") + "').val(); document.location.replace('" + Tool.toJS(HTTPTool.append(ext, "action=checkout")) + "&branch='+b)", "buttonpurple", tab++));
				}
				if(remotes.size() > 0) {
					String[] rs = remotes.toArray(new String[remotes.size()]);
					// origin is preselected; the push, pull and fetch buttons all read the same
					// selector.
					html.append(HTMLTool.singleListInputAsSelectBox(form, "remote", false, rs, rs, "origin", null, null, tab++));
					String rid = HTMLTool.getFormInputId(form, "remote");
					html.append(HTMLTool.buttonJS(form, "push", "Push", "Lanvono.UI.showLoading(); var r = $('#" + rid + "').val(); document.location.replace('" + Tool.toJS(HTTPTool.append(ext, "action=push")) + "&remote='+r)", "buttonorange", tab++));
					html.append(HTMLTool.buttonJS(form, "pull", "Pull", "Lanvono.UI.showLoading(); var r = $('#" + rid + "').val(); document.location.replace('" + Tool.toJS(HTTPTool.append(ext, "action=pull")) + "&remote='+r)", "buttonorange", tab++));
					html.append(HTMLTool.buttonJS(form, "fetch", "Fetch", "Lanvono.UI.showLoading(); var r = $('#" + rid + "').val(); document.location.replace('" + Tool.toJS(HTTPTool.append(ext, "action=fetch")) + "&remote='+r)", "buttonorange", tab++));
				}
				html.append(HTMLTool.buttonJS(form, "close", getGrant().T("CLOSE"), closeJS(params), "buttonaction", tab++));
				// Pressing Escape triggers the Close button.
				html.append(HTMLTool.jsBlock("function page_escpressed() { $(\"#" + HTMLTool.getFormButtonId(form, "close") + "\").click(); }"));
				// The delete request is sent only after the yes/no dialog is accepted.
				html.append(HTMLTool.buttonJS(form, "delete", getGrant().T("DELETE"), "Lanvono.UI.yesNoDialog('Delete Git repository?', function() { Lanvono.UI.showLoading(); document.location.replace('" + Tool.toJS(HTTPTool.append(ext, "action=delete")) + "'); })", "buttonred", tab++));
				html.append(HTMLTool.buttonJS(form, "refresh", getGrant().T("REFRESH"), "Lanvono.UI.showLoading(); document.location.replace('" + Tool.toJS(ext) + "');", "button", tab++));
				html.append("</td>");
				html.append("</tr>");
				// Each commit object supplies name, date, username, email, message and an optional
				// diff list of path changes.
				JSONArray cs = GitTool.getAllModuleCommits(mdl, 10);
				for(int i = 0; i < cs.length(); i++) {
					JSONObject c = cs.getJSONObject(i);
					// Commit links reuse the base location with nav=hide; the module and current
					// variants add a type parameter.
					String url = HTTPTool.append(params.getBaseLocation(), "nav=hide&row_id=" + urlParam(mdlId) + "&commit=" + urlParam(c.getString("name")));
					// Alternate rows get the alt class: i=1 gives (2 % 2) == 0, so the second,
					// fourth and later even rows use worklistalt.
					html.append("<tr class=\"worklist" + (((i + 1) % 2) == 0 ? "alt" : "") + "\">");
					html.append("<td class=\"worklist\">");
					html.append("<a tabindex=\"" + tab++ + "\" href=\"javascript:Lanvono.UI.popup({ margin: 25, url: '" + url + "' });\" class=\"mono\">" + c.getString("name") + "</a>");
					html.append("&nbsp;(<a tabindex=\"" + tab++ + "\" href=\"javascript:Lanvono.UI.popup({ margin: 25, url: '" + HTTPTool.append(url, "type=module") + "' });\" class=\"mono\">diff to previous</a>)");
					html.append("&nbsp;(<a tabindex=\"" + tab++ + "\" href=\"javascript:Lanvono.UI.popup({ margin: 25, url: '" + HTTPTool.append(url, "type=current") + "' });\" class=\"mono\">diff to current</a>)");
					html.append("<br/>" + c.getString("date"));
					html.append("</td>");
					html.append("<td class=\"worklist\">" + Tool.toHTML(c.getString("username")) + "<br/>" + Tool.toHTML(c.getString("email")) + "</td>");
					html.append("<td class=\"worklist\">" + Tool.toHTML(c.getString("message")));
					if(c.has("diff")) {
						JSONArray ds = c.getJSONArray("diff");
						for(int j = 0; j < ds.length(); j++) {
							JSONObject d = ds.getJSONObject(j);
							// Both paths set gives orange, with old -> new shown when they differ;
							// only the new path gives green; only the old path gives red.
							String op = d.optString("oldPath");
							String np = d.optString("newPath");
							if(!Tool.isEmpty(op) && !Tool.isEmpty(np)) 
								html.append("<div class=\"mono\" style=\"color: orange;\">" + Tool.toHTML(op) + (op.equals(np) ? "" : " -&gt; " + Tool.toHTML(np)) + "</div>");
							else if(Tool.isEmpty(op))
								html.append("<div class=\"mono\" style=\"color: green;\">" + Tool.toHTML(np) + "</div>");
							else if(Tool.isEmpty(np))
								html.append("<div class=\"mono\" style=\"color: red;\">" + Tool.toHTML(op) + "</div>");
						}
					}
					html.append("</td>");
					html.append("</tr>");
				}
				html.append("</table>");
				html.append("</div>");
				return html.toString();
			} catch(Exception e) {
				return HTMLTool.error(e.getMessage(), getGrant());
			}
		}
	}
}
