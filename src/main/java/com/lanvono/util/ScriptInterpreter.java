package com.lanvono.util;

import com.lanvono.util.exceptions.ScriptException;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.json.JSONObject;

/**
 * Abstract script interpreter 
 */
public abstract class ScriptInterpreter {
	// Reserved parameters for pmScriptedServices
	public static final String PM = "__parameters";
	public static final String WP = "__wrapper";
	// Reserved parameters for constraint scripts
	public static final String CP = "__constraint_parameters";
	public static final String CW = "__constraint_wrapper";

	protected GrantCore m_grant = null;
	protected ScriptEngine m_engine = null;

	/**
	 * Get script engine name
	 * @return engine name
	 */
	public abstract String getEngineName();

	/**
	 * Get script engine version
	 * @return engine version
	 */
	public abstract String getEngineVersion();

	/**
	 * Get the script engine
	 * @return engine instance
	 */
	public ScriptEngine getEngine() {
		return m_engine;
	}

	/**
	 * Java standard packages
	 * <p>These packages are searched when a class name is given without package
	 */
	public static final String[] STANDARD_PACKAGES = new String[] { "java.lang", "java.util",
			"com.lanvono.util.exceptions", "com.lanvono.util.tools", "com.lanvono.util", "com.lanvono.bpm",
			"com.lanvono.webapp.tools", "com.lanvono.webapp.web", "org.json" };

	/**
	 * Lanvono standard classes
	 * <p>These classes are searched when a class name is given without package
	 */
	public static final String[] STANDARD_CLASSES = new String[] { "com.lanvono.webapp.Application",
			"com.lanvono.webapp.ResponsivePage",
			"com.lanvono.webapp.HTMLPage",
			"com.lanvono.webapp.ObjectContextWeb",
			"com.lanvono.webapp.Navigator" };

	/**
	 * Class finding
	 * @param c Class name (maybe omiting package if part of standard packages or classes)
	 * @return Class or <code>null</code> if class not found
	 */
	public static Class<?> findClass(String c) {
		// Lookup order is the exact name, then each standard package in the order listed, then the
		// standard classes by suffix. The first class that loads wins, and null means nothing
		// matched.
		try {
			return Class.forName(c);
		} catch (ClassNotFoundException e) {
			for (String pkg : STANDARD_PACKAGES)
				try {
					return Class.forName(pkg + "." + c);
				} catch (ClassNotFoundException e2) {
					;
				}
			for (String cls : STANDARD_CLASSES)
				try {
					// Suffix match on the qualified name. If no standard package supplied it,
					// "Page" resolves to com.lanvono.webapp.ResponsivePage, which is listed
					// before HTMLPage.
					if (cls.endsWith(c)) return Class.forName(cls);
				} catch (ClassNotFoundException e2) {
					;
				}
		}
		return null;
	}

	/**
	 * Constructor
	 */
	public ScriptInterpreter() {
		this(null);
	}

	/**
	 * Constructor
	 * @param grant Grant
	 */
	public ScriptInterpreter(GrantCore grant) {
		m_grant = grant;
		// getEngineName is called from this constructor, before subclass fields are initialized,
		// so it must not depend on them. m_engine is null when no engine visible to this class
		// loader has that name.
		ScriptEngineManager m = new ScriptEngineManager(getClass().getClassLoader());
		m_engine = m.getEngineByName(getEngineName());
	}

	/**
	 * Check script syntax
	 * @param script Script to check
	 * @throws ScriptException If script is not valid
	 */
	public abstract void check(String script) throws ScriptException;

	/**
	 * Evaluate a script
	 * @param script Script to be evaluated
	 * @return Result
	 * @throws ScriptException If script could not be evaluated
	 */
	public Object eval(String script) throws ScriptException {
		// -1 means no business context, and it is bound as null.
		return eval(null, null, -1, script, null, null);
	}

	/**
	 * Evaluate a script
	 * @param script Script to be evaluated
	 * @param in Script input parameters passed as a map of objects
	 * @param out Script output parameters passed as a map of objects
	 * @return Script evaluation result or <code>null</code> if no result
	 * @throws ScriptException If script could not be evaluated
	 */
	@SuppressWarnings("unchecked")
	public Object eval(String script, Map<String, Object> in, Map<String, Object> out) throws ScriptException {
		return eval(null, null, -1, script, in, out);
	}

	/**
	 * Evaluate a script
	 * @param obj Business object or <code>null</code>
	 * @param context Script evaluation business context or <code>-1</code>
	 * @param script Script to be evaluated
	 * @return Script result or <code>null</code> if no result
	 * @throws ScriptException If script could not be evaluated
	 */
	public Object eval(ObjectCore obj, int context, String script) throws ScriptException {
		return eval(obj, null, context, script, null, null);
	}

	/**
	 * Get initializers 
	 * @return Initializers
	 */
	public String getInitializers() {
		return "";
	}

	/**
	 * Evaluate a script
	 * @param obj Business object or <code>null</code>
	 * @param row Current row or <code>null</code> if object is <code>null</code>
	 * @param context Script evaluation business context or <code>-1</code>
	 * @param script Script to be evaluated
	 * @param in Script input parameters passed as a map of objects
	 * @param out Script output parameters passed as a map of objects
	 * @return Script evaluation result or <code>null</code> if no result
	 * @throws ScriptException If script could not be evaluated
	 */
	@SuppressWarnings("unchecked")
	public Object eval(ObjectCore obj, String[] row, int context, String script, Map<String, Object> in, Map<String, Object> out) throws ScriptException {
		// Fresh bindings per call, so variables set by one evaluation are not seen by the next.
		Bindings b = m_engine.createBindings();
		Console c = (obj == null ? new Console(m_grant, getEngineName()) : new Console(obj));
		b.put("console", c);
		if (m_grant != null) b.put("grant", m_grant);
		if (obj != null) {
			b.put("obj", obj);
			b.put("row", row);
			b.put("parent", obj.getParentObject());
			b.put("parentRefField", obj.getParentObjectRefField());
			b.put("context", context);
		}
		// Runs after the obj block, so it sets the final value. A negative context such as -1 is
		// exposed as null.
		b.put("context", context >= 0 ? context : null);
		// Input entries are bound after the reserved names, so a key such as "obj" or "console"
		// replaces them.
		if (in != null)
			for (String k : in.keySet())
				b.put(k, in.get(k));
		Object res = null;
		try {
			c.begin("eval");
			// Initializers are prepended as plain text with no separator, so they should end with
			// a statement break.
			res = m_engine.eval(getInitializers() + script, b);
			// Reached only when eval succeeds.
			c.end("eval");
			// Outputs are read back only after success. Each existing key is overwritten, and a
			// key absent from the bindings gets null.
			if (out != null)
				for (String k : out.keySet())
					out.put(k, b.get(k));
		} catch (Exception e) {
			// Only the message reaches the caller; the cause and the line information are not
			// kept.
			throw new ScriptException(e.getMessage());
		}
		return res;
	}

	/**
	 * Evaluate an external source object script
	 * @param obj External source object
	 * @param script Script to be evaluated
	 * @param in Script input parameters passed as a map of objects
	 * @param out Script output parameters passed as a map of objects
	 * @return Script result or <code>null</code> if no result
	 * @throws ScriptException If script could not be evaluated
	 */
	@SuppressWarnings("unchecked")
	public Object eval(ExternalObject obj, String script, Map<String, Object> in, Map<String, Object> out) throws ScriptException {
		Bindings b = m_engine.createBindings();
		Console c = (obj == null ? new Console(m_grant, getEngineName()) : new Console(obj));
		b.put("console", c);
		if (m_grant != null) b.put("grant", m_grant);
		if (obj != null) b.put("obj", obj);
		if (in != null)
			for (String k : in.keySet())
				b.put(k, in.get(k));
		Object res = null;
		try {
			String init = getInitializers();
			c.begin("eval");
			// A null initializer is treated as empty here.
			res = m_engine.eval((init != null ? init : "") + script, b);
			c.end("eval");
			if (out != null)
				for (String k : out.keySet())
					out.put(k, b.get(k));
		} catch (Exception e) {
			throw new ScriptException(e.getMessage());
		}
		return res;
	}

	/**
	 * Get an empty string
	 * @return String instance
	 */
	public static String getString() {
		return new String();
	}

	/**
	 * Get an Object
	 * @return Test object
	 */
	public static Object getObject() {
		return new Object();
	}

	/**
	 * Get an array of specified length of given type
	 * @param length Array length to be created
	 * @return an array of element
	 */
	public static String[] getStringArray(int length) {
		return new String[length];
	}

	/**
	 * Get an array of specified length of given type
	 * @param arraylength array of array length to be created
	 * @param length Array length to be created
	 * @return an array of element
	 */
	public static String[][] getArrayOfStringArray(int arraylength, int length) {
		// Every row gets its own array of the same length. A negative length throws
		// NegativeArraySizeException.
		String rows[][] = new String[arraylength][];
		for (int i = 0; i < rows.length; i++)
			rows[i] = new String[length];
		return rows;
	}

	/**
	 * Get an array of specified length of given type
	 * @param length Array length to be created
	 * @return an array of element
	 */
	public static Object[] getObjectArray(int length) {
		return new Object[length];
	}

	/**
	 * Parse script result to byte[]
	 * @param result JavaScript result
	 * @return Byte array
	 */
	public static byte[] parseByteArray(Object result) {
		if (result == null) return null;
        if (result instanceof byte[]) return (byte[]) result;
        return null;
	}

	/**
	 * Parse script result to Message
	 * @param result JavaScript result
	 * @return Message
	 */
	public static Message parseMessage(Object result) {
		if (result == null) return null;
        if (result instanceof Message) return (Message) result;
        Message m = new Message();
        // Any other value becomes a new Message raised with its string form.
        m.raiseMessage(result instanceof String ? (String) result : result.toString());
        return m;
	}

	/**
	 * Parse script result to Boolean
	 * @param result JavaScript result
	 * @return Boolean value
	 */
	public static Boolean parseBoolean(Object result) {
		if (result == null) return null;
        if (result instanceof Boolean) return (Boolean) result;
        return null;
	}

	/**
	 * Parse script result to long
	 * @param result Script result
	 * @return Long value
	 */
	public static Long parseLong(Object result) {
		// Float and Double are truncated toward zero, so 2.9 gives 2 and -2.9 gives -2. Strings
		// must be whole numbers or NumberFormatException is thrown. Other types give null.
		if (result == null) return null;
		else if (result instanceof Long) return (Long) result;
		else if (result instanceof Integer) return Long.valueOf(((Integer) result).longValue());
		else if (result instanceof Float) return Long.valueOf(((Float) result).longValue());
		else if (result instanceof Double) return Long.valueOf(((Double) result).longValue());
		else if (result instanceof String) return Long.parseLong((String) result);
		else
			return null;
	}

	/**
	 * Parse script result to int
	 * @param result Script result
	 * @return Integer value
	 */
	public static Integer parseInt(Object result) {
		// A Long is narrowed by dropping high bits, so 4294967297L gives 1. Floats and doubles
		// outside the int range clamp to its limits. Strings follow Integer.parseInt.
		if (result == null) return null;
		else if (result instanceof Long) return Integer.valueOf(((Long) result).intValue());
		else if (result instanceof Integer) return (Integer) result;
		else if (result instanceof Float) return Integer.valueOf(((Float) result).intValue());
		else if (result instanceof Double) return Integer.valueOf(((Double) result).intValue());
		else if (result instanceof String) return Integer.parseInt((String) result);
		else
			return null;
	}

	/**
	 * Parse script result to string
	 * @param result Script result
	 * @return String value
	 */
	public static String parseString(Object result) {
		if (result == null) return null;
		else if (result instanceof String) return (String) result;
		else
			return result.toString();
	}

	/**
	 * Parse script result to date
	 * @param result Script result
	 * @return Date value
	 */
	public static Date parseDate(Object result) {
		// Strings are dispatched by length alone: 10 characters go to Tool.fromDate and 19 to
		// Tool.fromDateTime. Any other length gives null.
		if (result == null) return null;
		else if (result instanceof Date) return (Date) result;
		else if (result instanceof String && ((String) result).length() == 10) return Tool.fromDate((String) result);
		else if (result instanceof String && ((String) result).length() == 19) return Tool.fromDateTime((String) result);
		else
			return null;
	}

	/**
	 * Parse script result to character
	 * @param result Script result
	 * @return Character value
	 */
	public static Character parseChar(Object result) {
		// An empty String, or anything other than a String or Character, reaches the cast and
		// throws ClassCastException.
		if (result == null) return null;
		else if (result instanceof String && ((String) result).length() > 0) return ((String) result).charAt(0);
		else
			return (Character) result;
	}

	/**
	 * Parse script result to Vector<String>
	 * Only supports simple case, String, Vector or Object[]
	 * @param result Script result
	 * @return Vector<String> value
	 */
	@Deprecated
	public static Vector<String> parseStringVector(Object result) {
		// A null element inside an array or Vector throws on toString. Any other type becomes a
		// single element.
		if (result == null) return null;
		Vector<String> msgs = new Vector<>();
		if (result instanceof String) {
			msgs.add((String) result);
		} else if (result instanceof Object[]) {
			Object arr[] = (Object[]) result;
			for(int i = 0; i < arr.length; i++) {
				Object m = arr[i];
				if (m instanceof String)
					msgs.add((String) m);
				else
					msgs.add(m.toString());
			}
		} else if (result instanceof Vector<?>) {
			Vector<?> v = (Vector<?>) result;
			for(int i = 0; i < v.size(); i++) {
				Object m = v.get(i);
				if (m instanceof String)
					msgs.add((String) m);
				else
					msgs.add(m.toString());
			}
		} else
			msgs.add(result.toString());
		return msgs;
	}

	/**
	 * Parse script result to List<String[]>
	 * Only supports simple case, List<String[]> or Object[]
	 * @param result Script result
	 * @return List<String[]> value
	 */
	public static List<String[]> parseStringArrayList(Object result) {
		// Elements that are not String[] are dropped. Result types other than List and Object[]
		// give an empty list, not null.
		if (result == null) return null;
		List<String[]> rows = new ArrayList<>();
		if (result instanceof List<?>) {
			List<?> v = (List<?>) result;
			for(int i = 0; i < v.size(); i++) {
				Object m = v.get(i);
				if (m instanceof String[])
					rows.add((String[]) m);
			}
		} else if (result instanceof Object[]) {
			Object arr[] = (Object[]) result;
			for(int i = 0; i < arr.length; i++) {
				Object m = arr[i];
				if (m instanceof String[])
					rows.add((String[]) m);
			}
		}
		return rows;
	}

	/**
	 * Parse script result to Vector<?>
	 * Only supports simple case, Vector or Object[]
	 * @param result Script result
	 * @return Vector value
	 */
	@Deprecated
	public static Vector<?> parseVector(Object result) {
		if (result == null) return null;
		// A Vector is returned as the same instance. Types other than Vector and Object[] give an
		// empty Vector.
		if (result instanceof Vector<?>) {
			return (Vector<?>) result;
		}
		Vector<Object> rows = new Vector<>();
		if (result instanceof Object[]) {
			Object arr[] = (Object[]) result;
			for(int i = 0; i < arr.length; i++) {
				rows.add(arr[i]);
			}
		}
		return rows;
	}

	/**
	 * Parse script result to List<?>
	 * Only supports simple case, List or Object[]
	 * @param result Script result
	 * @return List value
	 */
	public static List<?> parseList(Object result) {
		if (result == null) return null;
		// A List is returned as the same instance. Types other than List and Object[] give an
		// empty list.
		if (result instanceof List<?>) {
			return (List<?>) result;
		}
		List<Object> rows = new ArrayList<>();
		if (result instanceof Object[]) {
			Object arr[] = (Object[]) result;
			for(int i = 0; i < arr.length; i++) {
				rows.add(arr[i]);
			}
		}
		return rows;
	}
	
	/**
	 * Parse script result to List<String>
	 * @param result Script result
	 * @return List<String> value
	 */
    public static List<String> parseStringArray(Object result) {
		// A String or any value that is neither an array nor a List becomes a one-element list.
		// Null elements throw on toString.
		if (result == null) return null;
		List<String> list = new ArrayList<> ();
		if (result instanceof String) {
			list.add((String) result);
		} else if (result instanceof Object[]) {
			Object[] arr = (Object[]) result;
			for(int i = 0; i < arr.length; i++) {
				Object m = arr[i];
				if (m instanceof String)
					list.add((String) m);
				else
					list.add(m.toString());
			}
		} else if (result instanceof List<?>) {
			List<?> v = (List<?>) result;
			for(int i = 0; i < v.size(); i++) {
				Object m = v.get(i);
				if (m instanceof String)
					list.add((String) m);
				else
					list.add(m.toString());
			}
		} else
			list.add(result.toString());
		return list;
	}

	/**
	 * Log syntax error
	 * @param method Location method 
	 * @param e     Script exception
	 * @param scriptId  Script id if any
	 * @param code   Script code if any
	 * @param source Script source code
	 * @param g     Current grant
	 */
	public void syntaxError(String method, Exception e, String scriptId, String code, String source, Grant g) {
		StringBuilder err = new StringBuilder();
	    try {
	        // javax.script line numbers are 1-based and -1 when unknown; the index becomes 0-based
	        // here. Another exception type fails the cast, and an unknown line is rethrown, so
	        // both end in the short log below.
	        int lineNum=((javax.script.ScriptException)e).getLineNumber()-1;
	        if (lineNum<0) throw e;
	        boolean constraint=scriptId!=null?scriptId.startsWith("_constraint"):false;
	        String[] lines=source.split("\n");
	        int min=lineNum,max=lineNum;
	        if(constraint){
	            while(min>=0&&lines[min].indexOf("BEGIN Constraint")<0)min--;
	            while(max<lines.length&&lines[max].indexOf("END Constraint")<0)max++;
	        }else{
	            // Plain scripts show five lines before the error and three after: an error on line
	            // 10 prints lines 5 to 13, clamped to the source.
	            min-=5;
	            max+=3;
	        }
	        if(min<0)min=0;
	        if(max>=lines.length)max=lines.length-1;
	        err.append(code).append("\n").append(e.getMessage()).append("\n");
	        for(int i=min;i<=max;i++){
	            // "error" and "line " are both five characters, so the numbers stay aligned in the
	            // log.
	            err.append((i==lineNum?"error":"line ")+(i+1)).append(": ").append(lines[i]).append("\n");
	        }
			AppLog.log("ECORESC002", getClass(), method, err.toString(), g);
	    } catch (Exception ex) {
	        // Fallback for any failure above. It logs only the code and the message, passing the
	        // exception instead of the grant.
	        err.append(code).append(": ").append(e.getMessage());
			AppLog.log("ECORESC002", getClass(), method, err.toString(), e);
	    }
	}

	/**
	 * Log runtime error:
	 * search within scripts to log a proper syntaxError
	 * @param method Location method 
	 * @param e     Script exception
	 * @param scrs  Shared scripts
	 * @param names  Main script name and optionnaly other context scripts names 
			if syntaxError is throw when loading a script, this script name is fileName
	 * @param sources  Main script source and optionnaly other context scripts sources
	 * @param g     Grant
	 */
	public void runtimeError(String method, javax.script.ScriptException e, List<SharedScript>[] scrs, String[] names, String[] sources, Grant g) {
		try{
			// The file name is the ScriptEngine.FILENAME in effect when the failing code was
			// evaluated. It is matched first against shared script names, then against names; the
			// first match is logged with source context.
			String code=e.getFileName();
			if(scrs!=null) {
				for(List<SharedScript> list : scrs) {
					for(int i=0;list!=null && i<list.size();i++){
						SharedScript scr = list.get(i);
						if(scr.getName().equals(code)){
							syntaxError(method, e, scr.getId(), scr.getName(), scr.getSource(g), g);
							return;
						}
					}
				}
			}
			for(int i=0;names!=null&&sources!=null&&i<names.length;i++){
				String c=names[i];
				if(c!=null&&c.equals(code)){
					// A name with no source at the same index is skipped. Lookup errors are
					// swallowed, so the plain message below is still logged.
					if(i<sources.length){
						syntaxError(method, e, null, c, sources[i], g);
						return;
					}
				}
			}
		}catch(Exception e1){}
		AppLog.log("ECORESC002", getClass(), method, e.getMessage(), g);
	}

	/**
	 * Public methods map cache
	 */
	private static transient ConcurrentHashMap<String,String[]> PUBLIC_METHODS = null;

	/**
	 * Get class public methods (faster when cached)
	 * @param cls Class
	 * @return Public methods
	 * @throws Exception getMethod error
	 */
	public static String[] getPublicMethods(String cls) throws Exception {
		if(Tool.isEmpty(cls)) return null;
		if(PUBLIC_METHODS==null) PUBLIC_METHODS=new ConcurrentHashMap<>();

		// Entries are stored only under the full class name, so a short name misses here, goes
		// through findClass, and hits at the second check.
		if(PUBLIC_METHODS.containsKey(cls)) return PUBLIC_METHODS.get(cls); // cache hit

		Class<?> c=findClass(cls);
		if(c!=null){
			String cn = c.getName();

			if(PUBLIC_METHODS.containsKey(cn)) return PUBLIC_METHODS.get(cn); // cache hit
			ArrayList<String> meths = new ArrayList<>();
			Method[] methods=c.getMethods();
			for(int i=0;i<methods.length;i++){
				Method method=methods[i];
				// getMethods includes inherited public methods and every overload. Each becomes an
				// entry such as "java.lang.String.indexOf(String, int)", in an order that is not
				// fixed.
				if(method.isAnnotationPresent(Deprecated.class)) continue; // Remove deprecated
				Class<?>[] params=method.getParameterTypes();
				StringBuilder p=new StringBuilder();
				for(int j=0;j<params.length;j++)
					p.append((p.length()==0?"":", ")+params[j].getSimpleName());
				meths.add(cn+"."+methods[i].getName()+"("+p.toString()+")");
			}
			String[] m = meths.toArray(new String[meths.size()]);
			PUBLIC_METHODS.put(cn,m);
			return m;
		}
		return null;
	}

	/**
	 * Javadoc infos map cache
	 */
	private static transient ConcurrentHashMap<String, JSONObject> JAVADOC_INFO = null;


	/**
	 * Get class javadoc methods (faster when cached)
	 * @param cls Class
	 * @return Public methods javadoc (JsonObject)
	 * @throws Exception getMethod error
	 */
	public static JSONObject getJavadocInfo(String cls) throws Exception {
		if (Tool.isEmpty(cls)) return null;
		if (JAVADOC_INFO == null) JAVADOC_INFO = new ConcurrentHashMap<>();

		if (JAVADOC_INFO.containsKey(cls)) return JAVADOC_INFO.get(cls); // cache hit

		Class<?> c = findClass(cls);
		if (c != null) {
			try {
				String cn = c.getName();
				if (JAVADOC_INFO.containsKey(cn)) return JAVADOC_INFO.get(cn); // cache hit

				// Reads docs/<full class name>.json. A missing resource or invalid JSON returns
				// null and is not cached, so it is tried again on every call.
				JSONObject info = new JSONObject(new String(Tool.readStaticResource("docs/" + cn + ".json")));
				JAVADOC_INFO.put(cn, info);
				return info;
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Debug or display script syntax error
	 * @param name Script name (must be unique!)
	 * @param script Script write in Javascript to be validated 
	 * @throws Exception Exception thrown by the syntax analyzer
	 */
	public abstract void debug(String name, String script) throws Exception;
}
