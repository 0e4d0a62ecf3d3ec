package com.lanvono.util;

import com.lanvono.util.tools.StringIntern;

import java.io.Serializable;

/**
 * The template object helps you to manage custom templating. It handles - form templates injected in object creation and update context
 * - ui templates injected in details view context - miniature templates injected in list view for each object instance
 * 
 * Portlet that inherits from each object context shares direct access to the related templates. Actions may use the template object to access applied
 * templates directly.
 */
public class Template implements Serializable
{
	private static final long serialVersionUID = 1L;

	private StringIntern m_form = null;
	private StringIntern m_ui = null;
	private StringIntern m_miniature = null;

	/**
	 * Constructor
	 * @param form Form template
	 * @param ui UI template 
	 * @param miniature Miniature template 
	 */
	public Template(String form, String ui, String miniature)
	{
		// Each template is held as a StringIntern and read back through getValue.
		m_form = StringIntern.get(form);
		m_ui = StringIntern.get(ui);
		m_miniature = StringIntern.get(miniature);
	}

	/**
	 * Get form template in view mode (standard or UI display)
	 * @param ui With UI
	 * @return Template value
	 */
	public String getForm(boolean ui)
	{
		// true selects the UI template and false the form template. The miniature is only
		// reachable through getMiniature.
		return (ui ? m_ui : m_form).getValue();
	}

	/**
	 * Get miniature template
	 * @return Template value
	 */
	public String getMiniature()
	{
		return m_miniature.getValue();
	}
}
