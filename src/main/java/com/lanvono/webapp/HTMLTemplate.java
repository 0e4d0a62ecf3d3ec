package com.lanvono.webapp;

import com.lanvono.util.Grant;
import com.lanvono.util.ObjectCore;
import com.lanvono.util.ObjectField;
import com.lanvono.util.PlaceMap;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.HTMLTool;

import java.util.List;

/**
 * HTML template utilities
 */
public class HTMLTemplate {
	/** Default form name */
	public static final String DEFAULT_FORM_NAME = "objectform";

	/**
	 * Open zone tag
	 * @deprecated
	 */
	@Deprecated
	public static final String TAG_OPEN_ZONE = "OPENZONE";
	/**
	 * Close zone tag
	 * @deprecated
	 */
	@Deprecated
	public static final String TAG_CLOSE_ZONE = "CLOSEZONE";
	/**
	 * Zone tag
	 * @deprecated
	 */
	@Deprecated
	public static final String TAG_ZONE = "ZONE";
	/**
	 * Object name tag
	 * @deprecated
	 */
	@Deprecated
	public static final String TAG_OBJECT_NAME = "OBJNAME";
	/**
	 * Object instance tag
	 * @deprecated
	 */
	@Deprecated
	public static final String TAG_OBJECT_INST = "OBJINST";
	/**
	 * Object label tag
	 * @deprecated
	 */
	@Deprecated
	public static final String TAG_OBJECT_LABEL = "OBJLABEL";
	/**
	 * System parameter tag
	 * @deprecated
	 */
	@Deprecated
	public static final String TAG_SYSPARAM = "SYSPARAM";
	/**
	 * Text tag
	 * @deprecated
	 */
	@Deprecated
	public static final String TAG_TEXT = "TEXT";
	/**
	 * Field label tag
	 * @deprecated
	 */
	@Deprecated
	public static final String TAG_FIELD_LABEL = "LABEL";
	/**
	 * Field value tag
	 * @deprecated
	 */
	@Deprecated
	public static final String TAG_FIELD_VALUE = "VALUE";
	/**
	 * Field input tag
	 * @deprecated
	 */
	@Deprecated
	public static final String TAG_FIELD_INPUT = "INPUT";
	/**
	 * Field label and input tag
	 * @deprecated
	 */
	@Deprecated
	public static final String TAG_FIELD_LABELINPUT = "LABELINPUT";
	/**
	 * Object parameter tag
	 * @deprecated
	 */
	@Deprecated
	public static final String TAG_PARAM = "PARAM";
	/**
	 * Action button tag
	 * @deprecated
	 */
	@Deprecated
	public static final String TAG_ACTION = "ACTION";
	/**
	 * Save button tag
	 * @deprecated
	 */
	@Deprecated
	public static final String TAG_SAVE = "SAVE";
	/**
	 * Save and close button tag
	 * @deprecated
	 */
	@Deprecated
	public static final String TAG_SAVECLOSE = "SAVECLOSE";
	/**
	 * Close button tag
	 * @deprecated
	 */
	@Deprecated
	public static final String TAG_CLOSE = "CLOSE";
	/**
	 * Map tag
	 * @deprecated
	 */
	@Deprecated
	public static final String TAG_MAP = "MAP";

	/** User session */
	protected Grant m_grant;
	/** HTML form name */
	protected String m_form;
	/** Template */
	protected StringBuilder m_template;

	/** Returns the template containing the tags to replace */
	public StringBuilder getTemplate() { return m_template; }
	/** Sets the template containing the tags to replace */
	public void setTemplate(StringBuilder template) { m_template = template; }
	/** Sets the template containing the tags to replace */
	public void setTemplate(String template) { m_template = new StringBuilder(template); }

	/** Returns the HTML form name */
	public String getFormName() { return m_form; }

	/**
	 * Constructor
	 * @param template Template
	 * @param form Form name or object code (used in getFormDivId(form, id) and getFormAreaId(form, id))
	 * @param grant Session grant
	 */
	public HTMLTemplate(String template, String form, Grant grant) {
		m_grant = grant;
		m_form = form;
		setTemplate(template);
	}

	/**
	 * Substitute zones
	 * @deprecated
	 */
	@Deprecated
	public void substituteZones() {
		int idx1, idx2, n = 0;
		// Open area
		for (idx1 = m_template.indexOf("[" + TAG_OPEN_ZONE); idx1 != -1; idx1 = m_template.indexOf("[" + TAG_OPEN_ZONE)) {
			n++;
			// Determine options
			idx2 = m_template.indexOf("]", idx1);
			String[] p = idx2 > idx1 + ("[" + TAG_OPEN_ZONE + ":").length() ?
					m_template.substring(idx1 + ("[" + TAG_OPEN_ZONE + ":").length(), idx2).split(":") :
					new String[] {};
			String name      = p.length > 0 ? p[0] : "zone" + n;
			String title     = p.length > 1 ? p[1] : null;
			boolean collapse = p.length > 2 ? "1".equals(p[2]) : true;
			boolean collab   = p.length > 3 ? "1".equals(p[3]) : false;
			// Replace zone
			m_template = m_template.replace(idx1, idx2 + 1,
					HTMLTool.openSimpleArea(m_grant, m_form, name, title == null || "".equals(title) ? null : m_grant.T(title), collapse, collab, 0, 0, 0, null, true) +
					"<div id=\"" + HTMLTool.getFormDivId(m_form, name + "_content") + "\">");
		}
		// Close area
		for (idx1 = m_template.indexOf("[" + TAG_CLOSE_ZONE + "]"); idx1 != -1; idx1 = m_template.indexOf("[" + TAG_CLOSE_ZONE + "]")) {
			// Replace zones
			m_template = m_template.replace(idx1, idx1 + ("[" + TAG_CLOSE_ZONE + "]").length(),
					"</div>" + HTMLTool.closeSimpleArea());
		}
		// Simple area
		for (idx1 = m_template.indexOf("[" + TAG_ZONE); idx1 != -1; idx1 = m_template.indexOf("[" + TAG_ZONE)) {
			n++;
			// Determine options
			idx2 = m_template.indexOf("]", idx1);
			String[] p = idx2 > idx1 + ("[" + TAG_ZONE + ":").length() ?
					m_template.substring(idx1 + ("[" + TAG_ZONE + ":").length(), idx2).split(":") :
					new String[] {};
			String name      = p.length > 0 ? p[0] : "zone" + n;
			String title     = p.length > 1 ? p[1] : null;
			boolean collapse = p.length > 2 ? "1".equals(p[2]) : true;
			boolean collab   = p.length > 3 ? "1".equals(p[3]) : false;
			// Replace zone
			m_template = m_template.replace(idx1, idx2 + 1,
					HTMLTool.simpleArea(m_grant, m_form, name,
							title == null || "".equals(title) ? null : m_grant.T(title),
							"<div id=\"" + HTMLTool.getFormDivId(m_form, name + "_content") + "\"></div>",
							collapse, collab, 0, null, true));
		}
	}

	/**
	 * Substitute system parameters
	 * @deprecated
	 */
	@Deprecated
	public void substituteSystemParameters() {
		int idx1, idx2;
		for (idx1 = m_template.indexOf("[" + TAG_SYSPARAM + ":"); idx1 != -1; idx1 = m_template.indexOf("[" + TAG_SYSPARAM + ":")) {
			// Replace system parameters
			idx2 = m_template.indexOf("]", idx1);
			String param = m_template.substring(idx1 + ("[" + TAG_SYSPARAM + ":").length(), idx2);
			m_template = m_template.replace(idx1, idx2 + 1, m_grant.getParameter(param));
		}
	}

	/**
	 * Substitute texts
	 * @deprecated
	 */
	@Deprecated
	public void substituteTexts() {
		int idx1, idx2;
		for (idx1 = m_template.indexOf("[" + TAG_TEXT + ":"); idx1 != -1; idx1 = m_template.indexOf("[" + TAG_TEXT + ":")) {
			// Replace TEXT tags
			idx2 = m_template.indexOf("]", idx1);
			String textcode  = m_template.substring(idx1 + ("[" + TAG_TEXT + ":").length(), idx2);
			String textvalue = m_grant.T(textcode);
			m_template = m_template.replace(idx1, idx2 + 1, textvalue != null ? textvalue : "");
		}
	}

	/**
	 * Substitute field tag
	 * @param tag Type of tag to replace
	 * @param input input name of the field to substitute
	 * @param content content replacing the tag
	 * @return boolean true if tag is successfully replaced
	 * @deprecated
	 */
	@Deprecated
	protected boolean substituteFieldTag(String tag, String input, String content) {
		int idx1 = m_template.indexOf("[" + tag + ":" + input + "]");
		if (idx1 != -1) {
			int idx2 = m_template.indexOf("]", idx1);
			m_template = m_template.replace(idx1, idx2 + 1, content);
			return true;
		}
		return false;
	}

	/**
	 * Substitute label
	 * @param input input name of the field to substitute
	 * @param content content replacing the tag
	 * @return boolean true if tag is successfully replaced
	 * @deprecated
	 */
	@Deprecated
	public boolean substituteLabel(String input, String content) {
		return substituteFieldTag(TAG_FIELD_LABEL, input, content);
	}

	/**
	 * Substitute value
	 * @param input input name of the field to substitute
	 * @param content content replacing the tag
	 * @return boolean true if tag is successfully replaced
	 * @deprecated
	 */
	@Deprecated
	public boolean substituteValue(String input, String content) {
		return substituteFieldTag(TAG_FIELD_VALUE, input, content);
	}

	/**
	 * Substitute input
	 * @param input input name of the field to substitute
	 * @param content content replacing the tag
	 * @return boolean true if tag is successfully replaced
	 * @deprecated
	 */
	@Deprecated
	public boolean substituteInput(String input, String content) {
		return substituteFieldTag(TAG_FIELD_INPUT, input, content);
	}

	/**
	 * Substitute labels and inputs
	 * @param input input name of the field to substitute
	 * @param content content replacing the tag
	 * @return boolean true if labels are sucessfully replaced
	 * @deprecated
	 */
	@Deprecated
	public boolean substituteLabelInput(String input, String content) {
		return substituteFieldTag(TAG_FIELD_LABELINPUT, input, content);
	}

	/**
	 * Substitute labels
	 * @param fields Business object fields
	 * @deprecated
	 */
	@Deprecated
	public void substituteLabels(List<ObjectField> fields) {
		ObjectField field;
		int idx1, idx2;
		for (idx1 = m_template.indexOf("[" + TAG_FIELD_LABEL + ":"); idx1 != -1; idx1 = m_template.indexOf("[" + TAG_FIELD_LABEL + ":")) {
			// Find field
			idx2 = m_template.indexOf("]", idx1);
			String input = m_template.substring(idx1 + ("[" + TAG_FIELD_LABEL + ":").length(), idx2);
			field = Tool.getFieldFromInput(fields, input);
			// Replace field label
			String label = field == null ? "" : field.getDisplay();
			m_template = m_template.replace(idx1, idx2 + 1, label);
		}
	}

	/**
	 * Substitute parameters
	 * @param obj Business object
	 * @deprecated
	 */
	@Deprecated
	public void substituteParameters(ObjectCore obj) {
		int idx1, idx2;
		for (idx1 = m_template.indexOf("[" + TAG_PARAM + ":"); idx1 != -1; idx1 = m_template.indexOf("[" + TAG_PARAM + ":")) {
			// Replace object parameters
			idx2 = m_template.indexOf("]", idx1);
			String param = m_template.substring(idx1 + ("[" + TAG_PARAM + ":").length(), idx2);
			m_template = m_template.replace(idx1, idx2 + 1, obj.getParameter(param));
		}
	}

	/**
	 * Coordinates of a place map
	 * @param coords value "latitude;longitude", for example "48.85;2.35"
	 * @return latitude and longitude, or null when the value is empty or not two numbers
	 */
	public static String[] mapCoordinates(String coords) {
		if (Tool.isEmpty(coords)) return null;
		try {
			String[] c = coords.split(";");
			return new String[] { String.valueOf(Double.parseDouble(c[0])), String.valueOf(Double.parseDouble(c[1])) };
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Substitute place maps
	 * @param obj Business object
	 * @deprecated
	 */
	@Deprecated
	public void substitutePlaceMaps(ObjectCore obj) {
		int idx1, idx2;
		boolean first = true;
		for (idx1 = m_template.indexOf("[" + TAG_MAP + ":"); idx1 != -1; idx1 = m_template.indexOf("[" + TAG_MAP + ":")) {
			// Replace place map
			idx2 = m_template.indexOf("]", idx1);
			String[] ps = m_template.substring(idx1 + ("[" + TAG_MAP + ":").length(), idx2).split(":");
			String name = ps[0];
			int w = 0; try { if (ps.length > 1) w = Integer.parseInt(ps[1]); } catch(Exception e) {/*Ignore*/}; if (w == 0) w = 350;
			int h = 0; try { if (ps.length > 2) h = Integer.parseInt(ps[2]); } catch(Exception e) {/*Ignore*/}; if (h == 0) h = 250;
			String title = ps.length > 3 ? m_grant.T(ps[3]) : null;
			PlaceMap p = obj.getPlaceMap(name);
			String js = "";
			if (p != null) {
				String id = HTMLTool.getFormAreaId(m_form, "map_" + name);
				String coords = obj.getInput(p.getCoordinatesFieldName()).getValue();
				String[] c = mapCoordinates(coords);
				String zoom = "14";
				String info = "";
				if(p.getLabel1FieldName() != null)
					info += "<b>" + Tool.toHTML(obj.getInput(p.getLabel1FieldName()).getValue()) + "</b>";
				if(p.getLabel2FieldName() != null)
					info += ("".equals(info) ? "" : "<br/>") + "<i>" + Tool.toHTML(obj.getInput(p.getLabel2FieldName()).getValue()) + "</i>";
				if(p.getLabel3FieldName() != null)
					info += ("".equals(info) ? "" : "<br/>") + Tool.toHTML(obj.getInput(p.getLabel3FieldName()).getValue());
				js = (first ? HTMLTool.placeMapIncludes() : "") +
						(title == null ? "" : HTMLTool.openSimpleArea(m_grant, m_form, "map_container_" + name, title, true, false, 0, 0, 0, null, true)) +
						"<div id=\"" + id + "\" style=\"width: " + w + "px; height: " + h + "px;\"></div>" +
						(title == null ? "" : HTMLTool.closeSimpleArea()) +
						(c == null ? "" : HTMLTool.jsBlock("Lanvono.Gmap.simpleDisplay(\"" + id + "\", " + c[0] + ", " + c[1] + ", " + zoom + ", null, \"<p>" + info + "</p>\");"));
				first = false;
			}
			m_template = m_template.replace(idx1, idx2 + 1, js);
		}
	}

	/**
	 * Substitute other tags
	 * @param obj Business object
	 * @deprecated
	 */
	@Deprecated
	public void substituteOthers(ObjectCore obj) {
		int idx1, idx2;
		for (idx1 = m_template.indexOf("[" + TAG_OBJECT_NAME); idx1 != -1; idx1 = m_template.indexOf("[" + TAG_OBJECT_NAME)) {
			// Replace object name
			idx2 = m_template.indexOf("]", idx1);
			m_template = m_template.replace(idx1, idx2 + 1, obj.getName());
		}
		for (idx1 = m_template.indexOf("[" + TAG_OBJECT_INST); idx1 != -1; idx1 = m_template.indexOf("[" + TAG_OBJECT_INST)) {
			// Replace object instance
			idx2 = m_template.indexOf("]", idx1);
			m_template = m_template.replace(idx1, idx2 + 1, obj.getInstanceName());
		}
		for (idx1 = m_template.indexOf("[" + TAG_OBJECT_LABEL); idx1 != -1; idx1 = m_template.indexOf("[" + TAG_OBJECT_LABEL)) {
			// Replace object label
			idx2 = m_template.indexOf("]", idx1);
			m_template = m_template.replace(idx1, idx2 + 1, obj.getDisplay());
		}
	}

	/**
	 * Open a standard HTML block
	 * @param cls CSS class
	 * @param id Identifier
	 * @param visible Visible flag
	 * @return HTML block opening
	 */
	public static String openStandardBlock(String cls, String id, boolean visible) {
		return	"<div" + (cls == null ? "" : " class=\"" + cls + "\"") + (id == null ? "" : " id=\"" + id + "\"") + (visible ? "" : " style=\"display:none\"") + ">";
	}

	/**
	 * Close a standard HTML block
	 * @return HTML closing block
	 */
	public static String closeStandardBlock() {
		return "</div>";
	}

	/**
	 * Standard HTML block (div)
	 * @param content HTML content
	 * @param cls CSS class
	 * @param id Identifier
	 * @param visible Visible flag
	 * @return HTML block
	 */
	public static String standardBlock(String content, String cls, String id, boolean visible) {
		return openStandardBlock(cls, id, visible) + content + closeStandardBlock();
	}

	/**
	 * Open a standard HTML field block
	 * @param hover Hover info
	 * @param cls CSS class
	 * @param id Identifier
	 * @param visible Visible flag
	 * @return HTML block
	 */
	public static String openStandardFieldnameCell(String hover, String cls, String id, boolean visible) {
		String h = !Tool.isEmpty(hover) ? hover : null;
		String c = Tool.isEmpty(cls) ? "workfieldname" : cls;
		String td = "<td class=\"" + c + (h == null ? "" : " curs_help") + "\" title=\"" + (h == null ? "" : h) + "\">";
		return td + openStandardBlock(c, id == null ? null : id + "_label", visible);
	}

	/**
	 * Close a standard HTML field block
	 * @return HTML block
	 */
	public static String closeStandardFieldnameCell() {
		return closeStandardBlock() + "</td>";
	}

	/**
	 * Standard HTML field name cell
	 * @param content HTML content
	 * @param hover Hover info
	 * @param cls CSS class
	 * @param id Identifier
	 * @param visible Visible flag
	 * @return HTML block
	 */
	public static String standardFieldnameCell(String content, String hover, String cls, String id, boolean visible) {
		return openStandardFieldnameCell(hover, cls, id, visible) + content + closeStandardFieldnameCell();
	}

	/**
	 * Open a standard HTML field value cell
	 * @param cls CSS class
	 * @param id Identifier
	 * @param visible Visible flag
	 * @return HTML block
	 */
	public static String openStandardFieldCell(String cls, String id, boolean visible) {
		String c = Tool.isEmpty(cls) ? "workfield" : (cls.startsWith("+") ? ("workfield " + cls.substring(1)) : cls);
		String td = "<td class=\"" + c + "\">";
		return td + openStandardBlock(c, id == null ? null : id + "_input", visible);
	}

	/**
	 * Close a standard HTML field value cell
	 * @return HTML block
	 */
	public static String closeStandardFieldCell() {
		return closeStandardBlock() + "</td>";
	}

	/**
	 * Standard HTML field value cell
	 * @param content HTML content
	 * @param cls CSS class
	 * @param id Identifier
	 * @param visible Visible flag
	 * @return HTML block
	 */
	public static String standardFieldCell(String content, String cls, String id, boolean visible) {
		return openStandardFieldCell(cls, id, visible) + content + closeStandardFieldCell();
	}

	/**
	 * Standard HTML field block
	 * @param nameContent HTML content
	 * @param nameHover Hover info
	 * @param nameCls CSS class
	 * @param valueContent HTML content
	 * @param valueCls CSS class
	 * @param compact Compact flag
	 * @param id Identifier
	 * @param visible Visible flag
	 * @return HTML block
	 */
	public static String standardFieldBlock(String nameContent, String nameHover, String nameCls, String valueContent, String valueCls, boolean compact, String id, boolean visible) {
		// Name and value cells
		String label = standardFieldnameCell(nameContent, nameHover, nameCls, id, visible);
		String cell = standardFieldCell(valueContent, valueCls, id, visible);
		return standardFieldBlock(label, cell, compact, id, visible);
	}

	/**
	 * Standard HTML field block
	 * @param labelCell Label cell
	 * @param fieldCell Field cell
	 * @param compact Compact flag
	 * @param id Identifier
	 * @param visible Visible flag
	 * @return HTML block
	 */
	public static String standardFieldBlock(String labelCell, String fieldCell, boolean compact, String id, boolean visible) {
		// Name and value cells
		return compact ?
			"<tr" +  (id == null ? "" : " id=\"" + id + "_tr\"") + (visible ? "" : " style=\"display:none;\"") + ">" + labelCell + "</tr>" +
			"<tr" +  (id == null ? "" : " id=\"" + id + "_tr2\"") + (visible ? "" : " style=\"display:none;\"") + ">" + fieldCell + "</tr>"
		:
			"<tr" +  (id == null ? "" : " id=\"" + id + "_tr\"") + (visible ? "" : " style=\"display:none;\"") + ">" + labelCell + fieldCell + "</tr>";
	}
}
