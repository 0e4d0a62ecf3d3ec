package com.lanvono.objects.System;

import com.lanvono.bpm.Alert;
import com.lanvono.util.AppLog;
import com.lanvono.util.DocumentDB;
import com.lanvono.util.Globals;
import com.lanvono.util.GroupDB;
import com.lanvono.util.Mail;
import com.lanvono.util.Message;
import com.lanvono.util.ObjectField;
import com.lanvono.util.SystemParameters;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.DocTool;
import com.lanvono.util.tools.FileTool;
import com.lanvono.util.tools.LicenseTool;
import com.lanvono.util.tools.SMSTool;
import com.lanvono.util.tools.SystemTool;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Users
 *
 */
public class User extends ConfigurationObject {
	private static final long serialVersionUID = 1L;

	//-- STATUS
	//--
	/** Inactive user status (not licensed, not allowed to connect) */
	public static final String INACTIVE = String.valueOf(0);
	/** Active user status (licensed, allowed to connect) */
	public static final String ACTIVE = String.valueOf(1);
	/** Pending user status (not allowed to connect) */
	public static final String PENDING = String.valueOf(2);
	/** Webservices user status (not allowed to connect interactively) */
	public static final String WEBSERVICES = String.valueOf(3);

	@Override
	public void postLoad() {
		super.postLoad();
		if (!getGrant().hasResponsibility(Globals.getAdminGroup()) && !getGrant().hasResponsibility(Globals.getGrantAdminGroup())) {
			// For non-administrative list of users : the SUPER user and Public user must be excluded from the list of possibly assignable users
			setSearchSpec(getDefaultSearchSpec() + " and t.usr_login not in ('" + Globals.getSystemLogin() + "','" + Globals.getPublicLogin() + "')");
		} else if (!getGrant().getLogin().equals(Globals.getSystemLogin())) {
			// For administrators : the SUPER user must be excluded from the list of possibly assignable users
			setSearchSpec(getDefaultSearchSpec() + " and t.usr_login not in ('" + Globals.getSystemLogin() + "')");
		}
	}
	
	/**
	 * Is it the system (super) user?
	 * @param usr User login
	 * @return true if the user is the system user
	 * @see GroupDB#isSystemUser
	 */
	public static boolean isSystemUser(String usr) {
		return GroupDB.isSystemUser(usr);
	}

	/**
	 * Is it the Admin/Designer user?
	 * @param usr User login
	 * @return true if the user is the Admin/Designer user
	 * @see GroupDB#isDesignerUser
	 */
	public static boolean isDesignerUser(String usr) {
		return GroupDB.isDesignerUser(usr);
	}
		
	/**
	 * Get user row ID by login
	 * @param login User login
	 * @return user row ID
	 * @see GroupDB#getUserId
	 */
	public static String getUserId(String login) {
		return GroupDB.getUserId(login);
	}

	/**
	 * Get associated module row ID by user login
	 * @param login User login
	 * @return module row ID
	 * @see GroupDB#getUserModuleId
	 */
	public static String getModuleId(String login) {
		return GroupDB.getUserModuleId(login);
	}

	/**
	 * Get number of defined users
	 * @return number of defined users
	 */
	public static int getNbUsers() {
		return (int)com.lanvono.util.Grant.getSystemAdmin().simpleQueryAsLong("select count(*) from m_user");
	}

	/**
	 * Get number of pending users
	 * @return number of pending users
	 */
	public static int getNbPendingUsers() {
		return (int)com.lanvono.util.Grant.getSystemAdmin().simpleQueryAsLong("select count(*) from m_user where usr_active='" + PENDING + "'");
	}

	/**
	 * Get number of active users
	 * @return number of active users
	 */
	public static int getNbActiveUsers() {
		return (int)com.lanvono.util.Grant.getSystemAdmin().simpleQueryAsLong("select count(*) from m_user where usr_active is null or usr_active='" + ACTIVE + "'");
	}

	/**
	 * Get number of inactive users
	 * @return number of Inactive users
	 */
	public static int getNbInactiveUsers() {
		return (int)com.lanvono.util.Grant.getSystemAdmin().simpleQueryAsLong("select count(*) from m_user where usr_active='" + INACTIVE + "'");
	}

	/**
	 * Get number of Webservices users
	 * @return number of Webservices users
	 */
	public static int getNbWebservicesUsers() {
		return (int)com.lanvono.util.Grant.getSystemAdmin().simpleQueryAsLong("select count(*) from m_user where usr_active='" + WEBSERVICES + "'");
	}

	/**
	 * Get number of licensed users
	 * @return number of licensed users
	 */
	public static int getNbLicensedUsers() {
		return (int)com.lanvono.util.Grant.getSystemAdmin().simpleQueryAsLong("select count(*) from m_user where usr_active is null or usr_active in ('" + ACTIVE + "','" + WEBSERVICES + "')");
	}

	/**
	 * Check whether a user exists by login
	 * @param login User login
	 * @param active fetch only active user
	 * @return boolean true if exists
	 */
	public static boolean exists(String login, boolean active) {
		// Quotes are doubled so that the login cannot break out of the SQL literal
		String sql = "select row_id from m_user where usr_login = '" + String.valueOf(login).replace("'", "''") + "'";
		if (active) {
			sql += " and (usr_active is null or usr_active='" + ACTIVE + "')";
		}
		String id = com.lanvono.util.Grant.getSystemAdmin().simpleQuery(sql);
		return !Tool.isEmpty(id) && !id.equals(ObjectField.DEFAULT_ROW_ID);
	}

	/**
	 * Get user key label from his first name and last name otherwise his login
	 * @param row a data row (can be null to have field references not the field values)
	 */
	@Override
	public String getUserKeyLabel(String[] row) {
		String fname = this.getFieldValue("usr_first_name", row);
		String lname = this.getFieldValue("usr_last_name", row);
		return Tool.isEmpty(fname) || Tool.isEmpty(lname) ? this.getFieldValue("usr_login", row) : fname + " " + lname;
	}
	
	/**
	 * Get user login from row ID of usr_id
	 * @param id Row ID of usr_id
	 * @return User login
	 */
	public static String getLogin(String id) {
		if (Tool.isEmpty(id)) return null;
		return com.lanvono.util.Grant.getSystemAdmin().simpleQuery("select usr_login from m_user where row_id=" + id);
	}

	/**
	 * Get profile picture associated with this user
	 * @param id User row ID
	 * @return document object
	 */
	public static DocumentDB getPicture(String id) {
		if (Tool.isEmpty(id)) return null;
		String docId = com.lanvono.util.Grant.getSystemAdmin().simpleQuery("select usr_image_id from m_user where row_id=" + id);
		return DocTool.getDocument(com.lanvono.util.Grant.getSystemAdmin(), docId, false, false);
	}

	/**
	 * Set default values and restrict statuses prior validation
	 */
	@Override
	public List<String> preValidate() {
		String login = getField("usr_login").getValue();
		
		// Set default values for menu and extra settings if not set
		ObjectField f = getField("usr_menu", false);
		if (f != null && f.isEmpty()) {
			f.setValue("1");
		}
		f = getField("usr_menu_defhidden", false);
		if (f != null && f.isEmpty()) {
			f.setValue("0");
		}
		f = getField("usr_menu_defcollapse", false);
		if (f != null && f.isEmpty()) {
			f.setValue("0");
		}
		f = getField("usr_extra", false);
		if (f != null && f.isEmpty()) {
			f.setValue("1");
		}
		
		// Restrict certain statuses for certain users
		f = getStatusField();
		if (f != null) {
			if (isDesignerUser(login)) {
				f.setValue(ACTIVE);
			} else if (isSystemUser(login) || login.equals(Globals.getPublicLogin())) {
				f.setValue(INACTIVE);
			}
		}

		return super.preValidate();
	}

	/**
	 * Check for user activation after validation (check license)
	 */
	@Override
	public List<String> postValidate() {
		// Check license
		ArrayList<String> v = new ArrayList<>();
		if (
			(getRowId().equals(ObjectField.DEFAULT_ROW_ID) && (getStatusField() == null || getStatus().equals(ACTIVE))) ||
			(!getRowId().equals(ObjectField.DEFAULT_ROW_ID) && (getStatusField() == null || (!getOldStatus().equals(ACTIVE) && getStatus().equals(ACTIVE))))
		) {
			int max = LicenseTool.getMaxUser();
			if (max > 0 && !LicenseTool.isFloating()) {
				int nb = getNbLicensedUsers();
				if (nb >= max) v.add("ERR_LICENSE_4");
			}
		}
		
		return Message.concat(v, super.postValidate());
	}

	/**
	 * Get the default module for a new user
	 */
	@Override
	public String getDefaultModule() {
		return com.lanvono.util.Grant.getSystemAdmin().getParameter("USER_RESP_DEFAULTMODULENAME");
	}
	
	/**
	 * Make the user login updatable on creation
	 */
	@Override
	public void initCreate() {
		super.initCreate();
		getField("usr_login").setUpdatable(true);

		ObjectField f = getStatusField();
		if (f != null) {
			f.setUpdatable(true);
		}
	}

	/**
	 * Make the user login updatable on copy
	 */
	@Override
	public void initCopy() {
		super.initCopy();

		initCreate();
	}

	/**
	 * Prohibit the update of the user login in update for an admin/designer type user
	 */
	@Override
	public void initUpdate() {
		super.initUpdate();
		ObjectField l = getField("usr_login");
		boolean sys = isDesignerUser(l.getValue());
		l.setUpdatable(!sys);

		ObjectField f = getStatusField();
		if (f != null) {
			f.setUpdatable(!sys);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void initUpdateAll() {
		super.initUpdateAll();

		ObjectField f = getStatusField();
		if (f != null) {
			f.setUpdatable(false);
		}
	}

	/**
	 * Check that the user's email address has been entered for the email action
	 * @param row a data row (null for a list action or for an item action without a selection in a list)
	 * @return true if action is enabled
	 */
	@Override
	public boolean isActionEnable(String[] row, String action) {
		if ("USR_EMAIL".equals(action)) {
			return !getField("usr_email").isEmpty();
		}
		String login = row != null ? row[getFieldIndex("usr_login")] : "";
		if (action.startsWith("UserStatus")) {
			return !isDesignerUser(login);
		}
		if ("UserTakePicture".equals(action)) {
			return getGrant().accessUpdate("User") && getGrant().getLogin().equals(login);
		}
		return super.isActionEnable(row, action);
	}

	/**
	 * Change user password
	 * @param password Non empty to define the new password, empty to automatically generate a new one
	 * @param forceChange force password change at first login
	 */
	public String setPassword(String password, boolean forceChange) {
		return getGrant().changePassword(getFieldValue("usr_login"), password, forceChange);
	}

	/**
	 * Reset the password of the user
	 * @return return message
	 * @see com.lanvono.util.Grant#changePassword(String, String, boolean)
	 * @see SMSTool#sendSMS
	 */
	public String resetPassword() {
		String pwd = this.setPassword(null, true);
		ObjectField mob = getField("usr_cell_num");
		if (!mob.isEmpty()) SMSTool.sendSMS(getGrant(), mob.getValue(), getGrant().T("PWD_CHG_OK") + ": " + pwd);
		return Message.formatWarning("PWD_CHG_OK", pwd, null);
	}
	
	/**
	 * Post create processing, reset the password of the user
	 */
	@Override
	public String postCreate() {
		String res = super.postCreate();
		return this.resetPassword() + (Tool.isEmpty(res) ? "" : res) ;
	}

	/**
	 * By default, any concerned user cannot be deleted : designer, system and himself
	 */
	@Override
	public String preDelete() {
		String login = this.getFieldValue("usr_login");
		if(isDesignerUser(login) || isSystemUser(login) || getGrant().getLogin().equals(login)) return "ERR_GRANT";
		else return super.preDelete();
	}
	
	/**
	 * By default, any concerned user cannot be copied : designer and system
	 */
	@Override
	public boolean isCopyEnable(String[] row) {
		if(row == null) return false;
		String login = row[getFieldIndex("usr_login")];
		if(isDesignerUser(login) || isSystemUser(login)) return false;
		else return super.isCopyEnable(row);
	}

	/**
	 * By default, any concerned user cannot be deleted : designer, system and himself
	 */
	@Override
	public boolean isDeleteEnable(String[] row) {
		if(row == null) return false;
		String login = row[getFieldIndex("usr_login")];
		if(isDesignerUser(login) || isSystemUser(login) || getGrant().getLogin().equals(login)) return false;
		else return super.isDeleteEnable(row);
	}

	/**
	 * Action to send the user's contact information by email
	 * @see Mail
	 */
	public synchronized String sendMail()
	{
		String email = getField("usr_email").getValue();
		if(email.length()>0)
			try
			{
				Mail mail = new Mail(getGrant());
				
				String from = null;
				String[] to = { email };
				String[] cc = null;
				String[] bcc = null;
				
				ObjectField img = getField("usr_image_id");
				boolean hasImg = !img.isEmpty();
				
				ArrayList<Mail.MailAttach> attachs = new ArrayList<>();
				Mail.MailAttach vcard = mail.objectAttach(this, "User-VCARD");
				if (vcard != null) attachs.add(vcard);
				Mail.MailAttach privacypolicy = mail.resourceAttach("PDF", "PRIVACYPOLICY");
				if (privacypolicy != null) attachs.add(privacypolicy);
				if (hasImg) attachs.add(mail.documentAttach(this, img));

				ArrayList<Mail.MailImage> images = new ArrayList<>();
				Mail.MailImage logo = mail.resourceImage(this, "LOGO", false);
				if (logo != null) images.add(logo);
				Mail.MailImage image = hasImg ? mail.documentImage(this, img) : null;
				if (image != null) images.add(image);

				String subject = getField("usr_first_name").getValue() + " " + getField("usr_last_name").getValue();
				
				StringBuilder body = new StringBuilder();
				if (logo != null) body.append(logo.getRefUrl() + "<hr/>");
				
				body.append("<table border=\"0\"><tr><td>");
				body.append("<p><strong>" + getField("usr_login").getValue() + "</strong>");
				body.append("<br/>" + getField("usr_first_name").getValue() + " " + getField("usr_last_name").getValue() + "</p>");
				if (image != null) body.append("</td><td>" + image.getRefUrl(50));
				body.append("</td></tr></table>");
				
				body.append("<table border=\"0\"><tr><td>");
				body.append("<p><i>" + getField("usr_address1").getValue());
				body.append("<br/>" + getField("usr_address2").getValue());
				body.append("<br/>" + getField("usr_zipcode").getValue());
				body.append("<br/>" + getField("usr_city").getValue());
				body.append("<br/>" + getField("usr_state").getValue());
				body.append("<br/>" + getField("usr_country").getValue() + "</i></p>");
				body.append("</td><td>");
				body.append("<p>" + getField("usr_email").getValue());
				body.append("<br/>" + getField("usr_work_num").getValue());
				body.append("<br/>" + getField("usr_home_num").getValue());
				body.append("<br/>" + getField("usr_cell_num").getValue() + "</p>");
				body.append("</td></tr></table>");
				
				if(!mail.sendWithAttach(to, from, cc, bcc, subject, body.toString(), Mail.MAIL_MIME_TYPE_HTML, null, attachs.toArray(new Mail.MailAttach[attachs.size()]), images.toArray(new Mail.MailImage[images.size()]))) throw new Exception("Send email failed");
			}
			catch(Exception e)
			{
				AppLog.error(getClass(), "sendMail", "Error sending mail", e, getGrant());
			}	
		return null;
	}
	
	/**
	 * Self registration procedure
	 * @param pwd particular password
	 * @param groups groups to be assigned
	 * @return the error message if there is one otherwise null
	 */
	public String register(String pwd, String[] groups)
	{
		String err = null;
		synchronized(this)
		{
			this.setRowId(ObjectField.DEFAULT_ROW_ID);
			
			ObjectField s = this.getField("usr_active");
			s.setValue(INACTIVE);
			List<String> errors = Message.getErrors(this.validate());
			if(Tool.isEmpty(errors))
			{
				err = this.save();
				if(!Message.isError(err))
				{
					// The creation warning (generated password) is not an error
					err = null;
					// Set the password 
					this.setPassword(pwd, false);
					
					// Then set the user pending status
					s.setOldValue(s.getValue());
					s.setValue(PENDING);
					String e = this.save();
					if(!Tool.isEmpty(e)) AppLog.warning(User.class, "register", "Set status error: " + e, null, getGrant());
				}
			}
			else err = errors.get(0);
			
			if(Tool.isEmpty(err) || !Message.isError(err))
			{	
				// Add all the groups
				String dt1 = Tool.getCurrentDate();
				for(int i=0; groups!=null && i<groups.length; i++) this.addResponsibility(this.getRowId(), groups[i], dt1, "", true);
				
				try
				{
					Alert adminAlert = getAlert("RegisterRequestAdmin", 1);
					if (adminAlert != null) adminAlert.send(this);
					
					Alert userAlert = getAlert("RegisterRequestUser", 1);
					if (userAlert != null) {
						String oldLang = getGrant().getLang();
						userAlert.addRecipient(getFieldValue("usr_email"), Alert.RECIP_TO);
						getGrant().setLang(getFieldValue("usr_lang"));
						try {
							userAlert.send(this);
						} finally {
							getGrant().setLang(oldLang);
						}
					}
				}
				catch(Exception e)
				{
					AppLog.warning(User.class, "register", "Alert error", e, getGrant());
				}
			}
		}
		return err;
	}

	/**
	 * Add a responsibility to a user based on module configuration USER_RESP_DEFAULTMODULENAME
	 * @param userId user row_id
	 * @param groupName role code to attach to the user
	 * @param startDate date in yyyyMMdd format
	 * @param endDate date in yyyyMMdd format
	 * @param active boolean true if it is active
	 */
	public static void addResponsibility(String userId, String groupName, String startDate, String endDate, boolean active) {
		String module = com.lanvono.util.Grant.getSystemAdmin().getParameter("USER_RESP_DEFAULTMODULENAME", "");
		com.lanvono.util.Grant.addResponsibility(userId, groupName, startDate, endDate, active, module);
	}
	
	/**
	 * Add a responsibility to a user based on module configuration USER_RESP_DEFAULTMODULENAME
	 * @param userId user row_id
	 * @param groupName role code to attach to the user
	 * @param startDate start date
	 * @param endDate end date
	 * @param active boolean true if it is active
	 */
	public static void addResponsibility(String userId, String groupName, Date startDate, Date endDate, boolean active) {
		addResponsibility(userId,groupName, Tool.toDate(startDate), Tool.toDate(endDate), active);
	}

	/**
	 * Add a responsibility to the current user based on module configuration USER_RESP_DEFAULTMODULENAME
	 * @param groupName role code to attach to the user
	 * @param startDate start date
	 * @param endDate end date
	 * @param active boolean true if it is active
	 */
	public void addResponsibility(String groupName, String startDate, String endDate, boolean active) {
		addResponsibility(this.getRowId(),groupName, startDate, endDate, active);
	}
	
	/**
	 * Add a responsibility to the current user based on module configuration USER_RESP_DEFAULTMODULENAME
	 * @param groupName role code to attach to the user
	 * @param startDate start date
	 * @param endDate end date
	 * @param active boolean true if it is active
	 */
	public void addResponsibility(String groupName, Date startDate, Date endDate, boolean active) {
		addResponsibility(this.getRowId(),groupName, Tool.toDate(startDate), Tool.toDate(endDate), active);
	}

	/**
	 * Add a system parameter to a user
	 * @param userId User Row ID
	 * @param code User system parameter code
	 * @param value User system parameter value
	 */
	public static void addUserSystemParameter(String userId, String code, String value) {
		String login = getLogin(userId);
		com.lanvono.util.Grant.getSystemAdmin().setUserSystemParam(login, code, value, false);
	}

	/**
	 * Add a system parameter to the user
	 * @param code User system parameter code
	 * @param value User system parameter value
	 */
	public void addUserSystemParameter(String code, String value) {
		addUserSystemParameter(getRowId(), code, value);
	}

	@Override
	public String postSave() {
		if(isDesignerUser(getFieldValue("usr_login")) && this.getField("usr_lang").hasChanged())
			this.getGrant().update("update m_user set usr_lang='" + String.valueOf(getFieldValue("usr_lang")).replace("'", "''") + "' where usr_login='" + Globals.getSystemLogin() + "'");
		return super.postSave();
	}

	@Override
	protected String partialClearCache(boolean deleted) {
		if (!isUIInstance()) return null;
		ObjectField activ = this.getField("usr_active");
		if(deleted || activ.hasChanged()) {
			ObjectField f = this.getField("usr_login");
			String login = f.hasChanged() ? f.getOldValue() : f.getValue();
			boolean logout = deleted || !ACTIVE.equals(activ.getValue());
			SystemTool.resetCache(login, logout, true);
		}
		return null;
	}
	
	/**
	 * Delete user preferences, to be called on selection or on a specific user
	 * @return message
	 */
	public String deletePrefs() {
		com.lanvono.util.Grant g = getGrant();

		// Get the user row id, whether it's the selected lines or the result of the search
		String userId = this.getRowId();
		boolean current = false;
		
		String id1 = SystemParameters.getSystemParamId(SystemParameters.LIST_PREFS);
		String id2 = SystemParameters.getSystemParamId(SystemParameters.ACTION_PREFS);
		String id3 = SystemParameters.getSystemParamId(SystemParameters.SEARCH_PREFS);
		String id4 = SystemParameters.getSystemParamId(SystemParameters.EXTRA_PREFS);
		String id5 = SystemParameters.getSystemParamId(SystemParameters.EDITOR_PREFS);
		String id6 = SystemParameters.getSystemParamId(SystemParameters.SCOPE_PREFS);
		String sql = "delete from m_user_sysparam where usp_param_id in (" + id1 + "," + id2 + "," + id3 + "," + id4 + "," + id5 + "," + id6 + ")";

		if(!Tool.isEmpty(userId)) {
			// User row has been passed
			g.update(sql + " and usp_user_id=" + userId);
			current = userId.equals(g.getUserUniqueId());
		} else {
			List<String> ids = this.canSelectRow() ? this.getSelectedIds() : null;
			if(this.canSelectRow() && ids != null && ids.isEmpty()) return "NO_SELECTION#WARNING";
			List<String[]> all = ids == null ? this.search() : null;
			for(int i = 0; (all != null && i < all.size()) || (ids != null && i < ids.size()); i++) {
				userId = ids == null ? all.get(i)[0] : ids.get(i);
				g.update(sql + " and usp_user_id=" + userId);
				if (!current) current = userId.equals(g.getUserUniqueId());
			}
		}
		
		// If the current user preferences have been deleted
		if(current) {
			// Currently memorized system parameters must be removed
			g.removeParameter(SystemParameters.LIST_PREFS);
			g.removeParameter(SystemParameters.ACTION_PREFS);
			g.removeParameter(SystemParameters.SEARCH_PREFS);
			g.removeParameter(SystemParameters.EXTRA_PREFS);
			g.removeParameter(SystemParameters.EDITOR_PREFS);
			g.removeParameter(SystemParameters.SCOPE_PREFS);
		}

		return Message.formatSimpleInfo("OK");
	}

	@Override
	public String getMappedFilePath(ObjectField f) {
		return "usr_image_id".equals(f.getName()) && !f.isEmpty() ? this.getName() + "/" + this.getFieldValue("usr_login") + "." + FileTool.getExtension(f.getDocument(this.getGrant()).getName()) : super.getMappedFilePath(f);
	}

}
