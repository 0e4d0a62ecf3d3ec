/*
 * Holds an alert definition: action flags, one-character media codes, TO/CC/BCC address lists, and
 * a subject and content per language. Each send overload builds a subject and body from a process,
 * an activity, an activity context or a business object, then calls send(String, String, Grant,
 * List). That method walks the media list, mailing through Mail, logging through AppLog, or
 * logging that SMS is not implemented. The business object path runs obj.preAlert first and can
 * stop there; it then applies a language fallback, strips attachment tags, fills templates, sends,
 * and calls obj.postAlert.
 */
package com.lanvono.bpm;

import com.lanvono.util.AppLog;
import com.lanvono.util.DocumentDB;
import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.Mail;
import com.lanvono.util.Message;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.PrintTemplate;
import com.lanvono.util.Tool;
import com.lanvono.util.engine.Platform;
import com.lanvono.util.tools.StringIntern;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This class represents an alert
 */

public class Alert implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** Action */
	public static final char ACTION_MESSAGE = 'M';
	public static final char ACTION_PROCESSCANCEL = 'P';
	public static final char ACTION_ACTIVITYCANCEL = 'A';
	public static final char ACTION_COMPENSATE = 'C';

	/**
	 * Each flag check searches for its character anywhere in the action string, so separators such
	 * as ';' make no difference; an empty action enables none of the four flags.
	 */
	public boolean isMessageEnabled()
	{
		return (m_action.indexOf(ACTION_MESSAGE) >= 0);
	}

	public boolean isProcessCancelEnabled()
	{
		return (m_action.indexOf(ACTION_PROCESSCANCEL) >= 0);
	}

	public boolean isActivityCancelEnabled()
	{
		return (m_action.indexOf(ACTION_ACTIVITYCANCEL) >= 0);
	}

	public boolean isCompensationEnabled()
	{
		return (m_action.indexOf(ACTION_COMPENSATE) >= 0);
	}

	/**
	 * Constructor
	 */
	public Alert(String id, String name, int quantity, int delay, String action, int type)
	{
		m_id = StringIntern.get(id);
		m_name = StringIntern.get(name);
		// A null action becomes the empty string so the indexOf checks in the is*Enabled methods
		// always have a string to search.
		m_action = StringIntern.get(action == null ? "" : action);
		m_quantity = quantity;
		m_delay = delay;
		m_type = type;

		// The lists and maps are created here because hasRecipient, addRecipient, removeRecipient,
		// addMedia and send call methods on them without null checks; a list passed to a setter
		// must not be null either.
		m_to = new ArrayList<>();
		m_cc = new ArrayList<>();
		m_bcc = new ArrayList<>();
		m_media = new ArrayList<>();

		m_subject = new HashMap<>();
		m_content = new HashMap<>();
	}

	/**
	 * Get ID
	 */
	public String getId()
	{
		return StringIntern.getValue(m_id);
	}

	private StringIntern m_id = null;

	/**
	 * Get name
	 */
	public String getName()
	{
		return StringIntern.getValue(m_name);
	}

	private StringIntern m_name = null;

	/** Alert type */
	public static final int TYPE_INFO = 1;
	public static final int TYPE_WARN = 2;
	private StringIntern m_action = StringIntern.get(Character.toString(ACTION_MESSAGE) + ";" + Character.toString(ACTION_PROCESSCANCEL));

	/**
	 * Get type
	 */
	public int getType()
	{
		return m_type;
	}

	/**
	 * Set type
	 */
	public void setType(int type)
	{
		m_type = type;
	}

	private int m_type = TYPE_INFO;

	/**
	 * Get quantity
	 */
	public int getQuantity()
	{
		return m_quantity;
	}

	private int m_quantity = 1;

	/**
	 * Get delay
	 */
	public int getDelay()
	{
		return m_delay;
	}

	private int m_delay = 1;

	private ArrayList<String> m_media = null;

	private ArrayList<String> m_to = null;
	private ArrayList<String> m_cc = null;
	private ArrayList<String> m_bcc = null;

	/**
	 * Recipient type codes for hasRecipient and addRecipient; any other character matches no list.
	 */
	public static final char RECIP_TO = '1';
	public static final char RECIP_CC = '2';
	public static final char RECIP_BCC = '3';

	/**
	 * Media codes are stored in m_media as one-character strings, and send reads their first
	 * character.
	 */
	public static final char MEDIA_EMAIL = 'E';
	public static final char MEDIA_LOG = 'L';
	public static final char MEDIA_SMS = 'S';

	/**
	 * Get Recipent TO
	 */
	public ArrayList<String> getRecipentTO()
	{
		return m_to;
	}

	/**
	 * Get Recipent CC
	 */
	public ArrayList<String> getRecipentCC()
	{
		return m_cc;
	}

	/**
	 * Get Recipent BCC
	 */
	public ArrayList<String> getRecipentBCC()
	{
		return m_bcc;
	}

	/**
	 * Set Recipent TO
	 */
	public void setRecipentTO(ArrayList<String> to)
	{
		m_to = to;
	}

	/**
	 * Set Recipent CC
	 */
	public void setRecipentCC(ArrayList<String> cc)
	{
		m_cc = cc;
	}

	/**
	 * Set Recipent BCC
	 */
	public void setRecipentBCC(ArrayList<String> bcc)
	{
		m_bcc = bcc;
	}

	/**
	 * Has recipent
	 */
	public boolean hasRecipient(String email, char type)
	{
		// An unknown type is treated as "not present" rather than as an error.
		if (type == RECIP_TO)
			return m_to.contains(email);
		if (type == RECIP_CC)
			return m_cc.contains(email);
		if (type == RECIP_BCC)
			return m_bcc.contains(email);

		return false;
	}

	/**
	 * Add recipent
	 */
	public void addRecipient(String email, char type)
	{
		// Duplicates are refused only within one list, so the same address can be both TO and CC;
		// an unknown type fails the check and then matches no branch, so nothing is added.
		if (hasRecipient(email, type))
			return;

		if (type == RECIP_TO)
			m_to.add(email);
		else if (type == RECIP_CC)
			m_cc.add(email);
		else if (type == RECIP_BCC)
			m_bcc.add(email);
	}

	/**
	 * Remove recipent
	 */
	public void removeRecipient(String email)
	{
		// The address is removed from all three lists at once, one occurrence from each.
		m_to.remove(email);
		m_cc.remove(email);
		m_bcc.remove(email);
	}

	/**
	 * Add media
	 */
	public void addMedia(char media)
	{
		// No duplicate check, so adding 'E' twice makes send mail the same message twice.
		m_media.add(String.valueOf(media));
	}

	private HashMap<String, String> m_subject = null;
	private HashMap<String, String> m_content = null;

	/**
	 * Add content
	 */
	public void addContent(String lang, String subject, String content)
	{
		// If any argument is null, the whole entry is ignored and nothing is stored.
		if (lang == null || subject == null || content == null)
			return;

		// The test is case-sensitive; for example "Hi" is stored as
		// "<html><body>Hi</body></html>", which later makes send choose the HTML MIME type.
		// setContent stores text without this wrapping.
		if (!content.contains("<html>")) {
			content = "<html><body>" + content + "</body></html>";
		}

		m_subject.put(lang, subject);
		m_content.put(lang, content);
	}

	/**
	 * Get subject
	 */
	public String getSubject(String lang)
	{
		return m_subject.get(lang);
	}

	/**
	 * Set subject
	 */
	public void setSubject(String lang, String subject)
	{
		m_subject.put(lang, subject);
	}

	/**
	 * Get content
	 */
	public String getContent(String lang)
	{
		return m_content.get(lang);
	}

	/**
	 * Set content
	 */
	public void setContent(String lang, String text)
	{
		m_content.put(lang, text);
	}

	/**
	 * Send alert for process
	 */
	public void send(Processus p, String pid, String serial, Grant g)
	{
		String lang = g.getLang();

		String pcs = p.getDisplay();
		// No language fallback is applied here, unlike the business object send.
		String subject = "TIMEOUT: " + getSubject(lang);
		String body = "Process: " + pcs + "\nSerial: " + serial + "\n\n" + getContent(lang);

		send(subject, body, g, null);
	}

	/**
	 * Send alert for activity
	 */
	public void send(Processus p, String pid, String serial, Activity a, String step, String actName, String aid, String actSerial, Grant g)
	{
		String lang = g.getLang();

		String act = a.getDisplay();
		String pcs = p.getDisplay();
		String subject = "TIMEOUT: " + getSubject(lang);
		// The body lists the process display and serial, then the activity display with its step
		// and serial, then the alert content.
		String body = "Process: " + pcs + "\nSerial: " + serial + "\n\nContext: " + act +" (" + step + ")" + "\nSerial: " + actSerial + "\n\n" + getContent(lang);

		send(subject, body, g, null);
	}
	
	/**
	 * The four passes run in order, and each reassigns text; if one throws, the text from the last
	 * pass that succeeded is returned, and a warning is logged.
	 */
	public String prepareText(String text, ObjectDB obj) {
		try {
			text = PrintTemplate.substituteTexts(text, Globals.getPlatformEncoding(), obj.getGrant());
			text = PrintTemplate.substituteLabels(text, Globals.getPlatformEncoding(), obj);
			text = PrintTemplate.substituteFilters(text, Globals.getPlatformEncoding(), obj);
			text = PrintTemplate.fillTemplate(obj, text, Globals.getPlatformEncoding(), obj.getValues());
		} catch (Exception e) {
			AppLog.warning(getClass(), "prepareText", "Error preparing text", e, obj.getGrant());
		}
		return text;
	}

	/**
	* Send alert for business object
	*/
	public void send(ObjectDB obj, List<DocumentDB> docs)
	{
		// preAlert can veto the alert by returning an error message; postAlert runs only after a
		// completed send.
		String err = obj.preAlert(this);
	
		if(Message.isError(err)) {
			AppLog.warning(getClass(), "send", err, null, obj.getGrant());
			return;
		}

		Grant g = obj.getGrant();
		String lang = g.getLang();

		String body = getContent(lang);
		String subject = getSubject(lang);
		// The body falls back from the user's language to ENU, then FRA. The subject is taken from
		// the same language as the body.
		if(Tool.isEmpty(body)) { body=getContent("ENU"); subject=getSubject("ENU"); } // use ENU if target language is missing
		if(Tool.isEmpty(body)) { body=getContent("FRA"); subject=getSubject("FRA"); } // use FRA if both target language and ENU are missing
		// With no content in any of the three languages, nothing is sent and postAlert is not
		// called.
		if(Tool.isEmpty(body)) {
			AppLog.warning(getClass(), "send", "no translation in "+lang+" for alert "+getName(), null, obj.getGrant());
			return;
		}
	
		// Attachment tags are stripped before prepareText, so the template passes never see them.
		body = PrintTemplate.substituteDirectURL(body, obj);
		List<DocumentDB> att = new ArrayList<>();
		body = findAttachments(body, obj, att);
		// Documents passed by the caller are added after those found through tags.
		if(docs!=null) att.addAll(docs);
		send(prepareText(subject, obj), prepareText(body, obj), g, att);

		obj.postAlert(this);
	}
	
	/**
	 * Strips the [ATTACH:field] tags from the text and collects the matching documents
	 */
	private static String findAttachments(String text, ObjectDB obj, List<DocumentDB> docs) {
		String field = null;
		// The offset 8 is the length of "[ATTACH:". For example, "a[ATTACH:DOC]b" gives i=1, j=12,
		// field "DOC" and new text "ab". Each tag must have a closing ']' after it.
		for(int i = text.indexOf("[ATTACH:"); i>=0; i = text.indexOf("[ATTACH:", i)) {
			int j = text.indexOf("]", i);
			field = text.substring(i+8, j);
			ObjectField f = obj.getField(field, false);
			// An unknown or empty field still has its tag removed but adds no document.
			if(f!=null && !f.isEmpty()) docs.add(f.getDocument());
			// Removing the tag shortens the text, so the next search starts at i, where the text
			// after the removal now begins.
			text = text.substring(0, i) + text.substring(j+1);
		}
		return text;
	}

	/**
	 * Send alert for business object
	 */
	public void send(ObjectDB obj)
	{
		// With null documents, only the attachments named by tags in the content are sent.
		send(obj, null);
	}

	/**
	 * Send alert for activity context
	 */
	public void send(ActivityFile context, Grant g)
	{
		String lang = g.getLang();

		String act = context.getActivity().getDisplay();
		String pcs = context.getActivity().getProcessus().getDisplay();
		// Transition alerts use the "TRANSITION: " prefix; timeout alerts use "TIMEOUT: ".
		String subject = "TRANSITION: " + getSubject(lang);
		String body = "Process: " + pcs + "\nContext: " + act + " (" + context.getActivity().getStep() + ")\n" + getContent(lang);

		send(subject, body, g, null);
	}

	/**
	 * Send
	 */
	public void send(String subject, String body, Grant grant, List<DocumentDB> docs)
	{
		// Each media entry is handled in list order, and one entry's outcome does not stop the
		// next.
		for (int i=0; i<m_media.size(); i++) {
			char media = m_media.get(i).charAt(0);

			if (media==MEDIA_EMAIL) {
				// Only the email is skipped here; the other media in m_media are still
				// processed.
				if (m_to.isEmpty()) {
					AppLog.log("WARN", getClass(), "send", "There is no mail recipient in the alert "+m_name+".", null, grant);
					continue;
				}
				// CC and BCC arrays stay null when their lists are empty, and only TO is required.
				String[] to = new String[m_to.size()];
				for (int j=0; j<m_to.size(); j++)
					to[j] = m_to.get(j);

				String[] cc = null;
				if (! m_cc.isEmpty()) {
					cc = new String[m_cc.size()];
					for (int j=0; j<m_cc.size(); j++)
						cc[j] = m_cc.get(j);
				}

				String[] bcc = null;
				if (! m_bcc.isEmpty()) {
					bcc = new String[m_bcc.size()];
					for (int j=0; j<m_bcc.size(); j++)
						bcc[j] = m_bcc.get(j);
				}

				// The sender is taken from BPMALERT_FROM, then EMAIL_DEFAULT_SENDER, then ""; an
				// empty value or "default" (in any case) is passed as a null sender.
				String from = grant.getParameter("BPMALERT_FROM", grant.getParameter("EMAIL_DEFAULT_SENDER","")).trim();
				if(Tool.isEmpty(from) || "default".equalsIgnoreCase(from)) from=null;
				// Without documents, the plain send is used and no MIME type is chosen here.
				if(Tool.isEmpty(docs)) {
					new Mail(grant).send(to, from, cc, bcc, subject, body);
				} else {
					String mime = Mail.MAIL_MIME_TYPE_TEXT;
					// The HTML check ignores case, unlike the "<html>" test in addContent.
					if(body!=null && body.toLowerCase().indexOf("<html>")>=0) mime=Mail.MAIL_MIME_TYPE_HTML;
					String[] files = null;
					Mail.MailAttach[] att = null;
					// In BLOB storage, document bytes are loaded into memory, and a failed load
					// leaves a null slot and logs a warning. Otherwise file paths are passed, null
					// for a document without a file. Only one of files or att is filled.
					if("BLOB".equals(Platform.getDocDir())) {
						att = new Mail.MailAttach[docs.size()];
						for(int j=0; j<docs.size(); j++) {
							DocumentDB d = docs.get(j);
							try {
								att[j] = new Mail.MailAttach(d.getBytes(true), d.getMIME(), d.getName());
							} catch (Exception e) {
								AppLog.warning(Alert.class, "send", "Attach not found "+d.getPath(), null, null);
							}
						}
					} else {
						files = new String[docs.size()];
						for(int j=0; j<docs.size(); j++) {
							File file = docs.get(j).getFile();
							files[j] = (file==null?null:file.getAbsolutePath());
						}
					}
					new Mail(grant).sendWithAttach(to, from, cc, bcc, subject, body, mime, files, att);
				}
				// The subject is logged at INFO level and the full body only at DEBUG.
				AppLog.log("INFO", getClass(), "send", "ALERT:"+m_name+". Email send: " + subject, null, grant);
				AppLog.log("DEBUG", getClass(), "send", "ALERT:"+m_name+". Body: " + body, null, grant);

			} else if (media==MEDIA_LOG){
				// The log entry uses message code ICOREAL001 with the alert name, subject and body
				// as its parameters.
				AppLog.log("ICOREAL001", getClass(), "send", new String[] { m_name.getValue(), subject, body }, null, grant);

			} else if (media==MEDIA_SMS) {
				//TODO: send sms

				AppLog.log("INFO", getClass(), "send", "Sending SMS is not implemented yet.", null, grant);
			}
		}
	}
}
