/*
 * Design-time BPM activity object. After an interactive create, it writes one translation per
 * language and, in easy mode, a read/write/create grant for the default group. The templateData
 * action fills the activity with placeholder BPMData rows chosen by its type, through createData.
 * Each created row copies the activity id, process, step, name and module from the current record.
 * Cache clearing is narrowed to the activity's process, and two actions hand deadlock and deadline
 * handling to the grant's process interface.
 */
package com.lanvono.objects.Workflow;

import com.lanvono.bpm.Activity;
import com.lanvono.objects.System.ConfigurationObject;
import com.lanvono.util.AppLog;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.SystemTool;

/**
 * BPM activity design
 */
public class BPMActivity extends ConfigurationObject {
	private static final long serialVersionUID = 1L;

	@Override
	public String postCreate() {
		ObjectDB act = getGrant().getMainObject("BPMActivity");
		// The BPMProcessId parameter of the main BPMActivity object decides below whether defaults
		// are created.
		String processId = act.getParameter("BPMProcessId");

		// Defaults are created only when this is not a batch instance and the parameter is empty;
		// either condition alone skips to super.postCreate.
		if (!(isBatchInstance()
		// Do nothing if the BPMActivity object is instantiated during an import or from an initalization procedure
				|| !Tool.isEmpty(processId))) {

			// Default translation based on the activity's name
			ObjectDB tsl = getGrant().getTmpObject("TranslateActivity");
			// One translation row per language code; a null array skips the loop.
			String[] langs = getGrant().getLangsCodes();
			for (int i = 0; langs != null && i < langs.length; i++) {
				// The same temporary object is reused on each pass, so it is reset first to keep
				// the previous language's values out of the new row.
				tsl.resetValues(true, ObjectField.DEFAULT_ROW_ID);
				tsl.setFieldValue("tsl_typeActivity", "T");
				tsl.setFieldValue("tsl_id", getRowId());
				tsl.setFieldValue("acy_step", getFieldValue("acy_step"));
				tsl.setFieldValue("acy_process_id", getFieldValue("acy_process_id"));
				tsl.setFieldValue("pcs_name", getFieldValue("pcs_name"));
				tsl.setFieldValue("tsl_lang", langs[i]);
				// The translation text starts as the activity name itself, tied to this activity
				// through tsl_id.
				tsl.setFieldValue("tsl_value", getFieldValue("acy_name"));
				tsl.setFieldValue("row_module_id", getFieldValue("row_module_id"));
				tsl.setFieldValue("row_module_id.mdl_name", getFieldValue("row_module_id.mdl_name"));
				tsl.validate();
				tsl.save();
			}

			// Application in easy mode (default grant)
			if (isEasyMode()) {
				String defaultGroup = getDefaultGroup();
				// An empty default group name means no grant row is written.
				if (!"".equals(defaultGroup)) {
					ObjectDB grt = getGrant().getTmpObject("BPMGrantActivity");
					grt.resetValues(true, ObjectField.DEFAULT_ROW_ID);
					grt.setFieldValue("gta_group_id", getDefaultGroupId());
					grt.setFieldValue("grp_name", defaultGroup);
					grt.setFieldValue("gta_activity_id", getRowId());
					grt.setFieldValue("acy_process_id", getFieldValue("acy_process_id"));
					grt.setFieldValue("pcs_name", getFieldValue("pcs_name"));
					grt.setFieldValue("acy_step", getFieldValue("acy_step"));
					grt.setFieldValue("acy_name", getFieldValue("acy_name"));
					// The default group receives the R, W and C grant letters.
					grt.setFieldValue("gta_grant", "R;W;C");
					grt.setFieldValue("row_module_id", getFieldValue("row_module_id"));
					grt.setFieldValue("row_module_id.mdl_name", getFieldValue("row_module_id.mdl_name"));
					grt.validate();
					grt.save();
				}
			}
		}
		// The parent's postCreate runs after the extra rows are saved, whichever branch was taken.
		return super.postCreate();
	}

	@Override
	protected String partialClearCache(boolean deleted) {
		// Partial clear cache
		String pcs = getFieldValue("pcs_name");
		// Clears only the cache of the process named in pcs_name and returns null.
		AppLog.info(getClass(), "partialClearCache", "Partial clear cache for process " + pcs, null);
		SystemTool.resetCacheProcess(getGrant(), pcs);
		return null;
	}

	/** Get a label from a record for treeview instances */
	@Override
	public String getUserKeyLabel(String[] row) {
		// Treeview rows show the step followed by the name, e.g. step S1 and name Review give "S1
		// (Review)"; other instances use the inherited label.
		if (isTreeviewInstance())
			return getFieldValue("acy_step", row) + " (" + getFieldValue("acy_name", row) + ")";
		else
			return super.getUserKeyLabel(row);
	}

	/** Action template data */
	public String templateData() {
		// Only the first character of acy_type selects the case below, so the field must hold at
		// least one character.
		char type = getField("acy_type").getValue().charAt(0);
		boolean userDialog = getField("acy_user_dlg").getBoolean();
		// Each type writes a fixed set of BPMData rows whose values are placeholders such as
		// _required_ or _optional_next_step_. For example, TYPE_FORM_UPD and TYPE_FORM_DEL both
		// write four rows: Object/Name, Field/row_id, Return/Code and Next/Step.
		switch (type) {
			case Activity.TYPE_MONO_SELECT:
				createData("Object", "Name", 1, "_required_", null, null);
				createData("Search", "Spec", 1, "_optional_", null, null);
				createData("Filter", "_input_", 1, "_optional_", null, null);
				createData("Field", "row_id", 1, "_optional_selected_", null, null);
				createData("Constraint", "Mandatory", 1, "true", null, null);
				createData("Return", "Code", 1, "_optional_transition_", null, null);
				createData("Next", "Step", 1, "_optional_next_step_", null, null);
				break;
			case Activity.TYPE_FORM_DEL:
			case Activity.TYPE_FORM_UPD:
				createData("Object", "Name", 1, "_required_", null, null);
				createData("Field", "row_id", 1, "_required_", null, null);
				createData("Return", "Code", 1, "_optional_transition_", null, null);
				createData("Next", "Step", 1, "_optional_next_step_", null, null);
				break;
			case Activity.TYPE_END:
				createData("Forward", "Page", 1, "_optional_", null, null);
				createData("Forward", "PARAM:_n_", 1, "_optional_", null, null);
				break;
			case Activity.TYPE_MESSAGE:
				createData("Data", "Template", 1, "_required_", null, null);
				createData("Data", "AREA:_n_", 1, "_required_", null, null);
				createData("Return", "Code", 1, "_optional_transition_", null, null);
				createData("Next", "Step", 1, "_optional_next_step_", null, null);
				break;
			case Activity.TYPE_CONDITION:
				// A condition with a user dialog gets template, area and question rows. Without a
				// dialog it gets a Service/Name row instead.
				if (userDialog) {
					createData("Data", "Template", 1, "_required_", null, null);
					createData("Data", "AREA:_n_", 1, "_required_field_", null, null);
					createData("Question", "Return", 1, "_optional_field_", null, null);
					createData("Return", "Code", 1, "_optional_transition_", null, null);
					createData("Next", "Step", 1, "_optional_next_step_", null, null);
				} else {
					createData("Service", "Name", 1, "_required_", null, null);
					createData("Return", "Code", 1, "_optional_transition_", null, null);
					createData("Next", "Step", 1, "_optional_next_step_", null, null);
				}
				break;
			case Activity.TYPE_MULTI_SELECT:
				createData("Object", "Name", 1, "_required_", null, null);
				createData("Search", "Spec", 1, "_optional_", null, null);
				createData("Filter", "_input_", 1, "_optional_", null, null);
				createData("Field", "row_id", 1, "_optional_selected_", null, null);
				// Multi-select differs from mono-select by a second Field/row_id row with order 2.
				createData("Field", "row_id", 2, "_optional_selected_", null, null);
				createData("Constraint", "Mandatory", 1, "true", null, null);
				createData("Return", "Code", 1, "_optional_transition_", null, null);
				createData("Next", "Step", 1, "_optional_next_step_", null, null);
				break;
			case Activity.TYPE_FORM_NEW:
				createData("Field", "_input_", 1, "_optional_value_", null, null);
				createData("Object", "Name", 1, "_required_", null, null);
				createData("Return", "Code", 1, "_optional_transition_", null, null);
				createData("Next", "Step", 1, "_optional_next_step_", null, null);
				break;
			case Activity.TYPE_SEARCH:
				createData("Object", "Name", 1, "_required_", null, null);
				createData("Filter", "_input_", 1, "_optional_", null, null);
				createData("Order", "_input_", 1, "_optional_", null, null);
				createData("Return", "Code", 1, "_optional_transition_", null, null);
				createData("Next", "Step", 1, "_optional_next_step_", null, null);
				break;
			case Activity.TYPE_SERVICE:
				createData("Service", "Name", 1, "_required_", null, null);
				createData("Service", "Mode", 1, "_Synch_or_Asynch_", null, null);
				createData("Return", "Code", 1, "_optional_transition_", null, null);
				createData("Next", "Step", 1, "_optional_next_step_", null, null);
				break;
			case Activity.TYPE_EXTERN:
				createData("Page", "Name", 1, "_optional_jsp_path_", null, null);
				createData("Page", "Method", 1, "_optional_method_name_", null, null);
				createData("Data", "_form_input_name_", 1, "_optional_", null, null);
				createData("Return", "Code", 1, "_optional_transition_", null, null);
				createData("Next", "Step", 1, "_optional_next_step_", null, null);
				break;
			case Activity.TYPE_SUBPROCESS:
				createData("Process", "Name", 1, "_required_", null, null);
				createData("Return", "Code", 1, "_optional_transition_", null, null);
				createData("Next", "Step", 1, "_optional_next_step_", null, null);
				break;
			// Unlisted types, such as begin, write no rows.
			default:
				break;
		}
		return null;
	}

	/**
	 * Saves one BPMData row per call, linked to this activity through dta_activity_id. Every call
	 * here passes null for the field id and field name.
	 */
	private void createData(String group, String name, int order, String value, String field_id, String fld_name) {
		ObjectDB dat = getGrant().getTmpObject("BPMData");
		// The temporary object is shared across calls, so it is reset before each row.
		dat.resetValues(true, ObjectField.DEFAULT_ROW_ID);
		dat.setFieldValue("dta_activity_id", getRowId());
		dat.setFieldValue("acy_process_id", getFieldValue("acy_process_id"));
		dat.setFieldValue("pcs_name", getFieldValue("pcs_name"));
		dat.setFieldValue("acy_step", getFieldValue("acy_step"));
		dat.setFieldValue("acy_name", getFieldValue("acy_name"));
		dat.setFieldValue("dta_group", group);
		dat.setFieldValue("dta_name", name);
		// The order is stored as its decimal text, e.g. 2 becomes "2".
		dat.setFieldValue("dta_order", String.valueOf(order));
		dat.setFieldValue("dta_value", value);
		dat.setFieldValue("dta_field_id", field_id);
		dat.setFieldValue("fld_name", fld_name);
		dat.setFieldValue("row_module_id", getFieldValue("row_module_id"));
		dat.setFieldValue("row_module_id.mdl_name", getFieldValue("row_module_id.mdl_name"));
		dat.validate();
		dat.save();
	}

	/** Action to manage deadlock activities */
	public String manageDeadlockActivity() {
		// Delegates entirely to the grant's process interface and returns null.
		getGrant().getProcessInterface().manageDeadlockActivity();
		return null;
	}

	/** Action to manage deadline activities */
	public String manageDeadlineActivity() {
		getGrant().getProcessInterface().manageDeadlineActivity();
		return null;
	}
}
