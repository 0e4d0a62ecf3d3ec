package com.lanvono.util;

import com.lanvono.bpm.ProcessusCore;

import java.lang.reflect.Array;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Logging facade for scripts, bound to a grant and a display name. It also traces hook calls and
 * warns when a hook runs past SCRIPT_DURATION_WARNING.
 */
public class Console
{
	private Grant m_grant;
	private String m_name;
	private ObjectCore m_object;
    /**
     * Threshold in ms read from SCRIPT_DURATION_WARNING. A value of 0 or less turns off the
     * duration check.
     */
    private long m_maxDuration;
	
    //CODES
    private String debugCode = "DCORESC001";
    private String infoCode = "ICORESC001";
    private String warningCode = "WCORESC001";
    private String errorCode = "ECORESC001";
    private String fatalCode = "FCORESC001";
    
    //GETTERS
    /**
     * Get the debug code
     */
    public String getDebugCode() {
        return debugCode;
    }
    /**
     * Get the info code
     */
    public String getInfoCode() {
        return infoCode;
    }
    /**
     * Get the warning code
     */
    public String getWarningCode() {
        return warningCode;
    }
    /**
     * Get the error code
     */
    public String getErrorCode() {
        return errorCode;
    }
    /**
     * Get the fatal code
     */
    public String getFatalCode() {
        return fatalCode;
    }
    
    /**
     * Set a debug code
     */
    public void setDebugCode(String debugCode) {
        this.debugCode = debugCode;
    }
    
    /**
     * Set a info code
     */
    public void setInfoCode(String infoCode) {
        this.infoCode = infoCode;
    }
    
    /**
     * Set Warning code
     */
    public void setWarningCode(String warningCode) {
        this.warningCode = warningCode;
    }
    
    /**
     * Set Error code
     */
    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }
    
    /**
     * Set a Fatal code
     */
    public void setFatalCode(String fatalCode) {
        this.fatalCode = fatalCode;
    }
	
    /**
     * Constructor
     * @param grant grant
     * @param name name
     */
	public Console(GrantCore grant, String name)
	{
		//for API compatibility
		try { m_grant = (Grant)grant; } catch(Exception e) {}
		// When the grant cast fails, m_grant stays null, messages are logged without a grant, and
		// the duration check is off.
		m_name = name;
		m_maxDuration = m_grant!=null ? m_grant.getIntParameter("SCRIPT_DURATION_WARNING", 0) : 0;
	}

	/**
	 * Constructor
	 * @param obj Object that holds the console
	 */
	public Console(ObjectCore obj)
	{
		// The name takes the form "object/instance". m_object is set only here, so traceObject
		// works only for consoles built from an object.
		this(obj.getGrant(), obj.getName() + "/" + obj.getInstanceName());
		m_object = obj;		
	}
	
	/**
	 * Constructor
	 * @param pcs Process that holds the console
	 */
	public Console(ProcessusCore pcs)
	{
		this(pcs.getGrant(), pcs.getName());
	}

    /**
     * Constructor
     * @param ext External that holds the console
     */
    public Console(ExternalObject ext)
	{
		this(ext.getGrant(), ext.getName());
	}
    
	/**
	 * Constructor
	 * @param dis Disposition that holds the console
	 */
    public Console(Disposition dis)
	{
		this(dis.getGrant(), dis.getName());
	}
    
	/**
	 * An Exception shows only its message. Lists, Object arrays and maps are rendered as JSON.
	 */
	private String toString(Object o)
	{
		if (o == null) return "null";
		if (o instanceof Exception) return "Exception: " + ((Exception)o).getMessage();
		if (o instanceof List) return new JSONArray((List<?>)o).toString();
		if (o instanceof Object[]) return new JSONArray(o).toString();
		if (o instanceof Map<?, ?>) return new JSONObject((Map<?, ?>)o).toString();
		return o.toString();		
	}
	/**
	 * Write a debug log message
	 * @param o Message
	 */
	public void debug(Object o)
	{
		// Every level is logged under the ScriptInterpreter class, with the code chosen for that
		// level.
		AppLog.log(debugCode,ScriptInterpreter.class, m_name, toString(o), m_grant);
	}
	
	/**
	 * Write an info log message
	 * @param o Message
	 */
	public void info(Object o)
	{
		AppLog.log(infoCode,ScriptInterpreter.class, m_name, toString(o), m_grant);
	}

	/**
	 * Write a warning log message
	 * @param o Message
	 */
	public void warn(Object o)
	{
		warning(o);
	}
	
	/**
	 * Write a warning log message
	 * @param o Message
	 */
	public void warning(Object o)
	{
		AppLog.log(warningCode,ScriptInterpreter.class, m_name, toString(o), m_grant);
	}
	
	/**
	 * Write an error log
	 * @param o Message
	 */
	public void error(Object o)
	{
		AppLog.log(errorCode,ScriptInterpreter.class, m_name, toString(o), m_grant);
	}
	
	/**
	 * Write a fatal error log
	 * @param o Message
	 */
	public void fatal(Object o)
	{
		AppLog.log(fatalCode,ScriptInterpreter.class, m_name, toString(o), m_grant);
	}

	/**
	 * Write an information to the log file
	 * @param o	Message
	 */
	public void log(Object o)
	{
		// Goes through AppLog.info, so infoCode is not used here.
		AppLog.info(ScriptInterpreter.class, m_name, toString(o), m_grant);
	}
	
	/**
	 * Write a message to the log file with the given code
	 * @param o	Message
	 * @param code code
	 */
	public void log(Object o, String code)
	{
		AppLog.log(code, ScriptInterpreter.class, m_name, toString(o), m_grant);
	}
	
	//
	// Instruction tracing and timing
	//

	private int m_hookLevel = 0;
	/**
	 * Get the console hook level
	 * @return hook level
	 */
	public int getHookLevel()
	{
		return m_hookLevel;
	}
	/**
	 * Set the console hook level
	 * @param tabLevel hook level
	 */
	public void setHookLevel(int tabLevel)
	{
		m_hookLevel = tabLevel;
	}
	/**
	 * Increment the console hook level
	 */
	public void incHookLevel()
	{
		m_hookLevel++;
	}
	/**
	 * Decrement the console hook level
	 */
	public void decHookLevel()
	{
		m_hookLevel--;
	}

	private boolean m_traceHooks = false;
	private boolean m_traceAll = false;
	private boolean m_traceArgs = false;
	private Map<String, Long> m_traceTimes = null;
	private long m_timeout = 0;

	/**
	 * Trace the instruction(s) executed by the current object.
	 * It must be called before calling the objects public method to trace the associated instructions
	 * @param trace Activate the tracing if true
	 */
	public void traceObject(boolean trace)
	{
		if (m_object != null)
			m_object.setParameter("LOG_SQL_USER", trace ? "yes" : null);
	}

	/**
	 * Trace the hooks ran by the object
	 * It must be called before calling the objects public method to trace the associated hooks
	 * @param trace Activate the tracing if true
	 */
	public void traceHooks(boolean trace)
	{
		traceHooks(trace, false, false);
	}

	/**
	 * Trace the hooks and/or arguments ran by/passed to the current object.
	 * It must be called before calling the objects public method to trace the associated hooks and instruction
	 * @param trace If true activate hooks tracing
	 * @param all If true trace all hooks instead of just the implemented ones
	 * @param args If true dump the arguments and result of the traced hooks
	 */
	public void traceHooks(boolean trace, boolean all, boolean args)
	{
		m_traceHooks = trace;
		m_traceAll = all;
		// Changing the tracing mode discards pending start times and resets nesting to 0.
		m_traceTimes = trace ? new HashMap<String, Long>() : null;
		m_hookLevel = 0;
		m_traceArgs = args;
	}
	
	/**
	 * Tests if the console is currently in debug mode
	 * @return true console is currently in debug mode
	 */
	public boolean isDebug() {
		// Debug mode means tracing every hook, not just the implemented ones.
		return m_traceHooks && m_traceAll;
	}
	
	/**
	 * Mark the beginning of the execution of a hook
	 * @param hook hook name
	 */
	public void begin(String hook)
	{
		try
		{
			// The clock is read only when timing or the duration check needs it. Otherwise dt
			// stays 0.
			long dt = m_traceTimes == null && m_maxDuration <= 0 ? 0 : new Date().getTime();
			if (m_traceTimes != null) {
				// The key is the hook name plus the level, so "save" at level 2 becomes "save2".
				// This keeps nested calls apart, while a repeat at the same level overwrites the
				// earlier entry.
				m_traceTimes.put(hook + m_hookLevel, dt);
			}
			// Only one deadline is kept, so a nested begin replaces the outer one.
			m_timeout = m_maxDuration > 0 ? dt + m_maxDuration : 0;
		}
		catch(Exception e)
		{
			// Ignore
		}
	}

	/**
	 * Mark the end of the execution of a hook
	 * @param hook hook name
	 */
	public void end(String hook)
	{
		// Check max duration and log a warning if exceeded
		if (m_timeout > 0) {
			// t1 is the overshoot. With a 1000 ms limit and an end 1500 ms after begin, t1 is 500
			// and the log reads "Duration = 1500ms exceeds 1000ms".
			long t1 = new Date().getTime() - m_timeout;
			if (t1 > 0) AppLog.log("WCORESC002", getClass(), hook, "Duration = "+(t1+m_maxDuration)+"ms exceeds "+m_maxDuration+"ms", (Grant)null);			
		}
	}

	/**
	 * Mark the end of the execution of a hook
	 * @param hook hook name
	 * @param args hook arguments
	 * @param result hook result (null if none)
	 * @param impl true if the hook is implemented, false otherwise
	 */
	public void end(String hook, Object[] args, Object result, boolean impl)
	{
		end(hook);

		// Returns when tracing is off, or when only implemented hooks are traced and this one is
		// not.
		if (!m_traceHooks || !m_traceAll && !impl)
			return;

		long duration = -1;
		if (impl && m_traceTimes != null) {
			long t1 = new Date().getTime();
			Long t0 = m_traceTimes.remove(hook + m_hookLevel);
			// A missing start time or one of 0 yields no duration, and the placeholder time is printed instead.
			if (t0 != null && t0 > 0)
				duration = t1 - t0;
		}

		StringBuilder msg = new StringBuilder();
		if (duration >= 0)
			msg.append("t=").append(Tool.toTimeMillis(duration)).append(" | ");
		else
			msg.append("t=-:--:--.--- | ");
		msg.append(impl ? "IMPL|" : "----|");
		// Nesting is shown as two dashes per level, so level 2 prints "IMPL|----> hook(...)".
		for (int i = 0; i < m_hookLevel; i++) {
			msg.append("--");
		}
		msg.append("> ").append(hook);
		msg.append("(");
		for (int i = 0; args != null && i < args.length; i++)
		{
			if (i > 0) msg.append(", ");
			msg.append(traceParam(args[i], 0, false));
		}
		msg.append(")");
		if (result != null)
		{
			msg.append(" = ");
			msg.append(traceParam(result, 1, false));
		}
		if (m_traceArgs && args != null)
		{
			for (int i = 0; i < args.length; i++)
			{
				msg.append("\narg" + i + ": ").append(traceParam(args[i], 1, true));
			}
		}
		if (m_traceArgs && result != null)
		{
			msg.append("\nresult:\n");
			msg.append(traceParam(result, 1, true));
		}

		AppLog.log(infoCode, ScriptInterpreter.class, m_name, msg.toString(), m_grant);
	}

	/**
	 * Recursion stops past level 5. The summary form cuts strings to 50 chars and shows other
	 * objects by simple class name. The full form lists at most 20 list or map entries, so 25
	 * entries print 20 and then "5more...".
	 */
	private String traceParam(Object p, int level, boolean full)
	{
		if (p == null) {
			return "null";
		}
		if (level > 5) {
			return "";
		}
		String trace = "";
		Class<?> cls = p.getClass();
		String ind = "";
		for (int i = 0; i < level; i++) {
			ind += "  ";
		}
		if (full) {
			trace += ind + cls.getName() + ": ";
		}
		if (p instanceof String) {
			String s = (String)p;
			if (!full && s.length() > 50) {
				s = s.substring(0, 50) + "(...)";
			}
			trace += "\"" + s + "\"";
		} else if (isPrimitive(p)) {
			trace += p.toString();
		} else if (full && cls.isArray()) {
			trace += "\n";
			// Only the first element decides whether an array prints on one line.
			if (Array.getLength(p) > 0 && isPrimitive(Array.get(p, 0))) {
				trace += ind;
				for (int i = 0; i < Array.getLength(p); i++) {
					trace += (i>0?",":"") + String.valueOf(Array.get(p, i));
				}
				trace += "\n";
			} else {
				for (int i = 0; i < Array.getLength(p); i++) {
					trace += ind + "[" + i + "] = " + traceParam(Array.get(p, i), level + 1, full) + "\n";
				}
			}
		} else if (full && p instanceof List<?>) {
			int max = 20;
			trace += "\n";
			List<?> l = (List<?>)p;
			for (int i = 0; i < l.size() && i < max; i++) {
				trace += ind + "[" + i + "] = " + traceParam(l.get(i), level + 1, full) + "\n";
			}
			if (l.size() > max) {
				trace += ind + (l.size() - max) + "more...";
			}
		} else if (full && p instanceof Map<?, ?>) {
			int max = 20;
			trace += "\n";
			Map<?, ?> m = (Map<?, ?>)p;
			Iterator<?> keys = m.keySet().iterator();
			for (int i = 0; keys.hasNext() && i < max; i++) {
				Object key = keys.next();
				trace += ind + "[" + key + "] = "  + traceParam(m.get(key), level + 1, full) + "\n";
			}
			if (m.size() > max) {
				trace += ind + (m.size() - max) + "more...";
			}
		} else if(full && cls.getName().startsWith("com.lanvono.util.")) {
			trace += "\n" + ind + p.toString() + "\n";
		} else { 
			trace += full ? cls.getName() + "\n" : cls.getSimpleName();
		}
		return trace;
	}
	
	private boolean isPrimitive(Object o)
	{
		// A boxed value's class is never primitive, so the instanceof checks decide. Byte is not
		// listed and falls through to the class-name output.
		return o != null && (o.getClass().isPrimitive() ||
				o instanceof String ||
				o instanceof Boolean ||
				o instanceof Character ||
				o instanceof Integer ||
				o instanceof Long ||
				o instanceof Float ||
				o instanceof Double ||
				o instanceof Short
				);
	}
}
