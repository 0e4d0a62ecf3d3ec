/*
 * Holds a field type. An interactive create seeds one translation per language whose value is the
 * type code. The code can be edited on create and copy, but on update it is locked for EMAIL and
 * PHONENUM. Those two types also cannot be deleted. Validation rejects a regular expression that
 * does not compile, and any change resets the cache for that type.
 */
package com.lanvono.objects.System;

import com.lanvono.util.AppLog;
import com.lanvono.util.Message;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.SystemTool;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class FieldType extends ConfigurationObject {
	private static final long serialVersionUID = 1L;

	@Override
	public String postCreate() {
		// Batch creates get no translations. A translation that fails validation is skipped
		// without an error.
		if (!isBatchInstance()) {
			ObjectDB tsl = getGrant().getTmpObject("TranslateFieldType");
			String[] langs = getGrant().getLangsCodes();
			for (int i = 0; langs != null && i < langs.length; i++) {
				tsl.resetValues(true, ObjectField.DEFAULT_ROW_ID);
				tsl.setFieldValue("tsl_typeFieldType", "R");
				tsl.setFieldValue("tsl_id", this.getRowId());
				tsl.setFieldValue("flt_code", getFieldValue("flt_code"));
				tsl.setFieldValue("tsl_lang", langs[i]);
				tsl.setFieldValue("tsl_value", getFieldValue("flt_code"));
				tsl.setFieldValue("row_module_id",getFieldValue("row_module_id")) ;
				tsl.setFieldValue("mdl_name",getFieldValue("mdl_name")) ;
				List<String> err = Message.getErrors(tsl.validate());
				if (Tool.isEmpty(err))
					tsl.save();
			}
		}

		return super.postCreate();
	}

	@Override
	public void initCreate() {
		super.initCreate();
		getField("flt_code").setUpdatable(true);
	}

	@Override
	public void initCopy() {
		super.initCopy();
		// Reusing initCreate makes a copy's code editable, as on create.
		initCreate();
	}

	@Override
	public void initUpdate() {
		super.initUpdate();
		ObjectField code = getField("flt_code");
		// Only the EMAIL and PHONENUM codes stay read-only on update; the code of any other type
		// can be renamed.
		code.setUpdatable(!"EMAIL".equals(code.getValue()) && !"PHONENUM".equals(code.getValue()));
	}

	@Override
	public boolean isDeleteEnable(String[] row) {
		// can't delete the e-mail or phone number types
	    if ("EMAIL".equals(row[getFieldIndex("flt_code")]))
	      return false;
	    if ("PHONENUM".equals(row[getFieldIndex("flt_code")]))
	      return false;
		return super.isDeleteEnable(row);
	}

	@Override
	public List<String> postValidate() {
		List<String> errs = new ArrayList<String>();

		// Validates the regexp field
		try {
			String re = getField("flt_regexp").getValue();
			// An empty expression is accepted without compiling. A compile failure becomes
			// ERR_REGEXP on flt_regexp, carrying the exception message.
			if (!Tool.isEmpty(re))
				Pattern.compile(re);
		} catch(Exception e) {
			errs.add(Message.formatError("ERR_REGEXP", e.getMessage(), "flt_regexp"));
		}

		// Local errors are listed before the parent's errors.
		return Message.concat(errs, super.postValidate());
	}

	@Override
	protected String partialClearCache(boolean deleted){
		String type = getFieldValue("flt_code");

		AppLog.info(getClass(), "partialClearCache", "Partial clear cache for field type "+type, null);

		SystemTool.resetCacheFieldType(type);

		return null;
	}
}
