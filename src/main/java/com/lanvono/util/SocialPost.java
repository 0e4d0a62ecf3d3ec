/*
 * Models a social feed post and its author, and renders both as JSON strings assembled by hand
 * with JSONTool helpers. When a post has both a target object and a row id, toJSON first checks
 * that the grant may access that object and embeds the record's JSON. It returns null if access is
 * denied or the record cannot be read. elapsedTime turns the post datetime into a translated "N
 * units ago" label by choosing the largest unit that fits.
 */
package com.lanvono.util;

import com.lanvono.util.exceptions.GetException;
import com.lanvono.util.tools.JSONTool;
import com.lanvono.util.tools.Parameters;

import java.util.List;

/**
 * Social post
 */
public class SocialPost {

	public static final String STATE_OPENED = "O";
	public static final String STATE_CLOSED = "C";

	public static final String LEVEL_INFO = "I";
	public static final String LEVEL_WARN = "W";
	public static final String LEVEL_ERROR = "E";

	/**
	 * An inner, non-static class, so each Author is created by and tied to its SocialPost
	 * instance.
	 */
	public class Author {
		public String userId = null;
		public String login = null;
		public String fullName = null;
		public String imageId = null;
		public String status = null;
		public String label = null;

		/**
		 * Convert social post author to a JSON string
		 * @return JSON string
		 */
		public String toJSON() {
			// userId, login and fullName are always written. image is written only when imageId is
			// non-empty, and status and label are written together only when status is non-empty,
			// so label never appears alone.
			StringBuilder json = new StringBuilder();
			json.append("{").
					append(JSONTool.jsonStringDeclaration("userId", userId)).
					append(",").
					append(JSONTool.jsonStringDeclaration("login", login)).
					append(",").
					append(JSONTool.jsonStringDeclaration("fullName", fullName));

			if (!Tool.isEmpty(this.imageId))
				json.append(",").append(JSONTool.jsonStringDeclaration("image", this.imageId));

			if(!Tool.isEmpty(this.status)) {
				json.append(",").append(JSONTool.jsonStringDeclaration("status", this.status));
				json.append(",").append(JSONTool.jsonStringDeclaration("label", this.label));
			}

			return json.append("}").toString();
		}
	}

	public Author author = new Author();
	public boolean like = false;
	public List<String> likes = null;
	public int count = 0;
	public String id = null;
	public String datetime = null;
	public String elapsed = null;
	public String message = null;
	public boolean pub = false;
	public String status = null;
	public String level = null;
	public String target = null;
	public String rowId = null;

	/**
	 * Convert social post to a JSON string
	 * @param g Grant
	 * @return JSON string
	 */
	public String toJSON(Grant g) {
		// build json object representation of item if needed
		String item = null;
		// The item is looked up only when both target and rowId are set. Denied access or a
		// GetException makes the whole post render as null, so callers must skip such posts.
		if(this.target != null && this.rowId != null) {
			if(!g.accessObject(this.target))
				return null;
			ObjectDB o = g.getObject("web_"+this.target, this.target);
			try {
				item = JSONTool.get(o, this.rowId, 5, false, null, new Parameters.InlineParam(false, true, true), true, true, null, false, null, null, null, 0);
			} catch (GetException e) {
				return null;
			}
		}

		StringBuilder json = new StringBuilder();
		json.append("{").
				append(JSONTool.jsonStringDeclaration("id", id)).
				append(",").
				append(JSONTool.jsonStringDeclaration("datetime", this.datetime)).
				append(",").
				append(JSONTool.jsonStringDeclaration("elapsed", this.elapsed)).
				append(",").
				append(JSONTool.jsonStringDeclaration("message", this.message)).
				append(",").
				append(JSONTool.jsonDeclaration("author", this.author.toJSON()));

		// Optional keys are added only when non-empty. count is always written, and like appears
		// only when true.
		if(!Tool.isEmpty(target))
			json.append(",").append(JSONTool.jsonStringDeclaration("target", this.target));
		if(!Tool.isEmpty(rowId))
			json.append(",").append(JSONTool.jsonStringDeclaration("rowId", this.rowId));
		if(!Tool.isEmpty(item))
			json.append(",").append(JSONTool.jsonDeclaration("item", item));

		if (!Tool.isEmpty(this.status))
			json.append(",").append(JSONTool.jsonStringDeclaration("status", this.status));

		if (!Tool.isEmpty(this.level))
			json.append(",").append(JSONTool.jsonStringDeclaration("level", this.level));

		json.append(",").append(JSONTool.jsonDeclaration("count", this.count));

		if(this.like)
			json.append(",").append(JSONTool.jsonDeclaration("like", true));

		if(!Tool.isEmpty(this.likes))
			json.append(",").append(JSONTool.jsonDeclaration("likes", JSONTool.jsonStringArray(this.likes)));

		return json.append("}").toString();
	}

	public String elapsedTime(Grant g) {
		return this.datetime != null ? elapsedTime(g, this.datetime) : "";
	}

	/**
	 * Picks the largest unit below its limit. For example, 90 s gives m=1, so "MINUTE". 5000 s
	 * gives m=83, so h=1 "HOUR". 30 days gives w=4 "WEEK". 40 days gives w=5, so the month count
	 * is used. Seconds drive the minute and hour steps, while days and months come from
	 * Tool.diffDate and Tool.diffMonth.
	 */
	public static String elapsedTime(Grant g, String dt) {
		String now = Tool.getCurrentDateTime();
		long s = Tool.diffDatetime(dt, now); // Number of seconds
		if(s < 60) return elapsedTime(g, s, "SECOND");
		long m = s/60; // Number of minutes
		if(m < 60) return elapsedTime(g, m, "MINUTE");
		long h = s/3600; // Number of hours
		if(h < 24) return elapsedTime(g, h, "HOUR");
		int d = Tool.diffDate(dt, now); // Number of days
		if(d < 7) return elapsedTime(g, d, "DAY");
		int w = d/7; // Number of weeks
		if(w < 5) return elapsedTime(g, w, "WEEK");
		int n = Tool.diffMonth(dt, now); // Number of months
		if(n < 12) return elapsedTime(g, n, "MONTH");
		int y = n/12; // Number of years
		return elapsedTime(g, y, "YEAR");
	}

	public static String elapsedTime(Grant g, long qty, String unit) {
		// Fills the translated template, by default "%QTY %UNIT ago". The unit name is translated
		// with the plural flag set when qty is above 1, then lowercased. So qty 1 uses the
		// singular form and qty 0 or 3 the plural.
		String label = g.T("SOCIAL_ELAPSED_TIME", "%QTY %UNIT ago");
		return label.replace("%QTY", String.valueOf(qty)).replace("%UNIT", g.T(unit, (qty>1)).toLowerCase());
	}
}
