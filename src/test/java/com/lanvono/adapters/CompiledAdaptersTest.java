/*
 * Writes adapters as Java source strings that extend the platform's base adapter classes, stores
 * each as a document, compiles and loads it, then imports a sample through it and reads
 * DemoContact back with AdaptersTest.contacts. Imports reach the adapters through
 * AdaptersTest.importADP, the import screen servlet and the /io servlet; one adapter is instead
 * saved and compiled through the Adapter object itself. Each sample holds one bad record between
 * two good ones, and the tests check that the good two arrive and the bad one is refused or
 * logged. start must run before any test.
 */
package com.lanvono.adapters;

import static com.lanvono.adapters.AdaptersTest.contacts;
import static com.lanvono.adapters.AdaptersTest.importADP;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvono.util.DocumentDB;
import com.lanvono.util.Grant;
import com.lanvono.util.Message;
import com.lanvono.util.engine.TestDocuments;
import com.lanvono.util.engine.TestPlatform;
import com.lanvono.util.tools.JavaTool;
import com.lanvono.webapp.ServletCall;
import com.lanvono.webapp.servlets.IOServlet;
import com.lanvono.webapp.servlets.ui.ImportExportServlet;
import com.lanvono.webapp.servlets.ui.ObjectPagesTest;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Adapters a designer writes on the base classes (XLS, XLSX, SAX, SQL) as Java sources compiled by JavaTool and
 * loaded by DynamicClassLoader, and a JavaScript adapter run by SimpleScriptedAdapter: each imports into DemoContact.
 */
public class CompiledAdaptersTest {
	@BeforeAll
	public static void start() throws Exception {
		assertTrue(TestPlatform.start());
		TestPlatform.module("Demo");
	}

	/** Saves the Java source as the adapter's script and compiles it as the Adapter screen does */
	static void javaAdapter(String name, String body) throws Exception {
		// The source declares package com.lanvono.adapters.Demo; body supplies the base class and
		// the class body, e.g. "CellBasedXLSAdapter" + CELLS.
		String src = "package com.lanvono.adapters.Demo;\nimport com.lanvono.util.integration.*;\nimport java.util.*;\n"
				+ "public class " + name + " extends " + body + "\n";
		String doc = TestDocuments.document(name + ".java", src);
		// Registers the document as the script of the adapter of that name, so importADP by that
		// name finds it.
		TestDocuments.adapter(name, doc);
		// The test expects null from compileAndLoadClass; any other result fails it.
		assertNull(JavaTool.compileAndLoadClass(Grant.getSystemAdmin(), JavaTool.getAdapterClassName("Demo", name), doc, true));
	}

	/**
	 * Shared body for the XLS and XLSX adapters: one DataXML per row, filled by cell index from F,
	 * with row 0, the header, skipped in both processCell (r > 0) and endProcessRow (n > 0).
	 * Double cells are cut to int, so 12.0 becomes "12"; postProcess prints the upsert document to
	 * out before the base class finishes.
	 */
	static final String CELLS = " {\n"
			+ "  private ObjectXML obj = new ObjectXML(\"DemoContact\", \"upsert\");\n"
			+ "  private DataXML data;\n"
			+ "  private static final String[] F = { \"dmc_code\", \"dmc_name\", \"dmc_age\" };\n"
			+ "  public void startProcessRow(int n) { data = new DataXML(); }\n"
			+ "  public void endProcessRow(int n) { if (n > 0) obj.addData(data); }\n"
			+ "  public String processCell(int s, int r, int c, Object v) { if (r > 0) data.add(F[c], v instanceof Double ? String.valueOf(((Double)v).intValue()) : v); return null; }\n"
			+ "  public void postProcess() { out.println(obj.toString()); super.postProcess(); }\n}";

	/**
	 * Builds one sheet with a header and three rows for either workbook format; the row prefix +
	 * "2" has the text "twelve" as age and is the one refused.
	 */
	static byte[] workbook(Workbook wb, String prefix) throws Exception {
		Sheet s = wb.createSheet("contacts");
		Object[][] rows = { { "code", "name", "age" }, { prefix + "1", "Xia", 12.0 }, { prefix + "2", "Xu", "twelve" }, { prefix + "3", "Xo", 13.0 } };
		for (int i = 0; i < rows.length; i++) {
			Row r = s.createRow(i);
			// Numbers go in as numeric cells so the adapter sees Double; text goes in as string
			// cells.
			for (int j = 0; j < 3; j++)
				if (rows[i][j] instanceof Double) r.createCell(j).setCellValue((Double)rows[i][j]);
				else r.createCell(j).setCellValue((String)rows[i][j]);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		wb.write(out);
		// Written before closing; the bytes are returned as the upload body.
		wb.close();
		return out.toByteArray();
	}

	/** An XLS file uploaded with its adapter on the import screen */
	@Test
	public void xlsAdapterReadsTheCells() throws Exception {
		javaAdapter("DemoXLS", "CellBasedXLSAdapter" + CELLS);
		// ServletCall prepared by ObjectPagesTest.designer; the file and file name set next form
		// the upload.
		ServletCall c = ObjectPagesTest.designer("test-import-xls");
		c.file = workbook(new HSSFWorkbook(), "XL");
		c.fileName = "contacts.xls";
		c.call(new ImportExportServlet(), "POST", "/ui/importexport", null, "action", "import", "adapter", "DemoXLS");
		// The import screen answers with a redirect whose Location points at the XMLSupervisor
		// record of the import.
		assertTrue(c.headers.get("Location").contains("XMLSupervisor"), c.headers.toString());
		assertEquals(List.of("XL1:Xia:12", "XL3:Xo:13"), contacts("XL"));
	}

	/** An XLSX file uploaded to /io?service=IMPORTADP */
	@Test
	public void xlsxAdapterReadsTheCells() throws Exception {
		javaAdapter("DemoXLSX", "CellBasedXLSXAdapter" + CELLS);
		ServletCall c = new ServletCall();
		c.file = workbook(new XSSFWorkbook(), "XX");
		c.fileName = "contacts.xlsx";
		// Login and password travel as request parameters; the body reports ERROR because of the
		// XX2 row, while XX1 and XX3 are stored.
		String r = c.call(new IOServlet(), "POST", "/io", null, "service", "IMPORTADP", "adapter", "DemoXLSX", "login", "designer", "password", "designer").body;
		assertTrue(r.contains("ERROR"), r);
		assertEquals(List.of("XX1:Xia:12", "XX3:Xo:13"), contacts("XX"));
		// Text that is not a workbook fails at load time, giving status L in the log.
		Message m = importADP("DemoXLSX", "not a workbook");
		assertTrue(m.getAdapterLog().contains("Status: L"), m.getAdapterLog());
	}

	@Test
	public void saxAdapterReadsElementsAndAttributes() throws Exception {
		// Elements at path contacts/contact start a record and each of their attributes becomes a
		// field with the dmc_ prefix, e.g. code becomes dmc_code; the record is added at the
		// element's end and the document printed at endProcess.
		javaAdapter("DemoSAX", "SimpleSAXParserAdapter {\n"
				+ "  private ObjectXML obj; private DataXML data;\n"
				+ "  public void startProcess() { obj = new ObjectXML(\"DemoContact\", \"upsert\"); }\n"
				+ "  public void startTagProcess(String u, String l, String q, String p) { if (p.equals(\"contacts/contact\")) data = new DataXML(); }\n"
				+ "  public void processAttribute(String u, String l, String q, String v, String p) { if (p.equals(\"contacts/contact\")) data.add(\"dmc_\" + l, v); }\n"
				+ "  public void processValue(String v) {}\n"
				+ "  public void endTagProcess(String u, String l, String q, String p) { if (p.equals(\"contacts/contact\")) obj.addData(data); }\n"
				+ "  public void endProcess() { out.println(obj.toString()); }\n}");
		// SX2 has a text age and is refused; SX3 has no age attribute and is stored with it empty.
		assertFalse(importADP("DemoSAX", "<contacts><contact code=\"SX1\" name=\"Sal\" age=\"5\"/><contact code=\"SX2\" name=\"Sam\" age=\"five\"/>"
				+ "<contact code=\"SX3\" name=\"Sue\"/></contacts>").isOk());
		assertEquals(List.of("SX1:Sal:5", "SX3:Sue:"), contacts("SX"));
	}

	@Test
	public void sqlAdapterReadsAnotherDatabase() throws Exception {
		// Declares datasource DEMO_PEOPLE through a system property holding its JSON settings; the
		// in-memory HSQLDB database of that name is then filled over a direct connection.
		System.setProperty("datasource.java:DEMO_PEOPLE", "{\"driver\":\"org.hsqldb.jdbcDriver\",\"url\":\"hsqldb:mem:demo_people\",\"username\":\"SA\",\"password\":\"\"}");
		try (Connection c = DriverManager.getConnection("jdbc:hsqldb:mem:demo_people", "SA", ""); Statement st = c.createStatement()) {
			st.execute("create table people (code varchar(10), name varchar(50), age varchar(10))");
			// One insert of three rows with nine parameters bound in order; SQ2 has the
			// non-numeric age sixty.
			PreparedStatement ps = c.prepareStatement("insert into people values (?,?,?),(?,?,?),(?,?,?)");
			String[] people = { "SQ1", "Quinn", "61", "SQ2", "Quy", "sixty", "SQ3", "Qiu", "62" };
			for (int i = 0; i < people.length; i++) ps.setString(i + 1, people[i]);
			ps.execute();
		}
		// processRow gets each result row's columns in select order and maps them to code, name
		// and age; the text given to importADP is the SQL statement.
		javaAdapter("DemoSQL", "SQLAdapter {\n"
				+ "  private ObjectXML obj = new ObjectXML(\"DemoContact\", \"upsert\");\n"
				+ "  public String processRow(long n, String[] r) { obj.addData(new String[] { \"dmc_code\", \"dmc_name\", \"dmc_age\" }, r); return null; }\n"
				+ "  public void postProcess() { out.println(obj.toString()); super.postProcess(); }\n}");
		// DATASOURCE_NAME picks the datasource declared above.
		assertFalse(importADP("DemoSQL", "select code, name, age from people order by code;", "DATASOURCE_NAME", "DEMO_PEOPLE").isOk());
		assertEquals(List.of("SQ1:Quinn:61", "SQ3:Qiu:62"), contacts("SQ"));
		// An unknown table makes the statement fail, which the adapter logs.
		Message m = importADP("DemoSQL", "select code from nosuchtable;", "DATASOURCE_NAME", "DEMO_PEOPLE");
		assertTrue(m.getAdapterLog().contains("Error during SQL statement processing"), m.getAdapterLog());
	}

	@Test
	public void scriptedAdapterRunsItsJavaScriptHooks() throws Exception {
		// The JavaScript adapter defines process on the object named after the adapter: it reads
		// lines and splits them on commas, and a line without exactly three values is logged as an
		// error under its number; n is still counted, so logged numbers match input lines.
		TestDocuments.adapter("DemoScripted", TestDocuments.document("DemoScripted.js",
				"DemoScripted.process = function() {\n"
				+ "  var obj = new ObjectXML('DemoContact', 'upsert'), l, n = 0;\n"
				+ "  while ((l = this.getInputReader().readLine()) != null) {\n"
				+ "    var v = String(l).split(',');\n"
				+ "    if (v.length != 3) { this.appendLog('E', ++n, 'Bad line: ' + l); continue; }\n"
				+ "    obj.addData(['dmc_code', 'dmc_name', 'dmc_age'], v); n++;\n"
				+ "  }\n"
				+ "  this.getOutputWriter().println(obj.toString());\n"
				+ "};\n"));
		Message m = importADP("DemoScripted", "JS1,Jo,70\nJS2;Jan\nJS3,Jil,71\n");
		assertTrue(m.isOk(), m.getResultLog());
		assertEquals(List.of("JS1:Jo:70", "JS3:Jil:71"), contacts("JS"));
		assertTrue(m.getAdapterLog().contains("line 2: Bad line: JS2;Jan"), m.getAdapterLog());
	}

	@Test
	public void adapterScreenSavesTheSourceAndCompilesIt() throws Exception {
		// processLine logs a line without three pipe-separated values and returns null, and
		// returns "" after adding an accepted one; the pipe is escaped twice, once for the Java
		// string and once for the regex.
		String src = "package com.lanvono.adapters.Demo;\nimport com.lanvono.util.integration.*;\n"
				+ "public class DemoLines extends LineBasedAdapter {\n"
				+ "  private ObjectXML obj = new ObjectXML(\"DemoContact\", \"upsert\");\n"
				+ "  public String processLine(long n, String l) { String[] v = l.split(\"\\\\|\");\n"
				+ "    if (v.length != 3) { appendLog('E', n, \"Bad record: \" + l); return null; } obj.addData(new String[] { \"dmc_code\", \"dmc_name\", \"dmc_age\" }, v); return \"\"; }\n"
				+ "  public void postProcess() { getOutputWriter().println(obj.toString()); super.postProcess(); }\n}\n";
		// Cast to the Adapter class to reach clearCache.
		com.lanvono.objects.System.Adapter adp = (com.lanvono.objects.System.Adapter) Grant.getSystemAdmin().getTmpObject("Adapter");
		synchronized (adp) {
			adp.resetValues();
			adp.setFieldValue("adp_name", "DemoLines");
			adp.setFieldValue("adp_type", "JAVA");
			// module returns the Demo module's id, stored as the adapter's module.
			adp.setFieldValue("row_module_id", TestPlatform.module("Demo"));
			// The record is created before the document is attached, because the DocumentDB takes
			// its row id.
			adp.create();
			// As the form uploads the source, then the Clear cache action compiles it
			adp.getField("adp_script_id").setDocument(new DocumentDB("0", "DemoLines.java", src.getBytes(), "Adapter", "adp_script_id", adp.getRowId()));
			adp.save();
			// clearCache's answer must contain OK; it is called a second time only to build the
			// failure message.
			assertTrue(adp.clearCache().contains("OK"), adp.clearCache());
		}
		Message m = importADP("DemoLines", "LN1|Lina|31\nLN2 Leo\nLN3|Lou|33\n");
		assertEquals(List.of("LN1:Lina:31", "LN3:Lou:33"), contacts("LN"));
		assertTrue(m.getAdapterLog().contains("line 2: Bad record: LN2 Leo"), m.getAdapterLog());
	}
}
