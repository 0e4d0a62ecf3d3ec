package com.lanvono.util;

import java.io.Serializable;

/**
 * Object of the field possibly associate with a style
 */
public class FieldStyle implements Serializable
{	
	private static final long serialVersionUID = 1L;

	public FieldStyle()
	{
	}

	/**
	 * Public fields with no accessors; all start null.
	 */
	public String m_value;
	public String m_style;
	public String m_icon;
	public String m_minValue;
	public String m_maxValue;
}
