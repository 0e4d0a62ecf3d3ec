package com.lanvono.util.integration;

import com.lanvono.util.DocumentDB;
import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.JSONTool;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Import/Export object XML representation
 */
public class ObjectXML implements Serializable {
	private static final long serialVersionUID = 1L;

/* CONSTANT ================================================================================== */

	/** Insert action */
	public static final String ACTION_INSERT = "insert";

	/** Insert or update as missing action */
	public static final String ACTION_UPSERT = "upsert";

	/** Update action */
	public static final String ACTION_UPDATE = "update";

	/** Delete action */
	public static final String ACTION_DELETE = "delete";

	/** Query action */
	public static final String ACTION_QUERY = "query";

	/** List mode */
	public static final String MODE_LIST = "list";

	/** Full list mode */
	public static final String MODE_FULL = "full";

	/** Panel list mode */
	public static final String MODE_PANEL = "panel";

	/** Insert if object exists */
	public static final String IF_EXISTS = "exists";

	/** Insert if object does not exist */
	public static final String IF_NOT_EXISTS = "not exists";

/* PROPERTIES ================================================================================ */

	/** Object name */
	private String m_name = null;

	/** Action */
	private String m_action = null;

	/** Mode */
	private String m_mode = null;

	/** Data */
	private ArrayList<DataXML> m_data = null;

	/** Label */
	private String m_label = null;

	/** Overriden insert condition */
	private String m_ifexists = null;

	/** Is old object */
	private boolean m_isOld = false;

/* CONSTRUCTORS ============================================================================== */

	/**
	 * Object XML constructor1
	 */
	public ObjectXML() {
		// Every constructor ends with clearData, so m_data is never null and getData(int), addData
		// and toXML can use it directly.
		clearData();
	}

	/**
	 * Object XML constructor2
	 */
	public ObjectXML(String name, String action) {
		m_name = name;
		m_action = action;
		clearData();
	}

	/**
	 * Object XML constructor3
	 */
	public ObjectXML(String name, String action, String mode) {
		m_name = name;
		m_action = action;
		m_mode = mode;
		clearData();		
	}

	/**
	 * Object XML constructor4
	 * @param obj Source object
	 * @param action Action to put in a new object
	 * @param timestampField Timestamp fields included (fields created and updated automatically)
	 * @param inlineDocs Document inlining (create-update)
	 */
	public ObjectXML(ObjectDB obj, String action, boolean timestampField, boolean inlineDocs) {
		this(obj, action, timestampField, false, false, inlineDocs);
	}

	/**
	 * Object XML constructor extanded
	 * @param obj Source object
	 * @param action Action to put in a new object
	 * @param timestampField Timestamp fields included (fields created and updated automatically)
	 * @param patchMode Update action (patch mode)
	 * @param functKeysOnly Only functional key fields included
	 * @param inlineDocs Document inlining (create-update)
	 */
	public ObjectXML(ObjectDB obj, String action, boolean timestampField, boolean patchMode, boolean functKeysOnly, boolean inlineDocs) {
		this(obj.getName(), action);
		Grant g = obj.getGrant();
		// XML generation
		if (ACTION_INSERT.equals(action))
			patchMode = false;
		// An insert has just forced patchMode off, so every eligible field is written. One DataXML
		// holds the whole record and is added as the only row at the end.
		DataXML d = new DataXML();
		for (int j = 0; j < obj.getFields().size(); j++) {
			ObjectField f = obj.getField(j);
			// Type 24 values of the form "objName:rowId" are exported with the referenced record
			// as a nested ObjectXML.
			if (f.getType() == ObjectField.TYPE_OBJECT) {
				// In patch mode a field is kept only if it is a functional key or has changed.
				// With functKeysOnly, only functional keys are kept.
				if((!patchMode || obj.getFunctId().contains(f) || f.hasChanged()) && (!functKeysOnly || (functKeysOnly && obj.getFunctId().contains(f)))) {
					// Metadata management
					ObjectXML moXML = null; // Zero or one metadata for ext link and file
					String code = f.getValue();
					if (!Tool.isEmpty(code)) {
						// A value that does not split into exactly two parts, e.g. "A:B:C" (3
						// parts), gives no nested object, but the raw code is still added below.
						String[] meta = code.split("[:]");
						if (meta != null && meta.length == 2) {
							String objName = meta[0];
							String rowId = meta[1];
							// Read access is added only when missing and removed afterwards, so
							// the grant ends with the rights it started with.
							boolean bRead = g.accessObject(objName);
							if (!bRead)
								g.addAccessObject(objName);
							ObjectDB metaObject = g.getBatchObject(objName);
							// Filters are reset so earlier filters on the batch object cannot make
							// select(rowId) miss the row.
							metaObject.resetFilters();
							if (metaObject.select(rowId))
								moXML = new ObjectXML(metaObject, null, false, false, true, false);
							if (!bRead)
								g.delAccessObject(objName);
						}
					}
					ObjectXML moXMLold = null; // Zero or one metadata for ext link and file
					String oldCode = f.getOldValue();
					// The previous reference is exported only for non-insert actions, and only
					// when the field changed and had a value.
					if (!ACTION_INSERT.equals(action) && f.hasChanged() && !Tool.isEmpty(oldCode)) {
						String[] meta = oldCode.split("[:]");
						if (meta != null && meta.length == 2) {
							String objName = meta[0];
							String rowId = meta[1];
							boolean bRead = g.accessObject(objName);
							if (!bRead)
								g.addAccessObject(objName);
							ObjectDB metaObject = g.getBatchObject(objName);
							metaObject.resetFilters();
							if (metaObject.select(rowId))
								moXMLold = new ObjectXML(metaObject, null, false, false, true, false);
							if (!bRead)
								g.delAccessObject(objName);
						}
					}
					// The raw code is passed even when no nested object could be built.
					d.add(f.getInput(), code, moXML, f.isFunctId(), moXMLold);
				}
			} else if (f.getType() != ObjectField.TYPE_ID && f.getType() != ObjectField.TYPE_PASSWORD) { // Normal field
				// Timestamp fields are skipped unless requested. In patch mode, document fields
				// are kept along with keys and changed fields.
				if((timestampField || !Tool.isTimestampField(f.getName())) && (!patchMode || obj.getFunctId().contains(f) || f.hasChanged() || f.isDocument()) && (!functKeysOnly || (functKeysOnly && obj.getFunctId().contains(f)))) {
					// Inserts never carry old values. Empty old values are normalised to null.
					String oldvalue = (ACTION_INSERT.equals(action) ? null : f.getOldValue());
					oldvalue = (Tool.isEmpty(oldvalue) ? null : oldvalue);
					String newvalue = f.getValue();
					if ((f.getType() == ObjectField.TYPE_FLOAT || f.getType() == ObjectField.TYPE_BIGDECIMAL) && newvalue != null && g != null)
						newvalue = Tool.toServiceFloat(newvalue, g.getLang());
					String doc = null;
					if (!Tool.isEmpty(newvalue) && f.isDocument()) {
						// Inlined content is preferred. When inlining is off or gives null, the
						// file path from the object is used.
						if(inlineDocs) {
							DocumentDB ddb = f.getDocument();
							if(ddb!=null)
								doc = ddb.inline();
						}
						if(doc==null) {
							doc = obj.getFilePath(newvalue);
						}
					}
					d.add(f.getInput(), newvalue, f.isFunctId(), oldvalue, f.getType(), doc, null);
				}
			}
		}
		addData(d);
	}

/* GETTERS & SETTERS ========================================================================= */

	/**
	 * Set the object name
	 * @param name Object name
	 */
	public void setName(String name) {
		m_name = name;
	}

	/**
	 * Set the action
	 * @param action Action
	 */
	public void setAction(String action) {
		m_action = action;
	}

	/**
	 * Set the mode
	 * @param mode Mode
	 */
	public void setMode(String mode) {
		m_mode = mode;
	}

	/**
	 * Set the overriden condition to insert an object
	 * @param ifexists Condition (use IF_EXISTS or IF_NOT_EXISTS constants)
	 */
	public void setIfExists(String ifexists) {
		m_ifexists = ifexists;
	}

	/**
	 * Set this object XML as an old object
	 * @param old Old object if true
	 */
	public void setOld(boolean old) {
		m_isOld = old;
	}

	/**
	 * Get the object name
	 * @return Object name
	 */
	public String getName() {
		return m_name;
	}

	/**
	 * Get the object action
	 * @return Object action
	 */
	public String getAction() {
		return m_action;
	}

	/**
	 * Get the overriden condition to insert an object
	 * @return Condition (IF_EXISTS or IF_NOT_EXISTS))
	 */
	public String getIfExists() {
		return m_ifexists;
	}

	/**
	 * Check if this object XML is an old object
	 * @return True if old object
	 */
	public boolean isOld() {
		return m_isOld;
	}

	/**
	 * Get the object mode
	 * @return Object mode
	 */
	public String getMode() {
		return m_mode;
	}

	/**
	 * Get the object data
	 * @return Object data
	 */
	public List<DataXML> getData() {
		return m_data;
	}

	/**
	 * Get one object data
	 * @param i Data index
	 * @return Object data
	 */
	public DataXML getData(int i) {
		// Indexes at or above size return null instead of throwing; negative indexes still throw.
		// The SAX import relies on a null result when no row exists yet.
		return (i < m_data.size() ? m_data.get(i) : null);
	}

	/**
	 * Set the label
	 * @param label Label
	 */
	public void setLabel(String label) {
		m_label = label;
	}

	/**
	 * Get the label, or one built from action and name
	 * @return Label
	 */
 	public String getLabel() {
		// An explicit label comes first, then "action name" (e.g. "update MyObject"), then the
		// name alone when there is no action.
		return m_label == null ? m_action == null ? m_name : m_action + " " + m_name : m_label;
	}

	/**
	 * Clear the data list
	 */
	public void clearData() {
		m_data = new ArrayList<>();
	}

	/**
	 * Add some data to the object
	 * @param data Object data
	 */
	public void addData(DataXML data) {
		// The parent link is set before the row is stored, so every row in m_data knows its owner.
		data.setParent(this);
		m_data.add(data);
	}

	/**
	 * Add some data to the object
	 * @param tags Field names
	 * @param values Field values
	 */
	public void addData(String[] tags, String[] values) {
		// Null or empty arrays, or arrays of different lengths, add nothing. tags[i] is paired
		// with values[i].
		if (Tool.isEmpty(tags) || Tool.isEmpty(values) || tags.length != values.length)
			return;
		DataXML data = new DataXML();
		for (int i = 0; i < tags.length; i++)
			data.add(tags[i], values[i]);
		addData(data);
	}

	/**
	 * Add some data list to the object
	 * @param datas List of data
	 */
	public void addDataList(List<DataXML> datas) {
		for (int i = 0; i < datas.size(); i++)
			addData(datas.get(i));
	}

	/**
	 * Add some data to the object
	 * @param tags Field names
	 * @param values Field values
	 */
	public void addData(List<String> tags, List<Object> values) {
		// Same rule as the array form: mismatched sizes add nothing.
		if (Tool.isEmpty(tags) || Tool.isEmpty(values) || tags.size() != values.size())
			return;
		DataXML data = new DataXML();
		for (int i = 0; i < tags.size(); i++)
			data.add(tags.get(i), values.get(i));
		addData(data);
	}

	/**
	 * Add some data to the object
	 * @param data Map of key/value pairs
	 */
	public void addData(Map<String, Object> data) {
		if (Tool.isEmpty(data))
			return;
		DataXML d = new DataXML();
		for (String k : data.keySet())
			d.add(k, data.get(k));
		addData(d);
	}

	/**
	 * To string
	 */
	@Override
	public String toString() {
		return toXML().toString();

	}

	/**
	 * To string buffer
	 * @return String builder
	 */
	public StringBuilder toXML() {
		return toXML("\t", "");
	}
	/**
	 * To string buffer
	 * @param tab Tabulation
	 * @param spacer Spacer
	 * @return String builder
	 */
	public StringBuilder toXML(String tab, String spacer) {
		StringBuilder xml = new StringBuilder();
		// Old objects use the oldobject wrapper, so the import parser attaches them as the
		// previous reference rather than as a new object.
		xml.append(spacer).append(m_isOld ? "<oldobject>" : "<object>").append(Globals.LINE_SEPARATOR);
		xml.append(spacer).append(tab).append("<name>").append(m_name).append("</name>").append(Globals.LINE_SEPARATOR);
		if (!Tool.isEmpty(m_action)) {
			// The if attribute is written only when an insert condition was set.
			if (Tool.isEmpty(m_ifexists))
				xml.append(spacer).append(tab).append("<action>").append(m_action).append("</action>").append(Globals.LINE_SEPARATOR);
			else
				xml.append(spacer).append(tab).append("<action if=\"" + m_ifexists + "\">").append(m_action).append("</action>").append(Globals.LINE_SEPARATOR);
		}
		if (!Tool.isEmpty(m_mode))
			xml.append(spacer).append(tab).append("<mode>").append(m_mode).append("</mode>").append(Globals.LINE_SEPARATOR);
		for (int i = 0; i < m_data.size(); i++) {
			DataXML data = m_data.get(i);
			// Each data row is indented one tab further than the object's own tags.
			xml.append(data.toXML(tab, spacer + tab));
		}
		xml.append(spacer).append(m_isOld ? "</oldobject>" : "</object>").append(Globals.LINE_SEPARATOR);
		return xml;
	}

	/**
	 * To JSON string buffer
	 * @return String builder
	 */
	public StringBuilder toJSON() {
		// Every entry after name is prefixed with a comma, so optional entries can be left out
		// without leaving a trailing comma.
		StringBuilder json = new StringBuilder("{\n");
		json.append("\t"+JSONTool.jsonStringDeclaration("name", m_name));
		if(!Tool.isEmpty(m_action)) {
			json.append(","+JSONTool.jsonStringDeclaration("action", m_action));
			if (m_ifexists!=null && m_ifexists.length()>0)
				json.append(","+JSONTool.jsonStringDeclaration("if", m_ifexists));
		}
		if(!Tool.isEmpty(m_mode))
			json.append(","+JSONTool.jsonStringDeclaration("mode", m_mode));
		if(!m_data.isEmpty()) {
			StringBuilder tmp = new StringBuilder();
			for (int i = 0; i < m_data.size(); i++) {
				if(i>0)
					tmp.append(",\n");
				DataXML data = m_data.get(i);
				tmp.append("\t\t"+data.toJSON());
			}
			// Data is emitted only when there is at least one row. Rows are separated by a comma
			// and a newline.
			json.append(","+JSONTool.jsonDeclaration("data", "[\n"+tmp+"\n\t]"));
		}
		json.append("\n}");
		return json;
	}

	/**
	 * Bind files to this object and return ids for further file attachement
	 * @param root Root directory
	 * @param files Hash map of document id and file.
	 * @return Hash map of document id and file
	 */
	public Map<String, String> attachTo(String root, Map<String, String> files) {
		// The file map is passed through every row, and each row's result is passed on to the
		// next.
		for (int i = 0; i < m_data.size(); i++) {
			DataXML data = m_data.get(i);
			files = data.attachTo(root, files);
		}
		return files;
	}

	/**
	 * Return XML insert action to cancel an update/delete or delete to cancel a insert
	 * @param obj Object
	 * @param action Action to undo
	 * @return Undo ObjectXML
	 */
	public ObjectXML undoXML(ObjectDB obj, String action) {
		ObjectXML undo = null;
		// An insert is undone by a delete built in patch mode, which keeps keys plus changed or
		// document fields. A delete is undone by a full insert.
		if (ACTION_INSERT.equals(action))
			undo = new ObjectXML(obj, ACTION_DELETE, false, true, false, false);
		else if (ACTION_DELETE.equals(action))
			undo = new ObjectXML(obj, ACTION_INSERT, false, false, false, false);
		else if (ACTION_UPDATE.equals(action) || ACTION_UPSERT.equals(action)) {
			// Values are swapped for an undo: the current value becomes the old value, and the
			// previous value becomes the value to write back.
			undo = new ObjectXML(obj.getName(), action);
			DataXML d = new DataXML();
			undo.addData(d);
			for (int j = 0; j < obj.getFields().size(); j++) {
				ObjectField f = obj.getField(j);
				if (f.getType() == ObjectField.TYPE_ID || f.getType() == ObjectField.TYPE_PASSWORD || Tool.isTimestampField(f.getName()))
					continue;
				// For an update, only keys, changed fields and document fields are restored. An
				// upsert restores every field.
				if (ACTION_UPDATE.equals(action) && !obj.getFunctId().contains(f) && !f.hasChanged() && !f.isDocument())
					continue;
				String oldvalue = f.getValue();
				oldvalue = (oldvalue != null && oldvalue.length() == 0 ? null : oldvalue);
				String newvalue = f.getOldValue();
				// A null previous value is written back as an empty string.
				if (newvalue == null)
					newvalue = "";
				if (f.getType() == ObjectField.TYPE_FLOAT || f.getType() == ObjectField.TYPE_BIGDECIMAL)
					newvalue = newvalue.replaceAll("[ ]", "").replaceAll(",", ".");
				String doc = null;
				if (newvalue.length() > 0 && f.isDocument()) {
					doc = obj.getFilePath(newvalue);
				}
				d.add(f.getInput(), newvalue, f.isFunctId(), oldvalue, f.getType(), doc, null);
			}
		}
		// Document field
		List<ObjectField> docs = obj.getDocFields();
		// This runs for every action, including unrecognised ones where undo stays null: current
		// and replaced documents are copied to the recycle bin.
		for (int i = 0; docs != null && i < docs.size(); i++) {
			ObjectField f = docs.get(i);
			if (!Tool.isEmpty(f.getValue())) {
				DocumentDB doc = DocumentDB.getDocument(f.getValue(), obj.getGrant());
				DocumentDB.copyToRecycleBin(doc);
			}
			// The old document is copied only when it differs from the current one, so one
			// document is not copied twice.
			if (!Tool.isEmpty(f.getOldValue()) && !f.getOldValue().equals(f.getValue())) {
				DocumentDB doc = DocumentDB.getDocument(f.getOldValue(), obj.getGrant());
				DocumentDB.copyToRecycleBin(doc);
			}
		}
		return undo;
	}

	/**
	 * Return a loaded object filled with this ObjectXML
	 * @param g Grant
	 * @return Loaded object
	 */
	public ObjectDB loadObject(Grant g) {
		// Read access is granted only while the object is loaded, as in the constructor.
		boolean bRead = g.accessObject(m_name);
		if (!bRead)
			g.addAccessObject(m_name);
		ObjectDB obj = g.getTmpObject(m_name);
		// Each row is populated onto the same object, and getValues() is stored per row.
		obj.resetValues();
		ArrayList<String[]> list = new ArrayList<>();
		for (int i = 0; i < m_data.size(); i++) {
			m_data.get(i).populateObject(obj);
			list.add(obj.getValues());
		}
		obj.setCurrentList(list);
		// The first row becomes the current values. With no data the list is empty and the values
		// stay reset.
		if (!list.isEmpty())
			obj.setValues(list.get(0));
		if (!bRead)
			g.delAccessObject(m_name);
		return obj;
	}
}
