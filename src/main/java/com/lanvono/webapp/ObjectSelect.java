/*
 * Builds the HTML of a reference-selection pop-up. The pop-up shows a searchable, paged list of
 * one object's rows; picking a row fills fields of a parent form. In multi-select mode, checked
 * rows are gathered into a pending list and then associated with a parent row, either directly or
 * through a link object. display is the single entry point: it reads request parameters, applies
 * the posted action to the per-instance top map (rows checked in the list) and bottom map (rows
 * pending association), and hands off to getTopList, getBottomList, associate or getForm, which
 * all write through the ctx built at the start of each display call. When no object is given,
 * searchObject and indexList offer an index search or an object chooser instead, and every
 * generated button posts back an action value that the next display call reads.
 */
package com.lanvono.webapp;

import com.lanvono.util.AppLog;
import com.lanvono.util.Grant;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.util.tools.IndexCore;
import com.lanvono.util.tools.SearchItem;
import com.lanvono.webapp.tools.ServletParameters;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Object selection pop-up
 */
public class ObjectSelect implements Serializable
{
	/** Default serial version ID */
	private static final long serialVersionUID = 1L;

	/** JavaScript including toggle functions */
	private static final String SCRIPT_TOGGLE = HTMLTool.jsBlock(
		"function toggleCheckBox(cb,name){ var a=document.getElementsByName(name); for(var i=0; a!=null && i<a.length; i++) a.item(i).checked=cb.checked; }\n" +
		"function enableBtn(name,btn,n){ var b=$('#'+btn)[0]; if (n>0 && btn=='bselect'){ b.disabled=false; return; } var a=document.getElementsByName(name); b.disabled=true; for(var i=0; a!=null && i<a.length; i++) if(a.item(i).checked){ b.disabled=false; return; }}\n");

	/** HTML generator */
	protected HTMLPage m_html = null;

	/** Initialize object selection pop-up
	 * @param html HTML generator
	 */
	public void init(HTMLPage html)
	{
		// display reads the session from m_html on its first steps and every helper uses it for
		// translations, so init has to run before any display call.
		m_html = html;
	}
	
	/** Search field selection history */
	private HashMap<String, String> m_searchField = new HashMap<>();

	// Selected list
	private HashMap<String, String[]> m_topList;

	// Bottom list
	private HashMap<String, String[]> m_btmList;

	// Object context web
	private ObjectContextWeb ctx;

	// Return to object
	private String returnToObject;
	
	// JavaScript statement to be executed to close the popup
	private static String CLOSE_JS = "window.parent.closeSelect();";

	/** Displays reference selection page
	 * @param obj referenced object
	 * @param params HTTP request parameters
	 * @param g current session grant
	 * @param nav navigator
	 * @return HTML of the reference list
	 * @throws Exception generic exception
	 */
	public String display(ObjectDB obj, ServletParameters params, Grant g, Navigator nav) throws Exception
	{
		// Requests on the same instance are serialized because each call replaces ctx and mutates
		// the shared top and bottom maps that the helpers read.
		synchronized(this)
		{
			StringBuilder t = new StringBuilder();

			// A new context is built per request; helpers rely on its formName, tab counter,
			// params and message list, so it must exist before any of them runs.
			ctx = new ObjectContextWeb("objsel","save",params,m_html.getSession());

			if(obj!=null) obj.setMoreRows(false);

			String multi = params.getParameter("multi");
			// Only the exact value "1" turns multi-select on; any other value, or no parameter,
			// leaves it off.
			boolean multiSelect = (multi==null)?false:"1".equals(multi);

			String modelDiv = params.getParameter("modeldiv");
			String modelContent = params.getParameter("modelcontent");

			// A model target (modeldiv) always forces multi-select, because inserting into a model
			// works from the checked rows of the top map.
			if (modelDiv!=null)
				multiSelect=true;

			String action = params.getParameter("action");

			// Both maps are recreated only on the opening request of a multi-select pop-up, which
			// carries no action, so later postbacks that carry an action keep the selection built
			// so far.
			if (obj!=null
					&& action==null
					&& multiSelect) {
				m_topList = new HashMap<>();
				m_btmList = new HashMap<>();
			}

			// Defaulting to search makes getTopList reset the list to page 0.
			if (action==null)
				action = "search";

			/* Check for modifications in multi-select mode */
			String[] ms = params.getParameters("ms");
			// Syncs the checkboxes of the page just shown: each row of the current page is first
			// removed from the top map, then re-added only if its id is among the posted ms
			// values. Rows of other pages are untouched. Example: page rows A, B, C with ms=[B]
			// leaves B, drops A and C. When no box is posted, ms is null and the map stays as it
			// was.
			if (multiSelect && ms!=null && obj.getCurrentList()!=null)
			{
				for (int i=0; i<obj.getCurrentList().size(); i++)
				{
					String id = obj.getCurrentList().get(i)[0];
					m_topList.remove(id);
					for (int j=0; j<ms.length; j++)
						if (id.equals(ms[j]))
						{
							m_topList.put(id, obj.getCurrentList().get(i));
							break;
						}
				}
			}

			String dsts = params.getParameter("dst");
			if (dsts==null)
				dsts = "";
			// Destination input names are ';'-separated; getTopList sends the row ID to the first
			// one and a matched field value to each later one.
			String[] fields = dsts.split(";");
			String hsts = params.getParameter("hst");
			String[] hostVar = null;
			// Host variables come in triples of flag, request parameter name and field input name;
			// for example "1;pid;ref_id" binds field ref_id to the value of parameter pid.
			if (hsts!=null)
				hostVar = hsts.split(";");

			// A remembered search is kept per instance name as "field|value" and used when the
			// request carries none. The split is on a literal '|', and a pair is stored only when
			// both halves are non-empty, so both indexes exist when it is read back.
			String sf = obj!=null ? m_searchField.get(obj.getInstanceName()) : null;
			String searchField = params.getParameter("sfield");
			if (searchField==null)
				searchField = sf!=null ? sf.split("[|]")[0] : "";
			String searchValue = params.getParameter("svalue");
			if (searchValue==null)
				searchValue = sf!=null ? sf.split("[|]")[1] : "";
			if (obj!=null && searchField.length()>0 && searchValue.length()>0)
				m_searchField.put(obj.getInstanceName(),searchField+"|"+searchValue);

			// Index search term and chosen object default to empty strings, which searchObject
			// treats as not given.
			String searchIndex = params.getParameter("sindex","");
			String searchObject = params.getParameter("sobject","");

			String parentField = params.getParameter("parentField");
			String targetForm = params.getParameter("form");
			if (targetForm==null)
				targetForm = "";
			String link = params.getParameter("link");

			String parent = params.getParameter("parent");
			ObjectDB parentObj = null;
			// The parent object is looked up by instance name, which defaults to "the_" followed
			// by the object name when none is posted.
			if (parent!=null)
			{
				String parentInst = params.getParameter("parentInst");
				if (parentInst==null)
					parentInst = "the_"+parent;
				parentObj = g.getObject(parentInst, parent);
			}

			String parentRefField = params.getParameter("parentRefField");
			// The parent filter is put on the listed object only when no link object is involved;
			// with a link, the link object receives the parent instead.
			if (obj!=null && parentObj!=null && link==null)
			{
				obj.setParentObject(parentObj);
				obj.setParentObjectRefField(parentRefField);
			}
			String parentId = params.getParameter("parentId");
			// Without an explicit parentId, the parent's current row is used as the row to
			// associate with.
			if (parentId==null && parentObj!=null)
				parentId = parentObj.getRowId();
			String childRefField = params.getParameter("childRefField");

			if (multiSelect)
			{
				t.append(SCRIPT_TOGGLE);

				// In multi-select, closing returns the frame to the parent's form for that row; in
				// single select, it reloads the opener page. The field keeps its earlier value
				// when multi-select has no parent.
				if (parentObj!=null)
					returnToObject = "window.location='" + Tool.toJS(HTMLTool.getFormURL(parentObj.getName(),parentObj.getInstanceName(),parentId,null)) + "';";
			}
			else
			{
				// Defines the default_escpressed function so that it runs the close statement of
				// the pop-up.
				t.append(HTMLTool.jsBlock("function default_escpressed() { "+CLOSE_JS+" }"));
				returnToObject = "window.parent.location.reload();";
			}

			// Hidden inputs re-post the request state so the next submit rebuilds the same
			// context; the empty action input is filled by buttons just before they submit.
			StringBuilder hiddens = new StringBuilder();
			hiddens.append("<input type=\"hidden\" name=\"action\" value=\"\" />");
			hiddens.append("<input type=\"hidden\" name=\"form\" value=\""+Tool.toHTML(targetForm)+"\" />");
			if (hsts!=null)
				hiddens.append("<input type=\"hidden\" name=\"hst\" value=\""+Tool.toHTML(hsts)+"\" />");
			if (multiSelect)
				hiddens.append("<input type=\"hidden\" name=\"multi\" value=\"1\" />");
			if (parentObj!=null)
			{
				hiddens.append("<input type=\"hidden\" name=\"parent\" value=\""+parentObj.getName()+"\" />");
				hiddens.append("<input type=\"hidden\" name=\"parentInst\" value=\""+parentObj.getInstanceName()+"\" />");
			}
			hiddens.append("<input type=\"hidden\" name=\"parentId\" value=\""+Tool.toHTML(String.valueOf(parentId))+"\" />");
			if (parentRefField!=null)
				hiddens.append("<input type=\"hidden\" name=\"parentRefField\" value=\""+Tool.toHTML(parentRefField)+"\" />");
			if (childRefField!=null)
				hiddens.append("<input type=\"hidden\" name=\"childRefField\" value=\""+Tool.toHTML(childRefField)+"\" />");
			if (link!=null)
				hiddens.append("<input type=\"hidden\" name=\"link\" value=\""+Tool.toHTML(link)+"\" />");
			if (parentField!=null)
				hiddens.append("<input type=\"hidden\" name=\"parentField\" value=\""+Tool.toHTML(parentField)+"\" />");
			if (modelDiv!=null)
				hiddens.append("<input type=\"hidden\" name=\"modeldiv\" value=\""+Tool.toHTML(modelDiv)+"\" />");
			if (modelContent!=null)
				hiddens.append("<input type=\"hidden\" name=\"modelcontent\" value=\""+Tool.toHTML(modelContent)+"\" />");

			t.append(hiddens);

			String defField = null;
			String defButton = null;

			// Association needs a non-empty pending list; an empty one falls back to the plain
			// search listing. Calculator and link pop-ups are added because associate may render
			// the link form.
			if ("assoc".equals(action))
			{
				if (!m_btmList.isEmpty())
				{
					t.append(HTMLTool.calculatorPopup(obj.getGrant(),ctx.formName,"calc"));
					t.append(HTMLTool.linkPopup(obj.getGrant(),ctx.formName,"link"));

					t.append(associate(obj,parentObj,parentId,parentRefField,link,childRefField,nav));
				}
				else
					action = "search";
			}
			else if ("save".equals(action))
			{
				t.append(HTMLTool.calculatorPopup(obj.getGrant(),ctx.formName,"calc"));
				t.append(HTMLTool.linkPopup(obj.getGrant(),ctx.formName,"link"));

				// The link object instance is named "link_" plus the link name and gets the parent
				// set, so the saved rows belong to that parent.
				ObjectDB objLink = g.getObject("link_"+link, link);
				objLink.setParentObject(parentObj);
				objLink.setParentObjectRefField(parentRefField);

				t.append(getForm(objLink, "save", parentId,parentRefField, childRefField, nav));				
			}
			else if ("select".equals(action))
			{
				// Moves every checked row into the pending map. Rows are keyed by ID, so a row
				// selected twice stays once, and the checked list starts empty again.
				m_btmList.putAll(m_topList);
				m_topList.clear();
			}
			else if ("remove".equals(action))
			{
				// Unchecked-then-posted rm ids are dropped from the pending map; ids not present
				// are ignored.
				String[] rm = params.getParameters("rm");
				for (int i=0; rm!=null && i<rm.length; i++)
					m_btmList.remove(rm[i]);
			}
			else if ("selall".equals(action))
			{
				// Replaces the checked rows with every row returned by search(false), keyed by row
				// ID.
				m_topList.clear();
				List<String[]> v = obj.search(false);
				for (int i=0; i<v.size(); i++)
					m_topList.put(v.get(i)[0], v.get(i));
			}
			else if ("selnone".equals(action))
			{
				m_topList.clear();
			}
			else if ("selectmodel".equals(action))
			{
				// Builds JavaScript arrays of the checked IDs. With a modelcontent template, each
				// ID becomes a content node carrying that template; otherwise it becomes a plain
				// node. Failures in the parent model calls are caught and ignored, and the pop-up
				// then closes. Order follows HashMap iteration, so it is not the display order.
				StringBuilder js = new StringBuilder("var nodes = [], nodecontents = [];\n");
				for (Map.Entry<String,String[]> entry: m_topList.entrySet())
				{
					String id = entry.getKey();
					if (modelContent==null)
						js.append("nodes.push({ obj: '"+Tool.toJS(obj.getName())+"', id: '"+Tool.toJS(id)+"'});\n");
					else
						js.append("nodecontents.push({ obj: '"+Tool.toJS(obj.getName())+"', id: '"+Tool.toJS(id)+"', template: '"+Tool.toJS(modelContent)+"'});\n");
				}
				js.append("try { if (nodes.length > 0) window.parent.Lanvono.Models.get('"+Tool.toJS(modelDiv)+"').insertNodes(nodes); } catch(e) {}\n");
				js.append("try { if (nodecontents.length > 0) window.parent.Lanvono.Models.get('"+Tool.toJS(modelDiv)+"').insertNodeContents(nodecontents); } catch(e) {}\n");
				js.append(CLOSE_JS);

				t.append(HTMLTool.jsBlock(js.toString()));
			}

			// assoc and save render only their own output; every other action, including an assoc
			// that fell back to search, redraws the list.
			if (!"assoc".equals(action) && !"save".equals(action))
			{
				t.append(getTopList(g,obj,parentObj,parentRefField,action,hostVar,searchField,searchValue,
						fields,targetForm,multiSelect,searchIndex,searchObject,parentField,modelDiv,modelContent));
				if (multiSelect)
				{
					if (modelDiv==null)
					{
						// Without a model target, multi-select adds the select/delete bar and the
						// pending list. The script then enables bselect when the checked map is
						// non-empty, and disables bremove because no rm box starts checked.
						t.append(getActionsBar(obj.getGrant()));
						t.append(getBottomList(obj));
						t.append(HTMLTool.jsBlock("enableBtn('ms','bselect'," + m_topList.size() + ");enableBtn('rm','bremove',0);"));
					}
					else
						t.append(getActionModeler());
				}
				// The search value box gets focus and the search button acts as the form's default
				// button.
				defField = "svalue";
				defButton = "bsearch";
			}

			// In index mode (no object) the form posts to the parent's object-reference selection
			// URL, which needs parentObj; otherwise it posts to the listed object's
			// reference-selection URL.
			return  HTMLTool.openSimpleMultipartForm(ctx.formName, obj==null?HTMLTool.getObjectRefSelectURL(parentObj.getName(),parentObj.getInstanceName(),null):HTMLTool.getReferenceSelectURL(obj.getName(), null, null))
					+ t.toString()
					+ HTMLTool.closeForm(ctx.formName, defField, defButton);			
		}
	}

	// Get top list
	private String getTopList(Grant g, ObjectDB obj, ObjectDB parentObj, String parentRefField, String action, String[] hostVar, String searchField, String searchValue, String[] fields, String targetForm, boolean multiSelect, String searchIndex, String searchObject, String parentField, String modelDiv, String modelContent)
	{
		// Builds the title, search bar, paged rows and navigation bar of the selection list, plus
		// per-row scripts that send the choice to the parent form.
		StringBuilder t = new StringBuilder();

		// No object: search by index or object
		if (obj==null)
			return searchObject(g, searchIndex,searchObject,parentObj,parentField,targetForm);

		obj.applyFieldConstraints(11);

		// Initialize the selection context
		try { obj.initRefSelect(parentObj); } catch (Exception e) { AppLog.log("ECORED0001", getClass(), "getTopList", "Error in initRefSelect hook for object "+obj.getName(), e); }

		List<ObjectField> noSearch = new ArrayList<>();

		// For each field, a matching host-variable triple with flag '1' pins its filter to the
		// named request parameter. An empty value becomes "is null", and the field is left out of
		// the search bar. Example: triple 1;pid;ref_id with pid=42 filters ref_id on the converted
		// 42 and keeps it in a hidden input. All other fields get the normal search filter.
		for (int i=0; i<obj.getFields().size(); i++)
		{
			ObjectField f = obj.getField(i);
			int idx = -1;
			// Triples are scanned in steps of three and the scan stops at the first one matching
			// this field.
			for (int j=0; hostVar!=null && j<hostVar.length && idx<0; j+=3)
			{
				if (hostVar[j].charAt(0)=='1' && f.getInput().equals(hostVar[j+2]))
					idx = j;
			}
			if (idx>=0)
			{
				String val = obj.convertFilterToService(f, ctx.params.getParameter(hostVar[idx+1]));
				if (Tool.isEmpty(val))
					val = "is null";
				f.setFilter(val);
				noSearch.add(f);
				t.append(HTMLTool.hiddenInput("objectform", hostVar[idx+1], val));
			}
			else
				setSearchFilter(g, obj, f, searchField, searchValue);
		}
		// Hook failures are logged, not rethrown, so the search still runs.
		try { obj.preObjectSearch(); } catch (Exception e) { AppLog.log("ECORED0001", getClass(), "getTopList", "Error in preObjectSearch hook for object "+obj.getName(), e); }

		int size = obj.getListSize();

		// The total count is taken before the page changes; the navigation bar and the single-row
		// auto-select use it.
		long nbRows = obj.getCount(size);

		// Paging actions come from the navigation bar; search and first go to page 0. Any other
		// action, such as select or remove, keeps the current page.
		if ("search".equals(action) || "first".equals(action))
			obj.setCurrentPage(0);
		else if ("back".equals(action))
			obj.setCurrentPage(obj.getCurrentPage()-1);
		else if ("next".equals(action))
			obj.setCurrentPage(obj.getCurrentPage()+1);
		else if ("last".equals(action))
			obj.setCurrentPage(obj.getMaxPage());

		// Tree listing is turned off only for this search so rows come back flat, then the
		// object's own setting is restored.
		boolean isTree = obj.isListTree();
		obj.setListTree(false);
		List<String[]> rs = obj.search(true);
		obj.setListTree(isTree);

		try
		{
			rs = obj.postObjectSearch(rs);
		}
		catch (Exception e)
		{
			AppLog.log("ECORED0001", getClass(), "getTopList", "Error in postObjectSearch hook for object "+obj.getName(), e);
		}

		// Rejoins the destinations with ';' so the next postback carries the same dst value.
		String dst = fields[0];
		for (int i=1; i<fields.length; i++)
			dst += ";"+fields[i];
		if (dst!=null)
			t.append("<input type=\"hidden\" name=\"dst\" value=\""+Tool.toHTML(dst)+"\" />");

		t.append("<table class=\"worklist\" style=\"width: 100%;\">");
		// Column span is the field count plus one for the tools column.
		t.append("<tr><td class=\"worklisttools\" colspan=\""+((obj!=null)?obj.getFields().size()+1:2)+"\">");
		t.append(getSearchBar(g,obj,ctx,noSearch,searchField,searchValue,multiSelect,null,null,parentObj,parentRefField,targetForm));
		t.append("</td></tr>");

		// Active lists are on unless ACTIVE_LISTS is explicitly false. In single select they make
		// the whole row clickable, and no header tools cell is added, which keeps header and rows
		// aligned.
		boolean activeList = !Tool.isFalse(g.getParameter("ACTIVE_LISTS"));
		obj.setMoreOnList(false);
		boolean flag = false;
		StringBuilder lst = new StringBuilder();
		lst.append("<tr>");
		if (multiSelect)
		{
			lst.append("<td class=\"workheadtools\">");
			// These boxes do not toggle on the client: they post selall or selnone so the server
			// rebuilds the checked map, and they force their own checked state back before
			// submitting.
			lst.append("<input id=\"tog1\" type=\"checkbox\" name=\"tog1\" onclick=\"getField('action', '"+ctx.formName+"').value='selall'; this.checked=true; submitForm(null,'"+ctx.formName+"');\" checked tabindex=\""+(ctx.tab++)+"\" title=\""+m_html.T("SELECTALL")+"\"/>");
			lst.append("<input id=\"tog2\" type=\"checkbox\" name=\"tog2\" onclick=\"getField('action', '"+ctx.formName+"').value='selnone'; this.checked=false; submitForm(null,'"+ctx.formName+"');\" tabindex=\""+(ctx.tab++)+"\" title=\""+m_html.T("SELECTNONE")+"\"/>");
			lst.append("</td>");
		}
		else if (!activeList)
			lst.append("<td class=\"workheadtools\">&nbsp;</td>");
		lst.append(ObjectList.buildTdTitles(obj,ctx,false));
		lst.append("</tr>");

		// Builds a JavaScript array literal of destination names; for example fields id and name
		// give ['id','name'].
		String inputDest = "[";
		for (int i=0; i<fields.length; i++)
		{
			if (i>0)
				inputDest += ",";
			inputDest += "'"+Tool.toJS(fields[i])+"'";
		}
		inputDest += "]";

		String firstScript = null;

		ctx.noAction = true;
		ctx.process = true;
		ctx.list = true;
		ctx.refSelect = true;

		// The id of the parent reference field's div in the target form is what updateParentObj
		// scripts address.
		String parentDivId = HTMLTool.getFormDivId(targetForm, "obj_"+parentField);
		
		StringBuilder js = new StringBuilder();
		for (int i=0; i<rs.size(); i++)
		{
			String[] values = rs.get(i);
			obj.setValues(values);

			String line = ObjectList.buildTdLine(obj,values,m_html, ctx, i);

			// The value array starts with the row ID, then holds one matched value per later
			// destination. Example: destinations ref_id and ref_name with row ID 7 give ['7', GUI
			// value of the field matching ref_name].
			String inVal = "['" + Tool.toJS(values[0]) + "'";
			// Values list for input (0: row ID, and for each dest field after)
			String tmp[] = new String[fields.length-1];
			for (int k=1; k<fields.length; k++)
			{
				String v = matchField(parentObj, fields[k], obj, values);
				if (v!=null && tmp[k-1]==null)
					tmp[k-1] = v;
			}
			for (int j=0; j<fields.length-1; j++)
				inVal += ",'" + Tool.toJS(tmp[j]) + "'";
			inVal += "]";

			String b = null;
			String script = null;
			if (multiSelect)
			{
				// A row shows checked if it is already in the checked map; enableBtn receives the
				// map size at render time.
				boolean checked = m_topList.containsKey(values[0]);
				b = "<input id=\"ms_"+values[0]+"\" type=\"checkbox\" name=\"ms\" value=\""+values[0]+"\" "+(checked?" checked":"")+" onclick=\"enableBtn('ms','bselect',"+m_topList.size()+");\" tabindex=\""+(ctx.tab++)+"\"/>";
			}
			else
			{
				if (parentField==null)
				{
					// Each row gets its own upN() function, where N is its list index. Without
					// parentField it calls updateParent with the value and destination arrays
					// (plus the parent object name when known) and closes the pop-up.
					script = "up" + i + "()";
					js.append("function " + script + " { updateParent(window.parent, '"+Tool.toJS(targetForm)+"', " + inVal + ", " + inputDest +(parentObj==null ? "" : ", '"+parentObj.getName()+"'")+ ");"+CLOSE_JS+" }\n");
				}
				else 
				{
					script = "up" + i + "()";
					// Reloads the row into obj because the parent-object script reads row ID,
					// labels and thumbnail from the object's current values.
					obj.setValues(values);
					js.append("function " + script + " { "+ getUpdateParentObjScript(obj, parentObj, targetForm, parentDivId, parentField)+"}\n");
				}

				b = "<img src=\"" +HTMLTool.getIconURL(obj.getGrant(),"select") + "\" class=\"button icon\" title=\"" + m_html.T("SELECT") + "\" onclick=\"" + script + "\" tabindex=\"" + (ctx.tab++) + "\"/>";
				// The first row's function is kept so a single result can be picked automatically.
				if (i==0)
					firstScript = script;
			}

			// Clickable rows drop the tools cell. In multi-select, script stays null, so rows keep
			// the checkbox cell that matches the header.
			if (activeList && script!=null)
				lst.append("<tr class=\"worklist"+(flag?"alt":"")+" ptr\" onclick=\""+script+"\">").append(line).append("</tr>");
			else
				lst.append("<tr class=\"worklist"+(flag?"alt":"")+"\">").append("<td class=\"workfieldtools\">").append(b).append("</td>").append(line).append("</tr>");

			flag = !flag;
		}

		String navbar = getTrNavBar(g,obj,ctx,nbRows);
		t.append(navbar);

		// Multi-select without a model places the rows in their own scrolling block after the
		// navigation bar. Otherwise the bar appears above and below the rows in one table.
		if (multiSelect && modelDiv==null)
		{
			t.append("</table>");
			t.append("<div class=\"workassociatetop\">");
			t.append("<table class=\"worklist\" style=\"width: 100%;\">" + lst + "</table>");
			t.append("</div>");
		}
		else
		{
			t.append(lst);
			t.append(navbar);
			t.append("</table>");
		}

		String page = HTMLTool.title(obj.getGrant(), Tool.toHTML(m_html.T("SELECT")+" "+obj.getDisplay()), (obj.getIconCode()==null?"object":obj.getIconCode()), "link", null, HTMLTool.prepareURLs(obj.getGrant(),obj.getCtxHelp("X"))) + "<div class=\"worklistborder\">" + t.toString() + "</div>";

		if (js.length()>0)
			page += HTMLTool.jsBlock(js.toString());

		// In single select, when the total count is exactly 1, the first row's function runs on
		// load and the choice is made at once. Dropping the remembered search stops the next
		// opening from auto-picking again.
		if (!multiSelect && nbRows==1 && firstScript!=null)
		{
			page += HTMLTool.jsBlock(firstScript);
			m_searchField.remove(obj.getInstanceName());
		}

		return page;
	}

	/**
	 * Finds, among the listed object's fields, the GUI value for a destination input of the parent
	 * form. It returns the value of the first field that matches, or null. values must be ordered
	 * like obj's fields, since values[j] is read for field j.
	 */
	public static String matchField(ObjectDB parentObj, String parentField, ObjectDB obj, String[] values) 
	{
		if (Tool.isEmpty(parentField)) 
			return null;
		
		for (int j=0;j<obj.getFields().size(); j++) 
		{
			ObjectField f = obj.getField(j);
			// Fields that reference the listed object itself are skipped.
			if (obj.getName().equals(f.getRefObjectName()))
				continue;

			String v = obj.convertServiceToGui(f, values[j]);

			// A field whose input name equals the destination matches directly.
			if (f.getInput().equals(parentField))
				return v;

			// The destination is resolved to a parent field. When parent and listed object are the
			// same, the part after the first dot is tried first, then the whole name. The loop
			// then trims trailing segments; for example "a.b.c" tries "a.b.c", then "a.b".
			ObjectField pf = null;
			int idx = parentField.indexOf('.');
			if (pf==null && idx>0 && parentObj.getName().equals(obj.getName()))
				pf = parentObj.getInput(parentField.substring(idx+1),false);
			if (pf==null)
				pf = parentObj.getInput(parentField,false);
			String inp = parentField;
			while (pf==null && idx>0) 
			{
				pf = parentObj.getInput(inp,false);
				inp = inp.substring(0, inp.lastIndexOf('.'));
				idx = inp.indexOf('.');
			}
			if (pf!=null) 
			{
				String full = pf.getFullInput();
				String input = f.getFullInput();
				String inputdb = input;
				idx = inputdb.lastIndexOf('.');
				if (idx>0) 
					inputdb = inputdb.substring(0, idx+1) + f.getDBName();
				else 
					inputdb = f.getDBName();
				// A match is a suffix test on full input names, so parent "ref_id.usr_name"
				// matches field "usr_name". The second test repeats it with the last segment of
				// each side replaced by its DB column name.
				if (full.endsWith(input)) 
					return v;
				if (inputdb.length()>0) 
				{
					String fulldb = full;
					idx = fulldb.lastIndexOf('.');
					if (idx>0) 
						fulldb = fulldb.substring(0, idx+1) + pf.getDBName();
					else 
						fulldb = pf.getDBName();
					if (fulldb.endsWith(inputdb))
						return v;
				}
			}
		}
		
		return null;
	}
	// Get navigation bar
	public static String getTrNavBar(Grant g, ObjectDB obj, ObjectContextWeb ctx, long nbRows)
	{
		StringBuilder t = new StringBuilder();
		t.append("<tr><td class=\"worklisttools\" colspan=\""+(obj.getFields().size()+1)+"\">");
		t.append("<p class=\"worklisttools\">" + g.T("TOTAL") + ":&nbsp;" + nbRows + "&nbsp;");

		if(obj.useLimit())
		{
			if (obj.getCurrentPage()>0)
			{
				t.append("<img id=\"b_first\" class=\"button icon\" src=\"" +HTMLTool.getIconURL(obj.getGrant(),"first") + "\" onclick=\"getField('action', '"+ctx.formName+"').value='first'; submitForm(null,'"+ctx.formName+"');\" title=\""+ g.T("FIRST") +"\" />");
				t.append("&nbsp;<img id=\"b_back\" class=\"button icon\" src=\"" +HTMLTool.getIconURL(obj.getGrant(),"back") + "\" onclick=\"getField('action', '"+ctx.formName+"').value='back'; submitForm(null,'"+ctx.formName+"');\" title=\"" + g.T("BACK") + "\" />");
			}
			else
			{
				t.append("<img class=\"icon\" src=\"" +HTMLTool.getIconURL(obj.getGrant(),"first_off") + "\" title=\"" + g.T("FIRST") + "\" />");
				t.append("&nbsp;<img class=\"icon\" src=\"" +HTMLTool.getIconURL(obj.getGrant(),"back_off") + "\" title=\"" + g.T("BACK") + "\" />");
			}
			t.append("&nbsp;" + g.T("PAGE")+":&nbsp;"  + (obj.getCurrentPage()+1));
			t.append("/" + (obj.getMaxPage()+1)+"&nbsp;");
			if (obj.getCurrentPage()<obj.getMaxPage())
			{
				t.append("<img id=\"b_next\" class=\"button icon\" src=\"" +HTMLTool.getIconURL(obj.getGrant(),"next") + "\" onclick=\"getField('action', '"+ctx.formName+"').value='next'; submitForm(null,'"+ctx.formName+"');\" title=\"" + g.T("NEXT") + "\" />");
				t.append("&nbsp;<img id=\"b_last\" class=\"button icon\" src=\"" +HTMLTool.getIconURL(obj.getGrant(),"last") + "\" onclick=\"getField('action', '"+ctx.formName+"').value='last'; submitForm(null,'"+ctx.formName+"');\" title=\""+ g.T("LAST") +"\" />");
			}
			else
			{
				t.append("<img class=\"icon\" src=\"" +HTMLTool.getIconURL(obj.getGrant(),"next_off") + "\" title=\"" + g.T("NEXT") + "\" />");
				t.append("&nbsp;<img class=\"icon\" src=\"" +HTMLTool.getIconURL(obj.getGrant(),"last_off") + "\" title=\"" + g.T("LAST") + "\" />");
			}
		}
		t.append("&nbsp;"+g.T("LIMIT")+":&nbsp;"+g.getMinRows());
		t.append("</p></td></tr>");
		return t.toString();
	}

	// searchIndex and searchObject indicate if we are searching on index or object, and not on a list of object
	public static String getSearchBar(Grant g, ObjectDB obj, ObjectContextWeb ctx, List<ObjectField> noSearch, String searchField, String searchValue, boolean multiSelect, String searchIndex, String searchObject,
			ObjectDB parentObj, String parentField, String targetForm)
	{
		StringBuilder t = new StringBuilder();
		if (obj != null)
		{
			ctx.focusField = "svalue";

			String id = HTMLTool.getFormInputId(ctx.formName,ctx.focusField);

			t.append("<table><tr>");
			StringBuilder s = new StringBuilder();
			s.append("<td class=\"worktool\"><p>")
			 .append(g.T("SEARCH_BY") + "&nbsp;")
			 .append("<select id=\""+HTMLTool.getFormInputId(ctx.formName, "sfield")+"\" class=\"normal\" name=\"sfield\" tabindex=\""+(ctx.tab++)+"\"")
			 .append(" onchange=\"$('#"+id+"').attr('fieldinput',this.options[this.selectedIndex].value);\">");
			ObjectField selected = null;
			for (int i=0; i<obj.getFields().size(); i++)
			{
				ObjectField f = obj.getField(i);
				int type = f.getType();
				// Eligible fields are searchable, not IDs, not multi-value enums and not pinned by
				// host variables. The first eligible field is the default unless the remembered or
				// posted search field names another.
				if (f.getSearch()!=ObjectField.SEARCH_NONE && type!=ObjectField.TYPE_ID && type!=ObjectField.TYPE_ENUM_MULTI && !noSearch.contains(f))
				{
					if (selected==null)
						selected = f;
					if (f.getInput().equals(searchField))
						selected = f;
					s.append("<option id=\""+HTMLTool.getFormInputId(ctx.formName, "sf_"+f.getInput())+"\" value=\""+f.getInput()+"\""+(f.getInput().equals(searchField) ? " selected":"")+">")
					 .append(Tool.toHTML(f.getDisplay()))
					 .append("</option>");
				}
			}
			s.append("</select></p></td>");

			s.append("<td class=\"worktool\"><p>&nbsp;" + Tool.toHTML(g.T("START_WITH")) + "&nbsp;")
			 .append("<input type=\"text\" id=\""+id+"\" name=\""+ctx.focusField+"\" value=\""+Tool.toHTML(searchValue)+"\" class=\"normal\" tabindex=\""+(ctx.tab++)+"\"/>")
			 .append("</p></td>");

			String js = "$('#f_"+ctx.formName+"')[0].submit();";
			s.append("<td class=\"worktool\">")
			 .append(HTMLTool.imageButtonJS(ctx.formName, "bsearch", g.T("SEARCH"), null, HTMLTool.getIconURL(obj.getGrant(), "searchby"), js, null, false, null, 0))
			 .append("</td>");

			// With no eligible field, the chooser, value box and search button are all omitted.
			if (selected!=null)
			{
				t.append(s);
				if (selected.canAutoComplete() && obj.getGrant().isCompletionEnable())
					t.append(HTMLTool.jsBlock("Lanvono.FieldCompletion.fcomp.register('"+id+"','"+selected.getInput()+"','"+obj.getName()+"');"));
			}
			
			// A create button appears only in single select with a known parent field, when the
			// parent allows creation on that link, is not a reference instance, and the user may
			// create the listed object. It clicks the parent form's new_ button and closes the
			// pop-up.
			ObjectField f = (!multiSelect && parentObj!=null && parentField!=null)? parentObj.getField(parentField, false) : null;
			if (f!=null && parentObj.canCreateOnLinks() && !parentObj.isRefInstance() && g.accessCreate(obj.getName()) && parentObj.canCreateOnLink(f)) {
				String createId = HTMLTool.getFormButtonId(targetForm, "new_" +parentField);
				js = "window.parent.$('#"+Tool.toJS(createId)+"').click(); window.parent.Lanvono.UI.popupClose();";
				t.append("<td class=\"worktool\">")
				 .append(HTMLTool.imageButtonJS(ctx.formName, "refnew_"+parentField, g.T("CREATE"), null, HTMLTool.getIconURL(obj.getGrant(), "new"), js, null, false, null, 0))
				 .append("</td>");
			}
			t.append("</tr></table>");
		}
		else
		{
			t.append("<div class=\"worklistborder\"><table class=\"worklist\" style=\"width: 100%;\"><tr>");
			String p = g.getParameter("USE_SEARCH_INDEX");
			if (!Tool.isFalse(p))
			{
				t.append("<td class=\"worklisttools\"><p class=\"worklisttools\">");
				t.append(g.T("SEARCH_INDEX")+"&nbsp;");
				t.append("<input type=\"text\" id=\""+HTMLTool.getFormInputId(ctx.formName, "sindex")+"\" name=\"sindex\" value=\""+Tool.toHTML(searchIndex)+"\" class=\"normal\" tabindex=\""+(ctx.tab++)+"\"/>");
				t.append("&nbsp;</p></td>");
			}
			t.append("<td class=\"worklisttools\"><p class=\"worklisttools\">");
			t.append(g.T("OBJECT")+"&nbsp;");
			t.append("<select id=\""+HTMLTool.getFormInputId(ctx.formName, "sobject")+"\" class=\"normal\" name=\"sobject\" tabindex=\""+(ctx.tab++)+"\">");
			t.append("<option id=\""+HTMLTool.getFormInputId(ctx.formName, "sobject_empty")+"\"\" value=\"\"></option>");
			
			List<String> granted = g.getObjects();
			// Only the part before the first dot names the parent field whose allowed object list
			// restricts the choices.
			String pfield = Tool.isEmpty(parentField) ? null : (parentField.indexOf('.')>0 ? parentField.substring(0, parentField.indexOf('.')) : parentField);
			List<String> limited = (parentObj==null || Tool.isEmpty(pfield)) ? null : parentObj.getInput(pfield).getMetaObjectList();
			// The query lists translated labels of objects with a database table. It is restricted
			// to objects the user can access and, when set, to the parent field's allowed list. An
			// empty allowed set ends as "in (null)", which matches no object.
			String sql = "select o.obj_name, t.tsl_value from m_translate t, m_object o where t.tsl_id=o.row_id and t.tsl_type='O' and t.tsl_lang in ('"+g.getLang()+"','ANY') and o.obj_dbtable is not null "
							+" and o.obj_dbtable <> 'select' " 
							+" and o.obj_name in (";
			for (int i=0; i<granted.size(); i++)
			{
				String name = granted.get(i);
				if (g.accessObject(name) && (limited==null || limited.contains(name)))
					sql += "'"+name+"',";
			}
			sql = (sql.endsWith(",") ? sql.substring(0, sql.length()-1) : sql+"null")+") order by t.tsl_value asc";
			List<String[]> labels = g.query(sql);
			for (int i=0; i<labels.size(); i++)
			{
				String[] val = labels.get(i);
				t.append("<option id=\""+HTMLTool.getFormInputId(ctx.formName, "so_"+val[0])+"\" value=\""+val[0]+"\""+(val[0].equals(searchObject)?" selected":"")+">");
				// Rows are ordered by label, so equal labels sit next to each other. Those rows
				// get the object name appended, for example "Contact (A)" and "Contact (B)".
				if (i>0 && labels.get(i-1)[1].equals(val[1]) || i<labels.size()-1 && labels.get(i+1)[1].equals(val[1]))
					t.append(Tool.toHTML(val[1]+" ("+val[0]+")"));
				else
					t.append(Tool.toHTML(val[1]));
				t.append("</option>");
			}
			t.append("</select>&nbsp;");
			t.append("<input type=\"submit\" class=\"button\" value=\""+g.T("SEARCH")+"\" id=\""+HTMLTool.getFormButtonId(ctx.formName, "bsearch")+"\" onclick=\"getField('action', '"+ctx.formName+"').value='search'\" tabindex=\""+(ctx.tab++)+"\">");
			t.append("</p></td>");
			t.append("</tr></table></div>");
			ctx.focusField = "sindex";
		}
		return t.toString();
	}

	// Search field
	public static void setSearchFilter(Grant g, ObjectDB obj, ObjectField f, String searchField, String searchValue)
	{
		int type = f.getType();

		if (f.getInput().equals(searchField))
		{
			if (type==ObjectField.TYPE_BOOLEAN)
			{
				searchValue = searchValue.trim().toLowerCase();
				String yes = g.T("YES").toLowerCase();
				// Empty input matches all. A true-like value, or one whose first letter matches
				// the translated YES, gives "1", and anything else gives "0". With YES="Yes", "y"
				// gives 1 and "no" gives 0.
				f.setFilter(Tool.isEmpty(searchValue) ? "%" : (Tool.isTrue(searchValue) || searchValue.charAt(0)==yes.charAt(0) ? "1" : "0"));
			}
			else if (type==ObjectField.TYPE_FLOAT
					|| type==ObjectField.TYPE_INT
					|| type==ObjectField.TYPE_BIGDECIMAL 
					|| type==ObjectField.TYPE_DATE 
					|| type==ObjectField.TYPE_TIME 
					|| type==ObjectField.TYPE_DATETIME)
			{
				f.setFilter(Tool.isEmpty(searchValue) ? "%" : obj.convertFilterToService(f, searchValue));
			}
			else if (type==ObjectField.TYPE_ENUM)
			{
				// Enum search turns the typed label into its code; an unknown label gives "%" (no
				// restriction).
				String filter = obj.getCode(searchField, searchValue);
				f.setFilter(Tool.isEmpty(filter) ? "%" : filter);
			}
			else
				f.setFilter(obj.convertFilterToService(f, searchValue + "%"));
		}
		else
			f.setFilter("%");
	}

	// Bottom list
	private String getBottomList(ObjectDB obj)
	{
		StringBuilder t = new StringBuilder();
		t.append("<div class=\"worklistborder\">");
		t.append("<table class=\"worklist\" style=\"width: 100%;\">");
		t.append("<tr><td class=\"worklisttools\" style=\"width: 25%;\"><p class=\"worklisttools\">");
		t.append(m_html.T("SELECTED_REF"));
		t.append("</p></td><td class=\"worklisttools\" style=\"75%;\">");
		t.append("<input type=\"submit\" class=\"buttonaction\" value=\""+ m_html.T("ASSOCIATE") +"\" id=\"bassoc\" onclick=\"getField('action', '"+ctx.formName+"').value='assoc';\""+(m_btmList.isEmpty() ? " disabled ":"")+" tabindex=\""+(ctx.tab++)+"\"/>&nbsp;");
		t.append("<input type=\"submit\" class=\"button\" value=\""+ m_html.T("CANCEL") +"\" id=\"bclose\" onclick=\""+returnToObject+"; return false;\" tabindex=\""+(ctx.tab++)+"\"/>");
		t.append("</td></tr>");

		StringBuilder lst = new StringBuilder();
		lst.append("<tr><td class=\"workheadtools\">");
		// These two boxes toggle every rm checkbox on the client only, then refresh the remove
		// button state.
		lst.append("<input id=\"tog3\" type=\"checkbox\" name=\"tog3\" onclick=\"this.checked=true; toggleCheckBox(this,'rm'); enableBtn('rm','bremove',0);\" checked=\"checked\" tabindex=\""+(ctx.tab++)+"\" title=\""+m_html.T("SELECTALL")+"\"/>");
		lst.append("<input id=\"tog4\" type=\"checkbox\" name=\"tog4\" onclick=\"this.checked=false; toggleCheckBox(this,'rm'); enableBtn('rm','bremove',0);\" tabindex=\""+(ctx.tab++)+"\" title=\""+m_html.T("SELECTNONE")+"\"/>");
		lst.append("</td>");
		obj.setMoreOnList(false);
		lst.append(ObjectList.buildTdTitles(obj,ctx,false));
		lst.append("</tr>");

		boolean flag = false;
		int count = 0;

		// Sort of m_btmList
		List<String> sortedKeyList = new ArrayList<>(m_btmList.keySet());
		// Pending rows are shown sorted by ID as strings, so "10" comes before "9".
		Collections.sort(sortedKeyList);

		ctx.noAction = true;
		ctx.process = true;
		ctx.list = true;
		ctx.refSelect = true;

		for (String key: sortedKeyList)
		{
			String[] value = m_btmList.get(key);

			String line = ObjectList.buildTdLine(obj,value,m_html, ctx, count);

			String b = "<table><tr>"
					+"<td class=\"worktool\"><input id=\"rm_"+value[0]+"\" type=\"checkbox\" name=\"rm\" value=\""+value[0]+"\" onclick=\"enableBtn('rm','bremove',0);\" tabindex=\""+(ctx.tab++)+"\"/></td></tr>"
					+"</table>";
			lst.append("<tr class=\"worklist" + (flag?"alt":"") + "\">");
			lst.append("<td class=\"workfieldtools\">" +b+"</td>"+line+"</tr>");
			flag = !flag;
			count++;
		}

		t.append("<tr><td class=\"worklisttools\" colspan=\"2\">");
		t.append("<p class=\"worklisttools\">"+m_html.T("TOTAL")+": "+count);
		t.append("</p></td></tr>");
		t.append("</table>");
		t.append("<div class=\"workassociatebottom\">");
		t.append("<table class=\"worklist\" style=\"width: 100%;\">" + lst + "</table>");
		t.append("</div>");
		t.append("</div>");
		return t.toString();
	}

	// Actions bar
	private String getActionsBar(Grant g)
	{
		StringBuilder t = new StringBuilder();
		t.append("<table class=\"worklist\" style=\"width: 100%;\"><tr><td class=\"worklisttools\">");

		String js = "getField('action', '"+ctx.formName+"').value='select'; $('#f_"+ctx.formName+"')[0].submit();";
		String txt = Tool.toHTML(m_html.T("SELECT"));

		t.append("<img src=\""+ HTMLTool.getIconURL(g, "player/down")+"\" title=\""+txt+"\" onclick=\"$('#bselect').click();\">");
		t.append("<input type=\"button\" class=\"button\" value=\"" + txt + "\" id=\"bselect\" onclick=\"" + js +"\" tabindex=\"" + (ctx.tab++) + "\"/>&nbsp;");

		js = "getField('action', '"+ctx.formName+"').value='remove'; $('#f_"+ctx.formName+"')[0].submit();";
		txt = Tool.toHTML(m_html.T("DELETE"));

		t.append("<input type=\"button\" class=\"button\" value=\""+txt+"\" id=\"bremove\" onclick=\""+js+"\" tabindex=\""+(ctx.tab++)+"\"/>");
		t.append("<img src=\""+ HTMLTool.getIconURL(g, "player/up")+"\" title=\""+txt+"\" onclick=\"$('#bremove').click();\">");

		t.append("</td></tr></table>");
		return t.toString();
	}

	// Actions bar (Multiselect model)
	private String getActionModeler()
	{
		StringBuilder t = new StringBuilder();
		t.append("<table class=\"worklist\" style=\"width: 100%;\"><tr><td class=\"worklisttools\">");
		String js = "getField('action', '"+ctx.formName+"').value='selectmodel'; $('#f_"+ctx.formName+"')[0].submit();";
		String txt = Tool.toHTML(m_html.T("INSERT"));
		t.append("<input type=\"button\" class=\"buttonaction\" value=\""+txt+"\" id=\"bselect\" onclick=\""+js+"\" tabindex=\""+(ctx.tab++)+"\"/>&nbsp;");
		t.append("</td></tr></table>");
		return t.toString();
	}

	// Create the links
	private String associate(ObjectDB objSelect, ObjectDB parent, String parentId, String parentRefField, String link, String childRefField, Navigator nav)
	{
		if (link==null)
		{
			objSelect.resetFilters();
			StringBuilder js = new StringBuilder();
			for (Map.Entry<String,String[]> entry: m_btmList.entrySet())
			{
				String id = entry.getKey();
				if (objSelect.select(id))
				{
					objSelect.getInput(parentRefField).setValue(parentId);					
					ObjectForm.validateAndSave(objSelect,ctx,"HEAD",nav,js);
				}
			}	
			return HTMLTool.jsBlock(js.toString()+";"+returnToObject);
		}
		else
		{
			ObjectDB objLink = objSelect.getGrant().getObject("link_"+link, link);
			objLink.setParentObject(parent);
			objLink.setParentObjectRefField(parentRefField);

			// Test if others fields than parent and children foreign keys exist
			boolean found = false;
			int i=0;
			// Looks for any field, other than the two foreign keys, that is editable and visible
			// on the form, with its root field, when present, meeting the same test. Only such a
			// field needs user input first.
			while (!found && i<objLink.getFields().size())
			{
				ObjectField f = objLink.getField(i);
				ObjectField fk = objLink.getRootField(f);
				found = f.isUpdatableOnForm() 
						&& f.isVisibleOnForm() 
						&& !f.getInput().equals(parentRefField)
						&& !f.getInput().equals(childRefField)
						&& (fk==null || (fk.isUpdatableOnForm() && fk.isVisibleOnForm() && !fk.getInput().equals(parentRefField) && !fk.getInput().equals(childRefField)));
				i++;
			}
			if (found)
				return getForm(objLink,"form",parentId, parentRefField, childRefField, nav);
			else
			{
				StringBuilder js = new StringBuilder();
				for (Map.Entry<String,String[]> entry: m_btmList.entrySet())
				{
					String childId = entry.getKey();
					objLink.resetContextDefaultValues();
					objLink.applyConstraints(18);
					objLink.initCreate();
					// Setting the default row ID makes each save create a new link row.
					objLink.getRowIdField().setValue(ObjectField.DEFAULT_ROW_ID);
					objLink.populateForeignKey(parentRefField, parentId, false, true);
					objLink.populateForeignKey(childRefField, childId, false, true);										
					ObjectForm.validateAndSave(objLink,ctx,"HEAD",nav,js);
				}
				return HTMLTool.jsBlock(js.toString()+";"+returnToObject);						
			}
		}
	}

	// Generates the form which allows to specify the link fields values
	private String getForm(ObjectDB objLink, String action, String parentId, String parentRefField, String childRefField, Navigator nav)
	{
		StringBuilder t = new StringBuilder();

		objLink.resetContextDefaultValues();
		objLink.setRowId(ObjectField.DEFAULT_ROW_ID);
		// Both foreign keys are hidden because they are filled from the parent and from each
		// pending row.
		objLink.getInput(parentRefField).setVisibility(ObjectField.VIS_HIDDEN);
		objLink.getInput(childRefField).setVisibility(ObjectField.VIS_HIDDEN);

		if ("save".equals(action))
		{
			// Posted values are loaded once and then reused for every pending row.
			ObjectForm.loadValues(objLink, objLink.getRowIdField(),ctx);
			
			objLink.populateForeignKey(parentRefField, parentId, false, true);

			StringBuilder js = new StringBuilder();
			for (Map.Entry<String,String[]> entry: m_btmList.entrySet())
			{
				String childId = entry.getKey();
				objLink.populateForeignKey(childRefField, childId, false, true);
				objLink.resetFilters();
				// Functional-key fields not referenced elsewhere become filters, so the search
				// finds an existing link for this parent and child pair.
				for (int j=0; j<objLink.getFields().size(); j++)
				{
					ObjectField f = objLink.getField(j);
					if (f.isFunctId() && !f.isReferenced())
						f.setFilter(f.getValue());
				}
				List<String[]> exist = objLink.search(true);
				if (!exist.isEmpty())
				{
					String[] row = exist.get(0);
					objLink.setRowId(row[0]);
					// Update the time stamp
					if (objLink.useTimeStamp()) 
						objLink.setFieldValue("updated_dt",row[objLink.getFieldIndex("updated_dt")]);
				}
				else
					objLink.setRowId(ObjectField.DEFAULT_ROW_ID);
	
				ObjectForm.validateAndSave(objLink,ctx,"HEAD",nav,js);
			}
			// With no messages, the pop-up goes back to the parent; otherwise the form is rendered
			// again showing the messages.
			if (ctx.messages.isEmpty())
				return HTMLTool.jsBlock(js.toString()+";"+returnToObject);						
		}

		boolean inlinedMsg = Tool.isTrue(objLink.getParameter("FORM_INLINED_MESSAGE", objLink.getGrant().getParameter("FORM_INLINED_MESSAGE")));
		t.append(ObjectFormTemplate.displayMessages(objLink, ctx, inlinedMsg, "HEAD"));
		t.append("<table class=\"workform\">");

		objLink.resetValues(true);
		objLink.populate(false);

		// Context flags switch the template to create and associate mode; the save button then
		// posts 'save', which display routes back here.
		ctx.create = true;
		ctx.saveAction = false;
		ctx.noAction = false;
		ctx.process = false;
		ctx.associate = true;
		ctx.apply(objLink);

		ObjectTemplateParser parser = new ObjectTemplateParser(objLink);
		String parsedTemplate = parser.apply(objLink.getTemplateRoot(), ctx, m_html,nav,null,null,true);
		t.append("<tr><td>").append(parsedTemplate).append("</td></tr>");

		t.append("<tr><td class=\"worksubmit\">");
		t.append("<input type=\"submit\" id=\"b_save\" class=\"button\" value=\""+m_html.T("SAVE")+"\" onclick=\"getField('action', '"+ctx.formName+"').value='save';\" />&nbsp;");
		t.append("<input type=\"submit\" id=\"b_cancel\" class=\"button\" value=\""+m_html.T("CANCEL")+"\" onclick=\""+returnToObject+"; return false;\" />");
		t.append("</td></tr>");
		t.append("</table>");

		String page = HTMLTool.title(m_html.getGrant(),Tool.toHTML(m_html.T("UPDALL")+" "+objLink.getDisplay()),(objLink.getIconCode()==null?"object":objLink.getIconCode()),null,null, m_html.T("UPDALLVAL"));
		page += HTMLTool.border(t.toString(),null,null);

		return page;
	}

	// Search object within index 
	private String searchObject(Grant g, String searchIndex, String searchObject, ObjectDB parentObj, String parentField, String targetForm)
	{
		StringBuilder html = new StringBuilder();

		html.append(getSearchBar(g, null, ctx, null, null, null, false,searchIndex, searchObject,parentObj,parentField,targetForm));
		if (!Tool.isEmpty(searchIndex))
			html.append(indexList(g,searchIndex, searchObject,parentObj,parentField, targetForm));
		else if (! Tool.isEmpty(searchObject))
		{
			String url = HTMLPage.getReferenceSelectURL(searchObject, null, "parent="+parentObj.getName()+"&parentInst="+parentObj.getInstanceName()+"&parentField="+parentField+"&form="+targetForm);
			String js = "document.location.replace('"+Tool.toJS(url)+"');";
			html.append(HTMLTool.jsBlock(js));
		}
		return HTMLTool.title(g, Tool.toHTML(m_html.T("SELECT")), "object", "link",null,null) + html.toString();
	}

	// Find candidates in index and display results
	private String indexList(Grant g, String searchIndex, String searchObject, ObjectDB parentObj, String parentField, String targetForm)
	{
		StringBuilder t = new StringBuilder();
		List<SearchItem> r = null;
		String err = null;

		String pfield = Tool.isEmpty(parentField) ? null : (parentField.indexOf('.')>0 ? parentField.substring(0, parentField.indexOf('.')) : parentField);
		List<String> limited = (parentObj==null || Tool.isEmpty(pfield)) ? null : parentObj.getInput(pfield).getMetaObjectList();

		try
		{
			if (!Tool.isEmpty(searchObject))
			{
				List<String> single = new ArrayList<>(1);
				single.add(searchObject);
				r = IndexCore.searchIndex(g, searchIndex, single);
			}
			else
			{
				if (limited!=null)
					r = IndexCore.searchIndex(g, searchIndex,limited);
				else
					r = IndexCore.searchIndex(g, searchIndex,null);
			}
		}
		catch (Exception e)
		{
			err = e.getMessage();
		}

		if (!Tool.isEmpty(err))
			t.append("<table><tr><td>"+m_html.error(err)+"</td></tr></table>");

		String parentDivId = HTMLTool.getFormDivId(targetForm, "obj_"+parentField);
		
		StringBuilder js = new StringBuilder();
		for (int i=0; r!=null && i<r.size(); i++)
		{
			SearchItem item = r.get(i);
			// Results are checked again against the allowed list. Items without values are loaded
			// by row ID, and items whose row cannot be selected are skipped.
			if (limited==null || limited.contains(item.object))
			{
				ObjectDB obj = g.getMainObject(item.object);
				if (item.values==null)
				{
					obj.resetFilters();
					if (obj.select(item.row_id))
						item.setValues(obj.getValues());
				}
				else
					obj.setValues(item.values);

				if(item.values!=null)
				{
					// Each result gets an upN() function and a summary block with a hover class;
					// the summary link calls that function.
					String script = "up"+i+"()";
					js.append("function "+script+" { "+ getUpdateParentObjScript(obj, parentObj, targetForm, parentDivId, parentField)+"}\n");
					
					String divId = "idx_"+obj.getName()+"_"+item.row_id;
					t.append("<div id=\""+divId+"\" class=\"searchresult\" onmouseover=\"this.className='searchresult sron';\" onmouseout=\"this.className='searchresult'\">");
					t.append(ObjectIndex.getObjectSummary(obj, "javascript:"+script, false, true, null, divId, m_html, ctx.params, i));
					t.append("</div>");
				}
			}
		}
		if (js.length()>0)
			t.append(HTMLTool.jsBlock(js.toString()));

		return t.toString();
	}
	
	// Script updating the parent object reference field with the selected object
	private String getUpdateParentObjScript(ObjectDB obj, ObjectDB parentObj, String targetForm, String parentDivId, String parentField) {
		// The value sent is "objectName:rowId", for example "Contact:42". The thumbnail, a
		// "display: key label" label and the key search text go along, plus the parent object name
		// when known, before the pop-up closes.
		String val = obj.getName()+":"+obj.getRowId();
		String img = ObjectFormTemplate.getThumbnailImage(obj);
		String label = obj.getDisplay()+": "+obj.getUserKeyLabel(null);
		String desc = obj.getUserKeySearch(null);
		return "updateParentObj(window.parent, '"+Tool.toJS(targetForm)+"', '"+Tool.toJS(parentDivId)+"', '"+Tool.toJS(parentField)+"', '"+Tool.toJS(val)+"', '" + Tool.toJS(img) + "', '" + Tool.toJS(label) + "', '" + Tool.toJS(desc) + "'"+ (parentObj==null ? "" : ", '"+parentObj.getName()+"'")+ ");"+CLOSE_JS;
	}
}
