/*
 * Presents the records of a remote open-data HTTP API dataset as a read-only business object.
 * postLoad parses the JSON search spec into config once, derives "dataset_url" and "search_url"
 * from "base_url" and "name", and fetches and caches the dataset description in config. It then
 * builds one read-only field per described field and rebuilds the field areas and template. Count,
 * search and select each open a GET connection on search_url with the optional apikey and
 * credentials, parse the JSON reply and map values to fields by name. Create, update, delete and
 * actions always return "NOT_AVAILABLE".
 */
package com.lanvono.util;

import com.lanvono.util.tools.HTTPTool;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ObjectServiceOpenDataSoft extends ObjectService {
	private static final long serialVersionUID = 1L;

	/**
	 * Used when config has no "base_url".
	 */
	private static final String BASE_URL = "http://datastore.opendatasoft.com/public/api";
	private static final String DATASETS_URL_PATH = "/datasets/1.0/";
	private static final String RECORDS_URL_PATH = "/records/1.0/";
	private static final String ENCODING = "UTF-8";

	@Override
	public void postLoad() {
		super.postLoad();
		try {
			if (config == null) {
				try {
					// Configuration is read from the search spec
					config = new JSONObject(getSearchSpec());
					String name = config.optString("name");
					String baseURL = config.optString("base_url", BASE_URL);
					String refine = config.optString("refine");

					// Keys already present in config win over these derived values. With "name"
					// trees and debug off, the dataset URL is
					// <base_url>/datasets/1.0/trees?pretty_print=false.
					if (!config.has("dataset_url")) config.put("dataset_url", baseURL + DATASETS_URL_PATH + name + "?pretty_print=" + (AppLog.isDebug() ? "true" : "false"));
					if (!config.has("search_url")) config.put("search_url", baseURL + RECORDS_URL_PATH + "search?dataset=" + name + "&pretty_print=" + (AppLog.isDebug() ? "true" : "false") + (refine == null ? "" : ("&" + refine)));

					// The null default makes an absent key leave out the "&apikey=" parameter,
					// here and in every later request.
					String apikey = config.optString("apikey", null);
					// The connect timeout comes from "http_timeout", 30000 ms by default;
					// "username" and "password" are optional credentials.
					HttpURLConnection c = HTTPTool.initConnection(config.getString("dataset_url") + (apikey == null ? "" : ("&apikey=" + apikey)), "GET", null, null, config.optString("username", null), config.optString("password", null), false, config.optInt("http_timeout", 30000) /* connect timeout in ms*/);
					// Only the first element of the call result is used, as the response body.
					String r = HTTPTool.call(c, null, config.optString("encoding", ENCODING))[0];
					c.disconnect();
					
					AppLog.log("DCORESV001", getClass(), "postLoad", "Response from " + name + " OpenDataSoft dataset " + r.toString(), getGrant());
					// The key is masked as "***" in this log line.
					AppLog.info(getClass(), "postLoad", config.getString("dataset_url") + (apikey == null ? "" : "&apikey=***") + (refine == null ? "" : ("&" + refine)), getGrant());
					// The raw dataset description is cached in config, so later postLoads skip the
					// HTTP call and rebuild the fields from it.
					config.put("dataset", r);
				} catch (Exception e) {
					// Reset so that the next postLoad derives the URLs and fetches the dataset
					// again.
					config = null;
					throw e;
				}
			}
			
			JSONObject dataset = new JSONObject(config.getString("dataset"));
			FieldArea fa = new FieldArea("1", this.getName()+"-1", this.getDisplay(), 1, false);
			JSONArray fields = dataset.getJSONArray("fields");
			for (int i = 0; i < fields.length(); i++) {
				JSONObject field = fields.getJSONObject(i);
				String name = field.getString("name");
				// Each described type picks a numeric type code and display size. Unknown types
				// keep code 3 and size 100, "datetime" gives 5 and 19, and "int" gives 1 and 10.
				int type = 3;
				String t = field.getString("type");
				int size = 100;
				int prec = 0;
				if ("int".equals(t)) {
					type = 1;
					size = 10;
				} else if ("double".equals(t)) {
					type = 2;
					size = 10;
					prec = 0;
				} else if ("date".equals(t)) {
					type = 4;
					size = 10;
				} else if ("datetime".equals(t)) {
					type = 5;
					size = 19;
				} else if ("geo_point_2d".equals(t)) {
					type = 25;
					size = 50;
				}

				ObjectField of = new ObjectField(type);
				of.setName(name);
				of.setInput(name);
				of.setFullInput(name);
				// No column is set, because search and select match response values by field name.
				of.setColumn("");
				of.setDisplay(field.getString("label"));
				of.setSize(size);
				if (prec > 0) of.setFloatPrecision(prec);
				of.setRequired(false);
				// Fields are ordered by their position in the description: 10, 20, 30 and so on.
				of.setOrderInObject((i + 1) * 10);
				of.setDefault("");
				of.setHelp(name);
				of.setVisibilityDefault(ObjectField.VIS_BOTH);
				of.setVisibility(ObjectField.VIS_BOTH);
				of.setSearchDefault(ObjectField.SEARCH_MONO);
				of.setSearch(ObjectField.SEARCH_MONO);
				of.setUpdatableDefault(ObjectField.UPD_READ_ONLY);
				of.setUpdatable(ObjectField.UPD_READ_ONLY);
				fa.addField(of);
				this.getFields().add(of);
			}

			this.getFieldAreas().clear();
			this.getFieldAreas().add(new FieldArea("0", this.getName()+"-0", this.getDisplay(), 0, false));
			this.getFieldAreas().add(fa);
			prepareTemplate();
		} catch(Exception e) {
			AppLog.log("ECORESV001", getClass(), "postLoad", "", e, getGrant());
		}
	}

	/**
	 * Each field with a filter other than empty or "%" adds "name=filter". Dots in the full input
	 * become "__", "%" becomes "*" and "_" becomes "?", and no "=" is added when the filter
	 * already has one. Parts are joined by " AND " and URL-encoded. For example, city "Par%" and
	 * pop ">=1000" give the encoded "city=Par* AND pop>=1000"; no filter yields a bare "&q=".
	 */
	private String getSearchRequest() {
		StringBuilder filters = new StringBuilder();
		for (ObjectField f : this.getFields()) {
			String name = f.getFullInput().replaceAll("\\.", "__");
			String filter = f.getFilter();
			if (Tool.isEmpty(filter) || "%".equals(filter)) continue;
			filter = filter.replace('%', '*').replace('_', '?');
			filters.append(HTTPTool.encode((filters.length() == 0 ? "" : " AND ") + name + (filter.indexOf("=") == -1 ? "=" : "") + filter, config.optString("encoding", ENCODING)));
		}
		return "&q=" + filters.toString();
	}

	@Override
	public long countService() {
		int n = 0;
		try {
			String apikey = config.optString("apikey", null);
			// rows=0 asks for no records, so only the "nhits" total is read from the response.
			HttpURLConnection c = HTTPTool.initConnection(config.getString("search_url") + "&rows=0" + (apikey == null ? "" : ("&apikey=" + apikey)) + getSearchRequest(), "GET", null, null, config.optString("username", null), config.optString("password", null), false, config.optInt("http_timeout", 30000) /* connect timeout in ms*/);
			String r = HTTPTool.call(c, null, config.optString("encoding", ENCODING))[0];
			c.disconnect();
			AppLog.log("DCORESV001", getClass(), "getCount", "COUNT: " + r, getGrant());
			JSONObject count = new JSONObject(r);
			n = count.getInt("nhits");
		} catch (Exception e) {
			AppLog.log("ECORESV001", getClass(), "countService", "", e, getGrant());
		}
		return n;
	}
	
	@Override
	public List<String[]> searchService(boolean pagine) {
		List<String[]> rows = new ArrayList<String[]>();
		try {
			// Page size is the grant's maximum rows when isMoreRows() is true, else its minimum
			// rows. With 20 rows on page 2, the start offset is 40.
			int nbRows = isMoreRows() ? getGrant().getMaxRows() : getGrant().getMinRows();
			String apikey = config.optString("apikey", null);
			HttpURLConnection c = HTTPTool.initConnection(config.getString("search_url") + "&rows=" + nbRows + "&start=" + (nbRows * getCurrentPage()) + (apikey == null ? "" : ("&apikey=" + apikey)) + getSearchRequest(), "GET", null, null, config.optString("username", null), config.optString("password", null), false, config.optInt("http_timeout", 30000) /* connect timeout in ms*/);
			String request = getSearchRequest();
			AppLog.log("DCORESV001", getClass(), "search", "SEARCH: " + request);
			String r = HTTPTool.call(c, null, config.optString("encoding", ENCODING))[0];
			c.disconnect();
			AppLog.log("DCORESV001", getClass(), "search", "SEARCH: " + r, getGrant());
			JSONObject search = new JSONObject(r);
			JSONArray records = search.getJSONArray("records");
			for(int i = 0; i < records.length(); i++) {
				JSONObject record = records.getJSONObject(i);

				String[] row = new String[this.getFields().size()];
				// Slot 0 holds the record id; values are looked up by field name inside the
				// record's "fields" object.
				row[0] = record.getString("recordid");
				JSONObject fields = record.getJSONObject("fields");

				for (ObjectField f : this.getFields()) {
					if (fields.has(f.getName())) {
						// A value that fails to convert logs a warning and leaves its slot null,
						// without dropping the row.
						try{
							if (f.getType() == ObjectField.TYPE_GEOCOORDS) {
								JSONArray coords = fields.getJSONArray(f.getName());
								// A two-element array such as [48.8, 2.3] becomes "48.8;2.3".
								row[f.getIndex(this)] = coords.get(0) + ";" + coords.get(1);
							} else if (f.getType() == ObjectField.TYPE_DATETIME) {
								// The RFC 3339 text is parsed and then reformatted through
								// Tool.toDate for display.
								Date d = Tool.fromRFC3339(fields.getString(f.getName()));
								row[f.getIndex(this)] = Tool.toDate(d);
							} else if (f.getType() == ObjectField.TYPE_FLOAT) {
								row[f.getIndex(this)] = String.valueOf(fields.getDouble(f.getName()));
							} else if (f.getType() == ObjectField.TYPE_INT) {
								row[f.getIndex(this)] = String.valueOf(fields.getInt(f.getName()));
							} else {
								row[f.getIndex(this)] = fields.getString(f.getName());
							}
						} catch (Exception e) {
							AppLog.log("WCORESV001", getClass(), "searchService", "Unable to map field " + f.getName(), null, getGrant());
						}
					}
				}

				rows.add(row);
			}
		} catch(Exception e) {
			AppLog.log("ECORESV001", getClass(), "searchService", "", e, getGrant());
		}
		return rows;
	}

	@Override
	public boolean selectService(String rowId, boolean copy) {
		boolean ret = false;
		try {
			// Clearing first keeps values from a previous selection from lingering in fields that
			// this record lacks.
			this.resetValues();
			String apikey = config.optString("apikey", null);
			// The record is searched by its exact id, quoted and URL-encoded, without the field
			// filters.
			HttpURLConnection c = HTTPTool.initConnection(config.getString("search_url") + "&q=" + HTTPTool.encode("recordid:\"" + rowId + "\"", config.optString("encoding", ENCODING)) + (apikey == null ? "" : ("&apikey=" + apikey)), "GET", null, null, config.optString("username", null), config.optString("password", null), false, config.optInt("http_timeout", 30000) /* connect timeout in ms*/);
			String r = HTTPTool.call(c, null, config.optString("encoding", ENCODING))[0];
			c.disconnect();
			AppLog.log("DCORESV001", getClass(), "select", "SELECT: " + r, getGrant());
			JSONObject search = new JSONObject(r);
			JSONArray records = search.getJSONArray("records");
			// Only a single match counts as success; zero or several matches leave the reset
			// values and return false.
			if (records.length() == 1) {
				JSONObject record = records.getJSONObject(0);
				this.setRowId(record.getString("recordid"));
				JSONObject fields = record.getJSONObject("fields");

				for (ObjectField f : this.getFields()) {
					if (fields.has(f.getName())) {
						try{
							if (f.getType() == ObjectField.TYPE_GEOCOORDS) {
								JSONArray coords = fields.getJSONArray(f.getName());
								f.setValue(coords.get(0) + ";" + coords.get(1));
							} else if (f.getType() == ObjectField.TYPE_DATETIME) {
								Date d = Tool.fromRFC3339(fields.getString(f.getName()));
								// Unlike search, the date is stored as a Date object rather than
								// as formatted text.
								f.setValue(d);
							} else if (f.getType() == ObjectField.TYPE_FLOAT) {
								f.setValue(String.valueOf(fields.getDouble(f.getName())));
							} else if (f.getType() == ObjectField.TYPE_INT) {
								f.setValue(String.valueOf(fields.getInt(f.getName())));
							} else {
								f.setValue(fields.getString(f.getName()));
							}
						} catch (Exception e) {
							AppLog.log("WCORESV001", getClass(), "selectService", "Unable to map field " + f.getName(), null, getGrant());
						}
					}
				}
				ret = true;
			}
		} catch(Exception e) {
			AppLog.log("ECORESV001", getClass(), "selectService", "", e, getGrant());
		}
		return ret;
	}

	@Override
	public String createService() {
		// This data source is read-only.
		return "NOT_AVAILABLE";
	}
	
	@Override
	public String updateService() {
		return "NOT_AVAILABLE";
	}
	
	@Override
	public String deleteService() {
		return "NOT_AVAILABLE";
	}

	@Override
	public Object actionService(String action) {
		return "NOT_AVAILABLE";
	}
}
