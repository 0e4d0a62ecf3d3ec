package com.lanvono.util;

import com.lanvono.util.integration.FlowXML;
import com.lanvono.util.tools.ExcelPOITool;
import com.lanvono.util.tools.HTMLChartDataTool;
import com.lanvono.util.tools.HTTPTool;
import com.lanvono.util.tools.JSONTool;
import com.lanvono.util.tools.XMLTool;

import java.awt.Color;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Crosstab definition
 */
public class Crosstab implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Text method
	 */
	public static final char METHOD_TEXT = 'T';

	/**
	 * Sum method
	 */
	public static final char METHOD_SUM = 'S';

	/**
	 * Product method
	 */
	public static final char METHOD_PROD = 'P';

	/**
	 * Algebric average method
	 */
	public static final char METHOD_AVG_ALG = 'A';

	/**
	 * Geometric average method
	 */
	public static final char METHOD_AVG_GEO = 'G';

	/**
	 * Minimum method
	 */
	public static final char METHOD_MIN = 'L';

	/**
	 * Maximum method
	 */
	public static final char METHOD_MAX = 'H';

	/**
	 * Formula method
	 */
	public static final char METHOD_FORMULA = 'F';

	/**
	 * Crosstab axis
	 */
	public class Axis implements Serializable {
		/**
		 * Axis is an inner class, so serializing an axis also writes the enclosing Crosstab.
		 */
		private static final long serialVersionUID = 1L;

		/**
		 * Column axis
		 */
		public static final char AXIS_COLUMN = 'C';

		/**
		 * Line axis
		 */
		public static final char AXIS_LINE = 'L';

		/**
		 * Value axis
		 */
		public static final char AXIS_VALUE = 'V';

		/**
		 * Input
		 */
		public String m_fullInput = null;

		/**
		 * Type
		 */
		public char m_type = AXIS_COLUMN;

		/**
		 * Order
		 */
		public int m_order = 0;

		/**
		 * Field object
		 */
		public ObjectField m_field = null;

		/**
		 * Field position
		 */
		public int m_pos = 0;

		/**
		 * Function method
		 */
		public char m_method;

		/**
		 * Chart
		 */
		public String m_chart;

		/**
		 * Precision
		 */
		public int m_precision;

		/**
		 * Subtotal
		 */
		public boolean m_subtotal;

		/**
		 * Formula
		 */
		public String m_formula;

		/**
		 * Display
		 */
		public String m_display;

		/**
		 * Hidden
		 */
		public boolean m_hidden = false;

		/**
		 * Constructor
		 * @param fullInput Full input
		 * @param type Type
		 * @param order Order
		 * @param f Field
		 * @param pos Field position
		 * @param method Method
		 * @param chart Chart
		 * @param precision Precision
		 * @param subtotal Subtotal
		 * @param formula Formula
		 * @param display Display
		 * @param hidden Hidden
		 */
		public Axis(String fullInput, char type, int order, ObjectField f, int pos, char method, String chart, int precision, boolean subtotal, String formula, String display, boolean hidden) {
			m_fullInput = fullInput;
			m_type = type;
			m_order = order;
			m_field = f;
			m_pos = pos;
			m_method = method;
			m_chart = chart;
			m_precision = precision;
			m_subtotal = subtotal;
			m_formula = formula;
			m_display = display;
			m_hidden = hidden;
		}
		
		/**
		 * Get as JSON meta data
		 * @return JSON string
		 */
		public String toJSON() {
			String caption = null;
			// The caption exists only for value axes with a non-text method: the function label
			// followed by the display in parentheses.
			if(m_method != METHOD_TEXT && m_type == AXIS_VALUE){
				ListOfValues fn = Crosstab.this.m_object.getGrant().getListOfValues("CTB_FUNCTION");
				caption = fn.getValue("CTB_FUNCTION",String.valueOf(m_method))+"("+m_display+")";
			}
			return 	"{"+JSONTool.jsonStringDeclaration("name",m_fullInput)+"," +
					JSONTool.jsonStringDeclaration("type",m_type)+"," +
					JSONTool.jsonDeclaration("order",m_order)+"," +
					JSONTool.jsonStringDeclaration("label",m_display) + (caption != null ? "," +JSONTool.jsonStringDeclaration("caption", caption) : "")+"," +
					JSONTool.jsonStringDeclaration("method",m_method)+"," +
					JSONTool.jsonStringDeclaration("precision",m_precision) +
					(m_field != null ? "," + JSONTool.jsonDeclaration("field", JSONTool.objectFieldMetaDataToJson(Crosstab.this.m_object.getGrant(), m_field)) : "") +
					(!Tool.isEmpty(m_formula) ? "," + JSONTool.jsonStringDeclaration("formula", m_formula) : "") +
					(m_hidden ? "," + JSONTool.jsonDeclaration("hidden", true) : "") +
					(m_type == AXIS_VALUE && m_field != null && !Tool.isEmpty(m_chart) ? "," +JSONTool.jsonStringDeclaration("chart",m_chart) : "") +
					"}";
		}

		@Override
		public String toString() {
			// m_id and m_name are those of the enclosing crosstab.
			JSONObject cax = new JSONObject()
			.put("id",m_id)
			.put("name",m_name)
			.put("label",m_display)
			.put("input",m_fullInput)
			.put("type",m_type)
			.put("order",m_order);
			// Meta data about object field if any
			if(m_field != null) cax.put("field",m_field.getFullInput());
			// Additional data carried by value axes
			if(!Tool.isEmpty(m_method)) cax.put("method",m_method);
			if(!Tool.isEmpty(m_formula)) cax.put("formula",m_formula);
			return cax.toString();
		}
	}

	private String m_id = null;
	private ObjectDB m_object = null;
	private String m_name = null;

	/**
	 * Get display
	 * @return Display
	 */
	public String getDisplay() { return m_display; }
	
	/**
	 * Get label
	 * @return Label
	 */
	public String getLabel() { return getDisplay(); }
	
	/**
	 * Set display
	 * @param d Display
	 */
	public void setDisplay(String d) {
		m_display = d;
	}
	
	/**
	 * Set label
	 * @param d Label
	 */
	public void setLabel(String d) { setDisplay(d); }
	private String m_display = null;

	/**
	 * Is visible
	 * @return whether the crosstab definition is visible or not
	 */
	public boolean isVisible() {
		return m_visible != Action.ACTION_HIDDEN;
	}
	
	/**
	 * Get visibility
	 * @return visibilty status
	 */
	public char getVisibility() {
		return m_visible;
	}
	
	/**
	 * Set visible
	 * @param b Visible status
	 */
	public void setVisible(boolean b) {
		setVisible(b ? Action.ACTION_ALL : Action.ACTION_HIDDEN);
	}
	
	/**
	 * Set visibility
	 * @param vis Visibility
	 */
	public void setVisible(char vis) {
		m_visible = vis;
		// Rerunning setEnabled pushes the new visibility into the generated action.
		setEnabled(m_enabled);
	}
	private char m_visible = Action.ACTION_ALL;
	
	/**
	 * Is grantable
	 * @return whether the crosstab definition can be granted per group or not
	 * @see com.lanvono.util.Crosstab#isGranted
	 */
	public boolean isGrantable(){
		return m_grantable;
	}

	/**
	 * Set grantable
	 * @param b Granted status
	 * @see com.lanvono.util.Crosstab#addGrantedGroup
	 */
	public void setGrantable(boolean b) {
		m_grantable = b;
	}
	private boolean m_grantable = false;

	/**
	 * Get granted groups
	 * @return list of groups codes to which the crosstab definition can be granted, if not granted to a group it is considered public
	 * @see com.lanvono.util.Crosstab#isGranted
	 */
	public List<String> getGrantedGroups() {
		return m_grantedGroups;
	}

	/**
	 * Add granted group
	 * @param group Group code
	 */
	public void addGrantedGroup(String group) {
		if(m_grantedGroups == null) m_grantedGroups = new ArrayList<String>();
		m_grantedGroups.add(group);
	}

	/**
	 * Remove granted group
	 * @param group Group code
	 */
	public void removeGrantedGroup(String group) {
		if(m_grantedGroups != null) m_grantedGroups.remove(group);
	}
	private List<String> m_grantedGroups = null;

	/**
	 * Is crosstab definition granted to this grant ?
	 * @param g Grant object
	 * @return whether crosstab definition is granted or not
	 * @see com.lanvono.util.Crosstab#isGrantable
	 * @see com.lanvono.util.Crosstab#getGrantedGroups
	 */
	public boolean isGranted(Grant g) {
		// The crosstab is public unless it is grantable, has a group list and a grant is given. In
		// that case one of the grant's responsibility group keys must be in the list, and a list
		// that exists but is empty grants nobody.
		if(!m_grantable || m_grantedGroups == null || g == null) {
			return true;
		} else {
			for (String group : g.getResp().keySet()){
				if(m_grantedGroups.contains(group)) {
					return true;
				}
			}
			return false;
		}
	}

	/** 
	 * Should colors be always the same for this crosstab definition ?
	 * @return whether colors should always be the same for this graphic
	 * @see com.lanvono.util.Crosstab#setFixedColors
	 */
	public boolean isFixedColors() {
		return m_fixedColors;
	}

	/**
	 * Set fixed colors
	 * @param fixed Fixed colors
	 */
	public void setFixedColors(boolean fixed) {
		m_fixedColors = fixed;
		// Turning fixed colors off also drops the palette.
		if(!fixed) m_palette = null;
	}
	private boolean m_fixedColors = true;
	
	/**
	 * Get palette name
	 * @return palette name
	 */
	public String getPaletteName() { return m_palette; }
	
	/**
	 * Set palette name
	 * @param name Palette
	 */
	public void setPaletteName(String name) {
		// An empty name turns fixed colors off; any other name turns them on.
		if(Tool.isEmpty(name)) {
			m_palette = null;
			m_fixedColors = false;
		} else {
			m_palette = name;
			m_fixedColors = true;
		}
	}
	private String m_palette = null;
	
	/**
	 * Get axis for full input
	 * @param type Type
	 * @param fullInput Full input
	 * @return axis if axis exists, null otherwise
	 */
	public Axis getAxisForFullInput(char type,String fullInput) {
		List<Axis> as = null;
		// Any type other than column or line looks up the value axes.
		switch(type){
		case Axis.AXIS_COLUMN:
			as = m_columnAxis;
			break;
		case Axis.AXIS_LINE:
			as = m_lineAxis;
			break;
		default:
			as = m_valueAxis;
			break;
		}
		for(Axis a : as) {
			if(a.m_fullInput.equals(fullInput)) return a;
		}
		return null;
	}

	/**
	 * Get column axis
	 * @param all Get all columns (visible and hidden)
	 * @return array of axis
	 */
	public List<Axis> getColumnAxis(boolean all) { return getAxis(m_columnAxis, all); }
	private List<Axis> m_columnAxis = null;
	
	/**
	 * Get line axis
	 * @param all Get all columns (visible and hidden)
	 * @return array of axis
	 */
	public List<Axis> getLineAxis(boolean all) { return getAxis(m_lineAxis, all); }
	private List<Axis> m_lineAxis = null;
	
	/**
	 * Get value axis
	 * @param all Get all columns (visible and hidden)
	 * @return array of axis
	 */
	public List<Axis> getValueAxis(boolean all) { return getAxis(m_valueAxis, all); }
	private List<Axis> m_valueAxis = null;

	private static List<Axis> getAxis(List<Axis> axis, boolean all) {
		// With all set, the stored list itself is returned, so changes to it affect the crosstab.
		// Otherwise a new list of the non-hidden axes is built.
		if(all) 
			return axis;
		else {
			List<Axis> as = new ArrayList<Axis>();
			for (int i = 0; i < axis.size(); i++) {
				Axis a = axis.get(i);
				if(!a.m_hidden)
					as.add(a);
			}
			return as;
		}
	}

	/**
	 * Are there formulas axis ?
	 * @return whether or not there are formulas axis
	 */
	public boolean hasFormulas() {
		// Hidden value axes count too.
		for(int i=0; m_valueAxis != null && i<m_valueAxis.size(); i++) if(m_valueAxis.get(i).m_method == METHOD_FORMULA) return true;
		return false;
	}
	
	/**
	 * Get method
	 * @return method
	 * @see com.lanvono.util.Crosstab
	 */
	public char getMethod() { return m_defaultMethod; }

	/**
	 * Set method
	 * @param m Method
	 * @see com.lanvono.util.Crosstab
	 */
	public void setMethod(char m) {
		m_defaultMethod = m;
	}
	private char m_defaultMethod = METHOD_TEXT;

	// Raw data cache
	protected List<String[]> m_data = null;

	// Column values
	private List<String> m_cvalue = null;

	/**
	 * Set column values
	 * @param v Column values
	 */
	public void setColumnValues(List<String> v) { m_cvalue = v; }

	/**
	 * Get column values
	 * @return column values
	 */
	public List<String> getColumnValues() { return m_cvalue; }
	
	// Line values
	private List<String> m_lvalue = null;

	/**
	 * Set line values
	 * @param v Line values
	 */
	public void setLineValues(List<String> v) { m_lvalue = v; }

	/**
	 * Get line values
	 * @return line values array
	 */
	public List<String> getLineValues() { return m_lvalue; }
	
	// Column and line labels
	private HashMap<String,String> m_labels = null;

	/**
	 * Set labels
	 * @param h Labels
	 */
	public void setLabels(HashMap<String,String> h) { m_labels = h; }

	/**
	 * Get labels hashcodes
	 * @return labels hashcodes
	 */
	public Map<String,String> getLabels() { return m_labels; }

	/**
	 * Get column label
	 * @param key Label key
	 * @param separator Separator between elements of the label (null = default compound value separator)
	 * @return column label
	 */
	public String getColumnLabel(String key, String separator) {
		// Needs the labels set after build. A missing label falls back to the key, or "-" for a
		// null key. A null separator keeps "~" so callers can split the label per axis.
		String label = m_labels.get("COLUMN:" + key);
		if(label == null) label = (key == null ? "-" : key);
		if(separator != null) label = label.replace("~", separator);
		return label;
	}
	
	/**
	 * Get line label
	 * @param key Label key
	 * @param separator Separator between elements of the label (null = default compound value separator)
	 * @param value Corresponding field (if any) as the label may be for a sub crosstab and thus contain only the sub axis values
	 * @return line label
	 */
	public String getLineLabel(String key, String separator, ObjectField value) {
		String label = m_labels.get("LINE:" + key);
		if(label == null) label = (key == null ? "-" : key);
		if(separator != null) label = label.replace("~", separator);
		// The field display is appended in parentheses.
		if(value != null) label += " ("+value.getDisplay()+")";
		return label;
	}

	// Crosstab values (2 axis)
	private ArrayList<Object>[][] m_vvalue = null;

	/**
	 * Set cell values
	 * @param v Cell values
	 */
	public void setCellValues(ArrayList<Object>[][] v) { m_vvalue = v; }

	/**
	 * Get cell values
	 * @return cell values matrix
	 */
	public List<Object>[][] getCellValues() { return m_vvalue; }
	
	private Graphic m_graphic = null;

	/**
	 * Set Graphic
	 * @param g Graphic definition for charts
	 * @see com.lanvono.util.Crosstab#getGraphic
	 */
	public void setGraphic(Graphic g) {
		m_graphic = g;
	}
	
	/**
	 * Get or lazy init Graphic
	 * @return Graphic definition for charts
	 * @see com.lanvono.util.Crosstab#setGraphic
	 */
	public Graphic getGraphic() {
		// There is no graphic for the text method. Otherwise one is created once, named "gen_ct_"
		// + name at 600x300, and registered on the object.
		if(getMethod() == METHOD_TEXT) return null;
		if(m_graphic == null) {
			m_graphic = new Graphic(m_object, "gen_ct_" + m_name, m_display, 600, 300, false, false);
			m_object.addGraph(m_graphic);
		}
		return m_graphic;
	}
	
	/**
	 * Get chart
	 * @return HTML data block chart type ("" or "chart" > inline chart definition, "@..." chart referenced in external static chart definition )
	 * @see com.lanvono.util.Crosstab#setChart
	 */
	public String getChart() { return m_chart; }

	/**
	 * Set chart
	 * @param chart HTML data block chart type ("" or "chart" > inline chart definition, "@..." chart referenced in external static chart definition )
	 * @see com.lanvono.util.Crosstab#getChart
	 */
	public void setChart(String chart) { m_chart = Tool.isEmpty(chart) ? null : chart;}
	private String m_chart = null;
	
	/**
	 * Get chart width
	 * @return width of chart
	 * @see com.lanvono.util.Crosstab#setChartWidth
	 */
	public String getChartWidth() { return m_chartWidth; }
	
	/**
	 * Set chart width
	 * @param width Width (600px if empty)
	 * @see com.lanvono.util.Crosstab#getChartWidth
	 */
	public void setChartWidth(String width) { m_chartWidth = Tool.isEmpty(width) ? "600px" : width;}
	/**
	 * Stays null until setChartWidth is called, and toJSONDefinition then leaves the width out.
	 */
	private String m_chartWidth = null;

	/**
	 * Get chart height
	 * @return height of chart
	 * @see com.lanvono.util.Crosstab#setChartHeight
	 */
	public String getChartHeight() { return m_chartHeight; }
	
	/**
	 * Set chart height
	 * @param height Height (600px if empty)
	 * @see com.lanvono.util.Crosstab#getChartHeight
	 */
	public void setChartHeight(String height) { m_chartHeight = Tool.isEmpty(height) ? "600px" : height; }
	/**
	 * Stays null until setChartHeight is called, and toJSONDefinition then leaves the height out.
	 */
	private String m_chartHeight = null;

	/**
	 * Get actual serie color (depending on fixedcolors)
	 * @param lineIndex Line index
	 * @param serieLabel Serie label
	 * @return serie color
	 */
	public String getColor(int lineIndex, String serieLabel) {
		// With fixed colors the key is the line index, so a position keeps its color whatever its
		// label. Otherwise the key is the label, so a label keeps its color across lines and
		// charts. Colors are cached once picked.
		String key = m_fixedColors ? String.valueOf(lineIndex) : serieLabel;
		String color = m_colors.get(key);
		if(color == null) {
			color = m_fixedColors ? Tool.getColor(lineIndex) : Tool.getColor(serieLabel);
			m_colors.put(key, color);
		}
		// Every call appends to the current colors, which keep growing until resetCurrentColors.
		if(m_currentColors == null) m_currentColors = new ArrayList<String[]>();
		m_currentColors.add(new String[]{serieLabel, color});
		return color;
	}

	/**
	 * Set color
	 * @param serieLabel Serie label
	 * @param color Color
	 */
	public void setColor(String serieLabel, String color) {
		// A null color becomes black. Colors set here are keyed by label, which getColor uses only
		// when colors are not fixed.
		if(color == null) color = "#000000";
		m_colors.put(serieLabel, color);
	}

	/**
	 * Get colors
	 * @return actual serie colors
	 * @see com.lanvono.util.Crosstab#setColor
	 */
	public Map<String,String> getColors() { return m_colors; }
	private HashMap<String,String> m_colors = new HashMap<String,String>();

	/**
	 * Get current colors
	 * @return colors of series for current graph
	 */
	public List<String[]> getCurrentColors() { return m_currentColors; }

	/**
	 * Init current colors
	 */
	public void resetCurrentColors() {
		if(m_currentColors == null) m_currentColors = new ArrayList<String[]>();
		else m_currentColors.clear();
	}
	private List<String[]> m_currentColors = null;

	/**
	 * Constructor
	 * @param id Id
	 * @param object Object
	 * @param name Name
	 * @param display Display
	 * @param method Default method
	 * @param visible Visibility
	 * @param fixedcolors Fixed colors
	 * @param grantable Grantable
	 */
	public Crosstab(String id, ObjectDB object, String name, String display, char method, char visible, boolean fixedcolors, boolean grantable) {
		m_id = id;
		m_object = object;
		m_name = name;
		m_display = display;
		m_defaultMethod = method;
		m_visible = visible;
		m_fixedColors = fixedcolors;
		m_grantable = grantable;
		// Sets level 0 of the subtotal colors to the default.
		setSubtotalColor(null);
		m_columnAxis = new ArrayList<Axis>();
		m_lineAxis = new ArrayList<Axis>();
		m_valueAxis = new ArrayList<Axis>();
		// This is called last because setEnabled reads the object, name, display and visibility.
		setEnabled(true);
	}

	/**
	 * Get id
	 * @return crosstab definition id
	 */
	public String getId() {
		return m_id;
	}

	/**
	 * Get id per name
	 * @param name Crosstab name
	 * @return crosstab id
	 */
	public static String getCrosstabId(String name) {
		// Quotes are doubled to keep the name a plain SQL literal
		return Grant.getSystemAdmin().simpleQuery("select row_id from m_crosstab where ctb_name='" + String.valueOf(name).replace("'", "''") + "'");
	}

	/**
	 * Get object
	 * @return linked business object
	 */
	public ObjectDB getObject() { return m_object; }

	/**
	 * Get name
	 * @return crosstab definition name
	 */
	public String getName() {
		return m_name;
	}

	/**
	 * Get loaded status
	 * @return true if crosstab has been fully loaded, false otherwise
	 */
	public boolean isLoaded() { return m_loaded; }

	/**
	 * Set loaded status
	 */
	public void setLoaded(boolean b) { m_loaded = b; }
	private boolean m_loaded = false;
	
	/**
	 * Is enabled
	 * @return whether crosstab is enabled or not
	 */
	public boolean isEnabled() { return m_enabled; }
	
	/**
	 * Set enabled
	 * @param enabled Enabled status
	 */
	public void setEnabled(boolean enabled) {
		// Each call regenerates the "crosstab_" + name action on the object. The action is enabled
		// only when the crosstab is enabled and not hidden, and the following flag is true only
		// for visibility 'P'. The object and the name must already be set.
		m_enabled = enabled;
		
		String name = "crosstab_" + getName();
		m_object.genAction(name, Action.ACTION_LIST, getDisplay(), "crosstab", 45, enabled && m_visible != Action.ACTION_HIDDEN, m_visible == Action.ACTION_PLUS, 0);
	}
	private boolean m_enabled = true;
	
	/**
	 * Is table visible
	 * @return whether the table part of the crosstab definition is visible or not
	 */
	public boolean isTableVisible() { return m_tableVisible; }

	/**
	 * Set table visible
	 * @param b visibility status
	 */
	public void setTableVisible(boolean b) { m_tableVisible = b; }
	private boolean m_tableVisible = true;
	
	public static final String CAPTION_TOP = "top";
	public static final String CAPTION_BOTTOM = "bottom";
	public static final String CAPTION_LEFT = "left";
	public static final String CAPTION_RIGHT = "right";

	/**
	 * Get caption
	 * @return caption
	 */
	public String getCaption() { return m_caption; }

	/**
	 * Set caption
	 * @param caption caption
	 */
	public void setCaption(String caption) {
		// Only the codes T, B, R and L are accepted. Anything else yields null, which drops the
		// caption from the JSON definition and the caption rows of the POI export.
		if("T".equals(caption)) caption = CAPTION_TOP;
		else if("B".equals(caption)) caption = CAPTION_BOTTOM;
		else if("R".equals(caption)) caption = CAPTION_RIGHT;
		else if("L".equals(caption)) caption = CAPTION_LEFT;
		else caption = null;
		m_caption = caption;
	}
	private String m_caption = null;
	
	/**
	 * Is controls visible
	 * @return whether the controls part of the crosstab definition is visible or not
	 */
	public boolean isControlVisible() { return m_controlVisible; }

	/**
	 * Set column visible
	 * @param b visibility status
	 */
	public void setControlVisible(boolean b) { m_controlVisible = b; }
	private boolean m_controlVisible = true;

	/**
	 * Is subtotal visible
	 * @return whether the subtotal part of the crosstab definition is visible or not
	 */
	public boolean isSubtotalVisible() { return m_subtotalVisible; }

	/**
	 * Set subtotal visible
	 * @param b visibility status
	 */
	public void setSubtotalVisible(boolean b) { m_subtotalVisible = b; }
	private boolean m_subtotalVisible = false;

	/**
	 * Set subtotal color
	 * @param c subtotal color, the same as the crosstab definition if undefined
	 */
	public void setSubtotalColor(String c) {
		// Clearing drops every derived level so they are recomputed from the new base. An empty
		// color falls back to the default.
		m_subtotalColor.clear();
		m_subtotalColor.add(Tool.isEmpty(c) ? "#7EDF89" : c);// light green
	}
	private List<String> m_subtotalColor = new ArrayList<String>();

	/**
	 * Get subtotal color
	 * @param level Level index
	 * @return subtotal color if it has been defined, otherwise the color which applies for the level is deducted from the one defined on level 0 (initial one, after that the color is brighten according to the level for which it applies)
	 */
	public String getSubtotalColor(int level) {
		// Level 0 and negative levels return the base color.
		if(level <= 0)
			return m_subtotalColor.get(0);
		
		if(level < m_subtotalColor.size()) /* Level already treated */
			return m_subtotalColor.get(level);
		
		/* Else, be our treatments */
		do {
			Color color = brighter(Tool.toColor(m_subtotalColor.get(m_subtotalColor.size()-1)), 0.95);
			// getRGB includes the alpha byte, so an opaque color gives eight hex digits starting
			// with "ff", and the first two are dropped.
			String rgb = Integer.toHexString(color.getRGB());
			rgb = '#' + (rgb.length() > 6 ? rgb.substring(2, rgb.length()) : rgb);
			m_subtotalColor.add(rgb);
		}while(level >= m_subtotalColor.size()); /* will do it once by default */
		return m_subtotalColor.get(level);
	}
	/**
	 * Each channel is divided by factor and capped at 255. With 0.95, i truncates to 19, so
	 * channels from 1 to 18 are first raised to 19 to make small ones still change. Zero channels
	 * stay zero, except for pure black, which becomes the grey i,i,i.
	 */
	private Color brighter(Color c, double factor) {
		int r = c.getRed();
		int g = c.getGreen();
		int b = c.getBlue();

		int i = (int) (1 / (1 - factor));
		if ( r == 0 && g == 0 && b == 0) {
			return new Color(i, i, i);
		}
		if ( r > 0 && r < i ) r = i;
		if ( g > 0 && g < i ) g = i;
		if ( b > 0 && b < i ) b = i;

		return new Color( Math.min((int)(r/factor), 255),
			Math.min((int)(g/factor), 255),
			Math.min((int)(b/factor), 255));
	}

	/**
	 * Get actual precision
	 * @return actual precision
	 * @see com.lanvono.util.Crosstab#setPrecision
	 */
	public int getPrecision() { return m_precision; }

	/**
	 * Set precision
	 * @param n Precision
	 * @see com.lanvono.util.Crosstab#getPrecision
	 */
	public void setPrecision(int n) { m_precision = n; }
	private int m_precision = 2;

	/**
	 * Add axis
	 * @param fullInput Full input
	 * @param type Axis type
	 * @param order Axis order
	 * @param field Field
	 * @param obj Object
	 * @param method Method
	 * @param chart Chart
	 * @param precision Precision
	 * @param subtotal Subtotal
	 * @param formula Formula
	 * @param display Display
	 * @param hidden Hidden
	 */
	public void addAxis(String fullInput, char type, int order, ObjectField field, ObjectDB obj, char method, String chart, int precision, boolean subtotal, String formula, String display, boolean hidden) {
		// The crosstab's object is replaced by obj on every call.
		m_object = obj;
		// -1 is the position used for an axis without a field.
		int pos = field != null ? m_object.getInputIndex(field.getInput()) : -1;
		Axis a = new Axis(fullInput, type, order, field, pos, method, chart, precision, subtotal, formula, display, hidden);
		List<Axis> axis = null;
		switch(type) {
			case Axis.AXIS_COLUMN: axis = m_columnAxis; break;
			case Axis.AXIS_LINE: axis = m_lineAxis; break;
			case Axis.AXIS_VALUE: axis = m_valueAxis; break;
		}
		if(axis != null) {
			int n;
			// This keeps the list sorted by m_order. A new axis goes before the first one whose
			// order is not lower, so adding order 3 to [1, 3] places it before the existing 3. An
			// unknown type adds nothing.
			for(n = 0; n < axis.size() && axis.get(n).m_order < order; n++);
			axis.add(n, a);
		}
	}

	/**
	 * Initialize data
	 * @param obj Object
	 */
	public void init(ObjectDB obj) {
		m_object = obj;

		// Every field's order is saved and zeroed, so that during searchCrosstab only the visible
		// column axis fields carry orders 1..n, in axis order. The orders are restored by field
		// index afterwards, so the field list must not change in between.
		int[] old_order = new int[obj.getFields().size()];
		for(int i=0; i<obj.getFields().size(); i++) {
			ObjectField f = obj.getField(i);
			old_order[i] = f.getOrder();
			f.setOrder(0);
		}

		List<Axis> columnsAxis = getColumnAxis(false);

		// Order columns according to rules
		for(int i=0; i<columnsAxis.size(); i++) {
			ObjectField f = getField(m_object, columnsAxis ,i);
			if(f != null) f.setOrder(i+1);
		}

		m_data = obj.searchCrosstab(this);

		for(int i=0; i<obj.getFields().size(); i++) {
			ObjectField f = obj.getField(i);
			f.setOrder(old_order[i]);
		}

		old_order = null;
	}

	/**
	 * Clear
	 */
	public void clear() {
		// Requires data loaded by init, since m_data is dereferenced without a check.
		m_data.clear();
		m_data = null;
		if(m_cvalue != null) {
			m_cvalue.clear();
			m_cvalue = null;
		}
		if(m_lvalue != null) {
			m_lvalue.clear();
			m_lvalue = null;
		}
		m_vvalue = null;
	}

	/**
	 * Is editable
	 * @return editability
	 */
	public boolean isEditable() {
		return false;
	}
	
	/**
	 * Get axis
	 * @param axis Axe array
	 * @param index Index of the axe
	 * @return axe
	 */
	public static Axis getAxis(List<Axis> axis, int index) {
		return axis != null && index >= 0 && index < axis.size() ? axis.get(index) : null;
	}

	/**
	 * Get field
	 * @param obj Object
	 * @param axis Axe array
	 * @param index Index of the axe
	 * @return field
	 */
	public static ObjectField getField(ObjectDB obj, List<Axis> axis, int index) {
		Axis a = getAxis(axis, index);
		return a != null ? axis.get(index).m_field : null;
	}

	/**
	 * Build crosstab
	 * @param columns Column keys
	 * @param lines Line keys
	 * @param labels For adding labels translated in lang
	 * @param g Grant object
	 * @return crosstab values array [line][column (last column = total)]
	 */
	public ArrayList<Object>[][] build(List<String> columns, List<String> lines, Map<String,String> labels, Grant g) {
		// Without data loaded by init, null is returned and the given lists stay untouched.
		if(m_data == null) return null;

		Map<String,List<String>> hc = new HashMap<String,List<String>>();
		Map<String,List<String>> hl = new HashMap<String,List<String>>();

		List<Axis> columnsAxis = getColumnAxis(false);
		List<Axis> linesAxis = getLineAxis(false);
		List<Axis> valuesAxis = getValueAxis(false);
		
		// Lot of stuff here just to get nice sorted columns and lines
		for(int i=0; i<m_data.size(); i++) {
			String[] val = m_data.get(i);

			// A key joins the raw values of the column axes with "~". Labels are built in step
			// with the same separator, so getColumnLabel can split them or replace it per axis.
			String keyc = "";
			String labc = "";
			for(int j=0; j<columnsAxis.size(); j++) {
				if(j > 0) {
					keyc += "~";
					labc += "~";
				}
				Axis a = columnsAxis.get(j);
				ObjectField f = a.m_field;
				String v = a.m_pos < 0 ? "" : val[a.m_pos];
				if(Tool.isEmpty(v)) v = " "; // Single space for null (to force > "")
				keyc += v;
				if(f != null) {
					if(f.getType() == ObjectField.TYPE_ENUM_MULTI) { // Multiple enumeration
						// A multiple enumeration value is split on ";" and its display values are
						// joined with "/".
						String[] vals = v.split(";");
						for(int k=0; k<vals.length; k++) {
							labc += (k==0 ? "" : "/") + f.getDisplayValue(vals[k]);
						}
					} else if(f.getType() == ObjectField.TYPE_ENUM) { // Enumeration
						labc += f.getDisplayValue(v);
					} else if(f.getType() == ObjectField.TYPE_BOOLEAN) { // Boolean
						labc += Tool.isTrue(v) ? g.T("YES") : g.T("NO");
					} else {
						labc += Tool.convertServiceToGui(f, v, g.getDateFormat(), g.getLang());
					}
				} else // Virtual column
					labc += "-";
			}
			// Rows with the same key share one bucket of row indexes. Only the first row of a key
			// adds the key to columns and sets its label.
			if(hc.containsKey(keyc)) {
				List<String> x = hc.get(keyc);
				x.add(String.valueOf(i));
			} else {
				List<String> x = new ArrayList<String>();
				x.add(String.valueOf(i));
				hc.put(keyc, x);
				columns.add(keyc);
				labels.put("COLUMN:" + keyc, labc);
			}

			String keyl = ""; 
			String labl = "";
			for(int j=0; j<linesAxis.size(); j++) {
				if(j > 0) {
					keyl += "~";
					labl += "~";
				}
				Axis a = linesAxis.get(j);
				ObjectField f = a.m_field;
				String v = a.m_pos < 0 ? "" : val[a.m_pos];
				 if(Tool.isEmpty(v)) v = " "; // Single space for null (to force > "")
				keyl += v;
				if(f != null) {
					if(f.getType() == ObjectField.TYPE_ENUM_MULTI) { // Multiple enumeration
						String[] vals = v.split(";");
						for(int k=0; k<vals.length; k++) {
							labl += (k==0 ? "" : "/") + f.getDisplayValue(vals[k]);
						}
					} else if(f.getType() == ObjectField.TYPE_ENUM) { // Enumeration
						labl += f.getDisplayValue(v);
					} else {
						labl += Tool.convertServiceToGui(f, v, g.getDateFormat(), g.getLang());
					}
				} else // Virtual line
					labl += "-";
			}
			if(hl.containsKey(keyl)) {
				List<String> x = hl.get(keyl);
				x.add(String.valueOf(i));
			} else {
				List<String> x = new ArrayList<String>();
				x.add(String.valueOf(i));
				hl.put(keyl, x);
				lines.add(keyl);
				labels.put("LINE:" + keyl, labl);
			}
		}
		
		// Update columns and lines order (numeric order for a single numeric axis)
		for(int a=0; a<2; a++) {
			List<Axis> v = a==0 ? linesAxis : columnsAxis;
			ObjectField f = v.size() == 1 ? v.get(0).m_field : null;
			boolean num = f != null && (f.getType() == ObjectField.TYPE_INT || f.getType() == ObjectField.TYPE_FLOAT || f.getType() == ObjectField.TYPE_BIGDECIMAL);

			List<String> list = a==0 ? lines : columns;
			for(int i=0; i<list.size(); i++) {
				String k1 = list.get(i);
				BigDecimal d1 = num ? Tool.parseDecimal(k1) : null;
				for(int j=i+1; j<list.size(); j++) {
					String k2 = list.get(j);
					BigDecimal d2 = num ? Tool.parseDecimal(k2) : null;
					if((!num && k1.compareTo(k2) > 0) || (num && d1.compareTo(d2) > 0)) {
						list.set(i, k2);
						list.set(j, k1);
						k1 = k2;
						d1 = d2;
					}
				}
			}
		}

		// Init matrix
		int w = columns.size();
		int h = lines.size();
		int n = !valuesAxis.isEmpty() ? valuesAxis.size() : 1;
		// One extra column at index w holds the per-line totals filled further down. Every cell
		// holds one entry per visible value axis, in axis order, or a single entry when there is
		// no value axis.
		ArrayList<Object>[][] values = new ArrayList[h][w+1];
		for(int i=0; i<h; i++) for(int j=0; j<w+1; j++) values[i][j] = new ArrayList<Object>();

		// Fill matrix
		for(int i=0; i<h; i++) {
			List<String> y = hl.get(lines.get(i));
			for(int j=0; j<w; j++) {
				List<String> x = hc.get(columns.get(j));
				List<String>[] data = new ArrayList[n];
				for(int iy=0; iy<y.size(); iy++) {
					int ny = Integer.parseInt(y.get(iy));
					for(int ix=0; ix<x.size(); ix++) {
						int nx = Integer.parseInt(x.get(ix));
						// A data row belongs to this cell only when its index is in both the line
						// bucket and the column bucket. The indexes were stored as strings and are
						// parsed back here. The scan is nested, so its cost grows with the product
						// of the two bucket sizes.
						if(nx == ny) {
							// The per-axis lists are created on the first matching row only, so a
							// non-null list always has at least one entry and the divisions below
							// never see zero. A cell with no matching row keeps them null.
							if(data[0] == null) for(int k=0; k<data.length; k++) data[k] = new ArrayList<String>();
							String[] val = m_data.get(nx);
							if(valuesAxis != null && !valuesAxis.isEmpty()) {
								for(int k=0; k<valuesAxis.size(); k++) {
									Axis a = valuesAxis.get(k);
									ObjectField f = a.m_field;
									data[k].add(f != null ? f.getDisplayValue(val[a.m_pos]) : "");
								}
							} else if(val.length == m_object.getFields().size()) {
								data[0].add("1");
							} else {
								data[0].add(val[val.length-1]);
							}
						}
					}
				}

				for(int k=0; k<n; k++) {
					BigDecimal d = new BigDecimal(0);
					Axis va = getAxis(valuesAxis, k);
					char method = va != null ? va.m_method : m_defaultMethod;
					switch(method) {
					case METHOD_AVG_ALG:
						for(int l=0; data[k]!=null && l<data[k].size(); l++) {
							try {
								d = d.add(new BigDecimal(data[k].get(l)));
							} catch(Exception e) {}
						}
						// BigDecimal.divide(BigDecimal, int) takes a rounding mode (5 is
						// half-down), not a scale, so the result keeps the scale of the sum: "3"
						// and "4" give 7 / 2 = 3, while "1.5" and "2" give 1.7. Unparseable
						// entries are left out of the sum but still counted in the divisor: "4",
						// "x", "8" give 12 / 3 = 4.
						values[i][j].add(data[k] != null ? d.divide(new BigDecimal(data[k].size()), 5) : d);
						break;
					case METHOD_AVG_GEO:
						for(int l=0; data[k]!=null && l<data[k].size(); l++) {
							try {
								BigDecimal a = new BigDecimal(data[k].get(l));
								d = d.add(a.multiply(a));
							} catch(Exception e) {}
						}
						// This takes the square root of the sum of squares: 3 and 4 give 5.
						// Unparseable entries are skipped, and an empty cell gives 0.
						values[i][j].add(BigDecimal.valueOf(Math.sqrt(d.doubleValue())));
						break;
					case METHOD_SUM:
						for(int l=0; data[k]!=null && l<data[k].size(); l++) {
							try {
								d = d.add(new BigDecimal(data[k].get(l)));
							} catch(Exception e) {}
						}
						values[i][j].add(d);
						break;
					case METHOD_MIN:
						d = null;
						for(int l=0; data[k]!=null && l<data[k].size(); l++) {
							try {
								BigDecimal a = new BigDecimal(data[k].get(l));
								if(d == null || a.compareTo(d) < 0) d = a;
							} catch(Exception e) {}
						}
						// With no parseable entry, MIN and MAX fall back to 0.
						values[i][j].add(d == null ? BigDecimal.ZERO : d);
						break;
					case METHOD_MAX:
						d = null;
						for(int l=0; data[k]!=null && l<data[k].size(); l++) {
							try {
								BigDecimal a = new BigDecimal(data[k].get(l));
								if(d == null || a.compareTo(d) > 0) d = a;
							} catch(Exception e) {
							}
						}
						values[i][j].add(d == null ? BigDecimal.ZERO : d);
						break;
					case METHOD_PROD:
						// The product starts at 1 only when the cell has entries, so an empty cell
						// gives 0. Unparseable entries are skipped: "2", "x", "5" give 10.
						d = new BigDecimal(data[k] != null && !data[k].isEmpty() ? 1 : 0);
						for(int l=0; data[k]!=null && l<data[k].size(); l++) {
							try {
								d = d.multiply(new BigDecimal(data[k].get(l)));
							} catch(Exception e) {}
						}
						values[i][j].add(d);
						break;
					case METHOD_FORMULA:
						// A formula only sees the results already added to this cell, which are
						// those of the value axes ordered before it.
						values[i][j].add(va != null && va.m_formula != null ? evalFormula(g, va.m_formula, values[i][j]) : BigDecimal.ZERO);
						break;
					case METHOD_TEXT:
						String concat = ""; 
						for(int l=0; data[k]!=null && l<data[k].size(); l++) {
							concat += (l > 0 ? "\n" : "") + data[k].get(l);
						}
						values[i][j].add(concat);
						break;
					// An unknown method adds no entry, so the cell then holds fewer entries than
					// there are value axes.
					default:
						break;
					}
				}
			}
		}

		// Total column
		if(m_defaultMethod != METHOD_TEXT) {
			columns.add(g.T("TOTAL"));
			// Axes are the outer loop so that, for a formula axis, values[i][w] already holds the
			// totals of the earlier axes of the same line.
			for(int k=0; k<n; k++) {
				Axis va = getAxis(valuesAxis, k);
				char method = va != null ? va.m_method : m_defaultMethod;
				for(int i=0; i<h; i++) {
					BigDecimal d = new BigDecimal(0);
					switch(method) {
					case METHOD_MIN:
						d = null;
						break;
					case METHOD_MAX:
						d = null;
						break;
					case METHOD_PROD:
						d = BigDecimal.ONE;
						break;
					}
					if(method == METHOD_FORMULA) {
						d = evalFormula(g, va.m_formula, values[i][w]);
					} else {
						for(int j=0; j<w; j++) {
							// Cell entries are cast to BigDecimal, so the total column needs every
							// axis entry to be numeric.
							BigDecimal a = (BigDecimal)values[i][j].get(k);
							switch(method) {
							case METHOD_AVG_ALG:
								try {
									d = d.add(a);
								} catch(Exception e) {}
								break;
							case METHOD_AVG_GEO:
								try {
									d = d.add(a.multiply(a));
								} catch(Exception e) {}
								break;
							case METHOD_SUM:
								try {
									d = d.add(a);
								} catch(Exception e) {}
								break;
							case METHOD_MIN:
								try {
									if(d == null || a.compareTo(d) < 0) d = a;
								} catch(Exception e) {}
								break;
							case METHOD_MAX:
								try {
									if(d == null || a.compareTo(d) > 0) d = a;
								} catch(Exception e) {}
								break;
							case METHOD_PROD:
								try {
									d = d.multiply(a);
								} catch(Exception e) {}
								break;
							}
						}
						// The average total is the average of the per-column results, not of the
						// rows. Columns averaging 2 and 6 give 4 whatever their row counts. As
						// above, the int argument is a rounding mode, so the scale of d is kept.
						if(method == METHOD_AVG_ALG)
							d = d.divide(BigDecimal.valueOf(w), 5);
						else if(method == METHOD_AVG_GEO)
							d = BigDecimal.valueOf(Math.sqrt(d.doubleValue()));
					}
					// MIN or MAX over no column leaves d null, which is stored as 0.
					values[i][w].add(d == null ? BigDecimal.ZERO : d);
				}
			}
		}

		// Free resources
		hc.clear(); hc = null;
		hl.clear(); hl = null;

		return values;
	}

	/**
	 * The expression receives the entries as a BigDecimal array named "values". Any failure is
	 * logged and gives 0.
	 */
	private BigDecimal evalFormula(Grant g, String expr, List<Object> values) {
		try {
			BigDecimal[] v = new BigDecimal[values.size()];
			for(int k=0; k<v.length; k++) {
				v[k] = Tool.parseDecimal(values.get(k));
			}
			Map<String,Object> in = new HashMap<String,Object>();
			in.put("values", v);
			Object res = g.evalExpression(expr, in, null);
			AppLog.debug(getClass(), "evalFormula", "Result = " + res);
			return Tool.parseDecimal(res);
		} catch(Exception e) {
			AppLog.error(getClass(), "evalFormula", e.getMessage(), null, null);
		}
		return new BigDecimal(0);
	}
	
	/**
	 * Build crosstab
	 * @param obj Object
	 */
	public void build(ObjectDB obj) {
		// init loads the raw data that build reads. If no data comes back, the cell values are
		// null.
		init(obj);

		List<String> columns = new ArrayList<String>();
		List<String> lines = new ArrayList<String>();
		HashMap<String,String> labels = new HashMap<String,String>();

		ArrayList<Object>[][] vals = build(columns, lines, labels, obj.getGrant());
		setColumnValues(columns);
		setLineValues(lines);
		setLabels(labels);		
		setCellValues(vals);
	}
	
	/**
	 * Convert to XSD schema
	 * @return XSD schema
	 */
	public String toXSD() {
		return "";
	}
	
	/**
	 * Convert definition to JSON
	 * @return JSON string
	 */
	public String toJSONDefinition() {
		StringBuilder json = new StringBuilder();
		json.append("{")
		.append(JSONTool.jsonStringDeclaration("name", getName()));
		json.append(",").append(JSONTool.jsonStringDeclaration("label", getDisplay()));
		json.append(",").append(JSONTool.jsonStringDeclaration("method", getMethod()));
		json.append(",").append(JSONTool.jsonDeclaration("precision", getPrecision()));
		json.append(",").append(JSONTool.jsonDeclaration("subtotal", isSubtotalVisible()));
		json.append(",").append(JSONTool.jsonStringDeclaration("subcolor", getSubtotalColor(0)));
		json.append(",").append(JSONTool.jsonDeclaration("control", isControlVisible()));
		if (getCaption() != null)
			json.append(",").append(JSONTool.jsonStringDeclaration("caption", getCaption()));
		if(!Tool.isEmpty(getChart()))
			json.append(",").append(JSONTool.jsonStringDeclaration("chart", getChart()));
		if(!Tool.isEmpty(getChartWidth()))
			json.append(",").append(JSONTool.jsonStringDeclaration("width", getChartWidth()));
		if(!Tool.isEmpty(getChartHeight()))
			json.append(",").append(JSONTool.jsonStringDeclaration("height", getChartHeight()));
		json.append(",").append(JSONTool.jsonDeclaration("methods", JSONTool.jsonListOfValue(m_object.getGrant(), "CTB_FUNCTION", true)));
		json.append(",\"columns\":[");
		// The definition lists all axes, hidden ones included, while the data is built from the
		// visible ones only.
		List<Axis> a = getColumnAxis(true);
		for(int i=0; i<a.size(); i++) {
			if(i > 0) json.append(",");
			json.append(a.get(i).toJSON());
		}
		json.append("],\"lines\":[");
		a = getLineAxis(true);
		for(int i=0; i<a.size(); i++) {
			if(i > 0) json.append(",");
			json.append(a.get(i).toJSON());
		}
		json.append("],\"values\":[");
		a = getValueAxis(true);
		for(int i=0; i<a.size(); i++) {
			if(i > 0) json.append(",");
			json.append(a.get(i).toJSON());
		}
		json.append("]");
		return json.append("}").toString();
	}
	
	/**
	 * Convert to JSON
	 * @return JSON string
	 */
	public String toJSON() {
		StringBuilder json = new StringBuilder("{");

		// Get data
		List<String> columns = getColumnValues();
		List<String> lines = getLineValues();
		List<Object>[][] vals = getCellValues();

		// Lines header
		StringBuilder jsonLines = new StringBuilder();
		for(int i=0; i<lines.size(); i++) {
			String line = lines.get(i);
			if(i > 0) jsonLines.append(",");
			jsonLines.append("{").append(JSONTool.jsonStringDeclaration("code", line));
			jsonLines.append(",").append(JSONTool.jsonStringDeclaration("label", getLineLabel(line, " / ", null)));
			jsonLines.append("}");
		}
		// The value ends with a comma so the following "data" member stays separated. It is left
		// out when there are no lines.
		if(jsonLines.length() > 0) json.append(JSONTool.jsonDeclaration("lines", "["+jsonLines+"],"));

		// Columns header
		StringBuilder jsonCols = new StringBuilder();
		// Stops before the last key, which is the TOTAL key when totals were built.
		for(int i=0; i<columns.size()-1; i++) {
			String col = columns.get(i);
			if(i > 0) jsonCols.append(",");
			jsonCols.append("{").append(JSONTool.jsonStringDeclaration("code", col));
			jsonCols.append(",").append(JSONTool.jsonStringDeclaration("label", getColumnLabel(col, " / ")));
			jsonCols.append("}");
		}
		if(jsonCols.length() > 0) json.append(JSONTool.jsonDeclaration("columns", "["+jsonCols+"],"));

		// Crosstab values
		List<Axis> valueAxis = getValueAxis(true);
		json.append("\"data\":[");
		for(int i=0; i<vals.length; i++) {
			if(i > 0) json.append(",");
			// The total column of each row is skipped as well.
			int size = vals[i].length-1;
			String[] v = new String[size];
			for(int j=0; j<size; j++) {
				int n = vals[i][j].size();
				// A single-entry cell is written bare and a multi-entry cell as an array. For a
				// single entry, the text decision uses the first value axis.
				if(n == 1) {
					Object val = vals[i][j].get(0);
					boolean text = !valueAxis.isEmpty() && valueAxis.get(0).m_method == METHOD_TEXT;
					v[j] = (text ? JSONTool.jsonString(val) : val.toString());
				} else {
					v[j] = "[";
					for(int k=0; k<n; k++) {
						Object val = vals[i][j].get(k);
						boolean text = valueAxis.get(k).m_method == METHOD_TEXT;
						v[j] += (k > 0 ? "," : "") + (text ? JSONTool.jsonString(val) : val.toString());
					}
					v[j] += "]";
				}
			}
			json.append(JSONTool.jsonArray(v));
		}
		json.append("]");

		return json.append("}").toString();
	}

	/**
	 * Convert data as tree to JSON
	 * @return JSON string
	 */
	public String toJSONTree() {
		Grant g = m_object.getGrant();
		NodeLine root = buildLineTree(g, getLineValues(), getLabels(), getCellValues(), getMethod() == METHOD_TEXT);
		
		StringBuilder columns = new StringBuilder("[");
		List<String> cols = getColumnValues();
		List<Axis> axis = getColumnAxis(false);
		for(int i=0; cols != null && i<cols.size(); i++) {
			if(i > 0) columns.append(",");
			String c = cols.get(i);
			String[] l = c.split("~");
			columns.append("{").append(JSONTool.jsonStringDeclaration("name",c));
			columns.append(",\"labels\":[");
			for(int j=0; j<axis.size(); j++) {
				if(j > 0) columns.append(",");
				Axis a = axis.get(j);
				String label = j<l.length ? l[j] : "";
				// The last column (the TOTAL key) keeps its label as is.
				if(a.m_field != null && i < cols.size()-1) {
					label = Tool.convertServiceToGui(a.m_field, a.m_field.getDisplayValue(label), g.getDateFormat(), g.getLang());
				}
				columns.append("\""+JSONTool.jsonString(label)+"\"");
			}
			columns.append("]");
			if(axis.size() == 1 && i < cols.size()-1) {
				Axis a = axis.get(0);
				// Date or datetime field
				if(a.m_field != null && (a.m_field.getType() == ObjectField.TYPE_DATE || a.m_field.getType() == ObjectField.TYPE_DATETIME)) {
					// A single date or datetime column axis also gets the column as epoch
					// milliseconds.
					Date d = Tool.fromDateTime(l[0]);
					columns.append(",\"date\":").append(d.getTime());
				}
			}
			columns.append("}");
		}
		columns.append("]");

		StringBuilder json = new StringBuilder();
		json.append("{")
		.append("\"data\":").append("{")
		.append("\"columns\":").append(columns)
		.append(",\"lines\":").append(root.toJSON(0))
		.append("}")
		.append(",\"meta\":").append(toJSONDefinition())
		.append("}");
		return json.toString();
	}

	/**
	 * Convert data as cubes to JSON
	 * @return JSON string
	 */
	public String toJSONCubes() {
		StringBuilder json = new StringBuilder();
		List<String> columns = getColumnValues();
		List<String> lines = getLineValues();
		List<Object>[][] vals = getCellValues();

		List<Axis> columnAxis = getColumnAxis(false);
		String[] columnFields = new String[columnAxis.size()];
		// Every visible axis needs a field here. Dots become "__" in member names.
		for(int i=0; i<columnFields.length; i++) {
			columnFields[i] = columnAxis.get(i).m_field.getFullInput().replace(".", "__");
		}

		List<Axis> lineAxis = getLineAxis(false);
		String[] lineFields = new String[lineAxis.size()];
		for(int i=0; i<lineFields.length; i++) {
			lineFields[i] = lineAxis.get(i).m_field.getFullInput().replace(".", "__");
		}

		List<Axis> valueAxis = getValueAxis(false);
		String[] valueFields = new String[valueAxis.size()];
		for(int i=0; i<valueFields.length; i++) {
			valueFields[i] = valueAxis.get(i).m_field.getFullInput().replace(".", "__");
		}

		valueAxis = getValueAxis(true);
		json.append("[");
		boolean firstCube = true;
		for(int i=0; i<vals.length; i++) {
			for(int j=0; j<vals[i].length-1; j++) {
				if(!firstCube) json.append(",");

				json.append("{");
				boolean comma = false;
				String[] ll = getLineLabel(lines.get(i), null, null).split("~");
				for(int k=0; k<lineFields.length; k++) {
					String l = k<ll.length ? ll[k] : "";
					if(comma) json.append(",");
					else comma = true;
					json.append(JSONTool.jsonStringDeclaration(lineFields[k], l));
				}
				ll = getColumnLabel(columns.get(j), null).split("~");
				for(int k=0; k<columnFields.length; k++) {
						String l = k<ll.length ? ll[k] : "";
					if(comma) json.append(",");
					else comma = true;
					json.append(JSONTool.jsonStringDeclaration(columnFields[k], l));
				}

				int n = vals[i][j].size();
				if(n == 1) {
					String field = "value";
					// The member is named "value" unless there is exactly one visible value field.
					if(valueFields.length == 1) field = valueFields[0];
					Object val = vals[i][j].get(0);
					boolean text = !valueAxis.isEmpty() && valueAxis.get(0).m_method == METHOD_TEXT;
					if(comma) json.append(",");
					else comma = true;
					json.append(text ? JSONTool.jsonStringDeclaration(field, val) : JSONTool.jsonDeclaration(field, val));
				} else {
					for(int k=0; k<n; k++) {
						Object val = vals[i][j].get(k);
						boolean text = valueAxis.get(k).m_method == METHOD_TEXT;
						if(comma) json.append(",");
						else comma = true;
						json.append(text ? JSONTool.jsonStringDeclaration(valueFields[k], val) : JSONTool.jsonDeclaration(valueFields[k], val));
					}
				}
				json.append("}");
				firstCube = false;
			}
		}
		json.append("]");

		return json.toString();
	}

	/**
	 * Generate crosstab chart data for colors and HTML data block "data-chart" attribute
	 * @param type Type of chart (bar, bar_stack, line, pie, area, scatter...)
	 * @param line Line to produce chart (use line < 0 for all the table)
	 * @param title Title of chart
	 * @return JSON string for HTML data block "data-chart" attribute
	 */
	public String toChartData(String type, int line, String title) {
		if(Tool.isEmpty(type)) type = "bar";

		Graphic g = getGraphic();
		Map<Integer,String> htypes = g.getGraphicAxisType();
		List<Integer> axisIdx = Tool.isEmpty(htypes) ? null : new ArrayList<Integer>();
		List<String> types = new ArrayList<String>();
				
		if(axisIdx != null) {
			// A pie type wins over the others: the other axes are dropped and only the pie axis is
			// drawn.
			for(Map.Entry<Integer,String> e : htypes.entrySet()) {
				String t = e.getValue();
				if("pie".equals(t)) {
					axisIdx.clear();
					axisIdx.add(e.getKey());
					types.clear();
					types.add(t);
					break;
				} else {
					axisIdx.add(e.getKey());
					types.add(t);
				}
			}
		} else {
			types.add(type);
		}

		List<Axis> columnsAxis = getColumnAxis(false);
		List<Axis> linesAxis = getLineAxis(false);
		List<Axis> valuesAxis = getValueAxis(false);

		List<String> columns = getColumnValues();
		List<String> lines = getLineValues();

		String xmin = null;
		String xmax = null;
		// Minimum and maximum codes are tracked only for a single column axis whose field type is
		// one of the numeric or date types handled below.
		ObjectField xField = columnsAxis.size() == 1 ? columnsAxis.get(0).m_field : null;
		String[] xlabels = new String[columns.size()-1];
		for(int i=0; i<xlabels.length; i++) {
			String c = columns.get(i);
			xlabels[i] = getColumnLabel(columns.get(i), " / ");
			if(xField != null) {
				String code = null;
				switch(xField.getType()) {
				case ObjectField.TYPE_INT:
				case ObjectField.TYPE_FLOAT:
				case ObjectField.TYPE_BIGDECIMAL:
					code = c;
					break;
				case ObjectField.TYPE_DATE: // Date
					code = Tool.toServiceDate(c, m_object.getGrant().getDateFormat());
					break;
				case ObjectField.TYPE_DATETIME: // Datetime
					code = Tool.toServiceDatetime(c, m_object.getGrant().getDateFormat());
					break;
				}
				if(code != null) {
					if(xmin == null || xmin.compareTo(code) > 0) xmin = code;
					if(xmax == null || xmax.compareTo(code) < 0) xmax = code;
				}				
			}
		}

		List<String[]> vlabels = new ArrayList<String[]>();
		List<String[]> colors = new ArrayList<String[]>();
		// When all lines are drawn, each line becomes a series, with one label and color set per
		// selected axis.
		if(line < 0 && !linesAxis.isEmpty()) {		
			if(axisIdx != null) {
				for(int axis=0; axis<axisIdx.size(); axis++) {
					int index = axisIdx.get(axis);
					String[] vlabs = new String[lines.size()];
					vlabels.add(vlabs);
					String[] cols = new String[vlabs.length];
					colors.add(cols);
					for(int i=0; i<vlabs.length; i++) {
						String key = lines.get(i);
						vlabs[i] = getLineLabel(key, " / ", axisIdx.size() > 1 && index<valuesAxis.size() ? valuesAxis.get(index).m_field : null);
						// An empty label is shown as "?".
						if("".equals(vlabs[i])) vlabs[i] = "?"; // Null label
						cols[i] = getColor(i, vlabs[i]);
					}
				}
			} else if(lines != null) {
				String[] vlabs = new String[lines.size()];
				vlabels.add(vlabs);
				String[] cols = new String[vlabs.length];
				colors.add(cols);
				for(int i=0; i<lines.size(); i++) {
					vlabs[i] = getLineLabel(lines.get(i), " / ", null);
					cols[i] = getColor(i, vlabs[i]);
				}
			}
		} else {
			// The title is looked up as a line key, so a line code yields that line's label, and
			// any other title is kept unchanged.
			title = getLineLabel(title, " / ", null);
			if(title == null) title = "";
			if(axisIdx != null && axisIdx.size() > 1) {
				for(int axis=0; axis<axisIdx.size(); axis++) {
					int index = axisIdx.get(axis);
					String[] vlabs = new String[1];
					vlabels.add(vlabs);
					String[] cols = new String[1];
					colors.add(cols);
					vlabs[0] = title + (index<valuesAxis.size() ? " (" + valuesAxis.get(index).m_field.getDisplay() + ")" : "");
					cols[0] = getColor(axis, vlabs[0]);
				}
			} else {
				String[] cols = new String[]{getColor(0, title)};
				colors.add(cols);
			}
		}

		List<Object>[][] vals = getCellValues();
		List<BigDecimal[][]> values = new ArrayList<BigDecimal[][]>();

		BigDecimal ymax = BigDecimal.ZERO;
		BigDecimal ymaxRight = BigDecimal.ZERO;
		BigDecimal ystepsRight = BigDecimal.ZERO;

		int axisMax = axisIdx == null ? 1 : axisIdx.size();

		for(int axis=0; axis<axisMax; axis++) {
			type = types.get(axis);
			int index = axisIdx != null && axis<axisIdx.size() ? axisIdx.get(axis) : 0;

			if("pie".equals(type)) {
				BigDecimal[][] v = new BigDecimal[1][columns.size()-1];
				values.add(v);
				String[] vlabs = new String[v[0].length];
				vlabels.clear(); vlabels.add(vlabs);
				String[] cols = new String[v[0].length];
				colors.clear(); colors.add(cols);
				for(int k=0; k<v[0].length; k++) {
					vlabs[k] = getColumnLabel(columns.get(k), " ");
					cols[k] = getColor(k, vlabs[k]);
					if(line < 0) {
						// A pie of the whole table reads the totals at the root of the line tree,
						// so buildLineTree must have run; without a root every slice is 0.
						v[0][k] = getRoot() != null && !getRoot().values[k].isEmpty() ? (BigDecimal)getRoot().values[k].get(index) : BigDecimal.ZERO;
					} else {
						if(!vals[line][k].isEmpty()) v[0][k] = (BigDecimal)vals[line][k].get(index);
					}
					if(v[0][k].compareTo(ymax) > 0) ymax = v[0][k];
				}
			} else {
				BigDecimal[][] v = null;
				BigDecimal[] sums = new BigDecimal[columns.size()-1];
				BigDecimal[] sumsRight = axisMax == 2 ? new BigDecimal[columns.size()-1] : null;
				// bar_stack arrays are indexed [column][series] and the others [series][column].
				// For stacks, the maximum follows the per-column sums.
				if("bar_stack".equals(type)) {
					v = new BigDecimal[columns.size()-1][line < 0 ? lines.size() : 1];
				} else {
					v = new BigDecimal[line < 0 ? lines.size() : 1][columns.size()-1];
				}
				values.add(v);

				int iMin = line < 0 ? 0 : line;
				int iMax = line < 0 ? vals.length : iMin+1;

				for(int i=iMin; i<iMax; i++) {
					for(int j=0; j<vals[i].length-1; j++) {
						int k = line < 0 ? i : 0;
						if(index < vals[i][j].size()) {
							if("bar_stack".equals(type)) {
								v[j][k] = (BigDecimal)vals[i][j].get(index);
								// With exactly two axes, the second one feeds the right-hand
								// scale.
								if(axisMax == 2 && axis != 0) {
									sumsRight[j] = (sumsRight[j] == null ? BigDecimal.ZERO : sumsRight[j]).add(v[j][k]);
									if(ymaxRight.compareTo(sumsRight[j]) < 0) ymaxRight = sumsRight[j];
								} else {
									sums[j] = (sums[j] == null ? BigDecimal.ZERO : sums[j]).add(v[j][k]);
									if(ymax.compareTo(sums[j]) < 0) ymax = sums[j];
								}
							} else {
								v[k][j] = (BigDecimal)vals[i][j].get(index);
								if(axisMax == 2 && axis != 0) {
									if(v[k][j].compareTo(ymaxRight) > 0) ymaxRight = v[k][j];
								} else {
									if(v[k][j].compareTo(ymax) > 0) ymax = v[k][j];
								}

							}
						}
					}
				}
			}
		}

		// The label rotation grows with the number c of data columns as 45+min(45,(c-30)*45/60):
		// 10 columns give 30, 30 give 45, and 90 or more are capped at 90.
		int rotate = 45 + Math.min(45, (((columns.size()-1)-30)*45)/60);

		// The axis maximum is rounded up to the next step of its leading power of ten, always
		// strictly above the data: 347 gives 400, 400 gives 500, and 0 is treated as 1, giving 2.
		double tmp = ymax.doubleValue();
		if (Double.doubleToRawLongBits(tmp) == 0L)
			tmp = 1.0D;
		double pow = Math.pow(10.0D, (int)Math.log10(tmp));
		tmp = ((int)(tmp / pow) + 1) * pow;
		ymax = BigDecimal.valueOf(tmp);
		
		// The int argument is a rounding mode, so the step keeps the scale of ymax. A step whose
		// integer part is 0 becomes 1.
		BigDecimal ysteps = ymax.divide(BigDecimal.TEN, 5);
		if(ysteps.intValue() == 0) ysteps = BigDecimal.ONE;

		if(axisMax == 2) {
			tmp = ymaxRight.doubleValue();
			if (Double.doubleToRawLongBits(tmp) == 0L)
				tmp = 1.0D;
			pow = Math.pow(10.0D, (int)Math.log10(tmp));
			tmp = ((int)(tmp / pow) + 1) * pow;
			ymaxRight = BigDecimal.valueOf(tmp);

			ystepsRight = ymaxRight.divide(BigDecimal.TEN, 5);
			if(ystepsRight.intValue() == 0) ystepsRight = BigDecimal.ONE;
		}

		String ytitle = "";
		String ytitleRight = null;
		ListOfValues lov = Grant.getSystemAdmin().getListOfValues("CTB_FUNCTION");
		List<Boolean> rights = null;
		ObjectField leftField = null;
		ObjectField rightField = null;
		if(axisMax == 2 && valuesAxis != null) {
			rights = new ArrayList<Boolean>(2);
			if(!valuesAxis.isEmpty()) {
				Axis a = valuesAxis.get(0);
				ytitle = lov.getValue("CTB_FUNCTION", String.valueOf(a.m_method)) + " ("+ a.m_field.getDisplay() +")";
				rights.add(false);
				leftField = a.m_field;
			}
			if(valuesAxis.size() > 1) {
				Axis a = valuesAxis.get(1);
				ytitleRight = lov.getValue("CTB_FUNCTION", String.valueOf(a.m_method)) + " ("+ a.m_field.getDisplay() +")";
				rights.add(true);
				rightField = a.m_field;
			}
		} else {
			for(int axis=0; axisIdx!=null &&axis<axisIdx.size(); axis++) {
				if(axis > 0) ytitle += "\n";
				int index = axisIdx.get(axis);
				if(valuesAxis != null && index<valuesAxis.size()) {
					Axis a = valuesAxis.get(index);
					ytitle += lov.getValue("CTB_FUNCTION", String.valueOf(a.m_method)) + " ("+ a.m_field.getDisplay() +")";
				}
			}
		}

		// The palette comes from the CHART_PALETTE parameter. An empty parameter turns fixed
		// colors off through setPaletteName.
		if(m_fixedColors && m_palette == null) setPaletteName(m_object.getGrant().getParameter("CHART_PALETTE"));

		if(types.size() == 1 && "pie".equals(types.get(0))) {
			// Explicit series colors are passed only when colors are not fixed, and the palette
			// only when they are.
			return HTMLChartDataTool.pieChart(title, vlabels.get(0), values.get(0)[0], m_fixedColors ? null : colors.get(0), m_fixedColors ? m_palette : null);
		} else {
			return HTMLChartDataTool.getChartMultiple(
					m_object.getGrant(), title,
					xField != null ? xField.getDisplay() : null,
							xlabels,
							xField,
							xmin, xmax,
							rotate, ytitle, ymax, leftField,
							ytitleRight, ymaxRight, rightField,
							types,
							vlabels, values, m_fixedColors ? null : colors,
									m_fixedColors ? m_palette : null,
											rights, true
					);
		}
	}

	/**
	 * Convert to Excel
	 * @param g Grant object
	 * @param table HTML table (used for html format)
	 * @param format Format (html or any else)
	 */
	public byte[] toExcel(Grant g, String table, String format) {
		// An empty format falls back to the default. "html" wraps the given table; any other
		// format uses POI. Errors are logged and give null.
		try {
			if(Tool.isEmpty(format)) format = Globals.getDefaultExcelFormat();
			return "html".equalsIgnoreCase(format) ? toExcelHTML(g, table).getBytes(Globals.getPlatformEncoding()) : toExcelPOI(g);
		} catch(Exception e) {
			AppLog.error(getClass(), "toExcel", null, e, g);
			return null;
		}
	}

	/**
	 * Convert to Excel using HTML
	 * @param g Grant object
	 * @param table HTML table
	 */
	public String toExcelHTML(Grant g, String table) {
		StringBuilder xls = new StringBuilder("<!DOCTYPE html>\n");
		xls.append("<html>\n");
		xls.append("<head>\n");
		xls.append("<meta http-equiv=\"Content-Type\" content=\"" + HTTPTool.getMimeTypeWithEncoding("text/html") + "\">\n");
		xls.append("<title>" + getDisplay() + "</title>\n");
		xls.append("</head>\n");
		xls.append("<body>\n");
		xls.append(table);
		xls.append("\n</body>\n");
		xls.append("</html>");
		return xls.toString();
	}

	/**
	 * Convert to Excel using POI
	 * @param g Grant object
	 */
	public byte[] toExcelPOI(Grant g) {
		try {
			ExcelPOITool xls = new ExcelPOITool(true);
			ExcelPOITool.ExcelSheet sheet = xls.newSheet(getDisplay());

			List<Axis> columnsAxis = getColumnAxis(false);
			List<Axis> linesAxis = getLineAxis(false);
			List<Axis> valuesAxis = getValueAxis(false);

			List<String> columns = getColumnValues();
			List<String> lines = getLineValues();
			List<Object>[][] vals = getCellValues();

			int r = 0;
			int c = 0;
			// Caption rows are written only when a caption is set, followed by a blank row.
			if(getCaption() != null) {
				if(columnsAxis.size() > 0) {
					ExcelPOITool.ExcelRow row = xls.newRow(r++);
					row.add(xls.newCell(0, g.T("COLUMN"), ExcelPOITool.TYPE_STRING, "scgr"));
					String t = "";
					for(int i=0; i<columnsAxis.size(); i++) {
						Axis x = columnsAxis.get(i);
						t += (i > 0 ? "\n" : "") + x.m_display;
					}
					row.add(xls.newCell(1, t, ExcelPOITool.TYPE_STRING, "scw"));
					sheet.add(row);
				}
				if(linesAxis.size() > 0) {
					ExcelPOITool.ExcelRow row = xls.newRow(r++);
					row.add(xls.newCell(0, g.T("LINE"), ExcelPOITool.TYPE_STRING, "scgr"));
					String t = "";
					for(int i=0; i<linesAxis.size(); i++) {
						Axis x = linesAxis.get(i);
						t += (i > 0 ? "\n" : "") + x.m_display;
					}
					row.add(xls.newCell(1, t, ExcelPOITool.TYPE_STRING, "scw"));
					sheet.add(row);
				}
				if(valuesAxis.size() > 0) {
					ExcelPOITool.ExcelRow row = xls.newRow(r++);
					row.add(xls.newCell(0, g.T("VALUE"), ExcelPOITool.TYPE_STRING, "scgr"));
					String t = "";
					ListOfValues fn = m_object.getGrant().getListOfValues("CTB_FUNCTION");
					for(int i=0; i<valuesAxis.size(); i++) {
						Axis x = valuesAxis.get(i);
						String f = x.m_method != METHOD_TEXT ? fn.getValue("CTB_FUNCTION",String.valueOf(x.m_method))+"("+x.m_display+")" : x.m_display;
						t += (i > 0 ? "\n" : "") + f;
					}
					row.add(xls.newCell(1, t, ExcelPOITool.TYPE_STRING, "scw"));
					sheet.add(row);
				}
				sheet.add(xls.newRow(r++));	
			}

			// With two or more value axes, each line takes one row per axis, and an extra header
			// column shows the axis display.
			int nv = valuesAxis.size() < 2 ? 1 : valuesAxis.size();

			// Columns header
			ExcelPOITool.ExcelRow row = xls.newRow(r++);
			c=0;
			for(int i=0; i<linesAxis.size() + (nv > 1 ? 1 : 0); i++) {
				ExcelPOITool.ExcelCell cell = xls.newCell(c++, "", ExcelPOITool.TYPE_STRING, "scw");
				row.add(cell);
			}
			for(int i=0; i<columns.size()-1; i++) {
				ExcelPOITool.ExcelCell cell = xls.newCell(c++, getColumnLabel(columns.get(i), " / "), ExcelPOITool.TYPE_STRING, "scgr");
				row.add(cell);
			}
			sheet.add(row);

				// Lines data
				for(int i=0; i<lines.size(); i++) {
					String[] ll = getLineLabel(lines.get(i), null, null).split("~");
					for(int n=0; n<nv; n++) {
						row = xls.newRow(r++);
						c = 0;
						// Headers
						for(int k=0; k<linesAxis.size(); k++) {
							String l = ll.length > k ? ll[k] : "";						
							ExcelPOITool.ExcelCell cell = xls.newCell(c++, l, ExcelPOITool.TYPE_STRING, "scgr");
							row.add(cell);
						}
						if(nv > 1) {
							Axis a = getAxis(valuesAxis, n);
							if(a != null) {
								ExcelPOITool.ExcelCell cell = xls.newCell(c++, a.m_display, ExcelPOITool.TYPE_STRING, "scgr");
								row.add(cell);
							}
						}
						// Data
						for(int j=0; j<columns.size()-1; j++) {
							// Values are written as numeric cells from their string form.
							String val = String.valueOf(vals[i][j].get(n));
							ExcelPOITool.ExcelCell cell = xls.newCell(c++, val, ExcelPOITool.TYPE_NUMERIC, "ncw");
							row.add(cell);
						}
						sheet.add(row);
					}
				}

				xls.add(sheet, c, 0);

				return xls.generateToByteArray();
		} catch(Exception e) {
			AppLog.error(getClass(), "toExcelPOI", null, e, g);
			return null;
		}
	}

	/**
	 * Convert to CSV
	 * @param sep Separator
	 * @param g Grant object
	 * @return csv string
	 */
	public String toCSV(String sep,Grant g) {
		if(Tool.isEmpty(sep)) sep = ";";

		StringBuilder csv = new StringBuilder();

		List<Axis> linesAxis = getLineAxis(false);
		List<Axis> valuesAxis = getValueAxis(false);

		List<String> columns = getColumnValues();
		List<String> lines = getLineValues();
		List<Object>[][] vals = getCellValues();

		// The header starts with one separator fewer than there are line axes, plus one for the
		// value axis column when there are several value axes, and each column
		// label is preceded by a separator.
		for(int k=0; k<linesAxis.size()-1 + (valuesAxis.size() < 2 ? 0 : 1); k++) csv.append(sep);
		for(int i=0; i<columns.size()-1; i++)
			csv.append(sep+getColumnLabel(columns.get(i), " / "));
		csv.append("\n");

		int nv = valuesAxis.size() < 2 ? 1 : valuesAxis.size();

		// Lines data
		for(int i=0; i<lines.size(); i++) {
			String[] ll = getLineLabel(lines.get(i), null, null).split("~");
			for(int n=0; n<nv; n++) {
				// Headers
				for(int k=0; k<linesAxis.size(); k++) {
					String l = ll.length > k ? ll[k] : "";						
					csv.append(l.replace(sep, ",") + sep);
				}
				if(nv > 1) {
					Axis a = getAxis(valuesAxis, n);
					if(a != null) csv.append(a.m_display + sep);
				}
				// Data
				for(int j=0; j<columns.size()-1; j++) {
					String v = String.valueOf(vals[i][j].get(n));
					// Non-text values are formatted with the crosstab precision in the grant's
					// language.
					if(getMethod() != Crosstab.METHOD_TEXT)
						v = Tool.toFormattedFloat(v, 11, getPrecision(), g.getLang());
					csv.append((j==0 ? "" : sep) + v);
				}
				csv.append("\n");
			}
		}

		return csv.toString();
	}

	/**
	 * Convert to HTML (may be large !)
	 * @param g Grant object
	 * @param cubes true for cubes, false for simple crosstab
	 * @return HTML string
	 */
	public String toHTML(Grant g,boolean cubes) {
		StringWriter sw = new StringWriter();
		PrintWriter out = new PrintWriter(sw);
		toHTML(g, cubes, out);
		return sw.toString();
	}

	/**
	 * Convert to HTML (may be large !)
	 * @param g Grant object
	 * @param cubes true for cubes, false for simple crosstab
	 * @param out Output
	 */
	public void toHTML(Grant g,boolean cubes, PrintWriter out) {
		List<String> columns = getColumnValues();
		List<String> lines = getLineValues();
		List<Object>[][] vals = getCellValues();

		out.println("<!DOCTYPE html>\n");
		out.println("<html>");
		out.println("<head>");
		out.println("<meta http-equiv=\"Content-Type\" content=\"" + HTTPTool.getMimeTypeWithEncoding("text/html") + "\">");
		out.println("<title>"+Tool.toHTML(getDisplay())+"</title>");
		out.println("</head>");
		out.println("<body>");

		out.println("<table>");
		// In cubes mode each cell becomes its own row: line parts, column parts, then values.
		// Every visible axis needs a field here.
		if(cubes) {
			out.print("<tr>");
			List<Axis> linesAxis = getLineAxis(false);
			for(int i=0; i<linesAxis.size(); i++) out.print("<td>"+Tool.toHTML(linesAxis.get(i).m_field.getDisplay())+"</td>");
			List<Axis> columnsAxis = getColumnAxis(false);
			for(int i=0; i<columnsAxis.size(); i++) out.print("<td>"+Tool.toHTML(columnsAxis.get(i).m_field.getDisplay())+"</td>");
			List<Axis> valuesAxis = getValueAxis(false);
			for(int i=0; i<valuesAxis.size(); i++) out.print("<td>"+Tool.toHTML(valuesAxis.get(i).m_field.getDisplay())+"</td>");
			out.println("</tr>");
			for(int i=0; i<vals.length; i++) {
				for(int j=0; j<vals[i].length-1; j++) {
					out.print("<tr>");
					String[] ll = getLineLabel(lines.get(i), null, null).split("~");
					for(int k=0; k<linesAxis.size(); k++) {
						String l = ll.length > k ? ll[k] : "";
						out.print("<td>"+Tool.toHTML(l)+"</td>");
					}
					String[] cl = getColumnLabel(columns.get(j), null).split("~");
					for(int k=0; k<columnsAxis.size(); k++) {
						String c = cl.length > k ? cl[k] : "";
						out.print("<td>"+Tool.toHTML(c)+"</td>");
					}
					for(int k=0; k<vals[i][j].size(); k++) {
						out.print("<td>"+Tool.toFormattedFloat(String.valueOf(vals[i][j].get(k)), 10, 5, g.getLang())+"</td>");
					}
					out.println("</tr>");
				}
				// Output is flushed every thousand lines, at 1, 1001 and so on.
				if(i%1000 == 1) out.flush();
			}
		} else {
			List<Axis> linesAxis = getLineAxis(false);
			List<Axis> valuesAxis = getValueAxis(false);

			int nv = valuesAxis.size() < 2 ? 1 : valuesAxis.size();

			// Columns header
			StringBuilder cells = new StringBuilder(); 
			for(int k=0; k<linesAxis.size(); k++)
				cells.append("<td>&nbsp;</td>");
			if(nv > 1) cells.append("<td>&nbsp;</td>"); // Value column
			for(int i=0; i<columns.size()-1; i++)
				cells.append("<td>"+Tool.toHTML(getColumnLabel(columns.get(i), " / "))+"</td>");
			out.println("<tr>"+cells.toString()+"</tr>");

			// Lines data
			for(int i=0; i<lines.size(); i++) {
				String[] ll = getLineLabel(lines.get(i), null, null).split("~");
				for(int n=0; n<nv; n++) {
					cells = new StringBuilder();
					for(int k=0; k<linesAxis.size(); k++) {
						String l = ll.length > k ? ll[k] : "";
						cells.append("<td>"+Tool.toHTML(l)+"</td>");
					}
					if(nv > 1) {
						Axis a = getAxis(valuesAxis, n);
						if(a != null) {
							cells.append("<td>"+Tool.toHTML(a.m_display)+"</td>");
						}
					}
					for(int j=0; j<columns.size()-1; j++) {
						String val = (n < vals[i][j].size() ? String.valueOf(vals[i][j].get(n)) : "");
						cells.append("<td>"+Tool.toFormattedFloat(val, 10, 5, g.getLang())+"</td>");
					}
					out.println("<tr>"+cells.toString()+"</tr>");
				}
				if(i%1000 == 1) out.flush();
			}
		}
		out.println("</table>");

		out.println("</body>");
		out.println("</html>");

		out.flush();
	}

	/**
	 * Convert to XML
	 * @return XML string
	 */	
	public String toXML() {
		StringBuilder xml = new StringBuilder();
		List<Axis> valuesAxis = getValueAxis(false);

		List<String> columns = getColumnValues();
		List<String> lines = getLineValues();
		List<Object>[][] vals = getCellValues();

		xml.append(FlowXML.xmlHeader());
		xml.append("<crosstab>\n");
		xml.append("\t<object>"+m_object.getName()+"</object>\n");
		xml.append("\t<name>"+m_name+"</name>\n");
		xml.append("\t<headers>\n");
		xml.append("\t\t<lines>\n");
		for(int i=0; i<lines.size(); i++) {
			xml.append("\t\t\t<line>\n");
			xml.append("\t\t\t\t<code>"+XMLTool.cdata(lines.get(i))+"</code>\n");
			xml.append("\t\t\t\t<label>"+XMLTool.cdata(getLineLabel(lines.get(i), " / ", null))+"</label>\n");
			xml.append("\t\t\t</line>\n");
		}
		xml.append("\t\t</lines>\n");				
		xml.append("\t\t<columns>\n");
		for(int i=0; i<columns.size()-1; i++) {
			xml.append("\t\t\t<column>\n");
			xml.append("\t\t\t\t<code>"+XMLTool.cdata(columns.get(i))+"</code>\n");
			xml.append("\t\t\t\t<label>"+XMLTool.cdata(getColumnLabel(columns.get(i), " / "))+"</label>\n");
			xml.append("\t\t\t</column>\n");
		}
		xml.append("\t\t</columns>\n");				
		xml.append("\t</headers>\n");
		xml.append("\t<data>\n");
		for(int i=0; i<lines.size(); i++) {
			xml.append("\t\t<line>\n");

			for(int j=0; j<columns.size()-1; j++) {
				xml.append("\t\t\t<column>\n");
				for(int k=0; k<vals[i][j].size(); k++) {
					// The input attribute comes from the k-th visible value axis, when there is
					// one.
					ObjectField f = getField(m_object, valuesAxis, k);
					String val = String.valueOf(vals[i][j].get(k));
					// Text values are wrapped in CDATA; numeric values are written as they are.
					if(getMethod() == Crosstab.METHOD_TEXT) val = XMLTool.cdata(val);
					xml.append("\t\t\t\t<value"+(f!=null ? " input=\""+f.getInput()+"\"" : "")+">"+val+"</value>\n");
				}
				xml.append("\t\t\t</column>\n");
			}				
			xml.append("\t\t</line>\n");				
		}
		xml.append("\t</data>\n");				
		xml.append("</crosstab>\n");

		xml.append(FlowXML.xmlFooter());

		return xml.toString();
	}	

	/*
	 * Cache to store lines as tree
	 */
	// Node line definition :  n.values[indexField] : 1 list of node values per numeric field
	public class NodeLine implements Serializable {
		/**
		 * NodeLine is an inner class, so serializing a node also writes the enclosing Crosstab.
		 */
		private static final long serialVersionUID = 1L;
		public int index; // Line index in the matrix, -1 if unexisting (used for constructing the branches)
		public String path;
		public NodeLine parent;
		public List<Object>[] values; // 1 list of values per numeric field
		public List<NodeLine> children;

		public NodeLine(int index, String path, NodeLine parent, List<Object>[] values) {
			this.index = index;
			this.path = path;
			this.parent = parent;
			this.values = values;
			// Construction links the node into its parent's children, so callers never add it
			// themselves.
			if(parent != null) parent.addChild(this);
		}

		public void addChild(NodeLine n) {
			if(children == null) children = new ArrayList<NodeLine>();
			children.add(n);
		}

		public int countLeafs() {
			return countLeafs(this);
		}

		/**
		 * A node without children counts as one leaf; a null node counts as none.
		 */
		private int countLeafs(NodeLine n) {
			if(n == null) return 0;
			if(n.children == null || n.children.isEmpty()) return 1;
			int c = 0;
			for(int i=0; i<n.children.size(); i++) c += countLeafs(n.children.get(i));
			return c;
		}

		/**
		 * This fills a branch node from its children, first recursing into children that still
		 * have no values. Leaves keep the cell lists taken from the matrix. The values array has
		 * one list per matrix column, total column included, each with one entry per value axis.
		 */
		public void evalTotal(Grant g) {
			for(int i=0; children!=null && i<children.size(); i++) {
				NodeLine c = children.get(i);
				if(c.values == null) {
					c.evalTotal(g);
				}
				if(values == null) values = new ArrayList[c.values.length];
				for(int j=0; j<c.values.length; j++) {					
					if(values[j] == null) values[j] = new ArrayList<Object>();
					for(int v=0; v<c.values[j].size(); v++) {
						Axis va = getAxis(m_valueAxis, v);
						char method = va != null ? va.m_method : m_defaultMethod;
						// The start value depends on the method so that the first child always
						// replaces or combines cleanly: MIN starts at the largest double, MAX at
						// its negative, PROD at 1 and the others at 0.
						if(v >= values[j].size()) {
							switch(method) {
							case METHOD_MIN:
								values[j].add(BigDecimal.valueOf(Double.MAX_VALUE));
								break;
							case METHOD_MAX:
								values[j].add(BigDecimal.valueOf(-Double.MAX_VALUE));
								break;
							case METHOD_PROD:
								values[j].add(BigDecimal.ONE);
								break;
							default:
								values[j].add(BigDecimal.ZERO);
								break;
							}
						}
						BigDecimal total = (BigDecimal)values[j].get(v);
						BigDecimal cur = Tool.parseDecimal(c.values[j].get(v));
						switch(method) {
						case METHOD_AVG_ALG:
							total = total.add(cur);
							break;
						case METHOD_AVG_GEO:
							total = total.add(cur.multiply(cur));
							break;
						case METHOD_SUM:
							total = total.add(cur);
							break;
						case METHOD_MIN:
							if(cur.compareTo(total) < 0) total = cur;
							break;
						case METHOD_MAX:
							if(cur.compareTo(total) > 0) total = cur;
							break;
						case METHOD_PROD:
							total = total.multiply(cur);
							break;
						case METHOD_FORMULA:
							total = va != null && va.m_formula != null ? evalFormula(g, va.m_formula, values[j]) : BigDecimal.ZERO;							
							break;
						}
						values[j].set(v, total);
					}
				}
			}
			// Averages are finished only after all children are added, each child weighing the
			// same: children at 2 and 10 give 6 whatever the number of lines below them. AVG_GEO
			// takes the square root of the sum of squared child results at each level. The
			// division keeps the scale of d, because 5 is a rounding mode.
			for(int j=0; values != null && j<values.length; j++) {
				for(int v=0; v<values[j].size(); v++) {
					char method = v<m_valueAxis.size() ? m_valueAxis.get(v).m_method : m_defaultMethod;
					BigDecimal d = (BigDecimal)values[j].get(v);
					if(method == METHOD_AVG_ALG)
						d = !children.isEmpty() ? d.divide(BigDecimal.valueOf(children.size()), 5) : d;
					else if(method == METHOD_AVG_GEO)
						d = BigDecimal.valueOf(Math.sqrt(d.doubleValue()));
					values[j].set(v, d);
				}
			}
		}

		public String toString() {
			return toString(this, "");
		}

		private String toString(NodeLine n, String dec) {
			String s = dec + n.path + ": " + n.values + "\n";
			dec += "  ";
			for(int i=0; n.children!=null && i<n.children.size(); i++) {
				NodeLine c = n.children.get(i);
				s += toString(c, dec);
			}
			return s;
		}

		/**
		 * Each level down uses the next subtotal color. The index is written as a string. A
		 * numeric entry with a style becomes {v, s}, otherwise a quoted string, and a missing
		 * entry is written as 0.
		 */
		public String toJSON(int level) {
			StringBuilder json = new StringBuilder();
			json.append("{")
			.append(JSONTool.jsonStringDeclaration("path", path))
			.append(",").append(JSONTool.jsonStringDeclaration("index", index))
			.append(",").append(JSONTool.jsonStringDeclaration("color", getSubtotalColor(level)));
			if(values != null) {
				List<Axis> axis = getValueAxis(false);
				int nv = axis.size() < 2 ? 1 : axis.size();
				json.append(",\"values\":[");
				for(int j=0; j<values.length; j++) {
					if(j>0) json.append(",");
					if(nv > 1) json.append("[");
					List<Object> v = values[j];
					for(int k=0; k<nv; k++) {
						if(k>0) json.append(",");
						Axis a = k<axis.size() ? axis.get(k) : null;
						Object val = k<v.size() ? v.get(k) : null;
						if(a != null && a.m_method == Crosstab.METHOD_TEXT) {
							json.append("\"").append(JSONTool.jsonString(val)).append("\"");
						} else {
							BigDecimal d = val != null ? (BigDecimal)val : BigDecimal.ZERO;
							String style = m_object.getStyle(a != null ? a.m_field : null, d.doubleValue());
							if(style != null) {
								json.append("{")
								.append(JSONTool.jsonStringDeclaration("v", d.toString()))
								.append(",").append(JSONTool.jsonStringDeclaration("s", style))
								.append("}");
							} else json.append("\"").append(JSONTool.jsonString(d.toString())).append("\"");
						}
					}
					if(nv > 1) json.append("]");
				}
				json.append("]");
			}
			if(!Tool.isEmpty(children)) {
				level++;
				json.append(",\"children\":[");
				for(int i=0; i<children.size(); i++) {
					if(i>0) json.append(",");
					json.append(children.get(i).toJSON(level));
				}
				json.append("]");					
			}
			return json.append("}").toString();
		}
	}

	/**
	 * This is a depth-first search for an exact path, starting at nl itself, and it returns the
	 * first match.
	 */
	public NodeLine nodeSearch(String path, NodeLine nl) {
		if(nl.path != null && nl.path.equals(path)) {
			return nl;
		}
		for(int i=0; nl.children != null && i<nl.children.size(); i++) {
			NodeLine h = nodeSearch(path, nl.children.get(i));
			if(h != null) return h;
		}
		return null;
	}

	/**
	 * Each missing prefix node is created first. For "A~B~C", the nodes "A" and "A~B" are added
	 * with index -1 and no values if they are not found, then the leaf "A~B~C" is added with the
	 * line index and its cell values.
	 */
	public void nodeInsert(int line, String path, NodeLine n, List<Object>[] val) {
		String[] p = path.split("~");

		// Path building
		String subpath = "";
		for(int i=0;i<p.length-1;i++) {
			subpath += (i>0 ? "~" : "") + p[i];
			NodeLine h = nodeSearch(subpath, n);
			if(h == null) {
				h = new NodeLine(-1, subpath, n, null);
			}
			n = h;
		}
		new NodeLine(line, path, n, val);
	}

	/*
	 * Root of the lines tree, set by buildLineTree
	 */
	private NodeLine rootLines = null;
	public NodeLine getRoot() { return rootLines; }
	/**
	 * This rebuilds the tree from scratch and keeps the root returned by getRoot. Node paths are
	 * line labels, not codes, and "~" in a label makes the levels. Totals are skipped for text
	 * because text entries cannot be parsed as numbers.
	 */
	public NodeLine buildLineTree(Grant g, List<String> lines, Map<String,String> labels, List<Object>[][] val, boolean bText) {
		rootLines = new NodeLine(-1, null, null, null);
		for(int i=0; i<lines.size(); i++) {
			String key = "LINE:" + lines.get(i);
			String label = labels.get(key);
			if(label == null) label = lines.get(i);
			nodeInsert(i, label, rootLines, val[i]);
		}
		if(!bText) rootLines.evalTotal(g);
		return rootLines;
	}

	@Override
	public String toString() {
		JSONObject ctb = new JSONObject()
		.put("id", m_id)
		.put("name", m_name)
		.put("label", m_display)
		.put("object", m_object);
		return ctb.toString();
	}

}
