package com.lanvono.objects;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lanvono.util.Grant;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.engine.TestPlatform;

/**
 * The seeded objects of the Interface, Document, TreeView and Modeler modules and the user and
 * security objects: each loads its definition and searches its table as the system grant, and no
 * database error is logged (a search answers an empty list on a wrong column).
 */
class InterfaceObjectsTest {
	@BeforeAll
	static void start() throws Exception {
		assertTrue(TestPlatform.start());
	}

	@Test
	void everyObjectLoadsAndSearches() {
		Grant sys = Grant.getSystemAdmin();
		List<String[]> names = sys.query("select o.obj_name from m_object o, m_module m where o.row_module_id = m.row_id and o.obj_type = 'O'"
				+ " and (m.mdl_name in ('Interface','Document','TreeView','Modeler') or o.obj_name in ('UserToken','Profile','RespUser'))");
		assertTrue(names.size() > 40);
		List<String> failed = new ArrayList<>();
		AppenderSkeleton errors = new AppenderSkeleton() {
			@Override
			protected void append(LoggingEvent e) {
				if (String.valueOf(e.getMessage()).contains("|ECOREDB")) failed.add(String.valueOf(e.getMessage()));
			}
			@Override
			public void close() {}
			@Override
			public boolean requiresLayout() { return false; }
		};
		Logger.getRootLogger().addAppender(errors);
		try {
			for (String[] n : names) {
				ObjectDB o = sys.getTmpObject(n[0]);
				assertNotNull(o, n[0]);
				o.resetFilters();
				assertNotNull(o.search(false), n[0]);
			}
		} finally {
			Logger.getRootLogger().removeAppender(errors);
		}
		assertTrue(failed.isEmpty(), failed.toString());
	}
}
