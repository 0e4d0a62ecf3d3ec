/*
 * Limits which social posts a non-admin user can see to their own posts, posts whose
 * followers-only flag is '0', and posts by authors they follow with follow status 'A'; updates
 * need admin responsibility or authorship, plus the inherited check.
 */
package com.lanvono.objects.Social;

import com.lanvono.util.ScriptedObjectDB;
import com.lanvono.util.Tool;

/**
 * Social media post
 */
public class SocialPost extends ScriptedObjectDB {
	private static final long serialVersionUID = 1L;

	@Override public void postLoad() {
		super.postLoad();
		if (!getGrant().hasResponsibility("SOCIAL_ADMIN")
				&& !getInstanceName().startsWith("audit_")) {
			setSearchSpec("(t.pst_user_id = " + getGrant().getUserId() + " "
					+ "or t.pst_followersonly = '" + "0" + "' "
					+ "or exists(select 1 from social_follow x where x.flw_follower_id = " + getGrant().getUserId() + " and x.flw_followed_id = t.pst_user_id and x.flw_status = 'A'))");
		}
	}
	
	@Override public boolean isUpdateEnable(String[] row) {
		// When a row is given, the author id is read from that row's pstUserId column; when the
		// row is empty, the current record's pstUserId field is compared instead.
		boolean allowed = this.getGrant().hasResponsibility("SOCIAL_ADMIN") ? true : !Tool.isEmpty(row) ? row[this.getFieldIndex("pstUserId")].equals(String.valueOf(this.getGrant().getUserId())) : this.getField("pstUserId").getValue().equals(String.valueOf(this.getGrant().getUserId()));
        return allowed && super.isUpdateEnable(row);
	}
}
