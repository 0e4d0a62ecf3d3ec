package com.lanvono.objects.System;

import com.lanvono.util.AppLog;
import com.lanvono.util.Globals;
import com.lanvono.util.GroupDB;
import com.lanvono.util.Message;
import com.lanvono.util.ObjectField;
import com.lanvono.util.tools.CrowdTool;
import com.lanvono.util.tools.SystemTool;

public class Group extends ConfigurationObject {
	private static final long serialVersionUID = 1L;

	/* PostLoad */

	@Override
	public void postLoad() {
		super.postLoad();
		// if the user is not an administrator, exclude the administrator groups
		if (!getGrant().hasResponsibility(Globals.getAdminGroup()) && !getGrant().hasResponsibility(Globals.getGrantAdminGroup()))
			setSearchSpec(getDefaultSearchSpec() + " and t.grp_name not in ('" + Globals.getAdminGroup() + "', '" + Globals.getGrantAdminGroup() + "', '" + Globals.getPublicGroup() + "')");
	}

	/**
	 * @param name Group name
	 * @return true if the group is a system group
	 */
	public static boolean isSystemGroup(String name){
		return GroupDB.isSystemGroup(name);
	}

	/**
	 * @param name Group name
	 * @return Group row ID
	 */
	public static String getGroupId(String name) {
		return GroupDB.getGroupId(name);
	}

	@Override
	public void initCopy() {
		super.initCopy();
		// Copy reuses the create setup, so a copied group can be renamed.
		initCreate();
	}

	/* InitCreate */

	@Override
	public void initCreate() {
		super.initCreate();
		getField("grp_name").setUpdatable(true);
	}

	/* InitUpdate */

	@Override
	public void initUpdate() {
		super.initUpdate();
		ObjectField f = getField("grp_name");
		// System groups keep their name once created. Other groups can be renamed.
		f.setUpdatable(!isSystemGroup(f.getValue()));
	}

	@Override
	public String preDelete() {
		// Test system groups
		if (isSystemGroup(getField("grp_name").getValue()))
			return "ERR_GRANT";
		return super.preDelete();
	}

	@Override
	public boolean isCopyEnable(String[] row) {
		// System groups cannot be copied
		if (isSystemGroup(row[this.getFieldIndex("grp_name")]))
			return false;
		return super.isCopyEnable(row);
	}

	@Override
	public boolean isDeleteEnable(String[] row) {
		// System groups cannot be deleted
		if (isSystemGroup(row[this.getFieldIndex("grp_name")]))
			return false;
		// Disabling deletion from the View edition panel
		if (isPanelInstance()) {
			// Deletion is blocked only inside the View edition panel. Elsewhere the superclass
			// decides.
			if (getParentObject() != null && "View".equals(getParentObject().getName())) {
				return false;
			}
		}
		return super.isDeleteEnable(row);
	}

	@Override
	protected String partialClearCache(boolean deleted){
		String group = getFieldValue("grp_name");
		// Reset groups cache
		if (getFieldValue("grp_type").indexOf(GroupDB.TYPE_GRANT)>=0) { // Do it only for real groups
			AppLog.info(getClass(), "partialClearCache", "Partial clear cache for group "+group, null);
			SystemTool.resetCacheGroups(getGrant());
		}
		return null;
	}

	// CROWD actions

	public String crowdSync() {
		// The sync result is wrapped as an info message.
		return Message.formatSimpleInfo(CrowdTool.syncGroups(this));
	}
}
