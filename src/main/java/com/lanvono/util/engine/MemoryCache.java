package com.lanvono.util.engine;

import com.lanvono.util.CacheInterface;
import com.lanvono.util.Grant;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.SizeOfTool;
import com.lanvono.util.tools.SystemTool;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Memory cache
 */
public class MemoryCache {
	/**
	 * Object definitions
	 */
	private ConcurrentHashMap<String, byte[]> m_definitions = null;
	/**
	 * Object instances
	 */
	private ConcurrentMap<String, CacheInterface> m_cache = null;
	/**
	 * Maximum size of the cache (in objects)
	 */
	private int m_maxSize = 0;

	/**
	 * Constructor
	 * @param max maximum size
	 */
	public MemoryCache(int max) {
		m_definitions = new ConcurrentHashMap<String, byte[]>();
		m_cache = new ConcurrentHashMap<String, CacheInterface>();
		m_maxSize = max;
	}

	/**
	 * Get the cache size
	 * @return max size
	 */
	public int getMaxSize() {
		return m_maxSize;
	}

	/**
	 * Get the number of objects persisted in memory
	 * @return size
	 */
	public int getSize() {
		return m_cache.size();
	}

	/**
	 * Get the cache keys
	 * @return cache keys iterator
	 */
	public Iterator<String> keys() {
		return m_cache.keySet().iterator();
	}

	/**
	 * Get the cache elements
	 * @return cache elements iterator
	 */
	public Iterator<CacheInterface> elements() {
		return m_cache.values().iterator();
	}

	/**
	 * Add an object to cache
	 * @param obj cachable object
	 * @param g grant
	 * @param path path (unused)
	 * @throws Exception error
	 */
	public void put(CacheInterface obj, Grant g, String path) throws Exception {
		if (obj == null)
			throw new Exception("Object is null");
		// A max of zero or less means no limit. The size is checked before insertion, so replacing
		// an existing key also fails when the cache is full.
		if (m_maxSize > 0 && m_cache.size() >= m_maxSize)
			throw new Exception("Cache memory is full, increase the pool size *_CACHE_SIZE.");
		// With a null grant nothing is stored and no error is raised; the key depends on the
		// grant.
		if (g != null)
			m_cache.put(obj.getCacheKey(g), obj);
	}

	/**
	 * Get an object instance in the cache
	 * @param key key
	 * @return cached object
	 */
	public CacheInterface get(String key) {
		if (key == null)
			return null;
		return m_cache.get(key);
	}

	/**
	 * Get the object definitions
	 * @return definitions map
	 */
	public ConcurrentHashMap<String, byte[]> getDefinitions() {
		return m_definitions;
	}

	/**
	 * Set the object definitions
	 * @param defs definitions map
	 */
	public void setDefinitions(ConcurrentHashMap<String, byte[]> defs) {
		if (defs != null)
			m_definitions = defs;
	}

	/**
	 * Clone an object definition
	 * @param name object name
	 * @param lang language
	 * @return object definition
	 */
	public Object cloneDefinition(String name, String lang) {
		// Definitions are keyed "name:lang" and stored serialized; each call rebuilds the object
		// from the stored bytes.
		String key = name + ":" + lang;
		byte[] b = m_definitions.get(key);
		if (b == null)
			return null;
		return Tool.bytesToObject(b);
	}

	/**
	 * Add an object definition to cache
	 * @param name object name
	 * @param lang language
	 * @param def object definition
	 */
	public void addDefinition(String name, String lang, Serializable def) {
		String key = name + ":" + lang;
		// If serialization yields null, any earlier definition under this key is kept.
		byte[] b = Tool.objectToBytes(def);
		if (b != null)
			m_definitions.put(key, b);
	}

	/**
	 * Clear all object definitions
	 */
	public void clearDefinitions() {
		m_definitions.clear();
	}

	/**
	 * Clear an object definition (for all languages)
	 * @param name object name
	 */
	public void clearDefinition(String name) {
		// The "name:" prefix removes every language of this name but not longer names, e.g. "User"
		// does not match "UserGroup:ENU". Removing while iterating is allowed on this concurrent
		// map.
		for (String key: m_definitions.keySet())
			if (key.startsWith(name + ":"))
				m_definitions.remove(key);
	}

	/**
	 * Clear an object definition (for a given language)
	 * @param name object name
	 * @param lang language
	 */
	public void clearDefinition(String name, String lang) {
		String key = name + ":" + lang;
		m_definitions.remove(key);
	}

	/**
	 * Clear all cache instances and object definitions
	 * 
	 * @param memory clear objects cache
	 * @param core clear object definitions cache
	 */
	public void clear(boolean memory, boolean core) {
		if (memory)
			m_cache.clear();
		if (core)
			m_definitions.clear();
		SystemTool.forceGC();
	}

	/**
	 * Clear all cached Java implemented objects
	 */
	public void removeJavaImplemented() {
		Set<String> instances = m_cache.keySet();
		for (String key: instances) {
			CacheInterface c = m_cache.get(key);
			// The object's definitions for all languages are dropped along with the instance.
			if (c != null && c.isJavaImplemented()) {
				clearDefinition(c.getName());
				m_cache.remove(key);
			}
		}
	}

	/**
	 * Search in cache corresponding to the pattern
	 * Not optimized, use carefully
	 * 
	 * @param keymask key mask
	 * @return cached objects
	 */
	public List<CacheInterface> search(String keymask) {
		List<CacheInterface> list = new ArrayList<CacheInterface>();
		if (keymask == null)
			return list;

		// Mask and key need the same number of ":" parts; "*" matches any one part. E.g.
		// "obj:*:ENU" matches "obj:42:ENU" but not "obj:42". split drops trailing empty parts, so
		// "a:" has one part.
		String[] mask = keymask.split(":");
		for (Map.Entry<String, CacheInterface> entry: m_cache.entrySet()) {
			String key = entry.getKey();
			String[] keys = key.split(":");
			if (keys.length != mask.length)
				continue;

			boolean match = true;
			for (int i = 0; match && i < keys.length; i++)
				match = ("*".equals(mask[i]) || mask[i].equals(keys[i]));
			if (match)
				list.add(entry.getValue());
		}
		return list;
	}

	/**
	 * Clear in cache corresponding to the pattern
	 * Not optimized, use carefully
	 * 
	 * @param keymask key mask
	 */
	public void clear(String keymask) {
		if (keymask == null)
			return;

		String[] mask = keymask.split(":");
		// Same matching rules as search; entries are removed while iterating.
		for (Map.Entry<String, CacheInterface> entry: m_cache.entrySet()) {
			String key = entry.getKey();
			String[] keys = key.split(":");
			if (keys.length != mask.length)
				continue;

			boolean match = true;
			for (int i = 0; match && i < keys.length; i++)
				match = ("*".equals(mask[i]) || mask[i].equals(keys[i]));
			if (match)
				m_cache.remove(key);
		}
	}

	/**
	 * Remove an object instance from cache
	 * @param key mandatory key
	 */
	public void remove(String key) {
		m_cache.remove(key);
	}
	
	/**
	 * Get an approximative memory size of a given cached object
	 * @param key mandatory key
	 * @return approximative memory size (in bytes)
	 */
	public long getMemorySize(String key) {
		return SizeOfTool.getObjectSize(m_cache.get(key), true);
	}
	
	/**
	 * Get an approximative memory size of the cache
	 * @return approximative memory size (in kb)
	 */
	public long getMemorySize() {
		long size = 0;
		for(Map.Entry<String, CacheInterface> entry : m_cache.entrySet()) {
			size += getMemorySize(entry.getKey());
		}
		// The sum is in bytes and is truncated to kilobytes, e.g. 3000 bytes gives 2.
		return size / 1024;
	}

	/**
	 * Garbage collector
	 * 
	 * @param delay delay in seconds since last usage, at least the session timeout
	 * @param full delete the object from cache entirely, otherwise call its own garbage collection
	 * @param g grant
	 * @return number of collected items
	 */
	public int gc(long delay, boolean full, Grant g) {
		if (m_cache == null)
			return 0;

		// Only other gc calls are held off; put and remove do not take this lock.
		synchronized (m_cache) {
			// Get session timeout
			int timeout = g.getIntParameter("SESSION_TIMEOUT", 30) * 60;
			if (timeout > 0 && delay < timeout) // keep objects at least for the session timeout
				delay = timeout;
			delay = delay * 1000; // Milliseconds
			// Get current time
			long now = System.currentTimeMillis();

			// Objects garbage collection
			int count = 0;
			for (Map.Entry<String, CacheInterface> entry: m_cache.entrySet()) {
				String key = entry.getKey();
				CacheInterface obj = entry.getValue();
				if (obj == null)
					continue;

				long last = obj.lastUsage(false);
				// Objects with no recorded usage (0 or less) are never collected.
				if (last > 0 && last + delay < now) {
					// Full delete
					if (full) {
						m_cache.remove(key);
						count++;
					} else {
						// In this mode the object stays cached and counts only when its own
						// collection reports true.
						if (obj.garbageCollection())
							count++;
					}
				}
			}
			return count;
		}
	}
}
