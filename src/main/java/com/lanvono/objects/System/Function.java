/*
 * Holds a function. Before validation, the function kind is derived from the linked action or
 * view. A create started from an internal object, external object or domain prefills the
 * function's object from that parent. Any change resets the function cache for the function's
 * object, action and view.
 */
package com.lanvono.objects.System;

import com.lanvono.util.AppLog;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.tools.SystemTool;

import java.util.List;

public class Function extends ConfigurationObject {
	private static final long serialVersionUID = 1L;

	/* PreValidate */
	@Override
	public List<String> preValidate() {
		String actionId = this.getField("fct_action_id").getValue() ;
		String viewId = this.getField("fct_view_id").getValue() ;
		// An action takes precedence over a view. When neither is set, fct_function keeps whatever
		// value it had.
		if ( (actionId !=null)&&(actionId.length()>0) )
			this.getField("fct_function").setValue("A") ;
		else if ( (viewId !=null) && (viewId.length()>0) )
			this.getField("fct_function").setValue("V");

		return super.preValidate() ;
	}

	@Override
	public void initCreate() {
		super.initCreate();
		// pre-fill the parent reference field
	    ObjectDB parent = getParentObject();
		String fk = getParentObjectRefField();
	    // The object is prefilled only when the parent name and its reference field match as a
	    // pair, for example ObjectInternal through fct_objint_id.
	    if (parent!=null && fk!=null && (
	    		("ObjectInternal".equals(parent.getName()) && "fct_objint_id".equals(fk)) ||
	    		("ObjectExternal".equals(parent.getName()) && "fct_objext_id".equals(fk)) ||
	    		("Domain".equals(parent.getName()) && "fct_domain_id".equals(fk))))
	    populateForeignKey("fct_object_id", parent.getRowId(), false, true);
	}

	@Override
	protected String partialClearCache(boolean deleted){
		String name = getFieldValue("fct_name");
		String action = getFieldValue("act_name");
		String view = getFieldValue("viw_name");
		ObjectField obj = getField("obj_name", false);
		// The object name is read from obj_name, or from obo_name when obj_name is absent.
		if (obj == null) obj = getField("obo_name", false); // Special for FunctionInternal

		AppLog.info(getClass(), "partialClearCache", "Partial clear cache for function "+name, null);

		SystemTool.resetCacheFunction(obj.getValue(), action, view, getGrant());

		return null;
	}
}
