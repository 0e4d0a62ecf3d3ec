package com.lanvono.objects.System;

import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.SystemTool;

/**
 * Class for responsabilities
 */
public class Responsability extends ConfigurationObject {
	private static final long serialVersionUID = 1L;

	@Override
	public void postLoad() {
		super.postLoad();
		if(!getGrant().hasResponsibility(Globals.getAdminGroup()) && !getGrant().hasResponsibility(Globals.getGrantAdminGroup())) {
			setSearchSpec(getDefaultSearchSpec()+" and t_rsp_login_id.usr_login not in ('"+Globals.getSystemLogin()+"','"+Globals.getDesignerLogin()+"','"+Globals.getPublicLogin()+"') and t_rsp_group_id.grp_name not in ('"+Globals.getAdminGroup()+"','"+Globals.getGrantAdminGroup()+"','"+Globals.getPublicGroup()+"')");
		} else if(!getGrant().getLogin().equals(Globals.getSystemLogin())) {
			setSearchSpec(getDefaultSearchSpec()+" and t_rsp_login_id.usr_login != '"+Globals.getSystemLogin()+"'");
		}
	}

	public static boolean isSystemResp(ObjectDB resp, String[] values) {
		String login = values==null ? resp.getFieldValue("rsp_login_id.usr_login") : values[resp.getInputIndex("rsp_login_id.usr_login")];
		String group = values==null ? resp.getFieldValue("rsp_group_id.grp_name") : values[resp.getInputIndex("rsp_group_id.grp_name")];
		String mdlId = values==null ? resp.getFieldValue("row_module_id") : values[resp.getInputIndex("row_module_id")];
		return (User.isDesignerUser(login) || User.isSystemUser(login)) && Group.isSystemGroup(group) && "1".equals(mdlId);
	}

	/**
	 * Update before copy
	 */
	@Override
	public void initCopy() {
		super.initCopy();
		initCreate();
	}

	@Override
	public String getDefaultModule() {
		return Grant.getSystemAdmin().getParameter("USER_RESP_DEFAULTMODULENAME");
	}

	/**
	 * Update before create
	 */
	@Override
	public void initCreate() {
		// Reopen fields for black list check
		super.initCreate();
		getField("rsp_login_id").setUpdatable(true);
		getField("rsp_group_id").setUpdatable(true);
		getField("row_module_id").setUpdatable(true);
	}

	/**
	 * Update before update
	 */
	@Override
	public void initUpdate() {
		super.initUpdate();
		boolean sys = isSystemResp(this,null);
		// Freeze fields for black list
		getField("rsp_login_id").setUpdatable(!sys);
		getField("rsp_group_id").setUpdatable(!sys);
		getField("row_module_id").setUpdatable(!sys);
	}

	/**
	 * Specialized partial clear cache
	 * @param deleted deleted record flag
	 * @return error message or null
	 */
	@Override
	protected String partialClearCache(boolean deleted) {
		// Execute only on UI instances
		if(!isUIInstance())
			return null;

		// Get the login of the responsability user
		String login = getField("usr_login").getValue();
		if(Tool.isEmpty(login)) {
			String id = getField("rsp_login_id").getValue();
			if(!Tool.isEmpty(id))
				login = User.getLogin(getField("rsp_login_id").getValue());
		}
		if(!Tool.isEmpty(login)) {
			Grant g = getGrant();
			if(login.equals(g.getLogin())) {
				// Current user
				SystemTool.resetCache(login, false, true);
				g.reinit(login, g.getSessionId(), g.getEndpoint(), true, null, null);
			} else {
				// Another user
				boolean valid = !deleted;
				if(valid) {
					// Also check validity dates on create/update(not needed on delete)
					String now = Tool.getCurrentDate();
					String start = getFieldValue("rsp_start_dt");
					String end = getFieldValue("rsp_end_dt");
					valid = (start.length()==0 || Tool.diffDate(start, now)>=0) &&
							(end.length()==0 || Tool.diffDate(now, end)>=0);
				}
				SystemTool.resetCache(login, !valid, true);
			}
		}

		return null;
	}

	/**
	 * Check black listing on delete
	 * @return error message or null
	 */
	@Override
	public String preDelete() {
		if(isSystemResp(this,null))
			return "ERR_GRANT";
		else
			return super.preDelete();
	}

	/**
	 * Black list check for delete access
	 */
	@Override
	public boolean isDeleteEnable(String[] row) {
		if(isSystemResp(this,row))
			return false;
		else
			return super.isDeleteEnable(row);
	}

	/**
	 * Tree view label
	 */
	@Override
	public String getUserKeyLabel(String[] row) {
		if(isTreeviewInstance())
			return getFieldValue("rsp_group_id.grp_name",row)+" ("+getFieldDisplayValue("rsp_start_dt",row)+")";
		else
			return super.getUserKeyLabel(row);
	}
}
