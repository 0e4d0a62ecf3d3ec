package com.lanvono.util;

import com.lanvono.util.tools.JSONTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Model template
 */
public class ModelTemplate {
	/**
	 * Template class for relations
	 */
	public static final char MODEL_RELATION	= 'M';

	private Grant m_grant = null;
	private String m_templateId = null;
	private String m_templateName = null;
	/**
	 * Stays MODEL_RELATION when no template row is found.
	 */
	private char m_modelType = ModelTemplate.MODEL_RELATION;
	private String m_extClass = null;
	private String m_script = null;
	private boolean m_useTitle = true;
	private boolean m_useNote = true;
	private boolean m_useGrid = true;
	private boolean m_useContainer = true;
	private boolean m_useBackground = true;
	private boolean m_useTree = true;
	/**
	 * Keyed by node name. The node loop in load fills it.
	 */
	private Map<String, NodeTemplate> m_nodes = new HashMap<>();
	private Map<String, LinkTemplate> m_links = new HashMap<>();

	/**
	 * Constructor
	 * @param g Grant
	 * @param name Template name
	 */
	public ModelTemplate(Grant g, String name) {
		// Assigned before load, because load locks on the grant and uses it.
		m_grant= g;
		load(name);
	}

	/**
	 * Get ID
	 * @return ID
	 */
	public String getId() {
		return m_templateId;
	}

	/**
	 * Get name
	 * @return Name
	 */
	public String getName() {
		return m_templateName;
	}

	/**
	 * Get type
	 * @return Type
	 */
	public char getType() {
		return m_modelType;
	}

	/**
	 * Get implementation class name
	 * @return Class name
	 */
	public String getImplementation() {
		return m_extClass;
	}

	/**
	 * Can use model diagram title ?
	 * @return True if can use title
	 */
	public boolean canUseTitle() {
		return m_useTitle;
	}

	/**
	 * Can use model diagram note ?
	 * @return True if can use note
	 */
	public boolean canUseNote() {
		return m_useNote;
	}

	/**
	 * Can use model diagram grid ?
	 * @return True if can use grid
	 */
	public boolean canUseGrid() {
		return m_useGrid;
	}

	/**
	 * Can use model diagram containers ?
	 * @return True if can use container
	 */
	public boolean canUseContainer() {
		return m_useContainer;
	}

	/**
	 * Can use model diagram background ?
	 * @return True if can use background
	 */
	public boolean canUseBackground() {
		return m_useBackground;
	}

	/**
	 * Can use model diagram tree ?
	 * @return True if can use tree
	 */
	public boolean canUseTree() {
		return m_useTree;
	}

	/**
	 * Get nodes
	 * @return nodes
	 */
	public Map<String, NodeTemplate> getNodes() {
		return m_nodes;
	}

	/**
	 * Get node
	 * @param name Name
	 * @return Node
	 */
	public NodeTemplate getNode(String name) {
		return m_nodes.get(name);
	}

	/**
	 * Get links
	 * @return links
	 */
	public Map<String, LinkTemplate> getLinks() {
		return m_links;
	}

	/**
	 * Get link
	 * @param name Name
	 * @return Link
	 */
	public LinkTemplate getLink(String name) {
		return m_links.get(name);
	}

	/**
	 * Load
	 * @param name Name
	 */
	private void load(String name) {
		// Every access change below is made on the shared grant, so the block locks it for the
		// whole load. Each array returned by changeAccess is handed back in the finally block, so
		// the grant's earlier rights for these three objects come back even when a lookup or a
		// number parse throws.
		synchronized(m_grant) {
			boolean[] templateAccess = m_grant.changeAccess("ModelTemplate", true, true, true, true);
			boolean[] objectAccess = m_grant.changeAccess("ModelTemplateObject", true, true, true, true);
			boolean[] linkAccess = m_grant.changeAccess("ModelTemplateLink", true, true, true, true);
			try {
				// Set before the search, so getName returns the requested name even when no
				// template row exists.
				m_templateName = name;
				ObjectDB tpl = m_grant.getTmpObject("ModelTemplate");
				tpl.resetFilters();
				tpl.setFieldFilter("mtp_name", name);
				// Only the first matching row is used. With no match, the id stays null, the maps
				// stay empty and the flags keep their defaults of true, while the name is already
				// set.
				List<String[]> rows = tpl.search(false);
				if (!rows.isEmpty()) {
					tpl.setValues(rows.get(0));
					// This row id filters both the node query and the link query below.
					m_templateId = tpl.getRowId();
					m_extClass = tpl.getFieldValue("mtp_class");
					// An empty class name is stored as null, so callers only need to test
					// getImplementation for null.
					if (m_extClass != null && m_extClass.length() == 0)
						m_extClass = null;
					m_modelType = tpl.getFieldValue("mtp_type").charAt(0);
					// Maps object name to node, so links can find their end nodes by object. If
					// two nodes use the same object, the one read last wins for link resolution,
					// while both stay in m_nodes under their own names.
					Map<String, NodeTemplate> nodesByObject = new HashMap<>();
					// Stays null when there is no document or reading it fails. toJSON then leaves
					// out the "script" key.
					m_script = null;
					// A failure to read the script document is swallowed so the rest of the
					// template still loads.
					try {
						DocumentDB doc = tpl.getField("mtp_script_id").getDocument(m_grant);
						// The document bytes are decoded with the platform encoding.
						if (doc != null) m_script = new String(doc.getBytes(true), Globals.getPlatformEncoding());
					} catch(Exception e) {
						// Ignore script doc
					}
					m_useTitle = tpl.getField("mtp_use_title").getBoolean(true);
					m_useNote = tpl.getField("mtp_use_note").getBoolean(true);
					m_useGrid = tpl.getField("mtp_use_grid").getBoolean(true);
					m_useContainer = tpl.getField("mtp_use_ctn").getBoolean(true);
					m_useBackground = tpl.getField("mtp_use_bkg").getBoolean(true);
					m_useTree = tpl.getField("mtp_use_tree").getBoolean(true);
					ObjectDB nd = m_grant.getTmpObject("ModelTemplateObject");
					nd.resetFilters();
					nd.setFieldFilter("mto_template_id", m_templateId);
					rows = nd.search(false);
					for (int i = 0; i < rows.size(); i++) {
						// Column 0 of each search row is used as the row id. select then reads the
						// full record, and rows it cannot select are skipped.
						String nid = rows.get(i)[0];
						if (nd.select(nid)) {
							String nodeName = nd.getFieldValue("mto_name");
							String nodeType = nd.getFieldValue("mto_type");
							String nodeObject = nd.getFieldValue("obo_name");
							String nodeShowField = nd.getFieldValue("mto_show_field");
							// An empty value gives 0, which is SHOW_FIELDS_NONE. A non-numeric
							// value throws NumberFormatException, which ends load and the
							// constructor; the finally block still restores access.
							int showFields = nodeShowField.length() == 0 ? 0 : Integer.parseInt(nodeShowField);
							String color = nd.getFieldValue("mto_color");
							// An empty radius gives 0. Negative values are raised to 0 by the
							// NodeTemplate constructor.
							int radius = nd.getField("mto_radius").isEmpty() ? 0 : Integer.parseInt(nd.getFieldValue("mto_radius"));
							// Only the exact string "1" counts as true; any other value, including
							// empty, is false.
							boolean shadow = "1".equals(nd.getFieldValue("mto_shadow"));
							boolean colField = "1".equals(nd.getFieldValue("mto_cps_field"));
							boolean colContent = "1".equals(nd.getFieldValue("mto_cps_cont"));
							boolean resizable = "1".equals(nd.getFieldValue("mto_resizable"));
							ObjectDB ndObject = m_grant.getModelObject(nodeObject);
							// An empty type defaults to TYPE_OBJECT. Otherwise only the first
							// character is kept.
							NodeTemplate node = new NodeTemplate(nid, nodeName, Tool.isEmpty(nodeType) ? NodeTemplate.TYPE_OBJECT : nodeType.charAt(0), ndObject, showFields, color, radius, shadow, colField, colContent, resizable);
							// Nodes are keyed by name, so a duplicate name replaces the earlier
							// node in m_nodes.
							m_nodes.put(nodeName, node);
							nodesByObject.put(nodeObject, node);
						}
					}
					ObjectDB lk = m_grant.getTmpObject("ModelTemplateLink");
					lk.resetFilters();
					lk.setFieldFilter("mtl_template_id", m_templateId);
					rows = lk.search(false);
					for (int i = 0; i < rows.size(); i++) {
						String lid = rows.get(i)[0];
						if (lk.select(lid)) {
							String linkName = lk.getFieldValue("mtl_name");
							int linkType = Integer.parseInt(lk.getInput("mtl_type").getValue());
							boolean showLabel = "1".equals(lk.getFieldValue("mtl_showlabel"));
							boolean curved = "1".equals(lk.getFieldValue("mtl_curved"));
							boolean bridge = "1".equals(lk.getFieldValue("mtl_bridge"));
							// An empty render gives 0.
							int render = lk.getFieldValue("mtl_render").isEmpty() ? 0 : Integer.parseInt(lk.getField("mtl_render").getValue());
							// Uses 1.2 when the value is not taken as a number, the same value as
							// the LinkTemplate default. The constructor then raises anything below
							// 0.1 to 0.1, e.g. 0.05 becomes 0.1.
							double thickness = Tool.parseDouble(lk.getFieldValue("mtl_thickness"), 1.2);
							String color = lk.getFieldValue("mtl_color");
							boolean changeType = "1".equals(lk.getFieldValue("mtl_cc_type"));
							boolean changeColor = "1".equals(lk.getFieldValue("mtl_cc_color"));
							boolean changeRender = "1".equals(lk.getFieldValue("mtl_cc_render"));
							boolean changeCurved = "1".equals(lk.getFieldValue("mtl_cc_curved"));
							boolean changeBridge = "1".equals(lk.getFieldValue("mtl_cc_bridge"));
							boolean changeShowLabel = "1".equals(lk.getFieldValue("mtl_cc_label"));
							boolean changeThickness = "1".equals(lk.getFieldValue("mtl_cc_thick"));
							String linkObjectFrom = lk.getInput("mtl_fromobj_id.obo_name").getValue();
							String linkFieldFrom = lk.getInput("mtl_fromfield_id.fld_name").getValue();
							ObjectDB lkFrom = m_grant.getModelObject(linkObjectFrom);
							ObjectField from = lkFrom.getField(linkFieldFrom);
							String linkObjectTo = lk.getInput("mtl_toobj_id.obo_name").getValue();
							String linkFieldTo = lk.getInput("mtl_tofield_id.fld_name").getValue();
							ObjectDB lkTo = m_grant.getModelObject(linkObjectTo);
							ObjectField to = lkTo.getField(linkFieldTo);
							String linkObjectLink = lk.getInput("mtl_link_id.obo_name").getValue();
							ObjectDB lkLink = null;
							ObjectField linkFrom = null;
							ObjectField linkTo = null;
							// The link object is optional. When it is empty, the link object and
							// both of its fields stay null, and toJSON leaves out the link keys.
							if (linkObjectLink.length() > 0) {
								String linkLinkFieldFrom = lk.getInput("mtl_linkfrom_id.fld_name").getValue();
								String linkLinkFieldTo = lk.getInput("mtl_linkto_id.fld_name").getValue();
								lkLink = m_grant.getModelObject(linkObjectLink);
								linkFrom = lkLink.getField(linkLinkFieldFrom);
								linkTo = lkLink.getField(linkLinkFieldTo);
							}
							// Links are resolved through nodesByObject, so nodes must be loaded
							// before links. A link whose source or destination object has no node
							// in this template gets a null node template here.
							LinkTemplate link = new LinkTemplate(linkName, linkType, lkFrom, from, nodesByObject.get(linkObjectFrom), lkTo, to, nodesByObject.get(linkObjectTo), lkLink, linkFrom, linkTo, showLabel, curved, bridge, render, thickness, color, changeType, changeColor, changeRender, changeCurved, changeBridge, changeShowLabel, changeThickness);
							// Links are keyed by name, so a duplicate name replaces the earlier
							// link.
							m_links.put(linkName, link);
						}
					}
				}
			} finally {
				m_grant.changeAccess("ModelTemplate", templateAccess);
				m_grant.changeAccess("ModelTemplateObject", objectAccess);
				m_grant.changeAccess("ModelTemplateLink", linkAccess);
			}
		}
	}

	/**
	 * Inner, non-static class, because its constructor queries contents through the enclosing
	 * template's grant.
	 */
	public class NodeTemplate {
		/**
		 * Values for showFields, as read from mto_show_field; an empty value gives 0.
		 */
		public static final int SHOW_FIELDS_NONE		= 0;
		public static final int SHOW_FIELDS_SUMMARY	= 1;
		public static final int SHOW_FIELDS_ALL			= 2;

		/**
		 * Node types. Empty types are loaded as TYPE_OBJECT. toJSON writes object nodes under
		 * "nodes" and container nodes under "containers".
		 */
		public static final char TYPE_OBJECT	= 'O';
		public static final char TYPE_CONTAINER	= 'C';

		private String m_nodeName = null;
		private char m_type = TYPE_OBJECT;
		private ObjectDB m_object = null;
		private int m_showFields = SHOW_FIELDS_NONE;
		private String m_color = null;
		private int m_radius = 0;
		private boolean m_shadow = true;
		private boolean m_colField = false;
		private boolean m_colContent = false;
		private boolean m_resizable = false;
		/**
		 * Filled by the constructor in mtc_order order.
		 */
		private List<ContentTemplate> m_contents = new ArrayList<>();

		/**
		 * Get name
		 * @return Name
		 */
		public String getName() {
			return m_nodeName;
		}

		/**
		 * Get object
		 * @return Object
		 */
		public ObjectDB getObject() {
			return m_object;
		}

		/**
		 * Get type
		 * @return type
		 */
		public char getType() {
			return m_type;
		}

		/**
		 * Set type
		 * @param type Type
		 */
		public void setType(char type) {
			m_type = type;
		}

		/**
		 * Set field(s) shown
		 * @param show Show fields
		 */
		public void setShowFields(int show) {
			m_showFields = show;
		}

		/**
		 * Get field(s) shown
		 * @return Show fields
		 */
		public int showFields() {
			return m_showFields;
		}

		/**
		 * Set node background color
		 * @param color Color
		 */
		public void setColor(String color) {
			m_color = color;
		}

		/**
		 * Get node background color
		 * @return Color
		 */
		public String getColor() {
			return m_color;
		}

		/**
		 * Set node radius
		 * @param r Radius
		 */
		public void setRadius(int r) {
			m_radius = r;
		}

		/**
		 * Get node radius
		 * @return Radius
		 */
		public int getRadius() {
			return m_radius;
		}

		/**
		 * Set shadow
		 * @param b Shadow
		 */
		public void setShadow(boolean b) {
			m_shadow = b;
		}

		/**
		 * Get shadow
		 * @return shadow
		 */
		public boolean getShadow() {
			return m_shadow;
		}

		/**
		 * Set collapse on field(s) double click
		 * @param b Collapse on fields double click ?
		 */
		public void setCollapseField(boolean b) {
			m_colField = b;
		}

		/**
		 * Is collapse on field(s) double click
		 * @return True if collapse on field(s) double click
		 */
		public boolean getCollapseField() {
			return m_colField;
		}

		/**
		 * Set collapse on content(s) double click
		 * @param b Collapse on content(s) double click ?
		 */
		public void setCollapseContent(boolean b) {
			m_colContent = b;
		}

		/**
		 * Is collapse on content(s) double click
		 * @return True if collapse on content(s) double click
		 */
		public boolean getCollapseContent() {
			return m_colContent;
		}

		/**
		 * Set resizable
		 * @param b Resizable ?
		 */
		public void setResizable(boolean b) {
			m_resizable = b;
		}

		/**
		 * Is resizable
		 * @return True if resizable
		 */
		public boolean isResizable() {
			return m_resizable;
		}

		/**
		 * Get contents
		 * @return Contents
		 */
		public List<ContentTemplate> getContents() {
			return m_contents;
		}

		/**
		 * Get content by name
		 * @param name Name of the content to look for
		 * @return content
		 */
		public ContentTemplate getContent(String name) {
			// A null name returns null without scanning. Otherwise the first content with an equal
			// name is returned, so later duplicates are never found.
			if(name == null) return null;
			for (int i = 0; i < m_contents.size(); i++) {
				ContentTemplate c = m_contents.get(i);
				if(name.equals(c.getName())) return c;
			}
			return null;
		}

		/**
		 * Get content by reference object
		 * @param obj Reference object to look for
		 * @return content
		 */
		public ContentTemplate getContent(ObjectDB obj) {
			// A null object returns null. Otherwise the first content whose object equals obj is
			// returned.
			if(obj == null) return null;
			for (int i = 0; i < m_contents.size(); i++) {
				ContentTemplate c = m_contents.get(i);
				if(obj.equals(c.getObject())) return c;
			}
			return null;
		}

		/**
		 * Constructor
		 * @param id Model diagram object id
		 * @param name Name
		 * @param type Type
		 * @param object Object
		 * @param showFields Is fields showed ?
		 * @param color Node background color
		 * @param radius Node radius
		 * @param shadow Node shadow ?
		 * @param colField Collapse on field double click ?
		 * @param colContent Collapse on content double click ?
		 * @param resizable Resizable ?
		 */
		public NodeTemplate(String id, String name, char type, ObjectDB object, int showFields, String color, int radius, boolean shadow, boolean colField, boolean colContent, boolean resizable) {
			m_nodeName = name;
			m_type = type;
			m_object = object;
			m_showFields = showFields;
			// An empty color falls back to "#EEEEEE".
			m_color = Tool.isEmpty(color) ? "#EEEEEE" : color;
			// Negative radii are stored as 0, e.g. -5 becomes 0.
			m_radius = radius < 0 ? 0 : radius;
			m_shadow = shadow;
			m_colField = colField;
			m_colContent = colContent;
			m_resizable = resizable;
			// This nested lock on the same grant does not block, because Java monitors are
			// reentrant and load already holds this lock on the same thread. The content rights
			// are restored in the finally block, as in load.
			synchronized(m_grant) {
				boolean[] contentAccess = m_grant.changeAccess("ModelTemplateContent", true, true, true, true);
				try {
					ObjectDB ct = m_grant.getTmpObject("ModelTemplateContent");
					ct.resetFilters();
					ct.setFieldFilter("mtc_tpl_object_id", id);
					// Contents are read in mtc_order order. m_contents keeps that order, and
					// toJSON writes contents in it.
					ct.setFieldOrder("mtc_order", 1);
					List<String[]> rows = ct.search(false);
					for (int i = 0; i < rows.size(); i++) {
						String cid = rows.get(i)[0];
						if (ct.select(cid)) {
							String ctName = ct.getFieldValue("mtc_name");
							String ctObject = ct.getFieldValue("mtc_content_id.obo_name");
							String ctField = ct.getFieldValue("mtc_confield_id.fld_name");
							ObjectDB obj = m_grant.getModelObject(ctObject);
							ObjectField fld = obj.getField(ctField);
							String ctParentField = ct.getFieldValue("mtc_parentfield_id.fld_name");
							// An empty parent field falls back to the node object's "row_id"
							// field.
							if(ctParentField.length() == 0) ctParentField = "row_id";
							// The parent field is looked up on the node's own object, not on the
							// content object.
							ObjectField parentFld = object.getField(ctParentField);
							String ctRelObject = ct.getFieldValue("mtc_relation_id.obo_name");
							ObjectDB rel = null;
							ObjectField relParentField = null;
							ObjectField relContentField = null;
							// The relation is optional. Without it, the relation and its two
							// fields stay null, and toJSON checks getRelation before writing
							// relation keys.
							if (ctRelObject.length() > 0) {
								String ctRelParentField = ct.getFieldValue("mtc_rel_parfield_id.fld_name");
								String ctRelContentField = ct.getFieldValue("mtc_rel_confield_id.fld_name");
								rel = m_grant.getModelObject(ctRelObject);
								// Either relation field, when empty, falls back to the relation
								// object's "row_id" field.
								if(ctRelParentField.length() == 0) ctRelParentField = "row_id";
								if(ctRelContentField.length() == 0) ctRelContentField = "row_id";
								relParentField = rel.getField(ctRelParentField);
								relContentField = rel.getField(ctRelContentField);
							}
							ContentTemplate c = new ContentTemplate(ctName, obj, fld, parentFld, rel, relParentField, relContentField);
							m_contents.add(c);
						}
					}
				} finally {
					m_grant.changeAccess("ModelTemplateContent", contentAccess);
				}
			}
		}

		/**
		 * Content template
		 */
		public class ContentTemplate {
			private String m_contentName = null;
			private ObjectDB m_content = null;
			private ObjectField m_refField = null;
			private ObjectField m_parentField = null;
			private ObjectDB m_relation = null;
			private ObjectField m_relParentField = null;
			private ObjectField m_relContentField = null;

			/**
			 * Get name
			 * @return Name
			 */
			public String getName() {
				return m_contentName;
			}

			/**
			 * Get object
			 * @return Object
			 */
			public ObjectDB getObject() {
				return m_content;
			}

			/**
			 * Get reference field
			 * @return Reference field
			 */
			public ObjectField getRefField() {
				return m_refField;
			}

			/**
			 * Get parent field
			 * @return Parent field
			 */
			public ObjectField getParentField() {
				return m_parentField;
			}

			/**
			 * Get relation
			 * @return relation
			 */
			public ObjectDB getRelation() {
				return m_relation;
			}

			/**
			 * Get relation's reference field to parent
			 * @return Parent field
			 */
			public ObjectField getRelParentField() {
				return m_relParentField;
			}

			/**
			 * Get relation's reference field to content
			 * @return Reference field
			 */
			public ObjectField getRelContentField() {
				return m_relContentField;
			}

			/**
			 * Constructor
			 * @param name Name
			 * @param content Content(s) object
			 * @param refField Reference field
			 * @param parentField Parent field
			 * @param relation Relation
			 * @param relParentField Relation's reference to parent field
			 * @param relContentField Relation's reference to content(s) field
			 */
			public ContentTemplate(String name, ObjectDB content, ObjectField refField, ObjectField parentField, ObjectDB relation, ObjectField relParentField, ObjectField relContentField) {
				m_contentName = name;
				m_content = content;
				m_refField = refField;
				m_parentField = parentField;
				m_relation = relation;
				m_relParentField = relParentField;
				m_relContentField = relContentField;
			}
		}
	}

	/**
	 * Holds one link definition. No setters exist, so values are fixed at construction.
	 */
	public class LinkTemplate {
		/**
		 * Link type values, stored as read from mtl_type.
		 */
		public static final int TYPE_BLANK	= 0;
		public static final int TYPE_REFERENCE	= 1;
		public static final int TYPE_INHERIT	= 2;
		public static final int TYPE_COMPOSIT	= 3;
		public static final int TYPE_AGREGAT	= 4;
		public static final int TYPE_VIRTUAL	= 5;

		private String m_name = null;
		private ObjectDB m_from = null;
		private ObjectField m_fromField = null;
		private NodeTemplate m_fromTemplate = null;
		private ObjectDB m_to = null;
		private ObjectField m_toField = null;
		private NodeTemplate m_toTemplate = null;
		private ObjectDB m_link = null;
		private ObjectField m_fromLinkField = null;
		private ObjectField m_toLinkField = null;
		private int m_type = LinkTemplate.TYPE_BLANK;
		private boolean m_showLabel = true;
		private boolean m_curved = false;
		private boolean m_bridge = false;
		private int m_render = 0;
		private double m_thickness = 1.2;
		private String m_color = "#000";
		private boolean m_canChangeType = true;
		private boolean m_canChangeColor = true;
		private boolean m_canChangeRender = true;
		private boolean m_canChangeCurved = true;
		private boolean m_canChangeBridge = true;
		private boolean m_canChangeShowLabel = true;
		private boolean m_canChangeThickness = true;

		/**
		 * Get name
		 * @return Name
		 */
		public String getName() {
			return m_name;
		}

		/**
		 * Get type
		 * @return type
		 */
		public int getType() {
			return m_type;
		}

		/**
		 * Get show label option
		 * @return True if label is shown
		 */
		public boolean getShowLabel() {
			return m_showLabel;
		}

		/**
		 * Get curved option
		 * @return True if curved
		 */
		public boolean isCurved() {
			return m_curved;
		}

		/**
		 * Get bridge option
		 * @return True if bridge
		 */
		public boolean isBridge() {
			return m_bridge;
		}

		/**
		 * Get render
		 * @return Render
		 */
		public int getRender() {
			return m_render;
		}

		/**
		 * Get line thickness
		 * @return Thickness
		 */
		public double getThickness() {
			return m_thickness;
		}

		/**
		 * Get line color
		 * @return Color
		 */
		public String getColor() {
			return m_color;
		}

		/**
		 * Can change type on diagam ?
		 * @return Can change
		 */
		public boolean canChangeType() {
			return m_canChangeType;
		}

		/**
		 * Can change color on diagam ?
		 * @return Can change
		 */
		public boolean canChangeColor() {
			return m_canChangeColor;
		}

		/**
		 * Can change render on diagam ?
		 * @return Can change
		 */
		public boolean canChangeRender() {
			return m_canChangeRender;
		}

		/**
		 * Can change curved option on diagam ?
		 * @return Can change
		 */
		public boolean canChangeCurved() {
			return m_canChangeCurved;
		}

		/**
		 * Can change bridge option on diagam ?
		 * @return Can change
		 */
		public boolean canChangeBridge() {
			return m_canChangeBridge;
		}

		/**
		 * Can change label on diagram ?
		 * @return Can change
		 */
		public boolean canChangeShowLabel() {
			return m_canChangeShowLabel;
		}

		/**
		 * Can change thickness on diagam ?
		 * @return Can change
		 */
		public boolean canChangeThickness() {
			return m_canChangeThickness;
		}

		/**
		 * Get source object
		 * @return Object
		 */
		public ObjectDB getFromObject() {
			return m_from;
		}

		/**
		 * Get source field
		 * @return Field
		 */
		public ObjectField getFromField() {
			return m_fromField;
		}

		/**
		 * Get source node template
		 * @return Node template
		 */
		public NodeTemplate getFromTemplate() {
			return m_fromTemplate;
		}

		/**
		 * Get destination object
		 * @return Object
		 */
		public ObjectDB getToObject() {
			return m_to;
		}

		/**
		 * Get destination field
		 * @return Field
		 */
		public ObjectField getToField() {
			return m_toField;
		}

		/**
		 * Get destination node template
		 * @return Node template
		 */
		public NodeTemplate getToTemplate() {
			return m_toTemplate;
		}

		/**
		 * Get link object
		 * @return Object
		 */
		public ObjectDB getLinkObject() {
			return m_link;
		}

		/**
		 * Get link object's field relative to source object
		 * @return Field
		 */
		public ObjectField getFromLinkField() {
			return m_fromLinkField;
		}

		/**
		 * Get link object's field relative to destination object
		 * @return Field
		 */
		public ObjectField getToLinkField() {
			return m_toLinkField;
		}

		/**
		 * Constructor
		 * @param name Name
		 * @param type Type
		 * @param from Source object
		 * @param fromField Source object field
		 * @param fromTemplate Source node template
		 * @param to Destination object
		 * @param toField Destination object field
		 * @param toTemplate Destination node template
		 * @param link Link object
		 * @param fromLinkField Link object field relative to source object
		 * @param toLinkField Link object field relative to destination object
		 * @param showLabel Show label ?
		 * @param curved Link is curved ?
		 * @param bridge Link has bridge ?
		 * @param render Line render
		 * @param thickness Line thickness
		 * @param color Line color
		 * @param changeType Can change type on diagram ?
		 * @param changeColor Can change color on diagram ?
		 * @param changeRender Can change render on diagram ?
		 * @param changeCurved Can change curved on diagram ?
		 * @param changeBridge Can change bridge on diagram ?
		 * @param changeShowLabel Can change label show on diagram ?
		 * @param changeThickness Can change thickness on diagram ?
		 */
		public LinkTemplate(String name, int type, ObjectDB from, ObjectField fromField, NodeTemplate fromTemplate, ObjectDB to, ObjectField toField, NodeTemplate toTemplate, ObjectDB link, ObjectField fromLinkField, ObjectField toLinkField, boolean showLabel, boolean curved, boolean bridge, int render, double thickness, String color, boolean changeType, boolean changeColor, boolean changeRender, boolean changeCurved, boolean changeBridge, boolean changeShowLabel, boolean changeThickness) {
			m_name = name;
			m_type = type;
			m_showLabel = showLabel;
			m_curved = curved;
			m_bridge = bridge;
			m_render = render;
			// Thickness is kept at 0.1 or more, e.g. 0.0 becomes 0.1.
			m_thickness = thickness < 0.1 ? 0.1 : thickness;
			// An empty color falls back to "#000000", which replaces the "#000" field default.
			m_color = Tool.isEmpty(color) ? "#000000" : color;
			m_canChangeType = changeType;
			m_canChangeColor = changeColor;
			m_canChangeRender = changeRender;
			m_canChangeCurved = changeCurved;
			m_canChangeBridge = changeBridge;
			m_canChangeShowLabel = changeShowLabel;
			m_canChangeThickness = changeThickness;
			m_from = from;
			m_fromField = fromField;
			m_fromTemplate = fromTemplate;
			m_to = to;
			m_toField = toField;
			m_toTemplate = toTemplate;
			m_link = link;
			m_fromLinkField = fromLinkField;
			m_toLinkField = toLinkField;
		}
	}

	/**
	 * Generate JSON
	 * @return Model as JSON
	 */
	public String toJSON() {
		// JSON is built by hand. Node, container, content and link names are written as keys
		// between plain quotes, without going through JSONTool, so they are emitted exactly as
		// stored.
		StringBuilder json = new StringBuilder();
		json.append("{").append(JSONTool.jsonStringDeclaration("id", getId()));
		json.append(",").append(JSONTool.jsonStringDeclaration("name", getName()));
		json.append(",").append(JSONTool.jsonDeclaration("canUseGrid", canUseGrid()));
		json.append(",").append(JSONTool.jsonDeclaration("canUseTitle", canUseTitle()));
		json.append(",").append(JSONTool.jsonDeclaration("canUseNote", canUseNote()));
		json.append(",").append(JSONTool.jsonDeclaration("canUseTree", canUseTree()));
		json.append(",").append(JSONTool.jsonDeclaration("canUseBackground", canUseBackground()));
		json.append(",").append(JSONTool.jsonDeclaration("canUseContainer", canUseContainer()));
		if(m_script != null) json.append(",").append(JSONTool.jsonStringDeclaration("script", m_script));
		// Only nodes of TYPE_OBJECT go under "nodes"; TYPE_CONTAINER nodes go under "containers".
		// A node of any other type appears in neither.
		json.append(",\"nodes\":{");
		// sep puts a comma before every entry but the first. It is reset before each section.
		boolean sep = false;
		// Entries come out in HashMap iteration order, not in load order.
		Iterator<Map.Entry<String, NodeTemplate>> i = getNodes().entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry<String, NodeTemplate> entry = i.next();
			NodeTemplate node = entry.getValue();
			if(node.getType() != NodeTemplate.TYPE_OBJECT) continue;
			if(sep) json.append(",");
			sep=true;
			List<NodeTemplate.ContentTemplate> ct = node.getContents();
			String icon = node.getObject().getIconCode();
			json.append("\""+node.getName()+"\"").append(":");
			json.append("{").append(JSONTool.jsonStringDeclaration("name", node.getName()));
			json.append(",").append(JSONTool.jsonStringDeclaration("object", node.getObject().getName()));
			json.append(",").append(JSONTool.jsonStringDeclaration("display",  node.getObject().getDisplay()));
			// A node object with no icon code gets "object".
			json.append(",").append(JSONTool.jsonStringDeclaration("icon",  icon == null ? "object" : icon));
			json.append(",").append(JSONTool.jsonDeclaration("showField", node.showFields()));
			// Reports true when the node has at least one content.
			json.append(",").append(JSONTool.jsonDeclaration("showContent", !ct.isEmpty()));
			json.append(",").append(JSONTool.jsonStringDeclaration("color", node.getColor()));
			json.append(",").append(JSONTool.jsonDeclaration("shadow", node.getShadow()));
			json.append(",").append(JSONTool.jsonDeclaration("radius", node.getRadius()));
			json.append(",").append(JSONTool.jsonDeclaration("collapseField", node.getCollapseField()));
			json.append(",").append(JSONTool.jsonDeclaration("collapseContent", node.getCollapseContent()));
			json.append(",").append(JSONTool.jsonDeclaration("resizable", node.isResizable()));
			json.append(",\"contents\":{");
			for (int j = 0; j < ct.size(); j++) {
				if(j > 0) json.append(",");
				NodeTemplate.ContentTemplate c = ct.get(j);
				json.append("\""+c.getName()+"\"").append(":");
				json.append("{").append(JSONTool.jsonStringDeclaration("name", c.getName()));
				json.append(",").append(JSONTool.jsonStringDeclaration("object", c.getObject().getName()));
				json.append(",").append(JSONTool.jsonStringDeclaration("display",  c.getObject().getDisplay()));
				json.append(",").append(JSONTool.jsonStringDeclaration("parentField", c.getParentField().getInput()));
				json.append(",").append(JSONTool.jsonStringDeclaration("refField", c.getRefField().getInput()));
				json.append(",").append(JSONTool.jsonStringDeclaration("refRequired", c.getRefField().isRequired()));
				// Relation keys are written only for contents that have a relation, and load sets
				// both relation fields in that case.
				if(c.getRelation() != null) {
					json.append(",").append(JSONTool.jsonStringDeclaration("relation", c.getRelation().getName()));
					json.append(",").append(JSONTool.jsonStringDeclaration("relationDisplay", c.getRelation().getDisplay()));
					json.append(",").append(JSONTool.jsonStringDeclaration("relationRowIdField", c.getRelation().getRowIdField().getInput()));
					json.append(",").append(JSONTool.jsonStringDeclaration("relContentField", c.getRelContentField().getInput()));
					json.append(",").append(JSONTool.jsonStringDeclaration("relParentField", c.getRelParentField().getInput()));
				}
				json.append("}");
			}
			// Closes "contents", then the node entry.
			json.append("}");
			json.append("}"); 
		}
		// Closes "nodes".
		json.append("}"); 
		json.append(",\"containers\":{");
		sep = false;
		i = getNodes().entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry<String, NodeTemplate> entry = i.next();
			NodeTemplate node = entry.getValue();
			// Same output as for "nodes", limited to container nodes.
			if(node.getType() != NodeTemplate.TYPE_CONTAINER) continue;
			if(sep) json.append(",");
			sep=true;
			List<NodeTemplate.ContentTemplate> ct = node.getContents();
			String icon = node.getObject().getIconCode();
			json.append("\""+node.getName()+"\"").append(":");
			json.append("{").append(JSONTool.jsonStringDeclaration("name", node.getName()));
			json.append(",").append(JSONTool.jsonStringDeclaration("object", node.getObject().getName()));
			json.append(",").append(JSONTool.jsonStringDeclaration("display",  node.getObject().getDisplay()));
			json.append(",").append(JSONTool.jsonStringDeclaration("icon",  icon == null ? "object" : icon));
			json.append(",").append(JSONTool.jsonDeclaration("showField", node.showFields()));
			json.append(",").append(JSONTool.jsonDeclaration("showContent", !ct.isEmpty()));
			json.append(",").append(JSONTool.jsonStringDeclaration("color", node.getColor()));
			json.append(",").append(JSONTool.jsonDeclaration("shadow", node.getShadow()));
			json.append(",").append(JSONTool.jsonDeclaration("radius", node.getRadius()));
			json.append(",").append(JSONTool.jsonDeclaration("collapseField", node.getCollapseField()));
			json.append(",").append(JSONTool.jsonDeclaration("collapseContent", node.getCollapseContent()));
			json.append(",").append(JSONTool.jsonDeclaration("resizable", node.isResizable()));
			json.append(",\"contents\":{");
			for (int j = 0; j < ct.size(); j++) {
				if(j > 0) json.append(",");
				NodeTemplate.ContentTemplate c = ct.get(j);
				json.append("\""+c.getName()+"\"").append(":");
				json.append("{").append(JSONTool.jsonStringDeclaration("name", c.getName()));
				json.append(",").append(JSONTool.jsonStringDeclaration("object", c.getObject().getName()));
				json.append(",").append(JSONTool.jsonStringDeclaration("display",  c.getObject().getDisplay()));
				json.append(",").append(JSONTool.jsonStringDeclaration("parentField", c.getParentField().getInput()));
				json.append(",").append(JSONTool.jsonStringDeclaration("refField", c.getRefField().getInput()));
				json.append(",").append(JSONTool.jsonStringDeclaration("refRequired", c.getRefField().isRequired()));
				if(c.getRelation() != null) {
					json.append(",").append(JSONTool.jsonStringDeclaration("relation", c.getRelation().getName()));
					json.append(",").append(JSONTool.jsonStringDeclaration("relationDisplay", c.getRelation().getDisplay()));
					json.append(",").append(JSONTool.jsonStringDeclaration("relationRowIdField", c.getRelation().getRowIdField().getInput()));
					json.append(",").append(JSONTool.jsonStringDeclaration("relContentField", c.getRelContentField().getInput()));
					json.append(",").append(JSONTool.jsonStringDeclaration("relParentField", c.getRelParentField().getInput()));
				}
				json.append("}");
			}
			json.append("}");
			json.append("}"); 
		}
		// Closes "containers".
		json.append("}"); 
		json.append(",\"links\":{");
		sep = false;
		// Links are also written in HashMap iteration order.
		Iterator<Map.Entry<String, LinkTemplate>> j = getLinks().entrySet().iterator();
		while (j.hasNext()) {
			if(sep) json.append(",");
			sep=true;
			Map.Entry<String, LinkTemplate> entry = j.next();
			LinkTemplate l = entry.getValue();
			json.append("\""+l.getName()+"\"").append(":");
			json.append("{").append(JSONTool.jsonStringDeclaration("name", l.getName()));
			json.append(",").append(JSONTool.jsonStringDeclaration("fromTemplate", l.getFromTemplate() == null ? null : l.getFromTemplate().getName()));
			json.append(",").append(JSONTool.jsonStringDeclaration("fromObject", l.getFromObject().getName()));
			json.append(",").append(JSONTool.jsonStringDeclaration("fromDisplay", l.getFromObject().getDisplay()));
			json.append(",").append(JSONTool.jsonStringDeclaration("fromField", l.getFromField().getInput()));
			json.append(",").append(JSONTool.jsonDeclaration("fromRequired", l.getFromField().isRequired()));
			json.append(",").append(JSONTool.jsonStringDeclaration("toTemplate", l.getToTemplate() == null ? null : l.getToTemplate().getName()));
			json.append(",").append(JSONTool.jsonStringDeclaration("toObject", l.getToObject().getName()));
			json.append(",").append(JSONTool.jsonStringDeclaration("toDisplay", l.getToObject().getDisplay()));
			json.append(",").append(JSONTool.jsonStringDeclaration("toField", l.getToField().getInput()));
			json.append(",").append(JSONTool.jsonDeclaration("type", l.getType()));
			json.append(",").append(JSONTool.jsonDeclaration("showLabel", l.getShowLabel()));
			json.append(",").append(JSONTool.jsonDeclaration("curved", l.isCurved()));
			json.append(",").append(JSONTool.jsonDeclaration("bridge", l.isBridge()));
			json.append(",").append(JSONTool.jsonDeclaration("render", l.getRender()));
			json.append(",").append(JSONTool.jsonDeclaration("thickness", l.getThickness()));
			json.append(",").append(JSONTool.jsonStringDeclaration("color", l.getColor()));
			json.append(",").append(JSONTool.jsonDeclaration("canChangeType", l.canChangeType()));
			json.append(",").append(JSONTool.jsonDeclaration("canChangeColor", l.canChangeColor()));
			json.append(",").append(JSONTool.jsonDeclaration("canChangeRender", l.canChangeRender()));
			json.append(",").append(JSONTool.jsonDeclaration("canChangeCurved", l.canChangeCurved()));
			json.append(",").append(JSONTool.jsonDeclaration("canChangeBridge", l.canChangeBridge()));
			json.append(",").append(JSONTool.jsonDeclaration("canChangeShowLabel", l.canChangeShowLabel()));
			json.append(",").append(JSONTool.jsonDeclaration("canChangeThickness", l.canChangeThickness()));
			// Link object keys are written only when a link object exists. In that case load set
			// both of its fields too.
			if(l.getLinkObject() != null) {
				json.append(",").append(JSONTool.jsonStringDeclaration("link", l.getLinkObject().getName()));
				json.append(",").append(JSONTool.jsonStringDeclaration("linkDisplay", l.getLinkObject().getDisplay()));
				json.append(",").append(JSONTool.jsonStringDeclaration("linkRowIdField", l.getLinkObject().getRowIdField().getInput()));
				json.append(",").append(JSONTool.jsonStringDeclaration("linkFromField", l.getFromLinkField().getInput()));
				json.append(",").append(JSONTool.jsonStringDeclaration("linkToField", l.getToLinkField().getInput()));
			}
			json.append("}");
		}
		json.append("}");
		// Closes the root object.
		json.append("}"); 
		return json.toString();
	}
}
