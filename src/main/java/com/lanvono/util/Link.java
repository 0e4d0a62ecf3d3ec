package com.lanvono.util;

import com.lanvono.util.engine.CoreCache;
import com.lanvono.util.tools.StringIntern;

import java.io.Serializable;

/**
 * Object link definition (metadata for object-object foreign key constraint)
 */
public class Link implements Serializable
{
	private static final long serialVersionUID = 1L;

	// Id
	public String getId() {
		return StringIntern.getValue(m_id);
	}
	private StringIntern m_id = null;

	// Linked object name
	public String getObjectName() {
		return StringIntern.getValue(m_object);
	}
	private StringIntern m_object = null;

	// Linked object datasource
	public String getDataSource() {
		return StringIntern.getValue(m_datasource);
	}
	private StringIntern m_datasource = null;

	// Linked object table (within datasource)
	public String getTable() {
		return StringIntern.getValue(m_table);
	}
	private StringIntern m_table = null;
	
	// Linked object display name
	public String getObjectDisplay() {
		return StringIntern.getValue(m_objectDisplay);
	}
	private StringIntern m_objectDisplay = null;
	
	// Linked object link field name
	public String getFieldName() {
		return StringIntern.getValue(m_field);
	}
	private StringIntern m_field = null;

	// Link name (object name and field name)
	public String getName() {
		// Joined with ";", e.g. object "A" and field "b" give "A;b".
		return getObjectName() + ";" + getFieldName();
	}

	// Column name to link on
	public String getForeignKey() {
		return StringIntern.getValue(m_column);
	}
	private StringIntern m_column = null;
	
	// Field display name
	public String getFieldDisplay() {
		return StringIntern.getValue(m_fieldDisplay);
	}
	private StringIntern m_fieldDisplay = null;

	// Specific link display name
	public String getLinkDisplay() {
		return StringIntern.getValue(m_linkDisplay);
	}
	private StringIntern m_linkDisplay = null;
	
	// Icon
	public String getIcon() {
		return StringIntern.getValue(m_icon);
	}
	private StringIntern m_icon = null;
	
	// Link help
	public String getLinkHelp() {
		// Unlike the other getters, falls back to an empty string when no help is set.
		return Tool.isEmpty(m_linkHelp) ? "" : m_linkHelp.getValue();
	}
	private StringIntern m_linkHelp = null;

	// Default link display name
	public String getDisplay() {
		// Fallback order: computed display, specific link display, object display, then "". Until
		// setDisplay runs, m_display is unset and the later steps apply.
		if (!Tool.isEmpty(m_display))
			return m_display.getValue();
		if (!Tool.isEmpty(m_linkDisplay))
			return m_linkDisplay.getValue();
		if (!Tool.isEmpty(m_objectDisplay))
			return m_objectDisplay.getValue();
		return "";
	}
	
	// Default link label name
	public String getLabel() {
		return getDisplay();
	}
	
	// Plural of link label
	public String getPluralDisplay() {
		if(!Tool.isEmpty(m_linkPluralDisplay))
			return m_linkPluralDisplay.getValue();
		return getDisplay();
	}

	// Specific link display plural name
	private StringIntern m_linkPluralDisplay = null;

	// Default link display name
	private StringIntern m_display = null;
	/**
	 * Without a specific link display and with a parent, uses the object display. If another
	 * visible link of the same parent has the same object display, it adds this link's field
	 * display so the two can be told apart. Otherwise m_display takes the specific link display as
	 * is, even when empty.
	 */
	public void setDisplay() {
		if (Tool.isEmpty(m_linkDisplay) && m_parent!=null) {
			String lib = null;
			for (int i = 0; lib==null && i < m_parent.getLinks().size(); i++) {
				Link r = m_parent.getLinks().get(i);
				// Only the other links' visibility is checked; the first match ends the loop.
				if (r != this && r.isVisible() && m_objectDisplay.equals(r.m_objectDisplay))
					lib = m_objectDisplay +" ("+ m_fieldDisplay +")";
			}
			m_display = Tool.isEmpty(lib) ? m_objectDisplay : StringIntern.get(lib);
		} else
			m_display = m_linkDisplay;
	}

	/**
	 * Set/update object label/display name
	 */
	public void setLabel() {
		setDisplay();
	}

	// Link minimum occurences
	public int getMinOccurs() {
		return m_min;
	}
	public void setMinOccurs(int min) {
		m_min = min;
	}
	private int m_min = 0;

	// Link maximum occurences (-1 means unlimited)
	public int getMaxOccurs() {
		return m_max;
	}
	public void setMaxOccurs(int max) {
		m_max = max;
	}
	private int m_max = -1;

	/**
	 * Parse card string to fill min and max occurs
	 * @param card Card string in the form "min,max"
	 */
	public void setMinMax(String card) {
		// An empty card means minimum 0 and an unlimited maximum.
		if (Tool.isEmpty(card))
			card = "0,n";
		try {
			String[] c = card.split(",");
			m_min = Integer.parseInt(c[0].trim());
			// Only "n" in any case means unlimited, and it is compared untrimmed, so " n" goes to
			// parseInt. E.g. "1,1" gives 1/1 and "0,n" gives 0/-1.
			if ("n".equalsIgnoreCase(c[1]))
				m_max = -1;
			else
				m_max = Integer.parseInt(c[1].trim());
		} catch (Exception e) {
			// A card without a comma or with a non-numeric part resets to 0/-1 and is logged, so a
			// bad card never fails construction.
			m_min = 0;
			m_max = -1;
			AppLog.error(getClass(), "setMinMax", "Error parsing card: " + card, e, null);
		}
	}

	// Link position (order)
	public int getOrder() {
		return m_order;
	}
	public void setOrder(int o) {
		m_order = o;
	}
	private int m_order = 0;

	// Cascad copy from this object to linked object
	public boolean isCascadeCopy() {
		return m_copyCascad;
	}
	public void setCascadeCopy(boolean b) {
		m_copyCascad = b;
	}
	private boolean m_copyCascad = false;

	// Delete cascade (Fk constraint) to enforce
	public char getDeleteCascade() {
		return m_cascad;
	}
	public void setDeleteCascade(char c) {
		m_cascad = c;
	}
	private char m_cascad = 'Z';

	// Associable objects (Allow associate action for this link)
	public boolean isAssociable() {
		return m_associate;
	}
	public void setAssociable(char a) {
		// Any code other than 'H' makes the link associable.
		m_associate = a != Action.ACTION_HIDDEN;
	}
	private boolean m_associate = false;

	/**
	 * Generate automatic link association actions
	 * @param child Child object to generate links in
	 */
	@SuppressWarnings("deprecation")
	public static void genAssocActions(ObjectDB child) {
		Grant g = child.getGrant();
		// Generated action positions start at 20 and rise by one per action, in field order.
		int pos = 20;
		for (int i = 0; i < child.getFields().size(); i++) {
			// Handle associate actions for this master-detail link
			ObjectField fk = child.getField(i);
			// The row_metaobject_id foreign key never gets associate actions.
			if (fk.isForeignKey() && !"row_metaobject_id".equals(fk.getName())) {
				String parent = fk.getRefObjectName();
				// A foreign key in the child's functional id treats the child as an association
				// table: each other functional-id foreign key whose target the user can access
				// yields an action. It requires create rights on the child.
				if (fk.isFunctId() && g.accessCreate(child.getName())) {
					for (int j = 0; j < child.getFields().size(); j++) {
						ObjectField fk2 = child.getField(j);
						// Handle chained grand child through child association
						if (fk != fk2 && fk2.isFunctId() && fk2.isForeignKey() && g.accessObject(fk2.getRefObjectName())) {
							char assoc = CoreCache.getInstance().canAssociate(child.getName(), fk.getName(), parent);
							String grandchild = fk2.getRefObjectName();
							// E.g. parent "P", inputs "x" and "y", grandchild "G" give
							// "associate-P-x-G-y".
							String name = "associate-" + parent + "-" + fk.getInput() + "-" + grandchild + "-" + fk2.getInput();
							String label = g.T("ASSOCIATE") + " " + ObjectCore.getDisplay(grandchild, g.getLang(), true);
							child.genAction(name, Action.ACTION_LIST, label, "associate", pos++, assoc != Action.ACTION_HIDDEN, assoc == Action.ACTION_PLUS, 0);
						}
					}
				} else if (!fk.isFunctId() && g.accessUpdate(child.getName())) {
					// Handle usual (one-many link) associate action
					char assoc = CoreCache.getInstance().canAssociate(child.getName(), fk.getName(), parent);
					// A plain foreign key requires update rights on the child; the name is e.g.
					// "associate-P-x".
					String name = "associate-" + parent + "-" + fk.getInput();
					String label = g.T("ASSOCIATE") + " " + child.getPluralDisplay();
					child.genAction(name, Action.ACTION_LIST, label, "associate", pos++, assoc != Action.ACTION_HIDDEN, assoc == Action.ACTION_PLUS, 0);
				}
			}
		}
	}
	
	// Visible objects
	private boolean m_visible = false;
	public boolean isVisible() {
		return m_visible;
	}
	public void setVisible(boolean vis) {
		m_visible = vis;
	}
	
	// Inline fields
	public boolean isInline() {
		return m_inline;
	}
	public void setInline(boolean inline) {
		// Inline is kept only when at most one record can be linked (min 0 or 1, max exactly 1).
		// Later setMinOccurs/setMaxOccurs calls do not re-evaluate it.
		m_inline = inline && m_min<2 && m_max==1;
	}
	private boolean m_inline = false;

	// Object parent
	public ObjectDB getParent() {
		return m_parent;
	}
	public void setParent(ObjectDB o) {
		m_parent = o;
	}
	private ObjectDB m_parent = null;

	// Render like standard list
	public static final char RENDER_LIST = 'L';
	// Render like a pillbox
	public static final char RENDER_PILLBOX = 'P';

	/**
	 * Does not compute the default display: setDisplay or setLabel must be called, and it only
	 * tells links apart once the parent's other links are present.
	 */
	public Link(ObjectDB parent, String id, String obj, String fld, String dbtable, String column, String objDisplay, String fldDisplay, String lnkDisplay, String lnkPluralDisplay, String lnkHelp, String card, int order, boolean copy, char associate, boolean visible, boolean inline, char cascad, String icon, char render)
	{
		m_parent = parent;
		m_id = StringIntern.get(id);
		m_object = StringIntern.get(obj);
		m_field = StringIntern.get(fld);
		// dbtable holds both datasource and table; they are split and stored separately.
		m_datasource = StringIntern.get(ObjectDB.parseDataSourceName(dbtable));
		m_table = StringIntern.get(ObjectDB.parseTableName(dbtable));
		m_column = StringIntern.get(column);
		m_objectDisplay = StringIntern.get(objDisplay);
		m_fieldDisplay = StringIntern.get(fldDisplay);
		m_linkDisplay = StringIntern.get(lnkDisplay);
		m_linkPluralDisplay = StringIntern.get(lnkPluralDisplay);
		m_linkHelp = StringIntern.get(lnkHelp);
		m_icon = StringIntern.get(icon);
		m_order = order;
		m_copyCascad = copy;
		m_visible = visible;
		m_cascad = cascad;
		setAssociable(associate);
		// Cardinality must be parsed before setInline, which reads m_min and m_max.
		setMinMax(card);
		setInline(inline);
		setRendering(render);
	}

	// Render like...
	public char getRendering() {
		return m_rendering;
	}
	public void setRendering(char r) {
		m_rendering = r;
	}
	private char m_rendering = RENDER_LIST;
	
	// Child object/field
	public String getChildObject() {
		return StringIntern.getValue(m_childObject);
	}

	public String getChildField() {
		return StringIntern.getValue(m_childField);
	}

	public void setChildLink(String obj, String fk) {
		m_childObject = StringIntern.get(obj);
		m_childField = StringIntern.get(fk);	
	}

	private StringIntern m_childObject = null;
	private StringIntern m_childField = null;
	
	@Override
	public String toString() {
		return "LINK: target object name=" + getObjectName() + ", foreign field name=" + getFieldName() + ", display=\"" + getDisplay() + "\"";
	}
}
