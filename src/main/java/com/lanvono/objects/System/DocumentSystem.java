package com.lanvono.objects.System;

import com.lanvono.util.AppLog;
import com.lanvono.util.Bookshelf;
import com.lanvono.util.CronJob;
import com.lanvono.util.Grant;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.DocTool;
import com.lanvono.util.tools.SystemTool;

import java.util.Map;

public class DocumentSystem extends ObjectDB {
private static final long serialVersionUID = 1L;

	public DocumentSystem() {
	}
	
	/**
	 * Sets the MIME type from the path when empty
	 * <p>Returns error messages (null if no errors)</p>
	 * @return error messages
	 */
	@Override
	public String preSave() {
		ObjectField f = getField("dbd_mime");
		String mime = f.getValue();
		
		// The MIME type is derived from dbd_path only when empty; an explicit value is kept.
		if (Tool.isEmpty(mime)) {
			String path = getField("dbd_path").getValue();
			f.setValue(DocTool.getMIMEType(path));
		}
		
		return null;
	}
	
	/**
	 * Delete documents without records
	 * @return message
	 */
	public static String eraseDeadDoc() {
		return SystemTool.synchronizeDocs();
	}
	
	/**
	 * Suppression des documents et des references
	 * <p>Returns error message (null if no errors)</p>
	 * @return error message
	 */
	@Override
	public String delete() {
		// Any failure is logged and reported as "ERROR" instead of being thrown.
		String ret = null;
		try {
			String docId = getRowId();
			String index = getField("din_name").getValue();
			String rpath = getField("dbd_path").getValue();
			DocTool.delete(getGrant(), docId, index, rpath);
		} catch (Exception e) {
			AppLog.log("ECORED0001", getClass(), "delete", new String[] { "Delete document error" }, e, null);
			ret = "ERROR";
		}
		return ret;
	}

	/**
	 * Rebuild indexes
	 * @return result message
	 */
	public synchronized String rebuildIndex() {
		DocTool.importBlobs();
		try {
			Map<String, Bookshelf> bs = DocTool.getAllBookshelfs();
			// Returns null when no bookshelf is defined.
			if (bs == null) return null;
			String msg = "Indexation result:\n";
			for (Map.Entry<String, Bookshelf> entry : bs.entrySet()) {
				// Checked before each bookshelf so a stopped cron job ends between indexes.
				CronJob.checkForInterruptAndStop(this);
				String s = DocTool.rebuildIndex(this, Grant.getSystemAdmin(), entry.getKey());
				// Bookshelves with an empty result add no line.
				if (s != null && s.length() > 0) msg += s + "\n";
			}			
			return msg;
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers still see the interruption.
			Thread.currentThread().interrupt();
			return "Interruped";
		} catch (Exception e) {
			AppLog.log("ECORED0001", DocumentSystem.class, "rebuildIndex", new String[] { "Index error" }, e, null);
			return "ERR_REBUILD_DOCINDEX";
		}
	}			
}
