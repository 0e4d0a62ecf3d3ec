/*
 * Keeps the list-of-values configuration record and can turn a list into a standalone business
 * object. On change, it resets only that list's cache. lovToObject runs under the system admin
 * grant. It creates the object, its code, label and order fields, a CUD function granted to the
 * admin group, and one record per list code that has a label. It then rewires every field that
 * pointed at the list so the field points at the new object. The ModelCanvasState action is
 * offered only when some workflow state uses one of the list's codes.
 */
package com.lanvono.objects.System;

import com.lanvono.util.AppLog;
import com.lanvono.util.Globals;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.util.tools.SystemTool;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FieldList extends ConfigurationObject {
	private static final long serialVersionUID = 1L;

	@Override
	public boolean isActionEnable(String[] row, String action) {
		// row[0] is the list's row id. The action is enabled only when the query finds at least
		// one bpm_state row whose state is a code of this list; an empty result disables it.
		if (row != null && "ModelCanvasState".equals(action)) {
			String sm = getGrant().simpleQuery("select s.row_id from bpm_state s, m_list_code c where s.sta_state_id=c.row_id and c.lov_list_id="+row[0]);
			return !Tool.isEmpty(sm);
		}

		return super.isActionEnable(row, action);
	}

	@Override
	protected String partialClearCache(boolean deleted){
		String name = getFieldValue("lov_name");

		AppLog.info(getClass(), "partialClearCache", "Partial clear cache for FieldList "+name, null);

		// Only the named list is reset, not the whole cache. Returning null reports no message.
		SystemTool.resetCacheList(name);

		return null;
	}

	/**
	 * Returns a message ending in #WARNING when the object already exists and nothing is created,
	 * or in #INFO with a form link once generation has finished.
	 */
	public String lovToObject(){
		com.lanvono.util.Grant g = com.lanvono.util.Grant.getSystemAdmin();

		String lovName = getField("lov_name").getValue();
		String moduleId = getField("row_module_id").getValue();
		String objId = getObjectId(lovName);

		if(!Tool.isEmpty(objId))
			return "Object " + lovName + " already exists, click <a href='" + HTMLTool.getFormURL("ObjectInternal",null,objId,"nav=add") + "'>here</a> to access.#WARNING";


		/* Generation de l'object */
		ObjectDB obj = g.getTmpObject("ObjectInternal");
		// Each temporary object is reused for several records, so it is reset to a blank record
		// with a default row id before every create.
		obj.resetValues(true, ObjectField.DEFAULT_ROW_ID);
		obj.setFieldValue("obo_name",lovName);
		obj.setFieldValue("obo_dbtable",lovName.toLowerCase());
		obj.setFieldValue("row_module_id",moduleId);
		obj.create();
		// This row id is reused as the owner of the three field links, as the function's object
		// and as the reference target when old fields are rewired.
		objId = obj.getRowId();


		/* Génération des fields de l'object + ajout aux objFields */

		// Code
		ObjectDB fld = g.getTmpObject("Field");
		ObjectDB obf = g.getTmpObject("ObjectFieldSystem");
		fld.resetValues(true, ObjectField.DEFAULT_ROW_ID);
		fld.setFieldValue("fld_name", "" + lovName + "_code");
		fld.setFieldValue("fld_dbname", "lov_code");
		fld.setFieldValue("fld_size", 100);
		fld.setFieldValue("fld_type", ObjectField.TYPE_STRING);
		fld.setFieldValue("fld_required", true);
		fld.setFieldValue("fld_fonctid", true);
		fld.setFieldValue("row_module_id",moduleId);
		fld.create();
		String fieldCodeId =fld.getRowId();

		obf.resetValues(true, ObjectField.DEFAULT_ROW_ID);
		obf.setFieldValue("obf_object_id",objId);
		obf.setFieldValue("obf_field_id",fieldCodeId);
		obf.setFieldOldValue("obf_field_id","");
		obf.setFieldValue("obf_order",10);
		obf.setFieldValue("row_module_id",moduleId);
		obf.create();


		// Value
		fld.resetValues(true, ObjectField.DEFAULT_ROW_ID);
		fld.setFieldValue("fld_name", "" + lovName + "_label");
		fld.setFieldValue("fld_dbname", "lov_label");
		fld.setFieldValue("fld_size", 255);
		fld.setFieldValue("fld_type", ObjectField.TYPE_STRING);
		fld.setFieldValue("fld_required", true);
		fld.setFieldValue("fld_fonctid", false);
		fld.setFieldValue("row_module_id",moduleId);
		fld.create();
		String fieldValueId =fld.getRowId();

		obf.resetValues(true, ObjectField.DEFAULT_ROW_ID);
		obf.setFieldValue("obf_object_id",objId);
		obf.setFieldValue("obf_field_id",fieldValueId);
		obf.setFieldOldValue("obf_field_id","");
		obf.setFieldValue("obf_order", 20);
		obf.setFieldValue("row_module_id",moduleId);
		obf.create();


		// Order
		fld.resetValues(true, ObjectField.DEFAULT_ROW_ID);
		fld.setFieldValue("fld_name", "" + lovName + "_order");
		fld.setFieldValue("fld_dbname", "lov_order");
		fld.setFieldValue("fld_size", 11);
		fld.setFieldValue("fld_type", ObjectField.TYPE_INT);
		fld.setFieldValue("fld_required", false);
		fld.setFieldValue("fld_fonctid", false);
		fld.setFieldValue("row_module_id",moduleId);
		fld.create();
		String fieldOrderId =fld.getRowId();

		obf.resetValues(true, ObjectField.DEFAULT_ROW_ID);
		obf.setFieldValue("obf_object_id",objId);
		obf.setFieldValue("obf_field_id",fieldOrderId);
		obf.setFieldOldValue("obf_field_id","");
		obf.setFieldValue("obf_order", 30);
		// The order field is the one marked as the default sort.
		obf.setFieldValue("obf_dfault_order", 1);
		obf.setFieldValue("row_module_id",moduleId);
		obf.create();

		// Save of object note : to rebuild table
		obj.select(objId);
		obj.save();


		// Creation of  CRUD Function
		ObjectDB fct = g.getTmpObject("Function");
		fct.resetValues(true,ObjectField.DEFAULT_ROW_ID);
		fct.setFieldValue("fct_name", lovName + "-CUD");
		fct.setFieldValue("fct_object_id", objId);
		fct.setFieldValue("fct_function", "CMS");
		fct.setFieldValue("row_module_id", moduleId);
		fct.create();

		/* Grant of the function */
		ObjectDB grt = g.getTmpObject("Grant");
		grt.resetValues(true,ObjectField.DEFAULT_ROW_ID);
		grt.setFieldValue("grt_function_id", fct.getRowId());
		grt.setFieldValue("grt_group_id", Group.getGroupId(Globals.getAdminGroup()));
		grt.setFieldValue("row_module_id", moduleId);
		grt.create();


		// Updating session grant
		g.addAccessObject(lovName);
		g.addAccessCreate(lovName);


		/*****************************************************************************************/
		/* Generating data                                                                       */
		/*****************************************************************************************/

		ObjectDB gen = g.getTmpObject(lovName);
		// Maps each old code to the row id of the record generated for it. Codes with no label in
		// the user's language or ANY get no record and no entry, so references to them are left
		// unchanged below.
		Map<String, String> h = new HashMap<>();
		ObjectDB code = g.getTmpObject("FieldListCode");
		ObjectDB value = g.getTmpObject("FieldListValue");

		// Querying FieldListCode
		code.resetFilters();
		code.setFieldFilter("lov_name", lovName);
		List<String[]> c = code.search();

		for (int i = 0; i < c.size(); i++){
			String lovCode;
			code.setValues(c.get(i));
			lovCode = code.getFieldValue("lov_code");

			// Querying FieldListValue
			value.resetFilters();
			value.setFieldFilter("lov_code_id", code.getRowId());
			// get the user's lang, or ANY if there is none
			value.setFieldFilter("lov_lang", g.getLang() + ";ANY");
			List<String[]> v = value.search();
			if (!v.isEmpty()) {
				value.setValues(v.get(0));

				gen.resetValues(true, ObjectField.DEFAULT_ROW_ID);
				gen.setFieldValue(lovName + "_code", lovCode);
				gen.setFieldValue(lovName + "_label", value.getFieldValue("lov_value"));
				gen.setFieldValue(lovName + "_order", code.getFieldValue("lov_order_by"));
				gen.create();

				h.put(lovCode, gen.getRowId());
			}
		}

		/* Updating of the fields of the old list that are referenced to the list */
		for (String[] val : g.query("select distinct o.obj_dbtable, f.fld_dbname, f.row_id, o.row_id, l.row_id, l.obf_order from m_objfield l, m_object o, m_field f, m_list v where v.lov_name='" + lovName.replace("'", "''") + "' and f.fld_type='" + 7 + "' and l.obf_object_id=o.row_id and l.obf_field_id=f.row_id and f.fld_list_id=v.row_id")) {
			String table = val[0];
			String column = val[1];
			String fieldId = val[2];
			String targetId = val[3];
			String obfId = val[4];
			int order = Integer.parseInt(val[5]);
			for (Map.Entry<String, String> entry : h.entrySet()) {
				String oldCode = entry.getKey();
				String rowId = entry.getValue();
				// This runs one update per mapped code, for example code RED mapped to row 42
				// gives set col='42' where col='RED', so the stored codes become row ids of the
				// new object.
				g.update("update " + table + " set " + column + "='" + rowId + "' where " + column + "='" + (oldCode == null ? null : oldCode.replace("'", "''")) + "'");
			}
			// The field loses its list, enum, precision and default, and becomes type '0' with
			// size 11, matching the row ids now stored in the column.
			g.update("update m_field set fld_type = '0', fld_size = 11, fld_list_id = null, fld_enumlist = null, fld_precision = null, fld_dfault = null, fld_research = '1' where row_id = " + fieldId);
			// The existing link now references the generated object.
			g.update("update m_objfield set obf_ref_object_id='" + objId + "' where row_id=" + obfId);
			// Two extra links show the referenced code and label beside the rewired field, placed
			// right after it: link order 50 gives 51 and 52.
			obf.resetValues(true, ObjectField.DEFAULT_ROW_ID);
			obf.setFieldValue("obf_object_id", targetId);
			obf.setFieldValue("obf_field_id", fieldCodeId);
			obf.setFieldValue("obf_ref_object_id", objId);
			obf.setFieldValue("obf_ref_field_id", fieldId);
			obf.setFieldValue("obf_order", order + 1);
			obf.setFieldValue("row_module_id", moduleId);
			obf.create();
			obf.resetValues(true, ObjectField.DEFAULT_ROW_ID);
			obf.setFieldValue("obf_object_id", targetId);
			obf.setFieldValue("obf_field_id", fieldValueId);
			obf.setFieldValue("obf_ref_object_id", objId);
			obf.setFieldValue("obf_ref_field_id", fieldId);
			obf.setFieldValue("obf_order", order + 2);
			obf.setFieldValue("row_module_id", moduleId);
			obf.create();
		}



		return "Object " + lovName + " generated, click <a href='" + HTMLTool.getFormURL("ObjectInternal",null,objId,"nav=add") + "'>here</a> to access.#INFO";
	}
}
