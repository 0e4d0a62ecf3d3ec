package com.lanvono.webapp;

import com.lanvono.bpm.Activity;
import com.lanvono.bpm.ActivityFile;
import com.lanvono.bpm.Data;
import com.lanvono.bpm.DataFile;
import com.lanvono.bpm.Processus;
import com.lanvono.util.Action;
import com.lanvono.util.FieldArea;
import com.lanvono.util.FieldAreas;
import com.lanvono.util.Grant;
import com.lanvono.util.ObjectContext;
import com.lanvono.util.ObjectCore;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.PredefinedSearch;
import com.lanvono.util.Preference;
import com.lanvono.util.Tool;
import com.lanvono.util.View;
import com.lanvono.util.engine.CronManager;
import com.lanvono.util.exceptions.GetException;
import com.lanvono.util.tools.Parameters;
import com.lanvono.webapp.tools.ServletParameters;
import com.lanvono.webapp.tools.ServletTool;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.quartz.CronTrigger;

/**
 * The object context web is the context of the current web request on an object </br>
 * <b>It is generated automatically at request start parsing request parameters </b>
 */
public class ObjectContextWeb extends ObjectContext {
	private static final long serialVersionUID = 1L;
	/** Name for the HTML Form (get automatically by the front when generating a new ObjectContextWeb) */
	public String formName                = "objectform";
	/** Tabindex for the HTML Form (get automatically by the front when generating a new ObjectContextWeb) */
	public int tab						  = 1000;
	/** Http parameters */
	public ServletParameters params;
	/** Focus Field */
	public String focusField              = null; // Focus
	/** Object parent (for multi-panel) */
	public ObjectDB parent                = null;
	/** Row identifier of the parent object ("reference object") */
	public String parentId                = null;
	/** List of additional columns to export */
	public List<ObjectField> cols;
	/** Bulk (Grid mode or Spreadsheet mode)*/
	public boolean bulk                    = false;
	/** Home-panel mode */
	public boolean home					   = false;
	/** Div id */
	public String divId					  = null;
	/** HTTP session (transient) */
	public transient HttpSession session  = null;
	/** Tabbed UI tab parameter */
	public static final String UI_TAB     = "_UITAB_";
	/** Resizable/collapsable areas toggle parameter */
	public static final String UI_TOG     = "_UITOG_";

	/**
	 * Constructor
	 */
	public ObjectContextWeb()
	{
		super();
	}
	/**
	 * Constructor linked with a session
	 * @param s HTTP Session
	 */
	public ObjectContextWeb(HttpSession s)
	{
		this();
		session=s;
	}
	/**
	 * Constructor parsing HTTP parameters
	 * @param formName Form name
	 * @param action Action
	 * @param params HTTP parameters
	 * @param s HTTP session
	 */
	public ObjectContextWeb(String formName, String action, ServletParameters params, HttpSession s)
	{
		this();
		this.params     	= params;
		this.formName   	= formName;
		this.session    	= s;

		// Without an action every mode flag keeps its default value; noAction and process are
		// still reset below.
		if (action != null) {
			create         	= "new".equals(action);
			copy 			= "copy".equals(action);
			update         	= "update".equals(action);
			delete         	= "delete".equals(action);
			deleteAction   	= "confirm".equals(action);
			// "saveclose" counts as both a save and a close, and any action starting with
			// "savelist" is also a save.
			boolean sc     	= "saveclose".equals(action);
			saveAction     	= "save".equals(action)||sc||action.startsWith("savelist");
			closeAction    	= "close".equals(action)||sc;
			customAction   	= "custom".equals(action) ? params.getParameter("actName") : null;
			// A custom action also sets saveAction, but only when actName is non-empty.
			if (customAction != null && customAction.length() > 0) saveAction = true;
		}
		noAction = false;
		process = false;
	}

	/* ------ INITIALISATION ------ */
	/**
	 * Web service init context
	 * @param obj Target object
	 * @param context Web service context (see WebService context constants)
	 * @param params Web service path parameters
	 */
	public void initWebService(ObjectDB obj, int context, String[] params)
	{
		// The context code selects the mode flag, and the meaning of each position in params
		// depends on that code. Codes 3, 5 and 19 also rebuild the parent context after the
		// switch.
		Grant g=obj.getGrant();
		String parentName=null;
		switch (context) {
		case ObjectCore.CONTEXT_SEARCH: 	   // Search (no search)
			search      	= true;
			break;
		case ObjectCore.CONTEXT_LIST: 	       // List (call search)
			list        	= true;
			if (!Tool.isEmpty(params)) {
				View view=g.getView(params[0]);
				int pos=-1;
				// A missing or non-numeric second parameter leaves pos at -1, so no view item is
				// applied. A missing third parameter likewise leaves home false.
				try { pos=Integer.parseInt(params[1]); } catch (Exception e) {}
				View.Item item=(view==null||pos<0)?null:view.getItemAtPos(pos);
				if (item!=null && item.getType()==View.VIEW_SEARCH) {
					boolean home=false;
					try { home=Tool.isTrue(params[2]); } catch (Exception e) {} 
					ObjectDB o=ObjectView.getItemObject(g, item, home, null, true);
					PredefinedSearch.apply(o, item.getFilters(o));
					// When the item resolves to another instance, its filters and search spec are
					// copied onto obj. When it is obj itself, they were already applied.
					if (obj!=o) {
						obj.setFilters(o.getFilters());
						obj.setSearchSpec(o.getSearchSpec());
					}
				}
			}
			break;
		case ObjectCore.CONTEXT_CREATE: // Create
			create      	= true;
			break;
		case ObjectCore.CONTEXT_COPY: // Copy
			copy 	= true;
			break;
		case ObjectCore.CONTEXT_UPDATE: 	// Update
			update      	= true;
			break;
		case ObjectCore.CONTEXT_DELETE: 	// Delete
			delete      	= true;
			break;
		case ObjectCore.CONTEXT_GRAPH: 		// Chart
			graph      		= true;
			graphName   	= !Tool.isEmpty(params) ? params[0]     : null;
			break;
		case ObjectCore.CONTEXT_CROSSTAB: // Crosstable
			crosstab    	= true;
			crosstabName   	= !Tool.isEmpty(params) ? params[0] : null;
			break;
		case ObjectCore.CONTEXT_PRINTTMPL: 		// Print
			printtmpl   	= true;
			printtmplName  	= !Tool.isEmpty(params) ? params[0] : null;
			break;
		case ObjectCore.CONTEXT_UPDATEALL: 	// Update &lt;&lt;ALL&gt;&gt;
			updateAll  		= true;
			break;
		case ObjectCore.CONTEXT_REFSELECT: 	// Select link
		case ObjectCore.CONTEXT_ASSOCIATE: 	// Associate
			refSelect		= context==ObjectCore.CONTEXT_REFSELECT;
			associate		= context==ObjectCore.CONTEXT_ASSOCIATE;
			if (!Tool.isEmpty(params)) parentName=params[0];
			if (parentName!=null) {
				// The instance name defaults to "the_" plus the object name. For example, parent
				// "Order" gives instance "the_Order".
				parent=g.getObject(params.length>1?params[1]:"the_"+parentName,parentName);
				obj.setParentObject(parent);
			}
			break;
		case ObjectCore.CONTEXT_DATAMAPSELECT: 	// Select linked with data map
			datamapSelect = true;
			datamapName   = !Tool.isEmpty(params) ? params[0] : null;
			// Optional parent object name as second parameter
			if (!Tool.isEmpty(params) && params.length>1) parentName=params[1];
			if (parentName!=null) {
				parent=g.getObject(params.length>2?params[2]:"the_"+parentName,parentName);
				obj.setParentObject(parent);
			}
			break;
		case ObjectCore.CONTEXT_EXPORT: 		// Export
			export       = true;
			break;
		case ObjectCore.CONTEXT_PANELLIST: // Print list
			list         = true;
			break;
		case ObjectCore.CONTEXT_AGENDA: 	// Agenda
			agenda      	= true;
			agendaName  	= !Tool.isEmpty(params) ? params[0] : null;
			break;
		case ObjectCore.CONTEXT_PLACEMAP: 		// Map
			placemap     = true;
			placemapName = !Tool.isEmpty(params) ? params[0] : null;
			break;
		default: // Does nothing
		}
		// Parent state and context defaults are cleared first, so values from an earlier call do
		// not carry over. Here params are [parent name, instance, foreign key field, row id], and
		// empty trailing entries fall back to defaults.
		if (context==ObjectCore.CONTEXT_CREATE || context==ObjectCore.CONTEXT_UPDATE || context==ObjectCore.CONTEXT_PANELLIST) {
			obj.setParentObject(null);
			obj.setParentObjectRefField(null);
			obj.setParentValues(null);
			obj.resetContextDefaultValues(); // Clear possible old values
			if (!Tool.isEmpty(params)) parentName=params[0];
			if (parentName!=null) {
				String inst = params.length>1&&!Tool.isEmpty(params[1]) ? params[1] : "the_"+parentName;
				String field = params.length>2&&!Tool.isEmpty(params[2]) ? params[2] : null;
				String refId = params.length>3&&!Tool.isEmpty(params[3]) ? params[3] : null;
				parent = g.getObject(inst, parentName);
				// Without an explicit row id, the parent instance's current row id is used.
				parentId = Tool.isEmpty(refId)?parent.getRowId():refId;
				obj.storeParentContext(parent, field, null);
				if (field != null) {
					ObjectField fk = obj.getField(field, false);
					// For example, parent "Order" with id "42" gives key "Order:42". Single quotes
					// are doubled so the key stays one SQL literal.
					if (fk != null && "row_metaobject_id".equals(field)) {
						// Specific case of GenericObject
						String key = parent.getName() + ":" + parentId;
						ObjectField metaobject = obj.getDBField(fk.getDisplay());
						fk.setRefSearchSpec("t." + metaobject.getColumn() + "='" + key.replace("'", "''") + "'");
						fk.setRefObjectName(parent.getName());
						fk.setRefTable(parent.getTable());
						metaobject.setContextDefaultValue(key);
					} else {
						// For a plain foreign key, the list is filtered on the parent id and the
						// field defaults to it.
						obj.setFieldFilter(field, parentId);
						if (fk != null) fk.setContextDefaultValue(parentId);
					}
				}
			}
		}
		if (context==ObjectCore.CONTEXT_SEARCH) {
			// Remove potential selected ids since this is not a list context
			obj.resetSelectedIds();
		}
	}

	/**
	 * Apply input parameters to an object context (see ObjectContext#apply())
	 * @param obj Object on which the context object will be applied
	 */
	public void apply(ObjectDB obj)
	{
        apply(obj,null);
	}
	@Override
	public void apply(ObjectDB obj,String edit)
	{
		// record is true when a row id is selected. List and search init run only without one,
		// form init only with one. All init steps run before the base apply, and focus is set
		// after it.
		boolean record=!Tool.isEmpty(obj.getRowId());
		if (list && !record) initList(obj);
		if ((create || copy || update || delete) && record) initForm(obj);
		if ((search || list) && !record) initSearch(obj);
		if (update || list) initAction(obj);
		super.apply(obj,edit);
		if (search || create || copy) initFocus(obj,true);
	}
	/**
	 * Init form
	 */
	public void initForm(ObjectDB obj)
	{
		if ((create || copy) || delete) {
			obj.removeParameters(UI_TAB);
			obj.removeParameters(UI_TOG);
		}
	}
	/**
	 * Init focus
	 */
	public void initFocus(ObjectDB obj,boolean valued)
	{
		focusField = null;
		for (int i=0; i<obj.getFields().size(); i++) {
			ObjectField f = obj.getField(i);
			// The first field that has a type, is not a document, is not referenced and is
			// updatable gets focus. For type 21 the id gets a "notepad" prefix, plus "img" when
			// the value is non-empty: input "desc" gives "notepad_desc" or "notepadimg_desc". When
			// valued is false, focusField stays null.
			if (valued && focusField==null && f.getType()!=ObjectField.TYPE_ID && !f.isDocument() && !f.isReferenced() && f.isUpdatable())
				focusField=f.getType()==ObjectField.TYPE_NOTEPAD?"notepad"+(f.getValue().length()==0?"":"img")+"_"+f.getInput():f.getInput();
		}
	}
	/**
	 * List/grid init
	 * @param obj Object
	 */
	public void initList(ObjectDB obj)
	{
		Grant g = obj.getGrant();
		boolean add=obj.getListEditMode()==ObjectCore.LIST_ADD;
		List<String> prefs = null;
		if (obj.getGrant().getFlagParameter("USE_OBJECT_PREFS")) prefs = g.getPreferenceList(obj.getName()).getVisible();
		for (int i=0; i<obj.getFields().size(); i++) {
			ObjectField f=obj.getField(i);
			ObjectField r=obj.getRootField(f);
			// Only for a panel instance under a parent: fields pointing back at the parent are
			// hidden, while other referenced fields get their default visibility back on every
			// call.
			if (parent!=null && obj.isPanelInstance() && (f.isReferenced() || f.getType()==ObjectField.TYPE_OBJECT)) {
				// Fields linked to the parent object
				if ((f.isReferenced() && r!=null && obj.getParentObject()==parent && r.getInput().equals(obj.getParentObjectRefField())) ||
					  (f.getType()==ObjectField.TYPE_OBJECT && parent.getLink(obj.getName(), "row_metaobject_id")!=null)) {
					if (f.getVisibility()==ObjectField.VIS_BOTH) f.setVisibility(inline?ObjectField.VIS_HIDDEN:ObjectField.VIS_FORM);
					else if (f.getVisibility()==ObjectField.VIS_LIST) f.setVisibility(ObjectField.VIS_HIDDEN);
				} else f.setVisibility(f.getVisibilityDefault()); // Restore default
			}
			// In list edit mode 2 every field is shown. Otherwise a field goes to "more" unless
			// its full input appears in the preferences.
			if (add) f.setListMore(false);
			else if (!Tool.isEmpty(prefs)) {
				boolean more=true;
				for (int j=0; more && j<prefs.size(); j++) more=!f.getFullInput().equals(prefs.get(j));
				f.setListMore(more);
			} else {
				f.setListMore(f.isListMoreDefault());
			}
		}
		// Fields order 
		if (!Tool.isEmpty(prefs)) {
			FieldAreas fas = obj.getFieldAreas();
			FieldArea current = null;
			// Areas are moved to position 1 while walking the preferences backwards, so the area
			// of the first preferred field ends up right after area 0, which is never moved.
			// Consecutive preferences in the same area move that area only once.
			for (int p=prefs.size()-1; p>=0; p--) {
				ObjectField f = obj.getFullInput(prefs.get(p));
				if (f!=null) {
					FieldArea fa = f.getFieldArea();
					if (current==null || current!=fa) { 
						fas.move(fa, 1);
						current=fa;
					}
				}
			}
			for (int i=1; i<fas.size(); i++) {
				FieldArea fa = fas.get(i);
				List<ObjectField> fields = fa.getFields();
				// The same backward walk happens inside each area, moving each preferred field to
				// index 0. Prefs [a, b] move b and then a, giving the order a, b.
				for (int p=prefs.size()-1; p>=0; p--) {
					boolean found=false;
					for (int j=0; !found && j<fields.size(); j++) {
						ObjectField f = fields.get(j);
						found = f.getFullInput().equals(prefs.get(p));
						if (found) fa.moveField(j, 0);
					}
				}
			}
		} else {
			// Without preferences, areas and fields return to their defined positions, undoing any
			// earlier personalised order.
			FieldAreas fas = obj.getFieldAreas();
			fas.sortByPosition();
			for (int i=1; i<fas.size(); i++)
				fas.get(i).restoreFields();
		}
	}
	/**
	 * Actions init (+/- perso)
	 * @param obj Object
	 */
	public void initAction(ObjectDB obj)
	{
		Grant g = obj.getGrant(); 
		if (g.getFlagParameter("USE_OBJECT_PREFS")) {
			Preference pref = g.getPreferenceAction(obj.getName());
			List<String> prefs=pref.getVisible();
			boolean showLabels=pref.showLabel();
			List<Action> act = g.getActions(obj.getName());
			for (int i=0; act!=null && i<act.size(); i++) {
				Action a = act.get(i);
				if (a!=null) {
					a.showLabel(showLabels);
					// With preferences, an action goes into the "plus" menu unless its name is
					// listed.
					if (!pref.isEmpty()) {
						boolean plus=true;
						for (int j=0; plus && j<prefs.size(); j++) plus=!a.getName().equals(prefs.get(j));
						a.setPlus(plus);
					} else a.setPlus(a.isDefaultPlus());
				}
			}
			if (!pref.isEmpty()) {
				// Listed actions are moved to the front in reverse order, so they end up in
				// preference order ahead of unlisted ones.
				for (int i=prefs.size()-1; i>=0; i--) {
					boolean found=false;
					for (int j=0; !found && act!=null && j<act.size(); j++) {
						Action a=act.get(j);
						found = a.getName().equals(prefs.get(i));
						if (found) { act.remove(j); act.add(0, a); }
					}
				}
			} else {
				// Without preferences, actions are exchange-sorted by default position, in place
				// in the list returned by getActions.
				for (int i=0; act!=null && i<act.size(); i++) {
					Action a = act.get(i);
					if (a!=null) {
						for (int j=i+1; j<act.size(); j++) {
							Action b = act.get(j);
							if (b!=null && a.getDefaultPosition()>b.getDefaultPosition()) {
								Action tmp=a;
								a=b; b=tmp;
								act.set(i, a);
								act.set(j, b);
							}
						}
					}
				}
			}
		}
	}
	/**
	 * Search init (+/- perso)
	 * @param obj Object
	 */
	public void initSearch(ObjectDB obj)
	{
		Grant g = obj.getGrant();
		if (g.getFlagParameter("USE_OBJECT_PREFS")) {
			List<String> prefs = g.getPreferenceSearch(obj.getName()).getVisible();
			for (int i=0; i<obj.getFields().size(); i++) {
				ObjectField f=obj.getField(i);
				if (f.getSearch()!=ObjectField.SEARCH_NONE) {
					// The required flag is reset to its default before personalisation.
					// Non-searchable fields are left untouched.
					f.setSearchRequired(f.getSearchRequiredDefault());
					// On enlève les champs pas perso en mode recherche
					if (!Tool.isEmpty(prefs) && !f.isForeignKey()) {
						boolean found=false;
						for (int j=0; !found && j<prefs.size(); j++)
							found = f.getFullInput().equals(prefs.get(j));
						if (!found) f.setSearchRequired(ObjectField.SEARCHREQ_EXT);
					}
				}
			}
		}
	}

	/* ----- AUTHORIZATIONS ----- */
	/**
	 * Is field visible ?
	 * @param f Field
	 * @param ignoreMore Ignore more attribute (force display)
	 * @return boolean Result
	 */
	public boolean isFieldVisible(ObjectDB obj,ObjectField f,boolean ignoreMore)
	{
		if (obj==null) return false;
		if (ignoreMore) return obj.isFieldVisible(f,true,list);
		// Selection lists pass false as the second argument. Otherwise it is true only outside
		// lists, and only when not updating or when a process is running.
		if (refSelect || datamapSelect) return obj.isFieldVisible(f, false, list);
		return obj.isFieldVisible(f, !list && (!update || process), list);
	}
	/**
	 * Get field area list visibility
	 * @param o Object
	 * @param fa Field area
	 * @return boolean Visible
	 */
	public boolean isListVisible(ObjectDB o,FieldArea fa)
	{
		for (int i=0; i<fa.getNbFields(); i++) if (isFieldVisible(o, fa.getField(i), false)) return true;
		return false;
	}

	/**
	 * Is field updatable ?
	 * @param f Field
	 * @return boolean Result
	 */
	public boolean isFieldUpdatable(ObjectDB obj, ObjectField f)
	{
		// Update and create deny every field only when both their form and list editing are
		// disabled.
		if (delete) return false; // Delete is a view
		if (update && !updateFormEnabled && !updateListEnabled) return false;
		if (create && !createFormEnabled && !createListEnabled) return false;
		return (obj!=null)&&obj.isFieldUpdatable(f, list, true);
	}

	/* ----- TABS ----- */
	/**
	 * Get current tab index (given by tabbed UI)
	 * @param obj Object
	 * @param id Area identifier
	 * @return int Current tab index (0 if nothing passed as parameter)
	 */
	public int getTabIndex(ObjectDB obj,String id)
	{
		int currentTab = 0;
		try {
			// A missing or non-numeric parameter gives tab 0.
			String idx = obj.getParameter(ObjectContextWeb.UI_TAB+id, "0");
			currentTab = Integer.parseInt(idx);
		} catch (Exception e) {}
		return currentTab;
	}
	
	/* ----- GROUP AREAS ----- */
	/**
	 * Get collapsed
	 * @param obj Object
	 * @param id Group identifier
	 * @return Boolean True=collapsed, false=uncollapsed or null is no information
	 */
	public Boolean getCollapsed(ObjectDB obj, String id)
	{
		try {
			String col = obj.getParameter(ObjectContextWeb.UI_TOG+id, null);
			// Only "-" means collapsed, and any other stored value means expanded. An exception
			// also reads as expanded.
			return col==null ? null : "-".equals(col);
		} catch (Exception e) {
			return false;
		}
	}

	/* ----- +/- LIST ACTIONS ----- */
	/** List of items for std action plus buttons (line key =&gt; list of item names) */
	Map<String,ArrayList<String>> plusStdItems = new HashMap<String,ArrayList<String>>();
	/** List of items for custom action plus buttons (line key =&gt; list of item names) */
	Map<String,ArrayList<String>> plusCstItems = new HashMap<String,ArrayList<String>>();
	/**
	 * Add a std action to display in the "plus" in list item of a line
	 * @param std Standard action otherwise custom action
	 * @param lineId Line identifier (any String identifier unique for the line)
	 * @param btn Button title
	 */
	public void addPlus(boolean std, String lineId, String btn)
	{
		// Each line's list is created on first use. Adding the same title twice stores it twice.
		Map<String,ArrayList<String>>  p = std ? plusStdItems : plusCstItems;
		ArrayList<String> list = p.get(lineId);
		if (list==null) {
			list = new ArrayList<String>(5);
			p.put(lineId, list);
		}
		list.add(btn);
	}

	/* ----- TIMEOUT MANAGEMENT ----- */
	/**
	 * Keep alive
	 * @param obj Current object
	 * @return String JavaScript to set next ping
	 */
	public String keepAlive(ObjectDB obj)
	{
		if (!update && !create && !copy) return null; // Only form actions
		// Long.MAX_VALUE means unknown. If neither delay is known, no ping is scheduled.
		long s1=Long.MAX_VALUE, s2=Long.MAX_VALUE;
		CronTrigger gc=CronManager.getTrigger("ObjectFullGC");
		if (gc!=null) {
			// In seconds
			try {
			   Date now = new Date();
			   Date next = gc.getFireTimeAfter(now);
			   // Any failure computing the next fire time leaves s1 unknown.
			   s1 = (next.getTime()-now.getTime())/1000;
			} catch (Exception e) {}
		}
		// Session timeout
		long t = obj.getGrant().getLongParameter("SESSION_TIMEOUT",0L);
		if(t>0) s2 = t * 60; // In seconds
		// On prend le plus petit
		long s = Math.min(s1,s2);
		if (s>0 && s!=Long.MAX_VALUE) return "keepAlive('"+obj.getName()+"','"+obj.getInstanceName()+"',"+s+");";
		else return null;
	}

	/* ----- ACTIVITIES ----- */
	/**
	 * Init activity context object
	 * @param p Processus
	 * @param context Activity
	 * @param ajax Ajax call (from a step)
	 * @return Activity object
	 */
	public ObjectDB initActivityObject(Processus p, ActivityFile context, boolean ajax)
	{
		// Returns null, after adding a message, when the activity names no object or the row
		// cannot be selected.
		Grant g=p.getGrant();
		Activity a	= context.getActivity();
		Data data	= a.getData("Object", "Name");
		if (data==null) {
			addMessage(null, "Missing activity data : Object.Name", g);
			return null;
		}
		String objName = data.getValue();
		ObjectDB obj = g.getProcessObject(objName);
		// Action from the activity type
		if (a.getType()=='N') create = true;
		else if (a.getType()=='U') update = true;
		else if (a.getType()=='D') delete = true;
		if (create || update || delete) {
			DataFile df = context.getDataFile("Field", "row_id", false);
			String row_id = "";
			// A create with no row_id yet, or on a reversible 'E' activity, restarts from the
			// default row id.
			if (create && (df==null || a.getReversible()=='E')) {
				// define context parameters
				row_id = ObjectField.DEFAULT_ROW_ID;
				if (df!=null) context.removeDataFile("Field", "row_id");
				context.setDataFile("Field", "row_id", row_id);
			}
			else if (create && df!=null && df.getValue(0).length()>0 && !df.getValue(0).equals(ObjectField.DEFAULT_ROW_ID)) {
				create = false;
				update = true;
				row_id = df.getValue(0);
			}
			else if (df!=null) row_id = df.getValue(0);
			if (create) {
				String[] values = new String[obj.getFields().size()];
				for (int i=0; i<obj.getFields().size(); i++)
				{
					String value = "";
					ObjectField f = obj.getField(i);
					DataFile d = context.getDataFile("Field", f.getFullInput(), false);
					// Activity values are parsed by the process. Missing ones take the field
					// default, which is written back so the context holds every field.
					if (d!=null) value = p.parseValue(context,d.getValue(0));
					else {
						value = obj.getFieldDefaultValue(f);
						context.setDataFile("Field", f.getFullInput(), value);
					}
					values[i] = value;
				}
				obj.setValues(values);
				obj.populate(true);
			} else {
				obj.resetFilters(); // Do not use current filters for access via row_id
				if (!obj.select(row_id)) {
					addMessage(null, "NO_ROW_FOUND", g);
					return null;
				}
				// re-init the context
				for (int i=0; i<obj.getFields().size(); i++) {
					ObjectField f = obj.getField(i);
					context.setDataFile("Field", f.getFullInput(), f.getValue());
				}
			}
			noAction = false;
			apply(obj);
			obj.setMoreOnForm(true);
			obj.setReadOnly(context.isReadOnly());
		} else if (a.getType()=='R') {
			this.search = true;
			apply(obj);
			obj.setFilters(context.loadFilters(obj, p));
		} else if (a.getType()=='C' || a.getType()=='M') {
			this.list = true;
			apply(obj);
			
			DataFile df = null;
			int page = 0;
			df = context.getDataFile("Page", "Num", false);
			page = df==null ? 0 : Integer.parseInt(df.getValue(0));
			
			int maxPage = 0;
			df = context.getDataFile("Page", "Max", false);
			maxPage = df==null ? 0 : Integer.parseInt(df.getValue(0));
			
			try {
				// Navigation page
				String action = params.getParameter("action");
				// Every navigation action also rereads the posted activity context. Exceptions are
				// ignored, keeping whatever page value was reached.
				if ("nextpage".equals(action)) {
					page++;
					readActivityContext(context, ajax);
				} else if ("lastpage".equals(action)) {
					page = maxPage;
					readActivityContext(context, ajax);
				} else if ("firstpage".equals(action)) {
					page = 0;
					readActivityContext(context, ajax);
				} else if ("backpage".equals(action)) {
					page--;
					readActivityContext(context, ajax);
				} else if ("gotopage".equals(action)) {
					page = params.getIntParameter("page");
					readActivityContext(context, ajax);
				}
			} catch (Exception e) {
				// Nothing
			}
	
			// Retrieve filters from the "Search" object (only if query)
			ActivityFile contextSearch = p.getPreviousContext(context); 
			if (contextSearch!=null) {
				// Only a directly preceding 'R' activity supplies fallback filters.
				if (contextSearch.getActivity().getType()!='R')
					contextSearch = null;
			}
			
			// Search specification
			df = context.getDataFile("Search", "Spec", false);
			if (df!=null) {
				String s1=obj.getDefaultSearchSpec();
				String s2=p.parseValue(context,df.getValue(0));
				// "1=1" counts as no default spec. For example, s1 "a=1" and s2 "b=2" give "(a=1)
				// and (b=2)".
				if (!Tool.isEmpty(s1) && !"1=1".equals(s1) && !Tool.isEmpty(s2))
					obj.setSearchSpec("("+s1+") and ("+s2+")");
				else if(!Tool.isEmpty(s2))
					obj.setSearchSpec("("+s2+")");
				else if(!Tool.isEmpty(s1))
					obj.setSearchSpec("("+s1+")");
			}

			// Filters
			for (int i=0; i<obj.getFields().size(); i++) {
				ObjectField f = obj.getField(i);
				df = context.getDataFile("Filter", f.getInput(), false);
				String[] fc = df != null && df.getValues()!=null ? df.getValues() : null;
				
				// Use the filters of the previous "Search" activity
				if(fc==null) { // Fields are not set in the current activity...
					df = contextSearch!=null ? contextSearch.getDataFile("Filter", f.getInput(), false):null;
					fc = df != null && df.getValues()!=null ? df.getValues() : null;
				}
				
				int ftype = f.getType();
				// Date/time fields
				if (ftype==ObjectField.TYPE_DATE ||
						ftype==ObjectField.TYPE_DATETIME ||
						ftype==ObjectField.TYPE_TIME) {
					// A single date value is used as both bounds. Otherwise the values are [min,
					// max], with "%" for an absent bound.
					if (fc!=null && fc.length==1) {
						f.setFilter(fc[0]);
						f.setFilterDateMin(fc[0]);
						f.setFilterDateMax(fc[0]);
					} else {
						f.setFilter("%");
						f.setFilterDateMin(fc!=null && fc.length>0 ? fc[0] : "%");
						f.setFilterDateMax(fc!=null && fc.length>1 ? fc[1] : "%");
					}
				} else {
					// Search modes 2 and 3, or more than one stored value, use a multi filter. A
					// single value is parsed by the process, and no value gives "%".
					if (f.getSearch()==ObjectField.SEARCH_MULTI_CHECK || f.getSearch()==ObjectField.SEARCH_MULTI_LIST ||
							(fc!=null && fc.length>1))
						f.setMultiFilter(fc);
					else f.setFilter(fc!=null && fc.length>0 ? p.parseValue(context,fc[0]) : "%");
				}
			}

			// Paging and search
			obj.setMoreRows(true);
			// Because more rows was just set, the count always uses the maximum rows limit.
			long count = obj.getCount(obj.isMoreRows()?obj.getGrant().getMaxRows():obj.getGrant().getMinRows());
			maxPage = obj.getMaxPage();
			// The page is clamped only after maxPage is recomputed, so any page from navigation
			// ends within 0..maxPage.
			if (page>maxPage) page = maxPage;
			if (page<0) page = 0;
			context.setDataFile("Page", "Num", String.valueOf(page));
			context.setDataFile("Page", "Max", String.valueOf(maxPage));
			context.setDataFile("Page", "Count", String.valueOf(count));
			obj.setCurrentPage(page);
			obj.search(true);
			// Paging and search are already done here, so the caller must not run another action.
			noAction = true;
		}
		return obj;
	}
	
	/**
     * Read activity context object into the specified activity file
	 * @param context Activity file
	 * @param ajax Ajax call (from a step)
	 * @return Activity object
	 */
	public ObjectDB readActivityContext(ActivityFile context, boolean ajax) {
		// Copies posted values of a user-dialog activity into its data files. Non-dialog
		// activities and other types leave the context unchanged. The object is returned only for
		// N, U, D and R, and for M with "all"; otherwise the result is null.
		ObjectDB obj = null;
		Activity a = context.getActivity();
		Grant g = context.getProcessus().getGrant();
		DataFile df = null;
		String[] rowIds = null;
		switch(a.getType())
		{
		case 'N':
		case 'U': 
		case 'D':
			if (a.isUserDialog())
			{
				// Get Object
				Data data = a.getData("Object","Name");
				if (data==null)
					return null;
				String objName = data.getValue();
				obj = g.getProcessObject(objName);
				saveAction = true;
				// Ajax calls take the row id and "__"-prefixed fields from the parameters. A
				// GetException adds a message, cancels the save and returns null.
				if (ajax) {
					try {
						String rowId=ServletTool.getRowIdFromParameters(obj,params);
						ServletTool.selectObjectContext(obj, rowId,ObjectCore.CONTEXT_UPDATE);
						ServletTool.setObjectFieldsFromParameters(obj, params,"__");
					} catch (GetException e) {
						saveAction = false;
						addMessage(null, e.getMessage(), g);
						return null;
					}
				} 
				else {
					// Use standard parameters.
					ObjectForm.loadValues(obj, null, this);
					ObjectForm.prepareSaveDocuments(obj, this, "HEAD");
				}
					// re-init the context
				for(int i=0;i<obj.getFields().size();i++) {
					ObjectField f = obj.getField(i);
					context.setDataFile("Field", f.getFullInput(), f.getValue());
				}
			}
			break;
		case 'R':
			if (a.isUserDialog())
			{
				// Get Object
				Data data = a.getData("Object","Name");
				if (data==null)
					return null;
				String objName = data.getValue();
				obj = g.getProcessObject(objName);
				for (int i=0;i<obj.getFields().size();i++)
				{
					ObjectField f = obj.getField(i);
					String input  = f.getInput();
					int    type   = f.getType();
					String flt = obj.convertFilterToService(f,params.getParameter(input));
					if (ServletTool.isEmpty(flt))
						flt = "%";
					// Date/time fields
					if (type==ObjectField.TYPE_DATE ||
							type==ObjectField.TYPE_DATETIME ||
							type==ObjectField.TYPE_TIME) {
						String fltMin = params.getParameter(input);
						String fltMax = fltMin;
						// Search mode 4 reads its bounds from the "dmin__" and "dmax__"
						// parameters; otherwise the single value serves as both. Empty or "znull"
						// becomes "%".
						if(f.getSearch()==ObjectField.SEARCH_PERIOD) {
							fltMin=params.getParameter("dmin__"+input);
							fltMax=params.getParameter("dmax__"+input);
						}
						if (fltMin==null||fltMin.length()==0||"znull".equals(fltMin))
							fltMin = "%";
						if (fltMax==null||fltMax.length()==0||"znull".equals(fltMax))
							fltMax = "%";
						f.setFilter("%");
						f.setFilterDateMin(obj.convertFilterToService(f, fltMin));
						f.setFilterDateMax(obj.convertFilterToService(f, fltMax));
						String[] period = new String[2];
						period[0] = f.getFilterDateMin();
						period[1] = f.getFilterDateMax();
						context.setDataFile("Filter", input, period);
					} else {
						if (f.getSearch()==ObjectField.SEARCH_MULTI_CHECK || f.getSearch()==ObjectField.SEARCH_MULTI_LIST)
						{
							String[] m = params.getParameters(input);
							f.setMultiFilter(m);
							context.setDataFile("Filter", input, m);
						}
						else {
							f.setFilter(flt);
							context.setDataFile("Filter", input, f.getFilter());
						}
					}
					// A missing order defaults to 0, and desc negates it: order "2" with desc
					// "true" stores -2. Only non-zero orders are written.
					String order = params.getParameter("order__"+input);
					String desc = params.getParameter("desc__"+input);
					if (order==null) order="0";
					if (desc==null) desc="false";
					f.setOrder(order==null||order.length()==0||"znull".equals(order) ? 0 : Integer.parseInt(order));
					if (Tool.isTrue(desc)) f.setOrder(-f.getOrder());
					if (f.getOrder()!=0) context.setDataFile("Order", input, String.valueOf(f.getOrder()));
				}
			}
			break;
		case 'M':
			if( a.isUserDialog())
			{
				// Get Object
				Data data = a.getData("Object","Name");
				rowIds = params.getParameters("row_id");
				if(g.isResponsive()) {
					// Get selected rows from responsive list
					if (rowIds!=null && rowIds.length==1 && "all".equals(rowIds[0])) {
						data = a.getData("Object","Name");
						if (data!=null) {
							String objName = data.getValue();
							obj = g.getProcessObject(objName);
							List<String[]> l = obj.search();
							rowIds = new String[l.size()];
							for (int i=0; i<l.size(); i++) rowIds[i] = l.get(i)[0];
						} else rowIds=new String[0];
					}
					context.setDataFile("Field", "row_id", rowIds);
				}
				else {
					// Add selected rows to previous selected rows
					df = context.getDataFile("Field", "row_id", false);
					// The selection accumulates across pages. Ids of the rows currently shown are
					// removed before the posted ones are added, so rows unticked on this page drop
					// out.
					if(data!=null&&df!=null) // Remove the rows of the current list before adding the new selection
					{
						String objName = data.getValue();
						List<String[]> v = g.getProcessObject(objName).getCurrentList();
						for (int i=0; v!=null && i<v.size(); i++)
							df.removeValue(v.get(i)[0]);
					}
					if(df==null)
						context.setDataFile("Field", "row_id", rowIds);
					else
						df.addValues(rowIds);
				}
			}
			break;
		case 'C':
			if(a.isUserDialog())
			{
				// Type C replaces the selection instead of accumulating it.
				rowIds = params.getParameters("row_id");
				context.setDataFile("Field", "row_id", rowIds);
			}
			break;
		case 'I':
			if(a.isUserDialog())
			{
				List<DataFile> input = context.getDataFiles("Data");
				for(int i=0;input!=null&&i<input.size();i++)
				{
					DataFile d = input.get(i);
					ObjectField field = d.getData().getField();
					if(field!=null) // Make sure that the data is linked to a field
					{
						String name = field.getName();
						// Type 14 stores every posted value. Type 17 looks for the document under
						// "uplfile_" first and then the plain name, preferring in-memory data over
						// a temp file. Other types are converted with the user's date format and
						// language.
						if(field.getType()==ObjectField.TYPE_ENUM_MULTI)
						{
							context.setDataFile("Data", d.getName(), params.getParameters(name));
						}
						else if(field.getType()==ObjectField.TYPE_DOC)
						{
							Parameters.DocParam f = params.getDocument("uplfile_"+name);
							if(f==null) // Not a new file ?
							{
								f	= params.getDocument(name); // Try again with no prefix ?
							}
							if(f!=null)
							{
								if(f.data!=null)
									context.setDataFile("Data", d.getName(), f.path, f.data);
								else if(f.tmpFile!=null)
									context.setDataFile("Data", d.getName(), f.path, f.tmpFile);
							}
						}
						else {
							String val = params.getParameter(name);
							val = Tool.convertGuiToService(field, val, g.getDateFormat(), g.getLang());
							context.setDataFile("Data", d.getName(), val);
						}
					}
				}
			}
			break;
		case 'X':
			if(a.isUserDialog())
			{
				List<DataFile> input = context.getDataFiles("Data");
				for(int i=0;input!=null&&i<input.size();i++)
				{
					DataFile d = input.get(i);
					String name = d.getName();
					// Type X stores the raw parameter, which may be null.
					String val = params.getParameter(name);
					context.setDataFile("Data", name, val);
				}
			}
			break;
		default:
			break;
		}
		return obj;
	}

}
