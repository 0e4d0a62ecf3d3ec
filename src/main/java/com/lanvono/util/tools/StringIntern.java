package com.lanvono.util.tools;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

/**
 *
 * <h2>String cache representation</h2>
 *
 * This class defines an internalized form of a String similar to the
 * <code>String.intern()</code> method but using an internal cache.
 * <p>
 * Cached instances can be compared using reference equality rather than
 * String equality.
 *
 * <h3>Implementation</h3>
 *
 * This class implements <code>Serializable</code> such that if used as static
 * instance they can be serialized/deserialized. Furthermore this object is
 * final and cannot be extended.
 *
 */
public final class StringIntern implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * These shared instances for null, "" and "0" are returned directly by get() and are never stored
	 * in the cache.
	 */
	public static final StringIntern NULL = new StringIntern(null);
	public static final StringIntern EMPTY = new StringIntern("");
	public static final StringIntern ZERO = new StringIntern("0");
	public static final String YES = new StringIntern("Y").getValue();
	public static final String NO = new StringIntern("N").getValue();

	// ------------------------------------------------------------ Serialization

	// simple serialization of the string
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
	}

	// simple deserialization of the string
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// After default reading, the value is resolved through the cache so it uses the cached
		// instance's string.
		setValue(m_value);
	}

	// -------------------------------------------------------------------- Value

	private StringIntern(String value) {
		m_value = value;
	}

	private String m_value;

	public String getValue() {
		return m_value;
	}

	// Private: instances are shared through the cache, so only deserialization sets a value.
	private void setValue(String value) {
		// Storing the cached instance's string makes equal values share one String reference. Null
		// maps to NULL, so the value becomes null.
		m_value = get(value).m_value;
	}

	// ----------------------------------------------------------- String Methods

	@Override
	public String toString() {
		return m_value;
	}

	@Override
	public boolean equals(Object a) {
		// Comparison uses the other object's toString(), so this equals a plain String with the
		// same text. A null argument matches only a null value.
		if (a == null)
			return m_value == null;
		else {
			if (m_value == null)
				return false;
			else
				return m_value.equals(a.toString());
		}
	}

	@Override
	public int hashCode() {
		return m_value == null ? 0 : m_value.hashCode();
	}

	public int compareTo(Object a) {
		// A null value sorts before any non-null value.
		if (a == null)
			return m_value == null ? 0 : 1;
		else {
			if (m_value == null)
				return -1;
			else
				return m_value.compareTo(a.toString());
		}
	}

	/**
	 * Null-safe startsWith
	 *
	 * @param prefix The prefix to check
	 * @return Whether this starts with the prefix
	 */
	public boolean startsWith(String prefix) {
		// A null value starts with nothing except a null prefix.
		return m_value != null ? m_value.startsWith(prefix) : prefix == null;
	}

	public int indexOf(String text) {
		return m_value != null ? m_value.indexOf(text) : -1;
	}

	public int indexOf(char c) {
		return m_value != null ? m_value.indexOf(c) : -1;
	}

	public int length() {
		return m_value != null ? m_value.length() : 0;
	}

	// ----------------------------------------------------------------- Storage

	private static transient ConcurrentHashMap<String, StringIntern> m_internals = new ConcurrentHashMap<String, StringIntern>();

	/**
	 * Get an intern StringIntern reference from a traditional Java string.
	 */
	public static StringIntern get(String value) {
		if (value == null)
			return NULL;
		if (value.length() == 0)
			return EMPTY;
		if (value.equals("0"))
			return ZERO;

		StringIntern intern = m_internals.get(value);
		if (intern == null) {
			intern = new StringIntern(value);
			StringIntern previous = m_internals.putIfAbsent(value, intern);
			if (previous != null)
				intern = previous;
		}
		return intern;
	}

	/**
	 * Clear the inner cache.
	 */
	public static void clear() {
		// After clearing, get() builds new instances, so references taken earlier no longer match
		// new ones by identity.
		m_internals.clear();
	}

	/**
	 * Get a Java String from a Java String by using an intern cache (shortcut for
	 * StringIntern.get(value).getValue()).
	 */
	public static String getValue(String value) {
		return get(value).m_value;
	}

	/**
	 * Get the Java String from the StringIntern (null if the StringIntern is null)
	 */
	public static String getValue(StringIntern intern) {
		return intern == null ? null : intern.m_value;
	}

}
