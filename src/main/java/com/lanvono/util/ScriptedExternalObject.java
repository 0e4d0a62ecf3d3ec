/*
 * Runs an external object's behaviour through a script engine taken from its grant's interpreter,
 * falling back to the parent class when there is no script. prepareSource lazily builds one engine
 * and binding set per instance. It binds the console and the object itself as "_" plus its name,
 * runs the interpreter's initializers, and declares an empty script object under the object's
 * name. It then evaluates the shared scripts and the object's own source, which fill that object
 * with functions. display, invokeAction and unitTests each call prepareSource first, then call the
 * matching script function with this bound to the Java object, and combine its result with the
 * parent's output.
 */
package com.lanvono.util;

import com.lanvono.util.exceptions.ActionException;
import com.lanvono.util.exceptions.GrantException;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.util.tools.JavaTool;
import com.lanvono.util.tools.Parameters;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

/**
 * Scripted external object
 */
public class ScriptedExternalObject extends ExternalObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * Script interpreter (see lazy loading in prepareSource())
	 */
	protected transient ScriptInterpreter m_scriptinterpreter = null;
	/**
	 * Script engine created from the script interpreter
	 */
	protected transient ScriptEngine m_scriptengine = null;
	/**
	 * Javascript bindings to use with the script engine
	 */
	protected transient Bindings m_bindings = null;
	/**
	 * Scripted flag (for lazy loading)
	 */
	protected transient Boolean m_isScripted = null;

	/**
	 * Preparing object script source code (lazy loading)
	 * @return Success
	 */
	protected synchronized boolean prepareSource()
	{
		// The console is created before any script check, so it exists even for objects that have
		// no script.
		if (console == null) console = new Console(this);

		// No script
		String scriptId = getScriptId();
		// With no script id, or the default row id, there is nothing to run, so callers use only
		// the parent's behaviour.
		if (Tool.isEmpty(scriptId) || ObjectField.DEFAULT_ROW_ID.equals(scriptId)) return false;
		
		// Scripted?
		if (m_isScripted == null) m_isScripted = new Boolean(!JavaTool.isJavaSource(scriptId));
		// The flag is computed once and cached, so this instance never sees a later switch of the
		// script id to or from a Java source.
		if (!m_isScripted) return false;

		// If already prepared
		if (m_scriptengine != null) return true;
		
		// sharedCode and source record how far the load got, so the catch block can report a setup
		// failure, a shared script failure or an own-script failure.
		SharedScript sharedCode = null;
		String source = null;
		try
		{
			AppLog.log("DCORESC001", getClass(), "prepareSource", getName(), getGrant());
			m_scriptinterpreter = getGrant().getScriptInterpreter();
			m_scriptengine = m_scriptinterpreter.getEngine();
			m_bindings = m_scriptengine.createBindings();
			// Adding console object
			m_bindings.put("console", console);
			m_bindings.put("_" + getName(), this);
			m_scriptengine.eval(m_scriptinterpreter.getInitializers(), m_bindings);
			// The empty object gives the scripts a namespace for their functions, and the callers
			// below test fn !== undefined against it.
			m_scriptengine.eval("var " + getName() + " = {};", m_bindings);
			// Execute shared code first
			List<SharedScript> scrs = getSharedScripts();
			for (int i = 0; scrs != null && i < scrs.size(); i++)
			{
				sharedCode = scrs.get(i);
				m_scriptengine.put("javax.script.filename", sharedCode.getName()); // For debugging
				m_scriptengine.eval(new String(sharedCode.getSource(getGrant())), m_bindings);
			}
			// Cleared so that a failure in readScript or in the object's own script is not blamed
			// on the last shared script.
			sharedCode = null;
			source = readScript(false);
			m_scriptengine.put("javax.script.filename", getName()); // For debugging
			m_scriptengine.eval(source, m_bindings);
			return true;
		}
		catch (Exception e)
		{
			// With the engine set back to null, the next call retries the whole preparation
			// instead of reusing a half-loaded engine.
			m_scriptengine = null;
			if (sharedCode == null && source == null)
				AppLog.log("ECORESC002", getClass(), getName() + ".prepareSource", (String[]) null, e, getGrant());
			else if (source != null)
				m_scriptinterpreter.syntaxError(getName() + ".prepareSource", e, null, getName(), source, getGrant());
			else if (sharedCode != null)
				m_scriptinterpreter.syntaxError(getName() + ".prepareSource", e, sharedCode.getId(), sharedCode.getName(), sharedCode.getSource(getGrant()), getGrant());
		}
		return false;
	}

	/**
	 * Overrides object display
	 */
	@Override
	public Object display(Parameters params)
	{
		String ds = null;
		if (prepareSource())
		{
			String method = "display";
			String fn = getName() + "." + method;
			// Locking the bindings stops concurrent display calls from overwriting each other's
			// out and params entries.
			synchronized(m_bindings)
			{
				try
				{
					StringWriter str = new StringWriter();
					PrintWriter out = new PrintWriter(str);
					m_bindings.put("out", out);
					m_bindings.put("_" + getName() + "_params", params);
					// For an object named Foo, this runs Foo.display.call(_Foo, _Foo_params), or
					// writes an error to the console when Foo.display is undefined.
					String js = "if (" + fn + " !== undefined) " + fn + ".call(_" + getName() + ", _" + getName() + "_params); else console.error(\"Scripted external object: " + fn + " not implemented\");";
					console.begin(method);
					Object res = m_scriptengine.eval(js, m_bindings);
					console.end(method);
					// Raw data as binary
					byte[] bres = ScriptInterpreter.parseByteArray(res);
					// A byte result is returned on its own, and any buffered out text and the
					// parent's display are dropped.
					if (bres != null) return bres;
					// PDF special case
					if (res instanceof String && "application/pdf".equals(getMIMEType()))
					{
						AppLog.error(getClass(), "display", getName() + ".display must return the PDF as a bytes array, not a String.", null, null);
						// After logging, the string is still converted to bytes and returned.
						return Tool.toByteArray(res);
					}
					// Other cases
					out.flush();
					ds = str.toString();
					if (ds == null) ds = "";
					// Text written to out comes first, followed by the string form of the returned
					// value.
					if (res != null) ds += ScriptInterpreter.parseString(res);
				}
				catch (ScriptException e)
				{
					@SuppressWarnings("unchecked")
					List<SharedScript>[] list = new List[] { getSharedScripts() };
					// After a script error ds stays null, so only the parent's display is
					// returned.
					m_scriptinterpreter.runtimeError(fn, e, list, new String[] { getName() }, new String[] { readScript(false) }, getGrant());
				}
				finally
				{
					// Per-call entries are removed even on failure, so they do not leak into later
					// evaluations.
					m_bindings.remove("_" + getName() + "_params");
					m_bindings.remove("out");
				}
			}
			// A redirect is returned alone, without the parent's content.
			if (HTMLTool.isRedirectStatement(ds)) return ds;
		}
		return super.display(params) + (ds != null ? ds : "");
	}

	/**
	 * Overrides invoke action
	 */
	@Override
	public String invokeAction(Action action, Map<String, String> params) throws GrantException, ActionException
	{
		String ret = null;
		if (prepareSource())
		{
			String method = action.getMethod();
			if (!Tool.isEmpty(method))
			{
				String fn = getName() + "." + method;
				try
				{
					// Unlike display, the action's params are not passed, so the function runs
					// with no arguments.
					String js = "if (" + fn + " !== undefined) " + fn + ".call(_" + getName() + ");";
					console.begin(method);
					Object res = m_scriptengine.eval(js, m_bindings);
					console.end(method);
					ret = ScriptInterpreter.parseString(res);
				}
				catch (Exception e)
				{
					AppLog.error(getClass(), fn, "Error executing function: " + fn, e, getGrant());
				}
			}
		}
		String sret = super.invokeAction(action, params);
		// The script result comes first, then the parent's, and a null part becomes an empty
		// string.
		return (ret != null ? ret : "") + (sret != null ? sret : "");
	}

	/**
	 * Overrides unit tests
	 */
	@Override
	public String unitTests()
	{
		String ret = null;
		if (prepareSource())
		{
			String method = "unitTests";
			String fn = getName() + "." + method;
			try
			{
				String js = "if (" + fn + " !== undefined) " + fn + ".call(_" + getName() + ");";
				console.begin(method);
				Object res = m_scriptengine.eval(js, m_bindings);
				console.end(method);
				ret = ScriptInterpreter.parseString(res);
			}
			catch (Exception e)
			{
				AppLog.error(getClass(), fn, "Error executing function: " + fn, e, getGrant());
			}
		}
		// A null or empty script result, which includes any script error, falls back to the
		// parent's unit tests.
		return !Tool.isEmpty(ret) ? ret : super.unitTests();
	}
}
