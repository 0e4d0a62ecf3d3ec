package com.lanvono.util.tools;

import com.lanvono.bpm.Activity;
import com.lanvono.bpm.ActivityFile;
import com.lanvono.bpm.DataFile;
import com.lanvono.bpm.Processus;
import com.lanvono.bpm.Transition;
import com.lanvono.util.AppLog;
import com.lanvono.util.Crosstab;
import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.PredefinedSearch;
import com.lanvono.util.PrintTemplate;
import com.lanvono.util.Tool;
import com.lanvono.util.View;
import com.lanvono.util.exceptions.ScriptException;
import com.lanvono.webapp.ObjectView;
import com.lanvono.webapp.ProcessForm;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

/** JSON generation related tools */
public class JSONTool {
	/**
	 * JSON-encode action plan (activity) data
	 * @param p Process
	 * @param f Activity file
	 * @param obj Activity object (if any)
	 * @param metadata Include data meta-data?
	 * @return JSON encoded data
	 */
	public static String activityDataToJson(Processus p, ActivityFile f, ObjectDB obj, boolean metadata) {
		StringBuilder json = new StringBuilder();
		// A missing activity file gives the JSON literal null, not an object.
		if (f==null)
			return "null";
		Activity a = f.getActivity();
		Grant g = p.getGrant();
		// The activity is editable only when the file is not read-only, the user may write the
		// activity, and its status is 'R'.
		boolean readonly = f.isReadOnly() || !a.isWriteGranted(g) || f.getStatus()!='R';

		json.append("{").append(JSONTool.jsonStringDeclaration("pid", p.getPID()));
		json.append(",").append(JSONTool.jsonStringDeclaration("aid", f.getAID()));
		json.append(",").append(JSONTool.jsonStringDeclaration("step", a.getStep()));
		json.append(",").append(JSONTool.jsonStringDeclaration("status", f.getStatus()));
		json.append(",").append(JSONTool.jsonDeclaration("readonly", readonly));

		String tpl = a.getUITemplate();
		if (!Tool.isEmpty(tpl))
			json.append(",").append(JSONTool.jsonStringDeclaration("template", tpl));

		// Scheduling and owner fields are only sent for multi-user processes.
		if (p.isMultiUsers()) {
			json.append(",").append(JSONTool.jsonStringDeclaration("start", f.getStartDate()));
			json.append(",").append(JSONTool.jsonStringDeclaration("end", f.getEndDate()));
			json.append(",").append(JSONTool.jsonStringDeclaration("waiting", f.getWaitingTime()));
			json.append(",").append(JSONTool.jsonStringDeclaration("planned", f.getPlanDate()));
			json.append(",").append(JSONTool.jsonStringDeclaration("deadline", f.getDeadline()));
			json.append(",").append(JSONTool.jsonStringDeclaration("ownerId", f.getOwnerId()));
		}

		// Buttons
		List<String> actions = new ArrayList<>();
		// Read-only activities get no edit buttons; the actions array may then be empty, or hold
		// only the close button for multi-user processes.
		if (!readonly) {
			if (a.isReversible())
				actions.add("{"+JSONTool.jsonStringDeclaration("action", "back")+","+JSONTool.jsonStringDeclaration("label", g.T("BACK"))+","+JSONTool.jsonDeclaration("primary", true)+"}");
			// Screen flows label this button NEXT, other processes VALID.
			actions.add("{"+JSONTool.jsonStringDeclaration("action", "validate")+","+JSONTool.jsonStringDeclaration("label", g.T(p.isScreenFlow() ? "NEXT" : "VALID"))+","+JSONTool.jsonDeclaration("primary", true)+"}");
			// Each outgoing transition becomes its own action entry; a null list adds nothing.
			List<Transition> act = p.getNextActions(a.getStep(), true);
			for (int i=0; act!=null && i<act.size(); i++)
				actions.add(JSONTool.transitionMetaDataToJson(g, act.get(i)));
			if (p.isMultiUsers())
				actions.add("{"+JSONTool.jsonStringDeclaration("action", "unlock")+","+JSONTool.jsonStringDeclaration("label", g.T("UNLOCK_ACTIVITY"))+"}");
			if (a.isCancelGranted(g))
				actions.add("{"+JSONTool.jsonStringDeclaration("action", "cancel")+","+JSONTool.jsonStringDeclaration("label", g.T(p.isMultiUsers() ? "CANCEL_ACTIVITY" : "SKIP_ACTIVITY"))+"}");
			if (p.isCancelGranted(g))
				actions.add("{"+JSONTool.jsonStringDeclaration("action", "abort")+","+JSONTool.jsonStringDeclaration("label", g.T("CANCEL_PROCESSUS"))+","+JSONTool.jsonDeclaration("confirm", true)+"}");
		}
		if (p.isMultiUsers())
			actions.add("{"+JSONTool.jsonStringDeclaration("action", "close")+","+JSONTool.jsonStringDeclaration("label", g.T("CLOSE"))+","+JSONTool.jsonDeclaration("primary", readonly)+"}");
		json.append(",\"actions\":[");
		for (int i=0; i<actions.size(); i++) {
			if (i>0)
				json.append(",");
			json.append(actions.get(i));
		}
		json.append("]");

		// Activity data UI meta data
		if (metadata)
			json.append(",").append(JSONTool.jsonDeclaration("metadata", activityMetaDataToJson(a)));

		// Object data
		if (obj != null) {
			// A row is only set for single-record types (D, N, U); other types pass null row
			// values to the meta data.
			String[] row = null;
			json.append(",\"object\":{");
			switch(a.getType()) {
				case 'C':
				case 'M':
					// Paging values stored in the activity's Page data files take precedence over
					// the object's own count, page and max page.
					DataFile df = f.getDataFile("Page", "Count", false);
					json.append("\"count\":").append(df != null ? df.getValue(0) : obj.getCount());
					df = f.getDataFile("Page", "Num", false);
					json.append(",\"page\":").append(df != null ? df.getValue(0) : obj.getCurrentPage());
					df = f.getDataFile("Page", "Max", false);
					json.append(",\"maxpage\":").append(df != null ? df.getValue(0) : obj.getMaxPage());
					json.append(",\"list\":").append(obj.toJSON(obj.getCurrentList(), new Parameters.InlineParam(false, true, true), false, true));
					break;
				case 'D':
				case 'N':
				case 'U':
					json.append("\"item\":").append(obj.toJSON(new Parameters.InlineParam(false, true, true), null, false, true, ""));
					row = obj.getValues();
					break;
				case 'R':
					json.append("\"filters\":").append(filtersToJson(obj, false, true));
					break;
				default: break;
			}
			// Meta data is always appended, even for types that add no list, item or filters.
			json.append(",\"meta\":").append(objectMetaDataToJson(obj, 0, null, row, true, false, null));
			json.append("}");
		}

		// External activity
		if (a.getType() == 'X') {
			// A non-empty external URL is preferred; otherwise the external content is embedded
			// instead.
			String url = f.getExternalURL();
			if (!Tool.isEmpty(url))
				json.append(",").append(JSONTool.jsonStringDeclaration("url", url));
			else {
				String content = ProcessForm.getExternalContent(p, f, null);
				json.append(",").append(JSONTool.jsonStringDeclaration("content", content));
			}
		}

		// Data fields individual meta data
		json.append(",\"data\":{");
		// Comma handling uses a flag because map entries have no index; an empty map gives an
		// empty data object.
		boolean first = true;
		Map<String, List<DataFile>> data = f.dataFiles();
		for (Map.Entry<String, List<DataFile>> entry : data.entrySet()) {
			String group = entry.getKey();
			List<DataFile> list = entry.getValue();
			if (!first) json.append(",");
			first = false;
			json.append("\""+JSONTool.jsonString(group)+"\":{");
			for (int i=0; i<list.size(); i++) {
				if (i>0) json.append(",");
				DataFile df = list.get(i);
				json.append("\""+JSONTool.jsonString(df.getName())+"\":{");
				json.append(JSONTool.jsonStringDeclaration("values", p.parseValues(f, df)));
				// The default value is only emitted when it is not empty.
				if (!Tool.isEmpty(df.getData().getValue()))
					json.append(",").append(JSONTool.jsonStringDeclaration("dflt", df.getData().getValue()));
				ObjectField field = df.getData().getField();
				// Field meta data is only emitted when requested and when the data is bound to an
				// object field.
				if (metadata && field!=null)
					json.append(",").append(JSONTool.jsonDeclaration("field", objectFieldMetaDataToJson(g, field)));
				json.append("}");
			}
			json.append("}");
		}
		json.append("}");

		json.append("}");
		return json.toString();
	}

	/**
	 * JSON-encode activity data
	 * @param pcs Process
	 * @param af Activity file
	 * @param object Object (optional)
	 * @return JSON encoded activity
	 */
	public static String activityData(Processus pcs, ActivityFile af, ObjectDB object) {
		return activityData(pcs, af, object, true, false);
	}

	/**
	 * JSON-encode activity data
	 * @param pcs Process
	 * @param af Activity file
	 * @param object Object (optional)
	 * @param metadata Include activity meta-data?
	 * @param embedded Is the JSON embedded in an other JSON structure?
	 * @return JSON encoded activity
	 */
	public static String activityData(Processus pcs, ActivityFile af, ObjectDB object, boolean metadata, boolean embedded) {
		String json = JSONTool.activityDataToJson(pcs, af, object, metadata);
		// Embedded callers get the bare object; otherwise it is wrapped in a response keyed
		// "activity".
		return embedded ? json : jsonResponse("activity", json);
	}

	/**
	 * JSON-encode indexed objects meta data
	 * @param g Grant
	 * @return JSON encoded indexed objects meta data
	 */
	public static String indexMetaDataToJson(Grant g) {
		StringBuilder json = new StringBuilder();
		json.append("{");
		json.append("\"indexed\":[");
		List<String> objs = g.accessIndexedObjects();
		for (int i=0; i<objs.size(); i++) {
			if (i>0) json.append(",");
			ObjectDB o = g.getMainObject(objs.get(i));
			json.append("{\"name\":\"").append(o.getName()).append("\",\"label\":\"").append(JSONTool.jsonString(o.getDisplay())).append("\"}");
		}
		json.append("]");
		List<String> docs = DocTool.getIndexedDocObjects();
		// withDocs is only present when a document index list exists.
		if (docs!=null) {
			// A flag rather than the index decides the separator, because objects without access
			// are skipped.
			boolean first = true;
			json.append(",\"withDocs\":[");
			for (String obj : docs) {
				if (!g.accessObject(obj)) continue;
				if (!first) json.append(",");
				first = false;
				ObjectDB o = g.getMainObject(obj);
				json.append("{\"name\":\"").append(o.getName()).append("\",\"label\":\"").append(JSONTool.jsonString(o.getDisplay())).append("\"}");
			}
			json.append("]");
		}
		json.append("}");
		return json.toString();
	}

	/**
	 * JSON-encoded session information
	 * @param g Grant
	 * @param session HTTP session
	 * @param embedded Is the JSON embedded in an other one?
	 * @return JSON encoded session information
	 */
	public static String jsonSessionInfo(Grant g, HttpSession session, boolean embedded) {
		StringBuilder json = new StringBuilder();
		json.append("{").append(JSONTool.jsonStringDeclaration("login", g.getLogin()));
		json.append(",").append(JSONTool.jsonStringDeclaration("id", session.getId()));
		// The interval is in seconds and integer division truncates, so 1800 gives 30 and 90 gives
		// 1.
		json.append(",").append(JSONTool.jsonDeclaration("timeout", session.getMaxInactiveInterval()/60));
		json.append(",").append(JSONTool.jsonStringDeclaration("created", Tool.toDatetime(new Date(session.getCreationTime()))));
		json.append(",").append(JSONTool.jsonStringDeclaration("lastaccess", Tool.toDatetime(new Date(session.getLastAccessedTime()))));
		// Max inactive interval is in seconds, access time in milliseconds
		json.append(",").append(JSONTool.jsonStringDeclaration("expires", Tool.toDatetime(new Date(session.getLastAccessedTime() + session.getMaxInactiveInterval() * 1000L))));
		json.append(",").append(JSONTool.jsonStringDeclaration("timezone", Tool.getTimeZone(false)));
		json.append(",").append(JSONTool.jsonDeclaration("licensed", LicenseTool.isLicensed()));
		String t = g.getAuthToken();
		// Token fields are only sent when the grant holds a non-empty token.
		if (!Tool.isEmpty(t))
			 json.append(",").append(JSONTool.jsonStringDeclaration("authtoken", t))
			 	 .append(",").append(JSONTool.jsonStringDeclaration("authtokenexpires", g.getAuthTokenExpiry()));
		json.append("}");
		return embedded ? json.toString() : jsonResponse("session", json.toString());
	}

	/**
	 * JSON-encoded application information
	 * @param g Grant
	 * @param embedded Is the JSON embedded in an other one?
	 * @return JSON application information as a string
	 */
	public static String jsonAppInfo(Grant g, boolean embedded) {
		StringBuilder json = new StringBuilder();
		json.append("{").append(JSONTool.jsonStringDeclaration("name", Globals.getApplicationName()));
		json.append(",").append(JSONTool.jsonStringDeclaration("title", g.getWindowTitle()));
		json.append(",").append(JSONTool.jsonStringDeclaration("server", Globals.getServerVendor()+" "+Globals.getServerVersion()));
		json.append(",").append(JSONTool.jsonStringDeclaration("version", g.getVersion()));
		// Version and patch level are joined with a dot, e.g. "5" and "2" give "5.2".
		json.append(",").append(JSONTool.jsonStringDeclaration("platformversion", Globals.getPlatformVersion()+"."+Globals.getPlatformPatchLevel()));
		json.append(",").append(JSONTool.jsonStringDeclaration("encoding", Globals.getPlatformEncoding()));
		json.append(",").append(JSONTool.jsonStringDeclaration("database", g.getDBInfo()));
		json.append("}");
		return embedded ? json.toString() : jsonResponse("info", json.toString());
	}

	/**
	 * JSON-encoded system information
	 * @param g Grant
	 * @param embedded Is the JSON embedded in an other one?
	 * @return JSON-encoded system information
	 */
	public static String jsonSysInfo(Grant g, boolean embedded) {
		StringBuilder json = new StringBuilder();

		SystemTool.SystemInfo info = SystemTool.getInfo();

		json.append("{").append(JSONTool.jsonDeclaration("cacheobject", info.cacheObject));
		json.append(",").append(JSONTool.jsonDeclaration("cacheobjectmax", info.cacheObjectMax));
		json.append(",").append(JSONTool.jsonDeclaration("cachegrant", info.cacheGrant));
		json.append(",").append(JSONTool.jsonDeclaration("cachegrantmax", info.cacheGrantMax));
		json.append(",").append(JSONTool.jsonDeclaration("heapsize", info.heapSize));
		json.append(",").append(JSONTool.jsonDeclaration("heapfreesize", info.heapFreeSize));
		json.append(",").append(JSONTool.jsonDeclaration("heapmaxsize", info.heapMaxSize));
		json.append(",").append(JSONTool.jsonDeclaration("dirdbdoc", info.dirDBDocSize));
		json.append(",").append(JSONTool.jsonDeclaration("dircache", 0)); // TODO: Implement
		json.append(",").append(JSONTool.jsonDeclaration("dirrecyclebin", info.dirBinSize));
		json.append(",").append(JSONTool.jsonDeclaration("diskfree", info.diskFree));
		json.append("}");
		return embedded ? json.toString() : jsonResponse("sysinfo", json.toString());
	}

	/**
	 * JSON-encoded view meta-data
	 * @param g Grant
	 * @param v View
	 * @param parent Parent object
	 * @param home Home page view?
	 * @return JSON-encoded view meta-data
	 */
	public static String viewMetadataToJson(Grant g, View v, ObjectDB parent, boolean home) {
		// Update access on ViewItem decides whether items expose their raw codes, search ids,
		// specs and crosstab definitions, or only the resolved value.
		boolean isAdmin = g.accessUpdate("ViewItem"); // Full access
		StringBuilder json = new StringBuilder();
		json.append("{").append(JSONTool.jsonStringDeclaration("id", v.getId()));
		json.append(",").append(JSONTool.jsonStringDeclaration("name", v.getName()));
		json.append(",").append(JSONTool.jsonStringDeclaration("label", v.getDisplay(g.getLang())));
		// With a parent, visibility depends on whether the parent can reference the view target,
		// not on the view's own flag.
		json.append(",").append(JSONTool.jsonDeclaration("visible", parent==null ? v.isVisible() : parent.canReference(v.getTarget(), v.getReference())));
		json.append(",").append(JSONTool.jsonDeclaration("order", v.getOrder()));
		json.append(",").append(JSONTool.jsonStringDeclaration("icon", v.getIcon()));
		json.append(",").append(JSONTool.jsonStringDeclaration("template", v.getTemplate()));
		if (!Tool.isEmpty(v.getUITemplate()))
			json.append(",").append(JSONTool.jsonStringDeclaration("uiTemplate", v.getUITemplate()));

		String help = v.getHelp(g.getLang());
		if (!Tool.isEmpty(help))
			json.append(",").append(JSONTool.jsonStringDeclaration("help", help));
		if (!Tool.isEmpty(v.getTarget()))
			json.append(",").append(JSONTool.jsonStringDeclaration("target", v.getTarget()));
		if (!Tool.isEmpty(v.getReference()))
			json.append(",").append(JSONTool.jsonStringDeclaration("reference", v.getReference()));

		// Only an external item whose URL is an [EXPR: expression clears this flag. Such a URL is
		// evaluated per request and may carry the parent row id.
		boolean cacheable = true;

		List<View.Item> list = v.getItems();
		if (list != null) {
			json.append(",\"items\":[");
			for (int i = 0; i < list.size(); i++) {
				View.Item item = list.get(i);
				String content = item.getContent();
				// Every branch must leave content as a ready JSON value (quoted string, object or
				// null), because it is later appended raw through jsonDeclaration.
				if (item.getType() == 'L') { // Connected login
					content = "\"" + jsonString(g.getLogin()) + "\"";
				} else if (item.getType() == 'D') { // Current date and time
					try {
						content = "\"" + Tool.getHumanReadableDatetime(new Date(), g.getLang()) + "\"";
					} catch (Exception e) {
						// A date formatting failure yields an empty string rather than failing the
						// whole view.
						content = "\"\"";
					}
				} else if (item.getType() == 'T') { // Current time
					try {
						content = "\"" + Tool.getTimeFormat().format(new Date()) + "\"";
					} catch (Exception e) {
						content = "\"\"";
					}
				} else if (item.getType() == 'C') { // Content is a code
					content = "{\"code\":\"" + jsonString(content) + "\",\"label\":\"" + jsonString(g.T(content)) + "\"}";
				} else if (item.getType() == 'I') { // Content is an image
					// This is a regex replacement, hence the escaped brackets; only the first
					// [root] is replaced.
					String url = content.replaceFirst("\\[root\\]", HTMLTool.getRoot());
					content = isAdmin ? "{\"code\":\"" + jsonString(content) + "\",\"src\":\"" + jsonString(url) + "\"}" : "\"" + jsonString(url) + "\"";
				} else if (item.getType() == 'E') { // External page URL
					try {
						String url = "";
						if (!Tool.isEmpty(content)) {
							if (HTMLTool.isJavascriptStatement(content))
								url = content;
							else if (content.startsWith("[EXPR:")) {
								cacheable = false;
								url = g.evalURLExpression(content);
								if (parent != null && url.indexOf("object=") < 0) // Pass the parent object when the URL names no object
									url = HTTPTool.append(url, "object=" + parent.getName() + "&row_id=" + parent.getRowId());
								// Expression URLs always get embedded=true, after the optional
								// parent object and row id.
								url = HTTPTool.append(url, "embedded=true");
							}
							// Unlike the image branch, this replaces every [root] occurrence, not
							// only the first.
							url = url.replace("[root]", HTMLTool.getRoot());
						}
						content = isAdmin ? "{" +
							"\"code\":\"" + jsonString(content) + "\"," +
							"\"url\":\"" + jsonString(url) + "\"" +
							(item.getParameter("extobject")!=null ? ",\"ext\":\""+jsonString(item.getParameter("extobject"))+"\"" : "") +
							"}" : "\"" + jsonString(url) + "\"";
					} catch (ScriptException e) {
						AppLog.error(JSONTool.class, "viewMetadataToJson", "URL expression evaluation error: " + content, e, g);
						content = "null";
					}
				} else if (item.getType() == 'S') { // Content is a search (arbitrary object with a predefined search)
					ObjectDB o = ObjectView.getItemObject(g, item, home, parent, true);
					PredefinedSearch.apply(o, item.getFilters(o));
					String obj = o.getName();
					String filters = item.getContent();
					// A scripted object is reported with an empty object name; the instance name
					// is still given.
					content = "{\"object\":\"" + jsonString("ScriptedObjectDB".equals(obj) ? "" : obj) + "\",\"inst\":\"" + jsonString(o.getInstanceName())
						  + "\""
						  + (isAdmin ? ",\"search\":\"" + jsonString(item.getParams().get("searchId")) + "\",\"name\":\"" + jsonString(item.getParams().get("searchName"))
						  + "\",\"spec\":\"" + jsonString(item.getSearchSpec()) + "\"" : "")
						  + ",\"filters\":" + (Tool.isEmpty(filters) ? "{}" : filters) + "}";
				} else if (item.getType() == 'P' && parent != null) { // Parent object name and field name
					ObjectDB o = ObjectView.getItemObject(g, item, home, parent, true);
					// Content is read as "object;field", so "Obj;fld" yields object "Obj" and
					// field "fld"; a missing part is emitted as JSON null.
					String[] src = content.split(";");
					String object = src.length > 0 ? src[0] : null;
					String field = src.length > 1 ? src[1] : null;
					content = "{\"object\":" + (object == null ? "null" : ("\"" + object + "\"")) + (o != null ? ",\"inst\":\"" + o.getInstanceName() + "\"" : "") + ",\"field\":" + (field == null ? "null" : ("\"" + field + "\"")) + "}";
				} else if (item.getType() == 'X') { // Crosstab
					ObjectDB o = ObjectView.getItemObject(g, item, home, parent, true);
					// Crosstab content is read as "name;object", the reverse of the 'P' order;
					// missing parts are emitted as JSON null.
					String[] src = content.split(";");
					String name = src.length > 0 ? src[0] : null;
					String object = src.length > 1 ? src[1] : null;
					// The crosstab definition is only looked up for admins and when the item
					// object could be resolved.
					Crosstab ct = (o ==null || !isAdmin) ? null : o.getCrosstab(name);
					String options = "";
					Map<String, String> p = item.getParams();
					if (p!=null && p.size()>0)
						for (Map.Entry<String, String> e : p.entrySet()) {
							// Item parameters become an "options" object, which is omitted when
							// there are none.
							if (options.length()>0) options+=",";
							options+=jsonStringDeclaration(e.getKey(), e.getValue());
						}
					content = "{\"object\":" + (object == null ? "null" : ("\"" + object + "\"")) + (o!=null ? ",\"inst\":\"" + o.getInstanceName() + "\"" : "") + ",\"name\":" + (name == null ? "null" : ("\"" + name + "\"")) +
						(options.length()>0?",\"options\":{"+options+"}":"") +
						(isAdmin ? ",\"crosstab\":\"" + jsonString(Crosstab.getCrosstabId(name)) + "\""+
									","+"\"spec\":\"" + jsonString(item.getSearchSpec()) + "\"" +
									(ct!=null?",\"meta\":"+ct.toJSONDefinition() : "")
									: "") +
						"}";
				} else if (item.getType() == 'Z') { // Print
					ObjectDB o = ObjectView.getItemObject(g, item, home, parent, true);
					// Print content is read as "name;object", the same order as crosstab items.
					String[] src = content.split(";");
					String name = src.length > 0 ? src[0] : null;
					String object = src.length > 1 ? src[1] : null;
					content = "{\"object\":" + (object == null ? "null" : ("\"" + object + "\"")) + (o != null ? ",\"inst\":\"" + o.getInstanceName() + "\"" : "") + ",\"name\":" + (name == null ? "null" : ("\"" + name + "\"")) +
						(isAdmin ? ",\"print\":\"" + jsonString(PrintTemplate.getPrintTemplateId(name, g.getLang())) + "\"" : "") +
						"}";
				} else // String content
					content = "\"" + jsonString(content) + "\"";
				if (i > 0)
					json.append(",");
				json.append("{").append(JSONTool.jsonDeclaration("pos", item.getPosition()));
				json.append(",").append(JSONTool.jsonStringDeclaration("type", item.getType()));
				json.append(",").append(JSONTool.jsonDeclaration("title", item.isTitleVisible()));
				json.append(",").append(JSONTool.jsonStringDeclaration("label", item.getDisplay(g.getLang())));
				json.append(",").append(JSONTool.jsonDeclaration("content", content));
				json.append("}");
			}
			json.append("]");
		}
		
		// Always emitted, even when the view has no items.
		json.append(",").append(JSONTool.jsonDeclaration("cacheable", cacheable));
		
		json.append("}");
		return json.toString();
	}
}
