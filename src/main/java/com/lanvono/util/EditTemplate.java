/*
 * Handles AJAX edits to the form template and metadata of one object or view, and builds the JSON
 * the editor shows next. service maps an action name to one or more update methods. Those methods
 * read and write metadata rows through the grant's temporary ObjectDB instances and hold the
 * grant's monitor while they do. For every action other than undo and redo, a fresh UndoRedo is
 * installed on the grant first, and afterwards it is kept as one history step in m_ur, with
 * m_undoIndex as the cursor. response then rebuilds the object layout, or the view metadata, and
 * adds the undo and redo labels. icons is a separate static builder for the icon catalogue.
 */
package com.lanvono.util;

import com.lanvono.util.engine.CoreCache;
import com.lanvono.util.integration.DataXML;
import com.lanvono.util.integration.ObjectXML;
import com.lanvono.util.tools.HTTPTool;
import com.lanvono.util.tools.JSONTool;
import com.lanvono.util.tools.Parameters;
import com.lanvono.util.tools.SystemTool;
import com.lanvono.util.tools.XMLTool;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class implements functionalities to update template and view metadata via AJAX.
 */
public class EditTemplate implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Session grant: all queries and updates, the undo parameters and the monitor that every
	 * writer synchronizes on go through it.
	 */
	private Grant m_grant;
	/**
	 * Internal name of the edited object or view. It also prefixes area names as
	 * "<object>-<position>" and function names as "<object>-<action>".
	 */
	private String m_object;
	/**
	 * Picks the response shape: "ObjectInternal" gives data and metadata, "View" gives view
	 * metadata only, and any other value leaves both as JSON null.
	 */
	private String m_entity;
	private ObjectDB m_ajaxObject;

	/**
	 * Undo flag the user had when this editor was built. stopUndoRedo writes it back after every
	 * service call.
	 */
	private boolean m_useUndoRedo = false;
	/**
	 * UndoRedo the grant held at construction. stopUndoRedo compares it by identity to tell
	 * whether startUndoRedo's instance was still in place.
	 */
	private UndoRedo m_undoRedoUser = null;
	/**
	 * Undo history. Entries before m_undoIndex can be undone, and entries from m_undoIndex on can
	 * be redone.
	 */
	private List<UndoRedo> m_ur = new ArrayList<>();
	private int m_undoIndex = 0;

	/**
	 * Text changed by this request, set by saveText or by undoRedoCache for a ListOfValue step.
	 * When the code is non-null, response adds a "text" member.
	 */
	private String m_textCode = null;
	private String m_textValue = null;

	/**
	 * Template editor constructor
	 * @param grant Grant
	 * @param object Object internal name
	 */
	public EditTemplate(Grant grant, String object, String entity) {
		m_grant = grant;
		m_object = object;
		m_entity = entity;
		// Both values are captured once here, because startUndoRedo overwrites them on the grant
		// for the length of each action.
		m_useUndoRedo = grant.getFlagParameter("USE_UNDO_REDO");
		m_undoRedoUser = (UndoRedo) grant.getObjectParameter("_UNDO_REDO_");
	}

	/**
	 * Returns the JSON from response for every action. An unknown action records nothing and still
	 * returns the current state. The undo and redo branches return from inside try, so the finally
	 * block still runs for them. Most edit actions then call updateTemplate or updateTemplateView,
	 * so that UI markup posted with the same request is saved as part of the same undo step.
	 */
	public String service(String action, Parameters params) {
		// Cleared first so that a "text" payload appears only when this call changed a text.
		m_textValue = null;
		m_textCode = null;

		// Keeps the caller's easy-mode cache flag, forces it on while the action runs and restores
		// it in finally.
		boolean easy = m_grant.isEasyModeClearCache();
		m_grant.setEasyModeClearCache(true);
		try {
			if ("undo".equals(action)) {
				// Undo/redo
				undo();
				// The return value is computed before finally runs. stopUndoRedo then finds the
				// user's own UndoRedo still installed, so an undo or redo never becomes a history
				// entry.
				return response();
			} else if ("redo".equals(action)) {
				// Undo/redo
				redo();
				return response();
			}

			// Backup current data
			startUndoRedo();

			// moduleId is stamped as row_module_id on the rows the update methods create or
			// change.
			String moduleId = params.getParameter("moduleId");

			if ("templateObjectInternal".equals(action)) {
				// Update template
				String base = params.getParameter("base");
				// A non-empty base copies a whole base template. Otherwise only the posted
				// uiTemplate and uiArea markup are applied.
				if (!Tool.isEmpty(base)) {
					// Create from base template
					createTemplate(base, moduleId);
				} else {
					// UI definition and areas
					updateTemplate(params, moduleId);
				}
			} else if ("area".equals(action)) {
				// Field area
				int area = params.getIntParameter("area");
				String label = params.getParameter("label");
				boolean title = params.getBooleanParameter("title", true);
				String icon = params.getParameter("icon");
				// A null ui leaves the area's own markup untouched, and this call only sets
				// position, title, icon and label.
				updateFieldArea(area, label, icon, title, null, moduleId);
				updateTemplate(params, moduleId);
			} else if ("delarea".equals(action)) {
				String id = params.getParameter("id");
				deleteFieldArea(id);
				updateTemplate(params, moduleId);
			} else if ("templateView".equals(action)) {
				// Update view template
				String base = params.getParameter("base");
				// An empty base makes updateTemplateView take the posted uiTemplate instead of a
				// template row.
				updateTemplateView(base, params, moduleId);
			} else if ("viewItem".equals(action)) {
				// View items
				updateViewItem(params, moduleId);
				updateTemplateView(null, params, moduleId);
			} else if ("delViewItem".equals(action)) {
				int pos = params.getIntParameter("pos");
				deleteViewItem(pos);
				updateTemplateView(null, params, moduleId);
			} else if ("text".equals(action)) {
				// Update text
				String code = params.getParameter("code");
				String value = params.getParameter("value");
				String old = params.getParameter("old");
				// old is the code before the edit, so that a text can be renamed in place.
				saveText(code, value, old, moduleId);
				updateTemplate(params, moduleId);
			} else if ("field".equals(action)) {
				// Field definition
				updateField(params, moduleId);
				updateTemplate(params, moduleId);
			} else if ("movefield".equals(action)) {
				// Field move
				moveField(params, moduleId);
				updateTemplate(params, moduleId);
			} else if ("delfield".equals(action)) {
				// Delete field
				deleteField(params);
				updateTemplate(params, moduleId);
			} else if ("ref".equals(action)) {
				// FK Definition
				createReference(params, moduleId);
				updateTemplate(params, moduleId);
			} else if ("action".equals(action)) {
				// Action
				updateAction(params, moduleId);
				updateTemplate(params, moduleId);
			} else if ("delaction".equals(action)) {
				// Delete action
				String id = params.getParameter("id");
				deleteAction(id);
				updateTemplate(params, moduleId);
			} else if ("view".equals(action)) {
				// View link
				updateView(params, moduleId);
				updateTemplate(params, moduleId);
			} else if ("lov".equals(action)) {
				// Field list
				updateList(params, moduleId);
			}
		} finally {
			// Runs even when an action throws, so the grant never keeps the temporary UndoRedo or
			// the forced easy mode.
			stopUndoRedo();

			m_grant.setEasyModeClearCache(easy);
		}
		// Reached after finally, so the step that stopUndoRedo just appended is already in m_ur
		// and is reported as the undo label.
		return response();
	}

	/**
	 * Installs an empty UndoRedo and turns recording on. stopUndoRedo reads this same instance
	 * back and keeps it only if it holds redo objects.
	 */
	private void startUndoRedo() {
		m_grant.setFlagParameter("USE_UNDO_REDO", true);
		m_grant.setParameter("_UNDO_REDO_", new UndoRedo());
	}

	/**
	 * Runs in the finally block of service, so also after the undo and redo branches return. A
	 * step is recorded only if its UndoRedo was installed by startUndoRedo and holds at least one
	 * redo object, so an action that recorded nothing leaves the history alone. Recording first drops every entry from
	 * m_undoIndex on, so a new edit after an undo discards the redo tail. Example: 4 entries with
	 * index 2 keeps entries 0 and 1, appends the new one and sets the index to 3.
	 */
	private void stopUndoRedo() {
		UndoRedo ur = (UndoRedo) m_grant.getObjectParameter("_UNDO_REDO_");
		if (ur != m_undoRedoUser && ur.getRedo().getSize() > 0) {
			for (int i = m_ur.size() - 1; i >= m_undoIndex; i--)
				m_ur.remove(i);
			m_ur.add(ur);
			m_undoIndex = m_ur.size();
		}
		// Puts back the flag and the UndoRedo captured in the constructor, whatever the action
		// changed.
		m_grant.setFlagParameter("USE_UNDO_REDO", m_useUndoRedo);
		m_grant.setParameter("_UNDO_REDO_", m_undoRedoUser);
	}

	/**
	 * undo last AJAX action
	 */
	public void undo() {
		// The cursor is decremented first, so it points at the step being undone. That step stays
		// in m_ur for redo. Example: with 3 entries and index 3, entry 2 is undone and the index
		// becomes 2.
		if (m_undoIndex > 0) {
			m_undoIndex--;
			UndoRedo ur = m_ur.get(m_undoIndex);
			// The cache refresh uses the step's last undo object as its representative.
			ur.undoAll(m_grant);
			// Update cache (optim)
			undoRedoCache(ur.getUndo().getLastObject());
		}
	}

	/**
	 * redo last AJAX action
	 */
	public void redo() {
		// Applies the entry at the cursor and only then advances, the mirror of undo. Example:
		// with 3 entries and index 2, entry 2 is redone and the index becomes 3.
		if (m_undoIndex < m_ur.size()) {
			UndoRedo ur = m_ur.get(m_undoIndex);
			ur.redoAll(m_grant);
			// Update cache (optim)
			undoRedoCache(ur.getRedo().getObject(0));
			m_undoIndex++;
		}
	}

	/**
	 * Refreshes the cache for one object of a replayed step, reading its first data row. Text
	 * values also go to the response through m_textCode. Actions and views are reloaded by name. A
	 * TranslateLink reloads the view named by its tsl_id.viw_name. Any other object name does
	 * nothing.
	 */
	private void undoRedoCache(ObjectXML o) {
		if ("ListOfValue".equals(o.getName())) {
			DataXML d = o.getData().get(0);
			m_textCode = d.getTagValue("lov_code");
			m_textValue = d.getTagValue("lov_value");
			SystemTool.resetCacheList("TEXT");
			m_grant.getText().put(m_textCode, m_textValue);
		} else if ("Action".equals(o.getName())) {
			String name = o.getData().get(0).getTagValue("act_name");
			CoreCache.getInstance().loadActions(name);
		} else if ("View".equals(o.getName())) {
			String name = o.getData().get(0).getTagValue("viw_name");
			CoreCache.getInstance().loadViews(name);
		} else if ("TranslateLink".equals(o.getName())) {
			String name = o.getData().get(0).getTagValue("tsl_id.viw_name");
			CoreCache.getInstance().loadViews(name);
		}
	}

	// Quote doubling for SQL string literals
	private static String sqlText(String s) {
		// Doubles single quotes for use inside a quoted SQL literal, so "it's" becomes "it''s". A
		// null gives an empty string.
		return s == null ? "" : s.replace("'", "''");
	}

	// Response on JSON data with metadata
	private String response() {
		// Left null unless set below. String concatenation then writes the word null, which is a
		// valid JSON value.
		String data = null;
		String md = null;

		if ("ObjectInternal".equals(m_entity)) {
			// changeAccess returns the previous create, read, update and delete flags. They are
			// restored after the JSON is built.
			boolean[] crud = m_grant.changeAccess(m_object, true, true, true, true);
			CoreCache cc = CoreCache.getInstance();

			List<Action> grantedActions = m_grant.getObjectActions().get(m_object);
			List<View> grantedViews = m_grant.getObjectViews().get(m_object);
			boolean[][] crudLink = null;
			List<String[]> links = null;

			// Temporarily grant full access on linked objects
			links = m_grant.query(
				"select distinct o1.obj_name from m_objfield l " +
				"inner join m_object o1 on (o1.row_id = l.obf_object_id) " +
				"inner join m_object o2 on (o2.row_id = l.obf_ref_object_id) " +
				"where o2.obj_name='" + sqlText(m_object) + "' and l.obf_ref_field_id is null and l.obf_order>0"
			);
			if (links.size() > 0) {
				// crudLink stays null when there are no links. The restore loop runs over
				// links.size(), so it is never read then.
				crudLink = new boolean[links.size()][];
				for (int i = 0; i < links.size(); i++) {
					crudLink[i] = m_grant.changeAccess(links.get(i)[0], true, true, true, true);
				}
			}

			// Get views to recalculate layout
			List<String[]> views = m_grant.query(
				"select distinct v.viw_name from " +
				"m_view v, m_function f, m_object o " +
				"where v.row_id=f.fct_view_id and f.fct_object_id=o.row_id and o.obj_name='" + sqlText(m_object) + "'"
			);

			List<View> v = new ArrayList<>();
			// The increment clause both reads a view from CoreCache and advances i, so the body is
			// empty.
			for (int i = 0; i < views.size(); v.add(cc.getView(views.get(i++)[0]))) {
				// NOP
			}
			m_grant.getObjectViews().put(m_object, v);

			// Clear cache
			m_grant.clearCache(m_object, null);
			m_ajaxObject = m_grant.getAjaxObject(m_object);

			// Set when a repair below writes to the database, so the object is rebuilt once after
			// the loop rather than once per area.
			boolean fixed = false;
			for (int i = 0; i < m_ajaxObject.getFieldAreas().size(); i++) {
				FieldArea area = m_ajaxObject.getFieldAreas().get(i);

				// Only positioned areas that have a stored id are checked and repaired.
				if (area != null && area.getPosition() > 0 && !Tool.isEmpty(area.getId())) {
					// Force area name (ref frm loader)
					if (!area.getName().startsWith(m_object + "-")) {
						boolean found = false;
						List<String> p = m_ajaxObject.getInheritedObjects();
						// When extend something else
						for (int j = 0; !found && p != null && j < p.size(); found = area.getName().startsWith(p.get(j) + "-"), j++)
							;
						if (!found) {
							m_grant.update("update m_objfield_area set ofa_name='" + sqlText(m_object + "-" + area.getPosition()) + "' where row_id=" + area.getId());
							fixed = true;
						}
					}

					// Generate template if empty area
					if (Tool.isEmpty(area.getUITemplate()) && area.getNbFields() > 0) {
						String tmpl = "<div>\n";
						for (ObjectField f : area.getFields()) {
							tmpl += "  <div class=\"field\" data-field=\"" + f.getFullInput().replace(".", "__") + "\"></div>\n";
							// Fix object field area
							m_grant.update("update m_objfield set obf_area_id=" + area.getId() + " where row_id=" + f.getObjectFieldId());
						}
						tmpl += "</div>";
						m_grant.update("update m_objfield_area set ofa_ui='" + sqlText(tmpl) + "' where row_id=" + area.getId());
						fixed = true;
					}
				}
			}

			if (fixed) {
				// Clear cache
				m_grant.clearCache(m_object, null);
				m_ajaxObject = m_grant.getAjaxObject(m_object);
			}

			// Get actions to compute layout
			List<String[]> actions = m_grant.query(
				"select distinct a.act_name from " +
				"m_action a, m_function f, m_object o " +
				"where a.row_id=f.fct_action_id and f.fct_object_id=o.row_id and o.obj_name='" + sqlText(m_object) + "'"
			);

			// Starts from a copy of the granted actions. It then adds, by name, every action
			// linked through a function row that is not already in the list, and then every
			// state-model transition action without a duplicate check.
			List<Action> full = new ArrayList<>();
			for (int i = 0; grantedActions != null && i < grantedActions.size(); full.add(grantedActions.get(i++)))
				;
			for (int i = 0; i < actions.size(); i++) {
				String action = actions.get(i)[0];
				boolean found = false;
				// found is set in the update clause from a name comparison, so the loop stops at
				// the first action with the same name.
				for (int j = 0; !found && j < full.size(); found = full.get(j++).getName().equals(action))
					;
				if (!found) {
					full.add(cc.getAction(action));
				}
			}

			// Get state model to compute actions
			ObjectField status = m_ajaxObject.getStatusField();
			if (status != null) {
				List<FieldStateTransition> sm = status.getStateModel();
				if (sm != null) {
					for (int i = 0; i < sm.size(); i++) {
						FieldStateTransition fst = sm.get(i);
						Action tran = fst.getAction();
						if (tran != null) {
							full.add(tran);
						}
					}
				}
			}

			// Installed only for the build and replaced by grantedActions at the end.
			m_grant.getObjectActions().put(m_object, full);

			// Compute layout data, but not stored
			m_ajaxObject.testData();

			// Stringify values and metadata from JSON tool
			data = m_ajaxObject.toJSON(new Parameters.InlineParam(true, false, true), null, false, false, "");
			md = JSONTool.metadata(m_ajaxObject, 0, null, m_ajaxObject.getValues(), true, false, false, null);

			// Restore access rights, actions and views
			m_grant.changeAccess(m_object, crud);
			for (int i = 0; i < links.size(); i++) {
				m_grant.changeAccess(links.get(i)[0], crudLink[i]);
			}
			m_grant.getObjectViews().put(m_object, grantedViews);
			m_grant.getObjectActions().put(m_object, grantedActions);
		} else if ("View".equals(m_entity)) {
			View v = m_grant.getView(m_object);
			// For a view only metadata is sent, and data stays null.
			md = JSONTool.viewMetadataToJson(m_grant, v, null, false);
		}

		// The undo label comes from the last undo object of the entry before the cursor, the redo
		// label from the first redo object of the entry at the cursor. Example: 2 entries at index
		// 1 give an undo label from entry 0 and a redo label from entry 1.
		String undo = m_undoIndex > 0 ? m_ur.get(m_undoIndex - 1).getUndo().getLastObject().getLabel() : null;
		String redo = m_undoIndex < m_ur.size() ? m_ur.get(m_undoIndex).getRedo().getObject(0).getLabel() : null;

		// Hand-built JSON. String members are escaped with jsonString, while data and meta are
		// already JSON and are inserted as they are.
		return "{\"data\":" + data + ",\"meta\":" + md +
				(undo != null ? ",\"undo\":\"" + JSONTool.jsonString(undo) + "\"" : "") +
				(redo != null ? ",\"redo\":\"" + JSONTool.jsonString(redo) + "\"" : "") +
				(m_textCode != null ? ",\"text\":" +
				  "{\"code\":\"" + JSONTool.jsonString(m_textCode) + "\"," +
				  "\"value\":\"" + JSONTool.jsonString(m_textValue) + "\"}"
				: "") +
		"}";
	}

	/**
	 * Update/create template (imported from object internal)
	 * @param baseId Base object template
	 */
	public void createTemplate(String baseId, String moduleId) {
		// Copies the form and UI of the base template into the template named after m_object,
		// creating it if needed, and clears its image. It then points the object's obo_template_id
		// at it and ensures areas 1 to n exist. n is the digit at index 4 of the base template's
		// name. Example: a fifth character of '3' creates or updates areas 1, 2 and 3. A short
		// name or a non-digit throws, the exception is swallowed, and n stays 1. An unknown baseId
		// changes nothing.
		synchronized (m_grant) {
			ObjectDB t = m_grant.getTmpObject("Template");
			t.resetFilters();
			if (t.select(baseId)) {
				String base = t.getFieldValue("tpl_name");
				String form = t.getFieldValue("tpl_form");
				String ui = t.getFieldValue("tpl_ui");
				// The same temporary object is refiltered by name after the base values have been
				// read into local variables.
				t.setFieldFilter("tpl_name", m_object);
				List<String[]> list = t.search();
				if (list.size() > 0) {
					t.setValues(list.get(0), true);
				} else {
					// No template with this name yet, so a new row is started with the default row
					// id.
					t.resetValues(true, ObjectField.DEFAULT_ROW_ID);
				}
				t.setFieldValue("tpl_name", m_object);
				t.setFieldValue("tpl_form", form);
				t.setFieldValue("tpl_ui", ui);
				t.setFieldValue("tpl_image", "");
				t.setFieldValue("row_module_id", moduleId);
				// The row is saved only when a value actually changed.
				if (t.hasChanged(false)) {
					t.save();
				}

				ObjectDB o = m_grant.getTmpObject("ObjectInternal");
				o.resetFilters();
				if (o.select(ObjectDB.getObjectId(m_object))) {
					o.setFieldValue("obo_template_id", t.getRowId());
					if (o.hasChanged(false)) {
						o.update();
					}
				}

				int n = 1;
				try {
					n = Integer.parseInt(base.substring(4, 5));
				} catch (Exception e) {
					// NOP
				}
				for (int i = 0; i < n; i++) {
					// A null label and icon, with title true, give new areas their defaults and
					// leave label and icon of existing areas as they are.
					updateFieldArea(i + 1, null, null, true, null, moduleId);
				}
			}

		}
	}

	/**
	 * Update template UI and UI areas
	 * @param params Parameters
	 */
	public void updateTemplate(Parameters params, String moduleId) {
		// Formatted uiTemplate markup goes into the template that the object row references
		// through obj_template_id. If that id selects nothing, no template is written.
		String ui = params.getParameter("uiTemplate");
		if (!Tool.isEmpty(ui)) {
			synchronized (m_grant) {
				ObjectDB t = m_grant.getTmpObject("Template");
				t.resetFilters();
				String tplId = m_grant.simpleQuery("select obj_template_id from m_object where obj_name='" + sqlText(m_object) + "'");
				if (t.select(tplId)) {
					t.setFieldValue("tpl_ui", XMLTool.formatHTML(ui, false, 2));
					if (t.hasChanged(false)) {
						t.save();
					}
				}
			}
		}

		// Each posted uiArea parameter carries the markup of one area.
		String[] areas = params.getPrefixParameterNames("uiArea");
		if (!Tool.isEmpty(areas)) {
			for (String areaName : areas) {
				// The text after the 6 characters of "uiArea" is the position, so "uiArea2" gives
				// 2. A non-numeric suffix throws NumberFormatException.
				int pos = Integer.parseInt(areaName.substring(6));
				ui = params.getParameter(areaName);
				if (ui != null) {
					// A null title keeps the stored title. An empty markup string is still
					// written.
					updateFieldArea(pos, null, null, null, ui, moduleId);
				}
			}
		}
	}

	/**
	 * Update view templates
	 * @param baseId Base template Id
	 * @param params Parameters
	 */
	public void updateTemplateView(String baseId, Parameters params, String moduleId) {
		// Selects the view row named m_object. With baseId it copies the template's form into
		// viw_template and uses the template's UI. Otherwise it uses the posted uiTemplate. Unlike
		// area markup, the UI is stored without formatHTML. With no UI value the row is not
		// updated.
		synchronized (m_grant) {
			ObjectDB o = m_grant.getTmpObject("View");
			o.resetFilters();
			if (o.select(View.getViewId(m_object))) {
				String ui = null;
				if (!Tool.isEmpty(baseId)) {
					// Template selection
					ObjectDB t = m_grant.getTmpObject("Template");
					t.resetFilters();
					if (t.select(baseId)) {
						o.setFieldValue("viw_template", t.getFieldValue("tpl_form"));
						ui = t.getFieldValue("tpl_ui");
					}
				} else {
					// Normal
					ui = params.getParameter("uiTemplate");
				}
				if (ui != null) {
					o.setFieldValue("viw_ui", ui);
					if (o.hasChanged(false)) {
						o.update();
					}
				}
			}
		}
	}

	/**
	 * Create (or update) field area
	 * @param pos Field area position
	 * @param label Initial label (or null)
	 * @param icon Area initial icon (or null)
	 * @param title Panel title or not (or null)
	 */
	public void updateFieldArea(int pos, String label, String icon, Boolean title, String ui, String moduleId) {
		// Finds the area at this position among rows named "<object>-%". If none exists it walks
		// the extend chain, searching each parent's "<parent>-%" rows, until a row is found or no
		// parent remains. A found row is updated in place, even when it belongs to a parent.
		// Example: Child extends Parent, and with no Child area at position 2, the Parent-2 row is
		// the one changed.
		synchronized (m_grant) {
			String name = m_object + "-" + pos;

			ObjectDB fa = m_grant.getTmpObject("ObjectFieldArea");
			fa.resetFilters();

			fa.setFieldFilter("ofa_name", m_object + "-%");
			fa.setFieldFilter("ofa_position", pos);
			List<String[]> list = fa.search();

			if (list.size() == 0) {
				// Search inherited
				String o = m_object;
				// simpleQuery returns the parent's name. An empty result ends the walk.
				do {
					o = m_grant.simpleQuery(
						"select p.obj_name from m_object p, m_object c " +
						"where p.row_id=c.obj_extend_id and c.obj_name='" + sqlText(o) + "'"
					);
					if (!Tool.isEmpty(o)) {
						fa.setFieldFilter("ofa_name", o + "-%");
						list = fa.search();
					}
				} while(!Tool.isEmpty(o) && list.size() == 0);
			}

			if (list.size() > 0) {
				fa.setValues(list.get(0), true);
			} else {
				// A new row named "<object>-<position>" with empty markup. Defaults apply only
				// here: the label is the name, the icon is "star" and the title is true.
				fa.resetValues(true, ObjectField.DEFAULT_ROW_ID);
				fa.setFieldValue("ofa_name", name);
				fa.setFieldValue("ofa_ui", "");
				if (label == null) label = name;
				if (icon == null) icon = "star";
				if (title == null) title = true;
			}

			fa.setFieldValue("ofa_position", pos);
			if (title != null) {
				fa.setFieldValue("ofa_title", title);
			}
			if (icon != null) {
				fa.setFieldValue("ofa_icon", icon);
			}
			if (ui != null) {
				fa.setFieldValue("ofa_ui", XMLTool.formatHTML(ui, false, 2));
			}
			// The module is set even on an inherited row found above.
			fa.setFieldValue("row_module_id", moduleId);
			if (fa.hasChanged(false)) {
				fa.save();
			}

			// Only an existing translation for the current language is updated. When none exists,
			// the label is not stored.
			if (!Tool.isEmpty(label)) {
				ObjectDB tsl = m_grant.getTmpObject("TranslateFieldArea");
				tsl.resetFilters();
				tsl.setFieldFilter("tsl_id", fa.getRowId());
				tsl.setFieldFilter("tsl_lang", m_grant.getLang());
				list = tsl.search();
				if (list.size() > 0) {
					tsl.setValues(list.get(0), true);
					tsl.setFieldValue("tsl_value", label);
					if (tsl.hasChanged(false)) {
						tsl.save();
					}
				}
			}
		}
	}

	/**
	 * Delete field area link
	 * @param id Object field area id
	 */
	public void deleteFieldArea(String id) {
		synchronized (m_grant) {
			ObjectDB fa = m_grant.getTmpObject("ObjectFieldArea");
			fa.resetFilters();
			if (fa.select(id)) {
				fa.delete();
			}
		}
	}

	/**
	 * Update view item
	 * @param params Parameters
	 */
	public void updateViewItem(Parameters params, String moduleId) {
		synchronized (m_grant) {
			int pos = params.getIntParameter("pos");
			String type = params.getParameter("type");
			boolean title = params.getBooleanParameter("title", true);
			String code = params.getParameter("code");
			String image = params.getParameter("image");
			String url = params.getParameter("url");

			ObjectDB item = m_grant.getTmpObject("ViewItem");
			item.resetFilters();

			item.setFieldFilter("vwi_view_id.viw_name", m_object);
			item.setFieldFilter("vwi_position", pos);
			List<String[]> list = item.search();
			if (list.size() > 0) {
				item.setValues(list.get(0), true);
			} else {
				item.resetValues(true, ObjectField.DEFAULT_ROW_ID);

				item.setFieldValue("vwi_view_id", View.getViewId(m_object));
				item.setFieldValue("vwi_view_id.viw_name", m_object);
				item.setFieldValue("vwi_position", pos);
			}

			item.setFieldValue("vwi_type", type);
			item.setFieldValue("vwi_title", title);
			item.setFieldValue("row_module_id", moduleId);

			char t = type.charAt(0);

			// Referenced items default to empty
			String rchId = "", ctId = "", ptId = "", obj = "", sspec = "";

			// Code, image and URL are kept only for their own kind and emptied otherwise.
			item.setFieldValue("vwi_lov_code", t == 'C' ? code : "");
			item.setFieldValue("vwi_image", t == 'I' ? image : "");
			item.setFieldValue("vwi_url", t == 'E' ? url : "");

			// The text is saved only when both code and value are given. lov_code carries the
			// former code so that a rename updates the same text.
			if (t == 'C') { // Text
				String v = params.getParameter("lov_value");
				String old = params.getParameter("lov_code", "");
				if (!Tool.isEmpty(code) && !Tool.isEmpty(v)) {
					saveText(code, v, old, moduleId);
				}
			} else if (t == 'S') { // Search
				rchId = params.getParameter("search");
				String sname = params.getParameter("sname");
				String sobj = params.getParameter("sobj");
				if (!Tool.isEmpty(sname) && !Tool.isEmpty(sobj)) {
					// Search
					ObjectDB rch = m_grant.getTmpObject("Research");
					rch.resetFilters();
					if (Tool.isEmpty(rchId) || !rch.select(rchId)) {
						rch.setFieldFilter("rch_name", sname);
						rch.setFieldFilter("rch_object_id.obo_name", sobj);
						rch.setFieldFilter("rch_user_id.usr_login", Globals.getDesignerLogin());
						List<String[]> l = rch.search();
						if (l.size() > 0) {
							rch.setValues(l.get(0), true);
						} else {
							rch.setRowId(ObjectField.DEFAULT_ROW_ID);
							rch.setFieldValue("rch_name", sname);
							rch.setFieldValue("rch_object_id", ObjectDB.getObjectId(sobj));
							rch.setFieldValue("rch_user_id", GroupDB.getUserId(Globals.getDesignerLogin()));
							rch.setFieldValue("rch_public", "0");
							rch.setFieldValue("row_module_id", moduleId);
						}
					}
					rch.setFieldValue("rch_request", params.getParameter("sfilters", "{}"));
					rch.save();
					rchId = rch.getRowId();
					sspec = params.getParameter("sspec", "");
					// Clear
					item.setFieldOldValue("vwi_research_id", "");

				}

			} else if (t == 'X') { // Cross table
				ctId = params.getParameter("crosstab");
				obj = params.getParameter("ctobj");
				String ctname = params.getParameter("ctname");
				if (!Tool.isEmpty(ctname) && !Tool.isEmpty(obj)) {
					// Crosstab
					ObjectDB ct = m_grant.getTmpObject("Crosstab");
					ct.resetFilters();
					if (Tool.isEmpty(ctId) || !ct.select(ctId)) {
						ct.setFieldFilter("ctb_name", ctname);
						List<String[]> l = ct.search();
						if (l.size() > 0) {
							ct.setValues(l.get(0), true);
						} else {
							ct.setRowId(ObjectField.DEFAULT_ROW_ID);
							ct.setFieldValue("ctb_name", ctname);
							ct.setFieldValue("ctb_object_id", ObjectDB.getObjectId(obj));
							ct.setFieldValue("row_module_id", moduleId);
						}
					}
					ct.save();
					ctId = ct.getRowId();
					sspec = params.getParameter("ctspec", "");
					// Clear
					item.setFieldOldValue("vwi_crosstab_id", "");

					String options = "";

					// Prepare options
					boolean ztable = params.getBooleanParameter("ztable");
					// Example: ztable on, the other two off, and zgraph "bar" with no zgraph_
					// parameters give "ztable=yes&zstotal=no&zcontrol=no&zgraph=bar".
					options += "ztable=" + (ztable ? "yes" : "no");
					boolean zstotal = params.getBooleanParameter("zstotal");
					options += "&zstotal=" + (zstotal ? "yes" : "no");
					boolean zcontrol = params.getBooleanParameter("zcontrol");
					options += "&zcontrol=" + (zcontrol ? "yes" : "no");
					String zgraph = params.getParameter("zgraph", "");
					String[] zgraphs = params.getPrefixParameterNames("zgraph_");
					// Any zgraph_ parameters replace the single zgraph option, and each is written
					// under its own name.
					if (Tool.isEmpty(zgraphs)) {
						options += "&zgraph=" + HTTPTool.encode(zgraph);
					} else {
						for (int i = 0; i < zgraphs.length; i++)
							options += "&" + zgraphs[i] + "=" + HTTPTool.encode(params.getParameter(zgraphs[i], ""));
					}
					String zwidth = params.getParameter("zwidth");
					if (!Tool.isEmpty(zwidth)) {
						options += "&zwidth=" + HTTPTool.encode(zwidth);
					}
					String zheight = params.getParameter("zheight");
					if (!Tool.isEmpty(zheight)) {
						options += "&zheight=" + HTTPTool.encode(zheight);
					}
					String zcaption = params.getParameter("zcaption");
					if (!Tool.isEmpty(zcaption)) {
						options += "&zcaption=" + HTTPTool.encode(zcaption);
					}
					// A precision of 0, which is also the default, is left out of the options.
					int zpreci = params.getIntParameter("zpreci", 0);
					if (zpreci > 0) {
						options += "&zpreci=" + zpreci;
					}
					String zstcolor = params.getParameter("zstcolor");
					if (!Tool.isEmpty(zstcolor)) {
						options += "&zstcolor=" + HTTPTool.encode(zstcolor);
					}
					item.setFieldValue("vwi_url", options);
				}

			} else if (t == 'Z') { // Print template
				ptId = params.getParameter("print");
				obj = params.getParameter("ptobj");
				String ptname = params.getParameter("ptname");
				if (!Tool.isEmpty(ptname) && !Tool.isEmpty(obj)) {
					// Print template
					ObjectDB pt = m_grant.getTmpObject("PrintTemplate");
					pt.resetFilters();
					if (Tool.isEmpty(ptId) || !pt.select(ptId)) {
						pt.setFieldFilter("prt_name", ptname);
						pt.setFieldFilter("prt_lang", m_grant.getLang());
						List<String[]> l = pt.search();
						if (l.size() > 0) {
							pt.setValues(l.get(0), true);
						} else {
							pt.setRowId(ObjectField.DEFAULT_ROW_ID);
							pt.setFieldValue("prt_name", ptname);
							pt.setFieldValue("prt_lang", m_grant.getLang());
							pt.setFieldValue("prt_object_id", ObjectDB.getObjectId(obj));
							pt.setFieldValue("row_module_id", moduleId);
						}
					}
					pt.save();
					ptId = pt.getRowId();
					// Clear
					item.setFieldOldValue("vwi_printtmpl_id", "");
				}
			}

			// Refer or clear
			item.setFieldValue("vwi_research_id", rchId);
			item.setFieldValue("vwi_crosstab_id", ctId);
			item.setFieldValue("vwi_printtmpl_id", ptId);
			item.setFieldValue("vwi_show", obj);
			item.setFieldValue("vwi_search_spec", sspec);

			if (item.hasChanged(false)) {
				item.save();
			}
		}
	}

	/**
	 * Delete view item
	 * @param pos Item position
	 */
	public void deleteViewItem(int pos) {
		synchronized (m_grant) {
			ObjectDB item = m_grant.getTmpObject("ViewItem");
			item.resetFilters();

			// Matches the item by view name and position and deletes the first match. A missing
			// item does nothing.
			item.setFieldFilter("vwi_view_id.viw_name", m_object);
			item.setFieldFilter("vwi_position", pos);
			List<String[]> r = item.search();
			if (r.size() > 0) {
				item.setValues(r.get(0));
				item.delete();
			}
		}
	}

	/**
	 * Update text code and value
	 * @param code Text code
	 * @param value Text value
	 * @param old Previous text code
	 * @param moduleId Module
	 */
	public void saveText(String code, String value, String old, String moduleId) {
		// Finds the TEXT entry of the current language by the old code when one is given,
		// otherwise by the new code. It updates that entry or creates one, always saves it, then
		// resets the TEXT cache and writes the value into the grant's text map. Example: old "A"
		// and code "B" turn entry A into B, and create B if A is missing.
		synchronized (m_grant) {
			ObjectDB lov = m_grant.getTmpObject("ListOfValue");
			lov.resetFilters();
			lov.setFieldFilter("lov_name", "TEXT");
			lov.setFieldFilter("lov_lang", m_grant.getLang());
			lov.setFieldFilter("lov_code", Tool.isEmpty(old) ? code : old);

			List<String[]> list = lov.search();
			if (list.size() > 0) {
				lov.setValues(list.get(0), true);
			} else {
				lov.resetValues(true, ObjectField.DEFAULT_ROW_ID);

			}

			lov.setFieldValue("lov_name", "TEXT");
			lov.setFieldValue("lov_code", code);
			lov.setFieldValue("lov_value", value);
			lov.setFieldValue("lov_lang", m_grant.getLang());
			lov.setFieldValue("lov_order_by", "1");
			lov.setFieldValue("row_module_id", moduleId);

			lov.save();

			SystemTool.resetCacheList("TEXT");
			// Force new value
			m_grant.getText().put(code, value);

			// Update JSON metadata
			m_textCode = code;
			m_textValue = value;
		}
	}

	/**
	 * Update field area for a set of fields
	 * @param params Form parameters
	 */
	public void moveField(Parameters params, String moduleId) {
		synchronized (m_grant) {
			ObjectDB ofs = m_grant.getTmpObject("ObjectFieldSystem");
			ofs.resetFilters();

			// Parse parameters to get list of fields
			String mf = params.getParameter("mf");
			// mf is a JSON array of objects with obfId and areaId. getString throws if either key
			// is missing.
			JSONArray fields = new JSONArray(mf);

			for (int i = 0; i < fields.length(); i++) {
				JSONObject o = fields.getJSONObject(i);
				String obfId = o.getString("obfId"), areaId = o.getString("areaId");
				// An empty or unknown obfId is skipped. Every selected row is saved without a
				// change check.
				if (!Tool.isEmpty(obfId) && ofs.select(obfId)) {
					ofs.setFieldValue("obf_area_id", areaId);
					ofs.save();
				}
			}
		}
	}

	/**
	 * Update field
	 * @param params Form parameters
	 */
	public void updateField(Parameters params, String moduleId) {
		// The posted name may be a path such as "ref__field". The last segment is the field name,
		// and more than one segment marks a reference field. Without an id, an existing field of
		// that name is linked to the object and the method returns. With an id, the field
		// definition and its object link are updated or created, and then the label is stored.
		synchronized (m_grant) {
			String fieldId = params.getParameter("id");
			String name = params.getParameter("name");
			String column = params.getParameter("column");
			String label = params.getParameter("label");
			int type = params.getIntParameter("type");
			String length = params.getParameter("length");
			String upd = params.getParameter("updatable");
			String vis = params.getParameter("visible");
			boolean key = params.getBooleanParameter("key");
			boolean req = params.getBooleanParameter("required");
			boolean ext = params.getBooleanParameter("extended");
			String obfId = params.getParameter("obfId");
			String areaId = params.getParameter("areaId");

			// name exists or not (null)
			if (Tool.isEmpty(name)) {
				return;
			}

			// From here a field reference
			String[] s = name.split("__");
			boolean ref = s.length > 1;
			name = s[s.length - 1];

			if (Tool.isEmpty(fieldId)) {
				// Add exists field ref
				fieldId = ObjectField.getFieldId(name);
				if (Tool.isEmpty(fieldId)) {
					return;
				}

				ObjectDB ofs = m_grant.getTmpObject("ObjectFieldSystem");
				ofs.resetFilters();

				String objectId = ObjectDB.getObjectId(m_object);
				String max = m_grant.simpleQuery("select max(obf_order) from m_objfield where obf_object_id=" + objectId);

				ofs.resetValues(true, ObjectField.DEFAULT_ROW_ID);

				ofs.populateForeignKey("obf_object_id", objectId, false, false);
				ofs.populateForeignKey("obf_field_id", fieldId, false, false);
				// New links go after the last one: a maximum order of 40 gives 50, and an empty
				// result gives 10.
				ofs.setFieldValue("obf_order", max.length() > 0 ? Integer.parseInt(max) + 10 : 10);
				ofs.setFieldValue("row_module_id", moduleId);
				ofs.setFieldValue("obf_area_id", areaId);

				ofs.validate();

				if (ofs.hasChanged(false)) {
					ofs.save();
				}

				return;
			}

			// Field definition
			ObjectDB field = m_grant.getTmpObject("Field");
			field.resetFilters();
			if (field.select(fieldId)) {
				field.setFieldValue("fld_name", name);
				field.setFieldValue("fld_dbname", column);
				field.setFieldValue("fld_type", type);
				field.setFieldValue("fld_size", length);
				// Defaults set only on a new field: searchable, the module, and a precision of 2
				// for float and big-decimal types.
				if (field.isNew()) {
					field.setFieldValue("fld_research", "1");
					field.setFieldValue("row_module_id", moduleId);
					if (type == ObjectField.TYPE_FLOAT || type == ObjectField.TYPE_BIGDECIMAL) {
						field.setFieldValue("fld_precision", 2);
					}
				}

				// Key, required, updatable, visible and more are field-level settings, so they are
				// written only for a field of its own. required is key or req.
				if (!ref) {
					// Not ref
					field.setFieldValue("fld_fonctid", key);
					field.setFieldValue("fld_required", key || req);
					field.setFieldValue("fld_updatable", upd);
					field.setFieldValue("fld_visible", vis);
					field.setFieldValue("fld_more", ext);
				}

				// List when needed
				if ((type == ObjectField.TYPE_ENUM || type == ObjectField.TYPE_ENUM_MULTI) && field.getField("fld_list_id").isEmpty()) {
					field.setFieldValue("fld_list_id", createList(name, moduleId));
				}

				field.validate();

				if (field.hasChanged(false)) {
					field.save();
				}

				fieldId = field.getRowId();

				// Reference
				ObjectDB ofs = m_grant.getTmpObject("ObjectFieldSystem");
				ofs.resetFilters();
				// A given obfId updates that link. Otherwise a new link is appended after the
				// highest order, as the default sort column when key is set.
				if (!Tool.isEmpty(obfId)) {
					// Update ref field
					ofs.select(obfId);
				} else {
					String objectId = ObjectDB.getObjectId(m_object);
					String max = m_grant.simpleQuery("select max(obf_order) from m_objfield where obf_object_id=" + objectId);

					ofs.resetValues(true, ObjectField.DEFAULT_ROW_ID);

					ofs.populateForeignKey("obf_object_id", objectId, false, false);
					ofs.populateForeignKey("obf_field_id", fieldId, false, false);
					ofs.setFieldValue("obf_order", max.length() > 0 ? Integer.parseInt(max) + 10 : 10);
					ofs.setFieldValue("obf_dfault_order", key ? "1" : "");
					ofs.setFieldValue("row_module_id", moduleId);
				}

				ofs.setFieldValue("obf_area_id", areaId);

				// When ref
				if (ref) {
					ofs.setFieldValue("obf_fld_visible", vis);
					ofs.setFieldValue("obf_fld_more", ext ? "1" : "0");
				}

				ofs.validate();

				if (ofs.hasChanged(false)) {
					ofs.save();
				}

				String objectFieldId = ofs.getRowId();

				if (!Tool.isEmpty(label)) {
					// The label belongs to the link for a reference field and to the field
					// otherwise. The translation row is created when missing.
					ObjectDB tsl = m_grant.getTmpObject(ref ? "TranslateObjectField" : "TranslateField");
					tsl.resetFilters();
					tsl.setFieldFilter("tsl_id", ref ? objectFieldId :fieldId);
					tsl.setFieldFilter("tsl_lang", m_grant.getLang());
					List<String[]> list2 = tsl.search();
					if (list2.size() > 0) {
						tsl.setValues(list2.get(0), true);
					} else {
						tsl.resetValues(true, ObjectField.DEFAULT_ROW_ID);

						tsl.setFieldValue("tsl_id", ref ? objectFieldId :fieldId);
						tsl.setFieldValue("tsl_lang", m_grant.getLang());
						tsl.setFieldValue("row_module_id", moduleId);
					}
					tsl.setFieldValue("tsl_value", label);
					if (tsl.hasChanged(false)) {
						tsl.save();
					}
				}
			}
		}
	}

	/**
	 * Delete field or ref field
	 * @param params Form parameters
	 */
	public void deleteField(Parameters params) {
		synchronized (m_grant) {
			String id = params.getParameter("id");
			boolean ref = params.getBooleanParameter("ref");
			String obfId = params.getParameter("obfId");
			// Deletes the field when ref is false and id is given, or the object link when ref is
			// true and obfId is given. Any other combination does nothing.
			if (!ref && !Tool.isEmpty(id)) {
				// Delete field
				ObjectDB field = m_grant.getTmpObject("Field");
				field.resetFilters();
				if (field.select(id)) {
					field.delete();
				}
			} else if (ref && !Tool.isEmpty(obfId)) {
				// Delete reference
				ObjectDB ofs = m_grant.getTmpObject("ObjectFieldSystem");
				ofs.resetFilters();
				if (ofs.select(obfId)) {
					ofs.delete();
				}
			}
		}
	}

	/**
	 * Create (or find) list and add codes
	 * @param name List name
	 * @return Row Id
	 */
	public String createList(String name, String moduleId) {
		synchronized (m_grant) {
			// The list name is the upper-cased field name, so "status" gives "STATUS".
			name = name.toUpperCase();

			ObjectDB lov = m_grant.getTmpObject("FieldList");
			lov.resetFilters();
			lov.setFieldFilter("lov_name", name);
			List<String[]> list = lov.search();
			if (list.size() == 0) {
				lov.resetValues(true, ObjectField.DEFAULT_ROW_ID);
				lov.setFieldValue("lov_name", name);
				lov.setFieldValue("row_module_id", moduleId);
				lov.save();

				ObjectDB cod = m_grant.getTmpObject("FieldListCode");
				// A new list gets three codes, A, B and C, with orders 10, 20 and 30 and labels
				// "code A", "code B" and "code C".
				for (int i = 0; i < 3; i++) {
					String code = "ABC".substring(i, i + 1);
					cod.resetValues(true, ObjectField.DEFAULT_ROW_ID);
					cod.setFieldValue("lov_list_id", lov.getRowId());
					cod.setFieldValue("lov_code", code);
					cod.setFieldValue("lov_order_by", (i + 1) * 10);
					cod.setFieldValue("lov_label", "code " + code);
					cod.setFieldValue("row_module_id", moduleId);
					cod.save();
				}

				return lov.getRowId();
			}

			// An existing list returns the first column of the first match.
			return list.get(0)[0];
		}
	}

	/**
	 * Update field list and values
	 * @param params Form parameters
	 */
	public void updateList(Parameters params, String moduleId) {
		// codes[] and values[] are parallel, so values[j] labels codes[j]. The list is looked up
		// by oldname when given, otherwise by name, and renamed to name. When no list matches,
		// nothing changes.
		String old = params.getParameter("oldname");
		String name = params.getParameter("name");

		String[] codes = params.getParameters("codes[]");
		String[] values = params.getParameters("values[]");

		synchronized (m_grant) {
			ObjectDB lov = m_grant.getTmpObject("FieldList");
			lov.resetFilters();
			lov.setFieldFilter("lov_name", Tool.isEmpty(old) ? name : old);
			List<String[]> list = lov.search();
			if (list.size() > 0) {
				lov.setValues(list.get(0), true);
				lov.setFieldValue("lov_name", name);
				if (lov.hasChanged(false)) {
					lov.save();
				}

				ObjectDB cod = m_grant.getTmpObject("FieldListCode");
				cod.resetFilters();
				cod.setFieldFilter("lov_list_id", lov.getRowId());

				// Get codes
				list = cod.search();

				// List values
				ObjectDB val = m_grant.getTmpObject("FieldListValue");
				val.resetFilters();

				// Remove not found codes
				for (int i = 0;  i < list.size(); i++) {
					cod.setValues(list.get(i), true);
					String code = cod.getFieldValue("lov_code");

					boolean found = false;
					for (int j = 0; !found && codes != null && j < codes.length; j++) {
						found = code.equals(codes[j]);
					}

					if (!found) {
						cod.delete();
					}
				}

				// Add not found codes or update order and label
				int order = 0;
				// Posted codes get orders 10, 20 and so on in posted order. Example: stored A, B,
				// C and posted C, A delete B, give C order 10 and A order 20.
				for (int j = 0; codes != null && j < codes.length; j++) {
					order += 10;

					boolean found = false;
					String code = codes[j];
					String value = values[j];

					for (int i = 0; !found && i < list.size(); i++) {
						cod.setValues(list.get(i), true);

						if (cod.getFieldValue("lov_code").equals(code)) {
							cod.setFieldValue("lov_order_by", order);
							cod.setFieldValue("lov_label", value);
							if (cod.hasChanged(false)) {
								cod.save();
							}
							found = true;
						}
					}

					if (!found) {
						cod.resetValues(true, ObjectField.DEFAULT_ROW_ID);
						cod.setFieldValue("lov_list_id", lov.getRowId());
						cod.setFieldValue("lov_code", code);
						cod.setFieldValue("lov_order_by", order);
						cod.setFieldValue("lov_label", value);
						cod.setFieldValue("row_module_id", moduleId);
						cod.save();
					}

					// The filter is reset for each code. Only an existing translation in the
					// current language is updated, and none is created.
					val.setFieldFilter("lov_code_id", cod.getRowId());
					val.setFieldFilter("lov_lang", m_grant.getLang());
					List<String[]> v = val.search();
					if (v.size() > 0) {
						val.setValues(v.get(0), true);
						val.setFieldValue("lov_value", value);
						if (val.hasChanged(false)) {
							val.save();
						}
					}
				}
			}
		}
	}

	/**
	 * Create reference
	 * @param params Form parameters
	 */
	public void createReference(Parameters params, String moduleId) {
		// Creates a foreign-key field and links it from this object to refobj, then adds one
		// follower link for each name in the pipe-separated names. Nothing is written when the key
		// name, the referenced object or the names are empty.
		synchronized (m_grant) {
			String refobj = params.getParameter("refobj");
			String fkName = params.getParameter("name");
			String label = params.getParameter("label");
			String[] names = params.getParameter("names").split("[|]");
			// The -1 limit keeps trailing empty entries, so every name has a matching slot, and an
			// empty slot falls back to refobj.
			String[] refobjs = params.getParameter("refobjs").split("[|]", -1);
			String card = params.getParameter("card");
			String cascad = params.getParameter("cascad");
			String areaId = params.getParameter("areaId");
			boolean key = params.getBooleanParameter("key");
			boolean req = params.getBooleanParameter("required");

			if (Tool.isEmpty(fkName) || Tool.isEmpty(refobj) || Tool.isEmpty(names)) {
				return;
			}

			String objectId = ObjectDB.getObjectId(m_object);
			String refObjectId = ObjectDB.getObjectId(refobj);
			String max = m_grant.simpleQuery("select max(obf_order) from m_objfield where obf_object_id=" + objectId);

			// The key starts at the next hundred above the current maximum: 240 gives 300, and an
			// empty result gives 100. Followers then take 310, 320 and so on.
			int order = max.length() > 0 ? ((Integer.parseInt(max) / 100) + 1) * 100 : 100;

			// Field definition
			ObjectDB field = m_grant.getTmpObject("Field");
			field.resetFilters();
			// The default row id starts a new field row.
			field.select(ObjectField.DEFAULT_ROW_ID);

			field.setFieldValue("fld_name", fkName);
			field.setFieldValue("fld_type", 0);
			field.setFieldValue("fld_size", "11");
			field.setFieldValue("fld_dbname", fkName.toLowerCase());
			field.setFieldValue("fld_research", "1");
			field.setFieldValue("fld_fonctid", key);
			field.setFieldValue("fld_required", key || req);
			field.setFieldValue("row_module_id", moduleId);

			field.validate();

			field.save();

			String fkId = field.getRowId();

			ObjectDB ofs = m_grant.getTmpObject("ObjectFieldSystem");
			ofs.resetFilters();

			ofs.resetValues(true, ObjectField.DEFAULT_ROW_ID);

			// Object link
			ofs.populateForeignKey("obf_object_id", objectId, false, false);
			ofs.populateForeignKey("obf_field_id", fkId, false, false);
			ofs.populateForeignKey("obf_ref_object_id", refObjectId, false, false);

			ofs.setFieldValue("obf_order", order);
			ofs.setFieldValue("obf_dfault_order", key ? "1" : "");
			ofs.setFieldValue("obf_area_id", areaId);

			// Cascade defaults to 'R' and cardinality to "0,n" when not posted.
			ofs.setFieldValue("obf_cascad", Tool.isEmpty(cascad) ? 'R' : cascad);
			ofs.setFieldValue("obf_card", Tool.isEmpty(card) ? "0,n" : card);
			ofs.setFieldValue("obf_visible", "1");
			ofs.setFieldValue("obf_copy", "0");
			ofs.setFieldValue("obf_ref_export", "0");
			ofs.setFieldValue("row_module_id", moduleId);

			ofs.validate();

			ofs.save();

			if (!Tool.isEmpty(label)) {
				ObjectDB tsl = m_grant.getTmpObject("TranslateField");
				tsl.resetFilters();
				tsl.setFieldFilter("tsl_id", fkId);
				tsl.setFieldFilter("tsl_lang", m_grant.getLang());
				List<String[]> list2 = tsl.search();
				if (list2.size() > 0) {
					tsl.setValues(list2.get(0), true);
				} else {
					tsl.resetValues(true, ObjectField.DEFAULT_ROW_ID);

					tsl.setFieldValue("tsl_id", fkId);
					tsl.setFieldValue("tsl_lang", m_grant.getLang());
					tsl.setFieldValue("row_module_id", moduleId);
				}
				tsl.setFieldValue("tsl_value", label);
				if (tsl.hasChanged(false)) {
					tsl.save();
				}
			}

			for (int i = 0; i < names.length; i++) {
				order += 10;

				// "a__b" links field b through ref field a, while a single segment such as "x"
				// uses the new key as its ref field. Example: names "x|a__b" create x at order 310
				// and b at 320.
				String[] fullname = names[i].split("__");
				String fname = fullname[fullname.length - 1];
				// Field name
				String fieldId = ObjectField.getFieldId(fname);
				// Ref object
				String refObject = refobjs[i];
				String refObjId = Tool.isEmpty(refObject) ? refObjectId : ObjectDB.getObjectId(refObject);
				// Ref field
				String refFieldId = fullname.length > 1 ? ObjectField.getFieldId(fullname[fullname.length - 2]) : fkId;

				ofs.resetValues(true, ObjectField.DEFAULT_ROW_ID);
				ofs.setFieldValue("obf_object_id", objectId);
				ofs.setFieldValue("obf_field_id", fieldId);
				ofs.setFieldValue("obf_ref_object_id", refObjId);
				ofs.setFieldValue("obf_ref_field_id", refFieldId);
				ofs.setFieldValue("obf_order", order);
				ofs.setFieldValue("obf_area_id", areaId);
				ofs.setFieldValue("row_module_id", moduleId);

				ofs.validate();

				ofs.save();
			}
		}
	}

	/**
	 * Update action definition
	 * @param params Parameters
	 */
	public void updateAction(Parameters params, String moduleId) {
		// With no id, the action is looked up by name. A missing or custom action leads to a new
		// row, and an existing standard action returns without changes. The action row is then
		// saved, a function row "<object>-<name>" of type "A" links it to the object, an existing
		// translation takes the label, and the cache reloads the action by name.
		synchronized (m_grant) {
			String actionId = params.getParameter("id");
			String name = params.getParameter("name");
			String label = params.getParameter("label");
			String icon = params.getParameter("icon");
			boolean plus = params.getBooleanParameter("plus");
			boolean confirm = params.getBooleanParameter("confirm");
			String type = params.getParameter("type");

			if (Tool.isEmpty(name)) {
				return;
			}

			if (Tool.isEmpty(actionId)) {
				// Existing cross and standard action
				Action existing = m_grant.getAction(m_object, name);
				if (existing == null || existing.isCustom()) {
					actionId = ObjectField.DEFAULT_ROW_ID;
				} else {
					return;
				}
			}


			ObjectDB act = m_grant.getTmpObject("Action");
			act.resetFilters();
			if (act.select(actionId)) {
				act.setFieldValue("act_name", name);
				act.setFieldValue("act_type", type);
				act.setFieldValue("act_image", icon);
				act.setFieldValue("act_plus", plus);
				act.setFieldValue("act_confirm", confirm);
				act.setFieldValue("row_module_id", moduleId);
				act.save();
				// The id is taken back after saving, so a new action's row id is used for the
				// function and translation rows.
				actionId = act.getRowId();
			}

			String objectId = ObjectDB.getObjectId(m_object);

			ObjectDB fct = m_grant.getTmpObject("Function");
			fct.resetFilters();
			fct.setFieldFilter("fct_object_id", objectId);
			fct.setFieldFilter("fct_action_id", actionId);
			List<String[]> list = fct.search();
			if (list.size() > 0) {
				fct.setValues(list.get(0), true);
			} else {
				fct.resetValues(true, ObjectField.DEFAULT_ROW_ID);
				fct.setFieldValue("fct_object_id", objectId);
				fct.setFieldValue("fct_action_id", actionId);
			}
			fct.setFieldValue("fct_name", m_object + "-" + name);
			fct.setFieldValue("fct_function", "A");
			fct.setFieldValue("row_module_id", moduleId);
			if (fct.hasChanged(false)) {
				fct.save();
			}

			if (!Tool.isEmpty(label)) {
				ObjectDB tsl = m_grant.getTmpObject("TranslateAction");
				tsl.resetFilters();
				tsl.setFieldFilter("tsl_id", actionId);
				tsl.setFieldFilter("tsl_lang", m_grant.getLang());
				list = tsl.search();
				if (list.size() > 0) {
					tsl.setValues(list.get(0), true);
					tsl.setFieldValue("tsl_value", label);
					if (tsl.hasChanged(false)) {
						tsl.save();
					}
				}
			}
			// Reload action metadata
			CoreCache.getInstance().loadActions(name);
		}
	}

	/**
	 * Delete action definition (and reset metadata)
	 * @param id Action definition
	 */
	public void deleteAction(String id) {
		synchronized (m_grant) {
			ObjectDB act = m_grant.getTmpObject("Action");
			act.resetFilters();
			if (act.select(id)) {
				// The name is read before the delete, because the cache reload needs it
				// afterwards.
				String name = act.getFieldValue("act_name");
				act.delete();
				// Reload action metadata
				CoreCache.getInstance().loadActions(name);
			}
		}
	}

	/**
	 * Update view definition
	 * @param params Parameters
	 */
	public void updateView(Parameters params, String moduleId) {
		// A name of the form "Object;Field" without an id sets the label of an incoming link.
		// Otherwise the view with that id is renamed, its icon set, its existing translation
		// updated, and its cache reloaded. An empty name, or an empty id outside the link form,
		// does nothing.
		synchronized (m_grant) {
			String viewId = params.getParameter("id");
			String name = params.getParameter("name");
			String label = params.getParameter("label");
			String icon = params.getParameter("icon");

			if (Tool.isEmpty(name)) {
				return;
			}

			String objectId = ObjectDB.getObjectId(m_object);

			String[] s = name.split(";");
			// Object FK
			if (s.length == 2 && Tool.isEmpty(viewId)) {

				String refId = ObjectDB.getObjectId(s[0]);
				String fkId = ObjectField.getFieldId(s[1]);

				// The link row is the referencing object's field that points straight at this
				// object, with no ref field.
				String obfId = m_grant.simpleQuery(
					"select row_id from m_objfield where obf_object_id=" + refId +
					" and obf_field_id=" + fkId +
					" and obf_ref_object_id=" + objectId +
					" and obf_ref_field_id is null"
				);
				ObjectDB tsl = m_grant.getTmpObject("TranslateLink");
				tsl.resetFilters();
				tsl.setFieldFilter("tsl_id", obfId);
				tsl.setFieldFilter("tsl_lang", m_grant.getLang());
				List<String[]> list = tsl.search();
				if (list.size() > 0) {
					tsl.setValues(list.get(0), true);
				} else {
					tsl.resetValues(true, ObjectField.DEFAULT_ROW_ID);
					tsl.setFieldValue("tsl_id", obfId);
					tsl.setFieldValue("tsl_lang", m_grant.getLang());
					// A new label row takes the referencing object's module, not the posted
					// moduleId.
					tsl.setFieldValue("row_module_id", ObjectDB.getModuleId(refId));

				}
				tsl.setFieldValue("tsl_value", label);
				tsl.save();
				return;
			}

			// View
			if (Tool.isEmpty(viewId)) {
				return;
			}

			ObjectDB view = m_grant.getTmpObject("View");
			if (view.select(viewId)) {
				view.setFieldValue("viw_name", name);
				view.setFieldValue("viw_icon", icon);
				view.save();

				ObjectDB tsl = m_grant.getTmpObject("TranslateView");
				tsl.resetFilters();
				tsl.setFieldFilter("tsl_id", view.getRowId());
				tsl.setFieldFilter("tsl_lang", m_grant.getLang());
				List<String[]> list = tsl.search();
				if (list.size() > 0) {
					tsl.setValues(list.get(0), true);
					tsl.setFieldValue("tsl_value", label);
					if (tsl.hasChanged(false)) {
						tsl.save();
					}
				}
				// Reload view metadata
				CoreCache.getInstance().loadViews(name);
			}
		}
	}

	/**
	 * Get icons by sets
	 * @param grant Grant
	 * @param map Image names by set
	 * @return JSON object with objects, icons and sets
	 */
	public static String icons(Grant grant, Map<String, List<String>> map) {
		// Builds the icon catalogue JSON with full access on Resource, restored in finally.
		// "objects" lists the ICO resource codes of the "default" disposition. "icons" starts with
		// a {list} of the "icon/" codes no set claimed, followed by one {set, list} per ICONS_
		// set. "sets" maps each given image set to its names without extension.
		boolean[] crud = grant.changeAccess("Resource", true, true, true, true);
		try {
			StringBuilder json = new StringBuilder();

			// Object list
			json.append("{\"objects\":[");

			ObjectDB res = grant.getTmpObject("Resource");

			String dispo = "default", dispoId = grant.simpleQuery("select row_id from m_disposition where dis_code='" + dispo + "'");

			res.resetFilters();
			res.setFieldFilter("res_type", "ICO");
			res.setFieldFilter("res_object", "Disposition:" + dispoId);

			List<String[]> list = res.search();
			for (int i = 0; i < list.size(); i++) {
				res.setValues(list.get(i));

				String name = res.getFieldValue("res_code");

				if (i > 0) {
					json.append(",");
				}
				json.append("\"" + JSONTool.jsonString(name) + "\"");
			}

			// Icon list and sets
			json.append("],\"icons\":[");

			List<String> icons = grant.getResourceCodes("ICO", null, null);

			if (!Tool.isEmpty(icons)) {
				// Sort list
				for (int i = 0; i < icons.size(); i++) {
					String code1 = icons.get(i);
					for (int j = i + 1; j < icons.size(); j++) {
						String code2 = icons.get(j);
						if (code1.compareTo(code2) > 0) {
							icons.set(i, code2);
							icons.set(j, code1);
							code1 = code2;
						}
					}
				}

				List<String[]> codes = grant.query(
					"select distinct res_code from m_resource where res_type='SET' and res_code like 'ICONS_%' and res_object='Disposition:" + dispoId + "' order by res_code"
				);

				boolean first = true;

				StringBuilder sets = new StringBuilder();
				for (int j = 0; j < codes.size(); j++) {
					if (!first) {
						sets.append(",");
					} else {
						first = false;
					}

					String code = codes.get(j)[0];
					// The set name is the code after the 6 characters of "ICONS_", in lower case:
					// "ICONS_SOLID" gives "solid" and prefix "icon/solid/".
					String set = code.substring(6).toLowerCase();
					sets.append("{").append(JSONTool.jsonStringDeclaration("set", set)).append(",\"list\":[");

					boolean comma = false;

					String prefix = "icon/" + set + "/";
					for (int i = 0; i < icons.size(); i++) {
						String name = icons.get(i);
						if (name.startsWith(prefix)) {
							if (comma) {
								sets.append(",");
							} else {
								comma = true;
							}
							sets.append("\"" + JSONTool.jsonString(name) + "\"");
							// A claimed icon is removed so that the general list does not repeat
							// it. i-- makes up for the shift, so the next element is not skipped.
							icons.remove(i);
							i--;
						}
					}

					sets.append("]}");
				}

				json.append("{");
				// By name
				json.append("\"list\":[");

				boolean comma = false;
				for (int i = 0; i < icons.size(); i++) {
					String name = icons.get(i);
					if (name.startsWith("icon/")) {
						if (comma) {
							json.append(",");
						} else {
							comma = true;
						}
						json.append("\"" + JSONTool.jsonString(name) + "\"");
					}
				}

				json.append("]}");
				if (sets.length() > 0) {
					// By sets
					json.append(",").append(sets);
				}
			}
			json.append("],\"sets\":{");

			boolean coma = false;

			for (Map.Entry<String, List<String>> e : map.entrySet()) {
				String set = e.getKey();
				List<String> images = e.getValue();

				// Same ascending sort, applied in place to the caller's list.
				for (int i = 0; i < images.size(); i++) {
					String code1 = images.get(i);
					for (int j = i + 1; j < images.size(); j++) {
						String code2 = images.get(j);
						if (code1.compareTo(code2) > 0) {
							images.set(i, code2);
							images.set(j, code1);
							code1 = code2;
						}
					}
				}

				if (coma) {
					json.append(",");
				} else {
					coma = true;
				}

				json.append("\"" + set + "\":[");

				boolean coma2 = false;

				for (String img : images) {
					// Only the part after the last dot is removed, so "a.b.png" becomes "a.b". A
					// name whose only dot is at index 0 is kept whole.
					int dot = img.lastIndexOf(".");
					if (dot > 0) {
						img = img.substring(0, dot);
					}

					if (coma2) {
						json.append(",");
					} else {
						coma2 = true;
					}

					json.append("\"" + JSONTool.jsonString(img) + "\"");
				}

				json.append("]");
			}
			json.append("}}");

			return json.toString();
		} finally {
			grant.changeAccess("Resource", crud);
		}
	}
}
