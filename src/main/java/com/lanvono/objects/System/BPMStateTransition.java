/*
 * Adds a group list to state transitions of instances whose name starts with "model_". postLoad
 * declares an extra string field stm_groups, and postSearch fills it for each row with the
 * semicolon-joined names of the groups linked through BPMStateTranGroup. In easy mode, postCreate
 * links each new interactive transition to the default group before the base hooks run. Validation
 * warns on bad callback scripts and conditions. Cache clearing resets every object whose plain
 * fields use the transition's list.
 */
package com.lanvono.objects.System;

import com.lanvono.util.AppLog;
import com.lanvono.util.Message;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.tools.SystemTool;

import java.util.List;

/**
 * Business object BPMStateTransition
 */
public class BPMStateTransition extends ConfigurationObject {
	private static final long serialVersionUID = 1L;

	@Override
	public void postLoad() {
		// Linked objects groups
		if (this.getInstanceName().startsWith("model_")) {
			// stm_groups has no DB name; its value is built in postSearch rather than read from a
			// column.
			ObjectField i=new ObjectField(ObjectField.TYPE_STRING);
			// Groups on transitions
			i.setName("stm_groups");
			i.setInput("stm_groups");
			i.setFullInput("stm_groups");
			i.setDBName("");
			i.setSize(10000);
			this.getFields().add(i);
		}
	}
	
	@Override
	public List<String[]> postSearch(List<String[]> rows) {
		if(this.getInstanceName().startsWith("model_")) {
			ObjectDB stg = this.getGrant().getTmpObject("BPMStateTranGroup");
			// The temporary object comes from the grant, so the lock keeps another caller from
			// changing its filter between setFieldFilter and search.
			synchronized(stg){
				stg.resetFilters();
				int idxGroup = stg.getFieldIndex("stg_group_id.grp_name");
				int idxGroups = this.getFieldIndex("stm_groups");
				for (int i = 0; i < rows.size(); i++) {
				    String[] row = rows.get(i);
				    // row[0] is taken as the transition row id: a transition with groups A and B
				    // gets "A;B", and one with none gets an empty string.
				    stg.setFieldFilter("stg_transition_id", row[0]);
				    String groups = "";
				    List<String[]> groupRows = stg.search();
				    for (int j = 0; j < groupRows.size(); j++)
				        groups += (j > 0 ? ";" : "") + groupRows.get(j)[idxGroup];
				    row[idxGroups] = groups;
				}
			}
		}
		return rows;
	}

	@Override
	public String postCreate() {
		if (!this.isBatchInstance() && this.isEasyMode()) {
			String defaultGroup;
			// An empty default group name means no link record is made.
			if (!"".equals(defaultGroup = this.getDefaultGroup())){
				ObjectDB stg = this.getGrant().getTmpObject("BPMStateTranGroup");
				// Resetting to the default row id makes save insert a new link rather than update
				// the last one.
				stg.resetValues(true, ObjectField.DEFAULT_ROW_ID);
				stg.setFieldValue("stg_transition_id", this.getRowId());
				stg.setFieldValue("stg_transition_id.stm_name", this.getField("stm_name").getValue());
				stg.setFieldValue("stg_group_id", this.getDefaultGroupId());
				stg.setFieldValue("stg_group_id.grp_name", defaultGroup);
				stg.setFieldValue("row_module_id", this.getFieldValue("row_module_id"));
				stg.setFieldValue("row_module_id.mdl_name", this.getFieldValue("row_module_id.mdl_name"));
				stg.validate();
				stg.save();
			}
		}
		return super.postCreate();
	}
	
	@Override
	public List<String> postValidate() {
		List<String> res = super.postValidate();
		if (!this.isBatchInstance()) {
			res = Message.concat(res, this.precheckExpression(this.getField("stm_callbackscript")));	
			res = Message.concat(res, this.precheckExpression(this.getField("stm_condition")));
		}
		return res;
	}
	
	@Override
	protected String partialClearCache(boolean deleted) {
		String name = this.getFieldValue("stm_name");	
		String listId = this.getFieldValue("lov_list_id");
		AppLog.info(getClass(), "partialClearCache", "Partial clear cache for state transition " + name, null);
		// Only an all-digit id reaches the SQL below; a null or any other value skips the reset.
		if (listId == null || !listId.matches("\\d+"))
			return null;
		for (String[] val : this.getGrant().query("select distinct o.obj_name from m_object o, m_objfield l, m_field f where o.row_id = l.obf_object_id and l.obf_field_id = f.row_id and l.obf_ref_object_id is null and f.fld_list_id = " + listId)) {
			SystemTool.resetCacheObject(val[0], null);
		}
		return null;
	}
}
