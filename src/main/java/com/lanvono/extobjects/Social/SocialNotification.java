/*
 * Serves a push-notification composer and sends what it submits. A request without action "send"
 * renders the client composer, seeded with the request parameters and the groups list as JSON. A
 * request with action "send" is handled by send, which checks the input, works out the audience
 * and calls GoogleFirebaseTool.sendMessage. It answers with a JSON object holding either "ok" or
 * "error".
 */
package com.lanvono.extobjects.Social;

import com.lanvono.util.ExternalObject;
import com.lanvono.util.Grant;
import com.lanvono.util.GroupDB;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.GoogleFirebaseTool;
import com.lanvono.util.tools.Parameters;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * External object SocialNotification
 */
public class SocialNotification extends ExternalObject {
	private static final long serialVersionUID = 1L;

	@Override
	public String display(Parameters params) {
		Grant g = getGrant();
		// Undecorated for the responsive client only: the legacy page needs its scripts for the composer
		setDecoration(!g.isResponsive());

		// Only the exact value "send" posts a message; any other or missing action shows the
		// composer.
		String action = params.getParameter("action");

		if ("send".equals(action)) return send(g, params);

		// Each group row is read as name at index 0 and label at index 1 for the client list.
		List<String[]> groups = GroupDB.getGroups("N", g.getLang());
		JSONArray jgrp = new JSONArray();
		for (String[] group : groups)
			jgrp.put(new JSONObject().put("name", group[0]).put("label", group[1]));
		return javascript("Lanvono.UI.SocialNotification.init(" + params.toJSON() + "," + jgrp.toString() + ");");
	}

	private String send(Grant g, Parameters params) {
		// The reply is JSON, so errors below are reported in the body rather than thrown.
		setJSONMIMEType();

		JSONObject jresult = new JSONObject();
		try {
			String title = params.getParameter("title");
			String body = params.getParameter("body");
			// Only the body is required; the title is passed on even when empty or null.
			if (Tool.isEmpty(body))
				throw new Exception(g.T("ERR_REQUIRED") + ": " + g.T("MESSAGE"));

			String target = params.getParameter("target");
			String[] logins = params.getParameters("logins[]");
			String[] groups = params.getParameters("groups[]");
			boolean all = false;
			List<String> loginsList = null;
			List<String> groupsList = null;

			// Target "U" needs logins and "G" needs groups; any other value, null included, sends
			// to everyone.
			if ("U".equals(target)) {
				if (Tool.isEmpty(logins))
					throw new Exception(g.T("ERR_REQUIRED") + ": " + g.T("USER", true));
				loginsList = Arrays.asList(logins);
			} else if ("G".equals(target)) {
					if (Tool.isEmpty(groups))
						throw new Exception(g.T("ERR_REQUIRED") + ": " + g.T("GROUP", true));
					groupsList = Arrays.asList(groups);
			} else all = true;

			// The list for the target not chosen stays null, and all is true only in the fallback
			// case.
			GoogleFirebaseTool.sendMessage(g, title, body, null, all, loginsList, groupsList, null, null);
			jresult.put("ok", true);
		} catch (Exception e) {
			jresult.put("error", e.getMessage());
		}

		return jresult.toString();
	}
}
