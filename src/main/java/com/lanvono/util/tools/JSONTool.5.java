package com.lanvono.util.tools;

import com.lanvono.bpm.Activity;
import com.lanvono.bpm.Data;
import com.lanvono.bpm.Processus;
import com.lanvono.bpm.Transition;
import com.lanvono.util.Grant;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.ObjectFieldSearch;
import com.lanvono.util.Tool;
import com.lanvono.util.TreeView;
import com.lanvono.util.exceptions.GetException;
import com.lanvono.webapp.ObjectContextWeb;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * JSON conversion helper for objects, users, business processes, etc.
 */
public class JSONTool {

	/**
	 * Get object filters in JSON format
	 * @param obj object instance
	 * @param context web service context
	 * @param reset reset flag
	 * @return filters in JSON format
	 */
	public static String filters(ObjectDB obj, int context, boolean reset) {
		return filters(obj, context, reset, false);
	}

	/**
	 * Get object filters in JSON format
	 * @param obj object instance
	 * @param context web service context
	 * @param reset reset flag
	 * @param embedded if <code>true</code> the JSON is not wrapped in a response
	 * @return filters in JSON format
	 */
	public static String filters(ObjectDB obj, int context, boolean reset, boolean embedded) {
		initWebService(obj, context, null, true, null);
		// filtersToJson is called with false as its third argument here, while list passes true.
		String json = filtersToJson(obj, reset, false);
		return embedded ? json : jsonResponse("filters", json);
	}

	/**
	 * Get a record in JSON format
	 * @param obj object instance
	 * @param rowId row ID
	 * @return record in JSON format
	 * @throws GetException if the record can't be selected
	 */
	public static String get(ObjectDB obj, String rowId) throws GetException {
		return get(obj, rowId, false);
	}

	/**
	 * Get a record in JSON format
	 * @param obj object instance
	 * @param rowId row ID
	 * @param embedded if <code>true</code> the JSON is not wrapped in a response
	 * @return record in JSON format
	 * @throws GetException if the record can't be selected
	 */
	public static String get(ObjectDB obj, String rowId, boolean embedded) throws GetException {
		return get(obj, rowId, 0, true, null, null, embedded, false, null, false, null, null, null, 0);
	}

	/**
	 * Get a record in JSON format
	 * @param obj object instance
	 * @param rowId row ID
	 * @param context web service context
	 * @param fields optional fields
	 * @param inlines inline parameters
	 * @param embedded if <code>true</code> the JSON is not wrapped in a response
	 * @return record in JSON format
	 * @throws GetException if the record can't be selected
	 */
	public static String get(ObjectDB obj, String rowId, int context, String[] fields, Parameters.InlineParam inlines, boolean embedded) throws GetException {
		return get(obj, rowId, context, true, fields, inlines, embedded, false, null, false, null, null, null, 0);
	}

	/**
	 * Get a record in JSON format
	 * @param obj object instance
	 * @param rowId row ID
	 * @param context web service context
	 * @param timestamps if <code>true</code> include timestamps
	 * @param fields optional fields
	 * @param inlines inline parameters
	 * @param embedded if <code>true</code> the JSON is not wrapped in a response
	 * @param metadata if <code>true</code> include meta data
	 * @param parent parent parameters
	 * @param social if <code>true</code> include social post count
	 * @param msgs optional messages
	 * @param tv optional tree view
	 * @param node tree view node
	 * @param tvDepth tree view depth
	 * @return record in JSON format
	 * @throws GetException if the record can't be selected
	 */
	public static String get(ObjectDB obj, String rowId, int context, boolean timestamps, String[] fields, Parameters.InlineParam inlines, boolean embedded, boolean metadata, String[] parent, boolean social, List<String> msgs, TreeView tv, TreeView.TreeViewNode node, int tvDepth) throws GetException {
		ObjectFieldSearch[] oldFilters = null;
		ObjectContextWeb ctx;
		try {
			// Select without the current filters
			oldFilters = obj.getFilters();
			obj.resetFilters();
			ctx = initWebService(obj, context, parent, false, null);
			boolean copy = context == 4;
			// A null rowId skips the select, and the JSON is built from the values already loaded
			// in obj. Only context 4 passes copy=true to select.
			if(rowId != null && !obj.select(rowId, copy))
				throw new GetException("Unable to get row ID " + rowId + " for object " + obj.getName());
		} catch(Exception e) {
			throw new GetException(e.getMessage());
		} finally {
			if(oldFilters != null)
				obj.setFilters(oldFilters);
		}
		// ctx is always assigned here, because any failure in the block above leaves through the
		// rethrow.
		try {
			ctx.apply(obj);
			// Metadata reads obj.getValues() before any populate, so for context 3 it reflects the
			// unpopulated values.
			String md = metadata ? metadata(obj, context, null, obj.getValues(), true, false, false, null) : null;
			Long soc = social ? Long.valueOf(SocialTool.countPosts(obj.getGrant(), obj.getName(), rowId, null, false, false)) : null;
			if(context == 3)
				obj.populate(true);
			String json = tv == null ? fieldsToJson(obj, inlines, fields, false, timestamps) : tv.toJSON(obj, inlines, metadata, node, tvDepth);
			// The record is wrapped under "data" only when metadata or social is asked for. In
			// that case msgs is added when not null; otherwise msgs is ignored.
			if(metadata || social) {
				json = "{" + jsonDeclaration("data", json)
					+ (md != null ? "," + jsonDeclaration("meta", md) : "")
					+ (soc != null ? "," + jsonDeclaration("social", soc) : "")
					+ (msgs != null ? ",\"msgs\":" + jsonStringArray(msgs) : "") + "}";
			}
			return embedded ? json : jsonResponse("get", json);
		} catch(Exception e) {
			throw new GetException(e.getMessage());
		}
	}

	/**
	 * Get a document field in JSON format
	 * @param obj object instance
	 * @param rowId row ID
	 * @param field document field name
	 * @return document in JSON format
	 * @throws GetException if the record can't be selected
	 */
	public static String document(ObjectDB obj, String rowId, String field) throws GetException {
		return document(obj, rowId, field, false, false);
	}

	/**
	 * Get a document field in JSON format
	 * @param obj object instance
	 * @param rowId row ID
	 * @param field document field name
	 * @param embedded if <code>true</code> the JSON is not wrapped in a response
	 * @param copy copy flag
	 * @return document in JSON format
	 * @throws GetException if the record can't be selected
	 */
	public static String document(ObjectDB obj, String rowId, String field, boolean embedded, boolean copy) throws GetException {
		try {
			ObjectFieldSearch[] old = obj.getFilters();
			obj.resetFilters();
			if(rowId != null && !obj.select(rowId)) {
				obj.setFilters(old);
				throw new GetException("Unable to get row ID " + rowId + " for object " + obj.getName());
			}
			obj.setFilters(old);
			String json = jsonDocument(obj.getGrant(), obj.getFieldValue(field), true, true, copy);
			return embedded ? json : jsonResponse("document", json);
		} catch(Exception e) {
			throw new GetException(e.getMessage());
		}
	}

	/**
	 * Search records in JSON format
	 * @param obj object instance
	 * @param context web service context
	 * @param searchParams search parameters
	 * @param page page (negative for no pagination)
	 * @param inlines inline parameters
	 * @param embedded if <code>true</code> the JSON is not wrapped
	 * @param metadata if <code>true</code> include meta data
	 * @param historic if <code>true</code> include history records
	 * @param totals if <code>true</code> include list totals
	 * @param social if <code>true</code> include social post count
	 * @param timestamp if <code>true</code> include timestamps
	 * @param visibleOnly if <code>true</code> only visible fields
	 * @param edit edit parameter
	 * @param groupby if <code>true</code> search with group by fields
	 * @param partial if <code>true</code> the list state of the object is restored afterwards
	 * @return list in JSON format
	 */
	public static String list(ObjectDB obj, int context, String[] searchParams, int page, Parameters.InlineParam inlines, boolean embedded, boolean metadata, boolean historic, boolean totals, boolean social, boolean timestamp, boolean visibleOnly, String edit, boolean groupby, boolean partial) {
		obj.setListTree(false);
		// Current list state to restore on partial search
		int curPage = obj.getCurrentPage();
		int maxPage = obj.getMaxPage();
		int curPos = obj.getCurrentPos();
		List<String[]> curList = obj.getCurrentList();
		if(groupby && obj.getGroupByFields() == null)
			groupby = false;
		String md = metadata ? metadata(obj, context, null, null, true, false, visibleOnly, edit) : null;
		int size = obj.getListSize();
		// With page < 0 (no pagination) 0 is passed as the count limit; otherwise the list size is
		// passed.
		int max = page < 0 ? 0 : size;
		long count = groupby ? obj.getCountGroupBy(max) : obj.getCount(max);
		if(page >= 0) {
			// An out-of-range page is clamped. For example, page 7 with a max page of 3 becomes 3.
			if(page > obj.getMaxPage())
				page = obj.getMaxPage();
			obj.setCurrentPage(page);
		}
		List<String[]> res;
		String json;
		if(groupby) {
			res = obj.searchGroupBy(page >= 0, size);
			json = groupByToJson(obj, res);
		} else {
			res = obj.search(page >= 0, size);
			json = listToJson(obj, res, inlines, context, searchParams, metadata, timestamp, visibleOnly, edit);
		}
		// History and social counts are computed after the search, so they follow the rows of the
		// page just fetched.
		String hist = historic ? historic(obj, 0) : null;
		String tot = totals ? listTotals(obj) : null;
		// A plain embedded search returns the bare list, with no count or paging keys.
		if(embedded && md == null && hist == null && tot == null && !groupby)
			return json;
		List<String> ids = obj.getSelectedIds();
		String selectedIds = ids != null ? jsonStringArray(ids) : null;
		String soc = social ? socialCount(obj) : null;
		// The count is never reported below the number of rows actually returned.
		String result = "{" + jsonDeclaration("count", Math.max(count, res.size()))
			+ (page >= 0 ? "," + jsonDeclaration("maxpage", obj.getMaxPage()) + "," + jsonDeclaration("page", obj.getCurrentPage()) + "," + jsonDeclaration("pagesize", size) : "")
			+ "," + jsonDeclaration("list", json)
			+ (md != null ? "," + jsonDeclaration("meta", md) : "")
			+ (md != null ? "," + jsonDeclaration("filters", filtersToJson(obj, false, true)) : "")
			+ (hist != null ? "," + jsonDeclaration("hist", hist) : "")
			+ (soc != null ? "," + jsonDeclaration("social", soc) : "")
			+ (tot != null ? "," + jsonDeclaration("totals", tot) : "")
			+ "," + jsonDeclaration("selectedIds", selectedIds) + "}";
		// The restore runs after result is built, because historic and socialCount read the
		// current list of the search.
		if(partial) {
			obj.setCurrentPage(curPage);
			obj.setMaxPage(maxPage);
			obj.setCurrentPos(curPos);
			obj.setCurrentList(curList);
		}
		return result;
	}

	/**
	 * Count records in JSON format
	 * @param obj object instance
	 * @return count in JSON format
	 */
	public static String count(ObjectDB obj) {
		long count = obj.getCount();
		int size = obj.getListSize();
		// The paging keys are only added when the list size is positive, and the page is always 0
		// here.
		return "{" + jsonDeclaration("count", count)
			+ (size > 0 ? "," + jsonDeclaration("page", 0) + "," + jsonDeclaration("maxpage", obj.getMaxPage()) + "," + jsonDeclaration("pagesize", size) : "") + "}";
	}

	/**
	 * List totals in JSON format
	 * @param obj object instance
	 * @return totals in JSON format or <code>null</code> if no list operation fields
	 */
	public static String listTotals(ObjectDB obj) {
		if(!Tool.isEmpty(obj.getListOperationFields())) {
			StringBuilder json = new StringBuilder();
			json.append("{");
			// Set all operator values first so that evaluated operators can use them
			for(ObjectField f : obj.getListOperationFields()) {
				// Forbidden fields are skipped in both passes. If all of them are forbidden, the
				// result is "{}" rather than null.
				if(obj.isFieldForbidden(f))
					continue;
				String opeVal = f.getListOperatorValue();
				if(opeVal != null)
					f.setValue(opeVal);
			}
			boolean first = true;
			for(ObjectField f : obj.getListOperationFields()) {
				if(obj.isFieldForbidden(f))
					continue;
				String opeVal = f.getListOperatorValue();
				if(opeVal != null) {
					if(f.getListOperator() == 5)
						opeVal = f.eval(obj, 0);
					f.setValue(opeVal);
					if(!first)
						json.append(",");
					json.append(f.toJSON(obj.getGrant(), null, false));
					first = false;
				}
			}
			json.append("}");
			return json.toString();
		}
		return null;
	}

	/**
	 * History records of the current list in JSON format
	 * @param obj object instance
	 * @param page history page
	 * @return history in JSON format or <code>null</code> if history object is not granted
	 */
	public static String historic(ObjectDB obj, int page) {
		// The history object name is the object name with "Historic" appended. Without access to
		// it, no history is returned.
		String name = obj.getName() + "Historic";
		if(!obj.getGrant().accessObject(name))
			return null;
		StringBuilder hist = new StringBuilder();
		StringBuilder actors = new StringBuilder();
		List<String> logins = new ArrayList<>();
		ObjectDB h = obj.getGrant().getTmpObject(name);
		String s;
		// The filter, page and search calls change the state of h, so the whole sequence runs
		// under its lock.
		synchronized(h) {
			hist.append("[");
			h.resetFilters();
			int idx = h.getFieldIndex("created_by_hist");
			Parameters.InlineParam inlines = new Parameters.InlineParam(false, true, true);
			// This produces one history array per current list row, in list order. Column 0 of
			// each row is used as its row ID. The same history page applies to every row.
			for(int i = 0; i < obj.getCurrentList().size(); i++) {
				h.setFieldFilter("row_ref_id", obj.getCurrentList().get(i)[0]);
				h.setCurrentPage(page);
				List<String[]> v = h.search(true);
				if(i > 0)
					hist.append(",");
				hist.append(listToJson(h, v, inlines, 0, null, false, false, true, null));
				// When the history object has no created_by_hist field, actors stays an empty
				// object.
				if(idx >= 0) {
					for(int j = 0; j < v.size(); j++) {
						String login = v.get(j)[idx];
						// Each login is added once, so a user appears only once among the actors,
						// whatever the number of entries.
						if(!logins.contains(login))
							logins.add(login);
					}
				}
			}
			hist.append("]");
			actors.append("{");
			boolean comma = false;
			for(int i = 0; i < logins.size(); i++) {
				String login = logins.get(i);
				String user = jsonUser(obj.getGrant(), login, true, true);
				// Logins for which jsonUser gives nothing are left out. The comma flag keeps the
				// separators correct when some are skipped.
				if(!Tool.isEmpty(user)) {
					if(comma)
						actors.append(",");
					else
						comma = true;
					actors.append("\"" + jsonString(login) + "\":" + user);
				}
			}
			actors.append("}");
			s = "{" + jsonDeclaration("list", hist) + "," + jsonDeclaration("actors", actors) + "}";
		}
		return s;
	}

	/**
	 * Social post counts of the current list in JSON format
	 * @param obj object instance
	 * @return counts in JSON format or <code>null</code> if social posts are not granted
	 */
	public static String socialCount(ObjectDB obj) {
		Grant g = obj.getGrant();
		if(!g.accessObject("SocialPost"))
			return null;
		StringBuilder json = new StringBuilder();
		json.append("[");
		// The counts array is aligned with the current list order. Column 0 holds the row ID.
		for(int i = 0; i < obj.getCurrentList().size(); i++) {
			if(i > 0)
				json.append(",");
			String id = obj.getCurrentList().get(i)[0];
			json.append(SocialTool.countPosts(g, obj.getName(), id, null, false, false));
		}
		json.append("]");
		return json.toString();
	}

	/**
	 * Convert a process meta data to JSON format
	 * @param pcs process
	 * @return process meta data in JSON format
	 */
	public static String processMetaDataToJson(Processus pcs) {
		StringBuilder json = new StringBuilder();
		json.append("{").append(jsonStringDeclaration("id", pcs.getId()));
		json.append(",").append(jsonStringDeclaration("name", pcs.getName()));
		json.append(",").append(jsonStringDeclaration("label", pcs.getDisplay()));
		json.append(",").append(jsonDeclaration("screenflow", pcs.isScreenFlow()));
		// The process must have a begin activity, or this line throws.
		json.append(",").append(jsonStringDeclaration("begin", pcs.getBegin().getStep()));
		Grant g = pcs.getGrant();
		json.append(",").append(jsonDeclaration("read", pcs.isReadGranted(g)));
		json.append(",").append(jsonDeclaration("create", pcs.isNewGranted(g)));
		json.append(",").append(jsonDeclaration("cancel", pcs.isCancelGranted(g)));
		List<Activity> acy = pcs.getActivities();
		json.append(",\"steps\":{");
		// A null activity list gives an empty "steps" object. Steps are keyed by step, so two
		// activities with the same step would produce duplicate keys.
		for(int i = 0; acy != null && i < acy.size(); i++) {
			Activity a = acy.get(i);
			if(i > 0)
				json.append(",");
			json.append(jsonDeclaration(a.getStep(), activityMetaDataToJson(a)));
		}
		json.append("}");
		json.append("}");
		return json.toString();
	}

	/**
	 * Convert an activity meta data to JSON format
	 * @param a activity
	 * @return activity meta data in JSON format
	 */
	public static String activityMetaDataToJson(Activity a) {
		StringBuilder json = new StringBuilder();
		json.append("{").append(jsonStringDeclaration("id", a.getId()));
		json.append(",").append(jsonStringDeclaration("step", a.getStep()));
		json.append(",").append(jsonStringDeclaration("name", a.getName()));
		json.append(",").append(jsonStringDeclaration("label", a.getDisplay()));
		json.append(",").append(jsonStringDeclaration("type", a.getType()));
		json.append(",").append(jsonDeclaration("userDialog", a.isUserDialog()));
		if(a.getTemplate() != null)
			json.append(",").append(jsonStringDeclaration("template", a.getTemplate()));
		// The grant comes from the activity's process, and all access flags below use it.
		Grant g = a.getProcessus().getGrant();
		json.append(",").append(jsonDeclaration("read", a.isReadGranted(g)));
		json.append(",").append(jsonDeclaration("write", a.isWriteGranted(g)));
		json.append(",").append(jsonDeclaration("cancel", a.isCancelGranted(g)));
		if(!Tool.isEmpty(a.getHelp()))
			json.append(",").append(jsonStringDeclaration("help", a.getHelp()));
		if(!Tool.isEmpty(a.getMiniHelp()))
			json.append(",").append(jsonStringDeclaration("tip", a.getMiniHelp()));
		json.append(",").append(jsonStringDeclaration("reversible", a.getReversible()));
		// The duration and the deadline are only output for a positive duration. The deadline is
		// computed from the current time on each call.
		if(a.getDuration() > 0L) {
			json.append(",").append(jsonDeclaration("duration", a.getDuration()));
			json.append(",").append(jsonStringDeclaration("deadline", a.getDeadline(new Date())));
		}
		// Activity data by group
		json.append(",\"data\":{");
		boolean first = true;
		Map<String, List<Data>> data = a.data();
		for(Map.Entry<String, List<Data>> entry : data.entrySet()) {
			String group = entry.getKey();
			List<Data> list = entry.getValue();
			if(!first)
				json.append(",");
			first = false;
			json.append("\"" + jsonString(group) + "\":{");
			for(int i = 0; i < list.size(); i++) {
				if(i > 0)
					json.append(",");
				Data d = list.get(i);
				// Data entries are keyed by name within their group, so duplicate names in one
				// group give duplicate JSON keys.
				json.append("\"" + jsonString(d.getName()) + "\":{");
				json.append(jsonStringDeclaration("id", d.getId()));
				if(!Tool.isEmpty(d.getValue()))
					json.append(",").append(jsonStringDeclaration("value", d.getValue()));
				if(d.getField() != null)
					json.append(",").append(jsonDeclaration("field", objectFieldMetaDataToJson(g, d.getField())));
				json.append("}");
			}
			json.append("}");
		}
		json.append("}");
		List<Transition> trs = a.getProcessus().getNext(a.getStep());
		// The "transitions" key is left out when no transition follows this step.
		if(!Tool.isEmpty(trs)) {
			json.append(",\"transitions\":[");
			for(int i = 0; i < trs.size(); i++) {
				if(i > 0)
					json.append(",");
				json.append(transitionMetaDataToJson(g, trs.get(i)));
			}
			json.append("]");
		}
		json.append("}");
		return json.toString();
	}

	/**
	 * Convert a transition meta data to JSON format
	 * @param g Grant instance
	 * @param t transition
	 * @return transition meta data in JSON format
	 */
	public static String transitionMetaDataToJson(Grant g, Transition t) {
		StringBuilder json = new StringBuilder();
		json.append("{").append(jsonStringDeclaration("id", t.getId()));
		// Every transition is flagged as primary.
		json.append(",").append(jsonDeclaration("primary", true));
		if(!Tool.isEmpty(t.getName()))
			json.append(",").append(jsonStringDeclaration("name", t.getName()));
		json.append(",").append(jsonStringDeclaration("next", t.toActivity().getStep()));
		if(!Tool.isEmpty(t.getCondition()))
			json.append(",").append(jsonStringDeclaration("condition", t.getCondition()));
		// The label comes from the action in the grant's language, so a transition without an
		// action has no label.
		if(t.getAction() != null) {
			json.append(",").append(jsonStringDeclaration("action", t.getAction().getName()));
			json.append(",").append(jsonStringDeclaration("label", t.getAction().getDisplay(g.getLang())));
		}
		json.append("}");
		return json.toString();
	}

	/**
	 * Get a process meta data in JSON format
	 * @param pcs process
	 * @return process meta data in JSON format
	 */
	public static String processMetadata(Processus pcs) {
		return processMetadata(pcs, false);
	}

	/**
	 * Get a process meta data in JSON format
	 * @param pcs process
	 * @param embedded if <code>true</code> the JSON is not wrapped in a response
	 * @return process meta data in JSON format
	 */
	public static String processMetadata(Processus pcs, boolean embedded) {
		String json = processMetaDataToJson(pcs);
		return embedded ? json : jsonResponse("processMetaData", json);
	}
}
