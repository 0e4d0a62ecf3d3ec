package com.lanvono.util.tools;
import com.lanvono.util.Action;
import com.lanvono.util.DocumentDB;
import com.lanvono.util.ExternalObject;
import com.lanvono.util.FieldArea;
import com.lanvono.util.Grant;
import com.lanvono.util.Message;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.Preference;
import com.lanvono.util.SocialPost;
import com.lanvono.util.Tool;
import com.lanvono.util.integration.DataXML;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONTool {

	/**
	 * Build a JSON data configuration object from object configuration
	 * @param obj Object
	 * @return JSON string
	 */
	public static String jsonPreferences(ObjectDB obj) {
		Grant g = obj.getGrant();
		StringBuilder json = new StringBuilder();
		json.append("{\"list\":[");
		Preference p = g.getPreferenceList(obj.getName());
		List<String> fields = p != null ? p.getVisible() : null;
		// Fields
		boolean first = true;
		// The loop starts at index 1, so the field area at index 0 is never written to the list
		// section.
		for (int i = 1; i < obj.getFieldAreas().size(); i++) {
			FieldArea fa = obj.getFieldAreas().get(i);
			if (obj.isAreaVisible(fa, true, true)) {
				if (!first) json.append(",");
				first = false;
				json.append("{").append(JSONTool.jsonStringDeclaration("area", fa.getName())).append(",")
								.append(JSONTool.jsonStringDeclaration("label", fa.getDisplay())).append(",\"fields\":[");
				boolean comma = false;
				for (int j = 0; j < fa.getFields().size(); j++) {
					ObjectField f = fa.getField(j, false);
					ObjectField r = obj.getRootField(f);
					boolean uk = f.isFunctId() && (!f.isReferenced() || r.isFunctId());
					boolean rq = f.isRequired() && !f.isReferenced();
					if (obj.isFieldVisible(f, true, true)) {
						String input = f.getFullInput();
						// Without a stored list preference, every field that is not list-more-only
						// starts visible. With a preference, only fields whose full input matches
						// a stored entry (after trimming) are visible.
						boolean found = Tool.isEmpty(fields) && !f.isListMore(); // Default behaviour: show all non list only fields
						for (int k = 0; !found && fields != null && k < fields.size(); k++) found = input.equals(fields.get(k).trim());
						if (comma) json.append(","); else comma = true;
						// Dots in the field input are written as "__", and savePreferences turns
						// "__" back into dots. For example, "a.b" is sent as "a__b" and stored
						// again as "a.b".
						json.append("{").append(JSONTool.jsonStringDeclaration("name", input.replace(".", "__"))).append(",")
										.append(JSONTool.jsonStringDeclaration("label", f.getDisplay() + (uk ? " **" : (rq ? " *" : "")))).append(",")
										.append(JSONTool.jsonDeclaration("visible", found))
										.append("}");
					}
				}
				json.append("]");
				json.append("}");
			}
		}
		json.append("]");
		// Search fields
		json.append(",\"search\":[");
		p = g.getPreferenceSearch(obj.getName());
		fields = p != null ? p.getVisible() : null;
		first = true;
		for (int i = 0; i < obj.getFields().size(); i++) {
			ObjectField f = obj.getField(i);
			if (f.getSearch() != 0 && f.getType() != 0) {
				String input = f.getFullInput();
				String label = f.getDisplay();
				if (f.getSearchRequiredDefault() == 1) label += " *";
				else if (f.getSearchRequiredDefault() == 2) label += " **";
				boolean found = Tool.isEmpty(fields) && f.getSearchRequired() != 3; // Default behaviour: show all non disabled search fields
				for (int k = 0; !found && fields != null && k < fields.size(); k++) found = input.equals(fields.get(k).trim());
				if (!first) json.append(",");
				first = false;
				json.append("{").append(JSONTool.jsonStringDeclaration("name", input.replace(".", "__"))).append(",")
								.append(JSONTool.jsonStringDeclaration("label", label)).append(",")
								.append(JSONTool.jsonDeclaration("visible", found))
								.append("}");
			}
		}
		json.append("]");
		// Actions
		json.append(",\"actions\":[");
		List<Action> act = g.getActions(obj.getName());
		p = g.getPreferenceAction(obj.getName());
		List<String> actions = p != null ? p.getVisible() : null;
		first = true;
		for (int i = 0; act != null && i < act.size(); i++) {
			Action a = act.get(i);
			if (a.getType() != 'H') {
				// Unlike the field sections, this default tests the preference itself with
				// isEmpty, not its visible list.
				boolean found = (p == null || p.isEmpty()) && !a.isPlus(); // Default behaviour: show all non plus only actions
				for (int k = 0; !found && actions != null && k < actions.size(); k++) found = a.getName().equals(actions.get(k).trim());
				if (!first) json.append(",");
				first = false;
				json.append("{").append(JSONTool.jsonStringDeclaration("name", a.getName())).append(",")
								.append(JSONTool.jsonStringDeclaration("label", "(" + a.getType() + ") " + Tool.toHTML(a.getDisplay(g.getLang())))).append(",")
								.append(JSONTool.jsonDeclaration("visible", found))
								.append("}");
			}
		}
		json.append("]");
		// Show label
		json.append(",\"actionLabel\":" + (p == null || p.showLabel()));
		// Ends
		json.append("}");
		return json.toString();
	}

	/**
	 * Save preferences for a given object
	 * @param obj Object
	 * @param json JSON configuration
	 */
	public static void savePreferences(ObjectDB obj, String json) {
		Grant g = obj.getGrant();
		// Invalid JSON throws here before any preference is written. A later failure, such as a
		// missing "name", leaves the sections already saved in place.
		JSONObject o = new JSONObject(json);

		// Fields
		JSONArray areas = o.optJSONArray("list");
		String data;
		// A missing "list" array stores "_restore" rather than an empty "visible:hidden" pair.
		if (areas == null)
			data = "_restore";
		else {
			StringBuilder vis = new StringBuilder();
			StringBuilder ext = new StringBuilder();
			for (int a = 0; areas != null && a < areas.length(); a++) {
				JSONObject area = areas.getJSONObject(a);
				JSONArray fields = area.optJSONArray("fields");
				for (int i = 0; fields != null && i < fields.length(); i++) {
					JSONObject f = fields.getJSONObject(i);
					// getString throws when an entry has no "name".
					String name = f.getString("name").replace("__", ".");
					// optBoolean is false when "visible" is absent, so such entries go to the
					// hidden part.
					StringBuilder target = f.optBoolean("visible") ? vis : ext;
					if (target.length() > 0) target.append(",");
					target.append(name);
				}
			}
			// The stored value has the form "visible,...:hidden,...". For example, visible a.b and
			// hidden c give "a.b:c", and no visible fields give ":c".
			data = vis + ":" + ext;
		}
		g.setPreferenceList(obj.getName(), data);

		// Search fields
		JSONArray fields = o.optJSONArray("search");
		if (fields == null)
			data = "_restore";
		else {
			StringBuilder vis = new StringBuilder();
			StringBuilder ext = new StringBuilder();
			for (int i = 0; fields != null && i < fields.length(); i++) {
				JSONObject f = fields.getJSONObject(i);
				String name = f.getString("name").replace("__", ".");
				StringBuilder target = f.optBoolean("visible") ? vis : ext;
				if (target.length() > 0) target.append(",");
				target.append(name);
			}
			data = vis + ":" + ext;
		}
		g.setPreferenceSearch(obj.getName(), data);

		// Actions
		JSONArray actions = o.optJSONArray("actions");
		if (actions == null)
			data = "_restore";
		else {
			StringBuilder vis = new StringBuilder();
			StringBuilder plus = new StringBuilder();
			// The visible part always starts with the label flag, so action names follow it after
			// a comma. For example, visible act1, hidden act2 and labels on give "1,act1:act2".
			String showLabel = o.optBoolean("actionLabel") ? "1" : "0";
			vis.append(showLabel);
			for (int i = 0; actions != null && i < actions.length(); i++) {
				JSONObject a = actions.getJSONObject(i);
				String name = a.getString("name");
				StringBuilder target = a.optBoolean("visible") ? vis : plus;
				if (target.length() > 0) target.append(",");
				target.append(name);
			}
			data = vis + ":" + plus;
		}
		g.setPreferenceAction(obj.getName(), data);
	}

	/**
	 * List social posts
	 * @param g Grant
	 * @param postId Post ID to get only this post or null
	 * @param object Object filter or null
	 * @param rowId Row ID filter or null
	 * @param page Page number (posts are listed only when positive or zero)
	 * @param act Filter posts call to action
	 * @param follow Include follow counters
	 * @param countersOnly If true consider only counters
	 * @param audit Filter audit posts
	 * @param level Audit level filter or null
	 * @return JSON object
	 */
	public static String listSocialPosts(Grant g, String postId, String object, String rowId, int page, boolean act, boolean follow, boolean countersOnly, boolean audit, String level) {
		StringBuilder json = new StringBuilder();
		long count = SocialTool.countPosts(g, object, rowId, null, act, audit);
		// posted counts only the current user's own posts, and it is always 0 in audit mode.
		long posted = audit ? 0 : SocialTool.countPosts(g, object, rowId, g.getUserUniqueId(), false, false);
		json.append("{").append(jsonDeclaration("count", count)).append(",").append(jsonDeclaration("posted", posted));
		if (audit) {
			// Audit level counters use the keys I, W, E and C, which are emitted as info, warn,
			// error and closed.
			Map<String, Long> map = SocialTool.countAuditPosts();
			json.append(",\"levels\":").append("{").append(jsonDeclaration("info", map.get("I"))).append(",")
				.append(jsonDeclaration("warn", map.get("W"))).append(",")
				.append(jsonDeclaration("error", map.get("E"))).append(",")
				.append(jsonDeclaration("closed", map.get("C"))).append("}");
		}
		// With countersOnly, the page, follow counters and list are all omitted.
		if (!countersOnly) {
			json.append(",").append(jsonDeclaration("page", page));
			if (follow)
				json.append(",\"follow\":").append("{").append(jsonDeclaration("followed", SocialTool.countFollows(g, false, "A"))).append(",")
					.append(jsonDeclaration("follower", SocialTool.countFollows(g, true, "A"))).append(",")
					.append(jsonDeclaration("requested", SocialTool.countFollows(g, true, "R"))).append("}");
			json.append(",\"list\":[");
			// A post ID takes precedence over paging. A negative page still reports "page" but
			// yields an empty list.
			if (postId != null) {
				SocialPost p = SocialTool.get(g, postId);
				String x = p.toJSON(g);
				if (x != null) json.append(x);
			} else if (page >= 0) {
				boolean first = true;
				List<SocialPost> list = SocialTool.search(g, object, rowId, page, act, audit, level);
				for (SocialPost p: list) {
					String x = p.toJSON(g);
					// Posts whose toJSON returns null are skipped without leaving a stray comma.
					if (x != null) {
						if (!first) json.append(",");
						first = false;
						json.append(x);
					}
				}
			}
			json.append("]");
		}
		json.append("}");
		return jsonResponse("posts", json.toString());
	}

	/**
	 * Get a social follow
	 * @param g Grant
	 * @param a Author
	 * @return JSON object
	 */
	public static String jsonFollow(Grant g, SocialPost.Author a) {
		String json = a != null ? a.toJSON() : null;
		// A null author is concatenated as the literal null, giving {"author":null}.
		return jsonResponse("follow", "{\"author\":" + json + "}");
	}

	/**
	 * List follows
	 * @param g Grant
	 * @param status Follow status filter
	 * @return JSON object
	 */
	public static String listFollows(Grant g, String status) {
		// Followed
		StringBuilder fd= new StringBuilder();
		// The boolean selects followers when true and followed authors when false.
		List<SocialPost.Author> followed = SocialTool.searchFollows(g, false, status);
		for (int i=0; i<followed.size(); i++) {
			if (i > 0) fd.append(",");
			fd.append(followed.get(i).toJSON());
		}
		// Follower
		StringBuilder fr= new StringBuilder();
		List<SocialPost.Author> follower = SocialTool.searchFollows(g, true, status);
		for (int i=0; i<follower.size(); i++) {
			if (i > 0) fr.append(",");
			fr.append(follower.get(i).toJSON());
		}
		// Result
		return jsonResponse("follow", "{\"followed\":[" + fd + "], \"follower\":[" + fr + "]}");
	}

	/**
	 * List authors from a pattern
	 * @param g Grant
	 * @param req Pattern to match some authors
	 * @param object Object name or null
	 * @param all Searching from all available objects
	 * @return JSON object
	 */
	public static String listAuthors(Grant g, String req, String object, boolean all) {
		StringBuilder list = new StringBuilder();
		List<SocialPost.Author> a = SocialTool.searchAuthor(g, req, object, all);
		for (int i=0; i<a.size(); i++) {
			if (i > 0) list.append(",");
			list.append(a.get(i).toJSON());
		}
		return jsonResponse("follow", "{\"authors\":[" + list + "]}");
	}

	/**
	 * Get a JSON node representing the current news
	 * @param g Grant
	 * @param inlineImages refer images using URL or base64 string
	 * @return string
	 */
	public static String jsonNews(Grant g, boolean inlineImages) {
		StringBuilder json = new StringBuilder();

		// Access to WebNews is granted temporarily when the user lacks it, and it is removed again
		// after the search.
		boolean access = g.accessObject("WebNews");
		if (!access)
			g.addAccessObject("WebNews");

		ObjectDB news = g.getObject("web_WebNews", "WebNews");
		// Clears any filters already on the instance so only the two date bounds below apply.
		news.resetFilters();

		String now = Tool.getCurrentDateTime();
		// Only news with a date at or before now and an expiry date at or after now are returned.
		news.getField("nws_date").setFilterDateMax(now);
		news.getField("nws_expdate").setFilterDateMin(now);

		List<String[]> res = news.search(false);
		for (int i=0; i<res.size(); i++) {
			String[] vals = res.get(i);
			json.append(i==0 ? "" : ",");
			json.append("{")
				  .append(jsonDeclaration("id", vals[0]));
				json.append(",").append(jsonStringDeclaration("date", vals[news.getFieldIndex("nws_date")]));
				json.append(",").append(jsonStringDeclaration("expdate", vals[news.getFieldIndex("nws_expdate")]));
				json.append(",").append(jsonStringDeclaration("title", vals[news.getFieldIndex("nws_title")]));
			// Inline images embed the document node with base64 content. Otherwise only the raw
			// field value is sent.
			if(inlineImages)
				json.append(",").append(jsonDeclaration("image", jsonDocument(g, vals[news.getFieldIndex("nws_image")], true, false, false)));
			else
				json.append(",").append(jsonStringDeclaration("image", vals[news.getFieldIndex("nws_image")]));
				json.append(",").append(jsonStringDeclaration("content", vals[news.getFieldIndex("nws_description")]));
				json.append("}");
		}

		if (!access)
			g.delAccessObject("WebNews");

		return jsonResponse("news", "[" + json + "]");
	}

	/**
	 * Get a JSON node representing a document
	 * @param g Grant
	 * @param docId document ID
	 * @param inlineContent Inline document content
	 * @param inlineThumbnail Inline document thumbnail
	 * @param copy Copy document
	 * @return string
	 */
	public static String jsonDocument(Grant g, String docId, boolean inlineContent, boolean inlineThumbnail, boolean copy) {
		DocumentDB doc = DocumentDB.getDocument(docId, g);
		if (doc == null) return error("No document for ID = " + docId, 2);
		return jsonDocument(g, doc, inlineContent, inlineThumbnail, copy);
	}

	/**
	 * Get a JSON node representing an object reference
	 * @param g Grant
	 * @param val Object reference (object name and row ID separated by a colon)
	 * @param inlines Inlines
	 * @return string
	 */
	public static String jsonMetaObject(Grant g, String val, Parameters.InlineParam inlines) {
		if (Tool.isEmpty(val)) return "{}";
		// The value is expected as "Object:rowId", so "User:12" gives object User and row_id 12.
		// Any other number of colon-separated parts yields "{}".
		String[] v = val.split(":");
		if (v.length != 2) return "{}";
		ObjectDB o = null;
		String details = null;
		// When the object is not granted or the row is not found, only object and row_id are
		// returned.
		if(g.accessObject(v[0])) {
			o = g.getTmpObject(v[0]);
			if(o.select(v[1])) {
				details = jsonStringDeclaration("label", o.getDisplay());
				details = details + "," + jsonStringDeclaration("userkeylabel", o.getUserKeyLabel(null));
				details = details + "," + jsonStringDeclaration("icon", Tool.isEmpty(o.getIconCode()) ? "object" : o.getIconCode());
				if(inlines != null && inlines.objects)
					details = details + "," + jsonDeclaration("item", o.toJSON(inlines, null, false));
			}
		}
		return "{" + jsonStringDeclaration("object", v[0]) + "," + jsonStringDeclaration("row_id", v[1]) + (o != null && details != null ? "," + details : "") + "}";
	}

	/**
	 * @param g Grant
	 * @param doc DocumentDB
	 * @param inlineContent Inline document content
	 * @param inlineThumbnail Inline document thumbnail
	 * @param copy Copy document
	 * @return JSON
	 */
	public static String jsonDocument(Grant g, DocumentDB doc, boolean inlineContent, boolean inlineThumbnail, boolean copy) {
		if (doc == null) return null;
		StringBuilder json = new StringBuilder("{");
		// A copy carries the default row ID instead of the source ID, and it always includes the
		// content so the new document gets the bytes.
		String docId = copy ? ObjectField.DEFAULT_ROW_ID : doc.getId();
		json.append(jsonStringDeclaration("id", Tool.isEmpty(docId) ? "" : docId));
		json.append(",").append(jsonStringDeclaration("name", doc.getName()));
		json.append(",").append(jsonStringDeclaration("path", doc.getPath()));
		json.append(",").append(jsonStringDeclaration("mime", doc.getMIME()));
		json.append(",").append(jsonDeclaration("size", doc.getSize()));
		String object = doc.getObjectRef();
		if(object != null)
			json.append(",").append(jsonStringDeclaration("object", doc.getObjectRef()));
		if(doc.getFieldRef() != null)
			json.append(",").append(jsonStringDeclaration("field", doc.getFieldRef()));
		if(doc.getRowIdRef() != null)
			json.append(",").append(jsonStringDeclaration("rowid", doc.getRowIdRef()));
		if (inlineContent || copy) {
			try {
				String c = new String(Base64Tool.encode(doc.getBytes(true)));
				json.append(",").append(jsonStringDeclaration("content", c));
			} catch (Exception e) {
				json.append(",").append(jsonStringDeclaration("content", ""));
			}
		}
		if (inlineThumbnail) {
			try {
				String c = new String(Base64Tool.encode(doc.getThumbnailBytes(true)));
				json.append(",").append(jsonStringDeclaration("thumbnail", c));
			} catch (Exception e) {
				json.append(",").append(jsonStringDeclaration("thumbnail", ""));
			}
		}
		json.append("}");
		return json.toString();
	}

	/**
	 * Read a document
	 * @param g Grant
	 * @param docId Document ID
	 * @param includeContent Include document content or not
	 * @param includeThumbnail Include thumbnail or not
	 * @return JSON object
	 */
	public static String jsonReadDocument(Grant g, String docId, boolean includeContent, boolean includeThumbnail) {
		DocumentDB doc = DocumentDB.getDocument(docId, g);
		// The document is looked up again inside jsonDocument by ID.
		if (doc == null) return error("No document for ID = " + docId, 2);
		String object = doc.getObjectRef();
		// Access is checked only for documents attached to a non-empty object reference.
		if(object != null && object.length() != 0 && !g.accessObject(object))
			return error("Object " + object + " not granted", 2);
		return jsonResponse("document", jsonDocument(g, docId, includeContent, includeThumbnail, false));
	}

	/**
	 * Write a document (deletes it when content is null)
	 * @param g Grant
	 * @param docId Document ID
	 * @param name Document name
	 * @param path Document path
	 * @param content Document content (base64 encoded)
	 * @param object Object
	 * @param field Field
	 * @param rowId Row ID
	 * @return JSON object
	 */
	public static String jsonWriteDocument(Grant g, String docId, String name, String path, String content, String object, String field, String rowId) {
		String json = null;
		try {
			// A null ID or the default row ID both mean a new document, normalised to "".
			if (docId == null || docId.equals(ObjectField.DEFAULT_ROW_ID)) docId = "";
			// New documents, and documents without a path, use the name as path.
			if(docId.length() == 0 || path == null || path.length() == 0)
				path = name;
			// Null content deletes the document and returns a node with an empty id.
			if (content != null) {
				Message m = DocTool.upload(g, docId, path, Base64Tool.decode(content), null, null, false, object, field, rowId, null, null, null, null, false);
				// The response re-reads the stored document by the ID returned from the upload,
				// without content or thumbnail.
				json = jsonReadDocument(g, (String)m.get("docId"), false, false);
			} else {
				DocTool.delete(g, docId, null, path);
				json = jsonResponse("document", "{" + jsonStringDeclaration("id", "") + "}");
			}
		} catch (Exception e) {
			json = error("Error writing document " + e.getMessage(), 2);
		}
		return json;
	}

	/**
	 * Get a JSON node representing an external object
	 * @param g Grant
	 * @param name External object name
	 * @return JSON string
	 */
	public static String jsonExtObject(Grant g, String name) {
		// A null name is checked for access as "".
		if(name == null) name = "";
		if (g.accessObject(name)) {
			StringBuilder json = new StringBuilder();
			ExternalObject extobject = g.getExternalObject(name);
			String id = extobject.getId();
			json.append("{").append(jsonStringDeclaration("id", id));
			json.append(",").append(jsonStringDeclaration("name", name));
			json.append(",").append(jsonStringDeclaration("label", extobject.getDisplay()));
			json.append(",").append(jsonStringDeclaration("help", extobject.getHelp()));
			String icon = extobject.getIconCode();
			json.append(",").append(jsonStringDeclaration("icon", Tool.isEmpty(icon) ? "extobject" : icon));
			String url = extobject.getURL();
			// An explicit URL is used as is. Otherwise an absolute public or private external
			// object URL is built from the name.
			if(Tool.isEmpty(url)) {
				url = HTMLTool.getAbsoluteURL(extobject.isPublic() ? HTMLTool.getPublicExternalObjectURL(name) : HTMLTool.getExternalObjectURL(name));
			}
			json.append(",").append(jsonStringDeclaration("url", url));
			json.append(",").append(jsonStringDeclaration("mime", extobject.getMIMEType()));
			String res = resourcesToJson(extobject.getResources());
			// The resources entry is added only when the converted resources are not empty.
			if (!Tool.isEmpty(res))
				json.append(",").append(jsonDeclaration("resources", res));
			json.append("}");
			return JSONTool.jsonResponse("extobject", json.toString());
		} else {
			return error("External object " + name + " not granted", 2);
		}
	}

	/**
	 * Convert a JSON object to a DataXML, without previous item nor object
	 * @param item the JSON to transform
	 * @return a DataXML that contains the object info.
	 */
	public static DataXML JsonToXML(JSONObject item) {
		// Delegates with no previous item and no object.
		return JsonToXML(item, null, null);
	}
}
