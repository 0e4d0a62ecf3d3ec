/*
 * Builds the servlet pages for exporting business object data and for importing data, and renders
 * the exports themselves. display is the entry point: it picks a list export, a single-record
 * export, the XML/adapter import form, the CSV import form or the export-choice page from whether
 * row_id, mode and action are set. Binary exports are written straight to the servlet response;
 * text exports are returned to the caller. Every export helper first applies a web context with
 * the export flag to the object, then renders rows as Excel (HTML or POI), CSV, PDF, XML, JSON,
 * YAML, ZIP or an archive with documents. Imports run through Integration and return a result log
 * or a supervisor URL. The instance methods that build pages read m_html, so init must be called
 * before them.
 */
package com.lanvono.webapp;

import com.lowagie.text.Cell;
import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.PageSize;
import com.lowagie.text.Phrase;
import com.lowagie.text.Table;
import com.lowagie.text.pdf.PdfWriter;
import com.lanvono.util.AppLog;
import com.lanvono.util.DocumentDB;
import com.lanvono.util.EnumItem;
import com.lanvono.util.FieldArea;
import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.Integration;
import com.lanvono.util.Message;
import com.lanvono.util.ObjectCore;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.PrintTemplate;
import com.lanvono.util.Tool;
import com.lanvono.util.View;
import com.lanvono.util.integration.FlowXML;
import com.lanvono.util.tools.CSVTool;
import com.lanvono.util.tools.ExcelPOITool;
import com.lanvono.util.tools.FileTool;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.util.tools.JSONTool;
import com.lanvono.util.tools.Parameters;
import com.lanvono.util.tools.ZIPTool;
import com.lanvono.webapp.tools.ServletParameters;
import com.lanvono.webapp.tools.ServletTool;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * UI servlet import/export tools for business objects
 */
public class ObjectImportExport implements Serializable {
	private static final long serialVersionUID = 1L;

	/** HTML page */
	protected HTMLPage m_html = null;

	/** Background color of header cells */
	private static final String BGCOLOR = "#AAAAFF";

	/**
	 * Stores the page whose grant, translations, navigator and open/close markup the import forms
	 * and display rely on; no other member sets m_html.
	 */
	public void init(HTMLPage html) { m_html = html; }

	/** Excel export modes */
	private static final String[][] XLS_MODES = {
		{ "binary", "Excel" },
		{ "html", "HTML" }
	};

	/** Asks for export mode */
	protected String askMode(String url, ObjectDB obj, String row_id) {
		// Builds the export-choice form that posts back to url. An empty row_id means the current
		// list is exported, otherwise the single record row_id. That choice sets the hidden action
		// and decides which modes and media are offered.
		Grant g = obj.getGrant();
		StringBuilder t = new StringBuilder();
		boolean list = Tool.isEmpty(row_id);
		String formName = "exportaskform";

		// tgl shows only the option control of the chosen medium: the CSV separator, the Excel
		// mode select or the XML checkboxes. On load it runs with csv for lists and xls for a
		// record, which matches the radio button checked by default below.
		t.append(HTMLTool.jsBlock(
				"function tgl(x) {\n"+
				"if (x=='csv') showElement('csvsep','inline'); else hideElement('csvsep');\n"+
				"if (x=='xls') showElement('xlsmode','inline'); else hideElement('xlsmode');\n"+
				"if (x=='xml') showElement('sxml','inline'); else hideElement('sxml');\n"+
				"}\n"+
				"onload_functions.push(function(){ tgl('"+(list?"csv":"xls")+"'); });\n"));

		t.append(HTMLTool.openSimpleForm(formName, url, "POST"));
		t.append("<input type=\"hidden\" name=\"object\" value=\""+obj.getName()+"\">");
		t.append("<input type=\"hidden\" name=\"inst\" value=\""+obj.getInstanceName()+"\">");
		// A record export carries the row id, escaped with Tool.toHTML, plus action=form; a list
		// export carries only action=list.
		if (!list) {
			t.append("<input type=\"hidden\" name=\"row_id\" value=\""+Tool.toHTML(row_id)+"\">");
			t.append("<input type=\"hidden\" name=\"action\" value=\"form\">");
		} else
			t.append("<input type=\"hidden\" name=\"action\" value=\"list\">");

		t.append("<div class=\"export bold\">").append(g.T("EXPORT_MODE")).append("</div>");

		// Full is the default mode. The second mode is form for a record and list for a list, and
		// the export helpers treat only the exact value full as a full export.
		t.append("<div class=\"export\">").append("<input class=\"radio\" type=\"radio\" name=\"mode\" value=\"full\" checked=\"checked\">&nbsp;"+g.T("EXPORT_FULL")).append("</div>");
		if (!list)
			t.append("<div class=\"export\">").append("<input class=\"export\" type=\"radio\" name=\"mode\" value=\"form\">&nbsp;"+g.T("EXPORT_FORM")).append("</div>");
		else
			t.append("<div class=\"export\">").append("<input class=\"export\" type=\"radio\" name=\"mode\" value=\"list\">&nbsp;"+g.T("EXPORT_LIST")).append("</div>");

		t.append("<div class=\"export bold\">"+g.T("EXPORT_MEDIA")+"</div>");

		// CSV is offered only for lists and is then checked by default; its separator box is
		// prefilled with a semicolon.
		if (list)
			t.append("<div class=\"export\">").append("<input class=\"export\" type=\"radio\" name=\"media\" value=\"CSV\" checked=\"checked\" onchange=\"tgl('csv');\">").append("&nbsp;").append(g.T("EXPORT_CSV")).append("&nbsp;<input id=\"csvsep\" name=\"csvsep\" size=\"1\" value=\";\" style=\"margin-top:-3px; display:none;\">").append("</div>");

		// The select preselects the grant's EXCEL_MODE parameter, which defaults to binary. For
		// list exports display stores the posted xlsmode back into that parameter, so the last
		// choice becomes the next default.
		String xlsMode = g.getParameter("EXCEL_MODE", "binary");
		t.append("<div class=\"export\">").append("<input class=\"export\" type=\"radio\" name=\"media\" value=\"XLS\""+(list?"":" checked=\"checked\"")+" onchange=\"tgl('xls');\">&nbsp;").append(g.T("EXPORT_XLS"));
		t.append("&nbsp;<select id=\"xlsmode\" name=\"xlsmode\" style=\"margin-top:-5px; display:none;\">");
		for (int i=0; i<XLS_MODES.length; i++) {
			String mode = XLS_MODES[i][0];
			// Binary mode is only available when Apache POI is present
			if ("binary".equals(mode))
				try {
					// The lookup throws ClassNotFoundException when the class is absent, and
					// continue then leaves binary out of the select.
					Class.forName("org.apache.poi.ss.usermodel.Workbook");
				} catch(ClassNotFoundException e) {
					continue;
				}
			// If EXCEL_MODE is binary but that option was skipped, no option carries selected, and
			// the browser shows the first remaining one, HTML.
			String sel = xlsMode.equals(mode) ? " selected" : "";
			t.append("<option value=\""+mode+"\"" + sel + ">"+XLS_MODES[i][1]+"</option>");
		}
		t.append("</select>").append("</div>");

		// ARC (Excel plus attached documents) is offered only for a single record, and PDF below
		// only for lists.
		if (!list)
			t.append("<div class=\"export\">").append("<input class=\"export\" type=\"radio\" name=\"media\" value=\"ARC\" onchange=\"tgl('arc');\">&nbsp;"+g.T("EXPORT_ARC")).append("</div>");

		if (list)
			t.append("<div class=\"export\">").append("<input class=\"export\" type=\"radio\" name=\"media\" value=\"PDF\" onchange=\"tgl('pdf');\">&nbsp;"+g.T("EXPORT_PDF")).append("</div>");

		// A print template is listed when it is flagged for export usage and enabled. For a record
		// the enabling check receives the current values, for a list it receives null. The radio
		// value is PRINTTEMPLATE: followed by the template name, and display strips that prefix
		// again.
		Map<String,PrintTemplate> pts = obj.getPrintTemplates();
		if (pts!=null) {
			for (Map.Entry<String, PrintTemplate> e : pts.entrySet()) {
				PrintTemplate pt = e.getValue();
				if (pt.isForExportUsage() && obj.isPrintTemplateEnable(list?null:obj.getValues(), pt.getName())) {
					t.append("<div class=\"export\">").append("<input class=\"export\" type=\"radio\" name=\"media\" value=\"PRINTTEMPLATE:" + pt.getName() + "\" onchange=\"tgl();\">&nbsp;" + pt.getDisplay()).append("</div>");
				}
			}
		}

		// XML and ZIP media appear only for users holding the admin group responsibility. The XML
		// option adds the timestamps and inline-docs checkboxes that display reads as xmlts and
		// xmlinline.
		boolean bAdmin = g.hasResponsibility(Globals.getAdminGroup());
		if (bAdmin) {
			t.append("<div class=\"export\">").append("<input class=\"export\" type=\"radio\" name=\"media\" value=\"XML\" onchange=\"tgl('xml');\">&nbsp;"+g.T("EXPORT_XML")).append("<span id=\"sxml\" style=\"display:none;\">&nbsp;<input type=\"checkbox\" name=\"xmlts\" value=\"true\"/>Timestamps").append("&nbsp;<input type=\"checkbox\" name=\"xmlinline\" value=\"true\"/>Inline docs").append("</span>").append("</div>");
			t.append("<div class=\"export\">").append("<input class=\"export\" type=\"radio\" name=\"media\" value=\"ZIP\" onchange=\"tgl('zip');\">&nbsp;"+g.T("EXPORT_ZIP")).append("</div>");
		}

		t.append("<div class=\"export\" style=\"text-align:center;\">");
		t.append("<input type=\"submit\" class=\"buttonaction\" value=\"" + g.T("EXPORT") + "\">");
		t.append("</div>");

		t.append(HTMLTool.closeForm(formName));

		return t.toString();
	}

	/** Reads adapter parameters from servlet ones using the form <i>xxx=yyy zzz=ttt...</i> pattern */
	private static Map<String, Object> getAdapterParams(String adapterParams) {
		// Runs of spaces and tabs collapse to one space before splitting, so 'a=1   b=2' gives
		// {a=1, b=2}. A token without exactly one '=' (such as 'c', 'd=' or 'd=e=f') is dropped, a
		// repeated key keeps its last value, and empty input yields an empty map.
		Map<String, Object> p = new HashMap<>();
		if (!ServletTool.isEmpty(adapterParams)) {
			String[] ps = adapterParams.trim().replaceAll("[ \t]+", " ").split(" ");
			for (int i = 0; ps != null && i < ps.length; i++) {
				String[] pv = ps[i].split("=");
				if (pv.length == 2) p.put(pv[0], pv[1]);
			}
		}
		return p;
	}

	/** Build import form */
	protected String importForm(ServletParameters params) throws Exception {
		// Renders the XML/adapter import form. When data was posted, the import runs first and its
		// log is shown above the form.
		String data = params.getParameter("data", "");
		String adapter = params.getParameter("adapter", "");
		String adapterParams = params.getParameter("adapterparams", "");
		String sup = params.getParameter("sup", "");

		Message m = null;
		// Without posted data nothing is imported, and the textarea is prefilled with the text of
		// an empty FlowXML.
		if (!ServletTool.isEmpty(data)) {
			// An import has been asked
			// Synchronized to avoid concurrent display of results
			synchronized (m_html.getGrant()) {
				// The lock on the grant makes imports for the same grant object run one at a time.
				// With an adapter name, the text goes to importADP along with the parsed adapter
				// parameters; otherwise it is imported as an XML flow.
				Integration io = new Integration();
				if (!ServletTool.isEmpty(adapter))
					// Perform data import
					m = io.importADP(m_html.getGrant(), adapter, data , "UI XML import using adapter " + adapter, getAdapterParams(adapterParams));
				else {
					// Perform XML import (default)
					m = io.importXML(m_html.getGrant(), data, "UI XML import", new HashMap());
				}
			}
		} else
			// Build a new empty flow
			data = new FlowXML(false).toString();

		// With sup=on, a run import replaces the whole page with a script redirect to the
		// supervisor form for the xsp_id the import returned, so the form is not rendered.
		if (m != null && "on".equalsIgnoreCase(sup)) {
			// Display import supervisor
			String xsp_id = (String) m.get("xsp_id");
			return HTMLTool.jsBlock(HTMLTool.redirectJS(HTMLTool.getFormURL("XMLSupervisor", null, xsp_id, "nav=add")));
		}

		// tab numbers the inputs in display order; each input takes the current value and
		// increments it.
		int tab = 1;

		// List available adapters
		List<String[]> adp = m_html.getGrant().query("select adp_name from m_adapter order by adp_name");
		// adapters stays null when m_adapter has no rows. That hides the adapter cells and makes
		// the spanning rows use two columns instead of four.
		String[] adapters = null;
		if (!adp.isEmpty()) {
			adapters = new String[adp.size()];
			for (int i = 0; i < adp.size(); i++)
				adapters[i] = adp.get(i)[0];
		}

		// Display import result
		StringBuilder t = new StringBuilder();
		// The result textarea shows the adapter log followed by the result log. It is styled
		// highlighted when the message is not ok, readonly otherwise.
		if (m != null) {
			t.append("<table class=\"workform\">");
			t.append("<tr><td class=\"workfield\"><div class=\"workfield\"style=\"width: 98%;\">");
			t.append(Tool.toHTML(m_html.T("RESULT")) + "<br/>");
			t.append(HTMLTool.textareaInput(null, "result", -1, 10, true, m.getAdapterLog() + m.getResultLog(), "mono " + (m.isOk() ? "readonly" : "highlighted"), 0));
			t.append("</div></td></tr>");
			t.append("</table>");
		}

		// Import form
		String xmlform = "xmlform";
		// The multipart form posts to the import action URL, which display routes back to this
		// method.
		t.append(HTMLTool.openSimpleMultipartForm(xmlform, HTMLTool.getImportExportURL("action=import")));
		t.append("<table class=\"workform\">");
		t.append("<tr>");
		t.append("<td class=\"workfieldname\"><div class=\"workfieldname\">" + m_html.T("FILE") + "</div></td>");
		t.append("<td class=\"workfield\"><div class=\"workfield\">");
		t.append(HTMLTool.fileInput(xmlform, "file", 50, tab++) + "<br/>");
		t.append("</div></td>");
		if (adapters != null) {
			t.append("<td rowspan=\"2\" class=\"workfieldname\"><div class=\"workfieldname\">");
			t.append(Tool.toHTML(m_html.T("ADAPTER")));
			t.append("</div></td>");
			t.append("<td rowspan=\"2\" class=\"workfield\"><div class=\"workfield\">");
			t.append(HTMLTool.singleListInputAsSelectBox(xmlform, "adapter", true, adapters, adapters, adapter, null, null, tab++));
			t.append("&nbsp;" + HTMLTool.textInput(xmlform, "adapterparams", 20, 0, adapterParams, false, null, tab++));
			t.append("</div></td>");
		}
		t.append("</tr>");
		t.append("<tr>");
		t.append("<td class=\"workfieldname\"><div class=\"workfieldname\">" + m_html.T("URL") + "</div></td>");
		t.append("<td class=\"workfield\"><div class=\"workfield\">");
		t.append(HTMLTool.textInput(xmlform, "url", 40, 0, "", false, null, tab++));
		t.append("</div></td>");
		t.append("</tr>");
		// cs is the column span of the data and submit rows: four when the adapter cells are
		// present, two otherwise.
		int cs = adapters != null ? 4 : 2;
		t.append("<tr><td colspan=\"" + cs + "\" class=\"workfield\"><div class=\"workfield\" style=\"width: 98%;\">");
		t.append(HTMLTool.textareaInput(xmlform, "data", -1, 15, false, data, "mono", tab++));
		t.append("</div></td></tr>");
		t.append("<tr><td colspan=\"" + cs + "\" class=\"worksubmit\">");
		t.append(HTMLTool.submitJS(xmlform, "import", m_html.T("IMPORT"), null, "buttonaction", tab++));
		t.append("</td></tr>");
		t.append("</table>");
		t.append(HTMLTool.closeForm(xmlform, "data", "import"));

		// The click handler only shows the loading indicator. The submit call inside it sits in a
		// JavaScript comment, so this script does not submit the form itself.
		t.append(HTMLTool.jsBlock(
				HTMLTool.jsOnload("$(\"#" + HTMLTool.getFormButtonId(xmlform, "import") +
				"\").click(function() {" +
					"Lanvono.UI.showLoading();" +
					"/*$(\"#" + HTMLTool.getFormId(xmlform) + "\")[0].submit();*/" +
				"});")));

		return t.toString();
	}

	/**
	 * Renders the CSV import form and runs a CSV import when text was pasted or a file uploaded.
	 * The posted separator, encoding and mappings are passed to importCSV and echoed back into the
	 * form.
	 */
	protected String importFormCSV(ServletParameters params) throws Exception {
		String object = params.getParameter("object","");
		String data = params.getParameter("data", "");
		Parameters.DocParam file = params.getDocument("file");
		String sep = params.getParameter("separator", null);
		String enc = params.getParameter("encoding", null);
		System.err.println("Encoding1 = "+enc);
		String map = params.getParameter("mappings", null);

		String sup = params.getParameter("sup", "");

		Message m = null;

		// If a file is given, retrieve data from file content
		boolean upload = file!=null && file.data!=null && file.data.length>0;
		// A non-empty uploaded file overrides the pasted text. Its bytes are decoded here with the
		// JVM default charset, while the ENCODING option is only handed to importCSV.
		if (upload) data = new String(file.data);

		if (!ServletTool.isEmpty(data)) {
			// An import has been asked
			// Synchronized to avoid concurrent display of results
			synchronized (m_html.getGrant()) {
				Integration io = new Integration();
				HashMap<String, Object> p = new HashMap<>();
				// Only non-empty options go into the map, and when none is set importCSV receives
				// null instead of an empty map. An empty separator or encoding is turned into an
				// empty string so the redisplayed form shows a blank rather than null.
				if (!Tool.isEmpty(sep))	p.put("SEPARATOR", sep);
				else sep = "";
				if (!Tool.isEmpty(enc))	{
					p.put("ENCODING", enc);
				}
				else enc = "";
				if (!Tool.isEmpty(map))	{
					// The mappings text is normalised into a comma list of name:column pairs. Tabs
					// and newlines become commas, '=' becomes ':' and spaces are removed, so 'name
					// = 1' followed by a newline and 'code=2' becomes 'name:1,code:2'.
					map = map.replace("\t", ",").replace("\n", ",").replace("=", ":").replace(" ", "");
					p.put("MAPPINGS", map);
				}

				// Perform CSV import
				m = io.importCSV(m_html.getGrant(), object, data, "UI CSV import"+(object != null ? " " + object : ""), p.isEmpty() ? null : p);

				// Unlike the XML form, the supervisor redirect is returned while the grant lock is
				// still held, right after the import.
				if (m != null && "on".equalsIgnoreCase(sup)) {
					// Display import supervisor
					String xsp_id = (String) m.get("xsp_id");
					return HTMLTool.jsBlock(HTMLTool.redirectJS(HTMLTool.getFormURL("XMLSupervisor", null, xsp_id, "nav=add")));
				}
			}
		}

		// Clear data if the content comes from the file
		if (upload) data = "";

		int tab = 1;

		// Display import result
		StringBuilder t = new StringBuilder();
		// This log shows the result log, with the error text appended when the message is not ok.
		if (m != null) {
			t.append("<table class=\"workform\">");
			t.append("<tr><td class=\"workfield\"><div class=\"workfield\"style=\"width: 98%;\">");
			t.append(Tool.toHTML(m_html.T("RESULT")) + "<br/>");
			t.append(HTMLTool.textareaInput(null, "result", -1, 15, true, m.getResultLog() + (m.isOk() ? "" : m.getError()), "mono " + (m.isOk() ? "readonly" : "highlighted"), 0));
			t.append("</div></td></tr>");
			t.append("</table>");
		}

		// Import form
		String csvform = "csvform";
		// The sup flag is appended URL-encoded to the post URL, so a resubmitted import still
		// redirects to the supervisor.
		t.append(HTMLTool.openSimpleMultipartForm(csvform, HTMLTool.getImportExportURL("action=importcsv") + (!ServletTool.isEmpty(sup) ? "&sup=" + ServletTool.encode(sup) : "")));
		t.append("<table class=\"workform\">");

		// List business objects
		Grant g = m_html.getGrant();
		// Object names are sorted. Only objects the grant may create, update or delete appear in
		// the select, and the posted object is preselected.
		List<String> list = g.getObjects();
		Tool.sort(list);

		// Build business objects select box
		t.append("<tr><td class=\"workfield\"><div class=\"workfield\">");
		t.append(Tool.toHTML(m_html.T("IMPORT_OBJ")) + "&nbsp;");

		String objSelId = HTMLTool.getFormInputId(csvform, "object");
		t.append("<select id=\""+objSelId+"\" name=\"object\" tabindex=\"" + tab++ + "\">");
		t.append("<option value=\"\"></option>");
		for (int i=0; list!=null && i<list.size(); i++) {
			String name = list.get(i);
			if (!(g.accessCreate(name) || g.accessUpdate(name) || g.accessDelete(name))) continue;
			String sel = name.equals(object) ? " selected" : "";
			t.append("<option value=\""+list.get(i)+"\""+sel+">").append(name).append("</option>");
		}
		t.append("</select>");
		t.append("</div></td></tr>");

		// Build the object fields and the import mappings if an object is selected
		String objFldCellId = HTMLTool.getFormCellId(csvform, "fields");
		String objFldId = HTMLTool.getFormDivId(csvform, "fields");
		String objMapCellId = HTMLTool.getFormCellId(csvform, "map");
		String objMapId = HTMLTool.getFormInputId(csvform, "mappings");
		t.append("<tr><td class=\"workfield\" id=\"" + objFldCellId + "\" style=\"display: none;\">");
		t.append("<div id=\"" + objFldId + "\" class=\"mono\" style=\"max-height: 200px; overflow: auto;\"></div>");
		t.append("</td></tr><tr><td class=\"workfield\" id=\"" + objMapCellId + "\" style=\"display: none;\">");
		t.append("<div class=\"workfield\" style=\"width: 98%;\">" + HTMLTool.textareaInput(csvform, "mappings", -1, 3, false, null, "mono", tab++) + "</div>");
		t.append("</td></tr>");

		// Build the data text area
		String objDatCellId = HTMLTool.getFormCellId(csvform, "data");
		t.append("<tr><td class=\"workfield\" id=\"" + objDatCellId + "\" style=\"display: none;\"><div class=\"workfield\" style=\"width: 98%;\">");
		t.append("<b>" + Tool.toHTML(m_html.T("IMPORT_MSGCSV")) + "</b>");
		t.append("<br/>" + Tool.toHTML(m_html.T("IMPORT_SEP")) + "&nbsp;");
		// The separator values are semicolon, comma, pipe and a real tab character, the last one
		// shown as Tab; the posted separator is preselected.
		t.append(HTMLTool.singleListInputAsSelectBox(csvform, "separator", false, new String[] { ";", ",", "|", "\t" }, new String[] { ";", ",", "|", "Tab" }, sep, null, null, tab));
		t.append("<br/>" + HTMLTool.textareaInput(csvform, "data", -1, 10, false, data, "mono", tab++));
		t.append("<br/>" + HTMLTool.fileInput(csvform, "file", 100, tab++));
		// The posted encoding is echoed back HTML-escaped.
		t.append("&nbsp;<input type=\"text\" name=\"encoding\" placeholder=\"Encoding\" value=\""+Tool.toHTML(enc)+"\" tabindex=\""+(tab++)+"\"/>");
		t.append("</div></td></tr>");

		// Build the submit button
		String objSubCellId = HTMLTool.getFormCellId(csvform, "submit");
		t.append("<tr><td class=\"worksubmit\" id=\"" + objSubCellId + "\" style=\"display: none;\">");
		t.append(HTMLTool.buttonJS(csvform, "import", m_html.T("IMPORT"), null, "buttonaction", tab++));
		t.append("</td></tr>");

		t.append("</table>");

		// Display the form
		t.append(HTMLTool.closeForm(csvform, "data", "import"));

		// objselect hides the dependent cells, loads the chosen object's metadata and lists every
		// field except row id and timestamp fields, with __ in names turned into dots. It builds
		// default name:position pairs numbered from 1 in metadata order, such as a:1,b:2, and uses
		// them as the mapping placeholder. The mapping value itself is the posted mappings string
		// as normalised above. The row count is the pair text length divided by 100, rounded, plus
		// one.
		t.append(HTMLTool.jsBlock(
			"function objselect(name) {" +
				"var objdatc = $(\"#" + objDatCellId + "\");" +
				"var objsubc = $(\"#" + objSubCellId + "\");" +
				"var objfldc = $(\"#" + objFldCellId + "\");" +
				"var objfld = $(\"#" + objFldId + "\");" +
				"var objmapc = $(\"#" + objMapCellId + "\");" +
				"var objmap = $(\"#" + objMapId + "\");" +
				"objdatc.hide();objsubc.hide();objfldc.hide();objmapc.hide();" +
				"var obj = Lanvono.Application.getBusinessObject(name);" +
				"obj.getMetaData(function(md) {" +
					"objfld.empty().append($(\"<p/>\").addClass(\"big\").append(md.name + \" (\" + md.label + \")\"));" +
					"var map = \"\", k = 0;" +
					"for (var i = 0; i < md.fields.length; i++) {" +
						"if (!obj.isRowIdField(md.fields[i]) && !obj.isTimestampField(md.fields[i])) {" +
							"var f = md.fields[i];" +
							"f.name = f.name.replace(/" + "__" + "/g, \".\");" +
							"objfld.append($(\"<div/>\").append(f.name + \" (\" + f.label + \")\"));" +
							"map += (map==\"\" ? \"\": \",\") + f.name + \":\" + (++k);" +
						"}" +
					"}" +
					"objdatc.show();objsubc.show();objfldc.show();" +
					"objmap.val(\"" + Tool.toJS(map) + "\").attr(\"placeholder\", map).attr(\"rows\", Math.round(map.length/100)+1);" +
					"objmapc.show();objmap.focus();" +
				"});" +
			"}" +
			HTMLTool.jsOnload(
				"var objsel = $(\"#" + objSelId + "\");" +
				"objsel.change(function() { objselect($(this).val()); });" +
				"if (objsel.val()) objselect(objsel.val());" +
				"$(\"#" + HTMLTool.getFormButtonId(csvform, "import") + "\").click(function() {" +
					"Lanvono.UI.showLoading();$(\"#" + HTMLTool.getFormId(csvform) + "\")[0].submit();" +
				"});")));

		// On load, the select's change event calls objselect, and an object already selected after
		// a post is rendered at once. The import button shows the loading indicator and then
		// submits the form by script.
		return t.toString();
	}

	/** Import file */
	public String importFile(ServletParameters params) {
		// Delegates to the static variant with the page's grant.
		return importFile(params, m_html.getGrant());
	}

	/** Import file */
	protected static String importFile(ServletParameters params, Grant g) {
		// Returns the URL to go to next: the supervisor form for the xsp_id the import returned,
		// or the supervisor list when nothing was imported or no xsp_id came back. It returns null
		// when neither file nor URL supplied data, and an error URL when anything throws.
		String xsp_id = null;

		try {
			// Get parameters
			String adapter  = params.getParameter("adapter","");
			String adapterParams = params.getParameter("adapterparams", "");
			Parameters.DocParam file = params.getDocument("file");
			String url = params.getParameter("url", "");
			String path = null;
			byte[] data = null;
			if (file!=null) {
				path = file.path;
				data = file.data;
			}
			// The uploaded file wins. The URL is fetched only when no file content was posted, and
			// the URL then serves as the path the file name is taken from.
			if (Tool.isEmpty(data) && !Tool.isEmpty(url)) {
				// Download data using URL
				path = url;
				data = Tool.readUrlAsByteArray(url, true);
			}
			if (Tool.isEmpty(data)) return null;
			// Determine file name
			String f = path;
			// The file name is the part after the last slash, so /in/data.ZIP gives data.ZIP. The
			// extension test ignores case: .zip goes to importZIP, and .xml is decoded with the
			// platform encoding for importXML. Any other name is imported only when an adapter
			// other than empty or znull is given; otherwise xsp_id stays null.
			int i = path.lastIndexOf('/');
			if (i>=0) f = path.substring(i+1);

			// Do Import
			Integration io = new Integration();
			if (f.toLowerCase().endsWith(".zip")) {
				// ZIP
				Message m = io.importZIP(g, data, "UI ZIP import for file: " + path, new HashMap());
				xsp_id = (String)m.get("xsp_id");
			} else if (f.toLowerCase().endsWith(".xml")) {
				// XML
				Message m = io.importXML(g, new String(data, Globals.getPlatformEncoding()), "UI XML import for file: " + path, new HashMap());
				xsp_id = (String)m.get("xsp_id");
			} else if (!Tool.isEmpty(adapter) && !"znull".equals(adapter)) {
				// ADP
				Message m = io.importADP(g, adapter, new ByteArrayInputStream(data), "UI XML import using adapter " + adapter + " for file: " + path, getAdapterParams(adapterParams));
				xsp_id = (String)m.get("xsp_id");
			}
		} catch (Exception e) {
			return HTMLTool.getErrorURL(e);
		}

		if (xsp_id == null)
			// Goto default URL
			return HTMLTool.getListURL("XMLSupervisor", null, "nav=add");
		else
			// Display import supervisor
			return HTMLTool.getFormURL("XMLSupervisor", null, xsp_id, "nav=add");
	}

	/** Export data */
	public String display(ServletParameters params, HttpServletRequest request, HttpServletResponse response, ObjectDB obj, String row_id) throws Exception {
		// Returns page HTML or export text, or the string binary when the response body was
		// already written. It returns null after a print-template redirect, when the record is not
		// found, or when no branch matches. A ZIP or ARC failure returns its error text.
		String t = null;
		String action = params.getParameter("action","");
		String mode = params.getParameter("mode", "");
		String media = params.getParameter("media", "");
		boolean timestamp = params.getBooleanParameter("xmlts");
		boolean inline = params.getBooleanParameter("xmlinline");

		if (Tool.isEmpty(row_id) && !Tool.isEmpty(mode) && obj!=null) {

			// Export list mode
			synchronized (obj) {
				// The export runs while holding the object's monitor. The current list is saved
				// before the export context is applied and searchExport runs, and it is put back
				// after whichever medium ran.
				List<String[]> currentList = obj.getCurrentList();
				ObjectContextWeb ctx = new ObjectContextWeb();
				ctx.export = true;
				ctx.apply(obj);

				if ("XLS".equalsIgnoreCase(media)) {
					// The posted Excel mode is stored as the grant's EXCEL_MODE parameter. toExcel
					// reads it to choose between HTML and POI output, and askMode reads it as the
					// next default.
					String xmlMode = params.getParameter("xlsmode", "binary");
					obj.getGrant().setParameter("EXCEL_MODE", xmlMode);
					// Each binary branch resets the response and sets the export MIME type before
					// writing. The content length comes from the length of the generated array.
					ServletTool.reset(response, false);
					ServletTool.setHTTPExportMimeType(response, media, obj.getName());
					byte b[] = toExcel(obj, obj.searchExport(), mode);
					response.setContentLength(b.length);
					response.getOutputStream().write(b);
					t = "binary";
				} else if("PDF".equalsIgnoreCase(media)) {
					ServletTool.reset(response, false);
					ServletTool.setHTTPExportMimeType(response, media, obj.getName());
					toPDF(obj, obj.searchExport(), mode, response);
					t = "binary";
				} else if ("CSV".equalsIgnoreCase(media)) {
					ServletTool.reset(response, false);
					ServletTool.setHTTPExportMimeType(response, media, obj.getName());
					t = toCSV(obj, obj.searchExport(), mode, params.getParameter("csvsep"), obj.getGrant().hasResponsibility(Globals.getAdminGroup()));
				} else if ("XML".equalsIgnoreCase(media)) {
					// When the user lacks access to the Link object, access is added for the
					// duration of the export and removed afterwards.
					boolean bLink = obj.getGrant().accessObject("Link");
					if (!bLink) obj.getGrant().addAccessObject("Link");
					ServletTool.reset(response, false);
					ServletTool.setHTTPExportMimeType(response, media, obj.getName());
					t = toXML(obj, obj.searchExport(), mode, timestamp, inline);
					if (!bLink) obj.getGrant().delAccessObject("Link");
				} else if ("JSON".equalsIgnoreCase(media)) {
					ServletTool.reset(response, false);
					ServletTool.setHTTPExportMimeType(response, media, obj.getName());
					t = toJSON(obj, obj.searchExport(), inline);
				} else if ("YML".equalsIgnoreCase(media)) {
					ServletTool.reset(response, false);
					ServletTool.setHTTPExportMimeType(response, media, obj.getName());
					t = toYAML(obj, obj.searchExport(), inline);
				} else if ("ZIP".equalsIgnoreCase(media)) {
					boolean bLink = obj.getGrant().accessObject("Link");
					if (!bLink) obj.getGrant().addAccessObject("Link");
					ServletTool.reset(response, false);
					ServletTool.setHTTPExportMimeType(response, media, obj.getName());
					// toZIP returns null on success, which becomes the binary marker; an error
					// text is returned in its place.
					t = toZIP(obj, null, mode, response, timestamp);
					if (t==null) t = "binary";
					if (!bLink) obj.getGrant().delAccessObject("Link");
				} else if (media.startsWith("PRINTTEMPLATE:")) {
					// The template name follows the 14-character PRINTTEMPLATE: prefix. The
					// redirect is done by script for responsive grants and by HTTP otherwise.
					String url = HTMLTool.getPrintTemplateURL(obj.getName(), obj.getInstanceName(), media.substring(14));
					ServletTool.redirect(request, response, url, obj.getGrant().isResponsive() ? ServletTool.REDIRECT_TYPE_JS : ServletTool.REDIRECT_TYPE_HTTP);
				}
				obj.setCurrentList(currentList);
			}
		} else if (!Tool.isEmpty(row_id) && !Tool.isEmpty(mode) && obj!=null) {
			// Export form mode
			synchronized (obj) {
				ObjectContextWeb ctx = new ObjectContextWeb();
				ctx.export = true;
				ctx.apply(obj);
				// A record export runs only when select finds row_id; if it does not, nothing is
				// written and t stays null.
				if (obj.select(row_id)) {
					if ("XLS".equalsIgnoreCase(media)) {
						ServletTool.reset(response, false);
						ServletTool.setHTTPExportMimeType(response, media, obj.getName());
						// The record overload of toExcel lays out the form, one field per row,
						// plus panel children in full mode.
						byte b[] = toExcel(obj, mode);
						response.setContentLength(b.length);
						response.getOutputStream().write(b);
						t = "binary";
					} else if ("XML".equalsIgnoreCase(media)) {
						boolean bLink = obj.getGrant().accessObject("Link");
						if (!bLink) obj.getGrant().addAccessObject("Link");
						ServletTool.reset(response, false);
						ServletTool.setHTTPExportMimeType(response, media, obj.getName());
						t = toXML(obj, mode, timestamp, inline);
						if (!bLink) obj.getGrant().delAccessObject("Link");
					} else if ("ARC".equalsIgnoreCase(media)) {
						boolean bLink = obj.getGrant().accessObject("Link");
						if (!bLink) obj.getGrant().addAccessObject("Link");
						ServletTool.reset(response, false);
						ServletTool.setHTTPExportMimeType(response, media, obj.getName());
						t = toARC(obj, mode, response);
						if (t==null) t = "binary";
						if (!bLink) obj.getGrant().delAccessObject("Link");
					} else if ("ZIP".equalsIgnoreCase(media)) {
						boolean bLink = obj.getGrant().accessObject("Link");
						if (!bLink) obj.getGrant().addAccessObject("Link");
						ServletTool.reset(response, false);
						ServletTool.setHTTPExportMimeType(response, media, obj.getName());
						t = toZIP(obj, row_id, mode, response, timestamp);
						if (t==null) t = "binary";
						if (!bLink) obj.getGrant().delAccessObject("Link");
					} else if (media.startsWith("PRINTTEMPLATE:")) {
						// For a record, the template URL also carries the row id.
						String url = HTMLTool.getPrintTemplateURL(obj.getName(), obj.getInstanceName(), row_id, media.substring(14), false);
						ServletTool.redirect(request, response, url, obj.getGrant().isResponsive() ? ServletTool.REDIRECT_TYPE_JS : ServletTool.REDIRECT_TYPE_HTTP);
					}
				}
			}
		} else if ("import".equalsIgnoreCase(action)) {
			// Import mode
			ServletTool.setHTTPHeaders(request, response);
			// For non-responsive grants, the navigator railway is reset and this import page is
			// added to it, and its display is passed to the title bar.
			String title = m_html.T("IMPORT");
			Navigator nav = m_html.getGrant().isResponsive() ? null : m_html.getNavigator();
			if (nav!=null) {
				nav.resetRailway();
				nav.add(params.getLocation(params.getQueryString()), title);
			}
			// The page is the opened frame, a title bar, the bordered import form and the page
			// close, concatenated in that order.
			t = m_html.open(title, null, true, false, false, false, false, false, false, false, false, null, null, "work") +
				HTMLTool.title(m_html.getGrant(), Tool.toHTML(title), "database", "xml", nav!=null ? nav.display(m_html.getGrant()) : null, null) +
				HTMLTool.border(importForm(params)) +
				m_html.close();
		} else if ("importcsv".equalsIgnoreCase(action)) {
			// Import CSV mode
			ServletTool.setHTTPHeaders(request, response);
			String title = m_html.T("IMPORT") + " (CSV)";
			Navigator nav = m_html.getGrant().isResponsive() ? null : m_html.getNavigator();
			if (nav!=null) {
				nav.resetRailway();
				nav.add(params.getLocation(params.getQueryString()), title);
			}
			t = m_html.open(title, null, true, false, false, false, false, false, false, false, false, null, null, "work") +
				HTMLTool.title(m_html.getGrant(), Tool.toHTML(m_html.T("IMPORT") + " (CSV)"), "database", "csv", nav!=null ? nav.display(m_html.getGrant()) : null, null) +
				HTMLTool.border(importFormCSV(params)) +
				m_html.close();
		} else if (obj!=null) {
			// Ask for export mode
			ServletTool.setHTTPHeaders(request, response);
			// Without a mode the user must choose one first; askMode's form posts back to the
			// current request URI.
			t = m_html.open(obj.getDisplay(), null, true, false, false, false, false, false, false, false, false, null, null, "work")+
				HTMLTool.title(m_html.getGrant(), Tool.toHTML(obj.getDisplay()), "document", null, null, null) +
				HTMLTool.border(askMode(request.getRequestURI(), obj, row_id)) +
				m_html.close();
		}

		return t;
	}

	/**
	 * Get the export value for an export HTML snippet
	 * @param obj Object
	 * @param f Field
	 * @param code value
	 * @return the display value
	 */
	private static String toExportValue(ObjectDB obj, ObjectField f, String code) {
		// Empty codes give an empty string. Date, date-time and numeric codes are returned
		// unchanged. Every other type is converted with convertServiceToGui and then mapped when
		// it is an enumeration, a multiple enumeration or a boolean.
		if (Tool.isEmpty(code)) return "";
		// Date (4) and date/time (5) values are kept as is
		if (f.getType()!=ObjectField.TYPE_DATE && f.getType()!=ObjectField.TYPE_DATETIME) {
			// Numeric types (1, 2, 26) are kept as is
			if (f.getType()!=ObjectField.TYPE_INT && f.getType()!=ObjectField.TYPE_FLOAT && f.getType()!=ObjectField.TYPE_BIGDECIMAL) {
				String value = obj.convertServiceToGui(f, code);
				if (Tool.isEmpty(value)) return "";

				if (f.getType()==ObjectField.TYPE_ENUM) {
					// Enumeration
					EnumItem item = f.getList().getItem(code, true);
					// The enumeration label is looked up with the raw code; when no item matches,
					// the converted value is kept.
					if (item!=null) value = item.getValue();
				} else if (f.getType()==ObjectField.TYPE_ENUM_MULTI) {
					// Multiple enumeration
					String v = "";
					// The converted value is split on semicolons, and each known item's label is
					// joined with newlines, so A;B gives the two labels on separate lines. Unknown
					// codes are dropped and the final newline is removed; if none match, the
					// result is empty.
					String[] mv = value.split(";");
					for (int l=0; l<mv.length; l++) {
						EnumItem item = f.getList().getItem(mv[l], true);
						if (item!=null) v += item.getValue() + "\n";
					}
					value = v.length()>0 ? v.substring(0, v.length()-1) : v;
				} else if (f.getType()==ObjectField.TYPE_BOOLEAN)
					// Convert boolean to Yes or No
					value = obj.getGrant().T(Tool.isTrue(code) ? "YES" : "NO");
				return value;
			}
		}
		return code;
	}

	/**
	 * Export object into Excel
	 * @param obj Object to export
	 * @param rows List of rows to export
	 * @param mode Export mode (FULL or LIST)
	 * @return Excel export
	 */
	public static byte[] toExcel(ObjectDB obj, List<String[]> rows, String mode) {
		// EXCEL_MODE html, in any case, gives the HTML table encoded in the platform encoding; any
		// other value gives the POI workbook. Exceptions are logged and null is returned.
		String excelMode = obj.getGrant().getParameter("EXCEL_MODE", "binary");
		try {
			if ("html".equalsIgnoreCase(excelMode)) return toExcelHTML(obj, rows, mode).getBytes(Globals.getPlatformEncoding());
			else return toExcelPOI(obj, rows, mode);
		} catch (Exception e) {
			AppLog.error(ObjectImportExport.class, "toExcel", "Export to Excel error", e, null);
			return null;
		}
	}

	/**
	 * Export object into Excel
	 * @param obj Object to export
	 * @param mode Export mode (FULL or LIST)
	 * @return Excel export
	 */
	public static byte[] toExcel(ObjectDB obj, String mode) {
		// Same mode switch for a single record, using the form layout variants.
		String excelMode = obj.getGrant().getParameter("EXCEL_MODE", "binary");
		try {
			if ("html".equalsIgnoreCase(excelMode)) return toExcelHTML(obj, mode).getBytes(Globals.getPlatformEncoding());
			else return toExcelPOI(obj, mode);
		} catch (Exception e) {
			AppLog.error(ObjectImportExport.class, "toExcel", "Export to Excel error", e, null);
			return null;
		}
	}

	/**
	 * Export object into Excel HTML
	 * @param obj Object to export
	 * @param rows List of rows to export
	 * @param mode Export mode (FULL or LIST)
	 * @return Excel HTML export
	 */
	public static String toExcelHTML(ObjectDB obj, List<String[]> rows, String mode) {
		// Like every export helper, this applies a web context with export and exportAction set
		// before reading any field.
		ObjectContextWeb ctx = new ObjectContextWeb();
		ctx.export = true;
		ctx.exportAction = true;
		ctx.apply(obj);
		boolean full = "full".equals(mode);
		// Mode panel is used when a record export embeds a child list. It omits the html, head and
		// body wrapper and forces full, so every list-visible field is included.
		boolean panel = "panel".equals(mode);
		// The buffer starts at 1024 characters per row plus one for the header, so 9 rows reserve
		// 10240.
		StringBuilder t = new StringBuilder((rows.size() + 1) * 1024);
		if (!panel) {
			String title = Tool.toHTML(obj.getDisplay() + " " + obj.getTitle());
			t.append("<!DOCTYPE html>\n");
			t.append("<html>\n");
			t.append("<head>\n");
			t.append("<meta http-equiv=\"Content-Type\" content=\"" + ServletTool.getMimeTypeWithEncoding("text/html") + "\">\n");
			t.append("<title>"+title+"</title>\n");
			t.append("</head>\n");
			t.append("<body>\n");
		} else
			full = true;

		// Table export
		t.append("<table>\n");
		// Table headers
		t.append("<tr>");
		// The header and row loops apply the same filter, so columns line up: list-visible fields,
		// plus HTML fields whether visible or not.
		for (int i=0; i<obj.getFields().size(); i++) {
			ObjectField f = obj.getField(i);
			// Visible fields and images (11)
			if (!CSVTool.isListVisible(full, obj, f) && f.getType()!=ObjectField.TYPE_HTML) continue;
			String label = f.getShortDisplay();
			if (Tool.isEmpty(label)) label = f.getDisplay();
			t.append("<td bgcolor=\"" + BGCOLOR + "\"><div>");
			t.append(Tool.toHTML(label));
			t.append("</div></td>");
		}
		t.append("</tr>\n");

		// Table rows
		for (int i=0; i<rows.size(); i++) {
			String[] row = rows.get(i);
			t.append("<tr>");
			for (int j=0; j<obj.getFields().size(); j++) {
				ObjectField f = obj.getField(j);
				// Visible fields and images (11)
				if (!CSVTool.isListVisible(full, obj, f) && f.getType()!=ObjectField.TYPE_HTML) {
					continue;
				}
				t.append("<td><div>");
				// Limit field size while computing the value
				int size = f.getSize();
				// A size over 100 is cut to 100 while the value is converted and then restored, so
				// 250 becomes 100 and then 250 again. Each row array is indexed by field position,
				// so it must hold one value per field in object order.
				if (size>100) f.setSize(100);
				t.append(toExportValue(obj, f, row[j]));
				if (size>100) f.setSize(size);
				t.append("</div></td>");
			}
			t.append("</tr>\n");
		}
		t.append("</table>");

		if (!panel) {
			t.append("\n</body>\n");
			t.append("</html>");
		}

		return t.toString();
	}

	/**
	 * Export object into Excel HTML
	 * @param obj Object to export
	 * @param mode Export mode (FULL or LIST)
	 * @return Excel HTML export
	 */
	public static String toExcelHTML(ObjectDB obj, String mode) {
		// Lays out one record as a title table, then a two-column label/value table per field
		// area, then in full mode one child list table per panel view.
		ObjectContextWeb ctx = new ObjectContextWeb();
		ctx.export = true;
		ctx.exportAction = true;
		ctx.apply(obj);
		boolean full = "full".equals(mode);
		StringBuilder t = new StringBuilder();
		// Retrieve current row identifier
		ObjectField rowIdField = obj.getRowIdField();
		String rowId = rowIdField.getValue();

		String title = Tool.toHTML(obj.getDisplay() + " " + obj.getTitle());
		t.append("<!DOCTYPE html>\n");
		t.append("<html>\n");
		t.append("<head>\n");
		t.append("<meta http-equiv=\"Content-Type\" content=\"" + ServletTool.getMimeTypeWithEncoding("text/html") + "\">\n");
		t.append("<title>"+title+"</title>");
		t.append("</head>\n");
		t.append("<body>\n");
		t.append("<table><tr><td><div><b>");
		t.append(title);
		t.append("</b></div></td></tr></table>\n");

		//Table export
		for (int g = 1; g<obj.getFieldAreas().size(); g++) {
			FieldArea fa = obj.getFieldAreas().get(g);
			StringBuilder area = new StringBuilder();
			for (int i = 0; i<fa.getNbFields(); i++) {
				ObjectField f = fa.getField(i, true);
				// Visible fields and images (11)
				if (!CSVTool.isFormVisible(full, obj, f) && f.getType()!=ObjectField.TYPE_HTML) continue;
				// Display field name
				if (f.getValue()==null) f.setValue("");
				area.append("<tr><td bgcolor=\"" + BGCOLOR + "\"><div align=\"right\">");
				area.append(Tool.toHTML(f.getDisplay()));
				area.append("</div></td><td><div>\n");
				// Limit field size while computing the value
				int size = f.getSize();
				if (size>100) f.setSize(100);
				area.append(toExportValue(obj, f, f.getValue()));
				if (size>100) f.setSize(size);
				area.append("</div></td></tr>\n");
			}
			// An area is written only when at least one of its fields passed the filter, and its
			// title table only when the area title is visible.
			if (area.length()>0) {
				if (fa.isTitleVisible()) {
					t.append("<table><tr><td><div><b>");
					t.append(fa.getDisplay());
					t.append("</b></div></td></tr></table>\n");
				}
				t.append("<table>");
				t.append(area);
				t.append("</table>\n");
			}
		}
		// export Panel
		if (full && !obj.getViews().isEmpty()) {
			for (int i=0; i<obj.getViews().size(); i++) {
				View v = obj.getViews().get(i);
				String p = v.getName();
				String spl[] = p.split(";");
				// Panel view names have the form object;field. Only names with at least two parts
				// whose reference canReference accepts are exported, each listing child rows whose
				// link field equals this row id.
				if (spl.length>1 && obj.canReference(spl[0], spl[1])) {
					//Sub object search
					String name = spl[0];
					String field = spl[1];
					// The panel object gets this object as parent context, and its filters are
					// reset before the single link filter is set, so earlier filters do not narrow
					// the child rows.
					ObjectDB child = obj.getGrant().getPanelObject(name, field);
					child.storeParentContext(obj, field, null);
					child.resetFilters();
					child.setFieldFilter(field, rowId);
					List<String[]> rows = child.search(false);
					//Mini table export
					t.append("<table><tr></tr><tr><td><div><b>");
					t.append(v.getDisplay(obj.getGrant().getLang()));
					t.append("</b></div></td></tr></table>");
					// The child rows are rendered in panel mode, as a bare table without the page
					// wrapper.
					t.append(toExcelHTML(child, rows, "panel"));
				}
			}
		}

		t.append("\n</body>\n");
		t.append("</html>");

		return t.toString();
	}

	/**
	 * Internal add sheet method
	 */
	private static void addExcelPOISheet(ExcelPOITool xls, ObjectDB obj, List<String[]> rows, boolean full) {
		// Sheet initialized with the object name
		ExcelPOITool.ExcelSheet sheet = xls.newSheet(obj.getDisplay());

		// Row 0 holds the header labels styled scgr, and each result row follows it. Only
		// list-visible fields are used here, so an HTML field that is not visible is left out,
		// unlike in the HTML export.
		int r = 0;
		ExcelPOITool.ExcelRow line = xls.newRow(r++);
		int c = 0;

		// Build the object fields
		for (int i=0; i<obj.getFields().size(); i++) {
			ObjectField f = obj.getField(i);
			if (!CSVTool.isListVisible(full, obj, f)) continue;

			String label = f.getShortDisplay();
			if (Tool.isEmpty(label)) label = f.getDisplay();
			ExcelPOITool.ExcelCell cell = xls.newCell(c++, label, ExcelPOITool.TYPE_STRING, "scgr", null);
			line.add(cell);
		}

		// Add headers
		sheet.add(line);

		// c restarts at 0 for each row, so after the loop it holds the visible column count (the
		// header count when there are no rows). That count is passed to xls.add together with the
		// sheet.
		for (int i=0; i<rows.size(); i++) {
			line = xls.newRow(r++);
			c = 0;
			String[] row = rows.get(i);
			for (int j=0; j<obj.getFields().size(); j++) {
				ObjectField f = obj.getField(j);
				if (!CSVTool.isListVisible(full, obj, f))
					continue;
				// Give display value for code fields
				ExcelPOITool.ExcelCell cell = xls.newCell(c++, f, toExportValue(obj, f, row[j]));
				line.add(cell);
			}
			// Add rows
			sheet.add(line);
		}
		// Set column size
		xls.add(sheet, c, 1);
	}

	/**
	 * Export object into Excel POI
	 * @param obj Object to export
	 * @param rows List of rows to export
	 * @param mode Export mode (FULL or LIST)
	 * @return Excel export
	 */
	public static byte[] toExcelPOI(ObjectDB obj, List<String[]> rows, String mode) throws Exception {
		// Applies the export context, builds a single sheet and returns the workbook bytes;
		// exceptions propagate to toExcel, which logs them.
		ObjectContextWeb ctx = new ObjectContextWeb();
		ctx.export = true;
		ctx.exportAction = true;
		ctx.apply(obj);

		boolean full = "full".equals(mode);
		ExcelPOITool xls = new ExcelPOITool();
		addExcelPOISheet(xls, obj, rows, full);

		return xls.generateToByteArray();
	}

	/**
	 * Export object into Excel POI
	 * @param obj Object to export
	 * @param mode Export mode (FULL or LIST)
	 * @return Excel export
	 */
	public static byte[] toExcelPOI(ObjectDB obj, String mode) {
		// Builds one sheet for the record's form and then one extra sheet per exported panel
		// child, all in the same workbook.
		ObjectContextWeb ctx = new ObjectContextWeb();
		ctx.export = true;
		ctx.exportAction = true;
		ctx.apply(obj);
		try {
			boolean full = "full".equals(mode);
			// Retrieve current row identifier
			ObjectField rowIdField = obj.getRowIdField();
			String rowId = rowIdField.getValue();

			ExcelPOITool xls = new ExcelPOITool();
			// Sheet initialized with the object name
			ExcelPOITool.ExcelSheet sheet = xls.newSheet(obj.getDisplay());

			int r = 0;
			int c = 0;
			// Areas from index 1 become rows. An area title row styled scw is written before the
			// first field when the title is visible, even if none of the area's fields turns out
			// visible. Each visible field then gets a row with its label in column 0 and its value
			// in column 1.
			for (int g = 1; g  < obj.getFieldAreas().size(); g++) {
				FieldArea fa = obj.getFieldAreas().get(g);
				for (int i=0; i<fa.getNbFields(); i++) {
					if (i==0 && fa.isTitleVisible()) {
						ExcelPOITool.ExcelRow line = xls.newRow(r++);
						c = 0;
						if (i==0 && fa.isTitleVisible()) {
							ExcelPOITool.ExcelCell cell = xls.newCell(c++, fa.getDisplay(), ExcelPOITool.TYPE_STRING, "scw", null);
							line.add(cell);
						}
						sheet.add(line);
					}
					ObjectField f = fa.getField(i, true);
					if (!CSVTool.isFormVisible(full, obj, f)) continue;
					// Display field name
					ExcelPOITool.ExcelRow line = xls.newRow(r++);
					c = 0;
					ExcelPOITool.ExcelCell cell = xls.newCell(c++, f.getDisplay(), ExcelPOITool.TYPE_STRING, "scgr", null);
					line.add(cell);
					// Give the value in second column
					cell = xls.newCell(c++, f, toExportValue(obj, f, f.getValue()));
					line.add(cell);
					// Add row
					sheet.add(line);
				}
			}
			// The form sheet is added with a column count of two, for label and value.
			xls.add(sheet, 2, 0);

			// Export panel
			if (full && !obj.getViews().isEmpty()) {
				// Each panel child becomes its own sheet after the form sheet, filtered on its
				// link field with this row id as in the HTML export.
				for (int i=0; i  < obj.getViews().size(); i++) {
					View v = obj.getViews().get(i);
					String p = v.getName();
					if (p.split(";").length > 1) {
						//Sub object search
						String name = p.split(";")[0];
						String field = p.split(";")[1];
						if(obj.canReference(name, field)) {
							ObjectDB child = obj.getGrant().getPanelObject(name, field);
							child.storeParentContext(obj, field, null);
							child.resetFilters();
							child.setFieldFilter(field, rowId);
							List<String[]> rows = child.search(false);
							addExcelPOISheet(xls, child, rows, full);
						}
					}
				}
			}

			return xls.generateToByteArray();
		} catch (Exception e) {
			// Any exception yields null, which toExcel returns as it is.
			return null;
		}
	}

	/**
	 * Export list of objects to CSV
	 * @param obj Object to export
	 * @param res List of objects to export
	 * @param mode Export mode (FULL or LIST)
	 * @param sep Separator
	 * @param techfields Technical fields flag
	 * @return String
	 */
	public static String toCSV(ObjectDB obj, List<String[]> res, String mode, String sep, boolean techfields) {
		// Applies the export context and delegates to CSVTool; display sets techfields from the
		// user's admin group responsibility.
		ObjectContextWeb ctx = new ObjectContextWeb();
		ctx.export = true;
		ctx.exportAction = true;
		ctx.apply(obj);
		return CSVTool.objectToCSV(obj, res, mode, sep, null, techfields);
	}

	/**
	 * Method export the current object list to a PDF file
	 * @param obj Object to export
	 * @param rows List of objects to export
	 * @param mode Export mode (FULL or LIST)
	 * @param r Http response
	 */
	public void toPDF(ObjectDB obj, List<String[]> rows, String mode, HttpServletResponse r) {
		// Writes to the response stream; an IOException while getting it is logged and nothing is
		// written.
		try {
			toPDF(obj, rows, mode, r.getOutputStream());
		} catch(IOException e) {
			AppLog.log("ECORED0001", getClass(), "toPDF", obj.getName(), e);
		}
	}

	/**
	 * Method export the current object list to a PDF file
	 * @param obj Object to export
	 * @param rows List of objects to export
	 * @param mode Export mode (FULL or LIST)
	 * @param out Output stream
	 */
	public static void toPDF(ObjectDB obj, List<String[]> rows, String mode, OutputStream out) {
		ObjectContextWeb ctx = new ObjectContextWeb();
		ctx.export = true;
		ctx.exportAction = true;
		ctx.apply(obj);
		boolean full = "full".equals(mode);
		//PDF document
		Document d = new Document(PageSize.A4.rotate(), 35, 35, 35, 35);
		try {
			//General properties
			d.addTitle(obj.getDisplay());
			d.addSubject(obj.getDisplay());
			d.addAuthor(Globals.getPlatformVendor());
			d.addCreator(Globals.getPlatformName());
			d.addCreationDate();

			//Fonts
			Font m_title = FontFactory.getFont("Helvetica", 12, Font.BOLD, Color.BLACK);
			Font m_normal = FontFactory.getFont("Helvetica", 8, Font.NORMAL, Color.BLACK);
			Font m_head = FontFactory.getFont("Helvetica", 8, Font.BOLD, Color.BLACK);
			//Writer
			PdfWriter.getInstance(d, out);
			//Open
			d.open();
			//Title
			Phrase sTitle = new Phrase(obj.getDisplay(), m_title);
			d.add(sTitle);
			// nb counts the list-visible fields and sets the table's column count, one header cell
			// per counted field.
			int nb = 0;
			for (int j=0; j<obj.getFields().size(); j++) {
				ObjectField f = obj.getField(j);
				if (CSVTool.isListVisible(full, obj, f))
					nb++;
			}
			//Table
			Table table = new Table(nb, 10);
			table.setPadding(2);
			table.setSpacing(0);
			table.setWidth(100);
			table.setBorderWidth(1);
			table.setBorderWidth(0);
			//First headers
			for (int j=0; j<obj.getFields().size(); j++) {
				ObjectField f = obj.getField(j);
				if (!CSVTool.isListVisible(full, obj, f))
					continue;
				//Create
				String label = f.getShortDisplay();
				if (Tool.isEmpty(label)) label = f.getDisplay();
				Cell cell = new Cell(new Phrase(label, m_head));
				cell.setBackgroundColor(Color.GRAY);
				// Alignment 1 is iText's centre alignment, applied to the grey header cells.
				cell.setHorizontalAlignment(1);
				table.addCell(cell);
			}
			//End header
			table.endHeaders();
			//Set bg color for rows
			table.setBackgroundColor(Color.WHITE);
			//Rows
			for (int i=0; i<rows.size(); i++) {
				String[] row = rows.get(i);
				for (int j=0; j<obj.getFields().size(); j++) {
					ObjectField f = obj.getField(j);

					if (!CSVTool.isListVisible(full, obj, f)) continue;
					// Images (11) are skipped
					if (f.getType()==ObjectField.TYPE_HTML) continue;
					// toExportValue leaves date and date-time codes raw, so the PDF export formats
					// them below with the grant's date format.
					String val = toExportValue(obj, f, row[j]);
					//Set align: numeric types (1, 2, 26) to the right
					if (f.getType()==ObjectField.TYPE_INT || f.getType()==ObjectField.TYPE_FLOAT || f.getType()==ObjectField.TYPE_BIGDECIMAL)
						table.setAlignment(2);
					else
						table.setAlignment(0);

					// Date (4) and date/time (5) formatting
					if (f.getType()==ObjectField.TYPE_DATE)
						val = Tool.toFormattedDate(val, obj.getGrant().getDateFormat());
					else if (f.getType()==ObjectField.TYPE_DATETIME)
						val = Tool.toFormattedDatetime(val, obj.getGrant().getDateFormat());

					table.addCell(new Phrase(val, m_normal));
				}
			}
			d.add(table);
			//Close
			d.close();
		} catch (Exception e) {
			// On failure the error is logged and the document is closed if it is still open. A
			// failure while closing is logged as well.
			AppLog.log("ECORED0001", ObjectImportExport.class, "toPDF", obj.getName(), e);
			try {
				if (d.isOpen()) d.close();
			} catch (Exception ce) {
				AppLog.log("ECORED0001", ObjectImportExport.class, "toPDF", obj.getName(), ce);
			}
			d = null;
		}
	}

	/**
	 * Export a list of records to an XML string
	 * @param obj Object to export
	 * @param rows Rows to export
	 * @param mode Export mode (FULL or LIST)
	 * @param timestamp Include timestamp fields
	 * @param inline Inline documents
	 * @return String
	 */
	public static String toXML(ObjectDB obj, List<String[]> rows, String mode, boolean timestamp, boolean inline) {
		// Each row's first column is used as its id and exported through a batch instance of the
		// object. The map h and the FlowXML returned by each call are fed into the next call, so
		// every record accumulates into one flow.
		Integration io = new Integration();
		Map<String, String> h = new HashMap<>();

		boolean full = "full".equals(mode);
		FlowXML flow = new FlowXML(false);
		ObjectDB tmp = obj.getGrant().getBatchObject(obj.getName());
		for (int i=0; i<rows.size(); i++) {
			String id = rows.get(i)[0];
			Message m = io.exportObject(obj.getGrant(), tmp, id, false, full, h, flow, obj.getSearchLimit(), timestamp, false, inline);
			h = (HashMap)m.get("h");
			flow = m.getResultXML();
		}
		return flow.toString();
	}

	/**
	 * Export an object to an XML string
	 * @param obj Object to export
	 * @param mode Export mode (FULL or LIST)
	 * @param timestamp Include timestamp fields
	 * @param inline Inline documents
	 * @return String
	 */
	public static String toXML(ObjectDB obj, String mode, boolean timestamp, boolean inline) {
		// Exports the object's current row id into a fresh flow and returns the flow text, or the
		// error message when the message is not ok.
		boolean full = "full".equals(mode);
		Integration io = new Integration();
		String id = obj.getRowId();
		ObjectDB tmp = obj.getGrant().getBatchObject(obj.getName());
		Message m = io.exportObject(obj.getGrant(), tmp, id, false, full, new HashMap<String, String>(), new FlowXML(false), obj.getSearchLimit(), timestamp, false, inline);
		return m.isOk() ? m.getResultXML().toString() : m.getError();
	}

	/** Export list of records into JSON
	 * @param inline Inline docs
	 * @return export */
	public static String toJSON(ObjectDB obj, List<String[]> rows, boolean inline) {
		// Wraps the rows as {name, action: upsert, data: [...]} and pretty-prints it with an
		// indent of 2. The inline flag is passed for all three InlineParam arguments.
		return new JSONObject().put("name", obj.getName()).put("action", "upsert").put("data", new JSONArray(JSONTool.listToJson(obj, rows, new Parameters.InlineParam(inline, inline, inline), ObjectCore.CONTEXT_NONE, null, false, false, false, null))).toString(2);
	}

	/** Export list of records into YAML
	 * @param inline Inline docs
	 * @return export */
	public static String toYAML(ObjectDB obj, List<String[]> rows, boolean inline) {
		// Converts the JSON text produced by toJSON, so both formats carry the same content.
		return JSONTool.toYAML(toJSON(obj, rows, inline));
	}

	/**
	 * Method export a file to ZIP archive
	 * @param obj Object to export
	 * @param row_id row identifier
	 * @param mode Export mode (FULL or LIST)
	 * @param r Http response
	 * @param timestamp Include timesamp fields
	 */
	public String toZIP(ObjectDB obj, String row_id, String mode, HttpServletResponse r, boolean timestamp) {
		// Returns null on success, or the message of the IOException raised while getting the
		// response stream.
		try {
			return toZIP(obj, row_id, mode, r.getOutputStream(), timestamp);
		} catch (IOException e) {
			return e.getMessage();
		}
	}

	/**
	 * Method export a file to ZIP archive
	 * @param obj Object to export
	 * @param row_id row identifier
	 * @param mode Export mode (FULL or LIST)
	 * @param out Output stream
	 * @param timestamp Include timesamp fields
	 */
	public static String toZIP(ObjectDB obj, String row_id, String mode, OutputStream out, boolean timestamp) {
		// With a row id, a fresh batch instance with reset filters is exported; without one, the
		// given object is passed as it is.
		boolean full = "full".equals(mode);
		Integration io = new Integration();
		ObjectDB tmp = obj;
		if (row_id!=null) {
			tmp = obj.getGrant().getBatchObject(obj.getName());
			tmp.resetFilters();
		}
		Message m = io.exportObject(obj.getGrant(), tmp, row_id, full, full, new HashMap(), new FlowXML(false), timestamp, true, false);
		// A null message is treated as nothing selected, and an info event text is returned
		// instead.
		if (m==null) return Message.formatEvent("NO_SELECTION", null, "INFO", null);
		if (m.isOk()) {
			try {
				// The result ZIP stream is copied to out with transferTo and closed by the
				// try-with-resources. out is then flushed and closed, and null signals success.
				try (FileTool.DeleteOnCloseInputStream z = new FileTool.DeleteOnCloseInputStream(m.getResultZIP())) {
					z.transferTo(out);
				}
				out.flush();
				out.close();
				return null;
			} catch(Exception e) {
				return e.getMessage();
			}
		} else
			return m.getError();
	}

	/**
	 * Method export an object with its documents to a ZIP archive (ARC)
	 * @param obj Object to export
	 * @param mode Export mode (FULL or LIST)
	 * @param response Http response
	 */
	public String toARC(ObjectDB obj, String mode, HttpServletResponse response) {
		// A failure to get the stream is reported with the same 'Unable to build zip' prefix the
		// static variant uses.
		try {
			return toARC(obj, mode, response.getOutputStream());
		} catch (IOException e) {
			return "Unable to build zip: " + e.getMessage();
		}
	}

	/**
	 * Method export an object with its documents to a ZIP archive (ARC)
	 * @param obj Object to export
	 * @param mode Export mode (FULL or LIST)
	 * @param out Output stream
	 */
	public static String toARC(ObjectDB obj, String mode, OutputStream out) {
		String err = null;
		// A unique temporary directory under the admin tmp dir, named from the current time and a
		// 10-character random string, holds the files to zip. The finally block deletes it
		// whatever the outcome.
		String tmpdir = Grant.getSystemAdmin().getTmpDir() + "/zip-" + System.currentTimeMillis() + "-" + Tool.randomString(10);
		boolean full = "full".equals(mode);
		try {
			File tmp = new File(tmpdir);
			tmp.mkdirs();

			List<String> files = new ArrayList<>();

			// Copy data excel in tmp
			String file = obj.getName() + ".xls";
			// The data file is named after the object with an .xls suffix whatever EXCEL_MODE is,
			// and holds the single-record output of toExcel.
			try (FileOutputStream fos = new FileOutputStream(tmpdir + "/" + file)) {
				fos.write(toExcel(obj, mode));
			}
			files.add(file);

			// Copy docs
			for (int i=1; i<obj.getFields().size(); i++) {
				ObjectField f = obj.getField(i);
				DocumentDB doc = f.getDocument(obj.getGrant());
				if (doc!=null && CSVTool.isFormVisible(full, obj, f)) {
					String path = doc.getPath();
					if (path!=null && path.length()>0) {
						String docName = path.substring(path.lastIndexOf('/') + 1);
						File src = new File(Grant.getSystemAdmin().getDocDir() + "/" + path);
						String dstPath = f.getDisplay() + "/" + docName;
						File dst = new File(tmpdir + "/" + dstPath);
						Tool.copyFile(src, dst, true);
						files.add(dstPath);
					}
				}
			}

			// zip all files
			byte zip[] = FileTool.readFileAsBytes(ZIPTool.build(tmpdir, obj.getName()+".zip", files));
			// ZIPTool.build archives the listed relative paths under tmpdir. The whole archive is
			// read into memory, written to out, and out is flushed and closed.
			out.write(zip);
			out.flush();
			out.close();
		} catch (Exception e) {
			err = "Unable to build zip: " + e.getMessage();
			AppLog.log("ECORED0001", ObjectImportExport.class, "exportARC", "Unable to build zip", e);
		} finally {
			// remove tmpdir recursively
			File tmp = new File(tmpdir);
			if (tmp.isDirectory())
				FileTool.deleteFileOrDir(tmp);
		}
		// null means the archive was written; otherwise the text starts with 'Unable to build
		// zip'.
		return err;
	}
}
