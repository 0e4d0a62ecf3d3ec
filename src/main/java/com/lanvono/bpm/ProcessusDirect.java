/*
 * Serves the process interface inside the same JVM by passing each call to one of three shared
 * engine objects. The loader handles caches, definitions, instantiation and alerts. The manager
 * handles lifecycle, locks, contexts, parameters, value parsing and history. The scheduler runs
 * the deadline and deadlock sweeps. Every method wraps its single delegate call in a catch of
 * Exception that logs code ECORED0001 with the class, a method label and a detail string, then
 * returns null or simply returns, so an exception from the delegate is never rethrown.
 */
package com.lanvono.bpm;

import com.lanvono.util.AppLog;
import com.lanvono.util.Grant;
import com.lanvono.util.Message;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.engine.ProcessLoader;
import com.lanvono.util.engine.ProcessManager;
import com.lanvono.util.engine.ProcessScheduler;

import java.io.Serializable;
import java.util.List;

/**
 * Direct implementation of process interface
 */
public class ProcessusDirect implements ProcessusInterface, Serializable {
	/** Serial version UID */
	private static final long serialVersionUID = 1L;

	/**
	 * Static, so every ProcessusDirect instance shares one loader, one manager and one scheduler;
	 * static fields are not serialized, so a deserialized instance uses these same class-level
	 * objects.
	 */
	private static final ProcessLoader PROCESS_LOADER = new ProcessLoader();
	private static final ProcessManager PROCESS_MANAGER = new ProcessManager();
	private static final ProcessScheduler PROCESS_SCHEDULER = new ProcessScheduler();

	@Override
	public void clearCache(boolean memory, boolean definition) {
		// The log detail is empty here, so only the method label identifies which call failed.
		try { PROCESS_LOADER.clearCache(memory, definition); } catch(Exception e) { AppLog.log("ECORED0001", getClass(), "clearCache", "", e); }
	}

	@Override
	public void clearCache(String login, String process) {
		try { PROCESS_LOADER.clearCache(login, process); } catch(Exception e) { AppLog.log("ECORED0001", getClass(), "clearCache", "", e); }
	}

	@Override
	public void clearCacheSession(String login, String sessionId) {
		// Logged under the label clearCache, the same label the two clearCache overloads use, so
		// filtering the log by that label returns failures from all three.
		try { PROCESS_LOADER.clearCacheSession(login, sessionId); } catch(Exception e) { AppLog.log("ECORED0001", getClass(), "clearCache", "", e); }
	}

	@Override
	public int[] getCacheInfo() {
		// A null result can come from the loader itself or from a caught failure, and the caller
		// cannot tell the two apart.
		int[] info = null;
		try { info = PROCESS_LOADER.getCacheInfo(); } catch(Exception e) { AppLog.log("ECORED0001", getClass(), "getCacheInfo", "", e); }
		return info;
	}

	@Override
	public Processus getProcessus(String name, Grant g) {
		Processus p = null;
		try { p = PROCESS_LOADER.getProcessus(name, g); } catch(Exception e) { AppLog.log("ECORED0001", getClass(), "getProcessus", name, e); }
		return p;
	}

	@Override
	public void instantiate(Processus p) {
		try {
			// Only a non-null result replaces p's data, so a null from the loader or an exception
			// thrown before setData leaves p's existing data in place.
			ProcessusData data = PROCESS_LOADER.instantiate(p);
			if(data != null) p.setData(data);
		} catch(Exception e) {
			// The handler calls p.getName(), so when p is null and the try fails, a
			// NullPointerException is thrown from the catch block to the caller; the handlers that
			// log a.getName() or context.getActivity().getName() behave the same way.
			AppLog.log("ECORED0001", getClass(), "instantiate", p.getName(), e);
		}
	}

	@Override
	public Alert loadAlert(int type, String name, ObjectDB obj) {
		Alert alert = null;
		try { alert = PROCESS_LOADER.loadAlert(type, name, obj); } catch(Exception e) { AppLog.log("ECORED0001", getClass(), "loadAlert", name, e); }
		return alert;
	}

	@Override
	public Alert loadAlert(String id, int type, ObjectDB obj) {
		Alert alert = null;
		// The detail gets an id= prefix so that this id-based overload can be told apart in the
		// log from the name-based one above, which logs the bare name.
		try { alert = PROCESS_LOADER.loadAlert(id, type, obj); } catch(Exception e) { AppLog.log("ECORED0001", getClass(), "loadAlert", "id=" + id, e); }
		return alert;
	}

	@Override
	public Message activate(Processus p) {
		Message m = null;
		try { m = PROCESS_MANAGER.activate(p); } catch(Exception e) { AppLog.log("ECORED0001", getClass(), "activate", p.getName(), e); }
		return m;
	}

	@Override
	public Message terminate(Processus p) {
		Message m = null;
		try { m = PROCESS_MANAGER.terminate(p); } catch(Exception e) { AppLog.log("ECORED0001", getClass(), "terminate", p.getName(), e); }
		return m;
	}

	@Override
	public Message abandon(Processus p) {
		Message m = null;
		try { m = PROCESS_MANAGER.abandon(p); } catch(Exception e) { AppLog.log("ECORED0001", getClass(), "abandon", p.getName(), e); }
		return m;
	}

	@Override
	public Message lock(Activity a, String aid) {
		Message m = null;
		try { m = PROCESS_MANAGER.lock(a, aid); } catch(Exception e) { AppLog.log("ECORED0001", getClass(), "lock", a.getName(), e); }
		return m;
	}

	@Override
	public Message unlock(Activity a, String aid) {
		Message m = null;
		try { m = PROCESS_MANAGER.unlock(a, aid); } catch(Exception e) { AppLog.log("ECORED0001", getClass(), "unlock", a.getName(), e); }
		return m;
	}

	@Override
	public Message validate(ActivityFile context, ObjectDB obj) {
		Message m = null;
		try { m = PROCESS_MANAGER.validate(context, obj); } catch(Exception e) { AppLog.log("ECORED0001", getClass(), "validate", context.getActivity().getName(), e); }
		return m;
	}

	@Override
	public Message cancel(Activity a, String aid) {
		Message m = null;
		try { m = PROCESS_MANAGER.cancel(a, aid); } catch(Exception e) { AppLog.log("ECORED0001", getClass(), "cancel", a.getName(), e); }
		return m;
	}

	@Override
	public ActivityFile getPreviousContext(ActivityFile context) {
		ActivityFile prev = null;
		try { prev = PROCESS_MANAGER.getPreviousContext(context); } catch(Exception e) { AppLog.log("ECORED0001", getClass(), "getPreviousContext", context.getActivity().getName(), e); }
		return prev;
	}

	@Override
	public ActivityFile getContext(Activity a, String aid) {
		ActivityFile af = null;
		try { af = PROCESS_MANAGER.getContext(a, aid); } catch(Exception e) { AppLog.log("ECORED0001", getClass(), "getContext", a.getName(), e); }
		return af;
	}

	@Override
	public void storeContext(ActivityFile context) {
		try { PROCESS_MANAGER.storeContext(context); } catch(Exception e) { AppLog.log("ECORED0001", getClass(), "storeContext", context.getActivity().getName(), e); }
	}

	@Override
	public List<String> getParameter(Processus p, String road) {
		List<String> param = null;
		// Logs the requested road string, not the process name, so a failure is traced by the road
		// that was asked for.
		try { param = PROCESS_MANAGER.getParam(p, road); } catch(Exception e) { AppLog.log("ECORED0001", getClass(), "getParameter", road, e); }
		return param;
	}

	@Override
	public List<String> getParameter(Activity a, String index, String group, String name) {
		List<String> param = null;
		// Group and name are joined with a dot, e.g. group "form" and name "title" are logged as
		// "form.title"; the index is not logged.
		try { param = PROCESS_MANAGER.getParam(a, index, group, name); } catch(Exception e) { AppLog.log("ECORED0001", getClass(), "getParameter", group + "." + name, e); }
		return param;
	}

	@Override
	public String parseValue(ActivityFile context, String value) {
		String v = null;
		try { v = PROCESS_MANAGER.parseValue(context, value); } catch(Exception e) { AppLog.log("ECORED0001", getClass(), "parseValue", value, e); }
		return v;
	}

	@Override
	public void manageDeadlockActivity() {
		// The scheduler sweeps take no arguments and return nothing, so a failure shows up only as
		// a log entry with an empty detail.
		try { PROCESS_SCHEDULER.manageDeadlockActivity(); } catch(Exception e) { AppLog.log("ECORED0001", getClass(), "manageDeadlockActivity", "", e); }
	}

	@Override
	public void manageDeadlineProcess() {
		try { PROCESS_SCHEDULER.manageDeadlineProcess(); } catch(Exception e) { AppLog.log("ECORED0001", getClass(), "manageDeadlineProcess", "", e); }
	}

	@Override
	public void manageDeadlineActivity() {
		try { PROCESS_SCHEDULER.manageDeadlineActivity(); } catch(Exception e) { AppLog.log("ECORED0001", getClass(), "manageDeadlineActivity", "", e); }
	}

	@Override
	public ProcessRoad history(Processus p, ActivityFile last, boolean full) {
		ProcessRoad road = null;
		// Returns null when the manager throws; last and full are passed through unchanged.
		try{ road = PROCESS_MANAGER.history(p, last, full); } catch(Exception e) { AppLog.log("ECORED0001", getClass(), "history", p.getName(), e); }
		return road;
	}
}
