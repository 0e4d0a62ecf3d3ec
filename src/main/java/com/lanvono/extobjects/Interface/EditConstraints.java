/*
 * Renders and saves an HTML form that edits the constraints of one business object as a matrix:
 * each constraint is a column, each impact target or property is a row, and each cell holds the
 * order and expression inputs of one or more impacts. Every display call runs init to resolve the
 * object and refresh view state, then doSave to apply whatever the form submitted, then getMatrix
 * to rebuild the form from the database. The three ObjectDB instances, their fields and the four
 * view toggles persist on the instance between requests. The impacts and mapConstIds maps are
 * rebuilt on each call and read by the row writers. Input names carry dotted suffixes (impact id,
 * line, constraint id) that doSave splits apart again to find what to save.
 */
package com.lanvono.extobjects.Interface;

import com.lanvono.util.Action;
import com.lanvono.util.AppLog;
import com.lanvono.util.Constraint;
import com.lanvono.util.ExternalObject;
import com.lanvono.util.Link;
import com.lanvono.util.Message;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.Tool;
import com.lanvono.util.View;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.util.tools.HTTPTool;
import com.lanvono.util.tools.Parameters;
import com.lanvono.webapp.HTMLPage;
import com.lanvono.webapp.ObjectContextWeb;
import com.lanvono.webapp.ObjectFormTemplate;
import com.lanvono.webapp.tools.ServletTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * External used for editing the constraints of an object
 */
public class EditConstraints extends ExternalObject {
	private static final long serialVersionUID = 1L;

	/**
	 * Request parameters of the current call; doSave removes inputs it saved successfully, so the
	 * redisplayed form shows them empty instead of echoing them.
	 */
	private Parameters params;
	/**
	 * Form context recreated on each init; it is passed to every rendered field and collects the
	 * messages shown at the head of the form.
	 */
	private ObjectContextWeb ctx;
	private HTMLPage page;

	/**
	 * action is the submitted "action" parameter, and null means a plain display with nothing to
	 * save; objectName, objectId and moduleId identify the constrained object and are set by init.
	 */
	private String action, objectName, objectId, moduleId;

	/**
	 * Displayed object
	 */
	private ObjectDB constraint;
	/**
	 * Groups of constraint
	 */
	private ObjectDB constGroup;
	/**
	 * Impact of constraints on fields
	 */
	private ObjectDB constImpact;

	/**
	 * Constraints fields
	 */
	private ObjectField constName, constOrder, constBoolField, constMeth, constExpr;
	/**
	 * Impact fields
	 */
	private ObjectField impactFieldId, impactFieldName, impactFieldOrder,
		impactObjProp, impactFldProp, impactTarget, impactOrder, impactExpr;

	/**
	 * Result custom constraint matrix
	 */
	private LinkedHashMap<String, LinkedHashMap<String, LinkedHashMap<Integer, LinkedHashMap<String, String[]>>>> impacts;

	/**
	 * Mapping between the constraint column indexes and their ids
	 */
	private HashMap<Integer, String> mapConstIds;

	/**
	 * Display all the fields of the object
	 */
	private boolean extendFields = false;
	/**
	 * Display an extra empty property row for each target
	 */
	private boolean extendProps = false;
	/**
	 * Display one empty column
	 */
	private boolean extendConstraint = false;
	/**
	 * Invert header/first column layout
	 */
	private boolean targetToProps = true;

	/**
	 * List of groups defined in the platform
	 */
	private List<String[]> allGroups;
	/**
	 * Column index of the group name
	 */
	private int groupIndex;

	/**
	 * Entry point for each request. init must run first because doSave and getMatrix use the
	 * objects, toggles and maps it prepares. doSave runs before getMatrix so the rebuilt matrix
	 * shows the saved data and any error messages.
	 */
	@Override
	public String display(Parameters param) {
		try {
			// init parameter of the view
			init(param);
			setDecoration(true);
			return getMatrix(doSave());
		} catch (Exception e) {
			AppLog.error(getClass(), "display", "Error", e, getGrant());
			// Any failure, including the missing-object check in init, is logged and its message
			// text is returned as the page content instead of HTML.
			return e.getMessage();
		}
	}

	/**
	 * Initialize the parameters of the external
	 * @param params of the external
	 * @throws Exception raised
	 */
	private void init(Parameters params) throws Exception {
		// The page is fetched from the session once and then reused on later calls of this
		// instance.
		if (page == null) page = ServletTool.getPage(getGrant().getSession());

		// get Object referent
		try {
			// The object is found in one of two ways: with a row_id, the record of the given
			// instance supplies obo_name, cst_object_id and row_module_id; without one, a panel
			// instance under ObjectInternal reads the name, row_id and module from its parent
			// record.
			String obj = params.getParameter("object");
			String inst = params.getParameter("inst");
			if (!Tool.isEmpty(obj) && !Tool.isEmpty(inst)) {
				ObjectDB o = getGrant().getObject(inst, obj);
				String id = params.getParameter("row_id");
				if (!Tool.isEmpty(id) && o.select(id)) {
					objectName = o.getFieldValue("obo_name");
					objectId = o.getFieldValue("cst_object_id");
					moduleId = o.getFieldValue("row_module_id");
				} else if (o.isPanelInstance() && "ObjectInternal".equals(o.getParentObject().getName())) {
					objectName = o.getParentObject().getFieldValue("obo_name");
					objectId = o.getParentObject().getFieldValue("row_id");
					moduleId = o.getParentObject().getFieldValue("row_module_id");
				}
			}
		} catch (Exception e) {
			// Any failure while resolving clears all three values, so the check below rejects the
			// call.
			AppLog.error(getClass(), "init", "Error", e, getGrant());
			objectName = null;
			objectId = null;
			moduleId = null;
		}

		if (objectName == null) throw new Exception("No contextual business object.");

		this.params = params;

		ctx = new ObjectContextWeb();
		ctx.update = true;

		// Objects and fields are loaded only once per instance and reloaded only when the
		// constraint object is missing or no longer loaded; the metrics, required flags and mono
		// rendering below are applied only at that time.
		if (constraint == null || !constraint.isLoaded()) {
			// initialize objects
			constraint = getGrant().getObject("mtx_ConstraintObject", "ConstraintObject");
			constGroup = getGrant().getObject("mtx_ConstraintGroup", "ConstraintGroup");
			constImpact = getGrant().getObject("mtx_ConstraintImpact", "ConstraintImpact");

			// initialize fields
			constName = constraint.getField("cst_name");
			constName.setMetrics("w=30 h=2");
			constOrder = constraint.getField("cst_order");
			// Order is not required at validation, but doSave still creates or keeps a constraint
			// or impact only when an order value was submitted.
			constOrder.setRequired(false);
			// Dotted path field holding the name of the boolean field, shown for field-type
			// constraints.
			constBoolField = constraint.getField("cst_field_id.fld_name");
			constMeth = constraint.getField("cst_method");
			constExpr = constraint.getField("cst_expr");
			constExpr.setMetrics("w=30 h=3");
			constExpr.setRendering(ObjectField.RENDERING_MONO);

			// initialize fields impact
			impactFieldId = constImpact.getField("csi_objfield_id");
			impactFieldName = constImpact.getField("fld_name");
			impactFieldOrder = constImpact.getField("obf_order");
			impactObjProp = constImpact.getField("csi_object_prop");
			impactFldProp = constImpact.getField("csi_field_prop");
			impactTarget = constImpact.getField("csi_target");
			impactOrder = constImpact.getField("csi_order");
			impactOrder.setRequired(false);
			impactExpr = constImpact.getField("csi_expr");
			impactExpr.setMetrics("w=30 h=3");
			impactExpr.setRendering(ObjectField.RENDERING_MONO);
		}

		// The group list is reloaded on every call, filtered by a pattern on grp_type;
		// getGroupOptions reads column 0 as the id and groupIndex as the name.
		ObjectDB grp = getGrant().getTmpObject("Group");
		grp.resetFilters();
		grp.setFieldFilter("grp_type", "%G%");
		allGroups = grp.search();
		groupIndex = grp.getFieldIndex("grp_name");

		// refresh the view
		action = params.getParameter("action");
		// Each toggle action flips a flag that stays on the instance for later requests; the
		// toggle icons also submit the form, so the same request runs doSave too.
		if ("togfield".equals(action)) extendFields = !extendFields;
		if ("togprop".equals(action)) extendProps = !extendProps;
		if ("togconst".equals(action)) extendConstraint = !extendConstraint;
		if ("togcols".equals(action)) targetToProps = !targetToProps;

		// initialize impacts map
		impacts = new LinkedHashMap<>();
		// The map is pre-filled only in extended field mode with targets first, so every field,
		// action, link and view gets a row even when no impact exists for it yet; otherwise
		// prepareImpact adds only the keys it finds.
		if (extendFields && targetToProps) {
			// init targets objects map
			impacts.put("Object", new LinkedHashMap<>());

			// init targets fields map
			for (String[] val : getGrant().query("select l.row_id, f.fld_name, l.obf_order from m_objfield l, m_field f where obf_object_id = " + objectId + " and l.obf_field_id = f.row_id order by obf_order asc")) {
				// Field key format is "Field:<objfield row id>:<field name>:<order>", for example
				// "Field:42:usr_name:3"; addImpactFirst and addImpactSecond split it on ':' and
				// read parts 1, 2 and 3.
				String target = "Field:" + val[0] + ":" + val[1] + ":" + val[2];
				impacts.put(target, new LinkedHashMap<>());
			}

			ObjectDB obj = getGrant().getTmpObject(objectName);

			// init target actions map
			List<Action> actions = obj.getActions();
			for (int i = 0; actions != null && i < actions.size(); i++) {
				// Built-in actions (export, copy, delete...) have no id, so no target key either.
				if (Tool.isEmpty(actions.get(i).getId())) continue;
				String target = "Action:" + actions.get(i).getId();
				impacts.put(target, new LinkedHashMap<>());
			}

			// init targets links map
			List<Link> links = obj.getLinks();
			for (int i = 0; links != null && i < links.size(); i++) {
				String target = "Link:" + links.get(i).getId();
				impacts.put(target, new LinkedHashMap<>());
			}

			// init targets views map
			List<View> views = obj.getViews();
			for (int i = 0; views != null && i < views.size(); i++) {
				String id = views.get(i).getId();
				// Views without an id get no row.
				if (id != null) {
					String target = "View:" + id;
					impacts.put(target, new LinkedHashMap<>());
				}
			}
		}

		// Filled by getMatrix with column index to constraint id, for example 0 to "17";
		// addImpactSecond walks it by index to name the cell inputs.
		mapConstIds = new HashMap<>();
	}

	/**
	 * Build the custom constraint matrix
	 * @param msg Messages to display
	 * @return HTML constraint matrix
	 */
	private String getMatrix(List<String> msg) {
		// Filters and orders are cleared because the same objects were just used by doSave and may
		// still carry its filters and selections.
		constGroup.resetFilters();
		constGroup.resetOrders(true);
		constImpact.resetFilters();
		constImpact.resetOrders(true);

		StringBuilder constraints = new StringBuilder();
		StringBuilder groups = new StringBuilder();
		// Existing columns get options with nothing selected; only the new-constraint column
		// reselects the submitted selgrp value.
		String groupOptions = getGroupOptions(null);

		// 1st loop on matrix data
		constraint.resetFilters();
		constraint.resetOrders(true);
		// Only constraints of the current object, matched by object name.
		constraint.setFieldFilter("cst_object_id.obo_name", objectName);
		List<String[]> v = constraint.search();
		ctx.apply(constraint, null);
		int n = v.size();
		// With no constraints at all the empty new-constraint column is forced on; the flag stays
		// set on the instance for later calls.
		if (n == 0) extendConstraint = true;
		// First pass: for each constraint column i this writes the header cell and the group cell,
		// and records impacts under the same index i, which later row writing uses to line cells
		// up under their columns.
		for (int i = 0; i < n; i++) {
			constraint.setValues(v.get(i));

			String constId = constraint.getRowId();
			mapConstIds.put(i, constId);

			// The first character of cst_type selects which definition input addConstraint
			// renders; an empty type would throw here.
			char type = constraint.getFieldValue("cst_type").charAt(0);
			addConstraint(constraints, constId, type, constName.getValue(), constOrder.getValue(), constExpr.getValue(), constBoolField.getValue(), constMeth.getValue());

			addGroups(groups, groupOptions, constId);

			prepareImpact(i, constId);
		}

		// Add empty constraint with extended mode
		if (extendConstraint) {
			// The new column is always an expression constraint with unsuffixed input names, and
			// its values are echoed from the request so a failed save keeps what was typed.
			addConstraint(constraints, null, Constraint.TYPE_EXPR, params.getParameter(constName.getInput(), ""), params.getParameter(constOrder.getInput(), ""), params.getParameter(constExpr.getInput(), ""), "", "");
			addGroups(groups, getGroupOptions(params.getParameter("selgrp")), null);
		}

		// Close goes back to the ObjectInternal form of the object; checkHasChanged wraps the
		// navigation so unsaved changes are checked first.
		String url = HTMLTool.getFormURL("ObjectInternal", null, objectId, "view=ConstraintObject;cst_object_id&nav=add");
		String btnClose = "&nbsp;<input type=\"button\" name=\"btnclose\" class=\"button\" value=\"" + Tool.toHTML(getGrant().T("CLOSE")) + "\" onclick=\"checkHasChanged(function() { document.location.replace('" + Tool.toJS(url) + "'); })\">";

		String btnSave = "&nbsp;<input type=\"submit\" name=\"btnsave\" id=\"btnsave\" class=\"buttonaction\" value=\"" + Tool.toHTML(getGrant().T("SAVE")) + "\">";
		// Each toggle icon writes its action into the hidden input and clicks Save, so switching
		// the view also posts and saves current inputs.
		String togFields = "&nbsp;<img class=\"button icon\" src=\"" + HTMLTool.getIconURL(getGrant(), (extendFields ? "less" : "more")) + "\" title=\"" +  Tool.toHTML(getGrant().T((extendFields ? "LESS" : "MORE"))) + "\" onclick=\"$('#action').val('togfield'); $('#btnsave').click();\">";
		String togProps = "&nbsp;<img class=\"button icon\" src=\"" + HTMLTool.getIconURL(getGrant(), (extendProps ? "less" : "more")) + "\" title=\"" +  Tool.toHTML(getGrant().T((extendProps ? "LESS" : "MORE"))) + "\" onclick=\"$('#action').val('togprop'); $('#btnsave').click();\">";
		String togConst = "&nbsp;<img class=\"button icon\" src=\"" + HTMLTool.getIconURL(getGrant(), (extendConstraint ? "list_less" : "list_more")) + "\" title=\"" +  Tool.toHTML(getGrant().T((extendConstraint ? "LESS" : "MORE")) + " " + getGrant().T("OPTIONS").toLowerCase()) + "\" onclick=\"$('#action').val('togconst'); $('#btnsave').click();\">";
		String togCols = "&nbsp;<img class=\"button icon\" src=\"" + HTMLTool.getIconURL(getGrant(), (targetToProps ? "next" : "back")) + "\" title=\"" +  Tool.toHTML(getGrant().T("TREE_REVERSE")) + "\" onclick=\"$('#action').val('togcols'); $('#btnsave').click();\">";

		// build header
		StringBuilder head = new StringBuilder();
		head.append("<table class=\"csthd\">");
		head.append("<tr><td class=\"csthd\">").append(btnSave).append(btnClose).append("</td>")
			.append("<td class=\"csthd\">").append(Tool.toHTML(constraint.getDisplay())).append("<br/>").append(objectName).append("</td>")
			.append(constraints)
			.append("</tr>");		
		head.append("<tr>");	
		// The header labels follow the layout: target then property, or property then target; the
		// field and property toggles are offered only in the target-first layout.
		if (targetToProps)
			head.append("<td class=\"csth\"><div class=\"cstw\">").append(Tool.toHTML(constImpact.getDisplay())).append(togFields).append(togCols).append("</div></td>")
				.append("<td class=\"csth\"><div class=\"cstw\">").append(Tool.toHTML(impactFldProp.getDisplay())).append(togProps).append(togConst).append("</div></td>");
		else
			head.append("<td class=\"csth\"><div class=\"cstw\">").append(Tool.toHTML(impactFldProp.getDisplay())).append(togCols).append("</div></td>")
				.append("<td class=\"csth\"><div class=\"cstw\">").append(Tool.toHTML(constImpact.getDisplay())).append(togConst).append("</div></td>");
		head.append("</tr>");	
		head.append("</table>");

		// 2nd loop on matrix data
		StringBuilder lines = new StringBuilder();
		lines.append("<table class=\"cstls\">");
		
		// Second pass writes the rows. In target-first layout keys are grouped by prefix in the
		// fixed order Object, Field, Action, Link, View, keeping insertion order within a prefix.
		// The line counter runs across all rows, so every row's inputs get a unique line number.
		if (!impacts.isEmpty()) {
			int line = 0;
			if (targetToProps) {
				String[] order = { "Object", "Field", "Action", "Link", "View" };
				for (int i = 0; i < order.length; i++) {
					for (String target : impacts.keySet()) {
						if (target.startsWith(order[i])) line = addImpactFirst(lines, impacts.get(target), target, line);
					}
				}
			} else {
				// Property-first layout writes rows in the order properties were first met by
				// prepareImpact.
				for (String prop : impacts.keySet()) line = addImpactFirst(lines, impacts.get(prop), prop, line);
			}
		}
		lines.append("<tr><td class=\"csthd\">&nbsp;</td>")
			 .append("<td class=\"csthg\">").append(Tool.toHTML(constGroup.getDisplay())).append("</td>")
			 .append(groups)
			 .append("</tr>");
		lines.append("</table>");

		String formName = "cstmatrix";
		StringBuilder html = new StringBuilder();
		// The form posts back to the current location with nav=add; the hidden action defaults to
		// "save", so a plain Save always triggers doSave.
		html.append(HTMLTool.openForm(formName, HTTPTool.append(params.getLocation(), "nav=add"), "POST", true, "onsubmit=\"Lanvono.UI.showLoading();\""));
		html.append("<input type=\"hidden\" name=\"action\" id=\"action\" value=\"save\">");
		// Messages returned by doSave are added to the context and rendered at the head of the
		// form.
		if (!Tool.isEmpty(msg)) {
			// Add messages to the context message list
			for (int i = 0; i < msg.size(); i++) ctx.addMessage(constraint, msg.get(i), getGrant());
			html.append(ObjectFormTemplate.displayMessages(constraint, ctx, false, "HEAD"));
		}
		html.append("<div class=\"cstmx\">")
			.append("<div class=\"csthd\">").append(head).append("</div>")
			.append("<div class=\"cstls\">").append(lines).append("</div>")
		.append("</div>");

		return html.append(HTMLTool.closeForm(formName)).toString();
	}

	/**
	 * Add a constraint definition in the header
	 * @param html Result HTML content of the external
	 * @param constId Current line identifier
	 * @param type Constraint type
	 * @param name Constraint name
	 * @param order Order of the constraint
	 * @param expr Constraint type expr
	 * @param field Constraint type field
	 * @param meth Constraint type method
	 */
	private void addConstraint(StringBuilder html, String constId, char type, String name, String order, String expr, String field, String meth) {
		// Existing constraints get inputs named with ".<constId>", for example name input + ".17";
		// the new column uses bare names. doSave reads both forms.
		String extInput = (constId == null) ? "" : "." + constId;

		String btnReset = "";
		// The reset icon, shown only in extended mode, empties name, order and the type-specific
		// input; on the next save an existing constraint with an empty name or order is deleted.
		if (extendConstraint) {
			String js = reset(constName, extInput) + reset(constOrder, extInput);
			if (type == Constraint.TYPE_EXPR) js += reset(constExpr, extInput);
			else if (type == Constraint.TYPE_FIELD) js += reset(constBoolField, extInput);
			else if (type == Constraint.TYPE_METHOD) js += reset(constMeth, extInput);
			btnReset = "&nbsp;<img class=\"button icon\" src=\"" + HTMLTool.getIconURL(getGrant(), "delete2") + "\" onclick=\"" + js + "\" title=\"" + getGrant().T("RESET") + "\">";
		}

		html.append("<td class=\"csthc\" rowspan=\"2\"><div>")
			.append(ObjectFormTemplate.displayField(constraint, constName, constName.getInput() + extInput, name, ctx, page, true)).append("<br/>")
			.append("&nbsp;").append(Tool.toHTML(constOrder.getDisplay())).append("&nbsp;")
			.append(ObjectFormTemplate.displayField(constraint, constOrder, constOrder.getInput() + extInput, order, ctx, page, true)).append(btnReset).append("<br/>");

		// Exactly one definition input is shown, chosen by type; other type values show none.
		if (type == Constraint.TYPE_EXPR) html.append(ObjectFormTemplate.displayField(constraint, constExpr, constExpr.getInput() + extInput, expr, ctx, page, true));
		else if (type == Constraint.TYPE_FIELD) html.append(ObjectFormTemplate.displayField(constraint, constBoolField, constBoolField.getInput() + extInput, field, ctx, page, true));
		else if (type == Constraint.TYPE_METHOD) html.append(ObjectFormTemplate.displayField(constraint, constMeth, constMeth.getInput() + extInput, meth, ctx, page, true));

		html.append("</div></td>");
	}

	/**
	 * Add a list of group to the header
	 * @param html Result HTML content of the external
	 * @param groupOptions List of group options
	 * @param constId Constraint identifier, null for the new constraint
	 */
	private void addGroups(StringBuilder html, String groupOptions, String constId) {
		// The new column passes a null id, so it shows only the selector and no existing group
		// links.
		List<String[]> w = null;
		if (constId != null) {
			constGroup.setFieldFilter("csg_const_id", constId);
			w = constGroup.search();
		}
		html.append("<td class=\"cstlg\">");
		if (extendConstraint) {
			String ext = (constId == null) ? "" : "." + constId;
			// The selector is named selgrp or selgrp.<constId>, and the icons set action
			// "addgrp.<constId>" or "delgrp.<constId>". For the new column the action is bare
			// "addgrp", which doSave does not parse; its group is attached through selgrp when the
			// new constraint is saved.
			html.append("<select name=\"selgrp" + ext + "\">")
				.append(groupOptions)
				.append("</select>&nbsp;")
				.append("<img class=\"button icon\" src=\"" + HTMLTool.getIconURL(getGrant(), "btn_plus") + "\" onclick=\"$('#action').val('addgrp" + ext + "'); $('#btnsave').click();\" title=\"" + Tool.toHTML(getGrant().T("ADD")) + "\">");
			// The remove icon appears only when the constraint already has groups.
			if (!Tool.isEmpty(w)) html.append("<img class=\"button icon\" src=\"" + HTMLTool.getIconURL(getGrant(), "btn_minus") + "\" onclick=\"$('#action').val('delgrp" + ext + "'); $('#btnsave').click();\" title=\"" + Tool.toHTML(getGrant().T("REMOVE")) + "\">");
			html.append("<br/>");
		}
		for (int j = 0; w != null && j < w.size(); j++) {
			constGroup.setValues(w.get(j));
			String group = constGroup.getFieldValue("grp_name");
			// The hidden csg input lists each link id, and the checkbox "csg.<id>" is posted only
			// when ticked; doSave sets csg_activ from whether that parameter is present.
			html.append("<input type=\"hidden\" name=\"csg\" value=\"" + constGroup.getRowId() + "\">")
				.append("<input type=\"checkbox\" name=\"csg." + constGroup.getRowId() + "\" value=\"1\" " + (constGroup.getField("csg_activ").getBoolean() ? " checked>" : ">"))
				.append("&nbsp;").append(Tool.toHTML(group));
		}
		html.append("</td>");
	}

	/**
	 * Prepare the impact for one constraint
	 * @param idx Constraint column index
	 * @param constId Current line identifier
	 */
	private void prepareImpact(int idx, String constId) {
		// Each impact of the constraint is turned into a target key and a property, then stored in
		// the nested map under the column index.
		constImpact.setFieldFilter("csi_const_id", constId);
		List<String[]> v = constImpact.search();
		for (int i = 0; i < v.size(); i++) {
			constImpact.setValues(v.get(i));

			// Get impact on field
			String fieldId = impactFieldId.getValue();
			// Property-first rows show only fields, so impacts with no field are left out of that
			// layout.
			if (!targetToProps && fieldId.length() == 0) continue;

			String fieldName = impactFieldName.getValue();
			String fieldOrder = impactFieldOrder.getValue();

			// Get target
			String impTarget = impactTarget.getValue();
			// Field impacts get the Field key, for example "Field:42:usr_name:3"; otherwise a
			// non-empty csi_target is used as the key, and an impact with neither is "Object".
			String target = (fieldId.length() > 0) ? "Field:" + fieldId + ":" + fieldName + ":" + fieldOrder : ((impTarget.length() > 0) ? impTarget : "Object");

			// Get properties
			String prop = (fieldId.length() > 0) ? impactFldProp.getValue() : ((impTarget.length() > 0) ? "Visible" : impactObjProp.getValue());

			// The layout decides which value groups the rows and which names the sub-rows.
			String first = targetToProps ? target : prop;
			String second = targetToProps ? prop : target;

			// Get-or-create on each level builds impacts[first][second][idx][impactRowId] =
			// {order, expression}, so several impacts in one cell are kept apart by row id.
			LinkedHashMap<String, LinkedHashMap<Integer, LinkedHashMap<String, String[]>>> p = impacts.get(first);
			if (p == null) {
				p = new LinkedHashMap<>();
				impacts.put(first, p);
			}

			LinkedHashMap<Integer, LinkedHashMap<String, String[]>> index = p.get(second);
			if (index == null) {
				index = new LinkedHashMap<>();
				p.put(second, index);
			}
			LinkedHashMap<String, String[]> cellImpacts = index.get(idx);
			if (cellImpacts == null) {
				cellImpacts = new LinkedHashMap<>();
				index.put(idx, cellImpacts);
			}

			cellImpacts.put(constImpact.getRowId(), new String[] { impactOrder.getValue(), impactExpr.getValue() });
		}
	}

	/**
	 * Add the first column of the matrix
	 * @param html Result HTML content of the external
	 * @param p Impacts of the row
	 * @param target Impact target
	 * @param line Current line number
	 * @return Next line number
	 */
	private int addImpactFirst(StringBuilder html, LinkedHashMap<String, LinkedHashMap<Integer, LinkedHashMap<String, String[]>>> p, String target, int line) {
		boolean empty = Tool.isEmpty(p);
		if (target == null) {
			if (targetToProps && empty && !extendProps) return line;
			if (!targetToProps && empty && !extendFields) return line;
		}

		// One row group: a first cell spanning the sub-rows, then one sub-row per key of p through
		// addImpactSecond, each using the next line number.
		html.append("<tr>");
		if (targetToProps) {
			ObjectField fprop = null;
			if (target != null) {
				String cls, content;
				// The Field branch puts the field id in a hidden input for the current line, the
				// Object branch uses the object property input, and other targets show the main
				// object named by the key prefix plus a hidden target input.
				if (target.startsWith("Field")) {
					fprop = impactFldProp;
					cls = "cstl cstf";
					String[] t = target.split("[:]");
					content = t[3] + ") " + Tool.toHTML(t[2]) + "<input type=\"hidden\" name=\"" + impactFieldId.getInput() + "." + line + "\" value=\"" + t[1] + "\">";
				} else if ("Object".equals(target)) {
					fprop = impactObjProp;
					cls = "cstl csto";
					content = objectName;
				} else {
					cls = "cstl cstt";

					// Get object from target
					String[] t = target.split("[:]");
					ObjectDB o = getGrant().getMainObject(t[0]);
					content = Tool.toHTML(o.getDisplay()) + "<br/>" + Tool.toHTML(Constraint.getTargetName(target)) + "<input type=\"hidden\" name=\"" + impactTarget.getInput() + "." + line + "\" value=\"" + target + "\">";
				}
				// Row span is 1 when empty, otherwise p.size() + 1; for example two properties
				// give a span of 3.
				html.append("<td class=\"" + cls + "\" rowspan=\"" + (empty ? 1 : (p.size() + 1)) + "\"><div class=\"cstw\">").append(content).append("</div></td>");
				if (!empty) {
					for (String prop : p.keySet()) {
						addImpactSecond(html, fprop, prop, line, cls, p.get(prop));
						if (!p.isEmpty() || extendProps) html.append("</tr><tr>");
						// Hidden target or field inputs sit on the group's first line and property
						// inputs on each sub-row's line; doSave scans back from an impact's line
						// to find them, so this numbering must match.
						line++;
					}
				}
				// An extra blank sub-row allows a new property, added for every target in extended
				// property mode, or for targets with no impacts in extended field mode.
				if ((extendFields && empty) || extendProps) {
					addImpactSecond(html, fprop, "", line, cls, null);
					line++;
				}
			}
		} else {
			// Property-first layout: the first cell is an editable field-property input at this
			// line, and the sub-rows are the fields parsed from the Field keys.
			String cls = "cstl cstf";
			html.append("<td class=\"" + cls + "\" rowspan=\"" + (empty ? 1 : (p.size() + 1)) + "\"><div class=\"cstw\">")
				.append(ObjectFormTemplate.displayField(constImpact, impactFldProp, impactFldProp.getInput() + "." + line, target, ctx, page, true)).append("</div></td>");

			if (!empty) {
				for (String field : p.keySet()) {
					addImpactSecond(html, null, field, line, cls, p.get(field));
					if (!p.isEmpty()) html.append("</tr><tr>");
					line++;
				}
			}
		}
		html.append("</tr>");

		return line;
	}

	private void addImpactSecond(StringBuilder html, ObjectField fprop, String val, int line, String cls, LinkedHashMap<Integer, LinkedHashMap<String, String[]>> index) {
		if (targetToProps) {
			// Targets with no property input (actions, links, views) show a fixed "SHOW" label,
			// matching the fixed "Visible" property prepareImpact gives them.
			String dp = (fprop != null) ? ObjectFormTemplate.displayField(constImpact, fprop, fprop.getInput() + "." + line, val, ctx, page, true) : Tool.toHTML(getGrant().T("SHOW"));
			html.append("<td class=\"" + cls + "\"><div class=\"cstw\">").append(dp).append("</div></td>");
		} else {
			String[] field = val.split("[:]");
			String fieldId = field[1];
			html.append("<td class=\"" + cls + "\"><div class=\"cstw\">")
				.append(field[3] + ") " + Tool.toHTML(field[2]))
				.append("<input type=\"hidden\" name=\"" + impactFieldId.getInput() + "." + line + "\" value=\"" + fieldId + "\">")
			.append("</div></td>");
		}
		
		// One cell per constraint column, in the same index order as mapConstIds. Existing impacts
		// get inputs suffixed ".<impactId>.<line>.<constId>", for example ".55.3.17", and an empty
		// cell uses the default row id as impact id, with values echoed from the request.
		for (int i = 0; i < mapConstIds.size(); i++) {
			LinkedHashMap<String, String[]> cellImpacts = (index != null) ? index.get(i) : null;
			String constId = mapConstIds.get(i);
			html.append(Tool.isEmpty(cellImpacts) ? "<td class=\"csti csti1\">" : "<td class=\"csti csti2\">");
			if (cellImpacts != null && !cellImpacts.isEmpty()) {
				for (String impactId : cellImpacts.keySet()) {
					String[] v = cellImpacts.get(impactId);
					String extInput = "." + impactId + "." + line + "." + constId;
					addImpact(html, extInput, v[0], v[1]);
				}
			} else {
				String extInput = "." + ObjectField.DEFAULT_ROW_ID + "." + line + "." + constId;
				addImpact(html, extInput, params.getParameter(impactOrder.getInput() + extInput, ""), params.getParameter(impactExpr.getInput() + extInput, ""));
			}
			html.append("</td>");
		}

		// The extra column uses the default row id for both impact and constraint, which doSave
		// maps to the constraint it just created.
		if (extendConstraint) {
			// extend extra column for adding a new constraint
			String extInput = "." + ObjectField.DEFAULT_ROW_ID + "." + line + "." + ObjectField.DEFAULT_ROW_ID;
			html.append("<td class=\"csti csti1\">");
			addImpact(html, extInput, params.getParameter(impactOrder.getInput() + extInput, ""), params.getParameter(impactExpr.getInput() + extInput, ""));
			html.append("</td>");
		}
	}

	/**
	 * Writes one impact as an order input, an optional reset icon and an expression input, all
	 * sharing the given suffix.
	 */
	private void addImpact(StringBuilder html, String extInput, String order, String expr) {
		String btnReset = "";
		if (extendConstraint) {
			String js = reset(impactOrder, extInput) + reset(impactExpr, extInput);
			btnReset = "&nbsp;<img class=\"button icon\" src=\"" + HTMLTool.getIconURL(getGrant(), "delete2") + "\" onclick=\"" + js + "\" title=\"" + getGrant().T("RESET") + "\">";
		}
		html.append("<div>&nbsp;").append(Tool.toHTML(constImpact.getDisplay()) + " " + impactOrder.getDisplay()).append("&nbsp;")
			.append(ObjectFormTemplate.displayField(constImpact, impactOrder, impactOrder.getInput() + extInput, order, ctx, page, true)).append(btnReset).append("<br/>")
			.append(ObjectFormTemplate.displayField(constImpact, impactExpr, impactExpr.getInput() + extInput, expr, ctx, page, true))
		.append("</div>");
	}

	/** Script emptying an input: its id keeps the dots of the input's name (escaped in the selector), but a code field's ids (its textarea and editor) have them as '_' */
	private String reset(ObjectField f, String extInput) {
		String id = HTMLTool.getFormInputId(ctx.formName, f.getInput() + extInput);
		// The Java literal gives two backslashes in the script string, which becomes one backslash
		// before each dot in the jQuery selector.
		if (f.getType() != ObjectField.TYPE_LONG_STRING) return "$('#" + id.replace(".", "\\\\.") + "').val('');";
		id = id.replace('.', '_');
		// Long string fields also clear their editor object window.<id>_edit when it exists and
		// has setValue.
		return "$('#" + id + "').val(''); if (window." + id + "_edit && " + id + "_edit.setValue) " + id + "_edit.setValue('');";
	}

	private String getGroupOptions(String selectId) {
		StringBuilder grpOptions = new StringBuilder();
		// The leading empty option means that when no group is chosen, no group is added.
		grpOptions.append("<option value=\"\"></option>");
		for (int j = 0; j < allGroups.size(); j++) {
			String group = allGroups.get(j)[groupIndex];
			String id = allGroups.get(j)[0];
			grpOptions.append("<option value=\"" + id + "\"" + (id.equals(selectId) ? " selected" : "") + ">").append(Tool.toHTML(group)).append("</option>");
		}
		return grpOptions.toString();
	}

	/**
	 * Save the submitted constraints, groups and impacts
	 * @return Error messages, or null when no action was submitted
	 */
	private List<String> doSave() {
		// No action means a plain display: nothing is saved and getMatrix shows no messages.
		if (action == null) return null;

		List<String> msg = new ArrayList<>();
		String n, o, m, e, r;

		// Get data of constraint
		String newConstId = null;

		// The new-constraint inputs are the unsuffixed ones written for the extra column.
		n = params.getParameter(constName.getInput());
		o = params.getParameter(constOrder.getInput());
		e = params.getParameter(constExpr.getInput());

		// Save constraint data
		boolean completed = !Tool.isEmpty(n) && !Tool.isEmpty(o) && !Tool.isEmpty(e); 
		if (completed) {
			// Resetting to the default row id makes save create a record instead of updating one.
			constraint.resetValues(true, ObjectField.DEFAULT_ROW_ID);
			constraint.setFieldValue("row_module_id", moduleId);
			constraint.setFieldValue("cst_type", Character.toString(Constraint.TYPE_EXPR));
			constraint.setFieldValue("cst_object_id", objectId);
			constName.setValue(n);
			constOrder.setValue(o);
			constExpr.setValue(e);

			// Validation errors and an error result from save both go into the message list
			// instead of stopping the other steps.
			List<String> err = Message.getErrors(constraint.validate());
			if (Tool.isEmpty(err)) {
				r = constraint.save();
				if (!Tool.isEmpty(r) && Message.isError(r)) msg.add(r);
				else {
					// The new id is used below to attach the selected group and to save impacts
					// typed in the new column.
					newConstId = constraint.getRowId();

					// Clear the new constraint inputs once saved
					params.remove(constName.getInput());
					params.remove(constOrder.getInput());
					params.remove(constExpr.getInput());
				}
			} else {
				msg.addAll(err);
			}
		}

		// Save constraint groups
		constGroup.resetFilters();
		// Every listed link is reselected and its active flag set from its checkbox, so unticking
		// a box deactivates the group.
		String[] csg = params.getParameters("csg");
		for (int i = 0; csg != null && i < csg.length; i++) {
			String id = csg[i];
			if (constGroup.select(id)) {
				boolean activ = params.getParameter("csg." + id) != null;
				constGroup.setFieldValue("csg_activ", activ);
				List<String> err = Message.getErrors(constGroup.validate());
				if (Tool.isEmpty(err)) {
					r = constGroup.save();
					if (!Tool.isEmpty(r) && Message.isError(r)) msg.add(r);
				} else {
					msg.addAll(err);
				}
			}
		}

		// Add/Remove constraints groups
		boolean addgrp = action.startsWith("addgrp.");
		boolean delgrp = action.startsWith("delgrp.");
		if (addgrp || delgrp) {
			String constId = action.split("[.]")[1];
			String groupId = params.getParameter("selgrp." + constId);
			if (!Tool.isEmpty(constId) && !Tool.isEmpty(groupId)) {
				ObjectField csg_const_id = constGroup.getField("csg_const_id");
				ObjectField csg_group_id = constGroup.getField("csg_group_id");
				csg_const_id.setValue(constId);
				csg_group_id.setValue(groupId);
				// The lookup by constraint and group pair decides whether adding is skipped
				// (already linked) or deleting has a record.
				boolean exists = constGroup.select(new ObjectField[] { csg_const_id, csg_group_id }, false);
				if (addgrp && !exists) {
					constGroup.setRowId(ObjectField.DEFAULT_ROW_ID);
					constGroup.setFieldValue("csg_activ", true);
					constGroup.setFieldValue("row_module_id", moduleId);
					List<String> err = Message.getErrors(constGroup.validate());
					if (Tool.isEmpty(err)) {
						r = constGroup.save();
						if (!Tool.isEmpty(r) && Message.isError(r)) msg.add(r);
					} else {
						msg.addAll(err);
					}
				} else if (delgrp && exists) {
					constGroup.delete();
				}
			}
		}

		// Add group with new constraint
		String groupId = params.getParameter("selgrp");
		if (newConstId != null && !Tool.isEmpty(groupId)) {
			constGroup.setRowId(ObjectField.DEFAULT_ROW_ID);
			constGroup.setFieldValue("csg_const_id", newConstId);
			constGroup.setFieldValue("csg_group_id", groupId);
			constGroup.setFieldValue("csg_activ", true);
			constGroup.setFieldValue("row_module_id", moduleId);
			List<String> err = Message.getErrors(constGroup.validate());
			if (Tool.isEmpty(err)) {
				r = constGroup.save();
				if (!Tool.isEmpty(r) && Message.isError(r)) msg.add(r);
				else params.remove("selgrp");
			} else {
				msg.addAll(err);
			}
		}

		// Save constraints impact
		constImpact.resetFilters();
		String[] orders = params.getPrefixParameterNames(impactOrder.getInput() + ".");
		for (int i = 0; orders != null && i < orders.length; i++) {
			String[] parts = orders[i].split("[.]");

			// Search for main properties
			String impactId = parts[1];
			// A non-numeric line part throws here, and display catches it and returns its message.
			int line = Integer.parseInt(parts[2]);
			String constId = parts[3];

			String extInput = "." + impactId + "." + line + "." + constId;
			o = params.getParameter(impactOrder.getInput() + extInput);
			e = params.getParameter(impactExpr.getInput() + extInput);

			// Cells of the new column are saved only when a new constraint was created in this
			// request.
			if (constId.equals(ObjectField.DEFAULT_ROW_ID)) constId = newConstId;
			if (constId != null) {
				// Order and expression are both required, and clearing either on an existing
				// impact deletes that impact.
				completed = !Tool.isEmpty(o) && !Tool.isEmpty(e);
				boolean exists = !impactId.equals(ObjectField.DEFAULT_ROW_ID) && constImpact.select(impactId);
				if (!completed && exists) {
					constImpact.delete();
				} else if (completed) {
					// Set order and expression
					constImpact.setRowId(impactId);
					constImpact.setFieldValue("csi_const_id", constId);
					constImpact.setFieldValue("row_module_id", moduleId);

					// Search for target properties
					String objProp = null;
					String fldProp = null;
					String fieldId = null;
					String target = null;
					boolean found = false;
					for (int j = line; j >= 0 && !found; j--) {
						if (Tool.isEmpty(objProp)) objProp = params.getParameter(impactObjProp.getInput() + "." + j);
						if (Tool.isEmpty(fldProp)) fldProp = params.getParameter(impactFldProp.getInput() + "." + j);
						if (Tool.isEmpty(fieldId)) fieldId = params.getParameter(impactFieldId.getInput() + "." + j);
						if (Tool.isEmpty(target)) target = params.getParameter(impactTarget.getInput() + "." + j);

						found = !Tool.isEmpty(objProp) || (!Tool.isEmpty(fldProp) && !Tool.isEmpty(fieldId)) || !Tool.isEmpty(target); 
					}
					// When nothing is found the impact is not saved and no message is added.
					if (found) {
						impactOrder.setValue(o);
						impactExpr.setValue(e);
						impactObjProp.setValue(objProp);
						impactFldProp.setValue(fldProp);
						impactFieldId.setValue(fieldId);
						impactTarget.setValue(target);

						List<String> err = Message.getErrors(constImpact.validate());
						if (Tool.isEmpty(err)) {
							r = constImpact.save();
							if (!Tool.isEmpty(r) && Message.isError(r)) msg.add(r);
							else {
								params.remove(impactOrder.getInput() + extInput);
								params.remove(impactExpr.getInput() + extInput);
							}
						} else {
							msg.addAll(err);
						}
					}
				}
			}
		}

		// Save constraints
		constraint.resetFilters();
		// Existing constraints are found by their suffixed order inputs, whose names split into
		// input and constraint id.
		orders = params.getPrefixParameterNames(constOrder.getInput() + ".");
		for (int i = 0; orders != null && i < orders.length; i++) {
			String constId = orders[i].split("[.]")[1];
			n = params.getParameter(constName.getInput() + "." + constId);
			o = params.getParameter(constOrder.getInput() + "." + constId);
			m = params.getParameter(constMeth.getInput() + "." + constId);
			e = params.getParameter(constExpr.getInput() + "." + constId);

			// Name and order are required; an existing constraint with an empty name or order is
			// deleted, otherwise method and expression are taken as submitted.
			completed = !Tool.isEmpty(n) && !Tool.isEmpty(o);
			boolean exists = constraint.select(constId);
			if (!completed && exists) {
				constraint.delete();
			} else if (completed && exists) {
				constName.setValue(n);
				constOrder.setValue(o);
				constMeth.setValue(m);
				constExpr.setValue(e);
				List<String> err = Message.getErrors(constraint.validate());
				if (Tool.isEmpty(err)) {
					r = constraint.save();
					if (!Tool.isEmpty(r) && Message.isError(r)) msg.add(r);
				} else {
					msg.addAll(err);
				}
			}
		}

		// The list may be empty, in which case getMatrix shows no messages.
		return msg;
	}
}
