/*
 * Turns an object definition stored in the meta-model tables (m_object, m_objfield, m_translate
 * and related tables) into a ready-to-use ObjectDB for one grant. load runs the pre-load hook and
 * asks getClone for a copy of the definition from a memory cache keyed by object name and
 * language. On a cache miss, getClone fills a fresh instance through loadFromDB, strips
 * per-request state, stores it and clones it. applyGrant then filters links, views, crosstabs,
 * graphs and print templates for the grant, before static constraints and the post-load hook run.
 * loadFromDB reads the object row, then the fields, then calls the other load* helpers in an order
 * that needs the fields to exist first. loadTable instead builds a definition straight from a
 * database table's schema.
 */
package com.lanvono.util.engine;

import com.lanvono.util.Action;
import com.lanvono.util.Agenda;
import com.lanvono.util.AppLog;
import com.lanvono.util.Constraint;
import com.lanvono.util.Crosstab;
import com.lanvono.util.Datamap;
import com.lanvono.util.EnumItem;
import com.lanvono.util.FieldArea;
import com.lanvono.util.FieldStateTransition;
import com.lanvono.util.FieldStyle;
import com.lanvono.util.Grant;
import com.lanvono.util.Graphic;
import com.lanvono.util.Link;
import com.lanvono.util.LinkDatamap;
import com.lanvono.util.ObjectCtxHelp;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectData;
import com.lanvono.util.ObjectField;
import com.lanvono.util.ObjectFieldList;
import com.lanvono.util.PlaceMap;
import com.lanvono.util.PrintTemplate;
import com.lanvono.util.SharedScript;
import com.lanvono.util.Timesheet;
import com.lanvono.util.Tool;
import com.lanvono.util.View;
import com.lanvono.util.tools.AuditTool;
import com.lanvono.util.tools.DocTool;
import com.lanvono.util.tools.HTTPTool;
import com.lanvono.util.tools.StringIntern;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Internal class converting an object definition from the meta-model to the object model. This class
 * is not intended for public use.
 */
public class ObjectLoader extends DBAccess implements com.lanvono.ejbs.ObjectLoaderEJB {

	/** Display separator for referenced field display */
	protected static final String DISPLAY_SEP = " ";

	/**
	 * Load the object definition
	 * @param obj Object to load into
	 * @param name Object name
	 * @param g Grant
	 * @return Object loaded
	 * @throws Exception error
	 */
	public ObjectDB load(ObjectDB obj, String name, Grant g) throws Exception {
		// A null target gets a plain ObjectDB. A caller may instead pass a prefilled subclass
		// instance, and getClone reuses that instance's class (obj.getClass().newInstance()) on a
		// cache miss.
		if (obj == null) {
			obj = new ObjectDB();
		}
		if (obj.getData() == null) {
			obj.setData(new ObjectData());
		}
		// Grant and name are set before preLoad so the hook can read them or replace the name.
		obj.setGrant(g);
		obj.setName(name);

		// Execute pre-load hook
		try {
			// A failing hook is only logged and loading goes on. The name is read back afterwards
			// because the hook may have changed it.
			obj.preLoad();
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "load", "Error in preLoad hook for object "+name, e);
		}
		name = obj.getName(); // may have been changed by the pre-load hook
		// The instance name is captured here because getClone normally returns a different
		// ObjectDB than the one passed in, so the value must be copied onto the returned object.
		String inst = obj.getInstanceName();

		// If the object definition is not in cache, it is loaded from the database
		// The clone method clone the data definition, then we apply the grant
		obj = getClone(name, g, obj);
		obj.setName(name);
		obj.setInstanceName(inst); // object instance name
		// The grant is applied after cloning because the cached model is stored with its grant
		// nulled and is shared by every grant with the same language.
		applyGrant(obj, g);

		// Static constraints run after applyGrant, so they only see the links, views and fields
		// that survived the grant filtering.
		obj.applyStaticConstraints();

		// Execute post-load hook
		try {
			obj.postLoad();
		} catch(Exception e) {
			AppLog.log("ECORED0001", getClass(), "load", "Error in postLoad hook for object "+name, e);
		}

		return obj;
	}

	/** get or create a clone for the given ObjectDB&Grant **/
	private ObjectDB getClone(String name, Grant g, ObjectDB obj) throws Exception {
		// getClone is also called recursively by loadFromDB to obtain a parent definition, so
		// parent objects end up cached under their own names.
		ObjectDB clone = null;

		try {
			// Try to clone the object definition in current grant

			MemoryCache cache = GrantManager.getObjectCache();
			// Cache key is the object name plus the grant language. A null result is treated as a
			// miss.
			clone = (ObjectDB) cache.cloneDefinition(name, g.getLang());

			// Miss path: a new instance of the caller's class is filled from the database, stored
			// in the cache as a model and cloned again. The caller therefore gets a deep copy and
			// the cached model is never handed out directly.
			if (clone == null) {
				// Creating a fresh deeply cloned ObjectDB
				ObjectDB o = (ObjectDB) obj.getClass().newInstance();

				// Cloning only the m_* fields
				o.setData(new ObjectData());
				o.setGrant(g);
				o.setName(name);

				loadFromDB(o, name, g);

				// Resetting non-cloneable or non-static fields
				ObjectData data = o.getData();
				// These members are nulled before the model is cached so that no grant,
				// parameters, request select/from clauses or dynamic data are carried into the
				// shared definition and from there into other clones.
				data.grant = null;
				data.def.m_parameters = null;
				data.def.m_req_select = null;
				data.def.m_req_from = null;
				data.dyn = null;

				// Storing the ObjectDB model to be cloned afterwards
				cache.addDefinition(name, g.getLang(), o);

				// Cloning this static ObjectDB definition: deep copy
				clone = (ObjectDB) cache.cloneDefinition(name, g.getLang());
			}

			// Creating a dynamic ObjectData that will be used uniquely in this clone data definition
			ObjectData data = clone.getData();
			// Every clone gets its own Dyn instance, since the cached model's dyn was nulled
			// before storing.
			data.dyn = data.new Dyn();

			// Initializing the clone dynamic fields with the current grant
			clone.setGrant(g);
		} catch(Exception e) {
			// Any exception from the cache, reflection or loading falls back to filling the
			// caller's object directly. Nothing is cached on this path, so the next load of the
			// same name tries the cache again. An exception thrown by this second loadFromDB
			// propagates out of load.
			AppLog.warning(getClass(), "getClone", "Unable to clone the object "+name+": read it from repository (slow access)", e, g);
			loadFromDB(obj, name, g); // try loading as usual
			clone = obj;
		}

		return clone;
	}

	/** applies grant to the cloned ObjectDB definition **/
	private void applyGrant(ObjectDB obj, Grant g) {
		// applyGrant works on a clone, so removing links, views or map entries here does not touch
		// the cached model. The grant's own collections are another matter (see the list actions
		// at the end).
		obj.setGrant(g);

		try {
			// The default search spec goes through getSearchSpec (prepareSQL unless
			// service-specific). If that throws, the previous spec is kept and only an error is
			// logged.
			obj.setDefaultSearchSpec(getSearchSpec(obj, obj.getDefaultSearchSpec()));
		} catch (Exception e) {
			AppLog.log("ECORED0001", getClass(), "applyGrant", "Error parsing default SearchSpec: " + obj.getName() + " = " + obj.getDefaultSearchSpec(), e, g);
		}

		// Filters according to the grants linked to the linked objects or the object itself if not the main instance
		List<Link> links = obj.getLinks();
		// Index-based loop: after links.remove(i) the next link shifts into position i, so i--
		// makes the loop look at that slot again instead of skipping it.
		for (int i = 0; i < links.size(); i++) {
			Link link = links.get(i);
			String linkedObj = link.getObjectName();
			// && binds tighter than ||. A link is dropped when its target object is not
			// accessible, or when the object is not the main instance and the link is a metaobject
			// pseudo-link. Those links are named "<object>;row_metaobject_id" by
			// loadMetaObjectLinks.
			if (!g.accessObject(linkedObj) || !obj.isMainInstance() && link.getName().endsWith(";row_metaobject_id")) {
				// makeViews names each link's view "<object>;<field>", the same string as the link
				// name here, so the matching view is looked up and removed together with the link.
				View view = obj.getView(link.getName());
				if (view != null) {
					obj.getViews().remove(view);
				}
				links.remove(i);
				i--;
			}
		}
		// If it's not a panel instance and not as main instance the row_metaobject_id field is removed
		if (!obj.isPanelInstance() && !obj.isMainInstance()) {
			obj.removeField("row_metaobject_id");
		}
		// Adds the granted views
		List<View> v = g.getObjectViews().get(obj.getName());
		// Views granted for this object name replace an existing view with the same name in place,
		// or are appended when no view has that name. A null list from the grant means nothing is
		// added.
		for (int i = 0; (v != null) && (i < v.size()); i++) {
			View view = v.get(i);
			boolean notfound = true;
			for (int j = 0; notfound && (j < obj.getViews().size()); j++) {
				View w = obj.getViews().get(j);
				if (view.getName().equals(w.getName())) {
					notfound = false;
					obj.getViews().set(j, view);
				}
			}
			if (notfound) {
				obj.getViews().add(view);
			}
		}
		// Rearranges views in order
		v = obj.getViews();
		// Selection sort by getOrder. For each slot i, the later view with the smallest order
		// strictly below the current one is swapped into i. Example orders [3,1,2]: slot 0 takes
		// the 1 giving [1,3,2], then slot 1 takes the 2 giving [1,2,3].
		for (int i = 0; (v != null) && (i < v.size() - 1); i++) {
			View first = v.get(i);
			int ord = first.getOrder();
			int min = -1;
			for (int j = i + 1; j < v.size(); j++) {
				View second = v.get(j);
				int o = second.getOrder();
				if (ord > o) {
					min = j;
					ord = o;
				}
			}
			// min stays -1 when no later view has a smaller order, so no swap happens. A found
			// index is always at least i+1, hence > 0.
			if (min > 0) {
				View second = v.get(min);
				v.set(i, second);
				v.set(min, first);
			}
		}
		// Re-applied to refresh the state depending on them
		obj.setViewMode(obj.getViewMode());
		obj.setDefaultLink(obj.getDefaultLink());
		obj.listUnselectAll(); // reset
		// Filter crosstabs by grant
		Map<String, Crosstab> ctb = obj.getCrosstabs();
		if (ctb != null) {
			// Keys to drop are collected first and removed in a second loop, because removing
			// entries from a HashMap while iterating its keySet would throw
			// ConcurrentModificationException.
			List<String> del = new ArrayList<>();
			for (String key : ctb.keySet()) {
				Crosstab c = ctb.get(key);
				if (!c.isGranted(g)) {
					del.add(key);
				}
			}
			for (String key : del) {
				ctb.remove(key);
			}
		}
		// Filter graph by grant
		Map<String, Graphic> gph = obj.getGraphs();
		if (gph != null) {
			// Same two-pass removal as for crosstabs, applied to graphs the grant may not see.
			List<String> del = new ArrayList<>();
			for (String key : gph.keySet()) {
				Graphic h = gph.get(key);
				if (!h.isGranted(g)) {
					del.add(key);
				}
			}
			for (String key : del) {
				gph.remove(key);
			}
		}
		// Filter print template by grant
		Map<String, PrintTemplate> pt = obj.getPrintTemplates();
		if (pt != null) {
			// Same two-pass removal, applied to print templates the grant may not use.
			List<String> del = new ArrayList<>();
			for (String key : pt.keySet()) {
				PrintTemplate p = pt.get(key);
				if (!p.isGranted(g)) {
					del.add(key);
				}
			}
			for (String key : del) {
				pt.remove(key);
			}
		}
		// Remove list actions when we are not in list instances
		if (!obj.isMainInstance() && !obj.isPanelInstance() && !obj.isHomeInstance()) {
			// These removals act on the collection returned by the grant, not on the object.
			g.getObjectActions().remove("addlist");
			g.getObjectActions().remove("listedit");
		}
	}

	/** load object definition from database **/
	private void loadFromDB(ObjectDB obj, String name, Grant g) throws Exception {
		// Translations are matched on the grant language or on 'ANY' in every translate join of
		// this method.
		String lang = g.getLang();
		// The row[n] indexes used below are positions in this select list: for example 0 is
		// obj_name, 9 is the parent's obj_name, 29 is the object's row_id and 33 is the name of
		// the field chosen as row id. Adding or reordering columns means renumbering every index
		// that follows.
		String sql = "select o.obj_name,o.obj_dbtable,o.obj_searchspec,o.obj_usets,t.tsl_help,"
				+ "t.tsl_value,o.obj_template_id,o.obj_dfltref,o.obj_distinct,p.obj_name,o.obj_srh_predef,"
				+ "o.obj_export,o.obj_copy,o.obj_title,o.obj_useform,o.obj_updall,o.obj_pagine,o.obj_refcount,"
				+ "o.obj_historic,o.obj_delall,o.obj_selrow,o.obj_nosearch,o.obj_listsearch,o.obj_icon,"
				+ "o.obj_printable,o.obj_followlink,o.obj_list_edit,o.obj_indexable,o.obj_script_id,o.row_id,"
				+ "o.obj_viewmode,o.obj_mergeable,o.obj_social,r.fld_name,o.obj_btn_reload,o.obj_btn_prefs,"
				+ "o.obj_btn_del,o.obj_btn_export,o.obj_btn_copy,o.obj_btn_listedit,o.obj_btn_listadd,"
				+ "o.obj_btn_updall,o.obj_btn_delall,o.obj_btn_merge,o.obj_btn_save,o.obj_btn_saveclose,"
				+ "o.obj_btn_close,o.obj_tree,o.obj_groupby,o.obj_tray,o.obj_dashboard from m_object o "
				+ "left outer join m_object p on (p.row_id=o.obj_extend_id) "
				+ "left outer join m_field r on (r.row_id=o.obj_rowid_id) "
				+ "left outer join m_translate t on (t.tsl_id=o.row_id and t.tsl_type='O' and "
				+ "(t.tsl_lang='" + lang + "' or t.tsl_lang='ANY')) "
				+ "where o.obj_name='" + name + "'";
		String parentName = null;
		String specificRowId = null;
		boolean listTree = false;
		// Outer-join columns are read with length() and without null checks, so this code relies
		// on query returning empty strings for SQL nulls.
		List<String[]> v = query(null, null, sql);
		if (!v.isEmpty()) {
			String[] row = v.get(0);

			// Only the first row is used. A row whose obj_name is not exactly the requested name
			// is treated as not found, and the object is left unfilled.
			if (!name.equals(row[0])) {
				AppLog.log("ECORED0001", getClass(), "loadFromDB", "Object " + name + " not found in repository", null, g);
				v.clear();
				return;
			}
			// obj_extend_id points to a parent object. An empty parent name means no inheritance.
			parentName = row[9].length() > 0 ? row[9] : null;
			// Object loaded from parent (Prefilled ObjectDB in ObjectData !)
			if (parentName != null) {
				// The parent definition is obtained first, from the cache or by recursive loading.
				// Its data then becomes this object's data, so the parent's fields, areas and
				// links are the starting point that this object's own rows extend or override.
				ObjectDB p = getClone(parentName, g, obj);
				obj.setData(p.getData());
				obj.setInheritedObject(parentName);
			}
			obj.setId(row[29]);
			obj.setName(row[0]);
			// obj_dbtable may carry a data source and a prefixed table name. ObjectDB parses it
			// into the two parts.
			obj.setDataSource(ObjectDB.parseDataSourceName(row[1]));
			obj.setTable(ObjectDB.parseTableName(row[1])); // table prefix managed
			// A failure to find the data source vendor is ignored and the vendor stays unset.
			try {
				obj.setDataSourceVendor(getDBVendor(obj.getDataSource()));
			} catch(Exception e) {}
			// An empty search spec becomes the always-true predicate "1=1".
			obj.setDefaultSearchSpec(Tool.isEmpty(row[2]) ? "1=1" : row[2]);
			obj.setTimeStamp("1".equals(row[3]));
			obj.setHelp(row[4].length() > 0 ? row[4] : null);
			// The translation holds "singular|plural" and [|] matches a literal pipe. Example:
			// "Order|Orders" gives display "Order" and plural "Orders". An empty value splits to
			// [""], so the display falls back to the object name and the plural falls back to that
			// display.
			String[] tsl = row[5].split("[|]");
			obj.setDisplay(tsl.length > 0 && tsl[0].length() > 0 ? tsl[0] : row[0]);
			obj.setPluralDisplay(tsl.length > 1 && tsl[1].length() > 0 ? tsl[1] : obj.getDisplay());
			// The same template row is fetched three times, differing only in the last two flags,
			// for the template, the UI template and the miniature.
			obj.setTemplate(CoreCache.getInstance().getTemplateById(row[6], true, false, false));
			obj.setUITemplate(CoreCache.getInstance().getTemplateById(row[6], true, true, false));
			obj.setUIMiniature(CoreCache.getInstance().getTemplateById(row[6], true, true, true));
			obj.setDefaultLink(row[7]);
			obj.setDistinct("1".equals(row[8]));
			obj.setPredefSearch("1".equals(row[10]));
			obj.setTitle(row[13]);
			obj.setForm("1".equals(row[14]));
			obj.setLimit("1".equals(row[16])); // obj_pagine
			obj.setRefCount("1".equals(row[17]));
			obj.setHistoric("1".equals(row[18]));
			obj.setSelectRow("1".equals(row[20]));
			// Inverted column: obj_nosearch = "1" disables menu search, and any other value
			// enables it.
			obj.setMenuSearch(!"1".equals(row[21])); // obj_nosearch
			obj.setListSearch("1".equals(row[22]));
			obj.setIconCode(row[23]);
			obj.setPrint("1".equals(row[24]));
			obj.setFollowLinks("1".equals(row[25]));
			obj.setIndexable("1".equals(row[27]));
			obj.setGroupByFields("1".equals(row[48]));
			obj.setMenuTray("1".equals(row[49]));
			obj.setMenuDashboard("1".equals(row[50]));
			// An empty view mode defaults to 'T'. Otherwise only the first character is kept.
			obj.setViewMode(row[30].length()==0 ? 'T' : row[30].charAt(0));
			// obj_social is read as a set of characters, and each flag is true when its character
			// occurs anywhere. Example: "1S" gives (true, false, true).
			obj.setSocial(row[32].indexOf("1")>=0, row[32].indexOf("2")>=0, row[32].indexOf("S")>=0);

			// Kept until the fields are created, where it decides whether the row id comes from
			// this named field or from the standard row_id.
			specificRowId = row[33];

			// Object actions managed at the object level:
			obj.getData().def.m_btn_reload = Action.getButtonVisibility(row[34], 'P');
			// getButtonVisibility returns a visibility code, and the second argument is the code
			// used by default. Object-level buttons here default to 'P', list buttons further down
			// to 'A'.
			obj.getData().def.m_btn_prefs = Action.getButtonVisibility(row[35], 'P');

			// List actions
			obj.getData().def.m_btn_del = Action.getButtonVisibility(row[36], 'P');

			// Special cases for compatibility with previous implementation
			char visExport = Action.getButtonVisibility(row[37], 'P');
			// Export is enabled only when obj_export is "1" and its button visibility is not 'H'.
			// The second argument is true only for 'P'. Example: obj_export "1" with visibility
			// 'A' gives setExport(true, false).
			obj.setExport("1".equals(row[11]) && visExport != 'H', visExport == 'P');

			char visCopy = Action.getButtonVisibility(row[38], 'P');
			obj.setCopy("1".equals(row[12]) && visCopy != 'H', visCopy == 'P');

			// List actions
			obj.getData().def.m_btn_listedit = Action.getButtonVisibility(row[39], 'A');
			obj.getData().def.m_btn_listadd = Action.getButtonVisibility(row[40], 'A');
			// obj_list_edit is passed as the raw string, unlike the boolean flags around it.
			obj.setListEdit(row[26]);

			// Special cases for compatibility with previous implementation
			char visUpdAll = Action.getButtonVisibility(row[41], 'P');
			char visDelAll = Action.getButtonVisibility(row[42], 'P');
			char visMerge = Action.getButtonVisibility(row[43], 'P');
			// Same pattern as export and copy: the legacy flag column and the button visibility
			// must both allow the action, and 'P' drives the second argument.
			obj.setUpdateAll("1".equals(row[15]) && visUpdAll != 'H', visUpdAll == 'P');
			obj.setDeleteAll("1".equals(row[19]) && visDelAll != 'H', visDelAll == 'P');
			obj.setMergeable("1".equals(row[31]) && visMerge != 'H', visMerge == 'P');

			// Fixed actions
			obj.setSave(row[44].length()>0 ? "1".equals(row[44]) : true);
			obj.setSaveAndClose(row[45].length()>0 ? "1".equals(row[45]) : true);
			obj.setClose(row[46].length()>0 ? "1".equals(row[46]) : true);
			obj.setSaveAndNew(true);
			obj.setSaveAndCopy(true);

			// List hierarchy
			listTree = "1".equals(row[47]);

			// A script document is attached only when the id is neither empty nor the default row
			// id. The script is renamed after this object and its module before being added.
			String docId = row[28];
			if (!Tool.isEmpty(docId) && !docId.equals(ObjectField.DEFAULT_ROW_ID)) {
				SharedScript s = CoreCache.getInstance().getDocScript(docId);
				if (s != null) {
					s.setModuleName(obj.getModuleName());
					s.setName(obj.getName());
					obj.addScript(s);
				} else {
					AppLog.log("ECORED0001", getClass(), "loadFromDB", "Unknown script in object " + name, null, g);
				}
			}
			v.clear();
			// Technical and default areas
			FieldArea techArea = loadFieldArea(obj, null);
			// loadFieldArea with null gets or creates the technical area at position 0, and with
			// "" the default area at position 1. Both exist before any field is placed.
			FieldArea deftArea = loadFieldArea(obj, "");

			//AVOID DOUBLE ROW_ID IN SPECIFIC CASE  - LOAD ONLY ROW_ID
			if (!Tool.isEmpty(specificRowId)) {
				ObjectField f = addField(obj, 0, specificRowId, 0, 0, null, null, null, null);
				if (f.getType() == ObjectField.TYPE_ID) {
					AppLog.log("ECORED0001", getClass(), "loadFromDB", "Specific row_id error (" + specificRowId + "): Technical Id is reserved, choose another type", null, g);
				}
				deftArea.addField(f);
			} else {
				techArea.addField(addField(obj, 0, "row_id", 0, 0, null, null, null, null));
			}
			// Timestamp fields get orders 10000 to 10030. addField inserts a field before the
			// first one with an equal or higher order, so these land after fields with lower
			// orders.
			if (obj.useTimeStamp()) {
				techArea.addField(addField(obj, 10000, "created_dt", 0, 0, null, null, null, null));
				techArea.addField(addField(obj, 10010, "created_by", 0, 0, null, null, null, null));
				techArea.addField(addField(obj, 10020, "updated_dt", 0, 0, null, null, null, null));
				techArea.addField(addField(obj, 10030, "updated_by", 0, 0, null, null, null, null));
			}
			// Field rows come ordered by obf_order, and rows with order 0 or less are excluded.
			// Index 23 (rf.fld_name) is the name of the foreign key through which a referenced
			// field is pulled, and 34 is the m_objfield row id.
			sql = "select f.fld_name,l.obf_ref_field_id,l.obf_ref_object_id,l.obf_dfault_order,l.obf_area_id,l.obf_card,l.obf_query,"
					+ "l.obf_order,l.obf_input,l.obf_fld_required,l.obf_fld_visible,l.obf_fld_updatable,l.obf_fld_research,l.obf_fld_researchreq,"
					+ "l.obf_fld_more,l.obf_fld_listmore,l.obf_fld_dfault,t.tsl_value,t.tsl_short_value,t.tsl_help,ro.obj_name,ro.obj_dbtable,"
					+ "a.tsl_value,rf.fld_name,rf.fld_dbname,b.tsl_value,ef.fld_dbname,fa.ofa_position,fa.ofa_name,fa.ofa_title,c.tsl_value,fa.ofa_template,fa.ofa_icon,fa.ofa_ui,l.row_id,l.obf_group_by "
					+ "from m_objfield l inner join m_object o on (o.row_id=l.obf_object_id) inner join m_field f "
					+ "on (f.row_id=l.obf_field_id) left outer join m_translate t on (t.tsl_id=l.row_id and "
					+ "t.tsl_type='L' and (t.tsl_lang='" + lang + "' or t.tsl_lang='ANY')) "
					+ "left outer join m_object ro on (ro.row_id=l.obf_ref_object_id) left outer join m_translate a on "
					+ "(a.tsl_id=ro.row_id and a.tsl_type='O' and (a.tsl_lang='" + lang + "' or a.tsl_lang='ANY')) "
					+ "left outer join m_field ef on (ef.row_id=ro.obj_rowid_id)"
					+ "left outer join m_field rf on (rf.row_id=l.obf_ref_field_id) left outer join m_translate b on "
					+ "(b.tsl_id=rf.row_id and b.tsl_type='F' and (b.tsl_lang='" + lang + "' or b.tsl_lang='ANY')) "
					+ "left outer join m_objfield_area fa on (fa.row_id=l.obf_area_id) left outer join m_translate c on "
					+ "(c.tsl_id=fa.row_id and c.tsl_type='Z' and (c.tsl_lang='" + lang + "' or c.tsl_lang='ANY')) "
					+ "where o.obj_name='" + name + "' and l.obf_order>0 order by l.obf_order asc";

			// v now holds one row per field declaration, and the list indexes below are positions
			// in this ordered result.
			v = query(null, null, sql);

			// Search referenced fields
			Map<Integer, Integer> parentFields = new HashMap<>(); // child -> parent
			// For a field pulled through a foreign key (both ref field and ref object set), this
			// finds the row whose field name equals that foreign key. The search goes backwards
			// first, so the nearest earlier row wins, and then forwards. parentFields maps child
			// row index to parent row index.
			for (int i = 0; i < v.size(); i++) {
				String[] fieldRow = v.get(i);
				String ref_field = fieldRow[1];
				String ref_object = fieldRow[2];
				if (ref_field.length() > 0 && ref_object.length() > 0) {
					String fk = fieldRow[23];
					boolean found = false;
					for (int j = i - 1; !found && j >= 0; j--) {
						String[] parentRow = v.get(j);
						if (parentRow[0].equals(fk)) {
							parentFields.put(i, j);
							found = true;
						}
					}
					// The forward search runs only when nothing was found before the current row.
					for (int j = i + 1; !found && j < v.size(); j++) {
						String[] parentRow = v.get(j);
						if (parentRow[0].equals(fk)) {
							parentFields.put(i, j);
							found = true;
						}
					}
					// An unresolved foreign key is reported to the audit tool and the log. The
					// field is still created, with its own name as full input.
					if (!found) {
						// Reference to an unknown parent field
						String err = "Unknown referenced field " + fk + " in object " + name + " for field " + fieldRow[0];
						AuditTool.runtimeIssue(AuditTool.LEVEL_ERROR, err, "ObjectInternal", obj.getId(), 0);
						AppLog.log("ECORED0001", getClass(), "loadFromDB", err, null, g);
					}
				}
			}

			// Calculate full input
			Map<Integer, String> fullInputs = new HashMap<>();
			// The full input is the field name prefixed by each ancestor's name, walking
			// parentFields upward. Example: row 2 "cntName" via row 1 "cusCntId", itself via row 0
			// "ordCusId", gives "ordCusId.cusCntId.cntName". Empty ancestor names are skipped.
			for (int i = 0; i < v.size(); i++) {
				String[] fieldRow = v.get(i);
				String path = fieldRow[0];
				for (Integer p = parentFields.get(i); p != null; p = parentFields.get(p)) {
					String fk = v.get(p)[0];
					if (!Tool.isEmpty(fk)) path = fk + "." + path;
				}
				fullInputs.put(i, path);
			}

			// Create the fields
			for (int i = 0; i < v.size(); i++) {
				// Three kinds of rows. A referenced field (ref field and ref object) is built with
				// the foreign key's name, column and label. A link field (ref object only) is
				// itself the foreign key and carries card and query. Any other row is a plain
				// field.
				String[] fieldRow = v.get(i);
				String field = fieldRow[0];
				String ref_field = fieldRow[1];
				String ref_object = fieldRow[2];
				int dft_order = Tool.parseInt(fieldRow[3], 0);
				String area_id = fieldRow[4];
				String card = fieldRow[5];
				String query = fieldRow[6];
				int order = Tool.parseInt(fieldRow[7], 0);
				String input = fieldRow[8];
				int group_by = Tool.parseInt(fieldRow[35], 0);
				// Empty override columns become null so addField leaves the field definition's own
				// value in place.
				String fld_required = fieldRow[9].length() > 0 ? fieldRow[9] : null;
				String fld_visible = fieldRow[10].length() > 0 ? fieldRow[10] : null;
				String fld_updatable = fieldRow[11].length() > 0 ? fieldRow[11] : null;
				String fld_research = fieldRow[12].length() > 0 ? fieldRow[12] : null;
				String fld_researchreq = fieldRow[13].length() > 0 ? fieldRow[13] : null;
				String fld_more = fieldRow[14].length() > 0 ? fieldRow[14] : null;
				String fld_listmore = fieldRow[15].length() > 0 ? fieldRow[15] : null;
				String fld_dfault = fieldRow[16].length() > 0 ? fieldRow[16] : null;
				String longDisp = fieldRow[17];
				String shortDisp = fieldRow[18];
				String help = fieldRow[19];

				ObjectField f;
				if (ref_field.length() > 0 && ref_object.length() > 0) {
					String refObj = fieldRow[20];
					String refdbtable = fieldRow[21];
					String refDisp = fieldRow[22].length() > 0 ? fieldRow[22] : refObj;
					String fk = fieldRow[23];
					String fkColumn = fieldRow[24];
					String fkDisp = fieldRow[25].length() > 0 ? fieldRow[25] : fk;
					String refIdCol = fieldRow[26];
					f = addField(obj, order, field, dft_order, group_by, true, refdbtable, fk, fkColumn, fkDisp, refObj, refDisp, refIdCol, null, null, input, fullInputs.get(i), fld_required, fld_visible, fld_updatable, fld_research, fld_researchreq, fld_more, fld_listmore, fld_dfault, longDisp, shortDisp, help);
				} else if (ref_object.length() > 0) {
					String refObj = fieldRow[20];
					String refdbable = fieldRow[21];
					String refDisp = fieldRow[22].length() > 0 ? fieldRow[22] : refObj;
					String refIdCol = fieldRow[26];
					f = addField(obj, order, field, dft_order, group_by, false, refdbable, null, null, null, refObj, refDisp, refIdCol, card, query, input, fullInputs.get(i), fld_required, fld_visible, fld_updatable, fld_research, fld_researchreq, fld_more, fld_listmore, fld_dfault, longDisp, shortDisp, help);

					// A foreign key pointing to this same object marks a possible tree list. The
					// flag is combined with obj_tree after all fields are loaded.
					if (refObj.equals(obj.getName())) {
						obj.setListTree(true);
					}
				} else {
					f = addField(obj, order, field, dft_order, group_by, input, fld_required, fld_visible, fld_updatable, fld_research, fld_researchreq, fld_more, fld_listmore, fld_dfault, longDisp, shortDisp, help);
				}

				// Field area management
				int faPosition = fieldRow[27].length() == 0 ? 1 : Integer.parseInt(fieldRow[27]);
				// The area position defaults to 1 when the field has no area row. A non-numeric
				// position throws and aborts the whole load.
				String faName = fieldRow[28];
				boolean faTitle = "1".equals(fieldRow[29]);
				String faDisp = fieldRow[30];
				String faTemplate = fieldRow[31];
				String faIcon = fieldRow[32];
				String faUI = fieldRow[33];
				// The area is looked up by position and created when missing. Its attributes are
				// rewritten whenever its current area id is empty or differs from the row's area
				// id, for example when a parent's area occupies the same position.
				FieldArea fa = obj.getFieldArea(faPosition);
				if (fa == null) {
					fa = new FieldArea("", "", faDisp, faPosition, faTitle);
					obj.getFieldAreas().add(fa);
				}
				if (Tool.isEmpty(fa.getAreaId()) || !fa.getAreaId().equals(area_id)) {
					fa.setId(area_id);
					fa.setName(faName);
					fa.setTemplate(faTemplate);
					fa.setUITemplate(faUI);
					fa.setIcon(faIcon);
					fa.setPosition(faPosition);
					fa.setTitleVisible(faTitle);
					fa.setDisplay(faDisp);
				}
				// Removes the field from any area before adding it to its own area
				for (FieldArea x : obj.getFieldAreas()) {
					// addField can return an existing field (an inherited one found by full input)
					// that already sits in some area. Removing it from every area first leaves it
					// in exactly one area after the add.
					x.removeField(f);
				}
				fa.addField(f);
				// The m_objfield row id is kept on the field. Crosstab axes look fields up by it,
				// and the link map queries by it.
				f.setObjectFieldId(fieldRow[34]);
			}
			v.clear();

			// Query-specific objects get no timestamps and are made read-only.
			if (obj.isQuerySpecific()) {
				obj.setTimeStamp(false);
				obj.setReadOnly(true); // pour éviter la mise à jour de l'objet par le moteur
				if (obj.getFields().isEmpty()) {
					// dynamisation des champs de cette requête pour créer les définitions de chaque champ
					ArrayList<ObjectField> fields = new ArrayList<>();
					// With no declared fields, the fields are derived by running the object's
					// search spec through query with a list to fill. All of them go into one area
					// with id "0" at position 0.
					query(obj.getDataSource(), null, obj.getSearchSpec(), null, 0, 1, 1, fields, false, false);
					obj.setFields(fields);
					FieldArea a = new FieldArea("0", "", obj.getDisplay(), 0, false);
					for (int i = 0; i < fields.size(); i++) {
						a.addField(fields.get(i));
					}
					obj.getFieldAreas().add(a);
				}
			}

			// Scripts
			if (obj.isScripted()) {
				// Shared scripts are found through usage rows keyed "ObjectInternal:<object id>",
				// ordered by script code. Codes the grant does not resolve are skipped.
				sql = "select s.scr_code from m_object o, m_script_usage u, m_script s where o.obj_name='" + name + "' and u.scu_object='ObjectInternal:" + obj.getId() + "' "
						+ "and s.row_id=u.scu_script_id order by s.scr_code asc";
				v = query(null, null, sql);
				for (int i = 0; i < v.size(); i++) {
					SharedScript s = g.getSharedScript(v.get(i)[0]);
					if (s != null) {
						obj.addSharedScript(s);
					}
				}
			}

			// Fields post-initialization
			boolean containsIndexable=false;
			// These flags record whether at least one field is indexable or groupable. Both are
			// combined with the object-level flags after the loop.
			boolean containsGroupBy=false;
			// The size is read again on every pass, so the virtual fields appended inside the loop
			// are visited too. They have the id type, so they add no further virtual field.
			for (int i = 0; i < obj.getFields().size(); i++) {
				ObjectField f = obj.getField(i);
				// The parent field is resolved only now, because every field has to exist before
				// getRefField can find it.
				f.setParentField(obj.getRefField(f));
				// Each field of the object type gets a hidden, read-only virtual
				// "row_metaobject_id" field whose display is that field's column.
				if (f.getType() == ObjectField.TYPE_OBJECT) {
					ObjectField virtual = new ObjectField(ObjectField.TYPE_ID, "row_metaobject_id", "");
					virtual.setInput("row_metaobject_id");
					virtual.setDBName("");
					virtual.setVisibility(ObjectField.VIS_HIDDEN);
					virtual.setUpdatable(ObjectField.UPD_READ_ONLY);
					virtual.setDisplay(f.getColumn());
					obj.getFields().add(virtual);
				}

				if (f.isIndexable()){
					containsIndexable=true;
				}

				if (f.canGroupBy()){
					containsGroupBy=true;
				}

				// Single and multi enum fields get their list items and, where transitions exist,
				// a state model.
				if (f.getType() == ObjectField.TYPE_ENUM || f.getType() == ObjectField.TYPE_ENUM_MULTI) {
					fieldListModel(obj, f, f.getListName(), g);
				}

				// The status field is the last unreferenced field with a state model, since each
				// match overwrites the previous one. Objects whose name ends with "Historic" never
				// set it here.
				if (!f.isReferenced() && f.getStateModel() != null && !obj.getName().endsWith("Historic")) {
					obj.setStatusField(f);
				}
			}
			// setRootField runs in a separate pass, after every parent field has been set in the
			// loop above.
			for (ObjectField f:obj.getFields()){
				f.setRootField();
			}

			// The object stays indexable only if its flag is set and at least one field is
			// indexable. The same rule applies to group-by.
			obj.setIndexable(obj.isIndexable() && containsIndexable);

			obj.setGroupByFields(obj.canGroupByFields() && containsGroupBy);

			// Order matters from here. Links come before setFunctId and the data maps. Areas are
			// loaded after the fields are placed. Displays and views need parents and links. The
			// link map needs the field row ids.
			loadLinks(obj);

			obj.setFunctId();
			loadDataMap(obj);

			loadFieldAreas(obj);

			// Rearrange fields areas in order
			for (int i = 0; i < obj.getFieldAreas().size(); i++) {
				// Areas are sorted by position. Each later area with a smaller position is swapped
				// into slot i, and the comparison continues with the new occupant. Example
				// [2,0,1]: slot 0 gives [0,2,1], then slot 1 gives [0,1,2].
				FieldArea a = obj.getFieldAreas().get(i);
				int p1 = a.getPosition();
				for (int j = i + 1; j < obj.getFieldAreas().size(); j++) {
					FieldArea b = obj.getFieldAreas().get(j);
					int p2 = b.getPosition();
					if (p1 > p2) {
						obj.getFieldAreas().set(j, a);
						obj.getFieldAreas().set(i, b);
						a = b;
						p1 = p2;
					}
				}
			}
			// A tree list requires both obj_tree and a field referencing this object.
			obj.setListTree(obj.isListTree() && listTree);
			if (obj.isListTree() && parentName != null) {
				// tree list: change the ref object for the self object
				for (int i = 1; i < obj.getFields().size(); i++) {
					// Index 0 is skipped. With inheritance, foreign keys that pointed to the
					// parent object are retargeted to this object so the tree links rows of the
					// child object.
					ObjectField f = obj.getField(i);
					if (f.getRefObjectName() != null && f.getRefObjectName().equals(parentName)) {
						f.setRefObjectName(obj.getName());
					}
				}
			}
			// Each remaining loader catches its own errors or runs after the fields and links it
			// depends on. enableGC(true) is the final step of a successful load.
			loadCtxHelps(obj);
			loadCrosstab(obj);
			loadGraph(obj);
			loadPrintTemplate(obj);
			loadAgenda(obj);
			loadPlaceMap(obj);
			loadTimesheet(obj);
			buildFieldsDisplay(obj, lang);
			makeViews(obj);
			loadCalculated(obj);
			obj.listUnselectAll();
			obj.prepareTemplate();
			loadConstraints(obj);
			loadLinkMap(obj);
			obj.enableGC(true);
		} else {
			AppLog.log("ECORED0001", getClass(), "loadFromDB", "Object " + name + " not found in repository", null, g);
			v.clear();
		}
	}

	/**
	 * The list items are loaded first. An empty or missing list is logged and the method returns
	 * without building any state model.
	 */
	private void fieldListModel(ObjectDB obj, ObjectField fld, String list, Grant g) throws Exception {
		fld.loadList(obj, list, g); // Set list items
		ObjectFieldList lst = fld.getList();
		if (lst == null || lst.getAllItems() == null || lst.getAllItems().isEmpty()) {
			AppLog.log("ECORED0001", getClass(), "fieldListModel", "Empty list " + list + " for field " + fld.getName() + " (language " + g.getLang() + ")");
			return;
		}

		// Objects whose name ends with "Historic" still get terminal flags on their list items but
		// no state model, no transition copies, no read-only flags and no state ids.
		boolean notHist = !obj.getName().endsWith("Historic");
		// Only fields that are not referenced get transitions, read from the cache by language and
		// list name.
		if (!fld.isReferenced()) {
			List<FieldStateTransition> fst = CoreCache.getInstance().getTransitions(g.getLang(), list);
			if (!Tool.isEmpty(fst)) {
				List<String> fromStates = new ArrayList<>();
				if (notHist) {
					fld.initStateModel();
				}
				for (FieldStateTransition t : fst) {
					// Each cached transition is copied into a new one, and groups are added to the
					// copy, so the cached transition itself is left unchanged.
					FieldStateTransition tran = notHist ? new FieldStateTransition() : null;
					if (tran != null) {
						fld.getStateModel().add(tran);
						tran.setId(t.getId());
						tran.setName(t.getName());
						tran.setFromState(t.getFromState());
						tran.setToState(t.getToState());
						tran.setCallbackMethod(t.getCallbackMethod());
						tran.setAlertId(t.getAlertId());
						tran.setActionId(t.getActionId());
						tran.setFromValue(t.getFromValue());
						tran.setToValue(t.getToValue());
						tran.setCallbackScript(t.getCallbackScript());
						tran.setCondition(t.getCondition());
						tran.setFromTerminal(t.isFromTerminal());
						tran.setFromReadOnly(t.isFromReadOnly());
						tran.setFromStateId(t.getFromStateId());
						tran.setToTerminal(t.isToTerminal());
						tran.setToReadOnly(t.isToReadOnly());
						tran.setToStateId(t.getToStateId());
						tran.setAction(t.getAction());
					}
					// Every from-state code is recorded so that states with no outgoing transition
					// can be marked terminal afterwards.
					fromStates.add(t.getFromState());
					EnumItem from = lst.getItem(t.getFromState(), true);
					from.setTerminal(t.isFromTerminal());
					if (tran != null) {
						from.setReadOnlyFields(t.isFromReadOnly());
						from.setStateId(t.getFromStateId());
					}
					EnumItem to = lst.getItem(t.getToState(), true);
					to.setTerminal(t.isToTerminal());
					if (tran != null) {
						to.setReadOnlyFields(t.isToReadOnly());
						to.setStateId(t.getToStateId());
					}
					// Group keys have the form "object:group". A group is kept when its object is
					// this object or one of its inherited objects. Example: "Order:SALES" on
					// object Order adds group SALES.
					List<String> og = t.getGroups();
					if (tran != null && !Tool.isEmpty(og)) {
						List<String> l = obj.getInheritedObjects();
						for (String key : og) {
							String[] k = key.split(":"); // obj name : group
							String object = k[0];
							String group = k[1];
							if (obj.getName().equals(object)) {
								tran.addGroup(group);
							} else {
								for (int i = 0; l != null && i < l.size(); i++) {
									if (l.get(i).equals(object)) {
										tran.addGroup(group);
									}
								}
							}
						}
					}
				}
				// Items never used as a from-state are terminal. Example: with transitions A→B and
				// B→C, item C gets terminal = true.
				List<EnumItem> items = fld.getList().getAllItems();
				for (int i = 0; i < items.size(); i++) {
					EnumItem item = items.get(i);
					if (!fromStates.contains(item.getCode())) {
						item.setTerminal(true);
					}
				}
			}
		}
	}

	/** Load the links for this object */
	protected void loadLinks(ObjectDB obj) {
		// Links are the incoming foreign keys: m_objfield rows whose referenced object is this
		// object, with no referenced field and a positive order. They are sorted by reference
		// order, then by translated object name.
		Grant g = obj.getGrant();
		String sql = "select o1.obj_name, f.fld_name, v.tsl_value, w.tsl_value, k.tsl_value, k.tsl_help, l.obf_card,"
				+ " l.obf_query, l.obf_ref_order, l.obf_visible, l.obf_copy, l.row_id, l.obf_associate,"
				+ " l.obf_input, o1.obj_dbtable, f.fld_dbname, l.obf_inline, l.obf_rendering, l.obf_cascad, o1.obj_icon"
				+ " from m_objfield l inner join m_object o1 on (o1.row_id = l.obf_object_id)"
				+ " inner join m_object o2 on (o2.row_id = l.obf_ref_object_id)"
				+ " inner join m_field f on (f.row_id = l.obf_field_id)"
				+ " left outer join m_translate v on (v.tsl_type='O' and v.tsl_id=o1.row_id and (v.tsl_lang='" + g.getLang() + "' or v.tsl_lang='ANY'))"
				+ " left outer join m_translate w on (w.tsl_type='F' and w.tsl_id=f.row_id and (w.tsl_lang='" + g.getLang() + "' or w.tsl_lang='ANY'))"
				+ " left outer join m_translate k on (k.tsl_type='K' and k.tsl_id=l.row_id and (k.tsl_lang='" + g.getLang() + "' or k.tsl_lang='ANY'))"
				+ " where o2.obj_name = '" + obj.getName() + "' and l.obf_ref_field_id is null and l.obf_order>0"
				+ " order by l.obf_ref_order asc, v.tsl_value asc";

		List<String> linkIds = new ArrayList<>();
		Map<String, String> linkInputs = new HashMap<>();
		int i = 0;
		for (String[] row : g.query(null, sql)) {
			String childObject = row[0];
			String fkName = row[1];
			// The object label is "singular|plural". The plural is preferred, then the singular,
			// then the object name. Example: "Client|Clients" gives "Clients".
			String[] tsl = row[2].split("[|]");
			// As the object's own display, an object with no translation is shown by its name
			String obj_display = tsl.length > 1 ? tsl[1] : tsl[0].length() > 0 ? tsl[0] : childObject;
			String fld_display = row[3];
			// The link label uses the same pipe format, and the plural falls back to the singular
			// when there is no pipe.
			tsl = row[4].split("[|]");
			String lnk_display = tsl[0];
			String lnk_plural = tsl.length > 1 ? tsl[1] : tsl[0];
			String help = row[5];
			String card = row[6];
			String ref_order = row[8];
			boolean visible = "1".equals(row[9]);
			boolean copy = "1".equals(row[10]);
			String link_id = row[11];
			// Association visibility defaults to 'H'. Rendering defaults to 'L' and cascade to
			// 'Z'.
			char assoc = Action.getButtonVisibility(row[12], 'H');
			String input = row[13];
			String dbtable = row[14];
			String column = row[15];
			boolean inline = "1".equals(row[16]);
			char render = row[17].length() > 0 ? row[17].charAt(0) : 'L';
			char cascad = row[18].length() > 0 ? row[18].charAt(0) : 'Z';
			String icon = row[19].length() > 0 ? row[19] : null;
			// A missing or non-numeric reference order falls back to the 1-based position of the
			// row in the result.
			int order = i + 1;
			try {
				order = Integer.parseInt(ref_order);
			} catch (Exception e) {}

			linkIds.add(link_id);
			linkInputs.put(link_id, input.length() > 0 ? input : fkName);
			Link link = new Link(obj, link_id, childObject, fkName, dbtable, column, obj_display, fld_display, lnk_display, lnk_plural, help, card, order, copy, assoc, visible, inline, cascad, icon, render);
			obj.getLinks().add(link);
			// Setting child link info in the same loop
			List<String[]> fks = g.query("select o2.obj_name, f.fld_name from m_object o, m_objfield l, m_field f, m_object o2"
					+ " where o.row_id = l.obf_object_id and f.row_id = l.obf_field_id and l.obf_ref_object_id = o2.row_id"
					+ " and l.obf_ref_field_id is null and f.fld_fonctid = '1' and f.fld_required = '1'"
					+ " and l.row_id <> " + link_id
					+ " and o.obj_name = '" + childObject + "'");
			// If the child object has exactly one other required functional-key foreign key, it is
			// recorded as the child link. Otherwise a pillbox rendering ('P') is forced back to
			// list rendering ('L').
			if (fks.size() == 1) {
				link.setChildLink(fks.get(0)[0], fks.get(0)[1]);
			} else if (render == 'P') {
				// Fallback
				AppLog.warning(ObjectLoader.class, "loadLinks", "Unsupported pillbox rendering in object " + obj.getName() + ", the link is not a simple N,N relationship => Forced to list rendering", null, null);
				link.setRendering('L');
			}
			i++;
		}
		// Displays are set only once every SQL link has been added.
		for (Link link : obj.getLinks()) {
			link.setDisplay();
		}

		// Metaobject pseudo-links are appended after the SQL links.
		loadMetaObjectLinks(obj);
	}

	/** Load the metaobject links */
	protected void loadMetaObjectLinks(ObjectDB obj) {
		// Pseudo links for field of type metaobject (N:M links)
		Grant g = obj.getGrant();
		// Grant entries have the form "object:field". Entries that do not split into exactly two
		// parts are skipped.
		List<String> mof = g.getMetaObjectFields();
		for (int i = 0; (mof != null) && (i < mof.size()); i++) {
			String[] mo = mof.get(i).split("[:]");
			if (mo.length == 2) {
				String object = mo[0];
				String field = mo[1];
				ObjectField f = g.getField(field, null, true);
				List<String> list = f != null ? f.getMetaObjectList() : null;
				if (!Tool.isEmpty(list)) {
					for (String limit : list) {
						// A pseudo-link is created when this object's name equals an entry of the
						// field's metaobject list (trimmed), unless a view with the link name
						// already exists.
						if (limit != null && obj.getName().equals(limit.trim())) {
							String link = object + ";row_metaobject_id";
							if (obj.getView(link) == null) {
								// Creation of a non SQL link (MetaObject Link) -> N:M Pseudo-links (the field is not really defined in SQL database)
								String[] row = g.querySingleRow("select t.tsl_value, o.obj_dbtable, l.obf_cascad, l.obf_copy, l.obf_ref_order, l.obf_visible, o.obj_icon"
										+ " from m_translate t, m_object o, m_objfield l, m_field f where o.row_id=t.tsl_id and o.obj_name='" + object + "' and t.tsl_type='O'"
										+ " and t.tsl_lang in ('ANY','" + g.getLang() + "') and l.obf_object_id=o.row_id and l.obf_field_id=f.row_id and f.fld_name='" + field + "'");
								if (row != null) {
									String[] tsl = row[0].split("[|]");
									String label = tsl[0];
									String plural = tsl.length > 1 ? tsl[1] : tsl[0];
									String table = row[1];
									char cascad = row[2].length() > 0 ? row[2].charAt(0) : 'Z';
									boolean copy = Tool.isTrue(row[3]);
									// A missing reference order becomes 100000, so the pseudo-link
									// sorts after ordered links.
									int order = row[4].length() > 0 ? Integer.parseInt(row[4]) : 100000;
									boolean visible = Tool.isTrue(row[5]);
									String icon = row[6].length() > 0 ? row[6] : null;
									// The link name ends with ";row_metaobject_id", which is the
									// suffix applyGrant uses to remove these links outside the
									// main instance.
									Link l = new Link(obj, link, object, "row_metaobject_id", table, "", label, "MetaObject", label, plural, "", "0,n", order, copy, 'H', visible, false, cascad, icon, 'L');
									l.setDisplay();
									obj.getLinks().add(l);
									// The pseudo-link becomes the default link when it is visible
									// and is the only link of the object.
									if (visible && obj.getLinks().size() == 1) {
										obj.setDefaultLink(link);
									}
									list = null;
								}
							}
						}
					}
				}
			}
		}
	}

	/** Rebuild the field display */
	protected void buildFieldsDisplay(ObjectDB obj, String lang) throws Exception {
		// addField marks a referenced field that has no label of its own by prefixing DISPLAY_SEP.
		// Here the marker is removed and the referenced-field labels up the parent chain are
		// added, for at most 10 levels.
		boolean fra = "FRA".equals(lang);

		int max = 10;
		// Index 0 is skipped.
		for (int i = 1; i < obj.getFields().size(); i++) {
			ObjectField f = obj.getField(i);
			String lib = f.getDisplay();
			if ((lib != null) && (lib.startsWith(DISPLAY_SEP))) {
				lib = lib.substring(DISPLAY_SEP.length());
				int n = 0;
				// In French the labels are appended, otherwise prepended. Example: marked " Name"
				// whose foreign key label is "Customer" becomes "Name Customer" in French and
				// "Customer Name" otherwise.
				for (ObjectField p = f; p.getParentField() != null && n < max; p = p.getParentField(), n++) {
					if (fra) { // FRANCAIS: parent displays appended after
						lib = lib + DISPLAY_SEP + p.getRefFieldDisplay();
					} else { // OTHERS: parent displays prepended before
						lib = p.getRefFieldDisplay() + DISPLAY_SEP + lib;
					}
				}
				f.setDisplay(lib);
			}
		}
	}

	/** Loads the data maps for this object */
	protected void loadDataMap(ObjectDB obj) throws Exception {
		// Rows are sorted by map name, then field order, and each run of rows with the same
		// dtm_name becomes one list passed to addDataMap.
		String sql = "select d.dtm_name, o.obj_name, f.fld_name, x.obj_name, y.fld_name, d.dtm_type,"
				+ " a.obf_order, f.fld_type, a.obf_ref_field_id, b.obf_ref_field_id, a.obf_input, b.obf_input"
				+ " from m_datamap d, m_objfield a, m_object o, m_field f, m_objfield b, m_object x, m_field y"
				+ " where d.dtm_obf_id = a.row_id and a.obf_object_id = o.row_id and a.obf_field_id = f.row_id"
				+ " and d.dtm_obfmap_id = b.row_id and b.obf_object_id = x.row_id and b.obf_field_id = y.row_id"
				+ " and o.obj_name = '" + obj.getName() + "' order by d.dtm_name asc, a.obf_order asc";
		List<String[]> v = query(null, null, sql);
		if (!v.isEmpty()) {
			String current = null;
			List<Datamap> list = null;
			boolean first = true;
			// index counts the map groups from 0, in the same order in which the lists are passed
			// to addDataMap.
			int index = -1;
			for (int i = 0; i < v.size(); i++) {
				String[] row = v.get(i);
				String name = row[0];
				String objectA = row[1];
				String fieldA = row[2];
				String objectB = row[3];
				String fieldB = row[4];
				char typeMap = row[5].charAt(0);
				int typeField = Integer.parseInt(row[7]);
				String relFieldIdA=row[8];
				String relFieldIdB=row[9];
				String inputA = row[10];
				String inputB = row[11];

				// An explicit input wins. Otherwise a referenced field is prefixed with its
				// foreign key name, found by one extra query per row.
				if(inputA.length() > 0){
					fieldA = inputA;
				} else if (relFieldIdA.length() > 0) {
					String refField = simpleQuery(null, null, "select fld_name from m_field where row_id="+relFieldIdA);
					fieldA = refField + "." + fieldA;
				}

				if(inputB.length() > 0){
					fieldB = inputB;
				} else if (relFieldIdB.length() > 0) {
					String refField = simpleQuery(null, null, "select fld_name from m_field where row_id="+relFieldIdB);
					fieldB = refField + "." + fieldB;
				}

				// A new map name flushes the previous group and starts a new list. Example: names
				// m1, m1, m2 give a two-row list with index 0 and a one-row list with index 1.
				if (current == null || !current.equals(row[0])) {
					if (list != null) {
						obj.addDataMap(list);
					}
					list = new ArrayList<>();
					current = row[0];
					first = true;
					index++;
				}
				Datamap d = new Datamap(name, objectA, fieldA, typeMap, objectB, fieldB);
				// Only the first row of each group that is not DTM_IN and not an id field tags its
				// input field with the group index.
				if (first && typeMap != Datamap.DTM_IN && typeField != ObjectField.TYPE_ID) {
					obj.getInput(fieldA).setDataMap(index);
					first = false;
				}
				list.add(d);
			}
			// The last group is flushed after the loop, since no later name change triggers it.
			if (current != null && list != null) {
				obj.addDataMap(list);
			}
			v.clear();
		}
	}

	/**
	 * For each foreign key field, m_link_map rows keyed by its m_objfield row id become
	 * LinkDatamap entries. One try wraps the whole loop, so an error logs and skips the remaining
	 * foreign keys.
	 */
	protected void loadLinkMap(ObjectDB obj) {
		String sql = null;
		try {
			// The row ids used in the link-map queries were set by loadFromDB through
			// setObjectFieldId, so this runs after the fields are created.
			List<ObjectField> fks = obj.getForeignKeys();
			for (int i = 0; (fks != null) && (i < fks.size()); i++) {
				ObjectField fk = fks.get(i);
				sql = "select f1.fld_name, n1.fld_name, l1.obf_input, f2.fld_name, n2.fld_name, l2.obf_input, f2.fld_dbname,m.lmp_value from m_link_map m "
						+ "inner join m_objfield l1 on (l1.row_id = m.lmp_obf_id) "
						+ "inner join m_field f1 on (f1.row_id = l1.obf_field_id) "
						+ "left outer join m_field n1 on (n1.row_id = l1.obf_ref_field_id) "
						+ "inner join m_objfield l2 on (l2.row_id = m.lmp_obfmap_id)"
						+ " inner join m_field f2 on (f2.row_id = l2.obf_field_id)"
						+ " left outer join m_field n2 on (n2.row_id = l2.obf_ref_field_id) where m.lmp_link_id = " + fk.getObjectFieldId();
				List<String[]> w = query(null, null, sql);
				for (int j = 0; j < w.size(); j++) {
					String[] dm = w.get(j);
					String field1 = dm[0];
					String reffield1 = dm[1];
					String input1 = dm[2];
					String field2 = dm[3];
					String reffield2 = dm[4];
					String input2 = dm[5];
					String col2=dm[6];
					String value = dm[7];

					// Field names are resolved as in loadDataMap: an input wins, otherwise the
					// referenced field name is prefixed with a dot.
					if(input1.length() > 0){
						field1 = input1;
					} else if (reffield1.length() > 0) {
						field1 = reffield1+"."+field1;
					}

					if(input2.length() > 0){
						field2 = input2;
					} else if (reffield2.length() > 0) {
						field2 = reffield2+"."+field2;
					}

					// Each entry gets the foreign key's referenced object, this object, the
					// foreign key input, the mapped field and column, the source field and the
					// fixed value.
					fk.addLinkDataMap(new LinkDatamap(fk.getRefObjectName(),obj.getName(), fk.getInput(), field2, col2,field1, value));
				}
				w.clear();
			}
		} catch (Exception e) {
			AppLog.log("ECORED0001", getClass(), "loadLinkMap", (String) null, e, obj.getGrant());
		}
	}

	/** Add a field */
	protected ObjectField addField(ObjectDB obj, int order, String name, int dft_order, int group_by, boolean ref, String refTable, String refName, String refColumn, String refDisp, String refObject, String refObjectDisp, String refRowIdCol, String card, String query, String input, String fullinput, String required, String visible, String updatable, String research, String researchreq, String more, String listmore, String dfault, String disp, String shortDisp, String help) throws Exception {
		// Returns null when the object has no grant. A missing input defaults to name, or to
		// "refName.name" for a referenced field.
		ObjectField f = null;
		if (obj.getGrant() != null) {
			// Doit etre initialise !!
			if (Tool.isEmpty(input))
				input = Tool.isEmpty(refName) ? name : refName + "." + name;
			// An existing field with the same full input (for example an inherited one) is reused
			// and overridden. A new field goes before the first field whose order is equal or
			// higher. Example: orders [0,10,20] plus 15 puts the new field at index 2.
			f = obj.getField(fullinput, false);
			if (f == null) {
				List<ObjectField> fs = obj.getFields();
				f = new ObjectField();
				boolean done = false;
				for (int i = 0; !done && i < fs.size(); i++) {
					ObjectField ff = fs.get(i);
					if (ff.getOrderInObject() >= order) {
						fs.add(i, f);
						done = true;
					}
				}
				if (!done) {
					fs.add(f);
				}
			}

			// f is passed to the grant's getField before the object-level settings below, so those
			// settings take precedence over anything that call sets on f.
			obj.getGrant().getField(name, f, true);

			f.setRef(ref);

			f.setRefDataSource(ObjectDB.parseDataSourceName(refTable));
			f.setRefTable(ObjectDB.parseTableName(refTable)); // table prefix managed
			f.setRefObjectName(refObject);
			f.setRefObjectDisplay(refObjectDisp);
			f.setRefFieldName(refName);
			f.setRefFieldDBName(refColumn);
			f.setRefFieldDisplay(refDisp);
			f.setCard(card);
			f.setRefSearchSpec(query);
			f.setOrderInObject(order);

			// Default referenced row id column
			if (refRowIdCol != null && refRowIdCol.length() == 0) {
				// An empty referenced row-id column means "row_id". A null value is left null for
				// plain fields.
				refRowIdCol = "row_id";
			}
			f.setRefRowId(refRowIdCol);

			f.setInput(input);
			f.setFullInput(fullinput);
			f.setOrderDefault(dft_order);
			f.setGroupByOrderDefault(group_by,obj);
			// Referenced fields are forced read-only, both currently and by default.
			if (f.isReferenced()) {
				f.setUpdatable(ObjectField.UPD_READ_ONLY);
				f.setUpdatableDefault(ObjectField.UPD_READ_ONLY);
			}

			// Fields with a list operator are registered on the object
			if(f.getListOperator() != ObjectField.LIST_NONE && !Tool.isEmpty(f.getDBName())) {
				// Only fields that have a list operator and a database column are registered.
				obj.addListOperationField(f);
			}

			// Allows to style this field
			setStyle(obj, f);
			// Each non-null override sets both the current and the default value. A non-numeric
			// value throws and is logged, and the overrides after it in this block are skipped.
			try {
				if (required != null) {
					boolean b = "1".equals(required);
					f.setRequired(b);
					f.setRequiredDefault(b);
				}
				if (visible != null) {
					int vis = Integer.parseInt(visible);
					f.setVisibility(vis);
					f.setVisibilityDefault(vis);
				}
				if (updatable != null) {
					int upd = Integer.parseInt(updatable);
					f.setUpdatable(upd);
					f.setUpdatableDefault(upd);
				}
				if (research != null) {
					int s = Integer.parseInt(research);
					f.setSearch(s);
					f.setSearchDefault(s);
				}
				if (researchreq != null) {
					int s = Integer.parseInt(researchreq);
					f.setSearchRequired(s);
					f.setSearchRequiredDefault(s);
				}
				if (more != null) {
					f.setMore(Tool.isTrue(more));
				}
				if (listmore != null) {
					f.setListMore(Tool.isTrue(listmore));
					f.setListMoreDefault(f.isListMore());
				}
				if (dfault != null) {
					f.setDefault(dfault);
				}
			} catch (Exception e) {
				AppLog.log("ECORED0001", getClass(), "addField", "Unable to override field property", e, null);
			}
			// An explicit label wins. A referenced field without one gets the DISPLAY_SEP marker
			// that buildFieldsDisplay later expands.
			if (!Tool.isEmpty(disp)) {
				f.setDisplay(disp);
			} else if (f.isReferenced()) {
				f.setDisplay(DISPLAY_SEP + f.getDisplay());
			}
			if (!Tool.isEmpty(shortDisp)) {
				f.setShortDisplay(shortDisp);
			}
			if (!Tool.isEmpty(help)) {
				f.setHelp(help);
			}
		}
		return f;
	}

	/**
	 * Load the areas of this object
	 * @param obj Object
	 * @throws Exception
	 */
	public void loadFieldAreas(ObjectDB obj) throws Exception {
		// Areas are matched by the name prefix "<object>-" and ordered by position. Areas of
		// inherited objects are appended after this object's own areas.
		List<String[]> ids = query(null, null, "select row_id from m_objfield_area where ofa_name like '" + obj.getName() + "-%' order by ofa_position asc");
		List<String> p = obj.getInheritedObjects();
		if (!Tool.isEmpty(p)) {
			for (String parent : p) {
				List<String[]> pids = query(null, null, "select row_id from m_objfield_area where ofa_name like '" + parent + "-%' order by ofa_position asc");
				ids.addAll(pids);
			}
		}
		// Each area is loaded by id into the area at its position. A parent area at a position
		// already taken has a different id and therefore rewrites that area's attributes.
		for (int i = 0; i < ids.size(); i++) {
			loadFieldArea(obj, ids.get(i)[0]);
		}
	}

	/**
	 * Get or create an area of this object
	 * @param obj Object
	 * @param num Area number
	 * @return Field area
	 * @throws Exception
	 */
	public FieldArea loadFieldArea(ObjectDB obj, int num) throws Exception {
		// Returns this object's area at position num, else the first inherited object's area at
		// that position, else null.
		String id = simpleQuery(null, null, "select row_id from m_objfield_area where ofa_name like '" + obj.getName() + "-%' and ofa_position=" + num);
		List<String> p = obj.getInheritedObjects();
		if (Tool.isEmpty(id) && p != null) {
			for (int i = 0; Tool.isEmpty(id) && i < p.size(); i++) {
				id = simpleQuery(null, null, "select row_id from m_objfield_area where ofa_name like '" + p.get(i) + "-%' and ofa_position=" + num);
			}
		}
		return !Tool.isEmpty(id) ? loadFieldArea(obj, id) : null;
	}

	/** Load an area of this object */
	private FieldArea loadFieldArea(ObjectDB obj, String areaId) throws Exception {
		// A null id means the technical area, at position 0 with "T" as first constructor
		// argument.
		if (areaId == null) {
			// Technical area
			FieldArea fa = obj.getFieldArea(0);
			if (fa == null) {
				fa = new FieldArea("T", "", null, 0, false);
				obj.getFieldAreas().add(fa);
			}
			return fa;
		}
		// Default area (for compatibility)
		if (areaId.length() == 0) {
			// An empty id means the default area at position 1, created when missing.
			FieldArea fa = obj.getFieldArea(1);
			if (fa == null) {
				fa = new FieldArea("", "", null, 1, false);
				obj.getFieldAreas().add(fa);
			}
			return fa;
		}
		// Unlike the other translate joins here, only the exact grant language is matched, not
		// 'ANY'.
		String sql = "select a.ofa_position, a.ofa_name, a.ofa_title, t.tsl_value, a.ofa_template, a.ofa_ui, a.ofa_icon "
				+ "from m_objfield_area a left outer join m_translate t on (t.tsl_id=a.row_id and t.tsl_type='Z' "
				+ "and t.tsl_lang='" + obj.getGrant().getLang() + "') where a.row_id=" + areaId;
		String[] row = querySingleRow(null, null, sql, null);
		// An unknown area id falls back to the default area at position 1.
		if (Tool.isEmpty(row)) {
			// Default area (for compatibility)
			FieldArea fa = obj.getFieldArea(1);
			if (fa == null) {
				fa = new FieldArea("", "", null, 1, false);
				obj.getFieldAreas().add(fa);
			}
			return fa;
		}
		// User area
		int position = Integer.parseInt(row[0]);
		String name = row[1];
		boolean title = "1".equals(row[2]);
		String display = row[3];
		String template = row[4];
		String ui = row[5];
		String icon = row[6];
		FieldArea fa = obj.getFieldArea(position);
		if (fa == null) {
			fa = new FieldArea("", "", display, position, title);
			obj.getFieldAreas().add(fa);
		}
		// The area at this position is reused, and its attributes are rewritten only when its id
		// is empty or different.
		if (Tool.isEmpty(fa.getId()) || !fa.getId().equals(areaId)) {
			fa.setId(areaId);
			fa.setName(name);
			fa.setDisplay(display);
			fa.setTitleVisible(title);
			fa.setPosition(position);
			fa.setTemplate(template);
			fa.setUITemplate(ui);
			fa.setIcon(icon);
		}
		return fa;
	}

	/**
	 * Adds a plain field with no overrides, using the name as full input.
	 */
	protected ObjectField addField(ObjectDB obj, int order, String name, int dft_order, int group_by, String input, String longDisp, String shostDisp, String help) throws Exception {
		return addField(obj, order, name, dft_order, group_by, false, null, null, null, null, null, null, null, null, null, input, name/*fullinput*/, null/*required*/, null/*visible*/, null/*updatable*/, null/*search*/, null/*searchreq*/, null, null, null/*dfault*/, longDisp, shostDisp, help);
	}

	/**
	 * Adds a plain field with the given overrides, using the name as full input.
	 */
	protected ObjectField addField(ObjectDB obj, int order, String name, int dft_order, int group_by, String input, String required, String visible, String updatable, String research, String researchreq, String more, String listmore, String dfault, String longDisp, String shostDisp, String help) throws Exception {
		return addField(obj, order, name, dft_order, group_by, false, null, null, null, null, null, null, null, null, null, input, name, required, visible, updatable, research, researchreq, more, listmore, dfault, longDisp, shostDisp, help);
	}

	// Allows to style this field
	protected void setStyle(ObjectDB obj, ObjectField f) throws Exception {
		// Styles are looked up for (object, field), then (object, "*"), then ("*", field), then
		// ("*", "*"), and the first non-null list is used.
		List<FieldStyle> styles = CoreCache.getInstance().getFieldStyles(obj.getName(), f.getName());
		if (styles == null) {
			styles = CoreCache.getInstance().getFieldStyles(obj.getName(), "*");
		}
		if (styles == null) {
			styles = CoreCache.getInstance().getFieldStyles("*", f.getName());
		}
		if (styles == null) {
			styles = CoreCache.getInstance().getFieldStyles("*", "*");
		}
		if (styles != null) {
			for (FieldStyle style : styles) {
				f.addStyle(style);
			}
		} else {
			// When no style is found at all, a default style with "*" is added.
			f.addStyle("*", null, null, "", "");
		}
	}

	protected void makeViews(ObjectDB obj) throws Exception {
		List<Link> r = obj.getLinks();
		for (int i = 0; i < r.size(); i++) {
			Link link = r.get(i);
			// One view per link, named "<object>;<field>". applyGrant relies on this name to drop
			// a view with its link.
			String name = link.getObjectName() + ";" + link.getFieldName();
			View view = new View();
			view.setName(name);
			HashMap<String, String> display = new HashMap<>();
			// The display map has a single entry keyed by the grant language.
			display.put(StringIntern.getValue(obj.getGrant().getLang()), StringIntern.getValue(link.getDisplay()));
			view.setDisplay(display);
			view.setTemplate("[AREA:1]");
			view.setOrder(link.getOrder());
			view.addItem("", 1, 'P', name, null, null, false, null);
			// The icon costs one query per link, read from the linked object's row.
			view.setIcon(obj.getGrant().simpleQuery("select obj_icon from m_object where obj_name='" + link.getObjectName() + "'"));
			// A view with the same name is replaced in place; otherwise the new view is appended.
			boolean notfound = true;
			for (int j = 0; notfound && (j < obj.getViews().size()); j++) {
				View w = obj.getViews().get(j);
				if (view.getName().equals(w.getName())) {
					notfound = false;
					obj.getViews().set(j, view);
				}
			}
			if (notfound) {
				obj.getViews().add(view);
			}
		}
	}

	/** Loads the contextual helps. */
	protected void loadCtxHelps(ObjectDB obj) throws Exception {
		try {
			// Only helps in the exact grant language are loaded.
			String sql = "select och_context, och_help from  m_objectctxhelp where  och_object_id = " + obj.getId() + " "
					+ "and och_lang = '" + obj.getGrant().getLang() + "' order by och_context";
			List<ObjectCtxHelp> chs = new ArrayList<>();
			List<String[]> v = query(null, null, sql);
			for (int i = 0; i < v.size(); i++) {
				String[] row = v.get(i);
				// The context string is kept whole and also split on ";" into its parts.
				ObjectCtxHelp ch = new ObjectCtxHelp(row[0], row[0].split(";"), row[1]);
				chs.add(ch);
			}
			v.clear();
			obj.setCtxHelps(chs);
		} catch (Exception e) {
			// On error the helps list is not set on the object.
			AppLog.log("ECORED0001", getClass(), "loadCtxHelps", "Contextual help definition error for object " + obj.getName(), e);
		}
	}

	/** Loads the graphs. */
	protected void loadGraph(ObjectDB obj) throws Exception {
		try {
			// Each graph also needs an axis query, plus a group query when it is grantable.
			String sql = "select distinct h.gph_name,l.tsl_value,h.gph_width,h.gph_height,h.gph_ymin,h.gph_yscale,"
					+ " h.gph_visible, h.gph_grantable, h.row_id from m_object o"
					+ " inner join m_graph h on (h.gph_object_id = o.row_id)"
					+ " left outer join m_translate l on (l.tsl_id = h.row_id and l.tsl_type = 'G' and l.tsl_lang = '" + obj.getGrant().getLang() + "')"
					+ " where o.obj_name = '" + obj.getName() + "' order by h.gph_name";
			List<String[]> v = query(null, null, sql);

			for (int i = 0; i < v.size(); i++) {
				String[] row = v.get(i);
				String gph_name = row[0];
				String gph_display = row[1].length() > 0 ? row[1] : row[0];
				int gph_width = Integer.parseInt(row[2]);
				int gph_height = Integer.parseInt(row[3]);
				boolean gph_visible =  "1".equals(row[6]);
				boolean gph_grant= "1".equals(row[7]);
				String gph_id = row[8];

				Graphic g = new Graphic(obj,gph_name,gph_display, gph_width, gph_height, gph_visible, gph_grant);
				sql = "select a.gax_type, a.gax_method, a.gax_chart, f.fld_name, a.gax_color, a.gax_alpha, a.gax_order from m_graph_axis a, m_field f, m_graph g, m_object o "
						+ "where a.gax_field_id = f.row_id and a.gax_graph_id = g.row_id and g.gph_object_id = o.row_id and o.obj_name = '" + obj.getName() + "' "
						+ "and g.gph_name = '" + gph_name + "' order by a.gax_order";
				List<String[]> a = query(null, null, sql);

				for (int j = 0; a != null && j < a.size(); j++) {
					String q[] = a.get(j);
					char type = q[0].charAt(0);
					// An empty method or chart becomes '\0'.
					char method = q[1].length() > 0 ? q[1].charAt(0) : '\0';
					char chart = q[2].length() > 0 ? q[2].charAt(0) : '\0';
					String field = q[3];
					// The stored color is prefixed with "#" before conversion.
					String color = "#" + q[4];

					Graphic.Axis axis = g.addAxis("axis"+j, type, method, chart, field, field);
					axis.addSerie(field, field, Tool.toColor(color), true);
					// Every axis sets the graph visible and rewrites the graph type, so the last
					// axis decides the type.
					g.setVisible(true);
					g.setGraphicType(Graphic.convertTypeToSerie(chart, "bar"));
				}
				if (a != null) {
					a.clear();
				}

				obj.addGraph(g);
				// Graph groups are read only for grantable graphs.
				if(g.isGrantable()){
					sql="select g.grp_name  from m_group g, m_graph_group gg where gg.gpg_group_id=g.row_id and gg.gpg_graph_id="+gph_id;
					List<String[]> grp = query(null, null, sql);
					for (int j =0; j< grp.size(); j++) {
						g.addGrantedGroup(grp.get(j)[0]);
					}
				}
			}
			v.clear();
		} catch (Exception e) {
			// One try covers all graphs, so an error stops the remaining graphs while those
			// already added stay.
			AppLog.log("ECORED0001", getClass(), "loadGraph", "Graph definition error for object " + obj.getName(), e);
		}
	}

	/** Loads the crosstabs. */
	protected void loadCrosstab(ObjectDB obj) throws Exception {
		try {
			// The group join gives one row per crosstab and group. The first row builds the
			// crosstab and its axes, and the following rows only add groups. Example: a crosstab
			// granted to A and B gives two rows, one build and two groups.
			String sql = "select distinct h.ctb_name,l.tsl_value,h.ctb_function,h.ctb_visible,h.ctb_fixedcolors,h.row_id,h.ctb_precision,"
					+ "h.ctb_subtotal,h.ctb_totalcolor,h.ctb_grantable,g.grp_name,h.ctb_caption from m_object o "
					+ "inner join m_crosstab h on (h.ctb_object_id=o.row_id) left outer join m_translate l on "
					+ "(l.tsl_id=h.row_id and l.tsl_type='C' and (l.tsl_lang='" + obj.getGrant().getLang() + "' or l.tsl_lang='ANY')) "
					+ "left outer join m_crosstab_group cg on (cg.ctg_crosstab_id=h.row_id) "
					+ "left outer join m_group g on (cg.ctg_group_id=g.row_id) where o.obj_name = '" + obj.getName() + "' "
					+ "order by h.ctb_name asc";

			List<String[]> v = query(null, null, sql);

			for (String[] row : v) {
				String ctb_name = row[0];
				// An existing crosstab is found by name, so the later rows skip the build.
				Crosstab c = obj.getCrosstab(ctb_name);
				if (c == null) {
					String ctb_display = row[1].length() > 0 ? row[1] : row[0];
					char ctb_function = row[2].charAt(0);
					char ctb_visible = Action.getButtonVisibility(row[3], 'A');
					// Fixed colors are on unless the column is exactly "0", so an empty value also
					// counts as on.
					boolean ctb_fixcol = !"0".equals(row[4]);
					String ctb_id = row[5];
					int ctb_precision = row[6].length() > 0 ? Integer.parseInt(row[6]) : 0;
					boolean ctb_subtot = "1".equals(row[7]);
					String ctb_totcol = row[8];
					boolean ctb_grant = "1".equals(row[9]);
					String ctb_caption = row[11];

					c = new Crosstab(ctb_id, obj, ctb_name, ctb_display, ctb_function, ctb_visible, ctb_fixcol, ctb_grant);
					c.setPrecision(ctb_precision);
					c.setSubtotalVisible(ctb_subtot);
					c.setSubtotalColor(ctb_totcol);
					c.setCaption(ctb_caption);
					obj.addCrosstab(c);

					// crosstab elements
					sql = "select a.cax_type,a.cax_order,obf.row_id,a.cax_function,a.cax_chart,a.cax_precision,a.cax_subtotal,a.cax_formula,l.tsl_value,a.cax_hidden "
							+ "from m_crosstab_axis a inner join m_crosstab x on (a.cax_crosstab_id=x.row_id) "
							+ "inner join m_object o on (x.ctb_object_id=o.row_id) left outer join m_translate l on "
							+ "(l.tsl_id=a.row_id and l.tsl_type='X' and (l.tsl_lang='" + obj.getGrant().getLang() + "' or l.tsl_lang='ANY')) "
							+ "left outer join m_objfield obf on (a.cax_objfield_id=obf.row_id) "
							+ "where a.cax_order > 0 and o.obj_name = '" + obj.getName() + "' and x.ctb_name = '" + ctb_name + "' "
							+ "order by a.cax_order asc";

					// Only axes with a positive order are loaded, in order.
					List<String[]> a = query(null, null, sql);
					for (int j = 0; a != null && j < a.size(); j++) {
						String[] q = a.get(j);
						char type = q[0].charAt(0);
						int order = Tool.parseInt(q[1], 0);
						String obfId = q[2];
						String funct = q[3];
						String chart = q[4];
						int prec = Tool.parseInt(q[5], 0);
						boolean subt = Tool.parseBoolean(q[6], false);
						String expr = q[7];
						String disp = q[8];
						boolean hidden = Tool.parseBoolean(q[9], false);

						// Try to detect the axis field
						ObjectField f = obj.getFieldByObjectFieldId(obfId);
						// Without a matching field the axis becomes a formula axis with method 'F'
						// and input "_formula_"+type+order, for example "_formula_V3". With a
						// field, the axis function falls back to the crosstab's method.
						String fullInput = (f == null) ? "_formula_" + type + order : f.getFullInput();
						char method = (f == null) ? 'F' : (funct.length() > 0 ? funct.charAt(0) : c.getMethod());
						disp = !Tool.isEmpty(disp) ? disp : ((f == null) ? "" : f.getDisplay());
						c.addAxis(fullInput, type, order, f, obj, method, chart, prec, subt, expr, disp, hidden);
					}
					if (a != null) {
						a.clear();
					}

					// set crosstab type according to axis graphic type
					Graphic gph = c.getGraphic();
					// Each value axis sets its own graphic axis type, and the graphic type ends as
					// the chart of the last value axis.
					if (gph != null) {
						List<Crosstab.Axis> valuesAxis = c.getValueAxis(false);
						gph.resetGraphicAxisType();
						for (int j = 0; j < valuesAxis.size(); j++) {
							Crosstab.Axis axis = valuesAxis.get(j);

							gph.setGraphicAxisType(j, axis.m_chart);
							gph.setGraphicType(axis.m_chart);
						}
					}
				}
				// Crosstab grant management
				if (c.isGrantable()) {
					// Every row of a grantable crosstab adds its group.
					String group = row[10];
					c.addGrantedGroup(group);
				}
			}
			v.clear();
		} catch (Exception e) {
			AppLog.log("ECORED0001", getClass(), "loadCrosstab", "Crosstab definition error for object " + obj.getName(), e);
		}
	}

	/** Loads the calendars. */
	protected void loadAgenda(ObjectDB obj) throws Exception {
		String agd_name = null;
		try {
			// The inner joins drop agendas without a date field or first label field.
			String sql = "select a.agd_name,a.agd_opendays,a.agd_start_hr,a.agd_end_hr,a.agd_flying,"
					+ "d.fld_name,a.agd_duration_id,a.agd_group_id,a.agd_user_id,"
					+ "l.fld_name,a.agd_label2_id,a.agd_label3_id,a.agd_label4_id,a.agd_label5_id,a.agd_quantum,a.row_id "
					+ "from m_agenda a, m_field d, m_field l where a.agd_object_id=" + obj.getId() + " and a.agd_date_id=d.row_id " + " and a.agd_label1_id=l.row_id order by a.agd_name";
			List<String[]> v = query(null, null, sql);
			for (int i = 0; i < v.size(); i++) {
				String[] row = v.get(i);
				agd_name = row[0];
				String agd_odays = row[1];
				String agd_start_hr = row[2];
				String agd_end_hr = row[3];
				String agd_floating = row[4];
				String fld_date = row[5];
				String agd_duration_id = row[6].length() > 0 ? row[6] : null;
				String agd_group_id = row[7].length() > 0 ? row[7] : null;
				String agd_user_id = row[8].length() > 0 ? row[8] : null;
				String fld_group = null;
				if (agd_group_id != null) {
					fld_group = simpleQuery(null, null, "select fld_name from m_field where row_id=" + agd_group_id);
				}
				String fld_user = null;
				if (agd_user_id != null) {
					fld_user = simpleQuery(null, null, "select fld_name from m_field where row_id=" + agd_user_id);
				}
				String fld_duration = null;
				if (agd_duration_id != null) {
					fld_duration = simpleQuery(null, null, "select fld_name from m_field where row_id=" + agd_duration_id);
				}
				String fld_label1 = row[9];
				String agd_label2_id = row[10];
				String agd_label3_id = row[11];
				String agd_label4_id = row[12];
				String agd_label5_id = row[13];
				// The first label comes from the join. Labels 2 to 5 are resolved by one query
				// each when their id is set.
				List<String> labels = new ArrayList<>();
				labels.add(fld_label1);
				if(agd_label2_id.length() > 0){
					labels.add(simpleQuery(null, null, "select fld_name from m_field where row_id=" + agd_label2_id));
				}
				if(agd_label3_id.length() > 0){
					labels.add(simpleQuery(null, null, "select fld_name from m_field where row_id=" + agd_label3_id));
				}
				if(agd_label4_id.length() > 0){
					labels.add(simpleQuery(null, null, "select fld_name from m_field where row_id=" + agd_label4_id));
				}
				if(agd_label5_id.length() > 0){
					labels.add(simpleQuery(null, null, "select fld_name from m_field where row_id=" + agd_label5_id));
				}
				// Slot j is open when the digit j+1 occurs in agd_opendays. Example: "12345" opens
				// the first five slots.
				boolean[] openDays = new boolean[7];
				for (int j = 0; j < 7; j++) {
					openDays[j] = (agd_odays.indexOf(String.valueOf(j+1))>=0);
				}
				// An empty quantum defaults to 30.
				int agd_quantum = (row[14].length()==0 ? 30 : Integer.parseInt(row[14]));
				String agd_id = row[15];
				Agenda a = new Agenda(obj, agd_id, agd_name, openDays, "1".equals(agd_floating),
						fld_date, labels, fld_duration, fld_user, fld_group);
				a.setStartHour(agd_start_hr);
				a.setEndHour(agd_end_hr);
				a.setQuantum(agd_quantum);
				obj.addAgenda(a);
			}
			v.clear();
		} catch (Exception e) {
			AppLog.log("ECORED0001", getClass(), "loadAgenda", "Agenda definition error for object " + obj.getName() + " (agenda name " + agd_name + ")", e);
		}
	}

	/**
	 * Loads each place map of the object, with its coordinates field taken from the join and its
	 * address and label field ids resolved to names.
	 */
	protected void loadPlaceMap(ObjectDB obj) throws Exception {
		String pcm_name = null;
		try {
			String sql = "select p.pcm_name,c.fld_name,p.pcm_address_id,p.pcm_label1_id,p.pcm_label2_id,p.pcm_label3_id"
					+ " from m_placemap p, m_field c where p.pcm_object_id=" + obj.getId()
					+ " and p.pcm_coords_id=c.row_id order by p.pcm_name";
			List<String[]> v = query(null, null, sql);
			for (int i = 0; i < v.size(); i++) {
				String[] row = v.get(i);
				pcm_name = row[0];
				String addr = null;
				// Each optional field id costs one name lookup, and an empty id stays null.
				if (row[2].length() > 0) {
					addr = simpleQuery(null, null, "select fld_name from m_field where row_id=" + row[2]);
				}
				String lab1 = null;
				if (row[3].length() > 0) {
					lab1 = simpleQuery(null, null, "select fld_name from m_field where row_id=" + row[3]);
				}
				String lab2 = null;
				if (row[4].length() > 0) {
					lab2 = simpleQuery(null, null, "select fld_name from m_field where row_id=" + row[4]);
				}
				String lab3 = null;
				if (row[5].length() > 0) {
					lab3 = simpleQuery(null, null, "select fld_name from m_field where row_id=" + row[5]);
				}
				// Errors are logged with the name of the place map being read.
				PlaceMap p = new PlaceMap(obj, pcm_name, row[1], addr, lab1, lab2, lab3);
				obj.addPlaceMap(p);
			}
			v.clear();
		} catch (Exception e) {
			AppLog.log("ECORED0001", getClass(), "loadPlaceMap", "Place map definition error for object " + obj.getName() + " (place map name " + pcm_name + ")", e);
		}
	}

	/**
	 * Loads each timesheet assigned to this object, resolving its optional field ids to field
	 * names.
	 */
	protected void loadTimesheet(ObjectDB obj) throws Exception {
		String tsh_name = null;
		try {
			// The inner joins drop timesheets without both resource fields and the first input
			// field.
			String sql = "select a.row_id,a.tsh_name,a.tsh_backward,a.tsh_flying,r1.fld_name,r2.fld_name,"
					+ "a.tsh_type,a.tsh_chart_res,a.tsh_chart_gantt,a.tsh_gantt,a.tsh_gantt_x,a.tsh_gantt_y,a.tsh_gantt_r,a.tsh_workload_id,a.tsh_begindt_id,a.tsh_enddt_id,a.tsh_status_id,"
					+ "f.fld_name,a.tsh_input2_id,a.tsh_input3_id "
					+ "from m_timesheet a, m_field r1, m_field r2, m_field f "
					+ "where a.tsh_assign_id=" + obj.getId() + " and a.tsh_res1_id=r1.row_id "
					+ " and a.tsh_res2_id=r2.row_id "
					+ " and a.tsh_input1_id=f.row_id order by a.tsh_name";
			List<String[]> v = query(null, null, sql);
			for (int i = 0; i < v.size(); i++) {
				String[] row = v.get(i);
				String tsh_id = row[0];
				tsh_name = row[1];
				boolean backward = Tool.isTrue(row[2]);
				boolean flying = Tool.isTrue(row[3]);
				String res1 = row[4];
				String res2 = row[5];
				// Only the first character of tsh_type is used.
				char type = row[6].charAt(0);

				boolean chartRes = Tool.isTrue(row[7]);
				boolean chartGantt = Tool.isTrue(row[8]);
				// An empty gantt option defaults to 0.
				int optionGantt = row[9].length()>0 ? Integer.parseInt(row[9]) : 0;
				boolean dragX = Tool.isTrue(row[10]);
				boolean dragY = Tool.isTrue(row[11]);
				boolean resizable = Tool.isTrue(row[12]);
				String tsh_workload_id=row[13].length() > 0 ? row[13] : null;
				String tsh_begindt_id = row[14].length() > 0 ? row[14] : null;
				String tsh_enddt_id = row[15].length() > 0 ? row[15] : null;
				String tsh_status_id = row[16].length() > 0 ? row[16] : null;

				String workload =null;
				if(tsh_workload_id != null){
					workload = simpleQuery(null, null, "select fld_name from m_field where row_id=" + tsh_workload_id);
				}

				String begindt =null;
				if(tsh_begindt_id != null){
					begindt = simpleQuery(null, null, "select fld_name from m_field where row_id=" + tsh_begindt_id);
				}

				String enddt =null;
				if(tsh_enddt_id != null){
					enddt = simpleQuery(null, null, "select fld_name from m_field where row_id=" + tsh_enddt_id);
				}

				String status =null;
				if(tsh_status_id != null){
					status = simpleQuery(null, null, "select fld_name from m_field where row_id=" + tsh_status_id);
				}

				Timesheet t = new Timesheet(obj, tsh_id, tsh_name, type, flying, backward, res1, res2, workload, begindt, enddt, status, chartRes, chartGantt, optionGantt, dragX, dragY, resizable);
				obj.addTimesheet(t);

				// The first input comes from the join. Inputs 2 and 3 are ids resolved to names
				// when set.
				String input1 = row[17];
				String input2 = row[18];
				String input3 = row[19];
				t.addInputField(input1, obj.getGrant());
				if(input2.length()>0){
					input2 =simpleQuery(null, null, "select fld_name from m_field where row_id=" + input2);
					t.addInputField(input2, obj.getGrant());
				}
				if(input3.length()>0){
					input3 =simpleQuery(null, null, "select fld_name from m_field where row_id=" + input3);
					t.addInputField(input3, obj.getGrant());
				}
			}
			v.clear();
		} catch (Exception e) {
			AppLog.log("ECORED0001", getClass(), "loadTimesheet", "Timesheet definition error for object " + obj.getName() + " (Timesheet name " + tsh_name + ")", e);
		}
	}

	/** Loads the print templates. */
	protected void loadPrintTemplate(ObjectDB obj) throws Exception {
		String name = null;
		try {
			// Templates in the grant language or 'ANY' are loaded, ordered by name.
			String sql = "select a.prt_name, a.prt_translation, a.prt_type, a.prt_usage, a.prt_file, c.dbd_path, "
					+ "c.dbd_mime, d.tpl_form, a.prt_method, a.prt_mimetype, a.prt_filename, a.prt_grantable, a.prt_visible, a.row_id "
					+ "from  m_printtemplate a "
					+ "left outer join m_document c on (a.prt_file = c.row_id) "
					+ "left outer join m_template d on (a.prt_template_id = d.row_id) "
					+ "where  a.prt_object_id = " + obj.getId() + " and a.prt_lang in ('" + obj.getGrant().getLang() + "', 'ANY') "
					+ "order by a.prt_name";

			List<String[]> v = query(null, null, sql);
			for (int i = 0; i < v.size(); i++) {
				String[] row = v.get(i);
				name = row[0];
				String display = row[1];
				String type = row[2];
				String usage = row[3];
				String docId = row[4];
				String template = row[7];
				String method = row[8];
				String mimeType = null;
				String filename = row[10];
				boolean grantable = "1".equals(row[11]);
				char visible = Action.getButtonVisibility(row[12], 'A');
				String rowId=row[13];
				// For a stored document, the mime type comes from m_document and the extension
				// from its path. Example: path ".../tpl.docx" with filename "Bill" gives
				// "Bill.docx". A path without a dot gives the whole file name as extension.
				if (!"DEFAULT".equals(type)) {
					if (!Tool.isEmpty(docId)) {
						// file document
						mimeType = row[6];
						if (!Tool.isEmpty(filename)) {
							// define print template name with the document extension
							String fname = new File(row[5]).getName();
							String ext = fname.substring(fname.lastIndexOf('.') + 1);
							filename = filename + "." + ext;
						} else {
							filename = new File(row[5]).getName();
						}
					} else {
						// generated content
						String ext = Tool.isEmpty(row[9]) ? "html" : row[9];
						// Generated content takes its extension from prt_mimetype, defaulting to
						// "html". Example: "pdf" with name "invoice" and no filename gives
						// "invoice.pdf".
						mimeType = DocTool.getMIMEType(ext);
						if (Tool.isEmpty(filename)) {
							filename = name + "." + ext;
						} else {
							filename = filename + "." + ext;
						}
					}
				} else {
					// For default print template
					mimeType = HTTPTool.getMimeTypeWithEncoding("text/html");
					// The DEFAULT type always produces HTML, for example "invoice.html".
					if (Tool.isEmpty(filename)) {
						filename = name + ".html";
					} else {
						filename = filename + ".html";
					}
				}
				PrintTemplate p = new PrintTemplate(obj, name, display, type, usage, method, template, docId, mimeType, filename, grantable, visible);
				obj.addPrintTemplate(p);
				// PrintTemplate grant management
				if (p.isGrantable()) {
					// Group names are read only for grantable templates.
					sql="select g.grp_name  from m_group g, m_printtemplate_group pg where pg.ptg_group_id=g.row_id and pg.ptg_printtmpl_id="+rowId;
					List<String[]> grp = query(null, null, sql);
					for (int j =0; j< grp.size(); j++) {
						p.addGrantedGroup(grp.get(j)[0]);
					}
				}
			}
			v.clear();
		} catch (Exception e) {
			AppLog.log("ECORED0001", getClass(), "setPrintTemplate", "PrintTemplate definition error for object " + obj.getName() + " (print template name " + name + ")", e);
		}
	}

	/** Get the Search Specification (this method can be overridden to define specific behavior) */
	public String getSearchSpec(ObjectDB obj, String searchSpec) throws Exception {
		// Service-specific objects keep the raw spec, and the others go through prepareSQL.
		return obj.isServiceSpecific() ? searchSpec : obj.prepareSQL(searchSpec);
	}

	/** Loads the constraints. */
	protected void loadConstraints(ObjectDB obj) {
		// The object's own constraint is taken from the cache when present.
		Constraint c = CoreCache.getInstance().getConstraint(obj.getName());
		List<String> parents = obj.getInheritedObjects();
		// Without one, inherited objects are searched in order.
		if (c == null && parents != null) {
			for (int i = 0; c == null && i < parents.size(); i++) {
				c = CoreCache.getInstance().getConstraint(parents.get(i));
			}
			// When a parent has a constraint, the object gets a new empty Constraint instead of
			// the parent's instance. With no constraint anywhere it stays null.
			if (c != null) {
				// Creates an empty (non-shared) constraint
				c = new Constraint();
			}
		}
		obj.setConstraint(c);
	}

	/**
	 * Load and sort calculated fields
	 */
	protected void loadCalculated(ObjectDB obj) throws Exception {
		// First of all the initial list of calculated fields
		for (ObjectField f : obj.getFields()) {
			// Fields with a calculated expression go to the database list when they have a DB
			// column, otherwise to the UI list.
			String expr = f.getCalcExpr();
			if (expr != null && expr.length() > 0) {
				String db = f.getDBName();
				if (db != null && db.length() > 0) {
					if (obj.getData().def.m_calculated_db == null) {
						obj.getData().def.m_calculated_db = new ArrayList<>();
					}
					obj.getData().def.m_calculated_db.add(f);
				}
				else {
					if (obj.getData().def.m_calculated_ui == null) {
						obj.getData().def.m_calculated_ui = new ArrayList<>();
					}
					obj.getData().def.m_calculated_ui.add(f);
				}
			}
		}

		// For each slot, a later field whose name occurs in the current field's expression is
		// swapped in front, and comparison continues with it. Example: a = "[b]+1", b = "2": [a,b]
		// becomes [b,a].
		if (obj.getData().def.m_calculated_db != null) {
			for (int i = 0; i < obj.getData().def.m_calculated_db.size(); i++) {
				ObjectField f = obj.getData().def.m_calculated_db.get(i);
				for (int j = i + 1; j < obj.getData().def.m_calculated_db.size(); j++) {
					ObjectField f2 = obj.getData().def.m_calculated_db.get(j);
					if (f.getCalcExpr().indexOf(f2.getName()) >= 0) {
						obj.getData().def.m_calculated_db.set(i, f2);
						obj.getData().def.m_calculated_db.set(j, f);
						f = f2;
					}
				}
			}
		}

		if (obj.getData().def.m_calculated_ui != null) {
			for (int i = 0; i < obj.getData().def.m_calculated_ui.size(); i++) {
				ObjectField f = obj.getData().def.m_calculated_ui.get(i);
				for (int j = i + 1; j < obj.getData().def.m_calculated_ui.size(); j++) {
					ObjectField f2 = obj.getData().def.m_calculated_ui.get(j);
					if (f.getCalcExpr().indexOf(f2.getName()) >= 0) {
						obj.getData().def.m_calculated_ui.set(i, f2);
						obj.getData().def.m_calculated_ui.set(j, f);
						f = f2;
					}
				}
			}
		}

		// Add the calculated fields dependencies
		if (obj.getData().def.m_calculated_db != null) {
			// Only unreferenced database-calculated fields register dependencies.
			for(int i=0;i<obj.getData().def.m_calculated_db.size();i++){
				ObjectField f = obj.getData().def.m_calculated_db.get(i);
				// Referenced fields (from index 1) named in the expression are registered on the
				// system admin grant against their referenced object and field.
				if (!f.isReferenced()) {
					// Auto-dependencies:
					for(int j=1;j<obj.getFields().size();j++){
						ObjectField f2 = obj.getFields().get(j);
						if (f2.isReferenced() && !Tool.isEmpty(f2.getRefObjectName())) {
							if(f.getCalcExpr().indexOf(f2.getName())>=0){
								Grant.getSystemAdmin().addObjectCalculated(f2.getRefObjectName(),f2.getName(),obj.getName(),f2.getRefFieldName());
							}
						}
					}
					// Inter-object dependencies
					for (String[] row : obj.getGrant().query("select distinct o.obj_name, f.fld_calc from m_field f, m_objfield l, m_object o where f.fld_calc like '%." + f.getName() + "]%' and f.row_id=l.obf_field_id and l.obf_ref_object_id is null and o.row_id=l.obf_object_id ")) {
						// Other objects' calculations containing ".<name>]" are split on brackets,
						// and the part before ".<name>" is the reference id. Example:
						// "[ordCusId.cusTotal]*2" for cusTotal gives "ordCusId".
						String[] s = row[1].split("[\\[\\]]");
						for (int k = 0; (s != null) && (k < s.length); k++) {
							int p = 0;
							if (s[k] != null && (p = s[k].indexOf("." + f.getName())) > 0) {
								String refId = s[k].substring(0, p);
								Grant.getSystemAdmin().addObjectCalculated(obj.getName(), f.getName(), row[0], refId);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Get the field default to be displayed dynamically
	 * @param obj Object
	 * @param field Field
	 */
	public String getDefault(ObjectDB obj, ObjectField field) throws Exception {
		// Returns "" for null arguments or an empty evaluated default.
		if (obj == null || field == null) {
			return "";
		}
		String def = field.evalDefault(obj);
		return Tool.isEmpty(def) ? "" : def;
	}

	/**
	 * Loads an existing table to construct the associated object definition
	 * @param obj Object to load into
	 * @param table Table name
	 * @param g Grant
	 * @return Object data loaded
	 * @throws Exception error
	 */
	public ObjectData loadTable(ObjectDB obj, String table, Grant g) throws Exception {
		if (obj == null) {
			obj = new ObjectDB();
		}
		if (obj.getData() == null) {
			obj.setData(new ObjectData());
		}
		obj.setGrant(g);
		obj.setName(table);
		obj.setTable(table);
		obj.setDisplay(table);

		// info schema
		List<ObjectField> v = descTable(null, table);
		// Columns from the schema become the fields in table order.
		for (int i = 0; i < v.size(); i++) {
			ObjectField f = v.get(i);
			obj.getFields().add(f);
		}

		boolean pkFound = false;
		boolean ukFound = false;
		// A single-column primary key moves to the front as a required, read-only id. A composite
		// key becomes the functional key.
		List<String> pk = descPrimaryKey(null, table);
		if (pk.isEmpty()) {
			AppLog.warning(getClass(), "loadTable", "No Primary Key in table: " + table, null, null);
		} else if (pk.size() == 1) {
			String k = pk.get(0);
			AppLog.info(getClass(), "loadTable", "Found a primary key " + k + " => the primary will be moved to the first position in object.", null);
			ObjectField f = obj.getDBField(k);
			f.setRequired(true);
			f.setUpdatable(ObjectField.UPD_READ_ONLY);
			obj.getFields().remove(f);
			obj.getFields().add(0, f);
			pkFound = true;
		} else {
			// Each key column becomes a required, always-updatable, single-search, visible
			// functional-key field.
			AppLog.warning(getClass(), "loadTable", "Composite Primary Key are not supported, table: " + table + " => the primary will be managed as the Functional Key", null, null);
			for (int i = 0; i < pk.size(); i++) {
				ObjectField f = obj.getDBField(pk.get(i));
				f.setFunctId(true);
				f.setRequired(true);
				f.setRequiredDefault(true);
				f.setUpdatable(ObjectField.UPD_ALWAYS);
				f.setUpdatableDefault(ObjectField.UPD_ALWAYS);
				f.setSearch(ObjectField.SEARCH_MONO);
				f.setSearchDefault(ObjectField.SEARCH_MONO);
				f.setVisibility(ObjectField.VIS_BOTH);
				f.setVisibilityDefault(3);
			}
			obj.setFunctId();
			ukFound = true;
		}

		for (List<String> u : descUniqueIndexes(null, table)) {
			// A single-column unique index becomes the id when there is no primary key. Otherwise
			// the first index reaching the next branch becomes the functional key, and later ones
			// only become required searchable fields.
			if (u.size() == 1 && !pkFound) {
				String id = u.get(0);
				AppLog.info(getClass(), "loadTable", "This Unique Index column will be the internal id: " + id, null);
				ObjectField f = obj.getDBField(id);
				f.setRequired(true);
				f.setUpdatable(ObjectField.UPD_READ_ONLY);
				obj.getFields().remove(f);
				obj.getFields().add(0, f);
				pkFound = true;
			} else if (!u.isEmpty() && !ukFound) {
				for (String col : u) {
					AppLog.info(getClass(), "loadTable", "Add to Functional Key: " + col, null);
					ObjectField f = obj.getDBField(col);
					f.setFunctId(true);
					f.setRequired(true);
					f.setRequiredDefault(true);
					f.setUpdatable(ObjectField.UPD_ALWAYS);
					f.setUpdatableDefault(ObjectField.UPD_ALWAYS);
					f.setSearch(ObjectField.SEARCH_MONO);
					f.setSearchDefault(ObjectField.SEARCH_MONO);
					f.setVisibility(ObjectField.VIS_BOTH);
					f.setVisibilityDefault(3);
				}
				obj.setFunctId();
				ukFound = true;
			} else {
				for (String col : u) {
					AppLog.info(getClass(), "loadTable", "Simple indexed field: " + col, null);
					ObjectField f = obj.getDBField(col);
					f.setRequired(true);
					f.setRequiredDefault(true);
					f.setUpdatable(ObjectField.UPD_ALWAYS);
					f.setUpdatableDefault(ObjectField.UPD_ALWAYS);
					f.setSearch(ObjectField.SEARCH_MONO);
					f.setSearchDefault(ObjectField.SEARCH_MONO);
					f.setVisibility(ObjectField.VIS_BOTH);
					f.setVisibilityDefault(3);
				}
			}
		}
		// Without any id, a hidden read-only "row_id" field is put at the front.
		if (!pkFound) {
			AppLog.info(getClass(), "loadTable", "No Primary Key found => add a row_id in table: " + table, null);
			ObjectField row_id = new ObjectField(ObjectField.TYPE_ID, "row_id", "");
			row_id.setFunctId(false);
			row_id.setRequired(true);
			row_id.setRequiredDefault(true);
			row_id.setUpdatable(ObjectField.UPD_READ_ONLY);
			row_id.setUpdatableDefault(ObjectField.UPD_READ_ONLY);
			row_id.setSearch(ObjectField.SEARCH_NONE);
			row_id.setSearchDefault(ObjectField.SEARCH_NONE);
			row_id.setVisibility(ObjectField.VIS_HIDDEN);
			row_id.setVisibilityDefault(0);
			obj.getFields().add(0, row_id);
		}

		// Plain indexed columns become searchable and visible.
		for (String col : descIndexes(null, table)) {
			AppLog.info(getClass(), "loadTable", "Simple indexed field: " + col, null);
			ObjectField f = obj.getDBField(col);
			f.setSearch(ObjectField.SEARCH_MONO);
			f.setSearchDefault(ObjectField.SEARCH_MONO);
			f.setVisibility(ObjectField.VIS_BOTH);
			f.setVisibilityDefault(3);
		}

		// The foreign keys are grouped by referenced table.
		Map<String, ArrayList<String[]>> fk = descForeignKeys(null, table);
		for (Map.Entry<String, ArrayList<String[]>> entry : fk.entrySet()) {
			String refTable = entry.getKey();
			ArrayList<String[]> k = entry.getValue();
			// Only single-column references are handled, and a reference table is set only when
			// getDBIndex of the referenced column returns 0. Other cases are logged as
			// unsupported.
			if (k.size() == 1) {
				String[] cols = k.get(0);
				ObjectField src = obj.getDBField(cols[0]);
				String dst = cols[1];
				if (obj.getDBIndex(dst) == 0) {
					AppLog.info(getClass(), "loadTable", "Found reference (not implemented): " + refTable, null);
					src.setRefTable(refTable);
				} else {
					AppLog.warning(getClass(), "loadTable", "Composite reference is not supported: " + refTable, null, null);
				}
			} else {
				AppLog.warning(getClass(), "loadTable", "Composite reference is not supported: " + refTable, null, null);
			}
		}

		return obj.getData();
	}
}
