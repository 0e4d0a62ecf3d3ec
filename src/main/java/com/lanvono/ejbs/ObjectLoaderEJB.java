package com.lanvono.ejbs;

import com.lanvono.util.FieldArea;
import com.lanvono.util.Grant;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectData;
import com.lanvono.util.ObjectField;

/**
 * Business object loader EJB local interface
 * <p>Methods that <code>ObjectLoader</code> offers to the EJB front-ends.
 */
public interface ObjectLoaderEJB {
	/** @see com.lanvono.util.engine.ObjectLoader#clearCache */
	public void clearCache() throws Exception;
	/** @see com.lanvono.util.engine.ObjectLoader#getDefault */
	public String getDefault(ObjectDB obj, ObjectField field) throws Exception;
	/** @see com.lanvono.util.engine.ObjectLoader#getSearchSpec */
	public String getSearchSpec(ObjectDB obj, String searchSpec) throws Exception;
	/** @see com.lanvono.util.engine.ObjectLoader#load */
	public ObjectDB load(ObjectDB obj, String name, Grant g) throws Exception;
	/** @see com.lanvono.util.engine.ObjectLoader#loadFieldArea */
	public FieldArea loadFieldArea(ObjectDB obj, int num) throws Exception;
	/** @see com.lanvono.util.engine.ObjectLoader#loadTable */
	public ObjectData loadTable(ObjectDB obj, String table, Grant g) throws Exception;
}
