/*
 * Fills a state transition group's object reference from its transition, on creation and before
 * validation when empty, and resets that object's cache on change.
 */
package com.lanvono.objects.System;

import com.lanvono.util.AppLog;
import com.lanvono.util.ObjectField;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.SystemTool;

import java.util.List;

/**
 * BPMStateTransitionGroup
 *
 */
public class BPMStateTranGroup extends ConfigurationObject {
	private static final long serialVersionUID = 1L;

	@Override
	public void initCreate() {
		// The object id is set after the inherited init, so it replaces any value set there.
		super.initCreate();
		ObjectField f = getField("stg_object_id", false);
		if(f != null)
			f.setValue(findObjectId());
	}
	
	@Override
	public List<String> preValidate() {
		ObjectField f = getField("stg_object_id", false);
		if(f!= null && f.isEmpty())
			f.setValue(findObjectId());
		return super.preValidate();
	}

	public String findObjectId() {
		// Follows the transition's source state to its list code, then to the fields using that
		// list and their non-reference object links, and returns the smallest object id. An empty
		// transition returns an empty string.
		String tranId = getField("stg_transition_id").getValue();
		if(tranId.isEmpty()) return "";
		return getGrant().simpleQuery("select min(l.obf_object_id)"
				+ " from bpm_statetran t, bpm_state s, m_list_code c, m_field f, m_objfield l"
				+ " where t.row_id='" + Tool.toSQL(tranId) + "' and t.stm_from_id=s.row_id and s.sta_state_id=c.row_id"
				+ " and c.lov_list_id=f.fld_list_id and f.row_id=l.obf_field_id and l.obf_ref_object_id is null");
	}

	@Override
	protected String partialClearCache(boolean deleted) {
		String obj = this.getFieldValue("obo_name");
		AppLog.info(getClass(), "partialClearCache", "Partial clear cache for state transition of " + obj, null);
		SystemTool.resetCacheObject(obj,null);
		return null;
	}

}
