package com.lanvono.ejbs;

import com.lanvono.util.Action;
import com.lanvono.util.Crosstab;
import com.lanvono.util.Message;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectData;
import com.lanvono.util.ObjectField;
import com.lanvono.util.PrintTemplate;
import com.lanvono.util.exceptions.ActionException;
import com.lanvono.util.exceptions.DeleteException;
import com.lanvono.util.exceptions.MethodException;
import com.lanvono.util.exceptions.PrintException;

import java.util.List;
import java.util.Map;

/**
 * Business object manager EJB local interface
 * <p>Methods that <code>ObjectManager</code> offers to the EJB front-ends.
 */
public interface ObjectManagerEJB {
	/** @see com.lanvono.util.engine.ObjectManager#checkDelete */
	public Message checkDelete(ObjectDB obj) throws Exception;
	/** @see com.lanvono.util.engine.ObjectManager#clearCache */
	public void clearCache() throws Exception;
	/** @see com.lanvono.util.engine.ObjectManager#completeForeignKeys */
	public Message completeForeignKeys(ObjectDB obj, boolean err) throws Exception;
	/** @see com.lanvono.util.engine.ObjectManager#create */
	public Message create(ObjectDB obj) throws Exception;
	/** @see com.lanvono.util.engine.ObjectManager#delete */
	public Message delete(ObjectDB obj) throws Exception, DeleteException;
	/** @see com.lanvono.util.engine.ObjectManager#delete */
	public Message delete(ObjectDB obj, List<String> req) throws Exception;
	/** @see com.lanvono.util.engine.ObjectManager#getCount */
	public long getCount(ObjectDB obj) throws Exception;
	/** @see com.lanvono.util.engine.ObjectManager#getCountGroupBy */
	public long getCountGroupBy(ObjectDB obj) throws Exception;
	/** @see com.lanvono.util.engine.ObjectManager#getFileName */
	public String getFileName(String docId) throws Exception;
	/** @see com.lanvono.util.engine.ObjectManager#getFilePath */
	public String getFilePath(String docId) throws Exception;
	/** @see com.lanvono.util.engine.ObjectManager#getQuery */
	public String getQuery(ObjectDB obj, List<ObjectField> host) throws Exception;
	/** @see com.lanvono.util.engine.ObjectManager#getRefCount */
	public long getRefCount(ObjectDB obj, String refname, String field) throws Exception;
	/** @see com.lanvono.util.engine.ObjectManager#invokeActionAsync */
	public void invokeActionAsync(ObjectDB obj, Action action, Map<String, String> params);
	/** @see com.lanvono.util.engine.ObjectManager#invokeActionSync */
	public String invokeActionSync(ObjectDB obj, Action action, Map<String, String> params) throws Exception, ActionException;
	/** @see com.lanvono.util.engine.ObjectManager#invokeMethod */
	public Object invokeMethod(ObjectDB obj, String methodName, Class<?>[] paramTypes, Object[] paramValues) throws Exception, MethodException;
	/** @see com.lanvono.util.engine.ObjectManager#invokePrint */
	public Object invokePrint(ObjectDB obj, PrintTemplate prt) throws Exception, PrintException;
	/** @see com.lanvono.util.engine.ObjectManager#merge */
	public Message merge(ObjectDB obj, List<String> ids, Map<String, List<Integer>> map);
	/** @see com.lanvono.util.engine.ObjectManager#save */
	public Message save(ObjectDB obj) throws Exception;
	/** @see com.lanvono.util.engine.ObjectManager#search */
	public ObjectData search(ObjectDB obj, boolean pagine, int maxRows, boolean singleRow) throws Exception;
	/** @see com.lanvono.util.engine.ObjectManager#searchCrosstab */
	public List<String[]> searchCrosstab(ObjectDB obj, Crosstab c) throws Exception;
	/** @see com.lanvono.util.engine.ObjectManager#searchExport */
	public ObjectData searchExport(ObjectDB obj) throws Exception;
	/** @see com.lanvono.util.engine.ObjectManager#searchGroupBy */
	public List<String[]> searchGroupBy(ObjectDB obj, boolean pagine, int maxRows) throws Exception;
	/** @see com.lanvono.util.engine.ObjectManager#searchRowId */
	public String searchRowId(ObjectDB obj, String notId) throws Exception;
	/** @see com.lanvono.util.engine.ObjectManager#select */
	public ObjectData select(ObjectDB obj, String rowId, boolean copy) throws Exception;
	/** @see com.lanvono.util.engine.ObjectManager#update */
	public Message update(ObjectDB obj) throws Exception;
	/** @see com.lanvono.util.engine.ObjectManager#validate */
	public Message validate(ObjectDB obj) throws Exception;
	/** @see com.lanvono.util.engine.ObjectManager#validateSearch */
	public Message validateSearch(ObjectDB obj) throws Exception;
}
