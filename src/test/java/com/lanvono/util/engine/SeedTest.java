package com.lanvono.util.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.Integration;
import com.lanvono.util.Message;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Every object of the shipped seed loads its definition and searches its table as the system grant: the
 * search finds as many rows as the table holds under the object's search spec (as its hook sets it) (a faulty definition gives
 * an SQL error, which the search answers with no rows), and no database error is logged.
 */
public class SeedTest {
	@BeforeAll
	public static void start() throws Exception {
		assertTrue(TestPlatform.start());
	}

	@Test
	public void everySeededObjectLoadsAndSearches() throws Exception {
		Grant g = Grant.getSystemAdmin();
		List<String> failed = new ArrayList<>();
		// the seed's rows have no creation date, unlike the objects other tests make
		List<String[]> objects = g.query("select obj_name from m_object where obj_type=? and created_dt is null order by obj_name", TestPlatform.values("O"));
		assertFalse(objects.isEmpty());
		// a wrong column of an empty table finds no rows as well: the database error it logs tells it
		failed.addAll(TestPlatform.logged("ECOREDB", () -> {
			for (String[] o : objects) {
				ObjectDB obj = g.getTmpObject(o[0]);
				if (obj == null || obj.getFields().size() < 2) {
					failed.add(o[0] + ": no definition");
					continue;
				}
				synchronized (obj) {
					obj.resetFilters();
					List<String[]> list = obj.search(false);
					// a cache reload another test ordered may still be granting the objects again
					for (int i = 0; list == null && i < 50; i++) {
						Thread.sleep(100);
						list = obj.search(false);
					}
					if (list == null) {
						failed.add(o[0] + ": search refused");
						continue;
					}
					int found = list.size();
					// objects kept in memory have no table to count
					String rows = obj.getTable().isEmpty() ? String.valueOf(found) : g.simpleQuery("select count(*) from " + obj.getTable() + " t where " + obj.getSearchSpec());
					if (!String.valueOf(found).equals(rows)) failed.add(o[0] + ": " + found + " rows found of " + rows);
				}
			}
			return null;
		}));
		assertEquals(new ArrayList<String>(), failed);
	}

	@Test
	public void anObjectMadeInEasyModeOpensInTheSessionThatMadeIt() {
		Grant g = new Grant();
		g.init(Globals.getDesignerLogin(), "test-seed-easymode", 1, null, null);
		ObjectDB obo = g.getTmpObject("ObjectInternal");
		obo.resetValues(true, ObjectField.DEFAULT_ROW_ID);
		obo.setFieldValue("obo_name", "SeedEasyObject");
		obo.setFieldValue("obo_dbtable", "seed_easy_object");
		assertEquals(null, Message.getErrors(obo.validate()));
		obo.save();
		// its functions and the grant to the default group reach this session's rights, no cache clear asked
		assertTrue(g.accessObject("SeedEasyObject"));
	}

	@Test
	public void functionsAreMadeThroughTheInternalObjectTheExternalObjectAndTheDomainTheyBelongTo() {
		Grant g = new Grant();
		g.init(Globals.getDesignerLogin(), "test-seed-functions", 1, null, null);
		String[][] parents = { { "ObjectInternal", "fct_objint_id", "1" }, { "ObjectExternal", "fct_objext_id", "200050" }, { "Domain", "fct_domain_id", "100049" } };
		for (String[] p : parents) {
			ObjectDB parent = g.getTmpObject(p[0]);
			assertTrue(parent.select(p[2]));
			ObjectDB fct = ObjectDB.storeParentContext("test_", parent, "Function", p[1], null);
			fct.resetValues(true, ObjectField.DEFAULT_ROW_ID);
			fct.setFieldValue(p[1], p[2]);
			fct.initCreate();
			fct.setFieldValue("fct_name", "SeedTest-" + p[0]);
			fct.setFieldValue("fct_function", "R");
			assertEquals(null, Message.getErrors(fct.validate()));
			assertEquals(null, fct.save());
			assertEquals(p[2], g.simpleQuery("select fct_object_id from m_function where fct_name=?", TestPlatform.values("SeedTest-" + p[0])));
			// the parent's panel lists it
			fct.resetFilters();
			fct.setFieldFilter(p[1], p[2]);
			assertEquals(1, fct.search(false).stream().filter(r -> r[fct.getFieldIndex("fct_name", true)].equals("SeedTest-" + p[0])).count());
		}
	}

	@Test
	public void aModuleWithAnObjectIsDeletedWhole() throws Exception {
		Grant g = new Grant();
		g.init(Globals.getDesignerLogin(), "test-seed-delmodule", 1, null, null);
		g.update("insert into m_module (row_id,mdl_name,mdl_version) values (?,?,?)", TestPlatform.values(690070, "SeedDelModule", "1.0"));
		ObjectDB obo = g.getTmpObject("ObjectInternal");
		obo.resetValues(true, ObjectField.DEFAULT_ROW_ID);
		obo.setFieldValue("obo_name", "SeedDelObject");
		obo.setFieldValue("obo_dbtable", "seed_del_object");
		obo.setFieldValue("row_module_id", "690070");
		assertEquals(null, Message.getErrors(obo.validate()));
		obo.save();
		// DELETEMODULE of /io: the object's links to its constraints (and a function's to its cron entries) cascade
		Message m = new Integration().deleteModule(g, "SeedDelModule");
		assertTrue(m.isOk(), m.getError());
		assertEquals("0", g.simpleQuery("select count(*) from m_object where obj_name=?", TestPlatform.values("SeedDelObject")));
		assertEquals("0", g.simpleQuery("select count(*) from m_module where mdl_name=?", TestPlatform.values("SeedDelModule")));
	}

	/** Clearing one object's cache keeps the transitions of its state list that are not granted on it */
	@Test
	public void anObjectCacheClearKeepsTheWholeStateModelOfItsList() {
		// of the ten seeded XSP_STATUS transitions, only XSP_I_C is granted on XMLSupervisor
		int all = CoreCache.getInstance().getTransitions("ENU", "XSP_STATUS").size();
		Grant.getSystemAdmin().clearCache("XMLSupervisor", null);
		assertEquals(all, CoreCache.getInstance().getTransitions("ENU", "XSP_STATUS").size());
	}
}
