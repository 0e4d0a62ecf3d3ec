package com.lanvono.objects.Modeler;

import com.lanvono.objects.System.ConfigurationObject;
import com.lanvono.util.AppLog;
import com.lanvono.util.Grant;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.webapp.Modeler;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Business object Model
 */
public class Model extends ConfigurationObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * HTML image map of a model image: one area per node of the model data (<code>mod_doc</code> JSON),
	 * linking to the form of the record the node shows.
	 * Nodes are read from the <code>nodes</code> array, each with <code>object</code>, <code>id</code>
	 * (row ID) and its box <code>x</code>, <code>y</code>, <code>width</code>, <code>height</code> (pixels).
	 * @param name Map name (the image field name)
	 * @param rowId Model row ID
	 * @return HTML map or null if the model has no placed nodes
	 */
	public static String getHTMLMap(String name, String rowId)
	{
		String data = Modeler.getModelData(Grant.getSystemAdmin(), rowId);
		if (Tool.isEmpty(data))
			return null;
		try
		{
			JSONArray nodes = new JSONObject(data).optJSONArray("nodes");
			StringBuilder map = new StringBuilder();
			for (int i = 0; nodes != null && i < nodes.length(); i++)
			{
				JSONObject n = nodes.optJSONObject(i);
				if (n == null || !n.has("x") || !n.has("y") || Tool.isEmpty(n.optString("object")) || Tool.isEmpty(n.optString("id")))
					continue;
				int x = n.optInt("x"), y = n.optInt("y");
				map.append("<area shape=\"rect\" coords=\"").append(x).append(",").append(y).append(",")
					.append(x + n.optInt("width")).append(",").append(y + n.optInt("height")).append("\"")
					.append(" href=\"").append(HTMLTool.getFormURL(n.getString("object"), null, n.getString("id"), null)).append("\"")
					.append(" title=\"").append(Tool.toHTML(n.optString("label", n.getString("object")))).append("\"/>");
			}
			return map.length() == 0 ? null : "<map name=\"" + name + "\" id=\"" + name + "\">" + map + "</map>";
		}
		catch (Exception e)
		{
			AppLog.error(Model.class, "getHTMLMap", "Invalid model data for model " + rowId, e, null);
			return null;
		}
	}
}
