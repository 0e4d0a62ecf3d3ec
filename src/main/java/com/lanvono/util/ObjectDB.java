package com.lanvono.util;

import com.lanvono.bpm.Alert;
import com.lanvono.util.integration.ObjectXML;
import com.lanvono.util.tools.AuditTool;
import com.lanvono.util.tools.DocuSignTool;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.webapp.HTMLPage;
import com.lanvono.webapp.Navigator;
import com.lanvono.webapp.ObjectDataMap;
import com.lanvono.webapp.ObjectForm;
import com.lanvono.webapp.ObjectList;
import com.lanvono.webapp.ObjectSearch;
import com.lanvono.webapp.ObjectSelect;
import com.lanvono.webapp.tools.ServletParameters;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

/**
 * Business object in database
 */
public class ObjectDB extends ObjectCore
{
	private static final long serialVersionUID = 1L;

	/**
	 * Default constructor
	 */
	public ObjectDB() {
		super();
	}

	/**
	 * Lanvono constructor
	 * @param grant
	 * @param name object name
	 * @param instanceName instance name
	 */
	public ObjectDB(Grant grant, String name, String instanceName) {
		super();
		setName(name);
		setInstanceName(instanceName);
		setData(new ObjectData());
		load(grant, name);
	}

	/**
	 * Get referenced interface
	 * @return interface instance
	 */
	public ObjectInterface getInterface() {
		// Every delegation through the interface records a usage.
		lastUsage(true);
		return getGrant().getObjectInterface();
	}
	
	/**
	 * Rowid of the previous object data line (pagine)
	 * @return row_id or null
	 */
	public String getPreviousRowId() {
		if (getData().dyn.m_currentList == null) return null;
		// The pointer moves back before the bounds check; if it still lies past the end of the
		// list, null is returned and the pointer keeps its new value.
		if (getData().dyn.m_currentListPos>0) {
			getData().dyn.m_currentListPos--;
			if (getData().dyn.m_currentListPos<getCurrentList().size()) {
				String[] val = getCurrentList().get(getData().dyn.m_currentListPos);
				return val[0];
			}
		} else {
			// On the first row of a page, the previous page is loaded and the pointer is placed on
			// its last row.
			if (getData().dyn.m_idxCurrentPage>0) {
				getData().dyn.m_idxCurrentPage--;
				search(true);
				getData().dyn.m_currentListPos = getData().dyn.m_currentList.size()-1;
				String[] val = getCurrentList().get(getData().dyn.m_currentListPos);
				return val[0];
			}
		}
		return null;
	}
	
	/**
	 * Rowid of the first object data line (pagineation)
	 * @return row_id or null
	 */
	public String getFirstRowId() {
		if (getCurrentList() == null) return null;
		// Page 0 is searched again only when another page is current; otherwise the cached list is
		// reused.
		if (getData().dyn.m_idxCurrentPage>0) {
			getData().dyn.m_idxCurrentPage = 0;
			search(true);
		}
		getData().dyn.m_currentListPos=0; // Move pointer to first object
		if (!getCurrentList().isEmpty()) {
			String[] val = getCurrentList().get(0);
			return val[0];
		} else return null;
	}
	
	/**
	 * Rowid of the next object data line (pagineation)
	 * @return row_id or null
	 */
	public String getNextRowId() {
		if (getCurrentList() == null) return null;
		// While the pointer is before the last row of the page, it just moves forward in the
		// cached list.
		if (getData().dyn.m_currentListPos<getCurrentList().size()-1) {
			getData().dyn.m_currentListPos++;
			String[] val = getCurrentList().get(getData().dyn.m_currentListPos);
			return val[0];
		} else {
			// At the end of a page the next page is loaded. If that page comes back empty, the
			// previous page is searched again so the cached list matches the pointer, which keeps
			// its position, and null is returned.
			if (getData().dyn.m_idxCurrentPage<getData().dyn.m_maxPage) {
				getData().dyn.m_idxCurrentPage++;
				search(true);
				if (!getCurrentList().isEmpty()) {
					getData().dyn.m_currentListPos = 0;
					String[] val = getCurrentList().get(getData().dyn.m_currentListPos);
					return val[0];
				} else {
					getData().dyn.m_idxCurrentPage--;
					search(true);
				}
			}
		}
		return null;
	}
	
	/**
	 * Rowid of the last object data line (pagineation)
	 * @return row_id or null
	 */
	public String getLastRowId() {
		if (getCurrentList() == null) return null;
		// The search jumps to m_maxPage only when that page is not already current, then the
		// pointer goes to its last row.
		if (getData().dyn.m_idxCurrentPage<getData().dyn.m_maxPage) {
			getData().dyn.m_idxCurrentPage = getData().dyn.m_maxPage;
			search(true);
		}
		getData().dyn.m_currentListPos=getCurrentList().size()-1; // Move pointer to last object
		// An empty last page gives position -1, so null is returned and the pointer stays at -1.
		if (getData().dyn.m_currentListPos<0)
			return null;
		String[] val = getCurrentList().get(getData().dyn.m_currentListPos);
		return val[0];
	}



	/************* OBJECT HANDLING METHODS ****************************************/
	
	/** 
	 * Load object (used on instanciation)
	 * @param grant grant
	 * @return Object
	 */
	public ObjectDB load(Grant grant) {
		String name = getName();
		// Without a name, the simple class name is used as the object name.
		if (Tool.isEmpty(name)) name = getClass().getSimpleName();
		return init(name, grant);
	}
	/**
	 * Load object (used on instanciation)
	 * @param grant grant
	 * @param obj object name
	 * @return Object
	 */
	public final ObjectDB load(Grant grant, String obj) {
		return init(obj, grant);
	}

	/**
	 * Init object
	 * @param obj object name
	 * @param grant grant
	 * @return Object
	 */
	public ObjectDB init(String obj, Grant grant) {
		// A null grant skips initialization and returns null.
		return grant!=null ? grant.getObjectInterface().init(this, obj, grant) : null;
	}

	/**
	 * Init object from table
	 * @param table table name
	 * @param grant grant
	 */
	public void initFromTable(String table, Grant grant) {
		grant.getObjectInterface().initFromTable(this, table, grant);
	}

	/**
	 * Called before object's internals loading (views, links, fields...)
	 */
	public void preLoad(){}
	
	/**
	 * Called after object's internals loading (views, links, fields...)
	 */
	public void postLoad(){}
	
	/**
	 * Get default search specification actually used (may differ from getDefaultSearchSpec when calling addSearchSpec())
	 * @param defaultSpec default specification
	 * @return searchSpec
	 */
	public String getSearchSpec(String defaultSpec) {
		return getInterface().getSearchSpec(this, defaultSpec);
	}

	/**
	 * Get field default value
	 * @param fld field instance
	 * @return value
	 */
	public String getFieldDefaultValue(ObjectField fld) {
		return getInterface().getFieldDefaultValue(this,fld);
	}

	/**
	 * Populate the current object
	 * @param complete complete field that are not loaded from context
	 */
	public void populate(boolean complete) {
		for (int i=0; i<getFields().size(); i++) populate(getField(i), complete);
	}
	
	/**
	 * Populate field
	 * @param field field
	 */
	public final void populate(ObjectField field) {
		populate(field, true);
	}
	/**
	 * Populate field
	 * @param field field
	 * @param complete complete field
	 */
	public void populate(ObjectField field, boolean complete) {
		if (field.isReferenced()) {
			// Without completion, an empty referenced field takes its context default, or "" when
			// that is empty.
			if (!complete) {
				if (field.isEmpty()) {
					String defValue = field.getContextDefaultValue();
					field.setValue(Tool.isEmpty(defValue) ? "" : defValue);
				}
			} else {
				if (field.isEmpty()) {
					// With completion, the context default is cleared first and then refilled from
					// the root foreign key's row when one is set, so the field ends up empty when
					// the root has no value.
					field.setContextDefaultValue("");

					ObjectField rid = getRootField(field);
					if (rid != null && !rid.isEmpty()) {
						populateForeignKey(rid.getName(), rid.getValue(), false, true);
						field.setContextDefaultValue(field.getValue());
					}
					field.setValue(field.getContextDefaultValue());
				}
			}
		} else {
			// Fields without a reference object and not of type 24 get the computed default; the
			// others take the context default.
			if (field.getRefObjectName()==null && field.getType()!=ObjectField.TYPE_OBJECT) {
				if (field.isEmpty()) field.setValue(getFieldDefaultValue(field));
			} else {
				if (field.isEmpty()) field.setValue(field.getContextDefaultValue());
			}
		}
	}

	/**
	 * Populate object referenced by foreign key field.
	 * @param refField foreign key
	 * @param refId referenced row_id 
	 * @param useSearchSpec apply search specification
	 * @param reset empty linked referenced fields if row is not found
	 * @return true if row_id exists
	 */
	public boolean populateForeignKey(String refField, String refId, boolean useSearchSpec, boolean reset) {
		ObjectField fk = getField(refField, true);
		// A missing field or one that is not a foreign key returns false and changes nothing.
		if (fk != null && fk.isForeignKey()) {
			ObjectDB ref = getGrant().getRefObject(fk.getRefObjectName());
			boolean z;
			// The referenced object comes from the grant and may be shared, so its filters and
			// search specification are reset, changed and put back while this thread holds its
			// lock.
			synchronized (ref) {
				ref.resetFilters();
				String oldsp = null;
				if (!useSearchSpec) {
					// No => inactivate search specifications
					oldsp = ref.getSearchSpec();
					// "1=1" is always true, so the reference is selected by row ID alone, whatever
					// its configured search specification.
					ref.setSearchSpec("1=1");
				}
				// An empty refId never triggers a select and counts as not found.
				boolean found = Tool.isEmpty(refId) ? false : ref.select(refId);
	
				if (found) fk.setValue(refId);
				else if (reset) fk.setValue("");
	
				// Field index 0 is skipped here and in the inner loop; only the other fields are
				// copied from the reference.
				for (int i=1; i<getFields().size(); i++) {
					ObjectField f = getField(i);
					if (f.isReferenced()) {
						ObjectField root = getRootField(f);
						// Only referenced fields whose root is this foreign key are touched;
						// fields hanging off other foreign keys keep their values.
						if (root != null && root.getName().equals(fk.getName())) {
							if (!found && reset) f.setValue("");
							else if (found) {
								String val = null;
								// Three matching rules are tried in order, and the loop stops at
								// the first referenced field that matches. The first rule is the
								// same input name. The second is this field's full input without
								// its first segment, e.g. "a.b.c" gives "b.c", equal to the
								// referenced full input. The third rebuilds both paths with DB
								// names and needs this path to end with "." plus the other, e.g.
								// "a.b.col" ends with ".b.col".
								for (int j=1; val==null && j<ref.getFields().size(); j++) {
									ObjectField rf = ref.getField(j);
									if (f.getInput().equals(rf.getInput())) val = rf.getValue();
									else {
										String full = f.getFullInput();
										String rfull = rf.getFullInput();
										int idx = full.indexOf('.');
										if (idx > 0 && full.substring(idx + 1).equals(rfull)) 
											val = rf.getValue();
										else {
											idx = full.lastIndexOf('.');
											String fulldb = idx > 0 ? full.substring(0, idx + 1) + f.getDBName() : f.getDBName();
											idx = rfull.lastIndexOf('.');
											String rfulldb = idx > 0 ? rfull.substring(0, idx + 1) + rf.getDBName() : rf.getDBName();
											if (fulldb.endsWith("." + rfulldb)) 
												val = rf.getValue();
										}
									}
								}
								// When no referenced field matches, val stays null and the field
								// is set to null.
								f.setValue(val);
							}
						}
					}
				}
				if (oldsp != null) ref.setSearchSpec(oldsp);
				// With reset the method returns true even when the row was not found; without
				// reset only a successful select returns true.
				z = reset ? true : found;
			}
			return z;
		} else return false;
	}
	
	/**
	 * Complete object from foreign keys and throw exception on error 
	 * @return list of errors (empty if none)
	 */
	public final List<String> completeForeignKeys() {
		return completeForeignKeys(true);
	}
	
	/**
	 * Complete object from foreign keys and throw exception on error 
	 * @param err true to throw exception
	 * @return list of errors (empty if none)
	 */
	public List<String> completeForeignKeys(boolean err) {
		return getInterface().completeForeignKeys(this, err);
	}
	
	/**
	 * Called before updateAll method.
	 * @return null or error
	 */
	public String preUpdateAll() {
		return null;
	}
	/**
	 * Called after updateAll method. 
	 */
	public void postUpdateAll(){}
	
	/**
	 * Called before deleteAll method.
	 * @return null or error
	 */
	public String preDeleteAll() {
		return null;
	}
	/**
	 * Called after deleteAll method is executed
	 */
	public void postDeleteAll(){}
	
	/**
	 * Called on action validate before updating constraints properties and calling update method. 
	 * Useful for multi-objects transaction controls. Errors are thrown at the end of method
	 * execution (can have multiple controls).
	 * @return List of error messages or null if no error
	 */
	public List<String> preValidate() {
		return null;
	}
	
	/**
	 * Check whether a state transition is enabled
	 * @param fromStatus status from
	 * @param toStatus status to
	 * @return true if not error
	 */
	public boolean isStateTransitionEnable(String fromStatus, String toStatus) {
		return true;
	}
	
	/**
	 * Called on action validate before updating constraints properties and calling update method. 
	 * Useful for multi-objects transaction controls. Errors are thrown at the end of method
	 * execution (can have multiple controls).
	 * @param fromStatus status from
	 * @param toStatus status to
	 * @return List of error messages or null if no error
	 */
	public List<String> preStateTransition(String fromStatus, String toStatus) {
		return null;
	}
	
	/**
	 * Called on action validate after updating constraints properties and calling update method. 
	 * Useful for multi-objects transaction controls. Errors are thrown at the end of method
	 * execution (can have multiple controls).
	 * @return List of error messages or null if no error
	 */
	public List<String> postValidate() {
		return null;
	}

	/**
	 * Validate object
	 * @return list of error messages or null if no error
	 */
	public final List<String> validate() {
		return validate(true);
	}
	
	/**
	 * Validate object
	 * @param onlyErrors true to check for errors only, false to check for anomalies
	 * @return list of error messages or null if no error
	 */
	public List<String> validate(boolean onlyErrors) {
		return getInterface().validate(this, onlyErrors);
	}

	/**
	 * Get object's rows count.
	 * @return rows count
	 */
	public final long count() {
		return getCount();
	}

	/**
	 * Get object's rows count.
	 * @return rows count
	 */
	public final long getCount() {
		// 0 means no row limit.
		return getCount(0);
	}

	/**
	 * Get object's rows count.
	 * @param maxRows limit number of fetched rows (0 for no limit)
	 * @return rows count
	 */
	public long getCount(int maxRows) {
		return getInterface().getCount(this, maxRows);
	}

	/**
	 * Get object's rows count from a group by method.
	 * @param maxRows limit number of fetched rows (0 for no limit)
	 * @return rows count
	 */
	public long getCountGroupBy(int maxRows) {
		return getInterface().getCountGroupBy(this, maxRows);
	}

	/**
	 * Get number of object's rows linked to field (bypass list filters).
	 * @param refname referenced object name
	 * @param field field value
	 * @return count
	 */
	public long getRefCount(String refname, String field) {
		return getInterface().getRefCount(this, refname, field);
	}

	/**
	 * Get the first rowId not in deleted state.
	 * @return <var>row_id</var> or null
	 */
	public final String searchRowId() {
		return searchRowId(ObjectField.DEFAULT_ROW_ID);
	}

	/**
	 * Get the first rowId not in deleted state.
	 * @param notId rowId to ignore
	 * @return <var>row_id</var> or null
	 */
	public String searchRowId(String notId) {
		return getInterface().searchRowId(this, notId);
	}
	
	/** 
	 * Called before a list export request
	 */
	public void preExport() {
		// Do nothing
	}
	/**
	 * Post process a list export request
	 * @param rows list of rows to export
	 * @return rows
	 */
	public List<String[]> postExport(List<String[]> rows) {
		return rows;
	}
	
	/** 
	 * Called before import a file into an object
	 * @return error message or null
	 */
	public String preImport() {
		return null;
	}
	
	/** 
	 * Called after import a file into an object
	 * @return error message or null
	 */
	public String postImport() {
		return null;
	}

	/** 
	 * Called before a list search request
	 */
	public void preObjectSearch() {}
	
	/**
	 * Post process a list search request
	 * @param rows list of found rows
	 * @return rows
	 */
	public List<String[]> postObjectSearch(List<String[]> rows) {
		return rows;
	}
	
	/** 
	 * Called on action validate before performing constraints properties. Useful for multi-objects transaction controls
	 * @return error message or null if no error
	 */
	public List<String> preValidateSearch() {
		return null;
	}
	
	/**
	 * Called on action validate after performing constraints properties. Useful for multi-objects transaction controls
	 * @return error message or null if no error
	 */
	public List<String> postValidateSearch() {
		return null;
	}

	/**
	 * Validate object search
	 * @return list of error messages or empty
	 */
	public final List<String> validateSearch() {
		return getInterface().validateSearch(this);
	}
	
	/**
	 * Called before a list search request
	 */
	public void preSearch() {}
	
	/**
	 * Post process a list search request
	 * @param rows list of found rows
	 * @return rows
	 */
	public List<String[]> postSearch(List<String[]> rows) {
		return rows;
	}
	
	/**
	 * Query for object search
	 * @param host host fields
	 * @return query string
	 */
	public String getQuery(List<ObjectField> host) {
		return getInterface().getQuery(this, host);
	}
	
	/**
	 * Search objects
	 * @return list of found objects
	 */
	public final List<String[]> search() {
		return search(false, 0);
	}
	
	/**
	 * Search objects
	 * @param pagine use pagination or list preferences
	 * @return list of found objects
	 */
	public final List<String[]> search(boolean pagine) {
		// Paged searches fetch the grant's max rows when "more rows" is set and its min rows
		// otherwise. Unpaged searches pass 0, meaning no limit.
		int maxRows = pagine ? (isMoreRows() ? getGrant().getMaxRows() : getGrant().getMinRows()) : 0;
		return search(pagine, maxRows);
	}
	
	/**
	 * Search objects
	 * @param pagine use pagination or list preferences
	 * @param maxRows limit number of fetched rows (0 for no limit)
	 * @return list of found objects
	 */
	public List<String[]> search(boolean pagine, int maxRows) {
		return getInterface().search(this, pagine, maxRows);
	}
	
	/**
	 * Search for exported objects
	 * @return list of found objects
	 */
	public List<String[]> searchExport() {
		return getInterface().searchExport(this);
	}

	/**
	 * Group by research (field group by must be set prior to call)
	 * @param pagine use pagination or list preferences
	 * @return list of found objects
	 */
	public final List<String[]> searchGroupBy(boolean pagine) {
		// Same row limit rule as search(boolean).
		int maxRows = pagine ? (isMoreRows() ? getGrant().getMaxRows() : getGrant().getMinRows()) : 0;
		return getInterface().searchGroupBy(this, pagine, maxRows);
	}

	/**
	 * Group by research (field group by must be set prior to call)
	 * @param pagine use pagination or list preferences
	 * @param maxRows limit number of fetched rows (0 for no limit)
	 * @return list of found objects
	 */
	public List<String[]> searchGroupBy(boolean pagine, int maxRows) {
		return getInterface().searchGroupBy(this, pagine, maxRows);
	}

	/**
	 * Search for crosstabs
	 * @param c crosstab
	 * @return list of found objects
	 */
	public List<String[]> searchCrosstab(Crosstab c) {
		return getInterface().searchCrosstab(this, c);
	}
	
	/**
	 * Called before a row selection.
	 * @param rowId selected row ID
	 * @param copy copy mode selected
	 */
	public void preSelect(String rowId, boolean copy){}
	/**
	 * Called after a row selection.
	 * @param rowId selected row ID
	 * @param copy copy mode selected
	 */
	public void postSelect(String rowId, boolean copy){}
	
	/**
	 * Select a row by id
	 * @param rowId row_id
	 * @param copy copy mode
	 * @return true if ok, false if not allowed
	 */
	public boolean select(String rowId, boolean copy) {
		return getInterface().select(this, rowId, copy);
	}
	
	/**
	 * Select a row by id without integrate filters
	 * @param rowId row_id
	 * @param copy copy mode
	 * @return true if ok, false if not allowed
	 */
	public final boolean selectWithoutFilters(String rowId, boolean copy) {
		// The default row ID is selected directly and is always reported as found.
		if (ObjectField.DEFAULT_ROW_ID.equals(rowId)) {
			select(rowId, copy);
			return true;
		} else {
			ObjectFieldSearch[] filters = getFilters();
			String searchSpec = getSearchSpec();
			// Filters and search spec are swapped for defaults only around the select and then put
			// back, so the caller's list context is the same afterwards.
			setSearchSpec(getDefaultSearchSpec());
			resetFilters();
			boolean found = select(rowId, copy);
			setFilters(filters);
			setSearchSpec(searchSpec);
			return found;
		}
	}
	
	/**
	 * Select a row by id
	 * @param rowId row_id
	 * @return true if ok, false if not allowed
	 */
	public final boolean select(String rowId) {
		return select(rowId, false);
	}
	
	/**
	 * Select a row by defined fields values
	 * @param fields fields values (name and value)
	 * @param copy copy mode
	 * @return true if ok, false if not allowed
	 */
	public boolean select(ObjectField[] fields, boolean copy) {
		// Null or empty criteria never select and leave the filters untouched.
		if (fields == null || fields.length == 0) return false;
		resetFilters();
		for (int i=0; i<fields.length; i++) {
			// Lookup is by input name first, then by field name. An unknown field ends the call
			// with false and leaves the filters already set in place.
			ObjectField f = getInput(fields[i].getInput(), false); // try by input first
			if (f==null) f = getField(fields[i].getName(), true); // try by name finally
			if (f==null) return false; // field not found return false
			f.setFilter(fields[i].getValue());
		}
		// The search is unpaged and has no row limit, so the size check sees every match.
		List<String[]> v = search(false);
		// Selects only when exactly one row matches; zero or several matches return false.
		if (!v.isEmpty() && v.size()<=1) {
			String id = v.get(0)[0];
			return select(id, copy);
		} else return false;
	}

	/**
	 * Get parent object (container of table field)
	 * @return instance of object or null
	 */
	@Override
	public ObjectDB getParentObject() {
		return (ObjectDB)super.getParentObject();
	}

	/**
	 * Called after search form display to set initial search parameters
	 */
	public void initSearch(){}
	
	/**
	 * Called after list form display to set initial list parameters
	 * @param parent parent object
	 */
	public void initList(ObjectDB parent){}

	/**
	 * Called after create form display (single) to set initial creation parameters
	 */
	public void initCreate(){}
	
	/**
	 * Called before copy form display (single) to set initial copy parameters
	 */
	public void initCopy(){}
	
	/**
	 * Called after update form display (single) to set initial update parameters
	 */
	public void initUpdate(){}

	/**
	 * Called after update all form display (multi) to set initial update all parameters
	 */
	public void initUpdateAll(){}
	
	/**
	 * Called after delete form display (single) to set initial delete parameters
	 */
	public void initDelete(){}
	
	/**
	 * Called after export form display (multi) to set initial export parameters
	 */
	public void initExport(){}
	
	/**
	 * Called after form selector display to set initial selection parameters (for foreign keys)
	 * @param o parent object
	 */
	public void initRefSelect(ObjectDB o){}

	/**
	 * Called after form selector display (multi) to set initial association parameters 
	 * @param o parent object
	 */
	public void initAssociate(ObjectDB o){}

	/**
	 * Called after  form selector display (data maps) to set initial selection parameters
	 * @param datamapName data map name
	 * @param o parent object
	 */
	public void initDataMapSelect(String datamapName, ObjectDB o){}
	
	/**
	 * Called after graph form display to set initial graphic parameters
	 * @param graphName graph name
	 */
	public void initGraph(String graphName){}
	
	/**
	 * Called after crosstab form display to set initial crosstab parameters
	 * @param crosstabName crosstab name
	 */
	public void initCrosstab(String crosstabName){}
	
	/**
	 * Called after print form display to set initial print parameters
	 * @param printTemplateName print template name
	 */
	public void initPrintTemplate(String printTemplateName){}

	/**
	 * Called agenda form display to set initial parameters
	 * @param agenda agenda
	 */
	public void initAgenda(Agenda agenda){}
	
	/**
	 * Called place map form display to set initial parameters
	 * @param placeMap place map
	 */
	public void initPlaceMap(PlaceMap placeMap){}

	/**
	 * Evaluate next rowId
	 * @param table database table
	 * @return custom rowId or null
	 */
	public String evalNextRowId(String table) {
		return null; 
	}
	
	/**
	 * Called before object creation.
	 * @return error message or null
	 */
	public String preCreate() {
		return null;
	}
	
	/**
	 * Called after object creation.
	 * @return feedback message or null
	 */
	public String postCreate() {
		return null;
	}
	
	/**
	 * Creation action method
	 * @return null or error message
	 */
	public String create() {
		return getInterface().create(this);
	}
	
	/**
	 * Called before object modification.
	 * @return null or error message
	 */
	public String preUpdate() {
		return null;
	}
	
	/**
	 * Called after object modification.
	 * @return feedback message or null
	 */
	public String postUpdate() {
		return null;
	}
	
	/**
	 * Update action method
	 * @return null or error message
	 */
	public String update() {
		return getInterface().update(this);
	}
	
	/**
	 * Called before object save.
	 * @return null or error message
	 */
	public String preSave() {
		return null;
	}
	
	/**
	 * Called after object save.
	 * @return feedback message or null
	 */
	public String postSave() {
		return null;
	}
	
	/**
	 * Save action method
	 * @return null or error message
	 */
	public String save() {
		return getInterface().save(this);
	}
	
	/**
	 * Called before saving row of ObjectTimesheet object.
	 * @param sheet timesheet
	 * @return error message if not null
	 */
	public List<String> preSaveTimesheet(Timesheet sheet) {
		return null;
	}
	
	/**
	 * Called after saving row of ObjectTimesheet object.
	 * @param sheet timesheet
	 * @return error message if not null
	 */
	public List<String> postSaveTimesheet(Timesheet sheet) {
		return null;
	}

	/**
	 * Check reference visibility
	 * @param target target form
	 * @param foreignKey if null, check list visibility else the given foreign key field
	 * @return true if can reference false if not
	 */
	public boolean canReference(String target, String foreignKey) {
		if (Tool.isEmpty(foreignKey)) {
			View view = getView(target);
			return view==null ? false : view.isVisible();
		}
		// else sub-reference
		Link link = getLink(target, foreignKey);
		View view = getView(target + ";" + foreignKey);
		return link != null && view != null ? link.isVisible() && view.isVisible() : false;
	}

	/**
	 * Called before ObjectDB.delete().
	 * @return null or error message
	 */
	public String preDelete() {
		return null;
	}
	
	/**
	 * Called after ObjectDB.delete().
	 * @return feedback message or null
	 */
	public String postDelete() {
		return null;
	}

	/**
	 * Check open visibility
	 * @param row row values
	 * @return true if open is enable
	 */
	public boolean isOpenEnable(String[] row) {
		// A null row skips the 'L' visibilities and allows opening.
		if (row == null) return true; 
		List<ObjectVisibility> vis = getGrant().getVisibility(getName(), ObjectVisibility.TYPE_READ);
		return evalVisibility(row,vis,CONTEXT_LIST);
	}
	
	/**
	 * Check create visibilities
	 * @return true if creation is enable
	 */
	public final boolean checkCreateVisibilities() {
		List<ObjectVisibility> vis = getGrant().getVisibility(getName(), ObjectVisibility.TYPE_CREATE);
		return evalVisibility(null,vis,CONTEXT_CREATE);
	}
	
	/**
	 * Check create enable
	 * @return true if creation is enable
	 */
	public boolean isCreateEnable() {
		// Creation needs all three: the object is not read-only, constraints allow it, and at
		// least one 'C' visibility passes or none is defined.
		return !isReadOnly() && checkCreateConstraints() && checkCreateVisibilities();
	}

	/**
	 * Check update visibilities
	 * @param row row values
	 * @return true if update is enable
	 */
	public final boolean checkUpdateVisibilities(String[] row) {		
		// A null row skips the 'M' visibilities and allows update.
		if (row == null) return true; 
		List<ObjectVisibility> vis = getGrant().getVisibility(getName(), ObjectVisibility.TYPE_UPDATE);
		return evalVisibility(row,vis,CONTEXT_UPDATE);
	}

	/**
	 * Check update enable
	 * @param row row values
	 * @return true if update is enable
	 */
	public boolean isUpdateEnable(String[] row) {
		return !isReadOnly() && checkUpdateConstraints() && checkUpdateVisibilities(row);
	}
	
	/**
	 * Check delete visibilities
	 * @param row row values
	 * @return true if delete is enable
	 */
	public final boolean checkDeleteVisibilities(String[] row) {	
		// A null row skips the 'S' visibilities and allows delete.
		if (row == null) return true; 
		List<ObjectVisibility> vis = getGrant().getVisibility(getName(), ObjectVisibility.TYPE_DELETE);
		return evalVisibility(row,vis,CONTEXT_DELETE);
	}
	
	/**
	 * Check delete  enable
	 * @param row row values
	 * @return true if delete is enable
	 */
	public boolean isDeleteEnable(String[] row) {
		return !isReadOnly() && checkDeleteConstraints() && checkDeleteVisibilities(row);
	}

	/**
	 * Check copy enable
	 * @param row row values
	 * @return true if copy is enable
	 */
	public boolean isCopyEnable(String[] row) {
		// Copy follows the creation rules only; the row is not consulted.
		return isCreateEnable();
	}

	// Check visibility
	private boolean evalVisibility(String[] row, List<ObjectVisibility> vis, int context) {
		if (Tool.isEmpty(vis)) return true;
		boolean enable=false;
		for (int i=0; i<vis.size(); i++) {
			ObjectVisibility v = vis.get(i);
			boolean b = true;
			// Owner, organization and group checks need a created_by field and a row. With a null
			// row, as in create checks, they leave b unchanged.
			if (v.isOwner()) {
				// Can the user see this row? (only owner)
				int iCreatedBy = getFieldIndex("created_by", false);
				if (iCreatedBy<0) {
					String msg = "Object "+getName()+" has no updated_by field to apply Owner visibility.";
					AuditTool.runtimeIssue("E", msg, "ObjectInternal", getId(), 0);
					AppLog.warning(getClass(), "evalVisibility", msg, null, null);
				} else if (row!=null) b = row[iCreatedBy].equals(getGrant().getLogin());
			}
			if (b && !Tool.isEmpty(v.getExpression())) {
				try {
					Object r = evalExpression(v.getExpression(), context, row);
					if (r instanceof Boolean) b = (Boolean)r;
					else {
						String msg = getName()+" visibility expression does not return a boolean value: "+v.getExpression();
						AuditTool.runtimeIssue("E", msg, "ObjectInternal", getId(), 0);
						AppLog.error(getClass(), "evalVisibility", msg, null, null);
					}
				} catch (Exception e) {
					b = false;
					String msg = getName()+" visibility expression error: "+v.getExpression();
					AuditTool.runtimeIssue("E", msg, "ObjectInternal", getId(), 0);
					AppLog.error(getClass(), "evalVisibility", "Expression evaluation error: "+v.getExpression(), null, null);
				}
			}
			if (b && !Tool.isEmpty(v.getMethod())) {
				// Evaluate method
				try {
					// The method is looked up by name on the runtime class, so it must be public,
					// take a single String[] and return a Boolean. The row, possibly null, is its
					// argument.
					Method m = getClass().getMethod(v.getMethod(), new Class[]{String[].class});
					b = ((Boolean)m.invoke(this, new Object[]{row})).booleanValue();
				} catch (Exception e) {
					String msg = getName()+": method error Boolean "+v.getMethod()+"(String[] row)";
					AuditTool.runtimeIssue("E", msg, "ObjectInternal", getId(), 0);
					AppLog.error(getClass(), "evalVisibility", msg, null, null);
				}
			}
			if (b && !Tool.isEmpty(v.getOrganization())) {
				// Filtered by organization ?
				int iCreatedBy = getFieldIndex("created_by", false);
				if (iCreatedBy<0) {
					String msg = "Object "+getName()+" has no updated_by field to apply Organization visibility.";
					AuditTool.runtimeIssue("E", msg, "ObjectInternal", getId(), 0);
					AppLog.warning(getClass(), "evalVisibility", msg, null, null);
				} else if (row!=null) b= getGrant().simpleQuery(v.getOrganizationVisibility(v.getOrganizationGroups(),row[iCreatedBy])).length()>0;
			}
			// Group Hierarchy Visibility
			if (b && v.isGroupHierarchy()) {
				int iCreatedBy = getFieldIndex("created_by", false);
				if (iCreatedBy<0) {
					String msg = "Object "+getName()+" has no updated_by field to apply Group visibility.";
					AuditTool.runtimeIssue("E", msg, "ObjectInternal", getId(), 0);
					AppLog.warning(getClass(), "evalVisibility", msg, null, null);
				} else if (row!=null) b = getGrant().simpleQuery(v.getGroupVisibility(getGrant(), row[iCreatedBy])).length()>0;
			}
			enable = enable || b;
		}
		return enable;
	}

	
	/************* CONSOLE / CONSTRAINT HANDLING *****************************************/

	protected transient Console console=null;
	
	/**
	 * Get script console	
	 * @return instance of console
	 */
	public Console getConsole() {
		return console;
	}
	/**
	 * Set script console	
	 * @param console instance of console
	 */
	public void setConsole(Console console) {
		this.console = console;
	}

	// Script handling
	protected transient ScriptInterpreter m_scriptinterpreter=null;
	/**
	 * Engine fields are transient, so they are null after deserialization and get rebuilt lazily,
	 * because initScriptInterpreter only acts when the interpreter is null.
	 */
	protected transient ScriptEngine m_scriptengine=null;
	protected transient Bindings m_bindings = null;

	/**
	 * Synchronized so that concurrent first calls build a single engine and a single set of
	 * bindings.
	 */
	protected synchronized void initScriptInterpreter() {
		if (m_scriptinterpreter == null) {
			m_scriptinterpreter = getGrant().getScriptInterpreter();
			m_scriptengine = m_scriptinterpreter.getEngine();
			m_bindings = m_scriptengine.createBindings();
			// The console binding is captured once here. applyConstraints creates the console
			// before calling this; otherwise the binding would hold null.
			m_bindings.put("console", console);
			// Scripts see the object as "_" plus its name, and constraint functions run with it as
			// this.
			m_bindings.put("_" + getName(), this);
			try {
				m_scriptengine.eval(m_scriptinterpreter.getInitializers(), m_bindings);
				// Declares an empty namespace named after the object. applyConstraints later calls
				// name.applyConstraints, and the wrapper returns null if the constraint source
				// never defines it.
				m_scriptengine.eval("var " + getName() + " = {};", m_bindings);
			} catch (ScriptException e) {
				AppLog.error(getClass(), "initScriptInterpreter", "Error at constraint evaluation", e, getGrant());
			}
		}
	}
	
	/**
	 * Clear object (useful for preventing back references when storing in session)
	 */
	public void clear() {
		console = null;
		m_scriptinterpreter = null;
		m_scriptengine = null;
		m_bindings = null;
	}
	
	/**
	 * Apply constraints script
	 * @param paramValues parameter values
	 * @return result of run
	 */
	private Object applyConstraints(Object[] paramValues) {
		// Constraints only run when a shared script named "_constraint_" plus the object name
		// exists; otherwise the result is null.
		SharedScript cs = getSharedScript("_constraint_"+getName());
		Object ret=null;
		if (cs != null) {
			// console instanciation
			if (console == null) console = new Console(this);

			// Interpreter acquisition
			if (m_scriptinterpreter == null) {
				try {
					initScriptInterpreter();
					// Code that will be done before each constraint JS method execution
					StringBuilder s = new StringBuilder();
					// The wrapper prefixes the function name with the object name and copies the
					// Java argument array into a JavaScript array before apply. It returns null
					// when the function is undefined; with no arguments the function is called
					// with none.
					s.append("function __constraint_wrapper(f, n, args) {");
					s.append("n = \"" + getName() + ".\" + n;"); // Add object prefix
					s.append("var p = undefined;");
					s.append("if (args) {");
					s.append("p = [];");
					s.append("for (var i=0; i<args.length; i++) p.push(args[i]);");
					s.append("}");
					s.append("return f!=undefined ? f.apply(_" + getName() + ", p) : null;");
					s.append("}");
					m_scriptengine.eval(s.toString() + cs.getSource(getGrant()), m_bindings);
				} catch (ScriptException e) {
					AppLog.error(getClass(), "applyConstraints", "Unable to load constraint script", e, getGrant());
					// After a load failure everything is cleared, so the next call tries again;
					// this call returns null.
					clear();
				}
			}
	
			// The interpreter can only be missing here after a failed load.
			if (m_scriptinterpreter == null) return null;
	
			String fn = getName()+".applyConstraints";
			// Use a lock because multiple simultaneous calls can not be done on the same ScriptEngine/Bindings
			synchronized(m_bindings) {
				try {
					// Pass the parameters through the bindings rather than in the script text
					m_bindings.put("__constraint_parameters", paramValues);
					String call = "__constraint_wrapper(" + fn +", \"applyConstraints\", " + "__constraint_parameters" + ");";
					ret = m_scriptengine.eval(call, m_bindings);
				} catch (ScriptException e) {
					AppLog.error(getClass(), "applyConstraints", "Error at constraint evaluation", e, getGrant());
				} finally {
					// Removing the parameters keeps one call's values out of the next evaluation
					// on the same shared bindings.
					m_bindings.remove("__constraint_parameters");
				}
			}
		}
		return ret;
	}

	/**
	 * Set the object's constraint
	 * @param c constraint
	 */
	public void setConstraint(Constraint c) {
		getData().def.m_constraint = c;
		// The 'S' and 'B' scripts are generated separately. A null constraint stores null for
		// both, which makes the apply methods return early. m_constraint is set first because
		// generateScript receives this object.
		getData().def.m_constraintStaticScript = c!=null ? c.generateScript(this, 'S') : null;
		addSharedScript(getData().def.m_constraintStaticScript);
		getData().def.m_constraintDynamicScript = c!=null ? c.generateScript(this, 'B') : null;
		addSharedScript(getData().def.m_constraintDynamicScript);
	}
	
	/**
	 * Apply static constraints
	 */
	public void applyStaticConstraints() {
		if (Tool.isEmpty(getData().def.m_constraintStaticScript)) return;
		applyConstraints(null);
	}

	/**
	 * Apply constraints
	 * @param context constraints context
	 */
	public void applyConstraints(int context) {
		if (Tool.isEmpty(getData().def.m_constraintDynamicScript)) return;
		// The array holds the context, three flags and a trailing null. The flags pair with the
		// impact checks: object apply passes true,false,false after hasObjectImpact, field apply
		// false,true,false after hasFieldImpact, target apply false,false,true after
		// hasTargetImpact, and this call sets all three.
		applyConstraints(new Object[] {context, true, true, true, null});
	}

	/**
	 * Apply object constraints
	 * @param context constraints context
	 */
	public void applyObjectConstraints(int context) {
		if (Tool.isEmpty(getData().def.m_constraintDynamicScript)) return;
		if (!getData().def.m_constraint.hasObjectImpact('B')) return;
		applyConstraints(new Object[] {context, true, false, false, null});
	}
	
	/**
	 * Check create constraints
	 * @return true if creation is enable
	 */
	public final boolean checkCreateConstraints() {
		return checkObjectPropConstraints(3, 'N');
	}

	/**
	 * Check update constraints
	 * @return true if update is enabled
	 */
	public final boolean checkUpdateConstraints() {
		return checkObjectPropConstraints(5, 'U');
	}

	/**
	 * Check delete constraints
	 * @return true if delete is enabled
	 */
	public final boolean checkDeleteConstraints() {
		return checkObjectPropConstraints(6, 'D');
	}
	
	public boolean checkObjectPropConstraints(int context, char objectProp) {
		// Unlike applyConstraints(int), this runs even without a dynamic script; applyConstraints
		// then returns null when no shared script exists.
		Object res = applyConstraints(new Object[] {context, true, true, true, null});
		// No result counts as allowed; any other result is parsed as a boolean.
		return res == null ? true : ScriptInterpreter.parseBoolean(res).booleanValue();
	}
	
	/**
	 * Apply field constraints
	 * @param context constraints context
	 */
	public void applyFieldConstraints(int context) {
		if (Tool.isEmpty(getData().def.m_constraintDynamicScript)) return;
		if (!getData().def.m_constraint.hasFieldImpact('B')) return;
		applyConstraints(new Object[] {context, false, true, false, null});
	}
	
	/**
	 * Apply target constraints
	 * @param context constraints context
	 */
	public void applyTargetConstraints(int context) {
		if (Tool.isEmpty(getData().def.m_constraintDynamicScript)) return;
		if (!getData().def.m_constraint.hasTargetImpact('B')) return;
		applyConstraints(new Object[] {context, false, false, true, null});
	}
	
	/**
	 * Check merge master before merge multiple  objects
	 * @return true if merge is enable
	 */
	public boolean isMergeMaster() {
		return false;
	}
	

	/**
	 * Check action visibility and constraints
	 * @param row row values
	 * @param action action name
	 * @return true if action is enable
	 */
	public boolean isActionEnable(String[] row, String action) {
		if (Tool.isEmpty(action)) return false;
		List<ObjectVisibility> vis = getGrant().getVisibility(getName(),action);
		// Action visibilities are checked first; a failing one disables the action before any
		// prefix rule applies.
		if (!evalVisibility(row,vis,20)) return false;
		boolean b = true;
		// Each substring offset equals its prefix length, e.g. "graph_Sales" gives "Sales".
		// Templates named by "printlist_" and "mailing_" are checked without a row.
		if (action.startsWith("crosstab_")) {
			b = isCrosstabEnable(action.substring(9));
		} else if (action.startsWith("graph_")) {
			b = isGraphEnable(action.substring(6));
		} else if (action.startsWith("print_")) {
			b = isPrintTemplateEnable(row,action.substring(6));
		} else if (action.startsWith("printlist_")) {
			b = isPrintTemplateEnable(null,action.substring(10));
		} else if (action.startsWith("mailing_")) {
			b = isPrintTemplateEnable(null,action.substring(8));
		} else if (isReadOnly()) {
			b = "reload".equals(action) || "prefs".equals(action) || "export".equals(action) || "exportxml".equals(action) ||
			    action.startsWith("agenda_") || action.startsWith("placemap_") || action.startsWith("gantt_") || action.startsWith("tsheet_");
		}
		return b;
	}
	
	/**
	 * Check crosstab enable
	 * @param crosstab crosstab name
	 * @return true if crosstab is enable
	 */
	public boolean isCrosstabEnable(String crosstab) {
		Crosstab ct = getCrosstab(crosstab);
		return ct!=null && ct.isEnabled();
	}

	/**
	 * Check graph enable
	 * @param graph graph name
	 * @return true if graph is enable
	 */
	public boolean isGraphEnable(String graph) {
		Graphic gr = getGraph(graph);
		return gr!=null && gr.isEnabled();
	}

	/**
	 * Check print template enable
	 * @param row row values
	 * @param printTemplate print template name
	 * @return true if print template is enable
	 */
	public boolean isPrintTemplateEnable(String[] row, String printTemplate) {
		PrintTemplate pt = getPrintTemplate(printTemplate);
		return pt!=null && pt.isEnabled();
	}
	
	/** 
	 * Post process a print request
	 * @param pt print template
	 * @param rowId row ID
	 * @param printed printed helper (String or byte[] depending on PDF generation)
	 * @return printed
	 */
	public Object printed(PrintTemplate pt, String rowId, Object printed) {
		return printed;
	}
	

	/**
	 * Check delete (no longer supported)
	 * @return null
	 * @deprecated
	 */
	@Deprecated
	public final List<String>[] checkDelete() {
		AppLog.deprecation(getClass(), "checkDelete", "delete", true);
		return null;
	}

	/**
	 * Delete objects (no longer supported, use delete())
	 * @param request list of IDs to delete
	 * @return null
	 * @deprecated
	 */
	@Deprecated
	public final String delete(List<String> request) {
		AppLog.deprecation(getClass(), "delete(request)", "delete()", true);
		return null;
	}
	
	/**
	 * Delete object
	 * @return null if all ok or error message
	 */
	public String delete() {
		return getInterface().delete(this);
	}
	
	/**
	 * Delete object
	 * @return null if all ok or error message
	 */
	public final String del() {
		return delete();
	}
	
	/**
	 * Merge objects
	 * @param rowIds row IDs to merge
	 * @param refs refererenced objects list
	 * @return Error list
	 */
	public List<String> merge(List<String> rowIds, Map<String, List<Integer>> refs) {
		return getInterface().merge(this, rowIds, refs);
	}
	
	/**
	 * Get file name from row_id
	 * @param docId document ID
	 * @return file name
	 */
	public String getFileName(String docId) {
		return getInterface().getFileName(this, docId);
	}
	
	/**
	 * Get file path from row_id
	 * @param docId document ID
	 * @return document
	 */
	public String getFilePath(String docId) {
		return getInterface().getFilePath(this, docId);
	}
	
	/**
	 * Get file mapped path from field. Override to customize mapped path generation.
	 * @param f document field
	 * @return document path or null
	 */
	public String getMappedFilePath(ObjectField f) {
		return null;
	}

	/**
	 * Pre-alert process
	 * @param alert alert instance
	 * @return error message
	 */
	public String preAlert(Alert alert) {
		return null;
	}

	/**
	 * Post-alert process
	 * @param alert alert instance
	 * @return error message
	 */
	public String postAlert(Alert alert) {
		return null;
	}

	/**
	 * Check to spam email
	 * @param alert alert name
	 * @param group group name
	 * @param email email
	 * @return true to send email
	 */
	public boolean spamEmail(String alert, String group, String email) {
		return true;
	}

	/**
	 * Check to spam group recipient
	 * @param alert alert name
	 * @param group group name
	 * @return true to send email recipients in this group
	 */
	public boolean spamGroup(String alert, String group) {
		return true;
	}

	/**
	 * Get email recipient type
	 * @param alert alert name
	 * @param email email name
	 * @param type initial type (TO, CC, ...)
	 * @return email recipient type
	 */
	public char getEmailRecipientType(String alert, String email, char type) {
		return type;
	}

	/**
	 * Get email recipient type
	 * @param alert alert name
	 * @param group group name
	 * @param type initial type (TO, CC, ...)
	 * @return email recipient type
	 */
	public char getGroupEmailRecipientType(String alert, String group, char type) {
		return type;
	}

	/**
	 * Get deadline date of steps
	 * @param rowId row_id
	 * @param stateCode state code
	 * @param update_dt last updated date
	 * @param timeout timeout in seconds
	 * @return timeout
	 */
	public Date getDeadlineDate(String rowId, String stateCode, String update_dt, int timeout) {
		try {
			Date date = Tool.getDatetimeFormat().parse(update_dt);
			// The timeout is in seconds, and multiplying by 1000L keeps the arithmetic in long,
			// e.g. 3600 s adds 3 600 000 ms. An unparsable date returns null.
			return new Date(date.getTime() + (timeout * 1000L));
		} catch (Exception e)  {
			return null;
		}
	}
	
	/**
	 * Get alert
	 * @param alertName alert name
	 * @param timeout alert timeout level
	 * @return alert instance or null
	 */
	public Alert getAlert(String alertName, int timeout) {
		return getInterface().getAlert(this, alertName, timeout);
	}
	
	/**
	 * Prepare action URL
	 * @param url base URL or Javascript statement
	 * @param row array of values
	 * @return aymbolic url
	 */
	public String prepareActionURL(String url, String[] row) {
		if (HTMLTool.isJavascriptStatement(url)) { // Javascript
			// Placeholders are substituted only in JavaScript statements. [row_id] comes from the
			// row's first column, or from the current row ID when no row is given.
			url = url.replace("[object]", getName()).replace("[inst]", getInstanceName()).replace("[row_id]", (row != null ? row[0] : getRowId()));
		}
		return url;
	}
	
	/**
	 * Invoke Action from its name (no row values)
	 * @param actionName action name
	 * @return null if interactive mode
	 * @throws Exception
	 */
	public final String invokeAction(String actionName) throws Exception{
		return this.invokeAction(actionName, null);
	}
	
	/**
	 * Invoke Action from its name (no row values)
	 * @param actionName action name
	 * @param params action parameters
	 * @return null if interactive mode
	 * @throws Exception
	 */
	public final String invokeAction(String actionName, Map<String, String> params) throws Exception{
		Action action = this.getAction(actionName);
		// An unknown action is audited and logged and returns null instead of throwing.
		if (action==null) {
			String msg = "Action "+actionName+" unavailable for object "+getName();
			AuditTool.runtimeIssue("E", msg, "ObjectInternal", getId(), 10);
			AppLog.error(getClass(), "invokeAction", msg, null, getGrant());
			return null;
		}
		return this.invokeAction(action, params);
	}

	/**
	 * Invoke Action
	 * @param action
	 * @return null if interactive mode
	 * @throws Exception
	 */
	public final String invokeAction(Action action) throws Exception {
		return this.invokeAction(action, null);
	}

	/**
	 * Invoke Action
	 * @param action
	 * @param params action parameters
	 * @return null if interactive mode
	 * @throws Exception
	 */
	public String invokeAction(Action action, Map<String, String> params) throws Exception {
		return getInterface().invokeAction(this, action, params);
	}

	/**
	 * Invoke Print directly from print template name and return print result. Must be enable (not check visibility or constraints)
	 * @param prtName print template name
	 * @return print result
	 * @throws Exception
	 */
	public final Object invokePrint(String prtName) throws Exception {
		return invokePrint(this.getPrintTemplate(prtName));
	}

	/**
	 * Invoke Print directly and return print result. Must be enable (not check visibility or constraints)
	 * @param pt
	 * @return print result
	 * @throws Exception
	 */
	public Object invokePrint(PrintTemplate pt) throws Exception {
		return getInterface().invokePrint(this, pt);
	}

	/**
	 * Invoke method
	 * @param methodName
	 * @param paramTypes
	 * @param paramValues
	 * @return result
	 * @throws Exception
	 */
	public Object invokeMethod(String methodName, Class<?>[] paramTypes, Object[] paramValues) throws Exception {
		return getInterface().invokeMethod(this, methodName, paramTypes, paramValues);
	}

	/**
	 * Execute a callback method 
	 * @param callbackName callback method name
	 * @throws Exception
	 */
	public void invokeCallback(String callbackName) throws Exception {
		invokeMethod(callbackName, null, null);
	}

	/**
	 * Get customized agenda label
	 * @param agenda agenda
	 * @param f field
	 * @return label or null to generate label from form
	 * @deprecated
	 */
	public @Deprecated String getAgendaLabel(Agenda agenda, ObjectField f) {
		return null;
	}

	/**
	 * Get customized agenda label
	 * @param agenda agenda
	 * @param f field
	 * @param label label
	 * @return label or null to generate label from form
	 * @deprecated
	 */
	public @Deprecated String getAgendaValue(Agenda agenda, ObjectField f, String label) {
		return null;
	}

	/**
	 * Get agenda days labels
	 * @param agenda agenda
	 * @param d day
	 * @return label or null to use default
	 * @deprecated
	 */
	public @Deprecated String getAgendaDay(Agenda agenda, Date d) {
		if (getGrant().isResponsive()) {
			AppLog.deprecation(ObjectDB.class, "getAgendaDay", "To be implemented on front (see obj.locals.ui.agenda.column handler)", false);
		}
		String dt = new SimpleDateFormat("EEEEE d MMM", getGrant().getLocale()).format(d);
		// Today is detected by comparing formatted date strings, so the time of day plays no part.
		boolean isToday = Tool.getCurrentDate().compareTo(Tool.getDateFormat().format(d))==0;
		if (isToday) return "<b>" +  Tool.toHTML(dt) + "</b>";
		return Tool.toHTML(dt);
	}

	/**
	 * Get agenda range label
	 * @param agenda agenda
	 * @param days range dates
	 * @return label or null to use default
	 * @deprecated
	 */
	public @Deprecated String getAgendaWeek(Agenda agenda, List<String> days) {
		String period=null;
		try {
			SimpleDateFormat df = Tool.getDateFormat();
			if (agenda.isWeekly()) {
				SimpleDateFormat d = new SimpleDateFormat("EEEEE d MMMMM", getGrant().getLocale());
				// Weekly agendas use the first and seventh day strings. The year is the first four
				// characters of the seventh, so day strings must start with a four-digit year.
				String dt1 = d.format(df.parse(days.get(0)));
				String dt2 = d.format(df.parse(days.get(6)));
				String year = days.get(6).substring(0, 4);
				period = dt1+" - "+dt2+" "+year;
			} else {
				SimpleDateFormat d = new SimpleDateFormat("MMMMM yyyy", getGrant().getLocale());
				// Monthly agendas name the month from the eleventh day string; its first character
				// is then uppercased.
				period = d.format(df.parse(days.get(10)));
				period = period.substring(0,1).toUpperCase()+period.substring(1);
			}
		} catch(Exception e){
			// Do nothing
		}
		return "<b>" + Tool.toHTML(period) + "</b>";
	}

	/**
	 * Get agenda selector value (for GROUPBY agenda parameter)
	 * @param agenda agenda
	 * @param selector current selector value
	 * @return label or null to use default selector
	 * @deprecated
	 */
	public @Deprecated String getAgendaSelector(Agenda agenda, String selector) {
		return selector;
	}

	/**
	 * Evaluate fields calculated expressions, ony for field, not form
	 * @param context constraints context
	 */
	public void evalCalculatedFields(int context) {
		if (getData().def.m_calculated_db == null) return;
		for (int i=0; i<getData().def.m_calculated_db.size(); i++) {
			ObjectField f = getData().def.m_calculated_db.get(i);
			// Referenced fields are skipped; only this object's own calculated fields are set.
			if (!f.isReferenced()) f.setValue(f.eval(this, context));
		}
	}

	/**
	 * Evaluate fields cross object calculated expressions 
	 */
	public void evalObjectCalculatedFields() {
		// The map comes from the system admin grant and maps object name, then field name, to a
		// list of "target:refField" entries.
		Map<String, HashMap<String, List<String>>> h = Grant.getSystemAdmin().getObjectCalculated();
		if (h==null) return;
		Map<String, List<String>> fields = h.get(getName());
		if (fields==null) return;
		for (Map.Entry<String, List<String>> entry : fields.entrySet()) {
			String field = entry.getKey();
			ObjectField f = getField(field,false);
			// Only fields whose value changed trigger updates of dependent objects.
			if (f==null || !f.hasChanged()) continue;
			List<String> targets = entry.getValue();
			for (int i=0; targets!=null && i<targets.size(); i++) {
				String[] t = targets.get(i).split("[:]");
				// Entries that do not split into exactly two parts are ignored.
				if (t.length==2) {
					String target = t[0];
					String refId = t[1];
					boolean b1 = getGrant().accessObject(target);
					boolean b2 = getGrant().accessUpdate(target);
					// Missing object and update rights are granted for the duration of the update
					// and removed afterwards, even after an error. Rights the user already had are
					// left in place.
					if (!b1) getGrant().addAccessObject(target);
					if (!b2) getGrant().addAccessUpdate(target);
					try {
						ObjectDB o = getGrant().getTmpObject(target);
						o.resetFilters();
						// Every target row whose reference field points at this row is selected
						// and updated one by one.
						o.setFieldFilter(refId, getRowId());
						List<String[]> ids = o.search(false);
						for (int k=0; k<ids.size(); k++) {
							String id = ids.get(k)[0];
							if (o.select(id)) o.update();
							AppLog.debug(getClass(), "evalObjectCalculatedFields", "Update on "+target+" (row ID "+id+") due to calculated expression reevaluation");
						}
					} catch(Exception ex) {
						AppLog.error(getClass(), "evalObjectCalculatedFields", "Update error on "+target, ex, null);
					}
					if (!b1) getGrant().delAccessObject(target);
					if (!b2) getGrant().delAccessUpdate(target);
				}
			}
		}
	}

	/**
	 * Evaluate fields calculated expressions
	 * @param context constraints context
	 * @param row list row values
	 */
	public void evalCalculatedFields(int context, String[] row) {
		if (getData().def.m_calculated_ui == null) return;
		for (int i=0; i<getData().def.m_calculated_ui.size(); i++) {
			ObjectField f = getData().def.m_calculated_ui.get(i);
			String res=f.eval(this, context, row);
			// When a row is given, the result goes into the row at the field's input index and the
			// field itself is left alone.
			if (row!=null) row[getInputIndex(f.getInput())] = res;
			else f.setValue(res);
		}
	}
	
	/**
	 * Get object's row user key label
	 * @param row row values
	 * @return user key
	 */
	public String getUserKeyLabel(String[] row) {
		String title = getTitle(row);
		// A non-empty title takes priority over the user key fields.
		if (!Tool.isEmpty(title)) return title;
		StringBuilder label = new StringBuilder();
		for (int i=0; i<getData().def.m_functId.size(); i++) {
			ObjectField f = getData().def.m_functId.get(i);
			if (!isFieldForbidden(f)) {
				String v = row != null ? row[getInputIndex(f.getInput())] : f.getValue();
				// Documents show their file name, and fields of types 0, 9 and 11 are left out.
				if (f.isDocument()) label.append(getFileName(v)).append(" ");
				else if (f.getType()!=ObjectField.TYPE_ID && f.getType()!=ObjectField.TYPE_PASSWORD && f.getType()!=ObjectField.TYPE_HTML) {
					v = f.getDisplayValue(getGrant(), v);
					// Long values are cut to 250 characters plus "...".
					if (v.length()>250) v = v.substring(0,250)+"...";
					label.append(v).append(" ");
				}
			}
		}
		return label.toString().trim();
	}
	
	/**
	 * Get object's row search key label
	 * @param row row values
	 * @return search key
	 */
	public String getUserKeySearch(String[] row) {
		StringBuilder label = new StringBuilder();
		for (int i=0; i<getFields().size(); i++) {
			ObjectField f = getField(i);
			if (!isFieldForbidden(f)) {
				ObjectField rid = getRootField(f);
				String v = row != null ? row[getInputIndex(f.getInput())] : f.getValue();
				// Only non-empty values of searchable fields are listed, and a referenced field
				// also needs its root field to be searchable. Parts are joined with " | ".
				if (f.getSearch()!=ObjectField.SEARCH_NONE && f.getType()!=ObjectField.TYPE_ID && (rid==null || rid.getSearch()!=ObjectField.SEARCH_NONE) && v.length()>0) {
					if (label.length()>0) label.append(" | ");
					label.append(f.getDisplay()+": "+f.getDisplayValue(getGrant(), v));
				}
			}
		}
		return label.toString().trim();
	}

	/**
	 * Get object's row list (sub) key label
	 * @param row row values
	 * @param excludeUserKey exclude user key (displays additional fields)
	 * @param maxLength max length
	 * @return list key
	 */
	public String getUserKeyList(String[] row, boolean excludeUserKey, int maxLength) {
		StringBuilder label = new StringBuilder();
		// No further fields are added once the label reaches 50 characters, whatever maxLength is.
		for (int i=0; i<getFields().size() && label.length() < 50; i++) {
			ObjectField f = getField(i);
			if (!isFieldForbidden(f) && (!excludeUserKey || !getFunctId().contains(f)) && isFieldVisible(f,true,true) && !f.isListMore()) {
				String v = row != null ? row[getInputIndex(f.getInput())] : f.getValue();
				if (!Tool.isEmpty(v)) {
					int type = f.getType(); 
					if (label.length()>0) label.append(" ");
					if (type==ObjectField.TYPE_DOC) label.append(getFileName(v));
					else if (type!=ObjectField.TYPE_BOOLEAN && type!=ObjectField.TYPE_ID && type!=ObjectField.TYPE_PASSWORD && type!=ObjectField.TYPE_HTML && type!=ObjectField.TYPE_IMAGE) label.append(f.getDisplayValue(getGrant(), v));
					// The label is cut as soon as it exceeds maxLength, e.g. maxLength 20 with a
					// 23-character label gives 20 characters plus "...".
					if (label.length() > maxLength) return label.toString().substring(0, maxLength) + "...";
				}
			}
		}
		return label.toString().trim();
	}

	
	/************** UNDO / REDO ***************/

	/**
	 * Can undo the object ?
	 * @deprecated
	 */
	@Deprecated
	public final boolean isUndoable() {
		AppLog.deprecation(ObjectDB.class, "isUndoable()", "isUndoable(action)", false);
		return isUndoable(null);
	}
	
	/**
	 * Can undo the object ?
	 * @param action action
	 * @return boolean
	 */
	public boolean isUndoable(String action) {
		ObjectField status = getStatusField();
		// Insert, delete and a null action are undoable whenever the instance is. Other actions
		// also need no status field, or a status that has not changed.
		return isUndoableInstance() && (action==null || "insert".equals(action) || "delete".equals(action) || status==null || !status.hasChanged());
	}

	/**
	 * Called before undo
	 * @return true if allowed
	 */
	public boolean preUndo() {
		return true;
	}

	/**
	 * Called after undo
	 */
	public void postUndo() {
		// Do nothing
	}

	/**
	 * Called before redo
	 * @return true if allowed
	 */
	public boolean preRedo() {
		return true;
	}

	/**
	 * Called after redo
	 */
	public void postRedo() {
		// Do nothing
	}
	

	/*****************************************************************************/
	
	/**
	 * Can update all the object ?
	 * @param f field
	 * @return boolean
	 */
	public boolean canUpdateAll(ObjectField f) {
		// A user key field needs at least one other user key field to be updated in bulk
		ObjectField fvis = getRootField(f);
		if (fvis==null) fvis = f;
		// A referenced field is judged by its root field for the user key rule. Bulk update of a
		// user key field is allowed only when the object has more than one user key field.
		return f.canUpdateAll() && isFieldVisible(f,true,false) && isFieldUpdatable(f,false,false) && (!fvis.isFunctId() || getFunctId().size()>1) && canUpdateAllEnum(f);
	}
	
	/**
	 * Can update all status ?
	 * @param f status field
	 * @deprecated
	 */
	public @Deprecated boolean canUpdateAllStatus(ObjectField f) {
		return canUpdateAllEnum(f);
	}

	/**
	 * Can update all status or enum ?
	 * @param f status field
	 */
	public boolean canUpdateAllEnum(ObjectField f) {
		boolean state = f.getStateModel()!=null;
		boolean linked = f.getList()!=null && f.getList().getParentField()!=null;
		// Plain fields need no check. State-model fields and lists with a parent field require
		// every affected row to share the same value.
		if (!state && !linked) return true;
		// Affected rows are the selected IDs when row selection is possible, otherwise all unpaged
		// search results.
		List<String> ids = this.canSelectRow() ? this.getSelectedIds() : null;
		List<String[]> list = ids==null ? this.search(false) : null;
		ObjectField field = state ? f : f.getList().getParentField();
		// An empty selection or an empty result disables bulk update.
		if (ids!=null && ids.isEmpty()) return false;
		if (ids==null && list.isEmpty()) return false;
		// Each row is loaded into this object to read its value, so afterwards the current values
		// are those of the last row examined.
		if (ids==null) this.setValues(list.get(0));
		else this.select(ids.get(0));
		String value = field.getValue();
		for (int i=1; (ids==null && i<list.size()) || (ids!=null && i<ids.size()); i++) {
			if (ids==null) this.setValues(list.get(i));
			else this.select(ids.get(i));
			if (!value.equals(field.getValue())) return false;
		}
		return true;
	}

	/**
	 * Store parent context
	 * @param prefix URI prefix
	 * @param parent parent object
	 * @param childObject child object
	 * @param childField child foreign key
	 * @param values child context values
	 * @return child object
	 */
	public static ObjectDB storeParentContext(String prefix, ObjectDB parent, String childObject, String childField, String[] values) {
		// The instance name is prefix + child object + "_" + foreign key, e.g. "p_", "Ord" and
		// "fk" give "p_Ord_fk". Returns null when the grant yields no object.
		String inst = prefix+childObject+"_"+childField;
		ObjectDB child = parent.getGrant().getObject(inst, childObject);
		return child!=null ? child.storeParentContext(parent, childField, values) : null;
	}

	/**
	 * Store parent context
	 * @param parent parent object
	 * @param childField child foreign key
	 * @param values child context values
	 * @return child object
	 */
	public ObjectDB storeParentContext(ObjectDB parent, String childField, String[] values) {
		// Store parent foreign key for subinput forms
		ObjectField fk = getField(childField,false);
		if (fk!=null) fk.setRefObjectContext(parent.getName());
		setParentObject(parent);
		setParentObjectRefField(childField);
		// Without explicit values, the parent's current values are used.
		setParentValues(values != null ? values : parent.getValues());
		return this;
	}

	/* Trees, not initialized by default, call makeTree with rows to activate */

	/**
	 * Prepare parent/children tree template
	 */
	public void prepareTemplate() {
		ObjectTemplate t = new ObjectTemplate(this);
		t.parse();
		getData().def.m_objTemplate = t;
	}

	/**
	 * Get parent/children tree template root
	 * @return root node
	 */
	public ObjectTemplate.Node getTemplateRoot() {
		if (getData().def.m_objTemplate == null) prepareTemplate();
		return getData().def.m_objTemplate.getRoot();
	}
	
	/**
	 * Make the tree from list
	 * @param root root node
	 * @param parentId parent id
	 * @param rows object records
	 * @param depth tree depth
	 */
	public void makeTree(ObjectNode root, String parentId, List<String[]> rows, int depth) {
		if(rows==null || root==null) return;
			
		// A null parentId attaches rows to the root; an unknown parentId does nothing.
		ObjectNode parent = parentId == null ? root : root.find(parentId);
		if(parent==null) return;
		
		// For each row add or update node
		for (int i = 0; i < rows.size(); i++) {
			String[] row = rows.get(i);
			String id = row[0];
			ObjectNode n = parent.find(id);
			if (n == null) {
				n = new ObjectNode(id, row, parent);
			} else {
				n.setValues(row);
			}
			// depth is the number of further levels fetched below each row. Each level decrements
			// it, so depth 0 adds only these rows.
			if (depth > 0) {
				insertTree(n, depth - 1);
			}
		}
		
		// Remove children that are not in the refreshed rows
		List<ObjectNode> list = parent.getChildren();
		// Children absent from rows are removed. j steps back so that the child now at slot j
		// after a removal is still examined.
		for (int j = 0; list != null && j < list.size(); j++) {
			ObjectNode n = list.get(j);
			boolean found = false;
			// This is a linear scan per child, so cost grows with children times rows.
			for (int i = 0; !found && i < rows.size(); i++) {
				found = n.getId().equals(rows.get(i)[0]);
			}
			
			if (!found) {
				n.remove();
				j--;
			}
		}
	}

	/**
	 * Insert node in the tree
	 * @param parent parent node
	 * @param depth tree depth
	 */
	public void insertTree(ObjectNode parent, int depth) {
		// A null node, or an object without a parent field (index below 0), builds nothing.
		int idx = getParentIdx();
		if (parent == null || idx < 0) {
			return;
		}
		
		// A temporary object runs the child search, so this object's filters, orders and tree
		// setting stay as they are.
		ObjectDB obj = getGrant().getTmpObject(getName());
		obj.setListTree(false);
		obj.resetFiltersOrdersAndCalcDefaults();
		
		// Add parent selector
		obj.getField(idx).setFilter(parent.getId());
		List<String[]> rows = obj.search(false);
		makeTree(getListTree(), parent.getId(), rows, depth);
	}

	/**
	 * Delete node recursively
	 * @param tree object tree
	 * @param id row id
	 */
	public void deleteTree(ObjectNode tree, String id) {
		if (tree != null && tree.getId().equals(id)) {
			if (tree.getParent() != null && tree.getParent().getChildren() != null) {
				tree.getParent().getChildren().remove(tree);
			}
			if (tree.getChildren() != null) {
				tree.getChildren().clear();
			}
			tree = null;
		} else if (tree != null && tree.getChildren() != null) {
			for (int i = 0; i < tree.getChildren().size(); i++) {
				deleteTree(tree.getChild(i), id);
			}
		}
	}

	/**
	 * Create tree display list
	 * @param node root node
	 * @param v list result
	 */
	public void buildTreeList(ObjectNode node, List<ObjectNode> v) {
		if (node == null) return;
		// Nodes without values are not listed but their children still are. Children appear only
		// below open nodes, in depth-first order.
		if (node.getValues() != null) v.add(node);
		if (node.getChildren() != null && node.isOpen()) {
			for (int i = 0; i < node.getChildren().size(); i++) {
				buildTreeList(node.getChild(i), v);
			}
		}
	}

	/**
	 * 	Field completion
	 * @param input input
	 * @param token token to complete
	 * @param context completion request context
	 * @return list of completion for token
	 */
	public List<String> fieldCompletion(String input, String token, String context) {
		return null;
	}
	
	/**
	 * Add a link
	 * @param object object to link
	 * @param fk foreign key of object
	 * @param display localized display (null for default)
	 * @param help localized help text (null for no help)
	 * @param cardinality cardinality of object
	 * @param order order of object
	 * @param copy copy object is linked is copied
	 * @param associate association display
	 * @param visible visible or not
	 * @param inline inline display
	 * @param cascad cascad delete
	 * @return created link
	 * @deprecated
	 */
	@Deprecated
	public Link addLink(ObjectDB object, ObjectField fk, String display, String help, String cardinality, int order, boolean copy, char associate, boolean visible, boolean inline, char cascad) {
		AppLog.deprecation(this.getClass(), "addLink(...)", "addLink(...,icon)", false);
		return addLink(object, fk, display, help, cardinality, order, copy, associate, visible, inline, cascad, null);
	}

	/**
	 * Add a link
	 * @param object object to link
	 * @param fk foreign key of object
	 * @param display localized display (null for default)
	 * @param help localized help text (null for no help)
	 * @param cardinality cardinality of object
	 * @param order order of object
	 * @param copy copy object is linked is copied
	 * @param associate association display
	 * @param visible visible or not
	 * @param inline inline display
	 * @param cascad cascad delete
	 * @param icon image icon
	 * @return created link
	 */
	public Link addLink(ObjectDB object, ObjectField fk, String display, String help, String cardinality, int order, boolean copy, char associate, boolean visible, boolean inline, char cascad, String icon) {
		Grant g = this.getGrant();
		// Without a foreign key the link is keyed on "row_metaobject_id". Link and view are both
		// named object name + ";" + key name.
		String fkName = fk!=null ? fk.getName() : "row_metaobject_id";
		String linkName = object.getName()+";"+fkName;
		Link link = this.getLink(object.getName(), fkName);
		View view = this.getView(linkName);
		// Nothing is added when a link or a view of that name already exists, and the existing
		// link is returned, which is null if only the view exists.
		if (link==null && view==null) {
			link = new Link(this, linkName, object.getName(), fkName, object.getTable(), fk!=null ? fk.getColumn():"", object.getPluralDisplay(), fk!=null ? fk.getDisplay():"MetaObject", display, display, help, cardinality, order, copy, associate, visible, inline, cascad, icon, 'L');
			link.setDisplay();
			this.getLinks().add(link);
			// The first link added becomes the default link.
			if (this.getLinks().size()==1) this.setDefaultLink(linkName);

			view = new View();
			view.setName(linkName);
			HashMap<String,String> disp = new HashMap<String,String>();
			disp.put(g.getLang(), display==null ? object.getDisplay() : display);
			view.setDisplay(disp);
			view.setTemplate("[AREA:1]");
			view.setOrder(order);
			view.addItem("", 1, 'P', linkName, null, null, false, null);
			boolean found = false;
			List<View> v = this.getViews();
			// The view is inserted before the first view of greater order, which keeps the order
			// ascending; equal orders go after existing views.
			for (int i=0; !found && i<v.size(); i++) {
				View x = v.get(i);
				if (order<x.getOrder()) {
					v.add(i, view);
					found = true;
				}
			}
			if (!found) v.add(view);
			this.setViewMode(this.getViewMode());
		}
		return link;
	}
	
	/**
	 * Add a link on metaobject
	 * @param object object
	 * @param order order
	 * @return Link
	 */
	public Link addLinkMetaObject(ObjectDB object, int order) {
		return addLink(object, null, object.getDisplay(), "", "0,n", order, false, 'H', true, false, 'Z');
	}
	
	
	/*************** UI METHODS **************/
	
	/**
	 * Display HTML form
	 * @param params servlet parameters
	 * @param nav navigator
	 * @param page HTML page
	 * @return form
	 * @throws Exception
	 */
	public String displayForm(Object params, Object nav, Object page) throws Exception {
		ServletParameters p = (ServletParameters)params;
		String action = p.getParameter("action");
		if (action==null) action = "";
		String link = p.getParameter("link");
		if (!Tool.isEmpty(link)) this.setCurrentView(link, true);
		// The current view is used even when no link parameter was sent.
		link = this.getCurrentView();
		return ObjectForm.display(action, link, p, this, (Navigator)nav, (HTMLPage)page);
	}
	
	/**
	 * Display list
	 * @param list list
	 * @param params servlet parameters
	 * @param nav navigator
	 * @param parent parent object
	 * @return display
	 * @throws Exception
	 */
	public String displayList(Object list, Object params, Object nav, ObjectDB parent) throws Exception {
		return ((ObjectList)list).display((ServletParameters)params, this, (Navigator)nav, parent);
	}
	
	/**
	 * Display search
	 * @param search search
	 * @param params servlet parameters
	 * @param nav navigator
	 * @return display
	 * @throws Exception
	 */
	public String displaySearch(Object search, Object params, Object nav) throws Exception {
		return ((ObjectSearch)search).display(this, (Navigator)nav, (ServletParameters)params);
	}
	
	/**
	 * Display reference selector
	 * @param selector selector
	 * @param params servlet parameters
	 * @param nav navigator
	 * @return display
	 * @throws Exception
	 */
	public String displayRefSelect(Object selector, Object params, Object nav) throws Exception {
		return ((ObjectSelect)selector).display(this, (ServletParameters)params, getGrant(), (Navigator)nav);
	}
	
	/**
	 * Display data map result
	 * @param selector selector
	 * @param params servlet parameters
	 * @param nav navigator
	 * @return display
	 * @throws Exception
	 */
	public String displayDataMap(Object selector, Object params, Object nav) throws Exception {
		return ((ObjectDataMap)selector).display(this, (ServletParameters)params);
	}

	/**
	 * Get field style
	 * @param f field
	 * @param val value
	 * @return style
	 */
	public String getStyle(ObjectField f, String val) {
		// Strips "class=" and quotes so only class names remain, e.g. "class='a b'" gives "a b". A
		// null field gives "".
		return f!=null ? f.getStyle(this, val).trim().replace("class=", "").replace("'", "").replace("\"", "") : "";
	}

	/**
	 * Get field style
	 * @param f field
	 * @param row row values
	 * @return style
	 */
	public String getStyle(ObjectField f, String[] row) {
		return f!=null && row!=null ? getStyle(f, row[f.getIndex(this)]) : "";
	}

	/**
	 * Get field style
	 * @param f field
	 * @param val value
	 * @return style
	 */
	public String getStyle(ObjectField f, double val) {
		return null;
	}

	/**
	 * Get field image
	 * @param f field
	 * @param val value
	 * @return display
	 */
	public String getImage(ObjectField f, String val) {
		return f.getImage(this, val);
	}
	
	/**
	 * Get field image
	 * @param f field
	 * @param row row values
	 * @return display
	 */
	public String getImage(ObjectField f, String[] row) {
		return getImage(f, row[f.getIndex(this)]);
	}
	
	/**
	 * Redirect to a URL
	 * @param redir URL
	 * @return javascript
	 */
	public String sendRedirect(String redir) {
		return HTMLTool.redirectStatement(redir);
	}
	
	/**
	 * Redirect to a URL
	 * @param redir URL
	 * @return javascript
	 */
	public String redirect(String redir) {
		return this.sendRedirect(redir);
	}
	
	/**
	 * Send and clean execute statement at the end of an action
	 * @param js Javascript
	 * @return javascript
	 */
	public String sendJavaScript(String js) {
		return HTMLTool.javascriptStatement(js);
	}

	/**
	 * Send and execute JavaScript statements
	 * @param js Javascript
	 * @return javascript statements
	 */
	public String javascript(String js) {
		return this.sendJavaScript(js);
	}

	/**
	 * XML representation of the object (1 row only)
	 * @return object export string
	 */
	public String toXML() {
		return new ObjectXML(this,"upsert",false,true).toString();
	}

	/**
	 * Test entry point for unit tests
	 * @return null if unit tests good, or the list of errors
	 */
	public String unitTests() {
		return null;
	}
	
	/**
	 * Callback for DocuSign template results
	 * @param doc status of document and envelope
	 */
	public void docuSign(DocuSignTool.DocuSignStatus doc) {
		// Do nothing
	}

	/**
	 * Build direct URL
	 * @param asForm form scope
	 * @return url string without final "/"
	 */
	public String getDirectURL(boolean asForm) {
		return HTMLTool.getDirectURL(this, asForm);
	}
}
