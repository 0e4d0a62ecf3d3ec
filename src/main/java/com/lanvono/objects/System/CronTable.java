package com.lanvono.objects.System;

import com.lanvono.util.AppLog;
import com.lanvono.util.CacheInterface;
import com.lanvono.util.Grant;
import com.lanvono.util.Message;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.SystemParameters;
import com.lanvono.util.engine.GrantManager;
import com.lanvono.util.engine.MemoryCache;
import com.lanvono.util.engine.Platform;
import com.lanvono.util.tools.AuditTool;
import com.lanvono.util.tools.SystemTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * System object CronTable
 */
public class CronTable extends ConfigurationObject {
	/**
	 * Scheduled-task entry points for cache, cron, garbage collection and audit; each returns an
	 * HTML message.
	 */
	private static final long serialVersionUID = 1L;

	public CronTable() {
		super();
	}

	/**
	 * Reload the crontab
	 * @return HTML message
	 */
	public String reloadCrontab() {
		SystemTool.restartCron(true, true);
		return Message.formatSimpleInfo("OK");
	}

	/**
	 * Force the execution of a cron object
	 * @return action result
	 */
	public String forceExecute() {
		String res = null;
		String objName = getInput("fct_object_id.obo_name").getValue();
		String actName = getInput("fct_action_id.act_name").getValue();
		// The object is looked up as a cron object by the name typed in the input, not by this
		// record.
		ObjectDB obj = getGrant().getCronObject(objName);
		try {
			com.lanvono.util.Action act = obj.getGrant().getAction(obj.getName(), actName);
			res = obj.invokeAction(act);
		} catch (Exception e) {
			AppLog.log("ECORED0001", getClass(), "forceExecute", "Action fault " + actName, e);
			res = Message.formatSimpleError("Action fault " + actName + ": " + e.getMessage());
		}
		return res;
	}

	/**
	 * Objects dynamic data garbage collector
	 * @return HTML message
	 */
	public String objectDynGC() {
		int count = SystemTool.objectGC(false);
		return Message.formatSimpleInfo("ObjectDynGC cleared " + count + " object(s) dynamic data.");
	}

	/**
	 * Objects full garbage collector (remove objects from cache)
	 * @return HTML message
	 */
	public String objectFullGC() {
		int count = SystemTool.objectGC(true);
		return Message.formatSimpleInfo("ObjectFullGC removed " + count + " object(s) from cache.");
	}

	/**
	 * Check clear cache order
	 * @return HTML message
	 */
	public String checkClearCache() {
		String ret = null;
		Grant g = Grant.getSystemAdmin();
		try {
			Platform.addNode();
			// A full clear cache is checked first; per-user logouts are checked only when no full
			// clear was ordered.
			ret = checkClearCache(g);
			if (ret == null)
				ret = checkLogout(g);
			// The cron reload check always runs, and its message is appended with "; " to any
			// earlier one.
			String rc = checkRestartCron(g);
			if (ret == null)
				ret = rc;
			else if (rc != null)
				ret += "; " + rc;
			// A run with no pending order still returns an info message, never null.
			if (ret == null)
				ret = "Nothing has been requested.";
		} catch (Exception e) {
			AppLog.error(getClass(), "checkClearCache", "Unable to check the clear cache", e, g);
			ret = "Error: " + e.getMessage();
			return Message.formatSimpleError(ret);
		}
		return Message.formatSimpleInfo(ret);
	}

	/**
	 * Check clear cache order
	 * @param g Grant
	 * @return message (null if nothing requested)
	 */
	private String checkClearCache(Grant g) {
		String ret = null;
		String last = g.getParameter(SystemParameters.LAST_CLEAR_CACHE);
		String lastdb = g.getSystemParam(SystemParameters.LAST_CLEAR_CACHE);
		// Acts only when an order is stored (an absent one reads as "") and differs from the last
		// value this grant recorded, so each order runs once.
		if (lastdb != null && !lastdb.isEmpty() && !lastdb.equals(last)) {
			// The new value is recorded before the reset.
			g.setParameter(SystemParameters.LAST_CLEAR_CACHE, lastdb);
			String[] val = lastdb.split(";");
			// The order is "value;logout" when logout is wanted; e.g. "x;logout" gives val[1] =
			// "logout", while "x" alone gives a plain clear.
			boolean logout = val != null && val.length > 1 && "logout".equals(val[1]);
			if (logout) {
				SystemTool.resetCache(true, true, true, false, 2);
				ret = "Full clear cache has been requested with logout.";
			} else {
				SystemTool.resetCache(true, true, false, false, 2);
				ret = "Full clear cache has been requested.";
			}
		}
		return ret;
	}

	/**
	 * Check clear cache user logout order
	 * @param g Grant
	 * @return message (null if nothing requested)
	 */
	private String checkLogout(Grant g) {
		StringBuilder ret = new StringBuilder();
		MemoryCache cache = GrantManager.getGrantCache();
		Iterator<CacheInterface> e = cache.elements();
		while (e.hasNext()) {
			List<ObjectField> h = new ArrayList<ObjectField>();
			Map<String, String> logouts = new HashMap<String, String>();
			String in = "";
			int i = 0;
			// Cached grants are sent to the database in batches of at most 10 distinct logins per
			// query.
			while (e.hasNext() && i < 10) {
				Grant grant = (Grant) e.next();
				String login = grant.getLogin();
				// A login seen twice in a batch is skipped and does not count toward the 10.
				if (logouts.containsKey(login))
					continue;
				logouts.put(login, grant.getParameter(SystemParameters.USER_CLEAR_CACHE, ""));
				h.add(new ObjectField(ObjectField.TYPE_STRING, login));
				in += (in.length() > 0 ? "," : "") + "?";
				i++;
			}
			if (!h.isEmpty())
				for (String[] val : g.query("select usr_login, usr_logout from m_user where usr_login in (" + in + ")", h)) {
					String login = val[0];
					String logoutdb = val[1];
					String logout = logouts.get(login);
					// A user's cache is reset only when the cached USER_CLEAR_CACHE differs from
					// usr_logout in the database.
					if (logout != null && !logout.equals(logoutdb)) {
						if (ret.length() == 0)
							ret.append("User clear cache has been requested:");
						ret.append(" ").append(login);
						SystemTool.resetCache(login, true, false);
					}
				}
		}
		return ret.length() > 0 ? ret.toString() : null;
	}

	/**
	 * Check restart cron order
	 * @param g Grant
	 * @return message (null if nothing requested)
	 */
	private String checkRestartCron(Grant g) {
		String ret = null;
		String last = g.getParameter(SystemParameters.CRON_RELOAD);
		String lastdb = g.getSystemParam(SystemParameters.CRON_RELOAD);
		// Same once-per-value rule as the clear cache order, here for reloading the crontab.
		if (lastdb != null && !lastdb.isEmpty() && !lastdb.equals(last)) {
			g.setParameter(SystemParameters.CRON_RELOAD, lastdb);
			SystemTool.restartCron(true, false);
			ret = "Cron reload has been requested.";
		}
		return ret;
	}

	/**
	 * Full audit
	 * @return HTML message
	 */
	public String audit() {
		AuditTool.start();
		return Message.formatSimpleInfo("Scanning configuration issues...");
	}
}
