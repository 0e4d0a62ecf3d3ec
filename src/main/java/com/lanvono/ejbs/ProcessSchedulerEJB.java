package com.lanvono.ejbs;

/**
 * Process scheduler EJB local interface
 * <p>Methods that <code>ProcessScheduler</code> offers to the EJB front-ends.
 */
public interface ProcessSchedulerEJB {
	/** @see com.lanvono.util.engine.ProcessScheduler#manageDeadlineActivity */
	public void manageDeadlineActivity() throws Exception;
	/** @see com.lanvono.util.engine.ProcessScheduler#manageDeadlineProcess */
	public void manageDeadlineProcess() throws Exception;
	/** @see com.lanvono.util.engine.ProcessScheduler#manageDeadlockActivity */
	public void manageDeadlockActivity() throws Exception;
}
