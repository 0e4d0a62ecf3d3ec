/*
 * Renders a display by running a script attached to the disposition instead of Java code.
 * prepareSource loads the script once per instance into bindings on the grant's engine:
 * initializers, an empty namespace object named after the disposition, each shared script, then
 * the disposition's own script. Each display method then calls callFunction, which invokes the
 * same-named function in that namespace, collects what it printed plus its return value, and falls
 * back to the Disposition implementation when the call fails.
 */
package com.lanvono.util;

import com.lanvono.util.tools.JavaTool;
import com.lanvono.util.tools.Parameters;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

/** Generic display class */
public class ScriptedDisposition extends Disposition {
	private static final long serialVersionUID = 1L;

	// Script interpreter instance
	protected transient ScriptInterpreter m_scriptinterpreter=null;
	// Script engine instance
	protected transient ScriptEngine m_scriptengine=null;
	// Bindings
	protected transient Bindings m_bindings=null;

	/**
	 * Null until the first prepareSource; then true unless the script id denotes Java source.
	 */
	protected transient Boolean m_isScripted=null;

	/**
	 * Returns true when the script is loaded and callable; synchronized so two concurrent calls
	 * cannot build the bindings twice.
	 */
	protected synchronized boolean prepareSource(){
		if(console==null) console=new Console(this);
		String scriptId=this.getScriptId();
		if(Tool.isEmpty(scriptId)||ObjectField.DEFAULT_ROW_ID.equals(scriptId)) {
			return false;
		}
		if(m_isScripted==null) m_isScripted=new Boolean(!JavaTool.isJavaSource(scriptId));
		if(!m_isScripted) return false;
		// The engine is only kept after a full successful load, so later calls reuse the same
		// bindings.
		if(m_scriptengine!=null) {
			return true;
		}

		SharedScript sharedscript=null;
		String source=null;
		try {
			m_scriptinterpreter = getGrant().getScriptInterpreter();
			m_scriptengine = m_scriptinterpreter.getEngine();
			m_bindings = m_scriptengine.createBindings();
			m_bindings.put("console",console);
			// "_Name" exposes this Java object to the scripts, while "Name" below is the object
			// the scripts fill with functions.
			m_bindings.put("_"+this.getName(), this);

			//Init script context
			m_scriptengine.eval(m_scriptinterpreter.getInitializers(), m_bindings);
			m_scriptengine.eval("var "+getName()+" = {};", m_bindings);

			//Init shared scripts
			List<SharedScript> scrs=this.getSharedScripts();
			for(int i=0;scrs!=null&&i<scrs.size();i++) {
				sharedscript=scrs.get(i);
				// The file name set here is what ScriptException reports, and runtimeError matches
				// it against shared script names.
				m_scriptengine.put(ScriptEngine.FILENAME,sharedscript.getName());
				m_scriptengine.eval(new String(sharedscript.getSource(getGrant())), m_bindings);
			}

			//Then init dispositon script
			sharedscript=null;

			// sharedscript was reset just above, so the catch can tell whether init, a shared
			// script or this script failed.
			source=this.readScript(false);
			m_scriptengine.put(ScriptEngine.FILENAME,this.getName());
			m_scriptengine.eval(source, m_bindings);
			return true;
		} catch (Exception e) {
			// Dropping the engine makes the next prepareSource retry the whole load.
			m_scriptengine=null;
			if(sharedscript==null&&source==null) {
				AppLog.log("ECORESC002", getClass(), this.getName()+".prepareSource", e.getMessage(), getGrant());
			} else if(source!=null) {
				m_scriptinterpreter.syntaxError(this.getName()+".prepareSource", e, null, this.getName(), source, getGrant());
			} else if(sharedscript!=null) {
				m_scriptinterpreter.syntaxError(this.getName()+".prepareSource", e, sharedscript.getId(), sharedscript.getName(), sharedscript.getSource(getGrant()), getGrant());
			}
			return false;
		}
	}

	/**
	 * Cleanup
	 */
	public void clear(){
		// Leaves m_isScripted as is, so the next call reloads the script without rechecking its
		// id.
		m_scriptinterpreter=null;
		m_scriptengine=null;
		m_bindings=null;
		console=null;
	}

	/**
	 * Call a scripted function
	 * @param function Function name
	 * @param params Parameters
	 * @return Function result
	 */
	private String callFunction(String function, Parameters params) {
		// Null lets the caller fall back to the inherited display.
		if(m_scriptengine==null) return null;
		String ds=null;
		// The "out" and params entries are shared keys in one bindings object, so calls must not
		// overlap.
		synchronized(m_bindings){
			String fn = getName()+"."+function;
			try {
				StringWriter str=new StringWriter();
				PrintWriter out=new PrintWriter(str);
				m_bindings.put("out", out);
				m_bindings.put("_"+getName()+"_"+function+"_params", params);
				console.begin(function);
				// For a disposition "Foo" and function "display" this runs: if (Foo.display !==
				// undefined) Foo.display.call(_Foo, _Foo_display_params); so "this" in the script
				// is the Java object.
				Object res = m_scriptengine.eval("if ("+fn+" !== undefined) "+fn+".call(_"+getName()+", _"+getName()+"_"+function+"_params);", m_bindings);
				console.end(function);
				out.flush();
				ds=str.toString();
				if(Tool.isEmpty(ds)) ds="";

				// The return value is appended after anything printed to out.
				if(res!=null) ds+=ScriptInterpreter.parseString(res);
			} catch(ScriptException e) { // Script error
				@SuppressWarnings("unchecked")
				List<SharedScript>[] list = new List[] { getSharedScripts() };
				// ds stays null here, so the caller falls back to the inherited method.
				m_scriptinterpreter.runtimeError(fn, e, list, new String[] { getName() }, new String[] { this.readScript(false) }, getGrant());
			} catch (Exception e) { // Other error
				AppLog.error(getClass(),"callMethod",null,e,getGrant());
				ds=null;
			} finally {
				// Removed on every path so one call's params and writer never reach the next.
				m_bindings.remove("_"+getName()+"_"+function+"_params");
				m_bindings.remove("out");
			}
		}
		return ds;
	}

	@Override
	public String display(Parameters params) {
		String ds=null;
		// When prepareSource is false the inherited display is not called and an empty string is
		// returned.
		if(prepareSource()){
			ds=callFunction("display", params);
			if(ds==null) ds = super.display(params);
		}
		return ds!=null?ds:"";
	}

	@Override
	public String displayHome(Parameters params) {
		String ds=null;
		if(prepareSource()){
			ds=callFunction("displayHome", params);
			if(ds==null) ds=super.displayHome(params);
		}
		return ds!=null?ds:"";
	}

	@Override
	public String displayPublic(Parameters params) {
		String ds=null;
		if(prepareSource()){
			ds=callFunction("displayPublic", params);
			if(ds==null) ds=super.displayPublic(params);
		}
		return ds!=null?ds:"";
	}

	@Override
	public String displayPublicHome(Parameters params) {
		String ds=null;
		if(prepareSource()){
			ds=callFunction("displayPublicHome", params);
			if(ds==null) ds=super.displayPublicHome(params);
		}
		return ds!=null?ds:"";
	}

	@Override
	public String displayLogon(Parameters params) {
		String ds=null;
		if(prepareSource()){
			ds=callFunction("displayLogon", params);
			if(ds==null) ds=super.displayLogon(params);
		}
		return ds!=null?ds:"";
	}

	@Override
	public String displayLogout(Parameters params) {
		String ds=null;
		if(prepareSource()){
			ds=callFunction("displayLogout", params);
			if(ds==null) ds=super.displayLogout(params);
		}
		return ds!=null?ds:"";
	}

	@Override
	public String unitTests() {
		String ret=null;
		if(prepareSource()){
			ret=callFunction("unitTests", null);
			if(ret==null) ret = super.unitTests();
		}
		return ret!=null?ret:"";
	}
}
