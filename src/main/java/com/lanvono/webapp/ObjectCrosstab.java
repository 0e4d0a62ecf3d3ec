/*
 * Renders a cross-tabulation of a business object as an HTML form holding a table, a chart and
 * control tabs, applies posted options, filters, colors and cell edits, and serves exports and
 * printed PDFs. display is the entry point. It locks the object, loads the named crosstab and
 * caches its column, line and value axis lists in fields, then applies the posted action. Next it
 * applies the base parameters and builds the cell values, saving edited cells and rebuilding if
 * the save succeeds. Finally it assembles table, chart and tabs into one form. The tab builders,
 * makeTable, save and export all read the crosstab, axis lists, context and table HTML left by the
 * latest display call on the same instance, so init and then display must run before them.
 */
package com.lanvono.webapp;

import com.lanvono.util.AppLog;
import com.lanvono.util.Crosstab;
import com.lanvono.util.Crosstab.Axis;
import com.lanvono.util.Crosstab.NodeLine;
import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.Graphic;
import com.lanvono.util.ListOfValues;
import com.lanvono.util.Message;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.util.tools.HTTPTool;
import com.lanvono.webapp.tools.ServletParameters;
import com.lanvono.webapp.tools.ServletTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Crosstab
 */
public class ObjectCrosstab implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Crosstab loaded by display from the object; every other instance method reads it, so none of
	 * them can run before display.
	 */
	private Crosstab m_ct = null;
	/** Columns axis */
	List<Axis> m_columnsAxis = null;
	/** Lines axis */
	List<Axis> m_linesAxis = null;
	/** Values axis */
	List<Axis> m_valuesAxis = null;

	/**
	 * Object passed to the latest display call; it stays null until then, and display returns an
	 * empty string while it is null.
	 */
	private ObjectDB m_object = null;
	/**
	 * Context rebuilt by each display call from the page session; it carries the request
	 * parameters, the form name used for every id and submit on the page, and a tab counter that
	 * each rendered link increments.
	 */
	private ObjectContextWeb m_ctx = null;

	/** Get crosstab
	 * @return Cross-tabulation
	 */
	public Crosstab getCrosstab() {
		return m_ct;
	}

	/**
	 * Get object
	 * @return Object
	 */
	public ObjectDB getObject() {
		return m_object;
	}

	/** HTML Page */
	protected HTMLPage m_html = null;

	/**
	 * Init
	 * @param p HTML Page
	 */
	public void init(HTMLPage p) {
		// The page supplies the session, grant, translations, warnings and links used by every
		// render method, so it must be set before display.
		this.m_html = p;
	}

	/**
	 * Apply base parameters
	 * @param p	Base parameters
	 */
	private void applyBaseParams(Map<String, String> p) {
		// Each key changes a setting only when it is present, so absent keys keep the crosstab's
		// current state; display relies on this when it calls the method twice. For boolean keys,
		// any non-empty value that Tool.isFalse does not recognise switches the flag on.
		String s = p.get("ztable");
		if (!Tool.isEmpty(s)) m_ct.setTableVisible(!Tool.isFalse(s));

		s = p.get("zcaption");
		// Applied whenever the key is present, even when empty, so the empty "none" option of the
		// options tab is stored as an empty caption instead of being skipped.
		if (s != null) m_ct.setCaption(s);
		s = p.get("zcontrol");
		if (!Tool.isEmpty(s)) m_ct.setControlVisible(!Tool.isFalse(s));
		s = p.get("zstotal");
		if (!Tool.isEmpty(s)) m_ct.setSubtotalVisible(!Tool.isFalse(p.get("zstotal")));
		s = p.get("zmethod");
		// Only the first character of zmethod is used as the calculation method code.
		if (!Tool.isEmpty(s)) m_ct.setMethod(s.charAt(0));
		s = p.get("zpreci");
		if (!Tool.isEmpty(s)) {
			try {
				// An unparsable value becomes 0 through the parseInt default, and the catch
				// swallows anything setPrecision throws, so a bad value never stops rendering.
				m_ct.setPrecision(Tool.parseInt(s, 0));
			} catch (Exception e) {
				// Silently ignore...
			}
		}

		Graphic chart = m_ct.getGraphic();
		if (chart != null) {
			s = p.get("zgraph");
			if (!Tool.isEmpty(s)) chart.setGraphicType(s);
			// Per-series chart types are keyed by the axis index in the value list, and the
			// parameter is named after the field input. For example, if value axis 1 has a field
			// whose input is qty, then zgraph_qty=line sets the type of series 1 to line.
			for (int i = 0; i < m_valuesAxis.size(); i++) {
				Axis a = m_valuesAxis.get(i);
				if (a.m_field != null) {
					s = p.get("zgraph_" + a.m_field.getInput());
					if (!Tool.isEmpty(s)) chart.setGraphicAxisType(i, s);
				}
			}
			s = p.get("zsplit");
			// The split flag is applied before the size defaults below because those defaults
			// depend on it.
			if (!Tool.isEmpty(s)) chart.setGraphicSplitted(Tool.isTrue(s));
			s = p.get("zwidth");
			if (!Tool.isEmpty(s)) {
				int w = Tool.parseInt(s, 0);
				// A zero, negative or unparsable width falls back to a default. For example,
				// zwidth=abc gives 450 when the chart is split and 650 when it is not.
				if (w <= 0) w = chart.isGraphicSplitted() ? 450 : 650; // default values
				chart.setWidth(w);
			}
			s = p.get("zheight");
			// Unlike the width, this tests only for null, so an empty height field still falls
			// back to the default of 200 when split or 350 when not.
			if (s != null) {
				int h = Tool.parseInt(s, 0);
				if (h <= 0) h = chart.isGraphicSplitted() ? 200 : 350; // default values
				chart.setHeight(h);
			}
		}
	}

	/**
	 * Display
	 * @param obj Object
	 * @param ctb Cross-tabulation
	 * @param nav Navigator
	 * @param params Servlet parameters
	 * @return Result
	 */
	public String display(ObjectDB obj, String ctb, Navigator nav, ServletParameters params) {
		// Shorthand call with no extra parameter map, the title shown, not treated as a home
		// instance, and no div id.
		return display(obj, ctb, null, nav, params, true, false, null);
	}

	/**
	 * Display
	 * @param object Object
	 * @param ctb Cross-tabulation
	 * @param p Parameters
	 * @param nav Navigator
	 * @param params Servlet parameters
	 * @param title Show title flag
	 * @param home Home instance flag
	 * @param divId DIV id
	 * @return Result
	 */
	@SuppressWarnings("unchecked")
	public String display(ObjectDB object, String ctb, Map<String, String> p, Navigator nav, ServletParameters params, boolean title, boolean home, String divId) {
		// An empty string is returned when there is no object to display.
		String html = "";
		m_object = object;
		if (m_object == null) return html;

		// The whole render holds the object's lock because it mutates shared state on the object:
		// axes are moved, filters are reset and reloaded, field values are set and the crosstab is
		// handed back.
		synchronized(m_object) {
			StringBuilder t = new StringBuilder();

			// Embedded output gets no border and no title. It applies when the request asks for
			// it, when called as home, or when the object is a home or panel instance.
			boolean embedded = params.getBooleanParameter("embedded") || home || m_object.isHomeInstance() || m_object.isPanelInstance();
			String action = params.getParameter("action");

			// The option branch below edits the lists returned with true and then re-reads these
			// cached lists, so the cached lists reflect the moved axes.
			m_ct = m_object.getCrosstab(ctb);
			m_columnsAxis = m_ct.getColumnAxis(false);
			m_linesAxis = m_ct.getLineAxis(false);
			m_valuesAxis = m_ct.getValueAxis(false);

			m_ctx = new ObjectContextWeb(m_html.getSession());
			m_ctx.params = params;

			// Setting crosstab as to be displayed
			m_ctx.crosstab = true;
			// The form name is "crosstab_" plus the crosstab name. It is reused for area ids,
			// popup ids and the submit scripts, which keeps several crosstabs on one page apart.
			m_ctx.crosstabName = m_ct.getName();
			m_ctx.formName = "crosstab_" + m_ct.getName();

			// Applying options
			if ("option".equals(action)) {
				for (String pn : params.getParameters().keySet()) {
					if (pn.startsWith("axis_")) {
						// Strips the five-character "axis_" prefix to get the axis full input.
						String fullInput = pn.substring(5);

						// Axis type
						String type = params.getParameters().get(pn);
						// An empty type becomes a space so that charAt(0) further down always has
						// a character to read.
						if (Tool.isEmpty(type))
							type = " "; // hidden axis
						// Hidden flag
						boolean hidden = type.startsWith("-");
						// The hidden option of each axis select posts "-" followed by the axis's
						// current type. For example, "-C" marks the axis hidden while it stays a
						// column.
						if (hidden)
							type = type.substring(1);

						// Order
						int order = 1;
						try {
							// The order comes from the matching axisorder_ input as an absolute
							// value, so "-3" gives 3. A missing or non-numeric value leaves the
							// order at 1.
							order = Math.abs(Integer.parseInt(params.getParameter("axisorder_" + fullInput)));
						} catch (Exception e) {
							// Silently ignore
						}

						// Calculation method
						String method = params.getParameter("axismethod_" + fullInput);

						// Move the axis
						Axis a = m_ct.getAxisForFullInput(Axis.AXIS_VALUE, fullInput);
						// Value axes are checked first. A value axis only takes the posted hidden
						// flag, order and method; it is never moved to another dock here, whatever
						// type was posted.
						if (a != null) {
							a.m_hidden = hidden;
							a.m_order = order;
							if (!Tool.isEmpty(method))
								a.m_method = method.charAt(0);
							List<Axis> as = m_ct.getValueAxis(true);
							as.remove(a);
							int n = 0;
							// Finds the first axis whose order is not lower than the new one,
							// which keeps the list in ascending order, with ties placed before
							// existing equal orders. For example, orders [1,2,4] and a new order
							// of 3 give n=2 and the list [1,2,3,4].
							for (n = 0; n < as.size() && as.get(n).m_order < order; n++)
								;
							as.add(n, a);
							// Skipping to the next parameter stops a value axis from also being
							// looked up among columns and lines.
							continue;
						}
						char tp = type.charAt(0);
						// A column axis is always removed first. If the posted type differs from
						// its stored type, it is retyped and inserted into the line list;
						// otherwise it goes back among the columns at its new order.
						a = m_ct.getAxisForFullInput(Axis.AXIS_COLUMN, fullInput);
						if (a != null) {
							m_ct.getColumnAxis(true).remove(a);
							a.m_hidden = hidden;
							a.m_order = order;
							List<Axis> as = null;
							if (a.m_type != tp) {
								a.m_type = tp;
								as = m_ct.getLineAxis(true);
							} else
								as = m_ct.getColumnAxis(true);
							int n = 0;
							for (n = 0; n < as.size() && as.get(n).m_order < order; n++)
								;
							as.add(n, a);
							continue;
						}
						a = m_ct.getAxisForFullInput(Axis.AXIS_LINE, fullInput);
						if (a != null) {
							// Mirror of the column case: a retyped line axis moves into the column
							// list, and otherwise it is reinserted among the lines.
							m_ct.getLineAxis(true).remove(a);
							a.m_hidden = hidden;
							a.m_order = order;
							List<Axis> as = null;
							if (a.m_type != tp) {
								a.m_type = tp;
								as = m_ct.getColumnAxis(true);
							} else
								as = m_ct.getLineAxis(true);
							int n = 0;
							for (n = 0; n < as.size() && as.get(n).m_order < order; n++)
								;
							as.add(n, a);
							continue;
						}
					}
				}

				// Refresh axes
				m_columnsAxis = m_ct.getColumnAxis(false);
				m_linesAxis = m_ct.getLineAxis(false);
				m_valuesAxis = m_ct.getValueAxis(false);
			} else if ("chart".equals(action)) {
				// Reset axes types
				Graphic chart = m_ct.getGraphic();
				// Clears every per-series type, so only the zgraph_ selects posted with this
				// submit are set again by applyBaseParams below. A select left on hidden posts an
				// empty value, which is skipped, so that series stays out of the map and
				// generateGraphic leaves it out of the chart.
				if (chart != null) chart.resetGraphicAxisType();
			} else if ("color".equals(action)) {
				// Palette
				String palette = params.getParameter("palette");
				if (!Tool.isEmpty(palette)) {
					m_ct.setPaletteName(palette);
					// Get current chart colors
					List<String[]> c = m_ct.getCurrentColors();
					// Setting main colors
					for (int i = 0; c != null && i < c.size(); i++) {
						String rgb = m_ctx.params.getParameter("rgb" + i);
						if (!Tool.isEmpty(rgb)) m_ct.setColor(c.get(i)[0], rgb);
					}
					m_ct.resetCurrentColors();
				}
			} else if ("filter".equals(action)) {
				// Reset filters
				m_object.resetFilters();

				// Set filters fields values
				for (int i = 0; i < m_object.getFields().size(); i++) {
					ObjectField f = m_object.getField(i);
					f.setFilter(ObjectSearch.loadFilter(m_object, f, "", params));
				}
			} else if ("print".equals(action)) {
				// Printing data: generate the chart image first
				String url = this.getImageURL();

				ObjectCrosstabPrint print = new ObjectCrosstabPrint(m_ct);
				String path = print.generatePDF();
				// The popup reopens this crosstab's URL with the generated file path passed in the
				// print parameter.
				url = HTTPTool.append(HTMLTool.getCrosstabURL(m_object.getName(), m_object.getInstanceName(), m_ct.getName()), "print=" + Tool.toHTTP(path));
				t.append(HTMLTool.jsBlock("openPopup('" + url + "', 'print', 300, 400, 100);"));
			}

			// Apply base parameters with priorities
			if (!Tool.isEmpty(p)) applyBaseParams(p);
			applyBaseParams(params.getParameters());

			// New build
			List<String> err = null;
			m_ctx.apply(m_object);
			try {
				m_ct.init(m_object);
				// Values
				Graphic chart = m_ct.getGraphic();
				List<String> column = new ArrayList<String>();
				List<String> line = new ArrayList<String>();
				HashMap<String, String> labels = new HashMap<String, String>();
				// The lists and map passed in are filled during the build. The result is indexed
				// as val[line][column], and each cell is a list with one entry per value axis,
				// which is how save and toTableRows read it.
				ArrayList<Object>[][] val = m_ct.build(column, line, labels, m_object.getGrant());
				m_ct.setColumnValues(column);
				m_ct.setLineValues(line);
				m_ct.setLabels(labels);
				m_ct.setCellValues(val);
				// Only after a save with no errors is the crosstab rebuilt from fresh lists so the
				// table shows stored data. When there are errors, the first build is kept and the
				// errors are shown above the table.
				if ("save".equals(action)) {
					err = save(val);
					if (err.isEmpty()) {
						m_ct.init(m_object);
						column = new ArrayList<String>();
						line = new ArrayList<String>();
						labels = new HashMap<String, String>();
						val = m_ct.build(column, line, labels, m_object.getGrant());
						m_ct.setColumnValues(column);
						m_ct.setLineValues(line);
						m_ct.setLabels(labels);
						m_ct.setCellValues(val);
					}
				}
				// Display
				if (m_ct.isTableVisible() && val != null) {
					String filter = HTMLTool.filterString(m_object, null);

					// The table field is overwritten here with the wrapped table plus any active
					// filter text; export later reads this field.
					table = "<div class=\"ct\">" + (!Tool.isEmpty(filter) ? "<div>" + filter + "</div>" : "")
							+ makeTable(column, line, labels, val,
									(m_object.getGrant().accessUpdate(m_object.getName()) && m_ct.isEditable()))
							+ "</div>";

					// A caption set to left or top goes before the table. Any other non-null
					// caption goes after it.
					if (m_ct.getCaption() != null && (m_ct.getCaption().equals("left") || m_ct.getCaption().equals("top")))
						table = makeCaption() + table;
					else if (m_ct.getCaption() != null)
						table += makeCaption();

				} else if (val != null && chart != null && "pie".equals(chart.getGraphicType())) {
					// Crosstab is not visible but the chart is a pie: build values without table
					makeTable(column, line, labels, val,
							(m_object.getGrant().accessUpdate(m_object.getName()) && m_ct.isEditable()));
				}
			} catch (Exception e) {
				// Any exception from init, build, save or rendering replaces the table with a
				// translated error; save errors already collected are still listed.
				table = "<div>" + m_object.getGrant().T("ERROR") + "</div>";
				e.printStackTrace();
			}

			StringBuilder tt = new StringBuilder();

			// Build table
			if (m_ct.isTableVisible()) {
				tt.append("<div id=\"" + HTMLTool.getFormAreaId(m_ctx.formName, "table") + "\" class=\"area cttable\">");
				// Save errors are shown as warnings above the table they relate to.
				if (err != null)
					for (int i = 0; i < err.size(); i++)
						tt.append(m_html.warning(err.get(i)));
				tt.append(table);
				tt.append("</div>");
			}

			// Build chart
			Graphic g = m_ct.getGraphic();
			// The last column value is rendered as the horizontal total, so requiring more than
			// one column value means at least one data column besides it. At least one line value
			// is also needed.
			if (g != null && g.isVisible() && !m_ct.getLineValues().isEmpty() && m_ct.getColumnValues().size() > 1) {
				String graph = getGraphicZone();
				if (graph != null)
					tt.append("<div id=\"" + HTMLTool.getFormAreaId(m_ctx.formName, "graph") + "\" class=\"area ctgraph\">")
							.append(graph).append("</div>");
			}

			// Build tabs
			if (m_ct.isControlVisible()) {
				// Titles and contents are matched by index. The first tab holds the table and
				// chart built above.
				String[] titles = { m_ct.getDisplay(), m_html.T("OPTIONS"), m_html.T("SEARCH"), m_html.T("GRAPH"),
						m_html.T("COLOR"), m_html.T("EXPORT") };
				String[] contents = { tt.toString(), getOptionTab(), getFilterTab(), getGraphTab(),
						getColorChooserTab(), getExportTab() };
				String controls = HTMLTool.multipleArea(m_object.getGrant(), "crosstab_" + m_ct.getName(), "controls",
						titles, contents, null, 0, false, false, "workoption", 0, m_object);
				t.append("<div id=\"" + HTMLTool.getFormAreaId(m_ctx.formName, "controls") + "\" class=\"area\">")
						.append(controls).append("</div>");
			} else {
				if (embedded)
					t.append(tt.toString());
				else
					t.append(HTMLTool.border(tt.toString()));
			}
			// Hands the crosstab, with the changes made above, back to the object.
			m_object.addCrosstab(m_ct);

			StringBuilder form = new StringBuilder();
			// The multipart form posts back to the crosstab URL. Each tab's submit button writes
			// its action name into the hidden action field before submitting, and display reads it
			// on the next request.
			form.append(HTMLTool.openSimpleMultipartForm(m_ctx.formName,
					HTMLTool.getCrosstabURL(m_object.getName(), m_object.getInstanceName(), m_ct.getName())));
			form.append("<input type=\"hidden\" name=\"embedded\" value=\"false\">");
			form.append("<input type=\"hidden\" name=\"action\" value=\"" + (action != null ? Tool.toHTML(action) : null) + "\">");
			form.append(t);
			form.append(HTMLTool.closeForm(m_ctx.formName));

			// Add calendar
			form.append(HTMLTool.urlPopup(m_object.getGrant(), m_ctx.formName, "cal", HTMLTool.getIconURL(m_object.getGrant(), "cal"), "&nbsp;", true, null));
			// Add link popup
			form.append(HTMLTool.urlPopup(m_object.getGrant(), m_ctx.formName, "link", HTMLTool.getIconURL(m_object.getGrant(), "link"), "&nbsp;", true, null));
			// Add stc color picker popup
			form.append(HTMLTool.htmlPopup(m_object.getGrant(), m_ctx.formName, "stcpopup", null, m_html.T("COLOR"), true, ""));

			if (!embedded) {
				// A standalone page defaults the nav parameter to "add" before the navigator sees
				// it.
				if (params.getParameter("nav") == null)
					params.setParameter("nav", "add");
				// Navigation is shown only when a navigator is given and its navigation call
				// returns true; the title itself appears only when the title flag is set.
				boolean n = nav != null; // Show navigation
				if (nav != null)
					n = nav.navigation(m_object, m_ct, params);
				html = (title
						? HTMLTool.title(m_html.getGrant(), Tool.toHTML(m_ct.getDisplay()), "crosstab",
								null, n ? nav.display(m_html.getGrant()) : null,
								null)
						: "")
						+ form.toString();
			} else {
				html = form.toString();
			}
		}
		return html;
	}

	/**
	 * Get graphic tab
	 * @return Tab content
	 */
	public String getGraphTab() {
		// Returns nothing when the crosstab has no chart.
		Graphic g = m_ct.getGraphic();
		if (g == null) return "";

		StringBuilder t = new StringBuilder();
		t.append("<table class=\"workform\">");

		// Charts types (includes HTML charts?)
		boolean htmlCharts = m_object.getGrant().getFlagParameter("HTML_CHARTS");

		List<Axis> vAxis = m_valuesAxis;
		Map<Integer, String> types = g.getGraphicAxisType();
		// With value axes, each one that has a field gets its own select named zgraph_ plus the
		// field input, preselected from the types map under the axis index, which is the same key
		// applyBaseParams writes. Without value axes, a single zgraph select sets the type of the
		// whole chart.
		if (vAxis != null && !vAxis.isEmpty()) {
			for (int i = 0; i < vAxis.size(); i++) {
				Axis a = vAxis.get(i);
				if (a.m_field != null) {
					String type = (types != null) ? types.get(i) : null;
					// An index missing from the map selects the hidden option.
					if (type == null) type = "";
					t.append("<tr><td class=\"workfieldname\"><div class=\"workfieldname\">" + Tool.toHTML(a.m_field.getDisplay()) + "</div></td>");
					t.append("<td class=\"workfield\"><div class=\"workfield\">");
					t.append("<select name=\"zgraph_" + a.m_field.getInput() + "\">");
					t.append("<option value=\"\"" + (type.length() == 0 ? " selected" : "") + ">(" + m_html.T("HIDDEN") + ")</option>");
					t.append("<option value=\"bar\"" + ("bar".equals(type) ? " selected" : "") + ">" + m_html.T("CHART_TYPE_BAR") + "</option>");
					t.append("<option value=\"bar_stack\"" + ("bar_stack".equals(type) ? " selected" : "") + ">" + m_html.T("CHART_TYPE_STACKBAR") + "</option>");
					t.append("<option value=\"pie\"" + ("pie".equals(type) ? " selected" : "") + ">" + m_html.T("CHART_TYPE_PIE") + "</option>");
					t.append("<option value=\"line\"" + ("line".equals(type) ? " selected" : "") + ">" + m_html.T("CHART_TYPE_LINE") + "</option>");
					t.append("<option value=\"area\"" + ("area".equals(type) ? " selected" : "") + ">" + m_html.T("CHART_TYPE_AREA") + "</option>");
					// The stacked-area type is offered only when HTML charts are enabled.
					if (htmlCharts)
						t.append("<option value=\"area_stack\"" + ("area_stack".equals(type) ? " selected" : "")
								+ ">" + m_html.T("CHART_TYPE_AREASTACK") + "</option>");
					t.append("</select>");
					t.append("</div></td></tr>");
				}
			}
		} else {
			String type = g.getGraphicType();
			t.append("<tr><td class=\"workfieldname\"><div class=\"workfieldname\">" + m_html.T("GRAPH") + " ?</div></td>");
			t.append("<td class=\"workfield\"><div class=\"workfield\">");
			t.append("<select name=\"zgraph\">");
			t.append("<option value=\"\"" + (type.length() == 0 ? " selected" : "") + ">(" + m_html.T("HIDDEN") + ")</option>");
			t.append("<option value=\"bar\"" + ("bar".equals(type) ? " selected" : "") + ">" + m_html.T("CHART_TYPE_BAR") + "</option>");
			t.append("<option value=\"bar_stack\"" + ("bar_stack".equals(type) ? " selected" : "") + ">" + m_html.T("CHART_TYPE_STACKBAR") + "</option>");
			t.append("<option value=\"pie\"" + ("pie".equals(type) ? " selected" : "") + ">" + m_html.T("CHART_TYPE_PIE") + "</option>");
			t.append("<option value=\"line\"" + ("line".equals(type) ? " selected" : "") + ">" + m_html.T("CHART_TYPE_LINE") + "</option>");
			t.append("<option value=\"area\"" + ("area".equals(type) ? " selected" : "") + ">" + m_html.T("CHART_TYPE_AREA") + "</option>");
			if (htmlCharts)
				t.append("<option value=\"area_stack\"" + ("area_stack".equals(type) ? " selected" : "") + ">" + m_html.T("CHART_TYPE_AREASTACK") + "</option>");
			t.append("</select>");
			t.append("</div></td></tr>");
		}

		// The split checkbox appears only when there are line axes, since a split chart draws one
		// chart per line value.
		if (!m_linesAxis.isEmpty()) {
			t.append("<tr><td class=\"workfieldname\"><div class=\"workfieldname\">" + m_html.T("CHART_SPLIT") + "</div></td>");
			t.append("<td class=\"workfield\"><div class=\"workfield\">");
			t.append("<input type=\"checkbox\" value=\"yes\" name=\"zsplit\"" + (g.isGraphicSplitted() ? " checked=\"checked\"" : "") + "/>");
			t.append("</div></td></tr>");
		}

		t.append("<tr><td class=\"workfieldname\"><div class=\"workfieldname\">" + m_html.T("SIZE") + "</div></td>");
		t.append("<td class=\"workfield\"><div class=\"workfield\">");
		t.append("<input type=\"text\" size=\"5\" value=\"" + g.getWidth() + "\" name=\"zwidth\">&nbsp;x&nbsp;");
		t.append("<input type=\"text\" size=\"5\" value=\"" + g.getHeight() + "\" name=\"zheight\">");
		t.append("</div></td></tr>");

		t.append("</table>");
		// The submit posts action=chart, which clears the per-series types before the posted
		// selects set them again.
		t.append(getSubmit("chart"));
		return t.toString();
	}

	/**
	 * Get color chooser tab
	 * @return Tab content
	 */
	public String getColorChooserTab() {
		StringBuilder t = new StringBuilder();

		boolean htmlCharts = m_object.getGrant().getFlagParameter("HTML_CHARTS");
		// With fixed colors and no HTML charts the tab is empty, with no submit button either.
		if (m_ct.isFixedColors() && !htmlCharts) return ""; // fixed colors and not HTML charts => nothing to display

		// The palette div is filled by client script, and the current palette name is passed as a
		// second argument when one is set.
		if (htmlCharts) {
			// Palette chooser
			String id = "palette_" + m_ct.getName();
			t.append("<table class=\"workform\">");
			t.append("<tr><td class=\"workfieldname\"><div class=\"workfieldname\">" + Tool.toHTML(m_object.getGrant().T("PALETTE")) + "</div></td>");
			t.append("<td class=\"workfield\"><div class=\"workfield\">");
			t.append("<div id=\"" + id + "\"></div>");
			t.append("</div></td></tr>");
			t.append("</table>");
			String pal = m_ct.getPaletteName() != null ? ",'" + Tool.toJS(m_ct.getPaletteName()) + "'" : "";
			t.append(HTMLTool.jsBlock("Lanvono.Chart.palette('" + id + "'" + pal + ");"));
		}

		// The per-color pickers appear when colors are not fixed, or with HTML charts when no
		// palette has been chosen.
		if (!m_ct.isFixedColors() || (htmlCharts && m_ct.getPaletteName() == null)) {
			// Get current chart colors
			List<String[]> colors = m_ct.getCurrentColors();
			// Palette for main colors
			t.append("<table class=\"workform\">");
			for (int i = 0; colors != null && i < colors.size(); i++) {
				String ccId = "cc_" + i;
				String[] color = colors.get(i);
				// Colors are laid out two per row: an even index opens a row and an odd index
				// closes it. For example, three colors give rows [0,1] and [2], and the last row
				// is closed after the loop.
				if (i % 2 == 0) t.append("<tr>");
				t.append("<td class=\"workfieldname\"><div class=\"workfieldname\">" + Tool.toHTML(color[0]) + "</div></td>");
				t.append("<td class=\"workfield\"><div class=\"workfield\">");
				// The hidden input rgb<i> carries the color posted back. The color branch of
				// display maps it by the same index, so the color order must not change between
				// render and post.
				t.append("<input id=\"" + ccId + "\" type=\"hidden\" name=\"rgb" + i + "\" value=\"" + Tool.toHTML(color[1]) + "\">");
				t.append("</div></td>");
				t.append("<td width=\"30\" id=\"" + ccId + "_color\" bgcolor=\"" + Tool.toHTML(color[1]) + "\">&nbsp;</td>");
				t.append("<td class=\"worktool\">");
				t.append("<input id=\"" + ccId + "_btn\" type=\"button\" class=\"button\" value=\" ? \"");
				// Opens the color picker popup that display adds to the form and points it at this
				// color's hidden input.
				t.append(" onclick=\"Lanvono.ColorPicker.open('" + HTMLTool.getFormPopupId(m_ctx.formName, "stcpopup") + "', '" + ccId + "')\"/>");
				t.append("</td>");
				if (i % 2 == 1) t.append("</tr>");
			}

			// Close the last row when it holds a single color
			if (colors != null && colors.size() % 2 == 1) t.append("</tr>");
			t.append("</table>");
		}

		t.append(getSubmit("color"));
		return t.toString();
	}

	/**
	 * Get export tab
	 * @return Tab content
	 */
	public String getExportTab() {
		// The radio values XLS, CSV, XML and JSON are the media names that export matches,
		// ignoring case. CSV also sends a one-character separator in zsep, with ";" as the
		// default.
		StringBuilder t = new StringBuilder();
		t.append("<table>");
		t.append("<tr><td class=\"area\">");
		t.append("<div>" + m_html.T("EXPORT_MEDIA"));
		t.append("<br/><input type=\"radio\" name=\"zexport\" value=\"XLS\" checked=\"checked\"/>&nbsp;" + m_html.T("EXPORT_XLS"));
		t.append("<br/><input type=\"radio\" name=\"zexport\" value=\"CSV\"/>&nbsp;" + m_html.T("EXPORT_CSV") + "&nbsp;<input type=\"text\" maxlength=\"1\" size=\"1\" name=\"zsep\" value=\";\">");
		// XML and JSON exports are offered only to users holding the admin group responsibility.
		if (m_object.getGrant().hasResponsibility(Globals.getAdminGroup())) {
			t.append("<br/><input type=\"radio\" name=\"zexport\" value=\"XML\"/>&nbsp;" + m_html.T("EXPORT_XML"));
			t.append("<br/><input type=\"radio\" name=\"zexport\" value=\"JSON\"/>&nbsp;" + m_html.T("EXPORT_JSON"));
		}
		t.append("</div></td></tr>");
		t.append("</table>");
		t.append(this.getSubmit("export"));
		return t.toString();
	}

	/**
	 * Get option tab
	 * @return Tab content
	 */
	private String getOptionTab() {
		StringBuilder t = new StringBuilder();
		// Text mode hides the subtotal checkbox and the subtotal color row, because the text
		// method renders no numeric totals.
		boolean bText = m_ct.getMethod() == Crosstab.METHOD_TEXT;
		t.append("<table class=\"workform\">");
		String c = m_ct.getCaption();
		t.append("<tr><td class=\"workfieldname\"><div class=\"workfieldname\">" + m_html.T("CAPTION") + " ?</div></td>");
		t.append("<td class=\"workfield\"><div class=\"workfield\">");
		t.append("<select name=\"zcaption\">");
		t.append("<option value=\"\">").append(m_html.T("NONE")).append("</option>");
		t.append("<option value=\"right\"" + ("right".equals(c) ? " selected" : "") + ">")
				.append(m_html.T("ALIGN_VERTICAL_RIGHT")).append("</option>");
		t.append("<option value=\"left\"" + ("left".equals(c) ? " selected" : "") + ">")
				.append(m_html.T("ALIGN_VERTICAL_LEFT")).append("</option>");
		t.append("<option value=\"top\"" + ("top".equals(c) ? " selected" : "") + ">")
				.append(m_html.T("ALIGN_HORIZONTAL_TOP")).append("</option>");
		t.append("<option value=\"bottom\"" + ("bottom".equals(c) ? " selected" : "") + ">")
				.append(m_html.T("ALIGN_HORIZONTAL_BOTTOM")).append("</option>");
		t.append("</select>");
		t.append("</div></td></tr>");

		// The subtotal checkbox appears only with more than one line axis, which matches the
		// condition makeTable uses to show subtotals.
		if (m_linesAxis.size() > 1 && !bText) {
			t.append("<tr><td class=\"workfieldname\"><div class=\"workfieldname\">" + m_html.T("SUBTOTAL") + " ?</div></td>");
			t.append("<td class=\"workfield\"><div class=\"workfield\">");
			t.append("<input type=\"checkbox\" value=\"yes\" name=\"zstotal\"" + (m_ct.isSubtotalVisible() ? " checked=\"checked\"" : "") + "/>");
			t.append("</div></td></tr>");
		}

		if (!bText) {
			// S/Total color
			t.append("<tr><td class=\"workfieldname\"><div class=\"workfieldname\">" + m_html.T("COLOR") + "</div></td>");
			t.append("<td class=\"workfield\"><div class=\"workfield\">");
			String ccId = "stc_" + m_ct.getName();
			// The field is read-only; it changes only through the color picker button next to it,
			// which targets this input by its id.
			t.append("<input id=\"" + ccId + "\" class=\"readonly\" readonly name=\"zstcolor\" size=\"7\" value=\"" + m_ct.getSubtotalColor(0) + "\">");
			t.append("&nbsp;<input id=\"" + ccId + "_btn\" type=\"button\" class=\"button\" value=\"  ?  \" style=\"background-color:" + m_ct.getSubtotalColor(0) + ";\" onclick=\"Lanvono.ColorPicker.open('" + HTMLTool.getFormPopupId(m_ctx.formName, "stcpopup") + "', '" + ccId + "')\"/>");
			t.append("</div></td></tr>");
		}

		t.append("</table>");

		// The options table becomes the top-left cell of the axis layout, followed by a submit
		// posting action=option.
		return getAxisDefinition(t.toString()) + getSubmit("option");
	}

	/**
	 * Get axis definition
	 * @param options Options HTML
	 * @return Definition HTML
	 */
	private String getAxisDefinition(String options) {
		StringBuilder t = new StringBuilder();

		if (options == null)
			options = "&nbsp;";
		// The axes are laid out as a two-by-two grid: options top left, column axes top right,
		// line axes bottom left and value axes bottom right. They are read from the same lists
		// that the option branch of display edits.
		t.append("<table class=\"ct definition\"><tr><td class=\"ctdock\">").append(options).append("</td>");

		t.append("<td class=\"ctdock ctdockcolumn\">");
		List<Axis> cs = m_ct.getColumnAxis(true);
		for (int i = 0; i < cs.size(); i++) {
			Axis axis = cs.get(i);
			axisDefinition(axis, t);
		}
		t.append("</td>");

		t.append("</tr><tr>");

		t.append("<td class=\"ctdock ctdockline\">");
		List<Axis> ls = m_ct.getLineAxis(true);
		for (int i = 0; i < ls.size(); i++) {
			Axis axis = ls.get(i);
			axisDefinition(axis, t);
		}
		t.append("</td>");
		t.append("<td class=\"ctdock ctdockvalue\">");
		List<Axis> vs = m_ct.getValueAxis(true);
		for (int i = 0; i < vs.size(); i++) {
			Axis axis = vs.get(i);
			axisDefinition(axis, t);
		}
		t.append("</td>");

		t.append("</tr>");
		t.append("</table>");
		// Loads the crosstab script with credentials and then starts drag and drop, which works on
		// the rendered axis divs and their data-dock lists.
		String js = "$.ajax({url: '" + HTMLPage.getRoot()
				+ "/scripts/crosstab.js',xhrFields: { withCredentials: true },dataType:'script'})"
				+ ".done(function() {new Lanvono.CrosstabDragDrop();});";
		t.append(HTMLTool.jsBlock(js));

		return t.toString();
	}

	/**
	 * Axis definition
	 * @param axis Axis
	 * @param html HTML
	 */
	private void axisDefinition(Axis axis, StringBuilder html) {
		// Each axis is rendered as a div whose data-dock attribute lists the docks it may move to.
		// In text mode it is "CLV". Otherwise a column or line axis gets "CL", and a value axis
		// with a formula or a numeric field gets "V".
		char type = axis.m_type;
		char method = axis.m_method;
		ObjectField f = axis.m_field;
		StringBuilder t = new StringBuilder();
		t.append("<div>");
		t.append(Tool.toHTML(axis.m_display));
		t.append("</div>");
		String dock = "";
			t.append("<div class=\"ctaxispos\">");
			t.append("<select name=\"axis_" + axis.m_fullInput + "\">");
			// The hidden option's value is "-" followed by the axis's current type, which display
			// parses back into the hidden flag and the unchanged type.
			t.append("<option value=\"-" + type + "\"" + (axis.m_hidden ? " selected=\"selected\"" : "") + ">("
					+ m_html.T("HIDDEN") + ")</option>");
			if (m_ct.getMethod() == Crosstab.METHOD_TEXT || type == Axis.AXIS_COLUMN || type == Axis.AXIS_LINE) {
				t.append("<option value=\"C\"" + (!axis.m_hidden && type == Axis.AXIS_COLUMN ? " selected" : "") + ">"
						+ m_html.T("COLUMN") + "</option>");
				t.append("<option value=\"L\"" + (!axis.m_hidden && type == Axis.AXIS_LINE ? " selected" : "") + ">"
						+ m_html.T("LINE") + "</option>");
				dock += "CL";
			}
			if (m_ct.getMethod() == Crosstab.METHOD_TEXT
					|| (type == Axis.AXIS_VALUE
							&& (!Tool.isEmpty(axis.m_formula)
									|| (f != null
											&& (f.getType() == ObjectField.TYPE_FLOAT || f.getType() == ObjectField.TYPE_INT
													|| f.getType() == ObjectField.TYPE_BIGDECIMAL))))) {
				t.append("<option value=\"V\"" + (!axis.m_hidden && type == Axis.AXIS_VALUE ? " selected" : "") + ">" + m_html.T("VALUE") + "</option>");
				dock += "V";
			}
			t.append("</select>&nbsp;");
			// The order is editable only for visible axes. A hidden axis reposts its order in a
			// hidden input, so the value survives the submit.
			if (!axis.m_hidden)
				t.append("<input name=\"axisorder_" + axis.m_fullInput + "\" type=\"text\" class=\"numeric\" size=\"3\" value=\"" + axis.m_order + "\"/>&nbsp;");
			else
				t.append("<input name=\"axisorder_" + axis.m_fullInput + "\" type=\"hidden\" value=\"" + axis.m_order + "\"/>");
			// A method select appears only for value axes outside text mode. Codes starting with T
			// or F from the CTB_FUNCTION list are left out.
			if (type == Axis.AXIS_VALUE && m_ct.getMethod() != Crosstab.METHOD_TEXT) {
				if (!axis.m_hidden && axis.m_method != Crosstab.METHOD_FORMULA) {
					ListOfValues fn = m_object.getGrant().getListOfValues("CTB_FUNCTION");
					List<String> code = fn.getCodes("CTB_FUNCTION");
					List<String> label = fn.getValues("CTB_FUNCTION");

					t.append("<select name=\"axismethod_" + axis.m_fullInput + "\">");
					for (int i = 0; i < code.size(); i++) {
						String m = code.get(i);
						if (m.charAt(0) != 'T' && m.charAt(0) != 'F')
							t.append("<option value=\"" + code.get(i) + "\"" + (method == m.charAt(0) ? " selected" : "")
									+ ">" + m_html.T(label.get(i)) + "</option>");
					}
					t.append("</select>");
				} else {
					// Hidden or formula axes repost their current method, so the first-character
					// parse in display keeps the same value.
					t.append("<input type=\"hidden\" name=\"axismethod_" + axis.m_fullInput + "\" value=\"" + axis.m_method
							+ "\"/>");
				}
			}
			t.append("</div>");
			html.append("<div class=\"ctaxis\" data-dock=\"" + dock + "\">").append(t).append("</div>");
	}

	/**
	 * Get filter tab
	 * @return Tab content
	 */
	private String getFilterTab() {
		// Renders one search row per field, prefilled with its current filter. The inputs are
		// named after the field inputs, so the filter branch of display can reload them with an
		// empty prefix.
		List<String> refSelector = new ArrayList<String>();
		StringBuilder t = new StringBuilder();
		t.append("<table class=\"worksearch\">");
		for (int i = 0; i < m_object.getFields().size(); i++) {
			ObjectField f = m_object.getField(i);
			t.append(ObjectSearch.buildTrField(m_object, f, f.getFilterSearch(), f.getInput(), m_ctx, m_html, null, null,
					refSelector, null, true, false));
		}
		t.append("</table>");
		t.append(getSubmit("filter"));
		return t.toString();
	}

	/**
	 * Get submit
	 * @param action Action name
	 * @return Tab submit
	 */
	private String getSubmit(String action) {
		// The button's onclick writes the action name into the hidden action field of this
		// crosstab's form and lets the submit proceed. The label is SAVE for the save action and
		// OK for every other action.
		StringBuilder t = new StringBuilder();
		String label = "save".equals(action) ? m_html.getGrant().T("SAVE") : m_html.getGrant().T("OK");
		t.append("<table><tr>");
		t.append("<td class=\"worksubmit\">");
		t.append("<input type=\"submit\" class=\"buttonaction\" value=\"  " + label
				+ "  \"onclick=\"getField('action','" + m_ctx.formName + "').value='" + action + "'; return true;\">");
		t.append("</td></tr></table>");
		return t.toString();
	}

	/**
	 * Get graphic zone
	 * @return Graphic HTML
	 */
	private String getGraphicZone() {
		// The HTML_CHARTS flag, false by default, selects a client-side chart; otherwise a
		// server-generated image is used.
		if (m_object.getGrant().getFlagParameter("HTML_CHARTS", false))
			return getHTMLChart();
		else
			return this.getImageURL();
	}

	/**
	 * Get HTML chart
	 * @return HTML chart
	 */
	public String getHTMLChart() {
		String graph = "";

		String l = m_ctx.params.getParameter("line");
		// The optional line parameter picks one line index for the unsplit chart; -1 is passed
		// when it is absent.
		int ll = (l == null) ? -1 : Integer.parseInt(l);

		Graphic chart = m_ct.getGraphic();

		// A split chart draws one chart per line value, two per row, or one per row when the width
		// is 800 or more. The tr flag tracks an open row. For example, three lines at width 650
		// give rows [0,1] and [2], and a filler cell closes the second row.
		if (chart.isGraphicSplitted()) {
			graph += "<table>";
			boolean tr = false;
			for (int i = 0; i < m_ct.getLineValues().size(); i++) {
				if (chart.getWidth() >= 800 || i % 2 == 0) {
					graph += "<tr>";
					tr = true;
				}
				graph += "<td class=\"area\">";
				String data = m_ct.toChartData(chart.getGraphicType(), i, m_ct.getLineValues().get(i));

				graph += HTMLTool.htmlChart("ctb_" + m_ct.getName() + "_plot" + i, data, chart.getWidth(), chart.getHeight());
				graph += "</td>";
				if (m_ct.getGraphic().getWidth() >= 800 || i % 2 == 1) {
					tr = false;
					graph += "</tr>";
				}
			}
			if (tr)
				graph += "<td>&nbsp;</td></tr>";
			graph += "</table>";
		} else {
			// Without splitting, a single chart covers every line, or only line ll when one was
			// requested.
			String data = m_ct.toChartData(chart.getGraphicType(), ll, null);
			graph += HTMLTool.htmlChart("ctb_" + m_ct.getName() + "_plot0", data, chart.getWidth(), chart.getHeight());
		}

		return graph;
	}

	/**
	 * Get image URL
	 * @return Image URL
	 */
	public String getImageURL() {
		// The graphic definition is regenerated first, so the image URL, which names the crosstab,
		// is drawn from current axes and series.
		generateGraphic(m_ct);
		String url = HTMLTool.getChartURL(m_object.getName(), m_object.getInstanceName(), "crosstab=" + m_ct.getName());
		return "<img src=\"" + Tool.toJS(url) + "\"/>";
	}

	/**
	 * Make caption
	 * @return Caption HTML
	 */
	public String makeCaption() {
		StringBuilder t = new StringBuilder();
		// The caption value, such as left or top, is added as a CSS class and drives the caption's
		// placement.
		t.append("<div class=\"ctcaption " + Tool.toHTML(m_ct.getCaption()) + "\">");

		// Columns
		if (!m_columnsAxis.isEmpty()) {
			t.append("<div>").append(Tool.toHTML(m_html.T("COLUMN")));
			t.append("<ul>");
			for (int i = 0; i < m_columnsAxis.size(); i++) {
				Axis x = m_columnsAxis.get(i);
				t.append("<li>").append(Tool.toHTML(x.m_display)).append("</li>");
			}
			t.append("</ul></div>");
		}
		// Lines
		if (!m_linesAxis.isEmpty()) {
			t.append("<div>").append(Tool.toHTML(m_html.T("LINE")));
			t.append("<ul>");
			for (int i = 0; i < m_linesAxis.size(); i++) {
				Axis x = m_linesAxis.get(i);
				t.append("<li>").append(Tool.toHTML(x.m_display)).append("</li>");
			}
			t.append("</ul></div>");
		}
		// Values
		if (!m_valuesAxis.isEmpty()) {
			ListOfValues fn = m_object.getGrant().getListOfValues("CTB_FUNCTION");
			t.append("<div>").append(Tool.toHTML(m_html.T("VALUE")));
			t.append("<ul>");
			for (int i = 0; i < m_valuesAxis.size(); i++) {
				Axis x = m_valuesAxis.get(i);
				// Outside text mode each value is shown as the method's label from the
				// CTB_FUNCTION list wrapped around the axis display. For example, label L and
				// display D give "L(D)".
				String f = (x.m_method != Crosstab.METHOD_TEXT) ? fn.getValue("CTB_FUNCTION", String.valueOf(x.m_method)) + "(" + x.m_display + ")"
						: x.m_display;
				t.append("<li>").append(Tool.toHTML(f)).append("</li>");
			}
			t.append("</ul></div>");
		}
		t.append("</div>");
		return t.toString();
	}

	/** Crosstab string representation */
	private String table = null;

	/**
	 * Make table
	 * @param columns Columns
	 * @param lines Lines
	 * @param labels Labels
	 * @param val Values
	 * @param editable Editable flag
	 * @return Table HTML
	 */
	public String makeTable(List<String> columns, List<String> lines, Map<String, String> labels, List<Object>[][] val, boolean editable) {
		// Builds the header rows from the column labels, then the body by recursing over the line
		// tree built from the line keys and cell values.
		char method = m_ct.getMethod();
		boolean bText = method == Crosstab.METHOD_TEXT;

		StringBuilder t = new StringBuilder();
		t.append("<table class=\"ct\">");
		int nl = m_linesAxis.size(); // number lines dim
		int nc = m_columnsAxis.size(); // number columns dim
		int nv = m_valuesAxis.size(); // number values
		boolean subtotal = nl > 1 && m_ct.isSubtotalVisible();
		// The print link requests action=print. The define link is added only for users with
		// access to the Crosstab object and opens its form in the _work target.
		String actions = "&nbsp;" + m_html.link(m_ctx.formName, "print",
				"<img class=\"icon\" src=\"" + HTMLTool.getIconURL(m_object.getGrant(), "printer") + "\" title=\""
						+ m_html.T("PRINT") + "\"/>",
				null,
				HTTPTool.append(HTMLTool.getCrosstabURL(m_object.getName(), m_object.getInstanceName(), m_ct.getName()),
						"action=print"),
				m_ctx.parent != null, null, m_ctx.tab++) + "&nbsp;";
		if (m_html.getGrant().accessObject("Crosstab"))
			actions += m_html.link(m_ctx.formName, "define",
					"<img class=\"icon\" src=\"" + HTMLTool.getIconURL(m_object.getGrant(), "define") + "\" title=\""
							+ Tool.toHTML(m_html.T("DEFINE")) + "\"/>",
					"_work", HTMLTool.getFormURL("Crosstab", null, m_ct.getId(), "nav=add"), m_ctx.parent != null, null,
					m_ctx.tab++);

		// Make header (with dimensions)
		t.append("<tr>");
		// The top-left cell spans one column per line dimension, plus one more when there are two
		// or more value axes for the value-name column. It spans one row per column dimension,
		// with a minimum of one in each direction.
		if (nv < 2)
			t.append("<td colspan=\"" + (nl > 0 ? nl : 1) + "\" rowspan=\"" + (nc > 0 ? nc : 1) + "\">" + actions
					+ "</td>");
		else
			t.append("<td colspan=\"" + (nl + 1) + "\" rowspan=\"" + (nc > 0 ? nc : 1) + "\">" + actions + "</td>");

		// Columns
		for (int c = 0; c < nc; c++) {
			String cur = null;
			int colspan = 0;

			for (int i = 0; i < columns.size(); i++) {
				// Same current group
				String label = m_ct.getColumnLabel(columns.get(i), null);
				String[] lbl = label.split("~");
				// A label with fewer parts than there are dimensions yields an empty label at the
				// deeper levels.
				String lb = c < lbl.length ? lbl[c] : "";
				
				if (cur == null) {
					cur = lb;
				}
				if (lb.equals(cur)) {
					colspan++;
				} else {
					// Display
					t.append("<td class=\"ctcol\" colspan=\"" + colspan + "\"><div class=\"ctcol"
						+ ((!bText && c >= nc - 1) ? " vertical" : "") + "\">");
					t.append(Tool.toHTML(cur));
					t.append("</div></td>");
					// new group
					cur = lb;
					colspan = 1;
				}
			}
			// Last display
			t.append("<td class=\"ctcol\" colspan=\"" + colspan + "\"><div class=\"ctcol"
					+ ((!bText && c >= nc - 1) ? " vertical" : "") + "\">");
			t.append(Tool.toHTML(cur));
			t.append("</div></td>");
			t.append((c < nc - 1) ? "</tr><tr>" : "</tr>");
		}

		// Subtotal rows are shown only with more than one line dimension, subtotals switched on,
		// and at least one line value.
		boolean bSubTotal = subtotal && !lines.isEmpty() && !m_linesAxis.isEmpty();

		// Tree
		NodeLine root = m_ct.buildLineTree(m_object.getGrant(), lines, labels, val, bText);

		// Recursive
		t.append(toTableRows(root, columns, val, bText, editable, bSubTotal, -1));
		t.append("</table>");
		table = t.toString();

		// The table field always keeps the table without the save button, which is added only to
		// the editable result returned here.
		if (!editable)
			return table;

		// Add submit
		t.append(getSubmit("save"));
		return t.toString();
	}

	/**
	 * Transform line node to table row
	 * @param n Node
	 * @param columns	Columns
	 * @param val Values
	 * @param bText Text flag
	 * @param editable Editable flag
	 * @param subTotal SubTotal flag
	 * @param level Level
	 * @return Table rows
	 */
	private String toTableRows(NodeLine n, List<String> columns, List<Object>[][] val, boolean bText, boolean editable, boolean subTotal, int level) {
		int nValues = m_valuesAxis.size();
		// Each value axis gets its own row within a line, so one builder is kept per value axis.
		// They are joined into the first builder once the node is rendered, and the row-head cells
		// span all of them through rowspan.
		StringBuilder[] tr = new StringBuilder[nValues > 0 ? nValues : 1];

		for (int k = 0; k < tr.length; k++)
			tr[k] = new StringBuilder();

		boolean isEmpty = n.values == null || n.values.length == 0;
		// A row is shown when subtotals are on, for a real line node with an index and path, or
		// for the root as the grand total. Without subtotals, intermediate nodes add only their
		// children's rows.
		boolean showLine = subTotal || (n.index >= 0 && n.path != null || n.parent == null); // only node with path defined or root

		if (!isEmpty && showLine) {
			Grant g = m_html.getGrant();
			for (int k = 0; k < tr.length; k++)
				tr[k].append("<tr>");

			// Row head
			String[] line = n.path != null ? n.path.split("~") : new String[] { g.T("TOTAL") };
			String rowspan = nValues > 1 ? " rowspan=\"" + nValues + "\"" : "";
			// The background depends on depth: level + 1, so the root at level -1 uses color 0.
			String bg = " style=\"background-color:" + m_ct.getSubtotalColor(level + 1) + ";\""; // For all cases

			int size = m_linesAxis.size();
			for (int i = 0; i < size; i++) {
				if (!subTotal) {
					// No subtotal
					String cls = i < line.length ? "class=\"ctrow\"" : "class=\"ctrow3\"";
					tr[0].append("<td " + rowspan + cls + bg + "><div " + cls + ">");
					tr[0].append(i < line.length ? Tool.toHTML(line[i]) : "&nbsp;");
					tr[0].append("</div></td>");
				} else {
					// With subtotals, dimensions above the node's level get empty cells colored by
					// depth. The label cell then spans the rest and stops. For example, with 3
					// dimensions, a node at level 1 with path "A~B" gives one empty cell, then "B"
					// with colspan 3-2+1=2.
					if (i >= level) {
						// Total
						String cls = "class=\"ctrow\"";
						tr[0].append("<td " + rowspan + cls + bg + " colspan=\"" + (size - line.length + 1) + "\"><div "
								+ cls + ">");
						tr[0].append(i < line.length ? Tool.toHTML(line[i]) : "&nbsp;");
						tr[0].append("</div></td>");
						break;
					}
					// Subtotal
					String bg2 = " style=\"background-color:" + m_ct.getSubtotalColor(i + 1) + ";\"";
					tr[0].append("<td class=\"ctrow2\"" + rowspan + bg2 + ">&nbsp;</td>");
				}
			}

			for (int k = 0; k < tr.length; k++) {
				Axis a = Crosstab.getAxis(m_valuesAxis, k);
				// A value-name cell is added when there are several value axes or no line axes.
				if (nValues > 1 || m_linesAxis.isEmpty()) {
					tr[k].append("<td class=\"ctrow\"" + bg + "><div class=\"ctrow\">");
					tr[k].append(a == null ? "" : a.m_display);
					tr[k].append("</div></td>");
				}
				// Column (data cell)
				for (int j = 0; j < columns.size(); j++) {
					if (bText) {
						// Text
						String value = (k < n.values[j].size() ? String.valueOf(n.values[j].get(k)) : "");
						tr[k].append("<td class=\"ctcelltext\"><div class=\"ctcelltext\">");

						if (value.length() == 0) {
							tr[k].append("&nbsp;");
						} else if (a.m_field != null && editable) {
							// Editable
							String coord = "i" + n.index + "j" + j + "k" + k;
							ObjectField f = a.m_field;
							tr[k].append(ObjectFormTemplate.displayField(m_object, f, coord, value, m_ctx, m_html,
									f.isUpdatable(), null, null));
						} else {
							tr[k].append(value.length() > 0 ? Tool.toHTML(value) : "&nbsp;");
						}

						tr[k].append("</div></td>");
					} else {
						// Numeric
						BigDecimal d = k < n.values[j].size() ? (BigDecimal) n.values[j].get(k)
								: new BigDecimal(0);

						String style = m_object.getStyle(a == null ? null : a.m_field, d.doubleValue());
						if (style == null) style = "ctcellnum"; // only by default, for classic cross-tabulation
						// Precision is 0 when there are no value axes. Otherwise it is the axis
						// precision, or the crosstab precision when no axis exists at index k.
						String s = Tool.toFormattedFloat(d, 50, nValues == 0 ? 0 : a != null ? a.m_precision : m_ct.getPrecision(),
								g.getLang());
						s = s.length() == 0 ? "&nbsp;" : Tool.toHTML(s);

						// Total horizontal
						String cls = (j == (columns.size() - 1)) || n.index < 0 ? "class=\"ctcelltotal\" " + bg
								: "class=\"" + style + "\"";
						tr[k].append("<td " + cls + "><div " + cls + ">").append(s).append("</div></td>");
					}
				}
				tr[k].append("</tr>");
			}

			// The value rows are appended under the first row so that this node's block is
			// contiguous.
			for (int k = 1; k < tr.length; k++) {
				tr[0].append(tr[k]);
				tr[k] = null;
			}
		}

		// The level grows even when this node's row was skipped, so it follows the tree depth
		// rather than the number of rows shown.
		level++;

		// Children
		for (int i = 0; n.children != null && i < n.children.size(); i++)
			tr[0].append(toTableRows(n.children.get(i), columns, val, bText, editable, subTotal, level));

		return tr[0].toString();
	}

	/**
	 * Save values
	 * @param val Cell values
	 * @return errors
	 */
	@SuppressWarnings("unchecked")
	public List<String> save(List<Object>[][] val) {
		List<String> err = new ArrayList<String>();

		// Writes go through the object named "ctb_" plus this object's name, not through the
		// displayed object.
		ObjectDB obj = m_html.getGrant().getObject("ctb_" + m_object.getName(), m_object.getName());

		// Check access
		if (!obj.getGrant().accessUpdate(obj.getName()) || !m_ct.isEditable()) {
			err.add("ACCESS_DENIED");
			return err;
		}

		// For each cell
		List<String> c = m_ct.getColumnValues();
		List<String> l = m_ct.getLineValues();
		for (int i = 0; i < l.size(); i++) {
			// Line values
			String[] line = l.get(i).split("~");
			for (int j = 0; j < c.size(); j++) {
				// Check each cell : if modified
				String[] v = cellHasChanged(obj, i, j, val[i][j]);
				if (v != null) {
					// Compute coordinates
					String[] col = c.get(j).split("~");

					// Reset filters
					obj.resetFilters();

					// For each column
					for (int k = 0; k < m_columnsAxis.size(); k++) {
						ObjectField fx = Crosstab.getField(obj, m_columnsAxis, k);

						String vx = col[k];
						// For enum fields, only the text before '(' is kept. For example,
						// "A(label)" gives "A".
						if (fx.getType() == ObjectField.TYPE_ENUM)
							vx = col[k].substring(0, col[k].indexOf('('));
						fx.setFilter(vx);
						fx.setValue(vx);
					}

					// For each line
					for (int k = 0; k < m_linesAxis.size(); k++) {
						ObjectField fy = Crosstab.getField(obj, m_linesAxis, k);
						String vy = line[k];
						if (fy.getType() == ObjectField.TYPE_ENUM)
							vy = line[k].substring(0, line[k].indexOf('('));
						fy.setFilter(vy);
						fy.setValue(vy);
					}

					// Select the row to update
					List<String[]> r = obj.search(false);
					if (r.size() == 1) {
						// One row to update
						// Select
						String row_id = r.get(0)[0];
						if (obj.select(row_id)) {
							// For each values
							for (int k = 0; k < m_valuesAxis.size(); k++) {
								// Set value
								ObjectField f = Crosstab.getField(obj, m_valuesAxis, k);
								f.setValue(v[k]);
							}
							saveCell(obj, err);
						}
					} else if (r.isEmpty()) {
						// If not rows, create a new
						// For each field
						for (int k = 1; k < obj.getFields().size(); k++) {
							ObjectField f = obj.getField(k);

							// If empty and no reference
							if (!f.isReferenced() && f.isEmpty())
								f.setValue(obj.getFieldDefaultValue(f));
						}
						// For each values
						for (int k = 0; k < m_valuesAxis.size(); k++) {
							ObjectField f = Crosstab.getField(obj, m_valuesAxis, k);
							f.setValue(v[k]);
						}
						// Save
						obj.setRowId(ObjectField.DEFAULT_ROW_ID);
						saveCell(obj, err);
					} else {// > 1
						// Too many rows to update
						err.add("TOO_MANY_ROWS");
					}
				}
			}
		}
		return err;
	}

	/**
	 * Has cell changed ?
	 * @param obj Alter view
	 * @param i Line index
	 * @param j Column index
	 * @param val Value
	 * @return Array string of values if has changed, else null
	 */
	private String[] cellHasChanged(ObjectDB obj, int i, int j, List<Object> val) {
		boolean hasChanged = false;
		// Each value is read from the input named by its line, column and value index, then
		// converted from display format using the user's date format and language.
		String[] v = new String[m_valuesAxis.size()];
		for (int k = 0; k < m_valuesAxis.size(); k++) {
			String coord = "i" + i + "j" + j + "k" + k;
			v[k] = m_ctx.params.getParameter(coord);
			boolean posted = v[k] != null;
			ObjectField f = Crosstab.getField(obj, m_valuesAxis, k);
			if (v[k] == null) {
				v[k] = "";
			} else {
				v[k] = Tool.convertGuiToService(f, v[k], obj.getGrant().getDateFormat(),
						obj.getGrant().getLang());
			}
			// A value that is not posted (no input rendered for it) leaves the cell as it is. A
			// posted value marks the cell when it differs from the stored entry at k, and a
			// non-empty one always does, even when it equals the stored one.
			if (posted && k < val.size() && !v[k].equals(val.get(k))) {
				hasChanged = true;
			} else if (v[k].length() > 0) {
				hasChanged = true;
			}
		}
		if (hasChanged)
			return v;
		return null;
	}

	/**
	 * Save cell
	 * @param obj Object
	 * @param err Errors
	 */
	private void saveCell(ObjectDB obj, List<String> err) {
		// Validation errors are translated by their code, followed by any additional message, and
		// the save is skipped entirely when any exist.
		List<String> error = Message.getErrors(obj.validate());
		if (error != null && !error.isEmpty()) {
			// Validation errors
			for (int k = 0; k < error.size(); k++) {
				String msg = error.get(k);
				if (msg.length() > 0) {
					String code = Message.getCode(msg);
					String lib = Message.getAdditionalMessage(obj, msg);
					err.add(m_html.T(code) + (lib != null ? ": " + lib : ""));
				}
			}
			return;
		}

		// Save
		String ret = obj.save();
		// The returned string counts as an error only when it is non-empty and Message.isError
		// accepts it.
		if (ret != null && ret.length() > 0 && Message.isError(ret)) {
			String code = Message.getCode(ret);
			String lib = Message.getAdditionalMessage(obj, ret);
			err.add(m_html.T(code) + (lib != null ? ": " + lib : ""));
		}
	}

	/**
	 * Export
	 * @param obj Object
	 * @param ctb Cross-tabulation
	 * @param media Media
	 * @param request HTTP request
	 * @param response HTTP response
	 * @throws Exception
	 * @return Export
	 */
	public String export(ObjectDB obj, String ctb, String media, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Resetting response 
		ServletTool.reset(response, false);

		// Set HTTP headers
		ServletTool.setHTTPCacheHeaders(request, response, 0);
		// The response is reset and cache headers set with 0, then the MIME type is chosen from
		// the media and the crosstab name.
		ServletTool.setHTTPExportMimeType(response, media, ctb);

		Crosstab c = obj.getCrosstab(ctb);

		if ("XLS".equalsIgnoreCase(media)) {
			// The XLS export is built from the table HTML cached by the latest display, with the
			// caption prepended only in html Excel mode.
			String t = table;
			if (m_ct.getCaption() != null) {
				String excelMode=obj.getGrant().getParameter("EXCEL_MODE", "binary");
				if("html".equalsIgnoreCase(excelMode)) {
					t = makeCaption() + t;					
				}
			}
			byte[] b = c.toExcel(obj.getGrant(), t, obj.getGrant().getParameter("EXCEL_MODE", "binary"));

			// The XLS bytes are written here directly and "binary" is returned. The other media
			// return text, and an unknown media gives null.
			response.setContentLength(b.length);
			response.getOutputStream().write(b);

			return "binary";
		} else if ("CSV".equalsIgnoreCase(media)) {
			// The CSV separator comes from the zsep input of the export tab.
			return c.toCSV(ServletTool.getParamValue(request, "zsep"), obj.getGrant());
		} else if ("JSON".equalsIgnoreCase(media)) {
			return c.toJSONCubes();
		} else if ("XML".equalsIgnoreCase(media)) {
			return c.toXML();
		}

		return null;
	}

	/**
	 * Write PDF document on output stream
	 * @param path PDf document path in the filesystem
	 * @param request HTTP servlet request
	 * @param response HTTP servlet response
	 */
	public void displayPDF(String path, HttpServletRequest request, HttpServletResponse response) {
		File file = new File(path);
		// Nothing is written when the file does not exist.
		if (file.exists()) {
			try (FileInputStream input = new FileInputStream(file)) {
				try (ServletOutputStream out = response.getOutputStream()) {
					String name = file.getName();
					// Resetting response 
					ServletTool.reset(response, false);
					// Set HTTP headers
					ServletTool.setHTTPHeaders(request, response, "application/pdf", 0);
					response.setHeader("Content-Disposition", "inline; filename=\"" + name + "\"");
					response.setContentLength((int) file.length());
					// The file is streamed in 4096-byte chunks, and the bytes are counted so the
					// download log records the size sent.
					byte[] data = new byte[4096];
					int size = 0, len = 0;
					while ((len = input.read(data)) != -1) {
						out.write(data, 0, len);
						size += len;
					}
					out.flush();

					// Log document download
					AppLog.logDocumentDownload(m_html.getGrant(), path, size);
				}
			} catch (Exception e) {
				// Read and write failures are logged under the page's grant rather than thrown.
				AppLog.log("ECORED0001", getClass(), "displayPDF", new String[] { "Write stream error" }, e, m_html.getGrant());
			}
		}
	}

	/**
	 * Generate the graphic definition
	 * @param ct Cross-tabulation
	 * @return Chart
	 */
	@SuppressWarnings("unchecked")
	public static Graphic generateGraphic(Crosstab ct) {
		// Returns null when the crosstab has no chart. Otherwise the chart's X and Y axes are
		// cleared and rebuilt: one X axis per column dimension, and one Y axis per charted value
		// axis with one series per line value. Clearing first keeps repeated calls from piling up
		// axes.
		Graphic g = ct.getGraphic();
		if (g == null) return null;

		g.getX().clear();
		g.getY().clear();

		List<Axis> columnsAxis = ct.getColumnAxis(false);
		List<Axis> valuesAxis = ct.getValueAxis(false);

		List<Axis> ay = null;
		Axis a = null;

		for (int i = 0; i < columnsAxis.size(); i++) {
			ObjectField f = Crosstab.getField(ct.getObject(), columnsAxis, i);
			g.addAxis("x_" + f.getName(), 'X', ' ', ' ', f.getDisplay(), f.getName());
		}

		Map<Integer, String> types = g.getGraphicAxisType();

		ay = valuesAxis;
		int serie = -1;
		// The loop runs once when there are no value axes, giving a single series named serie0
		// with method 'C'.
		for (int iy = 0, imax = (ay != null && !ay.isEmpty()) ? ay.size() : 1; iy < imax; iy++) {
			// Not hidden ?
			if (types != null && !types.isEmpty() && !types.containsKey(iy)) continue;

			a = (ay != null && iy < ay.size()) ? ay.get(iy) : null;

			serie++;
			// The chart-wide type, with 'C' as fallback, is the default; an entry in the
			// per-series map overrides it.
			char chartType = Graphic.convertSerieToType(g.getGraphicType(), 'C');
			if (types != null)
				chartType = Graphic.convertSerieToType(types.get(iy), chartType);

			char method = (a != null) ? a.m_method : 'C';
			ObjectField field = (a != null) ? a.m_field : null;
			String name = (field != null) ? field.getName() : "serie" + serie;
			String label = (field != null) ? field.getDisplay() : "serie" + serie;
			Graphic.Axis y = g.addAxis("y_" + name, 'Y', method, chartType, label, name);
			// Serie = line
			for (int i = 0; i < ct.getLineValues().size(); i++) {
				String key = ct.getLineValues().get(i);
				// Line labels join their parts with " / ", and the field is passed only when more
				// than one per-series type is set.
				label = ct.getLineLabel(key, " / ", (types != null && types.size() > 1) ? field : null);
				// The color is looked up by line index and label.
				String c = ct.getColor(i, label);
				y.addSerie(key, label, Tool.toColor(c), true);
			}
		}
		return g;
	}
}
