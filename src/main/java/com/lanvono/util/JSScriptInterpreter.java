package com.lanvono.util;

import com.lanvono.util.exceptions.ScriptException;

import java.io.InputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.tools.debugger.Main;

/**
 * Script interpreter for JavaScript (Rhino)
 * <p>This class manages an internal Rhino interpreter that evaluates scripts
 * specific to the Javascript language.
 * <p>The debugger is the Rhino Swing debugger.
 */
public class JSScriptInterpreter extends ScriptInterpreter {
	/** Default constructor */
	public JSScriptInterpreter() { super(); }

	/**
	 * Constructor
	 * @param grant User session
	 */
	public JSScriptInterpreter(GrantCore grant) {
		super(grant);
	}
	
	@Override
	public String getEngineName() {
		return "rhino";
	}

	@Override
	public String getEngineVersion() {
		try {
			ContextFactory factory = new ContextFactory();
			Context context = factory.enterContext();
			try {
				return context.getImplementationVersion();
			} finally {
				Context.exit();
			}
		} catch(Exception e) {
			return null;
		}
	}

	@Override
	public void check(String script) throws ScriptException {
		// No syntax check is done
	}

	private boolean initializers = false;

	@Override
	public String getInitializers() {
		// Initializers are returned only on the first call
		if (!initializers) {
			initializers = true;
			StringBuilder script = new StringBuilder();
			if ("nashorn".equals("rhino")) {
				// Required for Nashorn
				script.append("load(\"nashorn:mozilla_compat.js\");");
			}
			List<String> standardPackages = Arrays.asList(STANDARD_PACKAGES);
			for(int i = 0; i < standardPackages.size(); i++)
				script.append("importPackage(Packages." + standardPackages.get(i) + ");\n");
			return script.toString();
		}
		return "";
	}

	@SuppressWarnings("deprecation")
	@Override
	public void debug(String name, String src) {
		try {
			if ("nashorn".equals("rhino")) return; // Nashorn takes care of debugging
			ContextFactory factory = new ContextFactory();
			Main dbg = new Main(name);
			dbg.attachTo(factory);
			Context context = factory.enterContext();
			InputStream savedIn = System.in;
			PrintStream savedOut = System.out;
			PrintStream savedErr = System.err;
			try {
				context.setApplicationClassLoader(getClass().getClassLoader());
				ScriptableObject scope = context.initStandardObjects(); // Initialize the standard objects (Object, Function, etc.)
				System.setIn(dbg.getIn());
				System.setOut(dbg.getOut());
				System.setErr(dbg.getErr());
				dbg.setBreakOnEnter(true);
				dbg.setScope(scope);
				dbg.setSize(800, 600);
				dbg.setVisible(true);
				dbg.setExitAction(new Runnable(){
					@Override
					public void run() {
						dbg.dispose();
					}
				});
				context.evaluateString(scope, src, name, 1, null);
			} finally {
				System.setIn(savedIn);
				System.setOut(savedOut);
				System.setErr(savedErr);
				Context.exit();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Test interpreter
	 * @param args Main arguments (not used)
	 */
	public static void main(String[] args) {
		try {
			String script = "(function() {\n\tvar h = 'Hello';\n\tvar w = 'world!';\n\tvar hw = h + ' ' + w;\n" +
							"\tjava.lang.System.out.println(new java.util.Date() + ' - ' + hw);\n\treturn hw;\n})();";
			System.out.println("Script: " + script );
			ScriptInterpreter s = new JSScriptInterpreter();
			Object res = s.eval(script);
			System.out.println("Result: " + res);
		} catch (ScriptException e) {
			e.printStackTrace();
		}
	}
}
