package com.lanvono.webapp;

import com.lanvono.util.Agenda;
import com.lanvono.util.AppLog;
import com.lanvono.util.Crosstab;
import com.lanvono.util.ExternalObject;
import com.lanvono.util.Grant;
import com.lanvono.util.Graphic;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.PlaceMap;
import com.lanvono.util.Timesheet;
import com.lanvono.util.Tool;
import com.lanvono.util.View;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.util.tools.JSONTool;
import com.lanvono.webapp.tools.ServletParameters;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Navigable web history management controller
 */
public class Navigator implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Computed once when the class loads.
	 */
	public static final String HOME = HTMLTool.getHomeURL();
	public static final String NONE = "none";
	public static final String RESET = "reset";
	public static final String ADD = "add";
	public static final String NEW = "new";
	public static final String HIDE = "hide";

	// Lists
	private ArrayList<HistoryItem> m_history = null;
	private Railway m_railway = null;

	/**
	 * Transient: a navigator read back from serialization has no grant, so isLoaded() is false
	 * until init() runs again.
	 */
	private transient Grant m_grant;

	private String m_close = null;
	private int m_railwayLength = 5;

	public List<HistoryItem> getHistory() { return m_history; }

	public Navigator() {
		m_history = new ArrayList<HistoryItem>();
		m_railway = null;
	}

	/**
	 * Is the navigator initialized with a grant?
	 * @return true if a grant has been set
	 */
	public boolean isLoaded() { return m_grant != null; }

	/**
	 * Initialize the navigator from the grant (only once)
	 * @param g Grant
	 */
	public synchronized void init(Grant g) {
		// Runs only once; later calls keep the first grant, its close label and its railway
		// length.
		if(isLoaded()) return;
		m_grant = g;
		m_close = g.T("CLOSE");
		m_railwayLength = g.getRailway();
	}

	/**
	 * Get the railway length
	 * @return railway length
	 */
	public int getRailwayLength() { return m_railwayLength; }

	/**
	 * Set the railway length
	 * @param l railway length
	 */
	public void setRailwayLength(int l) { m_railwayLength = l; }

	/**
	 * Add a history item
	 * @param url URL of the history item
	 * @param display label of the history item
	 * @return The history item
	 */
	public HistoryItem add(String url, String display) {
		return add(url, display, false);
	}

	/**
	 * Add a history item
	 * @param url URL of the history item
	 * @param display label of the history item
	 * @param rowNav row navigation
	 * @return The history item
	 */
	public HistoryItem add(String url, String display, boolean rowNav) {
		HistoryItem back = (m_railway!=null ? m_railway.getBackItem() : null);
		HistoryItem item = (m_railway!=null ? m_railway.getItem() : null);

		// Going back: the URL matches the previous item, so restore that item's railway and reuse
		// the item instead of stacking a new entry.
		if(back!=null && url.equals(back.getURL())) {
			m_railway = back.getRailway();
			item = back;
		}
		else if(item==null || !url.equals(item.getURL())) {
			// The first railway is built on the navigator itself; later ones are built on the
			// previous railway.
			if(m_railway==null)
			m_railway = new Railway(this, this);
			else {
				m_railway = new Railway(this, m_railway);
				// Row navigation steps back once on the new railway.
				if(rowNav) m_railway.back();
			}

			item = new HistoryItem(this, url, m_railway);

			m_railway.addItem(item);
		}

		// History keeps one entry per URL; a URL already present is not added again, even if its
		// railway changed.
		if(searchInHistory(url)==null) {
			m_history.add(item);
			// Oldest entries are dropped first until the size fits HIST_SIZE (default 20). Without
			// a grant the history is never trimmed.
			int max = m_grant!=null ? m_grant.getIntParameter("HIST_SIZE", 20) : 20;
			while(m_grant!=null && m_history.size()>max)
			m_history.remove(0);
		}

		// Always runs, so a revisited page takes the latest label.
		item.setDisplay(display);

		return item;
	}

	/**
	 * Get form URL for an object
	 * @param object Object
	 * @return URL of the form
	 */
	public String getURLForm(ObjectDB object) {
		return HTMLTool.getFormURL(object, "nav=add");
	}

	/**
	 * Get list URL for an object
	 * @param object Object
	 * @return URL of the list
	 */
	public String getURLList(ObjectDB object) {
		// A home instance has no list URL of its own, so the current location is used instead.
		if(!object.isHomeInstance()) return HTMLTool.getListURL(object, "nav=add");
		else return getURL();
	}

	/**
	 * Add an object context in the history
	 * @param type add type (1: list, 2: form)
	 * @param object Object to add in history
	 * @param rowNav row navigation
	 * @return The history item
	 */
	public HistoryItem add(int type, ObjectDB object, boolean rowNav) {
		HistoryItem item;

		// Type 2 is a form context with a row ID; any other value is treated as a list context
		// (type 1) without a row ID.
		if(type==2) {
			String label = getDisplayForm(object);
			String url = getURLForm(object);
			item = add(url, label, rowNav);
			item.setContext(2, object.getName(), object.getRowId());
		}
		else {
			String label = getDisplayList(object);
			String url = getURLList(object);
			item = add(url, label, rowNav);
			item.setContext(1, object.getName(), null);
		}

		return item;
	}

	/**
	 * Search in history
	 * @param url URL to check
	 * @return Matching history item
	 */
	public HistoryItem searchInHistory(String url) {
		// Scans from the newest entry, so the most recent match is returned.
		for(int i = m_history.size()-1; i>=0; i--) {
			HistoryItem item = m_history.get(i);
			if(item.getURL().equals(url)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Remove history items from history on a form object referring to a removed record
	 * @param object Object of the removed record
	 */
	public void remove(ObjectDB object) {
		String url = getURLForm(object);
		if(m_railway!=null) m_railway.remove(url);
		for(int i=0; i<m_history.size(); i++) {
			HistoryItem item = m_history.get(i);
			if(item.getURL().equals(url)) {
				m_history.remove(i);
				// Step back after removing so the element shifted into slot i is also checked.
				i--;
			}
		}
	}

	/**
	 * Update an history item corresponding to a modified ObjectDB
	 * @param obj Modified object
	 */
	public void update(ObjectDB obj) {
		ObjectField rowId = obj.getRowIdField();
		// Only an existing record whose row ID changed needs its entries rewritten; new records
		// and unchanged IDs are left alone.
		if(obj.isNew() || !rowId.hasChanged()) return;
		if(m_railway!=null) m_railway.update(obj);
		for(int i=0; i<m_history.size(); i++) {
			HistoryItem item = m_history.get(i);
			// Entries are matched on the old row ID, since that is what they were recorded with.
			if(obj.getName().equals(item.getObject()) && rowId.getOldValue().equals(item.getRowId())) {
				item.setRowId(rowId.getValue());
				if(item.getHistoryType()==2) {
					item.setDisplay(getDisplayForm(obj));
					item.setURL(getURLForm(obj));
				}
				else if(item.getHistoryType()==1) {
					item.setDisplay(getDisplayList(obj));
					item.setURL(getURLList(obj));
				}
			}
		}
	}

	/**
	 * Clear history
	 */
	public void clear() {
		m_history.clear();
		m_railway = null;
		// Persists an empty list ("[]") so the stored history is cleared too.
		serialize();
	}

	/**
	 * Get history name
	 * @param g Grant
	 * @return history name
	 */
	public static String getHistoryName(Grant g) {
		// One stored history per home view, e.g. a home view named "Main" gives "HISTORY Main".
		String param = "HISTORY";
		View home = g.getHome();
		if(home!=null) param += " " + home.getName();
		return param;
	}

	/**
	 * Serialize all object form history items
	 */
	public void serialize() {
		// Nothing is stored without a grant or for the responsive UI.
		if(m_grant==null || m_grant.isResponsive()) return;
		
		try {
			StringBuilder json = new StringBuilder();

			for(int i=0; i<m_history.size(); i++) {
				HistoryItem item = m_history.get(i);

				// Only form entries (type 2) are stored; list and other entries are lost between
				// sessions.
				if(item.getHistoryType()==2) {
					if(json.length()>0) json.append(",\n");
					json.append("{").append(JSONTool.jsonStringDeclaration("object", item.getObject()));
					json.append(",").append(JSONTool.jsonStringDeclaration("rowId", item.getRowId()));
					json.append(",").append(JSONTool.jsonStringDeclaration("label", item.getLabel()));
					json.append("}");
				}
			}

			String param = getHistoryName(m_grant);
			m_grant.setUserSystemParam(m_grant.getLogin(), param, "[" + json.toString() + "]", false);
		}
		catch(Exception e) {
			// A failed save is only logged; the in-memory history is kept as is.
			AppLog.warning(getClass(), "serialize", "Error in history serialization", null, null);
		}
	}

	/**
	 * Unserialize object form history items
	 */
	public void unserialize() {
		if(m_grant==null || m_grant.isResponsive()) return;

		String param = getHistoryName(m_grant);
		try {
			// History and railway are reset before reading, so a missing or "empty" parameter
			// leaves an empty history.
			m_history.clear();
			m_railway = null;

			String s = m_grant.getParameter(param);

			if(s!=null && !"empty".equals(s)) {
				// JSON serialization
				JSONArray list = new JSONArray(s);
				for(int i=0; i<list.length(); i++) {
					JSONObject item = list.getJSONObject(i);
					String object = item.getString("object");
					String rowId = item.getString("rowId");
					// URLs are rebuilt from object and row ID instead of being stored, using the
					// "the_" instance prefix.
					String url = HTMLTool.getFormURL(object, "the_"+object, rowId, "nav=add");
					String label = item.getString("label");
					// Each restored entry gets its own new railway; the current railway stays null
					// until the next add.
					HistoryItem h = new HistoryItem(this, url, new Railway(this, this));
					h.setContext(2, object, rowId);
					h.setDisplay(label);
					m_history.add(h);
				}
			}
		}
		catch(Exception e) {
			AppLog.warning(getClass(), "unserialize", "Error in history deserialization of "+param, null, null);
			// The unreadable stored value is removed so the next load does not fail again. Entries
			// parsed before the error stay in the history.
			m_grant.removeUserSystemParam(m_grant.getLogin(), param, false);
		}
	}

	/**
	 * Reset railway
	 */
	public void resetRailway() { m_railway = null; }

	/**
	 * Back action
	 */
	public boolean back() {
		// Returns false when there is no railway to step back in.
		if(m_railway==null) return false;
		m_railway.back();
		return true;
	}

	/**
	 * Get backward URL
	 * @param refreshMenu refresh the menu
	 * @return back URL
	 * @deprecated
	 */
	@Deprecated
	public String getBackURL(boolean refreshMenu) {
		AppLog.deprecation(Navigator.class, "getBackURL(refresh)", "getBackURL()", false);
		return getBackURL();
	}

	/**
	 * Get backward URL
	 * @return back URL
	 */
	public String getBackURL() {
		// Falls back to the home URL when there is no railway or no previous item.
		String url = HOME;

		if(m_railway!=null) {
			HistoryItem back = m_railway.getBackItem();
			if(back!=null) url = back.getURL();
		}

		return url;
	}

	/**
	 * Get the current URL
	 * @param refreshMenu refresh the menu
	 * @return the URL of the current location
	 * @deprecated
	 */
	@Deprecated
	public String getURL(boolean refreshMenu) {
		AppLog.deprecation(Navigator.class, "getURL(refresh)", "getURL()", false);
		return getURL();
	}

	/**
	 * Get the current URL
	 * @return URL of the current location
	 */
	public String getURL() {
		// Falls back to the home URL when there is no railway or no current item.
		String url = HOME;

		if(m_railway!=null) {
			HistoryItem item = m_railway.getItem();
			if(item!=null) url = item.getURL();
		}

		return url;
	}

	/**
	 * Navigation bar display
	 * @return navigation bar HTML display
	 */
	public String getRailway() {
		if(m_railway==null) {
			return "";
		}

		return m_railway.getLinks();
	}


	/**
	 * Get the history menu
	 * @return history menu HTML source code
	 */
	public String getHistoryMenu() {
		if(!m_history.isEmpty()) {
			String itemId = "history";
			String icon = HTMLTool.getIconURL(m_grant, "next");
			List<String> items = new ArrayList<String>();

			// Lists indexes from min(30, size-1) down to 0, so at most 31 entries, the later-added
			// first; with 5 entries, indexes 4 to 0.
			for(int i=Math.min(30, m_history.size()-1); i>=0; i--) {
				HistoryItem item = m_history.get(i);
				items.add(HTMLTool.dropdownItem(itemId, null, "hist"+i, icon, Tool.toHTML(item.getDisplay()), "openInFrame(getTop().frame_work,'"+item.getURL()+"','QUIT_SAVE');", null, 0, false));
			}

			String onclick = "var m=$('#"+itemId+"'); m.css('right','5px').css('width','200px'); toggleElement('"+itemId+"');";

			icon = HTMLTool.getIconURL(m_grant, "hist");

			return HTMLTool.dropdownButton(m_grant, null, "histb", null, m_grant.T("HISTORY"), icon, onclick, null, null, 1, false, itemId, items, null, false, false);
		}
		return "";
	}

	/**
	 * Navigation bar display
	 * @param g Grant
	 * @return navigation bar HTML display
	 */
	public String display(Grant g) {
		StringBuilder t = new StringBuilder();
		t.append("<div style=\"position:relative\">").append(getRailway());
		if(g.showNavigator()) t.append("<div style=\"position:absolute; right:15px; top:0;\">"+getHistoryMenu()+"</div>");
		t.append("</div>");
		return t.toString();
	}

	/**
	 * Method used to get the object's display name for a form
	 * @param obj object
	 * @return display
	 */
	private static String getDisplayForm(ObjectDB obj) {
		if(obj==null) return "";
		String label = obj.getDisplay()+" "+obj.getUserKeyLabel(obj.getValues());
		// Labels are capped at 50 characters plus "...", so at most 53.
		if(label.length()>50) label = label.substring(0,50)+"...";
		return label;
	}

	/**
	 * Method used to get the object's display name for list
	 * @param obj object
	 * @return display
	 */
	private static String getDisplayList(ObjectDB obj) {
		if(obj==null) return "";
		String label = obj.getDisplay()+" "+HTMLTool.filterString(obj, null);
		// Same 50-character cap as form labels.
		if(label.length()>50) label = label.substring(0,50)+"...";
		return label;
	}

	/**
	 * Navigation in objects (record navigation)
	 * @param action navigation action (back, first, next or last)
	 * @param obj the object
	 * @param rowId row ID field to update
	 * @return true if navigation might have been performed
	 */
	public boolean rowNavigation(String action, ObjectDB obj, ObjectField rowId) {
		// Each branch sets the row ID only when a target row exists, but still returns true.
		if("back".equals(action)) {
			String row_id = obj.getPreviousRowId();
			if(row_id!=null) rowId.setValue(row_id);
			ObjectDB child = getDefaultLinkObject(obj);
			// The default linked panel restarts on its first page for the newly shown record.
			if(child!=null) child.setCurrentPage(0);
			return true;
		}
		else if("first".equals(action)) {
			String row_id = obj.getFirstRowId();
			if(row_id!=null) rowId.setValue(row_id);
			ObjectDB child = getDefaultLinkObject(obj);
			if(child!=null) child.setCurrentPage(0);
			return true;
		}
		else if("next".equals(action)) {
			String row_id = obj.getNextRowId();
			if(row_id!=null) rowId.setValue(row_id);
			ObjectDB child = getDefaultLinkObject(obj);
			if(child!=null) child.setCurrentPage(0);
			return true;
		}
		else if("last".equals(action)) {
			String row_id = obj.getLastRowId();
			if(row_id!=null) rowId.setValue(row_id);
			ObjectDB child = getDefaultLinkObject(obj);
			if(child!=null) child.setCurrentPage(0);
			return true;
		}
		return false;
	}

	/**
	 * Add an object to the navigator
	 * @param obj the object
	 * @param nav navigation mode
	 * @param ctx context
	 * @param rowNav performed row navigation
	 */
	public void navigation(ObjectDB obj, String nav, ObjectContextWeb ctx, boolean rowNav) {
		// Form navigation only happens when the context is in update mode; any other nav value is
		// ignored.
		if(obj==null) return;
		// A missing mode counts as ADD.
		if(nav==null) nav = ADD;
		if(ctx.update && ADD.equals(nav)) add(2, obj, rowNav);
		else if(ctx.update && NEW.equals(nav)) { resetRailway(); add(2, obj, false); }
		else if(ctx.update && RESET.equals(nav)) resetRailway();		
	}

	/**
	 * Handle navigation after a list generation
	 * @param obj the object
	 * @param nav navigation mode
	 */
	public void navigation(ObjectDB obj, String nav) {
		// Unlike the form variant, a missing mode means no navigation at all.
		if(obj==null || nav==null) return;
		if(ADD.equals(nav)) add(1, obj, false);
		else if(NEW.equals(nav)) { resetRailway(); add(1, obj, false); }
		else if(RESET.equals(nav)) resetRailway();
	}

	/**
	 * Handle navigation after an external object access
	 * @param ext the external object access
	 * @param params the servlet parameters
	 * @return true if a navigation has been performed
	 */
	public boolean navigation(ExternalObject ext, ServletParameters params) {
		if(ext==null || params==null) return false;

		String nav = params.getParameter("nav");
		// External objects start a new railway when no mode is given.
		if(Tool.isEmpty(nav)) nav = NEW;

		// HIDE leaves the railway and the locations unchanged and reports no navigation.
		if(HIDE.equals(nav)) return false;

		String title = ext.getDisplay();
		String url = params.getLocationURL();
		params.setLocation(url);
		// Cleared first so only NONE and ADD end up with a back location.
		params.setBackLocation(null);
		// ADD must add before reading the back URL so it points at the page before this one; NEW
		// starts a one-item railway.
		if(NONE.equals(nav)) params.setBackLocation(getBackURL());
		else if(ADD.equals(nav)) { add(url, title, false); params.setBackLocation(getBackURL()); }
		else if(NEW.equals(nav)) { resetRailway(); add(url, title, false); }
		else if(RESET.equals(nav)) { resetRailway(); }
		return true;
	}

	/**
	 * Handle navigation after an agenda generation
	 * @param agenda agenda
	 * @param obj context object
	 * @param params the servlet parameters
	 * @return true if a navigation has been performed
	 */
	public boolean navigation(Agenda agenda, ObjectDB obj, ServletParameters params) {
		if(agenda==null || obj==null || params==null) return false;

		String nav = params.getParameter("nav");
		// Agendas default to ADD, unlike external objects and timesheets.
		if(Tool.isEmpty(nav)) nav = ADD;

		if(HIDE.equals(nav)) return false;

		Grant g = obj.getGrant();

		// Missing group or user becomes an empty string so neither the title nor the URL holds
		// "null".
		String group = (agenda.getCurrentGroup()!=null ? agenda.getCurrentGroup() : "");
		String user = (agenda.getCurrentUser()!=null ? agenda.getCurrentUser() : "");

		String title = g.T("AGENDA") + " " + obj.getDisplay() + " " + group + " " + user;
		// The current date and "nav=add" are carried in the URL so the entry reopens the same
		// agenda state.
		String url = HTMLTool.getAgendaURL(obj.getName(), obj.getInstanceName(), agenda.getName(), agenda.getDisposition(), "u="+user+"&g="+group+(agenda.isNavigable() ? "&nav=add" : "")+(agenda.getCurrentDate()!=null ? "&ymd="+agenda.getCurrentDate() : ""));
		params.setLocation(url);
		params.setBackLocation(null);
		if(NONE.equals(nav)) params.setBackLocation(getBackURL());
		else if(ADD.equals(nav)) { add(url, title, false); params.setBackLocation(getBackURL()); agenda.setNavigable(true); }
		else if(NEW.equals(nav)) { resetRailway(); add(url, title, false); agenda.setNavigable(true); }
		else if(RESET.equals(nav)) { resetRailway(); }
		return true;
	}

	/**
	 * Handle navigation after a place opening
	 * @param placemap usual place map object identifier
	 * @param obj place object
	 * @param params the servlet parameters
	 * @return true if a navigation has been performed
	 */
	public boolean navigation(PlaceMap placemap, ObjectDB obj, ServletParameters params) {
		if(placemap==null || obj==null || params==null) return false;

		String nav = params.getParameter("nav");
		// Place maps default to ADD.
		if(Tool.isEmpty(nav)) nav = ADD;

		if(HIDE.equals(nav)) return false;

		Grant g = obj.getGrant();

		String title = g.T("MAP") + " " + obj.getDisplay();
		String url = HTMLTool.getPlaceMapURL(obj.getName(), obj.getInstanceName(), placemap.getName(), null);
		params.setLocation(url);
		params.setBackLocation(null);
		if(NONE.equals(nav)) params.setBackLocation(getBackURL());
		else if(ADD.equals(nav)) { add(url, title, false); params.setBackLocation(getBackURL()); }
		else if(NEW.equals(nav)) { resetRailway(); add(url, title, false); }
		else if(RESET.equals(nav)) { resetRailway(); }
		return true;
	}

	/**
	 * Handle navigation after a timesheet or gantt open
	 * @param ts timesheet object
	 * @param obj context object
	 * @param params the servlet parameters
	 * @param isGantt is gantt?
	 * @return true if a navigation has been performed
	 */
	public boolean navigation(Timesheet ts, ObjectDB obj, ServletParameters params, boolean isGantt) {
		// Unlike the other variants, params is not checked for null here.
		if(ts==null || obj==null) return false;

		String nav = params.getParameter("nav");
		// Timesheets and Gantt charts start a new railway when no mode is given.
		if(Tool.isEmpty(nav)) nav = NEW;

		if(HIDE.equals(nav)) return false;

		Grant g = obj.getGrant();

		String title = (isGantt ? g.T("GANTT") : g.T("TIMESHEET")) + " " + obj.getDisplay();
		String url = HTMLTool.getTimesheetURL(obj.getName(), obj.getInstanceName(), ts.getName(), "nav=add");
		// The current resources and Gantt mode are kept in the URL so the entry reopens the same
		// display.
		if(ts.getCurrentResource1()!=null) url += "&resid1="+ts.getCurrentResource1();
		if(ts.getCurrentResource2()!=null) url += "&resid2="+ts.getCurrentResource2();
		if(isGantt) url+="&mode=gantt";
		params.setLocation(url);
		params.setBackLocation(null);
		if(NONE.equals(nav)) params.setBackLocation(getBackURL());
		else if(ADD.equals(nav)) { add(url, title, false); params.setBackLocation(getBackURL()); }
		else if(NEW.equals(nav)) { resetRailway(); add(url, title, false); }
		else if(RESET.equals(nav)) { resetRailway(); }
		return true;
	}

	/**
	 * Handle navigation after a view generation
	 * @param view the view
	 * @param g Grant
	 * @param params the servlet parameters
	 * @return true if a navigation has been performed
	 */
	public boolean navigation(View view, Grant g, ServletParameters params) {
		if(view==null || g==null) return false;

		String nav = params.getParameter("nav");
		// A view is only added to the navigator when a mode is given explicitly.
		if(Tool.isEmpty(nav)) return false;

		if(HIDE.equals(nav)) return false;

		String title = Tool.toHTML(g.T("HOME")) + " " + view.getDisplay(g.getLang());
		String url = HTMLTool.getViewURL(view.getName(), null);
		params.setLocation(url);
		params.setBackLocation(null);
		if(NONE.equals(nav)) params.setBackLocation(getBackURL());
		else if(ADD.equals(nav)) { add(url, title, false); params.setBackLocation(getBackURL()); }
		else if(NEW.equals(nav)) { resetRailway(); add(url, title, false); }
		else if(RESET.equals(nav)) { resetRailway(); }
		return true;
	}

	/**
	 * Handle navigation after an crosstab generation
	 * @param obj object
	 * @param crosstab crosstab
	 * @param params the servlet parameters
	 * @return true if a navigation has been performed
	 */
	public boolean navigation(ObjectDB obj, Crosstab crosstab, ServletParameters params) {
		return navigation(HTMLTool.getCrosstabURL(obj.getName(), obj.getInstanceName(), crosstab.getName()), crosstab.getDisplay(), params);
	}

	/**
	 * Handle navigation after a graphic object generation
	 * @param obj object
	 * @param graph graph
	 * @param params the servlet parameters
	 * @return true if a navigation has been performed
	 */
	public boolean navigation(ObjectDB obj, Graphic graph, ServletParameters params) {
		return navigation(HTMLTool.getGraphURL(obj.getName(), obj.getInstanceName(), graph.getName()), graph.getDisplay(), params);
	}

	/**
	 * Handle navigation after an template and/or an export opening.
	 * @param url URL to expect to add to navigator
	 * @param title label
	 * @param params the servlet parameters
	 * @return true if a navigation has been performed
	 */
	public boolean navigation(String url, String title, ServletParameters params) {
		if(Tool.isEmpty(url)) return false;

		String nav = params.getParameter("nav");
		// Without an explicit mode nothing is recorded and the locations are left untouched.
		if(Tool.isEmpty(nav)) return false;

		if(HIDE.equals(nav)) return false;

		params.setLocation(url);
		params.setBackLocation(null);
		if(NONE.equals(nav)) params.setBackLocation(getBackURL());
		else if(ADD.equals(nav)) { add(url, title, false); params.setBackLocation(getBackURL()); }
		else if(NEW.equals(nav)) { resetRailway(); add(url, title, false); }
		else if(RESET.equals(nav)) { resetRailway(); }
		return true;
	}

	/**
	 * Get default link object
	 * @param parent parent object
	 * @return default link object (null if no default link object)
	 */
	private ObjectDB getDefaultLinkObject(ObjectDB parent) {
		ObjectDB child = null;

		String view;
		try {
			view = parent.getCurrentView();
			// The current view is only used when it holds exactly two ";"-separated parts: the
			// link object name and a second value passed on.
			String[] spl = view.split(";");
			if(spl.length==2) {
				child = ObjectDB.storeParentContext("panel_", parent, spl[0], spl[1], null);
			}
		} catch(Exception e) {
			// Any failure, including no current view, means there is no default link object.
			child = null;
		}

		return child;
	}

	/**
	 * Navigation actions for form
	 * @param page HTML page
	 * @param obj the object
	 * @param ctx context
	 * @return HTML source for navigation actions
	 */
	public String getFormNavbar(HTMLPage page, ObjectDB obj, ObjectContextWeb ctx) {
		StringBuilder t = new StringBuilder();

		t.append("<table><tr>");

		// First means the first row of the first page; only then are "first" and "back" shown
		// disabled.
		boolean isFirst = obj.getData().dyn.m_currentListPos==0 && obj.getCurrentPage()==0;
		// Last means the last row of the last page; only then are "next" and "last" shown
		// disabled.
		boolean isLast = obj.getData().dyn.m_currentListPos==obj.getCurrentList().size()-1 && obj.getCurrentPage()==obj.getMaxPage();

		String first = isFirst ? "<img class=\"icon\" src=\""+HTMLTool.getIconURL(obj.getGrant(),"first_off")+"\" title=\"\">" : page.link(ctx.formName,"first","<img class=\"icon\" src=\""+HTMLTool.getIconURL(obj.getGrant(),"first")+"\" title=\""+page.T("FIRST")+"\">","_work",HTMLTool.getFormURL(obj.getName(),obj.getInstanceName(),null,"action=first&nav=add"),true,null,900);
		String back = isFirst ?  "<img class=\"icon\" src=\""+HTMLTool.getIconURL(obj.getGrant(),"back_off")+"\" title=\"\">" : page.link(ctx.formName,"back","<img class=\"icon\" src=\""+HTMLTool.getIconURL(obj.getGrant(),"back")+"\" title=\""+page.T("BACK")+"\">","_work",HTMLTool.getFormURL(obj.getName(),obj.getInstanceName(),null,"action=back&nav=add"),true,null,910);
		String next = isLast ?  "<img class=\"icon\" src=\""+HTMLTool.getIconURL(obj.getGrant(),"next_off")+"\" title=\"\">" : page.link(ctx.formName,"next","<img class=\"icon\" src=\""+HTMLTool.getIconURL(obj.getGrant(),"next")+"\" title=\""+page.T("NEXT")+"\">","_work",HTMLTool.getFormURL(obj.getName(),obj.getInstanceName(),null,"action=next&nav=add"),true,null,920);
		String last = isLast ?  "<img class=\"icon\" src=\""+HTMLTool.getIconURL(obj.getGrant(),"last_off")+"\" title=\"\">" : page.link(ctx.formName,"last","<img class=\"icon\" src=\""+HTMLTool.getIconURL(obj.getGrant(),"last")+"\" title=\""+page.T("LAST")+"\">","_work",HTMLTool.getFormURL(obj.getName(),obj.getInstanceName(),null,"action=last&nav=add"),true,null,930);

		t.append("<td class=\"worktool\">"+first+"</td>");
		t.append("<td class=\"worktool\">"+back+"</td>");
		t.append("<td class=\"worktool\">"+next+"</td>");
		t.append("<td class=\"worktool\">"+last+"</td>");

		t.append("</tr></table>");

		return t.toString();
	}

	/**
	 * History item: a visited URL with its label, the railway it was reached with and, for object
	 * contexts, its type (1: list, 2: form), object and row ID
	 */
	public static class HistoryItem implements Serializable {
		private static final long serialVersionUID = 1L;

		private String m_url;
		private String m_display = null;
		private Railway m_railway;
		private int m_type = 0;
		private String m_object = null;
		private String m_rowId = null;

		public HistoryItem(Navigator nav, String url, Railway railway) {
			m_url = url;
			m_railway = railway;
		}

		public String getURL() { return m_url; }
		public void setURL(String url) { m_url = url; }
		public String getDisplay() { return m_display; }
		public void setDisplay(String display) { m_display = display; }
		/** Label (the display) */
		public String getLabel() { return m_display; }
		/** Railway the item was reached with */
		public Railway getRailway() { return m_railway; }
		public int getHistoryType() { return m_type; }
		/** Same as getHistoryType */
		public int getType() { return m_type; }
		public String getObject() { return m_object; }
		public String getRowId() { return m_rowId; }
		public void setRowId(String rowId) { m_rowId = rowId; }

		/**
		 * Set the object context
		 * @param type history type (1: list, 2: form)
		 * @param object object name
		 * @param rowId row ID (null for a list)
		 */
		public void setContext(int type, String object, String rowId) {
			m_type = type;
			m_object = object;
			m_rowId = rowId;
		}
	}

	/**
	 * Railway: the path of items leading to the current one (at most the navigator railway length)
	 */
	public static class Railway implements Serializable {
		private static final long serialVersionUID = 1L;

		private Navigator m_nav;
		private ArrayList<HistoryItem> m_items = new ArrayList<HistoryItem>();

		/**
		 * New empty railway
		 * @param nav navigator
		 * @param owner navigator owning the railway
		 */
		public Railway(Navigator nav, Navigator owner) {
			m_nav = nav;
		}

		/**
		 * New railway continuing a previous one (the previous one is unchanged)
		 * @param nav navigator
		 * @param previous previous railway
		 */
		public Railway(Navigator nav, Railway previous) {
			m_nav = nav;
			if (previous!=null) m_items.addAll(previous.m_items);
		}

		/** Current item (last one), null if empty */
		public HistoryItem getItem() { return m_items.isEmpty() ? null : m_items.get(m_items.size()-1); }

		/** Item before the current one, null if none */
		public HistoryItem getBackItem() { return m_items.size()<2 ? null : m_items.get(m_items.size()-2); }

		/** Add an item as current one, the oldest are dropped beyond the railway length */
		public void addItem(HistoryItem item) {
			m_items.add(item);
			while (m_items.size()>Math.max(1, m_nav.getRailwayLength())) m_items.remove(0);
		}

		/** Step back: the current item is dropped */
		public void back() {
			if (!m_items.isEmpty()) m_items.remove(m_items.size()-1);
		}

		/** Remove the items of an URL */
		public void remove(String url) {
			m_items.removeIf(item -> item.getURL().equals(url));
		}

		/** Update the items of a record whose row ID changed */
		public void update(ObjectDB obj) {
			ObjectField rowId = obj.getRowIdField();
			for (HistoryItem item : m_items) {
				if (obj.getName().equals(item.getObject()) && rowId.getOldValue().equals(item.getRowId())) {
					item.setRowId(rowId.getValue());
					if (item.getHistoryType()==2) {
						item.setDisplay(getDisplayForm(obj));
						item.setURL(m_nav.getURLForm(obj));
					} else if (item.getHistoryType()==1) {
						item.setDisplay(getDisplayList(obj));
						item.setURL(m_nav.getURLList(obj));
					}
				}
			}
		}

		/** Links of the railway items, the current one as text with a close link back */
		public String getLinks() {
			StringBuilder t = new StringBuilder("<div class=\"railway\">");
			for (int i=0; i<m_items.size(); i++) {
				HistoryItem item = m_items.get(i);
				String label = Tool.toHTML(item.getDisplay()==null ? "" : item.getDisplay());
				if (i>0) t.append(" &gt; ");
				if (i<m_items.size()-1)
					t.append("<a href=\"javascript:openInFrame(getTop().frame_work,'").append(Tool.toJS(item.getURL())).append("','QUIT_SAVE');\">").append(label).append("</a>");
				else
					t.append("<span class=\"railway_current\">").append(label).append("</span>");
			}
			HistoryItem back = getBackItem();
			if (back!=null)
				t.append(" <a class=\"railway_close\" title=\"").append(Tool.toHTML(m_nav.m_close==null ? "" : m_nav.m_close)).append("\" href=\"javascript:openInFrame(getTop().frame_work,'").append(Tool.toJS(back.getURL())).append("','QUIT_SAVE');\">&times;</a>");
			t.append("</div>");
			return t.toString();
		}
	}
}
