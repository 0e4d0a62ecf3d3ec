package com.lanvono.util;

import com.lanvono.util.tools.StringIntern;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * State model transition
 *
 */
public class FieldStateTransition implements Serializable
{
	/**
	 * Default constructor
	 */
	public FieldStateTransition()
	{
		super();
	}
	
	private static final long serialVersionUID = 1L;

	// ID
	
	/**
	 * Get the id
	 * @return Transition id
	 */
	public String getId()
	{
		return m_id;
	}
	/**
	 * Set the id
	 * @param id Transition id
	 */
	public void setId(String id)
	{
		m_id=id;
	}
	/**
	 * Kept as a plain String, unlike the name, state, condition and callback values, which go
	 * through StringIntern.
	 */
	private String m_id=null;
	

	// NAME
	
	/**
	 * Get the name
	 * @return Transition name
	 */
	public String getName()
	{
		return StringIntern.getValue(m_name);
	}
	/**
	 * Set the name
	 * @param name Transition name
	 */
	public void setName(String name)
	{
		m_name=StringIntern.get(name);
	}
	private StringIntern m_name=null;

	// FROM STATE
	
	/**
	 * Get the initial state name
	 * @return State name
	 */
	public String getFromState()
	{
		return StringIntern.getValue(m_fromState);
	}
	/**
	 * Set the state name
	 * @param from State name
	 */
	public void setFromState(String from)
	{
		m_fromState=StringIntern.get(from);
	}
	/**
	 * Each end of the transition is described by a name, a value, terminal and read-only flags,
	 * and a plain String id. Each of these is set on its own.
	 */
	private StringIntern m_fromState=null;

	/**
	 * Get the initial state value
	 * @return State value
	 */
	public String getFromValue()
	{
		return StringIntern.getValue(m_fromValue);
	}
	/**
	 * Set the state value
	 * @param from State value
	 */
	public void setFromValue(String from)
	{
		m_fromValue=StringIntern.get(from);
	}
	/**
	 * The state value is kept apart from the state name; neither setter updates the other.
	 */
	private StringIntern m_fromValue=null;

	/**
	 * Get initial state terminal state
	 * @return Initial state terminal state
	 */
	public boolean isFromTerminal()
	{
		return m_fromTerminal;
	}
	/**
	 * Set initial state terminal state
	 * @param b
	 */
	public void setFromTerminal(boolean b)
	{
		m_fromTerminal=b;
	}
	private boolean m_fromTerminal=false;
	
	/**
	 * Get initial state read only state
	 * @return Initial state read only state
	 */
	public boolean isFromReadOnly()
	{
		return m_fromReadOnly;
	}
	/**
	 * Set initial state read only state
	 * @param b
	 */
	public void setFromReadOnly(boolean b)
	{
		m_fromReadOnly=b;
	}
	private boolean m_fromReadOnly=false;
	
	/**
	 * Get initial state id
	 * @return Initial state id 
	 */
	public String getFromStateId()
	{
		return m_fromStateId;
	}
	/**
	 * Set initial state id
	 * @param id Initial state id 
	 */
	public void setFromStateId(String id)
	{
		m_fromStateId=id;
	}
	private String m_fromStateId=null;
	
	// TO STATE
	
	/**
	 * Get the final state name
	 * @return Final state name
	 */
	public String getToState()
	{
		return StringIntern.getValue(m_toState);
	}
	/**
	 * Set the final state name
	 * @param to Final state name
	 */
	public void setToState(String to)
	{
		m_toState=StringIntern.get(to);
	}
	private StringIntern m_toState=null;

	/**
	 * Get the final state value
	 * @return Final state value
	 */
	public String getToValue()
	{
		return StringIntern.getValue(m_toValue);
	}
	/**
	 * Set the final state value
	 * @param to Final state value
	 */
	public void setToValue(String to)
	{
		m_toValue=StringIntern.get(to);
	}
	private StringIntern m_toValue=null;

	/**
	 * Get the final state terminal state
	 * @return Final state terminal state
	 */
	public boolean isToTerminal()
	{
		return m_toTerminal;
	}
	/**
	 * Set the final state terminal state
	 * @param b
	 */
	public void setToTerminal(boolean b)
	{
		m_toTerminal=b;
	}
	private boolean m_toTerminal=false;
	
	/**
	 * Get the final state read only state
	 * @return Final state read only state
	 */
	public boolean isToReadOnly()
	{
		return m_toReadOnly;
	}
	/**
	 * Set the final state read only state
	 * @param b
	 */
	public void setToReadOnly(boolean b)
	{
		m_toReadOnly=b;
	}
	private boolean m_toReadOnly=false;
	
	/**
	 * Get final state id
	 * @return Final state id 
	 */
	public String getToStateId()
	{
		return m_toStateId;
	}
	/**
	 * Set final state id
	 * @param id Final state id 
	 */
	public void setToStateId(String id)
	{
		m_toStateId=id;
	}
	private String m_toStateId=null;

	// GROUPS
	
	/**
	 * Get the groups allowed to execute the transition
	 * @return Groups
	 */
	public List<String> getGroups()
	{
		// Returns null until the first addGroup call, so callers must handle a null list.
		return m_groups;
	}
	/**
	 * add a group to the transition accesses
	 * @param g Group name
	 */
	public void addGroup(String g)
	{
		// The list is created lazily, so a transition without groups carries none. Duplicate
		// groups are not filtered out.
		if(m_groups==null) m_groups=new ArrayList<>();
		m_groups.add(StringIntern.getValue(g));
	}
	private ArrayList<String> m_groups=null;

	// CONDITION
	
	/**
	 * Get the condition for automatic transition
	 * @return Condition
	 */
	public String getCondition()
	{
		return StringIntern.getValue(m_condition);
	}
	/**
	 * Set a condition for automatic transition
	 * @param c Condition
	 */
	public void setCondition(String c)
	{
		m_condition=StringIntern.get(c);
	}
	private  StringIntern m_condition=null;

	// CALLBACKSCRIPT
	
	/**
	 * Get the callback script
	 * @return Callback script name
	 */
	public String getCallbackScript()
	{
		return StringIntern.getValue(m_callbackscript);
	}
	/**
	 * Set the callback script
	 * @param s Callback script name
	 */
	public void setCallbackScript(String s)
	{
		// Only the script name is stored. Nothing in this class resolves or runs it.
		m_callbackscript=StringIntern.get(s);
	}
	private  StringIntern m_callbackscript=null;

	// CALLBACK
	
	/**
	 * Get the callback method
	 * @return Callback method name
	 */
	public String getCallbackMethod()
	{
		return StringIntern.getValue(m_callback);
	}
	/**
	 * Set the callback method name
	 * @param m Callback method name
	 */
	public void setCallbackMethod(String m)
	{
		m_callback=StringIntern.get(m);
	}
	private  StringIntern m_callback=null;
	
	// Alert
	
	/**
	 * Get the alert id
	 * @return Alert id
	 */
	public String getAlertId()
	{
		return StringIntern.getValue(m_alert_id);
	}
	/**
	 * Set the alert id
	 * @param id Alert id
	 */
	public void setAlertId(String id)
	{
		// The alert id is stored as given; nothing here loads the alert.
		m_alert_id=StringIntern.get(id);
	}
	private StringIntern m_alert_id=null;
	
	// Action
	
	/**
	 * Get the action id
	 * @return Action id
	 */
	public String getActionId()
	{
		return StringIntern.getValue(m_action_id);
	}
	/**
	 * Set the action id
	 * @param id Action id
	 */
	public void setActionId(String id)
	{
		// setActionId does not load an action, and setAction does not update this id.
		m_action_id=StringIntern.get(id);
	}
	private StringIntern m_action_id=null;

	/**
	 * Get the action
	 * @return Action
	 */
	public Action getAction()
	{
		return m_action;
	}
	/**
	 * add a action to the state transition
	 * @param a Action
	 */
	public void setAction(Action a)
	{
		// The action is flagged as a transition action before it is stored. Passing null clears
		// the stored action and leaves the old one untouched.
		if(a!=null)
			a.setTransition(true);
		m_action=a;
	}

	private Action m_action=null;

	@Override
	public String toString()
	{
		StringBuilder d=new StringBuilder();
		// Appends the StringIntern holders themselves rather than their getValue results, so the
		// text depends on StringIntern.toString.
		d.append("STATE TRANSITION : from="+m_fromState+", to="+m_toState+", groups=[\n");
		// The null check covers transitions that never had a group added.
		for(int i=0;m_groups!=null && i<m_groups.size();i++)
			d.append("\t"+m_groups.get(i)+"\n");
		d.append("]");
		return d.toString();
	}
}
