package com.lanvono.util;

import com.lanvono.util.exceptions.SaveException;
import com.lanvono.util.tools.AuditTool;
import com.lanvono.util.tools.JSONTool;
import com.lanvono.util.tools.StringIntern;
import com.lanvono.webapp.ObjectView;

import java.io.Serializable;
import java.util.List;

import org.json.JSONObject;

/**
 * Predefined search definition
 */
public class PredefinedSearch implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Get id
	 * @return Id
	 */
	public String getId() { return StringIntern.getValue(m_id); }
	/**
	 * Id is the Research row id; save and delete find the cached entry in the grant by this value.
	 */
	private StringIntern m_id = null;

	/**
	 * Get display
	 * @return Display
	 */
	public String getDisplay() { return StringIntern.getValue(m_display); }
	private StringIntern m_display = null;

	/**
	 * Get filters
	 * @return Filters
	 */
	public String getFilters() { return StringIntern.getValue(m_filters); }

	/**
	 * Set filters
	 * @param filters Filters
	 */
	public void setFilters(String filters) {
		m_filters = StringIntern.get(filters);
		// Clearing the parsed cache keeps getJSONFilters from returning filters parsed from the
		// previous string.
		m_json = null;
	}

	private StringIntern m_filters = null;
	
	/**
	 * Is private
	 * @return Private
	 */
	public boolean isPrivate() { return m_private; }
	private boolean m_private = false;
	
	/**
	 * Parsed filters are cached here and not serialized; getJSONFilters rebuilds them when null.
	 */
	private transient JSONObject m_json = null;
	
	/**
	 * Init PredefinedSearch instance
	 * @param id Predefined search ID
	 * @param display Predefined search display
	 * @param priv Private or public
	 */
	public PredefinedSearch(String id, String display, boolean priv) {
		m_id = StringIntern.get(id);
		m_display = StringIntern.get(display);
		m_private = priv;
	}

	/**
	 * Get JSONObject filters
	 * @param obj ObjectDB instance
	 * @return JSONObject filters
	 */
	public JSONObject getJSONFilters(ObjectDB obj) {
		if(m_json==null) {
			try {
				// The cache is filled only after fixSearch returns, because converting old URL
				// filters saves through update, which can reach this same instance and call
				// setFilters, clearing m_json. On a parse error the cache stays null, null is
				// returned, and parsing is retried on the next call.
				String json = fixSearch(getFilters(), obj, getId());
				m_json = new JSONObject(json);
			} catch (Exception e) {
				AppLog.error(getClass(), "display", "Unable to parse JSON filters: " + getFilters(), e, null);
			}				
		}
		return m_json;
	}

	/**
	 * Set JSONObject filters
	 * @param filters JSONObject filters to set
	 */
	public void setJSONFilters(JSONObject filters) {
		setFilters(filters.toString());
		// Must follow setFilters, which clears the cache; assigned first, it would be lost.
		m_json = filters;
	}
	
	/**
	 * Update a predefined search
	 * To suppress a predefined search simply suppress Research record
	 * @param g Grant instance
	 * @param id Research id
	 * @param filters New filters
	 * @param obj ObjectDB instance
	 * @param force No owner check
	 * @return PredefinedSearch instance
	 * @throws SaveException on save error
	 */
	public static PredefinedSearch update(Grant g, String id, String filters, ObjectDB obj, boolean force) throws SaveException {
		// Name and privacy only matter when id is the default row id (creation); for an existing
		// id only the filters change.
		return save(g, id, null, false, filters, obj, force);
	}
	
	/**
	 * Save a predefined search
	 * @param g Grant instance
	 * @param id Research id
	 * @param name Search name
	 * @param priv Search is private
	 * @param filters New filters
	 * @param obj ObjectDB instance
	 * @param force No owner check
	 * @return PredefinedSearch instance
	 * @throws SaveException on save error
	 */
	public static PredefinedSearch save(Grant g, String id, String name, boolean priv, String filters, ObjectDB obj, boolean force) throws SaveException {
		String err = null;
		PredefinedSearch ps = null;
		// Full CRUD on Research is granted for the whole save whatever the user's own rights; the
		// previous rights are restored in the finally block.
		boolean[] crud = g.changeAccess("Research", true, true, true, true);
		try {
			ObjectDB r = g.getTmpObject("Research");
			// The temporary Research object is shared through the grant, so it is locked while its
			// row and fields are in use.
			synchronized(r) {
				// The default row id means a new search; any other id updates an existing row.
				if(ObjectField.DEFAULT_ROW_ID.equals(id)) {
					r.setRowId(id);
					r.setFieldValue("rch_object_id", obj.getId());
					r.setFieldValue("rch_user_id", g.getUserUniqueId());
					r.setFieldValue("rch_name", name);
					// The column stores the inverse of priv: "1" means public.
					r.setFieldValue("rch_public", priv ? "0" : "1");
					r.setFieldValue("rch_request", filters);
					r.setFieldValue("row_module_id", g.getUserModuleId());
					// Only the first validation error is reported.
					List<String> errs = Message.getErrors(r.validate());
					if(errs==null) err=r.create();
					else err= errs.get(0);
					if (!Tool.isEmpty(err)) throw new SaveException(err);
					ps = new PredefinedSearch(r.getRowId(), name, priv);
					g.addPredefinedSearch(obj.getName(), ps);
				} else {
					// Without force, only a private search owned by the current login can change;
					// a missing row or another owner returns null without error.
					if(r.select(id) && (force || (!r.getField("rch_public").getBoolean() && r.getFieldValue("usr_login").equals(g.getLogin())))) {
						r.setFieldValue("rch_request", filters);
						err=r.update();
						if(!Tool.isEmpty(err)) throw new SaveException(err);					
						// The instance cached in the grant is returned, not a new one; if none is
						// cached, null is returned although the row was saved.
						List<PredefinedSearch> list = g.getPredefinedSearch(obj.getName());
						for(int i=0; list!=null && ps==null && i<list.size(); i++) {
							PredefinedSearch p = list.get(i);
							if(p.getId().equals(id))
								ps = p;
						}
					}
				}
			}
		} finally {
			g.changeAccess("Research", crud);
			// ps is non-null only on success; this updates the cached instance's filters and
			// clears its parsed cache.
			if(ps!=null) ps.setFilters(filters);
		}
		return ps;
	}

	/**
	 * Delete a predefined search
	 * @param g Grant instance
	 * @param id Research id
	 */
	public static void delete(Grant g, String id) {
		boolean[] crud = g.changeAccess("Research", true, true, true, true);
		try {
			ObjectDB r = g.getTmpObject("Research");
			synchronized(r) {
				r.resetFilters();
				// Only a private search owned by the current login is deleted; anything else is a
				// silent no-op.
				if(r.select(id) && !r.getField("rch_public").getBoolean() && r.getFieldValue("usr_login").equals(g.getLogin())) {
					// The object name is read before deletion to find the grant's cached list.
					String obj = r.getFieldValue("obo_name");
					r.delete();
					List<PredefinedSearch> list = g.getPredefinedSearch(obj);
					for(int i=0; list!=null && i<list.size(); i++) {
						PredefinedSearch rm = list.get(i);
						if(rm.getId().equals(id)) list.remove(i);
					}
				}
			}
		} finally {
			g.changeAccess("Research", crud);
		}
	}

	/**
	 * Get the JSON filters
	 * @param obj Object instance
	 * @return JSON filters
	 */
	public String toJSON(ObjectDB obj) {
		// Without an object, stored filters are returned unchanged, even in the old URL syntax.
		String json = obj!=null ? fixSearch(getFilters(), obj, getId()) : getFilters();
		return "{" +
				JSONTool.jsonStringDeclaration("id", getId()) +
				"," + JSONTool.jsonStringDeclaration("label", getDisplay()) +
				"," + JSONTool.jsonDeclaration("filters", json) +
				"," + JSONTool.jsonDeclaration("pub", !m_private) +
				"}" +
				"";
	}
	
	/**
	 * Converts the old URL syntax, e.g. "...?object=Obj&fld=abc&order__fld=1&desc__fld=true", by
	 * applying each parameter to the object's fields; returns their filters as JSON when json is
	 * true, otherwise null.
	 */
	private static String parseURL(String rsh, ObjectDB o, boolean json, boolean limited) {
		try {
			String param = rsh.substring(rsh.indexOf('?')+1);
			String[] p = param.split("&");
			// Object
			String obj = p[0].substring(p[0].indexOf('=')+1);
			// The first parameter names the object; without access to it nothing is applied and
			// null is returned.
			if(o==null || !o.getGrant().accessObject(obj))
				return null;
			
			// Fields
			for(int i=1; i<p.length; i++) {
				int idx = p[i].indexOf('=');
				String par = p[i].substring(0, p[i].indexOf('='));
				// Navigation parameters carry no filter and are skipped.
				if("inst".equals(par) || "nav".equals(par) || "tree".equals(par) || "action".equals(par))
					continue;
				
				String val = "";
				if(p[i].length()>idx+1)
					val=p[i].substring(idx+1);
				
				// Values starting with "%" are hex-encoded and decoded before use.
				if(val.startsWith("%"))
					val = Tool.hexaToString(val);
				
				// The "__" and "." separators after each prefix mean the same.
				if(par.startsWith("order__")) {
					// Column order & order
					try {
						int order = Integer.parseInt(val);
						String field = par.substring(par.indexOf("__")+2);
						o.getInput(field).setOrder(order);
					} catch (Exception e) {
						AppLog.error(ObjectView.class, "parseSearch", "Error in parse order ", e, null);
					}
				} else if(par.startsWith("desc__")) {
					// Column order & order
					if(Tool.isTrue(val)) {
						String field = par.substring(par.indexOf("__")+2);
						ObjectField f = o.getInput(field);
						// desc negates the order already on the field, e.g. 2 becomes -2, so it
						// only takes effect after an order parameter for the same field.
						f.setOrder(- f.getOrder());
					}
				} else if(par.startsWith("dmin__")) {
					String field = par.substring(par.indexOf("__")+2);
					ObjectField f = o.getInput(field);
					f.setFilterDateMin(val);
				} else if(par.startsWith("dmax__")) {
					String field = par.substring(par.indexOf("__")+2);
					ObjectField f = o.getInput(field);
					f.setFilterDateMax(val);
				} else if(par.startsWith("order.")) {
					// Column order & order
					try {
						int order = val.startsWith("%") ? Integer.valueOf(val.substring(1),16).intValue() : Integer.parseInt(val);
						String field = par.substring(par.indexOf('.')+1);
						o.getInput(field).setOrder(order);
					} catch (Exception e) {
						AppLog.error(ObjectView.class, "parseSearch", "Error in parse order ", e, null);
					}
				} else if(par.startsWith("desc.")) {
					// Column order & order
					if(Tool.isTrue(val)) {
						String field = par.substring(par.indexOf('.')+1);
						ObjectField f = o.getInput(field);
						f.setOrder(- f.getOrder());
					}
				} else if(par.startsWith("dmin.")) {
					String field = par.substring(par.indexOf('.')+1);
					ObjectField f = o.getInput(field);
					f.setFilterDateMin(val);
				} else if(par.startsWith("dmax.")) {
					String field = par.substring(par.indexOf('.')+1);
					ObjectField f = o.getInput(field);
					f.setFilterDateMax(val);
				} else {
					ObjectField f = o.getInput(par);
					// For a filtered field of type 7 with search mode 2 or 3, values accumulate
					// joined by ";" instead of replacing the filter; a value already contained in
					// the filter is not added again.
					if(f.isFiltered() && f.getType()==ObjectField.TYPE_ENUM && (f.getSearch()==ObjectField.SEARCH_MULTI_CHECK || f.getSearch()==ObjectField.SEARCH_MULTI_LIST)){
						if(f.getFilter().indexOf(val)<0){
							f.setFilter(f.getFilter()+";"+val);
						}						
					}//checkbox case
					else
						f.setFilter(val);
				}
			}
		} catch(Exception e) {
			// Any error stops parsing; filters applied so far are kept and still returned as JSON.
			AppLog.log("ECORED0001", PredefinedSearch.class, "parseSearch", "Parse search error in URL: " + rsh, e);
		}
		return json ? JSONTool.filtersToJson(o, false, limited) : null;
	}

	/**
	 * Fix predefined search filter to JSON filter syntax and update database
	 * @param json Search filters in JSON
	 * @param o ObjectDB instance
	 * @param searchId Search ID is real predefined search
	 * @return Predefined filters either in JSON either compliant with GUI version
	 */
	public static String fixSearch(String json, ObjectDB o, String searchId) {
		// Anything not starting with "{" is taken as the old URL syntax; empty filters are
		// returned unchanged.
		if(!Tool.isEmpty(json) && !json.startsWith("{")) {
			// ancient syntax
			AppLog.info(PredefinedSearch.class, "fixSearch", "Fix old URL search: " + json, null);
			json = parseURL(json, o, true, true);
			// With a search id the converted filters are saved with force, skipping the owner
			// check; save errors are ignored and the converted string is still returned.
			if(searchId!=null) {
				try {
					PredefinedSearch.update(o.getGrant(), searchId, json, o, true);
					AppLog.info(PredefinedSearch.class, "fixSearch", "Fixed to JSON syntax: " + json, null);
					AuditTool.runtimeIssue("I", "Fixed old search URL to JSON syntax: " + json, "Research", searchId, 0);
				} catch (SaveException e) {
					// ignore
				}
			}
		}
						
		return json;
	}

	/**
	 * Apply predefined filters to filtered list
	 * @param o List instance
	 * @param filters Filters from predefined search
	 */
	public static void apply(ObjectDB o, JSONObject filters) {
		// Null filters or object leave the object untouched.
		if(filters==null || o==null)
			return;
		
		for(String key : filters.keySet()) {
			if(key.startsWith("order__")) {
				int ord = filters.getInt(key);
				// Keys use "__" for "."; "order__" is 7 characters, so "order__cust__name" orders
				// on "cust.name". The dmin__ and dmax__ prefixes are 6.
				key = key.substring(7).replace("__", ".");
				o.setFieldOrder(key,  ord);
			} else if(key.startsWith("dmin__")) {
				String filter = filters.getString(key);
				key = key.substring(6).replace("__", ".");
				o.getField(key, true).setFilterDateMin(filter);
			} else if(key.startsWith("dmax__")) {
				String filter = filters.getString(key);
				key = key.substring(6).replace("__", ".");
				o.getField(key, true).setFilterDateMax(filter);
			} else if(key.startsWith("group__")) {
				int gby = filters.getInt(key);
				key = key.substring(7).replace("__", ".");
				o.getField(key,  true).setGroupByOrder(gby, o);
			} else
				o.setFieldFilter(key.replace("__", "."), filters.get(key));
		}
	}

}
