/*
 * After loading, links to ALMTicket through ALMTicketFeedbackId when the grant can access
 * ALMTicket.
 */
package com.lanvono.objects.System;

import com.lanvono.util.ObjectDB;

public class Feedback extends ObjectDB {
	private static final long serialVersionUID = 1L;

	public Feedback() {
	}

	@Override
	public void postLoad() {
		if(getGrant().accessObject("ALMTicket"))
			setDefaultLink("ALMTicket;ALMTicketFeedbackId");
	}

}
