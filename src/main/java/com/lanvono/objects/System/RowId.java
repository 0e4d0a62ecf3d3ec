/*
 * Lists the database's sequences as rows in place of the table's own rows when the grant's vendor
 * is Oracle and the USE_ORACLE_SEQUENCE flag is set; otherwise it behaves as a normal object.
 * postLoad picks the mode by making the sequences list non-null, and getCount, select, search and
 * isActionEnable all branch on that. prepareSeqList fills the list from user_sequences, applying
 * the rid_table filter and the sort order of the two fields. The rebuild methods renumber row ids
 * or recreate sequences through SQLTool.
 */
package com.lanvono.objects.System;

import com.lanvono.util.AppLog;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.SQLTool;

import java.util.ArrayList;
import java.util.List;

/**
 * RowId objects
 */
public class RowId extends ObjectDB
{
	private static final long serialVersionUID = 1L;

	/**
	 * Null means normal table mode; a non-null list (even empty) means sequence mode. Each row
	 * holds rownum, sequence name and last number, in that order.
	 */
	List<String[]> sequences = null;

	@Override
	public void postLoad()
	{
		super.postLoad();
		// Vendor 4 with Oracle sequences: list the sequences instead of the table rows
		if (getGrant().getDBVendor()==DB_ORACLE && getGrant().getFlagParameter("USE_ORACLE_SEQUENCE")) {
			// Sequence rows cannot be edited, so the object is made read-only with no form and no
			// row limit.
			sequences = new ArrayList<String[]>();
			setReadOnly(true);
			setForm(false);
			setLimit(false);
		}
	}

	@Override
	public long getCount(int df) {
		if (sequences==null) {
			return super.getCount(df);
		}
		// The list is only fetched when empty, so an empty result is queried again on every count.
		if (sequences.isEmpty()) prepareSeqList();
		return sequences.size();
	}

	@Override
	public boolean select(String id, boolean ensureVersion) {
		if (sequences==null) {
			return super.select(id, ensureVersion);
		}
		for (int i=0; i<sequences.size(); i++) {
			// Column 0 is the rownum, so the id matched here is the row's position in the last
			// query result, not a database key.
			String rid = sequences.get(i)[0];
			if (id.equals(rid)) {
				setValues(sequences.get(i));
				return true;
			}
		}
		return false;
	}

	@Override
	public List<String[]> search(boolean headerOnly, int df) {
		if (sequences==null) {
			return super.search(headerOnly, df);
		} else {
			// Always queried again so the current filter and sort are applied; this also replaces
			// the list that select and getCount read.
			prepareSeqList();
			return sequences;
		}
	}

	@Override
	public boolean isActionEnable(String[] row, String action) {
		// Sequence rebuild actions are offered only in sequence mode.
		if (action.startsWith("SYS_REBUILD_SEQ")) return sequences!=null;
		return super.isActionEnable(row, action);
	}

	private void prepareSeqList() {
		ObjectField table = getField("rid_table");
		ObjectField curval = getField("rid_curval");
		String query = "select rownum, sequence_name, last_number from user_sequences";
		if (table.isFiltered()) {
			query += " where sequence_name like '"+Tool.toSQL(table.getFilter())+"'";
		}
		// The sign of getOrder gives the direction: positive is ascending, negative is descending,
		// zero is unsorted. For example nT=1, nV=-1 gives "order by sequence_name asc, last_number
		// desc".
		int nT = table.getOrder();
		int nV = curval.getOrder();
		if (nT!=0 || nV!=0) {
			query+=" order by ";
			if (nT>0) {
				query+="sequence_name asc";
			} else if (nT<0) {
				query+="sequence_name desc";
			}
			if (nT!=0 && nV!=0) query+=", ";
			if (nV>0) {
				query+="last_number asc";
			} else if (nV<0) {
				query+="last_number desc";
			}
		}
		sequences= getGrant().query(query);
	}

	/**
	 * Rebuild the missing Oracle sequences associated to tables
	 */
	public synchronized String rebuildSequences(String datasource) {
		// Targets the distinct tables of objects with no obj_rowid_id, skipping the 'select'
		// pseudo-table; each result of rebuildSequence is ignored and a fixed text is returned.
		List<String[]> tables = getGrant().query("select distinct obj_dbtable from m_object where obj_dbtable is not null and obj_dbtable <> 'select' and obj_rowid_id is null");
		for(int i=0; i<tables.size(); i++)
			SQLTool.rebuildSequence(datasource, tables.get(i)[0]);
		return "Ok, see server logs for more information.";
	}

	/**
	 * Rebuild the missing Oracle sequence associated to the current row
	 */
	public String rebuildSequence(String datasource) {
		if (select(getRowId())) {
			String seq = getField("rid_table").getValue();
			// Drops the last four characters of the sequence name to get the table, e.g.
			// "ORDERS_SEQ" gives "ORDERS"; a name shorter than four characters makes substring
			// throw.
			String table = seq.substring(0, seq.length()-4);
			return SQLTool.rebuildSequence(datasource, table) ? "OK#INFO" : "KO#ERROR";
		}
		return null;
	}

	/**
	 * Rebuild rows ids
	 */
	public synchronized String rebuildRowId(String table) {
		List<String> stmt = new ArrayList<String>();
		// Finds every column in another table that links to a row of this table (links with no
		// referenced field), with that object's delspec to narrow the update.
		String query = "select distinct o.obj_dbtable, f.fld_dbname, o.obj_delspec "+
		" from m_objfield l, m_object o, m_object s, m_field f"+
		" where l.obf_ref_field_id is null and l.obf_ref_object_id = s.row_id and s.obj_dbtable = '"+Tool.toSQL(table)+"'"+
		" and o.row_id = l.obf_object_id and f.row_id = l.obf_field_id";
		List<String[]> links = getGrant().query(query);
		long rid = 1;
		List<String[]> rows = getGrant().query("select row_id from "+table+" order by row_id");
		for (int i=0; i<rows.size(); i++) {
			long id = Tool.parseLong(rows.get(i)[0], 0);
			// Renumbers row ids to 1..n in ascending order: ids 1, 4, 7 become 1, 2, 3. The new id
			// is always below the old one and below every id still to be moved, so no update hits
			// an existing row. An unparsable id reads as 0, is left as is, but still takes a slot.
			if (rid < id) {
				stmt.add("update "+table+" set row_id="+rid+" where row_id="+id);
				for (int j=0; j<links.size(); j++) {
					String[] link = links.get(j);
					// The linked value is rewritten as a quoted string, with the delspec ANDed in
					// when it is not empty.
					stmt.add("update "+link[0]+" set "+link[1]+"='"+rid+"' where "+link[1]+"='"+id+"'"+(link[2].length()>0 ? " and ("+link[2]+")" : ""));
				}
			}
			rid++;
		}
		// All statements go through one updateAll call; the log runs only when its result is
		// non-negative and the table had rows, giving the last old id and the row count as the new
		// max.
		int success = getGrant().updateAll(stmt);
		if (success>=0 && !rows.isEmpty()) {
			AppLog.info(getClass(),"rebuildRowId", "Table "+table+" defragmented : old max id="+rows.get(rows.size()-1)[0]+", new max id="+(rid-1), null);
		}
		return null;
	}

}
