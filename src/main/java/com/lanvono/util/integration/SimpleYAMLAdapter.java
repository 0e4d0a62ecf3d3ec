/*
 * Loads YAML input into a map, wraps it as a JSONObject and passes its JSON text to the inherited
 * JSON processing, printing any non-null result.
 */
package com.lanvono.util.integration;

import com.lanvono.util.tools.JSONTool;

import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.yaml.snakeyaml.Yaml;

/**
 * YAML format processing abstract simple implementation
 */
public abstract class SimpleYAMLAdapter extends SimpleJSONAdapter
{
	private static final long serialVersionUID = 1L;

	@Override
	public void process()
	{
		Yaml yp = JSONTool.getYAMLProcessor();
		// The cast requires the top-level YAML document to be a mapping; a list or scalar root
		// throws ClassCastException.
		@SuppressWarnings("unchecked")
		JSONObject data = new JSONObject((Map<String, Object>)yp.load(getInputReader()));
		// Converting back to JSON text lets the tokener-based JSON processing handle YAML
		// unchanged.
		String res = process(new JSONTokener(data.toString()));
		if(res != null) out.println(res);
	}
}
