package com.lanvono.bpm;

import com.lanvono.util.Grant;
import com.lanvono.util.Message;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.Tool;
import com.lanvono.util.exceptions.MethodException;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.webapp.ObjectContextWeb;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Every delegating call goes through getInterface, so each one refreshes the usage timestamp of
 * both this process and its grant before the process interface held by the grant does the work.
 */
public class Processus extends ProcessusCore {
	private static final long serialVersionUID = 1L;

	private ProcessusInterface getInterface() {
		lastUsage(true);
		getGrant().lastUsage(true);
		return getGrant().getProcessInterface();
	}

	public Processus() {
	}

	public Processus(Grant g) {
		setGrant(g);
	}

	/**
	 * Get cache infos<br>
	 *
	 * @return List of integers which represents properties of process
	 */
	public int[] getCacheInfo() {
		return getInterface().getCacheInfo();
	}

	/** Called after the process instantiation and before the definition loading */
	public void init(Grant g) {
	}

	/** Called when activities and transitions are loaded */
	public void instantiate() {
		getInterface().instantiate(this);
	}

	/** Called after the process instantiation and after the definition loading */
	public void postInstantiate(Grant g) {
	}

	/**
	 * Load an alert into a transition of a process
	 *
	 * @param timer         Time before deadline to trigger the alert
	 * @param transitionKey Key of transition to will send the alert
	 * @param po            Object which contents datas (field, data, alert message)
	 * @return Alert
	 */
	public Alert loadAlert(int timer, String transitionKey, ObjectDB po) {
		return getInterface().loadAlert(timer, transitionKey, po);
	}

	/**
	 * Load an alert into a transition of a process
	 *
	 * @param id            Id of the alert
	 * @param timer         Time before deadline to trigger the alert
	 * @param po            Object which contents datas (field, data, alert message)
	 * @return Alert
	 */
	public Alert loadAlert(String id, int timer, ObjectDB po) {
		return getInterface().loadAlert(id, timer, po);
	}

	/**
	 * Define processus type and grant activities undo
	 *
	 * @return True for backward allowed
	 */
	public boolean isUndoable() {
		// Only screen-flow processes allow going back; activity processes never do.
		return isScreenFlow();
	}

	/** Called when a new process instance is started */
	public Message activate() {
		return getInterface().activate(this);
	}

	/** Called when a new process instance is started */
	public Message preActivate() {
		return null; // Message null : process initialization is OK
	}

	/** Called when a new process instance is started */
	public void postActivate() {
	}

	/** Called when a process instance is terminated */
	public Message terminate() {
		return getInterface().terminate(this);
	}

	/** Called when a process instance is terminated */
	public Message preTerminate() {
		return null; // Message null : the process can be terminated
	}

	/** Called when a process instance is terminated */
	public void postTerminate() {
	}

	/** Called when a process instance is abandoned */
	public Message abandon() {
		return getInterface().abandon(this);
	}

	/** Called when a process instance is abandoned */
	public Message preAbandon() {
		return null; // Message null, the process can be abandoned
	}

	/** Called when a process instance is abandoned */
	public void postAbandon() {
	}

	/**
	 * Called when process is loaded in the user's console
	 *
	 * @param a   Activity concerned
	 * @param aid Process id of context
	 * @return Message (null is ok)
	 */
	public Message lock(Activity a, String aid) {
		return getInterface().lock(a, aid);
	}

	/**
	 * Called when process is loaded in the user's console
	 *
	 * @param context File of activity concerned
	 * @return Message (null is ok)
	 */
	public Message preLock(ActivityFile context) {
		return null; // Message null : the process can be dispatched
	}

	/**
	 * Called when process is loaded in the user's console
	 *
	 * @param context File of activity concerned
	 */
	public void postLock(ActivityFile context) {
	}

	/**
	 * Called when process is unloaded in the user's console
	 *
	 * @param a   Activity concerned
	 * @param aid Process id of context
	 * @return Message (null is ok)
	 */
	public Message unlock(Activity a, String aid) {
		return getInterface().unlock(a, aid);
	}

	/**
	 * Called when process is unloaded in the user's console
	 *
	 * @param context File of activity concerned
	 * @return Message (null is ok)
	 */
	public Message preUnlock(ActivityFile context) {
		return null; // Message null : the process can be dispatched
	}

	/**
	 * Called when process is unloaded in the user's console
	 *
	 * @param context File of activity concerned
	 */
	public void postUnlock(ActivityFile context) {
	}

	/** Backward */
	public void backward(ActivityFile contextToGo, ActivityFile contextFrom) {
	}

	/**
	 * Called when user valid an activity (validate or reject button)
	 *
	 * @param context File of activity concerned
	 * @param po      ObjectDB which gives values of context
	 * @return Message (null is ok)
	 */
	public Message validate(ActivityFile context, ObjectDB po) {
		return getInterface().validate(context, po);
	}

	/** Called when user valid an activity (validate or reject button) */
	public Message validate(ActivityFile context) throws Exception {
		// Default implementation: a Message whose "Activity" entry holds the given context.
		Message m = new Message();
		m.put("Activity", context);
		return m;
	}

	/**
	 * Called when user valid an activity (validate or reject button)
	 *
	 * @param context File of activity concerned
	 * @return Message (null is ok)
	 */
	public Message preValidate(ActivityFile context) {
		return null;
	}

	/** Called when user valid an activity (validate or reject button) */
	public void postValidate(ActivityFile context) {
	}

	/** Called when user cancel an activity (input or checkbox button) */
	public Message cancel(Activity a, String aid) {
		return getInterface().cancel(a, aid);
	}

	/** Called when user cancel an activity (input or checkbox button) */
	public Message preCancel(ActivityFile context) {
		return null; // Message null : the process can be dispatched
	}

	/** Called when user cancel an activity (input or checkbox button) */
	public void postCancel(ActivityFile context) {
	}

	/**
	 * Get the last activity done in the main activity file just before file sent in parameter
	 *
	 * @param context Last activity file done in the step
	 * @return Last process file done before
	 */
	public ActivityFile getPreviousContext(ActivityFile context) {
		return getInterface().getPreviousContext(context);
	}

	/**
	 * Get context of activity
	 *
	 * @param a   Activity to find context
	 * @param pid Process id of context
	 * @return Process file link to the activity
	 */
	public ActivityFile getContext(Activity a, String pid) {
		return getInterface().getContext(a, pid);
	}

	/**
	 * Get context of activity on the main process
	 *
	 * @param a Activity to find context
	 * @return Process file link to the activity or null if not found
	 */
	public final ActivityFile getContext(Activity a) {
		// A null pid selects the main process.
		return getContext(a, null);
	}

	/**
	 * Store the process context
	 *
	 * @param context File to store
	 */
	public void storeContext(ActivityFile context) {
		getInterface().storeContext(context);
	}

	/**
	 * Get a list of process values given a parameter path
	 *
	 * @param paramPath Parameter path
	 * @return Array of parameters
	 */
	public List<String> getParameter(String paramPath) {
		return getInterface().getParameter(this, paramPath);
	}

	/**
	 * Get a value parameter given an activity an input or output context and data
	 *
	 * @param a      Parameter from activity
	 * @param input  Input context data
	 * @param output Ouput context data
	 * @param param  Parameter name
	 * @return Array of parameter values
	 */
	public List<String> getParameter(Activity a, String input, String output, String param) {
		return getInterface().getParameter(a, input, output, param);
	}

	/**
	 * Get a value parameter given an activity an input context and data
	 *
	 * @param a     Parameter from activity
	 * @param input Input context data
	 * @param param Parameter name
	 * @return Value of parameter
	 */
	public String getParameter(Activity a, String input, String param) {
		// Returns only the first value of the list, or null when the list is null or empty.
		List<String> p = getParameter(a, null, input, param);
		return (p == null || p.isEmpty()) ? null : p.get(0);
	}

	/**
	 * Get value of parameter
	 *
	 * @param value Parameter path "[a1.C]{Group:Name}[#]"
	 * @return Value of parameter
	 */
	public String parseValue(ActivityFile context, String value) {
		return getInterface().parseValue(context, value);
	}

	/**
	 * Get a value parameter value
	 *
	 * @param context File of activity concerned
	 * @param df      Data file whose values are parsed
	 * @return Array of parameter values
	 */
	public String[] parseValues(ActivityFile context, DataFile df) {
		// Each entry of the array returned by df.getValues() is overwritten with its parsed value,
		// and that same array is returned. A null array is returned as null.
		String[] values = df.getValues();
		for (int i = 0; values != null && i < values.length; i++) {
			values[i] = parseValue(context, values[i]);
		}
		return values;
	}


	/**
	 * Get the current activity of the main process
	 *
	 * @return Current activity
	 */
	public ActivityFile getCurrentActivity() {
		// Scans activities in definition order and returns the first one whose context in the main
		// process is running. Returns null when none is running.
		List<Activity> a = getActivities();
		for (int i = 0; i < a.size(); i++) {
			ActivityFile af = getContext(a.get(i));
			if (af != null && af.getStatus() == STATE_RUNNING) {
				return af;
			}
		}
		return null;
	}

	/**
	 * Add a dynamic data defined in a process
	 *
	 * @param context File of activity concerned
	 * @param field   Name of data file
	 * @param type    Type of data
	 */
	public DataFile addDynamicData(ActivityFile context, String field, String type) {
		// Shortcut that uses group "Data" and an empty initial value.
		return addDynamicData(context, "Data", field, type, "");
	}

	/**
	 * Add a dynamic data defined in a process
	 *
	 * @param context File of activity concerned
	 * @param group   Name of group where to add the data
	 * @param field   Name of data file
	 * @param type    Type of data
	 * @param value   Value filed
	 */
	public DataFile addDynamicData(ActivityFile context, String group, String field, String type, String value) {
		// A null context adds nothing and returns null.
		if (context == null) {
			return null;
		}

		// The data definition is added to the activity first. Any existing data file with the same
		// group and field is then removed, so the context ends up with exactly one file for that
		// data, holding the given value.
		context.getActivity().addData(new Data(group, field, type));
		context.removeDataFile(group, field);
		return context.addDataFile(group, field, value);
	}

	/**
	 * Execute code of a validation, terminate or abandon javascript code
	 *
	 * @param context    Activity file of activity in current process where the parameter is defined
	 * @param methodName Name of the method to execute
	 * @throws MethodException
	 */
	public void invokeCallback(ActivityFile context, String methodName) throws MethodException {
		// The method is looked up with getMethod, so it must be public (it may be inherited) and
		// take exactly one ActivityFile parameter; its return value is ignored.
		try {
			Class<?> classs[] = { ActivityFile.class };
			Object parameters[] = { context };
			Method method = getClass().getMethod(methodName, classs);
			method.invoke(this, parameters);
		} catch (Exception e) {
			throw new MethodException(e.getMessage());
		}
	}

	/**
	 * Execute code of a card screen
	 *
	 * @param context    Activity file of activity in current process where the parameter is defined
	 * @param p          ObjectContextWeb object which gives values from current screen
	 * @param methodName Name of the method to execute
	 * @throws MethodException
	 */
	@SuppressWarnings("rawtypes")
	public String invokePageMethod(ActivityFile context, Object p, String methodName) throws MethodException {
		// The target must be public with the exact signature (Processus, ActivityFile,
		// ObjectContextWeb, Grant). p is typed Object here, but it must be an ObjectContextWeb or
		// null, otherwise invoke fails.
		try {
			Class classs[] = { Processus.class, ActivityFile.class, ObjectContextWeb.class, Grant.class };
			Object parameters[] = { this, context, p, getGrant() };
			Method method = getClass().getMethod(methodName, classs);
			// A non-String return value fails this cast, and that failure is reported as a
			// MethodException like any other.
			return (String) method.invoke(this, parameters);
		} catch (Exception e) {
			throw new MethodException(e.getMessage());
		}
	}

	/**
	 * Execute code of a service method
	 *
	 * @param context    Activity file of activity in current process where the parameter is defined
	 * @param methodName Name of the method to execute
	 * @param p          List of parameters given to the method
	 * @throws MethodException
	 */
	@SuppressWarnings("rawtypes")
	public String invokeServiceMethod(ActivityFile context, String methodName, List<?> p) throws MethodException {
		// The target must be public with the exact signature (ActivityFile, Grant, List). Its
		// result is cast to String.
		try {
			Class classs[] = { ActivityFile.class, Grant.class, List.class };
			Object parameters[] = { context, getGrant(), p };
			Method method = getClass().getMethod(methodName, classs);
			return (String) method.invoke(this, parameters);
		} catch (Exception e) {
			throw new MethodException(e.getMessage());
		}
	}

	/**
	 * Get the name of object refers by first activity data Object:Name
	 *
	 * @param first Activity file of first activity where data called "Object" is defined
	 * @return Object refers by first activity data
	 */
	public String getMainObject(ActivityFile first) {
		if (first == null) {
			return null;
		}
		// Ex : ReservationDraft
		String objName = first.getDataValue("Object", "Name");

		if (Tool.isEmpty(objName)) {
			return null;
		}

		// Ex : a1
		Activity a = getMainActivity();
		// Before opening a screen with object name, we first check if it is a
		// click on the first activity (for example 'Reservation',
		// 'Reservation:a2') or a click on the same step the first screen was
		// opened on (for example first screen clicked ; click on 'Save')
		if (a == null || !a.getStep().equals(first.getActivity().getStep())) {
			return null;
		}

		// If the step is the same, the object is the same too
		Data d = a.getData("Object", "Name");
		if (d == null || !objName.equals(d.getValue())) {
			return null;
		}

		String id = first.getDataValue("Field", "row_id");

		// A new, unsaved record still carries the default row id, so there is no existing record
		// to point at yet.
		if (Tool.isEmpty(id) || id.equals(ObjectField.DEFAULT_ROW_ID)) {
			return null;
		}

		return objName + ":" + id;
	}

	/**
	 * Process history
	 *
	 * @param last Last activity file where process came
	 * @param all  Include undo activities
	 * @return Road list (activities path)
	 */
	public ProcessRoad history(ActivityFile last, boolean all) {
		return getInterface().history(this, last, all);
	}

	/**
	 * Something like redirect(url)
	 */
	public String sendRedirect(String url) {
		return HTMLTool.redirectStatement(url);
	}

	/**
	 * Something like redirect(url)
	 */
	public String redirect(String url) {
		return sendRedirect(url);
	}

	/**
	 * Something like sendJavascript(js)
	 */
	public String sendJavaScript(String js) {
		return HTMLTool.javascriptStatement(js);
	}

	/**
	 * Something like sendJavascript(js)
	 */
	public String javascript(String js) {
		return sendJavaScript(js);
	}

	/**
	 * Unit tests for the process
	 *
	 * @return Test logs
	 */
	public String unitTests() {
		return null;
	}

}
