package com.lanvono.util;

import com.lanvono.bpm.ProcessusCore;

/**
 * Script interpreter console helper
 * @deprecated Use {@link Console} instead
 */
@Deprecated
public class ScriptInterpreterConsole extends Console {

      /**
       * Constructor
       * @param grant Grant
       * @param name script engine name available values are the available values returned by {@link ScriptInterpreter#getEngineName()}
       */
      public ScriptInterpreterConsole(GrantCore grant, String name) {
    	  // Each constructor only passes its argument to the matching Console constructor, so this
    	  // class behaves exactly like Console.
    	  super(grant, name);
      }

	/**
	 * Constructor
	 * @param obj Business object
	 */
	public ScriptInterpreterConsole(ObjectCore obj) {
		super(obj);
	}

	/**
	 * Constructor
	 * @param pcs Business process service interface
	 */
	public ScriptInterpreterConsole(ProcessusCore pcs) {
		super(pcs);
	}

	/**
	 * Constructor
	 * @param obj External source business object
	 */
	public ScriptInterpreterConsole(ExternalObject obj) {
		super(obj);
	}
}
