/*
 * Customizes the user creation wizard: in easy mode it simplifies setup, prefills language and
 * home view on the user form, and limits groups to names starting with APP. After the CUSER-C step
 * it prefills the responsibility step with the group picked in CUSER-G.
 */
package com.lanvono.workflows.WorkflowUser;

import com.lanvono.bpm.ActivityFile;
import com.lanvono.util.Grant;
import com.lanvono.util.View;
import com.lanvono.util.engine.CoreCache;

/**
 * Business process
 */
public class CreateUser extends CreateCommon {
	private static final long serialVersionUID = 1L;

	@Override
	public void postInstantiate(Grant g) {
		super.postInstantiate(g);

		// Simplification
		if (easyMode) {
			simplifyUserandResp(g);
		}
	}

	@Override
	public void postLock(ActivityFile context) {
		String step = context.getActivity().getStep();

		// Simplification
		if (easyMode && "CUSER-F".equals(step)) {
			context.setDataFile("Field", "usr_lang", "ENU");
			View view = CoreCache.getInstance().getView("Home");
			context.setDataFile("Field", "usr_home_id", view != null ? view.getId() : "");
		} else 	if (easyMode && "CUSER-G".equals(step)) {
			context.setDataFile("Filter", "grp_name", "like 'APP%'");
		}

		// Common
		super.postLock(context);
	}

	@Override
	public void postValidate(ActivityFile context) {
		// Create a link between user and group information
		if ("CUSER-C".equals(context.getActivity().getStep())) {
			ActivityFile stepNewResp = getContext(getActivity("CUSER-R"));
			stepNewResp.removeDataFile("Field", "row_id");
			// Bracketed references point at the group step's fields; row_id is removed first so a
			// new responsibility is created.
			stepNewResp.setDataFile("Field", "rsp_group_id", "[CUSER-G.Field.row_id]");
			stepNewResp.setDataFile("Field", "rsp_group_id.grp_name", "[CUSER-G.Field.grp_name]");
			storeContext(stepNewResp);
		}
	}
}
