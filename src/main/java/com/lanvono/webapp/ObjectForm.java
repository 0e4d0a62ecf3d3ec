/*
 * Renders the HTML form for one ObjectDB record and handles the request that posted it. display
 * first turns the action and request parameters into an ObjectContextWeb and loads the values. It
 * then runs, in order, the state transition, the delete, the saving of embedded lists, the
 * validation and save, and any custom action, and only then builds the template, hidden inputs,
 * action bar, title and bottom panels. The button builders share ctx.tab, so each one takes the
 * next tab index. Inline child forms post an _inlineObj entry that the save path reads back. All
 * JavaScript for a form is collected in one StringBuilder and emitted as a single named onload
 * function.
 */
package com.lanvono.webapp;

import com.lanvono.util.Action;
import com.lanvono.util.AppLog;
import com.lanvono.util.DocumentDB;
import com.lanvono.util.EnumItem;
import com.lanvono.util.ExternalObject;
import com.lanvono.util.FieldStateTransition;
import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.Link;
import com.lanvono.util.Message;
import com.lanvono.util.ObjectContext;
import com.lanvono.util.ObjectCore;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.PrintTemplate;
import com.lanvono.util.Tool;
import com.lanvono.util.UndoRedoPool;
import com.lanvono.util.View;
import com.lanvono.util.tools.DocTool;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.util.tools.HTTPTool;
import com.lanvono.util.tools.Parameters;
import com.lanvono.webapp.tools.ObjectUndoRedo;
import com.lanvono.webapp.tools.ServletParameters;
import com.lanvono.webapp.tools.ServletTool;
import com.lanvono.webapp.websockets.Events;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Object form HTML renderer
 */
public class ObjectForm implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Hidden parameter written once per inline child form. Its value is "objectName;fkInput",
	 * which validateAndSaveInlineObjects splits on ';' to find the link and the child to validate
	 * and save.
	 */
	public static final String PARAM_INLINES = "_inlineObj";

	// HTML page
	protected HTMLPage m_html = null;

	/** Delete return code: confirmation requested or error */
	public static final int DELETE_MSG = 1;
	/** Delete return code: deleted */
	public static final int DELETE_OK = 2;

	/**
	 * The validateAndSave return codes 1, 2, 3, 4 and 5.
	 */
	private static final int CREATE_ERROR = 1;
	/**
	 * UPDATE_ERROR and CREATE_ERROR differ only in whether the object was new when validation
	 * failed; display uses that to return to create or update mode.
	 */
	private static final int UPDATE_ERROR = 2;
	/**
	 * Returned only when the close action was asked for and neither validation nor the parent and
	 * child saves gave a warning; any warning downgrades the result to SAVE_OK so the user still
	 * sees the message.
	 */
	private static final int SAVE_CLOSE_OK = 3;
	/**
	 * Also returned without saving anything when a custom action runs on a record the user may not
	 * update, so that the custom action still goes ahead.
	 */
	private static final int SAVE_OK = 4;
	/**
	 * Validation passed but obj.save() returned an error message; the undo entry has already been
	 * dropped at that point.
	 */
	private static final int SAVE_KO = 5;

	/** Initializes an object form HTML renderer */
	public void init(HTMLPage p) {
		m_html = p;
	}

	/**
	 * Displays the related object form.
	 * @param action Action 
	 * @param view Name of the selected tab
	 * @param params Servlet parameters
	 * @param obj Object to display
	 * @param nav Navigator
	 * @param page HTML page
	 * @throws Exception
	 * @return HTML code of the related object form.
	 */
	public static String display(String action, String view, ServletParameters params, ObjectDB obj, Navigator nav, HTMLPage page) throws Exception {
		// Passes no parent and no foreign key, so ctx.inline stays false and the result is a full
		// standalone form with its own form tag, title and action bar.
		return display(action, view, params, obj, null, null, nav, page);
	}
	
	/**
	 * Displays the related object form.
	 * @param action Action 
	 * @param view Name of the selected tab
	 * @param params Servlet parameters
	 * @param obj Object to display
	 * @param parentObj Parent object (inline display)
	 * @param fk Foreign key field (inline display)
	 * @param nav Navigator
	 * @param page HTML page
	 * @throws Exception
	 * @return HTML code of the related object form.
	 */
	@SuppressWarnings("unchecked")
	public static String display(String action, String view, ServletParameters params, ObjectDB obj, ObjectDB parentObj, ObjectField fk, Navigator nav, HTMLPage page) throws Exception {
		// html collects the final output, form the part wrapped in the form border, and js the
		// statements placed into one onload function at the end.
		StringBuilder html = new StringBuilder(); // HTML code to return
		StringBuilder form = new StringBuilder(); // Form HTML code
		StringBuilder js = new StringBuilder(); // JavaScript to execute when loading

		// Holding the object's monitor keeps the whole load, transition, delete, save and render
		// sequence of one request from interleaving with another request on the same object. A
		// null object gives null.
		if(obj != null) synchronized(obj) {
			// The same row id field instance is passed to loadValues and the info button, so
			// changes made through setValue here are seen there.
			ObjectField rowIdField = obj.getRowIdField();
			// allowed called this action by default
			if("create".equals(action)) action = "new";
			// a record opened without action (create button of a list, history and design links) is shown to update
			if(Tool.isEmpty(action)) action = "update";
			// For "new" the field gets DEFAULT_ROW_ID. Otherwise it is blanked, so loadValues
			// falls back to the row id found in the request parameters.
			rowIdField.setValue("new".equals(action) ? ObjectField.DEFAULT_ROW_ID : "");
			// force "new" action if no row_id defined
			if("update".equals(action) && ObjectField.DEFAULT_ROW_ID.equals(ServletTool.getRowIdFromParameters(obj, params))) {
				action = "new";
			}
			// Option de création d'une instance à partir d'autre chose qu'un navigator
			if(obj.isRefInstance()) {
				// A reference instance is reset so values from a previous display cannot leak into
				// this one.
				obj.resetValues();

				// The parent instance defaults to "the_" plus the parent name; for example
				// parent=Order with no parentInst gives the instance "the_Order".
				String parent = params.getParameter("parent");
				if(!Tool.isEmpty(parent)) {
					String parentInst = params.getParameter("parentInst");
					if(Tool.isEmpty(parentInst)) parentInst = "the_" + parent;
					obj.setParentObject(obj.getGrant().getObject(parentInst, parent));
				}
			}
			
			// Remove EDITLISTMSG, EDITLISTDATA and DELETELISTMSG parameter (needed)
			obj.removeParameter("EDITLISTMSG");
			obj.removeParameter("EDITLISTDATA");
			obj.removeParameter("DELETELISTMSG");

			// Manage row navigation
			boolean rowNav = nav != null ? nav.rowNavigation(action, obj, rowIdField) : false;
			if(rowNav) action = "update";

			// The context turns the action and parameters into the flags (create, update, copy,
			// delete, deleteAction, saveAction, closeAction, customAction…) that every later step
			// tests.
			ObjectContextWeb ctx = new ObjectContextWeb("objectform", action, params, page.getSession()); // Context processing and action to do
			String msg = params.getParameter("_msg");
			// The _msg parameter carries a message from a redirect, such as the ACCESS_DENIED
			// message added below.
			if(msg != null) ctx.addMessage(obj, msg, obj.getGrant()); // Get message if it exists
			// Setting inline makes the rest of display skip the form tag, the action bar, the
			// title and the bottom views, so the output can sit inside the parent's form.
			if(parentObj != null) {
				ctx.parent = parentObj;
				ctx.parentId = parentObj.getRowId();
				ctx.inline = true;
			}
			// loadValues returns false only when the record cannot be selected. Without a
			// navigator the caller gets null; otherwise a REDIRECT to the list with an
			// access-denied info message.
			if(!loadValues(obj, rowIdField, ctx)) { // Load fields values
				// A null return is the signal that nothing can be shown and that there is no list
				// to go back to.
				if(nav == null) return null;
				return "REDIRECT:" + nav.getURLList(obj) + "&_msg=" + Tool.toHTTP("ACCESS_DENIED#INFO");
			}

			// Row id param
			if(ctx.create || ctx.copy) {
				// Create and copy both force the default row id so that the later save inserts a
				// new record instead of updating the source record.
				obj.setRowId(ObjectField.DEFAULT_ROW_ID);
			}
			// row_id is captured before saving. After an insert the object has a real id, and the
			// SAVE_OK branch refreshes row_id afterwards.
			String row_id = obj.isNew() ? ObjectField.DEFAULT_ROW_ID : rowIdField.getValue();

			// Do the navigation stuff
			String n = params.getParameter("nav");
			// Navigation runs after loading, so the navigator works with the loaded values and the
			// context flags.
			if(nav != null) {
				nav.navigation(obj, n, ctx, rowNav);
			}

			// Do the state transition
			String redirectTransition = actionTransition(obj, ctx, true);

			// Delete if required
			int codeDelete = delete(obj, row_id, ctx, "HEAD", js);
			// Only DELETE_OK with a navigator ends the request here, by replacing the page with
			// the navigator URL. DELETE_MSG (confirmation asked or delete error) and 0 fall
			// through, so the form renders with its messages and the confirm button.
			switch(codeDelete) {
			// Refreshing undo/redo and the modelers keeps other views in step with the removed row
			// before leaving the page.
			case DELETE_OK:
				js.append(Application.refreshUndoRedo(obj.getGrant()));
				js.append(Application.updateModelers(obj.getGrant(), obj.getName(), obj.getRowId(), ctx));
				if(nav != null) {
					nav.remove(obj);
					js.append("document.location.replace('" + nav.getURL() + "');");
					return HTMLTool.jsBlock(js.toString());
				}
			}

			// The custom action name is set on the object during delete, save and the action call,
			// and is cleared again with setCurrentAction(null) before the template is parsed.
			obj.setCurrentAction(ctx.customAction);

			// Do the inline list save stuff
			if(ctx.saveAction || (action != null && action.startsWith("savelist:"))) {
				// Embedded editable lists are saved before the head record. The trigger is the
				// save action or an action such as "savelist:Name:inst" posted by
				// getSaveListButton.
				saveEmbeddedLists(obj, ctx, nav, js);
			}

			// saveError blocks the custom action when the save it depends on failed.
			boolean saveError = false;
			// Save if required
			int codeSave = validateAndSave(obj, ctx, "HEAD", nav, js);
			// created tells the save-and-close branch to go to the navigator URL (new record) or
			// to the back URL (existing record).
			boolean created = row_id.equals(ObjectField.DEFAULT_ROW_ID);
			// parentRefField is present only when the form was opened as a create popup from a
			// parent form's reference field.
			String parentRefField = ctx.params.getParameter("parentRefField");
			// codeSave 0 means no save was requested and no case applies. CREATE_ERROR goes back
			// to create mode. UPDATE_ERROR and SAVE_KO go back to update mode and undo the
			// transition. All three restore notepads so a pending note is not shown twice.
			switch(codeSave) {
			case CREATE_ERROR:
				ctx.create = true;
				ctx.saveAction = false;
				ctx.closeAction = false;
				saveError = true;
				resetNotepads(obj);
				break;		
			// Calling actionTransition with false puts the status field back to its old value, so
			// a transition whose save failed is not shown as applied.
			case UPDATE_ERROR:
				ctx.saveAction = false;
				ctx.update = true;
				ctx.closeAction = false;
				actionTransition(obj, ctx, false);
				saveError = true;
				resetNotepads(obj);
				break;		
			// Without a navigator this case only breaks and the form renders as after a plain
			// save.
			case SAVE_CLOSE_OK:
				if(nav != null) {
					// For a new record the navigator URL is used and for an existing one the back
					// URL, matching where the close button would lead.
					String url = created ? nav.getURL() : nav.getBackURL();
					ctx.update = true;
					
					js.append(Application.refreshUndoRedo(obj.getGrant()));
					js.append(Application.updateModelers(obj.getGrant(), obj.getName(), obj.getRowId(), ctx));
					// On a create popup the new row's id and matching values are pushed into the
					// parent form's fields; otherwise the navigator records the result.
					if(!Tool.isEmpty(parentRefField)) {
						updateParentOnCreatePopup(ctx, obj, parentRefField, js);
					} else {
						nav.navigation(obj, n, ctx, rowNav);
					}
					
					// The page becomes the onload script plus the popup message display, which
					// uses url to move on after the messages.
					return
						HTMLTool.jsBlock(js.toString()) +
						ObjectFormTemplate.displayPopupMessages(obj, ctx, url);
				}
				break;		
			case SAVE_OK:
				// A transition whose action carries a URL leaves the form right after a successful
				// save, so the update JavaScript must be emitted first.
				if(!Tool.isEmpty(redirectTransition)) {
					js.append(Application.refreshUndoRedo(obj.getGrant()));
					js.append(Application.updateModelers(obj.getGrant(), obj.getName(), obj.getRowId(), ctx));
					js.append("document.location.replace('" + redirectTransition + "');");
					return HTMLTool.jsBlock(js.toString());
				} else if (ctx.customAction == null) {
					// A plain save without a custom action reloads the record in update mode.
					// saveAction must be false so that loadValues reads from the database and not
					// from the request.
					ctx.saveAction = false;
					ctx.create = false;
					ctx.update = true;
					ctx.closeAction = false;
					actionTransition(obj, ctx, false);
					saveError = false;
					// If the saved row can no longer be selected, the page moves to the list
					// instead of showing an empty form.
					if(!loadValues(obj, rowIdField, ctx)) {
						js.append(Application.refreshUndoRedo(obj.getGrant()));
						js.append(Application.updateModelers(obj.getGrant(), obj.getName(), obj.getRowId(), ctx));
						js.append("document.location.replace('" + nav.getURLList(obj) + "');");
						return HTMLTool.jsBlock(js.toString());
					}
					// row_id picks up the real id given by an insert, so the action bar and custom
					// actions use the stored record.
					row_id = obj.getRowId();
					if(nav != null) {
						nav.navigation(obj, n, ctx, rowNav);
					}
				}
				break;		
			case SAVE_KO:
				ctx.saveAction = false;
				ctx.update = true;
				ctx.closeAction = false;
				actionTransition(obj, ctx, false);
				saveError = true;
				resetNotepads(obj);
				break;		
			}

			// If necessary execute the custom action and act accordingly...
			if(ctx.customAction != null && !saveError) {
				// The action is looked up by the name that ObjectContextWeb read from the posted
				// actName field.
				Action a = obj.getAction(ctx.customAction);
				if(a != null) {
					boolean bMethod = true;
					// An action with only a URL skips the server call, and bMethod stays true so
					// its URL is still followed.
					if(!Tool.isEmpty(a.getMethod()) || !Tool.isEmpty(a.getExpression())) {
						bMethod = customAction(a, obj, row_id, ctx);
					}
					// Only a successful call, or an action with no method and no expression,
					// pushes the action event and follows the URL.
					if(bMethod) {
						js.append(Events.pushObject("action", obj, a.getName(), obj.getRowId()));
						String url = null;
						if(!Tool.isEmpty(a.getURL())) {
							// The URL is built with the object, instance and row id as its default
							// parameters.
							url = a.extractURL(obj, "object=" + obj.getName() + "&inst=" + obj.getInstanceName() + "&row_id=" + row_id);
						}
						// With no URL or a javascript: URL, the page goes back to the navigator
						// only when there is no message to show; otherwise the form is redrawn
						// with the messages.
						if(url == null || url.startsWith("javascript:")) {
							// if no new URL and no error message display list or nav back to list
							if(ctx.messages.isEmpty() && nav != null) return "REDIRECT:" + nav.getURL();
						} else {
							// The target decides where the URL opens: "_work" replaces the current
							// page, and any other zone opens it in that zone's frame.
							String target = a.extractTarget();
							if("_work".equals(target)) {
								js.append("document.location.replace('" + url + "')");
								return HTMLTool.jsBlock(js.toString());
							}
							// Focus is cleared so the form does not steal focus from the frame
							// just opened.
							js.append("openInFrame(" + HTMLTool.getFrameFromZoneCode(target) + ",'" + url + "', null, null);");							
							ctx.focusField = null;
						}
					}
					// After the action the form is always redrawn in update mode, with the custom
					// action cleared so it does not run again.
					ctx.saveAction = false;
					ctx.update = true;
					ctx.customAction = null;
					action = "update";
				}
			}

			// These always run before rendering, so undo/redo and the modelers reflect the latest
			// save, delete or action.
			js.append(Application.refreshUndoRedo(obj.getGrant()));
			js.append(Application.updateModelers(obj.getGrant(), obj.getName(), obj.getRowId(), ctx));

			// Need to clean javascript error after save
			js.append("Lanvono.UI.setIconOpacity(\"" + HTMLTool.getFormId(ctx.formName) + "\");");

			// The open event is pushed only for an existing record shown in update mode.
			if(ctx.update) {
				// Open event
				js.append(Events.pushObject("open", obj, null, obj.getRowId()));
			}
			
			// Start the session keep alive call
			String ka = ctx.keepAlive(obj);
			// keepAlive returns null when no session keep-alive script is needed.
			if(ka != null) js.append(ka);

			// Sets the more links indicator for the next display
			String more = params.getParameter("moreform");
			// The moreform choice is kept on the object, so it still holds on the next display of
			// this instance.
			if(more != null) obj.setMoreOnForm(Tool.isTrue(more));

			ctx.apply(obj);

			// Remove any current action
			obj.setCurrentAction(null);

			// Reset inline objects messages and data
			HashMap<String, List<ObjectContext.FormMessage>> inlineMessages = (HashMap<String, List<ObjectContext.FormMessage>>)obj.getObjectParameter("EMBOBJMSG");
			// Messages stored by a failed inline save under EMBOBJMSG replace the context
			// messages, so each line's errors show in its own inline form.
			if(!Tool.isEmpty(inlineMessages))
				ctx.messages = inlineMessages;

			// EMBOBJDATA holds the values a user posted for an inline object, keyed by line id.
			HashMap<String, String[]> inlineData = (HashMap<String, String[]>)obj.getObjectParameter("EMBOBJDATA");
			if(inlineData != null) {
				String[] d = inlineData.get("HEAD");
				// The posted "HEAD" values overwrite the loaded ones, so user input survives a
				// failed save; the entry is removed after rendering.
				if(!Tool.isEmpty(d)) obj.setValues(d);
			}

			ObjectTemplateParser parser = new ObjectTemplateParser(obj);
			Map<String, String> movedPanels = new HashMap<String, String>();
			List<String> movedButtons = new ArrayList<String>();
			// The parser fills movedPanels and movedButtons with the elements the template placed
			// itself, and generateActionBar then leaves those out of the bar. The last argument is
			// true for a process or inline form.
			String parsedTemplate = parser.apply(obj.getTemplateRoot(), ctx, page, nav, movedPanels, movedButtons, ctx.process || ctx.inline);

			if(!ctx.inline) {
				// Open Form
				if(obj.isReadOnly() && !ctx.delete) {
					form.append(HTMLTool.openSimpleForm(ctx.formName, null, null));
				} else {
					form.append(HTMLTool.openForm(ctx.formName, HTMLTool.getFormURL(obj.getName(), null, null, null), "POST", true, "onsubmit=\"Lanvono.UI.showLoading();\""));
				}
				// The instance name travels with the POST, so the next request works on the same
				// session instance.
				form.append(HTMLTool.hiddenInput(ctx.formName, "inst", obj.getInstanceName()));
		
				// Model div
				String modeldiv = ctx.params.getParameter("modeldiv");
				// The modeler parameters are echoed as hidden inputs, so they are still present
				// when the form is posted back.
				if(modeldiv != null) form.append(HTMLTool.hiddenInput(ctx.formName, "modeldiv", modeldiv));
		
				// Model node
				String modelnode = ctx.params.getParameter("modelnode");
				if(modelnode != null) form.append(HTMLTool.hiddenInput(ctx.formName, "modelnode", modelnode));
	
				// Model reload
				String modelreload = ctx.params.getParameter("modelreload");
				if(modelreload != null) form.append(HTMLTool.hiddenInput(ctx.formName, "modelreload", modelreload));
	
				// Prepare parent ref field on create popup if necessary
				if(parentRefField != null) {
					// The popup parameters are echoed so that the save-and-close post can call
					// updateParentOnCreatePopup with the same parent form and fields.
					form.append(HTMLTool.hiddenInput(ctx.formName, "parentRefField", parentRefField));
					form.append(HTMLTool.hiddenInput(ctx.formName, "parent", ctx.params.getParameter("parent")));
					form.append(HTMLTool.hiddenInput(ctx.formName, "parentInst", ctx.params.getParameter("parentInst")));
					form.append(HTMLTool.hiddenInput(ctx.formName, "parentForm", ctx.params.getParameter("parentForm")));
					form.append(HTMLTool.hiddenInput(ctx.formName, "parentExtInput", ctx.params.getParameter("parentExtInput", "")));
				}
			}

			// Display messages
			boolean inlinedMsg = Tool.isTrue(obj.getParameter("FORM_INLINED_MESSAGE", obj.getGrant().getParameter("FORM_INLINED_MESSAGE")));
			// FORM_INLINED_MESSAGE on the object takes precedence; the grant's value is only the
			// default.
			form.append(ObjectFormTemplate.displayMessages(obj, ctx, inlinedMsg, "HEAD"));

			// Main object form
			form.append(parsedTemplate);
			// Button tab indexes start at the first thousand at least 4000 above the template's
			// last index. For example, a panelTabindex of 1234 gives (6234 / 1000) * 1000 = 6000.
			ctx.tab = ((parser.panelTabindex + 5000) / 1000) * 1000;

			// Submit/action/navigation table
			String actionBar = !ctx.process && !ctx.noAction && !ctx.inline
			                 ? generateActionBar(obj, row_id, ctx, nav, page, movedButtons, action)
			                 : null;
			// The bar is skipped for process, noAction and inline forms, and an empty bar adds no
			// table.
			form.append(Tool.isEmpty(actionBar) ? "" : "<table><tr>" + actionBar + "</tr></table>"); 

			// Extra views displayed at the form bottom
			StringBuilder bottomViews = null;
			// Bottom panels are shown only for a standalone update form or after a custom action;
			// create, delete and inline forms never get them.
			if(view != null && !ctx.inline && !ctx.noAction && !ctx.process && (ctx.update || "custom".equals(action))) {
				bottomViews = getBottomViews(obj, view, ctx, js);
			}

			// Context sensitive help
			String ctxHelp = HTMLTool.prepareURLs(obj.getGrant(), obj.getCtxHelp(ctx.create?"C":(ctx.delete?"D":(ctx.update?"U":"R"))));

			// Get the URL help 
			String helpURL = HTMLTool.getHelpURL(obj, null);
			
			// Each builder returns "" when it does not apply, and titleButtons receives those
			// empty strings as well.
			String btnHelp = getHelpButton(obj, ctx, page, helpURL);
			String btnInfo = getTechnicalInfoButton(obj, ctx, page, rowIdField);
			String btnShare = getShareButton(obj, ctx, page);
			// Undo/redo is shown only when the grant's USE_UNDO_REDO flag is set; its div id
			// "undoredo" is what refreshUndoRedo updates.
			String btnUndo = obj.getGrant().getFlagParameter("USE_UNDO_REDO", false) ? ("<div id=\"undoredo\">" + ObjectUndoRedo.display(obj.getGrant()) + "</div>") : "";

			// Close object form
			String objform = null;
			if(!ctx.inline) {
				// The focus field was chosen during the request; a custom action that opened a
				// frame has set it to null.
				form.append(HTMLTool.closeForm(ctx.formName, ctx.focusField, "save"));
				
				// Close whole form
				objform = HTMLTool.border(form.toString());

				// Add the object form
				if(!params.getBooleanParameter("embedded")) {
					// Object form title
					String title = Tool.toHTML(obj.getContextTitle(ctx.get())) +
							HTMLTool.calculatorPopup(obj.getGrant(), ctx.formName, "calc") +
							HTMLTool.colorPopup(obj.getGrant(), ctx.formName, "color") +
							HTMLTool.titleButtons(new String[]{ btnHelp, btnInfo, btnUndo, btnShare });
					// An object without an icon code gets the generic "object" icon.
					String icon = obj.getIconCode() == null ? "object" : obj.getIconCode();
					// nav=hide suppresses the navigator bar in the title even when a navigator
					// exists.
					String navbar = (nav != null && (n == null || !"hide".equals(n))) ? nav.display(obj.getGrant()) : null;
					html.append(HTMLTool.title(obj.getGrant(), title, icon, null, navbar, ctxHelp));
				}
			} else {
				// The inline branch emits the _inlineObj marker that tells the parent's save which
				// child to process. For object "A" and foreign-key input "a_fk" the value is
				// "A;a_fk".
				html.append(HTMLTool.help(ctxHelp));
				html.append(HTMLTool.hiddenInput(ctx.formName, PARAM_INLINES, obj.getName() + ";" + fk.getInput()));
				// Inline forms get a small toolbar of definition, help, info, reset and open
				// buttons in place of the action bar.
				StringBuilder bar = new StringBuilder();
				// Definition button
				String defBtn = getDefinitionButton(obj, ctx, page);
				if(!Tool.isEmpty(defBtn)) {
					bar.append("<td class=\"worktool\">").append(defBtn).append("</td>");
				}
				// Help button
				if(!Tool.isEmpty(btnHelp)) {
					bar.append("<td class=\"worktool\">").append(btnHelp).append("</td>");
				}
				// Info button
				if(!Tool.isEmpty(btnInfo)) {
					bar.append("<td class=\"worktool\">").append(btnInfo).append("</td>");
				}
				// Both the reset and open buttons depend on the link from the parent object to
				// this inline child.
				if(parentObj != null) {
					Link lnk = parentObj.getLink(obj.getName(), fk.getName());

					// Reset is offered only for an optional link (minOccurs 0). Clearing every
					// field makes validateAndSaveInlineObject treat the child as empty and delete
					// it on the next save.
					if(lnk != null && lnk.getMinOccurs() == 0) {
						String resetJS = "var l=[";
						// Index 0 is the row id field and is never cleared; timestamp fields are
						// skipped as well.
						for(int i=1; i<obj.getFields().size(); i++) {
							ObjectField f = obj.getField(i);
							if(!Tool.isTimestampField(f.getName())) {
								// The separator is placed from the second field position onward,
								// so the list becomes a JavaScript array literal of input names.
								if(i>1) resetJS += ",";
								resetJS += "'" + obj.getField(i).getInput() + "'";
							}
						}
						// The generated script blanks each listed input of this form through
						// setFieldValue.
						resetJS += "]; for(var i=0; i<l.length; i++) setFieldValue(l[i],'','" + ctx.formName + "');";

						String btn = HTMLTool.buttonJS(ctx.formName, "inline_reset_" + obj.getName(), page.T("RESET"), resetJS, null, 0);
						bar.append("<td class=\"worktool\">").append(btn).append("</td>");
					}
					// Opening the child in its own form needs a stored row and the parent's
					// permission to follow links to it; process forms never get it.
					if(!ctx.process && parentObj.canFollowLinks() && !obj.isNew() && parentObj.canFollowLink(obj)) {
						String url = HTMLTool.getFormURL(obj.getName(), null, row_id, "nav=add");
						bar.append("<td class=\"worktool\">").append("&nbsp;" + page.imageLink("form", null, page.T("OPEN"), HTMLTool.getIconURL(obj.getGrant(), "open"), "_work", url, true, null, null, 0)).append("</td>");
					}
				}
				// Complete toolbar if buttons have been added
				if(bar.length()>0) {
					// The toolbar table is appended only when at least one button was added, so an
					// empty bar leaves no markup.
					objform = form.append("<table><tr>").append(bar).append("</tr></table>").toString();
				} else {
					objform = form.toString();
				}				
			}
			// Render help inlined
			if(!ctx.noAction && !Tool.isEmpty(obj.getHelp()) && !ctx.deleteAction && !ctx.delete && obj.getGrant().getFlagParameter("FORM_INLINED_HELP")) {
				// With FORM_INLINED_HELP the help sits beside the form. Inline forms write it
				// directly, while standalone forms load it from helpURL in the onload script.
				String divId = HTMLTool.getFormDivId(ctx.formName, "objhelp_" + obj.getName());
				html.
					append("<table><tr><td>").
					append(objform).
					append("</td><td>").
					append("<div id=\"" + divId + "\" class=\"workhelp_inlined\">"); 
				if(ctx.inline) html.append(displayHelp(obj, false, page));
				else js.append("fillDivWithURL(\"" + divId + "\", \"" + helpURL + "\", true);");
				html.
					append("</div>").
					append("</td></tr></table>");
			} else {
				// Without inlined help the form goes out as is; the help button in the title
				// covers that case.
				html.append(objform);
			}
			// Bottom views follow the form so the panels render below it.
			if(bottomViews != null) html.append(bottomViews);

			// Clean inline objects content
			if(inlineMessages != null) inlineMessages.remove("HEAD");
			// Removing the "HEAD" entries keeps stale messages and values from showing on the next
			// display of the object.
			if(inlineData != null) inlineData.remove("HEAD");
			
			// Add onloaded function 
			if(js.length() > 0) {
				// The function name combines object, row id and form name, so several forms on one
				// page each register their own onload function.
				String fn = obj.getName() + "_" + obj.getRowId() + "_" + ctx.formName + "_loaded";
				html.append(HTMLTool.jsBlock("onload_functions.push(\"" + fn + "\"); function " + fn + "() {" + js.toString() + "}"));
			}

			return html.toString();
		}

		// Reached only when obj is null.
		return null;
	}
	
	/**
	 * Get "more" button
	 * @param obj
	 * @param ctx
	 * @return button
	 */
	private static String getMoreButton(ObjectDB obj, ObjectContextWeb ctx, HTMLPage page, String action, String rowId) {
		// Shown only in update mode for objects with extra fields, and never for noAction or
		// process forms.
		if(ctx.update && obj.hasMoreOnForm() && !ctx.noAction && !ctx.process) {
			String url = HTMLTool.getFormURL(obj.getName(), obj.getInstanceName(), rowId, "action=" + action);
			String name, label, icon;
			// The current state decides which moreform value the link sends, so each click flips
			// it, and display stores the new state through setMoreOnForm.
			if(obj.isMoreOnForm()) {
				url += "&moreform=no";
				name = "more";
				label = page.T("LESS");
				icon = HTMLTool.getIconURL(obj.getGrant(), "less");
			} else {
				url += "&moreform=yes";
				name = "less";
				label = page.T("MORE");
				icon = HTMLTool.getIconURL(obj.getGrant(), "more");
			}
			// The work frame reloads the form URL with QUIT_SAVE as the third argument, and the
			// action stays as it was.
			String js = "openInFrame(" + HTMLTool.getFrameFromZoneCode("_work") + ",'" + url + "','QUIT_SAVE');";
			return HTMLTool.imageButtonJS(ctx.formName, name, label, null, icon, js, null, false, null, 0);
		}

		return "";
	}

	/**
	 * Get "share" button
	 * @param obj
	 * @param ctx
	 * @return button
	 */
	private static String getShareButton(ObjectDB obj, ObjectContextWeb ctx, HTMLPage page) {
		// Needs a social object, a normal form (not noAction, updateAll or process) and either
		// social responsibility.
		if(obj.isSocial() && !ctx.noAction && !ctx.updateAll && !ctx.process && (obj.getGrant().hasResponsibility("SOCIAL_USER") || obj.getGrant().hasResponsibility("SOCIAL_ADMIN"))) {
			Grant g = obj.getGrant();
			ExternalObject sp = g.getExternalObject("SocialPosts");
			// The post count key is "objectName:rowId", passed to the external object as a
			// parameter for the one countPosts call.
			String key = obj.getName() + ":" + obj.getRowId();
			sp.setParameter("COUNT_KEY", key);
			String count = "";
			// A failed count leaves count empty, which hides the button and does not break the
			// form.
			try {
				count = sp.invokeAction("countPosts");
			} catch (Exception e) {
				/* at the end of the day this is not very important... */
			}
			// The key is removed again after the call.
			sp.removeParameter("COUNT_KEY");
			if(!Tool.isEmpty(count)) {
				// nav=hide keeps the navigator bar out of the posts popup.
				String url = HTMLTool.getExternalObjectURL(sp.getName(), "object=" + obj.getName() + "&row_id=" + obj.getRowId() + "&nav=" + "hide");
				// The popup margin comes from POPUP_DEFAULT_MARGIN, default 50.
				String js = "Lanvono.UI.popup({ margin: " + g.getIntParameter("POPUP_DEFAULT_MARGIN", 50) + ", url: '" + url + "' });";
				return HTMLTool.imageButtonJS(ctx.formName, "share", count, null, HTMLTool.getIconURL(obj.getGrant(), "comments"), js, null, false, "ui_title_button", 0);
			}
		}

		return "";
	}

	/**
	 * Get "Help" button
	 * @param obj
	 * @param ctx
	 * @param page
	 * @param url
	 * @return button
	 */
	private static String getHelpButton(ObjectDB obj, ObjectContextWeb ctx, HTMLPage page, String url) {
		// No button when help is rendered inline, when there is no help text, or during delete,
		// where the confirm page has no help.
		if(ctx.noAction || Tool.isEmpty(obj.getHelp()) || ctx.deleteAction || ctx.delete || obj.getGrant().getFlagParameter("FORM_INLINED_HELP")) {
			return "";
		} else {
			// popup=true is appended to the help URL, which leads to the popup page built by
			// displayHelp.
			return HTMLTool.imageButtonJS(ctx.formName, "help", page.T("HELP"), null, HTMLTool.getIconURL(obj.getGrant(), "help"), "Lanvono.UI.popup({ margin: " + obj.getGrant().getIntParameter("POPUP_DEFAULT_MARGIN", 50) + ", url: '" + HTTPTool.append(url , "popup=true") + "' });", null, false, "ui_title_button", 0);
		}
	}

	/**
	 * Get "Technical information" button
	 * @param obj
	 * @param ctx
	 * @param page
	 * @param rowId
	 * @return button
	 */
	private static String getTechnicalInfoButton(ObjectDB obj, ObjectContextWeb ctx, HTMLPage page, ObjectField rowId) {
		// Needs update mode, the grant's "about" setting and a normal, non-process form.
		if(ctx.update && !ctx.noAction && obj.getGrant().isAboutEnable() && !ctx.process) {
			// The details are written into a hidden div whose HTML is copied into the popup on
			// click, so nothing is fetched from the server.
			String divId = "tinfo" + obj.getName();
			StringBuilder tinfo = new StringBuilder();
			tinfo.append("<div id=\"" + divId + "\" style=\"display: none;\"><table class=\"workform\">");
			tinfo.append("<tr><td class=\"workfieldname\"><div class=\"workfieldname\">" + page.T("ID") + " (" + Tool.toHTML(rowId.getDisplay()) + ")</div></td>");
			tinfo.append("<td class=\"workfield\"><div class=\"workfield\">" + obj.getRowId() + "</div></td></tr>");
			tinfo.append("<tr><td class=\"workfieldname\"><div class=\"workfieldname\">" + page.T("OBJECT") + "</div></td>");
			tinfo.append("<td class=\"workfield\"><div class=\"workfield\">" + Tool.toHTML(obj.getName()) + "</div></td></tr>");
			tinfo.append("<tr><td class=\"workfieldname\"><div class=\"workfieldname\">" + page.T("OBJECT_INST") + "</div></td>");
			tinfo.append("<td class=\"workfield\"><div class=\"workfield\">" + Tool.toHTML(obj.getInstanceName()) + "</div></td></tr>");
			tinfo.append("<tr><td class=\"workfieldname\"><div class=\"workfieldname\">" + page.T("SESSION_ID") + "</div></td>");
			tinfo.append("<td class=\"workfield\"><div class=\"workfield\">" + Tool.toHTML(obj.getGrant().getSessionId()) + "</div></td></tr>");
			// Created and updated rows exist only for objects that use timestamps, which is also
			// why the popup is 200 instead of 100 pixels high.
			if(obj.useTimeStamp()) {
				tinfo.append("<tr><td class=\"workfieldname\"><div class=\"workfieldname\">" + page.T("CREATED_DT") + "</div></td>");				
				tinfo.append("<td class=\"workfield\"><div class=\"workfield\">" + obj.getGrant().toFormattedDatetime(obj.getFieldValue("created_dt")) + "</div></td></tr>");
				tinfo.append("<tr><td class=\"workfieldname\"><div class=\"workfieldname\">" + page.T("CREATED_BY") + "</div></td>");				
				tinfo.append("<td class=\"workfield\"><div class=\"workfield\">" + Tool.toHTML(obj.getFieldValue("created_by")) + "</div></td></tr>");				
				tinfo.append("<tr><td class=\"workfieldname\"><div class=\"workfieldname\">" + page.T("UPDATED_DT") + "</div></td>");				
				tinfo.append("<td class=\"workfield\"><div class=\"workfield\">" + obj.getGrant().toFormattedDatetime(obj.getFieldValue("updated_dt")) + "</div></td></tr>");				
				tinfo.append("<tr><td class=\"workfieldname\"><div class=\"workfieldname\">" + page.T("UPDATED_BY") + "</div></td>");				
				tinfo.append("<td class=\"workfield\"><div class=\"workfield\">" + Tool.toHTML(obj.getFieldValue("updated_by")) + "</div></td></tr>");				
			}
			tinfo.append("</table></div>");
	
			String js = "Lanvono.UI.popup({ width: 400, height: " + (obj.useTimeStamp() ? 200 : 100) + ", style: 'padding: 5px;', content: $('#" + divId + "')[0].innerHTML });";
			// The icon and the hidden div are returned together so the div is always on the page
			// with its icon.
			return HTMLTool.imageJS(ctx.formName, "info", page.T("HELP_ID"), HTMLTool.getIconURL(obj.getGrant(), "info"), js, 0) + tinfo;
		}

		return "";
	}
	
	/**
	 * Offered when creating or copying with that mode enabled, or when updating an editable,
	 * writable object. Delete forms and objects that cannot be saved get "". The button takes the
	 * next ctx.tab.
	 */
	public static String getSaveButton(ObjectDB obj, ObjectContextWeb ctx, HTMLPage page) {
		if(ctx.delete || !obj.canSave())
			return "";

		boolean b1 = (ctx.create && ctx.createFormEnabled) || (ctx.copy && ctx.copyEnabled);
		// Read-only objects and objects with read-only fields get no save button, even when update
		// is enabled.
		boolean b2 = !ctx.create && !ctx.copy && !ctx.deleteAction && !obj.isReadOnly() && !obj.isReadOnlyFields() && ctx.updateFormEnabled;
		if(!b1 && !b2)
			return "";

		String saveId = HTMLTool.getFormButtonId(ctx.formName, "save");
		// The hidden action field is set to 'save' before submitting, and ObjectContextWeb reads
		// it as the save action on the next request. canSaveForm and validForm can both stop the
		// submit.
		String t = "<input id=\"" + saveId + "\" type=\"button\" class=\"buttonaction\" onclick=\"getField('action').value='save'; " +
				"if (canSaveForm() && validForm('ERR_FORM_LOCK')) submitForm(null," +
				"'" + ctx.formName + "','POST','" + saveId + "');\" value=\"" + page.T("SAVE") + "\" tabindex=\"" + (ctx.tab++) + "\">";

		// doSave and default_ctrlspressed both click the same button, so keyboard and script saves
		// go through the same checks.
		return t + HTMLTool.jsBlock("function doSave() { $(\"#" + saveId + "\").click(); }" +
									"function default_ctrlspressed() { doSave(); }");
	}

	/**
	 * Each list gets its own button named "savelist:Object:inst"; that action value makes display
	 * call saveEmbeddedLists.
	 */
	public static String getSaveListButton(ObjectContextWeb ctx, HTMLPage page, ObjectDB objlist) {
    	String name = "savelist:" + objlist.getName() + ":" + objlist.getInstanceName();
		String saveId = HTMLTool.getFormButtonId(ctx.formName, name);
	    String t = "<input id=\"" + saveId + "\" type=\"button\" class=\"buttonaction\" onclick=\"getField('action').value='" + name + "'; " +
	               "if (canSaveForm() && validForm('ERR_FORM_LOCK')) submitForm(null," +
	               "'" + ctx.formName + "','POST','" + saveId + "');\" value=\"" + page.T("SAVE") + "\" tabindex=\"" + (ctx.tab++) + "\">";
		// This also defines default_ctrlspressed, so the keyboard handler saves the list.
		return t + HTMLTool.jsBlock("function doSaveList() { $(\"#" + saveId + "\").click(); }" +
									"function default_ctrlspressed() { doSaveList(); }");
	}

	/**
	 * The create-popup case is handled before canSaveAndClose and the mode checks, so such a popup
	 * always gets a save-and-close button.
	 */
	public static String getSaveAndCloseButton(ObjectDB obj, ObjectContextWeb ctx, HTMLPage page) {
		String saveAndCloseId = HTMLTool.getFormButtonId(ctx.formName, "saveclose");

	    // Save and close over create popup
		String parentRefField = ctx.create ? ctx.params.getParameter("parentRefField") : null;
		// That button calls saveCreatePopup(true, true) in place of a normal submit.
		if(!Tool.isEmpty(parentRefField)) {
			String t = "<input id=\"" + saveAndCloseId + "\" type=\"button\" class=\"button\"" +
					" onclick=\"saveCreatePopup(true, true);\"" +
					" value=\"" + page.T("SAVECLOSE") + "\" tabindex=\"" + (ctx.tab++) + "\">";
			return t;
		}

		// Apart from popups, the mode rules match getSaveButton, plus canSaveAndClose.
		if(!obj.canSaveAndClose() || ctx.delete)
			return "";

		boolean b1 = (ctx.create && ctx.createFormEnabled) || (ctx.copy && ctx.copyEnabled);
		boolean b2 = !ctx.create && !ctx.copy && !ctx.deleteAction && !obj.isReadOnly() && !obj.isReadOnlyFields() && ctx.updateFormEnabled;
		if(!b1 && !b2)
			return "";

		// 'saveclose' is read as a save with closeAction, which gives SAVE_CLOSE_OK in
		// validateAndSave when no warning appears.
		String t = "<input id=\"" + saveAndCloseId + "\" type=\"button\" class=\"button\"" +
				" onclick=\"getField('action').value='saveclose'; if (canSaveAndCloseForm() && validForm('ERR_FORM_LOCK')" +
				") submitForm(null,'" + ctx.formName + "','POST','" + saveAndCloseId + "');\"" +
				" value=\"" + page.T("SAVECLOSE") + "\" tabindex=\"" + (ctx.tab++) + "\">";
		return t + HTMLTool.jsBlock("function doSaveAndClose() { $(\"#" + saveAndCloseId + "\").click(); }");
	}

	/**
	 * Drawn only on the confirmation step (ctx.delete). Posting 'confirm' makes the next request
	 * perform the delete.
	 */
	public static String getConfirmDeleteButton(ObjectContextWeb ctx, HTMLPage page) {
		if(!ctx.delete)
			return "";

		// The confirm button reuses the "save" button id.
		String confirmId = HTMLTool.getFormButtonId(ctx.formName, "save");
	    // The confirm post skips validForm and canSaveForm, since no field values are being saved.
	    String t = "<input id=\"" + confirmId + "\" type=\"button\" class=\"buttonaction\""+
	    		" onclick=\"getField('action').value='confirm'; submitForm(null," +
	    		"'" + ctx.formName + "','POST','" + confirmId + "');\""+
	    		"  value=\"" + page.T("CONFIRM") + "\" tabindex=\"" + (ctx.tab++) + "\">";
		return t + HTMLTool.jsBlock("function doConfirm() { $(\"#" + confirmId + "\").click(); }");
	}

	/**
	 * Without a navigator there is no place to go back to, so no close button is drawn.
	 */
	public static String getCloseButton(ObjectDB obj, ObjectContextWeb ctx, HTMLPage page, Navigator nav) {
		if(nav == null)
			return "";

		String closeId = HTMLTool.getFormButtonId(ctx.formName, "close");

	    // Close over create popup
		String parentRefField = ctx.create ? ctx.params.getParameter("parentRefField") : null;
		// In a create popup, close calls saveCreatePopup(false, true) instead of navigating.
		if(!Tool.isEmpty(parentRefField)) {
			return "<input id=\"" + closeId + "\" type=\"button\" class=\"button\""+
					" onclick=\"saveCreatePopup(false, true);\""+
					" value=\"" + page.T("CLOSE") + "\" tabindex=\"" + (ctx.tab++) + "\">";
		}

		if(!obj.canClose())
			return "";

		// Update mode goes back to where the user came from; other modes go to the navigator's
		// current URL.
		String url = (ctx.update) ? nav.getBackURL() : nav.getURL();
		// checkHasChanged runs the navigation only after its check of unsaved changes.
		String t = "<input id=\"" + closeId + "\" type=\"button\" class=\"button\"" +
				" onclick=\"if (canCloseForm()) checkHasChanged(function() { document.location.replace('" + url + "'); });\"" +
				" value=\"" + page.T("CLOSE") + "\" tabindex=\"" + (ctx.tab++) + "\">";
		// default_escpressed makes the Escape key click this button.
		return t + HTMLTool.jsBlock("function doClose() { $(\"#" + closeId + "\").click(); }" +
									"function default_escpressed() { doClose(); }");
	}

	/**
	 * No state buttons while creating, copying or confirming a delete, or when the action is
	 * disabled for the current values.
	 */
	public static String getStateButton(ObjectDB obj, ObjectContextWeb ctx, Action action) {
		if(action == null || ctx.create || ctx.copy || ctx.delete || !obj.isActionEnable(obj.getValues(), action.getName()))
			return "";

		Grant g = obj.getGrant();
		String disp = action.getDisplay(g.getLang());
		// A confirmed action wraps the submit in an OK/Cancel dialog that names the action.
		String conf = action.isConfirm() ? Tool.toJS(g.T("CONFIRM_ACTION") + " (" + disp + ")&nbsp;?") : null;
		String name = "btnfst_" + action.getName();
		// actionTransition rebuilds this id from the form and the action name and compares it with
		// the posted _btnid, so both sides must use getFormButtonTransitionId.
		String btnId = HTMLTool.getFormButtonTransitionId(ctx.formName, action.getName());
		String image = HTMLTool.getIconURL(obj.getGrant(), action.getImage());
		// An action with an icon is drawn as a clickable image, otherwise as a state button.
		String a = Tool.isEmpty(image)
					? "<input type=\"button\" class=\"buttonstate\""
					: "<img class=\"button icon\" title=\"" + Tool.toHTML(disp) + "\" src=\"" + image + "\"";
		// The submit runs only if canSaveForm passes, then the optional confirmation, then
		// validForm.
		a += " id=\"" + btnId + "\" name=\"" + name + "\" onclick=\"if (canSaveForm()) {" + (conf == null ? "" : "Lanvono.UI.okCancelDialog('" + conf + "', function() {") +
				"if (validForm('ERR_FORM_LOCK')) {" +
				"submitForm(null,'" + ctx.formName + "','POST','" + btnId + "');}" + (conf==null ? "" : "});") + "}\" value=\"" + disp + "\" tabindex=\"" + (ctx.tab++) + "\">";

		return a;
	}

	/**
	 * An action is drawn only if it has a method, an expression or a URL; otherwise "" is
	 * returned. Plus actions also return "" and go into the context's plus menu.
	 */
	public static String getActionButton(ObjectDB obj, ObjectContextWeb ctx, Action action) {
		// ctx.isActionEnabled applies the context's rules, while getStateButton asks the object
		// with the current values.
		if(action == null || ctx.create || ctx.copy || ctx.delete || !ctx.isActionEnabled(action.getName()))
			return "";

		if(!Tool.isEmpty(action.getMethod()) || !Tool.isEmpty(action.getExpression()) || !Tool.isEmpty(action.getURL())) {
			String lang = obj.getGrant().getLang();
			String display = action.getDisplay(lang);
			String help = action.getHelp(lang);
			String image = HTMLTool.getIconURL(obj.getGrant(), action.getImage());
	
			boolean confirm = action.isConfirm();
			String name = "btnact_" + action.getName();
			String buttonId = HTMLTool.getFormButtonId(ctx.formName, name);
	
			// The default click sets action=custom and actName, so the next request finds the
			// action through ctx.customAction.
			String actionJS = "getField('action').value='custom';getField('actName').value='" + action.getName() + "';submitForm(null,'" + ctx.formName + "','POST','" + buttonId + "');";
			// Do not submit if js URL with false return 
			String js = null;
			if(!Tool.isEmpty(action.getURL())) {
				String url = action.extractURL(obj, null);
				// A "javascript:" URL has its 11-character prefix removed and the [object], [inst]
				// and [row_id] placeholders filled in; other URLs are opened by display after the
				// action runs.
				js = url.startsWith("javascript:") ? url.substring(11).replace("[object]", obj.getName()).replace("[inst]", obj.getInstanceName()).replace("[row_id]", obj.getRowId()) : null;
			}
			
			// A script ending in ';' replaces the submit. Otherwise it is used as a guard:
			// "javascript:check()" becomes "if (check()) {submit}", so a false result cancels the
			// action.
			if(js != null) actionJS = js.endsWith(";") ? js : "if (" + js + ") {" + actionJS + "}";
			String conf = confirm ? Tool.toJS(obj.getGrant().T("CONFIRM_ACTION") + " (" + display + ")&nbsp;?") : null;
			// canCloseForm runs first, then the optional confirmation dialog, then the action
			// script.
			String onclick = "if (canCloseForm()) {" + (conf==null ? "" : "Lanvono.UI.okCancelDialog('" + conf + "', function() {") + actionJS + (conf==null ? "" : "});") + "}";
			String btn = "";
			// Plus actions become dropdown items in the context's "HEAD" plus list, custom or
			// standard by isCustom.
			if(action.isPlus()) {
				String paId = "paf_" + obj.getInstanceName();
				String b = HTMLTool.dropdownItem(paId, ctx.formName, name, image, Tool.toHTML(display), onclick, null, 0, true);
				ctx.addPlus(!action.isCustom(), "HEAD", b);
			} else if(action.showLabel()) {
				// Labelled buttons take the "buttoncustom" class for custom actions and "button"
				// for built-in ones.
				btn = HTMLTool.imageButtonJS(ctx.formName, name, Tool.toHTML(display), help, image, onclick, null, false, action.isCustom() ? "buttoncustom" : "button", ctx.tab++);
			} else {
				// Actions without a label are drawn as an image with the display text as title.
				btn = HTMLTool.imageJS(ctx.formName, name, display, image, onclick, ctx.tab++);
			}
			return btn;
		}	

		return "";
	}
	
	/**
	 * Without access to ObjectInternal this returns null, not "", and callers check for null or
	 * use isEmpty.
	 */
	public static String getDefinitionButton(ObjectDB obj, ObjectContextWeb ctx, HTMLPage page) {
		// The link opens the object's definition record in the work area and adds it to the
		// navigator.
		if(obj.getGrant().accessObject("ObjectInternal")) {
			return page.link(
				ctx.formName,
				"design",
				"<img class=\"icon\" src=\"" + HTMLTool.getIconURL(obj.getGrant(), "define") + "\" title=\"" + Tool.toHTML(page.T("DEFINE")) + "\">",
				"_work",
				HTMLTool.getFormURL("ObjectInternal", null, obj.getId(), "nav=add"),
				true,
				null,
				ctx.tab++
			);
		}
		return null;
	}
	
	/**
	 * Process forms get no plus menu, and neither does a form with no plus items for "HEAD".
	 */
	public static String getPlusButton(ObjectDB obj, ObjectContextWeb ctx, HTMLPage page) {
		if(ctx.process) return "";

		ArrayList<String> stdItems = ctx.plusStdItems.get("HEAD");
		ArrayList<String> cstItems = ctx.plusCstItems.get("HEAD");
		if(stdItems == null && cstItems == null) return "";

		// Custom items come first and standard items after them, with an empty entry between the
		// two groups when both exist.
		ArrayList<String> items = new ArrayList<String>(10);
		if(cstItems != null) items.addAll(cstItems);
		if(stdItems != null && cstItems != null) items.add("");
		if(stdItems != null) items.addAll(stdItems);
		
		String paId = "paf_" + obj.getInstanceName();
		StringBuilder t = new StringBuilder();
		t.append("<table><tr>");
		t.append("<td class=\"worktool\">");
		t.append(HTMLTool.dropdownButton(obj.getGrant(), ctx.formName, "ddpaf", null, page.T("PLUS"), null, null, null, null, ctx.tab++, false, paId, items, null, true, false));
		t.append("</td>");
		t.append("</tr></table>");
		return t.toString();
	}

	/**
	 * Hidden when there is no navigator, during delete confirmation, when neither in update mode
	 * nor after a custom action, with no current list, or with a one-page list of at most one row.
	 * && binds tighter than ||, so the last test is (maxPage <= 0 && size <= 1).
	 */
	public static String getNavBar(ObjectDB obj, ObjectContextWeb ctx, HTMLPage page, Navigator nav) {
		return (nav == null || ctx.delete || (!ctx.update && ctx.customAction == null) || obj.getCurrentList() == null || obj.getMaxPage() <= 0 && obj.getCurrentList().size() <= 1)
				? ""
				: nav.getFormNavbar(page, obj, ctx);
	}

	/**
	 * The first cell holds the hidden action fields and the row navigator; the second holds the
	 * buttons. Buttons are added in a fixed order and each takes the next ctx.tab, so the tab
	 * order follows that order. Built-in actions get their URL set here before the custom-action
	 * loop draws them.
	 */
	private static String generateActionBar(ObjectDB obj, String row_id, ObjectContextWeb ctx, Navigator nav, HTMLPage page, List<String> movedButtons, String action) throws Exception {

		StringBuilder t = new StringBuilder();

		t.append("<td class=\"worksubmit\"><p class=\"worksubmit\">");

		// Hidden action field required for custom action management
		t.append(HTMLTool.hiddenInput(ctx.formName, "action", "save"));
		// actName starts empty and is filled by action buttons before submit, next to the hidden
		// action field that defaults to "save".
		t.append(HTMLTool.hiddenInput(ctx.formName, "actName", ""));

		// Navigation bar
		if(!movedButtons.contains("NAVBAR")) {
			String b = getNavBar(obj, ctx, page, nav);
			if(!Tool.isEmpty(b)) t.append(b);
		}

		t.append("</td>");

		t.append("<td class=\"worksubmit\"><div class=\"worksubmit\">");
		t.append("<table><tr>");

		// Submit/save button and close action
		if(!ctx.delete) {
			// Create/copy forms get save and save-and-close; editable update forms also get state
			// buttons first. Delete confirmation gets the confirm button instead.
			t.append("<td class=\"worktool\">");
			if((ctx.create && ctx.createFormEnabled) || (ctx.copy && ctx.copyEnabled)) {
				// A create popup leaves out the plain save button, so the only way to save is
				// save-and-close through saveCreatePopup.
				if(!movedButtons.contains("SAVE") && Tool.isEmpty(ctx.params.getParameter("parentRefField"))) {
					String b = getSaveButton(obj, ctx, page);
					if(!Tool.isEmpty(b)) t.append(b);
				}

				if(!movedButtons.contains("SAVECLOSE")) {
					String b = getSaveAndCloseButton(obj, ctx, page);
					if(!Tool.isEmpty(b)) t.append(b);
				}
			} else if(!ctx.create && !ctx.copy && !ctx.deleteAction && !obj.isReadOnly() && ctx.updateFormEnabled) {
				// States
				ObjectField f = obj.getStatusField();
				// State buttons come from the status field's enumeration items. Index 0 is
				// skipped, and items without a transition action give no button.
				List<EnumItem> states = f != null ? f.getList().getItems() : null;
				if(f != null && states != null && states.size() > 1) {
					for (int j = 1; j < states.size(); j++) {
						EnumItem item = states.get(j);
						Action a = item.getTransition() != null ? item.getTransition().getAction() : null;
						if(a != null && !movedButtons.contains(a.getName())) {
							String b = getStateButton(obj, ctx, a);
							if(!Tool.isEmpty(b)) t.append(b);
						}
					}
				}

				// getSaveButton repeats its own mode and read-only checks, so it can still return
				// "" here.
				if(!movedButtons.contains("SAVE")) {
					String b = getSaveButton(obj, ctx, page);
					if(!Tool.isEmpty(b)) t.append(b);
				}

				if(!movedButtons.contains("SAVECLOSE")) {
					String b = getSaveAndCloseButton(obj, ctx, page);
					if(!Tool.isEmpty(b)) t.append(b);
				}
			}
			t.append("</td>");
		} else {
			// Delete confirmation shows only the confirm button, unless the template moved it.
			if(!movedButtons.contains("CONFIRM")) {
				String b = getConfirmDeleteButton(ctx, page);
				if(!Tool.isEmpty(b)) t.append("<td class=\"worktool\">").append(b).append("</td>");
			}
		}

		// Close is added in every mode, as far as getCloseButton allows.
		if(!movedButtons.contains("CLOSE")) {
			String b = getCloseButton(obj, ctx, page, nav);
			if(!Tool.isEmpty(b)) t.append("<td class=\"worktool\">").append(b).append("</td>");
		}

		// "More/Less" button
		String btnMore = getMoreButton(obj, ctx, page, action, row_id);
		// The more/less toggle sits in its own cell after close.
		if(!Tool.isEmpty(btnMore)) {
			t.append("<td class=\"worksubmit\"><div class=\"worksubmit\">");
			t.append(btnMore);
			t.append("</div></td>");
		}

		// "Define" button
		String defBtn = getDefinitionButton(obj, ctx, page);
		// getDefinitionButton returns null without access, so the cell is skipped.
		if(defBtn != null)
			t.append("<td class=\"worktool\">").append(defBtn).append("</td>");

		// Reload/refresh button
		Action a = obj.getAction("reload");
		// Only update mode gives reload a URL that reopens the form with QUIT_SAVE; otherwise its
		// URL is cleared. getActionButton skips an action whose method, expression and URL are all
		// empty.
		if(a != null) {
			if(!ctx.update) {
				a.setURL(null);
			} else {
				String url = HTMLTool.getFormURL(obj, null);
				a.setURL("javascript:openInFrame(getTop().frame_work,'" + Tool.toJS(url) + "','QUIT_SAVE');");
			
				// The preferences action is linked only in update mode and opens a popup tied to
				// the reload button's id.
				a = obj.getAction("prefs");
				if(a != null) {
					a.setURL("javascript:" + ObjectPreference.getPopupJS(obj, HTMLTool.getFormButtonId(ctx.formName,"btnact_reload")));
				}
				
			}
		}

		// Built-in export button
		a = obj.getAction("export");
		// Export is given a popup URL only for an existing record shown normally and only when
		// canExport allows it.
		if(a != null) {
			if(ctx.create || ctx.deleteAction || ctx.copy || ctx.delete || !obj.canExport()) {
				a.setURL(null);
			} else {
				String url = HTMLTool.getImportExportURL("object=" + obj.getName() + "&inst=" + obj.getInstanceName() + "&row_id=" + row_id);
				a.setURL("javascript:Lanvono.UI.popup({ url:'" + url + "', width:450, height:400 });");
			}
		}

		// Built-in standard XML export button
		a = obj.getAction("exportxml");
		// XML export opens the form's data in the work frame with inline XML, for an existing
		// record.
		if(a != null) {
			if(ctx.create || ctx.deleteAction || ctx.copy || ctx.delete) {
				a.setURL(null);
			} else {
				String url = HTMLTool.getImportExportURL("object=" + obj.getName() + "&inst=" + obj.getInstanceName() + "&row_id=" + row_id + "&action=form&mode=form&media=XML&xmlinline=true");
				a.setURL("javascript:openInFrame(getTop().frame_work,'" + url + "');");
			}
		}

		// Built-in template print button
		Map<String,PrintTemplate> pts = obj.getPrintTemplates();
		// Each print template's own action URL is cleared first; afterwards at most one action per
		// visibility group is given a URL again.
		if(!Tool.isEmpty(pts)) {
			// Index 0 counts templates with visibility 'P' and index 1 all others. The first template
			// of each group that has its print action is kept as that group's action: the templates
			// generate one action a group, in their load order, which the map's order need not follow.
			int[] nbPt={0,0};
			String[] ptName={null,null};
			
			for (Map.Entry<String,PrintTemplate> e : pts.entrySet()) {
				PrintTemplate pt = e.getValue();
				a = obj.getAction("print_" + pt.getName());
				if(a != null) {
					a.setURL(null);
				}
				if(pt.isForObjectUsage() && obj.isPrintTemplateEnable(null,pt.getName())) {
					// Visibility 'P' counts in group 0, any other visibility in group 1.
					int i = (pt.getVisibility() == 'P' ? 0 : 1);
					nbPt[i]++;
					if(ptName[i] == null && a != null) ptName[i] = pt.getName();
				}
			}
			// One usable template in a group prints directly in a new window. Several open a
			// chooser popup, reached through the first template's action. For example, two 'P'
			// templates give one 'P' action that opens the popup.
			for(int i=0;i<2;i++) {
				if(nbPt[i] > 0) {
					a = obj.getAction("print_" + ptName[i]);
					if(a != null) {
						// The print URL is removed in create, copy and delete modes and when
						// canPrint is false.
						if(ctx.create || ctx.deleteAction || ctx.copy || ctx.delete || !obj.canPrint()) {
							a.setURL(null);
						} else if (nbPt[i]==1) {
							String url = HTMLTool.getPrintTemplateURL(obj.getName(), obj.getInstanceName(), row_id, ptName[i], false);
							a.setURL("javascript:Lanvono.UI.newWindow('" + url + "');");
						} else {
							String url = HTMLTool.getPrintTemplateURL(obj.getName(), obj.getInstanceName(), row_id, null, false);
							a.setURL("javascript:Lanvono.UI.popup({ url: '" + url + "', width: 450, height: 400 });");
						}
					}
				}
			}
		}

		// Copy record button
		a = obj.getAction("copy");
		// Copy reopens the form with action=copy in the work frame, which loadValues and the save
		// path treat as a new record.
		if(a != null) {
			if(ctx.create || ctx.deleteAction || ctx.copy || ctx.delete || !ctx.copyEnabled) {
				a.setURL(null);
			} else {
				String url = HTMLTool.getFormURL(obj.getName(), obj.getInstanceName(), row_id, "action=copy");
				a.setURL("javascript:openInFrame(getTop().frame_work,'" + Tool.toJS(url) + "','QUIT_SAVE');");
			}
		}

		// Delete record button
		a = obj.getAction("delete");
		// Delete reopens the form with action=delete, which shows the confirmation step first.
		if(a != null) {
			if(ctx.create || ctx.deleteAction || ctx.copy || ctx.delete || !ctx.deleteFormEnabled) {
				a.setURL(null);
			} else {
				String url = HTMLTool.getFormURL(obj.getName(), obj.getInstanceName(), row_id, "action=delete");
				a.setURL("javascript:openInFrame(getTop().frame_work,'" + Tool.toJS(url) + "','QUIT_SAVE');");
			}
		}

		// Custom actions buttons
		List<Action> actions = obj.getActions();
		// Built-in actions are drawn by this same loop, so the URLs set above decide whether they
		// appear.
		for(int i=0; actions != null && i<actions.size(); i++) {
			a = actions.get(i);
			if(!movedButtons.contains(a.getName())) {
				String b = getActionButton(obj, ctx, a);
				if(!Tool.isEmpty(b)) t.append("<td class=\"worktool\">").append(b).append("</td>");
			}
		}
		
		// Application plus feature
		if(!movedButtons.contains("ICONS")) {
			// The plus menu is added last, so it collects plus items registered by getActionButton
			// during the loop.
			t.append("<td class=\"worksubmit\"><div class=\"worksubmit\">");
			t.append(getPlusButton(obj, ctx, page));
			t.append("</div></td>");
		}


		t.append("</tr></table>");
		t.append("</div></td>");
		return t.toString();
	}
	
	/**
	 * Get bottom views
	 * @param obj ObjectDB
	 * @param view View
	 * @param ctx Context
	 * @param js JavaScript
	 * @return bottom views
	 */
	private static StringBuilder getBottomViews(ObjectDB obj, String view, ObjectContextWeb ctx, StringBuilder js) {
		// Tabs mode loads all panels through one panel URL. Other modes make one div per
		// non-embedded view and load each visible view in the onload script.
		StringBuilder panels = new StringBuilder();
		char mode = obj.getViewMode();

		// The view falls back to the request's view parameter, then to the object's current view.
		if(Tool.isEmpty(view)) view = ctx.params.getParameter("view");
		if(Tool.isEmpty(view)) view = obj.getCurrentView();

		String divId = HTMLTool.getFormDivId(ctx.formName, "panels");
		panels.append("<div id=\"" + divId + "\" class=\"workpanels\">");

		// Panel tab indexes start at the rounded form index and add 5000 per view; ctx.tab 6003
		// gives 11000, then 16000 for the next view.
		int tab = ((ctx.tab + 5000) / 1000) * 1000;

		if(mode == ObjectCore.VIEW_MODE_TABS) { // tabbed mode
			js.append("fillDivWithURL('" + divId + "', '" + HTMLTool.getPanelURL(obj, "tabs=true&tabindex="+tab+"&view=" + view + "&divid=" + divId) + "', true);");
		} else {
			StringBuilder divs = new StringBuilder();
			boolean visible = false;

			for(int i=0; i<obj.getViews().size(); i++) {
				View v = obj.getViews().get(i);
				if(!v.isFormEmbedded()) {
					String name = v.getTarget();
					String field = v.getReference();
					boolean vis = obj.canReference(name, field);
					if(vis) visible = true;
					String id = HTMLTool.getFormDivId(ctx.formName, "panel_" + v.getName() + "_ct");
					// A view the object cannot reference keeps its div but hides it and loads no
					// content.
					divs.append("<div id=\"" + id + "\"" + (vis ? "" : " style=\"display:none;\"") + "></div>");
					if(vis) js.append("fillDivWithURL('" + id + "', '" + HTMLTool.getPanelURL(obj, "tabs=true&tabindex="+tab+"&view=" + v.getName() + "&divid=" + id) + "', true);");
					tab += 5000;
				}
			}

			// The whole panel container is hidden when no view is visible.
			panels.append("<div id=\"" + HTMLTool.getFormDivId(ctx.formName, "panels_ct") + "\"" + (visible ? "" : " style=\"display:none;\"") + ">");
			panels.append(divs);
			panels.append("</div>");
		}

		panels.append("</div>");

		return panels;
	}

	public static String displayHelp(String object, boolean popup, HTMLPage page) throws Exception {
		// The help is looked up by object name through the grant's main object instance.
		return displayHelp(page.getGrant().getMainObject(object), popup, page);
	}

	public static String displayHelp(ObjectDB o, boolean popup, HTMLPage page) throws Exception {
		String h = HTMLTool.prepareURLs(o.getGrant(), o.getHelp());
		// The popup form wraps the help in a full page with a title and a close button that closes
		// the parent window's popup; otherwise the help HTML alone is returned.
		if(popup) {
			StringBuilder help = new StringBuilder();
			help.append(page.open(page.T("HELP"), null, true, false, false, false, false, false, false, false, false, null, null, "work"));
			help.append(HTMLTool.title(o.getGrant(), Tool.toHTML(page.T("HELP")+" "+o.getDisplay()), "object", "help", null, null));
			help.append(HTMLTool.border("<div class=\"ui_clean\">" + h + "</div><div>" + HTMLTool.buttonJS(null, "close", page.T("CLOSE"), "window.parent.Lanvono.UI.popupClose();", "buttonaction", 0) + "</div>"));
			help.append(page.close());
			return help.toString();
		}

		return h;
	}

	@Deprecated
	public static ObjectDB storeParentContext(String prefix, ObjectDB parent, String childObject, String childField) {
		// Both overloads pass straight through to ObjectDB.storeParentContext; this one passes
		// null values.
		return ObjectDB.storeParentContext(prefix, parent, childObject, childField, null);
	}

	@Deprecated
	public static ObjectDB storeParentContext(String prefix, ObjectDB parent, String childObject, String childField, String[] vals) {
		return ObjectDB.storeParentContext(prefix, parent, childObject, childField, vals);
	}

	/**
	 * Displays the panel tabs for an object
	 *
	 *	-------------  --------------  -------------  --------------------------
	 * | First tab   ||   Sec. tab   ||  (X) More ..||----
	 * |------------ --------------------------------              ^ 
	 *                                                            |
	 *                                                            | <- Tabs lines
	 *	------------------- ---------------------- --------       |
	 * | ^ 4th Tab line  ||   Very long tab      ||  ...  ||----
	 * |------------------  ----------------------
	 *                      | X_nth Tab             |  ............................
	 *                      |_______________________|  .                           .
	 *                                                .   Tab content             .
	 *                                                . _________________________ .
	 *                                                                              
	 *
	 *                      
	 *                      
	 * @param obj ObjectDB
	 * @param selected View
	 * @param form Form
	 * @param tabs HTML
	 * @return Visibility
	 */
	public boolean displayPanelTabs(ObjectDB obj, String selected, String form, StringBuilder tabs) {
		// Returns false when the object has no views; a null form name means "objectform".
		if(obj.getViews().isEmpty())
			return false;
		
		if(form==null) form = "objectform";

		// Tabs mode draws every tab; other modes draw the single tab of the given view.
		if(obj.getViewMode() == ObjectCore.VIEW_MODE_TABS) {
			return displayPanelMultiTabs(obj, selected, form, tabs);
		} else {
			return displayPanelMonoTab(obj, selected, form, tabs);
		}
	}

	/**
	 * Tabs are split into lines by label length. The line holding the selected tab is emitted
	 * last, next to the content, and the other lines go above it. The result is true when the
	 * selected view is visible.
	 */
	public boolean displayPanelMultiTabs(ObjectDB obj, String selected, String form, StringBuilder tabs) {
		// The selected view is stored as the current view before drawing.
		if(!Tool.isEmpty(selected))
			obj.setCurrentView(selected, true);

		String divId = HTMLTool.getFormDivId(form, "panels");

		//init the variables that organise the tabs into lines
		List<List<String>> tabLines = new ArrayList<List<String>>();
		// line is created lazily, so a new line starts only when a tab is added after the previous
		// one closed.
		List<String> line = null;
		int activLine=0;
		int lineLength=0;
		int nbLines = 0;
		// With reference counting on, tabs other than the selected one show their record count in
		// parentheses.
		boolean isRefCountEnable = obj.isRefCount();

		boolean selectedVisible = false;
		String firstVisible = null;

		for(int i=0; i<obj.getViews().size(); i++) {
			View v = obj.getViews().get(i);
			if(v!=null){
				String view = v.getName();
				String name = v.getTarget();
				String field = v.getReference();
				// visible controls whether a tab is active; access controls whether it is drawn at
				// all.
				boolean visible = obj.canReference(name, field);
				boolean access = field == null || obj.getGrant().accessObject(name);
				// The first visible tab other than the selected one is remembered as a fallback in
				// case the selected one is not visible.
				if(!v.isFormEmbedded() && access && visible && firstVisible == null && !view.equals(selected)) firstVisible = view;

				if(!v.isFormEmbedded() && access) {
					// Storing the parent context lets the child panel load records linked to this
					// parent.
					if(visible && field != null) ObjectDB.storeParentContext("panel_", obj, name, field, null);
					Link link = obj.getLink(name, field);
					String help = link == null || Tool.isEmpty(link.getLinkHelp()) ? null : link.getLinkHelp();
					// Administrators see the view name in the tab help.
					if(obj.getGrant().hasResponsibility(Globals.getAdminGroup()))
						help = help == null ? view : help + " (" + view + ")";

					String icon = v.getIcon();

					// With no view icon, the icon of the linked child object is used.
					if(icon == null && field != null) {
						ObjectDB child = obj.getGrant().getPanelObject(name, field);
						icon = child.getIconCode();
					}

					String iconUrl = icon != null ? HTMLTool.getResourceIconURL(obj.getGrant(), icon) : null;
					String tabId = HTMLTool.getFormAreaId(form, "panel_" + view);
					// Clicking a tab reloads the shared panels div with that view's content.
					String js = "fillDivWithURL('" + divId + "', '" + HTMLTool.getPanelURL(obj, "tabs=true&view=" + v.getName() + "&divid=" + divId) + "', true);";

					// if the line is null use an empty list
					if (line == null)
						line = new ArrayList<String>();

					String lib = v.getDisplay(obj.getGrant().getLang());

					if(view.equals(selected) && visible) {
						selectedVisible = true;
						activLine = nbLines;
						line.add(HTMLTool.tab(tabId, "", iconUrl, Tool.toHTML(lib), help, visible, js));
					} else {
						String count = "";
						if(isRefCountEnable && field != null) count = "&nbsp;("+obj.getRefCount(name, field)+")"; 
						line.add(HTMLTool.tab(tabId, "_off", iconUrl, Tool.toHTML(lib) + count, help, visible, js));
					}
					
					// Only visible labels count toward the line length. A line closes once the
					// running length exceeds getPanelCharMax: with a limit of 40 and labels of 15,
					// 15 and 12 characters, the line closes after the third tab at 42.
					if(visible) lineLength+= lib.length();
					if(lineLength>obj.getGrant().getPanelCharMax()) {
						tabLines.add(line);
						nbLines++;
						line=null;
						lineLength=0;
					}
				}
			}
		}
		
		// An invisible selected view triggers a second pass with the first visible tab selected.
		// tabs is appended only at the end, so the discarded pass adds nothing to it.
		if(!selectedVisible && firstVisible!=null)
			return displayPanelMultiTabs(obj, firstVisible, form, tabs);
		
		// The last, unfilled line is kept; nbLines is recounted from tabLines.
		if(line != null)
			tabLines.add(line);
		nbLines = tabLines.size();

		StringBuilder top = new StringBuilder();
		StringBuilder bottom = new StringBuilder();

		//printing tabs
		for(int i=0;i<tabLines.size();i++) {
			List<String> v = tabLines.get(i);

			StringBuilder t = new StringBuilder();
			t.append("<div style=\"width: 100%; overflow: hidden;\">");
			for(int j=0;j<v.size();j++) {
				t.append(v.get(j));
			}
			t.append("</div>");
			// The active line goes to bottom and every other line to top, so top and then bottom
			// are appended.
			if(i==activLine)
				bottom.append(t);
			else
				top.append(t);
		}

		// A null tabs builder only computes visibility and stores the parent contexts.
		if(tabs != null) tabs.append(top).append(bottom);

		return selectedVisible;
	}

	/**
	 * Draws one expandable tab for the given view. Form-embedded views return true without
	 * drawing; an unknown view or a lack of access to the linked object returns false.
	 */
	public boolean displayPanelMonoTab(ObjectDB obj, String view, String form, StringBuilder tab) {
		View v = obj.getView(view);
		if(v==null)
			return false;

		if(v.isFormEmbedded())
			return true;

		String name = v.getTarget();
		String field = v.getReference();
		// Views without a reference field do not need access to their target object.
		if(field!=null && !obj.getGrant().accessObject(name))
			return false;
		boolean visible = obj.canReference(name, field);

		// store parent context
		if(visible && field != null)
			ObjectDB.storeParentContext("panel_", obj, name, field, null);
		// With a null tab builder only visibility is computed, and the parent context is still
		// stored.
		if(tab!=null) {
			Link link = obj.getLink(name, field);
			String help = link == null || Tool.isEmpty(link.getLinkHelp()) ? null : link.getLinkHelp();
			// Administrators see the view name appended to the help text.
			if(obj.getGrant().hasResponsibility(Globals.getAdminGroup()))
				help = help == null ? view : help + " (" + view + ")";
	
			// count records if in refCount mode
			String label = v.getDisplay(obj.getGrant().getLang());
			if(obj.isRefCount() && field != null) label += " (" + obj.getRefCount(name, field) + ")";
	
			StringBuilder js = new StringBuilder();
			// The click toggles this view. In accordion mode an expanded view, when clicked, also
			// collapses every other non-embedded view by passing false.
			js.append("toggleViewTab('" + obj.getName() + "','" + form + "','" + view + "'," + v.isCollapsed() + ",'" + obj.getViewMode() + "');");

			if(v.isCollapsed() && obj.getViewMode() == ObjectCore.VIEW_MODE_ACCORDION) {
				for(int i=0; i<obj.getViews().size(); i++) {
					View other = obj.getViews().get(i);
					if(!other.isFormEmbedded() && other != v) {
						js.append("toggleViewTab('" + obj.getName() + "','" + form + "','" + other.getName() +"'," + false + ",'" + obj.getViewMode() + "');");
					}
				}
			}
			
			String tabId = HTMLTool.getFormAreaId(form, "panel_" + view);
			// The collapsed state picks the "_ext_off" or "_ext" tab style.
			String type = v.isCollapsed() ? "_ext_off" : "_ext";
			String iconUrl = v.getIconURL(obj.getGrant(), "object");
			tab.append(HTMLTool.tabExt(tabId, type, iconUrl, Tool.toHTML(label), help, visible, js.toString()));	
		}

		return visible;
	}

	/**
	 * Uses no input suffix and keeps timestamp fields, as the head form needs.
	 */
	public static boolean loadValues(ObjectDB obj, ObjectField rowId, ObjectContextWeb ctx) {
		return loadValues(obj, rowId, ctx, "", false);
	}
	
	/**
	 * Loads field values from request
	 * @param obj Object
	 * @param rowIdField Row ID field
	 * @param ctx Context
	 * @param extInput Extension input
	 * @param ignoreTimestamp Ignore timestamp
	 * @return success
	 */
	public static boolean loadValues(ObjectDB obj, ObjectField rowIdField, ObjectContextWeb ctx, String extInput, boolean ignoreTimestamp) {
		// The row id is taken from the field, then "row_id" plus the suffix, then the request
		// parameters, and finally DEFAULT_ROW_ID.
		String rowId = rowIdField != null ? rowIdField.getValue() : null;
		if(Tool.isEmpty(rowId) && !Tool.isEmpty(extInput)) rowId = ctx.params.getParameter("row_id" + extInput);
		if(Tool.isEmpty(rowId)) rowId = ServletTool.getRowIdFromParameters(obj, ctx.params);
		if(Tool.isEmpty(rowId)) rowId = ObjectField.DEFAULT_ROW_ID;
		// The context is set before selecting, so the object's hooks see the current action.
		obj.setContext(ctx);

		// Fetch already saved data
		if(!ctx.saveAction) {
			// Outside a save the record is read from the database, without filters and in copy
			// mode for a copy; a missing row returns false. During a save the request values are
			// applied over the current values.
			boolean found = obj.selectWithoutFilters(rowId, ctx.copy);
			if (!found)
				return false;
		}

		// Each field is processed in order. Index 0 is the row id field, which the create branch
		// resets.
		for(int i=0; i<obj.getFields().size(); i++) {
			ObjectField f = obj.getField(i);

			// Bypass timestamp fields in case of inline object instance
			if(ignoreTimestamp && Tool.isTimestampField(f.getName()))
				continue;

			// The extInput suffix (for example ".3" for an inline line) picks the request
			// parameter for this line only.
			int type = f.getType();
			if(ctx.saveAction) {
				// Patch in order to avoid foreign key value duplication
				if(f.isForeignKey()) {
					// A foreign-key parameter is removed when the field is forbidden or not
					// updatable, or when populateForeignKey rejects the id. The generic branch
					// below then leaves the old value in place.
					String id = ctx.params.getParameter(f.getInput() + extInput);
					// An empty id is passed with true as the last argument, which lets
					// populateForeignKey handle a cleared reference.
					if(f.isForbidden() || !ctx.isFieldUpdatable(obj, f) || (id != null && !obj.populateForeignKey(f.getName(), id, true, id.length()==0))) {
						// clear object
						ctx.params.remove(f.getInput() + extInput);
					}
				}
				// Check if editable
				if(f.isTechnicalField() || (ctx.isFieldUpdatable(obj, f) && ((f.getType()==ObjectField.TYPE_ID && "row_id".equals(f.getRefRowId())) || !f.isForbidden()))) {
					// A multi-select enumeration joins the non-empty selected values with ';':
					// ["A","","B"] gives "A;B". A missing parameter leaves the value unchanged.
					if(type == ObjectField.TYPE_ENUM_MULTI) { // multiple enumeration
						String[] mv = ctx.params.getParameters(f.getInput() + extInput);
						if(mv != null) {
							// An all-empty selection gives "", which clears the field.
							String val = "";
							for(int j=0; j<mv.length; j++) {
								if(!Tool.isEmpty(mv[j])) {
									if(val.length()>0) val += ";";
									val += mv[j];
								}
							}
							f.setValue(val);
						}
					} else if(type == ObjectField.TYPE_BOOLEAN) { // boolean
						// Disabled checkboxes do not provide a param (hence the empty string from 'disabled' hidden input)
						String[] mv = ctx.params.getParameters(f.getInput() + extInput);
						// A checkbox may post a hidden "" before its real value: ["", "true"]
						// reads mv[1] = "true", while ["true"] reads mv[0]. No parameter at all
						// leaves the boolean unchanged.
						if(!Tool.isEmpty(mv)) {
							String val = mv.length>=2 && Tool.isEmpty(mv[0]) ? mv[1] : mv[0];
							f.setBoolean(Tool.isTrue(val));
						}
					} else if (f.isDocument()) {
						// Document fields read their id from the input and the upload from
						// "uplfile_" plus the input.
						String val = ctx.params.getParameter(f.getInput() + extInput);
						Parameters.DocParam doc = ctx.params.getDocument("uplfile_" + f.getInput() + extInput);
						// An upload with an empty id is marked with DEFAULT_ROW_ID, so the field
						// counts as having a new document.
						if(Tool.isEmpty(val) && doc != null && !Tool.isEmpty(doc.path)) val = ObjectField.DEFAULT_ROW_ID;
						if(val != null) f.setValue(obj.convertGuiToService(f, val));
					} else {
						String val = ctx.params.getParameter(f.getInput() + extInput);
						if(val != null) f.setValue(obj.convertGuiToService(f, val));
					}
					// A note typed in the notepad input is appended under the user's full name.
					// resetNotepads removes it again if the save fails.
					if(type == ObjectField.TYPE_NOTEPAD) { // notepad
						String np = ctx.params.getParameter("notepad_" + f.getInput() + extInput);
						if(!Tool.isEmpty(np)) f.addNotepad(obj.getGrant().getFullName(), obj.convertGuiToService(f, np));
					}
				}
			} else if(!ctx.copy && ctx.create) {
				// A fresh create takes raw request values, which prefill the new form.
				String p = ctx.params.getParameter(f.getInput() + extInput);
				// Field 0 gets the default row id, missing parameters take the object's default
				// values, and given ones are set without GUI conversion.
				if(i == 0) obj.setRowId(ObjectField.DEFAULT_ROW_ID);
				else if(p == null) obj.populate(f, true);
				else f.setValue(p);
			}
			// Null values become "", so later comparisons and HTML output never see null.
			if(f.getValue() == null) f.setValue("");
			// In update mode the loaded value is also kept as the old value; actionTransition and
			// resetNotepads rely on it.
			if(ctx.update) f.setOldValue(f.getValue());
		}

		// Setting the values back onto the object lets it rebuild value-dependent lists for the
		// copy.
		if(ctx.copy) {
			// Recopy dynamic list values 
			obj.setValues(obj.getValues());
		}

		return true;
	}

	/**
	 * Restores the notepads old values
	 * @param obj
	 */
	public static void resetNotepads(ObjectDB obj) {
		// Each notepad field goes back to its old value, discarding the note that loadValues
		// appended for a save that failed.
		for(int i=0; i<obj.getFields().size(); i++) {
			ObjectField f = obj.getField(i);
			if(f.getType() == ObjectField.TYPE_NOTEPAD) // Notepad: restore old value
				f.setValue(f.getOldValue());
		}
	}

	/**
	 * Deletes the current object content (if need too)
	 * @param obj Object
	 * @param row_id Record to delete
	 * @param ctx Context
	 * @param lineId Line ID (embedded lists)
	 * @param js JavaScript
	 * @return Result (0=nothing done, 1=confirmation requested or error, 2=deleted)
	 */
	public static int delete(ObjectDB obj, String row_id, ObjectContextWeb ctx, String lineId, StringBuilder js) {
		// ctx.delete is the confirmation step, which only adds a warning message. ctx.deleteAction
		// performs the delete. Returns 0 when neither applies.
		if(ctx.delete) {
			ctx.addMessage(obj, "CONFIRM_DEL#WARNING", obj.getGrant(), lineId);
			return DELETE_MSG;
		} else if(obj != null && ctx.deleteAction) {
			// The delete runs while holding the object's monitor, as the save does.
			synchronized(obj) {
				// An undo entry is prepared before deleting. It is dropped on an error and
				// confirmed otherwise, including when only a warning came back.
				UndoRedoPool.prepareUndoRedo(obj);
				String ret = obj.delete();
				if(!Tool.isEmpty(ret)) {
					ctx.addMessage(obj, ret, obj.getGrant(), lineId);
					// Only an error stops the delete path; a warning is shown and the delete still
					// counts as done.
					if(Message.isError(ret)) {
						UndoRedoPool.ignoreUndoRedo(obj);
						return DELETE_MSG;
					}
				}
				UndoRedoPool.confirmUndoRedo(obj);
	
				// list tree purge
				if(obj.isListTree())
					obj.deleteTree(obj.getListTree(), row_id);
	
				// Push delete event
				if(js != null) js.append(Events.pushObject("delete", obj, null, obj.getRowId()));
	
				// DELETE_OK lets display push the delete event, refresh the views and leave the
				// form.
				return DELETE_OK;
			}
		}

		return 0;
	}
	
	/**
	 * Validates and saves the current object content (if need too)
	 * @param obj Object
	 * @param ctx Context
	 * @param lineId Line ID (embedded lists)
	 * @param nav Navigator
	 * @param js JavaScript
	 * @return Success (0=no save, 1=validate error create, 2=validate error in update, 3=saved and close, 4=saved, 5=save error)
	 */
	public static int validateAndSave(ObjectDB obj, ObjectContextWeb ctx, String lineId, Navigator nav, StringBuilder js) {
		Grant g = obj.getGrant();
		// Returns 0 unless a save was requested. Documents and validation messages decide first
		// whether the object is saved at all.
		if(obj != null && ctx.saveAction) {
			synchronized (obj) {
				// Check if allowed to save
				if(ctx.customAction != null) {
					// During a custom action, a user who may not update this record, or a record
					// not updatable with its current values, skips the save and gets SAVE_OK so
					// the action still runs.
					if(!g.accessUpdate(obj.getName()) || !obj.isUpdateEnable(obj.getValues())) {
						return SAVE_OK;
					}
				}
				// isOk turns false on any error; warn collects warnings that later block
				// save-and-close.
				boolean isOk = true;
				boolean warn = false;
				boolean create = obj.isNew();
	
				// Document uploads are prepared first, so an upload error becomes an 'E' message
				// that stops the save.
				prepareSaveDocuments(obj, ctx, lineId);

				// Check if there have no error
				isOk = Tool.isEmpty(ctx.getMessages('E', lineId));
	
				// Validation
				List<String> v = obj.validate(false);
				// Every non-empty validation message is shown. Only errors clear isOk, and
				// warnings only set warn.
				if(!Tool.isEmpty(v)) {
					for(int j=0; j<v.size(); j++) {
						String msg = v.get(j);
						if(!Tool.isEmpty(msg)) {
							ctx.addMessage(obj, msg, g, lineId);
							// &= with !isError keeps isOk false once any error has been seen.
							isOk &= !Message.isError(msg);
							warn = warn || Message.isWarning(msg);
						}
					}
					v.clear();
				}
				// Validate linked objects
				boolean b = validateAndSaveInlineObjects(obj, ctx, lineId, js, true);
				// Inline children are validated in a first pass, so an error in any child blocks
				// the parent save as well.
				if(!b) isOk = false;
	
				// Validation errors return before anything is written, as CREATE_ERROR or
				// UPDATE_ERROR depending on whether the object was new.
				if(!isOk && ctx.saveAction) return create ? CREATE_ERROR : UPDATE_ERROR;
	
				String ret;
				if(isOk) {	
					// The undo entry is prepared before the save and dropped if save returns an
					// error.
					UndoRedoPool.prepareUndoRedo(obj);
					ret = obj.save();
					if(!Tool.isEmpty(ret)) {
						ctx.addMessage(obj, ret, g, lineId);
						// A save error returns SAVE_KO; a warning is kept and blocks the close.
						if(Message.isError(ret)) {
							UndoRedoPool.ignoreUndoRedo(obj);
							return SAVE_KO;
						}
						warn = warn || Message.isWarning(ret);
					}
					// An undo entry is confirmed only if the object reports a change.
					if(obj.hasChanged(false)) UndoRedoPool.confirmUndoRedo(obj);
	
					// Update navigator 
					if(nav != null) nav.update(obj);
					
					// The event is "create" or "update", based on isNew() before the save.
					if(js != null) js.append(Events.pushObject(create ? "create" : "update", obj, null, obj.getRowId()));
				} else return 0;
				
				// Save linked objects
				b = validateAndSaveInlineObjects(obj, ctx, lineId, js, false);
				// Children are saved after the parent, so their foreign key gets the parent's
				// stored id. A failing child only adds a warning, which prevents closing.
				if(!b) warn = true;
				
				// Save and close succeeds only with closeAction and no warning; every other
				// success is SAVE_OK.
				return ctx.closeAction && !warn? SAVE_CLOSE_OK : SAVE_OK;
			}
		}

		return 0;
	}
	
	/**
	 * Save embedded lists
	 * @param parent Parent
	 * @param ctx Context
	 * @param nav Navigator
	 * @param js JavaScript
	 * @return success
	 */
	private static boolean saveEmbeddedLists(ObjectDB parent, ObjectContextWeb ctx, Navigator nav, StringBuilder js) {
		// For each link, posted parameters starting with "field.object." show that the link's
		// editable list was submitted; a link on field "f" to object "O" looks for "f.O.". The
		// list is then saved by ObjectList.saveList.
		if(parent != null && parent.getLinks() != null) {
			for(Link link : parent.getLinks()) {
				String[] list = ctx.params.getPrefixParameterNames(link.getFieldName() + "." + link.getObjectName() + ".");
				if(list != null) {
					// The panel instance for that link receives the list rows from the shared
					// context.
					ObjectDB child = parent.getGrant().getPanelObject(link.getObjectName(), link.getFieldName());
					ObjectList.saveList(child, ctx, nav, js);
				}	
			}
			return true;
		}

		return true;
	}

	/**
	 * Validates and save inline objects
	 * @param parent Parent object
	 * @param ctx Context
	 * @param lineId Line ID
	 * @param js JavaScript
	 * @param validateOnly Only validate
	 * @return Success
	 */
	private static boolean validateAndSaveInlineObjects(ObjectDB parent, ObjectContextWeb ctx, String lineId, StringBuilder js, boolean validateOnly) {
		boolean isOk = true;
		// All _inlineObj values are read on both passes. The save pass then removes the parameter,
		// so the inline objects cannot be saved a second time in the same request.
		String[] inlines = ctx.params.getParameters(PARAM_INLINES);
		if(!validateOnly) ctx.params.remove(PARAM_INLINES);

		// With no inline forms posted there is nothing to do, and the result is true.
		if(Tool.isEmpty(inlines))
			return isOk;

		for(int i=0; i<inlines.length; i++) {			
			// Each entry is "objectName;fkName"; every entry is processed even after one fails, so
			// all errors get reported.
			String[] inline = inlines[i].split(";");
			boolean b = validateAndSaveInlineObject(parent, inline[0], inline[1], ctx, lineId, js, validateOnly);
			if(!b)
				isOk = false;
		}

		return isOk;
	}

	/**
	 * Validates and saves an inline object
	 * @param parent Parent object
	 * @param obj Object name
	 * @param fkName Foreign key field name
	 * @param ctx Context
	 * @param lineId Line ID
	 * @param js JavaScript
	 * @param validateOnly Only validate
	 * @return Success
	 */
	@SuppressWarnings("unchecked")
	private static boolean validateAndSaveInlineObject(ObjectDB parent, String obj, String fkName, ObjectContextWeb ctx, String lineId, StringBuilder js, boolean validateOnly) {
		// Returns true (nothing to do) when the link, the existing row or its values cannot be
		// found. The child's row id and timestamp inputs are prefixed with the child name for the
		// time of the call, and the finally block restores them.
		boolean isOk = true;
		ObjectField rid = null;
		String input = null;
		ObjectDB child = null;

		try {
			Link link = parent.getLink(obj, fkName);
			// A missing link is skipped without an error.
			if(link == null) return isOk;
			child = parent.getGrant().getPanelObject(obj, fkName);
			ObjectField fk = child.getField(fkName);
			rid = child.getRowIdField();
			input = rid.getInput();
			// Prefixing with the child name makes the child read "Child.row_id" and not the
			// parent's own row_id parameter.
			rid.setInput(child.getName() + "." + input);
			if(child.useTimeStamp()) {
				child.getField("created_by").setInput(child.getName() + ".created_by");
				child.getField("created_dt").setInput(child.getName() + ".created_dt");
				child.getField("updated_by").setInput(child.getName() + ".updated_by");
				child.getField("updated_dt").setInput(child.getName() + ".updated_dt");
			}
			// The posted child id decides between insert, update and delete.
			String id = ctx.params.getParameter(rid.getInput());
			// A mandatory link (minOccurs 1) with no id is treated as a new child, so one is
			// always created.
			if(link.getMinOccurs() == 1 && Tool.isEmpty(id))
				id = ObjectField.DEFAULT_ROW_ID;
			// exists is true only for a posted id other than DEFAULT_ROW_ID.
			boolean exists = !Tool.isEmpty(id) && !id.equals(ObjectField.DEFAULT_ROW_ID);
			// An existing id that can no longer be selected is skipped.
			if(exists && !child.select(id))
				return isOk;
			// The head form uses no suffix; line forms use "." plus the line id, for example ".3".
			String extInput = lineId!=null && !"HEAD".equals(lineId) ? "." + lineId : "";
			// Timestamp fields are ignored while loading, so posted timestamps are not applied.
			if(!loadValues(child, rid, ctx, extInput, true))
				return isOk;
			// The foreign key always points to the parent's current row id; on the save pass that
			// is the id the parent has just been given.
			fk.setValue(parent.getRowId());

			boolean empty = false;
			// An optional link's child counts as empty when every field except the row id, the
			// foreign key, timestamps and fields derived from that key is empty. The loop stops at
			// the first non-empty field.
			if(link.getMinOccurs() == 0) {
				empty = true;
				for(int j=1; empty && j<child.getFields().size(); j++) {
					ObjectField f = child.getField(j);
					if(f != fk && !Tool.isTimestampField(f.getName())) {
						// Fields referenced through the foreign key hold the parent's data and do
						// not make a child non-empty.
						boolean ref = f.isReferenced() && child.getRootField(f) == fk;
						if(!ref)
							empty = f.isEmpty();
					}
				}
			}
			// An empty child is deleted on the save pass if it exists; an empty new child is never
			// created.
			if(empty) {
				if(!validateOnly && exists)
					child.delete();
			} else if(validateOnly) {
				// The validation pass counts only errors, which make the parent save fail.
				List<String> v = child.validate();
				for(int j=0; v != null && j<v.size(); j++) {
					String m = v.get(j);
					if(!Tool.isEmpty(m) && Message.isError(m)) {
						ctx.addMessage(child, m, child.getGrant(), lineId);
						isOk = false;
					}
				}
			} else {
				// The save pass runs the full validate-and-save for the child without a navigator,
				// and any error code makes it return false.
				int r = validateAndSave(child, ctx, lineId, null, js);
				isOk = r!=CREATE_ERROR && r!=UPDATE_ERROR && r!=SAVE_KO;
			}
			// With inlined messages, the messages for this line are copied into the child's
			// EMBOBJMSG, and the child form displays them; an empty list removes the entry.
			if(parent.getGrant().getFlagParameter("FORM_INLINED_MESSAGE")) {
				HashMap<String,List<ObjectContext.FormMessage>> m = (HashMap<String, List<ObjectContext.FormMessage>>) child.getObjectParameter("EMBOBJMSG");
				if(m == null) {
					m = new HashMap<String, List<ObjectContext.FormMessage>>();
					child.setParameter("EMBOBJMSG", m);
				}
				List<ObjectContext.FormMessage> fm = ctx.messages.get(lineId);
				if(!Tool.isEmpty(fm))
					m.put(lineId, fm);
				else
					m.remove(lineId);
			}
			// The child's values are stored per line id, so display can show the posted input
			// again after a failed save.
			HashMap<String,String[]> data = (HashMap<String, String[]>) child.getObjectParameter("EMBOBJDATA");
			if(data == null) {
				data = new HashMap<String, String[]>();
				child.setParameter("EMBOBJDATA", data);
			}
			data.put(lineId, child.getValues());
		} catch (Exception e) {
			// Any exception is logged and returns false, which fails the parent save on the
			// validation pass and adds a warning on the save pass.
			AppLog.error(ObjectForm.class, "validateAndSaveInlineObject", "Error saving inline object", e, parent.getGrant());
			return false;
		} finally {
			// The finally block restores the original input names even after an exception, so
			// later renders use plain names.
			if(rid != null)
				rid.setInput(input);
			if(child != null && child.useTimeStamp()) {
				child.getField("created_by").setInput("created_by");
				child.getField("created_dt").setInput("created_dt");
				child.getField("updated_by").setInput("updated_by");
				child.getField("updated_dt").setInput("updated_dt");
			}
		}

		return isOk;
	}

	 /**
	  * Prepare documents
	  * @param obj Object
	  * @param ctx Context
	  * @param lineId Line ID
	  */
	public static void prepareSaveDocuments(ObjectDB obj, ObjectContextWeb ctx, String lineId) {
		// For simple document fields, an upload error becomes a message, a new upload is wrapped
		// as the field's document, and a copied record without an upload gets a copy of the source
		// file.
		for(int i = 0; i < obj.getFields().size(); i++) {
			ObjectField f = obj.getField(i);

			if(f.isDocument() && f.isSimpleDoc()) {
				// The head form uses the plain input name, while lines use "input.lineId".
				String input = "HEAD".equals(lineId) ? f.getInput() : f.getInput()+"."+lineId;
				String docId = ctx.params.getParameter(input);
				if(ObjectField.DEFAULT_ROW_ID.equals(docId)) docId = ""; // *1* Value on edition for NEW file
				// The uploaded file for that input arrives under "uplfile_" plus the input name.
				Parameters.DocParam d = ctx.params.getDocument("uplfile_"+input);
				// Set new document (clear = empty file and path)
				if(d != null && !Tool.isEmpty(d.error)) {
					// The upload error is added as a message for the line, and the caller's error
					// check then stops the save.
					ctx.addMessage(obj, d.error, obj.getGrant(), lineId);
				} else if(d != null && !Tool.isEmpty(d.path) && d.data != null) {
					if(d != null) {
						// A referenced field stores the document under the referenced object and
						// its row id; otherwise it is stored under this object and row.
						if(!f.isReferenced()) {
							// If inline copy field with file then reset doc id
							if(obj.isCopied() && f.isCopiable() && !Tool.isEmpty(docId))
								docId = null;
							DocumentDB doc = new DocumentDB(docId, d.path, d.data, obj.getName(), f.getName(), obj.getRowId());
							f.setDocument(doc);
						} else {
							String refId = obj.getFieldValue(f.getRefFieldName());

							// refId is read from the field that holds the reference, so the file
							// goes to the referenced record.
							DocumentDB doc = new DocumentDB(docId, d.path, d.data, f.getRefObjectName(), f.getName(), refId);
							f.setDocument(doc);
						}
						
						AppLog.info(ObjectForm.class, "prepareSaveDocuments", "Document " + d.path + " has been attached to field " + f.getInput(), obj.getGrant());
					}
				} else if(obj.isCopied() && !f.isReferenced() && f.isCopiable() && !Tool.isEmpty(docId)) { // Copy/Duplication document
					// A copied record without an upload duplicates the source document from its
					// stored path into a new document with no id.
					String path = obj.getFilePath(docId);
					try {
						// A read failure is only logged and the field keeps its value, so the copy
						// still saves.
						DocumentDB doc = new DocumentDB(null, path, DocTool.readFile(path), obj.getName(), f.getName(), null);
						f.setDocument(doc);

						AppLog.info(ObjectForm.class, "prepareSaveDocuments", "Document " + path + " has been copied to field " + f.getInput(), obj.getGrant());
					} catch (Exception e) {
						AppLog.error(ObjectForm.class, "prepareSaveDocuments", "Unable to copy document " + path + " to field " + f.getInput(), e, obj.getGrant());
					}
				}
			}
		}
	}
	
	/**
	 * Call an action
	 * @param a Action
	 * @param obj Object
	 * @param row_id Row ID
	 * @param ctx Context
	 * @return result
	 */
	public static boolean customAction(Action a, ObjectDB obj, String row_id, ObjectContextWeb ctx) {
		// Runs only when a custom action is set; otherwise an error message is added and false
		// returned. Any exception drops the undo entry and becomes a "Custom action fault" error.
		String msg = null;
		boolean ok = true;
		String actName = null;
		if(ctx.customAction!=null) {
			try {
				// The undo entry is prepared before the call and confirmed only when a synchronous
				// action succeeds; an asynchronous action leaves it unconfirmed.
				UndoRedoPool.prepareUndoRedo(obj);
				msg = obj.invokeAction(a);
				ctx.addMessage(obj, msg, obj.getGrant());
				// An empty message or a non-error message counts as success, so warnings do not
				// stop the URL follow-up in display.
				ok = Tool.isEmpty(msg) || !Message.isError(msg);
				if(a.getAsync()==Action.ASYNC_NONE && ok)
					UndoRedoPool.confirmUndoRedo(obj);
			} catch (Exception e) {
				UndoRedoPool.ignoreUndoRedo(obj);
				ctx.addMessage(obj,"ERROR:Custom action fault (" + e.getMessage() + ")", obj.getGrant());
				AppLog.log("ECORED0001", ObjectForm.class, "display", "Action call fault "+actName, e);
				ok = false;
			}
		} else {
			ctx.addMessage(obj,"ERROR:Custom action not specified", obj.getGrant());
			ok = false;
		}
		return ok;
	}
	
	/**
	 * Finds the transition chosen by the user: first the "_tran_" plus row id parameter, then a
	 * transition whose from-state equals the status field's old value and whose button id matches
	 * the posted _btnid. With toState it applies the target state and returns the action URL;
	 * without it, it restores the old value and returns null.
	 */
	public static String actionTransition(ObjectDB obj, ObjectContextWeb ctx, boolean toState) {
		// The current transition is cleared first, so a request without a transition leaves none
		// set.
		obj.setCurrentTransition(null);
		ObjectField f = obj.getStatusField();
		// Only a status field that is not referenced and has a state model can carry transitions.
		if(f != null && !f.isReferenced() && f.getStateModel() != null) {
			FieldStateTransition tran = null;
			String name = ctx.params.getParameter("_tran_" + obj.getRowId());
			if(!Tool.isEmpty(name)) {
				tran = f.getStateTransition(name);
			}
			// The button match needs fst's from-state to equal the old value, which loadValues set
			// in update mode.
			for (int j=0;tran==null && j<f.getStateModel().size();j++) {
				FieldStateTransition fst = f.getStateModel().get(j);
				if (fst.getAction() != null && fst.getFromState().equals(f.getOldValue())) {
					String btnId = HTMLTool.getFormButtonTransitionId(ctx.formName, fst.getAction().getName());
					if(btnId.equals(ctx.params.getParameter("_btnid")))
						tran = fst;
				}
			}
			if(tran != null) {
				// Both directions set ctx.update, so the form is drawn as an update form either
				// way.
				f.setValue(toState ? tran.getToState() : f.getOldValue());
				ctx.update = true;
				if(toState)
					obj.setCurrentTransition(tran);
				// The URL is built with the object, instance and row id as default parameters; a
				// transition without an action returns null.
				return toState && tran.getAction() != null ? tran.getAction().extractURL(obj, "object=" + obj.getName() + "&inst=" + obj.getInstanceName() + "&row_id=" + obj.getRowId()) : null;
			}
		}
		return null;
	}

	/**
	 * Updates object parent on create popup
	 * @param ctx Context
	 * @param obj Object
	 * @param parentRefField Parent reference field (parent ID field : form "parent_inst_id")
	 * @param js JavaScript
	 */
	private static void updateParentOnCreatePopup(ObjectContextWeb ctx, ObjectDB obj, String parentRefField, StringBuilder js) {
		// Builds two parallel JavaScript arrays, target inputs and values, for the parent form.
		// The reference field gets the new row id, and fields derived from it get matching values
		// from the new object. Nothing is appended when no parent field matches.
		String parentObj = ctx.params.getParameter("parent");
		String parentInst = ctx.params.getParameter("parentInst");
		String parentForm = ctx.params.getParameter("parentForm");
		// The extension suffix places the values on the parent line that opened the popup.
		String extInput = ctx.params.getParameter("parentExtInput", "");
		String[] values = obj.getValues();
		ObjectDB p = obj.getGrant().getObject(parentInst, parentObj);
		String val = "";
		String dst = "";
		for(int i=0; i<p.getFields().size(); i++) {
			ObjectField f = p.getField(i);
			// The input named by parentRefField receives the new record's row id.
			if(parentRefField.equals(f.getInput())) { // Standard link
				dst += (",'" + Tool.toJS(parentRefField + extInput) + "'");
				val += (",'" + obj.getRowId() + "'");
			} else if(f.isReferenced() && parentRefField.equals(p.getRootField(f).getInput())) {
				// Fields derived from that reference get the value that ObjectSelect.matchField
				// finds in the new object; a null match skips the field.
				String v = ObjectSelect.matchField(p, f.getInput(), obj, values);
				if(v != null) {
					dst += (",'" + Tool.toJS(f.getInput() + extInput) + "'");
					val += (",'" + Tool.toJS(v) + "'");
				}
			}
		}
		// Each entry starts with a comma, so substring(1) drops the first one; ",'a','b'" becomes
		// "['a','b']".
		if(val.length()>0) {
			val = "[" + val.substring(1) + "]";
			dst = "[" + dst.substring(1) + "]";
			js.append("updateParent(window.parent,'" + (parentForm == null ? null : Tool.toJS(parentForm)) + "', " + val + ", " + dst + ", '" + Tool.toJS(parentObj) + "');");
			// After updating the parent, the popup is closed through saveCreatePopup without
			// saving again.
			js.append("saveCreatePopup(false, true);");
		}
	}
}
