package com.lanvono.util.tools;

import com.lanvono.bpm.Processus;
import com.lanvono.util.AppLog;
import com.lanvono.util.CacheInterface;
import com.lanvono.util.ExternalObject;
import com.lanvono.util.Grant;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.engine.GrantManager;
import com.lanvono.util.engine.MemoryCache;
import com.lanvono.util.engine.ProcessManager;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Get size of any object in memory
 * <ul>
 * <li>If an object implements {@link Serializable} it could more quickly calculate size using the bytes obtained by serializing object instance. Use parameter <b>fast</b> to switch mode</li>
 * <li>Object {@link ExternalObject}, {@link ObjectDB} and {@link Grant} for getting specific informations
 * </ul>
 */
public class SizeOfTool {

	/** This class instance */
	public static final SizeOfTool INSTANCE = new SizeOfTool();
	
    /**
     * Metric object informations
     */
    public class CacheMetric {

    	/** login */
    	public String login;
    	
    	/** sessionId */
    	public String sessionId;
    	
    	/** lang */
    	public String lang;
    	
    	/** object */
    	public String object;
    	
    	/** instance */
    	public String instance;

    	/** className */
    	public String className;
    	
    	/** size */
    	public long size;
    }

	/**
	 * Get size of a Serializable object
	 * @param o Object
	 * @return Size of the object
	 */
    public static long sizeOf(Serializable o) {
		if (o == null) return 0;
		
    	long size = 0L;
    
		ByteArrayOutputStream baos = null;
		ObjectOutputStream oos = null;
    	
    	try {
    		baos = new ByteArrayOutputStream();
    		oos = new ObjectOutputStream(baos);
    		
    		oos.writeObject(o);
    		oos.flush();
    		baos.flush();
    		// Byte length of the serialization stream, which includes the stream header and class
    		// descriptors, so it measures serialized form rather than heap use.
    		size = baos.size();
    		
    		if (size <= 0) {
    			AppLog.warning(SizeOfTool.class, "sizeOf", "Empty object: "+o, null, null);
    			size = 0;
    		}
    		
    	} catch (Exception ex) {
    		AppLog.warning(SizeOfTool.class, "sizeOf", "Could not eval size: "+ex.getMessage(), null, null);
    		
    	} finally {
    		if (oos != null) try {
    			oos.close();
    		} catch(Exception e) {}
    	
    		if (baos != null) try {
    			baos.close();
    		} catch(Exception e) {}
    	}
    	
    	return size;
    }
    
    /**
     * Estimates the size of an object
     * WARNING: 
     *   Only for rough estimates as the object is not actually serialized
     *   The underlying assumption is that a Serializable object can be estimated...
     * @param obj Object to size
     * @param deep Size object's field
     * @return Size of the object
     */
    public static long sizeOf(Object obj, boolean deep) {
        return sizeOf(obj, deep, false);
    }

    /**
     * Estimates the size of an object
     * WARNING: 
     *   Only for rough estimates as the object is not actually serialized
     *   The underlying assumption is that a Serializable object can be estimated...
     * @param obj Object to size
     * @param deep Size object's fields
     * @param trace Trace debug (for instance to see the actual algorithm step by step)
     * @return Size of the object
     */
    public static long sizeOf(Object obj, boolean deep, boolean trace) {
        // Identity map, so distinct instances that are equal by equals() are each counted. Cycles
        // end because an instance already seen by reference is skipped.
        Map<Object, Object> visited = new IdentityHashMap<>();
        Deque<Object> stack = new ArrayDeque<>();
        return sizeOf(obj, deep, stack, visited, 0, trace);
    }
    
    /**
     * Eval size of an object recursively
     * @param obj Object to size
     * @param deep Size object's fields
     * @param stack Object to push on the stack
     * @param visited List of visited object
     * @param level Depth level
     * @param trace Trace debug
     * @return Size of the object
     */
    private static long sizeOf(
    	Object obj, boolean deep, Deque<Object> stack, Map<Object, Object> visited, int level, boolean trace
    ) {
    	long size = 0;
        // Objects are taken from an explicit deque instead of recursing. push and pop work at the
        // head while children are added at the tail, so the walk is breadth-first. level grows by
        // one per popped object, not per depth, and trace indentation grows with it.
        stack.push(obj);
        do {
        	Object o = stack.pop();
            size += internalSizeOf(o, deep, stack, visited, level, trace);
            level++;
        } while (!stack.isEmpty());
        
    	if (trace) trace("Size="+size, 0);
    	if (size <= 0) {
    		AppLog.warning(SizeOfTool.class, "sizeOf", "Empty object: "+obj, null, null);
    		size = 0;
    	}
    	
    	return size;
    }

    /**
     * Eval size of an array
     * @param obj Array object
     * @param deep Push elements obj onto stack
     * @param stack Stack
     * @return Size bloc in bytes
     */
	private static long sizeOfArray(Object obj, boolean deep, Deque<Object> stack) {
        // The array header counts 2 * SIZE_CLASS = 16. An int[10] adds 40, and with the 8 added in
        // internalSizeOf the total is 64.
        long size = 2 * SIZE_CLASS;
		int length = Array.getLength(obj);

		if (length != 0) {
            Class<?> c = obj.getClass().getComponentType();
            if (c.isPrimitive()) {
            	// primitives
                size += length * getPrimitiveFieldSize(c);
            } else {
            	// objects
                size += length * SIZE_POINTER;
                // Null elements count only as a pointer slot and are not queued.
                if (deep) {
                	for (int i = 0; i < length; i++) {
                		Object o = Array.get(obj, i);
                		if (o != null)
                			stack.add(o);
                	}
                }
            }
        }

        return size;
    }

	/**
     * Round up to next round value
     * 
     * @param size Size
     * @param round Round
     * @return Rounded
     */
    public static long roundUp(long size, int round) {
    	// For example, roundUp(13, 8) = 16 and roundUp(16, 8) = 16. round must not be 0.
    	long r = size % round;
        if (r != 0) {
            size += round - r;
        }
        return size;
    }
    
    /**
     * Eval size of an object without recursion
     * @param obj Internal object to size
     * @param deep Size object's fields
     * @param stack Stack
     * @param visited List of visited object
     * @param level Depth level
     * @param trace Trace debug
     * @return Size of the object
     */
    private static long internalSizeOf(
    		Object obj, boolean deep, Deque<Object> stack, Map<Object, Object> visited, int level, boolean trace
    ) {
		// skip visited object or null object
		if (obj == null || visited.containsKey(obj)) return 0;
        // Marked visited before its fields are queued, so a field pointing back at this object
        // adds nothing.
        visited.put(obj, null);
        
        Class<?> c = obj.getClass();
        
        if (trace) trace("Class "+c.getCanonicalName(), level);
        
        long size = SIZE_CLASS;
        
        if (c.isArray()) {
			Class<?> ct = obj.getClass().getComponentType();
			if (trace) trace("Array of "+ct, level);
			size += sizeOfArray(obj, deep, stack);
		} else {
			// getDeclaredFields returns only the class's own fields, so superclasses are walked up
			// to Object. Static fields are skipped because they are not per instance.
			while(c != null) { 

	            Field[] fields = c.getDeclaredFields();
	            for (Field field : fields) {
	                if (!Modifier.isStatic(field.getModifiers())) {
	                    if (field.getType().isPrimitive()) {
	                        if (trace) trace("Primitive "+field.getName(), level);
	                        size += getPrimitiveFieldSize(field.getType());	                        
	                    } else {
	                        if (trace) trace("Pointer "+field.getName(), level);
	                    	size += SIZE_POINTER;
	                    	if (deep) {
		                        try {
		                        	// Required to read private fields. If access fails, a warning
		                        	// is logged and the pointer is still counted, but the
		                        	// referenced object is not.
		                        	field.setAccessible(true);
		                        	Object o = field.get(obj);
		                        	if (o != null)
		                        		stack.add(field.get(obj));
		                        } catch (Exception ex) {
		                        	AppLog.warning(SizeOfTool.class, "internalSizeOf", ex.getMessage(), null, null);
		                        }
	                    	}
	                    }
	                }
	            }
	            
	            c = c.getSuperclass();
			}

        }

        // Aligns to 8 bytes. A header of 8 plus an int and a boolean gives 13, which rounds to 16.
        return roundUp(size, 8);
    }
    
    /**
     * Size of primitives
     */
    private static final Map<Class<?>, Integer> SIZES = new IdentityHashMap<Class<?>, Integer>() {

		private static final long serialVersionUID = 1L;
	
		{
	        put(boolean.class, 1);
	        put(byte.class, 1);
	        put(char.class, 2);
	        put(short.class, 2);
	        put(int.class, 4);
	        put(float.class, 4);
	        put(double.class, 8);
	        put(long.class, 8);
		}
	};
	
    /** Size to a pointer */
    public static final int SIZE_POINTER = 4;
    
    /** Size a class in JVM */
    public static final int SIZE_CLASS = 8;

    /**
     * Gets the field size from SIZES map
     * @param c Class
     * @return Size
     */
    public static int getPrimitiveFieldSize(Class<?> c) {
        // c must be one of the eight mapped primitive types. Any other class has no entry, and
        // unboxing the null throws NullPointerException.
        return SIZES.get(c).intValue();
    }
    
    /**
     * Trace debug
     * @param msg Message
     * @param level Depth level
     */
    private static void trace(String msg, int level) {
        for (int i = 0; i < level; i++)
            msg = " "+msg;
        System.out.println(msg);
    }

    /**
     * Get list of object metrics in CacheInterface
     * @param limit Number of row of information (use <i>0</i> for no limit)
     * @param fast Fast evaluation (serialization)
     * @return List<CacheMetric>
     */
    public static List<CacheMetric> getObjectMetrics(long limit, boolean fast) {
    	return GrantManager.getObjectMetrics(limit, fast, null);
    }
    
    /**
     * Get list of grant metrics in CacheInterface
     * @param limit Number of row of information (use <i>0</i> for no limit)
     * @param fast Fast evaluation (serialization)
     * @return List<CacheMetric>
     */
    public static List<CacheMetric> getGrantMetrics(long limit, boolean fast) {
    	return GrantManager.getGrantMetrics(limit, fast, null);
    }
    
    /**
     * Get metric of Process in CacheInterface
     * @param limit Number of row of information (use <i>0</i> for no limit)
     * @param fast Fast evaluation (serialization)
     * @return getProcessMetrics
     */
    public static List<CacheMetric> getProcessMetrics(long limit, boolean fast) {
    	return ProcessManager.getProcessMetrics(limit, fast, null);
    }
    
    /**
     * Get global cache metrics
     * @param limit Number of row of information (use <i>0</i> for no limit)
     * @param fast Fast evaluation (serialization)
     * @return List<CacheMetric>
     */
    public static List<CacheMetric> getMetrics(long limit, boolean fast) {
    	List<CacheMetric> result = new ArrayList<>();
        // One list is passed to all three collectors so their entries end up together.
        GrantManager.getGrantMetrics(limit, fast, result);
        GrantManager.getObjectMetrics(limit, fast, result);
        ProcessManager.getProcessMetrics(limit, fast, result);
    	return result;
    }
    
    /**
     * Get metrics of a memory Cache
     * @param cache Cache to get metrics about
     * @param limit Limitation in size of information
     * @param fast Fast eval of size (from serialization)
     * @param result List of results (could be null to get a new one)
     * @return metrics
     */
    public static List<CacheMetric> getMetrics(
    	MemoryCache cache,
    	long limit,
    	boolean fast,
    	List<CacheMetric> result
	) {
		if (result == null) {
			result = new ArrayList<>();
		}
		
		Map<Grant, Long> grantSize = new HashMap<>();
        
        Iterator<String> keys = cache.keys();
        while (keys.hasNext()) {
        	String key = keys.next();
        	CacheInterface o = cache.get(key);
        	
        	if (o == null) {
        		AppLog.warning(GrantManager.class, "getMetrics", "Null cached object: "+key, null, null);
        		continue;
        	}
        	
        	// Key layouts by type: Grant login:session; ObjectDB
        	// login:lang:object:instance:session; ExternalObject login:lang:object:session;
        	// Processus login:session:lang:object. Keys with too few parts fall through to the
        	// unknown-object warning.
        	String[] v = key.split("[:]");
        	CacheMetric cm = null;
        	Grant includedGrant = null;

        	if (v.length >= 2 && o instanceof Grant) {
        		Grant g = (Grant) o;
        		
    			cm = INSTANCE.new CacheMetric();
    			cm.login = v[0];
        		cm.sessionId = v[1];
        		cm.lang = g.getLang();
    			cm.object = "";
    			cm.instance = "";
    			cm.className = o.getClass().getCanonicalName();
	            cm.size = getObjectSize(g, fast);
	            
        	} else if (v.length >= 5 && o instanceof ObjectDB) {
        		ObjectDB obj = (ObjectDB) o;
        		includedGrant = obj.getGrant();
    			cm = INSTANCE.new CacheMetric();
    			cm.login = v[0];
        		cm.sessionId = v[4];
        		cm.lang = v[1];
    			cm.object = v[2];
    			cm.instance = v[3];
    			cm.className = o.getClass().getCanonicalName();
				cm.size = getObjectSize(obj, fast);
				
        	} else if (v.length >= 4 && o instanceof ExternalObject) {
        		ExternalObject obj = (ExternalObject) o;
        		includedGrant = obj.getGrant();
        		cm = INSTANCE.new CacheMetric();
        		cm.login = v[0];
        		cm.sessionId = v[3];
        		cm.lang = v[1];
        		cm.object = v[2];
    			cm.instance = "";
        		cm.className = o.getClass().getCanonicalName();
        		cm.size = getObjectSize(obj, fast);

        	} else if (v.length >= 4 && o instanceof Processus) {
        		Processus obj = (Processus) o;
        		includedGrant = obj.getGrant();
        		cm = INSTANCE.new CacheMetric();
        		cm.login = v[0];
        		cm.sessionId = v[1];
        		cm.lang = v[2];
        		cm.object = v[3];
    			cm.instance = "";
        		cm.className = o.getClass().getCanonicalName();
        		cm.size = getObjectSize(obj, fast);

			} else {
				AppLog.warning(GrantManager.class, "getMetrics", "Unknown object "+key+" "+o, null, null);
			}

        	// Sizes are memoized per grant, so a grant shared by many cached objects is measured
        	// once.
        	if (cm != null) {
        		// the grant referenced by the cached object is not counted in its size
        		if (includedGrant != null) {
        			Long size = grantSize.get(includedGrant);
        			if (size == null) {
        				size = getObjectSize(includedGrant, fast);
        				grantSize.put(includedGrant, size);
        			}
        			cm.size -= size;
        		}
	            boolean found = false;
	            // Inserts before the first strictly smaller entry, keeping sizes descending with
	            // ties after earlier entries.
	            for (int i = 0; !found && i < result.size(); i++) {
	            	if (cm.size > result.get(i).size) {
	            		result.add(i, cm);
	            		found = true;
	            	}
	            }
	            if (!found)
	            	result.add(cm);
	            
	            // One removal per insertion keeps the list within limit, provided it starts within
	            // it. A limit of 0 or less means no limit.
	            if (limit > 0 && result.size() > limit)
		            result.remove(result.size() - 1);
        	}
        }
    	
    	return result;
    }

    /**
     * Get size of an object with or without serialization
     * @param o Object
     * @param fast Fast eval with serialization
     * @return size
     */
    public static long getObjectSize(Object o, boolean fast) {
    	// A non-Serializable object is always measured reflectively, so the cast below only sees
    	// Serializable instances.
    	if (!(o instanceof Serializable)) {
    		fast = false;
    	}
    	
		// Fast mode counts serialized bytes. Otherwise the whole reachable graph is estimated by
		// reflection.
		return fast
			? sizeOf((Serializable) o)
			: sizeOf(o, true)
			;
    }
    
}
