/*
 * Renders a two-step delete page for one Module record, selected by row_id. A request without an
 * action returns a bordered page holding an empty #delmodule container and a script that defines
 * __delMdl and calls it with 'check'. __delMdl fetches this same object over AJAX with nav=hide
 * and the action, and puts the returned fragment into #delmodule. With an action set, the code
 * takes the grant's lock and calls module.delete, granting Module delete access for the call only
 * if it was not already held. The first argument to delete is true for every action except
 * confirm, and the fragment lists the messages that delete returns.
 */
package com.lanvono.extobjects.System;

import com.lanvono.objects.System.Module;
import com.lanvono.util.ExternalObject;
import com.lanvono.util.Grant;
import com.lanvono.util.Message;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.util.tools.Parameters;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * External object for module delete
 */
public class ModuleDelete extends ExternalObject
{	
	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Encodes a query value as UTF-8; String.valueOf turns null into the text null first, and the
	 * catch only applies if the JVM lacked UTF-8, which the Java platform always supports.
	 */
	private static String urlParam(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	@Override
	public String display(Parameters params)
	{
		String s = "";
		String id = params.getParameter("row_id");
		String action = params.getParameter("action");
		
		// The AJAX helper below appends &action=..., so __delMdl('confirm') requests this URL
		// followed by &action=confirm.
		String url = HTMLTool.getExternalObjectURL(
				"ModuleDelete",
				"row_id=" + urlParam(id) + "&nav=" + "hide");
		
		s += HTMLTool.jsBlock("function __delMdl(action) {Lanvono.UI.showLoading(); $.ajax({ url:'"+Tool.toJS(url)+"&action='+action }).done(function(r) { $('#delmodule').html(r); Lanvono.UI.hideLoading(); });}");

		// Any non-empty action, not only 'check' or 'confirm', takes the fragment branch, and
		// every value other than confirm is treated as a check.
		if(!Tool.isEmpty(action)) {
			Grant g = getGrant();
			// The lock on the grant covers the shared main Module object and the temporary
			// delete-access change until the fragment is built.
			synchronized(g) {
				Module module = (Module)g.getMainObject("Module");
				// When the id selects no row, the caller gets a NOT_GRANTED error before any
				// access right is changed.
				if (!module.select(id))
					return HTMLTool.error("NOT_GRANTED", g);

				boolean confirm = "confirm".equals(action);
				// b records whether delete access was already held, so the finally block only
				// removes a right that this call added.
				boolean b = g.accessDelete("Module");
				if(!b) g.addAccessDelete("Module");
				try {
					s += "<h2>" + g.T("DELETE") + " " + module.getFieldValue("mdl_name") + "</h2>";
					if(!confirm) s += "<p>" + Tool.toHTML(g.T("CONFIRM_DEL")) + "</p><br/>";
					List<String> infos = new ArrayList<String>();
					List<String> errors = new ArrayList<String>();
					List<String> fatals = new ArrayList<String>();
					// delete fills the three lists; ret is a message code that is checked with
					// Message.isError.
					String ret = module.delete(!confirm, infos, errors, fatals);
					// Only an error return or a non-empty fatals list blocks confirmation; entries
					// in errors are shown as warnings and still allow it.
					boolean canConfirm = true;
					if(ret != null && Message.isError(ret)) {
						s += "<div class=\"workerror\">";
						s += Tool.toHTML(g.T(Message.getCode(ret)));
						String add = Message.getAdditionalMessage(ret);
						if(add != null) s += ": " + Tool.toHTML(add);
						s += "</div><br/>";
						canConfirm = false;
					}
					if(!fatals.isEmpty()) {
						s += "<div class=\"workerror\">";
						for(int i = 0; i < fatals.size(); i++)
							s += Tool.toHTML(fatals.get(i)) + "<br/>";
						s += "</div><br/>";
						canConfirm = false;
					}
					if(!errors.isEmpty()) {
						s += "<div class=\"workwarning\">";
						for(int i = 0; i < errors.size(); i++)
							s += Tool.toHTML(errors.get(i)) + "<br/>";
						s += "</div><br/>";
					}
					if(!infos.isEmpty()) {
						s += "<textarea cols=\"120\" rows=\"15\" readonly=\"readonly\">";
						for(int i = 0; i < infos.size(); i++)
							s += Tool.toHTML(infos.get(i)) + "\n";
						s += "</textarea><br/>";
					}
					String gotoList = "document.location.replace('" + HTMLTool.getListURL("Module", null, "nav=add") + "');";
					// Confirm and Cancel appear only after a non-confirm pass with nothing
					// blocking; after confirm, or when blocked, only Close is offered.
					if(confirm || !canConfirm)
						s += "<input type=\"button\" class=\"buttonaction\" value=\"" + getGrant().T("CLOSE") + "\" onclick=\"" + gotoList + "\">";
					else {
						s += "<input type=\"button\" class=\"buttonaction\" value=\"" + getGrant().T("CONFIRM") + "\" onclick=\"__delMdl('confirm');\">&nbsp;";
						s += "<input type=\"button\" class=\"button\" value=\"" + getGrant().T("CANCEL") + "\" onclick=\"" + gotoList + "\">";
					}
				} finally {
					if(!b) getGrant().delAccessDelete("Module");
				}
				// The fragment is returned without decoration because it is inserted into
				// #delmodule on the outer page.
				setDecoration(false);
				return s;
			}
		}
		
		setDecoration(true);
		s += "<div id=\"delmodule\"></div>";
		s += HTMLTool.jsBlock("__delMdl('check');");
		
		return HTMLTool.border(s);
	}
}
