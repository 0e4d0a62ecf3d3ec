/*
 * Runs short scripts through a RhinoScriptInterpreter under the system admin grant and compares
 * each script's result with one expected string, so each test checks a whole group of tool classes
 * at once. start brings the platform up and loads the Demo module once, before any test runs. The
 * scripts use DemoContact, its dmc_ fields and the demo_contact table, so they depend on that
 * setup. Each script ends by building a JavaScript array and joining it with '|'. An expected
 * string therefore lists the results in the array's order, and one wrong item changes the whole
 * comparison.
 */
package com.lanvono.util.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvono.util.Grant;
import com.lanvono.util.RhinoScriptInterpreter;
import com.lanvono.util.engine.TestPlatform;

import java.time.Duration;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The tool classes called from a server-side script (the Rhino interpreter with the standard packages, as object,
 * process and adapter scripts run), each group's result checked.
 */
public class ToolScriptsTest {
	/**
	 * Runs once for the class. The assertTrue makes a failed platform start stop the class before
	 * any script runs.
	 */
	@BeforeAll
	public static void start() throws Exception {
		assertTrue(TestPlatform.start());
		// Must run before the scripts, because they read DemoContact records and its m_object row.
		TestPlatform.module("Demo");
	}

	/**
	 * Builds a new interpreter for each call. String.valueOf turns the script's last expression,
	 * the joined array, into Java text; a null result would compare as "null".
	 */
	static String run(String script) throws Exception {
		return String.valueOf(new RhinoScriptInterpreter(Grant.getSystemAdmin()).eval(script));
	}

	@Test
	public void dataFormats() throws Exception {
		// Traced: the JSON object survives the YAML round trip, so a[1] is 2 and b.c is 3. The
		// formatted XML starts with "<a>". With ';' as separator and '"' as quote, the quoted
		// "y;z" stays one field at index 1. {{name}} becomes Ann, xsdType(1) gives int, and
		// caseConvert maps my_field and myField into each other.
		assertEquals("2|3|<a>|y;z|Hello Ann|int|myField|my_field", run(
				"var o = JSONTool.fromYAML(JSONTool.toYAML(new JSONObject('{\"a\":[1,2],\"b\":{\"c\":3}}')));\n"
				+ "var x = XMLTool.formatXML('<a><b>1</b></a>', false, 2);\n"
				+ "var m = new HashMap(); m.put('name', 'Ann');\n"
				+ "[o.getJSONArray('a').get(1), o.getJSONObject('b').getInt('c'), x.substring(0, 3), new CSVTool(';', '\"').parse('x;\"y;z\"')[1],\n"
				+ " MustacheTool.apply('Hello {{name}}', m), XSDTool.xsdType(1), SyntaxTool.caseConvert('my_field', SyntaxTool.SNAKE, SyntaxTool.CAMEL),\n"
				+ " SyntaxTool.caseConvert('myField', SyntaxTool.CAMEL, SyntaxTool.SNAKE)].join('|');"));
	}

	@Test
	public void filesArchivesAndJars() throws Exception {
		// Builds a zip of two entries, one inside folder d, and sorts its listing so that entry
		// order cannot change the result. It extracts the zip into a temporary directory and
		// builds a jar from folder d there. Expected: the sorted names, the extracted a.txt
		// content "one", and d/b.txt in the jar's content.
		assertEquals("[a.txt, d/b.txt]|one|true", run(
				"var f = new HashMap(); f.put('a.txt', new java.lang.String('one').getBytes()); f.put('d/b.txt', new java.lang.String('two').getBytes());\n"
				+ "var zip = ZIPTool.build(java.io.File.createTempFile('demo', '.zip').getPath(), f); var l = new ArrayList(ZIPTool.list(zip)); Collections.sort(l);\n"
				+ "var dir = java.nio.file.Files.createTempDirectory('zip').toFile(); ZIPTool.extract(new java.io.ByteArrayInputStream(zip), dir);\n"
				+ "var jar = JARTool.create(dir.getPath(), ['d']);\n"
				+ "[l, FileTool.readFile(new java.io.File(dir, 'a.txt')), JARTool.content(jar).indexOf('d/b.txt') >= 0].join('|');"));
	}

	@Test
	public void officeAndDocuments() throws Exception {
		// The second cell is given as the text '3.5' with TYPE_NUMERIC. It is read back through a
		// second ExcelPOITool, and getNumericCellValue only answers on a numeric cell, so "cell
		// text 3.5" shows the type was kept. The calendar event runs from time 0 to one hour later
		// (3600000 ms).
		String r = run(
				"var x = new ExcelPOITool(true); var s = x.newSheet('S'); var row = x.newRow(0); row.add(x.newCell(0, 'cell text')); row.add(x.newCell(1, '3.5', ExcelPOITool.TYPE_NUMERIC)); s.add(row); x.add(s);\n"
				+ "var xlsx = x.generateToByteArray();\n"
				+ "var text = new DocumentParser().parse('notes.txt', new java.lang.String('Minutes of the demo review').getBytes('UTF-8'));\n"
				+ "var cells = new ExcelPOITool(xlsx, true).getWorkbook().getSheetAt(0).getRow(0), back = cells.getCell(0).getStringCellValue() + ' ' + cells.getCell(1).getNumericCellValue();\n"
				+ "var ev = new VCalendarTool.VCalendarEvent(new Date(0), new Date(3600000), 'Room 1', 'Review', 'Demo review');\n"
				+ "var cal = VCalendarTool.vCalendar(ev, grant);\n"
				+ "[text.trim(), back, cal.indexOf('SUMMARY:Review') >= 0, cal.indexOf('LOCATION:Room 1') >= 0, XMITool.getXMIType('dmc_age', grant), XMITool.getXMIMultiplicty('0,n')].join('|');");
		// Expected order: parsed text, the two cells read back, the SUMMARY and LOCATION lines of
		// the vCalendar, S-integer as the XMI type of dmc_age, and -1 for the multiplicity '0,n'.
		assertEquals("Minutes of the demo review|cell text 3.5|true|true|S-integer|-1", r);
	}

	@Test
	public void imagesAndCodes() throws Exception {
		// png tests bytes 1 to 3 of the PNG file signature, and jpeg tests the JPEG start marker;
		// the & 0xFF masks are there because Java bytes are signed. The check digit traced:
		// 4·1+0·3+0·1+6·3+3·1+8·3+1·1+3·3+3·1+3·3+9·1+3·3 = 89, which leaves 1 to reach 90, the
		// digit that ends '4006381333931'. The 80-pixel text image is resized to 40 and read back
		// for its width.
		assertEquals("1|true|true|true|40", run(
				"function png(b) { return b[1] == 0x50 && b[2] == 0x4E && b[3] == 0x47; }\n"
				+ "function jpeg(b) { return (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8; }\n"
				+ "var img = ImageTool.text2png('Demo', 12, 80, 20, 2, 15);\n"
				+ "var small = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(ImageTool.resizeToPNG(img, 40)));\n"
				+ "[BarcodeTool.checkSum('400638133393'), jpeg(BarcodeTool.ean13Image('4006381333931')), png(QRCodeTool.qrCodeImage('https://example.com')), png(img), small.getWidth()].join('|');"));
	}

	@Test
	public void securityAndPhoneNumbers() throws Exception {
		// The same key both encrypts and decrypts. Equal inputs must hash alike, while 'pwd' and
		// 'pwe' must not. For the French phone tool, the national '01 23 45 67 89' loses its
		// leading 0 after +33, and '12' must be rejected.
		assertEquals("secret text|true|false|+33 1 23 45 67 89|true", run(
				"var enc = EncryptionTool.encrypt('secret text', 'demo-key-16bytes');\n"
				+ "var p = new PhoneNumTool('FR');\n"
				+ "[EncryptionTool.decrypt(enc, 'demo-key-16bytes'), HashPassword.hashHex('pwd', 'SHA-256') == HashPassword.hashHex('pwd', 'SHA-256'), HashPassword.hashHex('pwd', 'SHA-256') == HashPassword.hashHex('pwe', 'SHA-256'),\n"
				+ " p.getInternationalNumber('01 23 45 67 89'), !p.isValid('12')].join('|');"));
	}

	@Test
	public void mapsURLsOfAGrantCarryItsKey() throws Exception {
		// The instance built from a grant must give the same script URL as the static method given
		// that grant's API key.
		assertEquals("true", run("new GMapTool(grant).getJSURL() == GMapTool.getJSURL(GoogleAPITool.getAPIKey(grant));"));
	}

	/**
	 * head writes 100000 bytes to stdout, more than a pipe buffer commonly holds, while echo
	 * writes done to stderr. assertTimeoutPreemptively turns a stall into a failure after 30
	 * seconds. Expected: the stdout byte count and the trimmed stderr. The command needs a POSIX
	 * sh with head.
	 */
	@Test
	public void commandWithAnOutputLargerThanThePipeEnds() {
		// the command writes more than the pipe holds before it can exit (it hung for ever)
		assertEquals("100000|done", assertTimeoutPreemptively(Duration.ofSeconds(30), () -> run(
				"var r = SystemTool.execScript('head -c 100000 /dev/zero; echo done >&2', 'sh', null, false);\n"
				+ "[r.getStdout().length, r.getStderrAsString().trim()].join('|');")));
	}

	@Test
	public void objectsAndSQL() throws Exception {
		// Reselects the new record by its row ID, so the values checked are the ones read back
		// rather than the ones just set. The count query binds 'BT1' as a string parameter and
		// expects exactly one such row in demo_contact. SQLTool.getCountTotal only has to be
		// positive after these queries.
		assertEquals("BT1|Bea|1|true", run(
				"var t = new BusinessObjectTool(grant, 'DemoContact', 'tool_DemoContact');\n"
				+ "t.selectForCreate(); t.getObject().setFieldValue('dmc_code', 'BT1'); t.getObject().setFieldValue('dmc_name', 'Bea'); t.validateAndSave();\n"
				+ "var id = t.getObject().getRowId(); t.select(id);\n"
				+ "var n = grant.simpleQuery(\"select count(*) from demo_contact where dmc_code=?\", java.util.List.of(new ObjectField(ObjectField.TYPE_STRING, 'BT1')));\n"
				+ "[t.getObject().getFieldValue('dmc_code'), t.getObject().getFieldValue('dmc_name'), n, SQLTool.getCountTotal() > 0].join('|');"));
	}

	@Test
	public void auditMetricsAndCharts() throws Exception {
		// The DemoContact row ID is read through TestPlatform.value and spliced into the script as
		// a quoted literal. searchAudit on the issue text must then find one entry. The pie chart
		// JSON must contain the 'young' label; the metrics calls are only checked for a non-null
		// or positive answer.
		String r = run(
				"AuditTool.configIssue('W', 'Demo audit issue', 'DemoContact', '" + TestPlatform.value("select row_id from m_object where obj_name=?", "DemoContact") + "');\n"
				+ "var chart = new JSONObject(HTMLChartDataTool.pieChart('Ages', ['young', 'old'], [new java.math.BigDecimal(3), new java.math.BigDecimal(5)], null, null));\n"
				+ "[SocialTool.searchAudit('Demo audit issue').size(), SizeOfTool.sizeOf(new java.lang.String('abc'), true) > 0, ServiceMetrics.getTopPages() != null, UIMetrics.topToJSON(false, 'A') != null, chart.toString().indexOf('young') >= 0].join('|');");
		assertEquals("1|true|true|true|true", r);
	}
}
