/*
 * Supplies the shared behaviour of the user-side creation workflows that extend it.
 * postInstantiate reads the easy-mode flag, picks a default module name and resolves its id, and
 * stores all three in fields. The simplify methods take one process object each and hide most of
 * its form, then show a chosen set of fields again. Two of them also prefill the module reference
 * from the stored fields, so they must run after postInstantiate. The getTd helpers build HTML
 * table cells, with one markup for responsive grants and another, with classes and wrapping divs,
 * for the rest.
 */
package com.lanvono.workflows.WorkflowUser;

import com.lanvono.bpm.Processus;
import com.lanvono.objects.System.Module;
import com.lanvono.util.Grant;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.SystemParameters;
import com.lanvono.util.Tool;

public class CreateCommon extends Processus {
	private static final long serialVersionUID = 1L;

	/**
	 * Set from the grant's flag in postInstantiate; it picks the source of moduleName and the
	 * visibility given to the module reference fields.
	 */
	protected boolean easyMode = false;
	/**
	 * Default module name and id from postInstantiate, used as defaults of the module reference in
	 * simplifyObjectInternal and simplifyField; subclasses may overwrite them after calling super.
	 */
	protected String moduleName = null;
	protected String moduleId = null;

	@Override
	public void postInstantiate(Grant g) {
		this.easyMode = g.getFlagParameter(SystemParameters.EASYMODE);
		// In easy mode the name comes from the system parameter, otherwise from the grant's own
		// parameter; either falls back to "" when unset.
		this.moduleName = this.easyMode ? this.getGrant().getSystemParam(SystemParameters.EASYMODE_DEFAULTMODULENAME, "") : this.getGrant().getParameter(SystemParameters.EASYMODE_DEFAULTMODULENAME, "");
		// Resolved from the name chosen above, so id and name always come from the same source.
		this.moduleId = Module.getModuleId(this.moduleName, true);
	}

	/**
	 * Simplify module form
	 * @param g grant
	 */
	public void simplifyModule(Grant g) {
		ObjectDB mdl = g.getProcessObject("Module");
		mdl.setMoreOnForm(false);
		mdl.getField("mdl_xml").setVisibility(ObjectField.VIS_HIDDEN);
		mdl.getField("mdl_lastupd").setVisibility(ObjectField.VIS_HIDDEN);
		mdl.getField("mdl_lastparam_dt").setVisibility(ObjectField.VIS_HIDDEN);
		mdl.getField("mdl_autoupd").setVisibility(ObjectField.VIS_HIDDEN);
		mdl.getField("mdl_url").setVisibility(ObjectField.VIS_HIDDEN);
	}

	/**
	 * Simplify internal object form
	 * @param g grant
	 */
	public void simplifyObjectInternal(Grant g) {
		ObjectDB obj = g.getProcessObject("ObjectInternal");
		obj.setMoreOnForm(false);
		// Index 0 is skipped and keeps its visibility; every other field is hidden first so that
		// only the fields re-shown below are on the form, which is why this loop has to come
		// before them.
		for (int i = 1; i < obj.getFields().size(); i++) {
			obj.getField(i).setVisibility(ObjectField.VIS_HIDDEN);
		}

		obj.getField("obo_name").setVisibility(ObjectField.VIS_BOTH);
		obj.getField("obo_dbtable").setVisibility(ObjectField.VIS_BOTH);
		obj.getField("obo_comment").setVisibility(ObjectField.VIS_BOTH);

		ObjectField f = obj.getField("row_module_id");
		// The field and its joined mdl_name get the same raw visibility chosen by easyMode, and
		// their defaults come from postInstantiate, so id and name stay in step.
		f.setVisibility(this.easyMode == true ? 0 : 3);
		f.setDefault(this.moduleId);
		f = obj.getField("row_module_id.mdl_name");
		f.setVisibility(this.easyMode == true ? 0 : 3);
		f.setDefault(this.moduleName);
	}

	/**
	 * Simplify field form
	 * @param g grant
	 */
	public void simplifyField(Grant g) {
		ObjectDB fld = g.getProcessObject("Field");
		fld.setMoreOnForm(false);
		// Same hide-all-then-show pattern as simplifyObjectInternal: index 0 is kept, everything
		// else is hidden before the whitelist below.
		for (int i = 1; i < fld.getFields().size(); i++) {
			fld.getField(i).setVisibility(ObjectField.VIS_HIDDEN);
		}

		fld.getField("fld_name").setVisibility(ObjectField.VIS_BOTH);
		fld.getField("fld_dbname").setVisibility(ObjectField.VIS_BOTH);
		fld.getField("fld_comment").setVisibility(ObjectField.VIS_BOTH);

		ObjectField f = fld.getField("row_module_id");
		f.setVisibility(this.easyMode == true ? 0 : 3);
		f.setDefault(this.moduleId);
		f = fld.getField("row_module_id.mdl_name");
		f.setVisibility(this.easyMode == true ? 0 : 3);
		f.setDefault(this.moduleName);

		// Besides name, database name and comment, the type, size, precision and display flags
		// stay editable so a field can be fully defined from this short form.
		fld.getField("fld_updatable").setVisibility(ObjectField.VIS_BOTH);
		fld.getField("fld_required").setVisibility(ObjectField.VIS_BOTH);
		fld.getField("fld_fonctid").setVisibility(ObjectField.VIS_BOTH);
		fld.getField("fld_copy").setVisibility(ObjectField.VIS_BOTH);
		fld.getField("fld_type").setVisibility(ObjectField.VIS_BOTH);
		fld.getField("fld_type_id").setVisibility(ObjectField.VIS_BOTH);
		fld.getField("fld_size").setVisibility(ObjectField.VIS_BOTH);
		fld.getField("fld_precision").setVisibility(ObjectField.VIS_BOTH);
		fld.getField("fld_visible").setVisibility(ObjectField.VIS_BOTH);
		fld.getField("fld_research").setVisibility(ObjectField.VIS_BOTH);
		fld.getField("fld_more").setVisibility(ObjectField.VIS_BOTH);
		fld.getField("fld_listmore").setVisibility(ObjectField.VIS_BOTH);
	}

	/**
	 * Simplify ObjectField form
	 * @param g grant
	 */
	public void simplifyObjectField(Grant g) {
		ObjectDB obf = g.getProcessObject("ObjectFieldSystem");
		obf.setMoreOnForm(false);
		for (int i = 1; i < obf.getFields().size(); i++) {
			obf.getField(i).setVisibility(ObjectField.VIS_HIDDEN);
		}

		obf.getField("obf_field_id").setVisibility(ObjectField.VIS_BOTH);
		// Made updatable as well as visible, so the field reference can be chosen on this
		// otherwise hidden form.
		obf.getField("obf_field_id").setUpdatable(true);
		obf.getInput("obf_field_id.fld_name").setVisibility(ObjectField.VIS_BOTH);
	}

	/**
	 * Simplify user and responsabilities form
	 * @param g grant
	 */
	public void simplifyUserandResp(Grant g) {
		// Users
		ObjectDB usr = g.getProcessObject("User");
		usr.setMoreOnForm(false);
		for (int i = 1; i < usr.getFields().size(); i++) {
			usr.getField(i).setVisibility(ObjectField.VIS_HIDDEN);
		}
		usr.getField("usr_login").setVisibility(ObjectField.VIS_BOTH);
		usr.getInput("usr_active").setVisibility(ObjectField.VIS_BOTH);
		usr.getInput("usr_image_id").setVisibility(ObjectField.VIS_BOTH);
		usr.getInput("usr_title").setVisibility(ObjectField.VIS_BOTH);
		usr.getInput("usr_title").setVisibility(ObjectField.VIS_BOTH);
		usr.getInput("usr_last_name").setVisibility(ObjectField.VIS_BOTH);
		usr.getInput("usr_first_name").setVisibility(ObjectField.VIS_BOTH);
		usr.getInput("usr_email").setVisibility(ObjectField.VIS_BOTH);
		usr.getInput("usr_work_num").setVisibility(ObjectField.VIS_BOTH);
		usr.getInput("usr_home_num").setVisibility(ObjectField.VIS_BOTH);
		usr.getInput("usr_cell_num").setVisibility(ObjectField.VIS_BOTH);
		usr.getInput("usr_address1").setVisibility(ObjectField.VIS_BOTH);
		usr.getInput("usr_address2").setVisibility(ObjectField.VIS_BOTH);
		usr.getInput("usr_zipcode").setVisibility(ObjectField.VIS_BOTH);
		usr.getInput("usr_city").setVisibility(ObjectField.VIS_BOTH);
		usr.getInput("usr_state").setVisibility(ObjectField.VIS_BOTH);
		usr.getInput("usr_country").setVisibility(ObjectField.VIS_BOTH);

		// Responsabilities
		ObjectDB resp = g.getProcessObject("Responsability");
		resp.setMoreOnForm(false);
		// No hide-all loop here: the responsibility form keeps all its fields except the module
		// name.
		resp.getInput("row_module_id.mdl_name").setVisibility(ObjectField.VIS_HIDDEN);
	}

	/**
	 * Simplify ObjectField form
	 * @param g grant
	 */
	public void simplifyObjectFieldWithArea(Grant g) {
		ObjectDB obf = g.getProcessObject("ObjectFieldSystem");
		obf.setMoreOnForm(false);
		// The object and field references are made read-only before the loop, so this variant
		// edits only order and area values of an existing row.
		obf.getField("obf_object_id").setUpdatable(false);
		obf.getField("obf_field_id").setUpdatable(false);

		for (int i = 1; i < obf.getFields().size(); i++) {
			obf.getField(i).setVisibility(ObjectField.VIS_HIDDEN);
		}

		obf.getField("obf_order").setVisibility(ObjectField.VIS_BOTH);
		obf.getField("obf_dfault_order").setVisibility(ObjectField.VIS_BOTH);
		obf.getField("obf_area_id").setVisibility(ObjectField.VIS_BOTH);
		obf.getField("ofa_name").setVisibility(ObjectField.VIS_BOTH);
		obf.getField("ofa_position").setVisibility(ObjectField.VIS_BOTH);
	}

	/**
	 * Simplify ObjectField with ref form
	 * @param g grant
	 */
	public void simplifyObjectFieldWithRef(Grant g) {
		ObjectDB obf = g.getProcessObject("ObjectFieldSystem");
		obf.setMoreOnForm(false);

		for (int i = 1; i < obf.getFields().size(); i++) {
			obf.getField(i).setVisibility(ObjectField.VIS_HIDDEN);
		}

		obf.getField("obf_field_id").setVisibility(ObjectField.VIS_BOTH);
		obf.getField("obf_field_id").setUpdatable(true);
		obf.getInput("obf_field_id.fld_name").setVisibility(ObjectField.VIS_BOTH);
		// Each reference is shown together with its joined name, so the user sees a readable label
		// next to the id.
		obf.getField("obf_ref_field_id").setVisibility(ObjectField.VIS_BOTH);
		obf.getInput("obf_ref_field_id.fld_name").setVisibility(ObjectField.VIS_BOTH);
		obf.getField("obf_ref_object_id").setVisibility(ObjectField.VIS_BOTH);
		obf.getInput("obf_ref_object_id.obo_name").setVisibility(ObjectField.VIS_BOTH);

		obf.getField("obf_order").setVisibility(ObjectField.VIS_BOTH);
	}

	/**
	 * Simplify Link form
	 * @param g grant
	 */
	public void simplifyLink(Grant g) {
		ObjectDB link = g.getProcessObject("Link");
		link.setMoreOnForm(false);

		// No fields are hidden on the link form; the linked field's name, database name and flags
		// are made both updatable and visible so they can be edited from here.
		link.getInput("obf_field_id.fld_name").setUpdatable(true);
		link.getInput("obf_field_id.fld_name").setVisibility(ObjectField.VIS_BOTH);
		link.getInput("obf_field_id.fld_dbname").setUpdatable(true);
		link.getInput("obf_field_id.fld_dbname").setVisibility(ObjectField.VIS_BOTH);
		link.getInput("obf_field_id.fld_required").setUpdatable(true);
		link.getInput("obf_field_id.fld_required").setVisibility(ObjectField.VIS_BOTH);
		link.getInput("obf_field_id.fld_updatable").setUpdatable(true);
		link.getInput("obf_field_id.fld_updatable").setVisibility(ObjectField.VIS_BOTH);
		link.getInput("obf_field_id.fld_fonctid").setUpdatable(true);
		link.getInput("obf_field_id.fld_fonctid").setVisibility(ObjectField.VIS_BOTH);
	}

	/**
	 * Blank cell, used for the top-left corner of a grid whose first row and first column are
	 * labels.
	 */
	public String getTdEmpty() {
		return "<td>&nbsp;</td>";
	}

	/**
	 * With toGUI true the value is escaped by Tool.toHTML; with false it is inserted as given, so
	 * the caller can pass markup.
	 */
	public String getTdColumn(String value, boolean toGUI) {
		if (this.getGrant().isResponsive()) {
			return "<td>" + (toGUI ? Tool.toHTML(value) : value) + "</td>";
		}
		return "<td class=\"workheadfieldname\"><div class=\"workheadfieldname\">" + (toGUI ? Tool.toHTML(value) : value) + "</div></td>";
	}

	public String getTdColumn(String value) {
		return this.getTdColumn(value, true);
	}

	/**
	 * colspan and rowspan attributes are written only when greater than 1, so 1, 0 or negative
	 * values leave them out; e.g. colspan 2 and rowspan 1 on a responsive grant give <td
	 * colspan="2">. The value is always escaped.
	 */
	public String getTdField(String value, int colspan, int rowspan) {
		if (this.getGrant().isResponsive()) {
			return "<td" + (colspan > 1 ? " colspan=\"" + colspan + "\"" : "") + (rowspan > 1 ? " rowspan=\"" + rowspan + "\"" : "") + ">" + Tool.toHTML(value) + "</td>";
		}
		return "<td class=\"workfieldname\"" + (colspan > 1 ? " colspan=\"" + colspan + "\"" : "") + (rowspan > 1 ? " rowspan=\"" + rowspan + "\"" : "") + "><div class=\"workfieldname\">" + Tool.toHTML(value) + "</div></td>";
	}

	public String getTdField(String value) {
		return this.getTdField(value, 1, 1);
	}

	public String getTdCell(String content) {
		return this.getTdCell(content, 1);
	}

	/**
	 * content is inserted unescaped, so callers pass finished markup; it is centred in both
	 * layouts.
	 */
	public String getTdCell(String content, int colspan) {
		if (this.getGrant().isResponsive()) {
			return "<td style=\"text-align: center;\"" + (colspan > 1 ? " colspan=\"" + colspan + "\"" : "") + ">" + content + "</td>";
		}
		return "<td class=\"workfield\"" + (colspan > 1 ? " colspan=\"" + colspan + "\"" : "") + "><div class=\"workfield\" style=\"text-align: center;\">" + content + "</div></td>";
	}

	/**
	 * The same worktool markup is used whether or not the grant is responsive; the checked
	 * attribute is written only when checked is true.
	 */
	public String getTdCheck(String name, boolean checked) {
		return "<td class=\"worktool\"><input type=\"checkbox\" name=\"" + name + "\"" + (checked ? " checked=\"checked\"" : "") + "/></td>";
	}

	/**
	 * Built through getTdCell, so the radio button is centred and spans one column.
	 */
	public String getTdRadio(String name, String value, boolean checked) {
		return this.getTdCell("<input type=\"radio\" name=\"" + name + "\"" + (checked ? " checked=\"checked\"" : "") + " value=\"" + value + "\"/>");
	}

	public String getTdInput(String name, String value, int size, int maxSize, int colspan) {
		// The value goes through toAttribute so that quotes in it cannot end the value attribute;
		// the form-control class is added only for responsive grants.
		return this.getTdCell("<input " + (this.getGrant().isResponsive() ? "class=\"form-control\" " : "") + "type=\"text\" size=\"" + size + "\" maxlength=\"" + maxSize + "\" name=\"" + name + "\" value=\"" + toAttribute(value) + "\"/>", colspan);
	}

	/**
	 * Escapes the five characters that can end or break a quoted HTML attribute, in a single pass.
	 * For example, a"b becomes a&quot;b. null is returned unchanged.
	 */
	private static String toAttribute(String s) {
		if (s == null) {
			return s;
		}
		// Sized to the input length; the builder grows when entities make the result longer.
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * One-column form of the input cell.
	 */
	public String getTdInput(String name, String value, int size, int maxSize) {
		return this.getTdInput(name, value, size, maxSize, 1);
	}

}
