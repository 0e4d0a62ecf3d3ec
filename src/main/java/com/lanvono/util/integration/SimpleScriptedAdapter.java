/*
 * Runs an adapter whose pre-process, process and post-process steps are functions defined in a
 * script evaluated by a Rhino-based engine. init sets up the streams through the parent, then
 * builds one engine and one bindings set, evaluates the initializers, package imports, an empty
 * namespace object named after the adapter, any shared scripts linked to the adapter, and finally
 * the adapter's own script. Each lifecycle method evaluates a call to the matching function on
 * that namespace, with the adapter itself, bound as "_" plus its name, used as this; undefined
 * functions are skipped. Errors in each step are logged and the lifecycle carries on.
 */
package com.lanvono.util.integration;

import com.lanvono.util.AppLog;
import com.lanvono.util.Console;
import com.lanvono.util.DocumentDB;
import com.lanvono.util.Grant;
import com.lanvono.util.ObjectField;
import com.lanvono.util.RhinoScriptInterpreter;
import com.lanvono.util.ScriptInterpreter;
import com.lanvono.util.SharedScript;
import com.lanvono.util.Tool;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptEngine;

/**
 * Scripted adapter providing hooks for pre/process/post processes
 */
public class SimpleScriptedAdapter extends SimpleAdapter {
	private static final long serialVersionUID = 1L;

	/**
	 * Script ID
	 */
	private String m_scriptId = null;

	/**
	 * Get the script ID
	 * @return script ID
	 */
	public String getScriptId() {
		return m_scriptId;
	}

	/**
	 * Set the script ID
	 * @param id script ID
	 */
	public void setScriptId(String id) {
		m_scriptId = id;
	}

	/**
	 * Script
	 */
	private String m_script = null;

	/**
	 * Get the script
	 * @return script
	 */
	public String getScript() {
		return m_script;
	}

	/**
	 * Set the script
	 * @param s script
	 */
	public void setScript(String s) {
		m_script = s;
	}

	/**
	 * Script interpreter
	 */
	private transient ScriptInterpreter m_scriptinterpreter = null;
	/**
	 * Script engine
	 */
	private transient ScriptEngine m_scriptengine = null;
	/**
	 * Script bindings
	 */
	private transient Bindings m_bindings = null;

	/**
	 * {@inheritDoc}
     */
	@Override
	public void init(String name,
					 Grant grant,
					 InputStream inStream,
					 OutputStream outStream,
					 OutputStream errStream,
					 OutputStream reportStream,
					 Map<String, Object> params,
					 String trackId,
					 String origin) {
		// Call super implementation
		super.init(name, grant, inStream, outStream, errStream, reportStream, params, trackId, origin);

		// Initialize script if required
		String id = this.getScriptId();
		// Any script given through setScript is replaced here; the text comes from the document
		// store only when the ID is set and is not ObjectField.DEFAULT_ROW_ID, otherwise the
		// adapter's own script is empty.
		m_script = (!Tool.isEmpty(id) && !id.equals(ObjectField.DEFAULT_ROW_ID)) ? DocumentDB.toString(id) : "";

		try {
			// Compile script
			m_scriptinterpreter = new RhinoScriptInterpreter(this.getGrant());
			m_scriptengine = m_scriptinterpreter.getEngine();
			m_bindings = m_scriptengine.createBindings();

			// Console
			if (this.console == null) this.console = new Console(this.getGrant(), this.getName());
			// A console is built only when none was set before init, so one supplied through
			// setConsole is kept.
			m_bindings.put("console", this.console);

			// Adapter binding always available (with underscore prefix)
			m_bindings.put("_" + name, this);

			// Initializers
			m_scriptengine.eval(m_scriptinterpreter.getInitializers(), m_bindings);

			// Packages imports
			m_scriptengine.eval("importPackage(Packages.java.io);\n");
			m_scriptengine.eval("importPackage(Packages.com.lanvono.util.integration);\n");

			// Adapter namespace
			m_scriptengine.eval("var " + name + " = {};", m_bindings);

			// Shared scripts loading
			if (!Tool.isEmpty(this.getScriptId())) {
				// Shared scripts are those linked to this adapter's row via the key 'Adapter:'
				// plus row ID; quotes in the name are doubled to keep it one SQL literal, and
				// ordering by code gives a stable evaluation order ahead of the adapter script.
				String sql = "select s.scr_code from m_adapter a, m_script_usage u, m_script s"
							+ " where a.adp_name='" + name.replace("'", "''") + "'"
							+ " and u.scu_object=" + this.getGrant().getDBConcat("'Adapter:'", "a.row_id")
							+ " and s.row_id=u.scu_script_id"
							+ " order by s.scr_code asc";
				for (String[] scr : this.getGrant().query(null, sql)) {
					SharedScript s = this.getGrant().getSharedScript(scr[0]);
					m_scriptengine.eval(new String(s.getSource(this.getGrant())), m_bindings);
				}
			}

			// Script compilation
			m_scriptengine.eval(m_script, m_bindings);
		} catch (Exception e) {
			AppLog.log("ECORESC002", this.getClass(), this.getName() + ".init", e.getMessage(), this.getGrant());
		}
	}

	/**
	 * {@inheritDoc}
     */
	@Override
    public String preProcess() {
		try {
			// The script hook runs before the parent writes the output header and start log lines.
			m_scriptengine.eval("if (" + this.getName() + ".preProcess !== undefined) " + this.getName() + ".preProcess.call(_" + this.getName() + ");", m_bindings);
		} catch (Exception e) {
			AppLog.log("ECORESC002", this.getClass(), this.getName() + ".preProcess", e.getMessage(), this.getGrant());
		}
 		return super.preProcess();
	}
	
	/**
	 * {@inheritDoc}
     */
	@Override
	public void process() throws InterruptedException {
		try {
			// The parent process is not called, so the script hook is the whole processing step
			// and the status stays 'T' unless the script changes it.
			m_scriptengine.eval("if (" + this.getName() + ".process !== undefined) " + this.getName() + ".process.call(_" + this.getName() + ");", m_bindings);
		} catch (Exception e) {
			AppLog.log("ECORESC002", this.getClass(), this.getName() + ".process", e.getMessage(), this.getGrant());
		}
    }

	/**
	 * {@inheritDoc}
     */
	@Override
    public void postProcess() {
		try {
			m_scriptengine.eval("if (" + this.getName() + ".postProcess !== undefined) " + this.getName() + ".postProcess.call(_" + this.getName() + ");", m_bindings);
		} catch (Exception e) {
			AppLog.log("ECORESC002", this.getClass(), this.getName() + ".postProcess", e.getMessage(), this.getGrant());
		}
 		// The parent writes the footer and logs the status after the hook, so a status set by the
 		// script is the one reported.
 		super.postProcess();
	}
}
