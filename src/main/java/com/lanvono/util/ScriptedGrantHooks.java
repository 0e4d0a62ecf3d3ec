/*
 * Routes each grant hook to one of three implementations. The first is a compiled Java class tied
 * to the "GrantHooks" script record. The second is a JavaScript version run in Rhino, combined
 * with the GrantHooks defaults. The third is those defaults alone. Every public hook first calls
 * prepareSource, which loads the source lazily and caches it in static fields that all callers
 * share. clear empties those fields so the next hook reloads from the database. In script mode, a
 * generated helper script records which hook names the script defines, and callFunction evaluates
 * only those names under a lock on the shared bindings.
 */
package com.lanvono.util;

import com.lanvono.util.engine.CoreCache;
import com.lanvono.util.tools.JavaTool;
import com.lanvono.util.tools.Parameters;
import com.lanvono.util.tools.SearchItem;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * GrantHooksที่มาจากสคริปต์
 *
 */
public class ScriptedGrantHooks extends GrantHooksInterface{

	/**
	 * Shared load state, set by prepareSource and reset by clear: a non-null m_javaclass selects
	 * Java mode, otherwise a non-null m_scriptengine selects script mode.
	 */
	private static transient RhinoScriptInterpreter m_scriptinterpreter = null;
	private static transient ScriptEngine m_scriptengine = null;
	private static transient Bindings m_bindings = null;
	private static transient String m_module = null;
	private static transient String m_scriptId = null;
	private static transient String m_script = null;
	private static transient Class<?> m_javaclass = null;

	/**
	 * Holds the name of every public method declared here, including clear. Overloaded names are
	 * added once, and the script is checked against this list.
	 */
	private static List<String> SCRIPTED_HOOKS = new ArrayList<>();
	static {
		// The isEmpty check fills the list only when it is empty, so the names are never appended
		// twice.
		synchronized(SCRIPTED_HOOKS) {
			if (SCRIPTED_HOOKS.isEmpty()) {
				for (Method method: ScriptedGrantHooks.class.getDeclaredMethods()) {
					int modifiers = method.getModifiers();
					if (Modifier.isPublic(modifiers)) {
						String m = method.getName();
						if (!SCRIPTED_HOOKS.contains(m)) {
							SCRIPTED_HOOKS.add(m);
						}
					}
				}
			}
		}
	}

	/**
	 * Maps a hook name to the JavaScript expression that reaches it, for example "logout" to
	 * "GrantHooks.logout". It stays null until a script loads, and callFunction reads it without a
	 * null check, so it is used only in script mode.
	 */
	private static transient Map<String, String> m_scriptedHooks = null;

	/**
	 * Also drops the inherited console, so the next prepareSource queries the script id and module
	 * again and rebuilds everything.
	 */
	public static void clear() {
		console = null;
		m_javaclass = null;
		m_scriptinterpreter = null;
		m_scriptengine = null;
		m_bindings = null;
		m_script = null;
		m_scriptId = null;
		m_module = null;
		m_scriptedHooks = null;
	}

	/**
	 * Returns true when a Java class or script engine is ready, or already cached. It returns
	 * false when no script is configured or loading failed, and callers then use the GrantHooks
	 * defaults alone.
	 */
	private static synchronized boolean prepareSource() {
		Grant g = Grant.getSystemAdmin();

		// The console is built once with the system admin grant and is shared by Java and script
		// mode.
		if(console==null)
			console = new Console(g, "GrantHooks");

		// The query runs again on each call for as long as the field stays null.
		if (m_scriptId == null)
			m_scriptId = g.simpleQuery("select scr_file from m_script where scr_code='GrantHooks'");

		if(m_module==null)
			m_module = g.simpleQuery("select m.mdl_name from m_script s, m_module m where m.row_id = s.row_module_id and s.scr_code='GrantHooks'");

		// An empty scr_file, or one equal to ObjectField.DEFAULT_ROW_ID, counts as no script, so
		// the method returns false.
		if(!Tool.isEmpty(m_scriptId) && !ObjectField.DEFAULT_ROW_ID.equals(m_scriptId)) {

			// Loading runs only when neither mode is cached; otherwise the method falls through to
			// return true with the cached objects.
			if(m_javaclass==null && m_scriptengine==null) {
				// m_script is cleared here so the catch block below can tell a failure before the
				// text was read from a failure inside the script.
				m_script = null;
				try {
					// -----------------------------------------------------------------------------------
					// โค้ดคลาส Java
					// -----------------------------------------------------------------------------------
					DocumentDB src = JavaTool.getJavaDocument(g, m_scriptId);
					// A Java document for the script id selects Java mode. The class comes from
					// CoreCache under the module's shared code name, and GrantHooks.class is the
					// fallback when it is not cached.
					if(src!=null)  {
						String cn = JavaTool.getSharedCodeClassName(m_module, "GrantHooks");
						m_javaclass = CoreCache.getInstance().getClass(cn);
						if(m_javaclass == null)
							m_javaclass = GrantHooks.class;
						try {
							// Sets the static console field declared on the superclass of the
							// loaded class. Any reflection error is ignored, and the class is
							// still used.
							m_javaclass.getSuperclass().getDeclaredField("console").set(null, console);
						} catch(Exception de) { /*it doesn't care*/ }
						AppLog.log("ICORESC001", ScriptedGrantHooks.class, "prepareSource", "Java class "+cn+" loaded", g);
						// Returns before any Rhino setup, so m_scriptengine stays null and the
						// hooks take the callMethod branch.
						return true;
					}
				} catch(Exception e) {
					AppLog.log("ECORESC001", ScriptedGrantHooks.class, "prepareSource", "GrantHooks", e, g);
					// An exception while the Java document is fetched returns false directly;
					// script mode is not tried in that case.
					return false;
				}
				try {
					// -----------------------------------------------------------------------------------
					// โค้ด Javascript
					// -----------------------------------------------------------------------------------
					// เริ่ม Rhino
					m_scriptinterpreter = new RhinoScriptInterpreter();
					m_scriptengine = m_scriptinterpreter.getEngine();

					// เพิ่ม console
					m_bindings = m_scriptengine.createBindings();
					// console goes into the bindings before the initializers and the script are
					// evaluated, so both can reference it.
					m_bindings.put("console", console);
					m_scriptengine.eval(m_scriptinterpreter.getInitializers(), m_bindings);

					// โหลดสคริปต์ GrantHooks
					m_scriptengine.eval("var GrantHooks = {};", m_bindings);
					m_script = DocumentDB.toString(m_scriptId);
					// Engine errors are reported under the file name "GrantHooks".
					m_scriptengine.put(ScriptEngine.FILENAME, "GrantHooks");
					m_scriptengine.eval(m_script, m_bindings);

					// __wrapper copies the Java argument array into a JavaScript array and applies
					// f with a null this; an undefined f yields null. The anonymous function that
					// follows puts each name from fns that the script defines into fs. For
					// example, a script that sets GrantHooks.parseAuth makes fs hold
					// parseAuth=GrantHooks.parseAuth.
					StringBuilder s = new StringBuilder();
					s.append("function __wrapper(f, args) {");
					s.append("var p = undefined;");
					s.append("if (args) {");
					s.append("p = [];");
					s.append("for (var i=0; i<args.length; i++) p.push(args[i]);");
					s.append("}");
					s.append("return f!=undefined ? f.apply(null, p) : null;");
					s.append("}");
					s.append("(function() {");
					s.append("for (var i=0; i<fns.size(); i++) {");
					s.append("var fn = fns.get(i);");
					s.append("var f = GrantHooks[fn];");
					s.append("if (f) fs.put(fn, \"GrantHooks.\"+fn);");
					s.append("}");
					s.append("})();");

					m_scriptedHooks = new HashMap<>();
					// fns and fs are bound only for this evaluation and removed right after, so
					// later calls do not see them in the shared bindings.
					m_bindings.put("fns", SCRIPTED_HOOKS);
					m_bindings.put("fs", m_scriptedHooks);
					m_scriptengine.eval(s.toString(), m_bindings);
					m_bindings.remove("fns");
					m_bindings.remove("fs");

					StringBuilder hs = new StringBuilder("Found " + m_scriptedHooks.size() + " scripted hook(s) for grant:");
					for (Map.Entry<String, String> entry: m_scriptedHooks.entrySet())
						hs.append(" " + entry.getKey() + "=" + entry.getValue());
					AppLog.log("DCORESC001", ScriptedGrantHooks.class, "prepareSource", hs.toString());
					return true;
				} catch (Exception e) {
					// If m_script is still null, the failure came from engine startup or from
					// reading the text, so only the message is logged. Otherwise the interpreter
					// reports it against the script text.
					if(m_script==null) {
						// ข้อผิดพลาดระหว่างการโหลด
						AppLog.log("ECORESC002", ScriptedGrantHooks.class, "GrantHooks.prepareSource", e.getMessage(), g);
					} else {
						try {
							m_scriptinterpreter.syntaxError("GrantHooks.prepareSource", e, null, "GrantHooks", m_script, g);
						} catch(Exception se) {}
					}
					// Nulling the class and the engine makes the next hook call try the whole load
					// again.
					m_javaclass = null;
					m_scriptinterpreter = null;
					m_scriptengine = null;
					m_bindings = null;
					return false;
				}
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * เรียกใช้ function / hook ของสคริปต์
	 * @param function
	 * @param parameters
	 * @param level
	 * @return ผลลัพธ์
	 */
	private static Object callFunction(String function, Object[] parameters, int level) {
		// A null fn means the script does not define this hook.
		String fn = m_scriptedHooks.get(function);
		boolean debug = console != null && console.isDebug();

		// เรียกใช้ก็ต่อเมื่อมี function / hook หรือสถานะ debug
		if (fn != null || debug) {
			Object ret = null;

			// bindings ใช้ร่วมกัน จึงต้อง synchronize
			synchronized (m_bindings) {
				// ติดตามระดับของ hook ใน console
				if (console != null) {
					// A positive level raises the console hook level before begin, a negative one
					// lowers it after end, and zero leaves it unchanged. The preLoad and most
					// postLoad hooks pass 1, while postLoadHome, logout and unitTests pass -1.
					if (level > 0)
						console.incHookLevel();
					console.begin(function);
				}
				if (fn != null) {
					try {
						m_bindings.put("__parameters", parameters);
						// Builds, for example, "__wrapper(GrantHooks.logout, __parameters);",
						// which passes the Java argument array through the bindings.
						String call = new StringBuilder().append("__wrapper(").append(fn).append(", ").append("__parameters").append(");").toString();
						ret = m_scriptengine.eval(call, m_bindings);
					} catch (ScriptException e) {
						// A script error is reported against the script text and turned into a
						// null result, so callers that check for null fall back to the defaults.
						m_scriptinterpreter.runtimeError(fn, e, null, new String[] { "GrantHooks" }, new String[] { m_script }, Grant.getSystemAdmin());
						ret = null;
					} finally {
						// The finally block removes the arguments even when the script throws.
						m_bindings.remove("__parameters");
					}
				}
				if (console != null) {
					// The last argument tells the console whether a script hook actually ran.
					console.end(function, parameters, ret, fn != null);
					if (level < 0)
						console.decHookLevel();
				}
			}
			return ret;
		} else
			return null;
	}

	/**
	 * เรียกใช้เมธอ Java ให้เลือกด้วยการสะท้อน
	 * @param cls
	 * @param method
	 * @param paramTypes รายการคลาสพารามิเตอร์
	 * @param paramValues รายการค่าพารามิเตอร์
	 * @return the result
	 */
	private static Object callMethod(Class<?> cls, String method, Class<?>[] paramTypes, Object[] paramValues) {
		try {
			// A null class means the cached Java class. invoke(null, ...) needs the found method
			// to be static.
			if (cls == null) cls = m_javaclass;
			// getMethod matches public methods, inherited ones included, by exact parameter types.
			// Any lookup or invocation exception goes to the catch below, which logs it and
			// returns null.
			Method m = cls.getMethod(method, paramTypes);
			if (m != null)
				return m.invoke(null, paramValues);
			else
				return callMethod(GrantHooks.class, method, paramTypes, paramValues);
		} catch (Exception e) {
			AppLog.error(ScriptedGrantHooks.class, method, null, e, null);
		}
		return null;
	}

	/*Inherited doc*/
	public static String customAuth(HttpServletRequest request, HttpServletResponse response) throws Exception {
		if(prepareSource()) {
			if(m_javaclass==null) {
				// A null or unparsable script result makes parseString return null, and then the
				// default customAuth answers.
				Object res = callFunction("customAuth", new Object[]{request, response}, 0);
				String r = ScriptInterpreter.parseString(res);
				return r==null ? GrantHooks.customAuth(request, response) : r;
			} else {
				// In Java mode the class's result is returned as is, with no default fallback; a
				// failed reflective call returns null.
				return (String)callMethod(null, "customAuth", new Class<?>[]{HttpServletRequest.class, HttpServletResponse.class}, new Object[]{request, response});
			}
		} else {
			return GrantHooks.customAuth(request, response);
		}
	}

	/*Inherited doc*/
	public static String parseAuth(Grant g, String auth) {
		if(prepareSource()) {
			if(m_javaclass==null) {
				Object res = callFunction("parseAuth", new Object[]{g, auth}, 0);
				String r = ScriptInterpreter.parseString(res);
				// Same rule as customAuth: the script's string wins, and null falls back to the
				// default parser.
				return r==null ? GrantHooks.parseAuth(g, auth) : r;
			} else {
				return (String)callMethod(null, "parseAuth", new Class<?>[]{Grant.class, String.class}, new Object[]{g, auth});
			}
		} else {
			return GrantHooks.parseAuth(g, auth);
		}
	}

	/*Inherited doc*/
	public static void preLoadGrant(Grant g) {
		if(prepareSource()) {
			if(m_javaclass==null) {
				// For these void hooks the default runs first and the script second, and any value
				// the script returns is ignored.
				GrantHooks.preLoadGrant(g);
				callFunction("preLoadGrant", new Object[]{g}, 1);
			} else {
				// In Java mode the class replaces the default entirely; the default GrantHooks
				// method is not called here.
				callMethod(null, "preLoadGrant", new Class<?>[]{Grant.class}, new Object[]{g});
			}
		} else {
			GrantHooks.preLoadGrant(g);
		}
	}

	/*Inherited doc*/
	public static void postLoadGrant(Grant g) {
		if(prepareSource()) {
			if(m_javaclass==null) {
				GrantHooks.postLoadGrant(g);
				callFunction("postLoadGrant", new Object[]{g}, 1);
			} else {
				callMethod(null, "postLoadGrant", new Class<?>[]{Grant.class}, new Object[]{g});
			}
		} else {
			GrantHooks.postLoadGrant(g);
		}
	}

	/*Inherited doc*/
	public static void preLoadSystemParams(Grant g) {
		if(prepareSource()) {
			if(m_javaclass==null) {
				GrantHooks.preLoadSystemParams(g);
				callFunction("preLoadSystemParams", new Object[]{g}, 1);
			} else {
				callMethod(null, "preLoadSystemParams", new Class<?>[]{Grant.class}, new Object[]{g});
			}
		} else {
			GrantHooks.preLoadSystemParams(g);
		}
	}

	/*Inherited doc*/
	public static void postLoadSystemParams(Grant g) {
		if(prepareSource()) {
			if(m_javaclass==null) {
				GrantHooks.postLoadSystemParams(g);
				callFunction("postLoadSystemParams", new Object[]{g}, 1);
			} else {
				callMethod(null, "postLoadSystemParams", new Class<?>[]{Grant.class}, new Object[]{g});
			}
		} else {
			GrantHooks.postLoadSystemParams(g);
		}
	}

	/*Inherited doc*/
	public static void preLoadProfile(Grant g) {
		if(prepareSource()) {
			if(m_javaclass==null) {
				GrantHooks.preLoadProfile(g);
				callFunction("preLoadProfile", new Object[]{g}, 1);
			} else {
				callMethod(null, "preLoadProfile", new Class<?>[]{Grant.class}, new Object[]{g});
			}
		} else {
			GrantHooks.preLoadProfile(g);
		}
	}

	/*Inherited doc*/
	public static void postLoadProfile(Grant g) {
		if(prepareSource()) {
			if(m_javaclass==null) {
				GrantHooks.postLoadProfile(g);
				callFunction("postLoadProfile", new Object[]{g}, 1);
			} else {
				callMethod(null, "postLoadProfile", new Class<?>[]{Grant.class}, new Object[]{g});
			}
		} else {
			GrantHooks.postLoadProfile(g);
		}
	}

	/*Inherited doc*/
	public static void preLoadResponsibilities(Grant g) {
		if(prepareSource()) {
			if(m_javaclass==null) {
				GrantHooks.preLoadResponsibilities(g);
				callFunction("preLoadResponsibilities", new Object[]{g}, 1);
			} else {
				callMethod(null, "preLoadResponsibilities", new Class<?>[]{Grant.class}, new Object[]{g});
			}
		} else {
			GrantHooks.preLoadResponsibilities(g);
		}
	}

	/*Inherited doc*/
	public static void postLoadResponsibilities(Grant g) {
		if(prepareSource()) {
			if(m_javaclass==null) {
				GrantHooks.postLoadResponsibilities(g);
				callFunction("postLoadResponsibilities", new Object[]{g}, 1);
			} else {
				callMethod(null, "postLoadResponsibilities", new Class<?>[]{Grant.class}, new Object[]{g});
			}
		} else {
			GrantHooks.postLoadResponsibilities(g);
		}
	}

	/*Inherited doc*/
	public static void preLoadMenu(Grant g) {
		if(prepareSource()) {
			if(m_javaclass==null) {
				GrantHooks.preLoadMenu(g);
				callFunction("preLoadMenu", new Object[]{g}, 1);
			} else {
				callMethod(null, "preLoadMenu", new Class<?>[]{Grant.class}, new Object[]{g});
			}
		} else {
			GrantHooks.preLoadMenu(g);
		}
	}

	/*Inherited doc*/
	public static void postLoadMenu(Grant g) {
		if(prepareSource()) {
			if(m_javaclass==null) {
				GrantHooks.postLoadMenu(g);
				callFunction("postLoadMenu", new Object[]{g}, 1);
			} else {
				callMethod(null, "postLoadMenu", new Class<?>[]{Grant.class}, new Object[]{g});
			}
		} else {
			GrantHooks.postLoadMenu(g);
		}
	}

	/*Inherited doc*/
	public static void preLoadHome(Grant g) {
		if(prepareSource()) {
			if(m_javaclass==null) {
				GrantHooks.preLoadHome(g);
				callFunction("preLoadHome", new Object[]{g}, 1);
			} else {
				callMethod(null, "preLoadHome", new Class<?>[]{Grant.class}, new Object[]{g});
			}
		} else {
			GrantHooks.preLoadHome(g);
		}
	}

	/*Inherited doc*/
	public static String postLoadHome(Grant g, String h) {
		if(prepareSource()) {
			if(m_javaclass==null) {
				// Passing -1 lowers the console hook level after the script returns.
				Object res = callFunction("postLoadHome", new Object[]{g, h}, -1);
				String home = ScriptInterpreter.parseString(res);
				// A null result from the script keeps the default home computed from h.
				return home==null ? GrantHooks.postLoadHome(g, h) : home;
			} else {
				return (String)callMethod(null, "postLoadHome", new Class<?>[]{Grant.class, String.class}, new Object[]{g,h});
			}
		} else {
			return GrantHooks.postLoadHome(g, h);
		}
	}

	/*Inherited doc*/
	public static void preLoadLogEvents(Grant g) {
		if(prepareSource()) {
			if(m_javaclass==null) {
				GrantHooks.preLoadLogEvents(g);
				callFunction("preLoadLogEvents", new Object[]{g}, 1);
			} else {
				callMethod(null, "preLoadLogEvents", new Class<?>[]{Grant.class}, new Object[]{g});
			}
		} else {
			GrantHooks.preLoadLogEvents(g);
		}
	}

	/*Inherited doc*/
	public static void postLoadLogEvents(Grant g) {
		if(prepareSource()) {
			if(m_javaclass==null) {
				GrantHooks.postLoadLogEvents(g);
				callFunction("postLoadLogEvents", new Object[]{g}, 1);
			} else {
				callMethod(null, "postLoadLogEvents", new Class<?>[]{Grant.class}, new Object[]{g});
			}
		} else {
			GrantHooks.postLoadLogEvents(g);
		}
	}

	/*Inherited doc*/
	public static List<String> validatePassword(Grant g, String password) {
		if(prepareSource()) {
			if(m_javaclass==null) {
				Object res = callFunction("validatePassword", new Object[]{g, password}, 0);
				List<String> errs = ScriptInterpreter.parseStringArray(res);
				// The script's error messages are combined with the default validator's messages,
				// so both sets of checks apply.
				return Message.concat(errs, GrantHooks.validatePassword(g, password));
			} else {
				@SuppressWarnings("unchecked")
				List<String> errs = (List<String>)callMethod(null, "validatePassword", new Class<?>[]{Grant.class, String.class}, new Object[]{g, password});
				return errs;
			}
		} else {
			return GrantHooks.validatePassword(g, password);
		}
	}

	/*Inherited doc*/
	public static void init(Grant g, Parameters params) {
		if(prepareSource()) {
			if(m_javaclass==null) {
				// The default init runs before the script's init, and both get the same Parameters
				// object.
				GrantHooks.init(g, params);
				callFunction("init", new Object[]{g, params}, 0);
			} else {
				callMethod(null, "init", new Class<?>[]{Grant.class, Parameters.class}, new Object[]{g, params});
			}
		} else {
			GrantHooks.init(g, params);
		}
	}

	/*Inherited doc*/
	public static boolean changeScope(Grant g, View home) {
		if(prepareSource()) {
			if(m_javaclass==null) {
				// The script is consulted only when the default allows the change. A non-null
				// script result then replaces that answer, so the script can refuse but never
				// overturn a default refusal.
				boolean ret = GrantHooks.changeScope(g, home);
				if (ret) {
					Object r = callFunction("changeScope", new Object[] {g, home}, 0);
					if(r!=null) {
						ret = ScriptInterpreter.parseBoolean(r);
					}
				}
				return ret;
			} else {
				Boolean res = (Boolean)callMethod(null, "changeScope", new Class<?>[]{Grant.class, View.class}, new Object[]{g, home});
				// A null result from the Java class, for example after a reflection failure, falls
				// back to the default.
				return res!=null ? res : GrantHooks.changeScope(g, home);
			}
		} else
			return GrantHooks.changeScope(g, home);
	}

	/*Inherited doc*/
	public static List<String> postLoadScope(Grant g, List<String> views) {
		if (prepareSource()) {
			if (m_javaclass == null) {
				// The default list is always computed, but any non-null script result replaces it
				// entirely rather than merging with it.
				List<String> ret = GrantHooks.postLoadScope(g, views);
				Object r = callFunction("postLoadScope", new Object[] { g, views }, 0);
				if (r != null)
					ret = ScriptInterpreter.parseStringArray(r);
				return ret;
			} else {
				@SuppressWarnings("unchecked")
				List<String> ret = (List<String>) callMethod(null, "postLoadScope", new Class<?>[] { Grant.class, List.class }, new Object[] { g, views });
				return ret;
			}
		} else
			return GrantHooks.postLoadScope(g, views);
	}

	/*Inherited doc*/
	public static boolean isMenuEnable(Grant g, String domain, String item) {
		if(prepareSource()) {
			if(m_javaclass==null) {
				// A null script result counts as enabled, and the result is ANDed with the
				// default. For example, a script returning false disables the item whatever the
				// default says.
				Object r = callFunction("isMenuEnable", new Object[]{g, domain, item}, 0);
				Boolean enabled = ScriptInterpreter.parseBoolean(r);
				if(enabled == null) enabled = true;
				return enabled && GrantHooks.isMenuEnable(g, domain, item);
			} else {
				Boolean res = (Boolean) callMethod(null, "isMenuEnable", new Class<?>[]{Grant.class, String.class, String.class}, new Object[]{g, domain, item});
				return res!=null ? res : GrantHooks.isMenuEnable(g, domain, item);
			}
		} else {
			return GrantHooks.isMenuEnable(g, domain, item);
		}
	}

	/*Inherited doc*/
	public static String preSearchIndex(Grant g, String search) {
		if(prepareSource()) {
			if(m_javaclass==null) {
				// The script may rewrite the search text, and the default then receives the
				// rewritten text.
				Object r = callFunction("preSearchIndex", new Object[]{g, search}, 1);
				String s = ScriptInterpreter.parseString(r);
				if(s!=null) search = s;
				return GrantHooks.preSearchIndex(g, search);
			} else {
				return (String) callMethod(null, "preSearchIndex", new Class<?>[]{Grant.class, String.class}, new Object[]{g, search});
			}
		} else {
			return GrantHooks.preSearchIndex(g, search);
		}
	}

	/*Inherited doc*/
	@SuppressWarnings("unchecked")
	public static List<SearchItem> postSearchIndex(Grant g, List<SearchItem> rows) {
		if(prepareSource()) {
			if(m_javaclass==null) {
				// A non-null list from the script replaces rows before the default post-processing
				// runs.
				Object r = callFunction("postSearchIndex", new Object[]{g, rows}, 1);
				List<SearchItem> v = (List<SearchItem>)ScriptInterpreter.parseList(r);
				if(v!=null) rows = v;
				return GrantHooks.postSearchIndex(g, rows);
			} else {
				return (List<SearchItem>)callMethod(null, "postSearchIndex", new Class<?>[]{Grant.class, List.class}, new Object[]{g, rows});
			}
		} else {
			return GrantHooks.postSearchIndex(g, rows);
		}
	}


	/*Inherited doc*/
	public static void downloadDocument(Grant g, DocumentDB doc) {
		if(prepareSource()) {
			if(m_javaclass==null) {
				// The script sees the document before the default handler does.
				callFunction("downloadDocument", new Object[]{g, doc}, 1);
				GrantHooks.downloadDocument(g, doc);
			} else {
				callMethod(null, "downloadDocument", new Class<?>[]{Grant.class, DocumentDB.class}, new Object[]{g, doc});
			}
		} else {
			GrantHooks.downloadDocument(g, doc);
		}
	}

	/*Inherited doc*/
	public static void logout(Grant g) {
		if(prepareSource()) {
			if(m_javaclass==null) {
				// The script runs before the default logout and lowers the console hook level
				// afterwards.
				callFunction("logout", new Object[]{g}, -1);
				GrantHooks.logout(g);
			} else {
				callMethod(null, "logout", new Class<?>[]{Grant.class}, new Object[]{g});
			}
		} else {
			GrantHooks.logout(g);
		}
	}

	/*Inherited doc*/
	public static String unitTests(Grant g) {
		if(prepareSource()) {
			if(m_javaclass==null) {
				// An empty string from the script is treated like null, so the default tests run
				// instead.
				String res = ScriptInterpreter.parseString(callFunction("unitTests", new Object[]{g}, -1));
				return !Tool.isEmpty(res) ? res : GrantHooks.unitTests(g);
			} else {
				return (String)callMethod(null, "unitTests", new Class<?>[]{Grant.class}, new Object[]{g});
			}
		} else {
			return GrantHooks.unitTests(g);
		}
	}
}
