package com.lanvono.util.engine;

import com.lanvono.util.Grant;
import com.lanvono.util.tools.DocTool;

import java.nio.charset.StandardCharsets;

/**
 * Rows a designer saves through the Adapter and Script screens, written straight to the database:
 * a document holding a script (m_document + its file) and an adapter of the Demo module running it.
 */
public final class TestDocuments {
	private TestDocuments() {}

	/** Next row ID of a table after the platform's own (its ID generator takes the highest plus one) */
	public static long nextId(String table) {
		return Math.max(899000, Long.parseLong(Grant.getSystemAdmin().simpleQuery("select coalesce(max(row_id),0) from " + table))) + 1;
	}

	/** Stores a document (name gives the script kind: .js or .java) and returns its ID */
	public static String document(String name, String content) throws Exception {
		long id = nextId("m_document");
		String path = "scripts/" + id + "/" + name;
		DocTool.writeFile(path, content.getBytes(StandardCharsets.UTF_8));
		Grant.getSystemAdmin().update("insert into m_document (row_id,dbd_name,dbd_path,dbd_vers,dbd_size,dbd_mime) values (?,?,?,0,?,'text/plain')", TestPlatform.values(id, name, path, content.length()));
		return String.valueOf(id);
	}

	/** Adds an adapter of the Demo module run by the script document */
	public static void adapter(String name, String docId) {
		Grant.getSystemAdmin().update("insert into m_adapter (row_id,row_module_id,adp_name,adp_type,adp_atomic,adp_script_id) values (?,800000,?,'JAVA','0',?)", TestPlatform.values(nextId("m_adapter"), name, docId));
	}
}
