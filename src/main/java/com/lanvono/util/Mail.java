package com.lanvono.util;

import com.lanvono.util.tools.FileTool;
import com.lanvono.util.tools.HTTPTool;
import com.lanvono.util.tools.VCalendarTool;
import com.lanvono.util.tools.VCalendarTool.VCalendarEvent;
import com.lanvono.util.tools.VCalendarTool.VCalendarMethod;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.naming.NamingException;

import org.json.JSONObject;

/**
 * Mail sender class
 */
public class Mail {
	/**
	 * HTML mail MIME type
	 */
	public static final String MAIL_MIME_TYPE_HTML = HTTPTool.getMimeTypeWithEncoding("text/html");
	/**
	 * Plain text mail MIME type
	 */
	public static final String MAIL_MIME_TYPE_TEXT = HTTPTool.getMimeTypeWithEncoding("text/plain");

	public static class MailPart {
		private Object body;
		private String mimeType;
		
		public MailPart(String path) throws IOException {
			body = FileTool.readFile(path);
			mimeType = FileTool.getMIMEType(path);
		}
		
		public MailPart(File file) throws IOException {
			body = FileTool.readFile(file);
			mimeType = FileTool.getMIMEType(file);
		}
		
		public MailPart(Object body, String mimeType) {
			// A null body becomes an empty string and a null MIME type becomes plain text, so a
			// MailPart built this way never holds null fields.
			this.body = body == null ? new String("") : body;
			this.mimeType = mimeType == null ? MAIL_MIME_TYPE_TEXT : mimeType;
		}
		
		public Object getBody() {
			return this.body;
		}
		
		public void setBody(Object body) {
			this.body = body;
		}
		
		/** 
		 * @deprecated use {@link #getMIMEType} instead 
		 */
		@Deprecated
		public final String getMimeType() {
			// Each call logs a deprecation notice before it delegates.
			AppLog.deprecation(getClass(), "getMimeType", "getMIMEType", false);
			return this.getMIMEType();
		}
		
		public String getMIMEType() {
			return this.mimeType;
		}
		
		/** 
		 * @deprecated use {@link #setMIMEType} instead 
		 */
		@Deprecated
		public final void setMimeType(String mimeType) {
			AppLog.deprecation(getClass(), "setMimeType", "setMIMEType", false);
			this.setMIMEType(mimeType);
		}
		
		public void setMIMEType(String mimeType) {
			this.mimeType = mimeType;
		}
	}
	
	public static class MailAttach extends MailPart {
		private String filePath;
		
		public MailAttach(String path) throws IOException {
			super(path);
			// A null path is stored as an empty string, so getFileName returns an empty name
			// instead of failing.
			this.filePath = path == null ? "" : path;
		}
		
		public MailAttach(File file) throws IOException {
			super(file);
			this.filePath = file == null ? "" : file.getPath();
		}
		
		public MailAttach(Object body, String mimeType, String path) {
			super(body, mimeType);
			this.filePath = path == null ? "" : path;
		}
		
		public MailAttach(Object body, String path) {
			this(body, FileTool.getMIMEType(path), path);
		}
		
		public MailAttach(Object body, String mimeType, File file) {
			super(body, mimeType);
			this.filePath = file == null ? "" : file.getPath();
		}
		
		public MailAttach(Object body, File file) {
			this(body, FileTool.getMIMEType(file), file);
		}
		
		public String getFilePath() {
			return this.filePath;
		}
		
		public void setFilePath(String filePath) {
			this.filePath = filePath;
		}
		
		public String getFileName() {
			return (new File(this.filePath)).getName();
		}
	}
	
	public static class MailImage {
		private String refId, filePath, mimeType;
		private Object body;
		
		public MailImage(String ref, String path) throws IOException {
			// An empty ref gets a random 20-character id, so every image still has a Content-ID
			// the HTML body can point to.
			this.refId = Tool.isEmpty(ref) ? Tool.randomString(20) : ref;
			this.filePath = path;
			File file = new File(path);
			this.mimeType = FileTool.getMIMEType(file);
			this.body = FileTool.readFileAsBytes(file);
		}
		
		public MailImage(String path) throws IOException {
			this(null, path);
		}
		
		public MailImage(String ref, File file) throws IOException {
			// The absolute path is stored, so getFilePath returns the full path even when a
			// relative File was given.
			this(ref, file.getAbsolutePath());
		}
		
		public MailImage(File file) throws IOException {
			this(null, file);
		}
		
		public MailImage(String ref, Object body, String filename) {
			this.refId = Tool.isEmpty(ref) ? Tool.randomString(20) : ref;
			this.filePath = filename;
			this.body = body;
			// Only the MIME type is derived from the file name here; the body is used exactly as
			// passed.
			this.mimeType = FileTool.getMIMEType(filename);
		}
		
		public MailImage(Object body, String filename) {
			this(null, body, filename);
		}
		
		public String getRefId() {
			return this.refId;
		}
		
		public void setRefId(String refId) {
			this.refId = refId;
		}
		
		public String getFileName() {
			return (new File(this.filePath)).getName();
		}
		
		public String getFilePath() {
			return this.filePath;
		}
		
		public void setFilePath(String filePath) {
			this.filePath = filePath;
		}
		
		public String getMIMEType() {
			return this.mimeType;
		}
		
		public void setMIMEType(String mime) {
			this.mimeType = mime;
		}
		
		public Object getBody() {
			return this.body;
		}
		
		public void setBody(Object body) {
			this.body = body;
		}
		
		public String getRefUrl() {
			return this.getRefUrl(0);
		}
		
		public String getRefUrl(int width) {
			String n = this.getFileName();
			// A width of zero or less leaves out the width attribute. For example, refId logo,
			// path img/logo.png and width 120 give <img title="logo.png" alt="logo.png"
			// src="cid:logo" width="120">.
			return "<img title=\"" + n + "\" alt=\"" + n + "\" src=\"cid:" + this.refId + "\"" + (width > 0 ? " width=\"" + width + "\"" : "") + ">";
		}
	}

	/**
	 * Grant
	 */
	protected Grant m_grant =null;
	/**
	 * Mail session
	 */
	protected Session m_session = null;

	/**
	 * Constructor
	 * @deprecated use {@link #Mail(Grant)} instead
	 */
	@Deprecated
	public Mail() {
		this(null);
		// The grant is null here, so the system admin grant is used.
		AppLog.deprecation(getClass(), "Mail()", "Mail(grant)", true);
	}

	/**
	 * Constructor
	 * @param grant Grant (system admin if null)
	 */
	public Mail(Grant grant) {
		m_grant = grant==null ? Grant.getSystemAdmin() : grant;
		// A JNDI mail session takes priority over the MAIL_SERVICE parameter. If building either
		// session throws, m_session stays null, and every send returns false without trying.
		try {
			try {
				// JNDI configured mail
				m_session = (Session)Globals.lookup("java:comp/env/mail/lanvono");
			} catch (NamingException e) {
				// Default mail (platform settings)
				Properties props = new Properties();
				// Every MAIL_SERVICE key except the credentials is passed through as a JavaMail
				// session property. Non-string values are stored as their string form.
				JSONObject cfg = m_grant.getJSONObjectParameter("MAIL_SERVICE", new JSONObject());
				// Collect other properties
				Iterator<String> keys = cfg.keys();
				String u = null, p = null;
				while (keys.hasNext()) {
					String key = keys.next();
					Object val = cfg.get(key);
					if (!(val instanceof String)) val = val.toString();
					// Both username and mail.smtp.user are treated as the login, and the last one
					// seen wins. Neither is copied into the session properties. An authenticator
					// is used only when both a login and a password are present.
					if ("username".equalsIgnoreCase(key) || "mail.smtp.user".equalsIgnoreCase(key)) u = val.toString();
					else if ("password".equalsIgnoreCase(key)) p = val.toString();
					else props.put(key, val);
				}
				if (u != null && p != null) {
					// Authenticated mail
					final String username = u, password = p;
					Authenticator auth = new Authenticator() {
						@Override
						protected PasswordAuthentication getPasswordAuthentication() { return new PasswordAuthentication(username, password); }
					};
					m_session = Session.getInstance(props, auth);
					Session.getDefaultInstance(props);
				} else {
					// Anonymous mail
					m_session = Session.getInstance(props);
				}
			}
		} catch (Exception e) {
			AppLog.log("FCOREML001", getClass(), "Mail", "Unable to initiate mail session", e);
		}
	}

	/**
	 * Build vCalendar attachment from a vCalendar event value object
	 * @param event vCalendar event
	 * @param g Grant
	 * @return Attachment
	 */
	public MailAttach vCalendarAttach(VCalendarEvent event, Grant g) {
		return this.vCalendarAttach(new VCalendarEvent[] { event }, g);
	}

	/**
	 * Build vCalendar attachment from a vCalendar events value object array
	 * @param eventArr Array of vCalendar events
	 * @param g Grant
	 * @return Attachment
	 */
	public MailAttach vCalendarAttach(VCalendarEvent[] eventArr, Grant g) {
		return this.vCalendarAttach(eventArr, g, null);
	}

	/**
	 * Build vCalendar attachment from a vCalendar events value object array
	 * @param eventArr Array of vCalendar events
	 * @param g Grant
	 * @param attachName Name of the attachment
	 * @return Attachment
	 */
	public MailAttach vCalendarAttach(VCalendarEvent[] eventArr, Grant g, String attachName) {
		String name = attachName == null ? "invite.ics" : attachName;
		// The attachment name appears both in the MIME type's name parameter and as the file name.
		// It defaults to invite.ics when no name is given.
		return new MailAttach(VCalendarTool.vCalendar(eventArr, g, VCalendarMethod.REQUEST), "application/ics; name=" + name, name);
	}

	/**
	 * Get an attachment from an object field using an existing print template
	 * @param obj object
	 * @param templateName template name
	 * @return Attachment
	 */
	public MailAttach objectAttach(ObjectDB obj, String templateName) {
		try {
			PrintTemplate pt = obj.getPrintTemplate(templateName);
			return new MailAttach(pt.fillWithCurrentObject(obj), pt.getMIMEType(), pt.getFilename());
		} catch (Exception e) {
			// Any failure, such as an unknown template, gives null. The send loops skip null
			// attachments.
			return null;
		}
	}

	/**
	 * Get an attachment from an object field
	 * @param obj object
	 * @param f field
	 * @return Attachment
	 */
	public MailAttach documentAttach(ObjectDB obj, ObjectField f) {
		try {
			// For these field types the attachment is the field's document bytes, named after the
			// document path. Every other type attaches the field value as text.
			if (f.getType() == ObjectField.TYPE_DOC || f.getType() == ObjectField.TYPE_IMAGE) {
				DocumentDB doc = f.getDocument();
				return new MailAttach(doc.getBytes(true), doc.getPath());
			} else if (f.getType() == ObjectField.TYPE_HTML || (f.getType() == ObjectField.TYPE_LONG_STRING && f.getRendering().equals("HTML"))) {
				// The file name comes from the field's full input name with dots turned into
				// dashes. For example, Obj.field becomes Obj-field.html.
				return new MailAttach(f.getValue(), "text/html", f.getFullInput().replace('.', '-') + ".html");
			} else if (f.getType() == ObjectField.TYPE_LONG_STRING && f.getRendering().equals("JSON")) {
				return new MailAttach(f.getValue(), "application/json", f.getFullInput().replace('.', '-') + ".json");
			} else if (f.getType() == ObjectField.TYPE_LONG_STRING && f.getRendering().equals("MD")) {
				return new MailAttach(f.getValue(), "text/x-markdown", f.getFullInput().replace('.', '-') + ".md");				
			} else {
				return new MailAttach(f.getValue(), "text/plain", f.getFullInput().replace('.','-') + ".txt");
			}
		} catch (Exception e) {
			// Any failure gives null, which the send loops skip.
			return null;
		}
	}
	
	/**
	 * Helper to retrieve a resource
	 * @param g Grant
	 * @param o ObjectDB or ExternalObject or null (platform)
	 * @param type Resource type ("IMG", "ICO"...)
	 * @param code Resource code
	 * @return Resource
	 */
	private static Resource getResource(Grant g, Object o, String type, String code) {
		Resource res = null;
		// A null owner means a platform resource. An owner that is neither ObjectDB nor
		// ExternalObject leaves the result null, and callers then return null.
		if (o == null) res = g.getResource(type, code);
		if (o instanceof ObjectDB) {
			ObjectDB obj = (ObjectDB)o;
			res = g.getResource(type, code, "ObjectInternal", obj.getId());
		} else if (o instanceof ExternalObject) {
			ExternalObject ext = (ExternalObject)o;
			res = g.getResource(type, code, "ObjectExternal", ext.getId());
		}
		return res;
	}

	/**
	 * Get a platform resource as an attachment
	 * @param type Resource type ("IMG", "ICO"...)
	 * @param code Resource code
	 * @return Attachment
	 */
	public MailAttach resourceAttach(String type, String code) {
		return getResourceAttach(m_grant, null, type, code);
	}

	/**
	 * Get a resource as an attachment
	 * @param obj ObjectDB
	 * @param type Resource type ("IMG", "ICO"...)
	 * @param code Resource code
	 * @return Attachment
	 */
	public MailAttach resourceAttach(ObjectDB obj, String type, String code) {
		return getResourceAttach(m_grant, obj, type, code);
	}

	/**
	 * Get a resource as an attachment
	 * @param ext ExternalObject
	 * @param type Resource type ("IMG", "ICO"...)
	 * @param code Resource code
	 * @return Attachment
	 */
	public MailAttach resourceAttach(ExternalObject ext, String type, String code) {
		return getResourceAttach(m_grant, ext, type, code);
	}

	/**
	 * Helper to get a resource as an attachment
	 * @param g Grant
	 * @param o ObjectDB or ExternalObject or null (platform)
	 * @param type Resource type ("IMG", "ICO"...)
	 * @param code Resource code
	 * @return Attachment
	 */
	public static MailAttach getResourceAttach(Grant g, Object o, String type, String code) {
		try {
			Resource res = getResource(g, o, type, code);
			if (res == null) return null;
			DocumentDB doc = res.getDocument(g);
			return new MailAttach(doc.getBytes(true), doc.getPath());
		} catch (Exception e) {
			// A missing resource or any read failure gives null instead of throwing.
			return null;
		}
	}

	/**
	 * Get an image from an object field
	 * @param obj object
	 * @param f field
	 * @return Image
	 */
	public MailImage documentImage(ObjectDB obj, ObjectField f) {
		return this.documentImage(obj, f, false);
	}

	/**
	 * Get an image from an object field
	 * @param obj object
	 * @param f field
	 * @param thumbnail Use field thumbnail
	 * @return Image
	 */
	public MailImage documentImage(ObjectDB obj, ObjectField f, boolean thumbnail) {
		try {
			DocumentDB doc = f.getDocument();
			// The thumbnail is used only for fields of type 20. Other types always use the full
			// document bytes.
			return new MailImage(thumbnail && f.getType() == ObjectField.TYPE_IMAGE ? doc.getThumbnailBytes(true) : doc.getBytes(true), doc.getPath());
		} catch (Exception e) {
			// Any failure gives null, which the image loop in the sender skips.
			return null;
		}
	}

	/**
	 * Get a platform resource as an image
	 * @param code Resource code
	 * @param thumbnail Use resource thumbnail
	 * @return Image
	 */
	public MailImage resourceImage(String code, boolean thumbnail) {
		return getResourceImage(m_grant, null, "IMG", code, thumbnail);
	}

	/**
	 * Get a platform resource as an icon
	 * @param code Resource code
	 * @param thumbnail Use resource thumbnail
	 * @return Image
	 */
	public MailImage resourceIcon(String code, boolean thumbnail) {
		return getResourceImage(m_grant, null, "ICO", code, thumbnail);
	}

	/**
	 * Get a resource as an image
	 * @param obj ObjectDB
	 * @param code Resource code
	 * @param thumbnail Use resource thumbnail
	 * @return Image
	 */
	public MailImage resourceImage(ObjectDB obj, String code, boolean thumbnail) {
		return getResourceImage(m_grant, obj, "IMG", code, thumbnail);
	}

	/**
	 * Get a resource as an icon
	 * @param obj ObjectDB
	 * @param code Resource code
	 * @param thumbnail Use resource thumbnail
	 * @return Image
	 */
	public MailImage resourceIcon(ObjectDB obj, String code, boolean thumbnail) {
		return getResourceImage(m_grant, obj, "ICO", code, thumbnail);
	}

	/**
	 * Get a resource as an image
	 * @param ext ExternalObject
	 * @param code Resource code
	 * @param thumbnail Use resource thumbnail
	 * @return Image
	 */
	public MailImage resourceImage(ExternalObject ext, String code, boolean thumbnail) {
		return getResourceImage(m_grant, ext, "IMG", code, thumbnail);
	}

	/**
	 * Get a resource as an icon
	 * @param ext ExternalObject
	 * @param code Resource code
	 * @param thumbnail Use resource thumbnail
	 * @return Image
	 */
	public MailImage resourceIcon(ExternalObject ext, String code, boolean thumbnail) {
		return getResourceImage(m_grant, ext, "ICO", code, thumbnail);
	}

	/**
	 * Helper to get a resource as an image
	 * @param g Grant
	 * @param o ObjectDB or ExternalObject or null (platform)
	 * @param type Resource type ("IMG", "ICO"...)
	 * @param code Resource code
	 * @param thumbnail Use resource thumbnail
	 * @return Image
	 */
	public static MailImage getResourceImage(Grant g, Object o, String type, String code, boolean thumbnail) {
		try {
			Resource res = getResource(g, o, type, code);
			if (res == null) return null;
			DocumentDB doc = res.getDocument(g);
			// When thumbnail is true, the thumbnail bytes are always used, whatever the resource
			// type.
			return new MailImage(thumbnail ? doc.getThumbnailBytes(true) : doc.getBytes(true), doc.getPath());
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Send a mail
	 * @param to Recipient email
	 * @param from Sender email
	 * @param subject Mail subject
	 * @param body Mail body (HTML is autodetected)
	 * @return send status
	 */
	public boolean send(String to, String from, String subject, String body) {
		return send(new String[]{to}, from, null, null, subject, body);
	}

	/**
	 * Send a mail
	 * @param to Recipients email
	 * @param from Sender email
	 * @param cc CC recipients email
	 * @param subject Mail subject
	 * @param body Mail body (HTML is autodetected)
	 * @return send status
	 */
	public boolean send(String[] to, String from, String[] cc, String subject, String body) {
		return send(to, from, cc, null, subject, body);
	}

	/**
	 * Send a mail
	 * @param to Recipients email
	 * @param from Sender email
	 * @param cc CC recipients email
	 * @param bcc BCC recipients email
	 * @param subject Mail subject
	 * @param body Mail body (HTML is autodetected)
	 * @return send status
	 */
	public boolean send(String[] to, String from, String[] cc, String[] bcc, String subject, String body) {
		String mime = MAIL_MIME_TYPE_TEXT;
		// HTML is detected only by a literal <html> tag, compared case-insensitively. Anything
		// else is sent as plain text.
		if (body!=null && body.toLowerCase().indexOf("<html>")>=0) mime = MAIL_MIME_TYPE_HTML;
		return sendWithAttach(to,from,null,cc,bcc,subject,new MailPart[] { new MailPart(body, mime) }, null, null, null);
	}
	
	/**
	 * Send a mail
	 * @param to Recipients email
	 * @param from Sender email
	 * @param cc CC recipients email
	 * @param bcc BCC recipients email
	 * @param subject Mail subject
	 * @param body Mail body
	 * @param mime MIME type of body
	 * @return send status
	 */
	public boolean send(String[] to, String from, String[] cc, String[] bcc, String subject, String body, String mime) {
		return sendWithAttach(to,from,null,cc,bcc,subject,new MailPart[] { new MailPart(body, mime) }, null, null, null);
	}
	
	/**
	 * Send a mail with an attachment
	 * @param to Recipient email
	 * @param from Sender email
	 * @param cc CC recipient email
	 * @param bcc BCC recipient email
	 * @param subject Mail subject
	 * @param body Mail body
	 * @param mime MIME type of body
	 * @param files Array of pathnames of files to attach
	 * @return send status
	 */
	public boolean sendWithAttach(String to, String from, String cc, String bcc, String subject, String body, String mime, String[] files) {
		// A single cc or bcc value is wrapped in an array. A null or empty entry is skipped by the
		// recipient loops.
		return sendWithAttach(new String[]{to}, from, null, new String[]{cc}, new String[]{bcc}, subject, new MailPart[] { new MailPart(body, mime) }, files, null, null);
	}
	
	/**
	 * Send a mail with an attachment
	 * @param to Recipient email
	 * @param from Sender email
	 * @param cc CC recipient email
	 * @param bcc BCC recipient email
	 * @param subject Mail subject
	 * @param body Mail body
	 * @param mime MIME type of body
	 * @param attachs Mail attachments
	 * @return send status
	 */
	public boolean sendWithAttach(String to, String from, String cc, String bcc, String subject, String body, String mime, MailAttach[] attachs) {
		return sendWithAttach(new String[]{to}, from, null, new String[]{cc}, new String[]{bcc}, subject, new MailPart[] { new MailPart(body, mime) }, null, attachs, null);
	}
	
	/**
	 * Send a mail with an attachment
	 * @param to Recipients email
	 * @param from Sender email
	 * @param cc CC recipients email
	 * @param bcc BCC recipients email
	 * @param subject Mail subject
	 * @param body Mail body
	 * @param mime MIME type of body
	 * @param files Array of pathnames of files to attach
	 * @param attachs Mail attachments
	 * @return send status
	 */
	public boolean sendWithAttach(String[]to, String from, String[] cc, String[] bcc, String subject, String body, String mime, String[] files, MailAttach[] attachs) {
		return sendWithAttach(to,from,null,cc,bcc,subject,new MailPart[] { new MailPart(body,mime) }, files, attachs,null);
	}
	
	/**
	 * Send a mail with an attachment
	 * @param to Recipients email
	 * @param from Sender email
	 * @param cc CC recipients email
	 * @param bcc BCC recipients email
	 * @param subject Mail subject
	 * @param body Mail body
	 * @param mime MIME type of body
	 * @param files Array of pathnames of files to attach
	 * @param attachs Mail attachments
	 * @param images Mail images
	 * @return send status
	 */
	public boolean sendWithAttach(String[]to, String from, String[] cc, String[] bcc, String subject, String body, String mime, String[] files, MailAttach[] attachs, MailImage[] images) {
		return sendWithAttach(to,from,null,cc,bcc,subject,new MailPart[] { new MailPart(body, mime) }, files, attachs, images);
	}

	/**
	 * Send a mail with an attachment
	 * @param to Recipients email
	 * @param from Sender email
	 * @param replyTo Reply to email
	 * @param cc CC recipients email
	 * @param bcc BCC recipients email
	 * @param subject Mail subject
	 * @param body Mail body
	 * @param mime MIME type of body
	 * @param files Array of pathnames of files to attach
	 * @param attachs Mail attachments
	 * @param images Mail images
	 * @return send status
	 */
	public boolean sendWithAttach(String[]to, String from, String replyTo, String[] cc, String[] bcc, String subject, String body, String mime, String[] files, MailAttach[] attachs, MailImage[] images) {
		return sendWithAttach(to,from,replyTo,cc,bcc,subject,new MailPart[] { new MailPart(body, mime) }, files, attachs, images);
	}
	
	/**
	 * Send a mail with an attachment
	 * @param to Recipients email
	 * @param from Sender email
	 * @param replyTo Reply to email
	 * @param cc CC recipients email
	 * @param bcc BCC recipients email
	 * @param subject Mail subject
	 * @param bodies Mail body parts
	 * @param files Array of pathnames of files to attach
	 * @param attachs Mail attachments
	 * @param images Mail images
	 * @return send status
	 */
	private boolean sendWithAttach(String[]to, String from, String replyTo, String[] cc, String[] bcc, String subject, MailPart[] bodies, String[] files, MailAttach[] attachs, MailImage[] images) {
		// When the EMAIL_SEND_ASYNC flag is set, every send path returns true at once. Only the
		// synchronous path reports a real success or failure.
		if (m_grant.getFlagParameter("EMAIL_SEND_ASYNC"))
			return sendWithAttachAsync(to, from, replyTo, cc, bcc, subject, bodies, files, attachs, images);
		else
			return sendWithAttachSync(to, from, replyTo, cc, bcc, subject, bodies, files, attachs, images);
	}

	/**
	 * Parse email address part
	 * @param addr Email with or without name e.g. """Sender""<sender@example.com>"
	 * @return Email address or blank
	 */	
	public static String getAddressPart(String addr) {
		if (Tool.isEmpty(addr)) return "";
		int k = addr.indexOf('<');
		if (k<0) return addr.trim();
		return addr.substring(k+1,addr.indexOf('>')).trim();
	}

	/**
	 * Parse name part
	 * @param addr Email with or without name e.g. """Sender""<sender@example.com>"
	 * @return Name if present or blank string otherwise
	 */		
	public static String getNamePart(String addr) {
		if (Tool.isEmpty(addr)) return "";
		int k = addr.indexOf('<');
		if (k<0) return "";
		return addr.substring(0,k).replaceAll("\"","").trim();
	}
	
	/**
	 * Send a mail with an attachment
	 * @param to Recipients email
	 * @param from Sender email
	 * @param replyTo Reply to email
	 * @param cc CC recipients email
	 * @param bcc BCC recipients email
	 * @param subject Mail subject
	 * @param bodies Mail body parts
	 * @param files Array of pathnames of files to attach
	 * @param attachs Mail attachments
	 * @param images Mail images
	 * @return send status
	 */
	private boolean sendWithAttachSync(String[]to, String from, String replyTo, String[] cc, String[] bcc, String subject, MailPart[] bodies, String[] files, MailAttach[] attachs, MailImage[] images) {
		if (m_session==null) return false;
		try {
			// Create message
			MimeMessage message = new MimeMessage(m_session);
			
			// Create source address information
			InternetAddress fromIAddr = null;
			String fromAddr = getAddressPart(from);
			String fromName = getNamePart(from);
			if (!Tool.isEmpty(fromAddr)) {
				fromIAddr = new InternetAddress(fromAddr, fromName, Globals.getPlatformEncoding());
			} else {
				// Default from
				String defFrom =  m_grant.getParameter("EMAIL_DEFAULT_SENDER", "").trim();
				// The literal value "default", case-insensitive, counts the same as a blank
				// sender. If no usable sender remains, setFrom() below falls back to the local
				// address JavaMail derives from the session properties.
				if (!Tool.isEmpty(defFrom) && !"default".equalsIgnoreCase(defFrom)) {
					fromAddr = getAddressPart(defFrom);
					fromName = getNamePart(defFrom);
					if (!Tool.isEmpty(fromAddr)) fromIAddr = new InternetAddress(fromAddr, fromName, Globals.getPlatformEncoding());
				}
			}
			
			// Set source
			if (fromIAddr!=null) {
				message.setFrom(fromIAddr);
			} else {
				message.setFrom();
			}
			
			// Set reply to
			if (Tool.isEmpty(replyTo)) replyTo = from;
			if (!Tool.isEmpty(replyTo)) {
				InternetAddress rt = new InternetAddress(getAddressPart(replyTo), getNamePart(replyTo), Globals.getPlatformEncoding());
				InternetAddress[] rts = { rt };
				message.setReplyTo(rts);
			}
			
			// Create destination address information
			List<String> d = new ArrayList<String>();
			// The to array must not be null, but cc and bcc may be. Addresses are de-duplicated
			// across to, cc and bcc by exact string match, and the first list wins. So an address
			// in to is not added again as cc or bcc. The match is case-sensitive and includes any
			// name part.
			for(int i=0; i<to.length; i++) {
				if(!Tool.isEmpty(to[i]) && !d.contains(to[i])) {
					d.add(to[i]);
					message.addRecipient(javax.mail.Message.RecipientType.TO, new InternetAddress(to[i]));
				}
			}

			// Add Carbon copy
			if (cc!=null) {
				for(int i=0; i<cc.length; i++) {
					if(!Tool.isEmpty(cc[i]) && !d.contains(cc[i])) {
						d.add(cc[i]);
						message.addRecipient(javax.mail.Message.RecipientType.CC, new InternetAddress(cc[i]));
					}
				}
			}

			// Add Blind carbon copy
			if (bcc!=null) {
				for(int i=0; i<bcc.length; i++) {
					if(!Tool.isEmpty(bcc[i]) && !d.contains(bcc[i])) {
						d.add(bcc[i]);
						message.addRecipient(javax.mail.Message.RecipientType.BCC, new InternetAddress(bcc[i]));
					}
				}
			}
			
			// Content
			MimeMultipart multipart = (images==null) ? new MimeMultipart("alternative") : new MimeMultipart("related"); 
			// With attachments, the alternative bodies form the first part of a mixed multipart
			MimeMultipart bodyParts = multipart;
			if (images==null && (files!=null || attachs!=null)) {
				multipart = new MimeMultipart("mixed");
				MimeBodyPart alternative = new MimeBodyPart();
				alternative.setContent(bodyParts);
				multipart.addBodyPart(alternative);
			}

			for (int z=0; z<bodies.length; z++) {
				// Create content
				Object body = bodies[z].getBody();
				String mime = bodies[z].getMIMEType();
				// The platform charset is appended only when the MIME type names no charset. This
				// keeps it consistent with the byte encoding used on the next line.
				if(mime.indexOf("charset") == -1) {
					mime += "; charset=\"" + Globals.getPlatformEncoding() + "\""; // Attaches charset
				}
				// Each body part's content must be a String. A body of any other type throws here,
				// and the catch below turns that into a false return. A null body was already
				// replaced by an empty string in MailPart.
				DataSource bodySource = new javax.mail.util.ByteArrayDataSource(((String)body).getBytes(Globals.getPlatformEncoding()), mime);
				MimeBodyPart messageBodyPart = new MimeBodyPart();
				messageBodyPart.setDataHandler(new DataHandler(bodySource));

				// Create multipart
				bodyParts.addBodyPart(messageBodyPart); 
			}
			
			// Create attachment
			for (int i=0; files != null && i<files.length; i++) {
				if(files[i]==null) continue;
				File f = new File(files[i]);
				// A relative path is resolved against the grant's documents directory. A missing
				// or unreadable file is skipped without error, so the mail is still sent without
				// it.
				if(!f.isAbsolute()) f = new File(m_grant.getDocDir() + "/" + files[i]); // Relative to documents directory
				if(f==null || !f.canRead()) continue; // Check file exists or not and can be read
				MimeBodyPart attach = new MimeBodyPart();
				DataSource attSource = new FileDataSource(f.getAbsoluteFile());
				attach.setDataHandler(new DataHandler(attSource));
				attach.setFileName(f.getName());
				multipart.addBodyPart(attach);
			}
			
			// Add attachment(s)
			for (int i=0; attachs != null && i<attachs.length; i++) {
				MailAttach mailatt = attachs[i];
				if (mailatt!=null) {
					MimeBodyPart attach = new MimeBodyPart();
					// An empty MIME type falls back to plain text. Tool.getBytes converts the
					// body, which may be text or bytes.
					DataSource attSource = new javax.mail.util.ByteArrayDataSource(Tool.getBytes(mailatt.getBody()), Tool.isEmpty(mailatt.getMIMEType()) ? MAIL_MIME_TYPE_TEXT : mailatt.getMIMEType());
					attach.setDataHandler(new DataHandler(attSource));
					// An empty path gives an empty file name, and then no filename parameter is
					// set on the part.
					if (!Tool.isEmpty(mailatt.getFileName())) attach.setFileName(mailatt.getFileName());
					multipart.addBodyPart(attach);
				}
			}

			// Add image(s)
			for (int i=0; images != null && i<images.length; i++) {
				MailImage mailimg = images[i];
				if (mailimg!=null) {
					MimeBodyPart img = new MimeBodyPart();
					DataSource imgSource = new javax.mail.util.ByteArrayDataSource(Tool.getBytes(mailimg.getBody()), mailimg.getMIMEType());
					img.setDataHandler(new DataHandler(imgSource));
					// The Content-ID header carries angle brackets, while the cid: URL from
					// getRefUrl uses the bare id. Both must keep the same refId.
					img.setContentID("<" + mailimg.getRefId() + ">");
					img.setFileName(mailimg.getFileName());
					multipart.addBodyPart(img);
				}
			}
			
			message.setContent(multipart);
			
			// Subject
			message.setSubject(MimeUtility.encodeText(subject, Globals.getPlatformEncoding(), "Q"));
			
			// Add X-Mailer header
			// No header by default, the platform name if the parameter is blank, the parameter value otherwise
			String mailer = m_grant.getParameter("EMAIL_MAILER", "none");
			if (!"none".equalsIgnoreCase(mailer)) message.setHeader("X-Mailer", Tool.isEmpty(mailer) ? Globals.getPlatformName() : mailer);
			
			// Add send date
			message.setSentDate(new Date());
			
			// Send message
			Transport.send(message);
			return true;
		} catch (Exception e) {
			// The subject is logged with the error, and the caller only sees false.
			AppLog.log("ECOREML001", getClass(), "send", subject, e);
			return false;
		}
	}

	/**
	 * Asynchronous mail sending thread
	 */
	private class SendAsync extends Thread {
		private String[] to;
		private String from, replyTo;
		String[] cc;
		String[] bcc;
		String subject;
		MailPart[] bodies;
		String[] files;
		MailAttach[] attachs;
		MailImage[] images;

		public SendAsync(String[] to, String from, String replyTo, String[] cc, String[] bcc, String subject,
				MailPart[] bodies, String[] files, MailAttach[] attachs, MailImage[] images) {
			this.to = to;
			this.from = from;
			this.replyTo = replyTo;
			this.cc = cc;
			this.bcc = bcc;
			this.subject = subject;
			this.bodies = bodies;
			this.files = files;
			this.attachs = attachs;
			this.images = images;
			// All asynchronous send threads share this name.
			this.setName("LanvonoSendMail");
		}

		@Override
		public void run() {
			// The send result is discarded, and errors are only logged by sendWithAttachSync.
			Mail.this.sendWithAttachSync(to, from, replyTo, cc, bcc, subject, bodies, files, attachs, images);
		}
	}

	/**
	 * Send a mail in a separate thread
	 * @return always true
	 */
	private boolean sendWithAttachAsync(String[]to, String from, String replyTo, String[] cc, String[] bcc, String subject, MailPart[] bodies, String[] files, MailAttach[] attachs, MailImage[] images) {
		// The arrays are handed to the thread by reference, so changes the caller makes after this
		// call can still reach the sent message. The return is true even when the send later
		// fails. Failures only show up in the log written by the synchronous sender.
		new SendAsync(to,from,replyTo,cc,bcc,subject,bodies,files,attachs,images).start();
		return true;
	}

	/**
	 * Send an invitation to an attendee
	 * @param start Event start date
	 * @param end Event end date
	 * @param location Event location
	 * @param organizerEmail Organizer email
	 * @param organizerName Organizer name
	 * @param attendeeEmail Attendee email
	 * @param attendeeName Attendee name
	 * @param summary Summary
	 * @param shortDescription Short description
	 * @param longDescription Long description (HTML)
	 * @return true if sent successfully
	 */
	public boolean sendInvitation(Date start, Date end, String location, String organizerEmail, String organizerName, String attendeeEmail, String attendeeName, String summary, String shortDescription, String longDescription) {
		return this.sendInvitation(start, end, location, organizerEmail, organizerName, new String[] { attendeeEmail }, new String[] { attendeeName }, null, null, null, null, summary, shortDescription, longDescription, null);
	}

	/**
	 * Send an invitation to some attendees
	 * @param start Event start date
	 * @param end Event end date
	 * @param location Event location
	 * @param organizerEmail Organizer email
	 * @param organizerName Organizer name
	 * @param attendeeEmails Attendee emails
	 * @param attendeeNames Attendee names
	 * @param summary Summary
	 * @param shortDescription Short description
	 * @param longDescription Long description (HTML)
	 * @return true if sent successfully
	 */
	public boolean sendInvitation(Date start, Date end, String location, String organizerEmail, String organizerName, String[] attendeeEmails, String[] attendeeNames, String summary, String shortDescription, String longDescription) {
		return this.sendInvitation(start, end, location, organizerEmail, organizerName, attendeeEmails, attendeeNames, null, null, null, null, summary, shortDescription, longDescription, null);
	}

	/**
	 * Send an invitation to some attendees
	 * @param start Event start date
	 * @param end Event end date
	 * @param location Event location
	 * @param organizerEmail Organizer email
	 * @param organizerName Organizer name
	 * @param attendeeEmails Attendee emails
	 * @param attendeeNames Attendee names
	 * @param ccAttendeeEmails CC attendee emails
	 * @param ccAttendeeNames CC attendee names
	 * @param bccAttendeeEmails BCC attendee emails
	 * @param bccAttendeeNames BCC attendee names
	 * @param summary Summary
	 * @param shortDescription Short description
	 * @param longDescription Long description (HTML)
	 * @param attachs Attachments
	 * @return true if sent successfully
	 */
	public boolean sendInvitation(Date start, Date end, String location, String organizerEmail, String organizerName, String[] attendeeEmails, String[] attendeeNames, String[] ccAttendeeEmails, String[] ccAttendeeNames, String[] bccAttendeeEmails, String[] bccAttendeeNames, String summary, String shortDescription, String longDescription, MailAttach[] attachs) {
		// Check arrays
		if ((attendeeEmails != null && (attendeeNames == null || attendeeEmails.length != attendeeNames.length)) ||
			(ccAttendeeEmails != null && (ccAttendeeNames == null || ccAttendeeEmails.length != ccAttendeeNames.length)) ||
			(bccAttendeeEmails != null && (bccAttendeeNames == null || bccAttendeeEmails.length != bccAttendeeNames.length))) {
			// All name arrays are cleared here, so the merged names stay aligned with the merged
			// emails.
			AppLog.log("ECOREML001", getClass(), "sendInvitation", "Inconsistent attendee emails and names array lengths, names are ignored");
			attendeeNames = null;
			ccAttendeeNames = null;
			bccAttendeeNames = null;
		}

		// Merge all attendees
		String[] allAttendeeEmails = Tool.concat(Tool.concat(attendeeEmails, ccAttendeeEmails), bccAttendeeEmails);
		// Names are merged in the same order as the emails, so index i of both merged arrays
		// refers to the same attendee.
		String[] allAttendeeNames = Tool.concat(Tool.concat(attendeeNames, ccAttendeeNames), bccAttendeeNames);
		
		// Create the vCalendar VO
		VCalendarEvent event = new VCalendarEvent(start, end, location, organizerEmail, organizerName, allAttendeeEmails, allAttendeeNames, summary, shortDescription);

		// Format addresses
		if (!Tool.isEmpty(organizerName)) organizerEmail = "\"" + organizerName.replaceAll("\"","") + "\" <" + organizerEmail + ">";
		if(attendeeNames != null && attendeeEmails != null) {
			attendeeEmails = attendeeEmails.clone();
			for (int i=0; i<attendeeEmails.length; i++) {
				if (!Tool.isEmpty(attendeeNames[i])) attendeeEmails[i] = "\"" + attendeeNames[i].replaceAll("\"","") + "\" <" + attendeeEmails[i] + ">";
			}
		}
		
		// Build attachments list
		Object[] atts = Tool.concat(new MailAttach[] { this.vCalendarAttach(event, m_grant) }, attachs);
		
		// Send mail with HTML and calendar parts and attachments
		return this.sendWithAttach(attendeeEmails, organizerEmail, null,
			  ccAttendeeEmails, bccAttendeeEmails, 
			  summary,
			  new MailPart[] {
				new MailPart(longDescription, MAIL_MIME_TYPE_HTML),
				new MailPart(VCalendarTool.vCalendar(event, m_grant), "text/calendar; method=REQUEST")
			  },
			  null, 
			  Arrays.copyOf(atts, atts.length, MailAttach[].class), 
			  null);
	}
}
