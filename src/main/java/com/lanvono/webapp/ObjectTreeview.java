/*
 * Keeps a per-name cache of navigation trees, each a nested Item structure built from a TreeView
 * definition from the Grant and filled with database rows. display() writes the HTML and script
 * that create the client-side tree. load() then builds and opens the root Item for a name. Later
 * calls (open, refresh, close, paging, searchText, toJSON) fetch that root, find the target item
 * by its path string and act on it while holding the root's lock. init() must run first, since it
 * sets the grant and creates the cache map.
 */
package com.lanvono.webapp;

import com.lanvono.util.Action;
import com.lanvono.util.AppLog;
import com.lanvono.util.Grant;
import com.lanvono.util.Link;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.Tool;
import com.lanvono.util.TreeView;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.util.tools.IndexCore;
import com.lanvono.util.tools.SearchItem;
import com.lanvono.webapp.tools.JSONServletTool;
import com.lanvono.webapp.tools.ServletParameters;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * TreeView on Object
 */
public class ObjectTreeview implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Grant */
	private Grant m_grant;

	/** Get grant */
	public Grant getGrant() { return m_grant; }

	/** Cache */
	private HashMap<String, Item> m_trees = null;

	/** Init */
	public void init(Grant g) {
		// Setting the grant also replaces the cache, so trees built under an earlier grant are no
		// longer returned by name.
		m_grant = g;
		clearCache();
	}

	/** Reset */
	public void clearCache() {
		// A new map is assigned rather than the old one cleared, so a root Item already fetched by
		// a running call stays usable until that call ends.
		m_trees = new HashMap<String, Item>();
	}

	/**
	 * Get HTML
	 * @param params Parameters
	 * @return HTML
	 */
	public String display(ServletParameters params) {
		StringBuilder html = new StringBuilder();
		String name = params.getParameter("name");
		// An unknown name gets a null TreeView, which is logged, and an empty string is returned.
		TreeView tv = m_grant.getTreeView(name);
		if (tv != null) {
			// The search box is written only for a non-dynamic tree when USE_SEARCH_INDEX, which
			// defaults to "0", is not judged false by Tool.isFalse.
			String searchIndex = m_grant.getParameter("USE_SEARCH_INDEX", "0");
			if (!tv.isDynamic() && !Tool.isFalse(searchIndex)) {
				// All search elements share the id prefix tvs_<name>: _t wraps the icon, the bare
				// id is the hidden search div, and _i is its input. Clicking the icon hides the
				// icon and slides the input into view.
				String js = "$('#tvs_" + name + "_t').hide(); $('#tvs_" + name + "').slideDown(200); $('#tvs_" + name + "_i').focus();";
				html.append("<div class=\"tvsicon\" id=\"tvs_" + name + "_t\">");
				html.append("<img id=\"tvs_" + name + "_b\" class=\"button icon\" src=\"" + HTMLTool.getIconURL(m_grant, "searchby") + "\" title=\"" + m_grant.T("SEARCH") + "\" onclick=\"" + js + "\">");
				html.append("</div>");
				html.append("<div class=\"tvsearch\" id=\"tvs_" + name + "\">");
				html.append("<input id=\"tvs_" + name + "_i\" type=\"text\" size=\"15\" placeholder=\"" + m_grant.T("SEARCH") + "\">");
				// The second button restores the icon and passes the input text to the client
				// object tv_<name>, which must be the same name that the script block created.
				js = "$('#tvs_" + name + "_t').show(); $('#tvs_" + name + "').hide(); Lanvono.TreeView.tv_" + name + ".search($('#tvs_" + name + "_i').val());";
				html.append("<img id=\"tvs_" + name + "_i_b\" class=\"button icon\" src=\"" + HTMLTool.getIconURL(m_grant, "searchby") + "\" title=\"" + m_grant.T("SEARCH") + "\" onclick=\"" + js + "\">");
				html.append("</div>");
			}
			// The empty tvc_<name> container is filled by the client-side tree created on the next
			// line.
			html.append("<div class=\"treeview\" id=\"tvc_" + name + "\"></div>");
			html.append(HTMLTool.jsBlock("Lanvono.TreeView.tv_" + name + " = new Lanvono.TreeView('" + name + "');"));
		} else
			AppLog.error(getClass(), "display", "Unknown treeview: " + name, null, null);
		return html.toString();
	}

	/**
	 * Treeview item
	 */
	public class Item {
		/** Type */
		private int m_type;

		/** Path */
		private String m_path;

		/** Values */
		private String[] m_values;

		/** Open */
		private boolean m_open;

		/** Count */
		private long m_count;

		/** Treeview */
		private TreeView m_treeview;

		/** Node */
		private TreeView.TreeViewNode m_node;

		/** Parent */
		private Item m_parent;

		/** Children */
		private List<Item> m_items;

		/** Page */
		private int m_page;

		/** Max page */
		private int m_maxPage;

		/**
		 * New Item
		 * @param node Node
		 * @param type Type
		 * @param values Values
		 * @param parent Parent
		 */
		public Item(TreeView.TreeViewNode node, int type, String[] values, Item parent) {
			// All fields are reset first, then set from the arguments. Attaching to the parent
			// comes before generate() because addChild assigns the path.
			m_path = null;
			m_values = null;
			m_open = false;
			m_count = 0;
			m_treeview = null;
			m_node = null;
			m_parent = null;
			m_items = null;
			m_page = 0;
			m_maxPage = 0;
			m_node = node;
			m_treeview = node.getTreeView();
			m_type = type;
			m_parent = parent;
			m_values = values;
			// addChild returns false when the parent already holds an equivalent child. This item
			// then keeps a null path, although m_parent still points to the parent.
			if (parent != null)
				parent.addChild(this);
			// Running generate() in the constructor means a dynamic row already has its child
			// nodes when open() later reads m_node.getChildren().
			generate();
		}

		/** Generate children if dynamic treeview */
		public void generate() {
			// Generation happens only for row items of a dynamic tree whose node has no children
			// yet and that carry an object and row values.
			if (m_treeview.isDynamic() && (m_type==TreeView.ITEM_ROWLEAF || m_type==TreeView.ITEM_ROWTREE) && Tool.isEmpty(m_node.getChildren()) && m_node.getObject()!=null && m_values!=null) {
				ObjectDB obj = m_node.getObject();
				boolean foundChild = false;
				// One index runs through all three loops and advances for every candidate, even a
				// skipped one. With two actions and one link, the link always gets index 2, so
				// keys and levels stay distinct.
				int index = 0;
				int mode = m_treeview.getMode();
				// Mode 1 offers the object's visible, enabled actions that have a URL, plus its
				// foreign-key fields. Other modes offer only the links.
				if (mode==1) {
					List<Action> actions = m_grant.getActions(obj.getName()); // Use m_grant and not obj.grant
					for (int i=0; actions!=null && i<actions.size(); i++) {
						Action action = actions.get(i);
						if (action.isFormVisible() && action.isEnabled() && !Tool.isEmpty(action.getURL())) {
							foundChild = true;
							// Keys read object:action:index, and levels extend the node's level. A
							// node at level "0-1" with index 3 gets level "0-1-3".
							String key = obj.getName() + ":" + action.getName() + ":" + index;
							String level = m_node.getLevel() + "-" + index;
							m_treeview.new TreeViewNode(m_treeview, m_node, key, level, false, false, obj.getName(), null, null, null, null, null, action, null, null);
						}
						index++;
					}
				}
				List<Link> links = obj.getLinks();
				for (int i=0; links!=null && i<links.size(); i++) {
					Link link = links.get(i);
					if (m_grant.accessObject(link.getObjectName()) && obj.canReference(link.getObjectName(), link.getFieldName())) {
						foundChild = true;
						String key = link.getObjectName() + ":" + link.getFieldName() + ":" + index;
						String level = m_node.getLevel() + "-" + index;
						m_treeview.new TreeViewNode(m_treeview, m_node, key, level, false, true, link.getObjectName(), link.getFieldName(), null, null, null, null, null, null, null);
					}
					index++;
				}
				if (mode==1) {
					// The loop starts at field index 1, so field 0 is never offered as a
					// foreign-key child.
					for (int i=1; i<obj.getFields().size(); i++) {
						ObjectField f = obj.getField(i);
						if (f.isForeignKey() && m_grant.accessObject(f.getRefObjectName())) {
							foundChild = true;
							String key = f.getRefObjectName() + ":" + f.getName() + ":" + index;
							String level = m_node.getLevel() + "-" + index;
							m_treeview.new TreeViewNode(m_treeview, m_node, key, level, false, true, f.getRefObjectName(), f.getName(), null, null, null, null, null, null, null);
						}
						index++;
					}
				}
				// The row is re-labelled as a tree when any child node was generated, and as a
				// leaf otherwise.
				m_type = (foundChild ? TreeView.ITEM_ROWTREE : TreeView.ITEM_ROWLEAF);
			}
		}

		/**
		 * Add a child node
		 * @param item New item
		 * @return true if added false if already there
		 */
		public boolean addChild(Item item) {
			if (m_items == null)
				m_items = new ArrayList<Item>();
			if (contains(item) != null)
				return false;
			// Paths are the parent's path plus the child's position. The root has a null path, so
			// its children are "0", "1", and so on; the third child of "1" is "1_2". search() and
			// the previous/next scripts rely on these paths.
			item.m_path = ((m_path == null) ? Integer.toString(m_items.size()) : (m_path + "_" + m_items.size()));
			m_items.add(item);
			return true;
		}

		/**
		 * Is item already contained?
		 * @param item New item
		 * @return item if already there
		 */
		public Item contains(Item item) {
			if (item == null)
				return null;
			if (m_items == null)
				return null;
			for (int i = 0; i < m_items.size(); i++) {
				Item child = m_items.get(i);
				// Two items match only with the same type and the same node. Previous/next markers
				// match on that alone, as does any item without values; otherwise the first value,
				// the row id, must also be equal.
				if (item.m_type != child.m_type || item.m_node != child.m_node)
					continue;
				if (item.m_type == TreeView.ITEM_PREVIOUS || item.m_type == TreeView.ITEM_NEXT)
					return child;
				if (item.m_values == null || child.m_values == null)
					return child;
				if (item.m_values[0].equals(child.m_values[0]))
					return child;
			}
			return null;
		}

		/** Get count */
		public long getCount() {
			return m_count;
		}

		/** Get parent */
		public Item getParent() {
			return m_parent;
		}

		/** Is item open? */
		public boolean isOpen() {
			return m_open;
		}

		/** Get object label taking into account link label */
		private String getObjectLabel() {
			// When the node is reached through a join field of a parent object, that parent's link
			// label is preferred over the object's own label.
			ObjectDB obj = m_node.getObject();
			ObjectDB parent = obj.getParentObject();
			ObjectField fld = m_node.getJoinField();
			Link link = null;
			if (parent != null && fld != null)
				link = parent.getLink(obj.getName(), fld.getName());
			return (link != null) ? link.getDisplay() : obj.getDisplay();
		}

		/** Get item label */
		public String getLabel() {
			switch(m_type) {
				case TreeView.ITEM_OBJECT:
					return getObjectLabel();
				case TreeView.ITEM_ACTION:
					return m_node.getAction().getDisplay(m_grant.getLang());
				case TreeView.ITEM_SHORTCUT:
					return m_node.getShortcutDisplay();
				case TreeView.ITEM_EXTERNAL:
					return m_node.getExternalDisplay();
				case TreeView.ITEM_PROCESS:
					return m_node.getProcess().getDisplay();
				case TreeView.ITEM_ROWLEAF:
				case TreeView.ITEM_ROWTREE:
					// A row is labelled by its object's user key built from the row values, or "?"
					// when it has none.
					return (m_values == null) ? "?" : m_node.getObject().getUserKeyLabel(m_values);
				case TreeView.ITEM_PREVIOUS:
				case TreeView.ITEM_NEXT:
					return ".../...";
			}
			return "";
		}

		/** Get item tooltip */
		public String getTip() {
			switch(m_type) {
				case TreeView.ITEM_PREVIOUS:
					return m_grant.T("BACK");
				case TreeView.ITEM_NEXT:
					return m_grant.T("NEXT");
			}
			return null;
		}

		/**
		 * Open the next level
		 * @return Open item
		 */
		public Item open() {
			return open(null, null);
		}

		/**
		 * Open the next level
		 * @param focusObject Name of the object to focus on
		 * @param focusId Row id to focus on
		 * @return Open item
		 */
		@SuppressWarnings("incomplete-switch")
		public Item open(String focusObject, String focusId) {
			// A non-object item creates a child for each visible child node. An object item
			// instead loads its own rows through a forced openObject.
			m_open = true;
			Item item = null;
			if (m_type != TreeView.ITEM_OBJECT) {
				List<TreeView.TreeViewNode> c = m_node.getChildren();
				for (int i = 0; c != null && i < c.size(); i++) {
					TreeView.TreeViewNode childNode = c.get(i);
					// Dynamic treeview: test actions and references visibility
					boolean visible = false;
					// Before each visibility test, setValues loads this row into the node's
					// object, so canReference, canFollowLink and isActionEnable judge this row.
					if (m_treeview.isDynamic() && childNode.getType() == TreeView.ITEM_OBJECT && m_node.getObject()!= null && m_values != null) {
						if(childNode.getJoinField() != null) {
							m_node.getObject().setValues(m_values);
							String childObject = childNode.getObject().getName();
							String refField = childNode.getJoinField().getName();
							visible = m_node.getObject().canReference(childObject,refField);
						} else {
							m_node.getObject().setValues(m_values);
							ObjectField refField = childNode.getJoinParentField();
							// A child reached through the parent's field is shown only when that
							// field has a value and the link may be followed.
							visible = m_node.getObject().canFollowLinks() && !Tool.isEmpty(refField.getValue()) && m_node.getObject().canFollowLink(childNode.getJoinParentField());
						}
					} else if (childNode.getType() == TreeView.ITEM_ACTION && m_node.getObject() != null && m_values != null) {
						m_node.getObject().setValues(m_values);
						visible = m_node.getObject().isActionEnable(m_values,childNode.getAction().getName());
					} else {
						visible = true;
					}
					if (visible) {
						// The constructor attaches the child. Only object children are opened
						// further, and item keeps the result of the last object child opened.
						Item child = new Item(childNode,childNode.getType(),null,this);
						switch (childNode.getType()) {
							case TreeView.ITEM_OBJECT:
								item = openObject(childNode, child, false, null, null);
								break;
						}
					}
				}
			} else
				item = openObject(m_node, this, true, focusObject, focusId);
			// The result is the focused row item found by openRows, or null.
			return item;
		}

		/** Filter */
		private ObjectDB filter(TreeView.TreeViewNode n, Item parent) {
			// With parent row values, filters are reset and the rows are restricted to that parent
			// row. Without a join field, the object's row id must equal the parent value at the
			// join parent index. With a join field, that field must equal the parent's row id. An
			// empty value becomes "is null". Without parent values, the object's current filters
			// are left as they are.
			ObjectDB obj = n.getObject();
			if (parent != null && parent.m_values != null) {
				obj.resetFilters();
				obj.setListTree(false);
				if (n.getJoinField() == null) {
					String filter = parent.m_values[n.getJoinParentIndex()];
					if (Tool.isEmpty(filter))
						filter = "is null";
					obj.getRowIdField().setFilter(filter);
				} else {
					String filter = parent.m_values[0];
					if (Tool.isEmpty(filter))
						filter = "is null";
					n.getJoinField().setFilter(filter);
					obj.storeParentContext(parent.m_node.getObject(), n.getJoinField().getName(), parent.m_values);
				}
			}
			return obj;
		}

		/**
		 * Open object
		 * @param n Node
		 * @param item Item
		 * @param force Force open
		 * @param focusObject Name of the object to focus on
		 * @param focusId Row id to focus on
		 * @return Open item
		 */
		private Item openObject(TreeView.TreeViewNode n, Item item, boolean force, String focusObject, String focusId) {
			// Rows load only when forced, open by default, or in a dynamic tree. Otherwise only
			// the row count is stored for display.
			if (force || n.openByDefault() || m_treeview.isDynamic()) {
				item.m_open = true;
				return openRows(n, item, focusObject, focusId);
			} else {
				ObjectDB obj = filter(n, item.m_parent);
				item.m_count = obj.getCount();
				return null;
			}
		}

		/**
		 * Generate item row children
		 * @param n Node
		 * @param item Item
		 * @param focusObject Name of the object to focus on
		 * @param focusId Row id to focus on
		 * @return Open item
		 */
		private Item openRows(TreeView.TreeViewNode n, Item item, String focusObject, String focusId) {
			ObjectDB obj = filter(n, item.m_parent);
			// Example: 45 rows and 20 minimum rows give (45-1)/20 = 2, so pages 0 to 2. With 0
			// rows, (0-1)/20 truncates to 0.
			long max = item.m_count = obj.getCount();
			item.m_maxPage = (int) ((max - 1) / m_grant.getMinRows());
			List<String[]> v = null;
			// Focusing applies only when the requested object is the one this node lists.
			boolean isObject = (focusObject != null && focusObject.equals(obj.getName())); 
			if (isObject && focusId != null && n.getPagine()) {
				boolean opened = false;
				// If any existing child is open, the current page is kept so the expanded branch
				// stays in view.
				for (int i=0; !opened && item.m_items!=null && i<item.m_items.size(); i++) {
					Item it = item.m_items.get(i);
					opened = it.m_open;
				}
				if (opened) {
					obj.setCurrentPage(item.m_page);
					v = obj.search(true, m_grant.getMinRows());
				} else {
					boolean found = false;
					// Each page is queried from 0 until the focus id shows up in a row's first
					// column. If it is never found, the stored page is queried again.
					for (int p=0; !found && p<(item.m_maxPage+1); p++) {
						obj.setCurrentPage(p);
						v = obj.search(true, m_grant.getMinRows());
						for (int i=0; !found && i<v.size(); i++)
							found = focusId.equals(v.get(i)[0]);
					}
					if (found)
						item.m_page = obj.getCurrentPage();
					else {
						obj.setCurrentPage(item.m_page);
						v = obj.search(true, m_grant.getMinRows());
					}
				}
			} else {
				obj.setCurrentPage(item.m_page);
				// Without focus, paging follows the node's own paging flag.
				v = obj.search(n.getPagine(), m_grant.getMinRows());
			}
			// The previous marker is added before the rows and the next marker after them, so the
			// children keep that display order.
			if (item.m_page > 0)
				new Item(n, TreeView.ITEM_PREVIOUS, null, item);
			Item focusItem = null;
			for (int i = 0; i < v.size(); i++) {
				String[] values = v.get(i);
				int type = Tool.isEmpty(n.getChildren()) ? TreeView.ITEM_ROWLEAF : TreeView.ITEM_ROWTREE;
				// In a dynamic tree, a row that repeats an ancestor row item (same object:rowid)
				// would loop forever. The whole object item is then removed from its parent and
				// null is returned.
				if (m_treeview.isDynamic()) {
					String key = n.getObject().getName()+":"+values[0];
					Item parent = item.m_parent;
					while(parent != null && (parent.m_type != TreeView.ITEM_ROWTREE || !key.equals(parent.m_node.getObject().getName()+":"+parent.m_values[0])))
						parent = parent.m_parent;
					if (parent != null) {
						item.m_parent.m_items.remove(item);
						return null;
					}
				}
				if (type >= 0) {
					// Rows are built without a parent so that contains() can reuse an existing
					// child with the same row id; an added row gets its parent then, which the
					// guard above walks up.
					Item it = new Item(n, type, values, null);
					Item child = item.contains(it);
					if (child == null) {
						item.addChild(it);
						it.m_parent = item;
						child = it;
					}
					// The matching child, reused or new, is returned so the caller can open it
					// further.
					if (isObject && values[0].equals(focusId))
						focusItem = child;
				}
			}
			if (item.m_page < item.m_maxPage)
				new Item(n, TreeView.ITEM_NEXT, null, item);
			return focusItem;
		}

		/** Go to next page */
		public void nextPage() {
			// The page only moves within the bounds that the last openRows computed. close() then
			// open() rebuilds the children for the new page.
			if (m_page < m_maxPage) {
				m_page++;
				close();
				open();
			}
		}

		/** Go to previous page */
		public void previousPage() {
			if (m_page > 0) {
				m_page--;
				close();
				open();
			}
		}

		/** Close this item */
		public void close() {
			// Dropping the children also removes their paths, so search() no longer finds them.
			m_open = false;
			if (m_items != null)
				m_items.clear();
			m_items = null;
		}

		/**
		 * Get onclick
		 * @return Onclick
		 */
		public String getOnClick() {
			// Most types build a URL opened in the work frame. Previous/next markers instead
			// return a call to the client-side tree.
			String url = null;
			switch(m_type) {
				case TreeView.ITEM_OBJECT:
					ObjectDB obj = m_node.getObject();
					// Reached through the parent's field, the item opens the referenced row's
					// form. Reached through a join field, it opens the list filtered on the
					// parent's row id. Otherwise it opens the plain list.
					if (m_node.getJoinField() == null && m_parent != null && m_parent.m_values != null) {
						url = HTMLTool.getFormURL(obj.getName(), null, m_parent.m_values[m_node.getJoinParentIndex()], "nav=add");
					} else if (m_node.getJoinField() != null && m_parent != null && m_parent.m_values != null) {
						url = HTMLTool.getListURL(obj, "action=search&" + m_node.getJoinField().getInput() + "=" + m_parent.m_values[0] + "&nav=add");
					} else
						url = HTMLTool.getListURL(obj, "nav=add");
					break;
				case TreeView.ITEM_ACTION:
					if (m_node.getObject() != null && getParent() != null && getParent().m_values != null)
						url = m_node.getAction().extractURL(m_node.getObject(), "object=" + m_node.getObject().getName() + "&row_id=" + getParent().m_values[0]);
					else
						url = m_node.getAction().extractURL(m_node.getObject(), "");
					break;
				case TreeView.ITEM_SHORTCUT:
					url = m_node.getShortcutURL();
					break;
				case TreeView.ITEM_EXTERNAL:
					if (m_node.getObject() != null && getParent() != null && getParent().m_values != null)
						url = m_node.extractURL(m_node.getObject(), "object=" + m_node.getObject().getName() + "&row_id=" + getParent().m_values[0]);
					else if (m_node.getObject() != null)
						url = m_node.extractURL(m_node.getObject(), "");
					else
						url = HTMLTool.extractURL(m_node.getExternalURL(), "");
					break;
				case TreeView.ITEM_PROCESS:
					url = HTMLTool.getProcessStartURL(m_node.getProcess().getName());
					break;
				case TreeView.ITEM_ROWLEAF:
				case TreeView.ITEM_ROWTREE:
					url = HTMLTool.getFormURL(m_node.getObject().getName(), null, m_values[0], "nav=add");
					break;
				case TreeView.ITEM_PREVIOUS:
					// The parent's path is used because paging changes the page of the object item
					// that owns these markers.
					return "Lanvono.TreeView.tv_" + m_treeview.getName() + ".previous('" + m_parent.m_path + "');";
				case TreeView.ITEM_NEXT:
					return "Lanvono.TreeView.tv_" + m_treeview.getName() + ".next('" + m_parent.m_path + "');";
			}
			return "openInFrame(getTop().frame_work, '" + url + "', 'QUIT_SAVE', null);";
		}

		/**
		 * Get icon
		 * @return Icon url
		 */
		public String getIcon() {
			// Only menu-type items have icons; rows and paging markers get null.
			switch(m_type) {
				case TreeView.ITEM_OBJECT:
					return HTMLTool.getIconURL(m_grant, "menu/object");
				case TreeView.ITEM_ACTION:
					return HTMLTool.getIconURL(m_grant, "menu/action");
				case TreeView.ITEM_SHORTCUT:
					return HTMLTool.getIconURL(m_grant, "menu/extobject");
				case TreeView.ITEM_EXTERNAL:
					return HTMLTool.getIconURL(m_grant, "menu/extobject");
				case TreeView.ITEM_PROCESS:
					return HTMLTool.getIconURL(m_grant, "menu/process");
			}
			return null;
		}

		/**
		 * Find an item
		 * @param path Path
		 * @return Item
		 */
		public Item search(String path) {
			// The search is depth-first over the children. The root's path is null, so it is never
			// matched by path.
			if (path == null)
				return null;
			if (path.equals(m_path))
				return this;
			if (m_items != null)
				for (int i = 0; i < m_items.size(); i++) {
					Item item = m_items.get(i).search(path);
					if (item != null)
						return item;
				}
			return null;
		}

		/**
		 * Open the hierarchy of an item
		 * @param h the hierarchy of the item to open
		 * @param level the actual level of the hierarchy
		 */
		public void openHierarchy(List<String[]> h, int level) {
			// h lists [object, rowId] pairs from the top down. A matching object item opens with
			// that row as focus. The focused row is then opened, and each of its children
			// continues with the next level. Other item types stop the descent.
			if(Tool.isEmpty(h) || level >= h.size())
				return;
			String[] o = h.get(level);
			String object = o[0];
			String rowId = o[1];
			if (m_type == TreeView.ITEM_OBJECT) {
				if(object.equals(m_node.getObjectName())) {
					Item item = open(object, rowId);
					if (item != null) {
						item.open();
						for (int j=0; item.m_items!=null && j<item.m_items.size(); j++)
							item.m_items.get(j).openHierarchy(h, level+1);
					}
				}
			} else
				return;
		}

		/** To JSON */
		public String toJSON() {
			// Children are serialized recursively into the items array. Label and tip pass through
			// jsonString.
			StringBuilder json = new StringBuilder();
			json.append("{\"path\":\"" + ((m_path == null) ? "" : m_path) + "\"");
			json.append(",\"type\":" + m_type);
			json.append(",\"open\":" + isOpen());
			json.append(",\"count\":" + getCount());
			json.append(",\"label\":\"" + JSONServletTool.jsonString(getLabel()) + "\"");
			json.append(",\"tip\":\"" + JSONServletTool.jsonString(getTip()) + "\"");
			if (m_node.getObject() != null)
				json.append(",\"object\":\"" + m_node.getObject().getName() + "\"");
			if (m_values != null && m_values.length > 0)
				json.append(",\"rowid\":\"" + m_values[0] + "\"");
			json.append(",\"href\":\"javascript:\"");
			String script = m_node.getScript();
			// A script set on the node takes precedence over the generated onclick.
			if (Tool.isEmpty(script))
				script = getOnClick();
			if (!Tool.isEmpty(script))
				json.append(",\"onclick\":\"" + JSONServletTool.jsonString(script) + "\"");
			json.append(",\"items\":[");
			for (int i = 0; m_items != null && i < m_items.size(); i++) {
				if (i > 0)
					json.append(",");
				json.append(m_items.get(i).toJSON());
			}
			json.append("]}");
			return json.toString();
		}
	}

	/**
	 * Load a tree
	 * @param treeName Tree name
	 */
	public void load(String treeName) {
		if (treeName == null)
			return;
		// Locking on this makes the check and the put one step, so each name is built and opened
		// once until the cache is cleared.
		synchronized (this) {
			Item tree = m_trees.get(treeName);
			if (tree == null) {
				TreeView tv = m_grant.getTreeView(treeName);
				tree = new Item(tv.getRoot(), TreeView.ITEM_ROOT, null, null);
				tree.open();
				m_trees.put(treeName, tree);
			}
		}
	}

	/** Get a cached tree */
	private synchronized Item getTree(String treeName) {
		// This uses the same lock as load(), so a lookup never sees the map while a tree is being
		// inserted.
		return m_trees.get(treeName);
	}

	/**
	 * Open an item
	 * @param treeName Tree name
	 * @param path Item path
	 * @param id Row id
	 */
	@SuppressWarnings("unused")
	public void open(String treeName, String path, String id) {
		if (treeName == null)
			return;
		Item tree = getTree(treeName);
		if (tree == null)
			return;
		// Locking on the root item serializes all operations on one tree while other trees proceed
		// independently.
		synchronized (tree) {
			Item item = tree.search(path);
			if (item != null) {
				String object = null;
				String rowId = null;
				// Only object items focus a row, after their filters are reset. Other types open
				// without focus.
				if (item.m_type == TreeView.ITEM_OBJECT) {
					item.m_node.getObject().resetFilters();
					object = item.m_node.getObject().getName();
					rowId = id;
				}
				item.open(object, rowId);
			}
		}
	}

	/**
	 * Refresh an item near the rowId received
	 * @param treeName Tree name
	 * @param path Item path
	 * @param id Row id
	 */
	public void refresh(String treeName, String path, String id) {
		if (treeName == null)
			return;
		Item tree = getTree(treeName);
		if (tree == null)
			return;
		synchronized (tree) {
			Item item = tree.search(path);
			if (item != null) {
				// Closing first discards the children, so every row is rebuilt. open() instead
				// reuses matching children through contains().
				item.close();
				String object = null;
				String rowId = null;
				if (item.m_type == TreeView.ITEM_OBJECT) {
					item.m_node.getObject().resetFilters();
					object = item.m_node.getObject().getName();
					rowId = id;
				}
				item.open(object, rowId);
			}
		}
	}

	/**
	 * Close an item
	 * @param treeName Tree name
	 * @param path Item path
	 */
	public void close(String treeName, String path) {
		if (treeName == null)
			return;
		Item tree = getTree(treeName);
		if (tree == null)
			return;
		synchronized (tree) {
			Item item = tree.search(path);
			if (item != null)
				item.close();
		}
	}

	/**
	 * Search text
	 * @param treeName Tree name
	 * @param text Search text
	 */
	public void searchText(String treeName, String text) {
		if (treeName == null || Tool.isEmpty(text))
			return;
		Item tree = getTree(treeName);
		if (tree == null)
			return;
		synchronized (tree) {
			try {
				TreeView tv = tree.m_treeview;
				// The text index is searched across the tree's objects. Each hit is turned into a
				// root-to-row hierarchy by the root node.
				List<SearchItem> result = IndexCore.searchIndex(m_grant, text, tv.getObjects());
				if (Tool.isEmpty(result))
					return;
				boolean reset = true;
				for (int i=0; i<result.size(); i++) {
					SearchItem it = result.get(i);
					List<String[]> h = tv.getRoot().findHierarchy(it.object, it.row_id);
					if (Tool.isEmpty(h))
						continue;
					if (reset) {
						// The root is rebuilt only at the first hit with a hierarchy. Later hits
						// open more branches in the same rebuilt tree.
						tree.m_items = null ;
						tree.open();
						reset = false;
					}
					for (int j=0; tree.m_items!=null && j<tree.m_items.size(); j++) {
						Item item = tree.m_items.get(j);
						item.openHierarchy(h, 0);
					}
				}
			} catch (Exception e) {
				// Any failure is logged as a warning, and the tree stays as far as it was rebuilt.
				AppLog.warning(getClass(), "searchText", "search fault", e, null);
			}
		}
	}


	/**
	 * Go to previous page
	 * @param treeName Tree name
	 * @param path Item path
	 */
	public void previousPage(String treeName, String path) {
		if (treeName == null)
			return;
		Item tree = getTree(treeName);
		if (tree == null)
			return;
		synchronized (tree) {
			Item item = tree.search(path);
			if (item != null)
				item.previousPage();
		}
	}

	/**
	 * Go to next page
	 * @param treeName Tree name
	 * @param path Item path
	 */
	public void nextPage(String treeName, String path) {
		if (treeName == null)
			return;
		Item tree = getTree(treeName);
		if (tree == null)
			return;
		synchronized (tree) {
			Item item = tree.search(path);
			if (item != null)
				item.nextPage();
		}
	}

	/**
	 * To JSON
	 * @param treeName Tree name
	 * @return JSON
	 */
	public String toJSON(String treeName) {
		return toJSON(treeName, null);
	}

	/**
	 * To JSON
	 * @param treeName Tree name
	 * @param path Item path
	 * @return JSON
	 */
	@SuppressWarnings("unused")
	public String toJSON(String treeName, String path) {
		// An empty or unknown tree name yields an empty string, while an unknown path yields null.
		if (Tool.isEmpty(treeName))
			return "";
		Item tree = getTree(treeName);
		if (tree == null)
			return "";
		synchronized (tree) {
			// An empty path serializes the whole tree from the root.
			Item item = Tool.isEmpty(path) ? tree : tree.search(path);
			return (item == null) ? null : item.toJSON();
		}
	}
}
