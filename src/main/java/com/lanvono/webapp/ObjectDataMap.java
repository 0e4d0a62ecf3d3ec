/*
 * Builds the HTML page shown in a child frame for picking one row of an object and copying its
 * field values into a form of a parent object. display() resolves the parent object and a datamap
 * group from the request, and sets a filter on every field, either from the parent form's inputs
 * or from the search bar. It then runs a paged search and renders one row per result, whose
 * onclick calls updateParent in the parent window and then closeSelect. The last complete search
 * per object instance is kept in m_searchField between calls, and init must run before display
 * because display reads the session and translations from m_html.
 */
package com.lanvono.webapp;

import com.lanvono.util.AppLog;
import com.lanvono.util.Datamap;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.webapp.tools.ServletParameters;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Datamap select page
 */

public class ObjectDataMap implements Serializable {
	private static final long serialVersionUID = 1L;
	// Search fields list
	private HashMap<String, String> m_searchField = new HashMap<String, String>();

	/**
	 * Set by init; display dereferences it immediately, so calling display first throws a
	 * NullPointerException.
	 */
	protected HTMLPage m_html = null;

	public void init(HTMLPage p) {
		m_html = p;
	}

	/** JS Method close page */
	private static String CLOSE_JS = "window.parent.closeSelect();";

	/**
	 * Encodes a value as the content of a single-quoted JavaScript string
	 * placed in an HTML attribute or script block
	 */
	private static String toJSString(String s) {
		// String.valueOf turns a null argument into the text "null" instead of throwing.
		String js = Tool.toJS(String.valueOf(s));
		// Double quotes become &quot; because the result is placed inside double-quoted onclick
		// attributes. Turning '<' into \x3C keeps a "</script>" in the value from ending an
		// enclosing script block.
		js = Tool.replaceText(js, "\"", "&quot;");
		return Tool.replaceText(js, "<", "\\x3C");
	}

	/**
	 * Method which displays the datamap select page for an object
	 * @param obj Object
	 * @param params Parameters
	 * @return Datamap select page
	 * @throws Exception Error during build page
	 */
	public String display(ObjectDB obj, ServletParameters params) throws Exception {
		StringBuilder t = new StringBuilder();
		if (obj == null) {
			return null;
		}
		String s;
		// Synchronize on the object
		synchronized (obj) {

			// The context is rebuilt on every call; focusField "svalue" makes the closed form
			// focus the search value input.
			ObjectContextWeb ctx = new ObjectContextWeb(m_html.getSession());
			ctx.focusField = "svalue";
			ctx.params = params;
			ctx.datamapSelect = true;
			String defButton = "bsearch";
			String action = params.getParameter("action");
			if (action == null) {
				action = "";
			}

			String parent = params.getParameter("parent");
			String parentInst = params.getParameter("parentInst");
			// Without an explicit instance, the instance name is derived from the parent name,
			// e.g. parent "customer" gives "the_customer".
			if (parentInst == null) {
				parentInst = "the_" + parent;
			}
			ObjectDB parentObj = obj.getGrant().getObject(parentInst, parent);
			obj.setParentObject(parentObj);

			// dmidx is required: a missing or non-numeric value makes parseInt throw
			// NumberFormatException.
			int dmidx = Integer.parseInt(params.getParameter("dmidx"));
			List<Datamap> dm = parentObj.getDataMap().get(dmidx);
			// The group takes its name from its first entry, so the group must not be empty.
			ctx.datamapName = dm.get(0).getName();

			// search text
			String sf = m_searchField.get(obj.getInstanceName());

			// Request parameters win over the remembered search; a remembered "name|Smi" splits
			// into field "name" and value "Smi".
			String searchField = params.getParameter("sfield");
			if (searchField == null) {
				searchField = (sf != null) ? sf.split("[|]")[0] : "";
			}
			String searchValue = params.getParameter("svalue");
			if (searchValue == null) {
				searchValue = (sf != null) ? sf.split("[|]")[1] : "";
			}

			// Only a pair with both parts non-empty is remembered, so an empty submission leaves
			// the previous search in place.
			if ((searchField.length() > 0) && (searchValue.length() > 0)) {
				m_searchField.put(obj.getInstanceName(), searchField + "|" + searchValue);
			}

			String targetForm = params.getParameter("form");
			if (targetForm == null) {
				targetForm = "";
			}
			String extInput = params.getParameter("extinput");
			if (extInput == null) {
				extInput = "";
			}

			ctx.apply(obj);

			List<String> inputA = new ArrayList<String>();
			List<String> inputB = new ArrayList<String>();
			List<String> hostInputA = new ArrayList<String>();
			List<String> hostInputB = new ArrayList<String>();
			// inputA holds parent form input names, suffixed with extInput, and inputB holds this
			// object's field inputs. Entries that are not DTM_IN are written back to the parent.
			// Entries that are not DTM_OUT are read from the parent to filter the search. Any
			// other type lands in both lists at the same relative positions.
			for (int j = 0; j < dm.size(); j++) {
				Datamap d = dm.get(j);
				if (d.getType() != Datamap.DTM_IN) {
					inputA.add(d.getInputA() + extInput);
					inputB.add(d.getInputB());
				}
				if (d.getType() != Datamap.DTM_OUT) {
					hostInputA.add(d.getInputA() + extInput);
					hostInputB.add(d.getInputB());
				}
			}

			t.append(
					HTMLTool.openSimpleMultipartForm(
							ctx.formName,
							HTMLTool.getDatamapSelectURL(obj.getName(), null, null)
							)
					);
			t.append(HTMLTool.hiddenInput(ctx.formName, "parent", parentObj.getName()));
			t.append(HTMLTool.hiddenInput(ctx.formName, "parentInst", parentObj.getInstanceName()));
			t.append(HTMLTool.hiddenInput(ctx.formName, "form", targetForm));
			t.append(HTMLTool.hiddenInput(ctx.formName, "dmidx", String.valueOf(dmidx)));
			t.append(HTMLTool.hiddenInput(ctx.formName, "action", ""));
			t.append(HTMLTool.hiddenInput(ctx.formName, "extinput", extInput));

			List<ObjectField> noSearch = new ArrayList<ObjectField>();

			for (int i = 0; i < obj.getFields().size(); i++) {
				ObjectField f = obj.getField(i);
				// Every filter restarts at "%" so filters from an earlier call on the same object
				// do not carry over.
				f.setFilter("%");
				int ie = hostInputB.indexOf(f.getInput());

				if (ie >= 0) {
					// A field only read from the parent is left out of the search bar (noSearch)
					// and filtered on the exact converted value. A field that is also written back
					// gets the value plus '%' as a prefix match. Either way the value is repeated
					// as a hidden input so later searches and page moves keep it.
					if (!inputB.contains(f.getInput())) {
						noSearch.add(f);

						String val = params.getParameter(hostInputA.get(ie));
						if (!Tool.isEmpty(val)) {
							f.setFilter(obj.convertGuiToService(f, val));
							t.append(HTMLTool.hiddenInput(ctx.formName, hostInputA.get(ie), val));
						}
					} else {
						String val = params.getParameter(hostInputA.get(ie));
						if (!Tool.isEmpty(val)) {
							f.setFilter(obj.convertGuiToService(f, val) + '%');
							t.append(HTMLTool.hiddenInput(ctx.formName, hostInputA.get(ie), val));
						}
					}

				} else {
					// Fields not fed by the parent take their filter from the search bar field and
					// value.
					ObjectSelect.setSearchFilter(obj.getGrant(), obj, f, searchField, searchValue);
				}
			}

			// Hook failures are logged and the search still runs.
			try {
				obj.preObjectSearch();
			} catch (Exception e) {
				AppLog.log("ECORED0001", this.getClass(), "display", "Error in preObjectSearch hook for object " + obj.getName(), e);
			}

			int size = obj.getListSize();
			// The count is taken before the page action below is applied. Any unknown or empty
			// action keeps the current page.
			long nbRows = obj.getCount(size);

			if ("search".equals(action) || "first".equals(action)) {
				obj.setCurrentPage(0);
			} else if("back".equals(action)) {
				obj.setCurrentPage(obj.getCurrentPage() - 1);
			} else if("next".equals(action)) {
				obj.setCurrentPage(obj.getCurrentPage() + 1);
			} else if("last".equals(action)) {
				obj.setCurrentPage(obj.getMaxPage());
			}

			boolean isTree = obj.isListTree();

			// Tree mode is switched off so the search returns flat rows, then restored.
			obj.setListTree(false);

			List<String[]> rs = obj.search(true);

			obj.setListTree(isTree);

			try {
				rs = obj.postObjectSearch(rs);
			} catch (Exception e) {
				AppLog.log("ECORED0001", this.getClass(), "display", "Error in postObjectSearch hook for object " + obj.getName(), e);
			}


			t.append(HTMLTool.jsBlock("function default_escpressed() { " + CLOSE_JS + " }"));

			t.append("<table class=\"worklist\">");

			// The column span is the field count plus one for the tool column.
			t.append("<tr><td class=\"worklisttools\" colspan=\"" + (obj != null ? (obj.getFields().size()+1) : 2) + "\">");
			t.append(ObjectSelect.getSearchBar(obj.getGrant(), obj, ctx, noSearch, searchField, searchValue, false, null, null, null, null, targetForm));
			t.append("</td></tr>");


			// Unless ACTIVE_LISTS is false, the whole row is clickable. Otherwise each row gets a
			// leading cell with a select icon, and the header gets an empty cell to match.
			boolean activeList = !Tool.isFalse(obj.getGrant().getParameter("ACTIVE_LISTS"));
			obj.setMoreOnList(false);
			boolean flag = false;
			StringBuilder lst = new StringBuilder();
			lst.append("<tr>");
			if (!activeList) {
				lst.append("<td class=\"workheadfieldname\">&nbsp;</td>");
			}
			lst.append(ObjectList.buildTdTitles(obj, ctx, false));
			lst.append("</tr>");

			// dd is a JavaScript array literal of parent input names, e.g. inputs cust_id and
			// cust_name give ['cust_id','cust_name'].
			String dd = "[";
			for (int i = 0; i < inputA.size(); i++) {
				if (i > 0) {
					dd += ",";
				}

				dd += "'" + toJSString(inputA.get(i)) + "'";
			}

			dd += "]";
			String firstScript = null;
			ctx.noAction = true;
			ctx.process = true;
			ctx.datamapSelect = true;
			for (int i = 0; i < rs.size(); i++) {
				String[] value = rs.get(i);
				String line = ObjectList.buildTdLine(obj, value, m_html, ctx, i);

				String ss = "[";
				// tmp is indexed like inputA and inputB; value[j] is read in field order. Each
				// field fills the first slot whose inputB equals its input, escaped the same way
				// as toJSString. Slots that no field matches stay ''.
				String[] tmp = new String[inputA.size()];
				for (int j = 0; j < inputA.size(); j++) {
					tmp[j] = "";
				}

				for (int j = 0; j < obj.getFields().size(); j++) {
					ObjectField f = obj.getField(j);
					String v = obj.convertServiceToGui(f, value[j]);

					boolean find = false;

					for (int k = 0; k < inputB.size() && !find; k++) {
						if (inputB.get(k).equals(f.getInput())) {
							tmp[k] = Tool.toJS(v);
							tmp[k] = Tool.replaceText(tmp[k], "\"", "&quot;");
							tmp[k] = Tool.replaceText(tmp[k], "<", "\\x3C");
							find = true;
						}
					}
				}

				for (int j = 0; j < inputA.size(); j++) {
					ss += "'" + tmp[j] + "',";
				}

				// Removes the trailing comma: "['a','b'," becomes "['a','b']".
				ss = ss.substring(0, ss.length()-1) + "]";

				String js = "updateParent(window.parent,'" + toJSString(targetForm) + "'," + ss + "," + dd + ",'" + toJSString(parent) + "'); " + CLOSE_JS;

				if (activeList) {
					lst.append("<tr class=\"worklist" + (flag ? "alt" : "") + " ptr\" onclick=\"" + js + "\">").append(line).append("</tr>");
				} else {
					String b = "<img src=\""
							+ HTMLTool.getIconURL(obj.getGrant(), "select")
							+ "\" class=\"button icon\" title=\"" + m_html.T("SELECT") + "\" onclick=\"" + js + "\" tabindex=\"" + (ctx.tab++) + "\"/>";
					lst.append("<tr class=\"worklist" + (flag ? "alt" : "") + "\">").append("<td class=\"workfieldtools\">").append(b).append("</td>").append(line).append("</tr>");
				}

				// The first row's script is kept so a single match can be selected automatically.
				if (i == 0) {
					firstScript = js;
				}

				flag = !flag;
			}

			// The same navigation row is placed above and below the result rows.
			String navbar = ObjectSelect.getTrNavBar(obj.getGrant(), obj, ctx, nbRows);
			t.append(navbar);
			t.append(lst);
			t.append(navbar);

			t.append("</table>");
			t.append(HTMLTool.closeForm(ctx.formName, ctx.focusField, defButton));

			// When the count is one, the page runs that row's script on load. The remembered
			// search is dropped so the next opening starts empty.
			if ((nbRows == 1) && (firstScript != null)) {
				t.append(HTMLTool.jsBlock(firstScript));
				m_searchField.remove(obj.getInstanceName());
			}

			// The title uses the translated "SELECT" plus the object's display name, the icon code
			// "object" when none is set, and the object's "M" help link.
			s = HTMLTool.title(
					obj.getGrant(),
					Tool.toHTML(m_html.T("SELECT") + " " + obj.getDisplay()),
					(obj.getIconCode() != null) ? obj.getIconCode() : "object",
							"link",
							null,
							HTMLTool.prepareURLs(
									obj.getGrant(),
									obj.getCtxHelp("M")
									)
					) + "<div class=\"worklistborder\">" + t.toString() + "</div>";

		}
		return s;
	}
}
