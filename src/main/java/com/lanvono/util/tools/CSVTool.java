package com.lanvono.util.tools;

import com.lanvono.util.EnumItem;
import com.lanvono.util.ObjectCore;
import com.lanvono.util.ObjectField;
import com.lanvono.util.Tool;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * CSV serialization and parsing tool
 */
public class CSVTool implements Serializable {
	private static final long serialVersionUID = 1L;

	private String m_sep = null;
	private String m_quote = null;
	private Pattern m_csvregex = null;
	private String m_cr = null;

	/**
	 * CSV serializer/parser constructor
	 * @param separator Separator character
	 * @param quote Quote character
	 */
	public CSVTool(char separator, char quote) { this(separator, quote, null); }

	/**
	 * CSV serializer/parser constructor
	 * @param separator Separator character
	 * @param quote Quote character
	 * @param cr String to replace by a carriage return
	 */
	public CSVTool(char separator, char quote, String cr) {
		m_sep = Character.toString(separator);
		m_quote = Character.toString(quote);
		m_cr = cr;
	
		// The separator goes into the regex as written, and a bare '|' would split the pattern
		// into alternatives, so it is escaped. Inside the [^...] class a '|' is literal, so the
		// raw separator is kept there.
		String s = separator == '|' ? "\\|" : m_sep;
		// The alternatives match a quoted field (with "" allowed inside), a run of non-separator
		// characters, or a lone separator for an empty field. Each may consume its trailing
		// separator.
		m_csvregex = Pattern.compile(quote+"(?:[^"+quote+"]|"+quote+quote+")*"+quote+s+"?|([^"+separator+"]+)"+s+"?|"+s);
	}

	public String[] parse(String line) {
		return parse(line, false);
	}
	
	
	/**
	 * CSV line parser
	 * @param line CSV line to parse
	 * @param trim Trim the parsed values
	 * @return the parsed String array
	 */
	public String[] parse(String line, boolean trim) {
		List<String> f = new ArrayList<>();

		// The regex does not match after a final separator, so one is added to keep the trailing
		// empty field: "a;b;" becomes "a;b;;" and parses to "a", "b", "".
		if (line.endsWith(m_sep))
			line += m_sep;

		Matcher m = m_csvregex.matcher(line);
		while (m.find()) {
			String match = m.group();
			if (match == null) {
				match = "";
			}
			// Drops the separator that the regex consumed along with the field.
			if (match.endsWith(m_sep)) {
				match = match.substring(0, match.length() - 1);
			}

			// Removes the first and last characters. A match made only of the quote character
			// makes substring throw, and it is then kept unchanged.
			if (match.startsWith(m_quote)) {
				try {
					match = match.substring(1, match.length() - 1);
				} catch (Exception e) {
				}
			}

			if (match.length() == 0) {
				match = "";
			}
			if (trim) {
				match = match.trim();
			}

			// Doubled quotes collapse to one after trimming and quote removal, so "a""b" gives
			// a"b.
			match = Tool.replaceText(match, m_quote + m_quote, m_quote);

			f.add(match);
		}

		String[] ret = new String[f.size()];

		for (int i=0; i<f.size(); i++) {
			ret[i] = f.get(i);
			if (m_cr != null) {
				// replaceAll treats m_cr as a regex, so its special characters act as regex
				// syntax.
				ret[i] = ret[i].replaceAll(m_cr, "\n");
			}
		}
		return ret;
	}

	/**
	 * CSV serialize array of String
	 * @param fields
	 * @return CSV serialized string
	 */
	public String serialize(String[] fields) {
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < fields.length; i++) {
			// Every value is always quoted, and quote characters are removed rather than doubled.
			// The quote is also used as a regex here.
			line.append((i == 0 ? "" : m_sep) + m_quote + fields[i].replaceAll(m_quote, "") + m_quote);
		}
		return line.toString();
	}

	/**
	 * CSV serialize list of String
	 * @param fields
	 * @return CSV serialized string
	 */
	public String serialize(List<String> fields) {
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < fields.size(); i++) {
			line.append((i == 0 ? "" : m_sep) + m_quote + fields.get(i).replaceAll(m_quote, "") + m_quote);
		}
		return line.toString();
	}

	/**
	 * CSV header for fields of an object (currently always empty)
	 * @param obj object
	 * @return CSV header
	 */
	public static String csvHeader(ObjectCore obj) {

		StringBuilder csv = new StringBuilder();

		return csv.toString();
	}

	/**
	 * CSV line for a record (currently only the header)
	 * @param obj object
	 * @return CSV string
	 */
	public static String objectToCsv(ObjectCore obj) {

		StringBuilder csv = new StringBuilder(csvHeader(obj));

		return csv.toString();
	}

	/**
	 * set obj value to csv data (does nothing)
	 * @param obj
	 * @param csv
	 */
	public static void cvsToObject(ObjectCore obj, String csv) {

	}

	/**
	 * set object filters values (does nothing)
	 * @param obj
	 * @param csv
	 */
	public static void cvsToObjectFilters(ObjectCore obj, String csv) {

	}
	
	/**
	 * CSV line for fields of an object with list line data (currently only the header)
	 * @param obj
	 * @param vals list line values
	 * @return CSV string
	 */
	public static String objectListItemToCsv(ObjectCore obj, String[] vals) {

		StringBuilder csv = new StringBuilder(csvHeader(obj));

		return csv.toString();
	}

	/**
	 * Check if the field is visible in list or extended list view
	 * @param full
	 * @param obj
	 * @param f
	 * @return boolean
	 */
	public static boolean isListVisible(boolean full, ObjectCore obj, ObjectField f) {
		// A field is listed if it is visible in the list, or, in full mode only, if it is visible
		// in the form.
		return obj.isFieldVisible(f, full, true) || (full && obj.isFieldVisible(f, full, false));
	}

	/**
	 * Check if the field is visible as form field.
	 * @param full
	 * @param obj
	 * @param f
	 * @return boolean
	 */
	public static boolean isFormVisible(boolean full, ObjectCore obj, ObjectField f) {
		return obj.isFieldVisible(f, full, false);
	}
	
	/**
	 * @param obj
	 * @param rows
	 * @param mode
	 * @param sep Column separator
	 * @param quote Field values enclosing quote character
	 * @param tech Technical translation
	 * @return Objects serialized as CSV
	 */
	public static String objectToCSV(ObjectCore obj, List<String[]> rows, String mode, String sep, String quote, boolean tech) {
		if(Tool.isEmpty(sep))
			sep = ";";
		if(Tool.isEmpty(quote))
			quote = "\"";
		if(Tool.isEmpty(mode))
			mode = "full";
		// The capacity is only an estimate of about 1024 characters per line, header included.
		StringBuilder t = new StringBuilder((rows.size() + 1) * 1024);
		boolean full = "full".equals(mode);
		// Headers
		for(int i = 0; i < obj.getFields().size(); i++) {
			ObjectField f = obj.getField(i);
			// TYPE_ID fields are skipped in both the header and the rows, so columns stay aligned.
			if(f.getType() == ObjectField.TYPE_ID)
				continue;
			if(tech || isListVisible(full, obj, f)) {
				String label = tech ? f.getInput() : f.getShortDisplay();
				if(Tool.isEmpty(label))
					label = f.getDisplay();
				// Quotes are doubled, but the label is wrapped in quotes only when it contains the
				// separator.
				label = Tool.replaceText(label, quote, quote + quote);
				if(label.indexOf(sep) >= 0)
					label = quote + label + quote;
				t.append(label).append(sep);
			}
		}
		// Removes the separator left after the last column.
		t.deleteCharAt(t.length() - 1);
		t.append("\r\n");
		// Rows
		for(int i = 0; i < rows.size(); i++) {
			String[] row = rows.get(i);
			for(int j = 0; j < obj.getFields().size(); j++) {
				ObjectField f = obj.getField(j);
				int type = f.getType();
				if(type == ObjectField.TYPE_ID)
					continue;
				if(tech || isListVisible(full, obj, f)) {
					// row is indexed by field position, so each row needs one value per field,
					// skipped fields included.
					String v = tech ? row[j] : obj.convertServiceToGui(f, row[j]);
					if(type == ObjectField.TYPE_HTML || (type == ObjectField.TYPE_LONG_STRING && "HTML".equals(f.getRendering())))
						v = HTMLTool.toPlainText(v);
					if(v != null && (type == ObjectField.TYPE_STRING || type == ObjectField.TYPE_LONG_STRING || type == ObjectField.TYPE_NOTEPAD || type == ObjectField.TYPE_HTML))
						v = v.replace("\r", "").replace("\n", tech ? "%NEWLINE%" : " ");
					if(v != null && type == ObjectField.TYPE_ENUM && !tech) {
						EnumItem item = f.getList().getItem(v, true);
						if(item != null)
							v = item.getValue();
					}
					if(v != null && type == ObjectField.TYPE_ENUM_MULTI && !tech) {
						// Codes are joined as "A / B". Codes with no list item are dropped.
						String[] mv = v.split(";");
						v = "";
						for(int l = 0; l < mv.length; l++) {
							EnumItem item = f.getList().getItem(mv[l], true);
							if(item != null)
								v += item.getValue() + " / ";
						}
						// Strips the trailing " / ". When no code matched, v stays "" and is left
						// as is.
						if(v.length() > 2)
							v = v.substring(0, v.length() - 3);
					}
					if(v != null && type == ObjectField.TYPE_ENUM_MULTI && tech)
						v = v.replace(";", ",");
					if(v == null)
						v = "";
					// These values are appended without quote escaping or separator wrapping.
					if(type == ObjectField.TYPE_BOOLEAN && !tech)
						t.append("1".equals(v) ? obj.getGrant().T("YES") : obj.getGrant().T("NO"));
					else if((type == ObjectField.TYPE_FLOAT || type == ObjectField.TYPE_BIGDECIMAL) && !tech)
						t.append(v);
					else {
						v = Tool.replaceText(v, quote, quote + quote);
						if(v.indexOf(sep) >= 0)
							v = quote + v + quote;
						t.append(v);
					}
					t.append(sep);
				}
			}
			t.deleteCharAt(t.length() - 1);
			t.append("\r\n");
		}
		return t.toString();
	}

}
