package com.lanvono.objects.Document;

import com.lanvono.objects.System.ConfigurationObject;
import com.lanvono.util.AppLog;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.tools.DocTool;

/**
 * Document index
 */
public class DocIndex extends ConfigurationObject {
	private static final long serialVersionUID = 1L;

	/**
	 * Outside batch instances, one TranslateDocIndex row of type "B" is created per language code,
	 * its value initialised with din_name.
	 */
	@Override
	public String postCreate() { 
		// Translations are not created for batch instances
		if (!isBatchInstance()) {
			
			ObjectDB tsl = getGrant().getTmpObject("TranslateDocIndex");

			String[] langs = getGrant().getLangsCodes();
			for (int i=0; langs!=null && i<langs.length; i++) {
				// Insertion dans la table de traduction
				tsl.resetValues(true, ObjectField.DEFAULT_ROW_ID);
				tsl.setFieldValue("tsl_typeDocIndex","B");
				tsl.setFieldValue("tsl_id",getRowId());
				tsl.setFieldValue("din_name", getFieldValue("din_name"));
				tsl.setFieldValue("tsl_lang", langs[i]);
				tsl.setFieldValue("tsl_value", getFieldValue("din_name"));
				tsl.setFieldValue("row_module_id", getFieldValue("row_module_id"));
				tsl.setFieldValue("mdl_name", getFieldValue("mdl_name"));
				tsl.validate();
				tsl.save();
			}		
		}
		
		return super.postCreate();
	}
	
	@Override
	public String postSave() {
		ObjectField fieldId = this.getField("din_field_id");
		// Documents are relinked only when din_field_id changed in this save. A new field gets
		// this index; a cleared field unlinks the previous field's documents.
		if (fieldId.hasChanged()) {
			if (!fieldId.isEmpty()) {
				// Attach this index to any document linked to the field
				if (isRowIdValue(fieldId.getValue()) && isRowIdValue(this.getRowId()))
					this.getGrant().update("update m_document set dbd_index_id=" + this.getRowId() + " where dbd_field_id=" + fieldId.getValue());
			} else {
				// Remove any index from any document linked to the previous field
				if (isRowIdValue(fieldId.getOldValue()))
					this.getGrant().update("update m_document set dbd_index_id=null where dbd_field_id=" + fieldId.getOldValue());
			}
		}
		return super.postSave();
	}

	private static boolean isRowIdValue(String value) {
		return value != null && value.matches("\\d+");
	}

	/**
	 * Bookshelves go first. If either step throws, the error is logged and "ERROR" returned, and
	 * the bookshelves may already be deleted.
	 */
	@Override
	public String delete() {
		String ret = null;
		// Suppression des armoires contenant des documents classés par cet index
		try {
			com.lanvono.util.tools.DocTool.deleteBookshelf(this);
			ret = super.delete();
		} catch (Exception e) {
			AppLog.log("ECORED0001", this.getClass(), "delete", new String[]{"Delete index error"}, e, null);
			ret = "ERROR";
		}
		return ret;
	}
}
