package com.lanvono.util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Custom web service based implementation for an object
 */
public class ObjectService extends ScriptedObjectDB {
	private static final long serialVersionUID = 1L;
	protected transient JSONObject config = null;

	/**
	 * Return the service config
	 * @return config
	 */
	public JSONObject serviceConfig() {
		return this.config;
	}
	
	/**
	 * Count through the script's <code>count</code> function, if any
	 */
	public long countService() {
		Long c = 0L;
		if(isScripted()) {
			try {
				prepareSource();// Prepare context (java classes etc)
				Object res = m_scriptengine.eval(""
					+"if (" + getName() + ".count !== undefined) "+
					getName() + ".count.call(_" + getName() + ");"
				, m_bindings);
				if (res !=null ) {
					if (res instanceof Integer) {
						c = ((Integer)res).longValue();
					} else if (res instanceof Long) {
						c = ((Long)res);
					} else if (res instanceof Float) {
						c = ((Float)res).longValue();
					} else if (res instanceof Double) {
						c = ((Double)res).longValue();
					}
				}
			} catch (Exception e) {
				AppLog.log("ECORESC002", getClass(), "countService", e.getMessage(), getGrant());
			}
		}
		return c;
	}
	
	/**
	 * Search through the script's <code>search</code> function, if any
	 */
	public List<String[]> searchService(boolean pagine) {
		List<String[]> rows = new ArrayList<String[]>();
		if (isScripted()) {
			try {
				prepareSource();// Prepare context (java classes etc)
				Object res = m_scriptengine.eval(""
					+"if (" + getName() + ".search !== undefined) "+
					getName() + ".search.call(_" + getName() + ", " + pagine + ");"
				, m_bindings);
				if (res !=null && res instanceof List) {
					for (Object i : (List<?>)res) {
						if (i instanceof String[]) {
							rows.add((String[])i);
						} else if (i instanceof List<?>) {
							List<?> v = (List<?>)i;
							String row[] = new String[v.size()];
							for (int k = 0; k < row.length; k++) row[k] = (String) v.get(k);
							rows.add(row);
						}
					}
				}
			} catch (Exception e) {
				AppLog.log("ECORESC002", getClass(), "searchService", e.getMessage(), getGrant());
			}
		}
		return rows;
	}

	/**
	 * Select through the script's <code>select</code> function, if any
	 */
	public boolean selectService(String rowId, boolean copy) {
		Boolean b = false;
		if(isScripted()) {
			try {
				prepareSource();// Prepare context (java classes etc)
				Object res = m_scriptengine.eval(""
					+"if (" + getName() + ".select !== undefined) "+
					getName() + ".select.call(_" + getName() + ", " + JSONObject.quote(rowId) + ", " + copy + ");",
					m_bindings);
				if(res != null && res instanceof Boolean)
					b = (Boolean)res;
			} catch (Exception e) {
				AppLog.log("ECORESC002", getClass(), "selectService", e.getMessage(), getGrant());
			}
		}
		return b;
	}
	
	/**
	 * Get a document through the script's <code>document</code> function, if any
	 */
	public DocumentDB dbdocService(String rowId, String fieldName) {
		if(isScripted()) {
			try {
				prepareSource();// Prepare context (java classes etc)
				Object res = m_scriptengine.eval(""
					+"if (" + getName() + ".document !== undefined) "+
					getName() + ".document.call(_" + getName() + ", " + JSONObject.quote(rowId) + ");", m_bindings);
				if (res !=null && res instanceof DocumentDB) {
					return (DocumentDB)res;
				}
			} catch (Exception e) {
				AppLog.log("ECORESC002", getClass(), "dbdocService", e.getMessage(), getGrant());
			}
		}
		return null;
	}
	
	/**
	 * Create through the script's <code>create</code> function, if any
	 */
	public String createService() {
		if(isScripted()) {
			try {
				prepareSource();// Prepare context (java classes etc)
				Object res = m_scriptengine.eval(""
					+"if (" + getName() + ".create !== undefined) "+
					getName() + ".create.call(_" + getName() + ");"
				, m_bindings);
				
				if (res == null || !(res instanceof String)) {
					return null;
				}
				
				return (String) res;
			} catch (Exception e) {
				AppLog.log("ECORESC002", getClass(), "createService", e.getMessage(), getGrant());
			}
		}
		return null;
	}
	
	/**
	 * Update through the script's <code>update</code> function, if any
	 */
	public String updateService() {
		if(isScripted()) {
			try {
				prepareSource();// Prepare context (java classes etc)
				Object res = m_scriptengine.eval(""
					+"if (" + getName() + ".update !== undefined) "+
					getName() + ".update.call(_" + getName() + ");"
				, m_bindings);
				if (res == null || !(res instanceof String)) {
					return null;
				}
				
				return (String) res;
			} catch (Exception e) {
				AppLog.log("ECORESC002", getClass(), "updateService", e.getMessage(), getGrant());
			}
		}
		return null;
	}
	
	/**
	 * Delete through the script's <code>del</code> function, if any
	 */
	public String deleteService() {
		if(isScripted()) {
			try {
				prepareSource();// Prepare context (java classes etc)
				Object res = m_scriptengine.eval(""
					+"if (" + getName() + ".del !== undefined) "+
					getName() + ".del.call(_" + getName() + ");"
				, m_bindings);
				if (res == null || !(res instanceof String)) {
					return null;
				}
				
				return (String) res;
			} catch (Exception e) {
				AppLog.log("ECORESC002", getClass(), "deleteService", e.getMessage(), getGrant());
			}
		}
		return null;
	}

	/**
	 * Run the script's function named as the action, if any
	 */
	public Object actionService(String action) {
		if(isScripted()) {
			try {
				prepareSource();// Prepare context (java classes etc)
				Object res = m_scriptengine.eval(""
					+"if (" + getName() + "." +action + " !== undefined) "+
					getName() + "." + action + ".call(_" + getName() + ");"
				, m_bindings);
				
				if (res == null) {
					return null;
				}
				
				return res;
			} catch (Exception e) {
				AppLog.log("ECORESC002", getClass(), "actionService", e.getMessage(), getGrant());
			}
		}
		return null;
	}
}
