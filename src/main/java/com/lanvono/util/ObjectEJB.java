package com.lanvono.util;

import com.lanvono.bpm.Alert;
import com.lanvono.ejbs.ObjectLoaderEJB;
import com.lanvono.ejbs.ObjectManagerEJB;
import com.lanvono.ejbs.ProcessLoaderEJB;
import com.lanvono.util.exceptions.ActionException;
import com.lanvono.util.exceptions.DeleteException;
import com.lanvono.util.exceptions.GrantException;
import com.lanvono.util.exceptions.MethodException;
import com.lanvono.util.exceptions.PrintException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Business object remote access front-end
 */
public class ObjectEJB implements ObjectInterface, Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Get an object loader EJB
	 * @return object loader EJB
	 * @throws Exception Lookup exception
	 */
	private ObjectLoaderEJB getObjectLoader() throws Exception {
		try {
			// Each call performs a new lookup. A failure is logged here and rethrown, so the
			// calling method's catch logs it again.
			return (ObjectLoaderEJB)Globals.lookup("java:module/ejbObjectLoader");
		} catch(Exception e) {
			AppLog.log("FCOREOL001",this.getClass(),"getObjectLoader",new String[]{"java:module/ejbObjectLoader"},e);
			throw e;
		}
	}
	/**
	 * Get an object manager EJB
	 * @return An object manager EJB local
	 * @throws Exception Lookup exception
	 */
	private ObjectManagerEJB getObjectManager() throws Exception {
		try {
			// Looked up again on every call, with the same log-and-rethrow handling as the loader.
			return (ObjectManagerEJB)Globals.lookup("java:module/ejbObjectManager");
		} catch(Exception e) {
			AppLog.log("FCOREOM001",this.getClass(),"getObjectManager",new String[]{"java:module/ejbObjectManager"},e);
			throw e;
		}
	}
	/**
	 * Get a process loader EJB
	 * @return process loader EJB
	 * @throws Exception Lookup exception
	 */
	private ProcessLoaderEJB getProcessLoader() throws Exception {
		try {
			// Looked up again on every call, with the same log-and-rethrow handling as the loader.
			return (ProcessLoaderEJB)Globals.lookup("java:module/ejbProcessLoader");
		} catch(Exception e) {
			AppLog.log("FCOREOM001",this.getClass(),"getProcessLoader",new String[]{"java:module/ejbProcessLoader"},e);
			throw e;
		}
	}

	/**
	 * Business object initialization
	 * @param obj Business object
	 * @param name Business object name
	 * @param grant Grant
	 * @return Business object
	 */
	@Override
	public ObjectDB init(ObjectDB obj, String name, Grant grant) {
		// Only an object with no data yet is loaded; an already initialized object gets null back
		// and keeps its data.
		if (obj.getData() == null) {
			try {
				// The caller's object gets empty data before loading, and keeps it if the load
				// fails, in which case null is returned.
				obj.setData(new ObjectData());
				ObjectDB o = getObjectLoader().load(obj, name, grant);
				// The caller's instance also receives the loaded data, so it is usable even though
				// the loaded object is what is returned.
				obj.setData(o.getData());
				return o;
			} catch(Exception e) {
				AppLog.log("FCOREOM002", this.getClass(), "init", new String[] { name, grant.getLogin() },e);
				return null;
			}
		} else {
			return null;
		}
	}
	@Override
	public void initFromTable(ObjectDB obj, String table, Grant grant) {
		try {
			// Data is always reset first, so a null table or a failed load leaves the object with
			// empty data and only a log entry.
			obj.setData(new ObjectData());
			if (table != null){
				obj.setData(getObjectLoader().loadTable(obj, table, grant));
			}
		} catch(Exception e) {
			AppLog.log("FCOREOM002", this.getClass(), "initTable", new String[] { table, grant.getLogin() },e);
		}				
	}
	
	/**
	 * Clear cache
	 */
	@Override
	public void clearCache() {
		try {
			// Both caches share one try, so a failure clearing the loader cache skips clearing the
			// manager cache.
			getObjectLoader().clearCache();
			getObjectManager().clearCache();
		} catch(Exception e) {
			AppLog.log("ECORED0001", this.getClass(), "clearCache", "", e);
		}
	}

	/**
	 * Load a field for BO
	 * @param obj Business object
	 * @param num Field number
	 * @return Field or null if not found
	 */
	@Override
	public FieldArea loadFieldArea(ObjectDB obj, int num) {
		try {
			return getObjectLoader().loadFieldArea(obj, num);
		} catch (Exception e) {
			AppLog.log("ECORED0001", this.getClass(), "loadField", Integer.toString(num), e);
			return null;
		}
	}

	/**
	 * Get search specification
	 * @param obj Business object
	 * @param spec Specification name
	 * @return Search specification or null if not found
	 */
	@Override
	public String getSearchSpec(ObjectDB obj, String spec) {
		try {
			return getObjectLoader().getSearchSpec(obj, spec);
		} catch (Exception e) {
			AppLog.log("ECORED0001", this.getClass(), "getSearchSpec", spec, e);
			return null;
		}
	}

	/**
	 * Get default value of a field. The default value is obtained
	 * from the metadata (script)
	 * @param obj Business object for which the field is a field
	 * @param field Field for which to get the value
	 * @return String Default value
	 */
	@Override
	public String getFieldDefaultValue(ObjectDB obj, ObjectField field) {
		try {
			return getObjectLoader().getDefault(obj,field);
		} catch (Exception e) {
			AppLog.log("ECORED0001", this.getClass(), "getFieldDefaultValue", "Parsing error", e);
			return null;
		}
	}

	/**
	 * Copy returned data (and grant data) into the business object
	 * @param data Business object data
	 * @param obj Business object
	 */
	private void transferData(ObjectData data, ObjectDB obj) {
		// A null result leaves the object untouched. Grant data is copied only when both the
		// object's grant and the returned grant exist.
		if(data!=null){
			Grant grant=obj.getGrant();
			if(grant!=null && data.grant!=null) grant.setData(data.grant.getData());
			obj.setData(data);
		}
	}

	/**
	 * Fill foreign keys
	 * @param obj Business object
	 * @return Messages or null
	 */
	@Override
	public List<String> completeForeignKeys(ObjectDB obj, boolean err) {
		try {
			Message msg = getObjectManager().completeForeignKeys(obj, err);
			// The completed data comes back under the "data" key and is copied into the object
			// before the messages are returned.
			ObjectData od = (ObjectData) msg.get("data");
			transferData(od, obj);
			return msg.getAllMessages();
		} catch(Exception e) {
			AppLog.log("ECORED0001", this.getClass(), "completeForeignKeys", obj.getName(), e);
			return null;
		}
	}

	/**
	 * Validate business object for creation or update
	 * @param obj Business object
	 * @return Errors (or warnings) or null
	 */
	@Override
	public List<String> validate(ObjectDB obj, boolean onlyErrors) {
		try {
			Message msg = getObjectManager().validate(obj);
			List<String> ret = null;
			if (msg.isOk()) {
				ObjectData od = (ObjectData) msg.get("data");
				transferData(od, obj);
			} else {
				ret = msg.getErrors();
			}
			// With onlyErrors false every message is returned, even on success. With onlyErrors
			// true a successful validation returns null.
			if (!onlyErrors) {
				ret = msg.getAllMessages();
			}
			return ret;
		} catch(Exception e) {
			AppLog.log("ECORED0001", this.getClass(), "validate", obj.getName(), e);
			return null;
		}
	}

	/**
	 * Get current search count
	 * @param obj Business object
	 * @param maxRows Maximum rows
	 * @return Current search count
	 */
	@Override
	public long getCount(ObjectDB obj, int maxRows) {
		try {
			// Pagination is prepared only when the count succeeds. A failure returns 0, which
			// looks the same as an empty result.
			long nbRows = getObjectManager().getCount(obj);
			obj.preparePagination(nbRows, maxRows);
			return nbRows;
		} catch(Exception e) {
			AppLog.log("ECORED0001", this.getClass(), "getCount", obj.getName(), e);
			return 0;
		}
	}
	/**
	 * Get the number of rows constituting the results of the last search 
	 * when it was executed in GROUP mode
	 * @param obj Business object
	 * @return Line count of the last search executed in GROUP BY mode
	 */
	@Override
	public long getCountGroupBy(ObjectDB obj, int maxRows) {
		try{
			// Same as getCount: 0 on failure, and pagination is left unchanged.
			long nbRows = getObjectManager().getCountGroupBy(obj);
			obj.preparePagination(nbRows, maxRows);
			return nbRows;
		} catch(Exception e) {
			AppLog.log("ECORED0001", this.getClass(), "getCountGroupBy", obj.getName(), e);
			return 0;
		}
	}
	@Override
	public long getRefCount(ObjectDB obj, String refname, String field) {
		try {
			return getObjectManager().getRefCount(obj, refname, field);
		} catch(Exception e) {
			AppLog.log("ECORED0001", this.getClass(), "getRefCount", obj.getName(), e);
			return 0;
		}
	}
	/**
	 * Search the internal depsy identifier («row_id») of an object 
	 *    according to the ExternalObject settings for the object
	 *    concerned.
	 * @param obj Business object
	 * for the object concerned
	 * @param notId This is the identifier for exchanges with
	 * external software.
	 * @return the internal depsy identifier («row_id»)
	 */
	@Override
	public String searchRowId(ObjectDB obj, String notId) {
		try {
			return getObjectManager().searchRowId(obj, notId);
		} catch (Exception e) {
			AppLog.log("ECORED0001", this.getClass(), "searchRowId", obj.getName(), e);
			return null;
		}
	}

	/**
	 * Get SQL query
	 * @param obj Business object
	 * @return Get SQL query
	 */
	@Override
	public String getQuery(ObjectDB obj, List<ObjectField> host) {
		try {
			return getObjectManager().getQuery(obj, host);
		} catch(Exception e) {
			AppLog.log("ECORED0001", this.getClass(), "getQuery", obj.getName(), e);
			return null;
		}
	}

	/**
	 * Validate business object search
	 * @param obj Business object
	 * @return Errors or null
	 */
	@Override
	public List<String> validateSearch(ObjectDB obj) {
		try {
			// Only a successful search validation copies data back; errors are returned without
			// touching the object.
			Message msg = getObjectManager().validateSearch(obj);
			List<String> ret = null;
			if (msg.isOk()) {
				ObjectData od = (ObjectData) msg.get("data");
				transferData(od, obj);
			} else {
				ret = msg.getErrors();
			}
			return ret;
		} catch(Exception e) {
			AppLog.log("ECORED0001", this.getClass(), "validateSearch", obj.getName(), e);
			return null;
		}
	}

	/**
	 * Search business object
	 * @param obj Business object
	 * @return List of rows
	 */
	@Override
	public List<String[]> search(ObjectDB obj, boolean pagine, int maxRows) {
		try {
			ObjectData od = getObjectManager().search(obj, pagine, maxRows, false);
			transferData(od, obj);
		} catch(Exception e) {
			AppLog.log("ECORED0001", this.getClass(), "search", obj.getName(), e);
		}
		// On failure the object's existing current list is returned unchanged, so the caller may
		// get the rows of an earlier search.
		return obj.getCurrentList();
	}

	/**
	 * Search business object
	 * @param obj Business object
	 * @return List of rows
	 */
	@Override
	public List<String[]> searchExport(ObjectDB obj) {
		try {
			ObjectData od = getObjectManager().searchExport(obj);
			transferData(od, obj);
		} catch(Exception e) {
			AppLog.log("ECORED0001", this.getClass(), "searchExport", obj.getName(), e);
		}
		// As in search, a failure returns whatever list the object already held.
		return obj.getCurrentList();
	}

	/**
	 * Take the searchGroup of a view
	 * and store it in currentGroupByList
	 * @param obj Business object
	 * @return List of rows
	 */
	@Override
	public List<String[]> searchGroupBy(ObjectDB obj, boolean pagine, int maxRows) {
		try {
			return getObjectManager().searchGroupBy(obj, pagine, maxRows);
		} catch(Exception e) {
			AppLog.log("ECORED0001", this.getClass(), "searchGroupBy", obj.getName(), e);
			return null;
		}
	}

	/**
	 * Search crosstab on business object
	 */
	@Override
	public List<String[]> searchCrosstab(ObjectDB obj, Crosstab crosstab) {
		try {
			return getObjectManager().searchCrosstab(obj, crosstab);
		} catch(Exception e) {
			AppLog.log("ECORED0001", this.getClass(), "searchCrosstab", obj.getName(), e);
			return null;
		}
	}

	/**
	 * Select business object
	 * @param obj Business object
	 * @param row_id
	 * @param copy
	 * @return boolean
	 */
	@Override
	public boolean select(ObjectDB obj, String row_id, boolean copy) {
		boolean ret = false;
		try {
			ObjectData od = getObjectManager().select(obj, row_id, copy);
			// True only when the manager returned data. Null data or an exception leaves the
			// object as it was and returns false.
			if (od != null) {
				transferData(od, obj);
				ret = true;
			}
		} catch(Exception e) {
			AppLog.log("ECORED0001", this.getClass(), "select", obj.getName(), e);
		}
		return ret;
	}

	/**
	 * Create business object
	 * @param obj BusinessObject
	 * @return String
	 */
	@Override
	public String create(ObjectDB obj) {
		try {
			Message msg = getObjectManager().create(obj);
			String ret = null;
			// On success a warning is preferred over an info message. On failure the error is
			// returned, and null is returned after an exception.
			if (msg.isOk()) {
				ret = msg.getWarning();
				if (ret == null) {
					ret = msg.getInfo();
				}
				ObjectData od = (ObjectData) msg.get("data");
				transferData(od, obj);
			} else {
				ret = msg.getError();
			}
			return ret;
		} catch(Exception e) {
			// Failures while creating the AppLog object itself go to standard error rather than
			// back into AppLog.log.
			if(!"AppLog".equals(obj.getName())) {
				AppLog.log("ECORED0001", this.getClass(), "error", obj.getName(), e);
			} else {
				System.err.println("Applog.create error");
			}
			return null;
		}
	}

	/**
	 * Update business object
	 * @param obj BusinessObject
	 * @return String
	 */
	@Override
	public String update(ObjectDB obj) {
		try {
			Message msg = getObjectManager().update(obj);
			String ret = null;
			if (msg.isOk()) {
				ret = msg.getWarning();
				if (ret == null) {
					ret = msg.getInfo();
				}
				ObjectData od = (ObjectData) msg.get("data");
				transferData(od, obj);
			} else {
				ret = msg.getError();
			}
			return ret;
		} catch(Exception e) {
			AppLog.log("ECORED0001", this.getClass(), "update", obj.getName(), e);
			return null;
		}
	}
	/**
	 * Save (create or update) business object
	 * @param obj BusinessObject
	 * @return String
	 */
	@Override
	public String save(ObjectDB obj) {
		try {
			Message msg = getObjectManager().save(obj);
			String ret = null;
			if (msg.isOk()) {
				ret = msg.getWarning();
				if (ret == null) {
					ret = msg.getInfo();
				}
				ObjectData od = (ObjectData) msg.get("data");
				transferData(od, obj);
			} else {
				ret = msg.getError();
			}
			return ret;
		} catch(Exception e) {
			AppLog.log("ECORED0001", this.getClass(), "save", obj.getName(), e);
			return null;
		}
	}
	/**
	 * Check to see if deleting the row in the BO is possible
	 * @param obj Business object
	 * @return List of dependencies (which must not exist)
	 *	and for the delete itself 
	 */
	@Deprecated
	public List<String>[] checkDelete(ObjectDB obj) {
		List<String> ret = new ArrayList<String>();
		List<String> sql = new ArrayList<String>();
		try {
			Message msg = getObjectManager().checkDelete(obj);
			// A failed check returns its errors with a null request list. An exception returns two
			// empty lists.
			if (!msg.isOk()) {
				ret = msg.getErrors();
				sql = null;
			} else {
				ret = msg.getAllMessages();
				// The request list stored under "request" is cast without a type check.
				sql = (ArrayList<String>)msg.get("request");
			}
		} catch(Exception e) {
			AppLog.log("ECORED0001", this.getClass(), "checkDelete", obj.getName(), e);
		}
		return new List[] { ret, sql };
	}
	/**
	 * Delete business object
	 * @param obj Business object
	 * @param request Delete request
	 * @return String
	 */
	@Deprecated
	public String delete(ObjectDB obj, List<String> request) {
		try {
			Message msg = getObjectManager().delete(obj, request);
			String ret = null;
			if (msg.isOk()) {
				ret = msg.getWarning();
				if (ret == null) {
					ret = msg.getInfo();
				}
				ObjectData od = (ObjectData) msg.get("data");
				transferData(od, obj);
			} else {
				ret = msg.getError();
			}
			return ret;
		} catch(Exception e) {
			AppLog.log("ECORED0001", this.getClass(), "delete", obj.getName(), e);
			return null;
		}
	}
	/**
	 * Delete business object
	 * @param obj Business object
	 * @return String
	 */
	@Override
	public String delete(ObjectDB obj) {
		try {
			Message msg = getObjectManager().delete(obj);
			String ret = null;
			if (msg.isOk()) {
				ret = msg.getWarning();
				if (ret == null) {
					ret = msg.getInfo();
				}
				ObjectData od = (ObjectData) msg.get("data");
				transferData(od, obj);
			} else {
				ret = msg.getError();
			}
			return ret;
		} catch(DeleteException de) {
			// The exception generated by the delete process is intercepted
			return de.getFullMessage().getError();
		} catch(Exception e) {
			AppLog.log("ECORED0001", this.getClass(), "delete", obj.getName(), e);
			return null;
		}
	}

	/**
	 * Merge records
	 * @param obj Business object
	 * @param ids All identifiers concerned
	 * @param map Index of fields (key) concerned to update (value)
	 * @return Errors
	 */
	@Override
	public List<String> merge(ObjectDB obj, List<String> ids, Map<String, List<Integer>> map) {
		try {
			Message msg = getObjectManager().merge(obj,ids,map);
			List<String> ret = null;
			// Null means success, but it is also returned after an exception.
			if(!msg.isOk())
				ret = msg.getErrors();
			return ret;
		} catch (Exception e) {
			AppLog.log("ECORED0001", this.getClass(), "merge", obj.getName(), e);
			return null;
		}
	}

	/**
	 * Return file name of a field file
	 * @param o Business object
	 * @param id Field row identifier
	 * @return String
	 */
	@Override
	public String getFileName(ObjectDB o, String id) {
		try {
			// The object is used only for the log entry; the name is resolved from the identifier
			// alone.
			return getObjectManager().getFileName(id);
		} catch(Exception e) {
			AppLog.log("ECORED0001", this.getClass(), "getFileName", o.getName(), e);
			return null;
		}
	}

	/**
	 * Return file path of a field
	 * @param o Business object
	 * @param id Field row identifier
	 * @return String
	 */
	@Override
	public String getFilePath(ObjectDB o, String id) {
		try {
			return getObjectManager().getFilePath(id);
		} catch(Exception e) {
			AppLog.log("ECORED0001", this.getClass(), "getFilePath", o.getName(), e);
			return null;
		}
	}

	/**
	 * Get alert by name
	 *
	 * @param obj Business object
	 * @param name The name of the alert
	 * @param type The type of the alert
	 * @return The Alert searched
	 */
	@Override
	public Alert getAlert(ObjectDB obj, String name, int type) {
		Alert alert = null;
		// A null name skips the lookup and returns null. A failed lookup is logged and also
		// returns null.
		if (name != null) {
			try {
				alert = getProcessLoader().loadAlert(type, name, obj);
			} catch(Exception e) {
			AppLog.log("ECORED0001", this.getClass(), "getAlert", "Unable to get alert " + name, e);
			}
		}
		return alert;
	}

	/**
	 * Invoke an action on a business object
	 * @param obj Business object
	 * @param action Action
	 * @param params Static action parameters
	 * @return Result ({@link Message post-processing format})
	 */
	@Override
	public String invokeAction(ObjectDB obj, Action action, Map<String, String> params) throws GrantException, ActionException {
		// Checks run in this order: missing action, then access rights, then enabled state, each
		// before any manager lookup.
		if(action == null) throw new GrantException("No action");
		if(!obj.getGrant().accessAction(obj.getName(), action.getName())) throw new GrantException("Access denied to action " + action.getName());
		if(!action.isEnabled()) throw new ActionException("Action disabled " + action.getName());
		String ret = null;
		// Actions that are not server side are not run here, and the method returns null for them.
		if(action.isServerSide()) {
			try {
				ObjectManagerEJB om = getObjectManager();
				// An async value of 0 runs the action and returns its result; any other value
				// starts it and returns the ASYNC_LAUNCH info message at once.
				if(action.getAsync()==Action.ASYNC_NONE) { // Synchronous action execution
					ret = om.invokeActionSync(obj, action, params);
				} else { // Asynchronous action execution
					om.invokeActionAsync(obj, action, params);
					ret = Message.formatInfo("ASYNC_LAUNCH", null, null);
				}
			} catch(Exception e) {
				AppLog.log("ECORED0001", this.getClass(), "invokeAction", "Error invoking action " + action.getName() + " (method " + action.getMethod() + ") on object " + obj.getName(), e);
				// An ActionException is logged and its message returned as the result; any other
				// failure is wrapped and thrown as an ActionException.
				if (!(e instanceof ActionException)) {
					throw new ActionException(e);
				}
				ret = e.getMessage();
			}
		}
		return ret;
	}

	/**
	 * Invoke an print template on a business object
	 * @param obj Business object
	 * @param prt PrintTemplate
	 * @return Object
	 */
	@Override
	public Object invokePrint(ObjectDB obj, PrintTemplate prt) throws GrantException, PrintException {
		try {
			if(prt == null) throw new GrantException("No print template");
			return getObjectManager().invokePrint(obj, prt);
		} catch(Exception e) {
			// A missing template raises GrantException inside this try, so it is caught here and
			// leaves as a PrintException, never as the declared GrantException.
			AppLog.log("ECORED0001", this.getClass(), "invokePrint", "Error invoking print template " + (prt == null ? null : prt.getName() + " (method " + prt.getMethod() + ")") + " on object " + obj.getName(), e);
			// A PrintException from the manager is logged and its message returned as the result
			// instead of being thrown; any other failure is wrapped and thrown.
			if (e instanceof PrintException) return e.getMessage();
			throw new PrintException(e);
		}
	}
	
	/**
	 * Invoke method on a business object
	 * @param obj Business object
	 * @param methodName Method name
	 * @param paramTypes Parameter types
	 * @param paramValues Parameter values
	 * @return Result 
	 */
	@Override
	public Object invokeMethod(ObjectDB obj, String methodName, Class<?>[] paramTypes, Object[] paramValues) throws MethodException {
		try {
			// As with invokePrint, this GrantException is caught below and reaches the caller
			// wrapped in a MethodException.
			if(Tool.isEmpty(methodName)) throw new GrantException("No method name template");
			return getObjectManager().invokeMethod(obj, methodName, paramTypes, paramValues);
		} catch(Exception e) {
			AppLog.log("ECORED0001", this.getClass(), "invokeMethod", "Error invoking method " + methodName + " on object " + obj.getName(), e);
			if (e instanceof MethodException) return e.getMessage();
			throw new MethodException(e);
		}
	}
}
