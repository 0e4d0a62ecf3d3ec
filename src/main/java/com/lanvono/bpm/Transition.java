/*
 * Holds one directed link between two activities with an optional condition code, callback name
 * and alert. condition decides whether the link applies to a result code. callback sends the
 * alert, then asks the processus of the context activity to run the named callback.
 */
package com.lanvono.bpm;

import com.lanvono.util.Action;
import com.lanvono.util.AppLog;
import com.lanvono.util.Grant;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.StringIntern;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Data object representing a transition between activities
 */
public class Transition implements Serializable
{
	private static final long serialVersionUID = 1L;

	public Transition(String id, String name, Activity from, Activity to, String condition, String callback)
	{
		// Strings are held as StringIntern values and read back through StringIntern.getValue in
		// the getters.
		m_id = StringIntern.get(id);
		m_name = StringIntern.get(name);
		m_from = from;
		m_to = to;
		m_condition = StringIntern.get(condition);
		m_callback = StringIntern.get(callback);
	}

	public String getId() { return StringIntern.getValue(m_id); }
	private StringIntern m_id;

	public String getName() { return StringIntern.getValue(m_name); }
	private StringIntern m_name;

	public Activity fromActivity() { return m_from; }
	private Activity m_from;

	public Activity toActivity() { return m_to; }
	private Activity m_to;

	public Action getAction() { return m_action; }
	public void setAction(Action a) { m_action = a; }
	private Action m_action;

	/**
	 * Check condition
	 * @param code Expected code
	 * @return true if transition is unconditional or conditionned by the given code (false otherwise)
	 */
	public boolean condition(String code)
	{
		if(m_condition == null) return true; // Unconditional transition
		// With condition "A;;B" and code "B", the split gives "A", "" and "B"; empty parts are
		// skipped and "B" matches, so the result is true.
		if(m_condition.indexOf(';') >= 0) { // Multiple cases condition
			String[] v = m_condition.getValue().split(";");
			for(int i=0; i<v.length; i++)
				if(v[i] != null && v[i].length() > 0)
					if(v[i].equals(code)) return true;
		} else { // Single case condition
			// Without a semicolon the whole condition must equal the code exactly, so a null code
			// never matches.
			if(m_condition.getValue().equals(code)) return true;
		}
		return false;
	}

	public String getCondition() { return StringIntern.getValue(m_condition); }
	private StringIntern m_condition;

	public String getCallback() { return StringIntern.getValue(m_callback); }
	private StringIntern m_callback;

	public void callback(ActivityFile context, Grant g)
	{
		// Send alert
		if(m_alert != null) m_alert.send(context, g);

		// Invoke callback if any	
		if(!Tool.isEmpty(m_callback)) {
			Processus p = context.getActivity().getProcessus();
			try {
				// Any exception from the callback is logged and not propagated, so a failing
				// callback never interrupts the caller.
				p.invokeCallback(context, m_callback.getValue());
			} catch(Exception e) {
				AppLog.log("ECORED0001", getClass(), "callback", p.getClass().getName()+"."+m_callback, e, g);
			}
		}
	}

	public Alert getAlert() { return m_alert; }
	public void setAlert(Alert a) { m_alert = a; }
	private Alert m_alert;

	/**
	 * Transition as JSON object
	 * @return JSON object
	 */
	public JSONObject toJSONObject()
	{
		// Both end activities must be set, since their names are read directly.
		return new JSONObject()
			.put("from", fromActivity().getName())
			.put("to", toActivity().getName())
			.put("callback", getCallback())
			.put("condition", getCondition())
			.put("consition", getCondition());
	}

	/**
	 * Transition as JSON
	 * @return JSON
	 */
	@Override
	public String toString()
	{
		return toJSONObject().toString();
	}
}
