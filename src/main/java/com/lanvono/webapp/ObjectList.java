/*
 * Renders an ObjectDB's current search result as an HTML list table and handles the list-level
 * requests posted back to that list. The static display method locks the object and interprets the
 * action parameter: search, filter row, sort, paging, custom actions, grid add/edit/save/cancel,
 * bulk update or delete, and tree open or close. It updates the object's filters, orders, page and
 * edit mode, then either returns early with a "REDIRECT:" string or a script block, or assembles
 * the table. The table is built from the pagination cells, the header row, the title row, one
 * buildTrLine per row (each calling buildActions and buildTdLine) and the footer. All of these
 * share one ObjectContextWeb whose cols, tab counter, bulk flag and plus-menu maps pass state
 * between them, so their order matters. Failed grid saves and bulk deletes leave per-row messages
 * and values in the object's EDITLISTMSG, EDITLISTDATA and DELETELISTMSG parameters, and the next
 * display shows them.
 */
package com.lanvono.webapp;

import com.lanvono.util.Action;
import com.lanvono.util.Agenda;
import com.lanvono.util.AppLog;
import com.lanvono.util.Crosstab;
import com.lanvono.util.FieldArea;
import com.lanvono.util.Grant;
import com.lanvono.util.Graphic;
import com.lanvono.util.Link;
import com.lanvono.util.LinkDatamap;
import com.lanvono.util.Message;
import com.lanvono.util.ObjectContext;
import com.lanvono.util.ObjectCore;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.ObjectNode;
import com.lanvono.util.PlaceMap;
import com.lanvono.util.PrintTemplate;
import com.lanvono.util.Timesheet;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.DocTool;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.util.tools.HTTPTool;
import com.lanvono.webapp.tools.ServletParameters;
import com.lanvono.webapp.tools.ServletTool;
import com.lanvono.webapp.websockets.Events;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The instance only remembers the page given to init; every rendering step is a static method that
 * takes the page, object and context explicitly, so the instance overloads of display are thin
 * wrappers.
 */
public class ObjectList implements Serializable
{
 	private static final long serialVersionUID = 1L;

	/**
	 * Parent HTML page
	 */
	protected HTMLPage m_html	= null;

	/**
	 * Initializes with parent HTML page
	 */
	public void init(HTMLPage p)
	{
		// Stored as the page used by the two instance display overloads; init must run before
		// them, because the static display calls getSession on that page.
		m_html	= p;
	}

	/**
	 * Display object instance list
	 * @param params Request parameters
	 * @param obj Object database instance
	 * @param nav Navigator
	 * @param parent Parent object
	 * @return HTML required to display list
	 */
	public String display(ServletParameters params, ObjectDB obj, Navigator nav, ObjectDB parent) throws Exception
	{
		return display(params, obj, nav, parent, true);
	}

	/**
	 * Display object instance list
	 * @param params Request parameters
	 * @param obj Object database instance
	 * @param nav Navigator
	 * @param parent Parent object
	 * @param title Display title
	 * @return HTML required to display list
	 */
	public String display(ServletParameters params, ObjectDB obj, Navigator nav, ObjectDB parent, boolean title) throws Exception
	{
		// The action falls back to "list" when the request has none; divId and the three override
		// URLs are passed as null so the static method derives its own defaults.
		return display(params.getParameter("action","list"), params, obj, nav,  parent, title, null, m_html, null, null, null);
	}

	/**
	 * Display object instance list
	 * @param action Display action (list, listadd, listedit, listcancel, etc.)
	 * @param params Request parameters
	 * @param obj Object database instance
	 * @param nav Navigator
	 * @param parent Parent object
	 * @param title Display title
	 * @param divId Div identifier for panel display
	 * @param page HTML page
	 * @param createURL Create form override URL (<code>null</code> for default URL)
	 * @param searchURL Search override URL (<code>null</code> for default URL)
	 * @param listURL List override URL (<code>null</code> for default URL)
	 * @return HTML required to display list
	 */
	public static String display(String action, ServletParameters params, ObjectDB obj, Navigator nav, ObjectDB parent, boolean title, String divId, HTMLPage page, String createURL, String searchURL, String listURL) throws Exception
	{
		StringBuilder html = new StringBuilder();

		// A null object skips all processing, and the method returns an empty string.
		if (obj != null)
		{
			// Every read and write of the object's filters, orders, page, selection, edit mode and
			// current values below happens under this monitor, so concurrent requests on the same
			// object instance cannot interleave their resets and searches.
			synchronized (obj)
			{ // SYNCHRONIZED BLOCK TO RESET OR UPDATE DISPLAY INFOS

				// The default search and list URLs are computed once here so that the redirects,
				// pagination links and header buttons further down all use the same targets.
				if (searchURL == null) searchURL = HTMLTool.getSearchURL(obj, null);
				if (listURL == null) listURL = HTMLTool.getListURL(obj, null);

				// Resets the object's current values before any select, search or row rendering in
				// this request.
				obj.resetValues();

				// Creating form context (needed to update the items)
				ObjectContextWeb ctx = new ObjectContextWeb("objectform", action, params, page.getSession());
				// The context carries the per-request rendering state read and written by every
				// builder below; the list flag marks it as a list context rather than a
				// single-record form.
				ctx.list = true;

				// Normalized only after the context was built, so the string comparisons below
				// never meet null while the context keeps the raw value.
				if (action == null) action = "";

				// searchby comes from the in-list filter row, built by buildTrTitle; it is also
				// treated as a search, but it only applies the fields whose sby__ inputs were
				// posted.
				boolean searchBy = "searchby".equals(action);
				boolean search = "search".equals(action) || searchBy;
				// A named home instance renders inside a home-page div, and the links below then
				// use openInDiv with the divid instead of reloading the work frame.
				ctx.home = (obj.getInstanceName() != null && obj.isHomeInstance()); // a form can be identified by instances names
				String d = params.getParameter("divid");
				// A divid from the request is accepted only if made of word characters, dots,
				// colons and hyphens, because it is concatenated into jQuery selectors, JavaScript
				// strings and URLs; otherwise the caller's divId is kept.
				ctx.divId = d != null && d.matches("[\\w.:-]+") ? d : divId;
				ctx.parent = parent;
				ctx.parentId = parent != null ? parent.getRowId() : null;

				String parentform = getParentForm(ctx.params);
				// Example: parent instance the_A with list instance the_B gives the form name
				// the_A_the_B_list, and no parent gives the_B_list. A valid parentform parameter
				// replaces it so that grid inputs post within the parent's form.
				ctx.formName = parentform != null ? parentform: ((ctx.parent != null ? ctx.parent.getInstanceName()+"_" : "")+obj.getInstanceName()+"_list");

				String process = params.getParameter("process");
				// Process mode replaces navigation links with form-submitting buttons in the
				// pagination and suppresses most action buttons in the header and rows.
				ctx.process = (process != null && "true".equals(process));

				// child_id names the clicked row when a row action is posted from a panel (see
				// buildActions). Otherwise, for a main list only, the row id is read from the
				// parameter named after the row-id field, and then from row_id.
				String rowId = params.getParameter("child_id");
				if (ctx.parent == null && rowId == null) 
				{
					rowId = params.getParameter(obj.getRowIdField().getName());
					if (rowId == null) rowId = params.getParameter("row_id");
				} 


				String msg = params.getParameter("_msg");
				// A message passed by redirect, for example after a custom action returns to the
				// parent form, is shown in the list's message area.
				if (msg != null) ctx.addMessage(obj, msg,  obj.getGrant());

			  // Collects JavaScript produced while processing the request; many branches return it
			  // alone as a script block in place of the list HTML.
			  StringBuilder js=new StringBuilder();
				String actName = null;
				// Runs a named action, on one row when a row id is given and found, otherwise on
				// the object itself. On success it navigates to the action URL, reloads the home
				// page, or returns to the parent form carrying the message; otherwise the message
				// is shown above the list. Any exception is logged and the list is rendered
				// normally.
				if ("custom".equals(action))
				{
					String invokeMsg = null;
					try
					{
						actName = params.getParameter("actName");
						Action a = obj.getAction(actName);
						// An unknown row id only adds NO_ROW_FOUND; the action is not invoked.
						if (!Tool.isEmpty(rowId) && !obj.select(rowId))
							ctx.addMessage(obj, "NO_ROW_FOUND", obj.getGrant());
						else
						{
							invokeMsg = obj.invokeAction(a);
							// An empty result or a message that Message.isError does not flag
							// counts as success and triggers the navigation below.
							if(Tool.isEmpty(invokeMsg) || !Message.isError(invokeMsg))
							{
								js.append(Events.pushObject("action", obj, a.getName(), rowId));
								// URLs that begin with javascript: are not navigated to here; such
								// actions fall through to the home-reload or parent-return
								// handling.
								if (!Tool.isEmpty(a.getURL()) && !a.getURL().startsWith("javascript:"))
								{
									// The action URL gets the object, instance and row id as query
									// parameters; rowId may be null here when the action was run
									// on the object rather than on a row.
									String url = a.extractURL(obj, "object=" + obj.getName() + "&inst=" + obj.getInstanceName()+"&row_id="+rowId);
									js.append("Lanvono.UI.showLoading({ callback: function() { document.location.replace('"+url+"'); } });");
									return HTMLTool.jsBlock(js.toString());
								}
								else
								{
									if (obj.isHomeInstance()) 
									{
										js.append("Lanvono.UI.showLoading({ callback: function() { document.location.reload(true); } });");
										return HTMLTool.jsBlock(js.toString());
									} 
									else if  (parent != null) 
									{
										// The result message travels URL-encoded in _msg, and
										// display picks it up again when the parent's panel is
										// rendered.
										String url = HTMLTool.getFormURL(parent, "_msg=" + HTTPTool.encode(invokeMsg));
										js.append("Lanvono.UI.showLoading({ callback: function() { document.location.replace('"+url+"'); } });");
										return HTMLTool.jsBlock(js.toString());
									}
								}
							}
							// Reached when nothing returned early, for example a main list with no
							// action URL, or an error message, which is then shown above the list.
							if (!Tool.isEmpty(invokeMsg))
								ctx.addMessage(obj, invokeMsg, obj.getGrant());
						}
					}
					catch (Exception e)
					{ 
						AppLog.log("ECORED0001", ObjectList.class, "display", "Action call fault " + actName, e);
					}
				}

				// Reset current filters values
				if ("searchreset".equals(action))
				{
					// Reset clears pending grid and delete messages, all row selections and the
					// filters, and goes back to the first page before the list is searched again.
					obj.removeParameter("EDITLISTMSG");
					obj.removeParameter("EDITLISTDATA");
					obj.removeParameter("DELETELISTMSG");
					obj.setCurrentPage(0);
					obj.listUnselectAll();
					obj.resetFilters(false);
				}
				else if (search)
				{
					// Remove list edition parameters first
					obj.removeParameter("EDITLISTMSG");
					obj.removeParameter("EDITLISTDATA");
					obj.removeParameter("DELETELISTMSG");

					// A search restarts at page 0 with no selection; for a main list the
					// navigator's railway is also reset.
					obj.setCurrentPage(0);
					obj.listUnselectAll();
					if (nav != null && ctx.parent == null) nav.resetRailway();

					// Copying fields in GUI objects
					for (int i = 0; i < obj.getFields().size(); i++)
					{
						// Copies each field's posted search input into its filter, dispatching on
						// type: dates use filter bounds, multi-choice enums use a multi filter,
						// and every field may also get a sort rank.
						ObjectField f = obj.getField(i);
						int type = f.getType();
						String input = f.getInput();
						// In searchby mode the inputs are the sby__ copies from the filter row, so
						// the field input name is looked up as sby__name.
						if (searchBy) input = "sby__"+input;

						String fp = params.getParameter(input);

						// A full search overwrites every field's filter and turns a missing or
						// empty value into %; searchby only touches fields whose input was posted,
						// so the other filters stay as they were.
						if (!searchBy || fp!=null)
						{
							String filter = obj.convertFilterToService(f, fp);
							if (ServletTool.isEmpty(filter)) filter = "%";
							f.setFilter(filter);
						}

						if(type==ObjectField.TYPE_DATE || type==ObjectField.TYPE_DATETIME || type==ObjectField.TYPE_TIME)
						{
							// Period search keeps the main filter at % and stores the bounds from
							// the dmin__ and dmax__ inputs; an empty or znull bound becomes %, so
							// one open bound still filters on the other.
							if(f.getSearch()==ObjectField.SEARCH_PERIOD)
							{
								// Set main filter too, to have it applied
								f.setFilter("%");

								fp = params.getParameter("dmin__"+input);
								if (!searchBy || fp!=null)
								{
									String dmin = obj.convertFilterToService(f, fp);
									if (Tool.isEmpty(dmin) || "znull".equals(dmin)) dmin = "%";
									f.setFilterDateMin(dmin);
								}
								fp = params.getParameter("dmax__"+input);
								if (!searchBy || fp!=null)
								{
									String dmax = obj.convertFilterToService(f, fp);
									if (Tool.isEmpty(dmax) || "znull".equals(dmax)) dmax = "%";
									f.setFilterDateMax(dmax);
								}
							}
							else
							{
								// A single date value is used as the filter and as both bounds; as
								// above, empty or znull becomes %.
								fp = params.getParameter(input);
								if (!searchBy || fp!=null)
								{
									String dfilter = obj.convertFilterToService(f, fp);
									if (Tool.isEmpty(dfilter) || "znull".equals(dfilter)) dfilter = "%";
									f.setFilter(dfilter);
									f.setFilterDateMin(dfilter);
									f.setFilterDateMax(dfilter);
								}
							}
						}	
						else if ((type==ObjectField.TYPE_ENUM || type==ObjectField.TYPE_ENUM_MULTI) && (f.getSearch()==ObjectField.SEARCH_MULTI_CHECK || f.getSearch()==ObjectField.SEARCH_MULTI_LIST))
						{
							// The filter row posts a multi-choice value as one semicolon-joined
							// string, so "A;B" becomes {A, B}; the search form posts repeated
							// parameters, which are read as an array.
							if (searchBy)
							{
								fp = params.getParameter(input);
								if(fp != null)
									f.setMultiFilter(fp.split(";"));
							}
							else
							{
								String[] mfilter = params.getParameters(input);
								if(mfilter != null)
									f.setMultiFilter(mfilter); 
							}
						}

						// order__ gives a field's sort rank, and empty or znull gives 0. If desc__
						// is true the rank is negated, so rank 2 descending is stored as -2.
						// Integer.parseInt throws on any other non-numeric text.
						String ord = params.getParameter("order__"+input);
						if (ord != null)
						{
							f.setOrder((ord != null && ord.length() != 0 && !"znull".equals(ord)) ?
								Integer.parseInt(ord) : 0);
							String desc = params.getParameter("desc__"+input);
							if (Tool.isTrue(desc))
								f.setOrder(- f.getOrder());
						}
					}

					if (obj.isListTree())
					{
						// The tree parameter defaults to refresh, so a search frees the cached
						// tree unless the request explicitly asks otherwise.
						String a = params.getParameter("tree", "refresh");
						if ("refresh".equals(a)) obj.freeListTree();
					}

					// Affecting parameter values (in search mode)
					List<String> errs = obj.validateSearch();
					// Only the first validation error is reported. Panels and full searches
					// redirect, to the panel URL or the search form, while a searchby on a main
					// list keeps rendering with the error in the message area.
					if (!Tool.isEmpty(errs))
					{
						// The target is the search form after a full search and the list after a
						// searchby; a panel rebuilds its own URL with view, tabs, parentform and
						// divid so that it reopens in the same div.
						String surl = ctx.parent == null ? (search && !searchBy ? searchURL : listURL) :
							HTMLTool.getPanelURL(ctx.parent, "view="+HTTPTool.encode(ctx.params.getParameter("view"))+ (ctx.params.getParameter("tabs") == null ? "" : "&tabs=true")+ (parentform == null ? "" : "&parentform="+parentform)+"&divid="+ctx.divId);
						if (ctx.parent != null || !searchBy)
						{
							// Main lists pass the error as z_error, while panels pass it as
							// _msgview.
							String msgurl = ctx.parent == null ? "&z_error=" : "&_msgview=";
							String url = surl + msgurl + HTTPTool.encode("ERR_VALIDATESEARCH:"+ page.T(Message.getCode(errs.get(0))));
							// With no queued JavaScript a plain REDIRECT: string is returned;
							// otherwise the navigation is appended to the script so the queued
							// code still runs before the location changes.
							if(js.length() == 0) return "REDIRECT:"+url;
							js.append("Lanvono.UI.showLoading({ callback: function() { document.location.replace('"+url+"'); } });");
							return HTMLTool.jsBlock(js.toString());
						}
						else
							ctx.addMessage(obj, "ERR_VALIDATESEARCH:"+ page.T(Message.getCode(errs.get(0))), obj.getGrant());
					}
				}

				// Sorting
				String sort_asc = params.getParameter("sort_asc");
				// Clicking a column arrow replaces all existing orders with a single-field order;
				// if both sort_asc and sort_desc are present, the descending one wins because it
				// resets and sets last.
				if (sort_asc != null)
				{
					obj.resetOrders(true);
					ObjectField f = obj.getInput(sort_asc);
					if (f != null) f.setOrder(1);
				}
				String sort_desc = params.getParameter("sort_desc");
				if (sort_desc != null)
				{
					obj.resetOrders(true);
					ObjectField f = obj.getInput(sort_desc);
					if (f != null) f.setOrder(-1);
				}

				// Checking hasMoreOnList parameter
				boolean hasMoreOnList = obj.hasMoreOnList();
				// The more parameter switches the object between its short and extended column
				// sets; values that Tool treats as neither true nor false leave the current
				// setting.
				if (hasMoreOnList)
				{
					String more = params.getParameter("more");
					if (Tool.isTrue(more)) obj.setMoreOnList(true);
					if (Tool.isFalse(more)) obj.setMoreOnList(false);
				}

				// Creating list edition list state (standard or new mode)
				boolean editList = obj.canListAccessNewLine() || obj.isListEditable();
				// Edit mode is kept on the object between requests, so only these three actions
				// change it; any other action renders in whatever mode the previous request left.
				String editContext = null;
				if(editList)
				{
					// listadd needs create rights and listedit needs update rights, while
					// listcancel needs none. Each clears the pending grid and delete messages so
					// that stale errors do not reappear.
					if (obj.getGrant().accessCreate(obj.getName()) && "listadd".equals(action))
					{
						obj.setListEditMode(ObjectCore.LIST_ADD);
						obj.removeParameter("EDITLISTMSG");
						obj.removeParameter("EDITLISTDATA");
						obj.removeParameter("DELETELISTMSG");
						editContext = "new";
					}
					else if (obj.getGrant().accessUpdate(obj.getName()) && "listedit".equals(action))
					{
						obj.setListEditMode(ObjectCore.LIST_EDIT);
						obj.removeParameter("EDITLISTMSG");
						obj.removeParameter("EDITLISTDATA");
						obj.removeParameter("DELETELISTMSG");
						editContext = "rows";
					}
					else if ("listcancel".equals(action)) 
					{
						obj.setListEditMode(ObjectCore.LIST_READ);
						obj.removeParameter("EDITLISTMSG");
						obj.removeParameter("EDITLISTDATA");
						obj.removeParameter("DELETELISTMSG");
					}
				}

				// Applying context according to mode
				ctx.apply(obj, editContext);

				// Creation links / URL / Form creation
				if (createURL == null && ctx.createFormEnabled)
				{
					// The default create URL targets whatever getTargetObject maps the default row
					// id to, which may be another object or instance than the list's own.
					String[] t = obj.getTargetObject(ObjectField.DEFAULT_ROW_ID, null);
					createURL = HTMLTool.getFormURL(t[0], t[1], t[2], null);
				}

				// Updating all accessible rows of the list
				if ("updall".equals(action) && obj.getGrant().accessUpdate(obj.getName()))
				{
					// A null selection list means every row counts as selected (rows render
					// checked and disabled in buildActions), so only an empty list blocks the
					// update-all page and shows a warning instead.
					List<String> selectedIds = obj.getSelectedIds();
					if (!obj.canSelectRow() || selectedIds == null || !selectedIds.isEmpty())
					{
						String url = HTMLTool.getUpdateAllURL(obj);
						js.append("Lanvono.UI.showLoading({ callback: function() { document.location.replace('"+Tool.toJS(url)+"'); } });");
						return HTMLTool.jsBlock(js.toString());
					}

					ctx.addMessage(obj, "NO_SELECTION#WARNING", obj.getGrant());
				}

				// Deleting all accessible rows of the list
				if ("delall".equals(action) && obj.getGrant().accessDelete(obj.getName()))
				{
					// After the bulk delete, panels and home instances are reloaded through the
					// navigator URL, while a main list falls through and re-renders with any
					// per-row delete errors.
					deleteAll(obj, ctx, js);
					if ( parent != null || obj.isHomeInstance()) 
					{
						js.append("Lanvono.UI.showLoading({ callback: function() { document.location.replace('"+Tool.toJS(nav.getURL())+"'); } });");
						return HTMLTool.jsBlock(js.toString());
					}
				}
				// Edition of all accessible rows of the list
				if(editList && "listsave".equals(action))
				{
					// Saving "row" of the "grid/table"
					saveList(obj, ctx, nav, js);
					// After saving, home instances redirect and panels reload through a script; a
					// main list falls through and re-renders, showing the per-row errors that
					// saveList stored under EDITLISTMSG.
					if ( obj.isHomeInstance())
						return "REDIRECT:"+nav.getURL();
					else if (parent != null)
					{
						js.append("Lanvono.UI.showLoading({ callback: function() { document.location.replace('"+nav.getURL()+"'); } });");
						return HTMLTool.jsBlock(js.toString());
					}
				}
				// Refresh undo/redo buttons
				js.append(Application.refreshUndoRedo(obj.getGrant()));
				// Queues scripts to refresh undo/redo, modelers and the list event push for this
				// object, so they appear in the final script block.
				js.append(Application.updateModelers(obj.getGrant(), obj.getName(), null, null));
				js.append(Events.pushObject("list", obj, null, null));

				// Counting objects (before limitation if any)
				int size = obj.getListSize();
				// The total is the match count before page limiting; if it comes back 0, it is
				// replaced after the search by the number of fetched rows.
				long count = obj.getCount(size);
				if (ctx.divId != null)
					js.append("$('span[id^=_count_"+ctx.divId+"]').text(' ("+count+")');");

				// Checking select from navigation
				String idx = search ? "first" : params.getParameter("idx");
				// A search always opens the first page; otherwise idx selects the page and
				// defaults to the current one. first and last are case-insensitive, and numbers
				// are clamped, so idx=7 with a maximum page of 4 shows page 4 and non-numbers give
				// 0.
				if(Tool.isEmpty(idx)) idx = String.valueOf(obj.getCurrentPage());
				if ("last".equalsIgnoreCase(idx))
				{
					obj.setCurrentPage(obj.getMaxPage());
				}
				else if ("first".equalsIgnoreCase(idx))
				{
					obj.setCurrentPage(0);
				}
				else 
				{
					int p = Tool.parseInt(idx, 0);
					if (p < 0) p = 0;
					if (p > obj.getMaxPage()) p = obj.getMaxPage();
					obj.setCurrentPage(p);
				}

				// Retrieving list
				List<?> rs = null;

				// Tree
				if (obj.isListTree())
				{
					// In tree mode treeopen loads one level below the clicked node and marks it
					// open, treeclose only marks it closed, and any other action rebuilds the tree
					// from a fresh search; in every case the visible nodes are then flattened into
					// rs.
					ObjectNode root = obj.getListTree();
					if ("treeopen".equals(action))
					{
						ObjectNode n = root.find(rowId);
						if (n != null)
						{
							obj.insertTree(n, 1);
							n.setOpen(rowId, true);
						}
					}
					else if ("treeclose".equals(action))
					{
						ObjectNode n = root.find(rowId);
						if (n != null) n.setOpen(rowId, false);
					}
					else  
					{
						List<String[]> rows = obj.search(true, size);
						obj.makeTree(root, null, rows, 1);
					}
					rs = new ArrayList<ObjectNode>();
					obj.buildTreeList(root, (ArrayList<ObjectNode>) rs);
				}
				else
					rs = obj.search(true, size);
				// Also runs the navigator's list navigation afterwards, but only for main,
				// non-home lists.
				if(count==0) count = rs.size();

				// Navigation
				if(nav != null && ctx.parent == null && !obj.isHomeInstance()) nav.navigation(obj, params.getParameter("nav"));

				// If no result on current list, redirect to search form
				if (count == 0 && ctx.parent == null && obj.isMainInstance() && !ctx.process && !searchBy &&  obj.getListEditMode() != ObjectCore.LIST_ADD)
				{
					// An empty main list that is not in add mode, process mode or searchby is sent
					// back to the search form with a NO_ROW_FOUND warning, unless at least one
					// action is list-visible and enabled; the loop stops at the first such action.
					boolean noListAction = true;
					List<Action> act = obj.getGrant().getActions(obj.getName());
					for (int i = 0; noListAction && !ctx.process && act != null && i < act.size(); i++)
					{
						Action ac = act.get(i);
						noListAction = !ac.isListVisible() || !ac.isEnabled() || !obj.isActionEnable(null, ac.getName());
					}

					if (noListAction)
					{
						String url = searchURL + "&z_warning=NO_ROW_FOUND";
						if(js.length() == 0) return "REDIRECT:"+url;
						js.append("Lanvono.UI.showLoading({ callback: function() { document.location.replace('"+url+"'); } });");
						return HTMLTool.jsBlock(js.toString());
					}
				}

				// Checking limits  
				long countLimit = obj.getSearchLimit();
				// A limit of 0 or less disables the check. Above the limit the search either
				// redirects with SEARCHLIMIT_REACHED and the counts, for example " (1200 > 1000)",
				// or only adds that message when the object does not treat it as an error or
				// process mode is on.
				if (countLimit > 0 && count > countLimit)
				{ // search limit reached
					if (obj.hasSearchLimitError() && !ctx.process)
					{  // redirect with error message
						String url = searchURL+"&z_error=SEARCHLIMIT_REACHED:"+ServletTool.encode(" ("+count+" > "+countLimit+")");
						if(js.length() == 0) return "REDIRECT:"+url;
						js.append("Lanvono.UI.showLoading({ callback: function() { document.location.replace('"+url+"'); } });");
						return HTMLTool.jsBlock(js.toString());
					}
					else
						ctx.addMessage(obj, "SEARCHLIMIT_REACHED:("+count+" > "+countLimit+")", obj.getGrant());
				}

				// Getting tab index from request (for ajax links) if any
				int tabindex = params.getIntParameter("tabindex");
				// A positive tabindex from the request is remembered in _UITABINDEX_ for later
				// ajax reloads; otherwise the stored value is reused. Header controls start at
				// that index, or at 200 when none is set.
				if (tabindex <= 0) tabindex = obj.getIntParameter("_UITABINDEX_", 0);
				else obj.setParameter("_UITABINDEX_", tabindex);
				ctx.tab = tabindex > 0 ? tabindex : 200;

				boolean emptyList = Tool.isEmpty(rs);

				// Order matters here: the pagination is built first because the header and footer
				// embed it, and the header is built before the title row because it sets ctx.bulk,
				// which the title and rows read to show selection controls.
				String pagination = buildTdsPagination(obj, ctx, page, count, listURL);
				String header = buildTrHeader(obj, ctx, page, emptyList, pagination, count, createURL, searchURL, listURL);
				String footer = buildTrFooter(obj, ctx, page, emptyList, pagination, count);

				StringBuilder lines = new StringBuilder();

				// Builds the column title row, which also fills ctx.cols; the totals row and
				// buildTdLine rely on that list.
				lines.append(buildTrTitle(obj, ctx, page, rs != null ? rs.size() : 0, listURL, searchURL));

				// Row controls use a separate tab range above the header's, either tabindex+200 or
				// 2000.
				ctx.tab = tabindex > 0 ? tabindex+200 : 2000;

				int lineNumber = 0;
				// These maps were left by an earlier saveList or deleteAll call and are keyed by
				// object name plus row id, for example Task.12.
				@SuppressWarnings("unchecked")
				Map<String, List<ObjectContext.FormMessage>> hEditMsg = (HashMap<String, List<ObjectContext.FormMessage>>)obj.getObjectParameter("EDITLISTMSG");
				@SuppressWarnings("unchecked")
				Map<String, String[]> hEditData = (HashMap<String, String[]>)obj.getObjectParameter("EDITLISTDATA");
				@SuppressWarnings("unchecked")
				Map<String, List<ObjectContext.FormMessage>> hDeleteMsg = (HashMap<String, List<ObjectContext.FormMessage>>)obj.getObjectParameter("DELETELISTMSG");

				// Display creations lines if any
				if (obj.getListEditMode() == ObjectCore.LIST_ADD)
				{
					// Add mode shows one blank line keyed by the default row id; under a parent it
					// is populated from the parent, and its row id is reset with an empty old
					// value so that it saves as new.
					obj.select(ObjectField.DEFAULT_ROW_ID);
					if (parent != null)
					{
						obj.populate(true);
						ObjectField id = obj.getRowIdField();
						id.setValue(ObjectField.DEFAULT_ROW_ID);
						id.setOldValue("");
					}
					ctx.saveAction = false;
					ctx.create = true;
					ctx.update = false;
					String lineId = obj.getName()+"."+ObjectField.DEFAULT_ROW_ID;
					// After a failed save the user's posted values for the new line are restored,
					// together with a message row spanning all field columns plus the action
					// column.
					if(hEditData != null &&  hEditData.get(lineId) != null)
						obj.setValues(hEditData.get(lineId));
					List<ObjectContext.FormMessage> fm = hEditMsg != null ? hEditMsg.get(lineId) : null;
					if (fm != null && !fm.isEmpty())
					{
						ctx.messages.put(lineId, fm);
						lines.append("<tr><td"+(obj!=null?" colspan=\""+Integer.toString(obj.getFields().size() + 1)+"\"":"")+" class=\"workmessages\">");
						lines.append(ObjectFormTemplate.displayMessages(obj, ctx,false, lineId));
						lines.append("</td></tr>");
					}

					// In tree mode the new line is wrapped in a node so that buildTrLine takes its
					// tree branch and emits the placeholder tree cell.
					Object newline = obj.isListTree() ? new ObjectNode(ObjectField.DEFAULT_ROW_ID, obj.getValues(), null) : obj.getValues();
					lines.append(buildTrLine(obj, ctx, page, lineNumber++, newline, listURL));
				}
				else if (obj.getListEditMode() == ObjectCore.LIST_EDIT)
				{
					// In edit mode each row is loaded in buildTrLine with the update flag set, so
					// buildTdLine renders editable inputs.
					obj.resetValues();
					ctx.saveAction = false;
					ctx.create = false;
					ctx.update = true;
				}

				String ka = ctx.keepAlive(obj);
				if (ka != null) js.append(ka);

				if (rs != null)
				{
					for (int i = 0; i < rs.size(); i++)
					{
						Object line = rs.get(i);
						// The first element of each row, or of each node's values, is the row id
						// used to key messages and inputs.
						String lineRowId = obj.isListTree() ? ((ObjectNode) line).getValue(0) : ((String[]) line)[0];
						String lineId = obj.getName()+"."+lineRowId;

						// Display object msg and data if any (after save fail)
						List<ObjectContext.FormMessage> fm = hEditMsg != null ? hEditMsg.get(lineId) : null;
						// Save errors take precedence over delete errors for the same line; when a
						// line has either, its saved values replace the fetched ones so the user's
						// input is redisplayed.
						if (fm == null) fm = hDeleteMsg != null ? hDeleteMsg.get(lineId) : null;
						if (fm != null && !fm.isEmpty())
						{
							String[] l = hEditData != null ? hEditData.get(lineId) : null;
							if (l != null)
							{
								obj.setValues(l);
								line = obj.isListTree() ? new ObjectNode(lineRowId, obj.getValues(), null) : obj.getValues();
							}
							ctx.messages.put(lineId, fm);
							lines.append("<tr><td"+(obj!=null?" colspan=\""+Integer.toString(obj.getFields().size() + 1)+"\"":"")+" class=\"workmessages\">");
							lines.append(ObjectFormTemplate.displayMessages(obj, ctx, false, lineId));
							lines.append("</td></tr>");
						}

						lines.append(buildTrLine(obj, ctx, page, lineNumber++, line, listURL));
						// A delete error is shown on one render only, since its entry is removed
						// as soon as the line has been drawn.
						if (hDeleteMsg != null) hDeleteMsg.remove(lineId);
					}
				}

				// Calc Sum/Avg row if there is any
				if (!Tool.isEmpty(obj.getListOperationFields()))
				{
					// The totals row takes two passes: first every visible column with an operator
					// value gets it as its field value, so that LIST_CALC expressions evaluated in
					// the second pass can read the other columns' totals.
					obj.resetValues();
					lines.append("<tr><td class=\"worktotal\"><div class=\"worktotal\">"+page.T("TOTAL")+"</div></td>");
					// Tree lists have an extra tree column, which gets an empty cell here to keep
					// the totals aligned.
					if (obj.isListTree()) lines.append("<td>&nbsp;</td>");

					for (int j = 0; j < ctx.cols.size(); j++)
					{
						ObjectField f = ctx.cols.get(j);
						String opeVal = f.getListOperatorValue(); // Service value
						if (opeVal != null && ctx.isFieldVisible(obj, f, false))
							f.setValue(opeVal);
					}

					for (int j = 0; j < ctx.cols.size(); j++)
					{
						ObjectField f = ctx.cols.get(j);
						String opeVal = f.getListOperatorValue(); // Service value
						if (opeVal != null && ctx.isFieldVisible(obj, f, false))
						{	
							if(f.getListOperator() != ObjectField.LIST_CALC)
							{ // Simple Sum/Avg
								String v = obj.convertServiceToGui(f, opeVal);
								lines.append(applyRendering(obj, f, opeVal, v, "worktotal", null));
							}
							else
							{ // Complex, evaluate the expression on the list page
								try
								{
									// An expression that throws leaves an empty cell rather than
									// failing the list.
									String eval = f.eval(obj, 0);
									String v = obj.convertServiceToGui(f, eval);
									lines.append(applyRendering(obj, f, eval, v, "worktotal", null));
								}
								catch (Exception e)
								{ // Expression evaluation failed: empty cell
									lines.append("<td class=\"worktotal\">&nbsp;</td>");
								}
							}
						}
						else
							lines.append("<td class=\"worktotal\">&nbsp;</td>");
					}
					lines.append("</tr>");
				}

				// A form wrapper is needed only when the list itself has inputs, that is in grid
				// add or edit mode or with the filter row, and it is not already inside a parent
				// form.
				boolean addForm = parentform == null && (obj.getListEditMode() != ObjectCore.LIST_READ || obj.isListSearch());
				if (addForm)
				{
					// The form posts to the list URL without its query part, for example a/b?x=1
					// becomes a/b; an index of 0 or -1 keeps the URL whole.
					int i = listURL.indexOf('?');
					html.append(HTMLTool.openForm(ctx.formName, i > 0 ? listURL.substring(0, i) : listURL, "POST", true, "onsubmit=\"return true;\""));
				}
				html.append("<div class=\"worklistborder\">");
				html.append("<table class=\"worklist\">");
				html.append(header);
				html.append(lines); // lines contains rows(s)
				html.append(footer);
				html.append("</table>");
				html.append("</div>");

				if (addForm)
				{
					// The calculator, color and link popups are attached only inside the list's
					// own form, since they fill inputs of that form.
					html.append(HTMLTool.calculatorPopup(obj.getGrant(), ctx.formName, "calc"));
					html.append(HTMLTool.colorPopup(obj.getGrant(), ctx.formName, "color"));
					html.append(HTMLTool.linkPopup(obj.getGrant(), ctx.formName, "link"));
					html.append(HTMLTool.closeForm(ctx.formName));
				}

				// Putting focus on first "Open" button
				if (!emptyList && obj.useForm() && !ctx.home && ctx.parent == null)
					html.append(HTMLTool.jsBlock("$(\"#"+HTMLTool.getFormButtonId(ctx.formName, "open0")+"\").focus();"));

				// If edit mode, opacity on image for unvaidate button
				if (obj.getListEditMode() != ObjectCore.LIST_READ)
					js.append("Lanvono.UI.setIconOpacity(\""+HTMLTool.getFormId(ctx.formName)+"\");");

				// Escape key handler...
				boolean embedded = params.getBooleanParameter("embedded");
				// Outside embedded mode, a main list maps the Escape key to its search form
				// button, which buildTrHeader creates in the search dropdown.
				if(!embedded)
				{
					if (!obj.isPanelInstance())
						// ...clicking the list's search form button
						html.append(HTMLTool.jsBlock("function default_escpressed() { $('#"+HTMLTool.getFormButtonId(ctx.formName, "searchform")+"').click(); }"));
				}
	
				// Everything queued in js is emitted once, after the table.
				if (js.length() > 0) html.append(HTMLTool.jsBlock(js.toString()));

				// Main lists and embedded lists get the title bar (the bar is left out when
				// embedded) with an optional help popup button; panels return only the table,
				// prefixed by their panel help when shown in tabs.
				if ((ctx.parent == null && !ctx.home) || embedded)
				{ // main instance or embedded
					String btnHelp = null;
					if(!Tool.isEmpty(obj.getHelp()))
					{
						String jsh = "Lanvono.UI.popup({ margin: "+obj.getGrant().getIntParameter("POPUP_DEFAULT_MARGIN",50)+", url: '"+HTMLTool.getHelpURL(obj, "popup=true") + "' });";
						btnHelp = HTMLTool.imageButtonJS(ctx.formName, "help", page.T("HELP"), null, HTMLTool.getIconURL(obj.getGrant(), "help"), jsh, null,false, "ui_title_button" , 0);
					}

					String titleButtons = HTMLTool.titleButtons(new String[] { btnHelp});
					// nav is dereferenced here, so a non-embedded main list needs a navigator.
					return (embedded ? "" : HTMLTool.title(obj.getGrant(), Tool.toHTML(obj.getPluralDisplay())+titleButtons, obj.getIconCode() == null ? "object" : obj.getIconCode(), null, nav.display(obj.getGrant()), HTMLTool.prepareURLs(obj.getGrant(), obj.getCtxHelp("L")))) + html.toString();
				}
				else
				{
					if (params.getParameter("tabs") == null)
						return html.toString();
					else
					{
						String help = HTMLTool.prepareURLs(obj.getGrant(), obj.getCtxHelp("P"));
						return HTMLTool.help(help) + html.toString();
					}
				}
			} // SYNCHRONIZED BLOCK TO RESET OR UPDATE DISPLAY INFOS
		} // TEST SI OBJET NULL

		// Reached only when the object is null.
		return "";

	} // FIN DE LA FONCTION display

	/**
	 * Builds HTML cells for list pagination
	 * @param obj Object
	 * @param ctx Context (HTML) (inserting buttons must be done through ctx)
	 * @param page HTML page
	 * @param count Total number of rows
	 * @param listURL Override URL
	 * @return HTML cells
	 */
	public static String buildTdsPagination(ObjectDB obj, ObjectContextWeb ctx, HTMLPage page, long count, String listURL)
	{
		// The total cell is always returned; in any edit mode the page and more/less controls are
		// left out so the grid cannot be navigated away from mid-edit.
		String total = "<td class=\"worktool\">"+page.T("TOTAL")+":"+count+"</td>";

		if(obj.getListEditMode() != ObjectCore.LIST_READ) return total;

		boolean empty = true;
		StringBuilder pg = new StringBuilder();

		String parentform = getParentForm(ctx.params);
		// A panel's base URL keeps view, tabs, parentform and divid so each link reopens the panel
		// in the same div; the header, title row and tree links rebuild the same string.
		String basePanelUrl = ctx.parent==null ? null :
			HTMLTool.getPanelURL(ctx.parent, "view="+HTTPTool.encode(ctx.params.getParameter("view"))+ (ctx.params.getParameter("tabs") == null ? "" : "&tabs=true")+ (parentform == null ? "" : "&parentform="+parentform)+"&divid="+ctx.divId);

		if(listURL==null) listURL = HTMLTool.getListURL(obj, null);

		// Display pages links with limit mechanism
		if(obj.useLimit() && obj.getMaxPage()>0)
		{
			empty = false;
			// Page indexes are zero-based, so the first and back links exist only from page 1 on;
			// on page 0 greyed icons take their place to keep the layout stable.
			if (obj.getCurrentPage() > 0)
			{
				pg.append("<td class=\"worktool\">");
				// Each link has three forms. In process mode it sets the form's action to
				// firstpage, backpage, nextpage or lastpage and submits after validForm, a panel
				// reloads its div, and main or home lists link to the list URL with idx (home
				// wrapped in openInDiv).
				if (ctx.process)
				{
					String js = "getField('action').value='firstpage'; if (validForm('ERR_FORM_LOCK')) $('#f_"+ctx.formName+"')[0].submit();";
					pg.append("<img class=\"button icon\" src=\""+HTMLTool.getIconURL(obj.getGrant(), "first")+"\" onclick=\""+js+"\" title=\""+page.T("FIRST")+"\">");
				}
				else if (ctx.parent != null && !ctx.home)
				{
					String url = "javascript:openInDiv('"+ctx.divId+"', '"+basePanelUrl+"&idx=first');";
					pg.append(page.link(ctx.formName, "first", "<img class=\"icon\" src=\"" + HTMLTool.getIconURL(obj.getGrant(), "first") +
						"\" title=\"" + page.T("FIRST") + "\"/>", url, null, 0));
				}
				else
				{
					String url = HTTPTool.append(listURL, "idx=first");
					if (ctx.home) url = "javascript:openInDiv('"+ctx.divId+"', '"+ url +"&divid="+ctx.divId +"');";
					pg.append(page.link(ctx.formName, "first", "<img class=\"icon\" src=\"" + HTMLTool.getIconURL(obj.getGrant(), "first") +
						"\" title=\"" + page.T("FIRST") + "\"/>", ctx.home ? null : "_work", url, false, null, ctx.tab ++));
				}
				pg.append("</td>");

				pg.append("<td class=\"worktool\">");
				if (ctx.process)
				{
					String js = "getField('action').value='backpage'; if (validForm('ERR_FORM_LOCK')) $('#f_"+ctx.formName+"')[0].submit();";
					pg.append("<img class=\"button icon\" src=\""+HTMLTool.getIconURL(obj.getGrant(), "back")+"\" onclick=\""+js+"\" title=\""+page.T("BACK")+"\">");
				}
				else if (ctx.parent != null && !ctx.home)
				{
					String url = "javascript:openInDiv('"+ctx.divId+"', '"+basePanelUrl+"&idx="+(obj.getCurrentPage() - 1)+"');";
					pg.append(page.link(ctx.formName, "prev", "<img class=\"icon\" src=\"" + HTMLTool.getIconURL(obj.getGrant(), "back")+ "\" title=\"" + page.T("BACK") + "\"/>", url, null, 0));
				}
				else
				{
					String url = HTTPTool.append(listURL, "idx=" + (obj.getCurrentPage() - 1));
					if (ctx.home) url = "javascript:openInDiv('"+ctx.divId+"', '"+url+"&divid="+ctx.divId+"');";
					pg.append(page.link(ctx.formName, "prev", "<img class=\"icon\" src=\"" + HTMLTool.getIconURL(obj.getGrant(), "back") + "\" title=\"" + page.T("BACK") + "\"/>", ctx.home ? null : "_work", url, false, null, ctx.tab ++));
				}
				pg.append("</td>");
			}
			else
			{
				pg.append("<td  class=\"worktool\"><img class=\"icon\" src=\""+ HTMLTool.getIconURL(obj.getGrant(), "first_off")+"\" title=\""+page.T("FIRST")+"\"/></td>");	
				pg.append("<td  class=\"worktool\"><img class=\"icon\" src=\""+HTMLTool.getIconURL(obj.getGrant(), "back_off")+"\" title=\""+page.T("BACK")+"\"/></td>");
			}

			// Shown one-based: current page 0 with a maximum page of 2 reads 1/3.
			pg.append("<td class=\"worktool\">"+page.T("PAGE")+":"+(obj.getCurrentPage()+1));
			pg.append("/"+(obj.getMaxPage()+1)+"</td>");

			if (obj.getCurrentPage() < obj.getMaxPage())
			{
				pg.append("<td class=\"worktool\">");
				if (ctx.process)
				{
					String js = "getField('action').value='nextpage'; if (validForm('ERR_FORM_LOCK')) $('#f_"+ctx.formName+"')[0].submit();";
					pg.append("<img class=\"button icon\" src=\""+HTMLTool.getIconURL(obj.getGrant(), "next")+"\" onclick=\""+js+"\" title=\""+page.T("NEXT")+"\">");
				}
				else if (ctx.parent != null && !ctx.home)
				{
					String url = "javascript:openInDiv('"+ctx.divId+"', '"+basePanelUrl+"&idx="+(obj.getCurrentPage()+1)+"');";
					pg.append(page.link(ctx.formName, "next", "<img class=\"icon\" src=\"" + HTMLTool.getIconURL(obj.getGrant(), "next") + "\" title=\"" + page.T("NEXT") + "\"/>", url, null, 0));
				}
				else
				{
					String url = HTTPTool.append(listURL, "idx=" + (obj.getCurrentPage() + 1));
					if (ctx.home) url = "javascript:openInDiv('"+ctx.divId+"', '"+url+"&divid="+ctx.divId+"');";
					pg.append(page.link(ctx.formName, "next", "<img class=\"icon\" src=\"" + HTMLTool.getIconURL(obj.getGrant(), "next") + "\" title=\"" + page.T("NEXT") + "\"/>", ctx.home ? null : "_work", url, false, null, ctx.tab ++));
				}
				pg.append("</td>");

				pg.append("<td class=\"worktool\">");
				if (ctx.process)
				{
					String js = "getField('action').value='lastpage'; if (validForm('ERR_FORM_LOCK')) $('#f_"+ctx.formName+"')[0].submit();";
					pg.append("<img class=\"button icon\" src=\""+HTMLTool.getIconURL(obj.getGrant(), "last")+"\" onclick=\""+js+"\" title=\""+page.T("LAST")+"\">");
				}
				else if (ctx.parent != null && !ctx.home)
				{
					String url = "javascript:openInDiv('"+ctx.divId+"', '"+basePanelUrl+"&idx=last');";
					pg.append(page.link(ctx.formName, "last", "<img class=\"icon\" src=\"" + HTMLTool.getIconURL(obj.getGrant(), "last") + "\" title=\"" + page.T("LAST") + "\"/>", url, null, 0));
				}
				else
				{
					String url = HTTPTool.append(listURL, "idx=last");
					if (ctx.home) url = "javascript:openInDiv('"+ctx.divId+"', '"+url+"&divid="+ctx.divId+"');";
					pg.append(page.link(ctx.formName, "last", "<img class=\"icon\" src=\"" + HTMLTool.getIconURL(obj.getGrant(), "last") + "\" title=\"" + page.T("LAST") + "\">", ctx.home ? null : "_work", url, false, null, ctx.tab ++));
				}
				pg.append("</td>");
			}
			else
			{
				pg.append("<td class=\"worktool\"><img class=\"icon\" src=\""+HTMLTool.getIconURL(obj.getGrant(), "next_off")+"\" title=\""+page.T("NEXT")+"\"/></td>");
				pg.append("<td class=\"worktool\"><img class=\"icon\" src=\""+HTMLTool.getIconURL(obj.getGrant(), "last_off")+"\" title=\""+page.T("LAST")+"\"/></td>");
			}
		}

		// Permits to display more/less fields on list
		if (obj.hasMoreOnList())
		{
			// The more/less toggle sends more=yes or more=no, which display reads before computing
			// the edit mode; panels reload their div, home lists their div, and main lists replace
			// the page.
			empty = false;
			pg.append("<td class=\"worktool\">");
			if (ctx.parent != null && !ctx.home)
			{
				String js = "openInDiv('"+ctx.divId+"', '"+basePanelUrl+(obj.isMoreOnList() ? "&more=no" : "&more=yes")+"');";

				if (obj.isMoreOnList())
					pg.append(HTMLTool.imageButtonJS(ctx.formName, "less", Tool.toHTML(page.T("LESS")), null, HTMLTool.getIconURL(obj.getGrant(), "list_less"), js, null,false, null, 0));
				else
					pg.append(HTMLTool.imageButtonJS(ctx.formName, "more", Tool.toHTML(page.T("MORE")), null, HTMLTool.getIconURL(obj.getGrant(), "list_more"), js, null,false, null, 0));
			}
			else
			{
				String url = HTTPTool.append(listURL,"action=list");
				if (obj.isMoreOnList())
				{
					url = url+"&more=no";
					pg.append(HTMLTool.imageButtonJS(ctx.formName, "less", Tool.toHTML(page.T("LESS")), null, HTMLTool.getIconURL(obj.getGrant(), "list_less"), ctx.home ? "openInDiv('" + ctx.divId + "', '" + url + "&divid=" + ctx.divId + "');" : "document.location.replace('"+url+"')", null,false, null, 0));
				}
				else
				{
					url = url+"&more=yes";
					pg.append(HTMLTool.imageButtonJS(ctx.formName, "more", Tool.toHTML(page.T("MORE")), null, HTMLTool.getIconURL(obj.getGrant(), "list_more"), ctx.home ? "openInDiv('" + ctx.divId + "', '" + url + "&divid=" + ctx.divId + "');" : "document.location.replace('"+url+"')", null,false, null, 0));
				}
			}
			pg.append("</td>");
		}

		// With no paging and no more/less toggle only the total cell is returned.
		return total+(empty ? "" : pg.toString());
	}

	/**
	 * Builds HTML row(s) for list header / head and is called first
	 * @param obj Object
	 * @param ctx Context (HTML) (inserting buttons must be done through ctx)
	 * @param page HTML page
	 * @param emptyList Check if list is empty (no data)
	 * @param pagination Pre-calculated pagination TDs
	 * @param count Total number of rows
	 * @param createURL Override URL
	 * @param searchURL Override URL
	 * @param listURL Override URL
	 * @return HTML array of row(s)
	 */
	public static String buildTrHeader(ObjectDB obj, ObjectContextWeb ctx, HTMLPage page, boolean emptyList, String pagination, long count, String createURL, String searchURL, String listURL)
	{
		String parentform = getParentForm(ctx.params);
		if(listURL==null) listURL = HTMLTool.getListURL(obj, null);

		StringBuilder t = new StringBuilder();
		// Headline messages have their newlines turned into <br/> in place before display; the
		// message row uses the HEAD key and spans all field columns plus one.
		List<ObjectContext.FormMessage> headlines = ctx.getHeadlines();
		if(!Tool.isEmpty(headlines))
		{
			for (int i = 0; i < headlines.size(); i++)
			{
				ObjectContext.FormMessage headline = headlines.get(i);
				headline.display = Tool.replaceText(headline.display, "\n", "<br/>"); // rich text
			}

			if (!ctx.messages.isEmpty())
			{
				t.append("<tr><td"+(obj!=null?" colspan=\""+Integer.toString(obj.getFields().size() + 1)+"\"":"")+" class=\"workmessages\">");
				t.append(ObjectFormTemplate.displayMessages(obj, ctx, false, "HEAD"));
				t.append("</td></tr>");
			}
		}

		t.append("<tr><td class=\"worklisttools\">");
		t.append("<table><tr>");
		t.append("<td class=\"worktool\">");
		// The first cell holds the create button, shown only in read mode, outside process mode,
		// with a create URL and when the object allows the new form; the second cell spans the
		// field columns.
		if (!ctx.process && !Tool.isEmpty(createURL)
				&& obj.getListEditMode() == ObjectCore.LIST_READ && obj.canListAccessNewForm())
		{
			String js = "openInFrame(getTop().frame_work,'"+createURL+"','QUIT_SAVE');";
			t.append(HTMLTool.imageButtonJS(ctx.formName, "new", page.T("CREATE"), null, HTMLTool.getIconURL(obj.getGrant(), "new"), js, null,false, null, ctx.tab ++));
		}
		t.append("</td>");
		t.append("</tr></table>");
		t.append("</td><td class=\"worklisttools\" colspan=\""+Integer.toString(obj.getFields().size())+"\">");

		// Display search + Create + buttons via a table (not a div)
		t.append("<table><tr>");

		// Definition access in list
		if (obj.getGrant().accessObject("ObjectInternal"))
		{
			// Users with access to ObjectInternal get a link to the object's own definition.
			String defURL = page.link(ctx.formName, "define", "<img class=\"icon\" src=\"" + HTMLTool.getIconURL(obj.getGrant(), "define") + "\" title=\"" + page.T("DEFINE") + "\"/>",
				"_work", HTMLTool.getFormURL("ObjectInternal", null, obj.getId(), "nav=add"), ctx.parent != null, null, ctx.tab ++);
			t.append("<td class=\"worktool\">"+defURL+"</td>");
		}

		// Paging access on top?
		if (pagination != null && obj.getGrant().getFlagParameter("LIST_PAGINETOP", true))
			t.append(pagination);

		// Pagination goes on top unless LIST_PAGINETOP is false; this base URL mirrors the one in
		// buildTdsPagination.
		String basePanelUrl = ctx.parent==null ? null :
			HTMLTool.getPanelURL(ctx.parent, "view="+HTTPTool.encode(ctx.params.getParameter("view"))+ (ctx.params.getParameter("tabs") == null ? "" : "&tabs=true")+ (parentform == null ? "" : "&parentform="+parentform)+"&divid="+ctx.divId);

		// The search dropdown collects up to three items: the search form (main lists only), the
		// filter-row toggle and reset. It appears only if one of the first two exists, and
		// clicking its icon runs the last one set, so the filter toggle wins over the form.
		if (obj.getListEditMode() == ObjectCore.LIST_READ)
		{
			// Search results
			String saId = "sa_"+obj.getInstanceName();
			ArrayList<String> sItems = new ArrayList<>(3);
			String jsSearch = null;
			String clsSearch = "button";
			if (!ctx.process && ctx.parent == null && !Tool.isEmpty(searchURL))
			{
				String js = "openInFrame(getTop().frame_work,'"+searchURL+"','QUIT_SAVE');";
				sItems.add(HTMLTool.dropdownItem(saId, ctx.formName, "searchform", HTMLTool.getIconURL(obj.getGrant(), "search"), Tool.toHTML(page.T("SEARCHFORM")), js, null, 0, true));
				jsSearch = js;
			}
			if (obj.isListSearch())
			{
				// The button classes report whether filters are active (lfon or lfoff) and whether
				// the filter row is open (lfshow or lfhide).
				clsSearch += obj.isFiltered(ctx.parent == null) ? " lfon" : " lfoff" ;
				clsSearch += obj.isListSearchVisible() ? " lfshow" : " lfhide";
				String btnId = HTMLTool.getFormButtonId(ctx.formName, "search");
				String js = "toggleListFilter('"+obj.getName()+"','"+obj.getInstanceName()+"','"+btnId+"');";
				sItems.add(HTMLTool.dropdownItem(saId, ctx.formName, "searchlist", HTMLTool.getIconURL(obj.getGrant(), "searchby"), Tool.toHTML(page.T("SEARCHLIST")), js, null, 0, true));
				jsSearch = js;
			}
			if (!ctx.process && !Tool.isEmpty(listURL))
			{
				String js;
				if (ctx.parent != null && !ctx.home)
				{ // search within panel
					String url = basePanelUrl + "&action=searchreset";
					js = "javascript:openInDiv('"+ctx.divId+"','"+url+"');";
				}
				else
				{
					String url = HTTPTool.append(listURL, "action=searchreset");
					js = ctx.home ? "openInDiv('"+ctx.divId+"','"+url+"&divid="+ctx.divId+"');" : "openInFrame(getTop().frame_work,'"+url+"','QUIT_SAVE');";
				}
				sItems.add(HTMLTool.dropdownItem(saId, ctx.formName, "searchreset", HTMLTool.getIconURL(obj.getGrant(), "delete2"), Tool.toHTML(page.T("RESET")), js, null, 0, true));
			}
			if (jsSearch != null && !sItems.isEmpty())
			{
				// The filter summary is added for main lists, or for panels when the grant enables
				// panel filters.
				if (ctx.parent == null || obj.getGrant().isPanelFilterEnable())
					sItems.add("<li>"+HTMLTool.filterString(obj,"<br />")+"</li>");
				String jsHide = "$('#"+saId+"').hide(); Lanvono.Tools.stopEvent(event);";
				String icon = "<img class=\"icon\" src=\""+HTMLTool.getIconURL(obj.getGrant(),"searchby")+"\" onclick=\""+jsSearch+jsHide+"\">";
				t.append("<td class=\"worktool\">");
				t.append(HTMLTool.dropdownButton(obj.getGrant(), ctx.formName, "search", icon, null, null, null, null, clsSearch, ctx.tab ++, true, saId, sItems, null, false, false));
				t.append("</td>");
			}
		}

		// Create / Edit / Save / Cancel
		if (!ctx.process && (obj.isListEditable() || obj.canListAccessNewLine()))
		{
			// In read mode no buttons are written here; instead the URLs of the addlist and
			// listedit actions are set, and the action loop below renders them. A null URL hides
			// an action.
			if (obj.getListEditMode() == ObjectCore.LIST_READ)
			{ // In list display mode
				Action add = obj.getAction("addlist"); // Create to display editor (so need action for that)
				if (add != null && ctx.createListEnabled)
				{
					if (!obj.canListAccessNewLine())
						add.setURL(null); // Hide addlist button
					else
					{
						String js = null;
						if (ctx.parent != null && !ctx.home)
							js = "openInDiv('"+ctx.divId+"', '"+basePanelUrl+"&action=listadd');";
						else
						{
							String url = HTTPTool.append(listURL, "action=listadd");
							js = ctx.home ? "openInDiv('"+ctx.divId+"', '"+url+"&divid="+ctx.divId+"');" : "Lanvono.UI.showLoading({ callback: function() { document.location.replace('"+url+"'); } });";
						}
						add.setURL("javascript:"+js);
					}
				}

				Action edit = obj.getAction("listedit");
				if (edit != null && ctx.updateListEnabled)
				{
					// Grid edit is offered only when there are rows and the list is editable.
					if (!emptyList && obj.isListEditable())
					{
						String js = null;
						if (ctx.parent != null && !ctx.home)
							js = "openInDiv('"+ctx.divId+"', '"+basePanelUrl+"&action=listedit');";
						else
						{
							String url = HTTPTool.append(listURL, "action=listedit");
							js = ctx.home ? "openInDiv('"+ctx.divId+"', '"+url+"&divid="+ctx.divId+"');" : "Lanvono.UI.showLoading({ callback: function() { document.location.replace('"+url+"'); } });";
						}
						edit.setURL(emptyList ? null : "javascript:"+js);
					}
					else
						edit.setURL(null); // hide list edition button
				} 
			}
			else
			{
				// In "grid/table" edition mode
				t.append("<td class=\"worktool\">");
				// In grid mode Save and Cancel are shown; inside a parent form Save comes from
				// ObjectForm so it submits that form, otherwise it posts listsave to the panel or
				// list URL.
				if (ctx.parent != null && !ctx.home)
				{
					if (parentform != null)
						t.append(ObjectForm.getSaveListButton(ctx, page, obj));
					else
					{
						String url = basePanelUrl + "&action=listsave";
						t.append(HTMLTool.button(ctx.formName, "editsave", obj.getGrant().T("SAVE"), url, "buttonaction", ctx.tab ++));
					}
				}
				else
				{
					String url = HTTPTool.append(listURL, "action=listsave");
					t.append(HTMLTool.button(ctx.formName, "editsave", obj.getGrant().T("SAVE"), url, "buttonaction", ctx.tab ++));
				}
				t.append("</td>");

				// Cancel editor button
				String labelCancel = obj.getGrant().T("CANCEL");
				t.append("<td class=\"worktool\">");
				if (ctx.parent != null && !ctx.home)
				{
					String url = "javascript:openInDiv('"+ctx.divId+"', '"+basePanelUrl+"&action=listcancel');";
					t.append(HTMLTool.button(ctx.formName, "editcancel", labelCancel, url, null, ctx.tab ++));
				}
				else
				{
					String url = HTTPTool.append(listURL, "action=listcancel");
					if (ctx.home) url = "javascript:openInDiv('"+ctx.divId+"', '"+url+"&divid="+ctx.divId+"');";
					t.append(HTMLTool.button(ctx.formName, "editcancel", labelCancel, url, null, ctx.tab ++));
				} 
				t.append("</td>");
			}
		}

		// Other actions in list
		if (!ctx.process && obj.getListEditMode() == ObjectCore.LIST_READ)
		{
			// Reload / Browse result list
			Action a = obj.getAction("reload"); // or hide by setting URL to null
			// Read-mode list actions receive their URLs here, and a null URL hides them. The
			// export, update-all, delete-all and custom actions set ctx.bulk, which turns on row
			// checkboxes in the title row and rows.
			if (a != null)
			{
				String js;
				if (ctx.parent != null && !ctx.home)
				{
					String url = HTMLPage.getFormURL(ctx.parent.getName(), ctx.parent.getInstanceName(), ctx.parentId, null);
					js = "openInFrame(getTop().frame_work,'"+Tool.toJS(url)+"','QUIT_SAVE');"; 
				}
				else
					js = ctx.home ? "openInDiv('"+ctx.divId+"','"+HTTPTool.append(listURL, "divid="+ctx.divId)+"');" : "openInFrame(getTop().frame_work,'"+listURL+"','QUIT_SAVE');";
	
				a.setURL("javascript:"+js); 
	
				// The preferences popup is wired only when a reload action exists, since it
				// targets the reload button's id.
				a = obj.getAction("prefs");
				if (a != null) a.setURL("javascript:"+ObjectPreference.getPopupJS(obj, HTMLTool.getFormButtonId(ctx.formName, "btnact_reload")));
			}

			// Export search results
			a = obj.getAction("export");
	
			if (a != null)
			{
				if (emptyList)
					a.setURL(null);
				else
				{
					ctx.bulk = true;
					String url = HTMLPage.getImportExportURL("object=" + obj.getName() + "&inst=" +obj.getInstanceName()+"&action=list");
					a.setURL( "javascript:Lanvono.UI.popup({ url:'"+url+"', width: 450, height: 400 });"  );
				}
			}
	
			a = obj.getAction("exportxml");
			if (a != null)
			{
				if (emptyList)
					a.setURL(null);
				else
				{
					String url = HTMLPage.getImportExportURL("object=" + obj.getName() + "&inst="+obj.getInstanceName()+"&action=list&mode=list&media=XML&xmlinline=true");
					a.setURL("javascript:openInFrame(getTop().frame_work,'"+url+"');");
				}
			}
			// Disable updateall if no results or no grant here
			a = obj.getAction("updall");
			if (a != null)
			{
				// Update-all needs rows and update rights, while merge below also needs delete
				// rights.
				if (emptyList || !obj.getGrant().accessUpdate(obj.getName()))
					a.setURL(null);
				else
				{
					ctx.bulk = true;
					String js;
					if (ctx.parent != null && !ctx.home)
						js = "openInDiv('"+ctx.divId+"','"+basePanelUrl+"&action=updall');";
					else
					{
						String url = HTTPTool.append(listURL, "action=updall");
						js = ctx.home ? "openInDiv('"+ctx.divId+"','"+url+"&divid="+ctx.divId+"');" : "openInFrame(getTop().frame_work,'"+url+"','QUIT_SAVE');";
					}
					a.setURL("javascript:"+js);
				}
			}
	
			// Merge rows
			a = obj.getAction("merge");
			if (a != null)
			{
				if (emptyList || !obj.getGrant().accessUpdate(obj.getName()) || !obj.getGrant().accessDelete(obj.getName()))
					a.setURL(null);
				else
					a.setURL("javascript:openInFrame(getTop().frame_work,'"+Tool.toJS(HTMLPage.getMergeURL(obj))+"','QUIT_SAVE');");
			}
	
			// Delete all accessible objects of result list
			a = obj.getAction("delall");
			if (a != null)
			{
				if (emptyList || !obj.getGrant().accessDelete(obj.getName()))
					a.setURL(null);
				else
				{
					ctx.bulk = true;
					String js;
					if (ctx.parent != null && !ctx.home)
						js = "openInDiv('"+ctx.divId+"','"+basePanelUrl+"&action=delall');";
					else
					{
						String url = HTTPTool.append(listURL, "action=delall");
						js = ctx.home ? "openInDiv('"+ctx.divId+"','"+url+"&divid="+ctx.divId+"');" : "openInFrame(getTop().frame_work,'"+url+"','QUIT_SAVE');";
					}

					// Delete-all first asks for confirmation and then shows the loader before
					// opening the delete-all request.
					js = "Lanvono.UI.showLoading({ callback: function() {" + js + "}});"; 

					a.setURL("javascript:Lanvono.UI.okCancelDialog('"+Tool.toJS(page.T("CONFIRM_DELALL"))+"',function(){"+js+"});");
				}
			}
	
			// Association actions are configured only in this read-mode block, after the bulk
			// actions.
			setAssociateLink(obj, page, ctx);
	
			// Timesheets access as panel action
			if (obj.isPanelInstance() && !Tool.isEmpty(obj.getTimesheets()) && obj.getParentObject() != null)
			{
				// For a panel under a parent, each timesheet link carries the parent's row id as
				// resid1 or resid2, whichever resource's table matches the parent's table.
				Iterator<Map.Entry<String, Timesheet>> it1 = obj.getTimesheets().entrySet().iterator(); 
				while (it1.hasNext())
				{
					Map.Entry<String, Timesheet> e = it1.next();
					Timesheet ts = e.getValue();
					a = obj.getAction("tsheet_"+ts.getName());
					if (a == null) continue;
					if (emptyList)
						a.setURL(null);
					else
					{
						String url = HTMLPage.getTimesheetURL(obj.getName(), obj.getInstanceName(), ts.getName(),"nav=add");
						if (ts.getObjectResource1(obj.getGrant()).getTable().equals(obj.getParentObject().getTable()))
							url += "&resid1="+obj.getParentObject().getRowId();
						else if (ts.getObjectResource2(obj.getGrant()).getTable().equals(obj.getParentObject().getTable()))
							url += "&resid2="+obj.getParentObject().getRowId();
						a.setURL("javascript:openInFrame(getTop().frame_work,'"+url+"','QUIT_SAVE');");
					}
				}
			}
	
			// Gantt access
			if (!Tool.isEmpty(obj.getTimesheets()))
			{
				Iterator<Map.Entry<String, Timesheet>> it3 = obj.getTimesheets().entrySet().iterator(); 
				while (it3.hasNext())
				{
					Map.Entry<String, Timesheet> e = it3.next();
					Timesheet ts = e.getValue();
					a = obj.getAction("gantt_"+ts.getName());
					if (a == null) continue;
					String url = HTMLPage.getTimesheetURL(obj.getName(), obj.getInstanceName(), ts.getName(),"nav=add");
					if (obj.getParentObject() != null)
						url += (obj.getParentObject().getName().equals(ts.getObjectResource1(obj.getGrant()).getName()) ? "&resid1=" : "&resid2=") + obj.getParentObject().getRowId();
					// Find start for tree display, minimal date from list
					String start = null;
					// The Gantt start is the earliest non-empty begin date in the object's current
					// list; compareDate above 0 means the held date is later, so it is replaced.
					int beginIdx = ts.getFieldBeginDate().getIndex(obj);
					if (beginIdx >= 0 && obj.getCurrentList() != null)
						for (int i = 0; i < obj.getCurrentList().size(); i++)
						{
							String dt = obj.getCurrentList().get(i)[beginIdx];
							if (dt.length()>0 && (start == null || Tool.compareDate(start, dt) > 0)) start = dt;
						}
					if (start != null) url += "&start="+start;
					a.setURL("javascript:openInFrame(getTop().frame_work,'"+url+"','QUIT_SAVE');");
				}
			}
	
			// Graphs access
			if (!Tool.isEmpty(obj.getGraphs()))
			{
				Iterator<Map.Entry<String, Graphic>> it = obj.getGraphs().entrySet().iterator(); 
				while (it.hasNext())
				{
					Map.Entry<String, Graphic> e = it.next();
					Graphic gr = e.getValue();
					a = obj.getAction("graph_"+gr.getName());
					if (a == null) continue;
	
					// Graphs whose action names start with graph_gen_ are hidden, as are invisible
					// graphs and any graph on an empty list.
					if (gr.isVisible() && !emptyList && !a.getName().startsWith("graph_gen_"))
					{
						String url = HTMLTool.getGraphURL(obj.getName(), obj.getInstanceName(), gr.getName());
						a.setURL("javascript:openInFrame(getTop().frame_work,'"+url+"','QUIT_SAVE');");
					}
					else
						a.setURL(null);
				}
			}
	
			// Crosstabs access
			if (!Tool.isEmpty(obj.getCrosstabs()))
			{
				Iterator<Map.Entry<String, Crosstab>> it2 = obj.getCrosstabs().entrySet().iterator(); 
				while (it2.hasNext())
				{
					Map.Entry<String, Crosstab> e = it2.next();
					Crosstab cr = e.getValue();
					a = obj.getAction("crosstab_"+cr.getName());
					if (a == null) continue;
					if (cr.isVisible() && !emptyList)
					{
						String url = HTMLTool.getCrosstabURL(obj.getName(), obj.getInstanceName(), cr.getName());
						a.setURL("javascript:openInFrame(getTop().frame_work,'"+url+"','QUIT_SAVE');");
					}
					else
						a.setURL(null);
				}
			}
    
			Map<String, PrintTemplate> pts = obj.getPrintTemplates();
			if (!Tool.isEmpty(pts))
			{
				// Templates are counted per visibility bucket: P goes into slot 0 and every other
				// value into slot 1. Each template's own action is hidden first.
				int [] nbPtl = { 0, 0 };
				int [] nbPtm = { 0, 0 };
				PrintTemplate[] ptl = { null, null };
				PrintTemplate[] ptm = { null, null };
				for(Map.Entry<String, PrintTemplate> e: pts.entrySet())
				{
					PrintTemplate pt = e.getValue();
					if (pt.isForListUsage())
					{
						a = obj.getAction("printlist_"+pt.getName());
						if (a != null) a.setURL(null);
						if (obj.isPrintTemplateEnable(null, pt.getName()))
						{
							int i = pt.getVisibility()=='P' ? 0 : 1;
							nbPtl[i]++;
							if(ptl[i] == null) ptl[i] = pt;
						}
					}
	
					if (pt.isForMailingUsage())
					{
						a = obj.getAction("mailing_"+pt.getName());
						if (a != null) a.setURL(null);
						if (obj.isPrintTemplateEnable(null, pt.getName()))
						{
							int i = pt.getVisibility()=='P' ? 0 : 1;
							nbPtm[i]++;
							if(ptm[i] == null) ptm[i] = pt;
						}
					}
				}

				// Per bucket only the first enabled template's action is shown; with one template
				// it opens that template directly, and with more it opens the chooser. For two P
				// templates A and B, A's action opens the chooser and B stays hidden.
				for (int i = 0; i <2 ; i++)
				{
					if(nbPtl[i]>0)
					{
						a = obj.getAction("printlist_"+ptl[i].getName());
						if (a != null)
						{
							if (emptyList || !obj.canPrint())
								a.setURL(null);
							else
							{
								if(nbPtl[i]==1)
								{
									String url = HTMLTool.getPrintTemplateURL(obj.getName(), obj.getInstanceName(), null, ptl[i].getName(), false);
									a.setURL("javascript:Lanvono.UI.newWindow('" + url +"');");
								}
								else
								{
									String url = HTMLTool.getPrintTemplateURL(obj.getName(), obj.getInstanceName(), null, null, false);
									a.setURL("javascript:Lanvono.UI.popup({ url: '" + url + "', width: 450, height: 400 });");
								}
							}
						}
					}

					if(nbPtm[i]>0)
					{
						a = obj.getAction("mailing_"+ptm[i].getName());
						if (a != null)
						{
							if (emptyList || !obj.canPrint())
								a.setURL(null);
							else
							{
								if(nbPtm[i]==1)
								{
									String url = HTMLTool.getPrintTemplateURL(obj.getName(), obj.getInstanceName(), null, ptm[i].getName(), true);
									a.setURL("javascript:Lanvono.UI.newWindow('" + url +"');");
								}
								else
								{
									String url = HTMLTool.getPrintTemplateURL(obj.getName(), obj.getInstanceName(), null, null, true);
									a.setURL("javascript:Lanvono.UI.popup({ url: '" + url + "', width: 450, height: 400 });");
								}
							}
						}
					}
				}
			}
	
			// Agendas access
			if (!Tool.isEmpty(obj.getAgendas()))
			{
				// Agenda and place-map links open on the month view or default map, and are hidden
				// for an empty list.
				for (String ag: obj.getAgendas().keySet())
				{
					Agenda agd = obj.getAgenda(ag);
					a = obj.getAction("agenda_"+agd.getName());
					if (a == null) continue;
					if (emptyList)
						a.setURL(null);
					else
					{
						String url = HTMLTool.getAgendaURL(obj.getName(), obj.getInstanceName(), agd.getName(), "MONTH", true);
						a.setURL("javascript:openInFrame(getTop().frame_work,'"+url+"','QUIT_SAVE');");
					}
				}
			}
	
			// Place maps access
			if (!Tool.isEmpty(obj.getPlaceMaps()))
			{
				for (String p: obj.getPlaceMaps().keySet())
				{
					PlaceMap pm = obj.getPlaceMap(p);
					a = obj.getAction("placemap_"+pm.getName());
					if (a == null) continue;
					if (emptyList)
						a.setURL(null);
					else
					{
						String url = HTMLTool.getPlaceMapURL(obj.getName(), obj.getInstanceName(), pm.getName(), null);
						a.setURL("javascript:openInFrame(getTop().frame_work,'"+url+"','QUIT_SAVE');");
					}
				}
			}
		}

		// Show an action if grant is present
		String plusId = "pa_"+obj.getInstanceName();
		// The action loop renders each list-visible, enabled action; addlist also needs
		// createListEnabled. URL actions run their URL, while method or expression actions post
		// action=custom back to the list or panel, where display runs them.
		List<Action> act = obj.getGrant().getActions(obj.getName());
		if (!ctx.process && !Tool.isEmpty(act) && obj.getListEditMode() == ObjectCore.LIST_READ)
			for (int i = 0; i < act.size(); i++)
			{
				Action ac = act.get(i);
				boolean b = !"addlist".equals(ac.getName()) || ctx.createListEnabled;
				if (ac.isListVisible() && ac.isEnabled() && obj.isActionEnable(null, ac.getName()) && b)
				{
					ctx.bulk = true;
					String display = ac.getDisplay(obj.getGrant().getLang());
					String help = ac.getHelp(obj.getGrant().getLang());
					String image = HTMLTool.getIconURL(obj.getGrant(), ac.getImage());
					boolean confirm = ac.isConfirm();
					String conf = confirm ? Tool.toJS(obj.getGrant().T("CONFIRM_ACTION")+" ("+display+")&nbsp;?"):null;
					String name = "btnact_"+ac.getName();
	
					String js = null;
	
					if (Tool.isEmpty(ac.getMethod()) && Tool.isEmpty(ac.getExpression()))
					{
						if(!Tool.isEmpty(ac.getURL()))
						{
							String url = ac.extractURL(obj, "object=" + obj.getName() + "&inst=" + obj.getInstanceName());
							String target = ac.extractTarget();
					
							// substring(11) strips the javascript: prefix, then [object] and
							// [inst] are filled in and [row_id] becomes null, since a header
							// action has no row; the code runs only if canCloseForm allows it.
							js = url.startsWith("javascript:") ?
								"if (canCloseForm()) {" + (confirm ? "Lanvono.UI.okCancelDialog('"+Tool.toJS(page.T("CONFIRM_ACTION")+" ("+display+")&nbsp;?")+"', function() {" : "") +
								url.substring(11).replace("[object]",obj.getName()).replace("[inst]", obj.getInstanceName()).replace("[row_id]","null") + ";" + (confirm ? "});" : "") + "}" :
								"openInFrame("+HTMLTool.getFrameFromZoneCode(target)+ ", '" +url + "', 'QUIT_SAVE'" + (confirm ? ", '"+Tool.toJS(page.T("CONFIRM_ACTION")+" ("+display+")&nbsp;?")+"'" : "") + ");";
						}
					}
					else
					{
						String actURL = HTTPTool.append(
							ctx.parent == null ? listURL : HTMLPage.getPanelURL(ctx.parent,null),
							"action=custom&actName=" + ac.getName());
						// A panel post also carries tabs, parentform and view, so the parent's
						// panel reopens the same way.
						if (ctx.parent != null)
							actURL += (ctx.params.getParameter("tabs") == null ? "" : "&tabs=true")
								+ (parentform == null ? "" : "&parentform=" + parentform)
								+ "&view=" + HTTPTool.encode(ctx.params.getParameter("view"));

						if (ctx.home || ctx.parent != null)
							js = "openInDiv('"+ctx.divId+"', '"+actURL+"&divid="+ctx.divId+"'" + (confirm ? ", '"+Tool.toJS(obj.getGrant().T("CONFIRM_ACTION"))+"'" : "") +");";
						else
							js = (confirm?"Lanvono.UI.okCancelDialog('"+conf+"', function() {" : "") +
							"Lanvono.UI.showLoading({ callback: function() { document.location.replace('"+actURL+"'); } });" 
							+ (confirm?"});" : "");	
					}
					if (js != null)
					{	
						// Plus actions go into the HEAD dropdown via ctx.addPlus, split into
						// standard and custom lists by isCustom; the rest become buttons, with
						// labels or as bare icons.
						if (ac.isPlus())
						{	
							String btn = HTMLTool.dropdownItem(plusId, ctx.formName, name, image, Tool.toHTML(display), js, null, 0, true);
							ctx.addPlus(!ac.isCustom(), "HEAD", btn);
						}
						else
						{
							t.append("<td class=\"worktool\">");
							if (ac.showLabel())
							{
								String cls = ctx.parent == null && ac.isCustom() ? "buttoncustom" : "button";
								t.append(HTMLTool.imageButtonJS(ctx.formName, name, Tool.toHTML(display), help, image, js, null, false, cls, ctx.tab ++));
							}
							else
								t.append(HTMLTool.imageJS(ctx.formName, name, display, image, js, "button icon", ctx.tab ++));
							t.append("</td>");
						}
					}
				}
			}

		ArrayList<String> stdItems = ctx.plusStdItems.get("HEAD");
		ArrayList<String> cstItems = ctx.plusCstItems.get("HEAD");
		if (stdItems != null || cstItems != null)
		{
			ArrayList<String> items = new ArrayList<>(10);
			if (cstItems != null) items.addAll(cstItems);
			// Custom items come first, then an empty entry is added between the two groups when
			// both exist, then the standard items.
			if (stdItems != null && cstItems != null) items.add("");
			if (stdItems != null) items.addAll(stdItems);
			t.append("<td class=\"worktool\">");
			t.append(HTMLTool.dropdownButton(obj.getGrant(), ctx.formName, "ddpal", null, page.T("PLUS"), null, null, null, null, ctx.tab ++, false, plusId, items, null, false, false));
			t.append("</td>");
		}

		t.append("</tr></table>");
		t.append("</td></tr>");

		return t.toString();
	}

	/**
	 * Builds HTML row(s) for list footer
	 * @param obj Object
	 * @param ctx Context (HTML) (inserting buttons must be done through ctx)
	 * @param page HTML page
	 * @param emptyList Check if list is empty (no data)
	 * @param pagination Pre-calculated pagination TDs
	 * @param count Total number of rows
	 * @return HTML array of row(s)
	 */
	public static String buildTrFooter(ObjectDB obj, ObjectContextWeb ctx, HTMLPage page, boolean emptyList, String pagination, long count)
	{
		// Paging access on bottom?
		if (pagination != null && obj.getMaxPage() != 0 && obj.getListEditMode() == ObjectCore.LIST_READ
				&& obj.getGrant().getFlagParameter("LIST_PAGINEBOTTOM", true))
		{
			// The footer appears only when there is pagination, more than one page, read mode and
			// LIST_PAGINEBOTTOM is not false.
			StringBuilder t = new StringBuilder();

			t.append("<tr><td class=\"worklisttools\">&nbsp;</td><td class=\"worklisttools\" colspan=\""+obj.getFields().size()+"\">")
			.append("<table><tr>").append(pagination);

			if (obj.useLimit() && !emptyList && obj.getAction("reload") != null)
			{ // list size selector on bottom
				// The page-size selector clamps the grant's bounds to at least 10 and at most 50
				// and offers min, a middle value rounded down to tens, and max: 10 and 50 give
				// (60/20)*10 = 30. It is shown only when max is above min.
				int min = Math.max(obj.getGrant().getMinRows(), 10);
				int max = Math.min(obj.getGrant().getMaxRows(), 50); 
				if (max > min)
				{
					int size = obj.getListSize();
					int mid = ((min + max) / 20)*10;
					t.append("<td><select onchange=\"setListSize('"+ctx.formName+"','"+obj.getName()+"','"+obj.getInstanceName()+"',this.options[this.selectedIndex].value);\">")
					.append("<option value=\""+min+"\""+(size == min ? " selected" : "")+">"+min+"</option>")
					.append("<option value=\""+mid+"\""+(size == mid ? " selected" : "")+">"+mid+"</option>")
					.append("<option value=\""+max+"\""+(size == max ? " selected" : "")+">"+max+"</option>")
					.append("</select></td>");
				}
			}
			t.append("</tr></table>")
			.append("</td></tr>");

			return t.toString();
		}

		return "";
	}

	/**
	 * Display filters / sort row inside list
	 * @param obj Object instance
	 * @param ctx Context (HTML) (inserting buttons must be done through ctx)
	 * @param page HTML page
	 * @param count Total number of rows
	 * @param listURL Default list URL
	 * @param searchURL Default search URL
	 * @return HTML row
	 */
	public static String buildTrTitle(ObjectDB obj, ObjectContextWeb ctx, HTMLPage page, int count, String listURL, String searchURL)
	{
		if(listURL==null) listURL = HTMLTool.getListURL(obj, null);

		// Field admins see each column's full input name as a tooltip and a link to the field
		// definition.
		boolean isFieldAdmin = obj.getGrant().accessObject("Field");
		String parentform = getParentForm(ctx.params);

		// List of visible columns
		ctx.cols = new ArrayList<ObjectField>();
		LinkedHashMap<FieldArea, Integer> areas = new LinkedHashMap<FieldArea, Integer>();
		// Columns come from the field areas starting at index 1; each visible field is added to
		// ctx.cols and counted per area so the area headers can span their columns.
		for (int g=1; g<obj.getFieldAreas().size(); g++)
		{
			FieldArea fa = obj.getFieldAreas().get(g);
			for (int i=0; i<fa.getNbFields(); i++)
			{
				ObjectField f = fa.getField(i, false);
				if (ctx.isFieldVisible(obj, f, false))
				{
					ctx.cols.add(f);
					areas.put(fa, areas.containsKey(fa) ? areas.get(fa) + 1 : 1);
				}
			}
		}

		StringBuilder a = new StringBuilder();

		// With more than one area there are two header rows, so the fixed leading cells span both.
		String rowspan = areas.size() > 1 ? " rowspan=\"2\"" : "";

		a.append("<tr><td class=\"workfieldtools\""+rowspan+">");
		
		// The selection dropdown (all, page, none) appears only with more than one row on the
		// page, bulk actions present and row selection enabled.
		if (count > 1 && ctx.bulk && obj.canSelectRow())
		{
			String id = "sel_"+obj.getInstanceName();
			String jsHide = "$('#"+id+"').hide(); Lanvono.Tools.stopEvent(event);";
			String jsAll = "selectRow(this,'"+obj.getName()+"','"+obj.getInstanceName()+"','all');";
			String jsNone = "selectRow(this,'"+obj.getName()+"','"+obj.getInstanceName()+"','none');";
			String jsPage = "selectRow(this,'"+obj.getName()+"','"+obj.getInstanceName()+"','page');";
	
			String icons = "";
			String h1 = " style=\"display:inline\"";
			String h2 = " style=\"display:inline\"";
			// An empty selection list shows the selp icon and hides seln; a null or non-empty
			// selection does the reverse.
			if (obj.getSelectedIds() != null && obj.getSelectedIds().isEmpty()) { h1 = " style=\"display:none\""; } else { h2 = " style=\"display:none\""; }
			
			icons += "<img class=\"icon\" id=\"seln_"+obj.getInstanceName()+"\" src=\""+HTMLTool.getIconURL(obj.getGrant(),"selectpage")+"\" title=\""+page.T("SELECTNONE")+"\" onclick=\""+jsNone+jsHide+"\""+(h1!=null?h1:"")+">";
			icons += "<img class=\"icon\" id=\"selp_"+obj.getInstanceName()+"\" src=\""+HTMLTool.getIconURL(obj.getGrant(),"selectnone")+"\" title=\""+page.T("SELECTPAGE")+"\" onclick=\""+jsPage+jsHide+"\""+(h2!=null?h2:"")+">";
	
			ArrayList<String> items = new ArrayList<>(3);
			items.add(HTMLTool.dropdownItem(id, ctx.formName, "selall", HTMLTool.getIconURL(obj.getGrant(),"selectall"), Tool.toHTML(page.T("SELECTALL")), jsAll, null, 0, true));
			items.add(HTMLTool.dropdownItem(id, ctx.formName, "selpage", HTMLTool.getIconURL(obj.getGrant(),"selectpage"), Tool.toHTML(page.T("SELECTPAGE")), jsPage, null, 0, true));
			items.add(HTMLTool.dropdownItem(id, ctx.formName, "selnone", HTMLTool.getIconURL(obj.getGrant(),"selectnone"), Tool.toHTML(page.T("SELECTNONE")), jsNone, null, 0, true));
			
			a.append(HTMLTool.dropdownButton(obj.getGrant(), ctx.formName, "listsel", icons, null, null, null, null, null, ctx.tab ++, true, id, items, null, false, false));
		}

		a.append("</td>");

		if (obj.isListTree()) a.append("<td class=\"workheadfieldname\""+rowspan+">&nbsp;</td>");

		// Title area
		if (areas.size() > 1)
		{
			Iterator<FieldArea> i = areas.keySet().iterator();
			while(i.hasNext())
			{
				FieldArea fa = i.next();
				String icon = fa.getIcon();
				if (!Tool.isEmpty(icon)) icon = HTMLTool.getResourceIconURL(obj.getGrant(), icon);
				a.append("<td class=\"workheadfieldareaname\" colspan=\""+areas.get(fa)+"\"><div class=\"workheadfieldareaname\">");
				if (!Tool.isEmpty(icon)) a.append("<img class=\"icon\" src=\""+icon+"\" class=\"workarea\" title=\""+"\">&nbsp;");
				String title = fa.isTitleVisible() ? Tool.toHTML(fa.getDisplay()) : "&nbsp;";
				if (fa.isTitleVisible() && obj.getGrant().accessObject("ObjectFieldArea"))
				{
					String url = HTMLPage.getFormURL("ObjectFieldArea", null, fa.getId(), "nav=add");
					title = HTMLTool.link(null, fa.getName()+"_edit", title, "_work", url, null, null, "def", 0);
				}
				a.append(title).append("</div></td>");
			}
			a.append("</tr><tr>");
		}

		// Each column header shows the short label, falling back to the full display label,
		// escaped as HTML, plus an optional help tooltip.
		for (int i = 0; i < ctx.cols.size(); i++)
		{
			ObjectField f = ctx.cols.get(i);
			a.append("<td class=\"workheadfieldname\""+(isFieldAdmin ? " title=\""+f.getFullInput()+"\"" : "")+">");
			a.append("<div class=\"workheadfieldname\">");
			String label = f.getShortDisplay();
			if(Tool.isEmpty(label)) label = f.getDisplay();
			label = Tool.toHTML(label);
			if (isFieldAdmin)
			{
				String url = HTMLPage.getFormURL("Field", null, f.getId(), "nav=add");
				label = HTMLTool.link(ctx.formName, f.getFullInput().replaceAll("\\.", "__")+"_edit", label, "_work", url, null, null, "def", 0);
			}
			a.append(label);

      // Display field help
			String hlp = f.getHelp();
      if(!Tool.isEmpty(hlp)) {
			  a.append("<div class=\"workheadaddon field-tooltip\">");
        a.append("<img class=\"icon curs_help\" src=\""+HTMLTool.getIconURL(obj.getGrant(), "help")+"\"/>");
  			a.append("<div class=\"tooltiptext\">").append(hlp).append("</div>");
			  a.append("</div>");
			}

			// Sorting columns
			int type = f.getType();
			// Sort arrows are left out for password, id, multi-choice enum, document, image and
			// HTML fields.
			if (type != ObjectField.TYPE_PASSWORD && type != ObjectField.TYPE_ID && type != ObjectField.TYPE_ENUM_MULTI && type != ObjectField.TYPE_DOC
					&& type != ObjectField.TYPE_IMAGE && type != ObjectField.TYPE_HTML)
			{
				a.append("<div class=\"workheadaddon\">");
				// Arrows post sort_asc or sort_desc, which display turns into a single-field
				// order; panels reload their div, home lists their div and main lists the work
				// frame.
				if (ctx.parent != null && !ctx.home)
				{
					String url = "javascript:openInDiv('"+ctx.divId+"', '" + HTMLPage.getPanelURL(ctx.parent, "view="+HTTPTool.encode(ctx.params.getParameter("view"))+ (ctx.params.getParameter("tabs") == null ? "" : "&tabs=true")+ (parentform == null ? "" : "&parentform="+parentform)+"&divid="+ctx.divId+"&sort_asc="+f.getInput())+"');";
					a.append(page.link(ctx.formName, "sort_asc", "<img src=\"" + HTMLTool.getIconURL(obj.getGrant(), "sort_asc") + "\"/>", url, null, 0));
				}
				else
				{
					String url = HTTPTool.append(listURL, "sort_asc=" + f.getInput());
					if (ctx.home) url = "javascript:openInDiv('"+ctx.divId+"', '"+url+"&divid="+ctx.divId+"');";
					a.append(page.imageLink(ctx.formName, f.getInput() + "_sort_asc", null, HTMLTool.getIconURL(obj.getGrant(), "sort_asc"), ctx.home ? null : "_work", url, false, null, null, 0));
				}
				a.append("<br/>");

				if (ctx.parent != null && !ctx.home)
				{
					String url = "javascript:openInDiv('"+ctx.divId+"', '" + HTMLPage.getPanelURL(ctx.parent, "view="+HTTPTool.encode(ctx.params.getParameter("view"))+ (ctx.params.getParameter("tabs") == null ? "" : "&tabs=true")+ (parentform == null ? "" : "&parentform="+parentform)+"&divid="+ctx.divId+"&sort_desc="+f.getInput())+"');";
					a.append(page.link(ctx.formName, "sort_desc", "<img src=\"" + HTMLTool.getIconURL(obj.getGrant(), "sort_desc") + "\"/>", url, null, 0));
				}
				else
				{
					String url = HTTPTool.append(listURL, "sort_desc=" + f.getInput());
					if (ctx.home) url = "javascript:openInDiv('"+ctx.divId+"', '"+url+"&divid="+ctx.divId+"');";
					a.append(page.imageLink(ctx.formName, f.getInput() + "_sort_desc", null, HTMLTool.getIconURL(obj.getGrant(), "sort_desc"), ctx.home ? null : "_work", url, false, null, null, 0));
				}
				a.append("</div>");
			}
			a.append("</div>");

			a.append("</td>");
		}
		a.append("</tr>");

		// Search by in list
		if (obj.isListSearch() && obj.getListEditMode() == ObjectCore.LIST_READ)
		{
			// The filter row exists only in read mode; its inputs are named sby__ plus the field
			// input and are submitted by filterCols to the searchby URL.
			StringBuilder line = new StringBuilder();
			line.append("<td class=\"workfieldtools\">")
			.append("<div class=\"workheadfieldname\">").append(page.T("SEARCH_BY")).append("</div>")
			.append("</td>");
			if (obj.isListTree()) line.append("<td class=\"worksearch\">&nbsp;</td>");
			
			String url = null;
			if (ctx.parent == null)
				url = HTTPTool.append(listURL, "action=searchby&nav=add");
			else
				url = HTMLPage.getPanelURL(ctx.parent, "view="+HTTPTool.encode(ctx.params.getParameter("view"))+ (ctx.params.getParameter("tabs") == null ? "" : "&tabs=true")+ (parentform == null ? "" : "&parentform="+parentform)+ "&action=searchby");

			String js = "javascript:filterCols('" + ctx.formName + "', '" + url + "', "+(ctx.divId!=null ? "'"+ctx.divId+"'":"null")+")";
			
			for (int i = 0; i < ctx.cols.size(); i++)
			{
				ObjectField f = ctx.cols.get(i);
				String input = "sby__" + f.getInput();
				String s = ObjectSearch.buildField(obj, f, f.getFilterSearch(), input, ctx, page, null, true);
				if (!Tool.isEmpty(s))
				{
					line.append("<td class=\"worksearch\"><div class=\"worksearch\">").append(s);
				line.append("&nbsp;"+HTMLTool.link(ctx.formName, "btn_"+input,  "<img src=\""+HTMLTool.getIconURL(obj.getGrant(), "searchby")+"\" title=\""+page.T("SEARCH")+"\"/>", null, js, null, null, null, ctx.tab++));
					line.append("</div></td>");
				}
				else
					line.append("<td class=\"worksearch\">&nbsp;</td>");
			}
			String idSearchLine = "tr_search_"+obj.getInstanceName();
			// The row is always rendered and only hidden by style, so toggleListFilter can show it
			// without a reload.
			String style = obj.isListSearchVisible() ? "" : " style=\"display: none;\"";
			a.append("<tr id=\""+idSearchLine+"\""+style+">")
				.append(line)
			.append("</tr>");
		}

		return a.toString();
	}

	/**
	 * Build lines TDs for titles
	 * @param obj Object instance
	 * @param ctx Context (HTML) (inserting buttons must be done through ctx)
	 * @param ignoreMore Ignore more on list
	 * @return HTML TDs titles
	 */
	public static String buildTdTitles(ObjectDB obj, ObjectContextWeb ctx, boolean ignoreMore)
	{
		// Builds title cells for every field the object reports as visible, and resets ctx.cols to
		// those same fields in the same order.
		StringBuilder title = new StringBuilder();
		ctx.cols = new ArrayList<ObjectField>();

		for (int i = 0; i < obj.getFields().size(); i++)
		{
			ObjectField f = obj.getField(i);
			if (obj.isFieldVisible(f, ignoreMore, true))
			{
				String label = f.getShortDisplay();
				if(Tool.isEmpty(label)) label = f.getDisplay();
				title.append("<td class=\"workheadfieldname\"><div class=\"workheadfieldname\">");
				title.append(Tool.toHTML(label));
				title.append("</div></td>");
				ctx.cols.add(f);
			}
		}

		return title.toString();
	}

	/**
	 * Display a HTML(html/tds) list line
	 * @param obj Object instance
	 * @param ctx Context (HTML) (inserting buttons must be done through ctx)
	 * @param page HTML page
	 * @param iLine Current line index
	 * @param line Current line
	 * @param listURL Default list URL
	 * @return HTML row
	 */
	public static String buildTrLine(ObjectDB obj, ObjectContextWeb ctx, HTMLPage page, int iLine, Object line, String listURL)
	{
		StringBuilder sTree = new StringBuilder();
		if(listURL==null) listURL = HTMLTool.getListURL(obj, null);

		String[] values;
		// A tree node in grid mode gets only an empty tree cell. In read mode it gets one blank
		// icon per level below the first (a node at position 3 gets two), then a plus, minus or
		// leaf icon; plain rows are String arrays.
		if (line instanceof ObjectNode && obj.getListEditMode() != ObjectCore.LIST_READ)
		{
			ObjectNode n = (ObjectNode)line;
			values = n.getValues();
			sTree.append("<td class=\"worklist\">&nbsp;</td>");
		}
		else if (line instanceof ObjectNode)
		{
			ObjectNode n = (ObjectNode)line;
			values = n.getValues();
			String item = Tool.toHTML(obj.getUserKeyLabel(values));
			sTree.append("<td class=\"worklist\">");
			for (int j = 0; j < n.getPosition() - 1; j++)
				sTree.append("<img class=\"icon\" src=\""+HTMLTool.getIconURL(obj.getGrant(), "btn_blank")+"\"/>");

			// Nodes with children toggle through treeopen or treeclose with their id as row_id,
			// which display passes to the tree for that node.
			if (n.getChildren() != null && !n.getChildren().isEmpty())
			{
				String treeaction = null;
				String label = null;
				if (n.isOpen())
				{
					treeaction = "treeclose";
					label = "<img class=\"icon\" src=\""+HTMLTool.getIconURL(obj.getGrant(), "btn_minus")+"\" title=\""+item+"\"/>";
				}
				else
				{
					treeaction = "treeopen";
					label = "<img class=\"icon\" src=\""+HTMLTool.getIconURL(obj.getGrant(), "btn_plus")+"\" title=\""+item+"\"/>";
				}
				if (ctx.parent != null && !ctx.home)
				{
					String parentform = getParentForm(ctx.params);
					String url = HTMLPage.getPanelURL(ctx.parent, "view="+HTTPTool.encode(ctx.params.getParameter("view"))+ (ctx.params.getParameter("tabs") == null ? "" : "&tabs=true")+ (parentform == null ? "" : "&parentform="+parentform)+"&divid="+ctx.divId+"&row_id="+n.getId()+"&action="+treeaction);
					url = "javascript:openInDiv('"+ctx.divId+"','"+url+"');";
					sTree.append(page.link(ctx.formName,null,label,url,null,ctx.tab++));
				}
				else
				{
					String url = HTTPTool.append(listURL, "row_id="+n.getId()+"&action="+treeaction);
					if (ctx.home) url = "javascript:openInDiv('"+ctx.divId+"', '"+url+"&divid=" +ctx.divId+"');";
					sTree.append(page.link(ctx.formName,null,label,ctx.home ? null : "_work",url,false,null,ctx.tab++));
				}
			}
			else
				sTree.append("<img class=\"icon\" src=\""+HTMLTool.getIconURL(obj.getGrant(), "btn_leaf")+"\" title=\""+item+"\"/>");

			sTree.append("</td>");
		}
		else
			values = (String[])line;

		String rowId = values[0];

		StringBuilder tr = new StringBuilder();
		tr.append("<tr class=\"worklist");

		if (iLine%2 > 0) tr.append("alt");
		if (ctx.bulk && obj.canSelectRow() && (obj.getSelectedIds()==null|| obj.getSelectedIds().contains(rowId))) tr.append(" sel");

		tr.append("\"");
		// When ACTIVE_LISTS is row, clicking an existing row calls listClicked with the object and
		// row id, and under a parent also the parent's name, row id and the second part of the
		// semicolon-separated view parameter.
		if(("row").equals(obj.getGrant().getParameter("ACTIVE_LISTS")) && !rowId.equals(ObjectField.DEFAULT_ROW_ID))
		{
			tr.append(" onclick=\"listClicked('"+obj.getName()+"','"+rowId+"'");
			if(ctx.parent!=null)
			{
				tr.append(",'"+ctx.parent.getName()+"'");
				tr.append(",'"+ctx.parent.getRowId()+"'");
				String v = ctx.params.getParameter("view");
				if (v != null)
				{
					String[] s = v.split(";");
					if(s != null && s.length > 1) tr.append(",'"+Tool.toHTML(Tool.toJS(s[1]))+"'");
				}
			}
			tr.append(")\"");
		}
		tr.append(">");

		// The row is loaded into the object as if selected, so styles, images, visibility and
		// ctx.apply see this row; the values are read back after postSelect because its hooks may
		// change them. In create mode the old values are not set.
		obj.preSelect(rowId, false);
		obj.setValues(values, !ctx.create);
		obj.postSelect(rowId, false);
		values = obj.getValues();

		ctx.apply(obj); // Applying current form context

		tr.append("<td class=\"workfieldtools\">");
			tr.append(buildActions(obj, values, ctx, page, iLine));
		tr.append("</td>");

		tr.append(sTree);
		tr.append(buildTdLine(obj, values, page, ctx, iLine));
		tr.append("</tr>");

		return tr.toString();
	}

	// Parent form name from request, only when it is a plain identifier
	private static String getParentForm(ServletParameters params)
	{
		// For example form_1 or a.b:c passes, while any value with a space or quote gives null.
		String p = params.getParameter("parentform");
		return p != null && p.matches("[\\w.:-]+") ? p : null;
	}

	// Form instance used to open a target row from the list
	private static String getFormInstance(ObjectDB obj, String targetObject, String targetInst)
	{
			String formInst = targetInst;
			// If home or panel instance, target object needs to be navigated and not refered by instance name
			if (obj.isHomeInstance() || obj.isPanelInstance())
			{
				// A home or panel list opens rows through the main instance, so it first copies
				// its current list, page, maximum page and current row to that instance, letting
				// the form page through the same result.
				formInst = "the_"+targetObject;
				// Transferring list info from current to its main instance
				ObjectDB main = obj.getGrant().getMainObject(targetObject);
				main.setCurrentList(obj.getCurrentList());
				main.setCurrentPage(obj.getCurrentPage());
				main.setMaxPage(obj.getMaxPage());
				main.setCurrentPos(obj.getRowId());
				if (obj.isPanelInstance())
				{
					// A panel also copies its parent foreign-key filter to the main instance, so
					// navigation stays inside the parent's children.
					String fk = obj.getParentObjectRefField();
					main.setFieldFilter(fk, obj.getFieldFilter(fk));
				}
			}

			return formInst;
	}

	/**
	 * Build lines TDs for actions
	 * @param obj Object instance
	 * @param row Current row
	 * @param ctx Context (HTML) (inserting buttons must be done through ctx)
	 * @param page HTML page
	 * @param iLine Current row index
	 * @return HTML TDs actions
	 */
	public static String buildActions(ObjectDB obj, String[] row, ObjectContextWeb ctx, HTMLPage page, int iLine)
	{
		// In grid modes the action cell is left empty, and the blank new line shows the ADD_LINE
		// label.
		if (obj.getListEditMode() != ObjectCore.LIST_READ) return "&nbsp;";

		String rowId = row[0];

		if(ObjectField.DEFAULT_ROW_ID.equals(rowId))
			return "<div class=\"workheadfieldname\">"+Tool.toHTML(page.T("ADD_LINE"))+"</div>";

		String parentform = getParentForm(ctx.params);

		// The row may open as another object, instance or id; with no target the row opens itself,
		// and a missing instance defaults to the_ plus the object name.
		String[] t = obj.getTargetObject(rowId, row);
		String targetObject = t==null ? obj.getName() : t[0];
		String targetInst = t==null ? obj.getInstanceName(): t[1];
		if(targetInst == null) targetInst = "the_"+targetObject;
		String targetId = t==null ? rowId : t[2];

		StringBuilder b = new StringBuilder();
		b.append("<table><tr>");
		// Row selection checkbox
		if (ctx.bulk && obj.canSelectRow())
		{
			// A null selection means all rows, so the checkbox is checked and disabled; otherwise
			// it reflects membership, and clicking it calls selectRow with this row's id.
			String chk = obj.getSelectedIds() == null || obj.getSelectedIds().contains(rowId) ? " checked=\"checked\"" : "";
			String dis = obj.getSelectedIds() == null ? " disabled" : "";
			b.append("<td class=\"worktool\">");
			b.append("<input name=\"i_sel_"+obj.getInstanceName()+"\" type=\"checkbox\" tabindex=\""+(ctx.tab++)+"\""+chk+dis);
			b.append(" onclick=\"selectRow(this,'"+obj.getName()+"','"+obj.getInstanceName()+"','"+rowId+"')\"/></td>");
		}

		// Buttons
		String formInst = getFormInstance(obj, targetObject, targetInst);

		// Called before the open button on every rendered row, so for home and panel lists each
		// row repeats the main-instance copy in getFormInstance. The open button takes tabindex
		// 10000 plus the counter, which places it after the other controls in tab order.
		if (obj.useForm() && !ctx.process && obj.isOpenEnable(row))
			b.append("<td class=\"worktool\">")
			.append(HTMLTool.imageJS(ctx.formName, "open"+iLine, page.T("OPEN"), HTMLTool.getIconURL(obj.getGrant(), "open"), "openObj('"+targetObject+"','"+formInst+"','"+targetId+"');", 10000+(ctx.tab++)))
			.append("</td>");

		// Building "row" buttons links
		Action a = obj.getAction("copy");
		// Each row overwrites these per-row action URLs with its own target, and a null URL hides
		// an action; copy opens the target's form with action=copy.
		if (a != null)
		{
			if (ctx.copyEnabled && !ctx.process)
			{
				String url = HTMLPage.getFormURL(targetObject, formInst, targetId, "action=copy");
				a.setURL("javascript:openInFrame("+HTMLTool.getFrameFromZoneCode("_work")+",'"+Tool.toJS(url)+"','QUIT_SAVE');"); 
			}
			else
				a.setURL(null);
		} 

		a = obj.getAction("export");
		if (a != null)
		{
			if(obj.canExport())
			{
				String url = HTMLPage.getImportExportURL("object=" + targetObject + "&inst=" + targetInst+"&row_id="+targetId);
				a.setURL("javascript:Lanvono.UI.popup({ url:'"+Tool.toJS(url)+"', width: 450, height: 400 });");
			}
			else
				a.setURL(null);
		}

		a = obj.getAction("exportxml");
		if (a != null)
		{
			if(obj.canExport())
			{
				String url = HTMLPage.getImportExportURL("object=" + targetObject + "&inst=" + targetInst+"&row_id="+targetId+"&action=form&mode=form&media=XML&xmlinline=true");
				a.setURL("javascript:openInFrame(getTop().frame_work,'"+url+"');");
			}
			else
				a.setURL(null);
		}

		a = obj.getAction("delete");
		if (a != null)
		{
			// Delete opens the form with action=delete when form delete is allowed; otherwise,
			// with list delete, it confirms, calls delObj and then clicks the reload button to
			// refresh the list.
			a.setURL(null);

			if(!ctx.process)
			{
				String js = null;
				if (ctx.deleteFormEnabled)
				{
					String url = HTMLPage.getFormURL(targetObject, targetInst, targetId,  "action=delete");
					js = "openInFrame("+HTMLTool.getFrameFromZoneCode("_work")+",'"+Tool.toJS(url)+"','QUIT_SAVE');";
				}
				else if (ctx.deleteListEnabled)
				{
					String reloadId = HTMLTool.getFormButtonId(ctx.formName, "btnact_reload");
					js = "delObj('"+targetObject+"','"+targetInst+"','"+targetId+"', function() { $('#"+reloadId+"').click(); });";
					js = "Lanvono.UI.okCancelDialog('"+Tool.toJS(page.T("CONFIRM_DEL"))+"',function(){"+js+"});";
				}

				if (js != null) a.setURL("javascript:"+js);
			}
		}

		Map<String,PrintTemplate> pts = obj.getPrintTemplates();
		if (!Tool.isEmpty(pts))
		{
			// Row print templates are bucketed like the header's (P in slot 0, any other value in
			// slot 1), but they are filtered by object usage and by this row's values.
			int [] nbPt = { 0, 0 };
			String[] ptName =  { null, null };
			for(Map.Entry<String,PrintTemplate> e: pts.entrySet())
			{
				PrintTemplate pt = e.getValue();
				a = obj.getAction("print_"+pt.getName());

				if (a != null) a.setURL(null);

				if (pt.isForObjectUsage() && obj.isPrintTemplateEnable(row, pt.getName()))
				{
					int i = pt.getVisibility()=='P' ? 0 : 1;
					nbPt[i]++;
					if(ptName[i] == null) ptName[i] = pt.getName();
				}
			}
			for (int i = 0; i<2 ; i++)
			{
				if (nbPt[i] > 0)
				{
					a = obj.getAction("print_"+ptName[i]);
					if (a != null)
					{
						if (ctx.process || !obj.canPrint())
							a.setURL(null);
						else
						{
							if(nbPt[i] == 1)
							{
								String url = HTMLTool.getPrintTemplateURL(targetObject, targetInst, targetId, ptName[i], false);
								// A single template opens directly with the template name appended
								// again as a parameter; several templates open the chooser popup
								// for this row.
								a.setURL("javascript:Lanvono.UI.newWindow('" + url + "&template="+ptName[i]+"');");
							}
							else
							{
								String url = HTMLTool.getPrintTemplateURL(targetObject, targetInst, targetId, null, false);
								a.setURL("javascript:Lanvono.UI.popup({ url: '" + url + "', width: 450, height: 400 });");
							}
						}
					}
				}
			}
		}

		// Each row has its own plus-menu id, built from the instance, row id and line index, so
		// dropdowns on different lines do not clash.
		String plusId = "pa_"+obj.getInstanceName()+"_"+row[0]+"_"+iLine;
		List<Action> act = obj.getGrant().getActions(obj.getName());
		for (int j = 0; !ctx.process && act != null && j < act.size(); j++)
		{
			Action ac = act.get(j);
			if (ctx.isActionEnabled(ac.getName()))
			{
				String display = ac.getDisplay(obj.getGrant().getLang());
				String image = HTMLTool.getIconURL(obj.getGrant(), ac.getImage());
				boolean confirm = ac.isConfirm();
				String msg = confirm ? obj.getGrant().T("CONFIRM_ACTION")+" ("+display+")&nbsp;?" : null;

				String js = null;

				if (Tool.isEmpty(ac.getMethod()) && Tool.isEmpty(ac.getExpression()))
				{
					if (!Tool.isEmpty(ac.getURL()))
					{
						try
						{
							String url = ac.extractURL(obj, "object="+targetObject+"&inst="+targetInst+"&row_id="+targetId);
							String target = ac.extractTarget();
							// For URL actions, [row_id] becomes this row's target id; failures
							// while building the URL are logged as warnings and the action is
							// skipped.
							js = url.startsWith("javascript:") ? "if (canCloseForm()) {" + (confirm ? "Lanvono.UI.okCancelDialog('" + Tool.toJS(msg) + "', function() {" : "") +
								url.substring(11).replace("[object]", targetObject).replace("[inst]", targetInst).replace("[row_id]", targetId) + ";" + (confirm ? "});" : "") + "}" :
							"openInFrame("+HTMLTool.getFrameFromZoneCode(target)+", '" + url + "', 'QUIT_SAVE'" +
							(confirm ? ", '" + Tool.toJS(msg) + "'" : "") + ");";
						}
						catch (Exception e)
						{
							AppLog.warning(ObjectList.class, "buildActions", "Unable to generate "+ac.getName()+" URL list action for "+targetObject+"/"+targetInst, e, obj.getGrant());
						}
					}
				} 
				else
				{
					try
					{
						// Custom row actions post action=custom. In a panel row_id is the parent's
						// row and child_id this row, which display reads in that order; on a main
						// list row_id is the target id.
						String actUrl = HTTPTool.append((ctx.parent != null ? HTMLTool.getPanelURL(ctx.parent, null) : HTMLTool.getListURL(targetObject, targetInst, null)), "action=custom&actName="+ac.getName()+"&row_id="+(ctx.parent != null ? ctx.parent.getRowId() : targetId) + (ctx.parent != null ? (ctx.params.getParameter("tabs") == null ? "" : "&tabs=true")+ (parentform == null ? "" : "&parentform="+parentform)+ "&view="+HTTPTool.encode(ctx.params.getParameter("view")) + "&child_id=" + rowId : ""));
						// A main list replaces the page, while home and panel lists reload their
						// div; confirmation wraps either form in an okCancelDialog.
						if (!ctx.home && ctx.parent == null)
							js = "document.location.replace('"+Tool.toJS(actUrl)+"');";
						else
							js = "openInDiv('"+ctx.divId+"','"+Tool.toJS(HTTPTool.append(actUrl, "divid=" + ctx.divId))+"'" + (confirm?", '"+Tool.toJS(obj.getGrant().T("CONFIRM_ACTION"))+"'":"") +");";

						if(confirm) js = "Lanvono.UI.okCancelDialog('"+Tool.toJS(msg)+"', function() {" + js + "});";
					}
					catch (Exception e)
					{
						AppLog.warning(ObjectList.class, "buildActions", "Unable to generate "+ac.getName()+" list action for "+targetObject+"/"+targetInst, e, obj.getGrant());
					}
				}
				if (js != null)
				{	
					// Plus actions are collected under this row's id in the context and emitted in
					// the dropdown below.
					if (ac.isPlus())
					{
						String btn = HTMLTool.dropdownItem(plusId, ctx.formName, ac.getName(), image, Tool.toHTML(display), js, null, 0, true);
						ctx.addPlus(!ac.isCustom(), row[0], btn);
					}
					else
					{	
						b.append("<td class=\"worktool\">");
						if (!Tool.isEmpty(image))
							b.append(HTMLTool.imageJS(null, ac.getName(), display, image, js, "button icon",0));
						else
							b.append("<a href=\"javascript:"+js+"\">"+Tool.toHTML(display)+"</a>");
						b.append("</td>");
					}
				}
			}
		}

		// Plus dropdown button with standard & custom actions
		ArrayList<String> stdItems = ctx.plusStdItems.get(row[0]);
		ArrayList<String> cstItems = ctx.plusCstItems.get(row[0]);
		// Both groups are merged, custom items first, with an empty entry between them; the
		// entries are then removed so the next row starts empty.
		if (stdItems != null || cstItems != null)
		{
			ArrayList<String> items = new ArrayList<>(10);
			if (cstItems != null) items.addAll(cstItems);
			if (stdItems != null && cstItems != null) items.add("");
			if (stdItems != null) items.addAll(stdItems);
			b.append("<td class=\"worktool\">");
			b.append(HTMLTool.dropdownButton(obj.getGrant(), ctx.formName, "ddpa"+row[0], null, obj.getGrant().T("PLUS"), null, null, null, null, ctx.tab++, false, plusId, items, null, false, false));
			b.append("</td>");
			stdItems = ctx.plusStdItems.remove(row[0]);
			cstItems = ctx.plusCstItems.remove(row[0]);
		}

		b.append("</tr></table>");

		return b.toString();
	}

	/**
	 * Build lines TDs for columns of a line
	 * @param obj Object instance
	 * @param values Current row
	 * @param page HTML page
	 * @param ctx Context (HTML) (inserting buttons must be done through ctx)
	 * @param iLine Current row index
	 * @return HTML TDs
	 */
	public static String buildTdLine(ObjectDB obj, String[] values, HTMLPage page, ObjectContextWeb ctx, int iLine)
	{
		StringBuilder a = new StringBuilder();

		// When no title row filled the columns, they default to every field the object reports as
		// visible.
		if (Tool.isEmpty(ctx.cols))
		{
			ctx.cols = new ArrayList<>();
			for (int i = 0; i < obj.getFields().size(); i++)
			{
				ObjectField f = obj.getField(i);
				if (obj.isFieldVisible(f, false, true))
					ctx.cols.add(f);
			}
		}

		List<String> refLink = new ArrayList<>();
		String rowId = values[0];
		// Grid inputs are named field input plus this suffix, for example name.Task.12; saveList
		// splits such names on dots and expects exactly three parts.
		String extInput = "."+obj.getName()+"."+rowId;
		boolean isNew = ObjectField.DEFAULT_ROW_ID.equals(rowId);
		// A line is editable when it is an existing row in edit mode with list update enabled, or
		// the new line in add mode with list create enabled.
		boolean isLineEditable = !isNew && obj.getListEditMode() == ObjectCore.LIST_EDIT	&& ctx.updateListEnabled
				|| isNew && obj.getListEditMode() == ObjectCore.LIST_ADD && ctx.createListEnabled;
		String[] tg = obj.getTargetObject(rowId, values);
		String targetObject = tg==null?obj.getName():tg[0];
		String targetInst = tg==null?obj.getInstanceName():tg[1];
		String targetId = tg==null?rowId:tg[2];

		// ACTIVE_LISTS set to cell makes every plain cell open the row, while key limits it to
		// functional-id fields.
		String activeLists = obj.getGrant().getParameter("ACTIVE_LISTS");
		boolean clickOnCell = "cell".equals(activeLists);
		boolean clickOnKey = "key".equals(activeLists);
		List<ObjectField> refs = new ArrayList<>();

		boolean adminState = obj.getGrant().accessObject("BPMState");

		// An editable line also gets hidden inputs for every non-forbidden field outside the grid
		// columns, so a save reloads the complete record; any current action or transition is
		// cleared first.
		if(isLineEditable)
		{
			obj.setCurrentAction(null); // if any
			obj.setCurrentTransition(null); // if any
	
			// Add hidden inputs for inputs not on grid editor
			for (int j = 0; j < obj.getFields().size(); j++)
			{
				ObjectField f = obj.getField(j);
				if (!ctx.cols.contains(f) && !obj.isFieldForbidden(f))
					a.append(HTMLTool.hiddenInput(ctx.formName, f.getInput() + extInput, f.getValue()));
			}
		}

		for (int j = 0; j < ctx.cols.size(); j++)
		{
			ObjectField f = ctx.cols.get(j);
			int type = f.getType();
			String rendering = f.getRendering();
			int idx = f.getIndex(obj);
			// The root field is the foreign key, or parent field, that a column derives from, and
			// it is null for plain fields.
			ObjectField fk = obj.getRootField(f); // foreign key field or parent if any
			boolean visible = ctx.isFieldVisible(obj, f, false);

			// A column that maps this value to an image uses the plain worklist style; otherwise
			// the field's style for this row applies.
			String image = HTMLTool.getIconURL(obj.getGrant(), obj.getImage(f, values));
			boolean bImage = !Tool.isEmpty(image);
			String style = bImage ? "worklist" : obj.getStyle(f, values);

			// Original style becomes extra style
			if (style != null && style.startsWith("+")) style = "worklist "+style.substring(1);
			// A style starting with + is added to worklist rather than replacing it, and an empty
			// style becomes worklist.
			if (Tool.isEmpty(style)) style = "worklist";

			// With clickable lists, columns derived from the same root field share a refN class,
			// so two columns from one foreign key both get ref0.
			if ((clickOnCell || clickOnKey) && fk != null)
			{
				int r = refs.indexOf(fk);
				if (r < 0)
				{
					refs.add(fk);
					r = refs.size() - 1;
				}
				style += " ref"+r;
			}

			// And hidden inputs in displayed fields are "old values" kept in case of missing value in form !
			if (isLineEditable && (!visible || !isLineEditable) && !obj.isFieldForbidden(f))
				a.append(HTMLTool.hiddenInput(ctx.formName, f.getInput() + extInput, f.getValue()));

			// Editable cells render the form widget, editable only if the field may be updated on
			// the list, with its buttons, using the row-suffixed input name.
			if (visible && isLineEditable)
			{
				a.append("<td class=\"" + style + "\"><div class=\"" + style + "\">");
				// Getting values from "grid/table" to recall form and do not loose what user inputed
				a.append(ObjectFormTemplate.displayField(obj, f, f.getInput(), f.getValue(), ctx, page, f.isUpdatableOnList(), refLink, extInput));
				a.append(ObjectFormTemplate.displayFieldButtons(obj, f, ctx, page, refLink, extInput, null));
				a.append("</div></td>");
			}
			else if (visible && !isLineEditable)
			{
				String onclick = null;

				// code is the stored service value and v its display conversion; enum codes are
				// mapped to labels, and multi-choice values are joined with newlines for V
				// renderings, otherwise with /.
				String code = values[idx];
				String v = obj.convertServiceToGui(f, code);

				if(v != null && (type == ObjectField.TYPE_ENUM || type == ObjectField.TYPE_ENUM_MULTI))
				{
					String r = f.getRendering();
					String sep = type == ObjectField.TYPE_ENUM_MULTI && r != null && r.startsWith("V") ? "\n" : "/";
					v = f.getDisplayValue(v, sep);
				}
				if (v == null) v = "";

				String content = null;

				// Text length limit (list might be broken with long text)
				int size = f.getMetrics().listWidth<=0 ? 50 : f.getMetrics().listWidth; 
				// String and long-string text longer than the list width (50 when unset) is cut
				// and trimmed, then ... is appended: a 60-character value with width 50 shows 50
				// characters.
				if (v.length() > size && (type == ObjectField.TYPE_LONG_STRING || type == ObjectField.TYPE_STRING))
					v = v.substring(0, size).trim() + "...";

				if (type == ObjectField.TYPE_PASSWORD)
					v = "******";

				// A value links to the referenced record only outside process mode, for linkable
				// types, when the user may access the referenced object and links may be followed.
				// refLink keeps one link per foreign key unless the column is a functional id or
				// the key itself.
				if (!ctx.process && fk != null && type != ObjectField.TYPE_EMAIL && type != ObjectField.TYPE_URL
					&& type != ObjectField.TYPE_DOC && type != ObjectField.TYPE_IMAGE && type != ObjectField.TYPE_OBJECT
					&& type != ObjectField.TYPE_EXTFILE
					&& (f.isFunctId() || fk == f || !refLink.contains(fk.getInput()))
					&& obj.getGrant().accessObject(f.getRefObjectName()) && obj.canFollowLinks() && obj.canFollowLink(f))
				{ // Checking grant on the whole linked objects concerns
					String val = type == ObjectField.TYPE_BOOLEAN ? page.displayBoolean(v) : Tool.toHTML(v);
					ObjectField parentField = fk == f ? f : f.getParentField();
					int parentIdx = parentField.getIndex(obj);
					// An empty foreign-key value shows as plain text; otherwise the link opens the
					// referenced object's resolved target form.
					if (values[parentIdx].length() > 0)
					{ // only refer when value is set
						refLink.add(fk.getInput());
						ObjectDB target = obj.getGrant().getMainObject(f.getRefObjectName());
						String[] t = target.getTargetObject(values[parentIdx], null);
						if (t == null)
							content = val;
						else
						{
							content = page.link(null, null, (bImage ? "<img class=\"icon\" src=\"" + image
								+ "\" title=\"" + Tool.toHTML(val) +"\"/>" : val), "_work", HTMLTool.getFormURL(t[0], t[1], t[2], "nav=add"), false, null, 0);
						}
					}
					else
						content = val;
				}
				// Mailto for mail fields (even if no grant to the whole mail object)
				else if (type == ObjectField.TYPE_EMAIL && v.length() > 0)
				{
					// Emails get a mailto link and phone numbers a tel link with spaces removed,
					// so "01 23" dials 0123.
					String e = Tool.toHTML(v);
					content = "<a class=\"work\" href=\"mailto:"+e+"\">"+e+"</a>";
				}
				// tel: for phone fields
				else if (type == ObjectField.TYPE_PHONENUM && v.length() > 0)
				{
					String t = Tool.toHTML(v);
					content = "<a class=\"work\" href=\"tel://"+t.replaceAll(" ","")+"\">"+t+"</a>";
				}
				// color preview
				else if (type == ObjectField.TYPE_COLOR && v.length() > 0)
				{
					content = v.length() > 0 ? "<div style=\"height: 20px; width: 20px; background-color: "+v+"\" title=\""+v+"\"></div>" : "";
				}
				// Map link
				else if (type == ObjectField.TYPE_GEOCOORDS && v.length() > 0)
				{
					if (v.length() > 0)
					{
						// Coordinates are read from the field's current value as
						// latitude;longitude, and the map popup is capped at 640 by 480.
						String[] ll = f.getValue().split(";");
						if(ll.length > 1)
						{
							int w = Math.min(640, obj.getGrant().getIntParameter("POPUP_DEFAULT_WIDTH", 640));
							int h = Math.min(480 ,obj.getGrant().getIntParameter("POPUP_DEFAULT_HEIGHT", 480));
							String u = HTTPTool.append(HTMLTool.getMapURL(Float.valueOf(ll[0]), Float.valueOf(ll[1]), 0, w, h, null, null),"embedded=false");
							content = v+"&nbsp;<img class=\"icon\" src=\""+HTMLTool.getIconURL(obj.getGrant(), "map")+"\" class=\"button\" onclick=\"Lanvono.UI.popup({ width: "+w+", height: "+h+", url: '"+Tool.toJS(u)+"' });\"/>";
						}
					}
					else
						content = "";
				}
				// URL
				else if (type == ObjectField.TYPE_URL && v.length() > 0)
				{
					// Values starting with [EXPR: or <a are shown only as an icon with the value
					// as tooltip; others open their absolute URL in a new window.
					content = v.startsWith("[EXPR:") || v.startsWith("<a") ?
						"<img class=\"icon\" src=\"" + HTMLTool.getIconURL(obj.getGrant(), "url") + "\" title=\"" + Tool.toHTML(v) + "\"/>" :
						"<a href=\"" + Tool.toHTML(HTMLTool.getAbsoluteURL(v)) + "\" target=\"_blank\"><img " +
						"class=\"button icon\" src=\"" + HTMLTool.getIconURL(obj.getGrant(), "url") + "\" title=\"" + page.T("OPEN") + "\"/></a>";
				}
				// Any object
				else if (!ctx.process && type == ObjectField.TYPE_OBJECT && v.length() > 0)
				{
					content= "&nbsp;";
					if (v.length() > 0)
					{
						try
						{
							// An object reference is written as object:id; when accessible and
							// selectable it shows the record's summary, otherwise the escaped
							// text. Any exception leaves the cell at &nbsp;.
							String[] object = v.split("[:]");
							if (object.length == 2 &&  obj.getGrant().accessObject(object[0]))
							{
								ObjectDB ref = obj.getGrant().getRefObject(object[0]);
								ref.resetFilters();
								if (ref.select(object[1]))
								{
									String divId = "obj_"+object[0]+"_"+object[1]+"_"+obj.getName()+"_"+values[0];
									String url = HTMLTool.getFormURL(object[0], null, object[1],"nav=add");
									content = "<div id=\""+divId+"\" class=\"object\" onmouseover=\"showDiv('"+divId+"_a')\" onmouseout=\"hideDiv('"+divId+"_a')\">"+
										ObjectIndex.getObjectSummary(ref, url, true, true, null, divId, page, ctx.params, iLine)+"</div>";
								}
							}
							else content = Tool.toHTML(v);
						}
						catch(Exception  e){}
					}
				}
				// File
				else if (!ctx.process && type == ObjectField.TYPE_EXTFILE && v.length() > 0)
				{
					content = page.imageLink(null, null, page.T("OPEN"), HTMLTool.getIconURL(obj.getGrant(), "file"), "_blank", "file:///"+Tool.toHTML(Tool.toJS(v)), false, null, null, 0);
				}
				// Image
				else if (type == ObjectField.TYPE_IMAGE && v.length() > 0)
				{
					// The row id and value are set on the object and field first so that the
					// thumbnail and preview URLs refer to this row.
					obj.setRowId(values[0]);
					f.setValue(v);
					content = HTMLTool.imageJS(null, null, page.T("PREVIEW"), (!obj.isServiceSpecific() && f.getMetrics().listWidth>0 ?
							ObjectDocument.getThumbnailURL(obj, f, true) : HTMLTool.getIconURL(obj.getGrant(), "image")),
							"Lanvono.UI.popup({ url: '" + HTMLTool.getDocPreviewURL(obj, f.getFullInput()) + "', margin: "+obj.getGrant().getIntParameter("POPUP_DEFAULT_MARGIN",50)+" });", "ptr", 0);
				}
				// Document (direct download or on demand if document pattern)
				else if (type == ObjectField.TYPE_DOC && v.length() > 0)
				{
					if (obj.isServiceSpecific())
					{
						obj.setRowId(values[0]);
						f.setValue(v);
						content = HTMLTool.imageJS(null, null, page.T("DOWNLOAD"), HTMLTool.getIconURL(obj.getGrant(), "download"), "document.location.replace('" + DocTool.getURL(obj, f, false, false) + "');", 0);
					}
					else
					{
						// canDownload 1 gives a preview or download, depending on USE_DOC_PREVIEW,
						// and 2 gives the on-demand request popup; any other result leaves no
						// content.
						int can = page.m_objDoc.canDownload(v);
						if (can == 1)
						{
							obj.setRowId(values[0]);
							f.setValue(v);
							boolean docPreview = obj.getGrant().getBooleanParameter("USE_DOC_PREVIEW", false);
							if (docPreview)
								content = HTMLTool.imageJS(null, null, page.T("PREVIEW"), HTMLTool.getIconURL(obj.getGrant(), "preview"),
									"Lanvono.UI.popup({ url: '" + HTMLTool.getDocPreviewURL(obj, f.getFullInput()) + "', margin: "+obj.getGrant().getIntParameter("POPUP_DEFAULT_MARGIN",50)+" });", 0);
							else
								content = HTMLTool.imageJS(null, null, page.T("DOWNLOAD"), HTMLTool.getIconURL(obj.getGrant(), "download"), "document.location.replace('" + ObjectDocument.getDocumentURL(obj, f, true) + "');", 0);
						}
						else if (can == 2)
						{
							String url = HTMLTool.getDocumentURL("action=ondemand&doc_id=" + v);
							content = HTMLTool.imageJS(null, null, page.T("DOC_ONDEMAND"), HTMLTool.getIconURL(obj.getGrant(), "book_ondemand"), "Lanvono.UI.popup({ url: '" + url + "', width: 400, height: 250 });", 0);
						}
					}
				}
				// Long text and markdown or long text in "peek" mode
				else if (type == ObjectField.TYPE_LONG_STRING || type == ObjectField.TYPE_NOTEPAD)
				{
					String name = f.getName() + "_" + values[0];
					String id = HTMLTool.getFormDivId(ctx.formName, name);

					String jsparam = "{elt_id:'"+id+"',obj_name:'"+obj.getName()+"',obj_inst:'"+obj.getInstanceName()+"',rowId:'"+values[0]+"',field:'"+f.getInput()+"'}";
					String jsclick = "displayFieldValue("+jsparam+")";

					// These renderings are shown in monospace, preformatted text; the collapsed
					// view shows the display value for extended fields and the raw code otherwise,
					// and the expanded view always shows the code.
					boolean mono = "MONO".equals(rendering) || "EXPR".equals(rendering) || "HTML".equals(rendering) || "JSON".equals(rendering) || "MD".equals(rendering) || "SQL".equals(rendering) || "TEXT".equals(rendering);
					content = HTMLTool.expandableArea(obj.getGrant(), ctx.formName, name, f.isMore() ? Tool.toHTML(v) : Tool.toHTML(code), mono ? "mono pre" : null, Tool.toHTML(code), mono ? "mono pre" :null, jsclick, null, obj.getGrant().getIntParameter("LIST_AUTOEXPAND_DELAY",0), 0);
				}
				// HTML content displayed as is
				else if (type == ObjectField.TYPE_HTML)
				{
					// HTML fields are written unescaped.
					content = "<div class=\"workfieldhtmllist\">"+code+"</div>";
				}
				else
				{
					String val = type == ObjectField.TYPE_BOOLEAN ? page.displayBoolean(v) :
						(type == ObjectField.TYPE_ENUM_MULTI && !bImage) ? Tool.toHTML(v).replace("\n", "<br/>") : Tool.toHTML(v);
					content = bImage ? "<img src=\"" + image + "\" title=\""+val+"\"/>" : val;
					// State filter based enum link
					if (adminState && f.getStateModel() != null)
					{
						try
						{
							// For users with BPMState access, state-model enums link to the state
							// record of the value's item; any lookup failure keeps the plain
							// content.
							String stateId = f.getList().getItem(code, true).getStateId();
							String url = HTMLTool.getFormURL("BPMState", null, stateId, "nav=add");
							content = HTMLTool.link(null, null, content, "_work", url, null, null, "def", 0);
						}
						catch(Exception e)
						{ // Never mind, no responsability in admin data model consitency
						}
					}
					// Click on table cell if FunctId
					else if (!ctx.process && obj.useForm() && (fk==null||!obj.canFollowLinks() || !obj.canFollowLink(f)) &&
						(clickOnCell || (clickOnKey && f.isFunctId() && (fk==null || fk.isFunctId()))) && obj.isOpenEnable(values))
					{
						// Otherwise, cells without a followable link open the row when clicking is
						// enabled on cells, or on functional-id keys, and the row may be opened.
						String formInst = getFormInstance(obj, targetObject, targetInst);
						onclick = "openObj('"+targetObject+"','"+formInst+"','"+targetId+"');";
					}
				}

				a.append(applyRendering(obj, f, code, content, (bImage?"workdoc ":"")+style, onclick));
			}
			else
				a.append("<td class=\"" + style + "\">&nbsp;</td>");
		}

		return a.toString();
	}

	/**
	 * Add a field rendering
	 * @param obj Object instance
	 * @param f Field
	 * @param value Service value
	 * @param content Extra value / HTML
	 * @param style OK, KO...
	 * @param onclick Click / link on cell
	 * @return HTML TD
	 */
	public static String applyRendering(ObjectDB obj, ObjectField f, String value, String content, String style, String onclick)
	{
		// Numeric fields are right-classed as integer or float, documents get the document style,
		// and everything else gets the given style; an onclick adds the ptr class.
		StringBuilder a = new StringBuilder();
		int type = f.getType();
		String oc = onclick!=null ? " onclick=\""+onclick+"\"" : "";

		if (type == ObjectField.TYPE_INT || type == ObjectField.TYPE_FLOAT || type == ObjectField.TYPE_BIGDECIMAL)
		{
			String cls = (type == ObjectField.TYPE_INT ? "workinteger " : "workfloat ") + style + (onclick!=null ? " ptr" : "");
			a.append("<td class=\"" + cls + "\""+oc+">");

			String rendering = f.getRendering();
			if (!Tool.isEmpty(rendering))
			{
				if ("PRCT".equals(rendering) || "BAR".equals(rendering))
				{ // Percentage
					int prct = 0;
					try
					{
						// PRCT and BAR read integers as percentages and floats as fractions, so
						// 0.25 shows as 25 %; unparsable values show 0 %, and BAR adds a progress
						// bar.
						prct = (int)(type == ObjectField.TYPE_INT ? Double.parseDouble(value) : Double.parseDouble(value) * 100.0);
					}
					catch(Exception e){}

					a.append("<div class=\"" + style + "\" style=\"text-align:left\"> "+prct+" %");
					if ("BAR".equals(rendering))
						a.append(" "+ ObjectFormTemplate.getProgressBar(obj.getGrant(), prct));
					a.append("</div>");
				}
				else
				{ // Other rendering
					a.append("<div class=\"" + cls + "\">");
					if (!Tool.isEmpty(content))
					{
						// Currency renderings append a symbol to the formatted content, with K or
						// M prefixes for thousands and millions; unknown renderings add nothing.
						if ("EURO".equals(rendering))
							a.append(content+" &euro;");
						else if ("KEURO".equals(rendering))
							a.append(content+" K&euro;");
						else if ("MEURO".equals(rendering))
							a.append(content+" M&euro;");
						else if ("USD".equals(rendering))
							a.append(content+" $");
						else if ("KUSD".equals(rendering))
							a.append(content+" K$");
						else if ("MUSD".equals(rendering))
							a.append(content+" M$");
						else if ("GBP".equals(rendering))
							a.append(content+" &pound;");
						else if ("KGBP".equals(rendering))
							a.append(content+" K&pound;");
						else if ("MGBP".equals(rendering))
							a.append(content+" M&pound;");
						else if ("YEN".equals(rendering))
							a.append(content+" &yen;");
						else if ("KYEN".equals(rendering))
							a.append(content+" K&yen;");
						else if ("MYEN".equals(rendering))
							a.append(content+" M&yen;");
						else 
							a.append(content);
					}
					a.append("</div>");
				}
			}
			else
				a.append("<div class=\"" + cls + "\""+oc+">").append(content).append("</div>");

			a.append("</td>");
		}
		else if (type == ObjectField.TYPE_URL || type == ObjectField.TYPE_DOC || type == ObjectField.TYPE_EXTFILE || type == ObjectField.TYPE_IMAGE)
		{ // Document style
			// Document-type cells take no onclick.
			a.append("<td class=\"workdoc " + style + "\">");
				a.append("<div class=\"workdoc " + style + "\">").append(content).append("</div>");
			a.append("</td>");
		}
		else
			a.append("<td class=\"" + style + (onclick!=null ? " ptr" : "") + "\""+oc+">")
			.append("<div class=\"" + style + "\">").append(content).append("</div>")
			.append("</td>");

		return a.toString();
	}

	/**
	 * Associate panel action
	 * @param obj Object instance
	 * @param page HTML page
	 * @param ctx Context
	 */
	private static void setAssociateLink(ObjectDB obj, HTMLPage page, ObjectContextWeb ctx)
	{
		Grant g = obj.getGrant();
		// Every associate action is hidden first and shown again only for a panel that has a
		// parent with a row id.
		List<Action> assoc =  g.getActions(obj.getName(), "associate");
		if(Tool.isEmpty(assoc)) return;

		for(Action a: assoc)
		{
			a.setURL(null);
			if (ctx.parent != null && ctx.parentId != null && obj.isPanelInstance())
			{
				// Action name parts: associate-parent-fk[-grandchild-fk2]
				String[] s = a.getName().split("[-]");
				// The action name is split on hyphens: associate-Order-customer gives parent Order
				// and key customer, and two more parts name a grandchild object and its key.
				String parent = s.length > 1 ? s[1] : null;
				String fk = s.length > 2 ? s[2] : null;
				String grandchild = s.length > 3 ? s[3] : null;
				String fk2 = s.length > 4 ? s[4] : null;

				if (parent != null && ctx.parent.getName().equals(parent))
				{
					Link link = ctx.parent.getLink(obj.getName(), fk);

					if (link != null && link.isAssociable())
					{
						// The grandchild form needs create rights on the form and opens a
						// multi-select on the grandchild; the direct form, with no grandchild,
						// needs update rights and selects panel objects.
						if (ctx.createFormEnabled && fk2 != null && grandchild != null)
						{ // association through a grandchild object
							String hst = "";
							String val = "";
							ObjectField id = obj.getField(fk);
							List<LinkDatamap> ldms = id.getLinkDataMap();
							String url = null;
							int k = 0;
							for (int j = 0; ldms != null && j < ldms.size(); j++)
							{
								LinkDatamap ldm = ldms.get(j);
								// Each link mapping adds a triple 1;source;destination to hst. A
								// panel field found on the parent passes that field's current
								// value, so x.ref with destination y.ref adds 1;ref;ref and
								// &ref=value; otherwise a constant is passed as _val plus its
								// index.
								ObjectField source = obj.getInput(ldm.getPanelField(), false);
								if(source != null)
								{
									String sourceField = source.getInput();
									int idx = sourceField.indexOf(".");
									if(idx>0) sourceField = sourceField.substring(idx+1);
									ObjectField pf = ctx.parent.getField(sourceField);
									if (pf != null)
									{
										String destField = ldm.getMainField();
										idx = destField.indexOf(".");
										if(idx>0) destField = destField.substring(idx+1);
										val+="&"+sourceField+"="+pf.getValue();
										hst += (k > 0 ? ";" : "")+'1'+";"+sourceField+";"+destField;
										k++;
									}
								}
								else
								{
									String param = "_val"+k;
									val+="&"+param+"="+Tool.toHTTP(ldm.getValue());
									hst += (k > 0 ? ";" : "")+'1'+";"+param+";"+ldm.getMainField();
									k++;
								}
							}

							hst = hst.length() > 0 ? "&hst=" + hst : ""; 
							url = HTMLTool.getReferenceSelectURL(grandchild, null, "multi=1&link=" + obj.getName() +
								"&parent=" + ctx.parent.getName() + "&parentInst=" + ctx.parent.getInstanceName() + "&parentId=" + ctx.parentId +
								"&parentRefField=" + obj.getParentObjectRefField() + "&childRefField=" + fk2);
							url += hst + val;
							a.setURL("javascript:openInFrame(getTop().frame_work,'"+url+"','QUIT_SAVE');");
						}
						else if (ctx.updateFormEnabled && fk2 == null && grandchild == null)
						{ // direct association of the panel object
							String url = HTMLTool.getReferenceSelectURL(obj.getName(), null, "multi=1&parent=" + ctx.parent.getName() +
								"&parentInst=" + ctx.parent.getInstanceName() + "&parentId=" + ctx.parentId +
								"&parentRefField=" + obj.getParentObjectRefField());
							a.setURL("javascript:openInFrame(getTop().frame_work,'"+url+"','QUIT_SAVE');");
						}
					}
				}
			}
		}
	}

	/**
	 * Save all rows of the list
	 * @param obj Object instance
	 * @param ctx Context
	 * @param nav Navigator
	 * @param js JS
	 * @return true if all rows were saved without message
	 */
	public static boolean saveList(ObjectDB obj, ObjectContextWeb ctx, Navigator nav, StringBuilder js)
	{
		// Clears the previous save results, but not DELETELISTMSG; the save flag is set so the
		// form routines below run in save mode.
		obj.removeParameter("EDITLISTMSG");
		obj.removeParameter("EDITLISTDATA");

		ctx.saveAction = true;
		ctx.create = false;
		ctx.update = false;

		String[] list = null;
		// Row ids are found from the posted names of the first field that is neither referenced
		// nor technical, taken with the prefix input.object., such as name.Task. matching
		// name.Task.12. No such names means nothing is saved and true is returned.
		for (int i=0; list == null && i<obj.getFields().size(); i++)
		{
			ObjectField f = obj.getField(i);
			if (!f.isReferenced() && !f.isTechnicalField())
				list = ctx.params.getPrefixParameterNames(f.getInput()+"."+obj.getName()+".");
		}
		if (list == null) return true;

		// Getting row id from list and processing update for each 
		HashMap<String, List<ObjectContext.FormMessage>> msg = new HashMap<String, List<ObjectContext.FormMessage>>();
		HashMap<String, String[]> data = new HashMap<String, String[]>();
		ObjectField rid = obj.getRowIdField();

		for (int i = 0; i < list.length; i++)
		{
			// Only names of exactly three dot-separated parts give a row id; anything else is
			// skipped.
			String[] s = list[i].split("[.]");
			String rowId = s != null && s.length == 3 ? s[2] : null;

			if(!Tool.isEmpty(rowId) && obj.select(rowId))
			{
				String lineId = obj.getName()+"."+rowId;
				// The new line under a parent is populated from the parent before its posted
				// values are loaded.
				if (ctx.parent != null && rowId.equals(ObjectField.DEFAULT_ROW_ID))
					obj.populate(true);
				// Each row is loaded from its suffixed inputs, run through its transition, then
				// validated and saved; a row with messages keeps them with its current values for
				// redisplay.
				ObjectForm.loadValues(obj, rid, ctx, "."+lineId, false);
 				ObjectForm.actionTransition(obj, ctx, true);
				ObjectForm.validateAndSave(obj, ctx, lineId, nav, js);
				List<ObjectContext.FormMessage> fm = ctx.messages.get(lineId); 
				if (!Tool.isEmpty(fm))
				{
					msg.put(lineId, fm);
					data.put(lineId, obj.getValues());
				}
			}
		}

		obj.setCurrentTransition(null);

		// Any failed row keeps the edit mode and stores messages and values under EDITLISTMSG and
		// EDITLISTDATA for the next display, then returns false.
		if (!msg.isEmpty())
		{
			obj.setParameter("EDITLISTMSG", msg);
			obj.setParameter("EDITLISTDATA", data);
			return false;
		}

		// On success edit mode returns to read; add mode stays in add only if the object allows
		// entering new lines in a loop.
		if (obj.getListEditMode() == ObjectCore.LIST_EDIT)
			obj.setListEditMode(ObjectCore.LIST_READ);
		else if (obj.getListEditMode() == ObjectCore.LIST_ADD && !obj.canListAccessNewLoop())
			obj.setListEditMode(ObjectCore.LIST_READ);

		return true;
	}

	/**
	 * Delete all rows of the list
	 * @param obj Object instance
	 * @param ctx Context
	 * @param js JS
	 */
	public static void deleteAll(ObjectDB obj, ObjectContextWeb ctx, StringBuilder js)
	{
		List<String> selectedIds = obj.getSelectedIds();
		// An enabled selection that is empty only adds a warning; nothing is deleted.
		if (obj.canSelectRow() && selectedIds != null && selectedIds.isEmpty())
		{
			ctx.addMessage(obj, "NO_SELECTION#WARNING", obj.getGrant());
			return;
		}

		obj.removeParameter("DELETELISTMSG");
		
		HashMap<String, List<ObjectContext.FormMessage>> msg = new HashMap<String, List<ObjectContext.FormMessage>>();
		
		// The context is put in delete-action mode for the per-row deletes, and both flags are
		// cleared at the end.
		ctx.delete = false;
		ctx.deleteAction = true;
		
  	// preDeleteAll must return an empty message for any row to be deleted; postDeleteAll then runs
  	// after the loop.
  	String err = obj.preDeleteAll();
  	if (Tool.isEmpty(err))
		{
			// With an explicit selection the selected ids are deleted without searching; otherwise
			// every row matching the current filters is fetched and deleted.
			List<String[]> rows = (obj.canSelectRow() && selectedIds != null) ? null : obj.search(false); // no need to fetch list of selected row's ids
			for (int i = 0; rows != null && i < rows.size() || selectedIds != null && i < selectedIds.size(); i++)
			{
				String rowId = rows != null ? rows.get(i)[0] : selectedIds.get(i);
				if (obj.select(rowId))
				{
					ctx.apply(obj);
					if (ctx.deleteListEnabled)
					{
						String lineId = obj.getName()+"."+rowId;
						int d = ObjectForm.delete(obj, rowId, ctx, lineId, js);
						if (d == ObjectForm.DELETE_OK)
						{
							obj.listUnselectId(rowId);
							// When walking the selection, i is stepped back after each success;
							// this relies on listUnselectId removing the id from that same list.
							// With [a, b], deleting a at i=0 leaves [b], and i returns to 0.
							if (rows == null) i--;
						}
						else
						{
							List<ObjectContext.FormMessage> fm = ctx.messages.get(lineId); 
							if (!Tool.isEmpty(fm)) msg.put(lineId, fm);
						}
					}
				}
			}
			obj.postDeleteAll();
		}   	
  	
		// Rows that failed keep their messages under DELETELISTMSG, and display shows them once
		// beside the matching lines.
		if (!msg.isEmpty()) obj.setParameter("DELETELISTMSG", msg);
		
		ctx.delete = false;
		ctx.deleteAction = false;
	}
}
