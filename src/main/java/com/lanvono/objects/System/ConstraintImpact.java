/*
 * Validates a constraint impact by its csi_apply kind (F, O or T), requiring the matching fields
 * and emptying those of the other kinds. It also resets the constraint cache of the object named
 * in obo_name.
 */
package com.lanvono.objects.System;

import com.lanvono.util.AppLog;
import com.lanvono.util.Message;
import com.lanvono.util.ObjectField;
import com.lanvono.util.tools.SystemTool;

import java.util.ArrayList;
import java.util.List;

/**
 * Business object ConstraintImpact
 */
public class ConstraintImpact extends ConfigurationObject {
	private static final long serialVersionUID = 1L;

	///////////////////////////////////////////////////////////////////////////
	// OVERRIDDEN METHODS
	///////////////////////////////////////////////////////////////////////////

	@Override
	public List<String> postValidate() {
		List<String> msg = new ArrayList<>();
		ObjectField applyField = this.getField("csi_apply", false);
		// Without a csi_apply field no check runs and the list stays empty; any other apply value
		// is also left alone.
		if (applyField != null) {
			String apply = applyField.getValue();
			ObjectField fieldName = this.getField("fld_name");
			ObjectField fieldProp = this.getField("csi_field_prop");
			ObjectField objField = this.getField("csi_objfield_id");
			ObjectField objectProp = this.getField("csi_object_prop");
			ObjectField target = this.getField("csi_target");
			if ("F".equals(apply)) {
				// Only the first missing field is reported: fld_name is checked before
				// csi_field_prop.
				if (fieldName.isEmpty())
					msg.add(Message.formatError("ERR_REQUIRED", fieldName.getDisplay(), fieldName.getInput()));
				else if (fieldProp.isEmpty())
					msg.add(Message.formatError("ERR_REQUIRED", fieldProp.getDisplay(), fieldProp.getInput()));
				else {
					// Once the fields are complete, values of the other kinds are cleared so only
					// the chosen one is stored.
					target.setValue("");
					objectProp.setValue("");
				}
			} else if ("O".equals(apply)) {
				// The object kind needs only csi_object_prop; target, field property and field
				// link are emptied.
				if (objectProp.isEmpty())
					msg.add(Message.formatError("ERR_REQUIRED", objectProp.getDisplay(), objectProp.getInput()));
				else {
					target.setValue("");
					fieldProp.setValue("");
					objField.setValue("");
				}
			} else if ("T".equals(apply)) {
				if (target.isEmpty())
					msg.add(Message.formatError("ERR_REQUIRED", target.getDisplay(), target.getInput()));
				else {
					objectProp.setValue("");
					fieldProp.setValue("");
					objField.setValue("");
				}
			}
		}
		return msg;
	}

	@Override
	protected String partialClearCache(boolean deleted) {
		String name = this.getFieldValue("cst_name");
		String obj = this.getFieldValue("obo_name");
		AppLog.info(getClass(), "partialClearCache", "Partial clear cache for constraint " + name, null);
		SystemTool.resetCacheConstraints(obj);
		return null;
	}
}
