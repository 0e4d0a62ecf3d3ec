package com.lanvono.util;

import com.lanvono.bpm.Alert;
import com.lanvono.util.engine.JobQueue;
import com.lanvono.util.tools.DocuSignTool;
import com.lanvono.util.tools.JavaTool;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptException;

/**
 * Object implementation with object scripts management and callbacks (hooks)
 * <p>This class is the base class for object implementations that use
 * object scripts (scripted objects).</p>
 * 
 * <p>The possible callbacks are defined as public methods of this class. They must then
 * be overriden in object scripts to implement the desired behavior.</p>
 */
public class ScriptedObjectDB extends ObjectDB  {
	private static final long serialVersionUID = 1L;

	/**
	 * List of scripted hooks
	 */
	protected static List<String> SCRIPTED_HOOKS = new ArrayList<String>();

	// Init hooks list
	static {
		// Collects the public methods declared on this class, not inherited ones, as the hook
		// names a script may define. Overloads such as the two getStyle methods share one entry.
		synchronized(SCRIPTED_HOOKS) {
			if (SCRIPTED_HOOKS.isEmpty())
				for (Method m: ScriptedObjectDB.class.getDeclaredMethods()) {
					int mod = m.getModifiers();
					if (Modifier.isPublic(mod)) {
						String n = m.getName();
						if (!SCRIPTED_HOOKS.contains(n))
							SCRIPTED_HOOKS.add(n);
					}
				}
		}
	}

	/**
	 * Scripted hooks (hook name to script function name)
	 */
	protected transient Map<String, String> m_scriptedHooks = null;

	/**
	 * Is scripted flag
	 */
	protected transient Boolean m_isScripted = null;

	/**
	 * Only the hook map is reset here; m_isScripted keeps its cached value.
	 */
	@Override
	public void clear() {
		super.clear();
		m_scriptedHooks = null;
	}

	/**
	 * Prepare source code interpretation
	 * @return true if OK
	 */
	protected synchronized boolean prepareSource() {
		// Created even when the object has no script, so the console exists before any hook-level
		// bookkeeping.
		if (console==null) console = new Console(this);
		String id = null;
		// A failure to read the script id is treated the same as having no script.
		try { id = getScriptId(); } catch (Exception e) { }
		// No script on this object
		if (Tool.isEmpty(id) || ObjectField.DEFAULT_ROW_ID.equals(id)) return false;

		// Computed once and cached for the life of the instance. A Java source id turns off script
		// evaluation here.
		if (m_isScripted==null) m_isScripted = !JavaTool.isJavaSource(id);

		if (!m_isScripted) return false;
		// Engine already built: the sources and hook map from the first build are reused without
		// re-evaluation.
		if (m_scriptengine!=null) return true;

		// scr holds the script being evaluated, so the catch can tell an error raised inside a
		// script from one raised while setting up.
		SharedScript scr = null;
		try {
			AppLog.log("DCORESC001", getClass(), "prepareSource", getName(), getGrant());

			// Build script engine and init bindings
			initScriptInterpreter();

			// Eval initializers
			m_scriptengine.eval(m_scriptinterpreter.getInitializers(), m_bindings);
			
			// Object namespace
			m_scriptengine.eval("var "+getName()+" = {};", m_bindings);

			// Inherited objects
			List<String> inherit = getInheritedObjects();
			// Each inherited object gets an empty namespace before any script runs, so scripts can
			// assign Parent.hook = function ... without the namespace being undefined.
			for (int i = 0; inherit!=null && i<inherit.size(); i++) {
				String obj = inherit.get(i);
				AppLog.log("DCORESC001", getClass(), "prepareSource", "Inherit "+obj);
				m_scriptengine.eval("var "+obj+" = {};", m_bindings);
			}

			// Shared scripts
			List<SharedScript> scrs = getSharedScripts();
			// Shared scripts are evaluated before object scripts, so the object's own definitions
			// run last and overwrite shared ones of the same name.
			for (int i = 0; scrs!=null && i<scrs.size(); i++) {
				scr = scrs.get(i);

				// Filename for error reporting
				m_scriptengine.put("javax.script.filename", scr.getName());

				AppLog.log("DCORESC001", getClass(), "prepareSource", "Import shared script "+scr.getName());
				m_scriptengine.eval(scr.getSource(getGrant()), m_bindings);
			}

			// Reset between the loops so an error raised after the last shared script is not
			// treated as a script evaluation error.
			scr = null;

			// Objects scripts
			scrs = getScripts();
			for (int i = 0; scrs!=null && i<scrs.size(); i++) {
				scr = scrs.get(i);

				// Filename for error reporting
				m_scriptengine.put("javax.script.filename", scr.getName());

				AppLog.log("DCORESC001", getClass(), "prepareSource", "Import object script");
				m_scriptengine.eval(scr.getSource(getGrant()), m_bindings);
			}

			// From here on, errors come from the generated wrapper and are logged by the catch.
			scr = null;

			// Generates __wrapper(f, n, args), the single entry point for every hook call. It
			// copies the Java argument array into a JS array and calls f with _<name> as this. For
			// example, for an object named Order the last statement reads return f!=undefined ?
			// f.apply(_Order, p) : null. A missing function yields null, which callers read as
			// "hook not implemented".
			StringBuilder wrapper = new StringBuilder();
			wrapper.append("function __wrapper(f, n, args) {");
				wrapper.append("n = \""+getName()+".\" + n;");
				wrapper.append("var p = undefined;");
				wrapper.append("if (args) {");
					wrapper.append("p = [];");
					// A null args leaves p undefined, so the function is applied with no
					// arguments.
					wrapper.append("for (var i=0; i<args.length; i++) p.push(args[i]);");
				wrapper.append("}");

				// Hook might be defined in an inherited object !
				for (int i = 0; inherit!=null && i<inherit.size(); i++) {
					String parent = inherit.get(i);
					wrapper.append("if (!f) { f = "+parent+"[n]; if (f) n = \""+parent+".\"+fn; }");
				}

				// Add underscored object on this
				wrapper.append("return f!=undefined ? f.apply(_"+getName()+", p) : null;");
			wrapper.append("}");

			// Returns existing scripted hooks
			wrapper.append("(function() {");
			wrapper.append("for (var i=0; i<fns.size(); i++) {");
				wrapper.append("var fn = fns.get(i);");
			
				wrapper.append("var f = "+getName()+"[fn];");
				wrapper.append("if (f) fs.put(fn, \""+getName()+".\"+fn);");

				// Hook might be defined in an inherited object !
				for (int i = 0; inherit!=null && i<inherit.size(); i++) {
					String parent = inherit.get(i);
					wrapper.append("if (!f) { f = "+parent+"[fn]; if (f) fs.put(fn, \""+parent+".\"+fn); }");
				}

			wrapper.append("}");
			wrapper.append("})();");

			// Scripted hooks
			m_scriptedHooks = new HashMap<>();
			// fns and fs are bound only for this one evaluation and removed right after, so later
			// scripts do not see them. If the eval throws, the catch discards the whole bindings
			// object instead.
			m_bindings.put("fns", SCRIPTED_HOOKS);
			m_bindings.put("fs", m_scriptedHooks);
			m_scriptengine.eval(wrapper.toString(), m_bindings);
			m_bindings.remove("fns");
			m_bindings.remove("fs");

			// The hook listing is built only when the log event is enabled, avoiding the string
			// work otherwise.
			if (getGrant().getLogEvent("DCORESC001").isEnabled()) {
				StringBuilder hooksLog = new StringBuilder("Found "+m_scriptedHooks.size()+" scripted hook(s) for object "+getName()+"/"+getInstanceName()+":");
				for (Map.Entry<String, String> entry: m_scriptedHooks.entrySet() )
					hooksLog.append( " " + entry.getKey() + "=" + entry.getValue() );
				
				AppLog.log("DCORESC001", getClass(), "prepareSource", hooksLog.toString());
			}

			return true;
		} catch (Exception e) {
			// Cleanup
			m_scriptinterpreter = null;
			// Nulling the engine makes the next prepareSource call rebuild from scratch instead of
			// returning true at the early exit.
			m_scriptengine = null; // Cleanup
			m_bindings = null; // Cleanup
			// Errors raised inside a script evaluation are logged with the script name
			if (scr==null) AppLog.log("ECORESC002", getClass(), getName()+".prepareSource", e.getMessage(), getGrant());
			else AppLog.log("ECORESC002", getClass(), getName()+".prepareSource", scr.getName()+": "+e.getMessage(), getGrant());
		}

		return false;
	}

/**
	 * Call an object script function
	 * @param function Function name
	 * @param paramValues Script parameters values
	 * @param level Hook call level (positive increments, negative decrements the console hook level)
	 * @return Result or null if the hook is not implemented
	 */
	protected Object callFunction(String function, Object[] paramValues, int level) {
		return callFunction(function, false, paramValues, level);
	}

	/**
	 * Call an object script function
	 * @param function Function name
	 * @param custom Indicates the function is a custom one (not a scripted hook)
	 * @param paramValues Script parameters values
	 * @param level Hook call level (positive increments, negative decrements the console hook level)
	 * @return Result or null if the hook is not implemented
	 */
	protected Object callFunction(String function, boolean custom, Object[] paramValues, int level) {
		// Hooks absent from m_scriptedHooks return null without any engine call, unless the
		// console is in debug mode. In debug mode, begin and end are still recorded with a
		// not-implemented flag. Custom functions skip the lookup and are called as
		// <name>.<function>.
		if (m_scriptengine==null) return null;
		String fn = custom ? getName()+"."+function : m_scriptedHooks.get(function);
		// Check if scripted hook is not managed and not in debug
		boolean debug = console!=null && console.isDebug();
		if (fn==null && !debug) return null;
		
		Object ret = null;
		// Calls on one instance are serialized on its bindings, because __parameters is a single
		// shared binding that concurrent calls would overwrite.
		synchronized (m_bindings) {
			if (console!=null) {
				// A positive level marks a pre hook that opens a console nesting level; the
				// matching post hook passes a negative level to close it, and 0 leaves the level
				// unchanged. Example: preValidate passes 1 and postValidate passes -1.
				if (level>0) console.incHookLevel(); // Increment recursive level call
				console.begin(function);
			}

			if (fn!=null) {
				try {
					// Arguments travel through a binding rather than being written into the call
					// text, so any Java object can be passed, not only values expressible as
					// script literals.
					m_bindings.put("__parameters", paramValues);
					// For hook preCreate on object Order this evaluates the text
					// __wrapper(Order.preCreate, "preCreate", __parameters); so the function is
					// resolved by name inside the engine.
					String call = new StringBuilder().append("__wrapper(").append(fn)
							.append(", \"").append(function).append("\", ")
							.append("__parameters").append(");").toString();
					ret = m_scriptengine.eval(call, m_bindings);
				} catch (ScriptException se) {
					// Script errors go to the interpreter together with the shared and object
					// script lists, and the hook then behaves as not implemented by returning
					// null.
					List<SharedScript>[] list = new List[] { getSharedScripts(), getScripts() };

					m_scriptinterpreter.runtimeError(fn, se, list, null, null, getGrant());
					ret = null;
				} finally {
					// Removed in finally so a later call never sees arguments from a failed one.
					m_bindings.remove("__parameters");
				}
			}

			if (console!=null) {
				console.end(function, paramValues, ret, fn!=null);
				if (level<0) console.decHookLevel(); // Decrement recursive level call
			}
		}

		return ret;
	}

	/**
	 * Evaluate a script expression
	 * @param expr Script expression
	 * @param context row context
	 * @param row row
	 * @param in input parameters
	 * @param out output parameters
	 * @return Evaluated expression
	 * @throws ScriptException Cannot evaluate expression
	 */
	@Override
	public Object evalExpression(String expr, int context, String[] row, Map<String, Object> in, Map<String, Object> out)
	throws com.lanvono.util.exceptions.ScriptException {
		if (prepareSource()) {
			Object res = null;
			try {
				m_bindings.put("obj", this);
				m_bindings.put("row", row);
				m_bindings.put("grant", getGrant());
				m_bindings.put("parent", getParentObject());
				m_bindings.put("parentRefField", getParentObjectRefField());
				// A negative context is bound as null, so scripts test for absence rather than a
				// sentinel value.
				m_bindings.put("context", context>=0 ? context : null);
				res = m_scriptengine.eval(prepareExpression(expr, row, true, false), m_bindings);
			} catch (ScriptException e) {
				// Only the message of the engine exception is kept in the platform
				// ScriptException.
				throw new com.lanvono.util.exceptions.ScriptException(e.getMessage());
			} finally {
				// Removed in finally so these names exist only for the duration of one evaluation.
				m_bindings.remove("obj");
				m_bindings.remove("row");
				m_bindings.remove("grant");
				m_bindings.remove("parent");
				m_bindings.remove("parentRefField");
				m_bindings.remove("context");
			}
			return res;
		}
		return super.evalExpression(expr, context, row, in, out);
	}

	/**
	 * Scripted objects accept any expression here; evaluation errors surface from evalExpression.
	 */
	@Override
	public void checkExpression(String expr)
	throws com.lanvono.util.exceptions.ScriptException {
		// Do nothing
	}

	/**
	 * Post load callback
	 * @see ObjectDB#postLoad
	 */
	@Override
	public void postLoad() {
		// All hooks below follow one pattern: prepareSource builds the engine on first use, the
		// script hook runs, then the base implementation. When the object is not scripted, only
		// the base runs.
		if (prepareSource())
			callFunction("postLoad", null, 0);
		super.postLoad();
	}

	/**
	 * Init copy callback
	 * @see ObjectDB#initCopy
	 */
	@Override
	public void initCopy() {
		if (prepareSource())
			callFunction("initCopy", null, 0);
		super.initCopy();
	}

	/**
	 * Init create callback
	 * @see ObjectDB#initCreate
	 */
	@Override
	public void initCreate() {
		if (prepareSource())
			callFunction("initCreate", null, 0);
		super.initCreate();
	}

	/**
	 * Init update callback
	 * @see ObjectDB#initUpdate
	 */
	@Override
	public void initUpdate() {
		if (prepareSource())
			callFunction("initUpdate", null, 0);
		super.initUpdate();
	}

	/**
	 * Init delete callback
	 * @see ObjectDB#initDelete
	 */
	@Override
	public void initDelete() {
		if (prepareSource())
			callFunction("initDelete", null, 0);
		super.initDelete();
	}

	/**
	 * Init list callback
	 * @see ObjectDB#initList
	 */
	@Override
	public void initList(ObjectDB parent) {
		if (prepareSource())
			callFunction("initList", new Object[] { parent }, 0);
		super.initList(parent);
	}

	/**
	 * Init references selector callback
	 * @see ObjectDB#initRefSelect
	 */
	@Override
	public void initRefSelect(ObjectDB parent) {
		if (prepareSource())
			callFunction("initRefSelect", new Object[] { parent }, 0);
		super.initRefSelect(parent);
	}

	/**
	 * Init associate selector callback
	 * @see ObjectDB#initAssociate
	 */
	@Override
	public void initAssociate(ObjectDB parent) {
		if (prepareSource())
			callFunction("initAssociate", new Object[] { parent }, 0);
		super.initAssociate(parent);
	}

	/**
	 * Init data map selector callback
	 * @see ObjectDB#initDataMapSelect
	 */
	@Override
	public void initDataMapSelect(String dataMapName, ObjectDB parent) {
		if (prepareSource())
			callFunction("initDataMapSelect", new Object[] { dataMapName, parent }, 0);
		super.initDataMapSelect(dataMapName, parent);
	}

	/**
	 * Init export callback
	 * @see ObjectDB#initExport
	 */
	@Override
	public void initExport() {
		if (prepareSource())
			callFunction("initExport", null, 0);
		super.initExport();
	}

	/**
	 * Init crosstab callback
	 * @see ObjectDB#initCrosstab
	 */
	@Override
	public void initCrosstab(String crosstabName) {
		if (prepareSource())
			callFunction("initCrosstab", new Object[] { crosstabName }, 0);
		super.initCrosstab(crosstabName);
	}
	/**
	 * Init graph callback
	 * @see ObjectDB#initGraph
	 */
	@Override
	public void initGraph(String graphName) {
		if (prepareSource())
			callFunction("initGraph", new Object[] { graphName }, 0);
		super.initGraph(graphName);
	}

	/**
	 * Init print template callback
	 * @see ObjectDB#initPrintTemplate
	 */
	@Override
	public void initPrintTemplate(String printTemplateName) {
		if (prepareSource())
			callFunction("initPrintTemplate", new Object[] { printTemplateName }, 0);
		super.initPrintTemplate(printTemplateName);
	}

	/**
	 * Init agenda callback
	 * @see ObjectDB#initAgenda
	 */
	@Override
	public void initAgenda(Agenda agenda) {
		if (prepareSource())
			callFunction("initAgenda", new Object[] { agenda }, 0);
		super.initAgenda(agenda);
	}
	/**
	 * Init placemap callback
	 * @see ObjectDB#initPlaceMap
	 */
	@Override
	public void initPlaceMap(PlaceMap placemap) {
		if (prepareSource())
			callFunction("initPlaceMap", new Object[] { placemap }, 0);
		super.initPlaceMap(placemap);
	}

	/**
	 * Init search callback
	 * @see ObjectDB#initSearch
	 */
	@Override
	public void initSearch() {
		if (prepareSource())
			callFunction("initSearch", null, 0);
		super.initSearch();
	}

	/**
	 * Pre search validation callback
	 * @see ObjectDB#preValidateSearch
	 */
	@Override
	public List<String> preValidateSearch() {
		if (prepareSource()) {
			// Script messages are combined with the base ones, script first. Pre search passes
			// level 1 and post search passes -1 to bracket the console level.
			List<String> msgs = ScriptInterpreter.parseStringArray(callFunction("preValidateSearch", null, 1));
			return Message.concat(msgs, super.preValidateSearch());
		} else return super.preValidateSearch();
	}

	/**
	 * Post search validation callback
	 * @see ObjectDB#postValidateSearch
	 */
	@Override
	public List<String> postValidateSearch() {
		if (prepareSource()) {
			List<String> msgs = ScriptInterpreter.parseStringArray(callFunction("postValidateSearch", null, -1));
			return Message.concat(msgs, super.postValidateSearch());
		} else return super.postValidateSearch();
	}

	/**
	 * Pre validation callback
	 * @see ObjectDB#preValidate
	 */
	@Override
	public List<String> preValidate() {
		if (prepareSource()) {
			List<String> msgs = ScriptInterpreter.parseStringArray(callFunction("preValidate", null, 1));
			return Message.concat(msgs, super.preValidate());
		} else return super.preValidate();
	}

	/**
	 * Post validation callback
	 * @see ObjectDB#postValidate
	 */
	@Override
	public List<String> postValidate() {
		if (prepareSource()) {
			List<String> msgs = ScriptInterpreter.parseStringArray(callFunction("postValidate", null, -1));
			return Message.concat(msgs, super.postValidate());
		} else return super.postValidate();
	}

	/**
	 * Pre-state transition validation callback
	 * @see ObjectDB#preStateTransition
	 */
	@Override
	public List<String> preStateTransition(String fromStatus, String toStatus) {
		if (prepareSource()) {
			List<String> msgs = ScriptInterpreter.parseStringArray(callFunction("preStateTransition", new Object[] { fromStatus, toStatus }, 0));
			return Message.concat(msgs, super.preStateTransition(fromStatus, toStatus));
		} else return super.preStateTransition(fromStatus, toStatus);
	}

	/**
	 * Do select count callback
	 * @see ObjectDB#getCount
	 */
	@Override
	public long getCount(int maxRows) {
		if (prepareSource()) {
			Object res = callFunction("getCount", new Object[] { maxRows }, -1);
			// A null result means the hook is absent or returned nothing, so the base count runs.
			// Any other value replaces the base count entirely.
			return res==null ? super.getCount(maxRows) : ScriptInterpreter.parseLong(res);
		}
		return super.getCount(maxRows);
	}

	/**
	 * Pre search callback
	 * @see ObjectDB#preSearch
	 */
	@Override
	public void preSearch() {
		if (prepareSource())
			callFunction("preSearch", null, 1);
		super.preSearch();
	}

	/**
	 * Post search callback
	 * @see ObjectDB#postSearch
	 */
	@Override
	public List<String[]> postSearch(List<String[]> rows) {
		if (prepareSource()) {
			List<String[]> r = ScriptInterpreter.parseStringArrayList(callFunction("postSearch", new Object[] { rows }, -1));
			// A null parse result keeps the original rows. Otherwise the script's rows replace
			// them before the base post processing runs on them.
			if (r!=null) rows = r;
			return super.postSearch(rows);
		}
		return super.postSearch(rows);
	}

	/**
	 * Pre object search callback
	 * @see ObjectDB#preObjectSearch
	 */
	@Override
	public void preObjectSearch() {
		if (prepareSource())
			callFunction("preObjectSearch", null, 1);
		super.preObjectSearch();
	}

	/**
	 * Post object search callback
	 * @see ObjectDB#postObjectSearch
	 */
	@Override
	public List<String[]> postObjectSearch(List<String[]> rows) {
		if (prepareSource()) {
			List<String[]> r = ScriptInterpreter.parseStringArrayList(callFunction("postObjectSearch", new Object[] { rows }, -1));
			if (r!=null) rows = r;
			return super.postObjectSearch(rows);
		}
		return super.postObjectSearch(rows);
	}

	/**
	 * Pre select callback
	 * @see ObjectDB#preSelect
	 */
	@Override
	public void preSelect(String rowId, boolean copy) {
		if (prepareSource())
			callFunction("preSelect", new Object[] { rowId, copy }, 1);
		super.preSelect(rowId, copy);
	}

	/**
	 * Post select callback
	 * @see ObjectDB#postSelect
	 */
	@Override
	public void postSelect(String rowId, boolean copy) {
		if (prepareSource())
			callFunction("postSelect", new Object[] { rowId, copy }, -1);
		super.postSelect(rowId, copy);
	}


	/**
	 * Pre create callback
	 * @see ObjectDB#preCreate
	 */
	@Override
	public String preCreate() {
		if (prepareSource()) {
			String msg = ScriptInterpreter.parseString(callFunction("preCreate", null, 1));
			// A call with level 1 opens a console hook level that the post hook (level -1) closes.
			// When the script returns an error, that level is closed here instead. console is
			// never null at this point, because prepareSource creates it.
			if (Message.isError(msg))
				console.decHookLevel();
			return msg == null ? super.preCreate() : msg;
		}
		return super.preCreate();
	}

	/**
	 * Post create callback
	 * @see ObjectDB#postCreate
	 */
	@Override
	public String postCreate() {
		if (prepareSource()) {
			String msg = ScriptInterpreter.parseString(callFunction("postCreate", null, -1));
			// Any non-null script message replaces the base result, and super.postCreate is then
			// not called at all. The same rule holds for the other pre and post message hooks.
			return msg == null ? super.postCreate() : msg;
		}
		return super.postCreate();
	}

	/**
	 * Pre update callback
	 * @see ObjectDB#preUpdate
	 */
	@Override
	public String preUpdate() {
		if (prepareSource()) {
			String msg = ScriptInterpreter.parseString(callFunction("preUpdate", null, 1));
			if (Message.isError(msg))
				console.decHookLevel();
			return msg == null ? super.preUpdate() : msg;
		}
		return super.preUpdate();
	}

	/**
	 * Post update callback
	 * @see ObjectDB#postUpdate
	 */
	@Override
	public String postUpdate() {
		if (prepareSource()) {
			String msg = ScriptInterpreter.parseString(callFunction("postUpdate", null, -1));
			return msg == null ? super.postUpdate() : msg;
		}
		return super.postUpdate();
	}

	/**
	 * Pre save callback
	 * @see ObjectDB#preSave
	 */
	@Override
	public String preSave() {
		if (prepareSource()) {
			String msg = ScriptInterpreter.parseString(callFunction("preSave", null, 1));
			if (Message.isError(msg))
				console.decHookLevel();
			return msg == null ? super.preSave() : msg;
		}
		return super.preSave();
	}

	/**
	 * Post save callback
	 * @see ObjectDB#postSave
	 */
	@Override
	public String postSave() {
		if (prepareSource()) {
			String msg = ScriptInterpreter.parseString(callFunction("postSave", null, -1));
			return msg == null ? super.postSave() : msg;
		}
		return super.postSave();
	}

	/**
	 * Pre delete callback
	 * @see ObjectDB#preDelete
	 */
	@Override
	public String preDelete() {
		if (prepareSource()) {
			String msg = ScriptInterpreter.parseString(callFunction("preDelete", null, 1));
			if (Message.isError(msg))
				console.decHookLevel();
			return msg == null ? super.preDelete() : msg;
		}
		return super.preDelete();
	}

	/**
	 * Post delete callback
	 * @see ObjectDB#postDelete
	 */
	@Override
	public String postDelete() {
		if (prepareSource()) {
			String msg = null;
			msg = ScriptInterpreter.parseString(callFunction("postDelete", null, -1));
			return msg == null ? super.postDelete() : msg;
		}
		return super.postDelete();
	}

	/**
	 * Can update all callback
	 * @see ObjectDB#canUpdateAll
	 */
	@Override
	public boolean canUpdateAll(ObjectField f) {
		if (prepareSource()) {
			// Filters default to true when the hook is absent or returns null, and are then ANDed
			// with the base result. A script can therefore only restrict, never allow what the
			// base refuses. A false from the script short-circuits, so the base filter is not
			// called.
			Boolean b = ScriptInterpreter.parseBoolean(callFunction("canUpdateAll", new Object[] { f }, 0));
			if (b==null) b = true;
			return b && super.canUpdateAll(f);
		}
		return super.canUpdateAll(f);
	}

	/**
	 * Pre update all callback
	 * @see ObjectDB#preUpdateAll
	 */
	@Override
	public String preUpdateAll() {
		if (prepareSource()) {
			String msg = ScriptInterpreter.parseString(callFunction("preUpdateAll", null, 1));
			if (Message.isError(msg))
				console.decHookLevel();
			return msg == null ? super.preUpdateAll() : msg;
		}
		return super.preUpdateAll();
	}

	/**
	 * Post update all callback
	 * @see ObjectDB#postUpdateAll
	 */
	@Override
	public void postUpdateAll() {
		if (prepareSource())
			callFunction("postUpdateAll", null, -1);
		super.postUpdateAll();
	}

	/**
	 * Pre delete all callback
	 * @see ObjectDB#preDeleteAll
	 */
	@Override
	public String preDeleteAll() {
		if (prepareSource()) {
			String msg = ScriptInterpreter.parseString(callFunction("preDeleteAll", null, 1));
			if (Message.isError(msg))
				console.decHookLevel();
			return msg == null ? super.preDeleteAll() : msg;
		}
		return super.preDeleteAll();
	}

	/**
	 * Post delete all callback
	 * @see ObjectDB#postDeleteAll
	 */
	@Override
	public void postDeleteAll() {
		if (prepareSource())
			callFunction("postDeleteAll", null, -1);
		super.postDeleteAll();
	}

	/**
	 * Pre save timesheet callback
	 * @see ObjectDB#preSaveTimesheet
	 */
	@Override
	public List<String> preSaveTimesheet(Timesheet ts) {
		if (prepareSource()) {
			List<String> msgs = ScriptInterpreter.parseStringArray(callFunction("preSaveTimesheet", new Object[] { ts }, 1));
			if (Message.getErrors(msgs)!=null) console.decHookLevel();
			return Message.concat(msgs, super.preSaveTimesheet(ts));
		} else return super.preSaveTimesheet(ts);
	}

	/**
	 * Post save timesheet callback
	 * @see ObjectDB#postSaveTimesheet
	 */
	@Override
	public List<String> postSaveTimesheet(Timesheet ts) {
		if (prepareSource()) {
			List<String> msgs = ScriptInterpreter.parseStringArray(callFunction("postSaveTimesheet", new Object[] { ts }, -1));
			return Message.concat(msgs, super.postSaveTimesheet(ts));
		} else return super.postSaveTimesheet(ts);
	}

	/**
	 * Pre export callback
	 * @see ObjectDB#preExport
	 */
	@Override
	public void preExport() {
		if (prepareSource())
			callFunction("preExport", null, 1);
		super.preExport();
	}

	/**
	 * Post export callback
	 * @see ObjectDB#postExport
	 */
	@Override
	public List<String[]> postExport(List<String[]> rows) {
		if (prepareSource()) {
			callFunction("postExport", new Object[] { rows }, -1);
			return super.postExport(rows);
		}
		return super.postExport(rows);
	}

	/**
	 * Pre import callback
	 * @see ObjectDB#preImport
	 */
	@Override
	public String preImport() {
		if (prepareSource()) {
			String msg = ScriptInterpreter.parseString(callFunction("preImport", null, 1));
			if (Message.isError(msg))
				console.decHookLevel();
			return msg == null ? super.preImport() : msg;
		}
		return super.preImport();
	}

	/**
	 * Post import callback
	 * @see ObjectDB#postImport
	 */
	@Override
	public String postImport() {
		if (prepareSource()) {
			String msg = ScriptInterpreter.parseString(callFunction("postImport", null, -1));
			return msg == null ? super.postImport() : msg;
		}
		return super.postImport();
	}

	/**
	 * Is action enable filter callback
	 * @see ObjectDB#isActionEnable
	 */
	@Override
	public boolean isActionEnable(String[] row, String action) {
		if (prepareSource()) {
			Boolean enabled = ScriptInterpreter.parseBoolean(callFunction("isActionEnable", new Object[] { row, action }, 0));
			if (enabled==null) enabled = true;
			return enabled && super.isActionEnable(row, action);
		}
		return super.isActionEnable(row, action);
	}

	/**
	 * Is print template enable filter callback
	 * @see ObjectDB#isPrintTemplateEnable
	 */
	@Override
	public boolean isPrintTemplateEnable(String[] row, String printTemplate) {
		if (prepareSource()) {
			Boolean enabled = ScriptInterpreter.parseBoolean(callFunction("isPrintTemplateEnable", new Object[] { row, printTemplate }, 0));
			if (enabled==null) enabled = true;
			return enabled && super.isPrintTemplateEnable(row, printTemplate);
		}
		return super.isPrintTemplateEnable(row, printTemplate);
	}

	/**
	 * Is merge master object in update merge callback
	 * @see ObjectDB#isMergeMaster
	 */
	@Override
	public boolean isMergeMaster() {
		if (prepareSource()) {
			Boolean mergemaster = ScriptInterpreter.parseBoolean(callFunction("isMergeMaster", null, 0));
			// Unlike the enable filters, a script value here overrides the base in both
			// directions; only null falls back to it.
			if (mergemaster==null) mergemaster = super.isMergeMaster();
			return mergemaster;
		}
		return super.isMergeMaster();
	}
	
	/**
	 * Is open enable filter callback
	 * @see ObjectDB#isOpenEnable
	 */
	@Override
	public boolean isOpenEnable(String[] row) {
		if (prepareSource()) {
			Boolean enabled = ScriptInterpreter.parseBoolean(callFunction("isOpenEnable", new Object[] { row }, 0));
			if (enabled==null) enabled = true;
			return enabled && super.isOpenEnable(row);
		}
		return super.isOpenEnable(row);
	}

	/**
	 * Is create enable filter callback
	 * @see ObjectDB#isCreateEnable
	 */
	@Override
	public boolean isCreateEnable() {
		if (prepareSource()) {
			Boolean enabled = ScriptInterpreter.parseBoolean(callFunction("isCreateEnable", null, 0));
			if (enabled==null) enabled = true;
			return enabled && super.isCreateEnable();
		}
		return super.isCreateEnable();
	}

	/**
	 * Is copy enable filter callback
	 * @see ObjectDB#isCopyEnable
	 */
	@Override
	public boolean isCopyEnable(String[] row) {
		if (prepareSource()) {
			Boolean enabled = ScriptInterpreter.parseBoolean(callFunction("isCopyEnable", new Object[] { row }, 0));
			if (enabled==null) enabled = true;
			return enabled && super.isCopyEnable(row);
		}
		return super.isCopyEnable(row);
	}

	/**
	 * Is update enable filter callback
	 * @see ObjectDB#isUpdateEnable
	 */
	@Override
	public boolean isUpdateEnable(String[] row) {
		if (prepareSource()) {
			Boolean enabled = ScriptInterpreter.parseBoolean(callFunction("isUpdateEnable", new Object[] { row }, 0));
			if (enabled==null) enabled = true;
			return enabled && super.isUpdateEnable(row);
		}
		return super.isUpdateEnable(row);
	}

	/**
	 * Is state transition enable filter callback
	 * @see ObjectDB#isStateTransitionEnable
	 */
	@Override
	public boolean isStateTransitionEnable(String fromStatus, String toStatus) {
		if (prepareSource()) {
			Boolean enabled = ScriptInterpreter.parseBoolean(callFunction("isStateTransitionEnable", new Object[] { fromStatus, toStatus }, 0));
			if (enabled==null) enabled = true;
			return enabled && super.isStateTransitionEnable(fromStatus, toStatus);
		}
		return super.isStateTransitionEnable(fromStatus, toStatus);
	}

	/**
	 * Is delete enable filter callback
	 * @see ObjectDB#isDeleteEnable
	 */
	@Override
	public boolean isDeleteEnable(String[] row) {
		if (prepareSource()) {
			Boolean enabled = ScriptInterpreter.parseBoolean(callFunction("isDeleteEnable", new Object[] { row }, 0));
			if (enabled==null) enabled = true;
			return enabled && super.isDeleteEnable(row);
		}
		return super.isDeleteEnable(row);
	}

	/**
	 * Is crosstab enable callback
	 * @see ObjectDB#isCrosstabEnable
	 */
	@Override
	public boolean isCrosstabEnable(String crosstab) {
		if (prepareSource()) {
			Boolean enabled = ScriptInterpreter.parseBoolean(callFunction("isCrosstabEnable", new Object[] { crosstab }, 0));
			if (enabled==null) enabled = true;
			return enabled && super.isCrosstabEnable(crosstab);
		}
		return super.isCrosstabEnable(crosstab);
	}

	/**
	 * Is graph enable callback
	 * @see ObjectDB#isGraphEnable
	 */
	@Override
	public boolean isGraphEnable(String graph) {
		if (prepareSource()) {
			Boolean enabled = ScriptInterpreter.parseBoolean(callFunction("isGraphEnable", new Object[] { graph }, 0));
			if (enabled==null) enabled = true;
			return enabled && super.isGraphEnable(graph);
		}
		return super.isGraphEnable(graph);
	}

	/**
	 * Can follow link callback
	 * @see ObjectDB#canFollowLink
	 */
	@Override
	public boolean canFollowLink(ObjectField field) {
		if (prepareSource()) {
			Boolean can = ScriptInterpreter.parseBoolean(callFunction("canFollowLink", new Object[] { field }, 0));
			if (can==null) can = true;
			return can && super.canFollowLink(field);
		}
		return super.canFollowLink(field);
	}

	/**
	 * Can create on link callback
	 * @see ObjectDB#canCreateOnLink
	 */
	@Override
	public boolean canCreateOnLink(ObjectField field) {
		if (prepareSource()) {
			Boolean can = ScriptInterpreter.parseBoolean(callFunction("canCreateOnLink", new Object[] { field }, 0));
			if (can==null) can = true;
			return can && super.canCreateOnLink(field);
		}
		return super.canCreateOnLink(field);
	}

	/**
	 * Can reference
	 * @param object Target object name
	 * @param field Field name
	 * @return Can reference
	 * @see ObjectDB#canReference(String,String)
	 */
	@Override
	public boolean canReference(String object, String field) {
		if (prepareSource()) {
			Boolean canref = ScriptInterpreter.parseBoolean(callFunction("canReference", new Object[] { object, field }, 0));
			if (canref==null) canref = true;
			return canref && super.canReference(object, field) ;
		}
		return super.canReference(object, field);
	}

	/**
	 * Object has historic of updates filter callback
	 * @see ObjectDB#isHistoric
	 */
	@Override
	public boolean isHistoric() {
		if (prepareSource()) {
			Boolean b = ScriptInterpreter.parseBoolean(callFunction("isHistoric", null, 0));
			if (b==null) b = true;
			return b && super.isHistoric();
		}
		return super.isHistoric();
	}

	/**
	 * "A print template has been printed" callback
	 * @see ObjectDB#printed
	 */
	@Override
	public Object printed(PrintTemplate prt, String rowId, Object printed) {
		if (prepareSource()) {
			printed = callFunction("printed", new Object[] { prt, rowId, printed }, 0);
			return super.printed(prt, rowId, printed);
		}
		return super.printed(prt, rowId, printed);
	}

	/**
	 * Compute target object filter callback
	 * @see ObjectDB#getTargetObject
	 */
	@Override
	public String[] getTargetObject(String rowId, String[] row) {
		if (prepareSource()) {
			Object ret = callFunction("getTargetObject", new Object[] { rowId, row }, 0);
			// The result is cast without conversion, so a script hook here has to return a Java
			// String array.
			return ret!=null ? (String[])ret : super.getTargetObject(rowId, row);
		}
		return super.getTargetObject(rowId, row);
	}

	/**
	 * Invoke an action
	 * @see ObjectDB#invokeAction
	 */
	@Override
	public String invokeAction(Action action, Map<String, String> params)
	throws Exception {
		// Only actions with async 0 run inline. Any other value queues a CronJob for this object
		// with the current grant and parameters, and returns an info message at once.
		if (action.getAsync()==Action.ASYNC_NONE) {
			if (prepareSource()) {
				String meth = action.getMethod();
				String ret = null;
				String sret = null;
				if (!Tool.isEmpty(meth) && prepareSource())
					ret = ScriptInterpreter.parseString(callFunction(meth, true, new Object[] { params }, 0));
				sret = super.invokeAction(action, params);
				// Script and base results are concatenated, script first, with null parts counted
				// as empty. Example: "Done." from the script and null from the base give "Done.".
				return (ret!=null ? ret : "")+(sret!=null ? sret : "");
			}
			return super.invokeAction(action, params);
		}

		JobQueue.push(new CronJob(this, action, getGrant(), params));
		return Message.formatInfo("ASYNC_LAUNCH", null, null);
	}

	/**
	 * Invoke a print template
	 * @see ObjectDB#invokePrint
	 */
	@Override
	public Object invokePrint(PrintTemplate prt)
	throws Exception {
		if (prepareSource()) {
			String meth = prt.getMethod();
			Object ret = null;
			if (!Tool.isEmpty(meth) && prepareSource())
				ret = callFunction(meth, true, new Object[] { prt }, 0);
			Object sret = super.invokePrint(prt);
			// Two strings are concatenated, script first. Otherwise a non-null script result wins
			// over the base one, even if the base produced a document.
			if (ret instanceof String && sret instanceof String)
				return (String)ret + (String)sret;

			return ret!=null ? ret : sret;
		}
		return super.invokePrint(prt);
	}

	/**
	 * Invoke a callback
	 * @see ObjectDB#invokeCallback
	 */
	@Override
	public void invokeCallback(String callbackName)
	throws Exception {
		// The script function runs first, then the base method of the same name with no
		// parameters.
		if (prepareSource())
			callFunction(callbackName , true, null, 0);
		super.invokeMethod(callbackName, null, null);
	}

	/**
	 * Invoke a method on this object
	 * @see ObjectDB#invokeMethod
	 */
	@Override
	public Object invokeMethod(String methodName, Class<?>[] paramTypes, Object[] paramValues)
	throws Exception {
		if (prepareSource()) {
			// A script function of the same name takes precedence. A null return falls through to
			// the Java method, so a script function that returns nothing still lets the base
			// method run.
			Object ret = callFunction(methodName, true, paramValues, 0);
			return ret!=null ? ret : super.invokeMethod(methodName, paramTypes, paramValues);
		}
		return super.invokeMethod(methodName, paramTypes, paramValues);
	}

	/**
	 * Is undoable callback
	 * @see ObjectDB#isUndoable
	 */
	@Override
	public boolean isUndoable(String action) {
		if (prepareSource()) {
			Boolean enabled = ScriptInterpreter.parseBoolean(callFunction("isUndoable", new Object[] { action }, 0));
			// A non-null script value overrides the base in both directions, as with
			// isMergeMaster.
			return enabled==null ? super.isUndoable(action) : enabled;
		}
		return super.isUndoable(action);
	}

	/**
	 * Pre undo callback
	 * @see ObjectDB#preUndo
	 */
	@Override
	public boolean preUndo() {
		if (prepareSource()) {
			Boolean enabled = ScriptInterpreter.parseBoolean(callFunction("preUndo", null, 0));
			if (enabled==null) enabled = true;
			return enabled && super.preUndo();
		}
		return super.preUndo();
	}

	/**
	 * Post undo callback
	 * @see ObjectDB#postUndo
	 */
	@Override
	public void postUndo() {
		if (prepareSource())
			callFunction("postUndo", null, 0);
		super.postUndo();
	}

	/**
	 * Pre redo callback
	 * @see ObjectDB#preRedo
	 */
	@Override
	public boolean preRedo() {
		if (prepareSource()) {
			Boolean enabled = ScriptInterpreter.parseBoolean(callFunction("preRedo", null, 0));
			if (enabled==null) enabled = true;
			return enabled && super.preRedo();
		}
		return super.preRedo();
	}

	/**
	 * Post redo callback
	 * @see ObjectDB#postRedo
	 */
	@Override
	public void postRedo() {
		if (prepareSource())
			callFunction("postRedo", null, 0);
		super.postRedo();
	}

	/**
	 * Get the "user key" value callback
	 * @see ObjectDB#getUserKeyLabel
	 */
	@Override
	public String getUserKeyLabel(String[] row) {
		if (prepareSource()) {
			String label = ScriptInterpreter.parseString(callFunction("getUserKeyLabel", new Object[] { row }, 0));
			return label!=null ? label : super.getUserKeyLabel(row);
		}
		return super.getUserKeyLabel(row);
	}

	/**
	 * Get the "user key" search value callback
	 * @see ObjectDB#getUserKeySearch
	 */
	@Override
	public String getUserKeySearch(String[] row) {
		if (prepareSource()) {
			String label = ScriptInterpreter.parseString(callFunction("getUserKeySearch", new Object[] { row }, 0));
			return label!=null ? label : super.getUserKeySearch(row);
		}
		return super.getUserKeySearch(row);
	}
	
	/**
	 * Call object style filter
	 * @see ObjectDB#getStyle
	 */
	@Override
	public String getStyle(ObjectField f, String[] row) {
		if (prepareSource()) {
			String style = ScriptInterpreter.parseString(callFunction("getStyle", new Object[] { f, row }, 0));
			return style!=null ? style : super.getStyle(f, row);
		}
		return super.getStyle(f, row);
	}

	/**
	 * Call object style filter
	 * @see ObjectDB#getStyle
	 */
	@Override
	public String getStyle(ObjectField f, double d) {
		if (prepareSource()) {
			String style = ScriptInterpreter.parseString(callFunction("getStyle", new Object[] { f, d }, 0));
			return style!=null ? style : super.getStyle(f, d);
		}
		return super.getStyle(f, d);
	}

	/**
	 * Call object image filter
	 * @see ObjectDB#getImage
	 */
	@Override
	public String getImage(ObjectField f, String[] row) {
		if (prepareSource()) {
			String img = ScriptInterpreter.parseString(callFunction("getImage", new Object[] { f, row }, 0));
			return img!=null ? img : super.getImage(f, row);
		}
		return super.getImage(f, row);
	}
	
	/**
	 * Call object online help filter
	 * @see ObjectDB#getHelp
	 */
	@Override
	public String getHelp() {
		if (prepareSource()) {
			// The base help is computed first and passed to the script, which may return
			// replacement text. An empty or null result keeps the base help.
			String help = super.getHelp();
			String h = ScriptInterpreter.parseString(callFunction("getHelp", new Object[] { help }, 0));
			if (!Tool.isEmpty(h)) help = h;
			return help;
		}
		return super.getHelp();
	}

	/**
	 * Call field contextual help filter
	 * @see ObjectDB#getCtxHelp
	 */
	@Override
	public String getCtxHelp(String helpContext) {
		if (prepareSource()) {
			String help = super.getCtxHelp(helpContext);
			String h = ScriptInterpreter.parseString(callFunction("getCtxHelp", new Object[] { helpContext, help }, 0));
			if (!Tool.isEmpty(h)) help = h;
			return help;
		}
		return super.getCtxHelp(helpContext);
	}

	/**
	 * Call pre-alert callback
	 * @see ObjectDB#preAlert
	 */
	@SuppressWarnings("deprecation")
	@Override
	public String preAlert(Alert a) {
		if (prepareSource()) {
			String msg = ScriptInterpreter.parseString(callFunction("preAlert", new Object[] { a }, 1));
			if (Message.isError(msg))
				console.decHookLevel();
			return msg == null ? super.preAlert(a) : msg;
		}
		return super.preAlert(a);
	}

	/**
	 * Call post-alert callback
	 * @see ObjectDB#postAlert
	 */
	@SuppressWarnings("deprecation")
	@Override
	public String postAlert(Alert a) {
		if (prepareSource()) {
			String msg = ScriptInterpreter.parseString(callFunction("postAlert", new Object[] { a }, -1));
			return msg == null ? super.postAlert(a) : msg;
		}
		return super.postAlert(a);
	}

	/**
	 * Call alert deadline filter
	 * @see ObjectDB#getDeadlineDate
	 */
	@Override
	public Date getDeadlineDate(String row_id, String state, String update_dt, int timeout) {
		if (prepareSource()) {
			Date d = ScriptInterpreter.parseDate(callFunction("getDeadlineDate", new Object[] { row_id, state, update_dt, timeout }, 0));
			return d == null ? super.getDeadlineDate(row_id, state, update_dt, timeout) : d;
		}
		return super.getDeadlineDate(row_id, state, update_dt, timeout);
	}

	/**
	 * Call email recipient type filter
	 * @see ObjectDB#getEmailRecipientType
	 */
	@SuppressWarnings("deprecation")
	@Override
	public char getEmailRecipientType(String alert, String email, char type) {
		if (prepareSource()) {
			Character c = ScriptInterpreter.parseChar(callFunction("getEmailRecipientType", new Object[] { alert, email, type }, 0));
			return c == null ? super.getEmailRecipientType(alert, email, type) : c;
		}
		return super.getEmailRecipientType(alert, email, type);
	}

	/**
	 * Call email recipient type for group filter
	 * @see ObjectDB#getGroupEmailRecipientType
	 */
	@SuppressWarnings("deprecation")
	@Override
	public char getGroupEmailRecipientType(String alert, String group, char type) {
		if (prepareSource()) {
			Character c = ScriptInterpreter.parseChar(callFunction("getGroupEmailRecipientType", new Object[] { alert, group, type }, 0));
			return c == null ? super.getGroupEmailRecipientType(alert, group, type) : c;
		}
		return super.getGroupEmailRecipientType(alert, group, type);
	}

	/**
	 * Call spam alert email filter
	 * @see ObjectDB#spamEmail
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean spamEmail(String alert, String group, String email) {
		if (prepareSource()) {
			Boolean b = ScriptInterpreter.parseBoolean(callFunction("spamEmail", new Object[] { alert, group, email }, 0));
			if (b == null) b = true;
			return b && super.spamEmail(alert, group, email);
		}
		return super.spamEmail(alert, group, email);
	}

	/**
	 * Call spam alert group filter
	 * @see ObjectDB#spamGroup
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean spamGroup(String alert, String group) {
		if (prepareSource()) {
			Boolean b = ScriptInterpreter.parseBoolean(callFunction("spamGroup", new Object[] { alert, group }, 0));
			if (b == null) b = true;
			return b && super.spamGroup(alert, group);
		}
		return super.spamGroup(alert, group);
	}

	/**
	 * Call field completion callback
	 * If you want to handle your own field completion, you should return the list of suggestions in this hook
	 * @see ObjectDB#fieldCompletion
	 */
	@Override
	public List<String> fieldCompletion(String field, String query, String context) {
		if (prepareSource()) {
			List<String> list = ScriptInterpreter.parseStringArray(callFunction("fieldCompletion", new Object[] { field, query, context }, 0));
			return list == null ? super.fieldCompletion(field, query, context) : list;
		}
		return super.fieldCompletion(field, query, context);
	}
	
	/**
	 * Call display form callback
	 * If you want to override form display, you should return the HTML to be directly rendered in this hook
	 * @see ObjectDB#displayForm
	 */
	@Override
	public String displayForm(Object params, Object nav, Object page) throws Exception {
		if (prepareSource()) {
			String html = ScriptInterpreter.parseString(callFunction("displayForm", new Object[] { params, nav, page }, 0));
			return html == null ? super.displayForm(params, nav, page) : html;
		}
		return super.displayForm(params, nav, page);
	}

	/**
	 * Call display list callback
	 * @see ObjectDB#displayList
	 */
	@Override
	public String displayList(Object list, Object params, Object nav, ObjectDB parent) throws Exception {
		if (prepareSource()) {
			String html = ScriptInterpreter.parseString(callFunction("displayList", new Object[] { list, params, nav, parent }, 0));
			return html == null ? super.displayList(list, params, nav, parent) : html;
		}
		return super.displayList(list, params, nav, parent);
	}

	/**
	 * Call display search callback
	 * @see ObjectDB#displaySearch
	 */
	@Override
	public String displaySearch(Object search, Object params, Object nav) throws Exception {
		if (prepareSource()) {
			String html = ScriptInterpreter.parseString(callFunction("displaySearch", new Object[] { search, params, nav }, 0));
			return html == null ? super.displaySearch(search, params, nav) : html;
		}
		return super.displaySearch(search, params, nav);
	}

	/**
	 * Call display reference select callback
	 * @see ObjectDB#displayRefSelect
	 */
	@Override
	public String displayRefSelect(Object selector, Object params, Object nav) throws Exception {
		if (prepareSource()) {
			String html = ScriptInterpreter.parseString(callFunction("displayRefSelect", new Object[] { selector, params, nav }, 0));
			return html == null ? super.displayRefSelect(selector, params, nav) : html;
		}
		return super.displayRefSelect(selector, params, nav);
	}

	/**
	 * Call display data map callback
	 * @see ObjectDB#displayDataMap
	 */
	@Override
	public String displayDataMap(Object selector, Object params, Object nav) throws Exception {
		if (prepareSource()) {
			String html = ScriptInterpreter.parseString(callFunction("displayDataMap", new Object[] { selector, params, nav }, 0));
			return html == null ? super.displayDataMap(selector, params, nav) : html;
		}
		return super.displayDataMap(selector, params, nav);
	}

	/**
	 * Apply object and field constraints on this object
	 * @see ObjectDB#applyStaticConstraints
	 */
	@Override
	public void applyStaticConstraints() {
		// With no static constraint script defined, this returns without calling super. When one
		// is defined and the object is scripted, the script replaces the base implementation
		// rather than adding to it.
		if (Tool.isEmpty(getData().def.m_constraintStaticScript)) return;
		if (prepareSource())
			callFunction("applyStaticConstraints", null, 0);
		else super.applyStaticConstraints();
	}

	/**
	 * Apply object, field and target constraints on this object
	 * @see ObjectDB#applyConstraints
	 */
	@Override
	public void applyConstraints(int context) {
		if (Tool.isEmpty(getData().def.m_constraintDynamicScript)) return;
		// The three booleans select the constraint groups to apply, in the order object, field,
		// target. The last argument is an object property to check, null when applying rather than
		// checking.
		if (prepareSource())
			callFunction("applyConstraints", new Object[] { Integer.valueOf(context), true, true, true, null }, 0);
		else super.applyConstraints(context);
	}

	/**
	 * Apply object constraints on this object
	 * @see ObjectDB#applyObjectConstraints
	 */
	@Override
	public void applyObjectConstraints(int context) {
		if (Tool.isEmpty(getData().def.m_constraintDynamicScript)) return;
		if (!getData().def.m_constraint.hasObjectImpact('B')) return;
		if (prepareSource())
			callFunction("applyConstraints", new Object[] { Integer.valueOf(context), true, false, false, null }, 0);
		else super.applyObjectConstraints(context);
	}

	/**
	 * Apply field constraints on this object
	 * @see ObjectDB#applyFieldConstraints
	 */
	@Override
	public void applyFieldConstraints(int context) {
		if (Tool.isEmpty(getData().def.m_constraintDynamicScript)) return;
		if (!getData().def.m_constraint.hasFieldImpact('B')) return;
		if (prepareSource())
			callFunction("applyConstraints", new Object[] { Integer.valueOf(context), false, true, false, null }, 0);
		else super.applyFieldConstraints(context);
	}

	/**
	 * Apply targets constraints on this object
	 * @see ObjectDB#applyTargetConstraints
	 */
	@Override
	public void applyTargetConstraints(int context) {
		if (Tool.isEmpty(getData().def.m_constraintDynamicScript)) return;
		if (!getData().def.m_constraint.hasTargetImpact('B')) return;
		if (prepareSource())
			callFunction("applyConstraints", new Object[] { Integer.valueOf(context), false, false, true, null }, 0);
		else super.applyTargetConstraints(context);
	}

	/**
	 * Check specific object property constraints
	 * @see ObjectDB#checkObjectPropConstraints
	 */
	@Override
	public boolean checkObjectPropConstraints(int context, char objectProp) {
		// A zero char means there is no property to check, and counts as allowed.
		if (Tool.isEmpty(getData().def.m_constraintDynamicScript)
		|| objectProp == '\0') return true;
		if (!getData().def.m_constraint.hasObjectPropImpact('B')) return true;
		if (prepareSource()) {
			Object res = callFunction("applyConstraints",
				new Object[] { Integer.valueOf(context), false, false, false, String.valueOf(objectProp) }, 0);
			// A null result, meaning no hook or no value, counts as allowed.
			return res==null ? true : ScriptInterpreter.parseBoolean(res);
		}
		return super.checkObjectPropConstraints(context, objectProp);
	}

	/**
	 * Call get mapped file path
	 * @see ObjectDB#getMappedFilePath
	 */
	@Override
	public String getMappedFilePath(ObjectField f) {
		if (prepareSource()) {
			String path = ScriptInterpreter.parseString(callFunction("getMappedFilePath", new Object[] { f }, -1));
			return path == null ? super.getMappedFilePath(f) : path;
		}
		return super.getMappedFilePath(f);
	}

	/**
	 * DocuSign status callback
	 * @see ObjectDB#docuSign
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void docuSign(DocuSignTool.DocuSignStatus doc) {
		// For scripted objects the script replaces the base handler; the base runs only when
		// prepareSource returns false.
		if (prepareSource())
			callFunction("docuSign", new Object[] { doc }, 0);
		else super.docuSign(doc);
	}
	
	/**
	 * Override this hook if you want to switch to your own unit testing script
	 * @return Unit tests report
	 * @see ObjectDB#unitTests
	 */
	@Override
	public String unitTests() {
		if (prepareSource()) {
			String r = ScriptInterpreter.parseString(callFunction("unitTests", null, 0));
			// An empty report falls back to the base unit tests, as a null one does.
			if (!Tool.isEmpty(r)) return r;
			return super.unitTests();
		}
		return super.unitTests();
	}

	/**
	 * Call agenda day filter
	 * @see ObjectDB#getAgendaDay
	 */
	@Deprecated
	@Override
	public String getAgendaDay(Agenda a, Date d) {
		if (prepareSource()) {
			String s = ScriptInterpreter.parseString(callFunction("getAgendaDay", new Object[] { a, d }, 0));
			return s != null ? s : super.getAgendaDay(a, d);
		}
		return super.getAgendaDay(a, d);
	}

	/**
	 * Call agenda label filter
	 * @see ObjectDB#getAgendaLabel
	 */
	@Deprecated
	@Override
	public String getAgendaLabel(Agenda a, ObjectField f) {
		if (prepareSource()) {
			String s = ScriptInterpreter.parseString(callFunction("getAgendaLabel", new Object[] { a, f }, 0));
			return s != null ? s : super.getAgendaLabel(a, f);
		}
		return super.getAgendaLabel(a, f);
	}

	/**
	 * Call agenda selector filter
	 * @see ObjectDB#getAgendaSelector
	 */
	@Deprecated
	@Override
	public String getAgendaSelector(Agenda a, String selector) {
		if (prepareSource()) {
			String s = ScriptInterpreter.parseString(callFunction("getAgendaSelector", new Object[] { a, selector }, 0));
			return s != null ? s : super.getAgendaSelector(a, selector);
		}
		return super.getAgendaSelector(a, selector);
	}

	/**
	 * Call agenda value filter
	 * @see ObjectDB#getAgendaValue
	 */
	@Deprecated
	@Override
	public String getAgendaValue(Agenda a, ObjectField f, String val) {
		if (prepareSource()) {
			String s = ScriptInterpreter.parseString(callFunction("getAgendaValue", new Object[] { a, f, val }, 0));
			return s != null ? s : super.getAgendaValue(a, f, val);
		}
		return super.getAgendaValue(a, f, val);
	}
	
	/**
	 * Call agenda week filter
	 * @see ObjectDB#getAgendaWeek
	 */
	@Deprecated
	@Override
	public String getAgendaWeek(Agenda a, List<String> days) {
		if (prepareSource()) {
			String s = ScriptInterpreter.parseString(callFunction("getAgendaWeek", new Object[] { a, days }, 0));
			return s != null ? s : super.getAgendaWeek(a, days);
		}
		return super.getAgendaWeek(a, days);
	}
	
}
