/*
 * Builds the HTML for an object's edit form by filling the object's form template with rendered
 * fields, buttons, messages and collapsible or tabbed areas. substituteTemplate drives the
 * template path: it runs substituteArea once per field area, and that calls displayField and
 * displayFieldButtons for each field. It then replaces value, panel and area tags through
 * buildPanelAreas and buildAreas. These calls share state: ctx.tab supplies consecutive tabindex
 * values, refButtons keeps reference buttons from being drawn twice for one root field, hiddens
 * collects hidden inputs for invisible fields, and panelAreas returns the div id of each panel.
 */
package com.lanvono.webapp;

import com.lanvono.objects.Modeler.Model;
import com.lanvono.util.AppLog;
import com.lanvono.util.Datamap;
import com.lanvono.util.EnumItem;
import com.lanvono.util.FieldArea;
import com.lanvono.util.Grant;
import com.lanvono.util.LinkDatamap;
import com.lanvono.util.ObjectContext;
import com.lanvono.util.ObjectCore;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.ObjectFieldList;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.util.tools.HTTPTool;
import com.lanvono.webapp.tools.ServletTool;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Web Lanvono(R) form template
 */
public class ObjectFormTemplate extends HTMLTemplate {
	/** Minimum input size */
	@SuppressWarnings("hiding")
	public static final int FIELD_SIZE_INPUT_MIN = 5;
	/** Maximum input size */
	@SuppressWarnings("hiding")
	public static final int FIELD_SIZE_INPUT_MAX = 100;

	/**
	 * Constructor of the class
	 * @param obj Object committed to forms
	 */
	public ObjectFormTemplate(ObjectDB obj) {
		// Uses the object's own template text, the fixed form name "objectform" and the object's
		// grant, so one template instance serves one object.
		super(obj.getTemplate(), "objectform", obj.getGrant());
	}

	/**
	 * Substitute values template for object
	 * @param obj Object committed to forms
	 * @deprecated
	 */
	@Deprecated
	public void substituteValues(ObjectDB obj) {
		// Substitute values for each field
		for(int idx1=m_template.indexOf("[VALUE:"); idx1!=-1; idx1=m_template.indexOf("[VALUE:")) {
			// Each pass searches again from the start for the next [VALUE:input] tag and replaces
			// the whole tag, so every tag is handled once and in document order.
			int idx2 = m_template.indexOf("]", idx1);
			// The offset of "VALUE".length()+2, which is 7, skips the opening "[VALUE:" and leaves
			// only the input name between it and the closing bracket.
			String input = m_template.substring(idx1+"VALUE".length()+2, idx2);
			ObjectField field = obj.getInput(input);
			// An input name that the object does not know becomes an empty string, so unknown tags
			// vanish instead of staying in the page. Known fields are shown in their GUI form.
			String value = field==null ? "" : obj.convertServiceToGui(field, field.getValue());
			// idx2+1 takes in the closing bracket, so nothing of the tag is left behind.
			m_template = m_template.replace(idx1, idx2+1, value);
		}
	}

	/**
	 * Build the area templates
	 * @param obj Object committed to forms
	 * @param ctx Object context
	 * @param tpl Current template content
	 * @param areas List of fields area templates
	 * @param areasVisible List of areas visibility
	 * @param areasDisp List of areas titles
	 * @param page HTML page
	 * @return The template with areas
	 * @deprecated
	 */
	@Deprecated
	public static String buildAreas(ObjectDB obj, ObjectContextWeb ctx, String tpl, List<String> areas, List<Boolean> areasVisible, List<String> areasDisp, HTMLPage page) {
		// Tags have the form [AREA:list] or [AREA:list:mode], where list holds one area index or
		// placeholder, or several separated by commas (drawn as tabs). The end bracket is searched
		// from the tag start, so the list must not contain "]".
		int idx1 = tpl.indexOf("[AREA:"), idx2 = tpl.indexOf("]", idx1);
		// Substitute areas
		while (idx1 != -1) {
			// 6 is the length of "[AREA:". Splitting on ":" gives the list in part 0 and the
			// optional mode in part 1.
			String[] zonesdef = tpl.substring(idx1+6,idx2).split(":");
			String zoneslist = zonesdef[0];
			// With no mode the area can be collapsed. Mode "=" makes it fixed, and "-" makes it
			// collapsible and starts it collapsed. For example, [AREA:2:-] gives collapsible=true
			// and collapsed=true, while [AREA:2:=] gives both false.
			boolean collapsible = zonesdef.length == 1 || (zonesdef.length > 1 && !"=".equals(zonesdef[1])), collapsed = zonesdef.length > 1 && "-".equals(zonesdef[1]);
			String	[] zones = zoneslist.split(",");
			// One entry gives a single boxed area. Several entries, such as "1,3", give one tabbed
			// block.
			if (zones.length == 1) {
				// Simple cell
				int n = -1;
				try {
					// A numeric entry is an index into the lists built by substituteArea. Any
					// other entry leaves n at -1 and is read as a placeholder.
					n = Integer.parseInt(zones[0]);
				} catch (NumberFormatException nfe) { }
				if (n == -1) { // Placeholder
					// A placeholder is "divId;title;url". The title goes through page.T when it is
					// not empty. The optional URL is included in the div as a JSP include.
					String[] z = zones[0].split(";");
					String title = z.length > 1 && !"".equals(z[1]) ? page.T(z[1]) : null;
					String url = z.length > 2 ? z[2] : null;
					// The row id of the current object is added to the included URL, so the
					// included page knows which record it belongs to.
					if (url != null) url = ServletTool.append(url, "row_id", obj.getRowId());
					// A placeholder area can be collapsed only when it has a title, because the
					// header holds the collapse control.
					tpl = tpl.substring(0, idx1) +
						HTMLTool.simpleArea(page.getGrant(), ctx.formName, "blankarea_"+z[0], title,
												"<div id=\""+z[0]+"\">"+(url==null?"":ServletTool.jspInclude(url))+"</div>",
												collapsible && title!=null, collapsed, 0, obj, true) + tpl.substring(idx2+1);
				} else { // Built area
					StringBuilder zone = new StringBuilder();
					// The area is filled only when its index exists in the visibility list and its
					// flag is true. Otherwise zone stays empty and the tag is removed.
					if (areasVisible.size() > n && areasVisible.get(n)) {
						zone.append("<table>");
						// Nested [AREA: tags inside the area content are renamed to [_XXAREAXX_:,
						// so the outer loop does not expand them in this pass. The final
						// replaceAll turns them back.
						zone.append(areas.get(n).replaceAll("\\[AREA:", "[_XXAREAXX_:"));
				 		zone.append("</table>");
				 	} // Else line: No item to display, area hidden
					// area title
					String title = areasVisible.size() > n ? areasDisp.get(n) : "";
					// An empty title becomes null, which also turns off the collapse feature when
					// the area is built.
					if ("".equals(title)) {
						title = null;
					}
					// An area with no content removes its tag completely, so a hidden area leaves
					// no empty frame.
					tpl= tpl.substring(0,idx1) +
						(zone.length() == 0 ? "" :
					 	 HTMLTool.simpleArea(page.getGrant(), ctx.formName, "area_" + n,
												 title,
							 					 zone.toString(),
												 collapsible && title!=null, collapsed, 0, obj, true)
					 	) + tpl.substring(idx2 + 1);
				}
			} else {
				// Multiple tabs
				String pattern = zoneslist.replaceAll(",","x")+"_tab";
				// The three arrays run in step with the list entries. An index that is not visible
				// keeps a null title, null content and visib false. The tab id pattern joins the
				// list with "x", so "1,3" gives "1x3_tab".
				String[] titles = new String[zones.length];
				String[] contents = new String[zones.length];
				boolean[] visib =   new boolean[zones.length];
				boolean first = true;
				for (int i = 0; i < zones.length; i++) {
					int n = -1;
					try {
						n = Integer.parseInt(zones[i]);
					} catch (NumberFormatException nfe) { }

					// A placeholder tab gets a translated title from its second segment and an
					// empty div that is filled on the client side. It is always marked visible.
					if (n == -1) { // Placeholder
						String[] z = zones[i].split(";");
						titles[i] = page.T(z[1]);
						contents[i] = "<div id=\""+z[0]+"\"></div>";
						visib[i] = true;
					} else if (areasVisible.size() > n && areasVisible.get(n)) {
						// A visible numeric area gives its title and its wrapped rows, with nested
						// area tags escaped as in the single case.
						titles[i] = areasDisp.get(n);
						visib[i] = true;
			      		StringBuilder tmp = new StringBuilder();
						tmp.append("<table>");
						tmp.append(areas.get(n).replaceAll("\\[AREA:","[_XXAREAXX_:"));
		                tmp.append("</table>");
		                contents[i] = tmp.toString();
						// first becomes false only when a numbered area is visible. While it stays
						// true, the whole tag is replaced by an empty string instead of a tab
						// block.
						first = false;
					}
				}
				// Building area full string
				tpl = tpl.substring(0,idx1) + (first ? "":HTMLTool.multipleArea(page.getGrant(), ctx.formName, pattern, titles, contents, visib, 0, collapsible, collapsed, null, 0, obj)) + tpl.substring(idx2+1);
			}

			// The template has been rebuilt, so the search restarts from the beginning. Replaced
			// tags are gone and escaped nested tags no longer match.
			idx1 = tpl.indexOf("[AREA:");
			idx2 = tpl.indexOf("]", idx1);
		}
		// Replaces all [_XXAREAXX_: by [AREA:
		return tpl.replaceAll("\\[_XXAREAXX_:", "[AREA:");
	}

	/**
	 * Build the panel areas templates
	 * @param obj Object committed to forms
	 * @param ctx Object context
	 * @param tpl Current template content
	 * @param panelAreas Panel areas (view name as key, <code>div</code> identifier as value)
	 * @return The template with areas
	 * @deprecated
	 */
	@Deprecated
	public static String buildPanelAreas(ObjectDB obj, ObjectContextWeb ctx, String tpl, Map<String,String> panelAreas) {
		// No panels for create, copy and delete
		boolean noPanel = ctx.create || ctx.copy || ctx.delete;

		// Replaces [PANEL:views] and [PANEL:views:mode] tags with areas whose content is loaded by
		// script from a panel URL. The mode follows the same "=" and "-" rules as area tags. Each
		// view that is drawn is recorded in panelAreas.
		int idx1 = tpl.indexOf("[PANEL:"),	idx2 = tpl.indexOf("]", idx1);
		// Substitute areas
		while (idx1 != -1) {
			// When the context is in create, copy or delete mode, each panel tag is removed
			// without output, so no linked lists appear on those screens.
			if (noPanel) {
				// No panels for create, copy and delete
				tpl = tpl.substring(0, idx1) + tpl.substring(idx2 + 1);
			} else {
				// 7 is the length of "[PANEL:". The split on ":" gives the view list and the
				// optional collapse mode.
				String[] zonesdef = tpl.substring(idx1+7,idx2).split(":");
				String viewslist = zonesdef[0];
				boolean collapsible = zonesdef.length == 1 || (zonesdef.length > 1 && !"=".equals(zonesdef[1])), collapsed = zonesdef.length > 1 && "-".equals(zonesdef[1]);
				String[] views = viewslist.split(",");
				// One view gives a single area. Several views, separated by commas, give one
				// tabbed block.
				if (views.length == 1) {
					// Simple view
					String view = views[0];
					// A view is written "ObjectName;fieldName". The field part is optional and is
					// null when it is missing.
					String[] viewParams = view.split(";");
					String viewObjectName = viewParams[0];
					String viewFieldName = viewParams.length > 1 ? viewParams[1] : null;
					// The panel is drawn only when the object can reference that view. Otherwise
					// its tag is removed.
					if (obj.canReference(viewObjectName, viewFieldName)) {
						// The parent context is stored under the "panel_" prefix before any panel
						// output, so the panel request can find its parent object.
						ObjectDB.storeParentContext("panel_", obj, viewObjectName, viewFieldName, null);
						// The label is the view's display text in the grant language. When
						// reference counting is on and a field is named, the count is added in
						// parentheses, as in "Contacts (12)".
						String label = obj.getView(view).getDisplay(obj.getGrant().getLang());
						if(obj.isRefCount() && (viewFieldName!=null) && (viewFieldName.length()>0)) {
							label = label + " (" + obj.getRefCount(viewObjectName, viewFieldName) + ")";
						}
						StringBuilder zone = new StringBuilder();
						// The div id is derived from the form name and "<object>_<field>_content",
						// so each view gets its own target on the page.
						String divId = HTMLTool.getFormAreaId(ctx.formName, viewObjectName+"_"+viewFieldName+"_content");
						zone.append(HTMLTool.simpleArea(obj.getGrant(), ctx.formName, viewObjectName+"_"+viewFieldName,
														Tool.toHTML(label),
														"<div id=\""+divId+"\"></div>",
														collapsible, collapsed, 0, obj, true));

						// The area starts with an empty div. The script then calls fillDivWithURL
						// with the view, the div id, the parent form and the process flag, so the
						// panel content is loaded after the page is delivered.
						zone.append(HTMLTool.jsBlock("fillDivWithURL('"+divId+"', '"+HTMLTool.getPanelURL(obj,"view="+view+"&divid="+divId+"&parentform="+ctx.formName+"&process="+ctx.process)+"', true);"));
						tpl = tpl.substring(0,idx1) + zone + tpl.substring(idx2 + 1);
						// The caller gets back the div id for each view that was drawn. A view
						// that is not referenceable is left out.
						panelAreas.put(view, divId);
					} else {
						// Without access to the view, the tag is removed completely.
						tpl = tpl.substring(0, idx1) + tpl.substring(idx2 + 1);
					}
				} else {
					// The tab id pattern is built from the view list, with commas turned into "x"
					// and semicolons into "_". For example, "A;f,B;g" gives "A_fxB_g_tab".
					String pattern = viewslist.replaceAll(",", "x").replaceAll(";","_")+"_tab";
					String[] titles = new String[views.length];
					String[] contents = new String[views.length];
					boolean[] visib = new boolean[views.length];
					StringBuilder scripts = new StringBuilder("<script type=\"text/javascript\">");
					boolean first = true;
					for(int i = 0; i < views.length; i++) {
						String view = views[i];
						String[] viewParams = view.split(";");
						String viewObjectName = viewParams[0];
						String viewFieldName = viewParams.length > 1 ? viewParams[1] : null;
						if (obj.canReference(viewObjectName, viewFieldName)) {
							ObjectDB.storeParentContext("panel_", obj, viewObjectName, viewFieldName, null);
							titles[i] = obj.getView(view).getDisplay(obj.getGrant().getLang());
							if(obj.isRefCount() && (viewFieldName!=null) && (viewFieldName.length()>0)) {
						           titles[i] = titles[i] + " (" + obj.getRefCount(viewObjectName, viewFieldName) + ")";
							}
							// The divs of the tabs are named panel_<pattern>_<i>, so each tab
							// index has its own load target.
							contents[i] = "<div id=\"panel_"+pattern+"_"+i+"\"></div>";
							visib[i] = true;
							// One load call per visible tab is gathered into a single script
							// block, which is emitted after the tab markup.
							scripts.append("fillDivWithURL('panel_"+pattern+"_"+i+"', '"+HTMLTool.getPanelURL(obj,"view="+view+"&divid=panel_"+pattern+"_"+i+"&parentform="+ctx.formName+"&process="+ctx.process)+"', true);");
							first = false;
							// The name of the tab div is recorded for this view, matching the id
							// used in the content and in the script.
							panelAreas.put(view, "panel_"+pattern+"_"+i);
						}
					}
					scripts.append("</script>");
					// When no view could be referenced, both the tabs and the script are left out
					// and the tag just disappears.
					tpl = tpl.substring(0,idx1) + (first ? "":HTMLTool.multipleArea(obj.getGrant(), ctx.formName, pattern, titles, contents, visib, 0, collapsible, collapsed, null, 0, obj) + scripts) + tpl.substring(idx2+1);
				}
			}
			idx1 = tpl.indexOf("[PANEL:");
			idx2 = tpl.indexOf("]", idx1);
		}
		return tpl;
	}

	/**
	 * Display messages block for a specified line (data or actions)
	 * @param obj Object
	 * @param ctx Object context
	 * @param inlinedMsg Inlined messages or not
	 * @param lineId Line identifier (HEAD or FOOT or data_XX or fields_XX)
	 * @return HTML code messages block
	 */
	public static String displayMessages(ObjectDB obj, ObjectContextWeb ctx, boolean inlinedMsg, String lineId) {
		// Wraps the messages of one line key in a div with the form's "messages" row id. The div
		// is written even when there are no messages, so scripts can find it later.
		StringBuilder t = new StringBuilder();
		t.append("<div id=\"" + HTMLTool.getFormRowId(ctx.formName, "messages") + "\">");
		// Messages are grouped by line key: HEAD, FOOT, or a per-row key. A key with no list gives
		// an empty div.
		List<ObjectContext.FormMessage> vfm = ctx.messages.get(lineId);
		for (int i = 0; vfm != null && i < vfm.size(); i++) {
			ObjectContext.FormMessage fm = vfm.get(i);
			// In inlined mode, messages tied to a field are skipped here, because displayField
			// shows them next to their field. Messages with no field still appear.
			if (!inlinedMsg || fm.field == null)
				t.append(fm.display);
		}
		t.append("</div>");
		return t.toString();
	}

	/**
	 * Display popup messages
	 * @param obj Object
	 * @param ctx Object context
	 * @param url Document to redirect to (if null, don't redirect)
	 * @return HTML code messages
	 */
	public static String displayPopupMessages(ObjectDB obj, ObjectContextWeb ctx, String url) {
		// Only HEAD messages are used. Each message is JS-escaped and ended with a literal \n, so
		// they show as separate lines in one dialog.
		String script = "";
		List<ObjectContext.FormMessage> vfm = ctx.messages.get("HEAD");
		if (vfm != null && !vfm.isEmpty()) {
			StringBuilder t = new StringBuilder();
			for (int i = 0; i < vfm.size(); i++) {
				ObjectContext.FormMessage fm = vfm.get(i);
				// The "\\n" in Java produces the two characters backslash and n inside the
				// JavaScript string literal, and the dialog turns them into line breaks.
				t.append(Tool.toJS(fm.display) + "\\n");
			}
			// With a URL, the redirect runs in the OK callback, so the user reads the messages
			// before leaving the page.
			script = "Lanvono.UI.okDialog('" + t.toString() + "'";
			if (!Tool.isEmpty(url))	script += ", function() { document.location.replace('" + url + "'); }";
			script += ");";
		} else if (!Tool.isEmpty(url)) {
			script += "document.location.replace('" + url + "');";
		}
		return HTMLTool.jsBlock(script);
	}

	/**
	 * Display field messages
	 * @param ctx Object context
	 * @param obj Object
	 * @param field Field
	 * @param refButtons Reference buttons
	 * @return HTML code
	 */
	public static String displayMessages(ObjectContextWeb ctx, ObjectDB obj, ObjectField field, List<String> refButtons) {
		// Looks up HEAD messages for this field first. If there are none and reference buttons are
		// being tracked, it falls back to the messages of the field's root reference field.
		List<ObjectContext.FormMessage> fms = ctx.getMessages(obj, field, "HEAD");
		if (Tool.isEmpty(fms) && refButtons != null) {
			// Check root field
			ObjectField ref = obj.getRootField(field);
			// The fallback is skipped when the root field's buttons were already drawn, so a
			// reference message is shown with the first field of that reference and not repeated.
			if (ref != null && !refButtons.contains(ref.getInput())) {
				fms = ctx.getMessages(obj, ref, "HEAD");
			}
		}
		// With no messages the method returns "" and does not touch the layout parameters below.
		if (Tool.isEmpty(fms)) return "";
		// Remember the field layout (tab and area) in parameters
		FieldArea fa = field.getFieldArea();
		// Storing the tab position and a "+" for the area in object parameters lets the layout
		// open the tab and area that hold a field with a message.
		if (fa != null && fa.getTabId() != null)
			obj.setParameter("_UITAB_"+fa.getTabId(), String.valueOf(fa.getTabPos()));
		if (fa != null && fa.getAreaId() != null)
			obj.setParameter("_UITOG_"+fa.getAreaId(), "+");
		StringBuilder t = new StringBuilder();
		for (int i = 0; i < fms.size(); i++)
			t.append(fms.get(i).display);
		return t.toString();
	}

	/**
	 * Display field value
	 * @param obj Object committed to forms
	 * @param f Field
	 * @param input Input
	 * @param code Code value
	 * @param ctx Object context
	 * @param page Web page
	 * @param bUpdatable Updatable mode forced
	 * @return HTML code for field
	 */
	public static String displayField(ObjectDB obj, ObjectField f, String input, String code, ObjectContextWeb ctx, HTMLPage page, boolean bUpdatable) {
		// Shortcut for the main overload, with no reference button tracking and no extended input
		// name, so input names are used as they are.
		return displayField(obj, f, input, code, ctx, page, bUpdatable, null, null);
	}

	 /**
	 * Display field value
	 * @param obj Object committed to forms
	 * @param f Field
	 * @param input Input
	 * @param code Code value
	 * @param ctx Object context
	 * @param page Web page
	 * @param bUpdatable Updatable mode forced
	 * @param refButtons Reference buttons (null for list)
	 * @param extInput Extended input name for list
	 * @return HTML code for field
	 */
	public static String displayField(ObjectDB obj, ObjectField f, String input, String code, ObjectContextWeb ctx, HTMLPage page, boolean bUpdatable, List<String> refButtons, String extInput) {
		// A forbidden field produces no markup at all, not even a hidden input or help.
		if (obj.isFieldForbidden(f)) return "";

		StringBuilder t = new StringBuilder();
		// A list row passes a suffix that is appended to the input name, so each row posts its own
		// parameter. In forms the suffix becomes "", so the fieldChanged and linkList calls get an
		// empty fourth argument.
		if (extInput != null) {
			input += extInput;
		} else {
			extInput = "";
		}

		// Reference field?
		ObjectField fk = obj.getRootField(f);

		// Update?
		if (bUpdatable) bUpdatable = (f != fk && ctx.isFieldUpdatable(obj, f)) ;

		// Field type
		int type = f.getType() ;

		// Field style
		String baseStyle = fk != null ? (bUpdatable ? "normal" : "reference") : (bUpdatable && !obj.isReadOnly() && !obj.isReadOnlyFields() ? "normal" : "readonly") ;
		// The updatable flag was narrowed just above to fields that differ from their root
		// reference field and that the context allows. The CSS class then depends on it: reference
		// fields get "normal" or "reference", other fields get "normal" only when the object and
		// its fields are not read-only, and "required" is added for required fields.
		if (f.isRequired(obj)) baseStyle += " required";

		// Display field messages if needed
		if (Tool.isTrue(obj.getParameter("FORM_INLINED_MESSAGE", obj.getGrant().getParameter("FORM_INLINED_MESSAGE")))) {
			// The parameter is read on the object, with the grant value as its default, so an
			// object can override the global setting for inline messages.
			t.append(displayMessages(ctx, obj, f, refButtons));
		}

		// Drawing field by type...
		boolean readOnlyAsPlainText = ctx.get() == 16 || obj.getGrant().getFlagParameter("READONLY_AS_PLAIN_TEXT", true);
		// Single-choice lists are drawn either as plain text, as a select box, or as a group of
		// radio buttons, depending on read-only state and rendering.
		if (type == ObjectField.TYPE_ENUM) { // Enum
			ObjectFieldList list = f.getList();
			if (obj.isReadOnly() && readOnlyAsPlainText) {
				// In plain-text mode the code is mapped to its item label. A code with no matching
				// item is written as it is, without escaping.
				EnumItem item = list.getItem(code, true);
				t.append(item == null ? code : Tool.toHTML(item.getValue()));
			} else {
				boolean stateModel = f.getStateModel() != null;
				// The change handler first notifies the form. Linked lists then put their linkList
				// calls in front of it, so dependent lists refresh before fieldChanged runs.
				String onchange = "fieldChanged('"+input+"','"+obj.getName()+"','"+ctx.formName+"','"+extInput+"');";
				Iterator<String> e = f.getList().getLinkedFields();
				while (e!=null && e.hasNext()) {
					String p[] = e.next().split(":");
					String object = p[0];
					String field = p[1];
					// The linked instance name takes the current instance name up to and including
					// its first underscore, then appends the linked object. For example,
					// "x_Account" with object "Contact" gives "x_Contact". With no underscore,
					// indexOf gives -1, the prefix is empty, and the result is just "Contact".
					String inst = obj.getInstanceName().substring(0, obj.getInstanceName().indexOf('_')+1) + object;
					onchange = "linkList(this,'"+object+"','"+inst+"','"+field+"','"+ctx.formName+"','"+extInput+"'); "+onchange;
				}
				String rendering = f.getRendering();
				// SB, PB or an empty rendering gives a drop-down select. Any other rendering draws
				// radio buttons.
				if ("SB".equals(rendering) || "PB".equals(rendering) || Tool.isEmpty(rendering)) {
					t.append("<select id=\""+HTMLTool.getFormInputId(ctx.formName, input)+"\" name=\""+input+"\"")
				 	 .append(f.isRightToLeft() ? " dir=\"rtl\"" : "")
				 	 .append(" onchange=\""+onchange+"\"")
				 	 .append(" class=\""+baseStyle+"\"")
				 	 .append(bUpdatable ? " tabindex=\""+ctx.tab++ +"\"" : "")
				 	 .append(">");
					// Lists tied to a state model get no empty option, so the user cannot clear
					// the state.
					if (!stateModel) { // Can't unselect in a state model
						// The empty option is selected when the code is empty. It is disabled on
						// read-only fields. Its text is the list's default label, then the
						// placeholder, and only when the field is updatable.
						String sel = "".equals(code) ? " selected" : (bUpdatable ? "" : " disabled");
						String df = list.getDefaultLabel();
						String ph = f.getPlaceholder();
						t.append("<option value=\"\""+sel+">" +
											Tool.toHTML(bUpdatable ? (!Tool.isEmpty(df) ? df : (ph==null?"":ph)) : "") +
										"</option>");
					}
					List<EnumItem> items = list.getItems();
					for (int j=0; j<items.size(); j++) {
						EnumItem item = items.get(j);
						if (!stateModel || item.isEnabled()) {
							// An option is disabled when the field is read-only or the item is
							// disabled. Items carrying a transition also get the row id and the
							// transition name as data attributes for client scripts.
							String sel = (item.getCode().equals(code) ? " selected" : "") + (bUpdatable && item.isEnabled() ? "" : " disabled");
							if (bUpdatable || sel.length() > 0) {
								t.append("<option value=\""+item.getCode()+"\""+sel+ (item.getTransition() != null ? " data-rowid=\"" + obj.getRowId() + "\" data-tran=\"" + item.getTransition().getName() + "\"" : "") + ">"+Tool.toHTML(item.getValue())+"</option>");
							}
						}
					}
					t.append("</select>");
				} else {
					// Radio rendering. A rendering starting with "V" stacks the options
					// vertically. Otherwise formWidth, when positive, sets how many options go on
					// one line.
					boolean vertical = rendering.startsWith("V");
					int maxPerLine = f.getMetrics().formWidth;
					List<EnumItem> items = list.getItems();
					int d = 1;
					// The "none" radio is offered only outside state models and only for optional
					// fields. When it is drawn, d becomes 2 so it counts as the first slot of a
					// line.
					if (!stateModel && !f.isRequired()) { // No need to offer empty choice in a state model or when a value is required
						t.append("<input type=\"radio\" name=\""+input+"\"")
						 .append(" value=\"\"")
						 .append("".equals(code) ? " checked=\"checked\"" : "")
						 .append(bUpdatable ? ( " onclick=\""+onchange+"\"") : " disabled")
						 .append(bUpdatable ? " tabindex=\""+ctx.tab++ +"\"" : "")
						 .append("/>&nbsp;")
						 .append(Tool.toHTML(obj.getGrant().T("NONE")))
						 .append("&nbsp;");
						if (vertical) t.append("<br/>");
						d = 2;
					}
					for (int j=0; j<items.size(); j++) {
						EnumItem item = items.get(j);
						if (!stateModel || item.isEnabled()) {
							t.append("<input type=\"radio\" name=\""+input+"\"")
							 .append(j==0 ? " id=\""+HTMLTool.getFormInputId(ctx.formName, input)+"\"" : "")
							 .append(" value=\""+item.getCode()+"\"")
							 .append(item.getTransition() != null ? " data-rowid=\"" + obj.getRowId() + "\" data-tran=\"" + item.getTransition().getName() + "\"" : "")
							 .append(code.equals(item.getCode()) ? " checked=\"checked\"" : "")
							 .append(bUpdatable && item.isEnabled() ? (" onclick=\""+onchange+"\"") : " disabled")
							 .append(bUpdatable ? " tabindex=\""+ctx.tab++ +"\"" : "")
							 .append("/>&nbsp;")
							 .append(Tool.toHTML(item.getValue()))
							 .append("&nbsp;");
							// A break follows item j when the layout is vertical or when (j+d) is
							// a multiple of maxPerLine, and never after the last item. With
							// maxPerLine 3 and the none radio (d=2), breaks fall after j=1 and
							// j=4, giving lines [none, 0, 1] and [2, 3, 4].
							if (j < items.size() - 1 && (vertical || (maxPerLine > 0 && (j+d) % maxPerLine == 0))) t.append("<br/>");
						}
					}
					// Disabled radios are not posted by browsers, so a read-only field carries its
					// code in a hidden input with the field's id.
					if (!bUpdatable)
						t.append("<input type=\"hidden\" id=\"" + HTMLTool.getFormInputId(ctx.formName, input) + "\" name=\""+input+"\" value=\""+Tool.toHTML(code)+"\"/>");
			 	}
			}
		} else if (type == ObjectField.TYPE_ENUM_MULTI) { // Multiple enums
			// Multi-choice values are stored as codes separated by semicolons, for example "A;C",
			// and the split gives the selected set.
			ObjectFieldList list = f.getList();
			String[] mv = code.split(";");
			int maxPerLine = f.getMetrics().formWidth;
			String rendering = f.getRendering();
		 	boolean vertical = rendering!=null && rendering.startsWith("V");
			List<EnumItem> items = list.getItems();
			// In plain-text mode the labels of the stored codes are joined with " / ". The same
			// vertical and per-line rules insert a <br/> instead. Unknown codes write nothing, but
			// still get a separator.
			if (obj.isReadOnly() && readOnlyAsPlainText) {
				for (int k=0; k<mv.length; k++) {
					EnumItem item = list.getItem(mv[k], true);
					if (item != null) t.append(Tool.toHTML(item.getValue()));
					if (k < mv.length-1) t.append(vertical || (maxPerLine > 0 && (k+1) % maxPerLine == 0)?"<br/>":" / ");
				}
			} else if ("SB".equals(rendering)) {
				// A multiple select whose visible height is formWidth when positive, and otherwise
				// the number of items capped at 5. With 8 items and no width, size is 5.
				t.append("<select multiple name=\""+input+"\"")
				 .append(" id=\""+HTMLTool.getFormInputId(ctx.formName, input)+"\"")
				 .append(" class=\""+baseStyle+"\"")
				 .append(" size=\""+(f.getMetrics().formWidth > 0 ? f.getMetrics().formWidth : Math.min(items.size(), 5))+"\"")
				 .append(f.isRightToLeft() ? " dir=\"rtl\"" : "")
				 .append(bUpdatable ? (" onchange=\"fieldChanged('"+input+"','"+obj.getName()+"','"+ctx.formName+"','"+extInput+"');\"") : "")
				 .append(bUpdatable ? " tabindex=\""+ctx.tab++ +"\"" : "")
				 .append(">");
				for (int j=0; j<items.size(); j++) {
					EnumItem item = items.get(j);
					// Items with an empty code are skipped in multi-choice lists, because an empty
					// selection is shown by having nothing checked.
					if (item.getCode().length() == 0)
						continue;
					String sel = (item.exists(mv) ? " selected" : "") + (bUpdatable && item.isEnabled() ? "" : " disabled");
					if (bUpdatable || sel.length() > 0) {
						t.append("<option value=\""+item.getCode()+"\""+sel+">"+Tool.toHTML(item.getValue())+"</option>");
					}
				}
				t.append("</select>");
			} else {
				for (int j=0; j<items.size(); j++) {
					EnumItem item = items.get(j);
					if (item.getCode().length() == 0)
						continue;
					boolean checked = item.exists(mv);
					t.append("<input type=\"checkbox\" name=\""+input+"\"")
					 .append(j==0 ? " id=\""+HTMLTool.getFormInputId(ctx.formName, input)+"\"" : "")
					 .append(" value=\""+item.getCode()+"\"")
					 .append(checked ? " checked=\"checked\"" : "")
					 .append(bUpdatable && item.isEnabled() ?
							 " onchange=\"fieldChanged('"+input+"','"+obj.getName()+"','"+ctx.formName+"','"+extInput+"');\"" : " disabled")
					 .append(bUpdatable ? " tabindex=\""+ctx.tab++ +"\"" : "")
					 .append("/>&nbsp;")
					 .append(Tool.toHTML(item.getValue()))
					 .append("&nbsp;");
					// Disabled checkboxes are not posted, so each checked read-only item adds its
					// own hidden input under the same name.
					if (checked && !bUpdatable)
						t.append("<input type=\"hidden\" name=\""+input+"\" value=\""+item.getCode()+"\">");
					if (j < items.size() - 1 && (vertical || (maxPerLine > 0 && (j+1) % maxPerLine == 0))) t.append("<br/>");
				}
				// A trailing hidden empty value keeps the parameter present when no box is
				// checked, so clearing every choice still reaches the server.
				t.append("<input type=\"hidden\" name=\""+input+"\" value=\"\">");
			}
		} else if (type == ObjectField.TYPE_BOOLEAN) { // Boolean
			// Booleans store "1" for true. Any other code, including "", counts as false.
			String yes = Tool.toHTML(obj.getGrant().T("YES"));
			String no = Tool.toHTML(obj.getGrant().T("NO"));
			boolean isTrue = "1".equals(code);
			if (obj.isReadOnly() && readOnlyAsPlainText) {
				t.append(isTrue ? yes : no);
			} else {
				String id = HTMLTool.getFormInputId(ctx.formName, input);
				String rendering = f.getRendering();
				// Radio rendering is the default. When updatable it gives named Yes/No radios.
				// When read-only it gives disabled, unnamed radios with _1 and _0 id suffixes, and
				// the hidden input added below posts the value.
				if ("RADIO".equals(rendering) || Tool.isEmpty(rendering)) {
					if (bUpdatable) {
						t.append("<input type=\"radio\" id=\""+id+"\" name=\""+input+"\" onclick=\"fieldChanged('"+input+"','"+obj.getName()+"','"+ctx.formName+"','"+extInput+"');\"")
			 			 .append(" value=\"1\""+(isTrue ? " checked=\"checked\"" : "")+" tabindex=\""+ctx.tab++ +"\"/>&nbsp;"+yes)
			 			 .append("&nbsp;<input type=\"radio\" name=\""+input+"\" onclick=\"fieldChanged('"+input+"','"+obj.getName()+"','"+ctx.formName+"','"+extInput+"');\"")
			 			 .append(" value=\"0\""+(!isTrue ? " checked=\"checked\"" : "")+" tabindex=\""+ctx.tab++ +"\"/>&nbsp;"+no);
					} else {
						t.append("<input type=\"radio\" id=\""+id+"_1\" disabled")
			 			 .append(" value=\"1\""+(isTrue ? " checked=\"checked\"" : "")+"/>&nbsp;"+yes)
			 			 .append("&nbsp;<input type=\"radio\" id=\""+id+"_0\" disabled")
			 			 .append(" value=\"0\""+(!isTrue ? " checked=\"checked\"" : "")+"/>&nbsp;"+no);
					}
				} else if ("CHECK".equals(rendering)) {
					if (bUpdatable) {
						t.append("<input type=\"checkbox\" id=\""+id+"\" name=\""+input+"\"")
				 		 .append(" onchange=\"fieldChanged('"+input+"', '"+obj.getName()+"','"+ctx.formName+"','"+extInput+"');\"")
				 		 .append(" value=\"1\""+(isTrue ? " checked=\"checked\"" : "")+" tabindex=\""+ctx.tab++ +"\"/>");
				 		// An unchecked checkbox is not posted. The hidden empty input with the
				 		// same name makes sure the server receives a value even then.
				 		t.append("<input type=\"hidden\" name=\""+input+"\" value=\"\">");
					} else {
						t.append("<input type=\"checkbox\" id=\""+id+"\" disabled name=\""+input+"\"")
						 .append(" value=\"1\""+(isTrue ? " checked=\"checked\"" : "")+"/>")
						 .append("<input type=\"hidden\" name=\""+input+"\" value=\""+Tool.toHTML(code)+"\">");
					}
				} else if ("SLIDE".equals(rendering)) {
					// The slide switch always takes a tabindex and always has a hidden empty
					// companion. When read-only it is only disabled.
					t.append("<input class=\"worksld worksldrnd\" type=\"checkbox\" id=\""+id+"\" name=\""+input+"\"")
					 .append(bUpdatable ? (" onchange=\"fieldChanged('"+input+"', '"+obj.getName()+"','"+ctx.formName+"','"+extInput+"');\"") : " disabled")
					 .append(" value=\"1\""+(isTrue ? " checked=\"checked\"" : "")+" tabindex=\""+ctx.tab++ +"\"/>")
					 .append("<label for=\""+id+"\"/>");
	  				t.append("<input type=\"hidden\" name=\""+input+"\" value=\"\">");
				} else if ("COMBO".equals(rendering)) {
					// The combo rendering uses a two-option select with "1" for Yes and "0" for
					// No. Both options are disabled when the field is read-only.
					t.append("<select id=\""+id+"\" name=\""+input+"\"")
				 	 .append(" class=\""+baseStyle+"\"")
				 	 .append(f.isRightToLeft() ? " dir=\"rtl\"" : "")
				 	 .append(bUpdatable ? (" onchange=\"fieldChanged('"+input+"', '"+obj.getName()+"','"+ctx.formName+"','"+extInput+"');\"") : "")
				 	 .append(bUpdatable ? " tabindex=\""+ctx.tab++ +"\"" : "")
				 	 .append(">");
					String sel = (isTrue ? " selected" : "") + (bUpdatable ? "" : " disabled");
					t.append("<option value=\"1\""+sel+">"+yes+"</option>");
					sel = (!isTrue ? " selected" : "") + (bUpdatable ? "" : " disabled");
					t.append("<option value=\"0\""+sel+">"+no+"</option>");
					t.append("</select>");
				}
				// Every rendering that is not updatable adds a hidden input with the raw code and
				// a data-bool link to the visible control's id, because disabled controls are not
				// submitted.
				if (!bUpdatable)
					t.append("<input type=\"hidden\" id=\"" + id + "_yes\" name=\""+input+"\" value=\""+Tool.toHTML(code)+"\" data-bool=\""+id+"\"/>");
			}
		} else if (type == ObjectField.TYPE_HTML) { // HTML text
			// Size in columns and rows comes from list metrics in list or merge mode and from form
			// metrics otherwise. Missing values fall back to 50×3 in lists and 100×5 in forms.
			int w = ctx.list || ctx.merge ? f.getMetrics().listWidth : f.getMetrics().formWidth;
			if (w <= 0) w = ctx.list || ctx.merge ? 50 : 100;
			int h = ctx.list || ctx.merge ? f.getMetrics().listHeight : f.getMetrics().formHeight;
			if (h <= 0) h = ctx.list || ctx.merge ? 3 : 5;
			String id = HTMLTool.getFormInputId(ctx.formName, input);
			if (bUpdatable && !obj.isReadOnly()) {
				// Use HTML editor if enabled
				boolean htmleditor = obj.getGrant().isHtmlEditorEnable();
				// The textarea name is written without quotes, so it relies on the input name
				// having no spaces or quotes.
				t.append("<textarea id=\""+id+"\" name="+input)
				 .append(f.isRightToLeft() ? " dir=\"rtl\"" : "")
				 .append(" class=\"mono "+baseStyle+(htmleditor?" htmleditor":"")+"\"")
				 .append(" tabindex=\""+ctx.tab++ +"\"")
				 .append(" onchange=\"fieldChanged('"+input+"','"+obj.getName()+"','"+ctx.formName+"','"+extInput+"');\"");
				if(ctx.create && !Tool.isEmpty(f.getPlaceholder())) {
					t.append(" placeholder=\""+Tool.toHTML(f.getPlaceholder())+"\"");
				}
				t.append(" cols=\""+w+"\" rows=\""+h+"\" wrap=\"off\">")
				 .append(Tool.toHTML(code))
				 .append("</textarea>");
				String l = obj.getGrant().getLang();
				// Only the grant languages FRA, ESP and GER are mapped to editor locales. Any
				// other language leaves the editor's default.
				String lang = "FRA".equals(l) ? "fr_FR" : ("ESP".equals(l) ? "es_ES" : ("GER".equals(l) ? "de_DE" : null));
				// The editor is sized from the textarea size: width is cols×7 pixels and height is
				// 50+rows×15. The 100×5 default gives 700×125. The setup hook flags hasChanged on
				// edits, and saving calls the page's Ctrl+S handler.
				if (htmleditor) {
					// Standard params
					String default_editor_params = "selector: '#"+id+"',width:"+w*7+",height:"+(50+h*15)+"," + (lang!=null ? "language: '" + lang + "'," : "") +
							"setup: function (ed) {" +
							  "ed.on('change keyup', function(e) {hasChanged = true;})" +
							"}," +
							"save_onsavecallback: function() {" +// Handler Ctrl+S enabled
								"default_ctrlspressed();" +
				    		"}";
					// The default plugins, toolbar and menus apply only when the grant has no
					// HTML_EDITOR_PARAMS parameter.
					String default_option_editor_params = "plugins: 'advlist autolink charmap code fullscreen image link media paste save searchreplace table textcolor'," +
						"toolbar: 'fullscreen | bold italic | forecolor backcolor | alignleft aligncenter alignright alignjustify | bullist numlist outdent indent'," +
					  	"menubar: 'edit insert format table tools',"+
					  	"statusbar: false," +
					  	"browser_spellcheck: true," +
					  	"paste_data_images: true";

					// Optional params from the HTML_EDITOR_PARAMS parameter
					String option_editor_params = obj.getGrant().getParameter("HTML_EDITOR_PARAMS", default_option_editor_params);
					// A HTML_EDITOR_PARAMS value set to an empty string keeps only the required
					// parameters, because the joining comma is left out.
					String editor_params = default_editor_params +
							("".equals(option_editor_params) ? "" : ", ") +
							option_editor_params;

					t.append("<script type=\"text/javascript\">")
					 .append("tinymce.init({"+editor_params+"});")
					 .append("</script>");
				}
			} else {
				// Read-only HTML content is written without escaping, so its markup is rendered.
				// The box uses the same 7 and 15 pixel scale as the editor.
				t.append("<div id=\""+id+"\" class=\"workfieldhtml readonly\" style=\"width: "+(w*7)+"px; height: "+(h*15)+"px;\">"+ code +"</div>");
		   }
		   // -- end H.T.M.L text
		} else if (type == ObjectField.TYPE_LONG_STRING && !ctx.exportAction) {
			// File edition mode
			boolean readonly = obj.isReadOnly() || !bUpdatable;
			// Its id names the editor's JavaScript variable and selectors: an input suffixed by a
			// row id (name.id) has its dot made an underscore there (the input keeps its name)
			String id = HTMLTool.getFormInputId(ctx.formName, input).replace('.', '_');
			// HTML and MD renderings float the editor box to the left.
			boolean html = "HTML".equals(f.getRendering());
			boolean md = "MD".equals(f.getRendering());
			String mode = f.getRenderingMode();
			// The ACE code editor is used only for writable fields that have a rendering mode, and
			// only when the USE_FILEEDITOR grant flag allows it. Other cases use a plain textarea.
			if (!readonly && mode!=null && obj.getGrant().getFlagParameter("USE_FILEEDITOR", true)) {
				int w = ctx.list || ctx.merge ? f.getMetrics().listWidth : f.getMetrics().formWidth;
				if (w <= 0) w = ctx.list || ctx.merge ? 50 : 100;
				int h = ctx.list || ctx.merge ? f.getMetrics().listHeight : f.getMetrics().formHeight;
				if (h <= 0) h = ctx.list || ctx.merge ? 3 : 5;
				// The editor box is rows×14 pixels high and 50+cols×7 wide. The real textarea
				// stays hidden and is the element that posts the value.
				t.append("<div id=\""+id+"_ace\" class=\"ace_position\" style=\"height:"+(h*14)+"px; width:"+(50+(w*7))+"px;"+ (html || md ? "float: left;" : "") +"\">")
				 .append("<div id=\""+id+"_edit\" class=\"ace_editor_embedded\"></div>")
				 .append("</div>")
				 .append("<div class=\"btn-ace-fullscreen\" onclick=\"$('#"+id+"_ace').toggleClass('ace-fullscreen'); "+id+"_edit.resize();\">")
				 .append("<img class=\"button icon\" src=\""+HTMLTool.getIconURL(obj.getGrant(), "detach")+"\" title=\""+obj.getGrant().T("DETACH")+"\"/>")
				 .append("</div>")
				 .append("<textarea style=\"display:none;\" id=\""+id+"\" name=\""+input+"\" cols=\""+w+"\" rows=\""+h+"\" tabindex=\""+ctx.tab++ +"\">")
				 .append(Tool.toHTML(code))
				 .append("</textarea>");
				 // config edition mode
				boolean panelList = (ctx.list || ctx.merge) && ctx.parent!=null;
				// In a list or merge panel that has a parent, the initialization runs as soon as
				// the script is read. In other cases it is queued in onload_functions until the
				// page has loaded.
				t.append("<script type=\"text/javascript\">");
				 if (!panelList) {
					 t.append("onload_functions.push(function() {");
				 }
				 t.append("try {");
				  // The editor instance is stored in a global variable named from the id, so the
				  // full-screen button can call its resize().
				  t.append(id+"_edit = ace.edit(\""+id+"_edit\");");
				  t.append(id+"_edit.$blockScrolling = Infinity;");
				  t.append(id+"_edit.setTheme(\"ace/theme/"+obj.getGrant().getParameter("ACE_THEME", "eclipse").toLowerCase()+"\");");
				  t.append(id+"_edit.getSession().setMode(\"ace/mode/"+mode+"\");");
				  t.append(id+"_edit.getSession().setTabSize(4);");
				  t.append(id+"_edit.getSession().setUseSoftTabs(false);");
				  // The editor starts from the hidden textarea's value, and every change is copied
				  // back into it. Without this, the posted form would lack the edits.
				  t.append(id+"_edit.getSession().setValue($(\"#"+id+"\").val());");
				  t.append(id+"_edit.clearSelection();");
				  t.append(id+"_edit.gotoLine(0, 0, false);");
				  t.append(id+"_edit.on(\"change\", function() {");
				   t.append("var i = $(\"#"+id+"\");");
				   t.append("i.val("+id+"_edit.getSession().getValue());");
				   t.append("fieldChanged('"+input+"','"+obj.getName()+"','"+ctx.formName+"','"+extInput+"');");
				  t.append("});");
				 // If the editor fails to start, its box is hidden and the plain textarea is
				 // shown, so the field stays editable.
				 t.append("} catch(e) { $(\"#"+id+"_ace\").hide(); $(\"#"+id+"\").show(); }");
				if (!panelList) {
					t.append("});");
				}
				t.append("</script>");
			} else {
				// Plain textarea used for read-only fields, for fields with no editor mode, or
				// when the editor is turned off. It uses the same size defaults as the other long
				// fields.
				int w = ctx.list || ctx.merge ? f.getMetrics().listWidth : f.getMetrics().formWidth;
				if (w <= 0) w = ctx.list || ctx.merge ? 50 : 100;
				int h = ctx.list || ctx.merge ? f.getMetrics().listHeight : f.getMetrics().formHeight;
				if (h <= 0) h = ctx.list || ctx.merge ? 3 : 5;
				t.append("<textarea id=\""+id+"\" name=\""+input+"\"")
				 .append(readonly ? " readonly" : (" tabindex=\""+ctx.tab++ +"\""))
				 .append(f.isRightToLeft() ? " dir=\"rtl\"" : "");
	 		 	// The case style adds a CSS class for upper case, lower case or capitalization. No
	 		 	// class is added for other case settings.
	 		 	String caseStyle = "";
	 		 	if (f.getCase()==ObjectField.CASE_UPPER) caseStyle = " uppercase";
	 			else if (f.getCase()==ObjectField.CASE_LOWER) caseStyle = " lowercase";
	 			else if (f.getCase()==ObjectField.CASE_FIRSTCAPITAL) caseStyle = " capitalize";
	 			t.append(" class=\""+(mode!=null?"mono ":"")+baseStyle+caseStyle+"\"")
				 .append(" onchange=\"fieldChanged('"+input+"','"+obj.getName()+"','"+ctx.formName+"','"+extInput+"'); validField("+type+",this,null,null,"+f.isRequired()+");\"");
	 			if(ctx.create && bUpdatable && !Tool.isEmpty(f.getPlaceholder())) {
	 				t.append(" placeholder=\""+Tool.toHTML(f.getPlaceholder())+"\"");
	 			}
	 			// maxlength and data-maxlength both use the field size, so the browser and the
	 			// client check share one limit.
	 			t.append(" cols=\""+w+"\" rows=\""+h+"\" maxlength=\""+f.getSize()+"\" data-maxlength=\""+f.getSize()+"\">")
				 .append(Tool.toHTML(code))
				 .append("</textarea>");
	 			// Auto complete
				if (bUpdatable && f.canAutoComplete() && obj.getGrant().isCompletionEnable()) {
					// Long text completion is registered in 'append' mode, unlike the single-line
					// inputs, which register without a mode.
					t.append(HTMLTool.jsBlock(
						"Lanvono.FieldCompletion.fcomp.register('" + id + "','" + f.getInput() + "','"+obj.getName()+"','append');")
					);
				}
			}
		} else if (type == ObjectField.TYPE_NOTEPAD) { // Notepad
			// A notepad shows earlier entries read-only and offers a separate notepad_ textarea
			// for a new entry.
			int w = ctx.list || ctx.merge ? f.getMetrics().listWidth : f.getMetrics().formWidth;
			if (w <= 0) w = ctx.list || ctx.merge ? 50 : 100;
			int h = ctx.list || ctx.merge ? f.getMetrics().listHeight : f.getMetrics().formHeight;
			if (h <= 0) h = ctx.list || ctx.merge ? 3 : 5;
			String caseStyle = "";
		 	if (f.getCase()==ObjectField.CASE_UPPER) caseStyle = " uppercase";
			else if (f.getCase()==ObjectField.CASE_LOWER) caseStyle = " lowercase";
			else if (f.getCase()==ObjectField.CASE_FIRSTCAPITAL) caseStyle = " capitalize";
			String taId = HTMLTool.getFormInputId(ctx.formName, input);
			String taIdNotepad = HTMLTool.getFormInputId(ctx.formName, "notepad_" + input);
			String taIdNotepadImg = HTMLTool.getFormInputId(ctx.formName, "notepadimg_" + input);
			// When there is a history, it is shown in a read-only textarea under the field's real
			// name. When there is none, a hidden empty input keeps the parameter present.
			if (!"".equals(f.getOldValue())) {
				t.append("<textarea id=\""+taId+"\" name=\""+input+"\" readonly")
				.append(f.isRightToLeft() ? " dir=\"rtl\"" : "")
				.append(" class=\""+(f.isReferenced() ? "reference" : "readonly")+caseStyle+"\"")
				.append(" cols=\""+w+"\" rows=\""+h+"\">")
				.append(Tool.toHTML(f.getOldValue()))
				.append("</textarea>");
			} else {
				t.append("<input type=\"hidden\" id=\""+taId+"\" name=\""+input+"\" value=\"\"/>");
			}
			// The entry area exists only when the object is writable and the field is updatable.
			if (!obj.isReadOnly() && bUpdatable) {
				if (!"".equals(f.getOldValue())) {
					// The edit icon only shows or hides the entry textarea. It is drawn only when
					// a history exists.
					t.append("&nbsp;<a href=\"\" id=\""+taIdNotepadImg+"\" onclick=\"$('#"+taIdNotepad+"').toggle(); return false;\" tabindex=\""+ctx.tab++ +"\">")
					 .append("<img class=\"button icon\" src=\""+HTMLTool.getIconURL(obj.getGrant(), "edit")+"\" title=\""+Tool.toHTML(obj.getGrant().T("UPDATE"))+"\"></a>")
					 .append("<br/>");
				}
				// Errors or fatal messages mean the form is being shown again after a failed
				// submit.
				boolean errors = ctx.getErrors() != null || ctx.getFatals() != null; // Actually errors and fatals
				// With a history and no errors, the entry box starts hidden behind the edit icon.
				// After an error it stays open so the typed entry is visible.
				boolean hidden =  !"".equals(f.getOldValue()) && !errors;
				t.append("<textarea name=\"notepad_"+input+"\""+(hidden ? " style=\"display:none;\"" : "")+" id=\""+taIdNotepad+"\"")
				 .append(f.isRightToLeft() ? " dir=\"rtl\"" : "")
				 .append(" class=\""+(f.isReferenced() ? "reference" : "normal")+caseStyle+"\"")
				 .append(" onchange=\"fieldChanged('"+input+"','"+obj.getName()+"','"+ctx.formName+"','"+extInput+"');\"")
				 .append(" cols=\""+w+"\" rows=\"3\" tabindex=\""+ctx.tab++ +"\">");
				// With no history and no errors, delNotepad is called first and the current value
				// is then shown as the editable entry.
				if ("".equals(f.getOldValue()) && !errors) {
					f.delNotepad();
					t.append(Tool.toHTML(f.getValue()));
				} else if (errors) {
					// After an error, the entry box is filled again from the posted notepad_
					// parameter, so the user's text is not lost.
					t.append(Tool.toHTML(ctx.params.getParameter("notepad_"+input)));
				}
				t.append("</textarea>");
			}
		} else if (type == ObjectField.TYPE_EXTFILE) {
			// External files are shown as a read-only text path, 50 wide in forms and 15 in lists.
			// The browse and reset controls come from displayFieldButtons.
			t.append("<input id=\""+HTMLTool.getFormInputId(ctx.formName, input)+"\" type=\"text\" name=\""+input+"\"");
			t.append(f.isRightToLeft() ? " dir=\"rtl\"" : "");
			t.append(" size=\""+(!ctx.list && !ctx.merge ? 50 : 15)+"\" class=\""+(f.isReferenced() ? "reference" : "readonly")+"\" readonly");
			if(ctx.create && bUpdatable && !Tool.isEmpty(f.getPlaceholder())) {
				t.append(" placeholder=\""+Tool.toHTML(f.getPlaceholder())+"\"");
			}
			t.append(" value=\""+Tool.toHTML(code)+"\">");
		} else if (type == ObjectField.TYPE_OBJECT) { // Object link
			// An object link always posts its raw code through the hidden input. The div after it
			// shows a summary of the linked record.
			String inputId = HTMLTool.getFormInputId(ctx.formName, input);
			String hidden = "<input id=\"" + inputId + "\" type=\"hidden\" name=\""+input+"\" value=\""+Tool.toHTML(code)+"\">";
			String divId = HTMLTool.getFormDivId(ctx.formName, "obj_"+input);
			String div = null;
			// The code has the form "ObjectName:rowId". Only a value with exactly two parts, whose
			// object the grant can access, gets a summary.
			if (code.length() > 0) {
				try {
					String[] object = code.split("[:]");
					ObjectDB ref = obj.getGrant().getRefObject(object[0]);
					// The referenced object's filters are reset before select, so a stored filter
					// cannot hide the linked row.
					if (object.length == 2 && obj.getGrant().accessObject(object[0])) {
						ref.resetFilters();
						if (ref.select(object[1])) {
							String url = HTMLTool.getFormURL(object[0], null, object[1], "nav=add");
							// Hover actions and a link to the record appear only in update mode,
							// outside process forms, and when actions are allowed.
							if (!ctx.noAction && ctx.update && !ctx.process) {
								div = "<div id=\""+divId+"\" class=\"object\" onmouseover=\"showDiv('"+divId+"_a')\" onmouseout=\"hideDiv('"+divId+"_a')\">" + ObjectIndex.getObjectSummary(ref, url, true, true, null, divId, page, ctx.params, 0) + "</div>";
							} else {
								div = "<div id=\""+divId+"\" class=\"object\">" + ObjectIndex.getObjectSummary(ref, null, false, true, null, divId, page, ctx.params, 0) + "</div>";
							}
						}
					} else { // object access forbidden
						// For a malformed value or an object without access, the raw code is
						// written as escaped text and the summary div is set to empty.
						div = "";
						t.append(Tool.toHTML(code));
					}
				} catch (Exception e) {
					// Nothing
				}
			}
			// If there is no summary, because the value is empty, the row is not found or an
			// exception was swallowed, an empty div with the expected id is written, so client
			// scripts can still fill it.
			if (div == null) {
				div = "<div id=\""+divId+"\"></div>";
			}
			t.append(hidden+div);
		} else if (type != ObjectField.TYPE_DOC && type != ObjectField.TYPE_IMAGE) { 
			// All other types excluding documents and images
			String caseStyle = "";
			// Generic branch for strings, numbers, dates, URLs, passwords and similar types. Long
			// strings during export also land here, because their own branch is skipped in export
			// mode.
			if (f.getCase()==ObjectField.CASE_UPPER) caseStyle = " uppercase";
			else if (f.getCase()==ObjectField.CASE_LOWER) caseStyle = " lowercase";
			else if (f.getCase()==ObjectField.CASE_FIRSTCAPITAL) caseStyle = " capitalize";
			if (type == ObjectField.TYPE_URL)
				baseStyle += " mono";
			if (obj.isReadOnly() && readOnlyAsPlainText) { // Read only
				// In plain-text mode passwords are masked with a fixed six asterisks, whatever
				// their length.
				if (type == ObjectField.TYPE_PASSWORD)
					t.append("******");
				else if (f.getSize() <= FIELD_SIZE_INPUT_MAX)
					t.append(Tool.toHTML(obj.convertServiceToGui(f, code)));
				else {
					// Values longer than FIELD_SIZE_INPUT_MAX are shown in a read-only textarea.
					// The width defaults to 25 columns in lists and 50 in forms, and the height to
					// the value length divided by the width, at least 2. For example, 300
					// characters at width 50 give 6 rows.
					int w = ctx.list || ctx.merge ? f.getMetrics().listWidth : f.getMetrics().formWidth;
					if (w <= 0) w = 100 / (ctx.list || ctx.merge ? 4 : 2);
					int h = ctx.list || ctx.merge ? f.getMetrics().listHeight : f.getMetrics().formHeight;
					if (h <= 0) h = Math.max(2, code.length() / w);
					t.append("<textarea id=\""+HTMLTool.getFormInputId(ctx.formName, input)+"\" name="+input)
					 .append(f.isRightToLeft() ? " dir=\"rtl\"" : "")
					 .append(" class=\""+baseStyle+caseStyle+"\" readonly")
					 .append(" cols=\""+w+"\" rows=\""+h+"\">"+Tool.toHTML(obj.convertServiceToGui(f, code))+"</textarea>");
				}
			} else { // Update
				String re = null;
				// For pattern-checked types, the field's regular expression is wrapped in slashes
				// as a JavaScript literal. For other types re stays null and is written as the
				// JavaScript null.
				if (type == ObjectField.TYPE_REGEXP || type == ObjectField.TYPE_EMAIL || type == ObjectField.TYPE_PHONENUM || type == ObjectField.TYPE_COLOR || type == ObjectField.TYPE_GEOCOORDS)
					re="/"+f.getRegExp()+"/";
				// msgerr holds a message key plus the JS-escaped field label, which validField
				// shows on bad input. Regexp fields use their own message instead of the label.
				String msgerr = "";
				if (type == ObjectField.TYPE_INT)
					msgerr = "ERR_NUMBER:"+Tool.toJS(f.getDisplay());
				else if (type == ObjectField.TYPE_FLOAT || type == ObjectField.TYPE_BIGDECIMAL)
					msgerr = "ERR_FLOAT:"+Tool.toJS(f.getDisplay());
				else if (type == ObjectField.TYPE_DATE)
					msgerr = "ERR_DATE:"+Tool.toJS(f.getDisplay());
				else if (type == ObjectField.TYPE_TIME)
					msgerr = "ERR_TIME:"+Tool.toJS(f.getDisplay());
				else if (type == ObjectField.TYPE_DATETIME)
					msgerr = "ERR_DATETIME:"+Tool.toJS(f.getDisplay());
				else if (type == ObjectField.TYPE_EMAIL)
					msgerr = "ERR_EMAIL:"+Tool.toJS(f.getDisplay());
				else if (type == ObjectField.TYPE_PHONENUM)
					msgerr = "ERR_PHONENUM:"+Tool.toJS(f.getDisplay());
				else if (type == ObjectField.TYPE_COLOR)
					msgerr = "ERR_COLOR:"+Tool.toJS(f.getDisplay());
				else if (type == ObjectField.TYPE_GEOCOORDS)
					msgerr = "ERR_GEOCOORDS:"+Tool.toJS(f.getDisplay());
				else if (type == ObjectField.TYPE_REGEXP)
					msgerr = "ERR_REGEXP:"+Tool.toJS(f.getRegExpMsg());
				// Integer, float and decimal fields get an extra "numeric" class for styling.
				String caseNumeric = "";
				if (type == ObjectField.TYPE_INT || type == ObjectField.TYPE_FLOAT || type == ObjectField.TYPE_BIGDECIMAL)
					caseNumeric = " numeric";
				String inputId = HTMLTool.getFormInputId(ctx.formName, input);
				// Strings, regexps and URLs longer than FIELD_SIZE_INPUT_MAX become textareas
				// sized with the same defaults as the read-only view. Shorter values and other
				// types use a single-line input.
				if (f.getSize() > FIELD_SIZE_INPUT_MAX && (type==ObjectField.TYPE_STRING || type==ObjectField.TYPE_REGEXP || type==ObjectField.TYPE_URL)) {
					// Area
					int w = ctx.list || ctx.merge ? f.getMetrics().listWidth : f.getMetrics().formWidth;
					if (w <= 0) w = 100 / (ctx.list || ctx.merge ? 4 : 2);
					int h = ctx.list || ctx.merge ? f.getMetrics().listHeight : f.getMetrics().formHeight;
					if (h <= 0) h = Math.max(2, code.length() / w);
					t.append("<textarea id=\"" + inputId + "\" name="+input)
					 .append(f.isRightToLeft() ? " dir=\"rtl\"" : "")
					 .append(" class=\""+baseStyle+caseStyle+"\"")
					 .append(bUpdatable ? " tabindex=\""+ctx.tab++ +"\"" : " readonly")
					 .append(" onchange=\"fieldChanged('"+input+"','"+obj.getName()+"','"+ctx.formName+"','"+extInput+"'); validField("+type+",this,"+re+",'"+msgerr+"',"+f.isRequired()+");\"");
		  			if(ctx.create && bUpdatable && !Tool.isEmpty(f.getPlaceholder())) {
		  				t.append(" placeholder=\""+Tool.toHTML(f.getPlaceholder())+"\"");
		  			}
					t.append(" cols=\""+w+"\" rows=\""+h+"\" maxlength=\""+f.getSize()+"\" data-maxlength=\""+f.getSize()+"\">")
					 .append(Tool.toHTML(obj.convertServiceToGui(f, code)))
					 .append("</textarea>");
				} else {
					// Input
					// Size strategy: max 50 and not too small (5 min)
					int w = ctx.list || ctx.merge ? f.getMetrics().listWidth : f.getMetrics().formWidth;
					// Float and decimal fields always use min(50, max(5, size)). Other types use
					// it only when the width metric is missing. A size of 3 gives 5, 20 gives 20,
					// and 255 gives 50.
					if (type==ObjectField.TYPE_FLOAT || type==ObjectField.TYPE_BIGDECIMAL || w <= 0)
						w = Math.min(50,Math.max(5,f.getSize()));
					// Passwords, e-mails and phone numbers use their HTML input types so browsers
					// can mask the value or offer a suitable keyboard. Everything else is text.
					t.append("<input id=\"" + inputId + "\" type=\""+(type==ObjectField.TYPE_PASSWORD ? "password" : (type==ObjectField.TYPE_EMAIL ? "email" : (type==ObjectField.TYPE_PHONENUM ? "tel" : "text")))+"\"");
					t.append(f.isRightToLeft() ? " dir=\"rtl\"" : "");
					t.append(" name=\""+input+"\"")
					 .append(" size=\""+w+"\"")
					 .append(" maxlength=\""+f.getSize()+"\"")
					 .append(" class=\""+baseStyle+caseStyle+caseNumeric+"\"")
					 .append(bUpdatable ?  " tabindex=\""+ctx.tab++ +"\"" : " readonly")
					 .append(" onchange=\"fieldChanged('"+input+"','"+obj.getName()+"','"+ctx.formName+"','"+extInput+"'); validField("+type+",this,"+re+",'"+msgerr+"',"+f.isRequired()+");\"");

					// Setting placeholder
					String ph = f.getPlaceholder();
					// A placeholder appears only on updatable fields while creating or updating.
					// The field's own placeholder wins. Otherwise date, time and datetime fields
					// get a format hint such as the grant date format followed by " hh:mm:ss".
					if((ctx.create || ctx.update || ctx.updateAll) && bUpdatable) {
						if(Tool.isEmpty(ph)) {
							if(type==ObjectField.TYPE_DATETIME) {
								ph = obj.getGrant().getDateFormat() + " hh:mm:ss";
							}
							if(type==ObjectField.TYPE_DATE) {
								ph = obj.getGrant().getDateFormat();
							} else if(type==ObjectField.TYPE_TIME) {
								ph = "hh:mm:ss";
							}
						} if (!Tool.isEmpty(ph)) {
							t.append(" placeholder=\""+Tool.toHTML(ph)+"\"");
						}
					}

					t.append(" value=\""+Tool.toHTML(obj.convertServiceToGui(f, code))+"\">");
				}

				// Auto complete
 				if (bUpdatable && f.canAutoComplete() && obj.getGrant().isCompletionEnable()) {
					// Completion is offered only for updatable fields that allow it, and only when
					// the grant has completion turned on.
					t.append(HTMLTool.jsBlock(
						"Lanvono.FieldCompletion.fcomp.register('" + inputId + "','" + f.getInput() + "','" + obj.getName() + "');"
					));
				}
			}

			String rendering = f.getRendering();
			if (!Tool.isEmpty(rendering)){
				// Renderings add a suffix after the field. PRCT and BAR show a percentage, BAR
				// adds a progress bar, and the currency codes add a symbol with an optional K or
				// M.
				if ("PRCT".equals(rendering) || "BAR".equals(rendering)) {
					int prct = 0;
					try {
						// Float and decimal values are treated as fractions and multiplied by 100,
						// so "0.35" gives 35. Integer values are taken as already in percent. The
						// cast truncates, and a value that cannot be parsed leaves 0.
						prct = (int)((type == ObjectField.TYPE_FLOAT || type == ObjectField.TYPE_BIGDECIMAL) ? Double.parseDouble(code)*100.0 : Double.parseDouble(code));
					} catch (Exception e) {
						// Nothing
					};
					t.append(" "+prct+" %");
					if("BAR".equals(rendering)) {
						t.append(" "+getProgressBar(obj.getGrant(), prct));
					}
				} else if("EURO".equals(rendering)) {
					t.append(" &euro;");
				} else if("KEURO".equals(rendering)) {
					t.append(" K&euro;");
				} else if("MEURO".equals(rendering)) {
					t.append(" M&euro;");
				} else if("USD".equals(rendering)) {
					t.append(" $");
				} else if("KUSD".equals(rendering)) {
					t.append(" K$");
				} else if("MUSD".equals(rendering)) {
					t.append(" M$");
				} else if("GBP".equals(rendering)) {
					t.append(" &pound;");
				} else if("KGBP".equals(rendering)) {
					t.append(" K&pound;");
				} else if("MGBP".equals(rendering)) {
					t.append(" M&pound;");
				} else if("YEN".equals(rendering)) {
					t.append(" &yen;");
				} else if("KYEN".equals(rendering)) {
					t.append(" K&yen;");
				} else if("MYEN".equals(rendering)) {
					t.append(" M&yen;");
				}
			}
		} else {
			// Documents and images
			String inputId = HTMLTool.getFormInputId(ctx.formName, input);
			// Documents and images post their stored code through a hidden input. The file_ input
			// carries the file name, and img_ names the image element.
			t.append("<input id=\"" + inputId + "\" type=\"hidden\" name=\""+input+"\" value=\""+Tool.toHTML(code)+"\">");
			String fileInput = "file_"+input;
			String fileId = HTMLTool.getFormInputId(ctx.formName, fileInput);
			String imageInput = "img_"+input;
			String imageId = HTMLTool.getFormInputId(ctx.formName, imageInput);
			// The file name is looked up only for a non-empty code.
			String fileName = Tool.isEmpty(code) ? "" : obj.getFileName(code);
			if (f.getType() == ObjectField.TYPE_DOC) {
				// In plain-text read-only mode a document shows only its name, also kept in a
				// hidden file_ input.
				if (obj.isReadOnly() && readOnlyAsPlainText) {
					// Read only file
					t.append("<input id=\"" + fileId + "\" type=\"hidden\" name=\""+fileInput+"\" value=\""+Tool.toHTML(fileName)+"\">");
					t.append(Tool.toHTML(fileName));
				} else if (!Tool.isEmpty(code) || obj.isReadOnly()) {
					t.append("<input id=\"" + fileId + "\" type=\"text\" name=\""+fileInput+"\"");
			 		t.append(f.isRightToLeft() ? " dir=\"rtl\"" : "");
			 		t.append(" size=\""+(!ctx.list && !ctx.merge ? 50 : 15)+"\" class=\""+(f.isReferenced() ? "reference" : "readonly")+"\" readonly");
			 		t.append(bUpdatable ? " tabindex=\""+ctx.tab++ +"\"" : " readonly");
					t.append(" onchange=\"fieldChanged('"+input+"','"+obj.getName()+"','"+ctx.formName+"','"+extInput+"'); validField("+type+",this,null,null,"+f.isRequired()+");\"");
			 		t.append(" value=\""+Tool.toHTML(fileName)+"\">");
				}
		 	} else { // Field type image
		 		// Images keep their file name in a hidden input and show a blank icon until a code
		 		// is present.
		 		t.append("<input id=\"" + fileId + "\" type=\"hidden\" name=\""+fileInput+"\" value=\""+Tool.toHTML(fileName)+"\">");
				String map = null;
				String src = HTMLTool.getIconURL(obj.getGrant(), "blank");
				String title = "";
				if (!Tool.isEmpty(code)) {
					// For the Model object's mod_image field, an HTML image map is written and
					// bound to the image through usemap.
					if ("Model".equals(obj.getName()) && "mod_image".equals(f.getName())) {
			 			// Components
			 			String row_id = obj.getRowId();
			 			map = Model.getHTMLMap("mod_image", row_id);
			 			if (map != null) t.append(map);
		 			}
			 		String v = f.getValue();
			 		// The URLs below are built from the field's current value. A warning is logged
			 		// when the requested code differs from it, because the image could then come
			 		// from another file.
			 		if (code != null && !code.equals(v)) AppLog.warning(ObjectForm.class, "displayField", "The required value "+code+" for field "+f.getFullInput()+" for object "+obj.getName()+" does not match current field value "+v+", the image URLs may be wrong", null, null);
			 		// The main "objectform" form shows the full document. Any other form name
			 		// shows the thumbnail.
			 		src = "objectform".equals(ctx.formName) ? ObjectDocument.getDocumentURL(obj, f, true) : ObjectDocument.getThumbnailURL(obj, f, true) ;
			 		title = Tool.toHTML(fileName);
		 		}
		 		t.append("<img class=\"workfield\" id=\"" + imageId + "\" name=\""+imageInput+"\" src=\""+src+"\" title=\""+title+"\" ");
		 		t.append( map!=null ? "usemap=\"#mod_image\"" : "" );
		 		t.append("/>");
		 	}
			// File/Image upload
			if (!ctx.noAction && f.isSimpleDoc()) {
				// The upload, delete and edit controls are named by prefixing the input, so
				// scripts can reach each of them through the form's id helper.
				String uploadInput = "uplfile_"+input;
				String uploadId = HTMLTool.getFormInputId(ctx.formName, uploadInput);
				String delInput = "upldel_"+input;
				String delId = HTMLTool.getFormInputId(ctx.formName, delInput);
				String editInput = "uplfileimg_"+input;
				String editId = HTMLTool.getFormInputId(ctx.formName, editInput);

				// Read action
				if (!Tool.isEmpty(code) && f.getType() == ObjectField.TYPE_DOC) {
					// Download and optional preview buttons are shown only for an existing
					// document, not for images. The same value mismatch warning applies.
					String v = f.getValue();
					if (code != null && !code.equals(v))
						AppLog.warning(ObjectForm.class, "displayField", "The required value "+code+" for field "+f.getFullInput()+" for object "+obj.getName()+" does not match current field value "+v+", the document URLs may be wrong", null, null);
					t.append("&nbsp;"+HTMLTool.imageJS(ctx.formName, "file_download", obj.getGrant().T("DOWNLOAD"), HTMLTool.getIconURL(obj.getGrant(), "download"),
										  "document.location.replace('"+(ObjectDocument.getDocumentURL(obj, f, true))+"');", ctx.tab++));

					// The preview button depends on the USE_DOC_PREVIEW grant parameter, which is
					// off by default. The popup margin comes from POPUP_DEFAULT_MARGIN, defaulting
					// to 50.
					if (obj.getGrant().getBooleanParameter("USE_DOC_PREVIEW",false))  {
						t.append("&nbsp;"+HTMLTool.imageJS(ctx.formName, "file_preview", page.T("PREVIEW"), HTMLTool.getIconURL(obj.getGrant(), "preview"),
								"Lanvono.UI.popup({ url: '"+HTMLTool.getDocPreviewURL(obj, f.getFullInput())+"', margin: "+obj.getGrant().getIntParameter("POPUP_DEFAULT_MARGIN", 50)+" });", ctx.tab++));
					}
				}
				// Remove action

				if (!Tool.isEmpty(code) && !f.isRequired() && !obj.isReadOnly() && bUpdatable) {
					// The reset link marks the field as changed and then clears the value, the
					// file name and any chosen upload. For images it also hides the picture and
					// the delete and edit icons and shows the upload input again. Errors are
					// swallowed, so a missing element does not stop the click.
					String js = "try { fieldChanged('"+input+"','"+obj.getName()+"','"+ctx.formName+"','"+extInput+"'); "
							+ "getField('"+input+"','"+ctx.formName+"').value=''; "
							+ "getField('"+fileInput+"','"+ctx.formName+"').value=''; "
							+ "getField('"+uploadInput+"','"+ctx.formName+"').value=''; ";
					// Only images get the show/hide step, because documents have no picture
					// element.
					if (f.getType() == ObjectField.TYPE_IMAGE)
						js += "$('#"+imageId+"').hide().attr('src', ''); $('#"+delId+"').hide(); $('#"+editId+"').hide(); $('#"+uploadId+"').show(); ";
					js += "} catch(err) {} ";
					t.append("&nbsp;<a href=\"\" id=\""+delId+"\" onclick=\""+js+" return false;\" tabindex=\""+ctx.tab++ +"\">")
					 .append("<img class=\"button icon\" src=\""+HTMLTool.getIconURL(obj.getGrant(), "delete2")+"\" title=\""+obj.getGrant().T("RESET")+"\"></a>");
				}
				// Upload action
				if (!Tool.isEmpty(code) && !obj.isReadOnly() && bUpdatable) {
					// When a file exists, the edit icon toggles the upload input, which otherwise
					// stays hidden.
					t.append("&nbsp;<a href=\"\" id=\""+editId+"\" onclick=\"$('#"+uploadId+"').toggle(); return false;\" tabindex=\""+ctx.tab++ +"\">")
					 .append("<img class=\"button icon\" src=\""+HTMLTool.getIconURL(obj.getGrant(), "edit")+"\" title=\""+Tool.toHTML(obj.getGrant().T("UPDATE"))+"\"></a>")
					 .append("<br/>");
				}
				// The file input stays hidden when a value is already stored, unless the object is
				// a copy. In that case it is shown so a new file can be chosen.
				if (!obj.isReadOnly() && bUpdatable) {
					String js = "fieldChanged('"+input+"','"+obj.getName()+"','"+ctx.formName+"','"+extInput+"'); ";
					t.append("<input id=\""+uploadId+"\" type=\"file\" name=\""+uploadInput+"\"")
					 .append(code.length() > 0 && !obj.isCopied() ? " style=\"display:none;\"" : "")
					 .append(f.isRightToLeft() ? " dir=\"rtl\"" : "")
					 .append(" size=\"20\" class=\""+baseStyle+"\"")
					 .append(" onchange=\""+js+"\">");
				}
			}
		}

		// Help display below field
		String hlp = f.getHelp();
		// The help text is shown as a hover tooltip unless FIELD_INLINED_HELP is set. In that case
		// displayFieldButtons prints it inline, so only one of the two appears. Help is never
		// shown in lists or merges.
		if (!Tool.isEmpty(hlp) && !ctx.list && !ctx.merge && !obj.getGrant().getFlagParameter("FIELD_INLINED_HELP", false)) {
			t.append("<div class=\"field-tooltip\">");
			t.append("<img class=\"button icon curs_help\" src=\"" + HTMLTool.getIconURL(obj.getGrant(), "help") + "\"/>");
			// The help text is added without escaping, so it may contain markup.
			t.append("<div class=\"tooltiptext\">").append(hlp).append("</div>");
			t.append("</div>");
		}
		return t.toString();
	}

	/**
	 * Substitute the template for an object
	 * @param obj Object committed to forms
	 * @param ctx Object context
	 * @param tmpl Template
	 * @param page Page
	 * @param panelAreas Return areas whose contents are panels
	 * @param buttons Field's action buttons if <code>null</code> add buttons directly in the template
	 * @deprecated
	 */
	@Deprecated
	public static void substituteTemplate(ObjectDB obj, ObjectContextWeb ctx, ObjectFormTemplate tmpl, HTMLPage page, Map<String,String> panelAreas, Map<String,String> buttons) {
		// hiddens collects hidden inputs for fields that are not visible, and it is put in front
		// of the finished template. refButtons is shared by every area so each reference gets its
		// buttons once.
		StringBuilder hiddens = new StringBuilder();
		List<String> refButtons = new ArrayList<>();

		// Processing form
		if (ctx.process) {
			// Process forms remove action tags and the save and close buttons before any other
			// substitution.
			tmpl.inhibActions();
			tmpl.inhibButtons();
		}

		// Zones, system parameters and texts are replaced first, before field cells are inserted
		// into the template.
		tmpl.substituteZones();
		tmpl.substituteSystemParameters();
		tmpl.substituteTexts();

		// These three lists are indexed by field area position, which is the number used in
		// [AREA:n] tags by buildAreas.
		List<Boolean> areasVisible = new ArrayList<>();
		List<String> areasDisp = new ArrayList<>();
		List<String> areas = new ArrayList<>();
		String infoPopup = "";

		// Adding areas
		for(int g=0; g<obj.getFieldAreas().size(); g++) {
			// Each area's content is built first. An empty result marks the area as not visible.
			FieldArea fa = obj.getFieldAreas().get(g);
			String area = substituteArea(fa, obj, ctx, tmpl, page, refButtons, hiddens);
			areas.add(area);
			areasDisp.add(fa.isTitleVisible() ? fa.getDisplay() : "");
			// An area with no visible field gives "" and is hidden later. A hidden title is stored
			// as "", which buildAreas turns into an untitled area that cannot be collapsed.
			areasVisible.add(area.length()>0);
		}

		// Labels, values, parameters, place maps and other tags are replaced after the field cells
		// are in place.
		tmpl.substituteLabels(obj.getFields());
		tmpl.substituteValues(obj);
		tmpl.substituteParameters(obj);
		tmpl.substitutePlaceMaps(obj);
		tmpl.substituteOthers(obj);
		// Panels are built before areas, so the panel tags of the main template are handled here.
		// Area contents are inserted later by buildAreas.
		tmpl.setTemplate(buildPanelAreas(obj, ctx, tmpl.getTemplate().toString(), panelAreas));
		tmpl.setTemplate(buildAreas(obj, ctx, tmpl.getTemplate().toString(), areas, areasVisible, areasDisp, page));

		refButtons.clear();

		// Hidden inputs go before everything else, so they are inside the form whatever the
		// layout.
		tmpl.setTemplate(hiddens + infoPopup + tmpl.getTemplate());
	}

	/**
	 * Substitute the template for an object area
	 * @param fa Field area
	 * @param obj Object committed to forms
	 * @param ctx Object context
	 * @param tmpl Template
	 * @param page HTML Page
	 * @param refButtons Reference buttons (null for list)
	 * @param hiddens Hiddens
	 * @return the populate area
	 * @deprecated
	 */
	@Deprecated
	public static String substituteArea(FieldArea fa, ObjectDB obj, ObjectContextWeb ctx, ObjectFormTemplate tmpl, HTMLPage page, List<String> refButtons, StringBuilder hiddens) {
		// bVisible becomes true as soon as one field is shown. Without it the whole area,
		// including its template, is dropped.
		boolean bVisible = false;
		StringBuilder area = new StringBuilder();
		String areaTemplate = fa.getTemplate();

		// Substitute fields
		HTMLTemplate areaTmpl = new HTMLTemplate(areaTemplate == null ? "" : areaTemplate, tmpl.getFormName(), obj.getGrant());
		// A field area template uses the same form name and grant as the main template. A missing
		// template is treated as empty.
		for(int i=0; i<fa.getNbFields(); i++) {
			ObjectField f = fa.getField(i, true);
			int type = f.getType();
			// A null value becomes "" so the display code can call string methods on it.
			if (f.getValue()==null) f.setValue("");

			// Hidden for list not visible fields
			ObjectField fvis = obj.getRootField(f);
			// A field with no root reference field is checked against itself.
			if (fvis == null) {
				fvis = f;
			}
			// A field is shown only when both it and its root reference field are visible on forms
			// and it is not an ID. In update mode, "more" fields need the object to show them on
			// forms.
			if (fvis.isVisibleOnForm() && f.isVisibleOnForm() && type != ObjectField.TYPE_ID && (!ctx.update || !f.isMore() || obj.isMoreOnForm())) {
				bVisible = true;
				// Compact layout puts the label and the field on separate rows and uses the
				// "compact" CSS variants.
				boolean compact = obj.getFormLayout() == ObjectCore.FORM_LAYOUT_COMPACT;

				ObjectField refId = obj.getRootField(f);

				// A field is marked required when it is a functional id or required. For
				// referenced fields, the root reference field must also be required.
				boolean reqField = (f.isFunctId() || f.isRequired()) && (refId!=null && refId.isRequired() || !f.isReferenced());
				String label = Tool.toHTML(f.getDisplay());

				// Define button
				boolean accessField = obj.getGrant().accessObject("Field");
				// Users with access to the Field object get a define link next to each label. Its
				// id uses the full input name with dots turned into "__".
				if (accessField) {
					String url = HTMLTool.getFormURL("Field", null, f.getId(), "nav=add");
					label += "&nbsp;"+page.link(null, f.getFullInput().replaceAll("\\.","__")+"_edit", "<img class=\"icon\" src=\""+HTMLTool.getIconURL(obj.getGrant(), "define")+"\" title=\""+Tool.toHTML(obj.getGrant().T("DEFINE"))+"\"/>", "_work", url, false, null, 0);
				}

				// Build field cell
				String cell = displayField(obj, f, f.getInput(), f.getValue(), ctx, page, f.isUpdatableOnForm(), refButtons, null);
				// The tabindex counter jumps past the list items plus 5, so later fields keep
				// their place in the order whatever number of indexes the cell used. A 4-item list
				// advances it by 9.
				ctx.tab += (f.getList() != null ? f.getList().getItems().size() : 0) + 5;
				cell += displayFieldButtons(obj, f, ctx, page, refButtons, null, null);

				// Substitute
				if (tmpl.substituteInput(f.getInput(), cell)) {
					// Substitute label
					// Required or reference sign
					if (reqField || f.isReferenced())
						label = "<span class=\"" + (reqField ? "reqfield" : "" ) + (f.isReferenced() ? " reffield" : "" ) + "\">" + label + "</span>";
					// The cell is placed in the first spot that takes it: the main template's
					// input tag, then the area template's input tag. The label goes into the same
					// template, in a span with required or reference classes.
					tmpl.substituteLabel(f.getInput(), label);
				} else if (areaTmpl.substituteInput(f.getInput(), cell)) {
					// Substitute label
					// Required or reference sign
					if (reqField || f.isReferenced())
						label = "<span class=\"" + (reqField ? "reqfield" : "" ) + (f.isReferenced() ? " reffield" : "" ) + "\">" + label + "</span>";
					// Same label handling when the input tag was found only in the area template.
					areaTmpl.substituteLabel(f.getInput(), label);
				} else {
					// No substitution...
					String clsLabel = "workfieldname" + (compact ? "compact" : "") +
							(reqField ? " workrequired" + (compact ? "compact" : "") : "" ) +
							(f.isReferenced() ? " workreference" + (compact ? "compact" : "" ) : "");
					// When neither template has an input tag, a standard label cell and field cell
					// are built. The field cell's class comes from the object's style for this
					// value, with a compact default.
					label = HTMLTemplate.standardFieldnameCell(label, accessField ? f.getFullInput() : null, clsLabel, null, true);
					String clsInput = obj.getStyle(f, f.getValue());
					if ((clsInput == null || clsInput.length() == 0) && compact) clsInput = "workfieldcompact";
					cell = HTMLTemplate.openStandardFieldCell(clsInput, null, true) + cell + HTMLTemplate.closeStandardFieldCell();
					String labelCell = label + cell;

					// Both templates are tried for a combined label and input tag. The same HTML
					// may fill one in each.
					boolean b1 = tmpl.substituteLabelInput(f.getInput(), labelCell);
					boolean b2 = areaTmpl.substituteLabelInput(f.getInput(), labelCell);
					// With no tag anywhere, the field is added as a table row to the area's own
					// rows. In compact layout the label and the cell are split across two rows.
					if (!b1 && !b2) {
						area.append("<tr>");
						area.append(label);
						if (compact) area.append("</tr><tr>");
						area.append(cell);
						area.append("</tr>");
					}
				}
			} else {
				// Not visible
				tmpl.substituteInput(f.getInput(),"");
				// Tags of fields that are not shown are blanked in both templates, so they do not
				// appear as raw text. The value is kept as a hidden input.
				tmpl.substituteLabel(f.getInput(),"");
				tmpl.substituteLabelInput(f.getInput(), "");
				areaTmpl.substituteInput(f.getInput(),"");
				areaTmpl.substituteLabel(f.getInput(),"");
				areaTmpl.substituteLabelInput(f.getInput(), "");
				// Keep the value as a hidden input
				hiddens.append("<input type=\"hidden\" name=\""+ f.getInput() +"\" value=\""+Tool.toHTML(obj.convertServiceToGui(f, f.getValue()))+"\">");
			}
		}
		// Generated rows come first, then the remaining content of the area template.
		if (bVisible) area.append(areaTmpl.getTemplate());
		return bVisible ? area.toString() : "";
	}

	/**
	 * Display field buttons
	 * @param obj Object committed to forms
	 * @param f Field
	 * @param refButtons Reference buttons (null for list)
	 * @param ctx Object context
	 * @param page Page
	 * @param extInput External input name (if in a table)
	 * @param bUpdatable Is updatable
	 * @return HTML code for field buttons
	 */
	public static String displayFieldButtons(ObjectDB obj, ObjectField f, ObjectContextWeb ctx, HTMLPage page, List<String> refButtons, String extInput, Boolean bUpdatable) {
		// Builds the helper controls after a field: calendar, calculator, colour picker, map,
		// links, file actions, reference buttons, data map popup and meta object selector.
		// Forbidden fields get nothing.
		if (obj.isFieldForbidden(f)) return "";

		StringBuilder html = new StringBuilder();

		// Field type
      	int type = f.getType() ;
      	String rendering = f.getRendering() ;
		if (extInput == null) {
			extInput = "";
		}

		// Reference field?
		boolean isRefExtern = !"row_id".equals(f.getRefRowId());
		// A field whose reference row id is not "row_id" is an external reference. It never gets
		// editing buttons, whatever flag was passed in.
		ObjectField fk = obj.getRootField(f);

		// Updatable?
		if (bUpdatable == null) bUpdatable = ctx.isFieldUpdatable(obj, f);
		// A null flag means the context decides whether the field is updatable. An explicit flag
		// is used as given, except for external references.
		if (isRefExtern) bUpdatable = false;
		// Reference buttons need a writable object with writable fields and a root reference field
		// that is updatable on forms, or on lists when an extended input name is present.
		boolean refUpdatable = !obj.isReadOnly() && !obj.isReadOnlyFields() && fk != null && (extInput.length() == 0 ? fk.isUpdatableOnForm() : fk.isUpdatableOnList());

		// Calendar buttons
		if (bUpdatable) {
			// Date and datetime fields get a calendar button titled with the grant's date format.
			// The last argument of Lanvono.Calendar says whether time is included.
			if (type == ObjectField.TYPE_DATE)
		    	html.append("&nbsp;"+HTMLTool.imageJS(ctx.formName, f.getInput()+extInput,
		    			obj.getGrant().getDateFormat(),
		    			HTMLTool.getIconURL(obj.getGrant(), "cal"),
		    			"new Lanvono.Calendar('"+ctx.formName+"', '"+f.getInput()+extInput+"', 'cal', false).display()",
		    			ctx.tab++));
			else if (type == ObjectField.TYPE_DATETIME)
		    	html.append("&nbsp;"+HTMLTool.imageJS(ctx.formName, f.getInput()+extInput,
		    			obj.getGrant().getDateFormat()+" hh:mm:ss",
		    			HTMLTool.getIconURL(obj.getGrant(), "cal"),
		    			"new Lanvono.Calendar('"+ctx.formName+"', '"+f.getInput()+extInput+"', 'cal', true).display()",
		    			ctx.tab++));
		}
	    // Float and decimal fields get a calculator only when the field asks for it and is
	    // updatable.
	    if ((type == ObjectField.TYPE_FLOAT || type == ObjectField.TYPE_BIGDECIMAL) && f.showCalcul() && bUpdatable)
	    	html.append("&nbsp;"+HTMLTool.imageJS(ctx.formName, f.getInput()+extInput,
	    			null,
	    			HTMLTool.getIconURL(obj.getGrant(), "calc"),
	    			"new Lanvono.Calculator('"+ctx.formName+"', '"+f.getInput()+extInput+"', 'calc').display()",
	    			ctx.tab++));
	    if(type == ObjectField.TYPE_COLOR && bUpdatable) {
			// Field html id
			String popupId = HTMLTool.getFormPopupId(ctx.formName, "color");
			String inputId = HTMLTool.getFormInputId(ctx.formName, f.getInput());
			// The colour swatch shows the current value as its background. Empty fields get no
			// colour. The picker writes into the input with the matching id.
			html.append("&nbsp;<img id=\"" + inputId + "_color\" style=\"height: 20px; width: 20px;" + (f.isEmpty() ? "" : "background-color: " + f.getValue()) + "\"/>")
				.append("&nbsp;<img class=\"button icon\" id=\"" + inputId + "_btn\" src=\"" + HTMLTool.getIconURL(obj.getGrant(), "colors") + "\"")
				.append(" onclick=\"Lanvono.ColorPicker.open('" + popupId + "', '" + inputId + "')\"/>");
		}
		if (!ctx.noAction && type == ObjectField.TYPE_GEOCOORDS && f.getValue().length()>0) {
			// Coordinates are stored as "lat;lon". A value with fewer than two parts gets no map
			// button.
			String[] ll = f.getValue().split(";");
			if(ll.length>1) {
				// The map popup size follows the grant's popup defaults but never goes above
				// 640×480.
				int w = Math.min(640, obj.getGrant().getIntParameter("POPUP_DEFAULT_WIDTH", 640));
				int h = Math.min(480, obj.getGrant().getIntParameter("POPUP_DEFAULT_HEIGHT", 480));
				html.append("&nbsp;<img class=\"button icon\" src=\""+HTMLTool.getIconURL(obj.getGrant(), "map")+"\" ");
				String u = HTTPTool.append(HTMLTool.getMapURL(Float.valueOf(ll[0]), Float.valueOf(ll[1]), 0, w, h, null, null), "embedded=false");
				html.append("onclick=\"Lanvono.UI.popup({ width: "+w+", height: "+h+", url: '"+Tool.toJS(u)+"' });\"/>");
			}
		}
		if (!ctx.noAction && type == ObjectField.TYPE_URL && f.getValue().length()>0) {
			String val = f.getValue();
			// Values that start with an expression tag or already hold an anchor are not given an
			// open link.
			if (!val.startsWith("[EXPR:") && !val.startsWith("<a")) {
				html.append("&nbsp;<a href=\""+Tool.toHTML(HTMLTool.getAbsoluteURL(val))+"\" target=\"_blank\">");
    			html.append("<img class=\"button icon\" src=\""+HTMLTool.getIconURL(obj.getGrant(), "url")+"\" title=\""+page.T("OPEN")+"\"/></a>");
			}
		}
		if (!ctx.noAction && type == ObjectField.TYPE_EMAIL && f.getValue().length()>0) {
			html.append("&nbsp;<a href=\"mailto:"+Tool.toHTML(f.getValue())+"\">");
			html.append("<img class=\"button icon\" src=\""+HTMLTool.getIconURL(obj.getGrant(), "email")+"\" title=\"MailTo\"/>");
			html.append("</a>");
		}
		if (!ctx.noAction && type == ObjectField.TYPE_PHONENUM && f.getValue().length()>0) {
			// Spaces are removed from the tel: link, so "01 23 45" dials as "012345".
			html.append("&nbsp;<a href=\"tel://"+Tool.toHTML(f.getValue()).replaceAll(" ", "")+"\">");
			html.append("<img class=\"button icon\" src=\""+HTMLTool.getIconURL(obj.getGrant(), "telephone")+"\" title=\"PhoneTo\"/>");
			html.append("</a>");
		}
		// The external file browser is added only for updatable fields. The open link appears
		// whenever a path is stored, even when the field is read-only.
		if (type == ObjectField.TYPE_EXTFILE && !ctx.noAction) {
			if (bUpdatable)
				html.append(buildExtFileBrowser(obj.getGrant(), ctx.formName, f.getInput()));
			if (f.getValue().length() > 0) {
	    		html.append("&nbsp;<a href=\"file:///"+Tool.toHTML(f.getValue())+"\" target=\"_blank\">");
	    		html.append("<img class=\"button icon\" src=\""+HTMLTool.getIconURL(obj.getGrant(), "file")+"\" title=\""+page.T("OPEN")+"\"/></a>");
			}
		}

		// HTML and MD long texts get a preview popup. MD content goes through marked() first, and
		// HTML content is shown as it is. The client field name uses "__" in place of dots.
		if (type == ObjectField.TYPE_LONG_STRING && !ctx.noAction && !ctx.process && ("HTML".equals(rendering) || "MD".equals(rendering))) {
			StringBuilder js = new StringBuilder();
			js.append("(function() {");
			if ("MD".equals(rendering))
				js.append("Lanvono.UI.popup({ content: $('<div/>').addClass('ui_absolute').addClass('ui_clean').append(marked(getFieldValue('"+f.getFullInput().replace(".", "__")+"'))), margin: 50 });");
			else
				js.append("Lanvono.UI.popup({ content: $('<div/>').addClass('ui_absolute').addClass('ui_clean').append(getFieldValue('"+f.getFullInput().replace(".", "__")+"')), margin: 50 });");
			js.append("})();");
			html.append("&nbsp;<img class=\"button icon\" src=\""+HTMLTool.getIconURL(obj.getGrant(), "preview")+"\" title=\""+page.T("PREVIEW")+"\" onclick=\""+js+"\"/>");
		}

		// File
		if(type == ObjectField.TYPE_DOC && !ctx.noAction && ctx.update && !f.isSimpleDoc()) {
			// This covers documents not stored as simple files. A canDownload result of 1 gives an
			// open button, and 2 gives an on-demand request popup.
			int can = page.m_objDoc.canDownload(f.getValue());
			if (f.getValue().length()>0 && can==1) {
	    		html.append("&nbsp;"+HTMLTool.imageJS(ctx.formName, "file_open", page.T("OPEN"), HTMLTool.getIconURL(obj.getGrant(), "download"),
	   		    			 "document.location.replace('"+ObjectDocument.getDocumentURL(obj, f, true)+"');",
  		    			0));
			} else if(f.getValue().length()>0 && can==2) {
				String url = HTMLTool.getDocumentURL("action=ondemand&doc_id="+f.getValue());
				html.append("&nbsp;"+HTMLTool.imageJS(ctx.formName, "file_ondemand", page.T("DOC_ONDEMAND"), HTMLTool.getIconURL(obj.getGrant(), "book_ondemand"),
		    			"Lanvono.UI.popup({ url: '"+url+"', width: 400, height: 250 });",
		    			0));
			}
			// The document edit popup receives the input name and the value of each searchable,
			// non-referenced functional id field of a simple type as URL parameters.
			if(bUpdatable) {
				String url = ObjectDocument.getDocumentURL(obj, f, false)+"&action=form&input="+Tool.toHTTP(f.getInput());
				for(int j=0; j<obj.getFields().size(); j++) {
					ObjectField of = obj.getField(j);
					if(of.isFunctId() && !of.isReferenced() && of.getSearch()!=ObjectField.SEARCH_NONE && of.getType()!=ObjectField.TYPE_ID && of.getType()!=ObjectField.TYPE_DOC && of.getType()!=ObjectField.TYPE_IMAGE && of.getType()!=ObjectField.TYPE_HTML && of.getType()!=ObjectField.TYPE_LONG_STRING && of.getType()!=ObjectField.TYPE_NOTEPAD && of.getType()!=ObjectField.TYPE_PASSWORD)	{
						url += "&"+of.getName()+"="+Tool.toHTTP(of.getValue());
					}
				}
				html.append("&nbsp;"+HTMLTool.imageJS(ctx.formName, "file_edit", page.T("UPDATE"), HTMLTool.getIconURL(obj.getGrant(), "book_edit"),
		    			"Lanvono.UI.popup({ url: '"+url+"', width: 400, height: 250 });",
		    			ctx.tab++));
			}
		}

		// Image
		if(type == ObjectField.TYPE_IMAGE && !ctx.noAction && ctx.update && !f.isSimpleDoc() && bUpdatable) {
	   		String url = ObjectDocument.getDocumentURL(obj, f, false)+"&action=form";
			// The image edit URL gets the same kind of functional id parameters. Here referenced
			// fields are not excluded.
			for (int j=0; j<obj.getFields().size(); j++) {
				ObjectField of = obj.getField(j);
				if(of.isFunctId() && of.getSearch()!=ObjectField.SEARCH_NONE && of.getType()!=ObjectField.TYPE_ID && of.getType()!=ObjectField.TYPE_DOC && of.getType()!=ObjectField.TYPE_IMAGE && of.getType()!=ObjectField.TYPE_HTML && of.getType()!=ObjectField.TYPE_LONG_STRING && of.getType()!=ObjectField.TYPE_NOTEPAD && of.getType()!=ObjectField.TYPE_PASSWORD) {
					url += "&"+of.getName()+"="+Tool.toHTTP(of.getValue());
				}
			}
	    	html.append("&nbsp;"+HTMLTool.imageJS(ctx.formName, "image_edit", page.T("UPDATE"), HTMLTool.getIconURL(obj.getGrant(), "image_edit"),
	    			"Lanvono.UI.popup({ url: '"+url+"', width: 400, height: 250 });",
	    			ctx.tab++));
		}

		// Reference buttons
		if (!ctx.noAction && fk != null && refButtons != null && type != ObjectField.TYPE_ID) {
			// Reference buttons are drawn once per root reference field. The check against
			// refButtons skips fields whose root buttons were already output by an earlier field.
			if (obj.getGrant().accessObject(fk.getRefObjectName()) && !refButtons.contains(fk.getInput())) {
				// Select and reset need an updatable reference outside delete mode, with create
				// rights in create mode or update rights otherwise.
				if (refUpdatable && !ctx.delete && (ctx.create && obj.getGrant().accessCreate(obj.getName()) || (!ctx.create && obj.getGrant().accessUpdate(obj.getName())))) {
					// refParams tells the popup which object and instance, reference field and
					// form to fill when a row is chosen.
					String refParams = "parent=" + obj.getName() + "&parentInst=" + obj.getInstanceName() + "&parentRefField=" + fk.getInput() + "&form=" + ctx.formName;
					String dst = "dst=" + fk.getInput()+extInput;
					String raz = "new Array('"+fk.getInput()+extInput+"'";

					// Indirect references
					for (int j=1; j<obj.getFields().size(); j++) {
						// Every other referenced field sharing this root is added to dst, so a
						// selection fills all of them, and to the raz array, so reset clears all
						// of them.
						ObjectField r = obj.getField(j);
						if (r.isReferenced() && fk == obj.getRootField(r)) {
							dst += ";"+r.getInput()+extInput;
							raz += ",'"+r.getInput()+extInput+"'";
						}
					}
					raz += ")" ;
					String hst = "";
					String val = "";
					List<LinkDatamap> ldms = fk.getLinkDataMap() ;
					// Link data maps either copy a field from the form (drag and drop) or send a
					// fixed value as _valN. For a source field acc followed by a constant, hst
					// becomes "1;acc;mainA;1;_val1;mainB". val splices
					// urlEncodeParam(getFieldValue(...)) into the JavaScript URL string.
					for (int j=0,k=0; ldms!=null && j<ldms.size(); j++) {
						LinkDatamap ldm = ldms.get(j) ;
						ObjectField source = obj.getInput(ldm.getPanelField(), false) ;
						// Drag & drop
						if (source != null) {
							val += ( "&"+source.getInput()+extInput+"="+"'+urlEncodeParam(getFieldValue('"+source.getInput()+extInput + "','"+ctx.formName+"'))+'" ) ;
							hst += ((k>0?";":"") + '1' + ";"+ source.getInput()+extInput + ";" + ldm.getMainField()) ;
							k++ ;
						} else {
							// Copy
							String param = "_val"+k ;
							val += "&"+param+"="+Tool.toHTTP(ldm.getValue()) ;
							hst += ((k>0?";":"") + '1' + ";"+ param + ";" + ldm.getMainField() ) ;
							k++;
						}
					}
					// The hst parameter is added only when at least one link data map exists.
					hst = hst.length() > 0 ? "&hst=" + hst : "";
					refParams += ("&" + dst + hst + val);
					html.append("&nbsp;"+page.selectPopupButton(obj.getGrant(), fk.getRefObjectName(), ctx.formName, "img_"+fk.getName(), refParams, ctx.tab++));
					// Required references have no reset button, so they cannot be cleared on the
					// client.
					if (!fk.isRequired()) {
						html.append("&nbsp;"+HTMLTool.imageJS(ctx.formName, "rst_"+f.getName(), page.T("RESET"), HTMLTool.getIconURL(obj.getGrant(), "delete2"),
												"clearRef('"+ctx.formName+"', "+raz+", '"+obj.getName()+"')",
								0));
					}

					// Create object
					if (fk.isUpdatable() && (ctx.update || ctx.create || ctx.copy) && !ctx.process && !obj.isRefInstance() && obj.canCreateOnLinks() && obj.canCreateOnLink(fk)) {
						// The create button needs create rights on the target object that
						// getTargetObject names for a new row. The popup gets the parent context
						// and, in lists, the extended input name.
						ObjectDB target = obj.getGrant().getMainObject(fk.getRefObjectName());
						String[] t = target.getTargetObject(ObjectField.DEFAULT_ROW_ID, null);
						if (t != null && obj.getGrant().accessCreate(t[0])) {
							String url = HTMLTool.getFormURL(t[0], t[1], ObjectField.DEFAULT_ROW_ID, "parent="+obj.getName()+"&parentInst="+obj.getInstanceName()+"&parentRefField="+fk.getInput()+"&parentForm="+ctx.formName+"&nav=hide");
							if (!Tool.isEmpty(extInput)) url += "&parentExtInput="+extInput;
							html.append("&nbsp;"+HTMLTool.imageJS(ctx.formName, "new_"+fk.getName(), page.T("CREATE"), HTMLTool.getIconURL(obj.getGrant(), "new"), "openCreatePopup('"+url+"')", 0));
						}
					}
				}

				// Open object
				if (ctx.update && !ctx.process && !obj.isRefInstance() && obj.canFollowLinks() && (fk.getValue().length() > 0) && obj.canFollowLink(fk)) {
					// The open button appears only in update mode for a filled reference that the
					// object may follow. It leads to the target record given by getTargetObject.
					ObjectDB target = obj.getGrant().getMainObject(fk.getRefObjectName());
					String[] t = target.getTargetObject(fk.getValue(), null);
					if (t != null && obj.getGrant().accessObject(t[0])) {
						String url = HTMLTool.getFormURL(t[0], t[1], t[2], "nav=add");
						html.append("&nbsp;"+page.imageLink("form", null, page.T("OPEN"), HTMLTool.getIconURL(obj.getGrant(), "open"), "_work", url, true, null, null, "button icon", 0));
					}
				}
				// Recording the root's input name is what stops later fields of the same reference
				// from drawing these buttons again.
				refButtons.add(fk.getInput());
			}
		}

		// Data maps button
		if (bUpdatable && !ctx.delete && f.getDataMap()>=0 && (ctx.create && obj.getGrant().accessCreate(obj.getName()) || !ctx.create && obj.getGrant().accessUpdate(obj.getName()))) {
			// The data map index selects a group of maps. Access is checked on the first map's
			// target object.
			List<Datamap> dm = obj.getDataMap().get(f.getDataMap());
			Datamap d = dm.get(0);
			if (obj.getGrant().accessObject(d.getObjectB())) {
				String val = "";
				// Every map that is not output-only gives a quoted input name, with the trailing
				// comma then removed. For example, inputs a and b give "'a','b'".
				for (int j=0; j < dm.size(); j++) {
					d = dm.get(j);
					if (d.getType() != Datamap.DTM_OUT) val += ("'"+d.getInputA()+extInput+"',");
				}
				if (val.length()>0) val = val.substring(0,val.length()-1);
				html.append("&nbsp;")
					.append(page.datamapPopupButton(obj.getGrant(), d.getObjectB(), ctx.formName, "img_"+f.getInput(), "parent="+obj.getName()+"&parentInst="+obj.getInstanceName()+"&form="+ctx.formName+"&dmidx="+f.getDataMap()+"&extinput="+extInput, val, ctx.tab++));
			}
		}

		// Meta
		if (!ctx.noAction && type == ObjectField.TYPE_OBJECT && bUpdatable && !ctx.delete) {
			// Meta object fields get a selection popup inside an object div. Optional ones also
			// get a reset that clears the value and empties the summary div.
			html.append("<div class=\"object\">");
			html
				.append(page.metaObjectPopupButton(obj.getGrant(), obj.getName(), ctx.formName, "b_"+f.getInput(), "parent="+obj.getName()+"&parentInst="+obj.getInstanceName()+"&parentField="+f.getInput()+extInput+"&form="+ctx.formName, ctx.tab++));
			if (!f.isRequired()) {
				String divId = HTMLTool.getFormDivId(ctx.formName, "obj_"+f.getInput()+extInput);
				html.append("&nbsp;"+HTMLTool.imageJS(ctx.formName, "r_"+f.getName(), page.T("RESET"), HTMLTool.getIconURL(obj.getGrant(), "delete2"),
										"getField('"+f.getInput()+extInput+"','"+ctx.formName+"').value='';$('#"+divId+"').empty();",
										0));
			}
			html.append("</div>");
		}

		// Help display below field
		String hlp = f.getHelp();
		// Inline help is the counterpart of the tooltip in displayField and appears only when
		// FIELD_INLINED_HELP is set.
		if (!Tool.isEmpty(hlp) && !ctx.list && !ctx.merge && obj.getGrant().getFlagParameter("FIELD_INLINED_HELP", false)) {
			html.append("<div class=\"workhelp_field\">").append(hlp).append("</div>");
		}

		return html.toString();
	}

	/**
	 * Hide actions
	 * @deprecated
	 */
	@Deprecated
	public void inhibActions() {
		// Removing actions
		for (int k=m_template.indexOf("[ACTION:"); k!=-1; k=m_template.indexOf("[ACTION:")) {
			// Each [ACTION:...] tag is removed up to its closing bracket. The search restarts from
			// the start after every removal until none is left.
			int l = m_template.indexOf("]",k);
			m_template.replace(k,(l+1),"");
		}
	}

	/**
	 * Set the action template
	 * @param name Tag name
	 * @param action Action template
	 * @return Substitution status
	 * @deprecated
	 */
	@Deprecated
	public boolean substituteAction(String name, String action) {
		// Only the first [ACTION:name] tag is replaced. The return value tells the caller whether
		// the template had the tag.
		int idx1 = m_template.indexOf("[ACTION:"+name+"]");
		if (idx1 != -1) {
			int idx2 = m_template.indexOf("]", idx1);
			m_template = m_template.replace(idx1, idx2+1, action);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Hide buttons
	 * @deprecated
	 */
	@Deprecated
	public void inhibButtons() {
		// Removes only the first [SAVE], [SAVECLOSE] and [CLOSE] tags. The length of the name plus
		// 2 covers both brackets.
		int k = m_template.indexOf("[SAVE]");
		if (k!=-1) m_template.replace(k,(k+"SAVE".length()+2),"");
		k = m_template.indexOf("[SAVECLOSE]");
		if (k!=-1) m_template.replace(k,(k+"SAVECLOSE".length()+2),"");
		k = m_template.indexOf("[CLOSE]");
		if (k!=-1) m_template.replace(k,(k+"CLOSE".length()+2),"");
	}

	/**
	 * Set the button template
	 * @param tag Tag name
	 * @param button Button template
	 * @return Substitute status
	 * @deprecated
	 */
	@Deprecated
	public boolean substituteButton(String tag, String button) {
		// Replaces only the first [tag] occurrence with the button HTML and reports whether the
		// tag was found.
		int idx1 = m_template.indexOf("["+tag+"]");
		if (idx1 != -1) {
			int idx2 = m_template.indexOf("]", idx1);
			m_template = m_template.replace(idx1, idx2+1, button);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Build and/or update a file browser to select a file
	 * @param g Grant
	 * @param form Form name
	 * @param input Input name
	 * @return HTML code
	 */
	public static String buildExtFileBrowser(Grant g, String form, String input) {
		// Builds a small per-input script. The variable <input>_vis tracks whether the file picker
		// div is shown, and the name of the input is used in all the generated identifiers.
		StringBuilder field = new StringBuilder();

		field.append("<script type=\"text/javascript\">");
		// The visibility flag starts at '0', matching the hidden picker div written below.
		field.append("var "+input+"_vis = '0';");
		field.append("function "+input+"_toggle() {");
		field.append("if ("+input+"_vis == '0') { "+input+"_vis = '1'; showDiv('extf_file_"+input+"'); }");
		field.append("else if ("+input+"_vis == '1') { "+input+"_vis = '0'; hideDiv('extf_file_"+input+"'); }");
		field.append("}");
		// The reset function clears the text path in the named form.
		field.append("function "+input+"_reset() {");
		field.append("document."+form+".elements['"+input+"'].value = '';");
		field.append("}");
		field.append("</script>");
		field.append("&nbsp;<a href=\"javascript:"+input+"_toggle();\"><img class=\"icon\" src=\""+HTMLTool.getIconURL(g, "file_search")+"\"/></a>");
		field.append("&nbsp;<a href=\"javascript:"+input+"_reset();\"><img class=\"icon\" src=\""+HTMLTool.getIconURL(g, "delete2")+"\"/></a>");
		field.append("<div id=\"extf_file_"+input+"\" style=\"display:none\">");
		field.append("<input type=\"file\"");
		field.append(" name=\"file_"+input+"\"");
		// After a file is chosen, the picker is hidden, its value is copied into the text input
		// and the file input is cleared, so only the path text is posted.
		field.append(" size=\"20\" class=\"readonly\" onchange=\""+input+"_toggle();");
		field.append("document."+form+".elements['"+input+"'].value = document."+form+".elements['file_"+input+"'].value;");
		field.append("document."+form+".elements['file_"+input+"'].value = '';");
		field.append("\">");
		field.append("</div>");

		return field.toString();
	}

	/**
	 * Get the object thumbnail view
	 * @param obj Object
	 * @return HTML for the thumbnail
	 */
	public static String getThumbnailImage(ObjectDB obj) {
		// A filled image field gives its thumbnail with class "tn". Otherwise the object's icon
		// code, or "object" when there is none, gives a resource icon with class "ico".
		ObjectField image = obj.getImageField();
		if (image != null && !image.isEmpty()) {
			String url = ObjectDocument.getThumbnailURL(obj, image, false);
			return "<img class=\"tn\" src=\""+url+"\"/>" ;
		} else {
			String icon = obj.getIconCode()==null ? "object" : obj.getIconCode();
			String url = HTMLTool.getResourceIconURL(obj.getGrant(), icon, HTMLTool.getIconURL(obj.getGrant(), "title/"+icon));
			return "<img class=\"ico\" src=\""+url+"\"/>" ;
		}
	}

	/**
	 * Delegates to HTMLTool for the bar that follows BAR-rendered percentages in displayField.
	 */
	public static String getProgressBar(Grant g, int prct) {
		return HTMLTool.getProgressBar(g, prct);
	}
}
