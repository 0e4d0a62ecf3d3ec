/*
 * Renders the personal preferences page for one object and stores the changes the page sends back.
 * A request whose "pref" parameter is "list", "search" or "action" is a save: the "save" value is
 * handed to the matching Grant setter and the page body is empty. Any other request builds three
 * tabs. Each tab is a pair of multi-selects, one for shown entries and one for hidden ones, filled
 * from the object's field areas, searchable fields or actions. The user's stored Preference
 * decides which list each entry starts in.
 */
package com.lanvono.webapp;

import com.lanvono.util.Action;
import com.lanvono.util.FieldArea;
import com.lanvono.util.Grant;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.Preference;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.webapp.tools.ServletParameters;

import java.util.List;

/**
 * Object personal preferences page
 */
public class ObjectPreference {
    
	/**
	 * Builds a script that opens the preferences page in a closeable 450x375 popup named
	 * ui_objpref. The callback is passed to that page in its "btn" query parameter.
	 */
	public static String getPopupJS(ObjectDB obj, String callback) {
		String url = HTMLTool.getObjectPreferencesURL(obj.getName(), obj.getInstanceName(), "btn="+callback);
		return "getTop().Lanvono.UI.popup({ name:'ui_objpref', closeable:true, width: 450, height: 375, url:'"+url+"' });";
	}
	
	/**
	 * Constructor
	 */
	public ObjectPreference() {}

	/**
	 * Display
	 * @param params Parameters
	 * @param g Grant
	 * @param obj Object
	 */
	public String display(ServletParameters params, Grant g, ObjectDB obj) {

		// Save preferences if requested
		String pref = params.getParameter("pref");
		String save = params.getParameter("save");

		// A save request stops here, and its response body is the empty string.
		if (doSave(pref, save, g, obj)) {
			return "";
		}

		// The list tab is always shown; the search and action tabs are switched on below only when
		// their builders return a non-null array.
		boolean[] vis = {true, false, false};

		String[] titles = {g.T("LIST"), g.T("SEARCHFORM"), g.T("ACTION")}; 
		String icon = obj.getIconCode(); if (Tool.isEmpty(icon)) icon = "object";

		// List
		String[] pl = getListPref(obj);
		// Legend for the list tab: "**" marks user-key fields and "*" marks required ones,
		// matching the suffixes added in getListPref.
		String help = "<p style=\"margin-top: 4px\">**:"+Tool.toHTML(g.T("INDEX_USERKEY"))+" *:"+Tool.toHTML(g.T("REQUIRED"))+"</p>";
		StringBuilder t1 = buildChooser(g, pl, "SHOW", "HIDE", "list", help, true);

		// Search
		StringBuilder t2 = new StringBuilder();
		String[] ps = getSearchPref(obj);
		if (ps != null) {
			vis[1] = true;
			help = "<p style=\"margin-top: 4px\">**:"+Tool.toHTML(g.T("REQUIRED"))+" *:"+Tool.toHTML(g.T("SEMI_REQUIRED"))+"</p>";
			t2 = buildChooser(g, ps, "SHOW", "HIDE", "search", help, false);
		}

		// Action
		StringBuilder t3 = new StringBuilder();
		String[] pa = getActionPref(obj);
		if (pa != null) {
			vis[2] = true;
			// pa[2] is the show-label flag from getActionPref, so "1" pre-checks the showlabels
			// box.
			String chk = "1".equals(pa[2]) ? " checked" : "";
			help = "<p style=\"margin-top: 4px\">"+Tool.toHTML(g.T("SHOW_LABEL"))+" <input type=\"checkbox\" name=\"showlabels\""+chk+"></p>";
			t3 = buildChooser(g, pa, "SHOW", "PLUS", "action", help, true);
		}
		StringBuilder[] ts = { t1, t2, t3 };

		// HTML page
		int tab = params.getIntParameter("tab");
		String html = HTMLTool.title(g, obj.getDisplay(), icon, null, buildBar(g).toString(), null);
		html += HTMLTool.multipleArea(g, "objectpref", "tabs", titles, ts, vis, tab, false, false, null, 0, null);

		return html;
	}

	private StringBuilder buildBar(Grant g) {
		StringBuilder t = new StringBuilder();
		t.append("<table>")
		 .append("<tr><td style=\"text-align:center;\">")
		 .append("<input class=\"buttonaction\" type=\"button\" value=\""+Tool.toHTML(g.T("SAVE"))+"\" onclick=\"prefSave(false);\" />&nbsp;")
		 .append("<input class=\"button\" type=\"button\" value=\""+Tool.toHTML(g.T("RELOAD"))+"\" onclick=\"prefReload();\" />&nbsp;")
		 .append("<input class=\"button\" type=\"button\" value=\""+Tool.toHTML(g.T("RESTORE"))+"\" onclick=\"prefSave(true);\" />&nbsp;")
		 .append("<input class=\"button\" type=\"button\" value=\""+Tool.toHTML(g.T("CLOSE"))+"\" onclick=\"prefClose();\" />")
		 .append("</td></tr>")
		 .append("</table>");
		return t;
	}

	/**
	 * Builds two 12-row multi-selects with ids pref+"vis" and pref+"hid", filled from content[0]
	 * and content[1]. The arrow buttons between them call the page script pref+"Click(toRight,
	 * all)". When order is true, up and down buttons calling pref+"UpDown(±1)" are added. The
	 * addon HTML is appended after the table.
	 */
	private StringBuilder buildChooser(Grant g, String[] content, String showCode, String hideCode, String pref, String addon, boolean order) {
		StringBuilder t = new StringBuilder();
		// A change in either list clears the selection in the other one, so the move buttons act
		// on a single side.
		String onchange1 = " onchange=\"unselect('" + pref + "hid');\"";
		String onchange2 = " onchange=\"unselect('" + pref + "vis');\"";
		t.append("<table>")
		 .append("<tr><td>")
		 .append("<p>").append(Tool.toHTML(g.T(showCode))).append("</p>")
		 .append("<select multiple size=\"12\" id=\"" + pref + "vis\" style=\"width:197px\"" + onchange1 + ">").append(content[0]).append("</select>")
		 .append("</td><td style=\"text-align:center; width:40px; vertical-align:middle;\">")
		 .append("<p>&nbsp;</p>")
		 .append("<img class=\"button\" src=\"" + HTMLTool.getIconURL(g, "player/right") + "\" onclick=\""+pref+"Click(true,false);\" /><br/>")
		 .append("<img class=\"button\" src=\"" + HTMLTool.getIconURL(g, "player/left") + "\" onclick=\""+pref+"Click(false,false);\" /><br/><br/>")
		 .append("<img class=\"button\" src=\"" + HTMLTool.getIconURL(g, "player/right2") + "\" onclick=\""+pref+"Click(true,true);\" /><br/>")
		 .append("<img class=\"button\" src=\"" + HTMLTool.getIconURL(g, "player/left2") + "\" onclick=\""+pref+"Click(false,true);\" />");
		if (order) {
		t.append("<br/><br/>")
		 .append("<img class=\"button\" src=\"" + HTMLTool.getIconURL(g, "player/up") + "\" onclick=\""+pref+"UpDown(-1);\" /><br/>")
		 .append("<img class=\"button\" src=\"" + HTMLTool.getIconURL(g, "player/down") + "\" onclick=\""+pref+"UpDown(1);\" />");
		}
		t.append("</td><td>")
		 .append("<p>").append(Tool.toHTML(g.T(hideCode))).append("</p>")
		 .append("<select multiple size=\"12\" id=\"" + pref + "hid\" style=\"width:197px\"" + onchange2 + ">").append(content[1]).append("</select>")
		 .append("</td></tr>")
		 .append("</table>");
		if (addon != null) t.append(addon);
		return t;
	}

	/**
	 * Returns {visibleOptions, hiddenOptions} for the list tab, built as HTML option strings.
	 */
	private String[] getListPref(ObjectDB o) {
		Preference p = o.getGrant().getPreferenceList(o.getName());
		List<String> fields = p != null ? p.getVisible() : null;
		String visible = "";
		String hidden = "";

		// Starts at index 1, so the first field area never appears in the chooser.
		for (int i=1; i<o.getFieldAreas().size(); i++) {
			FieldArea fa = o.getFieldAreas().get(i);
			if (!o.isAreaVisible(fa, true, true)) continue;
			// An area with a display label gets an option "fa<i>" in the visible list, whatever
			// the saved preference is.
			if (!Tool.isEmpty(fa.getDisplay())) {
				String option = "<option value=\"fa"+i+"\">"+Tool.toHTML(fa.getDisplay())+"</option>";
				visible += option;
			}
			for (int j=0; j<fa.getFields().size(); j++) {
				ObjectField f = fa.getField(j, false);
                ObjectField r = o.getRootField(f);
                // A functional-id field counts as a user key unless it is referenced and its root
                // field is not a functional id. Required is only flagged for fields that are not
                // referenced.
                boolean uk = f.isFunctId() && (!f.isReferenced() || r.isFunctId());
                boolean rq = f.isRequired() && !f.isReferenced();
				if (o.isFieldVisible(f, true, true)) {
					String input = f.getFullInput();
					// With no saved list, every visible field not marked list-more starts as
					// shown. Otherwise a field is shown only if its full input name equals a saved
					// entry after trimming.
					boolean found = Tool.isEmpty(fields) && !f.isListMore();
					for (int k=0; !found && fields!=null && k<fields.size(); k++) {
						found = input.equals(fields.get(k).trim());
					}
					String label = "- " + Tool.toHTML(f.getDisplay()) + (uk ? " **" : (rq ? " *" : ""));
					// The value "<areaIndex>:<input>", for example "2:myfield", keeps the area
					// index so the chosen order can be sent back per area.
					String option = "<option value=\""+i+":"+input+"\">"+label+"</option>";
					if (found)
						visible += option;
					else
						hidden += option;
				}
			}
		}

		return new String[] {visible,hidden};
	}

	/**
	 * Covers every field that is searchable and not of ID type. It returns null when there is
	 * none, which hides the search tab.
	 */
	private String[] getSearchPref(ObjectDB o) { 
		Grant g = o.getGrant();
		Preference p = g.getPreferenceSearch(o.getName());
		List<String> fields = p != null ? p.getVisible() : null;
		String visible = "";
		String hidden = "";
		boolean empty = true;

		for (int i=0; i<o.getFields().size(); i++) {
			ObjectField f = o.getField(i);
			if (f.getSearch()!=ObjectField.SEARCH_NONE && f.getType()!=ObjectField.TYPE_ID) {
				String input = f.getFullInput();
				String label = Tool.toHTML(f.getDisplay());
				// The suffixes follow the default search requirement: "*" for semi-required and
				// "**" for required, as the tab's legend says.
				if (f.getSearchRequiredDefault() == ObjectField.SEARCHREQ_SEMI)
					label += " *";
				else if (f.getSearchRequiredDefault() == ObjectField.SEARCHREQ_REQ)
					label += " **";
				empty = false;
				String option = "<option value=\"search:"+input+"\">"+label+"</option>";
				// With no saved list, a field is shown unless its search requirement is
				// SEARCHREQ_EXT. Otherwise it is shown only if its input name matches a saved
				// entry.
				boolean found = Tool.isEmpty(fields) && f.getSearchRequired()!=ObjectField.SEARCHREQ_EXT;
				for (int k=0; !found && fields!=null && k<fields.size(); k++) {
					found = input.equals(fields.get(k).trim());
				}
				if (found)
					visible += option;
				else
					hidden += option;
			}
		}			
		
		return empty ? null : new String[] {visible,hidden};
	}

	/**
	 * Returns {visible, hidden, showLabel} for the non-hidden actions, or null when the object has
	 * no such action.
	 */
	private String[] getActionPref(ObjectDB o) { 
		Grant g = o.getGrant();
		List<Action> act = g.getActions(o.getName());
		Preference p = g.getPreferenceAction(o.getName());
		List<String> actions = p != null ? p.getVisible() : null;
		String visible = "";
		String hidden = "";
		boolean empty = true;

		for (int i=0; act!=null && i<act.size(); i++) {
			Action a = act.get(i);
			if (a.getType()!=Action.ACTION_HIDDEN) {
				empty = false;
				// The option text is prefixed with the action's type code, for example "3) Label".
				String option = "<option value=\"action:"+a.getName()+"\">"+a.getType()+") "+Tool.toHTML(a.getDisplay(g.getLang()))+"</option>";
				// Default placement applies when there is no preference or it is empty: every
				// action that is not a plus action starts as shown.
				boolean found = (p == null || p.isEmpty()) && !a.isPlus();
				for (int k=0; !found && actions!=null && k<actions.size(); k++) {
					found = a.getName().equals(actions.get(k).trim());
				}
				if (found)
					visible += option;
				else
					hidden += option;
			}
		}

		// The flag is "0" only when a preference exists and turns labels off; with no preference
		// it is "1".
		String showLabel = p != null && !p.showLabel() ? "0" : "1";
		
		return empty ? null : new String[] {visible,hidden,showLabel};
	}

	/**
	 * Returns true when pref names one of the three tabs, after storing the raw save string for
	 * this object; any other value, null included, returns false.
	 */
	private boolean doSave(String pref, String save, Grant g, ObjectDB obj) {
		if ("list".equals(pref)) {
			g.setPreferenceList(obj.getName(), save);
			return true;
		}
		if ("search".equals(pref)) {
			g.setPreferenceSearch(obj.getName(), save);
			return true;
		}
		if ("action".equals(pref)) {
			g.setPreferenceAction(obj.getName(), save);
			return true;
		}
		return false;
	}
}
