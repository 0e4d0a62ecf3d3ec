/*
 * Sends an SMS through the provider named in the SMS_SERVICE system parameter, which getSettings
 * parses as JSON and sendSMS reads afresh on every call. sendSMS checks the recipient and message,
 * then posts form parameters either to the Twilio Messages endpoint of the configured account or
 * to the SMSEnvoi endpoint. Every failure is logged and turned into a null return, the same result
 * as the "none" provider, so a null alone does not tell a silent skip from an error.
 */
package com.lanvono.util.tools;

import com.lanvono.util.AppLog;
import com.lanvono.util.Grant;
import com.lanvono.util.Tool;

import java.util.HashMap;

import org.json.JSONObject;

/**
* SMS service tool class
*/
public class SMSTool {
	/** @exclude */
	public static final String PROVIDER_NONE = "none";
	/** @exclude */
	public static final String PROVIDER_TWILIO = "twilio";
	/** @exclude */
	public static final String PROVIDER_SMSENVOI = "smsenvoi";

	/** @exclude */
	private static final String TWILIO_SEND_URL = "https://api.twilio.com/2010-04-01/Accounts";
	/** @exclude */
	private static final String SMSENVOI_SEND_URL = "http://www.smsenvoi.com/httpapi/sendsms";

	/** @exclude */
	private SMSTool() {
		// Not instanciable
	}

	/**
	* Get settings (content of <code>SMS_SERVICE</code> system parameter)
	* @param grant Authorization grant (null for system admin grant)
	* @return Settings JSON object or null if none
	*/
	public static JSONObject getSettings(Grant grant) {
		// A null grant falls back to the system admin grant so that callers without a user context
		// can still read the system parameter.
		if (grant == null) {
			grant = Grant.getSystemAdmin();
		}

		try {
			String settingsJSON = grant.getParameter("SMS_SERVICE");
			// A parameter value that is not a JSON object makes the constructor throw, which is
			// logged below and reported as null.
			return new JSONObject(settingsJSON);
		} catch(Exception e) {
			AppLog.log("WCORESV001", SMSTool.class, "getSettings", "Unable to parse SMS_SETTINGS system parameter", e, grant);
			return null;
		}
	}

	/**
	* Send an SMS
	* @param grant Authorization grant (null for system admin grant)
	* @param to Recipient of the SMS
	* @param msg SMS message
	* @return the SMS reference given by the messaging service or null for a 'none' provider
	*/
	public static String sendSMS(Grant grant, String to, String msg) {
		if (grant == null) {
			grant = Grant.getSystemAdmin();
		}

		try {
			if (Tool.isEmpty(to)) {
				throw new Exception("No TO phone number");
			}
			if (Tool.isEmpty(msg)) {
				throw new Exception("Empty message");
			}
			JSONObject settings = getSettings(grant);
			if (settings == null) {
				throw new Exception("Invalid SMS settings");
			}

			// A missing provider key means "none". That name is matched case-sensitively while the
			// others ignore case, so "None" ends in the unknown-provider error.
			String provider = settings.optString("provider", PROVIDER_NONE);
			if (PROVIDER_NONE.equals(provider)) {
				return null; // silent
			} else if (PROVIDER_TWILIO.equalsIgnoreCase(provider)) {
				if (! settings.has("account_sid")) {
					throw new Exception("No Twilio account SID");
				}
				final String account = settings.getString("account_sid");
				if (! settings.has("auth_token")) {
					throw new Exception("No Twilio auth token");
				}
				if (! settings.has("from_number")) {
					throw new Exception("No Twilio FROM phone number");
				}

				HashMap<String, String> params = new HashMap<String, String>();
				params.put("To", to);
				params.put("From", settings.getString("from_number"));
				params.put("Body", msg);
				// For example, an account SID of AC1 gives
				// .../2010-04-01/Accounts/AC1/Messages.json.
				String url = TWILIO_SEND_URL + "/" + account + "/Messages.json";
				AppLog.log("DCORESV001", SMSTool.class, "sendSMS", "Calling: " + url + " with parameters " + params.toString());
				// The account SID and auth token go to readUrl next to the form parameters.
				String res = Tool.readUrl(url, account, settings.getString("auth_token"), params, null);
				AppLog.log("DCORESV001", SMSTool.class, "sendSMS", "Response: " + res);

				JSONObject reply = new JSONObject(res);
				// A reply with no error_code, or an empty one, counts as success. On error,
				// error_message must also be present, or getString throws and still ends in the
				// catch below.
				if (reply.optString("error_code", "").length() > 0) {
					throw new Exception("Twilio error: " + reply.optString("error_code") + " - " + reply.getString("error_message"));
				}

				// optString yields an empty string, not null, when the reply has no sid.
				return reply.optString("sid");
			} else if (PROVIDER_SMSENVOI.equalsIgnoreCase(provider)) {
				if (! settings.has("email")) {
					throw new Exception("No SMSEnvoi email");
				}
				if (! settings.has("apikey")) {
					throw new Exception("No SMSEnvoi API key");
				}

				HashMap<String, String> params = new HashMap<String, String>();
				params.put("email", settings.getString("email"));
				params.put("apikey", settings.getString("apikey"));
				params.put("message[type]", "sms");
				params.put("message[subtype]", "PREMIUM");
				params.put("message[recipients]", to);
				params.put("message[content]", msg);
				// The API key is masked in the logged parameters
				HashMap<String, String> logParams = new HashMap<String, String>(params);
				logParams.put("apikey", "***");
				AppLog.log("DCORESV001", SMSTool.class, "sendSMS", "Calling: " + SMSENVOI_SEND_URL + " with parameters " + logParams.toString());
				String res = Tool.readUrl(SMSENVOI_SEND_URL, null, null, params, null);
				AppLog.log("DCORESV001", SMSTool.class, "sendSMS", "Response: " + res);

				JSONObject reply = new JSONObject(res);
				// A reply without message_id gives "0" rather than null.
				return String.valueOf(reply.optLong("message_id", 0));
			} else {
				throw new Exception("Unknown provider " + provider);
			}
		} catch(Exception e) {
			// JSON parsing and HTTP errors from either branch also land here.
			AppLog.log("ECORESV001", SMSTool.class, "sendSMS", "Unable to send SMS to " + to, e, grant);
			return null;
		}
	}
}
