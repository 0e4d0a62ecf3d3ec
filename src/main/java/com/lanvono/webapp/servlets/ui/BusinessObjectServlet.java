/*
 * Serves the object screens under /ui/obj/. The last path segment names a business object and the
 * segment before it names the kind of page, which defaults to a search page when only one segment
 * is present. After the grant check, service resolves an object instance, from the inst parameter
 * or from a default name built with the prefix map. It then dispatches on the page kind to search,
 * list, form, panel refresh, selection, chart, crosstab, graph, agenda, calendar, map, timesheet,
 * preferences, form preview and document preview handlers. HTML output is usually wrapped between
 * the page's open and close calls unless the embedded flag is set. Any exception becomes a
 * plain-text 500 reply, and monitoring runs in the finally block on every exit.
 */
package com.lanvono.webapp.servlets.ui;

import com.lanvono.util.AppLog;
import com.lanvono.util.Crosstab;
import com.lanvono.util.DocumentDB;
import com.lanvono.util.FieldArea;
import com.lanvono.util.Grant;
import com.lanvono.util.Graphic;
import com.lanvono.util.Link;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.ObjectService;
import com.lanvono.util.Timesheet;
import com.lanvono.util.Tool;
import com.lanvono.util.View;
import com.lanvono.util.tools.Base64Tool;
import com.lanvono.util.tools.DocTool;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.util.tools.HTTPTool;
import com.lanvono.util.tools.MicrosoftAPITool;
import com.lanvono.util.tools.ZIPTool;
import com.lanvono.webapp.Application;
import com.lanvono.webapp.HTMLPage;
import com.lanvono.webapp.Navigator;
import com.lanvono.webapp.ObjectAgenda;
import com.lanvono.webapp.ObjectDocument;
import com.lanvono.webapp.ObjectForm;
import com.lanvono.webapp.ObjectGraph;
import com.lanvono.webapp.servlets.AbstractServlet;
import com.lanvono.webapp.tools.ServletParameters;
import com.lanvono.webapp.tools.ServletTool;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;

/**
 * Every path below /ui/obj/ reaches this servlet; the segments after that root carry the page kind
 * and the object name.
 */
@WebServlet(name="BusinessObject", urlPatterns="/ui/obj/*")
public class BusinessObjectServlet extends AbstractServlet
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Maps a page kind to the prefix of its default instance name. Kinds without an entry fall
	 * back to "the_" in service, so a panel on User uses instance "panel_User" while a form on
	 * User uses "the_User".
	 */
	private static HashMap<String, String> prefix;
	
	static
	{
		prefix = new HashMap<String, String>();
		prefix.put("panel", "panel_");
		prefix.put("reference", "ref_");
		prefix.put("datamap", "datamap_");
	}
	
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// Both are declared outside the try so the catch and finally blocks can use them; they
		// stay null if getPage or the ServletParameters constructor throws.
		ServletParameters params = null;
		Grant g = null;
		try
		{	
			HTMLPage p = ServletTool.getPage(request, response);
			g = p.getGrant();
			Navigator n = p.getNavigator();
			params = new ServletParameters(request, response);
			
			// Segments are read from the end of the split path. For /ui/obj/form/User, type is
			// "form" and obj is "User"; for /ui/obj/User, type falls back to "search"; an empty
			// result leaves obj null.
			String[] uri = split(request);
			
			String type = uri.length>1 ? uri[uri.length-2] : "search";
			String obj = uri.length>0 ? uri[uri.length-1] : null;
			
			// Rejects an empty object name, or one the grant does not allow, with a plain-text 404
			// before any instance is created.
			if(Tool.isEmpty(obj) || !g.accessObject(obj))
			{
				send(request, response, MIME_TXT, "Object "+obj+" not granted", HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			
			// On a responsive grant, the three main pages are not rendered here; the client is
			// sent by a JavaScript redirect to the parameters' location URL.
			if( g.isResponsive() && ( "search".equals(type) || "list".equals(type) || "form".equals(type)) ) {
				redirectJS(request, response, params.getLocationURL());
				return;
			}
			
			// An explicit inst parameter names the instance; an empty value counts as absent and
			// triggers the default name.
			String inst = params.getParameter("inst", "");
			if(inst.length()==0)
			{
				String pr = prefix.get(type);
				inst = (pr==null ? "the_" : pr) + obj; // Default (the) object instance
			}
			// Every later branch works on this instance, so page kinds sharing a default name,
			// such as search, list and form ("the_" prefix), act on the same instance name.
			ObjectDB o = g.getObject(inst, obj);
			AppLog.debug(getClass(), "service", type+" on "+o.getName()+"/"+o.getInstanceName());
			
			if("search".equals(type)) // Search
			{
				Application.registerTestCaseStep(g, params);
				String content = o.displaySearch(p.getObjectSearch(), params, n);
				// Display methods ask for a redirect by returning text that starts with
				// HTMLTool.REDIRECT_PREFIX; the first nine characters are dropped and the
				// remainder is the redirect target.
				if(content.startsWith(HTMLTool.REDIRECT_PREFIX))
					redirect(request, response, content.substring(9));
				else
				{
					ServletTool.setHTTPHeadersForHTML(request, response);
					PrintWriter out = response.getWriter();
					boolean embedded = params.getBooleanParameter("embedded");
					// When embedded, only the content fragment is written, without the page open
					// and close, so the caller can insert it into an existing page.
					if(!embedded) out.println(p.open(o.getDisplay(), o, true, true, false, false, false, true, false, true, false, null, null, "work"));
					out.println(content);
					if(!embedded) out.println(p.close());
				}
			}
			else if("list".equals(type)) // List
			{
				Application.registerTestCaseStep(g, params);
				String content = o.displayList(p.getObjectList(), params, n, null);
				if(content.startsWith(HTMLTool.REDIRECT_PREFIX))
					redirect(request, response, content.substring(9));
				else
				{
					ServletTool.setHTTPHeadersForHTML(request, response);
					PrintWriter out = response.getWriter();
					// The home instance list is also written without page chrome, like the
					// embedded case.
					boolean isHome = o.isHomeInstance();
					boolean embedded = params.getBooleanParameter("embedded");
					boolean useCompletion = g.isCompletionEnable();
					boolean useHtmlEditor = g.isHtmlEditorEnable() && o.hasFieldType(ObjectField.TYPE_HTML, null);
					// The HTML editor is requested only when the grant enables it and the object
					// has at least one HTML field.
					if(!isHome && !embedded) out.println(p.open(o.getDisplay(), o, true, true, true, true, useHtmlEditor, true, true, useCompletion, false, null, null, "work"));
					out.println(content);
					// Extra client scripts follow the content only when a field type needs them:
					// markdown rendering for markdown long strings, and the code editor for any
					// long string unless the USE_FILEEDITOR flag is off (it defaults to true).
					if(o.hasFieldType(ObjectField.TYPE_LONG_STRING, ObjectField.RENDERING_MARKDOWN)) out.println(HTMLTool.jsIncludes(HTMLTool.markdownJS()));
					if(g.getFlagParameter("USE_FILEEDITOR", true) && o.hasFieldType(ObjectField.TYPE_LONG_STRING, null)) out.println(HTMLTool.jsIncludes(HTMLTool.aceJS(), "UTF-8"));
					if(!isHome && !embedded) out.println(p.close());
				}
			}
			else if("form".equals(type)) // Form
			{
				Application.registerTestCaseStep(g, params);
				String content = o.displayForm(params, p.getNavigator(), p);
				// A null form means the record could not be shown, so the client goes to the
				// NOT_GRANTED error page instead of an empty form.
				if(content==null)
					redirect(request, response, HTMLTool.getErrorURL("NOT_GRANTED", obj));
				else if(content.startsWith(HTMLTool.REDIRECT_PREFIX))
					redirect(request, response, content.substring(9));
				else
				{
					ServletTool.setHTTPHeadersForHTML(request, response);
					PrintWriter out = response.getWriter();
					boolean embedded = params.getBooleanParameter("embedded");
					boolean useCompletion = g.isCompletionEnable();
					boolean useHtmlEditor = g.isHtmlEditorEnable() && o.hasFieldType(ObjectField.TYPE_HTML, null);
					if(!embedded) out.println(p.open(o.getDisplay(), o, true, true, true, true, useHtmlEditor, true, true, useCompletion, false, null, null, "work"));
					ServletTool.processContent(content, out, request, response);
					if(o.hasFieldType(ObjectField.TYPE_LONG_STRING, ObjectField.RENDERING_MARKDOWN)) out.println(HTMLTool.jsIncludes(HTMLTool.markdownJS()));
					if(g.getFlagParameter("USE_FILEEDITOR", true) && o.hasFieldType(ObjectField.TYPE_LONG_STRING, null)) out.println(HTMLTool.jsIncludes(HTMLTool.aceJS(), "UTF-8"));
					if(!embedded) out.println(p.close());
				}
			}
			else if("panel".equals(type)) // Panel for form view refresh
			{
				if (!Tool.isEmpty(params.getParameter("action"))) // Register the step only when an action is given
					Application.registerTestCaseStep(g, params);
				String view = params.getParameter("view");
				
				// A visible parameter only switches the visibility of the view and of the field
				// area that share the view name; this path writes no response body.
				String visible = params.getParameter("visible");
				if(visible!=null)
				{
					View v = o.getView(view);
					if(v!=null)
						v.setVisible(Tool.isTrue(visible));
					FieldArea fa = o.getFieldArea(view);
					if(fa!=null)
						fa.setVisible(Tool.isTrue(visible));
				}
				else
				{
					// The view parameter has the form object;field. For "Contact;contact_company",
					// the link is looked up with object Contact and field contact_company; without
					// a semicolon, the field name is null.
					String[] viewParams = view.split(";");
					String viewObjectName = viewParams[0];
					String viewFieldName = viewParams.length > 1 ? viewParams[1] : null;
					Link link = o.getLink(viewObjectName, viewFieldName);
					// The parent row ID comes from the request parameters; for a non-inline link,
					// the check below requires it to be set, not the default row ID, and either
					// the current row or selectable on the object.
					String parentId = ServletTool.getRowIdFromParameters(o, params);
					// Access test on non-inline link views
					if( link!=null && !link.isInline() && ( Tool.isEmpty(parentId) ||
						parentId.equals(ObjectField.DEFAULT_ROW_ID) || 	!parentId.equals(o.getRowId()) && !o.select(parentId)))
							throw new Exception(g.T("NOT_GRANTED")+" ("+obj+", parent ID = "+parentId+")");

					// Content stays empty when no view name is given, which then falls through to
					// the panel div output.
					String content = "";
					// Read before rendering; the value 'T' marks the tabs view mode handled below.
					char mode = o.getViewMode();
					String collapse = params.getParameter("collapse");
					if(view!=null)
					{
						View v = o.getView(view);
						// The collapse state is applied before display so the rendered panel
						// already reflects it.
						if(v!=null && collapse!=null) v.setCollapsed(o, Tool.isTrue(collapse));
						content = p.getObjectView().display(v, parentId, params, o, p.getNavigator(), false);
					}
					if(content.startsWith(HTMLTool.REDIRECT_PREFIX))
						redirect(request, response, content.substring(9));
					else
					{
						ServletTool.setHTTPHeadersForHTML(request, response);
						PrintWriter out = response.getWriter();
					
						// Content starting with TOPREDIRECT: is passed to the client unchanged.
						if(content.startsWith("TOPREDIRECT:"))
							out.println(content);
						else if(content.startsWith("<script type=\"text/javascript\">"))
						{
							// After a listsave action, the script is wrapped in a full page;
							// otherwise only the code between the opening script tag and the last
							// closing tag is sent, prefixed with JAVASCRIPT:.
							if("listsave".equals(ServletTool.getParamValue(request, "action")))
							{
								out.println(p.open(o.getDisplay(), o, true, true, true, true, true, true, true, true, true, null, null, "work"));
								out.println(content);
								out.println(p.close());
							}
							else
							{
								// Return the raw JavaScript inline code to be evaluated client side
								String js = content.substring("<script type=\"text/javascript\">".length(), content.lastIndexOf("</script>"));
								out.println("JAVASCRIPT:"+js);
							}
						}
						else
						{
							String form = "objectform";
							// Any value of the tabs parameter, even an empty one, turns on the tab
							// bar output.
							boolean withTabs = params.getParameter("tabs")!=null;
							if(withTabs)
							{
								StringBuilder tabs = new StringBuilder();
								// displayPanelTabs writes the tab bar into the builder, and its
								// return value decides whether the panels container is hidden.
								boolean visib = p.getObjectForm().displayPanelTabs(o, view, form, tabs);
								// Tabs view mode
								if(mode=='T' && view!=null && !view.equals(o.getCurrentView()) ) // Switch to the current view if different
								{
									// In tabs mode, a request for a view other than the object's
									// current view is answered with the current view, rendered as
									// empty if that view no longer exists.
									view = o.getCurrentView();
									View v = o.getView(view);
									content = v==null ? "" : p.getObjectView().display(v, parentId, params, o, p.getNavigator(), false);
								}
								// The panels container div opens only when tabs were requested and
								// the mode is 'T'; the close at the end uses the same test so the
								// divs stay balanced.
								if(mode=='T') out.println("<div id=\""+HTMLTool.getFormDivId(form, "panels_ct")+"\""+(visib?"":" style=\"display:none;\"")+">");
								out.println(tabs.toString());
							}
								
							// Display target div
							out.println("<div id=\""+HTMLTool.getFormDivId(form, "panel_"+view)+"\">");
							// The panel body goes inside a div whose id is derived from the form
							// name and "panel_" plus the view name, so the client can replace that
							// panel.
							ServletTool.processContent(content, out, request, response);
							out.println("</div>"); // Panel target div
							
							if(withTabs && mode=='T')
								out.println("</div>"); // Panels container
						}
					}
				}
			}
			else if("reference".equals(type)) 
			{
				// The selection page title combines the translated SELECT label with the object's
				// display name, and the body comes from the object's reference selector.
				Application.registerTestCaseStep(g, params);
				ServletTool.setHTTPHeadersForHTML(request, response);
				PrintWriter out = response.getWriter();
				out.println(p.open(g.T("SELECT")+" "+o.getDisplay(), o, true, true, true, false, false, false, false, true, false, null, null, "work"));
				out.println(o.displayRefSelect(p.getObjectSelect(), params, p.getNavigator()));
				out.println(p.close());
			}
			else if("objectref".equals(type)) // Object selection
			{
				Application.registerTestCaseStep(g, params);
				ServletTool.setHTTPHeadersForHTML(request, response);
				PrintWriter out = response.getWriter();
				out.println(p.open(g.T("SELECT"), null, true, true, true, false, false, false, false, false, false, null, null, "work"));
				// This selection page is not tied to one object, so both the page and the selector
				// receive null for the object.
				out.println(p.getObjectSelect().display(null, params, g, p.getNavigator()));
				out.println(p.close());
			}
			else if("datamap".equals(type)) 
			{
				Application.registerTestCaseStep(g, params);
				ServletTool.setHTTPHeadersForHTML(request, response);
				PrintWriter out = response.getWriter();
				out.println(p.open(g.T("SELECT")+" "+o.getDisplay(), o, true, true, true, false, false, false, false, true, false, null, null, "work"));
				out.println(o.displayDataMap(p.getObjectDataMap(), params, p.getNavigator()));
				out.println(p.close());
			}
			else if("help".equals(type))
			{
				Application.registerTestCaseStep(g, params);
				ServletTool.setHTTPHeadersForHTML(request, response);
				PrintWriter out = response.getWriter();
				// Help output is written without page open and close; the popup flag is passed on
				// to the help renderer.
				out.println(ObjectForm.displayHelp(obj, params.getBooleanParameter("popup"), p));
			}
			else if("updateall".equals(type))
			{
				Application.registerTestCaseStep(g, params);
				String t = "";

				String action = params.getParameter("action");
				// Without an action, the first step lists the fields to update; with an action,
				// the update form for that action is shown.
				if(action==null) // Update all field selection
					t = p.getObjectUpdate().selectField(o, p.getNavigator());
				else // Update all form
					t = p.getObjectUpdate().display(o, params, p.getNavigator(), action);
				
				ServletTool.setHTTPHeadersForHTML(request, response);
				PrintWriter out = response.getWriter();
				out.println(p.open(o.getDisplay(), o, true, true, true, true, true, false, false, true, false, null, null, "work"));
				out.println(t);
				out.println(p.close());
			}
			else if("merge".equals(type))
			{
				Application.registerTestCaseStep(g, params);
				String t = p.getObjectMerge().display(o, params, p.getNavigator());
				if(t.startsWith(HTMLTool.REDIRECT_PREFIX))
					redirect(request, response, t.substring(9));
				else
				{
					ServletTool.setHTTPHeadersForHTML(request, response);
					PrintWriter out = response.getWriter();
					out.println(p.open(o.getDisplay(), o, true, true, true, true, true, false, false, true, false, null, null, "work"));
					out.println(t);
					out.println(p.close());
				}
			}
			else if("chart".equals(type))
			{
				// The response is reset and given image headers before a chart is drawn. The first
				// non-empty parameter, checked in the order graph, crosstab, timesheet, picks the
				// image; if none is set, the body stays empty.
				ServletTool.reset(response, false);
				ServletTool.setHTTPHeadersForJPG(request, response, 0);

				String gph = params.getParameter("graph", "");
				String ctb = params.getParameter("crosstab", "");
				String ts = params.getParameter("timesheet", "");
				if(gph.length()>0)
					ObjectGraph.buildGraphImage(o, gph, response.getOutputStream());
				else if(ctb.length()>0)
					ObjectGraph.buildCrosstabImage(o, ctb, response.getOutputStream());
				else if(ts.length()>0)
					ObjectGraph.buildTimesheetImage(o, ts, response.getOutputStream());
			}
			else if("crosstab".equals(type) || "pivottable".equals(type)) // pivottable is handled as crosstab
			{
				// A print parameter produces the crosstab PDF through displayPDF and bypasses the
				// crosstab lookup below.
				String print = params.getParameter("print");
				if(print!=null)
				{
					ServletTool.reset(response, false);
					p.getObjectCrosstab().displayPDF(print, request, response);	
				}
				else
				{
					String ctb = params.getParameter("crosstab", "");
					// An empty or unknown crosstab name throws NOT_GRANTED, which the catch turns
					// into a 500 text reply.
					Crosstab c = Tool.isEmpty(ctb) ? null : o.getCrosstab(ctb);
					if(c==null)
						throw new Exception("NOT_GRANTED");
					Application.registerTestCaseStep(g, params);
					ServletTool.setHTTPHeadersForHTML(request, response);
					String action = params.getParameter("action", "");
					// An export resets the response before calling export, which receives the
					// request and response. The result is printed as text unless it is the literal
					// "binary"; a null result is printed as an empty line.
					if(!"export".equals(action))
					{
						PrintWriter out = response.getWriter();
						out.println(p.open(g.T("CROSSTAB"), o, true, true, true, true, false, false, false, true, true, null, null, "work"));
						out.println(p.getObjectCrosstab().display(o, ctb, p.getNavigator(), params));
						out.println(p.close());
					}
					else
					{
						ServletTool.reset(response, false);
						String media = params.getParameter("zexport");
						String data = p.getObjectCrosstab().export(o, ctb, media, request, response);
						if(data==null) data = "";
						if(!"binary".equals(data)) response.getWriter().println(data);
					}
				}
			}
			else if("graph".equals(type)) // Graph
			{
				String gph = params.getParameter("graph", "");
				// An empty or unknown graph name throws NOT_GRANTED before the step is registered.
				Graphic gr = Tool.isEmpty(gph) ? null : o.getGraph(gph);
				if(gr==null)
					throw new Exception("NOT_GRANTED");
				Application.registerTestCaseStep(g, params);
				// The action defaults to display, and the graph output is written without page
				// open and close.
				String action = params.getParameter("action", "display");
				ServletTool.setHTTPHeadersForHTML(request, response);
				PrintWriter out = response.getWriter();
				out.println(p.getObjectGraph().display(action, o, gph, p.getNavigator(), params));
			}
			else if("print".equals(type))
			{
				// Printing passes the object name, the instance name and the raw request and
				// response on, so the print handler writes the whole reply.
				p.getObjectPrint().print(obj, inst, request, response);
			}
			else if("agenda".equals(type))
			{
				String agenda = params.getParameter("agenda", ""); // Agenda name
				if(Tool.isEmpty(agenda))
					throw new Exception("NOT_GRANTED");
				Application.registerTestCaseStep(g, params);
				// A new agenda is built for each request from the page, the instance and the
				// agenda name.
				ObjectAgenda a = new ObjectAgenda(p, o, agenda);
				String t = a.display(params);
				ServletTool.setHTTPHeadersForHTML(request, response);
				PrintWriter out = response.getWriter();
				boolean embedded = params.getBooleanParameter("embedded");
				if(!embedded)
				{
					String title = g.T("AGENDA")+" "+o.getDisplay();
					out.println(p.open(title, null, true, false, false, false, false, false, false, false, false, HTMLTool.fullcalendarCSS(), HTMLTool.fullcalendarJS(), "work"));
					out.println(HTMLTool.title(g, Tool.toHTML(title), "calendar", null, null, null));
				}
				out.println(t);
				if(!embedded) out.println(p.close());
			}
			else if("calendar".equals(type))
			{
				String fld = params.getParameter("field", "");
				if(Tool.isEmpty(fld))
					throw new Exception("NO_FIELD");
				Application.registerTestCaseStep(g, params);
				ServletTool.setHTTPHeadersForHTML(request, response);
				PrintWriter out = response.getWriter();
				boolean embedded = params.getBooleanParameter("embedded");
				if(!embedded)
				{
					String title = g.T("CALENDAR")+" "+o.getDisplay();
					String[] css = HTMLTool.fullcalendarCSS();
					// The page gets the fullcalendar scripts plus the application's calendar
					// script, which runs the Calendar.display call below.
					String[] js = Tool.append(HTMLTool.fullcalendarJS(), HTMLTool.getRoot()+"/scripts/calendar.js");
					out.println(p.open(title, null, true, false, false, false, false, false, false, false, false, css, js, "work"));
					out.println(HTMLTool.title(g, Tool.toHTML(title), "calendar", null, null, null));
				}
				out.println(HTMLTool.border("<div id=\"calendar\"></div>"));
				// The field name passes through jsEscape so it can sit inside the double-quoted
				// literal of the onload call.
				out.println(HTMLTool.jsBlock(HTMLTool.jsOnload("Lanvono.Calendar.display({object: \""+obj+"\",field: \""+jsEscape(fld)+"\"});")));
				if(!embedded) out.println(p.close());
			}
			else if("placemap".equals(type))
			{
				String placemap = params.getParameter("placemap", "");
				if(Tool.isEmpty(placemap))
					throw new Exception("NOT_GRANTED");
				Application.registerTestCaseStep(g, params);
				// The place map must be initialised before display, and navigation reads the map
				// built by init. Its result decides whether the navigator appears in the title
				// bar.
				p.getObjectPlaceMap().init(p, o, placemap);
				String t = p.getObjectPlaceMap().display(params);
				boolean nav = false;
				if(p.getNavigator()!=null)
					nav = p.getNavigator().navigation(p.getObjectPlaceMap().getPlaceMap(), o, params);
				ServletTool.setHTTPHeadersForHTML(request, response);
				PrintWriter out = response.getWriter();
				boolean embedded = params.getBooleanParameter("embedded");
				if(!embedded)
				{
					String title = g.T("MAP")+" "+o.getDisplay();
					out.println(p.open(title, null, true, false, false, false, false, false, false, false, false, null, HTMLTool.gmapJS(), "work"));
					out.println(HTMLTool.title(g, Tool.toHTML(title), "map", null, nav ? p.getNavigator().display(g) : null, null));
				}
				out.println(t);
				if(!embedded) out.println(p.close());
			}
			else if("timesheet".equals(type))
			{
				String ts = params.getParameter("ts", "");
				if(Tool.isEmpty(ts))
					throw new Exception("NOT_GRANTED");
				Timesheet t = o.getTimesheet(ts);
				
				String print = params.getParameter("print");
				if(print!=null)
				{
					ServletTool.reset(response, false);
					p.getObjectTimesheet().displayPDF(print, request, response);	
				}
				else
				{
					String gantt = params.getParameter("gantt");
					if(gantt!=null)
					{
						// With gantt=true the Gantt visibility flips; any other value keeps it.
						// Gantt JSON is returned only when Gantt is enabled and either visible or
						// requested with mode=gantt; otherwise the reply is "{}".
						if(Tool.isTrue(gantt)) t.setGanttVisible(!t.isGanttVisible());
						ServletTool.setHTTPHeadersForJSON(request, response);
						PrintWriter out = response.getWriter();
						String mode = params.getParameter("mode");
						if(t.isGanttEnabled() && (t.isGanttVisible() || "gantt".equals(mode)))
							out.println(t.ganttDataToJson(params));
						else
							out.println("{}");					
					}
					else
					{
						ServletTool.setHTTPHeadersForHTML(request, response);
						PrintWriter out = response.getWriter();
						String chart = params.getParameter("chart");
						if(chart!=null)
						{
							// chart=true flips the resource chart visibility the same way. An
							// empty line is sent when the chart is disabled or hidden.
							if(Tool.isTrue(chart)) t.setChartVisible(!t.isChartVisible());
							if(t.isChartEnabled() && t.isChartVisible())
								out.println(p.getObjectTimesheet().displayResourceChart());
							else
								out.println("");
						}
						else
						{
							// Only the full timesheet display, without gantt or chart parameters,
							// registers a test case step.
							Application.registerTestCaseStep(g, params);
							out.println(p.getObjectTimesheet().display(p, o, t, params, p.getNavigator()));
						}
					}
				}
			}
			else if("preferences".equals(type))
			{
				ServletTool.setHTTPHeadersForHTML(request, response);
				PrintWriter out = response.getWriter();
				// The inline script defines objPrefsURL and objPrefsBtn; the btn value goes
				// through jsEscape before being placed in the double-quoted literal.
				String[] js = { HTMLTool.getRoot()+"/scripts/objprefs.js" };
				out.println(p.open(o.getDisplay(), o, true, false, false, false, false, false, false, false, false, null, js, "work"));
				String btn = params.getParameter("btn");
				out.println(HTMLTool.jsBlock("var objPrefsURL = \""+HTMLTool.getObjectPreferencesURL(o.getName(), o.getInstanceName(), null)+"\", objPrefsBtn = \""+jsEscape(btn)+"\";"));
				out.println(p.getObjectPreferences().display(params, g, o));
				out.println(p.close());
			}
			else if("formpreview".equals(type))
			{
				ServletTool.setHTTPHeadersForHTML(request, response);
				PrintWriter out = response.getWriter();
				
				// Here row_id is used to derive an object name, and the preview renders an empty
				// new-record form of that object in a separate tmp_ instance.
				String objId = params.getParameter("row_id");
				if (Tool.isEmpty(objId))
					throw new Exception("Missing object ID");
				String name = ObjectDB.getObjectName(objId);
				String instanceName = "tmp_" + name;
				// If the grant lacks the create right, it is added for the render and removed in
				// the finally block. The removal happens only when it was added here, so an
				// existing right is kept even if rendering throws.
				boolean create = g.accessCreate(name);
				if (!create)
					g.addAccessCreate(name);
				String content;
				try
				{
				// The tmp_ instance is cleared before it is fetched, and the parameters are then
				// overwritten so the form renders as a new record with the default row ID and
				// navigation hidden.
				g.clearCache(name, instanceName);
				ObjectDB tmp = g.getObject(instanceName, name);
				String action = "new";
				
				params.setParameter("object", name);
				params.setParameter("inst", instanceName);
				params.setParameter("action", "new");
				params.setParameter("row_id", ObjectField.DEFAULT_ROW_ID);
				params.setParameter("nav", "hide");
				
				content = ObjectForm.display(action, null, params, tmp, null, p);
				}
				finally
				{
				if (!create)
					g.delAccessCreate(name);
				}
				
				if(content.startsWith(HTMLTool.REDIRECT_PREFIX))
					redirect(request, response, content.substring(9));
				else
				{
					// The page title uses the display name of the object from the URL. A fixed
					// full-screen overlay labelled PREVIEW is written after the form content.
					out.println(p.open("Preview " + o.getDisplay(), o, true, true, true, false, false, false, false, g.isCompletionEnable(), false, null, null, "work"));
					ServletTool.processContent(content, out, request, response);
					out.println("<div style=\"position: fixed; top: 0; bottom: 0; left: 0; right: 0; z-index:9990; text-align: center; padding: 20px; color: #FF0000; font-size: 20px; font-weight: bold;\">PREVIEW</div>");
					out.println(p.close());
				}
			}
			else if("docpreview".equals(type))
			{
				String rowId = params.getParameter("row_id");
				String field = params.getParameter("field");
				// The row must be selectable on the instance, otherwise the client goes to the
				// NOT_GRANTED error page.
				if(Tool.isEmpty(rowId) || !o.select(rowId))
				{
					redirect(request, response, HTMLTool.getErrorURL("NOT_GRANTED", obj));
					return;
				}
				ObjectField f = o.getField(field);
				DocumentDB doc = null;
				// Service-specific objects fetch the document through dbdocService, and any
				// exception there leaves doc null. Other objects read it from the field, so a
				// missing document ends on the NOT_FOUND error page.
				if(o.isServiceSpecific())
				{
					try
					{
						doc = ((ObjectService)o).dbdocService(rowId, field);
					}
					catch(Exception e) {}
				}
				else
					doc = f.getDocument();
				if(doc==null)
				{
					redirect(request, response, HTMLTool.getErrorURL("NOT_FOUND", obj));
					return;
				}
				// The MIME type picks the preview. Text formats go to previewpage with a
				// highlighter language name, tables and archives are listed, media are embedded
				// inline, Office formats go to an external viewer, and anything else is redirected
				// to the inline document URL.
				String mime = doc.getMIME();
				// Plain text takes its highlighter language from the file extension; the other
				// text types below use a fixed name.
				if("text/plain".equals(mime))
					previewpage(request, response, doc.getName(), doc.getTextTypeFromExtension(), new String(doc.getBytes(true)), o, f);
				else if("text/x-markdown".equals(mime))
					previewpage(request, response, doc.getName(), "markdown", new String(doc.getBytes(true)), o, f);
				else if("text/html".equals(mime))
					previewpage(request, response, doc.getName(), "html", new String(doc.getBytes(true)), o, f);
				else if("text/css".equals(mime))
					previewpage(request, response, doc.getName(), "css", new String(doc.getBytes(true)), o, f);
				else if("text/javascript".equals(mime) || "application/json".equals(mime))
					previewpage(request, response, doc.getName(), "javascript", new String(doc.getBytes(true)), o, f);
				else if("text/xml".equals(mime) || "application/rss+xml".equals(mime))
					previewpage(request, response, doc.getName(), "xml", new String(doc.getBytes(true)), o, f);
				else if("text/x-sql".equals(mime))
					previewpage(request, response, doc.getName(), "sql", new String(doc.getBytes(true)), o, f);
				else if("text/x-log".equals(mime))
					previewpage(request, response, doc.getName(), "accesslog", new String(doc.getBytes(true)), o, f);
				else if("text/tab-separated-values".equals(mime))
				{
					// TSV is parsed with the tab-delimited format into an HTML table with escaped
					// cells. The counter check runs before next, so rows 0 to 99 are consumed; on
					// the 101st pass it breaks with a record still unread, hasNext is true, and
					// the limit note is added.
					StringBuilder tsv = new StringBuilder("<div class=\"ui_clean\"><table>");
					Iterator<CSVRecord> records = CSVFormat.TDF.parse(new InputStreamReader(new ByteArrayInputStream(doc.getBytes(true)))).iterator();
					int nr = 0;
					while(records.hasNext())
					{
						if(nr++>=100) break;
						CSVRecord record = records.next();
						tsv.append("<tr>");
						for(String val : record)
							tsv.append("<td>"+Tool.toHTML(val)+"</td>");
						tsv.append("</tr>");
					}
					tsv.append("</table>");
					if(records.hasNext())
						tsv.append("<p>(...) limited to 100 lines</p>");
					tsv.append("</div>");
					ServletTool.setHTTPHeadersForHTML(request, response);
					// The table page uses the UI tools stylesheet rather than the highlighter, but
					// keeps the same title bar.
					response.getWriter().write(HTMLTool.openSimplePage(doc.getName(), new String[]{HTMLTool.uiToolsCSS()}, null) + previewtitle(doc.getName(), o, f) + tsv.toString() + HTMLTool.closePage());
				}
				else if("text/csv".equals(mime))
				{
					// CSV is shown as raw lines, not as a table, under the same 100-line cap; the
					// limit note is added when the reader still reports data after the loop.
					StringBuilder csv = new StringBuilder("\n");
					BufferedReader in = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(doc.getBytes(true))));
					int nr = 0;
					while(in.ready())
					{
						if(nr++>=100) break;
						String l = in.readLine();
						csv.append(l+"\n");
					}
					if(in.ready())
						csv.append("\n(...) limited to 100 lines\n");
					in.close();
					previewpage(request, response, doc.getName(), "csv", csv.toString(), o, f);
				}
				else if("application/zip".equals(mime))
				{
					StringBuilder list = new StringBuilder();
					// A ZIP shows only the list of entry names, one per line, highlighted as txt.
					List<String> l = ZIPTool.list(doc.getBytes(true));
					for(int i=0; i<l.size(); i++)
						list.append(l.get(i)+"\n");
					previewpage(request, response, doc.getName(), "txt", list.toString(), o, f);
				}
				else if("image/png".equals(mime) || "image/jpeg".equals(mime) || "image/gif".equals(mime) || "image/svg+xml".equals(mime))
				{
					// Images, video and audio are embedded through the document's inline URL, so
					// the browser fetches the bytes in a second request.
					ServletTool.setHTTPHeadersForHTML(request, response);
					response.getWriter().write(HTMLTool.openSimplePage(doc.getName(), null, null) + previewtitle(doc.getName(), o, f) + "<div style=\"margin: 5px;\"><img style=\"display: block; margin: auto;\" src=\""+DocTool.getURL(doc, "inline", false, false)+"\"/></div>" + HTMLTool.closePage());
				}
				else if("video/mp4".equals(mime) || "video/webm".equals(mime))
				{
					ServletTool.setHTTPHeadersForHTML(request, response);
					response.getWriter().write(HTMLTool.openSimplePage(doc.getName(), null, null) + previewtitle(doc.getName(), o, f) + "<div style=\"margin: 5px;\">"+HTMLTool.video(null, null, new String[]{doc.getMIME()}, new String[]{DocTool.getURL(doc, "inline", false, false)}, 0, 0)+"</div>" + HTMLTool.closePage());
				}
				else if("audio/mpeg".equals(mime))
				{
					ServletTool.setHTTPHeadersForHTML(request, response);
					response.getWriter().write(HTMLTool.openSimplePage(doc.getName(), null, null) + previewtitle(doc.getName(), o, f) + "<div style=\"margin: 5px;\">"+HTMLTool.audio(null, null, new String[]{doc.getMIME()}, new String[]{DocTool.getURL(doc, "inline", false, false)}, 0, 0)+"</div>" + HTMLTool.closePage());
				}
				else if("application/msword".equals(mime) || "application/vnd.ms-excel".equals(mime) || "application/vnd.ms-powerpoint".equals(mime) ||
						"application/vnd.openxmlformats-officedocument.wordprocessingml.document".equals(mime) || "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".equals(mime) || "application/vnd.openxmlformats-officedocument.presentationml.presentation".equals(mime))
				{
					// A random 50-character code prefixed with "preview:" is stored in the servlet
					// context under "document:" plus that code, mapped to the object name and
					// document ID. The code is Base64-encoded and URL-encoded into a /raw/document
					// URL, which is handed to the viewer URL builder.
					String auth = "preview:"+Tool.randomString(50);
					request.getServletContext().setAttribute("document:"+auth, obj+":"+doc.getId());
					String url = ServletTool.getContextURL(request)+"/raw/document?code="+HTTPTool.encode(Base64Tool.encodeString(auth));
					redirect(request, response, MicrosoftAPITool.getOfficeViewerURL(url));
				}
				else
					redirect(request, response, DocTool.getURL(doc, "inline", false, false));
			}
		}
		catch(Exception e)
		{
			// Errors are logged with the grant, the response is reset, and the exception message
			// is sent as plain text with status 500.
			AppLog.error(getClass(), "service", e.getMessage(), e, g);
			ServletTool.reset(response, false);
			send(request, response, MIME_TXT, e.getMessage(), HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		finally
		{
			// Runs on every exit, including the early returns; params is null if the failure
			// happened before it was built.
			Application.monitoring(params);
		}
	}
	
	// Escapes a value for use inside a double-quoted JavaScript string literal
	private static String jsEscape(String s)
	{
		// Null passes through unchanged. Angle brackets become \x3c and \x3e, so a value such as
		// </script> cannot end the surrounding script block; for example a"b<c becomes a\"b\x3cc.
		if(s==null) return null;
		StringBuilder sb = new StringBuilder();
		for(char c : s.toCharArray())
		{
			switch(c)
			{
				case '\\': sb.append("\\\\"); break;
				case '"': sb.append("\\\""); break;
				case '\'': sb.append("\\'"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '<': sb.append("\\x3c"); break;
				case '>': sb.append("\\x3e"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Builds the grey title bar used by every preview page, with the title HTML-escaped. The
	 * download icon is added only when both the object and the field are known, and clicking it
	 * replaces the location with the document URL.
	 */
	private String previewtitle(String title, ObjectDB obj, ObjectField f)
	{
		String download = "";
		if(obj!=null && f!=null)
			download = "<span style=\"float:right; cursor:pointer;\">" + HTMLTool.imageJS(null, null, obj.getGrant().T("DOWNLOAD"), HTMLTool.getIconURL(obj.getGrant(), "download"), "document.location.replace('"+ObjectDocument.getDocumentURL(obj, f, true)+"');", 0) + "</span>";
		return "<div style=\"background: #eee; color: #000; margin: 0; padding: 10px; font-family: sans-serif; font-size: 18px; font-weight: bold;\">" + Tool.toHTML(title) + download + "</div>";
	}
	
	/**
	 * Writes a standalone page that loads the highlighter stylesheet, the first ajaxJS(true)
	 * script and the highlighter script. The content is HTML-escaped inside a pre and code block
	 * whose class carries the language, for example language-sql, and highlighting starts on
	 * document ready.
	 */
	private void previewpage(HttpServletRequest request, HttpServletResponse response, String name, String type, String content, ObjectDB obj, ObjectField field) throws IOException
	{
		ServletTool.setHTTPHeadersForHTML(request, response);
		response.getWriter().write(HTMLTool.openSimplePage(name, new String[]{HTMLTool.highlightCSS()}, new String[]{HTMLTool.ajaxJS(true)[0], HTMLTool.highlightJS()}) + previewtitle(name, obj, field) + "<pre style=\"margin: 0;\"><code class=\"language-"+type+"\" style=\"background: inherit; white-space: pre-wrap;\">" + Tool.toHTML(content) + "</code></pre>" + HTMLTool.jsBlock("$(document).ready(function() { hljs.initHighlightingOnLoad(); });") + HTMLTool.closePage());
	}
}
