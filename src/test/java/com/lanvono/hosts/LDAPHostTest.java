package com.lanvono.hosts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.Integration;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.engine.CoreCache;
import com.lanvono.util.engine.TestPlatform;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * LDAP host (LDAPTool, objects of table service-ldap) replaced by an UnboundID in-memory directory that the test starts
 * on this machine; the object is imported with its search spec pointing there.
 */
public class LDAPHostTest {

	@Test
	public void ldapObjectListsAndFindsTheDirectoryEntries() throws Exception {
		TestPlatform.start();
		InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		cfg.addAdditionalBindCredentials("cn=admin", "secret");
		cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		InMemoryDirectoryServer ds = new InMemoryDirectoryServer(cfg);
		ds.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
		ds.add("dn: uid=jdoe,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: jdoe", "cn: John Doe", "sn: Doe", "mail: jdoe@example.com");
		ds.add("dn: uid=asmith,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: asmith", "cn: Ann Smith", "sn: Smith", "mail: asmith@example.com");
		ds.startListening();
		try {
			JSONObject spec = new JSONObject().put("url", "ldap://127.0.0.1:" + ds.getListenPort()).put("userdn", "cn=admin").put("userpassword", "secret")
				.put("basedn", "dc=example,dc=com").put("filter", "objectClass=inetOrgPerson")
				.put("fields", new JSONArray().put(new JSONObject().put("name", "ldp_name").put("attribute", "cn")).put(new JSONObject().put("name", "ldp_mail").put("attribute", "mail")));
			String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><lanvono><object><name>ObjectInternal</name><action>upsert</action><data>"
				+ "<obo_name>LdapPerson</obo_name><obo_type>O</obo_type><obo_dbtable>service-ldap</obo_dbtable>"
				+ "<obo_searchspec><![CDATA[" + spec + "]]></obo_searchspec><row_module_id.mdl_name>System</row_module_id.mdl_name></data></object>"
				+ "<object><name>Function</name><action>upsert</action><data><fct_name>LdapPerson-CMS</fct_name><fct_function>CMS</fct_function>"
				+ "<fct_object_id.obj_name>LdapPerson</fct_object_id.obj_name><row_module_id.mdl_name>System</row_module_id.mdl_name></data></object>"
				+ "<object><name>Grant</name><action>upsert</action><data><grt_group_id.grp_name>ADMIN</grt_group_id.grp_name><grt_function_id.fct_name>LdapPerson-CMS</grt_function_id.fct_name>"
				+ "<grt_activ>1</grt_activ><row_module_id.mdl_name>System</row_module_id.mdl_name></data></object></lanvono>";
			assertTrue(new Integration().importXML(Grant.getSystemAdmin(), xml, "test", null).isOk());
			CoreCache.getInstance().loadObjects("LdapPerson");
			Grant g = new Grant();
			g.init(Globals.getDesignerLogin(), "test-ldap", 1, null, null);

			ObjectDB o = g.getTmpObject("LdapPerson");
			o.resetFilters();
			List<String[]> rows = o.search();
			assertEquals(2, rows.size());
			o.setFieldFilter("ldp_name", "Ann%");
			rows = o.search();
			assertEquals(1, rows.size());
			assertEquals("asmith", rows.get(0)[0]);
			assertTrue(o.select("jdoe"));
			assertEquals("jdoe@example.com", o.getFieldValue("ldp_mail"));
			assertFalse(o.select("nobody"));
		} finally {
			com.lanvono.webapp.servlets.api.APIServletsTest.removeObject("LdapPerson");
			ds.shutDown(true);
		}
	}
}
