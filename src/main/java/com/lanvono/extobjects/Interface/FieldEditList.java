/*
 * Renders and processes an editor for the code list attached to one Field record, which the row_id
 * parameter identifies. display loads the field and first applies any posted save or delete. It
 * then rebuilds one form row per list code, each with editable code, label and order and one
 * translation input per language, plus a blank row 0 for a new code. The page's script submits the
 * same form back with lov_action set, so each round trip changes the data before it is redrawn;
 * saveList reads the numbered inputs the form emits, and deleteCode removes one code by row id.
 */
package com.lanvono.extobjects.Interface;

import com.lanvono.util.ExternalObject;
import com.lanvono.util.Grant;
import com.lanvono.util.Message;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.util.tools.Parameters;
import com.lanvono.webapp.HTMLTemplate;
import com.lanvono.webapp.ObjectContextWeb;
import com.lanvono.webapp.ObjectFormTemplate;

import java.util.List;

/**
 * External object FieldEditList
 */
public class FieldEditList extends ExternalObject {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Constructor
	 */
	public FieldEditList() { }

	@Override
	public Object display(Parameters params) {
		
		appendJSInclude(HTMLTool.completionJS());

		Grant g = getGrant();
		ObjectDB field = g.getTmpObject("Field");
		String fieldId = params.getParameter("row_id"); 
		
		// An empty or missing row_id, or an id that selects no field, falls through to the plain
		// "No list" answer.
		if(!Tool.isEmpty(fieldId)){
			field.resetFilters();
			boolean select = field.select(fieldId);
			if (select) {
				
				String lovId = field.getField("fld_list_id").getValue();
				String moduleId = field.getField("row_module_id").getValue();
				// The list name, reached through the list reference, filters both the codes and
				// their translations below; lovId and moduleId are only written onto saved codes.
				String lovName = field.getField("fld_list_id.lov_name").getValue();
				ObjectDB cod = g.getTmpObject("FieldListCode");
				ObjectDB tsl = g.getTmpObject("FieldListValue");
				// Column headers come from langv and input cells from langc, so the columns line
				// up only when both arrays pair index by index.
				String[] langc = g.getLangsCodes();
				String[] langv = g.getLangsValues();				
				String code = null;
				String label = null;
				String order = null;
				String value = null;

				String action = params.getParameter("lov_action");
				// Changes are applied before the list is read back, so the page shows the result
				// of the save or delete. The reload button posts an empty lov_action, which only
				// redraws.
				if ("save".equals(action)) saveList(lovId, moduleId, params, cod, tsl, langc);
				else if ("delete".equals(action)) deleteCode(cod, params.getParameter("codeid"));

				ObjectContextWeb ctx = new ObjectContextWeb();
				ctx.formName = "lovform";
				ctx.update = true;
				// The context is bound to the translation object in update mode; its tab counter
				// is raised for each icon so tab order follows the rows.
				ctx.apply(tsl, null);
				String formId = HTMLTool.getFormId(ctx.formName);
				String lovActionId = HTMLTool.getFormInputId(ctx.formName,"lov_action");
				String codeIdId = HTMLTool.getFormInputId(ctx.formName,"codeid");
				String btnReloadId = HTMLTool.getFormButtonId(ctx.formName,"btn_reload");
				String btnSaveId = HTMLTool.getFormButtonId(ctx.formName,"btn_save");
				
				// deleteCode asks for confirmation, then fills the hidden lov_action and codeid
				// inputs and submits; saveList('save') and saveList('') differ only in the action
				// they post.
				String h = HTMLTool.jsBlock(
						"function deleteCode(id) { Lanvono.UI.okCancelDialog(\"" + g.T("CONFIRM_DEL") + "\", function() { Lanvono.UI.showLoading({ callback: function() {$(\"#" + lovActionId + "\").val(\"delete\"); $(\"#" + codeIdId + "\").val(id); $(\"#" + formId + "\").submit(); } });});};"+ 
						" function saveList(action) { Lanvono.UI.showLoading({ callback: function() {$(\"#" + lovActionId + "\").val(action); $(\"#" + formId + "\").submit(); } });}; "
				);

				h += "<div class=\"worklistborder\">";
				h += HTMLTool.openForm(ctx.formName, params.getLocation(), "post", false, "onsubmit=\"return true\"");
				h += "<input type=\"hidden\" name=\"extobject\" value=\"FieldEditList\">";
				// row_id is posted back so the next request selects the same field again.
				h += "<input type=\"hidden\" name=\"row_id\" value=\"" + Tool.toHTML(fieldId) + "\">";
				h += "<input type=\"hidden\" id=\"" + lovActionId + "\" name=\"lov_action\" value=\"\">";
				h += "<input type=\"hidden\" id=\"" + codeIdId + "\" name=\"codeid\" value=\"\">";

				// reload & save
				h += "<table><tr>"; 
				h += "<td class=\"worktool\"><input type=\"button\" id=\"" + btnReloadId + "\" class=\"button\" value=\"" + Tool.toHTML(g.T("RELOAD")) + "\" onclick=\"saveList('');\"></td>";
				h += "<td class=\"worktool\"><input type=\"button\" id=\"" + btnSaveId + "\" class=\"buttonaction\" value=\"" + Tool.toHTML(g.T("SAVE")) + "\" onclick=\"saveList('save');\"></td>"; 
				h += "</tr></table><br />";
				h += "<table>";

				// Liste
				h += "<tr>";
				h += HTMLTemplate.standardFieldnameCell(Tool.toHTML(cod.getField("lov_code").getDisplay()), null, "workheadfieldname", null, true);
				h += HTMLTemplate.standardFieldnameCell(Tool.toHTML(cod.getField("lov_label").getDisplay()), null, "workheadfieldname", null, true);
				h += HTMLTemplate.standardFieldnameCell(Tool.toHTML(cod.getField("lov_order_by").getDisplay()), null, "workheadfieldname", null, true);
				for (int i = 0; i < langv.length; i++) h += HTMLTemplate.standardFieldnameCell(Tool.toHTML(langv[i]), null, "workheadfieldname", null, true);

				h += "</tr>";

				String iconNew = HTMLTool.getIconURL(g, "new");
				String iconDel = HTMLTool.getIconURL(g, "delete");

				// Resetting before filtering clears the lov_code_id and lov_lang filters that
				// saveList may have left on tsl.
				cod.resetFilters();
				cod.getField("lov_name").setFilter(lovName);
				tsl.resetFilters();
				tsl.getField("lov_name").setFilter(lovName);

				List<String[]> list = cod.search();
				ObjectField c = cod.getField("lov_code");
				ObjectField l = cod.getField("lov_label");
				ObjectField o = cod.getField("lov_order_by");
				ObjectField v = tsl.getField("lov_value");
				
				//Recupération des valeurs dans une box

				for (int i = 1; i <= list.size(); i++) {
					cod.setValues(list.get(i-1));
					h += "<tr class=\"worklist" + (i % 2 == 0 ? "alt" : "") + "\">";
					//hidden field for the row ID
					h += "<input type=\"hidden\" name=\"codeid" + i + "\" value=\"" + cod.getRowId() + "\">";
					code = ObjectFormTemplate.displayField(tsl, c, "code" + i, c.getValue(), ctx, null, true);
					h += HTMLTemplate.standardFieldCell(code, "worklist", null, true);
					label = ObjectFormTemplate.displayField(tsl, l, "label" + i, l.getValue(), ctx, null, true);
					h += HTMLTemplate.standardFieldCell(label, "worklist", null, true);
					order = ObjectFormTemplate.displayField(tsl, o, "order" + i, o.getValue(), ctx, null, true);
					order += "&nbsp;<img class=\"icon\" src=\"" + iconDel + "\" onclick=\"deleteCode('" + cod.getRowId() + "');\" title=\"" + g.T("DELETE") + "\" tabindex=\"" + (ctx.tab++) + "\">";
					h += HTMLTemplate.standardFieldCell(order, "worklist", null, true);

					for (int j = 0; j < langc.length; j++) {
						String lg = langc[j];
						// search the corresponding value
						tsl.getField("lov_code").setFilter(c.getValue());
						tsl.getField("lov_lang").setFilter(lg);
						List<String[]> w = tsl.search();
						
						String val = "";
						if (!w.isEmpty()) {
							tsl.setValues(w.get(0));
							val = v.getValue();
						}
						value = ObjectFormTemplate.displayField(tsl, v, "value" + i + "." + lg, val, ctx, null, true);
						h += HTMLTemplate.standardFieldCell(value, "worklist", null, true);
					}
					h += "</tr>";
				}
				// Line to add a new value
				h += "<tr class=\"worklist" + (list.size() % 2 == 0 ? "" : "alt") + "\">";
				// The default row id marks row 0 as new, so saveList skips the select for it;
				// code0 is a plain text input rather than a field widget.
				h += "<input type=\"hidden\" name=\"codeid0\" value=\"" + ObjectField.DEFAULT_ROW_ID + "\">";
				code = "<input type=\"text\" name=\"code0\" size=\"30\" value=\"\" placeholder=\"add values here\" tabindex=\"" + (ctx.tab++) + "\">";
				h += HTMLTemplate.standardFieldCell(code, "worklist", null, true);
				label = ObjectFormTemplate.displayField(tsl, l, "label0", "", ctx, null, true);
				h += HTMLTemplate.standardFieldCell(label, "worklist", null, true);
				order = ObjectFormTemplate.displayField(tsl, o, "order0", "", ctx, null, true);
				order += "&nbsp;<img class=\"icon\" src=\"" + iconNew + "\" onclick=\"$('#" + btnSaveId + "').click();\" title=\"" + g.T("CREATE") + "\" tabindex=\"" + (ctx.tab++) + "\">";
				h += HTMLTemplate.standardFieldCell(order, "worklist", null, true);

				for (int j=0; j<langc.length; j++) {
					value = ObjectFormTemplate.displayField(tsl, v, "value0." + langc[j], "", ctx, null, true);
					h += HTMLTemplate.standardFieldCell(value, "worklist", null, true);
				}
				h += "</tr>";
				h += "</table>";
				h += "</div>"; // end of worklistborder
				h += HTMLTool.closeForm(ctx.formName);
				h += HTMLTool.closePage();

				return h;
			}}
			return "No list";
		}

		/**
		 * Reads posted rows from index 0 and stops at the first index whose codeidN is absent or
		 * empty; with 2 codes shown, indices 0, 1 and 2 are read and the missing codeid3 ends the
		 * loop. A row is saved only when its id, code and order are all filled, so an untouched
		 * row 0 is skipped, and a skipped row does not end the loop because its id is still set.
		 */
		private void saveList(String lovId, String moduleId, Parameters params, ObjectDB cod, ObjectDB tsl, String[] langc) {
			String id = null;
			int i = 0;
			cod.resetFilters();
			tsl.resetFilters();
		
			do{
				
			id = params.getParameter("codeid" + i);
			String code = params.getParameter("code" + i);
			String label = params.getParameter("label" + i);
			String order = params.getParameter("order" + i);

			if (!Tool.isEmpty(id) && !Tool.isEmpty(code) && !Tool.isEmpty(order)) {
				// Existing codes are loaded first so fields the form does not post keep their
				// stored values; the posted row id then decides which record the save writes.
				if(!ObjectField.DEFAULT_ROW_ID.equals(id)) cod.select(id);
				//On save sur l'id actuel si l'id est !=0 ou on fait un save sur une nouvelle row si l'id De la page est null.
				cod.setRowId(id);
				cod.getField("lov_list_id").setValue(lovId);
				cod.getField("lov_code").setValue(code);
				cod.getField("lov_label").setValue(label);
				cod.getField("lov_order_by").setValue(order);
				cod.getField("row_module_id").setValue(moduleId);
				//Validate 
				List<String> err = Message.getErrors(cod.validate());
				// Translations are only touched when the code passed validation and was saved; id
				// takes the saved row id so a new code's translations attach to the created
				// record.
				if (Tool.isEmpty(err)){
					cod.save();
					id = cod.getRowId();
					// translations
					for (int j=0; j < langc.length; j++) {
						String lg = langc[j];
						String value = params.getParameter("value" + i + "." + lg);
						tsl.getField("lov_code_id").setFilter(id);
						tsl.getField("lov_lang").setFilter(lg);
						List<String[]> list = tsl.search();
						
						// Per language, an existing translation with an empty posted value is
						// deleted, and a non-empty value updates the found row or, under the
						// default row id, a new one. An empty value with no existing row does
						// nothing.
						if (!list.isEmpty()) tsl.setValues(list.get(0));
						else tsl.setRowId(ObjectField.DEFAULT_ROW_ID);
						if (!list.isEmpty() && value.length() == 0) tsl.del();
						else if (value.length() > 0) {
							tsl.getField("lov_code_id").setValue(id);
							tsl.getField("lov_lang").setValue(lg);
							tsl.getField("lov_value").setValue(value);
							tsl.getField("row_module_id").setValue(moduleId);
							if (Tool.isEmpty(Message.getErrors(tsl.validate()))) tsl.save();
						}
					}
				}
			}
			i++;
		}while(!Tool.isEmpty(id));
	}
	
	/**
	 * Called with the codeid that the page's delete script set; an id that selects no row deletes
	 * nothing.
	 */
	private void deleteCode(ObjectDB cod, String id) {
		cod.resetFilters();
		if (cod.select(id)) cod.del();
	}
}
