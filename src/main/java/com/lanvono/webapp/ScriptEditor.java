/*
 * Builds a tabbed source-editor page for script-like records and answers its AJAX actions. display
 * rebuilds the open tabs from the user's EDITOR_PREFS parameter when the request has no action,
 * then passes the request to doAction. doAction either returns a reply (completion list, tab
 * switch, tab close) or falls through so the page is rendered by getTabs and displayEditor. Open
 * tabs are held in tabKeys (tab order) and editors (by key), and currentTab is an index into
 * tabKeys. savePrefs writes them back as one line per editor, which loadPrefs parses, and
 * Editor.init checks access and derives each tab's title, type, icon, filename and help from the
 * record.
 */
package com.lanvono.webapp;

import com.lanvono.bpm.ProcessusCore;
import com.lanvono.util.AppLog;
import com.lanvono.util.Disposition;
import com.lanvono.util.DocumentDB;
import com.lanvono.util.Grant;
import com.lanvono.util.ObjectCore;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.ScriptInterpreter;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.FileTool;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.util.tools.JSONTool;
import com.lanvono.webapp.tools.ServletParameters;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Script editor
 */
public class ScriptEditor implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Set by init(HTMLPage); display and every action read m_grant and m_html, so init must run
	 * first.
	 */
	protected HTMLPage m_html = null;
	private Grant m_grant = null;
	private Navigator m_nav = null;

	/**
	 * Initialize the script editor
	 * @param html HTML page
	 */
	public void init(HTMLPage html) {
		m_html = html;
		m_grant = html.getGrant();
		m_nav = html.getNavigator();
	}

	// State
	private List<String> tabKeys = new ArrayList<>();
	/**
	 * Keyed by Editor.getKey() ("obj.field.rowId"); tabKeys holds the same keys in tab order, and
	 * every add or remove updates both.
	 */
	private HashMap<String, Editor> editors = new HashMap<>();
	/**
	 * Index into tabKeys; the "tab" action stores -1 for an unknown key, and loadPrefs resets any
	 * out-of-range value to 0.
	 */
	private int currentTab = 0;

	/**
	 * Display the script editor
	 * @param params Servlet parameters
	 */
	public String display(ServletParameters params) {
		// Prepare tabs
		String action = params.getParameter("action");
		// A request with a null or empty action is a fresh page load, so tabs are rebuilt from
		// saved prefs before doAction (whose addtab branch also takes a null action) can append
		// one.
		if (Tool.isEmpty(action)) loadPrefs();

		// Do actions
		String json = doAction(action, params);
		// A non-null reply means an AJAX action was answered and no page is rendered.
		if (json != null) return json;

		// Open HTML page
		String html = m_html.open(
			m_grant.T("EDIT"),
			null,
			true,
			false,
			false,
			false,
			false,
			false,
			false,
			false,
			false,
			null,
			null,
			"work"
		);

		// Scripts
		html += HTMLTool.jsInclude(HTMLTool.getRoot() + "/scripts/editor.js");
		
		// Ace editor
		boolean ace = m_grant.getFlagParameter("USE_FILEEDITOR", true);
		// USE_FILEEDITOR defaults to true; when false, displayEditor renders plain textareas
		// instead of Ace containers.
		if (ace)
			html+=HTMLTool.jsIncludes(HTMLTool.aceJS(), "UTF-8");
		if (!m_grant.isResponsive())
			html += HTMLTool.title(m_grant, m_grant.T("EDIT"), "edit", null, (m_nav != null) ? m_nav.display(m_grant) : null, null);
		// tabs
		html+= getTabs(m_grant, ace);

		html += m_html.close();
		return html;
	}

	/**
	 * Get the script editor tabs
	 * @return tabs HTML and JS
	 */
	private String getTabs(Grant g, boolean ace) {
		// Two scripts are built per tab: js declares the array t of tab descriptors, and reg
		// collects Lanvono.Editor.add calls that run on load before the tabs widget is created.
		StringBuilder html = new StringBuilder();
		String js = "var t=[";
		String reg = "";
		for (int i = 0; i < this.tabKeys.size(); i++) {
			String key = this.tabKeys.get(i);
			Editor e = this.editors.get(key);
			// The div id uses the key, which stays the same across requests; the tab id uses the
			// position, so it shifts when an earlier tab is closed.
			String divId = "ed_" + key;
			String tabId = "ed_" + i;
			String
				activ = "function(s){ Lanvono.Editor.displayTab('" + jsString(key) + "'); }",
				close = "function(s,rm){ Lanvono.Editor.closeTab('" + jsString(key) + "',rm); }",
				content = displayEditor(e, ace, "edit" + i, divId, true);

			if (i > 0) js += ",";
			js += "{" + JSONTool.jsonStringDeclaration("id", tabId);
			// The label starts with an empty span with id changed_<tabId> and is followed by the
			// HTML-escaped title.
			js += "," + JSONTool.jsonStringDeclaration("label", "<span id=\"changed_" + tabId + "\" />" + Tool.toHTML(e.title));
			if (e.icon != null)
				js += "," + JSONTool.jsonStringDeclaration("icon", HTMLTool.getIconURL(g, "filetypes/" + e.icon));
			if (e.help != null)
				js += "," + JSONTool.jsonStringDeclaration("title", e.help);
			// Only the tab at currentTab is active; with currentTab at -1 no tab is marked active.
			js += "," + JSONTool.jsonDeclaration("active", i == this.currentTab);
			js += "," + JSONTool.jsonDeclaration("activate", activ);
			js += "," + JSONTool.jsonDeclaration("closeable", true);
			js += "," + JSONTool.jsonDeclaration("close", close);
			js += "," + JSONTool.jsonStringDeclaration("content", content) + "}";
			JSONObject opts = null;
			try {
				// ACE_OPTIONS is parsed as JSON for each tab; an unparsable value falls back to an
				// empty object, so the defaults below apply.
				opts = new JSONObject(g.getParameter("ACE_OPTIONS", "{}"));
			} catch (Exception ej) {
				opts = new JSONObject();
			}
			// Default theme if not defined in options
			if (!opts.has("theme"))
				opts.put("theme", g.getParameter("ACE_THEME", "eclipse").toLowerCase());
			if (!opts.has("keybindings"))
				opts.put("keybindings", g.getParameter("ACE_KEYBINDINGS", "default").toLowerCase());
			// Keybindings are emitted only when not "default"; wrap and invisibles default to
			// false. For example, ACE_OPTIONS {"wrap":true} with ACE_THEME unset yields
			// theme:"eclipse", wrap:true, invisibles:false and no keybindings entry.
			reg +=	"Lanvono.Editor.add({" +
				" key:\"" + jsString(key) + "\", divid:\"" + jsString(divId) + "\", tabid:\"" + tabId +
				"\", obj:\"" + jsString(e.obj) + "\", inst:\"" + jsString(e.inst) + "\", field:\"" + jsString(e.field) + "\", rowid:\"" + jsString(e.rowId) +
				"\",title: \"" + Tool.toJS(e.title) + "\", filename: \"" + Tool.toJS(e.filename) +
				"\",type:\"" + jsString(e.type) + "\", scope:\"" + jsString(e.scope) + 
				"\", useace:" + ace +
					// Ace editors customization
					(!"default".equals(opts.getString("keybindings")) ? 
						"," + "keybindings:\"" + opts.getString("keybindings") + "\"" : "") +
					"," + "theme:\"" + opts.getString("theme") + "\"" +
					"," + "wrap:" + opts.optBoolean("wrap", false) +
					"," + "invisibles:" + opts.optBoolean("invisibles", false) +
				"});";
		}
		js += "];";

		if(m_grant.isResponsive()){
			html.append("<div id=\"editors\" class=\"ace_editors\" style=\"top:0; margin:10px 10px 5px 10px;\"></div>");
		} else {
			html.append("<div id=\"editors\" class=\"ace_editors\"></div>");
		}
		// On load, each editor is registered first, then the tabs widget is built into #editors
		// from t and kept in Lanvono.Editor._tabs.
		html.append(HTMLTool.jsBlock(
			js + "onload_functions.push(function() { " + reg + "Lanvono.Editor._tabs = "
			+ "Lanvono.UI.tabs(\"editors\",t); $(\".ui_tab_contents\").css(\"position\",\"relative\").css(\"min-height\",\"100%\"); });"));
		return html.toString();
	}

	/**
	 * Encode a value for a JavaScript string literal within a script block
	 * @param s Value
	 * @return Encoded value
	 */
	private static String jsString(String s) {
		// String.valueOf turns null into "null"; after JS escaping, "</" becomes "<\/" so a value
		// such as "a</script>" cannot end the surrounding script element yet reads the same inside
		// the JS string.
		return Tool.toJS(String.valueOf(s)).replace("</", "<\\/");
	}

	/**
	 * Process actions
	 * @param action Action name
	 * @param params Servlet parameters
	 * @return JSON if processed action ready to be returned
	 */
	private String doAction(String action, ServletParameters params) {
		// Returns completion entries for the fields and methods of the class named by "class",
		// filtered by a case-insensitive prefix match.
		if ("completion".equals(action)) {
			JSONArray res = new JSONArray();
			String cls = params.getParameter("class");
			// Both the prefix and the names are lowercased, and an empty prefix keeps every
			// member; prefix "get" matches "getName" and "GETX".
			String prefix = params.getParameter("prefix", "").toLowerCase();
			if (!Tool.isEmpty(cls)) {
				try {
					JSONObject info = ScriptInterpreter.getJavadocInfo(cls);
					if (info != null) {
						// This header starts each entry's docHTML; clicking the class name opens
						// its javadoc.
						String title = "<b>class</b>: <span class=\"mono pointer\" onclick=\"Lanvono.Editor.javadoc('"+ Tool.toJS(info.getString("name")) +"')\">" + info.getString("name") + "</span><hr>";
						JSONArray fields = info.optJSONArray("fields");
						for (int i = 0; fields != null && i < fields.length(); i++) {
							JSONObject field = fields.getJSONObject(i);
							String fld = field.getString("name");
							if (prefix.length() == 0 || fld.toLowerCase().startsWith(prefix)) {
								// Fields get score 998 and methods 999, so the two member kinds
								// carry distinct scores.
								res.put(new JSONObject()
									.put("caption", fld)
									.put("value", fld)
									.put("docHTML", title + "<div><span class=\"mono\">" + field.getString("type") + " <b>" + field.getString("name") + "</b></span>" + " " + field.optString("comment") + "</div>")
									.put("meta", "class field")
									.put("score", 998)
								);
							}
						}
						JSONArray methods = info.optJSONArray("methods");
						for (int i = 0; methods != null && i < methods.length(); i++) {

							JSONObject method = methods.getJSONObject(i);
							String meth = method.getString("name");
							if (prefix.length() == 0 || meth.toLowerCase().startsWith(prefix)) {
								StringBuilder doc =new StringBuilder("<div class=\"javadoc\">");
								doc.append(title+"<div class=\"mono\">" + method.getString("signature") + "</b></div>");
								if (method.has("comment"))
									doc.append("<div class=\"pre\">"+method.getString("comment")+"</div>");
								if (method.has("returncomment"))
									doc.append("<div>Return: "+method.getString("returncomment")+"</div>");
								JSONArray ps = method.optJSONArray("parameters");

								// The loop below repeats the null check on ps, so a missing
								// parameter list adds no list at all.
								if (!Tool.isEmpty(ps)) {
									doc.append("<ul>");
									for (int j = 0; ps != null && j < ps.length(); j++) {
										JSONObject p = ps.getJSONObject(j);
										doc.append("<li><span class=\"mono\">" + p.getString("type") + " <b>" + p.getString("name") + "</b></span> " + p.optString("comment", "")+ "</li>");
									}
									doc.append("</ul>");
								}
								doc.append("</div>");
								// Caption and inserted value come from the method's "helper"
								// string rather than its bare name.
								res.put(new JSONObject()
									.put("caption", method.getString("helper"))
									.put("value", method.getString("helper"))
									.put("docHTML", doc)
									.put("meta", "class method")
									.put("score", 999)
								);
							}
						}
					}

				} catch (Exception e) {
					// Any failure is only logged; the entries gathered so far are still returned
					// below.
					AppLog.warning(getClass(), "doAction", "Unable to get javadoc info for class " + cls, e, m_grant);
				}
			}
			// Always a JSON array string, "[]" when no class is given or nothing matches.
			return res.toString();
		} else if ("tab".equals(action)) {
			String key = params.getParameter("key");
			// Records the active tab so the next page render marks it; an unknown key stores -1.
			this.currentTab = this.tabKeys.indexOf(key);
			return "true";
		} else if ("addtab".equals(action) || action == null) {
			String obj = params.getParameter("object");
			String inst = params.getParameter("inst");
			// Without an instance name the default is "the_" plus the object, e.g. "Script" gives
			// "the_Script".
			if (Tool.isEmpty(inst)) inst = "the_" + obj;
			String field = params.getParameter("field");
			String rowId = params.getParameter("row_id");
			String scope = params.getParameter("scope","").toLowerCase();
			String type = params.getParameter("type", "").toLowerCase();
			// Without object, field and row_id there is nothing to open; returning null renders
			// the page with the loaded tabs only.
			if (obj == null || field == null || rowId == null)
				return null;
			// The key ignores inst, type and scope, so the same record field requested with
			// another type reuses the existing tab.
			Editor e = new Editor(obj, inst, field, rowId, type, scope);
			String key = e.getKey();
			int i = this.tabKeys.indexOf(key);
			// A new editor is kept only if init succeeds (object access granted and row found); it
			// then becomes the current tab and is persisted.
			if (i < 0 && e.init()) {
				this.tabKeys.add(key);
				this.editors.put(key, e);
				this.currentTab = this.tabKeys.size() - 1;
				savePrefs();
			} else if (i >= 0) {
				// Editor already opened
				e = this.editors.get(key);
				savePrefs();
				this.currentTab = i;
			}
			// help is set only by a successful init, so a navigation entry is added only for an
			// editor that opened; "nav" defaults to "add".
			if (m_nav != null && e.help != null) {
				if (params.getParameter("nav") == null) params.setParameter("nav", "add");
				String url = params.getLocation() + "?object=" + obj + "&inst=" + inst + "&field=" + field + "&row_id=" + rowId;
				m_nav.navigation(url, m_grant.T("EDIT") + " " + e.help, params);
			}
		} else if ("deltab".equals(action)) {
			String key = params.getParameter("key");
			// Removing a key absent from the list changes nothing, but prefs are still rewritten.
			this.tabKeys.remove(key);
			this.editors.remove(key);
			savePrefs();
			if (this.tabKeys.isEmpty()) {
				this.currentTab = 0;
				// Closing the last tab returns the navigator's back URL as JSON; otherwise the
				// reply is "true".
				return "{\"url\":\"" + m_nav.getBackURL() + "\"}";
			} else
				return "true";
		}
		// Unknown actions and opened tabs return null, so display renders the page.
		return null;
	}

	/**
	 * Load preferences to init tabs
	 */
	private void loadPrefs() {
		// Rebuilds the tabs from scratch from one line per editor,
		// "obj;inst;field;rowId;type;scope", as written by savePrefs; the value "empty" means no
		// tabs.
		this.tabKeys.clear();
		this.editors.clear();
		boolean save = false;
		String prefs = m_grant.getParameter("EDITOR_PREFS");
		if (!Tool.isEmpty(prefs) && !"empty".equals(prefs)) {
			String[] lines = prefs.split("\n");
			for (int i = 0; lines != null && i < lines.length; i++) {
				// Missing trailing parts become empty strings, so "Script;the_Script;scr_file;12"
				// gives an empty type and scope.
				String[] line = lines[i].split(";");
				if ( !Tool.isEmpty(line)) {
					String 	obj = line.length > 0 ? line[0] : "",
							inst = line.length > 1 ? line[1] : "",
							field = line.length > 2 ? line[2] : "",
							rowId = line.length > 3 ? line[3] : "",
							type = line.length > 4 ? line[4] : "",
							scope = line.length > 5 ? line[5] : "";
					// Lines lacking any of the first four parts, or whose editor fails init, are
					// dropped, and the save flag rewrites prefs without them.
					if (obj.length() > 0 && inst.length() > 0
						&& field.length() > 0 && rowId.length() > 0) {
						Editor e = new Editor(obj, inst, field, rowId, type, scope);
						if (e.init()) {
							String key = e.getKey();
							this.tabKeys.add(key);
							this.editors.put(key, e);
						} else {
							// Remove editor from prefs since it could not be open
							save = true;
						}
					} else save = true;
				}
			}
		}
		if (this.currentTab < 0 || this.currentTab >= this.tabKeys.size())
			this.currentTab = 0;
		if (save) {
			savePrefs();
		}
	}

	/**
	 * Save preferences
	 */
	private void savePrefs() {
		// Lines follow tabKeys order, so the tab order survives a reload; with no tabs "empty" is
		// stored, which loadPrefs treats as no tabs.
		String prefs = "";
		for (int i = 0; i < this.tabKeys.size(); i++) {
			String key = this.tabKeys.get(i);
			Editor e = this.editors.get(key);
			if (e != null) {
				prefs += e.obj + ";" + e.inst + ";" + e.field + ";" + e.rowId + ";" + e.type + ";" + e.scope + "\n";
			}
		}
		if (prefs.length() == 0) prefs = "empty";
		// Stored for the user and also set on the current grant, so later getParameter calls in
		// this session see the new value.
		m_grant.setUserSystemParam(m_grant.getLogin(), "EDITOR_PREFS", prefs, false);
		m_grant.setParameter("EDITOR_PREFS", prefs);
	}

	/**
	 * Display an editor
	 * @return HTML code
	 */
	public String displayEditor(Editor e, boolean ace, String id, String divId, boolean visible) {
		StringBuilder html = new StringBuilder();
		// The key and back URL are JS-escaped, then HTML-escaped, because they sit inside quoted
		// onclick attributes.
		String key = Tool.toHTML(Tool.toJS(e.getKey()));
		// Responsive pages pass "none" instead of the navigator's back URL to the save-and-close
		// and close handlers.
		String url = Tool.toHTML(Tool.toJS(m_grant.isResponsive() ? "none" : m_nav.getBackURL()));
		html.append("<div id=\"" + Tool.toHTML(id) + "\"" + (!visible ? " style=\"display:none;\"" : "") +" class=\"ace_container\">");

		// Ace needs an empty div; the textarea fallback sets the hasChanged flag on each change.
		if (ace)
			html.append("<div id=\"" + Tool.toHTML(divId) + "\" class=\"ace_editor\"></div>");
		else
			html.append("<textarea id=\"" + Tool.toHTML(divId) + "\" class=\"no_ace_editor mono\" onchange=\"hasChanged=true;\"></textarea>");
		html.append("<div class=\"ace_buttons\">");
		html.append("<table style=\"width: 100%;\"><tr><td class=\"worksubmit\"><p class=\"worksubmit\">");
		html.append("<input type=\"button\" class=\"buttonaction\" id=\"save\" value=\"" + Tool.toHTML(m_grant.T("SAVE")) + "\" onclick=\"Lanvono.Editor.save('" + key + "');\"/>");
		html.append("<input type=\"button\" class=\"button\" id=\"saveclose\" value=\"" + Tool.toHTML(m_grant.T("SAVECLOSE")) + "\" onclick=\"Lanvono.Editor.save('" + key + "','" + url + "');\"/>");
		html.append("<input type=\"button\" class=\"button\" id=\"close\" value=\"" + Tool.toHTML(m_grant.T("CLOSE")) + "\" onclick=\"Lanvono.Editor.close('" + url + "');\"/>");
		// Javadoc and JSdoc buttons are shown only for "js" editors and look up the editor's
		// selected text.
		if ("js".equals(e.type)) {
			String javadoc = "Lanvono.Editor.javadoc(Lanvono.Editor.get('" + key + "').editor.getSelectedText())";
			html.append("&nbsp;<input type=\"button\" class=\"buttoncustom\" id=\"javadoc\" value=\"Javadoc\" onclick=\"" + javadoc + "\"/>");

			String jsdoc = "Lanvono.Editor.jsdoc(Lanvono.Editor.get('" + key + "').editor.getSelectedText())";
			html.append("&nbsp;<input type=\"button\" class=\"buttoncustom\" id=\"jsdoc\" value=\"JSdoc\" onclick=\"" + jsdoc + "\"/>");
		}
		html.append("</p></td></tr></table>");
		html.append("</div>");
		html.append("</div>");
		return html.toString();
	}

	/**
	 * Editor
	 */
	public class Editor {

		/**
		 * Editor type ("js":javascript/java, "sql":SQL, "css":CSS)
		 */
		public String type;
		/**
		 * Editor type category extra
		 */
		public String scope;
		/**
		 * Editor title
		 */
		public String title;
		/**
		 * Editor filename
		 */
		public String filename;
		/**
		 * Editor help
		 */
		public String help;
		/**
		 * Editor icon
		 */
		public String icon;
		/**
		 * Object name
		 */
		public String obj;
		/**
		 * Object instance name
		 */
		public String inst;
		/**
		 * Object field name
		 */
		public String field;
		/**
		 * Object row ID
		 */
		public String rowId;

		/**
		 * Constructor
		 * @param oname Object name
		 * @param iname Instance name
		 * @param fname Field name
		 * @param id Row ID
		 */
		public Editor(String oname, String iname, String fname, String id, String stype, String sscope) {
			// type and scope come from the request or the prefs line, and init may overwrite both.
			obj = oname;
			inst = iname;
			field = fname;
			rowId = id;
			type = stype;
			scope = sscope;
		}

		/**
		 * Get the editor key
		 * @return key
		 */
		public String getKey() {
			// Identifies a tab by record field only, e.g. "Script.scr_file.12".
			return obj + "." + field + "." + rowId;
		}

		/**
		 * Initialize the script editor
		 * @return true ok, false error
		 */
		public boolean init() {
			// Access control
			if (!m_grant.accessObject(obj)) return false;
			// init returns false without object access or when the row cannot be selected, and
			// otherwise true; filters are reset before selecting by row id.
			ObjectDB object = m_grant.getTmpObject(obj);
			object.resetFilters();
			if(!object.select(rowId)) return false;
			this.icon = "text";
			this.filename = "";
			String defExt = "js";
			// A global Script whose code is GrantHooks (any case) gets scope "grant".
			if("global".equals(scope) && "Script".equals(obj)) {
				String scr = object.getFieldValue("scr_code");
				if("GrantHooks".equalsIgnoreCase(scr))
					scope="grant";
			}
			// For Script, JSR scripts take their type from the scr_file document extension
			// (default "js"), SQL scripts become "sql", and any other kind is "text".
			if("Script".equals(obj)) {
				this.title = object.getFieldValue("scr_code");
				String t = object.getFieldValue("scr_type");
				if ("JSR".equals(t)) {
					this.title = object.getFieldValue("scr_code");
					DocumentDB doc = object.getField("scr_file").getDocument();
					// As in the branches below, the icon is "java" only for a .java document and
					// "code" otherwise.
					String ext = (doc != null) ? doc.getExtension() : defExt;
					this.icon = "java".equals(ext) ? "java" : "code";
					this.type = ext;
				} else if ("SQL".equals(t)) {
					this.type = "sql";
					this.icon = "sql";
				} else {
					this.type = "text";
				}
			} else if("ObjectInternal".equals(obj)) {
				this.title = object.getFieldValue("obo_name");
				DocumentDB doc = object.getField("obo_script_id").getDocument();
				String ext = (doc != null) ? doc.getExtension() : defExt;
				this.icon = "java".equals(ext) ? "java" : "code";
				this.type = ext;
			} else if("ObjectExternal".equals(obj)) {
				this.title = object.getFieldValue("obe_name");
				DocumentDB doc = object.getField("obe_script_id").getDocument();
				String ext = (doc != null) ? doc.getExtension() : defExt;
				this.icon = "java".equals(ext) ? "java" : "code";
				this.type = ext;
			} else if("BPMProcess".equals(obj)) {
				this.title = object.getFieldValue("pcs_name");
				DocumentDB doc = object.getField("pcs_script_id").getDocument();
				String ext = (doc != null) ? doc.getExtension() : defExt;
				this.icon = "java".equals(ext) ? "java" : "code";
				this.type = ext;
			} else if("Adapter".equals(obj)) {
				this.title = object.getFieldValue("adp_name");
				DocumentDB doc = object.getField("adp_script_id").getDocument();
				String ext = (doc != null) ? doc.getExtension() : defExt;
				this.icon = "java".equals(ext) ? "java" : "code";
				// Adapter types are limited to java or js; any other extension becomes "text".
				this.type = ("java".equals(ext) || "js".equals(ext)) ? ext : "text";
			} else if("Disposition".equals(obj)) {
				this.title = object.getFieldValue("dis_code");
				DocumentDB doc = object.getField("dis_script_id").getDocument();
				String ext = (doc != null) ? doc.getExtension() : defExt;
				this.icon = "java".equals(ext) ? "java" : "code";
				this.type = ext;
			} else if("Theme".equals(obj)) {
				this.title = object.getFieldValue("thm_name");
				this.icon = "css";
				DocumentDB doc = object.getField("thm_addon").getDocument();
				String ext = (doc != null) ? doc.getExtension() : "css";
				// Themes are edited as "less" only when the add-on document has that extension,
				// and as "css" in every other case.
				this.type = ("less".equals(ext)) ? "less" : "css";
			} else if("Resource".equals(obj)) {
				this.title = object.getFieldValue("res_code");
				String t = object.getFieldValue("res_type");
				DocumentDB doc = object.getField("res_file").getDocument();
				// Resources take their type from res_type, falling back to the document extension
				// for other types.
				if ("CSS".equals(t)) {
					String ext = (doc != null) ? doc.getExtension() : "css";
					this.type = "less".equals(ext) ? "less" : "css";
					this.icon = "css";
				} else if ("JS".equals(t)) {
					this.type = "js";
					this.icon = "js";
				} else if ("HTML".equals(t)) {
					this.type = "html";
					this.icon = "html";
				} else if ("XML".equals(t)) {
					this.type = "xml";
					this.icon = "xml";
				} else {
					// Other resource types use the extension of the document's file name, or
					// "text" without a document.
					this.type = (doc != null) ? FileTool.getExtension(doc.getName()) : "text";
				}
				// res_object has the form "kind:id"; known kinds are replaced by the readable name
				// of the referenced item, giving a filename such as name_title.type.
				String[] o = object.getFieldValue("res_object").split(":");
				String n = o[0];
				if ("Disposition".equals(o[0]))
					n = Disposition.getDispositionName(o[1]);
				else if ("ObjectInternal".equals(o[0]) || "ObjectExternal".equals(o[0]))
					n = ObjectCore.getObjectName(o[1]);
				else if ("BPMProcess".equals(o[0]))
					n = ProcessusCore.getProcessName(o[1]);
				this.filename =  n + "_" + this.title + "." + this.type;
			} else if("ModelTemplate".equals(obj)) {
				// ModelTemplate keeps the type given to the constructor.
				this.title = object.getFieldValue("mtp_name");
				this.icon = "js";
			} else if("ALMDocument".equals(obj)) {
				this.title = object.getFieldValue("ALMDocTitle");
				this.type = "text";
			} else if("MDDocument".equals(obj)) {
				this.title = object.getFieldValue("mdDocCode");
				this.type = "md";
			} else if (!Tool.isEmpty(field)) {
				ObjectField f = object.getField(field, false);
				if (f != null) {
					DocumentDB doc = f.getDocument();
					String ext = (doc != null) ? doc.getExtension() : "txt";
					this.type = ext;
					if ("PrintTemplate".equals(obj)) {
						this.title = object.getFieldValue("prt_name");
					} else {
						String name = doc!=null ? doc.getName() : field;
						this.title = object.getName() + (name == null ? "" :"/" + name);
					}
				}
			} else {
				// With no field, the title is the object name plus the row id, and the type stays
				// as given.
				this.title = object.getName() + " (" + rowId + ")";
			}
			// Filename used in editor api
			if (this.filename.length() == 0)
				this.filename =  this.title + "." + this.type;

			if ("Resource".equals(obj)) {
				// Resources label help with their user key; every other kind uses the title, and
				// both append " / " and the filename.
				this.help = object.getDisplay() + ": " + object.getUserKeyLabel(null);
			} else
				this.help = object.getDisplay() + ": " + this.title;
			this.help += " / " + this.filename;
			return true;
		}
	}
}
