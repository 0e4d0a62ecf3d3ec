package com.lanvono.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Mutlilevel composite view object node
 *
 */
public class ObjectNode implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** Row identifier */
	private String m_id;
	/** Column values */
	private String[] m_val;
	/** Parent node */
	private ObjectNode m_parent;
	/** List of children */
	private List<ObjectNode> m_child;
	/** Position regarding root of tree */
	private int m_pos;
	/** Open flag */
	private boolean m_isOpen;
	
	/**
	 * Gets row identifier of this node
	 * @return m_id
	 */
	public String getId() { return m_id; }
	/**
	 * Gets values from node
	 * @return m_val
	 */
	public String[] getValues() { return m_val; }
	/**
	 * Gets a specific column value from node
	 * @param i Column index
	 * @return m_val[i]
	 */
	public String getValue(int i) { return m_val[i]; }
	/**
	 * Sets values
	 * @param val Values
	 */
	public void setValues(String[] val) { m_val = val; }
	/**
	 * Gets parent node
	 * @return Parent node
	 */
	public ObjectNode getParent() { return m_parent; }
	/**
	 * Gets children nodes
	 * @return List of child nodes
	 */
	public List<ObjectNode> getChildren() { return m_child; }
	/**
	 * Gets a specific child node
	 * @param i Child index
	 * @return m_child.get(i)
	 */
	public ObjectNode getChild(int i) { return m_child.get(i); }
	/**
	 * Gets position vis-à-vis root node
	 * @return m_pos
	 */
	public int getPosition() { return m_pos; }
	/**
	 * Specifies if the node is open
	 * @return m_isOpen
	 */
	public boolean isOpen() { return m_isOpen; }

	/**
	 * Full node constructor
	 * @param id Identifier
	 * @param val Values
	 * @param parent Parent
	 * @param child Children
	 */
	public ObjectNode(String id, String[] val, ObjectNode parent, List<ObjectNode> child) {
		m_id = id;
		m_parent = parent;
		m_val = val;
		// A given child list is used as is. When none is given, addNode creates one on the first
		// child.
		m_child = child;
		// Only the node with id "R" starts open.
		m_isOpen = "R".equals(m_id); // root always open
		m_pos = 0;
		// The root has position 0 and each level adds one. The node also registers itself in the
		// parent's child list, so passing the parent is enough to link both ways.
		if (parent != null) {
			m_pos = m_parent.m_pos + 1;
			parent.addNode(this);
		}
	}

	/**
	 * Only id constructor
	 * @param id Identifier
	 */
	public ObjectNode(String id) {
		this(id, null, null, null);
	}

	/**
	 * Minimal constructor
	 * @param id Id
	 * @param val Values
	 * @param parent Parent
	 */
	public ObjectNode(String id, String[] val, ObjectNode parent) {
		this(id, val, parent, null);
	}
	
	/**
	 * Sets the open flag 
	 * @param id Node identifier
	 * @param o Flag set on the node with this identifier (searched recursively)
	 */
	public void setOpen(String id, boolean o) {
		// The match stops descent, so only the first node found on each path is changed. m_id must
		// not be null.
		if (m_id.equals(id)) 
			m_isOpen = o;
		else {
			for (int i = 0; m_child != null && i < m_child.size(); ++i) 
				m_child.get(i).setOpen(id, o);
		}
	}
	
	/**
	 * Adds a child node
	 * @param node Node to add as a child
	 */
	private void addNode(ObjectNode node) {
		if (m_child == null) 
			m_child = new ArrayList<ObjectNode>();
		m_child.add(node);
	}

	/**
	 * Finds in subchild (recursive)
	 * @param id Identifier to find in subchild
	 * @return Node if foud, otherwise null if not found
	 */
	public ObjectNode find(String id) {
		// Depth-first, in child order. The first match wins.
		if (m_id.equals(id)) 
			return this;

		for (int i = 0; m_child != null && i < m_child.size(); ++i) {
			ObjectNode child = m_child.get(i);
			ObjectNode n = child.find(id);
			if (n != null) 
				return n;
		}
		
		return null;
	}

	/**
	 * Removes a node from the parent tree
	 */
	public void remove() {
		// The node keeps its m_pos after removal and drops its own children.
		if (m_parent != null && m_parent.m_child != null) 
			m_parent.m_child.remove(this);
		m_parent = null;
		m_child = null;
	}

	@Override public String toString() {
		return toString(this, "");
	}
	
	/**
	 * Gets the node's custom string
	 * @param n Node to represent
	 * @param d Indentation prefix
	 * @return String
	 */
	private String toString(ObjectNode n, String d) {
		if (n == null) 
			return "";
		
		String s = d + "--------\n";
		s += d + "id:" + n.m_id + " pos:"+n.m_pos+" open:"+n.m_isOpen+" val=" + Arrays.toString(n.m_val) + "\n";
		d += "  ";
		for (int i = 0; n.m_child != null && i < n.m_child.size(); ++i) 
			s += toString(n.m_child.get(i), d);
		return s;
	}
}
