package com.lanvono.util.engine;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/**
 * Starts the platform once per test JVM on the shipped schema and seed (sql/schema.sql, sql/seed.sql)
 * in an in-memory HSQLDB database, reached as DBAccess resolves it: default.database and
 * datasource.NAME system properties. Every test class calls start() from its @BeforeAll.
 */
public final class TestPlatform {
	public static final String DB = "lanvono_test";
	private static Boolean initialized;

	private TestPlatform() {}

	/**
	 * Run a SQL script of the classpath: one statement per line ending with ";", "--" lines are comments
	 */
	public static void runScript(Connection c, String resource) throws Exception {
		try (BufferedReader r = new BufferedReader(new InputStreamReader(TestPlatform.class.getResourceAsStream(resource), StandardCharsets.UTF_8));
				Statement st = c.createStatement()) {
			StringBuilder sql = new StringBuilder();
			for (String l = r.readLine(); l != null; l = r.readLine()) {
				if (l.trim().startsWith("--")) continue;
				sql.append(l).append('\n');
				if (l.trim().endsWith(";")) {
					st.execute(sql.toString().trim().replaceFirst(";$", ""));
					sql.setLength(0);
				}
			}
		}
	}

	public static synchronized boolean start() throws Exception {
		if (initialized != null) return initialized;
		System.setProperty("platform.datadir", Files.createTempDirectory("lanvono").toString());
		System.setProperty("default.database", DB);
		System.setProperty("datasource." + DB, "{\"driver\":\"org.hsqldb.jdbcDriver\",\"url\":\"hsqldb:mem:" + DB + "\",\"username\":\"SA\",\"password\":\"\"}");
		try (Connection c = DriverManager.getConnection("jdbc:hsqldb:mem:" + DB, "SA", "")) {
			runScript(c, "/sql/schema.sql");
			runScript(c, "/sql/seed.sql");
		}
		initialized = Platform.init("/test", false);
		return initialized;
	}
}
