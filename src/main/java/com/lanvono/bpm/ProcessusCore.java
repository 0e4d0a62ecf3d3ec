package com.lanvono.bpm;

import com.lanvono.util.Action;
import com.lanvono.util.CacheInterface;
import com.lanvono.util.Console;
import com.lanvono.util.DocumentDB;
import com.lanvono.util.Grant;
import com.lanvono.util.GroupDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.SharedScript;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.StringIntern;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Core of process
 */
public class ProcessusCore implements Serializable, CacheInterface {
	private static final long serialVersionUID = 1L;

	/**
	 * Return Id of process from its String name
	 * 
	 * @param name String name of process
	 * @return Id of process
	 */
	public static String getProcessId(String name) {
		// Quotes are doubled to keep the name inside the SQL literal
		return Grant.getSystemAdmin().simpleQuery("select row_id from bpm_process where pcs_name='" + String.valueOf(name).replace("'", "''") + "'");
	}

	/**
	 * Return String name of process from its Id
	 * 
	 * @param rowId Id of process
	 * @return String name of process
	 */
	public static String getProcessName(String rowId) {
		// Only numeric ids are sent to the database
		if (rowId == null || !rowId.matches("\\d+")) {
			// Non-numeric and null ids return null without querying.
			return null;
		}
		return Grant.getSystemAdmin().simpleQuery("select pcs_name from bpm_process where row_id=" + rowId);
	}

	/** Process states */
	public static final char STATE_STARTED = 'S';
	public static final char STATE_RUNNING = 'R';
	public static final char STATE_DONE = 'D';
	public static final char STATE_CANCELED = 'C';

	/** Types of process */
	public static final int TYPE_SCREENFLOW = 0;
	/** @deprecated Use TYPE_SCREENFLOW */
	@Deprecated
	public static final int TYPE_GUI = TYPE_SCREENFLOW;
	public static final int TYPE_ACTIVITY = 1;

	/** Context types, used for timing limits creation */
	public static final char READ = 'R';
	/**
	 * These permission status characters are separate from the process state characters; READ and
	 * STATE_RUNNING share 'R' but are used in different places.
	 */
	public static final char NEW = 'N';
	public static final char CANCEL = 'C';

	/** Internal data definition and dynamic instance storage */
	private ProcessusData m_data = null;

	/**
	 * Creates the instance data object
	 */
	public ProcessusCore() {
		m_data = new ProcessusData();
	}

	// ----------------------------------------------------------------------
	// CacheInterface Management
	// ----------------------------------------------------------------------

	private String m_cacheKey = null;

	@Override
	public String getCacheKey(Grant g) {
		// The key is built once, from the first grant passed in, as login:sessionId:lang:name.
		// Later calls return it unchanged whatever grant they pass.
		if (m_cacheKey == null) {
			m_cacheKey = g.getLogin() + ":" + g.getSessionId() + ":" + g.getLang() + ":" + getName();
		}
		return m_cacheKey;
	}

	private long m_lastUsage = 0L;

	@Override
	public long lastUsage(boolean force) {
		// A negative value marks garbage collection as disabled (see enableGC). In that state a
		// forced refresh does not overwrite it, so the process stays exempt until GC is enabled
		// again.
		if (m_lastUsage >= 0L && force) {
			m_lastUsage = System.currentTimeMillis();
		}
		return m_lastUsage;
	}

	@Override
	public void enableGC(boolean enable) {
		// -1 disables collection; enabling it restarts the usage clock at the current time.
		m_lastUsage = enable ? System.currentTimeMillis() : -1L;
	}

	@Override
	public boolean garbageCollection() {
		return (m_data != null) ? m_data.gc() : false;
	}

	@Override
	public boolean isJavaImplemented() {
		return (m_data != null) ? m_data.getDef().m_java : false;
	}

	// ----------------------------------------------------------------------
	// Getters and Setters of the fields
	// ----------------------------------------------------------------------
	/**
	 * @return ProcessusData
	 */
	public ProcessusData getData() {
		return m_data;
	}
	/**
	 * @param data
	 */
	public void setData(ProcessusData data) {
		m_data = data;
	}
	/**
	 * @return Grant
	 */
	public Grant getGrant() {
		return m_data.getGrant();
	}
	/**
	 * @param g
	 */
	public void setGrant(Grant g) {
		m_data.setGrant(g);
	}
	/**
	 * @return PID (unique id of process)
	 */
	public String getPID() {
		return m_data.getDyn().getPID();
	}
	/**
	 * @param pid
	 */
	public void setPID(String pid) {
		m_data.getDyn().setPID(pid);
	}
	/**
	 * @return Id (id of process in referential)
	 */
	public String getId() {
		return m_data.getDef().getId();
	}
	/**
	 * @param id
	 */
	public void setId(String id) {
		m_data.getDef().setId(id);
	}
	/**
	 * @return Name (id of process in referential)
	 */
	@Override
	public String getName() {
		return m_data.getDef().getName();
	}
	/**
	 * @param name
	 */
	public void setName(String name) {
		m_data.getDef().setName(name);
	}
	/**
	 * @return Name (name of process without the module name)
	 */
	public String getShortName() {
		return m_data.getDef().getShortName();
	}
	/**
	 * @param name
	 */
	public void setShortName(String name) {
		m_data.getDef().setShortName(name);
	}
	/**
	 * @return String representation of Module Id
	 */
	public String getModuleId() {
		return m_data.getDef().getModuleID();
	}
	/**
	 * @param mdlId
	 */
	public void setModuleId(String mdlId) {
		m_data.getDef().setModuleID(mdlId);
	}
	/**
	 * @return String representation of Module Name
	 */
	public String getModuleName() {
		return m_data.getDef().getModuleName();
	}
	/**
	 * @param mdl
	 */
	public void setModuleName(String mdl) {
		m_data.getDef().setModuleName(mdl);
	}
	/**
	 * @return Classname of process (Module.Shortname)
	 */
	public String getClassName() {
		return m_data.getDef().getClassName();
	}
	/**
	 * @param cls
	 */
	public void setClassName(String cls) {
		m_data.getDef().setClassName(cls);
	}
	/**
	 * @return Type of process
	 */
	public int getType() {
		return m_data.getDef().m_type;
	}
	/**
	 * @param type
	 */
	public void setType(int type) {
		m_data.getDef().m_type = type;
	}
	/**
	 * @return True if the process can store multiple instances
	 */
	public boolean isMultiUsers() {
		// Activity-type processes hold several instances; screen flows are single-user.
		return m_data.getDef().m_type == TYPE_ACTIVITY;
	}

	/**
	 * @return True if the process is launched in screen flow
	 */
	public boolean isScreenFlow() {
		return m_data.getDef().m_type == TYPE_SCREENFLOW;
	}

	/**
	 * @return True when process must be persisted in database when terminated
	 */
	public boolean persistWhenTerminated() {
		return m_data.getDef().m_persist;
	}

	/**
	 * @return Number of xml node generated for one data file
	 */
	public int getPersistenceDepth() {
		return m_data.getDef().m_persist_depth;
	}

	/**
	 * @param b Save process when terminated
	 * @param n Depth
	 */
	public void setPersistenceWhenTerminated(boolean b, int n) {
		m_data.getDef().m_persist = b;
		m_data.getDef().m_persist_depth = n;
	}
	/**
	 * @return Id of the process script
	 */
	public String getScriptId() {
		return StringIntern.getValue(m_data.getDef().m_scriptId);
	}

	/**
	 * @param id Id of the process script
	 */
	public void setScriptId(String id) {
		// Intern the script id string
		m_data.getDef().m_scriptId = StringIntern.get(id);
	}

	/**
	 * Get the script
	 * 
	 * @param download Flag to force a script refresh
	 * @return Script
	 */
	public String readScript(boolean download) {
		// Script is kept in the definition once read
		String id = getScriptId();
		// The script is read once and kept in the definition; download forces a re-read. A null,
		// empty or default row id yields an empty script instead of a document lookup.
		if (m_data.getDef().m_script == null || download) {
			m_data.getDef().m_script = StringIntern.get(id == null || Tool.isEmpty(id) || id.equals(ObjectField.DEFAULT_ROW_ID) ? "" : DocumentDB.toString(id));
		}
		return StringIntern.getValue(m_data.getDef().m_script);
	}
	/**
	 * @return List of shared scripts
	 */
	public List<SharedScript> getSharedScripts() {
		return m_data.getDef().m_sharedScripts;
	}

	/**
	 * Add a shared scripts in a list
	 * 
	 * @param s SharedScript to add
	 */
	public void addSharedScript(SharedScript s) {
		// Create list if necessary
		if (m_data.getDef().m_sharedScripts == null) {
			// The list is created lazily, so getSharedScripts returns null until a first script is
			// added.
			m_data.getDef().m_sharedScripts = new ArrayList<SharedScript>();
		}
		m_data.getDef().m_sharedScripts.add(s);
	}

	/**
	 * Console object
	 */
	transient protected Console console = null;

	/**
	 * @return Console object
	 */
	public Console getConsole() {
		return this.console;
	}
	/**
	 * @param c
	 */
	public void setConsole(Console c) {
		this.console = c;
	}

	/**
	 * Year
	 */
	public static final char UNIT_YEAR = 'Y';
	/**
	 * Month
	 */
	public static final char UNIT_MONTH = 'M';
	/**
	 * Day
	 */
	public static final char UNIT_DAY = 'D';
	/**
	 * Hour
	 */
	public static final char UNIT_HOUR = 'H';
	/**
	 * Minute
	 */
	public static final char UNIT_MINUTE = 'I';
	/**
	 * Second
	 */
	public static final char UNIT_SECOND = 'S';

	
	/**
	 * Returns the parent context
	 * 
	 * @return context parent
	 */
	public ActivityFile getParentContext() {
		return m_data.getDef().m_parentContext;
	}

	/**
	 * Sets the parent context
	 * 
	 * @param pcf Parent context
	 */
	public void setParentContext(ActivityFile pcf) {
		m_data.getDef().m_parentContext = pcf;
	}
	
	/**
	 * @param name Name of the process parameter value to get 
	 * @return Value of the parameter
	 */
	public Object getProcessParameter(String name) {
		// A null name, or no parameter set yet, returns null.
		if (m_data.getDef().m_parameter == null || name == null) {
			return null;
		}
		return m_data.getDef().m_parameter.get(name);
	}

	/**
	 * @param name Name of the process parameter
	 * @param value Value of the parameter
	 */
	public void setProcessParameter(String name, Object value) {
		if (name == null) {
			return;
		}
		// The map is created on first use. Setting a null value removes the entry instead of
		// storing null; a null name is ignored.
		if (m_data.getDef().m_parameter == null) {
			m_data.getDef().m_parameter = new HashMap<String,Object>();
		}
		if (value == null) {
			m_data.getDef().m_parameter.remove(name);
		} else {
			m_data.getDef().m_parameter.put(name, value);
		}
	}

	/**
	 * @param name Name of the process parameter to remove
	 */
	public void removeProcessParameter(String name) {
		if (m_data.getDef().m_parameter == null || name == null) {
			return;
		}
		m_data.getDef().m_parameter.remove(name);
	}

	/**
	 * @return Permissions of process
	 */
	public Map<String, String> getPermissions() {
		return m_data.getDef().m_permission;
	}
	/**
	 * @param group
	 * @param status
	 */
	public void addPermission(String group, char status) {
		// Keys have the form "group:status", so group G granted NEW is stored as "G:N". Only the
		// key's presence counts.
		m_data.getDef().m_permission.put(group + ":" + status, StringIntern.YES);
	}
	/**
	 * @param group
	 * @param status
	 */
	public void delPermission(String group, char status) {
		m_data.getDef().m_permission.remove(group + ":" + status);
	}
	/**
	 * @param group
	 * @return True when New is granted for this group
	 */
	public boolean isNewGranted(String group) {
		return m_data.getDef().m_permission.containsKey(group + ":" + NEW);
	}
	/**
	 * @param g
	 * @return True when New is granted for the grant
	 */
	public boolean isNewGranted(Grant g) {
		// True as soon as any group in the grant's responsibilities has the permission.
		for (Map.Entry<String, GroupDB> entry: g.getResp().entrySet()) {
			if (isNewGranted(entry.getKey())) {
				return true;
			}
		}
		return false;
	}
	/**
	 * @param group
	 * @return True when Read is granted for this group
	 */
	public boolean isReadGranted(String group) {
		return m_data.getDef().m_permission.containsKey(group + ":" + READ);
	}
	/**
	 * @param g
	 * @return True when Read is granted for the grant
	 */
	public boolean isReadGranted(Grant g) {
		// True as soon as any group in the grant's responsibilities has read permission.
		for (Map.Entry<String, GroupDB> entry: g.getResp().entrySet()) {
			if (isReadGranted(entry.getKey())) {
				return true;
			}
		}
		return false;
	}
	/**
	 * @param group
	 * @return True when Cancel is granted for this group
	 */
	public boolean isCancelGranted(String group) {
		return m_data.getDef().m_permission.containsKey(group + ":" + CANCEL);
	}
	/**
	 * @param g
	 * @return True when Cancel is granted for the grant
	 */
	public boolean isCancelGranted(Grant g) {
		// True as soon as any group in the grant's responsibilities has cancel permission.
		for (Map.Entry<String, GroupDB> entry: g.getResp().entrySet()) {
			if (isCancelGranted(entry.getKey())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param max Maximum of date deadline in date current
	 * @param unit Following constants : UNIT_YEAR, UNIT_MONTH, UNIT_DAY, UNIT_HOUR, UNIT_MINUTE
	 */
	public void setDuration(int max, char unit) {
		m_data.getDef().m_max_duration = max;
		m_data.getDef().m_unit_duration = unit;
	}
	/**
	 * Set deadline date following current date and duration params
	 * 
	 * @param dt
	 * @return Deadline date
	 */
	public String getDeadline(Date dt) {
		// The duration is converted to milliseconds. UNIT_SECOND and any unrecognised unit keep
		// the default of 1000 ms. Each constant is cast to long before multiplying, because
		// 3600*1000*24*30 = 2,592,000,000 already exceeds the int range. A month is counted as 30
		// days and a year as 365. For example, max 2 with UNIT_DAY adds 2 × 86,400,000 =
		// 172,800,000 ms to dt.
		long d = 1000;
		if (m_data.getDef().m_unit_duration == UNIT_YEAR) {
			d = (long) 3600 * 1000 * 24 * 365; // Year
		} else if (m_data.getDef().m_unit_duration == UNIT_MONTH) {
			d = (long) 3600 * 1000 * 24 * 30; // Month
		} else if (m_data.getDef().m_unit_duration == UNIT_DAY) {
			d = (long) 3600 * 1000 * 24; // Day
		} else if (m_data.getDef().m_unit_duration == UNIT_HOUR) {
			d = (long) 3600 * 1000; // Hour
		} else if (m_data.getDef().m_unit_duration == UNIT_MINUTE) {
			d = (long) 60 * 1000; // Minute
		}
		// Calcul de la deadline
		long millisec = dt.getTime() + d * m_data.getDef().m_max_duration;
		Date dl = new Date(millisec);
		return Tool.getDatetimeFormat().format(dl);
	}

	/**
	 * @return Alert object referred sent by process
	 */
	public Alert getAlert() {
		return m_data.getDef().m_alert;
	}
	/**
	 * @param a Alert parameter
	 */
	public void setAlert(Alert a) {
		m_data.getDef().m_alert = a;
	}

	/**
	 * @return Compensation process name
	 */
	public String getCompensationProcess() {
		return StringIntern.getValue(m_data.getDef().m_compensateProcess);
	}

	/**
	 * @param name Compensation process name
	 */
	public void setCompensationProcess(String name) {
		m_data.getDef().m_compensateProcess = StringIntern.get(name);
	}

	/**
	 * @return Display label of process
	 */
	public String getDisplay() {
		return StringIntern.getValue(m_data.getDef().m_display);
	}

	/**
	 * @return Display label of process
	 */
	public String getLabel() {
		return getDisplay();
	}

	/**
	 * @param d
	 */
	public void setDisplay(String d) {
		m_data.getDef().m_display = StringIntern.get(d);
	}

	/**
	 * @param d
	 */
	public void setLabel(String d) {
		setDisplay(d);
	}

	/**
	 * @param a
	 */
	public void addActivity(Activity a) {
		m_data.getDef().m_activity.add(a);
	}
	/**
	 * @return Activity of the given step or null
	 */
	public Activity getActivity(String step) {
		// Returns the first activity with the step in definition order; step may be null, which
		// matches nothing.
		for (int i = 0; i < m_data.getDef().m_activity.size(); i++) {
			Activity a = m_data.getDef().m_activity.get(i);
			if (a.getStep().equals(step)) {
				return a;
			}
		}
		return null;
	}

	/**
	 * Set the main activity
	 * 
	 * @param step
	 */
	public void setMainActivityStep(String step) {
		m_data.getDef().m_mainStep = StringIntern.get(step);
	}
	/**
	 * @return main activity
	 */
	public Activity getMainActivity() {
		// Null until a main step has been set. It is also null when no activity matches that step.
		if (m_data.getDef().m_mainStep == null) {
			return null;
		}
		return getActivity(m_data.getDef().m_mainStep.getValue());
	}

	/**
	 * Set the cascade deletion property
	 * 
	 * @param del ActivityFile.CASCADE_DELETE
	 */
	public void setMainObjectCascadeDelete(char del) {
		m_data.getDef().m_mainDelete = del;
	}
	/**
	 * @return Cascade deletion property
	 */
	public char getMainObjectCascadeDelete() {
		return m_data.getDef().m_mainDelete;
	}
	/**
	 * @return List of activities
	 */
	public List<Activity> getActivities() {
		return m_data.getDef().m_activity;
	}
	/**
	 * @return List of transitions
	 */
	public List<Transition> getTransitions() {
		return m_data.getDef().m_transition;
	}
	/**
	 * @return The transition given its name or null
	 */
	public Transition getTransition(String name) {
		if (name == null) {
			return null;
		}
		// A null name returns null; otherwise the first transition with that name wins.
		for (int i = 0; i < m_data.getDef().m_transition.size(); i++) {
			Transition t = m_data.getDef().m_transition.get(i);
			if (name.equals(t.getName())) {
				return t;
			}
		}
		return null;
	}

	/**
	 * @return begin activity
	 */
	public Activity getBegin() {
		// The begin activity is the first one of type 'B'; the end activity is the first of type
		// 'E'.
		for (int i = 0; i < m_data.getDef().m_activity.size(); i++) {
			Activity a = m_data.getDef().m_activity.get(i);
			if (a.getType() == Activity.TYPE_BEGIN) {
				return a;
			}
		}
		return null;
	}
	/**
	 * @return end activity
	 */
	public Activity getEnd() {
		for (int i = 0; i < m_data.getDef().m_activity.size(); i++) {
			Activity a = m_data.getDef().m_activity.get(i);
			if (a.getType() == Activity.TYPE_END) {
				return a;
			}
		}
		return null;
	}
	/**
	 * @param pid
	 * @param name
	 * @param fstep
	 * @param tstep
	 * @param condition
	 * @param callback
	 * @param a
	 * @param ga
	 */
	public void addTransition(String pid, String name, String fstep, String tstep, String condition, String callback, Alert a, Action ga) {
		// Both endpoints are resolved by step when the transition is added, so the activities must
		// already be added. An unknown step leaves that endpoint null.
		Transition t = new Transition(pid, name, getActivity(fstep), getActivity(tstep), condition, callback);
		t.setAlert(a);
		t.setAction(ga);
		m_data.getDef().m_transition.add(t);
	}
	/**
	 * Get next activity directly from condition ou next step
	 * 
	 * @param fromStep
	 * @param condition
	 * @param action
	 * @param toStep
	 * @return Transition to follow or null
	 */
	public Transition getNext(String fromStep, String condition, String action, String toStep) {
		// Priority order: the first transition whose action name, target step or condition matches
		// ends the scan. Failing that, a transition whose condition is "[DEFAULT]" is used; a
		// later default replaces an earlier one. The last fallback is the first transition without
		// an action seen during the scan. Returns null only when the step has no outgoing
		// transition.
		Transition winner = null;
		Transition dflt = null;
		List<Transition> next = this.getNext(fromStep);
		Transition noAction = null;
		for (int i = 0; winner == null && i < next.size(); i++) {
			Transition t = next.get(i);
			// Check if transition action is the same than the parameter of the track
			if (action != null && t.getAction() != null && action.equals(t.getAction().getName())) {
				winner = t;
			// Check if next activity match transition's
			} else if (t.toActivity().getStep().equals(toStep)) {
				winner = t;
			// Check if condition match transition's
			} else if (t.condition(condition)) {
				winner = t;
			// Check if default transition exists
			} else if (t.condition("[DEFAULT]")) {
				dflt = t;
			}
			// Recorded on every iteration, including the one that finds the winner, so it is the
			// first action-less transition up to that point.
			if (noAction == null && t.getAction() == null) {
				noAction = t;
			}
		}
		if (winner == null && dflt != null) {
			winner = dflt;
		}
		if (winner == null && next != null && !next.isEmpty()) {
			winner = noAction;
		}
		return winner;
	}
	/**
	 * Calculate the list of activities following an activity
	 * 
	 * @param step
	 * @return List of next activities
	 */
	public List<Transition> getNext(String step) {
		// step must not be null. Transitions are returned in definition order.
		ArrayList<Transition> next = new ArrayList<Transition>();
		for (int i = 0; i < m_data.getDef().m_transition.size(); i++) {
			Transition t = m_data.getDef().m_transition.get(i);
			if (step.equals(t.fromActivity().getStep())) {
				next.add(t);
			}
		}
		return next;
	}
	/**
	 * Resolve next actions
	 * 
	 * @param step
	 * @return actions
	 */
	public List<Transition> getNextActions(String step) {
		return getNextActions(step, false);
	}
	/**
	 * Resolve next actions
	 * 
	 * @param step
	 * @param enabled Only enabled actions
	 * @return list of next activities
	 */
	public List<Transition> getNextActions(String step, boolean enabled) {
		List<Transition> next = new ArrayList<Transition>();
		for(int i=0; i < m_data.getDef().m_transition.size(); i++) {
			Transition t = m_data.getDef().m_transition.get(i);
			// Only transitions that carry an Action are listed. With enabled set, disabled actions
			// are skipped as well.
			if (t.getAction() != null && step.equals(t.fromActivity().getStep()) && (!enabled || t.getAction().isEnabled())) {
				next.add(t);
			}
		}
		return next;
	}
	/**
	 * Calculate the previous activities
	 * 
	 * @param step
	 * @return List of previous activities
	 */
	public List<Activity> getPrevious(String step) {
		// One entry per incoming transition, so an activity linked twice to this step appears
		// twice.
		List<Activity> prev = new ArrayList<Activity>();
		for (int i = 0; i < m_data.getDef().m_transition.size(); i++) {
			Transition t = m_data.getDef().m_transition.get(i);
			if (step.equals(t.toActivity().getStep())) {
				prev.add(t.fromActivity());
			}
		}
		return prev;
	}

	/**
	 * Initialize road from paths
	 */
	public void initProcessRoad() {
		// Replaces any existing road with a new one built from this process.
		m_data.getDyn().m_road = new ProcessRoad(this);
	}

	/**
	 * @return Process road
	 */
	public ProcessRoad getProcessRoad() {
		return m_data.getDyn().m_road;
	}

	/**
	 * @return JSON representation
	 */
	public JSONObject toJSONObject() {
		// Requires a grant, since its JSON form is embedded.
		JSONObject json = new JSONObject()
			.put("pid", this.getPID())
			.put("name", this.getName())
			.put("shortname", this.getShortName())
			.put("type", this.getType())
			.put("grant", this.getGrant().toJSONObject());
		long lastUsage = this.lastUsage(false);
		// Elapsed time since last use. It is left out while garbage collection is disabled,
		// because lastUsage is then negative.
		if (lastUsage >= 0L) {
			json.put("lastusage", Tool.toTimeMillis(System.currentTimeMillis() - lastUsage));
		}
		JSONArray as = new JSONArray();
		for (Activity a: this.getActivities()) {
			as.put(a.toJSONObject());
		}
		json.put("activities", as);
		JSONArray ts = new JSONArray();
		for (Transition t: this.getTransitions()) {
			ts.put(t.toJSONObject());
		}
		json.put("transitions", ts);
		return json;
	}

	@Override
	public String toString() {
		return this.toJSONObject().toString();
	}
}
