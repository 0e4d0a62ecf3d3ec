package com.lanvono.util;

import com.lanvono.util.tools.Base64Tool;
import com.lanvono.util.tools.FileTool;
import com.lanvono.util.tools.HTTPTool;
import com.lanvono.util.tools.IndexSQLTool;
import com.lanvono.util.tools.IndexTool;
import com.lanvono.util.tools.StringIntern;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * General purpose static tools: emptiness tests, escaping, parsing with defaults, dates in
 * service format (<code>yyyy-MM-dd</code>, <code>yyyy-MM-dd HH:mm:ss</code>, <code>HH:mm:ss</code>)
 * and their display formats, streams, URLs, serialization, random values and texts.
 * <p>Display date formats are the application formats of the users (e.g. <code>DD/MM/YYYY</code>),
 * made of the tokens <code>YYYY</code>, <code>MM</code> and <code>DD</code>.
 */
public class Tool {
	/** UTC time zone */
	public static final TimeZone UTC = TimeZone.getTimeZone("UTC");

	/** Service date pattern */
	private static final String DATE_PATTERN = "yyyy-MM-dd";
	/** Service datetime pattern */
	private static final String DATETIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
	/** Service time pattern */
	private static final String TIME_PATTERN = "HH:mm:ss";

	private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("uuuu-MM-dd");
	private static final DateTimeFormatter DATETIME_FORMATTER = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss");

	/** Root of the static resources in the class path (static web content of a JAR) */
	private static final String STATIC_ROOT = "META-INF/resources/";

	/** Chart colors palette */
	private static final String[] COLORS = {
		"#4572A7", "#AA4643", "#89A54E", "#80699B", "#3D96AE", "#DB843D",
		"#92A8CD", "#A47D7C", "#B5CA92", "#F28F43", "#77A1E5", "#C42525"
	};

	private static final String ALPHANUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final Random RANDOM = new Random();
	private static final SecureRandom SECURE_RANDOM = new SecureRandom();

	/**
	 * Constructor (the tools are static, subclasses add their own)
	 */
	public Tool() {
	}

	// ------------------------------------------------------------------------
	// Emptiness
	// ------------------------------------------------------------------------

	/** Is empty: null or zero length */
	public static boolean isEmpty(String s) { return s == null || s.length() == 0; }

	/** Is empty: null or zero length */
	public static boolean isEmpty(CharSequence s) { return s == null || s.length() == 0; }

	/** Is empty: null or empty value */
	public static boolean isEmpty(StringIntern s) { return s == null || isEmpty(s.getValue()); }

	/** Is empty: null or no element */
	public static boolean isEmpty(Collection<?> c) { return c == null || c.isEmpty(); }

	/** Is empty: null or no entry */
	public static boolean isEmpty(Map<?, ?> m) { return m == null || m.isEmpty(); }

	/** Is empty: null or no element */
	public static boolean isEmpty(Object[] a) { return a == null || a.length == 0; }

	/** Is empty: null or no byte */
	public static boolean isEmpty(byte[] b) { return b == null || b.length == 0; }

	/** Is empty: null or no element */
	public static boolean isEmpty(JSONArray a) { return a == null || a.length() == 0; }

	/** Is empty: null character or white space */
	public static boolean isEmpty(char c) { return c == '\0' || Character.isWhitespace(c); }

	/** Is empty: null field or field with an empty value (see {@link ObjectField#isEmpty()}) */
	public static boolean isEmpty(ObjectField f) { return f == null || f.isEmpty(); }

	/** Is empty: null document, or document with neither path nor content */
	public static boolean isEmpty(DocumentDB d) { return d == null || (isEmpty(d.getPath()) && d.isEmpty()); }

	/** Is empty: null shared script */
	public static boolean isEmpty(SharedScript s) { return s == null; }

	/** Is empty: null, missing or zero length file */
	public static boolean isEmpty(File f) { return f == null || !f.exists() || f.length() == 0; }

	/**
	 * Is empty: null stream, or stream with nothing left to read (only checked on streams
	 * supporting mark/reset, the others are taken as not empty)
	 */
	public static boolean isEmpty(InputStream in) {
		if (in == null) return true;
		if (!in.markSupported()) return false;
		try {
			in.mark(1);
			int b = in.read();
			in.reset();
			return b < 0;
		} catch (IOException e) {
			return true;
		}
	}

	/** Is empty: null, or empty string, collection, map, array or JSON array */
	public static boolean isEmpty(Object o) {
		if (o == null) return true;
		if (o instanceof CharSequence) return ((CharSequence)o).length() == 0;
		if (o instanceof StringIntern) return isEmpty((StringIntern)o);
		if (o instanceof Collection) return ((Collection<?>)o).isEmpty();
		if (o instanceof Map) return ((Map<?, ?>)o).isEmpty();
		if (o instanceof Object[]) return ((Object[])o).length == 0;
		if (o instanceof byte[]) return ((byte[])o).length == 0;
		if (o instanceof JSONArray) return ((JSONArray)o).length() == 0;
		return false;
	}

	// ------------------------------------------------------------------------
	// Escaping
	// ------------------------------------------------------------------------

	/**
	 * Escape a text for HTML content or attribute values (&amp;, &lt;, &gt;, double and single quotes)
	 * @param s Text
	 * @return Escaped text, empty for null
	 */
	public static String toHTML(String s) { return escapeMarkup(s, "&#39;"); }

	/**
	 * Escape a text for the GUI (same as {@link #toHTML(String)})
	 * @param s Text
	 * @return Escaped text
	 */
	public static String toGUI(String s) { return toHTML(s); }

	/**
	 * Escape a text for XML content or attribute values
	 * @param s Text
	 * @return Escaped text, empty for null
	 */
	public static String toXML(String s) { return escapeMarkup(s, "&apos;"); }

	/** Escape &amp;, &lt;, &gt; and double quotes as entities, single quotes as the given entity (empty for null) */
	private static String escapeMarkup(String s, String apos) {
		if (s == null) return "";
		StringBuilder b = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': b.append("&amp;"); break;
				case '<': b.append("&lt;"); break;
				case '>': b.append("&gt;"); break;
				case '"': b.append("&quot;"); break;
				case '\'': b.append(apos); break;
				default: b.append(c);
			}
		}
		return b.toString();
	}

	/**
	 * Escape a text for a single or double quoted JavaScript string
	 * @param s Text
	 * @return Escaped text, empty for null
	 */
	public static String toJS(String s) {
		if (s == null) return "";
		StringBuilder b = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '\\': b.append("\\\\"); break;
				case '\'': b.append("\\'"); break;
				case '"': b.append("\\\""); break;
				case '\n': b.append("\\n"); break;
				case '\r': b.append("\\r"); break;
				case '\t': b.append("\\t"); break;
				default: b.append(c);
			}
		}
		return b.toString();
	}

	/**
	 * Escape a text for a single quoted SQL string (quotes are doubled)
	 * @param s Text
	 * @return Escaped text, empty for null
	 */
	public static String toSQL(String s) {
		return s == null ? "" : s.replace("'", "''");
	}

	/**
	 * Encode a text for an URL parameter value (platform encoding, see {@link HTTPTool#encode(String)})
	 * @param s Text
	 * @return Encoded text, empty for null
	 */
	public static String toHTTP(String s) { return HTTPTool.encode(s); }

	// ------------------------------------------------------------------------
	// Booleans and parsing
	// ------------------------------------------------------------------------

	/**
	 * Is a true value: 1, true, yes, y, on (any case, trimmed)
	 * @param s Value
	 * @return true for a true value, false otherwise (null included)
	 */
	public static boolean isTrue(String s) {
		if (s == null) return false;
		String v = s.trim().toLowerCase();
		return "1".equals(v) || "true".equals(v) || "yes".equals(v) || "y".equals(v) || "on".equals(v);
	}

	/**
	 * Is a false value: 0, false, no, n, off (any case, trimmed)
	 * @param s Value
	 * @return true for a false value, false otherwise (null included)
	 */
	public static boolean isFalse(String s) {
		if (s == null) return false;
		String v = s.trim().toLowerCase();
		return "0".equals(v) || "false".equals(v) || "no".equals(v) || "n".equals(v) || "off".equals(v);
	}

	/**
	 * Parse a strict boolean: true/false or 1/0 (any case)
	 * @param s Value
	 * @param def Default value
	 * @return Value or default if empty or not a boolean
	 */
	public static boolean parseBoolean(String s, boolean def) { return parseBoolean(s, def, false); }

	/**
	 * Parse a strict boolean: true/false or 1/0 (any case)
	 * @param o Value (Boolean or text)
	 * @param def Default value
	 * @return Value or default if empty or not a boolean
	 */
	public static boolean parseBoolean(Object o, boolean def) { return parseBoolean(o, def, false); }

	/**
	 * Parse a boolean
	 * @param o Value (Boolean or text)
	 * @param def Default value
	 * @param words Also accept the other true/false words (see {@link #isTrue(String)} and {@link #isFalse(String)})
	 * @return Value or default if empty or not a boolean
	 */
	public static boolean parseBoolean(Object o, boolean def, boolean words) {
		if (o instanceof Boolean) return (Boolean)o;
		if (o == null) return def;
		String v = o.toString().trim().toLowerCase();
		if ("true".equals(v) || "1".equals(v)) return true;
		if ("false".equals(v) || "0".equals(v)) return false;
		if (words && isTrue(v)) return true;
		if (words && isFalse(v)) return false;
		return def;
	}

	/**
	 * Parse a flag: any true or false word (see {@link #isTrue(String)} and {@link #isFalse(String)})
	 * @param s Value
	 * @param def Default value
	 * @return Value or default if empty or not a flag
	 */
	public static boolean parseFlag(String s, boolean def) { return parseBoolean(s, def, true); }

	/**
	 * Parse a flag: any true or false word
	 * @param o Value (Boolean or text)
	 * @param def Default value
	 * @return Value or default if empty or not a flag
	 */
	public static boolean parseFlag(Object o, boolean def) { return parseBoolean(o, def, true); }

	/**
	 * Parse an integer
	 * @param s Value
	 * @return Integer or 0 if empty or not an integer
	 */
	public static int parseInt(String s) { return parseInt(s, 0); }

	/**
	 * Parse an integer (trimmed)
	 * @param s Value
	 * @param def Default value
	 * @return Integer or default if empty or not an integer
	 */
	public static int parseInt(String s, int def) {
		if (isEmpty(s)) return def;
		try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return def; }
	}

	/**
	 * Parse an integer
	 * @param o Value (number or text)
	 * @param def Default value
	 * @return Integer or default if empty or not an integer
	 */
	public static int parseInt(Object o, int def) {
		if (o instanceof Integer || o instanceof Short || o instanceof Byte) return ((Number)o).intValue();
		return o == null ? def : parseInt(o.toString(), def);
	}

	/**
	 * Parse a long integer (trimmed)
	 * @param s Value
	 * @param def Default value
	 * @return Long or default if empty or not a long
	 */
	public static long parseLong(String s, long def) {
		if (isEmpty(s)) return def;
		try { return Long.parseLong(s.trim()); } catch (NumberFormatException e) { return def; }
	}

	/**
	 * Parse a long integer
	 * @param o Value (number or text)
	 * @param def Default value
	 * @return Long or default if empty or not a long
	 */
	public static long parseLong(Object o, long def) {
		if (o instanceof Long || o instanceof Integer || o instanceof Short || o instanceof Byte) return ((Number)o).longValue();
		return o == null ? def : parseLong(o.toString(), def);
	}

	/**
	 * Parse a float (trimmed)
	 * @param s Value
	 * @param def Default value
	 * @return Float or default if empty or not a number
	 */
	public static float parseFloat(String s, float def) {
		if (isEmpty(s)) return def;
		try { return Float.parseFloat(s.trim()); } catch (NumberFormatException e) { return def; }
	}

	/**
	 * Parse a float
	 * @param o Value (number or text)
	 * @param def Default value
	 * @return Float or default if empty or not a number
	 */
	public static float parseFloat(Object o, float def) {
		if (o instanceof Number) return ((Number)o).floatValue();
		return o == null ? def : parseFloat(o.toString(), def);
	}

	/**
	 * Parse a double (trimmed)
	 * @param s Value
	 * @param def Default value
	 * @return Double or default if empty or not a number
	 */
	public static double parseDouble(String s, double def) {
		if (isEmpty(s)) return def;
		try { return Double.parseDouble(s.trim()); } catch (NumberFormatException e) { return def; }
	}

	/**
	 * Parse a double
	 * @param o Value (number or text)
	 * @param def Default value
	 * @return Double or default if empty or not a number
	 */
	public static double parseDouble(Object o, double def) {
		if (o instanceof Number) return ((Number)o).doubleValue();
		return o == null ? def : parseDouble(o.toString(), def);
	}

	/**
	 * Parse a decimal
	 * @param s Value
	 * @return Decimal or zero if empty or not a number
	 */
	public static BigDecimal parseDecimal(String s) { return parseDecimal(s, BigDecimal.ZERO); }

	/**
	 * Parse a decimal (trimmed)
	 * @param s Value
	 * @param def Default value
	 * @return Decimal or default if empty or not a number
	 */
	public static BigDecimal parseDecimal(String s, BigDecimal def) {
		if (isEmpty(s)) return def;
		try { return new BigDecimal(s.trim()); } catch (NumberFormatException e) { return def; }
	}

	/**
	 * Parse a decimal
	 * @param o Value (number or text)
	 * @return Decimal or zero if empty or not a number
	 */
	public static BigDecimal parseDecimal(Object o) {
		if (o instanceof BigDecimal) return (BigDecimal)o;
		return o == null ? BigDecimal.ZERO : parseDecimal(o.toString(), BigDecimal.ZERO);
	}

	/**
	 * Parse a character
	 * @param s Value
	 * @param def Default value
	 * @return First character or default if empty
	 */
	public static char parseChar(String s, char def) { return isEmpty(s) ? def : s.charAt(0); }

	/**
	 * Parse a JSON object
	 * @param s JSON text
	 * @return JSON object or null if empty or not a JSON object
	 */
	public static JSONObject parseJSONObject(String s) { return parseJSONObject(s, null); }

	/**
	 * Parse a JSON object
	 * @param s JSON text
	 * @param def Default value
	 * @return JSON object or default if empty or not a JSON object
	 */
	public static JSONObject parseJSONObject(String s, JSONObject def) {
		if (isEmpty(s)) return def;
		try { return new JSONObject(s); } catch (Exception e) { return def; }
	}

	/**
	 * Parse a JSON array
	 * @param s JSON text
	 * @return JSON array or null if empty or not a JSON array
	 */
	public static JSONArray parseJSONArray(String s) { return parseJSONArray(s, null); }

	/**
	 * Parse a JSON array
	 * @param s JSON text
	 * @param def Default value
	 * @return JSON array or default if empty or not a JSON array
	 */
	public static JSONArray parseJSONArray(String s, JSONArray def) {
		if (isEmpty(s)) return def;
		try { return new JSONArray(s); } catch (Exception e) { return def; }
	}

	// ------------------------------------------------------------------------
	// Strings and arrays
	// ------------------------------------------------------------------------

	/**
	 * Replace all occurrences of a text (no regular expression)
	 * @param text Text
	 * @param from Text to replace
	 * @param to Replacement (null means empty)
	 * @return Text with replacements, null for null
	 */
	public static String replaceText(String text, String from, String to) {
		if (text == null || isEmpty(from)) return text;
		return text.replace(from, to == null ? "" : to);
	}

	/**
	 * Replace the positional parameters [1], [2]... of a text
	 * @param text Text
	 * @param params Parameters ([1] is params[0])
	 * @return Text with parameters, null for null
	 */
	public static String replaceParams(String text, String[] params) {
		if (text == null || params == null) return text;
		for (int i = params.length; i >= 1; i--)
			text = replaceText(text, "[" + i + "]", params[i - 1]);
		return text;
	}

	/**
	 * Remove the leading and trailing white spaces (non-breaking spaces included)
	 * @param s Text
	 * @return Cleaned text, null for null
	 */
	public static String cleanString(String s) {
		if (s == null) return null;
		return s.replaceAll("^[\\s\\u00A0]+|[\\s\\u00A0]+$", "");
	}

	/**
	 * Normalize line ends to LF (CRLF and CR become LF)
	 * @param s Text
	 * @return Text with LF line ends, null for null
	 */
	public static String fixCRLF(String s) {
		if (s == null) return null;
		return s.replace("\r\n", "\n").replace('\r', '\n');
	}

	/**
	 * Left pad a string
	 * @param s String
	 * @param c Padding character
	 * @param len Minimum length
	 * @return Padded string
	 */
	public static String lpadString(String s, char c, int len) { return StringUtils.leftPad(s == null ? "" : s, len, c); }

	/**
	 * Build a default label from a name: underscores become spaces, words of a camel case name
	 * are split, and the first letter is upper case (e.g. "usr_first_name" gives "Usr first name",
	 * "MyObject" gives "My object")
	 * @param name Name
	 * @return Label
	 */
	public static String toLabel(String name) {
		if (isEmpty(name)) return "";
		String s = name.replace('_', ' ').replaceAll("([a-z0-9])([A-Z])", "$1 $2").trim().replaceAll(" +", " ");
		if (s.isEmpty()) return s;
		StringBuilder b = new StringBuilder(s.length());
		b.append(Character.toUpperCase(s.charAt(0)));
		for (int i = 1; i < s.length(); i++) {
			char c = s.charAt(i);
			// Only the first letter of the inner words is lowered, acronyms are kept
			boolean wordStart = s.charAt(i - 1) == ' ';
			boolean nextLower = i + 1 < s.length() && Character.isLowerCase(s.charAt(i + 1));
			b.append(wordStart && nextLower ? Character.toLowerCase(c) : c);
		}
		return b.toString();
	}

	/**
	 * Decode a hexadecimal text (the '%' signs are ignored, e.g. "%41%42" or "%4142" give "AB")
	 * @param s Hexadecimal text of the UTF-8 bytes
	 * @return Decoded text, null for null
	 */
	public static String hexaToString(String s) {
		if (s == null) return null;
		String h = s.replace("%", "");
		byte[] b = new byte[h.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte)Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
		return new String(b, Charset.forName("UTF-8"));
	}

	/**
	 * Hexadecimal representation (lower case)
	 * @param b Bytes
	 * @return Hexadecimal text, empty for null
	 */
	public static String toHex(byte[] b) { return b == null ? "" : Hex.encodeHexString(b); }

	/**
	 * Hash bytes
	 * @param algorithm Algorithm (MD5, SHA-1, SHA-256, SHA-512...)
	 * @param b Bytes
	 * @return Hash
	 * @throws IllegalArgumentException Unknown algorithm
	 */
	public static byte[] hashBytes(String algorithm, byte[] b) { return DigestUtils.getDigest(algorithm).digest(b); }

	/**
	 * Base64 encoding
	 * @param b Bytes
	 * @return Base64 text, null for null
	 */
	public static String toBase64(byte[] b) { return Base64Tool.encodeBytes(b); }

	/**
	 * Join an array as a multiple enumeration value (codes separated by ';')
	 * @param codes Codes
	 * @return Enumeration value, empty for null
	 */
	public static String arrayToEnum(String[] codes) { return codes == null ? "" : String.join(";", codes); }

	/**
	 * Append a string to an array
	 * @param a Array (null means empty)
	 * @param s String to append
	 * @return New array
	 */
	public static String[] append(String[] a, String s) {
		String[] r = a == null ? new String[1] : Arrays.copyOf(a, a.length + 1);
		r[r.length - 1] = s;
		return r;
	}

	/**
	 * Concatenate two arrays
	 * @param <T> Element type
	 * @param a First array
	 * @param b Second array
	 * @return Concatenated array (the other one if one is null)
	 */
	public static <T> T[] concat(T[] a, T[] b) {
		if (a == null) return b;
		if (b == null) return a;
		T[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	/**
	 * Merge two arrays
	 * @param a First array
	 * @param b Second array
	 * @param unique Remove the duplicates (first occurrence kept)
	 * @return Merged array (the other one if one is null)
	 */
	public static String[] merge(String[] a, String[] b, boolean unique) {
		String[] r = concat(a, b);
		if (!unique || r == null) return r;
		return new LinkedHashSet<String>(Arrays.asList(r)).toArray(new String[0]);
	}

	/**
	 * Sort a list of strings (natural order)
	 * @param list List (may be null)
	 */
	public static void sort(List<String> list) {
		if (list != null) Collections.sort(list);
	}

	// ------------------------------------------------------------------------
	// Texts and locales
	// ------------------------------------------------------------------------

	/**
	 * Translate a code
	 * @param text Translations (code to text)
	 * @param code Code
	 * @return Translation, or the code itself when unknown
	 */
	public static String T(Map<String, String> text, String code) {
		String t = text != null && code != null ? text.get(code) : null;
		return t != null ? t : code;
	}

	/**
	 * Translate a code, singular or plural (translation format "singular|plural")
	 * @param text Translations (code to text)
	 * @param code Code
	 * @param plural Plural
	 * @return Translation (the whole one when it has no plural), or the code itself when unknown
	 */
	public static String T(Map<String, String> text, String code, boolean plural) {
		String t = T(text, code);
		if (t == null) return null;
		String[] parts = t.split("[|]");
		return plural && parts.length > 1 ? parts[1] : parts.length > 0 ? parts[0] : t;
	}

	/**
	 * Java locale of a language code (ENU, FRA, ESP, GER or an ISO 639 code)
	 * @param lang Language code
	 * @return Locale, default locale for an empty code
	 */
	public static Locale getLocale(String lang) {
		if (isEmpty(lang)) lang = Globals.getDefaultLanguage();
		if (isEmpty(lang)) return Locale.getDefault();
		String l = lang.toUpperCase();
		if ("ENU".equals(l)) return Locale.US;
		if ("ENG".equals(l)) return Locale.UK;
		if ("FRA".equals(l)) return Locale.FRANCE;
		if ("GER".equals(l) || "DEU".equals(l)) return Locale.GERMANY;
		if ("ESP".equals(l) || "SPA".equals(l)) return new Locale("es", "ES");
		if (l.length() == 3) {
			for (String iso : Locale.getISOLanguages()) {
				Locale loc = new Locale(iso);
				try { if (loc.getISO3Language().equalsIgnoreCase(l)) return loc; } catch (Exception e) { /* no ISO3 code */ }
			}
		}
		return new Locale(lang.substring(0, Math.min(2, lang.length())).toLowerCase());
	}

	/**
	 * Default time zone
	 * @param offset Offset (e.g. +01:00) instead of the time zone ID
	 * @return Time zone ID or offset
	 */
	public static String getTimeZone(boolean offset) {
		String tz = Globals.getDefaultTimezone();
		ZoneId z = isEmpty(tz) ? ZoneId.systemDefault() : ZoneId.of(tz);
		return offset ? ZonedDateTime.now(z).getOffset().getId() : z.getId();
	}

	// ------------------------------------------------------------------------
	// Dates
	// ------------------------------------------------------------------------

	/** Service date format (yyyy-MM-dd, new instance) */
	public static SimpleDateFormat getDateFormat() { return new SimpleDateFormat(DATE_PATTERN); }

	/** Service datetime format (yyyy-MM-dd HH:mm:ss, new instance) */
	public static SimpleDateFormat getDatetimeFormat() { return new SimpleDateFormat(DATETIME_PATTERN); }

	/** Service time format (HH:mm:ss, new instance) */
	public static SimpleDateFormat getTimeFormat() { return new SimpleDateFormat(TIME_PATTERN); }

	/** Current date (yyyy-MM-dd) */
	public static String getCurrentDate() { return LocalDate.now().format(DATE_FORMATTER); }

	/**
	 * Current date shifted
	 * @param days Number of days to add
	 * @return Date (yyyy-MM-dd)
	 */
	public static String getCurrentDate(int days) { return LocalDate.now().plusDays(days).format(DATE_FORMATTER); }

	/** Current datetime (yyyy-MM-dd HH:mm:ss) */
	public static String getCurrentDateTime() { return getCurrentDateTime(0); }

	/**
	 * Current datetime shifted
	 * @param offset Offset in milliseconds
	 * @return Datetime (yyyy-MM-dd HH:mm:ss)
	 */
	public static String getCurrentDateTime(long offset) { return toDatetime(new Date(System.currentTimeMillis() + offset)); }

	/** Current datetime (yyyy-MM-dd HH:mm:ss) */
	public static String getCurrentDatetime() { return getCurrentDateTime(0); }

	/**
	 * Current datetime shifted
	 * @param offset Offset in milliseconds
	 * @return Datetime (yyyy-MM-dd HH:mm:ss)
	 */
	public static String getCurrentDatetime(long offset) { return getCurrentDateTime(offset); }

	/** Current time (HH:mm:ss) */
	public static String getCurrentTime() { return getCurrentTime(0); }

	/**
	 * Current time shifted
	 * @param offset Offset in milliseconds
	 * @return Time (HH:mm:ss)
	 */
	public static String getCurrentTime(long offset) { return getTimeFormat().format(new Date(System.currentTimeMillis() + offset)); }

	/** Current timestamp (yyyy-MM-dd HH:mm:ss.SSS) */
	public static String getCurrentTimestamp() { return new SimpleDateFormat(DATETIME_PATTERN + ".SSS").format(new Date()); }

	/** Current week (yyyy-ww, weeks starting on Monday, same keys as the timesheets) */
	public static String getCurrentWeek() {
		Calendar c = Calendar.getInstance();
		c.setFirstDayOfWeek(Calendar.MONDAY);
		c.setTime(new Date());
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int week = c.get(Calendar.WEEK_OF_YEAR);
		// The week of the first or last days of the year may belong to the next or previous year
		if (month == Calendar.DECEMBER && week == 1) year++;
		if (month == Calendar.JANUARY && week >= 52) year--;
		return year + "-" + (week < 10 ? "0" + week : Integer.toString(week));
	}

	/** Current month (yyyy-MM) */
	public static String getCurrentMonth() { return getCurrentDate().substring(0, 7); }

	/** Current year (yyyy) */
	public static String getCurrentYear() { return getCurrentDate().substring(0, 4); }

	/**
	 * Formatted now
	 * @param what 0=date/time, 1=date only, 2=time only, 3=year, 4=month, 5=day
	 * @return Formatted now
	 */
	public static String now(int what) {
		String dt = getCurrentDateTime();
		switch (what) {
			case 1: return dt.substring(0, 10);
			case 2: return dt.substring(11);
			case 3: return dt.substring(0, 4);
			case 4: return dt.substring(5, 7);
			case 5: return dt.substring(8, 10);
			default: return dt;
		}
	}

	/**
	 * Service date of a date
	 * @param d Date
	 * @return Date (yyyy-MM-dd), empty for null
	 */
	public static String toDate(Date d) { return d == null ? "" : getDateFormat().format(d); }

	/**
	 * Service datetime of a date
	 * @param d Date
	 * @return Datetime (yyyy-MM-dd HH:mm:ss), empty for null
	 */
	public static String toDatetime(Date d) { return d == null ? "" : getDatetimeFormat().format(d); }

	/**
	 * Service datetime of a time in milliseconds
	 * @param millis Milliseconds since the epoch
	 * @return Datetime (yyyy-MM-dd HH:mm:ss)
	 */
	public static String toDatetime(long millis) { return toDatetime(new Date(millis)); }

	/**
	 * Service datetime of a date (same as {@link #toDatetime(Date)})
	 * @param d Date
	 * @return Datetime (yyyy-MM-dd HH:mm:ss), empty for null
	 */
	public static String toDateTime(Date d) { return toDatetime(d); }

	/**
	 * Date of a service date (a datetime is also accepted)
	 * @param s Date (yyyy-MM-dd)
	 * @return Date, null if empty or not a date
	 */
	public static Date fromDate(String s) {
		if (isEmpty(s) || s.length() < 10) return null;
		try { return getDateFormat().parse(s.substring(0, 10)); } catch (ParseException e) { return null; }
	}

	/**
	 * Date of a service datetime (a date alone is taken at midnight)
	 * @param s Datetime (yyyy-MM-dd HH:mm:ss)
	 * @return Date, null if empty or not a datetime
	 */
	public static Date fromDateTime(String s) {
		if (isEmpty(s)) return null;
		if (s.length() == 10) return fromDate(s);
		try { return getDatetimeFormat().parse(s); } catch (ParseException e) { return null; }
	}

	/**
	 * Date of a service time (on January 1st 1970)
	 * @param s Time (HH:mm:ss)
	 * @return Date, null if empty or not a time
	 */
	public static Date fromTime(String s) {
		if (isEmpty(s)) return null;
		try { return getTimeFormat().parse(s); } catch (ParseException e) { return null; }
	}

	/**
	 * Is a valid service date
	 * @param s Date (yyyy-MM-dd)
	 * @return true if valid
	 */
	public static boolean isDate(String s) {
		if (s == null || !s.matches("\\d{4}-\\d{2}-\\d{2}")) return false;
		try { LocalDate.parse(s, DATE_FORMATTER.withResolverStyle(java.time.format.ResolverStyle.STRICT)); return true; }
		catch (DateTimeParseException e) { return false; }
	}

	/**
	 * Is a valid service datetime
	 * @param s Datetime (yyyy-MM-dd HH:mm:ss)
	 * @return true if valid
	 */
	public static boolean isDatetime(String s) {
		if (s == null || !s.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")) return false;
		try { LocalDateTime.parse(s, DATETIME_FORMATTER.withResolverStyle(java.time.format.ResolverStyle.STRICT)); return true; }
		catch (DateTimeParseException e) { return false; }
	}

	/**
	 * Is a valid date
	 * @param dd Day
	 * @param mm Month
	 * @param yyyy Year
	 * @return true if the parts are numbers of an existing date
	 */
	public static boolean isDate(String dd, String mm, String yyyy) {
		try {
			LocalDate.of(Integer.parseInt(yyyy), Integer.parseInt(mm), Integer.parseInt(dd));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Is a valid time
	 * @param hh Hours (0-23)
	 * @param mi Minutes (0-59)
	 * @param ss Seconds (0-59)
	 * @return true if the parts are numbers of a valid time
	 */
	public static boolean isTime(String hh, String mi, String ss) {
		try {
			int h = Integer.parseInt(hh), m = Integer.parseInt(mi), s = Integer.parseInt(ss);
			return h >= 0 && h < 24 && m >= 0 && m < 60 && s >= 0 && s < 60;
		} catch (Exception e) {
			return false;
		}
	}

	/** Parse the date part of a service date or datetime */
	private static LocalDate localDate(String s) {
		if (s == null || s.length() < 10) throw new IllegalArgumentException("Not a date: " + s);
		try { return LocalDate.parse(s.substring(0, 10), DATE_FORMATTER); }
		catch (DateTimeParseException e) { throw new IllegalArgumentException("Not a date: " + s, e); }
	}

	/** Parse a service datetime (a date alone is taken at midnight; what follows the seconds, as the fraction and zone of a database timestamp, is ignored) */
	private static LocalDateTime localDateTime(String s) {
		if (s != null && s.length() == 10) return localDate(s).atStartOfDay();
		try { return LocalDateTime.parse(s.length() > 19 ? s.substring(0, 19) : s, DATETIME_FORMATTER); }
		catch (Exception e) { throw new IllegalArgumentException("Not a datetime: " + s, e); }
	}

	/**
	 * Shift a date by days
	 * @param s Date (yyyy-MM-dd) or datetime (yyyy-MM-dd HH:mm:ss)
	 * @param days Number of days
	 * @return Shifted value, in the same format
	 * @throws IllegalArgumentException Not a date
	 */
	public static String shiftDays(String s, int days) {
		if (s != null && s.length() > 10) return localDateTime(s).plusDays(days).format(DATETIME_FORMATTER);
		return localDate(s).plusDays(days).format(DATE_FORMATTER);
	}

	/**
	 * Shift a date by months (the day is kept, or the last day of a shorter month)
	 * @param s Date (yyyy-MM-dd) or datetime (yyyy-MM-dd HH:mm:ss)
	 * @param months Number of months
	 * @return Shifted value, in the same format
	 * @throws IllegalArgumentException Not a date
	 */
	public static String shiftMonths(String s, int months) {
		if (s != null && s.length() > 10) return localDateTime(s).plusMonths(months).format(DATETIME_FORMATTER);
		return localDate(s).plusMonths(months).format(DATE_FORMATTER);
	}

	/**
	 * Shift a datetime by seconds
	 * @param s Datetime (yyyy-MM-dd HH:mm:ss), a date alone is taken at midnight
	 * @param seconds Number of seconds
	 * @return Shifted datetime (yyyy-MM-dd HH:mm:ss)
	 * @throws IllegalArgumentException Not a datetime
	 */
	public static String shiftSeconds(String s, int seconds) {
		return localDateTime(s).plusSeconds(seconds).format(DATETIME_FORMATTER);
	}

	/**
	 * Number of days from a date to another (time parts ignored)
	 * @param d1 From date (or datetime)
	 * @param d2 To date (or datetime)
	 * @return d2 - d1 in days
	 * @throws IllegalArgumentException Not a date
	 */
	public static int diffDate(String d1, String d2) {
		if (isEmpty(d1) || isEmpty(d2)) return 0; // an open end (a running activity) counts nothing
		return (int)ChronoUnit.DAYS.between(localDate(d1), localDate(d2));
	}

	/**
	 * Number of seconds from a datetime to another
	 * @param d1 From datetime (a date alone is taken at midnight)
	 * @param d2 To datetime
	 * @return d2 - d1 in seconds
	 * @throws IllegalArgumentException Not a datetime
	 */
	public static long diffDatetime(String d1, String d2) {
		if (isEmpty(d1) || isEmpty(d2)) return 0; // an open end (no deadline, still running) counts nothing
		ZoneId z = ZoneId.systemDefault();
		return ChronoUnit.SECONDS.between(localDateTime(d1).atZone(z), localDateTime(d2).atZone(z));
	}

	/**
	 * Number of months from a date to another (days ignored)
	 * @param d1 From date (or datetime)
	 * @param d2 To date (or datetime)
	 * @return d2 - d1 in calendar months
	 * @throws IllegalArgumentException Not a date
	 */
	public static int diffMonth(String d1, String d2) {
		LocalDate a = localDate(d1), b = localDate(d2);
		return (b.getYear() - a.getYear()) * 12 + b.getMonthValue() - a.getMonthValue();
	}

	/**
	 * Number of weeks (starting on Monday) from a date to another
	 * @param d1 From date (or datetime)
	 * @param d2 To date (or datetime)
	 * @return d2 - d1 in calendar weeks
	 * @throws IllegalArgumentException Not a date
	 */
	public static int diffWeek(String d1, String d2) {
		LocalDate a = localDate(d1), b = localDate(d2);
		a = a.minusDays(a.getDayOfWeek().getValue() - 1);
		b = b.minusDays(b.getDayOfWeek().getValue() - 1);
		return (int)(ChronoUnit.DAYS.between(a, b) / 7);
	}

	/**
	 * Compare two dates or datetimes (a date alone is taken at midnight)
	 * @param d1 First date
	 * @param d2 Second date
	 * @return -1, 0 or 1 when d1 is before, equal or after d2
	 * @throws IllegalArgumentException Not a date
	 */
	public static int compareDate(String d1, String d2) {
		return Integer.signum(localDateTime(d1).compareTo(localDateTime(d2)));
	}

	/**
	 * Calendar field of a date (weeks starting on Monday)
	 * @param s Date (or datetime)
	 * @param field Calendar field (e.g. {@link Calendar#DAY_OF_WEEK})
	 * @return Field value
	 * @throws IllegalArgumentException Not a date
	 */
	public static int getCalendarField(String s, int field) {
		Calendar c = Calendar.getInstance();
		c.setFirstDayOfWeek(Calendar.MONDAY);
		c.setTime(Date.from(localDate(s).atStartOfDay(ZoneId.systemDefault()).toInstant()));
		return c.get(field);
	}

	/**
	 * Convert a UTC datetime to the local time zone
	 * @param s UTC datetime (yyyy-MM-dd HH:mm:ss)
	 * @return Local datetime (yyyy-MM-dd HH:mm:ss)
	 * @throws IllegalArgumentException Not a datetime
	 */
	public static String convertDateUTC2Local(String s) {
		return localDateTime(s).atZone(ZoneId.of("UTC")).withZoneSameInstant(ZoneId.systemDefault()).format(DATETIME_FORMATTER);
	}

	/**
	 * Date of an RFC 3339 (ISO 8601) text, e.g. 2003-12-13T18:30:02Z, 2003-12-13T18:30:02.25+01:00 or 2003-12-13
	 * @param s Text
	 * @return Date, null if empty or not a date
	 */
	public static Date fromRFC3339(String s) {
		if (isEmpty(s)) return null;
		try {
			if (s.length() == 10) return fromDate(s);
			return Date.from(OffsetDateTime.parse(s.trim().replace(' ', 'T')).toInstant());
		} catch (DateTimeParseException e) {
			return null;
		}
	}

	/**
	 * Date of an RFC 822 text, e.g. Sat, 07 Sep 2002 00:00:01 GMT
	 * @param s Text
	 * @return Date, null if empty or not a date
	 */
	public static Date fromRFC822(String s) {
		if (isEmpty(s)) return null;
		try {
			return Date.from(ZonedDateTime.parse(s.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant());
		} catch (DateTimeParseException e) {
			try { return new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US).parse(s.trim()); }
			catch (ParseException e2) { return null; }
		}
	}

	/**
	 * RFC 822 text of a date (GMT)
	 * @param d Date
	 * @return Text, e.g. Sat, 07 Sep 2002 00:00:01 GMT, null for null
	 */
	public static String toRFC822(Date d) {
		if (d == null) return null;
		SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(d);
	}

	/**
	 * Human readable datetime, e.g. Thursday, December 17, 2026, 10:05 AM
	 * @param d Date
	 * @param lang Language code
	 * @return Text
	 */
	public static String getHumanReadableDatetime(Date d, String lang) {
		return DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT, getLocale(lang)).format(d);
	}

	/**
	 * Duration as hours, minutes and seconds
	 * @param seconds Duration in seconds
	 * @return Duration (HH:mm:ss, hours may exceed 24)
	 */
	public static String toTime(long seconds) {
		long s = Math.abs(seconds);
		return (seconds < 0 ? "-" : "") + String.format("%02d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
	}

	/**
	 * Duration with milliseconds
	 * @param millis Duration in milliseconds
	 * @return Duration (HH:mm:ss.SSS)
	 */
	public static String toTimeMillis(long millis) {
		long m = Math.abs(millis);
		return (millis < 0 ? "-" : "") + toTime(m / 1000) + String.format(".%03d", m % 1000);
	}

	// ------------------------------------------------------------------------
	// Service and display formats
	// ------------------------------------------------------------------------

	/** Java pattern of an application date format (YYYY, MM, DD tokens), service pattern if empty */
	private static String datePattern(String format) {
		if (isEmpty(format)) return DATE_PATTERN;
		return format.replace("YYYY", "yyyy").replace("DD", "dd");
	}

	/** Strict parser of a pattern */
	private static SimpleDateFormat strict(String pattern) {
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		f.setLenient(false);
		return f;
	}

	/**
	 * Service date of a displayed date
	 * @param s Displayed date
	 * @param format Application date format (e.g. DD/MM/YYYY)
	 * @return Date (yyyy-MM-dd), or the value unchanged if it is not a date in that format
	 */
	public static String toServiceDate(String s, String format) {
		if (isEmpty(s)) return s;
		try { return getDateFormat().format(strict(datePattern(format)).parse(s.trim())); }
		catch (ParseException e) { return s; }
	}

	/**
	 * Displayed date of a service date
	 * @param s Date (yyyy-MM-dd), a datetime is cut to its date
	 * @param format Application date format (e.g. DD/MM/YYYY)
	 * @return Displayed date, or the value unchanged if it is not a service date
	 */
	public static String toFormattedDate(String s, String format) {
		if (isEmpty(s) || s.length() < 10) return s;
		try { return new SimpleDateFormat(datePattern(format)).format(strict(DATE_PATTERN).parse(s.substring(0, 10))); }
		catch (ParseException e) { return s; }
	}

	/**
	 * Service datetime of a displayed datetime (seconds may be left out)
	 * @param s Displayed datetime
	 * @param format Application date format (e.g. DD/MM/YYYY)
	 * @return Datetime (yyyy-MM-dd HH:mm:ss), or the value unchanged if it is not a datetime in that format
	 */
	public static String toServiceDatetime(String s, String format) {
		if (isEmpty(s)) return s;
		String p = datePattern(format);
		for (String t : new String[] { " HH:mm:ss", " HH:mm" }) {
			try { return getDatetimeFormat().format(strict(p + t).parse(s.trim())); }
			catch (ParseException e) { /* next pattern */ }
		}
		return s;
	}

	/**
	 * Displayed datetime of a service datetime
	 * @param s Datetime (yyyy-MM-dd HH:mm:ss)
	 * @param format Application date format (e.g. DD/MM/YYYY)
	 * @return Displayed datetime, or the value unchanged if it is not a service datetime
	 */
	public static String toFormattedDatetime(String s, String format) {
		if (isEmpty(s)) return s;
		try { return new SimpleDateFormat(datePattern(format) + " " + TIME_PATTERN).format(strict(DATETIME_PATTERN).parse(s)); }
		catch (ParseException e) { return s; }
	}

	/**
	 * Format a service datetime (same as {@link #toFormattedDatetime(String, String)})
	 * @param s Datetime (yyyy-MM-dd HH:mm:ss)
	 * @param format Application date format, or a Java date pattern; empty keeps the value
	 * @return Formatted datetime
	 */
	public static String dateTimeToFormat(String s, String format) {
		if (isEmpty(format)) return s;
		if (format.contains("H") || format.contains("m") || format.contains("s")) {
			try { return new SimpleDateFormat(datePattern(format)).format(strict(DATETIME_PATTERN).parse(s)); }
			catch (Exception e) { return s; }
		}
		return toFormattedDatetime(s, format);
	}

	/**
	 * Service time of a displayed time
	 * @param s Time (HH:mm or HH:mm:ss, one digit hours accepted)
	 * @return Time (HH:mm:ss), or the value unchanged if it is not a time
	 */
	public static String toServiceTime(String s) {
		if (isEmpty(s)) return s;
		for (String p : new String[] { TIME_PATTERN, "HH:mm" }) {
			try { return getTimeFormat().format(strict(p).parse(s.trim())); }
			catch (ParseException e) { /* next pattern */ }
		}
		return s;
	}

	/**
	 * Displayed time of a service time (the display format is the service one)
	 * @param s Time (HH:mm:ss)
	 * @return Displayed time
	 */
	public static String toFormattedTime(String s) { return s; }

	/**
	 * Service float of a displayed float: spaces and grouping separators are removed and the
	 * decimal separator of the language becomes a dot. A value without that separator keeps its
	 * dot as decimal point, so a service float is unchanged.
	 * @param s Displayed float
	 * @param lang Language code
	 * @return Service float
	 */
	public static String toServiceFloat(String s, String lang) {
		if (isEmpty(s)) return s;
		DecimalFormatSymbols sym = DecimalFormatSymbols.getInstance(getLocale(lang));
		char dec = sym.getDecimalSeparator();
		char grp = sym.getGroupingSeparator();
		String v = s.replaceAll("[\\s\\u00A0\\u202F]", "");
		if (dec != '.' && v.indexOf(dec) >= 0) {
			v = v.replace(".", "").replace(String.valueOf(grp), "").replace(dec, '.');
		} else if (grp != '.') {
			v = v.replace(String.valueOf(grp), "");
		}
		return v;
	}

	/**
	 * Displayed float of a service float (grouping and decimal separators of the language)
	 * @param s Service float
	 * @param integerPartMaxLength Integer part length (digits are never cut)
	 * @param fractionalPartRequiredLength Number of decimals (negative keeps the decimals of the value)
	 * @param lang Language code
	 * @return Displayed float, or the value unchanged if it is not a number
	 */
	public static String toFormattedFloat(String s, int integerPartMaxLength, int fractionalPartRequiredLength, String lang) {
		if (isEmpty(s)) return s;
		try {
			return toFormattedFloat(new BigDecimal(s.trim()), integerPartMaxLength, fractionalPartRequiredLength, lang);
		} catch (NumberFormatException e) {
			return s;
		}
	}

	/**
	 * Displayed float of a number
	 * @param d Number
	 * @param integerPartMaxLength Integer part length (digits are never cut)
	 * @param fractionalPartRequiredLength Number of decimals (negative keeps the decimals of the value)
	 * @param lang Language code
	 * @return Displayed float
	 */
	public static String toFormattedFloat(double d, int integerPartMaxLength, int fractionalPartRequiredLength, String lang) {
		return toFormattedFloat(BigDecimal.valueOf(d), integerPartMaxLength, fractionalPartRequiredLength, lang);
	}

	/**
	 * Displayed float of a decimal
	 * @param d Decimal
	 * @param integerPartMaxLength Integer part length (digits are never cut)
	 * @param fractionalPartRequiredLength Number of decimals (negative keeps the decimals of the value)
	 * @param lang Language code
	 * @return Displayed float, empty for null
	 */
	public static String toFormattedFloat(BigDecimal d, int integerPartMaxLength, int fractionalPartRequiredLength, String lang) {
		if (d == null) return "";
		DecimalFormat f = new DecimalFormat("#,##0", DecimalFormatSymbols.getInstance(getLocale(lang)));
		int frac = fractionalPartRequiredLength >= 0 ? fractionalPartRequiredLength : Math.max(d.stripTrailingZeros().scale(), 0);
		f.setMinimumFractionDigits(frac);
		f.setMaximumFractionDigits(frac);
		return f.format(d);
	}

	/**
	 * Service value of a displayed value of a field (dates, datetimes, times and floats are converted)
	 * @param f Field
	 * @param value Displayed value
	 * @param format Application date format
	 * @param lang Language code
	 * @return Service value
	 */
	public static String convertGuiToService(ObjectField f, String value, String format, String lang) {
		return convertGuiToService(f.getType(), f.getSize(), f.getFloatPrecision(), value, format, lang, f.getRendering());
	}

	/**
	 * Service value of a displayed value (dates, datetimes, times and floats are converted)
	 * @param type Field type (2/26 float, 4 date, 5 datetime, 6 time)
	 * @param size Field size
	 * @param precision Float precision
	 * @param value Displayed value
	 * @param format Application date format
	 * @param lang Language code
	 * @param rendering Field rendering (not used by these conversions)
	 * @return Service value, other types unchanged
	 */
	public static String convertGuiToService(int type, int size, int precision, String value, String format, String lang, String rendering) {
		if (isEmpty(value)) return value;
		switch (type) {
			case ObjectField.TYPE_DATE: return toServiceDate(value, format);
			case ObjectField.TYPE_DATETIME: return toServiceDatetime(value, format);
			case ObjectField.TYPE_TIME: return toServiceTime(value);
			case ObjectField.TYPE_FLOAT:
			case ObjectField.TYPE_BIGDECIMAL: return toServiceFloat(value, lang);
			default: return value;
		}
	}

	/**
	 * Displayed value of a service value of a field (dates and datetimes are formatted)
	 * @param f Field
	 * @param value Service value
	 * @param format Application date format
	 * @param lang Language code
	 * @return Displayed value, other types unchanged
	 */
	public static String convertServiceToGui(ObjectField f, String value, String format, String lang) {
		if (isEmpty(value)) return value;
		switch (f.getType()) {
			case ObjectField.TYPE_DATE: return toFormattedDate(value, format);
			case ObjectField.TYPE_DATETIME: return toFormattedDatetime(value, format);
			case ObjectField.TYPE_TIME: return toFormattedTime(value);
			default: return value;
		}
	}

	/** Regular expression of the displayed dates of an application format */
	private static String dateRegex(String format) {
		String p = isEmpty(format) ? "YYYY-MM-DD" : format;
		StringBuilder r = new StringBuilder();
		for (int i = 0; i < p.length(); ) {
			if (p.startsWith("YYYY", i)) { r.append("\\d{4}"); i += 4; }
			else if (p.startsWith("MM", i) || p.startsWith("DD", i)) { r.append("\\d{1,2}"); i += 2; }
			else { r.append(Pattern.quote(String.valueOf(p.charAt(i)))); i++; }
		}
		return r.toString();
	}

	/** Replace each match of a regular expression by its conversion */
	private static String convertAll(String filter, String regex, UnaryOperator<String> c) {
		return Pattern.compile(regex).matcher(filter).replaceAll(m -> Matcher.quoteReplacement(c.apply(m.group())));
	}

	/**
	 * Service filter of a displayed filter: the dates (and datetimes) found in a date filter are
	 * converted, operators and ranges are kept; '*' wildcards become '%' when requested
	 * @param f Field
	 * @param filter Displayed filter
	 * @param format Application date format
	 * @param lang Language code
	 * @param convertWildcards Convert the wildcards
	 * @return Service filter
	 */
	public static String convertFilterToService(ObjectField f, String filter, String format, String lang, boolean convertWildcards) {
		if (isEmpty(filter)) return filter;
		String r = filter;
		if (f.getType() == ObjectField.TYPE_DATE || f.getType() == ObjectField.TYPE_DATETIME)
			r = convertAll(r, dateRegex(format) + "(\\s+\\d{1,2}:\\d{2}(:\\d{2})?)?",
				s -> s.indexOf(':') > 0 ? toServiceDatetime(s, format) : toServiceDate(s, format));
		if (convertWildcards) r = r.replace('*', '%');
		return r;
	}

	/**
	 * Displayed filter of a service filter: the service dates (and datetimes) found in a date
	 * filter are formatted, operators and ranges are kept; '%' wildcards become '*' when requested
	 * @param f Field
	 * @param filter Service filter
	 * @param format Application date format
	 * @param lang Language code
	 * @param convertWildcards Convert the wildcards
	 * @return Displayed filter
	 */
	public static String convertServiceToFilter(ObjectField f, String filter, String format, String lang, boolean convertWildcards) {
		if (isEmpty(filter)) return filter;
		String r = filter;
		if (f.getType() == ObjectField.TYPE_DATE || f.getType() == ObjectField.TYPE_DATETIME)
			r = convertAll(r, "\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?",
				s -> s.length() > 10 ? toFormattedDatetime(s, format) : toFormattedDate(s, format));
		if (convertWildcards) r = r.replace('%', '*');
		return r;
	}

	// ------------------------------------------------------------------------
	// Fields
	// ------------------------------------------------------------------------

	/**
	 * Is the internal row ID field
	 * @param name Field name
	 * @return true for row_id
	 */
	public static boolean isInternalRowIdField(String name) { return "row_id".equals(name); }

	/**
	 * Is a timestamp field (created and updated dates and users)
	 * @param name Field name
	 * @return true for created_dt, created_by, updated_dt and updated_by
	 */
	public static boolean isTimestampField(String name) {
		return "created_dt".equals(name) || "created_by".equals(name) || "updated_dt".equals(name) || "updated_by".equals(name);
	}

	/**
	 * Is a technical field (row ID or timestamp field)
	 * @param name Field name
	 * @return true for row_id, created_dt, created_by, updated_dt and updated_by
	 */
	public static boolean isTechnicalField(String name) { return isInternalRowIdField(name) || isTimestampField(name); }

	/**
	 * Field of a list by input name
	 * @param fields Fields
	 * @param input Input name
	 * @return Field, null if not found
	 */
	public static ObjectField getFieldFromInput(List<ObjectField> fields, String input) {
		for (int i = 0; fields != null && input != null && i < fields.size(); i++)
			if (input.equals(fields.get(i).getInput())) return fields.get(i);
		return null;
	}

	/**
	 * Field of a list by full input name
	 * @param fields Fields
	 * @param input Full input name
	 * @return Field, null if not found
	 */
	public static ObjectField getFieldFromFullInput(List<ObjectField> fields, String input) {
		for (int i = 0; fields != null && input != null && i < fields.size(); i++)
			if (input.equals(fields.get(i).getFullInput())) return fields.get(i);
		return null;
	}

	/**
	 * Full text index tool
	 * @return Index tool
	 */
	public static IndexTool getIndexTool() { return new IndexSQLTool(); }

	// ------------------------------------------------------------------------
	// Colors
	// ------------------------------------------------------------------------

	/**
	 * Color of a palette position
	 * @param i Position (cycles on the palette)
	 * @return HEX color code (#RRGGBB)
	 */
	public static String getColor(int i) { return COLORS[Math.floorMod(i, COLORS.length)]; }

	/**
	 * Color of a label (always the same for a label)
	 * @param label Label
	 * @return HEX color code (#RRGGBB)
	 */
	public static String getColor(String label) { return getColor(label == null ? 0 : label.hashCode()); }

	/**
	 * Color of a HEX code
	 * @param c HEX color code (#RRGGBB)
	 * @return Color, null if empty or not a color
	 */
	public static Color toColor(String c) {
		if (isEmpty(c)) return null;
		try { return Color.decode(c.startsWith("#") ? c : "#" + c); } catch (NumberFormatException e) { return null; }
	}

	// ------------------------------------------------------------------------
	// Random values
	// ------------------------------------------------------------------------

	/**
	 * Random alphanumeric string
	 * @param len Length
	 * @return String
	 */
	public static String randomString(int len) { return randomString(len, false); }

	/**
	 * Random alphanumeric string
	 * @param len Length
	 * @param secure Use a cryptographically strong generator
	 * @return String
	 */
	public static String randomString(int len, boolean secure) {
		Random r = secure ? SECURE_RANDOM : RANDOM;
		StringBuilder b = new StringBuilder(Math.max(len, 0));
		for (int i = 0; i < len; i++) b.append(ALPHANUM.charAt(r.nextInt(ALPHANUM.length())));
		return b.toString();
	}

	/**
	 * Random string of digits
	 * @param len Number of digits
	 * @return String
	 */
	public static String randomNumber(int len) {
		StringBuilder b = new StringBuilder(Math.max(len, 0));
		for (int i = 0; i < len; i++) b.append((char)('0' + RANDOM.nextInt(10)));
		return b.toString();
	}

	/**
	 * Random integer
	 * @param min Minimum (included)
	 * @param max Maximum (included)
	 * @return Integer
	 */
	public static int randomInt(int min, int max) { return min + RANDOM.nextInt(max - min + 1); }

	/** Random boolean */
	public static boolean randomBool() { return RANDOM.nextBoolean(); }

	/** Random boolean value ("1" or "0") */
	public static String randomBoolean() { return randomBool() ? "1" : "0"; }

	/**
	 * Random date
	 * @param fromYear First year
	 * @return Date (yyyy-MM-dd) between January 1st of the year and today
	 */
	public static String randomDate(int fromYear) {
		LocalDate from = LocalDate.of(fromYear, 1, 1);
		long days = Math.max(ChronoUnit.DAYS.between(from, LocalDate.now()), 0);
		return from.plusDays((long)(RANDOM.nextDouble() * (days + 1))).format(DATE_FORMATTER);
	}

	/**
	 * Random datetime
	 * @param fromYear First year
	 * @return Datetime (yyyy-MM-dd HH:mm:ss) between January 1st of the year and today
	 */
	public static String randomDateTime(int fromYear) {
		return randomDate(fromYear) + " " + String.format("%02d:%02d:%02d", RANDOM.nextInt(24), RANDOM.nextInt(60), RANDOM.nextInt(60));
	}

	// ------------------------------------------------------------------------
	// Streams, files and bytes
	// ------------------------------------------------------------------------

	/** Platform charset */
	private static Charset platformCharset() {
		try { return Charset.forName(Globals.getPlatformEncoding()); } catch (Exception e) { return Charset.defaultCharset(); }
	}

	/** Charset by name, platform charset if empty or unknown */
	private static Charset charset(String encoding) {
		try { return isEmpty(encoding) ? platformCharset() : Charset.forName(encoding); } catch (Exception e) { return platformCharset(); }
	}

	/**
	 * Bytes of a text (platform encoding)
	 * @param s Text
	 * @return Bytes, null for null
	 */
	public static byte[] toByteArray(String s) { return s == null ? null : s.getBytes(platformCharset()); }

	/**
	 * Bytes of a value (see {@link #getBytes(Object)})
	 * @param o Value
	 * @return Bytes, null for null
	 */
	public static byte[] toByteArray(Object o) { return o == null ? null : getBytes(o); }

	/**
	 * Text of bytes (platform encoding)
	 * @param b Bytes
	 * @return Text, null for null
	 */
	public static String toString(byte[] b) { return b == null ? null : new String(b, platformCharset()); }

	/**
	 * Text of a value: bytes in platform encoding, other values as text
	 * @param o Value
	 * @return Text, null for null
	 */
	public static String toString(Object o) { return o == null ? null : o instanceof byte[] ? toString((byte[])o) : o.toString(); }

	/**
	 * Stream of a text (platform encoding)
	 * @param s Text (null means empty)
	 * @return Input stream
	 */
	public static InputStream toInputStream(String s) { return new ByteArrayInputStream(s == null ? new byte[0] : s.getBytes(platformCharset())); }

	/**
	 * Bytes of a value: bytes as is, text in platform encoding, stream read to its end, other values as text
	 * @param o Value
	 * @return Bytes, empty for null
	 */
	public static byte[] getBytes(Object o) { return getBytes(o, null); }

	/**
	 * Bytes of a value: bytes as is, text in the given encoding, stream read to its end, other values as text
	 * @param o Value
	 * @param encoding Text encoding (platform encoding if empty)
	 * @return Bytes, empty for null
	 */
	public static byte[] getBytes(Object o, String encoding) {
		if (o == null) return new byte[0];
		if (o instanceof byte[]) return (byte[])o;
		if (o instanceof InputStream) {
			try { return getBytes((InputStream)o); } catch (IOException e) { throw new IllegalStateException(e); }
		}
		return o.toString().getBytes(charset(encoding));
	}

	/**
	 * Read a stream to its end (the stream is closed)
	 * @param in Stream
	 * @return Bytes
	 * @throws IOException Read error
	 */
	public static byte[] getBytes(InputStream in) throws IOException { return readStreamToByteArray(in); }

	/**
	 * Read a stream to its end, limited in size (the stream is closed)
	 * @param in Stream
	 * @param limit Size limit in MB, 0 for no limit
	 * @return Bytes
	 * @throws com.lanvono.util.exceptions.FileSizeException Size over the limit
	 */
	public static byte[] getBytes(InputStream in, long limit) throws com.lanvono.util.exceptions.FileSizeException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		FileTool.writeFile(in, out, limit);
		return out.toByteArray();
	}

	/**
	 * Read a stream to its end (the stream is closed)
	 * @param in Stream
	 * @return Bytes, null for a null stream
	 * @throws IOException Read error
	 */
	public static byte[] readStreamToByteArray(InputStream in) throws IOException {
		if (in == null) return null;
		try (InputStream i = in) {
			return IOUtils.toByteArray(i);
		}
	}

	/**
	 * Read a text stream to its end (the stream is closed)
	 * @param in Stream
	 * @param encoding Encoding (platform encoding if empty)
	 * @return Text, null for a null stream
	 * @throws IOException Read error
	 */
	public static String readStream(InputStream in, String encoding) throws IOException {
		byte[] b = readStreamToByteArray(in);
		return b == null ? null : new String(b, charset(encoding));
	}

	/**
	 * Static resource stream: static web content of the class path (<code>META-INF/resources/</code>),
	 * class path resource, or file of the web application root (the folder holding the
	 * <code>WEB-INF</code> these classes are loaded from)
	 * @param path Relative path (e.g. images/png.png)
	 * @return Stream, null if not found
	 */
	public static InputStream getStaticResourceAsStream(String path) {
		String p = path.startsWith("/") ? path.substring(1) : path;
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if (cl == null) cl = Tool.class.getClassLoader();
		InputStream in = cl.getResourceAsStream(STATIC_ROOT + p);
		if (in == null) in = cl.getResourceAsStream(p);
		if (in == null) {
			try {
				String loc = new File(Tool.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getAbsolutePath().replace('\\', '/');
				int i = loc.indexOf("/WEB-INF/");
				File f = i < 0 ? null : new File(loc.substring(0, i), p);
				// The file must stay under the web application root
				if (f != null && f.isFile() && f.getCanonicalPath().startsWith(new File(loc.substring(0, i)).getCanonicalPath() + File.separator))
					in = new FileInputStream(f);
			} catch (Exception e) {
				// No web application root
			}
		}
		return in;
	}

	/**
	 * Read a static resource (see {@link #getStaticResourceAsStream(String)})
	 * @param path Relative path (e.g. images/png.png)
	 * @return Bytes
	 * @throws IOException Resource not found or read error
	 */
	public static byte[] readStaticResource(String path) throws IOException {
		InputStream in = getStaticResourceAsStream(path);
		if (in == null) throw new java.io.FileNotFoundException("Static resource " + path);
		return readStreamToByteArray(in);
	}

	/**
	 * Check a directory, created if missing
	 * @param dir Directory, relative to the parent unless absolute
	 * @param parent Parent directory
	 * @return Absolute path of the directory
	 */
	public static String checkDir(String dir, String parent) {
		File f = new File(dir);
		if (!f.isAbsolute() && parent != null) f = new File(parent, dir);
		if (!f.exists()) f.mkdirs();
		return f.getAbsolutePath();
	}

	/**
	 * Copy a file
	 * @param in Source file
	 * @param out Target file
	 * @param permitOverwrite Overwrite an existing target
	 * @throws IOException Copy error
	 */
	public static void copyFile(File in, File out, boolean permitOverwrite) throws IOException {
		FileTool.copyFile(in, out, permitOverwrite);
	}

	// ------------------------------------------------------------------------
	// Serialization
	// ------------------------------------------------------------------------

	/**
	 * Serialize an object
	 * @param o Object
	 * @return Bytes, null on error (logged)
	 */
	public static byte[] objectToBytes(Serializable o) {
		try {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			writeObject(o, b);
			return b.toByteArray();
		} catch (Exception e) {
			AppLog.error(Tool.class, "objectToBytes", "Serialization error", e, null);
			return null;
		}
	}

	/**
	 * Deserialize an object
	 * @param b Bytes
	 * @return Object, null on error (logged)
	 */
	public static Object bytesToObject(byte[] b) {
		try {
			return readObject(new ByteArrayInputStream(b));
		} catch (Exception e) {
			AppLog.error(Tool.class, "bytesToObject", "Deserialization error", e, null);
			return null;
		}
	}

	/**
	 * Serialize an object into a file
	 * @param o Object
	 * @param file File
	 * @throws IOException Write error
	 */
	public static void objectToFile(Object o, File file) throws IOException {
		writeObject(o, new FileOutputStream(file));
	}

	/**
	 * Deserialize an object from a file
	 * @param file File
	 * @return Object
	 * @throws IOException Read error
	 * @throws ClassNotFoundException Unknown class
	 */
	public static Object fileToObject(File file) throws IOException, ClassNotFoundException {
		try (FileInputStream in = new FileInputStream(file)) {
			return readObject(in);
		}
	}

	/**
	 * Deep copy by serialization
	 * @param o Object (serializable)
	 * @return Copy, null on error (logged)
	 */
	public static Object clone(Object o) {
		if (o == null) return null;
		try {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			writeObject(o, b);
			return readObject(new ByteArrayInputStream(b.toByteArray()));
		} catch (Exception e) {
			AppLog.error(Tool.class, "clone", "Clone error", e, null);
			return null;
		}
	}

	private static void writeObject(Object o, OutputStream out) throws IOException {
		try (ObjectOutputStream s = new ObjectOutputStream(out)) {
			s.writeObject(o);
		}
	}

	private static Object readObject(InputStream in) throws IOException, ClassNotFoundException {
		try (ObjectInputStream s = new ObjectInputStream(in)) {
			return s.readObject();
		}
	}

	// ------------------------------------------------------------------------
	// URLs
	// ------------------------------------------------------------------------

	/**
	 * Decode the query parameters of an URL
	 * @param url URL (the parameters follow the '?', or the whole text without '?')
	 * @param encoding Encoding of the parameters (platform encoding if empty)
	 * @return Parameters in their order (a repeated name keeps its last value)
	 */
	public static Map<String, String> decodeUrlParams(String url, String encoding) {
		Map<String, String> m = new java.util.LinkedHashMap<String, String>();
		if (isEmpty(url)) return m;
		int q = url.indexOf('?');
		String query = q >= 0 ? url.substring(q + 1) : url.contains("=") ? url : "";
		int h = query.indexOf('#');
		if (h >= 0) query = query.substring(0, h);
		Charset cs = charset(encoding);
		for (String p : query.split("&")) {
			if (p.isEmpty()) continue;
			int i = p.indexOf('=');
			String k = i >= 0 ? p.substring(0, i) : p;
			String v = i >= 0 ? p.substring(i + 1) : "";
			m.put(java.net.URLDecoder.decode(k, cs), java.net.URLDecoder.decode(v, cs));
		}
		return m;
	}

	/**
	 * Read an URL (GET)
	 * @param url URL
	 * @return Response text (platform encoding)
	 * @throws IOException Connection error or HTTP status 400 or more
	 */
	public static String readUrl(String url) throws IOException { return readUrl(url, null, null, null, null, null); }

	/**
	 * Post parameters to an URL
	 * @param url URL
	 * @param params Form parameters
	 * @return Response text (platform encoding)
	 * @throws IOException Connection error or HTTP status 400 or more
	 */
	public static String readUrl(String url, Map<String, ?> params) throws IOException { return readUrl(url, null, null, params, null, null); }

	/**
	 * Read an URL: GET, or POST of form parameters
	 * @param url URL
	 * @param user Basic authentication user (optional)
	 * @param password Basic authentication password
	 * @param params Form parameters (optional, POST if given)
	 * @param headers Request headers as "Name: value" (optional)
	 * @return Response text (platform encoding)
	 * @throws IOException Connection error or HTTP status 400 or more
	 */
	public static String readUrl(String url, String user, String password, Map<String, ?> params, String... headers) throws IOException {
		return readUrl(url, user, password, params, headerMap(headers), null);
	}

	/**
	 * Read an URL: GET, or POST of form parameters
	 * @param url URL
	 * @param user Basic authentication user (optional)
	 * @param password Basic authentication password
	 * @param params Form parameters (optional, POST if given)
	 * @param headers Request headers (optional)
	 * @param encoding Encoding of the parameters and of the response (platform encoding if empty)
	 * @return Response text
	 * @throws IOException Connection error or HTTP status 400 or more
	 */
	public static String readUrl(String url, String user, String password, Map<String, ?> params, Map<String, String> headers, String encoding) throws IOException {
		return new String(readUrlAsByteArray(url, user, password, params, headers, encoding), charset(encoding));
	}

	/**
	 * Call an URL with a method and a body
	 * @param url URL
	 * @param user Basic authentication user (optional)
	 * @param password Basic authentication password
	 * @param method HTTP method (GET if empty)
	 * @param body Request body (optional)
	 * @param headers Request headers as "Name: value" (optional)
	 * @param encoding Encoding of the body and of the response (platform encoding if empty)
	 * @return Response text
	 * @throws IOException Connection error or HTTP status 400 or more
	 */
	public static String readUrl(String url, String user, String password, String method, String body, String[] headers, String encoding) throws IOException {
		byte[] data = body == null ? null : body.getBytes(charset(encoding));
		return new String(call(url, user, password, isEmpty(method) ? (data == null ? "GET" : "POST") : method, data, headerMap(headers), false), charset(encoding));
	}

	/**
	 * Read an URL as bytes (GET)
	 * @param url URL
	 * @return Response
	 * @throws IOException Connection error or HTTP status 400 or more
	 */
	public static byte[] readUrlAsByteArray(String url) throws IOException { return readUrlAsByteArray(url, false); }

	/**
	 * Read an URL as bytes (GET)
	 * @param url URL
	 * @param followRedirects Also follow the redirections that change protocol (http to https)
	 * @return Response
	 * @throws IOException Connection error or HTTP status 400 or more
	 */
	public static byte[] readUrlAsByteArray(String url, boolean followRedirects) throws IOException {
		return call(url, null, null, "GET", null, null, followRedirects);
	}

	/**
	 * Read an URL as bytes: GET, or POST of form parameters
	 * @param url URL
	 * @param user Basic authentication user (optional)
	 * @param password Basic authentication password
	 * @param params Form parameters (optional, POST if given)
	 * @param headers Request headers (optional)
	 * @param encoding Encoding of the parameters (platform encoding if empty or not a charset, e.g. "binary")
	 * @return Response
	 * @throws IOException Connection error or HTTP status 400 or more
	 */
	public static byte[] readUrlAsByteArray(String url, String user, String password, Map<String, ?> params, Map<String, String> headers, String encoding) throws IOException {
		byte[] data = null;
		Map<String, String> h = headers;
		if (params != null) {
			Charset cs = charset(encoding);
			StringBuilder b = new StringBuilder();
			for (Map.Entry<String, ?> e : params.entrySet()) {
				if (b.length() > 0) b.append('&');
				b.append(URLEncoder.encode(e.getKey(), cs)).append('=')
					.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue().toString(), cs));
			}
			data = b.toString().getBytes(cs);
			h = new java.util.LinkedHashMap<String, String>();
			h.put("Content-Type", "application/x-www-form-urlencoded; charset=" + cs.name());
			if (headers != null) h.putAll(headers);
		}
		return call(url, user, password, data == null ? "GET" : "POST", data, h, false);
	}

	/** Headers "Name: value" as a map */
	private static Map<String, String> headerMap(String[] headers) {
		if (headers == null) return null;
		Map<String, String> h = new java.util.LinkedHashMap<String, String>();
		for (String s : headers) {
			if (s == null) continue;
			int i = s.indexOf(':');
			if (i > 0) h.put(s.substring(0, i).trim(), s.substring(i + 1).trim());
		}
		return h;
	}

	/** HTTP call */
	private static byte[] call(String url, String user, String password, String method, byte[] data, Map<String, String> headers, boolean followRedirects) throws IOException {
		String u = url;
		for (int redirects = 0; ; redirects++) {
			HttpURLConnection c = (HttpURLConnection)new URL(u).openConnection();
			try {
				c.setRequestMethod(method);
				if (!isEmpty(user)) c.setRequestProperty("Authorization", HTTPTool.getBasicAuthString(user, password));
				if (headers != null)
					for (Map.Entry<String, String> e : headers.entrySet()) c.setRequestProperty(e.getKey(), e.getValue());
				if (data != null) {
					c.setDoOutput(true);
					try (OutputStream out = c.getOutputStream()) { out.write(data); }
				}
				int status = c.getResponseCode();
				String location = c.getHeaderField("Location");
				if (followRedirects && status >= 300 && status < 400 && location != null && redirects < 5) {
					u = new URL(new URL(u), location).toString();
					continue;
				}
				if (status >= 400) {
					String err = c.getErrorStream() != null ? new String(readStreamToByteArray(c.getErrorStream()), platformCharset()) : "";
					throw new IOException("HTTP " + status + " on " + url + (err.isEmpty() ? "" : ": " + err));
				}
				byte[] b = readStreamToByteArray(c.getInputStream());
				return b == null ? new byte[0] : b;
			} finally {
				c.disconnect();
			}
		}
	}
}
