/*
 * Reads a CSV stream line by line through the LineBasedAdapter hooks and collects its records into
 * one upsert ObjectXML, which postProcess prints. preProcess checks the object parameter and the
 * user's access to that object. It then builds the parser from the separator and quote parameters
 * and loads the header-to-field mappings. processLine takes the first non-blank line as the header
 * and each later non-blank line as one record. m_csv and m_objectXML are set only when preProcess
 * returns null, so the other hooks depend on that successful run.
 */
package com.lanvono.adapters.System;

import com.lanvono.util.Integration;
import com.lanvono.util.ObjectField;
import com.lanvono.util.Tool;
import com.lanvono.util.integration.DataXML;
import com.lanvono.util.integration.LineBasedAdapter;
import com.lanvono.util.integration.ObjectXML;
import com.lanvono.util.tools.CSVTool;

import java.util.HashMap;
import java.util.Map;

/**
 * Standard CSV adapter (Integration.CSV_ADAPTER_NAME): the first line holds the field names,
 * each other line is upserted as one record of the object given in Integration.PARAM_OBJECT_NAME
 */
public class CSVAdapter extends LineBasedAdapter {
	private static final long serialVersionUID = 1L;

	private String m_object;
	private CSVTool m_csv;
	private String[] m_fields;
	/**
	 * Keyed by CSV header, valued by object field name.
	 */
	private Map<String, String> m_mappings = new HashMap<>();

	private ObjectXML m_objectXML;

	@Override
	public String preProcess() {
		m_object = (String)getParameter(Integration.PARAM_OBJECT_NAME);
		if (Tool.isEmpty(m_object)) {
			setStatus('L');
			return "Object name is not specified in Integration.PARAM_OBJECT_NAME.";
		}
		if (!getGrant().accessObject(m_object)) {
			setStatus('L');
			return "Access denied to object " + m_object + " for user " + getGrant().getLogin();
		}
		String sep = (String)getParameter(Integration.PARAM_SEPARATOR);
		String quote = (String)getParameter(Integration.PARAM_QUOTE);
		// Only the first character of each parameter is used, so a separator parameter of "\t|"
		// gives a tab separator.
		m_csv = new CSVTool(Tool.isEmpty(sep) ? ';' : sep.charAt(0), Tool.isEmpty(quote) ? '"' : quote.charAt(0));
		// Mappings "field:header,..." give the field of a CSV header
		String map = (String)getParameter(Integration.PARAM_MAPPINGS);
		if (!Tool.isEmpty(map))
			for (String m : map.split(",")) {
				// The limit of 2 keeps later colons in the header, so "name:Full:Name" maps header
				// "Full:Name" to field "name". Entries without a colon are skipped, and a repeated
				// header keeps its last mapping.
				String[] fh = m.split(":", 2);
				if (fh.length == 2) m_mappings.put(fh[1], fh[0]);
			}
		// Reached only when both checks pass, because the error returns above skip it.
		super.preProcess();
		appendLog('I', 0, "Integration.PARAM_OBJECT_NAME = " + m_object);
		m_objectXML = new ObjectXML(m_object, Integration.ACTION_UPSERT);
		return null;
	}

	@Override
	public void postProcess() {
		out.println(m_objectXML.toString());
		super.postProcess();
	}

	@Override
	public String processLine(long lineNumber, String line) {
		// Blank lines are skipped before the header test, so a leading blank line never becomes
		// the header.
		if (Tool.isEmpty(line.trim())) {
			appendLog('I', lineNumber, "Empty line");
			return null;
		}
		String[] vals = m_csv.parse(line);
		if (m_fields == null) {
			m_fields = new String[vals.length];
			for (int i = 0; i < vals.length; i++) {
				String header = vals[i].trim();
				// Headers are trimmed, and unmapped headers are used as field names unchanged.
				m_fields[i] = m_mappings.getOrDefault(header, header);
			}
			appendLog('I', lineNumber, "Header");
			return null;
		}
		DataXML data = new DataXML();
		data.setSource(line);
		// Bounded by the shorter array: with 3 headers and 2 values only 2 fields are added, and
		// extra values beyond the header count are dropped.
		for (int i = 0; i < m_fields.length && i < vals.length; i++)
			data.add(m_fields[i], vals[i], false, null, ObjectField.TYPE_STRING, null, null);
		m_objectXML.addData(data);
		appendLog('I', lineNumber, "Adapted");
		return null;
	}
}
