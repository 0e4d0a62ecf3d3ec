/*
 * Print template configuration object. It maps an attached prt_file document to a path built from
 * the template name and language. It enables the printtemplateEdit action only when the template's
 * stored type, or else its file extension, is one of the listed text formats.
 */
package com.lanvono.objects.Interface;

import com.lanvono.objects.System.ConfigurationObject;
import com.lanvono.util.DocumentDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.FileTool;

/**
 * Print template
 */
public class PrintTemplate extends ConfigurationObject {
	private static final long serialVersionUID = 1L;

	/**
	 * Gets the mapped file path
	 * @param f file
	 * @return mapped file path (a null path means there is no file mapping in Git)
	 */
	@Override
	public String getMappedFilePath(ObjectField f) {
		if ("prt_file".equals(f.getName()) && !f.isEmpty()) {
			String l = getFieldValue("prt_lang");
            // Example: object name PrintTemplate, prt_name invoice, prt_lang FR and a file named
            // a.html give PrintTemplate/invoice-FR.html; language ANY drops the -FR suffix.
            return getName() + "/" + getFieldValue("prt_name") + ("ANY".equals(l) ? "" : "-" + l) + "." + FileTool.getExtension(f.getDocument(getGrant()).getName());
		}
		return super.getMappedFilePath(f);
	}

	@Override
	public boolean isActionEnable(String[] row, String action) {
		if ("printtemplateEdit".equals(action)) {
			String docId = null;
			// A null row means the values come from the current record; otherwise they are read
			// from the list row by input index.
			if (row == null) docId = getFieldValue("prt_file");
			else docId = row[getInputIndex("prt_file")];
			if (!Tool.isEmpty(docId)) {
				DocumentDB doc = DocumentDB.getDocument(docId, getGrant());
				String type = null;
				if (row == null) type = getFieldValue("prt_mimetype");
				else type = row[getInputIndex("prt_mimetype")];
				// Falls back to the document's file extension when no MIME type is stored.
				if (Tool.isEmpty(type)) type = doc.getExtension();
				return "html".equals(type) || "txt".equals(type) || "xml".equals(type) || "json".equals(type) || "yml".equals(type) || "md".equals(type);
			} else return false;
		}
		return super.isActionEnable(row, action);
	}
}
