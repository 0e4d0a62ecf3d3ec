package com.lanvono.util;

import com.lanvono.bpm.Processus;
import com.lanvono.util.engine.Interface;
import com.lanvono.util.exceptions.ScriptException;
import com.lanvono.util.integration.FlowXML;
import com.lanvono.util.integration.ObjectXML;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.util.tools.JSONTool;
import com.lanvono.util.tools.Parameters;
import com.lanvono.util.tools.StringIntern;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Define a treeview structure definition
 */
@SuppressWarnings("deprecation")
public class TreeView implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final int ITEM_ROOT = 0;
	public static final int ITEM_OBJECT = 1;
	public static final int ITEM_ACTION = 2;
	public static final int ITEM_SHORTCUT = 3;
	public static final int ITEM_EXTERNAL = 4;
	public static final int ITEM_PROCESS = 5;

	public static final int ITEM_ROWLEAF = 20;
	public static final int ITEM_ROWTREE = 21;

	public static final int ITEM_PREVIOUS = 22;
	public static final int ITEM_NEXT = 23;

	public static final int MODE_MANUAL = 0;
	public static final int MODE_AUTO_FULL = 1;
	public static final int MODE_AUTO_LINKSONLY = 2;

	private StringIntern m_treeId = null;
	private StringIntern m_name = null;
	private StringIntern m_display = null;
	private int m_mode = MODE_MANUAL;
	private Grant m_grant = null;
	private TreeViewNode m_root = null;
	
	public List<String> getObjects() {
		return m_objects;
	}
	
	/**
	 * Null until the first object node is built, so getObjects can return null.
	 */
	private ArrayList<String> m_objects = null;
	
	/**
	 * New treeview
	 * @param grant Grant
	 * @param id Tree id
	 * @param name Tree name
	 * @param mode Tree mode
	 * @param display Root node display name
	 */
	public TreeView(Grant grant, String id, String name, int mode, String display) {
		m_grant = grant;
		m_treeId = StringIntern.get(id);
		m_name = StringIntern.get(name);
		m_mode = mode;
		// The root node is created before the display is set.
		m_root = new TreeViewNode(this);
		setDisplay(display);
	}

	/**
	 * Get the tree id
	 * @return id
	 */
	public String getId() { return StringIntern.getValue(m_treeId); }

	/**
	 * Get the tree name
	 * @return name
	 */
	public String getName() { return StringIntern.getValue(m_name); }

	/**
	 * Get the root node
	 * @return root node
	 */
	public TreeViewNode getRoot() { return m_root; }

	/**
	 * Get the tree display name
	 * @return display
	 */
	public String getDisplay() { return StringIntern.getValue(m_display); }
	
	/**
	 * Set the root node display name
	 * @param label Display name
	 */
	public void setDisplay(String label) { m_display = StringIntern.get(label); }

	/**
	 * Get the root objects names if specified in the treeview: used as starting points for UI navigation in root object configuration
	 * @return list of root objects names
	 */
	public List<String> getRootObjectNames() { return m_root_objects; }

	/**
	 * Add a root object name (only for manual definition)
	 * @param obj Object name
	 */
	public void addRootObject(String obj) { 
		if (m_root_objects == null) m_root_objects = new ArrayList<String>();
		m_root_objects.add(obj);
	}

	/**
	 * Null until a root object is added, so getRootObjectNames can return null.
	 */
	List<String> m_root_objects = null;

	// Internal recursive function attributes
	private Parameters.InlineParam rec_inlines;
	private boolean rec_metadata;
	private StringBuilder rec_json;
	private int rec_depth;

	// TreeView import context
	private FlowXML _xml;
	private transient PrintWriter _log;
	
	public void setMode(int mode) { m_mode = mode; }
	public int getMode() { return m_mode; }
	/** Is the tree dynamically built (not manual mode) */
	public boolean isDynamic() {
		return m_mode!=MODE_MANUAL;
	}

	/**
	 * TreeView node definition
	 */
	public class TreeViewNode implements Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * Root treeview node
		 * @param tv Treeview
		 */
		public TreeViewNode(TreeView tv) {
			m_treeview = tv;
			m_type = ITEM_ROOT;
			m_openByDefault = true;
		}
		
		/**
		 * Deep clone a treeview node attached to a (present or distinct) treeview to an existing tree or subtree node
		 * @param node This node will be cloned
		 * @param targetTree The target tree in which the new node will be added to
		 * @param targetParent The target node to clone this argument tree to
		 */
		public TreeViewNode(TreeViewNode node, TreeView targetTree, TreeViewNode targetParent) {
			// Deep copy that shares the object, field, action and process instances with the
			// source rather than resolving them again. The node joins targetParent before its
			// fields are copied, and children are cloned in order. Object names are not added to
			// the target tree's object list.
			m_treeview = targetTree;
			m_parent = targetParent;
			if (targetParent != null) targetParent.addChild(this);
			m_id = StringIntern.get(node.getId());
			m_level = StringIntern.get(node.getLevel());
			m_openByDefault = node.openByDefault();
			m_pagine = node.getPagine();
			m_type = node.getType();
			m_objectName = node.m_objectName;
			m_joinFieldName = node.m_joinFieldName;
			m_object = node.m_object;
			m_joinField = node.m_joinField;
			m_joinParentField = node.m_joinParentField;
			m_joinParentIndex = node.m_joinParentIndex;
			m_externalDisplay = StringIntern.get(node.getExternalDisplay());
			m_externalURL = StringIntern.get(node.getExternalURL());
			m_shortcutDisplay = StringIntern.get(node.getShortcutDisplay());
			m_shortcutURL = StringIntern.get(node.getShortcutURL());
			m_script = StringIntern.get(node.getScript());
			m_action = node.getAction();
			m_process = node.getProcess();
			
			for (int i=0; (node.getChildren()!=null && i<node.getChildren().size()); i++) {
				new TreeViewNode(node.getChildren().get(i), targetTree, this);
			}
		}

		/**
		 * TreeView node definition
		 * @param tv Treeview
		 * @param parent Parent node
		 * @param id Node id
		 * @param level Node level
		 * @param open Open item by default?
		 * @param pagine Page children?
		 * @param object Object name
		 * @param field Field name
		 * @param externalDisplay Ext item label
		 * @param externalURL Ext item URL
		 * @param shortcutDisplay Shortcut item label
		 * @param shortcutURL Shortcut item URL
		 * @param action Action
		 * @param process Process
		 * @param script Script
		 */
		public TreeViewNode(TreeView tv, TreeViewNode parent, String id, String level, boolean open, boolean pagine, String object, String field, String externalDisplay, String externalURL, String shortcutDisplay, String shortcutURL, Action action, Processus process, String script) {
			// Each setter below overwrites the type when its value is present. The last one wins:
			// shortcut over external, external over process, process over action, action over
			// object. A script never changes the type.
			m_id = StringIntern.get(id);
			m_level = StringIntern.get(level);
			m_treeview = tv;
			m_parent = parent;
			m_openByDefault = open;
			m_pagine = pagine;
			m_objectName = StringIntern.get(object);
			m_joinFieldName = StringIntern.get(field);
			if (!Tool.isEmpty(m_objectName)) {
				// Records each distinct object name once, in order of first node creation.
				if(m_objects == null) m_objects = new ArrayList<String>();
				if (!m_objects.contains(object)) m_objects.add(m_objectName.getValue());
				m_type = ITEM_OBJECT;
			}
			setAction(action);
			setProcess(process);
			setExternal(externalDisplay, externalURL);
			setShortcut(shortcutDisplay, shortcutURL);
			setScript(script);
			if (parent != null) {
				parent.addChild(this);
				// On suppose que les noeuds action/ext/process sont pointes sur un parent d'un type specifique
				if (m_type==ITEM_ACTION && parent.m_type==ITEM_OBJECT)
					m_objectName = StringIntern.get(parent.getObjectName()); // get object name from its parent
			}
		}
		
		private TreeView m_treeview = null;
		private StringIntern m_id;
		private StringIntern m_level;
		private int m_type;
			
		public String getId() { return StringIntern.getValue(m_id); }

		public int getType() { return m_type; }
		public String getLevel() { return StringIntern.getValue(m_level); }
		public TreeView getTreeView() { return m_treeview; }

		private boolean m_openByDefault = false;
		private boolean m_pagine = true;
		
		public boolean openByDefault() { return m_openByDefault; }
		public void setOpenByDefault(boolean open) { m_openByDefault = open; }
		public boolean getPagine() { return m_pagine; }
		public void setPagine(boolean pagine) { m_pagine = pagine; }

		private Action m_action = null;
		private StringIntern m_objectName = null;
		private StringIntern m_joinFieldName = null;
		private ObjectDB m_object = null;
		private ObjectField m_joinField = null;
		private ObjectField m_joinParentField = null;
		private int m_joinParentIndex = 0;
		private Processus m_process = null;

		private StringIntern m_externalDisplay = null;
		private StringIntern m_externalURL = null;
		private StringIntern m_shortcutDisplay = null;
		private StringIntern m_shortcutURL = null;
		private StringIntern m_script = null;
		
		/**
		 * Get the business object name if the node is an object node
		 * @return business object name
		 */
		public String getObjectName() { return StringIntern.getValue(m_objectName); }

		/**
		 * Get the business object if the node is an object node
		 * @return business object
		 */
		public ObjectDB getObject() {
			// Resolved lazily. The join field is set after the object because it needs both this
			// object and the parent's. An empty name leaves the object null, so resolution is
			// tried again on every call.
			if (m_object == null) {
				setObject(getObjectName());
				setJoinField(getJoinFieldName());
			}
			return m_object;
		}

		/**
		 * Set the business object if the node is an object node
		 * @param obj Object name
		 */
		public void setObject(String obj) {
			if (!Tool.isEmpty(obj)) {
				// Each call returns the object with filters cleared and on page 0.
				m_object = m_grant.getTreeviewObject(m_treeview.getName(), obj);
				m_object.resetFilters();
				m_object.setCurrentPage(0);
			}
		}
		
		/**
		 * Get field name which links the object to the parent if the node is an object node
		 * @return name
		 */
		public String getJoinFieldName() { return StringIntern.getValue(m_joinFieldName); }

		/**
		 * Get field instance which links the object to the parent if the node is an object node
		 * @return field instance
		 */
		public ObjectField getJoinField() {
			if (m_object == null) {
				setObject(getObjectName());
				setJoinField(getJoinFieldName());
			}
			return m_joinField;
		}
		
		/**
		 * Get field instance which links the parent to the object if the node is an object node.
		 * Used for N-N links declared in parent objects.
		 * @return field instance
		 */
		public ObjectField getJoinParentField() {
			if (m_object == null) {
				setObject(getObjectName());
				setJoinField(getJoinFieldName());
			}
			return m_joinParentField;
		}

		/**
		 * Get join parent field index. See getJoinParentField.
		 * @return field index
		 */
		public int getJoinParentIndex() {
			return m_joinParentIndex;
		}

		/**
		 * Set the field which links the object to the parent if the node is an object node
		 * @param field Field name
		 */
		public void setJoinField(String field) {
			// All three join values are cleared first, so a failed lookup leaves no stale join.
			m_joinField = null;
			m_joinParentField = null;
			m_joinParentIndex = 0;
			if (!Tool.isEmpty(field) && m_object!=null && m_parent!=null && m_parent.getObject()!=null) {
				m_joinField = m_object.getInput(field, false);
				// A field missing on this object is looked up on the parent instead, for links
				// declared on the parent.
				if (m_joinField==null) {
					// Listed per parent case
					m_joinParentField = m_parent.getObject().getInput(field);
					m_joinParentIndex = m_parent.getObject().getInputIndex(field);
				}
			}
		}

		/**
		 * Get node external link display if this node defines an external link
		 * @return display
		 */
		public String getExternalDisplay() { return StringIntern.getValue(m_externalDisplay); }

		/**
		 * Get node external link URL if this node defines an external link
		 * @return URL
		 */
		public String getExternalURL() { return StringIntern.getValue(m_externalURL); }

		/**
		 * Set node external link if this node defines an external link
		 * @param display Display
		 * @param url URL
		 */
		public void setExternal(String display, String url) {
			if (!Tool.isEmpty(display) && !Tool.isEmpty(url)) {
				m_type = ITEM_EXTERNAL;
				m_externalDisplay = StringIntern.get(display);
				m_externalURL = StringIntern.get(url);
			}
		}
		
		/**
		 * Compute and extract a external URL from the node URL with predefined context functions.
		 * @param obj ObjectCore
		 * @param contextParams Related object and id or other useful params
		 * @return Extracted URL
		 */
		public String extractURL(ObjectCore obj, String contextParams) {
			String url = StringIntern.getValue(getExternalURL());
			// URLs starting with "[EXPR:" are evaluated first. A non-string result or an
			// evaluation error yields an error URL instead of an exception.
			if (url.startsWith("[EXPR:")) {
				try {
					Object res = obj.evalExpression(url, 20);
					if (!(res instanceof String))
						throw new ScriptException("Evaluation is not returning a string");
					url = (String)res;
				} catch (ScriptException e) {
					AppLog.error(getClass(), "extractURL", "URL expression evaluation error", e, obj.getGrant());
					return HTMLTool.getErrorURL(e);
				}
			}
			return HTMLTool.extractURL(url, contextParams);
		}

		/**
		 * Get node shortcut link if this node defines a shortcut link
		 * @return shortcut
		 */
		public String getShortcutDisplay() { return StringIntern.getValue(m_shortcutDisplay); }

		/**
		 * Get node shortcut link URL if this node defines a shortcut link
		 * @return URL
		 */
		public String getShortcutURL() { return StringIntern.getValue(m_shortcutURL); }

		/**
		 * Set node shortcut link if this node defines a shortcut link
		 * @param display Display
		 * @param url URL
		 */
		public void setShortcut(String display, String url) {
			if (!Tool.isEmpty(display) && !Tool.isEmpty(url)) {
				m_type = ITEM_SHORTCUT;
				m_shortcutDisplay = StringIntern.get(display);
				m_shortcutURL = StringIntern.get(url);
			}
		}

		/**
		 * Get the action if this item is an action node
		 * @return action
		 */
		public Action getAction() { return m_action; }

		/**
		 * Set the action if this item is an action node
		 * @param action Action
		 */
		public void setAction(Action action) {
			if (action != null) {
				m_type = ITEM_ACTION;
				m_action = action;
			}
		}

		/**
		 * Get the process if this item is a process node
		 * @return process
		 */
		public Processus getProcess() { return m_process; }

		/**
		 * Set the process if this item is a process node
		 * @param process Process
		 */
		public void setProcess(Processus process) {
			if (process!=null) {
				m_type = ITEM_PROCESS;
				m_process = process;
			}
		}

		/**
		 * Get the script if this node defines a script
		 * @return script
		 */
		public String getScript() { return StringIntern.getValue(m_script); }

		/**
		 * Set the script if this node defines a script
		 * @param script Script
		 */
		public void setScript(String script) { if (!Tool.isEmpty(script)) m_script = StringIntern.get(script); }
		
		private TreeViewNode m_parent = null;
			
		/**
		 * Get node parent
		 * @return parent node
		 */
		public TreeViewNode getParent() { return m_parent; }
		/**
		 * Reset node parent
		 * @param parent parent node
		 */
		public void setParent(TreeViewNode parent) { m_parent = parent; }

		private ArrayList<TreeViewNode> m_child = null;
			
		/**
		 * Get the children
		 * @return children
		 */
		public List<TreeViewNode> getChildren() { return m_child; }
		/**
		 * Add a child node
		 * @param n child node
		 */
		public void addChild(TreeViewNode n) {
			if (n==null) return;
			if (m_child==null) m_child = new ArrayList<TreeViewNode>();
			m_child.add(n);
		}

		/**
		 * Clone whole childs existing on TreeView node of given object name
		 * @param tree The target tree from which the child's node will be cloned
		 * @param object The object name : used to identify in target tree
		 * @param field The field name set on the cloned nodes
		 */
		public void addChild(TreeView tree, String object, String field) {
			// When object is null, every top-level node of the source tree is cloned. The clones
			// then get the given object and field names.
			if (tree==null) return;
			TreeViewNode root = tree.getRoot();
			if (root == null || Tool.isEmpty(root.getChildren())) return;
			for (int i=0; i<root.getChildren().size();i++ ) {
				TreeViewNode node = root.getChildren().get(i);
				if (object==null || object.equals(node.getObjectName())) {
					TreeViewNode clone = new TreeViewNode(node, getTreeView(), this);
					clone.m_objectName = StringIntern.get(object);
					clone.m_joinFieldName = StringIntern.get(field);
				}
			}			
		}
		
		/**
		 * Search a node
		 * @param id Node id
		 * @return found node
		 */
		public TreeViewNode search(String id) {
			// A null id returns the tree's root, not this node.
			if (id==null) return m_root;
			if (id.equals(getId())) return this;
			if (m_child != null) {
				for (int i=0; i<m_child.size(); i++) {
					TreeViewNode node = m_child.get(i).search(id);
					if (node!=null) return node;
				}
			}
			return null;
		}
		
		/**
		 * Search a node on a level
		 * @param level Level
		 * @return found node
		 */
		public TreeViewNode searchLevel(String level) {
			if (level==null) return m_root;
			if (level.equals(getLevel())) return this;
			for (int i=0; m_child!=null && i<m_child.size(); i++) {
				TreeViewNode found = m_child.get(i).searchLevel(level);
				if (found != null) return found;
			}
			return null;
		}

		/**
		 * Remove a node from its ID
		 * @param id Node id
		 */
		public void removeId(String id) {
			// The root has no parent, so it is never removed; a matching id on it just continues
			// into its children.
			if (id==null) return;
			if (id.equals(getId()) && m_parent!=null)
				m_parent.m_child.remove(this);
			else {
				for (int i=0; m_child!=null && i<m_child.size(); i++)
					m_child.get(i).removeId(id);
			}
		}

		/**
		 * Find displayed object and row ID hierarchy for given object and row ID
		 * @param obj Object name
		 * @param id Row ID
		 * @return list of pairs of object name/row ID from root to leaf
		 */
		public List<String[]> findHierarchy(String obj, String id) {
			// Walks up from the matching node to the root object, prepending each parent pair so
			// the list runs root to leaf. If a parent id cannot be found, the list is cleared and
			// returned empty. The caller loop then treats that as not found and tries the next
			// child.
			if (getType()==ITEM_OBJECT && getObject()!=null && getObject().getName().equals(obj)) {
				List<String[]> hierarchy = new ArrayList<String[]>();
				hierarchy.add(new String[] { obj, id });

				TreeViewNode child = this, parent = m_parent;
				while(parent != null && parent.getObject()!=null) { // Scan up to root object
					String parentId = null;

					if (child.getJoinField()!=null) { // Modele parent => children
						// Get parent record ID through relationship field
						ObjectDB childObj = child.getObject();
						// Filters and list-tree mode are reset so state from earlier uses of the
						// shared object does not affect the select.
						childObj.resetFilters(); childObj.setListTree(false);
						if (childObj.select(id))
							parentId = child.getJoinField().getValue();
					} else { // Modele children => parent
						// Search for parent object rows that reference the current one
						ObjectDB parentObj = parent.getObject();
						parentObj.resetFilters(); parentObj.setListTree(false);
						// Finds parent rows whose join parent field holds the current child id.
						child.getJoinParentField().setFilter(id);
						List<String[]> results = parentObj.search();
						if (!results.isEmpty())
							parentId = results.get(0)[0]; // Arbitrary first row
					}
					
					if (Tool.isEmpty(parentId)) {
						// No hierarchy
						parent = null; hierarchy.clear();
					} else {
						// One level up
						hierarchy.add(0, new String[] { parent.getObject().getName(), parentId });
						child = parent;
						parent = child.m_parent;
						id = parentId;
					}
				}
				
				return hierarchy;
			} else {
				for (int i=0; m_child!=null && i<m_child.size(); i++) {
					List<String[]> h = m_child.get(i).findHierarchy(obj, id); 
					if (!Tool.isEmpty(h)) return h;
				}
			}

			return null; // Nothing found
		}
		
		@Override
		public String toString() {
			return toStringRec(this, "");
		}

		private String toStringRec(TreeViewNode node, String indent) {
			StringBuilder t = new StringBuilder();
			t.append(indent).append("-----------------\n");
			t.append(indent).append("NODE: id="+node.m_id+" level="+node.m_level+" open="+node.m_openByDefault+" pagine="+node.m_pagine);
			if (node.m_object != null) t.append(" object="+node.m_object.getName());
			if (node.m_joinField != null) t.append(" join="+node.m_joinField.getInput());
			if (node.m_action != null) t.append(" action="+node.m_action.getName());
			if (!Tool.isEmpty(node.m_externalDisplay)) t.append(" external="+node.m_externalDisplay);
			if (!Tool.isEmpty(node.m_shortcutDisplay)) t.append(" shortcut="+node.m_shortcutDisplay);
			if (node.m_process != null) t.append(" process="+node.m_process.getName());
			t.append("\n");
			indent += "  ";
			for (int i=0; node.m_child!=null && i<node.m_child.size(); i++)
				t.append(toStringRec(node.m_child.get(i), indent));
			return t.toString();
		}
	}

	/**
	 * Remove a node from its ID
	 * @param id Node id
	 */
	public void removeId(String id) {
		if (m_root!=null) m_root.removeId(id);
	}
	
	/**
	 * Search a node on a level
	 * @param level Level
	 * @return found node
	 */
	public TreeViewNode searchLevel(String level) {
		if (m_root!=null) return m_root.searchLevel(level);
		return null;
	}
	
	/**
	 * Get object root node
	 * @param obj Object name
	 * @return Object root node
	 */
	public TreeViewNode getRootObject(String obj) {
		if (m_root!=null) {
			List<TreeViewNode> children = m_root.getChildren();
			for (int i=0; children!=null && i<children.size(); i++) {
				TreeViewNode child = children.get(i);
				// A null object name matches the first object node
				if ((obj==null && child.getObject()!=null) || (obj!=null && obj.equals(child.getObjectName()))) return child;
			}
		}
		return null;
	}

	/**
	 * Get the first node of the given object in this tree (case several same object node )
	 * @param obj Object name
	 * @return First object node
	 */
	public TreeViewNode getTreeObject(String obj) {
		return getTreeObject(obj,m_root);
	}
	
	/**
	 * Get the first node of the given object in this branch of the tree (case several same object node )
	 * @param obj Object name
	 * @param root a node of the tree from which going search in its children
	 * @return First object node found
	 */
	public TreeViewNode getTreeObject(String obj, TreeViewNode root) {
		// obj must be non-null. Direct children are checked before any descent, then each child's
		// branch is searched in order.
		if (root!=null) {
			List<TreeViewNode> children = root.getChildren();
			for (int i=0; children!=null && i<children.size(); i++) {
				TreeViewNode child = children.get(i);
				if (obj.equals(child.getObjectName())) return child;
			}
			// No node found directly, go in depth 
			for (int i=0; children!=null && i<children.size(); i++) {
				TreeViewNode child = children.get(i);				
				TreeViewNode sub = getTreeObject(obj,child); // child, and not root
				if (sub!=null) return sub;
			}
		}
		return null;
	}

	/**
	 * Get user menu
	 * @param grant Grant
	 * @return user menu as a JSON array string of treeview name, object name and row id items
	 */
	public static String getUserMenu(Grant grant) {
		String menu = grant.getParameter("MENU_TREEVIEW");
		// An empty or "empty" parameter is read as an empty menu.
		if (Tool.isEmpty(menu) || "empty".equals(menu)) menu = "[]";
		return menu;
	}
	
	/**
	 * Add item to user menu
	 * @param object starting object name
	 * @param id starting object row
	 */
	public void addUserMenu(String object, String id) {
		String menu = m_grant.getParameter("MENU_TREEVIEW");
		if (Tool.isEmpty(menu) || "empty".equals(menu)) menu = "[]";
		JSONArray items = new JSONArray(menu);
		// Research if already exists
		boolean found = false;
		for (int i=0; !found && i<items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			String tv = item.optString("treeview","");
			String obj = item.optString("object","");
			String rowid = item.optString("rowid","");
			// An entry is a duplicate only when tree name, object and row id all match.
			found = tv.equals(getName()) && obj.equals(object) && rowid.equals(id);
		}
		if (found) return; // already added
		JSONObject item = new JSONObject();
		item.put("treeview", getName());
		item.put("object", object);
		item.put("rowid", id);
		// The new item goes first, with existing items kept after it in their order.
		JSONArray newMenu = new JSONArray();
		newMenu.put(item);
		for (int i=0; i<items.length(); i++) newMenu.put(items.get(i)); // Complex as JSONArray append adds at the end
		m_grant.setUserSystemParam(m_grant.getLogin(), "MENU_TREEVIEW", newMenu.toString(), false);
	}

	/**
	 * Delete item from user menu
	 * @param object starting object name
	 * @param id starting object row
	 */
	public void delUserMenu(String object, String id) {
		String menu = m_grant.getParameter("MENU_TREEVIEW");
		if (Tool.isEmpty(menu) || "empty".equals(menu)) menu = "[]";
		JSONArray kept = new JSONArray();
		JSONArray items = new JSONArray(menu);
		for (int i=0; i<items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			String tv = item.optString("treeview","");
			String obj = item.optString("object","");
			String rowid = item.optString("rowid","");
			// Every matching entry is removed, not just the first.
			if (!tv.equals(getName()) || !obj.equals(object) || !rowid.equals(id)) kept.put(items.get(i)); // Keep object if different
		}
		m_grant.setUserSystemParam(m_grant.getLogin(), "MENU_TREEVIEW", kept.toString(), false);
	}

	/**
	 * Get treeview as JSON
	 * @return JSON
	 */
	public String toJSON() {
		StringBuilder json = new StringBuilder();
		json.append("{").append(JSONTool.jsonStringDeclaration("id", getId()));
		json.append(",").append(JSONTool.jsonStringDeclaration("name", getName()));
		json.append(",").append(JSONTool.jsonDeclaration("mode", getMode()));
		json.append(",").append(JSONTool.jsonStringDeclaration("label", getDisplay()));
		StringBuilder tree = new StringBuilder();
		toJSON(getRoot(), tree);
		json.append(",\"root\":").append(tree);
		json.append("}");
		return json.toString();
	}

	/**
	 * Get treeview node as JSON
	 * @param node TreeView node
	 * @param json JSON builder
	 */
	private void toJSON(TreeViewNode node, StringBuilder json) {
		json.append("{").append(JSONTool.jsonDeclaration("type", node.getType()));
		json.append(",").append(JSONTool.jsonDeclaration("open", node.openByDefault()));
		// The object block and the children array are written only when present, so the output
		// omits those keys instead of using nulls.
		if (node.getObjectName()!=null) {
			json.append(",").append("\"object\":").append("{")
				.append(JSONTool.jsonStringDeclaration("name", node.getObjectName()));
			String field = StringIntern.getValue(node.m_joinFieldName);
			if (!Tool.isEmpty(field))
				json.append(",").append(JSONTool.jsonStringDeclaration("field", field));
			json.append(",").append(JSONTool.jsonDeclaration("pagine", node.getPagine()));
			json.append("}");
		}
		List<TreeViewNode> c = node.getChildren();
		if (c != null) {
			json.append(",\"children\":[");
			boolean comma = false;
			for (TreeViewNode child : c) {
				if (comma) json.append(",");
				else comma = true;
				toJSON(child, json);
			}
			json.append("]");
		}
		json.append("}");
	}
	
	/**
	 * JSON paging
	 * @param parent Parent object name
	 * @param rowId Parent row id
	 * @param child Child object name
	 * @param page Requested page
	 * @return JSON page
	 */
	public synchronized String jsonPage(String parent, String rowId, String child, int page) {
		// Returns "{}" when an argument is missing, the child node is not found, or its parent
		// node is not the named parent object.
		if (parent == null || rowId == null || child == null) return "{}";

		TreeViewNode node = getTreeObject(child, m_root);
		if (node == null) return "{}";
		
		ObjectDB obj = node.getObject();
		ObjectDB par = node.getParent().getObject();
		if (par == null || !parent.equals(par.getName())) return "{}";
		
		long count = 0;
		rec_json = new StringBuilder("[");
		par.resetFilters();
		if (par.select(rowId)) {
			synchronized (obj) {
				count = searchObjectChildren(obj, par, node, page);
				List<String[]> rows = obj.getCurrentList();
				for (int i = 0; i < rows.size(); i++) {
					// Each row is rendered from depth 0 with a limit of 1, so its links are listed
					// one level deep.
					rec_depth = 1;
					if (i > 0) rec_json.append(",");
					toJSON(node, rows.get(i), 0);
				}
			}
		}
		String list = rec_json.append("]").toString();
		rec_json = null;
		return "{\"count\":" + count + ",\"page\":" + obj.getCurrentPage() + ",\"maxpage\":" + obj.getMaxPage() + ",\"list\":" + list + "}";
	}
	
	public String toJSON(ObjectDB object, Parameters.InlineParam inlines, boolean metadata, TreeViewNode node, int depth) {
		if (object == null) return "{}";
		if (node == null) node = getTreeObject(object.getName());
		return toJSON(node, object, inlines, metadata, depth);
	}
	
	/**
	 * Synchronized because the recursion shares rec_json, rec_inlines, rec_metadata and rec_depth
	 * as instance state. Concurrent calls would mix their output.
	 */
	public synchronized String toJSON(TreeViewNode node, ObjectDB obj, Parameters.InlineParam inlines, boolean metadata, int depth) {
		if (node == null) return "{}";

		rec_json = new StringBuilder();
		rec_inlines = inlines;
		rec_metadata = metadata;
		// Dynamic trees ignore the requested depth and expand one level, since their children are
		// generated while walking. A negative depth means no limit (see the depth test below).
		rec_depth = isDynamic() ? 1 : depth;

		toJSON(node, obj.getValues(), 0);
		
		String ret = rec_json.toString();
		rec_json = null;
		return ret;
	}
	
	private void toJSON(TreeViewNode node, String[] values, int depth) {
		if (node == null) return;
		
		ObjectDB parent = node.getObject();
		if (parent == null) return;

		// setValues changes the shared object's state. The lock keeps other users of this instance
		// from interleaving until the JSON for this row is written.
		synchronized (parent) {

			parent.setValues(values);
			parent.setListTree(false);
			String rid = parent.getRowIdField().getName();
			
			rec_json.append("{").append(JSONTool.jsonStringDeclaration("object", parent.getName()));
			rec_json.append(",").append(JSONTool.jsonStringDeclaration("action", "get"));
			rec_json.append(",").append(JSONTool.jsonStringDeclaration("row_id", parent.getRowId()));
			rec_json.append(",\"item\":").append(parent.toJSON(rec_inlines));

			if (rec_metadata) {
				rec_json.append(",").append(JSONTool.jsonStringDeclaration("userkey", parent.getUserKeyLabel(null)));
				if (!"row_id".equals(rid))
					rec_json.append(",").append(JSONTool.jsonStringDeclaration("rid", rid));
			}

			List<TreeViewNode> children = node.getChildren();

			// Dynamic navigation
			if (isDynamic() && children == null) {
				// One counter runs across actions, links and foreign keys, so keys and levels stay
				// unique within the node. It also advances for skipped items, so gaps are
				// possible: level "0" with the fourth candidate gives "0-3".
				int index = 0;
				int mode = getMode();
				
				// Treeview items based on parent object authorized actions
				if (mode == MODE_AUTO_FULL) {
					List<Action> actions = m_grant.getActions(parent.getName());
					for (int i = 0; actions != null && i < actions.size(); i++) {
						Action action = actions.get(i);
						if (action.isFormVisible() && action.isEnabled() && !Tool.isEmpty(action.getURL())) {
							String key = parent.getName() + ":" + action.getName() + ":" + index;
							String level = node.getLevel() + "-" + index;
							new TreeViewNode(TreeView.this, node, key, level, false, false, parent.getName(), null, null, null, null, null, action, null, null);
						}
						index++;
					}
				}
	
				// Treeview items based on parent object links (N-N)
				List<Link> links = parent.getLinks();
				for (int i = 0; links != null && i < links.size(); i++) {
					Link link = links.get(i);
	
					if (m_grant.accessObject(link.getObjectName()) && parent.canReference(link.getObjectName(), link.getFieldName())) {
						String key = link.getObjectName() + ":" + link.getFieldName() + ":" + index;
						String level = node.getLevel() + "-" + index;
						new TreeViewNode(TreeView.this, node, key, level, false, true, link.getObjectName(), link.getFieldName(), null, null, null, null, null, null, null);
					}
					index++;
				}
				
	
				// Treeview items based on parent object foreign keys (1-N)
				if (mode == MODE_AUTO_FULL) {
					// Starts at 1 so field 0 is never offered as a foreign-key child.
					for (int i = 1;;i++) { // Bypass PK
						if (i >= parent.getFields().size()) break;
						ObjectField f = parent.getField(i);
						if (f.isForeignKey() && m_grant.accessObject(f.getRefObjectName())) {						
							String key = f.getRefObjectName() + ":" + f.getName() + ":" + index;
							String level = node.getLevel() + "-" + index;
							new TreeViewNode(TreeView.this, node, key, level, false, true, f.getRefObjectName(), f.getName(), null, null, null, null, null, null, null);
						}
						index++;
					}
				}
	
				children = node.getChildren();
			}

			// Counts the children shown for this row; disabled actions are left out, matching what
			// the links loop emits.
			long count = 0;
			if (!Tool.isEmpty(children)) {
				for (TreeViewNode child : children) {
					Action action = child.getAction();
					// Skip if action is not enabled (UI action)
					if (action != null && !parent.isActionEnable(values, action.getName())) continue;
					count++;
				}
			}
			rec_json.append(",").append(JSONTool.jsonDeclaration("count", count));

			// depth starts at 0 on the first node. With rec_depth 1, only that node's links and
			// their rows are listed, not the rows' own links.
			if (!Tool.isEmpty(children) && (rec_depth<0 || depth<rec_depth)) {
				rec_json.append(",\"links\":[");
	
				boolean comma = false;
	
				for (TreeViewNode child : children) {
					Processus pcs = child.getProcess();
					Action action = child.getAction();
					String extURL = child.getExternalURL();
					String shcURL = child.getShortcutURL();
					String script = child.getScript();
	
					// Process, action, external, shortcut and script items are emitted only with
					// metadata, in that order of precedence, one entry per child.
					if (rec_metadata) {
						if (pcs != null) {
							if (comma)
								rec_json.append(",");
							else
								comma = true;
							rec_json.append("{").append(JSONTool.jsonStringDeclaration("process", pcs.getName()));
							rec_json.append(",").append(JSONTool.jsonStringDeclaration("label", pcs.getDisplay()));
							rec_json.append("}");
						} else if (action != null && parent.isActionEnable(values, action.getName())) {
							if (comma)
								rec_json.append(",");
							else
								comma = true;
							rec_json.append("{").append(JSONTool.jsonStringDeclaration("action", action.getName()));
							rec_json.append(",").append(JSONTool.jsonStringDeclaration("label", action.getLabel(m_grant.getLang())));
							rec_json.append(",").append(JSONTool.jsonDeclaration("meta", JSONTool.actionToJson(parent, action, values, false, 5)));
							rec_json.append("}");
						} else if (extURL != null) {
							// Assumes values[0] holds the row id. For example, object "A" with row
							// 12 gives context "object=A&row_id=12".
							String url = child.extractURL(parent, "object=" + parent.getName() + "&" + "row_id=" + values[0]); // Context parameters of the URL
							if (comma)
								rec_json.append(",");
							else
								comma = true;
							rec_json.append("{").append(JSONTool.jsonStringDeclaration("exturl", url));
							rec_json.append(",").append(JSONTool.jsonStringDeclaration("label", child.getExternalDisplay()));
							rec_json.append("}");
						} else if (shcURL != null) {
							if (comma)
								rec_json.append(",");
							else
								comma = true;
							rec_json.append("{").append(JSONTool.jsonStringDeclaration("shortcut", shcURL));
							rec_json.append(",").append(JSONTool.jsonStringDeclaration("label", child.getShortcutDisplay()));
							rec_json.append("}");
						} else if (script != null) {
							if (comma)
								rec_json.append(",");
							else
								comma = true;
							rec_json.append("{").append(JSONTool.jsonStringDeclaration("script", script));
							rec_json.append(",").append(JSONTool.jsonStringDeclaration("label", parent.getGrant().T("ACTION")));
							rec_json.append("}");
						}
					}
	
					// Non-object children never produce an object list, with or without metadata.
					if (pcs != null || action != null || extURL != null || shcURL != null || script != null)
						continue; // Already done above
	
					ObjectDB obj = child.getObject();
	
					// Object children whose join field and join parent field both failed to
					// resolve are left out silently.
					if (obj != null && (child.getJoinField() != null || child.getJoinParentField() != null)) { 
						if (comma)
							rec_json.append(",");
						else
							comma = true;
	
						synchronized (obj) {
							// Reuses count for this child list's size; the node's own count has
							// already been written.
							count = searchObjectChildren(obj, parent, child, 0);
							
							rec_json.append("{").append(JSONTool.jsonStringDeclaration("object", obj.getName()));
							rec_json.append(",").append(JSONTool.jsonDeclaration("count", count));
	
							if (child.getPagine()) {
								rec_json.append(",").append(JSONTool.jsonDeclaration("page", obj.getCurrentPage()));
								rec_json.append(",").append(JSONTool.jsonDeclaration("maxpage", obj.getMaxPage()));
							}
							
							if (rec_metadata) {
								String icon = obj.getIconCode();
								ObjectField fld = child.getJoinField();
								// The label comes from the parent's link for this field when one
								// exists, otherwise from the object.
								Link link = fld != null ? parent.getLink(obj.getName(), fld.getName()) : null;
								rec_json.append(",").append(JSONTool.jsonStringDeclaration("label", link != null ? link.getDisplay() : obj.getDisplay()));
								rec_json.append(",").append(JSONTool.jsonStringDeclaration("icon", Tool.isEmpty(icon) ? "object" : icon));
								rec_json.append(",").append(JSONTool.jsonStringDeclaration("field", fld != null ? fld.getName() : ""));
								rec_json.append(",").append(JSONTool.jsonDeclaration("filters", JSONTool.filtersToJson(obj, false, true)));
							}
	
							rec_json.append(",\"list\":[");
	
							if (count > 0) {
								List<String[]> rows = obj.getCurrentList();
								for (int j = 0; j < rows.size(); j++) {
									if (j > 0) rec_json.append(",");
									toJSON(child, rows.get(j), depth + 1);
								}
							}
	
							rec_json.append("]");
							rec_json.append("}");
						}
					}
				}
	
				rec_json.append("]");
			}
							
			rec_json.append("}");
		}
	}
	
	/**
	 * Two join models. Without a join field, the child row id is filtered on the value the parent
	 * row holds in its join parent field (listed per parent). Otherwise the child's foreign key is
	 * filtered on the parent row id. An empty value becomes an "is null" filter.
	 */
	private long searchObjectChildren(ObjectDB obj, ObjectDB parent, TreeViewNode child, int page) {
		obj.resetFilters();
		obj.setListTree(false);		
		// Expects either the join field or the join parent field to be resolved.
		if (child.getJoinField()==null) {
			String filter = child.getJoinParentField().getValue();
			if (Tool.isEmpty(filter)) filter = "is null";
			obj.getRowIdField().setFilter(filter);
		} else {
			String filter = parent.getRowId();
			ObjectField fk = child.getJoinField();
			if (Tool.isEmpty(filter))
				fk.setFilter("is null"); 
			else
				if(fk.getType() == ObjectField.TYPE_OBJECT) fk.setFilter(parent.getName()+":"+filter);
				else fk.setFilter(filter);
			obj.storeParentContext(parent, child.getJoinField().getName(), parent.getValues());
		}
		// Getting count now sets maximum page number
		long count = obj.getCount();
		// Non-paged children always read from page 0.
		obj.setCurrentPage(child.getPagine() ? page : 0);
		// Now we can search
		obj.search(child.getPagine());
		return count;
	}
	
	/**
	 * Import from JSON notation
	 * @param json JSON
	 * @param obj Optional root object
	 * @return Import or error log
	 */
	public synchronized String importJSON(JSONObject json, ObjectDB obj) {
		// The import context (_xml, _log) lives only for this call and is cleared in finally. Any
		// exception is returned as the log text instead of being thrown.
		if (json == null) return "";
		
		String log = "";
		
		// Init import data
		try {
			StringWriter logWriter = new StringWriter();
			_log = new PrintWriter(logWriter);
			_xml = new FlowXML();
			// The same ids map is passed to every object import of this call.
			Map<String, String> ids = new HashMap<String, String>();
			String dir = m_grant.getImportDir();
		
			// Do parse
			TreeViewNode root = getRootObject(obj != null ? obj.getName() : null);
			parseJSON(root, json);
		
			// Do import
			for (int i = 0; i < _xml.getSize(); i++) {
				ObjectXML xmlObj = _xml.getObject(i);
				Interface.importObject(m_grant, xmlObj, ids, _log, null, dir);
				// The first queued record is the root one, so the caller's object is reselected on
				// the row id the import left on the batch instance.
				if (obj != null && i == 0) {
					String rootId = m_grant.getBatchObject(obj.getName()).getRowId();
					if (!Tool.isEmpty(rootId)) obj.select(rootId);
				}
			}
			
			_log.close();
			log = logWriter.toString();
		} catch (Exception e) {
			log = "Import TreeView error: " + e.getMessage();
		} finally {
			// Clean import data
			_xml = null;
			_log = null;
		}
		
		return log;
	} 
	
	/**
	 * Order matters here. Children without a join field are parsed before this node's own record
	 * is queued. The record is queued just before the first child that has a join field, or at the
	 * end if there is none. So the record lands after rows it points to and before rows that point
	 * to it.
	 */
	private void parseJSON(TreeViewNode node, JSONObject object) {
		if (node == null || object == null) return;

		String name = object.optString("object");
		if (Tool.isEmpty(name)) {
			_log.println("No object specified");
			return;
		}
		// The JSON object name must match the node it is parsed against, otherwise this branch is
		// skipped and logged.
		if (!name.equals(node.getObjectName())) {
			_log.println("Wrong object specified: " + name);
			return;
		}
		ObjectXML oxml = null;
		JSONObject item = object.optJSONObject("item");
		JSONObject olditem = object.optJSONObject("olditem");
		String action = object.optString("action");
		if (Tool.isEmpty(action)) action = "get";
		// The action defaults to "get", which builds no record; only nested links are walked.
		if (item != null && !"get".equals(action)) {
			oxml = new ObjectXML(name, action);
			oxml.addData(JSONTool.JsonToXML(item, olditem, node.getObject()));
			// Inserts apply only when the row is absent; updates and deletes only when it already
			// exists.
			if ("insert".equals(action))
				oxml.setIfExists("not exists");
			else if ("update".equals(action))
				oxml.setIfExists("exists");
			else if ("delete".equals(action))
				oxml.setIfExists("exists");
		}

		JSONArray links = object.optJSONArray("links");
		if (links != null && links.length() > 0) {
			List<TreeViewNode> children = node.getChildren();
			for (int i = 0; children != null && i < children.size(); i++) {
				TreeViewNode child = children.get(i);
				if (child.getJoinField() == null) {
					ObjectDB obj = child.getObject();
					if (obj != null) {
						JSONArray list = null;
						// Only the first links entry whose object matches is used; later entries
						// for the same object are ignored.
						for (int j = 0; list == null && j < links.length(); j++) {
							JSONObject link = links.optJSONObject(j);
							if (link != null && obj.getName().equals(link.optString("object")))
								list = link.optJSONArray("list");
						}
						for (int j = 0; list != null && j < list.length(); j++)
							parseJSON(child, list.optJSONObject(j));
					}
				}
			}
			for (int i = 0; children != null && i < children.size(); i++) {
				TreeViewNode child = children.get(i);
				if (child.getJoinField() != null) {
					ObjectDB obj = child.getObject();
					if (obj != null) {
						if (oxml != null) {
							_xml.addObject(oxml);
							// Cleared so the record is queued once, however many join-field
							// children follow.
							oxml = null;
						}
						JSONArray list = null;
						for (int j = 0; list == null && j < links.length(); j++) {
							JSONObject link = links.optJSONObject(j);
							if (link != null && obj.getName().equals(link.optString("object")))
								list = link.optJSONArray("list");
						}
						for (int j = 0; list != null && j < list.length(); j++) {
							parseJSON(child, list.optJSONObject(j));
						}
					}
				}
			}
		}
		
		// Covers nodes with no join-field child, or no links at all.
		if (oxml != null) _xml.addObject(oxml);
	}

	@Override
	public String toString() {
		return "TREEVIEW: id="+getId()+", name="+getName()+", mode="+getMode();
	}
}
