package com.lanvono.objects.System;

import com.lanvono.util.AppLog;
import com.lanvono.util.ObjectField;

import java.util.List;

/**
 * Business object Link
 */
public class Link extends ConfigurationObject
{
	private static final long serialVersionUID = 1L;

	@Override
	public String searchRowId(String notId) {
		// Fill an empty order with the order of the object field found by object id and field id
		String obj_id = getField("obf_object_id").getValue();
		String fld_id = getField("obf_field_id").getValue();
		ObjectField f = getField("obf_order", false); // optional field
		// Fills the order only when it is empty and both ids are numeric, so an order already set
		// is kept.
		if(f != null && f.isEmpty() && isRowId(obj_id) && isRowId(fld_id))
			f.setValue(getGrant().simpleQuery("select obf_order from m_objfield where "+
				"obf_object_id="+obj_id+" and "+"obf_field_id="+fld_id));
		return super.searchRowId(notId);
	}

	/**
	 * Accepts only an optional minus sign followed by digits, so null, empty or "12a" give false.
	 * Only such values are concatenated into the SQL below.
	 */
	private static boolean isRowId(String value) {
		return value != null && value.matches("-?\\d+");
	}

	/* (non-Javadoc)
	 * @see com.lanvono.util.ObjectDB#preValidate()
	 */
	@Override
	public List<String> preValidate() {
		ObjectField rowIdField = getRowIdField();
		if(isNew() && isRowId(getField("obf_ref_object_id").getValue())
				&& isRowId(getField("obf_object_id").getValue())
				&& isRowId(getField("obf_field_id").getValue())) {
			String ref_id = getField("obf_ref_object_id").getValue();
			String obj_id = getField("obf_object_id").getValue();
			String fld_id = getField("obf_field_id").getValue();
			// Search link on the same referenced object id, object id and field id then set row id
			String id = getGrant().simpleQuery("select row_id from m_objfield where "+
				"obf_ref_object_id="+ref_id+" and obf_object_id="+obj_id+" and obf_field_id="+fld_id);
			// An empty result means no matching link exists, and the row id is left unchanged.
			if(id.length() > 0)
				rowIdField.setValue(id);
		}
		return super.preValidate();
	}

	/* (non-Javadoc)
	 * @see com.lanvono.util.ObjectDB#postValidate()
	 */
	@Override
	public List<String> postValidate() {
		ObjectField inline = getField("obf_inline", false); // optional field
		if(inline != null) {
			// Inline is only kept for 0,1 or 1,1 cardinalities
			String card = getField("obf_card").getValue().trim();
			// The value is trimmed first, so " 0,1" still keeps inline. Any other value, including
			// empty, switches inline off.
			if(!"0,1".equals(card) && !"1,1".equals(card))
				inline.setValue(false);
		}
		return super.postValidate();
	}

	@Override
	public String getUserKeyLabel(String[] row) {
		if(!isBatchInstance()) {
			return getFieldValue("obf_field_id.fld_name", row);
		}
		return super.getUserKeyLabel(row);
	}

	@Override
	protected String partialClearCache(boolean deleted) {
		String obj = getFieldValue("obf_object_id.obj_name");
		AppLog.info(getClass(), "partialClearCache", "Partial clear cache for object "+obj, null);
		// Both the linking object and the referenced object are cleared, since a link belongs to
		// both.
		getGrant().clearCache(obj, null);
		String ref = getFieldValue("obf_ref_object_id.obo_name");
		AppLog.info(getClass(), "partialClearCache", "Partial clear cache for object "+ref, null);
		getGrant().clearCache(ref, null);
		return null;
	}
}
