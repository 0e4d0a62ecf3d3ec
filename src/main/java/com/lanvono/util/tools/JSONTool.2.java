package com.lanvono.util.tools;
import com.lanvono.util.EnumItem;
import com.lanvono.util.Grant;
import com.lanvono.util.LinkDatamap;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.ObjectFieldList;
import com.lanvono.util.Tool;
import com.lanvono.util.UndoRedoPool;
import com.lanvono.webapp.ObjectContextWeb;
import java.util.Iterator;
import java.util.List;

/**
 * JSON utility tool.
 */
public class JSONTool {

	/**
	 * Builds one JSON object describing a field for the client. Most optional blocks are skipped
	 * when obj is null, so keys vary with obj, context, row and edit.
	 */
	public static String objectFieldMetaDataToJson(Grant g, ObjectField field, ObjectDB obj, int context, String[] row, String edit) {
		StringBuilder json = new StringBuilder();
		// List-like contexts (or inline edition)
		boolean ctxList = context==2 || context==19 || edit!=null;

		json.append("{").append(jsonStringDeclaration("id", field.getId())) // CAUTION **OBJECT FIELD** id!
			.append(",").append(jsonStringDeclaration("name", field.getFullInput().replaceAll("\\.", "__")))
			.append(",").append(jsonStringDeclaration("label", field.getDisplay()))
			.append(",").append(jsonStringDeclaration("help", field.getHelp()))
			.append(",").append(jsonStringDeclaration("obfId", field.getObjectFieldId()));

		// Every key after "id" is appended with a leading comma, which relies on "id" always being
		// written first.
		if (ctxList && field.getShortDisplay()!=null)
			json.append(",").append(jsonStringDeclaration("shortlabel", field.getShortDisplay()));

		// refId needs type 0 and a non-empty referenced object name; it then also gates the
		// linkDataMap block further down.
		boolean refId = field.getType()==0 && !Tool.isEmpty(field.getRefObjectName());
		json.append(",").append(jsonDeclaration("refId", refId));
		json.append(",").append(jsonDeclaration("ref", field.isReferenced())); // If referenced
		if (refId || field.isReferenced()) {
			json.append(",").append(jsonStringDeclaration("refObject", field.getRefObjectName()));
			json.append(",").append(jsonStringDeclaration("refLabel", field.getRefObjectDisplay()));
			// refRowId is only sent when it differs from "row_id", so the client can assume
			// "row_id" when the key is absent.
			if (!"row_id".equals(field.getRefRowId()))
				json.append(",").append(jsonStringDeclaration("refRowId", field.getRefRowId()));
		}
		if (obj != null && field.isReferenced()) {
			json.append(",").append(jsonStringDeclaration("refName", field.getName()));
			ObjectField pf = field.getParentField();
			// refField uses the same dot-to-"__" rewrite as "name" (e.g. "a.b" becomes "a__b"), so
			// the client can match it against field names.
			if (pf != null)
				json.append(",").append(jsonStringDeclaration("refField", pf.getFullInput().replaceAll("\\.", "__")));
		}
		int type = field.getType();
		ObjectField fk = field.getRootField();
		// followLink needs obj, context 5 or a list-like context, a type outside the excluded set,
		// and either a root field or a foreign key.
		if (obj != null && (context == 5 || ctxList) && type!=12 && type!=10 && type!=17 && type!=20 && type!=24 && type!=19 && (fk != null || field.isForeignKey())) {

			ObjectField pf = field.getParentField();
			// The link target is resolved from the parent field's value, falling back to the field
			// itself when there is no parent.
			if (pf==null) pf = field;
			if (!pf.isEmpty()) {
				ObjectDB target = g.getAjaxObject(field.getRefObjectName());
				String[] t = target.getTargetObject(pf.getValue(), null);
				// The target is read as object, instance and row id. It is emitted only when
				// exactly three parts come back and the object is accessible.
				if (t!=null && t.length==3 && g.accessObject(t[0])) {
					json.append(",")
					.append("\"followLink\":")
					.append("{")
					.append(jsonStringDeclaration("object", t[0]))
					.append(",").append(jsonStringDeclaration("inst", t[1]))
					.append(",").append(jsonStringDeclaration("rowId", t[2]))
					.append(",").append(jsonDeclaration("enabled", obj.canFollowLinks() && obj.canFollowLink(field)));
					json.append("}");
				}
			}
		}
		if (obj != null && field.isForeignKey() && (context == 3 || context == 5) ) {
			ObjectDB target = g.getAjaxObject(field.getRefObjectName());
			// Creation targets are resolved with the default row id, and that same id is sent as
			// rowId.
			String[] t = target.getTargetObject(ObjectField.DEFAULT_ROW_ID, null);
			if (t!=null && t.length==3 && g.accessCreate(t[0])) {
				json.append(",\"createLink\":");
				json.append("{").append(jsonStringDeclaration("object", t[0]));
				json.append(",").append(jsonStringDeclaration("inst", t[1]));
				json.append(",").append(jsonStringDeclaration("rowId", ObjectField.DEFAULT_ROW_ID));
				json.append(",").append(jsonDeclaration("enabled", obj.canCreateOnLinks() && obj.canCreateOnLink(field)));
				json.append("}");
			}
		}
		if (field.getType()==24) {
			List<String> list = field.getMetaObjectList();
			// An empty meta object list falls back to every object known to the grant. If that is
			// also empty, the key is omitted.
			if (Tool.isEmpty(list))
				list = g.getObjects();
			if (!Tool.isEmpty(list)) {
				json.append(",\"refMetaObjects\":[");
				for (int i=0; i<list.size(); i++) {
					if (i>0) json.append(",");
					String o = list.get(i);
					json.append("{");
					json.append(jsonStringDeclaration("name", o));
					json.append(",").append(jsonStringDeclaration("label", g.getObjectLabel(o)));
					json.append("}");
				}
				json.append("]");
			}
		}
		if (refId) {
			List<LinkDatamap> ldms = field.getLinkDataMap();
			// A null list omits linkDataMap, while an empty list still yields "linkDataMap":[].
			if (ldms != null) {
				json.append(",\"linkDataMap\":[");
				for (int i=0; i<ldms.size(); i++) {
					if (i>0) json.append(",");
					json.append( ldms.get(i).toJSON() );
				}
				json.append("]");
			}
		}
		json.append(",").append(jsonDeclaration("key", field.isFunctId()));
		json.append(",").append(jsonDeclaration("required", field.isRequired()));
		json.append(",").append(jsonDeclaration("searchable", field.getSearch()));
		json.append(",").append(jsonDeclaration("searchReq", field.getSearchRequired()));
		json.append(",").append(jsonDeclaration("updatable", obj != null ? obj.isFieldUpdatable(field, ctxList, true) : field.isUpdatable()));

		if (context == 0) {
			json.append(",").append(jsonDeclaration("updatableDefault", field.getUpdatableDefault()));
			json.append(",").append(jsonDeclaration("visibleDefault", field.getVisibilityDefault()));
			json.append(",").append(jsonDeclaration("requiredDefault", field.getRequiredDefault()));
			json.append(",").append(jsonStringDeclaration("column", field.getColumn()));
		}
		if (context == 10) {
			json.append(",").append(jsonDeclaration("updateAll", obj.canUpdateAll(field)));
		}
		int vis = field.getVisibility();
		// Visibility is forced to 0 when the field, or its root field, is hidden in the current
		// list or form context. Values 4 and 0 are left unchanged.
		if (vis!= 4 && vis!= 0 && obj!=null && ((ctxList ? !field.isVisibleOnList() : !field.isVisibleOnForm()) || (fk!=null && (ctxList ? !fk.isVisibleOnList() : !fk.isVisibleOnForm()))))
			// check is visible on link (fk)
			vis = 0;
		json.append(",").append(jsonDeclaration("visible", vis));
		if (!Tool.isEmpty(field.getRendering()) )
			json.append(",").append(jsonStringDeclaration("rendering", field.getRendering()));
		json.append(",").append(jsonDeclaration("extended", field.isMore()));
		json.append(",").append(jsonDeclaration("extList", field.isListMore()));
		json.append(",").append(jsonDeclaration("type", type));
		json.append(",").append(jsonDeclaration("length", field.getSize()));
		json.append(",").append(jsonDeclaration("precision", field.getFloatPrecision()));
		ObjectField.Metrics m = field.getMetrics();
		if (m != null && (m.listWidth>0 || m.listHeight>0 || m.formWidth>0 || m.formHeight>0)) {
			json.append(",\"metrics\":");
			json.append("{").append(jsonDeclaration("formWidth", m.formWidth));
			json.append(",").append(jsonDeclaration("formHeight", m.formHeight));
			json.append(",").append(jsonDeclaration("listWidth", m.listWidth));
			json.append(",").append(jsonDeclaration("listHeight", m.listHeight));
			json.append("}");
		}
		json.append(",").append(jsonDeclaration("order", field.getOrderInObject()));
		json.append(",").append(jsonDeclaration("searchOrder", field.getOrder()));
		// Fields without an area report area 1.
		json.append(",").append(jsonDeclaration("area", field.getFieldArea() != null ? field.getFieldArea().getPosition() : 1));
		String def = field.getDefault();
		if (!Tool.isEmpty(def)) {
			// The value is quoted here explicitly, with jsonString escaping its content.
			json.append(",").append(jsonDeclaration("defaultValue", "\""+jsonString(def)+"\""));
		}
		String calcExpr = field.getCalcExpr();
		if (!Tool.isEmpty(calcExpr)) {
			json.append(",").append(jsonDeclaration("calcExpr", "\""+jsonString(calcExpr)+"\""));
		}
		if (g.isCompletionEnable() && field.canAutoComplete()) {
			json.append(",").append(jsonDeclaration("completion", true));
		}
		if (field.isRightToLeft()) {
			json.append(",").append(jsonDeclaration("rightToLeft", true));
		}
		if (!Tool.isEmpty(field.getPlaceholder())) {
			json.append(",").append(jsonStringDeclaration("placeholder", field.getPlaceholder()));
		}
		if (!Tool.isEmpty(field.getRegExp())) {
			json.append(",").append(jsonStringDeclaration("regexp", field.getRegExp()));
			json.append(",").append(jsonStringDeclaration("regexpmsg", field.getRegExpMsg()));
		}
		if ((obj == null || obj.isIndexable()) && field.isIndexable()) {
			json.append(",").append(jsonDeclaration("indexable", true));
		}
		if (obj != null && obj.canGroupByFields() && field.canGroupBy()) {
			json.append(",").append(jsonDeclaration("canGroupBy", true));
		}
		// Negative values leave the datamap key out.
		if(field.getDataMap() >= 0) {
			json.append(",").append(jsonDeclaration("datamap", field.getDataMap()));
		}

		// 'N' is the only case value that leaves the key out.
		if(field.getCase() != 'N') {
			json.append(",").append(jsonStringDeclaration("case", field.getCase()));
		}

		if(field.getListOperator() != 0) {
			json.append(",").append(jsonStringDeclaration("listOperator", field.getListOperator()));
		}

		if (row != null) {
			String style = obj.getStyle(field, row);
			if (!Tool.isEmpty(style))
				json.append(",").append(jsonStringDeclaration("style", style));

			String image = obj.getImage(field, row);
			if (!Tool.isEmpty(image))
				json.append(",").append(jsonStringDeclaration("icon", image));
		}
		if (type == 7 || type == 14) {
			ObjectFieldList list = field.getList();
			// The list is initialised for the object only when obj is present and no row is given.
			if (obj != null && row == null) {
				list.initList(obj, obj.isNew());
			}
			json.append(",").append(jsonStringDeclaration("listOfValuesName", list.getName()));
			if(!Tool.isEmpty(list.getDefaultLabel())){
				json.append(",").append(jsonStringDeclaration("listDefaultLabel", list.getDefaultLabel()));
			}
			boolean statusField = obj != null && obj.getStatusField() == field;
			// A status field in the listed contexts gets getItems() with every item enabled. A
			// status field in any other context gets getAllItems() with each item's own enabled
			// flag.
			boolean statusUpdate = statusField && (context == 3 || context == 5 || context == 10 || context == 4 || context == 6);
			List<EnumItem> items;
			if(statusField){
				items = statusUpdate ? list.getItems() : list.getAllItems();
			}else{
				items = list.getItems();
			}
			// An empty item list leaves out the listOfValues key.
			if (!items.isEmpty()) {
				json.append(",\"listOfValues\":[");
				for (int i = 0; i < items.size(); i++) {
					EnumItem item = items.get(i);
					String code = item.getCode();
					if (i > 0)
						json.append(",");
					// index is the item's position in the emitted list, not in the underlying
					// list.
					json.append("{").append(jsonStringDeclaration("code", code)).append(",").append(jsonDeclaration("index", i)).append(",").append(jsonStringDeclaration("value", item.getValue()));
					json.append(",").append(jsonDeclaration("enabled", statusUpdate ? true : item.isEnabled()));
					if(item.getTransition() != null)
						json.append(",").append(jsonStringDeclaration("transition", item.getTransition().getName()));
					json.append("}");
				}
				json.append("]");
			}
			Iterator<String> e = list.getLinkedFields();
			if (e != null) {
				json.append(",\"linkedFields\":[");
				boolean first = true;
				while (e.hasNext()) {
					if (!first)
						json.append(",");
					first = false;
					// Each linked field entry is read as "object:field".
					String[] p = e.next().split(":");
					json.append("{").append(jsonStringDeclaration("object", p[0]));
					json.append(",").append(jsonStringDeclaration("field", p[1]));
					json.append("}");
				}
				json.append("]");
			}
		}
		json.append("}");
		return json.toString();
	}

	/**
	 * Initialize web service
	 * @param obj
	 * @param context
	 * @param params
	 * @param apply apply the context to the object (otherwise only set it on the object)
	 */
	public static ObjectContextWeb initWebService(ObjectDB obj, int context, String[] params, boolean apply, String edit) {
		ObjectContextWeb ctx = new ObjectContextWeb();
		// With apply, the context is applied to obj using edit. Otherwise it is only attached to
		// obj.
		ctx.initWebService(obj, context, params);
		if (apply)
			ctx.apply(obj, edit);
		else
			obj.setContext(ctx);
		return ctx;
	}

	/**
	 * Returns a bare "undoredo":{...} member for embedding, or null when obj is not undoable or
	 * there is no pool. If neither undo nor redo is possible, the result is "undoredo":{}.
	 */
	public static String jsonUndoRedo(ObjectDB obj) {
		// UNDO/REDO
		if (obj.isUndoable(null)) {
			UndoRedoPool urp = UndoRedoPool.getPool(obj.getGrant(), false);
			if (urp != null) {
				String ur = "";
				if(urp.canUndo()) ur += jsonStringDeclaration("u", urp.getUndoLabel());
				// The comma is added only when an undo entry precedes the redo entry.
				if(urp.canRedo()) ur += (ur.length()>0 ? "," : "") + jsonStringDeclaration("r", urp.getRedoLabel());
				return "\"undoredo\":{" + ur + "}";
			}
		}
		return null;
	}

}
