/*
 * Runs a multi-step wizard that builds a state model from a field's list of values. postValidate
 * dispatches on the step code: it creates one BPMState per list code, then transitions for checked
 * cells, then group grants and action buttons, then saves translations. The grid methods render
 * the forms for the transition, grant and translation steps and register a dynamic data entry per
 * input so posted values reach validation. listName and the stateId map, set while creating
 * states, are read by later steps, so the steps depend on running in order; backward deletes what
 * a step created.
 */
package com.lanvono.workflows.WorkflowUser;

import com.lanvono.bpm.Activity;
import com.lanvono.bpm.ActivityFile;
import com.lanvono.bpm.DataFile;
import com.lanvono.bpm.Processus;
import com.lanvono.util.Grant;
import com.lanvono.util.ListOfValues;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.ObjectFieldList;
import com.lanvono.util.Tool;
import com.lanvono.webapp.ObjectContextWeb;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Business Process
 */
public class CreateStateModel extends CreateCommon {
	private static final long serialVersionUID = 1L;
	/**
	 * Row id of the field picked in the CSTM-FLD step; its lov_name drives every later step.
	 */
	private String fieldId = null;
	private String listName = null; // Name of the selected list of values
    private Map<String,String> stateId = new HashMap<String,String>(); // State map <state code, state id>
	
	@Override
	public void postInstantiate(Grant g) {
		super.postInstantiate(g);
		
		simplifyModule(g);
		simplifyObjectInternal(g);
		simplifyObjectField(g);
		// Cleared on instantiation so a new process does not start with a previous run's list or
		// state ids.
		fieldId = null;
		listName = null;
		stateId.clear();
	}
	
	// Called internally to lock activity data
	@Override
	public void postLock(ActivityFile context) {
    }

	// Called internally to validate activity data
	@Override
	public void postValidate(ActivityFile context) {
    	String step = context.getActivity().getStep();
		if ("CSTM-MDL".equals(step)) {
			// Keeps the chosen module's row id; every record created in later steps is stamped
			// with it in row_module_id.
			moduleId = context.getDataFile("Field", "row_id", true).getValue(0);
		} else if ("CSTM-FLD".equals(step)) {
			createState(context);
		} else if ("CSTM-TRA".equals(step)){
			createTransition(context);
		} else if ("CSTM-GRT".equals(step)){
			createGrant(context);
		} else if ("CSTM-TSL".equals(step)) {
			translateAction(context);
		}
     }
	
	// Rollback data correction for back trans to restart activity to correct data
	@Override
	public void backward(ActivityFile context, ActivityFile back) {
    	// Uses the step being returned to, not the current one, and removes the rows that step
    	// created so running it again does not leave duplicates.
    	String step = back.getActivity().getStep();
		if ("CSTM-FLD".equals(step)) {
			// States are matched exactly by list name.
			backDelete("BPMState", "lov_name", listName);
		} else if ("CSTM-TRA".equals(step)){
			// Transitions are named "<list>-<from>-<to>", so a like pattern on the list prefix
			// finds them, e.g. list STATUS matches STATUS-A-B.
			backDelete("BPMStateTransition", "stm_name", "like '"+listName+"-%'");
		} else if ("CSTM-GRT".equals(step)){
			backDelete("BPMStateTranGroup", "stm_name", "like '"+listName+"-%'");
			// Actions created in the grant step carry the transition name, so the same prefix
			// finds them.
			backDelete("Action", "act_name", "like '"+listName+"-%'");
		}
	}


	// Create new state for selected field
	private void createState(ActivityFile context) {
		Grant g = getGrant();
		
		fieldId = context.getDataFile("Field", "obf_field_id", true).getValue(0);
		
		// Retrieve LOV from selected field
		ObjectDB field = g.getTmpObject("Field");
		field.resetFilters();
		field.select(fieldId);
		// Everything later is keyed on this list name: state rows, transition and action names,
		// and the grids.
		listName = field.getFieldValue("lov_name");
		
		ObjectDB sta = g.getTmpObject("BPMState");
		ListOfValues lov = g.getListOfValues(listName);
		// Codes and labels are read as parallel lists; index i pairs a code with its label.
		List<String> codes = lov.getCodes(listName);
		List<String> values = lov.getValues(listName);
		stateId.clear();
		for (int i = 0; i < codes.size(); i++) {
			String code = codes.get(i);
			// Get id from lov
			String id = g.simpleQuery("select c.row_id from m_list_code c, m_list l where c.lov_code='"
								+	code+"' and c.lov_list_id=l.row_id and l.lov_name='" + listName + "'");
			// Resetting to the default row id makes each create insert a new row instead of
			// reusing the one just written.
			sta.resetValues(true, ObjectField.DEFAULT_ROW_ID);
			sta.setFieldValue("sta_state_id", id);
			sta.setFieldValue("sta_lovname", listName);
			sta.setFieldValue("sta_state", code);
			sta.setFieldValue("sta_label", values.get(i));
			sta.setFieldValue("sta_activ", true);
			sta.setFieldValue("sta_access", true);
			sta.setFieldValue("sta_alert_id", "");
			sta.setFieldValue("sta_timeout", "");
			sta.setFieldValue("row_module_id", moduleId);
			sta.create();	
			
			// Maps code to the new state row id so createTransition can turn codes into
			// stm_from_id and stm_to_id.
			stateId.put(code, sta.getRowId());
			
		}
	}
	
	// Create the transitions checked between states
	private void createTransition(ActivityFile context) {
		Grant g = getGrant();
		ObjectDB tra = g.getTmpObject("BPMStateTransition");
		ListOfValues lov = g.getListOfValues(listName);
		List<String> codes = lov.getCodes(listName);


		// Get transitions checkbox selected
		for (int i = 0; i < codes.size(); i++) {
			String fromCode = codes.get(i);
			for (int j = 0; j < codes.size(); j++) {
				if (i != j) {
					DataFile df = context.getDataFile("Data", "chk"+i+"."+j, false);
					if (df != null) {
						String toCode = codes.get(j);
						// create transitions with transition name
						String name = listName+ "-" + fromCode + "-" + toCode;
						// replace the state transition if it already exists
						String val = df.getValue(0);
						// Only a non-empty posted value counts as checked.
						if (val != null && val.length()!= 0) {
							tra.resetFilters();
							tra.setFieldFilter("stm_name", name);
							List<String[]> v = tra.search();
							// An existing transition with the same name is deleted first, so
							// validating again replaces it rather than duplicating it.
							if (!v.isEmpty()) {
								tra.select(v.get(0)[0]);
								tra.delete();
							}
							tra.resetValues(true, ObjectField.DEFAULT_ROW_ID);
							tra.setFieldValue("stm_name", name);
							// Relies on stateId having been filled by createState for this same
							// list.
							tra.setFieldValue("stm_from_id", stateId.get(fromCode));
							tra.setFieldValue("stm_to_id", stateId.get(toCode));
							tra.setFieldValue("stm_condition", "");
							tra.setFieldValue("stm_callbackscript", "");
							tra.setFieldValue("stm_callback", "");
							tra.setFieldValue("stm_activ", true);
							tra.setFieldValue("stm_notif_id", "");
							tra.setFieldValue("stm_action_id", "");
							tra.setFieldValue("row_module_id", moduleId);
							tra.create();
						}
					}
				}
			}
		}
	}

	// Manage potential button as Action
	private void createGrant(ActivityFile context) {
		Grant g = getGrant();
		boolean existAction = false;
		ObjectDB tra = g.getTmpObject("BPMStateTransition");
		ObjectDB grt = g.getTmpObject("BPMStateTranGroup");
		ObjectDB act = g.getTmpObject("Action");

		// Grant for created object from list name
		List<String[]> objects = ObjectFieldList.getListObjects(listName);
		List<DataFile> vdf = context.getDataFiles();
		for (int i = 0; vdf != null && i < vdf.size(); i++) {
			DataFile df = vdf.get(i);
			if (df != null) {
				String val = df.getValue(0);
				if (val != null && val.length() != 0) {
					String name = df.getName();
					// Names from gridGrant are chk<group id>.<transition id>; e.g. chk12.34 grants
					// transition 34 to group 12, once per object.
					if (name.startsWith("chk") && (objects != null)) {
						for (int j = 0; j < objects.size(); j++) {
							String[] p = name.substring(3).split("[.]");
							// create grant with object id
							grt.resetValues(true, ObjectField.DEFAULT_ROW_ID);
							grt.setFieldValue("stg_group_id", p[0]);
							grt.setFieldValue("stg_transition_id", p[1]);
							grt.setFieldValue("stg_object_id", objects.get(j)[1]);
							grt.setFieldValue("stg_activ", true);
							grt.setFieldValue("row_module_id", moduleId);
							grt.create();
						}
					} else if (name.startsWith("btn")) {
						// get selected transition id from button
						String id = name.substring(3);
						if (!id.matches("[0-9]+")) {
							continue;
						}
						tra.select(id);
						// create action for transition button
						act.setRowId(ObjectField.DEFAULT_ROW_ID);
						// The action takes the transition's name, so gridTranslation's prefix
						// filter and backward's cleanup both find it.
						act.setFieldValue("act_name", tra.getFieldValue("stm_name"));
						act.setFieldValue("act_type", 'O');
						act.setFieldValue("act_async", "0");
						act.setFieldValue("act_job_depth", "");
						act.setFieldValue("act_method", "");
						act.setFieldValue("act_script", "");
						act.setFieldValue("act_url", "");
						act.setFieldValue("act_image", "");
						act.setFieldValue("act_confirm", true);
						act.setFieldValue("act_comment", "Transition");
						act.setFieldValue("row_module_id", moduleId);
						act.create();
						// associate transition
						g.update("update bpm_statetran set stm_action_id="+act.getRowId()+" where row_id="+id);
						existAction = true;
					}
				}
			}
		}
		// if an action button was created, return the button code
		if (existAction) {
			// Signals the caller with Code=button when at least one action was created in this
			// step.
			context.addDataFile("Return", "Code", "button");
		}
	}

	// Translation
	private void translateAction(ActivityFile context) {
		Grant g = getGrant();
		List<DataFile> vdf = context.getDataFiles("Data");
		ObjectDB tsl = g.getTmpObject("TranslateAction");
		for (int i = 0; vdf != null && i < vdf.size(); i++) {
			DataFile df = vdf.get(i);
			if (df != null) {
				String val = df.getValue(0);
				if (val != null && val.length() != 0) {
					String name = df.getName();
					if (name.startsWith("tsl")) {
						// set attribute tsl_id value from id
						String lang = name.substring(3, 6);
						String id = name.substring(6);
						tsl.resetFilters();
						tsl.setFieldFilter("tsl_id", id);
						tsl.setFieldFilter("tsl_lang", lang);
						List<String[]> v = tsl.search();
						// Only an existing translation row is updated; none is created when the
						// search finds nothing.
						if (!v.isEmpty()) {
							tsl.setValues(v.get(0));
							tsl.setFieldValue("tsl_value", val);
							tsl.update();
						}
					}
				}
			}
		}
	}

	// Delete created business object
	private void backDelete(String obj, String field, String filter) {
		ObjectDB o = getGrant().getTmpObject(obj);
		o.resetFilters();
		o.setFieldFilter(field,filter);
		List<String[]> v = o.search();
		for (int i = 0; i < v.size(); i++) {
			// The first column of each search row is used as the row id; a row is deleted only if
			// it can be selected.
			if (o.select(v.get(i)[0])) {
				o.delete();
			}
		}
	}

	// List of states for selected field
	// Creates dynamic data for every checkboxes corresponding to all input
	public String gridTransition(Processus p, ActivityFile context, ObjectContextWeb ctx, Grant g) throws Exception {
		Activity a = p.getActivity("CSTM-TRA");
		// Dynamic data is registered on the CSTM-TRA step's context, so the checkbox values are
		// present when that step validates.
		ActivityFile af = getContext(a, context.getPID());
		StringBuilder html = new StringBuilder();

		html.append("<table class=\"table table-striped workform\">");

		ListOfValues lov = g.getListOfValues(listName);
		List<String> codes = lov.getCodes(listName);
		List<String> values = lov.getValues(listName);

		// horizontal line
		html.append("<tr><td colspan=\"2\">&nbsp;</td>");
		// Header cell labelled with the translated TO text, given the number of codes.
		html.append(getTdField(g.T("TO"), codes.size(), 1));
		html.append("</tr>");
		// vertical line with codes and values
		html.append("<tr><td colspan=\"2\">&nbsp;</td>");
		for (int i = 0; i < codes.size(); i++) {
			html.append("<td style=\"border:solid 1px #666; padding:4px;\">");
			html.append(codes.get(i) + "<br>" + Tool.toHTML(values.get(i)));
			html.append("</td>");
		}
		html.append("</tr>");
		for ( int i = 0; i < codes.size(); i++) {
			html.append("<tr>");
			if (i == 0) {
				// The FROM label cell is emitted on the first row only, given the number of codes.
				html.append(getTdField(g.T("FROM"), 1, codes.size()));
			}
			// First word before checkboxes labels
			html.append("<td style=\"border:solid 1px #666; padding:4px;\">");
			html.append(codes.get(i) + "<br>" + Tool.toHTML(values.get(i)));
			html.append("</td>");

			for (int j = 0; j < codes.size(); j++) {
				html.append("<td style=\"border:solid 1px #666; text-align:center; vertical-align:middle\">");

				if (i != j) {
					// Add checkboxes and the dynamic data associated
					String name = "chk"+i+"."+j;
					// Registering an empty entry per checkbox lets the posted value be stored for
					// this name.
					addDynamicData(af, name, "");
				    html.append("<input type=\"checkbox\" name=\""+name+"\"/>");
				} else {
					html.append("&nbsp;");
				}
				html.append("</td>");
			}
			html.append("</tr>");
		}
		html.append("</table>");
		return html.toString();
	}
	
	// Grid for group assignation and action buttons on transitions
	public String gridGrant(Processus p, ActivityFile context, ObjectContextWeb ctx, Grant g) throws Exception {
		
		Activity a = p.getActivity("CSTM-GRT");
		ActivityFile af = getContext(a, context.getPID());
		
		// Add transition for created field by key column name
		ObjectDB tra = g.getTmpObject("BPMStateTransition");
		tra.resetFilters();
		// Finds the transitions created for this list by their name prefix.
		tra.setFieldFilter("stm_name", "like '"+listName+"-%'");
		List<String[]> t = tra.search();

		// List of group
		ObjectDB grp = g.getTmpObject("Group");
		grp.resetFilters();
		List<String[]> group = grp.search();

		// HTML Content with "Associate button for multiple selection"
		StringBuilder html = new StringBuilder();
		html.append("<table class=\"table table-striped worklist\">");
		html.append("<tr>").append(getTdEmpty());

		// Display transitions names
		for (int i = 0; i < t.size(); i++) {
			tra.setValues(t.get(i));
			// The code1 and code2 inputs of the transition object supply the from and to codes for
			// the column header.
			html.append(getTdColumn("["+tra.getInput("code1").getValue()+" => "+tra.getInput("code2").getValue()+"]"));
		}
		html.append("</tr>");

		// Display check all action
		html.append("<tr>");
		html.append("<td><p>"+Tool.toHTML(g.T("ASSOCIATE"))+"&nbsp;"+Tool.toHTML(g.T("ACTION"))+"</p></td>");
		for (int i = 0; i < t.size(); i++) {
			// One action checkbox per transition, keyed by its row id, read in createGrant.
			String name = "btn"+t.get(i)[0];
			addDynamicData(af, name, "");
			html.append(getTdCheck(name, true));
		}
		html.append("</tr>");

		// Display check for every group / transition columns
		for (int j = 0; j < group.size(); j++) {
			
			// Every second row gets the alt class: j=1 gives worklistalt, j=0 gives worklist.
			html.append("<tr class=\"worklist"+(((j+1)%2==0)?"alt":"")+"\">");
			html.append(getTdField(group.get(j)[grp.getFieldIndex("grp_name")]));
			// Display checkbox for transition columns fot group j
			for (int i = 0; i < t.size(); i++) {
				// One checkbox per group and transition pair, decoded in createGrant into group
				// and transition ids.
				String name = "chk"+group.get(j)[0]+"."+t.get(i)[0];
				addDynamicData(af, name, "");
				html.append(getTdCheck(name, false));
			}
			html.append("</tr>");
		}
		html.append("</table>");
		return html.toString();
	}

	// Translation Field
	public String gridTranslation(Processus p, ActivityFile context, ObjectContextWeb ctx, Grant g) throws Exception {
		
		Activity a = p.getActivity("CSTM-TSL");
		ActivityFile af = getContext(a, context.getPID());
		
		// HTML Content with one input per action and language
		StringBuilder html = new StringBuilder();
		html.append("<table class=\"table table-striped workform\">");

		String[] langCodes = g.getLangsCodes();
		String[] langValues = g.getLangsValues();
		
		html.append("<tr>").append(getTdEmpty());
		for (int i = 0; i < langValues.length; i++) {
			html.append(getTdField(langValues[i]));
		}
		html.append("</tr>");

		// get actions translation for field list
		ObjectDB act = g.getTmpObject("Action");
		act.resetFilters();
		// Picks up the actions that createGrant named after this list's transitions.
		act.setFieldFilter("act_name", listName+"-%");
		List<String[]> v = act.search();

		for (int j = 0; j < v.size(); j++) {
			act.setValues(v.get(j));
			html.append("<tr>");
			html.append(getTdField(act.getFieldValue("act_name")));
			for (int i = 0; i < langCodes.length; i++) {
				String lang = langCodes[i];
				// Prefills each input with the current action translation (type A) for that
				// language.
				String val = g.simpleQuery("select tsl_value from m_translate where tsl_id="+act.getRowId()+" and tsl_lang='"+lang+"' and tsl_type='A'");
				// The name layout is parsed back in translateAction, which assumes a 3-character
				// language code.
				String name = "tsl"+lang+act.getRowId();
				addDynamicData(af, name,val);
				html.append(getTdInput(name, val, 50, 100));
			}
			html.append("</tr>");
		}
		html.append("</table>");
		return html.toString();
	}
}
