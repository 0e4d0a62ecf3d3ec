package com.lanvono.util.tools;

import com.lanvono.util.Action;
import com.lanvono.util.Agenda;
import com.lanvono.util.Crosstab;
import com.lanvono.util.Datamap;
import com.lanvono.util.EnumItem;
import com.lanvono.util.FieldArea;
import com.lanvono.util.FieldStateTransition;
import com.lanvono.util.Grant;
import com.lanvono.util.Link;
import com.lanvono.util.ObjectContext;
import com.lanvono.util.ObjectCore;
import com.lanvono.util.ObjectCtxHelp;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.PlaceMap;
import com.lanvono.util.PredefinedSearch;
import com.lanvono.util.PrintTemplate;
import com.lanvono.util.Resource;
import com.lanvono.util.Tool;
import com.lanvono.util.TreeView;
import com.lanvono.util.View;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds JSON text for object metadata by string concatenation; each section is gated by the
 * numeric context passed in.
 */
public class JSONTool
{

	// Object metadata to JSON string
	@SuppressWarnings("deprecation")
	public static String objectMetaDataToJson(ObjectDB obj, int context, String[] params, String[] row, boolean init, boolean visibleOnly, String edit)
	{
		// Every property after "id" is appended with a leading comma, so "id" must stay the first
		// property written. Context 0 sets the "all" flag, which turns on every gated section
		// below.
		StringBuilder json = new StringBuilder();
		
		// Initialization runs before the grant and flags are read, so everything below sees the
		// initialized object.
		if (init) initWebService(obj, context, params, true, edit);

		Grant g = obj.getGrant();
		String lang = g.getLang();
		boolean isResponsive = g.isResponsive();
		boolean all = context==0;
		boolean list = context==2 || context==19 || context==8 || context==21 || context==22;
		boolean update = context==5 || context==10;
		boolean creation = context==3 || context==4;
		boolean search = context==1;
		
		// A row whose first cell is empty is dropped here. A null row makes the per-row checks
		// below (copy, update, delete, open) fall back to object-level rights only.
		if (!Tool.isEmpty(row) && Tool.isEmpty(row[0])) {
			// Treat an empty row ID as no row
			row = null;
		}

		json.append("{")
			.append(jsonStringDeclaration("id", obj.getId()))
			.append(",")
			.append(jsonStringDeclaration("name", obj.getName()))
			.append(",")
			.append(jsonStringDeclaration("instance", obj.getInstanceName()))
			.append(",")
			.append(jsonStringDeclaration("label", obj.getDisplay()))
			.append(",")
			.append(jsonStringDeclaration("plurallabel", obj.getPluralDisplay()));
		
		// Undo/redo state is written only in contexts 5, 3 and 6, and only when jsonUndoRedo
		// returns something.
		if(context == 5 || context == 3 || context == 6) {
			String ur = jsonUndoRedo(obj);
			if(ur != null) json.append(",").append(ur);
		}

		if (row != null) {
			ObjectCore.initLists(obj, obj.isNew());
			json.append(",").append(jsonStringDeclaration("userKey", obj.getUserKeyLabel(row)));
			
			String[] t = obj.getTargetObject(row[0], row);
			// The target is written only for a three-element result whose object the grant can
			// access; any other shape is ignored.
			if (t!=null && t.length==3 && obj.getGrant().accessObject(t[0])) {
				json.append(",\"target\":");
				json.append("{")
					.append(jsonStringDeclaration("object", t[0]))
					.append(",")
					.append(jsonStringDeclaration("inst", t[1]))
					.append(",")
					.append(jsonStringDeclaration("rowId", t[2]))
					.append("}");
			}
		}
		
		if(!Tool.isEmpty(obj.getCopyId())) json.append(",").append(jsonStringDeclaration("copyId", obj.getCopyId()));
		
		String icon = obj.getIconCode();
		json.append(",").append(jsonStringDeclaration("icon", (Tool.isEmpty(icon)?"object":icon)));
		json.append(",").append(jsonStringDeclaration("rowidfield", obj.getRowIdField().getName()));
		if(obj.getStatusField()!=null) json.append(",").append(jsonStringDeclaration("statusfield", obj.getStatusField().getName()));
		
		// Context help
		String ctxHelp = ObjectCtxHelp.getContext(obj, context);
		json.append(",").append(jsonStringDeclaration("help", ctxHelp!=null?obj.getCtxHelp(ctxHelp):""));
		// Long help
		if (!Tool.isEmpty(obj.getHelp())) json.append(",").append(jsonDeclaration("longhelp", true));

		// Object booleans
		boolean createEnabled = !obj.isReadOnly() && g.accessCreate(obj.getName()) && obj.isCreateEnable();
		// With no row, these flags reflect object-level rights only; with a row, the row-level
		// check must also pass.
		boolean copyEnabled = !obj.isReadOnly() && g.accessCreate(obj.getName()) && obj.canCopy() && (row==null || obj.isCopyEnable(row));
		boolean updateEnabled = !obj.isReadOnly() && g.accessUpdate(obj.getName()) && (row==null || obj.isUpdateEnable(row));
		boolean deleteEnabled = !obj.isReadOnly() && g.accessDelete(obj.getName()) && (row==null || obj.isDeleteEnable(row));

		json.append(",").append(jsonDeclaration("readonly", obj.isReadOnly()));
		json.append(",").append(jsonDeclaration("open", row==null || obj.isOpenEnable(row)));
		json.append(",").append(jsonDeclaration("create", createEnabled));
		json.append(",").append(jsonDeclaration("copy", copyEnabled));
		json.append(",").append(jsonDeclaration("update", updateEnabled));
		json.append(",").append(jsonDeclaration("del", deleteEnabled));
		json.append(",").append(jsonDeclaration("export", obj.canExport()));
		json.append(",").append(jsonDeclaration("print", obj.canPrint()));

		if (all || list || creation) { // List specific properties
			json.append(",").append(jsonDeclaration("accessNewForm", obj.canListAccessNewForm()));
			json.append(",").append(jsonDeclaration("accessNewLoop", obj.canListAccessNewLoop()));
			json.append(",").append(jsonDeclaration("selectRows", obj.canSelectRow()));
			json.append(",").append(jsonDeclaration("useForm", obj.useForm()));
		}
		
		if (all || list || search) { // Search/list specific properties
			if (obj.isIndexable()) json.append(",").append(jsonDeclaration("indexable", true));
			if (obj.canGroupByFields()) json.append(",").append(jsonDeclaration("canGroupBy", true));
		}

		// Fields
		boolean comma = false;
		boolean aceEditor = false;
		boolean tinyMce = false;
		boolean select2 = false;
		json.append(",\"fields\":[");

		// Editor flags are set from every field, including forbidden or hidden ones, because this
		// check comes before the visibility filter. A field sets at most one flag because of the
		// else-if chain.
		for (int i=0; i<obj.getFields().size(); i++) {
			ObjectField field = obj.getField(i);
			if (field.getType()==11) tinyMce = true; // Use tinymce if HTML field
			else if (field.getType()==13 && field.getRenderingMode()!=null) aceEditor = true; // Use ace editor if code
			else if ((field.getType()==7 || field.getType()==14) && "PB".equals(field.getRendering())) select2 = true; // Use select2 if dropdown button

			// Forbidden fields are never emitted; with visibleOnly, fields not visible for JSON
			// are also left out.
			if (!field.isForbidden() && (!visibleOnly || obj.isFieldVisibleJSON(field))) {
				if (comma) json.append(",");
				else comma = true;
				json.append(objectFieldMetaDataToJson(g, field, obj, context, row, edit));
			}
		}
		json.append("]");
		
		if (all || creation || update || list) {
			if (aceEditor) json.append(",\"useAce\":1");
			if (tinyMce) json.append(",\"useTinymce\":1");
			if (select2) json.append(",\"useSelect2\":1");

			// Fieldareas
			json.append(",\"areas\":[");
			int n = 0;
			for (int i=0; i<obj.getFieldAreas().size(); i++) {
				FieldArea area = obj.getFieldAreas().get(i);
				// Areas with a position of zero or less are skipped. n counts only the areas
				// actually written, so commas fall only between them.
				if (area.getPosition()<=0) continue;
				if (n++ > 0) json.append(",");
				json.append("{")
					.append(jsonStringDeclaration("id", area.getId()))
					.append(",")
					.append(jsonStringDeclaration("label", area.getDisplay()))
					.append(",")
					.append(jsonStringDeclaration("name", area.getName()))
					.append(",")
					.append(jsonStringDeclaration("icon", area.getIcon()))
					.append(",")
					.append(jsonDeclaration("area", area.getPosition()))
					.append(",")
					.append(jsonDeclaration("title", area.isTitleVisible()))
					.append(",")
					.append(jsonDeclaration("visible", area.isVisible()))
					.append(",")
					.append(jsonDeclaration("nofield", !obj.isAreaVisible(area, true, list)))
					;
				if (!Tool.isEmpty(area.getTemplate())) json.append(",").append(jsonStringDeclaration("template", area.getTemplate()));
				if (!Tool.isEmpty(area.getUITemplate())) json.append(",").append(jsonStringDeclaration("uiTemplate", area.getUITemplate()));
				// The field comma flag is reused, so it must be reset before each area's inner
				// field list.
				comma = false;
				json.append(",\"fields\":[");
				for (int j=0; j<area.getNbFields(); j++) {
					ObjectField f = area.getField(j, !list);
					if (!visibleOnly || obj.isFieldVisibleJSON(f)) {
						if (comma) json.append(",");
						else comma = true;
						// replaceAll takes a regex, hence the escaped dot; "a.b" becomes "a__b".
						// Line 368 does the same with the literal replace.
						json.append("\"").append(jsonString(f.getFullInput().replaceAll("\\.", "__"))).append("\"");
					}
				}
				json.append("]");
				json.append("}");
			}
			json.append("]");	
		
			// Headlines
			List<ObjectContext.FormMessage> msg = obj.getContext().getHeadlines();
			if (!Tool.isEmpty(msg)) {
				json.append(",\"msg\":[");
				// n is reset here so the first headline gets no leading comma.
				n = 0;
				for (ObjectContext.FormMessage fm : msg) {
					if (n++ > 0) json.append(",");
					json.append(fm.toJSON(g));
				}
				json.append("]");
			}

			// Constraint resources
			if(obj.getData().def.m_constraint != null)
				obj.getData().def.m_constraint.generateResource(obj);
		}
		
		// Resources
		List<Resource> rsc = new ArrayList<Resource>();
		// Parent object resource
		List<String> h = obj.getInheritedObjects();
		// Resources of inherited objects are added before the object's own, so parent resources
		// come first in the list.
		if (h != null) {
			for (String parent : h) {
				ObjectDB p = obj.getGrant().getMainObject(parent);
				List<Resource> r = p.getResources(false);
				if (r != null) rsc.addAll(r);
			}
		}
		// Object resources
		List<Resource> r = obj.getResources(false);
		if (r != null) rsc.addAll(r);
		String res = resourcesToJson(rsc); // To JSON
		// The key is written only when the serialized list is non-empty.
		if (!Tool.isEmpty(res)) json.append(",").append(jsonDeclaration("resources", res));
		
		if (all || list || update) {

			// Social object properties
			if (obj.isSocial()) {
				json.append(",\"social\":");
				json.append("{")
					.append(jsonDeclaration("inline", obj.isSocialInline()))
					.append(",")
					.append(jsonDeclaration("popup", obj.isSocialPopup()))
					.append(",")
					.append(jsonDeclaration("share", obj.isSocialShare()))
					.append("}");
			}

			// Object actions
			comma = false;
			json.append(",\"actions\":[");
			List<Action> actions = g.getActions(obj.getName());
			// A null action list yields an empty "actions" array rather than an error.
			for (int i=0; actions!=null && i<actions.size(); i++) {
				Action action = actions.get(i);
				if (action == null) continue;
				// Actions for which actionToJson returns null are skipped; the comma flag advances
				// only when something is written.
				String a = actionToJson(obj, action, row, createEnabled, context);
				if (a != null) {
					if (comma) json.append(",");
					else comma = true;
					json.append(a);
				}
			}
			// In responsive mode, extra pseudo-actions are appended to the same array and share
			// the comma flag.
			if(isResponsive) {
				if (g.accessObject("ObjectInternal") && !"ObjectInternal".equals(obj.getName())) {
					if(comma) json.append(",");
					else comma = true;
					
					json.append("{")
					.append(jsonStringDeclaration("name", "define")).append(",")
					.append(jsonStringDeclaration("url", HTMLTool.getFormURL("ObjectInternal", "the_ajax_ObjectInternal", obj.getId(), null))).append(",")
					.append(jsonStringDeclaration("label", g.T("DEFINE"))).append(",")
					.append(jsonStringDeclaration("icon", "define")).append(",")
					.append(jsonDeclaration("custom", true)).append(",")
					.append(jsonDeclaration("enabled", true)).append(",")
					.append(jsonDeclaration("listVisible", true)).append(",")
					.append(jsonDeclaration("formVisible", true)).append(",")
					.append(jsonDeclaration("showLabel", false))
					.append("}");
				}
				
				if("ObjectInternal".equals(obj.getName()) && g.accessCreate("Template") && g.accessCreate("ObjectFieldArea")) {
					if(comma) json.append(",");
					else comma = true;
					
					json.append("{")
					.append(jsonStringDeclaration("name", "editTemplate")).append(",")
					.append(jsonStringDeclaration("url", "javascript:")).append(",")
					.append(jsonStringDeclaration("label", g.T("EDIT_TEMPLATE"))).append(",")
					.append(jsonStringDeclaration("icon", "edit")).append(",")
					.append(jsonDeclaration("custom", true)).append(",")
					.append(jsonDeclaration("enabled", true)).append(",")
					.append(jsonDeclaration("formVisible", true)).append(",")
					.append(jsonDeclaration("showLabel", true))
					.append("}");
				}
				
				if("View".equals(obj.getName()) && g.accessUpdate("View") && g.accessCreate("ViewItem")) {
					if(comma) json.append(",");
					else comma = true;
					
					json.append("{")
					.append(jsonStringDeclaration("name", "editTemplateView")).append(",")
					.append(jsonStringDeclaration("url", "javascript:")).append(",")
					.append(jsonStringDeclaration("label", g.T("EDIT_TEMPLATE"))).append(",")
					.append(jsonStringDeclaration("icon", "edit")).append(",")
					.append(jsonDeclaration("custom", true)).append(",")
					.append(jsonDeclaration("enabled", true)).append(",")
					.append(jsonDeclaration("formVisible", true)).append(",")
					.append(jsonDeclaration("showLabel", true))
					.append("}");
				}
				
				if (update) {
					List<TreeView> tvs = g.getTreeViewsOfObject(obj.getName());
					if (tvs!=null) {
						for (TreeView tv : tvs) {
							if(comma) json.append(",");
							else comma = true;
							
							json.append("{")
							.append(jsonStringDeclaration("name", "treeview_"+tv.getName())).append(",")
							.append(jsonStringDeclaration("label", tv.getDisplay())).append(",")
							.append(jsonStringDeclaration("icon", "explorer")).append(",")
							.append(jsonDeclaration("enabled", true)).append(",")
							.append(jsonDeclaration("formVisible", true)).append(",")
							.append(jsonDeclaration("showLabel", true))
							.append("}");
						}
					}
				}
				
				if(context == 2 || context == 5) {
					// Context 5 falls in "update", so it gets a form link; context 2 gets a list
					// link. The link is URL-encoded as the deeplink parameter of the main URL and
					// prefixed with the server URL.
					String link = (update ? HTMLTool.getFormURL(obj, "nav=new") : HTMLTool.getListURL(obj, "nav=new")); 
					String url = g.getServerURL() + HTMLTool.getMainURL("mobile=true&deeplink=" + HTTPTool.encode(link));
					
					if(comma) json.append(",");
					else comma = true;
					
					json.append("{")
					.append(jsonStringDeclaration("name", "copydlink")).append(",")
					.append(jsonStringDeclaration("url", url)).append(",")
					.append(jsonStringDeclaration("label", g.T("COPY_DLINK"))).append(",")
					.append(jsonStringDeclaration("icon", "icon_link")).append(",")
					.append(jsonDeclaration("plus", true)).append(",")
					.append(jsonDeclaration("enabled", true)).append(",")
					.append(jsonDeclaration("showLabel", true)).append(",")
					.append(jsonDeclaration(context == 5 ? "formVisible" : "listVisible", true))
					.append("}");
				}
			}

			json.append("]");

			// Print templates
			json.append(",\"printtemplates\":[");
			if (obj.getPrintTemplates()!=null) {
				int n = 0;
				for (Map.Entry<String,PrintTemplate> e : obj.getPrintTemplates().entrySet()) {
					if (n++ > 0) json.append(",");
					json.append(JSONTool.printTemplateToJson(obj, row, e.getValue()));
				}
			}
			json.append("]");
			
			// Miniature
			if (!Tool.isEmpty(obj.getUIMiniature())) json.append(",").append(jsonStringDeclaration("uiSummary", obj.getUIMiniature()));
			
			// Group by
			List<ObjectField> gby = obj.getGroupByFields();
			// A null group-by list omits the key; an empty one writes an empty array.
			if (gby != null) {
				json.append(",\"groupBy\":[");

				for (int i=0; i<gby.size(); i++) {
					if (i>0) json.append(",");
					json.append("\"").append(jsonString(gby.get(i).getFullInput().replace(".", "__"))).append("\"");
				}

				json.append("]");
			}
		}

		if (all || creation || update) {
			// Template
			String tpl = obj.getUITemplate();
			// Only one of "template" or "uiTemplate" is written; a non-empty UI template takes
			// precedence.
			if (Tool.isEmpty(tpl)) {
				json.append(",").append(jsonStringDeclaration("template", obj.getTemplate()));
			} else {
				json.append(",").append(jsonStringDeclaration("uiTemplate", tpl));
			}
			
			// UI options
			boolean b = !obj.isReadOnlyFields();
			json.append(",").append(jsonDeclaration("canSave", obj.canSave() && b));
			json.append(",").append(jsonDeclaration("canSaveClose", obj.canSaveAndClose() && b));
			json.append(",").append(jsonDeclaration("canClose", obj.canClose()));
			
			if (creation) {
				json.append(",").append(jsonDeclaration("canSaveNew", obj.canSaveAndNew() && b));
				json.append(",").append(jsonDeclaration("canSaveCopy", obj.canSaveAndCopy() && b));
			}

			// State transitions
			ObjectField state = obj.getStatusField();
			// Transitions need both a status field and a row. The list needs at least two items
			// because the first one is skipped.
			if (state != null && row != null) {
				List<EnumItem> items = state.getList().getItems();
				if (items != null && items.size() > 1) {
					// Transitions are collected in a separate buffer, so the key is omitted when
					// no item carries a transition.
					StringBuilder t = new StringBuilder();
					
					for (int i=1; i<items.size(); i++) { // Skip the first item
						EnumItem item = items.get(i);
						FieldStateTransition tran = item.getTransition();
						if (tran != null) {
							if (t.length()>0) t.append(",");
							t.append("{").append(jsonStringDeclaration("transition", tran.getName()));
							t.append(",").append(jsonStringDeclaration("toState", item.getCode()));
							
							Action action = tran.getAction();
							if (action != null) {
								t.append(",").append(jsonStringDeclaration("name", action.getName()));
								t.append(",").append(jsonStringDeclaration("label", action.getDisplay(g.getLang())));
								t.append(",").append(jsonDeclaration("showLabel", action.showLabel()));

								// A transition action is enabled only if it is globally enabled
								// and also enabled for this row.
								boolean enabled = action.isEnabled() && obj.isActionEnable(row, action.getName());
								t.append(",").append(jsonDeclaration("enabled", enabled));

								String img = action.getImage();
								if (!Tool.isEmpty(img)) t.append(",").append(jsonStringDeclaration("icon", img));

								String help = action.getHelp(lang);

								if (!Tool.isEmpty(help)) t.append(",").append(jsonStringDeclaration("help", help));

								actionConfirm(action, obj, t);
							}

							t.append("}");
						}
					}

					if(t.length() > 0)
						json.append(",\"transitions\":[").append(t).append("]");
				}
			}
			
			// Views
			json.append(",\"views\":[");
			// The index counts every view, hidden ones included, so it matches the position in the
			// "views" array. Example: with views [A hidden, B, C] and default link C, defaultView
			// is 2. If the default link is A, it falls back to 1, the first visible view. If no
			// view is visible, the key is omitted.
			int defaultView = -1;
			int firstVisible = -1;
			for (int i=0; i<obj.getViews().size(); i++) {
				View view = (View)obj.getViews().get(i);

				if(i > 0) json.append(",");
				
				// Determine the first view which is visible and declared by default in the object metadata (<defaultlink>)
				boolean visible = (context == 5 ? obj.canReference(view.getTarget(), view.getReference()) : true);
				if(visible) {
					if(defaultView < 0 && view.getName().equals(obj.getDefaultLink()))
						defaultView = i;
					if(firstVisible < 0)
						firstVisible = i;
				}

				json.append(JSONTool.viewMetadataToJson(g, view, obj, false));
			}
			json.append("]");

			if (defaultView < 0) defaultView = firstVisible;			
			if(defaultView >= 0) json.append(",").append(jsonDeclaration("defaultView", defaultView));
			
			// Links
			json.append(",\"links\":[");
			for (int i=0; i<obj.getLinks().size(); i++) {
				Link link = (Link)obj.getLinks().get(i);
			
				if(i > 0) json.append(",");
				
				// The same context-5-only visibility rule applies to links.
				boolean visible = (context == 5 ? obj.canReference(link.getObjectName(), link.getFieldName()) : true);
				
				json.append("{").append(jsonStringDeclaration("object", link.getObjectName()));
				json.append(",").append(jsonStringDeclaration("field", link.getFieldName()));
				json.append(",").append(jsonDeclaration("order", link.getOrder()));
				json.append(",").append(jsonDeclaration("visible", visible));
				json.append(",").append(jsonDeclaration("minOccurs", link.getMinOccurs()));
				json.append(",").append(jsonDeclaration("maxOccurs", link.getMaxOccurs()));
				json.append(",").append(jsonDeclaration("cascadeCopy", link.isCascadeCopy()));
				json.append(",").append(jsonDeclaration("associate", link.isAssociable()));
				json.append(",").append(jsonStringDeclaration("label", link.getDisplay()));
				json.append(",").append(jsonStringDeclaration("plurallabel", link.getPluralDisplay()));
				// The rendering is written only when it differs from 'L'.
				if(link.getRendering() != 'L')
					json.append(",").append(jsonStringDeclaration("rendering", link.getRendering()));
				String childObject = link.getChildObject();
				if (childObject != null) json.append(",").append(jsonStringDeclaration("child", childObject));
				String childField = link.getChildField();
				if (childField != null) json.append(",").append(jsonStringDeclaration("childfk", childField));
				// This reuses the icon variable from the object header; its earlier value is no
				// longer needed here.
				icon = link.getIcon();
				if (!Tool.isEmpty(icon)) json.append(",").append(jsonStringDeclaration("icon", icon));					
				json.append("}");
			}
			json.append("]");
		}
		
		if (all || list) {
			// Crosstabs list
			json.append(",\"crosstabs\":[");
			// n is shared by the crosstab, place map and agenda lists and reset before each.
			int n = 0;
			if (obj.getCrosstabs()!=null) {
				for (Map.Entry<String, Crosstab> e : obj.getCrosstabs().entrySet()) {
					Crosstab ct = e.getValue();
					// A crosstab is listed only if it is enabled for the object and visible.
					if (obj.isCrosstabEnable(ct.getName()) && ct.isVisible()) {
						if (n++ > 0) json.append(",");
						json.append(ct.toJSONDefinition());
					}
				}
			}
			json.append("]");
			
			// Place maps list
			json.append(",\"placemaps\":[");
			if (obj.getPlaceMaps()!=null) {
				n = 0;
				for (Map.Entry<String,PlaceMap> e : obj.getPlaceMaps().entrySet()) {
					PlaceMap map = e.getValue();
					if (n++ > 0) json.append(",");
					json.append(map.toJSON(obj));
				}
			}
			json.append("]");

			// Agendas list
			json.append(",\"agendas\":[");
			if (obj.getAgendas()!=null) {
				n = 0;
				for (Map.Entry<String,Agenda> e : obj.getAgendas().entrySet()) {
					Agenda a = e.getValue();
					if (n++ > 0) json.append(",");
					json.append(a.toJSON(obj));
				}
			}
			json.append("]");
		}
		
		if (all || creation || update) {
			// Data maps
			List<List<Datamap>> dms = obj.getDataMap();
			if (!Tool.isEmpty(dms)) {
				int n = 0;
				json.append(",\"datamaps\":[");
				for (List<Datamap> dm : dms) {
					if (Tool.isEmpty(dm)) continue;
					// The first entry of each group supplies the group's name and object pair.
					// Groups that are empty, or that use an object the grant cannot access, are
					// skipped.
					Datamap first = dm.get(0);
					if (!g.accessObject(first.getObjectA()) || !g.accessObject(first.getObjectB())) continue; // Access not allowed to one of the datamap objects
					if (n > 0) json.append(",");
					json.append("{").append(jsonStringDeclaration("name", first.getName()));
					json.append(",").append(jsonStringDeclaration("objectA", first.getObjectA()));
					json.append(",").append(jsonStringDeclaration("objectB", first.getObjectB()));
					json.append(",\"maps\":[");
					for (int i=0; i<dm.size(); i++) {
						if (i > 0) json.append(",");
						Datamap d = dm.get(i);
						json.append("{").append(jsonStringDeclaration("inputA", d.getInputA()));
						json.append(",").append(jsonStringDeclaration("inputB", d.getInputB()));
						json.append(",").append(jsonStringDeclaration("type", d.getType()));
						json.append("}");
					}
					json.append("]}");
					// n advances only after a group is written, so skipped groups leave no stray
					// comma.
					n++;
				}
				json.append("]");
			}
		}

		// Predefined searches are written only in context 1, and only when the object allows them.
		if (search && obj.isPredefSearch()) {
			// Predefined searches
			json.append(",\"predefSearch\":[");
			List<PredefinedSearch> ps = g.getPredefinedSearch(obj.getName());
			for (int i=0; ps!=null && i<ps.size(); i++) {
				if (i > 0) json.append(",");
				json.append(ps.get(i).toJSON(obj));
			}
			json.append("]");
		}


		// This closes the root object opened at the start.
		return json.append("}").toString();
	}

}
