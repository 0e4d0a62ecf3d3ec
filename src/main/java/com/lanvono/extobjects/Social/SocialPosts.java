/*
 * Renders the social feed and handles the feed's actions in the same request. display first
 * applies one action from the "action" parameter (post, delete, like, unlike, follow, unfollow,
 * accept, deny), then builds HTML for pending follow requests, the posting form and the visible
 * posts. The buttons in that HTML call socialSubmit, a page script that lets only one navigation
 * through, with URLs that carry the action back to display. When "object" and "row_id" are given,
 * the feed is limited to posts about that record. datetimeMin gives the age limit shared by
 * display and countPosts.
 */
package com.lanvono.extobjects.Social;

import com.lanvono.util.DocumentDB;
import com.lanvono.util.ExternalObject;
import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.GroupDB;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.util.tools.Parameters;
import com.lanvono.webapp.ObjectDocument;
import com.lanvono.webapp.ObjectIndex;

import java.util.Date;
import java.util.List;

/**
 * External object SocialPosts
 */
public class SocialPosts extends ExternalObject {
	private static final long serialVersionUID = 1L;

	/**
	 * Oldest date shown, set by the SOCIAL_POST_DEPTH parameter in days: the default 30 becomes 30
	 * * 3600 * 24 = 2,592,000 seconds before now.
	 */
	private String datetimeMin() {
		int depth = getGrant().getIntParameter("SOCIAL_POST_DEPTH", 30);
		return Tool.shiftSeconds(Tool.getCurrentDateTime(), -1 * depth * 3600 * 24);
	}

	/**
	 * Counts recent posts about the record named by COUNT_KEY that the current user may see. Posts
	 * by the public login are left out. Followers-only posts count only when the user has an
	 * accepted follow of their author.
	 */
	public String countPosts() {
		Grant g = getGrant();
		long count = g.simpleQueryAsLong(
			"select count(p.row_id)" +
			" from social_post p" +
			" where p.pst_user_id <> " + GroupDB.getUserId(Globals.getPublicLogin()) +
			" and p.pst_object = '" + Tool.toSQL(getParameter("COUNT_KEY")) + "'" +
			" and (p.pst_followersonly = '" + "0" + "' or p.pst_user_id in (select f.flw_followed_id from social_follow f where f.flw_follower_id = " + g.getUserId() + " and f.flw_status='A'))" +
			" and p.pst_date >= " + g.getDBToDatetime(datetimeMin()));
		// The label is plural only above one, so 0 and 1 use the singular form.
		return count + " " + g.T("MESSAGE", count > 1);
	}

	@Override
	public String display(Parameters params) {
		Grant g = getGrant();
		// The parent output is built first, yet it is dropped when the user has neither social
		// responsibility, because null is then returned.
		StringBuilder html = new StringBuilder((String) super.display(params));

		if (!g.hasResponsibility("SOCIAL_USER") && !g.hasResponsibility("SOCIAL_ADMIN")) return null;
		ObjectDB post = g.getObject("web_SocialPost", "SocialPost");
		// This spec holds only while actions run; the feed search below replaces it.
		post.setSearchSpec("t.pst_user_id <> " + GroupDB.getUserId(Globals.getPublicLogin()));
		ObjectDB follow = g.getObject("web_SocialFollow", "SocialFollow");
		ObjectDB like = g.getObject("web_SocialLike", "SocialLike");

		ObjectField user = post.getField("pstUserId");
		ObjectField usr_login = post.getField("pstUserId.usr_login");
		ObjectField usr_last_name = post.getField("pstUserId.usr_last_name");
		ObjectField usr_first_name = post.getField("pstUserId.usr_first_name");
		ObjectField pic = post.getField("pstUserId.usr_image_id");
		ObjectField date = post.getField("pstDate");
		ObjectField msg = post.getField("pstMessage");
		ObjectField flw_only = post.getField("pstFollowersOnly");
		ObjectField obj = post.getField("pstObject");

		String object = params.getParameter("object");
		String obj_row_id = params.getParameter("row_id");

		// Object mode needs the pstObject field and both request parameters; otherwise the full
		// feed is shown.
		boolean on_object = (obj != null && !Tool.isEmpty(object) && !Tool.isEmpty(obj_row_id));

		List<String[]> rows = null;

		// Action
		String action = params.getParameter("action");
		if (!Tool.isEmpty(action)) {
			String post_id = params.getParameter("post_id");
			String message = params.getParameter("message");
			boolean fonly = params.getBooleanParameter("flw_only");
			String flw_id = params.getParameter("flw_id");
			if ("add".equals(action)) {
				if (!Tool.isEmpty(message)) {
					// Clears the record for a new row before filling it, so nothing from an
					// earlier selection is kept.
					post.resetValues(true, ObjectField.DEFAULT_ROW_ID);
					user.setValue(g.getUserId());
					date.setValue(new Date());
					msg.setValue(message);
					flw_only.setValue(fonly);
					// The link is stored as "object:row_id", the same form the feed filters on and
					// later splits on the colon.
					if (on_object) obj.setValue(object + ":" + obj_row_id);
					post.save();
				}
			} else if ("del".equals(action)) {
				if (!Tool.isEmpty(post_id)) {
					post.resetFilters();
					post.select(post_id);
					post.del();
				}
			} else if ("like".equals(action)) {
				// A like sets only the post id here.
				like.resetValues(true, ObjectField.DEFAULT_ROW_ID);
				like.getField("likPostId").setValue(post_id);
				like.save();
			} else if ("unlike".equals(action)) {
				// Post id goes into raw SQL, so only numeric ids are accepted
				if (post_id != null && post_id.matches("\\d+"))
					g.update("delete from social_like where lik_user_id = " + g.getUserId() + " and lik_post_id = " + post_id);
			} else if ("follow".equals(action)) {
				follow.resetFilters();
				follow.getField("flwFollowerId").setFilter(g.getUserId());
				follow.getField("flwFollowedId").setFilter(flw_id);
				rows = follow.search(false);

				// A follow row for this pair is reused and set back to "R" (requested), so a
				// denied follow can be requested again without adding a second row. Otherwise a
				// new row is created with only the followed id set here.
				if (rows.size() > 0) {
					follow.setValues(rows.get(0));
					follow.getField("flwStatus").setValue("R");
				} else {
					follow.resetValues(true, ObjectField.DEFAULT_ROW_ID);
					follow.getField("flwFollowedId").setValue(flw_id);
				}
				follow.save();

			} else if ("unfollow".equals(action)) {
				follow.resetFilters();
				follow.getField("flwFollowerId").setFilter(g.getUserId());
				follow.getField("flwFollowedId").setFilter(flw_id);
				rows = follow.search(false);
				// Unfollow deletes the first matching row, and does nothing when none exists.
				if (rows.size() > 0) {
					follow.setValues(rows.get(0));
					follow.del();
				}
			}else if ("accept".equals(action)) {
				// Accept and deny look the row up from the other side: the current user is the
				// followed one and flw_id is the follower.
				follow.resetFilters();
				follow.getField("flwFollowedId").setFilter(g.getUserId());
				follow.getField("flwFollowerId").setFilter(flw_id);
				rows = follow.search(false);
				if (rows.size() > 0) {
					follow.setValues(rows.get(0));
					follow.getField("flwStatus").setValue("A");
					follow.save();
				}
			} else if ("deny".equals(action)) {
				follow.resetFilters();
				follow.getField("flwFollowedId").setFilter(g.getUserId());
				follow.getField("flwFollowerId").setFilter(flw_id);
				rows = follow.search(false);
				if (rows.size() > 0) {
					follow.setValues(rows.get(0));
					follow.getField("flwStatus").setValue("D");
					follow.save();
				}
			}
		}

		// Form submit prevent
		html.append(HTMLTool.jsBlock(
			"var socialSubmitDone = false;" +
			"function socialSubmit(url) {" +
			"if (socialSubmitDone) return false;" +
			"socialSubmitDone = true;" +
			"document.location.replace(url);" +
			"}"
		));

		// Follow requests
		String name = null;
		// Pending requests (status "R") addressed to the current user are listed only on the full
		// feed.
		if (!on_object) {
			follow.resetFilters();
			follow.getField("flwFollowedId").setFilter(g.getUserId());
			follow.getField("flwStatus").setFilter("R");
			rows = follow.search(false);
			if (rows.size() > 0) {
				ObjectField einame = follow.getField("flwFollowerId.usr_login");
				ObjectField eifname = follow.getField("flwFollowerId.usr_first_name");
				ObjectField elname = follow.getField("flwFollowerId.usr_last_name");
				ObjectField epic = follow.getField("flwFollowerId.usr_image_id");

				html.append("<div class=\"ui_social\">");
				html.append(g.T("SOCIAL_REQUESTING_FOLLOWERS") + ":");
				for (int i = 0; i < rows.size(); i++) {
					String[] row = rows.get(i);
					follow.setValues(row);
					name = eifname.getValue() + " " + elname.getValue();
					// With first and last names both empty, the joined name is a single space, so
					// the login is shown instead.
					if (" ".equals(name)) name = einame.getValue();
					name = Tool.toHTML(name);

					html.append("<table style=\"width: 100%;\"><tr><td style=\"width: 30px;\">");

					html.append("<div class=\"ui_social_picture\">");
					try {
						// If building the thumbnail URL throws, the default user image is used;
						// onerror also falls back when the image fails to load in the browser.
						html.append("<img style=\"width: 25px;\" src=\"" + ObjectDocument.getThumbnailURL(follow, epic, false) + "\" ");
						html.append("title=\"" + name + "\" onerror=\"this.src = '" + HTMLTool.getRoot() + "/images/image/user.png';\"/>");
					} catch (Exception e) {
						html.append("<img style=\"width: 25px;\" src=\"" + HTMLTool.getRoot() + "/images/image/user.png\"/>");
					}
					html.append("</div>");

					html.append("</td><td>");
					html.append("<div class=\"ui_social_user\">" + name);

					// flw_id carries the follower's id, and accept or deny is appended when the
					// dialog is confirmed.
					String url = params.getLocation("flw_id=" + follow.getField("flwFollowerId").getValue());
					html.append("&nbsp;<img src=\"" + HTMLTool.getIconURL(g, "unfollow") + "\" class=\"ui_button\" title=\"" + Tool.toHTML(g.T("SOCIAL_ACCEPT")) + "\" onclick=\"Lanvono.UI.yesNoDialog('" + g.T("CONFIRM") + " ?', function() { socialSubmit('" + url + "&action=accept'); });\"/>");
					html.append("&nbsp;<img src=\"" + HTMLTool.getIconURL(g, "unfollow") + "\" class=\"ui_button\" title=\"" + Tool.toHTML(g.T("SOCIAL_DENY")) + "\" onclick=\"Lanvono.UI.yesNoDialog('" + g.T("CONFIRM") + " ?', function() { socialSubmit('" + url + "&action=deny'); });\"/>");
					html.append("</div>");

					html.append("</td></tr></table>");
				}
				html.append("</div>");
			}
		}

		// Posting
		html.append("<div class=\"ui_social\">");
		html.append("<table style=\"width: 100%;\"><tr><td style=\"width: 55px;\">");
		// The current user's picture beside the form, or the default image when they have none.
		DocumentDB doc = g.getPicture();
		try {
			html.append("<img style=\"width: 50px;\" src=\"" + (doc != null ? doc.getThumbnailURL("inline") : HTMLTool.getRoot() + "/images/image/user.png") + "\" ");
			html.append("title=\"" + (name != null ? name : "") + "\" onerror=\"this.src = '" + HTMLTool.getRoot() + "/images/image/user.png';\"/>");
		} catch (Exception e) {
			html.append("<img style=\"width: 50px;\" src=\"" + HTMLTool.getRoot() + "/images/image/user.png\"/>");
		}
		html.append("</td><td>");
		html.append("<div class=\"ui_social_form\">");
		String name_form = "socialform";
		html.append(HTMLTool.openSimpleForm(name_form, params.getBaseLocation(), "POST"));
		html.append("<input type=\"hidden\" name=\"action\" value=\"add\"/>");
		// The hidden object fields keep a new post tied to the record being viewed.
		if (on_object) {
			html.append("<input type=\"hidden\" name=\"object\" value=\"" + Tool.toHTML(object) + "\"/>");
			html.append("<input type=\"hidden\" name=\"row_id\" value=\"" + Tool.toHTML(obj_row_id) + "\"/>");
		}
		html.append("<table style=\"width: 100%;\"><tr>");
		html.append("<td rowspan=\"2\" style=\"min-width: 150px;\">");
		html.append("<textarea name=\"message\" class=\"ui_social_textarea\" placeholder=\"" + g.T("SOCIAL_SHARE_PLACEHOLDER") + "\"></textarea>");
		html.append("</td>");
		html.append("<td style=\"width: 150px;\">");
		html.append("&nbsp;<input type=\"submit\" class=\"ui_button\" value=\"" + g.T("SOCIAL_SHARE") + "\"/>");
		html.append("</td></tr>");
		html.append("<tr><td>&nbsp;<input type=\"checkbox\" name=\"flw_only\" class=\"ui_button\" value=\"1\"/>&nbsp;" + g.T("SOCIAL_FOLLOWERS_ONLY") + "</td></tr>");
		html.append("</table>");
		html.append(HTMLTool.closeForm(name_form));
		html.append("</div>");

		html.append("</td></tr></table>");

		html.append("</div>");

		// Posts
		post.resetFilters();
		// A post is visible when it is not followers-only, when the current user wrote it, or when
		// the user has an accepted follow of its author. Posts by the public login are always left
		// out.
		post.setSearchSpec("t.pst_user_id <> " + GroupDB.getUserId(Globals.getPublicLogin()) +
			" and (t.pst_followersonly = '0' or t.pst_user_id = " + g.getUserId() +
			" or t.pst_user_id in (select f.flw_followed_id from social_follow f where f.flw_follower_id = " + g.getUserId() + " and f.flw_status='A'))");
		date.setFilterDateMin(datetimeMin());
		// In object mode only posts with this exact "object:row_id" link are listed.
		if (on_object) obj.setFilter(object + ":" + obj_row_id);
		// The list is capped at the user's maximum row count.
		rows = post.search(false, g.getMaxRows());
		for (int i = 0; i < rows.size(); i++) {
			String[] row = rows.get(i);
			post.setValues(row);

			String obj_name = "";
			String obj_rowid = "";
			ObjectDB cobj = null;

			if (!on_object) {
				if (!obj.isEmpty()) {
					String[] parts = obj.getValue().split(":");
					obj_name = parts[0];
					obj_rowid = parts[1];
				}

				// On the full feed, a post about a record is skipped when the user cannot access
				// that object or the record cannot be selected, so the summary below always has a
				// selected record.
				if (!Tool.isEmpty(obj_name)) {
					if (!g.accessObject(obj_name)) continue;

					cobj = g.getObject("web_" + obj_name, obj_name);
					if (!cobj.select(obj_rowid)) continue;
				}
			}

			// This name with login is used only as the picture title; the display name below
			// replaces it.
			name = Tool.toHTML(usr_login.getValue() + " (" + usr_first_name.getValue() + " " + usr_last_name.getValue() + ")");
			html.append("<div class=\"ui_social" + (flw_only.getBoolean(false) ? " ui_social_followers" : "") + "\">");
			html.append("<table style=\"width: 100%;\"><tr><td style=\"width: 55px;\">");

			html.append("<div class=\"ui_social_picture\">");
			try {
				html.append("<img style=\"width: 50px;\" src=\"" + ObjectDocument.getThumbnailURL(post, pic, false) + "\" ");
				html.append("title=\"" + name + "\" onerror=\"this.src = '" + HTMLTool.getRoot() + "/images/image/user.png';\"/>");
			} catch (Exception e) {
				html.append("<img style=\"width: 50px;\" src=\"" + HTMLTool.getRoot() + "/images/image/user.png\"/>");
			}
			html.append("</div>");

			html.append("</td><td>");
			name = usr_first_name.getValue() + " " + usr_last_name.getValue();
			if (" ".equals(name)) name = usr_login.getValue();
			name = Tool.toHTML(name);

			html.append("<div class=\"ui_social_user\">" + name);

			// Action links keep the object parameters so that, after the action, the page comes
			// back to the same record's feed.
			String url = params.getLocation("post_id=" + post.getRowId() + (on_object ? "&object=" + Tool.toHTTP(object) + "&row_id=" + Tool.toHTTP(obj_row_id) : ""));
			// The author of a post gets only a delete button, while other users get like, unlike
			// and follow controls.
			if (user.getValue().equals(String.valueOf(g.getUserId()))) {
				html.append("&nbsp;<img src=\"" + HTMLTool.getIconURL(g, "delete") + "\" class=\"ui_button\" title=\"" + Tool.toHTML(g.T("DELETE")) + "\" onclick=\"Lanvono.UI.yesNoDialog('" + g.T("CONFIRM") + " ?', function() { socialSubmit('" + url + "&action=del'); });\"/>");
			} else {
				// A nonzero count means the current user already liked the post, so unlike is
				// offered.
				long count = g.simpleQueryAsLong("select count(*) from social_like where lik_post_id = " + post.getRowId() + " and lik_user_id = " + g.getUserId());
				if (count > 0) {
					html.append("&nbsp;<img src=\"" + HTMLTool.getIconURL(g, "unlike") + "\" class=\"ui_button\" title=\"" + Tool.toHTML(g.T("SOCIAL_UNLIKE")) + "\" onclick=\"socialSubmit('" + url + "&action=unlike');\"/>");
				} else {
					html.append("&nbsp;<img src=\"" + HTMLTool.getIconURL(g, "like") + "\" class=\"ui_button\" title=\"" + Tool.toHTML(g.T("SOCIAL_LIKE")) + "\" onclick=\"socialSubmit('" + url + "&action=like');\"/>");
				}

				// The total like count is shown only when at least one like exists.
				count = g.simpleQueryAsLong("select count(*) from social_like where lik_post_id = " + post.getRowId());
				if (count > 0) html.append("&nbsp;<span class=\"ui_social_like\">(" + count + " " + g.T("SOCIAL_LIKE") + ")</span>");

				// Denied follows are not counted, so after a denial the follow button shows again.
				// A requested or accepted follow shows the stop-follow button.
				count = g.simpleQueryAsLong("select count(*) from social_follow where flw_followed_id = " + user.getValue() + " and flw_follower_id = " + g.getUserId() + " and flw_status <> 'D'");
				if (count == 0) {
					html.append("&nbsp;<img src=\"" + HTMLTool.getIconURL(g, "follow") + "\" class=\"ui_button\" title=\"" + Tool.toHTML(g.T("SOCIAL_START_FOLLOW")) + "\" onclick=\"Lanvono.UI.yesNoDialog('" + g.T("CONFIRM") + " ?', function() { socialSubmit('" + url + "&flw_id=" + user.getValue() + "&action=follow'); });\"/>");
				} else {
					html.append("&nbsp;<img src=\"" + HTMLTool.getIconURL(g, "unfollow") + "\" class=\"ui_button\" title=\"" + Tool.toHTML(g.T("SOCIAL_STOP_FOLLOW")) + "\" onclick=\"Lanvono.UI.yesNoDialog('" + g.T("CONFIRM") + " ?', function() { socialSubmit('" + url + "&flw_id=" + user.getValue() + "&action=unfollow'); });\"/>");
				}
			}
			html.append("</div>");

			html.append("<div class=\"ui_social_date\">" + g.toFormattedDatetime(date.getValue()) + "</div>");
			// The message is HTML-escaped before newlines become line breaks, so the inserted br
			// tags are the only markup.
			html.append("<div class=\"ui_social_post\">" + Tool.toHTML(msg.getValue()).replaceAll("\n", "<br/>") + "</div>");

			// The summary of the linked record appears only on the full feed, since in object mode
			// the record is already the page's subject.
			if (!on_object && cobj != null) {
				String furl = HTMLTool.getFormURL(cobj, obj_rowid, "nav=add");
				// The loop index is passed to the summary along with a key built from the object
				// name and row id.
				String sobj = ObjectIndex.getObjectSummary(cobj, furl, false, true, null, obj_name + "_" + obj_rowid, null, null, i);
				html.append("<div class=\"ui_social_about\">" + g.T("SOCIAL_ABOUT") + "<br/>" + sobj + "</div>");
			}

			html.append("</td></tr></table>");
			html.append("</div>");
		}

		return html.toString();
	}
}
