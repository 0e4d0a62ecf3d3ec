/*
 * Lets a processus definition supply its lifecycle hooks in a script instead of Java. Before each
 * hook, prepareSource builds a fresh script engine context. It then evaluates the interpreter
 * initializers, the shared scripts and the processus script, and records which known hook names
 * the script defines. callFunction runs a recorded hook through a script-side wrapper that reports
 * to the console. Each overridden hook parses the script result and falls back to the superclass
 * when the script returns nothing or the processus is not scripted. Pre hooks raise the console
 * hook level and post hooks lower it, so nesting is tracked across a pre/post pair.
 */
package com.lanvono.bpm;

import com.lanvono.util.AppLog;
import com.lanvono.util.Console;
import com.lanvono.util.Grant;
import com.lanvono.util.Message;
import com.lanvono.util.ObjectField;
import com.lanvono.util.ScriptInterpreter;
import com.lanvono.util.SharedScript;
import com.lanvono.util.Tool;
import com.lanvono.util.exceptions.MethodException;
import com.lanvono.util.tools.JavaTool;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

/**
 * Scripted processus definition<br/>
 * Scripted processus hooks have to be defined in the processus script
 */
public class ScriptedProcessus extends Processus
{
	private static final long serialVersionUID = 1L;

	/**
	 * Script interpreter (lazy loaded)
	 */
	protected transient ScriptInterpreter m_scriptinterpreter;

	/**
	 * Script engine (lazy loaded)
	 */
	protected transient ScriptEngine m_scriptengine;

	/**
	 * Script execution context (lazy loaded)
	 */
	protected transient Bindings m_bindings;

	/**
	 * Transient for "isScripted" flag caching
	 */
	protected transient Boolean m_isScripted;

	/**
	 * List of known scripted hooks (static)
	 */
	protected static List<String> SCRIPTED_HOOKS;

	/**
	 * Scripted hooks found for the processus (lazy loaded)
	 */
	protected transient Map<String, String> m_scriptedHooks;

	static {
		// Known hooks are the public methods declared by this class
		SCRIPTED_HOOKS = new ArrayList<>();
		// Hook names are collected by reflection from the public methods declared here, so adding
		// a public method makes a script function of the same name discoverable.
		synchronized(SCRIPTED_HOOKS) {
			if(SCRIPTED_HOOKS.isEmpty())
				for(Method method: ScriptedProcessus.class.getDeclaredMethods()) {
					int modifiers = method.getModifiers();
					if(Modifier.isPublic(modifiers)) {
						String m = method.getName();
						// An overloaded method name is added only once, so the list holds distinct
						// names.
						if(!SCRIPTED_HOOKS.contains(m)) SCRIPTED_HOOKS.add(m);
					}
				}
		}
	}

	/**
	 * Clear cached data
	 */
	public void clear()
	{
		// After clear the next prepareSource rebuilds everything, but m_isScripted is kept, so the
		// scripted-or-Java decision is not recomputed.
		m_scriptinterpreter = null;
		m_scriptengine = null;
		m_bindings = null;
		m_scriptedHooks = null;
		console = null;
	}

	/**
	 * Prepare source (load script source extract hooks)
	 */
	protected synchronized boolean prepareSource()
	{
		// The console is created once and reused across rebuilds, because every new bindings set
		// is given the same instance.
		if(console == null) console = new Console(this);

		// Is it a scripted processus?
		String scriptId = getScriptId();
		// A blank id or the default row id means no script is attached, so callers use the
		// superclass behaviour.
		if(Tool.isEmpty(scriptId) || ObjectField.DEFAULT_ROW_ID.equals(scriptId)) return false;

		// Cached for this instance: a script id recognised as Java source marks the processus as
		// not scripted.
		if(m_isScripted == null) m_isScripted = new Boolean(!JavaTool.isJavaSource(scriptId));
		if(!m_isScripted) return false;

		// This runs on every hook call, so the engine, bindings and hook map are rebuilt each time
		// from the current sources.
		try {
			AppLog.log("DCORESC001", getClass(), "prepareSource", getName(), getGrant());

			m_scriptinterpreter = getGrant().getScriptInterpreter();
			m_scriptengine = m_scriptinterpreter.getEngine();
			m_bindings = m_scriptengine.createBindings();

			// console
			m_bindings.put("console", console);

			// Processus namespace
			m_bindings.put("_"+getName(), this); // For internal scripted engine usage
			// Order matters: initializers first, then an empty object named after the processus
			// for the scripts to fill, then shared scripts, then the processus script, so later
			// code can use earlier definitions.
			m_scriptengine.eval(m_scriptinterpreter.getInitializers(), m_bindings);
			m_scriptengine.eval("var "+getName()+" = {};", m_bindings);

			// Shared scripts
			List<SharedScript> scrs = getSharedScripts();
			// A null shared script list is treated as empty.
			for(int i=0; scrs!=null && i<scrs.size(); i++) m_scriptengine.eval(scrs.get(i).getSource(getGrant()), m_bindings);

			// Process
			m_scriptengine.eval(readScript(false), m_bindings);

			// Methods wrappers
			StringBuilder wrapperSource = new StringBuilder();
			// The wrapper prefixes the hook name with the processus name and copies the Java
			// argument array into a script array. It calls f with the processus object as this and
			// brackets the call with console begin/end. With null args, f is applied with no
			// arguments.
			wrapperSource.append("function __wrapper(f, n, args) {");
				wrapperSource.append("n = \""+getName()+".\" + n;");
				wrapperSource.append("var p = undefined;");
				wrapperSource.append("if (args) {");
					wrapperSource.append("p = [];");
					wrapperSource.append("for (var i=0; i<args.length; i++) p.push(args[i]);");
				wrapperSource.append("}");
				wrapperSource.append("console.begin(n);");
				wrapperSource.append("var r = f!=undefined ? f.apply(_"+getName()+", p) : null;");
				wrapperSource.append("console.end(n, args, r, f!=undefined);");
				wrapperSource.append("return r;");
			wrapperSource.append("}");
			// For each known hook name that the script defined on the processus object, the map
			// receives name to "Processus.name", for example preActivate to "Order.preActivate".
			wrapperSource.append("(function() {");
				wrapperSource.append("for (var i=0; i<fns.size(); i++) {");
					wrapperSource.append("var fn = fns.get(i);");
					wrapperSource.append("var f = "+getName()+"[fn];");
					wrapperSource.append("if (f) fs.put(fn, \""+getName()+".\" + fn);");
				wrapperSource.append("}");
			wrapperSource.append("})();");
			m_scriptedHooks = new HashMap<String, String>();
			m_bindings.put("fns", SCRIPTED_HOOKS);
			m_bindings.put("fs", m_scriptedHooks);
			m_scriptengine.eval(wrapperSource.toString(), m_bindings);
			// The temporary list and map bindings are removed so later evaluations in these
			// bindings cannot see them.
			m_bindings.remove("fns");
			m_bindings.remove("fs");

			// The per-hook detail string is built only when the debug event is enabled.
			if(getGrant().getLogEvent("DCORESC001").isEnabled()) {
				StringBuilder hookLog = new StringBuilder("Found "+m_scriptedHooks.size()+" scripted hook(s) for processus "+getName()+":");
				for(Map.Entry<String, String> entry: m_scriptedHooks.entrySet()) hookLog.append(" "+entry.getKey()+"="+entry.getValue());
				AppLog.log("DCORESC001", getClass(), "prepareSource", hookLog.toString());
			}
		} catch(Exception e) {
			// On any failure the engine state is dropped and false is returned, so every hook
			// falls back to the superclass.
			AppLog.log("ECORESC002", getClass(), getName()+".prepareSource", e.getMessage(), getGrant());
			m_scriptinterpreter = null;
			m_scriptengine = null;
			m_bindings = null;
			return false;
		}

		return true;
	}

	/**
	 * Get scripted method call result
	 * @param function Function name
	 * @param parameters Method parameters
	 * @param level Level (>0 incrment, =0, <0 decrement)
	 * @return null or method return result
	 */
	protected Object callFunction(String function, Object[] parameters, int level)
	{
		// Treated as a standard hook, resolved through the map built by prepareSource.
		return callFunction(function, false, parameters, level);
	}

	/**
	 * Get scripted method call result
	 * @param function Function name
	 * @param custom Custom method (not default BPM one)
	 * @param parameters Method parameters
	 * @param level Level (>0 incrment, =0, <0 decrement)
	 * @return null or method return result
	 */
	protected Object callFunction(String function, boolean custom, Object[] parameters, int level)
	{
		// Callers run this only after prepareSource returned true, so m_bindings and
		// m_scriptedHooks are set. A custom name is always tried as "Processus.function"; a
		// standard hook is used only if the script defined it.
		String fn = custom ? getName()+"."+function : m_scriptedHooks.get(function);
		boolean debug = console != null && console.isDebug();
		// In debug mode an absent hook still reaches the console trace, with found set to false.
		if(fn == null && !debug) return null;

		Object ret = null;
		// Locked on the bindings because the shared __parameters binding must not be overwritten
		// by a concurrent call.
		synchronized(m_bindings) {
			if(console != null) {
				if(level > 0) console.incHookLevel();
				console.begin(function);
			}

			if(fn != null)
				try {
					m_bindings.put("__parameters", parameters);
					// For processus Order and hook preLock this evaluates:
					// __wrapper(Order.preLock, "preLock", __parameters);
					String call = new StringBuilder()
						.append("__wrapper(")
						.append(fn)
						.append(", \"")
						.append(function)
						.append("\", ")
						.append("__parameters")
						.append(");")
						.toString();
					ret = m_scriptengine.eval(call, m_bindings);
				} catch (ScriptException e) {
					// A script error is logged and yields null, which makes callers fall back to
					// the superclass.
					AppLog.log("ECORESC002", getClass(), fn, e.getMessage(), getGrant());
					ret = null;
				} finally {
					// Removed even after an error so parameters do not leak into later
					// evaluations.
					m_bindings.remove("__parameters");
				}

			if(console != null) {
				console.end(function, parameters, ret, fn != null);
				if(level < 0) console.decHookLevel();
			}
		}

		return ret;
	}

	@Override
	public void postInstantiate(Grant grant)
	{
		// The scripted hook runs first, then the superclass hook, in both branches.
		if(prepareSource()) {
			callFunction("postInstantiate", new Object[]{grant}, 0);
			super.postInstantiate(grant);
		} else super.postInstantiate(grant);
	}

	@Override
	public Message preActivate()
	{
		// Any non-null script message wins, even an OK one; only null falls back to super. A
		// failing message lowers the hook level here, since the matching lowering otherwise comes
		// from the post hook's level -1 call.
		if(prepareSource()) {
			Message m = ScriptInterpreter.parseMessage(callFunction("preActivate", null, 1));
			if(m != null && !m.isOk()) console.decHookLevel();
			return m != null ? m : super.preActivate();
		} else return super.preActivate();
	}

	@Override
	public void postActivate()
	{
		if(prepareSource()) {
			callFunction("postActivate", null, -1);
			super.postActivate();
		} else super.postActivate();
	}

	@Override
	public Message preTerminate()
	{
		// Same pattern as preActivate.
		if(prepareSource()) {
			Message m = ScriptInterpreter.parseMessage(callFunction("preTerminate", null, 1));
			if(m != null && !m.isOk()) console.decHookLevel();
			return m != null ? m : super.preTerminate();
		} else return super.preTerminate();
	}

	@Override
	public void postTerminate()
	{
		if(prepareSource()) {
			callFunction("postTerminate", null, -1);
			super.postTerminate();
		} else super.postTerminate();
	}

	@Override
	public Message preAbandon()
	{
		if(prepareSource()) {
			Message m = ScriptInterpreter.parseMessage(callFunction("preAbandon", null, 1));
			if(m != null && !m.isOk()) console.decHookLevel();
			return m != null ? m : super.preAbandon();
		} else return super.preAbandon();
	}

	@Override
	public void postAbandon()
	{
		if(prepareSource()) {
			callFunction("postAbandon", null, -1);
			super.postAbandon();
		} else super.postAbandon();
	}

	@Override
	public Message preLock(ActivityFile context)
	{
		// Same pattern as preActivate, with the activity context passed to the script.
		if(prepareSource()) {
			Message m = ScriptInterpreter.parseMessage(callFunction("preLock", new Object[] {context}, 1));
			if(m != null && !m.isOk()) console.decHookLevel();
			return m != null ? m : super.preLock(context);
		} else return super.preLock(context);
	}

	@Override
	public void postLock(ActivityFile context)
	{
		if(prepareSource()) {
			callFunction("postLock", new Object[] {context}, -1);
			super.postLock(context);
		} else super.postLock(context);
	}

	@Override
	public Message preUnlock(ActivityFile context)
	{
		if(prepareSource()) {
			Message m = ScriptInterpreter.parseMessage(callFunction("preUnlock", new Object[] {context}, 1));
			if(m != null && !m.isOk()) console.decHookLevel();
			return m != null ? m : super.preUnlock(context);
		} else return super.preUnlock(context);
	}

	@Override
	public void postUnlock(ActivityFile context)
	{
		if(prepareSource()) {
			callFunction("postUnlock", new Object[] {context}, -1);
			super.postUnlock(context);
		} else super.postUnlock(context);
	}

	@Override
	public Message preValidate(ActivityFile context)
	{
		if(prepareSource()) {
			Message m = ScriptInterpreter.parseMessage(callFunction("preValidate", new Object[] {context}, 1));
			if(m != null && !m.isOk()) console.decHookLevel();
			return m != null ? m : super.preValidate(context);
		} else return super.preValidate(context);
	}

	@Override
	public void postValidate(ActivityFile context)
	{
		if(prepareSource()) {
			callFunction("postValidate", new Object[] {context}, -1);
			super.postValidate(context);
		} else super.postValidate(context);
	}

	@Override
	public Message preCancel(ActivityFile context)
	{
		if(prepareSource()) {
			Message m = ScriptInterpreter.parseMessage(callFunction("preCancel", new Object[] {context}, 1));
			if(m != null && !m.isOk()) console.decHookLevel();
			return m != null ? m : super.preCancel(context);
		} else return super.preCancel(context);
	}

	@Override
	public void postCancel(ActivityFile context)
	{
		if(prepareSource()) {
			callFunction("postCancel", new Object[] {context}, -1);
			super.postCancel(context);
		} else super.postCancel(context);
	}

	@Override
	public String getMainObject(ActivityFile context)
	{
		if(prepareSource()) {
			// An empty or null script result falls back to the superclass main object.
			String r = ScriptInterpreter.parseString(callFunction("getMainObject", new Object[] {context}, 0));
			return !Tool.isEmpty(r) ? r : super.getMainObject(context);
		} else return super.getMainObject(context);
	}

	@Override
	public void invokeCallback(ActivityFile context, String callbackName) throws MethodException
	{
		if(prepareSource()) {
			// The scripted callback and the superclass callback both run, and a superclass
			// MethodException is swallowed.
			callFunction(callbackName, true, new Object[] { context }, 0);
			try { super.invokeCallback(context, callbackName); } catch(MethodException e) { /* Ignore */ }
		} else try { super.invokeCallback(context, callbackName); } catch(MethodException e) { /* Ignore */ }
	}

	@Override
	public String invokePageMethod(ActivityFile context, Object ctx, String method) throws MethodException
	{
		if(prepareSource()) {
			// Only a null script result tries the superclass; its MethodException leaves null as
			// the result.
			String res = ScriptInterpreter.parseString(callFunction(method, true, new Object[] { context, ctx }, 0));
			if(res == null) try { res = super.invokePageMethod(context, ctx, method); } catch(MethodException e) { /* Ignore */ }
			return res;
		}
		else try {
			return super.invokePageMethod(context, ctx, method);
		} catch(MethodException e) {
			return null;
		}
	}

	@Override
	public String invokeServiceMethod(ActivityFile context, String method, List<?> params) throws MethodException
	{
		if(prepareSource()) {
			// Same fallback as invokePageMethod, with the service parameter list passed to the
			// script.
			String res = ScriptInterpreter.parseString(callFunction(method, true, new Object[] { context, params }, 0));
			if(res == null) try { res = super.invokeServiceMethod(context, method, params); } catch(MethodException e) { /* Ignore */ }
			return res;
		}
		else try {
			return super.invokeServiceMethod(context, method, params);
		} catch(MethodException e) {
			return null;
		}
	}

	@Override
	public String unitTests()
	{
		if(prepareSource()) {
			// An empty script report falls back to the superclass tests.
			String r = ScriptInterpreter.parseString(callFunction("unitTests", null, 0));
			return !Tool.isEmpty(r) ? r : super.unitTests();
		} else return super.unitTests();
	}
}
