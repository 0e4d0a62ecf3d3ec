/*
 * Checks JSONTool's YAML round trip and its conversion of a JSONObject into plain Java maps and
 * lists, on an object with a nested array of rows.
 */
package com.lanvono.util.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class JSONToolTest {
	private static final String JSON = "{\"name\":\"Contact\",\"data\":[{\"row_id\":\"1\",\"tags\":[\"a\",\"b\"]}]}";

	@Test
	void yamlExportIsBlockStyleAndReadsBack() {
		String yaml = JSONTool.toYAML(new JSONObject(JSON));
		// The string "1" is quoted in the YAML, so it reads back as a string rather than a number.
		assertTrue(yaml.contains("name: Contact\n") && yaml.contains("- row_id: '1'\n"), yaml);
		assertFalse(yaml.contains("{"), "block style, no inline maps: " + yaml);
		assertTrue(new JSONObject(JSON).similar(JSONTool.fromYAML(yaml)));
	}

	@Test
	@SuppressWarnings("unchecked")
	void jsonObjectToMapConvertsNestedValues() {
		Map<String, Object> map = JSONTool.jsonObjectToMap(new JSONObject(JSON));
		Map<String, Object> row = (Map<String, Object>) ((List<Object>) map.get("data")).get(0);
		assertEquals("1", row.get("row_id"));
		assertEquals(List.of("a", "b"), row.get("tags"));
	}
}
