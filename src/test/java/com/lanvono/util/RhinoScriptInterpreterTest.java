/*
 * Exercises RhinoScriptInterpreter in two ways. One is its eval, which takes maps of inputs and
 * outputs; the other is its raw ScriptEngine, with separate bindings and a file name.
 */
package com.lanvono.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptEngine;

import org.junit.jupiter.api.Test;

class RhinoScriptInterpreterTest {
	@Test
	void evaluatesWithStandardPackagesAndParameters() throws Exception {
		ScriptInterpreter s = new RhinoScriptInterpreter();
		Map<String, Object> in = new HashMap<>();
		in.put("n", 6);
		Map<String, Object> out = new HashMap<>();
		out.put("text", null);
		// Input n is 6, so the list holds 42 and the script sets text to n=42. The last statement,
		// l.size(), gives 1 as the result. ArrayList resolves without an import, and text is read
		// back because it is a key of out.
		Object r = s.eval("var l = new ArrayList(); l.add(n * 7); text = 'n=' + l.get(0); l.size();", in, out);
		assertEquals(1, ScriptInterpreter.parseInt(r));
		assertEquals("n=42", out.get("text"));
		// A syntax error comes out as the platform's own ScriptException rather than the javax
		// one.
		assertThrows(com.lanvono.util.exceptions.ScriptException.class, () -> s.eval("var = ;"));
	}

	@Test
	void importsStayForOtherBindingsAndErrorsNameTheSource() throws Exception {
		ScriptEngine e = new RhinoScriptInterpreter().getEngine();
		// The package is imported in the engine's own scope, yet File still resolves in the
		// separate bindings b.
		e.eval("importPackage(Packages.java.io);");
		Bindings b = e.createBindings();
		e.eval("var Hooks = {}; Hooks.name = function(p) { return new File(p).getName(); };", b);
		assertEquals("tmp", e.eval("Hooks.name('/var/tmp')", b));
		// The FILENAME set on the engine is carried into the error raised by a script run with b.
		e.put(ScriptEngine.FILENAME, "GrantHooks");
		javax.script.ScriptException ex = assertThrows(javax.script.ScriptException.class, () -> e.eval("null.x", b));
		assertEquals("GrantHooks", ex.getFileName());
	}
}
