/*
 * Holds a navigation shortcut: its name, per-language display text, order, icon, key binding,
 * visibility and plus flags, URL and target. Display text falls back from the requested language
 * to the "ANY" entry and then to the name. The URL can be evaluated as an expression against a
 * grant, and getLabel and setLabel are aliases for the display accessors.
 */
package com.lanvono.util;

import com.lanvono.util.exceptions.ScriptException;
import com.lanvono.util.tools.StringIntern;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Shortcut
 */
public class Shortcut implements Serializable {
	private static final long serialVersionUID = 1L;

	// Name
	public String getName() { return StringIntern.getValue(m_name); }
	public void setName(String d) { m_name = StringIntern.get(d); }
	protected StringIntern m_name = null;

	// Display
	public String getDisplay(String lang) {
		String disp = m_display!=null ? m_display.get(lang) : null;
		if(disp==null && m_display!=null)
			disp = m_display.get("ANY");
		return disp!=null ? disp : this.getName();
	}

	// Label
	public String getLabel(String lang) { return this.getDisplay(lang); }

	// Display
	public void setDisplay(HashMap<String, String> d) { m_display = d; }

	// Label
	public void setLabel(HashMap<String, String> d) { this.setDisplay(d); }

	protected HashMap<String, String> m_display = null;
	/**
	 * Creates the map on first use. A later call for the same language replaces the earlier text.
	 */
	public void setDisplay(String lang, String disp) {
		if(m_display==null)
			m_display = new HashMap<>();
		m_display.put(lang, disp);
	}

	// Order
	public int getOrder() { return m_order; }
	public void setOrder(int o) { m_order = o; }
	protected int m_order = 0;

	// Icon
	public String getIcon() { return StringIntern.getValue(m_icon); }
	/**
	 * Empty input sets the icon field to null instead of storing an empty value; setKeys below
	 * does the same.
	 */
	public void setIcon(String icon) { m_icon = Tool.isEmpty(icon) ? null : StringIntern.get(icon); }
	protected StringIntern m_icon = null;

	// Keys
	public String getKeys() { return StringIntern.getValue(m_keys); }
	public void setKeys(String keys) { m_keys = Tool.isEmpty(keys) ? null : StringIntern.get(keys); }
	protected StringIntern m_keys = null;

	// Visibility flag
	public boolean isVisible() { return m_vis; }
	public void setVisible(boolean vis) { m_vis = vis; }
	protected boolean m_vis = true;

	// Plus flag
	public boolean isPlus() { return m_plus; }
	public void setPlus(boolean p) { m_plus = p; }
	protected boolean m_plus = true;

	// URL
	public String getURL() { return StringIntern.getValue(m_url); }
	protected StringIntern m_url = null;
	public void setURL(String u) { m_url = StringIntern.get(u); }
	/**
	 * Evaluates the stored URL as an expression for the given grant. A ScriptException is logged
	 * and null is returned, so callers must handle a null URL.
	 */
	public String getURL(Grant g) {
		try{
			return g.evalURLExpression(this.getURL());
		} catch (ScriptException e) {
			AppLog.error(this.getClass(), "getURL", "URL expression evaluation error", e, g);
			return null;
		}
	}

	// Target
	public String getTarget() { return StringIntern.getValue(m_target); }
	public void setTarget(String t) { m_target = StringIntern.get(t); }
	protected StringIntern m_target = null;
}
