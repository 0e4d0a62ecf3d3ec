/*
 * Turns one JSON object into an ObjectXML document. "name" selects the object and the optional
 * "action" defaults to upsert. Each element of the "data" array becomes one DataXML record, with
 * one field per key.
 */
package com.lanvono.adapters.System;

import com.lanvono.util.AppLog;
import com.lanvono.util.integration.DataXML;
import com.lanvono.util.integration.ObjectXML;
import com.lanvono.util.integration.SimpleJSONAdapter;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JSONAdapter extends SimpleJSONAdapter {
	private static final long serialVersionUID = 1L;

	@Override
	public String process(JSONTokener t) {
		try {
			JSONObject o = new JSONObject(t);
			String act = o.has("action") ? o.getString("action") : ObjectXML.ACTION_UPSERT;
			ObjectXML obj = new ObjectXML(o.getString("name"), act);
			JSONArray ds = o.getJSONArray("data");
			for (int i = 0; i < ds.length(); i++) {
				// A faulty element is dropped on its own; the other records are kept.
				try {
					DataXML data = new DataXML();
					JSONObject d = ds.getJSONObject(i);
					Iterator<String> keys = d.keys();
					while (keys.hasNext()) {
						String name = keys.next();
						data.add(name, d.get(name));
					}
					obj.addData(data);
				} catch (Exception e) {
					// Invalid data item is skipped
					continue;
				}
			}
			return obj.toString();
		} catch (Exception e) {
			// Any other failure is logged and yields null.
			AppLog.log("ECORESV001", this.getClass(), "process", e.getMessage(), null, getGrant());
			// Missing "name" or "data", or unparsable JSON, is logged here and gives null.
			appendLog('E', 0, e.getMessage());
			return null;
		}
	}
}
