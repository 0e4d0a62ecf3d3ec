package com.lanvono.util.engine;

import com.lanvono.bpm.Alert;
import com.lanvono.bpm.ProcessusInterface;
import com.lanvono.util.Action;
import com.lanvono.util.AppLog;
import com.lanvono.util.CronJob;
import com.lanvono.util.Crosstab;
import com.lanvono.util.DocumentDB;
import com.lanvono.util.FieldArea;
import com.lanvono.util.FieldStateTransition;
import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.Link;
import com.lanvono.util.LinkDatamap;
import com.lanvono.util.Message;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectData;
import com.lanvono.util.ObjectField;
import com.lanvono.util.ObjectFieldSearch;
import com.lanvono.util.ObjectService;
import com.lanvono.util.ObjectVisibility;
import com.lanvono.util.PrintTemplate;
import com.lanvono.util.Tool;
import com.lanvono.util.UndoRedo;
import com.lanvono.util.exceptions.ActionException;
import com.lanvono.util.exceptions.CreateException;
import com.lanvono.util.exceptions.DeleteException;
import com.lanvono.util.exceptions.MethodException;
import com.lanvono.util.exceptions.PrintException;
import com.lanvono.util.exceptions.ValidateException;
import com.lanvono.util.integration.ObjectXML;
import com.lanvono.util.tools.DocTool;
import com.lanvono.util.tools.IndexTool;
import com.lanvono.util.tools.SQLTool;
import com.lanvono.util.tools.SocialTool;
import com.lanvono.util.tools.StringIntern;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ObjectManager extends DBAccess implements com.lanvono.ejbs.ObjectManagerEJB {

	///////////////////////////////////////////////////////////////////////////
	// VALIDATION

	/**
	 * Validate the current object fields
	 * @param obj SIMPLICITEÂ® business object
	 * @return valid values or error details
	 * @throws Exception on unexpected exception
	 */
	public Message validate(ObjectDB obj) throws Exception {
		Message msg = new Message();

		// Check if access is granted
		if(!obj.getGrant().accessObject(obj.getName())) {
			msg.raiseError("ERR_GRANT");
			return msg;
		}
		
		List<String> ret = new ArrayList<>();
		
		// Add default values
		if(obj.isNew()) {
			obj.addDefaultValues();
		}
		
		// Apply constraints
		obj.applyFieldConstraints(13);
		
		if(obj.getStatusField()!=null && obj.getStatus()!=null && obj.getOldStatus()!=null
				&& !obj.getStatus().equals(obj.getOldStatus())) {
			List<String> tmp = null;
			try {
				tmp = obj.preStateTransition(obj.getOldStatus(), obj.getStatus());
			} catch(Exception e) {
				AppLog.log("ECORED0001", getClass(), "validate", "preStateTransition hook error", e, obj.getGrant());
				tmp = new ArrayList<>();
				tmp.add("ERR_EXCEPTION:"+e.getClass().getSimpleName()+" ("+e.getMessage()+")");
			}

		    if(tmp!=null && !tmp.isEmpty()) {
		    	ret.addAll(tmp);
		    }
		}

		// Object pre-validation
		List<String> tmp = null;
		try {
			tmp = obj.preValidate();
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "validate", "preValidate hook error", e, obj.getGrant());
			tmp = new ArrayList<>();
			tmp.add("ERR_EXCEPTION:"+e.getClass().getSimpleName()+" ("+e.getMessage()+")");
		}
		if(tmp!=null && !tmp.isEmpty())	ret.addAll(tmp);

		for(int i=0; i<obj.getFields().size(); i++) {
			ObjectField f = obj.getField(i);
			// Fields validation
			tmp = f.validate(obj);
			if(tmp!=null && !tmp.isEmpty()) {
				for(int k=0; k<tmp.size(); k++) {
					AppLog.log("DCORED0001", getClass(), "validate", "Validation error on "+obj.getName()+"."+f.getFullInput()+": "+tmp.get(k));
				}
				ret.addAll(tmp);
			}
		}

		if(!obj.isServiceSpecific() && ret.isEmpty()) {
			ObjectField rowIdField = obj.getRowIdField();
			if(searchRowId(obj, rowIdField.getValue())!=null) {
				String r = "ERR_USERKEY:";
				boolean addSep = false;
				for(int i=0; i<obj.getFunctId().size(); i++) {
					ObjectField f = obj.getFunctId().get(i);
					if(f.getType()!=ObjectField.TYPE_ID && !f.isEmpty()) {
						r += (addSep ? ", " : "")+f.getDisplay()+" "+f.getValue();
						addSep = true;
					}
				}
				ret.add(r);
			}
		}

		if(!ret.isEmpty()) {
			boolean err = false;
			for(int i=0; i<ret.size(); i++) {
				String r = ret.get(i);
				if(msg.raiseMessage(r)) {
					err = true;
				}
			}
			if(err) {
				return msg;
			}
		}

		ret.clear();

		// Object post-validation
		try {
			tmp = obj.postValidate();
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "validate", "postValidate hook error", e, obj.getGrant());
			tmp = new ArrayList<>();
			tmp.add("ERR_EXCEPTION:"+e.getClass().getSimpleName()+" ("+e.getMessage()+")");
		}
		if(tmp!=null && !tmp.isEmpty()) {
			ret.addAll(tmp);
		}

		boolean empty = true;

		String log = "Result:";
		if(!ret.isEmpty()) {
			for(String m : ret) {
				log += " "+m;
				if(msg.raiseMessage(m)) {
					empty = false;
				}
			}
		}

		// Returned values
		AppLog.logObject(obj.getGrant(), obj, "validate", "", "", null, log);

		if(!empty) {
			return msg;
		}
		
		msg.put("data",obj.getData());
		return msg;
	}

	///////////////////////////////////////////////////////////////////////////
	// VALIDATE FILTERS

	/**
	 * Validate the current object filters
	 * @param obj SIMPLICITEÂ® business object
	 * @return valid values or error details
	 * @throws Exception on unexpected exception
	 */
	public Message validateSearch(ObjectDB obj) throws Exception {
		Message msg = new Message();

		// Check if access is granted
		if(!obj.getGrant().accessObject(obj.getName())) {
			msg.raiseError("ERR_GRANT");
			return msg;
		}

		List<String> ret = new ArrayList<>();
		
		// Object pre-validation
		List<String> tmp = null;
		try {
			tmp = obj.preValidateSearch();
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "validateSearch", "preValidateSearch hook error", e, obj.getGrant());
			tmp = new ArrayList<>();
			tmp.add("ERR_EXCEPTION:"+e.getClass().getSimpleName()+" ("+e.getMessage()+")");
		}
		if(tmp!=null && !tmp.isEmpty()) {
			ret.addAll(tmp);
		}

		List<ObjectField> semis = new ArrayList<>();
		boolean hasSemiNotEmpty = false;
		for(int i=0; i<obj.getFields().size(); i++) {
			ObjectField f = obj.getField(i);
			// fields validation
			tmp = f.validateFilter(obj);
			if(tmp!=null && !tmp.isEmpty()) {
				ret.addAll(tmp);
			}
			if(f.getSearch()!=0 && f.getSearchRequired()==1) {
				semis.add(f);
				if(!f.isFilterEmpty()) {
					hasSemiNotEmpty = true;
				}
			}
		}

		if(!semis.isEmpty() && !hasSemiNotEmpty) {
			StringBuilder fs = new StringBuilder();
			for(int i=0; i<semis.size(); i++) {
				fs.append((i==0 ? "" : ",")+semis.get(i).getDisplay());
			}
			ret.add("ERR_SEARCHREQUIRED_SEMI:"+fs);
		}

		// Object post-validation
		try {
			tmp = obj.postValidateSearch();
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "validateSearch", "postValidateSearch hook error", e, obj.getGrant());
			tmp = new ArrayList<>();
			tmp.add("ERR_EXCEPTION:"+e.getClass().getSimpleName()+" ("+e.getMessage()+")");
		}
		if(tmp!=null && !tmp.isEmpty()) {
			ret.addAll(tmp);
		}

		// Returned values
		if(!ret.isEmpty()) {
			boolean err = false;
			for(int i=0; i<ret.size(); i++) {
				String r = ret.get(i);
				if(msg.raiseMessage(r)) {
					err = true;
				}
			}
			if(err) {
				return msg;
			}
		}

		msg.put("data",obj.getData());
		return msg;
	}

	///////////////////////////////////////////////////////////////////////////
	// SEARCH

	/**
	 * Search the row identifier of another record having the same user key
	 * @param obj SIMPLICITEÂ® business object
	 * @param notId ROWID excluded
	 * @return the row ID found or null
	 * @throws Exception on unexpected exception
	 */
	public String searchRowId(ObjectDB obj, String notId) throws Exception {
		ObjectField rowIdField = obj.getRowIdField();
		String req = "select "+rowIdField.getDBName()+" from "+obj.getTable()+" where ";
		ArrayList<ObjectField> hosts = new ArrayList<>();
		for(int i=0; i<obj.getFields().size(); i++) {
			ObjectField f = obj.getField(i);
			if(f.isPersistent() && f.isFunctId() && !f.isReferenced()) {
				req += f.getDBName()+"=? and ";
				hosts.add(f);
			}
		}
		if(!Tool.isEmpty(notId) && !notId.equals(ObjectField.DEFAULT_ROW_ID)) {
			req += rowIdField.getDBName()+"<>?";
			hosts.add(new ObjectField(rowIdField.getType(), notId));
		} else {
			req += "1=1";
		}

		String id = simpleQuery(obj.getDataSource(), null, req, hosts);
		if(id!=null && id.length()==0) {
			id = null;
		}
		return id;
	}

	/**
	 * Search in table
	 * @param obj SIMPLICITEÂ® business object
	 * @param pagine use user params limit (PAGINATION)
	 * @param singleRow for get only the 1st row
	 * @return all the data
	 * @throws Exception on unexpected exception
	 */
	public ObjectData search(ObjectDB obj, boolean pagine, boolean singleRow) throws Exception {
		int maxRows = obj.isMoreRows() ? obj.getGrant().getMaxRows() : obj.getGrant().getMinRows();
		return search(obj, pagine, maxRows, singleRow);
	}

	/**
	* Search in table
	* @param obj SIMPLICITEÂ® business object
	* @param pagine use user params limit (PAGINATION)
	* @param maxRows max rows returned (<=0 if not specified)
	* @param singleRow for get only the 1st row
	* @return all the data
	* @throws Exception on unexpected exception
	*/
	public ObjectData search(ObjectDB obj, boolean pagine, int maxRows, boolean singleRow) throws Exception {
		if(maxRows<=0) maxRows = obj.isMoreRows() ? obj.getGrant().getMaxRows() : obj.getGrant().getMinRows();
		String query = obj.isQuerySpecific() ? obj.getSearchSpec() : null;
		return search(obj, query, null, pagine, maxRows, singleRow, false);
	}

	/**
	 * Search in table
	 * @param obj SIMPLICITEÂ® business object
	 * @param query defined []
	 * @param host host variables
	 * @param pagine use user params limit (PAGINATION)
	 * @param maxRows limit defined
	 * @param singleRow for get only the 1st row
	 * @param genFields generate fields from query
	 * @return all the data
	 * @throws Exception on unexpected exception
	 */
	public ObjectData search(ObjectDB obj, String query, List<ObjectField> host, boolean pagine, int maxRows, boolean singleRow, boolean genFields) throws Exception {
		// Check if access is granted
		if(!obj.getGrant().accessObject(obj.getName())) {
			AppLog.log("ERR_GRANT", getClass(), "search");
			return null;
		}
		
		try {
			obj.preSearch();
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "search", "preSearch hook error", e, obj.getGrant());
		}
		
		List<String[]> v = null;

		if(obj.isServiceSpecific()) {
			if(obj instanceof ObjectService) {
				ObjectService sobj = (ObjectService)obj;
					v = sobj.searchService(pagine);
			}
		} else {
			ArrayList<ObjectField> newFields = genFields ? new ArrayList<>() : null;

			// Prepare SQL query
			if(query==null || query.length()==0) {
				host = new ArrayList<>();
				query = getQuery(obj, host);
			} else if(!genFields) {
				host = new ArrayList<>();
				String where = makeWhere(obj, host, false, "t");
				String orderby = makeSort(obj, "t", false);
				if((where.length()>0 && where.indexOf("where (1=1)")<0) || orderby.length()>0) {
					query = "select * from ("+query+") t "+where+orderby;
				}
			}

			// Execute query
			int max = obj.useLimit() && pagine ? maxRows : 0;
			int start = obj.getCurrentPage() * max;
			v = query(obj.getDataSource(), obj.getGrant().getLogin(), query, host, start, max, obj.getSearchLimit(), newFields, obj.isQuerySpecific(), false);

			// Clear fields and field areas if necessary
			if(newFields!=null) {
				obj.setFields(newFields);
				obj.getFieldAreas().clear();
				// All fields field area
				obj.getFieldAreas().add(new FieldArea("T","",obj.getDisplay(),0,false));
				// Dummy field area
				FieldArea a = new FieldArea("0","",obj.getDisplay(),0,false);
				for(int i=0; i<newFields.size(); i++) {
					a.addField(newFields.get(i));
				}
				obj.getFieldAreas().add(a);
			}

			AppLog.logObject(obj.getGrant(), obj, "search", "", query, host, "found "+v.size()+" row(s)");
		}

		// Calculated values
		for(int i=0; v!=null && i<v.size(); i++) {
			String[] row = v.get(i);
			obj.evalCalculatedFields(1, row);
		}

		try {
			v = obj.postSearch(v);
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "search", "postSearch hook error", e, obj.getGrant());
		}

		// Update object data
		if(!singleRow) {
			obj.setCurrentPos(0);
			obj.setCurrentList(v);
		} else {
			if(v==null || v.isEmpty()) {
				return null;
			}
			obj.setValues(v.get(0), true, true);
		}

		return obj.getData();
	}

	/**
	 * Get object query through 'search' for example to use in a
	 * <code>query</code> element in an UI module view or in a print template query
	 * @param obj SIMPLICITEÂ® business object
	 * @param host parameters to complete
	 * @return the SQL query as a string
	 * @throws Exception on unexpected exception
	 */
	public String getQuery(ObjectDB obj, List<ObjectField> host) throws Exception {
		// Prepare SQL query
		String req = obj.getCacheSelect();
		if(req==null) {
			StringBuilder r = new StringBuilder("select ");
			if(obj.isDistinct())
				r.append("distinct ");
			for(int i=0; i<obj.getFields().size(); i++) {
				if(i>0) {
					r.append(", ");
				}
				ObjectField f = obj.getField(i);
				String fr = null;
				if((obj.isDistinct() && Tool.isTechnicalField(f.getName())) ||
						!f.isPersistent() ||
						(f.isReferenced() && Tool.isEmpty(f.getRefFieldDBName()))) {
					fr = "null";
				} else {
					fr = obj.getTableAlias(f)+"."+f.getDBName();
				}
				if(f.getType()==ObjectField.TYPE_TIME && obj.getDataSourceVendor()==4) {
					// Vendor-specific conversion of time values
					DBSource ds = getDBSource(obj.getDataSource());
					if(ds!=null) {
						fr = ds.m_dbtotime.replaceFirst("'%TIME%'", fr);
					}
				}
				r.append(fr);
			}
			req = r.toString();
			obj.setCacheSelect(req);
		}
		req += makeFrom(obj);
		req += makeWhere(obj, host, true, null);
		req += makeSort(obj, null, !obj.isDistinct());
		return req;
	}

	/**
	 * Get all data (CSV export)
	 * @param obj SIMPLICITEÂ® business object
	 * @return all the data
	 * @throws Exception on unexpected exception
	 */
	public ObjectData searchExport(ObjectDB obj) throws Exception {
		// hook
		try {
			obj.preExport();
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "searchExport", "preExport hook error", e, obj.getGrant());
		}

		// Process rows ids if selectable (i.e. CSV export of the selected data)
		List<String> ids = obj.getSelectedIds();
		if(obj.canSelectRow() && !Tool.isEmpty(ids)) {
			ObjectField rowId = obj.getRowIdField();
			String filter = null;
			if(ids.isEmpty()) {
				filter = "is null";
			} else {
				String q = rowId.isAlphaNum() ? "'" : "";
				filter = "in (";
				for(int i=0; i<ids.size(); i++) {
					String id = rowId.isAlphaNum() ? ids.get(i).replace("'", "''") : String.valueOf(Tool.parseLong(ids.get(i), 0L));
					filter += (i>0 ? "," : "")+q+id+q;
				}
				filter += ")";
			}
			String oldFilter = rowId.getFilter();
			rowId.setFilter(filter);
			search(obj, false, false); // full export
			rowId.setFilter(oldFilter);
		} else {
			search(obj, false, false); // full export
		}

		// hook
		obj.setCurrentList(obj.postExport(obj.getCurrentList()));

		return obj.getData();
	}

	/**
	 * Search with GROUP BY clause
	 * @param obj SIMPLICITEÂ® business object
	 * @param pagine use user params limit (PAGINATION)
	 * @param maxRows max rows returned
	 * @return table of values of selected fields
	 * @throws Exception on unexpected exception
	 */
	public List<String[]> searchGroupBy(ObjectDB obj, boolean pagine, int maxRows) throws Exception {
		// Check if access is granted
		if(!obj.getGrant().accessObject(obj.getName())) {
			AppLog.log("ERR_GRANT", getClass(), "searchGroupBy");
			return null;
		}

		try {
			obj.preSearch();
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "searchGroupBy", "preSearch hook error", e, obj.getGrant());
		}

		List<ObjectField> gby = obj.getGroupByFields();
		if (gby==null) {
			return obj.search(pagine,maxRows);
		}

		List<ObjectField> oper = obj.getListOperationFields();
		String groupBy = "";
		String orderBy = "";
		Map<String,String> map = new HashMap<>();
		String req = "select ";
		if(obj.isDistinct()) {
			req += "distinct ";
		}
		for(int i=0; i<obj.getFields().size(); i++) {
			if(i>0) {
				req += ", ";
			}
			ObjectField f = obj.getField(i);
			String alias = "c"+i;
			String x = null;
			if (Tool.isEmpty(f.getDBName())) {
				// Transient field
				x = null;
			} else if(obj.isQuerySpecific() || !f.isReferenced()) {
				// Non-referenced field
				x = "t."+f.getDBName();
			} else if(!Tool.isEmpty(f.getRefFieldDBName())) {
				// Referenced field
				x = obj.getTableAlias(f)+"."+f.getDBName();
			} else {
				// Referenced field with empty reference field
				x = null;
			}
			if(x!=null && gby.contains(f)) {
				// Group field
				req += x+" as "+alias;
				groupBy += (groupBy.length()>0?", ":"")+x;
				map.put(f.getFullInput(), alias);
			} else if(x!=null && oper!=null && oper.contains(f)) {
				// Operator field
				switch(f.getListOperator()) {
					case 1:
					case 5:
						req += ("sum("+x+") as "+alias);
						break;
					case 2:
						req += ("avg("+x+") as "+alias);
						break;
					case 3:
						req += ("min("+x+") as "+alias);
						break;
					case 4:
						req += ("max("+x+") as "+alias);
						break;
					default:
						break;
		    }
			} else {
				// Null
				req += ("null as "+alias);
			}
		}
		req += ", count(*) ";

		ArrayList<ObjectField> host = new ArrayList<>();
		if(obj.isQuerySpecific()) {
			req += " from ("+obj.getSearchSpec()+") t ";
			String where = makeWhere(obj, host, false, "t");
			if(!Tool.isEmpty(where)) {
				req += where;
			}
		} else {
			req += makeFrom(obj);
			req += makeWhere(obj, host, true, null);
		}

		req += " group by "+groupBy;

		for(ObjectField f : gby) {
			if(orderBy.length()>0) orderBy += ", ";
			orderBy += "t0."+map.get(f.getFullInput()) + (f.getOrder()<0 ? " desc" : " asc");
		}

		req = "select * from ("+req+") t0 order by "+orderBy;

		// Execute query
		int max = obj.useLimit() && pagine ? maxRows : 0;
		int start = obj.getCurrentPage() * max;
		List<String[]> v = query(obj.getDataSource(), obj.getGrant().getLogin(), req, host, start, max, obj.getSearchLimit());

		try {
			v = obj.postSearch(v);
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "searchGroupBy", "postSearch hook error", e, obj.getGrant());
		}

		return v;
	}
	
	/**
	* Search for crosstab
	* @param obj SIMPLICITEÂ® business object
	* @param c crosstab
	* @return table of values of selected fields
	* @throws Exception on unexpected exception
	*/
	public List<String[]> searchCrosstab(ObjectDB obj, Crosstab c) throws Exception {
		// Check if access is granted
		if(!obj.getGrant().accessObject(obj.getName())) {
			AppLog.log("ERR_GRANT", getClass(), "searchCrosstab");
			return null;
		}
		
		List<Crosstab.Axis> columnsAxis = c.getColumnAxis(false);
		List<Crosstab.Axis> linesAxis = c.getLineAxis(false);
		List<Crosstab.Axis> valuesAxis = c.getValueAxis(false);


		try {
			obj.preSearch();
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "searchCrosstab", "preSearch hook error", e, obj.getGrant());
		}

		String req = "select ";
		List<String> list = new ArrayList<>();
		if(obj.isDistinct()) {
			req += "distinct ";
		}
		int functionsCount = 0;
		for(int i=0; i<obj.getFields().size(); i++) {
			if(i>0) {
				req += ", ";
			}
			String x = null;
			ObjectField f = obj.getField(i);
			if (Tool.isEmpty(f.getDBName())) {
				// Transient field
				x = "null";
			} else if(obj.isQuerySpecific() || !f.isReferenced()) {
				// Non-referenced field
				x = "t."+f.getDBName();
			} else if(!Tool.isEmpty(f.getRefFieldDBName())) {
				// Referenced field
				x = obj.getTableAlias(f)+"."+f.getDBName();
			} else {
				// Referenced field with empty reference field
				x = "null";
			}
			boolean groupBy = false;
			boolean function = false;
			String groupByFunction = null;
			char method = c.getMethod();
			for(int j=0; !function && j<valuesAxis.size(); j++) {
				Crosstab.Axis a = valuesAxis.get(j);
				function = a.m_field!=null && f.getInput().equals(a.m_field.getInput());
				if(function) {
					method = a.m_method;
					switch(method) {
					case 'A': groupByFunction = "AVG"; functionsCount++; break;
					case 'H': groupByFunction = "MAX"; functionsCount++; break;
					case 'L': groupByFunction = "MIN"; functionsCount++; break;
					case 'S': groupByFunction = "SUM"; functionsCount++; break;
					default: break;
					}
				}
			}
			for(int j=0; !groupBy && j<columnsAxis.size(); j++) {
				Crosstab.Axis a = columnsAxis.get(j);
				if(a.m_field!=null) {
					groupBy = f.getInput().equals(a.m_field.getInput());
				}
			}
			for(int j=0; !groupBy && j<linesAxis.size(); j++) {
				Crosstab.Axis a = linesAxis.get(j);
				if(a.m_field!=null) {
					groupBy = f.getInput().equals(a.m_field.getInput());
				}
			}
			if(groupByFunction==null && method!='T') groupByFunction = "MIN";
			if(groupBy) {
				// Group field
				req += x;
				list.add(x);
			} else if(function) {
				// Operator field
				req += groupByFunction!=null ? (groupByFunction + "(" + x + ")") : x;
			} else {
				// Null
				req += "null";
			}
		}
		
		req += Tool.isEmpty(valuesAxis) ? ", COUNT(*) " : " ";

		ArrayList<ObjectField> host = new ArrayList<>();
		if(obj.isQuerySpecific()) {
			req += " from ("+obj.getSearchSpec()+") t ";
			String where = makeWhere(obj, host, false, "t");
			if(!Tool.isEmpty(where)) {
				req += where;
			}
		} else {
			req += makeFrom(obj);
			req += makeWhere(obj, host, true, null);
		}

		if(Tool.isEmpty(valuesAxis) || (functionsCount>0 && !list.isEmpty())) {
			req += " group by ";
			for(int i=0; i<list.size(); i++) {
				req += (i>0 ? ", " : " ")+list.get(i);
			}
		}

		List<String[]> v = query(obj.getDataSource(), obj.getGrant().getLogin(), req, host);

		try {
			v = obj.postSearch(v);
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "searchCrosstab", "postSearch hook error", e, obj.getGrant());
		}

		return v;
	}

	/**
	 * Get internal request with join
	 * @param obj SIMPLICITEÂ® business object
	 * @return request with INNER JOIN and LEFT OUTER JOIN
	 */
	protected String makeFrom(ObjectDB obj) {
		// Prepare SQL query
		String req = obj.getCacheFrom();
		if(req==null) {
			req = " from "+obj.getTable()+" t";
			Map<String,String> h = new HashMap<>();
			for(int i=0; i<obj.getFields().size(); i++) {
				ObjectField f = obj.getField(i);

				if(f.isReferenced() && !Tool.isEmpty(f.getRefFieldDBName())) {
					String alias = obj.getTableAlias(f);
					if(!h.containsKey(alias)) {
						ObjectField ref = f.getParentField();
						if(ref==null) {
							AppLog.error(getClass(), "makeFrom", "Configuration error "+obj.getName()+": unable to find the parent field of "+f.getInput(), null, null);
						} else {
							String aliasRef = obj.getTableAlias(ref);
							String tbl = ref.isReferenced() ? aliasRef+"." : "t.";
							if(ref.getRefDataSource()!=null && obj.getDataSource()!=null
									&& !ref.getRefDataSource().equals(obj.getDataSource())) {
								AppLog.error(getClass(), "makeFrom", "A link ("+ref.getName()+") can't retrieve data accross different datasources", null, null);
							} else if(ref.getRefSearchSpec()!=null && ref.getRefSearchSpec().length()>0) {
								// We cannot retrieve referenced fields for virtual links
								AppLog.error(getClass(), "makeFrom", "A virtual link ("+ref.getName()+") can't retrieve referenced fields ("+f.getName()+")", null, null);
							} else if(ref.isRequired() && ref.getRefFieldName()==null) {
								req += " inner join "+f.getRefTable()+" "+alias;
								req += " on ("+tbl+f.getRefFieldDBName()+"="+alias+"."+f.getRefRowId()+")";
							} else {
								req += " left outer join "+f.getRefTable()+" "+alias;
								req += " on ("+tbl+f.getRefFieldDBName()+"="+alias+"."+f.getRefRowId()+")";
							}
							h.put(alias, StringIntern.NO);
						}
					}
				}
			}
			h.clear();
			obj.setCacheFrom(req);
		}
		return req;
	}

	/**
	* Get internal request with constraints.
	* @param obj SIMPLICITEÂ® business object
	* @param hosts host variables to feed
	* @param addSearchSpec add object search spec to where clause
	* @param tableAlias if not null, constraints field applied to this table alias
	* @return full request with WHERE clause
	*/
	protected String makeWhere(ObjectDB obj, List<ObjectField> hosts, boolean addSearchSpec, String tableAlias) {
		String req = " where ";
		ObjectDB parent = obj.getParentObject();
		String fk = obj.getParentObjectRefField();
		for(int i=0; i<obj.getFields().size(); i++) {
			ObjectField f = obj.getField(i);
			// Context integrity (parent objects FK fields)
			if(parent!=null && fk!=null
					&& !Tool.isEmpty(f.getRefSearchSpec())
					&& fk.equals(f.getName())
					&& (parent.getName().equals(f.getRefObjectName()) || parent.getName().equals(f.getRefObjectContext()))) {
				String search = new String(f.getRefSearchSpec());
				String[] v = obj.getParentValues();
				for(int j=0; v!=null && j<parent.getFields().size(); j++) {
					String name = parent.getField(j).getName();
					String value = v[j];
					search = Tool.replaceText(search, "["+name+"]", value);
					search = Tool.replaceText(search, "[VALUE:"+name+"]", value);
					if(Tool.isInternalRowIdField(name)) {
						search = Tool.replaceText(search, "[rowid]", value);
						search = Tool.replaceText(search, "[ROWID]", value);
					}
				}
				if(search.indexOf("[row_id]")<0 && search.indexOf("[VALUE:row_id]")<0) {
					req += "("+search+") and ";
				} else {
					AppLog.warning(getClass(), "makeWhere", "[VALUE:row_id] has not been replaced, need host values", null, null);
				}
			}

			String w = null;
			try {
				if(tableAlias!=null) {
					w = getFilter(obj, f, tableAlias, hosts);
				} else if(!f.isReferenced()) {
					w = getFilter(obj, f, "t", hosts);
				} else if(f.getRefFieldDBName()!=null && f.getRefFieldDBName().length()>0) {
					w = getFilter(obj, f, obj.getTableAlias(f), hosts);
				}
				if(w!=null) {
					req += w+" and ";
				}
			} catch(Exception e) {
			}
		}

		req += "("+(addSearchSpec ? obj.getSearchSpec(obj.getSearchSpec()) : "1=1" )+")";

		// Visibility (functional hierarchy)
		try {
			List<ObjectVisibility> read = obj.getGrant().getVisibility(obj.getName(), 'L');
			if(read!=null && !read.isEmpty()) {
				req += " and ((";
				for(int i=0; i<read.size(); i++) {
					if(i>0) {
						req += ") or (";
					}
					ObjectVisibility v = read.get(i);
					if(v.isOwner()) {
						req += "(t.created_by='"+obj.getGrant().getLogin()+"')";
					}
					if(v.isGroupHierarchy()) {
						if(v.isOwner()) {
							req += " and ";
						}
						req += "(t.created_by in ("+v.getGroupVisibility(obj.getGrant(), null)+"))";
					}
					if(v.getSQL()!=null) {
						if(v.isOwner() || v.isGroupHierarchy()) {
							req += " and ";
						}
						req += "("+obj.getSearchSpec(v.getSQL())+")";
					}
					if(v.getOrganization()!=null) {
						if(v.isOwner() || v.isGroupHierarchy() || v.getSQL()!=null) {
							req += " and ";
						}
						req += "(t.created_by in ("+v.getOrganizationVisibility(v.getOrganizationGroups(), null)+"))";
					}
					if(v.getExpression()!=null) {
						AppLog.warning(getClass(), "makeWhere", "Visibility: Script expression not handled in where clause", null, null);
					}
					if(v.getMethod()!=null) {
						AppLog.warning(getClass(), "makeWhere", "Visibility: Java method method not handled in where clause", null, null);
					}
				}
				req += "))";
			}
		} catch(Exception e) {
			AppLog.error(getClass(), "makeWhere", "Add visibility error", e, obj.getGrant());
		}

		return req;
	}

	/**
	 * Get internal ORDER BY clause
	 * @param obj SIMPLICITEÂ® business object
	 * @param tableAlias context table alias
	 * @param forceSortOnRowId sort using row id
	 * @return formatted ORDER BY clause or empty string
	 */
	protected String makeSort(ObjectDB obj, String tableAlias, boolean forceSortOnRowId) {
		String req = "";
		List<ObjectField> t = sort(obj);
		if(!t.isEmpty()) {
			for(int i=0; i<t.size(); i++) {
				ObjectField f = t.get(i);
				if(f.isPersistent()) {
					if(req.length()>0) req += ", ";
					String ord = (tableAlias!=null ? tableAlias+"."+f.getDBName() : obj.getTableAlias(f)+"."+f.getDBName());
					req += ord+(f.getOrder()>0 ? " asc" : " desc");
				}
			}
		}
		ObjectField f = obj.getRowIdField();
		if(forceSortOnRowId && f.isPersistent()) {
			if(req.length()>0) req += ", ";
			String ord = (tableAlias!=null ? tableAlias+"."+f.getDBName() : obj.getTableAlias(f)+"."+f.getDBName());
			req += ord+(" asc");
		}
		return req.length()>0 ? " order by "+req : "";
	}

	/**
	 * Get objects fields order
	 * @param obj SIMPLICITEÂ® business object
	 * @return array of ordered fields
	 */
	protected List<ObjectField> sort(ObjectDB obj) {
		List<ObjectField> orders = new ArrayList<>();
		for(int i=0; i<obj.getFields().size(); i++) {
			ObjectField f = obj.getField(i);
			if(f.isPersistent() && f.isOrdered()) {
				orders.add(f);
			}
		}
		for(int i=0; i<orders.size(); i++) {
			ObjectField f1 = orders.get(i);
			for(int j=i+1; j<orders.size(); j++) {
				ObjectField f2 = orders.get(j);
				if(Math.abs(f1.getOrder())>Math.abs(f2.getOrder())) {
					orders.set(i, f2);
					orders.set(j, f1);
					f1 = f2;
				}
			}
		}
		return orders;
	}

	///////////////////////////////////////////////////////////////////////////
	// SELECT

	/**
	 * Select the given item
	 * @param obj SIMPLICITEÂ® business object
	 * @param rowId item identifier
	 * @param copy copy selection ?
	 * @return item data or null
	 * @throws Exception on unexpected exception
	 */
	public ObjectData select(ObjectDB obj, String rowId, boolean copy) throws Exception {
		if(Tool.isEmpty(rowId)) {
			return null;
		}

		// Check if access is granted
		if(!obj.getGrant().accessObject(obj.getName())) {
			AppLog.log("ERR_GRANT", getClass(), "select");
			return null;
		}
		
		// Reset values if needed
		boolean creation = ObjectField.DEFAULT_ROW_ID.equals(rowId);
		if(creation) {
			obj.resetValues(true, rowId);
		}

		// Hook
		try {
			obj.preSelect(rowId, copy);
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "select", "preSelect hook error", e, obj.getGrant());
		}

		ObjectField rowIdField = obj.getRowIdField();

		// Select
		ObjectData od = null;
		if(creation) {
			// Default (empty) object
			od = obj.getData();
		} else if(obj.isServiceSpecific()) {
			// Service specific object
			if(obj instanceof ObjectService) {
				ObjectService sobj = (ObjectService)obj;
				if(sobj.selectService(rowId, copy)) {
					od = sobj.getData();
					obj.setCurrentPos(rowId);
				}
			}
		} else if(obj.isQuerySpecific()) {
			// Query specific object
			od = obj.getData();
			obj.setCurrentPos(rowId);
			obj.selectItemFromList(obj.getCurrentPos());
		} else {
			// Generic object
			// Search single row
			String old = rowIdField.getFilter();
			rowIdField.setFilter(rowId);
			od = search(obj, false, true);
			if(od!=null) {
				obj.setCurrentPos(rowId);
			}
			rowIdField.setFilter(old);
		}

		// Post select
		if(copy && od!=null) {
			obj.setCopyId(rowId);
			for(int i=0; i<obj.getFields().size(); i++) {
				ObjectField f = obj.getField(i);
				ObjectField fk = obj.getRootField(f);
				if(f==rowIdField) {
					// Reset
					f.setValue(ObjectField.DEFAULT_ROW_ID);
				} else if(fk==null && !f.isCopiable()) {
					// If not foreign key, not copiable, set default value
					f.setValue(obj.getFieldDefaultValue(f));
				} else if(fk!=null && !fk.isCopiable()) {
					// If foreign key field, not copiable, reset to blank
					f.setValue("");
				}
			}
		} else {
			obj.setCopyId(null);
		}

		try {
			obj.postSelect(rowId, copy);
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "select", "postSelect hook error", e, obj.getGrant());
		}

		return od;
	}

	///////////////////////////////////////////////////////////////////////////
	// GET COUNT

	/**
	 * Search count
	 * @param obj SIMPLICITEÂ® business object
	 * @return the number of data rows found
	 * @throws Exception on unexpected exception
	 */
	public long getCount(ObjectDB obj) throws Exception {
		long ret = 0;
		ArrayList<ObjectField> host = new ArrayList<>();
		
		try {
			obj.preSearch();
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "getCount", "preSearch hook error", e, obj.getGrant());
		}

		if(obj.isServiceSpecific()) {
			if(obj instanceof ObjectService) {
				ObjectService sobj = (ObjectService)obj;
				ret = sobj.countService();
			}
		} else {
			String ope = "";
			List<ObjectField> fields = obj.getListOperationFields();
			for(int i=0; fields!=null && i<fields.size(); i++) {
				ObjectField f = fields.get(i);
				switch(f.getListOperator()) {
					case 1:
					case 5:
						ope += (",sum("+obj.getTableAlias(f)+"."+f.getDBName()+")");
						break;
					case 2:
						ope += (",avg("+obj.getTableAlias(f)+"."+f.getDBName()+")");
						break;
					case 3:
						ope += (",min("+obj.getTableAlias(f)+"."+f.getDBName()+")");
						break;
					case 4:
						ope += (",max("+obj.getTableAlias(f)+"."+f.getDBName()+")");
						break;
					default:
						break;
				}
			}
			String sql = null;
			if(obj.isQuerySpecific()) {
				sql = "select count(*)"+ope+" from ("+obj.getSearchSpec()+") t ";
				sql += makeWhere(obj, host, false, "t");
			} else {
				if(obj.isDistinct()) { // Use distinct instead of group by
					sql = "select distinct ";
					for(int i=0; i<obj.getFields().size(); i++) {
						ObjectField f = obj.getField(i);
						if(!Tool.isTechnicalField(f.getName()) && f.getDBName()!=null && f.getDBName().length()!=0
								&& (!f.isReferenced() || (f.getRefFieldDBName()!=null && f.getRefFieldDBName().length()!=0)))
							sql += (obj.getTableAlias(f)+"."+f.getDBName()+",");
					}
					if(sql.endsWith(",")) {
						sql = sql.substring(0, sql.length()-1);
					}
					sql += makeFrom(obj);
					sql += makeWhere(obj, host, true, null);
					sql = "select count(*)"+ope+" from ("+sql+") tmp";
				} else {
					sql = "select count(t."+obj.getRowIdField().getDBName()+")"+ope+" ";
					sql += makeFrom(obj);
					sql += makeWhere(obj, host, true, null);
				}
			}

			List<String[]> v = query(obj.getDataSource(), obj.getGrant().getLogin(), sql, host);
			if(!v.isEmpty()) {
				String[] val = v.get(0);
				ret = Tool.parseLong(val[0], 0L);
				for(int i=0; fields!=null && i<fields.size(); i++) {
					fields.get(i).setListOperatorValue(val[i+1]);
				}
				v.clear();
			}
		}

		return ret;
	}

	/**
	 * Search count with Group By clause
	 * @param obj SIMPLICITEÂ® business object
	 * @return the number of data rows found
	 * @throws Exception on unexpected exception
	 */
	public long getCountGroupBy(ObjectDB obj) throws Exception {
		long ret = 0;

		ArrayList<ObjectField> host = new ArrayList<>();

		try {
			obj.preSearch();
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "getCountGroupBy", "preSearch hook error", e, obj.getGrant());
		}

		long count = getCount(obj);

		List<ObjectField> gby = obj.getGroupByFields();
		if (gby==null) {
			return count;
		}

		String groupBy = "";
		for(int i=0; i<gby.size(); i++) {
			String sep = groupBy.length()>0 ? "," : "";
			ObjectField f = gby.get(i);
			if(f.isPersistent()) {
				if(obj.isQuerySpecific() || !f.isReferenced()) {
					groupBy += sep+"t."+f.getDBName();
				} else if(!Tool.isEmpty(f.getRefFieldDBName())) {
					groupBy += sep+obj.getTableAlias(f)+"."+f.getDBName();
				}
			}
		}
		
		if(obj.isServiceSpecific()) {
			if(obj instanceof ObjectService) {
				ObjectService sobj = (ObjectService)obj;
				ret = sobj.countService();
			}
		} else {
			String sql = null;
			if(obj.isQuerySpecific()) {
				sql = "select count(distinct "+groupBy+") from ("+obj.getSearchSpec()+") t ";
				sql += makeWhere(obj, host, false, "t");
			} else {
				sql = "select count(distinct "+groupBy+") ";
				sql += makeFrom(obj);
				sql += makeWhere(obj, host, true, null);
			}

			List<String[]> v = query(obj.getDataSource(), obj.getGrant().getLogin(), sql, host);
			ret = !Tool.isEmpty(v) ? Tool.parseLong(v.get(0)[0], 0) : 0;
		}
		return ret;
	}

	///////////////////////////////////////////////////////////////////////////
	// GET REF COUNT

	/**
	 * Get reference count
	 * @param obj SIMPLICITEÂ® business object
	 * @param refname name of dependent object
	 * @param field name of reference field
	 * @return the number of data rows found
	 * @throws Exception on unexpected exception
	 */
	public long getRefCount(ObjectDB obj, String refname, String field) throws Exception {
		long ret = 0;

		// Context panel
		ObjectDB ref = obj.getGrant().getPanelObject(refname, field);
		if(ref!=null) {
			ref.resetFilters();
			// Set reference field filter
			ObjectField fref = ref.getField(field);
			if(fref!=null) {
				String rid = obj.getRowId();
				fref.setFilter(rid);
				// Get reference count
				ret = ref.getCount(0);
			}
		}

		return ret;
	}

	///////////////////////////////////////////////////////////////////////////
	// FK EXISTENCE TESTING

	/**
	 * Test if the foreign key field does actually exist in the reference table
	 * @param obj SIMPLICITEÂ® business object
	 * @param fk field to check
	 * @return true if the foreign key does exist in the reference table
	 * @throws Exception on unexpected exception
	 */
	private boolean fkExists(ObjectDB obj, ObjectField fk) throws Exception {
		if (fk != null && !fk.isEmpty()) {
			String sql = "select count(*)";

			List<LinkDatamap> ldms = fk.getLinkDataMap();

			if (ldms != null) {
				ObjectDB parent = obj.getGrant().getMainObject(fk.getRefObjectName());
				String from = makeFrom(parent);
				if(Tool.isEmpty(from)) {
					return true;
				}
				sql += (from + " where t." + fk.getRefRowId() + "=" + fk.getSQLValue());
				for (LinkDatamap ldm: ldms) {
					ObjectField panelfield = obj.getField(ldm.getPanelField());
					ObjectField mainField = parent.getField(ldm.getMainField());
					if (mainField != null && panelfield != null) {
						sql += (" and " + parent.getTableAlias(mainField) + "." + mainField.getDBName() + "=");
						if (!Tool.isEmpty(ldm.getValue())) {
							sql += (Tool.toSQL(ldm.getValue()));
						} else {
							sql += (panelfield.getSQLValue());
						}
					}
				}
			} else {
				sql += (" from " + fk.getRefTable() + " where " + fk.getRefRowId() + "=" + fk.getSQLValue());
			}

			String n = simpleQuery(obj.getDataSource(), null, sql);
			if (!Tool.isEmpty(n) && Integer.parseInt(n) == 0) {
				return false;
			}
		}

		return true;
	}

	///////////////////////////////////////////////////////////////////////////
	// CREATE

	/**
	 * Create a new object
	 * @param obj SIMPLICITEÂ® business object
	 * @return message with row ID or errors
	 * @throws Exception on unexpected exception
	 */
	public Message create(ObjectDB obj) throws Exception {
		if(obj.isDistinct()) {
			return null;
		}
		Grant g = obj.getGrant();
		Message msg = new Message();

		if(!g.accessCreate(obj.getName())) {
			msg.raiseError("ERR_GRANT");
			return msg;
		}
		
		// Evaluation of the calculated fields for creation
		obj.evalCalculatedFields(3);

		// Pre-create
		String ret = null;
		try {
			ret = obj.preCreate();
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "create", "preCreate hook error", e, g);
			ret = "ERR_EXCEPTION:"+e.getClass().getSimpleName()+" ("+e.getMessage()+")";
		}
		if(checkReturn(ret, msg)) {
			return msg;
		}

		if(obj.isServiceSpecific()) {
			// Service specific object
			if(obj instanceof ObjectService) {
				ObjectService sobj = (ObjectService)obj;
				ret = sobj.createService();
				if(checkReturn(ret, msg)) {
					return msg;
				}
			}
		} else {
			// SQL object
			for(int i=1; i<obj.getFields().size(); i++) {
				ObjectField f = obj.getField(i);
				// Test FK existence and check MAX OCCURS
				if(f.isForeignKey() && !f.isEmpty()) {
					if(!fkExists(obj, f)) {
						if(f.isRequired()) {
							msg.raiseError("ERR_FK_NOTFOUND:"+f.getDisplay());
							return msg;
						} else {
							f.setValue("");
						}
					}
					if(f.getRefMaxOccurs()>=0 && !f.isEmpty()) {
						String n = simpleQuery(obj.getDataSource(), null, "select count(*) from "+obj.getTable()+" where "+f.getDBName()+"="+f.getSQLValue());
						if(!Tool.isEmpty(n) && Integer.parseInt(n)>=f.getRefMaxOccurs()) {
							msg.raiseError("ERR_MAXLIMIT:"+f.getDisplay()+" ("+f.getRefMaxOccurs()+")");
							return msg;
						}
					}
				}
			}

			// try 3 times
			ret = "ERR_SAVE";
			ObjectField rowIdField = obj.getRowIdField();
			for(int n=0; ret!=null && n<3; n++) {
				// Prepare insertion
				String idNew = null;
				if(rowIdField.isInternalRowId()) {
					// Internal ROW_ID
					idNew = getNextId(obj.getDataSource(), obj.getTable());
				} else if(!Tool.isEmpty(rowIdField.getValue()) && ObjectField.DEFAULT_ROW_ID.equals(rowIdField.getOldValue())) {
					// External ROW_ID, but user-specified
					idNew = rowIdField.getValue();
				} else if(!Tool.isEmpty(rowIdField.getOldValue()) && !ObjectField.DEFAULT_ROW_ID.equals(rowIdField.getOldValue())) {
					// External ROW_ID, but already specified
					idNew = rowIdField.getOldValue();
				} else {
					// External ROW_ID, not specified
					idNew = rowIdField.eval(obj, 3, null);
					if(idNew==null || idNew.length()==0) {
						idNew = obj.evalNextRowId(obj.getTable());
					}
					if((idNew==null || idNew.length()==0) && (rowIdField.getType()==ObjectField.TYPE_ID || rowIdField.getType()==ObjectField.TYPE_INT)) {
						idNew = getNextIdForColumn(obj.getDataSource(), obj.getTable(), rowIdField.getDBName());
					}
					if(idNew==null || idNew.length()==0) {
						msg.raiseError("Design error: External key field "+rowIdField.getName()+" has no eval expression, or the hook evalNextRowId is not implemented.");
						return msg;
					}
				}

				// Set ROW_ID
				rowIdField.setValue(idNew);

				ArrayList<ObjectField> host = new ArrayList<>();

				// Prepare query
				String req = "insert into "+obj.getTable()+" ("+rowIdField.getDBName();
				if(obj.useTimeStamp()) {
					req += ",created_dt,updated_dt,created_by,updated_by";
				}
				// a column stored under several names (e.g. fct_object_id) is written once, from the first
				Set<String> cols = new HashSet<>();
				for(int i=1; i<obj.getFields().size(); i++) {
					ObjectField f = obj.getField(i);
					if(!f.isReferenced() && f.isPersistent() && !f.getDBName().equals(rowIdField.getDBName()) && !Tool.isTimestampField(f.getDBName()) && cols.add(f.getDBName())) {
						req += ","+f.getDBName();
					}
				}
				req += ") values (?";
				host.add(rowIdField);
				// Timestamp
				if(obj.useTimeStamp()) {
					String now = Tool.getCurrentDateTime();
					boolean b = true;
					for(int i=1; i<obj.getFields().size(); i++) {
						ObjectField f = obj.getField(i);
						if("created_dt".equals(f.getDBName())) {
							f.setValue(now);
							if(b) {
								host.add(f);
								req += ",?";
								b = false;
							}
						}
					}
					b = true;
					for(int i=1; i<obj.getFields().size(); i++) {
						ObjectField f = obj.getField(i);
						if("updated_dt".equals(f.getDBName())) {
							f.setValue(now);
							if(b) {
								host.add(f);
								req += ",?";
								b = false;
							}
						}
					}
					b = true;
					for(int i=1; i<obj.getFields().size(); i++) {
						ObjectField f = obj.getField(i);
						if("created_by".equals(f.getDBName())) {
							f.setValue(obj.getGrant().getLogin());
							if(b) {
								host.add(f);
								req += ",?";
								b = false;
							}
						}
					}
					b = true;
					for(int i=1; i<obj.getFields().size(); i++) {
						ObjectField f = obj.getField(i);
						if("updated_by".equals(f.getDBName())) {
							f.setValue(obj.getGrant().getLogin());
							if(b) {
								host.add(f);
								req += ",?";
								b = false;
							}
						}
					}
				}
				// Values
				cols.clear();
				for(int i=1; i<obj.getFields().size(); i++) {
					ObjectField f = obj.getField(i);
					if(!f.isReferenced() && f.isPersistent() && !f.getDBName().equals(rowIdField.getDBName()) && !Tool.isTimestampField(f.getDBName()) && cols.add(f.getDBName())) {
						if(!obj.isBatchInstance()) {
							// Not for batch instances
							if (!Tool.isEmpty(f.getDefault()) && (f.getDefault().indexOf("[rowid]")>=0 || f.getDefault().indexOf("[ROWID]")>=0)) {
								f.setValue(f.evalDefault(obj));
							}
							if (!Tool.isEmpty(f.getCalcExpr()) && (f.getCalcExpr().indexOf("[rowid]")>=0 || f.getCalcExpr().indexOf("[ROWID]")>=0)) {
								f.setValue(f.eval(obj, 3));
							}
						}
						if(f.getValue().length()==0 && !f.isRequired()) {
							req += ",null";
						} else {
							host.add(f);
							req += ",?";
						}
					}
				}
				req += ")";

				// Execute it: the first two attempts are silent, their error (e.g. the same max+1 row
				// ID taken at once by another node) is thrown and counted as a failed attempt
				int r;
				try {
					r = update(obj.getDataSource(), g.getLogin(), req, host, n<2);
				} catch(SQLException e) {
					r = -1;
				}
				if(r<0) {
					ret ="ERR_SAVE";
					AppLog.log("DCOREDB001", getClass(), "create", "Create attempt "+n+" failed for object "+obj.getName()+" and row ID = "+obj.getRowId());
					Thread.sleep(100+Math.round(200*Math.random())); // random delay before retrying
					SQLTool.rebuildSequence(obj.getDataSource(), obj.getTable());
				} else {
					ret = null;
					// Write (light) log
					AppLog.logObject(g, obj, "create", idNew, req, host, ret);
				}
			}
			if(checkReturn(ret, msg)) {
				return msg;
			}

			ret = upload(obj);
			if(checkReturn(ret, msg)) {
				return msg;
			}

			replayXML(obj, ObjectXML.ACTION_UPSERT);

			pushUndoRedo(obj, ObjectXML.ACTION_INSERT);

			indexObjectAsync(obj, false);

			// Add timeline activity
			if(obj.isHistoric()) {
				historize(obj);
			}

			if(obj.isSocial() && g.getFlagParameter("USE_SOCIAL_ACTIVITIES", false)) {
				SocialTool.post(g, "NEW", g.getFullName(), obj);
			}
			
			String copyId = obj.getCopyId();
			if(obj.canCopy() && copyId!=null) {
				copyCascad(obj, rowIdField.getValue(), copyId, new HashMap<String,String>());
			}

			// Evaluation of the calculated fields after creation
			obj.evalCalculatedFields(3, null);
		}

		// Post-create
		try {
			ret = obj.postCreate();
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "create", "postCreate hook error", e, g);
			ret = "ERR_EXCEPTION:"+e.getClass().getSimpleName()+" ("+e.getMessage()+")";
		}
		if(checkReturn(ret, msg)) {
			return msg;
		}

		msg.put("data", obj.getData());
		return msg;
	}

	/**
	 * Uploading file to database
	 * @param obj SIMPLICITEÂ® business object
	 * @return error or null
	 */
	protected String upload(ObjectDB obj) {
		if("DocumentSystem".equals(obj.getName())) return null;
		if(!obj.hasFieldType(17, null) &&
				!obj.hasFieldType(20, null))
			return null;
		for(int i=0; i<obj.getFields().size(); i++) {
			ObjectField f = obj.getField(i);
			if(f.isDocument()) {
				DocumentDB doc = f.getDocument();
				if(doc!=null) {
					byte[] bytes = doc.getBytes();
					File tmpFile = doc.getUploadFile();
					InputStream tmpStream = doc.getUploadStream();
					if(bytes!=null || tmpFile!=null || tmpStream!=null) {
						String docId = doc.getId();
						String rowId = doc.getRowIdRef();
						if(rowId==null || rowId.length()==0 || rowId.equals(ObjectField.DEFAULT_ROW_ID)) {
							rowId = obj.getRowId();
						}
						doc.setRowIdRef(rowId);
						Message m = DocTool.upload(obj.getGrant(), docId, doc.getPath(), bytes, tmpFile, tmpStream, false,
								doc.getObjectRef(), doc.getFieldRef(), rowId, null, null, null, null, false);
						if(!m.isOk()) {
							return m.getError();
						}
						// One uploaded, set DOC_ID
						docId = (String)m.get("docId");
						if(!f.isReferenced()) {
							// Simple case
							obj.getGrant().update("update "+obj.getTable()+" set "+f.getDBName()+"="+docId+" where "+obj.getRowIdField().getDBName()+"="+obj.getRowId());
						} else {
							// Referenced
							String refId = obj.getFieldValue(f.getRefFieldName());
							obj.getGrant().update("update "+f.getRefTable()+" set "+f.getDBName()+"="+docId+" where "+f.getRefRowId()+"="+refId);
						}
						f.setValue(docId);
						// Reload the uploaded document
						doc = DocumentDB.getDocument(docId, obj.getGrant());
						f.setDocument(doc);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Duplicate cascading
	 * @param obj master object to copy
	 * @param rowId row ID
	 * @param oriId original row ID
	 * @param h map to avoid mutual recursion
	 */
	protected void copyCascad(ObjectDB obj, String rowId, String oriId, Map<String,String> h) {
		Grant g = obj.getGrant();

		String key = obj.getName()+":"+oriId;
		if(h.containsKey(key)) return;
		h.put(key, StringIntern.YES);
		
		// Copy links (cascad)
		List<Link> links = obj.getLinks();
		for(int i=0; links!=null && i<links.size(); i++) {
			Link link = links.get(i);
			if(link.isCascadeCopy()) {
				boolean[] crud = g.changeAccess(link.getObjectName(), true, true, true, false);
				try {
					ObjectDB child = g.getPanelObject(link.getObjectName(), link.getFieldName());
					child.resetFilters();
					boolean metaobject = "row_metaobject_id".equals(link.getFieldName());
					ObjectField fk = child.getField(link.getFieldName());
					if(metaobject) {
						fk = child.getDBField(fk.getDisplay());
					}
					if(!fk.isFunctId()) {
						AppLog.warning(getClass(), "copyCascad", "Unable to copy "+child.getName()+" from "+obj.getName()+": the foreign key "+fk.getName()+" is not a functional key", null, g);
						continue;
					}
					fk.setFilter(metaobject ? obj.getName()+":"+oriId : oriId);
					child.setParentObject(obj);
					child.setParentObjectRefField(link.getFieldName());
					
					List<String[]> v = child.search(false); // without pagination
					for(int j=0; j<v.size(); j++) {
						String[] val = v.get(j);
					    if(child.select(val[0], true)) { // copy
					    	// Set reference to newly created object
					    	fk.setValue(metaobject ? obj.getName()+":"+rowId : rowId);
					    	// Foreign keys and default values
					    	for(int k=0; k<child.getFields().size(); k++) {
					    		ObjectField f = child.getField(k);
					    		if(f!=fk) {
					    			if(f.isForeignKey() && !f.isCopiable()) {
					    				child.populateForeignKey(f.getName(), "", false, false);
					    			} else if(!f.isReferenced() && !f.isCopiable()) {
					    				f.setValue(child.getFieldDefaultValue(f)); // Default value or empty
					    			} else if(!f.isReferenced() && f.isCopiable() && f.isDocument() && f.isSimpleDoc() && !f.isEmpty()) {
					    				String docId = f.getValue();
					    				String path = null;
					    				try {
					    					path = getFilePath(docId);
					    					if(Tool.isEmpty(path)) {
					    						path = null;
					    						throw new Exception("Empty path for document "+docId);
					    					}
					    					DocumentDB doc = new DocumentDB(null, path, DocTool.readFile(path), obj.getName(), f.getName(), rowId);
					    					f.setDocument(doc);
					    				} catch(Exception e) {
					    					AppLog.warning(ObjectManager.class, "copyCascad", "Unable to copy document "+docId+(path!=null ? " (path="+path+")" : "")+" to field "+f.getInput(), e, obj.getGrant());
					    				}
					    			}
					    		}
					    	}
					    	List<String> err = Message.getErrors(child.validate());
							if(Tool.isEmpty(err)) {
								String ret = child.save();
								if(Tool.isEmpty(ret) || !Message.isError(ret)) {
									copyCascad(child, child.getRowId(), val[0], h);
								}
							}
				    	}
				    }
				} finally {
					g.changeAccess(link.getObjectName(), crud);
				}
			}
		}
	}

	/**
	 * Complete foreign keys
	 * @param obj record
	 * @param err check on errors
	 * @return message
	 * @throws Exception exception
	 */
	public Message completeForeignKeys(ObjectDB obj, boolean err) throws Exception {
		Message m = new Message();
		for(int i=0; i<obj.getFields().size(); i++) {
			ObjectField f = obj.getField(i);
			if(i > 0 && f.isForeignKey()) {
				f.setValue(""); // default
				ArrayList<ObjectField> host = new ArrayList<>();
				findIdRefWhere(obj, f, host, m, err);
			} else if(f.getType() == ObjectField.TYPE_OBJECT && !f.isEmpty()) {
				boolean ok = false;
				String[] o = f.getValue().split("[:]");
				if (o != null && o.length == 2 && !Tool.isEmpty(o[0]) && !Tool.isEmpty(o[1])) {
					String object = o[0];
					String rowid = o[1];
					List<String[]> v = query(null, null, "select obj_dbtable, obj_rowid_id from m_object where obj_name='"+object.replace("'", "''")+"'");
					if (!v.isEmpty()) {
						String table = v.get(0)[0];
						String col = v.get(0)[1];
						col = Tool.isEmpty(col) ? "row_id" : simpleQuery(null, null, "select fld_dbname from m_field where row_id="+col);
						String found = simpleQuery(null, null, "select 1 from "+table+" where "+col+"='"+rowid.replace("'", "''")+"'");
						ok = !Tool.isEmpty(found);
					}
				}
				if (!ok) {
					String log = "Unable to find reference " + f.getName() + " for id: " + f.getValue() +" of object: " +obj.getName();
					m.raiseWarning(log);
					if(err) {
						AppLog.warning(getClass(), "completeForeignKeys", log, null, null);
					}
					f.setValue("");
				}
			}
		}
		m.put("data", obj.getData());
		return m;
	}

	/**
	 * Find reference id where the user key of reference is attached to the object
	 * and get its value
	 * @param obj object
	 * @param f foreign key field
	 * @param host host variables
	 * @param m message receiving warnings
	 * @param err check on errors
	 * @return where clause
	 */
	protected String findIdRefWhere(ObjectDB obj, ObjectField f, List<ObjectField> host, Message m, boolean err) {
		String where = "";
		if (f.getType()!=ObjectField.TYPE_ID) {
			if(f.isFunctId() && f.isPersistent()) {
				if(f.isEmpty()) {
					boolean req = true;
					ObjectField pf = f.getParentField();
					while(req && pf!=null) {
						req = pf.isRequired() && pf.isFunctId();
						pf = pf.getParentField();
					}
					if(req) {
						String log = "User-key field is empty to determine its required reference ("+f.getFullInput()+" of object "+obj.getName()+")";
						m.raiseWarning(log);
						if(err) {
							AppLog.warning(getClass(), "findIdRefWhere", log, null, null);
						}
					}
				}
				where += f.getDBName()+"=? and ";
				host.add(f);
			}
		} else {
			String w = "";
			String refTable = "";
			String refRowId = "";
			List<ObjectField> h = new ArrayList<>();
			for(int i=1; i<obj.getFields().size(); i++) {
				ObjectField x = obj.getField(i);
				if (x.isFunctId() && x.isPersistent() && x.getParentField() == f) {
					refTable = x.getRefTable();
					refRowId = x.getRefRowId();
					w += findIdRefWhere(obj, x, h, m, err);
				}
			}
			if (w.length()>0) {
				List<String[]> rows = null;
				try {
					rows = query(null, null, "select "+refRowId+" from "+refTable+" where "+w+"(1=1)", h);
				} catch(Exception e) {
				}
				if(rows!=null && rows.size()==1) {
					String refId = rows.get(0)[0];
					f.setValue(refId);
					if (f.isPersistent()) {
						where += f.getDBName() + "=? and ";
						host.add(f);
					}
				} else if(f.isFunctId() || f.isRequired()) {
					boolean req = true;
					ObjectField pf = f.getParentField();
					while(req && pf!=null) {
						req = pf.isRequired() && pf.isFunctId();
						pf = pf.getParentField();
					}
					if(req) {
						String log = rows!=null && rows.size()>1
									? "Ambiguous reference: found "+rows.size()+" matching keys for "+f.getFullInput()+" of object "+obj.getName()
									: "Unable to find reference: "+f.getFullInput()+" of object "+obj.getName();
						m.raiseWarning(log);
						if(err) {
							AppLog.warning(getClass(), "findIdRefWhere", log, null, null);
						}
					}
				}
			}
		}
		return where;
	}
	
	///////////////////////////////////////////////////////////////////////////
	// UPDATE

	/**
	 * Update the given item
	 * @param obj SIMPLICITEÂ® business object
	 * @return message with values or errors
	 * @throws Exception on unexpected exception
	 */
	public Message update(ObjectDB obj) throws Exception {
		if(obj.isDistinct()) {
			return null;
		}
		Grant g = obj.getGrant();
		Message msg = new Message();

		if(!g.accessUpdate(obj.getName())) {
			msg.raiseError("ERR_GRANT");
			return msg;
		}
		
		synchronized(obj) {
			// Pre update
			String ret = null;
			obj.evalCalculatedFields(5);
			
			try {
				ret = obj.preUpdate();
			} catch(Exception e) {
				AppLog.log("ECORED0001", getClass(), "update", "preUpdate hook error", e, g);
				ret = "ERR_EXCEPTION:"+e.getClass().getSimpleName()+" ("+e.getMessage()+")";
			}
			if(checkReturn(ret, msg)) {
				return msg;
			}
			
			Map<ObjectField, List<ObjectField>> refUpdates = null; // ref update fields

			if(obj.isServiceSpecific()) {
				// Service specific object
				if(obj instanceof ObjectService) {
					ObjectService sobj = (ObjectService)obj;
					ret = sobj.updateService();
					if(checkReturn(ret, msg)) {
						return msg;
					}
				}
			} else {
				// SQL object
				ret = checkUpdate(obj);
				if(checkReturn(ret, msg)) {
					return msg;
				}

				for(int i=1; i<obj.getFields().size(); i++) {
					ObjectField f = obj.getField(i);
					// Test FK existence, check MIN OCCURS and MAX OCCURS
					if(f.isForeignKey()) {
						// Test foreign key
						if(!fkExists(obj, f)) {
							if(f.isRequired()) {
								msg.raiseError("ERR_FK_NOTFOUND:"+f.getDisplay());
								return msg;
							}
							f.setValue("");
						}
						// Check max or min Limit
						if(f.hasChanged()) {
							if(f.getRefMaxOccurs()>=0 && !f.isEmpty()) {
								String m = simpleQuery(obj.getDataSource(), null, "select count(*) from "+obj.getTable()+" where "+f.getDBName()+"="+f.getSQLValue());
								if(!Tool.isEmpty(m) && Integer.parseInt(m) >= f.getRefMaxOccurs()) {
									msg.raiseError("ERR_MAXLIMIT:"+f.getDisplay()+" ("+f.getRefMaxOccurs()+")");
									return msg;
								}
							}
							if(f.getRefMinOccurs()>0 && !f.isOldEmpty()) {
								String m = simpleQuery(obj.getDataSource(), null, "select count(*) from "+obj.getTable()+" where "+f.getDBName()+"="+f.getSQLOldValue());
								if(!Tool.isEmpty(m) && Integer.parseInt(m) <= f.getRefMinOccurs()) {
									msg.raiseError("ERR_MINLIMIT:"+f.getDisplay()+" ("+f.getRefMinOccurs()+")");
									return msg;
								}
							}
						}
					}
				}

				List<String> callbackexprs = new ArrayList<>();
				List<String> callbacks = new ArrayList<>();
				List<String> alertId = new ArrayList<>();
				// Generic object
				String req = "update "+obj.getTable()+" set ";
				ArrayList<ObjectField> host = new ArrayList<>();
				String old_ts = null;
				refUpdates = new HashMap<>();
				boolean hasChanged = false;

				// Timestamp
				if(obj.useTimeStamp()) {
					hasChanged = true;
					ObjectField f = obj.getField("updated_dt");
					old_ts = f.getValue();
					f.setValue(Tool.getCurrentDateTime());
					req += f.getDBName()+"=?,";
					host.add(f);

					f = obj.getField("updated_by");
					f.setValue(g.getLogin());
					req += f.getDBName()+"=?,";
					host.add(f);
				}
				
				boolean foundTran = false;
				// a column stored under several names is written from the first of them alone
				Set<String> cols = new HashSet<>();
				// Fields
				for(int i=0; i<obj.getFields().size(); i++) {
					ObjectField f = obj.getField(i);
					if(i!=0 || !f.isInternalRowId()) {
						if(!f.isReferenced() && f.isPersistent() && cols.add(f.getDBName()) && f.hasChanged() && !Tool.isTimestampField(f.getDBName())) {
							hasChanged = true;
							if(f.getValue().length()==0 && !f.isRequired()) {
								req += f.getDBName()+"=null,";
							} else {
								req += f.getDBName()+"=?,";
								host.add(f);
							}
						}

						ObjectField refId = obj.getRootField(f);
						if(refId!=null && !refId.isEmpty() 
								&& f.isUpdatable() && f.isPersistent() && f.hasChanged()
								&& !f.getParentField().isEmpty() && !Tool.isEmpty(f.getRefFieldDBName())) {
							// List of ref update fields (linked to a non-empty root ref, updatable and changed)
							List<ObjectField> list = refUpdates.get(f.getParentField());
							if(list==null) {
								list = new ArrayList<>();
								refUpdates.put(f.getParentField(), list);
							}
							list.add(f);
						}
						
						// Search states hooks for 1st state selected
						if(f.getStateModel()!=null && !f.getStateModel().isEmpty()) {
							FieldStateTransition tran = obj.getCurrentTransition();
							for(int j=0; tran==null && j<f.getStateModel().size(); j++) {
								FieldStateTransition s = f.getStateModel().get(j);
								if(s.getFromState().equals(f.getOldValue()) 
										&& s.getToState().equals(f.getValue())) {
									// Get only the first matching transition
									tran = s;
								}
							}

							if(tran != null && !foundTran) { 
								foundTran = true;
								if(!Tool.isEmpty(tran.getCallbackScript())) {
									callbackexprs.add(tran.getCallbackScript());
								}
								if(!Tool.isEmpty(tran.getCallbackMethod())) {
									callbacks.add(tran.getCallbackMethod());
								}
								if(!Tool.isEmpty(tran.getAlertId())) {
									alertId.add(tran.getAlertId());
								}
							}
						}
					}
				}
				req = req.substring(0, req.length()-1);

				// ROWID hook
				ObjectField rowIdField = obj.getRowIdField();

				// Complete request
				req += " where "+rowIdField.getDBName()+"=?";
				if(rowIdField.isInternalRowId()) {
					host.add(rowIdField);
				} else {
					host.add(new ObjectField(rowIdField.getType(), rowIdField.getOldValue()));
				}

				// Execute update
				ret = null;
				if(hasChanged) { // Only when something has changed
					ret = update(obj.getDataSource(), g.getLogin(), req, host) < 0 ? "ERR_SAVE" : null;
				}

				if(checkReturn(ret, msg)) {
					if(obj.useTimeStamp()) {
						obj.setFieldValue("updated_dt", old_ts);
					}
					return msg;
				}

				// Column value changed, update id from link tables
				if(!rowIdField.isInternalRowId() && rowIdField.hasChanged()) {
					List<Link> links = obj.getLinks();
					for(int i=0; links!=null && i<links.size(); i++) {
						Link link = links.get(i);
						if(!Tool.isEmpty(link.getTable()) && !Tool.isEmpty(link.getForeignKey())) {
							ArrayList<ObjectField> h = new ArrayList<>(2);
							h.add(rowIdField);
							h.add(new ObjectField(rowIdField.getType(), rowIdField.getOldValue()));
							String sql = "update "+link.getTable()+" set "+link.getForeignKey()+"=? where "+link.getForeignKey()+"=?";
							update(obj.getDataSource(), g.getLogin(), sql, h);
						}
					}
				}

				ret = upload(obj);
				if(checkReturn(ret, msg)) {
					if(obj.useTimeStamp()) {
						obj.setFieldValue("updated_dt", old_ts);
					}
					return msg;
				}

				// Undo/redo
				pushUndoRedo(obj, ObjectXML.ACTION_UPDATE);
				
				deleteDocuments(obj, false);

				// Write (light) log
				AppLog.logObject(g, obj, "update", rowIdField.getValue(), req, host, ret);
				
				replayXML(obj, ObjectXML.ACTION_UPSERT);

				// Add to timeline
				if(obj.isHistoric()) {
					historize(obj);
				}

				if(obj.isSocial() && g.getFlagParameter("USE_SOCIAL_ACTIVITIES", false) && obj.hasChanged(false)) {
					String type = (obj.getStatusField()!=null && obj.getStatusField().hasChanged()) ? "STATUS" : "UPD";
					SocialTool.post(g, type, g.getFullName(), obj);
				}

				// Workflow process
				for(int j=0; j<callbackexprs.size(); j++) {
					String expr = callbackexprs.get(j);

					try {
						obj.evalExpression(expr, 15);
					} catch(Exception e) {
						AppLog.log("ECORED0001", getClass(), "update", new String[]{"Error executing callback script"}, e, g);
					}
				}
				callbackexprs.clear();
				
				for(int j=0; j<callbacks.size(); j++) {
					String method = callbacks.get(j);

					try {
						obj.invokeCallback(method);
					} catch(Exception e) {
						AppLog.log("ECORED0001", getClass(), "update", new String[]{"Error executing transition callback method "+method}, e);
					}
				}
				callbacks.clear();
				
				for(int j=0; j<alertId.size(); j++) {
					ProcessusInterface p = g.getProcessInterface();
					Alert a = p.loadAlert(alertId.get(j), 1, obj);
					if(a!=null) {
						a.send(obj);
					}
				}
				
				// Evaluation of the calculated fields
				obj.evalObjectCalculatedFields();

				// Update meta-objects associated to this row
				g.updateMetaObjects(obj.getName(), rowIdField.getOldValue(), obj.getName(), rowIdField.getValue(), false, false);
				
				indexObjectAsync(obj, false);
			}

			// Post update
			try {
				ret = obj.postUpdate();
			} catch(Exception e) {
				AppLog.log("ECORED0001", getClass(), "update", "postUpdate hook error", e, g);
				ret = "ERR_EXCEPTION:"+e.getClass().getSimpleName()+" ("+e.getMessage()+")";
			}
			if(checkReturn(ret, msg)) {
				return msg;
			}
			
			// Trigger called objects context update
			if(refUpdates!=null) {
				updateCascad(g, refUpdates, msg);
				refUpdates.clear();
			}
		}
		
		msg.put("data", obj.getData());
		return msg;
	}

	/**
	 * Update cascading
	 * @param g grant
	 * @param refUpdates ref update fields
	 * @param msg message
	 */
	protected void updateCascad(Grant g, Map<ObjectField, List<ObjectField>> refUpdates, Message msg) {
		if(Tool.isEmpty(refUpdates)) return;
		for(Map.Entry<ObjectField, List<ObjectField>> e : refUpdates.entrySet()) {
			ObjectField refId = e.getKey();
			List<ObjectField> list = e.getValue();
			String name = Tool.isEmpty(list) ? null : list.get(0).getRefObjectName();
			if(name==null) continue;
			if(g.accessObject(name) && g.accessUpdate(name)) {
				ObjectDB ref = g.getTmpObject(name);
				ref.resetFilters();
				if(ref.select(refId.getValue())) {
					for(int i=0; i<list.size(); i++) {
						ObjectField a = list.get(i);
						ObjectField f = ref.getInput(a.getInput());
						if(f==null) { // try partial input
							String full = a.getFullInput();
							for(int idx=full.indexOf('.'); f==null && idx>0; f=ref.getInput(full), idx=full.indexOf('.')) {
								full = full.substring(idx+1);
							}
						}
						if(f==null) { // last try, by name
							f= ref.getField(a.getName());
						}
						if(f!=null) {
							f.setValue(a.getValue());
						} else {
							AppLog.warning(getClass(), "updateCascad", "Field unknown "+a.getFullInput()+" in object "+ref.getName(), null, null);
						}
					}
					List<String> err = Message.getErrors(ref.validate());
					if(Tool.isEmpty(err)) {
						String error = ref.save();
						if(!Tool.isEmpty(error) && Message.isError(error)) {
							msg.raiseWarning(error);
						}
					} else {
						for(int i=0; i<err.size(); i++) {
							String error = err.get(i);
							if(!Tool.isEmpty(error) && Message.isError(error)) {
								msg.raiseWarning(error);
							}
						}
					}
				}				
			} else {
				msg.raiseWarning("ERR_GRANT:"+name);
			}
		}
	}
	
	/**
	 * Delete old documents associated to updated fields
	 * @param obj SIMPLICITEÂ® business object
	 * @param force delete all ?
	 */
	protected void deleteDocuments(ObjectDB obj, boolean force) {
		// Delete old file if changed
		try {
			for(int i=0; i<obj.getFields().size(); i++) {
				ObjectField f = obj.getField(i);
				if(f.isDocument() && f.isSimpleDoc() && (force || f.hasChanged()) && !f.isReferenced()) {
					Grant admin = Grant.getAdmin(obj.getGrant());
					if(force) {
						// Delete file in any case
						String path = getFilePath(f.getValue());
						if(!Tool.isEmpty(path)) {
							DocTool.delete(admin, f.getValue(), null, path);
						}
						f.setValue("");
					} else if (f.hasChanged() && !Tool.isEmpty(f.getOldValue())) {
						if(!Tool.isEmpty(f.getOldValue()) && !f.getOldValue().equals(f.getValue())) {
							// Old document replaced by another one
							DocTool.delete(admin, f.getOldValue(), null, null);
						} else {
							// Same document replaced: delete only the old file path
							DocumentDB olddoc = f.getOldDocument();
							if(olddoc!=null) {
								String path = olddoc.getPath();
								if(!Tool.isEmpty(path)) {
									DocTool.delete(admin, null, null, path);
								}
							}
						}
						f.setOldDocument(null);
					}
				}
			}
		} catch(Exception e) {
			AppLog.error(getClass(), "deleteDocument", "Unable to delete doc", e, null);
		}
	}

	/**
	 * Check object optimistic locking
	 * @param obj SIMPLICITEÂ® business object
	 * @return check ok or not
	 * @throws Exception on unexpected exception
	 */
	protected String checkUpdate(ObjectDB obj) throws Exception {
		// No timestamp
		if(!obj.useTimeStamp()) {
			return null;
		}

		ObjectField rowIdField = obj.getRowIdField();
		ObjectField updField = obj.getField("updated_dt");
		
		String sql = "select updated_dt, updated_by from "+obj.getTable()+" where "+rowIdField.getDBName()+"=?";

		ArrayList<ObjectField> host = new ArrayList<>(1);
		if(rowIdField.isInternalRowId()) {
			host.add(rowIdField);
		} else {
			host.add(new ObjectField(rowIdField.getType(), rowIdField.getOldValue()));
		}

		List<String[]> v = query(obj.getDataSource(), null, sql, host);
		if(v.isEmpty()) {
			// Row not found
			return "NO_ROW_FOUND";
		}

		String dt = v.get(0)[0];
		String by = v.get(0)[1];
	
		if(dt.equals(updField.getValue())) {
			return null;
		}else{
			return "ERR_UPDATED:"+by;
		}
	}

	/**
	 * Timeline management
	 * @param obj SIMPLICITEÂ® business object
	 */
	protected synchronized void historize(ObjectDB obj) {
		String histName = obj.getHistoricName();
		// Force R/W access
		boolean[] oldAccess = obj.getGrant().changeAccess(histName, true, true, true, false);
		ObjectDB hist = obj.getGrant().getTmpObject(histName);
		try {
			hist.resetValues();
			boolean hasChanged = false;
			for(int j=0; j<obj.getFields().size(); j++) {
				ObjectField f = obj.getField(j);
				ObjectField histf = hist.getInput(f.getInput(), false);
				if(histf!=null) {
					// If input field present in historic object (i.e. exclude technical fields)
					hist.getInput(f.getInput()).setValue(f.getValue());
					if(!"updated_dt".equals(f.getName()) && !"updated_by".equals(f.getName()) && f.hasChanged()) {
						hasChanged = true;
					}
				}
			}
			
			if(hasChanged) { // Save only if something relevant has changed
				String refId = obj.getRowId();
				hist.setRowId(ObjectField.DEFAULT_ROW_ID);
				hist.setFieldValue("row_ref_id", refId);
				String sql = "select max(row_idx)+1 from "+hist.getTable()+" where row_ref_id='"+refId+"'";
				String idx = simpleQuery(null, null, sql);
				if(idx.length()==0) {
					idx = "1";
				}
				hist.setFieldValue("row_idx", idx);
				hist.setFieldValue("created_dt_hist", Tool.getCurrentDateTime());
				hist.setFieldValue("created_by_hist", obj.getGrant().getLogin());
				
				// Historize the documents
				List<ObjectField> docs = obj.getDocFields();
				for(int i=0; docs!=null && i<docs.size(); i++) {
					ObjectField f = docs.get(i);
					ObjectField histf = hist.getInput(f.getInput(), false);
					if(histf!=null) {
						String docId = f.getValue();
						if(!Tool.isEmpty(docId)) {
							String path = getFilePath(docId);
							if(!Tool.isEmpty(path)) {
								DocumentDB doc = new DocumentDB(null, path, DocTool.readFile(path), hist.getName(), f.getName(), null);
								histf.setDocument(doc);
							} else {
								AppLog.warning(getClass(), "historize", "Empty path for document "+docId, null, obj.getGrant());
							}
						}
					}
				}
	
				// Check validation
				List<String> errs = Message.getErrors(hist.validate());
				if(!Tool.isEmpty(errs)) {
					throw new ValidateException(errs);
				}
				
				// Save object
				String err = hist.save();
				if(err!=null && err.length()>0 && Message.isError(err)) {
					throw new CreateException(err);
				}
			}
		} catch(Exception e) {
			AppLog.log("ECOREOM001", getClass(), "historize", new String[]{histName}, e, obj.getGrant());
		} finally {
			// Set back old access
			obj.getGrant().changeAccess(histName, oldAccess);
		}
	}

	/**
	 * Check return
	 * @param ret return
	 * @param msg message
	 * @return true if return must exit
	 */
	private boolean checkReturn(String ret, Message msg) {
		if(ret!=null && ret.length()>0) {
			msg.raiseMessage(ret);
			char level = Message.getLevel(ret);
			// Exiting from API as soon as an error is returned
			if(level=='F' || level=='E') {
				return true;
			}
		}
		return false;
	}
	
	///////////////////////////////////////////////////////////////////////////
	// SAVE

	/**
	 * CREATE or UPDATE object
	 * @param obj SIMPLICITEÂ® business object
	 * @return message with values or errors
	 * @throws Exception on unexpected exception
	 */
	public Message save(ObjectDB obj) throws Exception {
		if(obj.isDistinct()) {
			return null;
		}
		Message msg = new Message();
	
		if(!obj.getGrant().accessCreate(obj.getName()) && !obj.getGrant().accessUpdate(obj.getName())) {
			msg.raiseError("ERR_GRANT");
			return msg;
		}
		
		boolean creation = obj.isNew();
	
		String ret = null;

		// Pre-save
		try {
			ret = obj.preSave();
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "save", "preSave hook error", e, obj.getGrant());
			ret = "ERR_EXCEPTION:"+e.getClass().getSimpleName()+" ("+e.getMessage()+")";
		}
		if(checkReturn(ret, msg)) {
			return msg;
		}

		if(creation) {
			// Create operation
			msg = create(obj);
			if(msg.isOk()) {
				// Post save
				try {
					ret = obj.postSave();
				} catch(Exception e) {
					AppLog.log("ECORED0001", getClass(), "save", "postSave hook error", e, obj.getGrant());
					ret = "ERR_EXCEPTION:"+e.getClass().getSimpleName()+" ("+e.getMessage()+")";
				}
				if(checkReturn(ret, msg)) {
					return msg;
				}
				msg.put("data", obj.getData());
			}
		} else {
			// Update operation
			msg = update(obj);
			if(msg.isOk()) {
				// Post save
				try {
					ret = obj.postSave();
				} catch(Exception e) {
					AppLog.log("ECORED0001", getClass(), "save", "postSave hook error", e, obj.getGrant());
					ret = "ERR_EXCEPTION:"+e.getClass().getSimpleName()+" ("+e.getMessage()+")";
				}
				if(checkReturn(ret, msg)) {
					return msg;
				}
				msg.put("data", obj.getData());
			}
		}

		obj.setCopyId(null);
		
		return msg;
	}
	
	///////////////////////////////////////////////////////////////////////////
	// DELETE (deprecated)

	/**
	 * Delete the given object
	 * @param obj SIMPLICITEÂ® business object
	 * @param req requests
	 * @return message with error or null if no error occured
	 * @throws Exception on unexpected exception
	 */
	@Deprecated
	public Message delete(ObjectDB obj, List<String> req) throws Exception {
		Message msg = new Message();
		String ret = updateAll(null, obj.getGrant().getLogin(), req) < 0 ? "ERR_DEL" : null;
		if(ret==null) {
			// Undo/redo
			pushUndoRedo(obj, ObjectXML.ACTION_DELETE);
		} else {
			msg.raiseError(ret);
		}
		for(int i=0; i<req.size(); i++) {
			// Write log
			String sql = req.get(i);
			AppLog.logObject(obj.getGrant(), obj, "delete", "", sql, null, ret);
		}
		msg.put("data", obj.getData());
		return msg;
	}
	
	/**
	 * Search references to be checked before deletion
	 * @param obj object
	 * @param id identifier (if null == obj)
	 * @param resp response (strings for errors display)
	 * @param req request (list of del or udt)
	 * @return false only if an impossible deletion arrise on search
	 * @throws Exception exception
	 */
	@Deprecated
	protected boolean deleteSearch(ObjectDB obj, String id, List<String> resp, List<String> req) throws Exception {
		boolean ret = true;
		Grant g = obj.getGrant();
		String table = obj.getTable();
		ObjectField rowIdField = obj.getRowIdField();
		// delete the itself object
		String del = "delete from "+table+" where "+rowIdField.getDBName()+"='"+id+"'";
		if(!req.contains(del)) {
			req.add(0, del);
		}
		String sql = "select obj.obj_name,t.tsl_value,fld.fld_dbname,obf.obf_cascad,obj.obj_dbtable,fld.fld_required,obj.obj_delspec"+
	      " from m_object ref inner join m_objfield obf on (obf.obf_ref_object_id = ref.row_id)"+
	      " inner join m_object obj on (obj.row_id = obf.obf_object_id)"+
	      " inner join m_field fld on (fld.row_id = obf.obf_field_id)"+
	      " left outer join m_translate t on (t.tsl_id = obj.row_id and t.tsl_type = 'O' and t.tsl_lang = '"+g.getLang()+"')"+
	      " where ref.obj_dbtable = '"+table+"'"+  
	      " and obf.obf_ref_field_id is null";
		List<String[]> v = query(obj.getDataSource(), null, sql);
		for(int i=0; i<v.size(); i++) {
			String[] val = v.get(i);
			String name = val[0];
			String display = (val[1].length()>0 ? val[1] : val[0]).split("[|]")[0];
			String field = val[2];
			char cascad = val[3].charAt(0);
			String tabl = val[4];
			boolean required = "1".equals(val[5]);
			String search = (val[6].length()>0 ? "("+val[6]+")" : "(1=1)");
			try {
				search = obj.getSearchSpec(search);
			} catch(Exception e) {
			}
			if(cascad=='R' && field.length()>0) {
				// Case 1: restrict
				sql = "select count(t."+field+") from "+tabl+" t where t."+field+"='"+id+"' and "+search;
				long n = Tool.parseLong(simpleQuery(obj.getDataSource(), null, sql), 0);
				if(n>0) {
					resp.add("ERR_REF:"+display);
					ret = false;
				}
			} else if(cascad=='N' && required) {
				// Case 2: setnull && required
				resp.add("ERR_REQREF:"+display);
				ret = false;
			} else if(cascad=='N' && !required && field.length()>0) {
				// Case 3: setnull
				String upd = "update "+tabl+" t set t."+field+"=null where t."+field+"='"+id+"' and "+search;
				if(!req.contains(upd)) {
					req.add(0, upd);
				}
			} else if(cascad=='C' && field.length()>0) {
				// Case 4: cascade
				boolean b = g.accessObject(name);
				if(!b) {
					g.accessObject(name);
				}
				ObjectDB child = g.getTmpObject(name);
				sql = "select t."+child.getRowIdField().getDBName()+" from "+tabl+" t where t."+field+"='"+id+"' and "+search;
				List<String[]> w = query(obj.getDataSource(), null, sql);
				if(!b) {
					g.delAccessObject(name);
				}
				for(int j=0; j<w.size(); j++) {
					String rid = w.get(j)[0];
					// Recursive
					if(!deleteSearch(child, rid, resp, req)) {
						ret = false;
					}
				}
				w.clear();
			}
		}
		v.clear();
		return ret;
	}

	/**
	 * Check object deletion
	 * @param obj SIMPLICITEÂ® business object
	 * @return message with an error if not OK or null otherwise
	 * @throws Exception on unexpected exception
	 */
	@Deprecated
	public Message checkDelete(ObjectDB obj) throws Exception {
		Message msg = new Message();

		ObjectField rowIdField = obj.getRowIdField();
		if(!obj.select(rowIdField.getValue())) {
			msg.raiseWarning("NO_ROW_FOUND");
			return msg;
		}

		for(int i=1; i<obj.getFields().size(); i++) {
			ObjectField f = obj.getField(i);
			// Check MIN OCCURS
			String v = f.getValue();
			if(f.isForeignKey() && f.getRefMinOccurs()>0 && v.length()>0) {
				String m = simpleQuery(obj.getDataSource(), null, "select count(*) from "+obj.getTable()+" where "+f.getDBName()+"="+v);
				if(!Tool.isEmpty(m) && Integer.parseInt(m) <= f.getRefMinOccurs()) {
					msg.raiseError("ERR_MINLIMIT:"+f.getDisplay()+" ("+f.getRefMinOccurs()+")");
					return msg;
				}
			}
		}

		List<String> request = new ArrayList<>();
		List<String> response = new ArrayList<>();
		boolean canDel = deleteSearch(obj, obj.getRowId(), response, request);
		if(!canDel) {
			msg.raiseErrors(response);
		} else {
			msg.put("request", request);
			replayXML(obj, ObjectXML.ACTION_DELETE);
		}
		return msg;
	}
	
	///////////////////////////////////////////////////////////////////////////
	// MERGE (apply to ctx panels)

	/**
	 * Merge objects
	 * @param obj object where it happens
	 * @param ids identifiers for merging
	 * @param map map of links with the same data
	 * @return message
	 */
	@SuppressWarnings("deprecation")
	public Message merge(ObjectDB obj, List<String> ids, Map<String, List<Integer>> map) {
		Message msg = new Message();

		Grant g = obj.getGrant();
		String name = obj.getName();
		if(!Tool.isEmpty(ids) && (obj.isMergeable() || g.accessUpdate(name)) && g.accessDelete(name)) {
			ObjectDB merge = g.getObject("merge_"+name, name);
			synchronized(merge) {
				try {
					merge.resetFilters();

					// Get selected objects data
					List<String[]> values = new ArrayList<>();
					for(int i=0; i<ids.size(); i++) {
						if(merge.select(ids.get(i))) {
							values.add(merge.getValues());
						} else {
							values.add(null);
						}
					}
					// Get panel object data (current entry)
					// Merge data into merge object
					merge.setValues(obj.getValues());
					for(int i=0; i<merge.getFields().size(); i++) {
						ObjectField f = merge.getField(i);
						if(!f.isTimestampField()) {
							List<Integer> list = map.get(f.getInput());
							if(!Tool.isEmpty(list)) {
								int index = list.get(0).intValue();
								if(index>=1) {
									String[] v = values.get(index-1);
									if(v!=null) {
										f.setValue(v[f.getIndex(merge)]);
										// Populate fk
										if(f.isForeignKey()) {
											merge.populateForeignKey(f.getName(), f.getValue(), false, true);
										}
									}
								}
							}
						}
					}

					// Validate
					List<String> errors = Message.getErrors(merge.validate());
					if(errors!=null) {
						msg.raiseErrors(errors);
						return msg;
					}

					String[] merged = merge.getValues();

					// References copy (associated objects)
					for(int i=0; i<obj.getLinks().size(); i++) {
						Link link = obj.getLinks().get(i);
						if(link.getDeleteCascade()!='Z') { // can be deleted
							String lnk = link.getObjectName()+";"+link.getFieldName();
							mergeLink(obj, link.getObjectName(), link.getFieldName(), map.get(lnk), values, link.getDeleteCascade(), false);
						}
					}

					// MetaObject
					List<String> mo = g.getMetaObjectFields();
					for(int i=0; mo!=null && i<mo.size(); i++) {
						String key = mo.get(i);
						String[] p = key.split(":");
						mergeLink(obj, p[0], p[1], map.get(key), values, 'C', true);
					}

					// Remove others
					for(int i=0; i<values.size(); i++) {
						String[] v = values.get(i);
						if(v!=null) {
							merge.setValues(v);
							merge.delete();
						}
					}

					// Save merge object
					merge.setValues(merged);
					String m = merge.save();
					if(m!=null && Message.isError(m)) {
						msg.raiseError(m);
					}
				} catch(Exception e) {
					msg.raiseError(e.getMessage());
				}
			}
		} else {
			msg.raiseError("ACCESS_DENIED");
		}
		
		return msg;
	}

	@SuppressWarnings("deprecated")
	private void mergeLink(ObjectDB obj, String childName, String refName, List<Integer> list, List<String[]> values, char cascad, boolean meta) {
		Grant g = obj.getGrant();
		boolean[] oldAccess = g.changeAccess(childName, false, true, true, true);
		try {
			ObjectDB child = g.getPanelObject(childName, refName);
			ObjectField ref = child.getField(refName);
			if(ref==null) return;
			if(meta) {
				List<String> limited = ref.getMetaObjectList();
				if(limited!=null && !limited.contains(obj.getName())) 
					return; // not applicable
			}
			for(int j=0; j<(values.size()+1); j++) {
				String[] v = (j==0 ? obj.getValues() : values.get(j-1));
				if(v!=null) {
					boolean conserve = false;
					for(int k=0; !conserve && list!=null && k<list.size(); k++) {
						conserve = (j==list.get(k).intValue());
					}
					if(!(j==0 && conserve)) {
						// Hack if same filter in context
						child.resetFilters();
						if(cascad>0) { // link with fkeys
							child.storeParentContext(obj, refName, v);
						}
						ref.setFilter(!meta ? v[0] : obj.getName()+":"+v[0]);
						List<String[]> r = child.search();
						for(int k=0; k<r.size(); k++) {
							if(child.select(r.get(k)[0])) {
								if(!conserve && !ref.isRequired() && (cascad=='N')) {
									// Use setnull
									ref.setValue("");
									child.save();
								} else if(!conserve) {
									child.delete();
								} else if(j>0) {
									// Replace RowId
									ref.setValue(!meta ? obj.getRowId() : obj.getName()+":"+obj.getRowId());
									child.save();
								}
							}
						}
					}
				}
			}
		} finally {
			g.changeAccess(childName, oldAccess);
		}
	}
	
	///////////////////////////////////////////////////////////////////////////
	// SEARCH FILTER

	private static String[] SEARCH_KEYWORDS_MASKS = new String[Globals.SEARCH_KEYWORDS.length];
	// What follows a search keyword: a quoted value (group 1), the and/or joining conditions, a parenthesis
	// (of an in list), or a plain value up to a comma, a parenthesis or an and/or
	private static final Pattern SEARCH_VALUE = Pattern.compile("'((?:[^']|'')*)'|\\b(?i:and|or)\\b|[()]|[^\\s,()]+(?:\\s+(?!(?i:and|or)\\b)[^\\s,()]+)*");
	static {
		for(int i=0; i<SEARCH_KEYWORDS_MASKS.length; i++) {
			SEARCH_KEYWORDS_MASKS[i] = Globals.SEARCH_KEYWORDS[i].replaceAll(".", "\u0001");
		}
	}

	/**
	 * Get field filter
	 * @param obj SIMPLICITÉ business object
	 * @param f field
	 * @param alias table alias
	 * @param hosts filter host variables
	 * @return filter
	 */
	protected String getFilter(ObjectDB obj, ObjectField f, String alias, List<ObjectField> hosts) {
		String addSearchSpec = f.getAdditionalSearchSpec();
		if(addSearchSpec==null) addSearchSpec = ""; else addSearchSpec = addSearchSpec.trim();

		String dbname = f.getDBName();
		if(dbname==null || dbname.length()==0) {
			if("".equals(addSearchSpec)) {
				return null;
			}
			String searchSpec = "("+addSearchSpec+")";
			f.setSearchSpec(searchSpec);
			return searchSpec;
		}

		final int type = f.getType();
		final String col = alias+"."+dbname;

		String filter = f.getFilter();

		if(type==ObjectField.TYPE_ENUM || type==ObjectField.TYPE_ENUM_MULTI) {
			boolean expr = false;
			for(int i=0; !expr && i<Globals.SEARCH_KEYWORDS.length; i++) {
				expr = filter!=null && filter.startsWith(Globals.SEARCH_KEYWORDS[i]);
			}
			if(!expr) {
				// for enum fields, add the possibly selected values
				// multi-values are separated by ;
				String[] mfilter = f.getMultiFilter();
				if(Tool.isEmpty(mfilter)) {
					return null; // nothing selected
				} else {
					// concatenate with OR clause
					if(mfilter[0].length()==0 || "%".equals(mfilter[0])) {
						return null; // nothing selected
					}
					String searchSpec = "(";
					for(int i=0; i<mfilter.length; i++) {
						if(i>0) {
							searchSpec += " or ";
						}
						if("isnull".equalsIgnoreCase(mfilter[i])) {
							searchSpec += col+" is null";
						} else if("isnotnull".equalsIgnoreCase(mfilter[i])) {
							searchSpec += col+" is not null";
						} else if(type==ObjectField.TYPE_ENUM) {
							searchSpec += col+"=?";
							hosts.add(new ObjectField(type, mfilter[i]));
						} else { // multi-values case
							searchSpec += col+" = ?"; // single value
							hosts.add(new ObjectField(type, mfilter[i]));
							searchSpec += " or "+col+" like ?"; // first value
							hosts.add(new ObjectField(type, mfilter[i]+";"+"%"));
							searchSpec += " or "+col+" like ?"; // middle value
							hosts.add(new ObjectField(type, "%;"+mfilter[i]+";"+"%"));
							searchSpec += " or "+col+" like ?"; // last value
							hosts.add(new ObjectField(type, "%;"+mfilter[i]));
						}
					}
					searchSpec += " "+addSearchSpec+")";
					f.setSearchSpec(searchSpec);
					return searchSpec;
				}
			}
		}

		if((Tool.isEmpty(filter) || "%".equals(filter)) && (type==ObjectField.TYPE_DATE || type==ObjectField.TYPE_DATETIME || type==ObjectField.TYPE_TIME)) {
			String isNull = f.isRequired() ? "" : " or "+col+" is null";
			String dmin = f.getFilterDateMin();
			String dmax = f.getFilterDateMax();
			String searchSpec = null;
			boolean bmin = !Tool.isEmpty(dmin) && !"%".equals(dmin);
			boolean bmax = !Tool.isEmpty(dmax) && !"%".equals(dmax);
			if(bmin && bmax && !dmin.equals(dmax)) {
				// Min and max both defined
				hosts.add(new ObjectField(type, dmin));
				hosts.add(new ObjectField(type, dmax));
				searchSpec = "(("+col+">=? and "+col+"<=?)"+isNull+" "+addSearchSpec+")";
			} else if(bmin && bmax) {
				hosts.add(new ObjectField(type, dmin));
				searchSpec = "("+col+"=?"+isNull+" "+addSearchSpec+")";
			} else if(bmin) {
				// Only min defined
				hosts.add(new ObjectField(type, dmin));
				searchSpec = "("+col+">=?"+isNull+" "+addSearchSpec+")";
			} else if(bmax) {
				// Only max defined
				ObjectField f1 = new ObjectField(type, dmax);
				hosts.add(f1);
				searchSpec = "("+col+"<=?"+isNull+" "+addSearchSpec+")";
			} else {
				return null; // Nothing defined
			}
			f.setSearchSpec(searchSpec);
			return searchSpec;
		}

		if(Tool.isEmpty(filter) || "%".equals(filter)) {
			if(!Tool.isEmpty(addSearchSpec)) {
				String searchSpec = "("+addSearchSpec+")";
				f.setSearchSpec(searchSpec);
				return searchSpec;
			}
			return null; // nothing selected
		}

		String searchSpec = null;
		String buffer = new String(filter);
		for(int i=0; i<Globals.SEARCH_KEYWORDS.length; i++) {
			buffer = buffer.replace(Globals.SEARCH_KEYWORDS[i], SEARCH_KEYWORDS_MASKS[i]);
			buffer = buffer.replace(Globals.SEARCH_KEYWORDS[i].toUpperCase(), SEARCH_KEYWORDS_MASKS[i]);
		}
		List<Integer> idx = new ArrayList<>();
		char c;
		int i = 0;
		do {
			c = buffer.charAt(i);
			if(c=='\u0001') {
				idx.add(i);
				while(i<buffer.length() && buffer.charAt(i)=='\u0001') {
					i++;
				}
			}
			i++;
		} while(i<buffer.length());

		if(!idx.isEmpty() && idx.get(0)<=0) {
			// Filter starting with a search keyword: insert the column before each keyword, and the values
			// that follow it (quoted with '' for a quote, or plain text) are host variables
			searchSpec = new String(filter);
			int h = hosts.size();
			for(i = idx.size()-1; i>=0; i--) {
				int k = idx.get(i), e = k;
				while(e<buffer.length() && buffer.charAt(e)=='\u0001') e++;
				int close = searchSpec.charAt(e-1)=='(' ? 1 : 0, end = i+1<idx.size() ? idx.get(i+1) : searchSpec.length();
				List<ObjectField> values = new ArrayList<>();
				StringBuffer sb = new StringBuffer();
				Matcher m = SEARCH_VALUE.matcher(searchSpec.substring(e, end));
				while(m.find()) {
					String v = m.group(1)!=null ? m.group(1).replace("''", "'") : m.group();
					if(m.group(1)==null && ("and".equalsIgnoreCase(v) || "or".equalsIgnoreCase(v) || "(".equals(v) || ")".equals(v) && close>0)) {
						close += "(".equals(v) ? 1 : ")".equals(v) ? -1 : 0; // only the parentheses opened before are closed
						continue;
					}
					values.add(new ObjectField(type, type==ObjectField.TYPE_DATETIME && v.length()==10 ? v+" 00:00:00" : v));
					m.appendReplacement(sb, "?");
				}
				m.appendTail(sb);
				hosts.addAll(h, values);
				searchSpec = searchSpec.substring(0,k)+" "+col+" "+searchSpec.substring(k,e)+sb+searchSpec.substring(end);
			}
			idx.clear();
		} else if("isnull".equalsIgnoreCase(filter)) {
			searchSpec = col+" is null";
		} else if("isnotnull".equalsIgnoreCase(filter)) {
			searchSpec = col+" is not null";
		} else {
			hosts.add(new ObjectField(type, filter));
			if(type==ObjectField.TYPE_INT ||
					type==ObjectField.TYPE_ID ||
					type==ObjectField.TYPE_FLOAT ||
					type==ObjectField.TYPE_BIGDECIMAL ||
					type==ObjectField.TYPE_ENUM ||
					type==ObjectField.TYPE_DATE ||
					type==ObjectField.TYPE_TIME ||
					type==ObjectField.TYPE_DATETIME) {
				searchSpec = col+"=?";
			} else if(type==ObjectField.TYPE_BOOLEAN) {
				if(f.isRequired() || Tool.isTrue(filter)) {
					searchSpec = col+"=?";
				} else {
					searchSpec = "("+col+"=? or "+col+" is null)";
				}
			} else {
				searchSpec = obj!=null && obj.getDataSourceVendor()==3 ? col+" ilike ?" : col+" like ?";
			}
		}
		searchSpec = "("+searchSpec+" "+addSearchSpec+")";
		f.setSearchSpec(searchSpec);
		return searchSpec;
	}

	///////////////////////////////////////////////////////////////////////////
	// UTILS

	/**
	 * Get document file original name
	 * @param docId doc id
	 * @return original name
	 * @throws Exception on unexpected exception
	 */
	public String getFileName(String docId) throws Exception {
		String name = "";
		if(docId!=null && docId.length()>0) {
			String sql = "select dbd_name from m_document where row_id="+docId;
			name = simpleQuery(null, null, sql);
		}
		return name;
	}
	
	/**
	 * Get document file local path
	 * @param docId doc id
	 * @return local path
	 * @throws Exception on unexpected exception
	 */
	public String getFilePath(String docId) throws Exception {
		String path = "";
		if(docId!=null && docId.length()>0) {
			String sql = "select dbd_path from m_document where row_id="+docId;
			path = simpleQuery(null, null, sql);
		}
		return path;
	}
	
	///////////////////////////////////////////////////////////////////////////
	// REPLAY

	private void replayXML(ObjectDB obj, String action) {
		String redo = Grant.getSystemAdmin().getParameter("REPLAY_XML");
		if(redo==null)
			return;
		else if(!"login".equals(redo) && !"split".equals(redo) && !"merge".equals(redo))
			return; // by default, we record nothing

		Grant g = obj.getGrant();
		String fileName = null;
		if("merge".equalsIgnoreCase(redo)) {
			fileName = "replay.xml";
		} else if("login".equalsIgnoreCase(redo)) {
			fileName = "replay_"+g.getLogin()+".xml";
		} else if("split".equalsIgnoreCase(redo)) {
			fileName = "replay_"+g.getLogin()+"_"+g.getSessionId()+".xml";
		}
		String path = Grant.getSystemAdmin().getExportDir()+"/"+fileName;
		File f = new File(path);
		
		// Write file (append to it particularly in merge case)
		try(FileOutputStream fos = new FileOutputStream(f, true)) {
			ObjectXML o = new ObjectXML(obj, action, true, false); // Convert object data to XML, without documents
			byte[] b = o.toString().getBytes(Globals.getPlatformEncoding());
			fos.write(b, 0, b.length);
			fos.flush();
		} catch (Exception e) {
            AppLog.log("ECORED0001", getClass(), "replayXML", new String[] {"error exporting XML"}, e);
		}
	}
	
	//////////////////////////////////////////////////
	// ACTION
	//////////////////////////////////////////////////
	
	/**
	 * Action for CRUD & Javascript
	 * @param obj object
	 * @param action action
	 * @param params parameters
	 * @return action result
	 * @throws Exception exception
	 * @throws ActionException action exception
	 */
	public String invokeActionSync(ObjectDB obj, Action action, Map<String, String> params) throws Exception, ActionException {
		StringBuilder res = new StringBuilder(); 
		if(obj.isServiceSpecific()) {
			if(obj instanceof ObjectService) {
				ObjectService sobj = (ObjectService)obj;
				Object r = sobj.actionService(action.getName());
				if(r!=null) {
					res.append(r.toString());
				}
			}
		} else {
			// Expression
		    String expr = action.getExpression();
		    if(!Tool.isEmpty(expr)) {
		    	Object r = obj.evalExpression(expr, 20);
				if(r!=null) {
					res.append(r.toString());
				}
			}
			// Java method
		    String method = action.getMethod();
		    if(!Tool.isEmpty(method)) {
		    	Object r = null;
		    	try {
					try {
				    		Method m = obj.getClass().getMethod(method, Map.class);
				    		r = m.invoke(obj, params);
				    } catch (NoSuchMethodException e) {
				    	try {
				    		Method m = obj.getClass().getMethod(method);
				    		r = m.invoke(obj);
				    	} catch (NoSuchMethodException e2) {
							if(!obj.isScripted()) {
								AppLog.log("WCORED0001", getClass(), "invokeAction", "Method "+method+" not found", null, obj.getGrant());
							}
						}
				    }
					if(r!=null) {
						res.append(r.toString());
					}
		    	} catch(Exception e) {
		    			throw new ActionException(e);
		    	}
			}
		}
		String r = res.toString();
		AppLog.logObject(obj.getGrant(), obj, action.getName(), "", "", null, "Result: "+r);
		return r;
	}

	/**
	 * Async action for CRUD & Javascript
	 * @param obj object
	 * @param action action
	 * @param params parameters
	 */
	public void invokeActionAsync(ObjectDB obj, Action action, Map<String, String> params) {
		JobQueue.push(new CronJob(obj, action, obj.getGrant(), params));
	}

	//////////////////////////////////////////////////
	// PRINT
	//////////////////////////////////////////////////
	
	/**
	 * Invoke a print template method
	 * @param obj ObjectDB
	 * @param prt PrintTemplate
	 * @return impression
	 * @throws Exception exception
	 * @throws PrintException print exception
	 */
	public Object invokePrint(ObjectDB obj, PrintTemplate prt) throws Exception, PrintException {
		Object res = null;
		String method = prt.getMethod();
		if("METH".equals(prt.getType()) && !Tool.isEmpty(method)) {
			try {
				Method meth = null;
				try { // with a PrintTemplate parameter
					meth = obj.getClass().getMethod(method, PrintTemplate.class);
					res = meth.invoke(obj, prt);
				} catch (NoSuchMethodException e1) {
					// try without parameter below
				}
				if (meth == null) {
					// Without parameter
					try {
						meth = obj.getClass().getMethod(method);
						res = meth.invoke(obj);
					} catch (NoSuchMethodException e2) {
						if(!obj.isScripted()) {
							AppLog.log("WCORED0001", getClass(), "invokePrint", "Method "+method+" not found", null, obj.getGrant());
						}
					}
				}
			} catch(Exception e) {
				throw new PrintException(e instanceof InvocationTargetException ? (Exception)e.getCause() : e);
			}
		}
		return res;
	}

	//////////////////////////////////////////////////
	// METHOD
	//////////////////////////////////////////////////

	/**
	 * Invoke an object method
	 * @param obj object
	 * @param methodName method name
	 * @param paramTypes parameter types
	 * @param paramValues parameter values
	 * @return value
	 * @throws Exception execution
	 * @throws MethodException method exception
	 */
	public Object invokeMethod(ObjectDB obj, String methodName,
			Class<?>[] paramTypes, Object[] paramValues)
			throws Exception, MethodException {
		Object ret = null;
		try {
			if(AppLog.isDebug()) {
				Class<?> c = obj.getClass();
				for(java.lang.reflect.Method m : c.getMethods()) {
					String s = m.getName()+"(";
					for(Class<?> p : m.getParameterTypes()) {
						s += (s.endsWith("(") ? "" : ", ")+p.getName();
					}
					AppLog.debug(getClass(), "invokeMethod", s+")");
				}
			}
			try { // With a specific method
				Method m = paramTypes!=null ? obj.getClass().getMethod(methodName, paramTypes) : obj.getClass().getMethod(methodName);
				ret = paramValues!=null ? m.invoke(obj, paramValues) : m.invoke(obj);
			} catch (NoSuchMethodException e) {
				// Unknown method: ignored
			}
		} catch (Exception e) {
			throw new MethodException(e);
		} finally {
			AppLog.logObject(obj.getGrant(), obj, methodName, "", "", null, "Result: "+ret);
		}
		return ret;
	}
	
	
	///////////////////////////////////////////////////////////////////////////
	// DELETE
	///////////////////////////////////////////////////////////////////////////
	/**
	 * delete
	 * @param obj object
	 * @return Message
	 * @throws Exception exception
	 */
	public Message delete(ObjectDB obj) throws Exception, DeleteException {
		Message msg = new Message();
		Grant g = obj.getGrant();
		boolean dch = g.getFlagParameter("DELETE_CHILD_HOOK", true);
		if(dch) {
			// Checking
			msg = null;
			try{
				msg = deleteObj(obj, obj.getRowId(), true); //recursive
				if(!msg.isOk()) {
					throw new DeleteException(msg);
				}
				// Social activity post
				if(obj.isSocial() && g.getFlagParameter("USE_SOCIAL_ACTIVITIES", false)) {
					SocialTool.post(g, "DEL", g.getFullName(), obj);
				}
				return msg;
			}catch(DeleteException e1) {
				throw e1;
			}catch (Exception e) {
				msg = new Message();
				msg.raiseError("ERR_DEL:"+e.getMessage());
				throw new DeleteException(msg);
			}
		}
		
		if(obj.isDistinct()) return null; // Distinct object are read-only, can't be deleted

		// Check access rights
		if(!obj.getGrant().accessDelete(obj.getName())) {
			msg.raiseError("ERR_GRANT");
			return msg;
		}

		// Pre-delete
		String ret = null;
		try {
			ret = obj.preDelete();
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "delete", "preDelete hook error", e, obj.getGrant());
			ret = "ERR_EXCEPTION:"+e.getClass().getSimpleName()+" ("+e.getMessage()+")";
		}
		if(checkReturn(ret, msg)) {
			return msg;
		}

		// Optimistic locking check
		ret = checkUpdate(obj);
		if(checkReturn(ret, msg)) {
			return msg;
		}

		// Check deletion (impacts analysis)
		msg = checkDelete(obj);
		if(msg.isOk()) {
			// Delete object
			List<String> req = (List<String>)msg.get("request");
			msg = delete(obj, req);
			if(msg.isOk()) {
				deleteDocuments(obj, true);
				ret = null;
			} else {
				ret = msg.getError();
			}
		}

		if(ret==null) {
			indexObjectAsync(obj, true);

			// Evaluation of the calculated fields after deletion
			obj.evalObjectCalculatedFields();

			// Update meta-objects associated to this row
			ObjectField rowIdField = obj.getRowIdField();
			obj.getGrant().updateMetaObjects(obj.getName(), rowIdField.getOldValue(), obj.getName(), rowIdField.getValue(), true, false);
			
			// Delete selected id if needed
			List<String> selIds = obj.getSelectedIds();
			if(selIds != null) {
				selIds.remove(obj.getRowId());
			}

			if(obj.isSocial()) {
				SocialTool.post(g, "DEL", g.getFullName(), obj);
			}

			// Post delete
			try {
				ret = obj.postDelete();
			} catch(Exception e) {
				AppLog.log("ECORED0001", getClass(), "delete", "postDelete hook error", e, obj.getGrant());
				ret = "ERR_EXCEPTION:"+e.getClass().getSimpleName()+" ("+e.getMessage()+")";
			}
			if(checkReturn(ret, msg)) {
				return msg;
			}
		}
		return msg;
	}
	
	
	private Message deleteObj(ObjectDB obj, String rowId, boolean checkGranted) throws Exception {
		if(obj.isDistinct()) return null; // Distinct object are read-only, can't be deleted
		
		Message msg = new Message();

		// Check access rights
		if(checkGranted && !obj.getGrant().accessDelete(obj.getName())) {
			msg.raiseError("ERR_GRANT");
			return msg;
		}

		// Force R/W access
		boolean[] crud = obj.getGrant().changeAccess(obj.getName(), true, true, true, true);

		String search = obj.getSearchSpec();
		ObjectFieldSearch[] filters = obj.getFilters();
		
		try {
			if(!obj.isServiceSpecific()) {
				// Check MIN Limit
				obj.setSearchSpec("1=1");
				obj.resetFilters();
				if(!obj.select(rowId)) {
					msg.raiseWarning("NO_ROW_FOUND");
					return msg;
				}
				for(int i=1; i<obj.getFields().size(); i++) {
					ObjectField f = obj.getField(i);
					// Check MIN OCCURS
					String v = f.getValue();
					if(f.isForeignKey() && f.getRefMinOccurs()>0 && v.length()>0) {
						String m = simpleQuery(obj.getDataSource(), null, "select count(*) from "+obj.getTable()+" where "+f.getDBName()+"="+v);
						if(!Tool.isEmpty(m) && Integer.parseInt(m) <= f.getRefMinOccurs()) {
							msg.raiseError("ERR_MINLIMIT:"+f.getDisplay()+" ("+f.getRefMinOccurs()+")");
							return msg;
						}
					}
				}
			}

			// Pre-delete
			String ret;
			try {
				ret = obj.preDelete();
				
			} catch(Exception e) {
				AppLog.log("ECORED0001", getClass(), "delete", "preDelete hook error", e, obj.getGrant());
				ret = "ERR_EXCEPTION:"+e.getClass().getSimpleName()+" ("+e.getMessage()+")";
			}
			if(ret!=null && ret.length()>0) {
				msg.raiseError(ret);
				return msg;
			}

			if(obj.isServiceSpecific()) {
				// Service specific object
				if(obj instanceof ObjectService) {
					ObjectService sobj = (ObjectService)obj;
					ret = sobj.deleteService();
					if(checkReturn(ret, msg)) {
						return msg;
					}
				}
			} else {
				// SQL object
				// Optimistic locking check
				ret = checkUpdate(obj);
				if(!"NO_ROW_FOUND".equals(ret) && checkReturn(ret, msg)) {
					return msg;
				}

				List<String[]> cdp = cascadProcessRestrict(obj, msg); // workflow restrictions
				if(!msg.isOk()) {
					return msg;
				}

				// Update meta-objects associated to this row
				ObjectField rowIdField = obj.getRowIdField();
				List<String> err = obj.getGrant().updateMetaObjects(obj.getName(), rowIdField.getOldValue(), obj.getName(), rowIdField.getValue(), true, true);
				if(err != null) {
					msg.raiseErrors(err);
					return msg;
				}
				
				// Delete Links (cascad)
				deleteCascad(obj, rowId, msg);
				if(!msg.isOk()) {
					return msg;
				}

				// Delete object
				String sql = "delete from "+obj.getTable()+" where "+rowIdField.getDBName()+"=?";
				ArrayList<ObjectField> hosts = new ArrayList<>(1);
				hosts.add(new ObjectField(rowIdField.getType(), rowId));
				ret = update(obj.getDataSource(),obj.getGrant().getLogin(), sql, hosts) < 0 ? "ERR_DEL" : null;

				// Write log
				AppLog.logObject(obj.getGrant(), obj, "delete", "", sql, null, ret);
				
				if(ret==null) {
					pushUndoRedo(obj, ObjectXML.ACTION_DELETE);
					
					deleteDocuments(obj, true);

					indexObjectAsync(obj, true);

					// Evaluation of the calculated fields after deletion
					obj.evalObjectCalculatedFields();

					// Update meta-objects associated to this row
					obj.getGrant().updateMetaObjects(obj.getName(), rowIdField.getOldValue(), obj.getName(), rowIdField.getValue(), true, false);
					
					// Actually perform cascad delete process
					cascadProcessDelete(cdp);
				
					// Delete selected id if needed
					List<String> selIds = obj.getSelectedIds();
					if(selIds != null) {
						selIds.remove(rowId);
					}
				}
			}

			if(ret==null) {
				// Post delete
				try {
					ret = obj.postDelete();
				} catch(Exception e) {
					AppLog.log("ECORED0001", getClass(), "delete", "postDelete hook error", e, obj.getGrant());
					ret = "ERR_EXCEPTION:"+e.getClass().getSimpleName()+" ("+e.getMessage()+")";
				}
				if(ret!=null && ret.length()>0) {
					msg.raiseError(ret);
					return msg;
				}
			}
			
		} finally {
			obj.getGrant().changeAccess(obj.getName(), crud);
			obj.setSearchSpec(search);
			obj.setFilters(filters);
		}

		msg.put("data", obj.getData());
		return msg;
	}

	private void deleteCascad(ObjectDB obj, String rowId, Message msg) throws Exception {
		List<String[]> list = null;
		try {
			list = CoreCache.getInstance().getDeleteCascad(obj.getName(), obj.getGrant().getLang());
		} catch (Exception e) {
		}
		if(list == null ) return; // nothing found in cache
		for (String[] val : list) {
			String refName = val[0];
			String display = (val[1].length()>0 ? val[1] : val[0]).split("[|]")[0];
			String dbField = val[2];
			char cascad = val[3].charAt(0);
			String refTable = val[4];
			boolean required = "1".equals(val[5]);
			String search = (val[6].length()>0 ? val[6] : "1=1");
			try {
				search = obj.getSearchSpec(search);
			} catch(Exception e) {
			}
			String fkName = val[7];
			if(cascad=='R' && dbField.length()>0) {
				// Case 1: restrict, children still reference this id
				String sql = "select count(t."+dbField+") from "+refTable+" t where t."+dbField+"=? and ("+search+")";
				ArrayList<ObjectField> hosts = new ArrayList<>(1);
				hosts.add(new ObjectField(obj.getRowIdField().getType(), rowId));
				if(Tool.parseInt(simpleQuery(obj.getDataSource(), null, sql, hosts),0) > 0) {
					msg.raiseError("ERR_REF:"+display);
				}
			} else if(cascad=='N' && required) {
				// Case 2: setnull && required
				msg.raiseError("ERR_REQREF:"+display);
			} else if(cascad!='Z' && dbField.length()>0) {
				boolean[] crud = obj.getGrant().changeAccess(refName, true, true, true, true);
				ObjectDB child = obj.getGrant().getPanelObject(refName, fkName);
				String sp = child.getSearchSpec();
				try{
					child.resetFilters();
					child.setSearchSpec(search);
					ObjectField field = child.getDBField(dbField);
					field.setFilter(rowId);
					// Search the children referencing this id
					List<String[]> w = child.search(false); // without pagination
					field.resetFilter();
					for(int j=0; j<w.size(); j++) {
						String id = w.get(j)[0];
						if(cascad=='N' && !required){
							// Case 3: setnull && !required
							if(child.select(id)) {
								field.setValue("");
								List<String> err = Message.getErrors(child.validate());
								if(Tool.isEmpty(err)) {
									String error = child.save();
									if(!Tool.isEmpty(error) && Message.isError(error)) {
										msg.raiseError(error);
									}
								} else {
									msg.raiseErrors(err);
								}
							}
						} else if(cascad=='C') {
							// Case 4: cascade
							Message m = deleteObj(child, id, false);
							List<String> err = m.getErrors();
							if(err!=null && !err.isEmpty()) {
								msg.raiseErrors(err);
							}
						}
					}
				} finally {
					obj.getGrant().changeAccess(refName, crud);
					child.setSearchSpec(sp);
				}
			}
		}
	}

	protected List<String[]> cascadProcessRestrict(ObjectDB obj, Message msg) {
		// Search the process instances having deletion rules on this record
		Grant g = obj.getGrant();
		List<String[]> cdp = g.query(
				"select f.row_id, p.pcs_main_del, t.tsl_value from bpm_process_file f, bpm_process p, m_translate t " +
				"where f.pcf_process_id=p.row_id and p.pcs_main_del in ('C','N','R') and p.pcs_type = '1' " +
				"and f.pcf_object = '" + obj.getName()+":"+obj.getRowId() + "' " +
				"and t.tsl_type = 'P' and t.tsl_id = p.row_id and t.tsl_lang = '" + g.getLang() + "'"
				);
		for(String[] val : cdp) {
			char cascad = val[1].charAt(0);
			String display = val[2].split("[|]")[0];
			if(cascad=='R') {
				msg.raiseError("ERR_REF:"+display);
				return null; // restricted
			}
		}
		return cdp; // cascade or setnull rules
	}
	
	// Delete (or set to null) the associated process files
	protected void cascadProcessDelete(List<String[]> cdp) {
		if(Tool.isEmpty(cdp)) return;
		ObjectDB pcf = Grant.getSystemAdmin().getObject("del_BPMProcessFile", "BPMProcessFile");
		pcf.resetFilters();
		for(int i=0; i<cdp.size(); i++) {
			String[] val = cdp.get(i);
			String pcfId = val[0];
			char cascad = val[1].charAt(0);
			if(cascad=='N') {
				Grant.getSystemAdmin().update("update bpm_process_file set pcf_object=null where row_id="+pcfId);
			} else if(cascad=='C' && pcf.select(pcfId)) {
				pcf.delete(); // with grant
			}
		}
	}
	
	///////////////////////////////////////////////////////////////////////////
	// SQL INDEX MANAGEMENT
	
	protected void indexObjectSync(ObjectDB obj, boolean delete) {
		if(!obj.isIndexable()) return;
		
		if(!"sql".equalsIgnoreCase(obj.getGrant().getParameter("USE_SEARCH_INDEX"))) {
			// not using the SQL-based index
			return;
		}
		
		synchronized(obj) {
			try {
				IndexTool tool = Tool.getIndexTool();
				if(tool==null) return;
				if(delete) {
					String rowId = obj.getRowId();
					tool.delete(obj.getName(), rowId);
				} else {
					tool.indexation(obj);
				}
			} catch(Exception e) {
				AppLog.log("ECORED0001", getClass(), "indexObject", obj.getName(), e);
			}
		}
	}

	protected void indexObjectAsync(final ObjectDB obj, final boolean delete) {
		if(!obj.isIndexable()) return;
		
		final Grant g = obj.getGrant();
		if(!"sql".equalsIgnoreCase(g.getParameter("USE_SEARCH_INDEX"))) {
			// not using the SQL-based index
			return;
		}
		
		// Use object row ID for job identifier
		String id = obj.getRowId();
		final String name = obj.getName();
		final String[] values = obj.getValues();
		String app = Globals.getApplicationName();
		JobQueue.push("LanvonoIndex-"+name+"-"+id+(Tool.isEmpty(app) ? "" : "-"+app), new Runnable() {
			@Override
			public void run() {
				try {
					ObjectDB o = g.getCronObject(name);
					o.setValues(values);
					indexObjectSync(o, delete);
				} catch(Exception e) {
				}
			}
		});
	}
	
	/**
	 * Push an UI modification into the undo/redo manager
	 * @param obj object
	 * @param action action
	 */
	private void pushUndoRedo(ObjectDB obj, String action) {
		UndoRedo ur = (UndoRedo)obj.getGrant().getObjectParameter("_UNDO_REDO_");
		if(ur!=null) {
			ur.push(obj, action, false, false);
		}
	}
}
