/*
 * Builds import flows in memory, writes them out as XML or as a ZIP, parses them back and checks
 * that objects, actions, values, old values and links survive. It also reads root options from a
 * hand-written header and diffs two flows into a patch. sample and assertSample are used by both
 * round trips, so a change to one must be matched in the other.
 */
package com.lanvono.util.integration;

import static org.junit.jupiter.api.Assertions.*;

import com.lanvono.util.engine.Platform;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FlowXMLTest {
	@TempDir
	Path dir;

	/** A flow with a CDATA value, an old value and a link to another record */
	private static FlowXML sample() {
		// The true given here is what makes isAtomic answer true once the flow is read back; the
		// header test passes false and gets false.
		FlowXML flow = new FlowXML(true);
		ObjectXML obj = new ObjectXML("Field", ObjectXML.ACTION_UPSERT);
		DataXML d = new DataXML();
		d.add("fld_name", "price");
		d.add("fld_desc", "a < b\nsecond line", true);
		// add returns the tag it made, so the old value 10 goes on the same fld_size tag that
		// assertSample reads back.
		d.add("fld_size", "12", false, null, 3, null).setOldValue("10");
		ObjectXML ref = new ObjectXML("ObjectInternal", null);
		ref.addData(new String[] { "obo_name" }, new String[] { "Product" });
		// The link carries an empty value of its own; the record it points to is named by the key
		// obo_name=Product held in ref.
		d.add("fld_object_id", "", ref, false, null);
		obj.addData(d);
		flow.addObject(obj);
		return flow;
	}

	private static void assertSample(FlowXML read) {
		assertTrue(read.isAtomic());
		assertEquals(1, read.getSize());
		ObjectXML o = read.getObject(0);
		assertEquals("Field", o.getName());
		assertEquals("upsert", o.getAction());
		DataXML d = o.getData(0);
		assertEquals("price", d.getTagValue("fld_name"));
		assertEquals("a < b\nsecond line", d.getTagValue("fld_desc"));
		assertEquals("12", d.getTagValue("fld_size"));
		assertEquals("10", d.getTag("fld_size").getOldValue());
		TagXML link = d.getTag("fld_object_id");
		assertTrue(link.isObject());
		assertEquals("ObjectInternal", link.getObject().getName());
		assertEquals("Product", link.getObject().getData(0).getTagValue("obo_name"));
	}

	@Test
	void xmlRoundTrip() throws Exception {
		FlowXML flow = sample();
		try (InputStream in = flow.getInputStream()) {
			FlowXML read = new FlowXML(in, "test");
			assertSample(read);
			assertEquals(flow.toString(), read.toString());
		}
	}

	@Test
	void zipRoundTripKeepsTempDirUntilRemoved() throws Exception {
		// Points the platform's temporary directory at JUnit's own, so the ZIP and the directory
		// it is unpacked into are deleted after the test.
		Platform.setTmpDir(dir.toString());
		File zip = sample().toZIP("Sample");
		FlowXML read;
		try (InputStream in = new FileInputStream(zip)) {
			read = new FlowXML(in);
		}
		assertSample(read);
		// The temp directory outlives the closed input stream; removeTempDir deletes it and resets
		// getTempDir to null.
		assertTrue(new File(read.getTempDir(), "Sample.xml").exists());
		read.removeTempDir();
		assertNull(read.getTempDir());
	}

	@Test
	void headerCarriesImportOptions() throws Exception {
		// The extdir attribute is put into the root element that the header opens; the object has
		// no data element, so its data list is empty.
		String xml = FlowXML.xmlHeader(false, null, "both").replace("<lanvono", "<lanvono extdir=\"/data/in\"")
			+ "<object><name>Module</name><action>delete</action></object>" + FlowXML.xmlFooter();
		FlowXML read = new FlowXML(new java.io.ByteArrayInputStream(xml.getBytes("UTF-8")), "test");
		assertFalse(read.isAtomic());
		assertEquals("both", read.getClearCache());
		assertEquals("/data/in", read.getExternalDir());
		assertNull(read.getEffectiveDate());
		assertEquals("delete", read.getLastObject().getAction());
		assertTrue(read.getLastObject().getData().isEmpty());
	}

	/** One Field record with a functional key */
	private static FlowXML fields(String... nameValues) {
		FlowXML flow = new FlowXML();
		ObjectXML obj = new ObjectXML("Field", ObjectXML.ACTION_UPSERT);
		for (int i = 0; i < nameValues.length; i += 2) {
			DataXML d = new DataXML();
			d.add("fld_name", nameValues[i], true, null, 3, null);
			d.add("fld_size", nameValues[i + 1]);
			obj.addData(d);
		}
		flow.addObject(obj);
		return flow;
	}

	@Test
	void compareBuildsPatchFromOriginToTarget() {
		// a goes from 1 to 2, b is only in origin, c is only in target and same is equal in both,
		// which gives 1 added, 1 changed, 1 removed.
		FlowXML origin = fields("a", "1", "b", "5", "same", "3");
		FlowXML target = fields("a", "2", "c", "7", "same", "3");
		FlowXML patch = new FlowXML();
		// compare runs on target with origin as its argument, so the patch turns origin into
		// target: one upsert holding a and c in that order, then one delete keyed by b.
		String html = target.compare(null, origin, patch, "v1", "v2");
		assertTrue(html.contains("1 added, 1 changed, 1 removed"), html);
		assertEquals(2, patch.getSize());
		ObjectXML upsert = patch.getObject(0), delete = patch.getObject(1);
		assertEquals("upsert", upsert.getAction());
		assertEquals("2", upsert.getData(0).getTagValue("fld_size"));
		assertEquals("c", upsert.getData(1).getTagValue("fld_name"));
		assertEquals(2, upsert.getData().size());
		assertEquals("delete", delete.getAction());
		assertEquals("b", delete.getData(0).getTagValue("fld_name"));
	}
}
