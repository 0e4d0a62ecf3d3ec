package com.lanvono.util.tools;
import com.lanvono.util.Action;
import com.lanvono.util.AppLog;
import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.Link;
import com.lanvono.util.ObjectCore;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectData;
import com.lanvono.util.ObjectField;
import com.lanvono.util.PrintTemplate;
import com.lanvono.util.Tool;
import com.lanvono.util.engine.CoreCache;
import com.lanvono.util.exceptions.ScriptException;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONTool {

	/**
	 * Convert record to metadata JSON string
	 * @param obj Object
	 * @param context context
	 * @param searchParams Search parameters
	 * @param row Row
	 * @param visibleOnly Visible fields only
	 * @param edit Edit mode
	 * @return JSON (subset) string
	 */
	public static String rowMetaDataToJson(ObjectDB obj, int context, String[] searchParams, String[] row, boolean visibleOnly, String edit) {
		StringBuilder json = new StringBuilder();
		Grant g = obj.getGrant();


		// Init the web service context, except for contexts 11 and 12
		if(context!=11 && context!=12)
		{
			initWebService(obj, context, searchParams, true, null);
		}

		// Lists are initialized before fields are serialized below.
		ObjectCore.initLists(obj, obj.isNew());

		// Generic static flags
		json.append("{").append(jsonStringDeclaration("userKey", obj.getUserKeyLabel(row)));
		json.append(",").append(jsonDeclaration("readonly", obj.isReadOnly()));
		json.append(",").append(jsonDeclaration("useForm", obj.useForm()));
		json.append(",").append(jsonDeclaration("open", obj.isOpenEnable(row)));
		// With no row, update, copy and delete depend only on read-only state, grants and (for
		// copy) canCopy.
		json.append(",").append(jsonDeclaration("update", !obj.isReadOnly() && g.accessUpdate(obj.getName()) && (row==null || obj.isUpdateEnable(row))));
		json.append(",").append(jsonDeclaration("copy", !obj.isReadOnly() && g.accessCreate(obj.getName()) && obj.canCopy() && (row==null|| obj.isCopyEnable(row))));
		json.append(",").append(jsonDeclaration("del", !obj.isReadOnly() && g.accessDelete(obj.getName()) && (row==null || obj.isDeleteEnable(row))));
		
		// Target
		if (row != null) {
			String[] t = obj.getTargetObject(row[0], row);
			// A target is only emitted when it has object, instance and row id and the user can
			// access that object.
			if (t != null && t.length == 3 && obj.getGrant().accessObject(t[0])) {
				json.append(",\"target\":");
				json.append("{")
					.append(jsonStringDeclaration("object", t[0]))
					.append(",").append(jsonStringDeclaration("inst", t[1]))
					.append(",").append(jsonStringDeclaration("rowId", t[2]))
					.append("}");
			}
		}
		
		boolean comma = false;
		// Fields
		json.append(",\"fields\":[");
		
		for (int i=0; i<obj.getFields().size(); i++) {
			ObjectField field = obj.getField(i);
			// Forbidden fields are always skipped; visibleOnly further restricts to fields visible
			// in JSON.
			if(!field.isForbidden() && (!visibleOnly || obj.isFieldVisibleJSON(field))){
				if (comma)
					json.append(",");
				else
					comma = true;
				json.append(objectFieldMetaDataToJson(g, field, obj, context, row, edit));
			}
						
		}
		json.append("]");

		comma = false;
		// Actions
		json.append(",\"actions\":[");
		List<Action> actions = g.getActions(obj.getName());
		for (int i=0; actions!=null && i<actions.size(); i++) {
			Action action = actions.get(i);
			if(action!=null)
			{
				String a = actionToJson(obj, action, row, false, context);
				if (a != null) {
					if (comma)
						json.append(",");
					else
						comma = true;
					json.append(a);
				}
			}
		}
		json.append("]");

		// Templates
		if (obj.getPrintTemplates() != null) {
			json.append(",\"printtemplates\":[");
			int n = 0;
			for (Map.Entry<String,PrintTemplate> e : obj.getPrintTemplates().entrySet()) {
				// A comma is written before every template except the first.
				if (n++ > 0) json.append(",");
				json.append(printTemplateToJson(obj, row, e.getValue()));
			}
			json.append("]");
		}

		return json.append("}").toString();
	}


	/**
	 * Convert print template metadata to JSON string
	 * @param obj Object
	 * @param row Row data
	 * @param prt Template
	 * @return JSON string
	 */
	public static String printTemplateToJson(ObjectDB obj, String[] row, PrintTemplate prt) {
		StringBuilder json = new StringBuilder();
		json.append("{").append(jsonStringDeclaration("name", prt.getName()));
		json.append(",").append(jsonStringDeclaration("label", prt.getDisplay()));
		json.append(",").append(jsonStringDeclaration("mime", prt.getMIMEType()));
		json.append(",").append(jsonStringDeclaration("type", prt.getType()));
		json.append(",").append(jsonStringDeclaration("usage", prt.getUsage()));
		json.append(",").append(jsonDeclaration("enabled", obj.isPrintTemplateEnable(row, prt.getName())));
		return json.append("}").toString();
	}

	/**
	 * Convert action metadata to JSON string
	 * @param obj Object
	 * @param action Action
	 * @param row Row data
	 * @param create Is create mode
	 * @param context Context
	 * @return JSON string or null to ignore this action
	 */
	public static String actionToJson(ObjectDB obj, Action action, String[] row, boolean create, int context) {
		String name = action.getName();
		// A null result tells callers to skip this action.
		if (name == null) {
			return null;
		}

		// Filter out built-in actions
		if (!action.isCustom()) {
			// With a row, filter out actions which apply to the whole list
			if (row != null) {
				// With a row, built-in actions that work on the whole list are dropped.
				if (
					name.equals("listedit") ||
					name.equals("addlist") ||
					name.equals("delall") ||
					name.equals("updall")||
					name.startsWith("printlist_") ||
					name.startsWith("mailing_") ||
					name.startsWith("merge")) {
					return null;
				}
			}
			// Without a row, filter out copy and delete which apply to a single row
			else if (name.equals("copy") || name.equals("delete")) {
				return null;
			}
		}
		else{
			// Contexts 2 and 19 are both treated as list contexts for custom action visibility.
			boolean ctxList=(context == 2 || context == 19);
			// In list context, filter out custom actions not visible in list when no row is specified
			if (ctxList && !action.isListVisible() && row == null) {
				return null;
			}
			// In list context, filter out custom actions not visible in list item when a row is specified
			if (ctxList && !action.isListItemVisible() && row != null) {
				return null;
			}
			// In form context, filter out custom actions not visible in form when a row is specified
			if (context == 5 && !action.isFormVisible() && row != null) {
				return null;
			}
		}
		// Only accepts associate action related to the right parent object (if any)
		if (name.startsWith("associate")) {
			// Associate actions are only kept in context 19 and only when a parent object is set.
			if (context != 19) {
				return null;
			}
			ObjectDB parentObject = obj.getParentObject();
			if (parentObject == null) {
				return null;
			}
			// Associate action names are split on '-' as associate-parent-fk, e.g. "associate-A-b"
			// gives parent "A" and fk "b"; with no parent part the name check below fails and the
			// action is dropped.
			String[] s = name.split("[-]");
			String parent = s.length > 1 ? s[1] : null;
			String fk = s.length > 2 ? s[2] : null;
			if (!parentObject.getName().equals(parent)) {
				return null;
			}
			Link link = parentObject.getLink(obj.getName(), fk);
			if (link == null || !link.isAssociable()) {
				return null;
			}
		}

		StringBuilder json = new StringBuilder();
		Grant g = obj.getGrant();
		
		json.append("{").append(jsonStringDeclaration("id", action.getId()));
		json.append(",").append(jsonStringDeclaration("name", name));
		json.append(",").append(jsonDeclaration("custom", action.isCustom()));
		if (action.isTransition())
			json.append(",").append(jsonDeclaration("transition", true));
		if (action.isServerSide()) {
			json.append(",").append(jsonDeclaration("backend", true));
		} else if (!Tool.isEmpty(action.getURL())) {
			// The URL is prepared first so the params below are decoded from the final URL.
			String url = prepareActionURL(obj, row, action);
			json.append(",").append(jsonStringDeclaration("url", url));
			String target = prepareActionTarget(action);
			if (target!=null)
				json.append(",").append(jsonStringDeclaration("target", target));
			// added params needed by the url
			json.append(",\"params\":{");
			boolean first=true;
			Map<String, String> map = Tool.decodeUrlParams(url, Globals.getPlatformEncoding());
			for (Map.Entry<String, String> p : map.entrySet()) {
				if (!first)
					json.append(",");
				first=false;
				json.append(jsonStringDeclaration(p.getKey(), p.getValue()));
			}
			json.append("}");
		}
		String label = null;
		// Built-in actions below only AND further conditions onto this value, so they can disable
		// an action but never enable one the action or object has disabled.
		boolean enabled = action.isEnabled() && obj.isActionEnable(row,name);
		boolean plus = action.isPlus(), listVisible = action.isListVisible(), listItemVisible = action.isListItemVisible(), formVisible = action.isFormVisible();
		if (!action.isCustom()) {
			ObjectData.Def def = obj.getData().def;
			if ("reload".equals(name)) {
				// Button codes on the definition: 'P' puts the button in the plus menu, 'H' hides
				// it, and any other code shows it outside the plus menu.
				plus = def.m_btn_reload=='P';
				formVisible = listVisible = def.m_btn_reload!='H';
			} else if ("prefs".equals(name)) {
				plus = def.m_btn_prefs=='P';
				formVisible = listVisible = def.m_btn_prefs!='H';
			} else if ("delete".equals(name)) {
				enabled = enabled && row!=null && !obj.isReadOnly() && g.accessDelete(obj.getName()) && obj.isDeleteEnable(row);
				plus = def.m_btn_del=='P';
				formVisible = def.m_btn_del!='H';
			} else if ("copy".equals(name)) {
				enabled = enabled && obj.useForm() && row!=null && !obj.isReadOnly() && g.accessCreate(obj.getName()) && obj.canCopy() && obj.isCopyEnable(row);
				plus = def.m_btn_copy=='P';
				formVisible = def.m_btn_copy!='H';
			} else if ("export".equals(name)) {
				enabled = enabled && obj.canExport();
				plus = def.m_btn_export=='P';
				formVisible = listVisible = def.m_btn_export!='H';
			} else if ("listedit".equals(name)) {
				enabled = enabled && !obj.isReadOnly() && g.accessUpdate(obj.getName()) && obj.isListEditable();
				plus = def.m_btn_listedit=='P';
				listVisible = def.m_btn_listedit!='H';
			} else if ("addlist".equals(name)) {
				enabled = enabled && create && obj.canListAccessNewLine();
				plus = def.m_btn_listadd=='P';
				listVisible = def.m_btn_listadd!='H';
			} else if ("delall".equals(name)) {
				enabled = enabled && !obj.isReadOnly() && g.accessDelete(obj.getName()) && obj.canDeleteAll();
				plus = def.m_btn_delall=='P';
				listVisible = def.m_btn_delall!='H';
			} else if ("updall".equals(name)) {
				enabled = enabled && !obj.isReadOnly() && g.accessUpdate(obj.getName()) && obj.canUpdateAll();
				plus = def.m_btn_updall=='P';
				listVisible = def.m_btn_updall!='H';
			} else if (name.startsWith("print_")) {
				// The prefix length is stripped to get the template name: 6 for "print_", 10 for
				// "printlist_", 8 for "mailing_", 9 for "placemap_", 7 for "agenda_".
				String pt = name.substring(6);
				enabled = enabled && obj.canPrint() && row!=null && obj.isPrintTemplateEnable(row, pt);
				label = obj.getPrintTemplate(pt).getDisplay();
			} else if (name.startsWith("printlist_")) {
				String pt = name.substring(10);
				enabled = enabled && obj.canPrint() && row==null && obj.isPrintTemplateEnable(null, pt);
				label = obj.getPrintTemplate(pt).getDisplay();
			} else if (name.startsWith("mailing_")) {
				String pt = name.substring(8);
				enabled = enabled && obj.canPrint() && row==null && obj.isPrintTemplateEnable(null, pt);
				label = obj.getPrintTemplate(pt).getDisplay();
			} else if (name.startsWith("placemap_")) {
				enabled = enabled && obj.getPlaceMap(name.substring(9)).isEnabled();
			} else if (name.startsWith("agenda_")) {
				enabled = enabled && obj.getAgenda(name.substring(7)).isEnabled();
			} else if (name.startsWith("merge")) {
				enabled = enabled && !obj.isReadOnly() && g.accessUpdate(obj.getName()) && obj.isMergeable();
				plus = def.m_btn_merge=='P';
				listVisible = def.m_btn_merge!='H';
			}
		}
		json.append(",").append(jsonDeclaration("plus", plus));
		json.append(",").append(jsonDeclaration("enabled", enabled));
		// countRows is only emitted together with listVisible.
		if (listVisible) {
			json.append(",").append(jsonDeclaration("listVisible", true));
			json.append(",").append(jsonDeclaration("countRows", action.countRows()));
		}
		if (listItemVisible)
			json.append(",").append(jsonDeclaration("listItemVisible", true));
		if (formVisible)
			json.append(",").append(jsonDeclaration("formVisible", true));
		// A label taken from a print template overrides the action's own display label.
		json.append(",").append(jsonStringDeclaration("label", label==null ? action.getDisplay(g.getLang()) : label));
		json.append(",").append(jsonDeclaration("showLabel", action.showLabel()));
		String img = action.getImage();
		if(!Tool.isEmpty(img))
			json.append(",").append(jsonStringDeclaration("icon",img));
		
		String help = action.getHelp(g.getLang());
		if(!Tool.isEmpty(help))
			json.append(",").append(jsonStringDeclaration("help",help));
		// Add confirm information if needed
		actionConfirm(action, obj, json);
		return json.append("}").toString();
	}
	/**
	 * Appends confirm flag, expression, fields and UI to an action JSON object that is still open.
	 */
	private static void actionConfirm(Action action, ObjectDB obj, StringBuilder json) {
		Grant g = obj.getGrant();
		json.append(",").append(jsonDeclaration("confirm", action.isConfirm()));
		String confirmExpr = action.getConfirmExpr();
		if (!Tool.isEmpty(confirmExpr)) {
			try {
				String js = obj.prepareExpression(confirmExpr, null, false, true);
				json.append(",").append(jsonStringDeclaration("confirmExpr", js));
			} catch (ScriptException e) {
				// A failing confirm expression is logged and its key omitted, so the action is
				// still emitted.
				AppLog.error(JSONTool.class, "actionConfirm", "Error preparing expr: "+confirmExpr, e, null);
			}
		}
		List<String> fields = action.getConfirmFields();
		if (!Tool.isEmpty(fields)) {
			json.append(",\"fields\":[");
			CoreCache cc = CoreCache.getInstance();
			boolean comma = false;
			for (String f: fields) {
				// Confirm fields are looked up by name in the core cache, not on the object;
				// unknown names are skipped.
				ObjectField field = cc.getField(f, g.getLang());
				if(field !=null)
				{
					if (comma)
						json.append(",");
					else
						comma = true;
					//if list field, load list
					if(field.getType() == 7 || field.getType() == 14)
						field.loadList(obj, field.getListName(), g);
					// Confirm fields are serialized without object, context, row or edit mode.
					json.append(objectFieldMetaDataToJson(g, field, null, 0, null, null));
				}
			}
			json.append("]");
		}
		String confirmUI = action.getConfirmUI();
		if (!Tool.isEmpty(confirmUI))
			json.append(",").append(jsonStringDeclaration("confirmUI", confirmUI));
	}
	public static String prepareActionURL(ObjectDB obj, String[] row, Action action){
		// row_id is only added when a row is given; row[0] is the row id.
		String param="object="+obj.getName()+"&inst="+obj.getInstanceName()+(row!=null ? "&row_id="+row[0] : "");
		String url = action.extractURL(obj, param);
		return obj.prepareActionURL(url, row);
	}
	public static String prepareActionTarget(Action action){
		String target = action.extractTarget();
		// An empty or "_work" target gives null, so no target key is emitted.
		return Tool.isEmpty(target) || "_work".equals(target) ? null : target;
	}
	/**
	 * Convert filters to JSON string
	 * @param obj Object
	 * @param reset Reset filters
	 * @param limited Limited set of filters (or all of them)
	 * @return JSON string
	 */
	public static String filtersToJson(ObjectDB obj, boolean reset, boolean limited) {
		// Resetting happens before filters are read, so the output reflects the reset values.
		if (reset)
			obj.resetFilters();

		StringBuilder json = new StringBuilder();
		json.append("{");

		boolean comma = false;

		// Filters from fields
		for (ObjectField field : obj.getFields()) {
			if(!obj.isFieldForbidden(field) && field.getFullInput()!=null){
				// Dotted full input names become key-safe, e.g. "a.b" becomes "a__b"; the same
				// mapping is used for group keys and totals.
				String name = field.getFullInput().replace(".","__");
				if (!limited || field.isFiltered()) {
					if (field.getType() == 7 || field.getType() == 14) { // Multi-list
						if (comma)
							json.append(",");
						else
							comma = true;
						String[] a = field.getMultiFilter();
						// "%" stands for no filter and is sent as an empty string; several values
						// are sent as an array.
						if (a.length == 1)
							json.append(jsonStringDeclaration(name, a[0].equals("%") ? "" : a[0]));
						else
							json.append(jsonStringDeclaration(name, a));
					}
					else if (field.getType() == 4 || field.getType()==5) {
						String dt = field.getFilter();
						if (!Tool.isEmpty(dt)) {
							if (comma)
								json.append(",");
							else
								comma = true;
							json.append(jsonStringDeclaration(name, "%".equals(dt) ? "" : dt));
						}
						String dmin = field.getFilterDateMin();
						// Date bounds are only emitted when set and not the "%" wildcard.
						if (!Tool.isEmpty(dmin) && !"%".equals(dmin)) {
							if (comma)
								json.append(",");
							else
								comma = true;
							json.append(jsonStringDeclaration("dmin__" + name, dmin));
						}
						String dmax = field.getFilterDateMax();
						if (!Tool.isEmpty(dmax) && !"%".equals(dmax)) {
							if (comma)
								json.append(",");
							else
								comma = true;
							json.append(jsonStringDeclaration("dmax__" + name, dmax));
						}
					} else {
						if (comma)
							json.append(",");
						else
							comma = true;
						String f = field.getFilter();
						json.append(jsonStringDeclaration(name, "%".equals(f) ? "" : f));
					}
				}
				// With limited false, order and group entries are emitted for every non-forbidden
				// field with a full input.
				if (!limited || field.isOrdered()) {
					if (comma)
						json.append(",");
					else
						comma = true;
					json.append(jsonDeclaration("order__" + name, field.getOrder()));
				}
				if (!limited || field.isGrouped()) {
					if (comma)
						json.append(",");
					else
						comma = true;
					json.append(jsonDeclaration("group__" + name, field.getGroupByOrder()));
				}
			}
		}
		json.append("}");
		return json.toString();
	}

	/**
	 * Get JSON field value
	 * @param field Field
	 * @return JSON string
	 */
	public static String fieldValue(ObjectField field) {
		return fieldValue(field, field.getValue());
	}

	/**
	 * Get JSON field value
	 * @param field Field
	 * @param value Value
	 * @return JSON string
	 */
	public static String fieldValue(ObjectField field, String value) {
		// An empty value always yields JSON null, whatever the field type, before any
		// type-specific rendering.
		if (Tool.isEmpty(value))
			return "null";
		
		int t = field.getType();

		// Boolean
		if (t == 8)
			return Tool.isTrue(value) ? "true" : "false";

		// Integer case
		if (t == 1)
			return Tool.isEmpty(value) ? "0" : value;
			
		// Decimal case
		if (t == 2)
			return Tool.isEmpty(value) ? "0" : value;

		// Numeric value returned as a quoted string
		if (t == 26)
			return "\"" + (Tool.isEmpty(value) ? "0" : value) + "\"";

		// Multi-list case
		if(t == 14){
			try{
				// A multi-list value is split on ';', e.g. "A;B" gives ["A","B"]; if that fails it
				// falls through to a quoted string.
				return new JSONArray(value.split(";")).toString();
			}catch(Exception e){}
		}
		
		// JSON field rendering case
		if(t == 13 && "JSON".equals(field.getRendering()))
			try {
				//simple object stored as json
				return new JSONObject(value).toString();
			} catch (Exception eo) {
				try{
					//simple array stored as json
					return new JSONArray(value).toString();
				}catch (Exception e) {}
			}

		// Replace ';' separators by ','
		if(t == 25)
			value=value.replace(";", ",");
		// Other cases
		return "\"" + jsonString(value) + "\"";
	}

	// Object fields function ids
	public static String functIdToJson(ObjectDB obj) {
		// Same as fieldsToJson on all fields but with only function ids.
		return fieldsToJson(obj, null, null, true, false);
	}

	// Object fields
	public static String fieldsToJson(ObjectDB obj) {
		return fieldsToJson(obj, null, null, false, false);
	}

	// Object fields subset
	public static String fieldsToJson(ObjectDB obj, Parameters.InlineParam inlines, String[] fields, boolean onlyFunctIds, boolean timestamps) {
		return obj.toJSON(inlines, obj.getFields(fields), onlyFunctIds, timestamps, "");
	}

	// List
	public static String listToJson(ObjectDB obj, List<String[]> list, Parameters.InlineParam inlines, int context, String[] params, boolean metadata, boolean timestamp, boolean visibleOnly, String edit) {
		// Without metadata the list is serialized by the object directly.
		if (!metadata)
			return obj.toJSON(list, inlines, timestamp, visibleOnly);

		StringBuilder json = new StringBuilder("[");
		for (int i=0; list!=null && i<list.size(); i++) {
			String[] row = list.get(i);
			// The pre/post select hooks run around loading each row, and the row is re-read
			// afterwards so meta and data both reflect any values the hooks changed; the object's
			// current values are overwritten for every row.
			obj.preSelect(row[0], false);
			obj.setValues(row, true);
			obj.postSelect(row[0], false);
			row = obj.getValues();
			String meta = rowMetaDataToJson(obj, context, params, row, visibleOnly, edit);
			String data = obj.toJSON(row, inlines, timestamp, visibleOnly);
			if (i>0) json.append(",");
			json.append("{").append(jsonDeclaration("meta", meta));
			json.append(",").append(jsonDeclaration("data", data));
			json.append("}");
		}
		return json.append("]").toString();
	}

	// Group by
	public static String groupByToJson(ObjectDB obj, List<String[]> list) {
		List<ObjectField> gby = obj.getGroupByFields();
		List<ObjectField> ope = obj.getListOperationFields();

		StringBuilder json = new StringBuilder("[");
		for (int i=0; list!=null && i<list.size(); i++) {
			String[] row = list.get(i);
			// Values are set on the object so field values and display values below come from this
			// row.
			obj.setValues(row);

			String key = "", label = "";
			if (gby != null) {
				for (int j=0; j<gby.size(); j++) {
					// Keys are joined with "," and labels with " > ", e.g. two group fields with
					// display values A and B give label "A > B".
					if (j>0) { key += ","; label += " > "; }
					String field = gby.get(j).getFullInput();
					key += jsonStringDeclaration(field.replace(".", "__"), obj.getFieldValue(field));
					label += obj.getFieldDisplayValue(field);
				}
			}

			String totals = "";
			if (ope != null) {
				for (int j=0; j<ope.size(); j++) {
					if (j > 0) totals += ",";
					String field = ope.get(j).getFullInput();
					totals += jsonStringDeclaration(field.replace(".", "__"), obj.getFieldValue(field));
				}
			}

			// The last column of each group-by row holds the group count.
			String count = row[row.length-1];

			if (i > 0) json.append(",");
			json.append("{").append(jsonDeclaration("count", count));
			// A group with no label text is shown as "-".
			json.append(",").append(jsonStringDeclaration("label", label.length()>0 ? label : "-"));
			json.append(",").append(jsonDeclaration("key", "{" + key + "}"));
			if (totals.length() > 0)
				json.append(",").append(jsonDeclaration("totals", "{" + totals + "}"));
			json.append("}");
		}
		return json.append("]").toString();
	}

	// Metadata
	public static String metadata(ObjectDB obj, int context, String[] params, String[] row) {
		// Defaults: not embedded, init true, all fields, no edit mode.
		return metadata(obj, context, params, row, false, true, false, null);
	}
	public static String metadata(ObjectDB obj, int context, String[] params, String[] row, boolean embedded, boolean init, boolean visibleOnly, String edit) {
		String json = objectMetaDataToJson(obj, context, params, row, init, visibleOnly, edit);
		// Embedded output is returned bare; otherwise it is wrapped as the "objectMetaData"
		// response.
		return embedded ? json.toString() : jsonResponse("objectMetaData", json.toString());
	}

	// Filters
	public static String filters(ObjectDB obj, boolean reset) {
		// Context 0 and the full, not limited, set of filters.
		return filters(obj, 0, reset, false);
	}

}
