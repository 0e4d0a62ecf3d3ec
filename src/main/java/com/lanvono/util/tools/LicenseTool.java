/*
 * Reads the license key that is active today, checks its integrity hash, system context path,
 * dates, user quota and allowed hosts, and caches the resulting status code. Calls run
 * getLicenseStatus, then isValid(), then getCurrentKeyId and isValid(lkey), then isKeyValid,
 * buildKey and hashHex. The key's type and maximum user count are kept in static fields while the
 * key is read, and checkFloatingLicense relies on them. Local password authentication against the
 * user table is also offered.
 */
package com.lanvono.util.tools;

import com.lanvono.objects.System.LicenseKey;
import com.lanvono.objects.System.User;
import com.lanvono.util.AppLog;
import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.Tool;
import com.lanvono.util.engine.Platform;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Tool to manage licences
 */
public class LicenseTool {

	/**
	 * Status codes from isValid: zero means valid, any other value names the first check that
	 * failed.
	 */
	public static final int LICENSE_OK         = 0;
	public static final int LICENSE_ERR_KEY    = 1;
	public static final int LICENSE_ERR_URI    = 2;
	public static final int LICENSE_ERR_DATE   = 3;
	public static final int LICENSE_ERR_USER   = 4;
	public static final int LICENSE_ERR_IP     = 5;
	public static final int LICENSE_ERR_NOKEY  = 6;
	public static final int LICENSE_ERR_OTHER  = 7;
	/**
	 * A value of -1 means no status has been computed yet, so the first getLicenseStatus call runs
	 * the full validation.
	 */
	private static transient int m_status = -1;

	public static final String TYPE_BOTH      = "A";
	public static final String TYPE_USER      = "U";
	public static final String TYPE_SERVER    = "S";
	public static final String TYPE_FLOATING  = "F";

	public static boolean isLicensed() {
		return getLicenseStatus() == LICENSE_OK;
	}

	public static int getLicenseStatus() {
		return getLicenseStatus(false);
	}

	public static int getLicenseStatus(boolean force) {
		// Passing force recomputes the cached status even when a value is already stored.
		if(m_status < 0 || force) {
			m_status = isValid();
		}
		return m_status;
	}

	/**
	 * Stays TYPE_USER until a key is read; isValid(lkey) then overwrites it even if that key later
	 * fails a check.
	 */
	private static transient String m_type = TYPE_USER;

	public static String getType() {
		return m_type;
	}

	public static boolean isFloating() {
		return TYPE_FLOATING.equals(m_type);
	}

	/**
	 * Only reassigned when the key has a non-empty maximum, so a key without one keeps the
	 * previous value.
	 */
	private static transient int m_maxUser = 0;

	public static int getMaxUser() {
		return m_maxUser;
	}

	public static String getCurrentKeyId() {
		ArrayList<ObjectField> h = new ArrayList<>();
		ObjectField today = new ObjectField(4, Tool.getCurrentDate());
		// The same date is added twice because the query has two placeholders, one for activation
		// and one for expiration.
		h.add(today);
		h.add(today);
		return Grant.getSystemAdmin().simpleQuery("select row_id from m_licensekey where (lky_activ_dt is null or lky_activ_dt<=?) and (lky_expir_dt is null or lky_expir_dt>=?) order by lky_activ_dt asc", h);
	}

	public static int isValid() {
		int isValid = LICENSE_OK;
		try {
			String id = getCurrentKeyId();
			ObjectDB lkey = Grant.getSystemAdmin().getTmpObject("LicenseKey");
			// The temporary object is shared, so resetting filters and selecting happen under its
			// lock.
			synchronized (lkey) {
				lkey.resetFilters();
				// An empty id means no key covers today, which gives LICENSE_ERR_NOKEY.
				if(!Tool.isEmpty(id) && lkey.select(id)) {
					isValid = isValid(lkey);
				} else {
					isValid = LICENSE_ERR_NOKEY;
				}
			}
		} catch(Exception e) {
			// Any exception, such as a query failure or an unparsable number in the key, ends as
			// LICENSE_ERR_OTHER.
			isValid = LICENSE_ERR_OTHER;
		}
		if(isValid!=LICENSE_OK) {
			AppLog.log("FCORELI001", LicenseTool.class, "isValid");
		} else  {
			AppLog.log("ICORELI001", LicenseTool.class, "isValid");
		}
		
		return isValid;
	}

	public static int isValid(ObjectDB lkey) {
		int isValid = LICENSE_OK;
		// recupere les champs de la cle
		String lky_sys_name = lkey.getFieldValue("lky_sys_name");
		String lky_activ_dt = lkey.getFieldValue("lky_activ_dt");
		String lky_expir_dt = lkey.getFieldValue("lky_expir_dt");
		String lky_nb_user  = lkey.getFieldValue("lky_nb_user");

		String lky_ip       = lkey.getFieldValue("lky_ip");

		m_type = lkey.getFieldValue("lky_type");
		String max = lkey.getFieldValue("lky_max_user");
		if(!Tool.isEmpty(max))
			m_maxUser = Integer.parseInt(max);
		
		// verifie la validite de la cle
		if(!isKeyValid(lkey))
			isValid = LICENSE_ERR_KEY;

		// verifie l'uri du systeme
		String contextPath = Globals.getContextPath();
		// The path check is skipped when the context path is empty or the key names no system.
		if (isValid==LICENSE_OK && !Tool.isEmpty(contextPath) && lky_sys_name.length() > 0) {
			int wildcard = lky_sys_name.indexOf('*');
			if(wildcard < 0) {
				if(!contextPath.equals(lky_sys_name))
					isValid = LICENSE_ERR_URI;
			} else {
				// Each asterisk becomes a run of non-whitespace and the whole path must match, so
				// "/app*" accepts "/app-test" but not "/app test".
				String regexp = lky_sys_name.replace("*","[\\S]*");
				if(!Pattern.matches(regexp,contextPath)) {
					isValid = LICENSE_ERR_URI;
				}
			}
		}

		String now = Tool.getCurrentDate();
		// verifie la date d'activation systeme
		if(isValid==LICENSE_OK && lky_activ_dt.length() > 0) {
			if(Tool.compareDate(lky_activ_dt, now) > 0)
				isValid = LICENSE_ERR_DATE;
		}

		// verifie la date expiration systeme
		if(isValid==LICENSE_OK && lky_expir_dt.length() > 0) {
			if (Tool.compareDate(lky_expir_dt, now) < 0)
				isValid = LICENSE_ERR_DATE;
		}
		// Going over the quota does not change the status; the extra users are deactivated
		// instead. Floating keys skip this because checkFloatingLicense limits sessions.
		if((isValid == LICENSE_OK) && (m_maxUser > 0) && !TYPE_FLOATING.equals(m_type)) {
			int nb = Integer.parseInt(lky_nb_user);
			if(nb > m_maxUser) {
				AppLog.fatal(LicenseTool.class, "valid", "User quota is over: count=" + nb + " max=" + m_maxUser + ". Reducing automatically the quota of active users...", null, null);
				// With 12 users and a maximum of 10, the 2 most recently created users are
				// deactivated.
				reduceUserQuota(nb - m_maxUser);
			}
		}

		// verifie que l'ip est autorisee
		if (isValid==LICENSE_OK && lky_ip.length() > 0 && !checkIP(lky_ip))
			isValid=LICENSE_ERR_IP;

		return isValid;
	}
	
	private static void reduceUserQuota(int n) {
		Grant g = Grant.getSystemAdmin();
		// Designer and public logins are excluded, and active or web-service users are listed
		// newest first.
		List<String[]> list = g.query("select row_id from m_user where usr_login not in ('"+Globals.getDesignerLogin()+"','"+Globals.getPublicLogin()+"') and (usr_active is null or usr_active in ('"+User.ACTIVE+"','"+User.WEBSERVICES+"')) order by created_dt desc");
		String sql = "update m_user set usr_active='"+User.INACTIVE+"' where row_id=";
		// If there are fewer candidates than n, only the listed users are deactivated.
		for(int i = 0; i < n; i++)
			if(i < list.size())
				g.update(sql + list.get(i)[0]);
	}
	
	public static boolean checkIP(String hosts) {
		if(hosts == null || hosts.length() == 0)
			return false;
		AppLog.info(LicenseKey.class, "checkIP", "Checking hosts = " + hosts, null);
		AppLog.info(LicenseKey.class, "checkIP", "IP.................. " + Platform.getEndpointHostIP(), null);
		AppLog.info(LicenseKey.class, "checkIP", "Hostname............ " + Platform.getEndpointHostName(), null);
		AppLog.info(LicenseKey.class, "checkIP", "Canonical hostname.. " + Platform.getEndpointCanonicalHostName(), null);
		// Entries are separated by ";", empty entries are skipped, and one entry equal to the IP,
		// host name or canonical host name is enough.
		String[] host = hosts.split(";");
		for (int i = 0; i < host.length; i ++)
			if (host[i] != null && host[i].length() != 0)
				if (host[i].equals(Platform.getEndpointHostIP()) || host[i].equals(Platform.getEndpointHostName()) || host[i].equals(Platform.getEndpointCanonicalHostName()))
					return true;
		return false;
	}

	public static boolean isKeyValid(ObjectDB lkey) {
		String lky_key = lkey.getFieldValue("lky_key");
		// The hash of the ISO-8859-1 bytes is tried first, then UTF-8; the match ignores case
		// because hashHex returns upper case.
		boolean valid = lky_key.equalsIgnoreCase(buildKey(lkey, "ISO-8859-1"));
		if (!valid)
			valid = lky_key.equalsIgnoreCase(buildKey(lkey, "UTF-8"));
		return valid;
	}

	private static String buildKey(ObjectDB lkey, String encoding) {
		String lky_editor   = lkey.getFieldValue("lky_editor");
		String lky_product  = lkey.getFieldValue("lky_product");
		String lky_version  = lkey.getFieldValue("lky_version");
		String lky_type     = lkey.getFieldValue("lky_type");
		String lky_activ_dt = lkey.getFieldValue("lky_activ_dt");
		String lky_expir_dt = lkey.getFieldValue("lky_expir_dt");
		String lky_max_user = lkey.getFieldValue("lky_max_user");
		String lky_owner_name = lkey.getFieldValue("lky_owner_name");
		String lky_sys_name = lkey.getFieldValue("lky_sys_name");
		String lky_ip = lkey.getFieldValue("lky_ip");

		// Separator character derived from the owner name
		char c = (char)(lky_owner_name.hashCode()%57+33);
		// The ten fields are joined in this fixed order, so changing any field, the order or the
		// separator changes every computed key.
		String h = lky_editor+c+lky_product+c+lky_version+c+lky_type+c+lky_activ_dt+c+lky_expir_dt+c+lky_max_user+c+lky_owner_name+c+lky_sys_name+c+lky_ip;
		return hashHex(h, encoding);
	}

	private static String hashHex(String s, String encoding) {
		String h = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.reset();
			md.update(s.getBytes(encoding));
			// On failure null is returned, and comparing the stored key to null makes the key
			// invalid.
			h = Tool.toHex(md.digest()).toUpperCase();
		} catch(Exception e) {
			AppLog.error(LicenseTool.class, "hashHex", "Error on hexadecimal hash", e, null);
		}
		return h;
	}

	/**
	 * Check a floating license
	 * @param g Grant
	 * @return check is OK
	 */
	public static boolean checkFloatingLicense(Grant g) {
		// Non-floating licenses always pass this check.
		if(!isFloating())
			return true;
		// Designer and public sessions always pass and are not limited here.
		if(!(Globals.getDesignerLogin().equals(g.getLogin()) || g.isPublic())) {
			int count = Platform.countSessions(false, null, true);
			// With a maximum of 5, five counted sessions give false; a maximum of 0 rejects every
			// session.
			return count < m_maxUser;
		}
		return true;
	}

	/**
	 * Perform a local authentication using login and password
	 * @param login Login
	 * @param password Password
	 * @throws Exception Throws an exception if not authenticated
	 */
	public static void localAuthent(String login, String password) throws Exception {
		if(Tool.isEmpty(login) || Tool.isEmpty(password))
			throw new Exception("Empty login or password");
		Grant sys = Grant.getSystemAdmin();
		// Single quotes in the login are doubled for the SQL literal, and only users with the
		// ACTIVE status are found.
		String pwd = sys.simpleQuery("select usr_password from m_user where usr_login = '"+login.replace("'", "''")+"' and usr_active = '"+User.ACTIVE+"'");
		if(Tool.isEmpty(pwd))
			throw new Exception("Unknown or inactive login");
		// The stored value is compared with the hash of the given password, using the system's
		// hash algorithm and encoding.
		if(!pwd.equals(HashPassword.hash(password, sys.getHashAlgorithm(), sys.getHashEncoding())))
			throw new Exception("Invalid password");
	}
}
