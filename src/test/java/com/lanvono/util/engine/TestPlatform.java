package com.lanvono.util.engine;

import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

import com.lanvono.objects.System.Module;
import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.Integration;
import com.lanvono.util.Message;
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
	private static final Set<String> modules = new HashSet<>();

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

	/**
	 * Starts a server of the context on a free port of the loopback address, at the platform's context path and
	 * with the request encoding of the webapp's web.xml, as under jetty:run
	 */
	public static Server serve(ServletContextHandler ctx) throws Exception {
		Server server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		ctx.setContextPath(Globals.getContextPath().isEmpty() ? "/" : Globals.getContextPath());
		Matcher enc = Pattern.compile("<request-character-encoding>(.*)</request-character-encoding>").matcher(Files.readString(Paths.get("src/main/webapp/WEB-INF/web.xml")));
		if (enc.find()) ctx.setDefaultRequestCharacterEncoding(enc.group(1));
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

	/**
	 * Imports a sample module of the test resources once per JVM as a designer does with /io (IMPORTMODULE of
	 * /name/Name.xml, then IMPORTXML of its records NameData.xml) and returns its row ID. Planning also gets the
	 * hours of its assignments, whose assignment the timesheet's hours object links with no user key.
	 */
	public static synchronized String module(String name) throws Exception {
		Integration io = new Integration();
		String dir = "/" + name.toLowerCase() + "/" + name;
		if (modules.add(name)) {
			Message m = io.importModuleXML(Grant.getSystemAdmin(), name, "1.0", TestPlatform.class.getResourceAsStream(dir + ".xml"), false);
			io.clearCache(Grant.getSystemAdmin(), false, false, 0);
			Grant g = io.authenticate("designer", "designer", 5); // the system grant of the start doesn't hold the new objects
			InputStream data = TestPlatform.class.getResourceAsStream(dir + "Data.xml");
			if (m.isOk() && data != null) m = io.importXML(g, data, null, null, null);
			if (!m.isOk()) throw new Exception(m.getError());
			if (name.equals("Planning")) {
				for (String[] h : new String[][] { { "Build", ";;;;;;4;8;8;6;5;;;;4;;", "35" }, { "Tests", ";;;;;;;;;;;;;;3;6;", "9" } })
					create(g, "PlanningAssignHours", "tsh_parent_id", value("select a.row_id from pln_assign a, pln_task t where a.asg_task_id=t.row_id and t.tsk_name=?", h[0]), "tsh_year", "2026", "tsh_month", "12", "tsh_input1", h[1], "tsh_total1", h[2]);
			}
			io.clearCache(Grant.getSystemAdmin(), false, false, 0);
		}
		return value("select row_id from m_module where mdl_name=?", name);
	}

	/** First value of a query, its values given as parameters */
	public static String value(String query, Object... values) {
		return Grant.getSystemAdmin().simpleQuery(query, values(values));
	}

	private static String create(Grant g, String object, String... values) throws Exception {
		ObjectDB o = g.getTmpObject(object);
		o.resetValues();
		for (int i = 0; i < values.length; i += 2) o.setFieldValue(values[i], values[i + 1]);
		if (Message.isError(o.create())) throw new Exception(object);
		return o.getRowId();
	}
}
