/*
 * Pins down the static Tool helpers. They escape text for HTML, XML, JavaScript and SQL, parse
 * numbers and booleans with defaults, and convert dates and numbers between display and service
 * forms. The tests also cover date arithmetic and text lookup with parameters.
 */
package com.lanvono.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

/**
 * Rules of the static tools that callers rely on
 */
public class ToolTest {

	@Test
	public void escaping() {
		// HTML escaping writes a single quote as &#39; while XML uses &apos;; each of the four
		// escapers turns null into an empty string.
		assertEquals("&lt;a href=&quot;x&quot;&gt;R&amp;D &#39;s&#39;&lt;/a&gt;", Tool.toHTML("<a href=\"x\">R&D 's'</a>"));
		assertEquals("&lt;t a=&quot;1&quot;&gt;&amp;&apos;", Tool.toXML("<t a=\"1\">&'"));
		// JavaScript escaping puts a backslash before quotes and backslashes and writes a newline
		// as \n.
		assertEquals("it\\'s \\\"a\\\"\\n\\\\", Tool.toJS("it's \"a\"\n\\"));
		assertEquals("O''Brien", Tool.toSQL("O'Brien"));
		assertEquals("", Tool.toHTML(null) + Tool.toJS(null) + Tool.toSQL(null) + Tool.toXML(null));
	}

	@Test
	public void parsingWithDefaults() {
		assertEquals(12, Tool.parseInt(" 12 ", 0));
		// A value that is not a whole number gives the default rather than a rounded value, and so
		// does an empty string.
		assertEquals(5, Tool.parseInt("1.5", 5));
		assertEquals(Integer.MAX_VALUE, Tool.parseInt("", Integer.MAX_VALUE));
		assertEquals(7L, Tool.parseLong((Object)null, 7L));
		assertEquals(2.5, Tool.parseDouble("x", 2.5));
		// parseDecimal keeps the written scale, so the result equals 1.20 but would not equal 1.2
		// under BigDecimal.equals; an empty string parses as zero.
		assertEquals(BigDecimal.ZERO, Tool.parseDecimal(""));
		assertEquals(new BigDecimal("1.20"), Tool.parseDecimal("1.20"));
		// Strict booleans accept true/false and 1/0 only, flags also the other words
		assertTrue(Tool.parseBoolean("1", false));
		assertTrue(Tool.parseBoolean("yes", true) && !Tool.parseBoolean("yes", false));
		assertFalse(Tool.parseFlag("no", true));
		assertTrue(Tool.parseBoolean((Object)"on", false, true));
	}

	@Test
	public void trueAndFalseWords() {
		// Case and surrounding spaces are ignored, so YES and " y " both count as true.
		for (String s : new String[] { "1", "true", "YES", " y ", "on" }) {
			assertTrue(Tool.isTrue(s), s);
			assertFalse(Tool.isFalse(s), s);
		}
		for (String s : new String[] { "0", "False", "no", "N", "off" }) {
			assertTrue(Tool.isFalse(s), s);
			assertFalse(Tool.isTrue(s), s);
		}
		// Neither true nor false
		assertFalse(Tool.isTrue(null) || Tool.isFalse(null) || Tool.isTrue("maybe") || Tool.isFalse(""));
	}

	@Test
	public void serviceAndDisplayFormats() {
		// Service dates are year-month-day; the format string gives the display order of the
		// input.
		assertEquals("2020-12-31", Tool.toServiceDate("31/12/2020", "DD/MM/YYYY"));
		// February has no 31st, so the input is given back as it was rather than rolled over.
		assertEquals("31/02/2020", Tool.toServiceDate("31/02/2020", "DD/MM/YYYY")); // not a date: unchanged
		assertEquals("12/31/2020", Tool.toFormattedDate("2020-12-31", "MM/DD/YYYY"));
		// Missing seconds are added as 00.
		assertEquals("2020-12-31 08:05:00", Tool.toServiceDatetime("31/12/2020 08:05", "DD/MM/YYYY"));
		assertEquals("31/12/2020 08:05:09", Tool.toFormattedDatetime("2020-12-31 08:05:09", "DD/MM/YYYY"));
		// A one-digit hour is padded to two digits.
		assertEquals("08:05:00", Tool.toServiceTime("8:05"));
		// A French float becomes a service float, and a service float is kept
		assertEquals("1234.5", Tool.toServiceFloat("1 234,5", "FRA"));
		assertEquals("1234.5", Tool.toServiceFloat("1234.5", "FRA"));
		// ENU formatting with two decimals inserts a thousands comma and pads the result to
		// 1,234.50.
		assertEquals("1,234.50", Tool.toFormattedFloat("1234.5", 10, 2, "ENU"));

		ObjectField f = new ObjectField(ObjectField.TYPE_DATE);
		// A filter keeps its comparison operator, and only the date part is converted, in both
		// directions.
		assertEquals(">=2020-12-31", Tool.convertFilterToService(f, ">=31/12/2020", "DD/MM/YYYY", "FRA", true));
		assertEquals("<31/12/2020", Tool.convertServiceToFilter(f, "<2020-12-31", "DD/MM/YYYY", "FRA", true));
		f.setType(ObjectField.TYPE_STRING);
		// For strings, the last flag decides whether the * wildcard becomes the SQL %.
		assertEquals("ab%", Tool.convertFilterToService(f, "ab*", null, "FRA", true));
		assertEquals("ab*", Tool.convertFilterToService(f, "ab*", null, "FRA", false));
	}

	@Test
	public void shiftsAndDifferences() {
		assertEquals("2021-03-01", Tool.shiftDays("2021-02-28", 1));
		// Adding a month to the 31st clamps to the last day of the target month, here the 29th of
		// a leap year.
		assertEquals("2020-02-29", Tool.shiftMonths("2020-01-31", 1)); // last day of the shorter month
		// Twenty seconds from ten seconds before midnight crosses both the day and the year.
		assertEquals("2021-01-01 00:00:10", Tool.shiftSeconds("2020-12-31 23:59:50", 20));
		assertEquals("2020-03-01 10:00:00", Tool.shiftDays("2020-02-29 10:00:00", 1)); // datetime stays datetime
		// The time of day is ignored, and a first date later than the second gives a negative
		// difference, here -2 days.
		assertEquals(-2, Tool.diffDate("2021-01-03 23:00:00", "2021-01-01"));
		// diffDatetime counts seconds, so one minute thirty gives 90.
		assertEquals(90, Tool.diffDatetime("2021-01-01 00:00:00", "2021-01-01 00:01:30"));
		// The month difference counts calendar months, here 13, even though the day of the month
		// goes from 31 to 1.
		assertEquals(13, Tool.diffMonth("2020-01-31", "2021-02-01"));
		assertEquals(1, Tool.diffWeek("2021-01-03", "2021-01-04")); // Sunday to Monday
		assertTrue(Tool.compareDate("2021-01-01", "2020-12-31 23:59:59") > 0);
		// A date equals the same day at midnight and is later than any time of the previous day.
		assertEquals(0, Tool.compareDate("2021-01-01", "2021-01-01 00:00:00"));
		// Only service dates are accepted; a display date throws instead of giving a value.
		assertThrows(IllegalArgumentException.class, () -> Tool.diffDate("01/01/2021", "2021-01-01"));
	}

	@Test
	public void validDatesAndTimes() {
		assertTrue(Tool.isDate("2020-02-29") && Tool.isDatetime("2020-02-29 23:59:59"));
		// February 29 in a non-leap year, hour 24 and unpadded parts are all refused.
		assertFalse(Tool.isDate("2021-02-29") || Tool.isDatetime("2021-01-01 24:00:00") || Tool.isDate("2021-1-1"));
		assertTrue(Tool.isDate("29", "02", "2020") && Tool.isTime("23", "59", "59"));
		// The part-wise checks reject a day with a non-digit and minute 60.
		assertFalse(Tool.isDate("1/", "12", "2020") || Tool.isTime("12", "60", "00"));
		assertNull(Tool.fromDateTime("not a date"));
		assertEquals("2020-12-31", Tool.toDate(Tool.fromDateTime("2020-12-31")));
	}

	@Test
	public void textsAndParams() {
		java.util.Map<String, String> t = new java.util.HashMap<>();
		t.put("USER", "User|Users");
		// A value with a bar holds the singular and the plural, and the flag picks the plural.
		assertEquals("Users", Tool.T(t, "USER", true));
		assertEquals("User", Tool.T(t, "USER", false));
		// An unknown key comes back as the key itself.
		assertEquals("UNKNOWN", Tool.T(t, "UNKNOWN"));
		// Bracketed numbers are one-based positions in the array: [1] takes the first value, and
		// [3], past the two given, is left as written.
		assertEquals("a=1, b=[3]", Tool.replaceParams("a=[1], b=[3]", new String[] { "1", "2" }));
		// 3661 seconds is one hour, one minute and one second.
		assertEquals("01:01:01", Tool.toTime(3661));
	}
}
