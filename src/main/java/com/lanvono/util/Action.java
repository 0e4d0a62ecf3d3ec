package com.lanvono.util;

import com.lanvono.util.exceptions.ScriptException;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.util.tools.HTTPTool;
import com.lanvono.util.tools.StringIntern;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Action definition
 */
public class Action implements Serializable {
	private static final long serialVersionUID = 1L;

	// Action types
	/** List action */
	public static final char ACTION_LIST = 'L';
	/** Form action */
	public static final char ACTION_FORM = 'F';
	/** Action on all templates */
	public static final char ACTION_ALL = 'A';
	/** List and detail form common action */
	public static final char ACTION_LIST_FORM = 'B';
	/** Form only action (not on list) */
	public static final char ACTION_FORM_ONLY = 'O';
	/** List item action */
	public static final char ACTION_LIST_ITEMS_ONLY = 'I';
	/** Hidden action */
	public static final char ACTION_HIDDEN = 'H';
	/** Plus action */
	public static final char ACTION_PLUS = 'P';

	// Action async values
	/** No asynchronous */
	public static final int ASYNC_NONE = 0;
	/** Session asynchronous */
	public static final int ASYNC_SESSION = 1;
	/** Standalone asynchronous */
	public static final int ASYNC_STANDALONE = 2;

	/**
	 * String properties are held as StringIntern values. Every getter unwraps them with
	 * StringIntern.getValue.
	 */
	private StringIntern	m_id = null;
	private StringIntern	m_name = null;
	private StringIntern	m_method = null;
	private StringIntern	m_expr = null;
	private StringIntern	m_url = null;
	private StringIntern	m_image = null;
	private boolean			m_confirm = true;
	private StringIntern	m_confirm_expr = null;
	private StringIntern	m_confirm_ui = null;
	private List<String>	m_confirm_fields = null;
	private int				m_async = ASYNC_NONE;
	private int				m_asyncDepth = 0;
	private char			m_type = ACTION_FORM;
	/**
	 * The default type and default plus keep the constructor values, so setType and setPlus change
	 * the current values without losing the defaults.
	 */
	private char			m_defaultType = ACTION_FORM;
	private boolean			m_enabled = true;
	private boolean			m_plus = false;
	private boolean			m_defaultPlus = false;
	private int				m_position = 0;
	private boolean			m_showLabel = true;
	private boolean			m_custom = true;
	private boolean			m_transition = false;
	private HashMap<String, String> m_display = null;
	private HashMap<String, String> m_help = null;

	/**
	 * List count none
	 */
	public static final int LIST_COUNT_NONE = 0;
	/**
	 * Perform on selected rows
	 */
	public static final int LIST_COUNT_SELECTED = 1;
	/**
	 * Perform on selected rows or all rows if none selected
	 */
	public static final int LIST_COUNT_SEL_OR_ALL = 2;

	/**
	 * constructor
	 * @param id Id of the action
	 * @param name Name of the action
	 * @param type Type (see object {@link #ACTION_LIST}, {@link #ACTION_FORM})
	 * @param display HashMap of the display (key = lang, value = display name)
	 * @param help Action HashMap help (key = lang, value = action help label)
	 * @param method Method associated to the action
	 * @param expr Server-side expression associated to the action
	 * @param url URL associated to the action
	 * @param image Icon image associated to the action
	 * @param confirm Confirm
	 * @param plus Is an extended action
	 * @param async Asynchronous action (see {@link #ASYNC_NONE}, {@link #ASYNC_SESSION}, {@link #ASYNC_STANDALONE})
	 * @param asyncDepth Asynchronous action depth
	 * @param confirmUI Confirmation UI label
	 * @param confirmExpr Confirmation expression
	 * @param countRows Action on rows (see {@link #LIST_COUNT_NONE}, {@link #LIST_COUNT_SELECTED}, {@link #LIST_COUNT_SEL_OR_ALL})
	 */
	public Action(String id, String name, char type, Map<String, String> display, Map<String, String> help, String method, String expr, String url, String image, boolean confirm, boolean plus, int async, int asyncDepth, String confirmUI, String confirmExpr, int countRows) {
		// The display and help maps must be HashMap instances or null, because other Map types
		// fail the cast. They are kept by reference, not copied.
		m_id = StringIntern.get(id);
		m_name = StringIntern.get(name);
		m_method = StringIntern.get(method);
		m_expr = StringIntern.get(expr);
		m_url = StringIntern.get(url);
		setImage(image);
		showLabel(true);
		m_type = type;
		m_defaultType = type;
		m_display = (HashMap<String, String>) display;
		m_help = (HashMap<String, String>) help;
		m_confirm = confirm;
		m_plus = plus;
		m_defaultPlus = plus;
		m_async = async;
		m_custom = true;
		m_count = countRows;
		setAsyncDepth(asyncDepth);
		setConfirmUI(confirmUI);
		setConfirmExpr(confirmExpr);
	}

	/**
	 * constructor
	 * @param name Name of the action
	 * @param type Type (see object {@link #ACTION_LIST}, {@link #ACTION_FORM})
	 * @param display HashMap of the display (key = lang, value = display name)
	 * @param image Icon image associated to the action
	 * @param position Default position of the action
	 * @param plus Default value of the plus action
	 * @param count Action on rows (see {@link #LIST_COUNT_NONE}, {@link #LIST_COUNT_SELECTED}, {@link #LIST_COUNT_SEL_OR_ALL})
	 */
	public Action(String name, char type, Map<String, String> display, String image, int position, boolean plus, int count) {
		// This builds a built-in action: empty id, no method, expression or URL, no confirmation,
		// and an unlimited depth (Integer.MAX_VALUE).
		this("", name, type, display, null, null, null, null, image, false, false, ASYNC_NONE, Integer.MAX_VALUE, null, null, count);

		// The delegating constructor forces plus to false and custom to true, so position, custom
		// and plus must be set after it.
		m_position = position;
		m_custom = false;
		m_defaultPlus = plus;
		m_plus = plus;
	}

	/**
	 * constructor
	 * @param action copy a given action
	 * @param position change position if needed
	 */
	public Action(Action action, int position) {

		// m_custom and m_transition are not copied, so the copy keeps the field defaults: custom
		// true, transition false.
		this.m_id = action.m_id;
		this.m_name = action.m_name;
		this.m_type = action.m_type;
		this.m_defaultType = action.m_defaultType;
		this.m_method = action.m_method;
		this.m_expr = action.m_expr;
		this.m_url = action.m_url;
		this.m_image = action.m_image;
		this.m_confirm = action.m_confirm;
		this.m_confirm_ui = action.m_confirm_ui;
		this.m_confirm_expr = action.m_confirm_expr;
		this.m_plus = action.m_plus;
		this.m_count = action.m_count;
		this.m_defaultPlus = action.m_defaultPlus;
		this.m_enabled = action.m_enabled;
		this.m_showLabel = action.m_showLabel;
		this.m_async = action.m_async;
		this.m_asyncDepth = action.m_asyncDepth;
		// The maps and the list are copied, so changing the copy's labels, help or confirmation
		// fields leaves the source unchanged. The StringIntern references are shared.
		this.m_display = action.m_display == null ? null : new HashMap<String, String>(action.m_display);
		this.m_help = action.m_help == null ? null : new HashMap<String, String>(action.m_help);
		this.m_confirm_fields = action.m_confirm_fields == null ? null : new ArrayList<String>(action.m_confirm_fields);

		this.m_position = position;
	}

	/**
	 * Get action id
	 * @return The action id
	 */
	public String getId() {
		return StringIntern.getValue(m_id);
	}

	/**
	 * Get action name
	 * @return The action name
	 */
	public String getName() {
		return StringIntern.getValue(m_name);
	}
	
	/**
	 * Set action name
	 * @param name The action name
	 */
	public void setName(String name) {
		m_name = StringIntern.get(name);
	}
	
	/**
	 * Set Action type
	 * @param type Type (see object {@link #ACTION_LIST}, {@link #ACTION_FORM})
	 */
	public void setType(char type) {
		m_type =  type;
	}
	
	/**
	 * Get the action type
	 * @return The action type (see object {@link #ACTION_LIST}, {@link #ACTION_FORM})
	 */
	public char getType() {
		return m_type;
	}
	
	/**
	 * Get the default action type
	 * @return The action default type (see object {@link #ACTION_LIST}, {@link #ACTION_FORM})
	 */
	public char getDefaultType() {
		return m_defaultType;
	}
	
	/**
	 * Get the display name for a language
	 * @param lang Language code (en, fr...)
	 * @return the display name for the specified language, else the one of any language ("ANY")
	 */
	public String getDisplay(String lang) {
		String d = m_display.get(lang);
		return d != null ? d : m_display.get("ANY");
	}

	/**
	 * Get the display name for a language
	 * @param lang Language code (en, fr...)
	 * @return the display name for the specified language
	 */
	public String getLabel(String lang) {
		return getDisplay(lang);
	}

	/**
	 * Set the display name for a language
	 * @param lang Language code
	 * @param disp display
	 */
	public void setDisplay(String lang, String disp) {
		m_display.put(lang, disp);
	}

	/**
	 * Set the display name for a language
	 * @param lang Language code
	 * @param disp display
	 */
	public void setLabel(String lang, String disp) {
		setDisplay(lang, disp);
	}

	/**
	 * Get display HashMap (key=lang; value=display)
	 * @return The display HashMap
	 * @deprecated Use getDisplays
	 */
	@Deprecated
	public Map<String, String> getDisplay() {
		AppLog.deprecation(getClass(), "gestDisplay", "getDisplays", false);
		return getDisplays();
	}

	/**
	 * Get display HashMap (key=lang; value=display)
	 * @return The display HashMap
	 */
	public Map<String, String> getDisplays() {
		return m_display;
	}

	/**
	 * Get display HashMap (key=lang; value=display)
	 * @return The display HashMap
	 */
	public Map<String, String> getLabels() {
		return getDisplays();
	}

	/**
	 * Get the help name for a language
	 * @param lang Language code
	 * @return the help name for the specified language
	 */
	public String getHelp(String lang) {
		// Help is null-safe because the map is only created once a non-empty help text is set.
		return m_help==null ? null : m_help.get(lang);
	}

	/**
	 * Set the help name for a language
	 * @param lang Language code
	 * @param help Help text
	 */
	public void setHelp(String lang, String help) {
		// Empty help text is ignored, so it can never clear an existing entry.
		if (!Tool.isEmpty(help)) {
			if (m_help == null)
				m_help = new HashMap<String, String>();
			m_help.put(lang, help);
		}
	}

	/**
	 * Get help HashMap (key=lang; value=help)
	 * @return The help HashMap
	 */
	public Map<String, String> getHelps(){
		return m_help;
	}

	/**
	 * Get help HashMap (key=lang; value=help)
	 * @return The help HashMap
	 * @deprecated Use getHelps
	 */
	@Deprecated
	public Map<String, String> getHelp(){
		AppLog.deprecation(getClass(), "getHelp", "getHelps", false);
		return getHelps();
	}

	/**
	 * Get Action method
	 * @return The method
	 */
	public String getMethod() {
		return StringIntern.getValue(m_method);
	}
	
	/**
	 * Set action method
	 * @param method Method
	 */
	public void setMethod(String method) {
		m_method = StringIntern.get(method);
	}

	/**
	 * Get Action expression
	 * @return The expression
	 */
	public String getExpression() {
		return StringIntern.getValue(m_expr);
	}
	
	/**
	 * Set action expression
	 * @param expr Server-side expression
	 */
	public void setExpression(String expr) {
		m_expr = StringIntern.get(expr);
	}

	/**
	 * Get action URL
	 * @return The action URL
	 */
	public String getURL() {
		return StringIntern.getValue(m_url);
	}

	/**
	 * Set action URL
	 * @param url URL
	 */
	public void setURL(String url) {
		m_url = StringIntern.get(url);
	}
	
	/**
	 * Get action asynchronous (see {@link #ASYNC_NONE}, {@link #ASYNC_SESSION}, {@link #ASYNC_STANDALONE})
	 * @return Action asynchronous
	 */
	public int getAsync() {
		return m_async;
	}
	
	/**
	 * Set if action is asynchronous (see {@link #ASYNC_NONE}, {@link #ASYNC_SESSION}, {@link #ASYNC_STANDALONE})
	 * @param async asynchronous
	 */
	public void setAsync(int async) {
		m_async = async;
	}

	/**
	 * Get the depth (in day or item) of the action
	 * @return the action depth
	 */
	public int getAsyncDepth() {
		return m_asyncDepth;
	}

	/**
	 * Set the depth (in day or item) of the action
	 * @param depth the action depth
	 */
	public void setAsyncDepth(int depth) {
		m_asyncDepth = depth;
	}
	
	/**
	 * true if the async action depth is limited by a duration
	 * @return true if the async action depth is limited by a duration
	 */
	public boolean isLimitedByDays() {
		// The depth is encoded as follows: Integer.MAX_VALUE means unlimited, a negative value
		// means a limit in days (e.g. -7), and a positive value means a limit in items (e.g. 100).
		// A depth of 0 matches none of the three.
		return m_asyncDepth != Integer.MAX_VALUE && m_asyncDepth <= -1;
	}
	
	/**
	 * true if the async action depth is limited by a quantity
	 * @return true if the async action depth is limited by a quantity
	 */
	public boolean isLimitedbyCount() {
		return m_asyncDepth != Integer.MAX_VALUE && m_asyncDepth >= 1;
	}
	
	/**
	 * true if the async depth is unlimited by default
	 * @return true if the async depth is unlimited by default
	 */
	public boolean isUnlimited() {
		return m_asyncDepth ==  Integer.MAX_VALUE;
	}

	/**
	 * Build the full URL
	 * @param obj Object
	 * @param contextParams Context parameters
	 * @return URL
	 */
	public String extractURL(ObjectCore obj, String contextParams) {
		// A URL starting with "[EXPR:" is evaluated first. A result that is not a String is
		// treated as an evaluation error.
		String url = StringIntern.getValue(m_url);
		// Evaluate expression if requested
		if (url.startsWith("[EXPR:")) {
			try {
				Object res = obj.evalExpression(url, 20);
				if (res instanceof String)
					url = (String)res;
				else
					throw new ScriptException("Evaluation is not returning a string");
			} catch (ScriptException e) {
				// Evaluation errors are logged and turned into an error URL instead of being
				// thrown to the caller.
				AppLog.error(getClass(), "extractURL", "URL expression evaluation error", e, obj.getGrant());
				return HTMLTool.getErrorURL(e);
			}
		}
		// Build URL with context parameters
		return HTMLTool.extractURL(url, contextParams);
	}

	/**
	 * Extract target
	 * @return Target
	 */
	public String extractTarget() {
		return HTMLTool.extractTarget(StringIntern.getValue(m_url));
	}
	
	/**
	 * Get anchor
	 * @param obj Object
	 * @param contextParams Context parameters
	 * @return [A] tag
	 */
	public String getAnchor(ObjectCore obj, String contextParams) {
		return getAnchor(obj, contextParams, null);
	}
	
	/**
	 * Get anchor
	 * @param obj Object
	 * @param contextParams Context parameters
	 * @param extraParams Extra URL parameters
	 * @return [A] tag
	 */
	public String getAnchor(ObjectCore obj, String contextParams, String extraParams) {
		// Targets other than "_top" and "_blank" are prefixed with "frame", so "main" becomes
		// "framemain".
		String target = extractTarget();
		if (!"_top".equals(target) && !"_blank".equals(target))
			target = "frame" + target;
		String url = extractURL(obj, contextParams);
		// Extra parameters are appended after the context parameters have been applied.
		if (!Tool.isEmpty(extraParams))
			url = HTTPTool.append(url, extraParams);
		return "<a href=\"" + url + "\" target=\"" + target + "\">";
	}

	/**
	 * Get icon image file
	 * @return The icon image file name without extension
	 */
	public String getImage() {
		return StringIntern.getValue(m_image);
	}
	
	/**
	 * Set icon image file
	 * @param name image file (%LANG%/icon/xx)
	 */
	public void setImage(String name) {
		// Only the part after "/icon/" is kept, minus the last extension. For example,
		// "en/icon/save.png" gives "save" and "a.b.png" gives "a.b". Null stays null.
		if (name != null) {
			int i = name.indexOf("/icon/");
			if (i >= 0)
				name = name.substring(i + 6);
			i = name.lastIndexOf('.');
			if (i >= 0)
				name = name.substring(0, i);
		}
		m_image = StringIntern.get(name);
	}

	/**
	 * Count rows
	 * @return Type (see object {@link #LIST_COUNT_NONE}, {@link #LIST_COUNT_SELECTED}, {@link #LIST_COUNT_SEL_OR_ALL})
	 */
	public int countRows() { return m_count; }
	/**
	 * This defaults to LIST_COUNT_NONE, but every constructor overwrites it.
	 */
	private int m_count = 0;

	/**
	 * Ask for confirmation if true
	 * @return Confirm
	 */
	public boolean isConfirm() { return m_confirm; }
	
	/**
	 * Set confirmation for the action
	 * @param b confirm
	 */
	public void setConfirm(boolean b) { m_confirm = b; }
	
	/**
	 * Get confirmation expression
	 * @return Confirmation expression
	 */
	public String getConfirmExpr() { return StringIntern.getValue(m_confirm_expr); }
	
	/**
	 * Set confirmation expression
	 * @param e Confirmation expression
	 */
	public void setConfirmExpr(String e) { m_confirm_expr = StringIntern.get(e); }
	
	/**
	 * Get confirmation UI
	 * @return Confirmation UI label
	 */
	public String getConfirmUI() { return StringIntern.getValue(m_confirm_ui); }
	
	/**
	 * Set confirmation UI
	 * @param t Confirmation UI label
	 */
	public void setConfirmUI(String t) { m_confirm_ui = StringIntern.get(t); }	
	
	/**
	 * Add field for dynamic confirmation
	 * @param name Field name
	 */
	public void addConfirmField(String name) {
		// The list is created on first use. It keeps insertion order and ignores duplicates.
		if (m_confirm_fields==null)
			m_confirm_fields = new ArrayList<String>();
		if (!m_confirm_fields.contains(name))
			m_confirm_fields.add(name);
	}
	
	/**
	 * Get fields for dynamic confirmation
	 * @return Fields list
	 */
	public List<String> getConfirmFields() { return m_confirm_fields; }
	
	/**
	 * Place action on menu if true (otherwise as button)
	 * @return Plus
	 */
	public boolean isPlus() { return m_plus; }
	
	/**
	 * Place action on menu (otherwise as button)
	 * @param plus plus
	 */
	public void setPlus(boolean plus) { m_plus = plus; }
	
	/**
	 * Default value of plus property
	 * @return isDefaultPlus
	 */
	public boolean isDefaultPlus() { return m_defaultPlus; }

	/**
	 * Default position
	 * @return Default position
	 */
	public int getDefaultPosition() { return m_position; }
	
	/**
	 * Set default position
	 * @param pos position
	 */
	public void setDefaultPosition(int pos) { m_position = pos; }
	
	/**
	 * Should show label
	 * @return true if label should be shown
	 */
	public boolean showLabel() {
		// With no image the label is always shown, whatever showLabel(boolean) was given.
		return Tool.isEmpty(m_image) || m_showLabel; }
	
	/**
	 * Set use display
	 * @param show display the label
	 */
	public void showLabel(boolean show) { m_showLabel = show; }
	
	/**
	 * is the action define in the object definition ?
	 * @return true the action is custom
	 */
	public boolean isCustom() {
		return m_custom;
	}

	/**
	 * Is the action a transition (state machine)
	 * @return true if the action is a transition, false otherwise
	 */
	public boolean isTransition() { return m_transition; }

	/**
	 * Set action as transition
	 * @param b the isTransition to set
	 */
	public void setTransition(boolean b) {
		this.m_transition = b;
	}

	/**
	 * Enable action
	 */
	public void enable() { m_enabled = true; }

	/**
	 * Disable action
	 */
	public void disable() { m_enabled = false; }
	
	/**
	 * Test if action is active
	 * @return is enabled
	 */
	public boolean isEnabled() { return m_enabled; }
	
	/**
	 * Active or disable action
	 * @param b enabled if true
	 */
	public void setEnabled(boolean b) { m_enabled = b; }

	/**
	 * Is form visible
	 * @return is form visible
	 */
	public boolean isFormVisible() {
		// ACTION_ALL, ACTION_FORM, ACTION_FORM_ONLY and ACTION_LIST_FORM show on forms.
		return m_type==ACTION_ALL || m_type==ACTION_FORM || m_type==ACTION_FORM_ONLY || m_type==ACTION_LIST_FORM;
	}

	/**
	 * Is list visible
	 * @return is list visible
	 */
	public boolean isListVisible() {
		// ACTION_LIST_FORM shows on the list and the form but not on list items.
		return m_type==ACTION_ALL || m_type==ACTION_LIST || m_type==ACTION_LIST_FORM;
	}
	
	/**
	 * Is list item visible
	 * @return is list item visible
	 */
	public boolean isListItemVisible() {
		// ACTION_FORM also shows on list items; ACTION_FORM_ONLY and ACTION_LIST_FORM do not.
		return m_type==ACTION_ALL || m_type==ACTION_FORM || m_type==ACTION_LIST_ITEMS_ONLY;
	}
	
	/**
	 * Is button hidden
	 * @return is button hidden
	 */
	public boolean isHidden() {
		return m_type==ACTION_HIDDEN;
	}

	/**
	 * Is server side
	 * @return is server side
	 */
	public boolean isServerSide() { 
		// An action counts as server side when either a method or an expression is set. A URL
		// alone does not count.
		return !Tool.isEmpty(getMethod()) || !Tool.isEmpty(getExpression());
	}
	
	/**
	 * Get button visibility
	 * @param val button visibility value to convert as action visibility
	 * @param dflt default visibility
	 * @return button visibility
	 */
	public static char getButtonVisibility(String val, char dflt) {
		// "1" maps to ACTION_ALL, "0" to ACTION_HIDDEN and "P" to ACTION_PLUS. Empty or any other
		// value gives the default.
		if (Tool.isEmpty(val))
			return dflt;
		if ("1".equals(val))
			return ACTION_ALL;
		if ("0".equals(val))
			return ACTION_HIDDEN;
		if ("P".equals(val))
			return ACTION_PLUS;
		return dflt;
	}

	/**
	 * Convert to JSON
	 * @return JSON object
	 */
	public JSONObject toJSONObject() {
		// Only id, name, type, enabled and confirm are exported. Labels, URL and async settings
		// are left out of the JSON and toString.
		return new JSONObject()
			.put("id", m_id)
			.put("name", m_name)
			.put("type", m_type)
			.put("enabled", m_enabled)
			.put("confirm", m_confirm);
	}
	
	@Override
	public String toString() {
		return toJSONObject().toString();
	}
}
