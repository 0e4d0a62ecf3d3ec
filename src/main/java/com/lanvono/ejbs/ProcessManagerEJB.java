package com.lanvono.ejbs;

import com.lanvono.bpm.Activity;
import com.lanvono.bpm.ActivityFile;
import com.lanvono.bpm.ProcessRoad;
import com.lanvono.bpm.Processus;
import com.lanvono.util.Message;
import com.lanvono.util.ObjectDB;

import java.util.List;

/**
 * Process manager EJB local interface
 * <p>Methods that <code>ProcessManager</code> offers to the EJB front-ends.
 */
public interface ProcessManagerEJB {
	/** @see com.lanvono.util.engine.ProcessManager#abandon */
	public Message abandon(Processus p) throws Exception;
	/** @see com.lanvono.util.engine.ProcessManager#activate */
	public Message activate(Processus p) throws Exception;
	/** @see com.lanvono.util.engine.ProcessManager#cancel */
	public Message cancel(Activity a, String aid) throws Exception;
	/** @see com.lanvono.util.engine.ProcessManager#getContext */
	public ActivityFile getContext(Activity a, String aid) throws Exception;
	/** @see com.lanvono.util.engine.ProcessManager#getParam */
	public List<String> getParam(Processus p, String road) throws Exception;
	/** @see com.lanvono.util.engine.ProcessManager#getParam */
	public List<String> getParam(Activity a, String index, String group, String name) throws Exception;
	/** @see com.lanvono.util.engine.ProcessManager#getPreviousContext */
	public ActivityFile getPreviousContext(ActivityFile context) throws Exception;
	/** @see com.lanvono.util.engine.ProcessManager#history */
	public ProcessRoad history(Processus p, ActivityFile last, boolean full);
	/** @see com.lanvono.util.engine.ProcessManager#lock */
	public Message lock(Activity a, String aid) throws Exception;
	/** @see com.lanvono.util.engine.ProcessManager#parseValue */
	public String parseValue(ActivityFile context, String val) throws Exception;
	/** @see com.lanvono.util.engine.ProcessManager#storeContext */
	public void storeContext(ActivityFile context) throws Exception;
	/** @see com.lanvono.util.engine.ProcessManager#terminate */
	public Message terminate(Processus p) throws Exception;
	/** @see com.lanvono.util.engine.ProcessManager#unlock */
	public Message unlock(Activity a, String aid) throws Exception;
	/** @see com.lanvono.util.engine.ProcessManager#validate */
	public Message validate(ActivityFile context, ObjectDB obj) throws Exception;
}
