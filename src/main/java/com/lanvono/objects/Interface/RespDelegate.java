/*
 * Responsibility delegation object. Members of the admin group see every delegation. Each save or
 * delete resets the cached rights of the delegation's user, whose login is read through the
 * rsd_usr_id link.
 */
package com.lanvono.objects.Interface;

import com.lanvono.util.Globals;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.tools.SystemTool;

/**
 * Responsibility delegate
 */
public class RespDelegate extends ObjectDB {
	private static final long serialVersionUID = 1L;

	@Override
	public void postLoad() {
		super.postLoad();
		if(getGrant().hasResponsibility(Globals.getUserAdminGroup())) {
			// Admins get the always-true search spec 1=1.
			setSearchSpec("1=1");
		}
	}
	
	@Override
	public String postSave() {
		String login = getInput("rsd_usr_id.usr_login").getValue();
		SystemTool.resetCache(login, false, false);
		return super.postSave();
	}
	
	@Override
    public String postDelete() {
		String login = getInput("rsd_usr_id.usr_login").getValue();
        SystemTool.resetCache(login, false, false);
		return super.postDelete();
	}
}
