/*
 * Presents an LDAP directory as a read-only business object. postLoad parses the JSON search spec
 * into config once, opens the LDAPTool and, when config lists "fields", appends one read-only
 * string field per entry and rebuilds the field areas and template. Count and search send the
 * filter built by getSearchQuery under config "basedn". Select reads one entry by a DN made from
 * the row id attribute. Create, update, delete and actions always return "NOT_AVAILABLE".
 */
package com.lanvono.util;

import com.lanvono.util.tools.LDAPTool;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ObjectServiceLDAP extends ObjectService {
	private static final long serialVersionUID = 1L;
	/**
	 * Null until postLoad succeeds. Count, search and select call it directly, so without it they
	 * throw, log the error and fall back to 0, an empty list or false.
	 */
	protected transient LDAPTool ldap = null;

	@Override
	public void postLoad() {
		super.postLoad();
		try {
			if (config == null) {
				try {
					// Configuration is read from the search spec
					config = new JSONObject(getSearchSpec());
					ldap = new LDAPTool(config.getString("url"), config.optString("userdn"), config.optString("userpassword"));
				} catch (Exception e) {
					// Both are reset so the next postLoad retries parsing and connecting; the
					// rethrow reaches the outer catch, which logs it.
					config = null;
					ldap = null;
					throw e;
				}
			}
			
			// Paging is turned off, and the search limit comes from config "limit", or else from
			// the grant's maximum rows.
			setLimit(false); // No multiple pages in search
			setSearchLimit((int) getLimit());
			
			JSONArray fields = config.optJSONArray("fields");
			if (fields != null) {
				FieldArea fa = new FieldArea("1", this.getName()+"-1", this.getDisplay(), 1, false);
				for (int i = 0; fields != null && i < fields.length(); i++) {
					JSONObject field = fields.getJSONObject(i);
					String name = field.getString("name");
					ObjectField of = new ObjectField(ObjectField.TYPE_STRING);
					of.setName(name);
					of.setInput(name);
					of.setFullInput(name);
					of.setColumn(field.getString("attribute"));
					of.setDisplay(field.optString("label", name));
					of.setSize(100);
					of.setRequired(false);
					// A third field without "order" gets 30; one with "order": 5 gets 50.
					of.setOrderInObject(field.optInt("order", (i + 1)) * 10);
					of.setDefault("");
					of.setHelp(field.optString("help", ""));
					of.setVisibilityDefault(ObjectField.VIS_BOTH);
					of.setVisibility(ObjectField.VIS_BOTH);
					of.setSearchDefault(ObjectField.SEARCH_MONO);
					of.setSearch(ObjectField.SEARCH_MONO);
					of.setUpdatableDefault(ObjectField.UPD_READ_ONLY);
					of.setUpdatable(ObjectField.UPD_READ_ONLY);
					fa.addField(of);
					this.getFields().add(of);
				}

				// Re-create template with new fields
				this.getFieldAreas().clear();
				// An empty area "0" comes before the area holding the generated fields, and then
				// the template is rebuilt.
				this.getFieldAreas().add(new FieldArea("0", this.getName()+"-0", this.getDisplay(), 0, false));
				this.getFieldAreas().add(fa);
				prepareTemplate();
			}
		} catch(Exception e) {
			AppLog.log("ECORESV001", getClass(), "postLoad", "", e, getGrant());
		}
	}

	private String getRowIdAttr() {
		String r = getRowIdField().getColumn();
		// An empty column, or the value "row_id", falls back to the attribute "uid".
		return Tool.isEmpty(r) || "row_id".equals(r) ? "uid" : r;
	}

	/**
	 * Filters cn=Jo% and mail=a give "(&(cn=Jo*)(mail=a))". A single filter stays unwrapped, and
	 * none gives "(uid=*)" with the default row id attribute. Config "filter", written without
	 * outer parentheses, is ANDed in front. Empty or "%" filters are skipped.
	 */
	private String getSearchQuery() {
		String flt = "";
		int n = 0;
		for (ObjectField f : this.getFields()) {
			if (!f.isTechnicalField() && !Tool.isEmpty(f.getColumn())) {
				if (Tool.isEmpty(f.getFilter()) || "%".equals(f.getFilter())) continue;
				flt += "(" + f.getColumn() + "=" + escapeFilterValue(f.getFilter()).replaceAll("%", "*") + ")";
				++n;
			}
		}
		if (n > 1) flt = "(&" + flt + ")";
		else if (n == 0) flt = "(" + this.getRowIdAttr() + "=*)";
		if (config.has("filter")) flt = "(&(" + config.getString("filter") + ")" + flt + ")";
		return flt;
	}

	/**
	 * Backslash, parentheses and NUL become hex escapes of LDAP filter syntax. "*" is left as is,
	 * and "%" is turned into "*" only after this escaping.
	 */
	private static String escapeFilterValue(String v) {
		StringBuilder sb = new StringBuilder();
		for (char c : v.toCharArray()) {
			switch (c) {
				case '\\': sb.append("\\5c"); break;
				case '(': sb.append("\\28"); break;
				case ')': sb.append("\\29"); break;
				case '\0': sb.append("\\00"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	private String[] getReturnAttrs() {
		ArrayList<String> attrs = new ArrayList<>();
		attrs.add(this.getRowIdAttr());
		for (ObjectField f : this.getFields()) {
			if (!f.isTechnicalField() && !Tool.isEmpty(f.getColumn())) attrs.add(f.getColumn());
		}
		return attrs.toArray(new String[attrs.size()]);
	}
	
	/**
	 * Holds the columns of fields with a non-zero sort order, followed last by the row id
	 * attribute.
	 */
	private String[] getSortAttrs() {
		ArrayList<String> attrs = new ArrayList<>();
		for (ObjectField f : this.getFields()) {
			if (!f.isTechnicalField() && !Tool.isEmpty(f.getColumn()) && f.getOrder()!=0) attrs.add(f.getColumn());
		}
		attrs.add(this.getRowIdAttr());
		return attrs.toArray(new String[attrs.size()]);
	}
	
	private long getLimit() {
		try {
			return this.config.getLong("limit");
		} catch (Exception e) {
			return getGrant().getMaxRows();
		}
	}

	@Override
	public long countService() {
		try {
			// Only the row id attribute is fetched, and the count is the number of entries
			// returned, so it is capped by the same limit as search.
			JSONArray records = ldap.search(config.optString("basedn"), getSearchQuery(), config.optBoolean("subtree", true), new String[] { this.getRowIdAttr() }, null, this.getLimit(), true);
			return records == null ? 0 : records.length();
		} catch (Exception e) {
			AppLog.log("ECORESV001", getClass(), "countService", "", e, getGrant());
		}
		return 0;
	}
	
	@Override
	public List<String[]> searchService(boolean pagine) {
		List<String[]> rows = new ArrayList<String[]>();
		try {
			JSONArray records = ldap.search(config.optString("basedn"), getSearchQuery(), config.optBoolean("subtree", true), this.getReturnAttrs(), this.getSortAttrs(), this.getLimit(), false);
			for(int i = 0; records != null && i < records.length(); i++) {
				JSONObject record = records.getJSONObject(i);
				
				// Slot 0 holds the row id, and other values go to each field's index; attributes
				// missing from the entry leave null. An entry lacking the row id attribute throws,
				// ending the search with the rows gathered so far.
				String[] row = new String[this.getFields().size()];
				row[0] = record.getString(this.getRowIdAttr());
				
				for (ObjectField f : this.getFields()) {
					if (!Tool.isEmpty(f.getColumn())) {
						if (record.has(f.getColumn())) row[f.getIndex(this)] = record.get(f.getColumn()).toString();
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
		try {
			String rowIdAttr = this.getRowIdAttr();
			// For example, row id 42 and basedn "ou=people" give "uid=42,ou=people". A missing
			// entry or attribute throws, which is logged and yields false.
			JSONObject record = ldap.get(rowIdAttr+"="+rowId+","+config.optString("basedn"), false);
			
			this.setRowId(record.getString(rowIdAttr));
			for (ObjectField f : this.getFields()) {
				if (!Tool.isEmpty(f.getColumn())) {
					if (record.has(f.getColumn())) f.setValue(record.get(f.getColumn()).toString());
				}
			}
			
			return true;
		} catch(Exception e) {
			AppLog.log("ECORESV001", getClass(), "selectService", "", e, getGrant());
		}
		return false;
	}
	
	@Override
	public String createService() {
		// Directory entries are read-only here.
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
