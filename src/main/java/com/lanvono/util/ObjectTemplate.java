package com.lanvono.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Object template
 */
public class ObjectTemplate implements Serializable {
	/**
	 * Parses an object template into a tree of Node objects. Bracketed tags become typed nodes,
	 * and all other text becomes STRING nodes. Area, panel and zone tags are expanded further.
	 */
	private static final long serialVersionUID = 1L;

	// Tags
	public static final String TAG_OPEN_ZONE = "OPENZONE";
	public static final String TAG_CLOSE_ZONE = "CLOSEZONE";
	public static final String TAG_ZONE = "ZONE";
	public static final String TAG_APP_NAME = "APPNAME";
	public static final String TAG_SYSPARAM = "SYSPARAM";
	public static final String TAG_TEXT = "TEXT";
	public static final String TAG_OBJECT_NAME = "OBJNAME"; //Nom technique de l'objet
	public static final String TAG_OBJECT_INST = "OBJINST"; //Nom technique de l'objet + instance
	public static final String TAG_OBJECT_LABEL = "OBJLABEL";
	public static final String TAG_HOMEURL = "HOMEURL";
	public static final String TAG_EXTOBJECTURL = "EXTOBJECTURL";
	public static final String TAG_EXTOBJECTPUBLICURL = "EXTOBJECTPUBLICURL";
	public static final String TAG_CONTENTURL = "CONTENTURL";
	public static final String TAG_RESOURCEURL = "RESOURCEURL";
	public static final String TAG_IMAGERESOURCEURL = "IMAGERESOURCEURL";
	public static final String TAG_ICONRESOURCEURL = "ICONRESOURCEURL";
	public static final String TAG_CSSRESOURCEURL = "CSSRESOURCEURL";
	public static final String TAG_JSRESOURCEURL = "JSRESOURCEURL";
	public static final String TAG_HTMLRESOURCEURL = "HTMLRESOURCEURL";
	public static final String TAG_MDRESOURCEURL = "MDRESOURCEURL";
	public static final String TAG_PDFRESOURCEURL = "PDFRESOURCEURL";

	public static final String TAG_FIELD_LABEL = "LABEL";
	public static final String TAG_FIELD_VALUE = "VALUE";
	public static final String TAG_FIELD_INPUT = "INPUT";
	public static final String TAG_FIELD_LABELINPUT = "LABELINPUT";

	public static final String TAG_PARAM = "PARAM";
	public static final String TAG_NAVBAR = "NAVBAR";
	public static final String TAG_ACTION = "ACTION";
	public static final String TAG_SAVE = "SAVE";
	public static final String TAG_SAVECLOSE = "SAVECLOSE";
	public static final String TAG_CLOSE = "CLOSE";
	public static final String TAG_CONFIRM_DELETE = "CONFIRM";

	public static final String TAG_ACTION_ICONS = "ICONS";

	public static final String TAG_AREA = "AREA";
	public static final String TAG_PANEL = "PANEL";
	
	public static final String TAG_MAP = "MAP";
	
	public static final String TAG_TIMESHEET = "TIMESHEET";
	
	public static final String TAG_AGENDA = "AGENDA";

	// Fictive tags
	public static final String ROOT = "ROOT";
	public static final String STRING = "STRING";

	public static final String ELT_AREA = "ELTAREA";
	public static final String ELT_DIV = "ELTDIV";
	public static final String ELT_PANEL = "ELTPANEL";

	// All tags
	private static final String[] TAGS = { TAG_AREA, TAG_PANEL, TAG_OPEN_ZONE, TAG_CLOSE_ZONE, TAG_ZONE, TAG_FIELD_LABEL, TAG_FIELD_VALUE, TAG_FIELD_INPUT, TAG_FIELD_LABELINPUT,
			TAG_PARAM, TAG_SYSPARAM, TAG_TEXT, TAG_HOMEURL, TAG_EXTOBJECTURL, TAG_EXTOBJECTPUBLICURL, TAG_CONTENTURL, TAG_RESOURCEURL, TAG_IMAGERESOURCEURL, TAG_ICONRESOURCEURL, TAG_CSSRESOURCEURL, TAG_JSRESOURCEURL,
			TAG_HTMLRESOURCEURL, TAG_ACTION, TAG_SAVE, TAG_SAVECLOSE, TAG_CLOSE, TAG_CONFIRM_DELETE, TAG_ACTION_ICONS, TAG_OBJECT_NAME, TAG_OBJECT_INST, TAG_OBJECT_LABEL, TAG_NAVBAR, TAG_MAP, TAG_TIMESHEET, TAG_AGENDA };

	/**
	 * Returns a copy, so callers cannot change the list that getTag matches against. Only names in
	 * TAGS are recognised as tags; any other bracketed name stays literal text.
	 */
	public static String[] getTags() {
		return Arrays.copyOf(TAGS, TAGS.length);
	}

	private ObjectDB object = null;
	private Node root = null;

	/**
	 * Get root node
	 * @return Root <code>Node</code>
	 */
	public Node getRoot() {
		return root;
	}

	/**
	 * Object Template.
	 * Parse object template and generate tree.
	 * 
	 * @param object Object
	 */
	public ObjectTemplate(ObjectDB object) {
		this.object = object;
	}

	/**
	 * Template parsing
	 * @return Root node
	 */
	public Node parse() {
		// Each call rebuilds the tree from the object's current template and replaces any earlier
		// root.
		root = new Node(ROOT, null);
		parseRec(object.getTemplate(), root);

		return root;
	}

	/**
	 * Template recursive parsing
	 * @param template Template content
	 * @param node Node
	 */
	private void parseRec(String template, Node node) {
		// A null or blank template adds no children.
		if (template == null || template.trim().length() == 0) {
			// Do nothing...
		} else {
			int begin = 0;
			int open = template.indexOf("[", begin);

			if (open >= 0) {
				while (open >= 0) {
					// Skips nested bracket pairs, so for "[AREA:[PANEL:1]]" the close is the final
					// bracket, not the inner one.
					int close = getLastIndex(template, open);

					// From the end of the last parsed tag to the end becomes one STRING node, and
					// parsing stops.
					if (close < 0) {
						// Ignore unclosed bracket that could be a string
						node.addChild(new Node(STRING, template.substring(begin)));
						begin = template.length();
						break;
					}

					// Null when the bracket is not followed by a listed tag name and then ':' or
					// ']'.
					String tag = getTag(template, open);

					if (tag != null) {
						// Do the string match with <node> tag
						if (open - begin > 0) {
							String before = template.substring(begin, open);
							node.addChild(new Node(STRING, before));
						}

						String content = null;
						try {
							// For "[ZONE:1, 2]" at 0, the tag length is 4, so content is
							// substring(6, 10) = "1, 2", stripped to "1,2". For "[SAVE]" the start
							// index exceeds close, substring throws, and content stays null.
							content = template.substring(open + tag.length() + 2, close).replaceAll("\\s", "");
						} catch (Exception e) {
							// Do nothing
						}

						Node n = new Node(tag, content);
						node.addChild(n);

						// Only areas and panels get child nodes. Zones only read a trailing
						// collapse suffix, with no area numbers.
						if (TAG_AREA.equals(tag)) {
							parseArea(n);
						} else if (TAG_PANEL.equals(tag)) {
							parsePanel(n);
						} else if (TAG_ZONE.equals(tag) || TAG_OPEN_ZONE.equals(tag)) {
							parseNumCollapse(n, content, open, false, true);
						}

						begin = close + 1;
						open = (begin < template.length() ? template.indexOf("[", begin) : -1);
					} else {
						// String do not match with a tag => ignore tag and continue parsing after closing bracket
						node.addChild(new Node(STRING, template.substring(begin, close + 1)));

						begin = close + 1;
						open = (begin < template.length() ? template.indexOf("[", begin) : -1);
					}
				}
			} else {
				// String do not match with a tag => keep initial content
				node.addChild(new Node(STRING, template));
				begin = template.length();
			}

			if (begin < template.length()) {
				String after = template.substring(begin);
				node.addChild(new Node(STRING, after));
			}
		}
	}

	/**
	 * Return tag if tag match in template string at position
	 * 
	 * @param template Template content
	 * @param pos Position
	 * @return Tag
	 */
	private String getTag(String template, int pos) {
		String tag = null;
		for (int i = 0; tag == null && i < TAGS.length; i++) {
			// A match must start exactly at pos and the name must be followed by ':' or ']', so
			// LABEL does not match "[LABELINPUT:". The first hit in TAGS order wins.
			if (pos == template.indexOf("[" + TAGS[i] + ":", pos) || pos == template.indexOf("[" + TAGS[i] + "]", pos))
				tag = TAGS[i];
		}

		return tag;
	}

	/**
	 * Parse field area node to add panel and div (no inside area mode)
	 * @param area Area node
	 */
	private void parseArea(Node area) {
		// Expands an area's content. Comma lists between tags become field areas or divs. Unknown
		// tags are logged and dropped rather than kept as text, and an unclosed bracket ends the
		// area.
		if (area == null || area.content == null || area.content.length() == 0) {
			// Do nothing...
		} else {
			int begin = 0;
			int open = area.content.indexOf("[", begin);

			if (open < 0) {
				// There is no tag in area content => it's just a list of fields/div
				parseNumCollapse(area, area.content, 0, true, true);
			} else {
				while (open >= 0) {
					int close = getLastIndex(area.content, open);

					if (close < 0) {
						AppLog.error(getClass(), "parseArea", "Template error, bracket \"]\" missing in content: " + area.content, null, null);
						break;
					}

					String tag = getTag(area.content, open);

					if (tag != null) {
						if (open - begin > 0) {
							String before = area.content.substring(begin, open);
							// Text before a tag is parsed without collapse, so a collapse suffix
							// is honoured only in the trailing part.
							parseNumCollapse(area, before, begin, true, false);
						}

						String subcontent = null;
						try {
							// Not whitespace-stripped here; parseRec already stripped the whole
							// area content.
							subcontent = area.content.substring(open + tag.length() + 2, close);
						} catch (Exception e) {
							// Do nothing
						}

						Node n = new Node(tag, subcontent);
						area.addChild(n);

						// Only panels are expanded further inside an area.
						if (TAG_PANEL.equals(n.tag))
							parsePanel(n);

						begin = close + 1;
						open = (begin < area.content.length() ? area.content.indexOf("[", begin) : -1);
					} else {
						// String do not match with a tag => ignore tag and continue parsing after closing bracket
						AppLog.error(getClass(), "parseArea", "Unknown tag name in content: " + area.content, null, null);

						begin = close + 1;
						open = (begin < area.content.length() ? area.content.indexOf("[", begin) : -1);
					}
				}

				if (begin < area.content.length()) {
					String after = area.content.substring(begin);
					parseNumCollapse(area, after, begin, true, true);
				}
			}
		}
	}

	/**
	 * Parse comma separated list like panels or fields
	 * @param node Parent node
	 * @param content Content to parse
	 * @param position Position to begin to parse
	 * @param areaNum Parse area numbers
	 * @param collapse Parse collapse
	 */
	private void parseNumCollapse(Node node, String content, int position, boolean areaNum, boolean collapse) {
		if (node == null || content == null || content.length() == 0) {
			// Do nothing...
		} else {
			// Check for pane/zone collapse
			if (collapse) {
				// The collapse suffix is the single character after the last colon. "=" means not
				// collapsible, "-" collapsed, "#" more collapsed. For "1,2:-" the flags become
				// collapsible and collapsed, and "1,2" is left to parse.
				int idx = content.lastIndexOf(':');
				if (idx >= 0 && idx + 1 < content.length()) {
					String zone = content.substring(idx + 1);
					if (zone.matches("[-+=#]{1}")) {
						node.collapsible = !("=".equals(zone));
						node.collapsed = "-".equals(zone);
						node.morecollapsed = "#".equals(zone);
						content = content.substring(0, idx);
						// An area node keeps its original content, suffix included.
						if (!TAG_AREA.equals(node.tag))
							node.content = content;
					}
				}
			}

			if (areaNum) {
				String[] items = content.split(",");

				for (int i = 0; items != null && i < items.length; i++) {
					if (items[i] == null || items[i].length() <= 0)
						continue;

					String item = items[i].trim();

					// Display a formated string (div)
					int num = -1;
					try {
						// Numeric items, 0 or more, are field area numbers. Anything else,
						// including negatives, becomes an ELT_DIV node.
						num = Integer.parseInt(item);
					} catch (Exception e) {
						// Do nothing
					}

					if (num < 0) {
						// Element that do not match an area (field, button, arbitrary message...)
						node.addChild(new Node(ELT_DIV, item));
					} else {
						// Display a field area
						FieldArea fa = object.getFieldArea(num);

						// The object's field area is used unless it is missing or has an empty id,
						// in which case it is loaded. If neither exists, the number produces no
						// node.
						if (fa == null || Tool.isEmpty(fa.getAreaId())) {
							// Load field area content
							FieldArea loadFa = FieldArea.load(object, num);
							if (loadFa != null)
								fa = loadFa;
						}

						if (fa != null) {
							Node n = new Node(ELT_AREA, item);
							node.addChild(n);
							// The field area's own template is parsed like a full template under
							// the ELT_AREA node.
							parseRec(fa.getTemplate(), n);
						}
					}
				}
			}
		}
	}

	/**
	 * Parse panel
	 * @param node Panel naode
	 */
	private void parsePanel(Node node) {
		if (node == null || node.content == null || node.content.length() == 0) {
			// Do nothing...
		} else {
			// Runs before the split so the suffix is removed from the content first. "a,b:-" gives
			// views "a" and "b", not "b:-".
			parseNumCollapse(node, node.content, 0, false, true);

			String[] views = node.content.split(",");

			for (int i = 0; views != null && i < views.length; i++) {
				String view = views[i];
				node.addChild(new Node(ELT_PANEL, view));
			}
		}
	}

	/**
	 * Return node last index
	 * 
	 * @param tpl Template
	 * @param fromIndex Index where to begin to find index
	 * @return Index
	 */
	private static int getLastIndex(String tpl, int fromIndex) {
		// Parenthesis stack rank
		int count = 0;

		// Returns the index of the ']' closing the '[' at fromIndex, counting nested pairs, or -1
		// if it is never closed. Example: "[AREA:[PANEL:1]]" from 0 gives 15.
		for (int i = fromIndex + 1; i < tpl.length(); i++) {
			int beg = tpl.indexOf("[", i);
			int end = tpl.indexOf("]", i);

			// With no later '[', skip one more ']' for each nested tag still open.
			if (beg < 0) {
				// No new open bracket, we look for next corresponding close bracket
				for (int j = 0; j < count; j++)
					end = tpl.indexOf("]", end + 1);
				return end;
			}

			if (beg > end) {
				// A close bracket are find, return position or continue to search current bracket last position
				if (count == 0)
					return end;
				else {
					count--;
					i = end;
				}
			} else {
				// A subtag is found, we must find the last bracket position of this subtag
				count++;
				i = beg;
			}
		}

		return -1;
	}

	/**
	 * Being an inner class, each Node holds a reference to its ObjectTemplate, so serializing a
	 * node also writes the template.
	 */
	public class Node implements Serializable {
		private static final long serialVersionUID = 1L;

		public String tag = null;
		public String content = null;
		/**
		 * Defaults hold unless a collapse suffix sets them.
		 */
		public boolean collapsible = true;
		public boolean collapsed = false; //Default state when collapsible
		public boolean morecollapsed = false;
		/**
		 * Stays null until the first addChild; readers must check for null.
		 */
		public List<Node> children = null;

		public Node(String tag, String content) {
			super();
			this.tag = tag;
			this.content = content;
		}

		public void addChild(Node n) {
			if (children == null)
				children = new ArrayList<Node>();

			children.add(n);
		}

		@Override
		public String toString() {
			return toString(this, "");
		}

		/**
		 * Each level is indented four more spaces. Collapse flags are printed only for area, panel
		 * and zone nodes.
		 */
		public String toString(Node node, String decal) {
			if (node == null)
				return "";

			String s = "";
			s += decal + "----------------------\n";
			s += decal + node.tag + "\n";
			s += decal + "content(" + node.content + ")\n";

			if (TAG_AREA.equals(node.tag) || TAG_PANEL.equals(node.tag) || TAG_ZONE.equals(node.tag) || TAG_OPEN_ZONE.equals(node.tag))
				s += decal + "collapsible:" + node.collapsible + " collapsed:" + node.collapsed + " morecollapsed:" + node.morecollapsed + "\n";
			decal += "    ";

			for (int i = 0; node.children != null && i < node.children.size(); i++)
				s += toString(node.children.get(i), decal);

			return s;
		}
	}

	@Override
	public String toString() {
		return root == null ? "" : root.toString();
	}
}
