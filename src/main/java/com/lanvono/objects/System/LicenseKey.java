/*
 * Manages license keys. Searches show the current licensed-user count in every row. Validation
 * checks the key, its expiry date and whether an IP is required. After a save or delete, the
 * license status is recomputed.
 */
package com.lanvono.objects.System;

import com.lanvono.bpm.Alert;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.LicenseTool;

import java.util.ArrayList;
import java.util.List;

/**
 * LicenseKey management ; holds all managed keys
 */
public class LicenseKey extends ObjectDB {
	private static final long serialVersionUID = 1L;

	@Override
	public List<String[]> postSearch(List<String[]> list) {
		// The count is computed once and written into the lky_nb_user column of every result row,
		// replacing the stored value.
		int iNbUser = getFieldIndex("lky_nb_user");
		long nb = User.getNbLicensedUsers();
		for (int i = 0; list != null && i < list.size(); i++) {
			String[] val = list.get(i);
			val[iNbUser] = Long.toString(nb);
		}

		return list;
	}

	/**
	 * Key validation ; check the key , expir_dt date, and see if ip is required
	 */
	@Override
	public List<String> postValidate(){ // Validation
		List<String> ret = new ArrayList<String>();
		String lky_type = getField("lky_type").getValue();
		String lky_key = getField("lky_key").getValue();
		String lky_expir_dt = getField("lky_expir_dt").getValue();
		String lky_ip = getField("lky_ip").getValue();

		// The key is stored in upper case only once it has passed the check.
		if (! LicenseTool.isKeyValid(this))
			ret.add("ERR_INVALID_KEY");
		else
			getField("lky_key").setValue(lky_key.toUpperCase());

		// Control of the date
		if(lky_expir_dt.length() > 0){
			String now = Tool.getCurrentDate();
			if (Tool.compareDate(lky_expir_dt, now) < 0)
				ret.add("ERR_INVALID_KEY_DATE");
		}

		// Key types S and A need an ip
		if(("S".equals(lky_type) || "A".equals(lky_type)) && lky_ip.length() == 0)
			ret.add("ERR_INVALID_KEY_IP");

		// An empty list means the key is valid.
		return ret ;
	}

	/**
	 * License expiration reminder
	 */
	public String licenseReminder() {
		// A reminder is considered only when the license check returns 0.
		if (LicenseTool.isValid() == 0) {
			String dt = this.getField("lky_expir_dt").getValue();
		    int delay = this.getGrant().getIntParameter("LICENSE_REMINDER_DELAY", 30);
		    // With the default delay of 30, the alert fires on every run from 30 days before
		    // expiry onward. A delay of 0 or less, or an empty date, disables it.
		    if (delay > 0 && !Tool.isEmpty(dt) && Tool.shiftDays(dt, -delay).compareTo(Tool.getCurrentDate()) <= 0) {
		    		Alert a = this.getAlert("LicenseReminder", 1);
		    		// Nothing is sent when no LicenseReminder alert is found.
		    		if (a != null) a.send(this);
		    }
	    }
	    return null;
	}

	@Override
	public String postSave() {
		// Passing true recomputes the license status so that the new or changed key takes effect.
		LicenseTool.getLicenseStatus(true);
		return super.postSave();
	}

	@Override
	public String postDelete() {
		LicenseTool.getLicenseStatus(true);
		return super.postDelete();
	}

}
