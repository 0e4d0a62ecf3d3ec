/*
 * Resolves translation records to the names of the items they translate. getTranslateId finds a
 * translation row by type letter, item row id and language through the system admin grant.
 * postSearch runs after a search and fills each result row's target column, looking up the item in
 * the table chosen by the row's type letter.
 */
package com.lanvono.objects.System;

import com.lanvono.bpm.ProcessusCore;
import com.lanvono.util.Grant;
import com.lanvono.util.ObjectCore;
import com.lanvono.util.Tool;

import java.util.List;

public class Translate extends ConfigurationObject {
	private static final long serialVersionUID = 1L;

	/**
	 * Returns the m_translate row id for that type, item and language. The type-specific helpers
	 * call it, using 'F' for fields and 'O' for objects.
	 */
	public static String getTranslateId(char type, String rowId, String lang) {
		return Grant.getSystemAdmin().simpleQuery("select row_id from m_translate where tsl_type = '"+type+"' and tsl_id = "+Tool.toSQL(rowId)+" and tsl_lang = '"+Tool.toSQL(lang)+"'");
	}

	// return list with all targets corresponding to tsl_id's
	@Override
	public List<String[]> postSearch(List<String[]> results) {
		try {
			// Columns are located by field name, so the lookups follow the search's column order.
			int iType = getFieldIndex("tsl_type");
			int iId = getFieldIndex("tsl_id");
			int iTarget = getFieldIndex("tsl_target");

			String sql = null;
			String res = null;
			for (int i = 0; i < results.size(); i++) {
				sql = null;
				res = null;

				String[] row = results.get(i);
				// A row with fewer than two columns stops the loop and returns the list with later
				// rows untouched.
				if (row.length < 2) return results;
				String id = row[iId];

				try {
				// The first character of the type selects the source table; a type not listed here
				// leaves res null, so the target is cleared.
				switch (row[iType].charAt(0)) {
				case 'A': // action
					sql = "select act_name from m_action where row_id=" + id;
					res = getGrant().simpleQuery(sql);
					break;
				case 'B': // doc index
					sql = "select din_name from m_docindex where row_id=" + id;
					res = getGrant().simpleQuery(sql);
					break;
				case 'C': // crosstab
					sql = "select ctb_name from m_crosstab where row_id=" + id;
					res = getGrant().simpleQuery(sql);
					break;
				case 'F': // field
					sql = "select fld_name from m_field where row_id=" + id;
					res = getGrant().simpleQuery(sql);
					break;
				case 'G': // graph
					sql = "select gph_name from m_graph where row_id=" + id;
					res = getGrant().simpleQuery(sql);
					break;
				case 'K': // objfield
				case 'L':
					// Object-field links resolve to object, field and order joined by commas, for
					// example MyObject,myField,3.
					sql = "select o.obj_name, f.fld_name, l.obf_order from m_objfield l, m_object o, m_field f where l.obf_object_id=o.row_id and l.obf_field_id=f.row_id and l.row_id="+id;
					// get(0) throws when no row matches. The row's target is then left empty and
					// later rows are still filled.
					String[] ress = getGrant().query(sql).get(0);
					res = ress[0]+","+ress[1]+","+ress[2];
					break;
				case 'O': // object
					res = ObjectCore.getObjectName(id);
					break;
				case 'P': // process
					res = ProcessusCore.getProcessName(id);
					break;
				case 'Q': // research
					sql = "select rch_name from m_research where row_id=" + id;
					res = getGrant().simpleQuery(sql);
					break;
				case 'R': // field type
					sql = "select flt_code from m_field_type where row_id=" + id;
					res = getGrant().simpleQuery(sql);
					break;
				case 'S': // shortcut
					sql = "select shc_name from m_shortcut where row_id=" + id;
					res = getGrant().simpleQuery(sql);
					break;
				case 'T': // activity
					sql = "select p.pcs_name, t.acy_name from bpm_activity t, bpm_process p where t.acy_process_id=p.row_id and t.row_id="+id;
					ress = getGrant().query(sql).get(0);
					// Activities resolve to process name and activity name, for example
					// MyProcess,MyActivity.
					res = ress[0]+","+ress[1];
					break;
				case 'V': // view
					sql = "select viw_name from m_view where row_id=" + id;
					res = getGrant().simpleQuery(sql);
					break;
				case 'Z': // field area
					sql = "select ofa_name from m_objfield_area where row_id=" + id;
					res = getGrant().simpleQuery(sql);
					break;
				}
				} catch (Exception e) { res = null; }

				// The result array is written in place; the value is null when the lookup failed
				// or the type is unknown.
				row[iTarget] = res;
			}

			// On an outer failure, the list is returned with the rows filled so far.
			return results;
		} catch (Exception e) { return results; }
	}
}
