/*
 * After an interactive (non-batch) TreeView is created, one TranslateTreeView row is saved for
 * each configured language code. Each row takes the tree view name as its value, an empty help
 * text and the module of the tree view, before the parent postCreate runs.
 */
package com.lanvono.objects.TreeView;

import com.lanvono.objects.System.ConfigurationObject;
import com.lanvono.util.Message;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.Tool;

import java.util.List;

/**
 * Business object definition: TreeView
 */
public class TreeView extends ConfigurationObject {
	private static final long serialVersionUID = 1L;

	@Override
	public String postCreate() {
		if (!this.isBatchInstance()) {
			ObjectDB tsl = this.getGrant().getTmpObject("TranslateTreeView");
			String[] langs = this.getGrant().getLangsCodes();

			// A null langs array skips the loop entirely.
			for (int i = 0; langs != null && i < langs.length; i++) {
				tsl.resetValues(true, ObjectField.DEFAULT_ROW_ID);
				tsl.setFieldValue("tsl_typeObject", "W");
				tsl.setFieldValue("tsl_id", this.getRowId());
				tsl.setFieldValue("tsl_lang", langs[i]);
				tsl.setFieldValue("tsl_value", this.getFieldValue("trv_name"));
				tsl.setFieldValue("tsl_help", "");
				tsl.setFieldValue("row_module_id", this.getFieldValue("row_module_id"));
				tsl.setFieldValue("row_module_id.mdl_name", this.getFieldValue("row_module_id.mdl_name"));
				// A row whose validation returns errors is not saved, and the loop moves on to the
				// next language without reporting it.
				List<String> err = Message.getErrors(tsl.validate());
				if (Tool.isEmpty(err))
					tsl.save();
			}
		}

		return super.postCreate();
	}
}
