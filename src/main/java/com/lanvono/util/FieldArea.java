package com.lanvono.util;

import com.lanvono.util.tools.StringIntern;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Definition of a FieldArea in an ObjectField
 * <p>
 * A FieldArea is a frame, border or tab area where fields are displayed
 */
public class FieldArea implements Serializable
{
	/**
	 * Constructor
	 * @param id Area unique id (same for tab areas, individual for simple field areas)
	 * @param name Area name (for tab areas the same for all the tab areas with a same id)
	 * @param display Area display label
	 * @param position Position
	 * @param titleVisible Title label visible or not (frame)
	 */
	public FieldArea(String id, String name, String display, int position, boolean titleVisible)
	{
		// Tab areas share one id and name, so many instances hold the same id and name strings.
		m_id=StringIntern.get(id);
		m_name=StringIntern.get(name);
		m_pos=position;
		m_titleVisible=titleVisible;

		// Both lists start empty and stay the same size, because addField, removeField and
		// removeFields always change both.
		m_currentFields=new ArrayList<>();
		m_defaultFields=new ArrayList<>();
		// Called last so that the empty-label rule in setDisplay also applies at construction.
		setDisplay(display);
	}

	private static final long serialVersionUID = 1L;

	private StringIntern m_id=null;
	/**
	 * Get the field area id
	 * @return Field area id
	 */
	public String getId()
	{
		return StringIntern.getValue(m_id);
	}
	/**
	 * Set the field area id
	 * @param id Field area id
	 */
	public void setId(String id)
	{
		m_id=StringIntern.get(id);
	}

	private StringIntern m_name=null;
	/**
	 * Get the field area name
	 * @return Field area name
	 */
	public String getName()
	{
		return StringIntern.getValue(m_name);
	}
	/**
	 * Set the field area name
	 * @param name Field area name
	 */
	public void setName(String name)
	{
		m_name=StringIntern.get(name);
	}

	private StringIntern m_display=null;
	/**
	 * Get the field area display name
	 * @return Field area display name
	 */
	public String getDisplay()
	{
		return StringIntern.getValue(m_display);
	}
	/**
	 * Get the field area display label (same as getDisplay)
	 * @return Field area display name
	 */
	public String getLabel()
	{
		return getDisplay();
	}
	/**
	 * Set the field area display name
	 * @param disp Field area display name
	 */
	public void setDisplay(String disp)
	{
		// An empty label is turned into null before wrapping, so "" and null are stored alike.
		m_display=StringIntern.get(Tool.isEmpty(disp) ? null : disp);
	}
	/**
	 * Set the field area display label
	 * @param disp Field area display label
	 */
	public void setLabel(String disp)
	{
		setDisplay(disp);
	}
	
	private int m_pos=0;
	/**
	 * Get the field area display position
	 * @return Field area display position
	 */
	public int getPosition()
	{
		return m_pos;
	}
	/**
	 * Set the field area display position
	 * @param p Field area position
	 */
	public void setPosition(int p)
	{
		m_pos=p;
	}

	private boolean m_titleVisible=true;
	/**
	 * Is the field area title visible or not (frame)
	 * @return visible or not
	 */
	public boolean isTitleVisible()
	{
		return m_titleVisible;
	}
	/**
	 * Set the field area title visible or not (frame)
	 * @param b
	 */
	public void setTitleVisible(boolean b)
	{
		m_titleVisible=b;
	}
	
	private boolean m_visible=true;
	/**
	 * Get the field area visibility
	 * @return Visible or not
	 */
	public boolean isVisible()
	{
		return m_visible;
	}
	/**
	 * Set the field area visibility
	 * @param b
	 */
	public void setVisible(boolean b)
	{
	  m_visible=b;
	}

	private String m_icon = null;
	/**
	 * Get the field area icon code
	 * @return Field area icon code
	 */
	public String getIcon()
	{
		return m_icon;
	}
	/**
	 * Set the field area icon code
	 * @param code Field area icon code
	 */
	public void setIcon(String code)
	{
		m_icon=code;
	}
	
	private String m_tabId = null;
	/**
	 * Get the field area tab id (if tabbed)
	 * @return Field area tab id
	 */
	public String getTabId()
	{
		return m_tabId;
	}
	private int m_tabPos = 0;
	/**
	 * Get the field area tab position (if tabbed)
	 * @return Field area tab position
	 */
	public int getTabPos()
	{
		return m_tabPos;
	}
	/**
	 * Set the field area tab id and position
	 * @param tabId tab id
	 * @param pos tab position
	 */
	public void setTab(String tabId, int pos)
	{
		m_tabId = tabId;
		m_tabPos = pos;
	}

	private String m_areaId = null;
	/**
	 * Get the area id
	 * @return Area id
	 */
	public String getAreaId()
	{
		return m_areaId;
	}
	/**
	 * Set the area id
	 * @param areaId
	 */
	public void setAreaId(String areaId)
	{
		m_areaId = areaId;
	}

	private StringIntern m_template=null;
	/**
	 * Get the field area template
	 * @return Field area template HTML
	 */
	public String getTemplate()
	{
		return StringIntern.getValue(m_template);
	}
	/**
	 * Set the field area template
	 * @param template Field area HTML template
	 */
	public void setTemplate(String template)
	{
		// An empty template is kept as null rather than as a wrapped empty string. setUITemplate
		// does the same.
		m_template=Tool.isEmpty(template) ? null : StringIntern.get(template);
	}
	
	private StringIntern m_ui_template=null;
	/**
	 * Get the field area UI template
	 * @return Field area UI template HTML
	 */
	public String getUITemplate()
	{
		return StringIntern.getValue(m_ui_template);
	}
	/**
	 * Set the field area UI template
	 * @param template Field area HTML UI template
	 */
	public void setUITemplate(String template)
	{
		m_ui_template=Tool.isEmpty(template) ? null : StringIntern.get(template);
	}
	
	// Child fields
	private ArrayList<ObjectField> m_currentFields=null; // Fields ordered in current order (moved or not)
	/**
	 * Keeps the order built by addField. Only m_currentFields is changed by moveField.
	 */
	private ArrayList<ObjectField> m_defaultFields=null; // Fields ordered in default order
	/**
	 * Set by moveField and cleared only by restoreFields. removeField and removeFields leave it
	 * unchanged.
	 */
	private boolean m_reordered=false; // Current order differs from default order
	
	/**
	 * Add  a field to the field area
	 * @param f
	 */
	public void addField(ObjectField f)
	{
		boolean done=false;
		// Keeps the lists ordered by getOrderInObject. The new field goes before the first field
		// with an equal or higher order. Example: orders 10, 20, 30 plus a new 20 give 10, new 20,
		// 20, 30.
		for(int i=0; !done && i<m_defaultFields.size(); i++)
		{
			ObjectField ff=m_defaultFields.get(i);
			if(ff.getOrderInObject()>=f.getOrderInObject())
			{
				m_currentFields.add(i,f);		
				// The index found in the default list is used for the current list too.
				m_defaultFields.add(i,f);
				done=true;
			}
		}
		// The area is empty, or no field has an order as high as the new one, so the field is
		// appended.
		if(!done)
		{
			m_currentFields.add(f);
			m_defaultFields.add(f);
		}
		// Back-link from the field to this area.
		f.setFieldArea(this);
	}
	/**
	 * Remove a field from the field area
	 * @param f
	 */
	public void removeField(ObjectField f)
	{
		// Each list loses its first equal element. A field not in the area is ignored.
		m_currentFields.remove(f);
		m_defaultFields.remove(f);
	}
	/**
	 * Remove fields
	 */
	public void removeFields()
	{
		m_currentFields.clear();
		m_defaultFields.clear();
	}
	/**
	 * Get a field by index
	 * @param idx Field index (in default order)
	 * @return Field
	 */
	public ObjectField getField(int idx)
	{
		// The index is into the default order, which can differ from getFields() after moveField.
		return m_defaultFields.get(idx);
	}
	
	/**
	 * Get a field by index
	 * @param idx Field index 
	 * @param defaultPos true if the index is in the default order
	 * @return Field
	 */
	public ObjectField getField(int idx, boolean defaultPos)
	{
		return defaultPos ? m_defaultFields.get(idx) : m_currentFields.get(idx);
	}
	/**
	 * Get the fields belonging to the field area (current order)
	 * @return Fields
	 */
	public List<ObjectField> getFields()
	{
		// Returns the live list, not a copy. Changes made through it do not set m_reordered.
		return m_currentFields;
	}
	/**
	 * Get the fields belonging to the field area (default order)
	 * @return Fields
	 */
	public List<ObjectField> getDefaultFields()
	{
		return m_defaultFields;
	}
	/**
	 * Restore the fields default order
	 */
	public void restoreFields()
	{
		if(m_reordered)
		{
			// The same list instance is refilled rather than replaced, so lists already obtained
			// from getFields() see the restored order.
			m_currentFields.clear();
			m_currentFields.addAll(m_defaultFields);
			m_reordered=false;
		}
	}
	/**
	 * Move a filed from a position to a new one
	 * @param from Field original index
	 * @param to Field new index
	 */
	public void moveField(int from, int to)
	{
		// Negative or equal indexes are ignored. An index past the end throws
		// IndexOutOfBoundsException.
		if(from>=0 && to>=0 && from!=to)
		{
			ObjectField f=m_currentFields.get(from);
			if(from<to) 
			{
				m_currentFields.add(to,f);
				m_currentFields.remove(from);
			}
			else
			{
				// Removing first shifts only the elements after from, so the lower index to still
				// points where intended.
				m_currentFields.remove(from);
				m_currentFields.add(to,f);
			}
			m_reordered=true;
		}
	}

	// UTIL

	/**
	 * Get the number of fields in the field area
	 * @return Number of fields
	 */
	public int getNbFields()
	{
		// Both lists always hold the same fields, so either size gives the count.
		return m_currentFields.size();
	}

	/**
	 * Load a field area knowing the object and the field area id
	 * @param obj Object
	 * @param num Field area id
	 * @return Field area
	 */
	public static FieldArea load(ObjectDB obj, int num)
	{
		// Loading is delegated to the object's interface, with num used as the area id.
		return obj.getInterface().loadFieldArea(obj, num);
	}
	
	@Override
	public String toString()
	{
		StringBuilder d=new StringBuilder();
		d.append("FIELD AREA : position="+getPosition()+", name="+getName()+", display="+getDisplay()+", fields=[\n");
		for(int i=0;i<m_currentFields.size();i++)
		{
			ObjectField f=m_currentFields.get(i);
			// Writes one line per field, in current order, showing the field's input name.
			d.append("\t"+f.getInput()+"\n");
		}
		d.append("]");
		return d.toString();
	}
}
