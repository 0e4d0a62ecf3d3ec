/*
 * Serves the cache administration page and the requests it and other forms send. With an action
 * parameter it clears the cache of one object, list, process or disposition named on the given
 * record and redirects to that record's form. With a confirm code it resets the current grant's,
 * the sessions' or the server's cache, then sends the browser to the main page or, after the
 * session reset, to logout. With neither, it draws a table of confirm buttons whose scripts call
 * back with confirm set.
 */
package com.lanvono.extobjects.Interface;

import com.lanvono.util.ExternalObject;
import com.lanvono.util.Grant;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.util.tools.Parameters;
import com.lanvono.util.tools.SystemTool;
import com.lanvono.webapp.Application;
import com.lanvono.webapp.tools.ServletTool;

import javax.servlet.http.HttpSession;

/**
 * External object SystemCache
 */
public class SystemCache extends ExternalObject {
	
	private static final long serialVersionUID = 1L;

	public SystemCache() { }

	@Override
	public String display(Parameters params) {
		Grant g = getGrant();
		if (g == null) return null;

		// Every branch below requires a loaded grant holding the SYS_CACHE action on SystemParam.
		if (!g.isLoaded() || !g.accessAction("SystemParam", "SYS_CACHE")) return g.T("NOT_GRANTED");

		String action = params.getParameter("action");
		if ("object".equals(action)) {
			String object = params.getParameter("object");
			String inst = params.getParameter("inst");
			String id = params.getParameter("row_id");
			if ("ObjectInternal".equals(object)) {
				// The object is fetched by instance name and read as it stands, so obo_name comes
				// from the record the caller has open; the external branch instead selects by
				// row_id.
				ObjectDB o = g.getObject(inst, object);
				String obj = o.getFieldValue("obo_name");
				SystemTool.resetCacheObject(obj, null);
				g.loadResources(object, id);
				// redirect to the object
				return sendRedirect(HTMLTool.getFormURL("ObjectInternal", null, id, "nav=add"));
			} else if ("ObjectExternal".equals(object)) {
			
				ObjectDB o = g.getTmpObject("ObjectExternal");
				o.select(id);
				String ext = o.getFieldValue("obe_name");
				SystemTool.resetCacheObject(ext, null);
				g.loadResources(object, id);
				// redirect to the object
				return sendRedirect(HTMLTool.getFormURL("ObjectExternal", null, id, "nav=add"));
			} 
			// An object type other than the two above clears nothing and returns an empty page.
			return "";
		} else if ("lov".equals(action)) {
			String object = params.getParameter("object");
			String inst = params.getParameter("inst");
			ObjectDB o = g.getObject(inst, object);
			String lov = o.getFieldValue("lov_name");
			SystemTool.resetCacheList(lov);
			// redirect to the lov
			String id = params.getParameter("row_id");
			// Redirects to the form of whichever object held the list name, unlike the other
			// branches, which use a fixed object name.
			return sendRedirect(HTMLTool.getFormURL(o.getName(), null, id, "nav=add"));
		} else if ("process".equals(action)) {
			String object = params.getParameter("object");
			String inst = params.getParameter("inst");
			ObjectDB o = g.getObject(inst, object);
			String pcs = o.getFieldValue("pcs_name");
			Grant.getSystemAdmin().getProcessInterface().clearCache(null, pcs);
			// redirect to the process
			String id = params.getParameter("row_id");
			return sendRedirect(HTMLTool.getFormURL("BPMProcess", null, id, "nav=add"));
		} else if ("disp".equals(action)) {
			String object = params.getParameter("object");
			String inst = params.getParameter("inst");
			ObjectDB o = g.getObject(inst, object);
			String disp = o.getFieldValue("dis_code");
			SystemTool.resetCacheDisp(g, disp);
			// redirect to the disposition
			String id = params.getParameter("row_id");
			return sendRedirect(HTMLTool.getFormURL("Disposition", null, id, "nav=add"));
		}

		String confirm = params.getParameter("confirm");
		if (confirm != null) {
			HttpSession session = g.getSession();
			// cc and dc share one reset and differ only in its second argument; dc afterwards
			// sends the browser to logout instead of the main page.
			if ("cc".equals(confirm) || "dc".equals(confirm)) {
				Application.resetCache(session, "dc".equals(confirm),true,true);
			} else if ("gc".equals(confirm)) Application.resetCache(g);
			else if ("cpg".equals(confirm)) {
				if (session != null) ServletTool.getPublicGrant(session).destroy();
			}
			setDecoration(false);
			// Targets the parent document when there is one, so a page shown in a frame moves the
			// whole window.
			return HTMLTool.jsBlock("(parent.document||document).location.href = \""+ ("dc".equals(confirm) ? HTMLTool.getLogoutURL() : HTMLTool.getMainURL(null)) +"\";");
		} else {
			StringBuilder html = new StringBuilder();
			html.append("<div id=\"_sysinfo\"></div>");
			html.append(HTMLTool.jsBlock("$('#_sysinfo').html('" + HTMLTool.getLoadingImage() + "').load('" + HTMLTool.getExternalObjectURL("SystemInfo") + "?action=cache');"+"var clearDone = false;"));
			//clearDone avoids multiple submit
			html.append("<br/>" + HTMLTool.openBorder());
			html.append("<table style=\"margin:20px;\">");
			// Each row holds the caption, message key, confirm code, image file and button class;
			// a null confirm code, as for Browser, draws no button and no script.
			String[][] tab = {
				{ g.getLogin(), "SYS_CLEAR_CURRENT", "gc", "user.png", "button" },
				{ "Browser", "SYS_CLEAR_BROWSER", null, "computer.png", "button" },
				{ "Sessions", "SYS_CLEAR_SESSION", "dc", "group.png",  "buttonaction" },
				{ "Server", "SYS_CLEAR_SERVER", "cc", "blocks.png", "button" },
			};
			for (int i = 0; i < tab.length; i++) {
				String id = tab[i][2];
				String btn = id==null ? "&nbsp;" : "<input type=\"button\" id=\"" + id + "\" class=\"" + tab[i][4] + "\" value=\"" + g.T("CONFIRM") + "\"/>";
				String src = HTMLTool.getRoot() + "/images/image/title/" + tab[i][3];
				if (id != null) {
					// clearDone lets only the first click through. With the $ui client the confirm
					// URL loads in place. Otherwise the top window shows a loading overlay, stops
					// its event socket and model events, saves all models, then replaces the
					// location, and it still replaces the location if saving throws. The dc button
					// also gets focus.
					html.append(HTMLTool.jsBlock("$(document).ready(function() { $('#"+id+"').click(function() {"+
					"if (clearDone) return;clearDone = true;"+
					"console.log('Clear cache requested from generic UI');"+
					
					"var url = '"+HTMLTool.getExternalObjectURL("SystemCache") + "?confirm=" + id+"';"+
					"if (typeof($ui)!='undefined') $ui.loadURL(null,url);"+
					"else {"+
					"var t = getTop();"+
					"var fn = function() { document.location.replace(url); };"+
					"t.Lanvono.UI.showLoading({ callback: function() {"+
					"try { t.Lanvono.EventWebSocket.stop(); } catch(e) {}"+
					"try { t.Lanvono.Models.event.stop(); } catch(e) {}"+
					"try { t.Lanvono.Models.saveAll(fn); } catch(e) { fn(); }"+
					"}});"+
					"}"+
					"})" + (("dc".equals(id)) ? ".focus()" : "") + "; });"));
				}
				html.append("<tr>");
				html.append("<td style=\"width:80px; vertical-align:middle; border-bottom:solid 1px;\">" + tab[i][0] + "</td>");
								html.append("<td style=\"width:80px; vertical-align:middle; text-align:center;\"><img src=\"" + src + "\"></td>");
				html.append("<td style=\"width:500px; vertical-align:middle; border-bottom:solid 1px;\">" + Tool.toHTML(g.T(tab[i][1])) + "</td>");
				html.append("<td style=\"width:100px; vertical-align:middle; border-bottom:solid 1px; text-align:center;\">" + btn + "</td>");
				html.append("</tr>");
			}
			html.append("</table>");
			html.append(HTMLTool.closeBorder());
			return html.toString();
		}
	}
}
