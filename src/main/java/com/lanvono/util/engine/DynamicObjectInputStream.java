package com.lanvono.util.engine;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;

/**
 * Object input stream resolving classes with the core cache class loader
 */
public class DynamicObjectInputStream extends ObjectInputStream {

	/**
	 * Dynamic extension of ObjectInputStream
	 * 
	 * @param inputStream input stream
	 * @throws IOException I/O error
	 * @throws StreamCorruptedException data stream corrupted
	 */
	public DynamicObjectInputStream(InputStream inputStream) throws IOException, StreamCorruptedException {
		super(inputStream);
	}

	@Override
	protected Class<?> resolveClass(ObjectStreamClass objectStreamClass) throws IOException, ClassNotFoundException {
		// Classes are looked up through the core cache class loader, so types it loads can be
		// deserialized; false defers static initialization until first use.
		ClassLoader cl = CoreCache.getInstance().getClassLoader();
		Class<?> c = null;
		try {
			c = Class.forName(objectStreamClass.getName(), false, cl);
		} catch (ClassNotFoundException e) {
			// not resolvable here; the default resolver is tried below
		}
		if (c != null) return c;
		return super.resolveClass(objectStreamClass);
	}

}
