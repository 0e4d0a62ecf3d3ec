package com.lanvono.util;

/**
 * Interface implemented to define your own cache solution.
 */
public interface CacheInterface
{
	/**
	 * Get a unique cache key from an object name and a grant definition.
	 * As cached objects have to be shared among users, the returned key must as far as possible avoid
	 * to fill the cache by taking into account only contextual criteria for the object to store.
	 * In particular, data value criteria have to be avoided.
	 * The user key may be nevertherless included in the uniq flag if the object depends upon it.
	 * @param g valid grant
	 * @return the cache key or null if the object and its grant can't be cached
	 */
	String getCacheKey(Grant g);

	/**
	 * Cache engine name
	 * @return the cache engine name
	 */
	String getName();

	/**
	 * Enable Java garbage collection
	 * @param enable true to enable Java garbage collection, false otherwise
	 */
	void enableGC(boolean enable);

	/**
	 * Get the cache last usage timestamp
	 * @param gc if Java garbage collection is enabled compute only an estimate of the last usage
	 * @return last usage timestamp or -1 if this function is not supported
	 */
	long lastUsage(boolean gc);
	
	/**
	 * Launch the garbage collection of the engine
	 * @return true if the garbage collection was launch, false otherwize
	 */
	boolean garbageCollection();
	
	/**
	 * Development in java direct implemented
	 * @return true if is implemented by the java impl
	 */
	boolean isJavaImplemented();
}
