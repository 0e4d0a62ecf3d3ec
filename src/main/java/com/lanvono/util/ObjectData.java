/*
 * Holds an object's state in two parts: Def, which keeps the definition (fields, links, views,
 * crosstabs, templates, option flags and button settings), and Dyn, which keeps the state of the
 * current use (loaded list, page, selection, parent link). The constructor creates both parts, and
 * gc resets only Dyn and a few edit parameters stored in Def. gc does this when Dyn is null or a
 * current list is loaded, and it returns whether it did so. The grant field is not set here and
 * stays null until a caller assigns it.
 */
package com.lanvono.util;

import com.lanvono.util.tools.StringIntern;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ObjectData implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Not set by the constructor or by gc, so it stays null until a caller assigns it.
	 */
	public Grant grant = null;	
	public Def def = null;
	public Dyn dyn = null;

	/**
	 * Both parts are built right away, so def and dyn are non-null after construction unless a
	 * caller replaces them.
	 */
	public ObjectData(){
		def = new Def();
		dyn = new Dyn();
	}

	/**
	 * Garbage collector
	 * Clean object
	 * @return collect status
	 */
	public boolean gc(){
		// Nothing to free when no current list is loaded
		if(dyn==null || dyn.m_currentList!=null){
			// A fresh Dyn resets every per-use value in one step: the list and its position, the
			// page counters, the selected ids, the list tree and the parent link go back to their
			// defaults, and m_searchIdx goes back to -1.
			dyn = new Dyn();
			// Def creates m_parameters as null, so this check is needed; removing a key that is
			// absent just does nothing on a HashMap.
			if(def.m_parameters!=null){
				def.m_parameters.remove("_UNDO_REDO_PATCH_XML_");
				def.m_parameters.remove("EDITLISTMSG");
				def.m_parameters.remove("EDITLISTDATA");
				def.m_parameters.remove("DELETELISTMSG");
			}
			return true; // Collected
		}
		return false; // Not collected
	}

	/**
	 * Def is an inner class, so each Def keeps a reference to its enclosing ObjectData, and Java
	 * serialization of a Def also writes that enclosing instance.
	 */
	public class Def implements Serializable {
		private static final long serialVersionUID = 1L;

		public StringIntern	m_datasource		= null;
		public int			m_datasourcevendor	= 0;

		public StringIntern				m_id					= StringIntern.ZERO;
		public StringIntern				m_display				= StringIntern.EMPTY;
		public StringIntern				m_pluraldisplay			= StringIntern.EMPTY;
		public StringIntern				m_table					= StringIntern.EMPTY;

		public boolean					m_is_query 				= false;
		public boolean					m_is_service 			= false;

		public List<ObjectField>		m_field					= null;
		public List<ObjectField>		m_groupBy				= null;
		public ObjectField				m_fieldImage			= null; // first image field
		public FieldAreas				m_areas					= null;
		public ObjectField				m_statusField			= null;

		public List<ObjectField>		m_listOpeFields			= null;
		public StringIntern				m_defaultSearchSpec		= null;

		public List<ObjectCtxHelp>		m_ctxhelps				= null;
		public StringIntern				m_help					= null;

		public boolean						m_historic				= false;
		public StringIntern					m_historic_name			= null;
		public StringIntern					m_historic_table		= null;

		public boolean					m_useTimeStamp			= false;
		public boolean					m_distinct				= false;

		public List<String>				m_inherited				= null;
		public boolean					m_useform				= true;
		public boolean					m_limit					= true;
		public int						m_listSize				= 0;
		public boolean					m_predefSearch			= true;
		public boolean					m_menuSearch			= true;
		public boolean					m_listSearch			= true;
		public boolean					m_export				= true;
		public boolean					m_print					= true;
		public boolean					m_copy					= true;
		public boolean					m_followLinks			= true;
		public boolean					m_createOnLinks			= true;
		public boolean					m_updall				= false;
		public boolean					m_delall				= false;

		public int						m_searchLimit			= 0;
		public boolean					m_searchLimitError		= false;

		public StringIntern				m_title					= null;
		public List<Link>				m_links					= null;

		public boolean					m_refCount				= false;
		public List<ObjectField>		m_functId				= null;
		public boolean					m_selectRow				= false;
		public boolean					m_mergeable				= false;
		public boolean					m_socialPopup			= true;
		public boolean					m_socialInline			= false;
		public boolean					m_socialShare			= false;
		public boolean					m_isListTree			= false;

		public List<List<Datamap>>		m_datamap				= null;

		public StringIntern				m_template				= null;
		public ObjectTemplate			m_objTemplate			= null;
		public StringIntern 			m_ui_template			= null;
		public StringIntern 			m_ui_miniature			= null;

		public List<View>				m_view					= null;
		public char						m_viewMode				= 'T';

		public StringIntern				m_defaultLink			= null;

		public boolean					m_java					= false;
		public Constraint				m_constraint			= null;
		public SharedScript				m_constraintStaticScript= null;
		public SharedScript				m_constraintDynamicScript= null;

		/**
		 * Crosstabs, print templates and graphics are kept in concurrent maps keyed by name, while
		 * agendas, place maps and timesheets use plain HashMaps; all six start as null.
		 */
		public ConcurrentHashMap<String, Crosstab> m_crosstab	= null;
		public boolean								m_crosstab_visibility = true;
		public ConcurrentHashMap<String,PrintTemplate> m_prttmpl = null;
		public boolean								m_prttmpl_visibility = true;
		public ConcurrentHashMap<String,Graphic>	m_graph		= null;
		public StringIntern							m_req_select;
		public StringIntern							m_req_from;

		public HashMap<String, Agenda>		m_agenda			= null;
		public HashMap<String, PlaceMap>	m_placemap			= null;
		public HashMap<String, Timesheet>	m_timesheet			= null;

		public boolean					m_isIndexable			= false;
		public boolean					m_canGroupBy			= false;

		public boolean					m_menuTray				= true;
		public boolean					m_menuDashboard			= true;

		public List<ObjectField>		m_calculated_db			= null;
		public List<ObjectField>		m_calculated_ui			= null;

		public StringIntern				m_icon_code				= null;

		public int						m_form_layout			= 0;
		public boolean					m_listEdit				= false;
		public boolean					m_listAddListSingle		= false;
		public boolean					m_listAddListLoop		= false;
		public boolean					m_listAddForm			= false;

		public String					 m_searchSpec			= null;
		/**
		 * Free-form parameters keyed by name; gc removes the undo/redo patch and the list edit and
		 * delete entries from this map.
		 */
		public HashMap<String,Serializable> m_parameters		= null;

		public ArrayList<SharedScript> m_scripts				= null;
		public ArrayList<SharedScript> m_sharedScripts			= null;

		public HashMap<String,Integer> m_hIndexes				= null;
		public HashMap<String,Boolean> m_hTypes					= null;
		
		public char m_btn_reload;
		public char m_btn_prefs;
		public char m_btn_del;
		public char m_btn_copy;
		public char m_btn_export;
		public char m_btn_listedit;
		public char m_btn_listadd;
		public char m_btn_updall;
		public char m_btn_delall;
		public char m_btn_merge;
		public boolean m_btn_save;
		public boolean m_btn_saveClose;
		public boolean m_btn_saveNew;
		public boolean m_btn_saveCopy;
		public boolean m_btn_close;
		
		public List<Resource> m_resources		= null;

		/**
		 * Only the field list, functional id list, field areas, links and views are allocated
		 * here; every other collection in Def stays null, so readers must check for null first.
		 */
		public Def(){
			super();
			m_field = new ArrayList<ObjectField>();
			m_functId = new ArrayList<ObjectField>();
			m_areas	= new FieldAreas();
			m_links = new ArrayList<Link>();
			m_view = new ArrayList<View>();
		}
	}

	/**
	 * Whole instance is discarded by gc whenever a current list is loaded, so nothing kept here
	 * lasts across a collection.
	 */
	public class Dyn implements Serializable {
		private static final long serialVersionUID = 1L;

		public boolean			m_isMoreSearch		= false;

		public boolean			m_isMoreOnForm		= false;

		public boolean			m_isMoreOnList		= false;

		public boolean			m_isMoreRows		= false;

		/** idpk de la ligne à copier. */
		public String			m_copyId			= null;

		/** L'objet est en read only */
		public boolean			m_readOnly			= false;

		/** Page courante */
		public int				m_idxCurrentPage	= 0;

		/** Taille max de page restant à parcourir */
		public int				m_maxPage			= 0;

		/** L'action en cours */
		public String			m_currentAction		= null;

		/** La liste en cours */
		public List<String[]>	m_currentList		= null;
		public int				m_currentListPos	= 0;

		public StringIntern		m_currentView		= null;

		/** Recensement des lignes sélectionnées */
		public List<String>		m_selectedIds		= null;

		/** L'arbre des données de la liste actuelle */
		public ObjectNode		m_listTree			= null;

		/**
		 * Starts at -1, unlike the other counters in Dyn, which start at 0; a fresh Dyn from gc
		 * restores this value.
		 */
		public int				m_searchIdx			= -1;

		/**
		 * Parent object, the referencing field name and the parent's values; all three are null
		 * until assigned and go back to null when gc replaces Dyn.
		 */
		public ObjectCore		m_parent			= null;
		public String			m_parentRefField	= null;
		public	String[]		m_parentValues		= null;

		public int				m_list_mode			= 0;

	}
}
