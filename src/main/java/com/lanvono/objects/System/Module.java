package com.lanvono.objects.System;

import com.lowagie.text.Document;
import com.lanvono.util.AppLog;
import com.lanvono.util.DocumentDB;
import com.lanvono.util.Globals;
import com.lanvono.util.GroupDB;
import com.lanvono.util.Integration;
import com.lanvono.util.Message;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.PrintTemplate;
import com.lanvono.util.ScriptedObjectDB;
import com.lanvono.util.SystemParameters;
import com.lanvono.util.Tool;
import com.lanvono.util.engine.CoreCache;
import com.lanvono.util.exceptions.MethodException;
import com.lanvono.util.tools.BusinessObjectTool;
import com.lanvono.util.tools.FileTool;
import com.lanvono.util.tools.GitTool;
import com.lanvono.util.tools.JSONTool;
import com.lanvono.util.tools.MarkdownTool;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Custom Java logic for businees object Module
 */
public class Module extends ScriptedObjectDB {
	private static final long serialVersionUID = 1L;

	/** Default version used for modules */
	public static final String DEFAULT_MODULE_VERSION = "0.1";

	/** List of system modules */
	private static final String[] MODULE_SYSTEM = new String[] { "ALMPlan", "ALMTest", "Document", "DocumentMime", "Interface", "InterfaceUser", "Modeler", "ModelerUser", "System", "TreeView", "TreeViewUser", "WebContent", "WebContentUser", "Workflow" };
	/** List of repository objects */
	private static final String[] REPOSITORY = new String[] { 
		"ModuleLink", "SystemParam", "Disposition", "Theme", "View", "ModelTemplate", "Model", "User", "UserSysParam", "Group", "Profile", "Responsability", "ShortCut", "ShortCutGroup", "LogEvent", // Social part of system module
		"ListOfValue", "FieldList", "FieldListCode", "FieldListValue", "FieldType", "Field", "FieldStyle", "Template", "ObjectFieldArea", "Domain", "ObjectExternal", "ObjectInternal", "ObjectFieldSystem", // Modeling part of system module
		"Link", "LinkMap", "FieldListLink", "Action", "ActionField", "Function", "FunctionVisibility", "Grant",	"ConstraintObject", "ConstraintGroup", "ConstraintImpact", "DocIndex", "DocIndexField", "DocMIME", "PrintTemplate", "PrintTemplateGroup", // Other part of system module
		"BPMProcess", "BPMActivity", "BPMTransition", "BPMData", "BPMAlert", "BPMAlertContent", "BPMRecipient", "BPMHelp", "BPMGrantActivity", "BPMGrantProcess", "BPMState", "BPMStateTransition", "BPMStateTranGroup", // Workflow part of system module
		"CronTable", // Scheduler part of system module
		"Crosstab", "CrosstabAxis", "CrosstabGroup", "DataMap", "Research", "Graph", "GraphAxis", "GraphGroup", "Map", "ViewItem", "ViewGroup", "Agenda", "PlaceMap", "Timesheet", "ObjectCtxHelp", "TreeView", "TreeViewObject", "DispSysParam", "Resource", "Adapter", "Script", "ScriptUsage", // Uisual part of system module
		"ModelTemplateObject", "ModelTemplateContent", "ModelTemplateLink", "ModelTemplateGroup", // Model creator part of system module
		"TranslateAction", "TranslateCrosstab", "TranslateCrosstabAxis", "TranslateField", "TranslateFieldArea", "TranslateFieldType", "TranslateGraph", "TranslateDomain", "TranslateObject", "TranslateExternal",	"TranslateShortcut", "TranslateObjectField", "TranslateLink", "TranslateResearch", "TranslateView", "TranslateTreeView", "TranslateDocIndex", "TranslateActivity", "TranslateProcess", "TranslateGroup", // NLS part of system module 
		"WebSite", "WebPage", "WebContent", "WebPageContent", "WebZone", "WebZoneGroup", // Web module
	};
	/** List of non repository objects */
	private static final String[] NOT_REPOSITORY = new String[] { "ObjectSystem", "Translate", "LogEventText", "FunctionInternal", "WebPageContentFull", "ObjectFieldModel", "ObjectFieldPhysical", "ALMContributor", "ALMSupportGroup", "ALMSupportResp" };

	/**
	 * Get list of module's objects in repository
	 * @return repository
	 */
	public static String[] getRepository() {
		// Returns a copy, so callers cannot change the internal list.
		return Arrays.copyOf(REPOSITORY, REPOSITORY.length);
	}

	/**
	 * Is the specified module a system module
	 * @param module name
	 * @return system module or not
	 */
	public static boolean isSystem(String module) {
		if (Tool.isEmpty(module))
			return false;
		for (int i = 0; i < MODULE_SYSTEM.length; i++)
			if (MODULE_SYSTEM[i].equals(module))
				return true;
		return false;
	}

	/**
	 * Is a given table a table belonging to core ?
	 * @param table name of a table 
	 * @return tabe is core or not
	 */
	public static boolean isCore(String table) {
		// Names starting with "select" or "service" are not tables and are never core. Any other
		// table is core only when it has a row_module_id column.
		if (!Tool.isEmpty(table) && !table.startsWith("select") && !table.startsWith("service"))
			return com.lanvono.util.Grant.getSystemAdmin().checkColumn(table, "row_module_id");
		else
			return false;
	}

	/**
	 * Is a given object a repository object
	 * @param object name
	 * @return object if repository or not
	 */
	public static boolean isRepository(String object) {
		if (Tool.isEmpty(object))
			return false;
		for (int i = 0; i < REPOSITORY.length; i++)
			if (object.equals(REPOSITORY[i]))
				return true;
		return false;
	}

	/**
	 * Is a given object non repository object
	 * @param object name
	 * @return object non repository or not
	 */
	public static boolean isNotRepository(String object) {
		if (Tool.isEmpty(object))
			return false;
		for (int i = 0; i < NOT_REPOSITORY.length; i++)
			if (object.equals(NOT_REPOSITORY[i]))
				return true;
		return false;
	}

	/**
	 * Pre search modules: for non system users, filter modules according to
	 * the MODULE_FILTER parameter
	 */
	@Override
	public void preSearch() {
		// Filter unselected modules
		if (!isMainInstance() && !User.isSystemUser(getGrant().getLogin())) {
			String ds = getDefaultSearchSpec(); // Previous search specification
			String l = getGrant().getParameter(SystemParameters.MODULE_FILTER, SystemParameters.MODULE_FILTER_ALL); // Shown modules for current user
			if (SystemParameters.MODULE_FILTER_ALL.equalsIgnoreCase(l))
				setSearchSpec(ds); // No filter
			else {
				// Turns the comma list into an SQL IN list, e.g. MODULE_FILTER "Sales,Stock" gives
				// "'Sales','Stock'".
				l = "'" + Tool.toSQL(l).replace(",", "','") + "'";
				// The default "1=1" spec is dropped, so no "(1=1) and" prefix is added. Any other
				// spec is kept and combined with the module name filter.
				setSearchSpec(("1=1".equals(ds) ? "" : "(" + ds + ") and ") + "t.mdl_name in ("+l+")"); // Add filter to search specification on t. mdl_name
			}
		}
	}

	/**
	 * Pre validate filling of fields
	 */
	@Override
	public List<String> preValidate() {
		// The update time is set before the superclass validation, so it is validated and saved
		// with the record.
		setFieldValue("mdl_lastupd", Tool.getCurrentDatetime());
		return super.preValidate();
	}

	/**
	 * Can delete module ?
	 */
	@Override
	public boolean isDeleteEnable(String[] row) {
		String name = row[this.getFieldIndex("mdl_name")]; // Get name of module
		return !isSystem(name) && super.isDeleteEnable(row); // Is delete of this module enable
	}

	/**
	 * Is an action enable
	 */
	@Override
	public boolean isActionEnable(String[] row, String action) {
		boolean enable = super.isActionEnable(row, action); // Is this action enable
		// Delete action
		if ("ModuleDelete".equals(action)) {
			// Without a row, the name comes from the currently loaded record.
			String name = row!=null ? row[this.getFieldIndex("mdl_name")] : getFieldValue("mdl_name"); // Get name of module
			return enable && !isSystem(name); // Is this delete action enable
		}
		// Git importation enable
		boolean hasGit = getGrant().isGITInterfaceEnable(); // Is Git interface available in this env
		if ("ModuleGITCommit".equals(action)) return false; // Commit action is always disabled
		if ("ModuleGITManage".equals(action)) return (enable && hasGit); // Git management only if Git interface available
		return enable; // Is this action enable
	}

	/**
	 * Post validation
	 */
	@Override
	public List<String> postValidate() {
		List<String> err = new ArrayList<String>();
		ObjectField name = getField("mdl_name"); // Get module name
		// The check uses the new name. Renaming an existing module to a system module name needs
		// the ADMIN_SYSTEM flag.
		if (!isNew() && name.hasChanged() && isSystem(name.getValue()) && !getGrant().getFlagParameter("ADMIN_SYSTEM"))
			err.add("ERR_MODULE"); // Error : module name changement only autorized for super administrator
		return err;
	}

	/**
	 * Post save module
	 */
	@Override
	public String postSave() {
		// Shorcut for module name field
		ObjectField n = getField("mdl_name");
		// For a new module the old name is set to the current one. hasChanged is then false and
		// the Git lookup below uses the current name.
		if (Tool.isEmpty(n.getOldValue()))
			n.setOldValue(n.getValue()); // Module is new ?

		// Does the module git repository exist
		if (getGrant().isGITInterfaceEnable() && GitTool.repositoryExists(n.getOldValue())) {
			// Move Git repository if module name has changed
			if (n.hasChanged()) {
				try {
					File d = GitTool.getRepositoryDir(n.getOldValue()); // Checkout directory
					if (d!=null && d.exists()) d.renameTo(GitTool.getRepositoryDir(n.getValue()));
				} catch (Exception e) {
					AppLog.warning(this.getClass(), "postSave", "Unable to rename Git repository from " + n.getOldValue() + " to " + n.getValue(), e, getGrant());
				}
			}
			// Update remotes if necessary
			JSONObject remotesConfig = this.getRemotesConfiguration();
			List<String> remotes = new ArrayList<String>();
			// If listing remotes fails, the list stays empty. Every configured remote is then
			// tried as an add and none is removed.
			try {
				remotes = GitTool.getRemoteNames(this);
			} catch(Exception e) {}

			// Add remotes
			for(String r: remotesConfig.keySet()) {
				JSONObject rc = remotesConfig.getJSONObject(r);
				// If remote already exists, keep current remote config
				if (!remotes.contains(r)) {
					String uri = rc.optString("uri");
					if (!Tool.isEmpty(uri))	{
						try {
							GitTool.addRemote(GitTool.getRepositoryDir(this), r, uri);
							AppLog.info(this.getClass(), "postSave", "Git remote " + r + " added (URI: " + uri + ")", getGrant());
						} catch(Exception e) {
							AppLog.warning(this.getClass(), "postSave", "Unable to add Git remote " + r + "(URI: " + uri + ")", e, getGrant());
						}
					}
				}
			}

			// Remove remotes
			for(String r: remotes) {
				// Remotes missing from the configuration are removed. getRemotesConfiguration adds
				// "origin" from the top-level configuration, so that remote stays unless neither
				// place defines it.
				if (!remotesConfig.has(r)) {
					try {
						GitTool.removeRemote(GitTool.getRepositoryDir(this), r);
						AppLog.info(this.getClass(), "postSave", "Git remote " + r + " removed", getGrant());
					} catch(Exception e) {
						AppLog.warning(this.getClass(), "postSave", "Unable to emove Git remote " + r, e, getGrant());
					}
				}
			}
		}
		return super.postSave();
	}

	private boolean historize = false;

	@Override
	public boolean isHistoric() {
		return historize;
	}

	/**
	 * Save the module with historization enabled
	 * @param moduleId Module row ID
	 * @param log Log type
	 * @param code Code
	 */
	public void moduleHistorize(String moduleId, String log, String code) {
		// If can't select the module, update is dropped
		synchronized(this) {
			if(select(moduleId)) {
				// isHistoric returns true only while this save runs, so only this save is
				// historized.
				this.historize = true;
				ObjectField vers = this.getField("mdl_version");
				// Clearing the old version makes the version field differ from its old value for
				// this save.
				vers.setOldValue("");
				this.save();
				this.historize = false;
			}
		}
	}

	// Delete module
	private String delModuleId;
	private List<String> delInfos;
	private List<String> delErrors;
	private List<String> delFatals;
	private boolean delCheckOnly;
	private boolean delNoRestrict;
	private HashMap<String,String> delColor;
	private String delStatus;
	private int delCount;

	@Override
	public String delete() {
		// The first pass only checks and fills fatals. The real delete runs only when that pass
		// reports no fatal, so a restricted dependency in another module stops the delete before
		// any record is touched.
		List<String> fatals = new ArrayList<String>();
		// Control impact before real delete
		delete(true, null, null, fatals);

		// Fatal is present
		if (!fatals.isEmpty())
			return fatals.get(0);

		// No fatal : Real delete
		return delete(false, null, null, null);
	}

	/**
	 * Delete module and all its dependant records
	 * @param checkOnly Control only the constraints without deleting the module
	 * @param infos Array of result messages
	 * @param errors Array of error messages
	 * @param fatals Array of fatal error messages
	 * @return Null Information message
	 */
	public String delete(boolean checkOnly, List<String> infos, List<String> errors, List<String> fatals) {
		String ret = null; // Return message
		com.lanvono.util.Grant g = com.lanvono.util.Grant.getAdmin(this.getGrant()); // Get connection with full Admin rights
		// All deletes, module or object, lock the same admin grant, so two deletes never run at
		// the same time on it.
		synchronized(g) {
			String id = getRowId(); // Get delete Module id
			String name = this.getFieldValue("mdl_name"); // Get name of module

			// Check rights to delete module
			if (Tool.isEmpty(id) || Tool.isEmpty(name) || isSystem(name)) return "ACCESS_DENIED";

			// Set delete module flag
			g.setFlagParameter("_DELETE_MODULE_", true);

			// Delete all child module
			String[] values = this.getValues(); // Save values of current module
			// Child modules are deleted first and recursively. Only entries whose cascade value
			// starts with 'C' are followed, so every cascade value must be non-empty. An error
			// from a child stops the whole process.
			ConcurrentMap<String, String> c = CoreCache.getInstance().getModuleChildren(name); // Get child modules
			if (!Tool.isEmpty(c)) {
				// For each child modules, do a recursive delete
				for (Map.Entry<String, String> entry: c.entrySet()) {
					String child = entry.getKey();
					String cascad = entry.getValue();
					if (cascad.charAt(0)=='C' && this.select(getModuleId(child))) // Select child according to its name and cascad delete value
						if ((ret=this.delete(checkOnly, infos, errors, fatals))!=null && Message.isError(ret))
							return ret; // Stop process if a fatal error occurs
				}
			}
			// Selecting children replaced this object's row. The module's own values are put back
			// before its ID is used below.
			this.setValues(values, true);
			// Child deletes remove the flag when they finish, so it is set again for this module
			g.setFlagParameter("_DELETE_MODULE_", true);

			// Init this
			delModuleId    = id;
			delCheckOnly   = checkOnly;
			// A full module delete is lenient on restrict links. Each 'R' link becomes a cascade
			// when its foreign key is required, or a nullify when it is optional (see
			// deleteObject).
			delNoRestrict  = true;
			delInfos       = infos;
			delErrors      = errors;
			delFatals      = fatals;
			delColor       = new HashMap<String,String>();

			// Make Module table add-delete able during all the step of delete process
			boolean[] crud = g.changeAccess("Module", true, true, true, true);
			try {
				// Do a deleteObject for each module objects in the REPOSITORY
				for (int i = 0; i < REPOSITORY.length; i++) {
					// REPOSITORY is walked from last to first, so objects listed later
					// (translations, web, workflow, and so on) are cleared before the objects
					// listed earlier that they may point to. buildSQL walks the same list forward
					// when it writes inserts.
					String obj = REPOSITORY[REPOSITORY.length-i-1]; // Get object's name
					boolean[] old = g.changeAccess(obj, true, true, true, true); // Make object add-delete able
					try {
						ObjectDB o = g.getTmpObject(obj); // Get object's name
						// Objects without a row_module_id field are skipped. A failure on one
						// object is logged, and the loop carries on with the next.
						ObjectField moduleId = o.getField("row_module_id", false); // Get module ID
						// Delete records owned by module for this object
						if (moduleId!=null) {
							o.resetFilters(); // Reset filters
							moduleId.setFilter(delModuleId); // Delete with current module ID
							List<String[]> v = o.search(); // Get target records
							if (v!=null)
								for (String[] val: v)
									deleteObject(g, o, val); // Delete target records
						}
					} catch (Exception e) {
						AppLog.error(getClass(), "delete", "Error during deletion of "+obj, e, null);
					}
					finally {
						g.changeAccess(obj, old); // Put back initial CRUD for this object
					}
				}

				// If not check only, delete module
				if (!checkOnly)
					ret = super.delete();
			} finally {
				// Put back initial CRUD on module
				g.changeAccess("Module", crud);
				g.removeParameter("_DELETE_MODULE_");
				// Clean this
				delColor = null;
			}
			return ret;
		}
	}

	/**
	 * Delete module object and all its dependant records
	 * @param obj Module object
	 * @param checkOnly Check only
	 * @param infos Array of result messages
	 * @param errors Array of warning messages
	 * @param fatals Array of fatal error messages
	 */
	public static void deleteObject(ObjectDB obj, boolean checkOnly, List<String> infos, List<String> errors, List<String> fatals) {
		com.lanvono.util.Grant g = com.lanvono.util.Grant.getAdmin(obj.getGrant());
		synchronized(g) {
			// A separate Module instance holds the delete state, so deleting a single object does
			// not overwrite the state of a module delete in progress.
			Module m = new Module(); // Create the new module
			// Init moduel
			m.delModuleId  = obj.getFieldValue("row_module_id");
			m.delCheckOnly = checkOnly;
			m.delNoRestrict = false;
			m.delInfos     = infos;
			m.delErrors    = errors;
			m.delFatals    = fatals;
			m.delColor     = new HashMap<String, String>();
			// Delete the new module
			try {
				m.deleteObject(g, obj, obj.getValues());
			} finally {
				m.delColor = null;
			}
		}
	}

	/**
	 * Delete a record and its dependencies
	 * @param g Grant
	 * @param obj Object which values have been loaded
	 * @param values Value of current record
	 */
	private void deleteObject(com.lanvono.util.Grant g, ObjectDB obj, String[] values) {
		// Ignored Link and not in repository objects
		if ("Link".equals(obj.getName()) || !isRepository(obj.getName()) || isNotRepository(obj.getName())) return;
		// Get current record row_id
		String rowId = values[0];
		// Check if color is already set to gray for this object
		if (delColor.containsKey(obj.getName()+":"+rowId)) return;
		// Set color to gray (after treatment for reentrence)
		delColor.put(obj.getName()+":"+rowId,"");

		// Save delete cache clean
		boolean clearCache = g.isEasyModeClearCache();
		// Cache clearing is turned off only for a real delete and is put back in the finally
		// block. A check-only pass leaves the setting as it is.
		if (!delCheckOnly) g.setEasyModeClearCache(false);

		// Save value of USE_SOCIAL_ACTIVITIES
		boolean social = g.getFlagParameter("USE_SOCIAL_ACTIVITIES");
		// Social activities are turned off for every cascaded record and the previous flag is
		// restored afterwards, even when an exception is thrown.
		g.setFlagParameter("USE_SOCIAL_ACTIVITIES", false);
		try {
			// Get links on this object
			List<com.lanvono.util.Link> links = obj.getLinks();
			// Control each link
			if (!Tool.isEmpty(links))
				for (com.lanvono.util.Link link: links) {
					// Is this link's object created in the Repository. If so, get objects and their delete cascade rule
					if (!"Link".equals(link.getObjectName()) && isRepository(link.getObjectName()) && !isNotRepository(link.getObjectName())) {
						ObjectDB child = g.getPanelObject(link.getObjectName(), link.getFieldName());
						ObjectField mdl = child.getField("row_module_id", false);
						ObjectField fk = child.getField(link.getFieldName());
						// Cancel if no foreign key is present
						if (fk==null) continue;
						// Deal with metaobject
						boolean metaobject = "row_metaobject_id".equals(link.getFieldName());
						// For a metaobject link the filter goes on the underlying DB field. Its
						// value is "ObjectName:rowId" rather than a bare row ID, e.g. "Field:123".
						if (metaobject) fk = child.getDBField(fk.getDisplay());
						// Get security level for delete
						char cascad = link.getDeleteCascade();
						// Deal with a case with leniency required
						if (delNoRestrict && cascad==DEL_RESTRICT) cascad = fk.isRequired() ? DEL_CASCAD : DEL_NULL;
						// Check that link cascade rule is for delete none or cascade delete otherwise skip
						if (cascad!=DEL_CASCAD && cascad!=DEL_NULL) continue;
						// Search all records (if any)
						child.resetFilters();
						fk.setFilter(metaobject ? obj.getName()+":"+rowId : rowId); // Set foreign key filter
						List<String[]> v = child.search();
						// Delete each found data
						for (String[] val: v) {
							// Set corresponding values in the current object
							child.setValues(val, true);
							// Is it check only or not
							if (delCheckOnly) {
								// Check if target records belong to the module for deletion
								if (mdl!=null && !delModuleId.equals(mdl.getValue())) {
									// Child searches and recursive deletes can leave obj holding
									// another row. Its own values are reloaded before its module
									// name is read.
									obj.setValues(values);
									String parentModule = obj.getFieldValue("row_module_id.mdl_name"); // Get module name of current record
									String childModule = child.getFieldValue("row_module_id.mdl_name"); // Get module name of referencing record
									String cascadModule = CoreCache.getInstance().isModuleChild(parentModule, childModule); // Check relation between the two modules
									// A referencing record in a module that depends on this one by
									// restrict is fatal and blocks the delete. A record in any
									// other module only gives a warning.
									if (cascadModule!=null && cascadModule.charAt(0)=='R') // Restrict cascad => error triggered
										addDeleteMessage(delFatals, g.T("ERR_MODULE_RESTRICT")+": "+childModule+" ("+child.getDisplay()+": "+child.getUserKeyLabel(val)+")"); // Add fatal message in array of fatals
									else // Important security by other module => warning triggered
										addDeleteMessage(delErrors, g.T("DEL_MODULE_UNSAFE")+": "+childModule+" ("+child.getDisplay()+": "+child.getUserKeyLabel(val)+")"); // Add waring message in array of errors
								}
							} else {
								// Delete none triggered
								if (cascad==DEL_NULL) {
									// For a nullify link the foreign key is blanked and the child
									// saved. The child itself stays, and a failed save is only
									// reported as an error.
									fk.setValue("");
									String err = child.save();
									if (err!=null && Message.isError(err))
										addDeleteMessage(delErrors, g.T("DEL_MODULE_ERR_NULL")+" "+link.getFieldDisplay()+" ("+child.getDisplay()+" "+ child.getUserKeyLabel(val) + ": " + getMessageLabel(err)); // Add waring message in array of errors
									else
										addDeleteMessage(delInfos, g.T("DEL_MODULE_NULL")+" "+link.getFieldDisplay()+" ("+child.getDisplay()+" "+ child.getUserKeyLabel(val)+")"); // Add information message in array of infos
								}
							}
							// Delete cascad (dealt with or without cascad order before)
							if (cascad==DEL_CASCAD) deleteObject(g, child, val);
						}
					}
				}

			// Delete object
			delCount++;
			// delCount rises in check-only and real mode alike. deleteStatus reports it as
			// progress.
			if (delCheckOnly)
				addDeleteMessage(delInfos, g.T("DELETE")+" "+obj.getDisplay()+" "+ obj.getUserKeyLabel(values)); // Add information message in array of infos with delete
			else {
				// Reloads this record's values before deleting, because walking its links may have
				// changed the object's current row.
				obj.setValues(values); // reset object to current value
				String err = obj.delete(); // Record deletion
				if (err!=null && Message.isError(err))
					addDeleteMessage(delErrors, g.T("DEL_MODULE_ERR")+" "+ obj.getDisplay()+" "+ obj.getUserKeyLabel(values) + ": " + getMessageLabel(err)); // Add error message in array of errors
				else
					addDeleteMessage(delInfos, g.T("DEL_MODULE_OBJ")+" "+obj.getDisplay()+" "+ obj.getUserKeyLabel(values)); // Add information message in array of infos
			}
		} finally {
			// Restore previous value for cache and social activities
			if (!delCheckOnly) g.setEasyModeClearCache(clearCache);
			g.setFlagParameter("USE_SOCIAL_ACTIVITIES", social);
		}
	}

	/**
	 * Add a delete message in the appropriate list of messages
	 * @param list List of message to add the delete message
	 * @param msg Delete message
	 */
	private void addDeleteMessage(List<String> list, String msg) {
		// The lists are locked through delInfos because deleteStatus reads and clears them from
		// another thread. When delInfos is null, a non-null list is still filled without a lock,
		// and a message sent to a null list is dropped.
		if (delInfos!=null) {
			synchronized(delInfos) { list.add(msg); }
		} else if (list!=null)
			list.add(msg);
	}

	/**
	 * Get message label for error message
	 * @param msg Code of the error message
	 * @return Traduction of the code error message, if it exists
	 */
	private String getMessageLabel(String msg) {
		String code = getGrant().T(Message.getCode(msg));
		String add = Message.getAdditionalMessage(msg);
		return code + (add!=null ? ": " + add : "");
	}

	/**
	 * Start delete
	 * @param confirm Request confirmation
	 * @return Launch message
	 */
	public String deleteStart(boolean confirm) {
		// The delete runs in a background thread that shares this instance's del* fields. Callers
		// poll deleteStatus on the same instance to follow it.
		Thread t = new Thread() {
			@Override
			public void run() {
				// Set position and status
				delCount = 0;
				delStatus = "running";
				// Set array of messages
				delInfos = new ArrayList<String>();
				delErrors = new ArrayList<String>();
				delFatals = new ArrayList<String>();
				// Start delete
				delStatus = delete(!confirm, delInfos, delErrors, delFatals);
				// Set status
				if (delStatus==null || !Message.isError(delStatus)) delStatus = "done";
			}
		};
		t.setName("Lanvono-DeleteModule-"+getRowId());
		t.start();
		return "{\"status\":\"started\"}";
	}

	/**
	 * Get status of deletion progress
	 * @return Progression of the delete as JSON
	 */
	public String deleteStatus() {
		// Json message
		StringBuffer json = new StringBuffer();
		json.append("{").append(JSONTool.jsonStringDeclaration("status", delStatus));
		json.append(",\"count\":"+delCount);
		if (delInfos!=null)
			synchronized(delInfos) {
				json.append(",\"info\":").append(JSONTool.jsonStringArray(delInfos));
				json.append(",\"error\":").append(JSONTool.jsonStringArray(delErrors));
				json.append(",\"fatal\":").append(JSONTool.jsonStringArray(delFatals));
				// Reading the status drains the lists, so each call returns only the messages
				// added since the previous call.
				delInfos.clear();
				delErrors.clear();
				delFatals.clear();
			}
		json.append("}");
		return json.toString();
	}

	/**
	 * Auto update module
	 * @return Log messages
	 */
	public String autoUpdateModules() {
		// A separate object runs the search and imports, so this instance's current record is left
		// alone. Each auto-update module is loaded and imported in turn, and the result is HTML.
		Module mdl = (Module)getGrant().getTmpObject(getName()); // Get new Module object
		synchronized(mdl) {
			// Reset filter and set filter on mdl_autoupd
			mdl.resetFilters();
			mdl.getField("mdl_autoupd").setFilter(true);
			// Search record(s) that have an autoupdate
			List<String[]> rows = mdl.search();
			StringBuilder res = new StringBuilder();
			for (int i=0; i<rows.size(); i++) {
				mdl.setValues(rows.get(i), true, true); // with its document mdl_xml, which importModule imports
				String name = mdl.getFieldValue("mdl_name"); // Get module name
				res.append("<p class=\"big\">"+name+"</p>"); // Information on the treated module
				res.append("<p>"+mdl.importModule()+"</p>"); // Launch importation
				AppLog.info(getClass(), "updateModules", "Module "+name+" auto-updated", null); // Log information message
			}
			return res.toString();
		}
	}

	/**
	 * Export module
	 * @param zip ZIP or not
	 * @param timestamps Include timestamps or not
	 * @return Information message or error
	 */
	private String exportModule(boolean zip, boolean timestamps) {
		String name = getField("mdl_name").getValue(); // Get module name
		Message m = null; // Result message

		try {
			m = new Integration().exportModule(getGrant(), name, zip, timestamps, !zip, true); // Export module
			// Check result
			if (!m.isOk()) return Message.formatSimpleError(m.getError());
			// Get current module
			select(getRowId());
			// Trace 
			return getGrant().T("DOC_INFO")+": "+m.getResultLog()+"#INFO";
		} catch (Exception e) {
			String err = "Error during module "+name+" export";
			AppLog.error(getClass(), "exportData", err, e, getGrant());
			return Message.formatSimpleError(err+": "+e.getMessage());
		}
	}

	/**
	 * Export module to XML
	 * @return Export log message
	 * @see Module#exportModule(boolean,boolean)
	 */
	public String exportToXML() { return exportModule(false, false); }

	/**
	 * Export module to ZIP
	 * @return Export log message
	 * @see Module#exportModule(boolean,boolean)
	 */
	public String exportToZIP() { return exportModule(true, false); }

	/**
	 * Export module data
	 * @return Export log message
	 */
	public String exportData() {
		String name = getField("mdl_name").getValue(); // Get module name
		Message m = null; // Resultat message

		try {
			m = new Integration().exportModuleData(getGrant(), name, false, true); // Export module data
			// Check result
			if (!m.isOk()) return Message.formatSimpleError(m.getError());
			// Get current module
			select(getRowId());
			// Trace
			return getGrant().T("DOC_INFO")+": "+m.getResultLog()+"#INFO";
		} catch (Exception e) {
			String err = "Error during module "+name+" data export";
			AppLog.error(getClass(), "exportData", err, e, getGrant());
			return Message.formatSimpleError(err+": "+e.getMessage());
		}
	}

	/**
	 * Get summary log from result message
	 * @param m Message result to treat
	 * @param pre Initial message
	 * @return Message with summary from resultMessage
	 */
	private String getResultLogSummary(Message m, String pre) {
		String p = Tool.isEmpty(pre) ? "" : pre;
		String a = "";
		if (m!=null) {
			String logs = m.getResultLog();
			if (!Tool.isEmpty(logs)) p += "\n" + logs;
			// The supervision button is added only on the mobile interface, and only when a
			// supervision ID exists.
			if (getGrant().isMobile()) {
				String sid = m.getSupervisionId();
				if (!Tool.isEmpty(sid)) {
					String js = "$ui.displayForm(null,'XMLSupervisor','"+sid+"',{nav:'add'});";
					a = "\n<button class=\"btn btn-action\" style=\"float:right\" onclick=\""+js+"\">"+getGrant().T("OPEN")+"</button>";
				}
			}
			// An import that is not OK becomes an error. Every other outcome, success included, is
			// returned as a warning that carries the log.
			if (!m.isOk()) return Message.formatSimpleError(p + "\n" + m.getError() + a);
		}
		return Message.formatSimpleWarning(p + a);
	}

	/**
	 * importModule import data for the imported module
	 * @return Information message or error
	 */
	public String importModule() {
		String name = getField("mdl_name").getValue(); // Get module name
		String version = getField("mdl_version").getValue(); // Get module version

		// Sources are tried in order: URL configuration, then Git configuration, then the attached
		// mdl_xml file. With none of them, "Nothing to import" is returned.
		JSONObject cfg = getConfiguration();
		if (cfg!=null) {
			// Treat case on ZIP/XML file
			if ("url".equals(cfg.optString("type","")) && cfg.has("url")) {
				String url = cfg.getString("url"); // Get URL pointing toward file
				try {
					URL u = new URL(url);
					String file = (new File(new URL(url).getPath())).getName();
					boolean zip = "zip".equals(FileTool.getExtension(file)); // Determine if the file is a ZIP of XML
					byte[] data = Tool.readUrlAsByteArray(u.toString(), cfg.optString("username"), cfg.optString("password"), null, null, zip ? "binary" : null);
					String msg = "URL "+url+" downloaded";
					AppLog.info(getClass(), "importModule", msg, null);
					if (Tool.isEmpty(data)) return Message.formatSimpleError(msg+"<br/>Empty data");
					// Create integration object to import module
					Integration io = new Integration();
					// Create input stream to make importation
					InputStream in =  new ByteArrayInputStream(data);
					Message m = zip ? io.importModuleZIP(getGrant(), name, version, in, true) : io.importModuleXML(getGrant(), name, version, in, true);
					// Reselects the module, because the import may change the current record.
					select(getRowId()); // Return to initial module to access result message
					return getResultLogSummary(m, msg); // Return error or importation message
				} catch (Exception e) {
					String err = "Unable to import module "+name+ " from URL " + url;
					AppLog.error(getClass(), "importModule", err, e, getGrant());
					return Message.formatSimpleError(err+": "+e.getMessage());
				}
			}

			// Treat case on Git
			if (getGrant().isGITInterfaceEnable() && "git".equals(cfg.optString("type","")) && cfg.has("origin")) {
				JSONObject origin = cfg.getJSONObject("origin"); // Get Git origin
				String uri = origin.optString("uri", ""); // Get URI
				// Git pull or clonning
				if (uri.length()>0) {
					try {
						Message m = null;
						File d = GitTool.getRepositoryDir(name); // Checkout directory

						// If checkout directory does not exist, clone repository
						if (!d.exists()) {
							GitTool.clone(
								d, uri, origin.optString("username"), origin.optString("password"), null, origin.optString("branch")
							);
							String msg = "Git repository cloned from URI " + uri + (origin.has("branch") ? " using branch " + origin.getString("branch") + ")" : "");
							AppLog.info(getClass(), "importModule", msg, null);
							// Import module
							m = GitTool.importModule(getGrant(), d, null);
							select(getRowId());
							return getResultLogSummary(m, msg);
						}

						// Else pull from repository
						if (!GitTool.pull(d, origin.optString("username"), origin.optString("password"), null))
							throw new Exception("Pull from URI " + uri + " is not sucessful");
						String msg = "Git repository pulled from URI " + uri;
						if (origin.has("branch")) {
							String b = origin.getString("branch");
							GitTool.checkout(d, b, false, null);
							msg += " and branch " + b + " checkouted";
						}
						AppLog.info(getClass(), "importModule", msg, null);
						m = GitTool.importModule(getGrant(), d, null);
						select(getRowId());
						return getResultLogSummary(m, msg);
					} catch (Exception e) {
						String err = "Unable to import module " + name + " from Git";
						AppLog.error(getClass(), "importModule", err, e, getGrant());
						return Message.formatSimpleError(err+": "+e.getMessage());
					}
				}
			}
		}

		// Default to treat by XML file
		ObjectField xml = getField("mdl_xml"); // Use file as standard source for XML or ZIP import
		if (!xml.isEmpty()) {
			DocumentDB doc = xml.getDocument(); // Get loaded XML document
			// ZIP or XML is chosen from the stored file name, ignoring case.
			boolean zip = doc.getPath().toLowerCase().endsWith(".zip"); // Is the file a ZIP document or an XML one
			try {
				// Get document data
				InputStream data = doc.getInputStream();
				if (data == null) return Message.formatSimpleError("Empty data");
				// Create integration object to import module
				Integration io = new Integration();
				Message m = zip ? io.importModuleZIP(getGrant(), name, version, data, true) : io.importModuleXML(getGrant(), name, version, data, true);
				select(getRowId()); // Return to initial module to access result message
				return getResultLogSummary(m, null);
			} catch (Exception e) {
				String err = "Unable to import module "+name+" from file";
				AppLog.error(getClass(), "importModule", err, e, getGrant());
				return Message.formatSimpleError(err+": "+e.getMessage());
			}
		}

		// No other place to treat
		return Message.formatSimpleWarning("Nothing to import");
	}

	/**
	 * Get module VERSION from module ID
	 * @param id Module ID
	 * @return Get version of module
	 */
	public static String getVersionFromId(String id) {
		return com.lanvono.util.Grant.getSystemAdmin().simpleQuery("select mdl_version from m_module where row_id = " + Tool.toSQL(id));
	}

	/**
	 * Get module VERSION from name id
	 * @param name Module name
	 * @return Get version of module
	 */
	public static String getVersionFromName(String name) {
		return com.lanvono.util.Grant.getSystemAdmin().simpleQuery("select mdl_version from m_module where mdl_name = '" + Tool.toSQL(name) + "'");
	}

	/**
	 * Get names of all objects having a module field
	 * @param g Grant
	 * @param moduleid id of module
	 * @return list of object names
	 */
	@SuppressWarnings("unused")
	public static List<String[]> selectAllModuleObjectList(com.lanvono.util.Grant g, String moduleid) {
		return g.query("select o.obj_name from m_objfield obf, m_object o, m_field f where obf.obf_field_id = f.row_id and obf.obf_object_id = o.row_id and f.fld_name = 'row_module_id'");
	}

	/**
	 * Get not system object list of specify module
	 * @param g Grant
	 * @param moduleid id of module
	 * @return list of object without system object
	 */
	@SuppressWarnings("unused")
	public static List<String> notSystemModuleObjectList(com.lanvono.util.Grant g, String moduleid) {
		List<String> result = new ArrayList<String>();
		// Get all object of this module
		List<String[]> allObject= selectAllModuleObjectList(g, moduleid);
		// treat each object
		if (allObject!=null)
			for (int i=0; i<allObject.size(); i++) {
				String object = allObject.get(i)[0];
				if (!isRepository(object) && !isNotRepository(object))
					result.add(object);
			}
		return result;
	}

	/**
	 * Build module documentation (PDF)
	 * @param rowId Rowid
	 * @return Path of the generated PDF file
	 * @throws MethodException If erroe during build
	 * @deprecated
	 */
	@Deprecated
	public String buildDoc(String rowId) throws MethodException {
		AppLog.deprecation(getClass(), "buildDoc", "buildPdfDoc", false);
		return buildPdfDoc(rowId);
	}

	/**
	 * Build module documentation (PDF)
	 * @param rowId Rowid
	 * @return Path of the generated PDF file
	 * @throws MethodException If erroe during build
	 */
	public String buildPdfDoc(String rowId) throws MethodException {
		if(Tool.isEmpty(rowId)) throw new MethodException("Module row ID is empty!");

		// Reselects only when another row is asked for. An unknown ID raises an exception.
		if(!rowId.equals(getRowId())) {
			resetFilters();
			if(!select(rowId)) throw new MethodException("Module row ID unknown!");
		}

		// File name is name-version.pdf, e.g. "Sales-1.2.pdf", in the export directory.
		String pdf = getFieldValue("mdl_name") + "-" + getFieldValue("mdl_version") + ".pdf";
		String path = getGrant().getExportDir() + "/" + pdf;

		ModuleDocGenerator dg = new ModuleDocGenerator();
		Document d = dg.process(path, this);
		if(d == null) throw new MethodException("Error generating module PDF documentation");
		return path;
	}

	public byte[] pdfDoc() {
		try {
			// Any failure is logged and gives null instead of bytes.
			return FileTool.readFileAsBytes(this.buildPdfDoc(getRowId()));
		} catch(Exception e) {
			AppLog.error(getClass(), "pdfDoc", "Unable to generate module's PDF documentation", e, getGrant());
			return null;
		}
	}

	// Database vendors
	private static final String[][] DBVENDORS = {
		{String.valueOf(1), "hsqldb"},
		{String.valueOf(2), "mysql"},
		{String.valueOf(4), "oracle"},
		{String.valueOf(5), "mssql"},
		{String.valueOf(3), "postgresql"},
		{String.valueOf(6), "h2"},
		{String.valueOf(7), "derby"}
	};

	/**
	 * Build SQL for all database vendors
	 */
	public String buildSQL() {
		buildSQL(this.getRowId(), this.getFieldValue("mdl_name"), this.getFieldValue("mdl_version"));
		return Message.formatSimpleInfo("OK");
	}

	/**
	 * Build SQL for all database vendors
	 * @param id Module id
	 * @param name Module name
	 * @param version Module version
	 */
	public void buildSQL(String id, String name, String version) {
		// Build SQL for each database vendor
		for(int db = 0; db < DBVENDORS.length; db++) {
			int dbvendor = Integer.parseInt(DBVENDORS[db][0]);
			String dbname = DBVENDORS[db][1];

			// new export file name
			String path = getGrant().getExportDir() + "/" + name + "-" + version + "-" + dbname +".sql";
			File f = new File(path);
			// Any existing export file is replaced. A failure for one vendor is logged and the
			// other vendors are still written, so buildSQL() always reports OK.
			if(f.exists()) f.delete();
			// Open export file
			try(FileOutputStream out = new FileOutputStream(f)) {
				// Module insert SQL
				String sql = buildInserts(dbvendor, "Module", id, name, version);
				out.write(sql.getBytes(Globals.getPlatformEncoding()));
				// Repository objects insert SQL
				for(int i = 0; i < REPOSITORY.length; i++) {
					sql = buildInserts(dbvendor, REPOSITORY[i], id, name, version);
					out.write(sql.getBytes(Globals.getPlatformEncoding()));
				}
				// Users password add (for system module only)
				if(name.equals(Globals.getSystemModuleName())) {
					String pwd = getGrant().simpleQuery("select usr_password from m_user where usr_login='"+Globals.getSystemLogin()+"'");
					out.write(Tool.toByteArray("update m_user set usr_password='"+pwd+"' where usr_login='"+Globals.getSystemLogin()+"';\n"));
					pwd = getGrant().simpleQuery("select usr_password from m_user where usr_login='"+Globals.getDesignerLogin()+"'");
					out.write(Tool.toByteArray("update m_user set usr_password='"+pwd+"' where usr_login='"+Globals.getDesignerLogin()+"';\n"));
					pwd = getGrant().simpleQuery("select usr_password from m_user where usr_login='"+Globals.getWebDesignerLogin()+"'");
					out.write(Tool.toByteArray("update m_user set usr_password='"+pwd+"' where usr_login='"+Globals.getWebDesignerLogin()+"';\n"));
				}
				// Commit
				out.write("commit;".getBytes(Globals.getPlatformEncoding()));
				out.flush();
			} catch(Exception e) {
				AppLog.log("ECORED0001", getClass(), "buildSQL", "Error generating SQL for module "+name, e, null);
			}
		}
	}

	/**
	 * Build SQL for specified database vendor, module and object
	 * @param dbvendor Database vendor
	 * @param objName Object name
	 * @param mdlId Module id
	 * @param mdlName Module name
	 * @param version Module version
	 * @return Return insert SQL for object on this module
	 */
	private String buildInserts(int dbvendor, String objName, String mdlId, String mdlName, String version) {
		String user = "\'" + getGrant().getLogin() + "\'";
		String now = "current_timestamp";
		// Only vendor 2 (mysql in DBVENDORS) uses now(). Every other vendor uses
		// current_timestamp.
		if (dbvendor==DB_MYSQL) now = "now()"; // MySQL
		if("Module".equals(objName)) {
			// Module
			String sql = "insert into m_module (row_id,mdl_name,mdl_version,mdl_xml,created_dt,created_by,updated_dt,updated_by) values ("+mdlId+",'"+mdlName+"','"+version+"',null,"+now+","+user+","+now+","+user+");\n";
			sql += "commit;\n\n";
			return sql;
		}

		// Repository objects (including Link)
		StringBuilder sql = new StringBuilder(); // General SQL buffer
		ObjectDB o = com.lanvono.util.Grant.getSystemAdmin().getTmpObject(objName); // Creation of new business object for object
		// An object that cannot be instantiated adds nothing to the file.
		if(o == null) return ""; // Return nothing
		o.resetFilters(); // Reset filters
		// Rows are sorted by row ID, so repeated exports produce the same statement order.
		o.setFieldFilter("row_module_id", mdlId); // Select all objects of this module and order by row_id
		o.resetOrders(true);
		o.getRowIdField().setOrder(1); // Order by one 
		List<String[]> v = o.search(false); // Get target fields

		// Deal with Link differently because of circular dependencies
		if("Link".equals(objName)) {
			// Get link indexes
			int iCard = o.getFieldIndex("obf_card");
			int iCascad = o.getFieldIndex("obf_cascad");
			int iVisible = o.getFieldIndex("obf_visible");
			int iRefExport = o.getFieldIndex("obf_ref_export");
			int iCopy = o.getFieldIndex("obf_copy");
			int iQuery = o.getFieldIndex("obf_query");
			int iRefOrder = o.getFieldIndex("obf_ref_order");

			// Create update statements (not inserts)
			for (int i=0; i<v.size(); i++) {
				String[] val = v.get(i);
				sql.append("update m_objfield"+
						" set obf_card = \'"+val[iCard]+"\'"+
						",obf_cascad = \'"+val[iCascad]+"\'"+
						",obf_visible = \'"+val[iVisible]+"\'"+
						",obf_ref_export = \'"+val[iRefExport]+"\'"+
						",obf_copy = \'"+val[iCopy]+"\'"+
						",obf_query = \'"+Tool.toSQL(val[iQuery])+"\'"+
						",obf_ref_order = "+(val[iRefOrder].length()>0 ? "\'"+val[iRefOrder]+"\' " : "null ")+
						"where row_id = "+val[0]+";\n");
			}
			// A commit is added only when there is at least one row.
			if(!v.isEmpty()) sql.append("commit;\n\n");
		} else { // Other objects than Link
			if (!v.isEmpty()) {
				sql.append(o.buildInsertSQL(dbvendor, v)); // Add buildInsertSQL for each found object
				sql.append("commit;\n\n");
			}
		}

		// Returns generated SQL
		return sql.toString();
	}

	/**
	 * Get module id for specified name
	 * @param name Module name
	 * @return Module id from module name
	 */
	public static String getModuleId(String name) {
		return getModuleId(name,false);
	}

	/**
	 * Get module id for specified name
	 * @param name Module name
	 * @param create Create
	 * @return Module id from module name
	 */
	public static String getModuleId(String name, boolean create) {
		// An empty name gives "". An unknown name also gives "" unless create is set, and a failed
		// creation gives "" too.
		if(Tool.isEmpty(name)) return "";
		String id = GroupDB.getModuleId(name);
		if (!Tool.isEmpty(id))
			return id;
		if (create) {
			com.lanvono.util.Grant g = com.lanvono.util.Grant.getSystemAdmin();
			// Creation locks the system admin grant, because the temporary Module object belongs
			// to it.
			synchronized(g) {
				ObjectDB mdl = g.getTmpObject("Module");
				BusinessObjectTool mdlt = new BusinessObjectTool(mdl);
				try {
					mdl.resetValues(true, ObjectField.DEFAULT_ROW_ID);
					mdl.setFieldValue("mdl_name", name);
					mdl.setFieldValue("mdl_version", DEFAULT_MODULE_VERSION);
					mdlt.validateAndCreate();
					return mdl.getRowId();
				} catch(Exception e) {
					AppLog.error(Module.class, "getModuleId", "Unable to create module for name = "+name, e, g);
				}
			}
		}
		return "";
	}

	/**
	 * Generate the OpenAPI specification
	 * @return the OpenAPI specification file (YAML text)
	 */
	public String openAPI() {
		try {
			com.lanvono.util.Grant sys = com.lanvono.util.Grant.getSystemAdmin();
			final JSONObject paths = new JSONObject();
			JSONTool.addLoginOpenAPIPath(paths);
			JSONTool.addLogoutOpenAPIPath(paths);
			JSONTool.addAppSessionOpenAPIPath(paths);
			
			final JSONObject schemas = new JSONObject();
			JSONTool.addActionResultSchema(schemas);
			JSONTool.addPublicationResultSchema(schemas);
			
			ObjectDB obj = sys.getTmpObject("ObjectInternal");
			obj.resetFilters();
			obj.getField("row_module_id").setFilter(getRowId());
			List<String[]> os = obj.search();
			for(int i=0; i<os.size(); i++) {
				ObjectDB o = sys.getTmpObject(os.get(i)[obj.getFieldIndex("obo_name")]);
				if (o!=null) {
					JSONTool.addBusinessObjectOpenAPIPath(paths, o, true);
					JSONTool.addBusinessObjectOpenAPISchema(schemas, o);
				}
			}
			
			// On failure the error text is returned instead of YAML.
			return JSONTool.toYAML(JSONTool.getOpenAPISchema(getGrant(), getFieldValue("mdl_name"), getFieldValue("mdl_version"), paths, schemas).toString());
		} catch (Exception e) {
			String msg = "Unable to generate OpenAPI schema";
			AppLog.error(getClass(), "openAPI", msg, e, getGrant());
			return msg;
		}
	}

	/**
	 * Generate API markdown documentation
	 * @param pt null print template
	 * @return API markdown documentation
	 */
	public String markdownDoc(PrintTemplate pt) {
		return MarkdownTool.docForModule(null, getFieldValue("mdl_name"), true, false, 1);
	}

	/**
	 * Generate module's HTML documentation
	 * @return module HTML documentation
	 */
	public String htmlDoc() {
		return MarkdownTool.toHTMLPage(
			getFieldValue("mdl_name"),
			MarkdownTool.docForModule(null, getFieldValue("mdl_name"), true, false, 1)
		);
	}

	/**
	 * API Markdown documentation header
	 * @param g Grant
	 * @return API markdown header
	 * @deprecated
	 */
	@Deprecated
	public static String markdownAPIHeader(com.lanvono.util.Grant g) {
		AppLog.deprecation(Module.class, "markdownAPIHeader", "MarkdownTool.docHeader", false);
		return MarkdownTool.docHeader(g);
	}

	/**
	 * API Markdown documentation "sub-header" for an object (i.e. all its available resources)
	 * @param g Grant
	 * @param name Object name (or null for all)
	 * @param header Include header?
	 * @param services Include services?
	 * @param titleLevel Title level
	 * @return API markdown documentation "sub-header" for an object (i.e. all its available resources)
	 * @deprecated
	 */
	@Deprecated
	public static String markdownAPIObject(com.lanvono.util.Grant g, String name, boolean header, boolean services, int titleLevel) {
		AppLog.deprecation(Module.class, "markdownAPIObject", "MarkdownTool.docForObject", false);
		return MarkdownTool.docForObject(g, name, header, services, titleLevel);
	}

	/**
	 * API Markdown documentation "sub-header" for a module (i.e. all its available resources)
	 * @param g Grant
	 * @param name Module name (or null for all)
	 * @param header Include header?
	 * @param services Include services?
	 * @param titleLevel Title level
	 * @return API markdown documentation "sub-header" for a module (i.e. all its available resources)
	 * @deprecated
	 */
	@Deprecated
	public static String markdownAPIModule(com.lanvono.util.Grant g, String name, boolean header, boolean services, int titleLevel) {
		AppLog.deprecation(Module.class, "markdownAPIModule", "MarkdownTool.docForModule", false);
		return MarkdownTool.docForModule(g, name, header, services, titleLevel);
	}

	/**
	 * Get module configuration
	 * @return Configuration of modules as a JSON object
	 */
	public JSONObject getConfiguration() {
		JSONObject cfg = null;
		ObjectField c = getField("mdl_url", false);
		if (!Tool.isEmpty(c)) {
			String v = c.getValue();
			// Try to parse as JSON
			try {
				// mdl_url holds either JSON or a plain URL. A URL becomes
				// {"type":"url","url":...}, and anything else gives an empty object. Null is
				// returned only when the field is not available.
				cfg = new JSONObject(v);
			} catch (Exception e1) {
				// Try to parse as an URL
				try {
					cfg = new JSONObject().put("type", "url").put("url", (new URL(v)).toString());
				} catch (Exception e2) {
					cfg = new JSONObject();
				}
			}
		}
		return cfg;
	}

	/**
	 * Get remotes configuration
	 * @return remotes configuration as a JSON object
	 */
	public JSONObject getRemotesConfiguration() {
		JSONObject c = this.getConfiguration();
		JSONObject rcs = c!=null ? c.optJSONObject("remotes") : null;
		if (rcs==null) rcs = new JSONObject();
		// An "origin" entry in remotes wins over the top-level origin. The result is never null.
		if (c!=null && c.has("origin") && !rcs.has("origin"))
			rcs.put("origin", c.getJSONObject("origin"));
		return rcs;
	}


	/**
	 * Get package description
	 * @return the module package description as a JSON object
	 */
	public JSONObject packageDesc() {
		return new JSONObject()
			.put("name", this.getFieldValue("mdl_name"))
			.put("version", this.getFieldValue("mdl_version"))
			.put("description", this.getFieldValue("mdl_comment").replaceAll("\\r", ""))
			.put("repository", this.getConfiguration())
			.put("dependencies", new JSONArray().put(new JSONObject().put(Globals.getPlatformName(), Globals.getPlatformVersion())))
			.put("format", "xml")
			.put("date", Tool.fromDateTime(this.getFieldValue("mdl_lastupd")));
	}

	/**
	 * Check if a module has Java code
	 * @param name of the module
	 * @return Module has java code or not
	 */
	public static boolean hasJavaCode(String name) {
		com.lanvono.util.Grant g = com.lanvono.util.Grant.getSystemAdmin();
		String[] objs;
		String[] tbls;
		// objs and tbls are parallel arrays, so each object name must sit at the same index as its
		// table. ObjectInternal and ObjectExternal both use m_object.
		objs = new String[]{ "ObjectInternal", "BPMProcess", "ObjectExternal", "Disposition", "Adapter", "Script" };
		tbls = new String[]{ "m_object", "bpm_process", "m_object", "m_disposition", "m_adapter", "m_script" };
		for (int i=0; i<objs.length; i++) {
			// Stops at the first object type that has a .java document in the module.
			if (g.simpleQueryAsLong("select count(*)"+
					" from m_document d, m_object o, "+tbls[i]+" t, m_module m"+
					" where d.dbd_name like '%.java'"+
					" and d.dbd_object_id = o.row_id"+
					" and o.obj_name = '"+objs[i]+"'"+
					" and d.dbd_field_id is not null"+
					" and d.dbd_row_id = t.row_id"+
					" and t.row_module_id = m.row_id"+
					" and m.mdl_name = '"+Tool.toSQL(name)+"'") > 0L)
				return true;
		}
		return false;
	}

	/**
	 * Check if current module has Java code
	 * @return Module has java code or not
	 */
	public boolean hasJavaCode() {
		return hasJavaCode(this.getFieldValue("mdl_name"));
	}
}
