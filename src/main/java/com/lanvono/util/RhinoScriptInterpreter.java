package com.lanvono.util;

import java.io.IOException;
import java.io.Reader;

import javax.script.AbstractScriptEngine;
import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;
import javax.script.ScriptException;
import javax.script.SimpleBindings;

import org.apache.commons.io.IOUtils;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.ConsString;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

/**
 * Script interpreter for JavaScript using the Rhino engine
 * <p>Same as {@link JSScriptInterpreter}, with an engine whose top level scope is a Rhino
 * importer: scripts may call <code>importPackage</code> and <code>importClass</code>, and the
 * imports stay for the next evaluations of the same engine.
 * <p>Variables of the bindings are the script's global variables: top level
 * assignments and declarations are written back to the bindings.
 */
public class RhinoScriptInterpreter extends JSScriptInterpreter {
	/** Default constructor */
	public RhinoScriptInterpreter() {
		super();
		m_engine = new Engine();
	}

	/**
	 * Constructor
	 * @param grant User session
	 */
	public RhinoScriptInterpreter(GrantCore grant) {
		super(grant);
		m_engine = new Engine();
	}

	/**
	 * Rhino script engine with an importer top level scope
	 */
	private static class Engine extends AbstractScriptEngine {
		/** Top level scope (standard objects and imports), shared by the evaluations */
		private ScriptableObject m_top = null;

		@Override
		public Object eval(String script, ScriptContext ctx) throws ScriptException {
			Context cx = ContextFactory.getGlobal().enterContext();
			try {
				cx.setLanguageVersion(Context.VERSION_ES6);
				// Interpreted: no class generated per evaluation, and no size limit of compiled methods
				cx.setOptimizationLevel(-1);
				cx.setApplicationClassLoader(RhinoScriptInterpreter.class.getClassLoader());
				synchronized (this) {
					if (m_top == null) {
						final ScriptableObject top = new ImporterTopLevel(cx);
						// Imports go to this top level scope, whatever the scope of the caller
						for (String fn : new String[] { "importPackage", "importClass" }) {
							final Function f = (Function)top.get(fn, top);
							top.put(fn, top, new BaseFunction() {
								private static final long serialVersionUID = 1L;
								@Override
								public Object call(Context c, Scriptable scope, Scriptable thisObj, Object[] args) {
									return f.call(c, top, top, args);
								}
							});
						}
						m_top = top;
					}
				}
				Scriptable scope = new BindingsScope(ctx, m_top);
				Object name = ctx.getAttribute(ScriptEngine.FILENAME);
				if (name == null) name = get(ScriptEngine.FILENAME);
				return toJava(cx.evaluateString(scope, script, name != null ? name.toString() : "eval", 1, null));
			} catch (RhinoException e) {
				throw new ScriptException(e.getMessage(), e.sourceName(), e.lineNumber(), e.columnNumber());
			} catch (RuntimeException e) {
				ScriptException se = new ScriptException(e.toString());
				se.initCause(e);
				throw se;
			} finally {
				Context.exit();
			}
		}

		@Override
		public Object eval(Reader reader, ScriptContext ctx) throws ScriptException {
			try {
				return eval(IOUtils.toString(reader), ctx);
			} catch (IOException e) {
				throw new ScriptException(e);
			}
		}

		@Override
		public Bindings createBindings() {
			return new SimpleBindings();
		}

		/** Not created by a factory */
		@Override
		public ScriptEngineFactory getFactory() {
			return null;
		}
	}

	/**
	 * Script value to Java: wrapped Java objects unwrapped, strings as String, undefined as null
	 * (JavaScript objects and numbers unchanged)
	 */
	private static Object toJava(Object v) {
		if (v instanceof Wrapper) return ((Wrapper)v).unwrap();
		if (v instanceof ConsString) return v.toString();
		if (v == Undefined.instance || v == Scriptable.NOT_FOUND) return null;
		return v;
	}

	/**
	 * Global scope of one evaluation: reads and writes the attributes of the script context;
	 * other names are looked up in the top level scope
	 */
	private static class BindingsScope extends ScriptableObject {
		private static final long serialVersionUID = 1L;
		private final transient ScriptContext m_ctx;

		BindingsScope(ScriptContext ctx, Scriptable top) {
			m_ctx = ctx;
			setPrototype(top);
		}

		@Override
		public String getClassName() {
			return "global";
		}

		@Override
		public Object get(String name, Scriptable start) {
			int s = m_ctx.getAttributesScope(name);
			// Not a variable: standard objects, packages and imported classes of the top level
			Scriptable top = getPrototype();
			return s < 0 ? top.get(name, top) : Context.javaToJS(m_ctx.getAttribute(name, s), this);
		}

		@Override
		public boolean has(String name, Scriptable start) {
			return m_ctx.getAttributesScope(name) >= 0;
		}

		@Override
		public void put(String name, Scriptable start, Object value) {
			int s = m_ctx.getAttributesScope(name);
			m_ctx.setAttribute(name, toJava(value), s < 0 ? ScriptContext.ENGINE_SCOPE : s);
		}

		@Override
		public void delete(String name) {
			int s = m_ctx.getAttributesScope(name);
			if (s >= 0) m_ctx.removeAttribute(name, s);
		}

		@Override
		public Object[] getIds() {
			return m_ctx.getBindings(ScriptContext.ENGINE_SCOPE).keySet().toArray();
		}
	}
}
