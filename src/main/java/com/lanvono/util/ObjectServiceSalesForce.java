/*
 * Presents a SalesForce object as a read-only service. postLoad reads the configuration and opens
 * the SalesForce connection, then adds mappings, ignored names, reverse mappings and object
 * metadata to config. From that metadata it builds an ObjectField for each remaining SalesForce
 * field. searchService turns field filters into a SOQL SELECT and converts each returned record
 * into a row array, and selectService loads one record into field values; both depend on config
 * and sf being set by postLoad. Create, update, delete and actions return "NOT_AVAILABLE", and the
 * count returns 0.
 */
package com.lanvono.util;

import com.lanvono.util.tools.SalesForceAPITool;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Service class for SalesForce objects
 */
public class ObjectServiceSalesForce extends ObjectService
{
	private static final long serialVersionUID = 1L;
	
	/** SalesForce tool instance */
	private SalesForceAPITool sf = null;
	
	/**
	 * Builds the field list from SalesForce metadata; the setup branch fills config, and the
	 * field-building part runs on every call.
	 */
	@Override
	public void postLoad()
	{
		super.postLoad();
		
		try {
			// These locals are filled either by the setup branch or from an existing config, so
			// the field loop below works the same way on both paths.
			String name = null;
			JSONObject mappings = null, reversemappings = null;
			JSONArray ignored = null;
			
			// When config is already set, setup is skipped and the else branch reads the four
			// values back from config.
			if (config == null) { // Setup only once
				synchronized (getGrant()) { // Thread synchronized
					try {
						// An empty SF_CONFIG parameter falls back to the default search spec as
						// the connection configuration.
						String cfg = this.getParameter("SF_CONFIG"); // Configuration specification
						if (Tool.isEmpty(cfg)) cfg = this.getDefaultSearchSpec();
						
						AppLog.log("DCORESV001", this.getClass(), "postLoad", "Configuration: " + cfg, getGrant());
						
						// Get SalesForce connection
						sf = new SalesForceAPITool(this.getGrant(), cfg);
						// Every later put adds keys to this same config object, which then serves
						// both setup and the search and select methods.
						config = sf.getConfig();
						AppLog.log("DCORESV001", this.getClass(), "postLoad", "SalesForce token obtained", getGrant());
	
						// Get the SalesForce object name
						name = config.getString("name");
						AppLog.log("DCORESV001", this.getClass(), "postLoad", "Processing SalesForce object " + name, this.getGrant());
						
						// Retrieve the mapping
						if (!config.has("mappings")) {
							// Default mapping for technical fields for SalesForce
							mappings = new JSONObject();
							// Keys are local field names and values are SalesForce field names, so
							// a local row_id is read from the SalesForce Id.
							mappings.put("row_id", "Id");
							mappings.put("created_by", "CreatedById");
							mappings.put("created_dt", "CreatedDate");
							mappings.put("updated_by", "LastModifiedById");
							mappings.put("updated_dt", "LastModifiedDate");
	
							config.put("mappings", mappings);
						} else {
							mappings = config.getJSONObject("mappings");
						}
						
						// Retrieve ignored fields
						if (!config.has("ignored")) {
							// Some fields should be ignored
							ignored = new JSONArray();
							// A field whose name is in this list is skipped when the fields are
							// built below.
							ignored.put("IsDeleted");
							ignored.put("OwnerId");
							ignored.put("SystemModstamp");
							ignored.put("MasterRecordId");
	
							config.put("ignored", ignored);
						} else {
							ignored = config.getJSONArray("ignored");
						}
						
						// Compute reverse mappings
						String[] ns = JSONObject.getNames(mappings);
						// Inverts mappings so that metadata field names can be looked up; for
						// example "Id" becomes "Id" -> "row_id".
						reversemappings = new JSONObject();
				    for (int k=0; k<ns.length; k++)
						reversemappings.put(mappings.getString(ns[k]), ns[k]);
			    	config.put("reversemappings", reversemappings);
					
				    // Get object description on SalesForce
					if (!config.has("metadata")) config.put("metadata", sf.metadata(name));
					
					// The whole enriched config, metadata included, is written back to SF_CONFIG,
					// which is the value read as configuration on a later setup.
					this.setParameter("SF_CONFIG", config.toString());
					} catch (Exception e) {
						// Clean-up on error
						if (name != null) this.removeParameter("SF_CONFIG");
						config = null;
						throw e;
					}
				}
			} else {
				name = config.getString("name");
				mappings = config.getJSONObject("mappings");
				reversemappings = config.getJSONObject("reversemappings");
				ignored = config.getJSONArray("ignored");
			}
			
			// Reached on both paths, so the fields are rebuilt from the stored metadata each time.
			JSONObject metadata = config.getJSONObject("metadata");

			// Per-default add an area for additional SalesForce fields
			FieldArea fa = new FieldArea("1", getName() + "-1", getDisplay(), 1, false);

			// Build SalesForce fields
			JSONArray fs = metadata.getJSONArray("fields");
			// The index i follows metadata order, including fields that are skipped below.
			for (int i=0; i<fs.length(); i++) {
				JSONObject f = fs.getJSONObject(i);
				String n = SalesForceAPITool.getFieldName(f);
				
				// Ignored field ?
				boolean ig = false;
				// This is a linear scan of the ignored names; it stops at the first match.
				for (int j=0; j<ignored.length(); j++) if (ignored.getString(j).equals(n)) {
					AppLog.log("ICORESV001", this.getClass(), "postLoad", "SalesForce object " + name + ", field " + n + " ignored", getGrant());
					ig = true;
					break;
				}
				if (ig) continue;
				
				// Mapped field ?
				if (reversemappings.has(n)) {
					AppLog.log("ICORESV001", this.getClass(), "postLoad", "SalesForce object " + name + ", field " + n + " mapped to " + reversemappings.getString(n), getGrant());
					continue;
				}
				
				int type = SalesForceAPITool.getFieldType(f);
				int size = SalesForceAPITool.getFieldSize(f, type);
	
				// Build an SalesForce field as an ObjectField instance
				ObjectField of = new ObjectField(type);
				of.setName(n);
				of.setInput(n);
				of.setFullInput(n);
				of.setColumn("");
				of.setDisplay(SalesForceAPITool.getFieldLabel(f));
				of.setHelp(SalesForceAPITool.getFieldHelp(f));
				of.setSize(size);
				of.setRequired(SalesForceAPITool.isRequired(f, type));
				// The order comes from the metadata index, not from the count of fields added; for
				// example, the third metadata field gets 30 even if the first two were ignored.
				of.setOrderInObject((i + 1) * 10);
				String def = SalesForceAPITool.getFieldDefault(f);
				if (!Tool.isEmpty(def)) of.setDefault(def);
	
				// Special cases
				if (type == ObjectField.TYPE_ID) {
					of.setRefObjectName(SalesForceAPITool.getFieldReferencedObjectName(f));
				} else if (type == ObjectField.TYPE_ENUM) {
					// Each picklist entry becomes a list item keyed by its value and shown with
					// its label.
					ObjectFieldList l = new ObjectFieldList(of);
					// Create a list item for each value
					JSONArray vs = f.getJSONArray("picklistValues");
					for (int k=0; k<vs.length(); k++) {
						JSONObject v = vs.getJSONObject(k);
						l.putItem(v.getString("value"), v.getString("label"), true);
					}
					of.setList(l);
				}
	
				// Set rendering
				String rendering = SalesForceAPITool.getFieldRendering(f, type);
				of.setRendering(rendering);
				of.setRenderingDefault(rendering);
	
				// Visibility depends on the required flag
				int v = (of.isRequired()) ? 3 : 2;
				of.setVisibilityDefault(v);
				of.setVisibility(v);
	
				// Search criterion from field metadata
				int sc = SalesForceAPITool.getFieldSearch(f, type);
				of.setSearchDefault(sc);
				of.setSearch(sc);
	
				// Search required flag
				int scr = SalesForceAPITool.getFieldSearchReq(f, type, sc);
				of.setSearchRequiredDefault(scr);
				of.setSearchRequired(scr);
	
				// All writable
				int u = 1;
				of.setUpdatableDefault(u);
				of.setUpdatable(u);
	
				// No more data
				of.setMore(false);
	
				// Add the field to the field area and to the service
				fa.addField(of);
				// The field goes both to the extra area and to the service field list that search
				// and select walk.
				getFields().add(of);
				AppLog.log("ICORESV001", this.getClass(), "postLoad", "SalesForce object " + name + ", field " + n + " of type " + type + "(" + size + ") added as " + of.getName(), getGrant());
			}
	
			// Build the final field area list
			getFieldAreas().clear();
			getFieldAreas().add(new FieldArea("0", getName() + "-0", getDisplay(), 0, false));
			getFieldAreas().add(fa);
	
			this.prepareTemplate();
		} catch (Exception e) {
			// Errors are logged and not rethrown, so the service keeps whatever fields were added
			// before the failure.
			AppLog.log("ECORESV001", this.getClass(), "postLoad", "", e, getGrant());
		}
	}
	
	@Override
	public long countService()
	{
		// Always returns 0, since no count query is made.
		int n = 0;
		
		return n;
	}
	
	/**
	 * Get value of field in JSON object
	 */
	protected String getJSONValue(JSONObject obj, String name, int type)
	{
		// Tries the value as a string, then as int, double and boolean, moving on whenever a
		// getter throws; if all fail, for example when the key is missing, it returns "".
		try {
			String val = obj.getString(name);
			// A value shaped "yyyy-MM-ddThh:mm:ss.SSS+zzzz" becomes "yyyy-MM-dd hh:mm:ss".
			if (type == ObjectField.TYPE_DATETIME) val = val.replaceFirst("T", " ").replaceFirst("\\..*", "");
			return val;
		} catch (Exception e1) {
			try {
				return Integer.toString(obj.getInt(name));
			} catch (Exception e2) {
				try {
					return Double.toString(obj.getDouble(name));
				} catch (Exception e3) {
					try {
						// A boolean comes back as "1" or "0".
						return obj.getBoolean(name) ? "1" : "0";
					} catch (Exception e4) {
						return "";
					}
				}
			}
		}		
	}
	
	/** Escape a value used inside a quoted SOQL literal */
	private static String escape(String s)
	{
		// Backslashes are doubled first so the backslashes added for quotes are not doubled again;
		// it's becomes it\'s.
		return s.replace("\\", "\\\\").replace("'", "\\'");
	}
	
	/** Convert a date filter value to an unquoted SOQL date/datetime literal */
	private static String dateLiteral(String s)
	{
		// The first space becomes T, and only digits, T, Z, colon, dot, plus and minus are
		// allowed; anything else throws, and the search catch then returns the rows collected so
		// far.
		String d = s.trim().replaceFirst(" ", "T");
		if (!d.matches("[0-9TZ:.+\\-]+"))
			throw new IllegalArgumentException("Invalid date filter: " + s);
		return d;
	}
	
	@Override
	public List<String[]> searchService(boolean pagine)
	{
		List<String[]> rows = new ArrayList<String[]>();
		
		try {
			String name = config.getString("name");
			JSONObject mappings = config.getJSONObject("mappings");
			
			// Build query parts (filters)
			StringBuilder fields = new StringBuilder(), filters = new StringBuilder();
			for (ObjectField f : getFields()) {
				// n is the SalesForce field name used in the query, taken from the mapping when
				// one exists.
				String n = mappings.has(f.getName()) ? mappings.getString(f.getName()) : f.getName();
				
				// Get displayed fields: the mapped technical ones (row ID...) and the required ones
				if (mappings.has(f.getName()) || (!f.isTechnicalField() && f.isRequired()))
					fields.append(((fields.length() == 0) ? "" : ",") + n);
				
				// Date interval search uses min/max filters
				int type = f.getType();
				if ((type == ObjectField.TYPE_DATE || type == ObjectField.TYPE_DATETIME) && f.getSearch() == ObjectField.SEARCH_PERIOD) {
					String filtermin = f.getFilterDateMin();
					// A bound that is empty or "%" adds no condition.
					if (!Tool.isEmpty(filtermin) && !"%".equals(filtermin)) filters.append(((filters.length() == 0) ? "" : " AND ") + n + " >= " + dateLiteral(filtermin));
					String filtermax = f.getFilterDateMax();
					if (!Tool.isEmpty(filtermax) && !"%".equals(filtermax)) filters.append(((filters.length() == 0) ? "" : " AND ") + n + " <= " + dateLiteral(filtermax));
				} else {
					String filter = f.getFilter();
					if (!Tool.isEmpty(filter) && !"%".equals(filter)) {
						String w = null;
						if (type == ObjectField.TYPE_BOOLEAN) w = "= " + Tool.isTrue(filter);
						else if (type == ObjectField.TYPE_INT) w = "= " + Tool.parseInt(filter, 0);
						else if (type == ObjectField.TYPE_FLOAT) w = "= " + Tool.parseDouble(filter, 0);
						else if (type == ObjectField.TYPE_ENUM) {
							// For example, the filter "A;B;isnull" on field S gives "S IN
							// ('A','B') OR S = ''".
							String[] vals = filter.split(";");
							if (vals.length > 0) {
								boolean isnull = false, isnotnull = false;
								w = "";
								for (int k=0; k<vals.length; k++) {
									if ("isnull".equalsIgnoreCase(vals[k])) isnull = true;
									else if ("isnotnull".equalsIgnoreCase(vals[k])) isnotnull = true;
									else w += (((w.length() == 0) ? "" : ",") + "'" + escape(vals[k]) + "'");				
								}
								w = (w.length() > 0) ? (n + " IN (" + w + ")") : "";
								if (isnull) w += ((w.length() > 0 ? " OR " : "") + n + " = ''");
								if (isnotnull) w += ((w.length() > 0 ? " OR " : "") + n + " <> ''");
							}
						}
						else if (filter.indexOf('%') >= 0 || filter.indexOf('_') >= 0) w = n + " LIKE '" + escape(filter) + "'";
						else if ("isnull".equalsIgnoreCase(filter.replaceAll(" ", ""))) w = n + " = ''";
						else if ("isnotnull".equalsIgnoreCase(filter.replaceAll(" ", ""))) w = n + " <> ''";
						else w = n + " = '" + escape(filter) + "'";
						// Each field's condition is wrapped in parentheses so that its internal
						// ORs stay inside it when conditions are joined by AND.
						filters.append(((filters.length() == 0) ? "" : " AND ") + "(" + w + ")");
					}	
				}	
				
			}		
			// The WHERE clause is added only when at least one filter was built.
			JSONObject d = sf.search("SELECT " + fields.toString() + " FROM " + name + (filters.length() == 0 ? "" : (" WHERE " + filters)));

			JSONArray recs = d.getJSONArray("records");
			for (int i=0; i<recs.length(); i++) {
				// Each row has one slot per service field, in getFields order.
				String[] row = new String[getFields().size()];
				JSONObject rec = recs.getJSONObject(i);
				for (int j=0; j<getFields().size(); j++ ) {
					ObjectField f = getFields().get(j);
					// A mapped field is read under its SalesForce name and stored at the index
					// that getFieldIndex returns.
					if (mappings.has(f.getName())) row[getFieldIndex(f.getName())] = getJSONValue(rec, mappings.getString(f.getName()), f.getType());
					else if (rec.has(f.getName())) row[j] = getJSONValue(rec, f.getName(), f.getType());
					else row[j] = "";
				}
				
				rows.add(row);
			}
		} catch (Exception e) {
			// On any failure the error is logged, and the rows already built are still returned.
			AppLog.log("ECORESV001", this.getClass(), "searchService", "", e, getGrant());
		}
		
		return rows;
	}

	@Override
	public boolean selectService(String rowId, boolean copy)
	{
		boolean ret = false;
		try {
			String name = config.getString("name");
			JSONObject mappings = config.getJSONObject("mappings");

			// Values are reset first, so an unmapped field that is absent from the record keeps
			// its reset value.
			resetValues(true, rowId);

			AppLog.log("DCORESV001", this.getClass(), "selectService", "SalesForce select on object " + name + " on row ID: " + rowId, getGrant());
			JSONObject rec = sf.select(name, rowId);
			
			setRowId(rowId);
			
			for (int j=0; j<getFields().size(); j++) {
				ObjectField f = getFields().get(j);
				if (mappings.has(f.getName())) setFieldValue(f.getName(), getJSONValue(rec, mappings.getString(f.getName()), f.getType()));
				else if (rec.has(f.getName())) setFieldValue(f.getName(), getJSONValue(rec, f.getName(), f.getType()));
			}
			
			// Returns true only if the fetch and every field assignment succeeded.
			ret = true;
		} catch (Exception e) {
			AppLog.log("ECORESV001", this.getClass(), "selectService", "", e, getGrant());
		}
		
		return ret;
	}

	@Override
	public String createService()
	{
		// Record creation is not supported; the same "NOT_AVAILABLE" string is returned by update,
		// delete and action.
		return "NOT_AVAILABLE"; 
	}

	@Override
	public String updateService()
	{
		return "NOT_AVAILABLE"; 
	}

	@Override
	public String deleteService()
	{
		return "NOT_AVAILABLE"; 
	}
	
	@Override
	public Object actionService(String action)
	{
		return "NOT_AVAILABLE"; 
	}
}
