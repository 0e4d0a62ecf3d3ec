/*
 * ObjectDirect runs object operations in-process by handing them to three shared static engines: a
 * loader for object and table definitions, a manager for queries and writes, and a process loader
 * for alerts. Most methods catch any exception, log it through AppLog and return null, 0 or false
 * instead of throwing. The manager answers either with ObjectData or with a Message holding a
 * "data" entry, and transferData copies that onto the ObjectDB and its Grant. Write methods wrap
 * the manager call in a transaction on the object's data source when the grant flag
 * DIRECT_TRANSACTION is set. Actions, prints and methods check their input first and turn failures
 * into their own checked exceptions.
 */
package com.lanvono.util;

import com.lanvono.bpm.Alert;
import com.lanvono.util.engine.ObjectLoader;
import com.lanvono.util.engine.ObjectManager;
import com.lanvono.util.engine.ProcessLoader;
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
 * Object direct instance implementation
 */
public class ObjectDirect implements ObjectInterface, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Static, so every ObjectDirect instance shares the same three engines and their caches; being
	 * static they are also left out when an instance is serialized.
	 */
	private static final ObjectLoader OBJECT_LOADER = new ObjectLoader();
	private static final ObjectManager OBJECT_MANAGER = new ObjectManager();
	private static final ProcessLoader PROCESS_LOADER = new ProcessLoader();

	@Override
	public ObjectDB init(ObjectDB obj, String name, Grant g) {
		// Loading happens only when the object has no data yet; an object that already has data
		// gets null back and is left untouched.
		if (obj.getData() == null) {
			try {
				// An empty ObjectData is installed before loading, so if load throws, obj keeps
				// this empty data rather than null, and a later init call skips loading.
				obj.setData(new ObjectData());
				ObjectDB o = OBJECT_LOADER.load(obj, name, g);
				// The loaded data is copied onto the passed object, so obj and the returned
				// instance end up holding the same data.
				obj.setData(o.getData());
				return o;
			} catch (Exception e) {
				AppLog.log("FCOREOM002", getClass(), "init", new String[] { name, g.getLogin() }, e);
			}
		}
		return null;
	}

	@Override
	public void clearCache() {
		try {
			OBJECT_LOADER.clearCache();
			OBJECT_MANAGER.clearCache();
		} catch (Exception e) {
			AppLog.log("ECORED0001", getClass(), "clearCache", "", e);
		}
	}

	@Override
	public void initFromTable(ObjectDB obj, String table, Grant g) {
		try {
			// Data is reset to empty first, so with a null table, or when loadTable throws, the
			// object is left with empty data.
			obj.setData(new ObjectData());
			if (table != null)
				obj.setData(OBJECT_LOADER.loadTable(obj, table, g));
		} catch (Exception e) {
			AppLog.log("FCOREOM002", getClass(), "initTable", new String[] { table, g.getLogin() }, e);
		}
	}

	@Override
	public FieldArea loadFieldArea(ObjectDB obj, int num) {
		try {
			return OBJECT_LOADER.loadFieldArea(obj, num);
		} catch (Exception e) {
			AppLog.log("ECORED0001", getClass(), "loadField", Integer.toString(num), e);
			return null;
		}
	}

	@Override
	public String getSearchSpec(ObjectDB obj, String s) {
		try {
			return OBJECT_LOADER.getSearchSpec(obj, s);
		} catch (Exception e) {
			AppLog.log("ECORED0001", getClass(), "getSearchSpec", s, e);
			return null;
		}
	}

	@Override
	public String getFieldDefaultValue(ObjectDB obj, ObjectField field) {
		try {
			return OBJECT_LOADER.getDefault(obj, field);
		} catch (Exception e) {
			AppLog.log("ECORED0001", getClass(), "getFieldDefaultValue", "Parsing error", e);
			return null;
		}
	}

	/**
	 * Transfer object data
	 * @param data Object data
	 * @param obj Object instance
	 */
	private void transferData(ObjectData data, ObjectDB obj) {
		// Null data is ignored and the object keeps what it had. The grant's data is replaced only
		// when both the object's Grant and the incoming data.grant are non-null.
		if (data != null) {
			Grant g = obj.getGrant();
			if (g != null && data.grant != null)
				g.setData(data.grant.getData());
			obj.setData(data);
		}
	}

	@Override
	public List<String> completeForeignKeys(ObjectDB obj, boolean err) {
		// Stays null when the manager throws; otherwise it holds every message, errors included.
		List<String> errors = null;
		try {
			Message msg = OBJECT_MANAGER.completeForeignKeys(obj, err);
			ObjectData od = (ObjectData) msg.get("data");
			transferData(od, obj);
			errors = msg.getAllMessages();
		} catch (Exception e) {
			AppLog.log("ECORED0001", getClass(), "completeForeignKeys", obj.getName(), e);
		}
		return errors;
	}

	@Override
	public List<String> validate(ObjectDB obj, boolean onlyErrors) {
		List<String> ret = null;
		try {
			Message msg = OBJECT_MANAGER.validate(obj);
			// On an ok message the validated data is transferred and ret stays null; on failure
			// ret holds only the errors and the object's data is not replaced.
			if (msg.isOk()) {
				ObjectData od = (ObjectData) msg.get("data");
				transferData(od, obj);
			} else {
				ret = msg.getErrors();
			}
			// When onlyErrors is false, all messages overwrite ret in both branches. For example,
			// a valid object with one warning returns a one-element list instead of null.
			if (!onlyErrors) ret = msg.getAllMessages();
		} catch (Exception e) {
			AppLog.log("ECORED0001", getClass(), "validate", obj.getName(), e);
		}
		return ret;
	}


	@Override
	public long getCount(ObjectDB obj, int maxRows) {
		try {
			long nbRows = OBJECT_MANAGER.getCount(obj);
			// The row count and maxRows are passed to the object to set up its pagination before
			// the count is returned.
			obj.preparePagination(nbRows, maxRows);
			return nbRows;
		} catch (Exception e) {
			AppLog.log("ECORED0001", getClass(), "getCount", obj.getName(), e);
			// A failure returns 0, the same value as an empty result.
			return 0;
		}
	}

	@Override
	public long getCountGroupBy(ObjectDB obj, int maxRows) {
		try {
			long nbRows = OBJECT_MANAGER.getCountGroupBy(obj);
			obj.preparePagination(nbRows, maxRows);
			return nbRows;
		} catch (Exception e) {
			AppLog.log("ECORED0001", getClass(), "getCountGroupBy", obj.getName(), e);
			return 0;
		}
	}


	@Override
	public long getRefCount(ObjectDB obj, String refname, String field) {
		try {
			return OBJECT_MANAGER.getRefCount(obj, refname, field);
		} catch (Exception e) {
			AppLog.log("ECORED0001", getClass(), "getRefCount", obj.getName(), e);
			return 0;
		}
	}

	@Override
	public String searchRowId(ObjectDB obj, String notId) {
		try {
			return OBJECT_MANAGER.searchRowId(obj, notId);
		} catch (Exception e) {
			AppLog.log("ECORED0001", getClass(), "searchRowId", obj.getName(), e);
			return null;
		}
	}

	@Override
	public String getQuery(ObjectDB obj, List<ObjectField> host) {
		try {
			return OBJECT_MANAGER.getQuery(obj, host);
		} catch (Exception e) {
			AppLog.log("ECORED0001", getClass(), "getQuery", obj.getName(), e);
			return null;
		}
	}

	@Override
	public List<String> validateSearch(ObjectDB obj) {
		try {
			Message msg = OBJECT_MANAGER.validateSearch(obj);
			List<String> ret = null;
			if (msg.isOk()) {
				ObjectData od = (ObjectData) msg.get("data");
				transferData(od, obj);
			} else
				ret = msg.getErrors();
			// Null means the search criteria passed; a non-null list holds the errors.
			return ret;
		} catch (Exception e) {
			AppLog.log("ECORED0001", getClass(), "validateSearch", obj.getName(), e);
			return null;
		}
	}

	@Override
	public List<String[]> search(ObjectDB obj, boolean pagine, int maxRows) {
		try {
			ObjectData od = OBJECT_MANAGER.search(obj, pagine, maxRows, false);
			// Passing false as the last argument to search is the only thing separating this call
			// from other manager search calls; it is passed as is.
			transferData(od, obj);
		} catch (Exception e) {
			AppLog.log("ECORED0001", getClass(), "search", obj.getName(), e);
		}
		// The list is read from the object even after a failure, so the caller then gets whatever
		// list the object held before the call.
		return obj.getCurrentList();
	}

	@Override
	public List<String[]> searchExport(ObjectDB obj) {
		try {
			ObjectData od = OBJECT_MANAGER.searchExport(obj);
			transferData(od, obj);
		} catch (Exception e) {
			AppLog.log("ECORED0001", getClass(), "searchExport", obj.getName(), e);
		}
		return obj.getCurrentList();
	}

	@Override
	public List<String[]> searchGroupBy(ObjectDB obj, boolean pagine, int maxRows) {
		List<String[]> v = null;
		try {
			// Unlike search, grouped rows are returned directly and the object's data is not
			// replaced.
			v = OBJECT_MANAGER.searchGroupBy(obj, pagine, maxRows);
		} catch (Exception e) {
			AppLog.log("ECORED0001", getClass(), "searchGroupBy", obj.getName(), e);
		}
		return v;
	}

	@Override
	public List<String[]> searchCrosstab(ObjectDB obj, Crosstab c) {
		try {
			return OBJECT_MANAGER.searchCrosstab(obj, c);
		} catch (Exception e) {
			AppLog.log("ECORED0001", getClass(), "searchCrosstab", obj.getName(), e);
			return null;
		}
	}

	@Override
	public boolean select(ObjectDB obj, String row_id, boolean copy) {
		boolean ret = false;
		try {
			ObjectData od = OBJECT_MANAGER.select(obj, row_id, copy);
			// True only when the manager returned data; a missing row and an exception both give
			// false.
			if (od != null) {
				transferData(od, obj);
				ret = true;
			}
		} catch (Exception e) {
			AppLog.log("ECORED0001", getClass(), "select", obj.getName(), e);
		}
		return ret;
	}

	@Override
	public String create(ObjectDB obj) {
		Grant g = obj.getGrant();
		// The flag is read before the try, so a failure here is thrown to the caller rather than
		// logged.
		boolean tran = g.getFlagParameter("DIRECT_TRANSACTION");
		try {
			if (tran)
				g.beginTransaction(obj.getDataSource());
			Message msg = OBJECT_MANAGER.create(obj);
			String ret = null;
			if (msg.isOk()) {
				// On success the returned text is the warning if any, else the info, else null. On
				// failure it is the error text, and after a rollback it is null after an
				// exception.
				ret = msg.getWarning();
				if (ret == null)
					ret = msg.getInfo();
				ObjectData od = (ObjectData) msg.get("data");
				transferData(od, obj);
				// Commit happens only after the data has been transferred, and only on an ok
				// message; an error message rolls back instead.
				if (tran)
					g.commitTransaction(obj.getDataSource());
			} else {
				if (tran)
					g.rollbackTransaction(obj.getDataSource());
				ret = msg.getError();
			}
			return ret;
		} catch (Exception e) {
			if (tran)
				g.rollbackTransaction(obj.getDataSource());
			// An exception while creating the object named "AppLog" is swallowed without a log
			// entry.
			if (!"AppLog".equals(obj.getName()))
				AppLog.log("ECORED0001", getClass(), "error", obj.getName(), e);
			return null;
		}
	}

	@Override
	public String update(ObjectDB obj) {
		Grant g = obj.getGrant();
		boolean tran = g.getFlagParameter("DIRECT_TRANSACTION");
		try {
			if (tran)
				g.beginTransaction(obj.getDataSource());
			Message msg = OBJECT_MANAGER.update(obj);
			String ret = null;
			// Same pattern as create: warning, then info, on success; rollback and error text on
			// an error message.
			if (msg.isOk()) {
				ret = msg.getWarning();
				if (ret == null)
					ret = msg.getInfo();
				ObjectData od = (ObjectData) msg.get("data");
				transferData(od, obj);
				if (tran)
					g.commitTransaction(obj.getDataSource());
			} else {
				if (tran)
					g.rollbackTransaction(obj.getDataSource());
				ret = msg.getError();
			}
			return ret;
		} catch (Exception e) {
			if (tran)
				g.rollbackTransaction(obj.getDataSource());
			AppLog.log("ECORED0001", getClass(), "update", obj.getName(), e);
			return null;
		}
	}

	@Override
	public String save(ObjectDB obj) {
		Grant g = obj.getGrant();
		boolean tran = g.getFlagParameter("DIRECT_TRANSACTION");
		try {
			if (tran)
				g.beginTransaction(obj.getDataSource());
			Message msg = OBJECT_MANAGER.save(obj);
			String ret = null;
			// Same result and transaction rules as create and update.
			if (msg.isOk()) {
				ret = msg.getWarning();
				if (ret == null)
					ret = msg.getInfo();
				ObjectData od = (ObjectData) msg.get("data");
				transferData(od, obj);
				if (tran)
					g.commitTransaction(obj.getDataSource());
			} else {
				if (tran)
					g.rollbackTransaction(obj.getDataSource());
				ret = msg.getError();
			}
			return ret;
		} catch (Exception e) {
			if (tran)
				g.rollbackTransaction(obj.getDataSource());
			AppLog.log("ECORED0001", getClass(), "save", obj.getName(), e);
			return null;
		}
	}

	@Deprecated
	public List<String>[] checkDelete(ObjectDB obj) {
		List<String> ret = new ArrayList<>();
		List<String> sql = new ArrayList<>();
		try {
			Message msg = OBJECT_MANAGER.checkDelete(obj);
			// On an error message, index 0 holds only the errors and index 1 is null. If the
			// manager throws, both stay as the empty lists created above.
			if (!msg.isOk()) {
				ret = msg.getErrors();
				sql = null;
			} else {
				ret = msg.getAllMessages();
				sql = (ArrayList<String>) msg.get("request");
			}
		} catch (Exception e) {
			AppLog.log("ECORED0001", getClass(), "checkDelete", obj.getName(), e);
		}
		return new List[] { ret, sql };
	}

	@Deprecated
	public String delete(ObjectDB obj, List<String> request) {
		Grant g = obj.getGrant();
		boolean tran = g.getFlagParameter("DIRECT_TRANSACTION");
		try {
			if (tran)
				g.beginTransaction(obj.getDataSource());
			Message msg = OBJECT_MANAGER.delete(obj, request);
			String ret = null;
			if (msg.isOk()) {
				ret = msg.getWarning();
				if (ret == null)
					ret = msg.getInfo();
				ObjectData od = (ObjectData) msg.get("data");
				transferData(od, obj);
				if (tran)
					g.commitTransaction(obj.getDataSource());
			} else {
				if (tran)
					g.rollbackTransaction(obj.getDataSource());
				ret = msg.getError();
			}
			return ret;
		} catch (Exception e) {
			if (tran)
				g.rollbackTransaction(obj.getDataSource());
			AppLog.log("ECORED0001", getClass(), "delete", obj.getName(), e);
			return null;
		}
	}

	@Override
	public String delete(ObjectDB obj) {
		Grant g = obj.getGrant();
		boolean tran = g.getFlagParameter("DIRECT_TRANSACTION");
		try {
			if (tran)
				g.beginTransaction(obj.getDataSource());
			Message msg = OBJECT_MANAGER.delete(obj);
			String ret = null;
			if (msg.isOk()) {
				ret = msg.getWarning();
				if (ret == null)
					ret = msg.getInfo();
				ObjectData od = (ObjectData) msg.get("data");
				transferData(od, obj);
				if (tran)
					g.commitTransaction(obj.getDataSource());
			} else {
				if (tran)
					g.rollbackTransaction(obj.getDataSource());
				ret = msg.getError();
			}
			return ret;
		} catch (DeleteException e) {
			if (tran)
				g.rollbackTransaction(obj.getDataSource());
			return e.getFullMessage().getError();
		} catch (Exception e) {
			if (tran)
				g.rollbackTransaction(obj.getDataSource());
			AppLog.log("ECORED0001", getClass(), "delete", obj.getName(), e);
			return null;
		}
	}

	@Override
	public List<String> merge(ObjectDB obj, List<String> ids, Map<String, List<Integer>> map) {
		Grant g = obj.getGrant();
		boolean tran = g.getFlagParameter("DIRECT_TRANSACTION");
		try {
			if (tran)
				g.beginTransaction(obj.getDataSource());
			Message msg = OBJECT_MANAGER.merge(obj, ids, map);
			List<String> ret = null;
			// Nothing is transferred back to the object. Null is returned both on success and when
			// an exception occurs; a list comes back only for an error message.
			if (msg.isOk()) {
				if (tran)
					g.commitTransaction(obj.getDataSource());
			} else {
				if (tran)
					g.rollbackTransaction(obj.getDataSource());
				ret = msg.getErrors();
			}
			return ret;
		} catch (Exception e) {
			if (tran)
				g.rollbackTransaction(obj.getDataSource());
			AppLog.log("ECORED0001", getClass(), "merge", obj.getName(), e);
			return null;
		}
	}

	@Override
	public String getFileName(ObjectDB obj, String id) {
		try {
			// The object is used only for the log entry; the file name is looked up by id alone.
			return OBJECT_MANAGER.getFileName(id);
		} catch (Exception e) {
			AppLog.log("ECORED0001", getClass(), "getFileName", obj.getName(), e);
		}
		return null;
	}

	@Override
	public String getFilePath(ObjectDB obj, String id) {
		try {
			return OBJECT_MANAGER.getFilePath(id);
		} catch (Exception e) {
			AppLog.log("ECORED0001", getClass(), "getFilePath", obj.getName(), e);
		}
		return null;
	}

	@Override
	public Alert getAlert(ObjectDB obj, String name, int type) {
		Alert a = null;
		// A null name returns null without calling the process loader.
		if (name != null)
			try {
				a = PROCESS_LOADER.loadAlert(type, name, obj);
			} catch (Exception e) {
				AppLog.log("ECORED0001", getClass(), "getAlert", "Unable to get alert " + name, e);
			}
		return a;
	}

	@Override
	public String invokeAction(ObjectDB obj, Action action, Map<String, String> params) throws GrantException, ActionException {

		// Checks run in order: missing action, access rights for this object and action name, then
		// the enabled flag. The first two throw GrantException and the third throws
		// ActionException.
		if (action == null)
			throw new GrantException("No action");

		if (!obj.getGrant().accessAction(obj.getName(), action.getName()))
			throw new GrantException("Access denied to action " + action.getName());

		if (!action.isEnabled())
			throw new ActionException("Action disabled " + action.getName());

		String ret = null;

		// An action that is not server-side does nothing here and returns null.
		if (action.isServerSide()) {
			try {

				// A synchronous action returns the manager's result. Any other async mode starts
				// the action and at once returns the formatted ASYNC_LAUNCH info.
				if (action.getAsync() == Action.ASYNC_NONE)
					ret = OBJECT_MANAGER.invokeActionSync(obj, action, params);
				else {
					OBJECT_MANAGER.invokeActionAsync(obj, action, params);
					ret = Message.formatInfo("ASYNC_LAUNCH", null, null);
				}

			} catch (Exception e) {
				AppLog.log("ECORED0001", getClass(), "invokeAction", "Error invoking action " + action.getName()
						+ " (method " + action.getMethod() + ") on object " + obj.getName(), e);
				// Other exceptions are wrapped and thrown. An ActionException is not rethrown; its
				// message becomes the return value.
				if (!(e instanceof ActionException))
					throw new ActionException(e);

				ret = e.getMessage();
			}
		}

		return ret;
	}

	@Override
	public Object invokePrint(ObjectDB obj, PrintTemplate prt) throws GrantException, PrintException {
		try {
			// This GrantException is thrown inside the try, so the catch below wraps it in a
			// PrintException; callers do not receive it as a GrantException.
			if (prt == null)
				throw new GrantException("No print template");

			return OBJECT_MANAGER.invokePrint(obj, prt);
		} catch (Exception e) {
			// With a null template the log text reads "null" in place of the template name and
			// method.
			AppLog.log("ECORED0001", getClass(), "invokePrint", "Error invoking print template " + (prt == null ? null : (prt.getName() + " (method " + prt.getMethod() + ")"))
					+ " on object " + obj.getName(), e);
			// A PrintException from the manager is returned as its message rather than thrown; any
			// other exception is wrapped in a new PrintException.
			if (e instanceof PrintException)
				return e.getMessage();

			throw new PrintException(e);
		}
	}

	@Override
	public Object invokeMethod(ObjectDB obj, String methodName, Class<?>[] paramTypes, Object[] paramValues) throws MethodException {
		try {
			// An empty name, as judged by Tool.isEmpty, raises GrantException, which the catch
			// below logs and wraps in a MethodException.
			if (Tool.isEmpty(methodName))
				throw new GrantException("No method name template");

			return OBJECT_MANAGER.invokeMethod(obj, methodName, paramTypes, paramValues);
		} catch (Exception e) {
			AppLog.log("ECORED0001", getClass(), "invokeMethod", "Error invoking method " + methodName + " on object " + obj.getName(), e);
			// A MethodException from the manager is returned as its message; every other exception
			// is wrapped and thrown.
			if (e instanceof MethodException)
				return e.getMessage();

			throw new MethodException(e);
		}
	}
}
