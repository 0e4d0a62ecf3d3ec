package com.lanvono.objects.Interface;

import com.lanvono.util.Globals;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.tools.HashPassword;

public class UserPwd extends ObjectDB {

	private static final long serialVersionUID = 1L;

	@Override
	public String preSave() {
		// The password is received in clear text, so it needs to be hashed
		// before saving it in DataBase
		ObjectField pwd = getField("usr_password");
		// Every save hashes the current value, so saving a value that is already hashed hashes it
		// a second time.
		pwd.setValue(HashPassword.hash(pwd.getValue(), getGrant().getHashAlgorithm(), getGrant().getHashEncoding()));

		return super.preSave();
	}

	/**
	 * On the batch instance of the object, once a password other than the
	 * default one is saved, the user is no longer forced to change it.
	 */
	@Override
	public String postSave() {
		// The field holds the hash after preSave, so the default password is hashed with the same
		// settings before comparing.
		if (isBatchInstance() && !HashPassword.hash(Globals.getDefaultPassword(), getGrant().getHashAlgorithm(), getGrant().getHashEncoding()).equals(getFieldValue("usr_password"))) {
			// Remove SysParam parameter for force password
			getGrant().removeUserSystemParam(getFieldValue("usr_login_read"), "FORCE_CHANGE_PASSWORD", false);
		}

		return super.postSave();
	}
}
