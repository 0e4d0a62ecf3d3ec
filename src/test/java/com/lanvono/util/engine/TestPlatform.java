package com.lanvono.util.engine;

import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

import com.lanvono.objects.System.Module;
import com.lanvono.util.Globals;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;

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

	/** Values of the parameters (?) of a query, in order */
	public static List<ObjectField> values(Object... values) {
		List<ObjectField> l = new ArrayList<>();
		for (Object v : values) l.add(new ObjectField(ObjectField.TYPE_STRING, String.valueOf(v)));
		return l;
	}

	/** Messages of the events of a code that are logged while the action runs */
	public static List<String> logged(String code, Callable<?> action) throws Exception {
		List<String> l = Collections.synchronizedList(new ArrayList<>());
		AppenderSkeleton a = new AppenderSkeleton() {
			@Override protected void append(LoggingEvent e) { if (String.valueOf(e.getMessage()).contains("|" + code)) l.add(String.valueOf(e.getMessage())); }
			@Override public void close() {}
			@Override public boolean requiresLayout() { return false; }
		};
		Logger.getRootLogger().addAppender(a);
		try {
			action.call();
		} finally {
			Logger.getRootLogger().removeAppender(a);
		}
		return l;
	}

	/** Starts a server of the context on a free port of the loopback address, at the platform's context path as under jetty:run */
	public static Server serve(ServletContextHandler ctx) throws Exception {
		Server server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		ctx.setContextPath(Globals.getContextPath().isEmpty() ? "/" : Globals.getContextPath());
		server.setHandler(ctx);
		server.start();
		return server;
	}

	/** Base URL of the platform's context on a server of serve */
	public static String base(Server server) {
		return "http://localhost:" + server.getURI().getPort() + Globals.getContextPath();
	}

	/** Creates an active user of the System module through its object, validated as its form does: answers its row ID */
	public static String newUser(ObjectDB u, String login) {
		u.resetValues(true, ObjectField.DEFAULT_ROW_ID);
		u.setFieldValue("usr_login", login);
		u.setFieldValue("usr_lang", "ENU");
		u.setFieldValue("usr_active", "1");
		u.setFieldValue("row_module_id", Module.getModuleId("System"));
		assertNull(u.validate());
		u.create();
		return u.getRowId();
	}
}
