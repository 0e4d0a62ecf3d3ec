package com.lanvono.util.tools;

import com.samskivert.mustache.Mustache;
import com.lanvono.util.AppLog;
import com.lanvono.util.ExternalObject;
import com.lanvono.util.Grant;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.PrintTemplate;

import org.json.JSONObject;

/**
 * Templating utility (based on Mustache templating library)
 */
public class MustacheTool {

	private MustacheTool() {
		super();
	}
	
	/**
	 * Apply a Mustache template
	 * @param g Grant object
	 * @param code Template resource code
	 * @param data Template data (specified as a map, a JSON object or a JSON string)
	 * @return Resulting HTML (null if error)
	 */
	public static String apply(Grant g, String code, Object data) {
		return apply(HTMLTool.getResourceHTMLContent(g, code), data);
	}
	
	/**
	 * Apply a Mustache template
	 * @param obj ObjectDB object
	 * @param code Template resource code registered on this object
	 * @param data Template data (specified as a map, a JSON object or a JSON string) - can be null (object attributes are then used)
	 * @return Resulting HTML (null if error)
	 */
	public static String apply(ObjectDB obj, String code, Object data) {
		return apply(HTMLTool.getResourceHTMLContent(obj, code), data == null ? new JSONObject(obj.toJSON()) : data);
	}
	
	/**
	 * Apply a Mustache template
	 * @param ext ExternalObject object
	 * @param code Template resource code registered on this object
	 * @param data Template data (specified as a map, a JSON object or a JSON string)
	 * @return Resulting HTML (null if error)
	 */
	public static String apply(ExternalObject ext, String code, Object data) {
		return apply(HTMLTool.getResourceHTMLContent(ext, code), data);
	}
	
	/**
	 * Apply a transformation template
	 * @param pt PrintTemplate object
	 * @param data Template data (specified as a map, a JSON object or a JSON string) - can be null (business object attributes are then used)
	 * @return Resulting text (null if error)
	 */
	public static String apply(PrintTemplate pt, Object data) {
		return apply(pt.getTemplate(), data == null ? new JSONObject(pt.getObject().toJSON()) : data);
	}
	
	/**
	 * Apply a Mustache template
	 * @param template Template string
	 * @param data Template data (specified as a map, a JSON object or a JSON string)
	 * @return Resulting HTML (null if error)
	 */
	public static String apply(String template, Object data) {
		try {
			if(template == null)
				throw new Exception("No template");
			if(data == null)
				throw new Exception("No data");
			if(data instanceof String)
				data = new JSONObject((String)data);
			if(data instanceof JSONObject)
				data = JSONTool.jsonObjectToMap((JSONObject)data);
			return Mustache.compiler().compile(template).execute(data);
		} catch(Exception e) {
			AppLog.error(MustacheTool.class, "apply", e.getMessage(), null, null);
			return null;
		}
	}
	
}
