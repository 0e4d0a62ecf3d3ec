/*
 * Describes a chart attached to an ObjectDB and fills it with data: X and Y axes each hold series,
 * and calculate turns the object's search rows into those series. It groups rows by the display
 * values of every X field, aggregates each Y field per group with the axis method, and appends one
 * value per group to a single series on that Y axis. Adding a value widens the axis range, and
 * roundMinMax then rounds it outward. Visibility comes from the visible flag plus either the
 * graphic type string or the per-index axis type map. Access is checked against a list of granted
 * group names.
 */
package com.lanvono.util;

import com.lanvono.util.tools.StringIntern;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Automated graph generation for objects
 * Types of graph :
 * 'L' - line	  - SERIE_LINE
 * 'C' - bar 	  - SERIE_BAR
 * 'B' - bar 	  - SERIE_STACKBAR 
 * 'A' - area  	  - SERIE_STACKAREA
 * 'R' - area  	  - SERIE_AREA
 * 'S' - pie - SERIE_PIE
 */
public class Graphic implements Serializable{
	private static final long serialVersionUID = 1L;
	
    /**
     * Graph type
     */
	public static final char CHART_BAR_STACK     = 'B';
	public static final char CHART_BAR_CLUSTER   = 'C';
	public static final char CHART_PIE           = 'S';
	public static final char CHART_AREA_STACK = 'A';
	public static final char CHART_AREA_CLUSTER  = 'R';
	public static final char CHART_LINE      = 'L';

	/**
	 * Series type
	 */
	public static final String SERIE_LINE     = "line";
	public static final String SERIE_BAR      = "bar";
	public static final String SERIE_BARGLASS = "bar_glass";
	public static final String SERIE_HORIZBAR = "hbar";
	public static final String SERIE_STACKBAR = "bar_stack";
	public static final String SERIE_AREA     = "area";
	public static final String SERIE_STACKAREA= "area_stack";
	public static final String SERIE_RADAR    = "radar";
	public static final String SERIE_PIE      = "pie";
	
	/**
	 * Methods for calculation
	 */
	public static final char METHOD_COUNT   = 'C'; // 'C' - count
	public static final char METHOD_SUM     = 'S'; // 'S' - sum
	public static final char METHOD_AVG_ALG = 'A'; // 'A' - average (algebraic)
	public static final char METHOD_AVG_GEO = 'G'; // 'G' - average (geometric)
	public static final char METHOD_MIN     = 'L'; // 'L' - low (min)
	public static final char METHOD_MAX     = 'H'; // 'H' - high (max)

	/**
	 * A series keeps a back reference to its axis, because adding a value updates that axis's min
	 * and max.
	 */
	public class Serie implements Serializable {
		private static final long serialVersionUID = 1L;
		
		public Axis getAxis() {
			return m_axis;
		}
		private Axis m_axis = null;
		public String getKey() {
			return m_key;
		}
		private String m_key = null;
		public String getLabel() {
			return m_label;
		}
		private String m_label = null;
		public List<Double> getValues() {
			return m_values;
		}
		private ArrayList<Double> m_values = null;
		public Color getColor() {
			return m_color;
		}
		Color m_color = null;
		public Serie(Axis xy, String key, String label, Color c) {
			m_axis = xy;
			m_key = key;
			m_label = label;
			// When no color is given, one is derived from the label, so series with the same label
			// get the same color.
			m_color = c!=null ? c : Tool.toColor(Tool.getColor(m_label));
			m_values = new ArrayList<>();
		}
		/**
		 * For stacked charts the range follows the total of all series at the new value's index,
		 * not the value itself. For example, with one series holding [3] and 5 added as the first
		 * value of a second series, sum(0) is 8 and ymax becomes 8.
		 */
		public void addValue(double d) {
			m_values.add(d);
			if (m_axis.m_chart==CHART_BAR_STACK || m_axis.m_chart==CHART_AREA_STACK) {
				double sum = m_axis.sum(m_values.size()-1);
				if (m_axis.m_ymax<sum) m_axis.m_ymax = sum;
				if (m_axis.m_ymin>sum) m_axis.m_ymin = sum;
			} else {
				if (m_axis.m_ymax<d) m_axis.m_ymax = d;
				if (m_axis.m_ymin>d) m_axis.m_ymin = d;
			}
		}
	}

	public class Axis implements Serializable {
		private static final long serialVersionUID = 1L;
		
		public char getAxisType() {
			return m_type;
		}
		private char m_type = 0;
		public char getChartType() {
			return m_chart;
		}
		public void setChartType(char chart) {
			m_chart = chart;
		}
		private char m_chart =0;
		public char getMethod() {
			return m_method;
		}
		public void setMethod(char m) {
			m_method = m;
		}
		private char m_method = 0;
		public double getYmin() {
			return m_ymin;
		}
		public void setYmin(double min) {
			m_ymin = min;
		}
		private double m_ymin = 0.0;
		public double getYmax() {
			return m_ymax;
		}
		public void setYmax(double max) {
			m_ymax = max;
		}
		private double m_ymax = 0.0;
		public ObjectField getField() {
			return m_field;
		}
		private ObjectField m_field = null;
		private String m_label, m_key;
		public String getLabel() { return m_label; }
		public String getKey() { return m_key; }
		public List<Serie> getSeries() {
			return m_series;
		}
		private List<Serie> m_series = new ArrayList<>();
		/**
		 * With unique set, an existing series with an equal key is returned unchanged and its
		 * label and color are not updated. Without it, duplicate keys are appended.
		 */
		public Serie addSerie(String key, String label, Color c, boolean unique) {
			if (unique)
				for (int i=0; i<m_series.size(); i++)
					if (m_series.get(i).m_key.equals(key))
						return m_series.get(i);
			Serie serie = new Serie(this, key, label, c);
			m_series.add(serie);
			return serie;
		}
		/**
		 * The field is looked up on the enclosing Graphic's object, so m_field stays null when
		 * that object or the field name is null.
		 */
		public Axis(String key, char typeXY, char method, char chartType, String label, String field) {
			m_key = key;
			m_type = typeXY;
			m_method = method;
			m_chart = chartType;
			m_label = label;
			if (m_object!=null && field!=null)
				m_field = m_object.getField(field, false);
		}
		/**
		 * Series with fewer values than index + 1 add nothing, so ragged series still give a total
		 * for every index.
		 */
		public double sum(int index) {
			double sum = 0;
			for (int i=0; i<m_series.size(); i++) {
				List<Double> v = m_series.get(i).m_values;
				if (index<v.size()) sum += v.get(index);
			}
			return sum;
		}
		/**
		 * ymax is raised to the next multiple of its leading power of ten, and it always moves up.
		 * For example, 347 gives pow 100 and 400, and 400 gives 500. A negative ymin is pushed
		 * down the same way, so -23 becomes -30. A ymax of 0.5 gives pow 1 and becomes 1.
		 */
		public void roundMinMax() {
			// Only positive zero has raw bits 0. A negative zero is not replaced here.
			if (Double.doubleToRawLongBits(m_ymax) == 0L) m_ymax = 1; // Empty: substitute 1 instead of 0.0
			double pow = Math.pow(10, (int)(Math.log10(m_ymax)));
			m_ymax = ((int)(m_ymax/pow)+1) * pow;
			if (m_ymin<0) {
				pow = Math.pow(10, (int)(Math.log10(-m_ymin)));
				m_ymin = -((int)(-m_ymin/pow)+1) * pow;
			}
		}
	}
	
	private ObjectDB        m_object = null;
	private StringIntern    m_name = null;
	private StringIntern    m_display = null;
	private ArrayList<Axis> m_x = null;
	private ArrayList<Axis> m_y = null;
	private int             m_width = 0, m_height = 0;
	private boolean         m_visible = false;
	
    public void setVisible(boolean visible) { m_visible = visible; }
    public boolean isVisible() {
    	// Requires the visible flag and either a non-empty type that Tool.isFalse does not reject,
    	// or at least one axis type entry.
    	return m_visible && ((m_graphicType!=null && m_graphicType.length()>0 && !Tool.isFalse(m_graphicType)) || (m_graphAxisType!=null && !m_graphAxisType.isEmpty()));
    }

    public boolean isEnabled() {return m_enabled; }
    /**
     * Unless the name starts with "gen_", the flag is also pushed to the object as a list action
     * named "graph_" plus the name, using the display text and the image for the current chart
     * type.
     */
    public void setEnabled(boolean enabled) {
    	m_enabled = enabled;
        if(getName().startsWith("gen_"))
            return;
        String name = "graph_"+getName();
    	m_object.genAction(name, Action.ACTION_LIST, getDisplay(), getImageName(), 40, enabled, false, 0);

    }
    private boolean m_enabled = true;
    public Map<Integer,String> getGraphicAxisType() { return m_graphAxisType; }
    private HashMap<Integer,String> m_graphAxisType = null;
    public void resetGraphicAxisType() { m_graphAxisType=null; }
    /**
     * An empty type removes the entry for that index. Visibility is then overwritten by whether
     * any entry is left, whatever it was before.
     */
    public void setGraphicAxisType(int index, String type) {
    	if (m_graphAxisType == null) m_graphAxisType = new HashMap<>();
    	if (Tool.isEmpty(type))
    		m_graphAxisType.remove(index);
    	else
    		m_graphAxisType.put(index, type);
    	setVisible(!m_graphAxisType.isEmpty());
    }
    /**
     * Null is stored as an empty string, and the visible flag is recomputed from it, replacing any
     * earlier setVisible.
     */
    public void setGraphicType(String type) { m_graphicType = type==null ? "" : type; setVisible(m_graphicType.length()>0); }
    public String getGraphicType() { return m_graphicType; }
    private String m_graphicType = "";
    /**
     * Series names without a chart code here, such as bar_glass, hbar and radar, fall back to
     * defaultType, as does null.
     */
    public static char convertSerieToType(String serieType, char defaultType) {
    	if (serieType==null) return defaultType;
    	if (SERIE_BAR.equals(serieType)) return CHART_BAR_CLUSTER;
    	else if (SERIE_STACKBAR.equals(serieType)) return CHART_BAR_STACK;
    	else if (SERIE_LINE.equals(serieType)) return CHART_LINE;
    	else if (SERIE_AREA.equals(serieType)) return CHART_AREA_CLUSTER;
    	else if (SERIE_STACKAREA.equals(serieType)) return CHART_AREA_STACK;
    	else if (SERIE_PIE.equals(serieType)) return CHART_PIE;
    	return defaultType;
    }
    public static String convertTypeToSerie(char graphicType, String defaultType) {
    	if (graphicType==CHART_BAR_CLUSTER) return SERIE_BAR;
    	else if (graphicType==CHART_BAR_STACK) return SERIE_STACKBAR;
    	else if (graphicType==CHART_LINE) return SERIE_LINE;
    	else if (graphicType==CHART_AREA_CLUSTER) return SERIE_AREA;
    	else if (graphicType==CHART_AREA_STACK) return SERIE_STACKAREA;
    	else if (graphicType==CHART_PIE) return SERIE_PIE;
    	return defaultType;
    }
    
    /**
     * The first Y axis decides the chart type. Only when no Y axis exists is the type derived from
     * the graphic type string, defaulting to a clustered bar.
     */
    public char getChartType() {
    	if (!getY().isEmpty()) return getY().get(0).getChartType();
    	return convertSerieToType(getGraphicType(), CHART_BAR_CLUSTER);
    }
    public String getImageName() {
        String img = "";
        // The stacked and clustered forms of area and of bar share one image each, and unknown
        // types use the bar image.
        switch (getChartType()) {
            case Graphic.CHART_AREA_CLUSTER:
                img = "graph_area";
                break;
            case Graphic.CHART_AREA_STACK:
                img = "graph_area";
                break;
            case Graphic.CHART_BAR_CLUSTER:
                img = "graph_bar";
                break;
            case Graphic.CHART_BAR_STACK:
                img = "graph_bar";
                break;
            case Graphic.CHART_LINE:
                img = "graph_line";
                break;
            case Graphic.CHART_PIE:
                img = "graph_pie";
                break;
            default:
                img = "graph_bar";
                break;
        }
        return img;
    }
    public boolean isGraphicSplitted() { return m_graphSplitted; }
    public void setGraphicSplitted(boolean b) { m_graphSplitted = b; }
    private boolean m_graphSplitted = false;

	// Constructeur
	public Graphic(ObjectDB object, String name, String display, int w, int h, boolean visible, boolean grantable) {
		m_object = object;
		m_name = StringIntern.get(name);
		m_display = StringIntern.get(display);
		m_width = w;
		m_height= h;
		m_visible = visible;
		m_x = new ArrayList<>();
		m_y = new ArrayList<>();
		m_grantable = grantable;
		setEnabled(true);
	}
	
	// Accesseurs
	public ObjectDB getObject() {
		return m_object;
	}
	public String getName() {
		return StringIntern.getValue(m_name);
	}
	public String getDisplay() {
		return StringIntern.getValue(m_display);
	}
	public String getLabel() {
	    return getDisplay();
	}
	public boolean isGrantable() {
	    return m_grantable;
	}
	public void setGrantable(boolean b) {
	    m_grantable = b;
	}
	private boolean m_grantable = false;
	public List<String> getGrantedGroups() {
        return m_grantedGroups;
    }
	public void addGrantedGroup(String group) {
	    if (m_grantedGroups == null) {
	        m_grantedGroups = new ArrayList<String>();
	    }
	    m_grantedGroups.add(group);
	}
	public void removeGrantedGroup(String group) {
	    if (m_grantedGroups != null) {
	        m_grantedGroups.remove(group);
	    }
	}
	private ArrayList<String> m_grantedGroups = null;
    public boolean isGranted(Grant g) {
        // Access is granted when the graphic is not grantable, no group list was ever created, or
        // no grant is given. A list emptied by removeGrantedGroup denies everyone.
        if (!m_grantable || m_grantedGroups == null || g== null) return true; // Allow by default
        // Only the keys of the grant's responsibility map are compared, and one matching group is
        // enough.
        for (Map.Entry<String, GroupDB> entry : g.getResp().entrySet()) {
            String group = entry.getKey();
            if (m_grantedGroups.contains(group)) {
                return true;
            }
        }
        return false;
    }
	public int getWidth() {
		return m_width;
	}
	public int getHeight() {
		return m_height;
	}
	public List<Axis> getX() {
		return m_x;
	}
	public List<Axis> getY() {
		return m_y;
	}
	public double getYmin() {
		// Double.MIN_VALUE is the smallest positive double. The result is therefore the lowest
		// negative axis minimum, or 0.0 when no axis goes below zero.
		double min = Double.MIN_VALUE;
		for (int i=0; i<m_y.size(); i++)
			if (m_y.get(i).m_ymin<min)
				min = m_y.get(i).m_ymin;
		return min<0 ? min : 0.0;
	}
	public double getYmax() {
		// With no Y axes, or when every axis maximum is at or below zero, this returns
		// Double.MIN_VALUE rather than 0.
		double max = Double.MIN_VALUE;
		for (int i=0; i<m_y.size(); i++)
			if (m_y.get(i).m_ymax>max)
				max = m_y.get(i).m_ymax;
		return max;
	}
	/**
	 * Non-positive sizes are ignored and the previous size is kept.
	 */
	public void setWidth(int w) { if (w>0) m_width = w; }
	public void setHeight(int h) { if (h>0) m_height = h; }
	/**
	 * An axis whose type is neither 'X' nor 'Y' is still built and returned, but is attached to
	 * neither list.
	 */
	public Axis addAxis(String key, char type, char method, char chart, String label, String field) {
		Axis a = new Axis(key, type, method, chart, label, field);
		if (type=='X') {
			m_x.add(a);
		} else if (type=='Y') {
			m_y.add(a);
		}
		return a;
	}
	
	/**
	 * Each row is a String array indexed by the object's field index. X axes get one series per
	 * distinct raw key, while each Y axis gets one series whose values follow the order in which
	 * the X groups first appear.
	 */
	public void calculate(ObjectDB obj) {
		List<String[]> r = obj.search(false);
		// ix holds each X field's column in the row arrays and fx its field, both used later to
		// build group keys.
		int[]         ix = new int[m_x.size()];
		ObjectField[] fx = new ObjectField[m_x.size()];
		for (int i=0; i<m_x.size(); i++) {
			Axis x = m_x.get(i);
			ix[i] = obj.getFieldIndex(x.m_field.getName());
			fx[i] = x.m_field;
			x.getSeries().clear();
			for (int j=0; j<r.size(); j++) {
				String key = r.get(j)[ix[i]];
				String label = x.m_field.getDisplayValue(key);
				// The "x_" prefix plus unique=true gives one series per distinct raw value, in
				// order of first appearance.
				x.addSerie("x_"+key, label, null, true);
			}
		}
		for (int axis=0; axis<m_y.size(); axis++) {
			Axis y = m_y.get(axis);
			y.getSeries().clear();
			// The range is reset to 0, so ymin only drops below zero when a negative aggregate
			// appears and ymax is never below zero.
			y.setYmin(0);
			y.setYmax(0);
			Serie serie = y.addSerie("y_"+axis, y.m_field.getDisplay(), null, true);
			List<String>       hx = new ArrayList<>();
			List<List<String>> hy = new ArrayList<>();
			int iy = obj.getFieldIndex(y.m_field.getName());
			for (int j=0; j<r.size(); j++) {
				String[] val = r.get(j);
				// The group key joins the display values of all X fields, each followed by a
				// space. For example, values shown as "France" and "2020" give "France 2020 ".
				String sx = ""; for (int k=0; k<ix.length; k++) sx += fx[k].getDisplayValue(val[ix[k]])+" ";
				String sy = y.m_field.getDisplayValue(val[iy]);
				// indexOf is a linear search, so grouping costs grows with the number of groups
				// times the number of rows.
				int idx = hx.indexOf(sx);
				if (idx<0) {
					List<String> v = new ArrayList<>();
					hx.add(sx);
					hy.add(v);
					v.add(sy);
				} else {
					hy.get(idx).add(sy);
				}
			}
			for (int k=0; k<hx.size(); k++) {
				List<String> v = hy.get(k);
				double value = 0;
				switch (y.m_method) {
					case METHOD_COUNT:
						// Count includes rows whose Y text is not a number.
						value = v.size();
						break;
					case METHOD_SUM:
						for (int j=0; j<v.size(); j++)
							try { value += Double.parseDouble(v.get(j)); } catch (Exception e) {}
						break;
					case METHOD_AVG_ALG:
						for (int j=0; j<v.size(); j++)
							try { value += Double.parseDouble(v.get(j)); } catch (Exception e) {}
						// The divisor counts every row, including the unparsable ones, which
						// therefore pull the average toward zero.
						if (!v.isEmpty()) value /= v.size();
						break;
					case METHOD_AVG_GEO:
						for (int j=0; j<v.size(); j++)
							try { double d = Double.parseDouble(v.get(j)); value += d*d; } catch (Exception e) {}
						value = Math.sqrt(value);
						break;
					case METHOD_MIN:
						value = Double.MAX_VALUE;
						for (int j=0; j<v.size(); j++) {
							double d = 0;
							// An unparsable value counts as 0. For example, "4", "x" and "7" give
							// a minimum of 0.
							try { d = Double.parseDouble(v.get(j)); } catch (Exception e) {}
							if (value>d) value = d;
						}
						break;
					case METHOD_MAX:
						value = -Double.MAX_VALUE;
						for (int j=0; j<v.size(); j++) {
							double d = 0;
							// Here too an unparsable value counts as 0, so "-3" and "x" give a
							// maximum of 0.
							try { d = Double.parseDouble(v.get(j)); } catch (Exception e) {}
							if (value<d) value = d;
						}
						break;
					default:
						// An unknown method leaves every group's value at 0.
						break;
				}
				serie.addValue(value);
			}
			// Rounding runs once, after every group value of this axis has widened the range.
			y.roundMinMax();
		}
		// The row list from the search is emptied once all axes have been computed.
		r.clear();
	}
}
