/*
 * Restricts the listed responsibilities to those of the current user by login id.
 */
package com.lanvono.objects.System;

import com.lanvono.util.ObjectDB;

public class RespUser extends ObjectDB {
    private static final long serialVersionUID = 1L;

	@Override
	public void postLoad() {
		super.postLoad();
		setSearchSpec("t.rsp_login_id = "+getGrant().getUserUniqueId());
	}
}
