/*
 * Configures BPM activity file lists and searches. It filters a list by process through a grant
 * parameter shared between initSearch and postSearch. postLoad stores the object's display as a
 * title, then adapts search, list or form instances by their instance-name prefix. For lists,
 * initSearch turns the step field into a multi-check list of the process's user-dialog activities.
 * postSearch appends the process display to the title and overwrites the process and activity
 * labels in each row. In lists, row edit actions are disabled and BPMActivityFileOpen is enabled
 * only by process and activity read grants, status and owner.
 */
package com.lanvono.objects.Workflow;

import com.lanvono.bpm.Activity;
import com.lanvono.bpm.ActivityFile;
import com.lanvono.bpm.Processus;
import com.lanvono.util.Action;
import com.lanvono.util.EnumItem;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.ObjectFieldList;

import java.util.List;

public class BPMActivityFile extends ObjectDB {
	private static final long serialVersionUID = 1L;

	public static final String PARAM_FILTER_PROCESS = "_FILTER_PROCESS_";
	/**
	 * Display captured at load. postSearch uses it to restore the title and to build the
	 * process-specific display.
	 */
	private String title=null;
	
	/**
	 * Adapt the fields and filters to the search, list or form instance
	 */
	@Override
	public void	postLoad() {
		title = getDisplay();
		if (isSearchInstance()) {
			// Search instances drop searching on process name, activity name, type and data, and
			// turn off predefined searches.
			getField("acy_process_id.pcs_name").setSearch(ObjectField.SEARCH_NONE);
			getField("acf_activity_id.acy_name").setSearch(ObjectField.SEARCH_NONE);
			getField("acf_activity_id.acy_type").setSearch(ObjectField.SEARCH_NONE);
			getField("acf_data").setSearch(ObjectField.SEARCH_NONE);
			setPredefSearch(false);

			// Disable references for search context
			ObjectField f = getField("acf_pcf_id.pcf_status");
			// Status and step lose their references in search so they are not offered as reference
			// lookups.
			f.setRef(false);
			f.setRefFieldName(null);
			f.setRefObjectName(null);
			f = getField("acf_activity_id.acy_step");
			f.setRef(false);
			f.setRefFieldName(null);
			f.setRefObjectName(null);

		} else if(isListInstance()) {
			// In lists these columns are kept for the form only; bulk update, delete, row
			// selection and list editing are turned off and the open action is enabled.
			getField("acy_process_id.pcs_name").setVisibility(ObjectField.VIS_FORM);
			getField("acf_activity_id.acy_type").setVisibility(ObjectField.VIS_FORM);
			getField("acf_activity_id.acy_step").setVisibility(ObjectField.VIS_FORM);
			getField("acf_data").setVisibility(ObjectField.VIS_FORM);
			setUpdateAll(false);
			setDeleteAll(false);
			setSelectRow(false);
			setListEdit("N", false, false);
			getGrant().enableAction(getName(), "BPMActivityFileOpen");

			// Default filter to get only user dialog activities granted for reading to the current user
			setDefaultSearchSpec("(t_acf_activity_id.acy_type not in ('B','E') and t_acf_activity_id.acy_user_dlg='1' and exists (select 1 from bpm_grant_act g, m_resp r where r.rsp_group_id = g.gta_group_id "
					+ " and g.gta_activity_id = t.acf_activity_id "
					+ " and g.gta_grant like '%R%' and r.rsp_login_id = " + getGrant().getUserUniqueId()
					+ "))");
			// The default filter keeps activities whose type is not B or E and whose user-dialog
			// flag is 1. It also requires that one of the current user's groups holds a grant
			// containing R on the activity. This filter is applied at once as the active search
			// spec.
			setSearchSpec(getDefaultSearchSpec());
		}

		else {
			// Form instances hide the translated process field when it exists.
			ObjectField f = getField("acy_process_tsl", false);
			if (f != null) f.setVisibility(ObjectField.VIS_HIDDEN);
		}
	}

	/** Extra list */
	@Override
	public void initList(ObjectDB parent) {
		// Runs the process filtering first so the step list and process filter are in place before
		// the inherited list setup.
		initSearch();
		super.initList(parent);
	}

	/** extra search */
	@Override
	public void initSearch() {
		String process = null;
		
		// For an Ajax list, the process filter typed by the user is stored as a grant parameter.
		// It is stored even when null, and later searches of this grant read it back.
		if(isListInstance() && isAjaxInstance()) {
			process = getFieldFilter("acy_process_id.pcs_name");
			getGrant().setParameter(PARAM_FILTER_PROCESS, process);		
		}

		process = getGrant().getParameter(PARAM_FILTER_PROCESS);
		if(isListInstance() && process!=null) {
			Processus p = getGrant().getProcessus(process, null);
			// An unknown process leaves the filters untouched.
			if (p == null) return;

			// Filter on the process
			getField("acy_process_id.pcs_name").setFilter(process);
		
			// Set the steps as filter
			ObjectField f = getField("acf_activity_id.acy_step");
			// Turns the step field into an enumeration searched through multiple checkboxes,
			// backed by a fresh value list.
			f.setSearch(ObjectField.SEARCH_MULTI_CHECK);
			f.setType(ObjectField.TYPE_ENUM);
			ObjectFieldList lov = new ObjectFieldList(f);
			f.setList(lov);
			List<EnumItem> items = lov.getAllItems();
			for(int i=0; i<p.getActivities().size(); i++) {
				Activity a = p.getActivities().get(i);
				// Only user-dialog activities the user may read are offered, excluding begin and
				// end steps.
				if(a.isUserDialog() && a.isReadGranted(getGrant()) && a.getType()!=Activity.TYPE_BEGIN && a.getType()!=Activity.TYPE_END) {
					EnumItem item = new EnumItem(a.getStep(), a.getDisplay(), true);
					items.add(item);
				}
			}
		}
	}

	@Override
	public List<String[]> postSearch(List<String[]> v) {
		// Reset title
		setTitle(title);

		String process = getGrant().getParameter(PARAM_FILTER_PROCESS);
		if (isListInstance() && process != null) {
			Processus p = getGrant().getProcessus(process, null);
			if (p != null) {
				// E.g. a title "Activities" and a process displayed as "Orders" give "Activities
				// Orders".
				setDisplay(title + " " + p.getDisplay());
				int ipcs = getFieldIndex("acy_process_tsl", false);
				int iacy = getFieldIndex("acf_activity_id.acy_name", false);
				int istep = getFieldIndex("acf_activity_id.acy_step", false);
				for (int i = 0; i < v.size(); i++) {
					// A failure on one row, such as a step with no matching activity, stops the
					// rewrite of that row only and the loop continues.
					try{
						String[] val = v.get(i);
						if (ipcs >= 0) val[ipcs] = p.getDisplay();
						// The activity label is looked up from the row's step, so both columns
						// must be present.
						if (iacy >= 0 && istep >= 0) val[iacy] = p.getActivity(val[istep]).getDisplay();
					}catch(Exception e){
					}
				}
			}
		}
		return v;
	}

	@Override
	public boolean isUpdateEnable(String[] row) { return !isListInstance(); }
	@Override
	public boolean isDeleteEnable(String[] row) { return !isListInstance(); }
	@Override
	public boolean isOpenEnable(String[] row) { return !isListInstance(); }
	@Override
	public boolean isCopyEnable(String[] row) { return !isListInstance(); }

	// Enable BPMActivityFileOpen depending on process and activity grants and on the status
	@Override
	public boolean isActionEnable(String[] row, String action){
		// Checks in order: list instance, process name present, process readable, activity
		// readable, status not planned, and a running activity owned by the current user. Any
		// failed check disables the action.
		if(row != null && "BPMActivityFileOpen".equals(action)){
			if(!isListInstance())	return false;			
			String process = row[getFieldIndex("acy_process_id.pcs_name")];
			if(process==null) return false;
			Processus p = getGrant().getProcessus(process, null);
			if (p == null || !p.isReadGranted(getGrant())) return false;
			String step = row[getFieldIndex("acf_activity_id.acy_step")];		
			Activity a = p.getActivity(step);
			if (a == null || !a.isReadGranted(getGrant())) return false;	
			// Only the first character of the status is compared, so the status cell must be
			// non-empty.
			char status = row[getFieldIndex("acf_status")].charAt(0);
			if(status==ActivityFile.STATE_PLANNED) return false;
			if(status==ActivityFile.STATE_RUNNING && !row[getFieldIndex("acf_owner_id")].equals(getGrant().getUserUniqueId())) return false;
			Action act = getAction(action);
			// Waiting or running activities show a lock label and image; any other allowed status
			// shows open.
			if(status==ActivityFile.STATE_WAITING || status==ActivityFile.STATE_RUNNING) {
				act.setDisplay(getGrant().getLang(), getGrant().T("LOCK_ACTIVITY"));
				act.setImage("lock");
			} else {
				act.setDisplay(getGrant().getLang(), getGrant().T("OPEN"));
				act.setImage("open");
			}
			return true;
		}
		return super.isActionEnable(row, action);
	}
	
	@Override
	public String getStyle(ObjectField f, String[] row) {
		if (row != null && isListInstance()) {
			char status = row[getFieldIndex("acf_status")].charAt(0);
			// Rows running under the current user's ownership get the "+workrun" style.
			if (status == ActivityFile.STATE_RUNNING && row[getFieldIndex("acf_owner_id")].equals(getGrant().getUserUniqueId()))
				return "+workrun";
		}
		return super.getStyle(f, row);
	}

	private boolean isSearchInstance() {
		// Instance kind is told only by the instance name prefix, "search_" or "list_".
		return getInstanceName().startsWith("search_");
	}
	private boolean isListInstance() {
		return getInstanceName().startsWith("list_");
	}

}
