/*
 * Configuration hooks for an action record. On interactive creation it writes one translation row
 * per configured language. In easy mode it also creates a function pointing at the action and
 * grants that function to the default group. Before validation it fills an empty execution type
 * from which of method, script and URL are set; after validation it prechecks the script. Cache
 * clearing resets the cached action by its name.
 */
package com.lanvono.objects.System;

import com.lanvono.util.AppLog;
import com.lanvono.util.GrantCore;
import com.lanvono.util.Message;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.SystemTool;

import java.util.List;

/**
 * Action
 *
 */
public class Action extends ConfigurationObject {
	private static final long serialVersionUID = 1L;

	@Override
	public String postCreate() {
		// Batch instances create no translation, function or grant rows, but super.postCreate
		// still runs.
		if (!isBatchInstance()){
			ObjectDB tsl = getGrant().getTmpObject("TranslateAction");
			String[] langs = getGrant().getLangsCodes();

			// A null language list skips the loop. Each pass resets the temporary object to a
			// fresh row, so each translation is saved as its own record, seeded with the action
			// name.
			for (int i = 0; (langs != null) && (i < langs.length); i++) {
				tsl.resetValues(true,ObjectField.DEFAULT_ROW_ID);
				tsl.setFieldValue("tsl_typeAction","A");
				tsl.setFieldValue("tsl_id",getRowId());
				tsl.setFieldValue("act_name",getFieldValue("act_name"));
				tsl.setFieldValue("tsl_lang",langs[i]);
				tsl.setFieldValue("tsl_value",getFieldValue("act_name"));
				tsl.setFieldValue("row_module_id",getFieldValue("row_module_id"));
				tsl.setFieldValue("row_module_id.mdl_name",getFieldValue("row_module_id.mdl_name"));

				tsl.validate();
				tsl.save();
			}

			if (isEasyMode()) {
				ObjectDB fct=getGrant().getTmpObject("Function");
				fct.resetValues(true,ObjectField.DEFAULT_ROW_ID);
				fct.setFieldValue("fct_name",getFieldValue("act_name")+"-A");
				fct.setFieldValue("fct_object_id","");
				fct.setFieldValue("fct_function",GrantCore.FUNCTION_ACTION);
				fct.setFieldValue("fct_action_id",getRowId());
				fct.setFieldValue("act_name",getFieldValue("act_name"));
				fct.setFieldValue("fct_view_id","");
				fct.setFieldValue("row_module_id",getFieldValue("row_module_id"));
				fct.setFieldValue("row_module_id.mdl_name",getFieldValue("row_module_id.mdl_name"));
				// The function is saved only when its validation returns no errors.
				List<String> err = Message.getErrors(fct.validate());
				if (Tool.isEmpty(err)) fct.save();

				String defaultGroup = getDefaultGroup();

				// An empty default group name means no grant is created.
				if (!"".equals(defaultGroup)) {
					ObjectDB grt = getGrant().getTmpObject("Grant");
					grt.resetValues(true,ObjectField.DEFAULT_ROW_ID);
					grt.setFieldValue("grt_group_id",getDefaultGroupId());
					grt.setFieldValue("grp_name",defaultGroup);
					grt.setFieldValue("grt_function_id",fct.getRowId());
					grt.setFieldValue("fct_name",fct.getFieldValue("fct_name"));
					grt.setFieldValue("grt_activ","1");
					grt.setFieldValue("row_module_id",getFieldValue("row_module_id"));
					grt.setFieldValue("row_module_id.mdl_name",getFieldValue("row_module_id.mdl_name"));
					err = Message.getErrors(grt.validate());
					if (Tool.isEmpty(err)) grt.save();
				}
			}
		}
		return super.postCreate();
	}

	@Override
	public List<String> preValidate() {
		ObjectField f = getField("act_exec", false);
		if (f != null && f.isEmpty()) {
			// Set default type of action depending on field values
			boolean method = !getField("act_method").isEmpty();
			boolean script = !getField("act_script").isEmpty();
			boolean url = !getField("act_url").isEmpty();
			// Example: no method, script or URL gives NUL; only a URL gives FRT; any method or
			// script gives BCK.
			f.setValue(!method && !script && !url ? "NUL" : (!method && !script) ? "FRT" : "BCK");
		}
		return super.preValidate();
	}
	
	@Override
	public List<String> postValidate() {
		// Expression precheck messages are appended to the inherited results, and only for
		// interactive instances that have an act_script field.
		List<String> res = super.postValidate();
		if (!isBatchInstance()) {
			ObjectField expr = getField("act_script", false);
			if (expr != null)
				res = Message.concat(res, precheckExpression(expr));
		}
		return res;
	}

	@Override
	protected String partialClearCache(boolean deleted) {
		String name = this.getFieldValue("act_name");
		AppLog.info(getClass(), "partialClearCache", "Partial clear cache for action " + name, null);
		SystemTool.resetCacheAction(getGrant(), name);
		return null;
	}

}
