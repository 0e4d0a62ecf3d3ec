/*
 * Renders and processes a two-step bulk update of every row of a business object. `selectField`,
 * or a `display` call with no field checked, shows one checkbox per field that can be bulk-updated
 * and posts back with action "select". `display` then collects the checked fields and re-renders
 * them as editable inputs that post back with action "confirm". On "confirm", `save` loads the
 * submitted values into each selected or searched row and validates and saves it, then redirects
 * unless errors were recorded. `init` must run first, because `m_html` supplies the session and
 * the translations.
 */
package com.lanvono.webapp;

import com.lanvono.util.FieldArea;
import com.lanvono.util.Message;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.webapp.tools.ServletParameters;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * View for update all objects
 */
public class ObjectUpdate implements Serializable {
		private static final long serialVersionUID = 1L;

	/** Parent HTML page */
	protected HTMLPage m_html = null;

	/**
	 * Initialization.
	 * @param html parent HTML page
	 */
	public void init(HTMLPage html) {
		// Every other method dereferences this page, so it must be set before they are called.
		m_html = html;
	}
	
	/**
	 * Selection of fields
	 * @param obj Business object
	 * @param nav Navigation state
	 * @return HTML code
	 */	
	public String selectField(ObjectDB obj,Navigator nav) {
		// The fresh context carries no request parameters, and the null selection makes
		// `displayForm` render the checkbox step.
		ObjectContextWeb ctx = new ObjectContextWeb(m_html.getSession());
		ctx.apply(obj);
		return displayForm(obj,nav,null,ctx);
	}
	
	/**
	 * Proceed action
	 * @param obj Business object
	 * @param params Request parameters
	 * @param nav Navigation state
	 * @param action Action name
	 * @return HTML code
	 */
	public String display(ObjectDB obj,ServletParameters params,Navigator nav,String action) {
		String html = "";
		// A null object yields an empty string; otherwise selection, save and rendering run while
		// holding the object's monitor.
		if (obj != null) synchronized(obj) {
			ObjectContextWeb ctx = new ObjectContextWeb(m_html.getSession());
			ctx.params = params;
			ctx.update = true;
			ctx.apply(obj);

			StringBuilder js = new StringBuilder();
			boolean exit = true;
			List<ObjectField> sel = new ArrayList<ObjectField>();
			// Checked fields arrive as "check_" plus the field input name, and any single checked
			// field clears `exit`. A referenced field also brings its root field into `sel`.
			for (int i = 0; i < obj.getFields().size(); i++) {
				ObjectField f = obj.getField(i);
				if (params.getParameter("check_" + f.getInput()) != null) {
					sel.add(f);
					if (f.isReferenced())
						sel.add(obj.getRootField(f)); // adding root field to be able to display a reference in select mode
					exit = false;					
				}
			}
			// After a save, the page redirects only when no errors were recorded. If nothing is
			// checked and the action is not "confirm", `exit` stays true and the page redirects
			// with an empty script.
			if ("confirm".equals(action)) {
				save(obj, ctx, nav, js);
				exit = ctx.getErrors() == null;
			}
			if (!exit)
				html = displayForm(obj,nav,sel,ctx);
			else
				html = HTMLTool.jsBlock(js.toString() + "; document.location.replace('" + nav.getURL() + "');");
		}
		return html;
	}

	private void save(ObjectDB obj, ObjectContextWeb ctx, Navigator nav, StringBuilder js) {
		// A pre-update message aborts the whole bulk update only when `Message.isError` classifies
		// it as an error.
		String err = obj.preUpdateAll();
		if(err != null && err.length() > 0 && Message.isError(err)) {
			ctx.addMessage(obj, err, obj.getGrant());
		} else {
			List<String> ids = obj.getSelectedIds();
			// If we don't have selected IDs or we can't select rows, iterate through search results
			// Otherwise iterate through selected IDs
			List<String[]> list = obj.canSelectRow() && ids != null ? null : obj.search(false);
			ctx.saveAction = true;
			// The bound switches with the source, using the ID count when `list` is null and the
			// result count otherwise.
			for (int i = 0; list == null ? i < ids.size() : i < list.size(); i++) {
				String rowId = list==null ? ids.get(i) : list.get(i)[0];
				if (obj.select(rowId)) {
					// `update` is true only while `apply` computes this row's context, and is
					// reset right after.
					ctx.update = true;
					ctx.apply(obj);
					ctx.update = false;

					// Values are loaded only when form or list update is enabled. Transition and
					// save run only if loading succeeds, and they append script to `js` and record
					// errors in the context.
					if (
						(ctx.updateFormEnabled || ctx.updateListEnabled) &&
						ObjectForm.loadValues(obj, null, ctx)
					) {
						ObjectForm.actionTransition(obj, ctx, true);
						ObjectForm.validateAndSave(obj, ctx, "HEAD", nav, js);
					}
				}
			}
			// These cleanup steps run only after the row loop, never when the pre-update check
			// failed.
			obj.setCurrentTransition(null);
			obj.postUpdateAll();
			ctx.saveAction = false;

		}
	}

	/**
	 * Display the form with the fields
	 * @param obj Business object
	 * @param nav Navigation state
	 * @param sel Selected fields
	 * @param ctx Context
	 * @return HTML code
	 */	
	private String displayForm(ObjectDB obj,Navigator nav,List<ObjectField> sel,ObjectContextWeb ctx) {
		// Without update access on this object, nothing is rendered.
		if (!obj.getGrant().accessUpdate(obj.getName()))
			return "";
			
		// A null selection means the checkbox step, whose form posts "select"; otherwise the form
		// posts "confirm".
		String action = sel==null?"select":"confirm";
		if (sel == null)
		{
			obj.resetValues(true);
		}
			
		ctx.updateAll = true;
		ctx.apply(obj);
		StringBuilder t = new StringBuilder();
			
		t.append(HTMLTool.urlPopup(obj.getGrant(),ctx.formName, "cal", HTMLTool.getIconURL(obj.getGrant(), "cal"), "&nbsp;", true, null));
		t.append(HTMLTool.openSimpleMultipartForm(ctx.formName,HTMLTool.getUpdateAllURL(obj)));
		t.append(HTMLTool.hiddenInput(ctx.formName,"action",action));
			
		// The checked fields are re-sent as hidden "check_" inputs so that the confirm post
		// rebuilds the same selection in `display`.
		for (int i = 0; sel!=null && i < sel.size(); i++) {
			t.append(HTMLTool.hiddenInput(ctx.formName,"check_" + sel.get(i).getInput(),"true"));
		}

		boolean inlinedMsg = Tool.isTrue(obj.getParameter("FORM_INLINED_MESSAGE", obj.getGrant().getParameter("FORM_INLINED_MESSAGE")));
		t.append(ObjectFormTemplate.displayMessages(obj, ctx, inlinedMsg, "HEAD"));

		List<String> ref = new ArrayList<>();

		List<String> areasDisp = new ArrayList<>();
		List<String> areas = new ArrayList<>();

		for (int g = 0; g < obj.getFieldAreas().size(); g++) {

			boolean bVisible = false;
				
			FieldArea fa = obj.getFieldAreas().get(g);
			StringBuilder area = new StringBuilder();
				
			for (int i = 0; i < fa.getNbFields(); i++) {
				ObjectField f = fa.getField(i, true);

				ObjectField fvis = obj.getRootField(f);
				if (fvis == null)
					fvis = f;
					
				// In the checkbox step, `ref` keeps one checkbox per root field. The first
				// referenced field whose root is updatable on the form gets it, and later ones get
				// none, yet the area still counts as visible.
				if (sel == null && obj.canUpdateAll(f)) {
					boolean checkbox = true;
					if (f.isReferenced())
						if (fvis.isUpdatableOnForm() && !ref.contains(fvis.getInput()))
							ref.add(fvis.getInput());
						else
							checkbox = false;
						
					if(checkbox) {
						area.append("<tr><td class=\"workfieldname\"><div class=\"workfieldname"+(f.isReferenced()?" italic":"")+"\">");
						area.append(Tool.toHTML(f.getDisplay()));
						area.append("</div></td>");
						area.append("<td class=\"workfield\"><div class=\"workfield\">");
						area.append("<input name=\"check_" + f.getInput() + "\" type=\"checkbox\" tabindex=\"" + ctx.tab++ + "\"/>");
						area.append("</div></td></tr>");
							
					}
						
					bVisible=true;				
				}
				else if (sel != null && sel.contains(f))
				{
					// Fields of type 0 are passed as hidden inputs
					if (f.getType() == ObjectField.TYPE_ID) {
						t.append(HTMLTool.hiddenInput(ctx.formName,f.getInput(),f.getValue()));
					}
					else {							
						area.append("<tr><td class=\"workfieldname\"><div class=\"workfieldname"+(f.isReferenced()?" italic":"")+"\">");
						area.append(Tool.toHTML(f.getDisplay()));
						area.append("</div></td>");
						area.append("<td class=\"workfield\"><div class=\"workfield\">");
						area.append(ObjectFormTemplate.displayField(obj, f, f.getInput(), f.getValue(),ctx, m_html,f.isUpdatableOnForm(),ref,null));
						area.append(ObjectFormTemplate.displayFieldButtons(obj, f, ctx, m_html,ref,null,null));
						area.append("</div></td></tr>");
					}
					bVisible=true;
				}					
			}

			// An area is kept only if at least one of its fields was handled. Hidden titles are
			// stored as empty strings, which become null below.
			if(bVisible) {
				areas.add(area.toString());
				areasDisp.add(fa.isTitleVisible() ? fa.getDisplay() : "");
			}
		}

		t.append("<table><tr>");

		for (int i = 0; i < areas.size(); i++) {
			String title=areasDisp.get(i);
			if ("".equals(title))
				title=null;

			t.append("<td class=\"area\">");
			// The "area_" suffix counts only kept areas, so it can differ from the field area's
			// original index.
			t.append(HTMLTool.simpleArea(obj.getGrant(), ctx.formName, "area_" + i, title, "<table>" + areas.get(i) + "</table>", false, false, 0, null,true));
			t.append("</td>");
		}
		t.append("</tr></table>");
		
		t.append("<table class=\"worktool\"><tr>");		
		t.append("<td class=\"worksubmit\">");
		
		String btnId = HTMLTool.getFormButtonId(ctx.formName, action);
		// The label is NEXT in the selection step and SAVE in the confirm step, and clicking posts
		// the form through the button id.
		t.append("<input id=\""+btnId+"\" type=\"button\" class=\"buttonaction\" value=\"" + m_html.T(sel==null?"NEXT":"SAVE") + "\" tabindex=\"" + ctx.tab++ + "\""
					+ " onclick=\"submitForm(null,'" + ctx.formName + "','POST','" + btnId + "');\">");
		t.append("</td>");
		
		t.append("<td class=\"worksubmit\">");
		t.append("<input type=\"button\" class=\"button\" onclick=\"openInFrame(getTop().frame_work,'" + nav.getURL() + "','');\" value=\""+m_html.T("CLOSE")+"\">");
		t.append("</td>");
		
		t.append("</tr></table>");
		t.append(HTMLTool.closeForm(ctx.formName,ctx.focusField,action));
			
		// Any context help is placed above the UPDALLSEL text in the page title.
		String h=HTMLTool.prepareURLs(obj.getGrant(), obj.getCtxHelp("A"));
		return HTMLTool.title(obj.getGrant(),Tool.toHTML(m_html.T("UPDALL")+" "+obj.getDisplay()),obj.getIconCode()==null?"object":obj.getIconCode(),null,nav.display(obj.getGrant()),
				(h!=null ? h + "<br/>" : "") + m_html.T("UPDALLSEL")) + HTMLTool.border(t.toString(),null,null);
	}
}
