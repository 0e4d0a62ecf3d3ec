package com.lanvono.objects.Interface;

import com.lanvono.objects.System.ConfigurationObject;
import com.lanvono.util.Grant;
import com.lanvono.util.ObjectField;

/**
 * UserSysParam business object
 */
public class UserSysParam extends ConfigurationObject {
	private static final long serialVersionUID = 1L;

	@Override
	public void postLoad() {
		super.postLoad();
		// The field may be absent, hence the null check. Its size limit is lifted so values of any
		// length are kept.
		ObjectField f = getField("usp_value", false);
		if (f != null) {
			f.setSize(Integer.MAX_VALUE);
		}
	}

	@Override
	public String getUserKeyLabel(String[] row){
		// In a tree view, rows are labelled by the parameter code.
		if (isTreeviewInstance()) {
			return getFieldValue("sys_code", row);
		}
		return super.getUserKeyLabel(row);
	}
	
	@Override
	public String getDefaultModule() {
		return Grant.getSystemAdmin().getParameter("USER_RESP_DEFAULTMODULENAME"); 
	}
	
	@Override
	public void initCreate() {
		super.initCreate();
	
		ObjectField f = getField("usp_user_id");
		// The current user is only a default; a user already set, e.g. by a parent link, is kept.
		if (f.isEmpty()) {
			f.setValue(getGrant().getUserUniqueId());
			setFieldValue("usp_user_id.usr_login", getGrant().getLogin());
		}
	}
	
	@Override
	public String postSave(){
		//change Grant info with new one after changed
		String userId = getGrant().getUserUniqueId();
		// Only the current grant is refreshed, and only when the parameter belongs to the current
		// user. Editing another user's parameter changes only the stored value.
		if(userId.equals(getFieldValue("usp_user_id"))) {
			//Not in administration mode
			String code = getFieldValue("usp_param_id.sys_code");
			String value = getFieldValue("usp_value");
			// Refresh data right now (without delete and create Grant)
			getGrant().setParameter(code, value);
		}
		return super.postSave();
	}

	@Override
	public String postDelete() {
		//change Grant info back to the system param value
		String userId = getGrant().getUserUniqueId();
		if(userId.equals(getFieldValue("usp_user_id"))) {
			String code = getFieldValue("usp_param_id.sys_code");
			// After delete, the current grant falls back to the system parameter value.
			String value = getGrant().getSystemParam(code);
			// Refresh data right now (without delete and create Grant)
			getGrant().setParameter(code, value);
		}
		
		return super.postDelete();
	}
	
}
