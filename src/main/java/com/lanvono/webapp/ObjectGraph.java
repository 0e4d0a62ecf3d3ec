/*
 * Renders an object's graph either as an HTML page or as JPEG chart images built with JFreeChart.
 * display() applies size, method and chart-type values from the request to the object's Graphic.
 * It then emits either a browser-side chart script call (when the HTML_CHARTS grant flag is set)
 * or an img tag pointing at the chart URL, followed by a form that posts those same values back.
 * The static build*Image methods fill a Graphic from an object graph, a crosstab or a timesheet
 * and pass it to buildPieChartImage or buildChartImage, which write a JPEG to the given stream.
 * init() must run before display(), because translations and page opening and closing go through
 * m_html.
 */
package com.lanvono.webapp;

import com.lanvono.util.AppLog;
import com.lanvono.util.Crosstab;
import com.lanvono.util.Grant;
import com.lanvono.util.Graphic;
import com.lanvono.util.ListOfValues;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.Timesheet;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.util.tools.JSONTool;
import com.lanvono.webapp.tools.ServletParameters;

import java.awt.BasicStroke;
import java.awt.Color;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtils;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.CombinedDomainCategoryPlot;
import org.jfree.chart.plot.DatasetRenderingOrder;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.AreaRenderer;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.chart.renderer.category.StackedAreaRenderer;
import org.jfree.chart.renderer.category.StackedBarRenderer;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;

/**
 * Graph render
 */
public class ObjectGraph implements Serializable
{
	private static final long serialVersionUID = 1L;

	// HTML page renderer
	protected HTMLPage m_html = null;

	/**
	* Init object graph
	*/
	public void init(HTMLPage html)
	{
		// display() uses m_html without a null check, so this must be called first.
		m_html = html;
	}

	// ##
	// ## Objects graphics
	// ##

	/**
	* Display object graph
	* @param action Action name
	* @param obj Object definition
	* @param gph Graph name
	* @param nav Navigator
	* @param params Servlet parameters
	*/
	public String display(String action, ObjectDB obj, String gph, Navigator nav, ServletParameters params)
	{
		// Defaults: the title is shown, the output is a full page rather than a fragment, and no
		// div id is given.
		return display(action, obj, gph, nav, params, true, false, null);
	}
	/**
	* Display object graph
	* @param action Action name
	* @param obj Object definition
	* @param gph Graph name
	* @param nav Navigator
	* @param params Servlet parameters
	* @param title Display title
	* @param embedded Embedded rendering
	* @param divId Div identifier
	*/
	public String display(String action, ObjectDB obj, String gph, Navigator nav, ServletParameters params, boolean title, boolean embedded, String divId)
	{
		String html = "";

		// A null object yields an empty string, before any locking happens.
		if(obj==null)
			return html;

		// The Graphic's width, height, axis methods and chart types are changed and recalculated
		// in place, so concurrent requests on the same object are serialized here.
		synchronized(obj)
		{
			// The request's "embedded" parameter can force fragment output even when the caller
			// passed false.
			embedded = embedded || params.getBooleanParameter("embedded");

			String t = "";

			Graphic g = obj.getGraph(gph);

			// The web context is flagged as graph mode with this graph's name and applied to the
			// object before any calculation.
			ObjectContextWeb ctx = new ObjectContextWeb();
			ctx.graph = true;
			ctx.graphName = g.getName();
			ctx.apply(obj);

			// Load params
			String sx = params.getParameter("sx");
			// Overrides are applied only when the form was posted (sx present). A non-numeric sx
			// or sy keeps its default, so sx="abc" and sy="250" give 400x250.
			if(sx!=null)
			{
				String sy = params.getParameter("sy");
				int w = 400;
				int h = 300;
				try { w = Integer.parseInt(sx); } catch(Exception e) {}
				try { h = Integer.parseInt(sy); } catch(Exception e) {}
				g.setWidth(w);
				g.setHeight(h);

				List<Graphic.Axis> axes = g.getY();
				// Index i must match the m{i}/c{i} select names written by the form below, since
				// both loops walk g.getY() in the same order.
				for(int i=0; i<axes.size(); i++)
				{
					Graphic.Axis y = axes.get(i);

					String meth = params.getParameter("m"+i);
					String chart = params.getParameter("c"+i);
					// Only the first character of each posted code is kept; an empty value stores
					// '\0'.
					y.setMethod(meth.length()>0 ? meth.charAt(0) : '\0');
					y.setChartType(chart.length()>0 ? chart.charAt(0) : '\0');
				}
			}

			// use html charts ?
			if(obj.getGrant().getFlagParameter("HTML_CHARTS",false))
			{
				// In this branch the chart is drawn in the browser from JSON data; otherwise an
				// img tag references the chart URL for this object and graph.
				StringBuilder h = new StringBuilder();

				// Series must be calculated before their labels and values are read.
				g.calculate(obj);

				// X labels are flattened across all X axes in axis order into a single JSON string
				// array.
				ArrayList<String> ls = new ArrayList<String>();
				List<Graphic.Axis> xs = g.getX();
				for(Graphic.Axis x : xs)
				{
					List<Graphic.Serie> xis = x.getSeries();
					for(Graphic.Serie xi : xis)
						ls.add(xi.getLabel());
				}
				String labels = JSONTool.jsonStringArray(ls);

				List<String> ns = new ArrayList<String>();
				List<String> vs = new ArrayList<String>();
				List<Graphic.Axis> ys = g.getY();
				for(Graphic.Axis y : ys)
				{
					List<Graphic.Serie> yis = y.getSeries();
					for(Graphic.Serie yi : yis)
					{
						ns.add(yi.getLabel());
						// Each Y series becomes one JSON array. For a pie chart only the first one
						// is passed on ("[]" when there is none); otherwise all of them are
						// combined into one JSON array.
						vs.add(JSONTool.jsonArray(yi.getValues()));
					}
				}
				// Warning! for pie charts only one serie is allowed
				String values = g.getChartType()==Graphic.CHART_PIE ? (vs.isEmpty() ? "[]" : vs.get(0)) : JSONTool.jsonArray(vs);

				// The chart div gets the graph's pixel size, and the script call below targets it
				// by this id.
				String id = HTMLTool.getFormDivId(null, "chart");
				h.append("<div id=\""+id+"\" style=\"width:"+g.getWidth()+"px; height: "+g.getHeight()+"px\"></div>");
				String args = "\""+id+"\", { title: \""+g.getDisplay()+"\", labels: "+labels+", values: "+values+" }";
				String meth;
				// Selects the client-side chart function from the graph-level chart type.
				switch(g.getChartType())
				{
					case Graphic.CHART_AREA_CLUSTER : meth = "areaChart"     ; break;
					case Graphic.CHART_AREA_STACK : meth = "stackAreaChart"; break;
					case Graphic.CHART_PIE : meth = "pieChart"      ; break;
					case Graphic.CHART_BAR_CLUSTER : meth = "barChart"      ; break;
					case Graphic.CHART_BAR_STACK : meth = "stackBarChart" ; break;
					// Line charts and any unlisted chart type both use lineChart.
					case Graphic.CHART_LINE :
					default  : meth = "lineChart"     ; break;
				}
				h.append(HTMLTool.jsBlock("Lanvono.UI."+meth+"("+args+");"));
				t += h.toString();
			}
			else // use server side generated charts
				t += "<img src=\""+Tool.toJS(HTMLTool.getChartURL(obj.getName(), obj.getInstanceName(), "graph="+gph))+"\"/>";

			// Parameters area
			t += HTMLTool.openSimpleArea(obj.getGrant(), "graph", g.getName()+"_params", m_html.T("PARAM"), true, true, 0, null, obj, true);
			t += "<table class=\"workform\">";

			// Form
			String formName = "graphform";
			// The form posts back to this graph's URL with action=display, so its fields come back
			// to the override block at the top.
			t += HTMLTool.openSimpleForm(formName, HTMLTool.getGraphURL(obj.getName(), obj.getInstanceName(), gph), "POST");
			t += "<input type=\"hidden\" name=\"action\" value=\"display\">";

			// Size
			t += "<tr><td class=\"workfieldname\"><div class=\"workfieldname\">";
			t += m_html.T("SIZE")+"</div></td>";
			t += "<td class=\"workfield\"><div class=\"workfield\">";
			// These field names must stay sx/sy to match the parameters read above.
			t += "<input name=\"sx\" size=\"5\" value=\""+g.getWidth()+"\"/> x ";
			t += "<input name=\"sy\" size=\"5\" value=\""+g.getHeight()+"\"/>";
			t += "</div></td></tr>";
			
			// Methods and chart types
			ListOfValues m = obj.getGrant().getListOfValues("GPH_METHOD");
			// Codes and values are parallel lists: index k gives an option's code as its value and
			// its label as its text.
			List<String> codeM = m.getCodes("GPH_METHOD");
			List<String> valueM = m.getValues("GPH_METHOD");
			m = obj.getGrant().getListOfValues("CHART_TYPE");
			List<String> codeC = m.getCodes("CHART_TYPE");
			List<String> valueC = m.getValues("CHART_TYPE");

			// Serie
			List<Graphic.Axis> axes = g.getY();
			for(int i=0; i<axes.size(); i++)
			{
				Graphic.Axis y = axes.get(i);

				t += "<tr><td class=\"workfieldname\"><div class=\"workfieldname\">";
				t += y.getField().getDisplay();
				t += "</div></td><td class=\"workfield\">";

				t += "<table><tr><td class=\"worktool\"><div>";
				String optionM = "";
				for(int k=0; k<codeM.size(); k++)
				{
					String c = codeM.get(k);
					String v = valueM.get(k);
					// The option is preselected when the first character of its code equals the
					// axis method; every code must be non-empty for charAt(0).
					String sel = (c.charAt(0)==y.getMethod()) ? " selected" : "";
					optionM += "<option value=\""+c+"\""+sel+">"+v+"</option>";
				}
				t += m_html.T("METHOD");
				t += "</div></td><td><div>";
				t += "<select class=\"normal\" name=\"m"+i+"\">"+optionM+"</select>";
				t += "</div></td></tr><tr><td class=\"worktool\"><div>";
				String optionC = "";
				for(int k=0; k<codeC.size(); k++)
				{
					String c = codeC.get(k);
					String v = valueC.get(k);
					String sel = (c.charAt(0)==y.getChartType()) ? " selected" : "";
					optionC += "<option value=\""+c+"\""+sel+">"+v+"</option>";
				}
				t += m_html.T("CHART");
				t += "</div></td><td><div>";
				t += "<select class=\"normal\" name=\"c"+i+"\">"+optionC+"</select>";

				t += "</div></td></tr>";
			}
	
			// Display button
			t += "<tr>";
			t += "<td class=\"worksubmit\">";
			t += "<input type=\"submit\" class=\"button\" value=\""+m_html.T("DISPLAY")+"\">";
			t += "</td>";
			t += "</tr>";
			t += "</table>";
			t += HTMLTool.closeForm(formName);
			t += HTMLTool.closeSimpleArea();

			// Color chooser popup
			t += HTMLTool.htmlPopup(obj.getGrant(), "graph", g.getName()+"_cc", null, m_html.T("COLOR"), true, "");

			// Non-embedded output wraps the content in a full page with navigation, title and icon
			// border; embedded output returns only the content.
			if(!embedded)
			{
				boolean n = true;
				// Defaults nav to "add" before the navigator reads the parameters.
				if(params.getParameter("nav")==null)
					params.setParameter("nav", "add");
				// Navigation's result decides whether the navigator bar is shown in the title.
				if(nav!=null)
					n = nav.navigation(obj, g, params);
			
				html = m_html.open(m_html.T("GRAPH"), obj, true, false, false, true, false, false, false, false, true, null, null, "work");
		
				if(title)
					html += HTMLTool.title(m_html.getGrant(), Tool.toHTML(g.getDisplay()), "graph", null, n&&(nav!=null) ? nav.display(m_html.getGrant()) : null, null);
				
				html += HTMLTool.border(t.toString(), HTMLTool.getIconURL(m_html.getGrant(), g.getImageName()), null, null);

				html += m_html.close();
			}
			else
				html = t.toString();
		}

		return html;
	}

	/**
	* Generate pie chart image
	* @param g Graph
	* @param out Output stream
	*/
	public static void buildPieChartImage(Graphic g, OutputStream out)
	{
		// A pie chart uses only the first Y axis; each series contributes its first value as one
		// slice.
		DefaultPieDataset dataset = new DefaultPieDataset();
		List<Graphic.Serie> series = g.getY().get(0).getSeries();

		for(int i=0; i<series.size(); i++)
		{
			Graphic.Serie serie = series.get(i);
			double d = 0.0;
			// A missing or null first value becomes 0.0; for example, a series with an empty value
			// list gives a zero slice.
			try { d = serie.getValues().get(0).doubleValue(); } catch(Exception e) { }
			dataset.setValue(serie.getLabel(), d);
		}

		// Create chart
		JFreeChart chart = ChartFactory.createPieChart(g.getDisplay(), dataset, true, false, false);

		PiePlot plot = (PiePlot)chart.getPlot();
		plot.setBackgroundPaint(Color.WHITE);
		plot.setLabelGap(0.02);
		plot.setNoDataMessage("No data available");

		// Set colors
		for(int i=0; i<series.size(); i++)
		{
			Graphic.Serie serie = series.get(i);
			// Slice colours are keyed by series label; the dataset also keys slices by label, so
			// duplicate labels collapse into one slice.
			plot.setSectionPaint(serie.getLabel(), serie.getColor());
		}

		// Set labels
		NumberFormat f1 = NumberFormat.getNumberInstance();
		NumberFormat f2 = NumberFormat.getPercentInstance();
		// Labels show name, value and percentage, e.g. "North\n 1,200 (40%) ".
		plot.setLabelGenerator(new StandardPieSectionLabelGenerator("{0}\n {1} ({2}) ", f1, f2));

		int width = g.getWidth();
		int height = g.getHeight();

		// Write chart to the output stream
		try { if(out!=null) ChartUtils.writeChartAsJPEG(out, chart, width, height); }
		catch(Exception e)
		{
			// Write failures are logged, not thrown; with a null stream the chart is built but
			// nothing is written.
			AppLog.error(ObjectGraph.class, "renderPie", "Write image error", e, null);
		}
	}
	/**
	* Generate chart image
	* @param g Chart
	* @param out Output stream
	*/
	public static void buildChartImage(Graphic g, OutputStream out)
	{
		// X axis title
		String xAxisTitle = "";
		// The X axis title joins each X axis's field display, or its label when it has no field,
		// separated by spaces.
		for(int i=0; i<g.getX().size(); i++)
		{
			Graphic.Axis x = g.getX().get(i);
			if(x.getField()!=null)
				xAxisTitle += x.getField().getDisplay()+" ";
			else
				xAxisTitle += x.getLabel()+" ";
		}
		xAxisTitle = xAxisTitle.trim();
		CategoryAxis xAxis = new CategoryAxis();
		xAxis.setLabel(xAxisTitle);
		// Category labels are rotated upward by PI/6 (30 degrees) so long labels fit.
		xAxis.setCategoryLabelPositions(CategoryLabelPositions.createUpRotationLabelPositions(Math.PI/6));
				
		// Dual Y axis ?
		boolean dualYaxis = false;
		CombinedDomainCategoryPlot cplot = null;
		CategoryPlot[] plot;
		// A shared plot with two range axes is used only when there are exactly two Y axes and
		// exactly one is a bar type. Bar plus line gives one plot; bar plus bar, or line plus
		// area, gives two stacked subplots.
		if(g.getY().size()==2)
		{
			boolean c1 = g.getY().get(0).getChartType()==Graphic.CHART_BAR_CLUSTER || g.getY().get(0).getChartType()==Graphic.CHART_BAR_STACK;
			boolean c2 = g.getY().get(1).getChartType()==Graphic.CHART_BAR_CLUSTER || g.getY().get(1).getChartType()==Graphic.CHART_BAR_STACK;

			// Render common X axis with dual Y axis
			dualYaxis = c1^c2;
		}
		// One plot slot in dual mode, otherwise one per Y axis; the image height is later
		// multiplied by this length.
		plot = new CategoryPlot[dualYaxis ? 1 : g.getY().size()];

		// Prepare Y axis
		ListOfValues lov = Grant.getSystemAdmin().getListOfValues("CTB_FUNCTION");
		if(dualYaxis)
		{
			plot[0] = new CategoryPlot();
			plot[0].setDomainAxis(xAxis);
			Graphic.Axis y = g.getY().get(0);
			String yAxisTitle = "";
			// The axis title is the CTB_FUNCTION label for the method code followed by the field
			// display in parentheses; an axis with no field gets an empty title.
			if(y.getField()!=null)
				yAxisTitle = lov.getValue("CTB_FUNCTION", String.valueOf(y.getMethod()))+" ("+y.getField().getDisplay()+")";
			ValueAxis rangeAxis = new NumberAxis(yAxisTitle);
			plot[0].setRangeAxis(rangeAxis);
			// The lower bound is clamped to 0 unless ymin is negative: ymin 5, ymax 80 gives
			// 0..80, while ymin -3 gives -3..80.
			rangeAxis.setLowerBound(y.getYmin()<0?y.getYmin():0.0);
			rangeAxis.setUpperBound(y.getYmax());

			// Add another axis
			y = g.getY().get(1);
			yAxisTitle = "";
			if(y.getField()!=null)
				yAxisTitle = lov.getValue("CTB_FUNCTION", String.valueOf(y.getMethod()))+" ("+y.getField().getDisplay()+")";
			ValueAxis rangeAxis2 = new NumberAxis(yAxisTitle);
			rangeAxis2.setLowerBound(y.getYmin()<0?y.getYmin():0.0);
			rangeAxis2.setUpperBound(y.getYmax());
			plot[0].setRangeAxis(1, rangeAxis2);
			// Dataset 1, the second Y axis's data, is drawn against the secondary range axis.
			plot[0].mapDatasetToRangeAxis(1, 1);
		}
		else if(g.getY().size()==1)
		{
			plot[0] = new CategoryPlot();
			plot[0].setDomainAxis(xAxis);
			Graphic.Axis y = g.getY().get(0);
			String yAxisTitle = "";
			if(y.getField()!=null)
				yAxisTitle = lov.getValue("CTB_FUNCTION", String.valueOf(y.getMethod()))+" ("+y.getField().getDisplay()+")";
			ValueAxis rangeAxis = new NumberAxis(yAxisTitle);
			plot[0].setRangeAxis(rangeAxis);
			rangeAxis.setLowerBound(y.getYmin()<0?y.getYmin():0.0);
			rangeAxis.setUpperBound(y.getYmax());
		}
		else
		{
			// Multi Y axis
			cplot = new CombinedDomainCategoryPlot(xAxis);
			// Each Y axis gets its own subplot with weight 1 on the shared X axis; unlike the
			// other branches, the lower bound is not clamped at zero here.
			cplot.setDomainAxis(xAxis);
	
			for(int i=0; i<g.getY().size(); i++)
			{
				Graphic.Axis y = g.getY().get(i);
				String yAxisTitle = "";
				if(y.getField()!=null)
					yAxisTitle = lov.getValue("CTB_FUNCTION", String.valueOf(y.getMethod()))+" ("+y.getField().getDisplay()+")";
				ValueAxis rangeAxis = new NumberAxis(yAxisTitle);
				rangeAxis.setLowerBound(y.getYmin());
				rangeAxis.setUpperBound(y.getYmax());

				plot[i] = new CategoryPlot();
				plot[i].setRangeAxis(rangeAxis);
				cplot.add(plot[i], 1);
			}
		}

		// For each serie add value
		List<Graphic.Serie> sx = g.getX().get(0).getSeries();
		// Categories follow the first X axis's series count. Labels at the same index on each X
		// axis are joined with " / ", so "North","South" and "A","B" give "North / A" and "South /
		// B".
		for(int y=0; y<g.getY().size(); y++)
		{
			Graphic.Axis sy = g.getY().get(y);
			DefaultCategoryDataset dataset = new DefaultCategoryDataset();

			for(int j=0; j<sx.size(); j++)
			{
				String xLabel = "";
				for(int x=0; x<g.getX().size(); x++)
					if(j<g.getX().get(x).getSeries().size())
						xLabel += (x>0?" / ":"") + g.getX().get(x).getSeries().get(j).getLabel();

				for(int i=0; i<sy.getSeries().size(); i++)
				{
					// A missing or unreadable value is skipped silently, which leaves a gap in
					// that series.
					try
					{
						Graphic.Serie s = sy.getSeries().get(i);
						double d = s.getValues().get(j).doubleValue();
						dataset.addValue(d, s.getLabel(), xLabel);
					}
					catch(Exception e) { }
				}
			}
			
			// In single-plot mode the renderer and dataset go to index y of plot[0]; in subplot
			// mode they go to plot[y]. An unlisted chart type gets no renderer.
			switch(sy.getChartType())
			{
			case Graphic.CHART_AREA_STACK :
				StackedAreaRenderer rStackArea = new StackedAreaRenderer();
				for(int i=0; i<sy.getSeries().size(); i++)
					rStackArea.setSeriesPaint(i, sy.getSeries().get(i).getColor());
				if(cplot==null)
					plot[0].setRenderer(y, rStackArea);
				else
					plot[y].setRenderer(rStackArea);
				break;
			case Graphic.CHART_BAR_STACK :
				StackedBarRenderer rStackBar = new StackedBarRenderer();
				for(int i=0; i<sy.getSeries().size(); i++)
					rStackBar.setSeriesPaint(i, sy.getSeries().get(i).getColor());
				rStackBar.setShadowPaint(Color.WHITE);
				rStackBar.setItemMargin(0.00);
				if(cplot==null)
					plot[0].setRenderer(y, rStackBar);
				else
					plot[y].setRenderer(rStackBar);
				break;
			case Graphic.CHART_BAR_CLUSTER :
				BarRenderer rBar = new BarRenderer();
				for(int i=0; i<sy.getSeries().size(); i++)
					rBar.setSeriesPaint(i, sy.getSeries().get(i).getColor());
				rBar.setShadowPaint(Color.WHITE);
				rBar.setItemMargin(0.00);
				if(cplot==null)
					plot[0].setRenderer(y, rBar);
				else
					plot[y].setRenderer(rBar);
				break;
			case Graphic.CHART_LINE :
				// Lines are drawn without point shapes, using a 2-pixel round stroke.
				LineAndShapeRenderer rLine = new LineAndShapeRenderer(true, false);
				BasicStroke stroke = new BasicStroke(2.0f,
						                     BasicStroke.CAP_ROUND,
						                     BasicStroke.JOIN_ROUND,
						                     1.0f, null, 0.0f);				
				for(int i=0; i<sy.getSeries().size(); i++)
				{
					rLine.setSeriesPaint(i, sy.getSeries().get(i).getColor());
					rLine.setSeriesStroke(i, stroke);
				}
				if(cplot==null)
					plot[0].setRenderer(y, rLine);
				else
					plot[y].setRenderer(rLine);
				break;
			case Graphic.CHART_AREA_CLUSTER :
				AreaRenderer rArea = new AreaRenderer();
				for(int i=0; i<sy.getSeries().size(); i++)
					rArea.setSeriesPaint(i, sy.getSeries().get(i).getColor());
				if(cplot==null)
					plot[0].setRenderer(y, rArea);
				else
					plot[y].setRenderer(rArea);
				break;
			default :
				break;
			}
			if(cplot==null)
				plot[0].setDataset(y, dataset);
			else
				plot[y].setDataset(dataset);
		}

		// CombinedDomainCategoryPlot is a CategoryPlot, so the casts below hold in both modes.
		Object mainPlot = (cplot != null ? cplot : plot[0]);

		// Create chart
		JFreeChart chart = new JFreeChart(g.getDisplay(), (Plot)mainPlot);
		chart.setBackgroundPaint(Color.white);
		((CategoryPlot)mainPlot).setBackgroundPaint(Color.white);
		((CategoryPlot)mainPlot).setOrientation(PlotOrientation.VERTICAL);
		((CategoryPlot)mainPlot).setDomainGridlinesVisible(true);
		((CategoryPlot)mainPlot).setDomainGridlinePaint(Color.LIGHT_GRAY);
		((CategoryPlot)mainPlot).setRangeGridlinePaint(Color.LIGHT_GRAY);
		
		((CategoryPlot)mainPlot).setForegroundAlpha(0.5f);

		// When the first Y axis is a line or bar chart, REVERSE order draws dataset 0 last so it
		// appears in front.
		if(!g.getY().isEmpty() && (g.getY().get(0).getChartType()==Graphic.CHART_LINE || g.getY().get(0).getChartType()==Graphic.CHART_BAR_CLUSTER || g.getY().get(0).getChartType()==Graphic.CHART_BAR_STACK))
			((CategoryPlot)mainPlot).setDatasetRenderingOrder(DatasetRenderingOrder.REVERSE);
		else
			((CategoryPlot)mainPlot).setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);

		// Height grows with the number of plots
		int width = g.getWidth();
		// For example, three subplots at a height of 300 give a 900-pixel-high image.
		int height = g.getHeight() * plot.length;
		// Write chart to the output stream
		try { if(out!=null) ChartUtils.writeChartAsJPEG(out, chart, width, height); }
		catch(Exception ex) {
			AppLog.error(ObjectGraph.class, "renderChart", "Write image error", ex, null);
		}
	}

	/**
	* Generate graph image
	* @param obj Object definition
	* @param graph Graph name
	* @param out Output stream
	*/
	public static void buildGraphImage(ObjectDB obj, String graph, OutputStream out)
	{		
		Graphic g = obj.getGraph(graph);
		// Series are calculated before rendering; the graph-level chart type then picks pie or
		// category output.
		g.calculate(obj);
		if(g.getChartType()==Graphic.CHART_PIE)
			buildPieChartImage(g, out);
		else
			buildChartImage(g, out);
	}
	/**
	* Generate crosstab image
	* @param obj Object definition
	* @param crosstab Crosstab name
	* @param out Output stream
	*/
	public static void buildCrosstabImage(ObjectDB obj, String crosstab, OutputStream out)
	{
		// A crosstab without a graphic writes nothing to the stream.
		Crosstab ctb = obj.getCrosstab(crosstab);
		Graphic g = ctb.getGraphic();
		if(g==null)
			return;

		List<Crosstab.Axis> columnsAxis = ctb.getColumnAxis(false);
		List<Crosstab.Axis> valuesAxis = ctb.getValueAxis(false);
		List<String> columnValues = ctb.getColumnValues();
		List<Object>[][] cellValues = ctb.getCellValues();

		// Becomes the charted-axis index once a pie axis replaces the Y axes.
		int pieSerie = -1;

		// Add X series from column values (last column excluded)
		for(int i=0; i<columnValues.size()-1; i++)
		{
			// Column values are "~"-joined keys, with one part per column axis; the last column
			// value is excluded. "North~A" adds "North" to X axis 0 and "A" to X axis 1.
			String[] key = columnValues.get(i).split("~");
			for(int j=0; j<columnsAxis.size(); j++)
			{
				Graphic.Axis x = g.getX().get(j);
				x.addSerie(key[j], key[j], null, false);
			}
		}

		// When this map is non-empty, only value-axis indexes present as keys are charted. Here iy
		// indexes crosstab values and serie indexes g.getY(): keys {0,2} map iy 0 to Y0 and iy 2
		// to Y1, and skip iy 1.
		Map<Integer, String> types = g.getGraphicAxisType();

		// For each Y axis
		List<Crosstab.Axis> yAxes = valuesAxis;
		int serie = -1;
		// With no value axes, the loop still runs once with iy=0.
		for(int iy=0; iy<(yAxes!=null && !yAxes.isEmpty() ? yAxes.size() : 1); iy++)
		{
			// Skip excluded axis
			if(types==null || types.isEmpty() || types.containsKey(iy))
			{
				serie++;
				
				Graphic.Axis y = g.getY().get(serie);
				if(Graphic.CHART_PIE==y.getChartType())
				{
					// For a pie, the Y axes are replaced by one pie axis whose slices are root-row
					// totals per column (item iy); an absent root or empty cell gives 0.
					Crosstab.NodeLine root = ctb.getRoot();

					// Clean y axis and create a pie chart
					g.getY().clear();
					Graphic.Axis pie = g.addAxis("pie", 'Y', Graphic.METHOD_SUM, Graphic.CHART_PIE, y.getLabel(), y.getField()!=null ? y.getField().getName() : null);
					g.getY().add(pie);

					for(int j=0; j<ctb.getColumnValues().size()-1; j++)
					{
						String key = columnValues.get(j);
						String label = ctb.getColumnLabel(key, " ");
						// The slice colour is derived from the label, so equal labels get equal
						// colours.
						Graphic.Serie s = pie.addSerie(columnValues.get(j), label, Tool.toColor(Tool.getColor(label)), true);
						double d = (root==null || root.values[j].isEmpty() ? 0.0 : ((Number)root.values[j].get(iy)).doubleValue());
						s.addValue(d);
					}

					pieSerie = serie;
					// Breaking here ignores any value axes that follow the pie axis.
					break;
				}

				// For each serie of Y axis
				for(int i=0; i<y.getSeries().size(); i++)
				{
					// Series i reads row i, column j, item iy of the crosstab cells.
					Graphic.Serie s = y.getSeries().get(i);
					for(int j=0; j<ctb.getColumnValues().size()-1; j++)
						s.addValue(((Number)cellValues[i][j].get(iy)).doubleValue());
				}
				// Rounding min and max must follow the filling, because buildChartImage uses ymin
				// and ymax for the axis bounds.
				y.roundMinMax();
			}
		}
		
		if(pieSerie >= 0)
			buildPieChartImage(g, out);
		else
			buildChartImage(g, out);
	}
	/**
	* Generate timesheet calendar image
	* @param obj Object definition
	* @param ts Timesheet name
	* @param out Output stream
	*/
	public static void buildTimesheetImage(ObjectDB obj, String ts, OutputStream out)
	{
		Timesheet timesheet = obj.getTimesheet(ts);
		if(timesheet==null)
			return;

		// Relies on a prepared graph named "gen_ts_" plus the timesheet name, with an X axis and
		// at least one Y axis.
		Graphic g = obj.getGraph("gen_ts_"+timesheet.getName());
		List<Graphic.Axis> sy = g.getY();
		
		for(int j=0; j<timesheet.getCurrentPeriod().size(); j++)
		{
			// Element [1] of each period is used both as the category label and as the key into
			// each line's inputs.
			String p = timesheet.getCurrentPeriod().get(j)[1];
			g.getX().get(0).addSerie(p, p, null, false);
		}

		ObjectField inputField = timesheet.getInputFields().get(0);
		double factor = timesheet.getResourceWorkloadFactor(inputField.getName());

		// First Y axis : resource imputation
		Graphic.Axis y = sy.get(0);
		// Series i of the first Y axis corresponds to timesheet line i.
		for(int i=0; i<timesheet.getCurrentLines().size(); i++)
		{
			Timesheet.TimesheetLine line = timesheet.getCurrentLines().get(i);
			Graphic.Serie s = y.getSeries().get(i);
			for(int j=0; j<timesheet.getCurrentPeriod().size(); j++)
			{
				String p = timesheet.getCurrentPeriod().get(j)[1];
				double d = 0.0;
				// A value is the first input times the workload factor, so "7.5" with factor 2
				// gives 15; a missing or unparsable input gives 0.
				try { d = Double.parseDouble(line.inputs.get(p)[0]) * factor; }
				catch(Exception e) { }
				s.addValue(d);
			}
		}
		y.roundMinMax();
		// Kept so the chargeability axis can use the same scale.
		double ymax = y.getYmax();

		// Second Y axis : chargeability
		if(timesheet.getCurrentResource2()!=null)
		{
			// The chargeability line is the input field's default times the factor, drawn flat on
			// the last Y axis's first series for every period, and only when positive. A default
			// of "8" with factor 1 draws 8 throughout, with ymax matched to the first axis.
			double max = 0.0;
			try { max = Double.parseDouble(inputField.getDefault()); }
			catch(Exception e) { }
			max = max * timesheet.getResourceWorkloadFactor(inputField.getName());
			if(max>0.0)
			{
				Graphic.Serie s = sy.get(sy.size()-1).getSeries().get(0);
				for(int j=0; j<timesheet.getCurrentPeriod().size(); j++)
					s.addValue(max);
				sy.get(sy.size()-1).setYmax(ymax);
			}
		}
		
		buildChartImage(g, out);
	}
}
