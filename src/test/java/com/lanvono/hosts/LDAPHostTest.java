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
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * LDAP host (LDAPTool, objects of table service-ldap) replaced by an UnboundID in-memory directory that the test starts
 * on this machine with the entries of ldap/people.ldif; the object ldap/LdapPerson.xml is imported with its search spec
 * pointing there (the files README's LDAP try uses).
 */
public class LDAPHostTest {

	@Test
	public void ldapObjectListsAndFindsTheDirectoryEntries() throws Exception {
		TestPlatform.start();
		InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		cfg.addAdditionalBindCredentials("cn=admin", "secret");
		cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		InMemoryDirectoryServer ds = new InMemoryDirectoryServer(cfg);
		ds.importFromLDIF(true, Paths.get(LDAPHostTest.class.getResource("/ldap/people.ldif").toURI()).toString());
		ds.startListening();
		try {
			// The README's object, its search spec pointed at this directory's port
			String xml = new String(LDAPHostTest.class.getResourceAsStream("/ldap/LdapPerson.xml").readAllBytes(), StandardCharsets.UTF_8).replace("ldap://127.0.0.1:10389", "ldap://127.0.0.1:" + ds.getListenPort());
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
