package com.lanvono.webapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

import com.lanvono.util.Grant;
import com.lanvono.util.Graphic;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.engine.TestPlatform;
import com.lanvono.webapp.tools.ServletParameters;

class NavigatorTest {
	@Test
	void railwayFollowsVisitsBackAndRowNavigation() {
		Navigator n = new Navigator();
		n.add("/a", "A");
		n.add("/b", "B");
		n.add("/c", "C");
		assertEquals("/c", n.getURL());
		assertEquals("/b", n.getBackURL());

		// Revisiting the previous URL restores its railway, the history keeps one item per URL
		n.add("/b", "B2");
		assertEquals("/b", n.getURL());
		assertEquals("/a", n.getBackURL());
		assertEquals(3, n.getHistory().size());
		assertEquals("B2", n.searchInHistory("/b").getDisplay());

		// Row navigation replaces the current item
		n.add("/b2", "B next", true);
		assertEquals("/b2", n.getURL());
		assertEquals("/a", n.getBackURL());

		n.back();
		assertEquals("/a", n.getURL());
		assertEquals(Navigator.HOME, n.getBackURL());

		// The oldest items leave a railway longer than its length
		n.setRailwayLength(2);
		n.add("/x", "X");
		n.add("/y", "Y");
		assertEquals("/x", n.getBackURL());
		String links = n.getRailway();
		assertTrue(links.contains("'/x'") && links.contains(">Y</span>") && !links.contains("'/a'"), links);
	}

	/** A record whose row ID changed: its history item follows it, other items are left alone */
	@Test
	void rowIdChangeUpdatesTheHistory() throws Exception {
		assertTrue(TestPlatform.start());
		ObjectDB u = Grant.getSystemAdmin().getTmpObject("User");
		u.select(Grant.getSystemAdmin().simpleQuery("select min(row_id) from m_user"), false);
		Navigator n = new Navigator();
		n.add("/other", "Other");
		n.add(2, u, false);
		ObjectField rowId = u.getRowIdField();
		rowId.setOldValue(u.getRowId());
		rowId.setValue("999999");
		n.update(u);
		assertEquals("999999", n.getHistory().get(1).getRowId());
		assertEquals(n.getURLForm(u), n.getURL());
		assertTrue(n.getURL().contains("999999"), n.getURL());
		assertEquals("/other", n.getBackURL());
	}

	/** A graph opened with a navigation mode is recorded under its graph page */
	@Test
	void graphIsRecordedUnderItsGraphPage() throws Exception {
		assertTrue(TestPlatform.start());
		ObjectDB u = Grant.getSystemAdmin().getTmpObject("User");
		ServletParameters p = new ServletParameters((HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletRequest.class },
			(x, m, a) -> "getParameterMap".equals(m.getName()) ? Collections.emptyMap() : null));
		p.setParameter("nav", "new");
		Navigator n = new Navigator();
		assertTrue(n.navigation(u, new Graphic(u, "UserGraph", "Users", 600, 300, true, false), p));
		assertTrue(n.getURL().contains("/graph/User?") && n.getURL().contains("graph=UserGraph"), n.getURL());
	}
}
