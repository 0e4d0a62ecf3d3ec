/*
 * Holds one scheduled job's settings and its Quartz cron trigger. Setting the cron expression also
 * stores a repeat interval in seconds worked out from it by parseCronInterval. The static
 * getCronExpr goes the other way, from seconds to a Quartz expression.
 */
package com.lanvono.util;

import java.io.Serializable;

import org.quartz.impl.triggers.CronTriggerImpl;

public class CronDefinition implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String m_id;
	private String m_name;
	private String m_object;
	private String m_action;
	private String m_cronExpr;
	private String m_runAs;
	private boolean m_unique;
	private boolean m_enabled;
	private int m_logDepth;
	private int m_frequency;

	/**
	 * Transient, so it is null after deserialization until setTrigger is called again.
	 */
	private transient CronTriggerImpl m_trigger;

	public String getId()
	{
		return m_id;
	}
	public void setId(String id)
	{
		m_id = id;
	}

	public String getName()
	{
		return m_name;
	}

	public void setName(String name)
	{
		m_name = name;
	}

	public String getObject()
	{
		return m_object;
	}

	public void setObject(String obj)
	{
		m_object = obj;
	}

	public String getAction()
	{
		return m_action;
	}

	public void setAction(String action)
	{
		m_action = action;
	}

	public String getCronExpr()
	{
		return m_cronExpr;
	}

	public void setCronExpr(String expr)
	{
		m_cronExpr = expr;
		// Recomputed on every set; it becomes 0 when no field has a step.
		m_frequency = parseCronInterval(expr, 0);
	}

	public String getRunAs()
	{
		return m_runAs;
	}

	public void setRunAs(String login)
	{
		m_runAs = login;
	}

	public boolean isUnique()
	{
		return m_unique;
	}

	public void setUnique(boolean unique)
	{
		m_unique = unique;
	}

	public boolean isEnabled()
	{
		return m_enabled;
	}

	public void setEnabled(boolean enable)
	{
		m_enabled = enable;
	}

	public int getLogDepth()
	{
		return m_logDepth;
	}

	public void setLogDepth(int d)
	{
		m_logDepth = d;
	}

	public int getFrequency()
	{
		return m_frequency;
	}

	public CronTriggerImpl getTrigger()
	{
		return m_trigger;
	}

	public void setTrigger(CronTriggerImpl t)
	{
		m_trigger = t;
	}

	/**
	 * The remainder below the chosen unit is dropped: 90 becomes "0 0/1 * * * ?". The result is
	 * null below 1 or from 86400 up, since the hour count would reach 24.
	 */
	public static String getCronExpr(int sec)
	{
		if (sec < 1) {
			return null;
		}
		String expr = null;
		if (sec < 60) {
			expr = "0/" + sec + " * * * * ?";
		}
		if (expr == null) {
			long min = sec / 60;
			if (min < 60) {
				expr = "0 0/" + min + " * * * ?";
			}
		}
		if (expr == null) {
			long hour = sec / 3600;
			if (hour < 24) {
				expr = "0 0 0/" + hour + " * * ?";
			}
		}
		return expr;
	}

	/**
	 * Each non-empty field multiplies k by 60, so empty splits from double spaces don't shift
	 * units. The first field with a step returns k times that step: "0 0/5 * * * ?" gives
	 * 60*5=300. A non-numeric step falls to def.
	 */
	private int parseCronInterval(String expression, int def)
	{
		try {
			if (Tool.isEmpty(expression)) {
				return def;
			}
			String[] expr = expression.split("[ ]");
			int d, i, k = 1;
			for (i = 0; i < expr.length; i++) {
				if (!Tool.isEmpty(expr[i])) {
					d = expr[i].indexOf('/');
					if (d > 0) {
						return k * Integer.parseInt(expr[i].substring(d + 1));
					}
					k = k * 60;
				}
			}
			return def;
		} catch (Exception e) {
			return def;
		}
	}
}
