/*
 * Limits what non-administrators can edit and see on on-demand document requests, and emails the
 * requester when a request's status changes. postLoad leaves administrators untouched; for
 * everyone else it locks three fields and narrows searches to documents they are responsible for.
 * postUpdate compares the status field's loaded and new values, builds a plain-text summary from
 * related user and document fields, and mails it before running the inherited post-update step.
 */
package com.lanvono.objects.Document;

import com.lanvono.util.Globals;
import com.lanvono.util.Mail;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.util.tools.HTTPTool;

/**
 * Document ondemande
 */
public class DocOnDemand extends ObjectDB {
	private static final long serialVersionUID = 1L;

	@Override
	public void postLoad() {
		super.postLoad();
		// Members of the administrator group skip every restriction below and keep the model's own
		// field settings.
		if (this.getGrant().hasResponsibility(Globals.getAdminGroup()))	return;
		// Non administrators can't change some fields
		this.getField("ddm_doc_id").setUpdatable(false);
		this.getField("ddm_doc_id").setSearch(ObjectField.SEARCH_NONE);
		this.getField("ddm_user_id").setUpdatable(false);
		this.getField("ddm_motiv").setUpdatable(false);
		// Non administrators can only see ondemand for documents of which they're responsibles 
		this.setSearchSpec("t_ddm_doc_id.dbd_resp_id=" + this.getGrant().getUserUniqueId());
	}
	
	@Override
	public String postUpdate() {
		ObjectField status = getField("ddm_status");
		String oldStatus = status.getOldValue();
		String newStatus = status.getValue();
		String code = status.getValue();
		
		// Mail is sent only when the status differs from its loaded value and the new code is not
		// "D"; newStatus and code hold the same value.
		if (!newStatus.equals(oldStatus) && !"D".equals(code)) {
			String email = this.getInput("ddm_user_id.usr_email").getValue();
			// An empty requester email skips the notification entirely.
			if (email.length() >0) {
				String respEmail = this.getInput("dbd_resp_id.usr_email").getValue();
				String docId = this.getField("ddm_doc_id").getValue();
				ObjectField relPath = this.getField("dbd_path");
				ObjectField loginResp = this.getInput("dbd_resp_id.usr_login");
				ObjectField fromDate = this.getField("ddm_from_dt");
				ObjectField toDate = this.getField("ddm_to_dt");
				ObjectField motiv = this.getField("ddm_motiv");
				ObjectField msgResp = this.getField("ddm_resp_msg");
				// Example: code "A" on path docs/a.pdf gives the subject "[DocOnDemand] A:
				// docs/a.pdf", which the body repeats above a dashed separator.
				String subject = "[DocOnDemand] " + newStatus + ": " + relPath.getValue();
				String msg = subject +
					"\n" +
					"-----------------------------------\n" +
					loginResp.getDisplay() + ": " + loginResp.getValue() + "\n" +
					relPath.getDisplay() + ": " + relPath.getValue() + "\n" +
					fromDate.getDisplay() + ": " + fromDate.getValue() + "\n" +
					toDate.getDisplay() + ": " + toDate.getValue() + "\n" + 
					"\n";
				// Only code "A" appends a direct link: the _docextern document URL for this doc
				// id, URL-encoded into the direct parameter of the main URL.
				if ("A".equals(code)) {
					msg += ">>> " + HTMLTool.getMainURL("direct=" + HTTPTool.encode(HTMLTool.getDocumentURL("object=_docextern&doc_id=" + docId))) + "\n\n";
				}
				// The reason and the responsible's reply are each added only when non-empty, every
				// one under its field label.
				if (motiv.getValue().length() > 0) {
					msg += motiv.getDisplay() + ":\n" + motiv.getValue() + "\n" + 
						   "\n";
				}
				if (msgResp.getValue().length() > 0) {
					msg += msgResp.getDisplay() + ":\n" + msgResp.getValue() + "\n" + 
						   "\n";
				}
				
				// Without a responsible's email, the requester's own address takes its place in
				// the second recipient list.
				if (respEmail.length() == 0) respEmail=email;
				new Mail(getGrant()).send(
					new String[]{email},null, 
					new String[]{respEmail}, null,
					subject, msg
				);
			}
		}
		return super.postUpdate();
	}

}
