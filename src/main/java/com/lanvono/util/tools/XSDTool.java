package com.lanvono.util.tools;

import com.lanvono.bpm.Activity;
import com.lanvono.bpm.ActivityFile;
import com.lanvono.bpm.Data;
import com.lanvono.bpm.DataFile;
import com.lanvono.bpm.Processus;
import com.lanvono.bpm.Transition;
import com.lanvono.util.AppLog;
import com.lanvono.util.Crosstab;
import com.lanvono.util.DocumentDB;
import com.lanvono.util.Grant;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.Tool;
import com.lanvono.util.TreeView;
import com.lanvono.util.exceptions.GetException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XML Schema XML reading/writing tools
 */
public class XSDTool {
	/**
	 * Static methods only; no instances.
	 */
	private XSDTool() {}

	/** @deprecated field names separator */
	@Deprecated
	public static final String XSD_DOT_REPLACEMENT = "__";

	/** Item tag name */
	public static final String XSD_ITEM = "item";
	/** Action tag name */
	public static final String XSD_ACTION = "action";
	/** Searched page filter tag name */
	public static final String XSD_SEARCH_PAGE = "_search_page_";
	/** More rows filter tag name */
	public static final String XSD_SEARCH_MORE = "_search_more_";
	/** Count tag name */
	public static final String XSD_COUNT = "_count_";
	/** Num page tag name */
	public static final String XSD_NUM_PAGE = "_num_page_";
	/** Max page tag name */
	public static final String XSD_MAX_PAGE = "_max_page_";
	/** Crosstab filter tag name */
	public static final String XSD_CROSSTAB = "_crosstab_";
	/** Order field filter name prefix */
	public static final String XSD_ORDER_PREFIX = "order__";
	/** Min date field filter name prefix */
	public static final String XSD_DATE_MIN_PREFIX = "dmin__";
	/** Max date field filter name prefix */
	public static final String XSD_DATE_MAX_PREFIX = "dmax__";
	/** DBDOC field name prefix */
	public static final String XSD_DBDOC_PREFIX = "dbdoc__";
	/** Child field name prefix */
	public static final String XSD_CHILD_PREFIX = "child_";

	/**
	 * Simple XML field generation from string value
	 * @param name field name
	 * @param value field value
	 * @return XML field string
	 */
	public static String simpleXmlField(String name, String value) {
		return simpleXmlField(name, value, false);
	}

	/**
	 * Simple XML field generation from string value
	 * @param name field name
	 * @param value field value
	 * @param cdata CDATA ?
	 * @return XML field string
	 */
	public static String simpleXmlField(String name, String value, boolean cdata) {
		// A null value gives a self-closing element; otherwise the value is escaped or
		// CDATA-wrapped.
		return value == null ? "<" + name + "/>" : "<" + name + ">" + toXsdString(value, cdata) + "</" + name + ">";
	}

	/**
	 * Return the XSD type for Lanvono builtin type
	 * @param type Lanvono builtin type
	 * @return the XSD type associated to the Lanvono type
	 */
	public static String xsdType(int type) {
		// Any code not listed maps to "string".
		switch (type) {
			case ObjectField.TYPE_INT:
				return "int";
			case ObjectField.TYPE_FLOAT:
				return "float";
			case ObjectField.TYPE_BIGDECIMAL:
				return "decimal";
			case ObjectField.TYPE_DATE:
				return "date";
			case ObjectField.TYPE_TIME:
				return "time";
			case ObjectField.TYPE_DATETIME:
				return "dateTime";
			case ObjectField.TYPE_BOOLEAN:
				return "boolean";
			default:
				return "string";
		}
	}

	/**
	 * Get XSD field equivalent name
	 * @param fieldInputName Lanvono field input name
	 * @return the XSD equivalent field name
	 */
	public static String toXsdName(String fieldInputName) {
		// Only the first dot is replaced: "a.b.c" gives "a__b.c". fromXsdName restores only the
		// first "__", so a name containing "__" before its dot comes back changed: "x__y.z" gives
		// "x__y__z", which returns as "x.y__z".
		return fieldInputName.replaceFirst("\\.", XSD_DOT_REPLACEMENT);
	}

	/**
	 * Get Lanvono field input name from XSD field name
	 * @param fieldXsdName XSD field name
	 * @return the Lanvono field input name
	 */
	public static String fromXsdName(String fieldXsdName) {
		return fromXsdName(fieldXsdName, true);
	}

	/**
	 * Get Lanvono field input name from XSD field name
	 * @param fieldXsdName XSD field name
	 * @param dotReplacement dot replacement activated ?
	 * @return the Lanvono field input name
	 */
	public static String fromXsdName(String fieldXsdName, boolean dotReplacement) {
		// The greedy ".*:" removes everything up to the last colon, dropping any namespace prefix:
		// "ns:a__b" gives "a__b", then "a.b". "__" contains no regex metacharacters, so it works
		// directly as a pattern.
		String n = fieldXsdName.replaceFirst(".*:", "");
		return dotReplacement ? n.replaceFirst(XSD_DOT_REPLACEMENT, ".") : n;
	}

	/**
	 * Generate valid XSD string from DB string
	 * @param s the DB string to encode
	 * @return the valid XSD string
	 */
	public static String toXsdString(String s) {
		return toXsdString(s, false);
	}

	/**
	 * Generate valid XSD string from DB string
	 * @param s the DB string to encode
	 * @param cdata CDATA have attribute
	 * @return the valid XSD string
	 */
	public static String toXsdString(String s, boolean cdata) {
		// Null passes through as null so callers can write an empty element.
		return s != null ? (cdata ? XMLTool.cdata(s) : Tool.toXML(s)) : null;
	}

	/**
	 * Convert to XSD datetime format
	 * @param d DB date string
	 * @return XSD datetime string
	 */
	public static String toXsdDateTime(String d) {
		// The space between date and time becomes "T". Values without a space, such as date-only
		// or time-only values, pass unchanged. Null or empty gives the fixed value
		// "0001-01-01T00:00:00", which fromXsdDateTime maps back to "", so an empty date survives
		// the round trip.
		return d != null && d.length() > 0 ? d.replaceFirst(" ", "T") : "0001-01-01T00:00:00";
	}

	/**
	 * Convert from XSD datetime format to DB date
	 * @param d datetime string
	 * @return date string
	 */
	public static String fromXsdDateTime(String d) {
		// d must not be null. Only the exact fixed value becomes empty, and only the first "T" is
		// turned back into a space.
		return "0001-01-01T00:00:00".equals(d) ? "" : d.replaceFirst("T", " ");
	}

	/**
	 * Get boolean value
	 * @param b boolean string
	 * @return boolean value or null
	 */
	public static Boolean toXsdBoolean(String b) {
		// Null or empty gives null; otherwise Tool.isTrue decides.
		return b != null && b.length() > 0 ? Tool.isTrue(b) : null;
	}

	/**
	 * Convert boolean value to DB string value
	 * @param b boolean string
	 * @return DB equivalent boolean string
	 */
	public static String fromXsdBoolean(String b) {
		// Null or empty gives "", meaning no value; otherwise "1" or "0".
		return b != null && b.length() > 0 ? Tool.isTrue(b) ? "1" : "0" : "";
	}

	/**
	 * Get float value
	 * @param f float string
	 * @return float value or null
	 */
	public static Double toXsdFloat(String f) {
		// Null or empty gives null; non-numeric text throws NumberFormatException.
		return f != null && f.length() > 0 ? Double.valueOf(f) : null;
	}

	/**
	 * Get decimal value
	 * @param f decimal string
	 * @return decimal value or null
	 */
	public static String toXsdDecimal(String f) {
		// toString keeps the scale and exponent form: "1.50" stays "1.50" and "1E+3" stays "1E+3".
		// Non-numeric text throws NumberFormatException.
		return f != null && f.length() > 0 ? new BigDecimal(f).toString() : null;
	}

	/**
	 * Get integer value
	 * @param i integer string
	 * @return integer value or null
	 */
	public static Integer toXsdInt(String i) {
		return i != null && i.length() > 0 ? Integer.valueOf(i) : null;
	}

	/**
	 * Generate the context schema
	 * @param obj object reference
	 * @return the XML schema of the SOAP context
	 */
	public static String xsdContextSchema(ObjectDB obj) {
		StringBuilder xsd = new StringBuilder();
		xsd.append("<xsd:complexType name=\"" + obj.getName() + "Context\">");
		xsd.append("<xsd:sequence>");
			xsd.append("<xsd:element name=\"context\" nillable=\"false\" type=\"xsd:int\"/>");
			xsd.append("<xsd:element name=\"parent\" nillable=\"true\" type=\"xsd:string\"/>");
			xsd.append("<xsd:element name=\"param\" nillable=\"true\" type=\"xsd:string\"/>");
		xsd.append("</xsd:sequence>");
		xsd.append("</xsd:complexType>");
		return xsd.toString();
	}

	/**
	 * Generate the meta data schema
	 * @param obj object reference
	 * @return the XML schema of meta data
	 */
	public static String xsdMetaDataSchema(ObjectDB obj) {
		StringBuilder xsd = new StringBuilder();

		xsd.append("<xsd:complexType name=\"" + obj.getName() + "FieldMetaData\">");
		xsd.append("<xsd:sequence>");
			xsd.append("<xsd:element name=\"name\" nillable=\"true\" type=\"xsd:string\"/>");
			xsd.append("<xsd:element name=\"display\" nillable=\"true\" type=\"xsd:string\"/>");
			xsd.append("<xsd:element name=\"key\" nillable=\"true\" type=\"xsd:boolean\"/>");
			xsd.append("<xsd:element name=\"required\" nillable=\"true\" type=\"xsd:boolean\"/>");
			xsd.append("<xsd:element name=\"updatable\" nillable=\"true\" type=\"xsd:boolean\"/>");
			xsd.append("<xsd:element name=\"searchable\" nillable=\"true\" type=\"xsd:boolean\"/>");
			xsd.append("<xsd:element name=\"visible\" nillable=\"true\" type=\"xsd:int\"/>");
			xsd.append("<xsd:element name=\"extended\" nillable=\"true\" type=\"xsd:boolean\"/>");
			xsd.append("<xsd:element name=\"type\" nillable=\"true\" type=\"xsd:int\"/>");
			xsd.append("<xsd:element name=\"length\" nillable=\"true\" type=\"xsd:int\"/>");
			xsd.append("<xsd:element name=\"precision\" nillable=\"true\" type=\"xsd:int\"/>");
			xsd.append("<xsd:element name=\"defaultvalue\" nillable=\"true\" type=\"xsd:string\"/>");
		xsd.append("</xsd:sequence>");
		xsd.append("</xsd:complexType>");

		// These type names reference each other: ArrayOf<name>FieldMetaData holds
		// <name>FieldMetaData items and <name>MetaData holds the array. Renaming one means
		// renaming the references.
		xsd.append("<xsd:complexType name=\"ArrayOf" + obj.getName() + "FieldMetaData\">");
		xsd.append("<xsd:sequence>");
			xsd.append("<xsd:element name=\"item\" type=\"tns:" + obj.getName() + "FieldMetaData\" minOccurs=\"0\" maxOccurs=\"unbounded\"/>");
		xsd.append("</xsd:sequence>");
		xsd.append("</xsd:complexType>");

		xsd.append("<xsd:complexType name=\"" + obj.getName() + "MetaData\">");
		xsd.append("<xsd:sequence>");
			xsd.append("<xsd:element name=\"id\" nillable=\"true\" type=\"xsd:int\" minOccurs=\"0\"/>");
			xsd.append("<xsd:element name=\"name\" nillable=\"true\" type=\"xsd:string\" minOccurs=\"0\"/>");
			xsd.append("<xsd:element name=\"display\" nillable=\"true\" type=\"xsd:string\" minOccurs=\"0\"/>");
			xsd.append("<xsd:element name=\"create\" nillable=\"false\" type=\"xsd:boolean\"/>");
			xsd.append("<xsd:element name=\"update\" nillable=\"false\" type=\"xsd:boolean\"/>");
			xsd.append("<xsd:element name=\"delete\" nillable=\"false\" type=\"xsd:boolean\"/>");
			xsd.append("<xsd:element name=\"fields\" nillable=\"true\" type=\"tns:ArrayOf" + obj.getName() + "FieldMetaData\"/>");
		xsd.append("</xsd:sequence>");
		xsd.append("</xsd:complexType>");

		return xsd.toString();
	}

	/**
	 * Generate the XSD schema for a given field
	 * @param field field
	 * @param filter filter schema ?
	 * @param order add an order field ?
	 * @return the XML schema of the field
	 */
	public static String xsdFieldSchema(ObjectField field, boolean filter, boolean order) {
		StringBuilder xsd = new StringBuilder();
		// TYPE_DATE, TYPE_DATETIME and TYPE_TIME are the ones xsdType maps to date, dateTime and time.
		boolean isDate = field.getType() == ObjectField.TYPE_DATE || field.getType() == ObjectField.TYPE_DATETIME || field.getType() == ObjectField.TYPE_TIME;
		// Filter elements are always nillable. TYPE_ID and timestamp fields are nillable even when
		// required.
		boolean nillable = filter || !field.isRequired() || field.getType() == ObjectField.TYPE_ID || Tool.isTimestampField(field.getName());
		String name = toXsdName(field.getInput());
		// Filter elements are always plain strings, whatever the field type.
		String xsdtype = filter ? "string" : xsdType(field.getType());
		// A date filter becomes a dmin__/dmax__ pair instead of a single element, as written by
		// filtersToXsdData and read by xsdDataToFilters.
		if (filter && isDate) {
			xsd.append(xsdFieldSchema(XSD_DATE_MIN_PREFIX + name, xsdtype, nillable, false));
			xsd.append(xsdFieldSchema(XSD_DATE_MAX_PREFIX + name, xsdtype, nillable, false));
		} else {
			// Data elements use tns:<type>Value so they can carry an oldvalue attribute. Filter
			// elements use the plain xsd type.
			xsd.append(xsdFieldSchema(name, xsdtype, nillable, !filter));
		}
		// Document fields get an extra dbdoc__ element of type tns:Dbdoc, which xsdDbdocSchema
		// declares.
		if (!filter && field.isDocument())
			xsd.append("<xsd:element name=\"" + XSD_DBDOC_PREFIX + name + "\" nillable=\"true\" type=\"tns:Dbdoc\"/>");
		if (filter && order)
			xsd.append("<xsd:element name=\"" + XSD_ORDER_PREFIX + name + "\" nillable=\"" + nillable + "\" type=\"xsd:int\"/>");
		return xsd.toString();
	}

	/**
	 * Generate the XSD schema for a field
	 * @param name field name
	 * @param type XSD type
	 * @param nillable field nillable
	 * @param oldvalue use the type with old value attribute ?
	 * @return the XML schema of the field
	 */
	public static String xsdFieldSchema(String name, String type, boolean nillable, boolean oldvalue) {
		// With oldvalue, the element references a tns:<type>Value type of the kind built by
		// xsdValueSchema.
		if (oldvalue)
			return "<xsd:element name=\"" + name + "\" nillable=\"" + nillable + "\" type=\"tns:" + type + "Value\"/>";
		return "<xsd:element name=\"" + name + "\" nillable=\"" + nillable + "\" type=\"xsd:" + type + "\"/>";
	}

	/**
	 * Generate the XSD schema for an object
	 * @param obj Object reference
	 * @param filter filter schema ?
	 * @param action action plus ?
	 * @param extraElements additionnal elements
	 * @return the XSD schema
	 */
	public static String xsdSchema(ObjectDB obj, boolean filter, boolean action, String extraElements) {
		StringBuilder xsd = new StringBuilder();

		// Sequence order is action, paging elements, then fields in getFields order, which is the
		// order fieldsToXsdData writes them.
		xsd.append("<xsd:complexType name=\"" + obj.getName() + (filter ? "Filter" : "") + "\">");
		xsd.append("<xsd:sequence>");
			if (action) xsd.append("<xsd:element name=\"" + XSD_ACTION + "\" nillable=\"false\" type=\"xsd:string\"/>");
			if (filter) xsd.append("<xsd:element name=\"" + XSD_SEARCH_PAGE + "\" nillable=\"true\" type=\"xsd:int\"/>");
			if (filter) xsd.append("<xsd:element name=\"" + XSD_SEARCH_MORE + "\" nillable=\"true\" type=\"xsd:string\"/>");

			List<ObjectField> fields = obj.getFields();
			for (int i=0; i<fields.size(); i++) {
				ObjectField field = fields.get(i);
				if (field.getVisibility() != ObjectField.VIS_FORBIDDEN)
					xsd.append(xsdFieldSchema(field, filter, filter));
			}

			// Extra elements go inside the sequence after the fields; the tree view schema passes
			// its child_ arrays here.
			if (extraElements != null)
				xsd.append(extraElements);
		xsd.append("</xsd:sequence>");
		xsd.append("</xsd:complexType>");

		// Only data schemas get an ArrayOf type. Count and page elements come before the items, as
		// treeviewToXsdDataRecur writes them.
		if (!filter) {
			xsd.append("<xsd:complexType name=\"ArrayOf" + obj.getName() + "\">");
			xsd.append("<xsd:sequence>");
				xsd.append("<xsd:element name=\"" + XSD_COUNT + "\" nillable=\"true\" type=\"xsd:int\"/>");
				xsd.append("<xsd:element name=\"" + XSD_NUM_PAGE + "\" nillable=\"true\" type=\"xsd:int\"/>");
				xsd.append("<xsd:element name=\"" + XSD_MAX_PAGE + "\" nillable=\"true\" type=\"xsd:int\"/>");
				xsd.append("<xsd:element minOccurs=\"0\" maxOccurs=\"unbounded\" name=\"" + XSD_ITEM + "\" type=\"tns:" + obj.getName() +"\"/>");
			xsd.append("</xsd:sequence>");
			xsd.append("</xsd:complexType>");
		}
		return xsd.toString();
	}

	/**
	 * Generate the XSD complete BPM schema
	 * @param p the BPM process
	 * @return the XSD complete BPM schema
	 */
	public static String xsdSchema(Processus p) {
		StringBuilder xsd = new StringBuilder();

		xsd.append("<xsd:complexType name=\"BPMContext\">");
		xsd.append("<xsd:sequence>");
			xsd.append("<xsd:element name=\"pid\" nillable=\"false\" type=\"xsd:string\"/>");
			xsd.append("<xsd:element name=\"aid\" nillable=\"true\" type=\"xsd:string\"/>");
			xsd.append("<xsd:element name=\"step\" nillable=\"true\" type=\"xsd:string\"/>");
			xsd.append("<xsd:element name=\"status\" nillable=\"true\" type=\"xsd:string\"/>");
			xsd.append("<xsd:element name=\"display\" nillable=\"true\" type=\"xsd:string\"/>");
			xsd.append("<xsd:element name=\"plandate\" nillable=\"true\" type=\"xsd:string\"/>");
			xsd.append("<xsd:element name=\"deadlinedate\" nillable=\"true\" type=\"xsd:string\"/>");
			xsd.append("<xsd:element name=\"startdate\" nillable=\"true\" type=\"xsd:string\"/>");
			xsd.append("<xsd:element name=\"enddate\" nillable=\"true\" type=\"xsd:string\"/>");
			xsd.append("<xsd:element name=\"shorthelp\" nillable=\"true\" type=\"xsd:string\"/>");
			xsd.append("<xsd:element name=\"help\" nillable=\"true\" type=\"xsd:string\"/>");
		xsd.append("</xsd:sequence>");
		xsd.append("</xsd:complexType>");

		// Temporary objects of the system admin grant are used, so the schema does not depend on
		// the caller's grant.
		String data = xsdSchema(Grant.getSystemAdmin().getTmpObject("BPMData"), false, false, null);
		// String.replace rewrites every closing sequence tag, and a non-filter object schema has
		// two of them (the object type and its ArrayOf type), so both receive the appended
		// elements.
		xsd.append(data.replace("</xsd:sequence>", "<xsd:element minOccurs=\"0\" maxOccurs=\"unbounded\" name=\"value\" type=\"tns:string\"/></xsd:sequence>"));

		String act = xsdSchema(Grant.getSystemAdmin().getTmpObject("BPMActivity"), false, false, null);
		xsd.append(act.replace("</xsd:sequence>", "<xsd:element name=\"context\" nillable=\"true\" type=\"tns:BPMContext\"/><xsd:element minOccurs=\"0\" maxOccurs=\"unbounded\" name=\"activities\" type=\"tns:BPMData\"/></xsd:sequence>"));
		String tran = xsdSchema(Grant.getSystemAdmin().getTmpObject("BPMTransition"), false, false, null);
		xsd.append(tran);
		String pcs = xsdSchema(Grant.getSystemAdmin().getTmpObject("BPMProcess"), false, false, null);
		xsd.append(pcs.replace("</xsd:sequence>", "<xsd:element name=\"context\" nillable=\"true\" type=\"tns:BPMContext\"/><xsd:element minOccurs=\"0\" maxOccurs=\"unbounded\" name=\"activities\" type=\"tns:BPMActivity\"/><xsd:element minOccurs=\"0\" maxOccurs=\"unbounded\" name=\"transitions\" type=\"tns:BPMTransition\"/></xsd:sequence>"));

		return xsd.toString();
	}

	/**
	 * Generate the XSD schema for the full tree view
	 * @param tv tree view
	 * @return the full schema
	 */
	public static String xsdSchema(TreeView tv) {
		StringBuilder xsd = new StringBuilder();
		// The exported list ensures each object type is written once, even when it appears under
		// several nodes.
		xsdSchemaRecur(tv.getRoot(), xsd, new ArrayList<String>());
		return xsd.toString();
	}

	private static void xsdSchemaRecur(TreeView.TreeViewNode node, StringBuilder xsd, List<String> exported) {
		if(node == null)
			return;

		String extra = "";
		List<TreeView.TreeViewNode> children = node.getChildren();
		for(int i = 0; children != null && i < children.size(); i++) {
			TreeView.TreeViewNode child = children.get(i);
			// Only children that have an object and no action are included; xsdSchemaRecur applies
			// the same rule to decide which nodes get a type.
			if (child.getObject() != null && child.getAction() == null) {
				String name = child.getObject().getName();
				extra += "<xsd:element name=\""+XSD_CHILD_PREFIX+ name +"\" type=\"tns:ArrayOf"+ name +"\" nillable=\"true\"/>";
				// Children are visited before their parent is appended, so child types come first
				// in the output. The parent's extra elements hold one child_<name> element per
				// child, typed ArrayOf<name>.
				xsdSchemaRecur(child, xsd, exported);
			}
		}
		// Types are deduplicated by object name. If the same object appears under several nodes,
		// only the first one written (deepest first) contributes its child_ elements.
		if (node.getObject() != null && node.getAction() == null && !exported.contains(node.getObject().getName())) {
			exported.add(node.getObject().getName());
			xsd.append(xsdSchema(node.getObject(), false, true, extra));
		}
	}

	/**
	 * Generate the XSD data for the full tree view
	 * @param tv tree view
	 * @param id row id
	 * @param withDoc with binary documents
	 * @return the full XSD data
	 */
	public static String treeviewToXsdData(TreeView tv, String id, boolean withDoc) {
		StringBuilder xml = new StringBuilder();
		TreeView.TreeViewNode root = tv.getRootObject(null);
		ObjectDB obj = root.getObject();
		obj.resetFilters();
		obj.setListTree(false); // No tree view
		// An unknown row id gives an empty string. Filters are reset and list tree is disabled
		// before the select.
		if (obj.select(id)) {
			xml.append(fieldsToXsdData(obj, null, withDoc, false));
			treeviewToXsdDataRecur(root, obj.getValues(), withDoc, xml);
		}
		return xml.toString();
	}

	private static void treeviewToXsdDataRecur(TreeView.TreeViewNode node, String[] values, boolean withDoc, StringBuilder xml) {
		if(node == null)
			return;

		ObjectDB parent = node.getObject();
		// The same ObjectDB instance serves every row of this node and is overwritten by the
		// recursion below, so the parent's values are restored from the given row before join
		// values are read.
		parent.setValues(values);
		List<TreeView.TreeViewNode> children = node.getChildren();
		for(int i = 0; children != null && i < children.size(); i++) {
			TreeView.TreeViewNode child = children.get(i);
			ObjectDB obj = child.getObject();
			// Children with no join field on either side are skipped.
			if (obj != null && (child.getJoinField() != null || child.getJoinParentField() != null)) {
				obj.resetFilters();
				obj.setListTree(false);
				// Two join directions. With no child join field, the parent holds the foreign key,
				// so the child is filtered by its row id against the parent's field value.
				// Otherwise the child's join field is filtered by the parent's row id. An empty
				// key becomes "is null" instead of an empty filter.
				if (child.getJoinField() == null) {
					String filter = child.getJoinParentField().getValue();
					if (Tool.isEmpty(filter)) filter = "is null";
					obj.getRowIdField().setFilter(filter); // Foreign key is in parent
				} else {
					String filter = parent.getRowId();
					if (Tool.isEmpty(filter)) filter = "is null";
					child.getJoinField().setFilter(filter);
					obj.storeParentContext(parent, child.getJoinField().getName(), parent.getValues());
				}
				// The count comes before the search; a child with no rows gets no child_ element
				// at all.
				long count = obj.getCount();
				if (count > 0) {
					xml.append("<" + XSD_CHILD_PREFIX + obj.getName() + ">");
					List<String[]> objs = obj.search(child.getPagine());
					xml.append(XSDTool.simpleXmlField(XSDTool.XSD_COUNT, String.valueOf(count)));
					// Page number and max page are written only for paginated children; the schema
					// declares them nillable.
					if(child.getPagine()){
						xml.append(XSDTool.simpleXmlField(XSDTool.XSD_NUM_PAGE, String.valueOf(obj.getCurrentPage())));
						xml.append(XSDTool.simpleXmlField(XSDTool.XSD_MAX_PAGE, String.valueOf(obj.getMaxPage())));
					}
					for (int j=0; j<objs.size(); j++) {
						// Values are set before each item because fieldsToXsdData reads the
						// object's current values. The row is then passed down as parent values.
						obj.setValues(objs.get(j));
						xml.append("<" + XSD_ITEM + ">");
						xml.append(fieldsToXsdData(obj, null, withDoc, false));
						treeviewToXsdDataRecur(child, objs.get(j), withDoc, xml);
						xml.append("</" + XSD_ITEM + ">");
					}
					xml.append("</" + XSD_CHILD_PREFIX + obj.getName() + ">");
				}
			}
		}
	}

	/**
	 * Get XML meta data for an object
	 * @param obj object
	 * @param fieldsMetaData include fields meta data ?
	 * @param ns namespace
	 * @return the XML meta data for the object
	 */
	public static String objectXsdMetaData(ObjectDB obj, boolean fieldsMetaData, String ns) {
		StringBuilder xml = new StringBuilder();

		xml.append(simpleXmlField("id", obj.getId()));
		xml.append(simpleXmlField("name", obj.getName()));
		xml.append(simpleXmlField("display", obj.getDisplay()));
		// Create, update and delete rights are checked on the object name through the object's own
		// grant.
		xml.append(simpleXmlField("create", Boolean.toString(obj.getGrant().accessCreate(obj.getName()))));
		xml.append(simpleXmlField("update", Boolean.toString(obj.getGrant().accessUpdate(obj.getName()))));
		xml.append(simpleXmlField("delete", Boolean.toString(obj.getGrant().accessDelete(obj.getName()))));

		if (fieldsMetaData) {
			xml.append("<fields>");
			List<ObjectField> fields = obj.getFields();
			for (int i=0; i<fields.size(); i++) {
				ObjectField field =  fields.get(i);
				// Timestamp fields and visibility-4 fields are left out of the metadata.
				if (!Tool.isTimestampField(field.getName()) && field.getVisibility() != ObjectField.VIS_FORBIDDEN) {
					xml.append("<item>");
					xml.append(simpleXmlField("name", toXsdName(field.getInput())));
					xml.append(simpleXmlField("display", field.getDisplay()));
					xml.append(simpleXmlField("key", Boolean.toString(field.isFunctId())));
					xml.append(simpleXmlField("required", Boolean.toString(field.isRequired())));
					xml.append(simpleXmlField("updatable", Boolean.toString(field.isUpdatable())));
					xml.append(simpleXmlField("searchable", Integer.toString(field.getSearch())));
					xml.append(simpleXmlField("visible", Integer.toString(field.getVisibility())));
					xml.append(simpleXmlField("extended", Boolean.toString(field.isMore())));
					xml.append(simpleXmlField("type", Integer.toString(field.getType())));
					xml.append(simpleXmlField("length", Integer.toString(field.getSize())));
					xml.append(simpleXmlField("precision", Integer.toString(field.getFloatPrecision())));
					xml.append(simpleXmlField("defaultvalue", field.getDefault()));
					xml.append("</item>");
				}
			}
			xml.append("</fields>");
		}

		return xml.toString();
	}

	/**
	 * Get process XML meta data from context
	 * @param p business process
	 * @param activities get activities data
	 * @param context get global process context (conversation)
	 * @param ns namespace
	 * @return the XML meta data for the process
	 */
	public static String processXsdMetaData(Processus p, boolean activities, boolean context, String ns) {
		StringBuilder xml = new StringBuilder();

		ObjectDB pcs = p.getGrant().getTmpObject("BPMProcess");
		pcs.resetFilters();
		// If the process row cannot be selected, its fields are left out, but context and
		// activities are still written.
		if (pcs.select(p.getId()))
			xml.append(fieldsToXsdData(pcs, null));

		if (context) {
			xml.append("<context>");
			xml.append(simpleXmlField("pid", toXsdString(p.getPID())));
			xml.append(simpleXmlField("status", toXsdString("")));
			xml.append(simpleXmlField("display", p.getDisplay()));
			xml.append(simpleXmlField("plandate", toXsdString("")));
			xml.append(simpleXmlField("deadlinedate", toXsdString("")));
			xml.append(simpleXmlField("startdate", toXsdString("")));
			xml.append(simpleXmlField("enddate", toXsdString("")));
			xml.append("</context>");
		}

		if (activities) {
			xml.append("<activities>");
			List<Activity> acts = p.getActivities();
			for (int i=0; i<acts.size(); i++) {
				Activity a = acts.get(i);
				// The activities flag is also passed as the data flag, so each activity carries
				// its data.
				xml.append(activityXsdMetaData(a, null, activities, ns));
			}
			xml.append("</activities>");

			ObjectDB tran = p.getGrant().getTmpObject("BPMTransition");
			tran.resetFilters();
			xml.append("<transitions>");
			List<Transition> tras = p.getTransitions();
			for (int i=0; i<tras.size(); i++) {
				Transition t = tras.get(i);
				// Transitions that cannot be selected are skipped.
				if (tran.select(t.getId()))
					xml.append(fieldsToXsdData(tran, null));
			}
			xml.append("</transitions>");
		}
		return xml.toString();
	}

	/**
	 * Get activity XML meta data from context
	 * @param a activity
	 * @param af activity file
	 * @param data get activity data
	 * @param ns namespace
	 * @return the XML meta data for the activity
	 */
	public static String activityXsdMetaData(Activity a, ActivityFile af, boolean data, String ns) {
		StringBuilder xml = new StringBuilder();

		Processus p = a.getProcessus();
		ObjectDB act = p.getGrant().getTmpObject("BPMActivity");
		act.resetFilters();
		if (act.select(a.getId()))
			xml.append(fieldsToXsdData(act, null));

		if (af != null) {
			xml.append("<context>");
			xml.append(simpleXmlField("pid", toXsdString(af.getPID())));
			xml.append(simpleXmlField("aid", toXsdString(af.getAID())));
			xml.append(simpleXmlField("status", toXsdString(String.valueOf(af.getStatus()))));
			xml.append(simpleXmlField("display", a.getDisplay()));
			xml.append(simpleXmlField("plandate", toXsdString(af.getPlanDate())));
			xml.append(simpleXmlField("deadlinedate", toXsdString(af.getDeadline())));
			xml.append(simpleXmlField("startdate", toXsdString(af.getStartDate())));
			xml.append(simpleXmlField("enddate", toXsdString(af.getEndDate())));
			xml.append(simpleXmlField("shorthelp", a.getMiniHelp()));
			xml.append(simpleXmlField("help", a.getHelp()));
			xml.append("</context>");
		}

		if (data) {
			ObjectDB d = p.getGrant().getTmpObject("BPMData");
			d.resetFilters();
			xml.append("<data>");
			Iterator<Data> ds = a.getData();
			while (ds.hasNext()) {
				Data dt = ds.next();
				if (d.select(dt.getId()))
					xml.append(fieldsToXsdData(d, null));
				// With an activity file, each data element is followed by its stored values.
				if (af != null) {
					DataFile df = af.getDataFile(dt.getGroup(), dt.getName(), true);
					String[] values = df.getValues();
					for(int i = 0; i < values.length; i++)
						xml.append(simpleXmlField("value", toXsdString(values[i])));
				}
			}
			xml.append("</data>");
		}
		return xml.toString();
	}

	/**
	 * Get DB object field values into XML data
	 * @param obj object
	 * @param ns namespace
	 * @return the XML string
	 */
	public static String fieldsToXsdData(ObjectDB obj, String ns) {
		return fieldsToXsdData(obj, ns, false, false);
	}

	/**
	 * Get DB object field values into XML data
	 * @param obj object
	 * @param ns namespace
	 * @param dbdoc get documents ?
	 * @param client for client data
	 * @return the XML string
	 */
	public static String fieldsToXsdData(ObjectDB obj, String ns, boolean dbdoc, boolean client) {
		StringBuilder xml = new StringBuilder();
		List<ObjectField> fields = obj.getFields();
		for (int i=0; i<fields.size(); i++) {
			ObjectField field =  fields.get(i);
			// Fields with visibility VIS_FORBIDDEN are skipped here, as in the schema, filter and metadata
			// writers, so data elements line up with the declared sequence.
			if (field.getVisibility() != ObjectField.VIS_FORBIDDEN) {
				String v = field.getValue();
				String n = (ns != null ? ns + ":" : "") + toXsdName(field.getInput());
				if (!Tool.isEmpty(v)) {
					xml.append("<" + n + ">");
					switch (field.getType()) {
						case ObjectField.TYPE_INT:
						// TYPE_INT, TYPE_DOC and TYPE_IMAGE are written as int. A value that is not an integer
						// throws NumberFormatException, which nothing in this method catches.
						case ObjectField.TYPE_DOC:
						case ObjectField.TYPE_IMAGE:
							Integer y = toXsdInt(v);
							xml.append(y != null ? y.toString() : "");
							break;
						case ObjectField.TYPE_FLOAT:
							// Double.toString changes the text form: "1" becomes "1.0" and
							// "10000000" becomes "1.0E7".
							Double x = toXsdFloat(v);
							xml.append(x != null ? x.toString() : "");
							break;
						case ObjectField.TYPE_BIGDECIMAL:
							v = toXsdDecimal(v);
							xml.append(v != null ? v.toString() : "");
							break;
						case ObjectField.TYPE_DATE:
						case ObjectField.TYPE_TIME:
						case ObjectField.TYPE_DATETIME:
							xml.append(toXsdDateTime(v));
							break;
						case ObjectField.TYPE_BOOLEAN:
							xml.append(toXsdBoolean(v));
							break;
						// TYPE_STRING is wrapped in CDATA only when it spans several lines. On input,
						// xsdDataToFields keeps its text uncleaned.
						case ObjectField.TYPE_STRING:
							// CDATA only for multi-line values
							xml.append(toXsdString(v, v.indexOf('\n') >= 0));
							break;
						case ObjectField.TYPE_HTML:
						case ObjectField.TYPE_LONG_STRING:
						case ObjectField.TYPE_NOTEPAD:
							xml.append(toXsdString(v, true));
							break;
						default:
							xml.append(toXsdString(v));
					}
					xml.append("</" + n + ">");
				} else {
					// Empty values are written as xsi:nil elements, so the enclosing document must
					// declare the xsi prefix.
					xml.append("<" + n + " xsi:nil=\"true\"/>");
				}
				// The dbdoc__ element directly follows its field element, matching the schema
				// order. A failure to load the document is logged, and the field element written
				// above stays.
				if (dbdoc && field.isDocument()) {
					try {
						xml.append(dbdocToXsdData(obj.getGrant(), field, client));
					} catch(Exception e) {
						AppLog.log("DCOREWS001", XSDTool.class, "fieldsToXsdData", (String) null, e, obj.getGrant());
					}
				}
			}
		}
		return xml.toString();
	}

	/**
	 * Get activity (container widget) context
	 * @param context activity context
	 * @return the XML string of activity context
	 */
	public static String activityToXsd(ActivityFile context) {
		Activity a = context.getActivity();
		List<DataFile> dfs = context.getDataFiles();
		StringBuilder xml = new StringBuilder();
		xml.append("<context>");
		xml.append("<pid>").append(context.getPID()).append("</pid>");
		xml.append("<step>").append(a.getStep()).append("</step>");
		xml.append("<aid>").append(context.getAID()).append("</aid>");
		xml.append("</context>");
		xml.append("<data>");
		for(int i = 0; dfs != null && i < dfs.size(); i++) {
			DataFile df = dfs.get(i);
			String[] values = df.getValues();
			xml.append("<dtf_data_id__dta_group>").append(df.getGroup()).append("</dtf_data_id__dta_group>");
			xml.append("<dtf_data_id__dta_name>").append(df.getName()).append("</dtf_data_id__dta_name>");
			for(int j = 0; values != null && j < values.length; j++)
				xml.append("<value>").append(toXsdString(values[j], true)).append("</value>");
		}
		xml.append("</data>");
		return xml.toString();
	}

	/**
	 * Get DB filters into XML data
	 * @param obj object
	 * @param ns namespace
	 * @param pagine with searched page
	 * @param more with more rows
	 * @return the XML string of filters
	 */
	public static String filtersToXsdData(ObjectDB obj, String ns, boolean pagine, boolean more) {
		StringBuilder xml = new StringBuilder();

		String page = "";
		if (obj.useLimit() && pagine)
			page = String.valueOf(obj.getCurrentPage());
		// The page is empty unless a limit is in use and paging was asked for. Every element has
		// xmlns="" so it stays unqualified inside a parent with a default namespace.
		xml.append("<" + XSD_SEARCH_PAGE + " xsi:type=\"xsd:string\" xmlns=\"\">" + page + "</" + XSD_SEARCH_PAGE + ">");
		xml.append("<" + XSD_SEARCH_MORE + " xsi:type=\"xsd:string\" xmlns=\"\">" + (more ? "1" : "0") + "</" + XSD_SEARCH_MORE + ">");
		for (int i=0; i < obj.getFields().size(); i++) {
			ObjectField f = obj.getField(i);
			if (f.getVisibility() != ObjectField.VIS_FORBIDDEN) {
				String n = (ns != null ? ns + ":" : "") + toXsdName(f.getInput());
				if (f.getType() == ObjectField.TYPE_DATE || f.getType() == ObjectField.TYPE_DATETIME || f.getType() == ObjectField.TYPE_TIME) {
					// Empty date bounds become the fixed empty date, which xsdDataToFilters reads
					// back as an empty bound.
					xml.append("<" + XSD_DATE_MIN_PREFIX + n + " xsi:type=\"xsd:string\" xmlns=\"\">" + toXsdDateTime(f.getFilterDateMin()) + "</" + XSD_DATE_MIN_PREFIX + n + ">");
					xml.append("<" + XSD_DATE_MAX_PREFIX + n + " xsi:type=\"xsd:string\" xmlns=\"\">" + toXsdDateTime(f.getFilterDateMax()) + "</" + XSD_DATE_MAX_PREFIX + n + ">");
				} else {
					xml.append("<" + n + " xsi:type=\"xsd:string\" xmlns=\"\">" + toXsdString(f.getFilter()) + "</" + n + ">"); // Escaping strings
				}
				// An order element is written for every visible field, date or not.
				xml.append("<" + XSD_ORDER_PREFIX + n + " xsi:type=\"xsd:int\" xmlns=\"\">" + f.getOrder() + "</" + XSD_ORDER_PREFIX + n + ">");
			}
		}
		return xml.toString();
	}

	/**
	 * Set DB object field values from XML data
	 * @param obj object
	 * @param node node to read
	 * @return the action attribute
	 */
	public static String xsdDataToFields(ObjectDB obj, Node node) {
		return xsdDataToFields(obj, node, false);
	}

	/**
	 * Set DB object field values from XML data
	 * @param obj object
	 * @param node node to read
	 * @param client is for client
	 * @return the action attribute
	 */
	public static String xsdDataToFields(ObjectDB obj, Node node, boolean client) {
		String action = null;
		if (node != null) {
			obj.resetValues();
			String id = null;
			NodeList elements = node.getChildNodes();
			// The first element whose converted name matches the row id field name supplies the
			// id; the search stops there.
			for (int i=0; id == null && elements != null && i<elements.getLength(); i++)
				if (fromXsdName(elements.item(i).getNodeName()).equals(obj.getRowIdField().getName()))
					id = Tool.cleanString(elements.item(i).getTextContent());

			// Outside client mode, a real row id loads the stored record before the XML is
			// applied, so fields absent from the XML keep their stored values. An empty or default
			// row id starts from the values cleared above.
			if (!client && id != null && id.length() > 0 && !id.equals(ObjectField.DEFAULT_ROW_ID)) {
				obj.resetFilters();
				obj.select(id);
			}

			// Old values stand in for the values only when no row id is given, to search the row
			// by its former keys below; a row given by its id keeps the new values.
			action = xsdDataToFields(obj, elements, id, !client && Tool.isEmpty(id));

			// Outside client mode, foreign keys are completed first; only if that still leaves no
			// row id is searchRowId asked. When it finds a row, select overwrites every value from
			// the first pass, so the XML is applied again on top (without old values) and foreign
			// keys completed again. When it finds nothing, the row id is set to DEFAULT_ROW_ID.
			if (!client) {
				obj.completeForeignKeys();

				id = obj.getRowId();
				if (Tool.isEmpty(id)) {
					id = obj.searchRowId(ObjectField.DEFAULT_ROW_ID);
					if (Tool.isEmpty(id)) {
						id = ObjectField.DEFAULT_ROW_ID;
						obj.setRowId(id);
					} else {
						obj.resetFilters();
						if(obj.select(id)) {
							xsdDataToFields(obj, elements, id, false);
							obj.completeForeignKeys();
						}
					}
				}
			}
		}
		return action;
	}

	/**
	 * Set DB object field values from XML data
	 * @param obj object
	 * @param elements list of nodes
	 * @param row_id row id
	 * @param oldvalues read old values ?
	 * @return the action attribute
	 */
	private static String xsdDataToFields(ObjectDB obj, NodeList elements, String row_id, boolean oldvalues) {
		String action = null;

		// Only element nodes are read, so whitespace text between elements is ignored. The
		// namespace prefix is stripped but "__" is kept, so prefix tests run on the raw name.
		for (int i=0; elements != null && i<elements.getLength(); i++) {
			Node element = elements.item(i);
			if (element.getNodeType() == Node.ELEMENT_NODE) {
				String nodeName = fromXsdName(element.getNodeName(), false);

				if (nodeName.startsWith(XSD_DBDOC_PREFIX)) {
					// The rest of a dbdoc__ name maps to a field. The document is bound to this
					// object, that field and the given row id. Unknown fields are ignored.
					ObjectField field = obj.getInput(fromXsdName(nodeName.substring(XSD_DBDOC_PREFIX.length())));
					if (field != null) {
						DocumentDB doc = xsdDbdoc(element);
						if (doc != null) {
							doc.setObjectRef(obj.getName());
							doc.setFieldRef(field.getName());
							doc.setRowIdRef(row_id);
							field.setDocument(doc);
						}
					}
				} else if (XSD_ACTION.equals(nodeName)) {
					action = Tool.cleanString(element.getTextContent());

				} else {
					ObjectField field = obj.getInput(fromXsdName(nodeName), false);
					if (field != null) {
						switch (field.getType()) {
							case ObjectField.TYPE_DATE:
							case ObjectField.TYPE_DATETIME:
							case ObjectField.TYPE_TIME:
								field.setValue(fromXsdDateTime(Tool.cleanString(element.getTextContent())));
								break;
							case ObjectField.TYPE_BOOLEAN:
								field.setValue(fromXsdBoolean(Tool.cleanString(element.getTextContent())));
								break;
							// These types keep the raw text, without cleanString, so surrounding
							// whitespace and line breaks are preserved. On output they use CDATA,
							// always for TYPE_HTML, TYPE_LONG_STRING and TYPE_NOTEPAD.
							case ObjectField.TYPE_STRING:
							case ObjectField.TYPE_HTML:
							case ObjectField.TYPE_LONG_STRING:
							case ObjectField.TYPE_NOTEPAD:
								field.setValue(element.getTextContent());
								break;
							default:
								field.setValue(Tool.cleanString(element.getTextContent()));
						}
						if (oldvalues && element.hasAttributes()) {
							Node att = element.getAttributes().getNamedItem("oldvalue");
							if (att != null) {
								String code = att.getNodeValue();
								field.setValue((code != null ? code : ""));
							}
						}
					}
				}
			}
		}
		return action;
	}

	/**
	 * Get document from XML node
	 * @param node node to read
	 * @return the document
	 */
	public static DocumentDB xsdDbdoc(Node node) {
		// Null comes back only for a null node. Otherwise a document is always built, with null
		// name, path or mime and size 0 when those children are missing. A repeated child replaces
		// the earlier one.
		DocumentDB doc = null;
		if (node != null) {
			String name = null;
			String mime = null;
			String path = null;
			String data = null;

			NodeList cn = node.getChildNodes();
			for (int i=0; cn != null && i<cn.getLength(); i++) {
				Node n = cn.item(i);
				if (n.getNodeType() == Node.ELEMENT_NODE) {
					String nodeName = fromXsdName(n.getNodeName(), false);
					if ("name".equals(nodeName))
						name = Tool.cleanString(n.getTextContent());
					else if ("mime".equals(nodeName))
						mime = Tool.cleanString(n.getTextContent());
					else if ("path".equals(nodeName))
						path = Tool.cleanString(n.getTextContent());
					else if ("data".equals(nodeName))
						data = Tool.cleanString(n.getTextContent());
				}
			}

			byte[] b = null;
			int size = 0;
			// The size is the decoded byte count, not the length of the Base64 text.
			if (data != null) {
				b = Base64Tool.decode(data);
				size = b.length;
			}
			doc = new DocumentDB(name, path, mime, size, 0);
			doc.setBytes(b);
		}
		return doc;
	}

	/**
	 * Set DB filter field values from XML data
	 * @param obj object
	 * @param node node to read
	 * @return true if a searched page was given
	 */
	public static boolean xsdDataToFilters(ObjectDB obj, Node node) {
		// Filters and orders are cleared first, so any field absent from the message ends up
		// unfiltered and unordered.
		obj.resetFilters();
		obj.resetOrders(true);

		Integer pagine = null;
		Boolean more = null;

		NodeList attributes = node.getChildNodes();
		for (int i=0; attributes != null && i<attributes.getLength(); i++) {
			Node attribute = attributes.item(i);
			if (attribute.getNodeType() == Node.ELEMENT_NODE) {
				String nodeName = fromXsdName(attribute.getNodeName(), false);
				if (XSD_SEARCH_PAGE.equals(nodeName)) {
					// Non-numeric page text throws NumberFormatException.
					pagine = toXsdInt(Tool.cleanString(attribute.getTextContent()));
					AppLog.log("DCOREWS001", XSDTool.class, "Search pagine", (pagine == null ? "null" : "page = " + pagine));
				} else if (XSD_SEARCH_MORE.equals(nodeName)) {
					more = toXsdBoolean(Tool.cleanString(attribute.getTextContent()));
					AppLog.log("DCOREWS001", XSDTool.class, "Search more", (more == null ? "null" : more.toString()));
				} else {
					String f = null, inputField = null;
					if (nodeName.startsWith(XSD_DATE_MIN_PREFIX))
						inputField = fromXsdName(nodeName.substring(XSD_DATE_MIN_PREFIX.length()));
					else if (nodeName.startsWith(XSD_DATE_MAX_PREFIX))
						inputField = fromXsdName(nodeName.substring(XSD_DATE_MAX_PREFIX.length()));
					else if (nodeName.startsWith(XSD_ORDER_PREFIX))
						inputField = fromXsdName(nodeName.substring(XSD_ORDER_PREFIX.length()));
					else if (!nodeName.startsWith(XSD_CROSSTAB)) // Ignore crosstab filter
						inputField = fromXsdName(nodeName);
					if (inputField != null) {
						ObjectField field = obj.getInput(inputField);
						f = Tool.cleanString(attribute.getTextContent());
						AppLog.log("DCOREWS001", XSDTool.class, "Search", inputField + " = " + f);
						// Order elements set the sort order; empty text gives 0. Non-numeric text
						// throws NumberFormatException.
						if (field != null && nodeName.startsWith(XSD_ORDER_PREFIX)) {
							Integer order = toXsdInt(f);
							field.setOrder(order != null ? order.intValue() : 0);
						} else if (field != null && f != null) {
							switch (field.getType()) {
								case ObjectField.TYPE_DATE:
								case ObjectField.TYPE_DATETIME:
								case ObjectField.TYPE_TIME:
									// A date filter is set only for non-empty text, as "%" plus
									// the bound. The fixed empty date written by filtersToXsdData
									// converts to an empty bound.
									if (f.length() > 0) {
										field.setFilter("%");
										if (nodeName.startsWith(XSD_DATE_MIN_PREFIX))
											field.setFilterDateMin(fromXsdDateTime(f));
										else if (nodeName.startsWith(XSD_DATE_MAX_PREFIX))
											field.setFilterDateMax(fromXsdDateTime(f));
									}
									break;
								default:
									// Empty filter text becomes "%" for non-date fields.
									field.setFilter(f.length() == 0 ? "%" : f);
							}
						} else if (field != null) {
							field.setFilter("is null");
						}
					}
				}
			}
		}

		obj.setMoreRows(more == null ? false : more.booleanValue());
		// Without a page element, paging is reset to page 0 and max page 0.
		if (pagine == null) {
			obj.setCurrentPage(0);
			obj.setMaxPage(0);
		} else {
			int p = pagine.intValue();
			// The clamp below reads getMaxPage after this call. Examples: page 7 with max page 3
			// becomes 3, and page -1 becomes 0. A negative page passes 0 to getCount; otherwise
			// the grant's max rows are passed when more rows were asked for, and its min rows when
			// not.
			obj.getCount(p < 0 ? 0 : (obj.isMoreRows() ? obj.getGrant().getMaxRows() : obj.getGrant().getMinRows()));
			if (p < 0)
				p = 0;
			else if (p > obj.getMaxPage())
				p = obj.getMaxPage();
			obj.setCurrentPage(p);
		}

		// True whenever a page element was given, even if its value was clamped.
		return pagine != null;
	}

	/**
	 * Get item of list of object in XML
	 * @param obj object
	 * @param vals fields value
	 * @param ns namespace
	 * @return the XML string of item
	 */
	public static String listItemToXsdData(ObjectDB obj, String[] vals, String ns) {
			obj.setValues(vals);
			return XSDTool.fieldsToXsdData(obj, ns);
	}

	/**
	 * Read XML Node and get context
	 * @param attributes node attributes
	 * @return the context
	 */
	public static String[] xsdReadContext(NodeList attributes) {
		String step = null;
		String aid = null;
		String pid = null;
		// The result order is pid, step, aid; a missing element leaves null and a repeated one
		// replaces the earlier value.
		for (int i = 0; attributes != null && i < attributes.getLength(); i++) {
			Node n = attributes.item(i);
			if ("step".equals(n.getNodeName()))
				step = n.getTextContent();
			else if ("aid".equals(n.getNodeName()))
				aid = n.getTextContent();
			else if ("pid".equals(n.getNodeName()))
				pid = n.getTextContent();
		}
		return new String[] {pid, step, aid};
	}

	/**
	 * Modify file container widget from XML data
	 * @param context context
	 * @param data node to read
	 */
	public static void xsdDataToContext(ActivityFile context, NodeList data) {
		// Each element child is one data file. A file not yet in the context is created, and its
		// values are replaced entirely by the listed ones.
		for (int i = 0; data != null && i < data.getLength(); i++) {
			Node d = data.item(i);
			if (d.getNodeType() == Node.ELEMENT_NODE) {
				String group = null;
				String name = null;

				ArrayList<String> values = new ArrayList<String>();
				NodeList l = d.getChildNodes();
				for (int j = 0; l != null && j < l.getLength(); j++) {
					Node n = l.item(j);
					String nodeName = n.getNodeName();
					if ("value".equals(nodeName))
						values.add(n.getTextContent());
					else if ("dtf_data_id__dta_group".equals(nodeName))
						group = n.getTextContent();
					else if ("dtf_data_id__dta_name".equals(nodeName))
						name = n.getTextContent();
				}

				DataFile df = context.getDataFile(group, name, false);
				if (df == null)
					df = context.addDataFile(group, name, "");
				df.clearValues();
				df.setValues(values);
			}
		}
	}

	/**
	 * Modify process context data from XML data 
	 * @param p process
	 * @param node node to read
	 */
	public static void xsdProcessContext(Processus p, Node node) {
		if (node != null) {
			NodeList context = null;
			NodeList attributes = node.getChildNodes();
			// Only the first "context" child is read; only pid and display are applied.
			for (int i = 0; context == null && attributes != null && i < attributes.getLength(); i++) {
				Node attribute = attributes.item(i);
				if ("context".equals(attribute.getNodeName()))
					context = attribute.getChildNodes();
			}
			for (int i = 0; context != null && i < context.getLength(); i++) {
				Node n = context.item(i);
				String name = n.getNodeName();
				if ("pid".equals(name))
					p.setPID(n.getTextContent());
				else if ("display".equals(name))
					p.setDisplay(n.getTextContent());
			}
		}
	}

	/**
	 * Modify Activity context from XML data
	 * @param p process
	 * @param node node to read
	 * @return the associated activity file
	 */
	public static ActivityFile xsdActivityContext(Processus p, Node node) {
		if (node == null) return null; 
		Activity a = null;
		NodeList context = null;
		NodeList data = null;
		NodeList attributes = node.getChildNodes();
		// The loop stops as soon as "context" is found, so "data" and "step" children are read
		// only when they come before "context" in the input.
		for (int i = 0; context == null && attributes != null && i < attributes.getLength(); i++) {
			Node attribute = attributes.item(i);
			if ("context".equals(attribute.getNodeName()))
				context = attribute.getChildNodes();
			else if ("data".equals(attribute.getNodeName()))
				data = attribute.getChildNodes();
			else if ("step".equals(attribute.getNodeName()))
				a = p.getActivity(attribute.getTextContent());
		}

		// Without a step that names a known activity, null comes back and the context is not read.
		if (a == null) return null;

		// Display and help values are set on the shared Activity, the dates and ids on the new
		// file.
		ActivityFile af = new ActivityFile(a, "");
		for (int i = 0; context != null && i < context.getLength(); i++) {
			Node n = context.item(i);
			String name = n.getNodeName();
			if ("pid".equals(name))
				af.setPID(n.getTextContent());
			else if ("aid".equals(name))
				af.setAID(n.getTextContent());
			else if ("display".equals(name))
				a.setDisplay(n.getTextContent());
			else if ("plandate".equals(name))
				af.setPlanDate(n.getTextContent());
			else if ("deadlinedate".equals(name))
				af.setDeadline(n.getTextContent());
			else if ("startdate".equals(name))
				af.setStartDate(n.getTextContent());
			else if ("enddate".equals(name))
				af.setEndDate(n.getTextContent());
			else if ("shorthelp".equals(name))
				a.setShortHelp(n.getTextContent());
			else if ("help".equals(name))
				a.setHelp(n.getTextContent());
		}
		xsdDataToContext(af, data);

		return af;
	}

	/**
	 * List of DB object fields values into XML data
	 * @param obj object
	 * @param res list of rows values
	 * @param ns namespace
	 * @return the XML string
	 */
	public static String listToXsdData(ObjectDB obj, List<String[]> res, String ns) {
		StringBuilder xml = new StringBuilder();
		String t = (ns != null ? ns + ":" : "") + XSD_ITEM;
		// Each row is wrapped in a prefixed item element. listItemToXsdData sets the row into obj,
		// so obj holds the last row afterward.
		for (int i=0; res != null && i<res.size(); i++)
			xml.append("<" + t + ">" + listItemToXsdData(obj, res.get(i), ns) + "</" + t + ">");
		return xml.toString();
	}

	/**
	 * Get XML message
	 * @param message message
	 * @param xmlns prefix
	 * @param ns namespace
	 * @return the XML string
	 */
	public static String message(String message, String xmlns, String ns) {
		// The namespace attribute is left without its closing quote; the return line closes it
		// with "\">". The message is always CDATA-wrapped.
		String n = " xmlns" + (ns != null ? ":" + ns : "") + "=\"" + xmlns;
		String t = (ns != null ? ns + ":" : "") + "message";
		return XMLTool.XML_HEADER + "<" + t + n + "\">" + toXsdString(message, true) + "</" + t + ">";
	}

	/**
	 * Get metadata of an object
	 * @param obj object
	 * @param context context
	 * @param xmlns prefix
	 * @param ns namespace
	 * @return the metadata in an XML format
	 */
	public static String metadata(ObjectDB obj, int context, String xmlns, String ns) {
		String n = " xmlns" + (ns != null ? ":" + ns : "") + "=\"" + xmlns;
		String t = (ns != null ? ns + ":" : "") + obj.getName() + "MetaData";
		return XMLTool.XML_HEADER + "<" + t + n + "\">" + objectXsdMetaData(obj, true, ns) + "</" + t + ">";
	}

	/**
	 * Get an object in an XML format
	 * @param obj object
	 * @param row_id row id
	 * @param xmlns prefix
	 * @param ns namespace
	 * @return the object in an XML format
	 * @throws GetException if the row can not be selected
	 */
	public static String get(ObjectDB obj, String row_id, String xmlns, String ns) throws GetException {
		obj.resetFilters();
		// A null row id skips the select and writes the object's current values.
		if (row_id == null || obj.select(row_id)) {
			String n = " xmlns" + (ns != null ? ":" + ns : "") + "=\"" + xmlns;
			String t = (ns != null ? ns + ":" : "") + obj.getName();
			return XMLTool.XML_HEADER + "<" + t + n + "\">" + fieldsToXsdData(obj, ns) + "</" + t + ">";
		}
		// Thrown when the row id is given but the select fails.
		throw new GetException();
	}

	/**
	 * Return associated XSD schema for DBDOC type
	 * @return XSD string
	 */
	public static String xsdDbdocSchema() {
		StringBuilder xsd = new StringBuilder();

		xsd.append("<xsd:complexType name=\"Dbdoc\">");
		xsd.append("<xsd:sequence>");
		// dbdocToXsdData writes the children in this order. xsdDbdoc matches them by name, so
		// input order does not matter there.
		xsd.append("<xsd:element name=\"name\" nillable=\"false\" type=\"xsd:string\"/>");
		xsd.append("<xsd:element name=\"path\" nillable=\"false\" type=\"xsd:string\"/>");
		xsd.append("<xsd:element name=\"mime\" nillable=\"false\" type=\"xsd:string\"/>");
		xsd.append("<xsd:element name=\"data\" nillable=\"false\" type=\"xsd:string\"/>");
		xsd.append("</xsd:sequence>");
		xsd.append("</xsd:complexType>");

		return xsd.toString();
	}

	/**
	 * Return associated XSD schema for oldvalue field 
	 * @param type type of field
	 * @return XSD string
	 */
	public static String xsdValueSchema(String type) {
		StringBuilder xsd = new StringBuilder();
		xsd.append("<xsd:complexType name=\"" + type + "Value\">");
		xsd.append("<xsd:simpleContent>");
		xsd.append("<xsd:extension base=\"xsd:" + type + "\">");
		// The oldvalue attribute is optional and has the same type as the element value.
		xsd.append("<xsd:attribute name=\"oldvalue\" type=\"xsd:" + type + "\" use=\"optional\" />");
		xsd.append("</xsd:extension>");
		xsd.append("</xsd:simpleContent>");
		xsd.append("</xsd:complexType>");
		return xsd.toString();
	}

	/**
	 * Return associated XSD schema for each type of oldvalue
	 * @return XSD string
	 */
	public static String xsdValueSchemas() {
		StringBuilder xsd = new StringBuilder();
		xsd.append(XSDTool.xsdValueSchema("boolean"));
		xsd.append(XSDTool.xsdValueSchema("date"));
		xsd.append(XSDTool.xsdValueSchema("time"));
		xsd.append(XSDTool.xsdValueSchema("dateTime"));
		xsd.append(XSDTool.xsdValueSchema("float"));
		xsd.append(XSDTool.xsdValueSchema("int"));
		xsd.append(XSDTool.xsdValueSchema("string"));
		return xsd.toString();
	}

	/**
	 * Get XML DBDOC document
	 * @param g current grant
	 * @param f current field
	 * @param client use the document held by the field
	 * @return XML string
	 * @throws Exception on document access error
	 */
	public static String dbdocToXsdData(Grant g, ObjectField f, boolean client) throws Exception {
		StringBuilder xsd = new StringBuilder();
		// In client mode the document held by the field is used. Otherwise it is loaded from the
		// field value through the grant. No document gives an empty string.
		DocumentDB doc = client ? f.getDocument() : DocumentDB.getDocument(f.getValue(), g);
		if (doc != null) {
			String n = XSD_DBDOC_PREFIX + toXsdName(f.getInput());
			xsd.append("<" + n + ">");
				xsd.append(XSDTool.simpleXmlField("name", doc.getName()));
				xsd.append(XSDTool.simpleXmlField("path", doc.getPath()));
				xsd.append(XSDTool.simpleXmlField("mime", doc.getMIME()));
				xsd.append(XSDTool.simpleXmlField("data", Base64Tool.byteArrayToBase64(doc.getBytes(!client))));
			xsd.append("</" + n + ">");
		}
		return xsd.toString();
	}

	/**
	 * Return the crosstab XSD schema
	 * @return XSD string
	 */
	public static String xsdCrosstabSchema() {
		return xsdCrosstabSchema(null);
	}

	/**
	 * Return the crosstab XSD schema
	 * @param obj object
	 * @return XSD string
	 */
	public static String xsdCrosstabSchema(ObjectDB obj) {
		StringBuilder xsd = new StringBuilder();

		xsd.append("<xsd:complexType name=\"CrosstabAxis\">");
		xsd.append("<xsd:sequence>");
			xsd.append("<xsd:element name=\"name\" nillable=\"true\" type=\"xsd:string\"/>");
			xsd.append("<xsd:element name=\"display\" nillable=\"true\" type=\"xsd:string\"/>");
			xsd.append("<xsd:element name=\"order\" nillable=\"true\" type=\"xsd:int\"/>");
		xsd.append("</xsd:sequence>");
		xsd.append("</xsd:complexType>");

		xsd.append("<xsd:complexType name=\"ArrayOfCrosstabAxis\">");
		xsd.append("<xsd:sequence>");
			xsd.append("<xsd:element name=\"item\" type=\"tns:CrosstabAxis\" minOccurs=\"0\" maxOccurs=\"unbounded\"/>");
		xsd.append("</xsd:sequence>");
		xsd.append("</xsd:complexType>");

		xsd.append("<xsd:complexType name=\"CrosstabData\">");
		xsd.append("<xsd:sequence>");
			xsd.append("<xsd:element name=\"item\" type=\"xsd:string\" minOccurs=\"0\" maxOccurs=\"unbounded\"/>");
		xsd.append("</xsd:sequence>");
		xsd.append("</xsd:complexType>");

		xsd.append("<xsd:complexType name=\"ArrayOfCrosstabData\">");
		xsd.append("<xsd:sequence>");
			xsd.append("<xsd:element name=\"item\" type=\"tns:CrosstabData\" minOccurs=\"0\" maxOccurs=\"unbounded\"/>");
		xsd.append("</xsd:sequence>");
		xsd.append("</xsd:complexType>");

		xsd.append("<xsd:complexType name=\"Crosstab\">");
		xsd.append("<xsd:sequence>");
			xsd.append("<xsd:element name=\"id\" nillable=\"true\" type=\"xsd:int\" minOccurs=\"0\"/>");
			xsd.append("<xsd:element name=\"name\" nillable=\"true\" type=\"xsd:string\" minOccurs=\"0\"/>");
			xsd.append("<xsd:element name=\"display\" nillable=\"true\" type=\"xsd:string\" minOccurs=\"0\"/>");
			xsd.append("<xsd:element name=\"columns\" nillable=\"true\" type=\"tns:ArrayOfCrosstabAxis\"/>");
			xsd.append("<xsd:element name=\"lines\" nillable=\"true\" type=\"tns:ArrayOfCrosstabAxis\"/>");
			xsd.append("<xsd:element name=\"values\" nillable=\"true\" type=\"tns:ArrayOfCrosstabAxis\"/>");
			xsd.append("<xsd:element name=\"data\" nillable=\"true\" type=\"tns:ArrayOfCrosstabData\"/>");
		xsd.append("</xsd:sequence>");
		xsd.append("</xsd:complexType>");

		if (obj != null) {
			xsd.append("<xsd:complexType name=\"" + obj.getName() + "CrosstabFilter\">");
			xsd.append("<xsd:sequence>");
			// The crosstab filter puts _crosstab_ first, then filter elements without order
			// elements.
			xsd.append("<xsd:element name=\"" + XSD_CROSSTAB + "\" nillable=\"false\" type=\"xsd:string\"/>");

			List<ObjectField> fields = obj.getFields();
			for (int i=0; i < fields.size(); i++) {
				ObjectField field = fields.get(i);
				if (field.getVisibility() != ObjectField.VIS_FORBIDDEN)
					xsd.append(xsdFieldSchema(field, true, false));
			}
			xsd.append("</xsd:sequence>");
			xsd.append("</xsd:complexType>");
		}

		return xsd.toString();
	}

	/**
	 * Get crosstab filter from XML data
	 * @param obj object
	 * @param message message node
	 * @return crosstab filter
	 * @throws Exception on crosstab access error
	 */
	public static Crosstab xsdDataToCrosstab(ObjectDB obj, Node message) throws Exception {
		String crosstab = null;

		NodeList attributes = message.getChildNodes();
		// Only the first _crosstab_ element counts.
		for (int i=0; crosstab == null && attributes != null && i<attributes.getLength(); i++)
			if (XSDTool.XSD_CROSSTAB.equals(XSDTool.fromXsdName(attributes.item(i).getNodeName())))
				crosstab = Tool.cleanString(attributes.item(i).getTextContent());

		// Filters go onto obj before the crosstab is fetched. They ignore the _crosstab_ element
		// read above.
		XSDTool.xsdDataToFilters(obj, message);

		return obj.getCrosstab(crosstab);
	}

	/**
	 * Write crosstab to XML data
	 * @param obj object
	 * @param crosstab crosstab
	 * @return XML crosstab
	 * @throws Exception on crosstab build error
	 */
	public static String crosstabToXsdData(ObjectDB obj, Crosstab crosstab) throws Exception {
		StringBuilder xsd = new StringBuilder();

		xsd.append(XSDTool.simpleXmlField("id", crosstab.getId()));
		xsd.append(XSDTool.simpleXmlField("name", crosstab.getName()));
		xsd.append(XSDTool.simpleXmlField("display", crosstab.getDisplay(), true));

		// build must run before toXSD so the output reflects the current filters.
		crosstab.build(obj);
		xsd.append(crosstab.toXSD());

		return xsd.toString();
	}
}
