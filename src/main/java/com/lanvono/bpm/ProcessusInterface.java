package com.lanvono.bpm;

import com.lanvono.util.Grant;
import com.lanvono.util.Message;
import com.lanvono.util.ObjectDB;

import java.util.List;

/**
 * Process interface, implemented directly or through EJBs
 */
public interface ProcessusInterface {

	/**
	 * Get the information of process cache
	 * @return cache info
	 */
	public int[] getCacheInfo() ;

	/**
	 * Clear cache
	 * @param memory Memory-based clear flag
	 * @param definition Definition-based clear flag
	 */
	public void clearCache(boolean memory, boolean definition);

	/**
	 * Clear cache for given login
	 * @param login Login
	 * @param process Process
	 */
	public void clearCache(String login, String process);

	/**
	 * Clear cache for given session
	 * @param login Login
	 * @param sessionId Session id
	 */
	public void clearCacheSession(String login, String sessionId);

	/**
	 * Get process definition
	 * @param name process name
	 * @param g grant
	 * @return processus
	 */
	public Processus getProcessus(String name, Grant g);

	/**
	 * Process instantiation
	 * @param p processus
	 */
	public void instantiate(Processus p);

	/**
	 * Load alert
	 * @param type object type
	 * @param name instance name
	 * @param obj object
	 * @return alert
	 */
	public Alert loadAlert(int type, String name, ObjectDB obj);

	/**
	 * Load alert
	 * @param id alert id
	 * @param type object type
	 * @param obj object
	 * @return alert
	 */
	public Alert loadAlert(String id, int type, ObjectDB obj);

	/**
	 * Start process
	 * @param p processus
	 * @return message result
	 */
	public Message activate(Processus p);

	/**
	 * End the process
	 * @param p processus
	 * @return message result
	 */
	public Message terminate(Processus p);

	/**
	 * Abandon of process
	 * @param p processus
	 * @return message result
	 */
	public Message abandon(Processus p);

	/**
	 * Lock activity
	 * @param a activity
	 * @param aid activity instance id
	 * @return message result
	 */
	public Message lock(Activity a, String aid);

	/**
	 * Remove lock of activity
	 * @param a activity
	 * @param aid activity instance id
	 * @return message result
	 */
	public Message unlock(Activity a, String aid);

	/**
	 * Cancel activity
	 * @param a activity
	 * @param aid activity instance id
	 * @return message result
	 */
	public Message cancel(Activity a, String aid);

	/**
	 * Activity validation
	 * @param context instantiation context
	 * @param obj object structure
	 * @return message result
	 */
	public Message validate(ActivityFile context, ObjectDB obj);

	/**
	 * Return previous context file
	 * @param context context file
	 * @return previous context file
	 */
	public ActivityFile getPreviousContext(ActivityFile context);

	/**
	 * Get activity context
	 * @param a activity
	 * @param aid activity instance id
	 * @return context file
	 */
	public ActivityFile getContext(Activity a, String aid);

	/**
	 * Store instantiation context
	 * @param context context file
	 */
	public void storeContext(ActivityFile context);

	/**
	 * Process instance history
	 * @param p processus
	 * @param last context to consider as the current position
	 * @param full full history flag
	 * @return history path (ProcessRoad)
	 */
	public ProcessRoad history(Processus p, ActivityFile last, boolean full);

	/**
	 * Get process parameters
	 * @param p processus
	 * @param road road
	 * @return process parameters
	 */
	public List<String> getParameter(Processus p, String road);

	/**
	 * Get activity parameters
	 * @param a activity
	 * @param index index
	 * @param group param group
	 * @param name param name
	 * @return parameters
	 */
	public List<String> getParameter(Activity a, String index, String group, String name);

	/**
	 * Parse values for context's activity
	 * @param context Activity file
	 * @param value Value
	 * @return Parsed value
	 */
	public String parseValue(ActivityFile context, String value);

	/** Manage deadlocked activities */
	public void manageDeadlockActivity();

	/** Manage all processes exceeding deadline */
	public void manageDeadlineProcess();

	/** Manage all activities exceeding deadline */
	public void manageDeadlineActivity();
}
