package com.lanvono.bpm;

import com.lanvono.util.Grant;
import com.lanvono.util.SharedScript;
import com.lanvono.util.tools.StringIntern;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Container of static and dynamic process data
 */
public class ProcessusData implements Serializable {
	/** Serial version UID */
	private static final long serialVersionUID = 1L;

	/**
	 * Process description
	 */
	private Def def = null;
	/**
	 * Returns description
	 * @return Definition
	 */
	public Def getDef() { return def; }

	/**
	 * Process instance data
	 */
	private Dyn dyn = null;
	/**
	 * Returns instance data
	 * @return Dynamic
	 */
	public Dyn getDyn() { return dyn; }

	/**
	 * Constructor
	 */
	public ProcessusData() {
		// Process data initialization
		def = new Def();
		// Both parts are built at once, so getDef() and getDyn() never return null; gc() later
		// replaces only dyn and keeps def.
		dyn = new Dyn();
	}

	/**
	 * Grant
	 */
	private Grant m_grant = null;
	/**
	 * The grant is kept apart from def and dyn and stays null until setGrant is called.
	 */
	public Grant getGrant() { return m_grant; }
	public void setGrant(Grant g) { m_grant = g; }

	/**
	 * Process definition
	 */
	public class Def implements Serializable {
		/** Serial version UID */
		private static final long serialVersionUID = 1L;

		/**
		 * Returns process id
		 * @return Id
		 */
		public String getId() { return m_id.getValue(); }
		/**
		 * Sets process id
		 * @param id Id
		 */
		public void setId(String id) {
			// Values are stored as StringIntern handles, and the getter reads them back through
			// getValue(). m_id starts null, so setId must run before getId.
			m_id = StringIntern.get(id);
		}
		/**
		 * The same set-before-get rule holds for name, short name, module id, module name and
		 * class name below.
		 */
		private StringIntern m_id = null;

		/**
		 * Returns process name
		 * @return name
		 */
		public String getName() { return m_name.getValue(); }
		/**
		 * Sets process name
		 * @param name Name
		 */
		public void setName(String name) {
			m_name = StringIntern.get(name);
		}
		private StringIntern m_name = null;

		/**
		 * Returns process short name
		 * @return name
		 */
		public String getShortName() { return m_shortName.getValue(); }
		/**
		 * Sets process short name
		 * @param shortName Name
		 */
		public void setShortName(String shortName) {
			m_shortName = StringIntern.get(shortName);
		}
		private StringIntern m_shortName = null;

		/**
		 * Returns module id
		 * @return Id
		 */
		public String getModuleID() { return m_moduleId.getValue(); }
		/**
		 * Sets module id
		 * @param id Id
		 */
		public void setModuleID(String id) {
			m_moduleId = StringIntern.get(id);
		}
		private StringIntern m_moduleId = null;

		/**
		 * Returns process module name
		 * @return Name
		 */
		public String getModuleName() { return m_moduleName.getValue(); }
		/**
		 * Sets  module name
		 * @param name Name
		 */
		public void setModuleName(String name) {
			m_moduleName = StringIntern.get(name);
		}
		private StringIntern m_moduleName = null;

		/**
		 * Returns process java class name
		 * @return Name
		 */
		public String getClassName() { return m_className.getValue(); }
		/**
		 * Sets  java class name
		 * @param className Name
		 */
		public void setClassName(String className) {
			m_className = StringIntern.get(className);
		}
		private StringIntern m_className = null;

		/**
		 * Flag 'java process'
		 */
		public boolean m_java = false;

		/**
		 * Process type
		 */
		public int m_type = 1;

		/**
		 * Flag 'persistence'
		 */
		public boolean m_persist = false;

		/**
		 * Persistence depth
		 */
		public int m_persist_depth = 0;

		/**
		 * Main step name
		 */
		public StringIntern m_mainStep = null;

		/**
		 * Main step delete mode
		 */
		public char m_mainDelete = 'N';

		/**
		 * Script id
		 */
		public StringIntern m_scriptId = null;

		/**
		 * Script
		 */
		public StringIntern m_script = null;

		/**
		 * Shared scripts
		 */
		public ArrayList<SharedScript> m_sharedScripts = null;

		/**
		 * Parent context
		 */
		public ActivityFile m_parentContext = null;

		/**
		 * Permissions
		 */
		public HashMap<String, String> m_permission = null;

		/**
		 * Process parameters
		 */
		public HashMap<String, Object> m_parameter = null;

		/**
		 * Maximum duration
		 */
		public int m_max_duration = 0;

		/**
		 * Duration unit
		 */
		public char m_unit_duration = ProcessusCore.UNIT_DAY;

		/**
		 * Alert
		 */
		public Alert m_alert = null;

		/**
		 * Compensation process
		 */
		public StringIntern m_compensateProcess = null;

		/**
		 * Display
		 */
		public StringIntern m_display = null;

		/**
		 * Process activities
		 */
		public ArrayList<Activity> m_activity = null;

		/**
		 * Process transitions
		 */
		public ArrayList<Transition> m_transition = null;

		/**
		 * Constructor
		 */
		public Def() {
			// Activities, transitions and permissions always start as empty collections.
			// Parameters, shared scripts, alert, scripts and parent context stay null until they
			// are filled.
			m_activity = new ArrayList<Activity>();
			m_transition = new ArrayList<Transition>();

			// Permissions map
			m_permission = new HashMap<String, String>();
		}
	}

	/**
	 * Process Instance specific data
	 */
	public class Dyn implements Serializable {
		/** Serial version UID */
		private static final long serialVersionUID = 1L;

		/**
		 * Returns process id
		 * @return Instance id
		 */
		public String getPID() {
			return m_pid;
		}
		/**
		 * Sets process id
		 * @param pid Instance Id
		 */
		public void setPID(String pid) {
			m_pid = pid;
		}
		/**
		 * The instance id is a plain String, unlike the interned Def fields, and stays null until
		 * setPID.
		 */
		private String m_pid = null;

		/**
		 * Process road
		 */
		public ProcessRoad m_road = null;

		/**
		 * Context flow of screen
		 */
		public HashMap<String, ActivityFile> m_screenFlow = null;
	}

	/**
	 * Garbage collector of the process instance data
	 * @return true if reclaimed, false otherwise
	 */
	public boolean gc() {
		// Without screen flow, we cannot reclaim
		if(dyn.m_screenFlow == null) return false;

		// Reset instance data
		dyn = new Dyn();

		if(def.m_parameter != null) {
		}

		// Here dyn is a fresh Dyn with a null pid, road and screen flow. A second gc() call right
		// after therefore returns false until a screen flow is set again.
		return true;
	}
}
