/*
 * Builds a side-by-side comparison form for two to five selected rows of an object and, when the
 * form is posted back with action "merge", merges the other rows into the first one. display is
 * the entry point: it locks the user's Grant, checks the selection, acts on the posted action and
 * otherwise renders the form through displayComparator. displayComparator stores the rows it reads
 * in the values field, with a merge-master row placed first, and merge later reads that same list.
 * A merge post therefore only acts after this same instance has rendered the form. Radio buttons
 * choose which row's value each field keeps, and checkboxes choose which rows' linked records are
 * carried over.
 */
package com.lanvono.webapp;

import com.lanvono.util.FieldArea;
import com.lanvono.util.Grant;
import com.lanvono.util.Link;
import com.lanvono.util.ObjectCore;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.util.tools.Parameters;
import com.lanvono.webapp.tools.ServletParameters;
import com.lanvono.webapp.tools.ServletTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Comparaison et fusion
 * 
 */
public class ObjectMerge {

	// =================================================================================================================
	// IMPLEMENTATION

	private List<String[]> values = null;

	/**
	 * Affichage principal
	 * @param obj Objet courant
	 * @param params Paramètres HTML
	 * @param nav Navigateur
	 * @return Code HTML
	 */
	public String display(ObjectDB obj, ServletParameters params, Navigator nav){
		// The whole request runs under a lock on the Grant, so requests sharing it cannot
		// interleave filling and reading values.
		Grant g = obj.getGrant();
		synchronized(g){
			List<String> rowIds = obj.getSelectedIds();
			// A selection of 6 ids, or of a single id, sends the user back with the MERGE_FEW
			// warning.
			if(rowIds==null || rowIds.size()<2 || rowIds.size()>5)
				return back(obj, nav, "MERGE_FEW#WARNING");

			ObjectContextWeb ctx = new ObjectContextWeb();
			ctx.formName = "objmerge";
			ctx.update = true;
			ctx.merge = true;

			String action = params.getParameter("action");
			if("merge".equals(action)) {
				// The merge uses the rows stored by the previous render, not rowIds read now.
				merge(obj, rowIds, this.values, params, ctx);
				if(Tool.isEmpty(ctx.getErrors())) { // En cas d'erreur pas de redirection pour pouvoir afficher le message
					// Suppression de la liste des IDs en mémoire
					obj.resetSelectedIds();
					return back(obj, nav, "MERGE_OK#INFO");
				}
			} else if("close".equals(action)) {
				return back(obj, nav, null);
			}

			// This is reached on first display, on reload and after a merge that reported errors.
			// The form is then rebuilt, and its messages area shows those errors.
			StringBuilder h = new StringBuilder();
			// displayComparator returns false when fewer than two selected rows could be read, and
			// that becomes an access-denied redirect.
			if(!displayComparator(obj, rowIds, h, params, ctx)) return back(obj, nav, "ACCESS_DENIED#INFO");
			String icon = obj.getIconCode();
			if(Tool.isEmpty(icon)) icon = "object";
			return HTMLTool.title(g, Tool.toHTML(g.T("MERGE")+" "+obj.getDisplay()), icon, null /*theme*/, nav!=null?nav.display(g):null, null) + h.toString();
		}
	}

	/**
	 * In responsive mode this returns a script that redirects to the object's list, ignoring nav
	 * and message. Otherwise it clears values and returns a "REDIRECT:" marker with the
	 * navigator's URL and the message appended as _msg. nav is dereferenced only in that second
	 * branch.
	 */
	private String back(ObjectDB obj, Navigator nav, String message){
		if (obj.getGrant().isResponsive()) {
			return HTMLTool.jsBlock(HTMLTool.redirectJS(HTMLTool.getListURL(obj, null)));
		} else {		
			this.values = null;
			String redirect = "REDIRECT:"+nav.getURL();
			if(message!=null) redirect = ServletTool.append(redirect, "_msg", message);
			return redirect;
		}
	}

	/*
	 * Comparaison des valeurs (pour options)
	 */
	private boolean displayComparator(ObjectDB object, List<String> rowIds, StringBuilder h, Parameters params, ObjectContextWeb ctx) {
		Grant g = object.getGrant();

		// Objet pour lecture des valeurs
		ObjectDB obj = g.getTmpObject(object.getName());
		obj.resetFilters();

		// Valeurs à afficher (clef primaire > 1ère colonne)
		this.values = new ArrayList<>();
		// Ids that select cannot read are skipped, so values can be shorter than rowIds.
		for(int i=0; i<rowIds.size(); i++) {
			if(obj.select(rowIds.get(i))) {
				if(obj.isMergeMaster()) // La valeur master doit être à la première ligne
					this.values.add(0, obj.getValues());
				else
					this.values.add(obj.getValues());
			}
		}
		if(this.values.size()<2) return false;
		// Loading the kept row makes the area visibility and style checks below see its values.
		obj.setValues(values.get(0));

		h.append("<div class=\"workborder\">");
		String actionId = HTMLTool.getFormInputId(ctx.formName, "action");
		// onsubmit blocks posting while the hidden action is empty, so the form is only posted by
		// the three buttons, which set it first.
		h.append(HTMLTool.openForm(ctx.formName, HTMLTool.getMergeURL(object), "post", false, "onsubmit=\"return $('#"+actionId+"').val()!='';\""));
		h.append("<input type=\"hidden\" name=\"object\" value=\""+object.getName()+"\">");
		h.append("<input type=\"hidden\" name=\"inst\" value=\""+object.getInstanceName()+"\">");
		h.append("<input type=\"hidden\" id=\""+actionId+"\" name=\"action\" value=\"\">");

		h.append("<table><tr><td class=\"worktool\">");
		String formId = HTMLTool.getFormId(ctx.formName);
		h.append("<input type=\"button\" class=\"button\" value=\""+Tool.toHTML(g.T("RELOAD"))+"\" onclick=\"$('#"+actionId+"').val('reload'); $('#"+formId+"').submit();\">&nbsp;");
		h.append("<input type=\"button\" class=\"buttonaction\" value=\""+Tool.toHTML(g.T("MERGE"))+"\" onclick=\"$('#"+actionId+"').val('merge'); $('#"+formId+"').submit()\">");
		h.append("<input type=\"button\" class=\"button\" value=\""+Tool.toHTML(g.T("CLOSE"))+"\" onclick=\"$('#"+actionId+"').val('close'); $('#"+formId+"').submit()\">");
		h.append("</td><td>");
		h.append("<div style=\"margin-left:10px;\">").append(Tool.toHTML(g.T("MERGE_HELP")).replace("\n", "<br/>")).append("</div>");
		h.append("</td></tr></table>");

		// Messages
		h.append(ObjectFormTemplate.displayMessages(object, ctx, false, "HEAD"));

		h.append("<table class=\"workform\">");

		List<String> refs = new ArrayList<>(); // Champs déjà affichés (liens multiples)

		// Champs
		for(int i=0; i<obj.getFieldAreas().size(); i++) {
			FieldArea fa = obj.getFieldAreas().get(i);
			if(fa.isVisible() && obj.isAreaVisible(fa, true, false)) {
				if (fa.isTitleVisible()) {
					String title = "<div class=\"tab_form\">";
					if (!Tool.isEmpty(fa.getIcon())) title += "<img class=\"icon\" src=\"" + HTMLTool.getResourceIconURL(g, fa.getIcon()) + "\" class=\"workarea\" title=\"\">&nbsp;";
					title += Tool.toHTML(fa.getDisplay());
					title += "</div>";
					// colspan is one label cell plus a radio cell and a value cell per row: with 3
					// rows it is 7.
					h.append("<tr><td class=\"workareatitle\" colspan=\"" + (this.values.size() * 2 + 1) + "\">").append(title).append("</td></tr>");
				}

				for(int j=0; j<fa.getNbFields(); j++) {
					ObjectField f = fa.getField(j);
					ObjectField fk = obj.getRootField(f);
					// Fields that are forbidden, directly or through their root reference field,
					// are left out, and so are computed fields.
					if(obj.isFieldForbidden(f) || (fk!=null && obj.isFieldForbidden(fk))) continue;
					if(!Tool.isEmpty(f.getCalcExpr())) continue;
					boolean visible = ctx.isFieldVisible(obj, f, true);
					h.append("<tr"+(visible?"":" style=\"display:none;\"")+">");
					ObjectField refId = obj.getRootField(f);
					boolean reqField = (f.isFunctId() || f.isRequired()) && (refId!=null && refId.isRequired() || !f.isReferenced());
					String cls = "workfieldname"+(reqField?" workrequired":"")+(f.isReferenced()?" workreference":"");
					String id = HTMLTool.getFormInputId(ctx.formName, f.getInput());
					String label = HTMLTemplate.standardFieldnameCell(Tool.toHTML(f.getDisplay()), null, cls, id, visible);
					h.append(label);
					int fieldIndex = f.getIndex(obj);
					// Colonne en mémoire pour la colonne 1
					String m = params.getParameter(fk==null?f.getInput():fk.getInput());
					// Integer.parseInt throws on a posted value that is not numeric.
					int sel = Tool.isEmpty(m) ? 0 : Integer.parseInt(m);
					for(int k=0; k<this.values.size(); k++) {
						String radio = "&nbsp;";
						if(visible) {
							if(fk==null)
								radio = "<input type=\"radio\" name=\""+f.getInput()+"\" value=\""+k+"\""+(sel==k?" checked":"")+">";
							else if(!refs.contains(fk.getInput()+":"+k)) {
								radio = "<input type=\"radio\" name=\""+fk.getInput()+"\" value=\""+k+"\""+(sel==k?" checked":"")+">";
								refs.add(fk.getInput()+":"+k);
							}
						}
						h.append("<td class=\"worktool\">").append(radio).append("</td>");
						String value = this.values.get(k)[fieldIndex];
						// The field's own value is saved and restored around displayField so that
						// rendering one column does not leave it holding another row's value. The
						// ".k" suffix keeps each column's inputs apart from the radio names.
						String v = f.getValue();
						f.setValue(value);
						String field = ObjectFormTemplate.displayField(obj, f, f.getInput()+"."+k /*name*/, value, ctx, null /*onc*/, false /*create*/, null /*btns*/, null /*attrs*/);
						f.setValue(v);
						ctx.tab += (f.getList()!=null?f.getList().getItems().size():0) + 5;
						cls = obj.getStyle(f, value);
						String cell = HTMLTemplate.standardFieldCell(field, cls, id, visible);
						h.append(cell);
					}
					h.append("</tr>");
				}
			}
		}

		// Liens
		String[] lib = obj.getGrant().T("MERGE_LINK").split("[|]");
		for(int i=0; i<obj.getLinks().size(); i++) {
			Link link = obj.getLinks().get(i);
			if(link.isVisible() && link.getDeleteCascade()!=ObjectCore.DEL_IGNORE && g.accessObject(link.getObjectName())) {
				if(!obj.canReference(link.getObjectName(), link.getFieldName())) continue;
				ObjectDB child = g.getPanelObject(link.getObjectName(), link.getFieldName());
				ObjectField ref = child.getField(link.getFieldName());
				String l = link.getObjectName()+";"+link.getFieldName();
				// When nothing is posted under this name, for example on first display, every
				// column starts checked.
				String[] checks = params.getParameters(l);
				String icon = child.getIconCode();
				if(icon==null) icon = "object";
				String title = "<div class=\"tab\">";
				title += "<img class=\"icon\" src=\"" + HTMLTool.getResourceIconURL(g, icon) + "\" class=\"workarea\" title=\"\">&nbsp;";
				title += Tool.toHTML(link.getDisplay());
				title += "</div>";
				h.append("<tr><td class=\"workareatitle\" colspan=\"" + (this.values.size() * 2 + 1) + "\">").append(title).append("</td></tr>");
				h.append("<tr><td>&nbsp;</td>");
				for(int j=0; j<this.values.size(); j++) {
					child.resetFilters();
					// For each row, the child is filtered on that row's id through the link field,
					// and getCount gives how many linked records the row has.
					child.storeParentContext(obj, link.getFieldName(), this.values.get(j));
					ref.setFilter(this.values.get(j)[0]);
					long count = child.getCount();
					boolean sel = checks==null;
					for(int k=0; !sel && checks!=null && k<checks.length; k++)
						sel = String.valueOf(j).equals(checks[k]);
					String rows = " "+lib[count>0?1:0];
					String check = "<input type=\"checkbox\" name=\""+l+"\" value=\""+j+"\""+(sel==true?" checked":"")+">";
					h.append("<td class=\"worktool\">").append(check).append("</td>");
					h.append("<td class=\"workfield\">").append(count).append(rows).append("</td>");
				}
				h.append("</tr>");
			}
		}
		
		// Lien objet/référence au méta-objet
		List<String> mo = g.getMetaObjectFields();
		// Each entry has the form "objectName:inputName". The child's field is filtered on
		// "thisObject:rowId", and the section only appears when the field's meta-object list is
		// null or names this object.
		for(int i=0; mo!=null && i<mo.size(); i++) {		
			String key = mo.get(i);
			String[] p = key.split(":");
			String moName = p[0];
			if(g.accessObject(moName)) {
				String moInput = p[1];
				ObjectDB child = g.getTmpObject(moName);
				ObjectField ref = child.getInput(moInput);
				if(ref!=null) {
					List<String> limited = ref.getMetaObjectList();
					if(limited==null || limited.contains(obj.getName())) {
						String[] checks = params.getParameters(key);
						String icon = child.getIconCode();
						if(icon==null) icon = "object";
						String title = "<div class=\"tab\">";
						title += "<img class=\"icon\" src=\"" + HTMLTool.getResourceIconURL(g, icon) + "\" class=\"workarea\" title=\"\">&nbsp;";
						title += Tool.toHTML(child.getDisplay());
						title += "</div>";
						h.append("<tr><td class=\"workareatitle\" colspan=\"" + (this.values.size() * 2 + 1) + "\">").append(title).append("</td></tr>");
						h.append("<tr><td>&nbsp;</td>");
						for(int j=0; j<this.values.size(); j++) {
							child.resetFilters();
							ref.setFilter(obj.getName()+":"+this.values.get(j)[0]);
							long count = child.getCount();
							boolean sel = checks==null;
							for(int k=0; !sel && checks!=null && k<checks.length; k++)
								sel = String.valueOf(j).equals(checks[k]);
							String rows = " "+lib[count>0?1:0];
							String check = "<input type=\"checkbox\" name=\""+key+"\" value=\""+j+"\""+(sel==true?" checked":"")+">";
							h.append("<td class=\"worktool\">").append(check).append("</td>");
							h.append("<td class=\"workfield\">").append(count).append(rows).append("</td>");
						}
						h.append("</tr>");
					}
				}
			}
		}
		
		h.append("</table>");
		h.append(HTMLTool.closeForm(ctx.formName));
		h.append("</div>");
		
		return true;
	}

	/**
	 * Builds a map from field input or link key to the chosen column indexes, then calls the
	 * object's merge with the ids of every column except 0. Any errors are added to the form's
	 * HEAD messages.
	 */
	private void merge(ObjectDB object, List<String> rowIds, List<String[]> values, Parameters params, ObjectContextWeb ctx) {
		if(values==null || values.size()<2) return;
		Grant g = object.getGrant();
		ObjectDB obj = g.getTmpObject(object.getName());
		synchronized(obj){
			obj.setValues(values.get(0));
			List<String> ids = new ArrayList<>();
			for(int i=1; i<values.size(); i++)
				ids.add(values.get(i)[0]);
			HashMap<String, List<Integer>> map = new HashMap<>();
			
			for(int i=0; i<obj.getFields().size(); i++) {
				ObjectField f = obj.getField(i);
				// Timestamp fields are never taken from another row.
				if(f.isTimestampField()) continue;
				String radio = params.getParameter(f.getInput()); // On cherche un radio checked
				// A missing radio value or "0" keeps the master's value. An empty string parses as
				// 0 and is then dropped by the idx check.
				if(radio==null || "0".equals(radio)) continue; // On ne fait rien pour la valeur master
				int idx = Tool.isEmpty(radio) ? 0 : Integer.parseInt(radio);
				if(idx != 0) {
					List<Integer> list = new ArrayList<>();
					list.add(idx);
					map.put(f.getInput(), list);
				}
			}
			for(int i=0; i<obj.getLinks().size(); i++) {
				Link link = obj.getLinks().get(i);
				if(link.isVisible() && link.getDeleteCascade()!=ObjectCore.DEL_IGNORE && g.accessObject(link.getObjectName())) {
					if(!obj.canReference(link.getObjectName(), link.getFieldName())) continue;
					// These keys match the checkbox names used in the form. Unlike the form's
					// default, a link with no posted checks adds no columns to the map.
					String lnk = link.getObjectName()+";"+link.getFieldName();
					String[] checks = params.getParameters(lnk);
					for(int j=0; j<values.size(); j++) {
						boolean found = false;
						for(int k=0; !found && checks!=null && k<checks.length; k++)
							found = String.valueOf(j).equals(checks[k]);
						if(found) {
							List<Integer> list = map.get(lnk);
							if(list==null) {
								list = new ArrayList<>();
								map.put(lnk, list);
							}
							list.add(j);
						}
					}
				}
			}
			List<String> mo = g.getMetaObjectFields();
			for(int i=0; mo!=null && i<mo.size(); i++) {		
				String key = mo.get(i);
				// Meta-object keys are collected for every configured entry that has checked
				// columns.
				String[] checks = params.getParameters(key);
				for(int j=0; j<values.size(); j++) {
					boolean found = false;
					for(int k=0; !found && checks!=null && k<checks.length; k++)
						found = String.valueOf(j).equals(checks[k]);
					if(found) {
						List<Integer> list = map.get(key);
						if(list==null) {
							list = new ArrayList<>();
							map.put(key, list);
						}
						list.add(j);
					}
				}
			}			
	
			// ids follows the order of values from index 1 on. Map indexes are positions in
			// values, and for links and meta-objects they can include 0.
			List<String> err = obj.merge(ids, map);
			if(!Tool.isEmpty(err)) ctx.addMessages(obj, err, g, "HEAD"); 
		}
	}
}
