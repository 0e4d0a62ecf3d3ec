/*
 * Provides an object service whose records live on a remote platform and are reached through JSON
 * over HTTP. connect reads this object's config from a session parameter, or the default search
 * spec, and merges in the URL, encoding and timeout from a credentials parameter. It logs in when
 * no access token is stored, then caches the completed config back in the session. getMetadata
 * builds fields and field areas from the remote metadata on first load and refreshes per-field
 * settings on later init calls. The count, select, document, save, delete and action methods call
 * the object URL with the bearer token and cookie; after an exception they reconnect once, retry
 * themselves, then clear the _retrying flag.
 */
package com.lanvono.util;

import com.lanvono.util.exceptions.GrantException;
import com.lanvono.util.exceptions.HTTPException;
import com.lanvono.util.tools.Base64Tool;
import com.lanvono.util.tools.HTTPTool;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Specialized remote object service for Lanvono&reg; platform.
 * This JSON over HTTP based implementation is dedicated to connection with other Lanvono&reg; platforms.
 * <br>Required object service configuration:
<pre>{
  "name": "&lt;Remote module/object name&gt;",
  "credentials": "&lt;Remote credentials system parameter name&gt;"
}</pre>
 * <br>The remote credentials are provided in a system parameter to let administrator change it easily.
 * The remote credentials JSON should be like this one:
<pre>{
  "url": "&lt;Remote platform public URL&gt;",
  "encoding": "UTF-8",
  "username": "&lt;Remote login&gt;",
  "password": "&lt;Remote password&gt;"
}</pre>
 * <br>Security note: don't use the login/password with full privileges
 */
public class ObjectServiceLanvono extends ObjectService {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Appended to the credentials URL to form the login endpoint used by connect.
	 */
	private static final String LOGIN_PATH = "/api/login";
	/**
	 * $1 and $2 are replaced by url() with the remote object name and the action, and the result
	 * follows the configured base URL.
	 */
	private static final String OBJECT_PATH = "/api/json/obj/?object=$1&action=$2";
	
	/**
	 * Get URL
	 * @param action Action
	 * @return URL
	 * @throws Exception Error
	 */
	protected String url(String action) throws Exception { return config.getString("url") + OBJECT_PATH.replaceFirst("\\$1",config.getString("name")).replaceFirst("\\$2",action); }

	/**
	 * Is error ?
	 * @param d Data
	 * @return is error ?
	 */
	protected boolean isError(JSONObject d) { String t = d!=null ? d.optString("type") : null; return t != null && "error".equals(t); }

	/**
	 * Get error message
	 * @param d Data
	 * @return message
	 */
	protected String getErrorMessage(JSONObject d) {
		// A null document yields a fixed message instead of an exception, so callers can pass the
		// result straight to the log.
		if (d == null) return "Empty data";
		JSONObject er = d.optJSONObject("response");
		// The message comes from the nested response object; a missing response or a missing
		// message falls back to fixed texts.
		return er != null ? er.optString("message", "No error message") : "No error response";
	}
	
	/**
	 * Connect
	 * @return connected or not
	 */
	protected boolean connect() {
		// Serializes connects that share the same grant object, since the config and credentials
		// parameters are read, changed and written back as a unit.
		synchronized (getGrant()) {
			try {
				// The cached config is kept in the session parameter named after the object with a
				// -CONFIG suffix; when it is empty the default search spec is parsed as JSON, and
				// failing that an empty object, which then fails the key check below.
				String cfg = getGrant().getParameter(getName()+"-CONFIG");
				if (Tool.isEmpty(cfg)) cfg = getDefaultSearchSpec();
				if (Tool.isEmpty(cfg)) cfg = "{}";
				// Computed before config is replaced: true only when reconnect has set _retrying
				// and an earlier connect had filled config, which forces a fresh login instead of
				// reusing a stored token.
				boolean relogin = _retrying && config != null;
				config = new JSONObject(cfg);
				// A missing key throws into the catch below, which clears the cached config and
				// returns false.
				if (!config.has("name") || !config.has("credentials")) throw new Exception("Invalid configuration for remote object "+getName());
				AppLog.log("ICORESV001", getClass(), "connect", "Connecting remote object "+getName()+" (remote name "+config.getString("name")+")", getGrant());

				String cn = config.getString("credentials");
				// Session copy of the credentials JSON, defaulting to an empty object, which then
				// fails the url check.
				String cp = getGrant().getParameter(cn, "{}");
				// The session copy loses the username and password once a token exists: a relogin
				// reads them from the system parameter again.
				if (relogin) cp = getGrant().getSystemParam(cn, cp);
				JSONObject cr = new JSONObject(cp);
				if (!cr.has("url")) throw new Exception("Invalid credentials in system parameter "+cn);

				// Only connection settings are copied into config; the login and password stay in
				// the credentials object. Encoding defaults to the platform encoding, and the
				// timeout is copied only when present, since every call defaults to 30000 ms.
				config.put("url", cr.getString("url"));
				config.put("encoding", cr.optString("encoding", Globals.getPlatformEncoding()));
				if (cr.has("http_timeout")) config.put("http_timeout", cr.get("http_timeout"));

				// Login happens when the credentials hold no access token yet or when a connected
				// object reconnects after a failed call; otherwise the stored token and cookie are
				// reused as they are.
				if (relogin || !cr.has("access_token")) {
					// Login
					HttpURLConnection c = HTTPTool.initConnection(cr.getString("url")+LOGIN_PATH, "POST", null, null, null, null, false, config.optInt("http_timeout", 30000));
					// Login and password are sent as a basic authorization string in the custom
					// header; when absent, the public login and default password are used.
					c.setRequestProperty("X-Lanvono-Authorization", HTTPTool.getBasicAuthString(cr.optString("username", Globals.getPublicLogin()), cr.optString("password", Globals.getDefaultPassword())));
					try {
						// The first returned entry is stored as the access token and the second as
						// the cookie.
						String[] r = HTTPTool.call(c, null, config.getString("encoding"));
						
						String token = r[0];
						AppLog.log("ICORESV001", getClass(), "connect", "Access token received", getGrant());
						cr.put("access_token", token);
						config.put("access_token", token);
						
						String cookie = r[1];
						AppLog.log("ICORESV001", getClass(), "connect", "Cookies received", getGrant());
						cr.put("cookie", cookie);
						config.put("cookie", cookie);
						
						// Once a token exists, the login and password are dropped before the
						// credentials are written back to the session under the same parameter
						// name.
						cr.remove("username");
						cr.remove("password");
						getGrant().setParameter(cn, cr.toString());
					} catch(HTTPException he) {
						// Unauthorized or forbidden answers become a GrantException; other HTTP
						// errors are rethrown unchanged, and both end in the outer catch.
						if (he.isUnauthorized() || he.isForbidden())
							throw new GrantException();
						else
							throw he;
					} finally {
						// Runs whether the login call succeeds or throws.
						c.disconnect();
					}
				} else {
					// Token reuse path: the stored credentials must also hold a cookie, otherwise
					// getString throws and the connect fails.
					config.put("access_token", cr.getString("access_token"));
					config.put("cookie", cr.getString("cookie"));
				}  
				
				// The completed config, including token and cookie, is saved so the next connect
				// starts from it instead of the default search spec.
				getGrant().setParameter(getName()+"-CONFIG", config.toString());

				return true;
			} catch(Exception e) {
				AppLog.log("ECORESV001", getClass(), "connect", "Unable to connect remote object "+getName(), e, getGrant());
				// On failure the cached config is dropped and config becomes null, so later
				// service calls throw on it and go through reconnect.
				getGrant().removeParameter(getName()+"-CONFIG");
				config = null;
				return false;
			}
		}
	}

	/**
	 * True while one retry is in progress: reconnect refuses a second attempt, and each service
	 * method resets it in a finally block after its retried call.
	 */
	private transient boolean _retrying = false;

	/**
	 * Returns true only on a first attempt whose connect succeeds; the flag then stays set until
	 * the caller's retry ends, which also makes connect force a relogin. When connect fails the
	 * flag is reset at once.
	 */
	private boolean reconnect() {
		if (_retrying) return false;
		_retrying = true;
		if (connect()) return true;
		_retrying = false;
		return false;
	}

	/**
	 * Re-encodes a query string piece by piece with the given encoding: in "a=1&b", the name a and
	 * value 1 are encoded separately around the '=' and b is encoded whole. Only the first '='
	 * splits a piece, so any later '=' is encoded as part of the value.
	 */
	private static String encodeParams(String params, String encoding) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (String p : params.split("&")) {
			int i = p.indexOf('=');
			sb.append(sb.length()==0?"":"&").append(i<0 ? HTTPTool.encode(p, encoding) : HTTPTool.encode(p.substring(0, i), encoding)+"="+HTTPTool.encode(p.substring(i+1), encoding));
		}
		return sb.toString();
	}

	@Override
	public void postLoad() {
		super.postLoad();
		// Context 0 fetches the base metadata; as _metadata is still null, this is the call that
		// creates the fields and areas.
		getMetadata(0, null); // Get base metadata
	}
	
	/**
	 * Last metadata response; while null, the next successful getMetadata builds fields and areas
	 * instead of only refreshing them.
	 */
	private transient JSONObject _metadata = null;

	/**
	 * Get metadata and prepare fields
	 * @param context Context code
	 * @param params Optional additional parameters on the form "name1=value1&name2=value2..." to send to remote object API
	 */
	protected void getMetadata(int context, String params) {
		AppLog.log("ICORESV001", getClass(), "getMetadata", "Get metadata for remote object "+getName()+" and context "+context, getGrant());
		
		String r = null;
		try {
			String encoding = config.getString("encoding");
			// The context code and the encoded optional parameters go in the query string of the
			// metadata action; a missing cookie is passed as an empty string through optString.
			HttpURLConnection c = HTTPTool.initConnection(url("metadata")+"&context="+context+(params!=null?"&"+encodeParams(params, encoding):""), "POST", null, config.optString("cookie"), null, null, false, config.optInt("http_timeout", 30000));
			c.setRequestProperty("X-Lanvono-Authorization", "Bearer "+config.getString("access_token"));
			try {
				r = HTTPTool.call(c, null, encoding)[0];
				
				if (Tool.isEmpty(r)) throw new Exception("Empty response");
			} catch(HTTPException he) {
				if (he.isUnauthorized() || he.isForbidden())
					throw new GrantException();
				else
					throw he;
			} finally {
				c.disconnect();
			}
		} catch(Exception e) {
			// Any exception, including one from a null config, triggers one reconnect and a retry,
			// with the flag reset even if the retry throws; if reconnect fails, nothing is
			// updated.
			if (reconnect()) try { getMetadata(context, params); } finally { _retrying = false; }
			return;
		}
		JSONObject d = new JSONObject(r);
		// An error document is logged and leaves the current fields and areas as they are.
		if (isError(d)) {
			AppLog.log("ECORESV001", getClass(), "getMetadata", getErrorMessage(d), null, getGrant());
			return;
		}
 		
		// Must be evaluated before _metadata is overwritten on the next line.
		boolean load = _metadata==null;
		_metadata = d.getJSONObject("response");
		getGrant().addAccessObject(getName());

		setHelp(_metadata.optString("help", null));
		if (load) setParameter("FORM_INLINED_MESSAGE", "no");
		JSONArray fields = _metadata.getJSONArray("fields");

		FieldArea[] fas = null;
		if (load) {
			JSONArray areas = _metadata.getJSONArray("areas");
			// One area per remote area plus area 0, which collects fields with no valid area; for
			// example, two remote areas give areas 0, 1 and 2, each named after the object and its
			// index.
			fas = new FieldArea[areas.length() + 1];
			for (int i = 0; i < fas.length; i++)
				fas[i] = new FieldArea(Integer.toString(i), getName()+"-"+i, getName()+"-"+i, i, true);
			for (int i = 0; i < areas.length(); i++) {
				JSONObject area = areas.getJSONObject(i);
				int k = area.getInt("area");
				// Remote areas whose index falls past the array are skipped.
				if (k >= fas.length) continue;
				String l = area.getString("label");
				fas[k].setTemplate(area.optString("template"));
				fas[k].setUITemplate(area.optString("uiTemplate"));
				if (k < fas.length) fas[k].setDisplay(l);
			}
		}

		for (int i = 0; i < fields.length(); i++) {
			JSONObject f = fields.getJSONObject(i);

			String n = f.getString("name").replaceAll("__", "."); // Remote names use double underscores instead of dots
			
			ObjectField of = null;
			int type = -1;
			if (load) {
				// For init context only
				type = f.getInt("type");
				of = new ObjectField(type);
				of.setSize(f.getInt("length"));
				if (type==ObjectField.TYPE_FLOAT || type==ObjectField.TYPE_BIGDECIMAL)
					of.setFloatPrecision(f.getInt("precision"));
		
				of.setFullInput(n);
				// Keeps only the last two dot segments as the input name: "a.b.c.d" gives "c.d",
				// while a name with fewer than two dots stays unchanged. The short name is the
				// part after the last remaining dot, here "d".
				String in = n.replaceFirst("^.*\\.(.*)\\.(.*)$", "$1.$2");
				of.setInput(in);
				String sn = in.replaceFirst("^.*\\.","");
				of.setName(sn);
				of.setColumn(""); // Not applicable
				String la = f.getString("label");
				of.setDisplay(la);
				of.setOrderInObject(f.optInt("order"));
				AppLog.log("ICORESV001", getClass(), "metadata", "Added remote Lanvono field "+n+"/"+in+"/"+sn+" of type "+type+" as "+la, getGrant());

				// Reference fields take their field and object names from the remote metadata;
				// local table and column names are left empty.
				boolean ref = f.getBoolean("ref");
				of.setRef(ref);
				if (ref) {
					String rf = f.getString("refField");
					of.setRefFieldName(rf);
					of.setRefFieldDBName(""); // N/A
					of.setRefFieldDisplay(rf);

					String ro = f.getString("refObject");
					of.setRefObjectName(ro);
					of.setRefTable(""); // N/A
					of.setRefObjectDisplay(ro);
					of.setRefRowId("row_id"); // N/A
				}
				
				if (type==ObjectField.TYPE_ENUM || type==ObjectField.TYPE_ENUM_MULTI) {
					ObjectFieldList l = new ObjectFieldList(of);
					// The list name is prefixed with the upper-cased object name, and the
					// code/value pairs are added in the order the remote sends them.
					l.setName(getName().toUpperCase()+"_"+f.getString("listOfValuesName"));
					JSONArray vs = f.getJSONArray("listOfValues");
					for (int k = 0; k < vs.length(); k++) {
						JSONObject v = vs.getJSONObject(k);
						l.putItem(v.getString("code"), v.getString("value"), true);
					}
					of.setList(l);
				}
			} else {
				// Refresh path: the field is looked up by the same converted name it was created
				// with on first load.
				of = getField(n);
				type = of.getType();
			}
			
			// Below fields may change
			String rnd = f.optString("rendering", null);
			if (rnd != null) {
				of.setRendering(rnd);
				of.setRenderingDefault(rnd);
			}
			
			of.setDefault(f.optString("defaultValue"));
			of.setHelp(f.optString("help"));
	
			of.setFunctId(f.getBoolean("key"));
			// Updatable is stored as 2 when the remote flag is true and 0 otherwise; each setting
			// here is also written to its default counterpart.
			int upd = f.getBoolean("updatable") ? 2 : 0;
			of.setUpdatable(upd);
			of.setUpdatableDefault(upd);
			
			boolean req = f.getBoolean("required");
			of.setRequired(req);
			of.setRequiredDefault(req);
			
			int vis = f.getInt("visible");
			of.setVisibility(vis);
			of.setVisibilityDefault(vis);
			int sch = f.getInt("searchable");
			of.setSearch(sch);
			of.setSearchDefault(sch);
			int scho = f.getInt("searchOrder");
			of.setOrder(scho);
			of.setOrderDefault(scho);
			boolean ext = f.getBoolean("extended");
			of.setMore(ext);
			// An extended field gets search-required value 3, any other field 0.
			int schr = ext ? 3 : 0;
			of.setSearchRequired(schr);
			of.setSearchRequiredDefault(schr);

			if (load) {
				int a = f.getInt("area");
				// Fields whose area is 0 or not below the area count go to area 0.
				fas[a>0 && a<fas.length ? a : 0].addField(of);
				getFields().add(of);
			}
		}
		
		if (load) {
			// The area list is replaced only on first load, after all fields have been attached to
			// their areas.
			getFieldAreas().clear();
			for (int i = 0; i < fas.length; i++) {
				getFieldAreas().add(fas[i]);
			}
			
			// Without remote templates, the layout shows area 1 alone.
			setTemplate(_metadata.optString("template", "[AREA:1]"));
			setUITemplate(_metadata.optString("uiTemplate", "<div class=\"area\" data-area=\"1\"></div>"));
			prepareTemplate();
		}
	}

	// ---- SEARCH CONTEXT ----

	private transient JSONArray _list = null;

	@Override
	public long countService() {
		// Filters are sent as name=value pairs with dots turned into double underscores; empty and
		// "%" filters are skipped. Date or datetime fields searched by period send their min and
		// max bounds as two pairs with the same name, min first.
		StringBuilder filters = new StringBuilder();
		for (ObjectField f: getFields()) {
			String name = f.getFullInput().replaceAll("\\.", "__"); // Remote names use double underscores instead of dots
			if((f.getType() == ObjectField.TYPE_DATE || f.getType() == ObjectField.TYPE_DATETIME) && f.getSearch() == ObjectField.SEARCH_PERIOD){
				
				String filtermin = f.getFilterDateMin();
				if (!Tool.isEmpty(filtermin) && !"%".equals(filtermin)) {
					filters.append((filters.length()==0?"":"&")+name+"="+HTTPTool.encode(filtermin));
				}
				String filtermax = f.getFilterDateMax();
				if (!Tool.isEmpty(filtermax) && !"%".equals(filtermax)) {
					filters.append((filters.length()==0?"":"&")+name+"="+HTTPTool.encode(filtermax));
				}
				
			} else {
				String filter = f.getFilter();
				if (!Tool.isEmpty(filter) && !"%".equals(filter)) {
					filters.append((filters.length()==0?"":"&")+name+"="+HTTPTool.encode(filter));
				}
			}
		}

		String r = null;
		try {
			// The page number goes in the query string and the filters in the POST body; the
			// response carries both the total count and the current page's list.
			HttpURLConnection c = HTTPTool.initConnection(url("search")+"&page="+getCurrentPage(), "POST", "application/x-www-form-urlencoded", config.optString("cookie"), null, null, false, config.optInt("http_timeout", 30000));
			c.setRequestProperty("X-Lanvono-Authorization", "Bearer "+config.getString("access_token"));
			try {
				r = HTTPTool.call(c, filters.toString(), config.getString("encoding"))[0];
			} catch(HTTPException he) {
				if (he.isUnauthorized() || he.isForbidden())
					throw new GrantException();
				else
					throw he;
			} finally {
				c.disconnect();
			}
		} catch(Exception e){
			// After a failed retry or a refused reconnect the count is 0.
			if(reconnect()) try { return countService(); } finally { _retrying = false; }
			return 0;
		}
		JSONObject d = new JSONObject(r);
		if (isError(d)) {
			AppLog.log("ECORESV001", getClass(), "countService", getErrorMessage(d), null, getGrant());
			return 0;
		}
		
		JSONObject res = d.getJSONObject("response");
		// The page's items are kept for searchService; the count returned is the remote total, not
		// the list length.
		_list = res.getJSONArray("list");
		return res.getInt("count");
	}
	
	/**
	 * Builds one value per field in getFields order, trying each item key as string, then int,
	 * double and boolean (as "1" or "0") and keeping the first that succeeds; a key that is
	 * missing or matches none stays an empty string.
	 */
	private String[] rowFromItem(JSONObject item) {
		String[] row = new String[getFields().size()];
		for (int i = 0; i < getFields().size(); i++) {
			ObjectField f = getFields().get(i);
			String name = f.getFullInput().replaceAll("\\.", "__"); // Remote names use double underscores instead of dots
			String val = "";
			try{
				val = item.getString(name);
			} catch(Exception e1){
				try{
					val = Integer.toString(item.getInt(name));
				} catch(Exception e2){
					try{
						val = Double.toString(item.getDouble(name));
					} catch(Exception e3){
						try{
							val = item.getBoolean(name)?"1":"0";
						} catch(Exception e){}
					}
				}
			}
			if(val != null)
				row[i] = val;
		}
		return row;
	}
	
	@Override
	public List<String[]> searchService(boolean pagine) {
		List<String[]> rows = new ArrayList<String[]>();
		// When countService has not already filled the list, the remote search is made here; the
		// list is cleared after use so the next search fetches again.
		if(_list == null)
			countService();
		
		for(int i = 0; _list!=null && i< _list.length(); i++){
			rows.add(rowFromItem(_list.getJSONObject(i)));
		}
		_list = null;
		return rows;
	}

	// ---- SELECT CONTEXT ----

	@Override
	public boolean selectService(String rowId, boolean copy) {
		String r = null;
		try {
			// The row id travels in the query string of the get action.
			HttpURLConnection c = HTTPTool.initConnection(url("get")+"&row_id="+rowId, "POST", null, config.optString("cookie"), null, null, false, config.optInt("http_timeout", 30000));
			c.setRequestProperty("X-Lanvono-Authorization", "Bearer "+config.getString("access_token"));
			try {
				r = HTTPTool.call(c, null, config.getString("encoding"))[0];
			} catch(HTTPException he) {
				if (he.isUnauthorized() || he.isForbidden())
					throw new GrantException();
				else
					throw he;
			} finally {
				c.disconnect();
			}
		} catch(Exception e){
			// After a failed retry or a refused reconnect the select reports false.
			if(reconnect()) try { return selectService(rowId, copy); } finally { _retrying = false; }
			return false;
		}
		JSONObject d = new JSONObject(r);
		if (isError(d)) {
			AppLog.log("ECORESV001", getClass(), "selectService", getErrorMessage(d), null, getGrant());
			return false;
		}

		JSONObject item = d.getJSONObject("response");
		// The returned item is mapped onto the fields in the same way as search rows.
		setValues(rowFromItem(item));
		
		return true;
	}
	
	@Override
	public DocumentDB dbdocService(String rowId, String fieldName) {
		String r = null;
		try {
			// Uses GET; the field name's dots become double underscores to match the remote
			// naming.
			HttpURLConnection c = HTTPTool.initConnection(url("document")+"&row_id="+rowId+"&field="+fieldName.replaceAll("\\.", "__"), "GET", null, config.optString("cookie"), null, null, false, config.optInt("http_timeout", 30000));
			c.setRequestProperty("X-Lanvono-Authorization", "Bearer "+config.getString("access_token"));
			try {
				r = HTTPTool.call(c, null, config.getString("encoding"))[0];
			} catch(HTTPException he) {
				if (he.isUnauthorized() || he.isForbidden())
					throw new GrantException();
				else
					throw he;
			} finally {
				c.disconnect();
			}
		} catch(Exception e){
			if(reconnect()) try { return dbdocService(rowId, fieldName); } finally { _retrying = false; }
			return null;
		}
		JSONObject d = new JSONObject(r);
		if (isError(d)) {
			AppLog.log("ECORESV001", getClass(), "dbdocService", getErrorMessage(d), null, getGrant());
			return null;
		}

		JSONObject f = d.getJSONObject("response");
		// The content arrives Base64 encoded and is decoded into a document tied to this object,
		// field and row.
		return new DocumentDB(
				f.getString("id"),
				f.getString("path"),
				Base64Tool.decode(f.getString("content")),
				getName(), fieldName, rowId
			);
	}

	// ---- CREATE / COPY / UPDATE CONTEXT ----
	
	protected String saveService(boolean create) {
		// Every non-timestamp field is posted as an encoded name=value pair; on create the row id
		// field sends the default row id instead of its current value, and the action is create or
		// update accordingly.
		String rowIdFieldName = getRowIdField().getName();
		StringBuilder req = new StringBuilder();
		for (ObjectField f: getFields()) {
			if (!f.isTimestampField()) {
				String name = f.getFullInput().replaceAll("\\.", "__"); // Remote names use double underscores instead of dots
				req.append((req.length()==0?"":"&")+name+"="+HTTPTool.encode(
						create && f.getName().equals(rowIdFieldName) ? ObjectField.DEFAULT_ROW_ID : f.getValue())
						);
			}
		}
		
		String r = null;
		try {
			HttpURLConnection c = HTTPTool.initConnection(url(create?"create":"update"), "POST", null, config.optString("cookie"), null, null, false, config.optInt("http_timeout", 30000));
			c.setRequestProperty("X-Lanvono-Authorization", "Bearer "+config.getString("access_token"));
			try {
				r = HTTPTool.call(c, req.toString(), config.getString("encoding"))[0];
			} catch(HTTPException he) {
				if (he.isUnauthorized() || he.isForbidden())
					throw new GrantException();
				else
					throw he;
			} finally {
				c.disconnect();
			}
		} catch(Exception e) {
			// A connection failure, even after one retry, is reported as ERR_GRANT and a remote
			// error as ERR_SAVE: plus its message; null means success, after the returned item has
			// been loaded into the fields.
			if(reconnect()) try { return saveService(create); } finally { _retrying = false; }
			return "ERR_GRANT";
		}
		
		JSONObject d = new JSONObject(r);
		if (isError(d)) {
			String msg = getErrorMessage(d);
			AppLog.log("ECORESV001", getClass(), "saveService("+create+")", msg, null, getGrant());
			return "ERR_SAVE:"+msg;
		}
		
		JSONObject item = d.getJSONObject("response");
		setValues(rowFromItem(item));
		return null;
	}

	@Override
	public String createService() { return saveService(true); }

	@Override
	public String updateService() { return saveService(false); }

	// ---- DELETE CONTEXT ----

	@Override
	public String deleteService() {
		String r = null;
		try {
			ObjectField rowIdField = getRowIdField();
			HttpURLConnection c = HTTPTool.initConnection(url("delete"), "POST", null, config.optString("cookie"), null, null, false, config.optInt("http_timeout", 30000));
			c.setRequestProperty("X-Lanvono-Authorization", "Bearer "+config.getString("access_token"));
			try {
				// Only the row id, under its local field name, is posted.
				r = HTTPTool.call(c, rowIdField.getName()+"="+HTTPTool.encode(rowIdField.getValue()), config.getString("encoding"))[0];
			} catch(HTTPException he) {
				if (he.isUnauthorized() || he.isForbidden())
					throw new GrantException();
				else
					throw he;
			} finally {
				c.disconnect();
			}
		} catch(Exception e){
			if(reconnect()) try { return deleteService(); } finally { _retrying = false; }
			// ERR_GRANT after a failed retry or refused reconnect; a remote error is returned as
			// ERR_DEL: plus its message.
			return "ERR_GRANT";
		}
		JSONObject d = new JSONObject(r);
		if (isError(d)) {
			String msg = getErrorMessage(d);
			AppLog.log("ECORESV001", getClass(), "deleteService", msg, null, getGrant());
			return "ERR_DEL:"+msg;
		}
		
		resetValues(); // Reset values if deletion is OK
		return null;
	}

	// ---- ACTION CONTEXT ----
	
	@Override
	public Object actionService(String action) {
		String r = null;
		try {
			ObjectField rowIdField = getRowIdField();
			HttpURLConnection c = HTTPTool.initConnection(url(action), "POST", null, config.optString("cookie"), null, null, false, config.optInt("http_timeout", 30000));
			c.setRequestProperty("X-Lanvono-Authorization", "Bearer "+config.getString("access_token"));
			try {
				// The action name is used as the URL action, and the current row id is posted the
				// same way as for delete.
				r = HTTPTool.call(c, rowIdField.getName()+"="+HTTPTool.encode(rowIdField.getValue()), config.getString("encoding"))[0];
			} catch(HTTPException he) {
				if (he.isUnauthorized() || he.isForbidden())
					throw new GrantException();
				else
					throw he;
			} finally {
				c.disconnect();
			}
		} catch(Exception e){
			if(reconnect()) try { return actionService(action); } finally { _retrying = false; }
			return "ERR_GRANT";
		}

		JSONObject d = new JSONObject(r);
		if (isError(d)) {
			String msg = getErrorMessage(d);
			AppLog.log("ECORESV001", getClass(), "actionService", msg, null, getGrant());
			return "ERROR:"+msg;
		}
		// On success the raw response text is returned, not the parsed document; a remote error
		// gives ERROR: plus its message.
		return r;
	}
	
	// ---- INIT CONTEXT ----

	@Override
	public void initSearch() { getMetadata(1, null); super.initSearch(); }

	/**
	 * Each init refreshes field settings with its own context code before the inherited init runs;
	 * here context 2, with the parent name when a parent is given.
	 */
	@Override
	public void initList(ObjectDB parent) { getMetadata(2, parent != null ? "parent="+parent.getName() : null); super.initList(parent); }

	@Override
	public void initCreate() { getMetadata(3, null); super.initCreate(); }

	@Override
	public void initCopy() { getMetadata(4, null); super.initCopy(); }

	@Override
	public void initUpdate() { getMetadata(5, null); super.initUpdate(); }

	@Override
	public void initDelete() { getMetadata(6, null); super.initDelete(); }

	@Override
	public void initRefSelect(ObjectDB parent) { getMetadata(11, parent != null ? "parent="+parent.getName() : null); super.initRefSelect(parent); }

	/**
	 * The data map name is sent only when a parent is given.
	 */
	@Override
	public void initDataMapSelect(String dataMapName, ObjectDB parent) { getMetadata(12, parent != null ? "parent="+parent.getName()+"&datamap="+dataMapName : null); super.initDataMapSelect(dataMapName, parent); }

	@Override
	public void initUpdateAll() { getMetadata(10, null); super.initUpdateAll(); }

	@Override
	public void initAssociate(ObjectDB parent) { getMetadata(18, parent != null ? "parent="+parent.getName() : null); super.initAssociate(parent); }

	/**
	 * Print template, crosstab and graph names are sent as extra parameters only when not null.
	 */
	@Override
	public void initPrintTemplate(String printTemplateName) { getMetadata(9, printTemplateName != null ? "printtemplate="+printTemplateName : null); super.initPrintTemplate(printTemplateName); }

	@Override
	public void initCrosstab(String crosstabName) { getMetadata(8, crosstabName != null ? "crosstab="+crosstabName : null); super.initCrosstab(crosstabName); }

	@Override
	public void initGraph(String graphName) { getMetadata(7, graphName != null ? "graph="+graphName : null); super.initGraph(graphName); }

	/**
	 * The agenda and place map are sent through their string forms.
	 */
	@Override
	public void initAgenda(Agenda agenda) { getMetadata(21, agenda != null ? "agenda="+agenda : null); super.initAgenda(agenda); }

	@Override
	public void initPlaceMap(PlaceMap placemap) { getMetadata(22, placemap != null ? "placemap="+placemap: null); super.initPlaceMap(placemap); }

	/**
	 * Export refreshes the metadata with context 16 and no extra parameters before the inherited
	 * init.
	 */
	@Override
	public void initExport() { getMetadata(16, null); super.initExport(); }
}
