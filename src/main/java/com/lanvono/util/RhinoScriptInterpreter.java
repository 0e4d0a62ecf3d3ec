package com.lanvono.util;

/**
 * Script interpreter for JavaScript using the Rhino engine
 * <p>The interpreter of grants, grant hooks and scripted adapters: the Rhino
 * engine of {@link JSScriptInterpreter}, with the standard packages imported.
 */
public class RhinoScriptInterpreter extends JSScriptInterpreter {
	/** Default constructor */
	public RhinoScriptInterpreter() { super(); }

	/**
	 * Constructor
	 * @param grant User session
	 */
	public RhinoScriptInterpreter(GrantCore grant) {
		super(grant);
	}
}
