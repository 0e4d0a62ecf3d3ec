package com.moyosoft.connector.ms.outlook.mail;

import com.moyosoft.connector.ms.outlook.attachment.AttachmentsCollection;

/**
 * <p>Stand-in for the Java Outlook Connector (Windows COM library, not served by any package
 * registry), holding only what {@code com.lanvono.util.MailOutlook} uses. It answers as a machine
 * without Outlook: {@code new Outlook()} throws {@link com.moyosoft.connector.exception.LibraryNotFoundException}.</p>
 * <p>Outlook mail item.</p>
 */
public interface OutlookMail {
	/** @param subject Subject */
	void setSubject(String subject);
	/** @param to Recipients separated by ";" */
	void setTo(String to);
	/** @param cc Recipients in copy separated by ";" */
	void setCC(String cc);
	/** @param bcc Hidden recipients separated by ";" */
	void setBCC(String bcc);
	/** @param format Body format */
	void setBodyFormat(BodyFormat format);
	/** @param body HTML body */
	void setHTMLBody(String body);
	/** @param body Plain text body */
	void setBody(String body);
	/** @return Attachments */
	AttachmentsCollection getAttachments();
	/** Send the mail */
	void send();
}
