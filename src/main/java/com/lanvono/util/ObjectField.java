package com.lanvono.util;

import com.lanvono.bpm.Processus;
import com.lanvono.util.exceptions.ScriptException;
import com.lanvono.util.tools.JSONTool;
import com.lanvono.util.tools.Parameters;
import com.lanvono.util.tools.StringIntern;

import java.io.InputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Object field
 */
public class ObjectField implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Get the field type label
	 * @param type Type
	 * @param size Size
	 * @param prec Precision
	 * @return String label <TT>type(size, prec)</TT>
	 */
	public final static String getTypeLabel(int type, int size, int prec)
	{
		// Builds labels such as "FLOAT(10, 2)" for size 10 and precision 2, or "CHAR(50)" for a
		// string of size 50. Any type not listed gives "UNKNOWN(size)".
		switch(type)
		{
			case TYPE_ID: return "ID";
			case TYPE_INT: return "INT(" + size + ')';
			case TYPE_FLOAT: return "FLOAT(" + size + ", " + prec + ')';
			case TYPE_STRING: return "CHAR(" + size + ')';
			case TYPE_TIME: return "TIME";
			case TYPE_DATE: return "DATE";
			case TYPE_DATETIME: return "DATETIME";
			case TYPE_ENUM: return "ENUM(" + size + ")";
			case TYPE_BOOLEAN: return "BOOLEAN";
			case TYPE_EMAIL: return "EMAIL(" + size + ')';
			case TYPE_PASSWORD: return "PASSWORD(" + size + ')';
			case TYPE_URL: return "URL(" + size + ')';
			case TYPE_HTML: return "HTML(" + size + ')';
			case TYPE_PHONENUM: return "PHONE(" + size + ')';
			case TYPE_GEOCOORDS: return "GEOCOORDS";
			case TYPE_COLOR: return "COLOR";
			case TYPE_LONG_STRING: return "TEXT(" + size + ')';
			case TYPE_ENUM_MULTI: return "MULTI(" + size + ')';
			case TYPE_REGEXP: return "REGEXP(" + size + ')';
			case TYPE_DOC: return "DOCUMENT";
			case TYPE_EXTFILE: return "EXTFILE(" + size + ')';
			case TYPE_IMAGE: return "IMAGE";
			case TYPE_NOTEPAD: return "NOTEPAD(" + size + ')';
			case TYPE_OBJECT: return "OBJECT";
			case TYPE_BIGDECIMAL: return "BIGDEC(" + size + ", " + prec + ')';
			default: return "UNKNOWN(" + size + ')';
		}
	}

	/**
	 * Constant ID for <TT>id</TT> type field
	 */
	public static final int TYPE_ID = 0;
	/**
	 * Constant ID for <TT>integer</TT> type field
	 */
	public static final int TYPE_INT = 1;
	/**
	 * Constant ID for <TT>float</TT> type field
	 */
	public static final int TYPE_FLOAT = 2;
	/**
	 * Constant ID for <TT>alphanumeric</TT> type field
	 */
	public static final int TYPE_STRING = 3;
	/**
	 * Constant ID for <TT>date</TT> type field
	 */
	public static final int TYPE_DATE = 4;
	/**
	 * Constant ID for <TT>date & time</TT> type field
	 */
	public static final int TYPE_DATETIME = 5;
	/**
	 * Constant ID for <TT>time</TT> type field
	 */
	public static final int TYPE_TIME = 6;
	/**
	 * Constant ID for <TT>static list</TT> type field
	 */
	public static final int TYPE_ENUM = 7;
	/**
	 * Constant ID for <TT>boolean</TT> type field
	 */
	public static final int TYPE_BOOLEAN = 8;
	/**
	 * Constant ID for <TT>password</TT> type field
	 */
	public static final int TYPE_PASSWORD = 9;
	/**
	 * Constant ID for <TT>URL</TT> type field
	 */
	public static final int TYPE_URL = 10;
	/**
	 * Constant ID for <TT>HTML</TT> type field 
	 */
	public static final int TYPE_HTML = 11;
	/**
	 * Constant ID for <TT>EMail</TT> type field
	 */
	public static final int TYPE_EMAIL = 12;
	/**
	 * Constant ID for <TT>long string</TT> type field
	 */
	public static final int TYPE_LONG_STRING = 13;
	/**
	 * Constant ID for <TT>multi-valued list</TT> type field
	 */
	public static final int TYPE_ENUM_MULTI = 14;
	/**
	 * Constant ID for <TT>regular expression</TT> type field
	 */
	public static final int TYPE_REGEXP = 15;
	/**
	 * Constant ID for <TT>document</TT> type field
	 */
	public static final int TYPE_DOC = 17;
	/**
	 * Constant ID for <TT>external file</TT> type field
	 */
	public static final int TYPE_EXTFILE = 19;
	/**
	 * Constant ID for <TT>image</TT> type field
	 */
	public static final int TYPE_IMAGE = 20;
	/**
	 * Constant ID for <TT>notepad</TT> type field
	 */
	public static final int TYPE_NOTEPAD = 21;
	/**
	 * Constant ID for <TT>phone number</TT> type field
	 */
	public static final int TYPE_PHONENUM = 22;
	/**
	 * Constant ID for <TT>color</TT> type field
	 */
	public static final int TYPE_COLOR = 23;
	/**
	 * Constant ID for <TT>meta-object</TT> type field
	 */
	public static final int TYPE_OBJECT = 24;
	/**
	 * Constant ID for <TT>geographic coordinates</TT> type field
	 */
	public static final int TYPE_GEOCOORDS = 25;
	/**
	 * Constant ID for <TT>big decimal</TT> type field
	 */
	public static final int TYPE_BIGDECIMAL = 26;
	/**
	 * Constant ID for <TT>none</TT> type field
	 */
	public static final int TYPE_NONE = -1;

	/**
	 * Constant value for <TT>hidden</TT> visibility field
	 */
	public static final int VIS_HIDDEN = 0;
	/**
	 * Alias for {@link #VIS_HIDDEN} visibility
	 */
	public static final int VIS_NOT = 0;
	/**
	 * Constant value for <TT>visible on list only</TT> visibility field
	 */
	public static final int VIS_LIST = 1;
	/**
	 * Constant value for <TT>visible on form only</TT> visibility field
	 */
	public static final int VIS_FORM = 2;
	/**
	 * Constant value for <TT>always visible</TT> visibility field
	 */
	public static final int VIS_BOTH = 3;
	/**
	 * Constant value for <TT>forbidden</TT> visibility field
	 */
	public static final int VIS_FORBIDDEN = 4;

	/**
	 * Constant value for <TT>read only</TT> updatable field
	 */
	public static final int UPD_READ_ONLY = 0;
	/**
	 * Constant value for <TT>always updatable</TT> updatable field
	 */
	public static final int UPD_ALWAYS = 1;
	/**
	 * Constant value for <TT>updatable on form</TT> updatable field
	 */
	public static final int UPD_FORM_ONLY = 2;
	/**
	 * Constant value for <TT>updatable on list</TT> updatable field
	 */
	public static final int UPD_LIST_ONLY = 3;

	/**
	 * Constant value for <TT>upper case</TT> case field
	 */
	public static final char CASE_UPPER = 'U';
	/**
	 * Constant value for <TT>lower case</TT> case field
	 */
	public static final char CASE_LOWER = 'L';
	/**
	 * Constant value for <TT>first capital</TT> case field
	 */
	public static final char CASE_FIRSTCAPITAL = 'C';
	/**
	 * Constant value for <TT>none</TT> (i.e. leave as is) case field
	 */
	public static final char CASE_NONE = 'N';

  /**
	 * Constant value for <TT>default rendering</TT> rendering field attribute
	 */
	public static final String RENDERING_DEFAULT = "";
	/**
	 * Constant value for <TT>radio</TT> rendering field attribute
	 */
	public static final String RENDERING_RADIO = "RADIO";
	/**
	 * Constant value for <TT>check</TT> rendering field attribute
	 */
	public static final String RENDERING_CHECK = "CHECK";
	/**
	 * Constant value for <TT>combo</TT> rendering field attribute
	 */
	public static final String RENDERING_COMBO = "COMBO";
	/**
	 * Constant value for <TT>slide</TT> rendering field attribute
	 */
	public static final String RENDERING_SLIDE = "SLIDE";
	/**
	 * Constant value for <TT>select box</TT> rendering field attribute
	 */
	public static final String RENDERING_SELECTBOX = "SB";
	/**
	 * Constant value for <TT>horizontal checkboxes</TT> rendering field attribute
	 */
	public static final String RENDERING_HORIZCHECKBOX = "HCB";
	/**
	 * Constant value for <TT>vertical checkboxes</TT> rendering field attribute
	 */
	public static final String RENDERING_VERTCHECKBOX = "VCB";
	/**
	 * Constant value for <TT>horizontal radio buttons</TT> rendering field attribute
	 */
	public static final String RENDERING_HORIZRADIOBUTTON = "HRB";
	/**
	 * Constant value for <TT>vertical radio buttons</TT> rendering field attribute
	 */
	public static final String RENDERING_VERTRADIOBUTTON = "VRB";
	/**
	 * Constant value for <TT>monospace</TT> rendering for expression fields
	 */
	public static final String RENDERING_MONO = "MONO";
	/**
	 * Constant value for <TT>expression</TT> rendering field attribute
	 */
	public static final String RENDERING_EXPRESSION = "EXPR";
	/**
	 * Constant value for <TT>HTML code</TT> rendering field attribute
	 */
	public static final String RENDERING_HTML = "HTML";
	/**
	 * Constant value for <TT>SQL code</TT> rendering field attribute
	 */
	public static final String RENDERING_SQL = "SQL";
	/**
	 * Constant value for <TT>Markdown code</TT> rendering field attribute
	 */
	public static final String RENDERING_MARKDOWN = "MD";
	/**
	 * Constant value for <TT>JSON code</TT> rendering field attribute
	 */
	public static final String RENDERING_JSON = "JSON";
	/**
	 * Constant value for <TT>plain text</TT> rendering field attribute
	 */
	public static final String RENDERING_TEXT = "TEXT";

	/**
	 * Password mask constant
	 */
	public static final String PASSWORD_MASK = "******";

	/**
	 * Default row ID constant
	 */
	public static final String DEFAULT_ROW_ID = StringIntern.ZERO.getValue();

	/**
	 * Any chars filter constant 
	 */
	public static final String FILTER_ANYCHARS = "%";

	/**
	 * Any single char filter constant 
	 */
	public static final String FILTER_ANYSINGLECHAR = "_";

	/**
	 * Default filter constant
	 * @see #FILTER_ANYCHARS
	 */
	public static final String DEFAULT_FILTER = FILTER_ANYCHARS;

	/**
	 * Empty constructor
	 */
	public ObjectField()
	{
		super();
	}

	/**
	 * Constructor with a field type
	 * @param type
	 */
	public ObjectField(int type)
	{
		this();
		setType(type);
	}

	/**
	 * Constructor with a field type and a value
	 * @param type type
	 * @param value value
	 */
	public ObjectField(int type, String value)
	{
		setType(type);
		setValue(value);
	}

	/**
	 * Constructor with a field type, a name and a value
	 * @param type type
	 * @param name name
	 * @param value value
	 */
	public ObjectField(int type, String name, String value)
	{
		setType(type);
		setName(name);
		setValue(value);
	}

	/**
	 * Constructor with a field type, a name, a column, a size and a float precision
	 * @param type type
	 * @param name name
	 * @param column column name
	 * @param size size
	 * @param prec float precision
	 */
	public ObjectField(int type, String name, String column, int size, int prec)
	{
		setType(type);
		setName(name);
		setColumn(column);
		setSize(size);
		setFloatPrecision(prec);
	}

	// Copy constructor
	public ObjectField(ObjectField f)
	{
		// A null source leaves the field initialiser defaults in place.
		if(f != null) f.clone(this);
	}

	/**
	 * Copy this object (deep copy)
	 * @param f field, a new instance will be created if <TT>null</TT>
	 * @return the field instance or a new instance if param instance is <TT>null</TT>
	 */
	public ObjectField clone(ObjectField f)
	{
		// Copies into f, or into a new field when f is null. Text, flags and settings are copied
		// by value. The enumeration list, meta-object list, filter and metrics get their own
		// instances, so the copy can change them on its own. Documents, field area, state model,
		// styles, root and parent are left empty on the copy. Attributes not assigned here, such
		// as the object field ID, the referenced datasource or the classification, keep whatever
		// the target already holds.
		if(f == null) f = new ObjectField();
		f.m_id = m_id;
		f.m_name = m_name;
		f.m_column = m_column;
		f.m_input = m_input;
		f.m_fullinput = m_fullinput;
		f.m_size = m_size;
		f.m_minSize = m_minSize;
		f.m_orderInObject = m_orderInObject;
		f.m_type = m_type;
		f.m_rendering = m_rendering;
		f.m_default = m_default;
		f.m_defaultContext = m_defaultContext;
		f.m_addSearchSpec = m_addSearchSpec;
		f.m_indexable = m_indexable;
		f.m_autocomplete = m_autocomplete;
		f.m_calc_expr = m_calc_expr;
		f.m_case = m_case;
		f.m_copy = m_copy;
		f.m_datamap = m_datamap;
		f.m_functId = m_functId;
		f.m_help = m_help;
		f.m_simpleDoc = m_simpleDoc;
		f.m_listmore = m_listmore;
		f.m_listmoredft = m_listmoredft;
		f.m_listsum = m_listsum;
		f.m_more = m_more;
		f.m_reference = m_reference;
		f.m_refFieldDBName = m_refFieldDBName;
		f.m_refFieldDisplay = m_refFieldDisplay;
		f.m_refFieldName = m_refFieldName;
		f.m_refMax = m_refMax;
		f.m_refMin = m_refMin;
		f.m_refObjectContext = m_refObjectContext;
		f.m_refObjectDisplay = m_refObjectDisplay;
		f.m_refObjectName = m_refObjectName;
		f.m_refObjectRowIdType = m_refObjectRowIdType;
		f.m_refQuery = m_refQuery;
		f.m_refRowId = m_refRowId;
		f.m_reftable = m_reftable;
		f.m_display = m_display;
		f.m_shortDisplay = m_shortDisplay;
		f.m_placeholder = m_placeholder;
		f.m_validMethod = m_validMethod;
		f.m_validMsg = m_validMsg;
		f.m_validRegExp = m_validRegExp;
		f.m_validRegName = m_validRegName;
		f.m_visible = m_visible;
		f.m_visible_default = m_visible_default;
		f.m_updall = m_updall;
		f.m_updatable = m_updatable;
		f.m_updatable_default = m_updatable_default;
		f.m_search = m_search;
		f.m_search_default = m_search_default;
		f.m_searchRequired = m_searchRequired;
		f.m_searchRequired_default = m_searchRequired_default;
		f.m_searchSpec = m_searchSpec;
		f.m_required = m_required;
		f.m_required_default = m_required_default;
		f.m_rightToLeft = m_rightToLeft;
		if(m_enum!=null) {
			// The new list is bound to the copy, and only the source list's name is set on it
			// here.
			ObjectFieldList l = new ObjectFieldList(f);
			l.setName(m_enum.getName());
			f.setList(l);
			f.m_enum = l;
		}
		if(m_metaobj_list!=null) {
			// The meta-object names are copied one by one, so adding to one list never changes the
			// other.
			List<String> m = new ArrayList<String>();
			for(String o:m_metaobj_list) m.add(o);
			f.m_metaobj_list = m;
		}
		f.m_filter = new ObjectFieldSearch(m_filter);
		f.m_canGroupBy = m_canGroupBy;
		// Each copy gets its own Metrics instance; the dimensions are then copied one by one.
		f.m_metrics = new Metrics(); // Non static inner class so instantiate it once each time in clone it's another metrics
		f.m_metrics.formWidth = m_metrics.formWidth;
		f.m_metrics.formHeight = m_metrics.formHeight;
		f.m_metrics.listWidth = m_metrics.listWidth;
		f.m_metrics.listHeight = m_metrics.listHeight;
		f.m_precision = m_precision;
		f.m_value = m_value;
		f.m_oldvalue = m_oldvalue;
		f.m_doc = null;
		f.m_olddoc = null;
		f.m_fieldArea = null;
		f.m_stateModel = null;
		f.m_image = null;
		f.m_style = null;
		f.m_rootField = null;
		f.m_parent = null;
		return f;
	}

	/**
	 * Load field metadata and grant access
	 * @param name field name
	 * @param g grant
	 * @param obj object
	 */
	public void load(String name, Grant g, ObjectDB obj)
	{
		// The grant fills in the metadata and access rights. With no grant the field is left
		// unchanged.
		if(g != null) g.getField(name, this, true);
	}

	/* IDs */

	/**
	 * Get field ID
	 * @return id
	 */
	public String getId()
	{
		return StringIntern.getValue(m_id);
	}

	/**
	 * Set field ID
	 * @param id field ID
	 */
	public void setId(String id)
	{
		m_id = StringIntern.get(id);
	}

	/* m_id attribute */
	protected StringIntern m_id = null;

	/**
	 * Get ID of a field
	 * @param name name
	 * @return the ID requested
	 */
	public static String getFieldId(String name)
	{
		// The field name is escaped with Tool.toSQL before it is placed in the query.
		return Grant.getSystemAdmin().simpleQuery("select row_id from m_field where fld_name = '"+Tool.toSQL(name)+"'");
	}

	/**
	 * Get field object ID
	 * @return objectField ID (m_obfId)
	 */
	public String getObjectFieldId()
	{
		return StringIntern.getValue(m_obfId);
	}

	/**
	 * Set field object ID
	 * @param id field ID
	 */
	public void setObjectFieldId(String id)
	{
		m_obfId = StringIntern.get(id);
	}

	/* m_obfId attribute */
	protected StringIntern m_obfId = null;

	/**
	 * Get the first objectField ID of a given field
	 * @param object Object name
	 * @param field Field name
	 * @return first objectField ID
	 */
	public static String getObjectFieldId(String object, String field)
	{
		// Rows are sorted by obf_order, so the first ID is the occurrence with the lowest order.
		return Grant.getSystemAdmin().simpleQuery("select obf.row_id from m_field fld"+
				" left outer join m_objfield obf on (fld.row_id=obf.obf_field_id)"+
				" left outer join m_object obj on (obj.row_id=obf.obf_object_id)"+
				" where fld.fld_name = '"+Tool.toSQL(field)+"' and obj.obj_name = '"+Tool.toSQL(object)+"'"+
				" order by obf.obf_order"
				);
	}

	/**
	 * Get the objects related to this field
	 * @param field Field name
	 * @return list of pairs id/name
	 */
	public static List<String[]> getRelatedObjects(String field)
	{
		List<String[]> list = new ArrayList<String[]>();
		Grant g = Grant.getSystemAdmin();
		// Each distinct row is copied into its own [id, name] pair.
		List<String[]> v = g.query("select distinct o.row_id, o.obj_name from m_field f, m_objfield l, m_object o"+
				" where f.row_id=l.obf_field_id and o.row_id=l.obf_object_id and f.fld_name='"+Tool.toSQL(field)+"'");
		for(int i=0; i<v.size(); i++)
		{
			String id = v.get(i)[0];
			String name = v.get(i)[1];
			list.add(new String[] { id, name });
		}
		return list;
	}

	/**
	 * Get the object fields areas
	 * @param field Field name
	 * @return list of pairs id/name
	 */
	public static List<String[]> getRelatedAreas(String field)
	{
		List<String[]> list = new ArrayList<String[]>();
		Grant g = Grant.getSystemAdmin();
		List<String[]> v = g.query("select distinct a.row_id, a.ofa_name from m_field f, m_objfield l, m_object o, m_objfield_area a"+
				" where f.row_id=l.obf_field_id and o.row_id=l.obf_object_id and a.row_id=l.obf_area_id and f.fld_name='"+Tool.toSQL(field)+"'");
		for(int i=0; i<v.size(); i++)
		{
			String id = v.get(i)[0];
			String name = v.get(i)[1];
			list.add(new String[] { id, name });
		}
		return list;
	}

	/* Access to name */

	/**
	 * Get name
	 * @return name
	 */
	public String getName()
	{
		return StringIntern.getValue(m_name);
	}

	/**
	 * Set name
	 * @param n name
	 */
	public void setName(String n)
	{
		m_name = StringIntern.get(n);
	}

	/* m_name attribute */
	protected StringIntern m_name = null;

	/* Access to input */

	/**
	 * Get input name
	 * @return the input, shorten version of field name to be shown inside tags
	 */
	public String getInput()
	{
		// Falls back to the name when no input is set. getFullInput in turn falls back to this.
		return m_input!=null ? StringIntern.getValue(m_input) : getName();
	}

	/**
	 * Set input
	 * @param i Short name of field (like "Title" for field "Document title")
	 */
	public void setInput(String i)
	{
		m_input = StringIntern.get(i);
	}

	/* m_input attribute */
	protected StringIntern m_input = null;

	/* Access to full input */

	/**
	 * Full input getter
	 * @return Full input
	 */
	public String getFullInput()
	{
		return m_fullinput!=null ? StringIntern.getValue(m_fullinput) : getInput();
	}

	/**
	 * Full input setter
	 * @param i Full input
	 */
	public void setFullInput(String i)
	{
		m_fullinput = StringIntern.get(i);
	}

	/* m_fullinput attribute */
	protected StringIntern m_fullinput = null;

	/**
	 * Order in object getter (update for lists only)
	 * @return order of the field in its object
	 */
	public int getOrderInObject()
	{
		return m_orderInObject;
	}

	/**
	 * Order in object setter (update for lists only)
	 * @param i order of the field in its object
	 */
	public void setOrderInObject(int i)
	{
		m_orderInObject = i;
	}

	/* m_orderInObject attribute */
	protected int m_orderInObject = 0;

	/**
	 * Get field index for a given object (on top of m_orderInObject attribute which is not set automatically)
	 * @param o object
	 * @return index
	 */
	public int getIndex(ObjectCore o)
	{
		return o.getFullInputIndex(getFullInput());
	}

	/**
	 * Get label (for position==left display)
	 * @return String
	 */
	public String getDisplay()
	{
		return StringIntern.getValue(m_display);
	}

	
	/**
	 * Get label (for position==left display)
	 * @return String
	 */
	public String getLabel()
	{
		return getDisplay();
	}
	
	/**
	 * Set label (for position==left display)
	 * @param d
	 */
	public void setDisplay(String d)
	{
		m_display = StringIntern.get(d);
	}

	/**
	 * Set label (for position==left display)
	 * @param d
	 */
	public void setLabel(String d)
	{
		setDisplay(d);
	}

	/* m_display attribute */
	protected StringIntern m_display = null;

	/**
	 * Get short label (for position==top display)
	 * @return String
	 */
	public String getShortDisplay()
	{
		return StringIntern.getValue(m_shortDisplay);
	}

	/**
	 * Set short label (for position==top display)
	 * @param d
	 */
	public void setShortDisplay(String d)
	{
		m_shortDisplay = StringIntern.get(d);
	}

	/* m_shortDisplay attribute */
	protected StringIntern m_shortDisplay = null;

	/**
	 * Get place holder (for position==top display)
	 * @return String
	 */
	public String getPlaceholder()
	{
		return StringIntern.getValue(m_placeholder);
	}

	/**
	 * Set place holder (for position==top display)
	 * @param p
	 */
	public void setPlaceholder(String p)
	{
		m_placeholder = StringIntern.get(p);
	}

	/* m_placeholder attribute */
	protected StringIntern m_placeholder = null;

	/**
	 * Get help
	 * @return plain text
	 */
	public String getHelp()
	{
		// Returns "" rather than null when no help is set.
		return Tool.isEmpty(m_help) ? "" : m_help.getValue();
	}

	/**
	 * Set help
	 * @param h help in markdown plain text format
	 */
	public void setHelp(String h)
	{
		m_help = StringIntern.get(h);
	}

	/* m_help attribute */
	protected StringIntern m_help = null;

	/**
	 * Get flag indicating if the field is right to left
	 * @return right to left yes/no
	 */
	public boolean isRightToLeft()
	{
		return m_rightToLeft;
	}

	/**
	 * Set flag indicating if the field is right to left
	 * @param b yes/no
	 */
	public void setRightToLeft(boolean b)
	{
		m_rightToLeft = b;
	}

	/* m_rightToLeft attribute */
	protected boolean m_rightToLeft = false;

	/**
	 * Get rendering parameters
	 * @return rendering parameters
	 */
	public String getRendering()
	{
		return StringIntern.getValue(m_rendering);
	}

	/**
	 * Set rendering parameters
	 * @param r rendering parameters, like code type for EXPR/SQL/SCRIPT fields
	 * or rendering type for booleans/enums like radio or combo
	 */
	public void setRendering(String r)
	{
		m_rendering = StringIntern.get(r);
	}

	/**
	 * Get default rendering parameters
	 * @return rendering parameters
	 */
	public String getRenderingDefault()
	{
		return StringIntern.getValue(m_rendering_default);
	}

	/**
	 * Set default rendering parameters
	 * @param r rendering parameters, like code type for EXPR/SQL/SCRIPT fields
	 * or rendering type for booleans/enums like radio or combo
	 */
	public void setRenderingDefault(String r)
	{
		m_rendering_default = StringIntern.get(r);
	}

	/* m_rendering attribute */
	protected StringIntern m_rendering = null;
	protected StringIntern m_rendering_default = null;

	/* Conversion map of field rendering to code rendering mode */
	public static final Map<String, String> RENDERING_MODES = new HashMap<String, String>();
	
	/* Static initializer for rendering modes map */
	static {
		RENDERING_MODES.put(RENDERING_MONO, "text");
		RENDERING_MODES.put(RENDERING_EXPRESSION, "text");
		RENDERING_MODES.put(RENDERING_HTML, "html");
		RENDERING_MODES.put(RENDERING_SQL, "sql");
		RENDERING_MODES.put(RENDERING_MARKDOWN, "markdown");
		RENDERING_MODES.put(RENDERING_JSON, "json");
		RENDERING_MODES.put(RENDERING_TEXT, "text");
	}
	
	/**
	 * Get code rendering mode for the field
	 * @return one of text, html, sql, markdown or json, or null
	 */
	public String getRenderingMode()
	{
		// Only code renderings have a mode. For example, "RADIO" gives null.
		return getRendering() == null ? null : RENDERING_MODES.get(getRendering());
	}

	/* Access to column */

	/**
	 * Get column name
	 * @return column name
	 */
	public String getColumn()
	{
		return StringIntern.getValue(m_column);
	}

	/**
	 * Get database column name
	 * @return database column name
	 */
	public final String getDBName()
	{
		return getColumn();
	}

	/**
	 * Set column name
	 * @param col column name
	 */
	public void setColumn(String col)
	{
		m_column = StringIntern.get(col);
	}

	/**
	 * Set database column name
	 * @param col column name
	 */
	public final void setDBName(String col)
	{
		setColumn(col);
	}

	/* m_column attribute */
	protected StringIntern m_column = null;

	/* Access to field area */

	/**
	 * Get field area
	 * @return field area or <TT>null</TT>
	 */
	public FieldArea getFieldArea()
	{
		return m_fieldArea;
	}

	/**
	 * Set field area
	 * @param fa field area, <TT>null</TT> to unset
	 */
	public void setFieldArea(FieldArea fa)
	{
		m_fieldArea = fa;
	}

	/* m_fieldArea attribute */
	protected FieldArea m_fieldArea = null;

	/* Access to visibility */

	/**
	 * Get visibility
	 * @return visibility, one of <TT>VIS_NOT</TT>, <TT>VIS_LIST</TT>, <TT>VIS_FORM</TT>, <TT>VIS_BOTH</TT>
	 */
	public int getVisibility()
	{
		return m_visible;
	}

	/**
	 * Visible in list
	 * @return boolean
	 */
	public boolean isVisibleOnList()
	{
		return m_visible==VIS_LIST || m_visible==VIS_BOTH;
	}

	/**
	 * Visible in a form
	 * @return boolean
	 */
	public boolean isVisibleOnForm()
	{
		return m_visible==VIS_FORM || m_visible==VIS_BOTH;
	}

	/**
	 * Forbidden
	 * @return boolean
	 */
	public boolean isForbidden()
	{
		return m_visible==VIS_FORBIDDEN;
	}

	/**
	 * Hidden
	 * @return boolean
	 */
	public boolean isHidden()
	{
		return m_visible==VIS_HIDDEN;
	}
	
	/**
	 * Set visibility
	 * @param v one of <TT>VIS_NOT</TT>, <TT>VIS_LIST</TT>, <TT>VIS_FORM</TT>, <TT>VIS_BOTH</TT>
	 */
	public void setVisibility(int v)
	{
		m_visible = v;
	}

	/* m_visible attribute */
	protected int m_visible = VIS_HIDDEN;

	/**
	 * Get default visibility
	 * @return visibility, one of <TT>VIS_NOT</TT>, <TT>VIS_LIST</TT>, <TT>VIS_FORM</TT>, <TT>VIS_BOTH</TT>
	 */
	public int getVisibilityDefault()
	{
		return m_visible_default;
	}

	/**
	 * Set default visibility
	 * @param v one of <TT>VIS_NOT</TT>, <TT>VIS_LIST</TT>, <TT>VIS_FORM</TT>, <TT>VIS_BOTH</TT>
	 */
	public void setVisibilityDefault(int v)
	{
		m_visible_default = v;
	}

	/* m_visible_default attribute */
	protected int m_visible_default = VIS_HIDDEN;

	/** Alias of {@link #getVisibility()} */
	@Deprecated
	public int getVisible() { return m_visible; }

	/** Alias of {@link #setVisibility(int)} */
	@Deprecated
	public void setVisible(int v) { m_visible = v; }

	/** Alias of {@link #getVisibilityDefault()} */
	@Deprecated
	public int getVisibleDefault() { return m_visible_default; }

	/** Alias of {@link #setVisibilityDefault(int)} */
	@Deprecated
	public void setVisibleDefault(int v) { m_visible_default = v; }

	/* Display calculation or not */
	public boolean showCalcul()
	{
		// The calculator display applies only to float and big-decimal fields rendered "CALC".
		return (m_type == TYPE_FLOAT || m_type == TYPE_BIGDECIMAL) && "CALC".equals(getRendering());
	}

	/**
	 * Get default in object creation wizard
	 * @return boolean
	 */
	public boolean isCopiable()
	{
		return m_copy;
	}

	/**
	 * Set default in object creation wizard
	 * @param b yes/no
	 */
	public void setCopy(boolean b)
	{
		m_copy = b;
	}

	/* m_copy attribute */
	protected boolean m_copy = true;

	/* updatable */

	/**
	 * Get updatable (call isUpdatable...() method for greater precision)
	 * @return the updatable
	 */
	public boolean isUpdatable()
	{
		return m_updatable!=UPD_READ_ONLY;
	}

	/**
	 * Updatable in list
	 * @deprecated
	 * @see #isUpdatableOnList()
	 * @return boolean
	 */
	@Deprecated
	public final boolean isUpdatableInList()
	{
		return isUpdatableOnList();
	}

	/**
	 * Updatable in a list
	 * @return boolean
	 */
	public boolean isUpdatableOnList()
	{
		return m_updatable==UPD_ALWAYS || m_updatable==UPD_LIST_ONLY;
	}

	/**
	 * Updatable in a form
	 * @deprecated
	 * @see #isUpdatableOnForm()
	 * @return boolean
	 */
	@Deprecated
	public final boolean isUpdatableInForm()
	{
		return isUpdatableOnForm();
	}

	/**
	 * Updatable on a form
	 * @return boolean
	 */
	public boolean isUpdatableOnForm()
	{
		return m_updatable==UPD_ALWAYS || m_updatable==UPD_FORM_ONLY;
	}

	/**
	 * Set updatable
	 * @param b
	 * @see #setUpdatable(int)
	 */
	public void setUpdatable(boolean b)
	{
		// True maps to UPD_ALWAYS and false to read-only. It goes through setUpdatable(int), so
		// enumeration items follow the change.
		setUpdatable(b ? ObjectField.UPD_ALWAYS : ObjectField.UPD_READ_ONLY);
	}

	/**
	 * Set updatable
	 * @param upd updatable constant
	 */
	public void setUpdatable(int upd)
	{
		m_updatable = upd;
		// For enumerations a list must already be set. Every item is enabled or disabled to follow
		// the new updatability, so read-only disables all items.
		if(getType() == TYPE_ENUM || getType() == TYPE_ENUM_MULTI)
			for(EnumItem i: getList().getAllItems())
				i.setEnabled(upd!=UPD_READ_ONLY);
	}

	/* m_updatable attribute */
	protected int m_updatable = UPD_READ_ONLY;

	/**
	 * Get updatable default value
	 * @see #isUpdatableOnForm()
	 * @see #isUpdatableOnList()
	 * @return boolean
	 */
	public int getUpdatableDefault()
	{
		return m_updatable_default;
	}

	/**
	 * Set default updatable
	 * @see #isUpdatableOnForm()
	 * @see #isUpdatableOnList()
	 * @param upd
	 */
	public void setUpdatableDefault(int upd)
	{
		m_updatable_default = upd;
	}

	/* m_updatable_default attribute */
	protected int m_updatable_default = UPD_READ_ONLY;

	/**
	 * Can update all (SQL field update in list or form)
	 * @return boolean
	 */
	public boolean canUpdateAll()
	{
		return m_updall;
	}

	/**
	 * Set update all
	 * @param b yes/no
	 */
	public void setUpdateAll(boolean b)
	{
		m_updall = b;
	}

	/* m_updall attribute */
	protected boolean m_updall = true;

	/**
	 * Is indexable
	 * @return boolean
	 */
	public boolean isIndexable()
	{
		return m_indexable;
	}

	/**
	 * Set indexable
	 * @param b
	 */
	public void setIndexable(boolean b)
	{
		m_indexable = b;
	}

	/* m_indexable attribute */
	protected boolean m_indexable = false;

	/**
	 * Can autocomplete
	 * @return boolean
	 */
	public boolean canAutoComplete()
	{
		return m_autocomplete;
	}

	/**
	 * Set autocomplete
	 * @param b
	 */
	public void setAutoComplete(boolean b)
	{
		m_autocomplete = b;
	}

	/* m_autocomplete attribute */
	protected boolean m_autocomplete = false;

	/* Document */

	/**
	 * Get document (before submission)
	 * @return document or null
	 */
	public DocumentDB getDocument()
	{
		return m_doc;
	}

	@Deprecated
	public DocumentDB getDocumentFromDB(Grant g)
	{
		AppLog.deprecation(getClass(), "getDocumentFromDB", "getDocument(Grant)", false);
		return getDocument(g);
	}

	/**
	 * Get document (after download)
	 * @param g grant
	 * @return document or null
	 */
	public DocumentDB getDocument(Grant g)
	{
		if(!isDocument()) return null;
		setDocument(DocumentDB.getDocument(getValue(), g));
		return getDocument();
	}

	/**
	 * Set document
	 * @param doc
	 */
	public void setDocument(DocumentDB doc)
	{
		m_doc = doc;
	}

	/**
	 * Set document
	 * @param obj
	 * @param name
	 * @param data
	 */
	public void setDocument(ObjectDB obj, String name, byte[] data)
	{
		setDocument(new DocumentDB(null, name, data, obj.getName(), getInput(), obj.getRowId()));
	}

	/**
	 * Set document
	 * @param obj
	 * @param name
	 * @param data
	 */
	public void setDocument(ObjectDB obj, String name, InputStream data)
	{
		setDocument(new DocumentDB(null, name, data, obj.getName(), getInput(), obj.getRowId()));
	}

	/* m_doc attribute */
	protected DocumentDB m_doc = null;

	/**
	 * Get old document (if any) before update
	 * @return document or <TT>null</TT>
	 */
	public DocumentDB getOldDocument()
	{
		return m_olddoc;
	}

	/**
	 * Set old document (when loading data from database)
	 * @param doc
	 */
	public void setOldDocument(DocumentDB doc)
	{
		m_olddoc = doc;
	}

	/* m_olddoc attribute */
	protected DocumentDB m_olddoc = null;

	/* required */

	/**
	 * Get required
	 * @return boolean
	 */
	public boolean isRequired()
	{
		return m_required;
	}

	/**
	 * Set required
	 * @param b
	 */
	public void setRequired(boolean b)
	{
		m_required = b;
	}

	/* m_required attribute */
	protected boolean m_required = false;

	/**
	 * Get default required
	 * @return boolean
	 */
	public boolean getRequiredDefault()
	{
		return m_required_default;
	}

	/**
	 * Set default required
	 * @param b
	 */
	public void setRequiredDefault(boolean b)
	{
		m_required_default = b;
	}

	/* m_required_default attribute */
	protected boolean m_required_default = false;

	/**
	 * Is required (takes account of the root field of a referenced field)
	 * @return <TT>true</TT> if required
	 */
	public boolean isRequired(ObjectDB obj)
	{
		if(obj == null) return isRequired();
		ObjectField refId = obj.getRootField(this);
		// A functional identifier counts as required even when it is not flagged. A referenced
		// field is required only when its root field, as given by obj, is required. Example: a
		// required referenced field whose root foreign key is optional is not required.
		return (isFunctId() || isRequired()) && ((refId != null && refId.isRequired()) || ! isReferenced());
	}

	/**
	 * Is functional identifier
	 * @deprecated
	 * @see #isFunctId()
	 * @return boolean
	 */
	@Deprecated
	public boolean isFonctId()
	{
		return isFunctId();
	}

	/**
	 * Is functional identifier
	 * @return boolean
	 */
	public boolean isFunctId()
	{
		return m_functId;
	}

	/**
	 * Set field functional identifier
	 * @deprecated
	 * @see #setFunctId
	 * @param b
	 */
	@Deprecated
	public void setFonctId(boolean b)
	{
		setFunctId(b);
	}

	/**
	 * Set field functional identifier
	 * @param b
	 */
	public void setFunctId(boolean b)
	{
		m_functId = b;
	}

	/* m_functId attribute */
	protected boolean m_functId = false;

	/* forced case */

	/**
	 * Get case
	 * @return char
	 */
	public char getCase()
	{
		return m_case;
	}

	/**
	 * Set case
	 * @param c
	 */
	public void setCase(char c)
	{
		m_case = c;
	}

	/* m_case attribute */
	protected char m_case = CASE_NONE;

	/**
	 * Set meta object list
	 * @param list Java list of meta objects
	 */
	public void setMetaObjectList(String list)
	{
		// Blank input leaves any existing list untouched rather than clearing it. Otherwise,
		// entries separated by ';' or line breaks are trimmed, blanks are dropped and duplicates
		// are removed, so "A\nB;A" gives [A, B].
		if(Tool.isEmpty(list)) return;
		m_metaobj_list = new ArrayList<String>();
		list = list.replace("\r\n", ";").replace("\n", ";");
		String[] o = list.split(";");
		for(int i=0; o!=null && i<o.length; i++){
			if(!Tool.isEmpty(o[i])) {
				String obj = StringIntern.getValue(o[i].trim());
				if(!m_metaobj_list.contains(obj)) m_metaobj_list.add(obj);
			}
		}
	}

	/**
	 * Get meta object list as a Java list
	 * @return Java list of meta object names
	 */
	public List<String> getMetaObjectList()
	{
		return m_metaobj_list;
	}

	/* m_metaobj_list attribute */
	protected List<String> m_metaobj_list = null;

	/**
	 * List sum constants
	 */
	public static final int LIST_NONE = 0;
	public static final int LIST_SUM  = 1;
	public static final int LIST_AVG  = 2;
	public static final int LIST_MIN  = 3;
	public static final int LIST_MAX  = 4;
	public static final int LIST_CALC = 5;

	/**
	 * Has sum
	 * @return boolean
	 */
	public boolean isListSum()
	{
		return m_listsum==LIST_SUM;
	}

	/**
	 * Get sum
	 * @return Int (LIST_NONE, LIST_SUM...)
	 */
	public int getListOperator()
	{
		return m_listsum;
	}

	/**
	 * Set List operator
	 * @param ope
	 */
	public void setListOperator(int ope)
	{
		m_listsum = ope;
	}

	/* listsum attribute */
	protected int m_listsum = LIST_NONE;

	/**
	 * Get List operator value
	 * @return list operator value
	 */
	public String getListOperatorValue()
	{
		return m_listsumValue;
	}

	/**
	 * Set List operator value
	 * @param val list operator value
	 */
	public void setListOperatorValue(String val)
	{
		m_listsumValue = val;
	}

	/* listsumValue attribute */
	protected String m_listsumValue = null;

	/**
	 * Search constants
	 */
	public static final int SEARCH_NONE       = 0;
	public static final int SEARCH_MONO       = 1;
	public static final int SEARCH_MULTI_CHECK= 2;
	public static final int SEARCH_MULTI_LIST = 3;
	public static final int SEARCH_PERIOD     = 4;
	
	/**
	 * @deprecated Use {@link #SEARCH_NONE} instead
	 */
	@Deprecated
	public static final int RESEARCH_NONE = SEARCH_NONE;
	/**
	 * @deprecated Use {@link #SEARCH_MONO} instead
	 */
	@Deprecated
	public static final int RESEARCH_MONO = SEARCH_MONO;
	/**
	 * @deprecated Use {@link #SEARCH_MULTI_CHECK} instead
	 */
	@Deprecated
	public static final int RESEARCH_MULTI_CHECK = SEARCH_MULTI_CHECK;
	/**
	 * @deprecated Use {@link #SEARCH_MULTI_LIST} instead
	 */
	@Deprecated
	public static final int RESEARCH_MULTI_LIST = SEARCH_MULTI_LIST;

	/**
	 * Get research
	 * @deprecated Use {@link #getSearch()} instead
	 * @return int
	 */
	@Deprecated
	public int getResearch()
	{
		return getSearch();
	}

	/**
	 * Get search
	 * @return int
	 */
	public int getSearch()
	{
		return m_search;
	}

	/**
	 * Set research
	 * @deprecated Use {@link #setSearch(int)} instead
	 * @param i
	 */
	@Deprecated
	public void setResearch(int i)
	{
		setSearch(i);
	}

	/**
	 * Set research
	 * @deprecated Use {@link #setSearch(int)} instead
	 * @param b
	 */
	@Deprecated
	public void setResearch(boolean b)
	{
		// True maps to SEARCH_MONO, false to SEARCH_NONE.
		m_search = b ? SEARCH_MONO : SEARCH_NONE ;
	}

	/**
	 * Set search
	 * @param i
	 */
	public void setSearch(int i)
	{
		m_search = i;
	}

	/* search attribute */
	protected int m_search = SEARCH_NONE;

	/**
	 * Get default search
	 * @return int
	 */
	public int getSearchDefault()
	{
		return m_search_default;
	}

	/**
	 * Set search
	 * @param i
	 */
	public void setSearchDefault(int i)
	{
		m_search_default = i;
	}

	/* search attribute */
	protected int m_search_default = SEARCH_NONE;

	/**
	 * Search required / mandatory field.
	 * One of 0 = none / not required, 1 / semi = semi required, 2 / required = required, 3 / external = external (application must handle it)
	 */
	public static final int SEARCHREQ_NOT = 0;
	public static final int SEARCHREQ_SEMI = 1;
	public static final int SEARCHREQ_REQ = 2;
	public static final int SEARCHREQ_EXT = 3;
	
	/**
	 * Get search required
	 * @return int
	 */
	public int getSearchRequired()
	{
		return m_searchRequired;
	}

	/**
	 * Set search required
	 * @param b
	 */
	public void setSearchRequired(int b)
	{
		m_searchRequired = b;
	}

	/* searchrequired attribute */
	protected int m_searchRequired = SEARCHREQ_NOT;

	/**
	 * Get search required default
	 * @return int
	 */
	public int getSearchRequiredDefault()
	{
		return m_searchRequired_default;
	}

	/**
	 * Set search required default
	 * @param i
	 */
	public void setSearchRequiredDefault(int i)
	{
		m_searchRequired_default = i;
	}

	/* searchrequired default attribute */
	protected int m_searchRequired_default = SEARCHREQ_NOT;

	/**
	 * Get detail
	 * @return boolean
	 */
	public boolean isMore()
	{
		return m_more;
	}

	/**
	 * Set detail
	 * @param b
	 */
	public void setMore(boolean b)
	{
		m_more = b;
	}

	/* m_more attribute */
	protected boolean m_more = false;

	/**
	 * Get list detail
	 * @return boolean
	 */
	public boolean isListMore()
	{
		return m_listmore;
	}

	/**
	 * Set list detail
	 * @param b
	 */
	public void setListMore(boolean b)
	{
		m_listmore = b;
	}

	/* listdetail attribute */
	protected boolean m_listmore = false;

	/**
	 * Get list detail default
	 * @return boolean
	 */
	public boolean isListMoreDefault()
	{
		return m_listmoredft;
	}

	/**
	 * Set list detail default
	 * @param b
	 */
	public void setListMoreDefault(boolean b)
	{
		m_listmoredft = b;
	}

	/* listdetaildft attribute */
	protected boolean m_listmoredft = false;

	/* size */

	/**
	 * Get size
	 * @return int
	 */
	public int getSize()
	{
		return m_size;
	}

	/**
	 * Set size
	 * @param s
	 */
	public void setSize(int s)
	{
		m_size = s;
	}

	/* m_size attribute */
	protected int m_size = 0;

	/**
	 * Get min size
	 * @return int
	 */
	public int getMinSize()
	{
		return m_minSize;
	}

	/**
	 * Set min size
	 * @param s
	 */
	public void setMinSize(int s)
	{
		m_minSize = s;
	}

	/* m_minSize attribute */
	protected int m_minSize = 0;

	/**
	 * Get float precision
	 * @deprecated Use {@link #getFloatPrecision()} instead
	 * @see #getFloatPrecision()
	 * @return int
	 */
	@Deprecated
	public int getPrecision()
	{
		return getFloatPrecision();
	}

	/**
	 * Set float precision
	 * @deprecated Use {@link #setFloatPrecision(int)} instead
	 * @see #setFloatPrecision(int)
	 * @param p
	 */
	@Deprecated
	public void setPrecision(int p)
	{
		setFloatPrecision(p);
	}

	/**
	 * Get float precision
	 * @return int
	 */
	public int getFloatPrecision()
	{
		return m_precision;
	}

	/**
	 * Set float precision
	 * @param p
	 */
	public void setFloatPrecision(int p)
	{
		m_precision = p;
	}

	/* m_precision attribute */
	protected int m_precision = 0;

	/**
	 * Inner class Metrics to store metric mixed information from XML like "wl=123 hl=456 wf=123 hf=456" 
	 * in precision XML export attribute
	 */
	public class Metrics implements Serializable
	{
		private static final long serialVersionUID = 1L;
		/**
		 * Widths and heights for form and list display. 0 means not set.
		 */
		public int formWidth = 0;
		public int formHeight = 0;
		public int listWidth = 0;
		public int listHeight = 0;
	}

	/* m_metrics attribute */
	protected Metrics m_metrics = new Metrics();

	/**
	 * Get metrics
	 * @return Metrics
	 */
	public Metrics getMetrics()
	{
		return m_metrics;
	}

	/**
	 * Get form height metric
	 * @deprecated
	 * @return int
	 */
	@Deprecated
	public int getPrecisionHeight()
	{
		return m_metrics.formHeight;
	}

	/**
	 * Set form height metric
	 * @deprecated
	 * @param h
	 */
	@Deprecated
	public void setPrecisionHeight(int h)
	{
		m_metrics.formHeight = h;
	}

	/**
	 * Set precision
	 * @deprecated use setMetrics(String m) instead
	 * @param prec Prec
	 */
	@Deprecated
	public void setPrecision(String prec)
	{
		// The same string feeds both the float precision and the metrics.
		int p = Tool.parseInt(prec, 0);
		setFloatPrecision(p);
		setMetrics(prec);
	}

	/**
	 * Metrics setter (optional width and heights
	 * examples: "120" or "w=120 h=240" or "wf=120 hf=240" or "wl=120 hl=240" or 
	 * "w=120 h=240 wf=120 hf=240 wl=120 hl=240"
	 * @param m metrics
	 */
	public void setMetrics(String m)
	{
		if(m==null) m="";
		m = m.trim();
		int w = 0;
		int h = 0;
		int wf = 0;
		int hf = 0;
		int wl = 0;
		int hl = 0;
		if(m.length()>0) {
			try {
				// A bare number is the width for both form and list, so "120" gives form and list
				// widths of 120 with heights of 0. The string is read as name=value pairs only
				// when this first parse yields zero.
				w = Tool.parseInt(m, 0);
				if(w==0) { // parse parameter name style
					// Lower-casing and removing spaces around '=' turn "W = 120  HF=240" into the
					// tokens "w=120" and "hf=240". Tokens with an unknown prefix are ignored.
					String[] s = m.toLowerCase().replaceAll("[ ]*=[ ]*", "=").split("[ ]+");
					for(int i=0; s!=null && i<s.length; i++) {
						String dim = s[i]!=null ? s[i] : null;
						if(dim!=null) {
							// A "wf=", "wl=", "hf=" or "hl=" token cannot match "w=" or "h="
							// because its second character differs, so the order of these tests
							// does not matter.
							if(dim.startsWith("w=")) {
								w = Tool.parseInt(dim.substring(2), 0);
							} else if(dim.startsWith("h=")) {
								h = Tool.parseInt(dim.substring(2), 0);
							} else if(dim.startsWith("wf=")) {
								wf = Tool.parseInt(dim.substring(3), 0);
							} else if(dim.startsWith("hf=")) {
								hf = Tool.parseInt(dim.substring(3), 0);
							} else if(dim.startsWith("wl=")) {
								wl = Tool.parseInt(dim.substring(3), 0);
							} else if(dim.startsWith("hl=")) {
								hl = Tool.parseInt(dim.substring(3), 0);
							}
						}
					}
				}
			} catch (Exception e) {
				AppLog.error(getClass(), "setMetrics", "Field "+getName()+": error parsing metrics "+m, e, null);
			}
		}
		// A specific dimension overrides the general one only when it is positive, and a negative
		// general value is clamped to zero. Example: "w=120 h=-5 hf=240" gives a form of 120x240
		// and a list of 120x0.
		m_metrics.formWidth  = wf<=0 ? (w<0?0:w) : wf;
		m_metrics.formHeight = hf<=0 ? (h<0?0:h) : hf;
		m_metrics.listWidth  = wl<=0 ? (w<0?0:w) : wl;
		m_metrics.listHeight = hl<=0 ? (h<0?0:h) : hl;
	}

	/* type */

	/**
	 * Get type
	 * @return int
	 */
	public int getType()
	{
		return m_type;
	}

	/**
	 * Set type
	 * @param t
	 */
	public void setType(int t)
	{
		m_type = t;
		// A default rendering is set only when none is present, so an explicit rendering wins
		// whichever of the two setters runs first. Booleans get RADIO, enumerations get SB and
		// multiple enumerations get HCB. Changing the type later keeps the earlier rendering, so a
		// boolean turned into an enumeration stays RADIO.
		if (t == TYPE_BOOLEAN && Tool.isEmpty(m_rendering))
			m_rendering = StringIntern.get(RENDERING_RADIO);
		else if (t == TYPE_ENUM && Tool.isEmpty(m_rendering))
			m_rendering = StringIntern.get(RENDERING_SELECTBOX);
		else if (t == TYPE_ENUM_MULTI && Tool.isEmpty(m_rendering))
			m_rendering = StringIntern.get(RENDERING_HORIZCHECKBOX);
	}

	/* m_type attribute */
	protected int m_type = TYPE_NONE;

	/**
	 * Is numeric
	 * @return boolean
	 */
	public boolean isNumeric()
	{
		// IDs, documents and images count as numeric, so getSQLValue writes their values without
		// quotes.
		return m_type==TYPE_INT || m_type==TYPE_FLOAT || m_type==TYPE_BIGDECIMAL || m_type==TYPE_ID || m_type==TYPE_DOC || m_type==TYPE_IMAGE;
	}

	/**
	 * Is alphanumeric
	 * @return boolean
	 */
	public boolean isAlphaNum()
	{
		return ! isNumeric();
	}

	/**
	 * Is type
	 * @return boolean
	 */
	public boolean isDocument()
	{
		// Images count as documents too.
		return m_type==TYPE_DOC || m_type==TYPE_IMAGE;
	}

	/**
	 * Is type
	 * @return boolean
	 */
	public boolean isImage()
	{
		return m_type==TYPE_IMAGE;
	}

	/**
	 * Is technical field 
	 * @return boolean
	 */
	public boolean isTechnicalField()
	{
		return Tool.isTechnicalField(getFullInput());
	}

	/**
	 * Is timestamp a field 
	 * @return boolean
	 */
	public boolean isTimestampField()
	{
		return Tool.isTimestampField(getFullInput());
	}

	/* Enumerated values */

	/**
	 * Get list name
	 * @return List name
	 */
	public String getListName()
	{
		// A list must be set before this is called.
		return m_enum.getName();
	}

	/** Load a field list */
	public void loadList(ObjectDB obj, String name, Grant g)
	{
		if(m_enum == null) m_enum = new ObjectFieldList(this);
		m_enum.load(obj, name, g);
	}

	/**
	 * Get list
	 * @return List
	 */
	public ObjectFieldList getList()
	{
		return m_enum;
	}

	/**
	 * Set list
	 * @param list
	 */
	public void setList(ObjectFieldList list)
	{
		m_enum = list;
	}

	/* m_enum attribute */
	protected ObjectFieldList m_enum = null;

	/**
	 * Get state model
	 * @return state model as a List
	 */
	public List<FieldStateTransition> getStateModel()
	{
		return m_stateModel;
	}

	/**
	 * Get a given state transition by name
	 * @param tran Transition name
	 * @return FieldStateTransition
	 */
	public FieldStateTransition getStateTransition(String tran)
	{
		// A null name gives null. When names repeat, the first matching transition wins.
		if(tran == null) return null;
		if(m_stateModel != null) {
			for(FieldStateTransition t: m_stateModel) {
				if(tran.equals(t.getName())) return t;
			}
		}
		return null;
	}

	/** Initialize the state model */
	public void initStateModel()
	{
		m_stateModel = new ArrayList<FieldStateTransition>();
	}

	/* m_stateModel attribute */
	protected List<FieldStateTransition> m_stateModel = null;

	/**
	 * Get transition action
	 * @deprecated Use {@link #getStateTransition(String)}.getAction() instead
	 * @param fromState From state
	 * @param toState To state
	 * @return action or <TT>null</TT>
	 */
	@Deprecated
	public Action getStateTransitionAction(String fromState, String toState)
	{

		AppLog.deprecation(getClass(), "getStateTransitionAction", "getStateTransition(name).getAction()", false);

		if(m_stateModel==null) return null;

		for(int i=0; i<m_stateModel.size(); i++)
		{
			FieldStateTransition fst = m_stateModel.get(i);
			if(fst.getAction()!=null && fst.getFromState().equals(fromState) && fst.getToState().equals(toState)) return fst.getAction();
		}

		return null;
	}

	/**
	 * Get transition action
	 * @param actionName Action name
	 * @return Action or <TT>null</TT>
	 */
	public Action getStateTransitionAction(String actionName)
	{
		if(m_stateModel==null) return null;

		for(int i=0; i<m_stateModel.size(); i++)
		{
			FieldStateTransition fst = m_stateModel.get(i);
			if(fst.getAction()!=null && fst.getAction().getName().equals(actionName)) return fst.getAction();
		}

		return null;
	}

	/* Default values */

	/**
	 * Get default value
	 * @return String
	 */
	public String getDefault()
	{
		return m_default;
	}

	/**
	 * Get default value
	 * @return
	 */
	public String getDefaultValue()
	{
		return getDefault();
	}

	/**
	 * Set default
	 * @param d
	 */
	public void setDefault(String d)
	{
		m_default = d;
	}

	/**
	 * Set default value
	 * @param d
	 */
	public void setDefaultValue(String d)
	{
		setDefault(d);
	}

	/* m_default attribute */
	protected String m_default = "";

	/**
	 * Default value is an expression
	 * @return boolean
	 */
	public boolean isDefaultExpr()
	{
		// Any '[' anywhere marks the default as an expression to evaluate.
		return m_default != null && m_default.indexOf('[') >= 0;
	}
	
	/** 
	 * Convert a Java-returned value using expression context for evaluation
	 * without changing the original format of value expected in string
	 * @param val use #parseEvalValue to parse value from ObjectCore.evalExpression
	 * @return parsed value as a string
	 */
	public String parseEvalValue(Object val){
		if(val == null) return null;
		if(val instanceof String) return (String) val;
		if(val instanceof Integer) return ((Integer) val).toString();
		if(val instanceof Long) return ((Long) val).toString();
		// Booleans become "1" or "0", the same encoding that getBooleanValue writes.
		if(val instanceof Boolean) return ((Boolean) val).booleanValue() ? "1":"0";
		if(val instanceof Double){
			if(getType() == TYPE_FLOAT || getType() == TYPE_BIGDECIMAL){
				// Round to field precision
				double p=Math.pow(10, getFloatPrecision());
				// The value is rounded to the field precision through a double, so the result
				// keeps Double.toString form. With precision 2, 3.14159 gives "3.14", 3 gives
				// "3.0", and values of 10^7 and above use exponent form such as "1.0E7".
				Double d = (Double)(Math.round(((Double) val).doubleValue()*p)/p);
				return d.toString();
			}
			// Other field types get a whole number. Math.round rounds half up, so 2.6 and 2.5 both
			// give "3", while -2.5 gives "-2".
			return String.valueOf(Math.round(((Double) val).doubleValue()));
		}
		if(val instanceof Float){
			if(getType() == TYPE_FLOAT || getType() == TYPE_BIGDECIMAL){
				// Round to field precision
				double p=Math.pow(10, getFloatPrecision());
				// The float is widened to double when it is multiplied by p. Rounding to the
				// precision hides the widening error, so 0.1f with precision 2 gives "0.1".
				Double d = (Double)(Math.round(((Float) val).floatValue()*p)/p);
				return d.toString();
			}
			return String.valueOf(Math.round(((Float) val).floatValue()));
		}
		return val.toString();
	}
	
	/**
	 * Evaluate a default value with context
	 * @param obj Object instance
	 * @return evaluated default value
	 */
	public String evalDefault(ObjectCore obj)
	{
		// The text is trimmed before the expression test. On an evaluation error the trimmed text
		// is returned, so a default is still applied.
		String def = m_default.trim();
		if(!isDefaultExpr()) return def;
		try {
			return parseEvalValue(obj.evalExpression(def, ObjectCore.CONTEXT_NONE));
		} catch(ScriptException e) {
			AppLog.error(getClass(), "evalDefault", "Default value expression evaluation error", e, obj.getGrant());
			return def;
		}
	}

	/**
	 * Get contextual default references
	 * @return default value
	 */
	public String getContextDefaultValue()
	{
		return m_defaultContext;
	}

	/**
	 * Set contextual default references
	 * @param d default reference
	 */
	public void setContextDefaultValue(String d)
	{
		m_defaultContext = d;
	}

	/* m_defaultContext attribute */
	protected String m_defaultContext = "";

	/**
	 * Parent field (or <TT>null</TT>)
	 * @return parent field instance, or a null object if current field is a root field
	 */
	public ObjectField getParentField()
	{
		return m_parent;
	}

	/**
	 * Set parent field
	 * @param p parent field instance
	 */
	public void setParentField(ObjectField p)
	{
		m_parent = p;
	}

	private ObjectField m_parent = null;

	/**
	 * Referenced
	 * @return boolean
	 */
	public boolean isReferenced()
	{
		return m_reference;
	}

	/**
	 * Set referenced
	 * @param b
	 */
	public void setRef(boolean b)
	{
		m_reference = b;
	}

	/* m_reference attribute */
	protected boolean m_reference = false;

	/** Is an internal row ID field (and should not be updated) */
	public boolean isInternalRowId()
	{
		return Tool.isInternalRowIdField(getName());
	}

	/** Is a foreign key */
	public boolean isForeignKey()
	{
		return ! isReferenced() && isPersistent() && Tool.isEmpty(getRefFieldDBName()) && ! Tool.isEmpty(getRefObjectName());
	}

	/** Is an internal foreign key */
	public boolean isInternalForeignKey()
	{
		return isForeignKey() && Tool.isInternalRowIdField(getRefRowId());
	}

	/**
	 * Get referenced datasource
	 * @return datasource name or <TT>null</TT>
	 */
	public String getRefDataSource()
	{
		return StringIntern.getValue(m_refDataSource);
	}

	/**
	 * Set referenced datasource
	 * @param d datasource name, or <TT>null</TT> to use the default datasource
	 */
	public void setRefDataSource(String d)
	{
		m_refDataSource = StringIntern.get(d);
	}

	/* m_refDataSource attribute */
	protected StringIntern m_refDataSource = null;

	/**
	 * Get referenced table
	 * @return table
	 */
	public String getRefTable()
	{
		return StringIntern.getValue(m_reftable);
	}

	/**
	 * Set referenced table
	 * @param t table
	 */
	public void setRefTable(String t)
	{
		m_reftable = StringIntern.get(t);
	}

	/* m_reftable attribute */
	protected StringIntern m_reftable = null;

	/* Acces to ref field name */

	/**
	 * Get reference field name
	 * @return field name
	 */
	public String getRefFieldName()
	{
		return StringIntern.getValue(m_refFieldName);
	}


	/**
	 * Set reference field name
	 * @param f field name
	 */
	public void setRefFieldName(String f)
	{
		m_refFieldName = StringIntern.get(f);
	}

	/* m_refFieldName attribute */
	protected StringIntern m_refFieldName = null;

	/**
	 * Get referenced field
	 * @return field
	 */
	public String getRefFieldDBName()
	{
		return StringIntern.getValue(m_refFieldDBName);
	}

	/**
	 * Set referenced field
	 * @deprecated use setRefFieldDBName(String f) instead
	 * @param f field
	 */
	@Deprecated
	public void setRefField(String f)
	{
		setRefFieldDBName(f);
	}

	/**
	 * Set referenced field
	 * @param f field
	 */
	public void setRefFieldDBName(String f)
	{
		m_refFieldDBName = StringIntern.get(f);
	}

	/* m_refFieldDBName attribute */
	protected StringIntern m_refFieldDBName = null;

	/**
	 * Get referenced business object name
	 * @return the referenced business object name
	 */
	public String getRefObjectName()
	{
		return StringIntern.getValue(m_refObjectName);
	}

	/**
	 * Set referenced business object name
	 * @param n the referenced business object name
	 */
	public void setRefObjectName(String n)
	{
		m_refObjectName = StringIntern.get(n);
	}

	/* m_refObjectName attribute */
	protected StringIntern m_refObjectName = null;

	/**
	 * Get referenced business object context
	 * @return the referenced business object context
	 */
	public String getRefObjectContext()
	{
		return StringIntern.getValue(m_refObjectContext);
	}

	/**
	 * Set referenced business object context
	 * @param n the referenced business object context
	 */
	public void setRefObjectContext(String n)
	{
		m_refObjectContext = StringIntern.get(n);
	}

	/* m_refObjectContext attribute */
	protected StringIntern m_refObjectContext = null;

	/**
	 * Get referenced business object display
	 * @return the referenced business object display
	 */
	public String getRefObjectDisplay()
	{
		return StringIntern.getValue(m_refObjectDisplay);
	}

	/**
	 * Set referenced business object display
	 * @param d the referenced business object display
	 */
	public void setRefObjectDisplay(String d)
	{
		m_refObjectDisplay = StringIntern.get(d);
	}

	/* m_refObjectDisplay attribute */
	protected StringIntern m_refObjectDisplay = null;

	/**
	 * Get reference row ID type
	 * @return reference row ID type
	 */
	public int getRefObjectRowIdType()
	{
		return m_refObjectRowIdType;
	}

	/**
	 * Set reference row ID type
	 * @param t reference row ID type
	 */
	public void setRefObjectDisplay(int t)
	{
		m_refObjectRowIdType = t;
	}

	/* m_refObjectRowIdType attribute */
	protected int m_refObjectRowIdType = -1;

	/**
	 * Get referenced field display
	 * @return the referenced field display
	 */
	public String getRefFieldDisplay()
	{
		return StringIntern.getValue(m_refFieldDisplay);
	}

	/**
	 * Set referenced field display
	 * @param d the referenced field display
	 */
	public void setRefFieldDisplay(String d)
	{
		m_refFieldDisplay = StringIntern.get(d);
	}

	/* m_refFieldDisplay attribute */
	protected StringIntern m_refFieldDisplay = null;

	/**
	 * Get referenced row ID
	 * @return the referenced row ID or "row_id"
	 */
	public String getRefRowId()
	{
		// Defaults to "row_id" when unset.
		return Tool.isEmpty(m_refRowId) ? "row_id" : m_refRowId.getValue();
	}

	/**
	 * Set referenced row ID
	 * @param f referenced row ID
	 */
	public void setRefRowId(String f)
	{
		m_refRowId = StringIntern.get(f);
	}

	/* m_refRowId attribute */
	protected StringIntern m_refRowId = null;

	/**
	 * Get referenced query
	 * @deprecated use {@link #getRefSearchSpec()} instead
	 * @return query
	 */
	@Deprecated
	public String getRefQuery()
	{
		return getRefSearchSpec();
	}

	/**
	 * Get referenced query
	 * @return query
	 */
	public String getRefSearchSpec()
	{
		return StringIntern.getValue(m_refQuery);
	}


	/**
	 * Set referenced query
	 * @deprecated use {@link #setRefSearchSpec(String)} instead
	 * @param s referenced query
	 */
	@Deprecated
	public void setRefQuery(String s)
	{
		setRefSearchSpec(s);
	}

	/**
	 * Set referenced query
	 * @param s referenced query
	 */
	public void setRefSearchSpec(String s)
	{
		m_refQuery = StringIntern.get(s);
	}

	/* m_refquery attribute */
	protected StringIntern m_refQuery = null;

	/**
	 * Get reference cardinality min
	 * @deprecated use {@link #getRefMinOccurs()} instead
	 * @return the min reference cardinality
	 */
	@Deprecated
	public int getRefMin()
	{
		return getRefMinOccurs();
	}

	/**
	 * Get reference cardinality min occurs
	 * @return the min reference cardinality
	 */
	public int getRefMinOccurs()
	{
		return m_refMin;
	}

	/* m_refMin attribute */
	protected int m_refMin = 0;

	/**
	 * Get reference cardinality max
	 * @deprecated use {@link #getRefMaxOccurs()} instead
	 * @return the max reference cardinality
	 */
	@Deprecated
	public int getRefMax()
	{
		return getRefMaxOccurs();
	}

	/**
	 * Get reference cardinality max occurs
	 * @return the max reference cardinality
	 */
	public int getRefMaxOccurs()
	{
		return m_refMax;
	}

	/* m_refMax attribute */
	protected int m_refMax = -1;

	/**
	 * Set reference cardinality
	 * @param n cardinality
	 */
	public void setCard(String n)
	{
		try {
			String[] card = n.split(",");
			// "0,n" gives a minimum of 0 and a maximum of -1, which means unbounded and is also
			// the initial value. "1,3" gives 1 and 3. Bad input is ignored, but when only the
			// maximum fails to parse, the minimum has already been updated.
			m_refMin = Integer.parseInt(card[0]);
			m_refMax = "n".equalsIgnoreCase(card[1]) ? -1 : Integer.parseInt(card[1]);
		} catch (Exception e) {}
	}

	/**
	 * Find root parent field to free
	 */
	public void setRootField()
	{
		this.m_rootField = null;
		// The previous root is cleared first. The field is its own root when it points straight to
		// an object through a non-internal row ID and has no referenced field name. Otherwise the
		// root is the topmost ancestor in the parent chain, or null for a field without a parent.
		if (!Tool.isEmpty(this.getRefObjectName()) 
				&& Tool.isEmpty(this.getRefFieldName()) 
				&& !Tool.isInternalRowIdField(this.getRefRowId())) {
			m_rootField = this;
		} else {
			m_rootField = getParentField();
			if(m_rootField != null) {
				while (m_rootField.getParentField() != null) {
					m_rootField = m_rootField.getParentField();
				}
			}
		}
	}

	/**
	 * Get root parent field to free
	 */
	public ObjectField getRootField()
	{
		return m_rootField;
	}

	/* rootfield attribute */
	private ObjectField m_rootField = null;

	/**
	 * Get datamap
	 * @return int
	 */
	public int getDataMap()
	{
		return m_datamap;
	}

	/**
	 * Set datamap
	 * @param d
	 */
	public void setDataMap(int d)
	{
		m_datamap = d;
	}

	/* m_datamap attribute */
	protected int m_datamap = -1;

	/**
	 * Get simple doc
	 * @return boolean
	 */
	public boolean isSimpleDoc()
	{
		return m_simpleDoc;
	}

	/**
	 * Set simple doc
	 * @param b
	 */
	public void setSimpleDoc(boolean b)
	{
		m_simpleDoc = b;
	}

	/* m_simpleDoc attribute */
	protected boolean m_simpleDoc = true;

	/*
	 * Search and sorting
	 */

	protected ObjectFieldSearch m_filter = new ObjectFieldSearch();

	public ObjectFieldSearch getFilterSearch()
	{
		return m_filter;
	}

	/**
	 * Get filter
	 * @return filter
	 */
	public String getFilter()
	{
		return m_filter.filter;
	}

	/**
	 * Set filter search
	 * @deprecated use {@link #setFilter(ObjectFieldSearch)} instead
	 * @param ofs filter search
	 */
	@Deprecated
	public void setFilterSearch(ObjectFieldSearch ofs)
	{
		setFilter(ofs);
	}

	/**
	 * Set filter search
	 * @param ofs filter search
	 */
	public void setFilter(ObjectFieldSearch ofs)
	{
		m_filter = ofs;
	}

	/**
	 * Set filter from char
	 * @param c char
	 */
	public void setFilter(char c)
	{
		setFilter(String.valueOf(c));
	}

	/**
	 * Set filter from boolean
	 * @param b boolean
	 */
	public void setFilter(boolean b)
	{
		setFilter(getBooleanValue(b));
	}

	/**
	 * Set filter from date
	 * @param d date
	 */
	public void setFilter(Date d)
	{
		setFilter(getDateValue(d));
	}

	/**
	 * Set filter from integer
	 * @param i integer
	 */
	public void setFilter(int i)
	{
		setFilter((long)i);
	}

	/**
	 * Set filter from long
	 * @param l long
	 */
	public void setFilter(long l)
	{
		setFilter(getLongValue(l));
	}

	/**
	 * Set filter from float
	 * @param f float
	 */
	public void setFilter(float f)
	{
		setFilter((double)f);
	}

	/**
	 * Set filter from float
	 * @param d double
	 */
	public void setFilter(double d)
	{
		setFilter(getDoubleValue(d));
	}

	/**
	 * Set filter from JSON array
	 * @param a JSON array
	 */
	public void setFilter(JSONArray a)
	{
		String f = "";
		// Values are joined with ';', the separator that getMultiFilter splits on. A null array
		// gives "".
		for(int i=0; a!=null && i<a.length(); i++)
			f += (f.length()>0 ? ";" : "") + a.getString(i);
		setFilter(f);
	}

	/**
	 * Set filter
	 * @param s filter
	 */
	public void setFilter(String s)
	{
		// Date and date-time fields also copy the value into both bounds, so a plain filter
		// selects a single date.
		m_filter.filter = prepareValue(s);
		if(m_type==TYPE_DATE || m_type==TYPE_DATETIME) {
			m_filter.filterDateMin = m_filter.filter;
			m_filter.filterDateMax = m_filter.filter;
		}
	}

	/**
	 * Reset filter
	 */
	public void resetFilter()
	{
		ObjectFieldSearch filter = new ObjectFieldSearch();
		// Only the filter values are reset. The current and default ordering and grouping are
		// kept.
		filter.initialOrder = m_filter.initialOrder;
		filter.order = m_filter.order;
		filter.initialGroupBy = m_filter.initialGroupBy;
		filter.groupBy = m_filter.groupBy;
		m_filter = filter;
	}

	/**
	 * Get multi filter
	 * @return multi filter
	 */
	public String[] getMultiFilter()
	{
		// Splits on ';', so "A;B" gives {"A","B"} and the match-all "%" gives {"%"}.
		return m_filter.filter.split(";");
	}

	/**
	 * Set multi filter
	 * @param f multi filter
	 */
	public void setMultiFilter(String[] f)
	{
		setMultiFilter(this, m_filter, f);
	}

	/**
	 * Set multi filter and display
	 * @param fs filter search
	 * @param f multi filter
	 */
	public static void setMultiFilter(ObjectField field, ObjectFieldSearch fs, String[] f)
	{
		// No values give "%", which matches everything. Enumerations join their codes with ';', so
		// {"A","B"} gives "A;B". Several values of other types become an SQL in-list: blanks are
		// skipped, text is quoted and escaped, and numbers are written plain, so {"1"," 2.50 "} on
		// an integer field gives "in (1,2.50)". A single value is stored after prepareValue.
		if(Tool.isEmpty(f)) {
			fs.filter = "%";
		} else if(field.getType()==TYPE_ENUM || field.getType()==TYPE_ENUM_MULTI) {
			fs.filter = "";
			for(int i=0; i<f.length; i++) {
				if(i>0) fs.filter += ";";
				fs.filter += field.prepareValue(f[i]);
			}
		} else if(f.length>1) {
			String list = "";
			for(int i=0; i<f.length; i++) {
				if(!Tool.isEmpty(f[i])) {
					if(list.length()>0) list += ",";
					list += field.isAlphaNum() ? "'"+Tool.toSQL(field.prepareValue(f[i]))+"'" : toSQLNumber(f[i]); 
				}
			}
			fs.filter = "in ("+list+")";
		} else {
			fs.filter = field.prepareValue(f[0]);
		}
	}

	/**
	 * Format a numeric filter value as a SQL literal
	 * @param v value
	 * @return number literal, or quoted string literal if the value is not a number
	 */
	private static String toSQLNumber(String v)
	{
		try {
			// Numeric text is written as a bare literal, and exponents are expanded, so "1e3"
			// gives "1000". Anything that is not a number is quoted and escaped like text.
			return new BigDecimal(v.trim()).toPlainString();
		} catch (NumberFormatException e) {
			return "'"+Tool.toSQL(v)+"'";
		}
	}

	/**
	 * Get search specifications
	 * @return search specifications
	 */
	public String getSearchSpec()
	{
		return m_searchSpec;
	}

	/**
	 * Set search specifications
	 * @param f search specifications
	 */
	public void setSearchSpec(String f)
	{
		m_searchSpec = f;
	}

	/* m_searchSpec attribute */
	protected String m_searchSpec = "";

	/**
	 * Get additional search specifications
	 * @return additional search specifications
	 */
	public String getAdditionalSearchSpec()
	{
		return m_addSearchSpec;
	}

	/**
	 * Set additional search specifications
	 * @param f additional search specifications
	 */
	public void setAdditionalSearchSpec(String f)
	{
		m_addSearchSpec = f;
	}

	/* m_addSearchSpec attribute */
	protected String m_addSearchSpec = "";

	/**
	 * Get maximum filter date
	 * @return filter date maximum
	 */
	public String getFilterDateMax()
	{
		return m_filter.filterDateMax;
	}

	/**
	 * Set maximum filter date
	 * @param f max date
	 */
	public void setFilterDateMax(String f)
	{
		m_filter.filterDateMax = f;
	}

	/**
	 * Get minimum filter date
	 * @return filter date min
	 */
	public String getFilterDateMin()
	{
		return m_filter.filterDateMin;
	}

	/**
	 * Set minimum filter date
	 * @param f min date
	 */
	public void setFilterDateMin(String f)
	{
		m_filter.filterDateMin = f;
	}

	/**
	 * Is field filtered
	 * @return boolean
	 */
	public boolean isFiltered()
	{
		// "%" is the match-all filter and counts as unfiltered, just like an empty string. Date
		// types also count as filtered when either bound holds something other than "" or "%".
		if((m_filter.filter!=null && m_filter.filter.length()>0 && !"%".equals(m_filter.filter))) return true;
		if((m_type==TYPE_DATE || m_type==TYPE_DATETIME) && ((m_filter.filterDateMin!=null && m_filter.filterDateMin.length()>0 && !"%".equals(m_filter.filterDateMin))||(m_filter.filterDateMax!=null && m_filter.filterDateMax.length()>0 && !"%".equals(m_filter.filterDateMax)))) return true;
		return false;
	}

	/**
	 * Get order
	 * @return order, 0 = NONE, 1++ = ASC, -1-- = DESC, same as sign of priority
	 */
	public int getOrder()
	{
		return m_filter.order;
	}

	/**
	 * Set order
	 * @param i order, 0 = NONE, 1++ = ASC, -1-- = DESC, same as sign of priority
	 */
	public void setOrder(int i)
	{
		m_filter.order = i;
	}

	/**
	 * Is ordered
	 * @return boolean
	 */
	public boolean isOrdered()
	{
		return m_filter.order!=0;
	}

	/**
	 * Get initial order
	 * @deprecated use {@link #getOrderDefault()} instead
	 * @return order, 0 = NONE, 1++ = ASC, -1-- = DESC, same as sign of priority
	 */
	@Deprecated
	public int getInitialOrder()
	{
		AppLog.deprecation(getClass(), "getInitialOrder", "getOrderDefault", false);
		return getOrderDefault();
	}

	/**
	 * Get default order
	 * @deprecated use {@link #getOrderDefault()} instead
	 * @return order, 0 = NONE, 1++ = ASC, -1-- = DESC, same as sign of priority
	 */
	@Deprecated
	public int getDefaultOrder()
	{
		AppLog.deprecation(getClass(), "getDefaultOrder", "getOrderDefault", false);
		return getOrderDefault();
	}

	/**
	 * Get default order
	 * @return order, 0 = NONE, 1++ = ASC, -1-- = DESC, same as sign of priority
	 */
	public int getOrderDefault()
	{
		return m_filter.initialOrder;
	}

	/**
	 * Set initial order
	 * @deprecated use {@link #setOrderDefault(int)} instead
	 * @param i order, 0 = NONE, 1++ = ASC, -1-- = DESC, same as sign of priority
	 */
	@Deprecated
	public void setInitialOrder(int i)
	{
		AppLog.deprecation(getClass(), "setInitialOrder", "setOrderDefault", false);
		setOrderDefault(i);
	}

	/**
	 * Set default order
	 * @deprecated use {@link #setOrderDefault(int)} instead
	 * @param i order, 0 = NONE, 1++ = ASC, -1-- = DESC, same as sign of priority
	 */
	@Deprecated
	public void setDefaultOrder(int i)
	{
		AppLog.deprecation(getClass(), "setDefaultOrder", "setOrderDefault", false);
		setOrderDefault(i);
	}

	/**
	 * Set default order
	 * @param i order, 0 = NONE, 1++ = ASC, -1-- = DESC, same as sign of priority
	 */
	public void setOrderDefault(int i)
	{
		// Sets both the current and the default order, whereas setOrder leaves the default alone.
		m_filter.order = i;
		m_filter.initialOrder = i;
	}

	/**
	 * Set group by order default
	 * @param index group by order index
	 * @param obj linked object
	 */
	public void setGroupByOrderDefault(int index, ObjectCore obj)
	{
		// The default index is stored first, then applied as the current group-by.
		m_filter.initialGroupBy = index;
		setGroupByOrder(index, obj);
	}
	
	/**
	 * Get default group by
	 * @return group by order, 0 = NONE, 1++ = ASC, -1-- = DESC, same as sign of priority
	 */
	public int getGroupByDefault()
	{
		return m_filter.initialGroupBy;
	}
	
	/**
	 * Get group by order
	 * @return group by order, 0 = NONE, 1++ = ASC, -1-- = DESC, same as sign of priority
	 */
	public int getGroupByOrder()
	{
		return m_filter.groupBy;
	}

	/**
	 * Set group by order
	 * @param index group by order
	 * @param obj linked object 
	 */
	public void setGroupByOrder(int index, ObjectCore obj)
	{
		m_filter.groupBy = index;
		// Any change to the index also clears the group-by held in the object's data definition.
		if(obj!=null) obj.getData().def.m_groupBy=null;
	}

	/**
	 * Is grouped
	 * @return boolean
	 */
	public boolean isGrouped()
	{
		// Only a positive index counts as grouped.
		return m_filter.groupBy > 0 ;
	}

	/**
	 * Can group by
	 * @return boolean
	 */
	public boolean canGroupBy()
	{
		return m_canGroupBy;
	}

	/**
	 * Set can group by
	 * @param b group by flag
	 */
	public void setGroupBy(boolean b)
	{
		m_canGroupBy = b;
	}

	/* Can group by attribute */
	private boolean m_canGroupBy = false;

	/**
	 * Get classification
	 * @return classification
	 */
	public String getClassification()
	{
		return m_classification;
	}

	/**
	 * Set classification
	 * @param c classification
	 */
	public void setClassification(String c)
	{
		m_classification = c;
	}

	/* Classification */
	private String m_classification = null;

	/**
	 * Add notepad
	 * @param fullname user fullname
	 * @param text notepad text
	 */
	public void addNotepad(String fullname, String text)
	{
		String t = "[" + Tool.getCurrentDateTime().substring(0, 16) + " - " + fullname + "]\n" +
				text + ((getValue().length() > 0) ? "\n\n" : "");
		setValue(t + getValue());
	}

	/**
	 * Delete notepad
	 */
	public void delNotepad()
	{
		// Only the first bracketed header is removed; its text stays. Because '.' does not match
		// line breaks, the greedy match runs from the first '[' to the last ']' on that same line.
		setValue(getValue().replaceFirst("\\[.*\\]", ""));
	}

	/*
	 * Get and set value
	 */
	private String getDateValue(Date d)
	{
		try {
			SimpleDateFormat sdf = null;
			// The format follows the field type. Any other type throws so that it shares the
			// log-and-return-empty path.
			if(m_type==TYPE_DATE) sdf=Tool.getDateFormat();
			else if(m_type==TYPE_TIME) sdf=Tool.getTimeFormat();
			else if(m_type==TYPE_DATETIME) sdf=Tool.getDatetimeFormat();
			if(sdf==null) throw new Exception();
			return sdf.format(d);
		} catch (Exception e) {
			AppLog.log("ECORED0001", getClass(), "getDateValue", "field " + getName() + " is not a date", e);
			return "";
		}
	}

	/**
	 * Set date value
	 * @param d date
	 */
	public void setDate(Date d)
	{
		// The typed setters (date, long, double, boolean) assign m_value directly and skip
		// prepareValue, so no case forcing or date trimming applies. A type that does not fit
		// stores "".
		m_value = getDateValue(d);
	}

	private String getLongValue(long l)
	{
		try {
			// Only integer, ID, text, enumeration, document, image, float and big-decimal fields
			// accept a long. The thrown exception only routes to the shared log-and-return-empty
			// path.
			if(	m_type!=TYPE_INT&&
					m_type!=TYPE_ID&&
					m_type!=TYPE_STRING&&
					m_type!=TYPE_LONG_STRING&&
					m_type!=TYPE_ENUM&&
					m_type!=TYPE_ENUM_MULTI&&
					m_type!=TYPE_DOC&&
					m_type!=TYPE_IMAGE&&
					m_type!=TYPE_FLOAT&&
					m_type!=TYPE_BIGDECIMAL)
				throw new Exception();
			return String.valueOf(l);
		} catch (Exception e) {
			AppLog.log("ECORED0001", getClass(), "setLong", "field " + getName() + " is not an integer", e);
			return "";
		}
	}

	/**
	 * Set long value
	 * @param l long
	 */
	public void setLong(long l)
	{
		m_value = getLongValue(l);
	}

	/**
	 * Set integer value
	 * @param i integer
	 */
	public void setInt(int i)
	{
		setLong(i);
	}

	private String getDoubleValue(double d)
	{
		DecimalFormat df;
		try {
			// Set Decimal Separator
			DecimalFormatSymbols dfs = new DecimalFormatSymbols();
			dfs.setDecimalSeparator('.');
			df = (DecimalFormat) DecimalFormat.getInstance();
			df.setDecimalFormatSymbols(dfs);

			if((m_type==TYPE_FLOAT || m_type==TYPE_BIGDECIMAL) && m_precision>0)
			{
				// The pattern keeps exactly m_precision decimals, so precision 3 turns 2.5 into
				// "2.500". The decimal separator is always '.' whatever the default locale, and
				// the pattern has no grouping, so 1234.5 at precision 2 gives "1234.50". The zero
				// string holds 32 digits, so a larger precision throws inside the try and the
				// field gets "".
				df.applyPattern("##0."+"00000000000000000000000000000000".substring(0, m_precision));
				return df.format(d);
			}
			// Return values are Strict Int
			else
			{
				// Non-decimal types and a precision of 0 use a whole-number pattern. DecimalFormat
				// rounds half-even by default, so 2.5 gives "2" and 3.5 gives "4".
				df.applyPattern("##0");
				return df.format(d);
			}
		} catch (Exception e) {
			AppLog.log("ECORED0001", getClass(), "setDouble", "field " + getName() + " is not a float.", e);
			return "";
		}
	}

	/**
	 * Set double value
	 * @param d double
	 */
	public void setDouble(double d)
	{
		m_value = getDoubleValue(d);
	}

	/**
	 * Set float value
	 * @param f float
	 */
	public void setFloat(float f)
	{
		setDouble(f);
	}

	private String getBooleanValue(boolean b)
	{
		try {
			// A non-boolean field gets "" instead of "1" or "0".
			if(m_type!=TYPE_BOOLEAN) throw new Exception();
		} catch (Exception e) {
			AppLog.log("ECORED0001", getClass(), "setBoolean", "field " + getName() + " is not a boolean.", e);
			return "";
		}
		return b?"1":"0";
	}

	/**
	 * Set boolean value
	 * @param b boolean
	 */
	public void setBoolean(boolean b)
	{
		m_value = getBooleanValue(b);
	}

	/**
	 * Set string value
	 * @param v string
	 */
	public void setValue(StringBuilder v)
	{
		setValue(v.toString());
	}

	/**
	 * Set char value
	 * @param c char
	 */
	public void setValue(char c)
	{
		setValue(String.valueOf(c));
	}

	/**
	 * Set date value
	 * @param date date
	 */
	public void setValue(Date date)
	{
		setDate(date);
	}

	/**
	 * Set integer value
	 * @param intValue integer
	 */
	public void setValue(int intValue)
	{
		setInt(intValue);
	}

	/**
	 * Set long value
	 * @param longValue long
	 */
	public void setValue(long longValue)
	{
		setLong(longValue);
	}

	/**
	 * Set float value
	 * @param floatValue float
	 */
	public void setValue(float floatValue)
	{
		setFloat(floatValue);
	}

	/**
	 * Set double value
	 * @param doubleValue double
	 */
	public void setValue(double doubleValue)
	{
		setDouble(doubleValue);
	}

	/**
	 * Set boolean value
	 * @param bool boolean
	 */
	public void setValue(boolean bool)
	{
		setBoolean(bool);
	}

	/**
	 * Set document value
	 * @param doc document
	 */
	public void setValue(DocumentDB doc)
	{
		setDocument(doc);
	}

	/**
	 * Get old value
	 * @deprecated use {@link #getOldValue()} instead
	 * @return old value
	 */
	@Deprecated
	public final String getOldCode()
	{
		return getOldValue();
	}

	/**
	 * Get old value
	 * @return old value
	 */
	public String getOldValue()
	{
		return m_oldvalue;
	}

	/**
	 * Set old value
	 * @param value old value
	 */
	public void setOldValue(String value)
	{
		// The old value goes through the same preparation as the value, so hasChanged compares
		// both sides in the same form.
		m_oldvalue = prepareValue(value);
	}

	/* m_oldvalue attribute */
	protected String m_oldvalue = "";

	/**
	 * Get display old value
	 * @return
	 */
	public String getDisplayOldValue()
	{
		return getDisplayValue(m_oldvalue, null);
	}

	/**
	 * Get display old value
	 * @param g grant
	 * @return
	 */
	public String getDisplayOldValue(Grant g)
	{
		return getDisplayValue(g, m_oldvalue);
	}

	/**
	 * Has changed
	 * @return
	 */
	public boolean hasChanged()
	{
		// Float values are compared as numbers, so "1.0" against "1" is not a change. An empty
		// side counts as a change only when the other side is non-empty.
		if(getType()==ObjectField.TYPE_FLOAT) {
			if(Tool.isEmpty(getValue()))
				return !Tool.isEmpty(getOldValue());
			if(Tool.isEmpty(getOldValue()))
				return !Tool.isEmpty(getValue());
			return !getDouble().equals(getOldDouble());
		}
		if(getType()==ObjectField.TYPE_BIGDECIMAL) {
			if(Tool.isEmpty(getValue()))
				return !Tool.isEmpty(getOldValue());
			if(Tool.isEmpty(getOldValue()))
				return !Tool.isEmpty(getValue());
			return getDecimal().compareTo(getOldDecimal()) != 0;
		}
		// For documents, any of these counts as a change: a different stored ID, a document added
		// or removed, or a different last-update stamp. Otherwise the plain text comparison at the
		// end decides.
		if(isDocument()) {
			if(!m_value.equals(m_oldvalue)) return true;
			// These two presence tests must stay before the stamp comparison. Together with the
			// test on m_olddoc below, they guarantee m_doc is not null when its stamp is read.
			if(m_doc==null && m_olddoc!=null) return true;
			if(m_doc!=null && m_olddoc==null) return true;
			if(m_olddoc!=null && m_olddoc!=m_doc && m_olddoc.getLastUpdated()!=null) return !(m_olddoc.getLastUpdated()).equals(m_doc.getLastUpdated());
		}
		return !m_value.equals(m_oldvalue);
	}

	/**
	 * Get regular expression name
	 * @return name
	 */
	public String getRegName()
	{
		return m_validRegName;
	}

	/**
	 * Set regular expression name
	 * @param name
	 */
	public void setRegName(String name)
	{
		m_validRegName = name;
	}

	/* m_validRegName attribute */
	protected String m_validRegName = null;

	/**
	 * Get regular expression
	 * @return expression
	 */
	public String getRegExp()
	{
		return m_validRegExp;
	}

	/**
	 * Set regular expression
	 * @param r expression
	 */
	public void setRegExp(String r)
	{
		m_validRegExp = r;
	}

	/* regexp attribute */
	protected String m_validRegExp = null;

	/**
	 * Get regular expression method
	 * @return
	 */
	public String getRegExpMethod()
	{
		return m_validMethod;
	}

	/**
	 * Set regular expression method
	 * @param m method
	 */
	public void setRegExpMethod(String m)
	{
		m_validMethod = m;
	}

	/* regexpmethod attribute */
	protected String m_validMethod = null;

	/**
	 * Get regular expression error message
	 * @return message
	 */
	public String getRegExpMsg()
	{
		return m_validMsg;
	}

	/**
	 * Set regular expression error message
	 * @param m message
	 */
	public void setRegExpMsg(String m)
	{
		m_validMsg = m;
	}

	/* m_validMsg attribute */
	protected String m_validMsg = null;

	/**
	 * Normalises all incoming text before it is stored as value, old value or filter. Null becomes
	 * "". Enumerations and IDs are kept verbatim, so codes are never case-converted. Times drop a
	 * leading "yyyy-MM-dd " part, dates drop a trailing " HH:mm:ss", and date-times are kept
	 * whole. Only the remaining types get the forced case.
	 */
	private final String prepareValue(String value)
	{
		if(value==null) return "";
		if(m_type==TYPE_ENUM || m_type==TYPE_ENUM_MULTI || m_type==TYPE_ID) return value;
		if(m_type==TYPE_TIME) return value.replaceFirst("^[0-9]{4}-[0-9]{2}-[0-9]{2} ", "");
		if(m_type==TYPE_DATE) return value.replaceFirst(" [0-9]{2}:[0-9]{2}:[0-9]{2}$", "");
		if(m_type==TYPE_DATETIME) return value;
		switch(m_case)
		{
			case CASE_UPPER: return value.toUpperCase();
			case CASE_LOWER: return value.toLowerCase();
			// First-capital lower-cases the rest of the value, so "hELLO" becomes "Hello". A
			// one-character or empty value is simply upper-cased.
			case CASE_FIRSTCAPITAL: return value.length()>1 ? value.substring(0, 1).toUpperCase()+value.substring(1).toLowerCase() : value.toUpperCase();
			default: return value;
		}
	}

	/**
	 * Get code (old method)
	 * @deprecated use {@link #getValue()} instead
	 * @return code
	 */
	@Deprecated
	public final String getCode()
	{
		return getValue();
	}

	/**
	 * Get value
	 * @return value
	 */
	public String getValue()
	{
		return m_value;
	}

	/**
	 * Set value
	 * @param value string value
	 */
	public void setValue(String value)
	{
		m_value = prepareValue(value);
	}

	/**
	 * Set value (formatted for max length)
	 * @param value string value
	 * @param limit Max length
	 */
	public void setValue(String value, int limit)
	{
		// The value is cut to limit characters before prepareValue runs. For example, "abcdef"
		// with limit 3 is stored as "abc", then case-converted if a case is forced.
		if(value!=null && value.length()>limit) setValue(value.substring(0, limit));
		else setValue(value);
	}

	/* m_value attribute */
	protected String m_value = "";

	/**
	 * Get SQL formatted value
	 * @return
	 */
	public String getSQLValue()
	{
		// Alphanumeric values are quoted and escaped through Tool.toSQL. Numeric values are
		// escaped but left unquoted.
		String q = isAlphaNum() ? "'" : "";
		return q + Tool.toSQL(getValue()) + q;
	}

	/**
	 * Get SQL formatted old value
	 * @return
	 */
	public String getSQLOldValue()
	{
		String q = isAlphaNum() ? "'" : "";
		return q + Tool.toSQL(getOldValue()) + q;
	}

	/**
	 * Get the displayed form of the value (ex: human readable form of enumerated value)
	 * PAY ATTENTION TO SQL INJECTION IF YOU USE A GRANT METHODS
	 * @return
	 */
	public final String getDisplayValue()
	{
		return getDisplayValue(m_value, null);
	}

	/**
	 * Get display value
	 * @param value
	 * @return
	 */
	public String getDisplayValue(String value)
	{
		return getDisplayValue(value, null);
	}

	/**
	 * Get display value
	 * @param value
	 * @param sep
	 * @return
	 */
	public String getDisplayValue(String value, String sep)
	{
		// For a single enumeration, an unknown code falls through to prepareValue and is shown as
		// the raw code.
		if(value != null && m_type==TYPE_ENUM)
		{
			EnumItem item = m_enum.getItem(value, true);
			if(item != null){
				return item.getValue();
			}
		}
		else if(value != null && m_type==TYPE_ENUM_MULTI)
		{
			// For multiple enumerations the codes are split on ';' and their labels are joined
			// with sep, "/" by default, so "A;B" shows as "labelA/labelB". Codes with no item add
			// nothing.
			if(sep==null) sep="/";
			String c[] = getCodes(value);
			String v = "";
			for(int i=0; c!=null && i<c.length; i++){
				if(!Tool.isEmpty(c[i])){
					EnumItem item = m_enum.getItem(c[i], true);
					if(item!=null) v+=(i>0?sep:"")+item.getValue();
				}
			}
			return v;
		}
		return prepareValue(value);
	}

	/**
	 * Get display value
	 * @param g
	 * @return
	 */
	public final String getDisplayValue(Grant g)
	{
		return getDisplayValue(g, m_value);
	}

	/**
	 * Get display value
	 * @param g
	 * @param value The value to parse
	 * @return
	 */
	public String getDisplayValue(Grant g, String value) {
		try {
			StringBuilder s;
			value = getDisplayValue(value, null);
			switch(getType())	{
				case TYPE_FLOAT:
				case TYPE_BIGDECIMAL:
					return g.toFormattedFloat(value, getSize(), getFloatPrecision());
				case TYPE_DATE:
					return g.toFormattedDate(value);
				case TYPE_DATETIME:
					return g.toFormattedDatetime(value);
				case TYPE_TIME:
					return g.toFormattedTime(value);
				case TYPE_BOOLEAN:
					return g.toFormattedBoolean(value);
				case TYPE_OBJECT:
					// A meta-object value has the form "objectName:rowId". When it does not split
					// into exactly two parts, or the row is not found, control falls through to
					// the default branch and the raw value is returned.
					String[] o = value!=null ? value.split(":") : null;
					if(o!=null && o.length==2) {
						ObjectDB tmp = g.getTmpObject(o[0]);
						tmp.resetFilters();
						if(tmp.select(o[1])) {
							s = new StringBuilder();
							s.append(tmp.getDisplay());
							s.append('/');
							s.append(tmp.getUserKeyLabel(null));
							return s.toString();
						}
					}
				default :
					return value;
			}
		} catch (Exception e) {
			// The value is cut to 100 characters plus "..." to keep the warning short. The
			// unformatted value is returned to the caller.
			String val = value!=null && value.length()>100 ? value.substring(0, 100)+"..." : value;
			AppLog.warning(getClass(), "getDisplayValue", "Unable to parse the value: "+val, e, g);
			return value;
		}
	}

	/**
	 * Get code list
	 * @return
	 */
	public String[] getCodes()
	{
		return getCodes(m_value);
	}

	/**
	 * Get codes
	 * @param codes
	 * @return
	 */
	public String[] getCodes(String codes)
	{
		// Empty or null input gives null, not an empty array.
		if(Tool.isEmpty(codes)) return null;
		return codes.split(";");
	}

	/**
	 * Get all codes from a list
	 * @param obj
	 * @param rows
	 * @return
	 */
	public String[] getAllCodes(ObjectCore obj, List<String[]> rows)
	{
		String[] vals = new String[rows.size()];
		// The column index comes from this field's full input within obj, so every row must use
		// that object's column layout.
		int i = getIndex(obj);
		for(int k=0; k<rows.size(); k++)
		{
			String[] row = rows.get(k);
			vals[k] = row[i];
		}
		return vals;
	}

	/**
	 * Get date
	 * @return
	 */
	public Date getDate()
	{
		return getDate(m_value, null, false);
	}

	/**
	 * Get date
	 * @param defValue default value (returned in case of error)
	 * @return
	 */
	public Date getDate(Date defValue)
	{
		return getDate(m_value, defValue, false);
	}

	/**
	 * Get old date
	 * @return
	 */
	public Date getOldDate()
	{
		return getDate(m_oldvalue, null, true);
	}

	/**
	 * Get date
	 * @param val
	 * @param defValue
	 * @param old
	 * @return
	 */
	private Date getDate(String val, Date defValue, boolean old)
	{
		Date d = defValue;
		try {
			if(Tool.isEmpty(val)) return d;
			if(m_type==TYPE_DATE) return Tool.fromDate(val);
			if(m_type==TYPE_TIME) return Tool.fromTime(val);
			if(m_type==TYPE_DATETIME) return Tool.fromDateTime(val);
			else throw new Exception();
		} catch (Exception e) {
			AppLog.log("ECORED0001", getClass(), "getDate", "field " + getName() + " " + (old ? "old" : "") + " value is not a date: "+m_value, e);
			return d;
		}
	}

	/**
	 * Get int
	 */
	public Integer getInt()
	{
		return getInt(m_value, 0, false);
	}

	/**
	 * Get int
	 * @param defValue default value (returned in case of error)
	 * @return
	 */
	public int getInt(int defValue)
	{
		return getInt(m_value, defValue, false);
	}

	/**
	 * Get old int
	 * @return
	 */
	public Integer getOldInt()
	{
		return getInt(m_oldvalue, 0, true);
	}

	/**
	 * Get int
	 * @param val
	 * @param defValue
	 * @param old
	 * @return
	 */
	private int getInt(String val, int defValue, boolean old)
	{
		try {
			return Tool.parseInt(val, defValue);
		} catch (Exception e) {
			AppLog.log("ECORED0001", getClass(), "getInt", "field " + getName() + " " + (old ? "old" : "") + " value is not an integer: "+m_value, e);
			return defValue;
		}
	}

	/**
	 * Get long
	 */
	public Long getLong()
	{
		return getLong(m_value, 0L, false);
	}

	/**
	 * Get long
	 * @param defValue default value (returned in case of error)
	 * @return
	 */
	public long getLong(long defValue)
	{
		return getLong(m_value, defValue, false);
	}

	/**
	 * Get old long
	 * @return
	 */
	public Long getOldLong()
	{
		return getLong(m_oldvalue, 0L, true);
	}

	/**
	 * Get long
	 * @param val
	 * @param defValue
	 * @param old
	 * @return
	 */
	private long getLong(String val, long defValue, boolean old)
	{
		try {
			return Tool.parseLong(val, defValue);
		} catch (Exception e) {
			AppLog.log("ECORED0001", getClass(), "getInt", "field " + getName() + " " + (old ? "old" : "") + " value is not an long: "+m_value, e);
			return defValue;
		}
	}

	/**
	 * Get double
	 * @return
	 */
	public Double getDouble()
	{
		return getDouble(m_value, 0d, false);
	}

	/**
	 * Get double
	 * @param defValue default value (returned in case of error)
	 * @return
	 */
	public double getDouble(double defValue)
	{
		return getDouble(m_value, defValue, false);
	}

	/**
	 * Get old double
	 * @return
	 */
	public Double getOldDouble()
	{
		return getDouble(m_oldvalue, 0d, true);
	}

	/**
	 * Get double
	 * @param val
	 * @param defValue
	 * @param old
	 * @return
	 */
	private double getDouble(String val, double defValue, boolean old)
	{
		try {
			return Tool.parseDouble(val, defValue);
		} catch (Exception e) {
			AppLog.log("ECORED0001", getClass(), "getDouble", "field " + getName() + " " + (old ? "old" : "") + " value is not a double: "+m_value, e);
			return defValue;
		}
	}

	/**
	 * Get float
	 * @return
	 */
	public Float getFloat()
	{
		return getFloat(m_value, 0f, false);
	}

	/**
	 * Get float
	 * @param defValue default value (returned in case of error)
	 * @return
	 */
	public float getFloat(float defValue)
	{
		return getFloat(m_value, defValue, false);
	}

	/**
	 * Get old float
	 * @return
	 */
	public Float getOldFloat()
	{
		return getFloat(m_oldvalue, 0f, true);
	}

	/**
	 * Get float
	 * @param val
	 * @param defValue
	 * @param old
	 * @return
	 */
	private float getFloat(String val, float defValue, boolean old)
	{
		try {
			return Tool.parseFloat(val, defValue);
		} catch (Exception e) {
			AppLog.log("ECORED0001", getClass(), "getFloat", "field " + getName() + " " + (old ? "old" : "") + " value is not a float: "+m_value, e);
			return defValue;
		}
	}

	/**
	 * Get big decimal
	 * @return
	 */
	public BigDecimal getDecimal()
	{
		return getDecimal(m_value, BigDecimal.ZERO, false);
	}

	/**
	 * Get decimal
	 * @param defValue default value (returned in case of error)
	 * @return
	 */
	public BigDecimal getDecimal(BigDecimal defValue)
	{
		return getDecimal(m_value, defValue, false);
	}

	/**
	 * Get old big decimal
	 * @return
	 */
	public BigDecimal getOldDecimal()
	{
		return getDecimal(m_oldvalue, BigDecimal.ZERO, true);
	}

	/**
	 * Get decimal
	 * @param val
	 * @param defValue
	 * @param old
	 * @return
	 */
	private BigDecimal getDecimal(String val, BigDecimal defValue, boolean old)
	{
		try {
			return Tool.parseDecimal(val, defValue);
		} catch (Exception e) {
			AppLog.log("ECORED0001", getClass(), "getDecimal", "field " + getName() + " " + (old ? "old" : "") + " value is not a decimal: "+m_value, e);
			return defValue;
		}
	}

	/**
	 * Get boolean
	 * @return
	 */
	public Boolean getBoolean()
	{
		return getBoolean(m_value, false, false);
	}

	/**
	 * Get boolean
	 * @param defValue default value (returned in case of error)
	 * @return
	 */
	public boolean getBoolean(boolean defValue)
	{
		return getBoolean(m_value, defValue, false);
	}

	/**
	 * Get old boolean
	 * @return
	 */
	public Boolean getOldBoolean()
	{
		return getBoolean(m_oldvalue, false, true);
	}

	/**
	 * Get boolean
	 * @param val
	 * @param defValue
	 * @param old
	 * @return
	 */
	private boolean getBoolean(String val, boolean defValue, boolean old)
	{
		try {
			return Tool.parseFlag(val, defValue);
		} catch (Exception e) {
			AppLog.log("ECORED0001", getClass(), "getBoolean", "field " + getName() + " " + (old ? "old" : "") + "value is not a boolean: "+m_value, e);
			return defValue;
		}
	}

	/**
	 * Is empty
	 * @return
	 */
	public boolean isEmpty()
	{
		boolean empty = Tool.isEmpty(getValue());
		// A document field with an empty value still counts as non-empty while a document with a
		// path is attached before submission.
		if(empty && isDocument())
		{
			DocumentDB doc = getDocument();
			empty = doc==null || Tool.isEmpty(doc.getPath());
		}
		return empty;
	}

	/**
	 * Is old empty
	 * @return
	 */
	public boolean isOldEmpty()
	{
		boolean empty = Tool.isEmpty(getOldValue());
		if(empty && isDocument())
		{
			DocumentDB doc = getOldDocument();
			empty = doc==null || Tool.isEmpty(doc.getPath());
		}
		return empty;
	}

	/**
	 * Is filter empty
	 * @return
	 */
	public boolean isFilterEmpty()
	{
		if(getType()==ObjectField.TYPE_DATE || getType()==ObjectField.TYPE_DATETIME)
		{
			return (Tool.isEmpty(getFilterDateMin()) || "%".equals(getFilterDateMin())) &&
				(Tool.isEmpty(getFilterDateMax()) || "%".equals(getFilterDateMax()));
		}
		
		return Tool.isEmpty(getFilter())||"%".equals(getFilter());
	}
	
	/**
	 * Is persistent
	 * @return
	 */
	public boolean isPersistent()
	{
		return !Tool.isEmpty(getDBName());
	}

	/**
	 * Validation returns a pair : [0]: Validation Code (valid/invalid), [1]: Message (empty if valid)
	 * Calls the custom or default validation method
	 * valid field function
	 * @param obj Business object
	 * @return List
	 */
	public List<String> validate(ObjectDB obj)
	{
		return FieldValidation.validate(this, obj, null, obj.getGrant());
	}

	/**
	 * Validation returns a pair : [0]: Validation Code (valid/invalid), [1]: Message (empty if valid)
	 * Calls the custom or default validation method
	 * valid field function
	 * @param pcs Processus
	 * @return List
	 */
	public List<String> validate(Processus pcs)
	{
		return FieldValidation.validate(this, null, pcs, pcs.getGrant());
	}

	/**
	 * Validation returns a pair : [0]: Validation Code (valid/invalid), [1]: Message (empty if valid)
	 * Calls the custom or default validation method
	 * valid field function
	 * @param obj Business object
	 * @return List
	 */
	public List<String> validateFilter(ObjectDB obj)
	{
		return FieldValidation.validateFilter(this, obj, null, obj.getGrant());
	}

	/**
	 * Validation returns a pair : [0]: Validation Code (valid/invalid), [1]: Message (empty if valid)
	 * Calls the custom or default validation method
	 * valid field function
	 * @param pcs Processus
	 * @return List
	 */
	public List<String> validateFilter(Processus pcs)
	{
		return FieldValidation.validateFilter(this, null, pcs, pcs.getGrant());
	}

	/**
	 * Get linked Data Map
	 * @return list or <TT>null</TT>
	 */
	public List<LinkDatamap> getLinkDataMap()
	{
		return m_ldms;
	}

	/**
	 * Add linked Data Map
	 * @param ldm
	 */
	public void addLinkDataMap(LinkDatamap ldm)
	{
		if(m_ldms==null) m_ldms = new ArrayList<LinkDatamap>();
		m_ldms.add(ldm);
	}

	/* m_ldms attribute */
	private List<LinkDatamap> m_ldms = null;

	/* CSS and image styles to map to values or ranges or default */
	private HashMap<String,String> m_style = null;
	private HashMap<String,String> m_image = null;

	/**
	 * Reset styles
	 */
	public void removeStyles() {
		// Installs empty maps rather than null, so later lookups still run and return "".
		m_style = new HashMap<String,String>();
		m_image = new HashMap<String,String>();
	}

	/**
	 * Add style
	 * @param style Style to add
	 */
	public void addStyle(FieldStyle style) {
		if(style==null) return;
		addStyle(style.m_value, style.m_minValue, style.m_maxValue, style.m_style, style.m_icon);
	}

	/**
	 * Add style
	 * @param val Style value
	 * @param min Min range
	 * @param max Max range
	 * @param style CSS style URL path
	 * @param icon icon URL path
	 */
	public void addStyle(String val, String min, String max, String style, String icon) {
		// Both style and icon must be non-null, otherwise nothing is recorded.
		if(style==null) return;
		if(icon==null) return;
		// Unless it is an expression, the icon is reduced to the name after "/icon/" without its
		// extension, so "img/icon/flag.png" becomes "flag".
		if(!icon.startsWith("[EXPR:")) {
			int i = icon.indexOf("/icon/");
			if(i>=0) icon = icon.substring(i+6);
			i = icon.lastIndexOf('.');
			if(i>=0) icon = icon.substring(0, i);
		}
		style = StringIntern.getValue(style);
		icon = StringIntern.getValue(icon);
		if(m_style==null) {
			m_style = new HashMap<String,String>();
			m_image = new HashMap<String,String>();
		}
		// The key encodes the rule. "VAL:v" is an exact value, "MAX:m" covers values up to m,
		// "MIN:m" covers values from m, and "BTW:a:b" is an inclusive range. Style and icon share
		// the key so the two maps stay in step. Reusing a key replaces the earlier entry.
		if(min==null && max==null) {
			String key = StringIntern.getValue("VAL:"+val);
			m_style.put(key, style);
			m_image.put(key, icon);
		} else if(min==null) {
			String key = StringIntern.getValue("MAX:"+max);
			m_style.put(key, style);
			m_image.put(key, icon);
		} else if(max==null) {
			String key = StringIntern.getValue("MIN:"+min);
			m_style.put(key, style);
			m_image.put(key, icon);
		} else {
			String key = StringIntern.getValue("BTW:"+min+":"+max);
			m_style.put(key, style);
			m_image.put(key, icon);
		}
	}

	/**
	 * Get field style
	 * @param obj Business object instance
	 * @return CSS style URL path
	 */
	public String getStyle(ObjectDB obj) {
		return getStyle(obj, getValue());
	}

	/**
	 * Get field style
	 * @param obj Business object instance
	 * @param val Value
	 * @return CSS style URL path
	 */
	public String getStyle(ObjectDB obj, String val) {
		if(m_style==null) return "";
		String style = null;
		// With a single entry, only an exact match or the "VAL:*" wildcard applies, and a miss
		// returns "". With several entries the order is exact value, then ranges, then the
		// wildcard. Example: with keys "MIN:10" and "VAL:*", the value "12" takes the MIN style
		// and "5" takes the wildcard.
		if(m_style.size()==1) {
			style = m_style.get("VAL:"+val);
			if(style==null) style=m_style.get("VAL:*");// If we have only a default, see if it's a joker
			style = style==null ? "" : style;
		} else {
			style = m_style.get("VAL:"+val);
			// See if it's in a range
			if(style==null) {
				try {
					// Every range entry is tested and the last match wins. HashMap iteration order
					// is unspecified, so which of several overlapping ranges applies is not fixed.
					// A non-numeric value throws at the first range key and ends the scan, so only
					// the wildcard remains.
					for(Map.Entry<String,String> entry:m_style.entrySet()) {
						String key = entry.getKey();
						String[] p = key.split(":");
						if("BTW".equals(p[0])) {
							double v=Double.parseDouble(val), min=Double.parseDouble(p[1]), max=Double.parseDouble(p[2]);
							if(v>=min && v<=max) style = entry.getValue();
						} else if("MAX".equals(p[0])) {
							double v=Double.parseDouble(val), m=Double.parseDouble(p[1]);
							if(v<=m) style = entry.getValue();
						} else if("MIN".equals(p[0])) {
							double v=Double.parseDouble(val), m=Double.parseDouble(p[1]);
							if(v>=m) style = entry.getValue();
						}
					}
				} catch (Exception e) {}
			}
			// Last resort : the default
			if(style==null) style=m_style.get("VAL:*");
		}
		// A style of the form "[EXPR:...]" is evaluated against obj on each call. If evaluation
		// fails, the expression text itself is returned.
		if(style!=null && style.startsWith("[EXPR:")) {
			try {
				Object s = obj.evalExpression(style, ObjectCore.CONTEXT_NONE);
				style = (s instanceof String) ? (String)s : s.toString();
			} catch(Exception e) {
				AppLog.error(getClass(), "getStyle", "Style expression evaluation error", e, obj.getGrant());
			}
		}
		return style==null ? "" : style;
	}

	/**
	 * Get image
	 * @param obj Business object instance
	 * @param val Value
	 * @return icon URL path
	 */
	public String getImage(ObjectDB obj, String val) {
		if(m_image==null) return "";
		String image = null;
		// Same lookup as getStyle, applied to the icon map.
		if(m_image.size()==1) {
			image = m_image.get("VAL:"+val);
			if(image==null) image=m_image.get("VAL:*");// If we have only a default, see if it's a joker
			image = image==null ? "" : image;
		} else {
			image = m_image.get("VAL:"+val);
			// See if it's in a range
			if(image==null) {
				try {
					for(Map.Entry<String,String> entry:m_image.entrySet()) {
						String key = entry.getKey();
						String[] p = key.split(":");
						if("BTW".equals(p[0])) {
							double v=Double.parseDouble(val), min=Double.parseDouble(p[1]), max=Double.parseDouble(p[2]);
							if(v>=min && v<=max) image = entry.getValue();
						} else if("MAX".equals(p[0])) {
							double v=Double.parseDouble(val), m=Double.parseDouble(p[1]);
							if(v<=m) image = entry.getValue();
						} else if("MIN".equals(p[0])) {
							double v=Double.parseDouble(val), m=Double.parseDouble(p[1]);
							if(v>=m) image = entry.getValue();
						}
					}
				} catch (Exception e) {}
			}
			// Last resort : the default
			if(image==null) image=m_image.get("VAL:*");
		}
		if(image!=null && image.startsWith("[EXPR:")) {
			try {
				Object i = obj.evalExpression(image, ObjectCore.CONTEXT_NONE);
				image = (i instanceof String) ? (String)i : i.toString();
			} catch(Exception e) {
				AppLog.error(getClass(), "getStyle", "Image  expression evaluation error", e, obj.getGrant());
			}
		}
		return image==null ? "" : image;
	}

	/**
	 * Get calculation expression
	 * @return expression
	 */
	public String getCalcExpr()
	{
		return StringIntern.getValue(m_calc_expr);
	}

	/**
	 * Set calculation expression
	 * @param e expression
	 */
	public void setCalcExpr(String e)
	{
		m_calc_expr = StringIntern.get(e);
	}

	/* m_calc_expr attribute */
	protected StringIntern m_calc_expr = null;
	
	/**
	 * Evaluate the field
	 * @param obj Object
	 * @param context evaluation context 
	 * @return evaluation result
	 */
	public String eval(ObjectDB obj, int context) {
		return FieldValidation.eval(this, obj, context, null);
	}
	
	/**
	 * Evaluate the field
	 * @param obj Object
	 * @param context evaluation context 
	 * @param row List row
	 * @return evaluation result
	 */
	public String eval(ObjectDB obj, int context, String[] row) {
		return FieldValidation.eval(this, obj, context, row);
	}
	
	/**
	 * Get JSON representation (without document data)
	 * @return JSON
	 */
	public String toJSON()
	{
		return toJSON(null, (Parameters.InlineParam)null, false);
	}
	
	/**
	 * Get JSON representation
	 * @param g optional current grant
	 * @param inlineDocs flag to inline all documents as base64 encoded data in a data attribute
	 * @param inlineThumbs flag to inline all thumbnails in a data attribute
	 * @param inlineObjs flag to inline all linked objects (with all linked objects references)
	 * @param copy flag for light copy (used only if a grant is provided)
	 * @return JSON
	 * @deprecated use with parameter Parameters.InlineParam instead
	 */
	@Deprecated
	public String toJSON(Grant g, boolean inlineDocs, boolean inlineThumbs, boolean inlineObjs, boolean copy)
	{
		AppLog.deprecation(ObjectField.class, "toJSON", "toJSON with InlineParam", false);
		return toJSON(g, new Parameters.InlineParam(inlineDocs, inlineThumbs, inlineObjs), copy);
	}

	/**
	 * Get JSON representation
	 * @param g optional current grant
	 * @param inlines inline parameters
	 * @param copy flag for light copy (used only if a grant is provided)
	 * @return JSON
	 */
	public String toJSON(Grant g, Parameters.InlineParam inlines, boolean copy)
	{
		String val = getValue();
		int doc = inlines!=null ? inlines.containsDoc(getFullInput()) : 0;// 0 not present, 1 present and inline
		int img = inlines!=null ? inlines.containsImage(getFullInput()) : 0;
		boolean thumb = inlines!=null && inlines.containsThumb(getFullInput());
		// Images are tested before documents because isDocument() is also true for images.
		// Swapping these branches would send images down the document path, and the image and
		// thumbnail inline flags would be ignored.
		if(g != null && isImage() && (copy || img!=0 || thumb))
		{
			if(!Tool.isEmpty(val)) {
				val = JSONTool.jsonDocument(g, DocumentDB.getDocument(val, g), img==1, thumb, copy);
			} else if(getDocument() != null) {
				val = JSONTool.jsonDocument(g, getDocument(), img==1, thumb, copy);
			} else {
				val = JSONTool.fieldValue(this);
			}
		}
		else if(g != null && isDocument() && (copy || doc!=0))
		{
			if(!Tool.isEmpty(val)) {
				val = JSONTool.jsonDocument(g, DocumentDB.getDocument(val, g), doc==1, false, copy);
			} else if(getDocument() != null) {
				val = JSONTool.jsonDocument(g, getDocument(), doc==1, false, copy);
			} else {
				val = JSONTool.fieldValue(this);
			}
		}
		else if(g != null && getType()==TYPE_OBJECT)
		{
			val = JSONTool.jsonMetaObject(g, val, inlines);
		}
		else {
			val = JSONTool.fieldValue(this);
		}
		return JSONTool.jsonDeclaration(this, val);
	}
	
	/**
	 * Get JSON object representation (without document data)
	 * @return JSONObject
	 */
	public JSONObject toJSONObject()
	{
		return new JSONObject()
		.put("id", m_id)
		.put("name", m_name)
		.put("input", m_input)
		.put("fullinput", m_fullinput)
		.put("label", m_display)
		.put("type", m_type)
		.put("value", m_value)
		.put("oldvalue", m_oldvalue)
		.put("default", m_default)
		.put("filter", (getType()==TYPE_DATE || getType()==TYPE_DATETIME || getType()==TYPE_TIME) ? getFilterDateMin()+","+getFilterDateMax() : getFilter());
	}

	@Override
	public String toString()
	{
		return toJSONObject().toString();
	}
}
