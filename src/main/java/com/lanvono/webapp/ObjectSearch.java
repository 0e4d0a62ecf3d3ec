/*
 * Renders the HTML search form for an ObjectDB and first handles the actions posted from that
 * form. The three-argument display builds the create, list and search URLs and hands off to the
 * six-argument display. That method works under the object's lock: it resets values, shows
 * z_error/z_warning/z_info messages, and handles reset, more/less and the saved-search actions
 * (save, delete, load; load returns a "REDIRECT:" string instead of HTML) before drawing the form.
 * loadFilters/loadFilter read each field's filter and sort order from the request, and
 * buildTrFields, buildTrField, buildTdField and buildField turn them into rows, cells and inputs.
 * One ObjectContextWeb passes through all of these: its tab counter grows with each input, and its
 * focusField is set by the first input that gets no earlier focus.
 */
package com.lanvono.webapp;

import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.ObjectFieldSearch;
import com.lanvono.util.PredefinedSearch;
import com.lanvono.util.Tool;
import com.lanvono.util.exceptions.SaveException;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.util.tools.HTTPTool;
import com.lanvono.webapp.tools.ServletParameters;
import com.lanvono.webapp.tools.ServletTool;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Objects search tool
 */
public class ObjectSearch implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * HTML page frame for localized labels
	 */
	protected HTMLPage m_html;

	/**
	 * Constructor
	 */
	public ObjectSearch()
	{
		super();
		// Stays null until init is called; display dereferences m_html (getSession, T, error), so
		// init must run before any display call.
		m_html = null;
	}

	/**
	 * Initialization
	 * @param p web page
	 */
	public void init(HTMLPage p)
	{
		// Supplies the page used for translated labels, message boxes, links and the session that
		// the web context is built from.
		m_html = p;
	}

	/**
	 * Display the object search form for given object instance
	 * @param obj Object instance
	 * @param nav Navigation bar
	 * @param params Servlet parameters
	 * @return HTML of displayed elements
	 * @throws Exception Exception
	 */
	public String display(ObjectDB obj, Navigator nav, ServletParameters params) throws Exception
	{
		// All three checks must pass; otherwise createURL stays null and the six-argument display
		// draws no create button.
		boolean canCreate = obj.useForm() && obj.getGrant().accessCreate(obj.getName()) && obj.isCreateEnable();
		// Instance names follow the "the_" + object name pattern, the same value posted as the
		// hidden "inst" input and appended to the load redirect.
		String inst = "the_"+obj.getName();
		String createURL = canCreate ? HTMLTool.getFormURL(obj.getName(), inst, ObjectField.DEFAULT_ROW_ID, "action=new") : null;
		// The list URL is where the search form is finally submitted, through the generated
		// search_submit() script.
		String submitURL = HTMLTool.getListURL(obj.getName(), inst, "action=search&nav=add&tree=refresh");
		// The search URL points back at this form; reset, more/less and the saved-search buttons
		// append their own action to it.
		String searchURL = HTMLTool.getSearchURL(obj.getName(), inst, null);
		return display(obj, nav, params, submitURL, createURL, searchURL);
	}

	/**
	 * Display the object search form for given object instance and URLs
	 * @param obj Object instance
	 * @param nav Navigation bar
	 * @param params Servlet parameters
	 * @param submitURL Search submit URL
	 * @param createURL Creation URL (no creation button if null)
	 * @param searchURL Search form URL
	 * @return HTML of displayed elements
	 * @throws Exception Exception
	 */
	public String display(ObjectDB obj, Navigator nav, ServletParameters params, String submitURL, String createURL, String searchURL) throws Exception
	{
		// Prepare
		StringBuilder html = new StringBuilder();
		// A null object yields an empty string and nothing else is rendered.
		if(obj!=null)
		{
			// Values, filters, the more-search flag and the predefined-search index all live on
			// obj and are changed below, so the whole render holds its monitor to keep concurrent
			// requests on the same instance from interleaving.
			synchronized(obj)
			{
				obj.resetValues();
	
				StringBuilder t = new StringBuilder();
	
				// The navigation bar is shown unless the request says nav=hide; a missing
				// parameter defaults to "" and so shows it.
				boolean n = !"hide".equals(params.getParameter("nav", ""));
				boolean embedded = params.getBooleanParameter("embedded");
	
				// Missing action and z_req_* parameters become "" so the equals, startsWith and
				// length calls below cannot meet null.
				String action = params.getParameter("action");
				if(action==null)
					action = "";
				String z_req_name = params.getParameter("z_req_name");
				if(z_req_name==null)
					z_req_name = "";
				String z_req_id = params.getParameter("z_req_id");
				if(z_req_id==null)
					z_req_id = "";

				// apply(obj) runs after search mode and form name are set, and focusField is
				// cleared afterwards so the first rendered input can claim it.
				ObjectContextWeb ctx = new ObjectContextWeb(m_html.getSession());
				ctx.search = true;
				ctx.formName = "searchform";
				String defButton = "search";
				ctx.apply(obj);
				ctx.focusField = "";
				// The more/less choice is stored on obj before loadFilters runs, because
				// loadFilter and buildTrField both read isMoreSearch to reset or hide
				// extended-only fields.
				if("more".equals(action))
					obj.setMoreSearch(true);
				else if("less".equals(action))
					obj.setMoreSearch(false);
	
				// Emitted before the form opens; the form's own change-tracking flag is turned off
				// here.
				t.append(HTMLTool.jsBlock("defaultFormHandleChanges = false;"));
				t.append(HTMLTool.openSimpleMultipartForm(ctx.formName, null));
				// These hidden inputs travel with every submit; the saved-search code skips
				// "object" and "inst" so they are never stored as filters.
				t.append(HTMLTool.hiddenInput(ctx.formName, "object", obj.getName()));
				t.append(HTMLTool.hiddenInput(ctx.formName, "inst", "the_"+obj.getName()));
	
				// Display errors/warnings/infos message
				String error = params.getParameter("z_error");
				if(error!=null)
				{
					// Messages arrive as "KEY:detail"; the key is translated and the rest is
					// rejoined with colons, so "ERR_X:a:b" shows T("ERR_X") + " a:b". With no
					// colon, p stays "" and only the translated key plus a space is shown.
					String[] v = error.split(":");
					String p = "";
					for(int i=1; i<v.length; i++)
						p += (i==1?"":":") + v[i];
					t.append(m_html.error(Tool.toHTML(m_html.T(v[0])) + " " + Tool.toHTML(p)));
				}
				String warning = params.getParameter("z_warning");
				if(warning!=null)
				{
					// Same "KEY:detail" split as for errors, shown in a warning box.
					String[] v = warning.split(":");
					String p = "";
					for(int i=1; i<v.length; i++)
						p += (i==1?"":":") + v[i];
					t.append(m_html.warning(Tool.toHTML(m_html.T(v[0])) + " " + Tool.toHTML(p)));
				}
				String info = params.getParameter("z_info");
				if(info!=null)
				{
					// Same "KEY:detail" split again, shown in an info box.
					String[] v = info.split(":");
					String p = "";
					for(int i=1; i<v.length; i++)
						p += (i==1?"":":") + v[i];
					t.append(m_html.info(Tool.toHTML(m_html.T(v[0])) + " " + Tool.toHTML(p)));
				}
	
				// Handle actions
				if("reset".equals(action))
				{
					// Reset clears filters and sort orders, drops the saved-search selection (so
					// loadFilter falls back to each field's own order) and blanks the saved-search
					// id and name shown in the header.
					obj.resetFilters();
					obj.resetOrders(false);
					// Reset predefined search index
					obj.setPredefinedSearchIndex(-1);
					z_req_id = z_req_name = "";
				}
				else if(obj.isPredefSearch() && action.startsWith("z_req_"))
				{
					// z_req_* actions are only honoured when the object allows predefined
					// searches; any other action, or a z_req_* action without that option, is
					// turned into "" before the form is built.
					if("z_req_save".equals(action))
					{
						// Save the search
						if(z_req_name.length()==0)
						{
							t.append(m_html.error(m_html.T("ERR_REQ_NONAME")));
							z_req_id = "";
						}
						else
						{
							// Existing search with the same name is updated
							String id = obj.getGrant().simpleQuery("select row_id from m_research where rch_name='"+Tool.toSQL(z_req_name)+"' and rch_user_id="+obj.getGrant().getUserId()+" and rch_object_id="+obj.getId());
							
							// An empty id means no saved search of this user and object has that
							// name, so a new one is inserted; otherwise the existing one is
							// overwritten.
							JSONObject parms = new JSONObject();
							// Each request parameter becomes one JSON entry. Empty values and a
							// lone "%" wildcard are skipped, as are technical form parameters and
							// every z_req_* field.
							for(String p:params.getMultiParameters().keySet())
							{
								String v[] = params.getParameters(p);
								// not empty
								if(Tool.isEmpty(v) || ((v.length == 1) && (ServletTool.isEmpty(v[0]) || "%".equals(v[0]))))
									continue;
								
								// ordering 
								if (p.startsWith("order__") || p.startsWith("desc__")) {
									// ordering with fields in descending order as negative
									if (p.startsWith("order__")) {
										// Sort order is stored as one signed number: order__name=2
										// with desc__name=true gives "order__name": -2. desc__
										// keys are never stored on their own. Dots in parameter
										// names become "__" in the JSON keys; loading turns them
										// back.
										int ord = params.getIntParameter(p);
										if(params.getBooleanParameter("desc__"+p.substring(7))) ord = 0 - ord;
										parms.put(p.replace(".", "__"), ord);
									}
								}
								// filtering
								else {
									// remove forbidden params
									if(	   "action".equals(p) || "object".equals(p) || "inst".equals(p)
											|| p.startsWith("z_req_") || "_formid".equals(p) || "_btnid".equals(p))
										continue;
									
									// multi valued has to be encoded as JSONArray
									parms.put(p.replace(".", "__"), (v.length>1) ? v : v[0]);
								}
							}

							try {
								// DEFAULT_ROW_ID tells the save to create a row; the trailing
								// arguments pass the owning object and the flags this form always
								// uses.
								PredefinedSearch.save(obj.getGrant(), id.length()==0 ? ObjectField.DEFAULT_ROW_ID : id, z_req_name, true, parms.toString(), obj, false);
								// A newly created search is made current by selecting the last
								// entry of the object's predefined-search list.
								if(id.length()==0) obj.setPredefinedSearchIndex(obj.getPredefinedSearch().size()-1);
								t.append(m_html.info(m_html.T("REQ_SAVED")));
							}
							catch (SaveException e) {
								// A failed save is reported in the info box and the form is still
								// drawn.
								t.append(m_html.info(e.getMessage(obj.getGrant())));
							}
						}
					}
					else if("z_req_delete".equals(action))
					{
						// Delete needs a selected search id; without one an error is shown and the
						// selection is cleared.
						if(z_req_id.length()==0)
						{
							t.append(m_html.error(m_html.T("ERR_REQ_NONESELECTED")));
							obj.setPredefinedSearchIndex(-1);
							z_req_id = z_req_name = "";
						}
						else
						{
							// Delete the search
							PredefinedSearch.delete(obj.getGrant(), z_req_id);
							// After deleting, the selection index and the id/name fields are
							// cleared so the header select shows no entry.
							obj.setPredefinedSearchIndex(-1);
							t.append(m_html.info(m_html.T("REQ_DELETED")));
							z_req_id = z_req_name = "";
						}
					}
					else
					{
						// Load the search
						if(z_req_id==null || z_req_id.length()==0 || "znull".equals(z_req_id))
						{
							// No search id?
							obj.resetFilters();
							// Loading with no id, or the "znull" placeholder, clears the filters
							// and the selection instead of loading anything.
							obj.setPredefinedSearchIndex(-1);
							z_req_id = z_req_name = "";
						}
						else
						{
							// Find the current research and get the params
							List<PredefinedSearch> reqv = obj.getPredefinedSearch();
							// If no saved search matches z_req_id, the loop ends without a
							// redirect and the form is drawn with the current filters.
							for(int i=0; reqv!=null && i<reqv.size(); i++)
							{
								PredefinedSearch ps = reqv.get(i);
								if(ps.getId().equals(z_req_id))
								{
									// Load the request parameters
									String url = searchURL;
									// The stored JSON is turned back into query parameters on the
									// search URL, so the redirected request fills the form exactly
									// as a user submit would.
									JSONObject parms = ps.getJSONFilters(obj);
									for(String key: parms.keySet())
									{
										if(key.startsWith("order__")) // Signed order: negative means descending
										{
											// A signed order becomes two parameters:
											// "order__name": -2 gives
											// "&order__name=2&desc__name=true"; a positive value
											// gives only the order parameter.
											int ord = parms.getInt(key);
											key = key.substring(7).replace("__", ".");
											url += "&order__"+key+"="+Math.abs(ord);
											if(ord<0)
												url += "&desc__"+key+"=true";
										}
										else if(key.startsWith("dmin__"))
										{
											// Period bounds are kept under dmin__/dmax__ keys and
											// re-emitted with their prefix, values URL-encoded.
											String filter = parms.getString(key);
											key = key.substring(6).replace("__", ".");
											url += "&dmin__"+key+"="+HTTPTool.encode(filter);
										}
										else if(key.startsWith("dmax__"))
										{
											String filter = parms.getString(key);
											key = key.substring(6).replace("__", ".");
											url += "&dmax__"+key+"="+HTTPTool.encode(filter);
										}
										else
										{
											// Only String and JSONArray values are emitted; an
											// array is emitted as the same parameter repeated once
											// per element.
											Object v = parms.get(key);
											if(v instanceof String)
											{
												url += "&"+key.replace("__", ".")+"="+HTTPTool.encode(v);
											}
											else if(v instanceof JSONArray)
											{
												JSONArray a = (JSONArray)v;
												for(int j=0; j<a.length(); j++)
													url += "&"+key.replace("__", ".")+"="+HTTPTool.encode(a.getString(j));
											}
										}

									}
									// The caller receives "REDIRECT:" plus the URL instead of
									// HTML. The empty action keeps the redirected request from
									// repeating the load, and z_req_id lets the header select show
									// the loaded search.
									return "REDIRECT:" + url + "&inst=the_" + obj.getName() + "&z_req_id=" + z_req_id + "&action=";
								}
							}
						}
					}
				}
				else
					action = "";
	
				// Build the form
				t.append("<div class=\"worksearchborder\">").append("<table class=\"worksearch\">");

				// **** DISPLAY THE FORM SKELETON
				if(createURL!=null || obj.isPredefSearch())
				{
					// The header row of tools and saved searches is only drawn when there is a
					// create button or predefined searches are enabled.
					t.append("<tr>");
					t.append("<td class=\"worksearchheadtools\">");
					t.append("<table><tr>");

					if(createURL!=null)
					{
						// The create form opens in the work frame of the top window rather than
						// replacing the search form.
						String js = "openInFrame(getTop().frame_work,'"+createURL+"');";
						t.append("<td class=\"worktool\">").append(HTMLTool.imageButtonJS(ctx.formName, "new", m_html.T("CREATE"), null, HTMLTool.getIconURL(obj.getGrant(), "new"), js, null, false, null, ctx.tab++)).append("</td>");
					}

					// Users with access to ObjectInternal also get a link to this object's
					// definition, opened in the _work target.
					if(obj.getGrant().accessObject("ObjectInternal"))
						t.append("<td class=\"worktool\">").append(m_html.link(null, "define", "<img class=\"icon\" src=\""+HTMLTool.getIconURL(obj.getGrant(), "define")+"\" title=\""+Tool.toHTML(m_html.T("DEFINE"))+"\"/>", "_work", HTMLTool.getFormURL("ObjectInternal", null, obj.getId(), "nav=add"), false, null, 201)).append("</td>");

					t.append("</tr></table>");
					t.append("</td>");
					
					// Add selection for predefined search
					t.append("<td class=\"worksearchhead\" colspan=\"2\">");
					if(obj.isPredefSearch())
					{
						// The saved-search selector is only drawn when the list is not empty, but
						// the name input and save button are always drawn, so a first search can
						// be saved.
						t.append("<div>" + m_html.T("REQ_PREDEF") + " : ");
						List<PredefinedSearch> reqv = obj.getPredefinedSearch();
						if(!Tool.isEmpty(reqv))
						{
							String[] reqs = new String[reqv.size()];
							String[] reqLabels = new String[reqv.size()];
							for(int i=0; i<reqv.size(); i++)
							{
								PredefinedSearch ps = reqv.get(i);
								reqs[i] = ps.getId();
								reqLabels[i] = ps.getDisplay();
								// The index follows the posted z_req_id; if no entry matches, the
								// index already stored on obj is kept.
								if(ps.getId().equals(z_req_id))
									obj.setPredefinedSearchIndex(i);
							}
							int k = obj.getPredefinedSearchIndex();
							// The name box is prefilled with the selected search's label, so
							// saving without editing it overwrites that same search.
							z_req_name = k>=0 ? obj.getPredefinedSearch().get(obj.getPredefinedSearchIndex()).getDisplay() : "";
							// Picking another entry submits the form at once with
							// action=z_req_load, which leads to the redirect above.
							t.append(HTMLTool.singleListInputAsSelectBox(ctx.formName, "z_req_id", true, reqs, reqLabels, k, HTMLTool.submitForm(ctx.formName, searchURL + "&action=z_req_load", null), null, 100));
							t.append("&nbsp;" + HTMLTool.imageButton(ctx.formName, "z_req_load", m_html.T("RELOAD"), HTMLTool.getIconURL(obj.getGrant(), "reload"), searchURL + "&action=z_req_load", 101));
							t.append("&nbsp;" + HTMLTool.imageButton(ctx.formName, "z_req_delete", m_html.T("DELETE"), HTMLTool.getIconURL(obj.getGrant(), "delete"), searchURL + "&action=z_req_delete", 102) + "&nbsp;&nbsp;");
						}
						t.append("&nbsp;" + HTMLTool.textInput(ctx.formName, "z_req_name", 20, z_req_name, 103));
						t.append("&nbsp;" + HTMLTool.imageButton(ctx.formName, "z_req_save", m_html.T("SAVE"), HTMLTool.getIconURL(obj.getGrant(), "save"), searchURL + "&action=z_req_save", 104));
						t.append("</div>");
					}
					else t.append("&nbsp;");
					t.append("</td>");
						
					t.append("</tr>");
				}
				
				// *** END DISPLAY THE FORM SKELETON
				List<String> reqFields = new ArrayList<String>();
				List<String> semiReqFields = new ArrayList<String>();
				// loadFilters returns one ObjectFieldSearch per field in field order, so list[i]
				// lines up with obj.getField(i) in buildTrFields.
				List<ObjectFieldSearch> vfs = loadFilters(obj, action, params);
				ObjectFieldSearch[] list = vfs.toArray(new ObjectFieldSearch[vfs.size()]);
				// **** DISPLAY THE FIELDS
				t.append(buildTrFields(obj, action, list, ctx, m_html, reqFields, semiReqFields, true));

				// **** DISPLAY THE BUTTONS
				t.append("<tr>");
				// The search button runs the generated search_submit() instead of a plain submit;
				// reset reloads this form with action=reset.
				t.append("<td class=\"worksearchfoot\" colspan=\"3\">").append(HTMLTool.submitJS(ctx.formName, defButton, m_html.T("SEARCH"), "search_submit()", "buttonaction", ctx.tab++)).append(HTMLTool.button(ctx.formName, "reset", m_html.T("RESET"), HTTPTool.append(searchURL, "action=reset"), null, ctx.tab++));
				// The more/less toggle is only offered when the object has extended-only search
				// fields; it reloads the form in the work frame with the matching action.
				if(obj.hasMoreOnSearch())
				{
					String moreBtn = obj.isMoreSearch()
							? HTMLTool.imageButtonJS(ctx.formName, "less", Tool.toHTML(m_html.T("LESS")), null, HTMLTool.getIconURL(obj.getGrant(), "less"), "openInFrame(getTop().frame_work,'"+searchURL+"&action=less');", null, false, null, 0)
							: HTMLTool.imageButtonJS(ctx.formName, "more", Tool.toHTML(m_html.T("MORE")), null, HTMLTool.getIconURL(obj.getGrant(), "more"), "openInFrame(getTop().frame_work,'"+searchURL+"&action=more');", null, false, null, 0);
					t.append(moreBtn);
				}
				t.append("</td>").append("</tr>").append("</table>").append("</div>");

				// **** THE SUBMIT CODES
				t.append("<script type=\"text/javascript\">").append("function search_submit(check) {").append("var ok = true;");
				// search_submit first calls a page-level form_beforesearch(objectName) when one
				// exists and submits to submitURL only if it returns a truthy value. Pressing
				// Escape clicks the reset button.
				t.append("var fct = \"form_beforesearch\";").append("if (window[fct]) {").append("ok = window[fct](\""+obj.getName()+"\");").append("}").append("if (ok)").append(HTMLTool.submitForm(ctx.formName, submitURL, null)).append("}").append("function default_escpressed() { $('#"+HTMLTool.getFormButtonId(ctx.formName, "reset")+"').click(); }").append("</script>");
				// The form closes with the focus field chosen by the first rendered input and
				// "search" as the default button.
				t.append(HTMLTool.closeForm(ctx.formName, ctx.focusField, defButton));
				// The calendar and link popups are appended after the form for the date and
				// reference pickers rendered inside it.
				String calpopup = HTMLTool.urlPopup(obj.getGrant(), ctx.formName, "cal", HTMLTool.getIconURL(obj.getGrant(), "cal"), "&nbsp;", true, null);
				String linkpopup = HTMLTool.urlPopup(obj.getGrant(), ctx.formName, "link", HTMLTool.getIconURL(obj.getGrant(), "link"), "&nbsp;", true, null);
	
				// Embedded rendering leaves out the title bar, its help button and the navigation
				// bar.
				if(!embedded)
				{
					String helpBtn = "";
					if(!Tool.isEmpty(obj.getHelp()))
						helpBtn = HTMLTool.imageButtonJS(ctx.formName, "help", Tool.toHTML(m_html.T("HELP")), null, HTMLTool.getIconURL(obj.getGrant(), "help"), "Lanvono.UI.popup({ margin: "+obj.getGrant().getIntParameter("POPUP_DEFAULT_MARGIN", 50)+", url: '"+HTMLTool.getHelpURL(obj, "popup=true")+"' });", null, false, "ui_title_button", 0);
					String titleButtons = HTMLTool.titleButtons(new String[] {helpBtn});
	
					String title = m_html.T("SEARCH") + " " + obj.getPluralDisplay(); 
					// The navigation bar is only rendered into the title when it was not hidden
					// with nav=hide.
					html.append(HTMLTool.title(obj.getGrant(), Tool.toHTML(title) + titleButtons, obj.getIconCode()==null ? "object" : obj.getIconCode(), "search", n ? nav.display(obj.getGrant()) : null, HTMLTool.prepareURLs(obj.getGrant(), obj.getCtxHelp("S"))));
				}
				html.append(t.toString() + calpopup + linkpopup);
			}
		}
		return html.toString();
	}

	/**
	 * Build search form table rows
	 * @param obj object
	 * @param action action
	 * @param vfs field search
	 * @param ctx object context web
	 * @param page HTML page
	 * @param reqFields List of string for required field
	 * @param semiReqFields List of string for semi-required field
	 * @param resetIds reset filters of row ID fields
	 * @return HTML of displayed elements
	 */
	public static String buildTrFields(ObjectDB obj, String action, ObjectFieldSearch[] vfs, ObjectContextWeb ctx, HTMLPage page, List<String> reqFields, List<String> semiReqFields, boolean resetIds)
	{
		StringBuilder t = new StringBuilder();
		List<String> refSelector = new ArrayList<String>();
		// Every order select offers the same choices "1".."N", one per field; with 3 fields
		// sortVals is {"1","2","3"}.
		String[] sortVals = new String[obj.getFields().size()];
		for(int i=0; i<obj.getFields().size(); i++)
			sortVals[i] = Integer.valueOf(i + 1).toString();
		for(int i=0; i<obj.getFields().size(); i++)
		{
			// vfs must hold at least one entry per field, indexed like obj.getField.
			ObjectFieldSearch fs = vfs[i];
			ObjectField f = obj.getField(i);
			// Display the field
			t.append(buildTrField(obj, f, fs, f.getInput(), ctx, page, reqFields, semiReqFields, refSelector, sortVals, true, resetIds));
		}
		return t.toString();
	}
	
	/**
	 * Build search form table row
	 * @param obj object
	 * @param f field
	 * @param fs field search
	 * @param input field input
	 * @param ctx object context web
	 * @param page HTML page
	 * @param reqFields List of string for required field
	 * @param semiReqFields List of string for semi-required field
	 * @param refSelector refSelector
	 * @param sortVals sort values
	 * @param displayLabel display label
	 * @param resetIds reset filter of row ID field
	 * @return HTML of displayed elements
	 */
	public static String buildTrField(ObjectDB obj, ObjectField f, ObjectFieldSearch fs, String input, ObjectContextWeb ctx, HTMLPage page, List<String> reqFields, List<String> semiReqFields, List<String> refSelector, String[] sortVals, boolean displayLabel, boolean resetIds)
	{
		// Skip forbidden field if needed
		if(obj.isFieldForbidden(f))
			return "";

		// A field is treated as extended-only when either it or its root field is marked
		// SEARCHREQ_EXT; such rows are left out unless the extended search is shown.
		ObjectField fk = obj.getRootField(f);
		// Skip hidden or hidden in search for simple search
		if(f.getSearchRequired()==ObjectField.SEARCHREQ_EXT || (fk!=null && fk.getSearchRequired()==ObjectField.SEARCHREQ_EXT))
		{
			if(!obj.isMoreSearch())
				return "";
		}
		
		StringBuilder t = new StringBuilder();
		
		// Display insert field zone
		int type = f.getType();
		// With resetIds set, identifier filters are blanked; a lone "%" wildcard is also shown as
		// an empty box.
		if(resetIds && type==ObjectField.TYPE_ID)
			fs.filter = "";
		if("%".equals(fs.filter)) // Wildcard only is an empty filter
			fs.filter = "";
		// Only fields visible in search
		if(f.getSearch()!=ObjectField.SEARCH_NONE && type!=ObjectField.TYPE_ID && (fk==null || fk.getSearch()!=ObjectField.SEARCH_NONE))
		{
			// isFieldSearchable returns the requirement level: 3 marks the input as required and 2
			// as semi-required, both in the collected lists and in the label's CSS class.
			int req = obj.isFieldSearchable(f);
			if(reqFields!=null && req==3)
				reqFields.add(input);
			if(semiReqFields!=null && req==2)
				semiReqFields.add(input);
			String cls = "workfieldname";
			if(req==3)
				cls += " workrequired";
			else if(req==2)
				cls += " worksemirequired";
			t.append("<tr>");
			if(displayLabel)
			{
				// Users allowed to open Field get a tooltip and a link from the label to the field
				// definition.
				boolean admin = obj.getGrant().accessObject("Field");
				t.append("<td class=\""+cls+"\" title=\""+(admin?(obj.getGrant().T("OPEN") + " " + f.getFullInput()):"")+"\">");
				t.append("<div class=\""+cls+"\">");
				String label = Tool.toHTML(f.getDisplay());
				if(admin)
				{
					String url = HTMLTool.getFormURL("Field", null, f.getId(), "nav=add");
					// Dots in the full input name become "__" to build the link's id.
					label = HTMLTool.link(ctx.formName, f.getFullInput().replaceAll("\\.", "__") + "_edit", label, "_work", url, null, null, "def", 0);
				}
				t.append(label).append("</div></td>");
			}
			t.append(buildTdField(obj, f, fs, input, ctx, page, refSelector, false));
			if(sortVals!=null)
			{
				// Display order information
				t.append("<td class=\"worksearchtools\"><div class=\"worksearchtools\">");
				// The select preselects the absolute order and the checkbox is ticked when the
				// order is negative: order -2 shows "2" with descending checked, and 0 preselects
				// nothing. These order__/desc__ names are what loadFilter and the saved-search
				// code read back.
				t.append(HTMLTool.singleListInputAsSelectBox(ctx.formName, "order__"+input, true, sortVals, sortVals, fs.order == 0 ? null : Integer.valueOf(Math.abs(fs.order)).toString(), null, null, 0));
				t.append("&nbsp;" + HTMLTool.booleanInputAsCheckBox(ctx.formName, "desc__"+input, fs.order<0, 0) + "&nbsp;" + page.T("SORT_DESC"));
				t.append("</div></td>");
			}
			t.append("</tr>");
		}
		return t.toString();
	}
	
	/**
	 * Build a table cell for field edition data
	 * @param obj object
	 * @param f field
	 * @param fs field search
	 * @param input field input
	 * @param ctx object context web
	 * @param page HTML page
	 * @param refSelector refSelector
	 * @param minimize minimize
	 * @return HTML of displayed elements
	 */
	public static String buildTdField(ObjectDB obj, ObjectField f, ObjectFieldSearch fs, String input, ObjectContextWeb ctx, HTMLPage page, List<String> refSelector, boolean minimize)
	{
		String s = buildField(obj, f, fs, input, ctx, page, refSelector, minimize);
		// A field that renders nothing, or returns null, still produces a cell holding &nbsp; so
		// the table keeps its columns.
		return "<td class=\"worksearch\"><div class=\"worksearch\">"+(Tool.isEmpty(s)?"&nbsp;":s)+"</div></td>";
	}

	/**
	 * Build field
	 * @param obj object
	 * @param f field
	 * @param fs field search
	 * @param input field input
	 * @param ctx object context web
	 * @param page HTML page
	 * @param refSelector refSelector
	 * @param minimize minimize
	 * @return HTML of displayed elements
	 */
	public static String buildField(ObjectDB obj, ObjectField f, ObjectFieldSearch fs, String input, ObjectContextWeb ctx, HTMLPage page, List<String> refSelector, boolean minimize)
	{
		// Skip forbidden field if needed
		if(obj.isFieldForbidden(f))
			return null;

		// When the object has a parent object, fields carrying a context default value are not
		// offered as filters.
		if(obj.getParentObject()!=null && !Tool.isEmpty(f.getContextDefaultValue()))
			return null;

		ObjectField fk = obj.getRootField(f);
		// Skip hidden or hidden in search for simple search
		if(!minimize && !obj.isMoreSearch() && (f.getSearchRequired()==ObjectField.SEARCHREQ_EXT || (fk!=null && fk.getSearchRequired()==ObjectField.SEARCHREQ_EXT)))
			return null;

		StringBuilder t = new StringBuilder();
		
		// Display insert field zone
		int type = f.getType();
		// Unlike buildTrField, this always clears identifier filters, whatever resetIds is.
		if(type==ObjectField.TYPE_ID)
			fs.filter = "";
		if("%".equals(fs.filter)) // Wildcard only is an empty filter
			fs.filter = "";
		// Only fields visible in search
		if(f.getSearch()!=ObjectField.SEARCH_NONE && type!=ObjectField.TYPE_ID && (fk==null || fk.getSearch()!=ObjectField.SEARCH_NONE))
		{
			// Optional enum fields get two extra choices in front of the codes: {A,B} becomes
			// {isnull, isnotnull, A, B}, labelled with the translated NULL and NOTNULL texts.
			if(type==ObjectField.TYPE_ENUM||type==ObjectField.TYPE_ENUM_MULTI)
			{
				// Display a list
				String[] c = f.getList().getCodes(true);
				String[] v = f.getList().getValues(true);
				String[] codes = c;
				String[] values = v;
				if(!f.isRequired())
				{
					codes = new String[c.length+2];
					values = new String[v.length+2];
					System.arraycopy(c, 0, codes, 2, c.length);
					System.arraycopy(v, 0, values, 2, v.length);
					codes[0] = "isnull";
					codes[1] = "isnotnull";
					values[0] = page.T("NULL");
					values[1] = page.T("NOTNULL");
				}
				switch(f.getSearch())
				{
				case ObjectField.SEARCH_MONO:
					{
						// Each linked field ("object:field") puts a linkList call in front of
						// fieldChanged. The instance is this instance's prefix up to its first
						// underscore plus the linked object, so "the_Order" with "Customer:code"
						// targets "the_Customer".
						String onchange = "fieldChanged('"+input+"','"+obj.getName()+"','"+ctx.formName+"','');";
						// Include links
						Iterator<String> e = f.getList().getLinkedFields();
						while(e!=null && e.hasNext())
						{
							String s = e.next();
							String[] p = s.split(":");
							String object = p[0];
							String field = p[1];
							String inst =  obj.getInstanceName().substring(0, obj.getInstanceName().indexOf('_')+1) + object;
							onchange = "linkList(this,'"+object+"','"+inst+"','"+field+"','"+ctx.formName+"',''); "+onchange;
						}
						t.append(HTMLTool.singleListInputAsSelectBox(ctx.formName, input, true, codes, values, fs.filter, onchange, null, ctx.tab++));
					}
					break;
				case ObjectField.SEARCH_MULTI_LIST:
					// Multi-value filters are kept as one ";"-separated string and split to
					// preselect entries; the list shows at most 10 rows.
					if(minimize)
						t.append(HTMLTool.multipleComboBox(obj.getGrant(), ctx.formName, input, Math.min(codes.length, 10), codes, values, fs.filter.split(";"), null, ctx.tab++));
					else
						t.append(HTMLTool.multipleListInputAsSelectBox(ctx.formName, input, Math.min(codes.length, 10), codes, values, fs.filter.split(";"), null, ctx.tab++));
					break;
				case ObjectField.SEARCH_MULTI_CHECK:
					{
						// Checkboxes are laid out one per row for a single-value enum, otherwise
						// in the field's form width.
						int p = (f.getType()==ObjectField.TYPE_ENUM ? 1 : f.getMetrics().formWidth);
						if(minimize)
							t.append(HTMLTool.multipleComboBox(obj.getGrant(), ctx.formName, input, Math.min(codes.length, 10), codes, values, fs.filter.split(";"), null, ctx.tab++));
						else
							t.append(HTMLTool.multipleListInputAsCheckBoxes(ctx.formName, input, codes, values, fs.filter.split(";"), p, ctx.tab));
						// Each checkbox takes a tab index, so the counter moves forward by the
						// number of choices.
						ctx.tab += codes.length;
					}
					break;
				}
				if(Tool.isEmpty(ctx.focusField))
					ctx.focusField = input;
			}
			else if(type==ObjectField.TYPE_BOOLEAN)
			{
				// Filter "1" passes (true, true), "0" passes (true, false), and anything else,
				// including "", passes (false, false).
				boolean isNull = "1".equals(fs.filter) || "0".equals(fs.filter);
				t.append(page.booleanInputAsSelectBox(ctx.formName, input, isNull || "1".equals(fs.filter), "1".equals(fs.filter), ctx.tab++));
				if(Tool.isEmpty(ctx.focusField))
					ctx.focusField = input;
			}
			else if(type==ObjectField.TYPE_DATE || type==ObjectField.TYPE_DATETIME || type==ObjectField.TYPE_TIME)
			{
				// The typed value is normalised in the browser by the helper for the field's type,
				// using the user's date format for dates and date-times.
				String onChange = "this.value=";
				if(type==ObjectField.TYPE_DATE) onChange += "prepareDate(this.value, '"+obj.getGrant().getDateFormat()+"')";
				else if(type==ObjectField.TYPE_DATETIME) onChange += "prepareDateTime(this.value, '"+obj.getGrant().getDateFormat()+"')";
				else if(type==ObjectField.TYPE_TIME) onChange += "prepareTime(this.value)";
				// Period search draws FROM/TO inputs named dmin__<input> and dmax__<input>, the
				// names loadFilter reads; times get no calendar button.
				if(f.getSearch()==ObjectField.SEARCH_PERIOD)
				{
					// Display a date interval
					t.append(page.T("FROM")).append("&nbsp;");
					if("%".equals(fs.filterDateMin)) // Wildcard only is an empty filter
						fs.filterDateMin = "";
					t.append(HTMLTool.textInput(ctx.formName, "dmin__"+input, f.getSize(), obj.convertServiceToFilter(f, fs.filterDateMin), false, onChange, "normal", ctx.tab++));
					if(type==ObjectField.TYPE_DATE)
					{
						t.append("&nbsp;<a href=\"javascript:new Lanvono.Calendar('"+ctx.formName+"', \'dmin__"+input+"\', \'cal\', false).display();\" tabindex=\""+ctx.tab++ +"\">");
						t.append("<img id=\""+HTMLTool.getFormButtonId(ctx.formName, "dmin__"+input)+"\" class=\"button icon\" src=\""+HTMLTool.getIconURL(obj.getGrant(), "cal")+"\" title=\""+obj.getGrant().getDateFormat()+"\"/></a>");
					}
					else if(type==ObjectField.TYPE_DATETIME)
					{
						t.append("&nbsp;<a href=\"javascript:new Lanvono.Calendar('"+ctx.formName+"', \'dmin__"+input+"\', \'cal\', true).display();\" tabindex=\""+ctx.tab++ +"\">");
						t.append("<img id=\""+HTMLTool.getFormButtonId(ctx.formName, "dmin__"+input)+"\" class=\"button icon\" src=\""+HTMLTool.getIconURL(obj.getGrant(), "cal")+"\" title=\""+obj.getGrant().getDateFormat()+" hh:mm:ss\"/></a>");
					}
					// List-style contexts put TO on a new line; otherwise it follows on the same
					// line.
					t.append(ctx.list ? "<br />" : "&nbsp;");
					t.append(page.T("TO")).append("&nbsp;");
					if("%".equals(fs.filterDateMax)) // Wildcard only is an empty filter
						fs.filterDateMax = "";
					t.append(HTMLTool.textInput(ctx.formName, "dmax__"+input, f.getSize(), obj.convertServiceToFilter(f, fs.filterDateMax), false, onChange, "normal", ctx.tab++));
					if(type==ObjectField.TYPE_DATE)
					{
						t.append("&nbsp;<a href=\"javascript:new Lanvono.Calendar('"+ctx.formName+"', \'dmax__"+input+"\', \'cal\', false).display();\" tabindex=\""+ctx.tab++ +"\">");
						t.append("<img id=\""+HTMLTool.getFormButtonId(ctx.formName, "dmax__"+input)+"\" class=\"icon\" src=\""+HTMLTool.getIconURL(obj.getGrant(), "cal")+"\" title=\""+obj.getGrant().getDateFormat()+"\"/></a>");
					}
					else if(type==ObjectField.TYPE_DATETIME)
					{
						t.append("&nbsp;<a href=\"javascript:new Lanvono.Calendar('"+ctx.formName+"', \'dmax__"+input+"\', \'cal\', true).display();\" tabindex=\""+ctx.tab++ +"\">");
						t.append("<img id=\""+HTMLTool.getFormButtonId(ctx.formName, "dmax__"+input)+"\" class=\"icon\" src=\""+HTMLTool.getIconURL(obj.getGrant(), "cal")+"\" title=\""+obj.getGrant().getDateFormat()+" hh:mm:ss\"/></a>");
					}
					// Focus goes to the lower bound input when no earlier field took it.
					if(Tool.isEmpty(ctx.focusField))
						ctx.focusField = "dmin__"+input;
				}
				else
				{
					// Display a text input for date search
					if("%".equals(fs.filter)) // Wildcard only is an empty filter
					fs.filter = "";
				// A non-period date search uses a single text input under the field's own name,
				// with the same normalising script.
				t.append(HTMLTool.textInput(ctx.formName, input, f.getSize(), obj.convertServiceToFilter(f, fs.filter), false, onChange, "normal", ctx.tab++));

					if(type==ObjectField.TYPE_DATE)
					{
						t.append("&nbsp;<a href=\"javascript:new Lanvono.Calendar('"+ctx.formName+"', \'"+input+"\', \'cal\', false).display();\" tabindex=\""+ctx.tab++ +"\">");
						t.append("<img id=\""+HTMLTool.getFormButtonId(ctx.formName, input)+"\" class=\"icon\" src=\""+HTMLTool.getIconURL(obj.getGrant(), "cal")+"\" title=\""+obj.getGrant().getDateFormat()+"\"/></a>");
					}
					else if(type==ObjectField.TYPE_DATETIME)
					{
						t.append("&nbsp;<a href=\"javascript:new Lanvono.Calendar('"+ctx.formName+"', \'"+input+"\', \'cal\', true).display();\" tabindex=\""+ctx.tab++ +"\">");
						t.append("<img id=\""+HTMLTool.getFormButtonId(ctx.formName, input)+"\" class=\"icon\" src=\""+HTMLTool.getIconURL(obj.getGrant(), "cal")+"\" title=\""+obj.getGrant().getDateFormat()+" hh:mm:ss\"/></a>");
					}
					if(Tool.isEmpty(ctx.focusField))
						ctx.focusField = input;
				}
			}
			else if(type==ObjectField.TYPE_OBJECT)
			{
				// Display a text input with an object selector and the selected object summary
				t.append(HTMLTool.textInput(ctx.formName, input, minimize ? 25 : 50, 0, obj.convertServiceToFilter(f, fs.filter), false, null, "normal", ctx.tab++));
				// Without a refSelector list, only the text input is drawn: no object picker and
				// no summary.
				if(refSelector!=null)
				{
					t.append("&nbsp;" + page.metaObjectPopupButton(obj.getGrant(), obj.getName(), ctx.formName, null, "parent="+obj.getName()+"&parentInst="+obj.getInstanceName()+"&parentField="+f.getInput()+"&form="+ctx.formName, ctx.tab++));
					String divId = HTMLTool.getFormDivId(ctx.formName, "obj_"+input);
					String div = null;
					// A filter such as "Customer:12" selects row 12 of the referenced object and
					// shows its summary. A filter without exactly two parts, or one naming an
					// object the user cannot access, is shown as escaped text instead. Any
					// exception leaves the summary empty.
					if(fs.filter.length()>0)
					{
						try
						{
							// Filter is "<object>:<row id>"
							String[] object = fs.filter.split("[:]");
							ObjectDB ref = obj.getGrant().getRefObject(object[0]);
							if(object.length==2 && obj.getGrant().accessObject(object[0]))
							{
								ref.resetFilters();
								if(ref.select(object[1]))
									div = "<div id=\""+divId+"\" class=\"object\">"+ObjectIndex.getObjectSummary(ref, null, false, true, null, divId, page, ctx.params, 0)+"</div>";
							}
							else
							{
								div = "";
								t.append(Tool.toHTML(fs.filter));
							}
						}
						catch(Exception e) {} // No summary on failure
					}
					// An empty placeholder div with the same id is always emitted so the picker
					// has a target to fill.
					if(div==null)
						div = "<div id=\""+divId+"\"></div>";
					t.append(div);
				}
			}
			else
			{
				// Display a text input for simple search
				String cls = "normal";
				// The text case rule of the field becomes a CSS class on the input.
				if(f.getCase()==ObjectField.CASE_UPPER)
					cls += " uppercase";
				else if(f.getCase()==ObjectField.CASE_LOWER)
					cls += " lowercase";
				else if(f.getCase()==ObjectField.CASE_FIRSTCAPITAL)
					cls += " capitalize";
				int req = obj.isFieldSearchable(f);
				if(req==3)
					cls += " required";
				else if(req==2)
					cls += " semirequired";
				
				String inputId = HTMLTool.getFormInputId(ctx.formName, input);
				t.append(HTMLTool.textInput(ctx.formName, input, minimize ? 15 : 50, 0, obj.convertServiceToFilter(f, fs.filter), false, null, cls, ctx.tab++));
				// Autocompletion is registered only when the field allows it and completion is
				// enabled for the user.
				if(f.canAutoComplete() && obj.getGrant().isCompletionEnable())
					t.append(HTMLTool.jsBlock("Lanvono.FieldCompletion.fcomp.register('" + inputId + "','" + f.getInput() + "','" + obj.getName() + "');"));
				if(Tool.isEmpty(ctx.focusField))
					ctx.focusField = input;
			}
			
			// Selection on linked object
			ObjectField pf = f.getParentField();
			// A selector on the parent reference is added only for fields under a reference (fk
			// set) whose referenced object the user may access, and only once per parent field.
			if(refSelector!=null && fk!=null && obj.getGrant().accessObject(f.getRefObjectName()) && pf!=null && !refSelector.contains(pf.getFullInput()))
			{
				String refParams = "parent="+obj.getName()+"&parentInst="+obj.getInstanceName()+"&parentRefField="+fk.getInput()+"&form="+ctx.formName;
				String dst = "dst="+input;
				// dst lists this input plus every field whose chain of parent fields contains the
				// same parent, so the popup can fill them all, as in dst=a;b;c. The scan starts at
				// field index 1.
				for(int j=1; j<obj.getFields().size(); j++)
				{
					ObjectField x = obj.getField(j);
					ObjectField p = x.getParentField();
					while(p!=null)
					{
						if(p==f.getParentField())
							dst += ";"+x.getInput();
						p = p.getParentField();
					}
				}
				refParams += "&"+dst;
				t.append("&nbsp;" + page.selectPopupButton(obj.getGrant(), f.getRefObjectName(), ctx.formName, null, refParams, ctx.tab++));
				// Recording the parent keeps later sibling fields from adding a second selector.
				refSelector.add(f.getParentField().getFullInput());
			}
		}
		return t.toString();
	}

	/**
	 * Load filters
	 * @param obj Object instance
	 * @param action Action
	 * @param params Servlet parameters
	 * @return Object filters
	 */
	public static List<ObjectFieldSearch> loadFilters(ObjectDB obj, String action, ServletParameters params)
	{
		// Filters are built in field order; callers index the result by field position.
		List<ObjectFieldSearch> vfs = new ArrayList<ObjectFieldSearch>();
		for(int i=0; i<obj.getFields().size(); i++)
		{
			ObjectField f = obj.getField(i);
			vfs.add(loadFilter(obj, f, action, params));
		}
		return vfs;
	}

	/**
	 * Load filter
	 * @param obj Object instance
	 * @param f field
	 * @param action Action
	 * @param params Servlet parameters
	 * @return Object filter
	*/
	public static ObjectFieldSearch loadFilter(ObjectDB obj, ObjectField f, String action, ServletParameters params)
	{
		ObjectFieldSearch fs = new ObjectFieldSearch();
		int type = f.getType();
		// A reset, or an extended-only field while the simple search is shown, ignores request
		// values and falls back to the filters stored on the field.
		boolean reset = "reset".equals(action) || (f.getSearchRequired()==ObjectField.SEARCHREQ_EXT && !obj.isMoreSearch());
		fs.filter = f.getFilter();
		String r = params.getParameter(f.getInput());
		if(r!=null && !reset)
		{
			// A request value replaces the stored filter after conversion to the stored form; an
			// empty result or a lone "%" then becomes "".
			fs.filter = obj.convertFilterToService(f, r);
		}
		if(ServletTool.isEmpty(fs.filter) || "%".equals(fs.filter)) // Wildcard only is an empty filter
			fs.filter = "";
		if((type==ObjectField.TYPE_ENUM || type==ObjectField.TYPE_ENUM_MULTI) && 
				(f.getSearch()==ObjectField.SEARCH_MULTI_LIST || f.getSearch()==ObjectField.SEARCH_MULTI_CHECK))
		{
			// Multi-select enums start again from the stored filter and take all request values
			// through setMultiFilter, replacing the single-value result computed above.
			fs.filter = f.getFilter();
			String[] m = params.getParameters(f.getInput());
			if(m!=null && !reset)
				ObjectField.setMultiFilter(f, fs, m);
		}
		else if(type==ObjectField.TYPE_DATE || type==ObjectField.TYPE_DATETIME || type==ObjectField.TYPE_TIME)
		{
			// Date bounds start from the stored min and max and are overridden only by non-empty
			// dmin__/dmax__ request values.
			fs.filterDateMin = f.getFilterDateMin();
			if("%".equals(fs.filterDateMin)) // Wildcard only is an empty filter
				fs.filterDateMin = "";
			String r2 = reset ? null : params.getParameter("dmin__"+f.getInput());
			if(!Tool.isEmpty(r2))
			{
				fs.filterDateMin = obj.convertFilterToService(f, r2);
			}
			fs.filterDateMax = f.getFilterDateMax();
			if("%".equals(fs.filterDateMax)) // Wildcard only is an empty filter
				fs.filterDateMax = "";
			r2 = reset ? null : params.getParameter("dmax__"+f.getInput());
			if(!Tool.isEmpty(r2))
			{
				fs.filterDateMax = obj.convertFilterToService(f, r2);
			}
		}
		fs.order = 0;
		// With no saved search selected, the field's own order is used. Otherwise the request
		// decides: order__x=3 with desc__x=true gives -3, and an empty or "znull" order stays 0. A
		// non-numeric order makes Integer.parseInt throw NumberFormatException.
		if(obj.getPredefinedSearchIndex()<0)
			fs.order = f.getOrder(); // get order from field
		else
		{
			String ro = params.getParameter("order__"+f.getInput());
			if(!Tool.isEmpty(ro) && !"znull".equals(ro))
				fs.order = Integer.parseInt(ro); // in case ordering is coming from request
			String desc = params.getParameter("desc__"+f.getInput());
			if(Tool.isTrue(desc))
				fs.order = -fs.order; // order in request is in descending order
		}
		return fs;
	}
}
