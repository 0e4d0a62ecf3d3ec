package com.lanvono.objects.System;

import com.lanvono.util.AppLog;
import com.lanvono.util.Message;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.ScriptedObjectDB;
import com.lanvono.util.Tool;
import com.lanvono.util.exceptions.CreateException;
import com.lanvono.util.exceptions.DeleteException;
import com.lanvono.util.exceptions.ValidateException;
import com.lanvono.util.tools.BusinessObjectTool;

import java.util.List;

import org.json.JSONObject;

/**
 * User authentication tokens
 *
 */
public class UserToken extends ScriptedObjectDB
{
	private static final long serialVersionUID = 1L;

	/**
	 * Prior to validation, generate token creation date and expiry date according to
	 * the configured duration
	 */
	@Override
	public List<String> preValidate() {
		String d = Tool.getCurrentDateTime();
		setFieldValue("utk_creationdate", d);
	
		// Only set expiry date and token value for internal/lanvono tokens
		// Other providers may set their own expiry date and token value
		ObjectField p = getField("utk_provider", false);
		if (p == null || "lanvono".equals(p.getValue())) {
			// Configured token duration in hours
			int duration = this.getGrant().getIntParameter("USERTOKENS_DURATION", 24);
			setFieldValue("utk_expirydate", Tool.shiftSeconds(d, duration * 3600));
			setFieldValue("utk_token", Tool.randomString(50));
		}
	
		return super.preValidate();
	}
	/**
	 * Select a token from the db
	 * 
	 * @param token to select
	 * @param type token type filter, pass null for any type
	 * @return true if token was found, false otherwise
	 */
	public boolean selectFromToken(String token, String type) {
		if (Tool.isEmpty(token)) {
			resetValues();
			return false;
		}
		resetFilters();
		ObjectField f = getField("utk_type", false);
		if (!Tool.isEmpty(type)) {
			if (f != null) f.setFilter(type);
		}
		getField("utk_token").setFilter(token);
		List<String[]> rows = search();
		if (!Tool.isEmpty(rows)) {
			setValues(rows.get(0));
			return true;
		}
		resetValues();
		return false;
	}

	/**
	 * Create a token for a defined type, using the specified login
	 * @param login user login
	 * @param type token type
	 * @param data possible additional data (provider, token, expirydate)
	 * @return the created token
	 * @throws ValidateException
	 * @throws CreateException
	 */
	public String createTokenForLogin(String login, String type, JSONObject data) throws ValidateException, CreateException {
		return createToken(User.getUserId(login), login, type, data);
	}
	/**
	 * Create a token for a defined type, using the specified userid
	 * @param userid user row ID
	 * @param type token type
	 * @param data possible additional data (provider, token, expirydate)
	 * @return the created token
	 * @throws ValidateException
	 * @throws CreateException
	 */
	public String createTokenForUserId(String userid, String type, JSONObject data) throws ValidateException, CreateException {
		return createToken(userid, User.getLogin(userid), type, data);
	}
	private String createToken(String userid, String login, String type, JSONObject data) throws ValidateException, CreateException {
		// Reset
		resetValues(true, ObjectField.DEFAULT_ROW_ID);
		setFieldValue("utk_usr_id", userid);
		setFieldValue("utk_usr_id.usr_login", login);
		ObjectField f = getField("utk_type", false);
		if (f != null) f.setValue(type);

		// Using provided data
		if (data != null) {			
			// Store the raw data JSON
			f = getField("utk_data", false);
			if (f != null) f.setValue(data.toString(2));

			// Well known fields
			if (data.has("provider")) setFieldValue("utk_provider", data.getString("provider"));
			if (data.has("token")) setFieldValue("utk_token", data.getString("token"));
			if (data.has("expirydate")) setFieldValue("utk_expirydate", data.getString("expirydate"));
		}

		// Validate and create
		new BusinessObjectTool(this).validateAndCreate();

		String token = getFieldValue("utk_token");
		AppLog.log("DAUTHCS001", getClass(), "createToken", "Created token for login [" + login + "]");
		return token;
	}

	/**
	 * Delete a token based on its token value
	 * @param token to delete
	 * @throws DeleteException if error during deletion
	 */
	public void clearToken(String token) throws DeleteException {
		if (selectFromToken(token, null)) {
			String login = getFieldValue("utk_usr_id.usr_login");
			new BusinessObjectTool(this).delete();
			AppLog.log("DAUTHCS001", getClass(), "clearToken", "Deleted token for login [" + login + "]");
		}
	}

	/**
	 * Delete all expired tokens
	 * @return message with the number of deleted tokens
	 */
	public String clearTokens() {
		ObjectDB tok = getGrant().getTmpObject(getName());
		BusinessObjectTool tokt = new BusinessObjectTool(tok);
		synchronized (tok) {
			tok.resetFilters();
			tok.getField("utk_expirydate").setFilterDateMax(Tool.getCurrentDateTime());
			List<String[]> rows = tok.search();
			if (!Tool.isEmpty(rows)) {
				int n = 0;
				for (int i = 0; i < rows.size(); i++) {
					tok.setValues(rows.get(i));
					AppLog.info(getClass(), "clearTokens", "Deleting token " + tok.getRowId() + " expired since " + tok.getFieldValue("utk_expirydate"), getGrant());
					try {
						tokt.delete();
						n++;
					} catch (DeleteException e) {
						AppLog.error(getClass(), "clearTokens", "Error token " + tok.getRowId() + " expired since " + tok.getFieldValue("utk_expirydate") + ": " + e.getMessage(), null, getGrant());
					}
				}
				return Message.formatSimpleInfo(n + " expired user token(s) deleted");
			} else {
				return Message.formatSimpleWarning("No expired tokens to delete");
			}
		}
	}
}
