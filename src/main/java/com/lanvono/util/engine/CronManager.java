package com.lanvono.util.engine;

import com.lanvono.util.AppLog;
import com.lanvono.util.CronDefinition;
import com.lanvono.util.CronJob;
import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.Tool;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentMap;

import org.quartz.CronTrigger;
import org.quartz.impl.triggers.CronTriggerImpl;

/**
 * Cron manager
 */
public class CronManager extends DBAccess implements com.lanvono.ejbs.CronManagerEJB {
    /**
     * Static: one daemon thread and one lock value per JVM, shared by all CronManager instances.
     */
    private static CronDaemon m_thread = null;
    private static String m_lock = null;
    // List of next cron jobs to run
    private List<CronTriggerImpl> m_nextRun = new ArrayList<CronTriggerImpl>();
    // Date of the next cron execution
    private Date m_nextDate = null;

    /**
     * Cron daemon thread
     */
    public class CronDaemon extends Thread {
        /**
         * Default constructor: instanciate a new cron daemon based on the initial
         * application name
         */
        public CronDaemon() {
            String app = Globals.getApplicationName();
            // e.g. application "demo" gives "LanvonoCronThread-demo". An empty name adds no
            // suffix.
            setName("LanvonoCronThread" + (Tool.isEmpty(app) ? "" : "-" + app));
        }

        /** Indicates if the thread is alive or not */
        private boolean isAlive = true;

        /**
         * Request thread stop
         */
        public void requestThreadStop() {
            // The interrupt wakes the thread from Thread.sleep. The flag stops the loop if the
            // interrupt comes outside a sleep.
            interrupt();
            isAlive = false;
        }

        /**
         * Thread run method waiting forever for cron jobs to process
         * 
         * @see Thread#run()
         */
        @Override
        public void run() {
            try {
                do {
                    try {
                        sleepToNextRun();
                        processTriggers();
                    } catch (RuntimeException e) {
                        AppLog.error(getClass(), "run", "Cron exception", e, null);
                    }
                } while (isAlive);
                // Ending the loop normally goes through the same interrupted path, for logging and
                // interrupt status.
                throw new InterruptedException();
            } catch (InterruptedException ex) {
                AppLog.info(getClass(), "run", "The cron manager has been interrupted.", null);
                // Restores the interrupt status that catching the exception cleared.
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                AppLog.error(getClass(), "run", "Cron exception", e, null);
            }
        }
    }

    /**
     * Start the cron manager
     * 
     * @param lock <code>true</code> to reset and acquire the cron lock before
     *             starting the thread
     */
    public synchronized void start(boolean lock) {
        if (lock) {
            // Clears any lock left by another or a dead node, then claims it with this JVM's
            // value.
            unlock();
            lock();
        }

        // Start cron manager thread
        try {
            loadTriggers();
            // Triggers reload on every start, but only one daemon is ever created while m_thread
            // is set.
            if (m_thread == null) {
                m_thread = new CronDaemon();
                m_thread.start();
            }
            AppLog.log("ICORECM001", getClass(), "start", new Date().toString());
        } catch (Exception e) {
            AppLog.error(getClass(), "start", "Unable to start the cron manager", e, null);
        }
    }

    /**
     * Stop the cron manager
     * 
     * @param unlock <code>true</code> to release the cron lock if it is owned
     */
    public synchronized void stop(boolean unlock) {
        // lock() is true only if the lock was free, and is claimed now, or already ours. So
        // another node's lock is never released.
        if (unlock && lock()) {
            unlock();
        }

        // Stop cron manager thread
        try {
            if (m_thread != null) {
                m_thread.requestThreadStop();
                // Clearing the field makes processTriggers return if the daemon wakes after stop.
                m_thread = null;
            }
            removeTriggers();
            AppLog.log("ICORECM002", getClass(), "stop", new Date().toString());
        } catch (Exception e) {
            AppLog.error(getClass(), "stop", "Unable to stop the cron manager", e, null);
        }
    }

    /**
     * Is the cron manager and the associated daemon started
     * 
     * @return true if the cron manager is started
     */
    public boolean isStarted() {
        return m_thread != null;
    }

    /**
     * Sleep until the next trigger execution
     * 
     * @throws InterruptedException
     */
    protected void sleepToNextRun() throws InterruptedException {
        searchNextRun(); // First search

        long now = System.currentTimeMillis();
        if (m_nextDate == null) {
            // No next run found: wake up in one minute
            m_nextDate = new Date(now + 1000 * 60);
        }
        long max = m_nextDate.getTime();
        AppLog.info(getClass(), "run", "Cron manager is sleeping for " + Tool.toTime((max - now) / 1000) + "...", null);

        while (now < max) {
            // Sleeps half the remaining time, at least 10 ms, then rereads the clock. For 60 s
            // left that is 30 s, 15 s, and so on, so clock drift cannot cause an early wake-up.
            Thread.sleep(Math.max(10, (max - now) / 2));
            now = System.currentTimeMillis();
        }
    }

    /**
     * Search the next cron job to run
     */
    protected void searchNextRun() {
        synchronized (m_nextRun) {
            m_nextRun.clear();
            if (getCrontab() == null) {
                return;
            }

            // First search starts with now
            Date fromDate = (m_nextDate != null ? m_nextDate : new Date());
            long from = fromDate.getTime();
            m_nextDate = null;

            // Set delay to maximum value as the default value
            long delay = Long.MAX_VALUE;
            for (CronDefinition def : getCrontab().values()) {
                CronTriggerImpl t = def.getTrigger();
                // Disabled definitions, and definitions whose trigger loadTriggers did not set,
                // are skipped.
                if (!def.isEnabled() || (t == null)) {
                    continue;
                }

                Date after = t.getFireTimeAfter(fromDate);
                if (after != null) {
                    long d = after.getTime() - from;
                    // Ties are kept: every trigger sharing the earliest fire time runs in the same
                    // batch.
                    if (d < delay) {
                        // Minimal delay has been found
                        delay = d;
                        m_nextRun.clear();
                        m_nextRun.add(t);
                        m_nextDate = after;
                    } else if (d == delay) {
                        m_nextRun.add(t);
                    }
                }
            }

            for (int i = 0; i < m_nextRun.size(); i++) {
                AppLog.info(getClass(), "run", "Next cron job: " + m_nextRun.get(i).getName() + " at " + m_nextDate,
                        null);
            }
        }
    }

    /**
     * Process all triggers
     */
    protected void processTriggers() {
        synchronized (m_nextRun) {
            // stop() may have run while the daemon slept.
            if (!isStarted()) {
                // Seems to be the end...
                return;
            }
            // The lock is checked once for the whole batch.
            boolean lock = lock();
            for (int i = 0; i < m_nextRun.size(); i++) {
                processTrigger(m_nextRun.get(i), lock);
            }
        }
    }

    /**
     * Process the specified cron trigger unless it is a unique job and the lock
     * is not owned
     * 
     * @param t    Cron trigger
     * @param lock Lock owned flag
     */
    private void processTrigger(CronTriggerImpl t, boolean lock) {
        if (t != null) {
            // A job group of "1" marks a unique job, run only on the node holding the lock. Others
            // run on every node.
            boolean unique = "1".equals(t.getJobGroup());
            if (!unique || lock) {
                processTrigger(t.getName());
            }
        }
    }

    /**
     * Push the specified trigger to the job queue.
     * 
     * @param name Name of the cron trigger
     */
    protected void processTrigger(String name) {
        CronDefinition def = getCrontab().get(name);
        if (def != null) {
            // The job is only queued here; JobQueue runs it.
            JobQueue.push(new CronJob(def));
        }
    }

    /**
     * Load all triggers in memory
     */
    protected void loadTriggers() {
        if (getCrontab() == null) {
            return;
        }

        synchronized (m_nextRun) {
            // Clear
            m_nextRun.clear();
            m_nextDate = null;
            // Every trigger is cleared first, so disabled definitions end with a null trigger.
            removeTriggers();

            try {
                Date now = new Date();
                for (CronDefinition def : getCrontab().values()) {
                    if (!def.isEnabled()) {
                        continue;
                    }
                    try {
                        CronTriggerImpl t = new CronTriggerImpl();
                        t.setName(def.getName());
                        t.setGroup(def.getObject());
                        t.setCronExpression(def.getCronExpr());
                        t.setJobName(def.getAction());
                        t.setJobGroup(def.isUnique() ? "1" : "0");
                        def.setTrigger(t);
                        // If this is null, the call below throws, and the catch skips only this
                        // definition.
                        Date next = t.getFireTimeAfter(now);
                        AppLog.log("ICORECM003", getClass(), "loadTriggers",
                                new String[] { def.getName(), next.toString(), t.getCronExpression() });
                    } catch (Exception e) {
                        AppLog.log("ECORED0001", getClass(), "loadTriggers", "Error during crontab loading", e);
                    }
                }
            } catch (Exception e) {
                AppLog.log("ECORED0001", getClass(), "loadTriggers", "Error during crontab loading", e);
            }
        }
    }

    /**
     * Remove all triggers
     */
    protected void removeTriggers() {
        if (getCrontab() == null) {
            return;
        }
        for (CronDefinition def : getCrontab().values()) {
            def.setTrigger(null);
        }
    }

    /**
     * Get the current crontab, cached in the current instance
     * 
     * @return map of cron definitions with the name as key
     */
    public static ConcurrentMap<String, CronDefinition> getCrontab() {
        return CoreCache.getInstance().getCrontab();
    }

    /**
     * Get the trigger having the specified name
     * 
     * @param name Name of the cron trigger
     * @return Trigger or null if missing or error
     */
    public static CronTrigger getTrigger(String name) {
        try {
            // Null for an unknown name, as well as on any other error.
            return getCrontab().get(name).getTrigger();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Acquire the cron lock stored in the CRON_LOCK system parameter
     * 
     * @return true if the lock was successfully acquired
     */
    protected boolean lock() {
        Grant g = Grant.getSystemAdmin();
        String lock = getLockValue(g);
        String dblock = g.getSystemParam("CRON_LOCK");
        // An empty CRON_LOCK is claimed. Otherwise the lock is ours only if it equals our value.
        if (Tool.isEmpty(dblock)) {
            g.setSystemParam("CRON_LOCK", lock);
            return true;
        } else {
            return dblock.equals(lock);
        }
    }

    /**
     * Release the cron lock stored in the CRON_LOCK system parameter
     */
    protected void unlock() {
        Grant.getSystemAdmin().setSystemParam("CRON_LOCK", null);
    }

    private String getLockValue(Grant g) {
        if (m_lock != null) {
            return m_lock;
        }
        // Built once per JVM as "<endpoint URL>-<grant hash>-<millis>" and reused for every later
        // lock check.
        m_lock = Platform.getEndPointURL() + "-" + g.hashCode() + "-" + new Date().getTime();
        return m_lock;
    }
}
