/*
 * Rebuilds the object search index with the system admin grant and returns a status text or an
 * error code.
 */
package com.lanvono.objects.System;

import com.lanvono.util.AppLog;
import com.lanvono.util.Grant;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.IndexTool;

public class ObjectIndex extends ObjectDB {
	private static final long serialVersionUID = 1L;

	public synchronized String rebuildObjectIndex() {
		String msg = "";
		try {
			IndexTool tool = Tool.getIndexTool();
			// Without an index tool the count is 0 and still reported.
			int n = tool != null ? tool.indexation(this, Grant.getSystemAdmin(), true) : 0;
			msg += "Object indexation: " + n + " index(es) created";
		} catch (Exception e) {
			AppLog.log("ECORED0001", ObjectIndex.class, "rebuildObjectIndex", new String[]{"Index error"}, e, null);
			// The error code replaces any partial message.
			msg = "ERR_REBUILD_DOCINDEX";
		}
		return msg;
	}
}
