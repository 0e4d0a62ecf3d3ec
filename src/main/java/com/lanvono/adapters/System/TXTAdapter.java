/*
 * Reads fixed-width text lines and turns each into a record of string values for one business
 * object, using the FIELDS and SIZES parameters as parallel, semicolon-separated lists of names
 * and widths. preProcess must run first: it reads the parameters, checks object access and both
 * lists, and returns the last error message or null. In indirect mode every parsed line is added
 * to one upsert ObjectXML that postProcess prints. In direct mode each line is imported at once
 * and failed lines go to the error stream. Lines starting with the comment symbol and empty lines
 * are only logged.
 */
package com.lanvono.adapters.System;

import com.lanvono.util.Adapter;
import com.lanvono.util.Grant;
import com.lanvono.util.Integration;
import com.lanvono.util.ObjectField;
import com.lanvono.util.Tool;
import com.lanvono.util.engine.Interface;
import com.lanvono.util.integration.DataXML;
import com.lanvono.util.integration.LineBasedAdapter;
import com.lanvono.util.integration.ObjectXML;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Simple TXT (fixed size) file parser
 */
public class TXTAdapter extends LineBasedAdapter {
	private static final long serialVersionUID = 1L;

	private String m_mode;
	private String m_object;
	private String m_extdir;
	private String m_comment;

	private String[] m_fields;
	private int[] m_sizes;

	private ObjectXML m_objectXML;

	/**
	 * Passed to every direct-mode import call, so one map is shared across all lines of a run.
	 */
	private HashMap<String, String> ids = new HashMap<>();

	@Override
	public void init(String name, Grant grant, InputStream inStream, OutputStream outStream, OutputStream errStream, OutputStream logStream, Map<String, Object> params, String trackId, String origin) {
		super.init(name, grant, inStream, outStream, errStream, logStream, params, trackId, origin);
		m_object = (String)getParameter(Integration.PARAM_OBJECT_NAME);
	}

	@Override
	public String preProcess() {
		m_extdir = (String)getParameter(Integration.PARAM_EXT_DOCDIR);
		appendLog('I', 0, "Integration.PARAM_EXT_DOCDIR = " + m_extdir);
		m_mode = (String)getParameter(Integration.PARAM_ADAPTER_MODE);
		// Without an explicit mode the adapter works in indirect mode; a given mode is lowercased
		// before it is compared with the Adapter constants.
		if(m_mode == null) m_mode = Adapter.MODE_INDIRECT;
		else m_mode = m_mode.toLowerCase();
		appendLog('I', 0, "Integration.PARAM_ADAPTER_MODE = " + m_mode);
		m_comment = (String)getParameter(Integration.PARAM_COMMENT_SYMBOL);
		if(m_comment == null) m_comment = "#";
		appendLog('I', 0, "Integration.PARAM_COMMENT_SYMBOL = " + m_comment);
		// Each failed check overwrites err and sets status 'L', so every failure is logged but
		// only the last message is returned.
		String err = null;
		if(m_object == null) {
			err = "Object name is not specified in Integration.PARAM_OBJECT_NAME.";
			appendLog('F', 0, err);
			setStatus('L');
		}
		else appendLog('I', 0, "Integration.PARAM_OBJECT_NAME = " + m_object);
		if(!getGrant().accessObject(m_object)) {
			err = "Access denied to object " + m_object + " for user " + getGrant().getLogin();
			appendLog('E', 0, err);
			setStatus('L');
		}
		String fields = (String)getParameter("FIELDS");
		if(fields == null || fields.length() == 0) {
			err = "FIELDS parameter is not set with the input fields separated by ';'.";
			appendLog('E', 0, err);
			setStatus('L');
		}
		else m_fields = fields.split(";");
		String sizes = (String)getParameter("SIZES");
		if(sizes == null || sizes.length() == 0) {
			err = "SIZES parameter is not set with the input sizes separated by ';'.";
			appendLog('E', 0, err);
			setStatus('L');
		}
		else {
			String[] s = sizes.split(";");
			m_sizes = new int[s.length];
			// A width that does not parse becomes 0 and so yields an empty value for its field.
			for(int i = 0; i < s.length; i++) m_sizes[i] = Tool.parseInt(s[i], 0);
		}
		// Checked only when no earlier error occurred, which also ensures both arrays were built.
		if(err == null)
			if(m_fields.length != m_sizes.length) {
				err = "FIELDS and SIZES parameters have not the same length: " + m_fields.length + " vs. " + m_sizes.length;
				appendLog('E', 0, err);
				setStatus('L');
			}
		if(err == null && Adapter.MODE_INDIRECT.equals(m_mode)) { // Create XML object
			super.preProcess();
			m_objectXML = new ObjectXML(m_object, Integration.ACTION_UPSERT);
		}
		return err;
	}

	@Override
	public void postProcess() {
		if(Adapter.MODE_INDIRECT.equals(m_mode)) {
			out.println(m_objectXML.toString());
			super.postProcess();
		}
	}

	@Override
	public String processLine(long lineNumber, String line) {
		if(line.length() > 0 && !line.startsWith(m_comment)) {
			try {
				DataXML data = new DataXML();
				data.setSource(line);
				int x = 0;
				for(int i = 0; i < m_fields.length; i++) {
					int y = x + m_sizes[i];
					// A short last column takes the rest of the line: with SIZES "3;5", the line
					// "ab12345" gives "ab1" then "2345", since y is 8, past the length 7. A start
					// offset beyond the line end throws, and the catch below rejects the line.
					String v = ((y <= line.length()) ? line.substring(x, y).trim() : line.substring(x).trim());
					data.add(m_fields[i], v, false, null, ObjectField.TYPE_STRING, null, null);
					x = y;
				}
				// A mode that is neither indirect nor direct parses the line but neither stores
				// nor imports it.
				if(Adapter.MODE_INDIRECT.equals(m_mode)) {
					m_objectXML.addData(data);
					appendLog('I', lineNumber, "Adapted");
				}
				else if(Adapter.MODE_DIRECT.equals(m_mode)) {
					ObjectXML obj = new ObjectXML(m_object, Integration.ACTION_UPSERT);
					obj.addData(data);
					boolean ok = Interface.importObject(getGrant(), obj, ids, getLogWriter(), null, m_extdir);
					if(ok) appendLog('I', lineNumber, "Imported");
					else {
						appendLog('E', lineNumber, "Import error");
						reject(line);
					}
				}
			} catch(Exception e) {
				appendLog('E', lineNumber, "Parsing error: " + e.getMessage());
				reject(line);
			}
		}
		else if(line.length() > 0 && line.startsWith(m_comment)) // Commented line
			appendLog('I', lineNumber, "Commented line");
		else // Empty line
			appendLog('I', lineNumber, "Empty line");
		return null;
	}

	/**
	 * Writes the raw line to the error stream and marks the run with status 'L'.
	 */
	private void reject(String line) {
		appendError(line);
		setStatus('L');
	}
}
