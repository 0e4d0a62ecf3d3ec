/*
 * Configures the object-field link records: hides or shows the reference options (cardinality,
 * cascade, visibility, copy, order) and fills or blanks their values by two rules, "link" (a
 * referenced object but no referenced field) and "meta" (a field of object type). linkFields
 * applies these rules to the form, postSearch applies them to result rows, and postValidate
 * requires a cascade value on links. After create, and after an update that changes the field, the
 * Field record's physical column is added to the object's table and to the tables of objects
 * extending it. getStyle flags functional-key rows, caching one definition in tmpObject until
 * initList discards it.
 */
package com.lanvono.objects.System;

import com.lanvono.util.AppLog;
import com.lanvono.util.Grant;
import com.lanvono.util.Message;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.Tool;
import com.lanvono.util.engine.CoreCache;

import java.util.ArrayList;
import java.util.List;

public class ObjectFieldSystem extends ConfigurationObject {
    private static final long serialVersionUID = 1L;
	/**
	 * Action codes for alterDBColumn: ADD adds the column, CHANGE alters or renames an existing
	 * one.
	 */
	public static final int ADD = 0;
	public static final int CHANGE = 1;

	@Override
	public void postLoad() {
		super.postLoad();
		// In panels the owning object's name is shown on the form only.
		if(isPanelInstance())
			getInput("obf_object_id.obo_name").setVisibility(ObjectField.VIS_FORM);

		ObjectField f;
		// These reference options are hidden up front; linkFields shows them again on init when
		// the record calls for them.
		f = getField("obf_visible", false);
		if(f != null) { f.setVisibility(ObjectField.VIS_HIDDEN); f.setRequired(false); }
		f = getField("obf_ref_export", false);
		if(f != null) { f.setVisibility(ObjectField.VIS_HIDDEN); f.setRequired(false); }
		f = getField("obf_cascad", false);
		if(f != null) { f.setVisibility(ObjectField.VIS_HIDDEN); f.setSearch(ObjectField.SEARCH_NONE); }
		f = getField("obf_card", false);
		if(f != null) { f.setVisibility(ObjectField.VIS_HIDDEN); f.setSearch(ObjectField.SEARCH_NONE); }
		f = getField("obf_visible", false);
		if(f != null) { f.setVisibility(ObjectField.VIS_HIDDEN); f.setSearch(ObjectField.SEARCH_NONE); }
		f = getField("obf_copy", false);
		if(f != null) { f.setVisibility(ObjectField.VIS_HIDDEN); f.setSearch(ObjectField.SEARCH_NONE); }

		// Batch instances drop the joined Field attributes so only the link's own columns remain.
		if(isBatchInstance()) {
			removeField("obf_field_id.fld_updatable");
			removeField("obf_field_id.fld_required");
			removeField("obf_field_id.fld_fonctid");
			removeField("obf_field_id.fld_visible");
			removeField("obf_field_id.fld_research");
			removeField("obf_field_id.fld_researchreq");
			removeField("obf_field_id.fld_more");
			removeField("obf_field_id.fld_listmore");
		}
	}

	/**
	 * Sets visibility, value and required flag for the five reference options; for example a link
	 * shows all five and requires the first four, a meta field that is not a link shows all but
	 * obf_card with none required, and otherwise all five are hidden and cleared.
	 */
	private void linkFields() {
		boolean link = getField("obf_ref_field_id").isEmpty() && !getField("obf_ref_object_id").isEmpty();
		ObjectField type = getField("fld_type", false);
		boolean meta = (type == null || type.isEmpty()) ? false : Integer.parseInt(getFieldValue("fld_type")) == ObjectField.TYPE_OBJECT;

		String[] fields = { "obf_card", "obf_cascad", "obf_visible", "obf_copy", "obf_ref_order" };
		for(int i=0; i<fields.length; i++) {
			ObjectField f = getField(fields[i], false);
			if(f != null) {
				// Index 0 is obf_card, which only a link shows; the other options also show for
				// meta fields.
				boolean b = (link || (meta && i>0));
				f.setVisibility(b ? 2 : 0);
				// Visible empty options take their default, visible filled ones keep their value,
				// and hidden ones are blanked.
				f.setValue(b ? f.isEmpty() ? f.getDefault() : f.getValue(): "");
				// Indexes 0 to 3 are required on links; obf_ref_order (index 4) never is.
				f.setRequired(link && i<4);
			}
		}
	}

	@Override
	public void initCreate() {
		super.initCreate();
		// Each init calls linkFields after the parent init so the flags reflect the loaded values.
		linkFields();
	}

	@Override
	public void initUpdate() {
		super.initUpdate();
		linkFields();
	}

	@Override
	public void initCopy() {
		super.initCopy();
		linkFields();
	}

	@Override
	public String getStyle(ObjectField f,String[] row) {
		Grant g = getGrant();
		ObjectDB parent = getParentObject();
		// Only on panels under ObjectInternal, and only for rows with no referenced field.
		if(isPanelInstance() && parent != null && "ObjectInternal".equals(parent.getName()) && Tool.isEmpty(row[getFieldIndex("obf_ref_field_id")])) {
			String obj = row[getFieldIndex("obf_object_id.obo_name")];
			String field = row[getFieldIndex("obf_field_id.fld_name")];
			// Access to the target object is widened for the lookup and the previous flags kept in
			// b.
			boolean[] b = g.changeAccess(obj, true, true, true, true);
			try {
				try {
					// The definition is loaded on the first row and reused for later rows until
					// initList resets it.
					if(tmpObject == null)
						tmpObject = (ObjectDB) CoreCache.getInstance().getObjectDefinition(obj, g.getLang(), true, false);
					for(ObjectField k : tmpObject.getFunctId()) {
						if(k.getName().equals(field))
							return "+workkey";
					}
				} catch(Exception e) {
					// If the definition cannot be read, the row's own functional-key flag ("1")
					// decides instead.
					if("1".equals(row[getInputIndex("obf_field_id.fld_fonctid")]))
						return "+workkey";
				}
			} finally {
				// The saved access flags are restored even when the lookup returns early or fails.
				g.changeAccess(obj, b);
			}
		}

		return super.getStyle(f, row);
	}

	@Override
	public List<String[]> postSearch(List<String[]> rows) {
		if(rows != null) {
			int refField = getFieldIndex("obf_ref_field_id");
			int refObject = getFieldIndex("obf_ref_object_id");
			int cascad = getFieldIndex("obf_cascad");
			int card = getFieldIndex("obf_card");
			int visible = getFieldIndex("obf_visible");
			int copy = getFieldIndex("obf_copy");
			int order = getFieldIndex("obf_ref_order", false);
			int type = getFieldIndex("fld_type", false);
			for(int i=0; i<rows.size(); i++) {
				String[] val = rows.get(i);
				// Same link and meta rules as linkFields, applied to raw rows so list values match
				// what the form would show.
				boolean link = val[refField].length() == 0 && val[refObject].length() > 0;
				boolean meta = type < 0 ? false : Integer.parseInt(val[type]) == ObjectField.TYPE_OBJECT;
				if(!link) val[card] = "";
				// obf_ref_order is optional in the row layout, hence the index check.
				if(!link && !meta) {
					val[copy] = "";
					val[visible] = "";
					val[cascad] = "";
					if(order >= 0) val[order] = "";
				}
			}
		}
		return rows;
	}

	@Override
	public List<String> preValidate() {
		// Runs the rules before the parent checks so hidden options are blank and defaults are
		// filled when validated.
		linkFields();
		return super.preValidate();
	}

	@Override
	public List<String> postValidate() {
		List<String> v = new ArrayList<>();

		ObjectField ref_object = getField("obf_ref_object_id");
		ObjectField ref_field = getField("obf_ref_field_id");
		ObjectField cascad = getField("obf_cascad");
		boolean link = ref_object.getValue().length() > 0 && ref_field.getValue().length() == 0;

		// A link with an empty cascade yields ERR_OBF_CASCAD.
		if(link && cascad.getValue().length() == 0) {
			v.add("ERR_OBF_CASCAD");
		}

		return Message.concat(v, super.postValidate());
	}

	@Override
	public String postCreate() {
		ObjectFieldSystem.postCreate(this);
		return super.postCreate();
	}

	@Override
	public String postUpdate() {
		ObjectFieldSystem.postUpdate(this);
		return super.postUpdate();
	}

	/**
	 * Specialized partial clear cache
	 * @param deleted deleted record flag
	 * @return error message or null
	 */
	@Override
	protected String partialClearCache(boolean deleted) {
		// Clear cache of object definition
		String name = getFieldValue("obo_name");
		AppLog.info(getClass(), "partialClearCache", "Partial clear cache for object " + name, null);
		// The definition of the owning object is dropped from cache, then that of the referenced
		// object if any.
		getGrant().clearCache(name, null);
		// Clear cache of referencing object definition if applicable
		String ref = getFieldValue("obf_ref_object_id.obo_name");
		if(!Tool.isEmpty(ref)) {
			AppLog.info(getClass(), "partialClearCache", "Partial clear cache for object " + ref, null);
			getGrant().clearCache(ref, null);
		}
		return null;
	}

	/**
	 * Adds the column of the linked field to the object tables
	 * @param o Configuration object
	 */
	public static void postCreate(ConfigurationObject o) {
		ObjectField ref_field = o.getField("obf_ref_field_id");
		// Only records without a referenced field carry a column of their own.
		if(ref_field.getValue().length() == 0) {
			ObjectField field = o.getField("obf_field_id");
			ObjectDB f = o.getGrant().getTmpObject("Field");
			f.resetFilters();
			if(f.select(field.getValue())) {
				String name = f.getFieldValue("fld_dbname");
				int type = f.getField("fld_type").getInt(ObjectField.TYPE_STRING);
				int size = f.getField("fld_size").getInt(0);
				int prec = 0;
				try {
					// A missing or unreadable precision leaves 0.
					prec = f.getField("fld_precision").getInt(0);
				} catch(Exception e) { }
				String requ = f.getFieldValue("fld_required");
				// The column is always added (oldname null); the required flag is "1" in
				// fld_required.
				alterDBColumn(o.getGrant(), ADD, o.getFieldValue("obo_name"), null, name, type, size, prec, "1".equals(requ));
			}
		}
	}

	/**
	 * Adds the column of the linked field to the object tables when the field has changed
	 * @param o Configuration object
	 */
	public static void postUpdate(ConfigurationObject o) {
		ObjectField ref_field = o.getField("obf_ref_field_id");
		if(ref_field.getValue().length() == 0) {
			ObjectField field = o.getField("obf_field_id");
			// Only a change of the linked Field triggers a new column.
			if(field.hasChanged()) {
				ObjectDB f = o.getGrant().getTmpObject("Field");
				f.resetFilters();
				f.select(field.getValue());
				String name = f.getFieldValue("fld_dbname");
				int type = f.getField("fld_type").getInt(ObjectField.TYPE_STRING);
				int size = f.getField("fld_size").getInt(0);
				int prec = 0;
				try {
					prec = f.getField("fld_precision").getInt(0);
				} catch(Exception e) { }
				String requ = f.getFieldValue("fld_required");
				alterDBColumn(o.getGrant(), ADD, o.getFieldValue("obo_name"), null, name, type, size, prec, "1".equals(requ));
			}
		}
	}

	public static void alterDBColumn(Grant g, int action, String object, String oldname, String newname, int type, int size, int prec, boolean required) {
		// Without a column name nothing is altered.
		if(Tool.isEmpty(newname)) return;

		String fatherTable = g.simpleQuery("select obj_dbtable from m_object where obj_name='"+object+"'");
		// Objects whose table is "select" or starts with "service" have no physical table to
		// alter.
		if("select".equals(fatherTable) || fatherTable.startsWith("service")) return;

		// Collects the distinct tables of objects extending this one whose table differs from the
		// parent's; for example table T with children T1 and T2 gives T, T1, T2.
		List<String[]> childTables = g.query("select distinct b.obj_dbtable from m_object a, m_object b where a.row_id = b.obj_extend_id and a.obj_name = '"+object+"' and b.obj_dbtable != '"+fatherTable+"'");
		List<String> tables = new ArrayList<>();
		tables.add(fatherTable);
		for(int i=0; childTables != null && i<childTables.size(); i++)
			tables.add(childTables.get(i)[0]);

		for(int i=0; i<tables.size(); i++) {
			// Each entry may carry a datasource prefix, parsed apart from the table name.
			String datasource = ObjectDB.parseDataSourceName(tables.get(i));
			String table = ObjectDB.parseTableName(tables.get(i));

			// A CHANGE from a technical field to another name becomes an ADD; once switched it
			// stays ADD for the remaining tables.
			if((action == CHANGE) && (oldname != null) && Tool.isTechnicalField(oldname) && !oldname.equals(newname)) action = ADD;

			if(action == ADD)
				g.addColumn(datasource, table, newname, type, size, prec);
			else if(action == CHANGE)
				g.changeColumn(datasource, table, oldname, newname, type, size, prec);
		}
	}

	/**
	 * Definition cached by getStyle across rows of one list.
	 */
	private ObjectDB tmpObject = null;

	@Override
	public void initList(ObjectDB parent) {
		// A new list destroys the cached definition so the next getStyle reloads it.
		if(tmpObject != null) {
			tmpObject.destroy();
			tmpObject = null;
		}
		super.initList(parent);
	}

	@Override
	public String getUserKeyLabel(String[] row) {
		if(isTreeviewInstance()) {
			// Tree labels read "order - field name", e.g. "10 - code".
			return getFieldValue("obf_order", row)+" - "+getFieldValue("obf_field_id.fld_name", row);
		} else {
			return super.getUserKeyLabel(row);
		}
	}
}
