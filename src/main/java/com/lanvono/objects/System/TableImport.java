/*
 * Builds object metadata from an existing database table. load fills the object from the table
 * named in obo_dbtable. genFields then writes one Field record and one ObjectFieldSystem link per
 * field of that object. Both records are saved with the system admin grant under the object's
 * module.
 */
package com.lanvono.objects.System;

import com.lanvono.util.Message;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;

import java.io.Serializable;

/**
 * Table import
 */
public class TableImport implements Serializable {
	private static final long serialVersionUID = 1L;

	public String load(ObjectDB obj) {
		try {
			String table = obj.getFieldValue("obo_dbtable");
			// Any failure is caught and reported only as a fixed error text; the success text is
			// fixed too.
			obj.initFromTable(table, obj.getGrant());
			return "Under construction... ok";
		} catch (Exception e) {
			return "Under construction... error";
		}
	}

	public String genFields(String obj_id, ObjectDB obj) {
		com.lanvono.util.Grant grant = com.lanvono.util.Grant.getSystemAdmin();
		String rep = "";

		ObjectDB fld = grant.getMainObject("Field");
		ObjectDB obf = grant.getMainObject("ObjectFieldSystem");
		// The new records take the module of the target object, read by its row id.
		String mdl_id = grant.simpleQuery("select row_module_id from m_object where row_id="+obj_id);

		for (ObjectField f : obj.getFields()) {
			// The same two record instances are reset and reused for every field, so each pass
			// starts from defaults.
			fld.resetValues(true, ObjectField.DEFAULT_ROW_ID);
			fld.setFieldValue("fld_name",f.getName());
			fld.setFieldValue("fld_dbname",f.getDBName());
			fld.setFieldValue("fld_size",f.getSize());
			fld.setFieldValue("fld_precision",f.getFloatPrecision());
			fld.setFieldValue("fld_type",f.getType());
			fld.setFieldValue("fld_visible",ObjectField.VIS_BOTH);
			fld.setFieldValue("fld_updatable",true);
			fld.setFieldValue("fld_required",f.isRequired());
			fld.setFieldValue("fld_fonctid",false);
			fld.setFieldValue("fld_research",true);
			fld.setFieldValue("fld_more",false);
			fld.setFieldValue("fld_listmore",false);
			fld.setFieldValue("fld_list_id","");
			fld.setFieldValue("fld_dfault",f.getDefault());
			fld.setFieldValue("fld_type_id","");
			fld.setFieldValue("fld_listsum",false);
			fld.setFieldValue("fld_copy",true);
			fld.setFieldValue("row_module_id",mdl_id);
			fld.validate();

			String r = fld.save();
			// Error messages from the saves are joined with spaces; an empty return means every
			// field and link saved. If a field fails to save, no link is created for it.
			if (r!=null && r.length()>0 && Message.isError(r)) {
				rep+=r+" ";
			} else {
				String fld_id=fld.getRowId();
				obf.resetValues(true,ObjectField.DEFAULT_ROW_ID);
				obf.setFieldValue("obf_object_id",obj_id);
				obf.setFieldValue("obf_field_id",fld_id);
				obf.setFieldValue("obf_order",f.getOrder());
				obf.setFieldValue("obf_dfault_order","");
				obf.setFieldValue("obf_ref_field_id","");
				obf.setFieldValue("obf_ref_object_id","");
				obf.setFieldValue("obf_cascad","");
				obf.setFieldValue("obf_area_id","");
				obf.setFieldValue("row_module_id",mdl_id);
				obf.validate();
				r = obf.save();
				if (r!=null && r.length()>0 && Message.isError(r)) {
					rep+=r+" ";
				}
			}
		}
		return rep;
	}

}
