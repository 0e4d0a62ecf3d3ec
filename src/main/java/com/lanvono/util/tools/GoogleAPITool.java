package com.lanvono.util.tools;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.calendar.Calendar;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.File;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.plus.Plus;
import com.google.api.services.plus.model.Activity;
import com.google.api.services.plus.model.Person;
import com.google.api.services.sheets.v4.Sheets;
import com.google.api.services.translate.Translate;
import com.google.api.services.translate.TranslateRequestInitializer;
import com.google.api.services.youtube.YouTube;
import com.lanvono.util.AppLog;
import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.SessionInfo;
import com.lanvono.util.Tool;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Google related utility functions
 */
public class GoogleAPITool {

	/** Google API key (as a parameter) */
	public static final String API_KEY_NAME = "GOOGLE_API_KEY";

	/** Auth scope - profile */
	public static final String SCOPE_PROFILE = "profile";
	/** Auth scope - email */
	public static final String SCOPE_EMAIL = "email";
	/** Auth scope - openid */
	public static final String SCOPE_OPENID = "openid";

	private static final String SCOPE_GOOGLEAPIS = "https://www.googleapis.com/auth/";
	// User info scopes
	public static final String USERINFO_PROFILE_SCOPE = SCOPE_GOOGLEAPIS + "userinfo.profile";
	public static final String USERINFO_EMAIL_SCOPE = SCOPE_GOOGLEAPIS + "userinfo.email";
	// Plus (social) scopes
	public static final String PLUS_LOGIN_SCOPE = SCOPE_GOOGLEAPIS + "plus.login";
	public static final String PLUS_ME_SCOPE = SCOPE_GOOGLEAPIS + "plus.me";
	// GMail scopes
	public static final String SCOPE_GMAIL_ALL = "https://mail.google.com/";
	public static final String SCOPE_GMAIL_READONLY = SCOPE_GOOGLEAPIS + "gmail.readonly";
	public static final String SCOPE_GMAIL_COMPOSE = SCOPE_GOOGLEAPIS + "gmail.compose";
	public static final String SCOPE_GMAIL_INSERT = SCOPE_GOOGLEAPIS + "gmail.insert";
	public static final String SCOPE_GMAIL_LABELS = SCOPE_GOOGLEAPIS + "gmail.labels";
	public static final String SCOPE_GMAIL_METADATA = SCOPE_GOOGLEAPIS + "gmail.metadata";
	public static final String SCOPE_GMAIL_MODIFY = SCOPE_GOOGLEAPIS + "gmail.modify";
	public static final String SCOPE_GMAIL_SEND = SCOPE_GOOGLEAPIS + "gmail.send";
	// Calendar scopes
	public static final String SCOPE_CALENDAR = SCOPE_GOOGLEAPIS + "calendar";
	public static final String SCOPE_CALENDAR_READONLY = SCOPE_GOOGLEAPIS + "calendar.readonly";
	// Drive scopes
	public static final String SCOPE_DRIVE = SCOPE_GOOGLEAPIS + "drive";
	public static final String SCOPE_DRIVE_READONLY = SCOPE_GOOGLEAPIS + "drive.readonly";
	public static final String SCOPE_DRIVE_METADATA = SCOPE_GOOGLEAPIS + "drive.metadata";
	public static final String SCOPE_DRIVE_METADATA_READONLY = SCOPE_GOOGLEAPIS + "drive.metadata.readonly";
	// Sheets scopes
	public static final String SCOPE_SHEETS = SCOPE_GOOGLEAPIS + "spreadsheets";
	public static final String SCOPE_SHEETS_READONLY = SCOPE_GOOGLEAPIS + "spreadsheets.readonly";
	// YouTube scopes
	public static final String SCOPE_YOUTUBE = SCOPE_GOOGLEAPIS + "youtube";
	public static final String SCOPE_YOUTUBE_READONLY = SCOPE_GOOGLEAPIS + "youtube.readonly";
	public static final String SCOPE_YOUTUBE_UPLOAD = SCOPE_GOOGLEAPIS + "youtube.upload";

	private static HttpTransport HTTP_TRANSPORT;
	private static JsonFactory JSON_FACTORY;
	static {
		try {
			// On failure only an error is logged, so HTTP_TRANSPORT and JSON_FACTORY stay null and
			// every service builder below is handed null instead of failing here.
			HTTP_TRANSPORT = GoogleNetHttpTransport.newTrustedTransport();
			JSON_FACTORY = JacksonFactory.getDefaultInstance();
		} catch (Exception e) {
			AppLog.globalError("GoogleAPITool statics error: " + e.getMessage());
		}
	}

	/**
	 * Static utility class, never instantiated.
	 */
	private GoogleAPITool() {}

	// API key

	/**
	 * Get Google API key
	 * @param g grant or null for system admin grant
	 * @return Google API key
	 */
	public static String getAPIKey(Grant g) { return (g == null ? Grant.getSystemAdmin() : g).getParameter(API_KEY_NAME, "none"); }

	// Authentication

	/**
	 * Get Google login URL
	 * @param client_id client ID (generated on Google)
	 * @param redirect_uri redirect URI
	 * @param scopes additional auth scopes (use GoogleAPITool.XXX_SCOPES constants)
	 * @param state state
	 * @return Google login URL
	 */
	public static String getLoginURL(String client_id, String redirect_uri, String scopes, String state) {
		Map<String,Object> p = new HashMap<>();
		// The profile, email and openid scopes are always requested; extra scopes are trimmed and
		// space-appended, so " x y " gives "profile email openid x y".
		p.put("scope", SCOPE_PROFILE + " " + SCOPE_EMAIL + " " + SCOPE_OPENID + (Tool.isEmpty(scopes) ? "" : " " + scopes.trim()));
		// Forces the Google account chooser even when the browser has a single signed-in account.
		p.put("prompt", "select_account");
		p.put("response_type", "code");
		p.put("client_id", client_id);
		p.put("redirect_uri", redirect_uri);
		// Offline access asks Google to return a refresh token along with the access token, which
		// refreshToken needs later.
		p.put("access_type", "offline");
		p.put("state", state);
		String url = HTTPTool.append("https://accounts.google.com/o/oauth2/v2/auth", p);
		AppLog.debug(GoogleAPITool.class, "getLoginURL", "Login URL = " + url);
		return url;
	}

	/**
	 * Get Google token information from code
	 * @param client_id client ID (generated on Google)
	 * @param client_secret client secret (generated on Google)
	 * @param redirect_uri redirect URI
	 * @param code as received on redirect URI
	 * @return token information or empty JSON object on error
	 */
	public static JSONObject getToken(String client_id, String client_secret, String redirect_uri, String code) {
		try {
			Map<String,Object> p = new HashMap<>();
			p.put("code", code);
			p.put("client_id", client_id);
			p.put("client_secret", client_secret);
			p.put("redirect_uri", redirect_uri);
			p.put("grant_type", "authorization_code");
			String tokenURL = "https://www.googleapis.com/oauth2/v4/token";
			AppLog.debug(GoogleAPITool.class, "getToken", "Token URL = " + tokenURL);
			// The parameters are sent as a form post to the token endpoint; the response is
			// expected to be a JSON object.
			String res = Tool.readUrl(tokenURL, null, null, p, null);
			AppLog.debug(GoogleAPITool.class, "getToken", "Token response received");
			JSONObject r = new JSONObject(res);
			// Get further information if provided
			String id_token = r.optString("id_token", "");
			if (!Tool.isEmpty(id_token)) {
				String tokenInfoURL = "https://www.googleapis.com/oauth2/v3/tokeninfo";
				AppLog.debug(GoogleAPITool.class, "getToken", "Token info URL = " + tokenInfoURL);
				res = Tool.readUrl(tokenInfoURL  + "?id_token=" + id_token);
				// An empty token info response aborts the whole call, so the caller gets an empty
				// object even though the token exchange itself succeeded.
				if (Tool.isEmpty(res)) throw new Exception("Empty response from token info URL");
				AppLog.debug(GoogleAPITool.class, "getToken", "Token info response = " + res);
				JSONObject ri = new JSONObject(res);
				// Token info fields are copied under the platform's own names: given_name becomes
				// firstname, family_name becomes lastname, and email and picture keep their names.
				if (ri.has("email")) r.put("email", ri.getString("email"));
				// Next two fields map to user first and last name
				if(ri.has("given_name")) r.put("firstname", ri.getString("given_name")); 
				if(ri.has("family_name")) r.put("lastname", ri.getString("family_name")); 
				if (ri.has("picture")) r.put("picture", ri.getString("picture"));
			}
			// Checked after the token info step, so a response without access_token is rejected
			// even when an id_token was present and decoded.
			if (Tool.isEmpty(r.optString("access_token", ""))) throw new Exception("Empty access_token");
			return r;
		} catch (Exception e) {
			AppLog.warning(GoogleAPITool.class, "getToken", "Unable to get token for code = " + code, e, null);
			// Every failure ends here, so callers must test for an empty object rather than catch
			// an exception.
			return new JSONObject();
		}
	}

	/**
	 * Get Google token user data
	 * @param token token as returned by getToken()
	 * @return user data as returned by Google or null on error
	 */
	public static JSONObject getUserData(String token) {
		try {
			String url = "https://www.googleapis.com/oauth2/v3/userinfo";
			AppLog.debug(GoogleAPITool.class, "getUserData", "User data URL = " + url);
			// The access token is sent as a Bearer authorization header, not as a URL parameter.
			String res = Tool.readUrl(url, null, null, null, new String[] { "Authorization: Bearer " + token });
			AppLog.debug(GoogleAPITool.class, "getUserData", "User data response = " + res);
			return new JSONObject(res);
		} catch (Exception e) {
			AppLog.warning(GoogleAPITool.class, "getUserData", "Unable to get user data for token", e, null);
			// Unlike getToken and refreshToken, failure gives null here, not an empty object.
			return null;
		}
	}

	/**
	 * Refresh Google token
	 * @param clientId client ID (generated on Google)
	 * @param clientSecret client secret (generated on Google)
	 * @param refreshToken refresh token
	 * @return refreshed token information or empty JSON object on error
	 */
	public static JSONObject refreshToken(String clientId, String clientSecret, String refreshToken) {
		try {
			Map<String,Object> p = new HashMap<>();
			p.put("client_id", clientId);
			p.put("client_secret", clientSecret);
			p.put("refresh_token", refreshToken);
			p.put("grant_type", "refresh_token");
			String refreshTokenURL = "https://www.googleapis.com/oauth2/v4/token";
			AppLog.debug(GoogleAPITool.class, "refreshToken", "Refresh token URL = " + refreshTokenURL);
			String res = Tool.readUrl(refreshTokenURL, null, null, p, null);
			AppLog.debug(GoogleAPITool.class, "refreshToken", "Refresh token response received");
			JSONObject r = new JSONObject(res);
			// A response without access_token counts as a failure and yields an empty object.
			if (Tool.isEmpty(r.optString("access_token", ""))) throw new Exception("Empty access_token");
			return r;
		} catch (Exception e) {
			AppLog.warning(GoogleAPITool.class, "refreshToken", "Unable to get refrehs token for refresh_token", e, null);
			// As with getToken, every failure gives an empty object rather than an exception.
			return new JSONObject();
		}
	}

	/**
	 * Revoke Google token (not implemented, nothing is revoked)
	 * @param token token
	 * @return always true
	 */
	public static boolean revokeToken(String token) { return true; }


	// Font

	/**
	 * Get Google font name
	 * @param g (administrator) grant or null for system admin grant
	 * @return Google font or null
	 */
	public static String getFontName(Grant g) {
		// The parameter defaults to "none" when unset; the value is trimmed before comparison, so
		// " none " also means no font.
		String font = (g == null ? Grant.getSystemAdmin() : g).getParameter("GOOGLE_FONT", "none").trim();
		// "none" is turned into null so callers can test for a missing font with a null check.
		return "none".equals(font) ? null : font;
	}

	/**
	 * Get Google font URL to be used in a stylesheet or <link> element
	 * @param font Google font name
	 * @return Google font URL to be used
	 */
	public static String getFontURL(String font) {
		// The font name is URL-encoded because it can contain spaces.
		return "https://fonts.googleapis.com/css?family=" + HTTPTool.encode(font);
	}

	/**
	 * Get Google font CSS to be included in a style element
	 * @param font Google font name
	 * @return Google font CSS to be used
	 */
	public static String getFontCSS(String font) {
		// The font name is quoted so multi-word names work; the generic families follow as
		// fallbacks when the font cannot be loaded.
		return "html, body, input, button, textarea, select, pre { font-family: \"" + font + "\", Helvetica, Arial, sans-serif; }";
	}


	// Translation

	/**
	 * Translate a text
	 * @param g (administrator) grant
	 * @param text text
	 * @param source source language
	 * @param target target language
	 * @return translations
	 * @throws Exception
	 */
	public static String[] translate(Grant g, String text, String source, String target) throws Exception {
		String url = "https://translation.googleapis.com/language/translate/v2";
		HashMap<String,String> params = new HashMap<>();
		params.put("q", text);
		params.put("source", source);
		params.put("target", target);
		params.put("format", "text");
		// A null grant falls back to the system admin grant, as getAPIKey does.
		params.put("key", getAPIKey(g));
		JSONObject res = new JSONObject(Tool.readUrl(url, params));
		AppLog.log("DCORESV001", GoogleAPITool.class, "translate", "Translation response = " + res, g);
		if (res.has("error")) {
			JSONObject err = res.getJSONObject("error");
			// Google error payloads become an exception text such as "Code: 403, Message: ..."; a
			// missing code shows as 0.
			throw new Exception("Code: " + err.optInt("code", 0) + ", Message: " + err.optString("message", "No message"));
		} else if (res.has("data")) {
			JSONArray ts = res.getJSONObject("data").getJSONArray("translations");
			// One entry is returned per translation in the response, in response order.
			String t[] = new String[ts.length()];
			for (int i = 0; i < ts.length(); i++)
				t[i] = ts.getJSONObject(i).getString("translatedText");
			return t;
		} else {
			// A response with neither error nor data is treated as a failure as well.
			throw new Exception("No data");
		}
	}

	// Common

	/**
	 * Get the current user Google auth access token
	 * @param g grant (object)
	 * @return Google auth access token
	 * @throws IOException
	 */
	public static String getToken(Grant g) throws IOException {
		// g must not be null; a grant without session info is reported as an IOException instead.
		SessionInfo info = g.getSessionInfo();
		if (info == null) throw new IOException("No session info");
		String provider = info.getProvider();
		// Only sessions opened through the "google" provider qualify; a session from provider
		// "github" fails with "Session auth provider (github) is not google".
		if (!"google".equals(provider)) throw new IOException("Session auth provider " + (Tool.isEmpty(provider) ? "" : ("(" + provider + ") ")) + "is not " + "google");
		// The token may be empty here; getCredential(Grant) is the caller that rejects an empty
		// one.
		return info.getToken();
	}

	/**
	 * Get a Google credential from the current user Google auth access token
	 * @param g grant
	 * @return Google credential
	 * @throws IOException
	 */
	public static Credential getCredential(Grant g) throws IOException {
		// Every Grant-based service getter below goes through this check, so they all require a
		// Google-authenticated session.
		String token = getToken(g);
		if (Tool.isEmpty(token)) throw new IOException("Empty session google auth token");
		return getCredential(token);
	}

	/**
	 * Get a Google credential from a Google auth access token
	 * @param accessToken Google auth access token
	 * @return Google credential
	 */
	public static Credential getCredential(String accessToken) {
		// Only the access token is set, so this credential cannot renew itself and calls fail once
		// that token expires.
		return new GoogleCredential().setAccessToken(accessToken);
	}

	// Plus

	/**
	 * Get a Google Plus service from a credential
	 * @param credential Google credential
	 * @return Google Plus service
	 */
	public static Plus getPlusService(Credential credential) {
		// Each call builds a new service object; the shared transport and JSON factory are reused
		// across all services.
		return new Plus.Builder(HTTP_TRANSPORT, JSON_FACTORY, credential).setApplicationName(Globals.getPlatformName()).build();
	}

	/**
	 * Get a Google Plus service from a grant
	 * @param g grant
	 * @return Google Plus service
	 * @throws IOException
	 */
	public static Plus getPlusService(Grant g) throws IOException {
		return getPlusService(getCredential(g));
	}

	/**
	 * Get a Google user profile
	 * @param plus Google Plus service
	 * @param userId Google user ID
	 * @return Google user profile
	 * @throws IOException
	 */
	public static Person plusGetPerson(Plus plus, String userId) throws IOException {
		return plus.people().get(userId).execute();
	}

	/**
	 * Get current Google user profile
	 * @param plus Google Plus service
	 * @return Google user profile
	 * @throws IOException
	 */
	public static Person plusGetMe(Plus plus) throws IOException {
		return plus.people().get("me").execute();
	}

	/**
	 * Search Google user profiles
	 * @param plus Google Plus service
	 * @param query query
	 * @param maxResults max results
	 * @return matching Google user profiles
	 * @throws IOException
	 */
	public static List<Person> plusSearchPersons(Plus plus, String query, long maxResults) throws IOException {
		// maxResults caps the number of items returned by this single request.
		return plus.people().search(query).setMaxResults(maxResults).execute().getItems();
	}

	/**
	 * Get a public social activity
	 * @param plus Google Plus service
	 * @param activityId activity ID
	 * @return social activity
	 * @throws IOException
	 */
	public static Activity plusGetActivity(Plus plus, String activityId) throws IOException {
		return plus.activities().get(activityId).execute();
	}

	/**
	 * Get a Google user public social activities
	 * @param plus Google Plus service
	 * @param userId Google user ID
	 * @return social activities
	 * @throws IOException
	 */
	public static List<Activity> plusGetPublicActivities(Plus plus, String userId) throws IOException {
		// Only the "public" collection of the user's activities is listed.
		return plus.activities().list(userId, "public").execute().getItems();
	}

	/**
	 * Search public social activities
	 * @param plus Google Plus service
	 * @param query query
	 * @param maxResults max results
	 * @return matching social activities
	 * @throws IOException
	 */
	public static List<Activity> plusSearchActivities(Plus plus, String query, long maxResults) throws IOException {
		return plus.activities().search(query).setMaxResults(maxResults).execute().getItems();
	}


	// Translate

	/**
	 * Get a Google Translate service from an API key
	 * @param apiKey Google API key
	 * @return Google Translate service
	 */
	public static Translate getTranslateService(String apiKey) {
		// The Translate service authenticates with the API key, so no credential is passed; an
		// empty key falls back to the system admin key.
		return new Translate.Builder(HTTP_TRANSPORT, JSON_FACTORY, null).setApplicationName(Globals.getPlatformName()).setTranslateRequestInitializer(new TranslateRequestInitializer(Tool.isEmpty(apiKey) ? GoogleAPITool.getAPIKey(null) : apiKey)).build();
	}

	/**
	 * Get a Google Translate service from a grant
	 * @param g grant
	 * @return Google Translate service
	 */
	public static Translate getTranslateService(Grant g) {
		return getTranslateService(GoogleAPITool.getAPIKey(g));
	}

	/**
	 * Translate text
	 * @param service Google Translate service
	 * @param text text
	 * @param source source language
	 * @param target target language
	 * @return translated text
	 * @throws IOException
	 */
	public static String translate(Translate service, String text, String source, String target) throws IOException {
		// Only one text is sent, so only the first translation is read.
		return service.translations()
			.list(Arrays.asList(text), target)
			.setSource(source)
			.execute()
			.getTranslations()
			.get(0)
			.getTranslatedText();
	}


	// Calendar

	/**
	 * Get a Google Calendar service from a credential
	 * @param credential Google credential
	 * @return Google Calendar service
	 */
	public static Calendar getCalendarService(Credential credential) {
		return new Calendar.Builder(HTTP_TRANSPORT, JSON_FACTORY, credential).setApplicationName(Globals.getPlatformName()).build();
	}

	/**
	 * Get a Google Calendar service from a grant
	 * @param g grant
	 * @return Google Calendar service
	 * @throws IOException
	 */
	public static Calendar getCalendarService(Grant g) throws IOException {
		return getCalendarService(getCredential(g));
	}

	// GMail

	/**
	 * Get a Google GMail service from a credential
	 * @param credential Google credential
	 * @return Google GMail service
	 */
	public static Gmail getGmailService(Credential credential) {
		return new Gmail.Builder(HTTP_TRANSPORT, JSON_FACTORY, credential).setApplicationName(Globals.getPlatformName()).build();
	}

	/**
	 * Get a Google GMail service from a grant
	 * @param g grant
	 * @return Google GMail service
	 * @throws Exception
	 */
	public static Gmail getGmailService(Grant g) throws Exception {
		return getGmailService(getCredential(g));
	}


	// Drive

	/**
	 * Get a Google Drive service from a credential
	 * @param credential Google credential
	 * @return Google Drive service
	 */
	public static Drive getDriveService(Credential credential) {
		return new Drive.Builder(HTTP_TRANSPORT, JSON_FACTORY, credential).setApplicationName(Globals.getPlatformName()).build();
	}

	/**
	 * Get a Google Drive service from a grant
	 * @param g grant
	 * @return Google Drive service
	 * @throws IOException
	 */
	public static Drive getDriveService(Grant g) throws IOException {
		return getDriveService(getCredential(g));
	}

	/** URL of the Google Drive reference */
	public static final String DRIVE_REFERENCE_URL = "https://developers.google.com/drive/v3/reference";
	/** Default fields for Drive file list operation */
	public static final String DRIVE_FILES_FIELDS = "files/id, files/name, files/description, files/mimeType, files/webContentLink, files/webViewLink, files/thumbnailLink";

	/**
	 * Get Google Drive about info
	 * @param drive Google Drive service
	 * @param fields fields (e.g. "storageQuota") - null for default
	 * @return about info
	 * @throws IOException
	 */
	public static About driveAbout(Drive drive, String fields) throws IOException {
		// An empty or null fields value falls back to "storageQuota", which driveStorageQuota
		// relies on by passing null.
		return drive.about().get().setFields(Tool.isEmpty(fields) ? "storageQuota" : fields).execute();
	}

	/**
	 * Get Google Drive storage quota
	 * @param drive Google Drive service
	 * @return storage quota
	 * @throws IOException
	 */
	public static About.StorageQuota driveStorageQuota(Drive drive) throws IOException {
		return driveAbout(drive, null).getStorageQuota();
	}

	/**
	 * List Google Drive files
	 * @param drive Google Drive service
	 * @param query file query (e.g. "name contains 'foo'") - null for all files (see
	 *        https://developers.google.com/drive/v3/web/search-parameters for conditions)
	 * @param fields file fields to retrieve or null for default (see {@link com.google.api.services.drive.model.File} fields)
	 * @return files
	 * @throws IOException
	 */
	public static List<File> driveList(Drive drive, String query, String fields) throws IOException {
		// Only a null fields value selects DRIVE_FILES_FIELDS; an empty string is passed through
		// as is. A null query lists files without a filter.
		return drive.files().list().setFields(fields == null ? DRIVE_FILES_FIELDS : fields).setQ(query).execute().getFiles();
	}

	/**
	 * Get a Google Drive file
	 * @param drive Google Drive service
	 * @param fileId file ID
	 * @param fields file fields to retrieve or null for default (see {@link com.google.api.services.drive.model.File} fields)
	 * @return file
	 * @throws IOException
	 */
	public static File driveGet(Drive drive, String fileId, String fields) throws IOException {
		// Same fields rule as driveList: null selects DRIVE_FILES_FIELDS.
		return drive.files().get(fileId).setFields(fields == null ? DRIVE_FILES_FIELDS : fields).execute();
	}

	/**
	 * Create a Google Drive file
	 * @param drive Google Drive service
	 * @param name file name
	 * @param mime file mime type
	 * @param data file content
	 * @return created file
	 * @throws IOException
	 */
	public static File driveCreate(Drive drive, String name, String mime, byte[] data) throws IOException {
		// The random 20-character prefix keeps two uploads with the same name apart, and getName()
		// drops any directory part, so "a/b.txt" becomes "<random>b.txt" directly under
		// SYSTEM_TMP_DIR.
		java.io.File file = new java.io.File(Globals.SYSTEM_TMP_DIR + '/' + Tool.randomString(20, true) + new java.io.File(name).getName());
		try {
			FileTool.writeFile(file, data);
			FileContent c = new FileContent(mime, file);
			// Only the id field is requested, so the returned File carries the new file ID and
			// nothing else.
			return drive.files().create(new File().setName(name), c).setFields("id").execute();
		} finally {
			file.delete();
		}
	}

	/**
	 * Delete a Google Drive file
	 * @param drive Google Drive service
	 * @param fileId file ID
	 * @throws IOException
	 */
	public static void driveUpdate(Drive drive, String fileId) throws IOException {
		// This deletes the file on Drive; nothing is updated despite the method name.
		drive.files().delete(fileId).execute();
	}

	// Sheets

	/**
	 * Get a Google Sheet service from a credential
	 * @param credential Google credential
	 * @return Google Sheet service
	 */
	public static Sheets getSheetsService(Credential credential) {
		return new Sheets.Builder(HTTP_TRANSPORT, JSON_FACTORY, credential).setApplicationName(Globals.getPlatformName()).build();
	}

	/**
	 * Get a Google Sheet service from a grant
	 * @param g grant
	 * @return Google Sheet service
	 * @throws Exception
	 */
	public static Sheets getSheetsService(Grant g) throws Exception {
		return getSheetsService(getCredential(g));
	}


	// YouTube

	/**
	 * Get a Google YouTube service from a credential
	 * @param credential Google credential
	 * @return Google YouTube service
	 */
	public static YouTube getYouTubeService(Credential credential) {
		return new YouTube.Builder(HTTP_TRANSPORT, JSON_FACTORY, credential).setApplicationName(Globals.getPlatformName()).build();
	}

	/**
	 * Get a Google YouTube service from a grant
	 * @param g grant
	 * @return Google YouTube service
	 * @throws IOException
	 */
	public static YouTube getYouTubeService(Grant g) throws IOException {
		return getYouTubeService(getCredential(g));
	}
}
