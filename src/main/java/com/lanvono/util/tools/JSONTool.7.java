package com.lanvono.util.tools;

import com.lanvono.bpm.Activity;
import com.lanvono.bpm.Processus;
import com.lanvono.objects.System.User;
import com.lanvono.util.DocumentDB;
import com.lanvono.util.EnumItem;
import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.ListOfValues;
import com.lanvono.util.MenuItem;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.ScriptedGrantHooks;
import com.lanvono.util.Shortcut;
import com.lanvono.util.Tool;
import com.lanvono.util.View;
import com.lanvono.util.engine.CoreCache;
import com.lanvono.webapp.Navigator;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

/**
 * JSON tool methods
 */
public class JSONTool {

	/**
	 * Get/Login JSON response
	 * @param g Grant
	 * @param inlinePicture Inline profile picture in JSON response (base64 encoded)
	 * @param web Web
	 * @param embedded Embed only data
	 * @return JSON string
	 */
	public static String jsonGrant(Grant g, boolean inlinePicture, boolean web, boolean embedded) {
		// Builds the grant JSON by hand. Every value goes through jsonDeclaration or
		// jsonStringDeclaration, and each later field is prefixed with a comma, so userid must
		// stay the first key.
		StringBuilder json = new StringBuilder();
		json.append("{").append(jsonDeclaration("userid", g.getUserUniqueId()));
		String s = g.getSessionId();
		// The session ID is only present when non-empty, so clients must treat "sessionid" as
		// optional.
		if (!Tool.isEmpty(s))
			json.append(",").append(jsonStringDeclaration("sessionid", s));
		String t = g.getAuthToken();
		// The token expiry is written only with the token itself, so the two keys are either both
		// present or both absent.
		if (!Tool.isEmpty(t)) {
			json.append(",").append(jsonStringDeclaration("authtoken", t));
			json.append(",").append(jsonStringDeclaration("authtokenexpiry", Tool.toDatetime(g.getAuthTokenExpiry())));
		}

		json.append(",").append(jsonStringDeclaration("login", g.getLogin()));
		json.append(",").append(jsonStringDeclaration("lang", g.getLang()));
		json.append(",").append(jsonStringDeclaration("langiso", g.getLang_ISO_639_1()));
		json.append(",").append(jsonStringDeclaration("dateformat", g.getDateFormat()));
		json.append(",").append(jsonStringDeclaration("timezone", Tool.getTimeZone(false)));
		json.append(",").append(jsonDeclaration("minrows", g.getMinRows()));
		json.append(",").append(jsonDeclaration("maxrows", g.getMaxRows()));
		json.append(",").append(jsonStringDeclaration("email", g.getEmail()));
		json.append(",").append(jsonStringDeclaration("firstname", g.getFirstName()));
		json.append(",").append(jsonStringDeclaration("lastname", g.getLastName()));
		View home = g.getHome();
		if (home != null) {
			json.append(",").append(jsonStringDeclaration("home", home.getName()));
			// Only a flag is sent here, telling whether the home view has styles, not the styles
			// themselves.
			json.append(",").append(jsonDeclaration("styles", home.getStyles() != null));
			String theme = home.getTheme();
			if (!Tool.isEmpty(theme))
				json.append("," + jsonStringDeclaration("theme", theme));
			String set = home.getIconSet();
			if (!Tool.isEmpty(set))
				json.append("," + jsonStringDeclaration("iconset", set));
			String font = home.getFont();
			if (!Tool.isEmpty(font))
				json.append("," + jsonStringDeclaration("font", font));
		}
		// Theme, icon set, font and disposition are all optional keys, omitted rather than sent
		// empty.
		if (g.getDisposition() != null)
			json.append("," + jsonStringDeclaration("disposition", g.getDisposition()));
		DocumentDB picture = g.getPicture();
		// With inlinePicture true, the picture document is embedded base64 encoded instead of
		// referenced.
		if (picture != null)
			json.append(",").append(jsonDeclaration("picture", jsonDocument(g, picture, inlinePicture, false, false)));
		json.append(",").append(jsonDeclaration("htmleditor", g.isHtmlEditorEnable()));
		// Splitting an empty responsibility list yields a one-element array holding an empty
		// string, not an empty array.
		json.append(",").append(jsonStringDeclaration("responsibilities", g.getRespList().split(",")));
		// The texts, system parameters, menu, apps, shortcuts, rights and libs below are only sent
		// to the web UI.
		if (web) {
			json.append(",").append(jsonDeclaration("texts", getTexts(g)));
			// getSysParams is called with embedded true, so this is the bare parameter object
			// without the response wrapper.
			json.append(",").append(jsonDeclaration("sysparams", getSysParams(g, true).toString()));
			json.append(",").append(jsonDeclaration("menu", jsonMenu(g, true)));
			json.append(",").append(jsonDeclaration("apps", jsonApps(g)));
			json.append(",").append(jsonDeclaration("shortcuts", jsonShortcuts(g)));
			// Password change is offered only when the ChangePassword object is accessible and the
			// auth method is 0 or 1.
			boolean pwd = g.accessObject("ChangePassword")
						&& (g.getAuthMethod() == 0 || g.getAuthMethod() == 1);
			json.append(",").append(jsonDeclaration("changePwd", pwd));
			// CRUD rights on objects
			List<String> o = g.getObjects();
			json.append(",\"objects\":{");
			// Each object maps to its granted rights, e.g. {"c":1,"d":1} for create and delete
			// without update. An object with no create, update or delete right maps to {}.
			for (int i = 0; i < o.size(); i++) {
				if (i > 0)
					json.append(",");
				String obj = o.get(i);
				String crud = "";
				if (g.accessCreate(obj))
					crud += "\"c\":1";
				if (g.accessUpdate(obj))
					crud += (crud.length() > 0 ? "," : "") + "\"u\":1";
				if (g.accessDelete(obj))
					crud += (crud.length() > 0 ? "," : "") + "\"d\":1";
				json.append("\"" + jsonString(obj) + "\":{" + crud + "}");
			}
			json.append("}");
			// Optional libs
			json.append(", \"libs\": {").append(jsonDeclaration("poi", Globals.poiLibAvailable()));
			json.append(",").append(jsonDeclaration("docx4j", Globals.docx4jLibAvailable()));
			json.append(",").append(jsonDeclaration("jgit", Globals.jgitLibAvailable()));
			json.append("}");
			json.append(",").append(jsonDeclaration("monitoring", SystemTool.useClientMonitoring()));
		}
		json.append("}");
		// With embedded set, the raw object is returned so callers can nest it in a larger
		// response.
		return embedded ? json.toString() : jsonResponse("grant", json.toString());
	}

	/**
	 * Get applications JSON array
	 * @param g Grant
	 * @return JSON string
	 */
	public static String jsonApps(Grant g) {
		List<String> homes = g.getHomePages();
		// With no home pages, the JSON literal null is returned. If home pages exist but none
		// resolves to a view, the result is [] instead.
		if (Tool.isEmpty(homes))
			return "null";
		boolean first = true;
		StringBuilder json = new StringBuilder("[");
		for (String home : homes) {
			View view = g.getView(home);
			if (view == null) continue;
			if (!first) json.append(",");
			first = false;
			String scope = view.getScope();
			// A scope starting with http is used as an absolute URL. Otherwise the URL is the UI
			// root with a scope parameter naming the home.
			String url = scope != null && scope.startsWith("http") ? scope : HTTPTool.append(HTMLTool.getUIRoot(), "scope=" + home);
			json.append("{").append(jsonStringDeclaration("home", home))
				.append(",").append(jsonStringDeclaration("label", view.getDisplay(g.getLang())))
				.append(",").append(jsonStringDeclaration("url", url));
			String icon = view.getIcon();
			// An explicit icon wins, then the view logo, and "cloudapp" is used only when neither
			// is set.
			if (Tool.isEmpty(icon)) {
				String logo = view.getLogo(false);
				if (!Tool.isEmpty(logo))
					json.append(",").append(jsonStringDeclaration("logo", logo));
				else
					json.append(",").append(jsonStringDeclaration("icon", "cloudapp")); // Default
			} else
				json.append(",").append(jsonStringDeclaration("icon", icon));
			String help = view.getHelp(g.getLang());
			if (!Tool.isEmpty(help))
				json.append(",").append(jsonStringDeclaration("help", help));
			json.append("}");
		}
		return json.append("]").toString();
	}

	/**
	 * Get shortcuts JSON array
	 * @param g Grant
	 * @return JSON string
	 */
	public static String jsonShortcuts(Grant g) {
		List<Shortcut> list = g.getShortcuts();
		// This also returns the literal null for no shortcuts, but [] when every shortcut is
		// hidden or has no URL.
		if (Tool.isEmpty(list))
			return "null";
		boolean first = true;
		StringBuilder json = new StringBuilder("[");
		for (Shortcut sc : list) {
			if (!sc.isVisible()) continue;
			String url = sc.getURL(g);
			if (Tool.isEmpty(url)) continue;
			if (!first) json.append(",");
			first = false;
			json.append("{").append(jsonStringDeclaration("name", sc.getName()))
				.append(",").append(jsonStringDeclaration("label", sc.getDisplay(g.getLang())))
				.append(",").append(jsonStringDeclaration("url", url))
				.append(",").append(jsonStringDeclaration("target", sc.getTarget()));
			String icon = sc.getIcon();
			if (!Tool.isEmpty(icon))
				json.append(",").append(jsonStringDeclaration("icon", icon));
			String keys = sc.getKeys();
			if (!Tool.isEmpty(keys))
				json.append(",").append(jsonStringDeclaration("keys", keys));
			json.append("}");
		}
		return json.append("]").toString();
	}

	/**
	 * Get User JSON response
	 * @param g Grant
	 * @param login User login ID
	 * @param inlinePicture Inline profile picture in JSON response (base64 encoded)
	 * @param embedded Embed only data
	 * @return JSON string
	 */
	public static String jsonUser(Grant g, String login, boolean inlinePicture, boolean embedded) {
		StringBuilder json = new StringBuilder();
		if (Tool.isEmpty(login))
			return null;
		String userId = User.getUserId(login);
		if (Tool.isEmpty(userId))
			return null;
		// Full CRUD on User is granted temporarily so the lookup works whatever the caller's
		// rights. The previous rights are restored in the finally block.
		boolean[] crud = g.changeAccess("User", true, true, true, true);
		try {
			User usr = (User) g.getTmpObject("User");
			// The temporary User instance is shared per grant, so filters are reset and the select
			// plus reads are done under its lock.
			synchronized (usr) {
				usr.resetFilters();
				if (usr.select(userId)) {
					json.append("{").append(jsonStringDeclaration("login", usr.getFieldValue("usr_login")));
					json.append(",").append(jsonStringDeclaration("lang", usr.getFieldValue("usr_lang")));
					json.append(",").append(jsonStringDeclaration("email", usr.getFieldValue("usr_email")));
					json.append(",").append(jsonStringDeclaration("firstname", usr.getFieldValue("usr_first_name")));
					json.append(",").append(jsonStringDeclaration("lastname", usr.getFieldValue("usr_last_name")));
					ObjectField p = usr.getField("usr_image_id");
					if (!p.isEmpty())
						json.append(",").append(jsonDeclaration("picture", (jsonDocument(g, p.getDocument(), inlinePicture, false, false))));
					json.append("}");
				}
			}
		} finally {
			g.changeAccess("User", crud);
		}
		// Nothing was appended when the user row was not found, which gives null like an unknown
		// login.
		if (json.length() == 0)
			return null;
		return embedded ? json.toString() : jsonResponse("user", json.toString());
	}

	/**
	 * Get List of values
	 * @param g Grant
	 * @param name LOV name
	 * @param embedded Embed only data
	 * @return JSON string
	 */
	public static String jsonListOfValue(Grant g, String name, boolean embedded) {
		ListOfValues l = g.getListOfValues(name);
		// Codes and values are parallel lists, so values must be at least as long as codes.
		List<String> c = l.getCodes(name);
		List<String> v = l.getValues(name);
		StringBuilder json = new StringBuilder("[");
		for (int i = 0; i < c.size(); i++) {
			if (i > 0)
				json.append(",");
			json.append("{").append(jsonStringDeclaration("code", c.get(i)));
			json.append(",").append(jsonStringDeclaration("value", v.get(i)));
			json.append("}");
		}
		json.append("]");
		return embedded ? json.toString() : jsonResponse("listofvalues", json.toString());
	}

	/**
	 * Format EnumItem list to json Array format
	 * @param items EnumItem list
	 * @return formatted json
	 */
	public static String lovToJson(List<EnumItem> items) {
		// A null list gives null, while an empty list gives "[]".
		if(items == null) return null;

		StringBuilder json = new StringBuilder();

		for(int i = 0; i < items.size(); i++) {
			EnumItem item = items.get(i);
			if(i > 0) {
				json.append(",");
			}
			json.append("{")
				.append(jsonStringDeclaration("code", item.getCode()));
			json.append(",").append(jsonStringDeclaration("value", item.getValue()));
			json.append(",").append(jsonDeclaration("enabled", item.isEnabled()));
			json.append("}");
		}

		return "[" +json+ "]";
	}

	/**
	 * Get system parameters JSON response
	 * @param g Grant
	 * @param embedded Embed only data
	 * @return JSON string
	 */
	@Deprecated
	public static String jsonGetSysParams(Grant g, boolean embedded) {
		return getSysParams(g, embedded).toString();
	}

	/**
	 * Get system parameters JSON response
	 * @param g Grant
	 * @param embedded Embed only data
	 * @return JSON object
	 */
	public static JSONObject getSysParams(Grant g, boolean embedded) {
		CoreCache cc = CoreCache.getInstance();
		Map<String, Serializable> sysparams = g.getParameters();
		JSONObject json = new JSONObject();
		String histParam = Navigator.getHistoryName(g);
		for (Map.Entry<String, Serializable> entry : sysparams.entrySet()) {
			String key = entry.getKey();
			Object o = entry.getValue();
			// Of all HISTORY parameters, only the one for the current navigator is kept, and it is
			// renamed to plain HISTORY.
			if (key.startsWith("HISTORY")) {
				if (!key.equals(histParam)) continue;
				key = "HISTORY"; // Expose the current history parameter under its generic name
			}
			// Non-string values are skipped. Private parameters are kept out unless no core cache
			// exists.
			if (o == null || !(o instanceof String)) continue;
			if (cc == null || !cc.isSysParamPrivate(key))
				json.put(key, o);
		}
		return embedded ? json : getResponse("sysparams", json);
	}

	/**
	 * Get one system parameter JSON response
	 * @param g Grant
	 * @param name Parameter name
	 * @return JSON string
	 */
	@Deprecated
	public static String jsonGetSysParam(Grant g, String name) {
		return getSysParam(g, name).toString();
	}

	/**
	 * Get one system parameter JSON response
	 * @param g Grant
	 * @param name Parameter name
	 * @return JSON object
	 */
	public static JSONObject getSysParam(Grant g, String name) {
		CoreCache cc = CoreCache.getInstance();
		if (cc != null && cc.isSysParamPrivate(name))
			return getError("Restricted access on system parameter " + name, 2);
		String value = g.getParameter(name);
		return getResponse("sysparam", new JSONObject().put("name", name).put("value", value));
	}

	/**
	 * Set a system parameter JSON response
	 * @param g Grant
	 * @param name Parameter name
	 * @param value Parameter value
	 * @param save Save the system parameter for the user
	 * @return JSON string of the system parameter
	 */
	public static String jsonSetSysParam(Grant g, String name, String value, boolean save) {
		if (CoreCache.getInstance().isSysParamPrivate(name))
			return error("Restricted access on SysParam " + name, 2);

		// The generic HISTORY name is mapped back to the navigator-specific parameter before
		// storing.
		if ("HISTORY".equals(name))
			name = Navigator.getHistoryName(g);
			
		// With save set, the value is stored as a user system parameter. Otherwise it only changes
		// the grant, and an empty value removes it.
		if (save)
			g.setUserSystemParam(g.getLogin(), name, value, false);
		else if (Tool.isEmpty(value))
			g.removeParameter(name);
		else
			g.setParameter(name, value);

		return name != null && name.startsWith("HISTORY") ? getSysParam(g, "").toString() : getSysParam(g, name).toString();
	}

	/**
	 * Get a single text in the current language as a JSON response
	 * @param g Grant
	 * @param code Text code
	 * @return JSON string
	 */
	public static String jsonText(Grant g, String code) {
		return jsonResponse("text", "{" + jsonStringDeclaration("code", code) + "," + jsonStringDeclaration("value", g.T(code)) + "}");
	}

	/**
	 * Get a Texts JSON array in the current language
	 * @param g Grant
	 * @param regex Optional regex to select codes
	 * @return JSON string
	 */
	public static String jsonTextsArray(Grant g, String regex) {
		StringBuilder json = new StringBuilder();
		int n = 0;
		json.append("[");
		for (String code : g.getText().keySet()) {
			// The regex must match the whole code, because String.matches is used.
			if (regex != null && !code.matches(regex)) continue;
			// The comma is written before every entry except the first, as counted by n.
			json.append((n++ == 0 ? "" : ",") +
				"{" + jsonStringDeclaration("code", code) + "," + jsonStringDeclaration("value", g.T(code)) + "}");
		}
		json.append("]");
		return json.toString();
	}

	/**
	 * Get all texts in the current language as a JSON response
	 * @param g Grant
	 * @return JSON string
	 */
	public static String jsonTexts(Grant g) {
		return jsonResponse("texts", jsonTextsArray(g, null));
	}

	/**
	 * Get all texts in the current language
	 * @param g Grant
	 * @return JSON string
	 */
	public static String getTexts(Grant g) {
		return getTexts(g, null);
	}

	/**
	 * Get all texts in the current language
	 * @param g Grant
	 * @param regex Optional regex to select codes
	 * @return JSON string
	 */
	public static String getTexts(Grant g, String regex) {
		JSONObject texts = new JSONObject();
		for (Map.Entry<String, String> e : g.getText().entrySet()) {
			String code = e.getKey();
			if (regex != null && !code.matches(regex)) continue;
			texts.put(code, e.getValue());
		}
		return texts.toString();
	}


	/**
	 * Get accessible menu
	 * @param g Grant
	 * @param embedded Embed only data
	 * @return JSON string
	 */
	public static String jsonMenu(Grant g, boolean embedded) {
		StringBuilder json = new StringBuilder();

		json.append("[");

		List<List<MenuItem>> map = g.getMap();
		for(int i = 0; i < map.size(); i++) {
			List<MenuItem> items = map.get(i);
			// The first item of each group supplies the domain name, label, icon and home page.
			// Because j also starts at 0, that item is listed again under items.
			MenuItem domain = items.get(0);

			if(i > 0){
				json.append(",");
			}
			json.append("{").append(jsonStringDeclaration("name", domain.getDomain()));
			json.append(",").append(jsonStringDeclaration("label", domain.getDomainDisplay()));
			String icon = domain.getDomainIcon();
			json.append(",").append(jsonStringDeclaration("icon", Tool.isEmpty(icon) ? "folder" : icon)); // Default
			json.append(",").append(jsonDeclaration("hasHome", domain.hasHomePage()));
			if(domain.getHomePageName() != null){
				json.append(",").append(jsonStringDeclaration("homePage", domain.getHomePageName()));
			}

			// The comma is tracked separately from j because items rejected by
			// ScriptedGrantHooks.isMenuEnable are skipped.
			boolean comma = false;
			boolean hasExtend = false;
			json.append(",\"items\":[");
			for(int j = 0; j < items.size(); j++) {
				MenuItem item = items.get(j);
				String name = item.getObjectName();
				if(!ScriptedGrantHooks.isMenuEnable(g, domain.getDomain(), name)) continue;
				
				if (comma) {
					json.append(",");
				} else {
					comma = true;
				}
				
				if(item.isObject()) {
					List<EnumItem> states = item.getAccessibleStates();
					// An object with accessible states is typed "statusobject" and gets its
					// states, tray and dashboard flags.
					json.append("{").append(jsonStringDeclaration("type", Tool.isEmpty(states) ? "object" : "statusobject"));
					json.append(",").append(jsonStringDeclaration("name", name ));
					json.append(",").append(jsonStringDeclaration("label", item.getObjectDisplay()));
					if(item.isExtended()){
						json.append(",").append(jsonDeclaration("ext", true));
						hasExtend = true;
					}
					if(!item.noSearchForm()){
						json.append(",").append(jsonDeclaration("search", true));
					}
					if (item.hasHistoric()) {
						json.append(",").append(jsonDeclaration("historic", true));
					}
					if(!Tool.isEmpty(states)) {
						// The main object is fetched only for status objects, where its tray and
						// dashboard settings are read.
						ObjectDB o = g.getMainObject(name);

						json.append(",\"states\":[");
						for(int k = 0; k < states.size(); k++) {
							if(k > 0){
								json.append(",");
							}
							EnumItem s = states.get(k);
							json.append("{").append(jsonStringDeclaration("value", s.getCode()));
							json.append(",").append(jsonStringDeclaration("label", s.getValue()));
							json.append("}");
						}
						json.append("]");
						if (o.hasMenuTray()) {
							json.append(",").append(jsonDeclaration("tray", true));
						}
						// Side effect: showing a dashboard adds BPMDashboard access to the grant
						// if it was missing.
						if (o.hasMenuDashboard() && item.hasHistoric()) {
							if (!g. accessObject("BPMDashboard")){
								g.addAccessObject("BPMDashboard");
							}
							json.append(",").append(jsonDeclaration("dashboard", true));
						}
					}
					json.append("}");
				}else if (item.isProcess()) {
					Processus p = g.getProcessus(item.getObjectName(), null);

					json.append("{").append(jsonStringDeclaration("type", "process"));
					json.append(",").append(jsonStringDeclaration("name", name));
					json.append(",").append(jsonStringDeclaration("label", item.getObjectDisplay()));
					if(item.isExtended()){
						json.append(",").append(jsonDeclaration("ext", true));
						hasExtend = true;
					}
					json.append(",").append(jsonDeclaration("create", p.isNewGranted(g)));
					json.append(",\"activities\":[");
					List<Activity> v = p.getActivities();

					boolean first = true;
					for(int k = 0; k < v.size(); k++) {
						Activity a = v.get(k);
						// Only readable user-dialog activities are listed as entry points. Types
						// 'B' and 'E' are excluded.
						if(!a.isReadGranted(g) || !a.isUserDialog() || a.getType()=='B' || a.getType()=='E') continue; // Reduction of entry points to useful ones
						if(!first){
							json.append(",");
						}
						first = false;
						json.append("{").append(jsonStringDeclaration("step", a.getStep()));
						json.append(",").append(jsonStringDeclaration("label", a.getDisplay()));
						json.append("}");
					}
					json.append("]");
					json.append("}");
				} else if (item.isWorkflow()) {
					json.append("{").append(jsonStringDeclaration("type", "workflow"));
					json.append(",").append(jsonStringDeclaration("name", name ));
					json.append(",").append(jsonStringDeclaration("label", item.getObjectDisplay()));
					if (item.isExtended()) {
						json.append(",").append(jsonDeclaration("ext", true));
						hasExtend = true;
					}
					json.append("}");
				} else if(item.isExtern()) {
					json.append("{").append(jsonStringDeclaration("type", "external"));
					json.append(",").append(jsonStringDeclaration("name", name));
					json.append(",").append(jsonStringDeclaration("label", item.getObjectDisplay()));
					if(item.isExtended()){
						json.append(",").append(jsonDeclaration("ext", true));
						hasExtend = true;
					}
					String url = item.getURL(g);
					// The stored URL is split into an href and a target for the client.
					json.append(",").append(jsonStringDeclaration("url", HTMLTool.extractHref(url)));
					json.append(",").append(jsonStringDeclaration("target", HTMLTool.extractTarget(url)));
					json.append("}");
				}
			}

			json.append("]");

			// The domain-level extended key is emitted only when at least one item was marked ext.
			if(hasExtend) json.append(",").append(jsonDeclaration("extended", false));

			json.append("}");
		}
		json.append("]");

		return embedded ? json.toString() : jsonResponse("menu", json.toString());
	}

}
