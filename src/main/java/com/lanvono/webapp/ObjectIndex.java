/*
 * Builds the HTML for a tabbed search page with up to four panels: session history, domain search,
 * document search and full-text index search. display first normalizes the query, then picks the
 * active tab from the mode and runs at most one search through getContent and search. search calls
 * IndexCore, or searchSession for history, and the rendered HTML and totals are kept in transient
 * fields. Panels for other tabs reuse what an earlier call cached there until clearCache resets
 * it. init must set m_html before display, because every method uses it for the grant,
 * translations and error markup.
 */
package com.lanvono.webapp;

import com.lanvono.util.Grant;
import com.lanvono.util.MenuItem;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.DocTool;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.util.tools.IndexCore;
import com.lanvono.util.tools.IndexSQLTool;
import com.lanvono.util.tools.IndexTool;
import com.lanvono.util.tools.SearchItem;
import com.lanvono.webapp.tools.ServletParameters;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Object search index */

public class ObjectIndex implements Serializable
{
	private static final long serialVersionUID = 1L;
	/**
	 * These are the values of the mode argument of display; the generated search URLs send them
	 * back as "mode=".
	 */
	public static final String MODE_SESSION = "session";
	public static final String MODE_INDEX = "index";
	public static final String MODE_DOMAIN = "domain";
	public static final String MODE_MYDOMAIN = "mydomain";
	public static final String MODE_DOC = "doc";
	
	/**
	 * Being transient, these fields come back as null or 0 after deserialization, not as the
	 * initial values shown. That is why display resets currentTab and indexer, and why the panels
	 * check searchIndex and searchDoc for null.
	 */
	private transient String searchIndex = "";
	private transient String searchDomain = "";
	private transient String searchDoc = "";
	private transient String indexContent = "";
	private transient String domainContent = "";
	private transient String sessionContent = "";
	private transient String docContent;
	private transient int indexTotal = 0;
	private transient int domainTotal = 0;
	private transient int sessionTotal = 0;
	private transient int docTotal = 0;
	/**
	 * This is the index of the visible panel: 0 is session and 1 is domain. It is 2 for documents
	 * when that tab exists, otherwise 2 for the index. The index tab becomes 3 when the document
	 * tab exists.
	 */
	private transient Integer currentTab = null;
	private transient IndexTool indexer = null;
	/**
	 * Null hides the document tab, while any non-null list shows it, even an empty one. Only
	 * prepareDocObjects assigns it, and only when the indexer is an IndexSQLTool.
	 */
	private transient List<String> docObjects = null;
	/**
	 * These are the object names checked in the document tab, read from the repeated inp_doc
	 * parameter. Null means displayDocList renders every checkbox as checked.
	 */
	private transient String[] selectedDocObj = null;
	private transient String docError = null;

	protected HTMLPage m_html = null;
	
	public ObjectIndex() { }
	
	public void init(HTMLPage p) { m_html = p; }
	
	/**
	 * s is the search text and mode is one of the MODE_ constants, with null treated as session.
	 * btitle adds a page title that carries the navigator trail. All panels are emitted each time,
	 * with only currentTab visible.
	 */
	public String display(String s, String mode, boolean btitle, ServletParameters params, Navigator nav)
	{
		if (s == null) s = "";
		// For example "a \t  b" becomes "a b" before trimming, so queries that differ only in
		// spacing search the same text.
		s = s.replaceAll("[ \t]+", " "); // remove successive spaces
		s = s.trim(); // trim
		if (currentTab == null) this.currentTab = 0;
		if (this.indexer == null) this.indexer = Tool.getIndexTool();
		if (mode == null) mode = MODE_SESSION;
		
		// This must run before the branches, because both the document branch and the tab number
		// of the index depend on docObjects.
		this.prepareDocObjects();
		
		// Every non-session branch needs non-empty text. With an empty query in index, domain or
		// doc mode no branch runs, and the tab and content from the earlier call stay as they
		// were.
		if (this.indexer != null && MODE_INDEX.equals(mode) && s.length() > 0)
		{
			this.searchIndex = s;
			this.indexContent = getContent(mode, params, nav);
			// The index tab is numbered 3 when the document tab sits before it, otherwise 2. This
			// must match displayIndexList and the button in display.
			this.currentTab = this.docObjects != null ? 3 : 2;
		}
		else if ((MODE_DOMAIN.equals(mode) || MODE_MYDOMAIN.equals(mode)) && s.length() > 0)
		{
			this.searchDomain = s;
			this.domainContent = getContent(mode, params, nav);
			this.currentTab = 1;
		}
		else if (this.docObjects != null && MODE_DOC.equals(mode) && s.length() > 0)
		{
			this.searchDoc = s;
			// Multiple checkbox values arrive as repeated inp_doc parameters, which the script in
			// displayDocList appends to the URL.
			this.selectedDocObj = params.getParameters("inp_doc");
			this.docContent = getContent(mode, params, nav);
			this.currentTab = 2;
		}
		else if (MODE_SESSION.equals(mode))
		{
			this.currentTab = 0;
			String action = params.getParameter("action");
			// Clearing the history first leaves searchSession nothing to list. With a null
			// navigator a reset falls to the plain reload below.
			if ("reset".equals(action) && nav != null)
			{
				nav.clear();
				this.sessionContent = getContent(mode, params, nav); // empty
			}
			else
			{
				this.sessionContent = getContent(mode, params, nav);
			}
		}
		if (nav != null)
		{
			// The breadcrumb trail is rebuilt to hold only the search page entry, so repeated
			// searches do not pile up entries.
			nav.resetRailway();
			nav.add(HTMLTool.getIndexSearchURL(null), this.m_html.T("SEARCH_INDEX")); 
		}
		String sTitle = btitle ? HTMLTool.title(m_html.getGrant(), Tool.toHTML(m_html.T("INDEX_RESULT")), "object", "search", nav==null?null:nav.display(m_html.getGrant()), null) : "";
		// The tab count goes to the client script and must equal the buttons emitted below.
		// Session and domain always count, plus one each for documents and index: with both
		// present n is 4.
		int n = 2 + (this.indexer==null?0:1) + (this.docObjects != null?1:0);
		StringBuilder html = new StringBuilder();
		html.append(sTitle);
		html.append("<table><tr>");
		html.append("<td>").append(displayToggleButton("SEARCH_SESSION",0,n)).append("</td>");
		html.append("<td>").append(displayToggleButton("SEARCH_DOMAIN", 1, n)).append("</td>");
		if (this.docObjects != null) 
			html.append("<td>").append(displayToggleButton("SEARCH_DOC", 2, n)).append("</td>"); 
		if (this.indexer != null) 
		{
			html.append("<td>").append(displayToggleButton("SEARCH_INDEX", this.docObjects != null ? 3 : 2, n)).append("</td>");
		}
		html.append("</tr></table>");
		html.append("<div class=\"searchtab\">");
		html.append(displaySessionList());
		html.append(displayDomainList());
		if (this.docObjects != null) html.append(displayDocList());
		if (this.indexer != null) html.append(displayIndexList());
		html.append("</div>");
		return html.toString();
	}	
	
	/**
	 * Emits two alternative divs for tab i: an "on" div visible when it is the current tab, and a
	 * clickable "off" div visible otherwise. The off div passes the prefix, its index and the tab
	 * count n to toggleAreaTab.
	 */
	private String displayToggleButton(String title, int i, int n)
	{
		title = Tool.toHTML(this.m_html.T(title));
		StringBuilder heads = new StringBuilder();
		heads.append("<div id=\"tab_isearch_"+i+"_on\""+(this.currentTab!=i ? " style=\"display:none;\"" : "")+">");
			heads.append(HTMLTool.tab("_form", null, title));
		heads.append("</div>");
		heads.append("<div id=\"tab_isearch_"+i+"_off\" class=\"ptr\""+(this.currentTab==i ? " style=\"display:none;\"" : "")+"");
			heads.append(" onclick=\"toggleAreaTab('tab_isearch', "+i+", "+n+");\">"); 
			heads.append(HTMLTool.tab("_form_off", null, title));
		heads.append("</div>");
		return heads.toString();
	}
	
	private String displayIndexList()
	{
		StringBuilder t = new StringBuilder();
		// This uses the same numbering rule as display; the panel id must match the index of its
		// toggle button.
		int idx = this.docObjects != null ? 3 : 2;
		t.append("<div id=\"tab_isearch_"+idx+"\""+(this.currentTab!=idx ? " style=\"display:none;\"" : "")+">");
		t.append("<div class=\"search\"><br/>");
			String inputId = HTMLTool.getFormInputId("isearch", "inp_isearch");
			// The script reads the text box and reloads the page with mode=index and the value as
			// search. An empty box does nothing.
			String js = "var v=$('#"+inputId+"').val(); if (v!='') { document.location.replace('"+HTMLTool.getIndexSearchURL("mode="+MODE_INDEX)+"&search='+v); }";
			t.append(HTMLTool.textInput("isearch", "inp_isearch", 50, this.searchIndex==null ? "" : this.searchIndex, 0));
			t.append(HTMLTool.imageButtonJS("isearch", "btn_isearch", this.m_html.T("SEARCH"), null, HTMLTool.getIconURL(this.m_html.getGrant(), "searchby"), js, null, false, null, 0));
		t.append("</div>");
		// The total line appears only after a search has found at least one hit.
		if (this.indexTotal > 0)
		{
			String sTotal = Tool.toHTML(this.m_html.getGrant().T("TOTAL")+": ");
			t.append("<p class=\"search\">").append(sTotal).append(this.indexTotal).append("</p>"); 
		}
		t.append(this.indexContent != null && this.indexContent.length() > 0 ? this.indexContent : "&nbsp;");
		t.append("</div>");
		return t.toString();
	}

	private String displayDomainList()
	{
		StringBuilder t = new StringBuilder();
		t.append("<div id=\"tab_isearch_1\""+(this.currentTab!=1 ? " style=\"display:none;\"" : "")+">");
			t.append("<p class=\"search\"><br>");
			t.append("<select id=\"sel_domain\">");
			t.append("<option value=\"\"></option>");
			// The option equal to the last searchDomain is preselected, so the chosen domain shows
			// again after the reload.
			List<MenuItem> domains = this.m_html.getGrant().getDomains();
			for (int i=0; domains!=null && i<domains.size(); i++)
			{
				MenuItem item = domains.get(i);
				String sel = item.getDomain().equals(this.searchDomain) ? " selected" : "";
				t.append("<option value=\""+item.getDomain()+"\""+sel+">");
				t.append(Tool.toHTML(item.getDomainDisplay()));
				t.append("</option>");
			}
			t.append("</select>");
			t.append("&nbsp;");
			// Both buttons read the same select. The domain mode searches with no login, while the
			// mydomain mode passes the current login to IndexCore.searchDomain.
			String js = "var v=$('#sel_domain').val(); if (v && v!='') { document.location.replace('"+HTMLTool.getIndexSearchURL("mode="+MODE_DOMAIN)+"&search='+v); }";
			t.append(HTMLTool.buttonJS("isearch", "btn_recent", this.m_html.T("SEARCH_DOM_RECENTLY_USED"), js, null, 0));
			js = "var v=$('#sel_domain').val(); if (v && v!='') { document.location.replace('"+HTMLTool.getIndexSearchURL("mode="+MODE_MYDOMAIN)+"&search='+v); }";
			t.append("&nbsp;");
			t.append(HTMLTool.buttonJS("isearch", "btn_myrecent", this.m_html.T("SEARCH_DOM_MY_RECENT"), js, null, 0));
			t.append("</p>");
		if (this.domainTotal > 0)
		{
			String sTotal = Tool.toHTML(this.m_html.getGrant().T("TOTAL")+": ");
			t.append("<p>").append(sTotal).append(this.domainTotal).append("</p>"); 
		}
		t.append(!Tool.isEmpty(this.domainContent) ? this.domainContent : "&nbsp;");
		t.append("</div>");
		return t.toString();
	}
	
	private String displayDocList()
	{
		StringBuilder t = new StringBuilder();
		t.append("<div id=\"tab_isearch_2\""+(this.currentTab!=2 ? " style=\"display:none;\"" : "")+">");
		t.append("<div class=\"search\"><br/>");
			String inputId = HTMLTool.getFormInputId("isearch", "inp_dsearch");
			// The script appends "&inp_doc=name" for each checked box. It navigates only when both
			// the text and at least one checked object are present.
			String js = "var l=''; var d=document.getElementsByName('inp_doc'); var v=$('#"+inputId+
						"').val(); for (var i=0; d && i<d.length; i++) l+=d[i].checked ? '&inp_doc='+d[i].value : ''; "+
						"if (v && v!='' && l!='') { document.location.replace('"+HTMLTool.getIndexSearchURL("mode="+MODE_DOC)+"&search='+v+l); }";
			t.append(HTMLTool.textInput("isearch", "inp_dsearch", 50, this.searchDoc==null ? "" : this.searchDoc, 0));
			t.append(HTMLTool.imageButtonJS("isearch", "btn_dsearch", this.m_html.T("SEARCH"), null, HTMLTool.getIconURL(this.m_html.getGrant(), "searchby"), js, null, false, null, 0));
		t.append("</div>");
		t.append("<div class=\"search\"><br/>");
		// Callers invoke this only when docObjects is non-null, so the list can be walked
		// directly.
		for (int i=0; i<this.docObjects.size(); i++)
		{
			String obj = this.docObjects.get(i);
			ObjectDB o = this.m_html.getGrant().getMainObject(obj);
			// With no selection yet every object starts checked. Otherwise the inner loop stops at
			// the first selected name equal to the object name.
			boolean checked = this.selectedDocObj == null;
			for (int j=0; !checked && j<this.selectedDocObj.length; j++) checked = o.getName().equals(this.selectedDocObj[j]);
			t.append("&nbsp<input name=\"inp_doc\" type=\"checkbox\" value=\""+o.getName()+"\""+(checked?" checked":"")+">&nbsp").
			  append(Tool.toHTML(o.getDisplay()));
		}
		t.append("</div>");
		if (this.docTotal > 0)
		{
			String sTotal = Tool.toHTML(this.m_html.getGrant().T("TOTAL")+": ");
			t.append("<p>").append(sTotal).append(this.docTotal).append("</p>"); 
		}
		// The error set by prepareDocObjects on this call is shown above any results.
		if (!Tool.isEmpty(this.docError)) t.append("<table><tr><td>"+this.m_html.error(this.docError)+"</td></tr></table>");
		t.append(!Tool.isEmpty(this.docContent) ? this.docContent : "&nbsp;");
		t.append("</div>");
		return t.toString();
	}
	
	/**
	 * Rebuilds docObjects only when the indexer is an IndexSQLTool, keeping indexed objects the
	 * grant may access. Any failure is stored in docError, using the message or, when that is
	 * empty, toString. A failure midway leaves a partly filled list.
	 */
	private void prepareDocObjects()
	{
		this.docError = null;
		try
		{
			if (this.indexer!=null && this.indexer instanceof IndexSQLTool)
			{
				this.docObjects = new ArrayList<String>();
				List<String> list = DocTool.getIndexedDocObjects();
				for (int i=0; list!=null && i<list.size(); i++)
				{
					String obj = list.get(i);
					if (this.m_html.getGrant().accessObject(obj)) this.docObjects.add(obj);
				}
			}
		}
		catch (Exception e) { this.docError = Tool.isEmpty(e.getMessage()) ? e.toString() : e.getMessage(); }
	}
	
	private String displaySessionList()
	{
		StringBuilder t = new StringBuilder();
		t.append("<div id=\"tab_isearch_0\""+(this.currentTab!=0 ? " style=\"display:none;\"" : "")+">");
			t.append("<p class=\"search\"><br>");
			// Refresh is any action other than reset, so display simply re-runs the session
			// search.
			String js = "document.location.replace('"+HTMLTool.getIndexSearchURL("mode="+MODE_SESSION)+"&action=refresh');";
			t.append(HTMLTool.buttonJS("isearch", "btn_refresh", this.m_html.T("REFRESH"), js, null, 0));
			t.append("&nbsp;");
			js = "document.location.replace('"+HTMLTool.getIndexSearchURL("mode="+MODE_SESSION)+"&action=reset');";
			t.append(HTMLTool.buttonJS("isearch", "btn_session", this.m_html.T("RESET"), js, null, 0));
			t.append("</p>");
		if (this.sessionTotal > 0)
		{
			String sTotal = Tool.toHTML(this.m_html.getGrant().T("TOTAL")+": ");
			t.append("<p>").append(sTotal).append(this.sessionTotal).append("</p>"); 
		}
		t.append(!Tool.isEmpty(this.sessionContent) ? this.sessionContent : "&nbsp;");
		t.append("</div>");
		return t.toString();
	}
	
	/**
	 * Runs search and turns any exception into an error table. It then renders each hit as a
	 * hoverable result block.
	 */
	private String getContent(String mode, ServletParameters params, Navigator nav)
	{
		StringBuilder t = new StringBuilder();
		List<SearchItem> r = null;
		String err = null;
		try
		{
			r = search(mode, nav);
		}
		catch (Exception e) { err = e.getMessage(); }
		if (!Tool.isEmpty(err)) t.append("<table><tr><td>"+this.m_html.error(err)+"</td></tr></table>");
		for (int i=0; r!=null && i<r.size(); i++)
		{  
			SearchItem item = r.get(i);
			ObjectDB obj = this.m_html.getGrant().getMainObject(item.object);
			// A hit without values is loaded by row id with filters reset, and its values are
			// copied back into the item. A hit with values is applied through preSelect, setValues
			// and postSelect without selecting it. Hits whose select fails keep null values and
			// are skipped below.
			if (item.values == null)
			{
				obj.resetFilters();
				if (obj.select(item.row_id))
					item.setValues(obj.getValues());
			}
			else
			{
				obj.preSelect(item.row_id, false);
				obj.setValues(item.values); // set field values
				obj.postSelect(item.row_id, false);
			}
			if (item.values != null)
			{
				String[] values = obj.getValues();
				// For example "index_Contact_12". This id is unique per mode, object and row, and
				// its "_a" suffix names the action div shown on hover.
				String divId = mode+"_"+obj.getName()+"_"+item.row_id;
				// A null url makes getObjectSummary render the thumbnail and title without a link.
				boolean open = obj.useForm() && obj.isOpenEnable(values); 
				String url = open ? HTMLTool.getFormURL(obj.getName(), null, obj.getRowId(), "nav=new") : null;
				t.append("<div id=\""+divId+"\" class=\"searchresult\" onmouseover=\"this.className='searchresult sron'; "+
						 "showDiv('"+divId+"_a')\" onmouseout=\"this.className='searchresult'; hideDiv('"+divId+"_a')\">");
				// With score "0.8" and data "abc" the text is "(0.8) abc". Anything longer than
				// 200 characters is cut to 200 plus "...".
				String text = Tool.isEmpty(item.score) ? item.data : "("+ item.score +") " + item.data;
				if (text.length() > 200) text = text.substring(0, 200) + "...";
				
				t.append( getObjectSummary(obj, url, true, false, text, divId, this.m_html, params,i) );
				
				t.append("</div>");
			}
		}
		return t.toString();
	}

	/**
	 * Lays out a thumbnail cell next to the title and optional actions. The search text and
	 * extText rows go below, and the thumbnail spans all rows. rowspan is 1 plus one for each
	 * optional row, so both present gives 3.
	 */
	public static String getObjectSummary(ObjectDB obj, String openURL, boolean action, boolean addSearchText, String extText, String divId, HTMLPage page, ServletParameters params, int iLine)
	{
		StringBuilder t = new StringBuilder();
		t.append("<table><tr>");
		int rowspan = 1;
		if (extText != null) rowspan++;
		if (addSearchText) rowspan++;
		if (rowspan > 1)
			t.append("<td class=\"objectimage\" rowspan=\""+rowspan+"\">") ;
		else
			t.append("<td class=\"objectimage\">") ;
		String image = ObjectFormTemplate.getThumbnailImage(obj);
		if (!Tool.isEmpty(openURL))
		{
			// substring(11) strips the 11-character "javascript:" prefix so the rest runs as
			// onclick. Otherwise the link goes through page with target "_work", or becomes a
			// plain anchor when page is null.
			if (openURL.startsWith("javascript:"))
				t.append("<a href=\"javascript\" onclick=\""+openURL.substring(11)+"\">").append(image).append("</a>");
			else if (page != null)
				t.append(page.link(null, null, image, "_work", openURL, false, null, 0));
			else
				t.append("<a href=\""+openURL+"\">"+image+"</a>");
		}
		else
			t.append(image);
		t.append("</td>");
		t.append("<td>");
			t.append("<table><tr><td class=\"objecttitle\">");
			String title = obj.getDisplay()+": "+obj.getUserKeyLabel(null);
			if (!Tool.isEmpty(openURL))
			{
				if (openURL.startsWith("javascript:"))
					t.append("<a href=\"javascript\" onclick=\""+openURL.substring(11)+"\">").append(Tool.toHTML(title)).append("</a>");
				else if (page != null)
					t.append(page.link(null, null, Tool.toHTML(title), "_work", openURL, false, null, 0));
				else
					t.append("<a href=\""+openURL+"\">"+Tool.toHTML(title)+"</a>");
			}
			else
				t.append(Tool.toHTML(title));
			t.append("</td>");
			// Actions need a non-null page, because its session builds the context. The context is
			// flagged for list and update and applied to obj before the action buttons are built
			// for line iLine.
			if (action)
			{
				ObjectContextWeb ctx = new ObjectContextWeb("objectform", "index", params, page.getSession());
				ctx.list = true;
				ctx.update = true;
				ctx.apply(obj);
				t.append("<td class=\"objectaction\"><div id=\""+divId+"_a\" class=\"objectaction\">");
				t.append(ObjectList.buildActions(obj, obj.getValues(), ctx, page, iLine));
				t.append("</div></td>");
			}
				t.append("</tr></table>");
		t.append("</td>");
		t.append("</tr>");
		if (addSearchText)
		{
			t.append("<tr><td><p class=\"objectsummary\">").append(Tool.toHTML(obj.getUserKeySearch(null))).append("</p></td></tr>");
		}
		if (extText != null)
		{
			t.append("<tr><td><p>").append(Tool.toHTML(extText)).append("</p></td></tr>");
		}
		t.append("</table>");
		return t.toString();
	}
	
	/**
	 * Dispatches on mode and updates the total of the matching tab. Any mode not matched falls
	 * back to the session history.
	 */
	private List<SearchItem> search(String mode, Navigator nav) throws Exception
	{
		if (MODE_INDEX.equals(mode))
		{
			List<SearchItem> result = IndexCore.searchIndex(this.m_html.getGrant(), this.searchIndex, null); 
			this.indexTotal = result==null ? 0 : result.size();
			return result;
		}
		else if (MODE_DOMAIN.equals(mode))
		{
			List<SearchItem> result = IndexCore.searchDomain(this.m_html.getGrant(), this.searchDomain, null); 
			this.domainTotal = result==null ? 0 : result.size();
			return result;
		}
		else if (MODE_MYDOMAIN.equals(mode))
		{
			List<SearchItem> result = IndexCore.searchDomain(this.m_html.getGrant(), this.searchDomain, this.m_html.getGrant().getLogin());
			this.domainTotal = result==null ? 0 : result.size();
			return result;
		}
		else if (MODE_DOC.equals(mode))
		{
			// With nothing selected this returns null before docTotal is assigned, so the earlier
			// total stays.
			if (Tool.isEmpty(this.selectedDocObj)) return null;
			List<String> list = new ArrayList<String>();
			for (int i=0; i<this.selectedDocObj.length; i++) list.add(this.selectedDocObj[i]);
			List<SearchItem> result = IndexCore.searchIndex(this.m_html.getGrant(), this.searchDoc, list);
			this.docTotal = result==null ? 0 : result.size();
			return result;
		}
		else
		{
			List<SearchItem> result = searchSession(this.m_html.getGrant(), nav);
			this.sessionTotal = result==null ? 0 : result.size();
			return result;
		}
	}
	
	public void clearCache()
	{
		this.searchDoc = "";
		this.searchDomain = "";
		this.searchIndex = "";
		this.docContent = "";
		this.sessionContent = "";
		this.domainContent = "";
		this.indexContent = "";
		this.docTotal = 0;
		this.sessionTotal = 0;
		this.domainTotal = 0;
		this.indexTotal = 0;
		this.currentTab = 0;
		this.indexer = null;
		this.selectedDocObj = null;
	}
	
	/**
	 * List the records opened in forms during the session, from the navigator history
	 * @param g grant
	 * @param nav navigator
	 * @return Search result
	 */
	public static List<SearchItem> searchSession(Grant g, Navigator nav)
	{
		if (nav == null) return null;
		List<Navigator.HistoryItem> hist = nav.getHistory();
		if (hist == null) return null;
		List<SearchItem> rs = new ArrayList<SearchItem>();
		for (int i=0; i<hist.size(); i++)
		{
			Navigator.HistoryItem item = hist.get(i);
			if (item.getType() == 3) continue;
			if (item.getType() != 2) continue;
			boolean found = false;
			// Duplicates are found by a linear scan on object name and row id.
			for (int j=0; !found && j<rs.size(); j++)
			{
				SearchItem s = rs.get(j);
				found = item.getObject().equals(s.object) && item.getRowId().equals(s.row_id);
			}
			if (!found)
			{
				ObjectDB o = g.getMainObject(item.getObject());
				o.resetFilters(); // get raw data
				if (!o.select(item.getRowId()))
				{
					// The row id is set on the object so nav.remove can identify the stale history
					// entry.
					o.setRowId(item.getRowId());
					nav.remove(o);
				}
				else
				{
					SearchItem si = new SearchItem();
					si.score = o.getLastUpdatedDate();
					si.object = o.getName();
					si.row_id = o.getRowId();
					si.ukey = o.getUserKeyLabel(null);
					si.data = o.getUserKeySearch(null);
					found = false;
					// This is an insertion sort: the new item goes before the first entry with a
					// smaller score string. With scores [B, A], where B > A, a score C between
					// them is inserted at index 1. The order relies on the date strings sorting as
					// text.
					for (int j=0; !found && j<rs.size(); j++)
					{
						String score = rs.get(j).score;
						if (si.score.compareTo(score) > 0) // most recent updates first
						{
							rs.add(j, si);
							found = true;
						}
					}
					if (!found) rs.add(si);
				}
			}
		}
		return rs;
	}
}
