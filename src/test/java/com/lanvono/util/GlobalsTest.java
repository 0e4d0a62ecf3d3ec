/*
 * Checks how Globals starts without settings and its SQL name rules. The @AfterEach clears the
 * platform.datadir property and the loaded globals, so each test starts from nothing.
 */
package com.lanvono.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class GlobalsTest {
	@AfterEach
	void reset() {
		System.clearProperty("platform.datadir");
		Globals.clear();
	}

	@Test
	void startsWithoutSettingsAndNamesTheApplication() throws Exception {
		// This is a forced load for context /shop: the application is named after the context path
		// without its slash, and with no platform.datadir a default writable directory is used.
		Globals.loadGlobals("/shop", true);
		File dir = new File(Globals.getDataDir());
		assertTrue(dir.isDirectory() && dir.canWrite(), "default data directory is usable");
		assertEquals("shop", Globals.getApplicationName());
		assertEquals("/shop", Globals.getContextPath());
		assertEquals(Globals.InterfaceType.DIRECT, Globals.getInterfaceType());
		// Not forced, so the earlier load is kept and the empty context is ignored.
		Globals.loadGlobals("", false);
		assertEquals("shop", Globals.getApplicationName(), "loaded once unless forced");
		// A forced load with an empty context path names the application ROOT.
		Globals.loadGlobals("", true);
		assertEquals("ROOT", Globals.getApplicationName(), "root context");

		File tmp = Files.createTempDirectory("globals").toFile();
		// The configured directory does not exist yet; a forced load creates it and reports its
		// absolute path.
		System.setProperty("platform.datadir", tmp + "/data");
		Globals.loadGlobals("/shop", true);
		assertEquals(new File(tmp, "data").getAbsolutePath(), Globals.getDataDir());
		assertTrue(new File(tmp, "data").isDirectory(), "configured data directory is created");
	}

	@Test
	void sqlNameRules() {
		// A suitable name starts with a letter; a leading digit, a leading underscore, a hyphen or
		// an empty name fail.
		assertTrue(Globals.isSuitableSQLName("T_ORDER2"));
		assertFalse(Globals.isSuitableSQLName("2ND_ORDER"));
		assertFalse(Globals.isSuitableSQLName("_ORDER"));
		assertFalse(Globals.isSuitableSQLName("ORD-NUM"));
		assertFalse(Globals.isSuitableSQLName(""));
		assertTrue(Globals.isSQLReservedWord("ORDER"));
		assertTrue(Globals.isSQLReservedWord("select"), "any case");
		assertFalse(Globals.isSQLReservedWord("ORD_NUMBER"));
	}
}
