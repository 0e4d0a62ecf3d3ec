package com.lanvono.util.tools;

import com.lanvono.util.Grant;
import com.lanvono.util.ObjectField;
import com.lanvono.util.Tool;

import java.math.BigDecimal;
import java.util.List;

/**
 * Utility class to format JSON data for HTML charts
 */
public class HTMLChartDataTool {
	/**
	 * Getting a chart for miltiple data sets
	 * @param g current grant
	 * @param title main title (may be null)
	 * @param xtitle x axis title (may be null)
	 * @param xlabels x axis labels (may be null)
	 * @param xField x axis field (may be null)
	 * @param xmin minimum x axis value (may be null)
	 * @param xmax maximum x axis value (may be null)
	 * @param rotate x axis tick label rotation in degrees (0, 45, 60...)
	 * @param ytitle y axis title (may be null)
	 * @param ymax maximum y axis value (may be null)
	 * @param yField Y axis field (may be null)
	 * @param ytitleRight right y axis data title (may be null)
	 * @param ymaxRight right y axis data maximum y axis value (may be null)
	 * @param yFieldRight right y axis field (may be null)
	 * @param types chart types for each data set (one of "line", "bar", "bar_stack", "area", "area_stack", null)
	 * @param labelSeriesPerType labels for each data serie for each data set (may be null)
	 * @param valuesPerType values for each data serie for each data set
	 * @param colors optional colors for each data set series (array of strings of hexadecimal or named color code (#418498, #ff0000, red, yellow, blue...)
	 * @param palette color palette if colors are null ("none", "default", "monochromatic", "analogous", "split-complementary", "complementary", "triadic", "tetradic")
	 * @param rights for each data set, true to use the right y axis (may be null)
	 * @param legend if true display the legend
	 * @return data as JSON code to be included in chart.data and possibly chart.options
	 */
	public static String getChartMultiple(Grant g, String title, String xtitle, String[] xlabels, ObjectField xField, String xmin, String xmax, int rotate, String ytitle, BigDecimal ymax, ObjectField yField, String ytitleRight, BigDecimal ymaxRight, ObjectField yFieldRight, List<String> types, List<String[]> labelSeriesPerType, List<BigDecimal[][]> valuesPerType, List<String[]> colors, String palette, List<Boolean> rights, boolean legend) {
		StringBuilder chart = new StringBuilder();
		
		boolean stacked = false, addlegend = false;
		
		String series = "[";
		boolean comma = false;
		for(int i=0; i<types.size(); i++) {
			String type = types.get(i);
			boolean bar = "bar_stack".equals(type) || "bar".equals(type);
			boolean fill = "area".equals(type) || "area_stack".equals(type);
			boolean stack = "bar_stack".equals(type) || "area_stack".equals(type);
			if(stack) stacked = true;
			boolean right = rights!=null && i<rights.size() && rights.get(i);
			String[] labels = labelSeriesPerType!=null && i<labelSeriesPerType.size() ? labelSeriesPerType.get(i) : null;
			if(Tool.isEmpty(labels)) labels = new String[] { "" };
			for(int j=0; j<labels.length; j++) {
				if(comma) series += ",";
				comma = true;
				String label = null;
				if(!Tool.isEmpty(labels[j])) {
					addlegend = true;
					label = labels[j];
				}
				series += "{"+
					"\"bar\":"+bar+","+
					"\"fill\":"+fill+
					(label!=null ? ",\"label\":\""+JSONTool.jsonString(label)+"\"" : "")+
					(right ? ",\"yaxis\":\"y2axis\"" : "")+
					",\"stack\":"+stack+
				"}";
			}
		}
		series += "]";
		
		if(xField!=null && (xField.getType()==ObjectField.TYPE_INT || xField.getType()==ObjectField.TYPE_FLOAT || xField.getType()==ObjectField.TYPE_BIGDECIMAL))
			rotate = 0;
		String xaxis = getAxis(g, xtitle, xlabels, xField, xmin, xmax, -rotate);
		String yaxes = "["+getAxis(g, ytitle, null, yField, "0", String.valueOf(ymax), 0);
		if(ytitleRight!=null) yaxes += ","+getAxis(g, ytitleRight, null, yFieldRight, "0", String.valueOf(ymaxRight), 0);
		yaxes += "]";
		
		String col = getColors(colors);
		String onclick = null;
		
		chart.append("{\"type\":\"axis\"")
			 .append(",\"title\":\""+JSONTool.jsonString(title)+"\"")
			 .append(",\"stack\":"+stacked)
			 .append(",\"tooltip\":true")
			 .append(legend && addlegend ? ",\"legend\":{\"placement\":\"outsideGrid\",\"location\":\"e\",\"numberRows\":12,\"seriesToggle\":true}" : "")
			 .append(",\"onclick\":"+onclick)
			 .append(",\"xaxis\":"+xaxis)
			 .append(",\"yaxes\":"+yaxes)
			 .append(",\"series\":"+series)
			 .append(col!=null ? ",\"colors\":"+col : "")
			 .append(palette!=null ? ",\"palette\":\""+palette+"\"" : "")
			 .append(",\"data\":"+getData(valuesPerType, xField, xlabels, g.getDateFormat()))
			 .append("}");
		
		return chart.toString();
	}
	
	/**
	 * Getting a pie chart
	 * @param title title (may be null)
	 * @param labels labels (may be null)
	 * @param values values
	 * @param colors colors (array of strings of hexadecimal or named color code (#418498, #ff0000, red, yellow, blue...)
	 * @param palette color palette if colors are null ("none", "default", "monochromatic", "analogous", "split-complementary", "complementary", "triadic", "tetradic")
	 * @return data as JSON code to be included in chart.data and possibly chart.options
	 */
	public static String pieChart(String title, String[] labels, BigDecimal[] values, String[] colors, String palette) {
		StringBuilder chart = new StringBuilder();
		
		String data = "[";
		for(int i=0; labels!=null && i<labels.length; i++) {
			if(i>0) data += ",";
			data += "[\""+JSONTool.jsonString(labels[i])+"\","+values[i]+"]";
		}
		data += "]";
		
		String col = Tool.isEmpty(colors) ? null : JSONTool.jsonStringArray(colors);
		String onclick = null;
		
		chart.append("{\"type\":\"pie\"")
			 .append(",\"title\":\""+JSONTool.jsonString(title)+"\"")
			 .append(",\"tooltip\":true")
			 .append(",\"onclick\":"+onclick)
			 .append(col!=null ? ",\"colors\":"+col : "")
			 .append(palette!=null ? ",\"palette\":\""+palette+"\"" : "")
			 .append(",\"data\":"+data)
			 .append("}");
		
		return chart.toString();
	}

	private static String getTicks(String[] labels) {
		if(Tool.isEmpty(labels)) return null;
		return JSONTool.jsonStringArray(labels);
	}
	
	private static String getAxis(Grant g, String title, String[] labels, ObjectField field, String min, String max, int rotate) {
		String label = title==null ? "null" : "\""+JSONTool.jsonString(title)+"\"";
		if(g!=null && field!=null && field.getType()==ObjectField.TYPE_DATE) {
			String df = g.getDateFormat().replace("YYYY", "%Y").replace("DD", "%d").replace("MM", "%m");
			return "{\"date\":true,\"format\":\""+df+"\",\"label\":"+label+
				(min!=null ? ",\"min\":\""+min+"\"" : "")+
				(max!=null ? ",\"max\":\""+max+"\"" : "")+
				",\"rotate\":"+rotate+"}";
		} else if(g!=null && field!=null && field.getType()==ObjectField.TYPE_DATETIME) {
			String df = g.getDateFormat().replace("YYYY", "%Y").replace("DD", "%d").replace("MM", "%m");
			return "{\"date\":true,\"format\":\""+df+" %H:%M:%S\",\"label\":"+label+
				(min!=null ? ",\"min\":\""+min+"\"" : "")+
				(max!=null ? ",\"max\":\""+max+"\"" : "")+
				",\"rotate\":"+rotate+"}";
		} else if(field!=null && (field.getType()==ObjectField.TYPE_FLOAT || field.getType()==ObjectField.TYPE_BIGDECIMAL)) {
			String f = field.getFloatPrecision()>0 ? "%."+field.getFloatPrecision()+"f" : "%f";
			return "{\"format\":\""+f+"\",\"unit\":"+getUnit(field)+
				(min!=null ? ",\"min\":"+min : "")+
				(max!=null ? ",\"max\":"+max : "")+
				",\"label\":"+label+
				",\"rotate\":"+rotate+"}";
		} else if(field!=null && field.getType()==ObjectField.TYPE_INT) {
			return "{\"format\":\"%d\",\"unit\":"+getUnit(field)+
				(min!=null ? ",\"min\":"+min : "")+
				(max!=null ? ",\"max\":"+max : "")+
				",\"label\":"+label+
				",\"rotate\":"+rotate+"}";
		} else {
			String ticks = labels!=null ? getTicks(labels) : null;
			try { Double.parseDouble(min); } catch(Exception e) { min = null; }
			try { Double.parseDouble(max); } catch(Exception e) { max = null; }
			return "{\"label\":"+label+
				",\"unit\":"+getUnit(field)+
				(min!=null ? ",\"min\":"+min : "")+
				(max!=null ? ",\"max\":"+max : "")+
				(ticks!=null ? ",\"ticks\":"+ticks : "")+
				",\"rotate\":"+rotate+"}";
		}
	}

	private static String getUnit(ObjectField field) {
		if(field==null) return "null";
		String unit = field.getRendering();
		if("PRCT".equals(unit)) unit = "\"%\"";
		else if("BAR".equals(unit)) unit = "\"%\"";
		else if("EURO".equals(unit)) unit = "\"\u20ac\u0080\"";
		else if("KEURO".equals(unit)) unit = "\"k\u20ac\u0080\"";
		else if("MEURO".equals(unit)) unit = "\"m\u0080\u20ac\"";
		else if("USD".equals(unit)) unit = "\"$\"";
		else if("KUSD".equals(unit)) unit = "\"k$\"";
		else if("MUSD".equals(unit)) unit = "\"m$\"";
		else if("GBP".equals(unit)) unit = "\"£\"";
		else if("KGBP".equals(unit)) unit = "\"k£\"";
		else if("MGBP".equals(unit)) unit = "\"m£\"";
		else if("YEN".equals(unit)) unit = "\"¥\"";
		else if("KYEN".equals(unit)) unit = "\"k¥\"";
		else if("MYEN".equals(unit)) unit = "\"m¥\"";
		else unit = "null";
		return unit;
	}
	
	private static String getColors(List<String[]> colors) {
		if(Tool.isEmpty(colors)) return null;
		String col = "[";
		boolean comma = false;
		for(int i=0; i<colors.size(); i++) {
			String[] c = colors.get(i);
			for(int j=0; j<c.length; j++) {
				if(comma) col += ",";
				col += "\""+c[j]+"\"";
				comma = true;
			}
		}
		col += "]";
		return col;
	}
	
	private static String getData(List<BigDecimal[][]> values, ObjectField xField, String[] xlabels, String dateFormat) {
		if(Tool.isEmpty(values)) return null;
		boolean comma = false;
		StringBuilder data = new StringBuilder();
		data.append("[");
		for (int i=0; i<values.size(); i++) {
			BigDecimal[][] v = values.get(i);
			for(int j=0; v!=null && j<v.length; j++) {
				if(comma) data.append(",");
				data.append("[");
				for(int k=0; v[j]!=null && k<v[j].length; k++) {
					if(k>0) data.append(",");
					String x = null;
					BigDecimal y = v[j][k];
					if(xField!=null)
						switch(xField.getType()) {
						case ObjectField.TYPE_INT:
						case ObjectField.TYPE_FLOAT:
						case ObjectField.TYPE_BIGDECIMAL:
							x = xlabels[k];
							break;
						case ObjectField.TYPE_DATE:
							x = "\"" + Tool.toServiceDate(xlabels[k], dateFormat) + "\"";
							break;
						case ObjectField.TYPE_DATETIME:
							x = "\"" + Tool.toServiceDatetime(xlabels[k], dateFormat) + "\"";
							break;
						}
					if (x == null) {
						data.append(y);
					} else {
						data.append("["+ x +","+ y +"]");
					}
				}
				data.append("]");
				comma = true;
			}
		}
		data.append("]");
		return data.toString();
	}
}
