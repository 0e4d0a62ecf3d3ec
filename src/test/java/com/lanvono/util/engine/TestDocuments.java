package com.lanvono.util.engine;

import com.lanvono.util.Grant;
import com.lanvono.util.tools.DocTool;
import com.lanvono.util.tools.SystemTool;

import java.nio.charset.StandardCharsets;

/**
 * Rows a designer saves through the Adapter, Script and object screens, written straight to the database:
 * a document holding a script (m_document + its file), an adapter of the Demo module running it and an object on a service.
 */
public final class TestDocuments {
	private TestDocuments() {}

	/** Next row ID of a table after the platform's own (its ID generator takes the highest plus one) */
	public static long nextId(String table) {
		return Math.max(899000, Long.parseLong(Grant.getSystemAdmin().simpleQuery("select coalesce(max(row_id),?) from " + table, TestPlatform.values(0)))) + 1;
	}

	/** Stores a document (name gives the script kind: .js or .java) and returns its ID */
	public static String document(String name, String content) throws Exception {
		long id = nextId("m_document");
		String path = "scripts/" + id + "/" + name;
		DocTool.writeFile(path, content.getBytes(StandardCharsets.UTF_8));
		Grant.getSystemAdmin().update("insert into m_document (row_id,dbd_name,dbd_path,dbd_vers,dbd_size,dbd_mime) values (?,?,?,?,?,?)", TestPlatform.values(id, name, path, 0, content.length(), "text/plain"));
		return String.valueOf(id);
	}

	/** Adds an adapter of the Demo module run by the script document */
	public static void adapter(String name, String docId) throws Exception {
		Grant.getSystemAdmin().update("insert into m_adapter (row_id,row_module_id,adp_name,adp_type,adp_atomic,adp_script_id) values (?,?,?,?,?,?)", TestPlatform.values(nextId("m_adapter"), TestPlatform.module("Demo"), name, "JAVA", "0", docId));
	}

	/** Adds an object of the Demo module on a service table, granted to ADMIN as the designer saves it */
	public static void serviceObject(String name, String table, String searchSpec) throws Exception {
		Grant sys = Grant.getSystemAdmin();
		long id = nextId("m_object");
		String demo = TestPlatform.module("Demo");
		sys.update("insert into m_object (row_id,row_module_id,obj_name,obj_type,obj_dbtable,obj_searchspec,obj_usets,obj_pagine) values (?,?,?,?,?,?,?,?)", TestPlatform.values(id, demo, name, "O", table, searchSpec, "0", "1"));
		sys.update("insert into m_function (row_id,row_module_id,fct_name,fct_function,fct_object_id) values (?,?,?,?,?)", TestPlatform.values(id, demo, name + "-CMS", "CMS", id));
		sys.update("insert into m_grant (row_id,row_module_id,grt_group_id,grt_function_id,grt_activ) values (?,?,?,?,?)", TestPlatform.values(nextId("m_grant"), demo, 1, id, "1"));
		CoreCache.getInstance().loadObjectLocations(name);
		SystemTool.resetCacheGroups(sys);
	}

	/** Removes an object of serviceObject */
	public static void removeServiceObject(String name) {
		Grant sys = Grant.getSystemAdmin();
		sys.update("delete from m_grant where grt_function_id in (select row_id from m_function where fct_name=?)", TestPlatform.values(name + "-CMS"));
		sys.update("delete from m_function where fct_name=?", TestPlatform.values(name + "-CMS"));
		sys.update("delete from m_object where obj_name=?", TestPlatform.values(name));
		CoreCache.getInstance().removeObjectLocation(name);
		SystemTool.resetCacheGroups(sys);
	}
}
