package com.lanvono.adapters.System;

import com.lanvono.util.AppLog;
import com.lanvono.util.integration.DataXML;
import com.lanvono.util.integration.ObjectXML;
import com.lanvono.util.integration.SimpleYAMLAdapter;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Simple YAML file to business object mapping adapter sample
 */
public class YAMLAdapter extends SimpleYAMLAdapter {
	private static final long serialVersionUID = 1L;

	@Override
	public String process(JSONTokener t) {
		try {
			JSONObject o = new JSONObject(t);
			// The action defaults to "upsert" when the document gives none.
			String act = o.has("action") ? o.getString("action") : ObjectXML.ACTION_UPSERT;
			ObjectXML obj = new ObjectXML(o.getString("name"), act);
			JSONArray ds = o.getJSONArray("data");
			// A data entry that fails is dropped silently and the remaining entries still proceed.
			for(int i = 0; i < ds.length(); i++) try {
				DataXML data = new DataXML();
				JSONObject d = ds.getJSONObject(i);
				Iterator<String> keys = d.keys();
				while(keys.hasNext()) {
					String name = keys.next();
					data.add(name, d.get(name));
				}
				obj.addData(data);
			} catch(Exception e) { } // Skip line
			return obj.toString();
		} catch (Exception e) {
			// A failure on the document itself, such as a missing name or data array, is logged
			// and returns null.
			AppLog.log("ECORESV001", this.getClass(), "process", e.getMessage(), null, getGrant());
			appendLog('E', 0, e.getMessage());
			return null;
		}
	}
}
