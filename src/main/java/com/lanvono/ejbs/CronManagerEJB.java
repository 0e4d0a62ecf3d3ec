package com.lanvono.ejbs;

/**
 * Cron manager EJB local interface
 * <p>Methods that <code>CronManager</code> offers to the EJB front-ends.
 */
public interface CronManagerEJB {
	/** @see com.lanvono.util.engine.CronManager#isStarted */
	public boolean isStarted();
	/** @see com.lanvono.util.engine.CronManager#start */
	public void start(boolean lock);
	/** @see com.lanvono.util.engine.CronManager#stop */
	public void stop(boolean unlock);
}
