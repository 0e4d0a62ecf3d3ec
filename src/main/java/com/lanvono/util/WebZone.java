package com.lanvono.util;

import com.lanvono.util.exceptions.ScriptException;
import com.lanvono.util.tools.StringIntern;

import java.io.Serializable;

/**
 * Web zone
 */
public class WebZone implements Serializable
{
	/**
	 * Serialization version UID
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Constructor
	 */
	public WebZone()
	{
		// Nothing to do by default
	}
	
	/**
	 * Constructor
	 * @param name Name
	 * @param zone Zone
	 * @param order Order
	 * @param lang Language	
	 */
	public WebZone(String name, String zone, int order, String lang)
	{
		// Setters run in a fixed order, but none reads another field, so the order has no effect.
		setName(name);
		setZone(zone);
		setLang(lang);
		setOrder(order);
	}

	/**
	 * Name
	 */
	protected StringIntern m_name = null;
	/**
	 * Set the name
	 * @param name Name
	 */
	public void setName(String name)
	{
		// Name, zone and language are held as StringIntern wrappers; the getters unwrap them with
		// StringIntern.getValue.
		m_name = StringIntern.get(name);
	}
	/**
	 * Get the name
	 * @return Name
	 */
	public String getName()
	{
		return StringIntern.getValue(m_name);
	}
	
	/**
	 * Zone
	 */
	protected StringIntern m_zone = null;
	/**
	 * Set the zone
	 * @param z Zone
	 */
	public void setZone(String z)
	{
		m_zone = StringIntern.get(z);
	}
	/**
	 * Get the zone
	 * @return Zone
	 */
	public String getZone()
	{
		return StringIntern.getValue(m_zone);
	}
	
	/**
	 * Web zone order
	 */
	protected int m_order = 0;
	/**
	 * Set the order
	 * @param o order
	 */
	public void setOrder(int o)
	{
		m_order = o;
	}	
	/**
	 * Get the order
	 * @return order
	 */
	public int getOrder()
	{
		return m_order;
	}
	
	/**
	 * Language
	 */
	protected StringIntern m_lang = null;
	/**
	 * Set the language
	 * @param l language
	 */
	public void setLang(String l)
	{
		m_lang = StringIntern.get(l);
	}	
	/**
	 * Get the language
	 * @return language
	 */
	public String getLang()
	{
		return StringIntern.getValue(m_lang);
	}
	
	/**
	 * Title text code
	 */
	protected String m_title = null;
	/**
	 * Set web zone title
	 * @param t Title text code
	 */
	public void setTitle(String t)
	{
		m_title = t;
	}
	/**
	 * Get web zone title
	 * @return Title text code
	 */
	public String getTitle()
	{
		return m_title;
	}
	/**
	 * Get web zone title
	 * @param g Grant
	 * @return Title
	 */
	public String getTitle(Grant g)
	{
		// A missing title gives an empty string, never null.
		if (m_title==null) 
		{
			return "";
		} 
		else if (m_title.startsWith("[TEXT:")) 
		{
			// Drops the 6-character "[TEXT:" prefix and the last character, e.g. "[TEXT:HOME_TTL]"
			// gives the text code "HOME_TTL".
			return g.T(m_title.substring(6, m_title.length() - 1));
		} 
		else if (m_title.startsWith("[SYSPARAM:")) 
		{
			// Drops the 10-character "[SYSPARAM:" prefix and the last character, e.g.
			// "[SYSPARAM:APP_TTL]" reads APP_TTL, with the window title as its default.
			return g.getParameter(m_title.substring(10, m_title.length() - 1), g.getWindowTitle());
		} 
		else
		{
			return m_title;
		}
	}

	/**
	 * Icon name
	 */
	protected String m_icon = null;
	/**
	 * Set the icon
	 * @param icon Icon
	 */
	public void setIcon(String icon)
	{
		if(icon!=null)
		{
			// Keeps only the part after "/icon/" and removes the last extension, e.g.
			// "img/icon/menu/home.png" gives "menu/home".
			int i = icon.indexOf("/icon/");
			if(i>=0)
			{
				icon = icon.substring(i+6);
			}
			// Only the last dot is used, so "a.b.png" gives "a.b".
			i = icon.lastIndexOf('.');
			if(i>=0)
			{
				icon = icon.substring(0,i);
			}
		}
		m_icon = icon;
	}
	/**
	 * Get the icon
	 * @return Icon
	 */
	public String getIcon()
	{
		return m_icon;
	}
	
	/**
	 * URL
	 */
	protected String m_url = null;
	/**
	 * Set the URL
	 * @param u URL
	 */
	public void setURL(String u)
	{
		m_url = u;
	}
	/**
	 * Get the URL
	 * @return URL
	 */
	public String getURL()
	{
		return m_url;
	}	
	/**
	 * Get the URL
	 * @param g Grant
	 * @return URL
	 */
	public String getURL(Grant g)
	{
		try
		{
			return g.evalURLExpression(m_url);
		}
		catch (ScriptException e)
		{
			// On an evaluation error the URL is null.
			AppLog.error(getClass(), "getURL", "URL expression evaluation error", e, g);
			return null;
		}
	}
	
	/**
	 * Web zone content
	 */
	protected String m_content = null;
	/**
	 * Set web zone content
	 * @param c Content
	 */
	public void setContent(String c)
	{
		m_content = c;
	}
	/**
	 * Get web zone content
	 * @param g Grant
	 * @return Content
	 */
	public String getContent(Grant g)
	{
		try
		{
			return g.prepareExpression(m_content);
		} 
		catch (ScriptException e)
		{
			// On an error the raw content is returned unprocessed, unlike getURL, which returns
			// null.
			AppLog.error(getClass(), "getContent", "Content expression evaluation error", e, g);
			return m_content;
		}
	}
	
	/**
	 * Is the web zone collapsible
	 */
	protected boolean m_collapsible = false;
	/**
	 * Set the collapsible flag
	 * @param c Collapsible flag
	 */
	public void setCollapsible(boolean c)
	{
		m_collapsible = c;
	}	
	/**
	 * Is the web zone collapsible
	 * @return Collapsible flag
	 */
	public boolean getCollapsible()
	{
		return m_collapsible;
	}
	
	/**
	 * Web zone collapsed state by default
	 */
	protected boolean m_defcollapsed = false;
	/**
	 * Set the collapsed flag
	 * @param c collapsed flag
	 */
	public void setDefaultCollapsed(boolean c)
	{
		m_defcollapsed = c;
	}	
	/**
	 * Web zone collapsed state by default
	 * @return collapsed flag
	 */
	public boolean getDefaultCollapsed()
	{
		return m_defcollapsed;
	}
	
	/**
	 * Web zone height
	 */
	protected int m_height = 0;
	/**
	 * Set the height
	 * @param h Height
	 */
	public void setHeight(int h)
	{
		m_height = h;
	}	
	/**
	 * Get the height
	 * @return Height
	 */
	public int getHeight()
	{
		return m_height;
	}
}
