package com.lanvono.util.tools;

import com.lanvono.util.AppLog;
import com.lanvono.util.Grant;
import com.lanvono.util.ListOfValuesData;
import com.lanvono.util.ObjectField;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SalesForce REST API tool
 */
public class SalesForceAPITool
{
	/**
	 * OAuth password-grant endpoint used by the constructor when no stored access token exists.
	 */
	public static final String LOGIN_URL = "https://login.salesforce.com/services/oauth2/token";

	// Paths, $1 being replaced by the object name
	public static final String DATA_PATH = "/services/data/v20.0/sobjects/$1/";
	public static final String METADATA_PATH = "/services/data/v20.0/sobjects/$1/describe/";
	public static final String SOQL_PATH = "/services/data/v20.0/query/?q=";

	// Encoding
	private static final String ENCODING = "UTF-8";

	// Parameters
	private Grant grant = null;
	/**
	 * Filled in by the constructor with instance_url and access_token, plus encoding and
	 * http_timeout when the credentials parameter has them.
	 */
	private JSONObject config = null;

	/**
	 * Constructor using stringified JSON configuration
	 * @param grant Current grant (used to trace API calls)
	 * @param credentials Stringified JSON configuration including credentials parameter name
	 */
	public SalesForceAPITool(Grant grant, String credentials) throws Exception
	{
		this(grant, new JSONObject(credentials));
	}

	/**
	 * Constructor using JSON configuration
	 * @param grant Current grant (used to trace API calls)
	 * @param config Configuration including credentials parameter name (the parameter should contain at least client ID, client secret, username and password)
	 */
	public SalesForceAPITool(Grant grant, JSONObject config) throws Exception
	{
		this.grant = grant;
		this.config = config;
		
		// Credentials parameter
		String cp = config.getString("credentials");
		// A missing credentials parameter yields an empty object, so a login is attempted with
		// empty credentials.
		JSONObject cr = grant.getJSONObjectParameter(cp, new JSONObject());
		
		// Transfer config of other parameters to config
		if(cr.has("encoding")) config.put("encoding", cr.getString("encoding"));
		if(cr.has("http_timeout")) config.put("http_timeout", cr.get("http_timeout"));
		
		// A token stored in the parameter is reused as is; a login happens only when it is absent,
		// and nothing here renews it.
		if(!cr.has("access_token")) {
			// Get credentials
			String client_id     = cr.optString("client_id");
			String client_secret = cr.optString("client_secret");
			String username      = cr.optString("username");
			String password      = cr.optString("password");

			// Log in
			HttpURLConnection cnx = HTTPTool.initConnectionSSL(
				LOGIN_URL,
				"POST",
				"application/x-www-form-urlencoded",
				null, null, null,
				false,
				config.optInt("http_timeout", 30000)
			);
			// Form body with each credential URL-encoded. Element 0 of the call result is taken as
			// the response body.
			String r = HTTPTool.call(
				cnx, 
				"grant_type=password&client_id=" + HTTPTool.encode(client_id) + "&client_secret=" + HTTPTool.encode(client_secret) +
				"&username=" + HTTPTool.encode(username) + "&password=" + HTTPTool.encode(password),
				config.optString("encoding", ENCODING)
			)[0];
			cnx.disconnect();
			
			AppLog.log("DCORESV001", getClass(), "constructor", "SalesForce login response received", grant);

			// Get instance URL and access token
			JSONObject d = new JSONObject(r);

			String instance_url = d.getString("instance_url");
			AppLog.log("DCORESV001", getClass(), "constructor", "SalesForce instance URL: " + instance_url, grant);
			// Stored both in the parameter, which is saved below so later instances skip the
			// login, and in this instance's config.
			cr.put("instance_url", instance_url);
			config.put("instance_url", instance_url);

			String access_token = d.getString("access_token");
			AppLog.log("DCORESV001", getClass(), "constructor", "SalesForce access token obtained", grant);
			cr.put("access_token", access_token);
			config.put("access_token", access_token);

			// Update parameter
			grant.setParameter(cp, cr.toString());
		} else {
			// A stored token requires a stored instance_url too, or getString throws.
			config.put("instance_url", cr.getString("instance_url"));
			config.put("access_token", cr.getString("access_token"));
		}
	}
	
	public JSONObject getConfig()
	{
		return config;
	}

	/**
	 * Get an object metadata
	 * @param name Name of the object to fetch metadata for
	 * @return Metadata in JSON format
	 */
	public JSONObject metadata(String name) throws Exception
	{
		// The name is a regex replacement string, so a "$" or "\" in it would be read as a group
		// reference or escape.
		String url = config.getString("instance_url") + METADATA_PATH.replaceAll("\\$1", name);
		AppLog.log("DCORESV001", getClass(), "metadata", "Salesforce metadata URL for object " + name + ": " + url, grant);
		HttpURLConnection c = HTTPTool.initConnectionSSL(
			url,
			"GET",
			null, null, null, null,
			false,
			config.optInt("http_timeout", 30000)
		);
		c.setRequestProperty("Authorization", "Bearer " + config.getString("access_token"));
		String r = HTTPTool.call(c, null, config.optString("encoding", ENCODING))[0];
		c.disconnect();
		AppLog.log("DCORESV001", getClass(), "metadata", "SalesForce metadata response for object " + name + ": " + r, grant);
		return new JSONObject(r);
	}

	/**
	 * Get an object name from metadata
	 * @param md Object metadata
	 * @return Object name
	 */
	public static String getObjectName(JSONObject md)
	{
		return md.getString("name");
	}

	/**
	 * Get a field name from field metadata
	 * @param fmd Field metadata
	 * @return Field name
	 */
	public static String getFieldName(JSONObject fmd)
	{
		return fmd.getString("name");
	}

	/**
	 * Get a field label from field metadata
	 * @param fmd Field metadata
	 * @return Field label (defaults to name if none)
	 */
	public static String getFieldLabel(JSONObject fmd)
	{
		// Falls back to the name when the metadata has no label.
		return fmd.optString("label", fmd.getString("name"));
	}

	/**
	 * Get a field help from field metadata
	 * @param fmd Field metadata
	 * @return Field help (or null if none)
	 */
	public static String getFieldHelp(JSONObject fmd)
	{
		// Null rather than empty when there is no help text.
		return fmd.optString("inlineHelpText", null);
	}

	/**
	 * Get a field type from field metadata
	 * @param fmd Field metadata
	 * @return Field type
	 */
	public static int getFieldType(JSONObject fmd)
	{
		// Maps metadata types to numeric field type codes; unknown types get TYPE_STRING.
		String t = fmd.getString("type");
		if("boolean".equals(t))
			return ObjectField.TYPE_BOOLEAN;
		if("int".equals(t))
			return ObjectField.TYPE_INT;
		if("double".equals(t) || "currency".equals(t))
			return ObjectField.TYPE_FLOAT;
		if("date".equals(t))
			return ObjectField.TYPE_DATE;
		if("datetime".equals(t))
			return ObjectField.TYPE_DATETIME;
		if("textarea".equals(t))
			return ObjectField.TYPE_LONG_STRING;
		// A picklist maps to TYPE_ENUM only with a non-empty picklistValues array; otherwise it falls
		// through to TYPE_STRING.
		if("picklist".equals(t) && fmd.has("picklistValues") && !fmd.isNull("picklistValues") && fmd.getJSONArray("picklistValues").length()>0)
			return ObjectField.TYPE_ENUM;
		if("reference".equals(t))
			return ObjectField.TYPE_ID;
		return ObjectField.TYPE_STRING;
	}

	/**
	 * Get a field size from field metadata
	 * @param fmd Field metadata
	 * @param type Field type
	 * @return Field size
	 */
	public static int getFieldSize(JSONObject fmd, int type)
	{
		// A negative type means it is derived from the metadata, as in the other getters below.
		if(type<0) type = getFieldType(fmd);
		if(type==ObjectField.TYPE_BOOLEAN)
			return 1;
		if(type==ObjectField.TYPE_INT)
			return 10;
		if(type==ObjectField.TYPE_FLOAT)
			return 10;
		if(type==ObjectField.TYPE_DATE)
			return 10;
		if(type==ObjectField.TYPE_DATETIME)
			return 19;
		if(type==ObjectField.TYPE_ID)
			return 11;
		// Types without a fixed size read "length", which throws if that key is absent.
		return fmd.getInt("length");
	}

	/**
	 * Get a field default value from field metadata
	 * @param fmd Field metadata
	 * @return Field default value (eventually <i>null</i> if none)
	 */
	public static String getFieldDefault(JSONObject fmd)
	{
		return fmd.optString("defaultValue", null);
	}

	/**
	 * Get a field rendering from field metadata
	 * @param fmd Field metadata
	 * @param type Field type
	 * @return Field rendering (always empty)
	 */
	public static String getFieldRendering(JSONObject fmd, int type)
	{
		if(type<0) type = getFieldType(fmd);
		return "";
	}

	/**
	 * Get a field referenced object name from field metadata
	 * @param fmd Field metadata
	 * @return Referenced object name (eventually <i>null</i> if none)
	 */
	public static String getFieldReferencedObjectName(JSONObject fmd)
	{
		JSONArray refsTo = fmd.optJSONArray("referenceTo");
		// Only the first referenced object is returned.
		return refsTo!=null && refsTo.length()>0 ? refsTo.getString(0) : null;
	}

	/**
	 * Get a field list of values from field metadata
	 * @param fmd Field metadata
	 * @return List of values (values are not populated)
	 */
	public static ListOfValuesData getFieldListOfValues(JSONObject fmd)
	{
		ListOfValuesData lov = new ListOfValuesData();
		// Throws if the metadata has no picklistValues array.
		JSONArray vs = fmd.getJSONArray("picklistValues");
		for(int k=0; k<vs.length(); k++) {
		}
		return lov;
	}

	/**
	 * Get a field search type from field metadata
	 * @param fmd Field metadata
	 * @param type Field type
	 * @return Search type
	 */
	public static int getFieldSearch(JSONObject fmd, int type)
	{
		if(type<0) type = getFieldType(fmd);
		return type==ObjectField.TYPE_ENUM ?
			ObjectField.SEARCH_MULTI_CHECK : type==ObjectField.TYPE_LONG_STRING ?
				ObjectField.SEARCH_NONE : type==ObjectField.TYPE_DATE || type==ObjectField.TYPE_DATETIME ?
					ObjectField.SEARCH_PERIOD : ObjectField.SEARCH_MONO;
	}

	/**
	 * Get a field search required flag from field metadata
	 * @param fmd Field metadata
	 * @param type Field type
	 * @param search Search type
	 * @return Search required flag
	 */
	public static int getFieldSearchReq(JSONObject fmd, int type, int search)
	{
		if(type<0) type = getFieldType(fmd);
		if(search<0) search = getFieldSearch(fmd, type);
		// SEARCHREQ_NOT when the search type is SEARCH_NONE or the field is required, otherwise SEARCHREQ_EXT.
		return search==ObjectField.SEARCH_NONE || isRequired(fmd, type) ?
				ObjectField.SEARCHREQ_NOT : ObjectField.SEARCHREQ_EXT;
	}

	/**
	 * Is field required from field metadata
	 * @param fmd Field metadata
	 * @param type Field type
	 * @return Required flag
	 */
	public static boolean isRequired(JSONObject fmd, int type)
	{
		if(type<0) type = getFieldType(fmd);
		// Required when not nillable or when unique. Both keys must exist or getBoolean throws.
		return !fmd.getBoolean("nillable") || fmd.getBoolean("unique");
	}

	/**
	 * Search for records using a SOQL query
	 * @param query SOQL query
	 * @return JSON result object
	 */
	public JSONObject search(String query) throws Exception
	{
		// The query is always encoded with UTF-8, while the response is decoded with the
		// configured encoding.
		String url = config.getString("instance_url") + SOQL_PATH + HTTPTool.encode(query, ENCODING);
		AppLog.log("DCORESV001", getClass(), "search", "SalesForce search URL: " + url, grant);
		HttpURLConnection c = HTTPTool.initConnectionSSL(
			url,
			"GET",
			null, null, null, null,
			false,
			config.optInt("http_timeout", 30000)
		);
		c.setRequestProperty("Authorization", "Bearer " + config.getString("access_token"));
		String r = HTTPTool.call(c, null, config.optString("encoding", ENCODING))[0];
		c.disconnect();
		AppLog.log("DCORESV001", getClass(), "search", "SalesForce search response for query: " + query + ": " + r, grant);
		return new JSONObject(r);
	}

	/**
	 * Select a record
	 * @param name Object name
	 * @param rowId Row ID
	 * @return JSON result object
	 */
	public JSONObject select(String name, String rowId) throws Exception
	{
		// The row ID is URL-encoded, but the object name is inserted as is.
		String url = config.getString("instance_url") + DATA_PATH.replaceAll("\\$1", name) + HTTPTool.encode(rowId, ENCODING);
		AppLog.log("DCORESV001", getClass(), "select", "SalesForce select URL for object " + name + ": " + url, grant);
		HttpURLConnection c = HTTPTool.initConnectionSSL(
			url,
			"GET",
			null, null, null, null,
			false,
			config.optInt("http_timeout", 30000)
		);
		c.setRequestProperty("Authorization", "Bearer " + config.getString("access_token"));
		String r = HTTPTool.call(c, null, config.optString("encoding", ENCODING))[0];
		c.disconnect();
		AppLog.log("DCORESV001", getClass(), "select", "SalesForce select response for object " + name + ": " + r, grant);
		return new JSONObject(r);
	}
}
