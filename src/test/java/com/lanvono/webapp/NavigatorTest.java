package com.lanvono.webapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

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
}
