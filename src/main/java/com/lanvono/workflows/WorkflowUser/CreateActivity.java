/*
 * Runs a multi-step wizard that creates a BPM activity: postLock seeds default field values when a
 * step is locked, and postValidate dispatches on the step code to save what that step collected.
 * The first step, CACT-NEW, stores the new activity's id, name, type and process, plus the module,
 * in instance fields. Every later step reads them to delete and rebuild translations, help texts,
 * group permissions, transitions and data rows. The public HTML builders render each step's form
 * and register every input name with addDynamicData, so those names come back as "Data" data files
 * for the matching save method.
 */
package com.lanvono.workflows.WorkflowUser;

import com.lanvono.bpm.ActivityFile;
import com.lanvono.bpm.DataFile;
import com.lanvono.bpm.Processus;
import com.lanvono.objects.System.Module;
import com.lanvono.util.Grant;
import com.lanvono.util.Message;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.SystemParameters;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.webapp.ObjectContextWeb;
import com.lanvono.webapp.ObjectFormTemplate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Workflow CreateActivity
 */
public class CreateActivity extends CreateCommon{
	private static final long serialVersionUID = 1L;

	/* Library of functions for the wizard */
	private String processId = null, activityId = null, activityName = null, activityType = null;
	/**
	 * Clears the wizard state after the parent setup, so a reused instance does not carry ids from
	 * a previous run into a new wizard.
	 */
	@Override
	public void postInstantiate(Grant g){
		super.postInstantiate(g);
		processId = null;
		activityId = null;
		activityName = null;
		activityType = null;
	}
	/**
	 * Called when a step is locked (manage the default values)
	 * @param context the activity context
	 */
	@Override
	public void postLock(ActivityFile context){
		String step = context.getActivity().getStep();
		if("CACT-NEW".equals(step)){
			// On the first step, the process currently open as main object supplies the parent
			// process and its module as defaults; an empty row id means no process is open and
			// nothing is preset.
			ObjectDB p = getGrant().getMainObject("BPMProcess");
			if (!Tool.isEmpty(p.getRowId())){
				context.setDataFile("Field", "acy_process_id", p.getRowId());
				context.setDataFile("Field", "acy_process_id.pcs_name", p.getFieldValue("pcs_name"));
				context.setDataFile("Field", "row_module_id", p.getFieldValue("row_module_id"));
				context.setDataFile("Field", "row_module_id.mdl_name", p.getFieldValue("row_module_id.mdl_name"));

				// The "B" option of acy_type is enabled only while the process has no activity of
				// type B: for example, one existing B row makes search non-empty, which disables
				// the option. The default is blanked so no type is preselected.
				ObjectDB a = getGrant().getProcessObject("BPMActivity");
				ObjectField type = a.getField("acy_type");
				a.resetFilters();
				a.setFieldFilter("acy_process_id", p.getRowId());
				a.setFieldFilter("acy_type", "B");
				type.setDefault("");
				type.getList().getItem("B", true).setEnabled(Tool.isEmpty(a.search()));
				// Filters are reset so later users of the shared process object do not see these
				// two filters.
				a.resetFilters();
			}
		}else{
			// Other steps default the module to the configured easy-mode module name, resolved to
			// its id; an unset parameter yields the empty name.
			String module = getGrant().getParameter(SystemParameters.EASYMODE_DEFAULTMODULENAME, "");
			context.setDataFile("Field", "row_module_id", Module.getModuleId(module));
			context.setDataFile("Field", "row_module_id.mdl_name", module);
		}
	}
	
	/**
	 * Called after a step has been validated (saves the step data)
	 * @param context the activity context
	 */
	@Override
	public void postValidate(ActivityFile context){
		String step = context.getActivity().getStep();
		if("CACT-NEW".equals(step)){
			// Each value is the first value of its data file; these fields are the state that
			// every later step depends on, so CACT-NEW must be validated first.
			activityId = context.getDataFile("Field", "row_id", true).getValue(0);
			activityName = context.getDataFile("Field", "acy_name", true).getValue(0);
			activityType = context.getDataFile("Field", "acy_type", true).getValue(0);
			processId = context.getDataFile("Field", "acy_process_id", true).getValue(0);
			moduleId = context.getDataFile("Field", "row_module_id", true).getValue(0);
			ObjectDB o = getGrant().getTmpObject("BPMActivity");
			o.resetFilters();
			// The ACY_TEMPLATE action runs only if the stored activity can be selected, and any
			// exception it throws is swallowed so the wizard still advances.
			if(o.select(activityId)){
				try{ o.invokeAction("ACY_TEMPLATE"); }catch(Exception ie){/**Nothing to do**/}
			}
		}else if("CACT-TSL".equals(step)){
			saveTranslations(context);
		}else if("CACT-GRT".equals(step)){
			savePermissions(context);
		}else if("CACT-TRAN".equals(step)){
			saveTransitions(context);
			// For activities of type B, P or J, the Return/Code data file is set to NoData after
			// the transitions are saved.
			if("B".equals(activityType) ||"P".equals(activityType) ||"J".equals(activityType)){
				context.setDataFile("Return", "Code", "NoData");
			}
		}else if("CACT-DATA".equals(step)){
			saveData(context);
		}
	}
	
	//STEP 3 : activity translations
	/**
	 * To save the activity translations and help texts
	 * @param context the activity context
	 */
	private void saveTranslations(ActivityFile context){
		// Delete old translation
		getGrant().update("delete from bpm_help where hlp_activity_id='"+Tool.toSQL(activityId)+"'");
		//Saving translations
		List<DataFile> vdf = context.getDataFiles("Data");
		// One object handles the translation rows and another handles the help rows; both are
		// reused for every language in the loop.
		ObjectDB tsl = null, hlp=null;
		DataFile df = null;
		String val,lang,name;
		tsl = getGrant().getTmpObject("TranslateActivity");
		hlp = getGrant().getTmpObject("BPMHelp");
		
		// Inputs are named tsl<lang> and hlp<lang> as built by translateActivity; entries with an
		// empty value are skipped, so clearing a field leaves the translation as it was.
		for (int i = 0; vdf!=null && i<vdf.size(); i++){
			df = vdf.get(i);
			if (df!=null){
				val = df.getValue(0);
				if(Tool.isEmpty(val))continue;
				name = df.getName();
				// Translations are only updated, never created: if no row exists for this activity
				// and language, the value is dropped.
				if(name.startsWith("tsl")){
					lang = name.substring(3);
					tsl.resetFilters();
					tsl.setFieldFilter("tsl_id", activityId);
					tsl.setFieldFilter("tsl_lang", lang);
					List<String[]> v = tsl.search();
					if(!v.isEmpty()){
						tsl.setValues(v.get(0));
						tsl.setFieldValue("tsl_value", val);
						tsl.update();
					}
				}else if(name.startsWith("hlp")){
					// Because every help row of the activity was deleted above, the search
					// normally finds nothing and resetValues starts a fresh row with a default row
					// id before saving.
					lang = name.substring(3);// to create only if we have a value to translate
					hlp.resetFilters();
					hlp.setFieldFilter("hlp_activity_id", activityId);
					hlp.setFieldFilter("hlp_lang", lang);
					List<String[]> v = hlp.search();
					if(!v.isEmpty())
						hlp.setValues(v.get(0));
					else
						hlp.resetValues(true, ObjectField.DEFAULT_ROW_ID);
					hlp.setFieldValue("hlp_activity_id", activityId);
					hlp.setFieldValue("hlp_lang", lang);
					hlp.setFieldValue("hlp_abstract", val);
					hlp.setFieldValue("row_module_id", moduleId);
					hlp.save();
				}
			}
		}
	}
	
	/**
	 * The list of languages to translate the activity
	 * @param p process
	 * @param context context
	 * @param ctx web context
	 * @param g grant
	 * @return the list
	 * @throws Exception exception
	 */
	public String translateActivity(Processus p, ActivityFile context, ObjectContextWeb ctx, Grant g) throws Exception {
		// Builds one table row per language of the grant, with the language label, the translation
		// input (size 50, max 100) and the help abstract input (size 100, max 255).
		StringBuilder html = new StringBuilder();
		html.append("<table class=\"table table-striped worklist\">");
		String[] langCodes = g.getLangsCodes();
		String[] langValues = g.getLangsValues();
		html.append("<tr>");
		html.append(getTdEmpty());
		html.append( getTdColumn(g.getTmpObject("TranslateActivity").getField("tsl_value").getDisplay()) );
		html.append( getTdColumn(g.getTmpObject("BPMHelp").getField("hlp_abstract").getDisplay()) );
		html.append("</tr>");
		String lang, code, val;
		for (int i = 0; i<langCodes.length; i++){
			// Rows alternate styles: i=1 gives (2)%2==0, so the class is "worklistalt", while i=0
			// gives plain "worklist".
			html.append("<tr class=\"worklist"+((i+1)%2==0?"alt":"")+"\">");
			html.append( getTdColumn(langValues[i]) );
			lang = langCodes[i];
			val = g.simpleQuery("select tsl_value from m_translate where tsl_id='"+Tool.toSQL(activityId)+"' and tsl_lang='"+lang+"' and tsl_type='T'");
			code = "tsl"+lang;
			// Registering the name with its current value makes the input come back as a "Data"
			// data file for saveTranslations.
			addDynamicData(context, code, val);
			html.append(getTdInput(code, val, 50, 100));
			code = "hlp"+lang;
			val = g.simpleQuery("select hlp_abstract from bpm_help where hlp_activity_id='"+Tool.toSQL(activityId)+"' and hlp_lang='"+lang+"'");
			addDynamicData(context, code, val);
			html.append(getTdInput(code, val, 100, 255));
			html.append("</tr>");
		}
		html.append("</table>");
		return html.toString();
	}
	
	

	//STEP 4 : activity permissions
	/**
	 * To save group permissions
	 * @param context
	 */
	private void savePermissions(ActivityFile context){
		// All grants of the activity are removed first, then rebuilt only from the checked boxes,
		// so an unchecked group loses every right.
		getGrant().update("delete from bpm_grant_act where gta_activity_id='"+Tool.toSQL(activityId)+"'");
		//Insertion
		List<DataFile> vdf = context.getDataFiles("Data");
		DataFile df;
		String[] name;
		String grpId , funct, val;
		Map<String, String> h = new HashMap<>();
		for (int i = 0; vdf!=null && i<vdf.size(); i++){
			df = vdf.get(i);
			if (df!=null){
				val = df.getValue(0);
				if(val==null || val.length()==0) continue;
				// Names come from grantTable as grant_<groupId>_<code>; only names that split on
				// "_" into exactly three parts starting with "grant" are kept.
				name = df.getName().split("_");
				if(name==null || name.length!=3 ||!"grant".equals(name[0])) continue;
				grpId = name[1];
				funct = name[2];
				// Codes for one group are joined with ";" in input order, for example group 12
				// with W then C gives "W;C".
				String f = h.get(grpId);
				if(f==null)
					h.put(grpId, funct);
				else
					h.put(grpId, f+";"+funct);
			}
		}
		ObjectDB grant = getGrant().getTmpObject("BPMGrantActivity");
		for(Map.Entry<String, String> entry : h.entrySet()) {
			grpId = entry.getKey();
			funct = entry.getValue();
			// Normalises combinations so that write or create implies read: "C" becomes "R;C", "W"
			// or "W;R" becomes "R;W", and any mix of W and C becomes "R;W;C". Other strings, such
			// as "R" or "R;C", are kept as built.
			if("C".equals(funct))
				funct="R;C";
			else if("W".equals(funct) ||"W;R".equals(funct) )
				funct="R;W";
			else if("W;C".equals(funct) || "C;W".equals(funct) || "W;R;C".equals(funct) ||"C;W;R".equals(funct) || "C;R;W".equals(funct) || "R;C;W".equals(funct) || "W;C;R".equals(funct) )
				funct="R;W;C";
			
			// A new row with a default row id is created for each group that had at least one box
			// checked.
			grant.resetValues(true, ObjectField.DEFAULT_ROW_ID);
			grant.setFieldValue("gta_group_id", grpId);
			grant.setFieldValue("gta_activity_id", activityId);
			grant.setFieldValue("gta_grant", funct);
			grant.setFieldValue("row_module_id", moduleId);
			grant.create();
		}
	}
	/**
	 * To grant the good functionalities on the new activity
	 * @param p the process
	 * @param context the context
	 * @param ctx the web context
	 * @param g the grant
	 * @return the table
	 * @throws Exception exception
	 */
	public String grantTable(Processus p, ActivityFile context, ObjectContextWeb ctx, Grant g) throws Exception {
		StringBuilder html = new StringBuilder();
		html.append("<table class=\"table table-striped worklist\">");
		html.append("<tr>").append(getTdEmpty());
		//columns
		ObjectDB grant = g.getTmpObject("BPMGrantActivity");
		// Codes and values come from the same list and are parallel arrays: the values label the
		// columns and the codes name the checkboxes.
		String[]codes = grant.getField("gta_grant").getList().getCodes(true);
		String[]values = grant.getField("gta_grant").getList().getValues(true);
		for (int i=0;i<values.length;i++)
			html.append(getTdColumn(values[i]));
		html.append("</tr>");
		//Lines
		ObjectDB group = g.getTmpObject("Group");
		group.resetFilters();
		String ss=group.getSearchSpec();
		// The search spec is swapped to keep only groups whose type contains W, then restored
		// right after the search so the shared Group object keeps its previous spec.
		group.setSearchSpec("t.grp_type like '%W%'");//only worklist and workflow/worklist groups
		List<String[]> v = group.search();
		group.setSearchSpec(ss);//reset the searchspec
		char c;
		String groupId, groupName, name, fct;
		for (int i=0; i<v.size();i++){
			group.setValues(v.get(i));
			groupId = group.getRowId();
			groupName = group.getFieldValue("grp_name");
			// The stored grant string decides each checkbox: with "R;W", the boxes whose code
			// starts with R or W are checked. Only the first character of each code is used in the
			// input name.
			fct = g.simpleQuery("select gta_grant from bpm_grant_act where gta_group_id="+groupId+" and gta_activity_id='"+Tool.toSQL(activityId)+"'");
			html.append("<tr class=\"worklist"+((i+1)%2==0?"alt":"")+"\">");
			html.append(getTdField(groupName));
			for (int j=0;j<codes.length;j++) {
				c = codes[j].charAt(0);
				name = "grant_"+groupId+"_"+c;
				addDynamicData(context,  name, "");
				html.append(getTdCheck(name, fct.indexOf(c)>=0));
			}
			html.append("</tr>");
		}
		html.append("</table>");
		return html.toString();
	}


	
	//STEP 5 : activity graphs
	/**
	 * To save the new transition
	 * @param context
	 */
	private void saveTransitions(ActivityFile context){
		ObjectDB o = getGrant().getTmpObject("BPMTransition");
		//delete all old transitions the activity is involved in
		for (int k=0;k<2;k++){
			o.resetFilters();
			o.setFieldFilter("trs_process_id", processId);
			o.setFieldFilter((k==0? "trs_to_id": "trs_from_id"), activityId);
			List<String[]> v = o.search();
			for (int i=0;i<v.size();i++){
				o.setValues(v.get(i));
				o.delete();
			}
		}
		//insert
		DataFile df;
		List<DataFile> vdf = context.getDataFiles("Data");
		for (int i = 0; vdf != null && i < vdf.size(); i++) {
			df = vdf.get(i);
			if (df != null) {
				String val = df.getValue(0);
				if(Tool.isEmpty(val)) continue;
				String name = df.getName();
				// "chkFrom" is 7 characters and "chkTo" is 5, so the substrings are the other
				// activity's id. chkFrom<id> creates id to this activity, and chkTo<id> creates
				// this activity to id.
				if(name.startsWith("chkFrom")){
					String fromId = name.substring(7);
					o.resetValues(true, ObjectField.DEFAULT_ROW_ID);
					o.setFieldValue("trs_process_id", processId);
					o.setFieldValue("trs_from_id", fromId);
					o.setFieldValue("trs_to_id", activityId);
					o.setFieldValue("row_module_id", moduleId);
					// A transition is saved only when validation reports no errors; otherwise it
					// is skipped without notice.
					if(Message.getErrors(o.validate())==null) o.save();
				}
				if(name.startsWith("chkTo")){
					String toId = name.substring(5);
					o.resetValues(true, ObjectField.DEFAULT_ROW_ID);
					o.setFieldValue("trs_process_id", processId);
					o.setFieldValue("trs_from_id", activityId);
					o.setFieldValue("trs_to_id", toId);
					o.setFieldValue("row_module_id", moduleId);
					if(Message.getErrors(o.validate())==null) o.save();
				}
			}
		}
	}

	/**
	 * To display a two columns describing potential transitions
	 * @param p the process
	 * @param context the context
	 * @param ctx the web context
	 * @param g the grant
	 * @return the table
	 * @throws Exception exception
	 */
	public String gridTransition(Processus p, ActivityFile context, ObjectContextWeb ctx, Grant g) throws Exception{
		StringBuilder html = new StringBuilder();
		html.append("<table class=\"table table-striped workform\">");
		
		ObjectDB o = g.getTmpObject("BPMActivity");
		// Search rows carry the row id at index 0 and the name at iLabel; the unfiltered-by-type
		// list is taken first, before the type filters are added.
		int iLabel = o.getFieldIndex("acy_name");
		List<String[]> v, b,e;
		o.resetFilters();
		o.setFieldFilter("acy_process_id", processId);
		v= o.search();
		
		// The first activity of type B is the process start; it is set to null when it is the
		// activity being created. The end activity, of type E, is handled the same way below.
		o.setFieldFilter("acy_type", "B");
		b = o.search();
		String[] begin = (!b.isEmpty()?b.get(0):null);
		if(begin!=null && begin[0].equals(activityId))begin=null;
		
		o.setFieldFilter("acy_type", "E");
		e = o.search();
		String[] end = (!e.isEmpty()?e.get(0):null);
		if(end!=null && end[0].equals(activityId))end=null;
		
		String[] val;
		html.append("<tr>");
		html.append( getTdField(g.T("FROM"), 1, 1));
		html.append(getTdEmpty());
		html.append(getTdEmpty());
		html.append(getTdEmpty());
		html.append(getTdField(g.T("TO"), 1, 1));
		html.append("</tr>");
		
		html.append("<tr>");
		String code, input, check, id;
		int exist;
		// k=0 builds the FROM column (label, then checkbox) and k=1 the TO column (checkbox, then
		// label). The start can only be a source, shown in the FROM column, and the end can only
		// be a target; both are left out of the middle list, and so is the activity itself.
		for(int k=0;k<2;k++){
			html.append("<td><div class=\"workarea\"><table>");
			if(k==0 && begin!=null){
				code = "chkFrom"+begin[0];
				exist = (int)g.simpleQueryAsLong("select count(row_id) from bpm_transition where trs_process_id='"+Tool.toSQL(processId)+"' and trs_from_id="+begin[0]+" and trs_to_id='"+Tool.toSQL(activityId)+"'");
				html.append("<tr>");
				html.append(getTdField(begin[iLabel], 1, 1));
				html.append( getTdCheck(code, exist>0));
				addDynamicData(context, code, "");
				html.append("</tr>");
			}
			for(int i=0;i<v.size();i++){
				val = v.get(i);
				id = val[0];
				if(id.equals(activityId)|| (begin!=null && begin[0].equals(id)) || (end!=null && end[0].equals(id)))continue;
				code = (k==0?"chkFrom":"chkTo")+""+id;
				// A box is pre-checked when the process already has a transition in that
				// direction: from id to the activity for k=0, and from the activity to id for k=1.
				exist = (int)g.simpleQueryAsLong("select count(row_id) from bpm_transition where trs_process_id='"+Tool.toSQL(processId)+"' and trs_from_id='"
									+Tool.toSQL(k==0?id:activityId)+"' and trs_to_id='"+Tool.toSQL(k==1?id:activityId)+"'");
				input = getTdField(val[iLabel], 1, 1);
				check = getTdCheck(code, exist>0);
				
				html.append("<tr>");
				html.append( (k==0 ?input:check));
				html.append( (k==0 ?check:input));
				addDynamicData(context, code, "");
				html.append("</tr>");
			}
			if(k==1 && end!=null){
				code = "chkTo"+end[0];
				exist = (int)g.simpleQueryAsLong("select count(row_id) from bpm_transition where trs_process_id='"+Tool.toSQL(processId)+"' and trs_from_id='"+Tool.toSQL(activityId)+"' and trs_to_id="+end[0]);
				html.append("<tr>");
				html.append( getTdCheck(code, exist>0));
				html.append(getTdField(end[iLabel], 1, 1));
				addDynamicData(context, code, "");
				html.append("</tr>");
			}
			html.append("</div></table></td>");
			// Between the two columns, the new activity's name is shown with an arrow icon on each
			// side.
			if(k==0){
				html.append("<td style=\"vertical-align: middle;\"><img class=\"icon\" src=\"" + HTMLTool.getIconURL(getGrant(), "link_arrow") + "\"></td>");
				html.append("<td class=\"workfieldname\"><div class=\"workarea\">");
				html.append(Tool.toHTML(activityName));
				html.append("</div></td>");
				html.append("<td style=\"vertical-align: middle;\"><img class=\"icon\" src=\"" + HTMLTool.getIconURL(getGrant(), "link_arrow") + "\"></td>");
			}
		}
		html.append("</tr></table>");
		return html.toString();
	}
	//STEP 6 : data management
	/**
	 * To save new data from new activity
	 * @param context
	 */
	private void saveData(ActivityFile context){
		List<DataFile> vdf = context.getDataFiles("Data");
		DataFile df;
		String name;
		ObjectDB o=getGrant().getTmpObject("BPMData");
		for (int i=0; vdf!=null && i<vdf.size(); i++){
			df = vdf.get(i);
			if (df!=null){
				name = df.getName();
				// Each data_<rowId> checkbox maps to a BPMData row; only rows that select finds
				// are touched.
				if(name.startsWith("data_")){
					String id=name.substring(5);
					o.resetFilters();
					if(o.select(id)){
						String checked=df.getValue(0);
						//Deletion when unchecked
						if(Tool.isEmpty(checked))
							o.delete();
						else{
							o.setFieldValue("dta_group", context.getDataFile("Data", "dataGroup_"+id, true).getValue(0));
							o.setFieldValue("dta_name", context.getDataFile("Data", "dataName_"+id, true).getValue(0));
							o.setFieldValue("dta_value", context.getDataFile("Data", "dataValue_"+id, true).getValue(0));
							o.setFieldValue("row_module_id", moduleId);
							o.save();
						}
					}
				}
			}
		}
	}

	/**
	 * To display a table of data with 3 columns, one for each field
	 * @param p the process
	 * @param context activity context
	 * @param ctx web context
	 * @param g the grant
	 * @return the table
	 * @throws Exception exception
	 */
	public String activityData(Processus p, ActivityFile context, ObjectContextWeb ctx, Grant g) throws Exception{
		StringBuilder html = new StringBuilder();
		html.append("<table class=\"table table-striped workflist\">");
		ObjectDB o = g.getTmpObject("BPMData");
		o.resetFilters();
		// Lists the data rows of the activity; every row yields four input names tied to its row
		// id, which saveData reads back.
		o.setFieldFilter("dta_activity_id", activityId);
		List<String[]> v = o.search();
		ObjectField group = o.getField("dta_group");
		ObjectField name = o.getField("dta_name");
		ObjectField value = o.getField("dta_value");
		String code0="",code1="",code2="",code3="";
		for (int i=0; i<v.size(); i++){
			o.setValues(v.get(i));
			code0="data_"+o.getRowId();
			code1="dataGroup_"+o.getRowId();
			code2="dataName_"+o.getRowId();
			code3="dataValue_"+o.getRowId();
			addDynamicData(context, code0, "");
			addDynamicData(context, code1, "");
			addDynamicData(context, code2, "");
			addDynamicData(context, code3, "");
			html.append("<tr class=\"worklist"+((i+1)%2==0?"alt":"")+"\">");
			// The row starts checked unless its value contains "_optional_", so optional data is
			// dropped on save unless the user ticks it.
			html.append(getTdCheck(code0, value.getValue().indexOf("_optional_")<0));
			// Responsive mode writes plain inputs with HTML-escaped values; otherwise the form
			// template renders each field with its own editor.
			if(getGrant().isResponsive()){
				html.append(getTdCell("<input class=\"form-control\" name=\""+code1+"\" value=\""+Tool.toHTML(group.getValue())+"\"/>"));
				html.append(getTdCell("<input class=\"form-control\" name=\""+code2+"\" value=\""+Tool.toHTML(name.getValue())+"\"/>"));
				html.append(getTdCell("<input class=\"form-control\" name=\""+code3+"\" value=\""+Tool.toHTML(value.getValue())+"\"/>"));
			}else{
				html.append(getTdCell(ObjectFormTemplate.displayField(o, group, code1, group.getValue(), ctx, null, true)));
				html.append(getTdCell(ObjectFormTemplate.displayField(o, name, code2, name.getValue(), ctx, null, true)));
				html.append(getTdCell(ObjectFormTemplate.displayField(o, value, code3, value.getValue(), ctx, null, true)));
			}
			html.append("</tr>");
		}
		html.append("</table>");
		return html.toString();
	}
}
