/*
 * Serves the same process interface as the in-JVM variant, but reaches the loader, manager and
 * scheduler as enterprise beans found by JNDI lookup in the java:module namespace. Each public
 * method first gets its bean through one of three private lookup helpers, then calls it inside a
 * catch of Exception that logs code ECORED0001 and returns null or nothing. No bean reference is
 * kept in a field, so a lookup runs on every call and the object serializes with no state of its
 * own.
 */
package com.lanvono.bpm;

import com.lanvono.ejbs.ProcessLoaderEJB;
import com.lanvono.ejbs.ProcessManagerEJB;
import com.lanvono.ejbs.ProcessSchedulerEJB;
import com.lanvono.util.AppLog;
import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.Message;
import com.lanvono.util.ObjectDB;

import java.io.Serializable;
import java.util.List;

/**
 * EJB implementation of process interface
 */
public class ProcessusEJB implements ProcessusInterface, Serializable {
	/** Serial version UID */
	private static final long serialVersionUID = 1L;

	/**
	 * On failure this helper logs through AppLog.error and rethrows, so the calling method's
	 * handler also logs; one failed lookup therefore produces two log entries.
	 */
	private static ProcessLoaderEJB getProcessLoader() throws Exception {
		try {
			// A java:module name resolves only within the same deployed module. If the bound
			// object is not a ProcessLoaderEJB, the cast throws ClassCastException, which is
			// caught, logged and rethrown like a failed lookup.
			return (ProcessLoaderEJB)Globals.lookup("java:module/ejbProcessLoader");
		} catch(Exception e) {
			AppLog.error(ProcessusEJB.class, "getProcessLoader", "Process loader fault", e, null);
			throw e;
		}
	}

	/**
	 * Follows the same lookup, log and rethrow sequence as the loader helper, for the manager bean
	 * that backs lifecycle, locking, context, parameter and history calls.
	 */
	private static ProcessManagerEJB getProcessManager() throws Exception {
		try {
			return (ProcessManagerEJB)Globals.lookup("java:module/ejbProcessManager");
		} catch(Exception e) {
			AppLog.error(ProcessusEJB.class, "getProcessManager", "Process manager fault", e, null);
			throw e;
		}
	}

	private static ProcessSchedulerEJB getProcessScheduler() throws Exception {
		try {
			return (ProcessSchedulerEJB)Globals.lookup("java:module/ejbProcessScheduler");
		} catch(Exception e) {
			AppLog.error(ProcessusEJB.class, "getProcessScheduler", "Process scheduler fault", e, null);
			throw e;
		}
	}

	@Override
	public void clearCache(boolean memory, boolean definition) {
		// getProcessLoader() is evaluated before clearCache is invoked, so a failed lookup skips
		// the bean call entirely and leaves only the two log entries.
		try { getProcessLoader().clearCache(memory, definition); } catch(Exception e) { AppLog.log("ECORED0001", getClass(), "clearCache", "", e); }
	}

	@Override
	public void clearCache(String login, String process) {
		try { getProcessLoader().clearCache(login, process); } catch(Exception e) { AppLog.log("ECORED0001", getClass(), "clearCache", "", e); }
	}

	@Override
	public void clearCacheSession(String login, String sessionId) {
		try { getProcessLoader().clearCacheSession(login, sessionId); } catch(Exception e) { AppLog.log("ECORED0001", getClass(), "clearCache", "", e); }
	}

	@Override
	public int[] getCacheInfo() {
		// Because the bean's result is returned inside the try, the trailing null is reached only
		// when the lookup or the bean call throws; a null from the bean is returned as it is.
		try { return getProcessLoader().getCacheInfo(); } catch(Exception e) { AppLog.log("ECORED0001", getClass(), "getCacheInfo", "", e); }
		return null;
	}

	@Override
	public Processus getProcessus(String name, Grant g) {
		try { return getProcessLoader().getProcessus(name, g); } catch(Exception e) { AppLog.log("ECORED0001", getClass(), "getProcessus", name, e); }
		return null;
	}

	@Override
	public void instantiate(Processus p) {
		try {
			// The ProcessusData returned by the bean replaces p's data only when it is non-null,
			// so a failed lookup or a null result leaves p unchanged.
			ProcessusData data = getProcessLoader().instantiate(p);
			if(data != null) p.setData(data);
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "instantiate", p.getName(), e);
		}
	}

	@Override
	public Alert loadAlert(int type, String name, ObjectDB obj) {
		try { return getProcessLoader().loadAlert(type, name, obj); } catch(Exception e) { AppLog.log("ECORED0001", getClass(), "loadAlert", name, e); }
		return null;
	}

	@Override
	public Alert loadAlert(String id, int type, ObjectDB obj) {
		// Uses the same id= log prefix as the direct variant, which keeps both overloads
		// distinguishable whichever implementation is in use.
		try { return getProcessLoader().loadAlert(id, type, obj); } catch(Exception e) { AppLog.log("ECORED0001", getClass(), "loadAlert", "id=" + id, e); }
		return null;
	}

	@Override
	public Message activate(Processus p) {
		try { return getProcessManager().activate(p); } catch(Exception e) { AppLog.log("ECORED0001", getClass(), "activate", p.getName(), e); }
		return null;
	}

	@Override
	public Message terminate(Processus p) {
		try { return getProcessManager().terminate(p); } catch(Exception e) { AppLog.log("ECORED0001", getClass(), "terminate", p.getName(), e); }
		return null;
	}

	@Override
	public Message abandon(Processus p) {
		try { return getProcessManager().abandon(p); } catch(Exception e) { AppLog.log("ECORED0001", getClass(), "abandon", p.getName(), e); }
		return null;
	}

	@Override
	public Message lock(Activity a, String aid) {
		try { return getProcessManager().lock(a, aid); } catch(Exception e) { AppLog.log("ECORED0001", getClass(), "lock", a.getName(), e); }
		return null;
	}

	@Override
	public Message unlock(Activity a, String aid) {
		try { return getProcessManager().unlock(a, aid); } catch(Exception e) { AppLog.log("ECORED0001", getClass(), "unlock", a.getName(), e); }
		return null;
	}

	@Override
	public Message validate(ActivityFile context, ObjectDB obj) {
		// The log detail is built from context.getActivity().getName(), so a null context or a
		// null activity makes the handler itself throw when the call fails.
		try { return getProcessManager().validate(context, obj); } catch(Exception e) { AppLog.log("ECORED0001", getClass(), "validate", context.getActivity().getName(), e); }
		return null;
	}

	@Override
	public Message cancel(Activity a, String aid) {
		try { return getProcessManager().cancel(a, aid); } catch(Exception e) { AppLog.log("ECORED0001", getClass(), "cancel", a.getName(), e); }
		return null;
	}

	@Override
	public ActivityFile getPreviousContext(ActivityFile context) {
		try { return getProcessManager().getPreviousContext(context); } catch(Exception e) { AppLog.log("ECORED0001", getClass(), "getPreviousContext", context.getActivity().getName(), e); }
		return null;
	}

	@Override
	public ActivityFile getContext(Activity a, String aid) {
		try { return getProcessManager().getContext(a, aid); } catch(Exception e) { AppLog.log("ECORED0001", getClass(), "getContext", a.getName(), e); }
		return null;
	}

	@Override
	public void storeContext(ActivityFile context) {
		try { getProcessManager().storeContext(context); } catch(Exception e) { AppLog.log("ECORED0001", getClass(), "storeContext", context.getActivity().getName(), e); }
	}

	@Override
	public List<String> getParameter(Processus p, String road) {
		try { return getProcessManager().getParam(p, road); } catch(Exception e) { AppLog.log("ECORED0001", getClass(), "getParameter", road, e); }
		return null;
	}

	@Override
	public List<String> getParameter(Activity a, String index, String group, String name) {
		// The log detail is group and name joined with a dot, e.g. "form" and "title" become
		// "form.title"; index is not recorded.
		try { return getProcessManager().getParam(a, index, group, name); } catch(Exception e) { AppLog.log("ECORED0001", getClass(), "getParameter", group + "." + name, e); }
		return null;
	}

	@Override
	public String parseValue(ActivityFile context, String value) {
		try { return getProcessManager().parseValue(context, value); } catch(Exception e) { AppLog.log("ECORED0001", getClass(), "parseValue", value, e); }
		return null;
	}

	@Override
	public ProcessRoad history(Processus p, ActivityFile last, boolean full) {
		try{ return getProcessManager().history(p, last, full); } catch(Exception e) { AppLog.log("ECORED0001", getClass(), "history", p.getName(), e); }
		return null;
	}

	@Override
	public void manageDeadlockActivity() {
		// The scheduler bean has its own lookup, so a missing scheduler binding fails only these
		// three sweeps while loader and manager calls keep working.
		try { getProcessScheduler().manageDeadlockActivity(); } catch(Exception e) { AppLog.log("ECORED0001", getClass(), "manageDeadlockActivity", "", e); }
	}

	@Override
	public void manageDeadlineProcess() {
		try { getProcessScheduler().manageDeadlineProcess(); } catch(Exception e) { AppLog.log("ECORED0001", getClass(), "manageDeadlineProcess", "", e); }
	}

	@Override
	public void manageDeadlineActivity() {
		try { getProcessScheduler().manageDeadlineActivity(); } catch(Exception e) { AppLog.log("ECORED0001", getClass(), "manageDeadlineActivity", "", e); }
	}
}
