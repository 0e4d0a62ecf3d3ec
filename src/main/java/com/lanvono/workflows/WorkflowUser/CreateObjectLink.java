/*
 * Drives the steps of a workflow that adds a reference link from one object to another, acting on
 * each step through the lock and validate hooks. Validating COBL-REF finds or creates an id field
 * named after both objects and creates the link row. It also remembers the row's id, its area and
 * the next free order. COBL-FLD then adds copies of chosen fields of the referenced object to the
 * source object, and COBL-TSL stores their translations. Instance fields carry these ids between
 * steps, so COBL-REF must be validated before the field and translation steps use them. In easy
 * mode the module id is pushed into later steps' filters and fields.
 */
package com.lanvono.workflows.WorkflowUser;

import com.lanvono.bpm.Activity;
import com.lanvono.bpm.ActivityFile;
import com.lanvono.bpm.DataFile;
import com.lanvono.bpm.Processus;
import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.Message;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.Tool;
import com.lanvono.webapp.ObjectContextWeb;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Objects creation workflow : link creation
 */
public class CreateObjectLink extends CreateCommon {
	private static final long serialVersionUID = 1L;
	
	/** Object ID */
	private String objectId = null;
	
	/** Object name */
	private String objectName = null;
	
	/** Object reference ID */
	private String objectRefId = null;
	
	/** Object reference name */
	private String objectRefName = null;

	/** Object field reference ID */
	private String fieldRefId = null;
	
	/** Object field reference name */
	private String fieldRefName = null;

	/** Whether the object uses the default template */
	private boolean base = false;

	/** ObjectField area ID */
	private String areaId = null;

	/** Link row ID */
	private String linkId = null;

	/** ObjectField id map */
	private Map<String, String> obfMap = new HashMap<String, String>();

	/** ObjectField last order */
	private int order = 0;
	
	/** {@inheritDoc} */
	@Override
	public void postInstantiate(Grant g) {
		// Clears the results kept from earlier steps so the instance starts a new link; obfMap is
		// emptied rather than replaced.
		super.postInstantiate(g);
		simplifyModule(g);
		simplifyObjectInternal(g);
		simplifyObjectFieldWithRef(g);
		simplifyLink(g);
		objectId = null;
		objectName = null;
		objectRefId = null;
		objectRefName = null;
		fieldRefId = null;
		fieldRefName = null;
		base = false;
		areaId = null;
		linkId = null;
		obfMap.clear();
	}
	
	/** {@inheritDoc} */
	@Override
	public Message preLock(ActivityFile context) {
		String step = context.getActivity().getStep();
		if ("COBL-FLD".equals(step)) {
			DataFile df = context.getDataFile("Field", "row_id", false);
			// Defaults are filled only when there is no selection yet; postLock on COBL-LNK
			// removes this selection, so the defaults are computed again after the link is
			// recreated.
			if (df == null || df.getValues() == null || df.getValues().length == 0) {
				// Get object unique keys
				getGrant().clearCache(objectRefName, "the_" + objectRefName);
				// Access to the referenced object is granted only while its metadata is read; b
				// records whether access was already held, so existing access is not revoked
				// afterwards.
				boolean b = getGrant().accessObject(objectRefName);
				if (!b) {
					getGrant().addAccessObject(objectRefName);
				}
				ObjectDB ref = getGrant().getMainObject(objectRefName);
				List<ObjectField> uk = ref.getFunctId();
				if (!b) {
					getGrant().delAccessObject(objectRefName);
				}

				// Limits the selectable fields to those declared on the referenced object or on
				// any object it inherits from.
				DataFile filter = context.getDataFile("Filter", "obf_object_id", false);
				filter.clearValues();
				filter.addValue(ref.getId());
				List<String> parents = ref.getInheritedObjects();
				if (!Tool.isEmpty(parents)) {
					for (String o : parents) {
						filter.addValue(ObjectDB.getObjectId(o));
					}
				}

				// Get the corresponding object fields
				for (int i = 0; i < uk.size(); i++) {
					ObjectField f = uk.get(i);
					
					// Looks for the field at the same order on the referenced object first, then
					// walks the parents in list order; the first row found wins, and fields found
					// nowhere are skipped.
					String obfId = getGrant().simpleQuery("select row_id from m_objfield where obf_object_id='" + Tool.toSQL(objectRefId) + "' and obf_field_id='" + Tool.toSQL(f.getId()) + "' and obf_order=" + f.getOrderInObject());
					int j = 0;
					while (parents != null && Tool.isEmpty(obfId) && j < parents.size()) {
						String parentId = ObjectDB.getObjectId(parents.get(j));
						obfId = getGrant().simpleQuery("select row_id from m_objfield where obf_object_id='" + Tool.toSQL(parentId) + "' and obf_field_id='" + Tool.toSQL(f.getId()) + "' and obf_order=" + f.getOrderInObject());
						j++;
					}
					if (!Tool.isEmpty(obfId)) {
						context.addDataFile("Field", "row_id", obfId);
					}
				}
			}
		} else if ("COBL-OBJ".equals(step) && easyMode) {
			// In easy mode the reference list is narrowed to the module chosen for the source
			// object.
			Activity a = getActivity("COBL-REF");
			ActivityFile af = getContext(a);
			af.setDataFile("Filter", "row_module_id", moduleId);
		}

		return null;
	}
	
	/** {@inheritDoc} */
	@Override
	public void postLock(ActivityFile context) {
		String step = context.getActivity().getStep();
		if ("COBL-LNK".equals(step)) {
			// Area becomes optional on both the link form and the field object used to create
			// rows, since addReference sets no area for default-template objects.
			ObjectDB link = getGrant().getProcessObject("Link");
			link.getField("obf_area_id").setRequired(false);

			ObjectDB fields = getGrant().getProcessObject("ObjectFieldSystem");
			fields.getField("obf_area_id").setRequired(false);
						
			// Area inputs get visibility 0 for default-template objects and 3 otherwise.
			int visible = base ? 0 : 3;
			link.getInput("obf_area_id").setVisibility(visible);
			link.getInput("obf_area_id.ofa_name").setVisibility(visible);
			link.getInput("obf_area_id.ofa_position").setVisibility(visible);
			
			// Points this step at the link row created by addReference, then drops the COBL-FLD
			// selection so that preLock computes its default fields again.
			context.setDataFile("Field", "row_id", linkId);
			
			Activity a = context.getProcessus().getActivity("COBL-FLD");
			getContext(a).removeDataFile("Field", "row_id");
		} else if ("COBL-OBJ".equals(step) && easyMode) {
			Activity a = getActivity("COBL-MDL");
			ActivityFile af = getContext(a);
			af.setDataFile("Field", "row_id", moduleId);
		} else if ("COBL-REF".equals(step) && easyMode) {
			Activity a = getActivity("COBL-SCH");
			ActivityFile af = getContext(a);
			af.setDataFile("Filter", "row_module_id", moduleId);
		} else if ("COBL-FLD".equals(step) && easyMode) {
			Activity a = getActivity("COBL-LNK");
			ActivityFile af = getContext(a);
			// Passes the area found by addReference on to the link form.
			af.setDataFile("Field", "obf_area_id", areaId);
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public void postValidate(ActivityFile context) {
		String step = context.getActivity().getStep();
		
		if (easyMode) {
			// Adds the Return Code entry when it has no value yet and overwrites it otherwise, so
			// easy mode returns EASYMODE in both cases.
			if (context.getDataValue("Return", "Code") == null) {
				context.addDataFile("Return", "Code", "EASYMODE");
			} else {
				context.setDataFile("Return", "Code", "EASYMODE");
			}
		}
		
		// Each step's validation stores what later steps read: COBL-REF fills the ids, COBL-FLD
		// fills obfMap and order, and COBL-TSL uses both.
		if ("COBL-REF".equals(step)) {
			addReference(context);
		} else if ("COBL-FLD".equals(step)) {
			addFields(context);
		} else if ("COBL-TSL".equals(step)) {
			translateFields(context);
		}
	}

	/**
	 * Reads the source object from COBL-OBJ and the target from this step, then creates the link
	 * field row.
	 */
	private void addReference(ActivityFile context) {
		ActivityFile af = getContext(getActivity("COBL-OBJ"));
		objectId = af.getDataFile("Field", "row_id", true).getValue(0);
		objectName = af.getDataFile("Field", "obo_name", true).getValue(0);
		moduleId = af.getDataFile("Field", "row_module_id", true).getValue(0);
		String template = af.getDataFile("Field", "obo_template_id.tpl_name", true).getValue(0);
		// base is true for an empty template name or for the default one.
		base = (template == null || template.length() == 0 || template.equals(Globals.getDefaultTemplateName()));

		objectRefId = context.getDataFile("Field", "row_id", true).getValue(0);
		objectRefName = context.getDataFile("Field", "obo_name", true).getValue(0);

		ObjectDB mdl = getGrant().getTmpObject("Module");
		mdl.select(moduleId);

		// The id field is shared by name: objects Order and Client give Order_Client_id with
		// database name order_client_id. It is created only when no field of that name exists.
		String name = objectName + "_" + objectRefName + "_id";
		ObjectDB field = getGrant().getTmpObject("Field");
		field.resetFilters();
		field.setFieldFilter("fld_name", name);
		List<String[]> v = field.search();
		if (v.isEmpty()) {
			field.resetValues(true, ObjectField.DEFAULT_ROW_ID);
			field.setFieldValue("fld_name", name);
			field.setFieldValue("fld_dbname", name.toLowerCase());
			field.setFieldValue("fld_type", String.valueOf(ObjectField.TYPE_ID));
			field.setFieldValue("fld_size", 11);
			field.setFieldValue("row_module_id", moduleId);
			field.setFieldValue("row_module_id.mdl_name", mdl.getFieldValue("mdl_name"));
			field.validate();
			field.create();
		} else {
			field.setValues(v.get(0));
		}
		fieldRefId = field.getRowId();
		fieldRefName = field.getFieldValue("fld_name");

		String o = getGrant().simpleQuery("select max(obf_order) from m_objfield where obf_object_id='" + Tool.toSQL(objectId) + "'");
		// Starts the link at the next hundred above the current highest order, e.g. a maximum of
		// 245 gives 300 and an object with no fields gives 100; addFields then steps by 10 from
		// here.
		order = (o.length() > 0) ? (Integer.parseInt(o) / 100 + 1) * 100 : 100;

		ObjectDB obf = getGrant().getTmpObject("ObjectFieldSystem");
		obf.resetValues(true, ObjectField.DEFAULT_ROW_ID);
		obf.setFieldValue("obf_object_id", objectId); 
		obf.setFieldValue("obf_object_id.obo_name", objectName); 
		obf.setFieldValue("obf_field_id", fieldRefId);
		obf.setFieldValue("obf_field_id.fld_name", fieldRefName);
		obf.setFieldValue("obf_order", order);
		obf.setFieldValue("obf_ref_object_id", objectRefId);
		obf.setFieldValue("obf_cascad", ObjectDB.DEL_RESTRICT);
		obf.setFieldValue("obf_card", "0,n");
		obf.setFieldValue("obf_visible", true);
		obf.setFieldValue("obf_ref_export", true);
		obf.setFieldValue("obf_copy", false);
		obf.setFieldValue("row_module_id", moduleId);
		obf.setFieldValue("row_module_id.mdl_name", mdl.getFieldValue("mdl_name"));
		if (!base) {
			// Use the first area whose name starts with the object name
			areaId = getGrant().simpleQuery("select row_id from m_objfield_area where ofa_name like '" + Tool.toSQL(objectName) + "%' order by ofa_name");
			obf.setFieldValue("obf_area_id", areaId);
		}

		obf.validate();
		obf.create();
		// Kept so postLock on COBL-LNK can open the created link row.
		linkId = obf.getRowId();
	}
	
	/**
	 * Rebuilds the source object's copies of the selected fields each time this step is validated.
	 */
	private void addFields(ActivityFile context) {
		DataFile df = context.getDataFile("Field", "row_id", true);
		if (df == null)
			return;

		String[] ids = df.getValues();
		if (Tool.isEmpty(ids))
			return;

		ObjectDB obf = getGrant().getTmpObject("ObjectFieldSystem");

		ActivityFile af = getContext(getActivity("COBL-LNK"));
		// The area is taken from the link form, where the user may have changed it.
		if (!base) {
			areaId = af.getDataFile("Field", "obf_area_id", true).getValue(0);
		}

		// Rows made by a previous run, tracked in obfMap, are deleted first, and the order is
		// rolled back by 10 for each row actually deleted.
		obf.resetFilters();
		for (String id : obfMap.values()) {
			if (obf.select(id)) {
				obf.delete();
				order -= 10;
			}
		}
		obfMap.clear();

		// Add
		for (int i = 0; i < ids.length; i++) {
			// Order rises by 10 for every selected id, even when its row later fails validation;
			// e.g. starting at 300, two fields get 310 and 320.
			order += 10;

			String[] q = getGrant().querySingleRow("select obf_field_id, obf_ref_object_id, obf_ref_field_id from m_objfield where row_id='" + Tool.toSQL(ids[i]) + "'");
			String field_id = q[0];
			String ref_obj_id = q[1];
			String ref_fld_id = q[2];

			obf.resetValues();

			ObjectDB mdl = getGrant().getTmpObject("Module");
			mdl.select(moduleId);

			obf.resetValues(true, ObjectField.DEFAULT_ROW_ID);
			obf.setFieldValue("obf_object_id", objectId); 
			obf.setFieldValue("obf_field_id", field_id);
			obf.setFieldValue("obf_order", order);
			obf.setFieldValue("obf_area_id", areaId);
			obf.setFieldValue("row_module_id", moduleId);
			obf.setFieldValue("row_module_id.mdl_name", mdl.getFieldValue("mdl_name"));
			boolean refObj = !Tool.isEmpty(ref_obj_id);
			boolean refFld = !Tool.isEmpty(ref_fld_id);
			// Keeps the source field's own reference when it has both an object and a field;
			// otherwise the copy refers to the referenced object through the link field
			// fieldRefId.
			if (refObj && refFld) {
				obf.setFieldValue("obf_ref_object_id", ref_obj_id);
				obf.setFieldValue("obf_ref_field_id", ref_fld_id);
			} else {
				obf.setFieldValue("obf_ref_object_id", objectRefId);
				obf.setFieldValue("obf_ref_field_id", fieldRefId);
			}

			List<String> err = Message.getErrors(obf.validate());
			if (Tool.isEmpty(err)) {
				obf.create();
				// Only created rows are recorded, keyed by the selected row id, which the
				// translation step uses to find them.
				obfMap.put(ids[i], obf.getRowId());
			}
		}
	}
	
	/**
	 * Saves the values typed in the COBL-TSL table, whose input names are built by the public
	 * translateFields.
	 */
	private void translateFields(ActivityFile context) {
		List<DataFile> vdf = context.getDataFiles("Data");
		ObjectDB tsl = getGrant().getTmpObject("TranslateField");
		ObjectDB tslf = getGrant().getTmpObject("TranslateObjectField");
		ObjectDB mdl = getGrant().getTmpObject("Module");
		mdl.select(moduleId);
		for (int i = 0; vdf != null && i < vdf.size(); i++) {
			DataFile df = vdf.get(i);
			if (df != null) {
				String val = df.getValue(0);
				if (!Tool.isEmpty(val)) {
					String name = df.getName();
					// ref entries only update an existing translation of the link field; none is
					// created when it is missing.
					if (name.startsWith("ref")) {
						String lang = name.substring("ref".length());
						tsl.resetFilters();
						tsl.setFieldFilter("tsl_id", fieldRefId);
						tsl.setFieldFilter("tsl_lang", lang);
						List<String[]> v = tsl.search();
						if (!v.isEmpty()) {
							tsl.setValues(v.get(0));
							tsl.setFieldValue("tsl_value", val);
							tsl.setFieldValue("row_module_id", moduleId);
							tsl.update();
						}
					} else if (name.startsWith("obf")) {
						// The language is taken as the three characters after obf, and the rest is
						// the selected row id, e.g. obfFRA42 gives language FRA and key 42.
						String lang = name.substring("obf".length(), "obfXXX".length());
						String obfId = obfMap.get(name.substring("obfXXX".length()));
						// Names whose row was not created by addFields are ignored.
						if (obfId != null) {
							tslf.resetFilters();
							tslf.setFieldFilter("tsl_id", obfId);
							tslf.setFieldFilter("tsl_lang", lang);
							List<String[]> v = tslf.search();
							if (!v.isEmpty()) {
								tslf.setValues(v.get(0));
								tslf.setFieldValue("tsl_value", val);
								tslf.setFieldValue("row_module_id", moduleId);
								tslf.update();
							} else {
								tslf.resetValues(true, ObjectField.DEFAULT_ROW_ID);
								tslf.setFieldValue("tsl_id", obfId);
								tslf.setFieldValue("tsl_lang", lang);
								tslf.setFieldValue("tsl_value", val);
								tslf.setFieldValue("row_module_id", moduleId);
								tslf.create();
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Translate fields
	 * @param p Process
	 * @param context Activity data file
	 * @param ctx Web context
	 * @param g Grant
	 * @return Generated HTML
	 * @throws Exception
	 */
	public String translateFields(Processus p, ActivityFile context, ObjectContextWeb ctx, Grant g) throws Exception {
		// Builds the COBL-TSL form. It has a header row of language labels, a row for the link
		// field unless in easy mode, and one row per selected field. Each row has one input per
		// language, prefilled from m_translate.
		Activity a = p.getActivity("COBL-TSL");
		ActivityFile af = getContext(a);

		StringBuilder html = new StringBuilder();
		html.append("<table class=\"tabe workform\">");

		String[] langCodes = g.getLangsCodes();
		String[] langValues = g.getLangsValues();

		html.append("<tr>").append(this.getTdEmpty());
		for (int i = 0; i < langValues.length; i++) {
			html.append(getTdField(langValues[i]));
		}
		html.append("</tr>");

		if (!easyMode) {
			String refName = getContext(p.getActivity("COBL-LNK")).getDataFile("Field", "obf_field_id.fld_name", true).getValue(0);
	
			html.append("<tr>");
			html.append(getTdField(refName));
			for (int i = 0; i < langCodes.length; i++) {
				String lang = langCodes[i];
				String val = g.simpleQuery("select tsl_value from m_translate where tsl_id='" + Tool.toSQL(objectRefId) + "' and tsl_lang='" + Tool.toSQL(lang) + "' and tsl_type='O'");
				String name = "ref" + lang;
				// Registering the input as dynamic data makes its value come back as a Data file
				// named ref plus the language, which the private translateFields reads.
				addDynamicData(af, name, val);
				html.append(getTdInput(name, val, 50, 100));
			}
			html.append("</tr>");
		}

		ActivityFile sel = getContext(p.getActivity("COBL-FLD"));
		// No field chosen to be shown through the link: the link's row alone
		if (sel.getDataFile("Field", "row_id", false) == null)
			return html.append("</table>").toString();
		// The three arrays are read as parallel lists, so entry j of each belongs to the same
		// selected row.
		String[] obfIds = sel.getDataFile("Field", "row_id", true).getValues();
		String[] fieldIds = sel.getDataFile("Field", "obf_field_id", true).getValues();
		String[] fieldNames = sel.getDataFile("Field", "obf_field_id.fld_name", true).getValues();
		for (int j = 0; j < obfIds.length; j++) {
			html.append("<tr>");
			html.append(getTdField(fieldNames[j]));
			for (int i = 0; i < langCodes.length; i++) {
				String lang = langCodes[i];
				String val = g.simpleQuery("select tsl_value from m_translate where tsl_id='" + Tool.toSQL(fieldIds[j]) + "' and tsl_lang='" + Tool.toSQL(lang) + "' and tsl_type='F'");
				// The name joins obf, the language code and the selected row id, matching the
				// split done when saving.
				String name = "obf" + lang + obfIds[j];
				addDynamicData(af, name, val);
				html.append(getTdInput(name, val, 50, 100));
			}
			html.append("</tr>");
		}
		html.append("</table>");
		
		return html.toString();
	}
}
