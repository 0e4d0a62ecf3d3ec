/*
 * Runs each import adapter through Integration.importADP as the designer, then checks what it left
 * in the DemoContact table, on the supervisor record in m_xml and in the adapter log. Every test
 * goes through importADP, which turns its trailing name, value strings into the adapter parameter
 * map. Rows are then read back with contacts, which filters on a code prefix chosen per test.
 * start must run first, since it brings up the test platform and the Demo module. Most inputs hold
 * one bad record, so the message is not OK while the good records still land.
 */
package com.lanvono.adapters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvono.util.Grant;
import com.lanvono.util.Integration;
import com.lanvono.util.Message;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.engine.TestPlatform;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Each adapter imports a small file into DemoContact (module Demo) as the I/O service IMPORTADP runs it:
 * the good records land, the bad one is refused.
 */
public class AdaptersTest {
	@BeforeAll
	public static void start() throws Exception {
		// The class stops at once if the platform start reports false, instead of failing later on
		// queries.
		assertTrue(TestPlatform.start());
		// Called for the Demo module that DemoContact belongs to; its return value is not needed
		// here.
		TestPlatform.module("Demo");
	}

	static Grant designer() {
		// Each import logs the designer in anew rather than sharing one grant across tests.
		return new Integration().authenticate("designer", "designer", 5);
	}

	/** Same call as the import screen with the adapter parameters (name, value pairs) */
	public static Message importADP(String adapter, byte[] data, String... params) {
		Map<String, Object> p = new HashMap<>();
		// Pairs the varargs two by two, e.g.
		// "OBJECT_NAME","DemoContact","MAPPINGS","dmc_code:code" gives two entries; an odd
		// trailing name is dropped because i + 1 must stay inside the array.
		for (int i = 0; i + 1 < params.length; i += 2) p.put(params[i], params[i + 1]);
		// The bytes are wrapped in a stream, the form in which an upload reaches importADP.
		return new Integration().importADP(designer(), adapter, new ByteArrayInputStream(data), "test", p);
	}

	static Message importADP(String adapter, String data, String... params) {
		// Text inputs are encoded as UTF-8 before import.
		return importADP(adapter, data.getBytes(StandardCharsets.UTF_8), params);
	}

	/** Values (joined by ":") of the rows of an object whose key starts with the prefix, sorted */
	public static List<String> rows(String object, String key, String prefix, String... fields) {
		ObjectDB o = Grant.getSystemAdmin().getTmpObject(object);
		// The system admin's temporary object is locked because its filters and current values are
		// changed in place below.
		synchronized (o) {
			// Clears filters left by an earlier search on the same object before the prefix filter
			// is added.
			o.resetFilters();
			// The % wildcard makes it a starts-with match: prefix "CS" becomes "CS%", matching CS1
			// and CS3.
			o.setFieldFilter(key, prefix + "%");
			List<String> l = new ArrayList<>();
			for (String[] r : o.search()) {
				// search returns raw row arrays; loading each into the object lets getFieldValue
				// read fields by name.
				o.setValues(r);
				List<String> v = new ArrayList<>();
				for (String f : fields) v.add(o.getFieldValue(f));
				// For code, name and age a row becomes e.g. "J1:Ann:31"; an empty age gives
				// "Y3:Yul:".
				l.add(String.join(":", v));
			}
			// Natural string order, so the lists compare equal whatever order the search returns
			// rows in.
			l.sort(null);
			return l;
		}
	}

	/** Status of the supervisor record of an import */
	static String status(Message m) {
		// xsp_id in the message is the row id of the import's supervisor record in m_xml.
		return TestPlatform.value("select xsp_status from m_xml where row_id=?", m.get("xsp_id"));
	}

	/** Codes, names and ages of the DemoContact rows whose code starts with the prefix */
	static List<String> contacts(String prefix) {
		return rows("DemoContact", "dmc_code", prefix, "dmc_code", "dmc_name", "dmc_age");
	}

	@Test
	public void jsonImportsGoodRecordsAndRefusesABadNumber() {
		// J2's age "old" is not a number, so that record is refused and the message is not OK,
		// while J1 and J3 are stored.
		Message m = importADP("JSONAdapter", "{\"name\":\"DemoContact\",\"data\":[{\"dmc_code\":\"J1\",\"dmc_name\":\"Ann\",\"dmc_age\":31},"
				+ "{\"dmc_code\":\"J2\",\"dmc_name\":\"Bob\",\"dmc_age\":\"old\"},{\"dmc_code\":\"J3\",\"dmc_name\":\"Cid\",\"dmc_age\":40}]}");
		assertFalse(m.isOk());
		assertEquals(List.of("J1:Ann:31", "J3:Cid:40"), contacts("J"));
	}

	@Test
	public void yamlImportsGoodRecordsAndRefusesABadNumber() {
		Message m = importADP("YAMLAdapter", "name: DemoContact\ndata:\n  - dmc_code: Y1\n    dmc_name: Yan\n    dmc_age: 22\n"
				+ "  - dmc_code: Y2\n    dmc_name: Yves\n    dmc_age: many\n  - dmc_code: Y3\n    dmc_name: Yul\n");
		assertFalse(m.isOk());
		// Y3 has no dmc_age key, so it is stored with an empty age and reads back as "Y3:Yul:".
		assertEquals(List.of("Y1:Yan:22", "Y3:Yul:"), contacts("Y"));
	}

	@Test
	public void csvImportsLinesUnderTheHeaderNames() throws Exception {
		// The header names the columns; MAPPINGS maps file column code to field dmc_code, while
		// the other headers are already field names. CS2's age x is refused.
		Message m = importADP("CSVAdapter", "code;dmc_name;dmc_age\nCS1;Carl;50\nCS2;Cora;x\nCS3;Cy;7\n", "OBJECT_NAME", "DemoContact", "MAPPINGS", "dmc_code:code");
		assertFalse(m.isOk());
		assertEquals(List.of("CS1:Carl:50", "CS3:Cy:7"), contacts("CS"));
		assertEquals("E", status(m)); // import KO on the supervisor record
		ObjectDB xsp = Grant.getSystemAdmin().getTmpObject("XMLSupervisor");
		synchronized (xsp) { // its action cleanLogs drops the log and errors of the record
			// The record must be found and must have a log before cleanLogs, else the empty check
			// below would prove nothing.
			assertTrue(xsp.select((String) m.get("xsp_id")) && !xsp.getField("xsp_log_id").isEmpty());
			xsp.invokeAction(xsp.getAction("cleanLogs"));
		}
		assertEquals("", TestPlatform.value("select xsp_log_id from m_xml where row_id=?", m.get("xsp_id")));
	}

	@Test
	public void txtCutsFixedWidthColumns() {
		// Columns 4, 10 and 3 wide: "T1  " gives the code, "Tom       " the name and "33" the age,
		// read back trimmed as T1, Tom, 33.
		String txt = "# code name      age\nT1  Tom       33\nT2  Tia       zz\nT3  Ted       4\n";
		Message m = importADP("TXTAdapter", txt, "OBJECT_NAME", "DemoContact", "FIELDS", "dmc_code;dmc_name;dmc_age", "SIZES", "4;10;3");
		assertFalse(m.isOk());
		assertEquals(List.of("T1:Tom:33", "T3:Ted:4"), contacts("T"));
		// Two FIELDS against three SIZES is a parameter error: T4 is not loaded and the supervisor
		// status is L.
		m = importADP("TXTAdapter", "T4  Tim       5\n", "OBJECT_NAME", "DemoContact", "FIELDS", "dmc_code;dmc_name", "SIZES", "4;10;3");
		assertEquals(List.of("T1:Tom:33", "T3:Ted:4"), contacts("T"));
		assertTrue(m.getAdapterLog().contains("FIELDS and SIZES parameters have not the same length"), m.getAdapterLog());
		assertEquals("L", status(m)); // load error
	}

	@Test
	public void easyModeWritesMetadataOfItsModuleAndLogsABadLine() {
		Message m = importADP("EasyModeAdapter", "/APPCODE;DEMO\n/MODULE;Demo\n/SYSPARAMS\nDEMO_EASY_1;one\nDEMO_EASY_2;two\nBROKEN\n");
		assertTrue(m.isOk(), m.getResultLog());
		// The parameter is checked to belong to the Demo module through m_module, not only to
		// exist.
		assertEquals("one", Grant.getSystemAdmin().simpleQuery("select s.sys_value from m_system s, m_module m where s.row_module_id=m.row_id and m.mdl_name=? and s.sys_code=?", TestPlatform.values("Demo", "DEMO_EASY_1")));
		assertEquals("two", Grant.getSystemAdmin().simpleQuery("select sys_value from m_system where sys_code=?", TestPlatform.values("DEMO_EASY_2")));
		assertTrue(m.getAdapterLog().contains("line 6: Invalid system parameter statement"), m.getAdapterLog());
	}

	@Test
	public void easyModeObjectIsMappedToItsDomainAndGrantedToItsGroup() {
		// Declares group EASYG, domain EASYD granted to EASYG, and object DemoEasyObj in domain
		// EASYD with access EASYG:L.
		Message m = importADP("EasyModeAdapter", "/APPCODE;DEMO\n/MODULE;Demo\n/GROUPS\nEASYG\n/DOMAINS\nEASYD;EASYD;ENU:Easy;EASYG\n"
				+ "/OBJECTS\nDemoEasyObj;demo_easy_obj;ENU:Easy object;EASYD;10;EASYG:L\n");
		assertTrue(m.isOk(), m.getResultLog());
		// Stored names carry the app code: domain EASYD is looked up as Domain_DEMO_EASYD.
		assertEquals("1", TestPlatform.value("select count(*) from m_map m, m_object o, m_object d where m.map_object_id=o.row_id and m.map_domain_id=d.row_id and o.obj_name=? and d.obj_name=?", "DemoEasyObj", "Domain_DEMO_EASYD"));
		// The grant links group DEMO_EASYG to a function named after the object with the L suffix,
		// DemoEasyObj-L.
		assertEquals("1", TestPlatform.value("select count(*) from m_grant g, m_function f, m_group p where g.grt_function_id=f.row_id and g.grt_group_id=p.row_id and f.fct_name=? and p.grp_name=?", "DemoEasyObj-L", "DEMO_EASYG"));
	}

	@Test
	public void xmiParsesTheModelAndRefusesMalformedXML() {
		String xmi = "<?xml version=\"1.0\"?><XMI xmi.version=\"1.2\"><XMI.content><UML:Model xmlns:UML=\"org.omg.xmi.namespace.UML\" name=\"Demo\"/></XMI.content></XMI>";
		Message m = importADP("XMIAdapter", xmi);
		// The adapter log carries the supervisor status; a well-formed model and a truncated
		// document give different statuses, L being the load error also seen in the TXT parameter
		// case.
		assertTrue(m.getAdapterLog().contains("Status: T"), m.getAdapterLog());
		m = importADP("XMIAdapter", "<XMI><XMI.content>");
		assertTrue(m.getAdapterLog().contains("Status: L"), m.getAdapterLog());
	}
}
