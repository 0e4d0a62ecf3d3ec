/*
 * Renders the undo/redo controls. displayGadget reads the action and zoneid request parameters and
 * applies start, stop or reset through manageAction. It then draws the action bar, and the
 * Action/Redo/Undo tabs only when the EASYMODE_PATCHES parameter on the Grant is "gadget". Start
 * and stop set that parameter, so the panel state persists on the Grant between requests. The
 * patch state comes from the Grant's "_UNDO_REDO_PATCH_XML_" object parameter. display is
 * independent and builds the title-bar undo/redo buttons from the user's UndoRedoPool labels.
 */
package com.lanvono.webapp.tools;

import com.lanvono.util.Grant;
import com.lanvono.util.SystemParameters;
import com.lanvono.util.Tool;
import com.lanvono.util.UndoRedo;
import com.lanvono.util.UndoRedoPool;
import com.lanvono.util.integration.FlowXML;
import com.lanvono.util.integration.ObjectXML;
import com.lanvono.util.tools.HTMLTool;

import java.io.File;

import javax.servlet.http.HttpServletRequest;

/**
 * Metadata data patch tool
 */
public class ObjectUndoRedo {
	
	public static String displayGadget(Grant g, HttpServletRequest request) {
		StringBuilder html = new StringBuilder();
		String action = ServletTool.getParamValue(request, "action");
		String zoneId = ServletTool.getParamValue(request, "zoneid");
		// Without a zone id nothing is rendered, the action is ignored and an empty string is
		// returned.
		if (!Tool.isEmpty(zoneId)) {
			UndoRedo ur = (UndoRedo) g.getObjectParameter("_UNDO_REDO_PATCH_XML_");
			
			// The action is applied before the flag is read, so a start or stop in this request
			// shows in the same render. manageAction returns true in every case, so the bar is
			// always drawn.
			if (manageAction(g, action, ur, html)) {
				// Only "gadget" (any case) enables the panel; "no" or an unset parameter disables
				// it.
				boolean enabled = "gadget".equalsIgnoreCase(g.getParameter(SystemParameters.EASYMODE_PATCHES)); 
				actionBar(g, ur, zoneId, enabled, html);
				if (enabled) content(g, ur, zoneId, html);
			}
		}
		return html.toString();
	}

    public static String display(Grant g) {
    	StringBuilder html = new StringBuilder(); 
  		
    	// When no pool is returned, both labels stay null and both buttons render in their
    	// disabled form.
    	UndoRedoPool urp = UndoRedoPool.getPool(g, false);
    	String labelUndo = (urp!=null ? urp.getUndoLabel() : null); 
    	String labelRedo = (urp!=null ? urp.getRedoLabel() : null);
		// -- Undo/Redo buttons
		String src = HTMLTool.getIconURL(g, "arrow");
		// Hides the undo/redo dropdown 300 ms after the button loses focus.
		String blur = "setTimeout(function(){ Lanvono.UndoRedo.hide(); },300);";
		if (labelUndo!=null) {
			String title = g.T("UNDO") + " " + labelUndo;
			// The image itself performs the undo, while a click on the surrounding button toggles
			// the list of undo entries.
			String label = "<img class=\"button icon\" src=\"" + HTMLTool.getIconURL(g, "undo") + "\" onclick=\"Lanvono.UndoRedo.undo('user');\" title=\"" + Tool.toHTML(title) + "\" />";
			String click = "Lanvono.UndoRedo.toggleUndo(this);";
			html.append(HTMLTool.imageButtonJS(null, "undo1", label, null, src, click, blur, true, "ui_title_button", 1));
		} else {
			String label = "<img class=\"button icon\" src=\"" + HTMLTool.getIconURL(g, "undo_off") + "\" />";
			html.append(HTMLTool.imageButtonJS(null, "undo1", label, null, src, null, null, true, "ui_title_button", 0));
		}
		html.append("&nbsp;");
		if (labelRedo!=null) {
			String title = g.T("REDO") + " " + labelRedo;
			String label = "<img class=\"button icon\" src=\"" + HTMLTool.getIconURL(g, "redo") + "\" onclick=\"Lanvono.UndoRedo.redo('user');\" title=\"" + Tool.toHTML(title) + "\" />";
			String click = "Lanvono.UndoRedo.toggleRedo(this);";
			html.append(HTMLTool.imageButtonJS(null, "redo1", label, null, src, click, blur, true, "ui_title_button", 1));
		} else {
			String label = "<img class=\"button icon\" src=\"" + HTMLTool.getIconURL(g, "redo_off") + "\" />";
			html.append(HTMLTool.imageButtonJS(null, "redo1", label, null, src, null, null, true, "ui_title_button", 0));
		}
				
		return html.toString();
	}

	private static boolean manageAction(Grant g, String action, UndoRedo ur, StringBuilder html) {
		// Reset only clears when patch state exists; any other or null action changes nothing.
		if ("start".equals(action))
			g.setParameter(SystemParameters.EASYMODE_PATCHES,"gadget");
		else if ("stop".equals(action))
			g.setParameter(SystemParameters.EASYMODE_PATCHES,"no");
		else if ("reset".equals(action) && ur!=null)
			ur.clear(g);
		return true;
	}

	private static String jsString(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.')
				sb.append(c);
			else
				sb.append(String.format("\\u%04x", (int) c));
		}
		return sb.toString();
	}

	private static void actionBar(Grant g,UndoRedo ur, String zoneId, boolean enabled, StringBuilder html) {
		// The zone id is URL-encoded for the query string here, while jsZone escapes the same id
		// for the JS target div name.
		String baseUrl = HTMLTool.getUndoRedoURL(true, "zoneid=" + ServletTool.encode(zoneId));
		String jsZone = jsString(zoneId);
		
		// Start/Stop buttons
		if (enabled)
			html.append("<input type=\"button\" class=\"buttonred\" value=\"" + g.T("STOP") + "\" onclick=\"openInDiv('" + jsZone + "_content','" + baseUrl + "&action=stop');\">");
		else
			html.append("<input type=\"button\" class=\"buttongreen\" value=\"" + g.T("START") + "\" onclick=\"openInDiv('" + jsZone + "_content','" + baseUrl + "&action=start');\">");
	
		// Reload icon
		if (enabled) html.append("&nbsp;<img id=\"refreshpatch\" class=\"button\" src=\"" + HTMLTool.getIconURL(g, "reload") + "\" title=\"" + g.T("RELOAD") + "\" onclick=\"openInDiv('" + jsZone + "_content','" + baseUrl + "');\">");
			
		// Active undo/redo icons appear only when the panel is enabled and patch state exists.
		// Disabled icons carry no onclick, and after an undo or redo the click on #refreshpatch
		// reloads the panel.
		if (enabled && ur!=null) {
			html.append("&nbsp;");
			// Undo icon
			if (ur.canUndo()) 
				html.append("<img class=\"button icon\" src=\"" + HTMLTool.getIconURL(g, "undo") + "\" title=\"" + g.T("UNDO") + "\" onclick=\"Lanvono.UndoRedo.undo('patch'); $('#refreshpatch').click();\">");
			else
				html.append("<img src=\"" + HTMLTool.getIconURL(g, "undo_off") + "\" title=\"" + g.T("UNDO") + "\">");
			// Redo icon
			if (ur.canRedo()) 
				html.append("<img class=\"button icon\" src=\"" + HTMLTool.getIconURL(g, "redo") + "\" title=\"" + g.T("REDO") + "\" onclick=\"Lanvono.UndoRedo.redo('patch'); $('#refreshpatch').click();\">");
			else
				html.append("<img src=\"" + HTMLTool.getIconURL(g, "redo_off") + "\" title=\"" + g.T("REDO") + "\">");
		}
	}

	private static void content(Grant g,UndoRedo ur,String zoneId,StringBuilder html) {
		// Without patch state the tabs are not drawn, leaving only the action bar.
		if (ur==null) return;
		String baseUrl = HTMLTool.getUndoRedoURL(true, "zoneid=" + ServletTool.encode(zoneId));
		String jsZone = jsString(zoneId);
		
		String[] titles = {"Action", "Redo", "Undo"};
		String[] contents = new String[3];
		ObjectXML xml;
		
		// -- Redo/Undo FlowXML
		FlowXML redo = ur.getRedo();
		FlowXML undo = ur.getUndo();
	
		// -- Actions list
		contents[0] = "<div class=\"extrapatch\">";
		// Lists entries newest first: a size of 3 gives (2), (1), (0). Entries where isRedoEnabled
		// is false get the class extrapatchitemoff.
		for (int j = redo.getSize()-1 ; j >= 0 ; j--) {
			xml = redo.getObjects().get(j);
			contents[0] += "<p class=\"extrapatchitem" + (ur.isRedoEnabled(j) ? "" : "off") + "\">";
			contents[0] += "(" + j + ") " + Tool.toHTML(xml.getLabel());
			contents[0] += "</p>";
		}
		contents[0] += "</div>";
	
		// -- Redo FlowXML
		File f = ur.getRedoFile(g);
		// The absolute path is URL-encoded and passed to the document URL with text/xml and
		// attachment, so OPEN downloads the file.
		String path = ServletTool.encode(f.getAbsolutePath());
		contents[1] = "<textarea readonly=\"true\" class=\"extrapatch\" wrap=\"off\" cols=\"32\">" + Tool.toHTML(redo.toXML(" ").toString()) + "</textarea>";
		contents[1] += "<p>";
		contents[1] += "<input type=\"button\" class=\"buttonaction\" value=\"" + g.T("OPEN") + "\" onclick=\"openPopup('" + HTMLTool.getDocumentURL("action=get&path=" + path + "&mime=" + "text/xml" + "&cdisp=" + "attachment") + "', '_blank', null, null);\">";
		// Reset asks for confirmation, then reloads the zone with action=reset, which runs
		// ur.clear. The Undo tab's reset button sends the same action.
		contents[1] += "<input type=\"button\" class=\"button\" value=\"" + g.T("RESET") + "\" onclick=\"openInDiv('" + jsZone + "_content','" + baseUrl + "&action=reset',Lanvono.Tools.T('CONFIRM_DEL'));\">";
		contents[1] += "</p>";
	
		// -- Undo FlowXML
		f = ur.getUndoFile(g);
		path = ServletTool.encode(f.getAbsolutePath());
		contents[2] = "<textarea readonly=\"true\" class=\"extrapatch\" wrap=\"off\" cols=\"32\">" + Tool.toHTML(undo.toXML(" ").toString()) + "</textarea>";
		contents[2] += "<p>";
		contents[2] += "<input type=\"button\" class=\"buttonaction\" value=\"" + g.T("OPEN") + "\" onclick=\"openPopup('" + HTMLTool.getDocumentURL("action=get&path=" + path + "&mime=" + "text/xml" + "&cdisp=" + "attachment") + "', '_blank', null, null);\">";
		contents[2] += "<input type=\"button\" class=\"button\" value=\"" + g.T("RESET") + "\" onclick=\"openInDiv('" + jsZone + "_content','" + baseUrl + "&action=reset',Lanvono.Tools.T('CONFIRM_DEL'));\">";
		contents[2] += "</p>";		
		
		// titles and contents are parallel arrays: index 0, 1 and 2 map to the Action, Redo and
		// Undo tabs.
		html.append(HTMLTool.multipleArea(g, "formpatch", "patch", titles, contents, null, 0, false, false, "workoption", 0, null));
	}

}
