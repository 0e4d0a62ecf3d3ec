package com.lanvono.util;

import com.moyosoft.connector.com.ComponentObjectModelException;
import com.moyosoft.connector.exception.LibraryNotFoundException;
import com.moyosoft.connector.ms.outlook.Outlook;
import com.moyosoft.connector.ms.outlook.attachment.AttachmentsCollection;
import com.moyosoft.connector.ms.outlook.folder.FolderType;
import com.moyosoft.connector.ms.outlook.folder.OutlookFolder;
import com.moyosoft.connector.ms.outlook.item.ItemType;
import com.moyosoft.connector.ms.outlook.mail.BodyFormat;
import com.moyosoft.connector.ms.outlook.mail.OutlookMail;

import java.io.File;

/**
 * <p>The MailOutlook class is a utility class to send email through Outlook on Windows
 * env. Useful when the user has the Outlook client.
 * NOTA BENE: the Java Outlook Library is not provided with this class. It is a part
 * of the Moyosoft product</p>
 */
public class MailOutlook {

	/**
	 * Send an E-mail through Outlook
	 * @param to Recipients
	 * @param cc Recipients in copy
	 * @param bcc Recipients in copy hidden
	 * @param subject Subject
	 * @param body Text to send
	 * @param mime Text MIME type
	 * @param files Attached files
	 * @return operation result
	 */
	public static synchronized boolean sendOutlookWithAttach(
		String[] to, String[] cc, String[] bcc,
		String subject, String body, String mime, String[] files
	) {
		Outlook outlookApplication=null;
		try {
			outlookApplication = new Outlook();
			OutlookFolder outbox = outlookApplication.getDefaultFolder(FolderType.OUTBOX);
			OutlookMail mail = (OutlookMail) outbox.createItem(ItemType.MAIL);
			mail.setSubject(subject);
			// To
			if (to != null && to.length > 0) {
				String outTo = "";
				for (int i = 0; i < to.length; i++) {
					if (i > 0) outTo += ";";
					if (to[i] != null) outTo += to[i];
				}
				AppLog.info(MailOutlook.class, "sendOutlookWithAttach", "to="+outTo, null);
				mail.setTo(outTo);
			}
			// Carbon copy
			if (cc != null && cc.length > 0) {
				String outCC = "";
				for (int i = 0; i < cc.length; i++) {
					if (i > 0) outCC += ";";
					if (cc[i] != null) outCC+= cc[i];
				}
				AppLog.info(MailOutlook.class, "sendOutlookWithAttach", "cc="+outCC, null);
				mail.setCC(outCC);
			}
			// Hidden carbon copy
			if (bcc != null && bcc.length > 0) {
				String outBCC = "";
				for (int i = 0; i < bcc.length; i++) {
					if (i > 0) outBCC += ";";
					if (bcc[i] != null) outBCC += bcc[i];
				}
				AppLog.info(MailOutlook.class, "sendOutlookWithAttach", "bcc="+outBCC, null);
				mail.setBCC(outBCC);
			}
			// Body
			if ("text/html".equalsIgnoreCase(mime)) {
				mail.setBodyFormat(BodyFormat.HTML);
				mail.setHTMLBody(body);
			} else {
				mail.setBodyFormat(BodyFormat.PLAIN);
				mail.setBody(body);
			}
			// Files attachment
			if (files!=null) {
				AttachmentsCollection ac = mail.getAttachments();
				for (int i = 0; i < files.length; i++) {
					if (files[i] != null) {
						File f = new File(files[i]);
						if (f!=null&&f.canRead()) ac.add(f);
					}
				}
			}
			// Send
			mail.send();
			return true;
		} catch (ComponentObjectModelException ex) {
			AppLog.log("ECOREML001",MailOutlook.class,"sendToOutlookWithAttach","COM error has occured: ",ex);
			return false;
		} catch (LibraryNotFoundException ex) {
			AppLog.log("ECOREML001",MailOutlook.class,"sendToOutlookWithAttach","The Java Outlook Library has not been found. Check env: java.library.path",ex);
			return false;
		} catch (Exception e) {
			AppLog.log("ECOREML001",MailOutlook.class,"sendToOutlookWithAttach",subject,e);
			return false;
		} finally {
			if (outlookApplication != null) outlookApplication.dispose();
			outlookApplication = null;
		}
	}
}
