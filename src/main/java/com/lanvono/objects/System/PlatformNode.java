/*
 * Lists platform nodes, ordered by endpoint, as clickable tiles leading to monitoring, each with a
 * table of cache, heap, disk and SQL usage read from a snapshot of that node. With no nodes found
 * the standard list is shown instead.
 */
package com.lanvono.objects.System;

import com.lanvono.util.ObjectDB;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.util.tools.HTTPTool;
import com.lanvono.util.tools.Snapshot;

import java.util.List;

public class PlatformNode extends ObjectDB {
    private static final long serialVersionUID = 1L;

	@Override
	public String displayList(Object list, Object params, Object nav, ObjectDB parent) throws Exception {
		// Filters and orders are cleared so every node is listed, sorted by endpoint.
		resetFilters();
		resetOrders();
		getField("ptf_endpoint").setOrder(1);
		List<String[]> v = search();

		if(v.isEmpty()) return super.displayList(list, params, nav, parent);

		// Node icon
		String icon = HTMLTool.getResourceIconURL(getGrant(),"VIEW_OPERATOR");
		StringBuilder html = new StringBuilder();

		html.append("<div class=\"hprow\">");

		for (int i=0; i<v.size(); i++) {
			// Loading the row lets getFieldValue read this node's endpoint.
			setValues(v.get(i));
			String endpoint = getFieldValue("ptf_endpoint");
			String monitorUrl = HTMLTool.getExternalObjectURL("Monitoring","platform="+HTTPTool.encode(endpoint));
			html.append("<div class=\"hp\" style=\"width:250px\" onclick=\"document.location.replace('"+monitorUrl+"');\">");
			html.append("<p class=\"big\">Node "+(i+1)+"</p><p>"+Tool.toHTML(endpoint)+"</p><img src=\""+icon+"\">");
			addSnapshot(endpoint,html);
			html.append("</div>");
		}

		html.append("</div>");

		return html.toString();
	}

	private void addSnapshot(String endpoint, StringBuilder html) {
		// read fills the static Snapshot fields, which the rows below read at once.
		Snapshot.read(endpoint);
		html.append("<table class=\"worklist\">");
		// Each percentage is used over max, or 0 when max is 0 to avoid division by zero.
		html.append(snapRow("Grant", Snapshot.cacheGrantMax != 0 ? 100 * Snapshot.cacheGrant/Snapshot.cacheGrantMax : 0 , Snapshot.cacheGrant+" / "+Snapshot.cacheGrantMax));
		html.append(snapRow("Object", Snapshot.cacheObjectMax != 0 ? 100 * Snapshot.cacheObject/Snapshot.cacheObjectMax : 0 , Snapshot.cacheObject+" / "+Snapshot.cacheObjectMax));
		html.append(snapRow("Process", Snapshot.cacheProcessMax != 0 ? 100 * Snapshot.cacheProcess/Snapshot.cacheProcessMax : 0 , Snapshot.cacheProcess+" / "+Snapshot.cacheProcessMax));
		// Example: max 2048 and free 512 give 100*1536/2048 = 75 percent and "1 / 2 Mb" by integer
		// division.
		html.append(snapRow("Heap", Snapshot.heapMaxSize != 0 ? 100 * (Snapshot.heapMaxSize-Snapshot.heapFree)/Snapshot.heapMaxSize : 0 , (Snapshot.heapMaxSize -Snapshot.heapFree)/1024+" / "+Snapshot.heapMaxSize /1024+" Mb"));
		html.append(snapRow("Disk", Snapshot.diskMaxSize != 0 ? 100 * Snapshot.diskSize/Snapshot.diskMaxSize : 0 , Snapshot.diskSize/1024+" / "+Snapshot.diskMaxSize /1024+" Mb"));
		// SQL is scaled against 1000 ms, so 250 ms shows 25 percent.
		html.append(snapRow("SQL", 100 * Snapshot.avgSQL / 1000 , Snapshot.avgSQL+" ms"));
		html.append("</table>");
	}

	private String snapRow(String title, int prct, String val) {
		String p = HTMLTool.getProgressBar(getGrant(), prct);
		return "<tr><td>"+Tool.toHTML(title)+"</td><td>"+p+"</td><td>"+Tool.toHTML(val)+"</td></tr>";
	}
}
