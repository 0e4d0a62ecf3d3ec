/*
 * Runs a multi-step workflow that creates an object field. Hooks called after instantiation, lock
 * and validate look up earlier steps' contexts by step code, and instance fields carry the object,
 * module and field ids from one step to the next. In easy mode, validating one step fills in and
 * validates a later step automatically, so the user skips that form. Two HTML builders produce the
 * translation form and the list-of-values form and register their inputs as dynamic data. The
 * matching validate handlers read those same names back, so builder and handler must agree on
 * input names.
 */
package com.lanvono.workflows.WorkflowUser;

import com.lanvono.bpm.Activity;
import com.lanvono.bpm.ActivityFile;
import com.lanvono.bpm.DataFile;
import com.lanvono.bpm.Processus;
import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.Tool;
import com.lanvono.webapp.ObjectContextWeb;

import java.util.List;

/**
 * Process automation back-end class
 */
public class CreateObjectField extends CreateCommon {

	private static final long serialVersionUID = 1L;
	
	// Number of lines of the list of values form
	private static final int LOV_MAX = 10;

	/**
	 * Set by loadIds from the COBF-OBJ step and kept across calls; postInstantiate clears it along
	 * with fieldId and fieldName.
	 */
	private String objectId = null;
	private String fieldId = null;
	private String fieldName = null;

	/**
	 * Builds an SQL literal by doubling single quotes, so "O'Neil" becomes 'O''Neil'; a null input
	 * becomes the bare word null.
	 */
	private static String sqlValue(String s) {
		return s == null ? "null" : "'" + s.replace("'", "''") + "'";
	}

	@Override
	public void postInstantiate(Grant g) {
		super.postInstantiate(g);
		simplifyModule(g);
		simplifyObjectInternal(g);
		simplifyField(g);
		simplifyObjectFieldWithArea(g);
		objectId = null;
		fieldId = null;
		fieldName = null;
	}

	@Override
	public void postLock(ActivityFile context) {
		String step = context.getActivity().getStep();
		if ("COBF-OBF".equals(step)) {
			// Select template according to source object
			Activity a = getActivity("COBF-OBJ");
			ActivityFile af = getContext(a);
			String template = af.getDataFile("Field", "obo_template_id.tpl_name", true).getValue(0);
			// An empty template name or the default template counts as base; only a non-base
			// template makes the area field visible (level 3) and required.
			boolean base = template == null || template.length() == 0 || template.equals(Globals.getDefaultTemplateName());
			ObjectDB obf = getGrant().getProcessObject("ObjectFieldSystem");
			ObjectField area = obf.getField("obf_area_id");
			area.setVisibility(base ? 0 : 3);
			area.setRequired(!base);
			// Load next order
			String o = getGrant().simpleQuery("select max(obf_order) from m_objfield where obf_object_id="+sqlValue(objectId));
			// Rounds the highest existing order down to a multiple of 10 and adds 10, so a max of
			// 35 gives 40 and 40 gives 50; an empty result (no fields yet) gives 10.
			int order = o.length() > 0 ? ((Integer.parseInt(o) / 10) + 1) * 10 : 10;
			context.setDataFile("Field", "obf_order", String.valueOf(order));
		}
	}

	@Override
	public void postValidate(ActivityFile context) {
		// Ids must be loaded first because the easy-mode and list handlers below read objectId,
		// moduleId and fieldId.
		loadIds(context, getGrant());
		String step = context.getActivity().getStep();
		if ("COBF-BEG".equals(step) && easyMode)
			selectModuleEasyMode(getContext(getActivity("COBF-MDL")));
		else if ("COBF-FLD".equals(step) && easyMode) {
			String fldType =context.getDataFile("Field", "fld_type", true).getValue(0);
			// For field types 7 and 14 the object field is not created here; in easy mode that
			// happens after the COBF-LOV step has built the list.
			if(!"7".equals(fldType) && !"14".equals(fldType))
				createObjectFieldEasyMode(getContext(getActivity("COBF-OBF")));
		} else if ("COBF-TSL".equals(step))
			translateField(context);
		else if ("COBF-LOV".equals(step)) {
			addListOfValues(context);
			if (easyMode)
				createObjectFieldEasyMode(getContext(getActivity("COBF-OBF")));
		}
		
	}
	
	/**
	 * Which ids are read depends on the step: the field step takes the object and module from
	 * COBF-OBJ, while the later steps take the field id and name from COBF-FLD.
	 */
	private void loadIds(ActivityFile context, Grant g) {
		String step = context.getActivity().getStep();
		if ("COBF-FLD".equals(step)) {
			Activity a = getActivity("COBF-OBJ");
			ActivityFile af = getContext(a);
			objectId = af.getDataFile("Field", "row_id", true).getValue(0);
			moduleId = af.getDataFile("Field", "row_module_id", true).getValue(0);
		} else if ("COBF-OBF".equals(step) || "COBF-LOV".equals(step) || "COBF-TSL".equals(step)) {
			Activity a = getActivity("COBF-FLD");
			ActivityFile af = getContext(a);
			fieldId = af.getDataFile("Field", "row_id", true).getValue(0);
			fieldName = af.getDataFile("Field", "fld_name", true).getValue(0);
		}
	}
	
	private void selectModuleEasyMode(ActivityFile context) {
		// The module step is locked, given the module id and validated here, and its dialog is
		// turned off, so the workflow passes it without showing a form.
		this.lock(context.getActivity(),context.getAID());
		context.addDataFile("Field", "row_id", moduleId);
		ObjectDB mdl=getGrant().getProcessObject("Module");
		this.validate(context, mdl);
		context.getActivity().setUserDialog(false);
	}

	/**
	 * Fills the COBF-OBF step from the field, object and module chosen earlier, then validates it
	 * with the dialog turned off.
	 */
	private void createObjectFieldEasyMode(ActivityFile context) {
		this.lock(context.getActivity(),context.getAID());
		context.setDataFile("Field", "obf_field_id", getContext(getActivity("COBF-FLD")).getDataFile("Field", "row_id", true).getValue(0));
		context.setDataFile("Field", "obf_field_id.fld_name", getContext(getActivity("COBF-FLD")).getDataFile("Field", "fld_name", true).getValue(0));
		context.setDataFile("Field", "obf_object_id", objectId);
		context.setDataFile("Field", "obf_object_id.obo_name", getContext(getActivity("COBF-OBJ")).getDataFile("Field", "obo_name", true).getValue(0));
		context.setDataFile("Field", "row_module_id", moduleId);
		ObjectDB mdl=getGrant().getTmpObject("Module");
		mdl.select(moduleId);
		context.setDataFile("Field", "row_module_id.mdl_name", mdl.getField("mdl_name").getValue());
		// Same order rule as in postLock: the next multiple of 10 after the highest existing
		// order.
		String o = getGrant().simpleQuery("select max(obf_order) from m_objfield where obf_object_id="+sqlValue(objectId));
		int order = o.length() > 0 ? ((Integer.parseInt(o) / 10) + 1) * 10 : 10;
		context.setDataFile("Field", "obf_order", String.valueOf(order));
		// The step's other data (the field's required and more flags) are read off the earlier steps, as the form does
		for (DataFile df : context.getDataFiles("Field")) df.setValues(parseValues(context, df));
		ObjectDB obf=getGrant().getProcessObject("ObjectFieldSystem");
		obf.setRowId("0");
		this.validate(context, obf);
		context.getActivity().setUserDialog(false);
	}

	private void translateField(ActivityFile context) {

		List<DataFile>vdf = context.getDataFiles("Data");

		ObjectDB tsl = getGrant().getTmpObject("TranslateField");
		// Only inputs named fld<lang> with a value are used; "fldfr" gives language "fr". An
		// existing translation row for this field and language is updated, and if none is found
		// nothing is created.
		for (int i=0; vdf!=null && i<vdf.size(); i++) {
			DataFile df = vdf.get(i);
			if (df==null)   
				continue;
			String val = df.getValue(0);
			if (val==null || val.length()==0)
				continue;
				
			String name = df.getName();
			if (!name.startsWith("fld"))
				continue;

			String lang = name.substring(3);
			tsl.resetFilters();
			tsl.setFieldFilter("tsl_id", fieldId);
			tsl.setFieldFilter("tsl_lang", lang);
			List<String[]> v = tsl.search();
			if (!v.isEmpty()) {
				tsl.setValues(v.get(0));

				tsl.setFieldValue("tsl_value", val);
				tsl.update();
			}
		}
	}

	private void addListOfValues(ActivityFile context) {

		// Recuperation des donnees de la liste
		Grant g = getGrant();
		// A missing lov_name input means the list form was not submitted, so nothing is changed.
		DataFile lov_name = context.getDataFile("Data", "lov_name", false);
		if (lov_name == null)
			return;
		String list = lov_name.getValue(0);

		List<DataFile> vdf = context.getDataFiles("Data");
		String[] langs = g.getLangsCodes();
		// One row per form line; each input name gives the row and the column, for example "code3"
		// goes to val[3][0] and "val1.4" goes to val[4][3]. Line numbers must stay below LOV_MAX,
		// as the form generates them.
		String[][] val = new String[LOV_MAX][langs.length+2];	// order is +0 code +1 order +2 lang1 +3 lang2
		// Stays -1 when no radio button is chosen, so no line sets the default.
		int dft = -1;
		for (int i = 0; vdf != null && i < vdf.size(); i++) {
			DataFile df = vdf.get(i);
			if (df == null)
				continue;
			String name = df.getName();
			if (name.startsWith("code")) {
				int n = Integer.parseInt(name.substring(4));
				val[n][0] = df.getValue(0);
			} else if (name.startsWith("order")) {
				int n = Integer.parseInt(name.substring(5));
				val[n][1] = df.getValue(0);
			} else if (name.startsWith("val")) {
				// value name format is val<l>.<n> l=language number, n=line number
				String[] v = name.substring(3).split("[.]");
				int l = Integer.parseInt(v[0]);
				int n = Integer.parseInt(v[1]);
				val[n][l+2] = df.getValue(0);
			} else if (name.startsWith("dft")) {
				// default line is defined only if radio value is not empty
				if (df.getValue(0).length() > 0)
					dft = Integer.parseInt(df.getValue(0));
			}
		}

		// Mise a jour de la liste
		ObjectDB lov = g.getTmpObject("FieldList");
		lov.resetFilters();
		lov.setFieldFilter("lov_name", list);
		List<String[]> l = lov.search();
		// Codes and values are written only when the list name is new; an existing list is reused
		// as it is and only linked to the field.
		if (l.isEmpty()) {

			lov.resetValues(true, ObjectField.DEFAULT_ROW_ID);
			lov.setFieldValue("lov_name", list);
			lov.setFieldValue("row_module_id", moduleId);
			lov.create();
			
			ObjectDB code = g.getTmpObject("FieldListCode");
			ObjectDB value = g.getTmpObject("FieldListValue");

			for (int i=0; i<val.length; i++) {
				String[] v = val[i];
				// Lines without a code are skipped, whatever order or labels they hold.
				if (v[0].length()==0)
					continue;

				code.resetFilters();
				code.setFieldFilter("lov_list_id", lov.getRowId());
				code.setFieldFilter("lov_code", v[0]);
				List<String[]> c = code.search();
				if (c.isEmpty()) {
					// Creation de la liste de valeurs
					code.resetValues(true, ObjectField.DEFAULT_ROW_ID);
					code.setFieldValue("lov_list_id", lov.getRowId());
					code.setFieldValue("lov_code", v[0]);
					// A blank order falls back to 10, and the label falls back to the code.
					code.setFieldValue("lov_order_by", v[1].length()==0 ? "10" : v[1]);
					code.setFieldValue("lov_label", v[2].length()==0 ? v[0] : v[2]);
					code.setFieldValue("row_module_id", moduleId);
					code.create();
				} else {
					code.setValues(c.get(0));
				}

				// Value by default
				if (i == dft) {
					// update field default value directly in database
					g.update("update m_field set fld_dfault='"+v[0].replace("'", "''")+"' where row_id="+sqlValue(fieldId));
				}

				for (int j=0; j<langs.length; j++) {
					// A language left blank gets the code as its text.
					String text = v[j + 2];
					if (Tool.isEmpty(text))
						text = v[0];
					value.resetFilters();
					value.setFieldFilter("lov_code_id", code.getRowId());
					value.setFieldFilter("lov_lang", langs[j]);
					List<String[]> t = value.search();
					if (t.isEmpty()) {
						// Creation des valeurs
						value.resetValues(true, ObjectField.DEFAULT_ROW_ID);
						value.setFieldValue("lov_code_id", code.getRowId());
						value.setFieldValue("lov_lang", langs[j]);
						value.setFieldValue("lov_value", text);
						value.setFieldValue("row_module_id", moduleId);
						value.create();
					} else {
						value.setValues(t.get(0));
						value.setFieldValue("lov_value", text);
						value.update();
					}
				}
			}
		} else {
			lov.setValues(l.get(0));
		}

		// Mise a jour des donnees du champ
		ObjectDB field = g.getTmpObject("Field");
		field.resetFilters();
		if (field.select(fieldId)) {
			field.setFieldValue("fld_list_id", lov.getRowId());
			field.save();
		}
	}

	// ----------------------------------------------------------------------
	// Script HTML
	// ----------------------------------------------------------------------

	/**
	 * Creation du formulaire des traductions
	 */
	public String translateField(Processus p, ActivityFile context, ObjectContextWeb ctx, Grant g) throws Exception {
		
		// For each language, the current text of type 'F' for this field is loaded and registered
		// as dynamic data fld<lang> on the COBF-TSL step, which is the name postValidate later
		// reads.
		loadIds(context,g);

		Activity a = p.getActivity("COBF-TSL");
		ActivityFile af = getContext(a);

		StringBuilder html = new StringBuilder();
		html.append("<table class=\"table table-striped workform\">");
		String[] langCodes = g.getLangsCodes();
		String[] langValues = g.getLangsValues();
		for (int i=0; i<langCodes.length; i++) {
			html.append("<tr>");
			html.append(getTdField(langValues[i]));
			String lang  = langCodes[i];
			String val = g.simpleQuery("select tsl_value from m_translate where tsl_id="+sqlValue(fieldId)+" and tsl_lang="+sqlValue(lang)+" and tsl_type='F'");
			String name = "fld"+lang;
			addDynamicData(af, name, val);
			html.append(getTdInput(name, val, 50, 100));
			html.append("</tr>");
		}
		html.append("</table>");
		return html.toString();
	}

	/**
	 * Formulaire de liste de valeurs
	 */
	public String lovForm(Processus p, ActivityFile context, ObjectContextWeb ctx, Grant g) throws Exception {
		
		loadIds(context,g);

		ActivityFile af = getContext(getActivity("COBF-FLD"));
		// The field size from COBF-FLD sets both the width and the maximum length of every code
		// input.
		int size = Integer.parseInt(af.getDataFile("Field", "fld_size", true).getValue(0));

		Activity a = p.getActivity("COBF-LOV");
		af = getContext(a);

		ObjectDB field = g.getProcessObject("Field");
		
		StringBuilder html = new StringBuilder();
		html.append("<table class=\"table table-striped worklist\">");
		String[] langCodes = g.getLangsCodes();
		String[] langValues = g.getLangsValues();
		
		String name = "lov_name";
		addDynamicData(af, name, "");
		html.append("<tr>");
		html.append(getTdField(field.getField("fld_list_id").getDisplay()));
		// The suggested list name is the field name in upper case.
		html.append(getTdInput(name, fieldName.toUpperCase(), 30, 30, langCodes.length+1));
		html.append("</tr>");

		ObjectDB tsl = g.getTmpObject("FieldListValue");
		html.append("<tr>");
		html.append(getTdColumn(tsl.getField("lov_code").getDisplay()));
		html.append(getTdColumn(tsl.getField("lov_order_by").getDisplay()));
		html.append(getTdColumn(field.getField("fld_dfault").getDisplay()));
		for (int i=0; i<langValues.length; i++)
			html.append(getTdColumn(langValues[i]));
		html.append("</tr>");
		
		// Default value radio group, first line checked
		addDynamicData(af, "dft", "");
		for (int j=0; j<LOV_MAX; j++) {
			// Every other row gets the "worklistalt" class: j=1 gives (2)%2==0, which is the
			// alternate style.
			html.append("<tr class=\"worklist"+((j+1)%2==0?"alt":"")+"\">");
			name = "code"+j;
			addDynamicData(af, name, "");
			html.append(getTdInput(name, "", size, size));
			name = "order"+j;
			addDynamicData(af, name, "");
			// Orders are prefilled as 10, 20 and so on, up to 100 for the tenth line.
			html.append(getTdInput(name, String.valueOf((j + 1) * 10), 10, 10));
			html.append(getTdRadio("dft",String.valueOf(j),j==0));
			for (int i=0; i<langCodes.length; i++) {
				// The name val<language index>.<line> must match the split on "." in
				// addListOfValues.
				name = "val"+i+"."+j;
				addDynamicData(af, name, "");
				String value = "";
				html.append(getTdInput(name, value, 40, 100));
			}
			html.append("</tr>");
		}
		
		html.append("</table>");
		return html.toString();
	}
}
